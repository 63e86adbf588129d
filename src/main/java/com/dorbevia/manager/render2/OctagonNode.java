/*
 * Lays out, hit tests and draws a topic as a regular octagon. getNodeBounds measures the note
 * lines, sizes the octagon to hold the text and an optional icon, and stores nodeWidth,
 * nodeHeight, edgeLength, sideLength and the eight vertex coordinates. onMeasure calls it, and
 * onDraw reads the stored vertices, so it must have run before drawing. onDraw measures the text
 * again itself and draws inset copies of the vertex outline for the highlight, accent and fill
 * layers. contains and getAnchorPoint combine the stored sizes with nodeX, nodeY and the current
 * focus state.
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

/**
 * All sizes follow viewport.getScale(). Five scale units, never less than one pixel, is the margin
 * used for the focus gap in every method here.
 */
public class OctagonNode extends BaseNodeView {
    public OctagonNode(Context context, Topic node, ViewTransform viewport) {
        super(context, node, viewport);
    }

    // hit test against the octagon, including the focus margin
    @Override
    public boolean contains(int x, int y) {
        // Points outside the view's bounding box are rejected first. The octagon test below only
        // trims the corners of that box.
        if (x >= nodeX && x <= nodeX + nodeWidth && y >= nodeY && y <= nodeY + nodeHeight) {
            // distance from the centre; taking abs() lets us check a single quadrant
            int dx = Math.round(Math.abs(nodeX + nodeWidth / 2f - x));
            int dy = Math.round(Math.abs(nodeY + nodeHeight / 2f - y));

            int padding = Math.round(viewport.getScale() * 5);
            // The margin never rounds to zero, so the corner test always has at least one pixel of
            // slack.
            if (padding == 0) padding = 1;

            int focusAdjust = 0;
            if (focused) {
                focusAdjust = padding;
            }

            // The margin grows by padding again when focused, so a focused node has a larger
            // square region that always counts as a hit.
            int cornerMargin = padding + focusAdjust;
            // The diagonal test only applies when both distances reach past the flat sides plus
            // the margin. Everywhere else inside the bounding box counts as a hit.
            if (dx >= edgeLength / 2 + cornerMargin && dy >= edgeLength / 2 + cornerMargin){
                // in a corner: the point must lie inside the diagonal edge
                double fromCenterY = Math.round(dy - edgeLength / 2f);
                double fromCenterX = -Math.round(dx - edgeLength / 2f);
                // Example: edgeLength 100, padding 5, not focused. The corner test starts once dx
                // and dy both reach 55. At dx = dy = 80, 30 <= -30 + 105/√2 ≈ 44.2 is a hit. At dx
                // = dy = 100, 50 <= 24.2 fails.
                double edge = edgeLength + padding + focusAdjust;
                // The point is inside if it lies below the 45° edge line, taken in the first
                // quadrant.
                return fromCenterY <= fromCenterX + edge / Math.sqrt(2);
            }
            else{
                return true;
            }
        }
        return false;
    }

    Rect fontBounds = new Rect(); // dimensions of the font
    /**
     * onDraw multiplies the inset distance by these two constants to get the x and y shift applied
     * to each vertex.
     */
    private static final double ARROW_SIN = Math.sin(1 / Math.sqrt(4 + Math.sqrt(2) * 2));
    private static final double ARROW_COS = Math.cos((1 + Math.sqrt(2)) / Math.sqrt(4 + Math.sqrt(2) * 2));

    @Override
    public android.graphics.Point getAnchorPoint(float x, float y) {
        // dx and dy are the focus position relative to the view centre, with y growing downwards.
        float dx = (x - nodeX - nodeWidth / 2f);
        float dy = (y - nodeY - nodeHeight / 2f);

        // These margins repeat those in getNodeBounds, so the anchor follows the size that was
        // laid out.
        int focusSpace = Math.round(5 * viewport.getScale());
        if (focusSpace == 0) focusSpace = 1;
        int padding = 0;
        if (focused) {
            padding = focusSpace;
        }

        // atan only returns angles from -π/2 to π/2, and the two corrections below turn that into
        // a full angle from 0 to 2π. A zero dx gives an infinite ratio, so theta comes out as
        // ±π/2.
        double theta = Math.atan(dy / dx);
        int px, py;
        // On a flat side the anchor stays on that edge of the view and slides along it by hyp
        // times the sine or cosine of the angle.
        double hyp = (sideLength + focusSpace + padding) / 2f;
        // atan(1/(1+√2)) is π/8, or 22.5°, so each flat side of the octagon covers a 45° wedge
        // centred on its axis, and the diagonal sides cover the wedges between them.
        double angleOffset = (Math.atan((1 / (1 + Math.sqrt(2)))));

        if ((theta > ARROW_COS && dx < 0) || (theta < ARROW_COS && dx < 0)) {
            theta = theta + Math.PI;
        }
        // A focus up and to the right gives a negative atan result, and adding 2π brings it into 0
        // to 2π. Straight up gives -π/2, which becomes 3π/2, the top.
        if (theta < ARROW_COS && dy < 0) {
            theta = theta + 2 * Math.PI;
        }
        // Example: a focus straight right gives theta 0 and the right branch. Straight below gives
        // π/2 and the bottom branch. Straight left gives π and the left branch.
        if (theta <= angleOffset || theta >= 2 * Math.PI - angleOffset) { // right
            px = nodeX + nodeWidth;
            py = nodeY + (int) Math.round(hyp + hyp * Math.sin(theta));
        } else if (theta >= Math.PI / 2f - angleOffset && theta <= Math.PI / 2f + angleOffset) { // bottom
            py = nodeY + nodeHeight;
            px = nodeX + (int) Math.round(hyp + hyp * Math.cos(theta));
        } else if (theta >= Math.PI - angleOffset
                && theta <= Math.PI + angleOffset) { // left
            px = nodeX;
            py = nodeY + (int) Math.round(hyp + hyp * Math.sin(theta));
        } else if (!(theta < 3 * (Math.PI / 2) - angleOffset || theta > 3 * (Math.PI / 2) + angleOffset)) { // top
            px = nodeX + (int) Math.round(hyp + hyp * Math.cos(theta));
            py = nodeY;
        } else {
            // one of the diagonal edges: intersect the ray from the centre with it
            double intercept = hyp + edgeLength / 2;
            double sign = 1;
            // Diagonals whose wedges lie below right or above left slope down in screen
            // coordinates, so they take sign -1.
            if (theta < Math.PI / 2 || (theta > Math.PI && theta < 3 * Math.PI / 2)) {
                sign = -1;
            }
            // Wedges above the centre (theta over π) use a diagonal above the centre, so the
            // intercept turns negative.
            if (theta > Math.PI) {
                intercept = -1 * intercept;
            }
            // The diagonal is taken as the line y = sign·x + intercept through the centre's frame.
            // Solving m·x = sign·x + intercept gives x = intercept / (m - sign).
            double m = dy / dx;
            double hitX = intercept / (m - sign);
            px = nodeX + (int) Math.round(nodeWidth / 2 + hitX);
            // The hit point is placed on the ray itself: y is m times the solved x, measured from
            // the view centre.
            py = nodeY + (int) Math.round(nodeHeight / 2 + hitX * m);
        }
        return new Point(px, py);
    }

    private int edgeLength;
    private int sideLength;
    private Path outline = new Path();
    private int vertexX[] = new int[8];
    private int vertexY[] = new int[8];

    Rect[] lineBounds; // size of any lines of text
    String[] lines;

    Rect referenceBounds = new Rect(); // bounds of a single character, used as the minimum text size

    @Override
    public Rect getNodeBounds() {
        // Sizing runs in a fixed order: text size, line metrics, octagon edge, icon adjustment,
        // then view size and vertices.
        float sizeFactor = viewport.getScale();
        lines = node.getNote().replaceAll("\n+$", "").split("\n");
        lineBounds = new Rect[lines.length];

        int size = (int) (30 * sizeFactor);
        // The text size is kept at 1 or more so that a very small scale still measures something.
        if (size == 0) size = 1;

        textPaint.setTextSize(size);


        // focusSpace is the gap kept around the octagon at all times. nodePadding adds a second
        // gap of the same size only while focused.
        int focusSpace = Math.round(5 * sizeFactor);
        if (focusSpace == 0) focusSpace = 1;
        int nodePadding = 0;
        if (focused) {
            nodePadding = focusSpace;
        }

        // Rounded, so scales below 0.25 leave no gap between lines.
        int spaceBetweenLines = Math.round(2 * sizeFactor);

        // Every line is stretched to at least the top and bottom of this sample, so all lines are
        // the same height whatever glyphs they hold.
        textPaint.getTextBounds("K|p", 0, 3, fontBounds);

        float linesHeight = 0;
        float linesWidth = 0;
        for (int i = 0; i < lineBounds.length; i++) {
            lineBounds[i] = new Rect();
            // An empty line is measured as a single character so that it still takes up vertical
            // space. An empty note splits into one empty line.
            if (lines[i].equals("") || lines[i] == null) {
                textPaint.getTextBounds("e", 0, 1, lineBounds[i]);
            } else {
                textPaint.getTextBounds(lines[i], 0, lines[i].length(), lineBounds[i]);
            }
            if (Math.abs(fontBounds.bottom) > Math.abs(lineBounds[i].bottom)) {
                lineBounds[i].bottom = fontBounds.bottom;
            }
            if (Math.abs(fontBounds.top) > Math.abs(lineBounds[i].top)) {
                lineBounds[i].top = fontBounds.top;
            }
            linesHeight += lineBounds[i].height();
            if (lineBounds[i].width() > linesWidth) {
                linesWidth = lineBounds[i].width();
            }
        }

        // A single "e" sets the smallest text height and width, so an empty note still gives a
        // non-zero octagon.
        textPaint.getTextBounds("e", 0, 1, referenceBounds);
        if (linesHeight < referenceBounds.height()) linesHeight = referenceBounds.height();
        if (referenceBounds.width() > linesWidth) linesWidth = referenceBounds.width();

        int textMargin = Math.round(5 * sizeFactor);
        // textHeight adds a margin of 5 units above and below the lines, plus one gap between each
        // pair of lines.
        int textHeight = Math.round(linesHeight) + Math.round(5 * sizeFactor) * 2 + (lineBounds.length - 1) * spaceBetweenLines;
        double halfPerimeter = Math.round(linesWidth) + textMargin * 2 + textHeight;
        // The octagon edge is chosen so that edge·(2+√2) equals the text width plus the margins
        // plus the text height. For example, 341.42 gives an edge of 100, and a width across the
        // flats of round(100·(1+√2)) = 241.
        edgeLength = (int) Math.round(halfPerimeter / (2 + Math.sqrt(2)));
        // make room for the icon above the text
        if (node.isImageVisible() && icon != null) {
            // range is the room the icon needs: its height, which equals the first line's height,
            // plus a gap of 10 scale units.
            float range = sizeFactor * 10 + lineBounds[0].height();
            // This is the distance from the top flat down to the first text line when the text is
            // centred.
            double firstLine = edgeLength * (1 + Math.sqrt(2)) / 2 - textHeight / 2;
            if (firstLine < range) {
                // This solves edgeLength·(1+√2)/2 - textHeight/2 = range for edgeLength, so the
                // gap above the text is just tall enough for the icon.
                edgeLength = (int) Math.round((range * 2.0 + textHeight) / (1 + Math.sqrt(2)));
            }
        }
        // sideLength is the octagon's width across the flats, taken from the final edge length.
        sideLength = (int) Math.round(edgeLength * (1 + Math.sqrt(2)));

        // Both sides get focusSpace and, when focused, nodePadding, so the view is square with the
        // octagon centred.
        nodeWidth = sideLength + 2 * focusSpace + 2 * nodePadding;
        nodeHeight = sideLength + 2 * focusSpace + 2 * nodePadding;

        // For a regular octagon, the width is edge·(1+√2), and each corner cuts edge/√2 off both
        // axes. For example, a width of 251 gives an edge of 104 and an inset of 74.
        int edge = (int) Math.round(nodeWidth / (1 + Math.sqrt(2))); // length of one side of the octagon
        int cornerInset = (int) Math.round(edge / Math.sqrt(2));

        // The vertices outline an octagon that fills the whole view, margins included, going from
        // the right side over the top, left and bottom. onDraw insets this outline for the visible
        // layers.
        vertexX[0] = nodeWidth; // right edge, upper end
        vertexY[0] = cornerInset;


        vertexX[1] = edge + cornerInset; // top edge, right end
        vertexY[1] = 0;


        // nodeWidth equals nodeHeight, so the vertices reuse the x and y values as each other's
        // mirror.
        vertexX[2] = vertexY[0]; // top edge, left end
        vertexY[2] = 0;

        vertexX[3] = 0; // left edge, upper end
        vertexY[3] = vertexY[0];

        vertexX[4] = 0; // left edge, lower end
        vertexY[4] = vertexX[1];

        vertexX[5] = vertexX[2]; // bottom edge, left end
        vertexY[5] = nodeWidth;

        vertexX[6] = vertexX[1]; // bottom edge, right end
        vertexY[6] = nodeWidth;

        vertexX[7] = vertexX[0]; // right edge, lower end
        vertexY[7] = vertexY[4];


        Rect rect = new Rect();
        rect.set(0, 0, nodeWidth, nodeHeight);
        return rect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float sizeFactor = viewport.getScale();

        textPaint.setTextSize(30 * sizeFactor);
        // Centre alignment makes drawText's x the middle of each line, which is why centerX is
        // used below.
        textPaint.setTextAlign(Paint.Align.CENTER);

        // The fill and accent colours are the ints returned by node.getWidth() and
        // node.getHeight(). The brightness test below reads the same fill value.
        backgroundPaint.setColor(node.getWidth());
        backgroundPaint.setStyle(Paint.Style.FILL);
        borderPaint.setColor(node.getHeight());
        borderPaint.setStyle(Paint.Style.FILL);


        // The lines are split and measured again here instead of reusing the fields that
        // getNodeBounds set.
        lines = node.getNote().replaceAll("\n+$", "").split("\n");
        lineBounds = new Rect[lines.length];

        int size = (int) (30 * sizeFactor);
        if (size == 0) size = 1;

        textPaint.setTextSize(size);

        textPaint.getTextBounds("K|p", 0, 3, fontBounds);

        float linesHeight = 0;
        float linesWidth = 0;
        // This measuring has to stay the same as in getNodeBounds, otherwise the text would no
        // longer fit the size that was laid out.
        for (int i = 0; i < lineBounds.length; i++) {
            lineBounds[i] = new Rect();
            if (lines[i].equals("") || lines[i] == null) {
                textPaint.getTextBounds("e", 0, 1, lineBounds[i]);
            } else {
                textPaint.getTextBounds(lines[i], 0, lines[i].length(), lineBounds[i]);
            }
            if (Math.abs(fontBounds.bottom) > Math.abs(lineBounds[i].bottom)) {
                lineBounds[i].bottom = fontBounds.bottom;
            }
            if (Math.abs(fontBounds.top) > Math.abs(lineBounds[i].top)) {
                lineBounds[i].top = fontBounds.top;
            }
            linesHeight += lineBounds[i].height();
            if (lineBounds[i].width() > linesWidth) {
                linesWidth = lineBounds[i].width();
            }
        }

        textPaint.getTextBounds("e", 0, 1, referenceBounds);
        if (linesHeight < referenceBounds.height()) linesHeight = referenceBounds.height();
        if (referenceBounds.width() > linesWidth) linesWidth = referenceBounds.width();

        int nodePadding = 0;
        int focusSpace = Math.round(5 * sizeFactor);
        if (focusSpace == 0) focusSpace = 1;
        if (focused) {
            nodePadding = focusSpace;
        }

        int spaceBetweenLines = Math.round(2 * sizeFactor);

        // draw the highlight outline, if the icon is focused
        if (focused) {
            // When focused, the highlight fills the full vertex outline first, so the margins
            // outside the accent show as a highlight ring.
            outline.reset();
            outline.moveTo(vertexX[0], vertexY[0]);
            outline.lineTo(vertexX[1], vertexY[1]);
            outline.lineTo(vertexX[2], vertexY[2]);
            outline.lineTo(vertexX[3], vertexY[3]);
            outline.lineTo(vertexX[4], vertexY[4]);
            outline.lineTo(vertexX[5], vertexY[5]);
            outline.lineTo(vertexX[6], vertexY[6]);
            outline.lineTo(vertexX[7], vertexY[7]);
            outline.lineTo(vertexX[0], vertexY[0]);
            canvas.drawPath(outline, highlightPaint);
        }

        // When not focused, nodePadding is 0, so the accent fills exactly the outer octagon. The
        // smaller fill drawn next leaves a rim of focusSpace.
        int ym = (int) Math.round(ARROW_COS * nodePadding);
        // ym and xm move each vertex inwards. The sign on each vertex is chosen so that every
        // point moves towards the inside of the shape.
        int xm = (int) Math.round(ARROW_SIN * nodePadding);
        outline.reset();
        outline.moveTo(vertexX[0] - ym, vertexY[0] + xm);
        outline.lineTo(vertexX[1] - xm, vertexY[1] + ym);
        outline.lineTo(vertexX[2] + xm, vertexY[2] + ym);
        outline.lineTo(vertexX[3] + ym, vertexY[3] + xm);
        outline.lineTo(vertexX[4] + ym, vertexY[4] - xm);
        outline.lineTo(vertexX[5] + xm, vertexY[5] - ym);
        outline.lineTo(vertexX[6] - xm, vertexY[6] - ym);
        outline.lineTo(vertexX[7] - ym, vertexY[7] - xm);
        outline.lineTo(vertexX[0] - ym, vertexY[0] + xm);
        //draw the accent
        canvas.drawPath(outline, borderPaint);

        ym = (int) Math.round(ARROW_COS * (focusSpace + nodePadding));
        xm = (int) Math.round(ARROW_SIN * (focusSpace + nodePadding));
        // The same Path object is reused, so it is reset before the fill outline is built.
        outline.reset();
        outline.moveTo(vertexX[0] - ym, vertexY[0] + xm);
        outline.lineTo(vertexX[1] - xm, vertexY[1] + ym);
        outline.lineTo(vertexX[2] + xm, vertexY[2] + ym);
        outline.lineTo(vertexX[3] + ym, vertexY[3] + xm);
        outline.lineTo(vertexX[4] + ym, vertexY[4] - xm);
        outline.lineTo(vertexX[5] + xm, vertexY[5] - ym);
        outline.lineTo(vertexX[6] - xm, vertexY[6] - ym);
        outline.lineTo(vertexX[7] - ym, vertexY[7] - xm);
        outline.lineTo(vertexX[0] - ym, vertexY[0] + xm);
        //draw the fill, inset by the focus margin
        canvas.drawPath(outline, backgroundPaint);

        int red = Color.red(node.getWidth());
        int green = Color.green(node.getWidth());
        int blue = Color.blue(node.getWidth());
        // This sums a weighted average of the channels using integer division, so white gives
        // 255000/1000 = 255 and black gives 0.
        float brightness = (red * 299 + green * 587 + blue * 114) / 1000;
        //note text color is either white if background is dark, or black if background is bright
        if (brightness > 100) {
            textPaint.setColor(Color.BLACK);
        } else {
            textPaint.setColor(Color.WHITE);
        }

        int top, centerX;
        // Precedence halves only the line gap term, in integer arithmetic. For example, 3 lines of
        // 40 with gaps of 2 give round(120 + 2·2/2) = 122. No top or bottom margin is added here.
        int textHeight = Math.round(linesHeight + spaceBetweenLines * (lineBounds.length - 1) / 2);
        centerX = Math.round(nodeWidth / 2f);
        // top centres that text height vertically in the whole view.
        top = Math.round(nodeHeight / 2f - textHeight / 2f);

        for (int i = 0; i < lines.length; i++) {
            // Bounds are measured relative to the baseline, so the negative top is how far the
            // baseline sits below the line's top edge.
            int baseline = top + Math.abs(lineBounds[i].top);
            lines[i] = lines[i].trim();
            // The text is drawn centred, and a negative left bearing shifts it back by that
            // amount.
            int leftBearing = lineBounds[i].left < 0 ? lineBounds[i].left : 0;
            canvas.drawText(lines[i], centerX - leftBearing, baseline, textPaint);
            // The next line starts below this line's descent plus the line gap.
            top = baseline + lineBounds[i].bottom + spaceBetweenLines;
        }

        // draw the node's icon
        if (node.isImageVisible() && icon != null) {
            // The icon is a square as tall as the first line.
            int side = Math.round(lineBounds[0].height());
            // side / 2 is integer division, so for odd sizes the icon sits half a pixel to the
            // left.
            int left = Math.round(nodeWidth / 2f - side / 2);
            // This puts the icon centre halfway between the top flat and the first text line.
            double iconCenterY = (edgeLength * (1 + Math.sqrt(2)) / 2 - textHeight / 2) / 2.0;
            int iconTop = (int) Math.round(iconCenterY - side / 2);
            // The icon is moved down past the focus margins, which sit outside the octagon's
            // drawing area.
            iconTop += focusSpace + nodePadding;
            canvas.drawBitmap(icon, null, new Rect(left, iconTop, left + side, iconTop + side), null);
        }

        if (node.isVisible()) {
            // Each state icon is three focus margins square.
            int iconSize = focusSpace * 3;
            int startX = vertexX[5];
            // The icon row starts at the bottom-left vertex and is lifted above the bottom edge
            // and its margins.
            int startY = vertexY[5] - iconSize - Math.round(focusSpace / 2f) - Math.round(nodePadding / 2f);
            // endX leaves half a scale unit between the first icon's right edge and the second
            // icon.
            int endX = startX + iconSize + Math.round(sizeFactor * 0.5f);
            drawIcons(canvas, startX, startY, endX, startY, iconSize);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Rect nodeBounds = getNodeBounds(); // makes sure the view has nodes' width and height accurately set
        // The measure specs are not used. The bounds rect starts at the origin, so its right and
        // bottom edges are the width and height.
        setMeasuredDimension(nodeBounds.right, nodeBounds.bottom);
    }
}
