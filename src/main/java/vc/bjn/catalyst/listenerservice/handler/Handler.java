/*
 * Contract each command handler meets: handle maps a decoded command to its typed result, and
 * getCommandClass supplies the class that Handlers matches by simple name and deserializes into.
 */
package vc.bjn.catalyst.listenerservice.handler;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.message.command.RemoteCommand;
import vc.bjn.catalyst.data.message.result.RemoteResult;

public interface Handler<T extends RemoteCommand<R>, R extends RemoteResult> {
    R handle(T command) throws ListenerServiceException.RemoteCommandException,
            vc.bjn.catalyst.listenerservice.common.exceptions.ListenerServiceException.UnknownControlProtocol;

    Class<T> getCommandClass();
}
