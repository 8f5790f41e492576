package vc.bjn.catalyst.data.message.result;

/**
 * Answer to CallStateQuery with two flags. Both are primitives, so a flag that was never set reads
 * false.
 */
public class CallState extends RemoteResult {
	private boolean callActive;
	private boolean microphoneMuted;

	public boolean isCallActive() {
		return callActive;
	}

	public void setCallActive(boolean callActive) {
		this.callActive = callActive;
	}

	public boolean isMicrophoneMuted() {
		return microphoneMuted;
	}

	public void setMicrophoneMuted(boolean microphoneMuted) {
		this.microphoneMuted = microphoneMuted;
	}
}
