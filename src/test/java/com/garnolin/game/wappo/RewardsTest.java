/*
 * Checks the rank rewards at levels 50 and 200 and the tunes for a win and a loss. Each play jumps
 * slot 0 straight to a level through setSlotLevel, restarts from the soft-key menu to load it, and
 * plays a fixed line of arrows that fits only that level's map. Music is found by searching the
 * captured console output from a mark taken just before the play. Saved rewards are looked up
 * under the temporary phone drive.
 */
package com.garnolin.game.wappo;

import static com.garnolin.game.wappo.Phone.*;
import static com.garnolin.game.wappo.PlayTest.move;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Rank rewards at levels 50 and 200 and the music of a win and a loss. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RewardsTest {
    /**
     * Both paths are relative to the phone drive; drive() puts them under home/drive0, the folder
     * Phone gives as phone.drive.
     */
    static final File WALLPAPER = new File("Pictures/Wappo Junior 1.jpg"), RINGTONE = new File("Sounds/Wappo Junior.mid");

    @BeforeClass
    public static void startPhone() throws Exception {
        start(true);
        select(midlet.mainMenu, 0);
        select(midlet.scoreList, 0);
        // This starts a new game on slot 0 at difficulty 0, so the tutorial may still be running
        // when play first opens the soft-key menu.
        select(midlet.difficultyList, 0);
    }

    static File drive(File file) {
        return new File(new File(home, "drive0"), file.getPath());
    }

    /** Sets the first slot to the level, restarts it from the in-game menu and plays the moves. */
    static void play(int level, String moves) throws Exception {
        waitFor(game, 10);
        // Waits until no level transition is in progress before the slot's level is changed.
        waitUntil("the level", () -> !game.transitioning, 10);
        game.setSlotLevel(0, level);
        key(SOFT_KEY);
        // While the tutorial script runs, the soft key opens the options list instead of the
        // in-game menu, and entry 1 of whichever list opens restarts the level.
        select(game.scripted ? midlet.optionsList : midlet.gameMenu, 1);
        waitFor(game, 15);
        for (char c : moves.toCharArray())
            move(arrow(c));
    }

    static int arrow(char move) {
        // Any character other than U, D or L maps to RIGHT, so R needs no case of its own.
        return move == 'U' ? UP : move == 'D' ? DOWN : move == 'L' ? LEFT : RIGHT;
    }

    /** Plays a winning line; its last move's win ends on the rank prompt. */
    static void playWin(int level, String moves) throws Exception {
        // The last move is pressed with key rather than move, because the win goes on to the rank
        // prompt and never reaches state 2 or 4; for example, "ULDRUR" plays ULDRU through move
        // and then presses R.
        play(level, moves.substring(0, moves.length() - 1));
        waitForState(2, 10);
        key(arrow(moves.charAt(moves.length() - 1)));
        waitFor(midlet.messageForm, 15);
    }

    @Test
    public void a_level50sWallpaperIsSavedOnYesAndPlayGoesOn() throws Exception {
        // The mark keeps tunes played earlier in the output from counting.
        int mark = output.length();
        playWin(50, "ULDRUR");
        assertEquals(TextResources.getText((short) 121) + "\n" + TextResources.getText((short) 125), message());
        assertTrue("won tune", output.indexOf("[phone] music won.mid", mark) >= 0);
        command(midlet.confirmCommand, midlet.messageForm);
        waitFor(game, 10);
        waitForState(2, 10);
        // Saying yes writes the wallpaper to the drive and play goes on at level 51.
        assertTrue(drive(WALLPAPER).length() > 0);
        assertEquals(51, game.getSlotLevel(0));
    }

    @Test
    public void b_noSavesNoWallpaper() throws Exception {
        // Deleting the file first means its absence afterwards proves that no wrote nothing.
        drive(WALLPAPER).delete();
        playWin(50, "ULDRUR");
        command(midlet.declineCommand, midlet.messageForm);
        waitFor(game, 10);
        waitForState(2, 10);
        assertFalse(drive(WALLPAPER).exists());
        assertEquals(51, game.getSlotLevel(0));
    }

    @Test
    public void c_aLossPlaysTheLostTune() throws Exception {
        int mark = output.length();
        play(1, "U");
        assertEquals(4, game.gameState);
        assertTrue("lost tune", output.indexOf("[phone] music lost.mid", mark) >= 0);
        key(SOFT_KEY);
        command(midlet.confirmCommand, midlet.messageForm);
    }

    @Test
    public void d_level200sRingtoneIsSavedOnYesThenANewBestEndsTheGame() throws Exception {
        // The level 200 win asks about the ringtone; after yes, the game ends, and the new best
        // leads to the name form.
        playWin(200, "LLLLLR");
        assertEquals(TextResources.getText((short) 124) + "\n" + TextResources.getText((short) 126), message());
        command(midlet.confirmCommand, midlet.messageForm);
        waitFor(midlet.nameForm, 10);
        // The saved ringtone must match the start tune's resource byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("src/main/resources/start.mid").toPath()),
                Files.readAllBytes(drive(RINGTONE).toPath()));
        midlet.nicknameField.setString("Kim");
        command(midlet.saveCommand, midlet.nameForm);
        waitFor(midlet.messageForm, 5);
        // Ending the game resets the slot to level 1 with a score of 0.
        assertEquals(1, game.getSlotLevel(0));
        assertEquals(0, game.getSlotScore(0));
        assertTrue(game.getBestScore() > 0);
        command(midlet.backCommand, midlet.messageForm);
        waitFor(midlet.mainMenu, 10);
    }

    @Test
    public void e_noToTheRingtoneEndsTheGameAtTheMenu() throws Exception {
        drive(RINGTONE).delete();
        // The last test ended the game, so the slot is entered again from the main menu.
        select(midlet.mainMenu, 0);
        select(midlet.scoreList, 0);
        playWin(200, "LLLLLR");
        command(midlet.declineCommand, midlet.messageForm);
        waitFor(midlet.mainMenu, 10);
        assertFalse(drive(RINGTONE).exists());
        assertEquals(1, game.getSlotLevel(0));

        File blocked = drive(RINGTONE).getParentFile();
        // Replacing the Sounds folder with a plain file leaves nowhere to save; even so, yes ends
        // the game at the menu with the slot reset.
        blocked.delete();
        blocked.createNewFile();
        select(midlet.mainMenu, 0);
        select(midlet.scoreList, 0);
        playWin(200, "LLLLLR");
        command(midlet.confirmCommand, midlet.messageForm);
        waitFor(midlet.mainMenu, 10);
        assertEquals(1, game.getSlotLevel(0));
        blocked.delete();
    }

    @Test
    public void f_withSoundOffAWinPlaysNoMusic() throws Exception {
        select(midlet.mainMenu, 2);
        // Unticking box 0 switches sound off, so winning level 1 with RRR must print no music line
        // at all after the mark.
        midlet.settingsList.setSelectedIndex(0, false);
        command(midlet.dismissCommand, midlet.settingsList);
        select(midlet.mainMenu, 0);
        select(midlet.scoreList, 0);
        int mark = output.length();
        play(1, "RRR");
        waitForState(2, 10);
        assertEquals(2, game.getSlotLevel(0));
        assertEquals("no music", -1, output.indexOf("[phone] music", mark));
    }
}
