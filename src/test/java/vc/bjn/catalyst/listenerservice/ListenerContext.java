package vc.bjn.catalyst.listenerservice;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;
import vc.bjn.catalyst.listenerservice.handler.Handlers;

/**
 * The listener's own default-profile context, set up as Main sets it up, with test settings given
 * as system properties.
 */
public final class ListenerContext {
    private ListenerContext() {
    }

    public static AnnotationConfigApplicationContext start(String... settings) {
        System.setProperty("listenerServiceId", "test-listener");
        System.setProperty("amqp.host", "127.0.0.1");
        System.setProperty("amqp.username", "test-enterprise");
        for (int i = 0; i < settings.length; i += 2) {
            System.setProperty(settings[i], settings[i + 1]);
        }
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getEnvironment().setActiveProfiles("default");
        context.register(ApplicationConfig.class);
        context.refresh();
        // the settings of one test do not leak into the next test's context
        for (int i = 0; i < settings.length; i += 2) {
            System.clearProperty(settings[i]);
        }
        return context;
    }

    public static Handlers handlers(AnnotationConfigApplicationContext context) {
        return context.getBean(Handlers.class);
    }
}
