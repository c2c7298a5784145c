// Stand-in for the phone maker's key listener of a Form (com.siemens.mp.lcdui.KeyDispatcher).
package com.siemens.mp.lcdui;

public interface KeyDispatcher {
    // Returns true when the key was used and the Form should not handle it.
    boolean keyEvent(int key);
}
