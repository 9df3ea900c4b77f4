/*
 * Runs a foreground service that shows flies in a full-screen overlay window and lets its ongoing
 * notification add or remove them. onCreate registers one receiver for the add and remove
 * broadcasts and posts the notification whose buttons send them. It then attaches an
 * AbsoluteLayout overlay, adds one fly and starts a timer thread. The flies list is shared by the
 * receiver, removeFly and the timer thread. Once the list is empty the timer counts down in the
 * notification and stops the service, and onDestroy interrupts the timer and every fly thread
 * before detaching the overlay.
 */
package com.ralderex.flies.on.screen;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FlyHolder extends Service {

	WindowManager.LayoutParams params;
	View v;
	WindowManager wm;
	AbsoluteLayout mainAbsLayout;
	int displayWidth;
	int displayHeight;
	List<FlyModel> flies = new ArrayList<FlyModel>();
	NotificationManager nm;
	Thread timer;
	/**
	 * Seconds left in the shutdown countdown; 10 also serves as the idle value, and the timer sets
	 * it back to 10 when flies exist again.
	 */
	int leftTimeToStopSelf = 10;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The same receiver gets one filter per action and onReceive checks the action, so both
		// notification buttons reach it.
		registerReceiver(receiver, new IntentFilter(FlyModel.FLAG_ADD_FLY));
		registerReceiver(receiver, new IntentFilter(FlyModel.FLAG_REMOVE_FLY));

		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Intent normIntent = new Intent(getApplicationContext(), MainActivity.class);
		normIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		normIntent.putExtra("tiv", 15);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setOngoing(true);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, normIntent, 0);
		RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.notification);
		Intent i = new Intent(FlyModel.FLAG_ADD_FLY);
		// Both broadcast PendingIntents use request code 0, but their actions differ, so the
		// second does not replace the first.
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, 0);
		remoteView.setOnClickPendingIntent(R.id.addFlyNotifBtn, pi);
		i = new Intent(FlyModel.FLAG_REMOVE_FLY);
		pi = PendingIntent.getBroadcast(this, 0, i, 0);
		remoteView.setOnClickPendingIntent(R.id.removeFlyNotifBtn, pi);
		builder.setSmallIcon(R.mipmap.ic_launcher);
		builder.setContent(remoteView);
		builder.setContentIntent(contentIntent);
		Notification notif = builder.build();
		// The timer thread later reposts under the same id 31 through nm.notify, which replaces
		// this notification in place.
		startForeground(31, notif);

		params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.RIGHT | Gravity.TOP;
		params.setTitle("");
		wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		// The display size is read only here; addFly uses it for random positions and passes it to
		// each FlyModel for edge steering.
		displayWidth = wm.getDefaultDisplay().getWidth();
		displayHeight = wm.getDefaultDisplay().getHeight();

		mainAbsLayout = new AbsoluteLayout(getApplicationContext());
		wm.addView(mainAbsLayout, params);
		addFly();
		startAppTimer();
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent i) {
			try {
				// New flies are refused once the list holds 11. The count still includes flies
				// that were tapped away, because a tap only detaches the view.
				if (i.getAction().equals(FlyModel.FLAG_ADD_FLY) && flies.size() < 11) {
					addFly();
				}
				if (i.getAction().equals(FlyModel.FLAG_REMOVE_FLY)) {

					removeFly();
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Creates a fly with a random heading of 0 to 359 degrees and places it in the top-left 80
	 * percent of the overlay; for a 1080-pixel width, 1080 - 216 = 864 gives an x of 0 to 863.
	 */
	public void addFly() {
		Random r = new Random();
		FlyModel fl = new FlyModel(getApplicationContext(), r.nextInt(360),
				displayWidth, displayHeight);
		flies.add(fl);
		int x = r.nextInt(displayWidth - displayWidth * 2 / 10);
		int y = r.nextInt(displayHeight - displayHeight * 2 / 10);
		// One dimension gives both width and height; FlyModel records this size and x and y as its
		// starting state when addView applies these params.
		int flySize = (int) getResources().getDimension(R.dimen.flySize);
		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
				flySize, flySize, x, y);
		mainAbsLayout.addView(fl, params);
		// start runs after addView because the fly thread moves from the position captured by
		// setLayoutParams, which is still -1, -1 before then.
		fl.start();
	}

	// Updates the notification every second and stops the service after a countdown once no flies are left
	private void startAppTimer() {
		timer = new Thread(new Runnable() {

			@Override
			public void run() {
				while (true) {
					// True only when a countdown was running and flies came back, so the normal
					// notification with add and remove buttons is reposted once and the countdown
					// is reset.
					if (leftTimeToStopSelf != 10 && flies.size() != 0) {
						leftTimeToStopSelf = 10;
						Intent normIntent = new Intent(getApplicationContext(), MainActivity.class);
						normIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						NotificationCompat.Builder builder = new NotificationCompat.Builder(FlyHolder.this);
						builder.setOngoing(true);
						PendingIntent contentIntent = PendingIntent.getActivity(FlyHolder.this, 0, normIntent, 0);
						RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.notification);
						Intent i = new Intent(FlyModel.FLAG_REMOVE_FLY);
						PendingIntent pi = PendingIntent.getBroadcast(FlyHolder.this, 0, i, 0);
						remoteView.setOnClickPendingIntent(
								R.id.removeFlyNotifBtn, pi);
						i = new Intent(FlyModel.FLAG_ADD_FLY);
						pi = PendingIntent.getBroadcast(FlyHolder.this, 0, i, 0);
						remoteView.setOnClickPendingIntent(R.id.addFlyNotifBtn, pi);
						builder.setContent(remoteView);
						builder.setContentIntent(contentIntent);
						builder.setSmallIcon(R.mipmap.ic_launcher);
						Notification notif = builder.build();
						nm.notify(31, notif);
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						return;
					}
					if (flies.size() == 0) {
						// Starting from 10, the text shows 10 down to 1 over ten ticks, and
						// stopSelf runs on the eleventh empty tick, once the counter has reached
						// 0.
						if (leftTimeToStopSelf == 0) {
							stopSelf();
						} else {
							Intent normIntent = new Intent(getApplicationContext(), MainActivity.class);
							normIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							NotificationCompat.Builder builder = new NotificationCompat.Builder(FlyHolder.this);
							builder.setOngoing(true);
							PendingIntent contentIntent = PendingIntent.getActivity(FlyHolder.this, 0, normIntent, 0);
							RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.notif_will_close);
							Intent i = new Intent(FlyModel.FLAG_ADD_FLY);
							PendingIntent pi = PendingIntent.getBroadcast(FlyHolder.this, 0, i, 0);
							remoteView.setOnClickPendingIntent(R.id.addFlyNoFly, pi);
							remoteView.setTextViewText(R.id.appCloseTextView, getResources().getString(R.string.serviceLeftTime) + " " + leftTimeToStopSelf + " " + getResources().getString(R.string.seconds));
							leftTimeToStopSelf--;
							builder.setContent(remoteView);
							builder.setContentIntent(contentIntent);
							builder.setSmallIcon(R.mipmap.ic_launcher);
							Notification notif = builder.build();
							nm.notify(31, notif);
						}
					}
				}
			}
		});
		timer.start();
	}

	public void removeFly() {
		if (flies.size() != 0) {
			// Removes the most recently added fly, stopping its thread first.
			FlyModel lastfly = flies.get(flies.size() - 1);
			lastfly.stop();
			// A tapped fly has already removed itself from the layout
			if (lastfly.getParent() != null)
				((AbsoluteLayout) lastfly.getParent()).removeView(lastfly);
			flies.remove(lastfly);
		}
		// The broadcast goes out whenever the list ends up empty, including when remove is pressed
		// with no flies; MainActivity listens for it while resumed.
		if (flies.size() == 0)
			sendBroadcast(new Intent(FlyModel.FLAG_LAST_FLY_REMOVED));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		// The timer and each fly thread are interrupted before the overlay is removed from the
		// window manager.
		timer.interrupt();
		for (FlyModel fly : flies)
			fly.stop();
		wm.removeView(mainAbsLayout);
	}
}
