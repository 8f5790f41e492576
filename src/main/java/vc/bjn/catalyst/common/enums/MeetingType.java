/*
 * Pairs each meeting type with a regular expression for its ID and an OAuth role. Both Primetime
 * types share one pattern, two letters in either case followed by five or more digits, so only the
 * role tells them apart. MEETME takes five or more digits and has no role.
 */
package vc.bjn.catalyst.common.enums;

import vc.bjn.doc.annotations.DocComment;

public enum MeetingType {
	@DocComment("a normal Blue Jeans meeting")
	MEETME("\\d{5,}", null),
	@DocComment("a Presenter in a Blue Jeans Primetime event")
	PRIMETIME_ATTENDEE("(?i)[a-z]{2}\\d{5,}", "attendee"),
	@DocComment("an Attendee in a Blue Jeans Primetime event")
	PRIMETIME_PANELIST("(?i)[a-z]{2}\\d{5,}", "panelist"),
	;

	private final String pattern;
	private final String oauthRole;
	
	private MeetingType(String pattern, String oauthRole) {
		this.pattern = pattern;
		this.oauthRole = oauthRole;
	}
	
	public String getPattern() {
		return pattern;
	}
	
	public String getOauthRole() {
		return oauthRole;
	}
}
