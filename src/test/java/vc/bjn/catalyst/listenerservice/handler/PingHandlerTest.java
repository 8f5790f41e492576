/*
 * Checks that Ping reports an endpoint as pingable only while something accepts TCP connections on
 * its port, using a server socket on the loopback address.
 */
package vc.bjn.catalyst.listenerservice.handler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.data.message.result.PingResult;
import vc.bjn.catalyst.listenerservice.ListenerContext;

public class PingHandlerTest {

    private static boolean ping(Handlers handlers, int port) throws Exception {
        String json = "{\"endpoint\":{\"name\":\"room\",\"ipAddress\":\"127.0.0.1\",\"port\":" + port + "}}";
        PingResult result = handlers.handle("Ping", json.getBytes(StandardCharsets.UTF_8));
        return result.isPingable();
    }

    @Test
    public void pingableOnlyWhenThePortAcceptsAConnection() throws Exception {
        try (AnnotationConfigApplicationContext context = ListenerContext.start()) {
            Handlers handlers = ListenerContext.handlers(context);
            int closedPort;
            // Port 0 lets the system pick a free port. The same port is pinged again after
            // try-with-resources has closed the socket, so nothing should be listening there then,
            // unless another process takes the port in between.
            try (ServerSocket server = new ServerSocket(0)) {
                assertTrue(ping(handlers, server.getLocalPort()));
                closedPort = server.getLocalPort();
            }
            assertFalse(ping(handlers, closedPort));
        }
    }
}
