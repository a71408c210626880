// Stand-in of the host platform API: publishers that hand each message to the consumer bound to its queue, on a pool thread.
package kd.bos.mq;

import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.host.Host;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queueName) {
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                MessageConsumer consumer = (MessageConsumer) Host.newInstance(Host.binding("queues", queueName));
                String messageId = UUID.randomUUID().toString();
                Host.run(RequestContext.get(), queueName, () -> consumer.onMessage(message, messageId, false, new MessageAcker() {
                }));
            }

            @Override
            public void close() {
            }
        };
    }
}
