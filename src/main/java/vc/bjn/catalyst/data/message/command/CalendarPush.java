package vc.bjn.catalyst.data.message.command;

import java.util.List;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CalendarPushResult;

/**
 * Command that carries a list of meetings for one endpoint's calendar, together with a dial style
 * and a force flag. It is answered with a CalendarPushResult.
 */
public class CalendarPush extends RemoteCommand<CalendarPushResult> {
	private Endpoint endpoint;
	private List<Meeting> meetings;
	/**
	 * Decides whether the entries carry the meeting ID alone or the ID with its passcode; see
	 * DialStyle.
	 */
	private DialStyle dialStyle;
	/**
	 * A primitive, so it reads false when not set.
	 */
	private boolean forceUpdate;

	public Endpoint getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(Endpoint endpoint) {
		this.endpoint = endpoint;
	}

	public List<Meeting> getMeetings() {
		return meetings;
	}

	public void setMeetings(List<Meeting> meetings) {
		this.meetings = meetings;
	}

	public DialStyle getDialStyle() {
		return dialStyle;
	}

	public void setDialStyle(DialStyle dialStyle) {
		this.dialStyle = dialStyle;
	}

	public boolean isForceUpdate() {
		return forceUpdate;
	}

	public void setForceUpdate(boolean forceUpdate) {
		this.forceUpdate = forceUpdate;
	}
}
