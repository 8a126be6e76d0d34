package kd.bos.mq;

/** Stand-in for the host platform: how a consumer signs a message off. */
public interface MessageAcker {
    void ack(String messageId);

    void deny(String messageId);
}
