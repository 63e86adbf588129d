package com.dorbevia.manager.render2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import com.dorbevia.manager.model.Topic;
import com.dorbevia.manager.ui.ViewTransform;

/**
 * Node drawn as its note split on "\n", with an optional square image on the left and indicator
 * icons in the top-left padding.
 */
public class TextNodeView extends BaseNodeView {

    /**
     * Reused and returned by getNodeBounds, so its contents change on every call.
     */
    Rect boundsCache = new Rect();
    Rect[] lineBounds;
    Rect metricsBounds = new Rect();
    Rect emBounds = new Rect();
    String[] lines;

    /**
     * Inclusive on all four edges. It uses the size from the last getNodeBounds call; before that
     * the size is 0.
     */
    @Override
    public boolean contains(int x, int y) {
        if (x < nodeX)
            return false;
        if (x > nodeX + nodeWidth)
            return false;
        if (y < nodeY)
            return false;
        if (y > nodeY + nodeHeight)
            return false;
        return true;
    }

    @Override
    public Point getAnchorPoint(float targetX, float targetY) {
        // Finds where the line from the node centre toward the target leaves the rectangle. For a
        // 100x40 node at 0,0 and target 250,20, the centre is 50,20, slope is 0, which is
        // below 0.4, so the point is on the right edge at 100,20.
        float originx = nodeX + (nodeWidth / 2f);
        float originy = nodeY + (nodeHeight / 2f);
        float slopeViewRect = (float) nodeHeight / nodeWidth;

        float dx = originx - targetX;
        float dy = originy - targetY;
        // Slope of the line from the node center to the target
        float slope = Math.abs(dy) / Math.abs(dx);

        int offsetX, offsetY;
        if (slope > slopeViewRect) {
            // The line leaves through the top or bottom edge
            offsetY = Math.round(nodeHeight / 2f);
            // int divided by float, so the ratio is not truncated.
            offsetX = Math.round(Math.abs(dx) * (offsetY / Math.abs(dy)));
        } else {
            // The line leaves through the left or right edge
            offsetX = Math.round(nodeWidth / 2f);
            offsetY = Math.round(Math.abs(dy) * (offsetX / Math.abs(dx)));
        }
        int finalPositionx = 0;
        if (originx > targetX) finalPositionx = Math.round(originx) - offsetX;
        else finalPositionx = Math.round(originx) + offsetX;
        int finalPositiony = 0;
        if (originy > targetY) finalPositiony = Math.round(originy) - offsetY;
        else finalPositiony = Math.round(originy) + offsetY;

        Point out;

        // Corner radius is 3 units at the current scale. A point within the radius of a corner on
        // both axes is moved onto that corner's arc.
        int radius = Math.round(3f * viewport.getScale());

        if (finalPositionx < nodeX + radius && finalPositiony < nodeY + radius) {
            out = adjustPoint(finalPositionx, finalPositiony, targetX, targetY, nodeX + radius, nodeY + radius, radius);

        } else if (finalPositionx < nodeX + radius && finalPositiony > nodeY + nodeHeight - radius) {
            out = adjustPoint(finalPositionx, finalPositiony, targetX, targetY, nodeX + radius, nodeY + nodeHeight - radius, radius);
        } else if (finalPositionx > nodeX + nodeWidth - radius && finalPositiony < nodeY + radius) {
            out = adjustPoint(finalPositionx, finalPositiony, targetX, targetY, nodeX + nodeWidth - radius, nodeY + radius, radius);
        } else if (finalPositionx > nodeX + nodeWidth - radius && finalPositiony > nodeY + nodeHeight - radius) {
            out = adjustPoint(finalPositionx, finalPositiony, targetX, targetY, nodeX + nodeWidth - radius, nodeY + nodeHeight - radius, radius);
        } else {
            out = new Point(finalPositionx, finalPositiony);
        }
        return out;

    }

    // Moves a border point along the line towards the target onto the rounded corner circle (xc, yc, r)
    private static Point adjustPoint(int x1, int y1, float x2, float y2, double xc, double yc, int r) {
        double dx = x2 - x1;
        dx = dx / Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
        double dy = y2 - y1;
        dy = dy / Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
        double t = dx * (xc - x1) + dy * (yc - y1);
        double ex = t * dx + x1;
        double ey = t * dy + y1;
        double dt = Math.pow(r, 2) - Math.pow(Math.sqrt(Math.pow(xc - ex, 2) + Math.pow(yc - ey, 2)), 2);
        dt = Math.sqrt(dt);
        if (Double.isNaN(dt)) {
            dt = 0;
        }
        double pt = t + dt;
        int pointx = (int) Math.round(pt * dx + x1);
        int pointy = (int) Math.round(pt * dy + y1);
        return new Point(pointx, pointy);
    }

    public TextNodeView(Context context, Topic model, ViewTransform viewport) {
        super(context, model, viewport);
    }

    /**
     * Besides returning the size, this sets textPaint's size, lines, lineBounds, nodeWidth and
     * nodeHeight.
     */
    @Override
    public Rect getNodeBounds() {

        int width;
        int height;

        // Get the current scale
        float scale = viewport.getScale();

        // Get the amount of lines of this node
        lines = node.getNote().replaceAll("\n+$", "").split("\n");
        // Set space for each lines
        lineBounds = new Rect[lines.length];

        // Paint size
        int size = (int) (30 * scale);
        // Truncation can reach 0 at small scales, for example 0.02 * 30 = 0.6. It is clamped to 1
        // so text bounds can still be measured.
        if (size == 0)
            size = 1;
        textPaint.setTextSize(size);

        // Padding
        int padding = Math.round(5f * scale);
        if (padding == 0)
            padding = 1;


        // Internal padding
        int frameInternalPadding = 10;
        // Unlike padding, these may round to 0.
        frameInternalPadding = Math.round(frameInternalPadding * scale);


        // Space between lines
        int lineSpace = 2;
        lineSpace = Math.round(lineSpace * scale);

        // Calculate the bounds of each line and the total height
        int textHeight = 0;
        int textWidth = 0;
        // Get the metrics of tall and descending glyphs to ensure that all lines have the same height and can be centered
        textPaint.getTextBounds("K|p", 0, 3, metricsBounds);

        for (int i = 0; i < lineBounds.length; i++) {
            // Add the bounds in the position i
            lineBounds[i] = new Rect();
            // Get the bounds of this line
            if (lines[i].equals("") || lines[i] == null) {
                // Set the text as "e" letter if its blank or null for the node can has a size in case the node has only an image
                textPaint.getTextBounds("e", 0, 1, lineBounds[i]);
            } else {
                textPaint.getTextBounds(lines[i], 0, lines[i].length(), lineBounds[i]);
            }

            // Modify the bottom of the bounds in order to be equals to the metrics bottom
            if (Math.abs(metricsBounds.bottom) > Math.abs(lineBounds[i].bottom)) {
                lineBounds[i].bottom = metricsBounds.bottom;
            }

            // Modify the top of the bounds in order to be equals to the metrics top
            if (Math.abs(metricsBounds.top) > Math.abs(lineBounds[i].top)) {
                lineBounds[i].top = metricsBounds.top;
            }

            // Add the height of this line to see the real height of the node
            textHeight += lineBounds[i].height();
            // Update the maximum width
            if (lineBounds[i].width() > textWidth)
                textWidth = lineBounds[i].width();
        }

        // Get the bounds of an 'e' letter
        textPaint.getTextBounds("e", 0, 1, emBounds);


        // Ensure that the text is taller than an 'e' letter
        if (textHeight < emBounds.height()) {
            textHeight = emBounds.height();
        }

        // Ensure that the text is wider than an 'e' letter
        if (emBounds.width() > textWidth) {
            textWidth = emBounds.width();
        }

        // Calculate the final width
        width = textWidth + (padding * 2) + (frameInternalPadding * 2);
        // Having an image
        if (node.isImageVisible() && icon != null) {
            // The image is a square with side equal to the first line's height, plus a 5 * scale
            // gap.
            int imageSize = Math.round(lineBounds[0].height());
            width += (Math.round(5f * scale) + imageSize);
        }


        // Calculate the final height
        height = (frameInternalPadding * 2) + (lineBounds.length - 1) * (lineSpace) + Math.round(textHeight) + (padding * 2);

        nodeWidth = width;
        nodeHeight = height;
        boundsCache.set(0, 0, width, height);

        return boundsCache;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Get the current scale and prepare the paint attributes
        float scale = viewport.getScale();

        textPaint.setTextSize(30*scale);

        // Get the amount of lines of this node
        lines = node.getNote().replaceAll("\n+$", "").split("\n");

        // Set space for each lines
        lineBounds = new Rect[lines.length];

        // Paint size
        int size = (int) (30 * scale);
        if (size == 0)
            size = 1;
        // Must match the size and clamp used in getNodeBounds, or the drawn text will not fit the
        // measured bounds.
        textPaint.setTextSize(size);

        // Calculate the bounds of each line and the total height
        int textHeight = 0;
        // Get the metrics of tall and descending glyphs to ensure that all lines have the same height and can be centered
        textPaint.getTextBounds("K|p", 0, 3, metricsBounds);
        for (int i = 0; i < lineBounds.length; i++) {
            // Add the bounds in the position i
            lineBounds[i] = new Rect();
            // Get the bounds of this line
            if (lines[i].equals("") || lines[i] == null) {
                // Set the text as "e" letter if its blank or null for the node can has a size in case the node has only an image
                textPaint.getTextBounds("e", 0, 1, lineBounds[i]);
            } else {
                textPaint.getTextBounds(lines[i], 0, lines[i].length(), lineBounds[i]);
            }
            // Modify the bottom of the bounds in order to be equals to the metrics bottom
            if (Math.abs(metricsBounds.bottom) > Math.abs(lineBounds[i].bottom)) {
                lineBounds[i].bottom = metricsBounds.bottom;
            }

            // Modify the top of the bounds in order to be equals to the metrics top
            if (Math.abs(metricsBounds.top) > Math.abs(lineBounds[i].top)) {
                lineBounds[i].top = metricsBounds.top;
            }

            // Add the height of this line to see the real height of the node
            textHeight += lineBounds[i].height();
        }

        // Get the bounds of an 'e' letter
        textPaint.getTextBounds("e", 0, 1, emBounds);


        // Ensure that the text is taller than an 'e' letter
        if (textHeight < emBounds.height()) {
            textHeight = emBounds.height();
        }


        // Paddings
        int padding = 5;
        padding = Math.round(padding * scale);
        if (padding == 0)
            padding = 1;

        // Internal padding
        int frameInternalPadding = 10;
        frameInternalPadding = Math.round(frameInternalPadding * scale);

        // Space between lines
        int lineSpace = 2;
        lineSpace = Math.round(lineSpace * scale);

        // Gap between the image and the text
        int imageGap = Math.round(5f * scale);


        // Calculate the final height
        int height = (frameInternalPadding * 2) + (lineBounds.length - 1) * lineSpace + Math.round(textHeight) + (padding * 2);

        // Height without the outer padding, used to centre the image vertically inside the frame.
        height -= (padding * 2);

        // Draw the image
        if (node.isImageVisible() && icon != null) {
            int imageSize = Math.round(lineBounds[0].height());
            int imageLeft = padding + frameInternalPadding;
            int imageTop = padding + Math.round(((float) (height - lineBounds[0].height())) / 2);
            int imageRight = imageLeft + imageSize;
            int imageBottom = imageTop + imageSize;

            Rect irect = new Rect(imageLeft, imageTop, imageRight, imageBottom);

            canvas.drawBitmap(icon, null, irect, null);
        }
        // Set focused
        if (focused) {
            textPaint.setColor(highlightPaint.getColor());
        } else {
            textPaint.setColor(Color.BLACK);
        }

        // Unless focused, pick a text color that contrasts with the background brightness
        int red = Color.red(viewport.getBackgroundColor());
        int green = Color.green(viewport.getBackgroundColor());
        int blue = Color.blue(viewport.getBackgroundColor());
        int brightness = ((299 * red) + (587 * green) + (114 * blue)) / 1000;
        if (!focused && brightness > 100f) {
            textPaint.setColor(Color.BLACK);
        } else if (!focused) {
            textPaint.setColor(Color.WHITE);
        }

        // Draw the lines of the node
        int textX = padding + (frameInternalPadding);
        if (node.isImageVisible() && icon != null) {
            textX += imageGap + Math.round(lineBounds[0].height());
        }



        int textY = padding + frameInternalPadding;
        // textY moves down by the ascent to reach the baseline, then by the descent plus
        // lineSpace.
        for (int i = 0; i < lines.length; i++) {
            // Trim the spaces
            lines[i] = lines[i].trim();
            // Adjust the y position
            textY += Math.abs(lineBounds[i].top);

            int leftBearing = 0;
            // A negative left bearing would start the ink before textX; shifting by it starts the
            // ink at textX.
            if (lineBounds[i].left < 0)
                leftBearing = lineBounds[i].left;

            canvas.drawText(lines[i], textX - leftBearing, textY, textPaint);
            // Adjust the y position
            textY += ((lineBounds[i].bottom) + lineSpace);


        }
        // FINISH DRAWING TEXT
        // Draw the collapse and label indicator icons if needed
        if (node.isVisible()) {
            // At scale 2 the padding is 10, so the icons are 30px square at 5,5, with the second
            // at x = 5 + 30 + 2 = 37.
            int iconSize = Math.round(3f * padding);
            int iconLeft = padding / 2;
            int iconTop = padding / 2;
            // Small gap between the two icons
            int space = Math.round((1 * scale));
            int secondIconLeft = space + iconLeft + iconSize;

            this.drawIcons(canvas, iconLeft, iconTop, secondIconLeft, iconTop, iconSize);
        }
    }


    /**
     * Ignores the parent's measure specs; the size comes only from the text and image.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Calculate the bounds of the concept item and ro set the parent size
        Rect bounds = getNodeBounds();

        // Set the height and the width
        setMeasuredDimension(bounds.right, bounds.bottom);
    }
}
