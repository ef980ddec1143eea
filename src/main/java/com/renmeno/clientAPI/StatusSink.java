package com.renmeno.clientAPI;

/**
 * Receives status messages, errors and the busy state for display.
 */
public interface StatusSink {
	
	void showMessage(String id);
	
	void showError(String id);
	
	public void showMessageWithFlag(String id, boolean finished);

	public abstract void setBusy(boolean flag);

}
