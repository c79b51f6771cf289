import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements GameListener, Runnable {
    public static SpriteSheet[] spriteSheets;
    private static Image backgroundImage;
    private static Image logoImage;
    private static Graphics g;
    public static int state;
    public static int nextState;
    public static boolean running;
    public static int frameCount;
    public static int score;
    private static int language = 0;
    public static int[][] levelData;
    public static int levelIndex;
    public static int[] stats;
    public static boolean soundOn;
    public static long startTime;
    public static long lastTime;
    public static int pointerX;
    public static int pointerY;
    private static Actor[] buttons;
    public static int cameraX;
    public static int cameraY;
    private static int[][] menuItems;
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
    private static boolean menuScrolls;
    private static int mapMenuLength;
    private static int scrollOffset;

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
        return spriteSheets[index];
    }

    // Loads a string table: a little-endian count followed by the offsets of each string.
    private static void loadStringTable(int table) throws IOException {
        // The table index is also the entry index inside the packed resource "/10".
        openResource("/10");
        stringData[table] = readEntry(table);
        closeResource();
        byte[] data = stringData[table];
        int index = table;
        int count = (data[3] & 0xff) << 24 | (data[2] & 0xff) << 16 | (data[1] & 0xff) << 8 | data[0] & 0xff;
        // Has one slot more than there are strings, so string i spans slots i to i + 1.
        stringOffsets[index] = new short[count + 1];
        int pos = 4;
        // String bytes follow the 4-byte count and one 4-byte offset per string. Each offset is
        // added to this base and marks where that string ends. Example: a count of 2 gives a base
        // of 12.
        int base = 4 + (count << 2);
        stringOffsets[index][0] = (short) base;
        for (int i = 0; i < count; i++) {
            stringOffsets[index][i + 1] = (short) (base + ((data[pos + 3] & 0xff) << 24 | (data[pos + 2] & 0xff) << 16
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
        return getString(language, menuItems[menu][item]);
    }

    private static void drawBackground(int y) {
        g.setColor(16777215);
        g.fillRect(0, 0, 240, 320);
        g.setClip(0, 0, 240, 320);
        if (y == 0 && state != 12 && state != 13 && state != 14) {
            if (logoImage == null) {
                loadTitleImages();
            }
            if (y > 320) {
                g.drawImage(backgroundImage, 0, 0, 0);
                y -= 320;
            }
            // Anchor 17 is HCENTER | TOP, so the logo is centred on x = 120.
            g.drawImage(logoImage, 120, y - 15, 17);
        }
    }

    // Draws the frame behind a menu; menu 999 is the confirmation box with two buttons.
    private static void drawMenuFrame(int menu, int y, int extra) {
        // Menus outside 0 to 8 draw nothing unless they are 999.
        if (menu != 0 && menu != 1 && menu != 2 && menu != 3 && menu != 4 && menu != 5 && menu != 7 && menu != 6
                && menu != 8) {
            if (menu == 999) {
                int top = y - 52;
                g.setClip(0, 0, 240, 320);
                g.setColor(16777215);
                g.fillRoundRect(24, top - 6, 190, 225, 10, 10);
                g.setColor(8421504);
                g.drawRoundRect(24, top - 6, 191, 226, 10, 10);
                g.setColor(8421504);
                g.drawRect(30, top, 179, 214);
                g.fillRect(30, top, 179, 214);
                g.setColor(11534336);
                g.drawRect(30, top, 179, 27);
                g.fillRect(30, top, 179, 27);
                spriteSheets[49].drawFrame(g, 0, 120, top, 0, 0, 0);
                buttons[2].x = 30;
                buttons[2].y = 180;
                if (isPointerInside(15, 160, 15, 40)) {
                    buttons[2].setAnimation(7);
                } else {
                    buttons[2].setAnimation(3);
                }
                buttons[2].move(0, 0);
                buttons[2].draw();
                buttons[3].x = 210;
                buttons[3].y = 180;
                if (isPointerInside(210, 160, 15, 40)) {
                    buttons[3].setAnimation(8);
                } else {
                    buttons[3].setAnimation(4);
                }
                buttons[3].move(0, 0);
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
            itemCount = mapMenuLength;
        }
        // Menus 0 and 3 show at most five items and scroll the rest. menuScrolls is reset on every
        // call for any menu from 0 to 8.
        if (menuItems[menu].length > 5 && (menu == 0 || menu == 3)) {
            itemCount = 5;
            menuScrolls = true;
        } else {
            menuScrolls = false;
        }
        // Each item takes 28 pixels. Example: three items with the 52-pixel header give 3 * 28 +
        // 52 - 13 = 123, plus 30 when the menu scrolls.
        int height = itemCount * 28 + header - 13;
        if (menuScrolls) {
            height += 30;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        g.fillRoundRect(34, top - 6, 170, height - 1 + 11 + 6, 10, 10);
        g.setColor(8421504);
        g.drawRoundRect(34, top - 6, 171, height - 1 + 12 + 6, 10, 10);
        g.setColor(8421504);
        g.drawRect(39, top - 1, 161, height - 1 + 1 + 6);
        g.fillRect(39, top - 1, 161, height - 1 + 1 + 6);
        spriteSheets[49].drawFrame(g, 0, 120, top, 0, 0, 0);
    }

    private static void drawMenu(int menu, int x, int y) {
        drawMenuFrame(menu, y, 0);
        drawMenuItems(menu, 120, y);
    }

    // Draws text clipped to the given width; scrolls it when requested, else shortens it with "...".
    private static void drawText(Graphics graphics, String text, SpriteSheet font, int x, int y, int width,
            int height, boolean scroll, int item, boolean highlighted) {
        g.setClip(x, 0, width, 320);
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
            font.drawString(graphics, text, x - scrollOffset, y, 6);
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
            font.drawString(graphics, text, x, y, 6);
            if (highlighted) {
                g.setColor(16711680);
            } else {
                g.setColor(8684676);
            }
        }
        g.setClip(0, 0, 240, 320);
    }
}
