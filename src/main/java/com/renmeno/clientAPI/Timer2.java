package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;

/**
 * Scheduled with a timeout and then started; cancel may throw, and getTask returns a CallLogEntry.
 */
public interface Timer2 {

	void schedule(int timeout);

	void start();

	void cancel() throws ApiException;
	
	CallLogEntry getTask();

}
