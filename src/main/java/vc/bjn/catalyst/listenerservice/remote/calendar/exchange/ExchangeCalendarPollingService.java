/*
 * Downloads each endpoint's Exchange calendar for a time window around now and turns every
 * appointment into a Meeting. pollForUpdates opens one EWS client from ExchangeClientPool, reuses
 * it for every mailbox in the list and closes it when the loop ends. toMeeting maps a single
 * appointment. Failures are kept per endpoint in that endpoint's CalendarDownloadResult, so one
 * unreadable mailbox does not stop the rest.
 */
package vc.bjn.catalyst.listenerservice.remote.calendar.exchange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.Sensitivity;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.item.Appointment;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.search.CalendarView;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

import vc.bjn.catalyst.common.enums.MeetingVisibility;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CalendarDownloadResult;
import vc.bjn.catalyst.listenerservice.config.exchange.ExchangeClientPool;
import vc.bjn.catalyst.remote.calendar.CalendarDownloadService;

/**
 * Reads the calendars of endpoints from the Exchange server, over the window CalendarDownloadService
 * names around now.
 */
@Service
@Profile("default")
public class ExchangeCalendarPollingService implements CalendarDownloadService {
	private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeCalendarPollingService.class);

	/**
	 * This is absent when calendar.exchange.soapUri is not set, since the pool bean exists only
	 * then. pollForUpdates checks for that before doing any work.
	 */
	@Autowired(required = false)
	private ExchangeClientPool exchangeClientPool;

	/**
	 * Keyed by endpoint id, for each endpoint with a calendar mailbox. A mailbox that can't be read
	 * gets its error, and the others still get their meetings.
	 */
	public Map<String, CalendarDownloadResult> pollForUpdates(List<Endpoint> endpoints) throws ListenerServiceException.RemoteCommandException {
		if (exchangeClientPool == null) {
			throw new ListenerServiceException.RemoteCommandException((Endpoint) null, "Exchange is not configured on this listener; see the calendar.exchange settings.");
		}
		// now is read once, so both ends of the window are measured from the same instant.
		DateTime now = DateTime.now();
		CalendarView window = new CalendarView(now.minus(LOOK_BEHIND).toDate(), now.plus(LOOK_AHEAD).toDate());
		Map<String, CalendarDownloadResult> results = new HashMap<>();
		// try-with-resources closes the client even when the loop throws. Failures for each
		// endpoint are caught inside the loop, so the loop as a whole keeps going.
		try (ExchangeService service = exchangeClientPool.getClient()) {
			for (Endpoint endpoint : endpoints) {
				// An endpoint without a calendar address gets no entry in the map at all. A failed
				// read, by contrast, still gets an entry that carries the error.
				if (endpoint.getCalendarEmailAddress() == null) {
					continue;
				}
				CalendarDownloadResult result = new CalendarDownloadResult();
				try {
					FolderId calendar = new FolderId(WellKnownFolderName.Calendar, new Mailbox(endpoint.getCalendarEmailAddress()));
					List<Meeting> meetings = new ArrayList<>();
					// Any exception from the lookup or from toMeeting lands in the catch below. So
					// one appointment that can't be converted leaves the whole mailbox with an
					// error and no meetings.
					for (Appointment appointment : service.findAppointments(calendar, window).getItems()) {
						meetings.add(toMeeting(appointment));
					}
					result.setMeetings(meetings);
				} catch (Exception e) {
					LOGGER.error("Unable to read the calendar of {}", endpoint.getCalendarEmailAddress(), e);
					// Only the message goes into the result; the stack trace goes only to the log.
					result.setError(e.getMessage());
				}
				// Results are keyed by endpoint id, so two endpoints with the same id leave only
				// the later result.
				results.put(endpoint.getId(), result);
			}
		}
		return results;
	}

	private Meeting toMeeting(Appointment appointment) throws Exception {
		Meeting meeting = new Meeting();
		meeting.setTitle(appointment.getSubject());
		// An appointment without an organizer gets a null organizer rather than failing the
		// mailbox.
		meeting.setOrganizer(appointment.getOrganizer() == null ? null : appointment.getOrganizer().getName());
		meeting.setStartTime(new DateTime(appointment.getStart()));
		meeting.setEndTime(new DateTime(appointment.getEnd()));
		// Only Sensitivity.Private hides the meeting; every other sensitivity value maps to
		// VISIBLE.
		meeting.setMeetingVisibility(appointment.getSensitivity() == Sensitivity.Private ? MeetingVisibility.PRIVATE : MeetingVisibility.VISIBLE);
		return meeting;
	}
}
