package vc.bjn.catalyst.data.message.command;

import vc.bjn.catalyst.data.message.result.HelloResult;

/**
 * Command carrying a timestamp. HelloResult answers it with a timestamp and the listener's
 * version.
 */
public class HelloRequest extends RemoteCommand<HelloResult> {
	private long timestamp;

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
