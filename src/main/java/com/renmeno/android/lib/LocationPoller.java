package com.renmeno.android.lib;

/**
 * After the location providers changed, puts the location mode back to what the policy wants.
 */
final class LocationPoller extends Thread {
	private final ASecurity owner;

	LocationPoller(ASecurity owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		ASecurity.setLocationMode(owner.locationPolicy == ASecurity.BEHAVIOR_UNLOCK);
	}
}
