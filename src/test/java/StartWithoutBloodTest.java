/*
 * Copies the built descriptor without its HAS-BLOOD lines to a temporary file and boots from it
 * with an in-memory record store. Once the sound question shows, it expects hasBlood to be false.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

/** A descriptor without HAS-BLOOD: the start goes on as with any value other than "1". */
public class StartWithoutBloodTest {

    @Test
    public void startsWithoutTheBloodProperty() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("target/classes/GloftASC2.jad"));
        lines.removeIf(line -> line.startsWith("HAS-BLOOD"));
        Path jad = Files.createTempFile("noblood", ".jad");
        Files.write(jad, lines);
        GameHarness g = GameHarness.boot("--rms", "memory", "--propertiesjad", jad.toString());
        assertTrue("sound question", g.waitFor("gameState", 23, 60000));
        assertFalse((Boolean) g.get("hasBlood"));
    }
}
