/*
 * Turns touches on node views and on the canvas layout into node drags, panning, pinch zoom, taps
 * and menus. onTouch stores the touched view in currentView and, on ACTION_DOWN, the grab offset,
 * then handleTouchGesture feeds the event to a GestureDetector and a ScaleGestureDetector, whose
 * callbacks below branch on currentView's type. After each event, the touched node's model offsets
 * are copied from its views. Edit mode sends taps and long presses to node connecting instead.
 */
package com.dorbevia.manager.ui.panel;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import com.dorbevia.manager.G;
import com.dorbevia.manager.MindMapActivity;
import com.dorbevia.manager.model.Topic;
import com.dorbevia.manager.ui.ViewTransform;
import com.dorbevia.manager.render2.BaseNodeView;

/**
 * class to handle various touch screen events, drag, pinch, etc,
 * which are translated to nodes being dragged, or the screen panned
 * or the map being zoomed
 */
public class MindMapGestureHandler
        implements View.OnTouchListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
        ScaleGestureDetector.OnScaleGestureListener {
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private ViewTransform mapView;

    private MindMapActivity activity;
    /**
     * Distance from the node's left/top to the finger at ACTION_DOWN, so a drag keeps the grab
     * point: a finger at raw x 300 on a node at x 250 gives 50, and a later finger x of 420 moves
     * the node to 370.
     */
    private int downX = 0;
    private int downY = 0;
    private boolean dragging = false, editMode = false;
    private View currentView;
    /**
     * Set when an event has more than one pointer; the next single-finger canvas scroll is skipped
     * and clears it, so the scroll right after a pinch does not pan.
     */
    private boolean multiTouch;

    int anchorX;

    public MindMapActivity getActivity() {
        return activity;
    }
    int anchorY;


    public MindMapGestureHandler(MindMapActivity activity, ViewTransform mapView) {
        this.activity = activity;
        this.mapView = mapView;
        gestureDetector = new GestureDetector(this);

        scaleDetector = new ScaleGestureDetector(activity, this);
    }

    /**
     * Acts only when the touched view is a node; edit mode is switched off first, so each edit
     * mode makes one connection.
     */
    private void connectTouchedNode() {
        if (currentView instanceof BaseNodeView) {
            editMode = false;
            BaseNodeView nodeView = (BaseNodeView) currentView;
            activity.connectNodes(nodeView.getNode());
        }
    }

    /**
     * move the children of the dragged node by the same offset,
     * recursing down the hierarchy and skipping collapsed nodes
     *
     */
    private void moveChildren(BaseNodeView parentView, int nowX, int nowY) {
        // move the children by the same amount of x and y
        try {
            // The dragged node's model offsets still hold its position from the previous event,
            // because updateNodePositions runs after each event. Now minus anchor is the step
            // since then, and each visible descendant moves by it from its own model offset: with
            // anchor 100 and nowX 130, a child at 40 moves to 70.
            anchorX = ((BaseNodeView) currentView).getNode().getOffsetX();
            anchorY = ((BaseNodeView) currentView).getNode().getOffsetY();

            int offsetX = parentView.getNode().getOffsetX();
            int offsetY = parentView.getNode().getOffsetY();

            parentView.moveTo(offsetX + nowX - anchorX, offsetY + nowY - anchorY);
            for (Topic child : parentView.getNode().getChildren()) {

                if(child.isCollapsed())
                    continue;

                moveChildren(child.getView(), nowX, nowY);
            }
        } catch (Exception e) {
            Log.i("MindMapGestureHandler", "null 6");
        }
    }

    private boolean handleTouchGesture(MotionEvent event) {
        try {
            // Flagged before the detectors run, so onScroll, which is called from inside them,
            // already sees it.
            if (event.getPointerCount() > 1) {
                multiTouch = true;
            }
            gestureDetector.onTouchEvent(event);
            scaleDetector.onTouchEvent(event);
            if (currentView instanceof BaseNodeView) {

                // runs on the UI thread, so the next move event reads the offsets written here
                updateNodePositions(((BaseNodeView) currentView).getNode());
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * An exception in one child's call is caught inside that call, so its siblings are still
     * updated.
     */
    public void updateNodePositions(Topic node) {
        try {
            // update the node's position
            node.setOffsetX(node.getView().getNodeX());
            node.setOffsetY(node.getView().getNodeY());
            // Iterate through the node's children and update their x and y values recursively
            for (Topic child : node.getChildren()) {
                if (child.isCollapsed()) {
                    continue;
                }
                updateNodePositions(child);
            }
        } catch (Exception e) { }
    }

    public void setEditMode(boolean value) {
        editMode = value;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        // Edit mode takes precedence over the view type. On the canvas, raw coordinates minus
        // canvasLayout's window position place the menu at the touch point.
        if (editMode) {
            connectTouchedNode();
        } else if (currentView instanceof BaseNodeView) {
            activity.selectNode(((BaseNodeView) currentView).getNode());
            activity.addChildAtCenter();
        } else if (currentView instanceof RelativeLayout) {
            int[] loc=new int[2];
            activity.canvasLayout.getLocationInWindow(loc);
            activity.showNodeMenu(Math.round(event.getRawX()-loc[0]),Math.round(event.getRawY())-loc[1]);
        }
        return true;
    }

    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    public boolean onDown(MotionEvent e) {
        return false;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    public void onLongPress(MotionEvent event) {
        if (editMode) {
            connectTouchedNode();
        } else if (currentView instanceof BaseNodeView) {
            activity.selectNode(((BaseNodeView) currentView).getNode());
            activity.openTextEditor();
        } else if (currentView instanceof RelativeLayout) {
            int[] loc=new int[2];
            activity.canvasLayout.getLocationInWindow(loc);
            activity.showNodeMenu(Math.round(event.getRawX()-loc[0]),Math.round(event.getRawY())-loc[1]);
        }
    }

    // -----------------------------------------------------------------------
    // ScaleGestureDetector.OnScaleGestureListener

    @Override public boolean onScale(ScaleGestureDetector detector) {
        // getScaleFactor is the change since the previous scale event; returning true makes the
        // detector measure the next factor from here, so zoom builds up step by step.
        mapView.zoomAt(
                detector.getScaleFactor(),
                (int) detector.getFocusX(),
                (int) detector.getFocusY()
        );
        activity.getRootNode().refreshTree();
        return true;
    }

    @Override public boolean onScaleBegin(ScaleGestureDetector detector) { return true; }
    @Override public void onScaleEnd(ScaleGestureDetector detector) { }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        try {
            if (e2.getPointerCount() > 1) {
                // scrolls with more than one finger are ignored
                return false;
            }
            // nowX and nowY are the node's new left/top: the raw finger position less the grab
            // offset from ACTION_DOWN.
            if (currentView instanceof BaseNodeView) {
                BaseNodeView nodeView = (BaseNodeView) currentView;
                dragging = true;
                int nowX = (int) e2.getRawX() - downX;
                int nowY = (int) e2.getRawY() - downY;

                nodeView.moveTo(nowX, nowY);
                if (G.getPreferences().getBoolean("move_by_children", false))
                    moveChildren(nodeView, nowX, nowY);
            } else if (currentView instanceof RelativeLayout) {
                if (multiTouch) {
                    // MultiTouch, ignore.
                    multiTouch = false;
                    return true;
                }
                // distanceX/Y are the movement since the last scroll event, so each call pans by
                // one small step.
                mapView.pan(distanceX, distanceY);
                activity.getRootNode().refreshTree();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * get ready, something will happen
     */
    public void onShowPress(MotionEvent e) { }

    /**
     * Outside edit mode a single tap on the canvas does nothing.
     */
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (editMode) {
            connectTouchedNode();
        } else if (currentView instanceof BaseNodeView) {
            activity.selectNode(((BaseNodeView) currentView).getNode());
            activity.showNodeOptions((BaseNodeView) currentView);
        }
        return true;
    }

    public boolean onSingleTapUp(MotionEvent e) { return false; }

    public boolean onTouch(final View view, MotionEvent event) {
        try {
            // One handler is set on every node view, so the view receiving this event is stored
            // for the detector callbacks run inside handleTouchGesture.
            currentView = view;
            // getAction is compared unmasked, so a second finger's pointer actions match neither
            // branch.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Only a drag that reached onScroll is saved. With move_by_children on, the
                // descendants' layout is refreshed on a separate thread, and any exception there
                // is dropped.
                if (dragging && view instanceof BaseNodeView) {
                    dragging = false;
                    activity.recordNodeMove((BaseNodeView) view);
                    ((BaseNodeView) view).syncModelPosition();
                    activity.refreshNode((BaseNodeView) view);
                    // move all children of this view
                    if (G.getPreferences().getBoolean("move_by_children",
                            false)) {
                        ((BaseNodeView) view).syncModelPosition();
                        // refresh the layout in a background thread
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    activity.refreshNodeLayout((BaseNodeView) view);
                                } catch (Exception e) {
                                }
                            }
                        }).start();
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_DOWN
                    && view instanceof BaseNodeView) {
                BaseNodeView nodeView = (BaseNodeView) view;
                downX = (int) (event.getRawX() - nodeView.getNodeX());
                downY = (int) (event.getRawY() - nodeView.getNodeY());
            }
            handleTouchGesture(event);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
