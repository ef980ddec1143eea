package com.renmeno.android.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.renmeno.clientAPI.Crypto;
import com.renmeno.clientAPI.Uploader;
import com.renmeno.error.ApiException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 9: encrypted files and keys, through PlatformFactory's Uploader and Crypto. */
@RunWith(RobolectricTestRunner.class)
public class EncryptedFilesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final PlatformFactory platform = new PlatformFactory(app, null);

	private Crypto key(String password) throws ApiException {
		Crypto c = platform.getCrypto();
		c.storeKey(password.toCharArray(), "salt".getBytes());
		return c;
	}

	@Test
	public void fileWrittenWithAKeyIsUnreadableOnDiskAndReadsBackWithTheSameKey() throws Exception {
		String path = new File(app.getFilesDir(), "doc.enc").getPath();
		byte[] text = "the secret document, longer than one block".getBytes();
		Uploader out = platform.getUploader();
		out.open(path, "w", key("pw"));
		out.write(text, text.length);
		out.close();
		assertFalse(new String(Files.readAllBytes(new File(path).toPath())).contains("secret"));

		Uploader in = platform.getUploader();
		in.open(path, "r", key("pw"));
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		byte[] buf = new byte[7];
		for (int n; (n = in.read(buf, buf.length)) != -1;) read.write(buf, 0, n);
		in.close();
		assertArrayEquals(text, read.toByteArray());
	}

	@Test
	public void sameKeyGivesTheSameCipherTextSoLookupsByCipherTextWork() throws Exception {
		Crypto a = key("pw");
		Crypto b = key("pw");
		byte[] mac = "00:11:22:33:44:55".getBytes();
		assertEquals(a.toBase64(a.encrypt(mac)), b.toBase64(b.encrypt(mac)));
		assertNotEquals(a.toBase64(a.encrypt(mac)), key("other").toBase64(key("other").encrypt(mac)));
		assertArrayEquals(mac, b.decrypt(a.encrypt(mac)));
	}

	@Test
	public void aCryptoWithoutAKeyRefusesToWork() throws Exception {
		Crypto none = platform.getCrypto();
		assertFalse(none.isReady());
		try {
			none.encrypt(new byte[1]);
			fail();
		} catch (ApiException expected) {
		}
		try {
			platform.getUploader().open(new File(app.getFilesDir(), "x").getPath(), "w", none);
			fail();
		} catch (ApiException expected) {
		}
	}
}
