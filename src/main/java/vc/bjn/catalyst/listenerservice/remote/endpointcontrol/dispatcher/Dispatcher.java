/*
 * Operations the service can run on one endpoint: dialing, joining a meeting, hanging up, reading
 * and changing call and mute state, and pushing calendars. Each implementation serves one control
 * protocol.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import java.util.List;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;

public interface Dispatcher {

	void dial(Endpoint endpoint, String dialString) throws ListenerServiceException.RemoteCommandException;
	void dialAndJoin(Endpoint endpoint, String bridgeAddress, Meeting meeting, DialStyle dialStyle) throws ListenerServiceException.RemoteCommandException;
	void hangup(Endpoint endpoint) throws ListenerServiceException.RemoteCommandException;
	CallState getCallState(Endpoint endpoint) throws ListenerServiceException.RemoteCommandException;
	void setMicrophoneMuted(Endpoint endpoint, boolean muted) throws ListenerServiceException.RemoteCommandException;
	boolean calendarPush(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, boolean force) throws ListenerServiceException.RemoteCommandException;
	/**
	 * Dispatchers matches this value against an endpoint's protocol to pick the implementation, so
	 * each implementation should return one fixed protocol.
	 */
	ControlProtocol getControlProtocol();

}
