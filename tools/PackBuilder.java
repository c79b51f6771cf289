/*
 * Turns the text sources under data/ into binary files named by pack number, plus PNG images, all
 * in one output directory. main reads each source through lines, which drops blank lines and
 * comments. It hands the lines to a per-format reader (Sheets, Strings, Sounds, Images or Levels)
 * and wraps the returned payloads with pack into the shared offset-table layout before writing.
 * Bytes is the little-endian writer every encoder builds on, with a big-endian helper for MIDI and
 * an ASCII helper for file tags. Source paths are relative, so the working directory decides where
 * data/ is found, and each pack file is overwritten whole.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Builds the game's data from the readable sources under data/ into a class-path directory:
 * packs 1, 2, 11 (sheets.txt), 10 (strings/*.txt), 12 (the sine table), 13 (sounds.txt), the
 * PNG placeholders (images.txt) and the levels 3..9 (levels/). Run from the project root:
 * java tools/PackBuilder.java OUTDIR
 */
public class PackBuilder {

    /**
     * The order matters: each language's nine banks are appended in this order, so pack 10 holds
     * 45 entries, with language i's bank k at index 9 * i + k.
     */
    static final String[] LANGUAGES = {"en", "fr", "de", "it", "es"};

    public static void main(String[] args) throws IOException {
        // With no argument the output goes to target/classes; createDirectories also accepts a
        // directory that already exists.
        Path out = Path.of(args.length > 0 ? args[0] : "target/classes");
        Files.createDirectories(out);
        // One sheets.txt feeds three packs, and entries asks for exactly 3, 52 and 5 sheets, so a
        // missing sheet stops the build while extra numbered sheets are left out.
        Map<String, byte[]> sheets = Sheets.read(lines("data/sheets.txt"));
        write(out, "1", pack(entries(sheets, "1", 3)));
        write(out, "2", pack(entries(sheets, "2", 52)));
        write(out, "11", pack(entries(sheets, "11", 5)));
        List<byte[]> banks = new ArrayList<>();
        for (String language : LANGUAGES) {
            banks.addAll(Strings.read(lines("data/strings/" + language + ".txt"), language));
        }
        write(out, "10", pack(banks));
        Bytes sine = new Bytes();
        // The table has 256 steps per full turn, scaled by 1024 and rounded: k = 0 gives 0, k = 64
        // gives 1024, k = 128 gives 0 and k = 192 gives -1024. Each value is a four-byte
        // little-endian int, 1024 bytes in all.
        for (int k = 0; k < 256; k++) {
            sine.i32((int) Math.round(Math.sin(2 * Math.PI * k / 256) * 1024));
        }
        write(out, "12", pack(List.of(sine.toByteArray())));
        write(out, "13", pack(Sounds.read(lines("data/sounds.txt"))));
        // Images and Levels write their own files instead of returning payloads.
        Images.write(lines("data/images.txt"), out);
        Levels.write(out);
    }

    // One-chunk pack: u16 count, u16 chunks = 1, u16 chunk start = 0, (count + 1) i32 absolute
    // offsets, then each entry as one ignored byte and its payload.
    static byte[] pack(List<byte[]> payloads) {
        Bytes b = new Bytes();
        b.i16(payloads.size()).i16(1).i16(0);
        // The first payload starts after the 6-byte header and the count + 1 offsets. With two
        // payloads of 3 and 5 bytes, the first starts at 6 + 12 = 18, the second at 18 + 1 + 3 =
        // 22, and the closing offset is 22 + 1 + 5 = 28, which is also the total length.
        int pos = 6 + 4 * (payloads.size() + 1);
        for (byte[] p : payloads) {
            b.i32(pos);
            pos += 1 + p.length;
        }
        // The extra closing offset lets a reader take each entry's size as the next offset minus
        // its own.
        b.i32(pos);
        for (byte[] p : payloads) {
            // This zero is the ignored leading byte that every offset counts.
            b.write(0);
            b.write(p, 0, p.length);
        }
        return b.toByteArray();
    }

    static List<byte[]> entries(Map<String, byte[]> sheets, String pack, int count) {
        List<byte[]> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Keys are "pack index", as built by Sheets.read, for example "2 17".
            byte[] sheet = sheets.get(pack + " " + i);
            if (sheet == null) {
                throw new IllegalStateException("data/sheets.txt has no sheet [" + pack + " " + i + "]");
            }
            list.add(sheet);
        }
        return list;
    }

    // The lines of a data file without blank lines and comments: a "#" followed by a space or
    // the end of the line starts one ("#" followed by a hex digit is a colour).
    static List<String> lines(String file) throws IOException {
        List<String> list = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(file), StandardCharsets.UTF_8)) {
            // "a # note" becomes "a" and a whole line "# note" becomes empty and is dropped, but
            // "#ff8000" survives because a hex digit, not a space, follows the "#". Map rows and
            // string texts pass through here as well, so a "#" followed by a space is cut from
            // them too.
            line = line.replaceAll("(^|\\s)#(\\s.*|$)", "");
            if (!line.isBlank()) {
                // Kept lines lose leading and trailing whitespace, so indentation in the sources
                // has no meaning.
                list.add(line.strip());
            }
        }
        return list;
    }

    static void write(Path out, String name, byte[] data) throws IOException {
        Files.write(out.resolve(name), data);
    }

    static int colour(String token) {
        // The token is parsed as a long because eight hex digits can exceed int. "#80ff0000" gives
        // 0x80ff0000, which the cast turns into the negative int with the same 32 bits, alpha in
        // the top byte; "#ff8000" gives 0xff8000.
        return (int) Long.parseLong(token.substring(1), 16);
    }
}

/** Little-endian writer. */
class Bytes extends ByteArrayOutputStream {

    /**
     * ByteArrayOutputStream.write keeps only the low 8 bits, so i16(0x1234) appends 34 12, and
     * higher bits are dropped rather than rejected.
     */
    Bytes i16(int v) {
        write(v);
        write(v >> 8);
        return this;
    }

    /**
     * i32(0x12345678) appends 78 56 34 12, the low half first and then the high half.
     */
    Bytes i32(int v) {
        return i16(v).i16(v >> 16);
    }

    /**
     * Writes the low n bytes, most significant first: be(0x1234, 4) appends 00 00 12 34, the order
     * MIDI headers use.
     */
    Bytes be(long v, int n) {
        for (int i = n - 1; i >= 0; i--) {
            write((int) (v >> (8 * i)));
        }
        return this;
    }

    Bytes ascii(String s) {
        writeBytes(s.getBytes(StandardCharsets.US_ASCII));
        return this;
    }
}

/** data/sheets.txt: sheets of frames (w, h, origin, colour), animations and palettes. */
class Sheets {

    static class Sheet {
        List<int[]> frames = new ArrayList<>();   // w, h, originX, originY, colour (-1 = auto)
        List<int[]> anims = new ArrayList<>();    // loops, then frame/ticks pairs
        List<int[]> palettes = new ArrayList<>(); // text, outline

        /**
         * Each int array is cloned, so editing a section started from a default never changes the
         * default or its other copies.
         */
        Sheet copy() {
            Sheet s = new Sheet();
            frames.forEach(f -> s.frames.add(f.clone()));
            anims.forEach(a -> s.anims.add(a.clone()));
            palettes.forEach(p -> s.palettes.add(p.clone()));
            return s;
        }

        /**
         * Each frame takes 12 bytes, four i16 values and then an i32 colour. A frame still at
         * colour -1 gets autoColour, so all uncoloured frames of a sheet share one colour.
         */
        byte[] bytes(int autoColour) {
            Bytes b = new Bytes();
            b.i16(frames.size());
            for (int[] f : frames) {
                b.i16(f[0]).i16(f[1]).i16(f[2]).i16(f[3]).i32(f[4] == -1 ? autoColour : f[4]);
            }
            b.i16(anims.size());
            for (int[] a : anims) {
                // a = {1, 3, 4, 5, 6} writes 1 for loops, 2 for the pair count, and then 3 4 5 6.
                b.i16(a[0]).i16((a.length - 1) / 2);
                for (int i = 1; i < a.length; i++) {
                    b.i16(a[i]);
                }
            }
            b.i16(palettes.size());
            for (int[] p : palettes) {
                b.i32(p[0]).i32(p[1]);
            }
            return b.toByteArray();
        }
    }

    // Sections "[pack entry]" start from "[pack default]" when the pack has one.
    static Map<String, byte[]> read(List<String> lines) {
        Map<String, Sheet> sheets = new HashMap<>();
        Map<String, Sheet> defaults = new HashMap<>();
        Sheet sheet = null;
        for (String line : lines) {
            String[] t = line.split("\\s+");
            if (line.startsWith("[")) {
                // "[2 default]" gives name {"2", "default"}; a header needs both words, because
                // name[1] is read.
                String[] name = line.substring(1, line.indexOf(']')).trim().split("\\s+");
                Sheet base = defaults.get(name[0]);
                // The copy is taken when the header is read. A pack's default section must
                // therefore come before its entries, and later edits to the default don't reach
                // sections already started.
                sheet = base == null ? new Sheet() : base.copy();
                if (name[1].equals("default")) {
                    // The same object is stored and stays live, so the lines after this header
                    // edit the default itself.
                    defaults.put(name[0], sheet);
                } else {
                    sheets.put(name[0] + " " + name[1], sheet);
                }
            } else if (t[0].equals("frames")) {
                // "frames 4 16x16 8,16" replaces all frames with four identical ones; frame reads
                // the tokens after the count, starting at index 2.
                sheet.frames.clear();
                for (int i = Integer.parseInt(t[1]); i > 0; i--) {
                    sheet.frames.add(frame(new int[] {0, 0, 0, 0, -1}, t));
                }
            } else if (t[0].equals("frame")) {
                // A range "2-5" edits frames 2 to 5, first adding blank frames (size 0, origin 0,
                // colour -1) so that each index exists; a single number "3" edits one frame.
                for (int i = first(t[1]); i <= last(t[1]); i++) {
                    while (sheet.frames.size() <= i) {
                        sheet.frames.add(new int[] {0, 0, 0, 0, -1});
                    }
                    frame(sheet.frames.get(i), t);
                }
            } else if (t[0].equals("colours")) {
                for (int i = 1; i < t.length; i++) {
                    // Colours go to frames 0, 1, 2 and so on in order. Those frames must already
                    // exist, so "colours" has to follow "frames" or "frame".
                    sheet.frames.get(i - 1)[4] = PackBuilder.colour(t[i]);
                }
            } else if (t[0].equals("anims")) {
                sheet.anims.clear();
                for (int i = Integer.parseInt(t[1]); i > 0; i--) {
                    // All N animations are identical, because anim skips t[1], the count.
                    sheet.anims.add(anim(t));
                }
            } else if (t[0].equals("anim")) {
                for (int i = first(t[1]); i <= last(t[1]); i++) {
                    while (sheet.anims.size() <= i) {
                        // Filler animations loop frame 0 for one tick until the range reaches
                        // them.
                        sheet.anims.add(new int[] {1, 0, 1});
                    }
                    sheet.anims.set(i, anim(t));
                }
            } else if (t[0].equals("palette")) {
                // Each "palette" line appends, so palettes copied from a default are kept and
                // added to, not replaced.
                sheet.palettes.add(new int[] {PackBuilder.colour(t[1]), PackBuilder.colour(t[2])});
            } else {
                throw new IllegalArgumentException("data/sheets.txt: " + line);
            }
        }
        Map<String, byte[]> out = new HashMap<>();
        // Only numbered sections are in this map, and autoColour needs each entry word to be an
        // integer.
        sheets.forEach((name, s) -> out.put(name, s.bytes(autoColour(name))));
        // Every entry of a pack with a default exists: the unlisted ones are the default.
        defaults.forEach((pack, s) -> {
            for (int i = 0; i < 256; i++) {
                // putIfAbsent keeps the sections that were written out, so only the gaps up to 255
                // get the default's bytes, each with its own auto colour.
                out.putIfAbsent(pack + " " + i, s.bytes(autoColour(pack + " " + i)));
            }
        });
        return out;
    }

    // A distinct colour per sheet: hues spread by the golden ratio.
    static int autoColour(String name) {
        // Only the number after the pack matters: "2 17" and "11 17" get the same colour.
        int k = Integer.parseInt(name.split(" ")[1]);
        // The hue k * 0.618 wraps around the colour wheel, so neighbouring numbers land far apart.
        // HSBtoRGB sets the alpha byte and the mask drops it, leaving 0xrrggbb.
        return Color.HSBtoRGB(k * 0.618f, 0.6f, 0.85f) & 0xffffff;
    }

    // Tokens after the index: WxH size, ox,oy origin, @x,y position in a picture, #rrggbb colour.
    static int[] frame(int[] f, String[] t) {
        for (int i = 2; i < t.length; i++) {
            String s = t[i];
            // This test runs before the "x" test, so a colour token is never read as a size.
            if (s.startsWith("#")) {
                f[4] = PackBuilder.colour(s);
            } else if (s.contains("x")) {
                f[0] = Integer.parseInt(s.substring(0, s.indexOf('x')));
                f[1] = Integer.parseInt(s.substring(s.indexOf('x') + 1));
            } else {
                // "8,20" sets the origin to (8, 20), while "@32,16" is stored negated as (-32,
                // -16) in the same two slots.
                int sign = s.startsWith("@") ? -1 : 1;
                String[] xy = s.replace("@", "").split(",");
                f[2] = sign * Integer.parseInt(xy[0]);
                f[3] = sign * Integer.parseInt(xy[1]);
            }
        }
        return f;
    }

    // "anim I [once] frame:ticks ...": loops unless "once".
    static int[] anim(String[] t) {
        // The value starts as looping (1), and "once" anywhere after the index sets it to 0: "anim
        // 3 once 0:4 1:6" gives {0, 0, 4, 1, 6}.
        List<Integer> a = new ArrayList<>();
        a.add(1);
        for (int i = 2; i < t.length; i++) {
            if (t[i].equals("once")) {
                a.set(0, 0);
            } else {
                a.add(Integer.parseInt(t[i].split(":")[0]));
                a.add(Integer.parseInt(t[i].split(":")[1]));
            }
        }
        return a.stream().mapToInt(Integer::intValue).toArray();
    }

    static int first(String range) {
        // For "2-5" first gives 2 and last gives 5; for "3" both give 3, so a single index is a
        // one-item range.
        return Integer.parseInt(range.split("-")[0]);
    }

    static int last(String range) {
        String[] r = range.split("-");
        return Integer.parseInt(r[r.length - 1]);
    }
}

/**
 * data/strings/LANG.txt: "[bank k]" headers (k 0..8) and "id=text" lines. Each language gives
 * nine banks; an id left out is an empty string. Texts are kept as written, so "\n" stays a
 * backslash and an n, the line-break marker the game reads.
 */
class Strings {

    static List<byte[]> read(List<String> lines, String language) {
        List<Map<Integer, String>> banks = new ArrayList<>();
        // All nine banks exist even if the file never names one; an unnamed bank becomes an empty
        // table.
        for (int k = 0; k < 9; k++) {
            banks.add(new HashMap<>());
        }
        Map<Integer, String> bank = null;
        for (String line : lines) {
            if (line.startsWith("[bank ")) {
                // "[bank 3]" selects bank 3, so text lines before the first header have no bank to
                // go to.
                bank = banks.get(Integer.parseInt(line.substring(6, line.indexOf(']')).trim()));
            } else {
                int eq = line.indexOf('=');
                // Only the first "=" splits the line, so a text may itself contain "=".
                // Surrounding spaces are trimmed, and a repeated id overwrites the earlier text.
                String text = line.substring(eq + 1).strip();
                if (text.endsWith("\\")) {
                    throw new IllegalArgumentException(language + ": a text may not end with a backslash: " + line);
                }
                bank.put(Integer.parseInt(line.substring(0, eq).trim()), text);
            }
        }
        // The About text gets the version in place of $VVV.
        if (!banks.get(0).getOrDefault(27, "").contains("$VVV")) {
            throw new IllegalArgumentException(language + ": string 27 needs $VVV");
        }
        List<byte[]> out = new ArrayList<>();
        for (Map<Integer, String> b : banks) {
            out.add(table(b));
        }
        return out;
    }

    // i32 count, count i32 cumulative ends, then the UTF-8 bytes of every string.
    static byte[] table(Map<Integer, String> bank) {
        // The count is the highest id plus one, so gaps become empty strings. Ids {0, 2} holding
        // "ab" and "c" give count 3, ends 2, 2, 3 and then the bytes "abc", 19 bytes in all.
        int count = bank.isEmpty() ? 0 : bank.keySet().stream().max(Integer::compare).get() + 1;
        Bytes head = new Bytes();
        Bytes body = new Bytes();
        head.i32(count);
        for (int i = 0; i < count; i++) {
            body.writeBytes(bank.getOrDefault(i, "").getBytes(StandardCharsets.UTF_8));
            // Ends count UTF-8 bytes, not characters, so a two-byte letter shifts every later end
            // by 2.
            head.i32(body.size());
        }
        head.writeBytes(body.toByteArray());
        // The limit covers the whole table, header included.
        if (head.size() >= 32768) {
            throw new IllegalArgumentException("a string bank is over 32767 bytes");
        }
        return head.toByteArray();
    }
}

/**
 * data/sounds.txt: "N midi note note ..." (a tune of eighth notes) or "N wav hertz milliseconds"
 * (a beep); every sound 0..21 is listed.
 */
class Sounds {

    static List<byte[]> read(List<String> lines) {
        List<byte[]> out = new ArrayList<>();
        for (String line : lines) {
            String[] t = line.split("\\s+");
            // The leading number is never read and entries follow line order, so the lines must be
            // sorted by sound number with none missing.
            out.add(t[1].equals("midi") ? midi(t) : wav(Integer.parseInt(t[2]), Integer.parseInt(t[3])));
        }
        return out;
    }

    // A format-0 MIDI file, 96 ticks per quarter note.
    static byte[] midi(String[] t) {
        Bytes track = new Bytes();
        // Every note-on has delta 0, so each note starts right where the previous note's delta-48
        // event ends, with no rests.
        for (int i = 2; i < t.length; i++) {
            int note = Integer.parseInt(t[i]);
            track.be(0x00904060 | note << 8, 4);       // delta 0, note on, velocity 96
            track.be(0x30804000 | note << 16, 4);      // delta 48, note off
        }
        // This end-of-track meta event has delta 0, and the track length written below includes
        // it.
        track.be(0x00ff2f00, 4);
        Bytes b = new Bytes();
        // The header chunk has length 6, format 0, one track and 96 ticks per quarter note, all
        // big-endian as MIDI requires.
        b.ascii("MThd").be(6, 4).be(0, 2).be(1, 2).be(96, 2);
        b.ascii("MTrk").be(track.size(), 4);
        b.writeBytes(track.toByteArray());
        return b.toByteArray();
    }

    // An 8-bit mono 8000 Hz PCM WAV of a square wave.
    static byte[] wav(int hertz, int millis) {
        // At 8000 samples per second there are 8 per millisecond: 250 ms gives 2000 samples and
        // 2000 data bytes.
        int n = 8 * millis;
        Bytes b = new Bytes();
        // The RIFF size is the 36 header bytes that follow it plus the data. The fmt fields are: a
        // 16-byte chunk, PCM, mono, 8000 Hz, 8000 bytes per second, 1-byte blocks and 8 bits.
        b.ascii("RIFF").i32(36 + n).ascii("WAVEfmt ").i32(16).i16(1).i16(1).i32(8000).i32(8000).i16(1).i16(8);
        b.ascii("data").i32(n);
        for (int i = 0; i < n; i++) {
            // The level flips every 8000 / (2 * hertz) samples. At 440 Hz, samples 0..9 are 0xa0,
            // samples 10..18 are 0x60 and sample 19 is 0xa0 again, around the 8-bit midpoint 0x80.
            b.write((i * hertz * 2 / 8000) % 2 == 0 ? 0xa0 : 0x60);
        }
        return b.toByteArray();
    }
}

/**
 * data/images.txt: "NAME WxH rect|oval #aarrggbb-fill #aarrggbb-border" makes a placeholder PNG,
 * transparent outside the shape.
 */
class Images {

    static void write(List<String> lines, Path out) throws IOException {
        for (String line : lines) {
            String[] t = line.split("\\s+");
            // "32x48" gives width 32 and height 48.
            int w = Integer.parseInt(t[1].split("x")[0]);
            int h = Integer.parseInt(t[1].split("x")[1]);
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            for (int i = 0; i < 2; i++) {
                // Pass 0 uses the fill token t[3] and pass 1 the border token t[4]. A token longer
                // than "#rrggbb" carries its own alpha; a six-digit one is opaque.
                g.setColor(new Color(PackBuilder.colour(t[3 + i]), t[3 + i].length() > 7));
                if (t[2].equals("oval")) {
                    if (i == 0) {
                        g.fillOval(0, 0, w, h);
                    } else {
                        // Two 1-pixel outlines inset by 1 and 2 pixels make a 2-pixel border and
                        // leave the outermost ring in the fill colour. For w = 20 they span pixels
                        // 1..18 and 2..17.
                        g.drawOval(1, 1, w - 3, h - 3);
                        g.drawOval(2, 2, w - 5, h - 5);
                    }
                } else if (i == 0) {
                    g.fillRect(0, 0, w, h);
                } else {
                    g.drawRect(1, 1, w - 3, h - 3);
                    g.drawRect(2, 2, w - 5, h - 5);
                }
            }
            g.dispose();
            // The file is named exactly as the first token, with no extension added.
            ImageIO.write(image, "png", new File(out.toFile(), t[0]));
        }
    }
}

/**
 * Builds the level packs /3../9 (levelIndex 0..6) from data/levels/level1.txt..level7.txt and the
 * map legend data/levels/tiles.txt.
 *
 * A level file holds, with # comments:
 *   map ... end            the map, one row per line and one character per tile (tiles.txt)
 *   time SECONDS           the level's time limit (none when left out)
 *   NAME ID COL ROW        an actor standing in the cell (COL, ROW): player, step, checkpoint,
 *                          enemy, guard; trigger ID COL ROW W H covers W x H cells from (COL, ROW)
 *   script ID              a script, run by the trigger with the same id; its tracks are
 *   camera | actor ID | spawn TYPE, each followed by lines FRAME COMMAND ARGS [; COMMAND ARGS]:
 *     view X Y, centre X Y (camera), move X Y, anim N (actor), dialog FIRST LAST (lines of the
 *     level's string bank), bar N (0..2), end (the results), event ID P1 P2, shake N
 */
class Levels {

    // Record: type, id, x, y (feet), width, height, time limit; default sizes in pixels per name.
    static final Map<String, int[]> TYPES = Map.of("player", new int[] {0, 14, 28}, "step", new int[] {5, 12, 12},
            "checkpoint", new int[] {6, 10, 40}, "enemy", new int[] {9, 18, 20}, "guard", new int[] {19, 18, 26},
            "trigger", new int[] {22, 0, 0});

    static final Map<String, int[]> COMMANDS = Map.of("view", new int[] {11, 2}, "centre", new int[] {12, 2},
            "move", new int[] {21, 2}, "anim", new int[] {22, 1}, "dialog", new int[] {39, 2}, "bar", new int[] {38, 1},
            "end", new int[] {38, 0}, "event", new int[] {100, 3}, "shake", new int[] {104, 1});

    static void write(Path out) throws IOException {
        Map<Character, int[]> legend = new HashMap<>();
        for (String line : PackBuilder.lines("data/levels/tiles.txt")) {
            String[] t = line.split("\\s+");
            // "C 1 2 3" maps the character C to tile numbers for the collision, bottom and top
            // layers, in that order.
            legend.put(t[0].charAt(0), new int[] {Integer.parseInt(t[1]), Integer.parseInt(t[2]), Integer.parseInt(t[3])});
        }
        for (int level = 1; level <= 7; level++) {
            String file = "data/levels/level" + level + ".txt";
            try {
                // Level N goes to pack N + 2, so level1.txt becomes pack 3 and level7.txt becomes
                // pack 9.
                Files.write(out.resolve(String.valueOf(level + 2)), PackBuilder.pack(level(PackBuilder.lines(file), legend)));
            } catch (RuntimeException e) {
                // Wrapping the exception adds the file name to any parse error and keeps the
                // original as the cause.
                throw new IllegalArgumentException(file + ": " + e.getMessage(), e);
            }
        }
    }

    // The 11 entries: actors, collision, size, filler, bottom, size, bottom attributes, scripts,
    // top, size, top attributes. All three layers share one size; no tile is flipped.
    static List<byte[]> level(List<String> lines, Map<Character, int[]> legend) {
        List<String> map = new ArrayList<>();
        List<String[]> actors = new ArrayList<>();
        List<List<List<String>>> scripts = new ArrayList<>();
        List<Integer> scriptIds = new ArrayList<>();
        int time = 0;
        boolean inMap = false;
        for (String line : lines) {
            String[] t = line.split("\\s+");
            // This check comes first, so map rows are never read as commands or actors, whatever
            // they start with.
            if (inMap) {
                inMap = !line.equals("end");
                if (inMap) {
                    map.add(line);
                }
            } else if (t[0].equals("map")) {
                inMap = true;
            } else if (t[0].equals("time")) {
                time = Integer.parseInt(t[1]);
            } else if (t[0].equals("script")) {
                scriptIds.add(Integer.parseInt(t[1]));
                scripts.add(new ArrayList<>());
            } else if (t[0].equals("camera") || t[0].equals("actor") || t[0].equals("spawn")) {
                List<String> track = new ArrayList<>();
                track.add(line);
                // A track header belongs to the most recent script, so one before any "script"
                // line fails.
                scripts.get(scripts.size() - 1).add(track);
            } else if (Character.isDigit(t[0].charAt(0))) {
                List<List<String>> script = scripts.get(scripts.size() - 1);
                script.get(script.size() - 1).add(line);
            } else {
                // Any other line is taken as an actor and is only checked later, in actor.
                actors.add(t);
            }
        }
        Bytes records = new Bytes();
        for (String[] t : actors) {
            // All lines are read before encoding, so a "time" line may come after the player and
            // still reach it.
            records.writeBytes(actor(t, time));
        }
        int w = map.get(0).length();
        int h = map.size();
        // The first row sets the width, and every later row is compared with it below.
        if (w < 12 || h < 15) {
            throw new IllegalArgumentException("the map must be at least 12 x 15 tiles");
        }
        byte[][] layers = new byte[3][w * h];
        for (int row = 0; row < h; row++) {
            if (map.get(row).length() != w) {
                throw new IllegalArgumentException("map row " + row + " is not " + w + " wide");
            }
            for (int col = 0; col < w; col++) {
                int[] cell = legend.get(map.get(row).charAt(col));
                if (cell == null) {
                    throw new IllegalArgumentException("map character '" + map.get(row).charAt(col) + "' is not in tiles.txt");
                }
                for (int layer = 0; layer < 3; layer++) {
                    // The layers are row-major, so tile (col, row) sits at col + row * w. Tile
                    // numbers above 127 keep their bits but read back as negative Java bytes.
                    layers[layer][col + row * w] = (byte) cell[layer];
                }
            }
        }
        byte[] size = new Bytes().i16(w).i16(h).toByteArray();
        // There is one byte per four tiles, rounded up: 20 x 15 = 300 tiles gives 75 zero bytes.
        // The same array serves both attribute entries.
        byte[] attributes = new byte[(w * h + 3) / 4];
        // Entry 3 is empty, and the one size array is shared by entries 2, 5 and 9.
        return List.of(records.toByteArray(), layers[0], size, new byte[0], layers[1], size, attributes, scripts(scriptIds, scripts),
                layers[2], size, attributes);
    }

    // count 7, then type, id, x, y, width, height, time limit (the player's) as little-endian shorts.
    static byte[] actor(String[] t, int time) {
        int[] type = TYPES.get(t[0]);
        if (type == null) {
            throw new IllegalArgumentException("unknown line: " + String.join(" ", t));
        }
        int col = Integer.parseInt(t[2]);
        int row = Integer.parseInt(t[3]);
        int w = 1;
        int h = 1;
        int width = type[1];
        int height = type[2];
        // Only triggers take a cell span and get their size from it, 20 pixels per cell.
        if (type[0] == 22) {
            w = Integer.parseInt(t[4]);
            h = Integer.parseInt(t[5]);
            width = w * 20;
            height = h * 20;
        }
        Bytes b = new Bytes();
        b.write(7);
        // x is the centre of the covered cells and y their bottom edge. A player at (3, 5) gets x
        // 70 and y 120; a trigger at (2, 4) covering 3 x 2 cells gets x 70, y 120 and size 60 x
        // 40.
        b.i16(type[0]).i16(Integer.parseInt(t[1])).i16(col * 20 + w * 10).i16((row + h) * 20).i16(width).i16(height).i16(type[0] == 0 ? time : 0);
        return b.toByteArray();
    }

    // Entry 7: i8 count, then per script u16 id, i8 tracks, 2 spare bytes; per track u8 kind,
    // 1 spare byte, u16 actor id or type for kinds 2 and 3, i16 blocks; per block i16 frame,
    // i8 commands, then each command's code and operands.
    static byte[] scripts(List<Integer> ids, List<List<List<String>>> scripts) {
        Bytes b = new Bytes();
        b.write(scripts.size());
        for (int s = 0; s < scripts.size(); s++) {
            // The script count and track count are single bytes, while the script id is a u16.
            b.i16(ids.get(s)).write(scripts.get(s).size());
            b.i16(0);
            for (List<String> track : scripts.get(s)) {
                String[] head = track.get(0).split("\\s+");
                // Kind 1 is camera, 2 is actor and 3 is spawn.
                b.write(head[0].equals("camera") ? 1 : head[0].equals("actor") ? 2 : 3);
                b.write(0);
                // Only actor and spawn headers carry a number, so a camera track has no id field.
                if (head.length > 1) {
                    b.i16(Integer.parseInt(head[1]));
                }
                b.i16(track.size() - 1);
                int last = -1;
                for (String line : track.subList(1, track.size())) {
                    String[] block = line.split("\\s+", 2);
                    int frame = Integer.parseInt(block[0]);
                    // Frames must strictly rise within a track, so a repeated frame is rejected as
                    // well.
                    if (frame <= last) {
                        throw new IllegalArgumentException("frames must rise within a track: " + line);
                    }
                    last = frame;
                    // "12 move 40 60 ; anim 2" is a block at frame 12 with two commands.
                    String[] commands = block[1].split(";");
                    b.i16(frame).write(commands.length);
                    for (String command : commands) {
                        command(b, command.trim().split("\\s+"));
                    }
                }
            }
        }
        return b.toByteArray();
    }

    static void command(Bytes b, String[] t) {
        int[] c = COMMANDS.get(t[0]);
        // Operand counts must match exactly, so "move 40" and "move 40 60 1" both fail.
        if (c == null || t.length != c[1] + 1) {
            throw new IllegalArgumentException("bad command: " + String.join(" ", t));
        }
        b.write(c[0]);
        // anim's single operand is one byte, unlike every other operand, which is a short.
        if (c[0] == 22) {
            b.write(Integer.parseInt(t[1]));
            return;
        }
        if (c[0] == 39) {
            // Argument 0 opens lines FIRST..LAST of the level's bank as a dialog (at most 15).
            b.i16(0);
        }
        for (int i = 1; i < t.length; i++) {
            b.i16(Integer.parseInt(t[i]));
        }
        // bar and end share code 38, and both end up with two shorts: "bar 2" writes 38, 2, 0 and
        // "end" writes 38, 3, 0.
        if (t[0].equals("bar")) {
            b.i16(0);
        } else if (t[0].equals("end")) {
            b.i16(3).i16(0);
        }
    }
}
