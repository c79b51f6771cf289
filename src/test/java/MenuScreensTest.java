/*
 * Drives one booted game through its menus from the test thread. It presses keys and taps the
 * screen, and it reads, writes and calls the game's members by name through the shared
 * GameHarness. The static helpers are also used by PlayTest and SaveAcrossRestartTest, which point
 * g at their own game first. Every test after j01 starts with toMenu and ends on the main menu
 * (gameState 2), so a test that fails midway can leave the next one waiting in toMenu. The numbers
 * passed to choose are menu item ids, not row positions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The menu screens as a player uses them, through one booted game (record store in memory). The
 * tests run in name order: j01 sees the boot, the others start from the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest {

    /**
     * Every helper below acts on whichever game this field holds.
     */
    static GameHarness g;

    @BeforeClass
    public static void boot() throws Exception {
        g = GameHarness.boot();
    }

    // Answers the sound question with yes, passes the title and waits for the main menu.
    static void toMenu() throws Exception {
        // If the game is already on the main menu, nothing is done. A first start shows the sound
        // question (23) within the 60 s wait. Any other screen makes that wait run its full minute
        // before changeScreen(2) jumps straight to the menu.
        if (g.getInt("gameState") != 2) {
            if (g.waitFor("gameState", 23, 60000)) {
                // UP moves the cursor to yes. 31 is the title screen that follows, which the
                // second SELECT passes.
                press(GameHarness.UP);
                press(GameHarness.SELECT);
                assertTrue(g.waitFor("gameState", 31, 5000));
                press(GameHarness.SELECT);
            } else {
                g.call("changeScreen", 2);
            }
        }
        assertTrue(g.waitFor("gameState", 2, 5000));
    }

    // Moves the cursor of the main menu to the row of the given item and selects it.
    static void choose(int item) throws Exception {
        int[] items = ((int[][]) g.get("menuItems"))[g.getInt("menuId")];
        // The item must be in the current menu, because nothing bounds this loop. DOWN wraps from
        // the last row to the first (j02), so the item is found from any starting row.
        while (items[g.getInt("cursor")] != item) {
            press(GameHarness.DOWN);
        }
        press(GameHarness.SELECT);
    }

    // Presses a key once the current frame is over: a frame that changes the screen clears the
    // input it has seen so far.
    static void press(int key) throws Exception {
        // Polls animTick every 20 ms for up to 100 tries, about 2 s, and presses anyway if no new
        // frame starts in that time.
        int tick = g.getInt("animTick");
        for (int i = 0; i < 100 && g.getInt("animTick") == tick; i++) {
            Thread.sleep(20);
        }
        g.press(key);
    }

    // Taps until the field holds the value (three tries: a tap can be lost between the test's
    // thread and the game's frame).
    static boolean tapUntil(int x, int y, String field, int value) throws Exception {
        for (int i = 0; i < 3; i++) {
            g.tap(x, y);
            if (g.waitFor(field, value, 2000)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void j01StartReachesTheTitleAndTheMenu() throws Exception {
        assertTrue("sound question", g.waitFor("gameState", 23, 60000));
        assertEquals("English from the locale", 0, g.getInt("languageIndex"));
        assertEquals("Enable sound?", g.call("getString", 0, 20));
        assertEquals(1024, ((int[]) g.get("sineTable"))[64]);
        toMenu();
        assertEquals(0, g.getInt("menuId"));
    }

    @Test
    public void j02MainMenuWrapsScrollsAndTakesTaps() throws Exception {
        toMenu();
        // The main menu has eight rows (0..7) and shows five at a time. UP from row 0 wraps to row
        // 7, and the window top becomes 7 - 5 + 1 = 3, so row 7 is the last one visible.
        press(GameHarness.UP);
        assertEquals("wraps to the last row", 7, g.getInt("cursor"));
        assertEquals("window shows the last five", 3, g.getInt("menuScrollTop"));
        press(GameHarness.DOWN);
        assertEquals(0, g.getInt("cursor"));
        assertEquals(0, g.getInt("menuScrollTop"));
        // The tap's y is the fifth row (index 4): 118 + 29 * 4 = 234, plus 10 to land inside the
        // row, so 244. This assumes rows 29 pixels high starting at y 118. Records is gameState 4.
        assertTrue("the fifth row is Records", tapUntil(120, 118 + 29 * 4 + 10, "gameState", 4));
        press(GameHarness.SOFT_RIGHT);
        assertTrue(g.waitFor("gameState", 2, 3000));
        // Five taps in the corner.
        for (int i = 0; i < 8 && !(Boolean) g.get("cheatsEnabled"); i++) {
            g.tap(0, 0);
        }
        // The loop above stops as soon as cheats turn on, after at most eight taps, and cheatCount
        // must then read 5.
        assertTrue("five taps in the corner", (Boolean) g.get("cheatsEnabled"));
        assertEquals(5, g.getInt("cheatCount"));
        choose(3);
        assertEquals(2, g.getInt("menuId"));
        assertEquals("every level listed", 7, g.getInt("levelCount"));
        press(GameHarness.SOFT_RIGHT);
        assertEquals(0, g.getInt("menuId"));
    }

    @Test
    public void j03NewGameWithProgressAsksToEraseFirst() throws Exception {
        toMenu();
        // The array is the game's own, so writing byte 14 here changes the progress the game sees
        // without any save.
        byte[] save = (byte[]) g.get("saveData");
        save[14] = 3;
        // changeScreen(2) rebuilds the main menu from byte 14, and two frames let it take effect.
        // A nonzero byte gives menu 3, the one with Continue.
        g.call("changeScreen", 2);
        g.frames(2);
        assertEquals("Continue menu", 3, g.getInt("menuId"));
        choose(1);
        assertTrue(g.waitFor("gameState", 30, 3000));
        // On the erase question (30), the right soft key answers no and the left one answers yes.
        press(GameHarness.SOFT_RIGHT);
        assertTrue("no keeps the progress", g.waitFor("gameState", 2, 3000));
        assertEquals(3, save[14]);
        choose(1);
        assertTrue(g.waitFor("gameState", 30, 3000));
        press(GameHarness.SOFT_LEFT);
        assertEquals("yes clears the progress", 0, save[14]);
        assertEquals("then the difficulty", 4, g.getInt("menuId"));
        g.call("changeScreen", 2);
    }

    @Test
    public void j06OptionsSoundControlsAndLanguage() throws Exception {
        toMenu();
        choose(4);
        assertTrue(g.waitFor("gameState", 3, 3000));
        boolean sound = (Boolean) g.get("soundOn");
        choose(23);
        assertEquals("sound toggled", !sound, g.get("soundOn"));
        choose(23);
        int mode = g.getInt("controlMode");
        // Item 110 flips controlMode between 0 and 1 and stores it at save byte 146 as mode + 1.
        // From mode 0 the mode becomes 1 and the byte reads 2 - 0 = 2.
        choose(110);
        assertEquals(1 - mode, g.getInt("controlMode"));
        assertEquals("saved", 2 - mode, ((byte[]) g.get("saveData"))[146]);
        choose(114);
        assertTrue("language menu", g.waitFor("gameState", 50, 3000));
        // One DOWN picks the second row of the language menu, German, whose strings are bank 18.
        // Byte 96 stores row + 1, so 2.
        press(GameHarness.DOWN);
        press(GameHarness.SELECT);
        assertTrue(g.waitFor("gameState", 3, 3000));
        assertEquals("German banks", 18, g.getInt("languageIndex"));
        assertEquals("Optionen", g.call("getString", 18, 4));
        assertEquals("saved as row + 1", 2, ((byte[]) g.get("saveData"))[96]);
        choose(114);
        press(GameHarness.SELECT);
        assertTrue(g.waitFor("gameState", 3, 3000));
        assertEquals("back to English", 0, g.getInt("languageIndex"));
        press(GameHarness.SOFT_RIGHT);
        assertTrue(g.waitFor("gameState", 2, 3000));
    }

    @Test
    public void j07RecordsShowTheThreeGroups() throws Exception {
        toMenu();
        // Writes 250 as a short at offset 62 = 46 + 14 * 1 + 2. PlayTest reads best rewards at 46
        // + 14 * difficulty, so this value sits in group 1's area, and browsing the groups must
        // leave it unchanged.
        g.call("setShort", g.get("saveData"), 46 + 14 + 2, (short) 250);
        choose(5);
        assertTrue(g.waitFor("gameState", 4, 3000));
        int group = g.getInt("recordsDifficulty");
        // recordsDifficulty cycles through three groups: for example, RIGHT from group 2 gives (2
        // + 1) % 3 = 0.
        press(GameHarness.RIGHT);
        assertEquals((group + 1) % 3, g.getInt("recordsDifficulty"));
        assertTrue("the left arrow", tapUntil(70, 110, "recordsDifficulty", group));
        assertTrue("the right arrow", tapUntil(170, 110, "recordsDifficulty", (group + 1) % 3));
        assertEquals(250, ((Number) g.call("getShort", g.get("saveData"), 46 + 14 + 2)).intValue());
        press(GameHarness.SOFT_RIGHT);
        assertTrue(g.waitFor("gameState", 2, 3000));
    }

    @Test
    public void j08HelpHasSevenPages() throws Exception {
        toMenu();
        choose(6);
        assertTrue(g.waitFor("gameState", 5, 3000));
        assertEquals(0, g.getInt("cursor"));
        press(GameHarness.RIGHT);
        assertEquals(1, g.getInt("cursor"));
        // Two LEFTs from page 1 go to page 0 and then wrap to page 6.
        press(GameHarness.LEFT);
        press(GameHarness.LEFT);
        assertEquals("wraps to page 7", 6, g.getInt("cursor"));
        assertTrue("the right arrow wraps to page 1", tapUntil(215, 180, "cursor", 0));
        for (int page = 0; page < 7; page++) {
            assertFalse(((String) g.call("getString", 0, 60 + page)).isEmpty());
        }
        press(GameHarness.SOFT_RIGHT);
        assertTrue(g.waitFor("gameState", 2, 3000));
    }

    @Test
    public void j09AboutScrollsWithTheVersion() throws Exception {
        toMenu();
        choose(7);
        assertTrue(g.waitFor("gameState", 6, 3000));
        g.frames(5);
        String text = (String) g.get("currentText");
        assertTrue(text, text.contains("Version 1.0.0"));
        assertFalse(text.contains("$VVV"));
        int height = g.getInt("panelHeight");
        g.frames(5);
        // It scrolls up a pixel a frame and starts again at the bottom after the last line.
        assertTrue("scrolls", g.getInt("panelHeight") != height);
        press(GameHarness.SOFT_RIGHT);
        assertTrue(g.waitFor("gameState", 2, 3000));
    }

    @Test
    public void j11MoreGamesAndBack() throws Exception {
        toMenu();
        choose(45);
        assertTrue(g.waitFor("gameState", 7, 3000));
        // Opening the more-games screen sets bit 16 of save byte 10, and the mask keeps only that
        // bit.
        assertEquals("visited flag saved", 16, ((byte[]) g.get("saveData"))[10] & 16);
        press(GameHarness.SELECT);
        assertTrue(g.waitFor("gameState", 2, 3000));
    }

    @Test
    public void j18PauseAndResume() throws Exception {
        toMenu();
        g.call("stopTrack");
        g.call("playTrack", 2);
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue((Boolean) g.get("paused"));
        assertEquals("the music stops", null, g.get("musicPlayer"));
        int tick = g.getInt("animTick");
        Thread.sleep(300);
        assertEquals("no frames while minimised", tick, g.getInt("animTick"));
        MIDletBridge.getMIDletAccess().startApp();
        g.frames(2);
        assertFalse((Boolean) g.get("paused"));
        assertEquals("the title music resumes", 2, g.getInt("currentTrack"));
        assertNotNull(g.get("musicPlayer"));
        g.frames(20);
        tick = g.getInt("animTick");
        // Pushing lastPaintTime 2 s into the past makes the next frame see a long gap, which the
        // game handles as a pause and a resume. animTick restarts lower, and the loop polls for
        // that for up to 30 × 50 ms = 1.5 s.
        g.set("lastPaintTime", System.currentTimeMillis() - 2000);
        for (int i = 0; i < 30 && g.getInt("animTick") >= tick; i++) {
            Thread.sleep(50);
        }
        assertTrue("a long gap pauses and resumes: the screen restarts", g.getInt("animTick") < tick);
        g.frames(3);
        assertEquals(2, g.getInt("gameState"));
        assertNotNull("and the music again", g.get("musicPlayer"));
    }

    /**
     * Runs fourth by name, right after j03. Sound is still on from the yes answered in j01, so the
     * music player must exist and be started, and tracks 8, 11, 12, 13 and 16 must have preloaded
     * streams.
     */
    @Test
    public void j05PlayersAreCreatedAndStarted() throws Exception {
        toMenu();
        assertTrue("sound on", (Boolean) g.get("soundOn"));
        Player player = (Player) g.get("musicPlayer");
        assertNotNull(player);
        assertEquals(Player.STARTED, player.getState());
        Object[] preloaded = (Object[]) g.get("trackStreams");
        for (int track : new int[] {8, 11, 12, 13, 16}) {
            assertNotNull("track " + track, preloaded[track]);
        }
    }
}
