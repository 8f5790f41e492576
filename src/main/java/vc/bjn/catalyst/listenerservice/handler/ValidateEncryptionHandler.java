/*
 * Checks that this service can decrypt a value encrypted for it. The ciphertext is wrapped as an
 * endpoint password, decrypted with the injected service, and compared with the plaintext the
 * command expects. The result also reports this service's configured id and whether a private key
 * is loaded.
 */
package vc.bjn.catalyst.listenerservice.handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.command.ValidateEncryption;
import vc.bjn.catalyst.data.message.result.ValidateEncryptionResult;
import vc.bjn.catalyst.listenerservice.config.PasswordDecryptionService;

@Profile("default")
@Component public class ValidateEncryptionHandler implements Handler<ValidateEncryption, ValidateEncryptionResult> {
    private static final Logger LOGGER = LoggerFactory.getLogger( ValidateEncryptionHandler.class);
    @Autowired private PasswordDecryptionService decrypter;
    @Value("${listenerServiceId}") private String listenerServiceId;

    @Override
    public ValidateEncryptionResult handle( ValidateEncryption command ) throws ListenerServiceException.RemoteCommandException {
        ValidateEncryptionResult result = new ValidateEncryptionResult();
        result.setListenerServiceId( listenerServiceId);
        // The id and the key flag are set before decryption is attempted, so they are reported
        // even when decryption throws.
        result.setHasPrivateKey( decrypter.hasPrivateKey());
        String encrypted = command.getEncryptedValue();
        // A throwaway Endpoint is built only to carry the ciphertext, because decryptPassword
        // takes an endpoint rather than a string.
        Endpoint encryptedEndpoint = new Endpoint();
        encryptedEndpoint.setPassword( encrypted);

        try {
            String decrypted = decrypter.decryptPassword( encryptedEndpoint);
            // The value is valid when both sides are null or both are equal. A decrypted null with
            // expected "x" is invalid, and so is a decrypted "x" with expected null.
            boolean isValid = (decrypted == null && command.getPlainValue() == null) || (decrypted != null && decrypted.equals( command.getPlainValue()));

            result.setValid(isValid);
        } catch( EncryptionException e ) {
            // A decryption failure is logged and reported as invalid instead of failing the
            // command.
            result.setValid( false);
            LOGGER.error( "error decrypting password for Encryption Validation", e);
        }

        return result;
    }

    @Override
    public Class<ValidateEncryption> getCommandClass() { return ValidateEncryption.class; }
}
