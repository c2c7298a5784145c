// Stand-in for the phone's screen (phone.xml names it): MicroEmulator's J2SE device whose screen changes keep their
// order: a screen is hidden before the next is shown, and alerts keep their place
// (javax.microedition.lcdui.OrderedAlertUI).
package standin;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.OrderedAlertUI;
import javax.microedition.lcdui.TextBox;

import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

public class PhoneDevice extends J2SEDevice {
    private final UIFactory emulator = super.getUIFactory();

    private final UIFactory ui = new UIFactory() {
        public EventDispatcher createEventDispatcher(Display display) {
            // MicroEmulator queues the hiding of the screen that goes behind the screen changes already waiting, so
            // it can come after that screen is shown again; as on the phone, it is hidden before the next is shown.
            EventDispatcher dispatcher = new EventDispatcher() {
                public void put(Event event) {
                    if (event instanceof HideNotifyEvent) {
                        event.run();
                    } else {
                        super.put(event);
                    }
                }
            };
            Thread thread = new Thread(dispatcher, EventDispatcher.EVENT_DISPATCHER_NAME);
            thread.setDaemon(true);
            thread.start();
            return dispatcher;
        }

        public AlertUI createAlertUI(Alert alert) {
            return new OrderedAlertUI(alert);
        }

        public CanvasUI createCanvasUI(Canvas canvas) {
            return emulator.createCanvasUI(canvas);
        }

        public CommandUI createCommandUI(Command command) {
            return emulator.createCommandUI(command);
        }

        public FormUI createFormUI(Form form) {
            return emulator.createFormUI(form);
        }

        public ListUI createListUI(List list) {
            return emulator.createListUI(list);
        }

        public TextBoxUI createTextBoxUI(TextBox textBox) {
            return emulator.createTextBoxUI(textBox);
        }
    };

    public UIFactory getUIFactory() {
        return ui;
    }
}
