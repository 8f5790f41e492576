/*
 * Maps each meeting privacy mode an endpoint can use to the filter class that strips meeting
 * details for it. getFilterClass hands back the class rather than an instance, so the caller
 * creates the filter.
 */
package vc.bjn.catalyst.common.enums;

import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.entity.filter.AbstractEntityListFilter;
import vc.bjn.catalyst.data.entity.filter.EndpointPrivateMeetingModeFilter;
import vc.bjn.catalyst.data.entity.filter.EndpointRedactedMeetingModeFilter;
import vc.bjn.doc.annotations.DocComment;

public enum EndpointMeetingPrivacyMode {
	@DocComment("Meeting details except for start and end time, and organizer will be removed")
	PRIVATE(EndpointPrivateMeetingModeFilter.class),
	@DocComment("Meeting subject and description will be removed, but other fields, including ID and passcode (if available), will be retained")
	REDACTED(EndpointRedactedMeetingModeFilter.class),
	;

	/**
	 * Set only by the constructor, one filter class per constant.
	 */
	private Class<? extends AbstractEntityListFilter<Meeting>> filterClass;

	private EndpointMeetingPrivacyMode(Class<? extends AbstractEntityListFilter<Meeting>> filterClass) {
		this.filterClass = filterClass;
	}
	
	public Class<? extends AbstractEntityListFilter<Meeting>> getFilterClass() {
		return filterClass;
	}
}
