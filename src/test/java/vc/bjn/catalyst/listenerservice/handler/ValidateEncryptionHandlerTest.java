/*
 * Generates an RSA key pair and writes the private key to a temporary file in its PKCS#8 DER
 * encoding. It encrypts a known value with the public key using PKCS#1 v1.5 padding and encodes it
 * as Base64. The listener is pointed at the key file through encryption.private_key_file. It must
 * report its own id and that it holds a private key, and it must report the value as valid only
 * when the decrypted text equals plainValue.
 */
package vc.bjn.catalyst.listenerservice.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.data.message.result.ValidateEncryptionResult;
import vc.bjn.catalyst.listenerservice.ListenerContext;

public class ValidateEncryptionHandlerTest {

    @Test
    public void validOnlyWhenTheEncryptedValueDecryptsToThePlainOne() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        File keyFile = File.createTempFile("private", ".der");
        keyFile.deleteOnExit();
        Files.write(keyFile.toPath(), keys.getPrivate().getEncoded());
        // The listener has to decrypt with this same transformation for the valid case to pass.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.getPublic());
        String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal("endpoint-pw".getBytes(StandardCharsets.UTF_8)));

        try (AnnotationConfigApplicationContext context = ListenerContext.start("encryption.private_key_file", keyFile.getPath())) {
            Handlers handlers = ListenerContext.handlers(context);
            ValidateEncryptionResult valid = handlers.handle("ValidateEncryption",
                    ("{\"encryptedValue\":\"" + encrypted + "\",\"plainValue\":\"endpoint-pw\"}").getBytes(StandardCharsets.UTF_8));
            assertEquals("test-listener", valid.getListenerServiceId());
            assertTrue(valid.getHasPrivateKey());
            assertTrue(valid.isValid());
            // The ciphertext is the same as before; only the plain value differs, and that
            // mismatch alone must make the result invalid.
            ValidateEncryptionResult invalid = handlers.handle("ValidateEncryption",
                    ("{\"encryptedValue\":\"" + encrypted + "\",\"plainValue\":\"other\"}").getBytes(StandardCharsets.UTF_8));
            assertFalse(invalid.isValid());
        }
    }
}
