/*
 * Tests whether an endpoint is reachable by opening a socket connection to it and reports the
 * outcome as the pingable flag. No dispatcher is used.
 */
package vc.bjn.catalyst.listenerservice.handler;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.message.command.Ping;
import vc.bjn.catalyst.data.message.result.PingResult;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.SocketConnection;

@Profile("default")
@Component public class PingHandler implements Handler<Ping, PingResult> {
    private static final Logger LOGGER = LoggerFactory.getLogger( PingHandler.class);

    @Override
    public PingResult handle( Ping command ) {
        PingResult result = new PingResult();

        // Try-with-resources closes the socket whether or not open succeeded, so no probe
        // connection is left open.
        try(SocketConnection socket = new SocketConnection()) {
            socket.open( command.getEndpoint());
            result.setPingable( socket.isConnected());
        }
        catch (IOException e) {
            // An IOException from opening or closing counts as offline rather than failing the
            // command, which is why handle declares no checked exceptions.
            result.setPingable( false);
        }

        LOGGER.info( "{} is {}", command.getEndpoint().getName(), result.isPingable() ? "online" : "offline");
        return result;
    }

    @Override
    public Class<Ping> getCommandClass() { return Ping.class; }
}
