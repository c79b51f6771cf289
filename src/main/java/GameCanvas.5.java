import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static and shared by every instance. gameState selects the screen, and
 * menuItems[screen][cursor] gives the entry id that handleKeyPress dispatches on.
 */
final class GameCanvas
extends Canvas
implements GameListener, Runnable
{
    private static int menuMode;
    private static SpriteSheet textRenderer;
    public static SpriteSheet[] sprites;
    private static Image backgroundImage;
    private static Image cachedOverlay;
    private static Graphics graphics;
    public static int gameState;
    private static int lastChoice;
    public static int animTick;
    private static boolean paused;
    public static boolean paused2;
    public static int cameraX;
    public static int animFrame;
    public static int lastLevel;
    public static int keyUp = 2;
    public static Actor cursor2;
    private static boolean inSubMenu;
    private static int languageIndex = 0;
    private static int langStep = 0;
    private static int langChoice = -1;
    private static int langChoice2 = -1;
    private static long secondsLeft;
    public static long lastTickMs = 0L;
    public static long elapsedMs = 0L;
    private static boolean inGameMenu;
    private static int gameStartMark = 0;
    /**
     * Indexed by levelIndex, so levelIndex must stay within 0..8.
     */
    static int[] frameTable = { 0, 0, 0, 1, 1, 1, 1, 1, 1 };
    public static int levelIndex;
    private static int itemCount;
    public static boolean dirty;
    public static int[][] hitBoxes;
    public static int cursorPos;
    public static int[] stats;
    private static final int[] baseReward;
    private static final int[] rewardMultiplier;
    private static final int[] bonusFast;
    private static final int[] bonusMid;
    private static final int[] bonusSlow;
    public static boolean loaded;
    public static long lastTime;
    public static int pendingAction;
    private static int[] itemList;
    private static Actor[] buttons;
    public static int currentLevel;
    private static int menuId;    
    public static int cursor;
    private static int[][] menuItems;
    private static int[][] menuTableBackup;
    
    private static boolean cheatsEnabled;
    
    /**
     * Menu stack shared by case 3 and popMenuState. A push increments stackDepth before writing
     * and a pop reads before decrementing, so every pop needs a matching earlier push.
     */
    private static int[] savedScreens;
    private static int[] savedSubStates;
    private static int[] savedCursors;
    private static int stackDepth;
    private static int lastAction;
    private static boolean adAvailable;
    private static String storeUrl;
    private static Actor hudSprite;
    public static byte bonusA;
    public static byte bonusB;
    private static byte defaultBonusA;
    private static byte defaultBonusB;
    public static int coinCount;
    public static String message;
    public static int animTicks;
    public static boolean langSelected;
    public static Actor tempActor;
    public static int savedS;
    private static int defaultTimeLimit;
    public static int pendingScore;
    public static Actor auxSprite;
    public static int auxCounter;
    /**
     * Save layout as used here: byte 8 is currentLevel, byte 10 is heldFlags, and byte 14 is
     * progress (low four bits hold the next levelIndex, and 0x10 is set once the last level is
     * done). Shorts at 40, 42 and 44 hold bonusA, bonusB and savedS. Best rewards start at 46, in
     * 14 bytes per currentLevel. Byte 146 holds controlMode + 1.
     */
    static byte[] saveData;
    private static int heldFlags;
    private static int[] levelOffsets;
    private static int levelOffsetIndex;
    private static boolean isMuted;
    private static int currentTrack;
    static int lastTouchX, lastTouchY;
    public static int controlMode;
    private static Image dpadImage, dpadImage2;

    
    private static void showMissionResults() {
        int row;
        int reward = baseReward[currentLevel];
        int firstStat = stats[0];
        if (isPressed(458784)) {
            inGameMenu = true;
        }
        if (inGameMenu) {
            inGameMenu = false;
            // Only an entry with animTick 1 folds pendingScore into savedS and unloads the level.
            // animTick is set to 50 right after, so a later redraw does not add the score twice.
            if (animTick == 1) {
                savedS += pendingScore;
                pendingScore = 0;
                unloadLevel();
            }
            // 50 exceeds every row threshold (0, 10 ... 40), so all rows and values are drawn in
            // one pass.
            animTick = 50;
            graphics.setClip(0, 0, 240, 320);
            drawBackdrop(0xffffffff);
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
                // Reward is baseReward, plus (stats[0] + the savedS difference) *
                // rewardMultiplier, plus the time bonus, plus baseReward again on levels other
                // than 2 and 5.
                reward += firstStat * rewardMultiplier[currentLevel];
            }
            if (animTick > 10) {
                row = stats[1];
                textRenderer.drawString(graphics, new StringBuffer().append("").append(row).toString(), 210, 120, Graphics.RIGHT | Graphics.VCENTER);
            }
            if (animTick > 20) {
                row = savedS - defaultTimeLimit;
                if (row < 0) {                  
                    row = row + 4;                    
                }
                textRenderer.drawString(graphics, new StringBuffer().append("").append(row).toString(), 210, 140, Graphics.RIGHT | Graphics.VCENTER);
                reward += row * rewardMultiplier[currentLevel];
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
                    timeBonus = bonusFast[currentLevel];
                } else if (seconds < 300) {
                    timeBonus = bonusMid[currentLevel];
                } else if (seconds < 600) {
                    timeBonus = bonusSlow[currentLevel];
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
                reward += baseReward[currentLevel];
                ++row;
            }
            textRenderer.drawString(graphics, getString(languageIndex, 56), 30, 100 + 20 * (row + 1), Graphics.LEFT | Graphics.VCENTER);
            textRenderer.drawString(graphics, new StringBuffer().append("").append(reward).toString(), 210, 100 + 20 * (row + 1), Graphics.RIGHT | Graphics.VCENTER);
            GameCanvas.writeTextPanels(getString(languageIndex, 78), getString(languageIndex, 16));
        }
        // 458784 is the bitwise union of 327712 and 131072 (0x50020 | 0x20000), so either key
        // stores the results first, and the branch below then picks the next screen.
        if (isPressed(458784)) {
            // Best rewards are shorts, one per levelIndex 0..6, inside a 14-byte block per
            // currentLevel. Example: currentLevel 1 and levelIndex 3 give offset 46 + 14 + 6 = 66.
            // Only a higher reward replaces the stored one.
            if (reward > readShort(saveData, 46 + currentLevel * 14 + (levelIndex << 1))) {
                GameCanvas.writeShort(saveData, 46 + currentLevel * 14 + (levelIndex << 1), (short)reward);
            }
            // levelIndex is advanced before saving, so byte 14 records the level to play next.
            // After the seventh level it is stored as 0x10 | 6 instead.
            if (++levelIndex < 7) {
                defaultBonusA = bonusA;
                defaultBonusB = bonusB;
                defaultTimeLimit = savedS;
                GameCanvas.writeByte(saveData, 8, currentLevel);
                GameCanvas.writeByte(saveData, 10, heldFlags);
                // Stored progress only ever rises here.
                if (saveData[14] < levelIndex) {
                    GameCanvas.writeByte(saveData, 14, levelIndex);
                }
                // These carry forward as the next level's starting values and are what the
                // continue entry (case 2) reads back.
                GameCanvas.writeShort(saveData, 40, (short)bonusA);
                GameCanvas.writeShort(saveData, 42, (short)bonusB);
                GameCanvas.writeShort(saveData, 44, (short)savedS);
                GameCanvas.writeShort(saveData, 32, (short)0);
                GameCanvas.syncSaveData(true);
            } else {
                GameCanvas.writeByte(saveData, 14, 0x10 | levelIndex - 1);
                // currentLevel stops advancing at 2.
                if (currentLevel < 2) {
                    GameCanvas.writeByte(saveData, 8, currentLevel + 1);
                }
            }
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
            // Without Display and without the ad link, the backup table replaces menuItems for
            // every later lookup.
            if (!Display.isAvailable() && !adAvailable) {
                System.out.println("igpppppppppppppppppppppppppp");
                menuItems = menuTableBackup;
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
        menuId = savedSubStates[stackDepth];
        cursor = savedCursors[stackDepth];
        --stackDepth;
    }
    
    private static void handleKeyPress(int screen) {
        // While the confirm dialog is open, 131072 closes it and 262144 runs the action for the
        // entry under the cursor. Entry 8 goes to state 11, 12 restarts the level, and 0 unloads
        // and returns to screen 2. Both of the latter also clear the three stage flags.
        if (inSubMenu) {
            if (isPressed(131072)) {
                inSubMenu = false;
                animTick = 0;
            } else if (isPressed(262144)) {
                inSubMenu = false;
                if (menuItems[screen][cursor] == 8) {
                    gameState = 11;
                } else if (menuItems[screen][cursor] == 12) {
                    GameCanvas.startLevel(false);
                    Actor.stageFlag = false;
                    Actor.stageEventFlag = false;
                    Actor.stageEndFlag = false;
                } else if (menuItems[screen][cursor] == 0) {
                    GameCanvas.unloadLevel();
                    GameCanvas.changeScreen(2);
                    Actor.stageFlag = false;
                    Actor.stageEventFlag = false;
                    Actor.stageEndFlag = false;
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
                gameStartMark = 0;
                // The options screen returns to the in-game menu when opened from there or when
                // menuMode is 2, and otherwise to screen 2 when menuMode is 1.
                if (lastChoice == 14 || menuMode == 2) {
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
                langSelected = true;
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
                    isMuted = !isMuted;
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
                GameCanvas.writeShort(saveData, 15, (short)0);
                popMenuState();
                cursor = 0;
                GameCanvas.changeScreen(9);
            } else if (screen == 4) {
                cachedOverlay = null;
                backgroundImage = null;
                currentLevel = cursor;
                GameCanvas.writeByte(saveData, 15, (byte)currentLevel);
                GameCanvas.writeShort(saveData, 15, (short)0);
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
                        GameCanvas.writeByte(saveData, 14, levelIndex);
                        GameCanvas.syncSaveData(true);
                        // 60, 60 and 0 are the new-game defaults, and continuing also falls back
                        // to 60 when a stored bonus is zero.
                        defaultBonusA = 60;
                        defaultBonusB = 60;
                        defaultTimeLimit = 0;
                        GameCanvas.changeScreen(20); 
                        System.out.println("DIfficult ......................");
                    }
                    break;
                }
                case 0: {
                    inSubMenu = true;
                    cursor = 1;
                    lastAction = 0;
                    break;
                }
                case 2: {
                    cachedOverlay = null;
                    backgroundImage = null;
                    // Mask 0xF drops the 0x10 completion flag.
                    levelIndex = saveData[14] & 0xF;
                    if ((defaultBonusA = (byte)GameCanvas.readShort(saveData, 40)) == 0) {
                        defaultBonusA = 60;
                    }
                    if ((defaultBonusB = (byte)GameCanvas.readShort(saveData, 42)) == 0) {
                        defaultBonusB = 60;
                    }
                    defaultTimeLimit = GameCanvas.readShort(saveData, 44);
                    currentLevel = saveData[8];
                    heldFlags = saveData[10];
                    cursor = 0;
                    GameCanvas.changeScreen(9);
                    break;
                }
                case 3: {
                    // push the current menu state before opening the level list
                    stackDepth++;
                    savedScreens[stackDepth] = gameState;
                    savedSubStates[stackDepth] = menuId;
                    savedCursors[stackDepth] = cursor;
                    cursor = 0;
                    cursor = -1;
                    // The list length is the number of reached levels: progress 3 shows 4 entries,
                    // and all unlocked shows 7.
                    if (Actor.allLevelsUnlocked) {
                        itemCount = 7;
                    } else {
                        itemCount = (saveData[14] & 0xF) + 1;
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
                    inSubMenu = true;
                    cursor = 1;
                    lastAction = 8;
                    break;
                }
                case 110: {                
                    // Toggles between 0 and 1. It is stored as controlMode + 1, so byte 146 holds
                    // 1 or 2, and a zero there never stands for a mode.
                    controlMode = 1 - controlMode;                   
                    try {
                        GameCanvas.writeByte(saveData, 146, (byte) controlMode + 1);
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
                    langSelected = true;
                    if (loaded) {
                        if (elapsedMs != 0L) {
                            System.out.println("in igm with intrupt");
                    		lastTime += System.currentTimeMillis();
                    		elapsedMs = 0L;
                        } else {
                            lastTime += System.currentTimeMillis();
                            System.out.println("in igm without");
                        }
                    }
                    break;
                }
                case 12: {
                    inSubMenu = true;
                    cursor = 1;
                    lastAction = 12;
                    langSelected = true;
                    break;
                }
                case 45: {
                    if (Display.isAvailable()) {
                        // Flag 16 is written to the save before the external screen opens.
                        setHeldFlag(16);
                        GameCanvas.writeByte(saveData, 10, (byte) heldFlags);
                        GameCanvas.syncSaveData(true);
                        GameCanvas.changeScreen(7);
                        int temp = langChoice2;
                        Display.enter(new StringBuffer().append(getString(languageIndex, 25)).append("...").toString(), temp);
                        System.out.println(new StringBuffer().append("IGP.enterrrrrrrrrrrrrr lang >> ").append(temp).toString());
                    }
                    if (adAvailable) {
                        try {
                            System.out.println(" STOP sound and Connect to OVI WEBSITE");
                            stopTrack();
                            ((MIDlet)GloftASC2.instance).platformRequest(storeUrl);
                            setHeldFlag(16);
                            GameCanvas.writeByte(saveData, 10, (byte) heldFlags);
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
                    if (Display.isReady()) {
                        stopTrack();
                        Display.open();
                    }
                    break;
                }
                case 23: {
                    // After the toggle, false stops the track and sets currentTrack to -1. True
                    // starts track 12 on screen 1 and track 20 elsewhere.
                    isMuted = !isMuted;
                    animTick = 0;
                    if (!isMuted) {
                        stopTrack();
                        currentTrack = -1;
                    } else if (isMuted) {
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
                int tempIndex = cursor > -1 ? cursor : 0;
                if (menuItems[screen][tempIndex] != 23) {                    
                    playTrack(20);                    
                }
            }
        }
    }
    
    private static void initHudSprites() {
        GameCanvas.hudSprite = null;
        (hudSprite = new Actor()).sprite = sprites[15];
        // bonusA 60, 80 or anything else maps to animation 12, 13 or 14. drawInterface draws 3 +
        // animation - 12 health segments, so 3, 4 or 5.
        if (bonusA == 60) {
            hudSprite.setAnimation(12);
        } else if (bonusA == 80) {
            hudSprite.setAnimation(13);
        } else {
            hudSprite.setAnimation(14);
        }
        hudSprite.offsetX = 0;
        hudSprite.offsetY = 0;
        coinCount = 0;
        Actor.hudSelection = -1;
        Actor.hudSelectionActive = false;
        (tempActor = new Actor()).sprite = sprites[15];
    }
    
    private static void drawInterface() 
    {             
         
            if (controlMode == 1  && gameState != 14) {
                int oldPressMode = 0;
                int pressMode = -1;
                if (isInRect(lastTouchX, lastTouchY, 5, 190, 96, 96))   
                 pressMode = classifyRegion(lastTouchX, lastTouchY, 37, 69, 222, 254);
                // classifyRegion index 4 shares frame 0 with no touch. Indices 0..3 map to frames
                // 1..4, and 5..8 keep their own number. Example: index 2 draws frame 3, and index
                // 6 draws frame 6.
                if (pressMode != -1 && pressMode != 4) {
                    oldPressMode = pressMode+1;
                    if(pressMode>4)
                    oldPressMode--;
                }
                sprites[51].drawFrame(graphics, oldPressMode, 5, 190,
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
                if (frameTable[levelIndex] == 3) {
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
                        if (dpadImage2 == null)
                        dpadImage2 = Image.createImage("/d-pad1.png");
                        graphics.drawImage(dpadImage2, 125, 230, 0);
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
                        if (dpadImage2 == null)
                        dpadImage2 = Image.createImage("/d-pad1.png");
                        graphics.drawImage(dpadImage2, 155, 150, 0);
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

		if (langSelected
        		|| (GameCanvas.hudSprite.animation == 27 || GameCanvas.hudSprite.animation == 28)) {
            GameCanvas.graphics.setClip(0, 0, 240, 38);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 5, 240, 26);
            GameCanvas.graphics.setColor(741499);
            GameCanvas.graphics.fillRect(0, 0, 240, 5);
            GameCanvas.graphics.fillRect(0, 31, 240, 7);
            GameCanvas.graphics.setColor(2404825);
            // bonusA is a divisor below, so zero is replaced with 60 before the clip width is
            // computed.
            if (GameCanvas.bonusA == 0) {
                GameCanvas.bonusA = 60;
            }
            if (GameCanvas.hudSprite.animation == 27
                    || GameCanvas.hudSprite.animation == 28) {
                if (GameCanvas.hudSprite.frame == 1
                        && GameCanvas.hudSprite.frameTime == 0) {

                    GameCanvas.playTrack(14);
                }
                if (GameCanvas.hudSprite.isAnimationDone()) {
                    // Each finished 27 or 28 animation adds 20, capped at 100, and bonusB grows
                    // only when the cap did not apply. 100 + 20 = 120 still fits in a byte, so the
                    // clamp sees it before any wrap.
                    if ((GameCanvas.bonusA += 20) > 100) {
                        GameCanvas.bonusA = 100;
                    } else {
                        GameCanvas.bonusB += 20;
                    }
                    Actor.hitPoints[1] = GameCanvas.bonusA;
                    // 27 settles on animation 13 and 28 on 14, matching what initHudSprites picks
                    // for bonusA 80 and 100.
                    if (GameCanvas.hudSprite.animation == 27) {
                        GameCanvas.hudSprite.setAnimation(13);
                    } else {
                        GameCanvas.hudSprite.setAnimation(14);
                    }
                }
            }

            if (Actor.hitPoints[1] > GameCanvas.bonusA) {
                Actor.hitPoints[1] = GameCanvas.bonusA;
            }
            // The clip width shows only part of the segments. Example: hitPoints 60, bonusA 60 and
            // bonusB 60 give 60 + 3 - 2 = 61 pixels, enough for all three 18-pixel segments spaced
            // 19 apart (56 pixels).
            GameCanvas.graphics.setClip(45, 18, Actor.hitPoints[1] * GameCanvas.bonusB
                    / GameCanvas.bonusA + Actor.hitPoints[1] / 20 - 2, 5);
            for (int segment = 0; segment < 3 + GameCanvas.hudSprite.animation - 12; ++segment) {
                GameCanvas.graphics.fillRect(45 + segment * 19, 18, 18, 5);
            }
            GameCanvas.graphics.setClip(0, 0, 240, 320);
            GameCanvas.hudSprite.update(0, 0);
            GameCanvas.hudSprite.draw();

            // The top bar is repainted only on request, and setting langSelected again asks for
            // the next repaint.
            GameCanvas.langSelected = false;
            GameCanvas.graphics.setClip(135, 0, 105, 38);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(135, 5, 105, 26);
            sprites[15].drawFrame(graphics, 94, 135, 19, 0, 0,
                    0);
            // Only the last digit of savedS + pendingScore is shown, so 23 shows " 3".
            GameCanvas.textRenderer.drawString(GameCanvas.graphics,
                    new StringBuffer().append(" ")
                            .append((savedS + pendingScore) % 10).toString(),
                    145, 19, 6);
        }
        // animTicks counts down once per draw and clears the message at 0. A negative value is
        // never decremented, so the message stays until replaced.
        if (GameCanvas.message != null && GameCanvas.animTicks != 0) {
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 275, 240, 45);
            GameCanvas.textRenderer.drawWrappedString(GameCanvas.graphics,
                    GameCanvas.message, 120, 282, 17);
            if (GameCanvas.animTicks > 0) {
                --GameCanvas.animTicks;
            }
            if (GameCanvas.animTicks == 0) {
                GameCanvas.message = null;
                GameCanvas.langSelected = true;
            }
        }
        
        if (!GameCanvas.paused && GameCanvas.loaded
		        && gameState != 14) {
        	
            GameCanvas.graphics.setClip(160, 5, 85, 26);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(160, 5, 85, 26);
            System.out.println(new StringBuffer().append("bfor  after executing in drawinterface")
            		.append((lastTime-System.currentTimeMillis())/1000L).toString());
            System.out.println(new StringBuffer().append("leveltimer=============")
            		.append(lastTime).toString());
            // Integer division truncates toward zero, so 0.9 s left and 0.9 s over both show 0.
            secondsLeft = (lastTime-System.currentTimeMillis())/1000L;
            textRenderer.drawString(graphics,new StringBuffer().append(
                    GameCanvas.getString(languageIndex,
                            91)).append(": ").append(secondsLeft)
                    .toString(), 230, 19, Graphics.RIGHT | Graphics.VCENTER);
        }
    }
    
    /**
     * Each call adds one to pendingScore. When the running total is a positive multiple of 10, the
     * flag-8 prompt (string 59) shows once, and on any other total the flag-4 prompt (string 58)
     * shows once. heldFlags is saved at byte 10, so each prompt stays shown-once after a save.
     */
    public static void tickAlchemicalStep() {
        System.out.println("DrawAlchemicalInterface(");
        GameCanvas.pendingScore++;
        if ((GameCanvas.savedS + GameCanvas.pendingScore) % 10 == 0
                && GameCanvas.savedS + GameCanvas.pendingScore > 0) {
            if (isHeldFlagClear(8)) {
                setHeldFlag(8);
                if (updateCamera(0, languageIndex, 59, -1)) {
                    GameCanvas.changeScreen(21);
                }
            }
            if (bonusA == 60) {
                System.out.println("init_hp if cond");
            } else if (bonusA == 80) {
                hudSprite.setAnimation(28);
            }
        } else if (isHeldFlagClear(4)) {
            setHeldFlag(4);
            if (updateCamera(0, languageIndex, 58, -1)) {
                changeScreen(21);
            }
        }
        langSelected = true;
    }
}
