// Stand-in for the phone's file connection (file:///0:/…): a file in the folder that stands for drive 0:.
package standin;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.siemens.mp.io.file.FileConnection;

public class DriveFileConnection implements FileConnection {
    private final File file;

    public DriveFileConnection(String url) {
        file = PhoneServices.driveFile(url);
    }

    public boolean exists() {
        return file.exists();
    }

    public void create() throws IOException {
        file.getParentFile().mkdirs();
        file.createNewFile();
    }

    public InputStream openInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    // Writes the file anew from its start.
    public OutputStream openOutputStream() throws IOException {
        return new BufferedOutputStream(new FileOutputStream(file));
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    // Streams already open stay usable.
    public void close() {
    }
}
