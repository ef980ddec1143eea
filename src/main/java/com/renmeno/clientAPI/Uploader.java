package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;

/**
 * A Stream over an encrypted file: upload opens the path with a mode and the key to use.
 */
public interface Uploader extends Stream {

	void upload(String path, String mode, Crypto key) throws ApiException;

}
