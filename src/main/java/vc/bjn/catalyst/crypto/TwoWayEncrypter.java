package vc.bjn.catalyst.crypto;

/**
 * Encrypts a secret so that it can be stored, and gives it back with the same salt.
 */
public interface TwoWayEncrypter {
	boolean isEncryptedPassword(String password);

	String encrypt(String plain, byte[] salt) throws EncryptionException;

	String decrypt(String encrypted, byte[] salt) throws EncryptionException;
}
