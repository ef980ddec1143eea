package com.renmeno.clientAPI;

/**
 * 	LifecycleHandler has no functions of its own; it extends Lifecycle.
 */
public interface LifecycleHandler extends Lifecycle {
}
