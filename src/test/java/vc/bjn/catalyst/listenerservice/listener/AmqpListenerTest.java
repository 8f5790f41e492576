/*
 * Runs one listener for the whole class against a local AMQP broker, sending each command through
 * CloudSide and parsing the JSON reply with Jackson. listen() is called explicitly once the
 * context is up, before any test runs. close() shuts down the shared context after the last test.
 * One test builds a second context of its own and closes it in finally.
 */
package vc.bjn.catalyst.listenerservice.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standin.CloudSide;
import standin.Device;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.listenerservice.ListenerContext;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionHolder;

/**
 * Through the broker on 127.0.0.1:5672, as the cloud side sends commands. RabbitMQ's own guest
 * user stands for the enterprise.
 */
public class AmqpListenerTest {
    private static AnnotationConfigApplicationContext context;

    @BeforeClass
    public static void listen() throws Exception {
        // Settings are given as name-value pairs. The password is encrypted with the username's
        // bytes, and those bytes must match amqp.username for the listener to decrypt it.
        context = ListenerContext.start("amqp.port", "5672", "amqp.ssl", "false", "amqp.username", "guest",
                "amqp.password", new AesSecretKeyPasswordEncrypter().encrypt("guest", "guest".getBytes("UTF-8")),
                "amqp.exchange.declare", "true");
        context.getBean(AmqpListener.class).listen();
    }

    @AfterClass
    public static void close() {
        context.close();
    }

    private static JsonNode send(String command, String json) throws Exception {
        // test-listener is the listenerServiceId that ListenerContext sets, so it addresses this
        // listener.
        String reply = CloudSide.send("127.0.0.1", 5672, "guest", "guest", "test-listener", command, json, 20);
        return new ObjectMapper().readTree(reply);
    }

    @Test
    public void helloIsAnsweredThroughTheBroker() throws Exception {
        JsonNode reply = send("HelloRequest", "{\"timestamp\":777}");
        assertEquals(777, reply.get("timestamp").asLong());
        assertEquals(System.getProperty("project.version"), reply.get("version").asText());
    }

    @Test(expected = IOException.class)
    public void aPasswordThatDoesNotDecryptOpensNoConnection() throws Exception {
        // Here the password is encrypted with different bytes, so the username guest cannot
        // decrypt it and getConnection is expected to throw IOException. finally closes this extra
        // context on either outcome.
        AnnotationConfigApplicationContext other = ListenerContext.start("amqp.port", "5672", "amqp.ssl", "false", "amqp.username", "guest",
                "amqp.password", new AesSecretKeyPasswordEncrypter().encrypt("guest", "someone-else".getBytes("UTF-8")));
        try {
            other.getBean(AmqpConnectionHolder.class).getConnection();
        } finally {
            other.close();
        }
    }

    @Test
    public void unknownCommandIsAnErrorFromTheListener() throws Exception {
        // An unknown command must come back as an error reply whose source is the listener and
        // whose exception type ends in NoSuchHandler. The HelloRequest that follows shows the
        // listener still answers afterwards.
        JsonNode reply = send("Frobnicate", "{}");
        assertEquals("LISTENER", reply.get("eventSource").asText());
        assertTrue(reply.get("exceptionType").asText().endsWith("NoSuchHandler"));
        assertEquals(777, send("HelloRequest", "{\"timestamp\":777}").get("timestamp").asLong());
    }

    @Test
    public void endpointCommandsAnswerTheirResultOrAnExternalError() throws Exception {
        Device device = new Device("TELY_HTTP", "admin", "pw", "");
        int port = device.start(0);
        try {
            String endpoint = "{\"name\":\"room\",\"ipAddress\":\"127.0.0.1\",\"port\":" + port + ",\"controlProtocol\":\"TELY_HTTP\",\"password\":\"pw\"}";
            // A successful HangUp answers an empty JSON object. Changing only the password makes
            // the device refuse, and that refusal is reported with the source EXTERNAL.
            assertEquals("{}", send("HangUp", "{\"endpoint\":" + endpoint + "}").toString());
            JsonNode error = send("HangUp", "{\"endpoint\":" + endpoint.replace("\"pw\"", "\"wrong\"") + "}");
            assertEquals("EXTERNAL", error.get("eventSource").asText());
        } finally {
            device.stop();
        }
    }
}
