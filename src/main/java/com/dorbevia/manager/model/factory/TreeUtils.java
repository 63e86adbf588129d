/*
 * Creates, copies and prepares the Marker and Topic trees that make up a mind map. New nodes get
 * default styling when they are roots and inherit their parent's styling otherwise, and each child
 * gets a Link from its parent. Copying runs in two passes: the whole tree is cloned first while
 * original and copy pairs are recorded, and then each link is rebuilt between the copied nodes.
 * resetMindMapIds sets the marker, node and link ids to -1, which the importers call before
 * storing.
 */
package com.dorbevia.manager.model.factory;

import android.graphics.Color;
import android.util.Pair;

import androidx.core.content.ContextCompat;

import com.dorbevia.manager.R;
import com.dorbevia.manager.model.BorderShape;
import com.dorbevia.manager.model.LineStyle;
import com.dorbevia.manager.model.Link;
import com.dorbevia.manager.model.LinkShape;
import com.dorbevia.manager.model.Marker;
import com.dorbevia.manager.model.Topic;
import com.dorbevia.manager.ui.BaseMapActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for creating, copying, and preparing mind map trees.
 */
public class TreeUtils {
    public static final LinkShape defaultCurve = LinkShape.CURVED;
    public static final LineStyle defaultLineStyle = LineStyle.SOLID;
    /**
     * These are computed when the class is first loaded, so BaseMapActivity.currentActivity must
     * be set by then; a color int 0xFF112233 becomes "#ff112233", which Color.parseColor reads
     * back as the same ARGB value.
     */
    public static final String defaultBgColor = "#" + Integer.toHexString(ContextCompat.getColor(BaseMapActivity.currentActivity, R.color.defult_bg_color));
    public static final String defaultBorderColor = "#" + (Integer.toHexString(ContextCompat.getColor(BaseMapActivity.currentActivity, R.color.defult_boarder_color)));
    public static final BorderShape defaultShape = BorderShape.CIRCULAR;

    /** Makes a copy of {@code sourceLink} that uses the two given endpoints. */
    private static Link relinkConnection(Link sourceLink, Topic newStart, Topic newEnd) {
        // Id, width, shape and dash style are copied, and the new link is added to both new
        // endpoints, just as the original was.
        Link rebuiltLink = new Link();
        rebuiltLink.setId(sourceLink.getId());
        rebuiltLink.setLineWidth(sourceLink.getLineWidth());
        rebuiltLink.setShape(sourceLink.getShape());
        rebuiltLink.setDashStyle(sourceLink.getDashStyle());
        rebuiltLink.setStartNode(newStart);
        rebuiltLink.setEndNode(newEnd);
        newStart.addLink(rebuiltLink);
        newEnd.addLink(rebuiltLink);
        return rebuiltLink;
    }

    /** Re-creates every recorded connection using the copied nodes in {@code nodePairs}. */
    private static void relinkAll(List<Pair<Topic, Topic>> nodePairs) {
        // Must run after cloneSubtree has recorded every pair, because findCopyOf has to find end
        // nodes anywhere in the copied tree.
        for (Pair<Topic, Topic> nodePair : nodePairs) {
            relinkConnectionsOf(nodePair.first, nodePair.second, nodePairs);
        }
    }

    /** Creates copies of all connections that leave {@code originalNode}. */
    private static void relinkConnectionsOf(Topic originalNode, Topic copiedNode, List<Pair<Topic, Topic>> nodePairs) {
        for (Link originalLink : originalNode.getLinks()) {
            // Every link is stored on both of its endpoints, so copying it only from its start
            // node rebuilds each link once.
            if (!originalLink.isStart(originalNode)) {
                continue;
            }

            Topic copiedEndNode = findCopyOf(nodePairs, originalLink.getEndNode());
            // A link whose end node lies outside the copied tree has no copy and is dropped.
            if (copiedEndNode != null) {
                relinkConnection(originalLink, copiedNode, copiedEndNode);
            }
        }
    }

    /**
     * Creates an editable copy of a marker, including local ids.
     */
    public static Marker copyMindMap(Marker originalMindMap) {
        Marker copiedMindMap = new Marker();
        // The marker id and the node ids are kept, so the copy refers to the same stored records
        // as the original.
        copiedMindMap.setMarkerId(originalMindMap.getMarkerId());
        copiedMindMap.setTitle(originalMindMap.getTitle());
        copiedMindMap.setIconId(originalMindMap.getIconId());
        copiedMindMap.setDescription(originalMindMap.getDescription());
        copiedMindMap.setOwnerId(originalMindMap.getOwnerId());
        copiedMindMap.setTopic(copyTreeKeepingIds(originalMindMap.getTopic()));
        return copiedMindMap;
    }

    /**
     * First pass: clone nodes and record each original/copy pair.
     * Connections are relinked afterwards, once all copies exist.
     */
    private static Topic cloneSubtree(Topic originalNode, Topic copiedParent, List<Pair<Topic, Topic>> nodePairs, boolean keepIds) {
        // Pairs are recorded in pre-order, the parent before its children, and the list's size
        // equals the number of nodes copied.
        Topic copiedNode = cloneNode(originalNode, copiedParent, keepIds);
        nodePairs.add(new Pair<>(originalNode, copiedNode));
        for (Topic child : originalNode.getChildren()) {
            cloneSubtree(child, copiedNode, nodePairs, keepIds);
        }
        return copiedNode;
    }

    private static Topic cloneNode(Topic originalNode, Topic copiedParent, boolean keepIds) {
        Topic copiedNode = new Topic();
        // Without keepIds the copy keeps the id that a new Topic starts with.
        if (keepIds) {
            copiedNode.setTopicId(originalNode.getTopicId());
        }
        copiedNode.setBorder(originalNode.getBorder());
        copiedNode.setWidth(originalNode.getWidth());
        copiedNode.setHeight(originalNode.getHeight());
        copiedNode.setOffsetX(originalNode.getOffsetX());
        copiedNode.setOffsetY(originalNode.getOffsetY());
        copiedNode.setImageVisible(originalNode.isImageVisible());
        copiedNode.setText(originalNode.getText());
        copiedNode.setNote(originalNode.getNote());
        copiedNode.setLabel(originalNode.getLabel());
        copiedNode.setCollapsed(originalNode.isCollapsed());
        copiedNode.setFontScale(originalNode.getFontScale());
        copiedNode.setLineScale(originalNode.getLineScale());
        copiedNode.setHyperlink(originalNode.getHyperlink());
        copiedNode.setSubtitle(originalNode.getSubtitle());
        copiedNode.setHint(originalNode.getHint());
        copiedNode.setReference(originalNode.getReference());
        // The parent is set and the child is attached in the same step, so the copied tree's
        // parent and child links match.
        copiedNode.setParent(copiedParent);
        if (copiedParent != null) {
            copiedParent.addChild(copiedNode);
        }
        return copiedNode;
    }

    private static Topic copyTreeInternal(Topic originalRoot, boolean keepIds) {
        ArrayList<Pair<Topic, Topic>> nodePairs = new ArrayList<>();
        Topic copiedRoot = cloneSubtree(originalRoot, null, nodePairs, keepIds);
        // Nodes first, links second: relinking needs every copied node to exist before it can
        // connect them.
        relinkAll(nodePairs);
        return copiedRoot;
    }

    private static Topic copyTreeKeepingIds(Topic originalRoot) {
        return copyTreeInternal(originalRoot, true);
    }

    public static Topic copyTree(Topic originalRoot) {
        return copyTreeInternal(originalRoot, false);
    }

    /**
     * Creates a visible connection between a parent and child node.
     */
    public static Link createConnection(Topic parent, Topic child) {
        Link connection = new Link();
        connection.setStartNode(parent);
        connection.setEndNode(child);
        parent.addLink(connection);
        child.addLink(connection);
        // The line width takes the parent's height, the value that buildNode fills with the border
        // color, so a link's color follows its parent's border.
        connection.setLineWidth(parent.getHeight());
        // An id of -1 is the same value that resetMindMapIds gives to links.
        connection.setId(-1);
        connection.setShape(defaultCurve);
        connection.setDashStyle(defaultLineStyle);
        return connection;
    }

    /**
     * Creates an empty mind map with its root node.
     */
    public static Marker createMindMap(String title) {
        Marker mindMap = new Marker();
        mindMap.setMarkerId(-1);
        // The icon id holds a color int here, the same field that XmlImporter fills from
        // surfaceColor.
        mindMap.setIconId(Color.parseColor("#e9e9e9"));
        mindMap.setDescription("icon_small");
        mindMap.setOwnerId(System.currentTimeMillis());
        mindMap.setTitle(title);
        mindMap.setTopic(createNode(null, title));
        return mindMap;
    }

    /**
     * Creates a named node under {@code parent}, or a root node when it is null.
     */
    public static Topic createNode(Topic parent, String name) {
        return buildNode(parent, name, 0, 0, "", "", "", "");
    }

    /**
     * Creates a node with the given values and default or inherited styling.
     */
    public static Topic buildNode(Topic parent, String name, float x, float y, String hyperlink, String subtitle, String hint, String reference) {
        Topic node = new Topic();
        // Nodes start with an id of -1, like nodes after resetMindMapIds.
        node.setTopicId(-1);
        node.setLabel("");
        node.setCollapsed(false);
        // A root gets the default shape, icon name and colors; a child copies these from its
        // parent.
        if (parent == null) {
            node.setImageVisible(false);
            node.setBorder(defaultShape);
            node.setText("ic_mm_lightbulb");
            node.setHeight(Color.parseColor(defaultBorderColor));
            node.setWidth(Color.parseColor(defaultBgColor));
        } else {
            node.setImageVisible(parent.isImageVisible());
            node.setBorder(parent.getBorder());
            // Concatenating with "" turns a null parent icon into the string "null", which
            // TreeValidator treats as no icon.
            node.setText("" + parent.getText());
            node.setHeight(parent.getHeight());
            node.setWidth(parent.getWidth());
        }
        node.setFontScale(x);
        node.setLineScale(y);
        node.setParent(parent);
        node.setNote(name);
        node.setHyperlink(hyperlink);
        node.setHint(hint);
        node.setSubtitle(subtitle);
        node.setReference(reference);
        if (parent != null) {
            parent.addChild(node);
            // The connection is made after addChild, so the new child is already in the tree when
            // the link is added to both nodes.
            createConnection(parent, node);
        }
        return node;
    }

    /** Returns the copied topic that was created for {@code originalNode}. */
    private static Topic findCopyOf(List<Pair<Topic, Topic>> nodePairs, Topic originalNode) {
        for (Pair<Topic, Topic> nodePair : nodePairs) {
            // Pairs are matched by identity, not equals, so distinct nodes with equal contents
            // still map to their own copies.
            if (nodePair.first == originalNode) {
                return nodePair.second;
            }
        }

        return null;
    }

    /**
     * Clears the stored ids of a mind map and of all its nodes and connections.
     */
    public static void resetMindMapIds(Marker mindMap) {
        // The marker id and every node and link id in the tree are set to -1.
        mindMap.setMarkerId(-1);
        resetNodeIds(mindMap.getTopic());
    }

    private static void resetNodeIds(Topic node) {
        node.setTopicId(-1);
        for (Link connection : node.getLinks()) {
            // Only links that start at this node are reset, so each parent-child link is handled
            // once during the walk.
            if (connection.isStart(node)) {
                connection.setId(-1);
            }
        }

        for (Topic child : node.getChildren()) {
            resetNodeIds(child);
        }
    }
}
