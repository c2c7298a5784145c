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

    public void registerImplementation(Map parameters) {
        register();
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    // Registers the file, sms and mms connections with the emulator's Connector.
    public static void register() {
        ImplFactory.registerGCF("file", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                return new DriveFileConnection(name, mode);
            }
        });
        ImplFactory.registerGCF("sms", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                return new MessageService(name, "sms");
            }
        });
        ImplFactory.registerGCF("mms", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                return new MessageService(name, "mms");
            }
        });
    }

    public static File driveFolder() {
        return new File(System.getProperty("phone.drive",
                System.getProperty("user.home") + "/.wappo-phone/drive0"));
    }

    public static File outboxFolder() {
        return new File(System.getProperty("phone.outbox",
                System.getProperty("user.home") + "/.wappo-phone/outbox"));
    }

    // Maps a phone path such as "0:/Pictures/x.jpg" (or "/0:/…") to its file in the drive folder.
    public static File driveFile(String path) throws IOException {
        String p = path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        if (!p.startsWith("0:")) {
            throw new IOException("No such drive: " + path);
        }
        File f = driveFolder();
        String[] names = p.substring(2).split("/");
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals("..")) {
                throw new IOException("Path leaves the drive: " + path);
            }
            if (names[i].length() > 0 && !names[i].equals(".")) {
                f = new File(f, names[i]);
            }
        }
        return f;
    }
}
