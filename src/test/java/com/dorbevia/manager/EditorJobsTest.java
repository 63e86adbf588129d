/*
 * Tests MindMapActivity's editing jobs under Robolectric. Each test builds a map through
 * EditorFixture, or adds nodes straight to the stored map before opening it. It then works the
 * menus, dialogs, taps and back key, and checks both the live views and what the database holds
 * after the editor closes. setUp resets the database so the tests don't see each other's maps.
 * connectors counts the lines drawn, since each line has one ConnectorView child on the canvas.
 * The node helper places stored nodes at world points, and linePanel/lineEntry open a line's panel
 * by tapping its connector.
 */
package com.dorbevia.manager;

import static com.dorbevia.manager.EditorFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorbevia.manager.dialog.MindMapDialogs;
import com.dorbevia.manager.model.BorderShape;
import com.dorbevia.manager.model.Link;
import com.dorbevia.manager.model.LineStyle;
import com.dorbevia.manager.model.LinkShape;
import com.dorbevia.manager.model.Marker;
import com.dorbevia.manager.model.Topic;
import com.dorbevia.manager.model.factory.TreeUtils;
import com.dorbevia.manager.render2.BaseNodeView;
import com.dorbevia.manager.render2.CircleNode;
import com.dorbevia.manager.render2.ConnectorView;
import com.dorbevia.manager.render2.EllipseNode;
import com.dorbevia.manager.render2.HexagonNodeView;
import com.dorbevia.manager.render2.RectangleNode;
import com.dorbevia.manager.render2.RoundedRectNode;
import com.dorbevia.manager.render2.TextNodeView;
import com.dorbevia.manager.render2.OctagonNode;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The editing jobs of MindMapActivity, driven through its views, dialogs and touch handler. */
@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {
    @Before
    public void setUp() throws Exception {
        // Every test creates its own "Family" map, and the reset keeps earlier tests' maps and
        // node rows from showing up.
        TestSupport.resetDatabase();
    }

    /**
     * Counts only ConnectorView children, so node views and other children of the canvas are
     * ignored.
     */
    private static int connectors(MindMapActivity editor) {
        int count = 0;
        for (int i = 0; i < editor.canvasLayout.getChildCount(); i++) {
            if (editor.canvasLayout.getChildAt(i) instanceof ConnectorView) count++;
        }
        return count;
    }

    @Test
    public void openDrawsEachShapeItsViewEachLineAConnectorAndTheCanvasColour() {
        Intent intent = createMap("Family");
        Marker map = stored(intent);
        // Kid is created first, so it is root child 0. The two level pairs below become children 1
        // and 2 and the boxes 3 to 5, the indices the later loops use.
        Topic kid = TreeUtils.createNode(map.getTopic(), "Kid");
        TreeUtils.createNode(kid, "Grandkid").setBorder(BorderShape.HEXAGONAL);
        // level pairs, the child right of an oval and left of a hexagon
        node(map.getTopic(), "O", -300, 300).setBorder(BorderShape.OVAL);
        node(map.getTopic().getChildren().get(1), "O", -150, 300);
        node(map.getTopic(), "H", 300, 300).setBorder(BorderShape.HEXAGONAL);
        node(map.getTopic().getChildren().get(2), "H", 150, 300);
        // boxes; an icon this build has no picture for leaves no room for one
        BorderShape[] boxes = {BorderShape.RECTANGLE, BorderShape.ROUNDEDRECTANGLE, BorderShape.NOBORDER};
        for (int i = 0; i < 3; i++) {
            Topic box = node(map.getTopic(), "B", -200 + 150 * i, -300);
            box.setBorder(boxes[i]);
            // i != 1 hides the icon only on the rounded box, so both a shown and a hidden icon are
            // drawn.
            box.setImageVisible(i != 1);
            box.setText("null");
        }
        // The value given to setIconId comes back as the canvas's ColorDrawable colour after
        // opening.
        map.setIconId(0xFF2E7D32);
        // The additions are written back before open, because the editor loads the map from the
        // database.
        db().insertMindMap(map);

        MindMapActivity editor = open(intent);
        Topic root = editor.getRootNode();
        assertEquals("Family", ((TextView) editor.findViewById(R.id.txtTitle)).getText().toString());
        assertTrue(root.getView() instanceof CircleNode);
        assertTrue(root.getChildren().get(0).getView() instanceof CircleNode);
        assertTrue(root.getChildren().get(0).getChildren().get(0).getView() instanceof HexagonNodeView);
        // Nine parent lines: six root children, plus Grandkid and the child of each level pair.
        assertEquals(9, connectors(editor));
        assertNotNull(root.getChildren().get(0).getParentLink().getView().getParent());
        assertEquals(0xFF2E7D32, ((ColorDrawable) editor.canvasLayout.getBackground()).getColor());
        // The root has focus straight after opening, before any tap.
        assertTrue(root.getView().getIsFocus());

        // A level line runs from outline to outline: its width is the gap between the nodes.
        for (int i = 1; i < 3; i++) {
            BaseNodeView a = root.getChildren().get(i).getView(), b = a.getNode().getChildren().get(0).getView();
            // Whichever node is on the left, one term is the positive gap and the other is
            // negative, so max picks the gap. For example, a at x 100 with width 80 and b at x 250
            // give 250-100-80 = 70, while the other term is below zero.
            int gap = Math.max(b.getNodeX() - a.getNodeX() - a.getNodeWidth(), a.getNodeX() - b.getNodeX() - b.getNodeWidth());
            assertEquals(gap, b.getNode().getParentLink().getView().getLayoutParams().width);
        }
        // Boxes draw inside their views; the host measures no glyphs, so the text starts mid-box.
        for (int i = 3; i < 6; i++) {
            View box = root.getChildren().get(i).getView();
            float[] drawn = new float[2];
            // The anonymous Canvas records calls instead of drawing. It keeps the rightmost edge
            // any round rect reaches and the x of the last text drawn.
            box.draw(new Canvas() {
                @Override
                public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                    drawn[0] = Math.max(drawn[0], rect.right);
                }

                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    drawn[1] = x;
                }
            });
            assertTrue(drawn[0] <= box.getWidth());
            // With no glyph widths measured, the text's x must be exactly half the view's width.
            assertEquals(box.getWidth() / 2f, drawn[1], 0);
        }
    }

    @Test
    public void addChildByMenuAndDoubleTapStoresItsProfileAndRefusesAnEmptyTitle() {
        Intent intent = createMap("Family");
        MindMapActivity editor = open(intent);
        Topic root = editor.getRootNode();

        Dialog popup = menuEntry(editor, root, R.id.panelNew);
        // OK with an empty title keeps the popup open, animates edtText and adds no child.
        popup.findViewById(R.id.btnOk).performClick();
        assertTrue(popup.isShowing());
        assertNotNull(popup.findViewById(R.id.edtText).getAnimation());
        assertEquals(0, root.getChildren().size());
        ((EditText) popup.findViewById(R.id.edtText)).setText("Ann");
        ((EditText) popup.findViewById(R.id.edtMobile)).setText("0123");
        ((EditText) popup.findViewById(R.id.edtAddress)).setText("Main St 1");
        ((EditText) popup.findViewById(R.id.edtUserName)).setText("ann");
        ((EditText) popup.findViewById(R.id.edtNote)).setText("cousin");
        popup.findViewById(R.id.btnOk).performClick();
        assertFalse(popup.isShowing());
        Topic ann = root.getChildren().get(0);
        assertTrue(ann.getView() instanceof CircleNode);
        assertNotNull(ann.getParentLink().getView());
        // The new child also becomes the selected node.
        assertSame(ann, editor.getSelectedNode());

        // A double tap on a node opens the add popup for a child of it, as the note check on Ann's
        // first child shows.
        doubleTap(editor, ann.getView());
        popup = TestSupport.latestDialog();
        ((EditText) popup.findViewById(R.id.edtText)).setText("Bo");
        popup.findViewById(R.id.btnOk).performClick();
        assertEquals("Bo", ann.getChildren().get(0).getNote());

        // A DOWN/UP pair of the back key leaves the editor. The stored map is read only once the
        // editor is finishing.
        editor.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        editor.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestSupport.waitFor(editor::isFinishing);
        // The popup's fields are stored as follows: title as note, mobile as hyperlink, address as
        // hint, user name as subtitle and note as reference.
        Topic stored = stored(intent).getTopic().getChildren().get(0);
        assertEquals("Ann", stored.getNote());
        assertEquals("0123", stored.getHyperlink());
        assertEquals("Main St 1", stored.getHint());
        assertEquals("ann", stored.getSubtitle());
        assertEquals("cousin", stored.getReference());
        assertNotNull(stored.getParentLink());
        assertEquals("Bo", stored.getChildren().get(0).getNote());
    }

    @Test
    public void editTitleDetailsColoursIconAndShapeAndReopen() {
        Intent intent = createMap("Family");
        MindMapActivity editor = open(intent);
        Topic ann = addChild(editor, editor.getRootNode(), "Ann");
        // Positions in this list are the cells of the colour grid, so the indices 4 and 7 below
        // name entries of it.
        List<Integer> colors = MindMapDialogs.loadColorList(editor);

        Dialog dialog = menuEntry(editor, ann, R.id.panelText);
        ((EditText) dialog.findViewById(R.id.edt)).setText("Anna");
        dialog.findViewById(R.id.btnOk).performClick();
        dialog = menuEntry(editor, ann, R.id.panelView);
        // The call entry stays hidden while the node has no mobile number.
        assertEquals(View.GONE, dialog.findViewById(R.id.txtCall).getVisibility());
        ((EditText) dialog.findViewById(R.id.edtMobile)).setText("5550101");
        ((EditText) dialog.findViewById(R.id.edtNote)).setText("aunt");
        dialog.findViewById(R.id.btnOk).performClick();
        dialog = menuEntry(editor, ann, R.id.panelView);
        // With a number stored, txtCall starts ACTION_DIAL with a tel: URI of that number.
        dialog.findViewById(R.id.txtCall).performClick();
        Intent dial = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550101", dial.getDataString());
        dialog.findViewById(R.id.btnCansel).performClick();

        pick(menuEntry(editor, ann, R.id.panelBackground), R.id.dialogColor, 4);
        pick(menuEntry(editor, ann, R.id.panelBorder), R.id.dialogColor, 7);
        pick(menuEntry(editor, ann, R.id.panelIcon), R.id.dialogIcon, 2);
        // The picked background colour is kept in the node's width field and the border colour in
        // its height field.
        assertEquals(colors.get(4).intValue(), ann.getWidth());
        assertEquals(colors.get(7).intValue(), ann.getHeight());

        // A title of line breaks alone is measured in every shape beside the icon.
        dialog = menuEntry(editor, ann, R.id.panelText);
        ((EditText) dialog.findViewById(R.id.edt)).setText("\n\n");
        dialog.findViewById(R.id.btnOk).performClick();
        // shapes and views are parallel arrays: shapes[i] must produce a view of class views[i].
        // The last one, octagonal, is what ends up stored.
        int[] shapes = {R.id.rectengle, R.id.rounded_rectengle, R.id.oval, R.id.circle, R.id.no_border, R.id.hexagonal, R.id.octagonal};
        Class<?>[] views = {RectangleNode.class, RoundedRectNode.class, EllipseNode.class, CircleNode.class, TextNodeView.class, HexagonNodeView.class, OctagonNode.class};
        for (int i = 0; i < shapes.length; i++) {
            menuEntry(editor, ann, R.id.panelShape).findViewById(shapes[i]).performClick();
            assertEquals(views[i], ann.getView().getClass());
            // Every change of shape replaces the node's view and keeps the focus on the node.
            assertTrue(ann.getView().getIsFocus());
        }
        // The profile's new title redraws the node as wide as it needs. The host's graphics
        // measure no glyphs, so this title grows by its lines.
        dialog = menuEntry(editor, ann, R.id.panelView);
        ((EditText) dialog.findViewById(R.id.edtText)).setText("Anna\nMaria\nof the\nhills");
        // The width is read before OK, while the view still fits the line-break title.
        int narrow = ann.getView().getLayoutParams().width;
        dialog.findViewById(R.id.btnOk).performClick();
        assertEquals(ann.getView().getNodeBounds().right, ann.getView().getLayoutParams().width);
        assertTrue(ann.getView().getLayoutParams().width > narrow);
        exit(editor);

        Topic stored = stored(intent).getTopic().getChildren().get(0);
        assertEquals("Anna\nMaria\nof the\nhills", stored.getNote());
        assertEquals("5550101", stored.getHyperlink());
        assertEquals("aunt", stored.getReference());
        assertEquals(colors.get(4).intValue(), stored.getWidth());
        assertEquals(colors.get(7).intValue(), stored.getHeight());
        // Icon cell 2 was stored as this name in the node's text field.
        assertEquals("ic_mm_triangle", stored.getText());
        assertTrue(stored.isImageVisible());
        assertEquals(BorderShape.OCTAGONAL, stored.getBorder());
        MindMapActivity again = open(intent);
        // Reopening builds the node's view from its stored border.
        assertTrue(again.getRootNode().getChildren().get(0).getView() instanceof OctagonNode);
    }

    /** Taps the middle of a line; the connector's own listener opens the line panel. */
    private static Dialog linePanel(MindMapActivity editor, Link link) {
        // The tap needs the connector laid out. selectedLine being this link shows that the tap
        // hit the line and not a node.
        tap(editor, link.getView());
        assertSame(link, editor.selectedLine);
        return TestSupport.latestDialog();
    }

    private static Dialog lineEntry(MindMapActivity editor, Link link, int entry) {
        linePanel(editor, link).findViewById(entry).performClick();
        TestSupport.idle();
        // Returns whatever dialog is latest once the entry has run.
        return TestSupport.latestDialog();
    }

    @Test
    public void lineColourShapeAndDashStylesAreStored() {
        Intent intent = createMap("Family");
        MindMapActivity editor = open(intent);
        Link link = addChild(editor, editor.getRootNode(), "Ann").getParentLink();
        List<Integer> colors = MindMapDialogs.loadColorList(editor);

        pick(lineEntry(editor, link, R.id.linePanelColor), R.id.dialogColor, 5);
        // The picked line colour is kept in the link's line width field.
        assertEquals(colors.get(5).intValue(), link.getLineWidth());
        lineEntry(editor, link, R.id.linePanelShape).findViewById(R.id.stright).performClick();
        assertEquals(LinkShape.STRAIGHT, link.getShape());
        // The five style ids follow LineStyle's declaration order, so index i maps to
        // LineStyle.values()[i]. The last one leaves DASHES_DOTS stored.
        int[] styles = {R.id.solid, R.id.round_dot, R.id.square_dot, R.id.dashes, R.id.dash_dot};
        for (int i = 0; i < styles.length; i++) {
            lineEntry(editor, link, R.id.linePanelStyle).findViewById(styles[i]).performClick();
            assertEquals(LineStyle.values()[i], link.getDashStyle());
        }
        exit(editor);

        Link stored = stored(intent).getTopic().getChildren().get(0).getParentLink();
        assertEquals(colors.get(5).intValue(), stored.getLineWidth());
        assertEquals(LinkShape.STRAIGHT, stored.getShape());
        assertEquals(LineStyle.DASHES_DOTS, stored.getDashStyle());
    }

    @Test
    public void exactlyHorizontalAndVerticalLinesOpenTheLinePanelAndAFarTapNothing() {
        Intent intent = createMap("Family");
        Marker map = stored(intent);
        // unselected nodes of one size, so the centres line up exactly, near the zoom centre
        Topic a = node(map.getTopic(), "A", -25, 65);
        node(a, "A", 35, 65);
        node(a, "A", -25, 125);
        db().insertMindMap(map);
        MindMapActivity editor = open(intent);
        List<Topic> kids = editor.getRootNode().getChildren().get(0).getChildren();
        // Two zoom-ins enlarge the lines' views, so their far edges lie well away from the lines.
        editor.findViewById(R.id.txtZoomIn).performClick();
        editor.findViewById(R.id.txtZoomIn).performClick();
        // Kept so the far taps below can be shown to open no new dialog.
        Dialog shown = TestSupport.latestDialog();

        // Zoomed in, a line's view reaches past 16dp from the line: a tap at its far side is well away.
        TestSupport.idleFor(20);
        for (Topic kid : kids) {
            View line = kid.getParentLink().getView();
            // A view wider than it is tall holds the horizontal line.
            boolean flat = line.getWidth() > line.getHeight();
            int[] at = new int[2];
            line.getLocationInWindow(at);
            // Taps 2 px inside the view's far edge across the line: mid-width at the bottom edge
            // for a horizontal line, mid-height at the right edge for a vertical one.
            tapAt(editor, at[0] + (flat ? line.getWidth() / 2f : line.getWidth() - 2), at[1] + (flat ? line.getHeight() - 2 : line.getHeight() / 2f));
            assertNull(editor.selectedLine);
            assertSame(shown, TestSupport.latestDialog());
        }
        for (Topic kid : kids) {
            // A tap at the middle of each line does open the panel with its delete entry.
            assertNotNull(linePanel(editor, kid.getParentLink()).findViewById(R.id.linePanelDelete));
        }
    }

    /** A stored node at world point x,y (the root is at 0,0 and shown in the middle of the canvas). */
    private static Topic node(Topic parent, String name, float x, float y) {
        Topic node = TreeUtils.createNode(parent, name);
        node.setFontScale(x);
        node.setLineScale(y);
        return node;
    }

    @Test
    public void copyCutPasteAndDeleteNodesAndRemovedRowsLeaveOnExit() {
        Intent intent = createMap("Family");
        Marker map = stored(intent);
        // A at -80,80 with its child A1 at -80,160, and B at 80,100.
        node(node(map.getTopic(), "A", -80, 80), "A1", -80, 160);
        node(map.getTopic(), "B", 80, 100);
        db().insertMindMap(map);
        MindMapActivity editor = open(intent);
        Topic root = editor.getRootNode();
        Topic a = root.getChildren().get(0), b = root.getChildren().get(1);

        Dialog menu = menu(editor, a);
        // Paste stays hidden until something has been copied.
        assertEquals(View.GONE, menu.findViewById(R.id.panelPaste).getVisibility());
        menu.findViewById(R.id.panelCopy).performClick();
        // Pasting A's copy under B makes it B's first child, with A1 copied beneath it.
        menuEntry(editor, b, R.id.panelPaste);
        Topic pasted = b.getChildren().get(0);
        assertEquals("A", pasted.getNote());
        assertNotNull(pasted.getChildren().get(0).getView());
        // The copied child gets a positive topic id only once it has been saved, which can finish
        // after the paste returns.
        TestSupport.waitFor(() -> pasted.getChildren().get(0).getTopicId() > 0);

        // Cut takes A's view off the canvas.
        menuEntry(editor, a, R.id.panelCut);
        assertNull(a.getView().getParent());
        menu = menu(editor, root);
        // The root's menu hides both delete and cut.
        assertEquals(View.GONE, menu.findViewById(R.id.panelDelete).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.panelCut).getVisibility());
        menu.findViewById(R.id.panelPaste).performClick();
        // Pasting the cut A under the root places it after B, as root child 1.
        Topic moved = root.getChildren().get(1);
        TestSupport.waitFor(() -> moved.getChildren().get(0).getTopicId() > 0);
        // Deleting B also removes the pasted copy beneath it and selects the root.
        menuEntry(editor, b, R.id.panelDelete);
        assertNull(b.getView().getParent());
        assertNull(pasted.getView().getParent());
        assertSame(root, editor.getSelectedNode());
        // Two connectors remain: root to the moved A, and A to A1.
        assertEquals(2, connectors(editor));
        exit(editor);

        Topic storedRoot = stored(intent).getTopic();
        // The root keeps one child, the moved A with A1.
        assertEquals(1, storedRoot.getChildren().size());
        assertEquals("A1", storedRoot.getChildren().get(0).getChildren().get(0).getNote());
        Cursor rows = db().getReadableDatabase().rawQuery("SELECT node_id FROM nodes_table WHERE mindmap_id = ?",
                new String[] {"" + intent.getLongExtra("id", -1)});
        // Three node rows remain for this map, the root, A and A1. The rows of B and of the copy
        // have gone on exit.
        assertEquals(3, rows.getCount());
        rows.close();
    }

    @Test
    public void collapseAndExpandSubtreeAndExpandAllAreStored() {
        Intent intent = createMap("Family");
        Marker map = stored(intent);
        // A chain of nodes under the root: A, then A1, then A2.
        node(node(node(map.getTopic(), "A", -80, 80), "A1", -80, 160), "A2", 40, 160);
        db().insertMindMap(map);
        MindMapActivity editor = open(intent);
        Topic a = editor.getRootNode().getChildren().get(0);

        Dialog menu = menu(editor, a);
        assertEquals(editor.getString(R.string.collapse), ((TextView) menu.findViewById(R.id.colaps_text)).getText().toString());
        menu.findViewById(R.id.panelCollaps).performClick();
        // Collapsing A drops its children's views, leaving only the root-to-A connector.
        assertNull(a.getChildren().get(0).getView());
        assertEquals(1, connectors(editor));
        exit(editor);
        Topic a1 = stored(intent).getTopic().getChildren().get(0).getChildren().get(0);
        // Both descendants of A are stored as collapsed.
        assertTrue(a1.isCollapsed() && a1.getChildren().get(0).isCollapsed());

        editor = open(intent);
        a = editor.getRootNode().getChildren().get(0);
        assertNull(a.getChildren().get(0).getView());
        menu = menu(editor, a);
        // The menu of a node reopened collapsed offers uncollapse instead.
        assertEquals(editor.getString(R.string.uncollapse), ((TextView) menu.findViewById(R.id.colaps_text)).getText().toString());
        menu.findViewById(R.id.panelCollaps).performClick();
        assertNotNull(a.getChildren().get(0).getChildren().get(0).getView());
        assertEquals(3, connectors(editor));
        // Collapsing the root hides A itself. txtUncllapse then shows the whole tree again.
        menuEntry(editor, editor.getRootNode(), R.id.panelCollaps);
        assertNull(a.getView());
        editor.findViewById(R.id.txtUncllapse).performClick();
        assertNotNull(a.getChildren().get(0).getChildren().get(0).getView());
        assertEquals(3, connectors(editor));
        exit(editor);

        a1 = stored(intent).getTopic().getChildren().get(0).getChildren().get(0);
        // After expand-all, no collapse flag remains on A, A1 or A2.
        assertFalse(a1.isCollapsed() || a1.getParent().isCollapsed() || a1.getChildren().get(0).isCollapsed());
    }

    @Test
    public void onlyCrossLinesCanBeDeletedAndTheDeletionIsStored() {
        Intent intent = createMap("Family");
        Marker map = stored(intent);
        Topic a = node(map.getTopic(), "A", -80, 80);
        // A cross line from A to B besides the two parent lines. A's links then hold the parent
        // link at 0 and the cross line at 1.
        TreeUtils.createConnection(a, node(map.getTopic(), "B", 80, 110));
        db().insertMindMap(map);
        MindMapActivity editor = open(intent);
        a = editor.getRootNode().getChildren().get(0);
        Link parentLine = a.getParentLink(), crossLine = a.getLinks().get(1);
        assertEquals(3, connectors(editor));

        lineEntry(editor, parentLine, R.id.linePanelDelete);
        // Deleting a parent line is refused with a toast, and its connector stays.
        assertEquals(editor.getString(R.string.feedback_cant_delete_line), TestSupport.latestToast());
        assertNotNull(parentLine.getView().getParent());
        lineEntry(editor, crossLine, R.id.linePanelDelete);
        assertNull(crossLine.getView().getParent());
        assertEquals(2, connectors(editor));
        exit(editor);

        // Only A's parent link is left among its stored links.
        assertEquals(1, stored(intent).getTopic().getChildren().get(0).getLinks().size());
        assertEquals(2, connectors(open(intent)));
    }

    @Test
    public void aMapThatCannotBeLoadedShowsAnErrorAndCloses() {
        Intent intent = createMap("Family");
        // Removing every node row of the map, root included, makes loading fail. setup then ends
        // with an error toast and the editor finishing.
        db().getWritableDatabase().delete("nodes_table", "mindmap_id = ?", new String[] {"" + intent.getLongExtra("id", -1)});
        MindMapActivity editor = Robolectric.buildActivity(MindMapActivity.class, intent).setup().get();
        assertTrue(editor.isFinishing());
        assertEquals(editor.getString(R.string.error_loading_genealogy), TestSupport.latestToast());
    }
}
