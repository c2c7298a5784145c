// Stand-in for the phone maker's backlight API (com.siemens.mp.game.Light): keeps and reports the state.
package com.siemens.mp.game;

public class Light {
    private static boolean on = true;

    public static void setLightOn() {
        on = true;
        System.out.println("[phone] backlight on");
    }

    public static void setLightOff() {
        on = false;
        System.out.println("[phone] backlight off");
    }

    public static boolean isOn() {
        return on;
    }
}
