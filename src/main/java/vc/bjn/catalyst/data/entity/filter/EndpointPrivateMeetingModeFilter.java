package vc.bjn.catalyst.data.entity.filter;

import vc.bjn.catalyst.data.entity.Meeting;

/**
 * Keeps only the start and end time and the organizer of each meeting.
 */
public class EndpointPrivateMeetingModeFilter extends AbstractEntityListFilter<Meeting> {

	@Override
	protected Meeting filter(Meeting meeting) {
		Meeting filtered = new Meeting();
		filtered.setStartTime(meeting.getStartTime());
		filtered.setEndTime(meeting.getEndTime());
		filtered.setOrganizer(meeting.getOrganizer());
		return filtered;
	}
}
