/*
 * Converts between the world coordinates of mind-map nodes and screen pixels using one scale and a
 * world-space offset: screen = (world − offset) × scale, and the screenToWorld methods invert
 * this. Zoom buttons go through zoomAt, which clamps the scale to [0.2, 5] and shifts the offset
 * so the point under the zoom centre stays fixed. focusNode, centerOnRoot and fitToScreen set
 * scale and offset directly from node positions, view sizes and the canvas's window location.
 * isCentered checks the current state against the same centring formula.
 */
package com.dorbevia.manager.ui;

import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.Display;

import com.dorbevia.manager.G;
import com.dorbevia.manager.MindMapActivity;
import com.dorbevia.manager.R;
import com.dorbevia.manager.model.Topic;

import java.util.Iterator;

public class ViewTransform
{
  private MindMapActivity activity;
  private float defaultScale = 1.0F;
  /**
   * The offsets are the world coordinates shown at the screen's top-left corner; scale is screen
   * pixels per world unit.
   */
  private float offsetX = 0.0F;
  private float offsetY = 0.0F;
  private float scale = 1.0F;
  private int screenHeight;
  private int screenWidth;

  public ViewTransform(Display display, MindMapActivity activity)
  {
    // Without a display both screen dimensions stay 0.
    if (display != null)
    {
      this.screenWidth = display.getWidth();

      this.screenHeight = display.getHeight();
    }

    this.activity = activity;
    this.offsetX = 0.0F;
    this.offsetY = 0.0F;
    this.defaultScale = 1.0F;
  }

  // Grows bounds to cover every visible node of the subtree.
  private RectF accumulateBounds(Topic node, RectF bounds)
  {
    if (!node.isCollapsed())
    {
      // View sizes are in screen pixels, so dividing by scale turns them into world units; at
      // scale 2 a view 100 pixels wide spans 50 units.
      RectF nodeRect = new RectF(node.getFontScale(), node.getLineScale(), node.getFontScale() + node.getView().getNodeWidth() / this.scale, node.getLineScale() + node.getView().getNodeHeight() / this.scale);

      if (nodeRect.left < bounds.left) {
        bounds.left = nodeRect.left;
      }
      if (nodeRect.top < bounds.top) {
        bounds.top = nodeRect.top;
      }
      if (nodeRect.right > bounds.right) {
        bounds.right = nodeRect.right;
      }
      if (nodeRect.bottom > bounds.bottom) {
        bounds.bottom = nodeRect.bottom;
      }

    }

    // Children are visited even under a collapsed node, though that node adds no rectangle of its
    // own.
    Iterator iterator = node.getChildren().iterator();

    while (iterator.hasNext())
    {
      Topic child = (Topic)iterator.next();
      bounds = this.accumulateBounds(child, bounds);
    }

    return bounds;
  }

  public int pxToDp(int px)
  {
    // Divides by densityDpi over 160; at 320 dpi, 100 px gives 50 dp.
    return Math.round(px / (activity.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
  }

  public void zoomOut()
  {
    float nextValue = this.scale;

    // At or below scale 1 the step is 0.2, above it 1: from 3 the target is 2 (factor 2/3), from 1
    // it is 0.8. From 0.2 the target 0 gives factor 0, which zoomAt clamps back to 1.
    if (nextValue <= 1.0F) {
      nextValue -= 0.2F;
    } else {
      nextValue -= 1.0F;
    }

    float factor = nextValue / this.scale;
    this.zoomAt(factor, this.screenWidth / 2, this.screenHeight / 2);
  }

  public float screenToWorldX(int x)
  {
    return x / this.scale + this.offsetX;
  }

  public float screenToWorldY(int y)
  {
    return y / this.scale + this.offsetY;
  }

  public float toWorldDelta(int delta)
  {
    return delta / this.scale;
  }

  public int getScreenHeight()
  {
    return this.screenHeight;
  }

  public int getScreenWidth()
  {
    return this.screenWidth;
  }

  public int getDrawableId(String name)
  {
    return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
  }

  public RectF getMapBounds()
  {
    return getSubtreeBounds(activity.getRootNode());
  }

  public RectF getSubtreeBounds(Topic node)
  {
    // Starts from the node's own rectangle, so the node counts in the result even when it is
    // collapsed.
    RectF initialRect = new RectF(
      node.getFontScale(),
      node.getLineScale(),
      node.getFontScale() + node.getView().getNodeWidth() / this.scale,
      node.getLineScale() + node.getView().getNodeHeight() / this.scale
    );

    return accumulateBounds(node, initialRect);
  }

  public int getBackgroundColor()
  {
    return activity.getBackgroundColor();
  }

  public float getScale()
  {
    return this.scale;
  }

  public void focusNode(Topic node)
  {
    if (node.isCollapsed())
    {
      G.showToast(activity.getString(R.string.member_is_hidden));
    }
    else
    {
      // Scale is reset first, and defaultScale is 1 here, so the pixel terms below (half screen
      // size, canvas window position, half view size) combine directly with world coordinates.
      this.scale = this.defaultScale;
      Rect bounds = node.getView().getNodeBounds();

      int[] coords = new int[2];
      activity.canvasLayout.getLocationInWindow(coords);

      // Example: node x 500, screen width 1080, canvas left 0 and view right edge 200 give 500 −
      // 540 + 0 + 100 = 60.
      this.offsetX = node.getFontScale() - this.screenWidth / 2.0F + coords[0] + bounds.right / 2.0F;
      this.offsetY = node.getLineScale() - this.screenHeight / 2.0F + coords[1] + bounds.bottom / 2.0F;
      activity.selectNode(node);
    }
  }

  public void centerOnRoot()
  {
    Topic root = activity.getRootNode();

    this.scale = this.defaultScale;
    Rect bounds = root.getView().getNodeBounds();

    int[] coords = new int[2];
    activity.canvasLayout.getLocationInWindow(coords);

    this.offsetX = root.getFontScale() - this.screenWidth / 2.0F + coords[0] + bounds.right / 2.0F;
    this.offsetY = root.getLineScale() - this.screenHeight / 2.0F + coords[1] + bounds.bottom / 2.0F;
  }

  public void zoomIn()
  {
    float zoomStep;

    // From scale 1 upward the step is 1, below it 0.2: scale 2 goes to 3 and 0.4 goes to 0.6,
    // while 5 would go to 6 and zoomAt clamps it back to 5.
    if (this.scale >= 1.0F) {
      zoomStep = 1.0F;
    } else {
      zoomStep = 0.2F;
    }

    float factor = (this.scale + zoomStep) / this.scale;
    this.zoomAt(factor, this.screenWidth / 2, this.screenHeight / 2);
  }

  public boolean isCentered()
  {
    Topic root = activity.getRootNode();
    Rect nodeBounds = root.getView().getNodeBounds();

    int[] viewLocation = new int[2];
    activity.canvasLayout.getLocationInWindow(viewLocation);

    float originX = root.getFontScale() - this.screenWidth / 2.0F + viewLocation[0] + nodeBounds.right / 2.0F;
    float originY = root.getLineScale() - this.screenHeight / 2.0F + viewLocation[1] + nodeBounds.bottom / 2.0F;

    // Exact float comparison with centerOnRoot's formula, so any later pan, zoom, or change to the
    // canvas position or root view makes this false.
    return this.offsetX == originX && this.offsetY == originY && this.scale == this.defaultScale;
  }

  // Scales around the given screen point, keeping the resulting scale within [0.2, 5].
  public void zoomAt(float factor, int centerX, int centerY)
  {
    float minScale = 0.2F;
    float maxScale = 5.0F;

    if (this.scale * factor < minScale) {
      factor = minScale / this.scale;
    } else if (this.scale * factor > maxScale) {
      factor = maxScale / this.scale;
    }

    // The world point under the centre stays put. Example: scale 1, offset 0, factor 2 and
    // centerX 100 give offsetX 50 and scale 2.
    this.offsetX = this.offsetX + (1.0F - 1.0F / factor) * this.toWorldDelta(centerX);
    this.offsetY = this.offsetY + (1.0F - 1.0F / factor) * this.toWorldDelta(centerY);
    // Scale changes last because toWorldDelta above must divide by the old scale.
    this.scale *= factor;
  }

  public int worldToScreenX(float x)
  {
    return Math.round((x - this.offsetX) * this.scale);
  }

  public int worldToScreenY(float y)
  {
    return Math.round((y - this.offsetY) * this.scale);
  }

  public int scaleToScreen(float value)
  {
    return Math.round(value * this.scale);
  }

  public void setOffsetX(float offsetX)
  {
    this.offsetX = offsetX;
  }

  public void setOffsetY(float offsetY)
  {
    this.offsetY = offsetY;
  }

  public void setScale(float scale)
  {
    this.scale = scale;
  }

  public void pan(float panXDelta, float panYDelta)
  {
    // Deltas are cut to whole pixels and converted to world units; a positive delta raises the
    // offset, which moves content toward the top-left.
    this.offsetX += this.toWorldDelta((int)panXDelta);
    this.offsetY += this.toWorldDelta((int)panYDelta);
  }

  // Fits the whole map into 90% of the visible canvas area and centers it.
  public void fitToScreen()
  {
    float zoom;
    float widthScale;
    float heightScale;
    float sidePadding;
    float topPadding;
    int contentHeight;
    int contentWidth;

    RectF bounds = getMapBounds();

    int[] viewLocation = new int[2];
    activity.canvasLayout.getLocationInWindow(viewLocation);

    contentHeight = this.screenHeight - viewLocation[1];
    contentWidth = this.screenWidth - viewLocation[0];

    heightScale = 0.9F * contentHeight / bounds.height();
    widthScale = 0.9F * contentWidth / bounds.width();
    float maxZoom = 5.0F;
    float minZoom = 0.2F;

    // The tighter axis wins. Example: a 1000×800 area and 400×200 bounds give widthScale 2.25 and
    // heightScale 3.6, so the zoom is 2.25. A map of zero height makes heightScale infinite, so
    // the width decides.
    zoom = Math.min(heightScale, widthScale);

    if (zoom < minZoom) {
      zoom = minZoom;
    } else if (zoom > maxZoom) {
      zoom = maxZoom;
    }

    this.scale = zoom;

    // Padding is the world space left over on each side of the map; in the example, (1000/2.25 −
    // 400)/2 ≈ 22.2 horizontally and (800/2.25 − 200)/2 ≈ 77.8 vertically.
    topPadding = (contentHeight / this.scale - bounds.height()) / 2.0F;
    sidePadding = (contentWidth / this.scale - bounds.width()) / 2.0F;

    this.offsetX = bounds.left - sidePadding;
    this.offsetY = bounds.top - topPadding;
  }
}
