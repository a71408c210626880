// Stand-in of the host platform API: acknowledgement handle passed to message consumers.
package kd.bos.mq;

/**
 * Acknowledgement handle handed to {@link MessageConsumer#onMessage}. The consumers here do not
 * use it.
 */
public interface MessageAcker {
}
