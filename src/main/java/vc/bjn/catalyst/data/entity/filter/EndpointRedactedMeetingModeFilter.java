/*
 * Builds a new Meeting for each input, copying every field except the title, so the caller's list
 * and its meetings stay unchanged.
 */
package vc.bjn.catalyst.data.entity.filter;

import vc.bjn.catalyst.data.entity.Meeting;

/**
 * Removes the subject of each meeting and keeps the rest, ID and passcode included.
 */
public class EndpointRedactedMeetingModeFilter extends AbstractEntityListFilter<Meeting> {

	@Override
	protected Meeting filter(Meeting meeting) {
		// Any Meeting field not copied below is left null in the result.
		Meeting filtered = new Meeting();
		filtered.setMeetingId(meeting.getMeetingId());
		filtered.setPasscode(meeting.getPasscode());
		filtered.setInstanceId(meeting.getInstanceId());
		filtered.setOrganizer(meeting.getOrganizer());
		filtered.setStartTime(meeting.getStartTime());
		filtered.setEndTime(meeting.getEndTime());
		filtered.setMeetingVisibility(meeting.getMeetingVisibility());
		filtered.setCluster(meeting.getCluster());
		return filtered;
	}
}
