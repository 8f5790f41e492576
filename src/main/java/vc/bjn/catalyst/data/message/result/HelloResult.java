package vc.bjn.catalyst.data.message.result;

/**
 * Answer to HelloRequest. The no-argument constructor lets Jackson build it; the other constructor
 * sets both fields.
 */
public class HelloResult extends RemoteResult {
	private long timestamp;
	private String version;

	public HelloResult() {
	}

	public HelloResult(long timestamp, String version) {
		this.timestamp = timestamp;
		this.version = version;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getVersion() {
		return version;
	}
}
