package vc.bjn.catalyst.data.entity;

import vc.bjn.doc.annotations.DocComment;

/**
 * Which meeting details go into the digits an endpoint dials.
 */
public enum DialStyle {
	@DocComment("the meeting ID only")
	MEETING_ID,
	@DocComment("the meeting ID and its passcode")
	MEETING_ID_AND_PASSCODE,
	;
}
