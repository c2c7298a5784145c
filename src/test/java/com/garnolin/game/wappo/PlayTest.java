/*
 * Plays a whole game on slot 0, and each test continues from the state the one before it left: the
 * tutorial and level 1 from a new slot, a win, the level chooser, each way of losing, the in-game
 * menu, the tutorial from help, and skipping it. Progress is followed through game.gameState. The
 * code uses 2 for waiting for input, 4 for a won or lost card, and 13 for while the tutorial runs.
 * move and press keep key presses in step with the game thread, which holds one key at a time.
 */
package com.garnolin.game.wappo;

import static com.garnolin.game.wappo.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A game from a new slot: the tutorial, level 1 played with the arrow keys to a win and to each loss, the retry
 * prompt, the level chooser, the in-game menu, the help's tutorial and skipping it.
 * Level 1: the player starts on cell 26, the hive is three steps right, a bee flies down the column above, a
 * plant lies below; its move budget is 5.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        // Skipping the splash with the soft key puts every test at the main menu.
        start(true);
    }

    /** Presses an arrow key in play and waits until the turn is over: input again, or a won or lost card. */
    static void move(int code) throws Exception {
        // A key sent before input is awaited could be dropped, so the move waits for state 2
        // first.
        waitForState(2, 10);
        key(code);
        // Waiting for the state to leave 2 shows that the key was taken; without it, the next wait
        // would return at once because the state is still 2.
        waitUntil("the move", () -> game.gameState != 2, 5);
        waitUntil("the turn's end", () -> game.gameState == 2 || game.gameState == 4, 15);
    }

    /** Presses a key once the game has taken the last one: it holds one key at a time. */
    static void press(int code) throws Exception {
        // The code uses -555 as the mark for no key pending.
        waitUntil("the last key taken", () -> game.pendingKey == -555, 5);
        key(code);
    }

    /** Main menu -> slots -> a new slot -> a difficulty: the game starts. */
    static void newGame(int slot, int difficulty) throws Exception {
        select(midlet.mainMenu, 0);
        select(midlet.scoreList, slot);
        // Only a new slot asks for a difficulty; a used slot goes straight to the game, as test f
        // shows.
        select(midlet.difficultyList, difficulty);
        waitFor(game, 10);
    }

    @Test
    public void a_aNewSlotPlaysTheTutorialThenLevelOne() throws Exception {
        newGame(0, 2);
        waitForState(13, 10);
        assertEquals(0, game.getSlotLevel(0));
        // The scripted tutorial plays itself out, so this allows it up to 150 seconds.
        waitUntil("level 1 after the tutorial", () -> game.getSlotLevel(0) == 1 && game.gameState == 2, 150);
        assertEquals(26, game.player2.cell);
    }

    @Test
    public void b_levelOneIsWonWithItsBonusAndTheNextLevelSaved() throws Exception {
        move(RIGHT);
        move(RIGHT);
        move(RIGHT);
        // The bonus is the budget of 5 times 100, divided by the 3 moves used; integer division
        // turns 166.67 into 166.
        assertEquals("bonus 5 * 100 / 3 moves", 166, game.score);
        assertEquals(2, game.getSlotLevel(0));
        // Zeroing the level and reloading proves that level 2 and the score came back from
        // storage.
        game.setSlotLevel(0, 0);
        game.loadSettings();
        assertEquals("saved", 2, game.getSlotLevel(0));
        assertEquals(166, game.getSlotScore(0));
    }

    @Test
    public void c_keysOneOneFireOpenTheLevelChooser() throws Exception {
        waitForState(2, 10);
        // The key sequence 1, 1, fire opens the chooser, which the game marks with state 25.
        press('1');
        press('1');
        press(SELECT);
        waitForState(25, 5);
        press(UP);
        waitUntil("level 2", () -> game.selectedLevel == 2, 2);
        press(DOWN);
        waitUntil("level 1", () -> game.selectedLevel == 1, 2);
        press(DOWN);
        // The chooser wraps at both ends: down from level 1 goes to 200, and up from 200 goes back
        // to 1.
        waitUntil("wrapped to 200", () -> game.selectedLevel == 200, 2);
        press(UP);
        waitUntil("level 1", () -> game.selectedLevel == 1, 2);
        press(SELECT);
        // The state passes through 1 while the chosen level loads, then reaches 2 with the player
        // back on cell 26.
        waitForState(1, 5);
        waitForState(2, 10);
        assertEquals(1, game.getSlotLevel(0));
        assertEquals(26, game.player2.cell);
    }

    @Test
    public void d_aBeeCatchesThePlayerAndRetryReplaysTheLevel() throws Exception {
        // Moving up from the start cell runs into the bee's column, and the card shows ending type
        // 0.
        move(UP);
        assertEquals(4, game.gameState);
        assertEquals(0, game.endingType);
        key(SOFT_KEY);
        waitFor(midlet.messageForm, 5);
        assertEquals(TextResources.getText((short) 141), message());
        // The soft key on the lost card brings up the retry prompt, and confirming replays the
        // level from cell 26.
        command(midlet.confirmCommand, midlet.messageForm);
        waitFor(game, 5);
        waitForState(2, 10);
        assertEquals(26, game.player2.cell);
    }

    @Test
    public void e_aPlantKillsAndNoEndsTheGameWithANewBestsName() throws Exception {
        // Moving down lands on the plant, which gives ending type 1.
        move(DOWN);
        assertEquals(4, game.gameState);
        assertEquals(1, game.endingType);
        key(SOFT_KEY);
        // Declining the retry ends the game; 166 beats the earlier best, so the name form asks for
        // a name.
        command(midlet.declineCommand, midlet.messageForm);
        waitFor(midlet.nameForm, 5);
        assertEquals("166", midlet.scoreItem.getText());
        midlet.nicknameField.setString(" ");
        command(midlet.saveCommand, midlet.nameForm);
        // A name of only a space must leave the name form showing, and the pause gives the save
        // command time to act first.
        Thread.sleep(300);
        assertSame("an empty name is refused", midlet.nameForm, current());
        midlet.nicknameField.setString("Ann");
        command(midlet.saveCommand, midlet.nameForm);
        waitFor(midlet.messageForm, 5);
        assertEquals(TextResources.getText((short) 67), message());
        assertEquals(166, game.getBestScore());
        assertEquals("Ann", new String(game.getNameChars(), 0, game.getNameLength()));
        command(midlet.backCommand, midlet.messageForm);
        waitFor(midlet.mainMenu, 10);
    }

    @Test
    public void f_aSlotContinuesAtItsLevelAndScoreAndHardLimitsTheMoves() throws Exception {
        select(midlet.mainMenu, 0);
        // Continuing the slot skips the difficulty list and keeps both the score and the level
        // start.
        select(midlet.scoreList, 0);
        waitFor(game, 10);
        waitForState(2, 10);
        assertEquals(166, game.score);
        assertEquals(26, game.player2.cell);
        // Six moves are more than the budget of 5, so the turn ends with ending type 2.
        for (int i = 0; i < 6; i++)
            move(LEFT);
        assertEquals(4, game.gameState);
        assertEquals("out of moves", 2, game.endingType);
        key(SOFT_KEY);
        command(midlet.confirmCommand, midlet.messageForm);
        waitFor(game, 5);
    }

    @Test
    public void g_theInGameMenuContinuesRestartsHelpsAndQuits() throws Exception {
        move(RIGHT);
        key(SOFT_KEY);
        // Entry 0 of the in-game menu continues play; the player stays one cell right of the
        // start, on cell 27.
        select(midlet.gameMenu, 0);
        waitFor(game, 5);
        assertEquals(27, game.player2.cell);
        key(SOFT_KEY);
        select(midlet.gameMenu, 1);
        waitForState(2, 10);
        assertEquals("restarted", 26, game.player2.cell);
        key(SOFT_KEY);
        // Help shows text 0, and back from it returns to the in-game menu, which is why entry 3 is
        // picked with no soft key pressed first.
        select(midlet.gameMenu, 2);
        waitFor(midlet.messageForm, 5);
        assertEquals(TextResources.getText((short) 0), message());
        command(midlet.backCommand, midlet.messageForm);
        select(midlet.gameMenu, 3);
        waitFor(midlet.messageForm, 5);
        assertEquals(TextResources.getText((short) 140), message());
        command(midlet.declineCommand, midlet.messageForm);
        waitFor(game, 5);
        // The end key leads to the same quit prompt as entry 3, and confirming it here returns to
        // the main menu.
        key(END_KEY);
        waitFor(midlet.messageForm, 5);
        assertEquals(TextResources.getText((short) 140), message());
        command(midlet.confirmSaveCommand, midlet.messageForm);
        waitFor(midlet.mainMenu, 10);
    }

    @Test
    public void h_helpsCommandPlaysTheTutorialInPracticeAndReturns() throws Exception {
        select(midlet.mainMenu, 3);
        waitFor(midlet.messageForm, 5);
        // Help's tutorial command runs the tutorial in practice mode; state 16 comes at its end,
        // and then the main menu returns.
        command(midlet.tutorialCommand, midlet.messageForm);
        waitFor(game, 10);
        waitForState(13, 10);
        assertTrue(game.practiceMode);
        waitForState(16, 150);
        waitFor(midlet.mainMenu, 15);
    }

    @Test
    public void i_theTutorialCanBeSkipped() throws Exception {
        newGame(2, 0);
        waitForState(13, 10);
        // The soft key during the tutorial opens the options list, and its entry 2 goes straight
        // to level 1 with the script stopped.
        key(SOFT_KEY);
        select(midlet.optionsList, 2);
        waitUntil("level 1", () -> game.getSlotLevel(2) == 1 && game.gameState == 2, 15);
        assertFalse("the script has stopped", GameScreen.scripted);
    }
}
