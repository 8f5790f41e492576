/*
 * Sets an endpoint's microphone mute state through the dispatcher chosen for that endpoint, then
 * returns an empty MuteMicrophoneResult.
 */
package vc.bjn.catalyst.listenerservice.handler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.command.MuteMicrophone;
import vc.bjn.catalyst.data.message.result.MuteMicrophoneResult;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatchers;

@Profile("default")
@Component public class MicrophoneMuteHandler implements Handler<MuteMicrophone, MuteMicrophoneResult> {
    @Autowired private Dispatchers dispatchers;

    @Override
    public MuteMicrophoneResult handle( MuteMicrophone command ) throws ListenerServiceException.RemoteCommandException,
            vc.bjn.catalyst.listenerservice.common.exceptions.ListenerServiceException.UnknownControlProtocol {
        final Endpoint endpoint = command.getEndpoint();
        final Dispatcher dispatcher = dispatchers.getForEndpoint( endpoint);
        // The command carries the desired state, so one command type both mutes and unmutes. The
        // dispatcher is given the target value rather than asked to toggle.
        dispatcher.setMicrophoneMuted( endpoint, command.getShouldMute());
        // The result carries nothing. Failures show up only as the declared exceptions from the
        // lookup or from the dispatcher call.
        return new MuteMicrophoneResult();
    }

    @Override
    public Class<MuteMicrophone> getCommandClass() { return MuteMicrophone.class; }
}
