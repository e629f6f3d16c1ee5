/*
 * Builds an email-settings screen at runtime from two chained server calls and sends the user's
 * choices back when the fragment stops. The first request returns categories with their permission
 * keys, which createPreferencesFromRemote turns into headers and checkboxes; only after it
 * succeeds does a second request fetch the on/off values, which setPreferencesFromRemote writes
 * into the default SharedPreferences and the checkboxes. emailSettings is the shared state: the
 * server values replace it, onSharedPreferenceChanged updates it as boxes are toggled, and onStop
 * uploads it.
 */
package com.dalvivo.ui.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalvivo.net.ApiCallback;
import com.dalvivo.net.HttpService;
import com.dalvivo.net.DalvivoApi;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class EmailSettingsFragment
        extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "EmailSettingsFragment";

    private static final Gson gson = new Gson();

    /**
     * Maps a setting key to whether it is on. Until the settings response arrives it stays empty,
     * and onStop uploads whatever it holds at that moment.
     */
    private Map<String, Boolean> emailSettings = new HashMap<String, Boolean>();

    /**
     * An email preference category as returned by the server.
     */
    private class DalvivoEmailPreference {
        String id;
        String title;
        /**
         * Gson fills these fields by name from the JSON. Each map in the array pairs setting keys
         * with their display titles.
         */
        Map<String, String>[] permissions;

        @Override
        public String toString() {
            return String.format("id=%s, title=%s, permissions=%s",
                    id, title, permissions);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen starts empty; every category and checkbox is added later from the server's
        // data.
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));

        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
        populatePreferencesFromRemote();
    }

    private void populatePreferencesFromRemote() {
        getActivity().setProgressBarIndeterminateVisibility(true);
        DalvivoApi.getEmailPreferenceNames(getActivity(), new ApiCallback() {
            @Override
            public boolean onResult(HttpService.Response response) {
                // The fragment may have been detached before the response arrived
                if (!isAdded()) return false;
                switch (response.getStatus()) {
                    case 200:
                        // The category list is parsed before the values are requested and is
                        // captured for the nested callback.
                        final DalvivoEmailPreference[] prefs =
                                gson.fromJson(response.getBody(),
                                        DalvivoEmailPreference[].class);

                        // The values are fetched only after the names succeed, so the checkboxes
                        // exist by the time setPreferencesFromRemote looks them up by key.
                        DalvivoApi.getEmailPreferences(getActivity(), new ApiCallback() {
                            @Override
                            public boolean onResult(HttpService.Response response) {
                                if (!isAdded()) return false;
                                // Whatever the status.
                                getActivity().setProgressBarIndeterminateVisibility(false);
                                switch (response.getStatus()) {
                                    case 200:
                                        // This must run before setPreferencesFromRemote, whose
                                        // findPreference calls return null for any checkbox not
                                        // yet created.
                                        createPreferencesFromRemote(prefs);

                                        Type type = new TypeToken<Map<String, Boolean>>() {
                                        }.getType();
                                        emailSettings = gson.fromJson(response.getBody(), type);
                                        setPreferencesFromRemote();

                                        return true;
                                }
                                return false;
                            }
                        });

                        // Reports success without waiting for the second request; its own callback
                        // hides the spinner.
                        return true;
                }
                // Reached for any non-200 status; no second request follows, so the spinner is
                // hidden here.
                getActivity().setProgressBarIndeterminateVisibility(false);
                return false;
            }
        });

    }

    private void createPreferencesFromRemote(DalvivoEmailPreference[] preferences) {
        for (DalvivoEmailPreference pref : preferences) {
            PreferenceCategory p = new PreferenceCategory(getActivity());
            p.setTitle(pref.title);
            p.setKey(pref.id);
            // The category is keyed by the server's id.
            p.setDefaultValue(true);
            getPreferenceScreen().addPreference(p);

            // Every entry of every permission map becomes one checkbox, whose key is the setting
            // key and whose title is the map's value.
            for (Map<String, String> permission : pref.permissions) {
                for (Map.Entry<String, String> pair : permission.entrySet()) {
                    MultilineCheckBoxPreference q = new MultilineCheckBoxPreference(getActivity());
                    q.setTitle(pair.getValue());
                    q.setKey(pair.getKey());
                    q.setDefaultValue(true);
                    // Checkboxes go on the screen itself, not inside the category, so they follow
                    // it in one flat list.
                    getPreferenceScreen().addPreference(q);
                }
            }
        }
    }

    private void setPreferencesFromRemote() {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        for (Map.Entry<String, Boolean> entry : emailSettings.entrySet()) {
            // Once committed, each changed value also reaches onSharedPreferenceChanged, which
            // writes the same value back into emailSettings.
            prefs.putBoolean(entry.getKey(), entry.getValue());

            MultilineCheckBoxPreference preference =
                    (MultilineCheckBoxPreference) findPreference(entry.getKey());
            // Keys without a matching checkbox are still stored in SharedPreferences but have
            // nothing to show them.
            if (preference != null) {
                preference.setChecked(entry.getValue());
            }

        }

        // commit writes synchronously, before the method returns.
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
        // Unregistered before the upload, so no further edits change the map while it is being
        // sent.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);

        // Sends the whole map on every stop; the callback only reports whether the status was 200.
        DalvivoApi.updateEmailPreferences(getActivity(), emailSettings, new ApiCallback() {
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
        // Every change to the default preferences is recorded while the listener is registered; a
        // key that was removed reads as false.
        boolean enabled = sharedPreferences.getBoolean(key, false);
        emailSettings.put(key, enabled);
    }
}
