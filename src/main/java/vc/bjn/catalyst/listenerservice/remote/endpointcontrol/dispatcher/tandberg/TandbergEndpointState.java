package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import org.w3c.dom.Document;

/**
 * The /Status and /Configuration documents read from a Tandberg endpoint.
 */
public class TandbergEndpointState {
	public Document status;
	public Document configuration;
}
