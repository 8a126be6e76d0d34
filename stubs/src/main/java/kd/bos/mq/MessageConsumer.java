package kd.bos.mq;

/** Stand-in for the host platform: a queue consumer registered in the app's MQ config. */
public interface MessageConsumer {
    void onMessage(Object payload, String messageId, boolean redelivered, MessageAcker acker);

    default String getRouteKey() {
        return null;
    }
}
