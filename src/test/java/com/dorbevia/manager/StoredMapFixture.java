/*
 * Stores a map, opens it in the editor through its list row as a user would, and reads the stored
 * result back. The fixture holds the list activity and the map for its whole life and sets editor
 * on every open, so closeAndLoad, paint and canvasColor need open to have run first. find and
 * touch stand alone: one locates a node by its text, the other feeds raw touch events to the
 * listener the app installed on a view.
 */
package com.dorbevia.manager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.dorbevia.manager.model.Marker;
import com.dorbevia.manager.model.Topic;
import com.dorbevia.manager.model.factory.TreeUtils;
import com.dorbevia.manager.render.DatabaseHelper;

import org.robolectric.Robolectric;

/** Stores a map, opens it in the editor from the list row as a user would, and reads it back. */
public class StoredMapFixture {
    public final MapListActivity list;
    public final Marker map;
    /**
     * Null until open runs; replaced by each later open.
     */
    public MindMapActivity editor;

    /**
     * A fresh store (the helper singleton outlives Robolectric's per-test app, so it is dropped)
     * and the map list on screen; the map has its root and no children yet.
     */
    public StoredMapFixture(String title) {
        TestSupport.resetDatabase();
        list = Robolectric.buildActivity(MapListActivity.class).setup().get();
        map = TreeUtils.createMindMap(title);
    }

    public Topic node(Topic parent, String name, float x, float y) {
        // Adds a child at the given canvas position, with the four text fields empty.
        return TreeUtils.buildNode(parent, name, x, y, "", "", "", "");
    }

    /** Stores the map (first call), taps its row and opens the editor with the Intent sent. */
    public MindMapActivity open() {
        // A marker id of -1 means the map is not stored yet. Later opens reuse the stored row
        // instead of inserting again.
        if (map.getMarkerId() == -1) DatabaseHelper.getInstance(list).insertMindMap(map);
        // Focus makes the list load the stored map before row 0 is tapped. Row 0 is this map
        // because the constructor reset the store.
        list.onWindowFocusChanged(true);
        ListView rows = list.findViewById(R.id.listView);
        rows.performItemClick(null, 0, 0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        editor = Robolectric.buildActivity(MindMapActivity.class, intent).setup().get();
        // The canvas turning visible marks the editor as loaded.
        TestSupport.waitFor(() -> editor.canvasLayout.getVisibility() == View.VISIBLE);
        TestSupport.idle();
        return editor;
    }

    /** The map as stored in the database now. */
    public Marker stored() {
        return DatabaseHelper.getInstance(list).getMindMap(map.getMarkerId());
    }

    /** Leaves the editor with its back button, waits until it has saved and finished, and loads the map. */
    public Marker closeAndLoad() {
        editor.findViewById(R.id.txtBack).performClick();
        TestSupport.waitFor(editor::isFinishing);
        return stored();
    }

    /** Picks the canvas colour at this grid position from the bottom bar's colour button. */
    public void paint(int index) {
        editor.findViewById(R.id.txtBGColor).performClick();
        ((GridView) TestSupport.latestDialog().findViewById(R.id.dialogColor)).performItemClick(null, index, index);
    }

    public int canvasColor() {
        return ((ColorDrawable) editor.canvasLayout.getBackground()).getColor();
    }

    public static Topic find(Topic node, String name) {
        // Depth-first by node text; returns the first match found, or null when there is none.
        if (node.getNote().equals(name)) return node;
        for (Topic child : node.getChildren()) {
            Topic found = find(child, name);
            if (found != null) return found;
        }
        return null;
    }

    /** Sends one touch event to the listener the app set on the view (canvas or node). */
    public static void touch(View view, int action, float[] xy) {
        long now = SystemClock.uptimeMillis();
        // xy holds one x,y pair per pointer, so its length is halved for the pointer count and any
        // odd trailing value is ignored. Pointer ids run from 0.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < props.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        MotionEvent event = MotionEvent.obtain(now, now, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        // Calls the listener directly rather than dispatching, so the view's own touch handling is
        // bypassed. The event is recycled afterwards.
        shadowOf(view).getOnTouchListener().onTouch(view, event);
        event.recycle();
    }
}
