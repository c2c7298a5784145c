// Stand-in for the phone maker's Command (com.siemens.mp.lcdui.Command): a MIDP Command; the soft-key icon it
// may be given is dropped (the emulator has no soft-key icons to draw).
package com.siemens.mp.lcdui;

public class Command extends javax.microedition.lcdui.Command {

    public Command(String label, int commandType, int priority) {
        super(label, commandType, priority);
    }

    public Command(String label, int commandType, int priority, char icon) {
        super(label, commandType, priority);
    }
}
