/*
 * Shows the control screen with add and remove buttons and two ads, and starts FlyHolder when
 * created. The buttons reach the service by broadcast, and adding starts it again when it is not
 * running. An interstitial is shown on back press, after which the activity finishes. One is also
 * shown when the service reports its last fly removed while this screen is resumed.
 */
package com.ralderex.flies.on.screen;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends Activity {

    private InterstitialAd interstitial;
    /**
     * Set only on back press, so onAdClosed finishes the activity; an ad shown for the last-fly
     * broadcast leaves the screen open.
     */
    boolean isBackPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting a service that is already running does not run its onCreate again, so no extra
        // fly appears.
        startService(new Intent(getApplicationContext(), FlyHolder.class));
        setContentView(R.layout.main_layout);
        interstitial = new InterstitialAd(this);

        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        AdRequest in_adRequest = new AdRequest.Builder()
                .build();
        interstitial.loadAd(in_adRequest);
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                if (isBackPressed)
                    finish();
                else
                    super.onAdClosed();
            }
        });
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public void onBackPressed() {
        if (interstitial.isLoaded()) {
            isBackPressed = true;
            if (interstitial.isLoaded()) {
                interstitial.show();
            }
        } else
            super.onBackPressed();
    }

    /**
     * Called from the layout. When the service is not running, starting it adds the first fly
     * through its onCreate instead of a broadcast.
     */
    public void addFly(View v) {
        if (!isMyServiceRunning(FlyHolder.class)) {
            startService(new Intent(getApplicationContext(), FlyHolder.class));
        } else {
            Intent i = new Intent(FlyModel.FLAG_ADD_FLY);
            sendBroadcast(i);
        }
    }

    public void removeFly(View v) {
        Intent i = new Intent(FlyModel.FLAG_REMOVE_FLY);
        sendBroadcast(i);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            unregisterReceiver(allFliesRemoved);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The last-fly receiver is registered only between onResume and onPause, so that ad
        // appears only while this screen is in front.
        registerReceiver(allFliesRemoved, new IntentFilter(
                FlyModel.FLAG_LAST_FLY_REMOVED));
    }

    BroadcastReceiver allFliesRemoved = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent i) {
            if (interstitial.isLoaded())
                interstitial.show();
        }
    };

    /**
     * Compares class names against every running service that the ActivityManager reports.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName()
                    .equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
