/*
 * Reaches the editor only through the screens a user sees. createMap taps fabNew on the map list,
 * fills and confirms the name popup, and returns the intent the list then starts. open builds
 * MindMapActivity from that intent and waits until lytAll is visible. The touch helpers turn view
 * centres into window coordinates and dispatch raw MotionEvents to the decor view. The dialog
 * helpers depend on TestSupport.latestDialog returning the dialog the previous action showed, so
 * each step must have shown its dialog before the next call. Stored maps are read back through
 * DatabaseHelper by the intent's id extra.
 */
package com.dorbevia.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.GridView;

import com.dorbevia.manager.model.Marker;
import com.dorbevia.manager.model.Topic;
import com.dorbevia.manager.render.DatabaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opens a map in the editor as a user does (fabNew on the map list, then the editor) and taps its views. */
public final class EditorFixture {
    private EditorFixture() {
    }

    public static DatabaseHelper db() {
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Creates a map through the list's fabNew popup and returns the Intent the list sends to open it. */
    public static Intent createMap(String name) {
        MapListActivity list = Robolectric.buildActivity(MapListActivity.class).setup().get();
        list.findViewById(R.id.fabNew).performClick();
        Dialog popup = TestSupport.latestDialog();
        ((EditText) popup.findViewById(R.id.edtText)).setText(name);
        popup.findViewById(R.id.btnOk).performClick();
        // Returns the intent, not the map; callers read the new map's id from its id extra.
        return shadowOf(list).getNextStartedActivity();
    }

    /** Starts the editor from the Intent and waits until the map is drawn. */
    public static MindMapActivity open(Intent intent) {
        ActivityController<MindMapActivity> editor = Robolectric.buildActivity(MindMapActivity.class, intent).setup();
        View canvas = editor.get().findViewById(R.id.lytAll);
        // lytAll becomes visible once the map has been drawn. The idle afterwards lets posted
        // layout finish, so node views have sizes and positions before any tap.
        TestSupport.waitFor(() -> canvas.getVisibility() == View.VISIBLE);
        TestSupport.idle();
        return editor.get();
    }

    public static Marker stored(Intent intent) {
        // Looks up id -1 when the intent has no id extra.
        return db().getMindMap(intent.getLongExtra("id", -1));
    }

    /** Leaves the editor with its back arrow and waits for the save to finish. */
    public static void exit(MindMapActivity editor) {
        editor.findViewById(R.id.txtBack).performClick();
        TestSupport.waitFor(editor::isFinishing);
    }

    /** A finger at window point x,y, sent through the window as the screen would. */
    public static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same. The event is recycled straight after dispatch, so
        // no handler may keep a reference to it.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    public static void tapAt(Activity activity, float x, float y) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        // A 50 ms hold keeps the press a short tap.
        TestSupport.idleFor(50);
        touch(activity, MotionEvent.ACTION_UP, x, y);
        // Waiting past the double-tap timeout lets a gesture detector settle on a single tap.
        // Without the wait, two tap() calls in a row could read as one double tap.
        TestSupport.idleFor(ViewConfiguration.getDoubleTapTimeout() + 50);
    }

    public static void tap(Activity activity, View view) {
        float[] c = centre(view);
        tapAt(activity, c[0], c[1]);
    }

    public static void doubleTap(Activity activity, View view) {
        float[] c = centre(view);
        touch(activity, MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(activity, MotionEvent.ACTION_UP, c[0], c[1]);
        // The 100 ms pause is assumed to be within the double-tap timeout, so the two down/up
        // pairs are meant to arrive as one double tap.
        TestSupport.idleFor(100);
        touch(activity, MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(activity, MotionEvent.ACTION_UP, c[0], c[1]);
        TestSupport.idle();
    }

    private static float[] centre(View view) {
        // Runs pending layout first, so the location and size read below are current.
        TestSupport.idleFor(20);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // For example, a 100x40 view at window point 200,300 gives the centre 250,320.
        return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    /** Taps a node and returns the node menu it opens. */
    public static Dialog menu(MindMapActivity editor, Topic node) {
        tap(editor, node.getView());
        return TestSupport.latestDialog();
    }

    /** Opens an entry of the node menu and returns the dialog that entry shows. */
    public static Dialog menuEntry(MindMapActivity editor, Topic node, int entry) {
        menu(editor, node).findViewById(entry).performClick();
        TestSupport.idle();
        return TestSupport.latestDialog();
    }

    /** Adds a child through the node menu's panelNew and the add-member popup; returns the new node. */
    public static Topic addChild(MindMapActivity editor, Topic parent, String title) {
        Dialog popup = menuEntry(editor, parent, R.id.panelNew);
        ((EditText) popup.findViewById(R.id.edtText)).setText(title);
        popup.findViewById(R.id.btnOk).performClick();
        TestSupport.idle();
        // The new node is taken to be the parent's last child, so this relies on the editor
        // appending new children at the end.
        return parent.getChildren().get(parent.getChildren().size() - 1);
    }

    /** Taps cell {@code index} of a picker dialog's grid. */
    public static void pick(Dialog dialog, int gridId, int index) {
        TestSupport.idle();
        GridView grid = dialog.findViewById(gridId);
        // performItemClick is given the cell's child view, which exists only once the grid is laid
        // out. The idle above allows for that, and index must be a cell the grid is showing.
        grid.performItemClick(grid.getChildAt(index), index, grid.getItemIdAtPosition(index));
        TestSupport.idle();
    }
}
