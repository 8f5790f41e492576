/*
 * Sends a HelloRequest straight to Handlers, with no broker involved. It expects the request's
 * timestamp echoed back and the version equal to the project.version system property, which is
 * null if that property is unset.
 */
package vc.bjn.catalyst.listenerservice;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.data.message.result.HelloResult;

public class HelloTest {

    @Test
    public void helloAnswersTheTimestampAndTheBuildVersion() throws Exception {
        try (AnnotationConfigApplicationContext context = ListenerContext.start()) {
            HelloResult result = ListenerContext.handlers(context)
                    .handle("HelloRequest", "{\"timestamp\":1234567}".getBytes(StandardCharsets.UTF_8));
            assertEquals(1234567L, result.getTimestamp());
            assertEquals(System.getProperty("project.version"), result.getVersion());
        }
    }
}
