package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;

/**
 * Runs a task, reports its progress and forwards status to a StatusSink.
 */
public interface TaskRunner {
	
	public void run() throws ApiException;
	
	public int getProgress();
	
	public void setListener(StatusSink l);
	
	public void setStatus(String id);

}
