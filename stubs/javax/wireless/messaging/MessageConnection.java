/* Stands in for the WMA (JSR 120/205) interface javax.wireless.messaging.MessageConnection, which MicroEmulator lacks.
 * Connector.open("sms://...") and ("mms://...") reach org.microemu.cldc.sms.Connection and org.microemu.cldc.mms.Connection. */
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";
    String MULTIPART_MESSAGE = "multipart";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
