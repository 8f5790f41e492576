package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.lifesize;

/**
 * The session a Lifesize Icon gave at login, kept for the requests of one command.
 */
public class LifeSizeIconEndpointState {
	public String sessionId;
}
