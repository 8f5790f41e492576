package vc.bjn.catalyst.remote.amqp;

import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jodah.lyra.config.Config;
import net.jodah.lyra.config.RecoveryPolicy;
import net.jodah.lyra.config.RetryPolicy;
import net.jodah.lyra.event.ChannelListener;
import net.jodah.lyra.event.ConnectionListener;
import net.jodah.lyra.event.ConsumerListener;
import net.jodah.lyra.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class encapsulates the AMQP connection and automatic
 * reconnection logic. Callers may request a connection, or
 * a channel for this connection.
 */
public class AmqpConnectionHolder {

    private AmqpFailureNotifier notifier;

    private AmqpConnectionConfig connector;

    /**
     * Lyra recovery attempts for the connection. With the 16-second backoff cap, 230 attempts wait
     * at most 230 × 16 = 3680 seconds, about an hour, before recovery is reported as failed.
     */
    public static final int AMQP_RETRIES = 230;
    /**
     * Maximum attempts Lyra makes for a failed channel operation. Connection recovery uses
     * AMQP_RETRIES instead.
     */
    public static final int CHANNEL_RETRIES = 3;

    /**
     * Set by the Lyra connection listener when recovery starts, and cleared when it succeeds or
     * fails. While it is set, getConnection hands back the current closed connection instead of
     * replacing it.
     */
    private AtomicBoolean connectionRecoveryInProgress = new AtomicBoolean(false);
    private Connection connection;

    /**
     * True only while one thread runs resetConnection. Other callers wait on resetLock until it is
     * cleared.
     */
    private AtomicBoolean resetInProgress = new AtomicBoolean(false);
    private Object resetLock = new Object();

    private String amqpHost;
    private String amqpUsername;

    private static final Logger LOGGER = LoggerFactory.getLogger(AmqpConnectionHolder.class);

    AmqpConnectionHolder(AmqpConnectionConfig connector,
            String amqpUsername, String amqpHost, AmqpFailureNotifier notifier) {

        this.connector = connector;
        this.amqpUsername = amqpUsername;
        this.amqpHost = amqpHost;
        this.notifier = notifier;
    }

    /**
     * Synchronized on resetLock, as resetConnection is, so that two callers cannot both see a null
     * or closed connection and each create one, and a reset cannot replace the connection while
     * this creates one. Waiting in waitForResetCompletion releases resetLock, so the reset can
     * still finish.
     */
    public Connection getConnection() throws IOException, TimeoutException {
        synchronized (resetLock) {

            if (connection == null) {
                // establish a connection object
                connection = createConnection();
            }
            else if (!connection.isOpen()) {
                // If the connection is down and recovery is in progress, we can trust
                // Lyra to fix our problem.
                if (connectionRecoveryInProgress.get()) {
                    // The closed connection is returned as is, so callers must cope with it failing
                    // until Lyra reopens it.
                    LOGGER.info("Connection isn't open, but a recovery is in progress. Returning existing connection in the hope that it works soon.");
                }
                // If a reset is in progress, then wait...
                else if (resetInProgress.get()) {
                    LOGGER.info("Connection isn't open, and a reset is in progress. Waiting for the reset to complete and then returning fresh connection.");
                    waitForResetCompletion();
                }
                // if the connection is closed and recovery isn't running, then create a new connection
                else {
                    LOGGER.warn("Call to getConnection, but connection is closed and no recovery is in progress. Will create a new connection.");
                    // Handlers are told because anything built on the old connection object stays
                    // bound to it.
                    connection = createConnection();
                    notifier.onConnectionReplaced();
                }
            }

            return connection;
        }
    }

    /**
     * This method should be called if you suspect that the underlying AMQP connection
     * has been "lost". Note that this is a last resort thing; Lyra should take care of
     * this for you. If an existing reset is running, this method will block
     * until the reset is complete and then return.
     *
     * @throws IOException
     * @throws TimeoutException
     */
    public void resetConnection() throws IOException, TimeoutException {
        LOGGER.info("Connection reset requested by thread {}", Thread.currentThread().getName());

        // compareAndSet lets exactly one caller perform the reset. Every concurrent caller takes
        // the else branch and waits.
        if (resetInProgress.compareAndSet(false, true)) {

            synchronized (resetLock) {

                try {
                    if (connection != null) {
                        if (connection.isOpen()) {
                            LOGGER.warn("Connection is currently open, but I'm going to destroy it anyway.");
                        }
                        // abort() closes without throwing on I/O errors, so a half-dead connection
                        // cannot stop the reset. The shutdown listener logs this abort as an
                        // error.
                        connection.abort();
                    }

                    connection = createConnection();
                    LOGGER.debug("New connection object created, isOpen=" + connection.isOpen());

                    // Handlers hear about the replacement only if the new connection reports open.
                    if (connection.isOpen()) {
                        LOGGER.debug("Notifying listeners");
                        notifier.onConnectionReplaced();
                        LOGGER.debug("Listeners notified");
                    }
                }
                finally {
                    // Runs even when createConnection throws, so waiting threads are always
                    // released.
                    resetInProgress.set(false);
                    LOGGER.debug("Notifying waiting threads.");
                    resetLock.notifyAll();
                }
            }
        }
        else {
            LOGGER.info("Some other thread has already requested a reset. Blocking until the reset is completed.");
            waitForResetCompletion();
            LOGGER.info("Reset completed from another thread. Returning.");
        }
    }

    /**
     * Loops on the flag, so a spurious wakeup does not end the wait. An interrupt ends it early and
     * is kept as the thread's interrupt status; the caller continues while the reset may still be
     * running.
     */
    private void waitForResetCompletion() {

        synchronized (resetLock) {
            while (resetInProgress.get()) {
                try {
                    resetLock.wait();
                }
                catch (InterruptedException e) {
                    LOGGER.info("Interrupted");
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    /**
     * Builds a fresh Lyra-managed connection with its own listeners on every call. It does not
     * touch the connection field; callers assign the result.
     */
    private Connection createConnection() throws IOException, TimeoutException {

        LOGGER.info("Connecting to AMQP server {}@{}...", amqpUsername, amqpHost);
        // Build Lyra configuration settings
        Config config = new Config()
                // Sets the recovery policy: up to AMQP_RETRIES attempts, with a backoff
                // growing from 1 to 16 seconds between attempts.
                .withRecoveryPolicy(new RecoveryPolicy().
                        withMaxAttempts(AMQP_RETRIES).
                        withBackoff(Duration.seconds(1), Duration.seconds(16)))

                // Set up a connection listener which handles the connection establishment process
                .withConnectionListeners(createLoggingConnectionListener())

                // add listeners to recover consumers and channels
                .withChannelListeners(createChannelListener())
                .withConsumerListeners(createConsumerListener())

                // retry failed operations up to CHANNEL_RETRIES times
                .withRetryPolicy(new RetryPolicy()
                    .withMaxAttempts(CHANNEL_RETRIES)
                    .withBackoff(Duration.seconds(1), Duration.seconds(16)))
                ;

        // The same network exceptions go into both sets. As retryable, failed operations are
        // retried under the retry policy; as recoverable, they start connection and channel
        // recovery.
        config.getRetryableExceptions().add(UnknownHostException.class);
        config.getRetryableExceptions().add(SocketTimeoutException.class);
        config.getRetryableExceptions().add(EOFException.class);
        config.getRetryableExceptions().add(SocketException.class);        
        config.getRetryableExceptions().add(ConnectException.class);
        config.getRetryableExceptions().add(NoRouteToHostException.class);
        config.getRetryableExceptions().add(PortUnreachableException.class);
        config.getRecoverableExceptions().add(UnknownHostException.class);
        config.getRecoverableExceptions().add(SocketTimeoutException.class);
        config.getRecoverableExceptions().add(EOFException.class);
        config.getRecoverableExceptions().add(SocketException.class);        
        config.getRecoverableExceptions().add(ConnectException.class);
        config.getRecoverableExceptions().add(NoRouteToHostException.class);
        config.getRecoverableExceptions().add(PortUnreachableException.class);
        Connection connection = connector.createAmqpConnection(config, amqpHost);

        // Logs every shutdown, including the abort done by resetConnection and normal closes.
        connection.addShutdownListener(new ShutdownListener() {
            @Override
            public void shutdownCompleted(ShutdownSignalException cause) {
                LOGGER.error("Received shutdown signal", cause);
            }
        });

        return connection;
    }

    private ConnectionListener createLoggingConnectionListener() {
        return new ConnectionListener() {
            @Override
            public void onRecoveryStarted(Connection connection) {
                LOGGER.warn("Starting recovery for connection " + connection);
                // The flag is cleared again in onRecovery or onRecoveryFailure.
                connectionRecoveryInProgress.compareAndSet(false, true);
            }

            @Override
            public void onRecoveryCompleted(Connection connection) {
                LOGGER.warn("Connection {} recovery completed", connection);
            }

            @Override
            public void onCreate(Connection connection) {
                LOGGER.info("Connected.");
                LOGGER.debug("Heartbeat interval is " + connection.getHeartbeat());
            }

            @Override
            public void onCreateFailure(Throwable failure) {
                LOGGER.error("Unable to create connection!", failure);
            }

            @Override
            public void onRecovery(Connection connection) {
                LOGGER.warn("Connection was recovered automatically for " + connection);
                connectionRecoveryInProgress.compareAndSet(true, false);
            }

            @Override
            public void onRecoveryFailure(Connection connection, Throwable failure) {
                LOGGER.warn("Connection failed to recover for " + connection, failure);
                // Cleared before notifying, so a handler that calls getConnection takes the
                // create-new-connection path instead of getting the dead one back.
                connectionRecoveryInProgress.compareAndSet(true, false);
                notifier.onConnectionRecoveryFailure(connection, failure);
            }
        };
    }

    private ConsumerListener createConsumerListener() {
        return new ConsumerListener() {

            @Override
            public void onRecoveryStarted(Consumer consumer, Channel channel) {
                LOGGER.warn("Recovery started for consumer {} on channel {}", consumer, channel);
            }

            @Override
            public void onRecoveryCompleted(Consumer consumer, Channel channel) {
                notifier.onConsumerRecoveryCompleted(consumer, channel);
            }

            @Override
            public void onRecoveryFailure(Consumer consumer, Channel channel, Throwable failure) {                
                notifier.onConsumerRecoveryFailure(consumer, channel, failure);
            }
        };
    }

    private ChannelListener createChannelListener() {
        return new ChannelListener() {
            @Override
            public void onRecoveryCompleted(Channel channel) {
                LOGGER.warn("Channel {} recovery completed", channel);
                //If the channel is part of a connection that has been closed, this method call 
                //will throw an com.rabbitmq.client.AlreadyClosedException 
                try {
                    LOGGER.info("Channel isOpen: {}", channel.isOpen());
                } catch (AlreadyClosedException cac) {
                    LOGGER.info("Connection is closed for this channel.");
                }
            }

            @Override
            public void onRecoveryStarted(Channel channel) {
                LOGGER.warn("Recovery started for channel {}", channel);
            }

            @Override
            public void onCreate(Channel channel) {

            }

            @Override
            public void onCreateFailure(Throwable failure) {
                LOGGER.error("Channel creation failed", failure);
            }

            @Override
            public void onRecovery(Channel channel) {
                LOGGER.warn("Channel {} was recovered; isOpen: {}", channel, channel.isOpen());
            }

            @Override
            public void onRecoveryFailure(Channel channel, Throwable failure) {
                // A channel recovery failure is the only channel event that reaches the handlers;
                // the others are just logged.
                notifier.onChannelRecoveryFailure(channel, failure);
            }

        };
    }

    /**
     * Goes through getConnection, so a closed connection with no recovery or reset running is
     * replaced before the channel is made.
     */
    public Channel createChannel() throws IOException, TimeoutException {
        return getConnection().createChannel();
    }

    public boolean isOpen() {
        // Reads the field directly and never creates a connection, unlike getConnection. Before
        // the first connection is made there is none, and so none open.
        return connection != null && connection.isOpen();
    }

    public boolean isRecoveryInProgress() {
        return connectionRecoveryInProgress.get();
    }
}
