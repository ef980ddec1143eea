package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;

/**
 * Symmetric key holder: storeKey derives the key from a password and salt; fromBase64 decodes
 * Base64 text and toBase64 encodes bytes.
 */
public interface Crypto {

	boolean isReady();

	byte[] randomBytes(int count) throws ApiException;

	String hash(byte[] data, byte[] salt) throws ApiException;

	String toBase64(byte[] data) throws ApiException;

	byte[] fromBase64(String base64) throws ApiException;

	void storeKey(char[] password, byte[] salt) throws ApiException;

	byte[] encrypt(byte[] data) throws ApiException;

	byte[] decrypt(byte[] data) throws ApiException;

	byte[] generateKey() throws ApiException;

}
