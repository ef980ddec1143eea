package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;

/**
 * An HTTP reply with a status other than success.
 */
public class HttpErrorException extends ApiException {

	private final int responseCode;

	public HttpErrorException(int responseCode) {
		super("HTTP error " + responseCode);
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
