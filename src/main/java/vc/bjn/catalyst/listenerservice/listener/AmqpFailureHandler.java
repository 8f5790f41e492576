/*
 * Routes AMQP failure events to actions. An unrecoverable connection is replaced through the
 * connection holder, and channel failures, consumer failures and consumer recovery restart
 * listening. A replaced connection goes to AmqpListener.connectionReplaced, which refreshes the
 * delivery time before restarting.
 */
package vc.bjn.catalyst.listenerservice.listener;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Consumer;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.remote.amqp.AmqpConnectionHolder;
import vc.bjn.catalyst.remote.amqp.AmqpEventHandler;

/**
 * Reacts to AMQP connection, channel and consumer failures by resetting the
 * connection or restarting the listener.
 */
@Component
@Profile("default")
public class AmqpFailureHandler implements AmqpEventHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(AmqpFailureHandler.class);

    @Autowired
    private AmqpListener amqpListener;
    @Autowired
    private AmqpConnectionHolder connectionHolder;

    @Override
    public void onConnectionFailure() {
        LOGGER.error("Connection was not recoverable; trying to get a fresh new connection.");
        try {
            // A failure here is only logged; recovery is left to later events and the listener's
            // periodic check.
            connectionHolder.resetConnection();
        } catch (IOException | TimeoutException e) {
            LOGGER.error("Failed to get a fresh connection.  Monitor loop may continue retrying.");
        }
    }

    @Override
    public void onConsumerFailure(Consumer consumer) {
        // restartListening returns early while another restart runs, so repeated failure events do
        // not stack restarts.
        amqpListener.restartListening();
    }

    @Override
    public void onChannelFailure(Channel channel) {
        amqpListener.restartListening();
    }

    @Override
    public void onConsumerRecovery(Consumer consumer) {
        // A recovered consumer is still replaced by a fresh subscription.
        amqpListener.restartListening();
    }

    @Override
    public void onConnectionReplaced() {
        amqpListener.connectionReplaced();
    }
}
