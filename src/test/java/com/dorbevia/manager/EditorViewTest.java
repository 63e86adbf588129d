/*
 * Exercises the editor's view controls on maps built by StoredMapFixture: the zoom buttons, one-
 * and two-finger touch on the canvas layout, Home and the overview, the search popup with its
 * result bar, the help tip pager, and the bottom-bar toggle. Positions are read through each node
 * view's getNodeX and getNodeY, so every expectation is about where a view is drawn on screen. The
 * static helpers tap a view by id and run a search through the newest dialog.
 */
package com.dorbevia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorbevia.manager.model.Topic;
import com.dorbevia.manager.render2.BaseNodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditorViewTest {

    static void tap(MindMapActivity editor, int id) {
        editor.findViewById(id).performClick();
    }

    @Test
    public void zoomButtonsPinchPanHomeAndOverview() {
        StoredMapFixture f = new StoredMapFixture("Plan");
        f.node(f.map.getTopic(), "Far", 900, 700);
        MindMapActivity editor = f.open();
        View canvas = editor.canvasLayout;
        BaseNodeView root = editor.getRootNode().getView();
        BaseNodeView far = StoredMapFixture.find(editor.getRootNode(), "Far").getView();
        int x0 = root.getNodeX(), y0 = root.getNodeY();
        // Half the display size is the zoom pivot. At scale k a point p moves to c + k·(p − c);
        // the asserts below use k = 2 for one tap in.
        int cx = editor.getWindowManager().getDefaultDisplay().getWidth() / 2;
        int cy = editor.getWindowManager().getDefaultDisplay().getHeight() / 2;

        // The zoom buttons scale about the screen centre, so the point there stays put.
        tap(editor, R.id.txtZoomIn);
        assertEquals("Zoom in", TestSupport.latestToast());
        // The 1 px tolerance absorbs rounding of the scaled position.
        assertEquals(cx + 2 * (x0 - cx), root.getNodeX(), 1);
        assertEquals(cy + 2 * (y0 - cy), root.getNodeY(), 1);
        // One step out must land exactly on the start position, so a zoom-out step undoes a
        // zoom-in step.
        tap(editor, R.id.txtZoomOut);
        assertEquals(x0, root.getNodeX(), 1);
        assertEquals(y0, root.getNodeY(), 1);

        // A one-finger drag on the canvas pans the map with the finger.
        StoredMapFixture.touch(canvas, MotionEvent.ACTION_DOWN, new float[] {20, 300});
        // The drag runs from (20,300) to (80,260), which is +60 in x and −40 in y. The two MOVE
        // steps must add up to the shift expected of the root.
        StoredMapFixture.touch(canvas, MotionEvent.ACTION_MOVE, new float[] {50, 280});
        StoredMapFixture.touch(canvas, MotionEvent.ACTION_MOVE, new float[] {80, 260});
        StoredMapFixture.touch(canvas, MotionEvent.ACTION_UP, new float[] {80, 260});
        assertEquals(x0 + 60, root.getNodeX(), 1);
        assertEquals(y0 - 40, root.getNodeY(), 1);

        // Spreading two fingers zooms in around their middle.
        int gap = far.getNodeX() - root.getNodeX();
        StoredMapFixture.touch(canvas, MotionEvent.ACTION_DOWN, new float[] {100, 100});
        // The pointer-index bits make this the down event of pointer index 1, the second finger.
        StoredMapFixture.touch(canvas, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] {100, 100, 220, 260});
        StoredMapFixture.touch(canvas, MotionEvent.ACTION_MOVE, new float[] {100, 100, 280, 340});
        // Between the two moves the fingers go from 300 px apart (180×240) to 600 px apart
        // (360×480). That is a factor of 2, which the assert expects, rather than the 3 you would
        // get from the 200 px spread at pointer-down.
        StoredMapFixture.touch(canvas, MotionEvent.ACTION_MOVE, new float[] {10, 0, 370, 480});
        StoredMapFixture.touch(canvas, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] {10, 0, 370, 480});
        StoredMapFixture.touch(canvas, MotionEvent.ACTION_UP, new float[] {10, 0});
        // A 2 px tolerance allows for rounding at both nodes.
        assertEquals(2 * gap, far.getNodeX() - root.getNodeX(), 2);

        // Home undoes both the drag and the pinch: the start position and the start spacing come
        // back exactly.
        tap(editor, R.id.txtHome);
        assertEquals("Home", TestSupport.latestToast());
        assertEquals(x0, root.getNodeX());
        assertEquals(y0, root.getNodeY());
        assertEquals(gap, far.getNodeX() - root.getNodeX());

        // The overview fits every node inside the canvas.
        assertTrue(far.getNodeX() + far.getNodeWidth() > canvas.getWidth());
        tap(editor, R.id.txtOverView);
        for (BaseNodeView v : new BaseNodeView[] {root, far}) {
            assertTrue(v.getNodeX() >= 0 && v.getNodeX() + v.getNodeWidth() <= canvas.getWidth());
            assertTrue(v.getNodeY() >= 0 && v.getNodeY() + v.getNodeHeight() <= canvas.getHeight());
        }
    }

    static void search(MindMapActivity editor, String query) {
        tap(editor, R.id.txtSearch);
        android.app.Dialog popup = TestSupport.latestDialog();
        ((EditText) popup.findViewById(R.id.edt)).setText(query);
        popup.findViewById(R.id.txtSearch).performClick();
        // An empty query never closes the popup, so for it the wait ends at once. Any other query
        // waits until the popup has been dismissed.
        TestSupport.waitFor(() -> query.isEmpty() || !popup.isShowing());
    }

    @Test
    public void searchStepsThroughMatchesAndSaysWhenNoneMatch() {
        StoredMapFixture f = new StoredMapFixture("Plan");
        Topic root = f.map.getTopic();
        f.node(root, "Task one", -100, 80);
        Topic idea = f.node(root, "Idea", 100, 80);
        f.node(idea, "Task two", 100, 160);
        // Secret is the topic marked collapsed. Searching for it later must select its parent Idea
        // and show the hidden-member toast.
        f.node(idea, "Secret", 160, 160).setCollapsed(true);
        MindMapActivity editor = f.open();
        TextView count = editor.findViewById(R.id.txtSearchNum);

        // Two titles contain "Task". The first match is selected, and the result bar appears with
        // a counter.
        search(editor, "Task");
        assertEquals(View.VISIBLE, editor.findViewById(R.id.searchBar).getVisibility());
        assertEquals("1 of 2", count.getText().toString());
        assertSame(StoredMapFixture.find(editor.getRootNode(), "Task one"), editor.getSelectedNode());
        tap(editor, R.id.txtNext);
        assertEquals("2 of 2", count.getText().toString());
        assertSame(StoredMapFixture.find(editor.getRootNode(), "Task two"), editor.getSelectedNode());
        // Next at the last match stays at 2 of 2 instead of wrapping round.
        tap(editor, R.id.txtNext);
        assertEquals("2 of 2", count.getText().toString());
        tap(editor, R.id.txtPrevious);
        assertEquals("1 of 2", count.getText().toString());
        assertSame(StoredMapFixture.find(editor.getRootNode(), "Task one"), editor.getSelectedNode());

        // A single match is selected directly, and the result bar is hidden.
        search(editor, "Idea");
        assertSame(StoredMapFixture.find(editor.getRootNode(), "Idea"), editor.getSelectedNode());
        assertEquals(View.GONE, editor.findViewById(R.id.searchBar).getVisibility());

        search(editor, "Secret");
        assertEquals("This member is hidden in a collapsed branch.", TestSupport.latestToast());
        assertSame(StoredMapFixture.find(editor.getRootNode(), "Idea"), editor.getSelectedNode());

        search(editor, "Zebra");
        assertEquals("No member was found.", TestSupport.latestToast());

        // An empty query starts no search: the popup stays open and its input field gets an
        // animation.
        search(editor, "");
        EditText field = TestSupport.latestDialog().findViewById(R.id.edt);
        assertNotNull(field.getAnimation());
        assertTrue(TestSupport.latestDialog().isShowing());
    }

    @Test
    public void helpPagesThroughFiveTipsAndBottomBarToggleIsKept() {
        StoredMapFixture f = new StoredMapFixture("Plan");
        MindMapActivity editor = f.open();
        tap(editor, R.id.txtHelp);
        android.app.Dialog help = TestSupport.latestDialog();
        TextView tip = help.findViewById(R.id.txtTipNum), next = help.findViewById(R.id.txtNext);
        assertEquals("Tip 1 of 5", tip.getText().toString());
        // Four Next clicks move from tip 1 to tip 5, where the Next button reads Close.
        for (int i = 0; i < 4; i++) next.performClick();
        assertEquals("Tip 5 of 5", tip.getText().toString());
        assertEquals("Close", next.getText().toString());
        help.findViewById(R.id.txtBack).performClick();
        assertEquals("Tip 4 of 5", tip.getText().toString());
        // From tip 4 the first click reaches tip 5, and the second, now Close, dismisses the
        // dialog.
        next.performClick();
        next.performClick();
        assertFalse(help.isShowing());

        View bar = editor.findViewById(R.id.lytBtn);
        assertEquals(View.VISIBLE, bar.getVisibility());
        tap(editor, R.id.txtUp);
        // Idling 1000 ms lets pending delayed work run before the bar's visibility is checked.
        TestSupport.idleFor(1000);
        assertEquals(View.GONE, bar.getVisibility());
        // Closing and reopening shows that the hidden state is kept with the map. Up on the
        // reopened editor then shows the bar again at once.
        f.closeAndLoad();
        bar = f.open().findViewById(R.id.lytBtn);
        TestSupport.idleFor(1000);
        assertEquals(View.GONE, bar.getVisibility());
        tap(f.editor, R.id.txtUp);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void zoomButtonsStopAtFiveAndAtOneFifth() {
        StoredMapFixture f = new StoredMapFixture("Plan");
        MindMapActivity editor = f.open();
        BaseNodeView root = editor.getRootNode().getView();
        int cy = editor.getWindowManager().getDefaultDisplay().getHeight() / 2;
        // d is the root's vertical offset from the screen centre; at scale k it becomes k·d.
        int d = root.getNodeY() - cy;
        // Six taps at double per step would reach 64×. Landing at 5·d shows that zoom-in stops at
        // 5.
        for (int i = 0; i < 6; i++) tap(editor, R.id.txtZoomIn);
        assertEquals(cy + 5 * d, root.getNodeY(), 1);
        // Ten taps out from 5 would go far below one fifth. Landing at d/5 shows the lower limit.
        for (int i = 0; i < 10; i++) tap(editor, R.id.txtZoomOut);
        assertEquals(cy + d / 5f, root.getNodeY(), 1);
    }
}
