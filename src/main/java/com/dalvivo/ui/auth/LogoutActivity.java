package com.dalvivo.ui.auth;

import android.app.Activity;
import android.os.Bundle;

import com.dalvivo.Dalvivo;
import com.dalvivo.util.DalvivoTracker;

/**
 * An Activity for invoking Dalvivo.logout(Context) in its onCreate.
 *
 * It sends the pending analytics data, logs out and finishes right away.
 */
public class LogoutActivity extends Activity {
    /**
     * Pending analytics are sent before logging out. finish() closes the activity immediately,
     * without showing any UI.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DalvivoTracker.getInstance().sendAnalyticData();
        Dalvivo.getInstance().logout(this);
        finish();
    }
}
