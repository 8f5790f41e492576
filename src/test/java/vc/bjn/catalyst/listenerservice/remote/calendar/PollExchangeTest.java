/*
 * Drives PollExchange against a local calendar server that serves appointments from a JSON file
 * keyed by mailbox; the listener gets the server's URI and its credentials as settings. The poll
 * names three endpoints: one whose mailbox holds four appointments, one whose mailbox the file
 * lacks, and one with no mailbox at all. Results are keyed by endpoint id. The test expects only
 * appointments that overlap the window from LOOK_BEHIND before now to LOOK_AHEAD after now to be
 * kept.
 */
package vc.bjn.catalyst.listenerservice.remote.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standin.Exchange;
import vc.bjn.catalyst.common.enums.MeetingVisibility;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CalendarDownloadResult;
import vc.bjn.catalyst.data.message.result.PollExchangeResult;
import vc.bjn.catalyst.listenerservice.ListenerContext;

public class PollExchangeTest {
    /**
     * e3 has no calendarEmailAddress, and exactly two results are expected. So an endpoint without
     * a mailbox gets no entry, while e2, whose mailbox is unknown, gets an entry carrying an
     * error.
     */
    private static final String POLL = "{\"enterpriseId\":\"acme\",\"endpoints\":[{\"id\":\"e1\",\"calendarEmailAddress\":\"room1@corp.example\"},"
            + "{\"id\":\"e2\",\"calendarEmailAddress\":\"nobody@corp.example\"},{\"id\":\"e3\"}]}";

    /**
     * Instant.toString writes ISO-8601 text in UTC, so start and end need no zone of their own.
     * isPrivate sets the flag expected to come back as PRIVATE visibility.
     */
    private static String appointment(String subject, Instant start, Instant end, boolean isPrivate) {
        return "{\"subject\":\"" + subject + "\",\"organizer\":\"Ann\",\"start\":\"" + start + "\",\"end\":\"" + end + "\",\"private\":" + isPrivate + "}";
    }

    @Test
    public void readsEachMailboxOverTheWindow() throws Exception {
        Instant now = Instant.now();
        File calendar = File.createTempFile("calendar", ".json");
        calendar.deleteOnExit();
        // Inside runs from +2h to +3h. Straddles the start runs from −2h to −30min and so overlaps
        // the hour before now. Both are expected back. Ended before (−3h to −2h) ends before the
        // window opens, and Starts after begins at +25h, after the window closes.
        Files.write(calendar.toPath(), ("{\"room1@corp.example\":["
                + appointment("Inside", now.plus(2, ChronoUnit.HOURS), now.plus(3, ChronoUnit.HOURS), true) + ","
                + appointment("Straddles the start", now.minus(2, ChronoUnit.HOURS), now.minus(30, ChronoUnit.MINUTES), false) + ","
                + appointment("Ended before", now.minus(3, ChronoUnit.HOURS), now.minus(2, ChronoUnit.HOURS), false) + ","
                + appointment("Starts after", now.plus(25, ChronoUnit.HOURS), now.plus(26, ChronoUnit.HOURS), false) + "]}").getBytes(StandardCharsets.UTF_8));
        Exchange exchange = new Exchange("bob", "pw", "corp", calendar);
        int port = exchange.start(0);
        // The password is encrypted with the username's bytes, the same pairing the listener needs
        // in order to decrypt it.
        try (AnnotationConfigApplicationContext context = ListenerContext.start(
                "calendar.exchange.soapUri", "http://127.0.0.1:" + port + "/EWS/Exchange.asmx",
                "calendar.exchange.username", "bob",
                "calendar.exchange.password", new AesSecretKeyPasswordEncrypter().encrypt("pw", "bob".getBytes("UTF-8")),
                "calendar.exchange.domain", "corp")) {
            PollExchangeResult result = ListenerContext.handlers(context).handle("PollExchange", POLL.getBytes(StandardCharsets.UTF_8));
            assertEquals("acme", result.getEnterpriseId());
            assertEquals(2, result.getCalendarDownloadResults().size());

            CalendarDownloadResult room1 = result.getCalendarDownloadResults().get("e1");
            assertEquals(2, room1.getMeetings().size());
            // The result order is not relied on, so the meeting is picked by its title.
            Meeting inside = room1.getMeetings().get(0).getTitle().equals("Inside") ? room1.getMeetings().get(0) : room1.getMeetings().get(1);
            assertEquals(MeetingVisibility.PRIVATE, inside.getMeetingVisibility());
            assertEquals("Ann", inside.getOrganizer());
            // The comparison is in whole seconds, because both sides drop the milliseconds of now.
            assertEquals(now.plus(2, ChronoUnit.HOURS).getEpochSecond(), inside.getStartTime().getMillis() / 1000);
            assertTrue(room1.getMeetings().stream().anyMatch(m -> m.getTitle().equals("Straddles the start")));

            assertNotNull(result.getCalendarDownloadResults().get("e2").getError());
        } finally {
            exchange.stop();
        }
    }

    @Test
    public void failsWhenExchangeIsNotConfigured() throws Exception {
        // With no calendar settings the handler must throw RemoteCommandException with the
        // not-configured message. If the call returns normally, the test reaches fail.
        try (AnnotationConfigApplicationContext context = ListenerContext.start()) {
            ListenerContext.handlers(context).handle("PollExchange", POLL.getBytes(StandardCharsets.UTF_8));
            fail("PollExchange should fail without Exchange settings");
        } catch (ListenerServiceException.RemoteCommandException e) {
            assertTrue(e.getMessage().contains("Exchange is not configured"));
        }
    }
}
