// Stand-in for the phone maker's Form (com.siemens.mp.lcdui.Form): a MIDP Form that passes its keys to a KeyDispatcher.
package com.siemens.mp.lcdui;

import javax.microedition.lcdui.KeyHookForm;

import org.microemu.device.DeviceFactory;

public class Form extends KeyHookForm {
    private KeyDispatcher dispatcher;

    public Form(String title) {
        super(title);
    }

    public void setKeyDispatcher(KeyDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public int getKeyAction(int key) {
        return DeviceFactory.getDevice().getInputMethod().getGameAction(key);
    }

    protected boolean keyHook(int key) {
        KeyDispatcher d = dispatcher;
        return d != null && d.keyEvent(key);
    }
}
