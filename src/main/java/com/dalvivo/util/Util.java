package com.dalvivo.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;

import com.dalvivo.Dalvivo;

public class Util {

    /**
     * Image URL templates hold this placeholder where the size token goes.
     */
    private static final String SIZE_PLACEHOLDER = "{size}";

    /**
     * Puts a size token such as "w583h583" into the template. A null template gives null.
     */
    public static String formatImageTemplate(String template, String size) {
        return template == null ? null : template.replace(SIZE_PLACEHOLDER, size);
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasHoneycombMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    /**
     * For example "Dalvivo/2.0.7 (Android 15; Pixel)".
     */
    public static String getUserAgent(Context context) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "unknown";
        }
        return String.format("Dalvivo/%s (Android %s; %s)", version, Build.VERSION.RELEASE, Build.MODEL);
    }

    public static float dpToPix(int dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Large screens and up count as tablets.
     */
    public static boolean isTablet() {
        int size = Dalvivo.getInstance().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html);
    }

    /**
     * Drops every <a ...> and </a> tag and keeps the text between them.
     */
    public static String removeLinksFromHtml(String html) {
        return html.replaceAll("(?i)</?a(\\s[^>]*)?>", "");
    }
}
