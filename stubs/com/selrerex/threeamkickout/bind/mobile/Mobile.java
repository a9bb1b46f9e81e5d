// Stand-in for the game's generated Java bind, which can't be had here. The game plays nothing:
// it keeps what it was told, where a run can read it, and logs each call.
package com.selrerex.threeamkickout.bind.mobile;

import android.util.Log;

public final class Mobile {
	private static final String TAG = "Mobile";

	public static Host host;
	public static String url;
	public static long autoplaySeconds;
	public static boolean paused = true;
	public static long[] safeArea;
	public static int backs;
	// Thrown by the next start when set, as a game that can't start would.
	public static Exception startFailure;

	private Mobile() {}

	public static void start(final Host host, final String url, final long autoplaySeconds)
		throws Exception {
		Log.i(TAG, "start " + url + " autoplay " + autoplaySeconds + " s");
		if (null != startFailure) {
			throw startFailure;
		}
		Mobile.host = host;
		Mobile.url = url;
		Mobile.autoplaySeconds = autoplaySeconds;
	}

	public static void setPaused(final boolean paused) {
		Log.i(TAG, paused ? "paused" : "unpaused");
		Mobile.paused = paused;
	}

	public static void setSafeArea(final long left, final long top, final long right,
		final long bottom) {
		Log.i(TAG, "safe area " + left + " " + top + " " + right + " " + bottom);
		safeArea = new long[] {left, top, right, bottom};
	}

	public static void back() {
		Log.i(TAG, "back");
		backs++;
	}
}
