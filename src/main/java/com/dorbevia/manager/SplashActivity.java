/*
 * Shows the splash layout, schedules two repeating background services, then leaves for either the
 * password screen or the map list. Leaving happens 500 ms after the window first gains focus, or
 * sooner when a touch is released, and both paths run through the same openNextScreen. The
 * password screen is chosen only when a login password has been stored and the isAskPassOnOpenApp
 * preference is on. The splash finishes as it leaves, so it does not stay on the back stack.
 */
package com.dorbevia.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.dorbevia.manager.tools.LocaleActivity;
import com.dorbevia.manager.tools.Push;
import com.dorbevia.manager.tools.VersionCheck;

import com.pddstudio.preferences.encrypted.EncryptedPreferences;

import java.util.Calendar;

public class SplashActivity extends LocaleActivity {
    /**
     * Focus can come and go more than once while the splash is up, so this flag lets only the
     * first gain of focus schedule the delayed open.
     */
    boolean firstFocus = true;

    void openNextScreen() {
        // A tap and the delayed open can both call this; a finishing splash has already started
        // the next screen.
        if (isFinishing()) return;
        EncryptedPreferences.Builder prefsBuilder = new EncryptedPreferences.Builder(SplashActivity.this);
        prefsBuilder.withEncryptionPassword("<PREFS_PASSWORD>");
        // An empty string stands for "no password set", because that is the default when the key
        // is absent.
        String loginpass = prefsBuilder.build().getString("loginpass","");
        boolean isAskPassOnOpenApp = G.getPreferences().getBoolean("isAskPassOnOpenApp", false);
        // Example: loginpass "" with the flag on opens MapListActivity. loginpass "abc" with the
        // flag off also opens MapListActivity. Only a non-empty loginpass with the flag on opens
        // ActivityPass.
        Intent nextScreenIntent = new Intent(SplashActivity.this, loginpass.length() > 0 && isAskPassOnOpenApp ? ActivityPass.class : MapListActivity.class);
        startActivity(nextScreenIntent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        {
            Calendar cal = Calendar.getInstance();
            Intent intent = new Intent(this, VersionCheck.class);
            // AlarmManager treats a matching PendingIntent as the same alarm. Because this one
            // uses request code 0 and FLAG_UPDATE_CURRENT, each launch replaces the earlier
            // schedule instead of adding another.
            PendingIntent pintent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (alarm != null) {
                // The first run is due now, then roughly every 4 hours. It is inexact, so the
                // system may batch it, and RTC_WAKEUP lets it wake the device.
                alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_HOUR * 4, pintent);
            }
        }

        {
            Calendar cal = Calendar.getInstance();
            // The target class differs from the block above, so this PendingIntent is a separate
            // alarm even though it has the same request code.
            Intent intent = new Intent(this, Push.class);
            PendingIntent pintent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (alarm != null) {
                alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_HOUR * 4, pintent);
            }
        }


        // Runs after setContentView, so the views in the layout exist when fonts are applied.
        G.applyFonts((ViewGroup) getWindow().getDecorView());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the release counts, so one tap opens the next screen once rather than on both press
        // and release.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            openNextScreen();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && firstFocus) {
            firstFocus = false;
            // A Handler made here posts to the UI thread's looper, so openNextScreen runs on the
            // main thread.
            Handler delayTimer = new Handler();
            delayTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openNextScreen();
                }
            }, 500);
        }
    }
}
