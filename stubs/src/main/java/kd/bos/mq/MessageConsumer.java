// Stand-in for the platform interface kd.bos.mq.MessageConsumer: a message-queue plug-in.
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
