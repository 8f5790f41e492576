/*
 * Checks which meeting fields each privacy mode's filter keeps. meeting() builds one fully filled
 * meeting. filtered() creates the mode's filter class through its no-argument constructor and runs
 * it on a one-element list. The tests then compare the fields that come back: PRIVATE is expected
 * to keep only the start, end and organizer and to leave its input untouched, and REDACTED to
 * clear only the title.
 */
package vc.bjn.catalyst.common.enums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;

import vc.bjn.catalyst.data.entity.Meeting;

public class EndpointMeetingPrivacyModeTest {

    private static Meeting meeting() {
        Meeting meeting = new Meeting();
        meeting.setMeetingId("12345");
        meeting.setPasscode("9876");
        meeting.setTitle("Budget review");
        meeting.setOrganizer("Alice");
        meeting.setStartTime(new DateTime(2026, 12, 17, 10, 0));
        meeting.setEndTime(new DateTime(2026, 12, 17, 11, 0));
        return meeting;
    }

    private static Meeting filtered(EndpointMeetingPrivacyMode mode, Meeting meeting) throws Exception {
        // The filter class needs an accessible no-argument constructor; without one, reflection
        // throws here before any assertion is reached.
        List<Meeting> result = mode.getFilterClass().getDeclaredConstructor().newInstance().filter(Collections.singletonList(meeting));
        // The filter must neither drop nor add meetings, so any count other than one fails before
        // a field is compared.
        assertEquals(1, result.size());
        return result.get(0);
    }

    @Test
    public void privateKeepsOnlyTimesAndOrganizer() throws Exception {
        Meeting original = meeting();
        Meeting meeting = filtered(EndpointMeetingPrivacyMode.PRIVATE, original);
        assertEquals(original.getStartTime(), meeting.getStartTime());
        assertEquals(original.getEndTime(), meeting.getEndTime());
        assertEquals("Alice", meeting.getOrganizer());
        assertNull(meeting.getTitle());
        assertNull(meeting.getMeetingId());
        assertNull(meeting.getPasscode());
        assertEquals("the original is left as it was", "Budget review", original.getTitle());
    }

    @Test
    public void redactedRemovesOnlyTheSubject() throws Exception {
        Meeting meeting = filtered(EndpointMeetingPrivacyMode.REDACTED, meeting());
        assertNull(meeting.getTitle());
        assertEquals("12345", meeting.getMeetingId());
        assertEquals("9876", meeting.getPasscode());
        assertEquals("Alice", meeting.getOrganizer());
        assertEquals(new DateTime(2026, 12, 17, 11, 0), meeting.getEndTime());
    }
}
