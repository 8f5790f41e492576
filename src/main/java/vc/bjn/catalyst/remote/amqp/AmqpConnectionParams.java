package vc.bjn.catalyst.remote.amqp;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Consumer;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.springframework.util.StringUtils;

import vc.bjn.catalyst.data.config.FromUUID;

/**
 * Static helpers for message properties and for exchange, queue and consumer-tag names.
 */
public final class AmqpConnectionParams {

    private static final String EXCHANGE_LISTENER = "catalyst.listener";
    public static final String EXCHANGE_ANALYTICS = "catalyst.analytics";

    public static final String MESSAGE_EXPIRATION = "60000"; // 1 minute lifetime for messages.

    public static final String TOPIC_EXCHANGE = "topic";

    private AmqpConnectionParams() { }

    /**
     * deliveryMode 2 marks messages persistent. expiration is a per-message TTL in milliseconds,
     * given as a string, so an unconsumed message is dropped after 60000 ms, one minute.
     */
    public static AMQP.BasicProperties.Builder persistentJSONBuilder() {
        return new AMQP.BasicProperties.Builder()
                .contentType("application/json")
                .deliveryMode(2)
                .expiration(MESSAGE_EXPIRATION);
    }

    /**
     * Returns the string name of the RabbitMQ exchange an enterprise service listens to.
     *
     * @param enterpriseName The enterprise name.
     *
     * @return The name of the AMQP exchange for this service.
     */
    public static String attendingExchangeForEnterprise(String enterpriseName) {
        // The name is used as given, without squishing: "east" gives "east$catalyst.listener".
        return new StringBuilder()
                .append(enterpriseName)
                .append("$")
                .append(EXCHANGE_LISTENER).toString();
    }

    /***
     * Generates a queue name. See appendStringComponents for details on how we go about this.
     *
     * @param components a set of strings to conjoin on to the queue name.
     * @return a string name for a queue, with the components appended.
     */
    public static String generateQueueName(String... components) {
        // A new prefix is built on each call, so names differ by timestamp. Two calls in the same
        // millisecond on one host get the same prefix.
        String queuePrefix = getAmqpPrefix();

        String queueName = appendStringComponents(queuePrefix, components);

        // AMQP short strings, which carry queue names and consumer tags, hold at most 255 bytes,
        // so anything longer is cut to its first 255 characters.
        if (queueName.length() >= 256) {
            queueName = queueName.substring(0, 255);
        }

        return queueName;
    }

    /**
     * This utility method will conjoin the given components with the given prefix.
     * It attempts to stringify the components and then replace all non-alphanumeric characters
     * up by underscores.
     *
     * @param prefix The prefix string.
     * @param components The components to conjoin.
     * @return The prefix and components, conjoined.
     */
    private static String appendStringComponents(String prefix, String... components) {
        String result;

        if (components != null && components.length > 0) {
            // squish non-alphanumeric characters into underscores
            String suffix = StringUtils.arrayToDelimitedString(components, "_").replaceAll("[^a-zA-Z0-9]+", "_");
            result = prefix + "-" + suffix;
        }
        else {
            result = prefix;
        }

        return result;
    }

    /***
     * This utility method can be used to create a consumer tag for use in AMQP consumers
     * It will attempt to create unique consumer names.
     *
     * @param consumer The consumer that will use this tag.
     * @param components a set of strings to conjoin on to the tag.
     * @return a string name for a consumer, with the components appended
     */
    public static String generateConsumerTag(Consumer consumer, String... components) {
        String consumerPrefix = getAmqpPrefix();

        // Uses the simple class name, so two consumers of the same class are told apart only by
        // the prefix and the components.
        consumerPrefix = consumerPrefix + "-" + consumer.getClass().getSimpleName();

        String cTag = appendStringComponents(consumerPrefix, components);

        if (cTag.length() >= 256) {
            cTag = cTag.substring(0, 255);
        }

        return cTag;
    }

    /***
     * This method will return the name of this machine, followed by an underscore and
     * the MAC address in hex (if found), then an underscore and a timestamp.
     *  Should be unique to any machine.
     *
     * @return The prefix for queue names and consumer tags.
     */
    private static String getAmqpPrefix() {
        String amqpPrefix = null;

        try {
            amqpPrefix = InetAddress.getLocalHost().getHostName();
            // A hostname alone is not unique and may carry domain suffixes
            // (ServerName.Deployment.aWS-Name), so keep only the first label.
            int loc;
            if ((loc = amqpPrefix.indexOf('.')) != -1) {
                amqpPrefix = amqpPrefix.substring(0, loc);
            }
        } catch (UnknownHostException e) {
            // Without a hostname, a FromUUID value takes its place.
            amqpPrefix = FromUUID.getUUID().toString();
        }

        String localMac = getLocalMac();

        if (localMac != null) {
            amqpPrefix = amqpPrefix + "_" + localMac;
        }


        // Example: host "web-01.local" with MAC 0A1B2C3D4E5F becomes
        // "web_01_0A1B2C3D4E5F_<millis>" after squishing.
        amqpPrefix = amqpPrefix + "_" + String.valueOf(System.currentTimeMillis());

        // squish non-alphanumeric characters into underscores
        amqpPrefix = amqpPrefix.replaceAll("[^a-zA-Z0-9]+", "_");

        return amqpPrefix;
    }

    /**
     * This method will attempt to return the MAC address of the first available real network
     * interface on the computer where this method is called. If it fails, it will return null.
     *
     * @return MAC address of some network interface, as a hex string, or null if not found.
     */
    private static String getLocalMac() {
        // If localhost resolves to a loopback address, the first up, non-loopback interface is
        // taken. Otherwise only an interface carrying the localhost address qualifies.
        try
        {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            InetAddress localHost = InetAddress.getLocalHost();
            byte[] hardwareAddress = null;

            while (networkInterfaces != null && networkInterfaces.hasMoreElements()) {

                NetworkInterface networkInterface = networkInterfaces.nextElement();

                // skip loopback and down interfaces
                if (!networkInterface.isLoopback() && networkInterface.isUp()) {

                    List<InterfaceAddress> addresses = networkInterface.getInterfaceAddresses();
                    boolean addressFound = false;
                    for (InterfaceAddress interfaceAddress : addresses) {
                        if (interfaceAddress.getAddress().equals(localHost)) {
                            addressFound = true;
                            break;
                        }
                    }

                    // firstly, make sure the interface is the interface
                    // this computer communicates with the internet on, or the loopback
                    // address on my laptop was coming to down as 00-00-00-00-00-00
                    if (localHost.isLoopbackAddress() || addressFound) {
                        hardwareAddress = networkInterface.getHardwareAddress();
                        break;
                    }
                }
            }

            // Also null when the chosen interface has no hardware address.
            if (hardwareAddress == null) {
                return null;
            }

            // Uppercase hex with no separators, so a six-byte address gives 12 characters.
            return DatatypeConverter.printHexBinary(hardwareAddress);

        } catch (SocketException | UnknownHostException e) {
            return null;
        }
    }
}
