/*
 * Carries a numeric container error code, set directly or derived from an HTTP status, and builds
 * its message from the code's name at construction.
 */
package com.renmeno.contacts;

import com.renmeno.clientAPI.HttpErrorException;
import com.renmeno.error.ApiException;

/**
 * Exception type used when a call to the client container fails.
 */
public final class ContainerException extends ApiException {

	private int errorCode;
	
	public ContainerException(int errorCode) {
		super("Container code error " + codeName(errorCode));
		this.errorCode = errorCode;
	}

	public ContainerException(HttpErrorException httpError) {
		// For example a 404 maps to code 2 and gives the message Container code error from HTTP
		// 404 FOLDER_NOT_FOUND; an unmapped status gives code -1 and the name Unknown -1.
		super("Container code error from HTTP " + httpError.getResponseCode() + " " + codeName(httpToCode(httpError.getResponseCode())));
		errorCode = httpToCode(httpError.getResponseCode());
	}

	public final int getErrorCode() {
		return errorCode;
	}

	public final void setFolderNotFound() {
		// Changes only the code; the message built in the constructor keeps its earlier name.
		errorCode = 2;
	}

	public static String codeName(int errorCode) {
		String name = null;

		switch (errorCode) {
			case 0:
				name = "CONTAINER_LOGIN_REQUIRED";
				break;

			case 1:
				name = "INVALID_DEI";
				break;

			case 2:
				name = "FOLDER_NOT_FOUND";
				break;

			case 3:
				name = "AUTHENTICATION_ERROR";
				break;

			case 4:
				name = "BLOCKED";
				break;

			case 5:
				name = "SERVER_ERROR";
				break;

			case 6:
				name = "CHANGE_PASSWORD_REQUIRED";
				break;

			case 7:
				name = "CHANGE_PASSWORD_FAILED_DONT_MATCH";
				break;

			case 8:
				name = "CHANGE_PASSWORD_FAILED_COMPLEXITY";
				break;

			case 9:
				name = "CONNECTION_FAILED";
				break;

			case 10:
				name = "FILE_NOT_FOUND";
				break;

			case 11:
				name = "FILE_NOT_SUPPORTED";
				break;

			// Codes outside 0 to 11 still get a name, so messages can be built for any value.
			default:
				name = "Unknown " + errorCode;
				break;
		}

		return name;
	}

	// maps an HTTP status code to a container error code
	private static int httpToCode(int httpError) {
		// -1 is returned for any status not listed below.
		int errorCode = -1;

		switch (httpError) {
			case 401:
				errorCode = 3;
				break;

			case 403:
				errorCode = 4;
				break;

			case 404:
				errorCode = 2;
				break;

			case 405:
			case 410:
			case 500:
			case 503:
				errorCode = 5;
				break;

			case 412:
				errorCode = 1;
				break;

			case 415:
				errorCode = 11;
				break;
		}

		return errorCode;
	}
}
