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
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.microedition.io.Connector;

import com.siemens.mp.io.file.FileConnection;

public class DriveFileConnection implements FileConnection {
    private final String url;
    private final File file;
    private final int mode;
    private boolean closed;

    public DriveFileConnection(String url, int mode) throws IOException {
        if (!url.startsWith("file://")) {
            throw new IllegalArgumentException("Not a file URL: " + url);
        }
        this.url = url;
        this.mode = mode;
        this.file = PhoneServices.driveFile(decode(url.substring("file://".length())));
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        if (s.indexOf('%') < 0) {
            return s;
        }
        return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("Connection closed: " + url);
        }
    }

    public boolean exists() {
        return file.exists();
    }

    public void create() throws IOException {
        checkOpen();
        if ((mode & Connector.WRITE) == 0) {
            throw new SecurityException("Opened read-only: " + url);
        }
        makeParents();
        if (!file.createNewFile()) {
            throw new IOException("Already exists: " + url);
        }
    }

    private void makeParents() throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot make folder " + parent);
        }
    }

    public InputStream openInputStream() throws IOException {
        checkOpen();
        if ((mode & Connector.READ) == 0) {
            throw new SecurityException("Opened write-only: " + url);
        }
        if (!file.isFile()) {
            throw new IOException("No such file: " + url);
        }
        return new FileInputStream(file);
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    // Writes the file anew from its start.
    public OutputStream openOutputStream() throws IOException {
        checkOpen();
        if ((mode & Connector.WRITE) == 0) {
            throw new SecurityException("Opened read-only: " + url);
        }
        makeParents();
        return new BufferedOutputStream(new FileOutputStream(file));
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    // Streams already open stay usable.
    public void close() {
        closed = true;
    }
}
