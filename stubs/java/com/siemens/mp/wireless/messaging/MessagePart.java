// Stand-in for the phone maker's MMS message part (com.siemens.mp.wireless.messaging.MessagePart): holds
// the content and its description.
package com.siemens.mp.wireless.messaging;

/**
 * Holds an MMS part's bytes, MIME type, ID, location and encoding exactly as given.
 */
public class MessagePart {
    private final byte[] content;
    private final String mimeType;
    private final String contentId;
    private final String contentLocation;
    private final String encoding;

    public MessagePart(byte[] content, String mimeType, String contentId, String contentLocation, String encoding) {
        this.content = content;
        this.mimeType = mimeType;
        this.contentId = contentId;
        this.contentLocation = contentLocation;
        this.encoding = encoding;
    }

    public byte[] getContent() {
        return content;
    }

    public String getMIMEType() {
        return mimeType;
    }

    public String getContentID() {
        return contentId;
    }

    public String getContentLocation() {
        return contentLocation;
    }

    public String getEncoding() {
        return encoding;
    }
}
