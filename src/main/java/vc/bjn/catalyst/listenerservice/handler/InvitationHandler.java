/*
 * Puts an endpoint into a call through the dispatcher chosen for it. If the invitation has a
 * meeting, the endpoint dials the bridge address and joins that meeting. Otherwise it only dials
 * the bridge address. An empty InvitationResult is returned once the dispatcher call returns
 * normally.
 */
package vc.bjn.catalyst.listenerservice.handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.command.Invitation;
import vc.bjn.catalyst.data.message.result.InvitationResult;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatchers;

@Profile("default")
@Component public class InvitationHandler implements Handler<Invitation, InvitationResult> {
    private static final Logger LOGGER = LoggerFactory.getLogger( InvitationHandler.class);
    @Autowired private Dispatchers dispatchers;

    @Override
    public InvitationResult handle( Invitation invitation) throws ListenerServiceException.RemoteCommandException,
            vc.bjn.catalyst.listenerservice.common.exceptions.ListenerServiceException.UnknownControlProtocol {
        LOGGER.trace( "handle(invitation)");
        Endpoint endpoint = invitation.getEndpoint();
        LOGGER.trace( "looking up dispatcher...");
        // The lookup comes before any dialing, so an endpoint without a matching dispatcher fails
        // before any dial is sent.
        Dispatcher dispatcher = dispatchers.getForEndpoint( endpoint);
        LOGGER.trace( "Dispatching invitation using {}", dispatcher.getClass().getSimpleName());

        // A null meeting selects the plain dial branch, and there the invitation's dial style is
        // ignored. With a meeting present, the dial style is passed through to dialAndJoin.
        if( invitation.getMeeting() != null ) {
            dispatcher.dialAndJoin( endpoint, invitation.getBridgeAddress(), invitation.getMeeting(), invitation.getDialStyle());
        } else {
            dispatcher.dial( endpoint, invitation.getBridgeAddress());
        }

        return new InvitationResult();
    }

    @Override
    public Class<Invitation> getCommandClass() { return Invitation.class; }
}
