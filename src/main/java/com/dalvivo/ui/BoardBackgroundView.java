package com.dalvivo.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dalvivo.util.Log;

/**
 * Draws the background image inside the board cover view.
 */
public class BoardBackgroundView extends View
{
    private static final String TAG = "BoardBackgroundView";

    /**
     * Only this view creates invertedBlurredBitmap; originalBitmap, blurredBitmap and colorBitmap
     * are never recycled here.
     */
    private Bitmap originalBitmap;
    private Bitmap blurredBitmap;
    private Bitmap invertedBlurredBitmap;
    private Bitmap colorBitmap;
    private Rect originalSourceRect;
    private RectF originalDestRect;
    private Rect blurredSourceRect;
    private RectF blurredDestRect;
    private RectF invertedBlurredDestRect;
    private Rect colorSourceRect;
    private Rect colorDestRect;

    private int originalSourceHeight;
    private int originalSourceTop;

    private Paint originalPaint = new Paint();
    private Paint blurredPaint = new Paint();

    public BoardBackgroundView (Context context)
    {
        super(context);
    }

    public BoardBackgroundView (Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public BoardBackgroundView (Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow ()
    {
        super.onDetachedFromWindow();

        // originalBitmap belongs to the caller; only the view's own mirrored copy is recycled, and
        // dropped so that no later draw uses it.
        if( invertedBlurredBitmap != null )
        {
            invertedBlurredBitmap.recycle();
            invertedBlurredBitmap = null;
        }
    }


    /**
     * Displays image until originalBitmap is set
     */
    public void setColorBitmap (Bitmap bitmap)
    {
        colorBitmap = bitmap;
        // The whole color bitmap is stretched to the view size at call time, so a later size
        // change leaves this rect as it was.
        colorSourceRect = new Rect(0, 0, colorBitmap.getWidth(), colorBitmap.getHeight());
        colorDestRect = new Rect(0, 0, getWidth(), getHeight());
        invalidate();
    }

    public void setImageBitmap (Bitmap bitmap)
    {
        originalBitmap = bitmap;
        initRects(bitmap);
        invalidate();
    }

    public void setBlurredImageBitmap (Bitmap bitmap)
    {
        blurredBitmap = bitmap;

        // Flip vertically so the copy drawn below the blurred image mirrors it.
        Matrix matrix = new Matrix();
        matrix.preScale(1.0f, -1.0f);

        invertedBlurredBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
            bitmap.getHeight(), matrix, false);

        // Redraw only once setImageBitmap has built the rects; until then onDraw keeps showing the
        // color bitmap.
        if( originalSourceRect != null )
        {
            invalidate();
        }
    }

    /**
     * Takes the center square of the bitmap, e.g. 800x600 gives dx 100 and source (100, 0, 700,
     * 600). Destinations are sized from getWidth() at call time.
     */
    private void initRects (Bitmap bitmap)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int dx = 0;
        int dy = 0;

        // Get a square crop for the original bitmap source
        if( width > height )
        {
            dx = (int)((width - height) * 0.5f);
        }
        else
        {
            dy = (int)((height - width) * 0.5f);
        }

        Log.d("JRD", "dx: " + dx + ", dy: " + dy);

        originalSourceTop = dy;
        // This is the side of the square, height minus both dy margins, e.g. 600 for 800x600.
        originalSourceHeight = (height - dy) - originalSourceTop;

        int w = getWidth();

        originalSourceRect = new Rect(dx, dy, width - dx, height - dy);
        originalDestRect = new RectF(0, 0, w, w);

        blurredSourceRect = new Rect(dx, dy, width - dx, height - dy);
        // The blurred image spans -w to w and the mirrored copy w to 3w, so the flipped copy
        // continues straight below it.
        invertedBlurredDestRect = new RectF(0, w, w, w + w + w);
        blurredDestRect = new RectF(0, -w, w, w);
    }

    // Draws the blurred, inverted blurred and original bitmaps once all are set;
    // until then the color bitmap is shown.
    @Override
    protected void onDraw (Canvas canvas)
    {
        // Order matters: the original is drawn last so it sits over both blurred layers.
        if (originalBitmap != null && blurredBitmap != null && invertedBlurredBitmap != null)
        {
            canvas.drawBitmap(blurredBitmap, blurredSourceRect, blurredDestRect, blurredPaint);
            canvas.drawBitmap(invertedBlurredBitmap, blurredSourceRect, invertedBlurredDestRect, blurredPaint);
            canvas.drawBitmap(originalBitmap, originalSourceRect, originalDestRect, originalPaint);
        }
        else if (colorBitmap != null)
        {
            // Drawn with blurredPaint, so the filter set in setHeaderHeight dims this placeholder
            // too.
            canvas.drawBitmap(colorBitmap, colorSourceRect, colorDestRect, blurredPaint);
        }
    }

    /**
     * px is the visible header height in view pixels. Example: width 1000, source side 600, px 333
     * gives pct 0.333, offset 199.8, offsetInt 200 and newHeight 333.3.
     */
    public void setHeaderHeight (int px)
    {
        int viewWidth = getWidth();

        // Convert the px to a percentage of view width
        float pct = (float)px / (float)viewWidth;

        // Convert the percentage to a pixel value based on our original
        // source image height to sync the visible pixels to our general scrolling.
        float offset = (originalSourceHeight * pct);

        // Round to whole source pixels and get the matching view height.
        int offsetInt = (int)(offset + 0.5f);
        float newHeight = ((float)offsetInt / (float)originalSourceHeight) * viewWidth;


        if( originalBitmap != null )
        {
            // Update the destination rectangle height to show more or less of the scaled image.
            // Skip the update when the height is unchanged to avoid a needless invalidate.
            if( originalDestRect.bottom != newHeight )
            {
                originalSourceRect.bottom = originalSourceTop + offsetInt;
                originalDestRect.bottom = newHeight;

                invalidate();
            }
        }

        // Adjust blur effect
        int delta = 96 + (int)(pct * 95);
        LightingColorFilter filter = new LightingColorFilter(Color.rgb(delta, delta, delta), Color.BLACK);
        blurredPaint.setColorFilter(filter);
    }

    public void setNonBlurAlpha (float transitionValue)
    {
        // transitionValue 0..1 maps to alpha 0..255, truncated, e.g. 0.5 gives 127.
        int alphaInt = (int)(255 * transitionValue);

        // Avoid re-triggering onDraw unless the alpha actually changed.
        if( originalPaint != null &&
            originalPaint.getAlpha() != alphaInt )
        {
            originalPaint.setAlpha(alphaInt);

            invalidate();
        }
    }
}
