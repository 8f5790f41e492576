/*
 * Routes a command, given as a name and a JSON body, to the handler whose command class has that
 * simple name. The handler is found first, because its command class is the target type for
 * decoding the body with the shared ObjectMapper. The decoded command then goes to that handler.
 * Parse and mapping errors become BadCommand carrying the raw body.
 */
package vc.bjn.catalyst.listenerservice.handler;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.message.command.RemoteCommand;
import vc.bjn.catalyst.data.message.result.RemoteResult;
import vc.bjn.catalyst.listenerservice.common.exceptions.ListenerServiceException;

@Profile("default")
@Component public class Handlers {
    private static final Logger LOGGER = LoggerFactory.getLogger( Handlers.class);
    /**
     * Holds every Handler bean in the context. Lookup walks this list in order, so if two command
     * classes share a simple name, the first one in the list wins.
     */
    @Autowired private List<Handler<?, ?>> handlers;
    @Autowired private ObjectMapper objectMapper;

    public <C extends RemoteCommand<R>, R extends RemoteResult>
    R handle(String commandName, byte[] body )
            throws ListenerServiceException.BadCommand,
            vc.bjn.catalyst.common.exceptions.ListenerServiceException.RemoteCommandException,
            ListenerServiceException.ForwardsCompatibility {
        try {
            Handler<C, R> handler = this.getCommandHandler( commandName);
            C command = objectMapper.readValue( body, handler.getCommandClass());
            LOGGER.info( "Handling {} command {}", commandName, command);
            return handler.handle( command);
        } catch( JsonParseException e ) {
            throw new ListenerServiceException.BadCommand( body, e);
        } catch( JsonMappingException e ) {
            throw new ListenerServiceException.BadCommand( body, e);
        } catch( IOException e ) {
            throw new RuntimeException( e);
        } catch( vc.bjn.catalyst.common.exceptions.ListenerServiceException.RemoteCommandException e ) {
            // Remote command failures are logged with the command name and then rethrown
            // unchanged, so callers still see the original exception.
            LOGGER.error( "Failed to handle " + commandName + " command", e);
            throw e;
        }
    }

    @SuppressWarnings("unchecked")
    public <C extends RemoteCommand<R>, R extends RemoteResult> Handler<C, R>
    getCommandHandler(String commandName ) throws ListenerServiceException.NoSuchHandler {
        for( Handler<?, ?> handler : handlers ) {
            // The match uses Class.getSimpleName, so packages are ignored: the name "Ping" selects
            // the handler whose getCommandClass returns Ping.class.
            if( commandName.equals( handler.getCommandClass().getSimpleName())) {
                return Handler.class.cast( handler);
            }
        }

        LOGGER.error( "No handler registered for command " + commandName);
        LOGGER.error( "Try defining a class like @Component public class {}Handler implements CommandHandler", commandName, commandName);
        throw new ListenerServiceException.NoSuchHandler( commandName);
    }
}
