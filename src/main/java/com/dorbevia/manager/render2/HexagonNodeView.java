/*
 * Renders a topic as a hexagon with corners at its left and right, sized so the topic's note text
 * fits inside, and answers hit tests and edge anchor points for connectors. getNodeBounds measures
 * the text and derives radius and the six corner coordinates, and onMeasure calls it. onDraw
 * reuses those corners and that radius, so measuring must happen before drawing. onDraw then
 * measures the lines again and paints nested hexagons (an optional highlight, a border band and
 * the fill), the centred text, an optional icon above the text and a strip near the lower-left
 * corner handed to drawIcons.
 */
package com.dorbevia.manager.render2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import com.dorbevia.manager.model.Topic;
import com.dorbevia.manager.ui.ViewTransform;

public class HexagonNodeView extends BaseNodeView {

    /**
     * About 0.866 and 0.5; a corner at radius r lies r*COS_60 across and r*SIN_60 up or down from
     * the centre.
     */
    private static final double SIN_60 = Math.sin(Math.PI / 3);
    private static final double COS_60 = Math.cos(Math.PI / 3);
    private int radius;
    private Path path = new Path();
    /**
     * Corner coordinates relative to the view's top-left, filled by getNodeBounds: 0 is the right
     * corner, then upper right, upper left, left, lower left and lower right.
     */
    private int[] vertexX = new int[6];
    private int[] vertexY = new int[6];

    /**
     * Bounds of "K|p" set a floor on each line's ascent and descent; bounds of "e" set a floor on
     * the block's height and width, so an empty note still gets a size.
     */
    Rect metricsBounds = new Rect();
    Rect referenceBounds = new Rect();
    String[] lines;
    Rect[] lineBounds;
    /**
     * Slanted-corner insets set in onDraw: shifting a corner by pad*COS_60 across and pad*SIN_60
     * vertically moves it pad units toward the centre. At scale 1, textPad 5 gives 3 and 4 after
     * rounding.
     */
    private int outlineDx;
    private int outlineDy;
    private int gapDx;
    private int gapDy;

    public HexagonNodeView(final Context context, final Topic node, final ViewTransform viewport) {
        super(context, node, viewport);
    }

    @Override
    public boolean contains(final int x, final int y) {

        // Points outside the box between the side corners, or outside the band between the top and
        // bottom edges at r*SIN_60 from the centre, are rejected first.
        if (x < nodeX || x > nodeX + radius * 2) {
            return false;
        }

        if (y < nodeY + radius - radius * SIN_60) {
            return false;
        }

        if (y > nodeY + radius * 2 - (radius - radius * SIN_60)) {
            return false;
        }

        // What remains is the slanted edges: with dx and dy taken from the centre this requires
        // SIN_60*|dx| + COS_60*|dy| <= r*SIN_60, because 2*r*r*COS_60*SIN_60 equals r*r*SIN_60.
        // Radius 100: a corner gives exactly 0 and counts as inside, while dx 80 and dy 50 give
        // 8660 - 6928 - 2500 < 0 and count as outside.
        return ((radius * 2) * radius * COS_60 * SIN_60
                - radius * SIN_60 * Math.abs((nodeX + radius) - x)
                - radius * COS_60 * Math.abs((nodeY + radius) - y)) >= 0;

    }

    /*
     * Point on the hexagon's edge along the line from its centre towards (x, y).
     */
    @Override
    public Point getAnchorPoint(float x, float y) {
        // Offset from the centre of the hexagon
        x -= (nodeX + radius);
        y -= (nodeY + radius);
        // A target directly above or below has no finite slope, so the top or bottom edge point is
        // returned directly. A target at the centre falls through with a NaN slope, and because
        // Math.round(NaN) is 0, the centre itself comes back.
        if (x == 0 && y > 0) {
            // Straight below the centre
            return new Point(nodeX + radius, nodeY + radius + (int) Math.round(radius * SIN_60));
        } else if (x == 0 && y < 0) {
            // Straight above the centre
            return new Point(nodeX + radius, nodeY + radius - (int) Math.round(radius * SIN_60));
        }
        // Get slope and angle of line from origin to x,y
        double slope = y / x;
        // atan only spans -90 to 90 degrees; the next two steps turn it into a 0 to 2*PI angle,
        // with y pointing down the screen.
        double angle = Math.atan(slope);
        // Correct angle for quadrants 2 and 3
        if ((angle >= 0.0 && x < 0) || (angle < 0.0 && x < 0)) {
            angle = angle + Math.PI;
        }
        // Correct angle for quadrant 4
        if (angle < 0.0 && y < 0) {
            angle = angle + 2 * Math.PI;
        }
        // From 240 to 300 degrees the ray leaves through the top edge y = -r*SIN_60, so x =
        // -r*SIN_60/slope; from 60 to 120 degrees it leaves through the bottom edge at +r*SIN_60.
        if (angle > (4 * Math.PI) / 3 && angle <= (5 * Math.PI) / 3) {
            // Angle is in Area 2
            return new Point(nodeX + radius - (int) Math.round(radius * SIN_60 / slope),
                    nodeY + radius - (int) Math.round(radius * SIN_60));
        } else if (angle > (Math.PI) / 3 && angle <= (Math.PI * 2) / 3) {
            // Angle is in Area 1
            return new Point(nodeX + radius + (int) Math.round(radius * SIN_60 / slope),
                    nodeY + radius + (int) Math.round(radius * SIN_60));
        } else {
            // Calculate traction point
            double edgeSlope = SIN_60 / COS_60;
            // Each slanted edge is y = edgeSlope*x + edgeIntercept through a side corner, with slope
            // ±tan 60 and intercept ±2*radius*SIN_60 (sqrt(3)*radius).
            double edgeIntercept = radius * 2 * SIN_60;
            // The edges from the right corner down (0 to 60 degrees) and from the left corner up
            // (180 to 240) slope as -tan 60 in screen coordinates.
            if (angle <= Math.PI / 3 || (angle >= (Math.PI) && angle <= ((Math.PI * 4) / 3))) {
                // Angle is in Area 0 or Area 3A
                edgeSlope = edgeSlope * -1;
            }
            // Rays of 180 degrees or more that reach this point hit one of the two upper slanted
            // edges, whose lines cross x = 0 at -sqrt(3)*radius.
            if (angle >= Math.PI) {
                // Angle is in Area 3
                edgeIntercept = edgeIntercept * -1;
            }
            // Intersection of y = slope*x with that edge. Example radius 100, target straight
            // right: slope 0, edgeSlope -1.732, edgeIntercept 173.2, tX 100, which is corner 0.
            double tX = edgeIntercept / (slope - edgeSlope);
            return new Point(nodeX + radius + (int) Math.round(tX), nodeY + radius + (int) Math.round(slope * tX));
        }
    }

    @Override
    public Rect getNodeBounds() {
        final float scale = viewport.getScale();
        // set the height to fit the text and calculate width
        int textBlockHeight, halfTextWidth;
        // Trailing newlines are dropped so they add no lines; empty lines inside the note are kept
        // and measured as "e".
        lines = node.getNote().replaceAll("\n+$", "").split("\n");
        lineBounds = new Rect[lines.length];
        // Font size and textPad are floored at 1 so very small zoom levels still give positive
        // sizes.
        int fontSize = (int) (30 * scale);
        if (fontSize == 0) {
            fontSize = 1;
        }
        textPaint.setTextSize(fontSize);

        int textPad = Math.round(5 * scale);
        if (textPad == 0) {
            textPad = 1;
        }
        int highlightBoxPad = 0;

        // The extra pad applies only while focused, making room for the highlight ring that onDraw
        // paints.
        if (focused) {
            highlightBoxPad = textPad;
        }
        int lineSpacing = Math.round(3 * scale);
        int totalTextHeight = 0;
        int maxLineWidth = 0;
        textPaint.getTextBounds("K|p", 0, 3, metricsBounds);
        for (int i = 0; i < lineBounds.length; i++) {
            lineBounds[i] = new Rect();
            if (lines[i].equals("") || lines[i] == null) {
                textPaint.getTextBounds("e", 0, 1, lineBounds[i]);
            } else {
                textPaint.getTextBounds(lines[i], 0, lines[i].length(), lineBounds[i]);
            }
            // Comparing magnitudes widens each line's ascent and descent to those of "K|p", so
            // lines without tall or descending letters still get equal spacing.
            if (Math.abs(metricsBounds.bottom) > Math.abs(lineBounds[i].bottom)) {
                lineBounds[i].bottom = metricsBounds.bottom;
            }
            if (Math.abs(metricsBounds.top) > Math.abs(lineBounds[i].top)) {
                lineBounds[i].top = metricsBounds.top;
            }
            totalTextHeight += lineBounds[i].height();
            if (lineBounds[i].width() > maxLineWidth) {
                maxLineWidth = lineBounds[i].width();
            }
        }

        textPaint.getTextBounds("e", 0, 1, referenceBounds);

        if (totalTextHeight < referenceBounds.height())
            totalTextHeight = referenceBounds.height();
        if (referenceBounds.width() > maxLineWidth)
            maxLineWidth = referenceBounds.width();
        // Block height is the lines plus pads on both sides plus the gaps between lines;
        // halfTextWidth is half of the widest line plus pads.
        textBlockHeight = totalTextHeight + ((textPad * 2) + (highlightBoxPad * 2)) + ((lineBounds.length - 1) * lineSpacing);
        halfTextWidth = Math.round((((textPad * 2) + (highlightBoxPad * 2)) + Math.round(maxLineWidth)) / 2);
        // A text block of half-height h/2 fits when its corners touch the slanted edges, which at
        // that height lie h/2*COS_60/SIN_60 in from the side corners. Block height 60 and half
        // width 100 give round(17.3 + 100) = 117.
        radius = (int) Math.round(textBlockHeight * (COS_60 / SIN_60) / 2 + halfTextWidth);
        if (node.isImageVisible() && icon != null && (radius * SIN_60 - ((textBlockHeight) / 2)) < (Math.round(5 * scale) * 2) + Math.round(lineBounds[0].height())) {
            radius = (int) Math
                    .round((Math.round(lineBounds[0].height()) + (textBlockHeight / 2) + 10 * scale) / SIN_60);
        }
        // The six corners step 60 degrees around (radius, radius).
        vertexX[0] = radius * 2;
        vertexY[0] = radius;
        vertexX[1] = radius + (int) Math.round(radius * COS_60);
        vertexY[1] = radius - (int) Math.round(radius * SIN_60);
        vertexX[2] = Math.round(radius / 2);
        vertexY[2] = vertexY[1];
        vertexX[3] = 0;
        vertexY[3] = radius;
        vertexX[4] = vertexX[2];
        vertexY[4] = radius + (int) Math.round(radius * SIN_60);
        vertexX[5] = vertexX[1];
        vertexY[5] = vertexY[4];
        // Math.round(SIN_60) is 1, so nodeHeight is 2*radius like nodeWidth, and the top and
        // bottom edges sit radius*(1 - SIN_60) inside the view.
        nodeWidth = radius * 2;
        nodeHeight = radius * 2 * (int) Math.round(SIN_60);

        final Rect nodeBounds = new Rect();
        nodeBounds.set(0, 0, nodeWidth, nodeHeight);

        return nodeBounds;
    }

    @Override
    protected void onDraw(final Canvas canvas) {

        super.onDraw(canvas);

        // The text measurement below repeats getNodeBounds so lineBounds and totalTextHeight match
        // the current note and scale; radius and the corners come from the last measure.
        final float scale = viewport.getScale();
        textPaint.setTextSize(30 * scale);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Fill colour comes from node.getWidth() and border colour from node.getHeight().
        backgroundPaint.setColor(node.getWidth());
        backgroundPaint.setStyle(Paint.Style.FILL);
        borderPaint.setColor(node.getHeight());
        borderPaint.setStyle(Paint.Style.FILL);
        int totalTextHeight = 0;
        int maxLineWidth = 0;

        lines = node.getNote().replaceAll("\n+$", "").split("\n");
        lineBounds = new Rect[lines.length];
        int fontSize = (int) (30 * scale);
        if (fontSize == 0) {
            fontSize = 1;
        }
        textPaint.setTextSize(fontSize);

        int textPad = Math.round(5 * scale);
        if (textPad == 0) {
            textPad = 1;
        }
        int highlightBoxPad = (focused) ? textPad : 0;
        int lineSpacing = Math.round(3 * scale);

        textPaint.getTextBounds("K|p", 0, 3, metricsBounds);
        for (int i = 0; i < lineBounds.length; i++) {
            lineBounds[i] = new Rect();
            if (lines[i].equals("") || lines[i] == null) {
                textPaint.getTextBounds("e", 0, 1, lineBounds[i]);
            } else {
                textPaint.getTextBounds(lines[i], 0, lines[i].length(), lineBounds[i]);
            }
            if (Math.abs(metricsBounds.bottom) > Math.abs(lineBounds[i].bottom)) {
                lineBounds[i].bottom = metricsBounds.bottom;
            }
            if (Math.abs(metricsBounds.top) > Math.abs(lineBounds[i].top)) {
                lineBounds[i].top = metricsBounds.top;
            }
            totalTextHeight += lineBounds[i].height();
            if (lineBounds[i].width() > maxLineWidth) {
                maxLineWidth = lineBounds[i].width();
            }
        }

        textPaint.getTextBounds("e", 0, 1, referenceBounds);

        if (totalTextHeight < referenceBounds.height())
            totalTextHeight = referenceBounds.height();
        if (referenceBounds.width() > maxLineWidth)
            maxLineWidth = referenceBounds.width();

        // At scale 1 and unfocused, gapDx and gapDy are 0.
        outlineDx = (int) Math.round(textPad * COS_60);
        outlineDy = (int) Math.round(textPad * SIN_60);
        gapDx = (int) Math.round(highlightBoxPad * COS_60);
        gapDy = (int) Math.round(highlightBoxPad * SIN_60);

        // Order matters: each later hexagon is smaller and covers the middle of the earlier one,
        // leaving a highlight ring (only when focused), then a border band textPad wide, then the
        // fill.
        if (focused) {
            path.reset();
            path.moveTo(vertexX[0], vertexY[0]);
            path.lineTo(vertexX[1], vertexY[1]);
            path.lineTo(vertexX[2], vertexY[2]);
            path.lineTo(vertexX[3], vertexY[3]);
            path.lineTo(vertexX[4], vertexY[4]);
            path.lineTo(vertexX[5], vertexY[5]);
            path.lineTo(vertexX[0], vertexY[0]);
            canvas.drawPath(path, highlightPaint);
        }

        // Side corners move in by highlightBoxPad and the slanted corners by the matching gap
        // offsets, so the border sits just inside the highlight.
        path.reset();
        path.moveTo(vertexX[0] - highlightBoxPad, vertexY[0]);
        path.lineTo(vertexX[1] - gapDx, vertexY[1] + gapDy);
        path.lineTo(vertexX[2] + gapDx, vertexY[2] + gapDy);
        path.lineTo(vertexX[3] + highlightBoxPad, vertexY[3]);
        path.lineTo(vertexX[4] + gapDx, vertexY[4] - gapDy);
        path.lineTo(vertexX[5] - gapDx, vertexY[5] - gapDy);
        path.lineTo(vertexX[0] - highlightBoxPad, vertexY[0]);
        canvas.drawPath(path, borderPaint);

        path.reset();
        path.moveTo(vertexX[0] - highlightBoxPad - textPad, vertexY[0]);
        path.lineTo(vertexX[1] - gapDx - outlineDx, vertexY[1] + gapDy + outlineDy);
        path.lineTo(vertexX[2] + gapDx + outlineDx, vertexY[2] + gapDy + outlineDy);
        path.lineTo(vertexX[3] + highlightBoxPad + textPad, vertexY[3]);
        path.lineTo(vertexX[4] + gapDx + outlineDx, vertexY[4] - gapDy - outlineDy);
        path.lineTo(vertexX[5] - gapDx - outlineDx, vertexY[5] - gapDy - outlineDy);
        path.lineTo(vertexX[0] - highlightBoxPad - textPad, vertexY[0]);
        canvas.drawPath(path, backgroundPaint);

        // Dark text on bright fills, light text on dark fills
        if ((Color.red(node.getWidth()) * 299 + Color.green(node.getWidth()) * 587 + Color.blue(node.getWidth()) * 114) / 1000 > 100) {
            // The weights sum to 1000, so brightness runs from 0 to 255. Pure yellow gives 225
            // and black text; pure blue gives 29 and white text.
            textPaint.setColor(Color.BLACK);
        } else {
            textPaint.setColor(Color.WHITE);
        }

        int textHeight = 0;
        // Only half of the line spacing is counted, with integer division: 3 lines at spacing 3
        // with 90 px of text give 93, and the block starts 46 px above the centre.
        textHeight = Math.round((lineBounds.length - 1) * lineSpacing / 2 + totalTextHeight);
        int top = radius - textHeight / 2;

        // Draw each line centred horizontally, one below the other
        for (int i = 0; i < lines.length; i++) {
            // Stepping down by |top| puts the baseline below the line's ascent; after drawing,
            // bottom plus lineSpacing moves to the next line.
            top = top + Math.abs(lineBounds[i].top);
            lines[i] = lines[i].trim();
            int left = 0;

            // With centre alignment, a negative left bearing is offset by moving the x that many
            // pixels right.
            if (lineBounds[i].left < 0) {
                left = lineBounds[i].left;
            }
            canvas.drawText(lines[i], radius - left, top, textPaint);
            top = top + lineBounds[i].bottom + lineSpacing;
        }

        if (node.isImageVisible() && icon != null) {
            final int imageSize = Math.round(lineBounds[0].height());
            int left = Math.round(radius - imageSize / 2);
            // The icon is as tall and wide as the first line, centred horizontally and vertically
            // between the top edge at radius - r*SIN_60 and the text top at radius - textHeight/2.
            int iconTop = (int) Math.round(radius - radius * SIN_60 + (radius * SIN_60 - textHeight / 2) / 2 - imageSize / 2);
            final Rect r = new Rect(left, iconTop, left + imageSize, iconTop + imageSize);
            canvas.drawBitmap(icon, null, r, null);
        }
        if (node.isVisible()) {
            // The strip starts at the lower-left corner, 3.5*textPad plus half the highlight pad
            // above it, and spans round(0.5*scale) + 3*textPad across. At scale 1 and unfocused
            // that is 18 px up and 16 px wide.
            final int startX = vertexX[4];
            final int startY = vertexY[4] - textPad * 3 - Math.round(textPad / 2.0f) - Math.round(highlightBoxPad / 2.0f);
            final int endX = startX + Math.round(0.5f * scale) + textPad * 3;
            drawIcons(canvas, startX, startY, endX, startY, textPad * 3);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getNodeBounds also fills radius and the corner arrays that onDraw reads.
        final Rect bounds = getNodeBounds();
        setMeasuredDimension(bounds.right, bounds.bottom);
    }

}
