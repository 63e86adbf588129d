/*
 * Checks that a Marker and its Topic tree refer only to icons and colors from the app's own lists
 * and that the tree is well formed. isValidMindMap checks the marker's icon and color and then
 * walks the tree from the root with validateNode. validateNode checks each node's parent, border,
 * icon, both colors and links, and then recurses into the children. isInSubtree walks the whole
 * tree on each call, so validation takes time that grows with the square of the node count.
 */
package com.dorbevia.manager.model.factory;

import android.content.Context;
import android.util.Log;

import com.dorbevia.manager.model.Link;
import com.dorbevia.manager.model.Marker;
import com.dorbevia.manager.model.Topic;
import com.dorbevia.manager.dialog.MindMapDialogs;

import java.util.List;

public class TreeValidator {
    /**
     * Both lists are loaded once in the constructor and then used for every check.
     */
    private String[] iconNames;
    private List<Integer> colors;

    public TreeValidator(Context context) {
        iconNames = MindMapDialogs.loadIconNames(context);
        colors = MindMapDialogs.loadColorList(context);
    }

    /**
     * This is a depth-first search by identity that returns true as soon as the needle is found.
     */
    private boolean isInSubtree(Topic needle, Topic hayStack) {
        if (needle == hayStack) {
            return true;
        } else {
            for (Topic child : hayStack.getChildren()) {
                if (isInSubtree(needle, child))return true;
            }
        }
        return false;
    }

    private boolean isValidColor(int c) {
        for (int color : colors) {
            if (color == c) return true;
        }
        Log.i("TreeValidator", "validateColor false");

        return false;
    }

    private boolean isValidIcon(String iconName) {
        // A missing icon, either null or the literal string "null", is accepted.
        if (iconName == null || iconName.equals("null")) return true;

        for (String name : iconNames) {
            if (name.equals(iconName)) return true;
        }

        Log.i("TreeValidator", "icon name = " + iconName);
        Log.i("TreeValidator", "validateIcon false");

        return false;
    }

    private boolean isValidConnection(Link connection, Topic root) {
        // A link's line width holds a color, so it must be one of the palette colors.
        boolean colorOK = isValidColor(connection.getLineWidth());
        boolean shapeOK = connection.getShape() != null;
        boolean dashOK = connection.getDashStyle() != null;
        boolean startnodeOK = connection.getStartNode() != null && isInSubtree(connection.getStartNode(), root);
        boolean endnodeOK = connection.getEndNode() != null && isInSubtree(connection.getEndNode(), root);
        // A link from a node to itself is rejected.
        boolean startEndNeOK = connection.getStartNode() != connection.getEndNode();
        return colorOK && shapeOK && dashOK && startnodeOK && endnodeOK && startEndNeOK;
    }

    private boolean validateNode(Topic node, Topic root) {
        Topic parent = node.getParent();

        // Only the root may have no parent, and the root must not have one.
        if (node == root) {
            if (parent != null) {
                return false;
            }
        } else if (!isInSubtree(parent, root)) {
            Log.i("TreeValidator", "validateNode false");
            return false;
        }

        if (node.getBorder() == null ||
                !isValidIcon(node.getText()) ||
                !isValidColor(node.getWidth()) ||
                !isValidColor(node.getHeight())
        ) {
            return false;
        }

        // Every link on the node is checked, including the ones where it is the end, so each link
        // is checked from both of its nodes.
        for (Link connection : node.getLinks()) {
            if (!isValidConnection(connection, root)) return false;
        }
        for (Topic child : node.getChildren()) {
            if (!validateNode(child, root)) return false;
        }
        return true;
    }

    public boolean isValidMindMap(Marker map) {
        // The description holds the icon name and the icon id holds a color, matching how
        // createMindMap and XmlImporter fill them.
        return map != null && isValidIcon(map.getDescription()) && isValidColor(map.getIconId()) && validateNode(map.getTopic(), map.getTopic());
    }

}
