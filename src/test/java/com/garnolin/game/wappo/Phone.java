package com.garnolin.game.wappo;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts WappoJunior the way the phone does (headless MicroEmulator with the phone stand-in) and
 * drives it with commands and keys, as a player would.
 */
public class Phone {
    static final int SOFT_KEY = -4, END_KEY = -12, SELECT = -26;
    static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62;

    static WappoMenuMidlet midlet;
    static GameScreen game;
    static DisplayAccess display;
    static File home;
    /** What the phone printed: the stand-ins report there what they do (music, backlight). */
    static final StringBuffer output = new StringBuffer();

    /** Starts the emulator once per test JVM; with skipSplash the soft key skips to the main menu. */
    static WappoMenuMidlet start(boolean skipSplash) throws Exception {
        if (midlet != null)
            return midlet;
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                console.write(b);
                output.append((char) b);
            }
        }, true));
        home = Files.createTempDirectory("phone").toFile();
        System.setProperty("phone.drive", new File(home, "drive0").getPath());
        System.setProperty("phone.outbox", new File(home, "outbox").getPath());
        Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory",
            "--impl", "standin.PhoneServices", "--device", "org/microemu/device/default/phone.xml", "WappoJunior"});
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++)
            Thread.sleep(50);
        midlet = (WappoMenuMidlet) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        game = (GameScreen) waitFor(GameScreen.class, 10);
        if (skipSplash) {
            key(SOFT_KEY);
            waitFor(midlet.mainMenu, 10);
            // the splash's last pass still paints and then shows the menu itself
            waitUntil("the splash's end", () -> !GameScreen.running && GameScreen.sleeping, 10);
        }
        return midlet;
    }

    static Displayable current() {
        return display.getCurrent();
    }

    /** Waits until the given screen shows; fails after the given seconds. */
    static Displayable waitFor(Displayable screen, int seconds) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(20))
            if (current() == screen)
                return screen;
        throw new AssertionError("expected " + describe(screen) + " but " + describe(current()) + " shows");
    }

    /** Waits until a screen of the given class shows. */
    static Displayable waitFor(Class type, int seconds) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(20))
            if (type.isInstance(current()))
                return current();
        throw new AssertionError("expected a " + type.getName() + " but " + describe(current()) + " shows");
    }

    static void waitUntil(String what, BooleanSupplier condition, int seconds) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.getAsBoolean(); Thread.sleep(20))
            if (System.currentTimeMillis() > end)
                throw new AssertionError("waited in vain for " + what + "; " + describe(current()) + " shows");
    }

    /** Waits until the game's turn state machine reaches the given state. */
    static void waitForState(int state, int seconds) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(10))
            if (game.gameState == state)
                return;
        throw new AssertionError("expected game state " + state + " but it is " + game.gameState);
    }

    /** The text of the message screen (prompts, help, high score). */
    static String message() {
        return ((StringItem) midlet.messageForm.get(0)).getText();
    }

    static String describe(Displayable d) {
        return d == null ? "nothing" : d.getClass().getName() + " '" + d.getTitle() + "'";
    }

    /** Picks an entry of an implicit list. */
    static void select(final List list, final int index) throws Exception {
        waitFor(list, 10);
        onEventThread(new Runnable() {
            public void run() {
                list.setSelectedIndex(index, true);
                display.commandAction(List.SELECT_COMMAND, list);
            }
        });
    }

    /** Fires a command on the screen showing now, as its soft key does. */
    static void command(final Command command, final Displayable screen) throws Exception {
        waitFor(screen, 10);
        onEventThread(new Runnable() {
            public void run() {
                display.commandAction(command, screen);
            }
        });
    }

    static void onEventThread(Runnable r) throws Exception {
        Display.getDisplay(midlet).callSerially(r);
        Thread.sleep(100);
    }

    static void key(int code) throws Exception {
        display.keyPressed(code);
        display.keyReleased(code);
        Thread.sleep(150);
    }
}
