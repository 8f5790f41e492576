package vc.bjn.catalyst.remote.amqp;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Consumer;

/**
 * This interface defines methods that can be used to tightly couple services to the
 * AMQP system. 
 */
public interface AmqpEventHandler {

    /**
     * AmqpFailureNotifier calls every registered handler, in list order.
     */
    void onConnectionFailure();    
    void onConsumerFailure(Consumer consumer);    
    void onChannelFailure(Channel channel);    
    void onConsumerRecovery(Consumer consumer);    
    void onConnectionReplaced();
}
