package com.renmeno.clientAPI;

/**
 * Named component with init, pause and destroy steps.
 */
public interface Lifecycle {
	
	void setName(String name);
	
	void init();
	
	void pause();
	
	void destroy();

}
