package vc.bjn.catalyst.data.entity;

import vc.bjn.doc.annotations.DocComment;

/**
 * How an endpoint addresses the bridge when it dials a meeting.
 */
public enum AddressStyle {
	@DocComment("dials digits@bridge")
	URI,
	@DocComment("dials bridge##digits")
	IP,
	;
}
