package com.dalvivo.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dalvivo.R;
import com.dalvivo.net.ApiCallback;
import com.dalvivo.net.HttpService;
import com.dalvivo.net.DalvivoApi;
import com.dalvivo.util.Log;

import java.io.IOException;

/**
 * Gets this install's GCM registration id once, keeps it and registers it with the server.
 */
public class GcmUtil {
    private static final String TAG = "GcmUtil";

    /**
     * The project number that the app's push messages are sent from.
     */
    private static final String SENDER_ID = "1000000000";
    private static final String PROPERTY_REG_ID = "registration_id";

    /**
     * Does nothing when an id is stored already. Otherwise the id is fetched off the main thread,
     * then stored and sent to the server on the calling thread.
     */
    public static void checkRegistration(final Context context) {
        final String oldRegId = getRegistrationId(context);
        if (oldRegId.length() > 0) {
            return;
        }
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
                } catch (IOException e) {
                    Log.e(TAG, "GCM registration failed: " + e.getLocalizedMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String regId) {
                if (regId == null) {
                    return;
                }
                getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
                DalvivoApi.registerDevice(context, regId, oldRegId, new ApiCallback() {
                    @Override
                    public boolean onResult(HttpService.Response response) {
                        Log.v(TAG, "registerDevice: " + response.getStatus());
                        return true;
                    }
                });
            }
        }.execute();
    }

    /**
     * The stored registration id, or "" when there is none.
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }
}
