/*
 * Provides the RabbitMQ transport for the listener. listen takes a channel from the provider,
 * declares one auto-delete queue per topic bound to the enterprise's attending exchange, and
 * consumes it with manual acknowledgement through an AmqpListenerConsumer. A restart first asks
 * isForcedRestartNeeded and then calls closeTransport. closeTransport can reset the whole
 * connection, then cancels the old consumer and deletes the old queue on a short-lived channel.
 * The channel, consumer tag and queue name fields carry state from one listen to the next cleanup,
 * and the AMQP username serves as the enterprise name.
 */
package vc.bjn.catalyst.listenerservice.listener;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Consumer;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.handler.Handlers;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionHolder;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionParams;

@Component
@EnableScheduling // for global health monitor
@Profile("default")
public class AmqpListener extends AbstractListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(AmqpListener.class);
    @Autowired
    private Provider<Channel> channelProvider;
    @Autowired
    private AmqpConnectionHolder connectionHolder;
    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private Handlers handlers;
    @Value("${amqp.username}")
    private String amqpUsername;

    private Consumer consumer;
    private Channel channel;
    private String consumerTag;
    private String queueName;

    @Override
    protected boolean isForcedRestartNeeded() {
        try {
            // An open channel means the transport is working, so no forced restart.
            if (channel != null && channel.isOpen()) {
                return false;
            }
            // STORM_TIMEOUT * 2 is 240000 ms; for example, a closed channel and 250000 ms of
            // silence force a restart even while recovery runs.
            if (System.currentTimeMillis() - lastAmqpTime >= (STORM_TIMEOUT * 2)) {
                LOGGER.error("It has been a very long time since the last AMQP message was seen, so forcing a restart regardless of recovery.");
                return true;
            }
            // With less than 240000 ms of silence, an ongoing recovery is given time to finish.
            if (connectionHolder.isRecoveryInProgress()) {
                LOGGER.error("Channel is null or not currently open, but a recovery is in progress; forced restart not required yet.");
                return false;
            }
        } catch (AlreadyClosedException e) {
            // already closed; fall through to the connection check
        }
        // Otherwise a restart is forced only when the connection itself is down.
        return !connectionHolder.isOpen();
    }

    @Override
    protected void closeTransport(boolean force) {
        // A forced close replaces the connection first, so the cleanup below works on the new one.
        if (force) {
            forceClosed();
        }
        cleanupOldChannelAndConsumers();
    }

    /**
     * Setting lastAmqpTime before restarting keeps the 240000 ms silence test in
     * isForcedRestartNeeded from resetting the connection that was just replaced.
     */
    public void connectionReplaced() {
        lastAmqpTime = System.currentTimeMillis();
        LOGGER.debug("Connection replaced time {}, calling back to restartListening()", lastAmqpTime);
        restartListening();
    }

    private void forceClosed() {
        LOGGER.error("Attempting to abort and recreate a new connection entirely.");
        try {
            connectionHolder.resetConnection();
        } catch (IOException | TimeoutException e) {
            // A failed reset is only logged; cleanup and listen still run, and the periodic check
            // retries later.
            LOGGER.error("Reconnection failed. Will try again soon.", e);
        }
    }

    private void cleanupOldChannelAndConsumers() {
        try {
            if (channel != null && channel.isOpen()) {
                channel.close();
            }
        } catch (IOException | TimeoutException | AlreadyClosedException e) {
            LOGGER.error("Got error closing old channel");
        }
        // A fresh channel is used only to cancel the old consumer and delete the old queue. It is
        // closed in finally when there is one, and listen() takes another one.
        channel = channelProvider.get();

        try {
            // Cancelling by the stored tag removes the previous subscription; the tag is cleared
            // even when cancel fails.
            if (consumerTag != null && channel != null) {
                try {
                    channel.basicCancel(consumerTag);
                } catch (IOException e) {
                    LOGGER.error("Cancel of stale consumer failed, but we're resetting it anyway.");
                }
                consumerTag = null;
            }
            if (channel != null && queueName != null) {
                try {
                    // Deleting the old queue by name also drops any messages it still holds; a
                    // failure is logged and the reset carries on.
                    channel.queueDelete(queueName);
                } catch (IOException e) {
                    LOGGER.error("Deletion of queue failed, but we're resetting so it's okay");
                }
            }
        } finally {
            try {
                if (channel != null) {
                    channel.close();
                }
            } catch (IOException | TimeoutException e) {
                LOGGER.error("Error dispensing channel after cleanup", e);
            }
        }
    }

    @Override
    protected String getEnterpriseName() {
        return amqpUsername;
    }

    @Override
    protected void listen(String... topics) {
        // Each listen gets a new channel, which later ack and reply calls use.
        channel = channelProvider.get();

        consumer = new AmqpListenerConsumer(getEnterpriseName(), channel, objectMapper, handlers, this);

        for (String topic : topics) {
            try {
                // Arguments mean not durable, not exclusive and auto-delete; the topic pattern is
                // the queue name, and the name the broker returns is kept for cleanup.
                queueName = channel.queueDeclare(topic, false, false, true, null).getQueue();
                String exchangeName = getExchangeName();
                // Binding with the topic pattern as routing key delivers every message matching it
                // from the attending exchange.
                channel.queueBind(queueName, exchangeName, topic);
                // Allows at most 20 unacknowledged deliveries per consumer, which also bounds how
                // many command threads from this consumer are waiting to ack.
                channel.basicQos(20);
                // autoAck is false, so each delivery stays unacknowledged until its ListenerTask
                // acks it.
                consumerTag = channel.basicConsume(queueName, false, AmqpConnectionParams.generateConsumerTag(consumer, queueName), consumer);

                LOGGER.info("Listening for AMQP messages from exchange " + exchangeName + ", for topic " + queueName);
            } catch (IOException e) {
                // An IO failure stops subscribing the remaining topics and leaves listen as an
                // unchecked exception.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    protected String getExchangeName() {
        return AmqpConnectionParams.attendingExchangeForEnterprise(amqpUsername);
    }

    @Override
    protected void ack(long idToAck) throws IOException {
        // Acks only this delivery tag (multiple=false) on the current channel.
        channel.basicAck(idToAck, false);
    }

    @Override
    protected void reply(String replyTo, String correlationId, byte[] replyBytes) throws IOException {
        AMQP.BasicProperties replyProperties = AmqpConnectionParams.persistentJSONBuilder()
                .correlationId(correlationId).build();
        LOGGER.trace("sending reply for correlation id {}", correlationId);
        // Publishes to the attending exchange with the request's replyTo as routing key and its
        // correlation id, so the caller can match the answer.
        channel.basicPublish(AmqpConnectionParams.attendingExchangeForEnterprise(getEnterpriseName()), replyTo, replyProperties, replyBytes);
    }
}
