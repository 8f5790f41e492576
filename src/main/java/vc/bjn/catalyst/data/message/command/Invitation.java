package vc.bjn.catalyst.data.message.command;

import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.InvitationResult;

/**
 * Command for one endpoint to join a meeting. It carries the bridge address to dial, the meeting
 * whose ID and passcode form the digits, and the dial style that chooses between them.
 * InvitationResult answers it and has no fields.
 */
public class Invitation extends RemoteCommand<InvitationResult> {
	private Endpoint endpoint;
	/**
	 * Passed as a plain string; nothing here ties it to the meeting's Cluster.
	 */
	private String bridgeAddress;
	private Meeting meeting;
	private DialStyle dialStyle;

	public Endpoint getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(Endpoint endpoint) {
		this.endpoint = endpoint;
	}

	public String getBridgeAddress() {
		return bridgeAddress;
	}

	public void setBridgeAddress(String bridgeAddress) {
		this.bridgeAddress = bridgeAddress;
	}

	public Meeting getMeeting() {
		return meeting;
	}

	public void setMeeting(Meeting meeting) {
		this.meeting = meeting;
	}

	public DialStyle getDialStyle() {
		return dialStyle;
	}

	public void setDialStyle(DialStyle dialStyle) {
		this.dialStyle = dialStyle;
	}
}
