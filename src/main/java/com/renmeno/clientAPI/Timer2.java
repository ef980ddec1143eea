package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;

/**
 * Scheduled with a timeout and then started; cancel may throw, and getCallLogEntry returns the entry.
 */
public interface Timer2 {

	void schedule(int timeout);

	void start();

	void cancel() throws ApiException;
	
	CallLogEntry getCallLogEntry();

}
