/*
 * Contract for a stateful link to one endpoint: open it with the endpoint's details, send string
 * requests that return string responses, then close it.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import java.io.IOException;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;

public interface EndpointConnection extends AutoCloseable {
	String open(Endpoint endpoint) throws IOException, ListenerServiceException.AuthenticationFailed;
	String call(String request) throws IOException;
	@Override void close();
	boolean isConnected();
}
