package com.dalvivo.ui.auth;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.ImageView;

import com.facebook.Session;
import com.dalvivo.R;
import com.dalvivo.util.Authenticator;
import com.dalvivo.util.DalvivoTracker;
import com.dalvivo.util.Log;

import java.util.Map;

/**
 * Used for email login/create, Facebook and Twitter login/createAccount, and guest Login.
 */
public class LoginActivity extends Activity {

    private static final String TAG = "LoginActivity";
    // Intent extras keys
    public static final String EXTRA_SHOW_LOGIN = "com.dalvivo.EXTRA_SHOW_LOGIN";
    public static final String EXTRA_SHOW_SPLASH = "com.dalvivo.EXTRA_SHOW_SPLASH";

	private boolean newUser;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		// The presence of the authType extra alone, whatever its value, selects the guest layout
		// and campfire background. Both layouts must contain image_view_login_splash.
		int backgroundResourceId;

        // Guest auth
        if (getIntent().hasExtra("com.dalvivo.authType")) {
            setContentView(R.layout.activity_guest_login);
            backgroundResourceId = R.drawable.campfire;
        // Standard auth
        } else {
            setContentView(R.layout.activity_login);
            backgroundResourceId = R.drawable.space;
        }

		// Load the background image as a bitmap
		ImageView backgroundImageView = (ImageView) findViewById(R.id.image_view_login_splash);
		Bitmap backgroundImage = loadBitmap(backgroundResourceId);
		backgroundImageView.setImageBitmap(backgroundImage);
    }
	
	/**
	 * Decodes the drawable scaled to roughly 200x150 to keep memory down. Returns null if the
	 * decode runs out of memory, and the caller then sets no image.
	 */
	private Bitmap loadBitmap(int drawableId) {
		
		// Read only the bounds of the image
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the size into outWidth/outHeight. No pixels are allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), drawableId, options);
		// Compute the sample size for a requested size of 200x150
		options.inSampleSize = calculateInSampleSize(options, 200, 150);

		// Create the bitmap
		Bitmap output;
		try {
			Bitmap.createBitmap(options.outWidth, options.outHeight, Bitmap.Config.ARGB_8888);		
             // Second pass decodes the pixels, using the inSampleSize set above.
             options.inJustDecodeBounds = false;
             output = BitmapFactory.decodeResource(getResources(), drawableId, options);
        } catch (OutOfMemoryError ome) {
             Log.e(TAG, "OutOfMemeoryError: " + ome.getLocalizedMessage());
             output = null;
        }
		return output;
	}
	
	/**
	 * Returns the largest power of two that keeps both halved dimensions above the request. For a
	 * 1600x1200 image and 200x150 the halves are 800x600: 1 passes, 2 passes (400>200, 300>150), 4
	 * fails (150 is not > 150), so the result is 4 and the decode is 400x300. Images already
	 * within the request give 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int regWidth, int regHeight) {
		
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > regHeight || width > regWidth) {
			// Half of the raw height and width
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			// Calculate the largest inSampleSize value that is a power of 2 and keeps both 
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > regHeight
					&& (halfWidth / inSampleSize) > regWidth) {
				inSampleSize *= 2;
			}
		}
		
        Log.v(TAG, "regWidth = " + regWidth + " reqHeight = " + regHeight);
        Log.v(TAG, "width = " + width + " height = " + height);
        Log.v(TAG, "inSampleSize = " + inSampleSize);
		
		return inSampleSize;
	}
    
    @Override
    protected void onStart() {
        super.onStart();
        DalvivoTracker.getInstance().activityStart(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        DalvivoTracker.getInstance().activityStop(this);
    }

    /**
     * True when the back stack is empty or newUser is false. Either way, leaving exits the
     * activity rather than popping fragments.
     */
    public boolean shouldFinish() {
        return getFragmentManager().getBackStackEntryCount() <= 0 || !newUser;
    }

    private void handleExit() {
        Log.v(TAG, "handleExit: " + getFragmentManager().getBackStackEntryCount());
        if (shouldFinish()) {
            finish();
        } else {
            // Pops the entries named "login_stack" that replaceFragment pushed, back to the login
            // controls.
            getFragmentManager().popBackStack("login_stack", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LoginControlsFragment fragment = (LoginControlsFragment) getFragmentManager().findFragmentById(R.id.fragment_login_controls);
        if (fragment == null) return;

        // The auth type is whichever provider button was pressed last. Twitter results go to the
        // fragment's login button; Facebook results go to the active Session. Email and Unknown
        // ignore the result.
        switch(fragment.getAuthType()) {
            case Twitter :
                fragment.onActivityResult(requestCode, resultCode, data);
                break;
            case Facebook :
                Session session = Session.getActiveSession();
                if (session != null) session.onActivityResult(this, requestCode, resultCode, data);
                break;
            default:
                break;
        }
    }

    
    /*
     * Cancel login: finish or return to the base of the back stack.
     */
    public void handleLoginCancel() {
        handleExit();
    }

    public void pushEmailLoginFragment() {
        Fragment fragment = Fragment.instantiate(getApplicationContext(), EmailLoginFragment.class.getName());
        replaceFragment(fragment, "login_stack");
    }

    public void pushEmailSignupFragment() {
        Fragment fragment = Fragment.instantiate(getApplicationContext(), EmailSignupFragment.class.getName());
        replaceFragment(fragment, "login_stack");
    }

    /**
     * Display fields for entering email address.
     * @param dataMap - Map containing any information required to create account.
     */
    public void pushTwitterCreateFragment(Map<String, Object> dataMap) {
        // A Twitter user with no account yet: cancelling returns to the login controls.
        newUser = true;
        Fragment fragment = Fragment.instantiate(this, TwitterCreateFragment.class.getName());
        Bundle args = new Bundle();
        // Missing keys give null arguments. Values of the wrong type throw ClassCastException
        // here.
        args.putString(Authenticator.TWITTER_USERID_KEY, (String) dataMap.get(Authenticator.TWITTER_USERID_KEY));
        args.putString(Authenticator.TWITTER_USERNAME_KEY, (String) dataMap.get(Authenticator.TWITTER_USERNAME_KEY));
        args.putParcelable(Authenticator.TWITTER_TOKEN_KEY, (Parcelable) dataMap.get(Authenticator.TWITTER_TOKEN_KEY));
        fragment.setArguments(args);
        replaceFragment(fragment, "login_stack");
    }

    /**
     * Hides whichever splash fragments this layout has, always hides the controls, and shows the
     * new fragment in R.id.fragment. Adding to the back stack means Back reverses all of this.
     */
    public void replaceFragment(Fragment fragment, String stackName) {
        Fragment splashFragment = getFragmentManager().findFragmentById(R.id.fragment_login_splash);
        Fragment guestSplashFragment = getFragmentManager().findFragmentById(R.id.fragment_guest_login_splash);
        Fragment controlsFragment = getFragmentManager().findFragmentById(R.id.fragment_login_controls);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The four animators are enter, exit, pop-enter and pop-exit, so popping fades the same
        // way.
        ft.setCustomAnimations(android.R.animator.fade_in,
                android.R.animator.fade_out, android.R.animator.fade_in,
                android.R.animator.fade_out);
        if (splashFragment != null) { ft.hide(splashFragment); }
        if (guestSplashFragment != null) { ft.hide(guestSplashFragment); }
        ft.hide(controlsFragment);
        ft.replace(R.id.fragment, fragment);
        ft.addToBackStack(stackName);
        ft.commit();
    }

}
