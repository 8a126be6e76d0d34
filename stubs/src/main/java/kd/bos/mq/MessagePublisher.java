package kd.bos.mq;

/** Stand-in for the host platform: publishes to one queue. */
public interface MessagePublisher {
    void publish(Object payload);

    void close();
}
