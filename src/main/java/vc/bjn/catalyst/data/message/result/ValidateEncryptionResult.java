package vc.bjn.catalyst.data.message.result;

/**
 * Answer to ValidateEncryption: the replying listener service's ID, whether it holds a private
 * key, and whether the check passed.
 */
public class ValidateEncryptionResult extends RemoteResult {
	private String listenerServiceId;
	private boolean hasPrivateKey;
	private boolean valid;

	public String getListenerServiceId() {
		return listenerServiceId;
	}

	public void setListenerServiceId(String listenerServiceId) {
		this.listenerServiceId = listenerServiceId;
	}

	/**
	 * Named getHasPrivateKey rather than isHasPrivateKey; Jackson still maps it to the property
	 * hasPrivateKey.
	 */
	public boolean getHasPrivateKey() {
		return hasPrivateKey;
	}

	public void setHasPrivateKey(boolean hasPrivateKey) {
		this.hasPrivateKey = hasPrivateKey;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}
}
