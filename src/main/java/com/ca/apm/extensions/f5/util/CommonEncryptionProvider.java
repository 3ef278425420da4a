/*
 * Turns text into Base64 of AES ciphertext and back, using one fixed 16-byte key held in the
 * class, so decrypt only reverses text that this encrypt made.
 */
package com.ca.apm.extensions.f5.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the F5 password stored in bundle.properties: AES, as Base64 text.
 */
public class CommonEncryptionProvider {

	private static final byte[] KEY = "F5LTM-Extension!".getBytes(StandardCharsets.UTF_8);

	public String encrypt(String plainText) throws GeneralSecurityException {
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(encrypted);
	}

	public String decrypt(String encryptedText) throws GeneralSecurityException {
		byte[] decrypted = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(encryptedText));
		return new String(decrypted, StandardCharsets.UTF_8);
	}

	/**
	 * Builds a new Cipher for each call, so no cipher state carries over between calls. PKCS5
	 * padding rounds the output up to whole 16-byte blocks, so a 6-byte text gives 16 bytes, which
	 * is 24 Base64 characters.
	 */
	private static Cipher cipher(int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(KEY, "AES"));
		return cipher;
	}
}
