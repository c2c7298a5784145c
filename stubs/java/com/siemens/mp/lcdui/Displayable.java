// Stand-in for the phone maker's headline API (com.siemens.mp.lcdui.Displayable): keeps the icon per screen
// (the emulator has no headline to draw it in).
package com.siemens.mp.lcdui;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class Displayable {
    private static final Hashtable icons = new Hashtable();

    public static void setHeadlineIcon(javax.microedition.lcdui.Displayable d, Image icon) {
        if (icon == null) {
            icons.remove(d);
        } else {
            icons.put(d, icon);
        }
    }

    public static Image getHeadlineIcon(javax.microedition.lcdui.Displayable d) {
        return (Image) icons.get(d);
    }
}
