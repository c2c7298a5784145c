// Stand-in for the JSR-120 message (javax.wireless.messaging.Message): a message with an address.
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);

    String getAddress();
}
