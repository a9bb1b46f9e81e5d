/*
 * Extends the Ebiten game view with its hosting activity: an update error is logged and quits the
 * activity, and each layout on Android 10 or later asks the system to keep its edge gestures out
 * of the bottom of each side edge.
 */
package com.selrerex.threeamkickout;

import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.selrerex.threeamkickout.bind.mobile.EbitenView;

import java.util.List;

public final class GameView extends EbitenView {
	public final MainActivity activity;

    public GameView(final MainActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public final void onErrorOnGameUpdate(final Exception e) {
        Log.e(MainActivity.TAG, "game stopped", e);
        activity.quit();
    }

    @Override
    public final void onLayout(final boolean changed, final int left,
        final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // setSystemGestureExclusionRects exists only from API 29, so older versions skip it.
        if (Build.VERSION_CODES.Q > Build.VERSION.SDK_INT) {
            return;
        }
        // Excludes the lower part of each side edge from the system's
        // gestures, so that swipes there reach the game.
        final DisplayMetrics metrics = this.getResources()
            .getDisplayMetrics();
        final int width = right - left;
        final int height = bottom - top;
        // The sizes are in density-independent pixels: at density 2.75 the strip is round(132) =
        // 132 px wide and 550 px deep, capped at the view's height so the rects never start above
        // the top.
        final int edgeWidth = Math.round(48 * metrics.density);
        final int edgeDepth = Math.min(height,
            Math.round(200 * metrics.density));
        this.setSystemGestureExclusionRects(List.of(
            new Rect(0, height - edgeDepth, edgeWidth, height),
            new Rect(width - edgeWidth, height - edgeDepth, width, height)));
    }
}
