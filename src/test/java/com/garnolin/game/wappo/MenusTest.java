/*
 * Drives one emulated phone through the splash, the settings list, the about screen and the exit
 * prompt. JUnit's name order makes each test start on the screen the previous one left. All of
 * them work through Phone's shared static midlet, game and display, so none can run alone or in
 * another order. The first test calls start(false) so that the splash stays in and its pictures
 * can be checked.
 */
package com.garnolin.game.wappo;

import static com.garnolin.game.wappo.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.ImageItem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.siemens.mp.game.Light;

/** Start, settings, about and exit, in this order on one phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    /** The colour of the picture's centre on the screen buffer the canvas paints. */
    static int centre() {
        int[] rgb = new int[1];
        // Reads one pixel at (65, 65) of the buffer the canvas paints into, not of the real
        // screen.
        game.bufferImage.getRGB(rgb, 0, 1, 65, 65, 1, 1);
        // The mask drops the alpha byte, so the checks compare plain RGB values.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void a_startShowsBothSplashPicturesThenTheMainMenu() throws Exception {
        // Phone.start returns at once if the emulator already runs in this JVM, and in that case
        // the splash would be long over.
        start(false);
        waitFor(GameScreen.class, 10);
        // The buffer stays white until the first picture is painted, so this polls for up to 50 ×
        // 20 ms, one second, before checking.
        for (int i = 0; i < 50 && centre() == 0xFFFFFF; i++)
            Thread.sleep(20);
        assertEquals("first splash picture", 0x3C78C8, centre());
        // The pause has to outlast the first picture and still land on the second one, before the
        // main menu replaces it.
        Thread.sleep(2500);
        assertEquals("second splash picture", 0xFAC83C, centre());
        waitFor(midlet.mainMenu, 10);
        // The six entries map to text ids two higher: entry 0 to text 2, entry 5 to text 7.
        assertEquals(6, midlet.mainMenu.size());
        // (MicroEmulator's implicit List drops the icons the game hands it)
        for (int i = 0; i < 6; i++)
            assertEquals(TextResources.getText((short) (i + 2)), midlet.mainMenu.getString(i));
        // With the in-memory record store from start, no settings exist yet, so the defaults
        // apply.
        assertTrue("sound is on at first start", game.isSoundOn());
        assertTrue("start music", output.indexOf("[phone] music start.mid") >= 0);
    }

    @Test
    public void b_settingsAreAppliedSavedAndLoadedAgain() throws Exception {
        select(midlet.mainMenu, 2);
        waitFor(midlet.settingsList, 5);
        assertTrue(midlet.settingsList.isSelected(0));
        assertTrue(Light.isOn());
        // Judging by the checks after the dismiss, box 0 controls sound and box 1 controls the
        // backlight.
        midlet.settingsList.setSelectedIndex(0, false);
        midlet.settingsList.setSelectedIndex(1, false);
        command(midlet.dismissCommand, midlet.settingsList);
        waitFor(midlet.mainMenu, 5);
        assertFalse(game.isSoundOn());
        assertFalse("backlight switched off", Light.isOn());

        // a restart reads the settings record again, bound to this phone's IMEI
        game.setSound(true);
        // Switching both on in memory and then reloading must bring back the stored off values,
        // which proves the dismiss saved them and did not only apply them.
        game.setLight(true);
        game.loadSettings();
        assertFalse(game.isSoundOn());
        assertFalse(game.isLightOn());
        String imei = System.getProperty("com.siemens.IMEI");
        // Under another IMEI, loadSettings ignores the stored record and sound falls back to on;
        // the real IMEI goes back before the assert so that later tests read their own record.
        System.setProperty("com.siemens.IMEI", "351111111111118");
        game.loadSettings();
        System.setProperty("com.siemens.IMEI", imei);
        assertTrue("another phone's record is not used", game.isSoundOn());
    }

    @Test
    public void c_aboutShowsItsPicture() throws Exception {
        select(midlet.mainMenu, 4);
        waitFor(midlet.messageForm, 5);
        assertEquals(TextResources.getText((short) 6), midlet.messageForm.getTitle());
        assertSame(midlet.aboutImage, ((ImageItem) midlet.messageForm.get(0)).getImage());
        command(midlet.backCommand, midlet.messageForm);
        waitFor(midlet.mainMenu, 5);
    }

    @Test
    public void d_exitAsksThenEndsTheMidlet() throws Exception {
        select(midlet.mainMenu, 5);
        waitFor(midlet.messageForm, 5);
        assertEquals(TextResources.getText((short) 142), message());
        command(midlet.declineCommand, midlet.messageForm);
        waitFor(midlet.mainMenu, 5);
        select(midlet.mainMenu, 5);
        // Declining returns to the menu; confirming ends the MIDlet, which is polled for up to 100
        // × 50 ms, five seconds, until the bridge stops reporting it.
        command(midlet.confirmSaveCommand, midlet.messageForm);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
            Thread.sleep(50);
        assertNotSame("the MIDlet has ended", midlet, MIDletBridge.getCurrentMIDlet());
    }
}
