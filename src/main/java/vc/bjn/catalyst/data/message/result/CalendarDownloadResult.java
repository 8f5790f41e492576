/*
 * Holds the meetings read for one calendar and an error string. Both are plain fields, and either
 * may be null.
 */
package vc.bjn.catalyst.data.message.result;

import java.util.List;
import vc.bjn.catalyst.data.entity.Meeting;

public class CalendarDownloadResult extends RemoteResult {
	private List<Meeting> meetings;
	private String error;

	public List<Meeting> getMeetings() {
		return meetings;
	}

	public void setMeetings(List<Meeting> meetings) {
		this.meetings = meetings;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
