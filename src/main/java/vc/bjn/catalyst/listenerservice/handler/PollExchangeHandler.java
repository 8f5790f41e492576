/*
 * Asks the Exchange calendar polling service for updates on the command's endpoints. The returned
 * download results are put into the reply along with the command's enterprise id.
 */
package vc.bjn.catalyst.listenerservice.handler;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.message.command.PollExchange;
import vc.bjn.catalyst.data.message.result.CalendarDownloadResult;
import vc.bjn.catalyst.data.message.result.PollExchangeResult;
import vc.bjn.catalyst.listenerservice.remote.calendar.exchange.ExchangeCalendarPollingService;

@Profile("default")
@Component public class PollExchangeHandler implements Handler<PollExchange, PollExchangeResult> {
    @Autowired private ExchangeCalendarPollingService exchangeCalendarPollingService;

    @Override
    public PollExchangeResult handle( PollExchange command ) throws ListenerServiceException.RemoteCommandException {
        PollExchangeResult result = new PollExchangeResult();
        // The enterprise id is copied from the command into the reply and plays no part in the
        // poll itself.
        result.setEnterpriseId( command.getEnterpriseId());
        // The map goes into the result unchanged; what its String keys identify is decided by the
        // polling service.
        Map<String, CalendarDownloadResult> calendarEvents = exchangeCalendarPollingService.pollForUpdates( command.getEndpoints());
        result.setCalendarDownloadResults( calendarEvents);
        return result;
    }

    @Override
    public Class<PollExchange> getCommandClass() { return PollExchange.class; }
}
