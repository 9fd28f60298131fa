// Stand-in for the platform interface kd.bos.mq.MessageAcker: the answer a consumer gives for a message.
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);

    void deny(String messageId);
}
