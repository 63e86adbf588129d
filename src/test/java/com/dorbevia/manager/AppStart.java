/*
 * Walks the app from its launch intent under Robolectric. Each pass builds the activity the
 * current intent names, gives it window focus and runs the main looper for a second. It then takes
 * the next intent that activity started, until none is queued or five screens have been built. The
 * last activity built is the one whose class and texts are printed. BackendServer runs from before
 * the first screen until after printing.
 */
package com.dorbevia.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.dorbevia.manager.stubs.backend.BackendServer;

/**
 * The start command (see README): starts the backend stand-in, launches the manifest's launcher
 * activity as a tap on the icon would, follows the screens it opens, and prints the one it reached
 * with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer.start();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = null;
        // The cap of five screens keeps two activities that start each other from looping without
        // end.
        for (int screens = 0; intent != null && screens < 5; screens++) {
            System.out.println("started: " + intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    classOf(intent), intent).setup();
            // Focus is delivered explicitly after setup(), so a screen that starts its timer on
            // focus, as the splash in AppStartTest does, gets to move on.
            controller.windowFocusChanged(true);
            // One second of looper time is enough for the splash's delay, which AppStartTest
            // places between 400 and 600 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            activity = controller.get();
            // A null result ends the loop, so activity keeps the last screen that started nothing.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("screen reached: " + activity.getClass().getName());
        printTexts(activity.getWindow().getDecorView());
        BackendServer.stop();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Depth-first walk in child order. A view that is not shown is skipped together with its whole
     * subtree, and TextViews with empty text print nothing.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
