package vc.bjn.catalyst.data.message.result;

/**
 * Answer to CalendarPush; its one flag reports whether the endpoint was busy.
 */
public class CalendarPushResult extends RemoteResult {
	private boolean endpointBusy;

	public boolean isEndpointBusy() {
		return endpointBusy;
	}

	public void setEndpointBusy(boolean endpointBusy) {
		this.endpointBusy = endpointBusy;
	}
}
