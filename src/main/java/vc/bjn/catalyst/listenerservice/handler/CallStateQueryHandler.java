/*
 * Answers a call-state query by choosing the dispatcher for the command's endpoint and returning
 * that dispatcher's call state.
 */
package vc.bjn.catalyst.listenerservice.handler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.command.CallStateQuery;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatchers;

@Profile("default")
@Component public class CallStateQueryHandler implements Handler<CallStateQuery, CallState> {
    @Autowired private Dispatchers dispatchers;

    @Override
    public CallState handle( CallStateQuery command) throws ListenerServiceException.RemoteCommandException,
            vc.bjn.catalyst.listenerservice.common.exceptions.ListenerServiceException.UnknownControlProtocol {
        final Endpoint endpoint = command.getEndpoint();
        // Neither the lookup nor the query catches anything here, so UnknownControlProtocol or
        // RemoteCommandException leaves handle and goes straight to the caller.
        final Dispatcher dispatcher = dispatchers.getForEndpoint( endpoint);
        // The CallState from the dispatcher becomes the command's result as is, with no fields
        // added or checked.
        return dispatcher.getCallState( endpoint);
    }

    @Override public Class<CallStateQuery> getCommandClass() { return CallStateQuery.class; }
}
