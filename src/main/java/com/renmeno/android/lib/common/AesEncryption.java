package com.renmeno.android.lib.common;

import android.util.Base64;

import com.renmeno.clientAPI.Crypto;
import com.renmeno.error.ApiException;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC keyed by storeKey, which derives key and IV from a password and salt (PBKDF2). The
 * IV is fixed per key, so equal plain texts give equal cipher texts: MonitorDatabase finds rows
 * by their encrypted keys.
 */
public final class AesEncryption implements Crypto {
	private SecretKeySpec key;
	private IvParameterSpec iv;
	private final SecureRandom random = new SecureRandom();

	@Override
	public boolean isReady() {
		return key != null;
	}

	@Override
	public byte[] randomBytes(int count) throws ApiException {
		byte[] bytes = new byte[count];
		random.nextBytes(bytes);
		return bytes;
	}

	/** Base64 of SHA-1 over salt and data. */
	@Override
	public String hash(byte[] data, byte[] salt) throws ApiException {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.update(salt);
			return toBase64(digest.digest(data));
		} catch (Exception e) {
			throw new ApiException(e);
		}
	}

	@Override
	public String toBase64(byte[] data) throws ApiException {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	@Override
	public byte[] fromBase64(String base64) throws ApiException {
		try {
			return Base64.decode(base64, Base64.DEFAULT);
		} catch (Exception e) {
			throw new ApiException(e);
		}
	}

	@Override
	public void storeKey(char[] password, byte[] salt) throws ApiException {
		try {
			byte[] bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(password, salt, 1000, 256)).getEncoded();
			key = new SecretKeySpec(Arrays.copyOfRange(bytes, 0, 16), "AES");
			iv = new IvParameterSpec(Arrays.copyOfRange(bytes, 16, 32));
		} catch (Exception e) {
			throw new ApiException(e);
		}
	}

	@Override
	public byte[] encrypt(byte[] data) throws ApiException {
		return doFinal(true, data);
	}

	@Override
	public byte[] decrypt(byte[] data) throws ApiException {
		return doFinal(false, data);
	}

	private byte[] doFinal(boolean encrypt, byte[] data) throws ApiException {
		Cipher cipher = getCipher(encrypt);
		try {
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new ApiException(e);
		}
	}

	@Override
	public byte[] generateKey() throws ApiException {
		return randomBytes(16);
	}

	public Cipher getCipher(boolean encrypt) throws ApiException {
		if (key == null) throw new ApiException("no key");
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, iv);
			return cipher;
		} catch (Exception e) {
			throw new ApiException(e);
		}
	}
}
