/*
 * Whether a meeting's details may be shown; a meeting counts as VISIBLE unless it was marked
 * private.
 */
package vc.bjn.catalyst.common.enums;

import vc.bjn.doc.annotations.DocComment;

public enum MeetingVisibility {
	@DocComment("meeting is assumed to be visible since it was not explicitly marked Private")
	VISIBLE,
	@DocComment("meeting is known to be private; details may be omitted.")
	PRIVATE,
	;
}
