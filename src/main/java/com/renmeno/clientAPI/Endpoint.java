package com.renmeno.clientAPI;

public final class Endpoint {
	
	public String host;
	public String port;
	public String path;
	
	/**
	 * Compares host and port only, ignoring path; host and port must be non-null.
	 */
	public final boolean equals(Object obj) {
		boolean result = false;
		
		if (obj != null && obj instanceof Endpoint) {
			Endpoint ep2 = (Endpoint)obj;
			if (this.host.equals(ep2.host) 
				&& this.port.equals(ep2.port))
				result = true;
		};
		
		return result;
	}

}
