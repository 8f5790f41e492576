/*
 * Encrypts and decrypts stored passwords with AES-GCM. A fresh 128-bit key is derived for each
 * call from a built-in passphrase and the caller's salt. Both encrypt and decrypt go through
 * cipher(), so decrypt must get the same salt that encrypt got. isEncryptedPassword gates decrypt
 * by checking the prefix and that the Base64 body is longer than the IV.
 */
package vc.bjn.catalyst.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with a key derived from this class's secret and the salt (the username), so a value
 * only decrypts with the username it was encrypted for. The encrypted form is "AES:" followed by
 * Base64 of the IV and the ciphertext.
 */
public class AesSecretKeyPasswordEncrypter implements TwoWayEncrypter {
	private static final String PREFIX = "AES:";
	private static final char[] SECRET = "listener-service password key".toCharArray();
	private static final int IV_LENGTH = 12;
	private static final SecureRandom RANDOM = new SecureRandom();

	@Override
	public boolean isEncryptedPassword(String password) {
		if (password == null || !password.startsWith(PREFIX)) {
			return false;
		}
		try {
			// A real value holds the 12-byte IV plus a 16-byte tag, so it passes this check. A
			// body of 12 bytes or less, or one that is not Base64, counts as unencrypted.
			return Base64.getDecoder().decode(password.substring(PREFIX.length())).length > IV_LENGTH;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	@Override
	public String encrypt(String plain, byte[] salt) throws EncryptionException {
		byte[] iv = new byte[IV_LENGTH];
		// A new random IV for each call makes two encryptions of the same password differ.
		RANDOM.nextBytes(iv);
		try {
			byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, salt, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
			// The IV comes first, then the ciphertext with its tag. For example, a 5-byte password
			// gives 12 + 5 + 16 = 33 bytes before Base64.
			return PREFIX + Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array());
		} catch (GeneralSecurityException e) {
			throw new EncryptionException("Unable to encrypt", e);
		}
	}

	@Override
	public String decrypt(String encrypted, byte[] salt) throws EncryptionException {
		if (!isEncryptedPassword(encrypted)) {
			throw new EncryptionException("Not an encrypted password");
		}
		byte[] bytes = Base64.getDecoder().decode(encrypted.substring(PREFIX.length()));
		try {
			// The first 12 bytes are the IV. The rest is passed as an offset range, so the
			// ciphertext is not copied a second time.
			byte[] plain = cipher(Cipher.DECRYPT_MODE, salt, Arrays.copyOf(bytes, IV_LENGTH))
					.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			// A different salt gives a different key, and the GCM tag check then fails with a
			// GeneralSecurityException.
			throw new EncryptionException("Unable to decrypt; was it encrypted for another username?", e);
		}
	}

	private Cipher cipher(int mode, byte[] salt, byte[] iv) throws GeneralSecurityException {
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
				.generateSecret(new PBEKeySpec(SECRET, salt.length == 0 ? new byte[1] : salt, 10000, 128)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
