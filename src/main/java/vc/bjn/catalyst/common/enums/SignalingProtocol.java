package vc.bjn.catalyst.common.enums;

import vc.bjn.catalyst.data.entity.Endpoint;

public enum SignalingProtocol {
	SIP,
	H323,
	;

	/**
	 * Picks the value that matches the endpoint's signaling protocol, or whenNone when it has none.
	 */
	public static String getForEndpoint(Endpoint endpoint, String whenNone, String whenH323, String whenSip) {
		SignalingProtocol signalingProtocol = endpoint.getSignalingProtocol();
		if (signalingProtocol == null) {
			return whenNone;
		}
		return signalingProtocol == H323 ? whenH323 : whenSip;
	}
}
