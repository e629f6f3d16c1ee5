package com.dalvivo.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its bitmap clipped to a circle, optionally on top of
 * a pre-rendered blurred circular shadow.
 */

public class CircularImageView extends ImageView {

	/**
	 * Shadow geometry: a 200-unit circle drawn into a bitmap padded by BLUR_RADIUS (12) on each
	 * side, so the blur is not clipped. The bitmap is 12+200+12 = 224 square.
	 */
	private static final RectF sShadowRectF  = new RectF(      0f,       0f, 200f, 200f);
	private static final Rect  sShadowRect   = new Rect(0, 0, +12 + 200 + 12, +12 + 200 + 12);
	private static final int   BLUR_RADIUS = 12;
	/**
	 * Shared by all instances. Only right and bottom are ever set, so left and top stay 0.
	 */
	private static RectF tempShadowRectF = new RectF(0,0,0,0);

	private float center;
	private float radius;

	private Bitmap mShadowBitmap;
	private Paint mShadowPaint;
	private Paint imagePaint;
	private Matrix invMatrix = new Matrix();
	private boolean mShadowEnabled = true;

	public CircularImageView(Context context){
		super(context);
		initCircularImageView();
	}

	public CircularImageView(Context context, AttributeSet attr){
		super(context, attr);
		initCircularImageView();
	}

	public CircularImageView(Context context, AttributeSet attr, int defStyle){
		super(context, attr, defStyle);
		initCircularImageView();
	}

	private void initCircularImageView(){
		//initiate paint object
		imagePaint = new Paint();
		imagePaint.setAntiAlias(true);
		imagePaint.setStyle(Paint.Style.FILL);

		// Create the blurred circular shadow bitmap
		mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mShadowPaint.setColor(Color.BLACK);
		mShadowPaint.setStyle(Paint.Style.FILL);
		mShadowPaint.setAlpha(170);

		// The shadow is rendered once per view, at construction, and only scaled when drawn.
		mShadowBitmap = Bitmap.createBitmap(sShadowRect.width(),sShadowRect.height(),Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(mShadowBitmap);
		mShadowPaint.setMaskFilter(new BlurMaskFilter(BLUR_RADIUS, BlurMaskFilter.Blur.NORMAL));
		// This shifts the circle into the padding. With cx = 100, it is centred at (112,112) with
		// radius 100.
		c.translate(BLUR_RADIUS, BLUR_RADIUS);
		float cx = sShadowRectF.width()/2;
		c.drawCircle(cx, cx, cx, mShadowPaint);

	}

	/**
	 * Sets the image bitmap to be drawn inside the circle
	 */
	@Override
	public void setImageBitmap(Bitmap bm){
		super.setImageBitmap(bm);
		// CLAMP repeats edge pixels wherever the circle reaches past the bitmap. A null bitmap
		// clears the image, and the shader with it.
		BitmapShader bitmapShader = bm == null ? null : new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

		imagePaint.setShader(bitmapShader);
	}


	@Override
	protected void onDraw(Canvas canvas){

		getImageMatrix().invert(invMatrix);
		// The view's centre, and half the width minus the blur scaled to the view (for width 448,
		// 224 - 12*(448/224) = 200). Both are mapped into bitmap coordinates, the centre as a point
		// and the radius as a length.
		float[] points = new float[]{getWidth()/2, getHeight()/2};

		invMatrix.mapPoints(points);

		center = points[0];
		radius = invMatrix.mapRadius((int) ((getWidth()/2) - BLUR_RADIUS*(((float)getWidth())/sShadowRect.right)));

		// Without the shadow, the circle fills the full width. With it, the circle shrinks by the
		// scaled blur so the shadow shows around it.
		float imageRadius = invMatrix.mapRadius(getWidth()/2);
		if(mShadowEnabled) {
			imageRadius = radius;

			tempShadowRectF.right = getWidth();
			tempShadowRectF.bottom = getHeight();

			canvas.drawBitmap(mShadowBitmap, sShadowRect, tempShadowRectF, null);
		}

		canvas.save();
		// Drawing under the image matrix keeps the shader aligned with how ImageView places the
		// bitmap.
		canvas.concat(getImageMatrix());
		canvas.drawCircle(center, points[1], imageRadius, imagePaint);
		canvas.restore();
	}

	/**
	 * Takes effect on the next draw. Nothing here invalidates the view.
	 */
	public void setShadowEnabled(boolean shadowEnabled){
		mShadowEnabled = shadowEnabled;
	}
}
