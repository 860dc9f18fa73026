/* Stands in for the WMA (JSR 120/205) interface javax.wireless.messaging.Message, which MicroEmulator lacks. */
package javax.wireless.messaging;

public interface Message {
    String getAddress();

    void setAddress(String address);
}
