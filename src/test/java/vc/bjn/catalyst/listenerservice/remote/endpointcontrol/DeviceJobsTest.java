/*
 * Runs one full call cycle per control-protocol kind through Handlers. JUnit's Parameterized
 * runner makes one instance per kind, while the static context is started once and shared. Each
 * run starts a Device of its kind on a free port. It then dials, mutes, reads the call state,
 * unmutes, hangs up and dials again, checking the Device's recorded state after each step.
 * handle() and endpoint() are package-visible and are reused by DispatcherRulesTest.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standin.Device;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.data.message.result.RemoteResult;
import vc.bjn.catalyst.listenerservice.ListenerContext;
import vc.bjn.catalyst.listenerservice.handler.Handlers;

/**
 * Each endpoint job through the listener's Handlers, against a device stand-in of each kind.
 */
@RunWith(Parameterized.class)
public class DeviceJobsTest {
    private static AnnotationConfigApplicationContext context;
    private static Handlers handlers;

    @Parameters(name = "{0}")
    public static Collection<Object[]> kinds() {
        // Each row is the single constructor argument for one run, and the name pattern {0} labels
        // that run with its kind.
        return Arrays.asList(new Object[][] {{"TANDBERG_HTTP"}, {"POLYCOM_HTTP_HDX"}, {"POLYCOM_HTTP_REALPRESENCE"},
                {"LIFESIZE_HTTP_ICON"}, {"TELY_HTTP"}, {"LIFESIZE_SSH"}});
    }

    private final String kind;

    public DeviceJobsTest(String kind) {
        this.kind = kind;
    }

    @BeforeClass
    public static void startListener() {
        context = ListenerContext.start();
        handlers = ListenerContext.handlers(context);
    }

    @AfterClass
    public static void stopListener() {
        context.close();
    }

    /**
     * The result type is inferred from the caller's assignment, so expecting the wrong result type
     * surfaces as a ClassCastException at the call site.
     */
    static <R extends RemoteResult> R handle(String command, String json) throws Exception {
        return handlers.handle(command, json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Only kind, port and password vary. The id, name, loopback address, SIP signaling and the
     * username admin are fixed.
     */
    static String endpoint(String kind, int port, String password) {
        return "{\"id\":\"e1\",\"name\":\"room\",\"ipAddress\":\"127.0.0.1\",\"port\":" + port + ",\"controlProtocol\":\"" + kind
                + "\",\"signalingProtocol\":\"SIP\",\"username\":\"admin\",\"password\":\"" + password + "\"}";
    }

    @Test
    public void invitationCallStateMuteAndHangUp() throws Exception {
        Device device = new Device(kind, "admin", "pw", "");
        // start(0) binds a free port and returns it, and the endpoint JSON then points at that
        // port.
        String endpoint = endpoint(kind, device.start(0), "pw");
        try {
            handle("Invitation", "{\"endpoint\":" + endpoint + ",\"bridgeAddress\":\"bridge.example.net\","
                    + "\"meeting\":{\"meetingId\":\"12345\",\"passcode\":\"4321\",\"cluster\":\"PROD\"}}");
            assertTrue(device.inCall);
            // With meeting id 12345 and passcode 4321, the dial string is 12345.4321. Every kind
            // except TELY_HTTP also appends @ and the bridge address.
            assertEquals(kind.equals("TELY_HTTP") ? "12345.4321" : "12345.4321@bridge.example.net", device.number);

            handle("MuteMicrophone", "{\"endpoint\":" + endpoint + ",\"shouldMute\":true}");
            assertTrue(device.muted);
            CallState state = handle("CallStateQuery", "{\"endpoint\":" + endpoint + "}");
            assertTrue(state.isCallActive());
            assertTrue(state.isMicrophoneMuted());

            handle("MuteMicrophone", "{\"endpoint\":" + endpoint + ",\"shouldMute\":false}");
            assertFalse(device.muted);
            handle("HangUp", "{\"endpoint\":" + endpoint + "}");
            assertFalse(device.inCall);
            state = handle("CallStateQuery", "{\"endpoint\":" + endpoint + "}");
            assertFalse(state.isCallActive());
            assertFalse(state.isMicrophoneMuted());

            // With no meeting given, the dial string is just the bridge address.
            handle("Invitation", "{\"endpoint\":" + endpoint + ",\"bridgeAddress\":\"bridge.example.net\"}");
            assertEquals("bridge.example.net", device.number);
        } finally {
            device.stop();
        }
    }
}
