package com.renmeno.clientAPI;

/**
 * Callback registered through MessageSender.setCallback.
 */
public interface Notifier {
	
	void 	notifyListeners();
	
	void 	notifyWith(String message);
	
	void 	clear();

}
