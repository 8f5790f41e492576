package vc.bjn.catalyst.data.message.command;

import vc.bjn.catalyst.data.message.result.ValidateEncryptionResult;

/**
 * Command carrying one value in encrypted form and in plain form. ValidateEncryptionResult answers
 * it with a valid flag and a flag for whether a private key is held.
 */
public class ValidateEncryption extends RemoteCommand<ValidateEncryptionResult> {
	private String encryptedValue;
	private String plainValue;

	public String getEncryptedValue() {
		return encryptedValue;
	}

	public void setEncryptedValue(String encryptedValue) {
		this.encryptedValue = encryptedValue;
	}

	public String getPlainValue() {
		return plainValue;
	}

	public void setPlainValue(String plainValue) {
		this.plainValue = plainValue;
	}
}
