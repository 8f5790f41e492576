/*
 * Round-trips a password through the two-way encrypter, passing a username's UTF-8 bytes as the
 * second argument. Decrypting with the same bytes must give back the plain text, and decrypting
 * with different bytes must throw EncryptionException rather than return some other text.
 */
package vc.bjn.catalyst.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class AesSecretKeyPasswordEncrypterTest {
    private final TwoWayEncrypter encrypter = new AesSecretKeyPasswordEncrypter();

    @Test
    public void decryptsWithTheSameUsername() throws Exception {
        String encrypted = encrypter.encrypt("s3cret", "acme".getBytes(StandardCharsets.UTF_8));
        assertTrue(encrypter.isEncryptedPassword(encrypted));
        // The plain text itself must not be taken for an encrypted value.
        assertFalse(encrypter.isEncryptedPassword("s3cret"));
        assertEquals("s3cret", encrypter.decrypt(encrypted, "acme".getBytes(StandardCharsets.UTF_8)));
    }

    @Test(expected = EncryptionException.class)
    public void failsWithAnotherUsername() throws Exception {
        String encrypted = encrypter.encrypt("s3cret", "acme".getBytes(StandardCharsets.UTF_8));
        encrypter.decrypt(encrypted, "other".getBytes(StandardCharsets.UTF_8));
    }
}
