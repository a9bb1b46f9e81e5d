/*
 * Carries a flag and an action code to the UI thread, where run calls the matching static setter
 * on MainActivity; MainActivity's Host callbacks build one and pass it to runOnUiThread.
 */
package com.selrerex.threeamkickout;

// ActivityAction applies one of the activity's settings; it is posted to
// the UI thread.
public final class ActivityAction implements Runnable {
	public static final int SET_SECURE = 0;
	public static final int USE_LOCAL_NETWORK = 1;
	public static final int GUARD_TOUCHES = 2;

	public final int action;
	public final MainActivity activity;
	public final boolean flag;

	public ActivityAction(final MainActivity activity, final boolean flag,
		final int action) {
		this.action = action;
		this.activity = activity;
		this.flag = flag;
	}

	@Override
	public final void run() {
		switch (action) {
		case SET_SECURE:
			MainActivity.setSecureWindow(activity, flag);
			break;

		case USE_LOCAL_NETWORK:
			MainActivity.setLocalNetworkEnabled(activity, flag);
			break;

		// Any code other than SET_SECURE or USE_LOCAL_NETWORK falls here, not only GUARD_TOUCHES.
		default:
			MainActivity.setTouchFiltering(activity, flag);
			break;
		}
	}
}
