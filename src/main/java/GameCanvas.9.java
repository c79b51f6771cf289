import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements GameListener, Runnable {

    private static SpriteSheet textRenderer;
    public static SpriteSheet[] sprites;
    private static Graphics graphics;
    public static int gameState;
    public static int animTick;
    public static boolean paused2;
    public static int cameraX;
    public static int cameraY;
    public static int animTick2;
    public static int animFrame;
    public static int lastLevel;
    public static int minCameraY;
    public static int count;
    public static int[] cameraBounds = new int['\004'];
    public static int keyUp = 2;
    public static int frameStep = 4;
    public static Actor focusActor;
    public static Actor cursor2;
    private static int languageIndex = 0;
    private static boolean inGameMenu;
    static int[] frameTable = {0, 0, 0, 1, 1, 1, 1, 1, 1};
    public static int levelIndex;
    public static boolean loaded;
    public static int lastKey;
    public static int pendingAction;
    public static int currentLevel;
    public static int cursor;
    public static int hudY;
    public static byte bonusA;
    public static byte bonusB;
    public static int coinCount;
    public static Actor player;
    private static int[] codeTable;
    static byte[] saveData;
    private static int heldFlags;
    private static int pendingLoad;
    private static int pendingInput;
    private static int currentKeyFlags;
    private static int inputNow;
    private static int inputPrev;
    private static int inputPrevPrev;
    private static int inputLatch;
    private static int heldStartFlags;
    private static int holdCounter;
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
    private static boolean isMuted;
    private static int currentTrack;
    private static int loopPending;
    private static final boolean[] trackLoaded;
    private static InputStream[] trackStreams;
    public static int menuAction;
    private static int dialogIndex;
    private static int dialogMax;
    private static String[] dialogTexts;
    private static int[] dialogStyles;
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
    public static Actor activeTarget;
    private static int targetState;
    private static int[] targetBounds;
    public static int[] anchorBounds;

    // Codes are numbered from 100 upwards.
    private static int lookupCode(int code) {
        return codeTable[code - 100];
    }

    public static void syncSaveData(boolean save) {
        try {
            // Record 1 holds the whole 512-byte save, so saveData must be at least that long.
            // Loading from an empty store leaves saveData unchanged, and any exception is
            // swallowed.
            RecordStore store = RecordStore.openRecordStore("/assassin.sav", true);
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
        }
    }

    public static boolean isHeldFlagClear(int flag) {
        return (heldFlags & flag) == 0;
    }

    public static void setHeldFlag(int flag) {
        // Only the low 8 bits are kept, so flags above 128 (keys 8, 9, star, hash and the negative
        // codes) are never stored.
        heldFlags |= (flag & 0xFF);
    }

    public static boolean isReleasedFlagClear(int flag) {
        return (pendingLoad & flag) == 0;
    }

    public static void setReleasedFlag(int flag) {
        pendingLoad |= (flag & 0xFF);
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
        return (inputPrevPrev & flag) != 0;
    }

    public static boolean isPressedShort(int flag) {
        // True only for a press of exactly the keys held at the start, held for fewer than 5
        // counts.
        return (pendingInput & flag) != 0 && pendingInput == heldStartFlags && holdCounter < 5;
    }

    public static void clearInputFlags() {
        inputPrevPrev = inputPrev = inputNow = pendingInput = currentKeyFlags = inputLatch = 0;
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
                currentText = currentText.substring(0, idx) + ((MIDlet) GloftASC2.instance).getAppProperty("MIDlet-Version") + currentText.substring(idx + 4);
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
        drawTextPanels((gameState == 24) ? "" : getString(languageIndex, 17), (gameState == 6) ? "" : getString(languageIndex, 16));

        if (isPressed(262144) && gameState == 20) {
            changeScreen(9);
            releaseGraphics();
            currentText = null;
            pendingTextSegment = -1;
        } else if (isPressed(262144) && gameState == 24) {
            // On level 1 the first soft-key press swaps in string 109 and restarts the scroll.
            // Only a press while that text is shown leaves the screen.
            if (!currentText.equals(getString(languageIndex, 109)) && currentLevel == 1) {
                currentText = getString(languageIndex, 109);
                panelHeight = panelBottom;
                panelDirty = true;
                return;
            }

            if (Display.isAvailable()) {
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
        panelGraphics = (panelImage = null);
        System.gc();
    }

    // Splits the text into lines of at most about 25 characters, honouring "\n" markers.
    private static void layoutText(final String text) {
        int n = 0;
        int n2 = 0;
        final int length = text.length();
        final int[] array = new int[200];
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
            // n2 counts characters since the last break. An explicit "\n" or "\N" marker breaks
            // the line at once while the line is no longer than 25 characters.
            if (text.charAt(j) == '\\' && (text.charAt(j + 1) == 'n' || text.charAt(j + 1) == 'N') && n2 <= 25) {
                array[n++] = j;
                lineBreaks[n] = j;
                j++;
                n2 = 0;
            } else if ((text.charAt(j) == '\\' && (text.charAt(j + 1) == 'n' || text.charAt(j + 1) == 'N') || text.charAt(j) == ' ' || j == length - 1) && n2 > 25) {
                while (true) {
                    j--;
                    if (text.charAt(j) == ' ') {
                        break;
                    }
                    if (j <= ((n > 0) ? array[n - 1] : 0)) {
                        break;
                    }
                }
                if (j == ((n > 0) ? array[n - 1] : 0)) {
                    j = ((n > 0) ? array[n - 1] : 0) + n2;
                }
                array[n++] = j;
                lineBreaks[n] = j;
                n2 = 0;
                if (text.charAt(j) == '\\' && (text.charAt(j + 1) == 'n' || text.charAt(j + 1) == 'N')) {
                    j++;
                }
            } else {
                n2++;
            }
        }
        if (pendingTextSegment == -1) {
            pendingTextSegment = 0;
        }
        // lineBreaks[k + 1] is the end of line k, lineBreaks[0] is -1, and the final entry is the
        // text length.
        array[n++] = length;
        lineBreaks[n] = text.length();
        lineCount = n;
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
        // Nothing plays for track -1 or unless isMuted is set, and a running player is never
        // interrupted.
        if (n == -1 || !isMuted) {
            return;
        }
        // 400 is Player.STARTED
        if (musicPlayer != null && musicPlayer.getState() == 400) {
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
            loopPending = -1;
        } catch (Exception ex3) {
        }
    }

    public static void stopTrack() {
        try {
            if (musicPlayer != null) {
                if (musicPlayer.getState() == 400) {
                    musicPlayer.stop();
                }
                // 300 is Player.PREFETCHED.
                if (musicPlayer.getState() == 300) {
                    musicPlayer.deallocate();
                }
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Exception ex) {
        }
    }

    public static boolean loadMenuItems(int type, int startGroup, int startItem, int endItem) {
        if (startItem == -1) {
            return false;
        }
        menuAction = type;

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
            inGameMenu = true;
        }
    }

    protected final void pointerPressed(int x, int y) {
        final int n;
        if ((n = findTouchedButton(x, y)) != -1) {
            // A button index n becomes the key bit 2 << n. Grid cells 0..8 give 2..512, the bits
            // for keypad keys 1..9, so the centre cell 4 gives 32, the same bit as key 5.
            applyKeyFlags(2 << n);
        }
        pendingDownX = x;
        pendingDownY = y;
        Display.pointerPressed(x, y);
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

        Display.pointerReleased(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        final int n;
        // Dragging within a button whose bit is already pending does not re-apply it, so input is
        // not cleared on every move.
        if ((n = findTouchedButton(x, y)) != -1 && !isPressed(2 << n)) {
            applyKeyFlags(2 << n);
        }

        pendingDownX = x;
        pendingDownY = y;
        Display.pointerDragged(x, y);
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
        return (touchX != -1 || touchY != -1) && approxMagnitude(Math.abs(touchX - cx), Math.abs(touchY - cy)) <= radius;
    }

    /**
     * Any touch button replaces all current input, because clearInputFlags runs first. In
     * frameTable mode 3 the corner keys become pairs of keys: 2 (key 1) becomes 4|16 = 20, 8 (key
     * 3) becomes 4|64 = 68, 128 (key 7) becomes 16|256 = 272, and 512 (key 9) becomes 64|256 =
     * 320.
     */
    private static void applyKeyFlags(int flags) {
        clearInputFlags();
        currentKeyFlags |= flags;

        if (gameState == 8 && frameTable[levelIndex] == 3) {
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
                    if (frameTable[levelIndex] == 3) {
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
                        if ((cell = rectThreeWay(x, y, 37, 69, 222, 254)) == 4) {
                            return -1;
                        }
                        return cell;
                    }
                    return -1;
                }
                if (frameTable[levelIndex] == 3) {
                    // In mode 3, tapping the 20 by 25 box above the player fires and clears the
                    // walk target. Any other tap sets the walk target in world coordinates and
                    // returns no button.
                    if (isPointInRect(x, y, player.x - cameraX - 10, player.y - cameraY - 20 - 25, 20, 25)) {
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
                    final int left = player.x - cameraX - 38;
                    final int top = player.y - cameraY - 38;
                    return rectThreeWay(x, y, left, left + 76, top, top + 76);
                }
                final int left = player.x - cameraX - 25;
                return rectThreeWay(x, y, left, left + 50, player.bounds[1] - cameraY + 38, player.bounds[3] - cameraY + 38);
            }
            return -1;
        }
        return -1;
    }

    // Returns the cell (0..8, row * 3 + column) of a 3x3 grid split by the given box.
    private static int rectThreeWay(int x, int y, int left, int right, int top, int bottom) {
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
            anchorBounds = new int['\004'];
        }

        int left = player.x;
        if (player.flipped) {
            // The 60 by 60 box sits above the player's y, on the left side when the player is
            // flipped and on the right side otherwise.
            left = player.x - 60;
        }

        anchorBounds[0] = left;
        anchorBounds[1] = player.y - 60;
        anchorBounds[2] = left + 60;
        anchorBounds[3] = player.y;
    }

    /**
     * A new target is taken only while targetState is positive. Taking one sets targetState to 0,
     * so later calls are ignored until resetTarget sets it back to 6. The same target id is
     * ignored at any time.
     */
    public static void setActiveTarget(Actor target, int priority, int[] bounds) {
        if (activeTarget != null && activeTarget.id == target.id) {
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
        targetBounds = new int['\004'];
    }
}
