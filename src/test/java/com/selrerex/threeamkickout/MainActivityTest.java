/*
 * Tests the app's main activity under Robolectric by launching it as the launcher does and
 * checking what it hands to the game through the static fields of Mobile, the game's bind class.
 * Each test starts from reset statics, launches through the launch helper, then drives the
 * lifecycle, key events, insets or Host calls and asserts on the window, the game view, the system
 * shadows and Mobile. The controller kept by the launch helper is what later lifecycle steps such
 * as recreate, pause and windowFocusChanged act on.
 */
package com.selrerex.threeamkickout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Process;
import android.os.VibratorManager;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.selrerex.threeamkickout.bind.mobile.Mobile;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
	/**
	 * Set by each launch and replaced by the next, so a test that launches twice drives only its
	 * latest activity.
	 */
	private ActivityController<MainActivity> controller;

	// The stand-in game and the lock holder keep static state, which outlives a test.
	@Before
	public void resetStatics() {
		// Mobile's fields are static, so without this a value from the previous test could make an
		// assertion pass.
		Mobile.host = null;
		Mobile.url = null;
		// -1 is not a value the tests expect start to pass, so a later 0 shows that start really
		// ran and wrote it.
		Mobile.autoplaySeconds = -1;
		// True matches the field's own initial value, so a game never unpaused reads as paused.
		Mobile.paused = true;
		Mobile.safeArea = null;
		Mobile.backs = 0;
		Mobile.startFailure = null;
		// Cleared so each test begins with no lock, which useLocalNetwork(false) must then leave
		// null.
		MulticastLockHolder.multicastLock = null;
	}

	// Launches the app as the launcher does, with the autoplay extra unless it is null.
	private MainActivity launch(final Integer autoplay) {
		final var app = RuntimeEnvironment.getApplication();
		final Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (null != autoplay) {
			intent.putExtra(MainActivity.EXTRA_AUTOPLAY, autoplay);
		}
		// setup runs the activity through create, start and resume, but it does not give the
		// window focus, so the game still counts as paused after a launch.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		return controller.get();
	}

	private static GameView gameView(final MainActivity activity) {
		// The activity's content view is expected to be the game view itself, not a layout that
		// wraps it.
		return (GameView) shadowOf(activity).getContentView();
	}

	private static boolean barsHidden(final MainActivity activity) {
		// The bars count as hidden only if the requested visible types share no bit with the
		// system bars.
		return 0 == (activity.getWindow().getInsetsController().getRequestedVisibleTypes()
			& WindowInsets.Type.systemBars());
	}

	private static boolean quitted(final MainActivity activity) {
		// Quitting means both finishing the activity and killing the process; either one alone
		// fails this check.
		return activity.isFinishing() && ShadowProcess.wasKilled(Process.myPid());
	}

	@Test
	public void launchStartsTheGameFullScreen() {
		final MainActivity activity = launch(900);
		assertTrue(0 != (activity.getWindow().getAttributes().flags
			& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
		assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
		assertNotNull(gameView(activity));
		assertTrue(barsHidden(activity));
		assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
			activity.getWindow().getInsetsController().getSystemBarsBehavior());
		assertSame(activity, Mobile.host);
		assertEquals("https://play.game.example", Mobile.url);
		// An extra of 900 seconds reaches the game as 600, so a longer request is capped.
		assertEquals(600, Mobile.autoplaySeconds);
	}

	@Test
	public void autoplayIsBoundedAndOnlyForAFreshStart() {
		launch(-5);
		// A negative extra reaches the game as 0, the same as having no extra.
		assertEquals(0, Mobile.autoplaySeconds);
		launch(null);
		assertEquals(0, Mobile.autoplaySeconds);
		launch(30);
		assertEquals(30, Mobile.autoplaySeconds);
		// A recreated activity gets the same intent, yet the game is expected to get 0, so
		// autoplay applies only to a fresh start and not to a configuration change.
		controller.recreate();
		assertEquals(0, Mobile.autoplaySeconds);
	}

	@Test
	public void aGameThatCannotStartEndsTheApp() {
		// Mobile.start throws this exception, so the activity must react to the failed start by
		// quitting.
		Mobile.startFailure = new Exception("no game");
		assertTrue(quitted(launch(null)));
	}

	@Test
	public void theGameRunsOnlyWhileResumedAndFocused() {
		final MainActivity activity = launch(null);
		// Resumed but not yet focused, the game stays paused.
		assertTrue(Mobile.paused);
		controller.windowFocusChanged(true);
		assertFalse(Mobile.paused);
		controller.pause();
		assertTrue(Mobile.paused);
		assertTrue(gameView(activity).suspended);
		// Showing the bars by hand checks that resuming hides them again and does not rely on
		// their earlier state.
		activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
		controller.resume();
		assertFalse(Mobile.paused);
		assertFalse(gameView(activity).suspended);
		assertTrue(barsHidden(activity));
		// Losing focus pauses the game even though the activity stays resumed.
		controller.windowFocusChanged(false);
		assertTrue(Mobile.paused);
		activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
		controller.windowFocusChanged(true);
		assertTrue(barsHidden(activity));
	}

	@Test
	public void onlyAConfigurationChangeSavesTheGpuResourcesAndKeepsTheProcess() {
		final GameView before = gameView(launch(null));
		controller.recreate();
		// The view saves its resources only while it is not suspended, so this passes only if the
		// save happens during recreation before the pause suspends the view.
		assertTrue(before.areGPUResourcesSaved());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		assertSame(controller.get(), Mobile.host);
		// A real destroy, unlike the recreate above, is expected to kill the process.
		controller.pause().stop().destroy();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void backGoesToTheGameOncePerReleaseAndVolumeToTheSystem() {
		final MainActivity activity = launch(null);
		final var down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		final var up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// The down press is consumed, but only the release calls the game's back.
		assertTrue(activity.dispatchKeyEvent(down));
		assertEquals(0, Mobile.backs);
		assertTrue(activity.dispatchKeyEvent(up));
		assertEquals(1, Mobile.backs);
		// A canceled release, as when a back gesture is abandoned, is consumed without calling
		// back, so the count stays at 1.
		assertTrue(activity.dispatchKeyEvent(KeyEvent.changeFlags(up, KeyEvent.FLAG_CANCELED)));
		assertEquals(1, Mobile.backs);
		// Volume keys are not consumed, so the system can still change the music stream's volume.
		assertFalse(activity.dispatchKeyEvent(
			new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void theSafeAreaComesFromTheCutout() {
		final MainActivity activity = launch(null);
		// The launch's insets have no cutout.
		assertArrayEquals(new long[] {0, 0, 0, 0}, Mobile.safeArea);
		gameView(activity).dispatchApplyWindowInsets(new WindowInsets.Builder()
			.setDisplayCutout(new DisplayCutout(Insets.of(1, 2, 3, 4), null, null, null, null))
			.build());
		// The cutout's left, top, right and bottom insets reach the game in that order.
		assertArrayEquals(new long[] {1, 2, 3, 4}, Mobile.safeArea);
	}

	@Test
	public void layoutExcludesTheLowerEdgesFromGestures() {
		final GameView view = gameView(launch(null));
		// At Robolectric's density of 1, the strips are 48 px wide and 200 px deep.
		view.layout(0, 0, 1000, 2000);
		// For a 1000 by 2000 layout, each strip starts at 2000 - 200 = 1800, and the right one at
		// 1000 - 48 = 952.
		assertEquals(List.of(new Rect(0, 1800, 48, 2000), new Rect(952, 1800, 1000, 2000)),
			view.getSystemGestureExclusionRects());
		view.layout(0, 0, 1000, 100);
		// With the view only 100 px tall, the 200 px depth is clipped to the view's height, so
		// each strip starts at 0.
		assertEquals(List.of(new Rect(0, 0, 48, 100), new Rect(952, 0, 1000, 100)),
			view.getSystemGestureExclusionRects());
	}

	@Test
	public void aGameErrorEndsTheApp() {
		final MainActivity activity = launch(null);
		// The view's error hook is expected to quit the app.
		gameView(activity).onErrorOnGameUpdate(new Exception("update failed"));
		assertTrue(quitted(activity));
	}

	@Test
	public void dataDirIsTheAppsFilesFolder() {
		final MainActivity activity = launch(null);
		assertEquals(activity.getFilesDir().getAbsolutePath(), Mobile.host.dataDir());
		// The package name in the path shows that the folder is the app's own.
		assertTrue(Mobile.host.dataDir().contains("com.selrerex.threeamkickout"));
	}

	@Test
	public void deviceJoinsMakeAndModel() {
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("Phone 5");
		launch(null);
		assertEquals("Acme Phone 5", Mobile.host.device());
	}

	@Test
	public void deviceNameRepeatsNoMakeAndTakesBlankParts() {
		// A model that already begins with the make, ignoring case, is used alone, so the make is
		// not repeated.
		assertEquals("acme 5", MainActivity.deviceName("Acme", "acme 5"));
		// Parts are trimmed, and a null part is left out with no stray space.
		assertEquals("Acme", MainActivity.deviceName(" Acme ", null));
		assertEquals("Phone 5", MainActivity.deviceName(null, " Phone 5 "));
	}

	@Test
	public void localNetworksListsSiteLocalIPv4OutsideCellularAndVpn() throws Exception {
		final MainActivity activity = launch(null);
		final String networks = Mobile.host.localNetworks();
		// Entries must be IPv4 address and prefix pairs with a comma only between them, so an
		// empty string also matches.
		assertTrue(networks, networks.matches("(\\d+\\.\\d+\\.\\d+\\.\\d+/\\d+(,(?=.)|$))*"));
		assertFalse(networks, networks.contains("127."));
		// With each interface a cellular or VPN network's, nothing is left to list.
		final var connectivity = shadowOf(activity.getSystemService(ConnectivityManager.class));
		// Ids start at 100, so interfaces take turns: even ids become VPN networks and odd ids
		// cellular ones, which covers both kinds being left out.
		int id = 100;
		for (final var ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			final Network network = ShadowNetwork.newInstance(id);
			final NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
			shadowOf(capabilities).addTransportType((0 == id++ % 2)
				? NetworkCapabilities.TRANSPORT_VPN : NetworkCapabilities.TRANSPORT_CELLULAR);
			final var link = new LinkProperties();
			link.setInterfaceName(ni.getName());
			connectivity.addNetwork(network, null);
			connectivity.setNetworkCapabilities(network, capabilities);
			connectivity.setLinkProperties(network, link);
		}
		// Once every interface belongs to a cellular or VPN network, none is left to list.
		assertEquals("", Mobile.host.localNetworks());
	}

	@Test
	public void openLinkStartsABrowserForAnHttpsLink() {
		final MainActivity activity = launch(null);
		final var browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "org.example.browser";
		browser.activityInfo.name = "Browser";
		final Uri link = Uri.parse("https://example.org/rules");
		// Only this exact link with the browsable category resolves to a browser, which the
		// refusal test below relies on.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
			new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE), browser);
		assertTrue(Mobile.host.openLink(link.toString()));
		final Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(link, started.getData());
		assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
	}

	@Test
	public void openLinkRefusesAllButHttpsWithAHostAndWantsABrowser() {
		final MainActivity activity = launch(null);
		// Plain http is refused.
		assertFalse(Mobile.host.openLink("http://example.org/"));
		// An https link without a host is refused.
		assertFalse(Mobile.host.openLink("https:///rules"));
		// A well-formed https link with no browser to open it is refused, and nothing is started.
		assertFalse(Mobile.host.openLink("https://example.org/"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void quitEndsTheApp() {
		final MainActivity activity = launch(null);
		Mobile.host.quit();
		assertTrue(quitted(activity));
	}

	@Test
	public void setSecureSetsAndClearsTheFlag() {
		final MainActivity activity = launch(null);
		Mobile.host.setSecure(true);
		assertTrue(0 != (activity.getWindow().getAttributes().flags
			& WindowManager.LayoutParams.FLAG_SECURE));
		Mobile.host.setSecure(false);
		assertEquals(0, activity.getWindow().getAttributes().flags
			& WindowManager.LayoutParams.FLAG_SECURE);
	}

	@Test
	public void useLocalNetworkHoldsTheMulticastLockAcrossActivities() {
		launch(null);
		// Releasing no lock does nothing.
		Mobile.host.useLocalNetwork(false);
		assertNull(MulticastLockHolder.multicastLock);
		Mobile.host.useLocalNetwork(true);
		Mobile.host.useLocalNetwork(true);
		controller.recreate();
		// The lock lives in a static holder, so it outlives the recreated activity.
		assertTrue(MulticastLockHolder.multicastLock.isHeld());
		// The lock is not reference counted: one release frees it.
		Mobile.host.useLocalNetwork(false);
		// Two acquires followed by one release leave it free.
		assertFalse(MulticastLockHolder.multicastLock.isHeld());
	}

	@Test
	public void guardTouchesFiltersObscuredTouches() {
		final GameView view = gameView(launch(null));
		Mobile.host.guardTouches(true);
		// With the flag set, touches are filtered while another window covers the view.
		assertTrue(view.getFilterTouchesWhenObscured());
		Mobile.host.guardTouches(false);
		assertFalse(view.getFilterTouchesWhenObscured());
	}

	@Test
	public void vibrateIsOneShotOfAtMostASecond() {
		final ShadowVibrator vibrator = shadowOf(launch(null).getSystemService(VibratorManager.class)
			.getDefaultVibrator());
		Mobile.host.vibrate(0);
		Mobile.host.vibrate(-1);
		// A zero or negative duration starts no vibration.
		assertFalse(vibrator.isVibrating());
		Mobile.host.vibrate(5000);
		// 5000 ms is cut to 1000 ms, one second at most.
		assertEquals(1000, vibrator.getMilliseconds());
	}
}
