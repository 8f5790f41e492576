/*
 * Controls an HDX-style endpoint through its web pages: dialing, hanging up and muting are form
 * posts to CGI paths, and call and mute state are read from XML replies. Each command method opens
 * its own client from the factory's raw client and closes it at the end of the block, while the
 * query methods use the client the caller passes in. Form posts go through the shared sendCommand
 * overloads, and transport failures (ProcessingException) are wrapped as RemoteCommandException.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.AutoClosableClient;
import org.glassfish.jersey.client.AutoClosableClientImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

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
public class PolycomHttpHdxDispatcher extends AbstractHttpDispatcher<Void> implements Dispatcher {
	/**
	 * Paths are appended to the endpoint base that webTargetFactory.forEndpoint builds;
	 * PATH_VSX_IS_MUTED is used only when the mute query on PATH_COMMAND fails.
	 */
	private static final String PATH_STATUS = "/systemstatus.xml";
	private static final String PATH_COMMAND = "/a_apicommand.cgi";
	private static final String PATH_DIAL = "/a_manualdial.cgi";
	private static final String PATH_VSX_IS_MUTED = "/a_nearvideoi.htm";

	/**
	 * These are the form field names sent in the posted bodies.
	 */
	private static final String PARAM_SPEEDS = "speeds";
	private static final String PARAM_DIALNUMBER = "dialnumber";
	private static final String PARAM_APICOMMAND = "apicommand";
	private static final String PARAM_SIGNALINGPROTOCOL = "macconnectiontype";

	@Autowired
	private DialStringGenerator dialStringGenerator;
	@Autowired
	private WebTargetFactory webTargetFactory;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher
	 * #dial(vc.bjn.catalyst.data.entity.Endpoint, java.lang.String)
	 */
	@Override
	public void dial(Endpoint endpoint, String bridgeAddress) throws ListenerServiceException.RemoteCommandException {
		// The wrapper around the factory's raw client is closed when the block exits, after
		// sendCommand has already closed the response.
		try (AutoClosableClient client = new AutoClosableClientImpl(webTargetFactory.getRawClient())) {
			Map<String,String> params = new HashMap<>();
			params.put(PARAM_DIALNUMBER, bridgeAddress);
			// The call rate is always sent as the fixed string "1472".
			params.put(PARAM_SPEEDS, String.valueOf(1472));

			// getForEndpoint chooses one of the given values for this endpoint; the first choice
			// here is null, and a null result leaves the connection type field out of the form.
			String signalingProtocol = SignalingProtocol.getForEndpoint(endpoint, null, "h323", "sip_speakerphone");
			if (signalingProtocol != null)
				params.put(PARAM_SIGNALINGPROTOCOL, signalingProtocol);

			// The four-argument overload posts and closes the raw Response without checking its
			// status, so only transport failures raise an exception here.
			sendCommand(client, endpoint, PATH_DIAL, params);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher
	 * #hangup(vc.bjn.catalyst.data.entity.Endpoint)
	 */
	@Override
	public void hangup(Endpoint endpoint) throws ListenerServiceException.RemoteCommandException {
		try (AutoClosableClient client = new AutoClosableClientImpl(webTargetFactory.getRawClient())) {
			boolean result;

			Map<String,String> params = new HashMap<>();
			params.put(PARAM_APICOMMAND, "hangup all");

			// Passing Response.class returns the raw response, so its media type can be checked
			// before the body is read.
			Response response = sendCommand(client, endpoint, PATH_COMMAND, params, Response.class);
			try {
				// Only an XML reply, with or without parameters such as a charset, is checked for a
				// command status. Any other media type, including an error page, counts as a
				// successful hangup, because the raw Response does not throw on error statuses.
				if (MediaType.APPLICATION_XML_TYPE.isCompatible(response.getMediaType())) {
					Document xmlDoc = response.readEntity(Document.class);
					// This reads the status attribute of the first command element:
					// status="success" makes the hangup succeed, and any other value makes it fail
					// below.
					String status = xmlDoc.getDocumentElement().getElementsByTagName("command").item(0)
							.getAttributes().getNamedItem("status").getNodeValue();
					result = "success".equals(status);
				} else {
					result = true;
				}
			} finally {
				// Closing in finally releases the connection even when parsing the XML throws.
				response.close();
			}

			if (!result)
				throw new ListenerServiceException.RemoteCommandException(endpoint, "hangup failed");
		}
	}

	@Override
	public boolean isCallActive(final Endpoint endpoint, Client client, final Void data) throws ListenerServiceException.RemoteCommandException {
		final Document xmlDoc;
		final Element inACall;

		try {
			// An error status raises WebApplicationException, which is not caught here and passes
			// to the caller; only transport failures are wrapped.
			xmlDoc = webTargetFactory.forEndpoint(client, endpoint).path(PATH_STATUS).request().get(Document.class);
		}
		catch (ProcessingException e) {
			throw new ListenerServiceException.RemoteCommandException(endpoint, e);
		}

		// This takes the first INACALL element anywhere below the root, and a missing element is
		// reported as an unusable document.
		inACall = (Element)xmlDoc.getDocumentElement().getElementsByTagName("INACALL").item(0);
		if (inACall != null) {
			final String onOff = inACall.getElementsByTagName("STATE").item(0).getFirstChild().getNodeValue();
			// Any STATE text other than "off", such as "on", counts as an active call.
			return !"off".equals(onOff);
		} else {
			throw new ListenerServiceException.RemoteCommandException(endpoint, "Empty XML document");
		}
	}

	@Override
	public boolean isMicrophoneMuted(Endpoint endpoint, Client client, final Void data) throws ListenerServiceException.RemoteCommandException {
		boolean isMicrophoneMuted;

		try {
			final Map<String,String> params = new HashMap<>();
			params.put(PARAM_APICOMMAND, "mute near get");

			// The reply is XML whose first result element holds text such as "mute near on", and
			// it is compared after trimming.
			Document xmlDoc = sendCommand(client, endpoint, PATH_COMMAND, params, Document.class);
			isMicrophoneMuted = "mute near on"
					.equals(xmlDoc.getDocumentElement().getElementsByTagName("result").item(0).getFirstChild().getNodeValue().trim());
		} catch (final WebApplicationException e) {
			try {
				// Fall back to the VSX near video information page
				String nearVideoInformationResponseBody = webTargetFactory.forEndpoint(client, endpoint).path(PATH_VSX_IS_MUTED).request().get(String.class);
				// The page counts as muted only if its script contains exactly var muteMe = "on";
				// any other content counts as unmuted.
				isMicrophoneMuted = nearVideoInformationResponseBody.contains("var muteMe = \"on\";");
			} catch (final WebApplicationException | ProcessingException failure) {
				throw new ListenerServiceException.RemoteCommandException(endpoint, failure);
			}
		}

		return isMicrophoneMuted;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.
	 * Dispatcher #setMicrophoneMuted(vc.bjn.catalyst.data.entity.Endpoint, boolean)
	 */
	@Override
	public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute) throws ListenerServiceException.RemoteCommandException {
		try (AutoClosableClient client = new AutoClosableClientImpl(webTargetFactory.getRawClient())) {
			Map<String, String> params = new HashMap<>();
			params.put(PARAM_APICOMMAND, shouldMute ? "mute near on" : "mute near off");

			sendCommand(client, endpoint, PATH_COMMAND, params);
		}
	}

	/**
	 * Posts formParams as a form-encoded body. With null or Response.class the raw Response is
	 * returned and the caller must close it; any other class is read as the entity, and an error
	 * status then throws WebApplicationException.
	 */
	private <T> T sendCommand(Client client, Endpoint endpoint, String path, Map<String,String> formParams, Class<T> responseClass)
			throws ListenerServiceException.RemoteCommandException {
		Entity<Form> form = Entity.form(new MultivaluedHashMap<>(formParams));
		Invocation.Builder request = webTargetFactory.forEndpoint(client, endpoint).path(path)
				.request();

		try {
			if (responseClass == null || responseClass == Response.class)
				return (T)request.post(form);
			else
				return request.post(form, responseClass);
		} catch (ProcessingException e) {
			throw new ListenerServiceException.RemoteCommandException(endpoint, e);
		}
	}

	private void sendCommand(Client client, Endpoint endpoint, String path, Map<String,String> formParams) throws ListenerServiceException.RemoteCommandException
	{
		// A null class selects the raw-Response branch, and closing the response releases the
		// connection.
		Response response = sendCommand(client, endpoint, path, formParams, null);
		response.close();
	}

	@Override
	public ControlProtocol getControlProtocol() {
		return ControlProtocol.POLYCOM_HTTP_HDX;
	}
}
