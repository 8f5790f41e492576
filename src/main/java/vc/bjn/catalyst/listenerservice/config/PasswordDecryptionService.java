/*
 * Loads the RSA private key once after construction, if a path is configured, and decrypts each
 * endpoint's password with it. hasPrivateKey reports whether a key was loaded. A load failure
 * propagates from the @PostConstruct method and stops the bean from being created.
 */
package vc.bjn.catalyst.listenerservice.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.annotation.PostConstruct;
import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * Decrypts endpoint passwords with the RSA private key named by encryption.private_key_file
 * (PKCS#8, DER). The cloud side sends each password as Base64 of its RSA encryption with the
 * matching public key. Without a key, passwords are used as they come.
 */
@Service
public class PasswordDecryptionService {
	private static final Logger LOGGER = LoggerFactory.getLogger(PasswordDecryptionService.class);

	/**
	 * Defaults to empty when the property is missing, which leaves the service without a key.
	 */
	@Value("${encryption.private_key_file:}")
	private String privateKeyFile;

	private PrivateKey privateKey;

	@PostConstruct
	public void loadPrivateKey() throws IOException, GeneralSecurityException {
		if (StringUtils.hasText(privateKeyFile)) {
			// The file must hold raw DER bytes; PEM text with header lines fails in
			// generatePrivate.
			byte[] der = Files.readAllBytes(Paths.get(privateKeyFile));
			privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
			LOGGER.info("Loaded the private key for endpoint passwords from {}", privateKeyFile);
		}
	}

	public boolean hasPrivateKey() {
		return privateKey != null;
	}

	public String decryptPassword(Endpoint endpoint) throws EncryptionException {
		String password = endpoint.getPassword();
		if (password == null || privateKey == null) {
			// A null password passes through as null even when a key is loaded.
			return password;
		}
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			// The MIME decoder ignores line breaks in the Base64 text. The PKCS#1 v1.5 padding
			// must match the padding the sender used to encrypt.
			return new String(cipher.doFinal(Base64.getMimeDecoder().decode(password)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			// Bad Base64 is caught as well, so callers only ever see EncryptionException. Its
			// message names the endpoint but not the password.
			throw new EncryptionException("Unable to decrypt the password of endpoint " + endpoint.getName(), e);
		}
	}
}
