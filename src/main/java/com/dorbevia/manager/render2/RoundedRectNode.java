/*
 * Measures a topic's note text line by line, fits a rounded box around it, draws the box and
 * answers hit tests and connector anchor points for it. getNodeBounds computes the box size and
 * stores it in nodeWidth and nodeHeight, which onMeasure, contains and getAnchorPoint then rely
 * on, so it must run before those two are useful. onDraw repeats the same measurement into fields
 * and then paints, so any change to sizing must be made in both methods to keep the drawn box
 * matching the measured view. Fill, border and text colors are all derived from the topic's width
 * and height values.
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
 * Draws a topic's note as multi-line text inside a rounded box, with an optional icon before the
 * text. All sizes scale with viewport.getScale().
 */
public class RoundedRectNode extends BaseNodeView{
	

	public RoundedRectNode(Context context, Topic node, ViewTransform viewport) {
		super(context, node, viewport);
	}
		
	/**
	 * Per-draw metrics written by onDraw. getNodeBounds computes the same values into locals of
	 * the same names and leaves these fields alone.
	 */
	float scale;
	int textSize,lineGap,iconGap;
	int horizontalPadding;
	int verticalPadding;
	int borderWidth;
	/**
	 * Scratch rectangles overwritten by both onDraw and getNodeBounds on every call, so their
	 * contents are only valid right after a measurement.
	 */
	Rect referenceBounds = new Rect();
	Rect emptyTextBounds = new Rect();

	
	/**
	 * Set only by getNodeBounds. onDraw declares locals with these names and fills those instead.
	 */
	String[] lines;
	float textBlockHeight;
	float textBlockWidth;
	Rect[] lineBounds;
	/**
	 * 0, or borderWidth while focused, as set by onDraw.
	 */
	int   offset;
	/**
	 * Reused by every getNodeBounds call, so a caller holding the returned Rect sees it change on
	 * the next measurement.
	 */
	Rect bounds = new Rect();
	
	/**
	 * Inclusive on every edge, so a point exactly on the border counts as inside. nodeWidth and
	 * nodeHeight come from the last getNodeBounds call.
	 */
	@Override
	public boolean contains(int x, int y) {
		return x >= nodeX && x <= nodeX + nodeWidth && y >= nodeY
				&& y <= nodeY + nodeHeight;
	}
	
	/**
	 * Returns where the line from the node center toward (x, y) leaves the box. Near a corner the
	 * point is moved onto the corner arc. The radius of 21 * scale matches cornerSize in onDraw.
	 */
	@Override
	public Point getAnchorPoint(float x, float y) {
	    // The center comes from nodeX, nodeY and the size stored by the last getNodeBounds.
	    float centerX = nodeX + nodeWidth / 2.0F;
	    float centerY = nodeY + nodeHeight / 2.0F;
	    int cornerRadius = Math.round(viewport.getScale() * 21);
	    float dx = centerX - x;
	    float dy = centerY - y;
	    // When dx is 0 the float division gives Infinity, which always takes the top/bottom branch
	    // below.
	    float slope = Math.abs(dy) / Math.abs(dx);
	    int  offsetX, offsetY;
	    // A line steeper than the box's height/width exits through the top or bottom edge,
	    // otherwise through a side. Example: a 200x100 box with the target 100 right and 100 down
	    // gives slope 1 > 0.5, so offsetY = 50 and offsetX = 50.
	    if(slope > (float)nodeHeight/(float)nodeWidth){
	        offsetY = Math.round(nodeHeight / 2.0F);
	        // Similar triangles scale the horizontal distance to the point where the line reaches
	        // the top or bottom edge. offsetY is an int but Math.abs returns float, so the
	        // division is done in float.
	        offsetX = Math.round(Math.abs(dx) * (offsetY/Math.abs(dy)));
	    } else {
	        offsetX = Math.round(nodeWidth / 2.0F);
	        offsetY = Math.round(Math.abs(dy) * (offsetX/Math.abs(dx)));
	    }
	    int destX, destY;
	    // The offsets are magnitudes, so the side of the center the target lies on picks the sign.
	    if(centerX > x) {
	        destX = Math.round(centerX) - offsetX;
	    } else {
	        destX = Math.round(centerX) + offsetX;
	    }
	    if(centerY > y){
	        destY = Math.round(centerY) - offsetY;
	    } else {
	        destY = Math.round(centerY) + offsetY;
	    }
	    // Now check if the point is in a round edge and need to be calculated from the center of the
	    //   corner radius
	    double corX,corY;
	    // If the edge point lies within cornerRadius of two edges, it is recomputed on the circle
	    // around that corner's arc center. Otherwise the straight edge point stands.
	    if(destX < nodeX + cornerRadius && destY < nodeY + cornerRadius){
	        corX = nodeX + cornerRadius;
	        corY = nodeY + cornerRadius;
	    } else if(destX < nodeX + cornerRadius && destY > nodeY + nodeHeight - cornerRadius){
	        corX = nodeX + cornerRadius;
	        corY = nodeY + nodeHeight - cornerRadius;
	    } else if(destX > nodeX + nodeWidth - cornerRadius && destY < nodeY + cornerRadius){
	        corX = nodeX + nodeWidth - cornerRadius;
	        corY = nodeY + cornerRadius;
	    } else if(destX > nodeX + nodeWidth - cornerRadius && destY > nodeY + nodeHeight - cornerRadius){
	        corX = nodeX + nodeWidth - cornerRadius;
	        corY = nodeY + nodeHeight - cornerRadius;
	    } else {
	        return new Point(destX, destY);
	    }
	    // we are in a corner calculate sym Point
	    double distance = Math.sqrt(Math.pow(x - destX,2) + Math.pow(y - destY, 2));
	    // Unit vector pointing from the straight edge point toward the target (x, y).
	    double unitX = (x - destX) / distance;
	    double unitY = (y - destY) / distance;
	    // Signed length along the unit vector from the edge point to the foot of the perpendicular
	    // dropped from the corner's arc center.
	    double projection = unitX * (corX - destX) + unitY * (corY - destY);
	    // Pythagoras: the squared radius minus the squared distance from the arc center to the
	    // line gives half the chord the line cuts through the corner circle.
	    double halfChord = Math.sqrt(Math.pow(cornerRadius, 2) -
	        Math.pow(Math.sqrt(Math.pow((destX + (projection * unitX)) - corX, 2) +
	        		        Math.pow((destY + (projection * unitY)) - corY,2)),2));
	    // A negative value under the root means the line misses the circle. In that case the
	    // projection foot is used as is.
	    if( Double.isNaN(halfChord))
	        halfChord = 0;
	    double edgeX = destX + (projection * unitX);
	    double edgeY = destY + (projection * unitY);
	    // Stepping a half chord further along the unit vector, toward the target, picks the
	    // crossing on the far side of the arc center.
	    edgeX = edgeX + (halfChord * unitX);
	    edgeY = edgeY + (halfChord * unitY);
	    int  anchorX = (int)Math.round(edgeX);
	    int  anchorY = (int)Math.round(edgeY);
	    return new Point(anchorX, anchorY);
	}

	
	/**
	 * Repeats the measurements of getNodeBounds, then draws the focus ring, border, fill, icon,
	 * text and icons. boxWidth and boxHeight exclude the focus offset, which shifts the drawn box.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// The superclass draws first, so everything below is painted over it.
		super.onDraw(canvas);

		// Read fresh on every draw so zooming takes effect without a separate remeasure step.
		scale = viewport.getScale();
		textPaint.setTextSize(30 * scale);		
		backgroundPaint.setColor(node.getWidth());	//当前使用属性width作为node背景色
		borderPaint.setColor(node.getHeight());	//当前使用属性height作为node边框颜色

		// Trailing newlines are stripped but interior empty lines are kept. Example: "a\n\nb\n\n"
		// gives ["a", "", "b"]. An empty note gives one empty line, so lineBounds[0] always
		// exists.
		String[] lines = node.getNote().replaceAll("\n+$", "").split("\n");
		Rect[] lineBounds = new Rect[lines.length];
		textBlockHeight = 0;
		textBlockWidth = 0;
		
		// Truncated to an int and kept at least 1, so a tiny scale never gives a zero text size.
		textSize = (int)(30 * scale);
		if (textSize == 0) {
			textSize = 1;
		}
		textPaint.setTextSize(textSize);
		
		// Reference bounds covering ascenders and descenders, used as minimum line height
		String sentence = "K|p";		
		textPaint.getTextBounds(sentence, 0, sentence.length(), referenceBounds);

		for (int i = 0; i < lines.length; i++) {
			lineBounds[i] = new Rect();
			// Empty lines are measured as "e" so they still take up a line's height.
			if ((lines[i].equals("")) || (lines[i] == null)) {
				textPaint.getTextBounds("e", 0, 1, lineBounds[i]);				
			} else {
				textPaint.getTextBounds(lines[i], 0, lines[i].length(), lineBounds[i]);
			}
			// Every line is stretched to at least the reference top and bottom, so all lines share
			// a minimum height. Example: "ace" takes the descender depth of "K|p".
			if (Math.abs(referenceBounds.bottom) > Math.abs(lineBounds[i].bottom)) {
				lineBounds[i].bottom = referenceBounds.bottom;
			}
			if (Math.abs(referenceBounds.top) > Math.abs(lineBounds[i].top)) {
				lineBounds[i].top = referenceBounds.top;
			}

			// The block height is the sum of the line heights and the block width is the widest
			// line. Gaps are added later.
			textBlockHeight += lineBounds[i].height();
			if (lineBounds[i].width() > textBlockWidth) {
				textBlockWidth = lineBounds[i].width();
			}
		}

		// "e" sets the minimum block size, so empty text still gives a visible box.
		textPaint.getTextBounds("e", 0, 1, emptyTextBounds);

		if (textBlockHeight < emptyTextBounds.height())
		{
			textBlockHeight = emptyTextBounds.height();
		}

		if (emptyTextBounds.width() > textBlockWidth)
		{
			textBlockWidth = emptyTextBounds.width();
		}

		// Rounded and kept at least 1 so the border and focus offset never vanish at small scales.
		borderWidth = Math.round(5 * scale);
		if (borderWidth == 0)
			borderWidth = 1;

		// When focused, the box moves in by borderWidth to leave room for the highlight ring drawn
		// from 0,0.
		offset = 0;
		if (focused)
			offset = borderWidth;

		
		// These values have no minimum and can round to 0 at small scales.
		horizontalPadding = Math.round(10 * scale);
		verticalPadding = Math.round(10 * scale);
		lineGap = Math.round(2 * scale);
		iconGap = Math.round(5 * scale);

		// Padding and border count on both sides, and lineGap only between lines. Example at scale
		// 1 with two 40 px lines: 20 + 10 + 80 + 2 = 112.
		int boxHeight = verticalPadding * 2 + borderWidth * 2
				+ Math.round(textBlockHeight) + (lines.length - 1) * lineGap;
		int boxWidth = horizontalPadding * 2 + borderWidth * 2
				+ Math.round(textBlockWidth);
		// The icon is a square whose side is the first line's height, plus iconGap.
		if (node.isImageVisible() && (icon != null)) {
			boxWidth += iconGap;
			// lineBounds[0] exists for every note, as the split always returns at least one
			// element.
			boxWidth += Math.round(lineBounds[0].height());
		}
		int cornerSize = Math.round(21 * scale);
		int innerCornerSize = Math.round(16 * scale);
		if (focused) {
			// The focus ring radius is larger than the border's 21 * scale because the ring
			// encloses the box with the extra offset.
			int focusCornerSize = Math.round(24 * scale); 
			RectF highlightRect = new RectF(0, 0, boxWidth + offset * 2, boxHeight
					+ offset * 2);
			canvas.drawRoundRect(highlightRect, focusCornerSize,
					focusCornerSize, highlightPaint);
		}

		// Draw the background and outline
		RectF topicRect = new RectF(offset, offset, boxWidth + offset, boxHeight + offset);
		// The whole box is filled with the border color first. The inset fill below covers all of
		// it except the border ring.
		canvas.drawRoundRect(topicRect, cornerSize, cornerSize, borderPaint);

		// Inset by borderWidth on every side of topicRect, so a ring of borderPaint that wide
		// shows as the border.
		RectF fillRect = new RectF((borderWidth + offset), (borderWidth + offset),
				(boxWidth - (borderWidth * 2)) + (borderWidth + offset),(boxHeight - (borderWidth*2)) + borderWidth + offset);
		canvas.drawRoundRect(fillRect, innerCornerSize, innerCornerSize,
				backgroundPaint);

		if (node.isImageVisible() && (icon != null)) {				
			int xPos = offset + borderWidth + horizontalPadding;
			// Centers the icon vertically inside the border.
			int yPos = offset + borderWidth
					+ Math.round((boxHeight - (borderWidth * 2) - lineBounds[0].height()) / 2.0F);
	    	
			int iconSize=Math.round(lineBounds[0].height());	
			Rect iconrect = new Rect(
					xPos,
					yPos,
					xPos + iconSize,
					yPos + iconSize);		
			
			// Draw the node icon in front of the text
			canvas.drawBitmap(icon, null, iconrect, null);				
		}
		// Draw the text
		int r = Color.red(node.getWidth());        
		int g = Color.green(node.getWidth());
		int b = Color.blue(node.getWidth());
		// Perceived brightness out of 255. Above 100 gets black text, otherwise white. Example:
		// yellow (255,255,0) gives 225, so black.
		int bright = (r * 299 + g * 587 + b * 114) / 1000;
		if(bright > 100) {
			textPaint.setColor(Color.BLACK);
		}else {
			textPaint.setColor(Color.WHITE);
		}
		
		// The text starts after the icon's square and its gap when an icon is drawn, matching the
		// width added to boxWidth.
		int xPos = offset + borderWidth + horizontalPadding;
		if (node.isImageVisible() && (icon != null)){
			xPos += iconGap;
			xPos += lineBounds[0].height();//第一行文本高度作为图标尺寸
		}	

		// Top of the first line, just inside the border and padding.
		int yPos = borderWidth + offset + verticalPadding;
			
		for (int i = 0; i < lines.length; i++) {
			// Rect.top is negative above the baseline, so adding its absolute value puts the
			// baseline below the line's top. The next line starts under this line's bottom plus
			// lineGap.
			int baseline = yPos + Math.abs(lineBounds[i].top);			
			// The bounds were measured on the untrimmed line.
			lines[i] = lines[i].trim();
			int leftBearing = 0;
			if(lineBounds[i].left<0)
				leftBearing = lineBounds[i].left;// compensate a negative left bearing of the first glyph
			
			canvas.drawText(lines[i], xPos-leftBearing, baseline,textPaint);
			yPos = baseline + lineBounds[i].bottom + lineGap;
		}
		
		// Icons start three border widths in from the left and half a border width down, so they
		// sit over the top border.
		if (node.isVisible()) {
			xPos = offset + (borderWidth * 3);
			yPos = offset + (borderWidth/2);
			drawIcons(canvas, xPos, yPos, Math.round(1 * scale) + xPos
					+ (borderWidth * 3), yPos, (borderWidth * 3));
		}

	}

	/**
	 * The view takes exactly the node bounds, which include the focus offset on both sides.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Rect bnds = getNodeBounds();
		// The bounds always start at 0,0, so right and bottom are the width and height. This call
		// also refreshes nodeWidth and nodeHeight.
		setMeasuredDimension(bnds.right, bnds.bottom);
	}
	
	/**
	 * Uses local copies of the onDraw metrics. It replaces the lines and lineBounds fields and
	 * sets nodeWidth/nodeHeight, which contains and getAnchorPoint read. The same bounds Rect is
	 * returned and overwritten on each call.
	 */
	@Override
	public Rect getNodeBounds() {	//boundwidth,height
		float scale = viewport.getScale();
		// Same parsing and measuring as onDraw, but the results are stored in the lines and
		// lineBounds fields.
		lines = node.getNote().replaceAll("\n+$", "").split("\n");
		lineBounds = new Rect[lines.length];

		int textSize = (int)(30 * scale);
		if (textSize == 0) {
			textSize = 1;
		}
		textPaint.setTextSize(textSize);

		int borderWidth = Math.round(5 * scale);
		if (borderWidth == 0) {			
			borderWidth = 1;
		}

		int offset = 0;//offset是偏移
		if (focused) {
			offset = borderWidth;
		}

		int horizontalPadding = Math.round(10 * scale);
		int verticalPadding = Math.round(10 * scale);
		int lineGap = Math.round(2 * scale);
		String sentence = "K|p";
		textPaint.getTextBounds(sentence, 0, sentence.length(), referenceBounds);
		
		float textBlockHeight = 0;//根据每行的实际高度计算得到文本总高度
		float textBlockWidth = 0;

		for (int i = 0; i < lines.length; i++) {
			lineBounds[i] = new Rect();
			if ((lines[i].equals("")) || (lines[i] == null)) {
				textPaint.getTextBounds("e", 0, 1, lineBounds[i]);
			} else {
				textPaint.getTextBounds(lines[i], 0, lines[i].length(),lineBounds[i]);
			}
			
			if (Math.abs(referenceBounds.bottom) > Math.abs(lineBounds[i].bottom)) {
				lineBounds[i].bottom = referenceBounds.bottom;
			}
			if (Math.abs(referenceBounds.top) > Math.abs(lineBounds[i].top)) {
				lineBounds[i].top = referenceBounds.top;
			}

			textBlockHeight += lineBounds[i].height();//textBlockHeight总高度
			if (lineBounds[i].width() > textBlockWidth) {//最大宽度
				textBlockWidth = lineBounds[i].width();
			}
		}

		textPaint.getTextBounds("e", 0, 1, emptyTextBounds);//根据”e“最小值做默认基准，确保textBlockHeight和textBlockWidth不会很小
		if (textBlockHeight < emptyTextBounds.height()) {
			textBlockHeight = emptyTextBounds.height();
		}
		if (emptyTextBounds.width() > textBlockWidth) {
			textBlockWidth = emptyTextBounds.width();
		}

		// Unlike boxWidth in onDraw, this adds offset on both sides so the view covers the focus
		// ring.
		int boxWidth = offset * 2 + borderWidth * 2 + horizontalPadding * 2 +
				Math.round(textBlockWidth);
		if (node.isImageVisible() && (icon != null)) {
			// Equal to iconGap in onDraw.
			boxWidth += Math.round(5 * scale);
			boxWidth += Math.round(lineBounds[0].height());
		}
		
		int boxHeight = offset * 2 + borderWidth * 2 + verticalPadding * 2
				+ Math.round(textBlockHeight) + (lines.length - 1) * lineGap;
	
		// These include the focus offset on both sides, so contains and getAnchorPoint work on the
		// full focused area.
		nodeWidth = boxWidth;
		nodeHeight = boxHeight;
		
		bounds.set(0, 0, boxWidth, boxHeight);
		return bounds;
	}
}
