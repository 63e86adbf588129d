/*
 * Lays out and draws a topic as a circle. getNodeBounds splits the note into lines, measures them,
 * fixes the diameter and stores nodeWidth, nodeHeight and the text metrics in fields. onMeasure
 * and onDraw both call it first, so drawing always uses the current sizes and focus state.
 * contains and getAnchorPoint then read nodeX, nodeY and nodeWidth for hit tests and connector
 * ends. The focus ring widens the square view by shadowOffset on every side, and every drawing
 * coordinate is shifted by it.
 */
package com.dorbevia.manager.render2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import com.dorbevia.manager.model.Topic;
import com.dorbevia.manager.ui.ViewTransform;

/**
 * Node drawn as a circle around the text block and optional icon. The diameter is the larger side
 * of the text box plus the same margins EllipseNode uses.
 */
public class CircleNode extends BaseNodeView {
    /**
     * Bounds of the sample string. Every line's top and bottom are stretched to at least these, so
     * all lines get the same height.
     */
    Rect referenceBounds;
    Rect[] lineBounds;
    String[] lines;
    /**
     * Bounds of a single "e", the smallest text height and width the circle is sized for.
     */
    Rect emptyTextBounds;
    float totalTextHeight;
    float maxLineWidth;
    float scale;
    int padding;
    int lineSpace;
    int shadowOffset;
    float iconGap;
    /**
     * All line heights plus the gaps between lines. textWidth is the widest line plus the icon
     * slot when an icon shows.
     */
    double textHeight;
    double textWidth;
    /**
     * Inner circle diameter, without the padding ring or the focus ring.
     */
    int diameter;

    public CircleNode(Context context, Topic topic, ViewTransform viewport) {
        super(context, topic, viewport);
        referenceBounds = new Rect();
        emptyTextBounds = new Rect();
    }

    @Override
    public boolean contains(int x, int y) {
        // Points on the rim count as inside.
        double r = nodeWidth / 2.0;
        // r is half the whole view, so the padding ring and any focus ring count as part of the
        // circle.
        double dx = x - (nodeX + r);
        double dy = y - (nodeY + r);
        return dx * dx + dy * dy <= r * r;
    }

    /**
     * Returns where the line from the node centre towards the focus leaves the circle, rounded to
     * whole pixels. It reads the current nodeX, nodeY and nodeWidth.
     */
    @Override
    public Point getAnchorPoint(float focusX, float focusY) {
        float r = nodeWidth / 2f;
        float centerX = nodeX + r;
        float centerY = nodeY + r;
        double distance = Math.hypot(focusX - centerX, focusY - centerY);
        // A focus at the centre gives no direction and a zero divisor, so the centre itself is
        // returned.
        if (distance == 0) {
            return new Point(Math.round(centerX), Math.round(centerY));
        }
        // Example: radius 75 centred at (75,75) with the focus at (375,475) gives distance 500, so
        // the anchor is (75 + 300·75/500, 75 + 400·75/500) = (120,135).
        return new Point((int) Math.round(centerX + (focusX - centerX) * r / distance),
                (int) Math.round(centerY + (focusY - centerY) * r / distance));
    }

    /**
     * The rect from getNodeBounds starts at 0,0, so right and bottom are its width and height. The
     * call also refreshes nodeWidth and nodeHeight.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Rect bounds = getNodeBounds();
        setMeasuredDimension(bounds.right, bounds.bottom);
    }

    /**
     * Measures again through getNodeBounds, so the drawing always fits the measured view.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        getNodeBounds();

        // The inner circle takes the colour from node.getWidth() and the outer ring the one from
        // node.getHeight(). The text colour below is chosen from the former.
        backgroundPaint.setColor(node.getWidth());
        borderPaint.setColor(node.getHeight());

        // outer is the inner radius plus padding, so the accent circle shows as a padding-wide
        // ring. The highlight reaches shadowOffset further, out to the view edge, and every circle
        // is centred at nodeWidth / 2.
        float outer = diameter / 2f + padding;
        if (focused) {
            canvas.drawCircle(outer + shadowOffset, outer + shadowOffset, outer + shadowOffset, highlightPaint);
        }
        canvas.drawCircle(outer + shadowOffset, outer + shadowOffset, outer, borderPaint);
        canvas.drawCircle(outer + shadowOffset, outer + shadowOffset, diameter / 2f, backgroundPaint);

        // Centres the text block, icon slot included, horizontally in the circle. After an icon is
        // drawn, imageX moves right by the icon size and the gap.
        int imageX = (int) Math.round((diameter - textWidth) / 2) + padding + shadowOffset;

        if (node.isImageVisible() && icon != null) {
            // The icon is a square as tall as the first line and is centred vertically in the
            // circle.
            int imageY = Math.round((diameter - lineBounds[0].height()) / 2f) + padding + shadowOffset;
            int size = Math.round(lineBounds[0].height());
            canvas.drawBitmap(icon, null, new Rect(imageX, imageY, imageX + size, imageY + size), null);
            imageX = imageX + Math.round(iconGap) + size;
        }

        // Weighted brightness of the inner colour on a 0-255 scale. Values above 100 get black
        // text, otherwise white.
        if ((((Color.red(node.getWidth()) * 299) + (Color.green(node.getWidth()) * 587) + (Color.blue(node.getWidth()) * 114)) / 1000) > 100) {
            textPaint.setColor(Color.BLACK);
        } else {
            textPaint.setColor(Color.WHITE);
        }

        // drawText takes a baseline, so each line adds its ascent, abs(top).
        int ty = (int) Math.round((diameter - textHeight) / 2) + padding + shadowOffset;
        for (int i = 0; i < lines.length; i++) {
            int pos = ty + Math.abs(lineBounds[i].top);
            // The trim only affects drawing. getNodeBounds measured the untrimmed line.
            lines[i] = lines[i].trim();
            // A negative left bearing would place glyphs left of imageX, so subtracting it shifts
            // them back.
            canvas.drawText(lines[i], imageX - (lineBounds[i].left < 0 ? lineBounds[i].left : 0), pos, textPaint);
            // The next line starts below this line's descent plus the line gap.
            ty = pos + lineBounds[i].bottom + lineSpace;
        }

        if (node.isVisible()) {
            // Same icon placement as EllipseNode: around the bottom centre, inside the circle.
            int scalePadding = (padding * 3);
            int iconOffset;
            float shift;
            // With a label and a collapsed child, icon1 ends scale/2 left of the centre and icon2
            // starts at the centre. Otherwise a single icon of width scalePadding is centred.
            if (node.hasLabel() && node.hasCollapsedChild()) {
                iconOffset = Math.round(diameter / 2f) + padding + shadowOffset - scalePadding;
                shift = scale * 0.5f;
            } else {
                iconOffset = Math.round(diameter / 2f) + padding + shadowOffset;
                shift = scalePadding / 2.0f;
            }
            int icon1X = iconOffset - Math.round(shift);
            // The row's top sits 2.5 paddings above the inner circle's bottom, so a row
            // scalePadding tall ends half a padding into the accent ring.
            int iconY = Math.round(padding * 1.5f) + diameter + shadowOffset - scalePadding;
            int icon2X = Math.round(scale * 0.5f) + icon1X + scalePadding;

            drawIcons(canvas, icon1X, iconY, icon2X, iconY, scalePadding);
        }
    }

    /**
     * Sets nodeWidth and nodeHeight, which contains and getAnchorPoint read, and the text metrics
     * onDraw uses. The view is a square: the circle plus padding and the focus ring on each side.
     */
    @Override
    public Rect getNodeBounds() {
        // Trailing newlines are dropped before the split, so blank lines at the end of a note do
        // not enlarge the circle. An empty note still gives one empty line.
        lines = node.getNote().replaceAll("\n+$", "").split("\n");
        lineBounds = new Rect[lines.length];
        totalTextHeight = 0;
        maxLineWidth = 0;

        scale = viewport.getScale();

        // The text size is 30 units per scale step, truncated. Below a scale of 1/30 it would be
        // 0, so it is held at 1.
        int fontSize = (int) (scale * 30);
        if (fontSize == 0) {
            fontSize = 1;
        }

        textPaint.setTextSize(fontSize);

        // The sample reaches from the top of a tall glyph down to a descender, giving the full
        // line height.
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

        padding = Math.round(5f * scale);
        if (padding == 0) {
            padding = 1;
        }
        lineSpace = Math.round(2f * scale);
        // Recomputed from focused on every call. Because onDraw calls this first, the ring drawn
        // always matches the current focus state.
        shadowOffset = focused ? padding : 0;

        textHeight = totalTextHeight + (lineSpace * (lineBounds.length - 1));
        textWidth = maxLineWidth;
        iconGap = 10 * scale;
        if (node.isImageVisible() && icon != null) {
            // The icon takes a square of first-line height before the text, so the text box widens
            // by that height plus iconGap.
            textWidth = textWidth + lineBounds[0].height() + iconGap;
        }

        // Example at scale 1 with a 100x40 text box: max(100 + 40, 40 + 20) gives a diameter of
        // 140, and the view is 150 square (160 when focused).
        diameter = (int) Math.round(Math.max(textWidth + 2 * Math.round(20f * scale), textHeight + 2 * Math.round(10f * scale)));
        // The square view adds padding and the focus ring on both sides of the diameter.
        nodeWidth = diameter + (padding * 2) + (shadowOffset * 2);
        nodeHeight = nodeWidth;

        Rect measuredBounds = new Rect();
        measuredBounds.set(0, 0, nodeWidth, nodeHeight);
        return measuredBounds;
    }
}
