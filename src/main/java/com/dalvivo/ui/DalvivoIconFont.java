/*
 * Loads the icon typeface from the application's assets on first request and returns that same
 * cached instance on every later call.
 */
package com.dalvivo.ui;

import android.graphics.Typeface;

import com.dalvivo.Dalvivo;

public class DalvivoIconFont {
    
    private static Typeface iconTypeface;
    
    public static Typeface getIconTypeface() {
        if (iconTypeface == null) {
            iconTypeface = Typeface.createFromAsset(Dalvivo.getInstance().getAssets(), "dalvivo-icons.ttf");
        }
    
        return iconTypeface;
    }
}
