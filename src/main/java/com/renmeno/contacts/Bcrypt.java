package com.renmeno.contacts;

import org.bouncycastle.crypto.generators.BCrypt;

/** bcrypt of a password with a 16-byte salt at the given cost (BouncyCastle does the work). */
final class Bcrypt {

	byte[] hash(byte[] password, byte[] salt, int cost) {
		return BCrypt.generate(password, salt, cost);
	}
}
