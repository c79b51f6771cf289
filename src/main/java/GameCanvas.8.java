import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements GameListener, Runnable {
    private static SpriteSheet textRenderer;
    public static SpriteSheet[] sprites;
    private static Graphics graphics;
    private static boolean backPressed = false;
    public static int gameState;
    public static int animTick;
    public static boolean paused2;
    public static int cameraX;
    public static int cameraY;
    public static int animTick2;
    public static int animPhase;
    public static int animFrame;
    private static boolean cameraLocked;
    public static int[] cameraBounds = new int[4];
    public static int keyUp = 2;
    public static int frameStep = 4;
    public static Actor cursor2;
    private static int languageIndex = 0;
    private static int baseY = 2;
    private static boolean inGameMenu;
    static int[] frameTable = {0, 0, 0, 1, 1, 1, 1, 1, 1};
    public static int levelIndex;
    private static int itemCount;
    public static boolean loaded;
    public static long lastTime;
    public static int lastKey;
    public static int pendingAction;
    private static Actor[] buttons;
    public static int currentLevel;
    private static int menuId;
    public static int cursor;
    private static int[][] menuItems;
    private static boolean adAvailable;
    public static boolean gameOver;
    public static int scoreBonus;
    public static Actor player;
    private static int poolCapacity;
    private static Actor[] extraObjects;
    private static int extraCount;
    private static int pixelWidth;
    private static int pixelHeight;
    private static int prevMenuIndex;
    private static boolean hasScrollbar;
    private static int loadStep;
    private static int visibleCount;
    private static byte[][][] scriptBlobs;
    private static short[] scriptIds;
    private static short[] scriptFlags;
    private static int[][] scriptOffsets;
    private static boolean confirmed;
    private static boolean pendingUpdates;
    private static int[] levelOffsets;
    private static int levelOffsetIndex;
    private static boolean isMuted;
    public static int currentScript;
    public static int controlMode;

    private static void drawMenu2(int menu, int x, int y)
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
            // The level list shows the rows of the current level group, cut at itemCount. For
            // example, with offsets 0, 10, 20, index 0 and itemCount 15, the check is 14 >= 10, so
            // 10 rows show.
            int levelEnd = itemCount - 1 >= levelOffsets[levelOffsetIndex + 1] ? levelOffsets[levelOffsetIndex + 1] : itemCount;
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
                        buttons[0].x = 50;
                        buttons[0].y = rowY - 4;
                        buttons[0].setAnimation(0);
                        buttons[1].x = 120;
                        buttons[1].y = rowY - 7;
                        buttons[1].paint(0, 0);
                        buttons[1].updateAnimation();
                        buttons[0].paint(0, 0);
                        buttons[0].updateAnimation();
                        sprites[49].paintFrame(graphics, row + 18, 80, rowY - 7 + 6, 0, 0, 0);
                    } else
                    {
                        sprites[49].paintFrame(graphics, 3, 120, rowY - 7, 0, 0, 0);
                        sprites[49].paintFrame(graphics, row + 9, 80, rowY - 7 + 6, 0, 0, 0);
                    }
                    String label = (new StringBuffer()).append(getMenuString(2, 0)).append(" ").append(row + levelOffsets[levelOffsetIndex] + 1).toString();
                    textRenderer.setPalette(cursor != row ? 0 : 2);
                    textRenderer.drawString(graphics, label, 110, rowY + 6, 6);
                    // scroll arrows
                    if(cursor > visibleCount - 1)
                    {
                        sprites[15].paintAnimFrame(graphics, 42, animTick % sprites[15].getAnimFrameCount(42), 170, 125, 0, 0, 0);
                    }
                    if(levelEnd - levelOffsets[levelOffsetIndex] > visibleCount)
                    {
                        sprites[15].paintAnimFrame(graphics, 43, animTick % sprites[15].getAnimFrameCount(43), 170, 125 + 29 * (visibleCount - 1), 0, 0, 0);
                    }
                    // Each row's touch area is 152 by 28 starting at x 44. Touch over a row moves
                    // the cursor there, and a completed touch confirms it through key flag 32.
                    if(isLastTouchAt(44, rowY - 7, 152, 28) && cursor != row)
                    {
                        cursor = row;
                        inGameMenu = true;
                    }
                    if(isTouchedAt(44, rowY - 7, 152, 28))
                    {
                        applyKeyFlags(32);
                        inGameMenu = true;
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
                if(isLastTouchAt(95 + 0, (y - 7 + 145) + 0 + 5, 50, 15))
                {
                    playTrack(19);
                    System.out.println("scrooling menu");
                    sprites[49].paintAnimFrame(graphics, 10, 0 + 0, 120 + 0, y + 145, 0, 0, 0);
                } else
                {
                    sprites[49].paintAnimFrame(graphics, 6, 0 + 0, 120 + 0, y + 145, 0, 0, 0);
                }
                if(isLastTouchAt(95 + 0, (y - 7 - 15) + 0 - 5, 50, 15))
                {
                    playTrack(19);
                    System.out.println("scrooling menu else");
                    sprites[49].paintAnimFrame(graphics, 9, 0 + 0, 120 + 0, y - 15, 0, 0, 0);
                } else
                {
                    sprites[49].paintAnimFrame(graphics, 5, 0 + 0, 120 + 0, y - 15, 0, 0, 0);
                }
                if(isTouchedAt(95 + 0, (y - 7 + 145) + 0 + 5, 50, 15))
                {
                    playTrack(19);
                    if(cursor + 1 >= 0 + loadStep + 5)
                        loadStep = ++loadStep % ((menuItems[menu].length - 5) + 1);
                    cursor = ++cursor % menuItems[menu].length;
                }
                if(isTouchedAt(95 + 0, (y - 7 - 15) + 0 - 5, 50, 15))
                {
                    playTrack(19);
                    // This is the same upward scroll and wrap as moveSelection, driven by the
                    // upper arrow's touch area.
                    if(cursor <= loadStep && --loadStep < 0)
                        loadStep = menuItems[menu].length - 5;
                    cursor = (menuItems[menu].length + --cursor) % menuItems[menu].length;
                }
            } else
            {
                loadStep = 0;
            }
            // Only menus 0 and 3 scroll, showing up to five rows from loadStep. Other menus reset
            // loadStep and draw every item.
            int end = 0 + loadStep + (menuItems[menu].length > 5 ? 5 : menuItems[menu].length);
            if(menu != 0 && menu != 3)
            {
                loadStep = 0;
                end = menuItems[menu].length;
            }
            for(int item = loadStep; item < end; item++)
            {
                int itemY = y;
                if(menu == 7)
                    itemY += drawn * 29 + 13;
                else
                    itemY += drawn * 29;
                if(cursor == item)
                {
                    buttons[0].x = 50;
                    buttons[0].y = itemY - 3;
                    buttons[0].setAnimation(0);
                    buttons[1].x = 120;
                    buttons[1].y = itemY - 7;
                    buttons[1].paint(0, 0);
                    buttons[1].updateAnimation();
                    buttons[0].paint(0, 0);
                    buttons[0].updateAnimation();
                    sprites[49].paintFrame(graphics, item + 18, 70, itemY - 7 + 6, 0, 0, 0);
                } else
                {
                    sprites[49].paintFrame(graphics, 3, 120, itemY - 7, 0, 0, 0);
                    sprites[49].paintFrame(graphics, item + 9, 70, itemY - 7 + 6, 0, 0, 0);
                }
                String label = getMenuString(menu, item);
                textRenderer.setPalette(cursor != item ? 0 : 2);
                switch(menuItems[menu][item])
                {
                default:
                    break;

                case 23: // '\027'
                    label += ": ";
                    label += isMuted ? getString(languageIndex, 21) : getString(languageIndex, 22);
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
                    if(isHeldFlagClear(16) && animTick % 10 < 5)
                    {
                        sprites[15].paintFrame(graphics, 77, 195, (itemY + 6) - 4, 0, 0, 0);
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
                    if(menuId == 4 && item == 2 && currentLevel < 2)
                        continue;
                    if(cursor != item)
                    {
                        cursor = item;
                        inGameMenu = true;
                    }
                }
                if(isTouchedAt(44, itemY - 7, 152, 28))
                {
                    if(menuId == 4)
                    {
                        if(item != 2 || currentLevel == 2)
                            applyKeyFlags(32);
                    } else
                    {
                        applyKeyFlags(32);
                    }
                    inGameMenu = true;
                }
                // Back resets the cursor to 1, or to 0 when no previous menu index is kept or
                // gameState is 12, and clears the back request.
                if(backPressed)
                {
                    System.out.println((new StringBuffer()).append("prevmenuindexin back method=").append(prevMenuIndex).toString());
                    if(prevMenuIndex != 0 && gameState != 12)
                    {
                        cursor = 1;
                        backPressed = false;
                        prevMenuIndex = -1;
                    } else
                    {
                        cursor = 0;
                        backPressed = false;
                        prevMenuIndex = -1;
                    }
                }
            }

        }
        if(menuId == 0)
            clearBackgroundIfDirty();
        // Only menus 2 and 4 show the hint string.
        String hint = menu != 2 && menu != 4 ? null : getString(languageIndex, 17);
        drawTextPanels(hint, null);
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
                // loadStep is the first row of a five-row window. Moving up from its top row
                // scrolls the window up, and from the top it wraps to count-5.
                if(cursor <= loadStep && --loadStep < 0)
                    loadStep = count - 5;
                // Adding count before the modulo keeps the result non-negative. For example, count
                // 7 and cursor 0 give 6.
                cursor = (count + --cursor) % count;
                if((menuId == 0 || menuId == 3) && !Igp.isAvailable() && menuItems[menuId][cursor] == 45)
                    cursor = (cursor += count - 1) % count;
            } else
            if(isPressed(33024))
            {
                playTrack(19);
                if(cursor + 1 >= 0 + loadStep + 5)
                    loadStep = ++loadStep % ((count - 5) + 1);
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
        scoreBonus = 38;
        prepareScript();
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
        // A pending load resets lastTime to -1 before any script runs.
        if(loaded)
        {
            loaded = false;
            lastTime = -1L;
        }
        if(confirmed)
            return;
        Actor targetActor = null;
        // Once this key is seen, pendingUpdates stays set and blocks the screen-21 switch below.
        if(isPressed(0x20000))
            pendingUpdates = true;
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
                        for(int k = 0; k < extraCount; k++)
                        {
                            if(extraObjects[k] != null && extraObjects[k].scriptKey == key)
                            {
                                actor = extraObjects[k];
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
                            if(extraCount < poolCapacity)
                                extraObjects[extraCount++] = actor;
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
                        // Command codes of 100 and up take their length from lookupCode. pos jumps
                        // to start plus that length even when the command does not fire, so
                        // parsing stays aligned.
                        if(command >= 100)
                        {
                            int start = pos;
                            int argPos = pos;
                            int length = lookupCode(command);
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
                                actor.x = posX;
                                actor.y = posY;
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
                                int flags = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8) + (track[pos + 2] & 0xff) << 16 + ((track[pos + 3] & 0xff) << 24);
                                actor.flags |= flags >> 16;
                                actor.flipped = (actor.flags & 1) != 0;
                            }
                            pos += 4;
                            continue;

                        case 24: // '\030'
                        case 44: // ','
                            if(frameTime <= frame)
                            {
                                int flags = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8) + (track[pos + 2] & 0xff) << 16 + ((track[pos + 3] & 0xff) << 24);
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
                                    scoreBonus = 160;
                                    break;

                                case 1: // '\001'
                                    scoreBonus = 38;
                                    break;

                                case 2: // '\002'
                                    scoreBonus = 0;
                                    break;

                                case 3: // '\003'
                                    changeScreen(15);
                                    break;

                                default:
                                    break;
                                }
                            else
                            if(argCount == 3 && arg1 == 0 && !pendingUpdates && loadMenuItems(2, baseY + levelIndex, arg2, arg3))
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
                            actor.x += (targetX - actor.x) / (keyFrame - frame + 1);
                            actor.y += (targetY - actor.y) / (keyFrame - frame + 1);
                            actor.onMoved();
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
            scoreBonus = 0;
            // The spawned-actor pool is cleared for the next script. Actors already reached the
            // end of their own tracks and were removed there.
            for(int k = 0; k < extraCount; k++)
                extraObjects[k] = null;

            extraCount = 0;
            // A player in state 16 is given a speed of 2560, negative when facing left.
            if(player.state == 16)
                player.speedX = player.flipped ? -2560 : 2560;
        }

    }

}
