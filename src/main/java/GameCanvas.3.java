import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that runs the frame loop, switches screens, moves the camera and holds the shared drawing
 * state; nearly all of that state is static.
 */
final class GameCanvas extends Canvas implements GameListener, Runnable
{
    private static SpriteSheet  textRenderer;
    public static SpriteSheet[] sprites;
    private static Image        backgroundImage;
    private static Image        cachedOverlay;
    private static Graphics     graphics;
    public static int           gameState;
    private static int          lastChoice;
    public static int           animTick;
    private static long         frameStartMillis;
    private static long         frameElapsedMillis;
    private static boolean      paused;
    public static boolean       paused2;
    public static int           cameraX;
    public static int           cameraY;
    public static int           animTick2;
    public static int           animPhase;
    private static int          cameraDeltaX;
    private static int          cameraDeltaY;
    private static int          lastFocusX;
    private static int          lastFocusY;
    public static int           animFrame;
    public static int           lastLevel;
    public static int           minCameraY;
    public static int           count;
    private static int          scrollDelay;
    private static int          lastFocusId;
    private static boolean      cameraLocked;
    public static int[]         cameraBounds = new int[4];
    public static int           keyUp = 2;
    public static int           frameStep = 4;
    public static Actor         focusActor;
    public static Actor         cursor2;
    /**
     * Pairs of (old tile byte, map index) written by markTile; 500 ints hold 250 marked tiles
     * between restores.
     */
    private static int[]        undoBuffer = new int[500];
    /**
     * Index of the last used undoBuffer slot; -1 means the buffer is empty.
     */
    private static int          lastMapKey = -1;
    private static int          shakeFrames;
    private static boolean      shakeForward;
    private static boolean      inSubMenu;
    private static int          languageIndex = 0;
    public static long          lastTickMs = 0L;
    private static boolean      inGameMenu;
    private static SpriteSheet  tempSpriteSheet;
    static int[]                frameTable = {0, 0, 0, 1, 1, 1, 1, 1, 1};
    public static int           levelIndex;
    public static boolean       dirty;
    public static int[][]       hitBoxes;
    public static int[]         stats;
    public static boolean       loaded;
    public static long          lastTime;
    public static int           lastKey;
    public static int           pendingAction;
    public static int           currentLevel;
    private static int          menuId;
    public static int           cursor;
    private static int[][]      menuItems;
    private static int          lastAction;
    public static int           scoreBonus;
    private static byte         defaultBonusA;
    private static byte         defaultBonusB;
    public static int           coinCount;
    public static Actor         spawnActor;
    private static int          defaultTimeLimit;
    public static int           pendingScore;
    public static int           pendingY;
    static int                  bossActor;
    public static Actor         player;
    public static Actor         auxSprite;
    public static int           auxCounter;
    private static int          mapWidth;
    private static int          pixelWidth;
    private static int          pixelHeight;
    private static byte[]       collisionMap;
    private static String[][]   textTable;
    private static int          loadStep;
    static byte[]               saveData;
    private static int          panelHeight;
    private static int          panelY;
    private static int          panelBottom;
    private static Image        panelImage;
    private static Graphics     panelGraphics;
    private static boolean      panelDirty;
    private static Player       musicPlayer;
    private static int          currentTrack;
    private static int          loopPending;

    private static int          leftButtonWidth;

    private static int          rightButtonWidth;
    static int                  touchX;
    static int                  touchY;

	/**
	 * Levels 0 and 1 use track 0, levels 2 to 5 use track 1, and all later levels use track 4.
	 */
	private static void chooseStage()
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
        // loopPending -1 drops any track saved for resuming.
        if (screen == 9)
        {
            loopPending = -1;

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
            chooseStage();

            // Entering gameplay from screen 9 picks the stage music and clears the per-level
            // state.
            loaded            = false;
            lastTime          = -1L;
            lastKey           = 0;
            pendingAction     = 0;
            pendingScore      = 0;
            pendingY          = 0;
        }

        else if (screen == 8 && lastChoice == 17)
        {
            // lastChoice still holds the screen before the current one here.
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
            String s  = getString(languageIndex, 27);
            String s2 = ((MIDlet)GloftASC2.instance).getAppProperty("MIDlet-Version");
            int i;

            // Replace the version placeholder with the MIDlet's own version
            if ((i = s.indexOf("X.X.X")) != -1)
            {
                // The placeholder is five characters long and a space goes before the version. The
                // table entry is rewritten, so later calls no longer find the placeholder.
                textTable[languageIndex][27] = s.substring(0, i) + " " + s2 + s.substring(i + 5);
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
 	        loadStep = 0;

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
            if ((currentTrack == -1 || currentTrack == -1 || currentTrack == -1 || currentTrack == 4 || currentTrack == 2) && musicPlayer != null && musicPlayer.getState() == Player.STARTED)
            {
                loopPending = currentTrack;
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
        if ((loopPending == 0 || loopPending == 4 || loopPending == 1) && screen == 8 && loopPending >= 0 && gameState == 14)
        {
            playTrack(loopPending);
        }

        animTick                = 0;
        // Must run before gameState is overwritten, or the previous screen is lost.
        lastChoice              = gameState;
        gameState               = screen;

        clearInputFlags();
        inGameMenu              = true;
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
                int[] statValues = stats;

                statValues[2] = (int)(statValues[2] + (System.currentTimeMillis() - frameStartMillis));
            }
        }

        GloftASC2.instance.destroyApp(true);
    }

    public final void resumeGame()
    {
        if (paused)
        {
            paused2 = true;

            updateTouchState();
            setFullScreenMode(true);

            paused = false;
        }
    }
	
	public static void reset2()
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
		animPhase       = 0;
        animTick2       = 0;
        cameraDeltaY    = 0;
        cameraDeltaX    = 0;
        cameraLocked    = false;
        scrollDelay     = 0;

        // Snaps the view onto the player with no easing.
        updateCamera(keyUp);
	}

    public static void updateCamera(int flags)
    {
        int followTarget = 0;

        if ((flags & keyUp) != 0)
        {
            player.refresh();

            focusActor   = player;
            Actor.target = null;
            cursor2      = null;
            lastFocusY   = 0;
            lastFocusX   = 0;
        }

        if (!cameraLocked)
        {
            if (focusActor.type == 4 && focusActor.state == 6)
            {
                animTick2    = focusActor.posX - 240 / 2;
                followTarget = 1;
            }

            else
            {
                boolean boss0 = false;
                boolean boss1 = false;

                followTarget = focusActor == player && (Actor.cameraCentered || focusActor.state == 97 || focusActor.state == 94 || focusActor.state == 96 || focusActor.state == 50 || focusActor.state == 51 || focusActor.state == 78 || focusActor.state == 102 || focusActor.state == 105 || focusActor.state == 106 || focusActor.state == 126 || focusActor.state == 125 || focusActor.state == 65 || focusActor.state == 66 || focusActor.state == 67 || focusActor.state == 81 || focusActor.state == 61 || focusActor.state == 64 || (focusActor.state == 42 || focusActor.state == 43 || focusActor.state == 45) && focusActor.linked != null && focusActor.linked.type == 17) ? 1 : 0;

                if (cursor2 != null && cursor2.anchor != null)
                {
                    switch (cursor2.zoneMode)
                    {
                        case 0:
                            boss0        = true;
                            boss1        = true;
                            animTick2    = focusActor.posX - (cursor2.anchor[2] - cursor2.posX);
                            animPhase    = focusActor.posY - (cursor2.anchor[3] - cursor2.posY);
                            followTarget = 1;
                            break;

                        case 2:
                            int offsetX;

                            // An offset of exactly 1 locks the axis at its previous target. A
                            // larger offset keeps the focus that many pixels from the view edge.
                            // Zero or less leaves the axis to the normal rules below.
                            if ((offsetX = cursor2.anchor[2] - cursor2.posX) == 1)
                            {
                                boss0 = true;
                            }

                            else if (offsetX > 1)
                            {
                                boss0       = true;
                                animTick2   = focusActor.posX - offsetX;
                            }

                            int offsetY;

                            if ((offsetY = cursor2.anchor[3] - cursor2.posY) == 1)
                            {
                                boss1 = true;
                            }

                            else if (offsetY > 1)
                            {
                                boss1       = true;
                                animPhase   = focusActor.posY - offsetY;
                            }
                    }
                }

                if (!boss0)
                {
                    // A target within half a screen, or within a full screen when it is the boss,
                    // centres the view midway between the target and the focus.
                    if (Actor.target != null && (Math.abs(Actor.target.posX - focusActor.posX) < 240 / 2 || Actor.target == Actor.boss && Math.abs(Actor.target.posX - focusActor.posX) < 240))
                    {
                        animTick2 = (Actor.target.posX + focusActor.posX) / 2 - 240 / 2;
                    }

                    else
                    {
                        if (focusActor == player && (focusActor.state == 50 || focusActor.state == 51 || focusActor.state == 78 || focusActor.state == 126 || focusActor.state == 125 || focusActor.state == 102 || focusActor.state == 105 || focusActor.state == 106 || focusActor.state == 65 || focusActor.state == 66 || focusActor.state == 67 || focusActor.state == 35 || focusActor.state == 81 || focusActor.state == 94 || focusActor.state == 61 || (focusActor.state == 42 || focusActor.state == 43 || focusActor.state == 45) && focusActor.linked != null && focusActor.linked.type == 17))
                        {
                            animTick2 = focusActor.posX - 240 / 2;
                        }
                        else
                        {
                            // Look-ahead. Facing right puts the actor 60 px from the left edge,
                            // and facing left puts it 180 px from the left edge, so more of the
                            // view lies ahead of it.
                            animTick2 = (focusActor.facingLeft ? focusActor.posX - (240 / 2 + 60) : focusActor.posX - 60);
                        }
                    }
                }

                if (!boss1)
                {
                    if (!Actor.highCamera && (flags & keyUp) == 0)
                    {
                        if (focusActor.state == 209 || focusActor.state == 208)
                        {
                            animPhase = focusActor.posY + 282 / 2;
                        }
                        else if (focusActor.state == 32 || focusActor.state == 33)
                        {
                            animPhase = focusActor.posY - 282 / 2;
                        }
                        else if (focusActor.state == 56 || focusActor.state == 102 || focusActor.state == 105 || focusActor.state == 106 || focusActor.state == 48 || focusActor.state == 49 || focusActor.state == 50 || focusActor.state == 51 || focusActor.state == 52 || focusActor.state == 78 || focusActor.state == 79 || focusActor.state == 94 || focusActor.state == 61 || focusActor.state == 42 && focusActor.linked != null && focusActor.linked.type == 17 || Actor.ridden != null && Actor.ridden.type == 4 && Actor.ridden.state == 58)
                        {
                            animPhase = focusActor.posY - 282 / 2;
                        }
                        else if (focusActor.state == 55)
                        {
                            animPhase = focusActor.posY - 188;
                        }
                    }
                    else
                    {
                        animPhase = focusActor.posY - 192;
                    }

                    // Keeps the actor's vertical bounds at least 40 px inside the 282 px view. If
                    // bounds[1] is 100 and animPhase is 80, animPhase moves to 60.
                    if (focusActor.bounds[1] < animPhase + 20 * 2)
                    {
                        animPhase = focusActor.bounds[1] - 20 * 2;
                    }
                    else if (focusActor.bounds[3] > animPhase + 282 - 20 * 2)
                    {
                        animPhase = focusActor.bounds[3] + 20 * 2 - 282;
                    }
                }

                // Mode-1 zones confine the whole 240x282 view to their rect.
                if (cursor2 != null && cursor2.zoneRect != null && cursor2.zoneMode == 1)
                {
                    int zoneLeft   = cursor2.zoneRect[0];
                    int zoneTop    = cursor2.zoneRect[1];
                    int zoneRight  = cursor2.zoneRect[2];
                    int zoneBottom = cursor2.zoneRect[3];

                    if (animTick2 < zoneLeft)
                    {
                        animTick2 = zoneLeft;
                    }
                    else if (animTick2 + 240 > zoneRight)
                    {
                        animTick2 = zoneRight - 240;
                    }

                    if (animPhase < zoneTop)
                    {
                        animPhase = zoneTop;
                    }
                    else if (animPhase + 282 > zoneBottom)
                    {
                        animPhase = zoneBottom - 282;
                    }
                }

                // lastFocusId is overwritten just below, so the increment runs only on the first
                // frame after focus moves to another actor. Otherwise the horizontal step cap is
                // 240 / 17 = 14 px per frame.
                if (lastFocusId != focusActor.id)
                {
                    if (scrollDelay < 28)
                    {
                        scrollDelay++;
                    }
                }
                else
                {
                    scrollDelay = 240 / 17;
                }

                lastFocusId = focusActor.id;
            }

            // keyUp snaps the camera straight onto the target and clears the extra scroll limits;
            // other calls ease toward the target.
            if ((flags & keyUp) != 0)
            {
                cameraX         = animTick2;
                cameraY         = animPhase;
                cameraDeltaX    = 0;
                cameraDeltaY    = 0;
                count           = 0;
                lastLevel       = 0;
                minCameraY      = 0;
                animFrame       = 0;
            }
            else
            {
                // Horizontal easing is skipped while the actor stands still, unless frameStep is
                // set, a target exists or the state forces following.
                if (focusActor.velocityX == 0 && (flags & frameStep) == 0 && Actor.target == null && followTarget == 0)
                {
                    cameraDeltaX = 0;
                }
                else
                {
                    cameraDeltaX = clampedHalfDelta(animTick2 - cameraX, scrollDelay);
                }

                cameraDeltaY = clampedHalfDelta(animPhase - cameraY, 28);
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

        // Extra scroll limits: animFrame and minCameraY are left and top edges, lastLevel and
        // count are right and bottom edges, and 0 means no limit. None of them apply while a
        // script runs.
        if (!hasActiveScript())
        {
            if (animFrame > 0 && cameraX < animFrame)
            {
                cameraX = animFrame;
            }
            else if (lastLevel > 0 && cameraX > lastLevel - 240)
            {
                cameraX = lastLevel - 240;
            }

            if (minCameraY > 0 && cameraY < minCameraY)
            {
                cameraY = minCameraY;
            }
            else if (count > 0 && cameraY > count - 282)
            {
                cameraY = count - 282;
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
        cursor2 = zone;

        if (zone.zoneMode == 1)
        {
            int left   = cursor2.zoneRect[0] / 20;
            int top    = cursor2.zoneRect[1] / 20;
            int right  = cursor2.zoneRect[2] / 20;
            int bottom = cursor2.zoneRect[3] / 20;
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
        if (cursor2.zoneMode == 1)
        {
            restoreTiles();
        }

        cursor2 = null;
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
        undoBuffer[++lastMapKey] = collisionMap[index];
        undoBuffer[++lastMapKey] = index;

        collisionMap[index]      = 20;
    }

    private static void restoreTiles()
    {
        // Pairs are stored value first, so they are popped index first; lastMapKey ends at -1, the
        // empty state markTile expects.
        while (lastMapKey > 0)
        {
            int index = undoBuffer[lastMapKey--];
            collisionMap[index] = (byte)undoBuffer[lastMapKey--];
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
    private static void drawTextPanels(String rightLabel, String leftLabel)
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
                sprites[49].paintFrame(graphics, 37, segment << 2, 320 - 24, 0, 0, 0);
            }

            sprites[49].paintFrame(graphics, 36, segments << 2, 320 - 24, 0, 0, 0);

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
                sprites[49].paintFrame(graphics, 37, 240 - (segment << 2), 320 - 24, 1, 0, 0);
            }

            sprites[49].paintFrame(graphics, 36, 240 - (segments << 2), 320 - 24, 1, 0, 0);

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

    private static void updateTitleScreen()
    {
        if (isPressed(16388) || isPressed(33024))
        {
            inGameMenu = true;
        }

        if (inGameMenu)
        {
            drawBackdrop(0);
            moveSelection(menuItems[5].length);
            drawMenuFrame(5, 240 / 2, 180);
            graphics.setClip(0, 0, 240, 320);

            String title = getString(languageIndex, 13);

            textRenderer.drawString(graphics, title, 240 / 2, 143, 3);
        }

        if (isPressed(327712))
        {
            inGameMenu = true;

            // Cursor 0 confirms; any other entry closes the submenu.
            if (cursor == 0)
            {
                clearInputFlags();

                if (lastAction == 8)
                {
                    inSubMenu = false;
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
                    inSubMenu = false;
                    cursor    = 0;

                    startLevel(false);

                    Actor.eventStarted   = false;
                    Actor.eventFinished  = false;
                    Actor.cameraCentered = false;
                }
                else if (lastAction == 0)
                {
                    inSubMenu = false;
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
                inSubMenu = false;
                cursor    = 0;

                clearInputFlags();
            }

            lastAction = -1;
        }

        if (isPressed(131072))
        {
            inGameMenu = true;

            lastAction = -1;
            inSubMenu  = false;
            cursor     = 0;

            clearInputFlags();
        }
    }

    private static void loadLogoImage()
    {
        try
        {
            openResource("/1");

            tempSpriteSheet = loadSprite(2);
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
                tempSpriteSheet = loadSprite(1);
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

        drawTextPanels(getString(languageIndex, 15), getString(languageIndex, 14));

        // The right soft key cancels and the left one confirms the erase.
        if (isPressed(131072))
        {
            changeScreen(2);
        }

        else if (isPressed(262144))
        {
            changeScreen(2);
            System.out.println("deleting high score");

            levelIndex        = 0;
            writeByte(saveData, 14, levelIndex);

            syncSaveData(true);

            defaultBonusA     = 60;
            defaultBonusB     = 60;
            defaultTimeLimit  = 0;

            menuId            = 4;
            currentLevel      = saveData[8];

            for (int slot = 0; slot <= 6; ++slot)
            {
                // The score table holds 7 shorts per level, 14 bytes, starting at offset 46. Level
                // 2, slot 3 sits at 46 + 28 + 6 = 80.
                short score = readShort(saveData, 46 + currentLevel * 14 + (slot << 1));

                if (score != 0)
                {
                    writeShort(saveData, 46 + currentLevel * 14 + (slot << 1), (short)0);
                    System.out.println("hiscore!=0");
                }

                else
                {
                    System.out.println("hiscore===0");
                }
            }

            levelIndex = 0;
        }
    }
}
