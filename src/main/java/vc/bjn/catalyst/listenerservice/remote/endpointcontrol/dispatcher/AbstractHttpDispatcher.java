/*
 * Fills a CallState for HTTP-controlled endpoints by opening one client per query, optionally
 * fetching a shared state object, then asking the subclass whether a call is active and whether
 * the microphone is muted.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import javax.ws.rs.client.Client;

import org.glassfish.jersey.client.AutoClosableClient;
import org.springframework.beans.factory.annotation.Autowired;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.WebTargetFactory;

/**
 * EndpointState is a type parameter naming whatever a subclass fetches once and reuses for both
 * checks.
 */
public abstract class AbstractHttpDispatcher<EndpointState> extends AbstractDispatcher {

	@Autowired
	protected WebTargetFactory webTargetFactory;

	@Override
	public CallState getCallState(Endpoint endpoint) throws ListenerServiceException.RemoteCommandException {
		// The client lives only for this query and is closed when the block exits, even if a check
		// throws.
		try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
			CallState callState = new CallState();
			EndpointState endpointState = fetchEndpointState(endpoint, client);
			callState.setCallActive(isCallActive(endpoint, client, endpointState));
			callState.setMicrophoneMuted(isMicrophoneMuted(endpoint, client, endpointState));

			return callState;
		}
	}

	// endpoints with two calls to get call state can override this to store things in between the calls.
	public EndpointState fetchEndpointState(Endpoint endpoint, Client client) throws ListenerServiceException.RemoteCommandException {
		// By default nothing is fetched, so both checks receive null and must query the endpoint
		// themselves.
		return null;
	}

	public abstract boolean isCallActive(Endpoint endpoint, Client client, EndpointState endpointState) throws ListenerServiceException.RemoteCommandException;

	public abstract boolean isMicrophoneMuted(Endpoint endpoint, Client client, EndpointState endpointState) throws ListenerServiceException.RemoteCommandException;

}
