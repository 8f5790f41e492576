/*
 * Names the analytics events; each constant carries the readable label that getEventName returns,
 * such as "Hang up" for HANGUP.
 */
package vc.bjn.catalyst.common.enums;

public enum AnalyticsEventName {
	JOIN("Join"),
	HANGUP("Hang up"),
	SCHEDULE("Schedule"),
	MUTE_MIC("Mute mic"),
	UNMUTE_MIC("Unmute mic"),
	INSERT_ENDPOINT("Insert Endpoint"),
	DELETE_ENDPOINT("Delete Endpoint");

	private final String eventName;

	private AnalyticsEventName(String eventName) {
		this.eventName = eventName;
	}

	public String getEventName() {
		return eventName;
	}
}
