/*
 * Launches MainActivity, runs the FlyHolder service it asks for, and checks the screen's add and
 * remove buttons, the interstitial ad and the back key. InterstitialAd becomes ready when loaded,
 * and show clears that flag and calls onAdClosed at once, so every ad flow completes inside the
 * call. After a back press, isBackPressed is true when an ad was still ready and false once one
 * was used.
 */
package com.ralderex.flies.on.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    FlyHolder holder;

    @Before
    public void launch() {
        // setup takes the activity through create, start and resume, and along the way it asks for
        // FlyHolder to be started.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FlyHolder.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so the test builds one from the same intent
        // and starts it. This puts the service in the foreground with one fly.
        holder = Robolectric.buildService(FlyHolder.class, started).create().startCommand(0, 1).get();
    }

    private void click(int button) {
        // The buttons are children of the layout's root view, picked by index: 0 adds a fly and 1
        // removes one.
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        screen.getChildAt(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsScreenAndRunsFlyHolderWithOneFly() {
        assertNotNull(activity.findViewById(R.id.adView));
        assertEquals(1, holder.mainAbsLayout.getChildCount());
        assertNotNull(holder.mainAbsLayout.getParent());
        assertEquals(31, shadowOf(holder).getLastForegroundNotificationId());
        assertEquals(R.layout.notification, shadowOf(holder).getLastForegroundNotification().contentView.getLayoutId());
    }

    @Test
    public void addButtonBroadcastsWhileServiceRunsElseStartsIt() {
        // With no running services reported, the button starts FlyHolder again instead of
        // broadcasting. The service built in launch gets nothing, so it keeps one fly.
        click(0);
        assertEquals(FlyHolder.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, holder.flies.size());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, FlyHolder.class);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Listing FlyHolder as running makes the next click broadcast instead, and the service
        // receives that broadcast.
        shadowOf(am).setServices(Collections.singletonList(running));
        click(0);
        assertEquals(2, holder.flies.size());
        // The start from the first click was already taken off the queue, so null here means the
        // second click started nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void removingLastFlyShowsAdAndScreenStays() {
        holder.addFly();
        FlyModel newest = holder.flies.get(1);
        click(1);
        assertEquals(1, holder.flies.size());
        assertNull(newest.getParent());
        // Removing the last fly uses up the ready ad, while the activity keeps running.
        click(1);
        assertEquals(0, holder.flies.size());
        assertFalse(activity.isFinishing());
        // The ad was used up, so back leaves as usual
        activity.onBackPressed();
        assertFalse(activity.isBackPressed);
        assertTrue(activity.isFinishing());
        // A fly again, so this service's countdown posts over no later test's notification
        holder.addFly();
    }

    @Test
    public void pausedScreenShowsNoAdOnLastFly() {
        // The last-fly broadcast arrives while the activity is paused, so the ad stays unshown and
        // the back press after resuming still finds it ready.
        controller.pause();
        app.sendBroadcast(new Intent(FlyModel.FLAG_LAST_FLY_REMOVED));
        shadowOf(Looper.getMainLooper()).idle();
        controller.resume();
        activity.onBackPressed();
        assertTrue(activity.isBackPressed);
    }

    @Test
    public void backWithAdReadyShowsItAndFinishesWhenClosed() {
        // Back shows the ready ad, and since it closes inside show, the activity is already
        // finishing when onBackPressed returns.
        activity.onBackPressed();
        assertTrue(activity.isBackPressed);
        assertTrue(activity.isFinishing());
    }
}
