package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;

/**
 * A Stream over an encrypted file: open(path, mode, key) opens the path with a mode and a key.
 */
public interface Uploader extends Stream {

	void open(String path, String mode, Crypto key) throws ApiException;

}
