/*
 * Drives a freshly created FlyHolder service through its notification buttons, broadcasts and
 * direct calls. Each test then checks the flies list, the overlay layout, the countdown
 * notification or shutdown. The created service already holds one fly, so the counts below are
 * that fly plus any added. Tests sleep in real time wherever motion or the countdown runs on the
 * service's own timer thread.
 */
package com.ralderex.flies.on.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlyHolderTest {

    Application app = RuntimeEnvironment.getApplication();
    FlyHolder holder = Robolectric.buildService(FlyHolder.class).create().get();

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 31 is the id FlyHolder posts its foreground notification under, the same id
        // MainActivityTest checks.
        return shadowOf(nm).getNotification(31);
    }

    private View shown() {
        // Applying the RemoteViews to a throwaway FrameLayout gives real views whose buttons can
        // be clicked to fire the notification's intents.
        return notification().contentView.apply(app, new FrameLayout(app));
    }

    private void click(View notification, int button) {
        notification.findViewById(button).performClick();
        // A click only queues a broadcast, so idling the main looper delivers it before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertStandsStill(FlyModel fly) throws InterruptedException {
        // The first pause lets any step already under way finish. A fly still moving would change
        // x during the next 100 ms, and the zero tolerance catches any change.
        Thread.sleep(50);
        double x = fly.x;
        Thread.sleep(100);
        assertEquals(x, fly.x, 0);
    }

    @Test
    public void notificationButtonsAddAndRemoveNewestFly() {
        View shown = shown();
        click(shown, R.id.addFlyNotifBtn);
        assertEquals(2, holder.flies.size());
        FlyModel newest = holder.flies.get(1);
        click(shown, R.id.removeFlyNotifBtn);
        assertEquals(1, holder.flies.size());
        assertNull(newest.getParent());
    }

    @Test
    public void addsNoFlyPastEleven() {
        // All fifteen broadcasts are queued and one idle delivers them, but the list stops at
        // eleven: the first fly plus ten.
        for (int i = 0; i < 15; i++)
            app.sendBroadcast(new Intent(FlyModel.FLAG_ADD_FLY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(11, holder.flies.size());
    }

    @Test
    public void tappedFlyStopsAndLeavesButStaysCounted() throws Exception {
        holder.addFly();
        FlyModel fly = holder.flies.get(1);
        // Tapping takes the fly off the overlay, dropping the child count from 2 to 1, yet it
        // stays in flies. removeFly later drops the newest entry, which is this fly.
        fly.performClick();
        assertEquals(1, holder.mainAbsLayout.getChildCount());
        assertEquals(2, holder.flies.size());
        assertStandsStill(fly);
        holder.removeFly();
        assertFalse(holder.flies.contains(fly));
    }

    @Test
    public void countdownStopsServiceUnlessAFlyComesBack() throws Exception {
        holder.removeFly();
        // Removing the only fly starts the countdown. After 1.5 s the text reads 10 or 9 depending
        // on timing, and the regex accepts either.
        Thread.sleep(1500);
        View shown = shown();
        String left = ((TextView) shown.findViewById(R.id.appCloseTextView)).getText().toString();
        assertTrue(left, left.matches(app.getString(R.string.serviceLeftTime) + " (10|9) " + app.getString(R.string.seconds)));
        click(shown, R.id.addFlyNoFly);
        assertEquals(1, holder.flies.size());
        Thread.sleep(2000);
        assertEquals(R.layout.notification, notification().contentView.getLayoutId());
        holder.removeFly();
        // Removing the fly again restarts the countdown, and 12.5 s outlasts it, so the service
        // has stopped itself by then.
        Thread.sleep(12500);
        assertTrue(shadowOf(holder).isStoppedBySelf());
    }

    @Test
    public void destroyRemovesOverlayAndStopsTimerAndFlies() throws Exception {
        // Idling first lets the overlay attach to the window, so the later detach check is
        // meaningful.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(holder.mainAbsLayout.isAttachedToWindow());
        FlyModel fly = holder.flies.get(0);
        holder.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(holder.mainAbsLayout.isAttachedToWindow());
        // join waits at most 1.5 s, so a timer still alive after that was not ended by onDestroy.
        holder.timer.join(1500);
        assertFalse(holder.timer.isAlive());
        assertStandsStill(fly);
    }

    @Test
    public void notificationTapOpensMainActivity() throws Exception {
        notification().contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
