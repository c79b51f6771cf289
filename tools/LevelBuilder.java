import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the level packs /3../9 (levelIndex 0..6) from data/levels/level1.txt..level7.txt and the
 * map legend data/levels/tiles.txt. Run from the project root: java tools/LevelBuilder.java OUTDIR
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
public class LevelBuilder {

    // Record: type, id, x, y (feet), width, height, time limit; default sizes in pixels per name.
    static final Map<String, int[]> TYPES = Map.of("player", new int[] {0, 14, 28}, "step", new int[] {5, 12, 12},
            "checkpoint", new int[] {6, 10, 40}, "enemy", new int[] {9, 18, 20}, "guard", new int[] {19, 18, 26},
            "trigger", new int[] {22, 0, 0});

    static final Map<String, int[]> COMMANDS = Map.of("view", new int[] {11, 2}, "centre", new int[] {12, 2},
            "move", new int[] {21, 2}, "anim", new int[] {22, 1}, "dialog", new int[] {39, 2}, "bar", new int[] {38, 1},
            "end", new int[] {38, 0}, "event", new int[] {100, 3}, "shake", new int[] {104, 1});

    public static void main(String[] args) throws IOException {
        Path out = Path.of(args.length > 0 ? args[0] : "target/classes");
        Files.createDirectories(out);
        Map<Character, int[]> legend = new HashMap<>();
        for (String line : lines("data/levels/tiles.txt")) {
            String[] t = line.split("\\s+");
            legend.put(t[0].charAt(0), new int[] {Integer.parseInt(t[1]), Integer.parseInt(t[2]), Integer.parseInt(t[3])});
        }
        for (int level = 1; level <= 7; level++) {
            String file = "data/levels/level" + level + ".txt";
            try {
                Files.write(out.resolve(String.valueOf(level + 2)), pack(level(lines(file), legend)));
            } catch (RuntimeException e) {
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
                scripts.get(scripts.size() - 1).add(track);
            } else if (Character.isDigit(t[0].charAt(0))) {
                List<List<String>> script = scripts.get(scripts.size() - 1);
                script.get(script.size() - 1).add(line);
            } else {
                actors.add(t);
            }
        }
        Bytes records = new Bytes();
        for (String[] t : actors) {
            records.writeBytes(actor(t, time));
        }
        int w = map.get(0).length();
        int h = map.size();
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
                    layers[layer][col + row * w] = (byte) cell[layer];
                }
            }
        }
        byte[] size = new Bytes().i16(w).i16(h).toByteArray();
        byte[] attributes = new byte[(w * h + 3) / 4];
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
        if (type[0] == 22) {
            w = Integer.parseInt(t[4]);
            h = Integer.parseInt(t[5]);
            width = w * 20;
            height = h * 20;
        }
        Bytes b = new Bytes();
        b.write(7);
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
            b.i16(ids.get(s)).write(scripts.get(s).size());
            b.i16(0);
            for (List<String> track : scripts.get(s)) {
                String[] head = track.get(0).split("\\s+");
                b.write(head[0].equals("camera") ? 1 : head[0].equals("actor") ? 2 : 3);
                b.write(0);
                if (head.length > 1) {
                    b.i16(Integer.parseInt(head[1]));
                }
                b.i16(track.size() - 1);
                int last = -1;
                for (String line : track.subList(1, track.size())) {
                    String[] block = line.split("\\s+", 2);
                    int frame = Integer.parseInt(block[0]);
                    if (frame <= last) {
                        throw new IllegalArgumentException("frames must rise within a track: " + line);
                    }
                    last = frame;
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
        if (c == null || t.length != c[1] + 1) {
            throw new IllegalArgumentException("bad command: " + String.join(" ", t));
        }
        if (c[0] == 22) {
            b.write(c[0]);
            b.write(Integer.parseInt(t[1]));
            return;
        }
        b.write(c[0]);
        if (c[0] == 39) {
            // Argument 0 opens lines FIRST..LAST of the level's bank as a dialog (at most 15).
            b.i16(0);
        }
        for (int i = 1; i < t.length; i++) {
            b.i16(Integer.parseInt(t[i]));
        }
        if (t[0].equals("bar")) {
            b.i16(0);
        } else if (t[0].equals("end")) {
            b.i16(3).i16(0);
        }
    }

    // One-chunk pack: u16 count, u16 chunks = 1, u16 chunk start = 0, (count + 1) i32 absolute
    // offsets, then each entry as one ignored byte and its payload.
    static byte[] pack(List<byte[]> payloads) {
        Bytes b = new Bytes();
        b.i16(payloads.size()).i16(1).i16(0);
        int pos = 6 + 4 * (payloads.size() + 1);
        for (byte[] p : payloads) {
            b.i32(pos);
            pos += 1 + p.length;
        }
        b.i32(pos);
        for (byte[] p : payloads) {
            b.write(0);
            b.write(p, 0, p.length);
        }
        return b.toByteArray();
    }

    // The lines of a file without # comments and blank lines.
    static List<String> lines(String file) throws IOException {
        List<String> list = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(file), StandardCharsets.UTF_8)) {
            line = line.replaceAll("#.*", "").strip();
            if (!line.isEmpty()) {
                list.add(line);
            }
        }
        return list;
    }

    /** Little-endian writer. */
    static class Bytes extends ByteArrayOutputStream {

        Bytes i16(int v) {
            write(v);
            write(v >> 8);
            return this;
        }

        Bytes i32(int v) {
            return i16(v).i16(v >> 16);
        }
    }
}
