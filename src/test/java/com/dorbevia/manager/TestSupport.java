/*
 * Helpers that drive Robolectric's paused main looper and read what the app last showed, shared by
 * the tests. waitFor mixes real sleeps with looper idling, so results posted from real background
 * threads, such as HTTP answers, reach the main thread and get run. resetDatabase clears a static
 * singleton through reflection. latestDialog and latestToast read the shadows' record of the most
 * recent dialog and toast.
 */
package com.dorbevia.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbevia.manager.render.DatabaseHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Shared waits and look-ups for the Robolectric tests. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Runs every task already due on the main looper; the paused looper runs nothing until told
     * to.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the looper clock ahead by millis, so delayed posts that fall due in that span run as
     * well.
     */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (background threads and Volley answer there). */
    public static void waitFor(BooleanSupplier condition) {
        // The limit is wall-clock time, not looper time, because the awaited answers come from
        // real threads that idling cannot hurry.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not reached");
            idle();
            try {
                // The sleep gives those threads time to post; the condition is tested first, so a
                // condition that already holds returns without idling.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The database helper singleton outlives the app Robolectric builds for each test: drop it. */
    public static void resetDatabase() {
        try {
            Field field = DatabaseHelper.class.getDeclaredField("instance");
            field.setAccessible(true);
            // The old helper is closed before the field is cleared; a missing or renamed field
            // raises NoSuchFieldException, which becomes an AssertionError.
            if (field.get(null) != null) ((DatabaseHelper) field.get(null)).close();
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Text of the latest G.showToast (a custom toast view on API 30+), or null. */
    public static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return null;
        // Works only for toasts built with a custom view holding a TextView with id text.
        return ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
    }
}
