package com.selrerex.threeamkickout;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.selrerex.threeamkickout.bind.mobile.Host;
import com.selrerex.threeamkickout.bind.mobile.Mobile;

import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

// MainActivity hosts the game on Android. Host callbacks from the bind
// that affect the UI are posted to the UI thread.
public final class MainActivity extends Activity implements Host {
    /**
     * The longest onPause waits for GPU resources to be saved before a configuration change, in
     * milliseconds.
     */
    private static final long GPU_SAVE_TIMEOUT_MS = 2000L;
    // The most autoplay time the app will take from a launch
    // intent.
    private static final int MAX_AUTOPLAY_SECONDS = 600;
    // The longest a vibration may last, in milliseconds.
    private static final int MAX_VIBRATION_MS = 1000;
    // The launch intent extra giving the seconds to autoplay the
    // game for.
    public static final String EXTRA_AUTOPLAY = "kickout.autoplay";
    /**
     * Log tag for this activity and GameView.
     */
    static final String TAG = "3AMKickout";

    /**
     * The game runs only while resumed and focused are both true; see reportPaused.
     */
    private boolean resumed;
    private boolean focused;
    /**
     * Null when the device has no vibrator service; vibrate then does nothing.
     */
    private Vibrator vibrator;
    private GameView gameView;

    /**
     * These static setters are what ActivityAction calls; each must run on the UI thread.
     */
    public static void setLocalNetworkEnabled(final MainActivity activity, final boolean enabled) {
        activity.applyLocalNetwork(enabled);
    }

    public static void setTouchFiltering(final MainActivity activity, final boolean filter) {
        activity.applyTouchFiltering(filter);
    }

    public static void setSecureWindow(final MainActivity activity, final boolean secure) {
        activity.applySecureWindow(secure);
    }

    // Sets or clears FLAG_SECURE on the window. Call on the UI thread.
    private void applySecureWindow(final boolean secure) {
        if (secure) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    // Filters touches to the game view while another window obscures
    // it. Call on the UI thread.
    private void applyTouchFiltering(final boolean filter) {
        gameView.setFilterTouchesWhenObscured(filter);
    }

    // Holds or releases the Wi-Fi multicast lock, so that the game can
    // be found by broadcast on the local network. Call on the UI
    // thread.
    private void applyLocalNetwork(final boolean enabled) {
        // A single release clears any number of acquires, since the lock is not reference counted.
        if (!enabled) {
            if (null != MulticastLockHolder.multicastLock &&
                MulticastLockHolder.multicastLock.isHeld()) {
                MulticastLockHolder.multicastLock.release();
            }
            return;
        }
        if (null == MulticastLockHolder.multicastLock) {
            // The application context is used because the lock outlives this activity in a static
            // field.
            final WifiManager wifiManager =
                this.getApplicationContext().getSystemService(
                    WifiManager.class);
            if (null == wifiManager) {
                Log.w(TAG, "no Wi-Fi service: guests may not find this game by broadcast");
                return;
            }
            MulticastLockHolder.multicastLock =
                wifiManager.createMulticastLock("3am-kickout local game");
            // Repeated acquire calls from the game then need just one release.
            MulticastLockHolder.multicastLock.setReferenceCounted(false);
        }
        MulticastLockHolder.multicastLock.acquire();
    }

    private void drawEdgeToEdge() {
        // Only reached on Android 11 and later, where setDecorFitsSystemWindows exists.
        if (Build.VERSION_CODES.VANILLA_ICE_CREAM <=
            Build.VERSION.SDK_INT) {
            // From Android 15 the window is drawn edge to edge already.
            return;
        }
        WindowHelper.disableFitsSystemWindows(
            this.getWindow());
    }

    private Vibrator findVibrator() {
        // VibratorManager exists only from Android 12; older releases use the plain vibrator
        // service.
        if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
            final var vibratorManager = (VibratorManager)getSystemService(
                Context.VIBRATOR_MANAGER_SERVICE);
            return (null == vibratorManager) ? null :
                vibratorManager.getDefaultVibrator();
        }
        return (Vibrator)getSystemService(
            Context.VIBRATOR_SERVICE);
    }

    private void hideSystemBars() {
        // The insets controller needs Android 11; older releases fall back to system UI flags.
        if (Build.VERSION_CODES.R <= Build.VERSION.SDK_INT) {
            drawEdgeToEdge();
            final WindowInsetsController controller =
                getWindow().getInsetsController();
            if (null != controller) {
                controller.hide(WindowInsets.Type.systemBars());
                WindowHelper.setTransientBarsBySwipe(controller);
            }
            return;
        }
        hideSystemBarsLegacy();
    }

    @SuppressWarnings("deprecation")
    private void hideSystemBarsLegacy() {
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void reportPaused() {
        // The game counts as paused unless the activity is both
        // resumed and focused.
        Mobile.setPaused(!(resumed && focused));
    }

    /**
     * Safe insets are in pixels; with no display cutout all four are zero.
     */
    private void reportSafeArea(final WindowInsets insets) {
        final DisplayCutout cutout = insets.getDisplayCutout();
        if (null == cutout) {
            Mobile.setSafeArea(0, 0, 0, 0);
            return;
        }
        Mobile.setSafeArea(
            cutout.getSafeInsetLeft(),
            cutout.getSafeInsetTop(),
            cutout.getSafeInsetRight(),
            cutout.getSafeInsetBottom());
    }

    // Joins the manufacturer and the model into a device name, unless
    // the model already starts with the manufacturer's name.
    public static String deviceName(final String manufacturer, final String model) {
        // Null or blank parts count as empty, so the result is never null. For example, make "Ab"
        // and model "Z9" give "Ab Z9", model "ab 5" gives "ab 5", and an empty model gives "Ab".
        final String make = (null == manufacturer) ? "" : manufacturer.trim();
        final String trimmedModel = (null == model) ? "" : model.trim();
        if (make.isEmpty()) {
            return trimmedModel;
        }
        // The comparison ignores case and uses the root locale, so it does not depend on the
        // device language.
        if (trimmedModel.toLowerCase(Locale.ROOT).startsWith(make.toLowerCase(Locale.ROOT))) {
            return trimmedModel;
        }
        return (make + ' ' + trimmedModel).trim();
    }

    // Saves the game's GPU resources for a configuration change, and
    // waits until the view reports them saved.
    private void saveGPUResources() {
        // This blocks the UI thread, polling every 5 ms for at most 2000 ms, which is about 400
        // polls.
        gameView.saveGPUResources();
        // A finite time-out, for a hung graphics backend.
        final long deadline = System.nanoTime() + GPU_SAVE_TIMEOUT_MS * 1_000_000L;
        while (!gameView.areGPUResourcesSaved()) {
            // Comparing the difference rather than the raw values stays correct if nanoTime wraps
            // around.
            if (0L < System.nanoTime() - deadline) {
                Log.w(TAG, "GPU resources were not saved in time; the relaunch may end the game");
                return;
            }
            try {
                Thread.sleep(5L);
            } catch (final InterruptedException e) {
                // The interrupt flag is restored, and the wait ends without the resources being
                // saved.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    @Override // Host
    public String dataDir() {
        return this.getFilesDir().getAbsolutePath();
    }

    @Override // Host
    public String device() {
        return deviceName(Build.MANUFACTURER, Build.MODEL);
    }

    @Override // Activity
    public boolean dispatchKeyEvent(final KeyEvent event) {
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_BACK:
            // The back button goes to the game, once per release.
            if (KeyEvent.ACTION_UP == event.getAction() &&
                !event.isCanceled()) {
                Mobile.back();
            }
            // Consuming the key on both press and release keeps the system from acting on back.
            return true;

        case KeyEvent.KEYCODE_VOLUME_MUTE:
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            // The volume keys are left to the system.
            return false;
        }
		return super.dispatchKeyEvent(event);
	}

    @Override // Host
    public void guardTouches(final boolean activate) {
        runOnUiThread(new ActivityAction(this, activate,
            ActivityAction.GUARD_TOUCHES));
    }

    // The comma-separated IPv4 addresses, each with its prefix length,
    // of the site-local networks, leaving out cellular and VPN
    // interfaces.
    @Override // Host
    public String localNetworks() {
        // These are the interface names of cellular and VPN networks, matched by name against
        // NetworkInterface below.
        final var excludedInterfaces = new HashSet<String>();
        final var connMgr = getSystemService(ConnectivityManager.class);
        if (null != connMgr) {
            for (final var nw: connMgr.getAllNetworks()) {
                final var netCap = connMgr.getNetworkCapabilities(nw);
                final var linkProperties = connMgr.getLinkProperties(nw);
                if (null == netCap || null == linkProperties ||
                    null == linkProperties.getInterfaceName()) {
                    continue;
                }
                if (netCap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    netCap.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    excludedInterfaces.add(linkProperties.getInterfaceName());
                }
            }
        }
        final var nets = new StringBuilder();
        try {
            for (final var ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback() || excludedInterfaces.contains(ni.getName())) {
                    continue;
                }
                for (final var ia : ni.getInterfaceAddresses()) {
                    if (!(ia.getAddress() instanceof Inet4Address)
                        || !ia.getAddress().isSiteLocalAddress()) {
                        continue;
                    }
                    if (0 < nets.length()) {
                        nets.append(',');
                    }
                    nets.append(ia.getAddress().getHostAddress()).append('/')
                        .append(ia.getNetworkPrefixLength());
                }
            }
        } catch (SocketException e) {
            Log.w(TAG, "couldn't list the network interfaces", e);
            // On failure no partial list is returned.
            return "";
        }
        return nets.toString();
    }

    @Override // Activity
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen stays on while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The volume keys adjust music playback rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        vibrator = findVibrator();
        gameView = new GameView(this);
        // The safe area is reported before the insets are passed on to the view.
        gameView.setOnApplyWindowInsetsListener((view, insets) -> {
            reportSafeArea(insets);
            return view.onApplyWindowInsets(insets);
        });
        setContentView(gameView);
        hideSystemBars();

        try {
            // Autoplay applies only to a fresh start, not to a restored
            // instance.
            Mobile.start(this, "https://play.game.example", (null != savedInstanceState)
                ? 0 : autoplaySeconds());
        } catch (Exception e) {
            // The app ends here instead of showing a game that never started.
            Log.e(TAG, "the game could not start", e);
            quit();
        }
    }

    // The autoplay time the launch intent asked for, bounded to
    // MAX_AUTOPLAY_SECONDS.
    private int autoplaySeconds() {
        try {
            final int seconds = getIntent().getIntExtra(EXTRA_AUTOPLAY, 0);
            // A missing extra gives 0. A value of 900 becomes 600, and -5 becomes 0.
            return Math.max(0, Math.min(MAX_AUTOPLAY_SECONDS, seconds));
        } catch (RuntimeException e) {
            // A malformed launch intent does not stop the game.
            Log.w(TAG, "ignoring a malformed launch intent", e);
            return 0;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // When the activity is recreated for a configuration change, the process is kept so the
        // native game carries over.
        if (!isChangingConfigurations()) {
            // The native game does not outlive the activity, except
            // across a configuration change.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

	@Override // Activity
	public void onPause() {
		super.onPause();
        // Only a configuration change saves GPU resources, and this happens before the game is
        // suspended.
        if (isChangingConfigurations()) {
            saveGPUResources();
        }

        gameView.suspendGame();
		// The flag is cleared only after the game is suspended.
		resumed = false;
        reportPaused();
	}

	@Override // Activity
	public void onResume() {
		super.onResume();
		hideSystemBars();
		gameView.resumeGame();
        // The game is resumed before it is reported as unpaused.
        resumed = true;
        reportPaused();
	}

	@Override // Activity
	public void onWindowFocusChanged(final boolean focus) {
		super.onWindowFocusChanged(focus);
        focused = focus;
        reportPaused();
		// The bars are hidden again each time focus returns.
		if (focus) {
            hideSystemBars();
		}
	}

	@Override // Host
	public boolean openLink(final String link) {
		// Only https links with a non-empty host are opened. The scheme check is case-sensitive.
		Uri uri = Uri.parse(link);
		if (!"https".equals(uri.getScheme()) ||
			(null == uri.getHost()) ||
			uri.getHost().isEmpty()) {
			Log.w(TAG, "refused to open a link that isn't https");
			return false;
		}
		final var browseIntent = new Intent(Intent.ACTION_VIEW, uri)
			.addCategory(Intent.CATEGORY_BROWSABLE);
		// False when nothing can handle the link, so the game can tell the link was not opened.
		if (null == browseIntent.resolveActivity(getPackageManager())) {
			return false;
		}
		// True only means the start was posted. A later failure is logged, not returned.
		runOnUiThread(() -> {
			try {
				MainActivity.this.startActivity(browseIntent);
			} catch (ActivityNotFoundException e) {
				Log.w(TAG, "no browser to open a link", e);
			}
		});
		return true;
	}

	@Override // Host
	public void quit() {
		runOnUiThread(() -> {
			// The process is killed after the task is removed, so the native game stops with it.
			finishAndRemoveTask();
            android.os.Process.killProcess(android.os.Process.myPid());
        });
	}

	@Override // Host
	public void setSecure(final boolean secure) {
        runOnUiThread(new ActivityAction(this, secure,
            ActivityAction.SET_SECURE));
	}

	@Override // Host
	public void useLocalNetwork(final boolean enabled) {
        runOnUiThread(new ActivityAction(this, enabled,
            ActivityAction.USE_LOCAL_NETWORK));
    }

	@Override // Host
	public void vibrate(final long ms) {
		// Nothing happens for zero or negative durations or when there is no vibrator. Longer
		// requests are cut to 1000 ms.
		if (null != vibrator && 0 < ms) {
			vibrator.vibrate(
				VibrationEffect.createOneShot(
					Math.min(ms,
						MAX_VIBRATION_MS),
					VibrationEffect.DEFAULT_AMPLITUDE));
		}
	}
}
