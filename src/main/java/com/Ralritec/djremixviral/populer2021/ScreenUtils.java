package com.Ralritec.djremixviral.populer2021;

import android.content.Context;

/**
 * Facts about the device's screen.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    /** @return True when the smallest screen width is 600 dp or more. */
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** @return The screen width in pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
