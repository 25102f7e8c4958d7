package com.dalmero.SADSONGoffline;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Display measures for laying out grids
 */
final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * @return width of the display in pixels in its natural (portrait) orientation
     */
    static int getDisplayWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The columns adapt in landscape, where a grid is wider than the display's natural width.
     */
    static boolean shouldAdjustColumns(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
