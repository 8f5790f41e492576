/*
 * Forwards a calendar push to the dispatcher chosen for the command's endpoint and reports back
 * whether the endpoint was busy. Each call looks up the dispatcher again from the shared
 * Dispatchers registry. The boolean returned by calendarPush, combined with the force flag, sets
 * the result's endpointBusy field.
 */
package vc.bjn.catalyst.listenerservice.handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.command.CalendarPush;
import vc.bjn.catalyst.data.message.result.CalendarPushResult;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatchers;

@Profile("default")
@Component public class CalendarPushHandler implements Handler<CalendarPush, CalendarPushResult> {
    private static final Logger LOGGER = LoggerFactory.getLogger( CalendarPushHandler.class);
    @Autowired private Dispatchers dispatchers;

    @Override
    public CalendarPushResult handle( CalendarPush calendarPush ) throws ListenerServiceException.RemoteCommandException,
            vc.bjn.catalyst.listenerservice.common.exceptions.ListenerServiceException.UnknownControlProtocol {
        Endpoint endpoint = calendarPush.getEndpoint();
        Dispatcher dispatcher = dispatchers.getForEndpoint( endpoint);

        LOGGER.debug( "Doing push of {} meetings to endpoint {}, force={}", calendarPush.getMeetings().size(), endpoint, calendarPush.isForceUpdate());

        // completed is the dispatcher's own report of whether the push finished; the force flag is
        // passed to it unchanged.
        boolean completed = dispatcher.calendarPush( endpoint, calendarPush.getDialStyle(), calendarPush.getMeetings(), calendarPush.isForceUpdate());

        CalendarPushResult result = new CalendarPushResult();
        // Busy is reported only for an unforced push that did not complete. completed=false with
        // force=false gives true, completed=false with force=true gives false, and completed=true
        // always gives false.
        result.setEndpointBusy( !completed && (!calendarPush.isForceUpdate()));
        return result;
    }

    @Override public Class<CalendarPush> getCommandClass() { return CalendarPush.class; }
}
