import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas whose game state lives almost entirely in static fields, so every instance
 * shares it; the constructor re-initializes paused, the random source, gameState and animTick.
 *
 * This canvas runs the whole game as a screen state machine kept in static fields. Each paint call
 * runs one frame of the screen held in gameState.
 *
 * Canvas that runs the frame loop, switches screens, moves the camera and holds the shared drawing
 * state; nearly all of that state is static.
 *
 * All state is static and shared by every instance. gameState selects the screen, and
 * menuItems[screen][cursor] gives the entry id that handleKeyPress dispatches on.
 */
final class GameCanvas extends Canvas implements GameListener, Runnable {

    private static int menuMode;

    private static SpriteSheet textRenderer;

    private static SpriteSheet bottomSprites;

    private static SpriteSheet topSprites;

    public static SpriteSheet[] sprites;

    private static Image backgroundImage;

    private static Image cachedOverlay;

    private static Random random;

    private static Graphics graphics;

    private static long lastPaintTime;

    private static boolean resetMenuCursor;

    public static int gameState;

    private static int previousScreen;

    public static int animTick;

    private static long frameStartMillis;

    private static long frameElapsedMillis;

    private static boolean paused;

    public static boolean resumed;

    public static int cameraX;

    public static int cameraY;

    public static int cameraTargetX;

    public static int cameraTargetY;

    private static int cameraDeltaX;

    private static int cameraDeltaY;

    private static int lastFocusX;

    private static int lastFocusY;

    public static int minCameraX;

    public static int maxCameraX;

    public static int minCameraY;

    public static int maxCameraY;

    private static int cameraStepLimit;

    private static int lastFocusId;

    private static boolean cameraLocked;

    public static int[] cameraBounds;

    private static int cameraFollow;

    public static int cameraSnap;

    public static int cameraKeepScrolling;

    private static boolean repaintPending;

    public static Actor focusActor;

    public static Actor activeZone;

    /**
     * Pairs of (old tile byte, map index) written by markTile; 500 ints hold 250 marked tiles
     * between restores.
     */
    private static int[] undoBuffer;

    /**
     * Index of the last used undoBuffer slot; -1 means the buffer is empty.
     */
    private static int undoTop;

    private static int shakeFrames;

    private static boolean shakeForward;

    private static boolean confirmOpen;

     /**
      * These defaults are the bank numbers that option 115 on screen 50 sets.
      */
    private static int languageIndex;

    private static int auxTextBank;

    private static int levelTextBank;

    private static int langStep;

     /**
      * -1 means no language is known yet. Otherwise this is a row of menu 8, and it is later
      * stored as row + 1.
      */
    private static int langChoice;

    private static int chosenLanguage;

    private static long secondsLeft;

    public static long lastTickMs;

    public static long elapsedMs;

    private static long logoStart;

    private static int logoState;

    private static Image logoImage;

     /**
      * Screens 3, 21 and 23 draw only while this is set, and screen 21 clears it after each draw.
      */
    private static boolean redrawNeeded;

    private static int[] menuFlags;

    private static SpriteSheet tempSpriteSheet;

    private static int recordsDifficulty;

     /**
      * 0 means the in-game menu has not yet adjusted deadline for the current entry.
      */
    private static int timerPaused;

    /**
     * Indexed by levelIndex, so levelIndex must stay within 0..8.
     */
    static int[] levelModes;

    public static int levelIndex;

    private static int levelCount;

    public static boolean dirty;

    public static int[][] hitBoxes;

    public static int hitBoxCount;

    public static int[] stats;

    private static final int[] baseReward;

    private static final int[] rewardMultiplier;

    private static final int[] bonusFast;

    private static final int[] bonusMid;

    private static final int[] bonusSlow;

    public static boolean timerActive;

    public static long timeLimitMs;

    public static long deadline;

    public static int lastKey;

    public static int pendingAction;

    private static int[] itemList;

    private static Actor[] buttons;

    public static int difficulty;

    private static int menuId;

    public static int cursor;

    private static int[][] menuItems;

    private static int[][] menuItemsWithoutPromo;

    private static int cheatCount;

    private static boolean cheatsEnabled;

    /**
     * Menu stack shared by case 3 and popMenuState. A push increments stackDepth before writing
     * and a pop reads before decrementing, so every pop needs a matching earlier push.
     */
    private static int[] savedScreens;

    private static int[] savedMenuIds;

    private static int[] savedCursors;

    private static int stackDepth;

    private static int lastAction;

    private static boolean adAvailable;

    private static String storeUrl;

    public static boolean hasBlood;

    public static int hudTargetY;

    public static int hudY;

    private static Actor hudSprite;

    public static byte maxHealth;

    public static byte healthBarWidth;

    private static byte startMaxHealth;

    private static byte startHealthBarWidth;

    public static int coinCount;

    public static String message;

    public static int messageTicks;

    public static boolean hudDirty;

    public static Actor overlay;

    public static int stepCount;

    private static int startStepCount;

    public static int levelStepCount;

    public static int checkpointStepCount;

    public static Actor boss;

    private static int bossHp;

    static int levelScore;

    private static byte[] tileSheetEntries;

    private static byte[] tileSheetPalettes;

    private static Image backBuffer;

    private static Graphics backGraphics;

    private static boolean fullRedraw;

    private static int lastColStart;

    private static int lastRowStart;

    private static int lastColEnd;

    private static int lastRowEnd;

    public static Actor bossActor;

    public static Actor player;

    public static Actor secondary;

    public static Actor focus;

    public static int maxActors;

    public static Actor[] actors;

    public static int actorCount;

    public static Actor[] drawList;

    public static int drawCount;

    private static int[] freeSlots;

    private static int freeCount;

    private static int poolCapacity;

    private static Actor[] spawnedActors;

    private static int spawnedCount;

    public static byte[] levelData;

    public static byte[] slotStates;

    private static byte[] levelScript;

    private static String[] mapNames;

    private static int[] neededSheets;

    private static int[] neededType3Sheets;

    private static int[] neededType4Sheets;

    private static int[] neededType17Sheets;

    private static int mapWidth;

    private static int mapHeight;

    private static int pixelWidth;

    private static int pixelHeight;

    private static byte[] bottomTiles;

    private static byte[] bottomAttr;

    private static byte[] collisionMap;

    private static byte[] topTiles;

    private static byte[] topAttr;

    private static int mapCols;

    private static int mapRows;

    public static int levelWidth;

    private static final String[] tileSetNames;

    private static int[] sineTable;

    private static String[][] textTable;

    private static byte[][] stringData;

    private static short[][] stringOffsets;

    private static String resourceName;

    private static InputStream resourceStream;

    private static int streamPosition;

    private static short entryCount;

    private static int[] chunkOffsets;

    private static short chunkCount;

    private static short[] chunkStarts;

    private static int currentChunk;

    private static byte[] skipBuffer;

    private static int prevMenuIndex;

    private static boolean hasScrollbar;

    private static int menuScrollTop;

    private static int visibleCount;

    private static int scrollOffset;

    private static byte[][][] scriptBlobs;

    private static short[] scriptIds;

    private static short[] scriptFlags;

    private static int[][] scriptOffsets;

    private static boolean confirmed;

    private static boolean skipRequested;

    private static int[] commandLengths;

     /**
      * Offsets read or written here are 8 for the level, 10 for the held flags, 15 as a short, 96
      * for the language nibble and 146 for the control-mode nibble.
     *
     * Save layout as used here: byte 8 is difficulty, byte 10 is savedFlags, and byte 14 is
     * progress (low four bits hold the next levelIndex, and 0x10 is set once the last level is
     * done). Shorts at 40, 42 and 44 hold maxHealth, healthBarWidth and stepCount. Best rewards start at 46, in
     * 14 bytes per difficulty. Byte 146 holds controlMode + 1.
     */
    static byte[] saveData;

    private static int savedFlags;

    private static int levelFlags;

    private static int pendingInput;

    private static int currentKeyFlags;

    private static int inputNow;

    private static int inputPrev;

    static int inputRepeat;

    private static int lastReleased;

    private static int inputLatch;

    private static int heldStartFlags;

    private static int holdCounter;

    private static int[] levelOffsets;

    private static int levelOffsetIndex;

    private static int panelHeight;

    private static String currentText;

    private static int pendingTextSegment;

    private static int panelY;

    private static int panelBottom;

    private static Image panelImage;

    private static Graphics panelGraphics;

    private static boolean panelDirty;

    private static int[] lineBreaks;

    private static int lineCount;

    private static Player musicPlayer;

    private static boolean soundOn;

    private static int currentTrack;

    private static int resumeTrack;

    private static final boolean[] trackLoaded;

    private static InputStream[] trackStreams;

    private static Actor dialogSprite;

    public static int dialogType;

    private static int dialogIndex;

    private static int dialogMax;

    private static String[] dialogTexts;

    private static int[] dialogStyles;

    public static int currentScript;

    public static int pendingOption;

    public static boolean optionChosen;

    private static Actor optionSprite;

    private static int leftButtonWidth;

    private static int rightButtonWidth;

    static int touchX;

    static int touchY;

    private static int releaseX;

    private static int releaseY;

    static int lastTouchX;

    static int lastTouchY;

    private static int pendingDownX;

    private static int pendingDownY;

    private static boolean pendingRelease;

    public static int controlMode;

    private static Image dpadImage;

    private static Image actionPadImage;

    public static Actor activeTarget;

    private static int targetState;

    private static int[] targetBounds;

    public static int[] anchorBounds;

    static {
        resetMenuCursor = false;
        cameraBounds = new int[4];
        cameraFollow = 1;
        cameraSnap = 2;
        cameraKeepScrolling = 4;
        repaintPending = false;
        // Fixed capacity of 500 ints; undoTop starts at -1, before the first index.
        undoBuffer = new int[500];
        undoTop = -1;
        languageIndex = 0;
        auxTextBank = 1;
        levelTextBank = 2;
        langStep = 0;
        langChoice = -1;
        chosenLanguage = -1;
        lastTickMs = 0L;
        elapsedMs = 0L;
        logoState = 0;
        menuFlags = new int[3];
        recordsDifficulty = 0;
        timerPaused = 0;
        // Nine modes: the first three are 0 and the remaining six are 1.
        levelModes = new int[]{0, 0, 0, 1, 1, 1, 1, 1, 1};

        int[] slotMap = {0, 3, 4, 5, 6, 8, 9, 14, -1, -1, -1, -1, 21, 22, 23, 26, 27, 28, 35, 37, 38, 43, -1, -1, 55, 57, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1};
        stats = new int[5];
        // baseReward, rewardMultiplier, bonusFast, bonusMid and bonusSlow each hold three entries,
        // which keeps them usable in parallel by the same index.
        baseReward = new int[]{200, 300, 500};
        rewardMultiplier = new int[]{50, 100, 150};
        bonusFast = new int[]{150, 200, 300};
        bonusMid = new int[]{100, 150, 200};
        bonusSlow = new int[]{50, 100, 150};
        deadline = -1L;
        itemList = new int[]{0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2};
        buttons = new Actor[4];
        difficulty = 0;
        menuId = 0;
        // One row of item ids per menu; row lengths differ, so rows must not be assumed to share a
        // size.
        menuItems = new int[][]{{1, 3, 45, 4, 5, 6, 7, 8}, {11, 12, 4, 6, 0, 8}, {10}, {1, 2, 3, 45, 4, 5, 6, 7, 8}, {47, 48, 49}, {14, 15}, {23, 110, 114}, {111, 112}, {115, 117, 116, 118, 119}};
        // Same rows as menuItems except that rows 0 and 3 lack item 45; the other seven rows are
        // identical.
        menuItemsWithoutPromo = new int[][]{{1, 3, 4, 5, 6, 7, 8}, {11, 12, 4, 6, 0, 8}, {10}, {1, 2, 3, 4, 5, 6, 7, 8}, {47, 48, 49}, {14, 15}, {23, 110, 114}, {111, 112}, {115, 117, 116, 118, 119}};
        cheatCount = 0;
        cheatsEnabled = false;
        savedScreens = new int[8];
        savedMenuIds = new int[8];
        savedCursors = new int[8];
        stackDepth = -1;
        lastAction = -1;
        adAvailable = true;
        storeUrl = null;
        // 0x3c is 60; the current and default values start equal.
        maxHealth = 0x3c;
        healthBarWidth = 0x3c;
        startMaxHealth = 0x3c;
        startHealthBarWidth = 0x3c;
        levelScore = 280;
        // Eighteen entries with -1 at indices 15 and 17; tileSheetPalettes has the same length and is
        // all zero.
        tileSheetEntries = new byte[]{0, 3, 0, 3, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 2, -1, 2, -1};
        tileSheetPalettes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // maxActors sizes the per-slot arrays below, so it must be set first; actors is sized 300
        // on its own and does not follow it.
        maxActors = 300;
        actors = new Actor[300];
        drawList = new Actor[maxActors];
        freeSlots = new int[maxActors];
        freeCount = 0;
        // poolCapacity must stay equal to the length of spawnedActors, which is also 10.
        poolCapacity = 10;
        spawnedActors = new Actor[10];
        // Fourteen bytes per slot: with maxActors at 300 this is 4200 bytes, matching the 300
        // entries of drawList, freeSlots and slotStates.
        levelData = new byte[maxActors * 14];
        slotStates = new byte[maxActors];
        mapNames = new String[]{"/3", "/4", "/5", "/6", "/7", "/8", "/9"};
        neededSheets = new int[52];
        neededType3Sheets = new int[11];
        neededType4Sheets = new int[11];
        neededType17Sheets = new int[3];
        // Holds the same seven resource paths as mapNames.
        tileSetNames = new String[]{"/3", "/4", "/5", "/6", "/7", "/8", "/9"};
        // textTable, stringData and stringOffsets each have 45 rows, so one index addresses
        // all three.
        textTable = new String[45][];
        stringData = new byte[45][];
        stringOffsets = new short[45][];
        prevMenuIndex = -1;
        hasScrollbar = false;
        menuScrollTop = 0;
        visibleCount = 7;
        scrollOffset = 0;
        commandLengths = new int[]{6, 2, 2, 0, 2};
        saveData = new byte[512];
        int[] layoutCodes = {2, 1, 1, 32};
        levelOffsets = new int[]{0, 7, 8, 13};
        pendingTextSegment = -1;
        lineBreaks = new int[400];
        // Sound starts on.
        soundOn = true;
        resumeTrack = -1;
        // Indices 8, 11, 12, 13 and 16 start as true; all others start false.
        trackLoaded = new boolean[]{false, false, false, false, false, false, false, false, true, false, false, true, true, true, false, false, true, false, false, false, false, false};
        trackStreams = new InputStream[24];
        dialogTexts = new String[15];
        dialogStyles = new int[15];
        pendingOption = -1;
        leftButtonWidth = -1;
        rightButtonWidth = -1;
        // -1 lies outside the 0-based screen coordinates, so touch, release, last-touch and
        // pending-down positions all start with no point set.
        touchX = -1;
        touchY = -1;
        releaseX = -1;
        releaseY = -1;
        lastTouchX = -1;
        lastTouchY = -1;
        pendingDownX = -1;
        pendingDownY = -1;
        pendingRelease = false;
        controlMode = 1;
        dpadImage = null;
        actionPadImage = null;
        activeTarget = null;
        targetState = 6;
        anchorBounds = new int[4];
    }

    GameCanvas() {
        setFullScreenMode(true);
        paused = false;
        // Seeded from the clock, so each run gets a different sequence.
        random = new Random(System.currentTimeMillis());
        gameState = 0;
        // -1 lies outside the state numbers, while gameState itself starts at 0.
        previousScreen = -1;
        animTick = 0;
    }

    protected final void hideNotify() {
		// A prevMenuIndex of 1 is reset to 0 on hide; other values, including the initial -1, are
		// left alone.
		if (prevMenuIndex == 1) {
			prevMenuIndex = 0;
			System.out.println("prevmenuindexin in hide notify=" + prevMenuIndex);
		}
		System.out.println("System.currentTimeMillis()=" + System.currentTimeMillis());
        // Acts only on the first hide after a resume; while paused stays true, further hides
        // neither stop music again nor overwrite resumeTrack.
        if (!paused) {
            if (currentTrack >= 0 && musicPlayer != null) {
                // Only a player in the STARTED state is stopped and remembered; a player in any
                // other state leaves resumeTrack at its previous value, which starts at -1.
                if (musicPlayer.getState() == Player.STARTED) {
                    // The track number is stored before stopTrack runs, and only when currentTrack
                    // is 0 or more, so -1 is never recorded here.
                    resumeTrack = currentTrack;
                    stopTrack();
                }
            }
            paused = true;
        }
    }

    /**
     * Every return to the screen goes through resumeGame, with no check of paused here.
     */
    protected final void showNotify() {
        resumeGame();
    }

    public final void paint(Graphics g) {
        // A long gap since the last frame means the app was suspended: pause, then resume.
        if (lastPaintTime != 0L && gameState != 1 && System.currentTimeMillis() - lastPaintTime >= 1500L) {
            frameElapsedMillis = 0L;
            hideNotify();
            resumeGame();
        }
        // The timestamp is taken only after the gap check, so each frame is measured against the
        // previous one.
        lastPaintTime = System.currentTimeMillis();
        try {
            // The Graphics is shared with Actor for this frame only. It is cleared again after the
            // frame.
            graphics = g;
            Actor.graphics = graphics;
            animTick++;
            switch (gameState) {
                case 0:
                    System.out.println("updating preGame");
                    sprites = new SpriteSheet[52];
                    System.out.println("loading fonts ");
                    openResource("/1");
                    textRenderer = loadSpriteSheet(0);
                    textRenderer.bindSlot(2);
                    SpriteSheet.configureSlot(2, 30);
                    closeResource();
                    loadSoundData();
                    // This is true only when the property is exactly "1".
                    hasBlood = "1".equals(GloftASC2.instance.getAppProperty("HAS-BLOOD"));
                    storeUrl = GloftASC2.instance.getAppProperty("MIDLET-FULLVERSION-URL");
                    Igp.init(GloftASC2.instance, GloftASC2.display, 240, 320);
                    // adAvailable is never set true on this screen. It is cleared when Igp is
                    // ready or no store URL is given.
                    if (Igp.isReady() || storeUrl == null)
                        adAvailable = false;
                    String censored = GloftASC2.instance.getAppProperty("GL-Censored");
                    if (censored != null) {
                        censored = censored.trim();
                        censored = censored.toLowerCase();
                        // Surrounding spaces and letter case are ignored, so " TRUE " counts. A
                        // missing property leaves Actor.censored as it was.
                        Actor.censored = (censored.compareTo("true") == 0);
                    }
                    changeScreen(1);
                    break;
                case 1:
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    cursor = 1;
                    try {
                        if (logoImage == null)
                            logoImage = Image.createImage("/logo.png");
                        if (logoState == 0) {
                            logoStart = System.currentTimeMillis();
                            logoState = 1;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(logoImage, 120, 160, 3);
                    // The tick is held at 0 until the logo has been up for more than 30 ms. The
                    // steps at ticks 1, 16, 31 and 50 therefore count from when the logo first
                    // showed.
                    if (System.currentTimeMillis() - logoStart > 30L && logoState == 1) {
                        drawProgressBar(animTick, 50);
                    } else {
                        animTick = 0;
                    }
                    // Resources are loaded in steps spread over the logo frames.
                    if (animTick == 1) {
                        // The save is read before its bytes are used. Offset 8 gives difficulty
                        // and offset 10 the held flags.
                        syncSaveData(false);
                        difficulty = saveData[8];
                        savedFlags = saveData[10];
                        openResource("/12");
                        seekEntry(0);
                        // The table always has 256 entries, read in order from entry 0 of resource
                        // "/12".
                        sineTable = new int[256];
                        for (int i = 0; i < 256; i++)
                            sineTable[i] = readInt();
                        closeResource();
                    } else if (animTick == 16) {
                        // These are the same banks that option 115 on screen 50 selects.
                        // languageIndex is 0 and auxTextBank is 1 until a language is chosen.
                        loadStringTable(auxTextBank);
                        loadStringTable(languageIndex);
                    } else if (animTick == 31) {
                        openResource("/2");
                        sprites[15] = loadSpriteSheet(15);
                        sprites[14] = loadSpriteSheet(14);
                        sprites[49] = loadSpriteSheet(49);
                        sprites[49].prepare(0, 0, -1, -1);
                        sprites[49].build();
                        closeResource();
                        // Sheet 15 is bound to slot 3 once the resource is closed. The dialog
                        // portrait uses the same sheet.
                        sprites[15].bindSlot(3);
                        SpriteSheet.configureSlot(3, 5);
                        initCursorSprites();
                        dialogSprite = new Actor();
                        dialogSprite.sprite = sprites[15];
                        dialogSprite.posX = 20;
                    } else if (animTick >= 50) {
                        // Screen 26 only loads its own image while logoImage is null, so this must
                        // be cleared before switching.
                        logoImage = null;
                        System.out.println("updatting copyright");
                        changeScreen(26);
                    }
                    System.gc();
                    break;
                case 2:
                    menuMode = 1;
                    // Five taps on the 1x1 area at the top-left corner turn on cheatsEnabled. A
                    // tap in the 40x40 area at the top right resets the count.
                    if (isTouchedAt(0, 0, 1, 1)) {
                        System.out.println("cheats workin or not.");
                        cheatCount++;
                    }
                    if (isTouchedAt(200, 0, 40, 40)) {
                        cheatCount = 0;
                        cheatsEnabled = false;
                    }
                    if (cheatCount >= 5) {
                        cheatsEnabled = true;
                        clearBackgroundIfDirty();
                    }
                    if (cheatsEnabled)
                        levelCount = 7;
                    if (!confirmOpen) {
                        menuFlags[0] = -1;
                        menuFlags[1] = 0;
                        menuFlags[2] = 0;
                        if (menuId == 2) {
                            drawBackground(-1);
                            if (cursor == -1)
                                cursor = 0;
                            drawMenu(menuId, 120, (menuId == 4) ? 160 : 95);
                        } else {
                            drawBackground(0);
                            drawMenu(menuId, 120, (menuId == 4) ? 160 : 125);
                        }
                        textRenderer.setPalette(0);
                        // Screens 3, 21 and 23 draw only while redrawNeeded is set, so any of these
                        // keys or a touch anywhere on the 240x320 screen requests a redraw.
                        if (isPressed(16388) || isPressed(33024) || isPressed(32) || isPressed(131072)
                                || isPressed(262144) || isPressed(65536) || isLastTouchAt(0, 0, 240, 320))
                            redrawNeeded = true;
                    }
                    if (confirmOpen) {
                        updateConfirmDialog();
                    } else {
                        // The row count for menu 2 is the range of the selected group, cut off at
                        // levelCount. With offsets 5 and 10, levelCount 7 gives 2 rows and levelCount
                        // 12 gives 5. levelOffsets needs at least levelOffsetIndex + 2 entries.
                        int lineCount = (levelCount - 1 < levelOffsets[levelOffsetIndex + 1])
                                ? levelCount : levelOffsets[levelOffsetIndex + 1];
                        moveSelection((menuId == 2) ? (lineCount - levelOffsets[levelOffsetIndex])
                                : menuItems[menuId].length);
                    }
                    handleKeyPress(menuId);
                    break;
                case 3:
                    if (!confirmOpen) {
                        if (redrawNeeded) {
                            drawBackground(0);
                            textRenderer.setPalette(0);
                            drawMenu(6, 120, 140);
                            textRenderer.setPalette(0);
                        }
                        if (isPressed(16388) || isPressed(33024) || isPressed(32) || isPressed(131072)
                                || isPressed(262144) || isPressed(65536) || isLastTouchAt(0, 0, 240, 320))
                            redrawNeeded = true;
                    }
                    if (isPressed(16388)) {
                        cursor--;
                        System.out.println(" UP s_menuPos >>" + cursor);
                        if (cursor < 0)
                            cursor = 2;
                    }
                    if (isPressed(33024)) {
                        cursor++;
                        System.out.println(" DOWN s_menuPos >>" + cursor);
                        if (cursor > 2)
                            cursor = 0;
                    }
                    drawSoftKeys(getString(languageIndex, 17), null);
                    handleKeyPress(menuId);
                    break;
                case 4:
                    updateStatsPage();
                    break;
                case 5:
                    redrawNeeded = false;
                    drawBackground(0);
                    drawMenuFrame(999, 125, 0);
                    textRenderer.setPalette(1);
                    textRenderer.drawString(graphics, getString(languageIndex, 6), 120, 85, 17);
                    textRenderer.setPalette(0);
                    textRenderer.setLineSpacing(2);
                    // Seven pages, strings 60 to 66, chosen by cursor 0..6. Anchor 17 is
                    // TOP|HCENTER.
                    textRenderer.drawText(graphics, getString(languageIndex, 60 + cursor), 120, 110, 17);
                    // Anchor 33 is BOTTOM|HCENTER, so the "n / 7" counter sits on the bottom edge.
                    textRenderer.drawText(graphics, (cursor + 1) + " / " + 7, 120, 320, 33);
                    drawSoftKeys(getString(languageIndex, 17), null);
                    if (isPressed(8256) || isPressed(4112) || isPressed(131072))
                        redrawNeeded = true;
                    if (isPressed(8256) || isTouchedAt(210, 160, 15, 40)) {
                        cursor++;
                        cursor %= 7;
                    } else if (isPressed(4112) || isTouchedAt(15, 160, 15, 40)) {
                        if (cursor < 1) {
                            cursor = 6;
                        } else {
                            cursor--;
                        }
                    }
                    if (isPressed(131072)) {
                        changeScreen(previousScreen);
                        cursor = 0;
                    }
                    break;
                case 6:
                case 20:
                    drawTextPanel();
                    break;
                case 7:
                    Igp.paint(graphics);
                    int keyAction = 0;
                    if (isPressed(16388)) {
                        keyAction = 21;
                    } else if (isPressed(33024)) {
                        keyAction = 32;
                    } else if (isPressed(4112)) {
                        keyAction = 23;
                    } else if (isPressed(8256)) {
                        keyAction = 24;
                    } else if (isPressed(131072)) {
                        keyAction = 26;
                    } else if (isPressed(327712)) {
                        keyAction = 25;
                    }
                    // A true result leaves this screen for menu 2. Music resumes with resumeTrack
                    // when it is set, otherwise with track 2.
                    if (Igp.handleKey(keyAction)) {
                        changeScreen(2);
                        if (resumeTrack >= 0) {
                            playTrack(resumeTrack);
                            break;
                        }
                        playTrack(2);
                    }
                    break;
                case 8:
                    updateGame();
                    break;
                case 9:
                    System.out.println("SKIP touch screen at loading bar");
                    drawBackground(-1);
                    graphics.setClip(0, 0, 240, 320);
                    // For the first 67 ticks an animated button and a progress bar show. After
                    // that frame 29 blinks, visible for 5 ticks out of every 10.
                    if (animTick <= 67) {
                        buttons[2].posX = 120;
                        buttons[2].posY = 263;
                        buttons[2].setAnimation(2);
                        buttons[2].draw();
                        buttons[2].update();
                        drawProgressBar(animTick, 67);
                    } else if (animTick % 10 < 5) {
                        sprites[49].drawFrame(graphics, 29, 120, 263, 0, 0, 0);
                    }
                    if (animTick > 1) {
                        graphics.setClip(0, 0, 240, 320);
                        textRenderer.drawText(graphics, getString(levelTextBank + levelIndex, 0), 120, 150, 3);
                    }
                    // loadStage is called once per tick and returns true once the level is ready.
                    // The per-level values below are only reset at that point.
                    if (loadStage(animTick)) {
                        setShort(saveData, 15, (short) 0);
                        maxHealth = startMaxHealth;
                        healthBarWidth = startHealthBarWidth;
                        stepCount = startStepCount;
                        // This copies maxHealth after it has been reset to its default, not the value
                        // from the previous level.
                        Actor.bonusValues[1] = maxHealth;
                        resetScrolling();
                        initHudSprites();
                        hudY = 160;
                        hudTargetY = 0;
                        levelFlags = 0;
                        changeScreen(8);
                        applyItemEffects(levelIndex);
                        // Level 6 always gets cap and allowance 3. Every other level uses the
                        // tables indexed by difficulty, not levelIndex.
                        if (levelIndex == 6) {
                            Actor.levelCap = 3;
                            Actor.levelAllowance = 3;
                        } else {
                            Actor.levelCap = Actor.levelCaps[difficulty];
                            Actor.levelAllowance = Actor.levelAllowances[difficulty];
                        }
                    }
                    System.gc();
                    break;
                case 12:
                case 13:
                    drawBackground(0);
                    textRenderer.setPalette(1);
                    if (gameState == 12) {
                        moveSelection(menuItems[5].length);
                        drawMenuFrame(5, 175, 10);
                        drawMenuItems(5, 120, 175);
                        textRenderer.drawString(graphics, getString(languageIndex, 75), 120, 99, 3);
                    } else {
                        textRenderer.drawText(graphics, getString(languageIndex, 71 + cursor), 120, 160, 3);
                    }
                    if (gameState == 12) {
                        textRenderer.setPalette(0);
                        textRenderer.drawText(graphics, getString(languageIndex, 26), 120, 131, 3);
                        if (isPressed(327712)) {
                            // On screen 12, cursor 0 restarts the level and any other row unloads
                            // it and returns to menu 2. Input flags are cleared first so the key
                            // does not act again on the next screen.
                            if (cursor == 0) {
                                cursor = 0;
                                clearInputFlags();
                                startLevel(true);
                                break;
                            }
                            clearInputFlags();
                            unloadLevel();
                            cursor = 0;
                            changeScreen(2);
                        }
                        break;
                    }
                    textRenderer.setPalette(0);
                    textRenderer.drawText(graphics, getString(languageIndex, 26), 120, 240, 3);
                    drawSoftKeys(getString(languageIndex, 15), getString(languageIndex, 14));
                    if (isPressed(131072)) {
                        unloadLevel();
                        changeScreen(2);
                        break;
                    }
                    if (isPressed(262144))
                        startLevel(true);
                    break;
                case 14:
                    menuMode = 2;
                    System.out.println("IN GAME MENU >>>>");
                    // deadline is adjusted once per entry into this menu. The callers zero
                    // timerPaused before switching here.
                    if (timerPaused == 0) {
                        deadline -= System.currentTimeMillis();
                        timerPaused = 1;
                    }
                    if (!confirmOpen) {
                        drawBackground(-1);
                        if (cachedOverlay != null)
                            cachedOverlay = null;
                        textRenderer.setPalette(0);
                        drawMenu(1, 120, 100);
                        redrawNeeded = true;
                        if (isPressed(16388) || isPressed(33024) || isPressed(32) || isPressed(131072)
                                || isPressed(262144) || isPressed(65536))
                            redrawNeeded = true;
                    }
                    if (confirmOpen)
                        updateConfirmDialog();
                    // Any key pressed last frame restarts animTick on this menu.
                    if (pendingInput != 0)
                        animTick = 0;
                    if (!confirmOpen)
                        moveSelection(menuItems[1].length);
                    handleKeyPress(1);
                    break;
                case 15:
                    showMissionResults();
                    break;
                case 17:
                    drawWorld();
                    tickAlchemicalStep();
                    break;
                case 18:
                    drawTitleScreen();
                    break;
                case 19:
                    textRenderer.setPalette(1);
                    textRenderer.drawString(graphics, getString(languageIndex, 86), 120, 94, 17);
                    textRenderer.setPalette(0);
                    if (animTick % 10 < 5)
                        textRenderer.drawText(graphics, getString(languageIndex, 87), 120, 240, 17);
                    textRenderer.drawString(graphics, getString(languageIndex, 67 + cursor), 120, 118, 17);
                    drawSoftKeys(getString(languageIndex, 17), getString(languageIndex, 16));
                    if (isPressed(327712)) {
                        // A group is entered only if its first item index is below levelCount,
                        // meaning it has at least one available item.
                        if (levelOffsets[cursor] < levelCount) {
                            levelOffsetIndex = cursor;
                            cursor = 0;
                            changeScreen(2);
                            menuId = 2;
                            break;
                        }
                        break;
                    }
                    if (isPressed(131072)) {
                        changeScreen(2);
                        break;
                    }
                    if (isPressed(4112) && cursor > 0) {
                        cursor--;
                        break;
                    }
                    // cursor stays within 0..2, and moves right only when the next group already
                    // starts below levelCount.
                    if (isPressed(8256) && cursor < 2 &&
                            levelCount > levelOffsets[cursor + 1])
                        cursor++;
                    break;
                case 21:
                    if (isPressed(131072) || (isPressed(327712) && dialogType >= 1 && dialogType <= 3))
                        redrawNeeded = true;
                    if (redrawNeeded) {
                        redrawNeeded = false;
                        graphics.setClip(0, 0, 240, 320);
                        drawWorld();
                        switch (dialogType) {
                            case 0:
                            case 4:
                            case 5:
                                int textLine = textRenderer.getTextHeight(dialogTexts[0]);
                                // This leaves 27 px under the bar for the soft-key panel. With a
                                // 40 px text height, the bar spans y 253 to 293.
                                int ypos = 320 - textLine - 25 - 2;
                                drawHighlightBar(0, ypos, 240, textLine);
                                textRenderer.drawText(graphics, dialogTexts[0], 120, ypos + textLine / 2, 3);
                                System.out.println("only skip option is coming.... ");
                                drawSoftKeys(getString(languageIndex, 19), null);
                                if (isLastTouchAt(0, 294, 42, 26)) {
                                    System.out.println("ingame menu if");
                                    sprites[49].drawFrame(graphics, 47, 21, 307, 0, 0, 0);
                                } else {
                                    System.out.println("ingame menu else");
                                    sprites[49].drawFrame(graphics, 46, 21, 307, 0, 0, 0);
                                }
                                System.out.println("text_menu_skip ");
                                if (isPressed(262144) || isTouchedAt(0, 280, 40, 40)) {
                                    cursor = 0;
                                    timerPaused = 0;
                                    changeScreen(14);
                                }
                                if (isPressed(131072)) {
                                    if (dialogType == 5) {
                                        changeScreen(15);
                                        break;
                                    }
                                    changeScreen(8);
                                }
                                break;
                            case 1:
                            case 2:
                            case 3:
                                textLine = textRenderer.getTextHeight(dialogTexts[dialogIndex]);
                                if (dialogStyles[dialogIndex] == 1) {
                                    // Style 1 sits 13 px higher because the bar below is textLine
                                    // + 13 tall. The portrait sprite hangs from the bar's lower
                                    // text line.
                                    ypos = 320 - textLine - 25 - 2 - 13;
                                    dialogSprite.setAnimation(34);
                                    dialogSprite.posY = ypos + textLine;
                                } else if (dialogStyles[dialogIndex] == 2) {
                                    ypos = 2;
                                    // Top-anchored boxes have a minimum height. A 30 px text gives
                                    // 30 + 13 < 57, so textLine becomes 50 and the bar is 63 px
                                    // tall.
                                    if (textLine + 13 < 57)
                                        textLine = 50;
                                    dialogSprite.setAnimation(32);
                                    dialogSprite.posY = 0;
                                } else if (dialogStyles[dialogIndex] == 3) {
                                    ypos = 2;
                                    if (textLine + 13 < 57)
                                        textLine = 50;
                                    dialogSprite.setAnimation(33);
                                    dialogSprite.posY = 42;
                                } else {
                                    if (textLine + 13 < 57)
                                        textLine = 50;
                                    ypos = 2;
                                    dialogSprite.setAnimation(33);
                                    dialogSprite.posY = 42;
                                }
                                drawHighlightBar(0, ypos, 240, textLine + 13);
                                dialogSprite.draw();
                                textRenderer.drawText(graphics, dialogTexts[dialogIndex], 60, ypos + 4, 20);
                                drawSoftKeys(getString(languageIndex, 19), getString(languageIndex, 16));
                                // A touch in the left 60x40 area moves on one page, never past
                                // dialogMax. The key or a touch on the right soft button jumps
                                // straight to dialogMax.
                                if (isTouchedAt(0, 280, 60, 40)) {
                                    if (dialogIndex < dialogMax)
                                        dialogIndex++;
                                    redrawNeeded = true;
                                } else if (isPressed(131072) || isTouchedAt(240 - rightButtonWidth, 299, rightButtonWidth, 21)) {
                                    dialogIndex = dialogMax;
                                }
                                // Reaching dialogMax ends the dialog in the same frame, before
                                // that index is drawn, so dialogMax works as the page count.
                                if (dialogIndex == dialogMax)
                                    if (dialogType == 1) {
                                        // After level 7's closing dialog (dialogType 1),
                                        // levelIndex goes back to 0 and the game returns to the
                                        // main menu instead of gameplay.
                                        if (levelIndex == 7) {
                                            levelIndex = 0;
                                            unloadLevel();
                                            changeScreen(2);
                                            break;
                                        }
                                        changeScreen(8);
                                        break;
                                    } else {
                                        if (dialogType == 3) {
                                            changeScreen(15);
                                            break;
                                        }
                                        // confirmed suppresses the follow-up action exactly once
                                        // and is then cleared.
                                        if (confirmed) {
                                            confirmed = false;
                                        } else if (currentScript > -1) {
                                            startScript(currentScript);
                                        } else if (Actor.activeActor != null && Actor.activeActor.type == 21
                                                && Actor.activeActor.state == 0) {
                                            Actor.activeActor.setAnimation(1);
                                        }
                                        changeScreen(8);
                                    }
                                break;
                        }
                        // hudDirty is set on every drawn dialog frame, whichever branch ran.
                        hudDirty = true;
                        break;
                    }
                    break;
                case 23:
                    if (isPressed(16388) || isPressed(33024))
                        redrawNeeded = true;
                    if (redrawNeeded) {
                        drawBackground(0);
                        moveSelection(menuItems[5].length);
                        drawMenu(5, 120, 180);
                        graphics.setClip(0, 0, 240, 320);
                        textRenderer.setPalette(1);
                        textRenderer.drawString(graphics, getString(languageIndex, 23), 120, 108, 17);
                        textRenderer.setPalette(0);
                        textRenderer.drawString(graphics, getString(languageIndex, 20), 120, 143, 3);
                    }
                    if (isPressed(327712)) {
                        if (cursor == 0) {
                            soundOn = true;
                            playTrack(2);
                            System.out.println("titel 111111111111111111");
                        } else {
                            soundOn = false;
                        }
                        changeScreen(31);
                        break;
                    }
                    break;
                case 24:
                    drawTextPanel();
                    break;
                case 26:
                    graphics.setClip(0, 0, 240, 320);
                    try {
                        if (logoImage == null)
                            logoImage = Image.createImage("/u.png");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    // Text 79 shows with the image until tick 40 and text 81 until tick 100. After
                    // that the saved settings are read and the screen moves on.
                    if (animTick < 40) {
                        graphics.drawImage(logoImage, 120, 80, 3);
                        textRenderer.drawText(graphics, getString(languageIndex, 79), 120, 223, 3);
                        break;
                    }
                    if (animTick < 40) {
                        textRenderer.drawText(graphics, getString(languageIndex, 79), 120, 160, 3);
                        break;
                    }
                    if (animTick < 100) {
                        textRenderer.drawText(graphics, getString(languageIndex, 81), 120, 160, 3);
                        break;
                    }
                    // The save keeps the control mode and language in low nibbles as value + 1, so
                    // a nibble of 0 means nothing has been saved yet.
                    if ((saveData[146] & 0xF) != 0) {
                        controlMode = (saveData[146] & 0xF);
                        controlMode--;
                    }
                    try {
                        System.out.println("updatting the value of s_lang-" + langChoice);
                        if ((saveData[96] & 0xF) != 0) {
                            langChoice = (saveData[96] & 0xF);
                            System.out.println("value of s_lang-" + langChoice);
                            langChoice--;
                        } else {
                            // No saved language yet: pick one from the device locale.
                            System.out.println("rms is nulll initially");
                            langChoice = -1;
                            // langChoice here is a row of menu 8. Any locale not listed falls back
                            // to row 0, the same as "en".
                            String locale = System.getProperty("microedition.locale").toLowerCase();
                            if (!locale.startsWith("en")) {
                                if (locale.startsWith("de")) {
                                    langChoice = 1;
                                } else if (locale.startsWith("fr")) {
                                    langChoice = 2;
                                } else if (locale.startsWith("it")) {
                                    langChoice = 3;
                                } else if (locale.startsWith("es")) {
                                    langChoice = 4;
                                } else {
                                    langChoice = 0;
                                }
                            } else {
                                langChoice = 0;
                            }
                            System.out.println(" _nativelang >>>>>>>>>>" + locale);
                            System.out.println(" s_lang >>>>>>>>>>" + langChoice);
                        }
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                    cursor = 0;
                    changeScreen(50);
                    // The splash image is released once the language screen takes over.
                    logoImage = null;
                    break;
                case 27:
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    textRenderer.drawText(graphics, getString(languageIndex, 85), 120, 160, 3);
                    drawSoftKeys("", getString(languageIndex, 16));
                    if (isPressed(327712)) {
                        // When Igp is ready, flag 16 is written to save offset 10 and synced
                        // before Igp opens. The language passed is the row picked on screen
                        // 50.
                        if (Igp.isReady()) {
                            setSavedFlag(16);
                            setByte(saveData, 10, savedFlags);
                            syncSaveData(true);
                            changeScreen(7);
                            Igp.open(getString(languageIndex, 25) + "...", chosenLanguage);
                            System.out.println("AppCurrentLanguage=" +
                                    chosenLanguage);
                            break;
                        }
                        changeScreen(2);
                    }
                    break;
                case 28:
                    if (optionSprite == null) {
                        optionSprite = new Actor();
                        optionSprite.type = 12;
                        optionSprite.sprite = sprites[11];
                    }
                    // The option sprite shows 66 px above the player for at most 30 ticks. After
                    // that, or when there is no option or sprite sheet 11, everything is reset and
                    // gameplay resumes.
                    if (pendingOption != -1 && sprites[11] != null && animTick < 30) {
                        hudTargetY = 38;
                        drawWorld();
                        optionSprite.posX = player.posX;
                        optionSprite.posY = player.posY - 66;
                        optionSprite.setAnimation(pendingOption);
                        // dirty is cleared only around this render and restored to true straight
                        // after.
                        dirty = false;
                        optionSprite.render();
                        dirty = true;
                        // Only options 1 and 7 can be taken, and only with a latched press. Other
                        // options just time out.
                        if (pendingOption == 1 || pendingOption == 7)
                            if (isPressLatched(16388)) {
                                optionChosen = true;
                                changeScreen(8);
                                hudTargetY = 0;
                            }
                        break;
                    }
                    hudTargetY = 0;
                    pendingOption = -1;
                    optionChosen = false;
                    clearInputFlags();
                    changeScreen(8);
                    break;
                case 30:
                    drawEraseDataScreen();
                    break;
                case 31:
                    drawTitleScreen();
                    break;
                case 50:
                    // The menu is only drawn when no language is known. With a saved or
                    // locale-derived choice, that row is applied on the first frame without input.
                    if (langChoice == -1) {
                        drawBackground(0);
                        try {
                            moveSelection(menuItems[8].length);
                            drawMenu(8, 120, 160);
                            graphics.setClip(0, 0, 240, 320);
                            textRenderer.setPalette(1);
                            textRenderer.drawString(graphics, getString(languageIndex, 114), 120, 118, 17);
                        } catch (Exception e) {
                            System.out.println(e);
                        }
                    }
                    if (isPressed(327712) || langChoice != -1) {
                        if (langChoice != -1) {
                            cursor = langChoice;
                            System.out.println("s_lang=ccccccccccccccccccccccccc" +
                                    langChoice);
                        }
                        // Each language uses a block of 9 string banks starting at languageIndex.
                        // Its first bank is the menu bank, base + 1 is auxTextBank, base + 2 is
                        // the level bank and levelTextBank, and base + 8 is the extra bank. For example,
                        // base 9 gives 10, 11 and 17.
                        switch (menuItems[8][cursor]) {
                            case 115:
                                Actor.menuTextBank = 0;
                                Actor.levelTextBank = 2;
                                Actor.extraTextBank = 8;
                                languageIndex = 0;
                                auxTextBank = 1;
                                levelTextBank = 2;
                                try {
                                    loadStringTable(auxTextBank);
                                    // Level strings are loaded by levelTextBank + levelIndex, so they
                                    // match the current level.
                                    loadStringTable(levelTextBank + levelIndex);
                                    loadStringTable(languageIndex);
                                } catch (Exception e) {
                                    System.out.println(e);
                                }
                                System.out.println("eeeeeeEnglish");
                                break;
                            case 116:
                                Actor.menuTextBank = 9;
                                Actor.levelTextBank = 11;
                                Actor.extraTextBank = 17;
                                languageIndex = 9;
                                auxTextBank = 10;
                                levelTextBank = 11;
                                try {
                                    loadStringTable(auxTextBank);
                                    loadStringTable(levelTextBank + levelIndex);
                                    loadStringTable(languageIndex);
                                } catch (Exception e) {
                                    System.out.println(e);
                                }
                                System.out.println("ffffffffrench");
                                break;
                            case 117:
                                Actor.menuTextBank = 18;
                                Actor.levelTextBank = 20;
                                Actor.extraTextBank = 26;
                                languageIndex = 18;
                                auxTextBank = 19;
                                levelTextBank = 20;
                                try {
                                    loadStringTable(auxTextBank);
                                    loadStringTable(levelTextBank + levelIndex);
                                    loadStringTable(languageIndex);
                                } catch (Exception e) {
                                    System.out.println(e);
                                }
                                System.out.println("gggggggerman");
                                break;
                            case 118:
                                Actor.menuTextBank = 27;
                                Actor.levelTextBank = 29;
                                Actor.extraTextBank = 35;
                                languageIndex = 27;
                                auxTextBank = 28;
                                levelTextBank = 29;
                                try {
                                    loadStringTable(auxTextBank);
                                    loadStringTable(levelTextBank + levelIndex);
                                    loadStringTable(languageIndex);
                                } catch (Exception e) {
                                    System.out.println(e);
                                }
                                System.out.println("iiiiiiiitalian");
                                break;
                            case 119:
                                Actor.menuTextBank = 36;
                                Actor.levelTextBank = 38;
                                Actor.extraTextBank = 44;
                                languageIndex = 36;
                                auxTextBank = 37;
                                levelTextBank = 38;
                                try {
                                    loadStringTable(auxTextBank);
                                    loadStringTable(levelTextBank + levelIndex);
                                    loadStringTable(languageIndex);
                                } catch (Exception e) {
                                    System.out.println(e);
                                }
                                System.out.println("sssssssssspanish");
                                break;
                            default:
                                System.out.println("error in code");
                                break;
                        }
                        // The choice is stored 1-based in the low bits of save offset 96, so that
                        // 0 keeps meaning unset, as screen 26 expects.
                        langChoice = cursor + 1;
                        System.out.println("value of s_lang" +
                                langChoice);
                        try {
                            setByte(saveData, 96, langChoice);
                            syncSaveData(true);
                            System.out.println("saved succesfully");
                        } catch (Exception e) {
                            System.out.println("saving rms fail");
                            System.out.println(e);
                        }
                        chosenLanguage = cursor;
                        System.out.println("language no=" +
                                chosenLanguage);
                        // With langStep 0 the sound question, screen 23, comes next with row 1
                        // preselected. Otherwise the flow goes to screen 3.
                        if (langStep == 0) {
                            System.out.println("SOUND  FALSE");
                            cursor = 1;
                            soundOn = false;
                            changeScreen(23);
                            animTick = 0;
                            break;
                        }
                        cursor = 0;
                        System.out.println("SOUND  FALSEEEEEEEEEE");
                        changeScreen(3);
                        animTick = 0;
                    }
                    break;
            }
            if (resumed) {
                // Screens 1, 9, 15 and 26 keep their tick count on resume. On 1, 9 and 26 the tick
                // drives timed steps.
                if (gameState != 1 && gameState != 9 && gameState != 15 && gameState != 26)
                    animTick = 0;
                // Gameplay screens 8 and 17 drop into the in-game menu on resume, unless a script
                // is running.
                if (gameState == 8 || gameState == 17) {
                    cursor = 0;
                    timerPaused = 0;
                    if (!hasActiveScript())
                        changeScreen(14);
                    hudDirty = true;
                }
                if (gameState == 14 || gameState == 12)
                    cursor = 0;
                if ((lastAction == 8 || lastAction == 12 || lastAction == 0) &&
                        confirmOpen ||
                        gameState == 23)
                    cursor = 1;
                updateTouchState();
                resetMenuCursor = true;
                // Music resumes only for resumeTrack 0, 1, 2 or 4, and not on screens 14, 9 or 7.
                if ((resumeTrack == 2 || resumeTrack == 0 || resumeTrack == 4 || resumeTrack == 1) && resumeTrack >= 0 && gameState != 14 && gameState != 9 && gameState != 7)
                    playTrack(resumeTrack);
                clearInputFlags();
                // This forces the next frame of the current screen to redraw.
                redrawNeeded = true;
            }
            updateTouchState();
            graphics = null;
            resumed = false;
            // Roll the per-frame input state over to the next frame.
            if (pendingInput != 0) {
                heldStartFlags = pendingInput;
                holdCounter = 0;
            }
            holdCounter++;
            // inputRepeat counts frames a key has been held past its first frame. A new press
            // resets it to -1 and leaves it there because inputPrev was 0. The next frame with the
            // same key raises it to 0, then 1, and so on. Releasing the key also resets it.
            if (inputPrev != inputNow)
                inputRepeat = -1;
            if (inputPrev != 0)
                inputRepeat++;
            inputPrev = inputNow;
            // Input collected during this frame becomes pendingInput for the next frame. The live
            // flags and the latch are then zeroed, so a press is seen for exactly one frame.
            pendingInput = currentKeyFlags;
            lastReleased = inputLatch;
            currentKeyFlags = 0;
            inputLatch = 0;
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Levels 0 and 1 use track 0, levels 2 to 5 use track 1, and all later levels use track 4.
	 */
	private static void playStageMusic()
    {
        if (levelIndex < 2)
        {
            playTrack(0);
        }

        else if (levelIndex >= 2 && levelIndex <= 5)
        {
            playTrack(1);
        }

        else
        {
            playTrack(4);
        }
    }

    public static void changeScreen(int screen)
    {
        // resumeTrack -1 drops any track saved for resuming.
        if (screen == 9)
        {
            resumeTrack = -1;

            stopTrack();
        }

        else if (screen == 12 || screen == 13)
        {
            stopTrack();
            playTrack(7);
        }

        else if (screen == 15)
        {
            stopTrack();
            playTrack(6);
        }

        else if ((screen == 8 || screen == 21) && gameState == 9)
        {
            playStageMusic();

            // Entering gameplay from screen 9 picks the stage music and clears the per-level
            // state.
            timerActive         = false;
            deadline            = -1L;
            lastKey             = 0;
            pendingAction       = 0;
            levelStepCount      = 0;
            checkpointStepCount = 0;
        }

        else if (screen == 8 && previousScreen == 17)
        {
            // previousScreen still holds the screen before the current one here.
            screen = 17;
        }

        // The panel spans y 266 to 288; the image covers the full 288 px height.
        if (screen == 6 || screen == 20 || screen == 24)
        {
            panelY      = 244 + 22;
            panelBottom = panelY + 22;

            panelImage    = Image.createImage(240, panelBottom);
            panelGraphics = panelImage.getGraphics();
            panelDirty    = true;
            panelHeight   = panelBottom;
        }

        if (screen == 6)
        {
            String about   = getString(languageIndex, 27);
            String version = GloftASC2.instance.getAppProperty("MIDlet-Version");
            int at;

            // Replace the version placeholder with the MIDlet's own version
            if ((at = about.indexOf("X.X.X")) != -1)
            {
                // The placeholder is five characters long and a space goes before the version. The
                // table entry is rewritten, so later calls no longer find the placeholder.
                textTable[languageIndex][27] = about.substring(0, at) + " " + version + about.substring(at + 5);
            }
        }

        if (screen == 3)
        {
            menuId = 6;
            cursor = 0;
        }

        if (screen == 2)
        {
            // Low nibble set with high nibble clear selects menu 3. The masked value is 0 to 240,
            // so <= 0 means equal to 0.
            if ((saveData[14] & 0xF) != 0 && (saveData[14] & 0xF0) <= 0)
            {
                menuId = 3;
            }
            else
            {
                menuId = 0;
            }

            cursor   = 0;
 	        menuScrollTop = 0;

            // From these screens the title track keeps playing; from any other it restarts.
            switch (gameState)
            {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 18:
                case 19:
                case 20:
                case 30:
                    break;

                default:
                    stopTrack();
                    System.out.println("Titel sound playsssssssssssssssss");
                    playTrack(2);
            }
        }

        if (screen == 14 || screen == 7)
        {
            // Saves the playing track so it can be resumed on the way back to gameplay.
            if ((currentTrack == 0 || currentTrack == 1 || currentTrack == 4 || currentTrack == 2) && musicPlayer != null && musicPlayer.getState() == Player.STARTED)
            {
                resumeTrack = currentTrack;
            }

            stopTrack();
        }

        if (screen == 9)
        {
            resetCounters();

            cachedOverlay   = null;
            backgroundImage = null;
        }

        if (screen == 5)
        {
            sprites[14].animation = -1;
        }

        dirty = false;

        if (screen == 21 || screen == 13 || screen == 12 || screen == 17 || screen == 16 || screen == 28)
        {
            dirty = true;
        }

        // gameState still holds the previous screen here, so this resumes a track saved on entry
        // to screen 14 when returning to screen 8.
        if ((resumeTrack == 0 || resumeTrack == 4 || resumeTrack == 1) && screen == 8 && resumeTrack >= 0 && gameState == 14)
        {
            playTrack(resumeTrack);
        }

        animTick                = 0;
        // Must run before gameState is overwritten, or the previous screen is lost.
        previousScreen          = gameState;
        gameState               = screen;

        clearInputFlags();
        redrawNeeded            = true;
    }

	public final void run()
    {
        setFullScreenMode(true);

        // State 11 ends the loop and destroys the MIDlet.
        while (gameState != 11)
        {
            frameStartMillis = System.currentTimeMillis();

            if (!paused)
            {
                repaint();
                serviceRepaints();
            }

            // Yields until 76 ms have passed since the frame began, about 13 frames per second.
            // The loop also stops if the clock still reads the start time.
            while ((frameElapsedMillis = System.currentTimeMillis() - frameStartMillis) > 0L && frameElapsedMillis < 76L)
            {
                Thread.yield();
            }

            // stats[2] adds up play time in milliseconds, only on screen 8 and only while no
            // script is running.
            if (gameState == 8 && !hasActiveScript() && System.currentTimeMillis() > frameStartMillis)
            {
                stats[2] += System.currentTimeMillis() - frameStartMillis;
            }
        }

        GloftASC2.instance.destroyApp(true);
    }

    public final void resumeGame()
    {
        if (paused)
        {
            resumed = true;

            updateTouchState();
            setFullScreenMode(true);

            paused = false;
        }
    }
	
	public static void stopMusic()
    {
        stopTrack();
    }
	
	private static void setClipRect(int x, int y, int width, int height)
	{
		graphics.setClip(x, y, width, height);
	}
	
	private static void resetScrolling()
	{
        cameraY         = 0;
        cameraX         = 0;
		cameraTargetY   = 0;
        cameraTargetX   = 0;
        cameraDeltaY    = 0;
        cameraDeltaX    = 0;
        cameraLocked    = false;
        cameraStepLimit = 0;

        // Snaps the view onto the player with no easing.
        updateCamera(cameraSnap);
	}

    public static void updateCamera(int flags)
    {
        int followTarget = 0;

        if ((flags & cameraSnap) != 0)
        {
            player.refresh();

            focusActor   = player;
            Actor.target = null;
            activeZone   = null;
            lastFocusY   = 0;
            lastFocusX   = 0;
        }

        if (!cameraLocked)
        {
            if (focusActor.type == 4 && focusActor.state == 6)
            {
                cameraTargetX = focusActor.posX - 240 / 2;
                followTarget  = 1;
            }

            else
            {
                boolean lockX = false;
                boolean lockY = false;

                followTarget = focusActor == player && (Actor.cameraCentered || focusActor.state == 97 || focusActor.state == 94 || focusActor.state == 96 || focusActor.state == 50 || focusActor.state == 51 || focusActor.state == 78 || focusActor.state == 102 || focusActor.state == 105 || focusActor.state == 106 || focusActor.state == 126 || focusActor.state == 125 || focusActor.state == 65 || focusActor.state == 66 || focusActor.state == 67 || focusActor.state == 81 || focusActor.state == 61 || focusActor.state == 64 || (focusActor.state == 42 || focusActor.state == 43 || focusActor.state == 45) && focusActor.linked != null && focusActor.linked.type == 17) ? 1 : 0;

                if (activeZone != null && activeZone.anchor != null)
                {
                    switch (activeZone.zoneMode)
                    {
                        case 0:
                            lockX         = true;
                            lockY         = true;
                            cameraTargetX = focusActor.posX - (activeZone.anchor[2] - activeZone.posX);
                            cameraTargetY = focusActor.posY - (activeZone.anchor[3] - activeZone.posY);
                            followTarget  = 1;
                            break;

                        case 2:
                            int offsetX;

                            // An offset of exactly 1 locks the axis at its previous target. A
                            // larger offset keeps the focus that many pixels from the view edge.
                            // Zero or less leaves the axis to the normal rules below.
                            if ((offsetX = activeZone.anchor[2] - activeZone.posX) == 1)
                            {
                                lockX = true;
                            }

                            else if (offsetX > 1)
                            {
                                lockX         = true;
                                cameraTargetX = focusActor.posX - offsetX;
                            }

                            int offsetY;

                            if ((offsetY = activeZone.anchor[3] - activeZone.posY) == 1)
                            {
                                lockY = true;
                            }

                            else if (offsetY > 1)
                            {
                                lockY         = true;
                                cameraTargetY = focusActor.posY - offsetY;
                            }
                    }
                }

                if (!lockX)
                {
                    // A target within half a screen, or within a full screen when it is the boss,
                    // centres the view midway between the target and the focus.
                    if (Actor.target != null && (Math.abs(Actor.target.posX - focusActor.posX) < 240 / 2 || Actor.target == Actor.boss && Math.abs(Actor.target.posX - focusActor.posX) < 240))
                    {
                        cameraTargetX = (Actor.target.posX + focusActor.posX) / 2 - 240 / 2;
                    }

                    else
                    {
                        if (focusActor == player && (focusActor.state == 50 || focusActor.state == 51 || focusActor.state == 78 || focusActor.state == 126 || focusActor.state == 125 || focusActor.state == 102 || focusActor.state == 105 || focusActor.state == 106 || focusActor.state == 65 || focusActor.state == 66 || focusActor.state == 67 || focusActor.state == 35 || focusActor.state == 81 || focusActor.state == 94 || focusActor.state == 61 || (focusActor.state == 42 || focusActor.state == 43 || focusActor.state == 45) && focusActor.linked != null && focusActor.linked.type == 17))
                        {
                            cameraTargetX = focusActor.posX - 240 / 2;
                        }
                        else
                        {
                            // Look-ahead. Facing right puts the actor 60 px from the left edge,
                            // and facing left puts it 180 px from the left edge, so more of the
                            // view lies ahead of it.
                            cameraTargetX = (focusActor.flipped ? focusActor.posX - (240 / 2 + 60) : focusActor.posX - 60);
                        }
                    }
                }

                if (!lockY)
                {
                    if (!Actor.highCamera && (flags & cameraSnap) == 0)
                    {
                        if (focusActor.state == 209 || focusActor.state == 208)
                        {
                            cameraTargetY = focusActor.posY + 282 / 2;
                        }
                        else if (focusActor.state == 32 || focusActor.state == 33)
                        {
                            cameraTargetY = focusActor.posY - 282 / 2;
                        }
                        else if (focusActor.state == 56 || focusActor.state == 102 || focusActor.state == 105 || focusActor.state == 106 || focusActor.state == 48 || focusActor.state == 49 || focusActor.state == 50 || focusActor.state == 51 || focusActor.state == 52 || focusActor.state == 78 || focusActor.state == 79 || focusActor.state == 94 || focusActor.state == 61 || focusActor.state == 42 && focusActor.linked != null && focusActor.linked.type == 17 || Actor.ridden != null && Actor.ridden.type == 4 && Actor.ridden.state == 58)
                        {
                            cameraTargetY = focusActor.posY - 282 / 2;
                        }
                        else if (focusActor.state == 55)
                        {
                            cameraTargetY = focusActor.posY - 188;
                        }
                    }
                    else
                    {
                        cameraTargetY = focusActor.posY - 192;
                    }

                    // Keeps the actor's vertical bounds at least 40 px inside the 282 px view. If
                    // bounds[1] is 100 and cameraTargetY is 80, cameraTargetY moves to 60.
                    if (focusActor.bounds[1] < cameraTargetY + 20 * 2)
                    {
                        cameraTargetY = focusActor.bounds[1] - 20 * 2;
                    }
                    else if (focusActor.bounds[3] > cameraTargetY + 282 - 20 * 2)
                    {
                        cameraTargetY = focusActor.bounds[3] + 20 * 2 - 282;
                    }
                }

                // Mode-1 zones confine the whole 240x282 view to their rect.
                if (activeZone != null && activeZone.zoneRect != null && activeZone.zoneMode == 1)
                {
                    int zoneLeft   = activeZone.zoneRect[0];
                    int zoneTop    = activeZone.zoneRect[1];
                    int zoneRight  = activeZone.zoneRect[2];
                    int zoneBottom = activeZone.zoneRect[3];

                    if (cameraTargetX < zoneLeft)
                    {
                        cameraTargetX = zoneLeft;
                    }
                    else if (cameraTargetX + 240 > zoneRight)
                    {
                        cameraTargetX = zoneRight - 240;
                    }

                    if (cameraTargetY < zoneTop)
                    {
                        cameraTargetY = zoneTop;
                    }
                    else if (cameraTargetY + 282 > zoneBottom)
                    {
                        cameraTargetY = zoneBottom - 282;
                    }
                }

                // lastFocusId is overwritten just below, so the increment runs only on the first
                // frame after focus moves to another actor. Otherwise the horizontal step cap is
                // 240 / 17 = 14 px per frame.
                if (lastFocusId != focusActor.id)
                {
                    if (cameraStepLimit < 28)
                    {
                        cameraStepLimit++;
                    }
                }
                else
                {
                    cameraStepLimit = 240 / 17;
                }

                lastFocusId = focusActor.id;
            }

            // cameraSnap snaps the camera straight onto the target and clears the extra scroll limits;
            // other calls ease toward the target.
            if ((flags & cameraSnap) != 0)
            {
                cameraX         = cameraTargetX;
                cameraY         = cameraTargetY;
                cameraDeltaX    = 0;
                cameraDeltaY    = 0;
                maxCameraY      = 0;
                maxCameraX      = 0;
                minCameraY      = 0;
                minCameraX      = 0;
            }
            else
            {
                // Horizontal easing is skipped while the actor stands still, unless cameraKeepScrolling is
                // set, a target exists or the state forces following.
                if (focusActor.velocityX == 0 && (flags & cameraKeepScrolling) == 0 && Actor.target == null && followTarget == 0)
                {
                    cameraDeltaX = 0;
                }
                else
                {
                    cameraDeltaX = clampedHalfDelta(cameraTargetX - cameraX, cameraStepLimit);
                }

                cameraDeltaY = clampedHalfDelta(cameraTargetY - cameraY, 28);
                cameraX     += cameraDeltaX;
                cameraY     += cameraDeltaY;
            }
        }

        if (Actor.snapCamera && Actor.teleported)
        {
            cameraX = focusActor.posX - 240 / 2;
            cameraY = focusActor.posY - 282 / 2;
        }

        // Keeps the 240x282 view inside the map's pixel size.
        if (cameraX < 0)
        {
            cameraX = 0;
        }

        else if (cameraX > pixelWidth - 240)
        {
            cameraX = pixelWidth - 240;
        }

        if (cameraY < 0)
        {
            cameraY = 0;
        }

        else if (cameraY > pixelHeight - 282)
        {
            cameraY = pixelHeight - 282;
        }

        // Extra scroll limits: minCameraX and minCameraY are left and top edges, maxCameraX and
        // maxCameraY are right and bottom edges, and 0 means no limit. None of them apply while a
        // script runs.
        if (!hasActiveScript())
        {
            if (minCameraX > 0 && cameraX < minCameraX)
            {
                cameraX = minCameraX;
            }
            else if (maxCameraX > 0 && cameraX > maxCameraX - 240)
            {
                cameraX = maxCameraX - 240;
            }

            if (minCameraY > 0 && cameraY < minCameraY)
            {
                cameraY = minCameraY;
            }
            else if (maxCameraY > 0 && cameraY > maxCameraY - 282)
            {
                cameraY = maxCameraY - 282;
            }
        }

        // Vertical shake: alternate the offset direction each frame while it decays
        if (shakeFrames > 0)
        {
            // Applied after every clamp, so the view can move up to shakeFrames px past an edge.
            // Four frames give offsets of +4, -3, +2 and -1.
            int shakeOffset = shakeFrames;

            if ((shakeOffset & 1) != 0)
            {
                shakeOffset = -shakeOffset;
            }

            cameraY += shakeOffset;

            shakeFrames--;
        }

        // The order is left, top, right, bottom.
        cameraBounds[0] = cameraX;
        cameraBounds[1] = cameraY;
        cameraBounds[2] = cameraX + 240;
        cameraBounds[3] = cameraY + 282;
    }

    private static int clampedHalfDelta(int delta, int limit)
    {
        int step;

        // Moves half the remaining distance each frame, capped at plus or minus limit. With limit
        // 28, a delta of 100 gives 50, clamped to 28, and a delta of 7 gives 3. A delta of 1 or -1
        // gives 0 because integer division truncates toward zero.
        if ((step = delta / 2) > limit)
        {
            step = limit;
        }
        else if (step < -limit)
        {
            step = -limit;
        }

        return step;
    }

    /**
     * Zone rects are in pixels and tiles are 20 px, so zoneRect[0] of 400 is column 20. Each edge
     * gets a wall two tiles thick on its outside; an edge pair is skipped when either of its
     * coordinates is tile 0.
     */
    public static void setActiveZone(Actor zone)
    {
        activeZone = zone;

        if (zone.zoneMode == 1)
        {
            int left   = activeZone.zoneRect[0] / 20;
            int top    = activeZone.zoneRect[1] / 20;
            int right  = activeZone.zoneRect[2] / 20;
            int bottom = activeZone.zoneRect[3] / 20;
            int tile;

            if (left != 0 && right != 0)
            {
                for (tile = top; tile < bottom; ++tile)
                {
                    markTile(left, tile, 20);
                    markTile(left - 1, tile, 20);
                    markTile(right, tile, 20);
                    markTile(right + 1, tile, 20);
                }
            }

            if (top != 0 && bottom != 0)
            {
                for (tile = left; tile < right; ++tile)
                {
                    markTile(tile, top, 20);
                    markTile(tile, top - 1, 20);
                    markTile(tile, bottom, 20);
                    markTile(tile, bottom + 1, 20);
                }
            }
        }
    }

    public static void clearActiveZone()
    {
        // Mode-1 zones wrote walls into the collision map, so they are undone before the zone is
        // dropped.
        if (activeZone.zoneMode == 1)
        {
            restoreTiles();
        }

        activeZone = null;
    }

    private static void markTile(int column, int row, int value)
    {
        int index;

        // Indices past the end of the map are skipped and leave no undo entry.
        if ((index = column + row * mapWidth) >= collisionMap.length)
        {
            return;
        }

        // Remember the old tile so restoreTiles can undo the change
        undoBuffer[++undoTop]    = collisionMap[index];
        undoBuffer[++undoTop]    = index;

        collisionMap[index]      = 20;
    }

    private static void restoreTiles()
    {
        // Pairs are stored value first, so they are popped index first; undoTop ends at -1, the
        // empty state markTile expects.
        while (undoTop > 0)
        {
            int index = undoBuffer[undoTop--];
            collisionMap[index] = (byte)undoBuffer[undoTop--];
        }
    }

    /**
     * A negative count gives the same length with shakeForward cleared.
     */
    static void setShake(int frames)
    {
        if (frames > 0)
        {
            shakeFrames  = frames;
            shakeForward = true;
        }

        else
        {
            shakeFrames  = -frames;
            shakeForward = false;
        }
    }

    /**
     * The right label comes first. Touching a button's 35 px strip at the bottom raises flag
     * 262144 for the left button or 131072 for the right.
     */
    private static void drawSoftKeys(String rightLabel, String leftLabel)
    {
        setClipRect(0, 0, 240, 320);
        graphics.setColor(16777215);

        textRenderer.setPalette(0);

        if (leftLabel != null && leftLabel != "")
        {
            // Each character takes two 4 px segments, minus one, before the end cap. A 2-character
            // label gives 3 segments, a cap at x 12 and a width of 16, which is raised to the 50
            // px minimum.
            int segments = (leftLabel.length() << 1) - 1;
            int width;

            for (int segment = 0; segment < segments; ++segment)
            {
                sprites[49].drawFrame(graphics, 37, segment << 2, 320 - 24, 0, 0, 0);
            }

            sprites[49].drawFrame(graphics, 36, segments << 2, 320 - 24, 0, 0, 0);

            leftButtonWidth = (width = (segments << 2) + 4) > 50 ? width : 50;

            if (isLastTouchAt(0, 320 - 35, leftButtonWidth, 35))
            {
                textRenderer.setPalette(1);
            }

            if (isTouchedAt(0, 320 - 35, leftButtonWidth, 35))
            {
                applyKeyFlags(262144);
            }

            textRenderer.drawString(graphics, leftLabel, 1, 320 - 12, 6);
            textRenderer.setPalette(0);
        }

        if (rightLabel != null && rightLabel != "")
        {
            int segments = (rightLabel.length() << 1) - 1;
            int width;

            for (int segment = 0; segment < segments; ++segment)
            {
                sprites[49].drawFrame(graphics, 37, 240 - (segment << 2), 320 - 24, 1, 0, 0);
            }

            sprites[49].drawFrame(graphics, 36, 240 - (segments << 2), 320 - 24, 1, 0, 0);

            rightButtonWidth = (width = (segments << 2) + 4) > 50 ? width : 50;

            if (isLastTouchAt(240 - rightButtonWidth, 320 - 35, rightButtonWidth, 35))
            {
                textRenderer.setPalette(1);
            }

            if (isTouchedAt(240 - rightButtonWidth, 320 - 35, rightButtonWidth, 35))
            {
                applyKeyFlags(131072);
            }

            textRenderer.drawString(graphics, rightLabel, 239, 320 - 12, 10);
            textRenderer.setPalette(0);
        }
    }

    private static void updateConfirmDialog()
    {
        if (isPressed(16388) || isPressed(33024))
        {
            redrawNeeded = true;
        }

        if (redrawNeeded)
        {
            drawBackground(0);
            moveSelection(menuItems[5].length);
            drawMenu(5, 240 / 2, 180);
            graphics.setClip(0, 0, 240, 320);

            String title = getString(languageIndex, 13);

            textRenderer.drawString(graphics, title, 240 / 2, 143, 3);
        }

        if (isPressed(327712))
        {
            redrawNeeded = true;

            // Cursor 0 confirms; any other entry closes the submenu.
            if (cursor == 0)
            {
                clearInputFlags();

                if (lastAction == 8)
                {
                    confirmOpen = false;
                    cursor    = 0;
                    // State 11 makes the run loop exit after the save below.
                    gameState = 11;

                    syncSaveData(true);
                }
                else if (lastAction == 11)
                {
                    ;
                }
                else if (lastAction == 12)
                {
                    confirmOpen = false;
                    cursor    = 0;

                    startLevel(false);

                    Actor.eventStarted   = false;
                    Actor.eventFinished  = false;
                    Actor.cameraCentered = false;
                }
                else if (lastAction == 0)
                {
                    confirmOpen = false;
                    cursor    = 0;

                    new Actor();

                    Actor.resetAll();
                    unloadLevel();
                    changeScreen(2);

                    Actor.eventStarted   = false;
                    Actor.eventFinished  = false;
                    Actor.cameraCentered = false;
                }
            }
            else
            {
                confirmOpen = false;
                cursor    = 0;

                clearInputFlags();
            }

            lastAction = -1;
        }

        if (isPressed(131072))
        {
            redrawNeeded = true;

            lastAction  = -1;
            confirmOpen = false;
            cursor      = 0;

            clearInputFlags();
        }
    }

    private static void loadLogoImage()
    {
        try
        {
            openResource("/1");

            tempSpriteSheet = loadSpriteSheet(2);
            tempSpriteSheet.buildImages(0, 0, -1, -1);

            // The image is detached from the sheet so the sheet can be released while the image
            // stays.
            cachedOverlay                  = tempSpriteSheet.images[0][0];
            tempSpriteSheet.images[0][0]   = null;

            tempSpriteSheet = null;

            closeResource();

            return;
        }

        catch (Exception exception)
        {
            exception.printStackTrace();

            return;
        }
    }

	private static void drawTitleScreen()
    {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        setClipRect(0, 0, 240, 320);

        if (cachedOverlay == null)
        {
            loadLogoImage();
        }

        try
        {
            openResource("/1");

            // The background is built only while tempSpriteSheet is null, and loadLogoImage always
            // leaves it null.
            if (tempSpriteSheet == null)
            {
                tempSpriteSheet = loadSpriteSheet(1);
                tempSpriteSheet.buildImages(0, 0, -1, -1);

                backgroundImage               = tempSpriteSheet.images[0][0];
                tempSpriteSheet.images[0][0]  = null;
            }

            closeResource();
        }

        catch (Exception exception)
        {
            exception.printStackTrace();
        }

        graphics.drawImage(backgroundImage, 0, 65, 0);
        // Anchor 17 is HCENTER | TOP, so the overlay is centred at the top edge.
        graphics.drawImage(cachedOverlay, 240 / 2, 0, 17);

        textRenderer.setPalette(0);

        // Blink the "press start" prompt
        if (animTick % 10 > 5)
        {
            // Shown on ticks 6 to 9 of every 10.
            textRenderer.drawString(graphics, getString(languageIndex, 9), 240 / 2, 295, 17);
        }

        boolean touchStart = false;

        // A touch starts the game unless it lands on a soft-key area: it counts anywhere above y
        // 299, or between the two buttons in the bottom 21 px.
        if (isPressed(65568) || (touchX != -1 || touchY != -1) && (touchX >= leftButtonWidth && touchX <= 240 - rightButtonWidth && touchY > 320 - 21 && touchY < 320 || touchY >= 0 && touchY <= 320 - 21))
        {
            touchStart = true;
        }

        if (touchStart)
        {
            if (backgroundImage != null)
            {
                backgroundImage = null;
            }

            changeScreen(2);
            loadLogoImage();
        }
    }

    private static void drawEraseDataScreen()
    {
        System.out.println("estoy en UpdateEraseData!!!!!");

        setClipRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        textRenderer.drawStringWrapped(graphics, getString(languageIndex, 89), 240 / 2, 320 / 2, 3);

        drawSoftKeys(getString(languageIndex, 15), getString(languageIndex, 14));

        // The right soft key cancels and the left one confirms the erase.
        if (isPressed(131072))
        {
            changeScreen(2);
        }

        else if (isPressed(262144))
        {
            changeScreen(2);
            System.out.println("deleting high score");

            levelIndex          = 0;
            setByte(saveData, 14, levelIndex);

            startMaxHealth      = 60;
            startHealthBarWidth = 60;
            startStepCount      = 0;

            menuId              = 4;
            difficulty          = saveData[8];

            for (int slot = 0; slot <= 6; ++slot)
            {
                // The score table holds 7 shorts per level, 14 bytes, starting at offset 46. Level
                // 2, slot 3 sits at 46 + 28 + 6 = 80.
                short score = getShort(saveData, 46 + difficulty * 14 + (slot << 1));

                if (score != 0)
                {
                    setShort(saveData, 46 + difficulty * 14 + (slot << 1), (short)0);
                    System.out.println("hiscore!=0");
                }

                else
                {
                    System.out.println("hiscore===0");
                }
            }

            syncSaveData(true);

            levelIndex = 0;
        }
    }

	private static void updateStatsPage() {
		drawBackground(0);
		textRenderer.setPalette(1);
		textRenderer.drawString(graphics, getString(languageIndex, 5), 120, 80, 17);
		textRenderer.setPalette(0);
		textRenderer.drawString(graphics, getString(languageIndex, 47 + recordsDifficulty), 120, 110, 3);

		if (isLastTouchAt(65, 90, 15, 40)) {
			System.out.println("left arrow pressed");
			sprites[49].drawFrame(graphics, 7, 0, 80, 110, 0, 0, 0);
		} else {
			sprites[49].drawFrame(graphics, 3, animTick % 2, 80, 110, 0, 0, 0);
		}
		if (isLastTouchAt(160, 90, 15, 40)) {
			System.out.println("right arrow pressed");
			sprites[49].drawFrame(graphics, 8, 0, 160, 110, 0, 0, 0);
		} else {
			sprites[49].drawFrame(graphics, 4, animTick % 2, 160, 110, 0, 0, 0);
		}

		for (int i = 0; i < 7; i++) {
			// Each of the 3 groups stores 7 shorts (14 bytes) from offset 46. Shift binds looser
			// than +, so the index is (cursor+i)*2. For example, group 1 and entry 2 give 46+14+4
			// = 64.
			textRenderer.drawString(graphics, (new StringBuffer()).append(getMenuString(2, 0)).append(" ").append(cursor + i + 1).toString(), 30, 140 + i * 18, 20);
			textRenderer.drawString(graphics, (new StringBuffer()).append("").append(getShort(saveData, 46 + recordsDifficulty * 14 + (cursor + i << 1))).toString(), 210, 140 + i * 18, 24);
		}

		int total = 0;
		// The total always sums all 7 entries of the group, whatever the scroll position.
		for (int entry = 0; entry < 7; entry++) {
			total += getShort(saveData, 46 + recordsDifficulty * 14 + (entry << 1));
		}

		textRenderer.drawString(graphics, getString(languageIndex, 24), 30, 284, 20);
		textRenderer.drawString(graphics, (new StringBuffer()).append("").append(total).toString(), 210, 284, 24);
		drawSoftKeys(getString(languageIndex, 17), "");
		if (isPressed(8256) || isTouchedAt(150, 90, 40, 40)) {
			System.out.println("right arrow pressed222222");
			// This cycles through groups 0, 1, 2. Stepping left from 0 wraps to 2.
			recordsDifficulty = ++recordsDifficulty % 3;
		} else if (isPressed(4112) || isTouchedAt(55, 90, 40, 40)) {
			System.out.println("left arrow pressed222222");
			if (--recordsDifficulty < 0) {
				recordsDifficulty = 2;
				return;
			}
		} else if (isPressed(131072)) {
			changeScreen(2);
			return;
		}
	}

	/**
	 * This is an insertion sort by y for painter's order. An actor equal in y goes before the
	 * existing ones. drawList must have room for drawCount + 1 entries.
	 */
	private static void addSortedByY(Actor actor) {
		int i;
		for (i = 0; i < drawCount; i++) {
			if (drawList[i].posY >= actor.posY) {
				break;
			}
		}

		// Shift the entries at and after the insertion point up by one slot, starting from the end
		// so none are overwritten.
		for (int j = drawCount; j > i; j--) {
			drawList[j] = drawList[j - 1];
		}

		drawList[i] = actor;
		drawCount++;
	}

	private static void updateGame() {
		// The division truncates toward zero, so this also fires while up to 999 ms remain.
		if (!paused && timerActive && (deadline - System.currentTimeMillis()) / 1000L <= 0L) {
			changeScreen(12);
		}
		if (isPressed(2048)) {
			Actor.debug = !Actor.debug;
		}
		// While a script is active it runs instead of all actor updates.
		if (hasActiveScript()) {
			runScripts();
		} else {
			player.update();
			if (player.grabbed != null) {
				player.grabbed.update();
			}
			if (player.linked != null) {
				player.linked.update();
			}
			if (levelModes[levelIndex] == 5) {
				for (int i = 0; i < hitBoxCount; i++) {
					int[] rect;
					if (Actor.intersects(rect = hitBoxes[i], player.bounds)) {
						// Column 4 is a latch that is set while the player is inside the box. It
						// makes the enter and leave actions run once per visit, not once per
						// frame.
						if (hitBoxes[i][4] != 0) {
							continue;
						}
						hitBoxes[i][4] = 1;
						for (int j = 0; j < actorCount; j++) {
							if (actors[j] != null && (actors[j].flags & 0x100) == 0 && (actors[j].type == 17 && actors[j].state == 28 || actors[j].type == 9 && actors[j].state == 39 || actors[j].type == 4 && (actors[j].state == 47 || actors[j].state == 49)) && Actor.intersects(rect, actors[j].bounds) && (actors[j].flags & 0x10) == 0) {
								actors[j].flags |= 0x10;
							}
						}
					} else if (hitBoxes[i][4] != 0) {
						hitBoxes[i][4] = 0;
						for (int k = 0; k < actorCount; k++) {
							if (actors[k] != null && (actors[k].flags & 0x100) == 0 && actors[k].type != 22 && Actor.intersects(rect, actors[k].bounds) && (actors[k].flags & 0x10) != 0) {
								actors[k].flags &= ~0x10;
								if (actors[k].grabbed != null) {
									// Leaving the box also releases whatever the actor held and
									// clears the held actor's 0x100 flag.
									actors[k].grabbed.flags &= ~0x100;
									actors[k].grabbed = null;
								}
							}
						}

					}
				}

			}
			for (int l = 0; l < actorCount; l++) {
				// An actor flagged 0x10 is updated even on layer 2 or above, or when 0x20 is set.
				if (actors[l] != null && (actors[l].flags & 0x100) == 0 && (actors[l].layer < 2 && (actors[l].flags & 0x20) == 0 || (actors[l].flags & 0x10) != 0)) {
					actors[l].update();
					// The slot is checked again because update() may have cleared it.
					if (actors[l] != null && actors[l].grabbed != null) {
						actors[l].grabbed.update();
					}
					if (actors[l] != null && actors[l].linked != null) {
						actors[l].linked.update();
					}
				}
			}

		}
		if (skipRequested) {
			// Drain every queued script within this frame.
			while (hasActiveScript()) {
				runScripts();
			}
			skipRequested = false;
		}
		drawWorld();
		if (isPressed(262144) || isTouchedAt(0, 280, 40, 40)) {
			cursor = 0;
			timerPaused = 0;
			changeScreen(14);
		}
		updateCamera(cameraFollow);
	}

	private static void drawWorld() {
		int viewX = cameraX;
		int viewY = cameraY;
		// Integer division rounds toward zero, so a negative camera Y is shifted one tile first to
		// get floor division. For example, -5/20 gives 0, but (-5-20)/20 gives row -1, the row
		// actually in view.
		if (viewY < 0) {
			viewY -= 20;
		}
		// The world view is 240 by 282 pixels in 20-pixel tiles. For example, cameraX 45 covers
		// columns 2 to (45+239)/20 = 14.
		int colStart = viewX / 20;
		int innerColStart = colStart;
		int colEnd = (viewX + 240 - 1) / 20;
		int innerColEnd = colEnd;
		int rowStart = viewY / 20;
		int rowEnd = (viewY + 282 - 1) / 20;
		// Undo the shift so the pixel Y used for the buffer offsets below is the real camera Y.
		if (viewY < 0) {
			viewY += 20;
		}
		if (colStart < 0) {
			colStart = 0;
			innerColStart = 0;
		} else if (colStart > mapCols - 1) {
			colStart = mapCols - 1;
		}
		// Only levels whose levelModes entry is 3 may keep a negative start row; all others clamp
		// it to 0.
		if (rowStart < 0 && levelModes[levelIndex] != 3) {
			rowStart = 0;
		} else if (rowStart > mapRows - 1) {
			rowStart = mapRows - 1;
		}
		// Only the tile columns and rows that scrolled into view are redrawn,
		// unless the new view does not overlap the previous one.
		if (!fullRedraw) {
			if (colStart != lastColStart || colEnd != lastColEnd) {
				if (colEnd < lastColStart || colStart > lastColEnd) {
					fullRedraw = true;
				} else if (colStart < lastColStart) {
					innerColStart = lastColStart;
					drawTileRange(colStart, rowStart, lastColStart - 1, rowEnd);
				} else if (colEnd > lastColEnd) {
					// Same as the left case, but for new columns on the right.
					innerColEnd = lastColEnd;
					drawTileRange(lastColEnd + 1, rowStart, colEnd, rowEnd);
				}
			}
			if (!fullRedraw && (rowStart != lastRowStart || rowEnd != lastRowEnd)) {
				if (rowEnd < lastRowStart || rowStart > lastRowEnd) {
					fullRedraw = true;
				} else if (rowStart < lastRowStart) {
					drawTileRange(innerColStart, rowStart, innerColEnd, lastRowStart - 1);
				} else if (rowEnd > lastRowEnd) {
					drawTileRange(innerColStart, lastRowEnd + 1, innerColEnd, rowEnd);
				}
			}
		}
		if (fullRedraw) {
			fullRedraw = false;
			drawTileRange(colStart, rowStart, colEnd, rowEnd);
		}
		// Remember this view so the next frame can redraw only what changed.
		lastColStart = colStart;
		lastRowStart = rowStart;
		lastColEnd = colEnd;
		lastRowEnd = rowEnd;
		// The tile buffer is a ring 260 wide and 320 tall. The view is copied in up to four pieces
		// where it wraps past either edge. For example, cameraX 100 gives source x 100 to 259 at
		// screen x 0, then source 0 to 79 at screen x 160.
		int bufferY = viewY;
		// This keeps the buffer row non-negative. Java's % keeps the sign of the dividend, so -5
		// becomes 315.
		if (bufferY < 0) {
			bufferY = bufferY % 320 + 320;
		}
		int srcX = viewX % 260;
		int srcY = bufferY % 320;
		int srcEndX = (viewX + 240) % 260;
		int srcEndY = (bufferY + 282) % 320;
		if (srcEndX > srcX) {
			if (srcEndY > srcY) {
				drawBackBuffer(srcX, srcY, 240, 282, 0, 38);
			} else {
				drawBackBuffer(srcX, srcY, 240, 282 - srcEndY, 0, 38);
				drawBackBuffer(srcX, 0, 240, srcEndY, 0, 320 - srcEndY);
			}
		} else if (srcEndY > srcY) {
			drawBackBuffer(srcX, srcY, 240 - srcEndX, 282, 0, 38);
			drawBackBuffer(0, srcY, srcEndX, 282, 240 - srcEndX, 38);
		} else {
			drawBackBuffer(srcX, srcY, 240 - srcEndX, 282 - srcEndY, 0, 38);
			drawBackBuffer(srcX, 0, 240 - srcEndX, srcEndY, 0, 320 - srcEndY);
			drawBackBuffer(0, srcY, srcEndX, 282 - srcEndY, 240 - srcEndX, 38);
			drawBackBuffer(0, 0, srcEndX, srcEndY, 240 - srcEndX, 320 - srcEndY);
		}
		// Actors are clipped to the play area below the 38-pixel top strip.
		setClipRect(0, 38, 240, 282);
		// drawCount is the length of this frame's draw list, which is rebuilt from empty every
		// frame.
		drawCount = 0;
		for (int index = 0; index < actorCount; index++) {
			if (actors[index] == null) {
				continue;
			}
			Actor actor;
			// An actor that is off screen and neither flagged 0x10 nor 0x100 gives up the focus if
			// it holds it.
			if (!(actor = actors[index]).isVisible() && (actor.flags & 0x10) == 0 && (actor.flags & 0x100) == 0) {
				if (actor == Actor.focused) {
					Actor.focused.release();
					Actor.focused = null;
					Actor.focusTimer = 0;
					Actor.focusCount = 0;
				}
			} else if (actor.type != 22 && actor.type != 2 && (!hasActiveScript() || actor.type != 12)) {
				addSortedByY(actor);
			}
		}

		if (hasActiveScript()) {
			for (int index = 0; index < spawnedCount; index++) {
				Actor actor;
				if (spawnedActors[index] == null || !(actor = spawnedActors[index]).isVisible() || (actor.flags & 0x80) != 0) {
					continue;
				}

				addSortedByY(actor);
			}

		}
		if ((player.flags & 0x80) == 0) {
			addSortedByY(player);
		}
		for (int index = 0; index < drawCount; index++) {
			Actor actor;
			(actor = drawList[index]).draw();
			if (actor.linked != null && actor.linked.isVisible() && (actor.linked.flags & 0x80) == 0) {
				actor.linked.draw();
			}
			if (actor.type == 21 && actor.state != 14 && actor.state != 0 && !hasActiveScript() && gameState == 8) {
				sprites[15].drawFrame(graphics, 76, 121, 301, 0, 0, 0);
				if (actor.health < 90) {
					graphics.setColor(animTick % 2 == 0 ? 0xff0000 : 0xffffff);
					// Full bar width is 157 pixels at health 900, so health 450 gives 78 pixels.
					// Below 90 the bar flashes red and white, below 450 it is yellow, and
					// otherwise it is green.
					graphics.fillRect(44, 298, actor.health * 157 / 900, 4);
				} else if (actor.health < 450) {
					graphics.setColor(0xffff00);
					graphics.fillRect(44, 298, actor.health * 157 / 900, 4);
				} else {
					graphics.setColor(65280);
					graphics.fillRect(44, 298, actor.health * 157 / 900, 4);
				}
			}
			if (actor.type == 16) {
				if ((actor.variant == 0 && actor.state != 17 || actor.variant == 1 && actor.state != 27) && !hasActiveScript()) {
					sprites[15].drawFrame(graphics, 76, 121, 301, 0, 0, 0);
					if (actor.health < 90) {
						graphics.setColor(animTick % 2 == 0 ? 0xff0000 : 0xffffff);
						graphics.fillRect(44, 298, actor.health * 157 / 900, 4);
					} else if (actor.health < 450) {
						graphics.setColor(0xffff00);
						graphics.fillRect(44, 298, actor.health * 157 / 900, 4);
					} else {
						graphics.setColor(65280);
						graphics.fillRect(44, 298, actor.health * 157 / 900, 4);
					}
					sprites[15].drawFrame(graphics, 49, 292, 292, 0, 0, 0);
				}
				if (actor.variant == 0 && actor.state == 19) {
					int centreX;
					// The bar sits centred between this actor and the player. gauge 40 fills all
					// 100 pixels.
					int barX = (centreX = (actor.posX + player.posX) / 2 - cameraX) - 50;
					int barY = actor.posY - 80 - cameraY + 38;
					int fill = Actor.gauge * 100 / 40;
					graphics.setColor(0xffffff);
					graphics.drawRect(barX, barY, 102, 5);
					// The bar fills from the left edge when the player is to the right of this
					// actor, and from the right edge otherwise.
					if (player.posX > actor.posX) {
						graphics.setColor(0xff0000);
						graphics.fillRect(barX + 1, barY + 1, fill, 4);
					} else {
						graphics.setColor(0xff0000);
						graphics.fillRect(barX + 100 - fill + 1, barY + 1, fill, 4);
					}
				}
			} else if (actor.type == 0 && (actor.state == 137 || actor.state == 156 && actor.grabbed != null)) {
				int[] bounds;
				int boxX = (bounds = actor.bounds)[0];
				int boxY = bounds[1];
				graphics.setColor(0xffffff);
				if (actor.state == 156) {
					graphics.drawRect(boxX - cameraX, (boxY - cameraY) + 12, 42, 5);
					graphics.setColor(0xff0000);
					graphics.fillRect((boxX - cameraX) + 1, (boxY - cameraY) + 12 + 1, Actor.gauge * 40 / 40, 4);
				} else {
					graphics.drawRect(boxX - cameraX, boxY - cameraY - 20, 42, 5);
					graphics.setColor(0xff0000);
					graphics.fillRect((boxX - cameraX) + 1, (boxY - cameraY) - 20 + 1, Actor.gauge * 40 / 40, 4);
				}
			} else if (actor.type == 4 && actor.state == 24) {
				graphics.setColor(8355711);
				graphics.fillRect(80, 80, 80, 4);
				graphics.setColor(0xffffff);
				graphics.drawRect(79, 79, 81, 5);
				graphics.setColor(55296);
				// progressMax must be nonzero, or this division throws.
				graphics.fillRect(80, 80, actor.progress * 80 / actor.progressMax, 4);
				actor.sprite.drawFrame(graphics, 0, 80, 60, 0, 0, 0);
			} else if (actor.type == 4 && actor.state == 40) {
				int[] bounds;
				int boxX = (bounds = actor.bounds)[0];
				int boxY = bounds[1];
				graphics.setColor(0xffffff);
				graphics.drawRect(boxX - cameraX, (boxY - cameraY) + 15, 42, 5);
				graphics.setColor(0xff0000);
				graphics.fillRect((boxX - cameraX) + 1, (boxY - cameraY) + 15 + 1, Actor.gauge * 40 / 40, 4);
			} else if (actor.type == 9 && actor.barMode == 1 && actor.state != 28 && actor.state != 25 && actor.state != 0) {
				int[] bounds = actor.bounds;
				int boxY = bounds[1];
				graphics.setColor(0xffffff);
				graphics.drawRect(actor.posX - 20 - cameraX, (boxY - cameraY) - 10 + 38, 41, 5);
				// The bar is green above half of this level's maximum health. At or below half it
				// flashes.
				if (actor.health > Actor.enemyMaxHealth[difficulty] >> 1) {
					graphics.setColor(65280);
				} else {
					graphics.setColor(animTick % 2 == 0 ? 0xff0000 : 0xffffff);
				}
				graphics.fillRect((actor.posX - 20 - cameraX) + 1, ((boxY - cameraY) - 10 + 38) + 1, actor.health * 40 / Actor.enemyMaxHealth[difficulty], 4);
			} else if (actor.type == 19 && actor.barMode == 1) {
				int[] bounds;
				int boxX = (bounds = actor.bounds)[0];
				int boxY = bounds[1];
				graphics.setColor(0xffffff);
				graphics.drawRect(boxX - cameraX, (boxY - cameraY) - 10 + 38, 41, 5);
				if (actor.health > Actor.guardMaxHealth[difficulty] >> 1) {
					graphics.setColor(65280);
				} else {
					graphics.setColor(animTick % 2 == 0 ? 0xff0000 : 0xffffff);
				}
				graphics.fillRect((boxX - cameraX) + 1, ((boxY - cameraY) - 10 + 38) + 1, actor.health * 40 / Actor.guardMaxHealth[difficulty], 4);
			} else if (actor.type == 17 && actor.state == 1 && actor.progress > 0) {
				graphics.setColor(8355711);
				graphics.fillRect(80, 100, 80, 4);
				graphics.setColor(0xffffff);
				graphics.drawRect(79, 99, 81, 5);
				graphics.setColor(55296);
				// progress 60 fills the full 80 pixels.
				graphics.fillRect(80, 100, actor.progress * 80 / 60, 4);
				sprites[15].drawFrame(graphics, 22, 80, 100, 0, 0, 0);
			}
		}

		if (!hasActiveScript()) {
			drawInterface();
		}
		if (hudTargetY != hudY) {
			int diff;
			// hudY moves toward hudTargetY by at most 35 per frame and snaps once it is within 35.
			// For example, going from 0 to 100 takes the steps 35, 70, 100.
			if ((diff = hudTargetY - hudY) > -35 && diff < 35) {
				hudY = hudTargetY;
			} else {
				hudY += diff <= 0 ? -35 : 35;
			}
		}
		// Lift the play-area clip so the interface can draw over the whole screen.
		graphics.setClip(0, 0, 240, 320);
		if (hudY > 0) {
			graphics.setColor(0);
			if (hudY <= 38) {
				hudDirty = true;
			}
		}
		if (hasActiveScript()) {
			redrawNeeded = true;
			System.out.println("ingame menu if............................");
			drawInterface();
			drawSoftKeys(getString(languageIndex, 19), "");
			if (gameState != 21) {
				if (isLastTouchAt(0, 294, 42, 26)) {
					sprites[49].drawFrame(graphics, 47, 21, 307, 0, 0, 0);
				} else {
					System.out.println("ingame menu else");
					sprites[49].drawFrame(graphics, 46, 21, 307, 0, 0, 0);
				}
			}
			System.out.println("text_menu_skip ");
		}
	}

	public static void incrementCounter(int idx) {
		// No bounds check is done, so an index outside stats throws.
		stats[idx]++;
	}

	private static void resetCounters() {
		// Only the first 5 counters are cleared.
		for (int i = 0; i < 5; i++) {
			stats[i] = 0;
		}

	}

    private static void showMissionResults() {
        int row;
        int reward = baseReward[difficulty];
        int firstStat = stats[0];
        if (isPressed(458784)) {
            redrawNeeded = true;
        }
        if (redrawNeeded) {
            redrawNeeded = false;
            // Only an entry with animTick 1 folds levelStepCount into stepCount and unloads the level.
            // animTick is set to 50 right after, so a later redraw does not add the score twice.
            if (animTick == 1) {
                stepCount += levelStepCount;
                levelStepCount = 0;
                unloadLevel();
            }
            // 50 exceeds every row threshold (0, 10 ... 40), so all rows and values are drawn in
            // one pass.
            animTick = 50;
            graphics.setClip(0, 0, 240, 320);
            drawBackground(0xffffffff);
            textRenderer.setPalette(1);
            textRenderer.drawString(graphics, getString(languageIndex, 76), 120, 25, 17);
            textRenderer.setPalette(0);
            row = 0;
            while (row < 5) {
                if (animTick > row * 10) {
                    textRenderer.drawString(graphics, getString(languageIndex, 51 + row), 30, 100 + row * 20, Graphics.LEFT | Graphics.VCENTER);
                }
                ++row;
            }
            if (animTick > 0) {
                textRenderer.drawString(graphics, new StringBuffer().append("").append(firstStat).toString(), 210, 100, Graphics.RIGHT | Graphics.VCENTER);
                // Reward is baseReward, plus (stats[0] + the stepCount difference) *
                // rewardMultiplier, plus the time bonus, plus baseReward again on levels other
                // than 2 and 5.
                reward += firstStat * rewardMultiplier[difficulty];
            }
            if (animTick > 10) {
                row = stats[1];
                textRenderer.drawString(graphics, new StringBuffer().append("").append(row).toString(), 210, 120, Graphics.RIGHT | Graphics.VCENTER);
            }
            if (animTick > 20) {
                row = stepCount - startStepCount;
                if (row < 0) {                  
                    row = row + 4;                    
                }
                textRenderer.drawString(graphics, new StringBuffer().append("").append(row).toString(), 210, 140, Graphics.RIGHT | Graphics.VCENTER);
                reward += row * rewardMultiplier[difficulty];
            }
            if (animTick > 30) {
                row = stats[3];
                textRenderer.drawString(graphics, new StringBuffer().append("").append(row).toString(), 210, 160, Graphics.RIGHT | Graphics.VCENTER);
            }
            if (animTick > 40) {
                // stats[2] is in milliseconds. Under 180 s earns bonusFast, under 300 s bonusMid
                // and under 600 s bonusSlow, while 600 s or more earns nothing.
                int seconds = stats[2] / 1000;
                int timeBonus = 0;
                if (seconds < 180) {
                    timeBonus = bonusFast[difficulty];
                } else if (seconds < 300) {
                    timeBonus = bonusMid[difficulty];
                } else if (seconds < 600) {
                    timeBonus = bonusSlow[difficulty];
                }
                // Example: stats[2] = 125000 gives 125 s, shown as "2:05" with the zero padding
                // below.
                String timeText = new StringBuffer().append(seconds / 60).append(":").toString();
                if ((row = seconds % 60) < 0) {
                    row = -row;
                }
                if (row < 10) {
                    timeText = new StringBuffer().append(timeText).append("0").toString();
                }
                System.out.println("in mission complete");
                textRenderer.drawString(graphics, new StringBuffer().append(timeText).append(row).append("").toString(), 211, 180, Graphics.RIGHT | Graphics.VCENTER);
                reward += timeBonus;
            }
            row = 5;
            // Levels 2 and 5 have no extra row, so the total lands at y 220 instead of 240.
            if (levelIndex != 2 && levelIndex != 5) {
                textRenderer.drawString(graphics, getString(languageIndex, 77), 30, 200, Graphics.LEFT | Graphics.VCENTER);
                textRenderer.drawString(graphics, "1", 210, 200, Graphics.RIGHT | Graphics.VCENTER);
                reward += baseReward[difficulty];
                ++row;
            }
            textRenderer.drawString(graphics, getString(languageIndex, 56), 30, 100 + 20 * (row + 1), Graphics.LEFT | Graphics.VCENTER);
            textRenderer.drawString(graphics, new StringBuffer().append("").append(reward).toString(), 210, 100 + 20 * (row + 1), Graphics.RIGHT | Graphics.VCENTER);
            GameCanvas.drawSoftKeys(getString(languageIndex, 78), getString(languageIndex, 16));
        }
        // 458784 is the bitwise union of 327712 and 131072 (0x50020 | 0x20000), so either key
        // stores the results first, and the branch below then picks the next screen.
        if (isPressed(458784)) {
            // Best rewards are shorts, one per levelIndex 0..6, inside a 14-byte block per
            // difficulty. Example: difficulty 1 and levelIndex 3 give offset 46 + 14 + 6 = 66.
            // Only a higher reward replaces the stored one.
            if (reward > getShort(saveData, 46 + difficulty * 14 + (levelIndex << 1))) {
                GameCanvas.setShort(saveData, 46 + difficulty * 14 + (levelIndex << 1), (short)reward);
            }
            // levelIndex is advanced before saving, so byte 14 records the level to play next.
            // After the seventh level it is stored as 0x10 | 6 instead.
            if (++levelIndex < 7) {
                startMaxHealth = maxHealth;
                startHealthBarWidth = healthBarWidth;
                startStepCount = stepCount;
                GameCanvas.setByte(saveData, 8, difficulty);
                GameCanvas.setByte(saveData, 10, savedFlags);
                // Stored progress only ever rises here.
                if (saveData[14] < levelIndex) {
                    GameCanvas.setByte(saveData, 14, levelIndex);
                }
                // These carry forward as the next level's starting values and are what the
                // continue entry (case 2) reads back.
                GameCanvas.setShort(saveData, 40, (short)maxHealth);
                GameCanvas.setShort(saveData, 42, (short)healthBarWidth);
                GameCanvas.setShort(saveData, 44, (short)stepCount);
                GameCanvas.setShort(saveData, 32, (short)0);
            } else {
                GameCanvas.setByte(saveData, 14, 0x10 | levelIndex - 1);
                // difficulty stops advancing at 2.
                if (difficulty < 2) {
                    GameCanvas.setByte(saveData, 8, difficulty + 1);
                }
            }
            GameCanvas.syncSaveData(true);
            if (isPressed(327712)) {
                if (levelIndex < 7) {
                    GameCanvas.changeScreen(9);
                } else {
                    levelIndex = 0;
                    GameCanvas.cursor = 0;
                    GameCanvas.changeScreen(24);
                }
            } else if (isPressed(131072)) {
                GameCanvas.changeScreen(2);
            }
        }
    }
    
    /**
     * total must not be zero. Example: current 3 and total 4 draw 90 of 120 pixels and "75%".
     */
    private static void drawProgressBar(int current, int total) {
        graphics.setClip(60, 270, 120, 22);
        graphics.setColor(0x484848);
        graphics.fillRect(60, 270, 120, 2);
        if (current > 0) {
            graphics.setColor(0xff0000);
            graphics.fillRect(60, 270, current * 120 / total, 2);
        }
        textRenderer.drawString(graphics, new StringBuffer().append("").append(current * 100 / total).append("%").toString(), 120, 276, 17);
    }
    
    /**
     * Items apply from itemList[count - 1] down to itemList[0], after the totals are reset, so
     * repeated calls do not stack.
     */
    private static void applyItemEffects(int count) {
        Actor.equippedItems = 0;
        if (count > 0) {            
            Actor.enableItems(1);
        }
        Actor.itemBonus = 0;
        Actor.abilityFlags = 0;
        while (count-- > 0) {
            Actor.applyItem(itemList[count]);
        }
        if (levelIndex == 8) {
            // this level clears ability bits 1, 2 and 4
            Actor.abilityFlags = (Actor.abilityFlags &= -2) & -3 & -5;
        }
    }
    
    private static void initCursorSprites() {
        try {
            // Without Igp and without the ad link, the backup table replaces menuItems for
            // every later lookup.
            if (!Igp.isAvailable() && !adAvailable) {
                System.out.println("igpppppppppppppppppppppppppp");
                menuItems = menuItemsWithoutPromo;
            }
            for (int i = 0; i < 4; ++i) {
                // All four buttons share sprites[49], and only button 1 starts on animation 1.
                buttons[i] = new Actor();
                buttons[i].sprite = sprites[49];
                if (i == 1) {
                    buttons[1].setAnimation(1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private static void clearBackgroundIfDirty() {
        if (cheatsEnabled) {
            // The caller's clip is saved and restored around the full-screen clip, and the colour
            // stays 0 afterwards.
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }
    
    /**
     * Restores the entry pushed by case 3 in handleKeyPress. Callers that want a fresh cursor must
     * set it after this call, as the level-list branch does.
     */
    private static void popMenuState() {
        gameState = savedScreens[stackDepth];
        menuId = savedMenuIds[stackDepth];
        cursor = savedCursors[stackDepth];
        --stackDepth;
    }
    
    private static void handleKeyPress(int screen) {
        // While the confirm dialog is open, 131072 closes it and 262144 runs the action of the
        // entry that opened it (lastAction): 8 goes to state 11, 12 restarts the level, and 0
        // unloads and returns to screen 2. Both of the latter also clear the three stage flags.
        if (confirmOpen) {
            if (isPressed(131072)) {
                confirmOpen = false;
                animTick = 0;
            } else if (isPressed(262144)) {
                confirmOpen = false;
                if (lastAction == 8) {
                    gameState = 11;
                } else if (lastAction == 12) {
                    GameCanvas.startLevel(false);
                    Actor.eventStarted = false;
                    Actor.eventFinished = false;
                    Actor.cameraCentered = false;
                } else if (lastAction == 0) {
                    GameCanvas.unloadLevel();
                    GameCanvas.changeScreen(2);
                    Actor.eventStarted = false;
                    Actor.eventFinished = false;
                    Actor.cameraCentered = false;
                }
            }
        } else if (isPressed(131072)) {
            if (screen == 2) {
                popMenuState();
                return;
            }
            if (screen == 4) {
                GameCanvas.changeScreen(2);
                return;
            }
            if (screen == 6) {
                // The options screen returns to the in-game menu when opened from there or when
                // menuMode is 2, and otherwise to screen 2 when menuMode is 1.
                if (previousScreen == 14 || menuMode == 2) {
                    System.out.println("else ingamemenu");
                    GameCanvas.changeScreen(14);
                    return;
                }
                if (menuMode == 1) {
                    System.out.println("else main menu ");
                    GameCanvas.changeScreen(2);
                    return;
                }
            } else if (screen == 1) {
                GameCanvas.changeScreen(8);
                // As with Resume, the time limit counts on from where the menu paused it.
                if (timerActive)
                    deadline += System.currentTimeMillis();
                hudDirty = true;
                return;
            }
        } else if(isPressed(327712)) {
            // cursor can be -1 after the level list opens, so this lookup may throw. The exception
            // is only printed and handling continues.
            try {
                if (menuItems[screen][cursor] == 114) {
                    langStep = 1;
                    langChoice = -1;
                    cursor = 0;
                    soundOn = !soundOn;
                    System.out.println("select the language");
                    stopTrack();
                    GameCanvas.changeScreen(50);
                    System.out.println("stop soundddddd");
                }
            } catch (Exception e) {
                System.out.println(e);
            }            
            if (screen == 2) {
                // Images are dropped and collected before the level loads. popMenuState restores
                // the old cursor, so cursor is zeroed after it.
                cachedOverlay = null;
                backgroundImage = null;
                System.gc();
                levelIndex = cursor + levelOffsets[levelOffsetIndex];
                GameCanvas.setShort(saveData, 15, (short)0);
                popMenuState();
                cursor = 0;
                GameCanvas.changeScreen(9);
            } else if (screen == 4) {
                cachedOverlay = null;
                backgroundImage = null;
                difficulty = cursor;
                GameCanvas.setByte(saveData, 8, difficulty);
                GameCanvas.setShort(saveData, 15, (short)0);
                GameCanvas.changeScreen(20);
                cursor = 1;
                menuId = 1;
            } else {
                switch (menuItems[screen][cursor]) {
                case 1: {
                    // Any nonzero progress byte, including one with the 0x10 completion flag, goes
                    // to screen 30 instead of starting over.
                    if (saveData[14] > 0) {
                        GameCanvas.changeScreen(30);
                    } else {                   
                        levelIndex = 0;
                        GameCanvas.setByte(saveData, 14, levelIndex);
                        GameCanvas.syncSaveData(true);
                        // 60, 60 and 0 are the new-game defaults, and continuing also falls back
                        // to 60 when a stored bonus is zero.
                        startMaxHealth = 60;
                        startHealthBarWidth = 60;
                        startStepCount = 0;
                        GameCanvas.changeScreen(20); 
                        System.out.println("DIfficult ......................");
                    }
                    break;
                }
                case 0: {
                    confirmOpen = true;
                    cursor = 1;
                    lastAction = 0;
                    break;
                }
                case 2: {
                    cachedOverlay = null;
                    backgroundImage = null;
                    // Mask 0xF drops the 0x10 completion flag.
                    levelIndex = saveData[14] & 0xF;
                    if ((startMaxHealth = (byte)GameCanvas.getShort(saveData, 40)) == 0) {
                        startMaxHealth = 60;
                    }
                    if ((startHealthBarWidth = (byte)GameCanvas.getShort(saveData, 42)) == 0) {
                        startHealthBarWidth = 60;
                    }
                    startStepCount = GameCanvas.getShort(saveData, 44);
                    difficulty = saveData[8];
                    savedFlags = saveData[10];
                    cursor = 0;
                    GameCanvas.changeScreen(9);
                    break;
                }
                case 3: {
                    // push the current menu state before opening the level list
                    stackDepth++;
                    savedScreens[stackDepth] = gameState;
                    savedMenuIds[stackDepth] = menuId;
                    savedCursors[stackDepth] = cursor;
                    cursor = 0;
                    cursor = -1;
                    // The list length is the number of reached levels: progress 3 shows 4 entries,
                    // and all unlocked shows 7.
                    if (Actor.allLevelsUnlocked) {
                        levelCount = 7;
                    } else {
                        levelCount = (saveData[14] & 0xF) + 1;
                    }
                    menuId = 2;
                    break;
                }
                case 4: {
                    GameCanvas.changeScreen(3);
                    cursor = 0;
                    lastAction = 4;
                    break;
                }
                case 5: {
                    GameCanvas.changeScreen(4);
                    cursor = 0;
                    break;
                }
                case 6: {
                    cursor = 0;
                    GameCanvas.changeScreen(5);
                    break;
                }
                case 7: {
                    GameCanvas.changeScreen(6);
                    break;
                }
                case 8: {
                    confirmOpen = true;
                    cursor = 1;
                    lastAction = 8;
                    break;
                }
                case 110: {                
                    // Toggles between 0 and 1. It is stored as controlMode + 1, so byte 146 holds
                    // 1 or 2, and a zero there never stands for a mode.
                    controlMode = 1 - controlMode;                   
                    try {
                        GameCanvas.setByte(saveData, 146, controlMode + 1);
                        GameCanvas.syncSaveData(true);
                    } catch (Exception e) {
                        System.out.println(" s_controlMode   error saving ");
                    }
                    break ;
                }
                case 111:
                case 112:
                {
                    if (menuItems[screen][cursor] == 111) {
                        controlMode = 1;                       
                    } else {
                        controlMode = 0;
                    }
                    break ;
                }
                case 11: {
                    GameCanvas.changeScreen(8);
                    cursor = 0;
                    lastAction = 11;
                    hudDirty = true;
                    if (timerActive) {
                        if (elapsedMs != 0L) {
                            System.out.println("in igm with intrupt");
                    		deadline += System.currentTimeMillis();
                    		elapsedMs = 0L;
                        } else {
                            deadline += System.currentTimeMillis();
                            System.out.println("in igm without");
                        }
                    }
                    break;
                }
                case 12: {
                    confirmOpen = true;
                    cursor = 1;
                    lastAction = 12;
                    hudDirty = true;
                    break;
                }
                case 45: {
                    if (Igp.isAvailable()) {
                        // Flag 16 is written to the save before the external screen opens.
                        setSavedFlag(16);
                        GameCanvas.setByte(saveData, 10, savedFlags);
                        GameCanvas.syncSaveData(true);
                        GameCanvas.changeScreen(7);
                        Igp.open(new StringBuffer().append(getString(languageIndex, 25)).append("...").toString(), chosenLanguage);
                        System.out.println(new StringBuffer().append("IGP.enterrrrrrrrrrrrrr lang >> ").append(chosenLanguage).toString());
                    }
                    if (adAvailable) {
                        try {
                            System.out.println(" STOP sound and Connect to OVI WEBSITE");
                            stopTrack();
                            GloftASC2.instance.platformRequest(storeUrl);
                            setSavedFlag(16);
                            GameCanvas.setByte(saveData, 10, savedFlags);
                            GameCanvas.syncSaveData(true);
                        } catch (Exception e) {
                            System.out.println(new StringBuffer().append("IGP error ").append(e).toString());
                        }
                        // Set even when platformRequest throws.
                        gameState = 11;
                    }
                    break;
                }
                case 108: {
                    if (Igp.isReady()) {
                        stopTrack();
                        Igp.open();
                    }
                    break;
                }
                case 23: {
                    // After the toggle, false stops the track and sets currentTrack to -1. True
                    // starts track 12 on screen 1 and track 20 elsewhere.
                    soundOn = !soundOn;
                    animTick = 0;
                    if (!soundOn) {
                        stopTrack();
                        currentTrack = -1;
                    } else if (soundOn) {
                        if (screen == 1) {
                            System.out.println("IGMMMMMMMMM");
                            
                            playTrack(12);
                            
                        } else {
                            
                            playTrack(20);
                        }
                        System.out.println("qqqqqqqqqqqqqqqqqqqqqq");
                    }
                    break;
                }
                }
                // cursor is -1 after the level list opens, so index 0 is used instead. Every entry
                // except 23 plays track 20, since 23 chose its own track above.
                int row = cursor > -1 ? cursor : 0;
                if (menuItems[screen][row] != 23) {                    
                    playTrack(20);                    
                }
            }
        }
    }
    
    private static void initHudSprites() {
        GameCanvas.hudSprite = null;
        (hudSprite = new Actor()).sprite = sprites[15];
        // maxHealth 60, 80 or anything else maps to animation 12, 13 or 14. drawInterface draws 3 +
        // animation - 12 health segments, so 3, 4 or 5.
        if (maxHealth == 60) {
            hudSprite.setAnimation(12);
        } else if (maxHealth == 80) {
            hudSprite.setAnimation(13);
        } else {
            hudSprite.setAnimation(14);
        }
        hudSprite.offsetX = 0;
        hudSprite.offsetY = 0;
        coinCount = 0;
        Actor.hudSelection = -1;
        Actor.hudSelectionActive = false;
        (overlay = new Actor()).sprite = sprites[15];
    }
    
    private static void drawInterface() 
    {             
         
            if (controlMode == 1  && gameState != 14) {
                int padFrame = 0;
                int padCell = -1;
                if (isPointInRect(lastTouchX, lastTouchY, 5, 190, 96, 96))   
                 padCell = classifyRegion(lastTouchX, lastTouchY, 37, 69, 222, 254);
                // classifyRegion index 4 shares frame 0 with no touch. Indices 0..3 map to frames
                // 1..4, and 5..8 keep their own number. Example: index 2 draws frame 3, and index
                // 6 draws frame 6.
                if (padCell != -1 && padCell != 4) {
                    padFrame = padCell+1;
                    if(padCell>4)
                    padFrame--;
                }
                sprites[51].drawFrame(graphics, padFrame, 5, 190,
                        0, 0, 0);
                 try { 
                     // Loaded once and kept in a static field. A load failure is printed, and the
                     // image is skipped for that frame.
                     if(dpadImage== null)
                     dpadImage= Image.createImage("/d-pad.png");
                 graphics.drawImage(dpadImage, 5, 190, 0);
            } catch (Exception e) {
                System.out.println("11111111eoororrr"+e);
            }
                // action buttons depend on the level's control layout
                if (levelModes[levelIndex] == 3) {
                    int buttonFrame = 13;
                    if (isLastTouchAt(130, 230, 79, 79)) {
                        buttonFrame = 14;
                    }
                    sprites[51].drawFrame(graphics, buttonFrame, 130, 230,
                            0, 0, 0);
                    int sideFrame = 15;
                    if (isLastTouchAt(100, 150, 69, 79)) {
                        sideFrame = 16;
                    }
                    if (isLastTouchAt(169, 150, 69, 79)) {
                        sideFrame = 17;
                    }
                    sprites[51].drawFrame(graphics, sideFrame, 100, 150,
                            0, 0, 0);
                } else {
                    sprites[51].drawFrame(graphics, 9, 125, 230,
                            0, 0, 0);
                    System.out.println("normallllllllllllllllll");
                    if (isLastTouchAt(125, 230, 79, 79)) {
                        sprites[51].drawFrame(graphics, 10, 125, 230,
                                0, 0, 0);
                        System.out.println("Pointer presseddddddddddddddd");
                    }
                    try {
                        if (actionPadImage == null)
                        actionPadImage = Image.createImage("/d-pad1.png");
                        graphics.drawImage(actionPadImage, 125, 230, 0);
                    } catch (Exception e) {
                        System.out.println("22222222222eoororrr"+e);
                    }
                    sprites[51].drawFrame(graphics, 11, 155, 150,
                            0, 0, 0);
                    if (isLastTouchAt(155, 150, 79, 79)) {
                        sprites[51].drawFrame(graphics, 12, 155, 150,
                                0, 0, 0);
                    }
                    try {
                        if (actionPadImage == null)
                        actionPadImage = Image.createImage("/d-pad1.png");
                        graphics.drawImage(actionPadImage, 155, 150, 0);
                    } catch (Exception e) {
                        System.out.println("33333333333eoororrr"+e);
                    }
                }
            }
            
            if (gameState != 21) {
                if(isLastTouchAt(0,294,42,26)){
                    sprites[49].drawFrame(graphics, 47, 21, 307,
                        0, 0, 0);
                }
                else {    
                sprites[49].drawFrame(graphics, 46, 21, 307,
                                 0, 0, 0);
                }
              }

		if (hudDirty
        		|| (GameCanvas.hudSprite.animation == 27 || GameCanvas.hudSprite.animation == 28)) {
            GameCanvas.graphics.setClip(0, 0, 240, 38);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 5, 240, 26);
            GameCanvas.graphics.setColor(741499);
            GameCanvas.graphics.fillRect(0, 0, 240, 5);
            GameCanvas.graphics.fillRect(0, 31, 240, 7);
            GameCanvas.graphics.setColor(2404825);
            // maxHealth is a divisor below, so zero is replaced with 60 before the clip width is
            // computed.
            if (GameCanvas.maxHealth == 0) {
                GameCanvas.maxHealth = 60;
            }
            if (GameCanvas.hudSprite.animation == 27
                    || GameCanvas.hudSprite.animation == 28) {
                if (GameCanvas.hudSprite.frame == 1
                        && GameCanvas.hudSprite.frameTime == 0) {

                    GameCanvas.playTrack(14);
                }
                if (GameCanvas.hudSprite.isAnimationDone()) {
                    // Each finished 27 or 28 animation adds 20, capped at 100, and healthBarWidth grows
                    // only when the cap did not apply. 100 + 20 = 120 still fits in a byte, so the
                    // clamp sees it before any wrap.
                    if ((GameCanvas.maxHealth += 20) > 100) {
                        GameCanvas.maxHealth = 100;
                    } else {
                        GameCanvas.healthBarWidth += 20;
                    }
                    Actor.hitPoints[1] = GameCanvas.maxHealth;
                    // 27 settles on animation 13 and 28 on 14, matching what initHudSprites picks
                    // for maxHealth 80 and 100.
                    if (GameCanvas.hudSprite.animation == 27) {
                        GameCanvas.hudSprite.setAnimation(13);
                    } else {
                        GameCanvas.hudSprite.setAnimation(14);
                    }
                }
            }

            if (Actor.hitPoints[1] > GameCanvas.maxHealth) {
                Actor.hitPoints[1] = GameCanvas.maxHealth;
            }
            // The clip width shows only part of the segments. Example: hitPoints 60, maxHealth 60 and
            // healthBarWidth 60 give 60 + 3 - 2 = 61 pixels, enough for all three 18-pixel segments spaced
            // 19 apart (56 pixels).
            GameCanvas.graphics.setClip(45, 18, Actor.hitPoints[1] * GameCanvas.healthBarWidth
                    / GameCanvas.maxHealth + Actor.hitPoints[1] / 20 - 2, 5);
            for (int segment = 0; segment < 3 + GameCanvas.hudSprite.animation - 12; ++segment) {
                GameCanvas.graphics.fillRect(45 + segment * 19, 18, 18, 5);
            }
            GameCanvas.graphics.setClip(0, 0, 240, 320);
            GameCanvas.hudSprite.update();
            GameCanvas.hudSprite.draw();

            // The top bar is repainted only on request, and setting hudDirty again asks for
            // the next repaint.
            GameCanvas.hudDirty = false;
            GameCanvas.graphics.setClip(135, 0, 105, 38);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(135, 5, 105, 26);
            sprites[15].drawFrame(graphics, 94, 135, 19, 0, 0,
                    0);
            // Only the last digit of stepCount + levelStepCount is shown, so 23 shows " 3".
            GameCanvas.textRenderer.drawString(GameCanvas.graphics,
                    new StringBuffer().append(" ")
                            .append((stepCount + levelStepCount) % 10).toString(),
                    145, 19, 6);
        }
        // messageTicks counts down once per draw and clears the message at 0. A negative value is
        // never decremented, so the message stays until replaced.
        if (GameCanvas.message != null && GameCanvas.messageTicks != 0) {
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 275, 240, 45);
            GameCanvas.textRenderer.drawStringWrapped(GameCanvas.graphics,
                    GameCanvas.message, 120, 282, 17);
            if (GameCanvas.messageTicks > 0) {
                --GameCanvas.messageTicks;
            }
            if (GameCanvas.messageTicks == 0) {
                GameCanvas.message = null;
                GameCanvas.hudDirty = true;
            }
        }
        
        if (!GameCanvas.paused && GameCanvas.timerActive
		        && gameState != 14) {
        	
            GameCanvas.graphics.setClip(160, 5, 85, 26);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(160, 5, 85, 26);
            System.out.println(new StringBuffer().append("bfor  after executing in drawinterface")
            		.append((deadline-System.currentTimeMillis())/1000L).toString());
            System.out.println(new StringBuffer().append("leveltimer=============")
            		.append(deadline).toString());
            // Integer division truncates toward zero, so 0.9 s left and 0.9 s over both show 0.
            secondsLeft = (deadline-System.currentTimeMillis())/1000L;
            textRenderer.drawString(graphics,new StringBuffer().append(
                    GameCanvas.getString(languageIndex,
                            91)).append(": ").append(secondsLeft)
                    .toString(), 230, 19, Graphics.RIGHT | Graphics.VCENTER);
        }
    }
    
    /**
     * Each call adds one to levelStepCount. When the running total is a positive multiple of 10, the
     * flag-8 prompt (string 59) shows once, and on any other total the flag-4 prompt (string 58)
     * shows once. savedFlags is saved at byte 10, so each prompt stays shown-once after a save.
     */
    public static void tickAlchemicalStep() {
        System.out.println("DrawAlchemicalInterface(");
        GameCanvas.levelStepCount++;
        if ((GameCanvas.stepCount + GameCanvas.levelStepCount) % 10 == 0
                && GameCanvas.stepCount + GameCanvas.levelStepCount > 0) {
            if (isSavedFlagClear(8)) {
                setSavedFlag(8);
                if (loadDialog(0, languageIndex, 59, -1)) {
                    GameCanvas.changeScreen(21);
                }
            }
            if (maxHealth == 60) {
                System.out.println("init_hp if cond");
                hudSprite.setAnimation(27);
            } else if (maxHealth == 80) {
                hudSprite.setAnimation(28);
            }
        } else if (isSavedFlagClear(4)) {
            setSavedFlag(4);
            if (loadDialog(0, languageIndex, 58, -1)) {
                changeScreen(21);
            }
        }
        hudDirty = true;
    }

    // Draws the given tile range into the wrapping back buffer (13 x 16 tiles of 20 px).
    private static void drawTileRange(int x0, int y0, int x1, int y1) {
        for (int y = y0; y <= y1; y++) {
            int tileRow = y % 16;
            for (int x = x0; x <= x1; x++) {
                int tileCol = x % 13;
                // A level whose levelModes entry is 5 has no top layer. loadMapData and loadStage
                // never load its topTiles or topSprites, so this check must stay in step with
                // theirs.
                if (levelModes[levelIndex] != 5) {
                    // Both layers are indexed with mapCols, so the bottom layer must have the same
                    // width as the top one.
                    int idx = x + y * mapCols;
                    int yPix = tileRow * 20;
                    int xPix = tileCol * 20;
                    // Tile value 255 is empty and leaves the buffer untouched. The bottom layer is
                    // drawn second, so its pixels cover the top layer's in the same cell.
                    if ((topTiles[idx] & 0xff) != 255) {
                        int flags = 0;
                        int tile = topTiles[idx] & 0xff;
                        int attrBits;
                        // two attribute bits per tile, four tiles per byte
                        if ((attrBits = (topAttr[idx >> 2] & 0xff) >> (3 - (idx & 3) << 1) & 3) != 0) {
                            if ((attrBits & 1) != 0) {
                                flags = 1;
                            }
                            if ((attrBits & 2) != 0) {
                                flags |= 2;
                            }
                        }
                        topSprites.drawTile(backGraphics, tile, xPix, yPix, flags);
                    }
                }
                int idx = x + y * mapCols;
                int yPix = tileRow * 20;
                int xPix = tileCol * 20;
                if (idx < 0 || idx >= bottomTiles.length) {
                    System.out.println(new StringBuffer().append("invalid bottom map index : ").append(idx).toString());
                    gameState = 11;
                }
                if ((bottomTiles[idx] & 0xff) != 255) {
                    int flags = 0;
                    int tile = bottomTiles[idx] & 0xff;
                    int attrBits;
                    if ((attrBits = (bottomAttr[idx >> 2] & 0xff) >> (3 - (idx & 3) << 1) & 3) != 0) {
                        if ((attrBits & 1) != 0) {
                            flags = 1;
                        }
                        if ((attrBits & 2) != 0) {
                            flags |= 2;
                        }
                    }
                    bottomSprites.drawTile(backGraphics, tile, xPix, yPix, flags);
                }
            }
        }
    }

    /**
     * Clips to clipW x clipH at screen (x, y) and shifts the back buffer so its point (originX,
     * originY) lands on (x, y).
     */
    private static void drawBackBuffer(int originX, int originY, int clipW, int clipH, int x, int y) {
        setClipRect(x, y, clipW, clipH);
        graphics.drawImage(backBuffer, x - originX, y - originY, 0);
    }

    /**
     * Sends event 10 with the actor's position to every other type-1 actor whose mode is 0 or 1.
     * Always returns 0.
     */
    public static int notifyNearby(Actor actor) {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null && actors[i] != actor && actors[i].type == 1 && actors[i].mode <= 1) {
                actors[i].onEvent(10, actor.posX, actor.posY, actor);
            }
        }
        return 0;
    }

    /**
     * Slot -98 means the actor has no save record, so removeActor will not mark one. Freed holes
     * are reused last-freed first. When no hole is free and the list holds maxActors entries, the
     * actor is silently not added.
     */
    public static void addActor(Actor actor) {
        actor.slot = -98;
        if (freeCount > 0) {
            actors[freeSlots[--freeCount]] = actor;
            return;
        }
        if (actorCount >= maxActors) {
            return;
        }
        actors[actorCount++] = actor;
    }

    /**
     * Leaves a null hole and records it for reuse; actorCount never shrinks here. A saved actor
     * also gets its slot state set to -99. Only the first match is removed.
     */
    public static void removeActor(Actor actor) {
        if (actor == null) {
            return;
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == actor) {
                if (actor.slot != -98) {
                    slotStates[actor.slot] = -99;
                }
                actors[i].release();
                actors[i] = null;
                freeSlots[freeCount++] = i;
                return;
            }
        }
    }

    /**
     * The player is checked separately because loadLevel never puts it in the actor list. Returns
     * null when nothing matches.
     */
    public static Actor findActorById(int id) {
        if (player != null && player.id == id) {
            return player;
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null && actors[i].id == id) {
                return actors[i];
            }
        }
        return null;
    }

    // Each saved actor occupies 14 bytes.
    public static void saveActor(Actor actor, int slot) {
        levelData[slot * 14] = (byte) actor.status;
        levelData[slot * 14 + 1] = (byte) actor.subStatus;
        setShort(levelData, slot * 14 + 2, (short) actor.posX);
        setShort(levelData, slot * 14 + 4, (short) actor.posY);
        setInt(levelData, slot * 14 + 6, actor.counter);
        setInt(levelData, slot * 14 + 10, actor.flags);
    }

    /**
     * Each script record is a count byte followed by that many 16-bit little-endian params. The
     * high byte is not masked, so params are signed. At most 20 params fit, and params beyond
     * count keep values from earlier records.
     */
    private static void loadLevel(boolean keepState) {
        short[] params = new short[20];
        int pos = 0;
        Actor.resetAll();
        hitBoxCount = 0;
        hitBoxes = new int[10][];
        if (!keepState) {
            for (int i = 0; i < maxActors; i++) {
                slotStates[i] = 0;
            }
        }
        int actorIdx = 0;
        while (pos < levelScript.length) {
            byte count = levelScript[pos++];
            for (int i = 0; i < count; i++) {
                params[i] = (short) ((levelScript[pos++] & 0xff) + (levelScript[pos++] << 8));
            }
            Actor actor;
            if ((actor = new Actor(params)).type != 0) {
                // Save slots count only non-player actors, in script order. Slot numbers stay
                // stable as long as the script does not change.
                actor.slot = actorIdx++;
                if (!keepState) {
                    saveActor(actor, actorIdx - 1);
                } else {
                    // A saved first byte of -99 marks an actor that is gone. It is skipped before
                    // init and never registered.
                    if (levelData[(actorIdx - 1) * 14] == -99) {
                        continue;
                    }
                    int i = actorIdx - 1;
                    actor.status = levelData[i * 14];
                    actor.subStatus = levelData[i * 14 + 1];
                    actor.posX = getShort(levelData, i * 14 + 2);
                    actor.posY = getShort(levelData, i * 14 + 4);
                    actor.counter = getInt(levelData, i * 14 + 6);
                    actor.flags = getInt(levelData, i * 14 + 10);
                }
            }
            actor.init(params);
            // Only the first type-0 actor becomes the player. Later ones are initialised and then
            // dropped.
            if (actor.type == 0) {
                if (player == null) {
                    player = actor;
                }
                continue;
            }
            // Type 23 actors are initialised but never enter the actor list.
            if (actor.type != 23) {
                addActor(actor);
                // This assumes addActor appended at the end. That holds only while no hole is
                // free, as right after clearActors.
                actors[actorCount - 1].slot = actorIdx - 1;
            }
        }
        Actor.scoreLimit = levelScore;
    }

    private static void clearActors() {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                actors[i].release();
                actors[i] = null;
            }
        }
        actorCount = 0;
        // Resetting freeCount along with actorCount makes new actors fill the list from index 0
        // again.
        freeCount = 0;
        player = null;
        focus = null;
        activeZone = null;
        message = null;
        restoreTiles();
    }

    // Performs one step of level loading; returns true once all steps are done.
    private static boolean loadStage(int stage) {
        try {
            if (stage == 1) {
                loadStringTable(levelTextBank + levelIndex);
                return false;
            }
            if (stage == 2) {
                if (backBuffer == null) {
                    // 260 x 320 is the 13 x 16 grid of 20-pixel tiles that drawTileRange wraps
                    // over.
                    backBuffer = Image.createImage(260, 320);
                }
                if (backGraphics == null) {
                    backGraphics = backBuffer.getGraphics();
                }
                fullRedraw = true;
                return false;
            }
            if (stage == 3) {
                loadMapData(levelIndex);
                return false;
            }
            if (stage < 8) {
                int phase = stage - 4;
                if (phase == 0) {
                    // The resource opened in phase 0 stays open until phase 1 closes it, so phases
                    // 0 and 1 must run back to back. Each level has two sheet indices, bottom at 2
                    // * levelIndex and top just after.
                    openResource("/11");
                    bottomSprites = loadSpriteSheet(tileSheetEntries[levelIndex << 1]);
                } else if (phase == 1) {
                    if (levelModes[levelIndex] != 5) {
                        topSprites = loadSpriteSheet(tileSheetEntries[(levelIndex << 1) + 1]);
                    }
                    fullRedraw = true;
                    closeResource();
                } else if (phase == 2) {
                    byte sheetId = tileSheetPalettes[levelIndex << 1];
                    bottomSprites.loadFrames(sheetId);
                    bottomSprites.prepare(sheetId, 0, -1, -1);
                    bottomSprites.finishLoading();
                } else if (phase == 3) {
                    if (levelModes[levelIndex] != 5) {
                        byte sheetId = tileSheetPalettes[(levelIndex << 1) + 1];
                        topSprites.loadFrames(sheetId);
                        topSprites.prepare(sheetId, 0, -1, -1);
                        topSprites.finishLoading();
                    }
                    SpriteSheet.preloadCommon(1, 25);
                }
                System.gc();
                return false;
            }
            if (stage == 8) {
                openResource(mapNames[levelIndex]);
                levelScript = readEntry(0);
                byte[] data = readEntry(7);
                closeResource();
                int pos = 0;
                pos++;
                short count;
                // Splits the script table into blobs, skipping over each command's operands.
                scriptBlobs = new byte[count = (short) data[0]][][];
                scriptIds = new short[count];
                scriptOffsets = new int[count][];
                for (int blobIdx = 0; blobIdx < count; blobIdx++) {
                    scriptIds[blobIdx] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                    pos += 2;
                    byte sceneCount = data[pos++];
                    pos += 2;
                    scriptBlobs[blobIdx] = new byte[sceneCount][];
                    scriptOffsets[blobIdx] = new int[sceneCount];
                    for (int k = 0; k < sceneCount; k++) {
                        int start = pos;
                        byte kind = data[pos++];
                        pos++;
                        switch (kind) {
                            case 2:
                                pos += 2;
                                break;
                            case 3:
                                pos += 2;
                                break;
                            default:
                                break;
                        }
                        short n = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        pos += 2;
                        int startOff = pos;
                        for (int m = 0; m < n; m++) {
                            pos += 2;
                            byte cmdCount = data[pos++];
                            for (int j = 0; j < cmdCount; j++) {
                                byte cmd;
                                // cmd is a signed byte, so this branch covers only 100 to 127,
                                // with operand length from commandLength.
                                if ((cmd = data[pos++]) >= 100) {
                                    pos += commandLength(cmd);
                                } else {
                                    switch (cmd) {
                                        case 11:
                                        case 12:
                                        case 21:
                                        case 31:
                                        case 41:
                                            pos += 2;
                                            pos += 2;
                                            break;
                                        case 22:
                                        case 32:
                                        case 42:
                                            pos++;
                                            break;
                                        case 23:
                                        case 24:
                                        case 43:
                                        case 44:
                                            pos += 4;
                                            break;
                                        case 34:
                                        case 35:
                                        case 36:
                                            // Operand bytes: 34 takes 4, 35 takes 6, 36 takes 8.
                                            pos += ((cmd - 34) % 3 + 1 << 1) + 2;
                                            break;
                                        case 37:
                                        case 38:
                                        case 39:
                                            // Operand bytes: 37 takes 2, 38 takes 4, 39 takes 6.
                                            pos += (cmd - 34) % 3 + 1 << 1;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        int size = pos - start;
                        // blob followed by its 16-bit command offset
                        scriptBlobs[blobIdx][k] = new byte[size + 2];
                        scriptOffsets[blobIdx][k] = startOff - start;
                        System.arraycopy(data, start, scriptBlobs[blobIdx][k], 0, size);
                        scriptBlobs[blobIdx][k][size] = (byte) scriptOffsets[blobIdx][k];
                        scriptBlobs[blobIdx][k][size + 1] = (byte) (scriptOffsets[blobIdx][k] >> 8);
                    }
                }
                scriptFlags = new short[count];
                initScriptOffsets();
                return false;
            }
            if (stage == 9) {
                // This resource stays open across stages 10 to 61 and is closed at stage 62.
                openResource("/2");
                for (int i = 0; i < 52; i++) {
                    neededSheets[i] = 0;
                }
                for (int i = 0; i < 11; i++) {
                    neededType3Sheets[i] = 0;
                }
                for (int i = 0; i < 11; i++) {
                    neededType4Sheets[i] = 0;
                }
                for (int i = 0; i < 3; i++) {
                    neededType17Sheets[i] = 0;
                }
                short[] params = new short[20];
                int i = 0;
                // Marks which sprite sets the level's actors need.
                while (i < levelScript.length) {
                    byte count = levelScript[i++];
                    for (int j = 0; j < count; j++) {
                        params[j] = (short) ((levelScript[i++] & 0xff) + (levelScript[i++] << 8));
                    }
                    // Types 3, 4 and 17 also pick a variant with params[11], which must be below
                    // 11, 11 and 3 respectively.
                    if (params[0] < Actor.spriteOfType.length && Actor.spriteOfType[params[0]] != -1) {
                        neededSheets[Actor.spriteOfType[params[0]]] = 1;
                    }
                    if (params[0] == 3) {
                        neededType3Sheets[params[11]] = 1;
                    }
                    if (params[0] == 4) {
                        neededType4Sheets[params[11]] = 1;
                    }
                    if (params[0] == 17) {
                        neededType17Sheets[params[11]] = 1;
                    }
                }
                if (sprites[51] == null) {
                    sprites[51] = loadSpriteSheet(51);
                    sprites[51].prepare(0, 0, -1, -1);
                }
                return false;
            }
            if (stage < 62) {
                // Stages 10 to 61 each handle one of the 52 sprite sets, only if the script needs
                // it. Sets 0, 3, 4 and 17 are loaded without setFrame(0). Set 0 is prepared at
                // stage 63.
                int slot = stage - 10;
                if (neededSheets[slot] == 1) {
                    sprites[slot] = loadSpriteSheet(slot);
                    if (slot != 4 && slot != 3 && slot != 17 && slot != 0) {
                        sprites[slot].setFrame(0);
                        return false;
                    }
                }
                return false;
            }
            if (stage == 62) {
                for (int i = 0; i < 11; i++) {
                    if (neededType3Sheets[i] == 1) {
                        // Variant sheets are numbered 22 to 32 for type 3, 33 to 43 for type 4,
                        // and 44 to 46 for type 17.
                        SpriteSheet.type3Sprites[i] = loadSpriteSheet(i + 22);
                        SpriteSheet.type3Sprites[i].setFrame(0);
                    }
                }
                for (int i = 0; i < 11; i++) {
                    if (neededType4Sheets[i] == 1) {
                        SpriteSheet.type4Sprites[i] = loadSpriteSheet(i + 33);
                        SpriteSheet.type4Sprites[i].setFrame(0);
                    }
                }
                for (int i = 0; i < 3; i++) {
                    if (neededType17Sheets[i] == 1) {
                        SpriteSheet.type17Sprites[i] = loadSpriteSheet(i + 44);
                        SpriteSheet.type17Sprites[i].setFrame(0);
                    }
                }
                sprites[6] = loadSpriteSheet(6);
                sprites[12] = loadSpriteSheet(12);
                sprites[6].setFrame(0);
                sprites[12].setFrame(0);
                SpriteSheet.preloadCommon(0, 60);
                closeResource();
                return false;
            }
            if (stage == 63) {
                if (sprites[0] != null) {
                    sprites[0].prepare(0, 0, -1, -1);
                    sprites[0].finishLoading();
                }
                return false;
            }
            if (stage == 64 || stage == 65) {
                return false;
            }
            if (stage == 66) {
                loadLevel(false);
                return false;
            }
            if (stage <= 66) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private static void unloadLevel() {
        clearActors();
        levelScript = null;
        backGraphics = null;
        backBuffer = null;
        Actor.resetAll();
        scriptBlobs = null;
        scriptIds = null;
        scriptFlags = null;
        scriptOffsets = null;
        System.gc();
        releaseMapData();
        bottomSprites = null;
        topSprites = null;
        for (int i = 0; i < SpriteSheet.cache[3].length; i++) {
            SpriteSheet.cache[3][i] = null;
        }
        for (int i = 0; i < SpriteSheet.cache[2].length; i++) {
            SpriteSheet.cache[2][i] = null;
        }
        if (boss != null) {
            boss.sprite = null;
            boss = null;
        }
        if (hudSprite != null) {
            hudSprite.sprite = null;
            hudSprite = null;
        }
        for (int i = 0; i < 52; i++) {
            // Sprite sets 14, 15 and 49 are kept across levels; all others are dropped.
            if (sprites[i] != null && i != 15 && i != 14 && i != 49) {
                sprites[i] = null;
            }
        }
        for (int i = 0; i < maxActors; i++) {
            if (drawList[i] != null) {
                drawList[i].sprite = null;
                drawList[i] = null;
            }
        }
        // Text rows below levelTextBank survive unloading. loadStringTable fills rows from levelTextBank onward for
        // the level.
        for (int index = levelTextBank; index < 45; index++) {
            textTable[index] = null;
        }
        if (focusActor != null) {
            focusActor.sprite = null;
        }
        focusActor = null;
        overlay = null;
        for (int i = 0; i < 11; i++) {
            SpriteSheet.type3Sprites[i] = null;
        }
        for (int i = 0; i < 11; i++) {
            SpriteSheet.type4Sprites[i] = null;
        }
        for (int i = 0; i < 3; i++) {
            SpriteSheet.type17Sprites[i] = null;
        }
        hitBoxCount = 0;
        hitBoxes = null;
        SpriteSheet.clearCache(0);
        SpriteSheet.clearCache(1);
        System.gc();
    }

    private static void startLevel(boolean keepState) {
        stopTrack();
        clearActors();
        loadLevel(keepState);
        if (!keepState) {
            releaseMapData();
            System.gc();
            try {
                loadMapData(levelIndex);
            } catch (Exception ex) {}
        }
        for (int i = 0; i < SpriteSheet.cache[0].length; i++) {
            SpriteSheet.cache[0][i] = null;
        }
        if (keepState) {
            incrementCounter(1);
            short saved;
            // A non-zero value here means a saved player state exists. stats[2] is stored in
            // thousands, so a stored 7 restores 7000.
            if ((saved = getShort(saveData, 15)) != 0) {
                // The player must exist here, so the level script must contain a type-0 actor.
                player.posX = getShort(saveData, 16);
                player.posY = getShort(saveData, 18);
                player.flipped = getShort(saveData, 20) == 1;
                Actor.progress = getShort(saveData, 22);
                Actor.itemCount = getShort(saveData, 24);
                stats[0] = getShort(saveData, 32);
                stats[3] = getShort(saveData, 34);
                stats[2] = getShort(saveData, 36) * 1000;
                maxHealth = (byte) getShort(saveData, 26);
                healthBarWidth = (byte) getShort(saveData, 28);
                stepCount = (byte) getShort(saveData, 30);
                if (boss != null) {
                    // A boss with status 20 gets 125 hp and a limit of 350. Any other boss gets
                    // 100 and 280.
                    if (boss.status == 20) {
                        bossHp = 125;
                        Actor.scoreLimit = 350;
                        levelScore = 350;
                    } else {
                        bossHp = 100;
                        Actor.scoreLimit = 280;
                        levelScore = 280;
                    }
                }
            } else {
                resetCounters();
                applyItemEffects(levelIndex);
                maxHealth = startMaxHealth;
                healthBarWidth = startHealthBarWidth;
                stepCount = startStepCount;
                boss = null;
            }
        } else {
            resetCounters();
            applyItemEffects(levelIndex);
            // Clearing the marker makes a later resumed start fall back to defaults rather than
            // old saved values.
            setShort(saveData, 15, (short) 0);
            maxHealth = startMaxHealth;
            healthBarWidth = startHealthBarWidth;
            stepCount = startStepCount;
            boss = null;
        }
        Actor.bonusValues[1] = maxHealth;
        initScriptOffsets();
        resetScrolling();
        initHudSprites();
        levelFlags = 0;
        Actor.levelParam = Actor.levelParams[difficulty];
        Actor.levelVariant = Actor.levelVariants[difficulty];
        System.out.println("setGameState(LEVEL);");
        changeScreen(8);
        hudDirty = true;
        playStageMusic();
        // Only a resumed start whose secondary actor is missing or in status 6 keeps timing.
        // Otherwise deadline is -1.
        if (keepState && (secondary == null || secondary.status == 6)) {
            deadline = timeLimitMs + System.currentTimeMillis();
        } else {
            timerActive = false;
            deadline = -1L;
        }
        lastKey = 0;
        pendingAction = 0;
        Actor.selectedIndex = -1;
        if (!keepState) {
            levelStepCount = 0;
            checkpointStepCount = 0;
            return;
        }
        levelStepCount = checkpointStepCount;
    }

    // Reads a map layer and the following entry's width and height.
    private static byte[] readMapBlock(int i) throws IOException {
        byte[] data = readEntry(i);
        seekEntry(i + 1);
        mapWidth = readShort();
        mapHeight = readShort();
        return data;
    }

    private static void loadMapData(int i) throws IOException {
        if (levelModes[i] != 5) {
            openResource(tileSetNames[i]);
            topTiles = readMapBlock(8);
            topAttr = readEntry(10);
            // The top layer's size sets mapCols, and levelWidth takes the same width. Without a top
            // layer the collision map's size is used.
            mapCols = mapWidth;
            mapRows = mapHeight;
            levelWidth = mapWidth;
            closeResource();
        }
        openResource(mapNames[i]);
        collisionMap = readMapBlock(1);
        if (levelModes[i] == 5) {
            mapCols = mapWidth;
            mapRows = mapHeight;
        }
        bottomTiles = readMapBlock(4);
        bottomAttr = readEntry(6);
        // The pixel size follows the bottom layer, the last block read.
        pixelWidth = mapWidth * 20;
        pixelHeight = mapHeight * 20;
        closeResource();
        for (int j = 0; j < collisionMap.length; j++) {
            // Collision bytes of -1 are stored as 0.
            if (collisionMap[j] == -1) {
                collisionMap[j] = 0;
            }
        }
        undoTop = -1;
    }

    private static void releaseMapData() {
        bottomTiles = null;
        bottomAttr = null;
        collisionMap = null;
        topTiles = null;
        topAttr = null;
    }

    /**
     * Anything outside the map, including above it, reads as 20. mapWidth is the last block's
     * width, so the collision map must share the bottom layer's size.
     */
    public static int getTile(int x, int y) {
        if (x >= 0 && x < mapWidth && y < mapHeight) {
            if (y < 0) {
                return 20;
            }
            return collisionMap[x + y * mapWidth];
        }
        return 20;
    }

    /**
     * Writes outside the map are ignored.
     */
    public static void setTile(int x, int y, int value) {
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            collisionMap[x + y * mapWidth] = (byte) value;
            return;
        }
    }

    // Table lookup with 256 steps per full circle.
    public static int sin(int angle) {
        for (; angle < 0; angle += 360) {}
        return sineTable[(angle % 360 << 8) / 360];
    }

    /**
     * For example, cos(0) is sin(90), entry 64.
     */
    public static int cos(int angle) {
        return sin(90 - angle);
    }

    /**
     * For max greater than min the result runs from min to max - 1: (3, 7) gives 3 to 6. Equal
     * bounds return max.
     */
    public static int randomRange(int min, int max) {
        if (max != min) {
            int nextInt;
            if ((nextInt = random.nextInt()) < 0) {
                nextInt = -nextInt;
            }
            return min + nextInt % (max - min);
        }
        return max;
    }

    // Fast approximation of the length of the vector (dx, dy).
    public static int distance(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int min = dx > dy ? dy : dx;
        // Gives roughly max + 0.375 * min, which never falls below the true length. Example: (100,
        // 100) gives 200 - 50 - 25 + 12 = 137 against a true 141. A purely horizontal or vertical
        // vector is exact.
        return dx + dy - (min >> 1) - (min >> 2) + (min >> 3);
    }

    // Maps the slope of (dx, dy) to one of seven directions, 0 (up) to 6 (down).
    public static int direction(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dx == 0) {
            if (dy > 0) {
                return 6;
            }
            return 0;
        }
        if (dy == 0) {
            return 3;
        }
        int slope;
        // Slope is |dy / dx| scaled by 256. The limits 90, 215 and 443 sit near the tangents of
        // 20, 40 and 60 degrees from horizontal. The sign of dx is dropped, so left and right give
        // the same direction.
        if ((slope = (dy << 8) / dx) < 0) {
            slope = -slope;
        }
        if (slope <= 90) {
            return 3;
        }
        if (slope <= 215) {
            if (dy > 0) {
                return 4;
            }
            return 2;
        }
        if (slope <= 443) {
            if (dy > 0) {
                return 5;
            }
            return 1;
        }
        if (dy > 0) {
            return 6;
        }
        return 0;
    }

    private static SpriteSheet loadSpriteSheet(int entry) throws IOException {
        SpriteSheet sheet = new SpriteSheet();
        sheet.load(readEntry(entry), 0, entry);
        return sheet;
    }

    public static SpriteSheet getSpriteSheet(int index) {
        return sprites[index];
    }

    // Loads a string table: a little-endian count followed by the offsets of each string.
    private static void loadStringTable(int table) throws IOException {
        // The table index is also the entry index inside the packed resource "/10".
        openResource("/10");
        stringData[table] = readEntry(table);
        closeResource();
        byte[] data = stringData[table];
        int count = (data[3] & 0xff) << 24 | (data[2] & 0xff) << 16 | (data[1] & 0xff) << 8 | data[0] & 0xff;
        // Has one slot more than there are strings, so string i spans slots i to i + 1.
        stringOffsets[table] = new short[count + 1];
        int pos = 4;
        // String bytes follow the 4-byte count and one 4-byte offset per string. Each offset is
        // added to this base and marks where that string ends. Example: a count of 2 gives a base
        // of 12.
        int base = 4 + (count << 2);
        stringOffsets[table][0] = (short) base;
        for (int i = 0; i < count; i++) {
            stringOffsets[table][i + 1] = (short) (base + ((data[pos + 3] & 0xff) << 24 | (data[pos + 2] & 0xff) << 16
                    | (data[pos + 1] & 0xff) << 8 | data[pos] & 0xff));
            pos += 4;
        }
    }

    static String getString(int table, int id) {
        // Gives "" for an id out of range, an empty string or a decoding failure, and never null.
        if (id >= 0 && id + 1 < stringOffsets[table].length) {
            int length;
            if ((length = (stringOffsets[table][id + 1] & 0xffff) - (stringOffsets[table][id] & 0xffff)) == 0) {
                return "";
            }
            try {
                return new String(stringData[table], stringOffsets[table][id], length, "UTF-8");
            } catch (Exception ex) {
                return "";
            }
        }
        return "";
    }

    static int setByte(byte[] buffer, int offset, int value) {
        if (offset == 46) {
            System.out.println("mem_setbyte is workin");
        }
        buffer[offset++] = (byte) value;
        return offset;
    }

    /**
     * Writes little-endian, low byte first, and returns the offset just past the written bytes.
     */
    static int setShort(byte[] buffer, int offset, short value) {
        buffer[offset++] = (byte) value;
        buffer[offset++] = (byte) (value >>> 8);
        return offset;
    }

    private static int setInt(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) value;
        buffer[offset++] = (byte) (value >>> 8);
        buffer[offset++] = (byte) (value >>> 16);
        buffer[offset++] = (byte) (value >>> 24);
        return offset;
    }

    static byte getByte(byte[] buffer, int offset) {
        return buffer[offset];
    }

    private static short getShort(byte[] buffer, int offset) {
        // The cast sign-extends, so values above 32767 come back negative.
        return (short) (buffer[offset++] & 0xff | (buffer[offset] & 0xff) << 8);
    }

    private static int getInt(byte[] buffer, int offset) {
        return buffer[offset++] & 0xff | (buffer[offset++] & 0xff) << 8 | (buffer[offset++] & 0xff) << 16
                | (buffer[offset] & 0xff) << 24;
    }

    // Opens a packed resource: header holds the entry count, the chunk count and the first entry of each chunk.
    private static void openResource(String name) throws IOException {
        // Reopening the same name is a no-op that keeps the stream position and loaded offsets.
        if (resourceName != null && name.compareTo(resourceName) == 0) {
            return;
        }
        if (resourceStream != null) {
            closeResource();
        }
        resourceName = name;
        resourceStream = name.getClass().getResourceAsStream(resourceName);
        entryCount = (short) readShort();
        // Entries of chunk 0 live in the named file. Chunk k lives in the file named with "." and
        // k appended.
        chunkStarts = new short[chunkCount = (short) readShort()];
        for (int i = 0; i < chunkCount; i++) {
            chunkStarts[i] = (short) readShort();
        }
        currentChunk = 0;
        readChunkOffsets();
    }

    private static void readChunkOffsets() throws IOException {
        int entries;
        if (currentChunk == chunkCount - 1) {
            entries = entryCount - chunkStarts[currentChunk];
        } else {
            entries = chunkStarts[currentChunk + 1] - chunkStarts[currentChunk];
        }
        // Holds one offset more than there are entries, so the last entry's end is known. The last
        // chunk runs up to entryCount.
        chunkOffsets = new int[entries + 1];
        for (int i = 0; i < entries + 1; i++) {
            chunkOffsets[i] = readInt();
        }
    }

    private static void closeResource() throws IOException {
        if (resourceStream != null) {
            resourceStream.close();
            resourceStream = null;
        }
        // resourceName is kept, so seekEntry can reopen the same file after this.
        streamPosition = 0;
        System.gc();
    }

    // Positions the stream at the given entry, reopening the right chunk file if needed; returns the entry's size.
    private static int seekEntry(int entry) throws IOException {
        int chunk;
        // Picks the last chunk whose first entry is not after the requested entry. Example: chunk
        // starts {0, 40, 80} and entry 55 give chunk 1.
        for (chunk = chunkCount - 1; chunk >= 0 && chunkStarts[chunk] > entry; chunk--) {}
        if (currentChunk != chunk) {
            currentChunk = chunk;
            closeResource();
            if (currentChunk == 0) {
                resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
                // The header is read again rather than skipped so that streamPosition counts it.
                // Entry offsets are positions within the file, counted from its first byte.
                readShort();
                readShort();
                for (int i = 0; i < chunkCount; i++) {
                    readShort();
                }
            } else {
                resourceStream = resourceName.getClass().getResourceAsStream(resourceName + "." + currentChunk);
            }
            readChunkOffsets();
        } else if (resourceStream == null) {
            if (currentChunk == 0) {
                resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
            } else {
                resourceStream = resourceName.getClass().getResourceAsStream(resourceName + "." + currentChunk);
            }
        }
        int index = entry - chunkStarts[currentChunk];
        int start = chunkOffsets[index];
        // Each entry begins with one byte that is read and dropped before returning, so the size
        // excludes it. Example: offsets 100 and 110 give a 9-byte entry starting at 101.
        int size = chunkOffsets[index + 1] - chunkOffsets[index] - 1;
        int target = start;
        if (streamPosition != target) {
            // The stream only moves forward, so a target behind the current position means
            // reopening the file and skipping from byte 0.
            if (streamPosition > target) {
                closeResource();
                if (currentChunk == 0) {
                    resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
                } else {
                    resourceStream = resourceName.getClass()
                            .getResourceAsStream(resourceName + "." + currentChunk);
                }
            } else {
                target -= streamPosition;
            }
            skip(target);
        }
        readByte();
        return size;
    }

    private static byte[] readEntry(int entry) throws IOException {
        int size;
        // Gives null when the stored offsets give a negative size.
        if ((size = seekEntry(entry)) < 0) {
            return null;
        }
        byte[] data;
        readFully(data = new byte[size], 0, data.length);
        return data;
    }

    private static void skip(int count) throws IOException {
        if (count == 0) {
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        for (; count > 256; count -= 256) {
            // Skips through readFully so streamPosition stays in step with the bytes consumed.
            readFully(skipBuffer, 0, 256);
        }
        if (count > 0) {
            readFully(skipBuffer, 0, count);
        }
    }

    private static int readByte() throws IOException {
        int read;
        if ((read = resourceStream.read()) >= 0) {
            // Counts only bytes actually read, so end of stream leaves the position unchanged.
            streamPosition++;
        }
        return read;
    }

    private static int readShort() throws IOException {
        return readByte() & 0xff | (readByte() & 0xff) << 8;
    }

    private static int readInt() throws IOException {
        return readByte() & 0xff | (readByte() & 0xff) << 8 | ((readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
    }

    private static int readFully(byte[] buffer, int offset, int length) throws IOException {
        int done = 0;
        int remaining = length;
        while (remaining > 0) {
            int read = resourceStream.read(buffer, done, remaining);
            remaining -= read;
            done += read;
        }
        streamPosition += length;
        return length;
    }

    private static String getMenuString(int menu, int item) {
        return getString(languageIndex, menuItems[menu][item]);
    }

    private static void drawBackground(int y) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
        if (y == 0 && gameState != 12 && gameState != 13 && gameState != 14) {
            if (cachedOverlay == null) {
                loadLogoImage();
            }
            if (y > 320) {
                graphics.drawImage(backgroundImage, 0, 0, 0);
                y -= 320;
            }
            // Anchor 17 is HCENTER | TOP, so the logo is centred on x = 120.
            graphics.drawImage(cachedOverlay, 120, y - 15, 17);
        }
    }

    // Draws the frame behind a menu; menu 999 is the confirmation box with two buttons.
    private static void drawMenuFrame(int menu, int y, int extra) {
        // Menus outside 0 to 8 draw nothing unless they are 999.
        if (menu != 0 && menu != 1 && menu != 2 && menu != 3 && menu != 4 && menu != 5 && menu != 7 && menu != 6
                && menu != 8) {
            if (menu == 999) {
                int top = y - 52;
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.fillRoundRect(24, top - 6, 190, 225, 10, 10);
                graphics.setColor(8421504);
                graphics.drawRoundRect(24, top - 6, 191, 226, 10, 10);
                graphics.setColor(8421504);
                graphics.drawRect(30, top, 179, 214);
                graphics.fillRect(30, top, 179, 214);
                graphics.setColor(11534336);
                graphics.drawRect(30, top, 179, 27);
                graphics.fillRect(30, top, 179, 27);
                sprites[49].drawFrame(graphics, 0, 120, top, 0, 0, 0);
                buttons[2].posX = 30;
                buttons[2].posY = 180;
                if (isLastTouchAt(15, 160, 15, 40)) {
                    buttons[2].setAnimation(7);
                } else {
                    buttons[2].setAnimation(3);
                }
                buttons[2].update();
                buttons[2].draw();
                buttons[3].posX = 210;
                buttons[3].posY = 180;
                if (isLastTouchAt(210, 160, 15, 40)) {
                    buttons[3].setAnimation(8);
                } else {
                    buttons[3].setAnimation(4);
                }
                buttons[3].update();
                buttons[3].draw();
            }
            return;
        }
        int header = 52;
        // Menus 5 and 7 grow their header by the caller's extra height plus 27.
        if (menu == 5 || menu == 7) {
            header = 52 + (extra + 27);
        }
        int top = y - header;
        int itemCount = menuItems[menu].length;
        if (menu == 2) {
            itemCount = visibleCount;
        }
        // Menus 0 and 3 show at most five items and scroll the rest. hasScrollbar is reset on every
        // call for any menu from 0 to 8.
        if (menuItems[menu].length > 5 && (menu == 0 || menu == 3)) {
            itemCount = 5;
            hasScrollbar = true;
        } else {
            hasScrollbar = false;
        }
        // Each item takes 28 pixels. Example: three items with the 52-pixel header give 3 * 28 +
        // 52 - 13 = 123, plus 30 when the menu scrolls.
        int height = itemCount * 28 + header - 13;
        if (hasScrollbar) {
            height += 30;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.fillRoundRect(34, top - 6, 170, height - 1 + 11 + 6, 10, 10);
        graphics.setColor(8421504);
        graphics.drawRoundRect(34, top - 6, 171, height - 1 + 12 + 6, 10, 10);
        graphics.setColor(8421504);
        graphics.drawRect(39, top - 1, 161, height - 1 + 1 + 6);
        graphics.fillRect(39, top - 1, 161, height - 1 + 1 + 6);
        sprites[49].drawFrame(graphics, 0, 120, top, 0, 0, 0);
    }

    private static void drawMenu(int menu, int x, int y) {
        drawMenuFrame(menu, y, 0);
        drawMenuItems(menu, 120, y);
    }

    // Draws text clipped to the given width; scrolls it when requested, else shortens it with "...".
    private static void drawText(Graphics target, String text, SpriteSheet font, int x, int y, int width,
            int height, boolean scroll, int item, boolean highlighted) {
        graphics.setClip(x, 0, width, 320);
        int textWidth = font.stringWidth(text);
        if (scroll) {
            if (textWidth > width) {
                // scrollOffset is shared by every scrolling text and moves one pixel per call.
                // After passing the text's width it restarts at -width, so the text comes back in
                // from the right edge.
                if (++scrollOffset > textWidth) {
                    scrollOffset = -width;
                }
            } else {
                scrollOffset = 0;
            }
            font.drawString(target, text, x - scrollOffset, y, 6);
        } else {
            if (textWidth > width) {
                int space;
                int cut = space = text.indexOf(32);
                if (space < 0) {
                    cut = 10;
                }
                // Cuts at the last space before index 10, or at the first space if none comes
                // earlier. With no space at all, the cut comes after ten characters. Example:
                // "Start new game now" becomes "Start new...".
                for (; space != -1 && space < 10; space = text.indexOf(32, space + 1)) {
                    cut = space;
                }
                text = text.substring(0, cut) + "...";
            }
            font.drawString(target, text, x, y, 6);
            if (highlighted) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(8684676);
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }

    private static void drawMenuItems(int menu, int x, int y)
    {
        // The 15-pixel shift lines drawing up with the button sprite origins.
        x -= 15;
        y -= 15;
        // prevMenuIndex stays -1 for menus other than 0 to 4. A nonzero value is normalised to 1.
        if(menu == 0 || menu == 1 || menu == 3 || menu == 2 || menu == 4)
        {
            if(prevMenuIndex != 0)
                prevMenuIndex = 1;
        } else
        {
            prevMenuIndex = -1;
        }
        if(menu == 2)
        {
            textRenderer.setPalette(1);
            textRenderer.drawString(graphics, getString(languageIndex, 3), 120, y - 20 - 10, 17);
            textRenderer.setPalette(0);
            // The level list shows the rows of the current level group, cut at levelCount. For
            // example, with offsets 0, 10, 20, index 0 and levelCount 15, the check is 14 >= 10, so
            // 10 rows show.
            int levelEnd = levelCount - 1 >= levelOffsets[levelOffsetIndex + 1] ? levelOffsets[levelOffsetIndex + 1] : levelCount;
            int shown = 0;
            for(int row = 0; row < levelEnd - levelOffsets[levelOffsetIndex]; row++)
            {
                // Rows above the visible window draw nothing and shift the rest up by one row
                // height of 29.
                if(cursor - row > visibleCount - 1)
                {
                    y -= 29;
                } else
                {
                    shown++;
                    // At most visibleCount rows are drawn.
                    if(shown > visibleCount)
                        continue;
                    int rowY = y + row * 29;
                    if(cursor == row)
                    {
                        buttons[0].posX = 50;
                        buttons[0].posY = rowY - 4;
                        buttons[0].setAnimation(0);
                        buttons[1].posX = 120;
                        buttons[1].posY = rowY - 7;
                        buttons[1].draw();
                        buttons[1].update();
                        buttons[0].draw();
                        buttons[0].update();
                        sprites[49].drawFrame(graphics, row + 18, 80, rowY - 7 + 6, 0, 0, 0);
                    } else
                    {
                        sprites[49].drawFrame(graphics, 3, 120, rowY - 7, 0, 0, 0);
                        sprites[49].drawFrame(graphics, row + 9, 80, rowY - 7 + 6, 0, 0, 0);
                    }
                    String label = (new StringBuffer()).append(getMenuString(2, 0)).append(" ").append(row + levelOffsets[levelOffsetIndex] + 1).toString();
                    textRenderer.setPalette(cursor != row ? 0 : 2);
                    textRenderer.drawString(graphics, label, 110, rowY + 6, 6);
                    // scroll arrows
                    if(cursor > visibleCount - 1)
                    {
                        sprites[15].drawFrame(graphics, 42, animTick % sprites[15].getAnimFrameCount(42), 170, 125, 0, 0, 0);
                    }
                    if(levelEnd - levelOffsets[levelOffsetIndex] > visibleCount)
                    {
                        sprites[15].drawFrame(graphics, 43, animTick % sprites[15].getAnimFrameCount(43), 170, 125 + 29 * (visibleCount - 1), 0, 0, 0);
                    }
                    // Each row's touch area is 152 by 28 starting at x 44. Touch over a row moves
                    // the cursor there, and a completed touch confirms it through key flag 32.
                    if(isLastTouchAt(44, rowY - 7, 152, 28) && cursor != row)
                    {
                        cursor = row;
                        redrawNeeded = true;
                    }
                    if(isTouchedAt(44, rowY - 7, 152, 28))
                    {
                        applyKeyFlags(32);
                        redrawNeeded = true;
                    }
                }
            }

        } else
        {
            int titleId = -1;
            switch(menu)
            {
            case 0: // '\0'
                titleId = 0;
                break;

            case 1: // '\001'
                titleId = 78;
                break;

            case 3: // '\003'
                titleId = 0;
                break;

            case 6: // '\006'
                titleId = 4;
                break;

            case 8: // '\b'
                titleId = -1;
                break;

            default:
                break;
            }
            if(titleId != -1)
            {
                textRenderer.setPalette(1);
                textRenderer.drawString(graphics, getString(languageIndex, titleId), 120, y - 20 - 10, 17);
                textRenderer.setPalette(0);
            }
            int drawn = 0;
            if(hasScrollbar)
            {
                y += 15;
                if(isLastTouchAt(95, (y - 7 + 145) + 5, 50, 15))
                {
                    playTrack(19);
                    System.out.println("scrooling menu");
                    sprites[49].drawFrame(graphics, 10, 0, 120, y + 145, 0, 0, 0);
                } else
                {
                    sprites[49].drawFrame(graphics, 6, 0, 120, y + 145, 0, 0, 0);
                }
                if(isLastTouchAt(95, (y - 7 - 15) - 5, 50, 15))
                {
                    playTrack(19);
                    System.out.println("scrooling menu else");
                    sprites[49].drawFrame(graphics, 9, 0, 120, y - 15, 0, 0, 0);
                } else
                {
                    sprites[49].drawFrame(graphics, 5, 0, 120, y - 15, 0, 0, 0);
                }
                if(isTouchedAt(95, (y - 7 + 145) + 5, 50, 15))
                {
                    playTrack(19);
                    if(cursor + 1 >= menuScrollTop + 5)
                        menuScrollTop = ++menuScrollTop % ((menuItems[menu].length - 5) + 1);
                    cursor = ++cursor % menuItems[menu].length;
                }
                if(isTouchedAt(95, (y - 7 - 15) - 5, 50, 15))
                {
                    playTrack(19);
                    // This is the same upward scroll and wrap as moveSelection, driven by the
                    // upper arrow's touch area.
                    if(cursor <= menuScrollTop && --menuScrollTop < 0)
                        menuScrollTop = menuItems[menu].length - 5;
                    cursor = (menuItems[menu].length + --cursor) % menuItems[menu].length;
                }
            } else
            {
                menuScrollTop = 0;
            }
            // Only menus 0 and 3 scroll, showing up to five rows from menuScrollTop. Other menus reset
            // menuScrollTop and draw every item.
            int end = menuScrollTop + (menuItems[menu].length > 5 ? 5 : menuItems[menu].length);
            if(menu != 0 && menu != 3)
            {
                menuScrollTop = 0;
                end = menuItems[menu].length;
            }
            for(int item = menuScrollTop; item < end; item++)
            {
                int itemY = y;
                if(menu == 7)
                    itemY += drawn * 29 + 13;
                else
                    itemY += drawn * 29;
                if(cursor == item)
                {
                    buttons[0].posX = 50;
                    buttons[0].posY = itemY - 3;
                    buttons[0].setAnimation(0);
                    buttons[1].posX = 120;
                    buttons[1].posY = itemY - 7;
                    buttons[1].draw();
                    buttons[1].update();
                    buttons[0].draw();
                    buttons[0].update();
                    sprites[49].drawFrame(graphics, item + 18, 70, itemY - 7 + 6, 0, 0, 0);
                } else
                {
                    sprites[49].drawFrame(graphics, 3, 120, itemY - 7, 0, 0, 0);
                    sprites[49].drawFrame(graphics, item + 9, 70, itemY - 7 + 6, 0, 0, 0);
                }
                String label = getMenuString(menu, item);
                textRenderer.setPalette(cursor != item ? 0 : 2);
                switch(menuItems[menu][item])
                {
                default:
                    break;

                case 23: // '\027'
                    label += ": ";
                    label += soundOn ? getString(languageIndex, 21) : getString(languageIndex, 22);
                    break;

                case 110: // 'n'
                    label += ": ";
                    label += controlMode != 1 ? getString(languageIndex, 112) : getString(languageIndex, 111);
                    break;
                }
                int textX = x;

                if(menu == 0 || menu == 1 || menu == 3 || menu == 6 || menu == 7)
                    textX = x - 18;

                if((Igp.isAvailable() || adAvailable) && menuItems[menu][item] == 45)
                {
                    System.out.println((new StringBuffer()).append("Estoy en if IGP:avabiable!!!!!").append(Igp.isAvailable()).toString());
                    textRenderer.setPalette(cursor != item ? 1 : 2);
                    if(isSavedFlagClear(16) && animTick % 10 < 5)
                    {
                        sprites[15].drawFrame(graphics, 77, 195, (itemY + 6) - 4, 0, 0, 0);
                    }
                }
                if(menuItems[menu][item] == 45)
                    drawText(graphics, label, textRenderer, textX, itemY + 6, 106, 320, cursor == item, 6, true);
                else
                if(menuItems[menu][item] == 110)
                {
                    drawText(graphics, label, textRenderer, textX, itemY + 6, 91, 320, cursor == item, 6, false);
                } else
                {
                    drawText(graphics, label, textRenderer, textX, itemY + 6, 106, 320, cursor == item, 6, false);
                }
                drawn++;
                if(isLastTouchAt(44, itemY - 7, 152, 28))
                {
                    // this entry stays locked until level 2 is reached
                    if(menuId == 4 && item == 2 && difficulty < 2)
                        continue;
                    if(cursor != item)
                    {
                        cursor = item;
                        redrawNeeded = true;
                    }
                }
                if(isTouchedAt(44, itemY - 7, 152, 28))
                {
                    if(menuId == 4)
                    {
                        if(item != 2 || difficulty == 2)
                            applyKeyFlags(32);
                    } else
                    {
                        applyKeyFlags(32);
                    }
                    redrawNeeded = true;
                }
                // Back resets the cursor to 1, or to 0 when no previous menu index is kept or
                // gameState is 12, and clears the back request.
                if(resetMenuCursor)
                {
                    System.out.println((new StringBuffer()).append("prevmenuindexin back method=").append(prevMenuIndex).toString());
                    if(prevMenuIndex != 0 && gameState != 12)
                    {
                        cursor = 1;
                        resetMenuCursor = false;
                        prevMenuIndex = -1;
                    } else
                    {
                        cursor = 0;
                        resetMenuCursor = false;
                        prevMenuIndex = -1;
                    }
                }
            }

        }
        if(menuId == 0)
            clearBackgroundIfDirty();
        // Only menus 2 and 4 show the hint string.
        String hint = menu != 2 && menu != 4 ? null : getString(languageIndex, 17);
        drawSoftKeys(hint, null);
    }

    private static void moveSelection(int count)
    {
        // An empty list ignores keys.
        if(count <= 0)
        {
            return;
        } else
        {
            if(isPressed(16388))
            {
                playTrack(19);
                // menuScrollTop is the first row of a five-row window. Moving up from its top row
                // scrolls the window up, and from the top it wraps to count-5.
                if(cursor <= menuScrollTop && --menuScrollTop < 0)
                    menuScrollTop = count - 5;
                // Adding count before the modulo keeps the result non-negative. For example, count
                // 7 and cursor 0 give 6.
                cursor = (count + --cursor) % count;
                if((menuId == 0 || menuId == 3) && !Igp.isAvailable() && menuItems[menuId][cursor] == 45)
                    cursor = (cursor += count - 1) % count;
            } else
            if(isPressed(33024))
            {
                playTrack(19);
                if(cursor + 1 >= menuScrollTop + 5)
                    menuScrollTop = ++menuScrollTop % ((count - 5) + 1);
                cursor = ++cursor % count;
                if(menuId == 0 || menuId == 3)
                    if(!Igp.isAvailable() && menuItems[menuId][cursor] == 45 || !Igp.isLinkAvailable() && menuItems[menuId][cursor] == 108)
                        cursor = ++cursor % count;
            }
            return;
        }
    }

    private static void initScriptOffsets()
    {
        // Every script starts idle at -1, and confirmed is cleared so scripts can run again.
        confirmed = false;
        for(int i = 0; i < scriptFlags.length; i++)
            scriptFlags[i] = -1;

        for(int i = 0; i < scriptIds.length; i++)
        {
            byte tracks[][] = scriptBlobs[i];
            for(int j = 0; j < tracks.length; j++)
            {
                byte track[] = tracks[j];
                // start offset is stored little-endian in the last two bytes
                scriptOffsets[i][j] = (track[track.length - 2] & 0xff) + ((track[track.length - 1] & 0xff) << 8);
            }

        }

    }

    public static void startScript(int script)
    {
        currentScript = script;
        cameraLocked = true;
        // Frame 0 marks the script as running. runScripts advances it by one each call.
        scriptFlags[script] = 0;
        hudTargetY = 38;
        prepareScript();
    }

    private static void prepareScript()
    {
        // currentScript runs again from its first block: each track's start offset is stored
        // little-endian in its last two bytes, as initScriptOffsets reads it for every script.
        byte tracks[][] = scriptBlobs[currentScript];
        for(int j = 0; j < tracks.length; j++)
        {
            byte track[] = tracks[j];
            scriptOffsets[currentScript][j] = (track[track.length - 2] & 0xff) + ((track[track.length - 1] & 0xff) << 8);
        }

    }

    public static int findScriptIndex(int id)
    {
        for(int j = 0; j < scriptIds.length; j++)
            if(scriptIds[j] == id)
                return j;

        // -1 means no script has that id. If ids repeat, the first match wins.
        return -1;
    }

    public static boolean hasActiveScript()
    {
        // After confirmation no script counts as active. A null flag array also means none.
        if(confirmed)
            return false;
        if(scriptFlags != null)
        {
            for(int i = 0; i < scriptFlags.length; i++)
                if(scriptFlags[i] >= 0)
                    return true;

        }
        return false;
    }

    private static void runScripts()
    {
        // A pending load resets deadline to -1 before any script runs.
        if(timerActive)
        {
            timerActive = false;
            deadline = -1L;
        }
        if(confirmed)
            return;
        Actor targetActor = null;
        // Once this key is seen, skipRequested stays set and blocks the screen-21 switch below.
        if(isPressed(0x20000))
            skipRequested = true;
        for(int i = 0; i < scriptIds.length; i++)
        {
            if(scriptFlags[i] < 0)
                continue;
            boolean finished = true;
            byte tracks[][] = scriptBlobs[i];
            // frame is the counter value before this tick's increment: -1 means idle, -2 finished,
            // and 0 or more is frames since the script started.
            short frame = scriptFlags[i]++;
            for(int j = 0; j < tracks.length; j++)
            {
                Actor actor = null;
                byte track[] = tracks[j];
                // A track stays active only while its offset is before the trailing two-byte
                // field. Once it reaches that field, the track is done.
                if(scriptOffsets[i][j] < track.length - 2)
                {
                    byte trackType = track[0];
                    switch(trackType)
                    {
                    case 2: // '\002'
                    {
                        actor = findActorById((track[2] & 0xff) + ((track[3] & 0xff) << 8));
                        break;
                    }
                    case 3: // '\003'
                    {
                        short templateId = (short)((track[2] & 0xff) + ((track[3] & 0xff) << 8));
                        // spawned actors are keyed by template, script and track
                        int key = (templateId << 16) + (i << 8) + j;
                        for(int k = 0; k < spawnedCount; k++)
                        {
                            if(spawnedActors[k] != null && spawnedActors[k].scriptKey == key)
                            {
                                actor = spawnedActors[k];
                                break;
                            }
                        }

                        if(actor == null)
                        {
                            // The spawn result is read from Actor.lastCreated and then cleared, so
                            // the next spawn is not mistaken for this one.
                            player.spawn(0, templateId, 0, 200);
                            actor = Actor.lastCreated;
                            Actor.lastCreated = null;
                            actor.scriptKey = key;
                            actor.flipped = false;
                            // Only the first poolCapacity spawned actors are kept here for lookup
                            // by key.
                            if(spawnedCount < poolCapacity)
                                spawnedActors[spawnedCount++] = actor;
                        }
                        break;
                    }
                    default:
                        break;
                    }
                    int pos = scriptOffsets[i][j];
                    int targetX = 0;
                    int targetY = 0;
                    short keyFrame = -1;
                    // Each block holds a two-byte frame time, then a one-byte command count, then
                    // the commands with their arguments.
                    short frameTime = (short)((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
                    pos += 2;
                    byte commandCount = track[pos++];
                    for(int n = 0; n < commandCount; n++)
                    {
                        byte command = track[pos++];
                        // Command codes of 100 and up take their length from commandLength. pos jumps
                        // to start plus that length even when the command does not fire, so
                        // parsing stays aligned.
                        if(command >= 100)
                        {
                            int start = pos;
                            int argPos = pos;
                            int length = commandLength(command);
                            // These commands fire only on the exact frame, never on later frames.
                            if(frame == frameTime)
                                switch(command)
                                {
                                case 100: // 'd'
                                {
                                    short actorId = (short)((track[argPos] & 0xff) + ((track[argPos + 1] & 0xff) << 8));
                                    argPos += 2;
                                    short param1 = (short)((track[argPos] & 0xff) + ((track[argPos + 1] & 0xff) << 8));
                                    argPos += 2;
                                    short param2 = (short)((track[argPos] & 0xff) + ((track[argPos + 1] & 0xff) << 8));
                                    findActorById(actorId).handleEvent(param1, param2);
                                    break;
                                }

                                case 104: // 'h'
                                {
                                    short amount = (short)((track[argPos] & 0xff) + ((track[argPos + 1] & 0xff) << 8));
                                    setShake(amount);
                                    break;
                                }

                                default:
                                    break;
                                }
                            pos = start + length;
                            continue;
                        }
                        switch(command)
                        {
                        case 11: // '\013'
                        case 12: // '\f'
                        case 21: // '\025'
                        case 31: // '\037'
                        case 41: // ')'
                        {
                            short posX = (short)((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
                            pos += 2;
                            short posY = (short)((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
                            pos += 2;
                            // While this block's frame is still ahead or current, its position
                            // becomes the goal the movement below heads toward.
                            if(frame <= frameTime)
                            {
                                targetX = posX;
                                targetY = posY;
                                if(command == 12)
                                {
                                    // Subtracting 120 and 141, half of 240 and 282, turns a point
                                    // into the top-left of a 240x282 view centred on it.
                                    targetX -= 120;
                                    targetY -= 141;
                                }
                                if(command == 11 || command == 12)
                                {
                                    // The camera target is clamped to 0..pixelWidth-240 across and
                                    // 0..pixelHeight-282 down. For example, with pixelWidth 640 a
                                    // target of 600 becomes 400.
                                    if(targetX < 0)
                                        targetX = 0;
                                    else
                                    if(targetX > pixelWidth - 240)
                                        targetX = pixelWidth - 240;
                                    if(targetY < 0)
                                        targetY = 0;
                                    else
                                    if(targetY > pixelHeight - 282)
                                        targetY = pixelHeight - 282;
                                }
                                keyFrame = frameTime;
                            }
                            // An actor spawned by its track is placed directly at a position given
                            // for frame 0, instead of moving there.
                            if(trackType == 3 && frame == 0 && frameTime == 0)
                            {
                                actor.posX = posX;
                                actor.posY = posY;
                            }
                            continue;
                        }

                        case 22: // '\026'
                        case 32: // ' '
                        case 42: // '*'
                            if(frameTime <= frame)
                            {
                                // The byte is read back as unsigned, 0 to 255.
                                int anim = track[pos];
                                if(anim < 0)
                                    anim += 256;
                                actor.setAnimation(anim);
                            }
                            pos++;
                            continue;

                        case 23: // '\027'
                        case 43: // '+'
                            if(frameTime <= frame)
                            {
                                int flags = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8) + ((track[pos + 2] & 0xff) << 16) + ((track[pos + 3] & 0xff) << 24);
                                actor.flags |= flags >> 16;
                                actor.flipped = (actor.flags & 1) != 0;
                            }
                            pos += 4;
                            continue;

                        case 24: // '\030'
                        case 44: // ','
                            if(frameTime <= frame)
                            {
                                int flags = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8) + ((track[pos + 2] & 0xff) << 16) + ((track[pos + 3] & 0xff) << 24);
                                actor.flags &= ~(flags >> 16);
                            }
                            pos += 4;
                            continue;

                        case 34: // '"'
                        case 35: // '#'
                        case 36: // '$'
                        {
                            int actorId = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8);
                            pos += 2;
                            targetActor = findActorById(actorId);
                            break;
                        }

                        case 37: // '%'
                        case 38: // '&'
                        case 39: // '\''
                            break;

                        default:
                            continue;
                        }
                        // The argument count cycles with the code: 34 and 37 take 1, 35 and 38
                        // take 2, 36 and 39 take 3.
                        int argCount = (command - 34) % 3 + 1;
                        int arg3 = -1;
                        int arg2 = -1;
                        int arg1 = -1;
                        if(argCount >= 1)
                        {
                            arg1 = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8);
                            pos += 2;
                        }
                        if(argCount >= 2)
                        {
                            arg2 = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8);
                            pos += 2;
                        }
                        if(argCount >= 3)
                        {
                            arg3 = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8);
                            pos += 2;
                        }
                        // After 34 to 36 name a target actor, the following arguments are read and
                        // dropped, and the target is cleared.
                        if(targetActor != null)
                        {
                            targetActor = null;
                        } else
                        if(frameTime == frame)
                        {
                            if(argCount == 2)
                                switch(arg1)
                                {
                                case 0: // '\0'
                                    hudTargetY = 160;
                                    break;

                                case 1: // '\001'
                                    hudTargetY = 38;
                                    break;

                                case 2: // '\002'
                                    hudTargetY = 0;
                                    break;

                                case 3: // '\003'
                                    changeScreen(15);
                                    break;

                                default:
                                    break;
                                }
                            else
                            if(argCount == 3 && arg1 == 0 && !skipRequested && loadDialog(2, levelTextBank + levelIndex, arg2, arg3))
                            {
                                changeScreen(21);
                                // Setting confirmed stops every script from the next call on, and
                                // hasActiveScript then reports none.
                                confirmed = true;
                            }
                        }
                    }

                    // The offset moves past a block only once its frame is reached or passed.
                    // Otherwise the same block is read again next tick.
                    if(frameTime == frame)
                        scriptOffsets[i][j] = pos;
                    else
                    if(frameTime < frame)
                        scriptOffsets[i][j] = pos;
                    if(scriptOffsets[i][j] < track.length - 2)
                    {
                        finished = false;
                    } else
                    if(trackType == 3)
                    {
                        removeActor(actor);
                    }
                    // move toward the next key position, spread over the remaining frames
                    if(keyFrame >= 0)
                        if(trackType == 1)
                        {
                            // The remaining distance is split over the remaining frames plus one.
                            // For example, from 0 to 100 with keyFrame 4 the camera moves 20 at
                            // frame 0 and 20 at frame 1. At the key frame the divisor is 1, so it
                            // lands exactly on the target.
                            cameraX += (targetX - cameraX) / (keyFrame - frame + 1);
                            cameraY += (targetY - cameraY) / (keyFrame - frame + 1);
                        } else
                        {
                            actor.posX += (targetX - actor.posX) / (keyFrame - frame + 1);
                            actor.posY += (targetY - actor.posY) / (keyFrame - frame + 1);
                            actor.refresh();
                        }
                }
            }

            // A script ends only when all of its tracks are done.
            if(!finished)
                continue;
            cameraLocked = false;
            // -2 keeps a finished script from running again and from counting as active. Only
            // startScript sets it back to 0.
            scriptFlags[i] = -2;
            hudTargetY = 0;
            // The spawned-actor pool is cleared for the next script. Actors already reached the
            // end of their own tracks and were removed there.
            for(int k = 0; k < spawnedCount; k++)
                spawnedActors[k] = null;

            spawnedCount = 0;
            // A player in state 16 is given a speed of 2560, negative when facing left.
            if(player.state == 16)
                player.velocityX = player.flipped ? -2560 : 2560;
        }

    }


    // Codes are numbered from 100 upwards.
    private static int commandLength(int code) {
        return commandLengths[code - 100];
    }

    public static void syncSaveData(boolean save) {
        RecordStore store = null;
        try {
            // Record 1 holds the whole 512-byte save, so saveData must be at least that long.
            // Loading from an empty store leaves saveData unchanged, and any exception is
            // swallowed once the store is closed.
            store = RecordStore.openRecordStore("/assassin.sav", true);
            if (store.getNumRecords() <= 0) {
                if (save) {
                    store.addRecord(saveData, 0, 512);
                } else {
                    store.closeRecordStore();
                    return;
                }
            } else if (save) {
                store.setRecord(1, saveData, 0, 512);
            } else {
                store.getRecord(1, saveData, 0);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
    }

    public static boolean isSavedFlagClear(int flag) {
        return (savedFlags & flag) == 0;
    }

    public static void setSavedFlag(int flag) {
        // Only the low 8 bits are kept, so flags above 128 (keys 8, 9, star, hash and the negative
        // codes) are never stored.
        savedFlags |= (flag & 0xFF);
    }

    public static boolean isLevelFlagClear(int flag) {
        return (levelFlags & flag) == 0;
    }

    public static void setLevelFlag(int flag) {
        levelFlags |= (flag & 0xFF);
    }

    // Maps a device key code to its input bit.
    private static int keyCodeToFlag(int keyCode) {
        switch (keyCode) {
            case -7: {
                return 0x20000;
            }
            case -6: {
                return 0x40000;
            }
            case -5: {
                return 0x10000;
            }
            case -4: {
                return 0x2000;
            }
            case -3: {
                return 0x1000;
            }
            case -2: {
                return 0x8000;
            }
            case -1: {
                return 0x4000;
            }
            // Codes 48..57 are the keypad digits 0..9 and map to bits 1 << 0 through 1 << 9. Star
            // (42) maps to 2048 and hash (35) to 1024.
            case 48: {
                return 1;
            }
            case 49: {
                return 2;
            }
            case 50: {
                return 4;
            }
            case 51: {
                return 8;
            }
            case 52: {
                return 16;
            }
            case 53: {
                return 32;
            }
            case 54: {
                return 64;
            }
            case 55: {
                return 128;
            }
            case 56: {
                return 256;
            }
            case 57: {
                return 512;
            }
            case 42: {
                return 2048;
            }
            case 35: {
                return 1024;
            }
            default: {
                return 0;
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        currentKeyFlags |= keyCodeToFlag(keyCode);

        // While a script is active in state 8, any key state other than exactly 0x20000 (key code
        // -7 alone) wipes all input instead of registering.
        if (hasActiveScript() && currentKeyFlags != 131072 && gameState == 8) {
            clearInputFlags();
        } else {
            inputPrev |= currentKeyFlags;
            inputNow |= currentKeyFlags;
        }
    }

    protected final void keyReleased(int keyCode) {
        // inputLatch builds up every released bit and removes it from inputNow. inputPrev keeps
        // the press until clearInputFlags runs.
        inputLatch |= keyCodeToFlag(keyCode);
        inputNow &= ~inputLatch;
    }

    public static boolean isPressLatched(int flag) {
        return (inputPrev & flag) != 0;
    }

    public static boolean isPressed(int flag) {
        return (pendingInput & flag) != 0;
    }

    public static boolean isTapped(int flag) {
        return (lastReleased & flag) != 0;
    }

    public static boolean isPressedShort(int flag) {
        // True only for a press of exactly the keys held at the start, held for fewer than 5
        // counts.
        return (pendingInput & flag) != 0 && pendingInput == heldStartFlags && holdCounter < 5;
    }

    public static void clearInputFlags() {
        lastReleased = inputPrev = inputNow = pendingInput = currentKeyFlags = inputLatch = 0;
    }

    private static void drawTextPanel() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 295);
        graphics.setClip(0, 22, 240, panelY);

        if (currentText == null) {
            currentText = getString(languageIndex, 32);
            if (gameState == 6) {
                currentText = getString(languageIndex, 27);
                // String 27 must contain "$VVV". It is replaced with the MIDlet-Version
                // application property.
                final int idx = currentText.indexOf("$VVV");
                currentText = currentText.substring(0, idx) + GloftASC2.instance.getAppProperty("MIDlet-Version") + currentText.substring(idx + 4);
            } else if (gameState == 24) {
                currentText = getString(languageIndex, 70);
            }
        }

        if (gameState == 6) {
            --panelHeight;
        }

        // The text is drawn line by line into an off-screen buffer that wraps around vertically.
        final int wrapHeight = (panelY / 14 + 1) * 14;
        if (panelDirty) {
            layoutText(currentText);
            panelDirty = false;
        }
        // The panel scrolls up one pixel per call, and the line under the cursor is redrawn into
        // the wrapping buffer. Once the line index passes lineCount plus one screenful,
        // panelHeight resets to panelBottom and the text starts again.
        final int line = (panelBottom - panelHeight) / 14;
        boolean overProduced;
        if (line >= lineCount + panelBottom / 14) {
            overProduced = true;
        } else {
            final int lineY = line * 14 % wrapHeight;
            panelGraphics.setColor(0);
            panelGraphics.fillRect(0, lineY, 240, 14);
            // A line that starts at a backslash marker skips its two marker characters. Any other
            // line after the first skips the single space it was broken on.
            if (lineBreaks[line] >= 0 && lineBreaks[line] < currentText.length() && currentText.charAt(lineBreaks[line]) == '\\') {
                SpriteSheet.setTextRange(lineBreaks[line] + ((line > 0) ? 2 : 0), lineBreaks[line + 1]);
            } else {
                SpriteSheet.setTextRange(lineBreaks[line] + ((line > 0) ? 1 : 0), lineBreaks[line + 1]);
            }
            textRenderer.drawString(panelGraphics, currentText, 120, lineY + 2, 17);
            final int scrollY = (panelHeight - 22) % wrapHeight;
            graphics.drawImage(panelImage, 0, scrollY + 22, 20);
            // When the wrapped buffer does not reach the bottom of the visible area, it is drawn a
            // second time one wrap height lower.
            if (scrollY + wrapHeight < panelY) {
                graphics.drawImage(panelImage, 0, scrollY + 22 + wrapHeight, 20);
            }
            overProduced = false;
        }

        panelHeight--;

        if (overProduced) {
            panelHeight = panelBottom;
        }

        SpriteSheet.rangeStart = -1;
        SpriteSheet.rangeEnd = -1;
        textRenderer.setPalette(0);
        drawSoftKeys((gameState == 24) ? "" : getString(languageIndex, 17), (gameState == 6) ? "" : getString(languageIndex, 16));

        if (isPressed(262144) && gameState == 20) {
            changeScreen(9);
            releaseGraphics();
            currentText = null;
            pendingTextSegment = -1;
        } else if (isPressed(262144) && gameState == 24) {
            // On level 1 the first soft-key press swaps in string 109 and restarts the scroll.
            // Only a press while that text is shown leaves the screen.
            if (!currentText.equals(getString(languageIndex, 109)) && difficulty == 1) {
                currentText = getString(languageIndex, 109);
                panelHeight = panelBottom;
                panelDirty = true;
                return;
            }

            if (Igp.isAvailable()) {
                changeScreen(27);
            } else {
                changeScreen(2);
                releaseGraphics();
                currentText = null;
                pendingTextSegment = -1;
                return;
            }

            releaseGraphics();
            currentText = null;
            pendingTextSegment = -1;
        } else if (isPressLatched(65568)) {
            panelHeight -= 4;
        } else if (isPressed(131072) && gameState != 24) {
            changeScreen(2);
            releaseGraphics();
            currentText = null;
            pendingTextSegment = -1;
        }
    }

    private static void releaseGraphics() {
        panelGraphics = null;
        panelImage = null;
        System.gc();
    }

    // Splits the text into lines of at most about 25 characters, honouring "\n" markers.
    private static void layoutText(final String text) {
        int breakCount = 0;
        int lineLength = 0;
        final int length = text.length();
        final int[] breaks = new int[200];
        for (int i = 0; i < lineBreaks.length; ++i) {
            lineBreaks[i] = 0;
        }
        lineBreaks[0] = -1;
        lineCount = 0;
        for (int j = 0; j < length; ++j) {
            // Only the first backslash-digit marker in the text sets pendingTextSegment. When
            // there is none, it defaults to 0 below.
            if (pendingTextSegment == -1 && text.charAt(j) == '\\' && text.charAt(j + 1) >= '0' && text.charAt(j + 1) <= '9') {
                pendingTextSegment = text.charAt(j + 1) - '0';
            }
            // lineLength counts characters since the last break. An explicit "\n" or "\N" marker breaks
            // the line at once while the line is no longer than 25 characters.
            if (text.charAt(j) == '\\' && (text.charAt(j + 1) == 'n' || text.charAt(j + 1) == 'N') && lineLength <= 25) {
                breaks[breakCount++] = j;
                lineBreaks[breakCount] = j;
                j++;
                lineLength = 0;
            } else if ((text.charAt(j) == '\\' && (text.charAt(j + 1) == 'n' || text.charAt(j + 1) == 'N') || text.charAt(j) == ' ' || j == length - 1) && lineLength > 25) {
                while (true) {
                    j--;
                    if (text.charAt(j) == ' ') {
                        break;
                    }
                    if (j <= ((breakCount > 0) ? breaks[breakCount - 1] : 0)) {
                        break;
                    }
                }
                if (j == ((breakCount > 0) ? breaks[breakCount - 1] : 0)) {
                    j = ((breakCount > 0) ? breaks[breakCount - 1] : 0) + lineLength;
                }
                breaks[breakCount++] = j;
                lineBreaks[breakCount] = j;
                lineLength = 0;
                if (text.charAt(j) == '\\' && (text.charAt(j + 1) == 'n' || text.charAt(j + 1) == 'N')) {
                    j++;
                }
            } else {
                lineLength++;
            }
        }
        if (pendingTextSegment == -1) {
            pendingTextSegment = 0;
        }
        // lineBreaks[k + 1] is the end of line k, lineBreaks[0] is -1, and the final entry is the
        // text length.
        breaks[breakCount++] = length;
        lineBreaks[breakCount] = text.length();
        lineCount = breakCount;
    }

    private static void loadSoundData() {
        try {
            openResource("/13");

            for (int i = 0; i < 24; ++i) {
                if (trackLoaded[i]) {
                    trackStreams[i] = new ByteArrayInputStream(readEntry(i));
                }
            }

            closeResource();
        } catch (Exception ex) {
        }
    }

    public static void playTrack(int n) {
        // Nothing plays for track -1 or unless soundOn is set, and a running player is never
        // interrupted.
        if (n == -1 || !soundOn) {
            return;
        }
        if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
            return;
        }
        if (musicPlayer != null) {
            stopTrack();
            currentTrack = -1;
            System.gc();
        }
        currentTrack = n;

        try {
            InputStream inputStream;
            // Tracks not preloaded are read from resource "/13" each time. Preloaded streams are
            // reset to their start, and closing a ByteArrayInputStream does not stop it from being
            // reused.
            if (!trackLoaded[n]) {
                openResource("/13");
                inputStream = new ByteArrayInputStream(readEntry(n));
                closeResource();
            } else {
                inputStream = trackStreams[n];
                inputStream.reset();
            }

            // Tracks 0..9 are MIDI and tracks 10 and up are WAV.
            if (n < 10) {
                musicPlayer = Manager.createPlayer(inputStream, "audio/midi");
            } else {
                musicPlayer = Manager.createPlayer(inputStream, "audio/x-wav");
            }

            musicPlayer.realize();
            inputStream.close();
        } catch (Exception ex2) {
        }

        try {
            musicPlayer.setLoopCount(1);
            musicPlayer.start();
            resumeTrack = -1;
        } catch (Exception ex3) {
        }
    }

    public static void stopTrack() {
        try {
            if (musicPlayer != null) {
                if (musicPlayer.getState() == Player.STARTED) {
                    musicPlayer.stop();
                }
                if (musicPlayer.getState() == Player.PREFETCHED) {
                    musicPlayer.deallocate();
                }
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Exception ex) {
        }
    }

    public static boolean loadDialog(int type, int startGroup, int startItem, int endItem) {
        if (startItem == -1) {
            return false;
        }
        dialogType = type;

        if (type == 0 || type == 4 || type == 5 || type == 7) {
            dialogTexts[0] = getString(startGroup, startItem);
        } else {
            if (endItem < startItem) {
                endItem = startItem;
            }

            // The item range is inclusive. For example, items 10..12 give dialogMax 3. Each string
            // must be non-empty because its first character is read.
            dialogMax = endItem - startItem + 1;

            for (int i = 0; i < dialogMax; ++i) {
                String name;
                // A leading digit selects the item's style.
                if ((name = getString(startGroup, startItem + i)).charAt(0) >= '0' && name.charAt(0) <= '9') {
                    dialogStyles[i] = name.charAt(0) - '0';
                    dialogTexts[i] = name.substring(1, name.length());
                } else {
                    // Items without a leading digit get style 4.
                    dialogStyles[i] = 4;
                    dialogTexts[i] = name.substring(0, name.length());
                }
            }
            dialogIndex = 0;
        }
        return true;
    }

    private static void drawHighlightBar(int x, int y, int width, int height) {
        graphics.setColor(0);
        graphics.fillRect(0, y, 240, height);
        graphics.setColor(5100522);
        sprites[15].drawFrame(graphics, 75, 120, y - 2, 0, 0, 0);
        graphics.setColor(3306690);
        sprites[15].drawFrame(graphics, 75, 120, y + height, 0, 0, 0);
    }

    private static void updateTouchState() {
        lastTouchX = pendingDownX;
        lastTouchY = pendingDownY;

        if (pendingRelease) {
            pendingDownY = pendingDownX = -1;
            pendingRelease = false;
        }

        // Release coordinates last one frame: they are copied to touchX/touchY and reset to -1.
        // The down position is dropped one frame after a release.
        touchX = releaseX;
        touchY = releaseY;

        releaseY = releaseX = -1;

        if (touchX != -1 || lastTouchX != -1) {
            redrawNeeded = true;
        }
    }

    protected final void pointerPressed(int x, int y) {
        final int button;
        if ((button = findTouchedButton(x, y)) != -1) {
            // A button index becomes the key bit 2 << button. Grid cells 0..8 give 2..512, the bits
            // for keypad keys 1..9, so the centre cell 4 gives 32, the same bit as key 5.
            applyKeyFlags(2 << button);
        }
        pendingDownX = x;
        pendingDownY = y;
        Igp.pointerPressed(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        pendingDownX = (releaseX = x);
        pendingDownY = (releaseY = y);
        pendingRelease = true;

        // Lifting the finger moves the touch-held keys into inputLatch, just as keyReleased does
        // for real keys.
        if (inputNow != 0) {
            inputLatch = inputNow;
            inputNow = 0;
        }

        Igp.pointerReleased(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        final int button;
        // Dragging within a button whose bit is already pending does not re-apply it, so input is
        // not cleared on every move.
        if ((button = findTouchedButton(x, y)) != -1 && !isPressed(2 << button)) {
            applyKeyFlags(2 << button);
        }

        pendingDownX = x;
        pendingDownY = y;
        Igp.pointerDragged(x, y);
    }

    static boolean isTouchedAt(int x, int y, int width, int height) {
        return isPointInRect(touchX, touchY, x, y, width, height);
    }

    private static boolean isLastTouchAt(int x, int y, int width, int height) {
        return isPointInRect(lastTouchX, lastTouchY, x, y, width, height);
    }

    private static boolean isPointInRect(int touchX, int touchY, int x, int y, int width, int height) {
        // Edges count as inside. A point of (-1, -1) means no touch and never matches.
        return (touchX != -1 || touchY != -1) && (touchX >= x && touchX <= x + width && touchY >= y && touchY <= y + height);
    }

    private static boolean isPointInCircle(int touchX, int touchY, int x, int y, int radius) {
        // x and y are the top-left corner of a bounding square, and the last argument is its
        // diameter. For example, (5, 190, 96) tests a circle centred at (53, 238) with radius 48.
        return isWithinRadius(touchX, touchY, x + (radius >> 1), y + (radius >> 1), radius >> 1);
    }

    static boolean isWithinRadius(int touchX, int touchY, int cx, int cy, int radius) {
        return (touchX != -1 || touchY != -1) && distance(Math.abs(touchX - cx), Math.abs(touchY - cy)) <= radius;
    }

    /**
     * Any touch button replaces all current input, because clearInputFlags runs first. In
     * level mode 3 the corner keys become pairs of keys: 2 (key 1) becomes 4|16 = 20, 8 (key
     * 3) becomes 4|64 = 68, 128 (key 7) becomes 16|256 = 272, and 512 (key 9) becomes 64|256 =
     * 320.
     */
    private static void applyKeyFlags(int flags) {
        clearInputFlags();
        currentKeyFlags |= flags;

        if (gameState == 8 && levelModes[levelIndex] == 3) {
            switch (flags) {
                case 2: {
                    currentKeyFlags = 20;
                    break;
                }
                case 8: {
                    currentKeyFlags = 68;
                    break;
                }
                case 128: {
                    currentKeyFlags = 272;
                    break;
                }
                case 512: {
                    currentKeyFlags = 320;
                    break;
                }
            }
        }
        inputPrev |= currentKeyFlags;
        inputNow |= currentKeyFlags;
    }

    // Returns the index of the on-screen button under the touch point, or -1.
    private static int findTouchedButton(int x, int y) {
        if (gameState != 21 && gameState != 8) {
            return -1;
        }
        if (x != -1 && y != -1 && y < 320) {
            // Touches at y 295 or lower are accepted only between the left and right button
            // widths.
            if (x > leftButtonWidth && x < 240 - rightButtonWidth || y < 295) {
                if (Actor.touchLocked) {
                    return -1;
                }
                if (controlMode == 1) {
                    if (levelModes[levelIndex] == 3) {
                        if (isPointInCircle(x, y, 130, 230, 79)) {
                            return 4;
                        }
                        if (isPointInCircle(x, y, 100, 150, 79) || isPointInCircle(x, y, 169, 150, 79)) {
                            return -1;
                        }
                    } else {
                        if (isPointInCircle(x, y, 125, 230, 79)) {
                            return 4;
                        }
                        if (isPointInCircle(x, y, 155, 150, 79)) {
                            return 1;
                        }
                    }
                    // The virtual pad is centred on (53, 238). A touch in its middle box, 37..69
                    // by 222..254, returns no button.
                    if (isPointInCircle(x, y, 5, 190, 96)) {
                        final int cell;
                        if ((cell = classifyRegion(x, y, 37, 69, 222, 254)) == 4) {
                            return -1;
                        }
                        return cell;
                    }
                    return -1;
                }
                if (levelModes[levelIndex] == 3) {
                    // In mode 3, tapping the 20 by 25 box above the player fires and clears the
                    // walk target. Any other tap sets the walk target in world coordinates and
                    // returns no button.
                    if (isPointInRect(x, y, player.posX - cameraX - 10, player.posY - cameraY - 20 - 25, 20, 25)) {
                        player.targetX = -1;
                        player.targetY = -1;
                        return 4;
                    }
                    player.targetX = x + cameraX;
                    player.targetY = y + cameraY;
                    return -1;
                }
                // targetBounds and player.bounds are world coordinates. On screen, their y values
                // sit 38 pixels lower than world minus camera.
                if (activeTarget != null && targetBounds != null && x >= targetBounds[0] - cameraX && x <= targetBounds[2] - cameraX && y >= targetBounds[1] - cameraY + 38 && y <= targetBounds[3] - cameraY + 38) {
                    if (targetState == 1) {
                        return 1;
                    }
                    return 4;
                }
                // The 3x3 grid is split by a 76-pixel box centred on the player. Otherwise it uses
                // a 50-pixel-wide box around the player's vertical bounds.
                if (Actor.padCentered) {
                    final int left = player.posX - cameraX - 38;
                    final int top = player.posY - cameraY - 38;
                    return classifyRegion(x, y, left, left + 76, top, top + 76);
                }
                final int left = player.posX - cameraX - 25;
                return classifyRegion(x, y, left, left + 50, player.bounds[1] - cameraY + 38, player.bounds[3] - cameraY + 38);
            }
            return -1;
        }
        return -1;
    }

    // Returns the cell (0..8, row * 3 + column) of a 3x3 grid split by the given box.
    private static int classifyRegion(int x, int y, int left, int right, int top, int bottom) {
        if (x == -1 && y == -1) {
            return -1;
        }
        int row;
        if (y < top) {
            row = 0;
        } else if (y > bottom) {
            row = 2;
        } else {
            row = 1;
        }
        int column;
        if (x < left) {
            column = 0;
        } else if (x > right) {
            column = 2;
        } else {
            column = 1;
        }
        return row * 3 + column;
    }

    public static void updateAnchors() {
        if (anchorBounds == null) {
            anchorBounds = new int[4];
        }

        int left = player.posX;
        if (player.flipped) {
            // The 60 by 60 box sits above the player's y, on the left side when the player is
            // flipped and on the right side otherwise.
            left = player.posX - 60;
        }

        anchorBounds[0] = left;
        anchorBounds[1] = player.posY - 60;
        anchorBounds[2] = left + 60;
        anchorBounds[3] = player.posY;
    }

    /**
     * A new target is taken only while targetState is positive. Taking one sets targetState to 0,
     * so later calls are ignored until resetTarget sets it back to 6. The same target id is
     * ignored at any time.
     */
    public static void setActiveTarget(Actor target, int priority, int[] bounds) {
        if (activeTarget != null && target != null && activeTarget.id == target.id) {
            return;
        }

        if (target != null) {
            if (targetState <= 0) {
                return;
            }
            targetState = 0;
            activeTarget = target;
            targetBounds = bounds;
        }
    }

    public static void resetTarget() {
        targetState = 6;
        activeTarget = null;
        targetBounds = null;
        // A fresh zeroed array replaces the bounds.
        targetBounds = new int[4];
    }
}
