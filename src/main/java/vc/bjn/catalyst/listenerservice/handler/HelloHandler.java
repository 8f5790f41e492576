/*
 * Answers a hello request with a HelloResult that holds the request's own timestamp and the
 * current build version string; no endpoint or dispatcher is involved.
 */
package vc.bjn.catalyst.listenerservice.handler;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.BuildVersion;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.message.command.HelloRequest;
import vc.bjn.catalyst.data.message.result.HelloResult;

@Profile("default")
@Component public class HelloHandler implements Handler<HelloRequest, HelloResult> {

    @Override
    public HelloResult handle( HelloRequest command ) throws ListenerServiceException.RemoteCommandException {
        // The timestamp is echoed back unchanged rather than replaced with local time, so the
        // sender gets its own value back.
        return new HelloResult( command.getTimestamp(), BuildVersion.get().toString());
    }

    @Override
    public Class<HelloRequest> getCommandClass() { return HelloRequest.class; }
}
