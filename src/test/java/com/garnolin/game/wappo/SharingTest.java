/*
 * Covers each way a best score leaves the phone: the online ranking from a local HighScoreServer
 * reached through Java's HTTP proxy settings, an MMS with a camera photo or a screenshot, and an
 * SMS recommendation. Setup fixes a best score and a nickname, so no game has to be played.
 * JUnit's name order carries the server's registrations from one test to the next, so the nick
 * checks in b and c rely on a. Sent messages land as files in the outbox folder given as
 * phone.outbox, and the tests read them back from there.
 */
package com.garnolin.game.wappo;

import static com.garnolin.game.wappo.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;

import standin.HighScoreServer;

/** Sending the high score online, by MMS and recommending the game by SMS. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SharingTest {
    static HighScoreServer server;
    static String imei;

    @BeforeClass
    public static void startPhoneAndServer() throws Exception {
        // port() gives the port the server got, and the proxy settings point there.
        server = HighScoreServer.start(0);
        // With the proxy set, every HTTP request the game makes reaches the local server while
        // keeping the host name from its URL.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        start(true);
        // Kept so the real IMEI can be restored after b switches phones.
        imei = System.getProperty("com.siemens.IMEI");
        game.updateBestScore(1234);
        midlet.nicknameField.setString("Anna");
        // readName copies the field's text into the game's name, the same step the name form
        // relies on.
        game.readName(midlet.nicknameField);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Main menu -> high score -> its send command -> the sharing list. */
    static void openSharingList() throws Exception {
        waitFor(midlet.mainMenu, 10);
        select(midlet.mainMenu, 1);
        // The high score shows on the message form, and its share command opens the sharing list.
        command(midlet.shareCommand, midlet.messageForm);
        waitFor(midlet.shareList, 5);
    }

    /** The sharing list -> the high score -> the main menu. */
    static void leaveSharingList() throws Exception {
        // Two dismisses are needed: one goes from the list back to the high score, the other from
        // there to the main menu.
        command(midlet.dismissCommand, midlet.shareList);
        command(midlet.dismissCommand, midlet.messageForm);
    }

    static void sendOnline() throws Exception {
        openSharingList();
        select(midlet.shareList, 0);
    }

    static void waitForRanking() throws Exception {
        waitUntil("the ranking", () -> current() != null && current() == midlet.resultForm, 10);
    }

    static String text(Form form) {
        return ((StringItem) form.get(0)).getText();
    }

    /** Fires an item's command as the phone does when the item is focused. */
    static void itemCommand(final Command command, final Item item) throws Exception {
        // The emulator's Item keeps its listener behind a non-public getter, so reflection reads
        // it.
        final Method m = Item.class.getDeclaredMethod("getItemCommandListener");
        m.setAccessible(true);
        onEventThread(new Runnable() {
            public void run() {
                try {
                    ((ItemCommandListener) m.invoke(item)).commandAction(command, item);
                } catch (Exception e) {
                    // Reflection's checked exceptions are wrapped, because run cannot throw them.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    static void confirm() throws Exception {
        // The message form carries one of two confirm commands, chosen by confirmPending.
        command(midlet.confirmPending ? midlet.confirmCommand : midlet.confirmSaveCommand, midlet.messageForm);
    }

    static File[] outbox(final String prefix) {
        File[] files = new File(home, "outbox").listFiles((dir, name) -> name.startsWith(prefix));
        // listFiles gives null while no outbox folder exists yet, and that counts as nothing sent.
        return files == null ? new File[0] : files;
    }

    @Test
    public void a_sendOnlineRegistersTheNickAndShowsTheRanking() throws Exception {
        sendOnline();
        waitForRanking();
        String ranking = text(midlet.resultForm);
        // The first send registers the nickname for this IMEI, and the ranking then lists it first
        // with 1234.
        assertTrue(ranking, ranking.contains("1. Anna 1234"));
        command(midlet.backCommand, midlet.resultForm);
        waitFor(midlet.shareList, 5);
        leaveSharingList();

        // A nickname in non-Latin letters is ranked too, as entry 2 with the same score; the
        // original nickname is restored afterwards for later tests.
        midlet.nicknameField.setString("\u0416\u0430\u043d\u0430");
        game.readName(midlet.nicknameField);
        sendOnline();
        waitForRanking();
        assertTrue(text(midlet.resultForm), text(midlet.resultForm).contains(" 2. \u0416\u0430\u043d\u0430 1234"));
        midlet.nicknameField.setString("Anna");
        game.readName(midlet.nicknameField);
        command(midlet.backCommand, midlet.resultForm);
        leaveSharingList();
    }

    @Test
    public void b_anotherPhoneGetsAnAlternativeNickAndSendsUnderIt() throws Exception {
        // On another IMEI the nickname is already taken, so the form offers it with a 1 appended,
        // and back sends under that nick.
        System.setProperty("com.siemens.IMEI", "351111111111118");
        try {
            sendOnline();
            waitFor(midlet.sendScoreForm, 10);
            assertEquals(TextResources.getText((short) 106), midlet.promptItem.getText());
            assertEquals("Anna1", midlet.nickInputField.getString());
            command(midlet.backCommand, midlet.sendScoreForm);
            waitForRanking();
            assertTrue(text(midlet.resultForm), text(midlet.resultForm).contains("Anna1 1234"));
        } finally {
            // Restoring in finally keeps a failure from leaving later tests on the other phone.
            System.setProperty("com.siemens.IMEI", imei);
        }
        command(midlet.backCommand, midlet.resultForm);
        leaveSharingList();
    }

    @Test
    public void c_aPhonePastTheNickLimitIsAskedForOneOfItsNicks() throws Exception {
        for (String nick : new String[] {"0042006f0062", "00430061007200" + "6c"}) {
            // Registers two more nicks for this IMEI straight at the server through the proxy, in
            // the encoded form its user query takes.
            HttpURLConnection c = (HttpURLConnection) new URL("http://communication-market.siemens.de/hs/user.asp?imei="
                    + imei + "&nick=" + nick + "&appid=x&mcc=1&mnc=1").openConnection();
            assertEquals(200, c.getResponseCode());
            c.disconnect();
        }
        midlet.nicknameField.setString("Zed");
        game.readName(midlet.nicknameField);
        sendOnline();
        waitFor(midlet.sendScoreForm, 10);
        // With those registrations a new nickname is turned down, and the form asks for one of the
        // phone's own nicks; typing one in and going back sends it.
        assertEquals(TextResources.getText((short) 17), midlet.sendScoreForm.getTitle());
        assertEquals(TextResources.getText((short) 105), midlet.promptItem.getText());
        midlet.nickInputField.setString("Anna");
        command(midlet.backCommand, midlet.sendScoreForm);
        waitForRanking();
        command(midlet.backCommand, midlet.resultForm);
        leaveSharingList();
    }

    @Test
    public void d_withoutTheServerTheErrorAlertShowsAndTheListReturns() throws Exception {
        // With the server stopped, the connection is refused.
        server.stop();
        openSharingList();
        // The refused connection's alert comes while the progress screen is on its way in: the event thread is
        // held at the soft keys while it shows that screen, the sender at its first print until then. Paints take
        // the soft keys too, so the queued ones run first.
        midlet.shareList.setSelectedIndex(0, true);
        // The latch opens once the event thread has run everything queued before it, so pending
        // paints are done before the locks are taken.
        final CountDownLatch idle = new CountDownLatch(1);
        onEventThread(idle::countDown);
        idle.await();
        Vector softKeys = DeviceFactory.getDevice().getSoftButtons();
        synchronized (softKeys) {
            // Holding both locks stops the event thread at the soft keys and the sender at its
            // first print, which the comment above describes.
            synchronized (System.out) {
                onEventThread(() -> display.commandAction(List.SELECT_COMMAND, midlet.shareList));
                // The event thread is known to be held once some thread's stack shows
                // updateCommands.
                waitUntil("the progress screen on its way", () -> Thread.getAllStackTraces().values().stream()
                        .anyMatch(t -> Arrays.stream(t).anyMatch(f -> f.getMethodName().equals("updateCommands"))), 10);
            }
            // Leaving the System.out block lets the sender reach its refused connection while the
            // soft keys stay held.
            waitFor(Alert.class, 10);
            assertEquals(TextResources.getText((short) 61), ((Alert) current()).getString());
        }
        // Once the alert goes, the sharing list comes back.
        waitFor(midlet.shareList, 10);
        leaveSharingList();
    }

    @Test
    public void e_mmsWithACameraPhotoLandsInTheOutbox() throws Exception {
        openSharingList();
        // Share entry 1 is the MMS, and media entry 0 takes a camera photo before the score form
        // opens.
        select(midlet.shareList, 1);
        select(midlet.mediaList, 0);
        waitUntil("the camera", () -> current() == midlet.cameraForm, 10);
        command(midlet.snapshotCommand, midlet.cameraForm);
        waitFor(midlet.highScoreForm, 10);
        assertNotNull("the photo shows", midlet.photoItem.getImage());

        // The item command on the score text opens a note box, and the note then replaces the
        // score text in the MMS, as the preview shows.
        itemCommand(midlet.copyTextCommand, midlet.scoreTextItem);
        waitFor(midlet.noteBox, 5);
        midlet.noteBox.setString("Beat this!");
        command(midlet.applyNoteCommand, midlet.noteBox);
        waitFor(midlet.highScoreForm, 5);
        command(midlet.mmsCommand, midlet.highScoreForm);
        waitFor(midlet.mmsForm, 5);
        assertEquals("Beat this!", midlet.mmsScoreItem.getText());
        command(midlet.backCommand, midlet.mmsForm);

        midlet.recipientField.setString("+491701234567");
        // With a recipient set, compose shows the prompt with text 139 before anything is sent.
        command(midlet.composeCommand, midlet.highScoreForm);
        waitFor(midlet.messageForm, 5);
        assertEquals(TextResources.getText((short) 139), message());
        confirm();
        // Each MMS lands as a folder holding message.txt and numbered part files.
        waitUntil("an MMS in the outbox", () -> outbox("mms").length > 0, 5);
        File mms = outbox("mms")[0];
        String message = new String(Files.readAllBytes(new File(mms, "message.txt").toPath()), "UTF-8");
        assertTrue(message, message.contains("mms://+491701234567"));
        assertTrue(message, message.contains(TextResources.getText((short) 117)));
        assertEquals("Beat this!", new String(Files.readAllBytes(new File(mms, "part1-WappoJunior_score.txt").toPath()), "UTF-8"));
        // The photo part must equal the JPEG the camera saved on the drive.
        assertArrayEquals("the photo's JPEG bytes",
                Files.readAllBytes(new File(home, "drive0/Pictures/WappoJunior_mms.jpg").toPath()),
                Files.readAllBytes(new File(mms, "part2-WappoJunior_mms.jpg").toPath()));
        waitFor(midlet.mainMenu, 10);
    }

    @Test
    public void f_mmsWithTheScreenshotAndNoRecipientSendsNothing() throws Exception {
        openSharingList();
        select(midlet.shareList, 1);
        select(midlet.mediaList, 1);
        waitFor(midlet.highScoreForm, 10);
        assertNotNull(midlet.photoItem.getImage());
        // The count is taken first so that the MMS from test e is not counted.
        int sent = outbox("mms").length;
        command(midlet.composeCommand, midlet.highScoreForm);
        confirm();
        waitFor(midlet.mainMenu, 10);
        assertEquals("no address, no message", sent, outbox("mms").length);
    }

    @Test
    public void g_smsRecommendationIsSentOrItsFailureShown() throws Exception {
        openSharingList();
        // Share entry 2 takes the body first, then the number, whose item command leads to the
        // confirm prompt.
        select(midlet.shareList, 2);
        waitFor(midlet.smsBodyBox, 5);
        midlet.smsBodyBox.setString("Try this game!");
        command(midlet.sendSmsCommand, midlet.smsBodyBox);
        waitFor(midlet.smsForm, 5);
        midlet.smsNumberField.setString("01701234567");
        itemCommand(midlet.smsItemCommand, midlet.smsNumberField);
        waitFor(midlet.messageForm, 5);
        confirm();
        waitFor(Alert.class, 10);
        assertEquals(TextResources.getText((short) 63), ((Alert) current()).getString());
        String sms = new String(Files.readAllBytes(outbox("sms")[0].toPath()), "UTF-8");
        // The SMS file records the address as an sms URL with port 16006, along with the body.
        assertTrue(sms, sms.contains("sms://01701234567:16006"));
        assertTrue(sms, sms.contains("Try this game!"));
        command(Alert.DISMISS_COMMAND, current());
        waitFor(midlet.shareList, 5);

        // An outbox path under a plain file cannot be created, so the second send fails and shows
        // the alert with text 103 instead.
        File blocked = new File(home, "blocked");
        blocked.createNewFile();
        System.setProperty("phone.outbox", new File(blocked, "outbox").getPath());
        select(midlet.shareList, 2);
        command(midlet.sendSmsCommand, midlet.smsBodyBox);
        midlet.smsNumberField.setString("01701234567");
        itemCommand(midlet.smsItemCommand, midlet.smsNumberField);
        confirm();
        waitFor(Alert.class, 10);
        assertEquals(TextResources.getText((short) 103), ((Alert) current()).getString());
    }
}
