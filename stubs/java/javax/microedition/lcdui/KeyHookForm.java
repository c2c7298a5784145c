// Stand-in helper (not a phone API): a Form that offers its key presses to a hook before MicroEmulator's own
// handling and, as the phone does, offers its items' commands among its own (MicroEmulator 2.0.4 does not); it
// lives in this package because MicroEmulator's Form internals are package-private.
package javax.microedition.lcdui;

public class KeyHookForm extends Form {

    public KeyHookForm(String title) {
        super(title);
    }

    void keyPressed(int keyCode) {
        if (!keyHook(keyCode)) {
            super.keyPressed(keyCode);
        }
    }

    // Returns true when the key is consumed.
    protected boolean keyHook(int keyCode) {
        return false;
    }

    void showNotify() {
        super.showNotify();
        for (int i = 0; i < numOfItems; i++) {
            for (int j = 0; j < items[i].commands.size(); j++) {
                addCommand(((Command) items[i].commands.elementAt(j)).getItemCommand(items[i]));
            }
        }
        // MicroEmulator's Display.setCurrent(Alert, next) never hides the screen it replaces, so a focused text
        // field keeps the key input and the select key stops working on lists: hide this form once it is gone.
        new Thread() {
            public void run() {
                do {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        return;
                    }
                } while (isShown());
                if (focusItemIndex >= 0) {
                    hideNotify();
                }
            }
        }.start();
    }
}
