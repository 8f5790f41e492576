package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tely;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The callstatus document read from a Tely endpoint.
 */
public class TelyEndpointState {
	public JsonNode callStatus;
}
