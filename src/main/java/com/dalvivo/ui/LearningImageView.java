/*
 * Draws one bitmap center-cropped to a square that fills the view's width. On first measure the
 * view makes its height equal to its width. setImageHeight then shortens or lengthens the drawn
 * area, cropping the source by the same fraction. The view owns the bitmap and recycles it when it
 * is replaced or when the view is detached.
 */
package com.dalvivo.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dalvivo.util.Log;

public class LearningImageView extends View {
  
  private static final String TAG = "LearningImageView";
  
  /*
   * These handle the actual image scaling and cropping. mOriginalBitmap is the actual image,
   * mOriginalSrc is the part of the bitmap which is drawn within the bounds
   * of this view. mOriginalDst, is the drawn position of the bitmap, and is always the width of the
   * View and the view's desired height.
   */
  private Bitmap mOriginalBitmap;
  private Rect mOriginalSrc;
  private RectF mOriginalDst;
  
  private int origSrcLeft;
  private int origSrcTop;
  private int origSrcRight;
  private int origSrcBottom;
  /**
   * 0 until the first measure or a setImageHeight call. Once it is set, onMeasure keeps using it
   * instead of the width.
   */
  private int height;
  
  public LearningImageView(Context context) {
    super(context);
  }
  
  public LearningImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  public LearningImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
  
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (mOriginalBitmap != null) {
      // The bitmap is recycled here, so callers must not draw or reuse a bitmap after handing it
      // to setImageBitmap.
      mOriginalBitmap.recycle();
    }
    mOriginalBitmap = null;
    Log.v(TAG, "onDetachedFromWindow");
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (height == 0) {
      // The first measure makes the view square by taking the width's size as its height.
      height = MeasureSpec.getSize(widthMeasureSpec);
    }
    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(heightMeasureSpec)));
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    if (mOriginalBitmap != null) {
      canvas.drawBitmap(mOriginalBitmap, mOriginalSrc, mOriginalDst, null);
    }
  }

  public void setImageBitmap(Bitmap bitmap) {
    if (mOriginalBitmap != null) {
      mOriginalBitmap.recycle();
      Log.v(TAG, "mOriginalBitmap needs recycling");
    }
    mOriginalBitmap = bitmap;
    final int dwidth = bitmap.getWidth();
    final int dheight = bitmap.getHeight();
    
    // Crop the bitmap to a centered square
    int left = 0, top = 0;
    // An 800x600 bitmap gives left 100 and a source of (100, 0, 700, 600), a centered 600px
    // square. A 600x800 bitmap gives top 100.
    if (dwidth > dheight) {
      left = (int) ((dwidth - dheight) * .5f);
    }
    else {
      top = (int) ((dheight - dwidth) * .5f);
    }
    
    origSrcLeft = left;
    origSrcTop = top;
    origSrcRight = dwidth - left;
    origSrcBottom = dheight - top;

    float dmax = getWidth();
    mOriginalSrc = new Rect(origSrcLeft, origSrcTop, origSrcRight, origSrcBottom);
    mOriginalDst = new RectF(0, 0, dmax, dmax);
    invalidate();
  }

  public void setImageHeight(int height) {
    int width = getWidth();
    
    // scale is the requested height over the width, so heightf is simply the height as a float.
    float scale = (float) height / (float) width;
    float heightf = scale * width;

    // setImageBitmap has to have run first. An unchanged height returns without cropping or
    // relayout.
    if (mOriginalBitmap == null || mOriginalDst.bottom == heightf) {
      return;
    }

    // Keeps the same fraction of the source square. With a width of 600, a height of 300 and
    // source rows 0 to 600, the bottom becomes 300; the .5 rounds to the nearest pixel.
    mOriginalSrc.bottom = (int) (origSrcTop + (float) (origSrcBottom - origSrcTop) * scale + .5f);

    mOriginalDst.bottom = heightf;
    this.height = height;
    // Triggers onMeasure so the view takes on the new height.
    requestLayout();
  }
}
