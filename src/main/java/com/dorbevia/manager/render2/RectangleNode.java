/*
 * Lays out, hit tests and draws a topic as a rounded box holding the note text and an optional
 * icon. getNodeBounds measures the lines, stores nodeWidth and nodeHeight and returns a rect at
 * the origin for onMeasure. onDraw repeats that measuring and draws highlight, accent and fill
 * layers, each inset from the one before, then the icon, the text and the state icons. contains
 * and getAnchorPoint read nodeX, nodeY and the stored size, so they reflect the last getNodeBounds
 * call.
 */
package com.dorbevia.manager.render2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import com.dorbevia.manager.model.Topic;
import com.dorbevia.manager.ui.ViewTransform;

/**
 * Node drawn as a rounded box around the text, with an optional icon to the left of the text.
 */
public class RectangleNode extends BaseNodeView {

    /**
     * Bounds of the sample string. Every line is stretched to at least its top and bottom, so all
     * lines share one height.
     */
    Rect referenceBounds;
    Rect[] lineBounds;
    String[] lines;
    /**
     * Bounds of one "e", the minimum text size, which an empty note still takes up.
     */
    Rect emptyTextBounds;

    public RectangleNode(Context context, Topic topic, ViewTransform viewport) {
        super(context, topic, viewport);
        referenceBounds = new Rect();
        emptyTextBounds = new Rect();
    }

    @Override
    public boolean contains(int x, int y) {
        // Inclusive on all four edges. The rounded corners are not cut out.
        return x >= nodeX && x <= (nodeX + nodeWidth) && y >= nodeY && y <= (nodeY + nodeHeight);
    }

    /**
     * Returns where the line from the box centre towards the focus crosses the outline, pulled
     * onto the corner arc when it lands inside a rounded corner.
     */
    @Override
    public Point getAnchorPoint(float focusX, float focusY) {
        float centerX = nodeX + nodeWidth / 2f;
        float centerY = nodeY + nodeHeight / 2f;

        int offsetX;
        int offsetY;

        // Compares the centre-to-focus slope with the box diagonal. A steeper line exits through
        // the top or bottom, otherwise through a side. A vertical line gives a float Infinity here
        // and takes the top/bottom branch. Example: a 100x40 box at 0,0 with the focus at (250,60)
        // gives 0.2 < 0.4, so offsetX = 50, offsetY = round(40 * 50 / 200) = 10, and the anchor
        // is (100,30).
        if (Math.abs(centerY - focusY) / Math.abs(centerX - focusX) > nodeHeight / (float) nodeWidth) {

            // For a top or bottom exit, the half height is scaled by run over rise to get the
            // horizontal offset.
            offsetY = Math.round(nodeHeight / 2f);
            // offsetY is promoted to float here, so the ratio is not cut off by integer division.
            offsetX = Math.round(Math.abs(centerX - focusX) * (offsetY / Math.abs(centerY - focusY)));
        } else {
            offsetX = Math.round(nodeWidth / 2f);
            // A focus exactly at the centre makes the earlier comparison NaN, which is false, so
            // it lands here. Math.round turns the NaN product into 0, and the anchor becomes the
            // midpoint of the right edge.
            offsetY = Math.round(Math.abs(centerY - focusY) * (offsetX / Math.abs(centerX - focusX)));
        }

        int anchorX = Math.round(centerX);
        // The offsets are magnitudes. Which side of the centre the focus lies on sets their sign.
        anchorX = centerX > focusX ? anchorX - offsetX : anchorX + offsetX;

        int anchorY = Math.round(centerY);
        anchorY = centerY > focusY ? anchorY - offsetY : anchorY + offsetY;

        // Same radius as the accent box corners in onDraw, so the anchor lands on the drawn curve.
        int r = Math.round(3 * viewport.getScale());

        double c1x;
        double c1y;

        // Pick the centre of the rounded corner the anchor falls into
        if (anchorX < nodeX + r && anchorY < nodeY + r) {
            c1x = nodeX + r;
            c1y = nodeY + r;
        } else if (anchorX < nodeX + r && anchorY > nodeY + nodeHeight - r) {
            c1x = nodeX + r;
            c1y = nodeY + nodeHeight - r;
        } else if (anchorX > nodeX + nodeWidth - r && anchorY < nodeY + r) {
            c1x = nodeX + nodeWidth - r;
            c1y = nodeY + r;
        } else if (anchorX > nodeX + nodeWidth - r && anchorY > nodeY + nodeHeight - r) {
            c1x = nodeX + nodeWidth - r;
            c1y = nodeY + nodeHeight - r;
        } else {
            // An anchor outside the four corner squares is already on a straight edge and is
            // returned as it is.
            return new Point(anchorX, anchorY);
        }

        double dx = focusX - anchorX;
        double dy = focusY - anchorY;

        // d is the distance from the anchor to the focus, and ux and uy make the direction a unit
        // vector.
        double d = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));

        double ux = dx / d;
        double uy = dy / d;

        // Move the anchor along the line towards the focus until it meets the corner arc
        double k = ux * (c1x - anchorX) + uy * (c1y - anchorY);

        // k is the signed distance along the unit direction to the foot of the perpendicular from
        // the corner centre. root is half the chord the line cuts from the circle, so k + root is
        // the crossing on the focus side.
        double root = r * r - Math.pow(Math.sqrt(Math.pow(anchorX + k * ux - c1x, 2) + Math.pow(anchorY + k * uy - c1y, 2)), 2);

        root = Math.sqrt(root);
        // When the line misses the circle, the square root of the negative value is NaN. The
        // anchor then stops at the foot of the perpendicular, the point on the line closest to the
        // arc.
        if (Double.isNaN(root)) {
            root = 0;
        }

        k += root;

        // c1x and c1y are reused to hold the moved point before it is rounded.
        c1x = anchorX + k * ux;
        c1y = anchorY + k * uy;

        anchorX = (int) Math.round(c1x);
        anchorY = (int) Math.round(c1y);

        return new Point(anchorX, anchorY);
    }



    /**
     * The rect from getNodeBounds starts at 0,0, so right and bottom are its width and height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Rect bounds = getNodeBounds();
        setMeasuredDimension(bounds.right, bounds.bottom);
    }

    /**
     * The text measuring repeats getNodeBounds step for step. The two must stay the same or the
     * drawing will not fit the measured view.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float scale = viewport.getScale();

        // This size is replaced below by the truncated size, floored at 1, that getNodeBounds also
        // uses.
        textPaint.setTextSize(30 * scale);

        // The fill takes the int from node.getWidth() and the accent border the int from
        // node.getHeight(). The text colour test later reads the fill value.
        backgroundPaint.setColor(node.getWidth());
        borderPaint.setColor(node.getHeight());

        // Trailing newlines are dropped before splitting, so blank lines at the end of a note add
        // no height.
        lines = node.getNote().replaceAll("\n+$", "").split("\n");
        lineBounds = new Rect[lines.length];
        float totalTextHeight = 0;
        float maxLineWidth = 0;

        int fontSize = (int) (scale * 30);
        if (fontSize == 0) {
            fontSize = 1;
        }

        textPaint.setTextSize(fontSize);

        textPaint.getTextBounds("K|p", 0, 3, referenceBounds);

        for (int i = 0; i < lineBounds.length; i++) {
            lineBounds[i] = new Rect();
            // Blank lines are measured as one "e" so they keep a line of height.
            if (lines[i].equals("") || lines[i] == null) {
                textPaint.getTextBounds("e", 0, 1, lineBounds[i]);
            } else {
                textPaint.getTextBounds(lines[i], 0, lines[i].length(), lineBounds[i]);
            }

            // Ensure text blocks line up vertically
            if (Math.abs(referenceBounds.bottom) > Math.abs(lineBounds[i].bottom)) {
                lineBounds[i].bottom = referenceBounds.bottom;
            }

            if (Math.abs(referenceBounds.top) > Math.abs(lineBounds[i].top)) {
                lineBounds[i].top = referenceBounds.top;
            }

            totalTextHeight += lineBounds[i].height();

            if (lineBounds[i].width() > maxLineWidth) {
                maxLineWidth = lineBounds[i].width();
            }
        }

        // Set minimum text height and text width
        textPaint.getTextBounds("e", 0, 1, emptyTextBounds);

        if (totalTextHeight < emptyTextBounds.height()) {
            totalTextHeight = emptyTextBounds.height();
        }

        if (emptyTextBounds.width() > maxLineWidth) {
            maxLineWidth = emptyTextBounds.width();
        }

        int focusCornerRadius;
        int padding = Math.round(5 * scale);
        if (padding == 0) {
            padding = 1;
        }
        int margin = Math.round(10 * scale);
        int lineSpace = Math.round(2f * scale);
        int shadowOffset = focused ? padding : 0;

        // This box excludes the focus ring. getNodeBounds adds twice shadowOffset, so the view is
        // this box plus the ring on each side.
        int boxHeight = ((padding * 2) + (margin * 2)
                + Math.round(totalTextHeight) + (lineSpace * (lineBounds.length - 1)));
        int boxWidth = ((padding * 2) + (margin * 2)
                + Math.round(maxLineWidth));
        int imageSpacing = Math.round(5 * scale);

        if (node.isImageVisible() && icon != null) {
            // The icon slot is a square of first-line height plus imageSpacing, added once to the
            // box width.
            boxWidth = boxWidth + imageSpacing + Math.round(lineBounds[0].height());
        }

        final int cornerRadius = Math.round(3 * scale);

        int dx = 0;
        int dy = 0;
        // strokeWidth also serves as the corner radius of the fill and as the gap between the two
        // state icons.
        int strokeWidth = Math.round(1 * scale);

        // The highlight fills box and ring. The accent box is drawn over it offset by
        // shadowOffset, then the outline inset by padding, leaving rings of the earlier colours.
        if (focused) {
            focusCornerRadius = Math.round(5 * scale);
            // The highlight covers the box and the ring on both sides, matching the view size that
            // getNodeBounds gives when focused.
            RectF rect = new RectF(dx, dy, boxWidth + (shadowOffset * 2), boxHeight + (shadowOffset * 2));
            canvas.drawRoundRect(rect, focusCornerRadius, focusCornerRadius, highlightPaint);
        }

        dx = dy = shadowOffset;
        RectF rect = new RectF(dx, dy, dx + boxWidth, dy + boxHeight);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, borderPaint);


        dx = padding + shadowOffset;
        dy = padding + shadowOffset;
        // The fill is inset by padding on every side, so the accent shows as a border padding
        // wide.
        rect = new RectF(dx, dy, dx + boxWidth - (padding * 2), dy + boxHeight - (padding * 2));
        canvas.drawRoundRect(rect, strokeWidth, strokeWidth, backgroundPaint);

        int imageX = 0;
        int imageY = 0;

        if (node.isImageVisible()) {
            if (icon != null) {
                imageX = padding + margin + shadowOffset;
                // Example at scale 1, not focused, one 40-pixel line: boxHeight is 70, so imageY =
                // round((70 - 10 - 40) / 2) + 5 = 15. The icon spans 15 to 55, centred on the
                // fill's middle at 35.
                imageY = Math.round((boxHeight - (padding * 2) - lineBounds[0].height()) / 2f) + padding + shadowOffset;
                int size = Math.round(lineBounds[0].height());

                canvas.drawBitmap(icon, null, new Rect(imageX, imageY,
                        imageX + size,
                        imageY + size), null);
            }
        }

        // Weighted brightness of the inner colour on a 0-255 scale. Values above 100 get black
        // text, otherwise white.
        if ((((Color.red(node.getWidth()) * 299) + (Color.green(node.getWidth()) * 587) + (Color.blue(node.getWidth()) * 114)) / 1000) > 100) {
            textPaint.setColor(Color.BLACK);
        } else {
            textPaint.setColor(Color.WHITE);
        }

        // When the image is shown, the text starts after the icon slot (first line height) and its
        // spacing.
        int tx = padding + margin + shadowOffset;
        if (node.isImageVisible() && icon != null) {
            tx = tx + imageSpacing + Math.round(lineBounds[0].height());
        }

        // The first line starts below the padding and the margin, inside the fill.
        int ty = padding + margin + shadowOffset;
        for (int i = 0; i < lines.length; i++) {
            // drawText takes a baseline, so the ascent abs(top) is added to the line's top.
            int pos = ty + Math.abs(lineBounds[i].top);
            // The trim only affects drawing. Widths were measured on the untrimmed line.
            lines[i] = lines[i].trim();

            // A negative left bearing would draw glyphs left of tx, so subtracting it moves them
            // back.
            canvas.drawText(lines[i], tx - (lineBounds[i].left < 0 ? lineBounds[i].left : 0), pos, textPaint);

            // The next line starts below this line's descent plus the line gap.
            ty = pos + lineBounds[i].bottom + lineSpace;
        }

        if (node.isVisible()) {
            int scalePadding = (padding * 3);
            // The icons go in the top-left corner, just inside the focus ring.
            int icon1X = shadowOffset + (padding / 2);
            // The second icon starts one stroke width after the first, whose width is
            // scalePadding.
            int icon2X = strokeWidth + icon1X + scalePadding;
            // Reusing icon1X for y keeps the row as far from the top as from the left.
            int iconY = icon1X;
            drawIcons(canvas, icon1X, iconY, icon2X, iconY, scalePadding);
        }
    }

    /**
     * Sets nodeWidth and nodeHeight, which contains and getAnchorPoint read. Example at scale 1,
     * focused (padding 5, margin 10, ring 5), with a single line of 100x40 text: 10 + 20 + 10 +
     * 100 = 140 wide and 10 + 20 + 10 + 40 = 80 tall.
     */
    @Override
    public Rect getNodeBounds() {
        float scale = viewport.getScale();

        // The lines are split and measured the same way as in onDraw, so the two sizes agree.
        lines = node.getNote().replaceAll("\n+$", "").split("\n");
        lineBounds = new Rect[lines.length];
        float totalTextHeight = 0;
        float maxLineWidth = 0;

        // Truncated to a whole size. Below a scale of 1/30 it would be 0, so it is held at 1.
        int fontSize = (int) (scale * 30);
        if (fontSize == 0) {
            fontSize = 1;
        }

        textPaint.setTextSize(fontSize);

        textPaint.getTextBounds("K|p", 0, 3, referenceBounds);

        for (int i = 0; i < lineBounds.length; i++) {
            lineBounds[i] = new Rect();
            if (lines[i].equals("") || lines[i] == null) {
                textPaint.getTextBounds("e", 0, 1, lineBounds[i]);
            } else {
                textPaint.getTextBounds(lines[i], 0, lines[i].length(), lineBounds[i]);
            }

            // Ensure text blocks line up vertically
            if (Math.abs(referenceBounds.bottom) > Math.abs(lineBounds[i].bottom)) {
                lineBounds[i].bottom = referenceBounds.bottom;
            }

            if (Math.abs(referenceBounds.top) > Math.abs(lineBounds[i].top)) {
                lineBounds[i].top = referenceBounds.top;
            }

            totalTextHeight += lineBounds[i].height();

            if (lineBounds[i].width() > maxLineWidth) {
                maxLineWidth = lineBounds[i].width();
            }
        }

        // Set minimum text height and text width
        textPaint.getTextBounds("e", 0, 1, emptyTextBounds);

        if (totalTextHeight < emptyTextBounds.height()) {
            totalTextHeight = emptyTextBounds.height();
        }

        if (emptyTextBounds.width() > maxLineWidth) {
            maxLineWidth = emptyTextBounds.width();
        }

        int padding = Math.round(5 * scale);
        if (padding == 0) {
            padding = 1;
        }
        int margin = Math.round(10 * scale);
        int lineSpace = Math.round(2f * scale);
        // The focus ring is read from the current focus state, so a change in focus needs a new
        // measure before the view grows or shrinks.
        int shadowOffset = focused ? padding : 0;

        int boxHeight = ((padding * 2) + (margin * 2) + (shadowOffset * 2)
                + Math.round(totalTextHeight) + (lineSpace * (lineBounds.length - 1)));
        int boxWidth = ((padding * 2) + (margin * 2) + (shadowOffset * 2)
                + Math.round(maxLineWidth));
        int imageSpacing = Math.round(5 * scale);

        if (node.isImageVisible()) {
            if (icon != null) {
                // The same icon slot width as in onDraw: the first line's height plus
                // imageSpacing.
                boxWidth = boxWidth + imageSpacing + Math.round(lineBounds[0].height());
            }
        }

        nodeWidth = boxWidth;
        nodeHeight = boxHeight;
        Rect rect = new Rect();
        // The rect starts at the origin, so its right and bottom are the width and height that
        // onMeasure reads.
        rect.set(0, 0, boxWidth, boxHeight);
        return rect;
    }
}
