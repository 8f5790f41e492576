/*
 * Controls a RealPresence-style endpoint through REST resources under /rest: conference resources
 * are used for dialing, hanging up and call state, and audio/muted is used for mute. Command
 * methods create and close their own client, and query methods use the caller's client. Each
 * request reads a typed reply, so an error status raises WebApplicationException. That exception
 * and ProcessingException are both wrapped as RemoteCommandException, except where dial retries.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;

import org.glassfish.jersey.client.AutoClosableClient;
import org.glassfish.jersey.client.AutoClosableClientImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.WebTargetFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.DialStringGenerator;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;

@Component
@Profile("default")
public class PolycomHttpRealPresenceDispatcher extends AbstractHttpDispatcher<Void> implements Dispatcher {
	@Autowired
	private DialStringGenerator dialStringGenerator;

	@Autowired
	private WebTargetFactory webTargetFactory;

	@Override
	public void dial(Endpoint endpoint, String bridgeAddress) throws ListenerServiceException.RemoteCommandException {
		// The client is closed when the block exits, after the reply string has been read.
		try (AutoClosableClient client = new AutoClosableClientImpl(webTargetFactory.getRawClient())) {
			Form dialParams = new Form();

			dialParams.param("address", bridgeAddress);
			// dialType is AUTO, H323 or SIP, as chosen for this endpoint by getForEndpoint.
			dialParams.param("dialType", SignalingProtocol.getForEndpoint(endpoint, "AUTO", "H323", "SIP"));
			dialParams.param("rate", String.valueOf(1472));

			try {
				// Reading the reply as String makes an error status throw WebApplicationException,
				// which triggers the second attempt below with the same form.
				webTargetFactory.forEndpoint(client, endpoint).path("/rest/conferences").request().post(Entity.form(dialParams), String.class);
			} catch (WebApplicationException e) {
				// Retry against the conference connections endpoint
				try {
					webTargetFactory.forEndpoint(client, endpoint).path("/rest/conferences/0/connections").request().post(Entity.form(dialParams), String.class);
				} catch (ProcessingException | WebApplicationException failure) {
					throw new ListenerServiceException.RemoteCommandException(endpoint, failure);
				}
			} catch (ProcessingException e) {
				throw new ListenerServiceException.RemoteCommandException(endpoint, e);
			}
		}
	}

	@Override
	public void hangup(Endpoint endpoint) throws ListenerServiceException.RemoteCommandException {
		// POST https://<endpoint_URL>/rest/conferences/0 with form action=hangup
		try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
			WebTarget webTarget = webTargetFactory.forEndpoint(client, endpoint);
			try {
				// Conference 0 is always the target, and the String reply makes an error status
				// throw.
				webTarget.path("/rest/conferences/0").request().post(Entity.form(new Form("action", "hangup")), String.class);
			} catch(ProcessingException | WebApplicationException e){
				throw new ListenerServiceException.RemoteCommandException(endpoint, e);
			}
		}
	}

	@Override
	public boolean isCallActive(Endpoint endpoint, Client client, Void data) throws ListenerServiceException.RemoteCommandException {
		// GET https://<endpoint_URL>/rest/conferences
		WebTarget webTarget = webTargetFactory.forEndpoint(client, endpoint);
		JsonNode response;
		try {
			// An error status or an unreadable body is wrapped below, so callers only see
			// RemoteCommandException.
			response = webTarget.path("/rest/conferences").request().get(JsonNode.class);
		} catch(ProcessingException | WebApplicationException e){
			throw new ListenerServiceException.RemoteCommandException(endpoint, e);
		}

		// Only the first conference in the returned array is checked. The call is active when its
		// connections array is non-empty; an empty array means no conference and no call.
		return 0 != response.size() && 0 != response.get(0).get("connections").size();
	}

	@Override
	public boolean isMicrophoneMuted(Endpoint endpoint, Client client, Void data) throws ListenerServiceException.RemoteCommandException {
		WebTarget webTarget = webTargetFactory.forEndpoint(client, endpoint);
		try {
			// The resource returns a bare JSON boolean; booleanValue gives false for any node that
			// is not a boolean.
			return webTarget.path("/rest/audio/muted").request().get(JsonNode.class).booleanValue();
		} catch(ProcessingException | WebApplicationException e){
			throw new ListenerServiceException.RemoteCommandException(endpoint, e);
		}
	}

	@Override
	public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute) throws ListenerServiceException.RemoteCommandException {
		// PUT   https://<endpoint_URL>/rest/audio/muted
		try (AutoClosableClient client = new AutoClosableClientImpl(webTargetFactory.getRawClient())) {
			// The endpoint target is built on the client created for this call, so it is closed
			// along with that client.
			WebTarget webTarget = webTargetFactory.forEndpoint(client, endpoint);
			try {
				// The body is a bare JSON true or false. Reading the reply as String makes an error
				// status throw WebApplicationException.
				webTarget.path("/rest/audio/muted").request().put(Entity.json(BooleanNode.valueOf(shouldMute)), String.class);
			} catch(ProcessingException | WebApplicationException e){
				throw new ListenerServiceException.RemoteCommandException(endpoint, e );
			}
		}
	}

	@Override
	public ControlProtocol getControlProtocol() {
		return ControlProtocol.POLYCOM_HTTP_REALPRESENCE;
	}
}
