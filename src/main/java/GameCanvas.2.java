import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * This canvas runs the whole game as a screen state machine kept in static fields. Each paint call
 * runs one frame of the screen held in gameState.
 */
final class GameCanvas extends Canvas implements GameListener, Runnable {
     private static int menuMode;

     private static SpriteSheet textRenderer;

     public static SpriteSheet[] sprites;

     private static Image cachedOverlay;

     private static Graphics graphics;

     private static long lastPaintTime;

     private static boolean backPressed = false;

     public static int gameState;

     private static int lastChoice;

     public static int animTick;

     private static long frameElapsedMillis;

     public static boolean paused2;

     public static int cameraX;

     public static int animTick2;

     public static int animFrame;

     public static int lastLevel;

     public static int minCameraY;

     public static int[] cameraBounds = new int[4];

     public static int keyUp = 2;

     public static int frameStep = 4;

     public static Actor focusActor;

     public static Actor cursor2;

     private static boolean inSubMenu;

     /**
      * These defaults are the bank numbers that option 115 on screen 50 sets.
      */
     private static int languageIndex = 0;

     private static int langOffset1 = 1;

     private static int baseY = 2;

     private static int langStep = 0;

     /**
      * -1 means no language is known yet. Otherwise this is a row of menu 8, and it is later
      * stored as row + 1.
      */
     private static int langChoice = -1;

     private static int langChoice2 = -1;

     public static long lastTickMs = 0L;

     public static long elapsedMs = 0L;

     private static long logoStart;

     private static int logoState = 0;

     private static Image logoImage;

     /**
      * Screens 3, 21 and 23 draw only while this is set, and screen 21 clears it after each draw.
      */
     private static boolean inGameMenu;

     private static int[] menuFlags = new int[3];

     /**
      * 0 means the in-game menu has not yet adjusted lastTime for the current entry.
      */
     private static int gameStartMark = 0;

     static int[] frameTable = {
             0, 0, 0, 1, 1, 1,
             1, 1, 1
     };

     public static int levelIndex;

     private static int itemCount;

     public static boolean dirty;

     public static int[][] hitBoxes;

     public static int cursorPos;

     public static int[] stats;

     public static boolean loaded;

     public static long lastTime;

     public static int lastKey;

     private static Actor[] buttons;

     public static int currentLevel;

     private static int menuId;

     public static int cursor;

     private static int[][] menuItems;

     private static int cheatCount;

     private static boolean cheatsEnabled;

     private static int lastAction;

     private static boolean adAvailable;

     private static String storeUrl;

     public static boolean gameOver;

     public static int scoreBonus;

     public static int hudY;

     public static byte bonusA;

     public static byte bonusB;

     private static byte defaultBonusA;

     private static byte defaultBonusB;

     public static int coinCount;

     public static int animTicks;

     public static boolean langSelected;

     public static int savedS;

     private static int defaultTimeLimit;

     public static Actor player;

     public static int levelSteps;

     public static byte[] levelData;

     public static int levelHeight;

     private static int[] randomTable;

     private static boolean confirmed;

     /**
      * Offsets read or written here are 8 for the level, 10 for the held flags, 15 as a short, 96
      * for the language nibble and 146 for the control-mode nibble.
      */
     static byte[] saveData;

     private static int heldFlags;

     private static int pendingLoad;

     private static int pendingInput;

     private static int currentKeyFlags;

     private static int inputNow;

     private static int inputPrev;

     static int inputRepeat;

     private static int inputPrevPrev;

     private static int inputLatch;

     private static int heldStartFlags;

     private static int holdCounter;

     private static int[] levelOffsets;

     private static int levelOffsetIndex;

     private static boolean isMuted;

     private static int loopPending;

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

     private static int rightButtonWidth;

     public static int controlMode;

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
                    textRenderer = loadSprite(0);
                    textRenderer.bindSlot(2);
                    SpriteSheet.configureSlot(2, 30);
                    closeResource();
                    loadSoundData();
                    // This is true only when the property is exactly "1".
                    gameOver = (((MIDlet) GloftASC2.instance).getAppProperty("HAS-BLOOD").equals("1"));
                    storeUrl = ((MIDlet) GloftASC2.instance).getAppProperty("MIDLET-FULLVERSION-URL");
                    Display.init(GloftASC2.instance, GloftASC2.display, 240, 320);
                    // adAvailable is never set true on this screen. It is cleared when Display is
                    // ready or no store URL is given.
                    if (Display.isReady() || storeUrl == null)
                        adAvailable = false;
                    String censored = ((MIDlet) GloftASC2.instance).getAppProperty("GL-Censored");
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
                        // The save is read before its bytes are used. Offset 8 gives currentLevel
                        // and offset 10 the held flags.
                        syncSaveData(false);
                        currentLevel = saveData[8];
                        heldFlags = saveData[10];
                        openResource("/12");
                        seekEntry(0);
                        // The table always has 256 entries, read in order from entry 0 of resource
                        // "/12".
                        randomTable = new int[256];
                        for (int i = 0; i < 256; i++)
                            randomTable[i] = readRawInt();
                        closeResource();
                    } else if (animTick == 16) {
                        // These are the same banks that option 115 on screen 50 selects.
                        // languageIndex is 0 and langOffset1 is 1 until a language is chosen.
                        loadStrings(langOffset1);
                        loadStrings(languageIndex);
                    } else if (animTick == 31) {
                        openResource("/2");
                        sprites[15] = loadSprite(15);
                        sprites[14] = loadSprite(14);
                        sprites[49] = loadSprite(49);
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
                        dialogSprite.x = 20;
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
                        itemCount = 7;
                    if (!inSubMenu) {
                        menuFlags[0] = -1;
                        menuFlags[1] = 0;
                        menuFlags[2] = 0;
                        if (menuId == 2) {
                            drawBackdrop(-1);
                            if (cursor == -1)
                                cursor = 0;
                            drawMenuFrame(menuId, 120, (menuId == 4) ? 160 : 95);
                        } else {
                            drawBackdrop(0);
                            drawMenuFrame(menuId, 120, (menuId == 4) ? 160 : 125);
                        }
                        textRenderer.setPalette(0);
                        // Screens 3, 21 and 23 draw only while inGameMenu is set, so any of these
                        // keys or a touch anywhere on the 240x320 screen requests a redraw.
                        if (isPressed(16388) || isPressed(33024) || isPressed(32) || isPressed(131072)
                                || isPressed(262144) || isPressed(65536) || isLastTouchAt(0, 0, 240, 320))
                            inGameMenu = true;
                    }
                    if (inSubMenu) {
                        updateTitleScreen();
                    } else {
                        // The row count for menu 2 is the range of the selected group, cut off at
                        // itemCount. With offsets 5 and 10, itemCount 7 gives 2 rows and itemCount
                        // 12 gives 5. levelOffsets needs at least levelOffsetIndex + 2 entries.
                        int lineCount = (itemCount - 1 < levelOffsets[levelOffsetIndex + 1])
                                ? itemCount : levelOffsets[levelOffsetIndex + 1];
                        moveSelection((menuId == 2) ? (lineCount - levelOffsets[levelOffsetIndex])
                                : menuItems[menuId].length);
                    }
                    handleKeyPress(menuId);
                    break;
                case 3:
                    if (!inSubMenu) {
                        if (inGameMenu) {
                            drawBackdrop(0);
                            textRenderer.setPalette(0);
                            drawMenuFrame(6, 120, 140);
                            textRenderer.setPalette(0);
                        }
                        if (isPressed(16388) || isPressed(33024) || isPressed(32) || isPressed(131072)
                                || isPressed(262144) || isPressed(65536) || isLastTouchAt(0, 0, 240, 320))
                            inGameMenu = true;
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
                    drawTextPanels(getString(languageIndex, 17), null);
                    handleKeyPress(menuId);
                    break;
                case 4:
                    updateStatsPage();
                    break;
                case 5:
                    inGameMenu = false;
                    drawBackdrop(0);
                    drawMenu(999, 125, 0);
                    textRenderer.setPalette(1);
                    textRenderer.drawString(graphics, getString(languageIndex, 6), 120, 85, 17);
                    textRenderer.setPalette(0);
                    textRenderer.setLineSpacing(2);
                    // Seven pages, strings 60 to 66, chosen by cursor 0..6. Anchor 17 is
                    // TOP|HCENTER.
                    textRenderer.drawText(graphics, getString(languageIndex, 60 + cursor), 120, 110, 17);
                    // Anchor 33 is BOTTOM|HCENTER, so the "n / 7" counter sits on the bottom edge.
                    textRenderer.drawText(graphics, (cursor + 1) + " / " + 7, 120, 320, 33);
                    drawTextPanels(getString(languageIndex, 17), null);
                    if (isPressed(8256) || isPressed(4112) || isPressed(131072))
                        inGameMenu = true;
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
                        changeScreen(lastChoice);
                        cursor = 0;
                    }
                    break;
                case 6:
                case 20:
                    drawTextPanel();
                    break;
                case 7:
                    Display.paint(graphics);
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
                    // A true result leaves this screen for menu 2. Music resumes with loopPending
                    // when it is set, otherwise with track 2.
                    boolean backToMenu = (Display.handleKey(keyAction));
                    if (backToMenu) {
                        changeScreen(2);
                        if (loopPending >= 0) {
                            playTrack(loopPending);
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
                    drawBackdrop(-1);
                    graphics.setClip(0, 0, 240, 320);
                    // For the first 67 ticks an animated button and a progress bar show. After
                    // that frame 29 blinks, visible for 5 ticks out of every 10.
                    if (animTick <= 67) {
                        buttons[2].x = 120;
                        buttons[2].y = 263;
                        buttons[2].setAnimation(2);
                        buttons[2].draw(0, 0);
                        buttons[2].update();
                        drawProgressBar(animTick, 67);
                    } else if (animTick % 10 < 5) {
                        sprites[49].drawFrame(graphics, 29, 120, 263, 0, 0, 0);
                    }
                    if (animTick > 1) {
                        graphics.setClip(0, 0, 240, 320);
                        textRenderer.drawText(graphics, getString(baseY + levelIndex, 0), 120, 150, 3);
                    }
                    // loadStage is called once per tick and returns true once the level is ready.
                    // The per-level values below are only reset at that point.
                    if (loadStage(animTick)) {
                        writeShort(saveData, 15, (short) 0);
                        bonusA = defaultBonusA;
                        bonusB = defaultBonusB;
                        savedS = defaultTimeLimit;
                        // This copies bonusA after it has been reset to its default, not the value
                        // from the previous level.
                        Actor.bonusValues[1] = bonusA;
                        resetScrolling();
                        initHudSprites();
                        hudY = 160;
                        scoreBonus = 0;
                        pendingLoad = 0;
                        changeScreen(8);
                        applyItemEffects(levelIndex);
                        // Level 6 always gets cap and allowance 3. Every other level uses the
                        // tables indexed by currentLevel, not levelIndex.
                        if (levelIndex == 6) {
                            Actor.levelCap = 3;
                            Actor.levelAllowance = 3;
                        } else {
                            Actor.levelCap = Actor.levelCaps[currentLevel];
                            Actor.levelAllowance = Actor.levelAllowances[currentLevel];
                        }
                    }
                    System.gc();
                    break;
                case 12:
                case 13:
                    drawBackdrop(0);
                    textRenderer.setPalette(1);
                    if (gameState == 12) {
                        moveSelection(menuItems[5].length);
                        drawMenu(5, 175, 10);
                        drawMenu2(5, 120, 175);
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
                    drawTextPanels(getString(languageIndex, 15), getString(languageIndex, 14));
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
                    // lastTime is adjusted once per entry into this menu. The callers zero
                    // gameStartMark before switching here.
                    if (gameStartMark == 0) {
                        lastTime -= System.currentTimeMillis();
                        gameStartMark = 1;
                    }
                    if (!inSubMenu) {
                        drawBackdrop(-1);
                        if (cachedOverlay != null)
                            cachedOverlay = null;
                        textRenderer.setPalette(0);
                        drawMenuFrame(1, 120, 100);
                        inGameMenu = true;
                        if (isPressed(16388) || isPressed(33024) || isPressed(32) || isPressed(131072)
                                || isPressed(262144) || isPressed(65536))
                            inGameMenu = true;
                    }
                    if (inSubMenu)
                        updateTitleScreen();
                    // Any key pressed last frame restarts animTick on this menu.
                    boolean back = (pendingInput != 0);
                    if (back)
                        animTick = 0;
                    if (!inSubMenu)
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
                    drawTextPanels(getString(languageIndex, 17), getString(languageIndex, 16));
                    if (isPressed(327712)) {
                        // A group is entered only if its first item index is below itemCount,
                        // meaning it has at least one available item.
                        if (levelOffsets[cursor] < itemCount) {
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
                    // starts below itemCount.
                    if (isPressed(8256) && cursor < 2 &&
                            itemCount > levelOffsets[cursor + 1])
                        cursor++;
                    break;
                case 21:
                    if (isPressed(131072) || (isPressed(327712) && menuAction >= 1 && menuAction <= 3))
                        inGameMenu = true;
                    if (inGameMenu) {
                        inGameMenu = false;
                        graphics.setClip(0, 0, 240, 320);
                        drawWorld();
                        switch (menuAction) {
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
                                drawTextPanels(getString(languageIndex, 19), null);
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
                                    gameStartMark = 0;
                                    changeScreen(14);
                                }
                                if (isPressed(131072)) {
                                    if (menuAction == 5) {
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
                                    dialogSprite.y = ypos + textLine;
                                } else if (dialogStyles[dialogIndex] == 2) {
                                    ypos = 2;
                                    // Top-anchored boxes have a minimum height. A 30 px text gives
                                    // 30 + 13 < 57, so textLine becomes 50 and the bar is 63 px
                                    // tall.
                                    if (textLine + 13 < 57)
                                        textLine = 50;
                                    dialogSprite.setAnimation(32);
                                    dialogSprite.y = 0;
                                } else if (dialogStyles[dialogIndex] == 3) {
                                    ypos = 2;
                                    if (textLine + 13 < 57)
                                        textLine = 50;
                                    dialogSprite.setAnimation(33);
                                    dialogSprite.y = 42;
                                } else {
                                    if (textLine + 13 < 57)
                                        textLine = 50;
                                    ypos = 2;
                                    dialogSprite.setAnimation(33);
                                    dialogSprite.y = 42;
                                }
                                drawHighlightBar(0, ypos, 240, textLine + 13);
                                dialogSprite.draw(0, 0);
                                textRenderer.drawText(graphics, dialogTexts[dialogIndex], 60, ypos + 4, 20);
                                drawTextPanels(getString(languageIndex, 19), getString(languageIndex, 16));
                                // A touch in the left 60x40 area moves on one page, never past
                                // dialogMax. The key or a touch on the right soft button jumps
                                // straight to dialogMax.
                                if (isTouchedAt(0, 280, 60, 40)) {
                                    if (dialogIndex < dialogMax)
                                        dialogIndex++;
                                    inGameMenu = true;
                                } else if (isPressed(131072) || isTouchedAt(240 - rightButtonWidth, 299, rightButtonWidth, 21)) {
                                    dialogIndex = dialogMax;
                                }
                                // Reaching dialogMax ends the dialog in the same frame, before
                                // that index is drawn, so dialogMax works as the page count.
                                if (dialogIndex == dialogMax)
                                    if (menuAction == 1) {
                                        // After level 7's closing dialog (menuAction 1),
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
                                        if (menuAction == 3) {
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
                        // langSelected is set on every drawn dialog frame, whichever branch ran.
                        langSelected = true;
                        break;
                    }
                    break;
                case 23:
                    if (isPressed(16388) || isPressed(33024))
                        inGameMenu = true;
                    if (inGameMenu) {
                        drawBackdrop(0);
                        moveSelection(menuItems[5].length);
                        drawMenuFrame(5, 120, 180);
                        graphics.setClip(0, 0, 240, 320);
                        textRenderer.setPalette(1);
                        textRenderer.drawString(graphics, getString(languageIndex, 23), 120, 108, 17);
                        textRenderer.setPalette(0);
                        textRenderer.drawString(graphics, getString(languageIndex, 20), 120, 143, 3);
                    }
                    if (isPressed(327712)) {
                        if (cursor == 0) {
                            isMuted = true;
                            playTrack(2);
                            System.out.println("titel 111111111111111111");
                        } else {
                            isMuted = false;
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
                            String str2 = System.getProperty("microedition.locale").toLowerCase();
                            if (!str2.startsWith("en")) {
                                if (str2.startsWith("de")) {
                                    langChoice = 1;
                                } else if (str2.startsWith("fr")) {
                                    langChoice = 2;
                                } else if (str2.startsWith("it")) {
                                    langChoice = 3;
                                } else if (str2.startsWith("es")) {
                                    langChoice = 4;
                                } else {
                                    langChoice = 0;
                                }
                            } else {
                                langChoice = 0;
                            }
                            System.out.println(" _nativelang >>>>>>>>>>" + str2);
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
                    drawTextPanels("", getString(languageIndex, 16));
                    if (isPressed(327712)) {
                        // When Display is ready, flag 16 is written to save offset 10 and synced
                        // before Display opens. The language passed is the row picked on screen
                        // 50.
                        if (Display.isReady()) {
                            setHeldFlag(16);
                            writeByte(saveData, 10, (int) (byte) heldFlags);
                            syncSaveData(true);
                            changeScreen(7);
                            int li = langChoice2;
                            Display.open(getString(languageIndex, 25) + "...", li);
                            System.out.println("AppCurrentLanguage=" +
                                    li);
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
                        scoreBonus = 38;
                        drawWorld();
                        optionSprite.x = player.x;
                        optionSprite.y = player.y - 66;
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
                                scoreBonus = 0;
                            }
                        break;
                    }
                    scoreBonus = 0;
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
                        drawBackdrop(0);
                        try {
                            moveSelection(menuItems[8].length);
                            drawMenuFrame(8, 120, 160);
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
                        // Its first bank is the menu bank, base + 1 is langOffset1, base + 2 is
                        // the level bank and baseY, and base + 8 is the extra bank. For example,
                        // base 9 gives 10, 11 and 17.
                        switch (menuItems[8][cursor]) {
                            case 115:
                                Actor.menuTextBank = 0;
                                Actor.levelTextBank = 2;
                                Actor.extraTextBank = 8;
                                languageIndex = 0;
                                langOffset1 = 1;
                                baseY = 2;
                                try {
                                    loadStrings(langOffset1);
                                    // Level strings are loaded by baseY + levelIndex, so they
                                    // match the current level.
                                    loadStrings(baseY + levelIndex);
                                    loadStrings(languageIndex);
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
                                langOffset1 = 10;
                                baseY = 11;
                                try {
                                    loadStrings(langOffset1);
                                    loadStrings(baseY + levelIndex);
                                    loadStrings(languageIndex);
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
                                langOffset1 = 19;
                                baseY = 20;
                                try {
                                    loadStrings(langOffset1);
                                    loadStrings(baseY + levelIndex);
                                    loadStrings(languageIndex);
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
                                langOffset1 = 28;
                                baseY = 29;
                                try {
                                    loadStrings(langOffset1);
                                    loadStrings(baseY + levelIndex);
                                    loadStrings(languageIndex);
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
                                langOffset1 = 37;
                                baseY = 38;
                                try {
                                    loadStrings(langOffset1);
                                    loadStrings(baseY + levelIndex);
                                    loadStrings(languageIndex);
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
                            writeByte(saveData, 96, (int) (byte) langChoice);
                            syncSaveData(true);
                            System.out.println("saved succesfully");
                        } catch (Exception e) {
                            System.out.println("saving rms fail");
                            System.out.println(e);
                        }
                        langChoice2 = cursor;
                        System.out.println("language no=" +
                                langChoice2);
                        // With langStep 0 the sound question, screen 23, comes next with row 1
                        // preselected. Otherwise the flow goes to screen 3.
                        if (langStep == 0) {
                            System.out.println("SOUND  FALSE");
                            cursor = 1;
                            isMuted = false;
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
            if (paused2) {
                // Screens 1, 9, 15 and 26 keep their tick count on resume. On 1, 9 and 26 the tick
                // drives timed steps.
                if (gameState != 1 && gameState != 9 && gameState != 15 && gameState != 26)
                    animTick = 0;
                // Gameplay screens 8 and 17 drop into the in-game menu on resume, unless a script
                // is running.
                if (gameState == 8 || gameState == 17) {
                    cursor = 0;
                    gameStartMark = 0;
                    if (!hasActiveScript())
                        changeScreen(14);
                    langSelected = true;
                }
                if (gameState == 14 || gameState == 12)
                    cursor = 0;
                if ((lastAction == 8 || lastAction == 12 || lastAction == 0) &&
                        inSubMenu ||
                        gameState == 23)
                    cursor = 1;
                updateTouchState();
                backPressed = true;
                // Music resumes only for loopPending 0, 1, 2 or 4, and not on screens 14, 9 or 7.
                if ((loopPending == 2 || loopPending == 0 || loopPending == 4 || loopPending == 1) && loopPending >= 0 && gameState != 14 && gameState != 9 && gameState != 7)
                    playTrack(loopPending);
                clearInputFlags();
                // This forces the next frame of the current screen to redraw.
                inGameMenu = true;
            }
            updateTouchState();
            graphics = null;
            paused2 = false;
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
            inputPrevPrev = inputLatch;
            currentKeyFlags = 0;
            inputLatch = 0;
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
