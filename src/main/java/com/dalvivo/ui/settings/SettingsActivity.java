/*
 * Hosts the settings headers loaded from a resource and reports its start and stop to the tracker.
 * isValidFragment admits only the notification and email settings fragments, so a header naming
 * any other class is refused.
 */
package com.dalvivo.ui.settings;

import android.preference.PreferenceActivity;

import com.dalvivo.R;
import com.dalvivo.util.DalvivoTracker;

import java.util.List;

public class SettingsActivity
        extends PreferenceActivity {
    private static final String TAG = "SettingsActivity";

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

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.preference_headers, target);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Compares fully qualified class names, the form in which a header names its fragment.
        return NotificationSettingsFragment.class.getName().equals(fragmentName)
                || EmailSettingsFragment.class.getName().equals(fragmentName);
    }
}
