package standin;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the cloud side ("Storm"): sends one command to a listener through the broker, as
 * the cloud side would, and prints the reply.
 *
 * Usage: CloudSide ENTERPRISE PASSWORD LISTENER_ID COMMAND JSON
 * The broker is -Damqp.host (127.0.0.1) and -Damqp.port (5672); -Dtimeout is in seconds (30).
 * The command goes to the enterprise's exchange with routing key ENTERPRISE$LISTENER_ID.COMMAND
 * (ENTERPRISE$exchange.PollExchange for PollExchange), with a reply-to key of its own bound on the
 * same exchange and a correlation id. Exits 1 when no reply comes in time.
 */
public final class CloudSide {

    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("Usage: CloudSide ENTERPRISE PASSWORD LISTENER_ID COMMAND JSON");
            System.exit(2);
        }
        String reply = send(System.getProperty("amqp.host", "127.0.0.1"), Integer.getInteger("amqp.port", 5672),
                args[0], args[1], args[2], args[3], args[4], Integer.getInteger("timeout", 30));
        if (reply == null) {
            System.err.println("No reply within the timeout");
            System.exit(1);
        }
        System.out.println(reply);
    }

    /**
     * Sends the command and returns the reply's body, or null when none came within timeoutSeconds.
     */
    public static String send(String host, int port, String enterprise, String password, String listenerId,
            String command, String json, int timeoutSeconds) throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(host);
        factory.setPort(port);
        factory.setUsername(enterprise);
        factory.setPassword(password);
        Connection connection = factory.newConnection();
        try {
            Channel channel = connection.createChannel();
            String exchange = enterprise + "$catalyst.listener";
            channel.exchangeDeclare(exchange, "topic");

            String replyTo = enterprise + "$reply-" + UUID.randomUUID();
            String queue = channel.queueDeclare().getQueue();
            channel.queueBind(queue, exchange, replyTo);
            String correlationId = UUID.randomUUID().toString();
            BlockingQueue<String> replies = new ArrayBlockingQueue<>(1);
            channel.basicConsume(queue, true, new DefaultConsumer(channel) {
                @Override
                public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
                    if (correlationId.equals(properties.getCorrelationId())) {
                        replies.offer(new String(body, StandardCharsets.UTF_8));
                    }
                }
            });

            String routingKey = enterprise + "$" + ("PollExchange".equals(command) ? "exchange" : listenerId) + "." + command;
            AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder()
                    .contentType("application/json").replyTo(replyTo).correlationId(correlationId).build();
            channel.basicPublish(exchange, routingKey, properties, json.getBytes(StandardCharsets.UTF_8));
            return replies.poll(timeoutSeconds, TimeUnit.SECONDS);
        } finally {
            connection.close();
        }
    }
}
