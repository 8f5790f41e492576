/*
 * Receives deliveries on one AMQP channel and runs each command on its own daemon thread.
 * handleDelivery records the delivery with the owning AmqpListener, takes the command name from
 * the routing key and starts a ListenerTask. The task calls the handlers and publishes the
 * serialized result to the enterprise's attending exchange under the request's reply-to key and
 * correlation id. It then acknowledges the delivery on the channel the delivery came from.
 */
package vc.bjn.catalyst.listenerservice.listener;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.common.enums.EventSource;
import vc.bjn.catalyst.data.message.result.ErrorResult;
import vc.bjn.catalyst.data.message.result.RemoteResult;
import vc.bjn.catalyst.listenerservice.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.listenerservice.handler.Handlers;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionParams;

public class AmqpListenerConsumer extends DefaultConsumer {

    private static final Logger LOGGER = LoggerFactory.getLogger(AmqpListenerConsumer.class);

    private final ObjectMapper objectMapper;
    private final Handlers handlers;
    private final String enterpriseName;
    private final AmqpListener listener;

    public AmqpListenerConsumer(String enterpriseName, Channel channel, ObjectMapper objectMapper, Handlers handlers, AmqpListener listener) {
        super(channel);
        this.enterpriseName = enterpriseName;
        this.objectMapper = objectMapper;
        this.handlers = handlers;
        this.listener = listener;
    }

    @Override
    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
        // Refreshes the listener's last delivery time before any parsing, so even a delivery that
        // fails below counts as traffic for the health check.
        listener.onDelivery();

        String topic = envelope.getRoutingKey();

        LOGGER.trace("received command (topic={}) {}", topic, new String(body));

        // extract command name
        String commandName = topic.split("\\.")[1];

        // The command name is the second dot-separated part of the routing key:
        // 'ent$12345.getStatus' gives 'getStatus'. A key with no dot has no second part, and the
        // split index throws.
        ListenerTask task = new ListenerTask(commandName, envelope, properties, body);
        // A separate daemon thread per delivery keeps the client's dispatch thread free; the
        // prefetch of 20 bounds how many deliveries are unacknowledged at once.
        Thread thread = new Thread(task);
        thread.setName(getClass().getSimpleName() + "#handleDelivery[" + commandName + "]");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Same flow as the listener's own task, but reply-to and correlation id come from the delivery
     * properties, and both reply and ack go through this consumer's channel.
     */
    private final class ListenerTask implements Runnable {

        private final String commandName;
        private final byte[] body;
        private final AMQP.BasicProperties properties;
        private final Envelope envelope;

        public ListenerTask(String commandName, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
            this.commandName = commandName;
            this.body = body;
            this.properties = properties;
            this.envelope = envelope;
        }

        @Override
        public void run() {
            try {
                RemoteResult result;
                try {
                    // Mapped handler errors become an ErrorResult tagged LISTENER or EXTERNAL and
                    // are replied to like a normal result.
                    result = handlers.handle(commandName, body);
                } catch (ListenerServiceException.ForwardsCompatibility e) {
                    result = new ErrorResult(e, EventSource.LISTENER);
                } catch (vc.bjn.catalyst.common.exceptions.ListenerServiceException.RemoteCommandException e) {
                    result = new ErrorResult(e, EventSource.EXTERNAL);
                }
                sendReply(properties.getReplyTo(), properties.getCorrelationId(), result);
            } catch (JsonProcessingException e) {
                LOGGER.error("json processing", e);
                throw new RuntimeException(e);
            } catch (IOException e) {
                LOGGER.error("io exception", e);
                throw new RuntimeException(e);
            } catch (ListenerServiceException.BadCommand e) {
                // a bad command gets no reply; the delivery is still acknowledged below
                LOGGER.error("Bad command from Storm", e);
                LOGGER.error(new String(e.body));
            } catch (Throwable t) {
                LOGGER.error("uncaught exception in ListenerTask", t);
                throw t;
            } finally {
                try {
                    LOGGER.trace("acknowledging delivery tag {}", envelope.getDeliveryTag());
                    // Delivery tags belong to the channel they came from, so the ack uses this
                    // consumer's channel, not the listener's current one.
                    getChannel().basicAck(envelope.getDeliveryTag(), false);
                } catch (IOException e) {
                    LOGGER.error("could not ack", e);
                }
            }
        }

        private void sendReply(String replyTo, String correlationId, RemoteResult result) throws JsonProcessingException, IOException {
            byte[] replyBytes = objectMapper.writeValueAsBytes(result);

            AMQP.BasicProperties replyProperties = AmqpConnectionParams.persistentJSONBuilder()
                    .correlationId(correlationId).build();

            LOGGER.trace("sending reply for correlation id {}", correlationId);
            // The reply is built by persistentJSONBuilder with the request's correlation id, so
            // the caller can match it.
            getChannel().basicPublish(AmqpConnectionParams.attendingExchangeForEnterprise(enterpriseName), replyTo, replyProperties, replyBytes);
        }
    }
}
