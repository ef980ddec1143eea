package com.renmeno.mdc.communicator.common;

/**
 * Told when the soft keyboard shows or hides.
 */
public interface UpdateListener {
	void onUpdate();
}
