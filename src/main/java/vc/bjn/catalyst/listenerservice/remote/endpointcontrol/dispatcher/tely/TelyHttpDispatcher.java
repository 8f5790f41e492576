/*
 * Sends control commands to a device over its HTTP API and reads its call status back. Each
 * command method opens its own short-lived client from webTargetFactory and builds a target under
 * the endpoint's /api/v1/ root with getWebTarget. It encodes its arguments as one JSON object in a
 * single "value" query parameter and POSTs with no body. Transport failures, error statuses and
 * JSON errors become RemoteCommandException. State queries use a caller-supplied client:
 * fetchEndpointState fetches the callstatus JSON once, and isCallActive and isMicrophoneMuted read
 * fields from that stored snapshot. TelyErrorInterceptor is registered on each target built by
 * getWebTarget, so plain-text refusals surface as WebApplicationException.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tely;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ReaderInterceptor;
import javax.ws.rs.ext.ReaderInterceptorContext;

import org.apache.commons.io.IOUtils;
import org.glassfish.jersey.client.AutoClosableClient;
import org.glassfish.jersey.uri.UriComponent;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.Cluster;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.WebTargetFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.DialStringGenerator;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;

/**
 * Translates commands for Tely endpoints into their appropriate HTTP requests.
 */
@Component
@Profile("default")
public class TelyHttpDispatcher extends AbstractHttpDispatcher<TelyEndpointState> implements Dispatcher {
    /**
     * Used only by dialAndJoin, to build the dial string when the meeting is not joined through
     * the native meeting API.
     */
    @Autowired private DialStringGenerator dialStringGenerator;
    /**
     * Supplies the base target for an endpoint, and the clients that the command methods open and
     * close themselves.
     */
    @Autowired private WebTargetFactory webTargetFactory;

    /**
     * Turns command arguments into JSON text in getJsonQueryParamValue.
     */
    @Autowired private ObjectMapper objectMapper;

    /**
     * Starts a SIP call from the endpoint to bridgeAddress by sending the JSON object {"touri":
     * bridgeAddress}, URL-encoded, to service/sip/call/start/. The reply is read as a String only
     * so that the error interceptor runs and an error status throws.
     */
    @Override
    public void dial(Endpoint endpoint, String bridgeAddress) throws ListenerServiceException.RemoteCommandException {
        // The outer try-with-resources closes the client even when the inner catch rethrows.
        try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            try {
                Map<String, String> valueParam = Collections.singletonMap("touri", bridgeAddress);

                getWebTarget(client, endpoint)
                        .path("service/sip/call/start/")
                        .queryParam("value", getJsonQueryParamValue(valueParam))
                        .request()
                        .post(null, String.class);
            } catch (ProcessingException | WebApplicationException | JsonProcessingException ex) {
                // Keeps the endpoint with the cause, so connection failures, error statuses
                // (including those raised by TelyErrorInterceptor) and serialization errors all
                // reach the caller as one exception type.
                throw new ListenerServiceException.RemoteCommandException(endpoint, ex);
            }
        }
    }

    /**
     * Picks between the native meeting-join call and a plain SIP dial to a generated dial string.
     */
    @Override
    public void dialAndJoin(Endpoint endpoint, String bridgeAddress, Meeting meeting, DialStyle dialStyle) throws ListenerServiceException.RemoteCommandException {
        // A null cluster counts as PROD. Example: cluster null with a meeting ID goes native;
        // cluster PROD with a null ID, or any other cluster value, takes the dial-string path.
        boolean isProdMeeting = (meeting.getCluster() == null
                    || Cluster.PROD.equals(meeting.getCluster()))
                && meeting.getMeetingId() != null;

        if (isProdMeeting) {
            dialAndJoinNativeBlueJeansMeeting(endpoint, meeting);
        } else {
            // The meeting ID and passcode may be null on this path, since a missing meeting ID is
            // one of the ways to get here.
            String dialString = dialStringGenerator.getDialString(
                    bridgeAddress,
                    meeting.getMeetingId(),
                    meeting.getPasscode(),
                    dialStyle,
                    endpoint.getAddressStyle());

            dial(endpoint, dialString);
        }
    }

    /**
     * Joins a BlueJeans meeting using the endpoint's native BlueJeans calling API.
     * @param endpoint The endpoint
     * @param meeting The BlueJeans meeting
     * @throws vc.bjn.catalyst.common.exceptions.ListenerServiceException.RemoteCommandException
     */
    public void dialAndJoinNativeBlueJeansMeeting(Endpoint endpoint, Meeting meeting) throws ListenerServiceException.RemoteCommandException {
        // Unlike dial, it sends the meeting ID and passcode instead of a bridge address, so
        // bridgeAddress is not needed.
        try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            try {
                // A HashMap is used because two keys are sent; singletonMap holds only one.
                Map<String, String> valueParam = new HashMap<>();
                valueParam.put("meetingid", meeting.getMeetingId());
                // A null passcode is sent as an empty string, so the passcode key is always
                // present. Example: meeting 123 with no passcode sends meetingid "123" and
                // passcode "".
                valueParam.put("passcode", meeting.getPasscode() == null ? "" : meeting.getPasscode());

                getWebTarget(client, endpoint)
                        .path("service/bluejeans/call/start/")
                        .queryParam("value", getJsonQueryParamValue(valueParam))
                        .request()
                        .post(null, String.class);
            } catch (ProcessingException | WebApplicationException | JsonProcessingException ex) {
                throw new ListenerServiceException.RemoteCommandException(endpoint, ex);
            }
        }
    }

    /**
     * Sends the fixed call ID -1 to service/sip/call/end/, so a hangup needs no earlier state
     * fetch to learn the current call ID.
     */
    @Override
    public void hangup(Endpoint endpoint) throws ListenerServiceException.RemoteCommandException {
        try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            try {
                Map<String, Integer> valueParam = Collections.singletonMap("callid", -1);

                getWebTarget(client, endpoint)
                        .path("service/sip/call/end/")
                        .queryParam("value", getJsonQueryParamValue(valueParam))
                        .request()
                        .post(null, String.class);
            } catch (ProcessingException | WebApplicationException | JsonProcessingException ex) {
                throw new ListenerServiceException.RemoteCommandException(endpoint, ex);
            }
        }
    }

    /**
     * Runs on the caller's client, which it does not close. Only transport and status errors are
     * caught, because nothing is serialized here.
     */
    @Override
    public TelyEndpointState fetchEndpointState(Endpoint endpoint, Client client) throws ListenerServiceException.RemoteCommandException {
        try {
            TelyEndpointState endpointState = new TelyEndpointState();

            // Reading the reply as JsonNode still passes through TelyErrorInterceptor, so a
            // plain-text refusal throws before JSON parsing is attempted.
            endpointState.callStatus = getWebTarget(client, endpoint)
                    .path("callstatus")
                    .request()
                    .get(JsonNode.class);

            return endpointState;
        } catch (ProcessingException | WebApplicationException ex) {
            throw new ListenerServiceException.RemoteCommandException(endpoint, ex);
        }
    }

    @Override
    public boolean isCallActive(Endpoint endpoint, Client client, TelyEndpointState state) throws ListenerServiceException.RemoteCommandException {
        // Answers from the snapshot taken by fetchEndpointState and makes no request, so the
        // result is only as fresh as that fetch.
        return state.callStatus.get("incall").asBoolean();
    }

    @Override
    public boolean isMicrophoneMuted(Endpoint endpoint, Client client, TelyEndpointState state) throws ListenerServiceException.RemoteCommandException {
        // Outside a call it reports unmuted without looking at the status array.
        if (isCallActive(endpoint, client, state)) {
            String callId = state.callStatus.get("callid").textValue();
            // Walks status[0], then the entry keyed by the current callid, then audiomuted.
            // Example: callid "7" reads status[0]["7"].audiomuted.
            return state.callStatus.get("status")
                    .get(0)
                    .get(callId)
                    .get("audiomuted").asBoolean();
        } else {
            return false;
        }
    }

    @Override
    public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute) throws ListenerServiceException.RemoteCommandException {
        try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            try {
                // The object sent is {"mutemic": true} or {"mutemic": false}, matching shouldMute.
                Map<String, Boolean> valueParam = Collections.singletonMap("mutemic", shouldMute);

                // Like the other commands, the reply is read as a String, so TelyErrorInterceptor
                // runs and an error status throws.
                getWebTarget(client, endpoint)
                        .path("service/sip/call/mutemic")
                        .queryParam("value", getJsonQueryParamValue(valueParam))
                        .request()
                        .post(null, String.class);
            } catch (ProcessingException | WebApplicationException | JsonProcessingException ex) {
                throw new ListenerServiceException.RemoteCommandException(endpoint, ex);
            }
        }
    }

    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.TELY_HTTP;
    }

    /**
     * Returns the web target of the Tely API for the given endpoint.
     * @param client    The client instance through which the request will be made
     * @param endpoint  The endpoint to get a web target from.
     * @return          A web target for the endpoint.
     */
    private WebTarget getWebTarget(Client client, Endpoint endpoint) {
        // Registering the interceptor here, on the target rather than on the client, means every
        // request built through this method gets the plain-text error check.
        return webTargetFactory.forEndpoint(client, endpoint)
                .path("/api/v1/")
                .register(TelyErrorInterceptor.class);
    }

    /**
     * Escapes and stringifies an object, in order to be used as a query parameter.
     * @param jsonObject        A POJO/JSONpojo.
     * @return                  A string representation of the object, escaped for use in a query.
     * @throws JsonProcessingException
     */
    private String getJsonQueryParamValue(Object jsonObject) throws JsonProcessingException {
        String payload = objectMapper.writeValueAsString(jsonObject);
        // The JSON text is percent-encoded under query-parameter rules before it is handed to
        // queryParam, so its quotes and braces travel inside the URL.
        return UriComponent.contextualEncode(payload, UriComponent.Type.QUERY_PARAM);
    }

    /**
     * Interprets Tely's plain-text API error messages as a WebApplicationException.
     * Unauthorized responses (403 & 401) come as a simple string rather than JSON.
     * Upon such situations, we should fail with a readable error message.
     */
    static final class TelyErrorInterceptor implements ReaderInterceptor {
        /**
         * Both messages are compared against the whole body exactly, so a reply with extra text or
         * whitespace passes through unchanged.
         */
        private static final String NO_API_LICENSE_ERROR_MESSAGE = "Tely Device API license not found!";
        private static final String UNAUTHORIZED_ERROR_MESSAGE = "Authentication failure";

        @Override
        public Object aroundReadFrom(ReaderInterceptorContext responseContext) throws IOException, WebApplicationException {
            // Only text/plain replies, with or without parameters such as a charset, are
            // inspected; JSON replies pass through untouched.
            if (MediaType.TEXT_PLAIN_TYPE.isCompatible(responseContext.getMediaType())) {
                // The body stream can be read only once, so it is buffered here for the comparison
                // and then for the later hand-off.
                byte[] responseBodyBytes = IOUtils.toByteArray(responseContext.getInputStream());
                // Decoded as UTF-8 whatever charset the reply declares.
                String responseBody = new String(responseBodyBytes, StandardCharsets.UTF_8);
                IOUtils.closeQuietly(responseContext.getInputStream());

                // Prematurely close the response and return a WebApplicationException instead,
                // if this special non-RESTful response is detected.
                if (NO_API_LICENSE_ERROR_MESSAGE.equals(responseBody)) {
                    // A missing API license maps to 403 and an authentication failure to 401, so
                    // callers see a status that matches the refusal.
                    throw new WebApplicationException(NO_API_LICENSE_ERROR_MESSAGE, Response.Status.FORBIDDEN);
                } else if (UNAUTHORIZED_ERROR_MESSAGE.equals(responseBody)) {
                    throw new WebApplicationException(UNAUTHORIZED_ERROR_MESSAGE, Response.Status.UNAUTHORIZED);
                } else {
                    // Create a new input stream to hand over to the calling JAX-RS client implementation
                    responseContext.setInputStream(new ByteArrayInputStream(responseBodyBytes));
                }
            }
            // Continues with the rebuilt stream for a text reply that is not a known error, or
            // with the untouched original stream for any other media type.
            return responseContext.proceed();
        }
    }
}
