package com.selrerex.threeamkickout;

import android.net.wifi.WifiManager;

// Holds the Wi-Fi multicast lock across activity instances.
public abstract class MulticastLockHolder {
	/**
	 * This static field lives as long as the process, so the lock survives the activity being
	 * recreated.
	 */
	public static WifiManager.MulticastLock multicastLock;
}
