// Stand-in for the phone maker's MMS connection (com.siemens.mp.wireless.messaging.MessageConnection):
// a JSR-120 MessageConnection whose newMessage("multipart") gives a MultipartMessage.
package com.siemens.mp.wireless.messaging;

public interface MessageConnection extends javax.wireless.messaging.MessageConnection {
}
