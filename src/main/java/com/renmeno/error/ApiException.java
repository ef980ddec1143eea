package com.renmeno.error;

public class ApiException extends Exception {

	String detail = "Default";

	public ApiException() {
		super();
	}

	/**
	 * Builds detail from the wrapped exception's toString(), then appends " | " and its message
	 * when the message is non-null.
	 */
	public ApiException(Exception ex) {
		super();

		if (ex.toString() != null)
			detail = ex.toString();

		if (ex.getMessage() != null) {
			if (detail == null)
				detail = ex.getMessage();
			else
				detail += (" | " + ex.getMessage());
		}

	}

	public ApiException(String str) {
		super(str);
		detail = str;
	}

	public String toString() {
		return detail;
	}

	/**
	 * For the no-argument and wrapping constructors super.getMessage() is null, so the result
	 * starts with "null : ".
	 */
	public String getMessage() {
		return super.getMessage() + " : " + detail;
	}
}
