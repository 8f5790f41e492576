/*
 * Keeps a message listener alive and dispatches its commands. A scheduled check runs every 60000
 * ms on its own daemon thread. When no delivery has been seen for 120000 ms, the check calls
 * restartListening, which closes the transport and subscribes again to the topics built by listen.
 * Subclasses supply the transport through the abstract methods, while deliveries and a finished
 * listen refresh the shared volatile lastAmqpTime that the check reads. An atomic flag lets one
 * restart run at a time unless the subclass reports that a forced restart is needed. Each handled
 * command runs on a daemon thread that replies with the handler's result and then acknowledges the
 * delivery in every outcome.
 */
package vc.bjn.catalyst.listenerservice.listener;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.EventSource;
import vc.bjn.catalyst.data.message.result.ErrorResult;
import vc.bjn.catalyst.data.message.result.RemoteResult;
import vc.bjn.catalyst.listenerservice.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.listenerservice.config.exchange.ExchangeClientPool;
import vc.bjn.catalyst.listenerservice.handler.Handlers;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionParams;

@Component
@EnableScheduling
@Profile("default")
public abstract class AbstractListener implements SchedulingConfigurer {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractListener.class);
    protected static final int STORM_TIMEOUT = 120000;
    protected static final int STORM_CHECK = 60000;
    /**
     * Written by delivery threads, listen and subclasses, and read by the scheduled check on
     * another thread, hence volatile. It starts at construction time, so a listener that never
     * received a message gets a full 120000 ms before it counts as unhealthy.
     */
    protected volatile long lastAmqpTime = System.currentTimeMillis();
    /**
     * True while the restart that claimed it is running; checkStorm and restartListening use it to
     * skip overlapping restarts.
     */
    private final AtomicBoolean restartInProgress = new AtomicBoolean();
    @Value("${listenerServiceId}")
    private String listenerServiceId;
    /**
     * Optional: when no pool bean exists this stays null and no Exchange polling topic is
     * subscribed.
     */
    @Autowired(required = false)
    private ExchangeClientPool exchangeClientPool;
    @Autowired
    private Handlers handlers;
    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Called on each delivery; isHealthy measures silence from this time.
     */
    public void onDelivery() {
        lastAmqpTime = System.currentTimeMillis();
    }

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        // Fixed delay of STORM_CHECK (60000 ms). The task only starts a daemon thread and returns,
        // so a slow or stuck check never holds up the scheduler. Checks can therefore overlap, and
        // the restart flag keeps them from restarting together.
        taskRegistrar.addFixedDelayTask(new Runnable() {
            @Override
            public void run() {
                Thread checkThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Catching Throwable turns a failed check into a log entry; the next
                        // scheduled run tries again.
                        try {
                            checkStorm();
                        } catch (Throwable t) {
                            LOGGER.error("Error checking on Storm", t);
                        }
                    }
                }, "storm-check background thread");
                checkThread.setDaemon(true);
                checkThread.start();
            }
        }, STORM_CHECK);
    }

    protected void checkStorm() {
        // A restart already running is left alone unless the subclass says a forced restart must
        // go ahead anyway.
        if (restartInProgress.get() && !isForcedRestartNeeded()) {
            LOGGER.info("Listener restart is in progress. Skipping periodic check this time.");
            return;
        }
        // Example: with lastAmqpTime 130000 ms in the past the check fails (130000 > 120000) and
        // listening is reset; at 90000 ms it only logs the age.
        if (!isHealthy()) {
            LOGGER.error("Failed to hear from Storm within the last {}ms; attempting to reset listening.", STORM_TIMEOUT);
            restartListening();
        } else {
            LOGGER.info("Last AMQP delivery was at {}, {} ago", lastAmqpTime, System.currentTimeMillis() - lastAmqpTime);
        }
    }

    public void restartListening() {
        // Asked before claiming the flag, so a forced restart can proceed even while another
        // restart holds it.
        boolean forcedRestart = isForcedRestartNeeded();
        LOGGER.debug("restartInProgress={}, forced={}", restartInProgress.get(), forcedRestart);
        // Only one caller can flip false to true; the others return below unless forced.
        boolean claimed = restartInProgress.compareAndSet(false, true);
        if (!claimed && !forcedRestart) {
            LOGGER.debug("restartListening(): restart already in progress, returning");
            return;
        }
        try {
            LOGGER.info("Closing old transport.");
            // The old transport is closed before listen so the old consumer is gone before new
            // subscriptions are made.
            closeTransport(forcedRestart);
            LOGGER.info("Creating new listener.");
            listen();
        } finally {
            // The restart that claimed the flag clears it, even when closeTransport or listen
            // throws, so the next check can try again. A forced restart that went ahead of
            // another leaves that one's flag alone.
            if (claimed) {
                restartInProgress.set(false);
            }
        }
    }

    public void listen() {
        // Without an enterprise name no topic can be built, so nothing is subscribed and
        // lastAmqpTime is not refreshed; the next check will try to restart again.
        if (getEnterpriseName() == null) {
            LOGGER.error("Username and password are not correctly configured in config.properties.");
            return;
        }
        List<String> topics = new ArrayList<>();
        listenForControlCommands(topics);
        listenForExchangeCalendarPolling(topics);
        // The subclass subscribes to every collected topic; if it or a topic builder throws, the
        // exception leaves listen and lastAmqpTime keeps its old value.
        listen(topics.toArray(new String[0]));
        // Refreshed after subscribing so a new listener gets a full STORM_TIMEOUT before the
        // health check fails it.
        lastAmqpTime = System.currentTimeMillis();
    }

    protected void listenForControlCommands(List<String> topics) {
        if (listenerServiceId == null || listenerServiceId.isEmpty()) {
            LOGGER.error("Add a line in your configuration properties file that looks like 'listenerServiceId=12345', where 12345 is the ID of the Listener Service as provisioned in Storm.");
            // A missing id stops listen and, through it, restartListening; the finally there still
            // clears the restart flag.
            throw new RuntimeException("Missing required configuration 'listenerServiceId'.");
        }
        // Example: enterprise 'ent' and id '12345' give 'ent$12345.#', matching every command
        // routed under that id.
        String topic = getEnterpriseName() + "$" + listenerServiceId + ".#";
        topics.add(topic);
    }

    protected void listenForExchangeCalendarPolling(List<String> topics) {
        if (exchangeClientPool == null) {
            LOGGER.info("Exchange polling has not been configured, " + "so not listening for Exchange poll requests. " +
                    "See the calendar.exchange settings if that doesn't seem right.");
            return;
        }
        // Example: enterprise 'ent' gives 'ent$exchange.#'.
        String topic = new StringBuilder()
                .append(getEnterpriseName())
                .append("$")
                .append("exchange.#")
                .toString();
        topics.add(topic);
    }

    protected String getExchangeName() {
        return AmqpConnectionParams.attendingExchangeForEnterprise(getEnterpriseName());
    }

    public boolean isHealthy() {
        // True when the last delivery or listen is no older than STORM_TIMEOUT (120000 ms);
        // exactly 120000 ms still counts as healthy.
        return lastAmqpTime >= System.currentTimeMillis() - STORM_TIMEOUT;
    }

    /**
     * Marks the delivery, then runs the command on its own daemon thread so the caller returns at
     * once; the task replies and acknowledges with the given id, replyTo and correlationId.
     */
    protected void handleMessage(String commandName, long id,
            String replyTo, String correlationId, byte[] body) {
        onDelivery();
        ListenerTask task = new ListenerTask(commandName, id, replyTo, correlationId, body);
        Thread thread = new Thread(task);
        thread.setName(getClass().getSimpleName() + "#handleDelivery[" + commandName + "]");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Lets a restart bypass the in-progress flag, and also makes checkStorm run while a restart is
     * in progress.
     */
    protected abstract boolean isForcedRestartNeeded();

    /**
     * The flag tells the subclass whether to tear down more than the current subscription.
     */
    protected abstract void closeTransport(boolean forced);

    protected abstract String getEnterpriseName();

    protected abstract void listen(String... topics);

    protected abstract void ack(long idToAck) throws IOException;

    protected abstract void reply(String replyTo, String correlationId, byte[] replyBytes) throws IOException;

    /**
     * Runs one command; its fields are set once in the constructor.
     */
    private final class ListenerTask implements Runnable {

        private final String commandName;
        private final byte[] body;
        private long idToAck;
        private String replyTo;
        private String correlationId;

        public ListenerTask(String commandName, long idToAck, String replyTo, String correlationId, byte[] body) {
            this.commandName = commandName;
            this.body = body;
            this.idToAck = idToAck;
            this.replyTo = replyTo;
            this.correlationId = correlationId;
        }

        @Override
        public void run() {
            // Handler errors that map to a result become an ErrorResult marked as coming from this
            // listener or from an external system, and are still replied to.
            try {
                RemoteResult result;
                try {
                    result = handlers.handle(commandName, body);
                } catch (ListenerServiceException.ForwardsCompatibility e) {
                    result = new ErrorResult(e, EventSource.LISTENER);
                } catch (vc.bjn.catalyst.common.exceptions.ListenerServiceException.RemoteCommandException e) {
                    result = new ErrorResult(e, EventSource.EXTERNAL);
                }
                sendReply(replyTo, correlationId, result);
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
                // The ack runs for every outcome, so a failing command is not redelivered; an ack
                // failure is only logged.
                try {
                    LOGGER.trace("acknowledging delivery tag {}", idToAck);
                    ack(idToAck);
                } catch (IOException e) {
                    LOGGER.error("could not ack", e);
                }
            }
        }

        private void sendReply(String replyTo, String correlationId, RemoteResult result) throws JsonProcessingException, IOException {
            // The result is serialized with the shared ObjectMapper and handed to the subclass's
            // reply transport.
            byte[] replyBytes = objectMapper.writeValueAsBytes(result);
            LOGGER.trace("sending reply for correlation id {}", correlationId);
            reply(replyTo, correlationId, replyBytes);
        }
    }
}
