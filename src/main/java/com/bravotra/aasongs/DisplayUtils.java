/*
 * Reads the display settings that the track grid uses: the adaptive columns preference and the
 * narrower side of the screen in pixels.
 */
package com.bravotra.aasongs;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

final class DisplayUtils {
    static final String KEY_ADAPTIVE_COLUMNS = "adaptive_columns";

    private DisplayUtils() {
    }

    /** The "adaptive columns" setting, with the default of res/xml/preferences.xml. */
    static boolean isAdaptiveColumnsEnabled(Context context) {
        // The resource default is used when the user has never changed the setting.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ADAPTIVE_COLUMNS,
                context.getResources().getBoolean(R.bool.adaptive_columns_default));
    }

    /** The narrower side of the display, in pixels. */
    static int getAvailableWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Using the minimum keeps the value the same in both orientations. A 1080 × 1920 display
        // gives 1080 either way.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
