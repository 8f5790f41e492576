/*
 * Controls a device by sending text commands over SSH. Each public operation gets a new
 * SSHConnection from the provider, opens it for the endpoint, runs its commands in order and
 * closes it through try-with-resources. getCallState runs both of its status queries over a single
 * connection. Only the output of the last command in a batch is returned, and status checks read
 * that output by substring match. IO failures and an unconnected session are turned into
 * RemoteCommandException.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.lifesize;

import java.io.IOException;
import java.text.MessageFormat;

import javax.inject.Provider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.SSHConnection;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractDispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.DialStringGenerator;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;

/**
 * Native SSH dispatcher for Lifesize endpoints
 */
@Component
@Profile("default")
public class LifesizeNativeSshDispatcher extends AbstractDispatcher implements Dispatcher {
    private static final String WAKEUP_COMMAND = "control wakeup";
    private static final String DIAL_COMMAND_PATTERN = "control call dial -p {1} {0}";
    private static final String HANGUP_COMMAND = "control call hangup -a";
    private static final String STATUS_COMMAND = "status call active";
    private static final String GET_MUTE_COMMAND = "get audio mute";
    private static final String MUTE_COMMAND = "set audio mute on";
    private static final String UNMUTE_COMMAND = "set audio mute off";

    /**
     * Substring searched for in the status command's output; any occurrence counts as an active
     * call.
     */
    private static final String RESPONSE_CALLACTIVE = "Connected";

    @Autowired
    private DialStringGenerator dialStringGenerator;

    @Autowired
    private Provider<SSHConnection> sshConnectionProvider;

    /**
     * The protocol is chosen by SignalingProtocol.getForEndpoint from "auto", "h323" and "sip".
     * The wakeup command is sent first on the same connection, so the dial goes out after it.
     */
    @Override
    public void dial(Endpoint endpoint, String number) throws ListenerServiceException.RemoteCommandException {
        String signalingProtocol = SignalingProtocol.getForEndpoint(endpoint, "auto", "h323", "sip");
        String command = MessageFormat.format(DIAL_COMMAND_PATTERN, number, signalingProtocol);
        sendCommands(endpoint, WAKEUP_COMMAND, command);
    }

    @Override
    public void hangup(Endpoint endpoint) throws ListenerServiceException.RemoteCommandException {
        sendCommands(endpoint, HANGUP_COMMAND);
    }

    /**
     * Opens one connection and runs both queries over it. An IOException from opening or closing
     * the connection is wrapped in RemoteCommandException.
     */
    @Override
    public CallState getCallState(Endpoint endpoint) throws ListenerServiceException.RemoteCommandException {
        try (SSHConnection connection = sshConnectionProvider.get()) {
            connection.open(endpoint);
            CallState callState = new CallState();
            callState.setCallActive(isCallActive(endpoint, connection));
            callState.setMicrophoneMuted(isMicrophoneMuted(endpoint, connection));
            return callState;
        } catch (IOException e) {
            throw new ListenerServiceException.RemoteCommandException(endpoint, e);
        }
    }

    public boolean isCallActive(Endpoint endpoint, SSHConnection connection) throws ListenerServiceException.RemoteCommandException {
        String response = sendCommands(endpoint, connection, STATUS_COMMAND);
        return response.contains(RESPONSE_CALLACTIVE);
    }

    /**
     * Any output containing the substring "on" is treated as muted.
     */
    public boolean isMicrophoneMuted(Endpoint endpoint, SSHConnection connection) throws ListenerServiceException.RemoteCommandException {
        String response = sendCommands(endpoint, connection, GET_MUTE_COMMAND);
        return response.contains("on");
    }

    @Override
    public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute) throws ListenerServiceException.RemoteCommandException {
        sendCommands(endpoint, shouldMute ? MUTE_COMMAND : UNMUTE_COMMAND);
    }

    /*
        HELPERS
        ==================
     */

    private String sendCommands(Endpoint endpoint, String... commands) throws ListenerServiceException.RemoteCommandException {
        // Each call gets its own connection from the provider and closes it on return, so separate
        // calls share no SSH session.
        try (SSHConnection connection = sshConnectionProvider.get()) {
            connection.open(endpoint);
            return sendCommands(endpoint, connection, commands);
        } catch (IOException e) {
            throw new ListenerServiceException.RemoteCommandException(endpoint, e);
        }
    }

    /**
     * Fails before sending anything if the connection is not up. Commands run in order, but only
     * the last output is kept; with no commands the result is null.
     */
    private String sendCommands(Endpoint endpoint, SSHConnection connection, String... commands) throws ListenerServiceException.RemoteCommandException {
        try {
            if (!connection.isConnected())
                throw new ListenerServiceException.RemoteCommandException(endpoint, "ssh failed to connect!");
            String lastResult = null;
            for (String command : commands) {
                lastResult = connection.call(command);
            }
            return lastResult;
        } catch (IOException e) {
            throw new ListenerServiceException.RemoteCommandException(endpoint, e);
        }
    }

    @Override
    public ControlProtocol getControlProtocol() {
        // Key under which this dispatcher is selected for endpoints using SSH control.
        return ControlProtocol.LIFESIZE_SSH;
    }
}
