package com.dalvivo.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

/**
 * A screen whose action bar background starts clear over the content and darkens as the
 * content scrolls under it.
 */
public class CustomActionBarActivity extends BaseActivity {

    private ColorDrawable actionBarBackground = new ColorDrawable(Color.BLACK);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarDarkness(0);
    }

    /**
     * 0 gives a clear action bar, 1 and above a fully dark one.
     */
    protected void setActionBarDarkness(float darkness) {
        float clamped = Math.max(0f, Math.min(1f, darkness));
        actionBarBackground.setAlpha((int) (clamped * 255));
        getActionBar().setBackgroundDrawable(actionBarBackground);
    }
}
