// Stand-in for the phone's services: its drive 0: (file://), its SMS and MMS network (sms://, mms://).
// Start the emulator with --impl standin.PhoneServices. Settings (system properties):
//   phone.drive  the folder that stands for drive 0:   (default ${user.home}/.wappo-phone/drive0)
//   phone.outbox the folder sent messages are put into (default ${user.home}/.wappo-phone/outbox)
package standin;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class PhoneServices implements ImplementationInitialization {

    // Registers the file, sms and mms connections with the emulator's Connector.
    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("file", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                return new DriveFileConnection(name);
            }
        });
        ConnectorAdapter messages = new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                return new MessageService(name);
            }
        };
        ImplFactory.registerGCF("sms", messages);
        ImplFactory.registerGCF("mms", messages);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public static File outboxFolder() {
        return new File(System.getProperty("phone.outbox",
                System.getProperty("user.home") + "/.wappo-phone/outbox"));
    }

    // Maps a phone path such as "0:/Pictures/x.jpg" or "file:///0:/Pictures/x.jpg" to its file in the drive folder.
    public static File driveFile(String path) {
        return new File(System.getProperty("phone.drive", System.getProperty("user.home") + "/.wappo-phone/drive0"),
                path.substring(path.indexOf("0:") + 2));
    }
}
