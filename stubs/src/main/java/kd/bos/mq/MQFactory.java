package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * Stand-in for the host platform's message queue: a published payload is delivered at once, on the
 * publishing thread, to the consumer class that an mqconfig.properties resource registers for
 * "region.queue". Every ack and deny is recorded as "ack:id" or "deny:id" in SIGNED.
 */
public class MQFactory {
    public static final List<String> SIGNED = Collections.synchronizedList(new ArrayList<>());
    private static final MQFactory INSTANCE = new MQFactory();
    private static final MessageAcker ACKER = new MessageAcker() {
        @Override
        public void ack(String messageId) {
            SIGNED.add("ack:" + messageId);
        }

        @Override
        public void deny(String messageId) {
            SIGNED.add("deny:" + messageId);
        }
    };

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        String consumerClass = consumers().getProperty(region + "." + queue);
        if (consumerClass == null) {
            throw new IllegalArgumentException("no consumer registered for queue " + region + "." + queue);
        }
        return new MessagePublisher() {
            @Override
            public void publish(Object payload) {
                try {
                    MessageConsumer consumer = (MessageConsumer) Class.forName(consumerClass).getDeclaredConstructor().newInstance();
                    consumer.onMessage(payload, UUID.randomUUID().toString(), false, ACKER);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void close() {
            }
        };
    }

    private static Properties consumers() {
        Properties all = new Properties();
        try {
            for (URL url : Collections.list(MQFactory.class.getClassLoader().getResources("mqconfig.properties"))) {
                try (InputStream in = url.openStream()) {
                    all.load(in);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return all;
    }
}
