// Stand-in for the phone maker's file connection (com.siemens.mp.io.file.FileConnection).
package com.siemens.mp.io.file;

import java.io.IOException;

import javax.microedition.io.StreamConnection;

public interface FileConnection extends StreamConnection {
    boolean exists();

    void create() throws IOException;
}
