/*
 * Fans AMQP recovery and replacement events out to every registered AmqpEventHandler;
 * AmqpConnectionHolder's Lyra listeners and its reset logic call these methods. Handlers are
 * collected from the Spring context on refresh, or added directly through registerFailureHandler.
 * Each on* method logs the event, then calls the matching handler method on each handler in
 * registration order. An event raised before any handler is registered reaches nobody.
 */
package vc.bjn.catalyst.remote.amqp;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Consumer;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Service;

/**
 * This component implements some global application listeners, which inform
 * interested handlers of failure events on the AMQP system.
 */
@Profile({"test", "default"})
@Service
public class AmqpFailureNotifier implements ApplicationListener<ContextRefreshedEvent> {

    @Autowired
    private ApplicationContext context;

    // Registration order is the order in which handlers are called; duplicates are kept out by
    // registerFailureHandler rather than by the list type.
    private List<AmqpEventHandler> failureHandlers = new ArrayList<>(); 

    private static final Logger LOGGER = LoggerFactory.getLogger(AmqpFailureNotifier.class);

    @Override
    public void onApplicationEvent(final ContextRefreshedEvent event) {
        // Runs on each ContextRefreshedEvent and adds every AmqpEventHandler bean in the context
        // that is not registered yet, so a handler hears each event once.
        for (AmqpEventHandler amqpEventHandler : context.getBeansOfType(AmqpEventHandler.class).values()) {
            registerFailureHandler(amqpEventHandler);
        }

        LOGGER.info("Registered {} failure handlers", failureHandlers == null ? 0 : failureHandlers.size());
    }

    public void registerFailureHandler(AmqpEventHandler handler) {
        // The contains check uses equals, so a second refresh, or a direct registration of a bean
        // already found, adds nothing.
        if (!failureHandlers.contains(handler)) {
            LOGGER.info("Registered failure handler " + handler);
            failureHandlers.add(handler);
        }
    }

    // Handlers receive only the consumer; the channel argument is not passed to
    // onConsumerRecovery.
    public void onConsumerRecoveryCompleted(Consumer consumer, Channel channel) {     
        LOGGER.error("Finished recovering consumer " + consumer); 
        
        if (failureHandlers != null && !failureHandlers.isEmpty()) {
            for (AmqpEventHandler handler : failureHandlers) {
               handler.onConsumerRecovery(consumer);
            }
        }
    }

    // Reached when Lyra gives up recovering a consumer; each handler's onConsumerFailure gets the
    // consumer alone.
    public void onConsumerRecoveryFailure(Consumer consumer, Channel channel,
            Throwable failure) {
        LOGGER.error("Failed to rocover consumer " + consumer); 
        
        if (failureHandlers != null && !failureHandlers.isEmpty()) {
            for (AmqpEventHandler handler : failureHandlers) {                   
                 handler.onConsumerFailure(consumer);
            }
        }
    }  

    public void onChannelRecoveryFailure(Channel channel, Throwable failure) {
        LOGGER.error("Channel recovery for channel {} failed", channel, failure);
        
        if (failureHandlers != null && !failureHandlers.isEmpty()) {
            for (AmqpEventHandler handler : failureHandlers) {
                 handler.onChannelFailure(channel); 
            }
        }        
    }

    // Handlers receive no arguments; the connection and the failure appear only in the log.
    public void onConnectionRecoveryFailure(Connection connection,
            Throwable failure) {
        LOGGER.error("Recovery of connection " + connection + " failed!", failure);
        
        if (failureHandlers != null && !failureHandlers.isEmpty()) {
            for (AmqpEventHandler handler : failureHandlers) {
                handler.onConnectionFailure();
            }
        }
    }

    /**
     * Called if the connection object has been formally replaced by a new connection
     * object, e.g. during a connection reset.
     */
    public void onConnectionReplaced() {
        // AmqpConnectionHolder calls this after making a new connection in getConnection, and in
        // resetConnection only when the new connection is open.
        LOGGER.error("Connection was replaced. Notifying handlers.");
        
        if (failureHandlers != null && !failureHandlers.isEmpty()) {
            for (AmqpEventHandler handler : failureHandlers) {
                handler.onConnectionReplaced();
            }
        }
    }

}
