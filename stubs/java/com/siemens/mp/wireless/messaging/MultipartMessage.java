// Stand-in for the phone maker's MMS message (com.siemens.mp.wireless.messaging.MultipartMessage).
package com.siemens.mp.wireless.messaging;

import javax.wireless.messaging.Message;

public interface MultipartMessage extends Message {
    void setSubject(String subject);

    void addMessagePart(MessagePart part);
}
