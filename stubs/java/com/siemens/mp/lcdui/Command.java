// Stand-in for the phone maker's Command (com.siemens.mp.lcdui.Command): a MIDP Command that can carry a soft-key icon.
package com.siemens.mp.lcdui;

public class Command extends javax.microedition.lcdui.Command {
    private final char icon;

    public Command(String label, int commandType, int priority) {
        this(label, commandType, priority, (char) 0);
    }

    public Command(String label, int commandType, int priority, char icon) {
        super(label, commandType, priority);
        this.icon = icon;
    }

    public char getIcon() {
        return icon;
    }
}
