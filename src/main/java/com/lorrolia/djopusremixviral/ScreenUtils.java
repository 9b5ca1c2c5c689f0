/*
 * Static helpers that read the current configuration width and the display density.
 */
package com.lorrolia.djopusremixviral;

import android.content.Context;

/**
 * Screen measures for laying out lists in columns.
 */
public final class ScreenUtils {
    // A screen at least this wide (in dp) counts as wide.
    private static final int WIDE_SCREEN_DP = 600;
    // The phone width (in dp) that list rows are designed for.
    private static final int BASE_WIDTH_DP = 360;

    private ScreenUtils() {
    }

    public static boolean isWideScreen(Context context) {
        // screenWidthDp is the current width, so rotating a device can change the answer.
        return context.getResources().getConfiguration().screenWidthDp >= WIDE_SCREEN_DP;
    }

    /**
     * The base width in pixels.
     */
    public static int getBaseWidth(Context context) {
        // Converts dp to pixels. At density 2.0, 360 dp gives 720 px; at 2.625 it gives 945 px.
        return Math.round(BASE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }
}
