/*
 * Lists five capability names that an endpoint may be marked with; no behaviour is attached to
 * them here.
 */
package vc.bjn.catalyst.common.enums;

public enum EndpointCapability {
	CALENDAR_PUSH,
	HANGUP,
	JOIN,
	STATUS,
	MUTE_MICROPHONE,
	;
}
