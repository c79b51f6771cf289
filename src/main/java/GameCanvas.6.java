import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements GameListener, Runnable {
    private static SpriteSheet bottomSprites;
    private static SpriteSheet topSprites;
    public static SpriteSheet[] sprites;
    private static Random random;
    private static Graphics graphics;
    public static int gameState;
    public static int animTick;
    public static boolean paused2;
    public static int cameraX;
    public static int animPhase;
    public static int animFrame;
    public static int lastLevel;
    public static Actor focusActor;
    public static Actor cursor2;
    private static int lastMapKey = -1;
    private static int baseY = 2;
    public static long lastTickMs = 0L;
    static int[] frameTable = {0, 0, 0, 1, 1, 1, 1, 1, 1};
    public static int levelIndex;
    public static boolean dirty;
    public static int[][] hitBoxes;
    public static int cursorPos;
    public static int[] stats;
    public static boolean loaded;
    public static long startMs;
    public static long lastTime;
    public static int lastKey;
    public static int pendingAction;
    public static int currentLevel;
    public static boolean gameOver;
    private static Actor hudSprite;
    public static byte bonusA;
    public static byte bonusB;
    private static byte defaultBonusA;
    private static byte defaultBonusB;
    public static String message;
    public static boolean langSelected;
    public static Actor overlay;
    public static int savedS;
    private static int defaultTimeLimit;
    public static int pendingScore;
    public static int pendingY;
    public static Actor boss;
    private static int bossHp;
    static int levelScore;
    private static byte[] spriteIndexA;
    private static byte[] spriteIndexB;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static boolean fullRedraw;
    public static Actor player;
    public static Actor secondary;
    public static Actor focus;
    public static int auxCounter;
    public static Actor[] actors;
    public static int actorCount;
    public static Actor[] extraActors;
    private static int[] freeSlots;
    private static int freeCount;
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
    private static byte[][][] scriptBlobs;
    private static short[] scriptIds;
    private static short[] scriptFlags;
    private static int[][] scriptOffsets;
    static byte[] saveData;
    private static int pendingLoad;

    // Draws the given tile range into the wrapping back buffer (13 x 16 tiles of 20 px).
    private static void drawTileRange(int x0, int y0, int x1, int y1) {
        for (int y = y0; y <= y1; y++) {
            int tileRow = y % 16;
            for (int x = x0; x <= x1; x++) {
                int tileCol = x % 13;
                // A level whose frameTable entry is 5 has no top layer. loadMapData and loadStage
                // never load its topTiles or topSprites, so this check must stay in step with
                // theirs.
                if (frameTable[levelIndex] != 5) {
                    Graphics target = backGraphics;
                    // Both layers are indexed with mapCols, so the bottom layer must have the same
                    // width as the top one.
                    int idx = x + y * mapCols;
                    int yPix = tileRow * 20;
                    int xPix = tileCol * 20;
                    Graphics graphics = target;
                    // Tile value 255 is empty and leaves the buffer untouched. The bottom layer is
                    // drawn second, so its pixels cover the top layer's in the same cell.
                    if ((topTiles[idx] & 0xff) != 255) {
                        int flags = 0;
                        int tile = topTiles[idx] & 0xff;
                        int attrByte;
                        int attrBits;
                        // two attribute bits per tile, four tiles per byte
                        if ((attrBits = (attrByte = topAttr[idx >> 2] & 0xff) >> (3 - (idx & 3) << 1) & 3) != 0) {
                            if ((attrBits & 1) != 0) {
                                flags = 1;
                            }
                            if ((attrBits & 2) != 0) {
                                flags |= 2;
                            }
                        }
                        topSprites.drawTile(graphics, tile, xPix, yPix, flags);
                    }
                }
                Graphics target = backGraphics;
                int idx = x + y * mapCols;
                int yPix = tileRow * 20;
                int xPix = tileCol * 20;
                Graphics graphics = target;
                if (idx < 0 || idx >= bottomTiles.length) {
                    System.out.println(new StringBuffer().append("invalid bottom map index : ").append(idx).toString());
                    gameState = 11;
                }
                if ((bottomTiles[idx] & 0xff) != 255) {
                    int flags = 0;
                    int tile = bottomTiles[idx] & 0xff;
                    int attrByte;
                    int attrBits;
                    if ((attrBits = (attrByte = bottomAttr[idx >> 2] & 0xff) >> (3 - (idx & 3) << 1) & 3) != 0) {
                        if ((attrBits & 1) != 0) {
                            flags = 1;
                        }
                        if ((attrBits & 2) != 0) {
                            flags |= 2;
                        }
                    }
                    bottomSprites.drawTile(graphics, tile, xPix, yPix, flags);
                }
            }
        }
    }

    /**
     * Clips to clipW x clipH at screen (x, y) and shifts the back buffer so its point (originX,
     * originY) lands on (x, y).
     */
    private static void drawSprite(int originX, int originY, int clipW, int clipH, int x, int y) {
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
     * are reused last-freed first. When no hole is free and the list holds auxCounter entries, the
     * actor is silently not added.
     */
    public static void addActor(Actor actor) {
        actor.slot = -98;
        if (freeCount > 0) {
            actors[freeSlots[--freeCount]] = actor;
            return;
        }
        if (actorCount >= auxCounter) {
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
        writeShort(levelData, slot * 14 + 2, (short) actor.posX);
        writeShort(levelData, slot * 14 + 4, (short) actor.posY);
        writeInt(levelData, slot * 14 + 6, actor.counter);
        writeInt(levelData, slot * 14 + 10, actor.flags);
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
        cursorPos = 0;
        hitBoxes = new int[10][];
        if (!keepState) {
            for (int i = 0; i < auxCounter; i++) {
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
                    Actor target = actor;
                    actor.status = levelData[i * 14];
                    target.subStatus = levelData[i * 14 + 1];
                    target.posX = readShort(levelData, i * 14 + 2);
                    target.posY = readShort(levelData, i * 14 + 4);
                    target.counter = readInt(levelData, i * 14 + 6);
                    target.flags = readInt(levelData, i * 14 + 10);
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
        cursor2 = null;
        message = null;
        restoreTiles();
    }

    // Performs one step of level loading; returns true once all steps are done.
    private static boolean loadStage(int stage) {
        try {
            if (stage == 1) {
                loadStrings(baseY + levelIndex);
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
                int copy = phase;
                int phaseCopy = phase;
                if (phase == 0) {
                    // The resource opened in phase 0 stays open until phase 1 closes it, so phases
                    // 0 and 1 must run back to back. Each level has two sheet indices, bottom at 2
                    // * levelIndex and top just after.
                    openResource("/11");
                    bottomSprites = loadSprite(spriteIndexA[levelIndex << 1]);
                } else if (phaseCopy == 1) {
                    if (frameTable[levelIndex] != 5) {
                        topSprites = loadSprite(spriteIndexA[(levelIndex << 1) + 1]);
                    }
                    fullRedraw = true;
                    closeResource();
                } else if (phaseCopy == 2) {
                    byte sheetId = spriteIndexB[levelIndex << 1];
                    bottomSprites.loadFrames(sheetId);
                    bottomSprites.prepare(sheetId, 0, -1, -1);
                    bottomSprites.finishLoading();
                } else if (phaseCopy == 3) {
                    if (frameTable[levelIndex] != 5) {
                        byte sheetId = spriteIndexB[(levelIndex << 1) + 1];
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
                int level = levelIndex;
                openResource(mapNames[level]);
                byte[] scriptData = readEntry(0);
                byte[] blobData = readEntry(7);
                closeResource();
                levelScript = scriptData;
                byte[] data = blobData;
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
                                // with operand length from lookupCode.
                                if ((cmd = data[pos++]) >= 100) {
                                    pos += lookupCode(cmd);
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
                    unlockedA[i] = 0;
                }
                for (int i = 0; i < 11; i++) {
                    unlockedB[i] = 0;
                }
                for (int i = 0; i < 11; i++) {
                    unlockedC[i] = 0;
                }
                for (int i = 0; i < 3; i++) {
                    unlockedD[i] = 0;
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
                        unlockedA[Actor.spriteOfType[params[0]]] = 1;
                    }
                    if (params[0] == 3) {
                        unlockedB[params[11]] = 1;
                    }
                    if (params[0] == 4) {
                        unlockedC[params[11]] = 1;
                    }
                    if (params[0] == 17) {
                        unlockedD[params[11]] = 1;
                    }
                }
                if (sprites[51] == null) {
                    sprites[51] = loadSprite(51);
                    sprites[51].prepare(0, 0, -1, -1);
                }
                return false;
            }
            if (stage < 62) {
                // Stages 10 to 61 each handle one of the 52 sprite sets, only if the script needs
                // it. Sets 0, 3, 4 and 17 are loaded without setFrame(0). Set 0 is prepared at
                // stage 63.
                int slot = stage - 10;
                if (unlockedA[slot] == 1) {
                    sprites[slot] = loadSprite(slot);
                    if (slot != 4 && slot != 3 && slot != 17 && slot != 0) {
                        sprites[slot].setFrame(0);
                        return false;
                    }
                }
                return false;
            }
            if (stage == 62) {
                for (int i = 0; i < 11; i++) {
                    if (unlockedB[i] == 1) {
                        // Variant sheets are numbered 22 to 32 for type 3, 33 to 43 for type 4,
                        // and 44 to 46 for type 17.
                        SpriteSheet.type3Sprites[i] = loadSprite(i + 22);
                        SpriteSheet.type3Sprites[i].setFrame(0);
                    }
                }
                for (int i = 0; i < 11; i++) {
                    if (unlockedC[i] == 1) {
                        SpriteSheet.type4Sprites[i] = loadSprite(i + 33);
                        SpriteSheet.type4Sprites[i].setFrame(0);
                    }
                }
                for (int i = 0; i < 3; i++) {
                    if (unlockedD[i] == 1) {
                        SpriteSheet.type17Sprites[i] = loadSprite(i + 44);
                        SpriteSheet.type17Sprites[i].setFrame(0);
                    }
                }
                sprites[6] = loadSprite(6);
                sprites[12] = loadSprite(12);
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
        for (int i = 0; i < auxCounter; i++) {
            if (extraActors[i] != null) {
                extraActors[i].sprite = null;
                extraActors[i] = null;
            }
        }
        // Text rows below baseY survive unloading. loadStrings fills rows from baseY onward for
        // the level.
        for (int index = baseY; index < 45; index++) {
            int row = index;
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
        cursorPos = 0;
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
            if ((saved = readShort(saveData, 15)) != 0) {
                // The player must exist here, so the level script must contain a type-0 actor.
                player.posX = readShort(saveData, 16);
                player.posY = readShort(saveData, 18);
                player.flipped = readShort(saveData, 20) == 1;
                Actor.progress = readShort(saveData, 22);
                Actor.itemCount = readShort(saveData, 24);
                stats[0] = readShort(saveData, 32);
                stats[3] = readShort(saveData, 34);
                stats[2] = readShort(saveData, 36) * 1000;
                bonusA = (byte) readShort(saveData, 26);
                bonusB = (byte) readShort(saveData, 28);
                savedS = (byte) readShort(saveData, 30);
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
                bonusA = defaultBonusA;
                bonusB = defaultBonusB;
                savedS = defaultTimeLimit;
                boss = null;
            }
        } else {
            resetCounters();
            applyItemEffects(levelIndex);
            // Clearing the marker makes a later resumed start fall back to defaults rather than
            // old saved values.
            writeShort(saveData, 15, (short) 0);
            bonusA = defaultBonusA;
            bonusB = defaultBonusB;
            savedS = defaultTimeLimit;
            boss = null;
        }
        Actor.bonusValues[1] = bonusA;
        initScriptOffsets();
        resetScrolling();
        initHudSprites();
        pendingLoad = 0;
        Actor.levelParam = Actor.levelParams[currentLevel];
        Actor.levelVariant = Actor.levelVariants[currentLevel];
        System.out.println("setGameState(LEVEL);");
        changeScreen(8);
        langSelected = true;
        chooseStage();
        // Only a resumed start whose secondary actor is missing or in status 6 keeps timing.
        // Otherwise lastTime is -1.
        if (keepState && (secondary == null || secondary.status == 6)) {
            lastTime = startMs + System.currentTimeMillis();
        } else {
            loaded = false;
            lastTime = -1L;
        }
        lastKey = 0;
        pendingAction = 0;
        Actor.selectedIndex = -1;
        if (!keepState) {
            pendingScore = 0;
            pendingY = 0;
            return;
        }
        pendingScore = pendingY;
    }

    // Reads a map layer and the following entry's width and height.
    private static byte[] readMapBlock(int i) throws IOException {
        byte[] data = readEntry(i);
        seekEntry(i + 1);
        mapWidth = readUnsignedShort();
        mapHeight = readUnsignedShort();
        return data;
    }

    private static void loadMapData(int i) throws IOException {
        if (frameTable[i] != 5) {
            openResource(tileSetNames[i]);
            topTiles = readMapBlock(8);
            int offset = 10;
            byte[] topAttrData;
            topAttr = topAttrData = readEntry(10);
            // The top layer's size sets mapCols, and levelHeight takes its width. Without a top
            // layer the collision map's size is used.
            mapCols = mapWidth;
            mapRows = mapHeight;
            levelHeight = mapWidth;
            closeResource();
        }
        openResource(mapNames[i]);
        collisionMap = readMapBlock(1);
        if (frameTable[i] == 5) {
            mapCols = mapWidth;
            mapRows = mapHeight;
        }
        bottomTiles = readMapBlock(4);
        int offset = 6;
        byte[] bottomAttrData;
        bottomAttr = bottomAttrData = readEntry(6);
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
        lastMapKey = -1;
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
        return randomTable[(angle % 360 << 8) / 360];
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
}
