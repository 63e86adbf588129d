package com.dorbevia.manager.render2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RelativeLayout;

import com.dorbevia.manager.G;
import com.dorbevia.manager.model.Link;
import com.dorbevia.manager.model.Topic;
import com.dorbevia.manager.ui.ViewTransform;

/**
 * Base view for one map node. It keeps the node's screen position in nodeX/nodeY, mapped from the
 * topic through the ViewTransform. Subclasses supply the size, hit testing and link anchors.
 */
public class BaseNodeView extends View {

    protected int nodeHeight = 0;
    protected Bitmap icon = null;
    protected Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF rectBuffer = new RectF();
    protected boolean focused = false;
    protected Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected int nodeWidth = 0;
    protected int nodeX;
    protected int nodeY;
    // Node properties
    protected Topic node;
    // View utilities
    public ViewTransform viewport;
    // Drawing variables
    private float strokeWidth;


    /**
     * Subclasses return a rect anchored at 0,0, so right and bottom are the width and height;
     * updateLayout reads them that way.
     */
    public Rect getNodeBounds() {
        return new Rect();
    }
    /**
     * Draws the collapsed-children indicator icon: a rounded square with an arrow.
     *
     * @param canvas The canvas to draw the icon on.
     * @param x X location of the icon.
     * @param y Y location of the icon.
     * @param size Size of the icon.
     */
    private void drawCloseIcon(Canvas canvas, int x, int y, int size) {
        // Integer division, so for size 30 the stroke is 3, corner radius 5 and chevron inset 6.
        // Any size below 10 gives a stroke width of 0.
        strokeWidth = size / 10;
        strokePaint.setStrokeWidth(strokeWidth);
        rectBuffer.left = x;
        rectBuffer.top = y;
        rectBuffer.right = x + size;
        rectBuffer.bottom = y + size;
        int round = size / 6;
        canvas.drawRoundRect(rectBuffer, round, round, fillPaint);
        int decorOffset = size / 5;
        // The two lines start at the left inset corners and meet at the right inset middle,
        // forming a right-pointing chevron.
        canvas.drawLine(x + decorOffset, y + decorOffset, rectBuffer.right - decorOffset, (size / 2) + y, strokePaint);
        canvas.drawLine(x + decorOffset, rectBuffer.bottom - decorOffset, rectBuffer.right - decorOffset, (size / 2) + y, strokePaint);
    }

    /**
     * Draws label indicator icon.
     *
     * @param canvas The canvas to draw the icon on.
     * @param x X location of the icon.
     * @param y Y location of the icon.
     * @param size Size of the icon.
     */
    private void drawMenuIcon(Canvas canvas, int x, int y, int size) {
        strokeWidth = size / 10;
        strokePaint.setStrokeWidth(strokeWidth);
        rectBuffer.left = x;
        rectBuffer.top = y;
        rectBuffer.right = x + size;
        rectBuffer.bottom = y + size;
        int round = size / 6;
        canvas.drawRoundRect(rectBuffer, round, round, fillPaint);
        // Three horizontal bars. For size 20 they sit at y+5, y+10 and y+15 and run from x+4 to
        // x+16.
        int inset = size / 4;
        int lineInset = size / 5;
        canvas.drawLine(x + lineInset, y + inset, rectBuffer.right - lineInset, y + inset, strokePaint);
        canvas.drawLine(x + lineInset, y + (size / 2), rectBuffer.right - lineInset, y + (size / 2), strokePaint);
        canvas.drawLine(x + lineInset, rectBuffer.bottom - inset, rectBuffer.right - lineInset, rectBuffer.bottom - inset, strokePaint);
    }


    public BaseNodeView(Context context, Topic node, ViewTransform viewport) {
        super(context);
        // Init variables
        this.viewport = viewport;
        this.node = node;
        // The topic's font and line scale values hold its world position here. syncModelPosition
        // writes them back through the inverse mapping.
        nodeX = viewport.worldToScreenX(this.node.getFontScale());
        nodeY = viewport.worldToScreenY(this.node.getLineScale());
        // viewport and node must be assigned first, because setIcon reads both.
        setIcon(this.node.isImageVisible());
        // Focused text color
        highlightPaint.setColor(Color.parseColor("#009688"));
        if (G.isRtlLanguage()) {
            textPaint.setTypeface(G.iransansLight);
        } else {
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        }
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.LTGRAY);
    }

    /**
     * firstX/firstY is the first icon slot, secondX/secondY the second. A collapsed node puts the
     * collapse icon first and moves the label icon to the second slot; otherwise the label icon
     * takes the first slot.
     */
    protected void drawIcons(Canvas canvas, int firstX, int firstY, int secondX, int secondY, int size) {
        if (node.hasCollapsedChild()) {
            drawCloseIcon(canvas, firstX, firstY, size);
            if (node.hasLabel()) {
                drawMenuIcon(canvas, secondX, secondY, size);
            }
        } else {
            if (node.hasLabel()) {
                drawMenuIcon(canvas, firstX, firstY, size);
            }
        }
    }

    public boolean contains(int x, int y) {
        return false;
    }

    public Point getAnchorPoint(float x, float y) {
        return new Point();
    }


    /**
     * Frees the bitmap's pixel memory but leaves the field set, so the icon must not be drawn
     * after this.
     */
    public void recycleIcon() {
        if (icon != null)
            icon.recycle();
    }

    public void refreshIcon() {
        setIcon(node.isImageVisible());
    }

    public boolean getIsFocus() {
        return focused;
    }


    public Topic getNode() {
        return node;
    }

    public int getNodeHeight() {
        return nodeHeight;
    }

    public int getNodeWidth() {
        return nodeWidth;
    }

    public int getNodeX() {
        return this.nodeX;
    }

    public int getNodeY() {
        return this.nodeY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a subclass that sizes itself, a node view takes no space.
        setMeasuredDimension(0, 0);
    }

    public void setFocus(boolean focus) {
        this.focused = focus;
    }


    private void setIcon(boolean visible) {
        try {
            if (visible) {
                // decodeResource returns null when the resource cannot be decoded, so icon can be
                // null even when the image is visible.
                icon = BitmapFactory.decodeResource(getResources(), viewport.getDrawableId(node.getText()));
            } else {
                if (icon != null) {
                    icon.recycle();
                    icon = null;
                }
            }
        } catch (OutOfMemoryError e) {
            if (icon != null) {
                icon.recycle();
                icon = null;
            }
        }
    }

    public void setNode(Topic node) {
        this.node = node;
    }

    /**
     * Recomputes the screen position from the model, relayouts this view
     * and updates the link to the parent.
     */
    public void updateLayout() {
        // In subclasses this call also refreshes nodeWidth and nodeHeight, which contains() and
        // getAnchorPoint() use.
        Rect rect = getNodeBounds();
        int width = rect.right;
        int height = rect.bottom;
        // Position is re-derived from the model, so a moveTo that was not followed by
        // syncModelPosition is lost here.
        this.nodeX = this.viewport.worldToScreenX(node.getFontScale());
        this.nodeY = this.viewport.worldToScreenY(node.getLineScale());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = nodeX;
        params.topMargin = nodeY;
        // Inside a RelativeLayout the margins are the view's position; setting new params triggers
        // a relayout.
        this.setLayoutParams(params);
        invalidate();
        // Only the link to the parent is refreshed here, because its endpoint follows this node's
        // size and position.
        Link link = node.getParentLink();
        if (link != null) {
            if (link.getView() != null)
                link.getView().updateLayout();
        }
    }

    /**
     * Moves this view to the given screen position and updates its link views.
     *
     * @param x
     * @param y
     */
    public void moveTo(int x, int y) {
        // Only the view moves; call syncModelPosition to store the new position in the model.
        this.nodeX = x;
        this.nodeY = y;
        // Copies the current params so width and height are kept. The view must already have
        // layout params, for example from updateLayout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getLayoutParams());
        params.leftMargin = x;
        params.topMargin = y;
        this.setLayoutParams(params);
        for (Link link : node.getLinks()) {
            if (link.getView() != null)
                link.getView().updateLayout();
            SharedPreferences preferences = G.getPreferences();
            // Unless moving by children, update the link once per child
            if (!preferences.getBoolean("move_by_children", false)) {
                for (int i = 0; i < getNode().children.size(); i++) {
                    if (link.getView() != null)
                        link.getView().updateLayout();
                }
            }
        }
    }

    /**
     * Inverse of the mapping in the constructor and updateLayout.
     */
    public void syncModelPosition() {
        this.node.setFontScale(viewport.screenToWorldX(nodeX));
        this.node.setLineScale(viewport.screenToWorldY(nodeY));
    }


}
