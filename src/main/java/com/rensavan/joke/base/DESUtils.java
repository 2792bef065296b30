/*
 * Encrypts a UTF-8 string with DES in ECB mode with PKCS5 padding, turning any checked crypto or
 * encoding failure into an IllegalStateException.
 */
package com.rensavan.joke.base;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES 加密，密钥取 key 的前 8 个字节
 */
public class DESUtils {

	public static byte[] encode(String data, String key) {
		try {
			// DESKeySpec needs at least 8 key bytes; a shorter key throws InvalidKeyException,
			// which is wrapped below.
			SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(
					new DESKeySpec(key.getBytes("UTF-8")));
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			// Padding always adds 1 to 8 bytes, so 5 input bytes give 8 and 8 give 16.
			return cipher.doFinal(data.getBytes("UTF-8"));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
