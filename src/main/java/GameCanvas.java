import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Full-screen canvas whose game state lives almost entirely in static fields, so every instance
 * shares it; the constructor re-initializes paused, the random source, gameState and animTick.
 */
final class GameCanvas extends Canvas implements GameListener, Runnable {

    private static int menuMode;

    private static SpriteSheet primarySheet;

    private static SpriteSheet secondarySheet;

    private static SpriteSheet tertiarySheet;

    public static SpriteSheet[] sprites;

    private static Image screenImage;

    private static Image overlayImage;

    private static Random random;

    private static Graphics screenGraphics;

    private static long frameStartMs;

    private static boolean initialized;

    public static int gameState;

    private static int nextGameState;

    public static int animTick;

    private static long pauseStartMs;

    private static long resumeMs;

    private static boolean paused;

    public static boolean paused2;

    public static int cameraX;

    public static int cameraY;

    public static int animTick2;

    public static int animPhase;

    private static int boundLeft;

    private static int boundTop;

    private static int boundRight;

    private static int boundBottom;

    public static int animFrame;

    public static int targetFrame;

    public static int minCameraY;

    public static int count;

    private static int shakeTimer;

    private static int shakeOffset;

    private static boolean shaking;

    public static int[] cameraBounds;

    private static int keyDown;

    public static int keyUp;

    public static int frameStep;

    private static boolean repaintPending;

    public static Actor focusActor;

    public static Actor cursor2;

    private static int[] eventQueue;

    private static int queueHead;

    private static int queueTail;

    private static boolean queueBusy;

    private static boolean queueFull;

    private static int languageIndex;

    private static int langOffset1;

    private static int baseY;

    private static int langStep;

    private static int langChoice;

    private static int langChoice2;

    private static long lastFrameMs;

    public static long lastTickMs;

    public static long elapsedMs;

    private static long idleSinceMs;

    private static int logoState;

    private static Image logoImage;

    private static boolean inGameMenu;

    private static int[] menuFlags;

    private static SpriteSheet logoSheet;

    private static int logoTimer;

    private static int logoFrame;

    static int[] slotModes;

    public static int levelIndex;

    private static int levelSubIndex;

    public static boolean dirty;

    public static int[][] levelGrid;

    public static int cursorPos;

    public static int[] stats;

    private static final int[] baseReward;

    private static final int[] rewardMultiplier;

    private static final int[] bonusFast;

    private static final int[] bonusMid;

    private static final int[] bonusSlow;

    public static boolean loaded;

    public static long startMs;

    public static long lastTime;

    public static int lastKey;

    public static int pendingAction;

    private static int[] itemList;

    private static Actor[] buttons;

    public static int currentLevel;

    private static int menuId;

    public static int cursor;

    private static int[][] menuItems;

    private static int[][] menuTableBackup;

    private static int cheatCount;

    private static boolean cheatsEnabled;

    private static int[] savedScreens;

    private static int[] savedSubStates;

    private static int[] savedCursors;

    private static int savedDepth;

    private static int savedMenu;

    private static boolean adAvailable;

    private static String storeUrl;

    public static boolean gameOver;

    public static int scoreBonus;

    public static int hudY;

    private static Actor hudSprite;

    public static byte bonusA;

    public static byte bonusB;

    private static byte defaultBonusA;

    private static byte defaultBonusB;

    public static int coinCount;

    public static String message;

    public static int animTicks;

    public static boolean langSelected;

    public static Actor pointerActor;

    public static int savedS;

    private static int defaultTimeLimit;

    public static int pendingScore;

    public static int pendingY;

    public static Actor boss;

    private static int bossHp;

    static int layoutHeight;

    private static byte[] spriteIndexA;

    private static byte[] spriteIndexB;

    private static Image backBuffer;

    private static Graphics backGraphics;

    private static boolean fullRedraw;

    private static int clipX;

    private static int clipY;

    private static int clipWidth;

    private static int clipHeight;

    public static Actor bossActor;

    public static Actor player;

    public static Actor secondary;

    public static Actor focus;

    public static int auxCounter;

    public static Actor[] actors;

    public static int actorCount;

    public static Actor[] extraActors;

    public static int levelSteps;

    private static int[] freeSlots;

    private static int freeCount;

    private static int poolCapacity;

    private static Actor[] extraObjects;

    private static int extraCount;

    public static byte[] levelData;

    public static byte[] slotStates;

    private static byte[] levelScript;

    private static String[] mapNames;

    private static int[] unlockedA;

    private static int[] unlockedB;

    private static int[] unlockedC;

    private static int[] unlockedD;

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

    public static int levelHeight;

    private static final String[] tileSetNames;

    private static int[] randomTable;

    private static String[][] textTable;

    private static byte[][] resourceData;

    private static short[][] resourceOffsets;

    private static String resourceName;

    private static InputStream resourceStream;

    private static int streamPos;

    private static short totalSize;

    private static int[] blockTable;

    private static short blockTotal;

    private static short[] blockStarts;

    private static int blockIndex;

    private static byte[] skipBuffer;

    private static int prevMenuIndex;

    private static boolean hasScrollbar;

    private static int loadStep;

    private static int visibleCount;

    private static int scrollOffset;

    private static byte[][][] scriptBlobs;

    private static short[] scriptIds;

    private static short[] scriptFlags;

    private static int[][] scriptOffsets;

    private static boolean confirmed;

    private static boolean pendingUpdates;

    private static int[] codeTable;

    static byte[] saveData;

    private static int heldFlags;

    private static int pendingLoad;

    private static int pendingInput;

    private static int currentKeyFlags;

    private static int inputNow;

    private static int inputPrev;

    static int inputRepeat;

    private static int inputPrevPrev;

    private static int heldStartFlags;

    private static int holdCounter;

    private static int repeatDelay;

    private static int[] levelOffsets;

    private static int levelOffsetIndex;

    private static int levelOffsetCount;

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

    private static boolean isMuted;

    private static int currentTrack;

    private static int loopPending;

    private static final boolean[] trackLoaded;

    private static InputStream[] trackStreams;

    private static Actor dialogSprite;

    public static int menuAction;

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

    static int dragX;

    static int dragY;

    private static int pendingDownX;

    private static int pendingDownY;

    private static boolean pendingRelease;

    public static int controlMode;

    private static Image dpadImage;

    private static Image dpadImage2;

    public static Actor activeTarget;

    private static int targetState;

    private static int[] targetBounds;

    public static int[] anchorBounds;

    static {
        initialized = false;
        cameraBounds = new int[4];
        keyDown = 1;
        keyUp = 2;
        frameStep = 4;
        repaintPending = false;
        // Fixed capacity of 500 ints; queueHead starts at -1, before the first index.
        eventQueue = new int[500];
        queueHead = -1;
        languageIndex = 0;
        langOffset1 = 1;
        baseY = 2;
        langStep = 0;
        langChoice = -1;
        langChoice2 = -1;
        lastTickMs = 0L;
        elapsedMs = 0L;
        logoState = 0;
        menuFlags = new int[3];
        logoTimer = 0;
        logoFrame = 0;
        // Nine modes: the first three are 0 and the remaining six are 1.
        slotModes = new int[]{0, 0, 0, 1, 1, 1, 1, 1, 1};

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
        lastTime = -1L;
        itemList = new int[]{0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2};
        buttons = new Actor[4];
        currentLevel = 0;
        menuId = 0;
        // One row of item ids per menu; row lengths differ, so rows must not be assumed to share a
        // size.
        menuItems = new int[][]{{1, 3, 45, 4, 5, 6, 7, 8}, {11, 12, 4, 6, 0, 8}, {10}, {1, 2, 3, 45, 4, 5, 6, 7, 8}, {47, 48, 49}, {14, 15}, {23, 110, 114}, {111, 112}, {115, 117, 116, 118, 119}};
        // Same rows as menuItems except that rows 0 and 3 lack item 45; the other seven rows are
        // identical.
        menuTableBackup = new int[][]{{1, 3, 4, 5, 6, 7, 8}, {11, 12, 4, 6, 0, 8}, {10}, {1, 2, 3, 4, 5, 6, 7, 8}, {47, 48, 49}, {14, 15}, {23, 110, 114}, {111, 112}, {115, 117, 116, 118, 119}};
        cheatCount = 0;
        cheatsEnabled = false;
        savedScreens = new int[8];
        savedSubStates = new int[8];
        savedCursors = new int[8];
        savedDepth = -1;
        savedMenu = -1;
        adAvailable = true;
        storeUrl = null;
        // 0x3c is 60; the current and default values start equal.
        bonusA = 0x3c;
        bonusB = 0x3c;
        defaultBonusA = 0x3c;
        defaultBonusB = 0x3c;
        layoutHeight = 280;
        // Eighteen entries with -1 at indices 15 and 17; spriteIndexB has the same length and is
        // all zero.
        spriteIndexA = new byte[]{0, 3, 0, 3, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 2, -1, 2, -1};
        spriteIndexB = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // auxCounter sizes the per-slot arrays below, so it must be set first; actors is sized 300
        // on its own and does not follow it.
        auxCounter = 300;
        actors = new Actor[300];
        extraActors = new Actor[auxCounter];
        freeSlots = new int[auxCounter];
        freeCount = 0;
        // poolCapacity must stay equal to the length of extraObjects, which is also 10.
        poolCapacity = 10;
        extraObjects = new Actor[10];
        // Fourteen bytes per slot: with auxCounter at 300 this is 4200 bytes, matching the 300
        // entries of extraActors, freeSlots and slotStates.
        levelData = new byte[auxCounter * 14];
        slotStates = new byte[auxCounter];
        mapNames = new String[]{"/3", "/4", "/5", "/6", "/7", "/8", "/9"};
        unlockedA = new int[52];
        unlockedB = new int[11];
        unlockedC = new int[11];
        unlockedD = new int[3];
        // Holds the same seven resource paths as mapNames.
        tileSetNames = new String[]{"/3", "/4", "/5", "/6", "/7", "/8", "/9"};
        // textTable, resourceData and resourceOffsets each have 45 rows, so one index addresses
        // all three.
        textTable = new String[45][];
        resourceData = new byte[45][];
        resourceOffsets = new short[45][];
        prevMenuIndex = -1;
        hasScrollbar = false;
        loadStep = 0;
        visibleCount = 7;
        scrollOffset = 0;
        codeTable = new int[]{6, 2, 2, 0, 2};
        saveData = new byte[512];
        int[] layoutCodes = {2, 1, 1, 32};
        levelOffsets = new int[]{0, 7, 8, 13};
        pendingTextSegment = -1;
        lineBreaks = new int[400];
        // Sound starts muted.
        isMuted = true;
        loopPending = -1;
        // Indices 8, 11, 12, 13 and 16 start as true; all others start false.
        trackLoaded = new boolean[]{false, false, false, false, false, false, false, false, true, false, false, true, true, true, false, false, true, false, false, false, false, false};
        trackStreams = new InputStream[24];
        dialogTexts = new String[15];
        dialogStyles = new int[15];
        pendingOption = -1;
        leftButtonWidth = -1;
        rightButtonWidth = -1;
        // -1 lies outside the 0-based screen coordinates, so touch, release, drag and pending-down
        // positions all start with no point set.
        touchX = -1;
        touchY = -1;
        releaseX = -1;
        releaseY = -1;
        dragX = -1;
        dragY = -1;
        pendingDownX = -1;
        pendingDownY = -1;
        pendingRelease = false;
        controlMode = 1;
        dpadImage = null;
        dpadImage2 = null;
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
        nextGameState = -1;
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
        // neither stop music again nor overwrite loopPending.
        if (!paused) {
            if (currentTrack >= 0 && musicPlayer != null) {
                // Only a player in the STARTED state is stopped and remembered; a player in any
                // other state leaves loopPending at its previous value, which starts at -1.
                if (musicPlayer.getState() == Player.STARTED) {
                    // The track number is stored before stopTrack runs, and only when currentTrack
                    // is 0 or more, so -1 is never recorded here.
                    loopPending = currentTrack;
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
}
