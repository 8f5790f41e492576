/*
 * Hangs up the command's endpoint through the dispatcher chosen for it and returns an empty
 * HangUpResult. Trace lines before and after the lookup show in the log how far the call got.
 */
package vc.bjn.catalyst.listenerservice.handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.command.HangUp;
import vc.bjn.catalyst.data.message.result.HangUpResult;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatchers;

@Profile("default")
@Component public class HangUpHandler implements Handler<HangUp, HangUpResult> {
    private static final Logger LOGGER = LoggerFactory.getLogger( HangUpHandler.class);
    @Autowired private Dispatchers dispatchers;

    @Override
    public HangUpResult handle( HangUp hangUp) throws ListenerServiceException.RemoteCommandException,
            vc.bjn.catalyst.listenerservice.common.exceptions.ListenerServiceException.UnknownControlProtocol {
        LOGGER.trace( "handle(hangup)");
        Endpoint endpoint = hangUp.getEndpoint();
        LOGGER.trace( "looking up dispatcher...");
        Dispatcher dispatcher = dispatchers.getForEndpoint( endpoint);
        // This is the only place in the file that records which Dispatcher implementation was
        // picked for the endpoint.
        LOGGER.trace( "Dispatching hangup using {}", dispatcher.getClass().getSimpleName());
        dispatcher.hangup( endpoint);
        // The result carries no data. Success is signalled by returning normally, while failures
        // from the lookup or the hangup leave through the declared exceptions.
        return new HangUpResult();
    }

    @Override
    public Class<HangUp> getCommandClass() { return HangUp.class; }
}
