package vc.bjn.catalyst.data.message.command;

import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.result.MuteMicrophoneResult;

/**
 * Command to mute or unmute one endpoint's microphone, chosen by shouldMute. The answer,
 * MuteMicrophoneResult, has no fields.
 */
public class MuteMicrophone extends RemoteCommand<MuteMicrophoneResult> {
	private Endpoint endpoint;
	/**
	 * A primitive, so it is false when never set.
	 */
	private boolean shouldMute;

	public Endpoint getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(Endpoint endpoint) {
		this.endpoint = endpoint;
	}

	public boolean getShouldMute() {
		return shouldMute;
	}

	public void setShouldMute(boolean shouldMute) {
		this.shouldMute = shouldMute;
	}
}
