/*
 * Boots the game with a file record store under a temporary home. It changes the control mode and
 * language, sets progress 2, then exits through the menu's confirmation. A second boot must bring
 * all three back. MenuScreensTest's helpers drive each game because its g is pointed at each boot
 * in turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit from the menu, then a second start of the game on the same file record store: the
 * language, the control mode and the progress come back from the save.
 */
public class SaveAcrossRestartTest {

    @Test
    public void exitThenRestartKeepsTheSave() throws Exception {
        // The emulator keeps its file record stores under the user's home.
        Path home = Files.createTempDirectory("rms");
        // This must come before boot, so the store is created under the new directory.
        System.setProperty("user.home", home.toString());
        GameHarness g = GameHarness.boot("--rms", "file");
        MenuScreensTest.g = g;
        MenuScreensTest.toMenu();
        MenuScreensTest.choose(4);
        MenuScreensTest.choose(110);
        int mode = g.getInt("controlMode");
        MenuScreensTest.choose(114);
        assertTrue(g.waitFor("gameState", 50, 3000));
        MenuScreensTest.press(GameHarness.DOWN);
        // Two DOWNs pick the third row of the language menu, French, index 9.
        MenuScreensTest.press(GameHarness.DOWN);
        MenuScreensTest.press(GameHarness.SELECT);
        assertTrue(g.waitFor("gameState", 3, 3000));
        assertEquals("French", 9, g.getInt("languageIndex"));
        ((byte[]) g.get("saveData"))[14] = 2;
        // true writes saveData to the record store; PlayTest's j15 reads the store back with
        // false.
        g.call("syncSaveData", true);

        // Exit asks first; yes ends the MIDlet and the emulator shows its launcher.
        MenuScreensTest.press(GameHarness.SOFT_RIGHT);
        assertTrue(g.waitFor("gameState", 2, 3000));
        Object canvas = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        MenuScreensTest.choose(8);
        assertTrue("asks first", (Boolean) g.get("confirmOpen"));
        MenuScreensTest.press(GameHarness.UP);
        MenuScreensTest.press(GameHarness.SELECT);
        assertTrue(g.waitFor("gameState", 11, 3000));
        // Polls for up to 100 × 50 ms = 5 s until the current displayable is no longer the game's
        // canvas.
        for (int i = 0; i < 100 && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == canvas; i++) {
            Thread.sleep(50);
        }
        assertNotSame("the game has ended", canvas, MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());

        assertTrue("the save is a file", Files.walk(home).anyMatch(p -> p.toString().endsWith("assassin.sav.rs")));

        // A new start reads the same store.
        g = GameHarness.boot("--rms", "file");
        MenuScreensTest.g = g;
        MenuScreensTest.toMenu();
        assertEquals("the language", 9, g.getInt("languageIndex"));
        assertEquals("the control mode", mode, g.getInt("controlMode"));
        assertEquals("the progress: the menu with Continue", 3, g.getInt("menuId"));
    }
}
