package com.dorbevia.manager.ui.panel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.dorbevia.manager.model.Link;
import com.dorbevia.manager.model.Marker;
import com.dorbevia.manager.model.Topic;
import com.dorbevia.manager.ui.ViewTransform;
import com.dorbevia.manager.render2.BaseNodeView;
import com.dorbevia.manager.render2.CircleNode;
import com.dorbevia.manager.render2.ConnectorView;
import com.dorbevia.manager.render2.EllipseNode;
import com.dorbevia.manager.render2.HexagonNodeView;
import com.dorbevia.manager.render2.RectangleNode;
import com.dorbevia.manager.render2.RoundedRectNode;
import com.dorbevia.manager.render2.TextNodeView;
import com.dorbevia.manager.render2.OctagonNode;

/**
 * Builds and removes the Android views for a map's nodes and connectors on a RelativeLayout. A
 * null handler gives views with no touch listeners, as in the exporter.
 */
public class NodeViewFactory {
    /**
     * Raises the views of expanded nodes above the connectors. It recurses into every child,
     * whether collapsed or not.
     */
    private static void bringNodesToFront(Topic node) {
        if (node != null && node.getView() != null) {
            if (!node.isCollapsed()) {
                node.getView().bringToFront();
            }
        }
        for (Topic child : node.getChildren()) {
            bringNodesToFront(child);
        }
    }

    public static void addLineView(final Context context, ViewTransform mapView,
                                   Link link, final MindMapGestureHandler touchHandler, final RelativeLayout layout) {
        final ConnectorView connector = new ConnectorView(context, link, mapView);
        link.setView(connector);
        ((android.app.Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The connector is created on the calling thread but added to the layout on the UI
                // thread.
                layout.addView(connector, connector.getRelativeLayoutParams());
                if (touchHandler != null) {
                    connector.setOnTouchListener
                            (new OverlayTouchListener(touchHandler.getActivity(), connector));
                }
            }
        });
    }

    /**
     * adds a single node on the mindmap
     *
     * @param context  who called it
     * @param mapView  the mindmap
     * @param node     node to draw
     * @param touchHandler to listen for events on the node
     * @return the view created for the node
     */
    public static BaseNodeView addNodeView(Context context, ViewTransform mapView, Topic node,
                                           final MindMapGestureHandler touchHandler, final RelativeLayout layout) {
        final BaseNodeView view;
        // The border style picks the view class. Styles not listed get RectangleNode.
        switch (node.getBorder()) {
            case CIRCULAR:
                view = new CircleNode(context, node, mapView);
                break;
            case NOBORDER:
                view = new TextNodeView(context, node, mapView);
                break;
            case OVAL:
                view = new EllipseNode(context, node, mapView);
                break;
            case ROUNDEDRECTANGLE:
                view = new RoundedRectNode(context, node, mapView);
                break;
            case HEXAGONAL:
                view = new HexagonNodeView(context, node, mapView);
                break;
            case OCTAGONAL:
                view = new OctagonNode(context, node, mapView);
                break;
            default:
                view = new RectangleNode(context, node, mapView);
                break;
        }

        node.setView(view);
        if (touchHandler != null) {
            view.setOnTouchListener(touchHandler);
        }
        final RelativeLayout.LayoutParams param;
        Rect size = view.getNodeBounds();
        // Width and height come from the right and bottom edges of the node's bounds.
        param = new RelativeLayout.LayoutParams(size.right, size.bottom);
        // The margins place the view at the screen positions converted from getFontScale and
        // getLineScale.
        param.leftMargin = mapView.worldToScreenX(node.getFontScale());
        param.topMargin = mapView.worldToScreenY(node.getLineScale());
        ((android.app.Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread, so the returned view may not be attached yet when
                // addNodeView returns.
                layout.addView(view, param);
            }
        });
        return view;
    }

    /**
     * adds the connector views of the node's links and of its descendants
     */
    private static void addLineViews(Context context, ViewTransform mapView,
                                     Topic node, final MindMapGestureHandler touchHandler, final RelativeLayout layout) {

        for (Link link : node.getLinks()) {
            if (!link.isStart(node)) {
                continue; // only add each link once
            }

            // Links that are already connected get no new connector view.
            if (link.isConnected()) {
                continue;
            }

            addLineView(context, mapView, link, touchHandler, layout);
        }

        for (Topic child : node.getChildren()) {
            addLineViews(context, mapView, child, touchHandler, layout);
        }

    }

    /**
     * @param context     - who called it
     * @param mapView     - the mindmap
     * @param node        - node to draw
     * @param touchHandler - to listen for events on the node
     */
    private static void addNodeViews(Context context, ViewTransform mapView, Topic node,
                                     final MindMapGestureHandler touchHandler, final RelativeLayout layout) {
        // Collapsed nodes get no view, but their children are still visited and decide for
        // themselves.
        if (!node.isCollapsed()) {
            addNodeView(context, mapView, node, touchHandler, layout);
        }
        for (Topic child : node.getChildren()) {
            addNodeViews(context, mapView, child, touchHandler, layout);
        }
    }

    /**
     * adds a mindmap on the paper
     *
     */
    public static void addMap(Context context, ViewTransform mapView,
                              Marker mindMap, final MindMapGestureHandler touchHandler, final RelativeLayout layout) {
        addMapViews(context, mapView, mindMap, mindMap.getTopic(),
                touchHandler, layout);
    }

    /**
     * adds the views of the given subtree and brings the nodes to the front
     */
    public static void addMapViews(Context context, ViewTransform mapView,
                                   final Marker mindMap, final Topic node, final MindMapGestureHandler touchHandler,
                                   final RelativeLayout layout) {

        // add the node views first
        addNodeViews(context, mapView, node, touchHandler, layout);
        // then the connector views
        addLineViews(context, mapView, node, touchHandler, layout);

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Queued after the addView posts made earlier, so it runs once they are added and
                // node views end up above the connectors.
                bringNodesToFront(mindMap.getTopic());
            }
        });

    }

    /**
     * remove the mindmap from the paper
     */
    public static void removeMap(Marker mindMap, RelativeLayout layout) {
        // invalidateTree runs before the views are detached.
        mindMap.getTopic().invalidateTree();
        removeViews(mindMap.getTopic(), layout);
    }

    private static void removeViews(Topic node, RelativeLayout layout) {
        if (node.getView() != null) {
            layout.removeView(node.getView());
            // Views are set to null after removal so a later add builds fresh ones.
            node.setView(null);
        }
        for (Link link : node.getLinks()) {

            if (!link.isStart(node)) {
                continue; // remove each connector only once
            }

            if (link.getView() != null) {
                layout.removeView(link.getView());
                link.setView(null);
            }
        }
        for (Topic child : node.getChildren()) {
            removeViews(child, layout);
        }
    }

    /**
     * refresh the node view
     *
     * @param context     who
     * @param mapView     the mindmap
     * @param node        node to draw
     * @param touchHandler the listener on the node
     */
    public static void refreshNodeView(Context context, ViewTransform mapView,
                                       Topic node, final MindMapGestureHandler touchHandler, RelativeLayout layout) {
        // Collapsed nodes are left alone. Otherwise the old view is removed and a new one is built
        // from the node's current state.
        if (!node.isCollapsed()) {
            boolean focus = node.getView().getIsFocus();
            layout.removeView(node.getView());
            BaseNodeView view = addNodeView(context, mapView, node, touchHandler, layout);
            view.setFocus(focus);
        }
    }
}
