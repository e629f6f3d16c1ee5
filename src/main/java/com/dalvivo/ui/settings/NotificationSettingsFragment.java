/*
 * Shows push-notification settings from a bundled XML screen and keeps them in step with the
 * server's record for this device's GCM registration id. onCreate disables the "global" preference
 * and requests the device's settings; the response enables it again and copies the values into
 * notificationSettings, the default SharedPreferences and the matching switches. After that,
 * onSharedPreferenceChanged keeps the map current as the user toggles, and onStop sends it back
 * under the same registration id.
 */
package com.dalvivo.ui.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalvivo.R;
import com.dalvivo.gcm.GcmUtil;
import com.dalvivo.net.ApiCallback;
import com.dalvivo.net.HttpService;
import com.dalvivo.net.DalvivoApi;
import com.dalvivo.util.Log;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class NotificationSettingsFragment
        extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "NotificationSettingsFragment";

    private static final Gson gson = new Gson();

    /**
     * Maps a setting key to whether it is on; it stays empty until a 200 response replaces it, and
     * onStop uploads whatever it holds.
     */
    private Map<String, Boolean> notificationSettings = new HashMap<String, Boolean>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.notification_preferences);
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
        populatePreferencesFromRemote();
    }

    private void populatePreferencesFromRemote() {
        // The XML must define a "global" preference, or the next line throws. It stays disabled
        // until the server responds, so it cannot be changed before the remote values arrive.
        final Preference preference = findPreference("global");
        preference.setEnabled(false);

        getActivity().setProgressBarIndeterminateVisibility(true);
        // new Handler() binds to the current thread's looper, which is the main thread since
        // onCreate runs there.
        DalvivoApi.getMobileDevice(getActivity(), GcmUtil.getRegistrationId(getActivity()), new ApiCallback(new Handler()) {
            @Override
            public boolean onResult(HttpService.Response response) {
                // The fragment may have been detached before the response arrived
                if (isAdded()) {
                    // Enabled again whatever the status, so after a failed request the user can
                    // still change the setting locally.
                    preference.setEnabled(true);
                    getActivity().setProgressBarIndeterminateVisibility(false);
                    switch (response.getStatus()) {
                        case 200:
                            Log.v(TAG, response.getBody());
                            Type type = new TypeToken<Map<String, Boolean>>() {
                            }.getType();

                            notificationSettings = gson.fromJson(response.getBody(), type);
                            setPreferencesFromRemote();
                            return true;
                    }
                }

                // Returned for non-200 statuses and when the fragment is no longer attached.
                return false;
            }
        });
    }



    private void setPreferencesFromRemote() {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        for (Map.Entry<String, Boolean> entry : notificationSettings.entrySet()) {
            // Once committed, each changed value also reaches onSharedPreferenceChanged, which
            // writes the same value back into notificationSettings.
            prefs.putBoolean(entry.getKey(), entry.getValue());

            // The found preference is cast to TwoStatePreference, so any key the server sends must
            // belong to a two-state preference or to none at all; a missing one is skipped.
            TwoStatePreference preference =
                    (TwoStatePreference) findPreference(entry.getKey());
            if (preference != null) {
                preference.setChecked(entry.getValue());
            }

        }

        prefs.commit();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered again on each return, since onStop unregisters it.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistered before the upload, so later preference edits no longer touch the map being
        // sent.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);

        // The registration id is read again here, so the update goes to the same device record
        // that populatePreferencesFromRemote queried.
        DalvivoApi.updateMobileDevice(getActivity(),
                GcmUtil.getRegistrationId(getActivity()), notificationSettings, new ApiCallback() {
            @Override
            public boolean onResult(HttpService.Response response) {
                switch (response.getStatus()) {
                    case 200:
                        return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any change to the default preferences is recorded while the listener is registered; a
        // key that was removed reads as false.
        boolean enabled = sharedPreferences.getBoolean(key, false);
        notificationSettings.put(key, enabled);
    }
}
