// Stand-in for the phone maker's headline API (com.siemens.mp.lcdui.Displayable): keeps nothing, as the
// emulator has no headline to draw the icon in.
package com.siemens.mp.lcdui;

import javax.microedition.lcdui.Image;

public class Displayable {

    public static void setHeadlineIcon(javax.microedition.lcdui.Displayable d, Image icon) {
    }
}
