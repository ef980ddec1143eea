package com.renmeno.android.lib;

import android.hardware.Camera;

/**
 * Before Honeycomb (no device-policy camera switch): holds the camera so that no other app can
 * open it while the camera is not allowed.
 */
@SuppressWarnings("deprecation")
final class UnlockThread extends Thread {
	private final ASecurity owner;

	UnlockThread(ASecurity owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		try {
			while (!owner.lockEnabled) {
				if (owner.camera == null) {
					try {
						owner.camera = Camera.open();
					} catch (RuntimeException e) {
						// in use by another app: try again
					}
				}
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
		}
		if (owner.camera != null) {
			owner.camera.release();
			owner.camera = null;
		}
		owner.unlockThread = null;
	}
}
