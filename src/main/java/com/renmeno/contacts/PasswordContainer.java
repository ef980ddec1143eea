/*
 * Keeps the container password and the master key it protects, persisting both in the Credentials
 * settings. The password is stored only as a salted hash. That hash is bcrypt with a round count
 * chosen on the first construction, or Crypto.hash when bcrypt fails. The master key is stored
 * encrypted under a key derived from the password. login loads the master key into the member
 * crypto, and isLocked then reports unlocked for 600000 ms after the last authentication.
 */
package com.renmeno.contacts;

import com.renmeno.clientAPI.ClientApi;
import com.renmeno.clientAPI.Credentials;
import com.renmeno.clientAPI.Crypto;
import com.renmeno.clientAPI.DoubleFunction;
import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;

public final class PasswordContainer {

	private Credentials settings;
	private String salt;
	private String passwordHash;
	private Crypto crypto;
	private ClientApi app;
	private boolean serverPassword = false;

	private int bcryptRounds = 10;
	private long lastAuthTime;

	private Bcrypt bcrypt = new Bcrypt();

	public PasswordContainer(final ClientApi app, final Credentials settings) {
		this.app = app;
		this.settings = settings;
		crypto = app.getCrypto();

		// If a settings read throws ApiException, the remaining steps are skipped and bcryptRounds
		// stays at 10.
		try {
			// Despite the key name, this holds whichever hash storePassword produced: bcrypt or
			// the Crypto.hash fallback.
			passwordHash = this.settings
					.get("CONTAINER_PASSWORD_SHA1_STORAGE");
			salt = this.settings
					.get("CONTAINER_PASSWORD_SALT_STORAGE");

			if (this.settings
					.get("CONTAINER_IS_SERVER_PASSWORD_STORAGE") != null)
				serverPassword = true;

			final String rawBcryptRounds = this.settings
					.get("CONTAINER_BCRYPT_ROUNDS_STORAGE");
			// Calibration runs only while no round count is saved; the result is stored below and
			// read back by later constructions.
			if (rawBcryptRounds == null) {
				// find timing parity for hashing
				final byte[] testSalt = crypto.randomBytes(16);
				final byte[] testPassword = new byte[] { 1, 2, 3, 4, 5, 6, 7,
						8 };

				final long start = System.nanoTime();

				bcrypt.hash(testPassword, testSalt, 4);
				bcrypt.hash(testPassword, testSalt, 4);

				// Dividing the elapsed nanoseconds by 2e6 gives the average time of one cost-4
				// hash in milliseconds. For example, 30000000 ns gives 15 ms.
				final double duration = (System.nanoTime() - start) / 2e6;

				// desired hash time of 900ms
				final DoubleFunction c = app.getDoubleFunction();
				final double r = c.apply(900) - c.apply(duration);
				final double rounds = 4 + r / c.apply(2);
				// The cast truncates, and the result is then clamped to the range 5 to 31. For
				// example, a computed 3.7 becomes 3 and is raised to 5.
				bcryptRounds = (int) rounds;
				if (bcryptRounds < 5) {
					bcryptRounds = 5;
				} else if (bcryptRounds > 31) {
					bcryptRounds = 31;
				}
				this.settings.put(
						"CONTAINER_BCRYPT_ROUNDS_STORAGE",
						String.valueOf(bcryptRounds));
			} else {
				bcryptRounds = Integer.parseInt(rawBcryptRounds);
			}
		} catch (ApiException e) {

		}
	}

	public void touch() {
		lastAuthTime = System.currentTimeMillis();
	}

	public boolean hasPassword() {
		return passwordHash != null;
	}

	public boolean isLocked() {
		// The container is unlocked only while the key store is ready and the current time lies
		// within 600000 ms after lastAuthTime; a lastAuthTime in the future counts as locked. Once
		// the window has passed, the ready key store is replaced with app.getCrypto().
		if (crypto.isReady()) {
			final long curTime = System.currentTimeMillis();
			if (curTime <= lastAuthTime + 600000L
					&& lastAuthTime <= curTime) {
				return false;
			}
			crypto = app.getCrypto();
		}
		return true;
	}

	public boolean isLoginAboutToExpire() {
		// Fewer than 60 s left in the window also counts as expiring. For example, 550 s after
		// login, 550000 + 60000 > 600000 gives true.
		return isLocked()
				|| System.currentTimeMillis() + 60000 > lastAuthTime
						+ 600000L;
	}

	public void requireUnlocked() throws ContainerException {
		if (isLocked()) {
			throw new ContainerException(0);
		}
		// A server-set password blocks access even while the container is unlocked, and it uses
		// its own error code.
		if (serverPassword)
			throw new ContainerException(6);
	}

	public boolean login(final String newPassword) {
		boolean correctPassword = false;
		String hash;
		String bcryptHash;
		try {
			// Either the Crypto.hash or the bcrypt result may match, so a hash stored by either
			// branch of storePassword verifies. With no stored salt, login returns false.
			hash = crypto.hash(newPassword.getBytes(), salt.getBytes());
			bcryptHash = "";
			try {
				bcryptHash = crypto.toBase64(bcrypt.hash(newPassword.getBytes(),
						crypto.fromBase64(salt), bcryptRounds));
			} catch (Exception b) {
			}
			if (hash.equals(passwordHash) || bcryptHash.equals(passwordHash)) {
				lastAuthTime = System.currentTimeMillis();

				// read master key or migrate from old login
				final Crypto storeMasterKey = app.getCrypto();
				storeMasterKey.storeKey(newPassword.toCharArray(),
						salt.getBytes());

				final String encrypted = settings
						.get("CONTAINER_MASTER_KEY_STORAGE");
				final String b64;

				// With a stored master key, the member crypto is re-keyed with the decrypted
				// master key, in base64, plus the salt. Without one, the password-keyed Crypto
				// becomes the member crypto, and its output is written under both master-key
				// settings.
				if (encrypted != null) {
					final byte[] bytes = crypto.fromBase64(encrypted);
					final byte[] masterKey = storeMasterKey.decrypt(bytes);
					b64 = crypto.toBase64(masterKey);
					crypto.storeKey(b64.toCharArray(), salt.getBytes());
				} else {
					crypto = storeMasterKey;
					b64 = crypto.toBase64(crypto.encrypt(crypto
							.fromBase64(newPassword)));

					settings.put(
							"CONTAINER_MASTER_KEY_STORAGE", b64);
					settings.put(
							"CONTAINER_MASTER_KEY_STORAGE2", b64);
				}
				correctPassword = true;
			}

		} catch (final Exception e) {
			Logger.warning("login", e);
		}

		return correctPassword;
	}

	public boolean changePassword(final String password)
			throws ContainerException {
		if (isLocked())
			throw new ContainerException(0);

		boolean passedCheck = false;
		// A password must have at least 8 characters and at least two of these kinds: digits,
		// uppercase letters and other characters. "abcdefg1" has one kind and fails with code 8,
		// while "abcdefG1" has two and passes.
		if (password.length() >= 8) {
			int numCategories = 0;
			boolean hasNumbers = false;
			boolean hasUpperCase = false;
			boolean hasOther = false;

			for (int i = 0; i < password.length(); i++) {
				final char c = password.charAt(i);
				// lowercase letters do not count as a category
				if (Character.isLowerCase(c))
					continue;
				if (Character.isDigit(c))
					hasNumbers = true;
				else if (Character.isUpperCase(c))
					hasUpperCase = true;
				else
					hasOther = true;
			}
			if (hasNumbers)
				numCategories++;
			if (hasUpperCase)
				numCategories++;
			if (hasOther)
				numCategories++;

			if (numCategories >= 2) {
				passedCheck = true;
			}
		}
		if (!passedCheck)
			throw new ContainerException(8);

		// Both hash forms are checked, so reusing the current password fails with code 12
		// whichever form it was stored in.
		if (!isDifferentPassword(password)) {
			throw new ContainerException(12);
		}
		final boolean retval = storePassword(password, false);
		// The change counts as a fresh authentication and restarts the 600000 ms window.
		lastAuthTime = System.currentTimeMillis();

		return retval;
	}

	/**
	 * A non-null password is stored as server-set, and a null one clears everything and returns
	 * false. The result is true only when an existing master key was decrypted and kept.
	 */
	public boolean setPassword(final String password) {
		boolean restoredFromStorage = false;
		if (password != null) {
			restoredFromStorage = storePassword(password, true);
			crypto = app.getCrypto();
		} else {
			clear();
		}
		return restoredFromStorage;
	}

	public void clear() {
		crypto = app.getCrypto();

		// serverPassword, the server-password setting and the rounds setting are left unchanged.
		passwordHash = null;
		salt = null;

		try {
			settings.put("CONTAINER_PASSWORD_SHA1_STORAGE",
					null);
			settings.put("CONTAINER_PASSWORD_SALT_STORAGE",
					null);
			settings.put("CONTAINER_MASTER_KEY_STORAGE",
					null);
			settings.put("CONTAINER_MASTER_KEY_STORAGE2",
					null);
		} catch (ApiException e) {
			Logger.warning("clear", e);
		}
	}

	public Crypto getKeyStore() {
		return crypto;
	}

	public boolean isServerPassword() {
		return serverPassword;
	}

	// true when the password matches neither stored hash
	private boolean isDifferentPassword(final String password) {
		String hash = null;
		String bcryptHash = null;

		try {
			hash = crypto.hash(password.getBytes(), salt.getBytes());
		} catch (final ApiException e) {

		}
		try {
			bcryptHash = crypto.toBase64(bcrypt.hash(password.getBytes(),
					crypto.fromBase64(salt), bcryptRounds));
		} catch (final Exception b) {

		}
		// A hash that could not be computed stays null and counts as not matching.
		return (hash == null || !hash.equals(passwordHash))
				&& (bcryptHash == null || !bcryptHash.equals(passwordHash));
	}

	private boolean storePassword(final String newPassword,
			final boolean isServer) {
		boolean restoredFromStorage = false;

		String b64 = null;
		// get the new key or use the correct key if it's available
		try {
			// first see if we have a master key already
			final String storedMasterKey = settings
					.get("CONTAINER_MASTER_KEY_STORAGE2");
			// The stored master key is reused only when the crypto is ready and the second stored
			// copy exists. Otherwise a new key and salt are made, and the salt must be set before
			// the hashing below.
			if (crypto.isReady() && storedMasterKey != null) {
				final byte[] encrypted = crypto.fromBase64(storedMasterKey);
				final byte[] masterKey = crypto.decrypt(encrypted);
				b64 = crypto.toBase64(masterKey);
				restoredFromStorage = true;
			} else {

				final byte[] masterKey = crypto.generateKey();
				b64 = crypto.toBase64(masterKey);
				salt = generateSalt();
			}
		} catch (ApiException e2) {
			Logger.warning("changePassword get master key", e2);
		}

		try {

			// set the new password
			serverPassword = isServer;

			try {
				// bcrypt decodes the salt from base64. If it throws, the Crypto.hash of the raw
				// salt string is stored instead.
				passwordHash = crypto.toBase64(bcrypt.hash(
						newPassword.getBytes(), crypto.fromBase64(salt),
						bcryptRounds));
			} catch (final Exception b) {
				passwordHash = crypto.hash(newPassword.getBytes(),
						salt.getBytes());
			}
			settings.put(
					"CONTAINER_PASSWORD_SHA1_STORAGE", passwordHash);
			settings.put(
					"CONTAINER_PASSWORD_SALT_STORAGE", salt);

			settings.put(
					"CONTAINER_IS_SERVER_PASSWORD_STORAGE", isServer ? "1"
							: null);

			// The master key is encrypted under a key made from the password and the salt; this is
			// the copy that login decrypts.
			final Crypto masterKey = app.getCrypto();
			masterKey.storeKey(newPassword.toCharArray(), salt.getBytes());

			final byte[] bytes = masterKey.fromBase64(b64);
			final byte[] encrypted = masterKey.encrypt(bytes);

			final String storedKey = masterKey.toBase64(encrypted);
			settings.put(
					"CONTAINER_MASTER_KEY_STORAGE", storedKey);

			// For a new master key, the member crypto is keyed by the master key itself and stores
			// a copy encrypted under that key. The restore branch above decrypts this copy on
			// later calls.
			if (!restoredFromStorage) {
				crypto = app.getCrypto();
				crypto.storeKey(b64.toCharArray(), salt.getBytes());
				final byte[] bytes2 = crypto.fromBase64(b64);
				final byte[] encrypted2 = crypto.encrypt(bytes2);

				final String storedKey2 = crypto.toBase64(encrypted2);
				settings.put(
						"CONTAINER_MASTER_KEY_STORAGE2", storedKey2);
			}
		} catch (final ApiException e) {
			Logger.error("changePassword", e);
		}

		return restoredFromStorage;
	}

	private String generateSalt() {
		String s = null;
		try {
			s = crypto.toBase64(crypto.randomBytes(16));
		} catch (ApiException e) {
			Logger.warning("generateSalt", e);
			// If Crypto fails, the current time in milliseconds, as a string, becomes the salt.
			s = String.valueOf(System.currentTimeMillis());
		}
		return s;
	}
}
