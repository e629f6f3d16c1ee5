package com.dalvivo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.dalvivo.data.DalvivoDB;
import com.dalvivo.model.User;
import com.dalvivo.net.ApiCallback;
import com.dalvivo.net.DalvivoApi;
import com.dalvivo.net.HttpService;
import com.dalvivo.ui.auth.LoginActivity;

import java.net.CookieHandler;
import java.net.CookieManager;

/**
 * The application: holds the signed-in user and how they signed in, the shared database and the
 * bitmap cache that every ImageLoader uses.
 */
public class Dalvivo extends Application {

    /**
     * How the current user signed in. NONE until a sign-in succeeds and again after logout.
     */
    public enum Type { NONE, GUEST, DALVIVO, FACEBOOK, TWITTER }

    private static Dalvivo instance;

    /**
     * Never null: before sign-in a fresh User, whose guid goes with the sign-in requests.
     */
    private User currentUser = new User();
    private Type authType = Type.NONE;
    private DalvivoDB db;
    private ImageLoader.ImageCache bitmapCache;

    public static Dalvivo getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The server knows the signed-in user only by the session cookie it sets at sign-in, so
        // HttpURLConnection must keep cookies for the later requests.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager());
        }
        db = new DalvivoDB(this);
        // An eighth of the memory this process may use, counted in kilobytes.
        final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String url, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
        bitmapCache = new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        };
    }

    public static User getCurrentUser() {
        return instance.currentUser;
    }

    public void setCurrentUser(User user) {
        currentUser = user;
    }

    public Type getAuthType() {
        return authType;
    }

    public void setAuthType(Type type) {
        authType = type;
    }

    public String getCurrentUserId() {
        return currentUser.id;
    }

    /**
     * The learning position that the ad page takes, from the signed-in user's config.
     */
    public int getAdPosition() {
        return currentUser.config.ad_location;
    }

    public String getDefaultStyle() {
        return currentUser.config.android_learning_description_format;
    }

    public DalvivoDB getDB() {
        return db;
    }

    public ImageLoader.ImageCache getBitmapCache() {
        return bitmapCache;
    }

    public void showLogin(Activity activity) {
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    /**
     * Tells the server, forgets the user and how they signed in, and shows the login screen in
     * place of the signed-in user's screens.
     */
    public void logout(Context context) {
        DalvivoApi.logout(context, new ApiCallback() {
            @Override
            public boolean onResult(HttpService.Response response) {
                return true;
            }
        });
        currentUser = new User();
        authType = Type.NONE;
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
