/*
 * Tests moving nodes in MindMapActivity and the edit history. drag sends raw touches to a node's
 * view through StoredMapFixture and checks after each event that every shown view's position has
 * been copied into its node's offsets. Undo, redo, the ten-step history and the settings popup's
 * auto-arrange are worked through the toolbar views. Stored positions are read back from fontScale
 * and lineScale by at. Maps come from StoredMapFixture with nodes at fixed world points, except in
 * the auto-arrange test, which builds its map through EditorFixture.
 */
package com.dorbevia.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.CheckBox;

import com.dorbevia.manager.model.Marker;
import com.dorbevia.manager.model.Topic;
import com.dorbevia.manager.render2.BaseNodeView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditorMoveTest {

    /** Drags the node's view by dx,dy in three finger moves; each event leaves the nodes' offsets set. */
    static void drag(MindMapActivity editor, Topic node, int dx, int dy) {
        BaseNodeView view = node.getView();
        int[] loc = new int[2];
        editor.canvasLayout.getLocationInWindow(loc);
        // The touch starts 10 px inside the node's top-left corner, in window coordinates: the
        // canvas's location plus the node's x and y.
        float x = loc[0] + view.getNodeX() + 10, y = loc[1] + view.getNodeY() + 10;
        for (int step = 0; step <= 4; step++) {
            // Five events: DOWN at step 0, MOVEs at steps 1 to 3 each covering a third of dx,dy,
            // and UP at step 4 repeating the last point because k is capped at 3. For dx 60 the
            // moves land at +20, +40 and +60.
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            int k = Math.min(step, 3);
            StoredMapFixture.touch(view, action, new float[] {x + dx * k / 3f, y + dy * k / 3f});
            // Offsets must match after the DOWN and every MOVE; the UP is not checked here.
            if (step < 4) assertTrue(settled(node));
        }
    }

    /** Every shown view's position is copied into its node's offsets. */
    static boolean settled(Topic node) {
        // A node with no view, such as one under a collapsed node, has nothing to compare and
        // counts as settled.
        if (node.getView() == null) return true;
        boolean same = node.getOffsetX() == node.getView().getNodeX() && node.getOffsetY() == node.getView().getNodeY();
        // &= keeps walking every child even after a mismatch has been found.
        for (Topic child : node.getChildren()) same &= settled(child);
        return same;
    }

    static float[] at(Marker map, String name) {
        return at(map.getTopic(), name);
    }

    static float[] at(Topic root, String name) {
        Topic t = StoredMapFixture.find(root, name);
        // A node's stored world point is its fontScale as x and its lineScale as y.
        return new float[] {t.getFontScale(), t.getLineScale()};
    }

    @Test
    public void dragMovesNodeWithItsChildrenWhenSetAndAloneWhenNot() {
        StoredMapFixture f = new StoredMapFixture("Plan");
        Topic a = f.node(f.map.getTopic(), "Alpha", -100, 60);
        f.node(a, "Beta", -100, 120);
        MindMapActivity editor = f.open();
        Topic alpha = StoredMapFixture.find(editor.getRootNode(), "Alpha");

        editor.findViewById(R.id.txtSetting).performClick();
        ((CheckBox) TestSupport.latestDialog().findViewById(R.id.checkBox)).performClick();
        TestSupport.latestDialog().findViewById(R.id.txtBack).performClick();
        drag(editor, alpha, 60, 30);
        // Dragging by 60,30 moves Alpha from -100,60 to -40,90 and Beta from -100,120 to -40,150.
        // The wait lasts until the stored Beta shows the new y.
        TestSupport.waitFor(() -> at(f.stored(), "Beta")[1] == 150f);
        assertEquals(-40f, at(f.stored(), "Beta")[0], 0.01);
        assertEquals(-40f, at(f.stored(), "Alpha")[0], 0.01);
        assertEquals(90f, at(f.stored(), "Alpha")[1], 0.01);

        editor.findViewById(R.id.txtMoveByCollection).performClick();
        // txtMoveByCollection turns the mode back off, which the toast confirms.
        assertEquals("Move with children disabled", TestSupport.latestToast());
        drag(editor, alpha, -30, 60);

        Marker stored = f.closeAndLoad();
        // Moving alone, Alpha goes by -30,60 to -70,150, Beta stays at -40,150 and the root stays
        // at x 0.
        assertEquals(-70f, at(stored, "Alpha")[0], 0.01);
        assertEquals(150f, at(stored, "Alpha")[1], 0.01);
        assertEquals(-40f, at(stored, "Beta")[0], 0.01);
        assertEquals(150f, at(stored, "Beta")[1], 0.01);
        assertEquals(0f, at(stored, "Plan")[0], 0.01);
    }

    @Test
    public void undoAndRedoStepThroughEditsAndTheShownStateIsStored() {
        StoredMapFixture f = new StoredMapFixture("Plan");
        f.node(f.map.getTopic(), "Alpha", -100, 60);
        MindMapActivity editor = f.open();
        int red = Color.parseColor("#F44336");

        // Painting with colour cell 4 makes the canvas red, one history step before the drag.
        f.paint(4);
        int shownX = StoredMapFixture.find(editor.getRootNode(), "Alpha").getView().getNodeX();
        drag(editor, StoredMapFixture.find(editor.getRootNode(), "Alpha"), 60, 30);
        assertEquals(-40f, at(f.stored(), "Alpha")[0], 0.01);

        // Undo reverses the drag, taking Alpha's x back to -100.
        editor.findViewById(R.id.txtUndo).performClick();
        assertEquals(-100f, at(editor.getRootNode(), "Alpha")[0], 0.01);
        // the redone drag's copy keeps the node's dragged offsets
        editor.findViewById(R.id.txtRedo).performClick();
        assertTrue(settled(StoredMapFixture.find(editor.getRootNode(), "Alpha")));
        editor.findViewById(R.id.txtUndo).performClick();
        assertEquals(red, f.canvasColor());
        // The second undo reaches the paint step and brings back the starting canvas colour. Redo
        // then repaints red and leaves Alpha at its point before the drag, shown at the same x.
        editor.findViewById(R.id.txtUndo).performClick();
        assertEquals(Color.parseColor("#e9e9e9"), f.canvasColor());
        editor.findViewById(R.id.txtRedo).performClick();
        assertEquals(red, f.canvasColor());
        Topic alpha = StoredMapFixture.find(editor.getRootNode(), "Alpha");
        assertEquals(-100f, alpha.getFontScale(), 0.01);
        assertEquals(editor.canvasLayout, alpha.getView().getParent());
        assertEquals(shownX, alpha.getView().getNodeX());

        Marker stored = f.closeAndLoad();
        assertEquals(red, stored.getIconId());
        // What is stored is the state shown after the undo and redo steps: a red canvas and Alpha
        // at -100,60.
        assertEquals(-100f, at(stored, "Alpha")[0], 0.01);
        assertEquals(60f, at(stored, "Alpha")[1], 0.01);
    }

    @Test
    public void historyKeepsTenStepsAndANewEditDropsRedo() {
        StoredMapFixture f = new StoredMapFixture("Plan");
        MindMapActivity editor = f.open();
        // With an empty history, undo and redo change nothing.
        editor.findViewById(R.id.txtUndo).performClick();
        editor.findViewById(R.id.txtRedo).performClick();
        assertEquals(Color.parseColor("#e9e9e9"), f.canvasColor());

        // Eleven paints and then eleven undos. Only ten steps are kept, so the canvas stops at
        // paint 1's colour and not at the starting colour.
        for (int i = 1; i <= 11; i++) f.paint(i);
        for (int i = 0; i < 11; i++) editor.findViewById(R.id.txtUndo).performClick();
        assertEquals(Color.parseColor("#FFFFFFFF"), f.canvasColor());
        // A new edit after undoing drops the redo steps, so redo leaves paint 12's colour in
        // place.
        f.paint(12);
        editor.findViewById(R.id.txtRedo).performClick();
        assertEquals(Color.parseColor("#C8E6C9"), f.canvasColor());
    }

    /** Runs the settings popup's Auto-arrange, which closes the popup. */
    static void autoArrange(MindMapActivity editor) {
        editor.findViewById(R.id.txtSetting).performClick();
        Dialog settings = TestSupport.latestDialog();
        settings.findViewById(R.id.lytAutoArrange).performClick();
        assertFalse(settings.isShowing());
    }

    static void shownRects(Topic node, List<Rect> rects) {
        BaseNodeView v = node.getView();
        // Builds a Rect from the node's shown x, y and size. Every node in the subtree must have a
        // view.
        rects.add(new Rect(v.getNodeX(), v.getNodeY(), v.getNodeX() + v.getNodeWidth(), v.getNodeY() + v.getNodeHeight()));
        for (Topic child : node.getChildren()) shownRects(child, rects);
    }

    static void assertNoOverlap(Topic root) {
        List<Rect> rects = new ArrayList<>();
        shownRects(root, rects);
        for (int i = 0; i < rects.size(); i++) {
            // Rect.intersects counts only a shared area, so boxes that merely touch at an edge
            // pass. The message names the two boxes.
            for (int j = i + 1; j < rects.size(); j++) assertFalse(rects.get(i) + " " + rects.get(j), Rect.intersects(rects.get(i), rects.get(j)));
        }
    }

    @Test
    public void autoArrangeSeparatesMembersInAColumnIsUndoneAndStored() {
        TestSupport.resetDatabase();
        Intent intent = EditorFixture.createMap("Family");
        MindMapActivity editor = EditorFixture.open(intent);
        Topic root = editor.getRootNode();
        EditorFixture.addChild(editor, root, "Ann");
        EditorFixture.addChild(editor, root, "Bo");
        // Two children added through the menu start at the same point, on top of each other.
        assertArrayEquals(at(root, "Ann"), at(root, "Bo"), 0.01f);
        float[] rootAt = at(root, "Family");

        autoArrange(editor);
        assertNoOverlap(root);
        BaseNodeView family = root.getView(), ann = root.getChildren().get(0).getView(), bo = root.getChildren().get(1).getView();
        // Auto-arrange leaves the root where it was.
        assertArrayEquals(rootAt, at(root, "Family"), 0.01f);
        // one column right of the root, in order, with the root centred beside it
        assertEquals(ann.getNodeX(), bo.getNodeX());
        assertTrue(ann.getNodeX() > family.getNodeX() + family.getNodeWidth());
        assertTrue(ann.getNodeY() + ann.getNodeHeight() <= bo.getNodeY());
        // Twice the root's top plus its height equals the column's top plus its bottom, within 2
        // px, so the column is centred on the root. For example, root y 300 with height 40 gives
        // 640, and Ann at 280 with Bo ending at 360 also gives 640.
        assertEquals(family.getNodeY() * 2 + family.getNodeHeight(), ann.getNodeY() + bo.getNodeY() + bo.getNodeHeight(), 2);
        float[] annAt = at(root, "Ann"), boAt = at(root, "Bo");
        EditorFixture.exit(editor);

        editor = EditorFixture.open(intent);
        root = editor.getRootNode();
        // The arranged positions are stored and come back on reopening.
        assertArrayEquals(annAt, at(root, "Ann"), 0.01f);
        assertArrayEquals(boAt, at(root, "Bo"), 0.01f);
        EditorFixture.addChild(editor, root, "Cy");
        float[] added = at(root, "Cy");
        autoArrange(editor);
        assertNoOverlap(editor.getRootNode());
        // Undo restores the positions from before the second arrange, including Cy's point as
        // added.
        editor.findViewById(R.id.txtUndo).performClick();
        root = editor.getRootNode();
        assertArrayEquals(annAt, at(root, "Ann"), 0.01f);
        assertArrayEquals(added, at(root, "Cy"), 0.01f);
    }
}
