package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.entity.AddressStyle;
import vc.bjn.catalyst.data.entity.DialStyle;

/**
 * Builds the string an endpoint dials to reach a meeting on a bridge: "digits@bridge" for the URI
 * address style (the default), "bridge##digits" for IP. The digits are the meeting ID, followed by
 * the passcode unless the dial style asks for the meeting ID only.
 */
@Component
public class DialStringGenerator {

	public String getDialString(String bridgeAddress, String meetingId, String passcode, DialStyle dialStyle, AddressStyle addressStyle) {
		if (meetingId == null) {
			return bridgeAddress;
		}
		boolean withPasscode = passcode != null && !passcode.isEmpty() && dialStyle != DialStyle.MEETING_ID;
		if (addressStyle == AddressStyle.IP) {
			return bridgeAddress + "##" + meetingId + (withPasscode ? "#" + passcode : "");
		}
		return meetingId + (withPasscode ? "." + passcode : "") + "@" + bridgeAddress;
	}
}
