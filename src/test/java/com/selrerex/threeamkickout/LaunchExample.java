package com.selrerex.threeamkickout;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The app's start, as the launcher makes it: mvn -q test -Dtest=LaunchExample
// [-Dkickout.autoplay=N]. The stand-in game's log shows on stdout. It asserts nothing.
@RunWith(RobolectricTestRunner.class)
public final class LaunchExample {
	@Test
	public void launch() {
		final var context = RuntimeEnvironment.getApplication();
		final Intent intent = context.getPackageManager()
			.getLaunchIntentForPackage(context.getPackageName());
		final String autoplay = System.getProperty(MainActivity.EXTRA_AUTOPLAY);
		if (null != autoplay) {
			intent.putExtra(MainActivity.EXTRA_AUTOPLAY, Integer.parseInt(autoplay));
		}
		Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true);
	}
}
