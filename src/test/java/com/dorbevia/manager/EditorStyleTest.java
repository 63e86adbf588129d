/*
 * Drives the editor's style dialog from start to finish. It opens a stored map three levels deep,
 * applies the second theme row, paints the canvas, then closes and reloads the map. After the
 * reload, every topic must still hold the theme's shape and colours, and the canvas colour must be
 * the one painted last.
 */
package com.dorbevia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorbevia.manager.model.BorderShape;
import com.dorbevia.manager.model.Marker;
import com.dorbevia.manager.model.Topic;
import com.dorbevia.manager.render2.RoundedRectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditorStyleTest {

    @Test
    public void themeStylesEveryNodeAndLineAndCanvasColourIsStored() {
        StoredMapFixture f = new StoredMapFixture("Plan");
        // The nested calls build Plan → Alpha → Leaf. The theme therefore has to reach a
        // grandchild and two parent links, not only the root's direct children.
        f.node(f.node(f.map.getTopic(), "Alpha", -100, 80), "Leaf", -100, 160);
        MindMapActivity editor = f.open();
        int blue = Color.parseColor("#1565C0"), pale = Color.parseColor("#E3F2FD");

        editor.findViewById(R.id.txtStyle).performClick();
        ViewGroup rows = TestSupport.latestDialog().findViewById(R.id.lytAll);
        assertEquals(3, rows.getChildCount());
        assertEquals("Ocean Blue", ((TextView) rows.getChildAt(1).findViewById(R.id.txt)).getText().toString());
        // The theme takes effect at once, before any save: the canvas colour changes and Leaf's
        // view is rebuilt as a RoundedRectNode.
        rows.getChildAt(1).performClick();
        assertEquals(Color.parseColor("#BBDEFB"), f.canvasColor());
        assertEquals(RoundedRectNode.class, StoredMapFixture.find(editor.getRootNode(), "Leaf").getView().getClass());
        // The selected node keeps its highlight when its view is rebuilt in the new shape.
        assertTrue(editor.getSelectedNode().getView().getIsFocus());

        // Painting after the theme shows that the canvas colour is a separate setting, and the
        // later action wins.
        f.paint(3);
        assertEquals(Color.BLACK, f.canvasColor());

        Marker stored = f.closeAndLoad();
        assertEquals(Color.BLACK, stored.getIconId());
        for (String name : new String[] {"Plan", "Alpha", "Leaf"}) {
            Topic t = StoredMapFixture.find(stored.getTopic(), name);
            assertEquals(name, BorderShape.ROUNDEDRECTANGLE, t.getBorder());
            // The theme's pale and blue colours come back through getWidth and getHeight, and the
            // line colour through getLineWidth.
            assertEquals(name, pale, t.getWidth());
            assertEquals(name, blue, t.getHeight());
            // The root Plan has no parent link, so the null check skips the line check for it.
            if (t.getParentLink() != null) assertEquals(name, blue, t.getParentLink().getLineWidth());
        }
    }
}
