/*
 * Draws one link between two topic views as a straight or curved stroke inside its own small view,
 * and tests whether a touch point lies close to that stroke. updateEndpoints asks each node view
 * for the point on its outline that faces the other node's centre. updateLayout or
 * getRelativeLayoutParams then size and place the view over the box spanned by those two anchors,
 * and onMeasure, onDraw and isNear reuse the stored coordinates. Anchors are recomputed only in
 * those two layout methods, so one of them must run after nodes move and before the view measures,
 * draws or hit-tests.
 */
package com.dorbevia.manager.render2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;
import android.widget.RelativeLayout;
import com.dorbevia.manager.model.Link;
import com.dorbevia.manager.model.LinkShape;
import com.dorbevia.manager.ui.ViewTransform;

public class ConnectorView extends View {
    int strokeWidth;
    /**
     * halfStroke is shared: updateLayout and getRelativeLayoutParams store
     * round(strokeFactor*scale), and onMeasure overwrites it with half that; strokeWidth is set
     * only by onMeasure.
     */
    int halfStroke;
    Point endPoint;
    Point startPoint;
    /**
     * Anchor coordinates in the parent's pixel space, written only by updateEndpoints; sizes, path
     * branches and the hit test all read them.
     */
    private int endY;
    private int endX;
    private int startX;
    private int startY;
    int width;
    int height;
    int minX;
    int minY;
    int maxX;
    int maxY;
    /**
     * 4 for parent-child links and 2 otherwise, fixed in the constructor and multiplied by the map
     * scale for stroke width and padding.
     */
    private int strokeFactor;
    /**
     * These values, and projX through distance below, are written by isNear on each call and read
     * nowhere else in this class.
     */
    float relX;
    float relY;
    float slope;
    float intercept;
    /**
     * Centres of the two node views, each used as the target the opposite anchor faces.
     */
    float startCenterX;
    float startCenterY;
    float endCenterX;
    float endCenterY;
    float projX;
    float projY;
    double distance;

    private ViewTransform mapView;
    private Link line;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    Path path = new Path();

    public ConnectorView(final Context context, final Link line, final ViewTransform mapView) {
        super(context);
        this.line = line;
        this.mapView = mapView;
        paint.setStyle(Paint.Style.STROKE);
        strokeFactor = line.isParentChild() ? 4 : 2;
    }

    private void drawStraight(final Canvas canvas, final int edgePadding) {
        // Both coordinates rising together or falling together means the link runs top-left to
        // bottom-right in the view; otherwise, including when the anchors share an x or a y, it
        // runs bottom-left to top-right.
        if (startX > endX && startY > endY || endX > startX && endY > startY) {
            path.reset();
            // edgePadding equals onMeasure's halfStroke, so both ends stay inside the
            // width+4*halfStroke box. Scale 1, factor 2: padding 1, and a 100x50 span goes from
            // (1,1) to (103,53) in a 104x54 view.
            path.moveTo(edgePadding, edgePadding);
            path.lineTo(width + 3 * edgePadding, 3 * edgePadding + height);
        } else {
            path.reset();
            path.moveTo(edgePadding, height + 3 * edgePadding);
            path.lineTo(width + edgePadding * 3, edgePadding);
        }
        canvas.drawPath(path, paint);
    }

    private void drawCurved(final Canvas canvas, final int edgePadding) {
        if (startX > endX && startY > endY || endX > startX && endY > startY) {
            path.reset();
            path.moveTo(edgePadding, edgePadding);
            // Control points sit at a quarter and three quarters of the width, both at mid-height,
            // bending the link into an S between the ends drawStraight uses. width/4 and height/2
            // are integer divisions before Math.round, so width 10 gives 2.
            path.cubicTo(edgePadding + Math.round(width / 4), edgePadding + Math.round(height / 2), 2 * edgePadding
                    + Math.round(width * 3 / 4), 2 * edgePadding + Math.round(height / 2), 3 * edgePadding + width, 3 * edgePadding + height);
        } else {
            path.reset();
            path.moveTo(edgePadding, height + 3 * edgePadding);
            path.cubicTo(edgePadding + Math.round(width / 4), edgePadding + Math.round(height / 2), 2 * edgePadding
                            + Math.round(width * 3 / 4), 2 * edgePadding + Math.round(height / 2),
                    edgePadding * 3 + width, edgePadding);
        }
        canvas.drawPath(path, paint);
    }

    /**
     * Apply the line's colour, dash style and stroke width to the Paint used for rendering.
     * DashPathEffect intervals are scaled by the current map scale.
     */
    private void applyStrokeStyle() {
        // Colour is taken from getLineWidth; stroke width follows zoom, so a parent-child link at
        // scale 1.5 is 6 px wide.
        paint.setColor(line.getLineWidth());
        paint.setStrokeWidth(strokeFactor * mapView.getScale());
        switch (line.getDashStyle()) {
            case ROUND_DOTS:
                // Short dots with round caps separated by longer gaps.
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setPathEffect(new DashPathEffect(new float[]{2 * mapView.getScale(), 7 * mapView.getScale()}, 0));
                break;
            case SQUARE_DOTS:
                // Equal-length square segments — dash and gap are both proportional to strokeFactor.
                paint.setStrokeCap(Paint.Cap.BUTT);
                paint.setPathEffect(new DashPathEffect(new float[]{strokeFactor * mapView.getScale(), strokeFactor * mapView.getScale()}, 0));
                break;
            case DASHES:
                paint.setStrokeCap(Paint.Cap.BUTT);
                paint.setPathEffect(new DashPathEffect(new float[]{10 * mapView.getScale(), 7 * mapView.getScale()}, 0));
                break;
            case DASHES_DOTS:
                paint.setStrokeCap(Paint.Cap.BUTT);
                // Four intervals repeat: long dash, gap, short dash, gap.
                paint.setPathEffect(new DashPathEffect(new float[]{12 * mapView.getScale(), 7 * mapView.getScale(),
                        4 * mapView.getScale(), 7 * mapView.getScale()}, 0));
                break;
            default:
                // No dash pattern.
                paint.setStrokeCap(Paint.Cap.BUTT);
                paint.setPathEffect(null);
                break;
        }
    }

    private void updateEndpoints() {
        // Centre is the top-left plus half the size, in float so an odd width keeps its half
        // pixel.
        endCenterX = line.getEndNode().getView().getNodeX() + line.getEndNode().getView().getNodeWidth() / 2f;
        endCenterY = line.getEndNode().getView().getNodeY() + line.getEndNode().getView().getNodeHeight() / 2f;
        startCenterX = line.getStartNode().getView().getNodeX() + line.getStartNode().getView().getNodeWidth() / 2f;
        startCenterY = line.getStartNode().getView().getNodeY() + line.getStartNode().getView().getNodeHeight() / 2f;
        // Each anchor aims at the other node's centre rather than its anchor, so the two lookups
        // do not depend on each other.
        startPoint = line.getStartNode().getView().getAnchorPoint(endCenterX, endCenterY);
        startX = startPoint.x;
        startY = startPoint.y;
        endPoint = line.getEndNode().getView().getAnchorPoint(startCenterX, startCenterY);
        endX = endPoint.x;
        endY = endPoint.y;
    }

    public boolean isNear(final int x, final int y) {
        float projX;
        float projY;
        // The test works relative to the top-left of the anchors' bounding box, where the link
        // runs either from (0,0) to (w,h) or from (0,h) to (w,0).
        minX = Math.min(startX, endX);
        minY = Math.min(startY, endY);
        maxX = Math.max(startX, endX);
        maxY = Math.max(startY, endY);
        if (startX > endX && startY > endY || endX > startX && endY > startY) {
            slope = (float) (maxY - minY) / (float) (maxX - minX);
            intercept = 0f;
        } else {
            // Falling case: the line from (0,h) to (w,0) has slope -h/w and intercept h; a 100x50
            // box gives -0.5 and 50.
            slope = (float) (maxY - minY) / (float) (minX - maxX);
            intercept = maxY - minY;
        }
        relX = x - minX;
        relY = y - minY;
        // projX and projY are the horizontal and vertical offsets to the line; the perpendicular
        // distance is their product over their hypotenuse. Line y = x, point (0,10): both offsets
        // -10, distance 100/sqrt(200), about 7.07. For a horizontal line (slope 0) projX is
        // infinite or NaN, and for a vertical one projY is, so the other offset is the distance.
        projX = ((intercept - relY) / slope) + relX;
        projY = (slope * relX) + intercept - relY;
        this.projX = projX;
        this.projY = projY;
        if (Float.isInfinite(projX) || Float.isNaN(projX)) {
            distance = Math.abs(projY);
        } else if (Float.isInfinite(projY) || Float.isNaN(projY)) {
            distance = Math.abs(projX);
        } else {
            distance = Math.abs(projX * projY) / Math.sqrt(projX * projX + projY * projY);
        }
        // The distance is truncated to whole pixels and passed through mapView.pxToDp, and a
        // result of exactly 16 still counts as near.
        return mapView.pxToDp((int) distance) <= 16;
    }

    public void updateLayout() {
        updateEndpoints();
        // Margins pull back by the full scaled stroke factor, not by half; scale 1 and factor 2
        // shift the view 2 px up and left.
        halfStroke = Math.round(strokeFactor * mapView.getScale());
        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Math.abs(startX - endX), Math.abs(startY - endY));
        lp.topMargin = Math.min(startY, endY) - halfStroke;
        lp.leftMargin = Math.min(startX, endX) - halfStroke;
        setLayoutParams(lp);
    }


    public Link getLine() {
        return line;
    }

    public RelativeLayout.LayoutParams getRelativeLayoutParams() {
        // Same computation as updateLayout, but the params are returned for the caller to apply
        // instead of being set on this view.
        updateEndpoints();
        halfStroke = Math.round(strokeFactor * mapView.getScale());
        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                Math.abs(startX - endX), Math.abs(startY - endY));
        lp.leftMargin = Math.min(startX, endX) - halfStroke;
        lp.topMargin = Math.min(startY, endY) - halfStroke;
        return lp;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        applyStrokeStyle();

        width = Math.abs(startX - endX);
        height = Math.abs(startY - endY);

        // Matches onMeasure's halfStroke, so the path lands inside the measured bounds.
        final int edgePadding = Math.round((strokeFactor * mapView.getScale()) / 2.0f);

        // Nothing is drawn when either anchor falls inside the opposite node, so overlapping nodes
        // get no connector.
        if (line.getEndNode().getView().contains(startX, startY) || line.getStartNode().getView().contains(endX, endY)) {
            return;
        }

        // Any shape other than STRAIGHT is drawn curved.
        if (line.getShape() == LinkShape.STRAIGHT) {
            drawStraight(canvas, edgePadding);
        } else {
            drawCurved(canvas, edgePadding);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        width = Math.abs(startX - endX);
        height = Math.abs(startY - endY);
        // A span thinner than one stroke, such as a level link with height 0, is widened to
        // strokeWidth; scale 1 and factor 4 give strokeWidth 4, halfStroke 2 and a measured height
        // of 12. The measure specs are not read.
        strokeWidth = Math.round(strokeFactor * mapView.getScale());
        halfStroke = Math.round((strokeFactor * mapView.getScale()) / 2.0f);
        if (width < strokeWidth) {
            width = strokeWidth;
        }
        if (height < strokeWidth) {
            height = strokeWidth;
        }
        setMeasuredDimension(width + 4 * halfStroke, height + 4 * halfStroke);
    }

    /**
     * Only the link is replaced; strokeFactor keeps the value from the constructor's link, and no
     * layout or redraw is requested.
     */
    public void setLine(final Link line) {
        this.line = line;
    }
}
