/*
 * Runs the in-game side of a turn-based puzzle on a 6x6 board, drawing everything into a fixed
 * 130x130 off-screen buffer. A background thread ticks every frameDelay ms and repaints. Key
 * events only store one pending game action, which the thread reads on its next tick. While
 * appState is 1 the thread shows the splash once and then hands control to the host's menu. While
 * it is 2, updateGame moves gameState through level loading, the player's move, the friends
 * copying that move, the bees' moves, and the win, loss, scripted-text and level-chooser states.
 * loadLevel decodes a level's bytes into the cells array and paints the static scenery once into
 * backBuffer; each later tick redraws that image with the moving actors, then checkCollisions
 * picks the next state.
 */
package com.garnolin.game.wappo;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Implements Runnable so the constructor can start gameThread on run(). The game thread and the
 * event thread share the fields below as plain fields: pendingKey carries input one way, and
 * running and sleeping carry pause state the other.
 */
public class GameScreen extends BaseCanvas implements Runnable {

    /**
     * While true, the turn cycle runs through the scripted text states and keyPressed and
     * keyRepeated ignore input. drawOverlay sets it for level 0 or practice mode, and the win
     * states clear it. Being static, it is shared by every instance and keeps its value between
     * them.
     */
    public static boolean scripted = false;
    /**
     * Resource names handed to playMusic: startTrack when the screen is built, lostTrack in every
     * loss state, wonTrack on a won level.
     */
    public String startTrack = null;
    public String lostTrack = null;
    public String wonTrack = null;
    byte phaseOne = 1;
    byte phaseTwo = 1;
    /**
     * Label buffers filled in the constructor. Each holds its text, then a ':', then trailing
     * slots that CharGrid.writeNumber fills with a number each time a card is drawn.
     */
    char[] targetLabel;
    char[] scoreLabel;
    char[] levelText;
    char[] noLevelText;
    char[] hintChars;
    char[] heartLabel;
    char[] emptyChars;
    StringBuffer buffer;
    final byte idleLimit = 25;
    int pad;
    private String waitMessage;
    /**
     * Set when the GAME_A, GAME_A, FIRE sequence completes during play. State 2 then opens the
     * level chooser on FIRE. Choosing a level and loading any level both clear it again.
     */
    public boolean chooserUnlocked = false;
    private String titleText;
    private String statusText;
    /**
     * The level's move par, read from level byte 7. It sets moveLimit according to the slot's
     * difficulty and feeds the win bonus, timeBonus*100/moveCount.
     */
    byte timeBonus;
    /**
     * Moves made in this level, including blocked attempts. It rises once per finished step or
     * blocked animation in state 2 and is zeroed by loadLevel. checkCollisions compares it with
     * moveLimit.
     */
    int moveCount = 0;
    /**
     * 1 runs the splash and menu hand-over in run(); 2 runs updateGame on every tick. Change it
     * only through setAppState, which also resets gameState and frameDelay.
     */
    byte appState = 1;
    Font font;
    Font boldFont;
    /**
     * run() loops while this is non-null. stopThread nulls it, and the loop ends after its current
     * pass and sleep; the thread is not interrupted.
     */
    Thread gameThread = null;
    /**
     * Milliseconds that run() sleeps after each tick. States set it per tick: 50 for horizontal
     * player and friend steps, 150 for vertical steps and the bee phase, 500 or 600 to hold the
     * frame after a loss, and 200 in the level chooser.
     */
    short frameDelay;
    /**
     * The logical screen is fixed at 130x130 whatever the device's canvas size. Every buffer, card
     * and board position is laid out against these two values.
     */
    short screenWidth;
    short screenHeight;
    /**
     * One-slot input queue holding a game action, with -555 meaning empty. keyPressed and
     * keyRepeated fill it only when it is empty, and state 2 clears it only when a move finishes.
     * So keys pressed while the player is still walking are dropped, not queued.
     */
    int pendingKey = -555;

    /**
     * Chooses the text on the loss card: 0 after a bee reaches the player or a friend, 1 after the
     * player or a friend stands on terrain 3, 2 after the move limit is passed.
     */
    byte endingType;
    /**
     * Two images for each bee type. loadLevel gives a bee the sprite cut from the second set when
     * its speedLevel is above 1, and from the first set otherwise.
     */
    Image horBeeImage;
    Image vertBeeImage;
    Image diaBeeImage;
    Sprite idleSprite;
    Image horBeeImage1;
    Image vertBeeImage1;
    Image diaBeeImage1;
    Sprite iconSprite;
    Image friendSpriteImage;
    Sprite friendSprite;
    /**
     * A 2x2 grid of 64 px tiles. Before each paint, the tile index 1 to 4 is picked from the
     * level's group of ten, both for the scenery and for the cards.
     */
    private TiledLayer backgroundLayer;
    /**
     * Only its top cell is ever filled. loadLevel moves it onto each platform cell in turn and
     * paints it into backBuffer, so this one layer stamps every platform of the level.
     */
    private TiledLayer platformLayer;
    /**
     * A single 130x130 tile covering the whole screen, painted over the background on the scenery
     * and on every card.
     */
    private TiledLayer vineLayer;
    /**
     * The off-screen frame that all drawing targets; paint copies it to the display and
     * captureFrame copies it into snapshotImage.
     */
    Image bufferImage;
    Image logoImage;
    Image arrowImage;
    /**
     * Scratch image as large as the screen. drawOverlay composes each level, win or loss card here
     * before copying it onto bufferImage.
     */
    Image messageBuffer;
    Image vinesImage;
    Image bgImage;
    Image spareImage;
    Image[] frameImages;
    Image beeHiveImage;
    Image pothosImage;
    Image ouchImage;
    Image laughImage;
    Image finalScreenImage;
    Image gapFillerImage;
    public Image snapshotImage;
    /**
     * Static scenery painted once per level by loadLevel: background, vines, platforms, hives and
     * plants. Every game tick starts by drawing this image, so those pieces are never redrawn one
     * by one.
     */
    Image backBuffer;
    Graphics screenGraphics;
    public boolean transitioning;
    /**
     * The splash and logo run only on the first pass through appState 1, because showLogo releases
     * logoImage after drawing it.
     */
    boolean showingSplash;
    boolean gameFinished;
    /**
     * hiveCount comes from level byte 1. hiveFriendCount is recounted by each win check.
     * friendCount is level byte 6 minus one. moveLimit is the move cap derived from timeBonus.
     */
    byte hiveCount;
    byte hiveFriendCount;
    byte friendCount;
    byte moveLimit;
    /**
     * Progress counters for the scripted sequences. Each show method advances its own counter and,
     * past its last line, resets it to 0; drawOverlay and the win states also reset all three.
     */
    byte introStage;
    byte creditStage;
    byte tipStage;
    /**
     * When set, level 0 is loaded with the script, the score and best lines are left off the start
     * card, and a win ends through state 16 instead of advancing the slot.
     */
    public boolean practiceMode;
    /**
     * Running total carried across levels. The win bonus is added in state 9, it is stored in the
     * slot when a level is won, and it is reset when the game is finished.
     */
    public int score;
    /**
     * The owning MIDlet. It gets first refusal on keys, supplies selectedSlot, shows rank and
     * score-entry screens, and takes control back for the menu.
     */
    WappoMenuMidlet host;
    /**
     * The 6x6 board, indexed row*6+column, so ±1 changes column and ±6 changes row. Each cell
     * holds step-permission flags, occupancy flags and a terrain code (7 plain, 1
     * platform, 2 hive, 3 deadly); loadLevel sets them.
     */
    GameFlags[] cells;
    /**
     * player2: cell is the cell index, x is the x pixel and y is the y pixel (see
     * drawPlayer). state counts ticks inside a move, and selected records that the move's frame
     * sequence is already set.
     */
    SpriteFrame player2;
    /**
     * Three fixed slots per bee type. loadLevel activates the first N listed in the level data and
     * deactivates the rest; a bee that hits an actor is deactivated and stops being drawn or
     * moved.
     */
    CharacterSprites[] horizontalBees;
    CharacterSprites[] verticalBees;
    CharacterSprites[] diagonalBees;
    /**
     * Four friend slots, of which the first friendCount are used by the level.
     */
    ActorState[] friends;
    /**
     * Pixel origin of the board. A cell's pixel position is its column or row times 21, plus this
     * offset; both offsets are 0 here.
     */
    byte offsetX;
    byte offsetY;
    /**
     * 21 px cells, so six cells span 126 of the 130 px.
     */
    byte cellWidth = 21;
    byte cellHeight = 21;
    /**
     * Current state of updateGame's state machine. setAppState(2) resets it to 1 so that the
     * slot's level is loaded.
     */
    byte gameState = 1;

    /**
     * Supplies the byte array that loadLevel decodes for a level number.
     */
    LevelLoader levelLoader;
    byte spareByte;
    /**
     * Results of the next*Move methods: stepOffset is the cell delta of the chosen step,
     * friendDirection the heading chosen by nextDiagonalMove, and moveCode the code returned. They
     * are fields shared by all actors, so each value holds only until the next call overwrites it.
     */
    int stepOffset;
    byte friendDirection;
    byte moveCode;


    /**
     * Frame sequences per bee type. Horizontal row 0 is left and row 1 is right. Vertical row 0 is
     * up and row 1 is down. Diagonal rows are 0 up-left, 1 up-right, 2 down-left and 3 down-right,
     * matching the choices in moveBees and loadLevel.
     */
    int[][] horizontalFrames = {{0, 1}, {2, 3}};
    int[][] verticalFrames = {{0, 1}, {2, 3}};
    int[][] diagonalFrames = {{0, 1}, {2, 3}, {4, 5}, {6, 7}};
    /**
     * Rows used here: 0 left walk, 1 right, 2 up, 3 down, 5 the blocked-move animation, 6 standing
     * on a hive, 7 standing elsewhere. A row is set once at the start of a move and stepped by
     * nextFrame on each tick.
     */
    int[][] playerFrames = {{
        37, 36, 37, 35, 34, 33, 32, 24, 25, 26, 27, 28, 29
    },
    {
        30, 31, 23, 22, 21, 20, 19, 18, 17, 16
    },
    {
        16, 8, 9, 10, 11, 12, 13, 14, 15, 7
    },
    {
        7, 6, 5, 4, 3, 2, 1, 0
    },
    {
        12, 13
    },
    {
        39, 38, 31
    },
    {
        39
    }, {
        38
    }
    };
    /**
     * Same layout as playerFrames. moveFriends uses rows 0 to 3 for walking, and moveFriends and
     * loadLevel use rows 6 and 7 for standing.
     */
    int[][] friendFrames = {{
        37, 36, 37, 35, 34, 33, 32, 24, 25, 26, 27, 28, 29
    },
    {
        30, 31, 23, 22, 21, 20, 19, 18, 17, 16
    },
    {
        16, 8, 9, 10, 11, 12, 13, 14, 15, 7
    },
    {
        7, 6, 5, 4, 3, 2, 1, 0
    },
    {
        12, 13
    },
    {
        39, 38, 31
    },
    {
        39
    }, {
        38
    }
    };
    /**
     * Three-character display of selectedLevel in the level chooser. Its initial contents match
     * selectedLevel's starting value of 1.
     */
    char[] countdownChars = new char[]{' ', ' ', '1'};
    int selectedLevel;

    /**
     * Resets every field, then loads images, sprites, layers and labels. The game thread is
     * started only as the last step of the try, so any exception while loading is printed and the
     * thread never starts.
     */
    public GameScreen(WappoMenuMidlet host) throws Exception {
        tipStage = 0;
        chooserUnlocked = false;
        creditStage = 0;
        introStage = 0;
        hiveFriendCount = 0;
        selectedLevel = 1;
        horBeeImage = null;
        vertBeeImage = null;
        diaBeeImage = null;
        idleSprite = null;
        horBeeImage1 = null;
        vertBeeImage1 = null;
        diaBeeImage1 = null;
        iconSprite = null;
        friendSpriteImage = null;
        friendSprite = null;
        bufferImage = null;
        logoImage = null;
        arrowImage = null;
        messageBuffer = null;
        vinesImage = null;
        bgImage = null;
        spareImage = null;
        frameImages = null;
        beeHiveImage = null;
        pothosImage = null;
        ouchImage = null;
        laughImage = null;
        finalScreenImage = null;
        gapFillerImage = null;
        snapshotImage = null;
        backBuffer = null;
        screenGraphics = null;
        transitioning = false;
        showingSplash = true;
        gameFinished = false;
        hiveCount = 0;
        friendCount = 0;
        moveLimit = 0;
        practiceMode = false;
        score = 0;
        this.host = null;
        cells = null;
        player2 = null;
        horizontalBees = null;
        verticalBees = null;
        diagonalBees = null;
        friends = null;
        offsetX = 0;
        offsetY = 0;
        spareByte = 0;
        try {
            setFullScreenMode(true);
            this.host = host;
            frameDelay = 150;
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            // The buffers below are created at this fixed size, and paint's centre anchor at half
            // these values relies on it.
            screenWidth = 130;
            screenHeight = 130;
            bufferImage = Image.createImage(screenWidth, screenHeight);
            logoImage = Image.createImage("/res/app_logo.png");
            arrowImage = Image.createImage("/res/arrow.png");
            // All game drawing goes through this Graphics object into bufferImage.
            screenGraphics = bufferImage.getGraphics();
            screenGraphics.setFont(font);

            vinesImage = Image.createImage("/res/vines.png");
            bgImage = Image.createImage("/res/bgImg.png");
            beeHiveImage = Image.createImage("/res/beeHive.png");
            pothosImage = Image.createImage("/res/Pothos.png");
            ouchImage = Image.createImage("/res/wappo_ouch.png");
            laughImage = Image.createImage("/res/wappo_laugh.png");
            finalScreenImage = Image.createImage("/res/finalscreen.png");
            gapFillerImage = Image.createImage("/res/Gap-Filler.png");
            snapshotImage = Image.createImage(screenWidth, screenHeight);
            startTrack = "start.mid";
            wonTrack = "won.mid";
            lostTrack = "lost.mid";
            // The start music plays only when sound is enabled in the inherited settings.
            if (isSoundOn()) {
                playMusic(startTrack);
            }
            backBuffer = Image.createImage(screenWidth, screenHeight);
            messageBuffer = Image.createImage(screenWidth, screenHeight);
            // Builds the cells, sprites and bee and friend slots before the thread starts, so
            // loadLevel and the drawing code never meet null arrays.
            loadSprites();

            // Two 64 px tiles per side cover 128 px. The layer is placed one pixel right and one
            // up.
            backgroundLayer = new TiledLayer(2, 2, bgImage, 64, 64);
            backgroundLayer.setPosition(1, -1);
            backgroundLayer.fillCells(0, 0, 2, 2, 1);

            // A 1x4 layer of 18x16 tiles with only cell (0,0) filled; loadLevel repositions it for
            // each platform.
            platformLayer = new TiledLayer(1, 4, gapFillerImage, 18, 16);
            platformLayer.fillCells(0, 0, 1, 1, 1);
            vineLayer = new TiledLayer(1, 1, vinesImage, 130, 130);
            vineLayer.setPosition(0, 0);
            vineLayer.fillCells(0, 0, 1, 1, 1);


            levelLoader = new LevelLoader();
            // The second argument is the count of slots to reserve at the end. The character that
            // many places before the end becomes ':', and the slots after it are left for the
            // number: five digits for score and best, three for the move limit and the level.
            targetLabel = TextResources.getTextChars((short) 3, (byte) 6);
            targetLabel[targetLabel.length - 6] = ':';
            scoreLabel = TextResources.getTextChars((short) 41, (byte) 6);
            scoreLabel[scoreLabel.length - 6] = ':';
            // A count of 0 reserves no slots, so this text is drawn as it stands on the level-0
            // card.
            noLevelText = TextResources.getTextChars((short) 69, (byte) 0);
            heartLabel = TextResources.getTextChars((short) 118, (byte) 4);
            heartLabel[heartLabel.length - 4] = ':';
            levelText = TextResources.getTextChars((short) 98, (byte) 4);
            levelText[levelText.length - 4] = ':';
            // Starting the loop last means run() only ever sees a fully built screen.
            gameThread = new Thread(this);
            gameThread.start();
        } catch (Exception ex) {
            System.out.println("Error cons canvas " + ex);
        }
    }

    /**
     * Tick loop of gameThread. When running is set, each pass does one step of the current
     * appState; then it sleeps frameDelay ms with sleeping raised so other threads can tell the
     * loop is idle. An exception inside a pass is printed and the loop carries on.
     */
    public void run() {
        while (gameThread != null) {
            try {
                if (running) {
                    switch (appState) {
                        case 1:
                            // Splash: slogo.png for 50 ticks of 40 ms (2 s), then the logo for
                            // ticks 50 to 149 at 30 ms (3 s). tick is the static counter, reset
                            // only here, so the second wait continues from 50 and runs 100 more
                            // ticks.
                            if (showingSplash) {
                                drawResourceImage("/res/slogo.png");
                                screenGraphics.drawImage(arrowImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                                // Keeps snapshotImage matching what is about to be shown.
                                captureFrame();
                                repaint();
                                serviceRepaints();
                                tick=0;
                                while (tick < 50) {

                                    try {
                                        Thread.sleep(40);
                                    } catch (Exception e) {
                                        System.out.println("error in thread" + e);
                                    }

                                    tick++;
                                }
                                // Draws the logo and then releases logoImage, which is why
                                // showingSplash must keep this branch to a single run.
                                showLogo();
                                captureFrame();
                                repaint();
                                serviceRepaints();
                                while (tick < 150) {

                                    try {
                                        Thread.sleep(30);
                                    } catch (Exception e) {
                                        System.out.println("error in thread" + e);
                                    }

                                    tick++;
                                }
                                showingSplash = false;
                            }
                            // Every pass through appState 1 hands control to the host's main menu,
                            // and not only the first pass after the splash.
                            host.resumeMainMenu();
                            break;
                        case 2:
                            updateGame();
                            break;
                    }
                    // The menu state paints through the host; only game states push the buffer to
                    // the screen here, and only while not paused, since a pausing menu command waits
                    // on the event thread for this loop to sleep.
                    if (appState != 1 && running) {
                        repaint();
                        serviceRepaints();
                    }
                }
                // Raised only around the sleep, so a thread that sees it set knows no tick is in
                // progress.
                sleeping = true;
                try {
                    Thread.sleep(frameDelay);
                } catch (Exception ex) {
                }
                sleeping = false;
            } catch (Exception e) {
                System.out.println("error in run:" + e);
            }
        }
    }

    /**
     * The centre anchor at (65,65) puts the 130x130 buffer at the top-left corner of the
     * display.
     */
    public void paint(Graphics g) {
        try {
            g.drawImage(bufferImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        } catch (Exception ex) {
            System.out.println("Error in paint:" + ex);
        }
    }
    public static int tick = 0;

    /**
     * Runs on the event thread and never moves anything itself. It advances or resets the unlock
     * sequence, and otherwise only stores a game action in pendingKey for the game thread's next
     * tick.
     */
    public void keyPressed(int keyCode) {
        // The host gets the key first
        if (host.handleSoftKey(keyCode)) {
            return;
        }
        // Key sequence that unlocks the level chooser
        if (appState == 2 && gameState == 2 && !scripted && !chooserUnlocked
                && (keyCode == KEY_NUM1 || getGameAction(keyCode) == FIRE)) {
            // The sequence is matched on game actions, so KEY_NUM1 counts only where the device
            // maps it to GAME_A. A wrong key resets the index without being tried as a new start.
            // For example, GAME_A, FIRE, GAME_A, GAME_A, FIRE unlocks, because the first FIRE
            // restarts the count and the last three keys complete it.
            if (cheatCode[cheatIndex] != getGameAction(keyCode)) {
                cheatIndex = 0;
            } else {
                cheatIndex++;
                if (cheatIndex == cheatCode.length) {
                    // The FIRE that completes the sequence is also stored in pendingKey below,
                    // unless a key is already pending. State 2 then sees chooserUnlocked and opens
                    // the level chooser (state 25) straight away.
                    chooserUnlocked = true;
                }
            }
        } else {
            // Any other key, or any key outside plain play, breaks the sequence.
            cheatIndex = 0;
        }
        // Only one key is held at a time; a second key before the first is used is dropped.
        if (pendingKey != -555) {
            return;
        }
        // Input is taken only in play (state 2) and in the level chooser (25), and never while
        // scripted is set.
        if (gameState != 2 && gameState != 25) {
            return;
        }
        if (scripted) {
            return;
        }
        // The stored value is the game action, not the key code. updateGame acts on UP, DOWN,
        // LEFT, RIGHT and FIRE, and clears anything else.
        int ga = getGameAction(keyCode);
        pendingKey = ga;
    }
    /**
     * True while run() sleeps between ticks. State 17 also sets it just before handing control
     * back to the menu.
     */
    public static boolean sleeping = false;
    /**
     * Gate for the tick loop's work. pause, hideNotify and the end of the game clear it; resume
     * and showNotify set it. The thread keeps waking while it is false.
     */
    public static boolean running = false;
    /**
     * The player's last move code (1 up, 2 down, 3 left, 4 right), recorded when a step or a
     * blocked attempt finishes. Friends try this direction during the next friend phase.
     */
    private static byte moveDirection = 0;

    /**
     * Buffers held keys the same way keyPressed does. It does not consult the host and does not
     * touch the unlock sequence.
     */
    public void keyRepeated(int keyCode) {
        if (pendingKey != -555) {
            return;
        }
        if (gameState != 2 && gameState != 25) {
            return;
        }
        if (scripted) {
            return;
        }
        int ga = getGameAction(keyCode);
        pendingKey = ga;
    }

    /**
     * Every full redraw starts from this white fill of the whole buffer.
     */
    void clearScreen() {
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * One tick of the in-game state machine. Play cycles 2 (player move), then 6 (friends copy
     * it), then 5 (bees move), then back to 2. While scripted is set, the cycle runs through
     * scripted text states instead: 22 after the player and 13 after the bees. Most exits from 2,
     * 5 and 6 are made by checkCollisions after drawing, so they take effect on the next tick.
     */
    void updateGame() {
        try {
            long startTime = 0;

            switch (gameState) {
                // Loads the level and shows its card for 3 s. drawOverlay(1) sets scripted for
                // level 0 or practice mode, so it must run before the branch below reads it.
                case 1:
                    if (practiceMode) {
                        loadLevel(0);
                    } else {
                        loadLevel(getSlotLevel(host.selectedSlot));
                    }
                    drawOverlay((byte) 1);
                    // The wait is measured from before the repaint. The card stays up for 3 s
                    // minus the repaint time, or 100 ms if painting took more than 3 s.
                    startTime = System.currentTimeMillis();
                    repaint();
                    serviceRepaints();
                    long elapsed = System.currentTimeMillis() - startTime;
                    long delay = 3000L - elapsed;
                    if (delay < 0) {
                        delay = 100;
                    }
                    try {
                        Thread.sleep(delay);
                    } catch (Exception ex) {
                    }
                    // With the script on, the level starts at state 13 with a demo line instead of
                    // waiting for input.
                    if (scripted) {
                        gameState = 13;
                    } else {
                        gameState = 2;
                    }
                    break;

                case 2:
                    // Reset on every tick; a move that starts below sets its own delay.
                    frameDelay = 50;
                    switch (pendingKey) {
                        // No key, or a key that is neither a direction nor FIRE: the slot is
                        // emptied and the player stands still.
                        default:
                            pendingKey = -555;
                            break;
                        // DOWN is allowed when the current cell permits +6 (canMoveDown) and the target
                        // is neither occupied nor a platform. Each tick moves 2 px; after 8 ticks
                        // (16 px), y snaps to the row so the player lands on the 21 px grid.
                        case DOWN:
                            if (cells[player2.cell].canMoveDown
                                    && !cells[player2.cell + 6].occupied
                                    && !cells[player2.cell + 6].platform) {
                                frameDelay = 150;
                                // The walk sequence is set only once per move; selected stops it
                                // restarting on every tick.
                                if (!player2.selected) {
                                    player2.sprite.setFrameSequence(playerFrames[3]);
                                    player2.selected = true;
                                }
                                player2.sprite.nextFrame();
                                player2.y += 2;
                                player2.state++;
                                if (player2.state == 8) {
                                    moveCount++;
                                    player2.state = 0;
                                    player2.cell += 6;
                                    // On landing, the standing frame depends on whether the new
                                    // cell is a hive.
                                    if (cells[player2.cell].terrain == 2) {
                                        player2.sprite.setFrameSequence(playerFrames[6]);
                                    } else {
                                        player2.sprite.setFrameSequence(playerFrames[7]);
                                    }
                                    player2.selected = false;
                                    // Occupancy moves only on landing, so the old cell stays
                                    // marked during the walk.
                                    cells[player2.cell].occupied = true;
                                    cells[player2.cell - 6].occupied = false;
                                    player2.y = CharGrid.row(player2.cell) * cellHeight + offsetY;
                                    pendingKey = -555;
                                    // Recorded for the friends, who try this same direction in
                                    // state 6.
                                    moveDirection = 2;
                                    if (scripted) {
                                        gameState = 22;
                                    } else {
                                        gameState = 6;
                                    }
                                }
                                break;
                            }
                            // Blocked by the board edge, an occupied cell or a platform. The
                            // blocked animation plays in place and still counts as a move.
                            frameDelay = 150;
                            animateBlockedMove((byte) 2);
                            break;

                        // Without the unlock, FIRE is simply consumed. The return skips the redraw
                        // and the collision check for this tick.
                        case FIRE:
                            if (chooserUnlocked) {
                                gameState = 25;
                            }
                            pendingKey = -555;
                            return;

                        // RIGHT needs the current cell to permit +1 (canMoveRight): 10 ticks of 2 px
                        // (20 px), then x snaps to the column.
                        case RIGHT:
                            if (cells[player2.cell].canMoveRight
                                    && !cells[player2.cell + 1].occupied
                                    && !cells[player2.cell + 1].platform) {
                                // Horizontal steps tick every 50 ms and vertical ones every 150
                                // ms. So a 10-tick right step sleeps about 0.5 s, a 13-tick left
                                // step 0.65 s, a 6-tick up step 0.9 s and an 8-tick down step 1.2
                                // s.
                                frameDelay = 50;
                                if (!player2.selected) {
                                    player2.sprite.setFrameSequence(playerFrames[1]);
                                    player2.selected = true;
                                }
                                player2.sprite.nextFrame();
                                player2.x += 2;
                                player2.state++;
                                if (player2.state == 10) {
                                    moveCount++;
                                    player2.state = 0;
                                    player2.cell++;
                                    if (cells[player2.cell].terrain == 2) {
                                        player2.sprite.setFrameSequence(playerFrames[6]);
                                    } else {
                                        player2.sprite.setFrameSequence(playerFrames[7]);
                                    }
                                    player2.selected = false;
                                    cells[player2.cell].occupied = true;
                                    cells[player2.cell - 1].occupied = false;
                                    player2.x = CharGrid.column(player2.cell) * cellWidth + offsetX;
                                    pendingKey = -555;
                                    moveDirection = 4;
                                    if (scripted) {
                                        gameState = 22;
                                    } else {
                                        gameState = 6;
                                    }
                                }
                                break;
                            }
                            frameDelay = 150;
                            animateBlockedMove((byte) 4);
                            break;

                        // LEFT needs the current cell's canMoveLeft flag, which permits -1: 13 ticks
                        // of 2 px (26 px), then x snaps to the column.
                        case LEFT:
                            if (cells[player2.cell].canMoveLeft
                                    && !cells[player2.cell - 1].occupied
                                    && !cells[player2.cell - 1].platform) {
                                frameDelay = 50;
                                if (!player2.selected) {
                                    player2.sprite.setFrameSequence(playerFrames[0]);
                                    player2.selected = true;
                                }
                                player2.sprite.nextFrame();
                                player2.x -= 2;
                                player2.state++;
                                if (player2.state == 13) {
                                    moveCount++;
                                    player2.state = 0;
                                    player2.cell--;
                                    if (cells[player2.cell].terrain == 2) {
                                        player2.sprite.setFrameSequence(playerFrames[6]);
                                    } else {
                                        player2.sprite.setFrameSequence(playerFrames[7]);
                                    }
                                    player2.selected = false;
                                    cells[player2.cell].occupied = true;
                                    cells[player2.cell + 1].occupied = false;
                                    player2.x = CharGrid.column(player2.cell) * cellWidth + offsetX;
                                    pendingKey = -555;
                                    moveDirection = 3;
                                    if (scripted) {
                                        gameState = 22;
                                    } else {
                                        gameState = 6;
                                    }
                                }
                                break;
                            }
                            frameDelay = 150;
                            animateBlockedMove((byte) 3);
                            break;

                        // UP needs the current cell to permit -6 (canMoveUp): 6 ticks of 2 px
                        // (12 px), then y snaps to the row.
                        case UP:
                            if (cells[player2.cell].canMoveUp
                                    && !cells[player2.cell - 6].occupied
                                    && !cells[player2.cell - 6].platform) {
                                frameDelay = 150;
                                if (!player2.selected) {
                                    player2.sprite.setFrameSequence(playerFrames[2]);
                                    player2.selected = true;
                                }
                                player2.y -= 2;
                                player2.sprite.nextFrame();
                                player2.state++;
                                if (player2.state == 6) {
                                    moveCount++;
                                    player2.state = 0;
                                    player2.cell -= 6;
                                    if (cells[player2.cell].terrain == 2) {
                                        player2.sprite.setFrameSequence(playerFrames[6]);
                                    } else {
                                        player2.sprite.setFrameSequence(playerFrames[7]);
                                    }
                                    player2.selected = false;
                                    cells[player2.cell].occupied = true;
                                    cells[player2.cell + 6].occupied = false;
                                    player2.y = CharGrid.row(player2.cell) * cellHeight + offsetY;
                                    pendingKey = -555;
                                    moveDirection = 1;
                                    if (scripted) {
                                        gameState = 22;
                                    } else {
                                        gameState = 6;
                                    }
                                }
                                break;
                            }
                            frameDelay = 150;
                            animateBlockedMove((byte) 1);
                            break;
                    }
                    break;

                // Win card after state 9. It shows the card, advances and saves the slot, then
                // waits out the rest of 3 s. After that it either loads the next level through
                // state 1 or ends the game.
                case 3:
                    drawOverlay((byte) 3);
                    startTime = System.currentTimeMillis();
                    repaint();
                    serviceRepaints();
                    // Levels 50, 100 and 150 show a rank message and then advance as usual. Level
                    // 200 sets gameFinished, shows its message and returns at once, before the
                    // slot is advanced or saved.
                    if (getSlotLevel(host.selectedSlot) == 50) {
                        host.showRankMessage(50);
                    } else if (getSlotLevel(host.selectedSlot) == 100) {
                        host.showRankMessage(100);
                    } else if (getSlotLevel(host.selectedSlot) == 150) {
                        host.showRankMessage(150);
                    } else if (getSlotLevel(host.selectedSlot) == 200) {
                        gameFinished = true;
                        host.showRankMessage(200);
                        return;
                    }
                    // Below level 200 the slot moves to the next level and stores the running
                    // score. Otherwise it restarts at level 1 with score 0.
                    if (getSlotLevel(host.selectedSlot) < 200) {
                        setSlotLevel(host.selectedSlot, getSlotLevel(host.selectedSlot) + 1);
                        setSlotScore(host.selectedSlot, score);
                    } else {
                        gameFinished = true;
                        setSlotLevel(host.selectedSlot, 1);
                        setSlotScore(host.selectedSlot, 0);
                    }
                    // A failed save is ignored, and the card's timing continues as normal.
                    try { saveSettings(); } catch (Exception ex) {}
                    elapsed = System.currentTimeMillis() - startTime;
                    long remaining = 3000L - elapsed;
                    if (remaining < 0) {
                        remaining = 100;
                    }
                    try {
                        Thread.sleep(remaining);
                    } catch (Exception ex) {
                    }
                    // After the last level: the final screen for 1 s, score entry only when the
                    // score beats the stored best, then the score resets. running is cleared,
                    // which halts the tick loop's work until resume is called.
                    if (gameFinished) {
                        screenGraphics.drawImage(finalScreenImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                        screenGraphics.drawImage(arrowImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                        repaint();
                        serviceRepaints();
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                        }
                        if (score > getBestScore()) {
                            host.showScoreEntry(score);
                        }
                        score = 0;
                        running = false;
                    } else {
                        gameState = 1;
                    }
                    return;

                // Loss card, redrawn every 50 ms. updateGame never leaves state 4 by itself;
                // setAppState(2), which resets gameState to 1, is what leads on from here in this
                // class.
                case 4:
                    drawOverlay((byte) 4);
                    frameDelay = 50;
                    return;

                // Bee phase: one tick of motion for every active bee. The collision check after
                // the redraw decides when the phase is over.
                case 5:
                    frameDelay = 150;
                    moveBees();
                    break;

                // Friend phase: one tick of motion for every active friend, copying the player's
                // last direction.
                case 6:
                    frameDelay = 50;
                    moveFriends();
                    break;

                // Loss states 7, 8, 10, 11 and 12 share one shape: set transitioning, choose
                // endingType, switch to the loss music, go to 4 and sleep longer. They return
                // before drawing, so the frame that showed the hit stays on screen for those 500
                // or 600 ms.
                case 7:
                    frameDelay = 150;
                    transitioning = true;
                    endingType = 0;
                    if (isSoundOn()) {
                        stopMusic();
                        try {
                            playMusic(lostTrack);
                        } catch (Exception ex) {
                            System.out.println("Error in reading midi " + ex);
                        }
                    }
                    gameState = 4;
                    frameDelay = 500;
                    return;

                case 8:
                    frameDelay = 150;
                    transitioning = true;
                    endingType = 1;
                    if (isSoundOn()) {
                        stopMusic();
                        try {
                            playMusic(lostTrack);
                        } catch (Exception ex) {
                            System.out.println("Error in reading midi " + ex);
                        }
                    }
                    gameState = 4;
                    frameDelay = 600;
                    return;

                // Won level outside practice. It resets the script counters, adds the bonus, stops
                // the script, plays the win music and passes to the card in state 3.
                case 9:
                    introStage = 0;
                    creditStage = 0;
                    tipStage = 0;
                    if (!scripted) {
                        // Integer division: a par of 12 finished in 10 moves adds 1200 / 10 = 120,
                        // and finishing in 15 moves adds 80. The scripted demo earns no bonus.
                        score += timeBonus * 100 / moveCount;
                    }
                    player2.state = 0;
                    transitioning = true;
                    player2.alive = false;
                    scripted = false;
                    frameDelay = 150;
                    if (isSoundOn()) {
                        stopMusic();

                        try {
                            playMusic(wonTrack);
                        } catch (Exception ex) {
                            System.out.println("Error in reading midi " + ex);
                        }
                    }
                    gameState = 3;
                    return;

                case 10:
                    frameDelay = 150;
                    transitioning = true;
                    endingType = 0;
                    if (isSoundOn()) {
                        stopMusic();
                        try {
                            playMusic(lostTrack);
                        } catch (Exception ex) {
                            System.out.println("Error in reading midi " + ex);
                        }
                    }
                    gameState = 4;
                    frameDelay = 500;
                    return;

                case 11:
                    frameDelay = 150;
                    transitioning = true;
                    endingType = 1;
                    if (isSoundOn()) {
                        stopMusic();
                        try {
                            playMusic(lostTrack);
                        } catch (Exception ex) {
                            System.out.println("Error in reading midi " + ex);
                        }
                    }
                    gameState = 4;
                    frameDelay = 600;
                    return;

                case 12:
                    frameDelay = 150;
                    transitioning = true;
                    endingType = 2;
                    if (isSoundOn()) {
                        stopMusic();
                        try {
                            playMusic(lostTrack);
                        } catch (Exception ex) {
                            System.out.println("Error in reading midi " + ex);
                        }
                    }
                    gameState = 4;
                    frameDelay = 600;
                    return;

                // Script step after the bee phase: a 1 s pause, then the next intro line, which
                // sets state 14 and queues the demo move.
                case 13:
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                    }
                    showIntroLine();
                    break;

                // The intro line stays up for 5 s, drawn with the status panel below. State 15
                // then waits 1 s and returns to 2, where the queued move plays.
                case 14:
                    try {
                        Thread.sleep(5000);
                    } catch (Exception ex) {
                    }
                    gameState = 15;
                    break;

                case 15:
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                    }
                    gameState = 2;
                    break;

                // Practice win. It clears the script, shows the win card for 3 s, and lets state
                // 17 hand control back to the menu without touching any slot.
                case 16:
                    introStage = 0;
                    creditStage = 0;
                    tipStage = 0;
                    player2.state = 0;
                    transitioning = true;
                    player2.alive = false;
                    scripted = false;
                    frameDelay = 150;
                    drawOverlay((byte) 16);
                    startTime = System.currentTimeMillis();
                    repaint();
                    serviceRepaints();
                    elapsed = System.currentTimeMillis() - startTime;
                    remaining = 3000L - elapsed;
                    if (remaining < 0) {
                        remaining = 100;
                    }
                    try {
                        Thread.sleep(remaining);
                    } catch (Exception ex) {
                    }
                    gameState = 17;
                    break;

                case 17:
                    sleeping = true;
                    host.returnToMenu();
                    break;

                // States 18 and 19: tip text for 5 s, then 1 s, then the bee phase.
                case 18:
                    try {
                        Thread.sleep(5000);
                    } catch (Exception ex) {
                    }
                    gameState = 19;
                    break;

                case 19:
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                    }
                    gameState = 5;
                    break;

                // After a scripted move, the credit text stays up for 5 s, then 1 s. The turn then
                // continues with the friend phase the move began.
                case 20:
                    try {
                        Thread.sleep(5000);
                    } catch (Exception ex) {
                    }
                    gameState = 21;
                    break;

                case 21:
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                    }
                    gameState = 6;
                    break;

                // After a scripted player move: a 1 s pause, then the next credit line, which sets
                // state 20.
                case 22:
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                    }
                    showCreditLine();
                    break;

                // A 1 s pause, then showTip, which moves on to state 18.
                case 23:
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                    }
                    showTip();
                    break;

                case 25:
                    // level chooser
                    frameDelay = 200;
                    clearScreen();
                    switch (pendingKey) {
                        // UP counts up and wraps from 200 to 1; DOWN counts down and wraps from 1
                        // to 200.
                        case UP:
                            if (selectedLevel >= 200) {
                                selectedLevel = 1;
                            } else {
                                selectedLevel++;
                            }
                            CharGrid.writeNumber(countdownChars, selectedLevel, countdownChars.length - 1, 3);
                            break;
                        case DOWN:
                            if (selectedLevel <= 1) {
                                selectedLevel = 200;
                            } else {
                                selectedLevel--;
                            }
                            CharGrid.writeNumber(countdownChars, selectedLevel, countdownChars.length - 1, 3);
                            break;
                        // Stores the choice as the slot's level, saves it and reloads through
                        // state 1. The unlock sequence must be entered again before the next
                        // change.
                        case FIRE:
                            setSlotLevel(host.selectedSlot, selectedLevel);
                            try { saveSettings(); } catch (Exception ex) {}
                            gameState = 1;
                            chooserUnlocked = false;
                            break;
                    }
                    screenGraphics.setColor(0);
                    screenGraphics.drawChars(countdownChars, 0, countdownChars.length, screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                    // The hint blinks, being drawn on every other tick.
                    if (blinkOn) {
                        screenGraphics.drawString(TextResources.getText((short) 97), screenWidth - 6, screenHeight - 6, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    blinkOn = !blinkOn;
                    pendingKey = -555;
                    return;

            }
            // Play and script states redraw the board: scenery from backBuffer, then friends,
            // player and bees, the arrow, and only then checkCollisions. States 1, 3 and 4 draw
            // their own cards, and 25 has already returned.
            if (gameState != 1 && gameState != 3 && gameState != 4 && gameState != 14 && gameState != 18 && gameState != 20) {
                clearScreen();
                screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawFriends();
                drawPlayer();
                drawBees();
                screenGraphics.drawImage(arrowImage, screenWidth, screenHeight,
                        Graphics.BOTTOM | Graphics.RIGHT);
                checkCollisions();
            } else if (gameState == 14 || gameState == 18 || gameState == 20) {
                clearScreen();
                screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawPlayer();
                drawFriends();
                drawBees();
                drawStatusText();
                screenGraphics.drawImage(arrowImage, screenWidth, screenHeight,
                        Graphics.BOTTOM | Graphics.RIGHT);
                checkCollisions();
            }
        } catch (Exception ex) {
            System.out.println("error in draw game" + ex);
        }
    }

    /**
     * player2.x and player2.y are kept in pixels by the move code, so this only places and paints
     * the sprite.
     */
    void drawPlayer() {
        player2.sprite.setPosition(player2.x, player2.y);
        player2.sprite.paint(screenGraphics);
    }

    /**
     * Only the first friendCount slots, and only active ones; a friend removed by a bee disappears
     * from the next frame.
     */
    void drawFriends() {
        for (byte b = 0; b < friendCount; b++) {
            if (friends[b].active) {
                friends[b].sprite.setPosition(friends[b].posX, friends[b].posY);
                friends[b].sprite.paint(screenGraphics);
            }
        }
    }

    /**
     * Fills a light band from y 20 to y 110, then wraps statusText in red to 125 px, starting at x
     * 0 and y 25 (130 - 105).
     */
    void drawStatusText() {
        screenGraphics.setColor(195, 239, 246);
        screenGraphics.fillRect(0, 20, screenWidth, screenHeight - 40);
        screenGraphics.setFont(font);
        screenGraphics.setColor(255, 0, 0);
        try {
            drawWrappedText(125, 0, screenHeight - 105, screenGraphics, statusText);
        } catch (Exception ex) {
            System.out.println("error in charArray " + ex);
        }
        // Restores black for the drawing that follows.
        screenGraphics.setColor(0);
    }

    /**
     * Horizontal and diagonal bees step their animation on every other draw, using invincible as a
     * toggle, and in opposite phases: from the false value set by loadLevel, diagonal bees step on
     * the first draw and horizontal ones on the second. Vertical bees step on every draw.
     */
    void drawBees() {
        byte b;
        for (b = 0; b < horizontalBees.length; b++) {
            if (horizontalBees[b].active) {
                horizontalBees[b].animation.setPosition(horizontalBees[b].posX, horizontalBees[b].posY);
                if (horizontalBees[b].invincible) {
                    horizontalBees[b].animation.nextFrame();
                }
                horizontalBees[b].invincible = !horizontalBees[b].invincible;
                horizontalBees[b].animation.paint(screenGraphics);
            }
        }
        for (b = 0; b < verticalBees.length; b++) {
            if (verticalBees[b].active) {
                verticalBees[b].animation.setPosition(verticalBees[b].posX, verticalBees[b].posY);
                verticalBees[b].animation.nextFrame();
                verticalBees[b].animation.paint(screenGraphics);
            }
        }
        for (b = 0; b < diagonalBees.length; b++) {
            if (diagonalBees[b].active) {
                diagonalBees[b].animation.setPosition(diagonalBees[b].posX, diagonalBees[b].posY);
                if (!diagonalBees[b].invincible) {
                    diagonalBees[b].animation.nextFrame();
                }
                diagonalBees[b].invincible = !diagonalBees[b].invincible;
                diagonalBees[b].animation.paint(screenGraphics);
            }
        }
    }
    /**
     * Position reached in cheatCode. It resets on any mismatch, on any key outside play and on
     * each level load.
     */
    byte cheatIndex = 0;
    byte[] cheatCode = new byte[]{
        GAME_A, GAME_A, FIRE
    };
    /**
     * Toggles on each chooser tick to blink the hint text.
     */
    boolean blinkOn = false;

    /**
     * Plays the blocked animation in place for 6 ticks, then ends the move as a real step would.
     * moveCount rises, moveDirection records the attempted direction b, and the turn passes to the
     * friends or the script. The player's cell is unchanged, but the friends still try direction
     * b.
     */
    void animateBlockedMove(byte b) {
        if (!player2.selected) {
            player2.sprite.setFrameSequence(playerFrames[5]);
            player2.selected = true;
        }
        player2.sprite.nextFrame();
        player2.state++;
        if (player2.state == 6) {
            player2.state = 0;
            moveCount++;
            if (cells[player2.cell].terrain == 2) {
                player2.sprite.setFrameSequence(playerFrames[6]);
            } else {
                player2.sprite.setFrameSequence(playerFrames[7]);
            }
            player2.selected = false;
            pendingKey = -555;
            moveDirection = b;
            if (scripted) {
                gameState = 22;
            } else {
                gameState = 6;
            }
        }
    }

    /**
     * Advances the scripted intro. Each of texts 70 to 74 also queues the move the demo makes (UP,
     * LEFT, LEFT, DOWN, DOWN) and sets state 14 to display it. Past the fifth, scripted is
     * cleared, which ends the script, and the counter resets.
     */
    void showIntroLine() {
        introStage++;
        switch (introStage) {
            case 1:
                statusText = TextResources.getText((short) 70);
                // Assigned directly, because keyPressed and keyRepeated ignore input while
                // scripted is set.
                pendingKey = UP;
                gameState = 14;
                break;
            case 2:
                statusText = TextResources.getText((short) 71);
                pendingKey = LEFT;
                gameState = 14;
                break;
            case 3:
                statusText = TextResources.getText((short) 72);
                pendingKey = LEFT;
                gameState = 14;
                break;
            case 4:
                statusText = TextResources.getText((short) 73);
                pendingKey = DOWN;
                gameState = 14;
                break;
            case 5:
                statusText = TextResources.getText((short) 74);
                pendingKey = DOWN;
                gameState = 14;
                break;
            default:
                scripted = false;
                introStage = 0;
                break;
        }
    }

    /**
     * Like showIntroLine, for texts 75 to 79, each shown in state 20. After the fifth it clears
     * scripted.
     */
    void showCreditLine() {
        creditStage++;
        switch (creditStage) {
            case 1:
                statusText = TextResources.getText((short) 75);
                gameState = 20;
                break;
            case 2:
                statusText = TextResources.getText((short) 76);
                gameState = 20;
                break;
            case 3:
                statusText = TextResources.getText((short) 77);
                gameState = 20;
                break;
            case 4:
                statusText = TextResources.getText((short) 78);
                gameState = 20;
                break;
            case 5:
                statusText = TextResources.getText((short) 79);
                gameState = 20;
                break;
            default:
                scripted = false;
                creditStage = 0;
                break;
        }
    }

    /**
     * Stores text 80 in waitMessage and moves to state 18, which shows the board and status panel
     * for 5 s, then 1 s, before the bee phase.
     */
    void showTip() {
        tipStage = 1;
        switch (tipStage) {
            case 1:
                waitMessage = TextResources.getText((short) 80);
                gameState = 18;
                break;
            default:
                scripted = false;
                tipStage = 0;
                break;
        }
    }

    /**
     * Runs after each drawn tick and picks the next state by first match. The order is player on a
     * bee's cell (7), friend on a bee's cell (10), player on terrain 3 (8), friend on terrain 3
     * (11), move limit (12), win (9 or 16), then the ends of the friend and bee phases. A loss
     * state already set returns at once, so one hit is never counted twice.
     */
    void checkCollisions() {
        if (gameState == 7 || gameState == 8) {
            return;
        }
        if (gameState == 10 || gameState == 11 || gameState == 12) {
            return;
        }
        // Hits compare cell indexes only. A bee's index changes when its step completes, so a hit
        // counts from the tick the bee lands; the bee is also deactivated so it is no longer
        // drawn.
        for (byte b = 0; b < horizontalBees.length; b++) {
            if (horizontalBees[b].active && player2.cell == horizontalBees[b].index) {
                gameState = 7;
                player2.alive = false;
                horizontalBees[b].active = false;
                return;
            }
        }
        for (byte b = 0; b < verticalBees.length; b++) {
            if (verticalBees[b].active && player2.cell == verticalBees[b].index) {
                gameState = 7;
                player2.alive = false;
                verticalBees[b].active = false;
                return;
            }
        }
        for (byte b = 0; b < diagonalBees.length; b++) {
            if ((diagonalBees[b].active && player2.cell == diagonalBees[b].index)) {
                gameState = 7;
                player2.alive = false;
                diagonalBees[b].active = false;
                return;
            }
        }
        // Friend hits: the friend and the bee both go inactive, and the level is lost through
        // state 10.
        for (byte b = 0; b < friendCount; b++) {
            for (byte b2 = 0; b2 < horizontalBees.length; b2++) {
                if (horizontalBees[b2].active && friends[b].active && friends[b].cell == horizontalBees[b2].index) {
                    gameState = 10;
                    friends[b].active = false;
                    horizontalBees[b2].active = false;
                    return;
                }
            }
            for (byte b2 = 0; b2 < verticalBees.length; b2++) {
                if (verticalBees[b2].active && friends[b].active && friends[b].cell == verticalBees[b2].index) {
                    gameState = 10;
                    friends[b].active = false;
                    verticalBees[b2].active = false;
                    return;
                }
            }
            for (byte b2 = 0; b2 < diagonalBees.length; b2++) {
                if (diagonalBees[b2].active && friends[b].active && friends[b].cell == diagonalBees[b2].index) {
                    gameState = 10;
                    friends[b].active = false;
                    diagonalBees[b2].active = false;
                    return;
                }
            }
        }
        // Standing on terrain 3 loses with endingType 1 through state 8.
        if (cells[player2.cell].terrain == 3) {
            gameState = 8;
            player2.alive = false;
            return;
        }
        // A friend on terrain 3 also loses the level, through state 11.
        for (byte b = 0; b < friendCount; b++) {
            if (cells[friends[b].cell].terrain == 3) {
                gameState = 11;
                player2.alive = false;
                return;
            }
        }
        // The move limit applies only when the slot's difficulty is above 0, and only in the bee
        // phase. With a limit of 15, the level fails at the bee phase of the 16th move.
        if (getSlotDifficulty(host.selectedSlot) > 0 && gameState == 5
                && moveLimit < moveCount) {
            gameState = 12;
            player2.alive = false;
            return;
        }
        // The win is checked only in the bee phase, with the player standing on a hive.
        if (gameState == 5
                && cells[player2.cell].terrain == 2) {
            // Recounted from scratch on every check.
            hiveFriendCount = 0;
            for (byte b = 0; b < friendCount; b++) {
                if (cells[friends[b].cell].terrain == 2) {
                    ++hiveFriendCount;
                }
            }
            // Friends needed on hives: hiveCount-1 if there are at least that many friends,
            // otherwise all of them. For example, 3 hives and 1 friend need that friend on a hive;
            // 3 hives and 3 friends need any 2.
            if (friendCount >= hiveCount - 1 ? hiveFriendCount == hiveCount - 1 : hiveFriendCount == friendCount) {
                if (practiceMode) {
                    gameState = 16;
                } else {
                    gameState = 9;
                }
                return;
            }
        }
        // The friend phase ends when every active friend has used its step budget. animIndex and
        // acted are reset for the next turn before the bees move.
        if (gameState == 6) {
            boolean atDestination = true;
            for (byte b = 0; b < friendCount; b++) {
                if (friends[b].active && friends[b].animIndex < friends[b].state) {
                    atDestination = false;
                    break;
                }
            }
            if (atDestination) {
                gameState = 5;
                for (byte b = 0; b < friendCount; b++) {
                    friends[b].animIndex = 0;
                    friends[b].acted = false;
                }
            }
        }
        // The bee phase ends when every active bee has taken speedLevel steps. Per-turn bee fields
        // are reset, and play returns to input, or to the script when scripted is set.
        if (gameState == 5) {
            boolean atDestination = true;
            for (byte b = 0; b < horizontalBees.length; b++) {
                if (horizontalBees[b].active && horizontalBees[b].steps < horizontalBees[b].speedLevel) {
                    atDestination = false;
                    break;
                }
            }
            for (byte b = 0; b < verticalBees.length; b++) {
                if (verticalBees[b].active && verticalBees[b].steps < verticalBees[b].speedLevel) {
                    atDestination = false;
                    break;
                }
            }
            for (byte b = 0; b < diagonalBees.length; b++) {
                if (diagonalBees[b].active && diagonalBees[b].steps < diagonalBees[b].speedLevel) {
                    atDestination = false;
                    break;
                }
            }
            // Both phase-end blocks can fire in one call. With no active bees, a finished friend
            // phase passes through 5 straight back to 2, or to 13 with the script.
            if (atDestination) {
                if (scripted) {
                    gameState = 13;
                } else {
                    gameState = 2;
                }
                for (byte b = 0; b < horizontalBees.length; b++) {
                    horizontalBees[b].steps = 0;
                    horizontalBees[b].grounded = false;
                    horizontalBees[b].attacking = false;
                    horizontalBees[b].hitPoints = 0;
                }
                for (byte b = 0; b < verticalBees.length; b++) {
                    verticalBees[b].steps = 0;
                    verticalBees[b].grounded = false;
                    verticalBees[b].attacking = false;
                    verticalBees[b].hitPoints = 0;
                }
                for (byte b = 0; b < diagonalBees.length; b++) {
                    diagonalBees[b].steps = 0;
                    diagonalBees[b].grounded = false;
                    // Only diagonal bees get blinking set again here; every bee type also sets it
                    // when one of its steps completes.
                    diagonalBees[b].blinking = true;
                    diagonalBees[b].attacking = false;
                    diagonalBees[b].hitPoints = 0;
                }
            }
        }
    }

    /**
     * Advances every active friend by one tick in the direction nextFriendMove picks. Step lengths
     * match the player's: up 6 ticks, down 8, left 13, right 10, each 2 px, then the position
     * snaps. walking marks that the walk sequence is already set.
     */
    void moveFriends() {
        try {
            for (byte b = 0; b < friendCount; b++) {
                if (friends[b].active) {
                    switch (nextFriendMove(friends[b])) {
                        case 1:
                            frameDelay = 150;
                            if (!friends[b].walking) {
                                friends[b].sprite.setFrameSequence(friendFrames[2]);
                                friends[b].walking = true;
                            }
                            friends[b].sprite.nextFrame();
                            friends[b].posY -= 2;
                            // frame counts the ticks of the current step. animIndex counts
                            // completed steps against the friend's budget held in state.
                            friends[b].frame++;
                            if (friends[b].frame == 6) {
                                friends[b].frame = 0;
                                friends[b].animIndex++;
                                friends[b].cell -= 6;
                                if (cells[friends[b].cell].terrain == 2) {
                                    friends[b].sprite.setFrameSequence(friendFrames[6]);
                                } else {
                                    friends[b].sprite.setFrameSequence(friendFrames[7]);
                                }
                                friends[b].walking = false;
                                // nextFriendMove already moved occupancy to the target when it
                                // chose the step; landing sets the same marks again.
                                cells[friends[b].cell].occupied = true;
                                cells[friends[b].cell + 6].occupied = false;
                                // Back on the ground, the friend's own cell counts for the
                                // blocking test in its next nextFriendMove call.
                                friends[b].onGround = true;
                                friends[b].acted = true;
                                friends[b].posY = CharGrid.row(friends[b].cell) * cellHeight + offsetY;
                            }
                            break;
                        case 2:
                            frameDelay = 150;
                            if (!friends[b].walking) {
                                friends[b].sprite.setFrameSequence(friendFrames[3]);
                                friends[b].walking = true;
                            }
                            friends[b].sprite.nextFrame();
                            friends[b].posY += 2;
                            friends[b].frame++;
                            if (friends[b].frame == 8) {
                                friends[b].frame = 0;
                                friends[b].animIndex++;
                                friends[b].cell += 6;
                                if (cells[friends[b].cell].terrain == 2) {
                                    friends[b].sprite.setFrameSequence(friendFrames[6]);
                                } else {
                                    friends[b].sprite.setFrameSequence(friendFrames[7]);
                                }
                                friends[b].walking = false;
                                cells[friends[b].cell].occupied = true;
                                cells[friends[b].cell - 6].occupied = false;
                                friends[b].onGround = true;
                                friends[b].acted = true;
                                friends[b].posY = CharGrid.row(friends[b].cell) * cellHeight + offsetY;
                            }
                            break;
                        case 3:
                            // Horizontal friend steps tick at 50 ms like the player's. With
                            // several friends, the delay set by the last friend in the loop
                            // decides the tick.
                            frameDelay = 50;
                            if (!friends[b].walking) {
                                friends[b].sprite.setFrameSequence(friendFrames[0]);
                                friends[b].walking = true;
                            }
                            friends[b].sprite.nextFrame();
                            friends[b].posX -= 2;
                            friends[b].frame++;
                            if (friends[b].frame == 13) {
                                friends[b].frame = 0;
                                friends[b].animIndex++;
                                friends[b].cell--;
                                if (cells[friends[b].cell].terrain == 2) {
                                    friends[b].sprite.setFrameSequence(friendFrames[6]);
                                } else {
                                    friends[b].sprite.setFrameSequence(friendFrames[7]);
                                }
                                friends[b].walking = false;
                                cells[friends[b].cell].occupied = true;
                                cells[friends[b].cell + 1].occupied = false;
                                friends[b].onGround = true;
                                friends[b].acted = true;
                                friends[b].posX = CharGrid.column(friends[b].cell) * cellWidth + offsetX;
                            }
                            break;
                        case 4:
                            frameDelay = 50;
                            if (!friends[b].walking) {
                                friends[b].sprite.setFrameSequence(friendFrames[1]);
                                friends[b].walking = true;
                            }
                            friends[b].sprite.nextFrame();
                            friends[b].posX += 2;
                            friends[b].frame++;
                            if (friends[b].frame == 10) {
                                friends[b].frame = 0;
                                friends[b].animIndex++;
                                friends[b].cell++;
                                if (cells[friends[b].cell].terrain == 2) {
                                    friends[b].sprite.setFrameSequence(friendFrames[6]);
                                } else {
                                    friends[b].sprite.setFrameSequence(friendFrames[7]);
                                }
                                friends[b].walking = false;
                                cells[friends[b].cell].occupied = true;
                                cells[friends[b].cell - 1].occupied = false;
                                friends[b].onGround = true;
                                friends[b].acted = true;
                                friends[b].posX = CharGrid.column(friends[b].cell) * cellWidth + offsetX;
                            }
                            break;
                        // Code 5 uses up the friend's remaining steps; code 6 only sets acted.
                        // So a friend that cannot move takes two ticks to finish.
                        case 5:
                            frameDelay = 150;
                            friends[b].animIndex = friends[b].state;
                            break;
                        case 6:
                            frameDelay = 150;
                            friends[b].acted = true;
                            break;
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("error in move friend" + ex);
        }
    }

    /**
     * One tick for each active bee. A step lasts 5 ticks with movement growing by frame: a
     * horizontal bee moves 0, 2, 4, 6 and 8 px (20 px), then snaps to its new column plus 4.
     * Vertical and diagonal bees move 3*frame px vertically per tick and snap to the new cell
     * after the fifth tick. Codes 9 and 10 from the next*Move methods end or delay a bee's turn.
     */
    void moveBees() {
        try {
            byte b;
            for (b = 0; b < horizontalBees.length; b++) {
                if (horizontalBees[b].active) {
                    switch (nextHorizontalMove(horizontalBees[b])) {
                        case 3:
                            // Codes 3 (left) and 4 (right). The index changes by one only when the
                            // step completes, and clearing collidable makes the next step reserve
                            // its own target.
                            horizontalBees[b].posX -= horizontalBees[b].frame * 2;
                            horizontalBees[b].animation.setFrameSequence(horizontalFrames[0]);
                            horizontalBees[b].frame++;
                            if (horizontalBees[b].frame == 5) {
                                horizontalBees[b].frame = 0;
                                horizontalBees[b].steps++;
                                horizontalBees[b].index--;
                                horizontalBees[b].collidable = false;
                                horizontalBees[b].blinking = true;
                                horizontalBees[b].posX = CharGrid.column(horizontalBees[b].index) * cellWidth + offsetX + 4;
                            }
                            break;
                        case 4:
                            horizontalBees[b].animation.setFrameSequence(horizontalFrames[1]);
                            horizontalBees[b].posX = horizontalBees[b].posX + horizontalBees[b].frame * 2;
                            horizontalBees[b].frame++;
                            if (horizontalBees[b].frame == 5) {
                                horizontalBees[b].frame = 0;
                                horizontalBees[b].steps++;
                                horizontalBees[b].index++;
                                horizontalBees[b].collidable = false;
                                horizontalBees[b].blinking = true;
                                horizontalBees[b].posX = CharGrid.column(horizontalBees[b].index) * cellWidth + offsetX + 4;
                            }
                            break;
                        // 9 means grounded and unable to go on, so the step budget is spent at
                        // once and the bee counts as finished.
                        case 9:
                            horizontalBees[b].steps = horizontalBees[b].speedLevel;
                            break;
                        // 10 means blocked or out of steps but not yet grounded. A bee with
                        // speedLevel 1, or one that has taken two steps, is grounded now and
                        // finishes next tick through 9. A faster bee blocked before its second
                        // step waits instead: on the second blocked tick steps becomes 1, only
                        // once, through attacking; after the seventh it is grounded, and it
                        // finishes on the eighth.
                        case 10:
                            if (horizontalBees[b].speedLevel > 1 && horizontalBees[b].steps < 2) {
                                horizontalBees[b].hitPoints++;
                                if (horizontalBees[b].hitPoints > 1) {
                                    if (!horizontalBees[b].attacking) {
                                        horizontalBees[b].steps = 1;
                                    }
                                    horizontalBees[b].attacking = true;
                                }
                                if (horizontalBees[b].hitPoints > 6) {
                                    horizontalBees[b].grounded = true;
                                }
                                break;
                            } else {
                                horizontalBees[b].grounded = true;
                                break;
                            }
                    }
                }
            }
            // Codes 1 (up, -6) and 2 (down, +6). Vertical bees use the same budget and waiting
            // rules as horizontal ones.
            for (b = 0; b < verticalBees.length; b++) {
                if (verticalBees[b].active) {
                    switch (nextVerticalMove(verticalBees[b])) {
                        case 1:
                            verticalBees[b].animation.setFrameSequence(verticalFrames[0]);
                            verticalBees[b].posY -= verticalBees[b].frame * 3;
                            verticalBees[b].frame++;
                            if (verticalBees[b].frame == 5) {
                                verticalBees[b].frame = 0;
                                verticalBees[b].steps++;
                                verticalBees[b].index -= 6;
                                verticalBees[b].blinking = true;
                                verticalBees[b].collidable = false;
                                verticalBees[b].posY = CharGrid.row(verticalBees[b].index) * cellHeight + offsetY;
                            }
                            break;
                        case 2:
                            verticalBees[b].animation.setFrameSequence(verticalFrames[1]);
                            verticalBees[b].posY += verticalBees[b].frame * 3;
                            verticalBees[b].frame++;
                            if (verticalBees[b].frame == 5) {
                                verticalBees[b].frame = 0;
                                verticalBees[b].steps++;
                                verticalBees[b].index += 6;
                                verticalBees[b].collidable = false;
                                verticalBees[b].blinking = true;
                                verticalBees[b].posY = CharGrid.row(verticalBees[b].index) * cellHeight + offsetY;
                            }
                            break;
                        case 9:
                            verticalBees[b].steps = verticalBees[b].speedLevel;
                            break;
                        case 10:
                            if (verticalBees[b].speedLevel > 1 && verticalBees[b].steps < 2) {
                                verticalBees[b].hitPoints++;
                                if (verticalBees[b].hitPoints > 1) {
                                    if (!verticalBees[b].attacking) {
                                        verticalBees[b].steps = 1;
                                    }
                                    verticalBees[b].attacking = true;
                                }
                                if (verticalBees[b].hitPoints > 6) {
                                    verticalBees[b].grounded = true;
                                }
                                break;
                            } else {
                                verticalBees[b].grounded = true;
                                break;
                            }
                    }
                }
            }
            // Codes 5 (-5), 6 (+7), 7 (-7) and 8 (+5). x moves 2*frame and y moves 3*frame px per
            // tick; both snap to the new cell without the small offsets the straight bees use.
            for (b = 0; b < diagonalBees.length; b++) {
                if (diagonalBees[b].active) {
                    switch (nextDiagonalMove(diagonalBees[b])) {
                        case 5:
                            diagonalBees[b].animation.setFrameSequence(diagonalFrames[1]);
                            diagonalBees[b].posX = diagonalBees[b].posX + diagonalBees[b].frame * 2;
                            diagonalBees[b].posY -= diagonalBees[b].frame * 3;
                            diagonalBees[b].frame++;
                            if (diagonalBees[b].frame == 5) {
                                diagonalBees[b].frame = 0;
                                diagonalBees[b].steps++;
                                diagonalBees[b].index -= 5;
                                diagonalBees[b].blinking = true;
                                diagonalBees[b].collidable = false;
                                diagonalBees[b].posX = CharGrid.column(diagonalBees[b].index) * cellWidth + offsetX;
                                diagonalBees[b].posY = CharGrid.row(diagonalBees[b].index) * cellHeight + offsetY;
                            }
                            break;
                        case 6:
                            diagonalBees[b].animation.setFrameSequence(diagonalFrames[3]);
                            diagonalBees[b].posX = diagonalBees[b].posX + diagonalBees[b].frame * 2;
                            diagonalBees[b].posY += diagonalBees[b].frame * 3;
                            diagonalBees[b].frame++;
                            if (diagonalBees[b].frame == 5) {
                                diagonalBees[b].frame = 0;
                                diagonalBees[b].steps++;
                                diagonalBees[b].index += 7;
                                diagonalBees[b].blinking = true;
                                diagonalBees[b].collidable = false;
                                diagonalBees[b].posX = CharGrid.column(diagonalBees[b].index) * cellWidth + offsetX;
                                diagonalBees[b].posY = CharGrid.row(diagonalBees[b].index) * cellHeight + offsetY;
                            }
                            break;
                        case 7:
                            diagonalBees[b].animation.setFrameSequence(diagonalFrames[0]);
                            diagonalBees[b].posX = diagonalBees[b].posX - diagonalBees[b].frame * 2;
                            diagonalBees[b].posY -= diagonalBees[b].frame * 3;
                            diagonalBees[b].frame++;
                            if (diagonalBees[b].frame == 5) {
                                diagonalBees[b].frame = 0;
                                diagonalBees[b].steps++;
                                diagonalBees[b].index -= 7;
                                diagonalBees[b].collidable = false;
                                diagonalBees[b].blinking = true;
                                diagonalBees[b].posX = CharGrid.column(diagonalBees[b].index) * cellWidth + offsetX;
                                diagonalBees[b].posY = CharGrid.row(diagonalBees[b].index) * cellHeight + offsetY;
                            }
                            break;
                        case 8:
                            diagonalBees[b].animation.setFrameSequence(diagonalFrames[2]);
                            diagonalBees[b].posX = diagonalBees[b].posX - diagonalBees[b].frame * 2;
                            diagonalBees[b].posY = diagonalBees[b].posY + diagonalBees[b].frame * 3;
                            diagonalBees[b].frame++;
                            if (diagonalBees[b].frame == 5) {
                                diagonalBees[b].frame = 0;
                                diagonalBees[b].steps++;
                                diagonalBees[b].index += 5;
                                diagonalBees[b].collidable = false;
                                diagonalBees[b].blinking = true;
                                diagonalBees[b].posX = CharGrid.column(diagonalBees[b].index) * cellWidth + offsetX;
                                diagonalBees[b].posY = CharGrid.row(diagonalBees[b].index) * cellHeight + offsetY;
                            }
                            break;
                        case 9:
                            diagonalBees[b].steps = diagonalBees[b].speedLevel;
                            break;
                        case 10:
                            // Diagonal bees follow the same waiting rule, but take the single step
                            // after their third blocked tick instead of their second.
                            if (diagonalBees[b].speedLevel > 1 && diagonalBees[b].steps < 2) {
                                diagonalBees[b].hitPoints++;
                                if (diagonalBees[b].hitPoints > 2) {
                                    if (!diagonalBees[b].attacking) {
                                        diagonalBees[b].steps = 1;
                                    }
                                    diagonalBees[b].attacking = true;
                                }
                                if (diagonalBees[b].hitPoints > 6) {
                                    diagonalBees[b].grounded = true;
                                }
                                break;
                            } else {
                                diagonalBees[b].grounded = true;
                                break;
                            }
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("error in move bee" + ex);
        }
    }

    // Friends repeat the player's last move; returns the move code, or 5/6 when they stay
    byte nextFriendMove(ActorState friend) {
        // The friend mirrors the player's last direction but checks its own cell's flags. If its
        // cell forbids that direction, it stays put for this turn.
        byte last = moveDirection;
        if (last == 1 && cells[friend.cell].canMoveUp) {
            stepOffset = -6;
            moveCode = 1;
        } else if (last == 2 && cells[friend.cell].canMoveDown) {
            stepOffset = 6;
            moveCode = 2;
        } else if (last == 3 && cells[friend.cell].canMoveLeft) {
            stepOffset = -1;
            moveCode = 3;
        } else if (last == 4 && cells[friend.cell].canMoveRight) {
            stepOffset = 1;
            moveCode = 4;
        } else {
            if (!friend.acted) {
                return 6;
            }
            return 5;
        }
        // A friend stays put when its target is occupied while it rests on its own cell, when it
        // has used its step budget (animIndex reaches state), or when the target is a platform. It
        // returns 6 until it has acted, then 5.
        if ((cells[friend.cell + stepOffset].occupied && cells[friend.cell].occupied
                && friend.onGround) || friend.animIndex >= friend.state
                || cells[friend.cell + stepOffset].platform) {
            if (!friend.acted) {
                return 6;
            }
            return 5;
        }
        // Reserves the target and frees the current cell at the start of the step. A friend
        // checked later in the same tick therefore sees the target as taken.
        cells[friend.cell + stepOffset].occupied = true;
        cells[friend.cell].occupied = false;
        // While off the ground, the friend's own reservation of the target does not block it on
        // later ticks of the same step.
        friend.onGround = false;
        return moveCode;
    }

    /**
     * Chooses a left or right step for a horizontal bee. flipped means heading right; the bee
     * keeps its heading while that side is open and reverses at an edge, updating flipped. It
     * returns 10 or 9 when blocked or out of steps (10 until grounded); otherwise it reserves the
     * target on the first tick of a step and returns 3 or 4.
     */
    byte nextHorizontalMove(CharacterSprites ch) {
        if (ch.flipped) {
            if (cells[ch.index].canMoveRight) {
                stepOffset = 1;
                moveCode = 4;
            } else if (cells[ch.index].canMoveLeft) {
                stepOffset = -1;
                ch.flipped = false;
                moveCode = 3;
            }
        } else if (!ch.flipped) {
            if (cells[ch.index].canMoveLeft) {
                stepOffset = -1;
                moveCode = 3;
            } else if (cells[ch.index].canMoveRight) {
                stepOffset = 1;
                ch.flipped = true;
                moveCode = 4;
            }
        }
        // Blocked only when the target holds another bee and this bee is between steps (blinking)
        // on a marked cell. Once a step has begun, the target's mark is the bee's own reservation
        // and does not stop it.
        if ((cells[ch.index + stepOffset].beeHeld && cells[ch.index].beeHeld
                && ch.blinking) || ch.steps >= ch.speedLevel) {
            if (!ch.grounded) {
                return 10;
            }
            return 9;
        }
        // collidable records that this step's target is already reserved. moveBees clears it when
        // the step ends.
        if (!ch.collidable) {
            cells[ch.index + stepOffset].beeHeld = true;
            cells[ch.index].beeHeld = false;
            ch.collidable = true;
        }
        // Marks the bee as mid-step until moveBees completes the step and sets blinking again.
        ch.blinking = false;
        return moveCode;
    }

    /**
     * Same scheme for up and down moves. flipped means heading up, and loadLevel's direction byte
     * 0 starts a vertical bee heading down.
     */
    byte nextVerticalMove(CharacterSprites ch) {
        if (ch.flipped) {
            if (cells[ch.index].canMoveUp) {
                stepOffset = -6;
                moveCode = 1;
            } else if (cells[ch.index].canMoveDown) {
                ch.flipped = false;
                stepOffset = 6;
                moveCode = 2;
            }
        } else if (!ch.flipped) {
            if (cells[ch.index].canMoveDown) {
                stepOffset = 6;
                moveCode = 2;
            } else if (cells[ch.index].canMoveUp) {
                ch.flipped = true;
                stepOffset = -6;
                moveCode = 1;
            }
        }
        if ((cells[ch.index + stepOffset].beeHeld && cells[ch.index].beeHeld
                && ch.blinking) || ch.steps >= ch.speedLevel) {
            if (!ch.grounded) {
                return 10;
            }
            return 9;
        }
        if (!ch.collidable) {
            cells[ch.index + stepOffset].beeHeld = true;
            cells[ch.index].beeHeld = false;
            ch.collidable = true;
        }
        ch.blinking = false;
        return moveCode;
    }

    // Picks the diagonal step, preferring the bee's current heading
    byte nextDiagonalMove(CharacterSprites ch) {
        // Headings: 0 is -5 (up-right), 1 is +7 (down-right), 2 is -7 (up-left), 3 is +5
        // (down-left), each allowed by the cell's matching canMove flag. The
        // current heading is tried first, then the others in a fixed order per heading; from a
        // corner only one remains.
        if (ch.heading == 0) {
            if (cells[ch.index].canMoveUpRight) {
                stepOffset = -5;
                friendDirection = 0;
                moveCode = 5;
            } else if (cells[ch.index].canMoveDownRight) {
                stepOffset = 7;
                friendDirection = 1;
                moveCode = 6;
            } else if (cells[ch.index].canMoveUpLeft) {
                stepOffset = -7;
                friendDirection = 2;
                moveCode = 7;
            } else if (cells[ch.index].canMoveDownLeft) {
                stepOffset = 5;
                friendDirection = 3;
                moveCode = 8;
            }
        } else if (ch.heading == 1) {
            if (cells[ch.index].canMoveDownRight) {
                stepOffset = 7;
                friendDirection = 1;
                moveCode = 6;
            } else if (cells[ch.index].canMoveUpRight) {
                stepOffset = -5;
                friendDirection = 0;
                moveCode = 5;
            } else if (cells[ch.index].canMoveDownLeft) {
                stepOffset = 5;
                friendDirection = 3;
                moveCode = 8;
            } else if (cells[ch.index].canMoveUpLeft) {
                stepOffset = -7;
                friendDirection = 2;
                moveCode = 7;
            }
        } else if (ch.heading == 2) {
            if (cells[ch.index].canMoveUpLeft) {
                stepOffset = -7;
                friendDirection = 2;
                moveCode = 7;
            } else if (cells[ch.index].canMoveUpRight) {
                stepOffset = -5;
                friendDirection = 0;
                moveCode = 5;
            } else if (cells[ch.index].canMoveDownLeft) {
                stepOffset = 5;
                friendDirection = 3;
                moveCode = 8;
            } else if (cells[ch.index].canMoveDownRight) {
                stepOffset = 7;
                friendDirection = 1;
                moveCode = 6;
            }
        } else if (ch.heading == 3) {
            if (cells[ch.index].canMoveDownLeft) {
                stepOffset = 5;
                friendDirection = 3;
                moveCode = 8;
            } else if (cells[ch.index].canMoveDownRight) {
                stepOffset = 7;
                friendDirection = 1;
                moveCode = 6;
            } else if (cells[ch.index].canMoveUpLeft) {
                stepOffset = -7;
                friendDirection = 2;
                moveCode = 7;
            } else if (cells[ch.index].canMoveUpRight) {
                stepOffset = -5;
                friendDirection = 0;
                moveCode = 5;
            }
        }
        // Same blocking, budget and reservation rules as the straight bees.
        if ((cells[ch.index + stepOffset].beeHeld && cells[ch.index].beeHeld
                && ch.blinking) || ch.steps >= ch.speedLevel) {
            if (!ch.grounded) {
                return 10;
            }
            return 9;
        }
        if (!ch.collidable) {
            cells[ch.index + stepOffset].beeHeld = true;
            cells[ch.index].beeHeld = false;
            ch.collidable = true;
        }
        // friendDirection carries the heading chosen above. It is stored in the target cell's
        // beeHeading and becomes the bee's heading for its next step.
        cells[ch.index + stepOffset].beeHeading = friendDirection;
        ch.blinking = false;
        ch.heading = friendDirection;
        return moveCode;
    }

    /**
     * Draws the logo centred with the arrow, then releases logoImage. The splash runs only once,
     * guarded by showingSplash.
     */
    void showLogo() {
        clearScreen();
        screenGraphics.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        screenGraphics.drawImage(arrowImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        logoImage = null;
    }

    /**
     * Loads the image just for this draw and drops the reference afterwards. Image.createImage
     * throws when the resource is missing, and that exception reaches the caller.
     */
    void drawResourceImage(String path) throws Exception {
        clearScreen();
        Image img = Image.createImage(path);
        screenGraphics.drawImage(img, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        img = null;
    }

    /**
     * Stops the music and nulls gameThread. run() notices only after its current pass and sleep,
     * because the thread is not interrupted.
     */
    public void stopThread() {
        if (isSoundOn()) {
            stopMusic();
        }
        gameThread = null;
    }

    /**
     * Switching to 2 restarts the level flow at state 1, which loads the slot's level on the next
     * tick. Switching to 1 sets a 100 ms tick for the menu pass.
     */
    public void setAppState(byte state) {
        appState = state;
        switch (state) {
            case 1:
                frameDelay = 100;
                break;
            case 2:
                gameState = 1;
                frameDelay = 150;
                break;
        }
    }

    /**
     * Paints a card (background, vines, text) into messageBuffer and copies it centred onto the
     * screen buffer. step 1 is the level start card, 3 and 16 the win card, and 4 the loss card.
     * Step 1 also sets scripted and resets the script counters, and updateGame relies on that.
     */
    void drawOverlay(byte step) {
        int levelGroup;
        clearScreen();
        int msgWidth = messageBuffer.getWidth();
        int msgHeight = messageBuffer.getHeight();
        Graphics msgGfx = messageBuffer.getGraphics();
        // Levels are grouped by tens, and group numbers above 9 wrap. Level 137 is group 3 and
        // gets background tile 4; level 200 is group 0 and gets tile 1. The group also picks the
        // hint text on the start card.
        levelGroup = getSlotLevel(host.selectedSlot) / 10;
        if (levelGroup > 9) {
            levelGroup = levelGroup % 10;
        }
        switch (levelGroup) {
            case 0:
            case 5:
                backgroundLayer.fillCells(0, 0, 2, 2, 1);
                break;
            case 1:
            case 6:
            case 4:
            case 9:
                backgroundLayer.fillCells(0, 0, 2, 2, 2);
                break;
            case 2:
            case 7:
                backgroundLayer.fillCells(0, 0, 2, 2, 3);
                break;
            case 3:
            case 8:
            default:
                backgroundLayer.fillCells(0, 0, 2, 2, 4);
                break;
        }
        backgroundLayer.paint(msgGfx);
        vineLayer.paint(msgGfx);
        // The start card gets a blue panel; the win and loss cards keep the bare background.
        if (step != 4 && step != 3 && step != 16) {
            msgGfx.setColor(100, 183, 220);
            msgGfx.fillRect(2, 20, msgWidth - 4, msgHeight - 25);
        }
        msgGfx.setColor(0xFFFFFF);
        msgGfx.setFont(font);
        if (step != 3 && step != 16) {
            if (step != 1) {
                // Loss card: the ouch image, with text 93, 94 or 95 chosen by endingType.
                if (step == 4 || step == 8 || step == 12) {
                    msgGfx.drawImage(ouchImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    msgGfx.setFont(font);
                    if (endingType == 0) {
                        drawWrappedText(100, 10, 80, msgGfx, TextResources.getText((short) 93));
                    } else if (endingType == 1) {
                        drawWrappedText(100, 10, 80, msgGfx, TextResources.getText((short) 94));
                    } else if (endingType == 2) {
                        drawWrappedText(100, 10, 80, msgGfx, TextResources.getText((short) 95));
                    }
                    msgGfx.setFont(font);
                    msgGfx.setColor(0xFFFFFF);
                    msgGfx.drawImage(arrowImage, screenWidth, screenHeight,
                            Graphics.BOTTOM | Graphics.RIGHT);
                }
            } else {
                // Start card: a light panel under the level title and the hint text.
                msgGfx.setColor(195, 239, 246);
                msgGfx.fillRect(8, 80, msgWidth - 15, msgHeight - 90);
                msgGfx.setColor(0);
                // Level 0 or practice mode turns the turn cycle into the scripted intro (scripted)
                // and shows the no-level text instead of the level number.
                if (getSlotLevel(host.selectedSlot) == 0 || practiceMode) {
                    scripted = true;
                    introStage = 0;
                    creditStage = 0;
                    tipStage = 0;
                    msgGfx.drawChars(noLevelText, 0, noLevelText.length, msgWidth / 2, 30,
                            Graphics.TOP | Graphics.HCENTER);
                    msgGfx.setColor(0);
                } else {
                    scripted = false;
                    introStage = 0;
                    creditStage = 0;
                    tipStage = 0;
                    CharGrid.writeNumber(levelText, getSlotLevel(host.selectedSlot), levelText.length
                            - 1, 3);
                    msgGfx.drawChars(levelText, 0, levelText.length, msgWidth / 2, 30, Graphics.TOP | Graphics.HCENTER);
                    msgGfx.setColor(0);
                }
                // The hint depends on the group: 0 and 5 show text 82, 1 and 6 text 92, 2 and 7
                // text 87, 3 and 8 text 90, 4 and 9 text 85.
                if (levelGroup > 9 || levelGroup <= 0 || levelGroup == 5) {
                    drawWrappedText(msgWidth - 18, 12, 85, msgGfx, TextResources.getText((short) 82));
                } else {
                    switch (levelGroup) {
                        case 1:
                        case 6:
                            drawWrappedText(msgWidth - 18, 12, 85, msgGfx, TextResources.getText((short) 92));
                            break;
                        case 2:
                        case 7:
                            drawWrappedText(msgWidth - 18, 12, 85, msgGfx, TextResources.getText((short) 87));
                            break;
                        case 3:
                        case 8:
                            drawWrappedText(msgWidth - 18, 12, 85, msgGfx, TextResources.getText((short) 90));
                            break;
                        case 4:
                        case 9:
                            drawWrappedText(msgWidth - 18, 12, 85, msgGfx, TextResources.getText((short) 85));
                            break;
                    }
                }
                msgGfx.setColor(0xFFFFFF);
            }
        } else {
            // Win card: the laugh image, with text 81 anchored at (120, 100) by its bottom-right
            // corner.
            msgGfx.drawImage(laughImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            msgGfx.setFont(font);
            msgGfx.drawString(TextResources.getText((short) 81), 120, 100, Graphics.BOTTOM | Graphics.RIGHT);
            msgGfx.setFont(font);
            msgGfx.setColor(0xFFFFFF);
        }
        // Score and best are shown only on the start card outside practice. The move limit is
        // shown only when the slot's difficulty is 1 or 2.
        if (step != 4 && step != 3 && !practiceMode && step != 16) {
            msgGfx.setColor(0);
            // Score and best fill the five digit slots after each ':', and the move limit fills
            // three.
            CharGrid.writeNumber(scoreLabel, score, scoreLabel.length - 1, 5);
            msgGfx.drawChars(scoreLabel, 0, scoreLabel.length, msgWidth / 2, 42,
                    Graphics.TOP | Graphics.HCENTER);
            CharGrid.writeNumber(targetLabel, getBestScore(), targetLabel.length - 1, 5);
            msgGfx.drawChars(targetLabel, 0, targetLabel.length, msgWidth / 2, 54,
                    Graphics.TOP | Graphics.HCENTER);
            if (getSlotDifficulty(host.selectedSlot) == 1 || getSlotDifficulty(host.selectedSlot) == 2) {
                CharGrid.writeNumber(heartLabel, moveLimit, heartLabel.length - 1, 3);
                msgGfx.drawChars(heartLabel, 0, heartLabel.length, msgWidth / 2, 66,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
        // messageBuffer is as large as the screen, so this centred copy covers the whole buffer.
        screenGraphics.drawImage(messageBuffer, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    public void setScore(int score) {
        this.score = score;
    }

    /**
     * resume and pause only gate the tick loop's work; the thread itself keeps sleeping and
     * waking.
     */
    public void resume() {
        running = true;
    }

    public void pause() {
        running = false;
    }

    /**
     * Both images are 130x130, so the centred draw copies the current frame one to one into
     * snapshotImage.
     */
    public void captureFrame() {
        Graphics snapGfx = snapshotImage.getGraphics();
        snapGfx.drawImage(bufferImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Creates the 36 cells, the player sprite with 25x25 frames, three bees of each type with two
     * sprites apiece, and the four friend slots. loadLevel later picks each bee's sprite and
     * places everything. An exception is printed and leaves the remaining objects unbuilt.
     */
    void loadSprites() {
        try {
            cells = new GameFlags[36];
            byte i = 0;
            while (i < 36) {
                cells[i] = new GameFlags();
                // cellIndex holds the cell's own index.
                cells[i].cellIndex = i;
                i++;
            }

            player2 = new SpriteFrame();
            player2.image = Image.createImage("/res/wappo.png");
            player2.sprite = new Sprite(player2.image, 25, 25);
            player2.sprite.setPosition(0, 0);
            player2.selected = false;
            player2.sprite.setFrameSequence(playerFrames[7]);
            horBeeImage = Image.createImage("/res/horBee.png");
            vertBeeImage = Image.createImage("/res/vertBee.png");
            diaBeeImage = Image.createImage("/res/diaBee.png");
            horBeeImage1 = Image.createImage("/res/horBee1.png");
            vertBeeImage1 = Image.createImage("/res/vertBee1.png");
            diaBeeImage1 = Image.createImage("/res/diaBee1.png");
            horizontalBees = new CharacterSprites[3];
            verticalBees = new CharacterSprites[3];
            diagonalBees = new CharacterSprites[3];
            // Each bee keeps both sprites, and animation points at the one in use; loadLevel
            // switches it on speedLevel.
            for (i = 0; i < 3; i++) {
                horizontalBees[i] = new CharacterSprites();
                verticalBees[i] = new CharacterSprites();
                diagonalBees[i] = new CharacterSprites();
            }
            for (i = 0; i < 3; i++) {
                horizontalBees[i].headSprite = new Sprite(horBeeImage, 15, 13);
                horizontalBees[i].tailSprite = new Sprite(horBeeImage1, 15, 13);
                horizontalBees[i].animation = horizontalBees[i].headSprite;
                horizontalBees[i].animation.setPosition(0, 0);
                horizontalBees[i].blinking = true;
                horizontalBees[i].animation.setFrameSequence(horizontalFrames[0]);
            }
            for (i = 0; i < 3; i++) {
                verticalBees[i].bodySprite = new Sprite(vertBeeImage, 20, 20);
                verticalBees[i].effectSprite = new Sprite(vertBeeImage1, 20, 20);
                verticalBees[i].animation = verticalBees[i].bodySprite;
                verticalBees[i].animation.setPosition(0, 0);
                verticalBees[i].blinking = true;
                verticalBees[i].animation.setFrameSequence(verticalFrames[0]);
            }
            for (i = 0; i < 3; i++) {
                diagonalBees[i].armSprite = new Sprite(diaBeeImage, 20, 20);
                diagonalBees[i].shadowSprite = new Sprite(diaBeeImage1, 20, 20);
                diagonalBees[i].animation = diagonalBees[i].armSprite;
                diagonalBees[i].animation.setPosition(0, 0);
                diagonalBees[i].blinking = true;
                diagonalBees[i].animation.setFrameSequence(diagonalFrames[0]);
            }
            friendSpriteImage = Image.createImage("/res/Wappo-Friend-Don-Animation.png");
            friendSprite = new Sprite(friendSpriteImage, 20, 20);

            friends = new ActorState[4];
            friends[0] = new ActorState();
            friends[1] = new ActorState();
            friends[2] = new ActorState();
            friends[3] = new ActorState();
            friends[0].image = Image.createImage("/res/Wappo-FriendKim--Animation.png");
            friends[1].image = Image.createImage("/res/Wappo-Girl-Friend--Animatio.png");
            friends[2].image = Image.createImage("/res/Wappo-FriendKim--Animation.png");
            friends[3].image = Image.createImage("/res/Wappo-Girl-Friend--Animatio.png");
            for (i = 0; i < 3; i++) {
                friends[i].shadowSprite = new Sprite(friends[i].image, 25, 25);
                friends[i].sprite = friends[i].shadowSprite;
                friends[i].sprite.setPosition(0, 0);
                friends[i].onGround = true;
                friends[i].walking = false;
            }
            // Asks the VM to reclaim memory after the large image loads.
            System.gc();
        } catch (Exception ex) {
            System.out.println("Error in createObjects: " + ex);
        }
    }

    /**
     * Rebuilds the board from the level's bytes. It resets turn and input state, clears every cell
     * to plain terrain with edge-trimmed step flags, then places platforms, hives, plants, bees,
     * the player and the friends, painting the static pieces into backBuffer. Byte layout: 0
     * platforms, 1 hives, 2 plants, 3 to 5 bee counts by type, 6 friends plus one, 7 par, then
     * cell lists in that order, three bytes per bee, the player cell, one byte not read, then two
     * bytes per friend.
     */
    private void loadLevel(int level) {
        try {
            int i;
            transitioning = false;
            byte[] levelData = levelLoader.loadLevel(level);
            moveCount = 0;
            phaseOne = 1;
            phaseTwo = 1;
            gameFinished = false;
            // Clears buffered input and any half-entered unlock, so nothing from the last level
            // carries over.
            pendingKey = -555;
            chooserUnlocked = false;
            cheatIndex = 0;
            for (byte j = 0; j < 36; j++) {
                // Every cell starts as plain terrain (7) with all eight step flags set. As the
                // names say, each allows one step. The edge tests below then clear
                // the flags that would leave the board.
                cells[j].terrain = 7;
                cells[j].canMoveLeft = (cells[j].canMoveRight = true);
                cells[j].canMoveUp = (cells[j].canMoveDown = true);
                cells[j].canMoveUpRight = (cells[j].canMoveUpLeft = true);
                cells[j].canMoveDownRight = (cells[j].canMoveDownLeft = true);
                // platform marks a platform cell, occupied a cell held by the player or a friend, and
                // beeHeld a cell held by a bee. All three start clear on every load.
                cells[j].platform = false;
                cells[j].beeHeld = false;
                cells[j].occupied = false;
                // no moves off the left or right edge of the 6x6 board
                if (j % 6 == 0) {
                    cells[j].canMoveLeft = (cells[j].canMoveUpLeft = (cells[j].canMoveDownLeft = false));
                } else if (j % 6 == 5) {
                    cells[j].canMoveRight = (cells[j].canMoveUpRight = (cells[j].canMoveDownRight = false));
                }
                // no moves off the top or bottom row
                if (j / 6 <= 0) {
                    cells[j].canMoveUp = (cells[j].canMoveUpRight = (cells[j].canMoveUpLeft = false));
                } else if (j / 6 >= 5) {
                    cells[j].canMoveDown = (cells[j].canMoveDownRight = (cells[j].canMoveDownLeft = false));
                }
            }
            // Every bee slot goes inactive; only the bees listed in the level data come back.
            for (byte j = 0; j < horizontalBees.length; j++) {
                horizontalBees[j].active = false;
            }
            for (byte j = 0; j < verticalBees.length; j++) {
                verticalBees[j].active = false;
            }
            for (byte j = 0; j < diagonalBees.length; j++) {
                diagonalBees[j].active = false;
            }
            byte platformCount = levelData[0];
            byte plantCount = levelData[2];
            byte horizontalCount = levelData[3];
            byte verticalCount = levelData[4];
            byte diagonalCount = levelData[5];
            // A stored 1 means the level has no friends.
            friendCount = (byte) (levelData[6] - 1);
            timeBonus = levelData[7];
            hiveCount = levelData[1];
            if (getSlotDifficulty(host.selectedSlot) == 1) {
                // Difficulty 1 allows timeBonus plus a quarter, rounded down: 12 gives 12 + 300/100 =
                // 15. Difficulty 2 allows exactly timeBonus. With 0, moveLimit keeps its old value
                // but is neither checked nor shown.
                moveLimit = (byte) (timeBonus + (timeBonus * 25) / 100);
            } else if (getSlotDifficulty(host.selectedSlot) == 2) {
                moveLimit = timeBonus;
            }
            // Scenery is painted once into backBuffer here; later ticks only copy it.
            Graphics graphics = backBuffer.getGraphics();
            int levelGroup = level / 10;
            if (levelGroup > 9) {
                levelGroup %= 10;
            }
            switch (levelGroup) {
                case 0:
                case 5:
                    backgroundLayer.fillCells(0, 0, 2, 2, 1);
                    break;
                case 1:
                case 6:
                case 4:
                case 9:
                    backgroundLayer.fillCells(0, 0, 2, 2, 2);
                    break;
                case 2:
                case 7:
                    backgroundLayer.fillCells(0, 0, 2, 2, 3);
                    break;
                case 3:
                case 8:
                default:
                    backgroundLayer.fillCells(0, 0, 2, 2, 4);
                    break;
            }
            backgroundLayer.paint(graphics);
            vineLayer.paint(graphics);
            // The cell lists start right after the eight header bytes.
            i = 8;
            for (byte b = 0; b < platformCount; b++) {
                // Platform cells get terrain 1 and platform. That blocks the player and friends;
                // bees check only beeHeld.
                cells[levelData[b + i]].terrain = 1;
                switch (levelGroup) {
                    case 0:
                    case 5:
                        platformLayer.fillCells(0, 0, 1, 1, 1);
                        break;
                    case 1:
                    case 6:
                    case 4:
                    case 9:
                        platformLayer.fillCells(0, 0, 1, 1, 2);
                        break;
                    case 2:
                    case 7:
                        platformLayer.fillCells(0, 0, 1, 1, 3);
                        break;
                    case 3:
                    case 8:
                    default:
                        platformLayer.fillCells(0, 0, 1, 1, 4);
                        break;
                }
                // The platform tile is drawn 4 px right of and 3 px above the cell's corner.
                platformLayer.setPosition(CharGrid.column(levelData[b + i]) * cellWidth + offsetX + 4,
                        CharGrid.row(levelData[b + i]) * cellHeight + offsetY - 3);
                platformLayer.paint(graphics);
                cells[levelData[b + i]].platform = true;
            }
            // Example layout: 2 platforms, 1 hive, no plants and 1 horizontal bee put the
            // platforms at bytes 8 and 9, the hive at 10 and the bee at 11 to 13. The player cell
            // is then byte 14, and the friends start at byte 16.
            byte base = (byte) (8 + platformCount);
            for (byte b = 0; b < hiveCount; b++) {
                cells[levelData[b + base]].terrain = 2;
                // Anchor 20 is TOP | LEFT, so the hive sits 4 px in from the cell's corner.
                graphics.drawImage(beeHiveImage, CharGrid.column(levelData[b + base]) * cellWidth
                        + offsetX + 4, CharGrid.row(levelData[b + base]) * cellHeight + offsetY + 4, 20);
            }
            byte pothosBase = (byte) (8 + platformCount + hiveCount);
            for (byte b = 0; b < plantCount; b++) {
                cells[levelData[b + pothosBase]].terrain = 3;
                // Anchor 40 is BOTTOM | RIGHT, so the plant's lower-right corner sits on the
                // cell's right edge, 2 px below its bottom.
                graphics.drawImage(pothosImage, CharGrid.column(levelData[b + pothosBase]) * cellWidth
                        + offsetX + cellWidth, CharGrid.row(levelData[b + pothosBase]) * cellHeight + cellHeight + 2, 40);
            }
            byte horBase = (byte) (8 + platformCount + plantCount + hiveCount);
            for (byte b = 0; b < horizontalCount; b++) {
                // Each horizontal bee takes three bytes: its cell, its speedLevel, then its
                // direction (0 left, anything else right). speedLevel is the number of steps the
                // bee may take per turn, and above 1 it also selects the second sprite.
                horizontalBees[b].speedLevel = levelData[3 * b + horBase + 1];
                if (horizontalBees[b].speedLevel > 1) {
                    horizontalBees[b].animation = horizontalBees[b].tailSprite;
                } else {
                    horizontalBees[b].animation = horizontalBees[b].headSprite;
                }
                horizontalBees[b].animation.setPosition(0, 0);
                horizontalBees[b].index = levelData[3 * b + horBase];
                if (levelData[3 * b + horBase + 2] == 0) {
                    horizontalBees[b].flipped = false;
                    horizontalBees[b].animation.setFrameSequence(horizontalFrames[0]);
                } else {
                    horizontalBees[b].flipped = true;
                    horizontalBees[b].animation.setFrameSequence(horizontalFrames[1]);
                }
                horizontalBees[b].posX = CharGrid.column(horizontalBees[b].index) * cellWidth + offsetX + 4;
                horizontalBees[b].posY = CharGrid.row(horizontalBees[b].index) * cellHeight + offsetY + 6;
                horizontalBees[b].frame = 0;
                horizontalBees[b].steps = 0;
                horizontalBees[b].active = true;
                horizontalBees[b].grounded = false;
                horizontalBees[b].blinking = true;
                horizontalBees[b].attacking = false;
                horizontalBees[b].hitPoints = 0;
                horizontalBees[b].invincible = false;
                // Marks the start cell as held by a bee, so bees block one another from the first
                // turn.
                cells[horizontalBees[b].index].beeHeld = true;
                horizontalBees[b].collidable = false;
            }
            byte verBase = (byte) (8 + platformCount + plantCount + hiveCount + horizontalCount * 3);
            for (byte b = 0; b < verticalCount; b++) {
                verticalBees[b].speedLevel = levelData[3 * b + verBase + 1];
                if (verticalBees[b].speedLevel > 1) {
                    verticalBees[b].animation = verticalBees[b].effectSprite;
                } else {
                    verticalBees[b].animation = verticalBees[b].bodySprite;
                }
                verticalBees[b].animation.setPosition(0, 0);
                verticalBees[b].index = levelData[3 * b + verBase];
                // Direction byte 0 starts a vertical bee heading down; any other value starts it
                // heading up.
                if (levelData[3 * b + verBase + 2] == 0) {
                    verticalBees[b].flipped = false;
                    verticalBees[b].animation.setFrameSequence(verticalFrames[1]);
                } else {
                    verticalBees[b].flipped = true;
                    verticalBees[b].animation.setFrameSequence(verticalFrames[0]);
                }
                verticalBees[b].posX = CharGrid.column(verticalBees[b].index) * cellWidth + offsetX + 2;
                verticalBees[b].posY = CharGrid.row(verticalBees[b].index) * cellHeight + offsetY;
                verticalBees[b].frame = 0;
                verticalBees[b].steps = 0;
                verticalBees[b].active = true;
                verticalBees[b].grounded = false;
                verticalBees[b].blinking = true;
                verticalBees[b].attacking = false;
                verticalBees[b].hitPoints = 0;
                cells[verticalBees[b].index].beeHeld = true;
                verticalBees[b].collidable = false;
            }
            byte diaBase = (byte) (8 + platformCount + plantCount + hiveCount + horizontalCount * 3 + verticalCount * 3);
            for (byte b = 0; b < diagonalCount; b++) {
                diagonalBees[b].speedLevel = levelData[3 * b + diaBase + 1];
                if (diagonalBees[b].speedLevel > 1) {
                    diagonalBees[b].animation = diagonalBees[b].shadowSprite;
                } else {
                    diagonalBees[b].animation = diagonalBees[b].armSprite;
                }
                diagonalBees[b].animation.setPosition(0, 0);
                diagonalBees[b].index = levelData[3 * b + diaBase];
                // The heading byte follows nextDiagonalMove: 0 up-right, 1 down-right, 2 up-left,
                // 3 down-left.
                diagonalBees[b].heading = levelData[3 * b + diaBase + 2];
                if (diagonalBees[b].heading == 0) {
                    diagonalBees[b].animation.setFrameSequence(diagonalFrames[1]);
                } else if (diagonalBees[b].heading == 1) {
                    diagonalBees[b].animation.setFrameSequence(diagonalFrames[3]);
                } else if (diagonalBees[b].heading == 2) {
                    diagonalBees[b].animation.setFrameSequence(diagonalFrames[0]);
                } else if (diagonalBees[b].heading == 3) {
                    diagonalBees[b].animation.setFrameSequence(diagonalFrames[2]);
                }
                diagonalBees[b].posX = CharGrid.column(diagonalBees[b].index) * cellWidth + offsetX;
                diagonalBees[b].posY = CharGrid.row(diagonalBees[b].index) * cellHeight + offsetY;
                diagonalBees[b].frame = 0;
                diagonalBees[b].steps = 0;
                diagonalBees[b].active = true;
                diagonalBees[b].grounded = false;
                diagonalBees[b].blinking = true;
                diagonalBees[b].attacking = false;
                diagonalBees[b].hitPoints = 0;
                diagonalBees[b].invincible = false;
                cells[diagonalBees[b].index].beeHeld = true;
                cells[diagonalBees[b].index].beeHeading = 0;
                diagonalBees[b].collidable = false;
            }
            byte playerBase = (byte) (8 + platformCount + plantCount + hiveCount + horizontalCount * 3 + verticalCount * 3 + diagonalCount * 3);
            // The player's cell follows the last bee entry.
            player2.cell = levelData[playerBase];
            player2.x = CharGrid.column(player2.cell) * cellWidth + offsetX;
            player2.y = CharGrid.row(player2.cell) * cellHeight + offsetY;
            if (cells[player2.cell].terrain == 2) {
                player2.sprite.setFrameSequence(playerFrames[6]);
            } else {
                player2.sprite.setFrameSequence(playerFrames[7]);
            }
            player2.selected = false;
            player2.state = 0;
            player2.alive = true;
            cells[player2.cell].occupied = true;
            for (byte b = 0; b < friendCount; b++) {
                friends[b].cell = levelData[2 * b + playerBase + 2];
                // state is the friend's step budget for each turn; the friend stops moving once
                // animIndex reaches it.
                friends[b].state = levelData[2 * b + playerBase + 2 + 1];
                friends[b].posX = CharGrid.column(friends[b].cell) * cellWidth + offsetX;
                friends[b].posY = CharGrid.row(friends[b].cell) * cellHeight + offsetY;
                if (cells[friends[b].cell].terrain == 2) {
                    friends[b].sprite.setFrameSequence(friendFrames[6]);
                } else {
                    friends[b].sprite.setFrameSequence(friendFrames[7]);
                }
                friends[b].walking = false;
                friends[b].currentScore = friends[b].score;
                friends[b].frame = 0;
                friends[b].animIndex = 0;
                friends[b].active = true;
                // With acted false, a friend that cannot move spends one tick being marked
                // before it is done.
                friends[b].acted = false;
                friends[b].onGround = true;
                cells[friends[b].cell].occupied = true;
            }
        } catch (Exception ex) {
            System.out.println("error in load level " + ex);
        }
    }

    /**
     * Greedy word wrap. Character widths are summed, and when startX plus the line width would
     * pass maxWidth, the text up to the last space is drawn and scanning resumes just after that
     * space. Lines with right-to-left text are right-aligned at maxWidth instead of left-aligned
     * at startX. Widths come from the font field, so g should be set to that font.
     */
    public void drawWrappedText(int maxWidth, int startX, int startY, Graphics g,
            String text) {
        int i = 0;
        int txtP = 0;
        int lineWidth = 0;
        int lineHeight = font.getHeight();
        int lastSpaceIndex = 0;
        int charWidth = 0;
        for (i = 0; i < text.length(); i++) {
            charWidth = font.charWidth(text.charAt(i));
            if (text.charAt(i) == ' ') {
                lastSpaceIndex = i;
            }
            if (lineWidth + startX + charWidth > maxWidth) {
                if (!TextResources.containsRtlText(text.substring(txtP,
                        lastSpaceIndex))) {
                    g.drawString(text.substring(txtP, lastSpaceIndex), startX, startY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString(text.substring(txtP, lastSpaceIndex), maxWidth, startY, Graphics.TOP | Graphics.RIGHT);
                }
                startY += lineHeight;
                // Moving i back to the space lets the loop's i++ start the next line just after
                // it; the width counted so far is dropped.
                i = lastSpaceIndex;
                txtP = i + 1;
                charWidth = 0;
                lineWidth = 0;
            }
            lineWidth += charWidth;
        }
        // Draws whatever remains after the last break, aligned by the same right-to-left test.
        if (!TextResources.containsRtlText(text.substring(txtP, i))) {
            g.drawString(text.substring(txtP, i), startX, startY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(text.substring(txtP, i), maxWidth, startY, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * MIDP calls this when the canvas leaves the display; it stops the loop's work until
     * showNotify sets running again.
     */
    public void hideNotify() {
        running = false;
    }

    public void showNotify() {
        running = true;
    }

    public int getScore() {
        return score;
    }
}
