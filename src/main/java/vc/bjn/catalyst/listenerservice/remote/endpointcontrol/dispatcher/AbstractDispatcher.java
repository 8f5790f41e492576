/*
 * Base for dispatchers that turns a meeting into a dial string and dials it, leaving the actual
 * dial to each subclass, and rejects calendar push unless a subclass overrides it.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;

public abstract class AbstractDispatcher implements Dispatcher {

	@Autowired
	private DialStringGenerator dialStringGenerator;

	@Override
	public void dialAndJoin(Endpoint endpoint,
			String bridgeAddress,
			Meeting meeting,
			DialStyle dialStyle) throws ListenerServiceException.RemoteCommandException {
		// The string combines bridge address, meeting id, passcode and requested dial style with
		// the endpoint's own address style; subclasses only see the finished string in dial.
		String dialString = dialStringGenerator.getDialString(bridgeAddress,
															  meeting.getMeetingId(),
															  meeting.getPasscode(),
															  dialStyle,
															  endpoint.getAddressStyle());
		dial(endpoint, dialString);
	}

	/** Calendar push is unsupported by default; dispatchers that support it override this. */
	@Override
	public boolean calendarPush(Endpoint endpoint,
			DialStyle dialStyle,
			List<Meeting> meetings,
			boolean force) throws ListenerServiceException.RemoteCommandException {
		throw new ListenerServiceException.RemoteCommandException(endpoint, "Calendar push not supported for this endpoint type");
	}
	
}
