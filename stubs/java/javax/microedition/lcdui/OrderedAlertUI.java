// Stand-in helper (not a phone API): the UI of an alert on the phone stand-in (standin.PhoneDevice). MicroEmulator
// 2.0.4 shows an alert given with its next screen at once, while the screen changes asked for before it still wait
// in its queue and then cover it; as on the phone, the alert is shown once those changes are done. It lives in this
// package because MicroEmulator's alert internals are package-private.
package javax.microedition.lcdui;

import org.microemu.device.j2se.ui.J2SEAlertUI;

public class OrderedAlertUI extends J2SEAlertUI {

    public OrderedAlertUI(Alert alert) {
        super(alert);
    }

    public void showNotify() {
        super.showNotify();
        final Alert alert = (Alert) displayable;
        final Displayable next = Alert.nextDisplayable;
        final Display display = alert.currentDisplay;
        display.callSerially(new Runnable() {
            public void run() {
                if (!(display.getCurrent() instanceof Alert)) {
                    display.setCurrent(alert, next);
                }
            }
        });
    }
}
