/*
 * Drives the running midlet through the game-slot list and the high-score screen using the Phone
 * helpers, checking list texts, dialogs and stored game values. All tests share one started phone
 * and run in name order, each starting on the screen the previous one left: a opens the slot list,
 * b and c both act on the second slot selected in b, and c closes the list before d picks from the
 * main menu.
 */
package com.garnolin.game.wappo;

import static com.garnolin.game.wappo.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game slots and the high score's summary and reset. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SlotsTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        // Started once for all four tests, because each depends on the state the one before left.
        start(true);
    }

    @Test
    public void a_theFirstEntryOpensTheFiveSlots() throws Exception {
        select(midlet.mainMenu, 0);
        waitFor(midlet.scoreList, 5);
        assertEquals(5, midlet.scoreList.size());
        // Default names are Game plus the 1-based slot number, so index 1 shows Game2.
        for (int i = 0; i < 5; i++)
            assertEquals("Game" + (i + 1), midlet.scoreList.getString(i));
    }

    @Test
    public void b_renamingRefusesAnEmptyNameAndAsksOnLeaving() throws Exception {
        // Index 1 stays selected for the rest of b and for c.
        midlet.scoreList.setSelectedIndex(1, true);
        command(midlet.editRecordCommand, midlet.scoreList);
        waitFor(midlet.scoreEntryForm, 5);
        assertEquals("Game2", midlet.scoreNameField.getString());
        midlet.scoreNameField.setString("  ");
        command(midlet.saveCommand, midlet.scoreEntryForm);
        // A refused save changes no screen, so a fixed pause stands in for waiting on a change
        // that must not come.
        Thread.sleep(300);
        assertSame("an empty name is refused", midlet.scoreEntryForm, current());

        midlet.scoreNameField.setString("Bee");
        command(midlet.saveCommand, midlet.scoreEntryForm);
        waitFor(Alert.class, 5);
        assertEquals(TextResources.getText((short) 66), ((Alert) current()).getString());
        waitFor(midlet.scoreList, 5);
        assertEquals("Bee", midlet.scoreList.getString(1));
        // Clearing the in-memory name and reloading shows that Bee came from the saved settings,
        // not from the list.
        game.resetPlayerName(1);
        game.loadSettings();
        assertEquals("saved", "Bee", new String(game.getPlayerName(1), 0, game.getLevelNameLength(1)));

        command(midlet.editRecordCommand, midlet.scoreList);
        midlet.scoreNameField.setString("Wasp");
        // Leaving with an unsaved edit asks first, and declining drops Wasp, so slot 2 keeps Bee.
        command(midlet.dismissCommand, midlet.scoreEntryForm);
        waitFor(midlet.messageForm, 5);
        assertEquals(TextResources.getText((short) 58), message());
        command(midlet.declineCommand, midlet.messageForm);
        waitFor(midlet.scoreList, 5);
        assertEquals("Bee", midlet.scoreList.getString(1));
    }

    @Test
    public void c_resetReturnsTheSlotToLevelZero() throws Exception {
        // Gives slot 2 progress so the reset has values to clear.
        game.setSlotLevel(1, 7);
        game.setSlotScore(1, 420);
        command(midlet.resetRecordCommand, midlet.scoreList);
        waitFor(midlet.messageForm, 5);
        assertEquals(TextResources.getText((short) 62), message());
        command(midlet.confirmCommand, midlet.messageForm);
        waitFor(midlet.scoreList, 5);
        // The reset also restores the default name, undoing b's Bee.
        assertEquals("Game2", midlet.scoreList.getString(1));
        assertEquals(0, game.getSlotLevel(1));
        assertEquals(0, game.getSlotScore(1));
        command(midlet.dismissCommand, midlet.scoreList);
    }

    @Test
    public void d_highScoreShowsNameAndBestAndResets() throws Exception {
        game.updateBestScore(880);
        midlet.nicknameField.setString("Max");
        game.readName(midlet.nicknameField);
        select(midlet.mainMenu, 1);
        waitFor(midlet.messageForm, 5);
        // The summary is the nickname, a newline, then the best score followed by text 42.
        assertEquals("Max\n880 " + TextResources.getText((short) 42), message());
        command(midlet.restartCommand, midlet.messageForm);
        assertEquals(TextResources.getText((short) 59), message());
        command(midlet.declineCommand, midlet.messageForm);
        // Declining the reset leaves the best score untouched.
        assertEquals(880, game.getBestScore());
        command(midlet.restartCommand, midlet.messageForm);
        command(midlet.confirmSaveCommand, midlet.messageForm);
        assertEquals(0, game.getBestScore());
        // The saved name is cleared along with the score, leaving an empty first line.
        assertEquals("\n0 " + TextResources.getText((short) 42), message());
    }
}
