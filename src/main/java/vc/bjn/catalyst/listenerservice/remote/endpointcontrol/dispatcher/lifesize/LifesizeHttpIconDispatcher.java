/*
 * Drives a device over HTTP by posting JSON commands to a per-session REST path. Each public
 * operation opens its own Jersey client in try-with-resources. It then gets a session id with a
 * GET to rest/new, which carries an "LSBasic" Authorization header built from the endpoint's
 * username and decrypted password. Commands are posted as a {call, params} map to
 * rest/request/<session>/<command>. dial gets one session up front and reuses it for both the
 * active-call check and the dial request, while hangup and setMicrophoneMuted each open a fresh
 * session through the two-argument getTargetWithSession. Transport and HTTP failures are wrapped
 * in RemoteCommandException.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.lifesize;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;

import org.glassfish.jersey.client.AutoClosableClient;
import org.glassfish.jersey.client.AutoClosableClientImpl;
import org.glassfish.jersey.internal.util.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.config.PasswordDecryptionService;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.WebTargetFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.DialStringGenerator;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;

/**
 * HTTP dispatcher for Lifesize Icon devices
 */
@Component
@Profile("default")
public class LifesizeHttpIconDispatcher extends AbstractHttpDispatcher<LifeSizeIconEndpointState> implements Dispatcher {

    /**
     * Each command name is used twice: as the "call" value in the JSON body and as the last URL
     * path segment after the session id.
     */
    private static final String COMMAND_DIAL = "Conf_dialCall";
    private static final String COMMAND_HANGUP = "Conf_terminateConferenceCalls";
    private static final String COMMAND_ISCALLACTIVE = "Conf_getNumConnectedCalls";
    /**
     * Outer JSON body keys: the command name goes under "call" and its argument map under
     * "params".
     */
    private static final String REQUEST_ENTITY_CALL = "call";
    private static final String REQUEST_ENTITY_PARAMS = "params";

    private static final String COMMAND_MUTE_MIC = "Audio_mute";
    private static final String COMMAND_UNMUTE_MIC = "Audio_unmute";
    private static final String COMMAND_ISMICMUTED = "Audio_getMuteState";

    @Autowired
    private DialStringGenerator dialStringGenerator;

    @Autowired
    private WebTargetFactory webTargetFactory;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private PasswordDecryptionService decrypter;

    /**
     * Dials only when the device reports no connected calls; if a call is already up, nothing is
     * posted and no error is raised. One session from fetchEndpointState serves both the check and
     * the dial request, so only one rest/new round trip is made.
     */
    @Override
    public void dial(Endpoint endpoint, String bridgeAddress) throws ListenerServiceException.RemoteCommandException {
        try (AutoClosableClient client = new AutoClosableClientImpl(webTargetFactory.getRawClient())) {
            final LifeSizeIconEndpointState endpointState = fetchEndpointState(endpoint, client);
            if (!isCallActive(endpoint, client, endpointState)) {
                Map<String, Object> requestEntity = new HashMap<>();
                requestEntity.put(REQUEST_ENTITY_CALL, COMMAND_DIAL);
                Map<String, Object> requestEntityParams = new HashMap<>();
                requestEntityParams.put("bitrate", "0");
                requestEntityParams.put("confUid", "");
                requestEntityParams.put("from", "");
                requestEntityParams.put("name", "");
                requestEntityParams.put("number", bridgeAddress);
                // The protocol field is picked by SignalingProtocol.getForEndpoint from the three
                // options: an empty string, "h323" or "sip".
                requestEntityParams.put("protocol", SignalingProtocol.getForEndpoint(endpoint, "", "h323", "sip"));
                requestEntityParams.put("transId", "");
                requestEntityParams.put("type", "video");
                requestEntity.put(REQUEST_ENTITY_PARAMS, requestEntityParams);
                //@formatter:off
                try {
                    // The reply body is not read, so the Response is closed right away to release
                    // its connection.
                    getTargetWithSession(client, endpoint, endpointState.sessionId)
                            .path(COMMAND_DIAL)
                            .request()
                            .post(Entity.json(requestEntity))
                            .close();
                } catch (ProcessingException | WebApplicationException e) {
                    throw new ListenerServiceException.RemoteCommandException(endpoint, e);
                }
            }
        }
    }

    /**
     * Sends the terminate command with an empty confUid and does no prior call-state check. The
     * two-argument getTargetWithSession opens a new session for this request alone.
     */
    @Override
    public void hangup(Endpoint endpoint) throws ListenerServiceException.RemoteCommandException {
        try (AutoClosableClient client = new AutoClosableClientImpl(webTargetFactory.getRawClient())) {
            Map<String, Object> requestEntity = new HashMap<>();
            requestEntity.put(REQUEST_ENTITY_CALL, COMMAND_HANGUP);
            Map<String, Object> requestEntityParams = new HashMap<>();
            requestEntityParams.put("confUid", "");
            requestEntity.put(REQUEST_ENTITY_PARAMS, requestEntityParams);
            //@formatter:off
            try {
                getTargetWithSession(client, endpoint)
                    .path(COMMAND_HANGUP)
                    .request()
                    .post(Entity.json(requestEntity))
                    .close();
            } catch (ProcessingException | WebApplicationException e) {
                throw new ListenerServiceException.RemoteCommandException(endpoint, e);
            }
        }
    }

    /**
     * The state object holds only a freshly requested session id, so every call here creates a new
     * session on the device.
     */
    @Override
    public LifeSizeIconEndpointState fetchEndpointState(Endpoint endpoint, Client client) throws ListenerServiceException.RemoteCommandException {
        LifeSizeIconEndpointState state = new LifeSizeIconEndpointState();
        state.sessionId = requestSessionId(client, endpoint);
        return state;
    }

    /**
     * Posts the query with an empty params map and reads the numeric "total" field of the reply.
     * For example, total 1 gives true and total 0 gives false.
     */
    @Override
    public boolean isCallActive(Endpoint endpoint, Client client, LifeSizeIconEndpointState state) throws ListenerServiceException.RemoteCommandException {
        Map<String, Object> requestEntity = new HashMap<>();
        requestEntity.put(REQUEST_ENTITY_CALL, COMMAND_ISCALLACTIVE);
        requestEntity.put(REQUEST_ENTITY_PARAMS, new HashMap<>());
        JsonNode response;
        //@formatter:off
        try {
            response = getTargetWithSession(client, endpoint, state.sessionId)
                .path(COMMAND_ISCALLACTIVE)
                .request()
                .post(Entity.json(requestEntity), JsonNode.class);
        } catch (ProcessingException | WebApplicationException e) {
            throw new ListenerServiceException.RemoteCommandException(endpoint, e);
        }
        return 0 != response.get("total").asInt();
    }

    /**
     * Any "state" text other than exactly "unmuted" counts as muted; for example, "muted" gives
     * true.
     */
    @Override
    public boolean isMicrophoneMuted(Endpoint endpoint, Client client, LifeSizeIconEndpointState state) throws ListenerServiceException.RemoteCommandException {
        Map<String, Object> requestEntity = new HashMap<>();
        requestEntity.put(REQUEST_ENTITY_CALL, COMMAND_ISMICMUTED);
        requestEntity.put(REQUEST_ENTITY_PARAMS, new HashMap<>());
        JsonNode response;
        //@formatter:off
        try {
            response = getTargetWithSession(client, endpoint, state.sessionId)
                .path(COMMAND_ISMICMUTED)
                .request()
                .post(Entity.json(requestEntity), JsonNode.class);
        } catch (ProcessingException | WebApplicationException e) {
            throw new ListenerServiceException.RemoteCommandException(endpoint, e);
        }
        return !("unmuted".equals(response.get("state").textValue()));
    }

    /**
     * Chooses the mute or unmute command. The same string is used for both the body's "call" value
     * and the path segment, so the two always agree.
     */
    @Override
    public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute) throws ListenerServiceException.RemoteCommandException {
        try (AutoClosableClient client = new AutoClosableClientImpl(webTargetFactory.getRawClient())) {
            Map<String, Object> requestEntity = new HashMap<>();
            String command = shouldMute ? COMMAND_MUTE_MIC : COMMAND_UNMUTE_MIC;
            requestEntity.put(REQUEST_ENTITY_CALL, command);
            Map<String, Object> requestEntityParams = new HashMap<>();
            // Only the mute request carries "inChoice": "all"; unmute posts an empty params map.
            if (shouldMute)
                requestEntityParams.put("inChoice", "all");
            requestEntity.put(REQUEST_ENTITY_PARAMS, requestEntityParams);
            //@formatter:off
            try {
                // Reading the reply as String makes an error status throw WebApplicationException.
                getTargetWithSession(client, endpoint)
                    .path(command)
                    .request()
                    .post(Entity.json(requestEntity), String.class);
            } catch (ProcessingException | WebApplicationException e) {
                throw new ListenerServiceException.RemoteCommandException(endpoint, e);
            }
        }
    }

    /**
     * Requests a new session and then builds the target with it, which adds one rest/new request
     * before every command sent this way.
     */
    private WebTarget getTargetWithSession(Client client, Endpoint endpoint) throws ListenerServiceException.RemoteCommandException {
        String sessionId = requestSessionId(client, endpoint);
        return getTargetWithSession(client, endpoint, sessionId);
    }

    /**
     * Builds <endpoint base>/rest/request/<sessionId>; the caller appends the command name as the
     * final segment.
     */
    private WebTarget getTargetWithSession(Client client, Endpoint endpoint, String sessionId) {
        return webTargetFactory
                .forEndpoint(client, endpoint)
                .path("rest/request")
                .path(sessionId);
    }

    /**
     * The header is "LSBasic " followed by Base64 of "username:password", for example "LSBasic " +
     * Base64("admin:pw"). A decryption failure becomes RemoteCommandException before any request
     * is sent. The session id is the text of the reply's "session" field.
     */
    private String requestSessionId(Client client, Endpoint endpoint) throws ListenerServiceException.RemoteCommandException {
        String authHeaderValue = null;
        try {
            authHeaderValue = "LSBasic " + Base64.encodeAsString(endpoint.getUsername() + ":" + decrypter.decryptPassword(endpoint));
        } catch (EncryptionException e) {
            throw new ListenerServiceException.RemoteCommandException(endpoint, e);
        }
        JsonNode response;
        //@formatter:off
        try {
            response = webTargetFactory
                .forEndpoint(client, endpoint)
                .path("rest/new")
                .request()
                .header("Authorization", authHeaderValue)
                .get(JsonNode.class);
        } catch (ProcessingException | WebApplicationException e) {
            throw new ListenerServiceException.RemoteCommandException(endpoint, e);
        }
        return response.get("session").textValue();
    }

    /**
     * Key under which this dispatcher is selected for endpoints using the HTTP Icon control
     * protocol.
     */
    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.LIFESIZE_HTTP_ICON;
    }
}
