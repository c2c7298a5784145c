// Stand-in for the phone's SMS and MMS network (sms://, mms://): a sent message is put into the outbox folder.
//   SMS: <outbox>/sms-<time>-<n>.txt holding "To:", "Connection:", "Date:" lines, an empty line and the text.
//   MMS: <outbox>/mms-<time>-<n>/message.txt holding "To:", "Subject:", "Date:", "Parts:" and one block per
//        part (file, type, id, location, encoding, size), and part<i>-<location> holding each part's bytes.
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.TextMessage;

import com.siemens.mp.wireless.messaging.MessageConnection;
import com.siemens.mp.wireless.messaging.MessagePart;
import com.siemens.mp.wireless.messaging.MultipartMessage;

public class MessageService implements MessageConnection {
    public static final String MULTIPART_MESSAGE = "multipart";

    private static int sequence = 0;

    private final String url;
    private final String scheme;
    private boolean closed;

    public MessageService(String url, String scheme) {
        this.url = url;
        this.scheme = scheme;
    }

    // The address when it names a recipient ("sms://+123:5000"), else null ("sms://:5000", "mms://").
    private static String recipient(String address) {
        String rest = address.substring(address.indexOf("://") + 3);
        return rest.length() == 0 || rest.startsWith(":") ? null : address;
    }

    public Message newMessage(String type) {
        Message m;
        if (scheme.equals("sms") && TEXT_MESSAGE.equals(type)) {
            m = new Text();
        } else if (scheme.equals("mms") && MULTIPART_MESSAGE.equals(type)) {
            m = new Multipart();
        } else {
            throw new IllegalArgumentException("No " + type + " messages on " + scheme);
        }
        m.setAddress(recipient(url));
        return m;
    }

    public void send(Message message) throws IOException {
        if (closed) {
            throw new IOException("Connection closed: " + url);
        }
        if (message.getAddress() == null || recipient(message.getAddress()) == null) {
            throw new IOException("No recipient");
        }
        if (message instanceof Text && scheme.equals("sms")) {
            sendText((Text) message);
        } else if (message instanceof Multipart && scheme.equals("mms")) {
            sendMultipart((Multipart) message);
        } else {
            throw new IllegalArgumentException("Cannot send this message on " + scheme);
        }
    }

    public void close() {
        closed = true;
    }

    private void sendText(Text m) throws IOException {
        File file = newEntry("sms", ".txt", false);
        String text = m.getPayloadText() == null ? "" : m.getPayloadText();
        write(file, (headers(m) + "\n" + text).getBytes("UTF-8"));
        System.out.println("[phone] SMS to " + m.getAddress() + " put into " + file);
    }

    private void sendMultipart(Multipart m) throws IOException {
        File dir = newEntry("mms", "", true);
        MessagePart[] parts = m.getMessageParts();
        StringBuffer sb = new StringBuffer(headers(m));
        sb.append("Subject: ").append(m.getSubject() == null ? "" : m.getSubject()).append('\n');
        sb.append("Parts: ").append(parts.length).append('\n');
        for (int i = 0; i < parts.length; i++) {
            MessagePart p = parts[i];
            String name = p.getContentLocation() != null ? p.getContentLocation() : p.getContentID();
            String fileName = "part" + (i + 1) + "-" + safeName(name);
            byte[] content = p.getContent() == null ? new byte[0] : p.getContent();
            write(new File(dir, fileName), content);
            sb.append("\nPart ").append(i + 1).append('\n');
            sb.append("File: ").append(fileName).append('\n');
            sb.append("Content-Type: ").append(p.getMIMEType()).append('\n');
            sb.append("Content-ID: ").append(p.getContentID()).append('\n');
            sb.append("Content-Location: ").append(p.getContentLocation()).append('\n');
            sb.append("Encoding: ").append(p.getEncoding()).append('\n');
            sb.append("Size: ").append(content.length).append('\n');
        }
        write(new File(dir, "message.txt"), sb.toString().getBytes("UTF-8"));
        System.out.println("[phone] MMS to " + m.getAddress() + " put into " + dir);
    }

    private String headers(Message m) {
        return "To: " + m.getAddress() + "\n"
                + "Connection: " + url + "\n"
                + "Date: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\n";
    }

    private static String safeName(String name) {
        if (name == null || name.length() == 0) {
            return "data";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean plain = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '-' || c == '_';
            sb.append(plain ? c : '_');
        }
        return sb.toString();
    }

    // Makes a new, not yet used file or folder in the outbox.
    private static File newEntry(String kind, String suffix, boolean folder) throws IOException {
        File outbox = PhoneServices.outboxFolder();
        if (!outbox.isDirectory() && !outbox.mkdirs()) {
            throw new IOException("Cannot make outbox " + outbox);
        }
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        while (true) {
            File f;
            synchronized (MessageService.class) {
                f = new File(outbox, kind + "-" + stamp + "-" + (++sequence) + suffix);
            }
            if (f.exists()) {
                continue;
            }
            if (folder ? f.mkdir() : f.createNewFile()) {
                return f;
            }
            if (!f.exists()) {
                throw new IOException("Cannot write into outbox " + outbox);
            }
        }
    }

    private static void write(File file, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    static class Text implements TextMessage {
        private String address;
        private String text;

        public void setAddress(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        public String getPayloadText() {
            return text;
        }
    }

    static class Multipart implements MultipartMessage {
        private String address;
        private String subject;
        private final Vector parts = new Vector();

        public void setAddress(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public String getSubject() {
            return subject;
        }

        public void addMessagePart(MessagePart part) {
            parts.addElement(part);
        }

        public MessagePart[] getMessageParts() {
            MessagePart[] a = new MessagePart[parts.size()];
            parts.copyInto(a);
            return a;
        }
    }
}
