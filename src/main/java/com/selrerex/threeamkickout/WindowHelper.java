/*
 * Wraps two window calls that need API 30, which MainActivity makes only after its own version
 * check: drawing behind the system bars and showing them briefly on a swipe.
 */
package com.selrerex.threeamkickout;

import android.view.Window;
import android.view.WindowInsetsController;

public abstract class WindowHelper {
    public static void disableFitsSystemWindows(final Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void setTransientBarsBySwipe(final WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
