// Stand-in for the phone's SMS and MMS network (sms://, mms://): a sent message is put into the outbox folder.
//   SMS: <outbox>/sms-<time>-<n>.txt holding "To:", "Connection:", "Date:" lines, an empty line and the text.
//   MMS: <outbox>/mms-<time>-<n>/message.txt holding "To:", "Connection:", "Date:", "Subject:", "Parts:" and one
//        block per part (file, type, id, location, encoding, size), and part<i>-<location> holding each part's bytes.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.TextMessage;

import com.siemens.mp.wireless.messaging.MessageConnection;
import com.siemens.mp.wireless.messaging.MessagePart;
import com.siemens.mp.wireless.messaging.MultipartMessage;

public class MessageService implements MessageConnection {
    private static int sequence = 0;

    private final String url;

    public MessageService(String url) {
        this.url = url;
    }

    // "text" gives an SMS, "multipart" an MMS.
    public Message newMessage(String type) {
        return TEXT_MESSAGE.equals(type) ? new Text() : new Multipart();
    }

    // A message without a recipient ("sms://:5000", "mms://") is refused.
    public void send(Message message) throws IOException {
        String rest = message.getAddress().substring(message.getAddress().indexOf("://") + 3);
        if (rest.length() == 0 || rest.startsWith(":")) {
            throw new IOException("No recipient");
        }
        if (message instanceof Text) {
            sendText((Text) message);
        } else {
            sendMultipart((Multipart) message);
        }
    }

    public void close() {
    }

    private void sendText(Text m) throws IOException {
        File file = newEntry("sms", ".txt");
        Files.write(file.toPath(), (headers(m) + "\n" + m.text).getBytes("UTF-8"));
        System.out.println("[phone] SMS to " + m.address + " put into " + file);
    }

    private void sendMultipart(Multipart m) throws IOException {
        File dir = newEntry("mms", "");
        dir.mkdir();
        StringBuffer sb = new StringBuffer(headers(m));
        sb.append("Subject: ").append(m.subject).append('\n');
        sb.append("Parts: ").append(m.parts.size()).append('\n');
        for (int i = 0; i < m.parts.size(); i++) {
            MessagePart p = (MessagePart) m.parts.elementAt(i);
            String fileName = "part" + (i + 1) + "-" + p.getContentLocation();
            Files.write(new File(dir, fileName).toPath(), p.getContent());
            sb.append("\nPart ").append(i + 1).append('\n');
            sb.append("File: ").append(fileName).append('\n');
            sb.append("Content-Type: ").append(p.getMIMEType()).append('\n');
            sb.append("Content-ID: ").append(p.getContentID()).append('\n');
            sb.append("Content-Location: ").append(p.getContentLocation()).append('\n');
            sb.append("Encoding: ").append(p.getEncoding()).append('\n');
            sb.append("Size: ").append(p.getContent().length).append('\n');
        }
        Files.write(new File(dir, "message.txt").toPath(), sb.toString().getBytes("UTF-8"));
        System.out.println("[phone] MMS to " + m.address + " put into " + dir);
    }

    private String headers(Message m) {
        return "To: " + m.getAddress() + "\n"
                + "Connection: " + url + "\n"
                + "Date: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\n";
    }

    // A new name in the outbox (made when missing; an unwritable outbox fails on writing).
    private static synchronized File newEntry(String kind, String suffix) {
        File outbox = PhoneServices.outboxFolder();
        outbox.mkdirs();
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        return new File(outbox, kind + "-" + stamp + "-" + (++sequence) + suffix);
    }

    static class Addressed {
        String address;

        public void setAddress(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }
    }

    static class Text extends Addressed implements TextMessage {
        private String text;

        public void setPayloadText(String text) {
            this.text = text;
        }
    }

    static class Multipart extends Addressed implements MultipartMessage {
        private String subject;
        private final Vector parts = new Vector();

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public void addMessagePart(MessagePart part) {
            parts.addElement(part);
        }
    }
}
