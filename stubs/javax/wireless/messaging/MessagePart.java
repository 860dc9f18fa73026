/* Stands in for the WMA 2.0 (JSR 205) class javax.wireless.messaging.MessagePart, which MicroEmulator lacks. */
package javax.wireless.messaging;

/**
 * Stores its arguments unchecked, while the WMA 2.0 constructor throws SizeExceededException for
 * oversized contents.
 */
public class MessagePart {
    private final byte[] content;
    private final String mimeType;
    private final String contentId;
    private final String contentLocation;
    private final String encoding;

    public MessagePart(byte[] contents, String mimeType, String contentId, String contentLocation, String enc)
            throws SizeExceededException {
        this.content = contents;
        this.mimeType = mimeType;
        this.contentId = contentId;
        this.contentLocation = contentLocation;
        this.encoding = enc;
    }

    public byte[] getContent() {
        return this.content;
    }

    public String getMIMEType() {
        return this.mimeType;
    }

    public String getContentID() {
        return this.contentId;
    }

    public String getContentLocation() {
        return this.contentLocation;
    }

    public String getContentEncoding() {
        return this.encoding;
    }
}
