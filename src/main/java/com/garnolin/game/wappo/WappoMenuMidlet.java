/*
 * Builds the menu, form and prompt screens around a game canvas and routes every command through
 * one commandAction dispatcher. That dispatcher picks the next screen from the command, the source
 * displayable and the lastScreen/returnScreen pair that was recorded when a prompt was shown.
 * Subclasses supply the game hooks (start, pause, resume, restart, end) and the canvas, which
 * holds settings, names, level slots and scores. Online score submission and the MIDI file copy
 * run on a worker thread started by showProgressScreen, and HTTP replies land in responseBuffer
 * for registerNick and buildResultForm to parse. setGameData must be called before any screen that
 * reads the canvas is shown, because gameData starts out null.
 */
package com.garnolin.game.wappo;

import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.lcdui.Command;
import com.siemens.mp.lcdui.Form;
import com.siemens.mp.lcdui.KeyDispatcher;
import com.siemens.mp.resource.Resource;
import com.siemens.mp.wireless.messaging.MessagePart;
import com.siemens.mp.wireless.messaging.MultipartMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;

/**
 * Base midlet holding the menus, forms and commands around the game canvas,
 * together with the online high-score, MMS and camera features.
 * All user-visible texts are loaded from {@link TextResources}.
 */
public abstract class WappoMenuMidlet extends MIDlet implements CommandListener, Runnable {

    // ---- message form layouts ----
    private static final byte TYPE_INFO = 1;
    /**
     * Passed to showMessage as its type argument; each value chooses which content and commands
     * the shared messageForm gets, and any value not matched there falls through to the plain
     * text-plus-back layout.
     */
    private static final byte TYPE_REPORT = 2;
    private static final byte TYPE_NOTIFY = 3;
    private static final byte TYPE_ABOUT = 4;
    private static final byte TYPE_PROMPT = 5;

    // ---- screen states ----
    private static final byte STATE_MAIN_MENU = 1;
    /**
     * Stored in screenState. The confirm and soft-key handlers branch on it, so the same prompt
     * quits the application from the main menu but only ends the running game while in STATE_GAME.
     */
    private static final byte STATE_GAME = 2;

    // ---- text field sizes ----
    private static final int MAX_NICK_LEN = 12;
    private static final int MAX_LEVEL_NAME_LEN = 10;
    private static final int MAX_NUMBER_LEN = 30;
    private static final int MAX_SUBJECT_LEN = 30;
    private static final int MAX_MSG_LEN = 80;

    /**
     * Sent unchanged as the appid query parameter in both the registration and the score
     * submission URLs.
     */
    private static final String APP_ID_HEX = "YOUR_APP_ID";

    /**
     * Shared by all static label arrays below. Static initializers run in textual order, so the
     * static block that loads the texts must stay above those arrays or they would be built before
     * any text is loaded.
     */
    static TextResources textResources = new TextResources();

    static {
        try {
            // A failure here is only printed, so the label arrays and commands are then built from
            // whatever getText returns without loaded texts.
            textResources.loadTexts();
        } catch (Exception ex) {
            System.out.println("error1 " + ex);
        }
    }

    // ---- menu/option labels ----
    protected static final String[] mainMenuLabels = new String[] {
        TextResources.getText((short) 2),
        TextResources.getText((short) 3),
        TextResources.getText((short) 4),
        TextResources.getText((short) 5),
        TextResources.getText((short) 6),
        TextResources.getText((short) 7)  };

    /**
     * Row order matters: commandAction maps gameMenu index 0 to resume, 1 to restart, 2 to help
     * and 3 to the quit prompt.
     */
    protected static final String[] gameMenuLabels = new String[] {
        TextResources.getText((short) 8),
        TextResources.getText((short) 9),
        TextResources.getText((short) 5),
        TextResources.getText((short) 10)  };

    /**
     * Row order matters: optionsList index 0 resumes, 1 restarts, and 2 either ends the game or
     * skips the tutorial depending on the canvas practiceMode flag.
     */
    protected static final String[] optionLabels = new String[] {
        TextResources.getText((short) 8),
        TextResources.getText((short) 9),
        TextResources.getText((short) 115) };

    /**
     * Row order matters: mediaList index 0 opens the camera, index 1 builds the MMS form from the
     * game's own snapshot image.
     */
    protected static final String[] mediaLabels = new String[] {
        TextResources.getText((short) 55),
        TextResources.getText((short) 56) };

    /**
     * Used for difficultyList; the selected index is passed straight to setSlotDifficulty for the
     * chosen slot, so its three rows are difficulty indices 0 to 2.
     */
    protected static final String[] levelLabels = new String[] {
        TextResources.getText((short) 11),
        TextResources.getText((short) 12),
        TextResources.getText((short) 13)  };

    /**
     * Shared by settingsList and both choice groups; in settingsList, index 0 is read back as the
     * sound flag and index 1 as the light flag.
     */
    protected static final String[] toggleLabels = new String[] {
        TextResources.getText((short) 14),
        TextResources.getText((short) 15)  };

    /**
     * Used as the rows of shareList: index 0 starts online score submission, 1 opens the media
     * choice, 2 opens the SMS text box.
     */
    protected static final String[] aboutLabels = new String[] {
        TextResources.getText((short) 134),
        TextResources.getText((short) 135),
        TextResources.getText((short) 136)  };

    // ---- commands ----
    protected Command okCommand = new Command(TextResources.getText((short) 21), Command.SCREEN, 1, softKeyIcon(2));
    protected Command closeCommand = new Command(TextResources.getText((short) 131), Command.SCREEN, 1);
    protected Command restartCommand = new Command(TextResources.getText((short) 35), Command.ITEM, 2);
    protected Command backCommand = new Command(TextResources.getText((short) 131), Command.OK, 2, softKeyIcon(1));
    protected Command saveCommand = new Command(TextResources.getText((short) 24), Command.ITEM, 1, softKeyIcon(1));
    /**
     * Empty-labelled BACK command added to nearly every list, form and text box; the large dismiss
     * branch of commandAction decides where it leads from each screen.
     */
    protected Command dismissCommand = new Command("", Command.BACK, 3);
    protected Command editRecordCommand = new Command(TextResources.getText((short) 26), Command.ITEM, 1, softKeyIcon(1));
    protected Command resetRecordCommand = new Command(TextResources.getText((short) 27), Command.ITEM, 2);
    protected Command shareCommand = new Command(TextResources.getText((short) 28), Command.ITEM, 2);
    protected Command selectSlotCommand = new Command(TextResources.getText((short) 133), Command.ITEM, 2);
    protected Command tutorialCommand = new Command(TextResources.getText((short) 69), Command.SCREEN, 3);
    protected Command confirmCommand = new Command(TextResources.getText((short) 30), Command.SCREEN, 1, softKeyIcon(1));
    protected Command declineCommand = new Command(TextResources.getText((short) 31), Command.SCREEN, 2, softKeyIcon(1));
    /**
     * Same label as confirmCommand but a different priority; showMessage picks one of the two
     * based on confirmPending, and commandAction handles both in a single branch.
     */
    protected Command confirmSaveCommand = new Command(TextResources.getText((short) 30), Command.SCREEN, 3, softKeyIcon(1));
    protected Command applyNoteCommand = new Command(TextResources.getText((short) 24), Command.SCREEN, 1);
    protected Command copyTextCommand = new Command(TextResources.getText((short) 26), Command.SCREEN, 1, softKeyIcon(1));
    protected Command previewCommand = new Command(TextResources.getText((short) 24), Command.SCREEN, 2, softKeyIcon(1));
    protected Command mmsCommand = new Command(TextResources.getText((short) 34), Command.SCREEN, 3, softKeyIcon(1));
    protected Command composeCommand = new Command(TextResources.getText((short) 28), Command.SCREEN, 4);
    protected Command exitAppCommand = new Command(TextResources.getText((short) 35), Command.SCREEN, 5);
    protected Command sendSmsCommand = new Command(TextResources.getText((short) 28), Command.SCREEN, 2, softKeyIcon(1));
    protected Command smsItemCommand = new Command(TextResources.getText((short) 131), Command.SCREEN, 1, softKeyIcon(1));
    protected Command snapshotCommand = new Command(TextResources.getText((short) 21), Command.SCREEN, 1, softKeyIcon(2));

    /**
     * Read only by showMessage for TYPE_PROMPT to choose between confirmSaveCommand (false) and
     * confirmCommand (true); callers set it just before calling showMessage.
     */
    protected boolean confirmPending = false;

    // ---- menus ----
    List mainMenu = null;
    List gameMenu = null;
    List settingsList = null;
    List scoreList = null;
    List shareList = null;
    List difficultyList = null;
    List optionsList = null;
    List mediaList = null;

    // ---- forms ----
    protected Form messageForm = null;
    protected Form nameForm = null;
    protected Form scoreEntryForm = null;
    protected Form highScoreForm = null;
    protected Form smsForm = null;
    protected Form mmsForm = null;
    protected Form settingsForm = null;
    protected Form sendScoreForm = null;
    protected Form extraForm = null;
    protected Form resultForm = null;
    protected Form cameraForm = null;
    protected Form previewForm = null;

    protected ChoiceGroup toggleGroup;
    protected ChoiceGroup exclusiveGroup = null;

    StringItem mmsTextItem;
    StringItem mmsScoreItem;
    protected StringItem infoItem = null;
    protected StringItem scoreItem = null;
    protected StringItem codeItem = null;
    protected StringItem promptItem = null;
    protected StringItem scoreTextItem = null;
    protected TextField nicknameField = null;
    protected TextField scoreNameField = null;
    protected TextField recipientField = null;
    protected TextField subjectField = null;
    protected TextField mmsBodyField = null;
    protected TextField smsNumberField = null;
    protected TextField nickInputField;
    protected TextField spareField = null;
    protected TextBox smsBodyBox = null;
    protected Item cameraItem = null;

    /**
     * Tells run which job the worker thread does: false submits the high score online, true copies
     * the MIDI resource to a file. It must be set before showProgressScreen starts the thread.
     */
    protected boolean midiMode = false;

    protected TextField spareInput = null;
    protected TextBox noteBox = null;

    SmsSender smsSender;
    String shortCode;
    CustomItem customItem = null;

    String pendingText;
    String pendingNick;
    int pendingIndex;

    MessageConnection mmsConnection = null;
    /**
     * Written by sendHighScore from registerNick's result; a value of -1 (no recognised reply or a
     * failed request) falls to the error alert branch.
     */
    int nickStatus = 0;  // 1: nick suggested, 0: nick registered, 2: too many nicknames
    Player cameraPlayer = null;
    VideoControl videoControl = null;
    /**
     * True when the MMS picture comes from the camera. Then saveSnapshot has already written the
     * JPEG file, so buildHighScoreForm only reloads it instead of writing the game's snapshot
     * image first.
     */
    protected boolean cameraMode = true;

    protected Image mmsImage = null;
    protected ImageItem photoItem = null;
    protected Image logoImage = null;
    protected ImageItem logoItem = null;
    protected Image aboutImage = null;
    protected boolean mmsDone = false;

    Thread idleThread = null;
    Alert messageAlert = null;

    protected Display display = null;
    private BaseCanvas gameData = null;
    /**
     * Together with returnScreen, records where the current prompt or message came from. The
     * confirm, decline and dismiss handlers compare both against known screens to decide what the
     * answer means. Most callers assign them right after showMessage, which is fine because
     * showMessage does not read them.
     */
    private Displayable lastScreen = null;
    private Displayable returnScreen = null;
    /**
     * Starts as STATE_MAIN_MENU; set to STATE_GAME whenever a level or tutorial starts and back to
     * STATE_MAIN_MENU when a game ends.
     */
    protected byte screenState = 1;
    Thread workerThread;
    /**
     * Set by showRankMessage to 1 to 4 and consumed when that prompt is answered. Values 1 to 3
     * pick a picture for saveWallpaper, while 4 starts the MIDI copy and skips the level restart.
     */
    protected byte optionIndex = 0;
    /**
     * Score captured by showScoreEntry and later passed to updateBestScore in submitScoreEntry, so
     * showScoreEntry must run before the name form is saved.
     */
    private int savedScore;
    /**
     * Fixed template built in the constructor with gaps for the level and score digits;
     * showRecordEditor overwrites those gaps and shows the whole array in codeItem.
     */
    private char[] statusChars = null;
    /**
     * Index of the last character of the three-character level gap in statusChars (8 for the
     * five-letter words used in the constructor).
     */
    private byte separatorIndex;
    /**
     * Index of the score list row last acted on; the slot setters, the record editor and the reset
     * confirmation all use it, so it must be set before showing those prompts.
     */
    public int selectedSlot = 0;
    private String aboutText = "Developed By: Example Games \nVersion: 1.0.0";
    private Image[] menuIcons = null;
    private String nickname = null;

    /**
     * Game hooks implemented by the subclass; commandAction and the soft-key handler call them and
     * then adjust screenState and the navigation fields themselves.
     */
    protected abstract void startLevel(int level);
    protected abstract void pauseGame();
    protected abstract void resumeGame();
    protected abstract void restartLevel();
    protected abstract void startTutorial();
    protected abstract void endGame(boolean showDialog);
    protected abstract void exitGame();
    protected abstract void skipTutorial();
    protected abstract String getHelpText();
    protected abstract String getGameTitle();

    /**
     * Also registers this midlet as the canvas's command listener, so canvas commands arrive in
     * commandAction like those from any other screen.
     */
    public void setGameData(BaseCanvas data) {
        this.gameData = data;
        this.gameData.setCommandListener(this);
    }

    /**
     * Copies the canvas's sound and light flags into rows 0 and 1 of the multiple-choice settings
     * list, plus the best score and player name. The back and dismiss handlers copy the flags back
     * and persist them.
     */
    public void showSettings() {
        settingsList.setSelectedIndex(0, gameData.isSoundOn());
        settingsList.setSelectedIndex(1, gameData.isLightOn());
        scoreItem.setText(String.valueOf(gameData.getBestScore()));
        gameData.writeName(nicknameField);
    }

    /**
     * Appends one row per slot 0 to 4, built from the slot's name characters cut to its stored
     * length. It appends rather than replaces, so a second call would add five more rows.
     */
    public void loadScoresIntoList() {
        for (byte i = 0; i < 5; i++) {
            scoreList.append(new String(gameData.getPlayerName(i), 0, gameData.getLevelNameLength(i)), null);
        }
    }

    /**
     * Reuses the single messageForm for every message. It drops any key dispatcher and all items
     * and commands first, so each call shows only the layout for the given type. INFO, REPORT and
     * ABOUT also get left/right key handling, and ABOUT shows the logo image instead of the
     * message text.
     */
    public void showMessage(String title, String message, byte type) {
        messageForm.setKeyDispatcher(null);
        if (messageForm != null)
            messageForm.deleteAll();
        clearMessageCommands();

        if (type == TYPE_INFO) {
            messageForm.append(message);
            messageForm.addCommand(backCommand);
            messageForm.addCommand(dismissCommand);
            messageForm.addCommand(shareCommand);
            messageForm.addCommand(restartCommand);
            installKeyDispatcher();
        } else if (type == TYPE_PROMPT) {
            messageForm.append(message);
            // Both confirm commands lead to the same branch in commandAction; only their priority
            // differs, which affects where the device places them.
            if (!confirmPending)
                messageForm.addCommand(confirmSaveCommand);
            else
                messageForm.addCommand(confirmCommand);
            messageForm.addCommand(declineCommand);
            messageForm.addCommand(dismissCommand);
        } else if (type == TYPE_REPORT) {
            messageForm.append(message);
            messageForm.addCommand(backCommand);
            messageForm.addCommand(tutorialCommand);
            messageForm.addCommand(dismissCommand);
            installKeyDispatcher();
        } else if (type == TYPE_ABOUT) {
            messageForm.addCommand(backCommand);
            messageForm.addCommand(dismissCommand);
            messageForm.append(logoItem);
            installKeyDispatcher();
        } else {
            messageForm.append(message);
            messageForm.addCommand(backCommand);
        }
        messageForm.setTitle(title);
        display.setCurrent(messageForm);
    }

    /**
     * Removes every command that showMessage can add, so switching message types never leaves
     * commands from the previous layout behind; removing a command that is not present has no
     * effect.
     */
    public void clearMessageCommands() {
        messageForm.removeCommand(tutorialCommand);
        messageForm.removeCommand(restartCommand);
        messageForm.removeCommand(confirmCommand);
        messageForm.removeCommand(confirmSaveCommand);
        messageForm.removeCommand(declineCommand);
        messageForm.removeCommand(shareCommand);
        messageForm.removeCommand(backCommand);
        messageForm.removeCommand(dismissCommand);
    }

    /**
     * Left and right keys close the message. They return to the game menu only when the help text
     * was opened from it (returnScreen gameMenu, lastScreen messageForm), otherwise to the main
     * menu. Any other key returns false so the form handles it normally.
     */
    public void installKeyDispatcher() {
        messageForm.setKeyDispatcher(new KeyDispatcher() {
            public boolean keyEvent(int key) {
                if (messageForm.getKeyAction(key) != Canvas.LEFT && messageForm.getKeyAction(key) != Canvas.RIGHT) {
                    return false;
                }
                switch (messageForm.getKeyAction(key)) {
                case Canvas.LEFT:
                    if (returnScreen == gameMenu && lastScreen == messageForm) {
                        display.setCurrent(gameMenu);
                    } else {
                        display.setCurrent(mainMenu);
                    }
                    break;
                case Canvas.RIGHT:
                    if (returnScreen == gameMenu && lastScreen == messageForm) {
                        display.setCurrent(gameMenu);
                    } else {
                        display.setCurrent(mainMenu);
                    }
                    break;
                default:
                }
                return true;
            }
        });
    }

    /**
     * Prepares the name form for a new high score: stores the score for submitScoreEntry, shows
     * it, and pre-fills the nickname. Setting returnScreen to mainMenu makes dismiss on this form
     * return straight to the main menu instead of asking to discard the entry.
     */
    public void showScoreEntry(int score) {
        savedScore = score;
        scoreItem.setText(String.valueOf(score));
        nicknameField.setMaxSize(MAX_NICK_LEN);
        gameData.writeName(nicknameField);
        returnScreen = mainMenu;
        display.setCurrent(nameForm);
    }

    /**
     * Opens the slot's record editor. The slot's level and score are
     * written into the status text through {@link CharGrid}.
     */
    public void showRecordEditor(int level) {
        // Writes the slot's level into the three-character gap ending at separatorIndex and its
        // score into the five-character gap ending at the last index. For the constructor's layout
        // these are indices 6 to 8 and 16 to 20 of the 21-character array.
        CharGrid.writeNumber(statusChars,
                gameData.getSlotLevel(level),
                separatorIndex, 3);
        CharGrid.writeNumber(statusChars,
                gameData.getSlotScore(level),
                statusChars.length - 1, 5);
        codeItem.setText(new String(statusChars, 0, statusChars.length));
        scoreNameField.setMaxSize(MAX_LEVEL_NAME_LEN);
        gameData.writeLevelName(level, scoreNameField);
        display.setCurrent(scoreEntryForm);
        System.gc();
    }

    /**
     * Shows a notification without any command so the user cannot navigate away, waits 1.5
     * seconds, then destroys the midlet. Errors from sleeping or destroying are ignored.
     */
    public void exitWithError(String message) {
        showMessage(TextResources.getText((short) 57), message, TYPE_NOTIFY);
        messageForm.removeCommand(backCommand);
        try {
            Thread.sleep(1500L);
        } catch (Exception ex) {
        }
        try {
            destroyApp(true);
        } catch (Exception ex) {
        }
    }

    /**
     * Central dispatcher for every screen. The command is matched first, then the source
     * displayable, then the lastScreen/returnScreen pair for shared screens such as messageForm.
     * Branch order matters where conditions overlap. Any exception ends the application through
     * exitWithError.
     */
    public void commandAction(javax.microedition.lcdui.Command command, Displayable displayable) {
        try {
            if (command == dismissCommand) {
                // Dismiss on the main menu asks to quit. With screenState STATE_MAIN_MENU and
                // lastScreen mainMenu, a confirm then reaches the branch that calls exitGame and
                // destroyApp.
                if (displayable == mainMenu) {
                    pauseGame();
                    confirmPending = false;
                    showMessage(TextResources.getText((short) 57), TextResources.getText((short) 142), TYPE_PROMPT);
                    returnScreen = gameData;
                    lastScreen = mainMenu;
                } else if (displayable == gameMenu) {
                    resumeGame();
                } else if (displayable == settingsList) {
                    gameData.setSound(settingsList.isSelected(0));
                    gameData.setLight(settingsList.isSelected(1));
                    gameData.saveSettings();
                    display.setCurrent(mainMenu);
                } else if (displayable == nameForm && returnScreen == mainMenu) {
                    display.setCurrent(mainMenu);
                } else if (displayable == nameForm) {
                    confirmPending = true;
                    showMessage(TextResources.getText((short) 57), TextResources.getText((short) 58), TYPE_PROMPT);
                    returnScreen = gameData;
                    lastScreen = nameForm;
                } else if (displayable == messageForm) {
                    if (lastScreen == gameData) {
                        display.setCurrent(gameData);
                        resumeGame();
                    } else if (lastScreen == mainMenu) {
                        display.setCurrent(mainMenu);
                    } else if (returnScreen == gameMenu && lastScreen == messageForm) {
                        display.setCurrent(gameMenu);
                    } else if (lastScreen == messageForm) {
                        showScoreSummary();
                        lastScreen = mainMenu;
                    } else if (lastScreen == scoreList) {
                        display.setCurrent(scoreList);
                    } else if (lastScreen == scoreEntryForm) {
                        display.setCurrent(scoreList);
                    } else if (lastScreen == smsForm && returnScreen == shareList) {
                        smsNumberField.setString("");
                        display.setCurrent(shareList);
                    } else if (lastScreen == highScoreForm && returnScreen == shareList) {
                        if (!mmsDone) {
                            resumeGame();
                        } else {
                            display.setCurrent(shareList);
                        }
                    } else if (lastScreen == nameForm) {
                        endGame(false);
                        screenState = STATE_MAIN_MENU;
                    } else if (lastScreen == optionsList && returnScreen == gameMenu) {
                        restartLevel();
                    } else if (lastScreen == gameMenu) {
                        endGame(true);
                        screenState = STATE_MAIN_MENU;
                    }
                } else if (displayable == scoreList) {
                    display.setCurrent(mainMenu);
                } else if (displayable == scoreEntryForm) {
                    confirmPending = true;
                    showMessage(TextResources.getText((short) 57), TextResources.getText((short) 58), TYPE_PROMPT);
                    returnScreen = scoreList;
                    lastScreen = scoreEntryForm;
                } else if (displayable == difficultyList) {
                    display.setCurrent(scoreList);
                } else if (displayable == highScoreForm) {
                    if (mmsDone) {
                        display.setCurrent(shareList);
                    } else {
                        resumeGame();
                    }
                } else if (displayable == noteBox) {
                    display.setCurrent(highScoreForm);
                } else if (displayable == smsBodyBox) {
                    display.setCurrent(shareList);
                } else if (displayable == smsForm) {
                    display.setCurrent(smsBodyBox);
                } else if (displayable == shareList) {
                    showScoreSummary();
                    lastScreen = mainMenu;
                } else if (displayable == mediaList) {
                    display.setCurrent(shareList);
                } else if (displayable == cameraForm) {
                    // Releases the camera and clears all three references. startCamera creates a
                    // new player and display item only when these are null, so the next camera
                    // session starts fresh.
                    cameraPlayer.stop();
                    cameraPlayer.close();
                    cameraPlayer = null;
                    videoControl = null;
                    cameraItem = null;
                    display.setCurrent(mediaList);
                } else if (displayable == mmsForm) {
                    mmsForm.deleteAll();
                    display.setCurrent(highScoreForm);
                }
            } else if (command == restartCommand) {
                // Prompt to reset the scores. Setting both navigation fields to messageForm makes
                // a confirm reach the resetScores branch, and a decline return to the score
                // summary.
                confirmPending = false;
                showMessage(TextResources.getText((short) 57), TextResources.getText((short) 59), TYPE_PROMPT);
                returnScreen = messageForm;
                lastScreen = messageForm;
            } else if (command == shareCommand) {
                display.setCurrent(shareList);
            } else if (command == backCommand && displayable == messageForm) {
                display.setCurrent(returnScreen);
            } else if (command == backCommand && displayable == settingsList) {
                gameData.setSound(settingsList.isSelected(0));
                gameData.setLight(settingsList.isSelected(1));
                gameData.saveSettings();
                display.setCurrent(mainMenu);
            } else if (command == backCommand && displayable == mmsForm) {
                mmsForm.deleteAll();
                display.setCurrent(highScoreForm);
            } else if (command == tutorialCommand && displayable == messageForm) {
                startTutorial();
                screenState = STATE_GAME;
            } else if (command == saveCommand && displayable == nameForm) {
                // Requires text both in the field and as the name length the canvas reads from it;
                // otherwise the save command does nothing and the form stays shown.
                if (nicknameField.size() > 0 && gameData.readNameLength(nicknameField) > 0) {
                    submitScoreEntry();
                }
            } else if (command == backCommand && displayable == resultForm) {
                display.setCurrent(shareList);
            } else if (command == backCommand && displayable == sendScoreForm) {
                // Back on the send form stores the edited nickname in the canvas and saves it. It
                // then restarts the online submission on the worker thread, so the registration
                // runs again with the new name.
                gameData.readName(nickInputField);
                gameData.saveSettings();
                midiMode = false;
                showProgressScreen();
            } else if (command == List.SELECT_COMMAND && displayable == mainMenu) {
                // Rows: 0 opens the slot list, 1 shows the score summary, 2 the settings, 3 the
                // help, 4 the about screen, 5 the quit prompt.
                int idx = mainMenu.getSelectedIndex();
                if (idx == 0) {
                    display.setCurrent(scoreList);
                } else if (idx == 1) {
                    try {
                        showScoreSummary();
                        lastScreen = mainMenu;
                    } catch (Exception ex) {
                        System.out.println("error " + ex);
                    }
                } else if (idx == 2) {
                    lastScreen = mainMenu;
                    returnScreen = mainMenu;
                    display.setCurrent(settingsList);
                } else if (idx == 3) {
                    lastScreen = mainMenu;
                    returnScreen = mainMenu;
                    showMessage(TextResources.getText((short) 5), getHelpText(), TYPE_REPORT);
                } else if (idx == 4) {
                    lastScreen = mainMenu;
                    returnScreen = mainMenu;
                    showMessage(TextResources.getText((short) 6), aboutText, TYPE_ABOUT);
                } else if (idx == 5) {
                    pauseGame();
                    confirmPending = false;
                    showMessage(TextResources.getText((short) 57), TextResources.getText((short) 142), TYPE_PROMPT);
                    returnScreen = gameData;
                    lastScreen = mainMenu;
                }
            } else if (command == List.SELECT_COMMAND && displayable == gameMenu) {
                int idx = gameMenu.getSelectedIndex();
                if (idx == 0) {
                    resumeGame();
                } else if (idx == 1) {
                    restartLevel();
                } else if (idx == 2) {
                    returnScreen = gameMenu;
                    lastScreen = messageForm;
                    showMessage(TextResources.getText((short) 5), getHelpText(), TYPE_REPORT);
                } else if (idx == 3) {
                    pauseGame();
                    confirmPending = false;
                    showMessage(TextResources.getText((short) 57), TextResources.getText((short) 140), TYPE_PROMPT);
                    returnScreen = gameData;
                    lastScreen = gameData;
                }
            } else if (command == List.SELECT_COMMAND && displayable == optionsList) {
                int idx = optionsList.getSelectedIndex();
                if (idx == 0) {
                    resumeGame();
                } else if (idx == 1) {
                    restartLevel();
                } else if (idx == 2) {
                    // Row 2 of the options list depends on the canvas: in practice mode it ends
                    // the game and returns to the main menu, otherwise it skips the tutorial.
                    if (((GameScreen) gameData).practiceMode) {
                        endGame(true);
                        screenState = STATE_MAIN_MENU;
                    } else {
                        skipTutorial();
                    }
                }
            } else if (command == List.SELECT_COMMAND && displayable == mediaList) {
                int idx = mediaList.getSelectedIndex();
                if (idx == 0) {
                    removeFormCommands();
                    cameraMode = true;
                    startCamera();
                } else if (idx == 1) {
                    removeFormCommands();
                    cameraMode = false;
                    clearPending();
                    buildHighScoreForm();
                    display.setCurrent(highScoreForm);
                }
            } else if (command == List.SELECT_COMMAND && displayable == scoreList) {
                selectedSlot = scoreList.getSelectedIndex();
                // A slot whose stored level is 0 has not been started yet, so the difficulty must
                // be chosen before the level begins; otherwise the saved slot is started directly.
                if (gameData.getSlotLevel(selectedSlot) == 0) {
                    display.setCurrent(difficultyList);
                } else {
                    startLevel(selectedSlot);
                    screenState = STATE_GAME;
                }
            } else if (command == List.SELECT_COMMAND && displayable == difficultyList) {
                gameData.setSlotDifficulty(selectedSlot, difficultyList.getSelectedIndex());
                startLevel(selectedSlot);
                screenState = STATE_GAME;
            } else if (command == List.SELECT_COMMAND && displayable == shareList) {
                if (shareList.getSelectedIndex() == 0) {
                    midiMode = false;
                    showProgressScreen();
                } else if (shareList.getSelectedIndex() == 1) {
                    display.setCurrent(mediaList);
                } else if (shareList.getSelectedIndex() == 2) {
                    display.setCurrent(smsBodyBox);
                }
            } else if (command == editRecordCommand && displayable == scoreList) {
                selectedSlot = scoreList.getSelectedIndex();
                showRecordEditor(selectedSlot);
            } else if (command == selectSlotCommand && displayable == scoreList) {
                selectedSlot = scoreList.getSelectedIndex();
                if (gameData.getSlotLevel(selectedSlot) == 0) {
                    display.setCurrent(difficultyList);
                } else {
                    startLevel(selectedSlot);
                    screenState = STATE_GAME;
                }
            } else if (command == resetRecordCommand && displayable == scoreList) {
                selectedSlot = scoreList.getSelectedIndex();
                // Reset asks for confirmation. lastScreen scoreList sends the confirm to the
                // branch that clears the slot's level, score and name and updates the list row.
                confirmPending = true;
                showMessage(TextResources.getText((short) 57), TextResources.getText((short) 62), TYPE_PROMPT);
                returnScreen = scoreList;
                lastScreen = scoreList;
            } else if (command == saveCommand && displayable == scoreEntryForm) {
                if (scoreNameField.size() > 0 && gameData.readNameLength(scoreNameField) > 0) {
                    saveScoreEntry();
                }
            } else if (command == confirmCommand || command == confirmSaveCommand) {
                // Confirm with lastScreen gameData or mainMenu while on the main menu quits the
                // whole application; the same prompt during a game, handled two branches below,
                // only ends the game.
                if ((lastScreen == gameData || lastScreen == mainMenu) && screenState == STATE_MAIN_MENU) {
                    exitGame();
                    try {
                        destroyApp(true);
                    } catch (Exception ex) {
                    }
                } else if (lastScreen == gameData && returnScreen == highScoreForm) {
                    removeFormCommands();
                    clearPending();
                    buildHighScoreForm();
                    display.setCurrent(highScoreForm);
                } else if (lastScreen == gameData && screenState == STATE_GAME) {
                    screenState = STATE_MAIN_MENU;
                    endGame(true);
                } else if (lastScreen == messageForm) {
                    // Confirmation of the reset prompt started by restartCommand: the scores are
                    // cleared, saved, and a summary showing zero is displayed.
                    gameData.resetScores();
                    gameData.saveSettings();
                    showMessage(TextResources.getText((short) 3), "\n0 " + TextResources.getText((short) 42), TYPE_INFO);
                    returnScreen = mainMenu;
                } else if (lastScreen == scoreList) {
                    gameData.setSlotLevel(selectedSlot, 0);
                    gameData.setSlotScore(selectedSlot, 0);
                    gameData.resetPlayerName(selectedSlot);
                    // Rebuilds the list row from the slot's reset name so the list matches the
                    // stored data before it is saved.
                    char[] name = gameData.getPlayerName(selectedSlot);
                    byte nameLen = gameData.getLevelNameLength(selectedSlot);
                    scoreList.set(selectedSlot, new String(name, 0, nameLen), null);
                    display.setCurrent(scoreList);
                    gameData.saveSettings();
                } else if (lastScreen == scoreEntryForm) {
                    // Confirming from the record editor saves only a non-empty name; otherwise the
                    // editor is shown again for another try.
                    if (scoreNameField.size() > 0 && gameData.readNameLength(scoreNameField) > 0) {
                        saveScoreEntry();
                    } else {
                        display.setCurrent(scoreEntryForm);
                    }
                } else if (lastScreen == nameForm) {
                    if (nicknameField.size() > 0 && gameData.readNameLength(nicknameField) > 0) {
                        submitScoreEntry();
                    } else {
                        display.setCurrent(nameForm);
                    }
                } else if (lastScreen == smsForm && returnScreen == shareList) {
                    display.setCurrent(shareList);
                    // Sends the SMS text box contents to the number typed in smsForm, then clears
                    // the number so the next SMS starts empty.
                    smsSender.send("sms://" + smsNumberField.getString(), smsBodyBox.getString());
                    smsNumberField.setString("");
                } else if (lastScreen == highScoreForm && returnScreen == shareList) {
                    try {
                        // A failed MMS send is only printed; navigation continues either way, so
                        // the user gets no error screen.
                        sendMms();
                    } catch (Exception ex) {
                        System.out.println("error " + ex);
                    }
                    if (!mmsDone) {
                        resumeGame();
                    } else {
                        display.setCurrent(shareList);
                    }
                } else if (lastScreen == optionsList) {
                    // Answers the prompt from showRankMessage. Values 1 to 3 save a picture and
                    // restart the level. Value 4 starts the MIDI copy on the worker thread, and
                    // that job ends the game itself, so no restart follows.
                    saveWallpaper(optionIndex);
                    if (optionIndex != 4) {
                        restartLevel();
                    }
                } else if (lastScreen == gameMenu) {
                    restartLevel();
                }
            } else if (command == declineCommand) {
                if (lastScreen == gameData) {
                    display.setCurrent(gameData);
                    resumeGame();
                } else if (lastScreen == mainMenu) {
                    display.setCurrent(mainMenu);
                } else if (lastScreen == messageForm) {
                    showScoreSummary();
                    lastScreen = mainMenu;
                } else if (lastScreen == scoreList) {
                    display.setCurrent(scoreList);
                } else if (lastScreen == scoreEntryForm) {
                    display.setCurrent(scoreList);
                } else if (lastScreen == smsForm && returnScreen == shareList) {
                    smsNumberField.setString("");
                    display.setCurrent(shareList);
                } else if (lastScreen == highScoreForm && returnScreen == shareList) {
                    if (!mmsDone) {
                        resumeGame();
                    } else {
                        display.setCurrent(shareList);
                    }
                } else if (lastScreen == nameForm) {
                    endGame(false);
                    screenState = STATE_MAIN_MENU;
                } else if (lastScreen == optionsList && returnScreen == gameMenu) {
                    // Declining the rank prompt with value 4 resets the slot to level 1 with score
                    // 0. A score above the best leads to the name form first; otherwise the game
                    // just ends.
                    if (optionIndex != 4) {
                        restartLevel();
                    } else if (((GameScreen) gameData).getScore() <= gameData.getBestScore()) {
                        gameData.setSlotLevel(selectedSlot, 1);
                        gameData.setSlotScore(selectedSlot, 0);
                        ((GameScreen) gameData).score = 0;
                        gameData.saveSettings();
                        screenState = STATE_MAIN_MENU;
                        endGame(false);
                    } else {
                        showScoreEntry(((GameScreen) gameData).getScore());
                        gameData.setSlotLevel(selectedSlot, 1);
                        gameData.setSlotScore(selectedSlot, 0);
                        ((GameScreen) gameData).score = 0;
                        gameData.saveSettings();
                    }
                } else if (lastScreen == gameMenu) {
                    endGame(true);
                    screenState = STATE_MAIN_MENU;
                }
            } else if (command == composeCommand) {
                // Asks for confirmation before sending the MMS. lastScreen highScoreForm with
                // returnScreen shareList makes the confirm branch call sendMms.
                showMessage(TextResources.getText((short) 57), TextResources.getText((short) 139), TYPE_PROMPT);
                returnScreen = shareList;
                lastScreen = highScoreForm;
            } else if (command == mmsCommand) {
                showMmsComposer();
            } else if (command == applyNoteCommand) {
                // Copies the edited note text back into scoreTextItem, which becomes the text part
                // of the MMS.
                scoreTextItem.setText(noteBox.getString());
                display.setCurrent(highScoreForm);
            } else if (command == sendSmsCommand) {
                showSmsForm();
                smsNumberField.setString("");
                display.setCurrent(smsForm);
            } else if (command == snapshotCommand) {
                takeSnapshot();
            }
        } catch (Exception ex) {
            System.out.println("Exception in commandaction  " + ex);
            exitWithError(TextResources.getText((short) 96));
        }
    }

    /**
     * Runs on the worker thread. It registers the stored nickname online and then acts on the
     * result. A suggested alternative (1) opens the send form pre-filled with it, success (0)
     * submits the best score, too many nicknames (2) asks for a new one, and anything else shows
     * an alert that returns to shareList after three seconds.
     */
    public void sendHighScore() {
        try {
            nickname = new String(gameData.getNameChars(), 0, gameData.getNameLength());
            nickStatus = registerNick(nickname);
            if (nickStatus == 1) {
                // The byte 6 state fills nickInputField with nickname, which registerNick has just
                // replaced with the server's suggested alternative.
                showSendForm(TextResources.getText((short) 107), (byte) 6);
                display.setCurrent(sendScoreForm);
            } else if (nickStatus == 0) {
                sendScore(nickname, gameData.getBestScore());
            } else if (nickStatus == 2) {
                showSendForm(TextResources.getText((short) 17), (byte) 7);
                display.setCurrent(sendScoreForm);
            } else {
                messageAlert.setString(TextResources.getText((short) 61));
                messageAlert.setTimeout(3000);
                display.setCurrent(messageAlert, shareList);
            }
        } catch (Exception ex) {
            System.out.println("error in sendHighScore" + ex);
            messageAlert.setString(TextResources.getText((short) 61));
            messageAlert.setTimeout(3000);
            display.setCurrent(messageAlert, shareList);
        }
    }

    /**
     * Refills the send form for the given state. State 6 shows the suggested nickname for editing,
     * state 7 clears the field. Other values keep the field's previous text but still rebuild the
     * form.
     */
    public void showSendForm(String title, byte state) {
        sendScoreForm.setTitle(title);
        if (sendScoreForm != null)
            sendScoreForm.deleteAll();
        if (state == (byte) 6) {
            promptItem.setText(TextResources.getText((short) 106));
            nickInputField.setString(nickname);
        } else if (state == (byte) 7) {
            promptItem.setText(TextResources.getText((short) 105));
            nickInputField.setString("");
        }
        sendScoreForm.append(promptItem);
        sendScoreForm.append(nickInputField);
    }

    /**
     * Attaches the item command to the number field. Choosing it opens a confirmation whose
     * lastScreen smsForm and returnScreen shareList send the SMS on confirm or clear the number on
     * decline.
     */
    public void showSmsForm() {
        if (smsNumberField.getString() != "" && smsNumberField.getString().length() != 0) {
        }
        smsNumberField.addCommand(smsItemCommand);
        smsForm.addCommand(dismissCommand);
        smsForm.setCommandListener(this);

        ItemCommandListener listener = new ItemCommandListener() {
            public void commandAction(javax.microedition.lcdui.Command cmd, Item item) {
                if (cmd == smsItemCommand) {
                    showMessage(TextResources.getText((short) 57), TextResources.getText((short) 139), TYPE_PROMPT);
                    returnScreen = shareList;
                    lastScreen = smsForm;
                }
            }
        };
        smsNumberField.setItemCommandListener(listener);
    }

    /**
     * Worker thread body started by showProgressScreen; midiMode must be set before the thread
     * starts because it is read only once here.
     */
    public void run() {
        try {
            if (!midiMode) {
                sendHighScore();
            } else {
                saveMidiFile();
            }
        } catch (Exception ex) {
            System.out.println("errrrrr");
        }
    }

    /**
     * Copies the bundled MIDI resource byte by byte into a sounds file, creating the file if
     * needed, for as long as the stream reports bytes available. Afterwards the current slot is
     * reset to level 1 with score 0, and a score above the best opens the name form while any
     * other ends the game.
     */
    private void saveMidiFile() {
        try {
            InputStream midiStream = null;
            OutputStream outputData = null;
            midiStream = getClass().getResourceAsStream("start.mid");
            FileConnection fileConnection = null;
            String fileName = "file:///0:/Sounds/Wappo Junior.mid";
            try {
                fileConnection = (FileConnection) Connector.open(fileName, Connector.READ_WRITE);
                if (!fileConnection.exists()) {
                    fileConnection.create();
                }
                outputData = fileConnection.openOutputStream();
                while (!(midiStream.available() <= 0)) {
                    outputData.write(midiStream.read());
                }
            } catch (Exception ex) {
                System.out.println("error in save midi " + ex);
            } finally {
                // Streams and the file connection are closed in finally so a failed write still
                // releases them before the slot reset below runs.
                midiStream.close();
                if (outputData != null)
                    outputData.close();
                if (fileConnection != null)
                    fileConnection.close();
            }

            if (((GameScreen) gameData).getScore() > gameData.getBestScore()) {
                showScoreEntry(((GameScreen) gameData).getScore());
                gameData.setSlotLevel(selectedSlot, 1);
                gameData.setSlotScore(selectedSlot, 0);
                ((GameScreen) gameData).score = 0;
                gameData.saveSettings();
            } else {
                gameData.setSlotLevel(selectedSlot, 1);
                gameData.setSlotScore(selectedSlot, 0);
                ((GameScreen) gameData).score = 0;
                gameData.saveSettings();
                screenState = STATE_MAIN_MENU;
                endGame(false);
            }
        } catch (Exception ex) {
            System.out.println("error in save midi");
        }
    }

    /**
     * Shows a fresh form with a continuously running gauge while the worker thread runs. The title
     * depends on midiMode, and the gauge stays until the job replaces the screen.
     */
    private void showProgressScreen() {
        Form progressForm = new Form(TextResources.getText((short) 17));
        if (!midiMode) {
            progressForm.setTitle(TextResources.getText((short) 17));
        } else {
            progressForm.setTitle(TextResources.getText((short) 24));
        }
        progressForm.append(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
        display.setCurrent(progressForm);
        workerThread = new Thread(this);
        workerThread.start();
    }

    /**
     * Builds a read-only preview of the MMS from the subject, the loaded picture and the score
     * text. Its back and dismiss commands clear it and return to the editable form.
     */
    private void showMmsComposer() {
        mmsTextItem.setLabel(TextResources.getText((short) 49));
        mmsScoreItem.setLabel(TextResources.getText((short) 51));
        mmsTextItem.setText(subjectField.getString() + "\n");
        mmsScoreItem.setText(scoreTextItem.getText());
        if (mmsForm != null)
            mmsForm.deleteAll();
        mmsForm.append(mmsTextItem);
        mmsForm.append(new ImageItem(TextResources.getText((short) 50), mmsImage, ImageItem.LAYOUT_DEFAULT, "pic 1"));
        mmsForm.append(mmsScoreItem);
        mmsForm.addCommand(backCommand);
        mmsForm.addCommand(dismissCommand);
        mmsForm.setCommandListener(this);
        display.setCurrent(mmsForm);
    }

    /**
     * Removes the commands that may sit on highScoreForm before it is rebuilt, so
     * buildHighScoreForm starts from a known command set.
     */
    private void removeFormCommands() {
        highScoreForm.removeCommand(sendSmsCommand);
        highScoreForm.removeCommand(dismissCommand);
        highScoreForm.removeCommand(mmsCommand);
        highScoreForm.removeCommand(composeCommand);
        highScoreForm.removeCommand(snapshotCommand);
    }

    /**
     * When the picture does not come from the camera, the game's snapshot image is first written
     * to the shared JPEG file. In both cases the MMS image is then reloaded from that file, and
     * sendMms later reads the same file. Errors here are printed and leave mmsImage unchanged.
     */
    private void buildHighScoreForm() {
        try {
            if (!cameraMode) {
                com.siemens.mp.lcdui.Image.writeImageToFile(((GameScreen) gameData).snapshotImage, "0:/Pictures/WappoJunior_mms.jpg", 2);
            }
            mmsImage = com.siemens.mp.lcdui.Image.createImageFromFile("0:/Pictures/WappoJunior_mms.jpg", false);
        } catch (Exception ex) {
            System.out.println("error " + ex);
        }
        if (highScoreForm != null) {
            highScoreForm.deleteAll();
            // Resets the recipient, sets the default subject and rebuilds the score text as name,
            // newline, best score and the score word, so each new MMS starts from defaults.
            recipientField.setString("");
            subjectField.setString(TextResources.getText((short) 117));
            String scoreSummary = new String(gameData.getNameChars(), 0, gameData.getNameLength()) + "\n" + gameData.getBestScore()
                    + " " + TextResources.getText((short) 42) + "\n";
            scoreTextItem.setText(scoreSummary);
        }
        highScoreForm.append(recipientField);
        highScoreForm.append(subjectField);
        photoItem = new ImageItem(TextResources.getText((short) 50), mmsImage, ImageItem.LAYOUT_DEFAULT, "pic 1");
        highScoreForm.append(photoItem);
        highScoreForm.append(scoreTextItem);
        highScoreForm.addCommand(mmsCommand);
        highScoreForm.addCommand(composeCommand);
        highScoreForm.addCommand(dismissCommand);
        highScoreForm.setCommandListener(this);
        scoreTextItem.addCommand(copyTextCommand);
        // Selecting the score text copies it into noteBox for editing; applyNoteCommand writes the
        // edited text back.
        ItemCommandListener listener = new ItemCommandListener() {
            public void commandAction(javax.microedition.lcdui.Command cmd, Item item) {
                if (cmd == copyTextCommand) {
                    noteBox.setString(scoreTextItem.getText());
                    display.setCurrent(noteBox);
                }
            }
        };
        scoreTextItem.setItemCommandListener(listener);
    }

    public void clearPending() {
        pendingText = "";
        pendingNick = "";
        pendingIndex = 0;
    }

    /**
     * Reads the edited name into the selected slot, updates its list row and saves. A two-second
     * alert then hands over to the slot list.
     */
    private void saveScoreEntry() throws Exception {
        gameData.readLevelName(selectedSlot, scoreNameField);
        char[] name = gameData.getPlayerName(selectedSlot);
        byte nameLen = gameData.getLevelNameLength(selectedSlot);
        scoreList.set(selectedSlot, new String(name, 0, nameLen), null);
        gameData.saveSettings();
        messageAlert.setString(TextResources.getText((short) 66));
        messageAlert.setTimeout(2000);
        display.setCurrent(messageAlert, scoreList);
    }

    /**
     * Stores the score saved by showScoreEntry as the new best, together with the typed name, and
     * ends the game. lastScreen nameForm then makes dismissing the notice end the game again and
     * return to the main menu.
     */
    private void submitScoreEntry() throws Exception {
        gameData.updateBestScore(savedScore);
        gameData.readName(nicknameField);
        gameData.saveSettings();
        endGame(false);
        screenState = STATE_MAIN_MENU;
        showMessage(TextResources.getText((short) 57), TextResources.getText((short) 67), TYPE_NOTIFY);
        returnScreen = gameData;
        lastScreen = nameForm;
    }

    /**
     * Shows the player's name and best score as an INFO message, whose commands offer sharing and
     * resetting. returnScreen mainMenu makes back and the arrow keys return to the main menu.
     */
    private void showScoreSummary() {
        String summary = new String(gameData.getNameChars(), 0, gameData.getNameLength()) + "\n" + gameData.getBestScore()
                + " " + TextResources.getText((short) 42);
        returnScreen = mainMenu;
        showMessage(TextResources.getText((short) 3), summary, TYPE_INFO);
    }

    /**
     * Handles raw key codes from the canvas and returns true when a key was consumed. On the main
     * menu, -26 or -4 pauses and shows the menu, and -12 asks to quit. In a game, -4 pauses and
     * opens the options list, the restart prompt or the game menu depending on the canvas state,
     * and -12 asks to end the game.
     */
    public boolean handleSoftKey(int key) {
        if (screenState == STATE_MAIN_MENU) {
            if (key == -26 || key == -4) {
                ((GameScreen) gameData).tick = 150;
                pauseGame();
                display.setCurrent(mainMenu);
                return true;
            } else if (key == -12) {
                pauseGame();
                confirmPending = false;
                showMessage(TextResources.getText((short) 57), TextResources.getText((short) 142), TYPE_PROMPT);
                returnScreen = gameData;
                lastScreen = mainMenu;
                return true;
            }
        } else if (screenState == STATE_GAME) {
            if (key == -4) {
                pauseGame();
                if (((GameScreen) gameData).scripted) {
                    display.setCurrent(optionsList);
                } else if (((GameScreen) gameData).transitioning) {
                    // A prompt with lastScreen gameMenu restarts the level on confirm and ends the
                    // game on decline.
                    confirmPending = true;
                    showMessage(TextResources.getText((short) 57), TextResources.getText((short) 141), TYPE_PROMPT);
                    returnScreen = gameMenu;
                    lastScreen = gameMenu;
                } else {
                    display.setCurrent(gameMenu);
                }
                return true;
            } else if (key == -12) {
                pauseGame();
                confirmPending = false;
                showMessage(TextResources.getText((short) 57), TextResources.getText((short) 140), TYPE_PROMPT);
                returnScreen = gameData;
                lastScreen = gameData;
                return true;
            }
        }
        return false;
    }

    /**
     * Same as the main-menu soft-key path: sets the canvas tick to 150, pauses and shows the main
     * menu.
     */
    public void resumeMainMenu() {
        ((GameScreen) gameData).tick = 150;
        pauseGame();
        display.setCurrent(mainMenu);
    }

    /**
     * Maps the index 50, 100, 150 or 200 to optionIndex 1 to 4 and shows the matching prompt; any
     * other index pauses the game and sets the navigation fields but shows nothing. lastScreen
     * optionsList with returnScreen gameMenu routes the answer to the branches that act on
     * optionIndex.
     */
    public void showRankMessage(int index) {
        pauseGame();
        confirmPending = true;
        returnScreen = gameMenu;
        lastScreen = optionsList;
        if (index == 50) {
            optionIndex = 1;
            showMessage(TextResources.getText((short) 57),
                    TextResources.getText((short) 121) + "\n" + TextResources.getText((short) 125), TYPE_PROMPT);
        } else if (index == 100) {
            optionIndex = 2;
            showMessage(TextResources.getText((short) 57),
                    TextResources.getText((short) 122) + "\n" + TextResources.getText((short) 125), TYPE_PROMPT);
        } else if (index == 150) {
            optionIndex = 3;
            showMessage(TextResources.getText((short) 57),
                    TextResources.getText((short) 123) + "\n" + TextResources.getText((short) 125), TYPE_PROMPT);
        } else if (index == 200) {
            optionIndex = 4;
            showMessage(TextResources.getText((short) 57),
                    TextResources.getText((short) 124) + "\n" + TextResources.getText((short) 126), TYPE_PROMPT);
        }
    }

    /**
     * Shows the help text first and then calls endGame(false); returnScreen mainMenu makes leaving
     * the help go to the main menu.
     */
    public void returnToMenu() {
        pauseGame();
        screenState = STATE_MAIN_MENU;
        returnScreen = mainMenu;
        showMessage(TextResources.getText((short) 5), getHelpText(), TYPE_REPORT);
        endGame(false);
    }

    public char softKeyIcon(int key) {
        return Resource.getCenterKeyIcon(key);
    }

    /**
     * Hex-encodes bytes from the last to the first, two uppercase digits each. For bytes {0x2C,
     * 0x01, 0x00, 0x00} the result is 0000012C, so little-endian input from IntBytes comes out
     * most significant byte first.
     */
    public String bytesToHex(byte[] bytes) {
        String result = "";
        String hex = "";
        for (int i = bytes.length - 1; i >= 0; i--) {
            hex = Integer.toHexString(bytes[i] & 255);
            if (hex.length() == 1) {
                result = result + "0" + hex;
            } else {
                result = result + hex;
            }
        }
        return result.toUpperCase();
    }

    /**
     * Encodes each character as at least four lowercase hex digits. An odd-length code gets one
     * leading zero, and codes of one or two digits also get 00 in front. For example 'A' (0x41)
     * becomes 0041, and 0x3A9 becomes 03a9; hexToText reverses this.
     */
    public static String stringToHex(String text) {
        char[] chars = text.toCharArray();
        String hex = "";
        for (int i = 0; i < chars.length; i++) {
            String hexBlock = Integer.toHexString(chars[i]);
            if (hexBlock.length() % 2 == 1) {
                hexBlock = "0" + hexBlock;
            }
            if (hexBlock.length() <= 2) {
                hex = hex + "00" + hexBlock;
            } else {
                hex = hex + hexBlock;
            }
        }
        return hex;
    }

    /**
     * Decodes four-digit hex groups into characters and skips 0000 groups, so zero padding
     * vanishes. For 00410042, i=0 takes 0041 ('A'); at i=4 the end check takes the rest, 0042
     * ('B'). A shorter last group is parsed as it is, and groups that fail to parse are printed
     * and dropped.
     */
    private String hexToText(String hex) {
        int segIndex = 0;
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < hex.length(); i = segIndex) {
            segIndex += 4;
            String hexBlock = "";
            if (segIndex + 1 > hex.length()) {
                hexBlock = hex.substring(i, hex.length());
            } else {
                hexBlock = hex.substring(i, segIndex);
            }
            try {
                if (!hexBlock.equals("0000")) {
                    char ch = (char) Integer.parseInt(hexBlock, 16);
                    if (!new Character(ch).equals(null))
                        text.append(ch);
                }
            } catch (Exception ex) {
                System.out.println("error letter " + ex);
            }
        }
        return text.toString();
    }

    /**
     * Builds the registration request from the device IMEI (trimmed), the nickname in stringToHex
     * form, the app id, and the network country and operator codes read from system properties.
     */
    private String buildRegistrationUrl(String nick) {
        String url = "http://communication-market.siemens.de/hs/user.asp?imei="
                + System.getProperty("com.siemens.IMEI").trim();
        url = url + "&" + "nick=" + stringToHex(nick);
        url = url + "&" + "appid=" + APP_ID_HEX;
        url = url + "&" + "mcc=" + System.getProperty("com.siemens.MCC");
        url = url + "&" + "mnc=" + System.getProperty("com.siemens.MNC");
        return url;
    }

    /**
     * Fetches the registration reply into responseBuffer and looks for known phrases. An
     * alternative-nick reply also replaces nick with the hex text after the first colon, decoded.
     * Any exception leaves the result at -1. The possibly replaced nick is stored in nickname in
     * every case.
     */
    public int registerNick(String nick) {
        int result = -1;
        try {
            fetchUrl(buildRegistrationUrl(nick));
            String response = responseBuffer.toString();
            if (response != null) {
                if (response.indexOf("alternative nick") != -1) {
                    int colon = response.indexOf(':');
                    if (colon != -1) {
                        nick = response.substring(colon + 1);
                        nick = hexToText(nick);
                    }
                    result = 1;
                } else if (response.indexOf("too many nicks") != -1) {
                    result = 2;
                } else if (response.indexOf("registration successful") != -1) {
                    result = 0;
                }
            }
        } catch (Exception ex) {
        }
        nickname = nick;
        return result;
    }

    /**
     * Score request with app id, hex nickname, IMEI and the already masked score bytes hex-encoded
     * by bytesToHex.
     */
    private String buildScoreUrl(String nick, byte[] scoreBytes) {
        String url = "http://communication-market.siemens.de/hs/hs.asp?appid=" + APP_ID_HEX + "&nick=" + stringToHex(nick);
        url = url + "&" + "imei=" + System.getProperty("com.siemens.IMEI").trim();
        url = url + "&" + "hs=" + bytesToHex(scoreBytes);
        return url;
    }

    /**
     * Performs a GET and stores the body in responseBuffer for the caller to read afterwards. With
     * a known length, exactly that many bytes are read in chunks of up to 256. With no length, the
     * stream is read to the end but only the first 100 characters are kept. Stream and connection
     * are closed in finally.
     */
    private void fetchUrl(String url) throws IOException {
        HttpConnection httpConnection = null;
        InputStream dataStream = null;
        try {
            System.out.println("inside getViaHttpConnection ");
            httpConnection = (HttpConnection) Connector.open(url);
            try {
                dataStream = httpConnection.openInputStream();
            } catch (Exception ex) {
                System.out.println("error" + ex);
            }
            httpConnection.getType();
            int contentLength = (int) httpConnection.getLength();
            byte[] buffer;
            int bytesRead;
            if (contentLength > 0) {
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                buffer = new byte[256];
                int remaining = contentLength;
                while (remaining > 0
                        && (bytesRead = dataStream.read(buffer, 0, Math.min(buffer.length, remaining))) != -1) {
                    received.write(buffer, 0, bytesRead);
                    remaining -= bytesRead;
                }
                responseBuffer = new StringBuffer(new String(received.toByteArray()));
            } else {
                responseBuffer = new StringBuffer();
                while ((bytesRead = dataStream.read()) != -1) {
                    if (responseBuffer.length() < 100) {
                        responseBuffer = responseBuffer.append((char) bytesRead);
                    }
                }
                System.out.println("end of getViaHttpConnection");
            }
        } finally {
            if (dataStream != null) {
                dataStream.close();
            }
            if (httpConnection != null) {
                httpConnection.close();
            }
        }
    }

    /**
     * Does nothing for a null nickname. Otherwise the score is split into little-endian bytes,
     * each byte is XORed with its own fixed mask, and the result is sent hex-encoded. The reply is
     * then parsed by buildResultForm and shown.
     */
    public void sendScore(String nick, int score) throws Exception {
        if (nick == null)
            return;
        byte[] scoreBytes = intBytes.toBytes(score);
        scoreBytes[0] ^= (byte) 0xef;
        scoreBytes[1] ^= (byte) 0xd2;
        scoreBytes[2] ^= (byte) 0xb3;
        scoreBytes[3] ^= (byte) 0xa1;
        fetchUrl(buildScoreUrl(nick, scoreBytes));
        display.setCurrent(buildResultForm());
    }

    /**
     * Parses the server's ranking reply into display text; exactly one of response and binary is
     * expected to be non-null. An unrecognised length leaves the text empty. The text form is 234
     * characters: two header characters, eight hex digits of the total, then four 56-character
     * entries of 48 hex digits of name and 8 of score.
     */
    public String formatScoreTable(String response, byte[] binary) {
        String message = "";
        boolean isBinary = true;
        String totalScore = "";
        String[] aliases = new String[4];
        String[] scores = new String[4];
        int textLen = 234;
        int binaryLen = 234;

        if (response == null) {
            // The byte form is only parsed at 234 bytes: three 28-byte records from offset 5, each
            // 24 name bytes then 4 score bytes. The later loop lists three entries instead of
            // four.
            if (binary.length == binaryLen) {
                byte[][] nickBytes = new byte[3][24];
                byte[][] scoreBytes = new byte[3][4];
                System.out.println("before rank ");
                totalScore = Integer.toString((binary[1] + binary[2]) << 16 | binary[3] + binary[4]);
                for (int i = 0; i < 3; i++) {
                    System.arraycopy(binary, 5 + i * 28, nickBytes[i], 0, 24);
                    System.arraycopy(binary, 29 + i * 28, scoreBytes[i], 0, 4);
                    aliases[i] = hexToText(nickBytes[i].toString());
                    scores[i] = hexToText(scoreBytes[i].toString());
                }
                isBinary = false;
            }
        } else if (binary == null) {
            // Replies with one, two or three entries (10 plus 56 per entry) get zeros after the
            // ten header characters up to 234. For 66 characters, 168 zeros are inserted, so
            // entries 0 to 2 decode to empty names and score 0 and the real entry becomes entry 3.
            if (response.length() == 66 || response.length() == 122 || response.length() == 178) {
                StringBuffer padded = new StringBuffer();
                padded.append(response.substring(0, 10));
                for (int i = 10; i < 10 + textLen - response.length(); i++) {
                    padded.append("0");
                }
                padded = padded.append(response.substring(10, response.length()));
                response = new String(padded);
            }
            if (response.length() == textLen) {
                totalScore = String.valueOf(Integer.parseInt(response.substring(2, 10), 16));
                for (int i = 0; i < 4; i++) {
                    aliases[i] = hexToText(response.substring(10 + i * 56, 10 + i * 56 + 48));
                    System.out.println("aliases[y] " + i + " " + aliases[i]);
                    try {
                        // Entry i's score is the eight hex digits after its 48 name digits, at
                        // offset 58 + i*56 (58 to 66 for the first entry); a parse failure is
                        // printed and the score shows as null.
                        scores[i] = String.valueOf(Integer.parseInt(response.substring(58 + i * 56, 58 + i * 56 + 8), 16));
                    } catch (Exception ex) {
                        System.out.println("error in scores" + ex);
                    }
                    System.out.println("scores[y] " + i + " " + scores[i]);
                }
                System.out.println("before err");
                isBinary = false;
            }
        }

        // The flag is cleared only when one of the formats above was recognised; otherwise the
        // empty message is returned.
        if (isBinary == false) {
            System.out.println("inside err = false");
            String header = new String(gameData.getNameChars(), 0, gameData.getNameLength()) + " "
                    + gameData.getBestScore() + " "
                    + TextResources.getText((short) 42) + "\n";
            String body = "" + TextResources.getText((short) 108) + "\n ";
            for (int i = 0; i < (binary == null ? 4 : 3); i++) {
                body = body + "\n ";
                body = body + (i + 1) + ". ";
                body = body + aliases[i];
                body = body + " ";
                body = body + scores[i] + " " + TextResources.getText((short) 42);
                body = body + "\n ";
            }
            body = body + "\n" + TextResources.getText((short) 41);
            body = body + "\n ";
            body = body + "\n" + totalScore + ". " + header;
            message = body;
        }

        return message;
    }

    /**
     * Must run right after the score request, since it parses whatever fetchUrl last left in
     * responseBuffer. Back on this form returns to the share list.
     */
    public Displayable buildResultForm() {
        System.out.println("here 19 ");
        String message = formatScoreTable(responseBuffer.toString(), null);
        resultForm = new Form(TextResources.getText((short) 108));
        System.out.println("message " + message);
        resultForm.append(message);
        System.out.println("before add command");
        resultForm.addCommand(backCommand);
        resultForm.setCommandListener(this);
        return resultForm;
    }

    /**
     * Sends a multipart MMS to the typed recipient with the score text and, if the picture file
     * can be read, the JPEG as a second part. Errors are printed and the connection is always
     * closed and cleared in finally.
     */
    private void sendMms() {
        String dest = "mms://" + recipientField.getString();
        MultipartMessage message = null;
        try {
            mmsConnection = (com.siemens.mp.wireless.messaging.MessageConnection) Connector.open(dest);
            message = (MultipartMessage) mmsConnection.newMessage("multipart");
            message.setAddress(dest);
            message.setSubject(subjectField.getString());
            System.out.println("before mms 1" + scoreTextItem.getText());
            message.addMessagePart(new MessagePart(scoreTextItem.getText().getBytes(), "text/plain",
                    "Id3", "WappoJunior_score.txt", "UTF-8"));
            System.out.println("after mms 1");
            byte[] photoData = readFileBytes("0:/Pictures/WappoJunior_mms.jpg");
            if (photoData != null) {
                message.addMessagePart(new MessagePart(photoData, "image/jpeg", "Id2", "WappoJunior_mms.jpg", "UTF-8"));
            }
            System.out.println("after mms 2");
            mmsConnection.send(message);
        } catch (Exception ex) {
            System.out.println("Exception in mms add" + ex);
        } finally {
            try {
                mmsConnection.close();
            } catch (Exception ex) {
            }
            mmsConnection = null;
        }
    }

    /**
     * Reads the file through an ISO-8859-1 reader, so each character is exactly one byte value
     * from 0 to 255, then copies the buffered values into a byte array. Returns null if the file
     * cannot be opened or read.
     */
    private byte[] readFileBytes(String path) throws IOException {
        Vector dataBuffer = null;
        FileConnection fileConnection = null;
        byte[] result = null;
        InputStream fileInput = null;
        try {
            fileConnection = (FileConnection) Connector.open("file:///" + path);
            fileInput = fileConnection.openInputStream();
            InputStreamReader reader = null;
            if (fileInput != null) {
                reader = new InputStreamReader(fileInput, "ISO-8859-1");
                dataBuffer = new Vector();
                int ch;
                while ((ch = reader.read()) != -1) {
                    dataBuffer.addElement(new Integer(ch));
                }
            }
        } catch (Exception ex) {
            System.err.println("MMSSender: error in MMSSender.load(): " + ex.getMessage());
        } finally {
            if (fileConnection != null)
                fileConnection.close();
            if (fileInput != null)
                fileInput.close();
        }
        if (dataBuffer != null) {
            result = new byte[dataBuffer.size()];
            for (int i = 0; i < dataBuffer.size(); i++) {
                result[i] = ((Integer) dataBuffer.elementAt(i)).byteValue();
            }
        }
        return result;
    }

    /**
     * Reuses an existing player and display item when present. Only when the player provides a
     * video control is the camera form built and shown with snapshot and dismiss commands; the
     * preview is then sized to 160 by 120 and started. Any failure is only printed.
     */
    protected void startCamera() {
        try {
            if (cameraPlayer == null)
                cameraPlayer = Manager.createPlayer("capture://video");
            cameraPlayer.realize();
            videoControl = (VideoControl) cameraPlayer.getControl("VideoControl");
            if (videoControl != null) {
                cameraForm = new Form(TextResources.getText((short) 55));
                if (cameraItem == null)
                    cameraItem = (Item) videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
                cameraItem.setLabel("");
                cameraForm.append(cameraItem);
                cameraForm.addCommand(snapshotCommand);
                cameraForm.addCommand(dismissCommand);
                cameraForm.setCommandListener(this);
                display.setCurrent(cameraForm);
            }
            videoControl.setDisplaySize(160, 120);
            videoControl.setVisible(true);
            cameraPlayer.start();
        } catch (Exception ex) {
            System.out.println("error " + ex);
        }
    }

    /**
     * Captures a frame in the default encoding and hands it to saveSnapshot, which already
     * switches to the MMS form. The player is then released and its references cleared so
     * startCamera begins a new session.
     */
    protected void takeSnapshot() {
        System.out.println("inside take snap");
        if (cameraPlayer != null) {
            try {
                byte[] snapshot = videoControl.getSnapshot(null);
                saveSnapshot(snapshot);
                cameraPlayer.stop();
                cameraPlayer.close();
                cameraPlayer = null;
                videoControl = null;
                cameraItem = null;
            } catch (Exception ex) {
                System.out.println("error in snapshot " + ex);
            }
        }
    }

    /**
     * Decodes the captured bytes into an image, writes it to the JPEG file later used for the MMS,
     * and rebuilds the MMS form.
     */
    protected void saveSnapshot(byte[] snapshot) {
        try {
            Image capturedImage = Image.createImage(snapshot, 0, snapshot.length);
            System.out.println("inside set 1");
            com.siemens.mp.lcdui.Image.writeImageToFile(capturedImage, "0:/Pictures/WappoJunior_mms.jpg", 2);
            System.out.println("inside set 2");
            resetAfterPhoto();
        } catch (Exception ex) {
            System.out.println("image error " + ex);
        }
    }

    /**
     * Rebuilds the MMS form from defaults with the newly written picture and shows it.
     */
    protected void resetAfterPhoto() {
        removeFormCommands();
        clearPending();
        buildHighScoreForm();
        display.setCurrent(highScoreForm);
    }

    /**
     * Values 1 to 3 write one bundled image to its own picture file. Value 4 writes nothing and
     * instead starts the MIDI copy on the worker thread. Errors are printed and otherwise ignored.
     */
    protected void saveWallpaper(byte which) {
        try {
            Image wallpaper = null;
            if (which == 1) {
                wallpaper = Image.createImage("/res/app_logo.png");
            } else if (which == 2) {
                wallpaper = Image.createImage("/res/WallPaper1.png");
            } else if (which == 3) {
                wallpaper = Image.createImage("/res/WallPaper2.png");
            }
            if (which == 1) {
                com.siemens.mp.lcdui.Image.writeImageToFile(wallpaper, "0:/Pictures/Wappo Junior 1.jpg", 2);
            } else if (which == 2) {
                com.siemens.mp.lcdui.Image.writeImageToFile(wallpaper, "0:/Pictures/Wappo Junior 2.jpg", 2);
            } else if (which == 3) {
                com.siemens.mp.lcdui.Image.writeImageToFile(wallpaper, "0:/Pictures/Wappo Junior 3.jpg", 2);
            } else if (which == 4) {
                midiMode = true;
                showProgressScreen();
            }
            System.out.println("after saved");
        } catch (Exception ex) {
            System.out.println("image error " + ex);
        }
    }

    /**
     * Builds every list, form and text box once and wires each to this listener, so later code
     * only refills them. Any failure during setup ends the application through exitWithError.
     */
    public WappoMenuMidlet() {
        try {
            messageAlert = new Alert("Message", "test", null, AlertType.WARNING);
            String levelWord = "Level";
            String scoreWord = "Score";
            byte levelLen = (byte) levelWord.length();
            byte scoreLen = (byte) scoreWord.length();
            // Status template of "Level" and "Score" plus 11 extra characters, 21 in total.
            // "Level" sits at 0 to 4, '-' at 5, level digits at 6 to 8, newline at 9, "Score" at
            // 10 to 14, '-' at 15 and score digits at 16 to 20.
            statusChars = new char[levelLen + scoreLen + 11];
            for (byte i = 0; i < levelLen; i++) {
                statusChars[i] = levelWord.charAt(i);
            }
            for (byte i = 0; i < scoreLen; i++) {
                statusChars[i + levelLen + 5] = scoreWord.charAt(i);
            }
            separatorIndex = (byte) (levelLen + 3);
            statusChars[levelLen] = '-';
            statusChars[statusChars.length - 6] = '-';
            statusChars[levelLen + 4] = '\n';
            try {
                menuIcons = new Image[6];
                menuIcons[0] = Image.createImage("/res/icon.png");
                menuIcons[1] = Image.createImage("/res/highscore.png");
                menuIcons[2] = Image.createImage("/res/settings.png");
                menuIcons[3] = Image.createImage("/res/help.png");
                menuIcons[4] = Image.createImage("/res/about_icon.png");
                menuIcons[5] = Image.createImage("/res/quit.png");
            } catch (Exception ex) {
                System.out.println("error in listimg " + ex);
            }
            screenState = STATE_MAIN_MENU;
            display = Display.getDisplay(this);
            // The main menu rows get the six icons in order; if loading any icon failed, the later
            // entries of menuIcons stay null and those rows show without an image.
            mainMenu = new List(getGameTitle(), List.IMPLICIT, mainMenuLabels, menuIcons);
            mainMenu.addCommand(dismissCommand);
            mainMenu.setCommandListener(this);
            com.siemens.mp.lcdui.Displayable.setHeadlineIcon(mainMenu, menuIcons[0]);
            gameMenu = new List(getGameTitle(), List.IMPLICIT, gameMenuLabels, null);
            gameMenu.addCommand(dismissCommand);
            gameMenu.setCommandListener(this);
            optionsList = new List(getGameTitle(), List.IMPLICIT, optionLabels, null);
            optionsList.addCommand(dismissCommand);
            optionsList.setCommandListener(this);
            mediaList = new List(TextResources.getText((short) 132), List.IMPLICIT, mediaLabels, null);
            mediaList.addCommand(dismissCommand);
            mediaList.setCommandListener(this);
            difficultyList = new List(TextResources.getText((short) 39), List.IMPLICIT, levelLabels, null);
            difficultyList.addCommand(dismissCommand);
            difficultyList.setCommandListener(this);
            settingsList = new List(TextResources.getText((short) 4), List.MULTIPLE, toggleLabels, null);
            settingsList.addCommand(dismissCommand);
            settingsList.addCommand(backCommand);
            settingsList.setCommandListener(this);
            // Built empty because its rows come from the canvas slots through loadScoresIntoList
            // once game data is set.
            scoreList = new List(getGameTitle() + " " + TextResources.getText((short) 40), List.IMPLICIT);
            scoreList.addCommand(editRecordCommand);
            scoreList.addCommand(selectSlotCommand);
            scoreList.addCommand(resetRecordCommand);
            scoreList.addCommand(dismissCommand);
            scoreList.setCommandListener(this);
            shareList = new List(TextResources.getText((short) 3), List.IMPLICIT, aboutLabels, null);
            shareList.addCommand(dismissCommand);
            shareList.setCommandListener(this);
            messageForm = new Form(TextResources.getText((short) 5));
            infoItem = new StringItem(null, getHelpText());
            messageForm.append(infoItem);
            messageForm.addCommand(backCommand);
            messageForm.addCommand(tutorialCommand);
            messageForm.setCommandListener(this);
            nameForm = new Form(TextResources.getText((short) 3));
            scoreItem = new StringItem(TextResources.getText((short) 41), "0 " + TextResources.getText((short) 42));
            nameForm.append(scoreItem);
            nicknameField = new TextField(TextResources.getText((short) 43), "", MAX_NICK_LEN, TextField.ANY);
            nameForm.append(nicknameField);
            nameForm.addCommand(dismissCommand);
            nameForm.addCommand(saveCommand);
            nameForm.setCommandListener(this);
            sendScoreForm = new Form(TextResources.getText((short) 107));
            promptItem = new StringItem("", TextResources.getText((short) 106));
            nickInputField = new TextField(TextResources.getText((short) 107), "", MAX_NICK_LEN, TextField.ANY);
            spareField = new TextField(TextResources.getText((short) 43), "", MAX_NICK_LEN, TextField.ANY);
            sendScoreForm.append(promptItem);
            sendScoreForm.append(nickInputField);
            sendScoreForm.addCommand(backCommand);
            sendScoreForm.addCommand(dismissCommand);
            sendScoreForm.setCommandListener(this);
            scoreEntryForm = new Form(TextResources.getText((short) 44));
            codeItem = new StringItem(null, new String(statusChars, 0, statusChars.length));
            scoreNameField = new TextField(TextResources.getText((short) 45), "", MAX_LEVEL_NAME_LEN, TextField.ANY);
            scoreEntryForm.append(scoreNameField);
            scoreEntryForm.append(codeItem);
            scoreEntryForm.addCommand(dismissCommand);
            scoreEntryForm.addCommand(saveCommand);
            scoreEntryForm.setCommandListener(this);
            highScoreForm = new Form(TextResources.getText((short) 57));
            recipientField = new TextField(TextResources.getText((short) 48), "", MAX_NUMBER_LEN, TextField.PHONENUMBER);
            subjectField = new TextField(TextResources.getText((short) 49), "", MAX_SUBJECT_LEN, TextField.ANY);
            scoreTextItem = new StringItem(TextResources.getText((short) 51), "");
            mmsBodyField = new TextField("\n\n" + TextResources.getText((short) 51) + "\n", "", MAX_MSG_LEN, TextField.ANY);
            smsBodyBox = new TextBox(TextResources.getText((short) 51), "", 250, TextField.ANY);
            smsBodyBox.addCommand(sendSmsCommand);
            smsBodyBox.addCommand(dismissCommand);
            smsBodyBox.setCommandListener(this);
            noteBox = new TextBox(TextResources.getText((short) 51), "", 250, TextField.ANY);
            noteBox.addCommand(applyNoteCommand);
            noteBox.addCommand(dismissCommand);
            noteBox.setCommandListener(this);
            smsForm = new Form(TextResources.getText((short) 53));
            smsNumberField = new TextField(TextResources.getText((short) 53) + ":\n", "", MAX_NUMBER_LEN, TextField.PHONENUMBER);
            smsForm.append(smsNumberField);
            // The SMS form is filled in here, but its commands and item listener are attached
            // later by showSmsForm.
            smsNumberField.notifyStateChanged();
            toggleGroup = new ChoiceGroup("", ChoiceGroup.POPUP, toggleLabels, null);
            exclusiveGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE, toggleLabels, null);
            settingsForm = new Form("hello");
            settingsForm.append(toggleGroup);
            settingsForm.append(exclusiveGroup);
            aboutImage = Image.createImage("/res/about.png");
            try {
                logoItem = new ImageItem("", aboutImage, ImageItem.LAYOUT_DEFAULT, "pic 1");
            } catch (Exception ex) {
                System.out.println("error " + ex);
            }
            mmsForm = new Form(TextResources.getText((short) 34));
            mmsTextItem = new StringItem("", "");
            mmsScoreItem = new StringItem("", "");
            shortCode = "16006";
            // SMS sending is delegated to SmsSender, which gets the short code and the display at
            // creation.
            smsSender = new SmsSender(shortCode, display);
        } catch (Exception ex) {
            System.out.println("error in base midlet  " + ex);
            exitWithError(TextResources.getText((short) 96));
        }
    }

    /** Splits an int into four little-endian bytes. */
    private class IntBytes {
        int base = 10;
        byte[] buffer = null;

        /**
         * Little-endian split: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}. The sign-extending
         * shift on the top byte does not matter because the cast keeps only the low eight bits.
         */
        public byte[] toBytes(int value) {
            byte[] buf = new byte[4];
            buf[0] = (byte) (value & 0xff);
            buf[1] = (byte) ((value & 0xff00) >> 8);
            buf[2] = (byte) ((value & 0xff0000) >> 16);
            buf[3] = (byte) ((value & 0xff000000) >> 24);
            return buf;
        }
    }

    /**
     * Single shared converter used by sendScore to split the score into bytes before masking.
     */
    private IntBytes intBytes = new IntBytes();

    /**
     * Body of the last HTTP reply, replaced on every fetchUrl call; registerNick and
     * buildResultForm read it right after their request.
     */
    StringBuffer responseBuffer = null;
    Vector pendingItems = new Vector();

    Form spareForm = null;
}
