/*
 * Checks the launch path. The application is G with both typefaces loaded, and the launcher intent
 * names SplashActivity. Once it has focus, the splash starts MapListActivity after a delay of more
 * than 400 and at most 600 ms of looper time, then finishes. A second splash checks that touch-ups
 * sent before the delay ends start the next screen only once.
 */
package com.dorbevia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensMapListAfterFocusAndDelay() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof G);
        assertNotNull(G.iconFont);
        assertNotNull(G.robotoLight);

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        splash.windowFocusChanged(true);
        // At 400 ms nothing has started yet. The further 200 ms below brings the total to 600 ms,
        // which passes the delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MapListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        // Two taps before the delay ends open the next screen once, and the delay adds none.
        splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        splash.windowFocusChanged(true);
        // One ACTION_UP event at 0,0 is dispatched twice, giving two taps without a matching down.
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
        splash.get().dispatchTouchEvent(up);
        splash.get().dispatchTouchEvent(up);
        // The 600 ms also covers the whole delay, so the timer has had its chance to start a
        // screen as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNotNull(shadowOf(splash.get()).getNextStartedActivity());
        // getNextStartedActivity removes what it returns. This null shows that neither the second
        // tap nor the timer queued a second start.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
