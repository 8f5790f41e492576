/*
 * Checks the rules the per-kind dispatchers branch on, through Handlers and against Device servers
 * on free ports. All tests share one listener context. Each test starts its Device through
 * start(), which stores it in the device field so that stopDevice() stops it after every test.
 * failure() runs a command that must throw RemoteCommandException and returns the exception so its
 * message or subtype can be checked.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standin.Device;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.message.result.CalendarPushResult;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.data.message.result.RemoteResult;
import vc.bjn.catalyst.listenerservice.ListenerContext;
import vc.bjn.catalyst.listenerservice.handler.Handlers;

/**
 * The rules the dispatchers branch on, against device stand-ins.
 */
public class DispatcherRulesTest {
    private static AnnotationConfigApplicationContext context;
    private static Handlers handlers;
    private Device device;

    @BeforeClass
    public static void startListener() {
        // This 600 is expected verbatim inside the bookings that the calendar push posts.
        context = ListenerContext.start("dispatcher.tandberg.http.start_time_buffer", "600");
        handlers = ListenerContext.handlers(context);
    }

    @AfterClass
    public static void stopListener() {
        context.close();
    }

    @After
    public void stopDevice() throws Exception {
        // Stops only the Device that start() stored last. A test that calls start() twice has to
        // stop the first Device itself.
        device.stop();
    }

    private String start(String kind, String option) throws Exception {
        device = new Device(kind, "admin", "pw", option);
        // The option string is passed to the Device unchanged.
        return DeviceJobsTest.endpoint(kind, device.start(0), "pw");
    }

    private static <R extends RemoteResult> R handle(String command, String json) throws Exception {
        return handlers.handle(command, json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * fail throws AssertionError, so the return null after it only gives the method a value on
     * every path. An exception of any other type propagates and fails the test.
     */
    private static ListenerServiceException.RemoteCommandException failure(String command, String json) throws Exception {
        try {
            handle(command, json);
        } catch (ListenerServiceException.RemoteCommandException e) {
            return e;
        }
        fail(command + " should have failed");
        return null;
    }

    private static String dial(String endpoint, String address) {
        return "{\"endpoint\":" + endpoint + ",\"bridgeAddress\":\"" + address + "\"}";
    }

    /**
     * The first meeting has a +01:00 offset, a passcode and a title. The second is PRIVATE and has
     * no passcode. The push expects the first meeting's 10:00 local start to appear as 09:00Z.
     */
    private static final String MEETINGS = "[{\"meetingId\":\"111\",\"passcode\":\"22\",\"instanceId\":\"ff\",\"title\":\"Board\",\"organizer\":\"Ann\","
            + "\"startTime\":\"2026-12-17T10:00:00.000+01:00\",\"endTime\":\"2026-12-17T11:00:00.000+01:00\",\"cluster\":\"PROD\"},"
            + "{\"meetingId\":\"333\",\"title\":\"Secret\",\"organizer\":\"Bob\",\"meetingVisibility\":\"PRIVATE\","
            + "\"startTime\":\"2026-12-17T12:00:00Z\",\"endTime\":\"2026-12-17T13:00:00Z\",\"cluster\":\"PROD\"}]";

    @Test
    public void tandbergCalendarPushPostsBookingsUnlessBusy() throws Exception {
        String endpoint = start("TANDBERG_HTTP", "");
        // The device is idle, so even with forceUpdate false exactly one bookings document is
        // posted.
        CalendarPushResult result = handle("CalendarPush", "{\"endpoint\":" + endpoint + ",\"meetings\":" + MEETINGS + ",\"forceUpdate\":false}");
        assertFalse(result.isEndpointBusy());
        assertEquals(1, device.bookings.size());
        String bookings = device.bookings.get(0);
        assertTrue(bookings, bookings.contains("<Title>Board</Title>"));
        // The private meeting must appear as Private Meeting, and its own title, Secret, must not
        // reach the device.
        assertTrue(bookings, bookings.contains("Private Meeting"));
        assertFalse(bookings, bookings.contains("Secret"));
        assertTrue(bookings, bookings.contains("2026-12-17T09:00:00Z"));
        // Meeting 111 with passcode 22 is dialed as 111.22 at a host that the request itself does
        // not carry.
        assertTrue(bookings, bookings.contains("111.22@sip.bridge.example.net"));
        assertTrue(bookings, bookings.contains("600</"));
        assertTrue(bookings, bookings.contains(">256</"));

        // Once a call is up, a push with forceUpdate false reports the endpoint busy and posts
        // nothing. With forceUpdate true it posts anyway, making two bookings in all.
        handle("Invitation", dial(endpoint, "somewhere"));
        result = handle("CalendarPush", "{\"endpoint\":" + endpoint + ",\"meetings\":" + MEETINGS + ",\"forceUpdate\":false}");
        assertTrue(result.isEndpointBusy());
        assertEquals(1, device.bookings.size());
        result = handle("CalendarPush", "{\"endpoint\":" + endpoint + ",\"meetings\":" + MEETINGS + ",\"forceUpdate\":true}");
        assertFalse(result.isEndpointBusy());
        assertEquals(2, device.bookings.size());

        // Only the password changes. The refused push must fail with the HTTP 401 status text in
        // its message and must leave the bookings count at two.
        String refused = "{\"endpoint\":" + endpoint.replace("\"pw\"", "\"wrong\"") + ",\"meetings\":" + MEETINGS + ",\"forceUpdate\":true}";
        assertTrue(failure("CalendarPush", refused).getMessage().contains("401 Unauthorized"));
        assertEquals(2, device.bookings.size());
    }

    @Test
    public void dialStringFollowsTheAddressAndDialStyles() throws Exception {
        // Inserting addressStyle IP changes the dial form. By default it is bridge##id#passcode,
        // giving bridge##12345#4321. With dialStyle MEETING_ID the passcode is dropped.
        String endpoint = start("TANDBERG_HTTP", "").replace("\"username\"", "\"addressStyle\":\"IP\",\"username\"");
        String meeting = "\"meeting\":{\"meetingId\":\"12345\",\"passcode\":\"4321\"}";
        handle("Invitation", "{\"endpoint\":" + endpoint + ",\"bridgeAddress\":\"bridge\"," + meeting + "}");
        assertEquals("bridge##12345#4321", device.number);
        handle("HangUp", "{\"endpoint\":" + endpoint + "}");
        handle("Invitation", "{\"endpoint\":" + endpoint + ",\"bridgeAddress\":\"bridge\",\"dialStyle\":\"MEETING_ID\"," + meeting + "}");
        assertEquals("bridge##12345", device.number);
        handle("HangUp", "{\"endpoint\":" + endpoint + "}");
        // With no meeting, the bridge address is dialed as given, port included.
        handle("Invitation", dial(endpoint, "bridge.example.net:5061"));
        assertEquals("bridge.example.net:5061", device.number);
    }

    @Test
    public void calendarPushIsOnlyForTandberg() throws Exception {
        String endpoint = start("LIFESIZE_HTTP_ICON", "");
        // This kind must fail with this exact message even for an empty meeting list with a forced
        // update.
        assertEquals("Calendar push not supported for this endpoint type",
                failure("CalendarPush", "{\"endpoint\":" + endpoint + ",\"meetings\":[],\"forceUpdate\":true}").getMessage());
    }

    @Test
    public void tandbergOlderXmlApiAndRefusedCredentials() throws Exception {
        // With the cuil1 option the same call cycle must still work, and a wrong password must
        // surface as the AuthenticationFailed subtype.
        String endpoint = start("TANDBERG_HTTP", "cuil1");
        handle("Invitation", dial(endpoint, "bridge"));
        handle("MuteMicrophone", "{\"endpoint\":" + endpoint + ",\"shouldMute\":true}");
        CallState state = handle("CallStateQuery", "{\"endpoint\":" + endpoint + "}");
        assertTrue(state.isCallActive());
        assertTrue(state.isMicrophoneMuted());
        handle("HangUp", "{\"endpoint\":" + endpoint + "}");
        assertFalse(((CallState) handle("CallStateQuery", "{\"endpoint\":" + endpoint + "}")).isCallActive());

        String wrong = endpoint.replace("\"pw\"", "\"wrong\"");
        assertTrue(failure("CallStateQuery", "{\"endpoint\":" + wrong + "}") instanceof ListenerServiceException.AuthenticationFailed);
    }

    @Test
    public void hdxVsxReadsMuteFromTheVideoPageAndIdleHangupFails() throws Exception {
        // With the vsx option, a mute must still read back as muted. Hanging up while no call is
        // in progress must fail with the message hangup failed.
        String endpoint = start("POLYCOM_HTTP_HDX", "vsx");
        handle("MuteMicrophone", "{\"endpoint\":" + endpoint + ",\"shouldMute\":true}");
        assertTrue(((CallState) handle("CallStateQuery", "{\"endpoint\":" + endpoint + "}")).isMicrophoneMuted());
        assertEquals("hangup failed", failure("HangUp", "{\"endpoint\":" + endpoint + "}").getMessage());
    }

    @Test
    public void iconSkipsTheDialWhileInACall() throws Exception {
        String endpoint = start("LIFESIZE_HTTP_ICON", "");
        // The second Invitation arrives while the first call is up and must leave the dialed
        // number unchanged. A wrong password must still fail the state query.
        handle("Invitation", dial(endpoint, "first"));
        handle("Invitation", dial(endpoint, "second"));
        assertEquals("first", device.number);
        failure("CallStateQuery", "{\"endpoint\":" + endpoint.replace("\"pw\"", "\"wrong\"") + "}");
    }

    @Test
    public void realPresenceJoinsTheRunningConferenceAndNeedsALogin() throws Exception {
        String endpoint = start("POLYCOM_HTTP_REALPRESENCE", "");
        // For this kind the second Invitation replaces the first number. An Invitation with a
        // wrong password must fail and leave the number as it was.
        handle("Invitation", dial(endpoint, "first"));
        handle("Invitation", dial(endpoint, "second"));
        assertEquals("second", device.number);
        failure("Invitation", dial(endpoint.replace("\"pw\"", "\"wrong\""), "third"));
        assertEquals("second", device.number);
    }

    @Test
    public void telyPlainTextRefusalsBecomeErrors() throws Exception {
        String endpoint = start("TELY_HTTP", "");
        assertTrue(failure("CallStateQuery", "{\"endpoint\":" + endpoint.replace("\"pw\"", "\"wrong\"") + "}").getMessage().contains("Authentication failure"));
        // The first Device is stopped here by hand, because start() overwrites the field and
        // stopDevice() stops only the latest Device.
        device.stop();
        endpoint = start("TELY_HTTP", "nolicense");
        // With the nolicense option, both dialing and muting must fail with a message about the
        // missing license.
        assertTrue(failure("Invitation", dial(endpoint, "x")).getMessage().contains("license not found"));
        assertTrue(failure("MuteMicrophone", "{\"endpoint\":" + endpoint + ",\"shouldMute\":true}").getMessage().contains("license not found"));
    }

    @Test
    public void sshRefusedPasswordIsAnAuthenticationFailure() throws Exception {
        String endpoint = start("LIFESIZE_SSH", "");
        // For the SSH kind, a refused password must come back as the AuthenticationFailed subtype,
        // not as a plain RemoteCommandException.
        assertTrue(failure("HangUp", "{\"endpoint\":" + endpoint.replace("\"pw\"", "\"wrong\"") + "}") instanceof ListenerServiceException.AuthenticationFailed);
    }
}
