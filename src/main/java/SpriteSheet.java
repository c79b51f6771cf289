/*
 * Parses a packed sheet into per-frame size, origin and colour arrays, per-animation frame and
 * tick lists, and text palettes. Actor's animate and isAnimationDone read animTimes and animLoops,
 * while drawFrame paints each frame as a solid rectangle placed by its origin. Text goes through
 * one shared phone font: layout splits and wraps a string into lines, drawLines stacks them by the
 * vertical anchor, and drawString applies the static character range, the horizontal anchor and
 * the palette's outline and fill. The static cache rows and variant tables are only sized and
 * cleared here.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of frames and animations, drawn as blank placeholder art: each frame is a filled
 * rectangle of its size and colour. The font sheet (/1 entry 0) also draws text with the
 * phone's own font in the colours of its palettes, and the /11 sheets draw map tiles.
 *
 * Sheet bytes (little-endian, made by tools/PackBuilder.java):
 *   s16 frameCount, then per frame: s16 w, s16 h, s16 originX, s16 originY, i32 colour 0xRRGGBB
 *   s16 animCount, then per animation: s16 loops (1 or 0), s16 n, then n x (s16 frame, s16 ticks)
 *   s16 paletteCount, then per palette: i32 text colour, i32 outline colour
 */
final class SpriteSheet {

    // Cache rows 0..3: configureSlot and preloadCommon size them, unloadLevel and startLevel
    // empty them.
    static Object[][] cache = new Object[4][0];

    // Variant sheets of actor types 3, 4 and 17, chosen by the actor's variant.
    static SpriteSheet[] type3Sprites = new SpriteSheet[11];

    static SpriteSheet[] type4Sprites = new SpriteSheet[11];

    static SpriteSheet[] type17Sprites = new SpriteSheet[3];

    // While set, drawString draws only the characters [rangeStart, rangeEnd) of its text; a start
    // of -1 means from 0, an end of -1 to the end, and both -1 means no range.
    static int rangeStart = -1;

    static int rangeEnd = -1;

    /**
     * One font for every sheet, so all widths and heights measured here match what drawString
     * draws.
     */
    private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    // getTextHeight measures at the width of the dialog column (x 60 to 236), which is also the
    // width drawText wraps to around the screen's centre.
    private static final int MEASURE_WIDTH = 176;

    int[] frameW;

    int[] frameH;

    int[] originX;

    int[] originY;

    int[] colours;

    // Frame indices and their durations in ticks, per animation; animLoops[a] is false for an
    // animation that stops on its last frame.
    int[][] animFrames;

    int[][] animTimes;

    boolean[] animLoops;

    // Text and outline colour per palette.
    private int[] textColours;

    private int[] outlineColours;

    private int palette;

    private int lineSpacing;

    // The current animation; -1 means none.
    int animation = -1;

    // [palette][picture]: buildImages puts the sheet's picture at [0][0].
    Image[][] images;

    void load(byte[] data, int offset, int id) {
        // Reads forward from offset without checks: each frame takes 12 bytes, each animation 4
        // plus 4 per entry, and each palette 8, so a short buffer throws
        // ArrayIndexOutOfBoundsException.
        int pos = offset;
        int n = s16(data, pos);
        pos += 2;
        frameW = new int[n];
        frameH = new int[n];
        originX = new int[n];
        originY = new int[n];
        colours = new int[n];
        for (int i = 0; i < n; i++) {
            frameW[i] = s16(data, pos);
            frameH[i] = s16(data, pos + 2);
            originX[i] = s16(data, pos + 4);
            originY[i] = s16(data, pos + 6);
            colours[i] = s32(data, pos + 8);
            pos += 12;
        }
        n = s16(data, pos);
        pos += 2;
        animFrames = new int[n][];
        animTimes = new int[n][];
        animLoops = new boolean[n];
        for (int a = 0; a < n; a++) {
            animLoops[a] = s16(data, pos) != 0;
            int count = s16(data, pos + 2);
            pos += 4;
            animFrames[a] = new int[count];
            animTimes[a] = new int[count];
            for (int i = 0; i < count; i++) {
                animFrames[a][i] = s16(data, pos);
                animTimes[a][i] = s16(data, pos + 2);
                pos += 4;
            }
        }
        n = s16(data, pos);
        pos += 2;
        textColours = new int[n];
        outlineColours = new int[n];
        for (int i = 0; i < n; i++) {
            textColours[i] = s32(data, pos);
            outlineColours[i] = s32(data, pos + 4);
            pos += 8;
        }
    }

    private static int s16(byte[] data, int pos) {
        // Little-endian, and the short cast sign-extends: bytes 0xFE 0xFF give -2.
        return (short) (data[pos] & 0xff | data[pos + 1] << 8);
    }

    private static int s32(byte[] data, int pos) {
        // The low half is masked to 16 bits so its sign cannot spill into the high half: bytes 00
        // 00 FF 00 give 0xFF0000.
        return s16(data, pos) & 0xffff | s16(data, pos + 2) << 16;
    }

    // Placeholder art has nothing to decode: every frame is ready once loaded.
    void prepare(int pal, int a, int from, int to) {
    }

    void build() {
    }

    void loadFrames(int pal) {
    }

    void finishLoading() {
    }

    void setFrame(int pal) {
    }

    // The sheet's picture: frame 0 gives its size, and every frame is drawn at minus its origin.
    void buildImages(int pal, int a, int from, int to) {
        // Sized by frame 0; the other frames are drawn at (0, 0) less their own origins, so any
        // part outside frame 0's size is cut off. The palette and range arguments do not change
        // the result.
        Image image = Image.createImage(frameW[0], frameH[0]);
        Graphics g = image.getGraphics();
        for (int f = 0; f < frameW.length; f++) {
            drawFrame(g, f, 0, 0, 0, 0, 0);
        }
        images = new Image[1][1];
        images[0][0] = image;
    }

    // Placeholder sheets need no slot of their own.
    void bindSlot(int slot) {
    }

    static void configureSlot(int slot, int n) {
        // Replaces the row with a new empty array of n, dropping what the old one held;
        // preloadCommon does the same.
        cache[slot] = new Object[n];
    }

    static void preloadCommon(int row, int n) {
        cache[row] = new Object[n];
    }

    static void clearCache(int row) {
        // Empties the row but keeps its length.
        for (int i = 0; i < cache[row].length; i++) {
            cache[row][i] = null;
        }
    }

    int getAnimFrameCount(int anim) {
        return animFrames[anim].length;
    }

    // Draws a frame with its origin at (x, y); flag 1 mirrors it horizontally around x.
    void drawFrame(Graphics g, int frame, int x, int y, int flags, int unused1, int unused2) {
        if (frame < 0 || frame >= frameW.length) {
            return;
        }
        // Mirroring keeps the origin fixed: with width 20 and originX 5 at x 100, the normal frame
        // covers 95..114 and the mirrored one 85..104.
        int left = (flags & 1) != 0 ? x - frameW[frame] + originX[frame] : x - originX[frame];
        g.setColor(colours[frame]);
        g.fillRect(left, y - originY[frame], frameW[frame], frameH[frame]);
    }

    // Draws frame number frameInAnim of an animation.
    void drawFrame(Graphics g, int anim, int frameInAnim, int x, int y, int flags, int unused1, int unused2) {
        if (anim < 0 || anim >= animFrames.length || animFrames[anim].length == 0) {
            return;
        }
        // frameInAnim wraps by the animation's length, so any nonnegative count picks a valid
        // entry.
        drawFrame(g, animFrames[anim][frameInAnim % animFrames[anim].length], x, y, flags, 0, 0);
    }

    // A tile is drawn from its top-left corner; a plain square looks the same flipped.
    void drawTile(Graphics g, int tile, int x, int y, int flags) {
        // The tile number wraps by the frame count, and flags are not used.
        drawFrame(g, tile % frameW.length, x, y, 0, 0, 0);
    }

    void setPalette(int p) {
        palette = p;
    }

    void setLineSpacing(int spacing) {
        lineSpacing = spacing;
    }

    static void setTextRange(int start, int end) {
        rangeStart = start;
        rangeEnd = end;
    }

    int stringWidth(String s) {
        return font.stringWidth(s);
    }

    // One line of text, placed by any mix of the LEFT/HCENTER/RIGHT and TOP/VCENTER/BOTTOM
    // anchors. It draws only the characters of the text range when one is set.
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (rangeStart != -1 || rangeEnd != -1) {
            // An end past the text is clipped and a start at or after the end gives empty text:
            // "Hello" with range (1, 3) draws "el".
            int end = rangeEnd < 0 || rangeEnd > s.length() ? s.length() : rangeEnd;
            int start = rangeStart < 0 ? 0 : rangeStart;
            s = start < end ? s.substring(start, end) : "";
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= font.stringWidth(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= font.stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        }
        // A palette beyond the sheet's table draws white text with a black outline.
        int text = 0xffffff;
        int outline = 0;
        if (palette < textColours.length) {
            text = textColours[palette];
            outline = outlineColours[palette];
        }
        // A one-pixel outline keeps the text readable on light and dark backgrounds alike.
        g.setFont(font);
        g.setColor(outline);
        g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(text);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Several lines, broken at "\n" markers and wrapped to the room on the screen at x: 176 px
    // when centred on the screen.
    void drawText(Graphics g, String s, int x, int y, int anchor) {
        // Centred text gets twice the distance to the nearer screen side less 64: 176 at x 120, 56
        // at x 60. Right-anchored text gets x - 4, left-anchored 236 - x.
        int room = 2 * Math.min(x, 240 - x) - 64;
        if ((anchor & Graphics.RIGHT) != 0) {
            room = x - 4;
        } else if ((anchor & Graphics.HCENTER) == 0) {
            room = 236 - x;
        }
        drawLines(g, layout(s, room), x, y, anchor);
    }

    // Several lines wrapped to the screen width.
    void drawStringWrapped(Graphics g, String s, int x, int y, int anchor) {
        drawLines(g, layout(s, 232), x, y, anchor);
    }

    int getTextHeight(String s) {
        // Every line, the last included, counts font height plus lineSpacing; empty text still
        // measures one line.
        return layout(s, MEASURE_WIDTH).size() * (font.getHeight() + lineSpacing);
    }

    private void drawLines(Graphics g, Vector lines, int x, int y, int anchor) {
        int lineHeight = font.getHeight() + lineSpacing;
        // The whole block is placed by the vertical anchor, then each line is drawn from the top
        // with only the horizontal anchor kept.
        int height = lines.size() * lineHeight;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        anchor = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP;
        for (int i = 0; i < lines.size(); i++) {
            drawString(g, (String) lines.elementAt(i), x, y + i * lineHeight, anchor);
        }
    }

    // Splits at "\n" (a backslash and n or N) and wraps each part at spaces to the width. Other
    // backslash markers are dropped.
    private static Vector layout(String s, int width) {
        Vector lines = new Vector();
        StringBuffer word = new StringBuffer();
        String line = "";
        // Running one step past the end with a made-up "\n" adds the last line; so empty text
        // gives one empty line, and "a\n" gives "a" and then an empty line.
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : '\n';
            // A backslash as the last character is not a marker and stays in the word.
            boolean marker = c == '\\' && i + 1 < s.length();
            if (c == ' ' || c == '\n' || marker) {
                if (word.length() > 0) {
                    String joined = line.length() == 0 ? word.toString() : line + " " + word;
                    // A word that alone is wider than the width is not split; it gets a line of
                    // its own.
                    if (line.length() > 0 && font.stringWidth(joined) > width) {
                        lines.addElement(line);
                        joined = word.toString();
                    }
                    line = joined;
                    word.setLength(0);
                }
                if (marker) {
                    i++;
                    // The marker's second character is skipped; any marker other than n or N ends
                    // the word as a space would.
                    c = s.charAt(i) == 'n' || s.charAt(i) == 'N' ? '\n' : ' ';
                }
                if (c == '\n') {
                    lines.addElement(line);
                    line = "";
                }
            } else {
                word.append(c);
            }
        }
        return lines;
    }
}
