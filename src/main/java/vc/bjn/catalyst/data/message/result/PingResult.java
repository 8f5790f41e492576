package vc.bjn.catalyst.data.message.result;

/**
 * Answer to Ping; pingable is false unless it is set.
 */
public class PingResult extends RemoteResult {
	private boolean pingable;

	public boolean isPingable() {
		return pingable;
	}

	public void setPingable(boolean pingable) {
		this.pingable = pingable;
	}
}
