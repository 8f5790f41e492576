package vc.bjn.catalyst.common.enums;

/**
 * Where an error came from: the listener itself, or the endpoint or server it talked to.
 */
public enum EventSource {
	LISTENER,
	EXTERNAL,
	;
}
