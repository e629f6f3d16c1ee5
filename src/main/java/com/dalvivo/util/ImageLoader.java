package com.dalvivo.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.http.AndroidHttpClient;
import android.os.Environment;
import android.widget.ImageView;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HurlStack;
import com.dalvivo.Dalvivo;

import java.io.File;
import java.util.ArrayList;

/**
 * Volley ImageLoader subclass that ties each request to an ImageView through the view's tag. Every
 * instance shares one static RequestQueue and the application's bitmap cache.
 */
public class ImageLoader extends com.android.volley.toolbox.ImageLoader
{
	private static final String CACHE_DIR = "images";
	private static final String TAG = "ImageLoader";

	private static final int ANIMATION_FADE_IN_TIME = 300;
	private static final int HALF_FADE_IN_TIME = ANIMATION_FADE_IN_TIME / 2;

	/**
	 * Start layer of the TransitionDrawable cross-fade when the view has no drawable yet, because
	 * the transition needs two layers.
	 */
	private static final ColorDrawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);

	/**
	 * The image loader listener
	 */
	private static ImageLoaderListener imageLoaderListener;

	/**
	 * Static, so every ImageLoader uses the same queue. Starting or stopping it affects all
	 * instances.
	 */
	private static RequestQueue mRequestQueue;

	private boolean mFadeInImage = true;

	private ArrayList<Drawable> mPlaceHolderDrawables;
	private Resources mResources;
	private int mMaxImageHeight = 480;
	private int mMaxImageWidth = 480;

	/**
	 * The list is kept as given. get(url, view, index) picks placeholders from it by index.
	 */
	public ImageLoader(Activity context, ArrayList<Drawable> placeHolderDrawables)
	{
		super(newRequestQueue(context), Dalvivo.getInstance().getBitmapCache());
		mResources = context.getResources();
		mPlaceHolderDrawables = placeHolderDrawables;
	}

	/**
	 * Leaves the placeholder list null, so only the get overloads that take a Drawable can be used
	 * with this constructor.
	 */
	public ImageLoader(Context context)
	{
		super(newRequestQueue(context), Dalvivo.getInstance().getBitmapCache());
		mResources = context.getResources();
	}

	public ImageLoader(Context context, int defaultPlaceHolderResId)
	{
		super(newRequestQueue(context), Dalvivo.getInstance().getBitmapCache());
		mResources = context.getResources();
		mPlaceHolderDrawables = new ArrayList<Drawable>(1);
		// A resource id of -1 stores a null entry, so index 0 then shows no placeholder.
		mPlaceHolderDrawables.add(defaultPlaceHolderResId == -1 ? null : mResources.getDrawable(defaultPlaceHolderResId));
	}

	public void startProcessingQueue()
	{
		mRequestQueue.start();
	}

	public void stopProcessingQueue()
	{
		mRequestQueue.stop();
	}

	public ImageLoader setFadeInImage(boolean fadeIn)
	{
		mFadeInImage = fadeIn;
		return this;
	}

	public ImageLoader setMaxImageSize(int width, int height)
	{
		mMaxImageWidth = width;
		mMaxImageHeight = height;
		return this;
	}

	public ImageLoader setMaxImageSize(int imageSize)
	{
		return setMaxImageSize(imageSize, imageSize);
	}

	/**
	 * Set the listener to the image loader class
	 *
	 * @param listener The listener when the load state changes, either succeeds or fails
	 */
	public void setImageLoaderListener(ImageLoaderListener listener)
	{
		// The listener field is static, so this replaces it for every ImageLoader, including
		// requests already in flight.
		imageLoaderListener = listener;
	}


	/**
	 * Routes Volley's two-argument get through the configured size cap (480x480 unless changed).
	 */
	@Override
	public com.android.volley.toolbox.ImageLoader.ImageContainer get(String requestUrl, com.android.volley.toolbox.ImageLoader.ImageListener imageListener)
	{
		return super.get(requestUrl, imageListener, mMaxImageWidth, mMaxImageHeight);
	}

	public com.android.volley.toolbox.ImageLoader.ImageContainer get(String requestUrl, ImageView imageView)
	{
		return get(requestUrl, imageView, 0);
	}

	/**
	 * The index lookup runs outside the try in the five-argument get. A null list or an
	 * out-of-range index throws straight to the caller.
	 */
	public com.android.volley.toolbox.ImageLoader.ImageContainer get(String requestUrl, ImageView imageView, int placeHolderIndex)
	{
		return get(requestUrl, imageView, mPlaceHolderDrawables.get(placeHolderIndex), mMaxImageWidth,
				mMaxImageHeight);
	}

	public com.android.volley.toolbox.ImageLoader.ImageContainer get(String requestUrl, ImageView imageView, Drawable placeHolder)
	{
		return get(requestUrl, imageView, placeHolder, mMaxImageWidth, mMaxImageHeight);
	}

	/**
	 * The view's tag holds the ImageContainer of its current request, which lets a recycled view
	 * cancel a stale load. Returns null if anything throws.
	 */
	public com.android.volley.toolbox.ImageLoader.ImageContainer get(String requestUrl, ImageView imageView, Drawable placeHolder, int maxWidth,
			int maxHeight)
	{
		com.android.volley.toolbox.ImageLoader.ImageContainer imageContainer = null;
		try
		{
			ImageContainer recycledImageContainer =
					( imageView.getTag() != null && imageView.getTag() instanceof ImageContainer ) ?
							(ImageContainer) imageView.getTag() : null;
			imageContainer = recycledImageContainer;

			String recycledImageUrl = ( recycledImageContainer != null ) ? recycledImageContainer.getRequestUrl() : null;

			if (imageLoaderListener != null)
			{
				imageLoaderListener.onLoaderStart(requestUrl);
			}

			// if the view's bound image url is the same as the image url provided,
			// reuse the already loaded bitmap
			if (requestUrl != null && requestUrl.equals(recycledImageUrl))
			{
				// Only an already loaded bitmap is applied here. A pending request sets the image
				// through its own listener. This path does not call onLoaderSuccess.
				if (recycledImageContainer.getBitmap() != null)
				{
					imageView.setImageBitmap(recycledImageContainer.getBitmap());
				}
			}
			// The view is not already bound to the image url being requested
			else
			{
				// if the there was an image bound to the view and the new image url
				// does not match, this previous request is canceled
				if (recycledImageContainer != null)
				{
					recycledImageContainer.cancelRequest();
					// The tag is cleared first, so if the new get throws, the view is not left
					// pointing at a cancelled container.
					imageView.setTag(null);
				}

				// and the new request is started
				if (requestUrl != null)
				{
					// Volley calls the listener inside this get, either with the cached bitmap or
					// with a null bitmap that shows the placeholder. That call clears the tag, so
					// the tag is set again afterwards.
					imageContainer = get(requestUrl, getImageListener(mResources, imageView, placeHolder, mFadeInImage, requestUrl), maxWidth, maxHeight);
					imageView.setTag(imageContainer);
				}
				// if requestUrl is null, show the placeholder and unbind the view
				else
				{
					imageView.setImageDrawable(placeHolder);
					imageView.setTag(null);
				}
			}
		}
		catch ( Exception e ) {
			Log.e(TAG, "image load failed:");
			if (imageLoaderListener != null)
			{
				imageLoaderListener.onLoaderFailed(requestUrl);
			}
			e.printStackTrace();
			imageContainer = null;
		}

		return imageContainer;
	}

	/**
	 * Every response clears the view's tag. A later call for the same URL then goes through
	 * Volley's cache rather than the reuse branch.
	 */
	private static ImageListener getImageListener(final Resources resources, final ImageView imageView,
			final Drawable placeHolder, final boolean fadeInImage, final String requestUrl)
	{
		return new ImageListener()
		{
			@Override
			public void onResponse(ImageContainer response, boolean isImmediate)
			{
				imageView.setTag(null);
				// A null bitmap is Volley's immediate call before the load completes. The
				// placeholder stays until the real response arrives.
				if (response.getBitmap() != null)
				{
					// Cached hits (isImmediate) skip the fade so they appear at once.
					setImageBitmap(imageView, response.getBitmap(), resources, fadeInImage && !isImmediate);
					//The image loader has retrieved the image successfully, calling the back callback
					if (imageLoaderListener != null)
					{
						imageLoaderListener.onLoaderSuccess(requestUrl);
					}
				}
				else
				{
					imageView.setImageDrawable(placeHolder);
				}
			}

			// On error the view keeps what it shows, normally the placeholder from the immediate
			// response, and is unbound, so a later call for the same URL requests it again.
			@Override
			public void onErrorResponse(VolleyError volleyError)
			{
				imageView.setTag(null);
				//The image loader failed to retrieve the image, calling the back callback
				if (imageLoaderListener != null)
				{
					imageLoaderListener.onLoaderFailed(requestUrl);
				}
			}
		};
	}

	/**
	 * Only the first call builds the queue. The context given on later calls is ignored.
	 */
	private static RequestQueue newRequestQueue(Context context)
	{
		if (mRequestQueue == null)
		{
			// HttpURLConnection stack from Honeycomb on. Earlier releases use AndroidHttpClient
			// with the app's user agent.
			Network network = new BasicNetwork(Util.hasHoneycomb() ? new HurlStack() : new HttpClientStack(
					AndroidHttpClient.newInstance(Util.getUserAgent(context))));
			Cache cache = new DiskBasedCache(getDiskCacheDir(context, CACHE_DIR));

			mRequestQueue = new RequestQueue(cache, network);
			// Started here, so startProcessingQueue is only needed after stopProcessingQueue.
			mRequestQueue.start();
		}

		return mRequestQueue;
	}


	@TargetApi(12)
	private static void setImageBitmap(final ImageView imageView, final Bitmap bitmap, Resources resources,
			boolean fadeIn)
	{
		// Shrinks to 95% and fades out, swaps the bitmap, then restores over 150 ms (300 / 2) per
		// half. With no current drawable the first half takes 0 ms, so only the fade-in shows.
		if (fadeIn && Util.hasHoneycombMR1())
		{
			imageView.animate()
					.scaleY(.95f)
					.scaleX(.95f)
					.alpha(0f)
					.setDuration(imageView.getDrawable() == null ? 0 : HALF_FADE_IN_TIME)
					.setListener(new AnimatorListenerAdapter()
					{
						@Override
						public void onAnimationEnd(Animator animation)
						{
							imageView.setImageBitmap(bitmap);
							imageView.animate()
									.alpha(1f)
									.scaleY(1f)
									.scaleX(1f)
									.setDuration(HALF_FADE_IN_TIME)
									.setListener(null);
						}
					});
		}
		else if (fadeIn)
		{
			// Below API 12, cross-fades from the current drawable over the full 300 ms.
			Drawable initialDrawable = imageView.getDrawable() != null ? imageView.getDrawable() : transparentDrawable;

			BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bitmap);

			TransitionDrawable td = new TransitionDrawable(new Drawable[] { initialDrawable, bitmapDrawable });

			imageView.setImageDrawable(td);
			td.startTransition(ANIMATION_FADE_IN_TIME);
		}
		else
		{
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * Example: uniqueName "images" gives "<cache dir>/images". The internal cache dir is used
	 * whenever the external one is unavailable or null.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName)
	{
		// Check if media is mounted or storage is built-in, if so, try and use external cache dir
		// otherwise use internal cache dir
		boolean externalAvailable =
				Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
						|| !Environment.isExternalStorageRemovable();
		File cacheDir = null;

		// Built-in storage counts as available even when not reported mounted. A null result still
		// falls back below.
		if(externalAvailable)
			cacheDir = getExternalCacheDir( context );

		if(cacheDir == null )
			cacheDir = context.getCacheDir();

		final String cachePath = cacheDir.getPath();
		return new File(cachePath + File.separator + uniqueName);
	}

	private static File getExternalCacheDir(Context context)
	{
		return context.getExternalCacheDir();
	}

	public interface ImageLoaderProvider
	{
		public ImageLoader getImageLoaderInstance();
	}

	/**
	 * The back callback to listen to the loading state of the image loader
	 */
	public interface ImageLoaderListener
	{
		/**
		 * Triggered when the image starts loading
		 *
		 * @param requestUrl the url of the requested image
		 */
		public void onLoaderStart(String requestUrl);

		/**
		 * To be called when the image is successfully retrieved
		 *
		 * @param requestUrl the url of the requested image
		 */
		public void onLoaderSuccess(String requestUrl);

		/**
		 * To be called when the image failed to be retrieved
		 *
		 * @param requestUrl the url of the requested image
		 */
		public void onLoaderFailed(String requestUrl);
	}
}
