package vc.bjn.catalyst.common.enums;

/**
 * The bridge cluster a meeting lives on, with the addresses endpoints dial to reach it.
 */
public enum Cluster {
	PROD("sip.bridge.example.net", "h323.bridge.example.net"),
	;

	private final String sipAddress;
	private final String h323Address;

	private Cluster(String sipAddress, String h323Address) {
		this.sipAddress = sipAddress;
		this.h323Address = h323Address;
	}

	public String getSipAddress() {
		return sipAddress;
	}

	public String getH323Address() {
		return h323Address;
	}
}
