/*
 * Controls Tandberg video endpoints over their HTTP XML API as a Spring component active only
 * under the "default" profile. State is read by two GETs to /getxml (Status, then Configuration),
 * the CUIL schema version is taken from the root element's xmlns, and namespace-bound XPath
 * queries on those documents answer whether a call is active or the microphones are muted.
 * Commands from TandbergCommands are posted to /putxml, and calendar bookings to /bookingsputxml.
 * Each public operation opens its own client and closes it when done, and HTTP and processing
 * failures are turned into RemoteCommandException, with a 401 becoming AuthenticationFailed.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.glassfish.jersey.client.AutoClosableClient;
import org.glassfish.jersey.internal.util.SimpleNamespaceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.bookings.BookingsFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.bookings.model.Bookings;

@Component
@Profile("default")
public class TandbergHttpDispatcher extends AbstractHttpDispatcher<TandbergEndpointState> implements Dispatcher {

	private static final Logger LOGGER = LoggerFactory.getLogger(TandbergHttpDispatcher.class);
	/**
	 * Shared by all threads; see createXPathEvaluator for how it is guarded.
	 */
	private static final XPathFactory XPATH_FACTORY = XPathFactory.newInstance();

	@Autowired
	private BookingsFactory bookingsFactory;

	/**
	 * Passed unchanged to the bookings factory; 1500 applies when the property is unset.
	 */
	@Value("${dispatcher.tandberg.http.start_time_buffer:1500}")
	private int startBufferTime;

	public TandbergHttpDispatcher() {
	}

	@Override
	public void dial(Endpoint endpoint, String bridgeAddress) throws ListenerServiceException.RemoteCommandException {
		try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
			// State must be fetched first because isCallActive works only on the fetched
			// documents.
			TandbergEndpointState state = fetchEndpointState(endpoint, client);

			// With an unrecognised CUIL version isCallActive reports false, so the dial is still
			// sent.
			if (isCallActive(endpoint, client, state)) {
				LOGGER.trace("in a call, skipping...");
			} else {
				LOGGER.trace("not in a call, dialing...");
				sendCommand(client, endpoint, TandbergCommands.dial(bridgeAddress, endpoint.getSignalingProtocol()));
			}
		}
	}

	@Override
	public void hangup(Endpoint endpoint) throws ListenerServiceException.RemoteCommandException {
		try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
			// Both command forms are sent, TC first; if the first post throws, the second is never
			// sent.
			sendCommand(client, endpoint, TandbergCommands.disconnectAllTCEndpoints());
			sendCommand(client, endpoint, TandbergCommands.disconnectAllFEndpoints());
		}
	}

	@Override
	public boolean isCallActive(Endpoint endpoint, Client client, TandbergEndpointState endpointState) throws ListenerServiceException.RemoteCommandException {
		int cuilVersion = getCUILVersion(endpointState);
		List<Node> connectedCallNodes;
		// CUIL 1 lists Call elements even after hangup, so only those whose status attribute is
		// not Disconnected count; under CUIL 2 any Call element counts.
		if (1 == cuilVersion) {
			connectedCallNodes = findNodesByXPath(
					endpointState.status,
					"/t:Status/t:Call[@status != 'Disconnected']"
			);
		} else if (2 == cuilVersion) {
			connectedCallNodes = findNodesByXPath(
					endpointState.status,
					"/t:Status/t:Call"
			);
		} else {
			return false;
		}
		return !connectedCallNodes.isEmpty();
	}

	@Override
	public boolean isMicrophoneMuted(Endpoint endpoint, Client client, TandbergEndpointState endpointState) throws ListenerServiceException.RemoteCommandException {
		int cuilVersion = getCUILVersion(endpointState);
		List<Node> unmutedMicNodes;
		// CUIL 1 keeps the microphone state in Configuration Mode, CUIL 2 in Status Mute, so the
		// two versions query different documents.
		if (1 == cuilVersion) {
			unmutedMicNodes = findNodesByXPath(
					endpointState.configuration,
					"/t:Configuration/t:Audio/t:Microphones[t:Mode/text() = 'On']"
			);
		} else if (2 == cuilVersion) {
			unmutedMicNodes = findNodesByXPath(
					endpointState.status,
					"/t:Status/t:Audio/t:Microphones[t:Mute/text() = 'Off']"
			);
		} else {
			return false;
		}
		// Muted means no unmuted microphone entry was found, so a document with no Microphones
		// element also reads as muted.
		return unmutedMicNodes.isEmpty();
	}

	@Override
	public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute) throws ListenerServiceException.RemoteCommandException {
		try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
			sendCommand(client, endpoint, TandbergCommands.setMicrophoneMutedTCEndpoints(shouldMute));
			sendCommand(client, endpoint, TandbergCommands.setMicrophoneMutedFEndpoints(shouldMute));
		}
	}

	@Override
	public boolean calendarPush(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, boolean force) throws ListenerServiceException.RemoteCommandException {
		// Unless forced, a push is skipped and false returned while a call is active, so a call in
		// progress is left alone.
		if (!force && getCallState(endpoint).isCallActive()) {
			return false;
		}
		Bookings bookings = bookingsFactory.convertMeetingsToBookings(endpoint, dialStyle, meetings, startBufferTime);
		sendBookingsToEndpoint(bookings, endpoint);
		return true;
	}

	public void sendBookingsToEndpoint(final Bookings bookings, final Endpoint endpoint) throws ListenerServiceException.RemoteCommandException {
		Response response = null;
		// The client is closed after the response, in finally: a response can't be closed once its client is.
		AutoClosableClient client = webTargetFactory.newAutoClosableClient();
		try {
			LOGGER.info("Pushing {} meetings to {}.", bookings.getBooking().size(), endpoint.getName());
			// Without an IP address no request is made and the push fails with its own message.
			if (endpoint.getIpAddress() != null) {
				response = webTargetFactory.forEndpoint(client, endpoint)
						.path("/bookingsputxml")
						.request()
						.header("User-Agent", "BJR Http User Agent (compatible; MSIE 5.5; Windows NT 5.0)")
						.post(Entity.entity(bookings, MediaType.TEXT_XML_TYPE));
				// Only a 2xx status counts as success; any other status logs the body when present
				// and then throws.
				if (Response.Status.Family.SUCCESSFUL.equals(response.getStatusInfo().getFamily())) {
					LOGGER.info("Successfully updated {}.", endpoint.getName());
				} else {
					LOGGER.error("Failed to update {}: {} {}", endpoint.getName(), response.getStatus(), response.getStatusInfo().getReasonPhrase());
					if (response.hasEntity()) {
						LOGGER.error(response.readEntity(String.class));
					}
					throw new ListenerServiceException.RemoteCommandException(endpoint, "Failed to update " + endpoint.getName() + ": "
							+ response.getStatus() + " " + response.getStatusInfo().getReasonPhrase());
				}
			} else {
				throw new ListenerServiceException.RemoteCommandException(endpoint, "improperly deserialized InetAddress for " + endpoint.getName());
			}
		} catch (ProcessingException e) {
			// The response is only set once post returns, so a failure inside post reports
			// "(null)" instead of a body.
			throw new ListenerServiceException.RemoteCommandException(endpoint, "Unexpected response from endpoint while communicating: "
					+ (response != null ? response.readEntity(String.class) : "(null)"), e);
		} catch (ListenerServiceException.RemoteCommandException e) {
			// A refused push or a missing address keeps its own message in the reply.
			throw e;
		} catch (Exception e) {
			// Any other failure is wrapped with a generic message, keeping the cause.
			throw new ListenerServiceException.RemoteCommandException(endpoint, "Error communicating with endpoint", e);
		} finally {
			if (response != null) {
				try {
					// A failure while closing is ignored so it cannot hide an exception already
					// thrown, and the client is still closed after it.
					response.close();
				} catch (ProcessingException ignored) {
				} //no-op close.
			}
			client.close();
		}
	}

	@Override
	public TandbergEndpointState fetchEndpointState(Endpoint endpoint, Client client) throws ListenerServiceException.RemoteCommandException {
		try {
			TandbergEndpointState endpointState = new TandbergEndpointState();
			// Both GETs use the same client, Status first; a failure in either aborts the fetch,
			// so callers never see a half-filled state.
			endpointState.status = webTargetFactory.forEndpoint(client, endpoint)
					.path("/getxml")
					.queryParam("location", "/Status")
					.request()
					.get(Document.class);
			endpointState.configuration = webTargetFactory.forEndpoint(client, endpoint)
					.path("/getxml")
					.queryParam("location", "/Configuration")
					.request()
					.get(Document.class);
			return endpointState;
		} catch (WebApplicationException e) {
			throw transformEndpointException(endpoint, e);
		} catch (ProcessingException e) {
			throw transformEndpointException(endpoint, e);
		}
	}

	protected int getCUILVersion(TandbergEndpointState endpointState) {
		Document document = null;
		// Prefers the Status document and falls back to Configuration; with neither, the null
		// document yields -1.
		if (endpointState.status != null) {
			document = endpointState.status;
		} else if (endpointState.configuration != null) {
			document = endpointState.configuration;
		}
		return getCUILVersion(document);
	}

	protected int getCUILVersion(Document document) {
		// The root's literal xmlns attribute must exactly match one of the two known CUIL
		// namespaces; anything else, including the empty string, gives -1.
		String xmlns = document != null ? document.getDocumentElement().getAttribute("xmlns") : "";
		switch (xmlns) {
			case TandbergCommands.XMLNS_CUIL1:
				return 1;
			case TandbergCommands.XMLNS_CUIL2:
				return 2;
			default:
				LOGGER.error("Unsupported CUIL version " + xmlns);
				return -1;
		}
	}

	private void sendCommand(Client client, Endpoint endpoint, Object commandEnvelope) throws ListenerServiceException.RemoteCommandException {
		try {
			webTargetFactory.forEndpoint(client, endpoint)
					.path("/putxml")
					.request()
					.post(Entity.entity(commandEnvelope, MediaType.TEXT_XML_TYPE), String.class);
		} catch (WebApplicationException e) {
			throw transformEndpointException(endpoint, e);
		} catch (ProcessingException e) {
			throw transformEndpointException(endpoint, e);
		}
	}

	private ListenerServiceException.RemoteCommandException transformEndpointException(Endpoint endpoint, ProcessingException e) {
		LOGGER.error("Processing exception {}: {}", endpoint.getIpAddress().getHostAddress(), e);
		return new ListenerServiceException.RemoteCommandException(endpoint, e);
	}

	private ListenerServiceException.RemoteCommandException transformEndpointException(Endpoint endpoint, WebApplicationException e) {
		// a 401 response means the endpoint rejected the configured credentials.
		if (e.getResponse().getStatus() == Response.Status.UNAUTHORIZED.getStatusCode()) {
			// A null or empty password counts as none; the log and exception record only whether
			// one was set, never its value.
			boolean isPasswordEmpty = endpoint.getPassword() == null || endpoint.getPassword().isEmpty();
			LOGGER.error("Unauthorized HTTP API access to Tandberg endpoint {} for username {} and {}.",
					endpoint.getIpAddress().getHostAddress(),
					endpoint.getUsername(),
					isPasswordEmpty ? "no password" : "a password"
			);
			return new ListenerServiceException.AuthenticationFailed(endpoint, endpoint.getUsername(), !isPasswordEmpty);
		} else {
			LOGGER.error("Unsuccessful HTTP API access to Tandberg endpoint {}: status code {}.",
					endpoint.getIpAddress().getHostAddress(),
					e.getResponse().getStatus()
			);
			return new ListenerServiceException.RemoteCommandException(endpoint, e);
		}
	}

	public static List<Node> findNodesByXPath(Document root, String query) {
		XPath xpath = createXPathEvaluator();
		// Binds the prefix "t" to whatever namespace the root declares, so the same
		// "/t:Status/..." queries work for both CUIL versions.
		xpath.setNamespaceContext(new SimpleNamespaceResolver(
				"t", root.getDocumentElement().getAttribute("xmlns")
		));
		try {
			NodeList nodeList = (NodeList) xpath.evaluate(
					query,
					root,
					XPathConstants.NODESET
			);

			// Copies the live NodeList into a plain list so callers can use isEmpty and iterate
			// without the DOM API.
			List<Node> results = new ArrayList<>(nodeList.getLength());
			for (int nodeIdx = 0; nodeIdx < nodeList.getLength(); nodeIdx++) {
				results.add(nodeList.item(nodeIdx));
			}
			return results;
		} catch (XPathExpressionException e) {
			// unexpected build-time exception
			throw new RuntimeException(e);
		}
	}

	protected static XPath createXPathEvaluator() {
		// XPathFactory is not guaranteed thread-safe, so creation is locked, and each XPath it
		// returns is used by a single call only.
		synchronized (XPATH_FACTORY) {
			return XPATH_FACTORY.newXPath();
		}
	}

	@Override
	public ControlProtocol getControlProtocol() {
		return ControlProtocol.TANDBERG_HTTP;
	}
}
