/* Stands in for the WMA (JSR 120) interface javax.wireless.messaging.TextMessage, which MicroEmulator lacks. */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String text);
}
