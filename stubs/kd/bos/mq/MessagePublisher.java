// Stand-in of the host platform API: publisher on a message queue.
package kd.bos.mq;

/**
 * Publishes messages on one queue. Obtained from MQFactory; close it after use.
 */
public interface MessagePublisher {

    /** Publishes the message; a failure is thrown as an unchecked exception. */
    void publish(Object message);

    void close();
}
