/* Stands in for the WMA 2.0 (JSR 205) interface javax.wireless.messaging.MultipartMessage, which MicroEmulator lacks. */
package javax.wireless.messaging;

public interface MultipartMessage extends Message {
    boolean addAddress(String type, String address);

    String[] getAddresses(String type);

    void setHeader(String headerField, String headerValue);

    void addMessagePart(MessagePart part) throws SizeExceededException;

    MessagePart[] getMessageParts();
}
