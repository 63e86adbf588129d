/*
 * Runs the editing screen for one mind map. It loads the map whose id arrives in the intent,
 * builds views for its nodes and lines on canvasLayout, and turns toolbar clicks, settings entries
 * and picker results into edits. Most edits follow one path: history.saveState() records an undo
 * step, the Topic or Link model changes, NodeViewFactory adds, removes or refreshes views,
 * getRootNode().refreshTree() redraws, and DatabaseHelper stores the change. history exists only
 * after the background view build started in onCreate finishes, and every map access goes through
 * its current map. Changes not stored at once set dirty or fill removedNodes, and confirmExit
 * writes them before finishing.
 */
package com.dorbevia.manager;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbevia.manager.ui.panel.UndoRedoHistory;
import com.dorbevia.manager.ui.panel.MindMapGestureHandler;
import com.dorbevia.manager.ui.panel.NodeViewFactory;
import com.dorbevia.manager.model.Marker;
import com.dorbevia.manager.model.Topic;
import com.dorbevia.manager.model.BorderShape;
import com.dorbevia.manager.model.NodeFrame;
import com.dorbevia.manager.model.Link;
import com.dorbevia.manager.model.LinkShape;
import com.dorbevia.manager.model.LineStyle;
import com.dorbevia.manager.model.factory.TreeUtils;
import com.dorbevia.manager.render.DatabaseHelper;
import com.dorbevia.manager.tools.AppDialogHelper;
import com.dorbevia.manager.tools.BackgroundRunner;
import com.dorbevia.manager.tools.PopupHelper;
import com.dorbevia.manager.tools.PremiumManager;
import com.dorbevia.manager.ui.BaseMapActivity;
import com.dorbevia.manager.ui.ViewTransform;
import com.dorbevia.manager.ui.panel.MindMapExporter;
import com.dorbevia.manager.dialog.MindMapDialogs;
import com.dorbevia.manager.render2.BaseNodeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Also serves as the click listener for the toolbar buttons registered in onCreate; onClick
 * dispatches on the view id.
 */
public class MindMapActivity extends BaseMapActivity implements View.OnClickListener {

    /**
     * Id of the map being edited, read from the "id" intent extra. It is passed to the database
     * whenever nodes are added.
     */
    long genealogyId = 0;
    /**
     * Set by undo, autoArrange, connectNodes and deleteLine, whose changes get no per-item
     * database write here. When it is set, confirmExit stores the whole current map with
     * insertMindMap before the activity finishes.
     */
    boolean dirty = false;
    /**
     * Auto-arrange's world distances: from a node's right edge to its children's column, between
     * two stacked nodes, and the size a hidden node (it has no view to measure) is given.
     */
    private static final float ARRANGE_STEP = 80, ARRANGE_GAP = 30, ARRANGE_HIDDEN_SIZE = 100;
    /**
     * The most recently built settings, export or search dialog. Each of those builders overwrites
     * it, and their click handlers dismiss whichever dialog it holds at that moment.
     */
    AlertDialog popup;
    /**
     * Converts between screen pixels and world coordinates (screenToWorldX/Y, toWorldDelta) and
     * carries the zoom and offset. Every zoom, pan or centring call on it is followed by
     * getRootNode().refreshTree() so the views follow.
     */
    private ViewTransform viewport;
    /**
     * Touch listener on canvasLayout, built with this activity and the viewport. Its edit mode is
     * switched off after undo, redo, connecting and pasting, and on pause.
     */
    private MindMapGestureHandler touchHandler;
    /**
     * Parent of every node and line view. Views are added through NodeViewFactory and removed
     * directly with removeView.
     */
    public RelativeLayout canvasLayout;
    /**
     * Clipboard subtree, set by copyNode and cutNode and emptied when a cut of the root is
     * refused. pasteNode attaches a fresh copy of it, never this tree itself, so the same
     * clipboard can be pasted repeatedly.
     */
    public Topic copiedNode;
    /**
     * Picker data filled by loadDataLists once the map has loaded. The open*Picker methods pass
     * these to MindMapDialogs, so they stay null until then.
     */
    private List<Integer> colors;
    private String[] iconNames;
    private List<NodeFrame> themes;
    /**
     * Holds the current map and its undo and redo states. It is created in loadDocument when the
     * background view build in onCreate finishes, so it is null before that.
     */
    private UndoRedoHistory history;
    /**
     * Nodes cut or deleted in this session. confirmExit() deletes them from the database before
     * the activity finishes.
     */
    private ArrayList<Topic> removedNodes;
    /**
     * The line the user picked. It is the target of setLineColor, setLineType, setLineDashStyle
     * and deleteLine, and is cleared after a delete, on undo, on redo and on paste.
     */
    public Link selectedLine;
    /**
     * Node that node edits act on. Change it only through selectNode, so the old and new views get
     * their focus state updated.
     */
    private Topic selectedNode;
    DatabaseHelper database;
    /**
     * Matches from the latest search. searchNodes fills it on a background thread, and the result
     * bar's next, previous and close handlers read it.
     */
    ArrayList<Topic> searchResults;
    LinearLayout bottomBar;
    /**
     * Position in searchResults of the node currently focused. The bar shows it as searchIndex + 1
     * of the result count.
     */
    int searchIndex;


    /**
     * Moves the history with history.undo(), guarded by canUndo(). The current map's views are
     * removed before the history moves, because removeMap works on whichever map is current at the
     * time. Afterwards the whole view set is rebuilt from the new current map.
     */
    private void undo() {
        if (history.canUndo()) {
            dirty = true;
            NodeViewFactory.removeMap(history.getCurrentMap(), canvasLayout);
            history.undo();
            NodeViewFactory.addMap(this, viewport, history.getCurrentMap(), touchHandler, canvasLayout);
            // The selection is reset to the restored map's root and the line selection is dropped,
            // since the views that held them were just removed. setCanvasColor reapplies the
            // restored map's background and also writes that map with updateMindMap.
            touchHandler.setEditMode(false);
            selectedLine = null;
            selectNode(getRootNode());
            setCanvasColor(history.getCurrentMap().getIconId());
            canvasLayout.invalidate();
        }
    }

    /**
     * Fits the whole map to the screen. refreshTree then redraws the tree under the new transform,
     * as after every viewport change here.
     */
    private void showOverview() {
        viewport.fitToScreen();
        getRootNode().refreshTree();
    }

    /**
     * Recursively takes a subtree off screen but keeps it in the model. Each node with a view has
     * its icon recycled and its view removed and nulled, and is marked collapsed. The database
     * marks the node hidden even when it had no view. Links with no view are skipped.
     */
    private void detachNodeViews(Topic node) {
        if (node.getView() != null) {
            node.getView().recycleIcon();
            canvasLayout.removeView(node.getView());
            node.setView(null);
            node.setCollapsed(true);
        }
        // Runs for every node in the subtree, so nodes that were already collapsed are still
        // written as hidden.
        getDatabase().setNodeHidden(node, true);
        for (Link link : node.getLinks()) {
            if (link.getView() == null){
                continue;
            }
            canvasLayout.removeView(link.getView());
            link.setView(null);
        }
        for (Topic child : node.getChildren()) {
            detachNodeViews(child);
        }
    }

    /**
     * Detaches a node and its whole subtree from the model. Each node is taken out of its parent's
     * children, queued in removedNodes for deletion on exit, and unlinked from both ends of every
     * link it has. Collapsed nodes have no view, so only expanded ones have their view removed.
     * Nothing is written to the database here.
     */
    private void removeNode(Topic node) {
        if (!node.isCollapsed()) {
            node.getView().recycleIcon();
            canvasLayout.removeView(node.getView());
        }
        node.getParent().getChildren().remove(node);
        removedNodes.add(node);
        // Works on a copy of the link list. One end of each link is this node, and removing the
        // link from this node's own list while iterating that same list would throw
        // ConcurrentModificationException.
        List<Link> links = new ArrayList<>(node.getLinks());
        Collections.copy(links, node.getLinks());
        for (Link link : links) {
            // Only links for which isConnected() is false have a view removed here; expandNode
            // likewise adds views only for such links.
            if (!link.isConnected()) {
                canvasLayout.removeView(link.getView());
            }
            link.getStartNode().getLinks().remove(link);
            link.getEndNode().getLinks().remove(link);
        }
        // Copied for the same reason as the links: each recursive call removes the child from this
        // node's children list.
        List<Topic> children = new ArrayList<>(node.getChildren());
        for (int index = 0; index < children.size(); index++) {
            removeNode(children.get(index));
        }
    }

    /**
     * Recursively applies a theme's node background color, border color and shape to every node
     * in the subtree. Line color is set only on links that start at the node, so each is set once.
     */
    private void applyNodeStyle(Topic node, NodeFrame theme) {
        node.setWidth(theme.getLeft());
        node.setHeight(theme.getTop());
        setNodeShape(node, theme.getBorder());
        for (Link link : node.getLinks()) {
            if (link.isStart(node)) {
                link.setLineWidth(theme.getTop());
                getDatabase().updateLink(link);
            }
        }
        for (Topic child : node.getChildren()) {
            applyNodeStyle(child, theme);
        }
        getDatabase().updateNode(node);
    }

    /**
     * The background color is kept in the map's icon id field, which getBackgroundColor, undo and
     * redo read back. In one step the layout is painted and the map is written with updateMindMap.
     */
    private void setCanvasColor(int color) {
        history.getCurrentMap().setIconId(color);
        canvasLayout.setBackgroundColor(color);
        getDatabase().updateMindMap(history.getCurrentMap());
    }

    /**
     * Opens the subtree. Each collapsed node is marked expanded and written, then gets a view plus
     * views for its links with isConnected() false, and is marked not hidden in the database.
     */
    private void expandNode(Topic node) {
        if (node.isCollapsed()) {
            node.setCollapsed(false);
            getDatabase().updateNode(node);
            NodeViewFactory.addNodeView(this, viewport, node, touchHandler, canvasLayout);
            for (Link link : node.getLinks()) {
                if (link.isConnected()) {
                    continue;
                }
                NodeViewFactory.addLineView(this, viewport, link, touchHandler, canvasLayout);
            }
            // The node and its parent are raised after the line views are added, so both draw
            // above the new lines.
            node.getView().bringToFront();
            node.getParent().getView().bringToFront();
            getDatabase().setNodeHidden(node, false);
        }
        // Recursion goes into every child whether or not this node was collapsed, so every
        // collapsed node below it opens too; expandAll relies on this from the root.
        for (Topic child : node.getChildren()) {
            expandNode(child);
        }
    }

    /**
     * Loads the icon names, styles and color list that the pickers show. onCreate calls it only
     * after the map has loaded.
     */
    private void loadDataLists() {
        iconNames = MindMapDialogs.loadIconNames(this);
        themes = MindMapDialogs.loadMindMapStyles(this);
        colors = MindMapDialogs.loadColorList(this);
    }

    /**
     * Repositions a node so it keeps its offset from its parent after the parent moved: new
     * position = parent's new position + (node's old position - parent's old position). Example:
     * the parent's x moves from 100 to 300 and the child's x is 150, so the child gets 300 + 50 =
     * 350.
     */
    private void shiftSubtree(Topic node, float offsetX, float offsetY) {
        float updatedX = offsetX + (node.getFontScale() - node.getParent().getFontScale());
        float updatedY = offsetY + (node.getLineScale() - node.getParent().getLineScale());
        getDatabase().updateNode(node);
        // Children are shifted before this node's own values change, because each child computes
        // its offset from getParent()'s values, which must still be the old ones.
        for (Topic child : node.getChildren()) {
            shiftSubtree(child, updatedX, updatedY);
        }
        node.setFontScale(updatedX);
        node.setLineScale(updatedY);
    }

    /**
     * Starts a fresh undo history whose current map is the loaded document, and selects its root.
     * selectNode needs the root's view, which the background addMap has built by then.
     */
    private void loadDocument(Marker document) {
        history = new UndoRedoHistory();
        history.setCurrentMap(document);
        selectNode(history.getRootNode());
    }

    /**
     * A new border needs refreshNodeView, which redoes the node's view for that shape.
     */
    private void setNodeShape(Topic node, BorderShape shape) {
        node.setBorder(shape);
        NodeViewFactory.refreshNodeView(this, viewport, node, touchHandler, canvasLayout);
    }

    /**
     * Attaches a pasted tree under the selected node with a new link and places it below the
     * selected node's view. The subtree keeps its internal layout, because shiftSubtree moves
     * descendants by their old offsets. Returns the new link, whose view the caller must add.
     */
    private Link createChildNode(Topic child) {
        child.setParent(getSelectedNode());
        getSelectedNode().addChild(child);
        Link link = TreeUtils.createConnection(getSelectedNode(), child);
        // Anchor point: the horizontal middle of the selected node's view, and twice its height
        // below its top, converted from screen to world. For a view at (200, 100) sized 80 by 40,
        // the anchor is screen point (240, 180).
        float fromX = viewport.screenToWorldX(getSelectedNode().getView().getNodeX() + Math.round(getSelectedNode().getView().getNodeWidth() / 2f));
        float fromY = viewport.screenToWorldY(getSelectedNode().getView().getNodeY() + (getSelectedNode().getView().getNodeHeight() * 2));
        for (Topic node : child.getChildren()) {
            shiftSubtree(node, fromX, fromY);
        }
        // Set after the children are shifted, for the same reason as in shiftSubtree: they read
        // this node's old position as their parent's.
        child.setFontScale(fromX);
        child.setLineScale(fromY);
        return link;
    }

    /**
     * Zooms, then redraws; zoomIn and showOverview work the same way.
     */
    private void zoomOut() {
        viewport.zoomOut();
        getRootNode().refreshTree();
    }

    /**
     * Does nothing when the viewport already reports itself centred. Otherwise refreshCanvas
     * centres on the root and redraws, and the extra refreshTree redraws once more.
     */
    private void goHome() {
        if (viewport.isCentered()) {
            return;
        }
        refreshCanvas();
        getRootNode().refreshTree();
    }

    private void zoomIn() {
        viewport.zoomIn();
        getRootNode().refreshTree();
    }

    /**
     * Moves the history with history.redo(), guarded by canRedo(), and then rebuilds all views the
     * same way undo() does. This path leaves dirty unchanged.
     */
    private void redo() {
        if (history.canRedo()) {
            NodeViewFactory.removeMap(history.getCurrentMap(), canvasLayout);
            history.redo();
            NodeViewFactory.addMap(this, viewport, history.getCurrentMap(), touchHandler, canvasLayout);
            touchHandler.setEditMode(false);
            selectedLine = null;
            selectNode(getRootNode());
            setCanvasColor(history.getCurrentMap().getIconId());
            canvasLayout.invalidate();
        }
    }

    /**
     * Shows the node color chooser with the shared color list; colors is null until loadDataLists
     * has run.
     */
    public void openNodeColorPicker() {
        MindMapDialogs.showNodeColorDialog(this, colors);
    }

    /**
     * Records an undo step, stores the border color through the selected node's setHeight, then
     * redraws and writes that node.
     */
    public void setNodeBorderColor(int color) {
        history.saveState();
        getSelectedNode().setHeight(color);
        getRootNode().refreshTree();
        getDatabase().updateNode(getSelectedNode());
    }

    public void openBorderPicker() {
        MindMapDialogs.showBorderColorDialog(this, colors);
    }

    /**
     * A null icon hides the node's image and puts back a fixed icon name; any other name is shown.
     * refreshIcon reloads the view's image before the tree redraws.
     */
    public void setNodeIcon(String icon) {
        history.saveState();
        if (icon == null) {
            getSelectedNode().setImageVisible(false);
            getSelectedNode().setText("ic_mm_lightbulb");
        } else {
            getSelectedNode().setImageVisible(true);
            getSelectedNode().setText(icon);
        }
        getSelectedNode().getView().refreshIcon();
        getRootNode().refreshTree();
        getDatabase().updateNode(getSelectedNode());
    }

    public void openIconPicker() {
        MindMapDialogs.showIconDialog(this, iconNames);
    }

    public void setNodeShapeFromPicker(BorderShape shape) {
        history.saveState();
        setNodeShape(getSelectedNode(), shape);
        getRootNode().refreshTree();
        getDatabase().updateNode(getSelectedNode());
    }

    public void openShapePicker() {
        MindMapDialogs.showBorderShapeDialog(this);
    }

    /**
     * The text is stored as the node's note, which searchNodes matches against and
     * showEditNodePopup edits.
     */
    public void setNodeText(String text) {
        history.saveState();
        getSelectedNode().setNote(text);
        getRootNode().refreshTree();
        getDatabase().updateNode(getSelectedNode());
    }

    public void openTextEditor() {
        MindMapDialogs.showGetNamePopup(this, getSelectedNode().getNote());
    }

    /**
     * One undo step covers the whole theme: the canvas gets the theme's getLevel color, and
     * applyNodeStyle restyles every node from the root.
     */
    public void applyTheme(NodeFrame theme) {
        history.saveState();
        setCanvasColor(theme.getLevel());
        applyNodeStyle(getRootNode(), theme);
        getRootNode().refreshTree();
        canvasLayout.invalidate();
    }

    public void openThemePicker() {
        MindMapDialogs.showStyleList(this, themes);
    }

    public void changeBackground(int color) {
        history.saveState();
        setCanvasColor(color);
        canvasLayout.invalidate();
    }

    public void openBackgroundPicker() {
        MindMapDialogs.showBackgroundColorDialog(this, colors);
    }

    /**
     * If any child of the selected node is collapsed, the whole subtree under it is opened.
     * Otherwise each child subtree loses its views, so a second call opens what the first one
     * closed. Either way it is one undo step.
     */
    public void toggleSelectedSubtree() {
        history.saveState();
        if (getSelectedNode().hasCollapsedChild()) {
            expandNode(getSelectedNode());
        } else {
            for (Topic child : getSelectedNode().getChildren()) {
                detachNodeViews(child);
                getDatabase().updateNode(child);
            }
        }
        getRootNode().refreshTree();
        getDatabase().updateNode(getSelectedNode());
    }

    /**
     * Opens every collapsed node in the map as one undo step.
     */
    public void expandAll() {
        history.saveState();
        expandNode(getRootNode());
        getRootNode().refreshTree();
    }

    /**
     * Lays the map out as one history step: the root stays, and every other node's world position
     * is set by arrangeChildren. The views follow the model, and the whole map is written on exit.
     */
    private void autoArrange() {
        history.saveState();
        arrangeChildren(getRootNode());
        dirty = true;
        getRootNode().refreshTree();
    }

    /**
     * Puts the node's children, hidden ones too, in one column ARRANGE_STEP right of the node's
     * right edge, top to bottom in their order. Each child gets a band as tall as its subtree and
     * sits in its middle, so a node is centred beside its children's column. Recurses into every
     * child.
     */
    private void arrangeChildren(Topic node) {
        // Starts at the node's vertical middle and moves up by half the total band height.
        // Example: node y 0 and height 40, with two leaf children of height 40. Each band is
        // max(0, 40 + 30) = 70, so top = 0 + 20 - 35 - 35 = -50.
        float top = node.getLineScale() + arrangeSize(node, false) / 2;
        for (Topic child : node.getChildren()) {
            top -= subtreeHeight(child) / 2;
        }
        for (Topic child : node.getChildren()) {
            float band = subtreeHeight(child);
            // The child's x is the node's x plus its width plus ARRANGE_STEP; with node x 0 and
            // width 100, every child gets x 180.
            child.setFontScale(node.getFontScale() + arrangeSize(node, true) + ARRANGE_STEP);
            // Centres the child in its band. In the example above, the first child gets y = -50 +
            // (70 - 40) / 2 = -35 and the second gets 20 + 15 = 35. Their middles, -15 and 55,
            // average to the node's middle at 20.
            child.setLineScale(top + (band - arrangeSize(child, false)) / 2);
            top += band;
            arrangeChildren(child);
        }
    }

    /**
     * World height the subtree needs: its children's heights added up, and at least the node's own
     * height plus ARRANGE_GAP.
     */
    private float subtreeHeight(Topic node) {
        float height = 0;
        for (Topic child : node.getChildren()) {
            height += subtreeHeight(child);
        }
        // A leaf of height 40 needs 70. A node of height 40 with three such leaves needs max(210,
        // 70) = 210, so a subtree never takes less than its own node's band.
        return Math.max(height, arrangeSize(node, false) + ARRANGE_GAP);
    }

    /**
     * The node view's width (across) or height in world units. A hidden node has no view and
     * counts as ARRANGE_HIDDEN_SIZE both ways.
     */
    private float arrangeSize(Topic node, boolean across) {
        if (node.getView() == null) {
            return ARRANGE_HIDDEN_SIZE;
        }
        // toWorldDelta converts the view's pixel size into world units, the units positions are
        // stored in.
        return viewport.toWorldDelta(across ? node.getView().getNodeWidth() : node.getView().getNodeHeight());
    }

    /**
     * Pushes a view's position into the model and writes its layout. Then, for each child, it
     * copies the child's world position into the integer offset fields and recurses into the
     * child's view, so the whole subtree below is stored.
     */
    public void refreshNodeLayout(BaseNodeView nodeView) {
        if (nodeView != null) {
            nodeView.syncModelPosition();
            getDatabase().updateNodeLayout(nodeView.getNode());
            for (Topic child : nodeView.getNode().getChildren()) {
                // The cast truncates toward zero: an x of 180.7 is stored as 180.
                child.setOffsetX((int) child.getFontScale());
                child.setOffsetY((int) child.getLineScale());
                if (child.getChildren().size() >= 0) {
                    refreshNodeLayout(child.getView());
                }
            }
        } else {
            // A child without a view, such as a collapsed one, arrives here as null. It is logged,
            // and its subtree is not walked.
            Log.i("MindMapActivity", "null 5");
        }
    }

    /**
     * Adds the subtree to the database in pre-order, each node under the topic id of its parent.
     * Parents are therefore written before their children. pasteNode runs this off the UI thread.
     */
    public void storeSubtree(Topic node, long parentId) {
        if (node != null) {
            getDatabase().addChildNode(node, genealogyId, parentId);
            for (Topic child : node.getChildren()) {
                if (child.getChildren().size() >= 0) {
                    // The parent's topic id is read only after the parent has been added, which
                    // the pre-order walk ensures.
                    storeSubtree(child, child.getParent().getTopicId());
                }
            }
        }
    }

    /**
     * Single-node form of refreshNodeLayout: it syncs and stores only this view's node, and skips
     * a null view silently.
     */
    public void refreshNode(BaseNodeView nodeView) {
        if (nodeView != null) {
            nodeView.syncModelPosition();
            getDatabase().updateNodeLayout(nodeView.getNode());
        }
    }

    /**
     * Appends to searchResults, in pre-order, every node in the subtree whose note contains the
     * text (String.contains, so the match is case-sensitive). The root is tested only on the call
     * made with it. Every other node is tested once, while its parent's children are looped,
     * before its own subtree is searched.
     */
    void searchNodes(Topic node, String searchText) {
        if (node == getRootNode()) {
            if (node.getNote().contains(searchText)) {
                searchResults.add(node);
            }
        }
        List<Topic> nodes = node.getChildren();
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).getNote().contains(searchText)) {
                searchResults.add(nodes.get(i));
            }
            searchNodes(nodes.get(i), searchText);
        }
    }

    /**
     * Closes a dialog if there is one. Any exception from dismiss is swallowed, so a settings
     * entry still runs its action afterwards.
     */
    void dismissDialog(AlertDialog dialog) {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Opens the export size chooser. From Android 11 on, the app must hold all-files access
     * (isExternalStorageManager); without it, the permission popup is shown instead and no chooser
     * appears.
     */
    void showExportPopup() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                PopupHelper.showPermissionPopup(this);
                return;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ViewGroup viewGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.png_file_size_popup, null);
        builder.setView(viewGroup);
        popup = builder.create();
        // The window animation is set before show so the dialog opens with it. show is skipped
        // while the activity is finishing, but the listeners are still attached.
        popup.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        if (!isFinishing()) {
            popup.show();
        }
        G.applyFonts(viewGroup);
        TextView txtPdf = viewGroup.findViewById(R.id.txtPdf);
        TextView txtAutoSize = viewGroup.findViewById(R.id.txtAutoSize);

        TextView txtSmall = viewGroup.findViewById(R.id.txtSmall);
        TextView txtMedium = viewGroup.findViewById(R.id.txtMedium);
        TextView txtLarge = viewGroup.findViewById(R.id.txtLarge);
        TextView txtVeryLarge = viewGroup.findViewById(R.id.txtVeryLarge);
        TextView txtExtraLarge = viewGroup.findViewById(R.id.txtExtraLarge);
        // Each entry passes the current map and its own fixed value as the second exportImage
        // argument, then closes the chooser.
        txtPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MindMapExporter(MindMapActivity.this).exportImage(history.getCurrentMap(), -1);
                popup.dismiss();
            }
        });
        txtAutoSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MindMapExporter(MindMapActivity.this).exportImage(history.getCurrentMap(), 0);
                popup.dismiss();
            }
        });
        txtSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MindMapExporter(MindMapActivity.this).exportImage(history.getCurrentMap(), 1000);
                popup.dismiss();
            }
        });
        txtMedium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MindMapExporter(MindMapActivity.this).exportImage(history.getCurrentMap(), 2000);
                popup.dismiss();
            }
        });
        txtLarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MindMapExporter(MindMapActivity.this).exportImage(history.getCurrentMap(), 4000);
                popup.dismiss();
            }
        });
        txtVeryLarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MindMapExporter(MindMapActivity.this).exportImage(history.getCurrentMap(), 6000);
                popup.dismiss();
            }
        });
        txtExtraLarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MindMapExporter(MindMapActivity.this).exportImage(history.getCurrentMap(), 10000);
                popup.dismiss();
            }
        });
    }

    /**
     * Creates the DatabaseHelper on first use and reuses it afterwards. It is also reached from
     * the background work in confirmExit and pasteNode.
     */
    DatabaseHelper getDatabase() {
        if (database == null) {
            database = new DatabaseHelper(this);
        }
        return database;
    }

    /**
     * Takes focus off the previous selection when it still has a view (it may have been collapsed
     * or removed), then focuses the new node; updateLayout redraws each view's focus state.
     */
    public void selectNode(Topic selNode) {
        if (getSelectedNode() != null) {
            if (getSelectedNode().getView() != null) {
                getSelectedNode().getView().setFocus(false);
                getSelectedNode().getView().updateLayout();
            }
        }
        selectedNode = selNode;
        // The new node must have a view, so a collapsed node cannot be selected through here.
        selNode.getView().setFocus(true);
        selNode.getView().updateLayout();
    }

    public Topic getSelectedNode() {
        return selectedNode;
    }

    /**
     * Root of history's current map. It is valid only after loadDocument, and it changes with undo
     * and redo.
     */
    public Topic getRootNode() {
        return history.getRootNode();
    }

    public int getBackgroundColor() {
        return history.getCurrentMap().getIconId();
    }

    /**
     * Opens the option menu for the node behind the given view.
     */
    public void showNodeOptions(BaseNodeView nodeView) {
        MindMapDialogs.showMemberOptions(this, nodeView.getNode());
    }

    /**
     * Centres the viewport on the root and redraws; goHome uses it.
     */
    public void refreshCanvas() {
        viewport.centerOnRoot();
        getRootNode().refreshTree();
    }

    /**
     * Builds the settings popup. The checkbox reads the move_by_children preference each time the
     * popup opens, and the toolbar's txtMoveByCollection toggle writes the same preference, so the
     * two stay in step.
     */
    void showSettingsPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ViewGroup viewGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.setting_popup, null);
        builder.setView(viewGroup);
        popup = builder.create();
        popup.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        if (!isFinishing()) {
            popup.show();
        }
        CheckBox checkBox = viewGroup.findViewById(R.id.checkBox);
        checkBox.setChecked(G.getPreferences().getBoolean("move_by_children", false));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                G.getPreferences().edit().putBoolean("move_by_children", isChecked).apply();
                // An enabled label takes txtStyle's text colors, and a disabled one the fixed
                // color literal; onCreate and onClick use the same pair.
                if (isChecked) {
                    ((TextView) findViewById(R.id.txtMoveByCollection)).setTextColor(((TextView) findViewById(R.id.txtStyle)).getTextColors());
                } else {
                    ((TextView) findViewById(R.id.txtMoveByCollection)).setTextColor(Color.parseColor("#55444444"));
                }
            }
        });
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(View view) {
                // Every entry dismisses the settings popup, and txtBack does nothing else.
                switch (view.getId()) {
                    case R.id.txtBack:
                        dismissDialog(popup);
                        break;
                    case R.id.lytAutoArrange:
                        autoArrange();
                        dismissDialog(popup);
                        break;
                    case R.id.lytHome:
                        goHome();
                        dismissDialog(popup);
                        break;
                    case R.id.lytOverView:
                        showOverview();
                        dismissDialog(popup);
                        break;
                    case R.id.lytZoom:
                        dismissDialog(popup);
                        zoomIn();
                        break;
                    case R.id.lytUnZoom:
                        dismissDialog(popup);
                        zoomOut();
                        break;
                    case R.id.lytUndo:
                        dismissDialog(popup);
                        undo();
                        break;
                    case R.id.lytRedo:
                        dismissDialog(popup);
                        redo();
                        break;
                    case R.id.lytBG:
                        openBackgroundPicker();
                        dismissDialog(popup);
                        break;
                    case R.id.lytTheme:
                        openThemePicker();
                        dismissDialog(popup);
                        break;
                    case R.id.lytHelp:
                        dismissDialog(popup);
                        new PopupHelper().showHelpPopup(MindMapActivity.this);
                        break;
                    case R.id.menu_uncollapse_all:
                        dismissDialog(popup);
                        expandAll();
                        break;
                    case R.id.menu_print_png:
                        dismissDialog(popup);
                        // Export is offered only when PremiumManager reports the feature unlocked.
                        // Otherwise the locked-feature dialog is shown.
                        if (PremiumManager.isActivated()) {
                            showExportPopup();
                        } else {
                            AppDialogHelper.showPaymentMethodDialog(MindMapActivity.this);
                        }
                        break;
                }
            }
        };
        viewGroup.findViewById(R.id.txtBack).setOnClickListener(onClickListener);
        viewGroup.findViewById(R.id.lytHome).setOnClickListener(onClickListener);
        viewGroup.findViewById(R.id.lytOverView).setOnClickListener(onClickListener);
        viewGroup.findViewById(R.id.lytZoom).setOnClickListener(onClickListener);
        viewGroup.findViewById(R.id.lytUnZoom).setOnClickListener(onClickListener);
        viewGroup.findViewById(R.id.lytUndo).setOnClickListener(onClickListener);
        viewGroup.findViewById(R.id.lytRedo).setOnClickListener(onClickListener);
        viewGroup.findViewById(R.id.lytBG).setOnClickListener(onClickListener);
        viewGroup.findViewById(R.id.lytTheme).setOnClickListener(onClickListener);
        viewGroup.findViewById(R.id.lytAutoArrange).setOnClickListener(onClickListener);
        viewGroup.findViewById(R.id.menu_uncollapse_all).setOnClickListener(onClickListener);
        viewGroup.findViewById(R.id.menu_print_png).setOnClickListener(onClickListener);
        viewGroup.findViewById(R.id.lytHelp).setOnClickListener(onClickListener);
        G.applyFonts(viewGroup);
    }

    /**
     * Hides or shows the bottom bar with a fade and stores the choice under bottomBarVisibile,
     * whose value is true when the bar is hidden. onCreate passes the stored value back as hide,
     * so the bar returns in the same state.
     */
    void setBottomBarHidden(boolean hide) {
        SharedPreferences.Editor editor;
        if (hide) {
            // Close the bottom bar
            Animation bottomDown = AnimationUtils.loadAnimation(MindMapActivity.this, R.anim.fade_out);
            bottomBar.startAnimation(bottomDown);
            // The bar is set GONE only when the fade-out ends, so the animation stays visible
            // while it runs.
            bottomDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bottomBar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // The txtUp arrow is turned to 0 degrees for a hidden bar and to 180 for a shown one.
            findViewById(R.id.txtUp).setRotation(0);
            editor = G.getPreferences().edit().putBoolean("bottomBarVisibile", true);
        } else {
            // Open the bottom bar
            bottomBar.setVisibility(View.VISIBLE);
            // The bar is made visible before the fade-in starts, since a GONE view is not drawn
            // and would not show the animation.
            Animation bottomUp = AnimationUtils.loadAnimation(MindMapActivity.this, R.anim.fade_in);
            bottomBar.startAnimation(bottomUp);
            findViewById(R.id.txtUp).setRotation(180);
            editor = G.getPreferences().edit().putBoolean("bottomBarVisibile", false);
        }
        editor.apply();
    }

    /**
     * Joins the selected node to the target with a new link and line view. Connecting a node to
     * itself shows a message, and a pair already joined in either direction is left alone. In both
     * of those cases edit mode is already off.
     */
    public void connectNodes(Topic targetNode) {
        history.saveState();
        touchHandler.setEditMode(false);
        if (targetNode == getSelectedNode()) {
            G.showToast(getString(R.string.feedback_cant_target_same_node));
            return;
        }
        // A new connection is only made when no link joins the two nodes yet
        Iterator<Link> iterator = getSelectedNode().getLinks().iterator();
        while (iterator.hasNext()) {
            Link link = iterator.next();
            if (link.isStart(targetNode) || link.isEnd(targetNode)) {
                return;
            }
        }
        // The new line is written with the whole map on exit.
        dirty = true;
        Link link = TreeUtils.createConnection(getSelectedNode(), targetNode);
        NodeViewFactory.addLineView(this, viewport, link, touchHandler, canvasLayout);
        // Both end nodes are raised so they draw over the new line.
        link.getStartNode().getView().bringToFront();
        link.getEndNode().getView().bringToFront();
    }

    /**
     * Creates a child of the selected node at the given screen point, with views for it and its
     * parent link. It then sets the viewport offset from that point and the canvas position,
     * selects the new node, redraws, and adds it to the database under genealogyId.
     */
    public void addNode(final String title, int screenX, int screenY, String hyperlink, String subtitle, String hint, String reference) {
        history.saveState();
        final Topic newNode = TreeUtils.buildNode(getSelectedNode(), title, viewport.screenToWorldX(screenX), viewport.screenToWorldY(screenY), hyperlink, subtitle, hint, reference);
        NodeViewFactory.addNodeView(this, viewport, newNode, touchHandler, canvasLayout);
        NodeViewFactory.addLineView(this, viewport, newNode.getParentLink(), touchHandler, canvasLayout);
        newNode.getView().bringToFront();
        newNode.getParent().getView().bringToFront();
        int[] location = new int[2];
        canvasLayout.getLocationInWindow(location);
        // Offset = world point + canvas window position - half the screen size in world units.
        // Example: world x 500, canvas at window x 0, screen width 1080, so half is 540; at a
        // scale where toWorldDelta returns 540, offset x = 500 + 0 - 540 = -40.
        viewport.setOffsetX(viewport.screenToWorldX(screenX) + location[0] - viewport.toWorldDelta(Math.round(viewport.getScreenWidth() / 2.0f)));
        viewport.setOffsetY(viewport.screenToWorldY(screenY) + location[1] - viewport.toWorldDelta(Math.round(viewport.getScreenHeight() / 2.0f)));
        selectNode(newNode);
        getRootNode().refreshTree();
        // The database write comes last, after the view exists and the node is selected.
        getDatabase().addNode(newNode, genealogyId);
    }

    /**
     * Edit popup for the selected node's note, hyperlink, hint, subtitle and reference. OK rejects
     * an empty note with a shake. Otherwise it writes all five fields back, closes the popup,
     * redraws and stores the node. No undo step is recorded for this edit.
     */
    public void showEditNodePopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseMapActivity.currentActivity);
        ViewGroup viewGroup = (ViewGroup) BaseMapActivity.currentActivity.getLayoutInflater().inflate(R.layout.add_new_member_popup, null);
        builder.setView(viewGroup);
        final AlertDialog popup = builder.create();
        popup.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        G.applyFonts(viewGroup);
        if (!BaseMapActivity.currentActivity.isFinishing()) {
            popup.show();
        }
        final TextView txtCall = viewGroup.findViewById(R.id.txtCall);
        final EditText edtText = viewGroup.findViewById(R.id.edtText);
        final EditText edtMobile = viewGroup.findViewById(R.id.edtMobile);
        final EditText edtAddress = viewGroup.findViewById(R.id.edtAddress);
        final EditText edtUsername = viewGroup.findViewById(R.id.edtUserName);
        final EditText edtNote = viewGroup.findViewById(R.id.edtNote);
        ((TextView) viewGroup.findViewById(R.id.txtTitle)).setText(BaseMapActivity.currentActivity.getString(R.string.view_and_edit_profile));
        final Topic node = getSelectedNode();
        edtText.append(node.getNote());
        edtMobile.setText(node.getHyperlink());
        edtAddress.setText(node.getHint());
        edtUsername.setText(node.getSubtitle());
        edtNote.setText(node.getReference());
        // A hyperlink longer than one character shows the call button, which opens the dialer with
        // a tel: URI built from it; otherwise the button is hidden.
        if (node.getHyperlink().length() > 1) {
            txtCall.startAnimation(AnimationUtils.loadAnimation(BaseMapActivity.currentActivity, R.anim.fade_in));
            txtCall.setVisibility(View.VISIBLE);
            txtCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + node.getHyperlink()));
                    startActivity(intent);
                }
            });
        } else{
            txtCall.setVisibility(View.GONE);
        }
        viewGroup.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (edtText.getText().length() < 1) {
                    Animation shake = AnimationUtils.loadAnimation(BaseMapActivity.currentActivity, R.anim.shake);
                    edtText.startAnimation(shake);
                } else {
                    node.setNote(edtText.getText().toString());
                    node.setHyperlink(edtMobile.getText().toString());
                    node.setHint(edtAddress.getText().toString());
                    node.setSubtitle(edtUsername.getText().toString());
                    node.setReference(edtNote.getText().toString());
                    popup.dismiss();
                    getRootNode().refreshTree();
                    getDatabase().updateNode(node);
                }
            }
        });
        viewGroup.findViewById(R.id.txtBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });
        viewGroup.findViewById(R.id.btnCansel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });
    }

    /**
     * Opens the add-member menu at the same anchor point that createChildNode uses: the middle of
     * the selected view horizontally, and twice its height below its top.
     */
    public void addChildAtCenter() {
        showNodeMenu(getSelectedNode().getView().getNodeX() + Math.round(getSelectedNode().getView().getNodeWidth() / 2.0f), getSelectedNode().getView().getNodeY() + (getSelectedNode().getView().getNodeHeight() * 2));
    }

    public void showNodeMenu(int screenX, int screenY) {
        MindMapDialogs.showAddMemberPopup(this, screenX, screenY);
    }

    /**
     * Shows a wait dialog, then in the background writes the whole map if dirty and deletes every
     * node in removedNodes. The dialog is closed and the activity finished in BackgroundRunner's
     * finish listener.
     */
    void confirmExit() {
        final Dialog progressDialog = AppDialogHelper.showWaitDialog(this);
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (dirty) {
                    mapStore.insertMindMap(history.getCurrentMap());
                }
                if (removedNodes.size() > 0) {
                    for (Topic node : removedNodes) {
                        getDatabase().deleteNode(node);
                    }
                }
            }
        };
        new BackgroundRunner(runnable, BaseMapActivity.currentActivity).setListener(new BackgroundRunner.OnFinishListener() {
            @Override
            public void onFinished() {
                AppDialogHelper.dismissQuietly(progressDialog);
                finish();
            }
        });
    }

    /**
     * Keeps a copy of the selected subtree; nothing is removed and no undo step is recorded.
     */
    public void copyNode() {
        copiedNode = TreeUtils.copyTree(getSelectedNode());
    }

    /**
     * Copies and then removes the selected subtree in one undo step, and selects its parent. The
     * root cannot be cut, and a refused cut also empties the clipboard.
     */
    public void cutNode() {
        if (getSelectedNode() == getRootNode()) {
            G.showToast(getString(R.string.feedback_cant_delete_node));
            copiedNode = null;
        } else {
            history.saveState();
            copiedNode = TreeUtils.copyTree(getSelectedNode());
            Topic parent = getSelectedNode().getParent();
            removeNode(getSelectedNode());
            selectNode(parent);
            getRootNode().refreshTree();
        }
    }

    /**
     * Only lines that are not parent-child lines can be deleted. The line is taken off both end
     * nodes' link lists and its view is removed, with dirty set so the map is saved on exit.
     */
    public void deleteLine() {
        if (selectedLine != null) {
            history.saveState();
            if (selectedLine.isParentChild()) {
                G.showToast(getString(R.string.feedback_cant_delete_line));
                return;
            }
            dirty = true;
            canvasLayout.removeView(selectedLine.getView());
            selectedLine.getStartNode().getLinks().remove(selectedLine);
            selectedLine.getEndNode().getLinks().remove(selectedLine);
            selectedLine = null;
            getRootNode().refreshTree();
        }
    }

    /**
     * Removes the selected subtree without touching the clipboard, and refuses the root. The
     * parent is read before removeNode detaches the node, and is selected afterwards.
     */
    public void deleteNode() {
        if (getSelectedNode() == getRootNode()) {
            G.showToast(getString(R.string.feedback_cant_delete_node));
            return;
        }
        history.saveState();
        Topic parent = getSelectedNode().getParent();
        removeNode(getSelectedNode());
        selectNode(parent);
        getRootNode().refreshTree();
    }

    /**
     * Back goes through confirmExit, so the pending writes run before the activity finishes.
     */
    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * Toolbar clicks registered in onCreate, dispatched by view id. Export is gated on
     * PremiumManager the same way as in the settings popup.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txtBGColor:
                openBackgroundPicker();
                break;
            case R.id.txtHelp:
                new PopupHelper().showHelpPopup(this);
                break;
            case R.id.txtImage:
                if (PremiumManager.isActivated()) {
                    showExportPopup();
                } else {
                    AppDialogHelper.showPaymentMethodDialog(this);
                }
                break;
            case R.id.txtUp:
                // A visible bar is hidden and a hidden one is shown. See setBottomBarHidden for
                // the meaning of the flag.
                if (bottomBar.getVisibility() == View.VISIBLE) {
                    setBottomBarHidden(true);
                } else {
                    setBottomBarHidden(false);
                }
                break;
            case R.id.txtHome:
                goHome();
                G.showToast(getString(R.string.home));
                break;
            case R.id.txtOverView:
                showOverview();
                G.showToast(getString(R.string.over_view));
                break;
            case R.id.txtUndo:
                undo();
                G.showToast(getString(R.string.undo));
                break;
            case R.id.txtRedo:
                redo();
                G.showToast(getString(R.string.redo));
                break;
            case R.id.txtZoomIn:
                zoomIn();
                G.showToast(getString(R.string.ZoomIn));
                break;
            case R.id.txtZoomOut:
                zoomOut();
                G.showToast(getString(R.string.ZoomOut));
                break;
            case R.id.txtUncllapse:
                expandAll();
                G.showToast(getString(R.string.uncollapse_all));
                break;
            case R.id.txtStyle:
                openThemePicker();
                break;
            case R.id.txtMoveByCollection:
                // Flips the move_by_children preference and repaints this label with the matching
                // color.
                if (G.getPreferences().getBoolean("move_by_children", false)) {
                    ((TextView) view).setTextColor(Color.parseColor("#55444444"));
                    G.getPreferences().edit().putBoolean("move_by_children", false).apply();
                    G.showToast(getString(R.string.move_childrens) + " " + getString(R.string.disable));
                } else {
                    ((TextView) view).setTextColor(((TextView) findViewById(R.id.txtStyle)).getTextColors());
                    G.getPreferences().edit().putBoolean("move_by_children", true).apply();
                    G.showToast(getString(R.string.move_childrens) + " " + getString(R.string.enable));
                }
                break;
            case R.id.txtSearch:
                // Opens the search dialog. Its search button resets searchIndex and searchResults
                // and shakes the field on an empty query. Otherwise it runs searchNodes in the
                // background and shows the outcome when the search finishes.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                ViewGroup viewGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.search_popup, null);
                builder.setView(viewGroup);
                popup = builder.create();
                popup.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
                if (!isFinishing()) {
                    popup.show();
                }
                G.applyFonts(viewGroup);
                final EditText searchField = viewGroup.findViewById(R.id.edt);
                viewGroup.findViewById(R.id.txtSearch).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        searchIndex = 0;
                        searchResults = new ArrayList<Topic>();
                        searchResults.clear();
                        final String searchQuery = searchField.getText().toString();
                        if (searchQuery.length() < 1) {
                            Animation shake = AnimationUtils.loadAnimation(
                                    MindMapActivity.this, R.anim.shake);
                            searchField.startAnimation(shake);
                        } else {
                            final Dialog progressDialog = AppDialogHelper.showWaitDialog(MindMapActivity.this);
                            Runnable searchTask = new Runnable() {
                                @Override
                                public void run() {
                                    searchNodes(getRootNode(), searchQuery);
                                }
                            };
                            new BackgroundRunner(searchTask, MindMapActivity.this).setListener(new BackgroundRunner.OnFinishListener() {
                                @Override
                                public void onFinished() {
                                    // No match hides the search bar. One match is focused
                                    // directly, with no bar. Several matches open the bar at the
                                    // first one, with next and previous arrows. The wait dialog
                                    // and the search dialog close in every case.
                                    if (searchResults.size() < 1) {
                                        G.showToast(getString(R.string.no_member_found));
                                        MindMapActivity.this.findViewById(R.id.searchBar).setVisibility(View.GONE);
                                    } else if (searchResults.size() == 1) {
                                        viewport.focusNode(searchResults.get(0));
                                        getRootNode().refreshTree();
                                        MindMapActivity.this.findViewById(R.id.searchBar).setVisibility(View.GONE);
                                    } else {
                                        TextView txtSearchFor = findViewById(R.id.txtSearchFor);
                                        final TextView txtNext = findViewById(R.id.txtNext);
                                        final TextView txtPrevious = findViewById(R.id.txtPrevious);
                                        final TextView txtSearchNum = findViewById(R.id.txtSearchNum);
                                        if (G.isRtlLanguage()) {
                                            txtNext.setRotation(270);
                                            txtPrevious.setRotation(90);
                                        }
                                        // The bar starts at result 1, so the previous arrow starts
                                        // dimmed.
                                        txtNext.setAlpha(1.0f);
                                        txtPrevious.setAlpha(0.3f);
                                        txtSearchFor.setText(getString(R.string.search_for) + " : " + searchQuery);
                                        txtNext.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Dims next when the step reaches the last result,
                                                // and ignores the click at the end. With 3 results
                                                // from index 0: the first click keeps next bright
                                                // and shows 2 of 3, the second dims it and shows 3
                                                // of 3, and a third does nothing.
                                                if (searchIndex + 2 >= searchResults.size()) {
                                                    txtNext.setAlpha(0.3f);
                                                } else {
                                                    txtNext.setAlpha(1.0f);
                                                }
                                                if (searchIndex + 1 >= searchResults.size()) {
                                                    return;
                                                } else {
                                                    searchIndex++;
                                                }
                                                txtSearchNum.setText((searchIndex + 1) + " " + getString(R.string.of) + " " + searchResults.size());
                                                viewport.focusNode(searchResults.get(searchIndex));
                                                getRootNode().refreshTree();
                                                txtPrevious.setAlpha(1.0f);
                                            }
                                        });

                                        txtPrevious.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Mirror of next. From index 2 of 3, one click shows
                                                // 2 of 3 with previous bright, a second click dims
                                                // it and shows 1 of 3, and a third does nothing.
                                                if (searchIndex - 1 <= 0) {
                                                    txtPrevious.setAlpha(0.3f);
                                                } else {
                                                    txtPrevious.setAlpha(1.0f);
                                                }
                                                if (searchIndex - 1 < 0) {
                                                    return;
                                                } else {
                                                    searchIndex--;
                                                }
                                                txtSearchNum.setText((searchIndex + 1) + " " + getString(R.string.of) + " " + searchResults.size());
                                                viewport.focusNode(searchResults.get(searchIndex));
                                                getRootNode().refreshTree();
                                                txtNext.setAlpha(1.0f);
                                            }
                                        });

                                        // Close empties the results and fades the bar out.
                                        MindMapActivity.this.findViewById(R.id.txtClose).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                searchResults.clear();
                                                Animation fadeOut = AnimationUtils.loadAnimation(
                                                        MindMapActivity.this, R.anim.fade_out);
                                                MindMapActivity.this.findViewById(R.id.searchBar).startAnimation(fadeOut);
                                                MindMapActivity.this.findViewById(R.id.searchBar).setVisibility(View.GONE);
                                            }
                                        });
                                        txtSearchNum.setText("1 " + getString(R.string.of) + " " + searchResults.size());
                                        Animation fadeIn = AnimationUtils.loadAnimation(
                                                MindMapActivity.this, R.anim.fade_in);
                                        MindMapActivity.this.findViewById(R.id.searchBar).startAnimation(fadeIn);
                                        MindMapActivity.this.findViewById(R.id.searchBar).setVisibility(View.VISIBLE);
                                        viewport.focusNode(searchResults.get(0));
                                        getRootNode().refreshTree();
                                    }
                                    AppDialogHelper.dismissQuietly(progressDialog);
                                    popup.dismiss();
                                }
                            });
                        }
                    }
                });
                break;
        }
    }

    /**
     * Sets up the viewport, gestures and toolbar, reads the map id and loads the map. The node and
     * line views are built by a BackgroundRunner behind a wait dialog while the canvas is hidden.
     * If the map cannot be read, the activity finishes at once.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_genealogy);
        viewport = new ViewTransform(getWindowManager().getDefaultDisplay(), this);
        touchHandler = new MindMapGestureHandler(this, viewport);
        canvasLayout = findViewById(R.id.lytAll);
        canvasLayout.setOnTouchListener(touchHandler);
        bottomBar = findViewById(R.id.lytBtn);
        TextView txtTitle = findViewById(R.id.txtTitle);
        TextView txtBack = findViewById(R.id.txtBack);
        txtBack.setText(getText(R.string.ic_back));
        txtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmExit();
            }
        });
        if (G.isRtlLanguage()) {
            txtBack.setRotation(180);
        }
        genealogyId = getIntent().getExtras().getLong("id");
        // mapStore comes from BaseMapActivity. A null result shows a message and finishes the
        // activity before the rest of the setup runs.
        final Marker marker = mapStore.getMindMap(genealogyId);
        if (marker == null) {
            G.showToast(getString(R.string.error_loading_genealogy));
            finish();
            return;
        }
        txtTitle.setText(marker.getTitle());
        final Dialog progressDialog = AppDialogHelper.showWaitDialog(this);
        // Keep the canvas hidden until the map views are built
        canvasLayout.setVisibility(View.INVISIBLE);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                NodeViewFactory.addMap(MindMapActivity.this, viewport, marker, touchHandler, canvasLayout);
            }
        };
        new BackgroundRunner(runnable, BaseMapActivity.currentActivity).setListener(new BackgroundRunner.OnFinishListener() {
            @Override
            public void onFinished() {
                AppDialogHelper.dismissQuietly(progressDialog);
                // loadDocument runs only now, after addMap has built the views, because it selects
                // the root and needs the root's view. Background color, centring and redraw
                // follow, then the picker lists load and the canvas appears.
                loadDocument(marker);
                canvasLayout.setBackgroundColor(marker.getIconId());
                viewport.centerOnRoot();
                getRootNode().refreshTree();
                loadDataLists();
                canvasLayout.setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.txtSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSettingsPopup();
            }
        });
        findViewById(R.id.txtHome).setOnClickListener(this);
        findViewById(R.id.txtOverView).setOnClickListener(this);
        findViewById(R.id.txtUndo).setOnClickListener(this);
        findViewById(R.id.txtRedo).setOnClickListener(this);
        findViewById(R.id.txtZoomIn).setOnClickListener(this);
        findViewById(R.id.txtZoomOut).setOnClickListener(this);
        findViewById(R.id.txtBGColor).setOnClickListener(this);
        findViewById(R.id.txtUncllapse).setOnClickListener(this);
        findViewById(R.id.txtImage).setOnClickListener(this);
        findViewById(R.id.txtHelp).setOnClickListener(this);
        findViewById(R.id.txtStyle).setOnClickListener(this);
        findViewById(R.id.txtMoveByCollection).setOnClickListener(this);
        findViewById(R.id.txtUp).setOnClickListener(this);
        findViewById(R.id.txtSearch).setOnClickListener(this);
        // Colors the move-by-children label from the saved preference, as the settings popup and
        // the toolbar toggle do.
        if (G.getPreferences().getBoolean("move_by_children", false)) {
            ((TextView) findViewById(R.id.txtMoveByCollection)).setTextColor(((TextView) findViewById(R.id.txtStyle)).getTextColors());
        } else {
            ((TextView) findViewById(R.id.txtMoveByCollection)).setTextColor(Color.parseColor("#55444444"));
        }

        // Created here, before any cut or delete can run, and read by confirmExit.
        removedNodes = new ArrayList<Topic>();
        // The stored flag is true when the bar was last hidden, so passing it as hide restores
        // that state.
        setBottomBarHidden(G.getPreferences().getBoolean("bottomBarVisibile", false));
        G.applyFonts((ViewGroup) this.getWindow().getDecorView());
    }

    /**
     * Releases the tree through invalidateTree only when the map finished loading; history is
     * still null if the activity closed earlier.
     */
    @Override
    public void onDestroy() {
        if (history != null && getRootNode() != null) {
            getRootNode().invalidateTree();
        }
        super.onDestroy();
    }

    /**
     * Edit mode is turned off whenever the activity pauses.
     */
    @Override
    public void onPause() {
        touchHandler.setEditMode(false);
        super.onPause();
    }

    /**
     * When request 37 is granted, the export chooser is opened again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 37 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showExportPopup();
        }
    }

    /**
     * Records an undo step and writes the node's layout after a move.
     */
    public void recordNodeMove(BaseNodeView nodeView) {
        history.saveState();
        getDatabase().updateNodeLayout(nodeView.getNode());
    }

    /**
     * Pastes a fresh copy of the clipboard under the selected node. Views for the subtree and its
     * new link are added, edit mode and the line selection are reset, and the subtree is added to
     * the database on a new thread so the UI does not wait.
     */
    public void pasteNode() {
        if (copiedNode != null) {
            history.saveState();
            final Topic copy = TreeUtils.copyTree(copiedNode);
            Link link = createChildNode(copy);
            NodeViewFactory.addMapViews(this, viewport, history.getCurrentMap(), copy, touchHandler, canvasLayout);
            NodeViewFactory.addLineView(this, viewport, link, touchHandler, canvasLayout);
            touchHandler.setEditMode(false);
            selectedLine = null;
            getRootNode().refreshTree();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // storeSubtree starts from the topic id of the copy's new parent, the selected
                    // node.
                    storeSubtree(copy, copy.getParent().getTopicId());
                }
            });
            thread.start();
        }
    }

    /**
     * Stores the chosen color through the selected line's setLineWidth, then writes that line.
     */
    public void setLineColor(int color) {
        history.saveState();
        if (selectedLine != null) {
            selectedLine.setLineWidth(color);
            getDatabase().updateLink(selectedLine);
        }
        getRootNode().refreshTree();
    }

    public void openLineColorPicker() {
        MindMapDialogs.showLineColorDialog(this, colors);
    }

    /**
     * Changes only the selected line's shape, with an undo step; nothing happens when no line is
     * selected.
     */
    public void setLineType(LinkShape lineShape) {
        if (selectedLine != null) {
            history.saveState();
            selectedLine.setShape(lineShape);
            getRootNode().refreshTree();
            getDatabase().updateLink(selectedLine);
        }
    }

    public void openLinePicker() {
        MindMapDialogs.showLinkShapeDialog(this);
    }

    /**
     * Same pattern as setLineType, for the selected line's dash style.
     */
    public void setLineDashStyle(LineStyle lineStyle) {
        if (selectedLine != null) {
            history.saveState();
            selectedLine.setDashStyle(lineStyle);
            getRootNode().refreshTree();
            getDatabase().updateLink(selectedLine);
        }
    }

    public void openLineDashPicker() {
        MindMapDialogs.showDashStyleDialog(this);
    }

    /**
     * Stores the background color through the selected node's setWidth, as applyNodeStyle does
     * with a theme's getLeft value.
     */
    public void setNodeBackgroundColor(int color) {
        history.saveState();
        getSelectedNode().setWidth(color);
        getRootNode().refreshTree();
        getDatabase().updateNode(getSelectedNode());
    }
}
