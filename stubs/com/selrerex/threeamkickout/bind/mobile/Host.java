// Stand-in for the game's generated Java bind, which can't be had here: what the game calls on
// the app that hosts it, as MainActivity implements it.
package com.selrerex.threeamkickout.bind.mobile;

public interface Host {
	String dataDir();

	String device();

	void guardTouches(boolean activate);

	String localNetworks();

	boolean openLink(String link);

	void quit();

	void setSecure(boolean secure);

	void useLocalNetwork(boolean enabled);

	void vibrate(long ms);
}
