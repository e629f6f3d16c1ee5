/*
 * Draws a group of six avatar images: image 0 fixed at the centre and images 1 to 5 pushed outward
 * along fixed unit directions. Construction downsamples each drawable to about 100 pixels and
 * normalizes the directions. setImageSpread turns a 0 to 1 value into a pixel distance, and onDraw
 * places the outer images at that distance before drawing the centre image over them.
 */
package com.dalvivo.ui.auth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dalvivo.R;
import com.dalvivo.util.Log;

public class CoolPeopleView extends View {
  private static final String TAG = "CoolPeopleView";

  private Bitmap[] bitmaps;
  /**
   * One unit direction vector for each bitmap. Entry 0 stays (0, 0), so the centre image never
   * moves.
   */
  private float[][] displacements;
  /**
   * Horizontal shift applied only to the outer images, in pre-scale canvas units.
   */
  private int curOffset;
  private float curValue;
  private float curScale;
  private float maxScale;
  private float minScale;
  private float scale;
  private Paint bitmapPaint;

  public CoolPeopleView(Context context) {
    super(context);
    initBitmaps();
  }

  public CoolPeopleView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initBitmaps();
  }

  public CoolPeopleView(Context context, AttributeSet attrs,
      int defStyle) {
    super(context, attrs, defStyle);
    initBitmaps();
  }

  private void initBitmaps() {
    bitmapPaint = new Paint();
    bitmaps = new Bitmap[6];
    bitmaps[0] = loadBitmap(R.drawable.user0);
    bitmaps[1] = loadBitmap(R.drawable.user1);
    bitmaps[2] = loadBitmap(R.drawable.user2);
    bitmaps[3] = loadBitmap(R.drawable.user3);
    bitmaps[4] = loadBitmap(R.drawable.user4);
    bitmaps[5] = loadBitmap(R.drawable.user5);

    // initialize direction array
    displacements = new float[6][2];

    setNormalizedDisplacement(displacements[0], 0, 0);
    setNormalizedDisplacement(displacements[1], -4, 2);
    setNormalizedDisplacement(displacements[2], -4, -2.5f);
    setNormalizedDisplacement(displacements[3], 0, -1);
    setNormalizedDisplacement(displacements[4], 4, -2.5f);
    setNormalizedDisplacement(displacements[5], 4, 2);

    // Both limits are based on the width of the downsampled centre image.
    minScale = bitmaps[0].getWidth() * 0.8f;
    maxScale = bitmaps[0].getWidth() * 2.4f;

    setImageSpread(0.0f, 0);
  }

  private Bitmap loadBitmap(int resourceId) {
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;

    BitmapFactory.decodeResource(getResources(), resourceId, options);

    // Two-pass decode: the first pass reads only the size, then the image is decoded with the
    // power-of-two sample size.
    options.inSampleSize = calculateInSampleSize(options, 100, 100);
    Bitmap.createBitmap(options.outWidth, options.outHeight, Bitmap.Config.ARGB_8888);
    options.inJustDecodeBounds = false;
    return BitmapFactory.decodeResource(getResources(), resourceId, options);
  }

  private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
      int reqHeight) {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth) {

      // Half of the raw height and width
      final int halfHeight = height / 2;
      final int halfWidth = width / 2;

      // Double inSampleSize while both halved dimensions still exceed the
      // requested height and width.
      while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
        inSampleSize *= 2;
      }
    }

    Log.v(TAG, "regWidth = " + reqWidth + " reqHeight = " + reqHeight);
    Log.v(TAG, "width = " + width + " height = " + height);
    Log.v(TAG, "inSampleSize = " + inSampleSize);
    return inSampleSize;
  }

  private void setNormalizedDisplacement(float[] displacement, float x, float y) {
    // Divides by the vector length so that curScale alone sets the distance; (-4, 2) becomes about
    // (-0.894, 0.447).
    float div = (float) Math.sqrt(x * x + y * y);
    if (div != 0) {
      displacement[0] = x / div;
      displacement[1] = y / div;
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int w2 = getWidth() / 2;
    int h2 = getHeight() / 2;
    // Computed once, at the first draw with a nonzero height. The centre image then takes
    // height/2.2 on screen, for example 220 px of a 484 px view.
    if (scale == 0) {
      scale = ((float) getHeight() / (float) bitmaps[0].getHeight()) / 2.2f;
    }

    canvas.translate(0, 48);
    // Scales around the view centre, so image positions are computed in unscaled units.
    canvas.scale(scale, scale, w2, h2);

    for (int i = 1; i < bitmaps.length; i++) {
      Bitmap b = bitmaps[i];
      float[] disp = displacements[i];

      float bw2 = b.getWidth() / 2;
      float bh2 = b.getHeight() / 2;

      int x = (int) (curOffset + w2 - bw2 + disp[0] * curScale);
      int y = (int) (h2 - bh2 + disp[1] * curScale);

      canvas.drawBitmap(b, x, y, bitmapPaint);
    }

    // Drawn last so the centre image covers any outer image it overlaps.
    canvas.drawBitmap(bitmaps[0],
        w2 - bitmaps[0].getWidth() / 2, h2 - bitmaps[0].getHeight() / 2, null);
  }

  public void setImageSpread(float value, int offset) {
    // Offset 0 spreads the images from 0 to 0.8 times the centre width; any other offset uses 0.8
    // to 5 times. With width 100, offset 0 and value 0.5, curScale is 40, and image 1 moves by
    // about (-35.8, 17.9).
    if (offset == 0) {
      minScale = 0.0f;
      maxScale = bitmaps[0].getWidth() * 0.8f;
    } else {
      minScale = bitmaps[0].getWidth() * 0.8f;
      maxScale = bitmaps[0].getWidth() * 5.0f;
    }

    // Values outside 0 to 1 are clamped, so curScale stays within the chosen range.
    value = Math.min(1, Math.max(0, value));

    float scaleDiff = maxScale - minScale;
    curOffset = offset;
    curValue = value;
    curScale = minScale + scaleDiff * value;
    invalidate();
  }
}
