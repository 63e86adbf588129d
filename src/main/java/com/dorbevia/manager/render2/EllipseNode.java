/*
 * Draws a topic node as an oval sized to fit its multi-line note, with an optional leading icon
 * and a pair of small icons near the bottom, and answers hit tests and edge-anchor queries against
 * that oval. getNodeBounds measures the text at the viewport scale, fits an ellipse around it and
 * stores the result in nodeWidth and nodeHeight. onMeasure reports that size, and contains and
 * getAnchorPoint read it, so a measuring pass must come before hit testing. onDraw repeats the
 * same measurement before painting because it needs the per-line bounds and radii. Intermediate
 * values live in shared fields, so each method overwrites what the others left behind.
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

public class EllipseNode extends BaseNodeView {
    /**
     * Bounds of a sample with both a tall capital and a descender; each line's top and bottom are
     * widened to at least these, so lines without ascenders or descenders get the same height as
     * lines that have them.
     */
    Rect referenceBounds;
    Rect[] lineBounds;
    String[] lines;
    Rect emptyTextBounds;
    Rect measuredBounds;
    float totalTextHeight;
    float maxLineWidth;
    int fontSize;
    float scale;
    int padding;
    int shadowOffset;
    /**
     * getAnchorPoint stores its result here, but onDraw also reuses anchorX and anchorY as the
     * horizontal and vertical text margins, so their values depend on which method ran last.
     */
    int anchorX;
    int anchorY;
    double textHeight;
    double innerRadiusX;
    double outerRadiusX;
    double outerRadiusY;
    double innerRadiusY;
    double textWidth;
    /**
     * Written by contains as half the node width and height, and by the measuring code as the
     * fitted ellipse radius.
     */
    double radiusX;
    double radiusY;

    public EllipseNode(Context context, Topic topic, ViewTransform viewport) {
        super(context, topic, viewport);
        referenceBounds = new Rect();
        emptyTextBounds = new Rect();
        measuredBounds = new Rect();
    }

    @Override
    public boolean contains(int x, int y) {
        // With half-axes rx and ry centred in the node box, a point is inside when (dx/rx)² +
        // (dy/ry)² ≤ 1. For a 100 by 50 node at the origin, (100, 25) gives 2500/2500 + 0 = 1, on
        // the edge and so inside.
        double rx = nodeWidth / 2.0;
        radiusX = rx;
        double ry = nodeHeight / 2.0;
        radiusY = ry;
        centerOffsetX = x - (nodeX + rx);
        centerOffsetY = y - (nodeY + ry);
        return (centerOffsetX * centerOffsetX) / (rx * rx) + (centerOffsetY * centerOffsetY) / (ry * ry) <= 1;
    }

    double centerOffsetX;
    double centerOffsetY;
    float centerX;
    float centerY;
    float radiusYSq;
    float edgeDistance;
    float radiusXSq;
    float slope;

    float edgeDistanceY;

    @Override
    public Point getAnchorPoint(float focusX, float focusY) {
        centerX = nodeX + nodeWidth / 2f;
        centerY = nodeY + nodeHeight / 2f;

        // These start as half-axes and are squared just below, so radiusXSq and radiusYSq end up
        // as a² and b².
        radiusXSq = nodeWidth / 2f;
        radiusYSq = nodeHeight / 2f;

        radiusXSq = radiusXSq * radiusXSq;
        radiusYSq = radiusYSq * radiusYSq;

        slope = 0;
        // A focus straight above or below the centre would divide by zero, so the slope is set to
        // Integer.MAX_VALUE, which drives edgeDistance toward zero and edgeDistanceY toward the
        // vertical half-axis.
        if (centerX == focusX) {
            slope = Integer.MAX_VALUE;
        } else {
            slope = (centerY - focusY) / (centerX - focusX);
        }

        // Only the magnitude is kept; which side of the centre the anchor falls on is chosen below
        // by comparing the centre with the focus.
        slope = Math.abs(slope);

        // Substituting y = slope·x into x²/a² + y²/b² = 1 gives x = sqrt(a²b² / (b² + a²·slope²)).
        // For a 100 by 50 node at the origin and focus (150, 25), slope is 0, x =
        // sqrt(2500·625/625) = 50, and the anchor is (100, 25).
        edgeDistance = (float) Math.sqrt((double) radiusXSq * radiusYSq / (radiusXSq * slope * slope + radiusYSq));
        edgeDistanceY = edgeDistance * slope;
        anchorX = 0;
        anchorY = 0;

        anchorX = Math.round(centerX > focusX ? centerX - edgeDistance : centerX + edgeDistance);
        anchorY = Math.round(centerY > focusY ? centerY - edgeDistanceY : centerY + edgeDistanceY);

        return new Point(anchorX, anchorY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getNodeBounds also writes nodeWidth and nodeHeight, which contains and getAnchorPoint
        // read.
        Rect bounds = getNodeBounds();
        setMeasuredDimension(bounds.right, bounds.bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        scale = viewport.getScale();
        textPaint.setTextSize(scale * 30);

        // The background colour comes from node.getWidth() and the border colour from
        // node.getHeight(); the text contrast check below reads the same getWidth() value.
        backgroundPaint.setColor(node.getWidth());
        borderPaint.setColor(node.getHeight());

        // Trailing line breaks are cut before the split, so trailing blank lines add no height. An
        // empty note, or one of line breaks alone, still yields one line.
        lines = node.getNote().replaceAll("\n+$", "").split("\n");
        lineBounds = new Rect[lines.length];
        totalTextHeight = 0;
        maxLineWidth = 0;

        // Truncating a small scale can give 0, so the font size is held at 1 or more.
        fontSize = (int) (scale * 30);
        if (fontSize == 0) {
            fontSize = 1;
        }

        textPaint.setTextSize(fontSize);

        textPaint.getTextBounds("K|p", 0, 3, referenceBounds);

        for (int i = 0; i < lineBounds.length; i++) {
            lineBounds[i] = new Rect();
            if (lines[i].equals("") || lines[i] == null) {
                // An empty line is measured as "e" so a blank line still takes a full line's
                // height.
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

        // An empty note still gets a box at least one "e" high and wide, so the oval never
        // collapses.
        if (totalTextHeight < emptyTextBounds.height()) {
            totalTextHeight = emptyTextBounds.height();
        }

        if (emptyTextBounds.width() > maxLineWidth) {
            maxLineWidth = emptyTextBounds.width();
        }

        // padding is the width of the border ring; it is held at 1 or more so the border stays
        // visible at tiny scales.
        padding = Math.round(5f * scale);
        if (padding == 0) {
            padding = 1;
        }
        int lineSpace = Math.round(2f * scale);
        // When focused, an extra ring of padding width is reserved on every side for the
        // highlight, shifting everything else inward by shadowOffset.
        shadowOffset = focused ? padding : 0;

        textHeight = totalTextHeight + (lineSpace * (lineBounds.length - 1));
        textWidth = maxLineWidth;
        float iconGap = 10 * scale;
        if (node.isImageVisible() && icon != null) {
            // The icon is a square as tall as the first line, drawn before the text with iconGap
            // after it, so its side plus the gap is added to the text width.
            textWidth = textWidth + lineBounds[0].height() + iconGap;
        }

        anchorX = Math.round(20f * scale);
        anchorY = Math.round(10f * scale);
        innerRadiusX = textWidth / 2;
        outerRadiusX = innerRadiusX + anchorX;
        outerRadiusY = textHeight / 2 + anchorY;
        innerRadiusY = textHeight / 2;

        // Ellipse radii derived from the text box and the outer margins
        radiusY = Math.sqrt((Math.pow(outerRadiusX, 2) * Math.pow(outerRadiusY, 2) -
                Math.pow(innerRadiusX, 2) * Math.pow(innerRadiusY, 2)) / (Math.pow(outerRadiusX, 2) - Math.pow(innerRadiusX, 2)));

        // The two radii give the ellipse through both (innerRadiusX, outerRadiusY) and
        // (outerRadiusX, innerRadiusY), so the text box fits inside with the margins. For text 100
        // by 40 at scale 1, inputs 50, 70, 20 and 30 give radiusY ≈ 37.69 and this radius ≈ 82.58,
        // an ellipse of 165 by 75.
        double ellipseRadiusX = Math.sqrt((Math.pow(innerRadiusX, 2) * Math.pow(radiusY, 2)) / (Math.pow(radiusY, 2) - Math.pow(outerRadiusY, 2)));

        int ellipseWidth = (int) Math.round(ellipseRadiusX * 2);
        int ellipseHeight = (int) Math.round(radiusY * 2);

        // Order matters: the highlight fills the whole node, the border oval sits inside it, and
        // the background oval inset by padding leaves the border showing as a ring.
        if (focused) {
            RectF oval = new RectF(0, 0, ellipseWidth + ((padding) * 2) + (shadowOffset * 2), ellipseHeight + ((padding) * 2) + (shadowOffset * 2));
            canvas.drawOval(oval, highlightPaint);

        }

        RectF oval = new RectF(shadowOffset, shadowOffset, ellipseWidth + ((padding) * 2) + shadowOffset, ellipseHeight + ((padding) * 2) + shadowOffset);
        canvas.drawOval(oval, borderPaint);

        RectF innerOval = new RectF(padding + shadowOffset, padding + shadowOffset, ellipseWidth + padding + shadowOffset, ellipseHeight + padding + shadowOffset);
        canvas.drawOval(innerOval, backgroundPaint);


        int imageX = 0;
        int imageY = 0;

        if (node.isImageVisible()) {
            if (icon != null) {
                // The icon starts at the left edge of the centred text block and is centred
                // vertically on the ellipse.
                imageX = (int) (Math.round((ellipseRadiusX * 2 - textWidth) / 2) + padding + shadowOffset);
                imageY = (int) (Math.round(radiusY - lineBounds[0].height() / 2) + padding + shadowOffset);
                int size = Math.round(lineBounds[0].height());

                canvas.drawBitmap(icon, null, new Rect(imageX, imageY,
                        imageX + size,
                        imageY + size), null);
            }
        }

        // Rec. 601 luma of the background, on a 0 to 255 scale, picks the text colour: yellow
        // (255, 255, 0) gives 225 and black text, pure blue gives 29 and white text.
        if ((((Color.red(node.getWidth()) * 299) + (Color.green(node.getWidth()) * 587) + (Color.blue(node.getWidth()) * 114)) / 1000) > 100) {
            textPaint.setColor(Color.BLACK);
        } else {
            textPaint.setColor(Color.WHITE);
        }

        imageX = (int) Math.round(((ellipseRadiusX * 2) - textWidth) / 2) + padding + shadowOffset;
        if (node.isImageVisible() && icon != null) {
            // Text then starts after the icon and its gap.
            imageX = imageX + Math.round(iconGap) + Math.round(lineBounds[0].height());
        }


        // ty is the top of the current line; the baseline is ty plus the line's ascent, and the
        // next line starts below this line's descent plus lineSpace.
        int ty = (int) Math.round((radiusY * 2 - textHeight) / 2) + padding + shadowOffset;
        for (int i = 0; i < lines.length; i++) {
            int pos = ty + Math.abs(lineBounds[i].top);
            lines[i] = lines[i].trim();
            // A negative left bearing is subtracted so the ink starts at imageX rather than left
            // of it.
            canvas.drawText(lines[i], imageX - (lineBounds[i].left < 0 ? lineBounds[i].left : 0), pos, textPaint);

            ty = pos + lineBounds[i].bottom + lineSpace;
        }

        if (node.isVisible()) {
            int scalePadding = (padding * 3);
            int iconOffset;
            float shift;
            // The two icons straddle the horizontal centre; with a label and a collapsed child the
            // first one starts scalePadding left of centre instead of half that.
            if (node.hasLabel() && node.hasCollapsedChild()) {
                iconOffset = (int) Math.round(ellipseRadiusX) + padding + shadowOffset - scalePadding;
                shift = scale * 0.5f;
            } else {
                iconOffset = (int) Math.round(ellipseRadiusX) + padding + shadowOffset;
                shift = scalePadding / 2.0f;
            }
            int icon1X = iconOffset - Math.round(shift);
            // Both icons share this y, about two and a half padding widths above the bottom of the
            // background oval.
            int iconY = Math.round(padding * 1.5f) + ellipseHeight + shadowOffset - scalePadding;
            int icon2X = Math.round(scale * 0.5f) + icon1X + scalePadding;

            drawIcons(canvas, icon1X, iconY, icon2X, iconY, scalePadding);
        }
    }

    @Override
    public Rect getNodeBounds() {
        // Repeats onDraw's measurement step for step; the two copies must change together or the
        // drawn oval and the measured size will disagree.
        lines = node.getNote().replaceAll("\n+$", "").split("\n");
        lineBounds = new Rect[lines.length];
        totalTextHeight = 0;
        maxLineWidth = 0;

        scale = viewport.getScale();

        fontSize = (int) (scale * 30);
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

        padding = Math.round(5f * scale);
        if (padding == 0) {
            padding = 1;
        }
        int lineSpace = Math.round(2f * scale);
        shadowOffset = focused ? padding : 0;

        textHeight = totalTextHeight + (lineSpace * (lineBounds.length - 1));
        textWidth = maxLineWidth;
        float iconGap = 10 * scale;
        if (node.isImageVisible()) {
            if (icon != null) {
                textWidth = textWidth + lineBounds[0].height() + iconGap;
            }
        }

        innerRadiusX = textWidth / 2;
        outerRadiusX = innerRadiusX + Math.round(20f * scale);
        outerRadiusY = textHeight / 2 + Math.round(10f * scale);
        innerRadiusY = textHeight / 2;

        // Ellipse radii derived from the text box and the outer margins
        radiusY = Math.sqrt((Math.pow(outerRadiusX, 2) * Math.pow(outerRadiusY, 2) -
                Math.pow(innerRadiusX, 2) * Math.pow(innerRadiusY, 2)) / (Math.pow(outerRadiusX, 2) - Math.pow(innerRadiusX, 2)));

        // This stores the fitted ellipse radius; contains later replaces it with half the node
        // width, which includes padding.
        radiusX = Math.sqrt((Math.pow(innerRadiusX, 2) * Math.pow(radiusY, 2)) / (Math.pow(radiusY, 2) - Math.pow(outerRadiusY, 2)));
        int ellipseWidth = (int) Math.round(radiusX * 2);
        int ellipseHeight = (int) Math.round(radiusY * 2);
        // Node size is the ellipse plus the border ring on both sides, plus the highlight ring
        // when focused; the 165 by 75 example gives 175 by 85 unfocused.
        nodeWidth = ellipseWidth + ((padding) * 2) + (shadowOffset * 2);
        nodeHeight = ellipseHeight + ((padding) * 2) + (shadowOffset * 2);

        measuredBounds = new Rect();
        measuredBounds.set(0, 0, nodeWidth, nodeHeight);
        return measuredBounds;
    }
}
