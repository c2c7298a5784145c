// Stand-in helper (not a phone API): a Form that offers its key presses to a hook before MicroEmulator's own
// handling; it lives in this package because MicroEmulator's Form key methods are package-private.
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
}
