// Stand-in of the host platform API: listener of a message queue.
package kd.bos.mq;

/**
 * Listener bound to a queue; called once per delivered message.
 */
public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
