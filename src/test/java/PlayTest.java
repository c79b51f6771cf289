/*
 * Plays the levels of one booted game, which boot also hands to MenuScreensTest so its menu
 * helpers drive the same game. play jumps straight to a level by setting levelIndex and opening
 * the loading screen, and quit leaves through the in-game menu. moveTo writes the player's
 * position by reflection. Save data carries over in name order: progress byte 14 set to 2 by j04
 * is what j05 lists, until j15 clears it. Most presses here use g.press directly, without
 * MenuScreensTest's wait for a new frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Playing the levels, through one booted game (record store in memory), in name order. Reaching a
 * place in a level moves the player there; everything else goes through keys and taps.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    static GameHarness g;

    @BeforeClass
    public static void boot() throws Exception {
        // Shares the game with MenuScreensTest's static helpers, then passes the sound question
        // and title so every test starts on the main menu.
        g = MenuScreensTest.g = GameHarness.boot();
        MenuScreensTest.toMenu();
    }

    @Test
    public void j03NewGameTellsTheStoryThenLoadsTheFirstLevel() throws Exception {
        MenuScreensTest.choose(1);
        assertTrue("the intro story", g.waitFor("gameState", 20, 3000));
        g.frames(3);
        assertEquals(g.call("getString", 0, 32), g.get("currentText"));
        g.press(GameHarness.SOFT_LEFT);
        assertTrue("the loading screen", g.waitFor("gameState", 9, 3000));
        assertEquals("The Cellar Workshop", g.call("getString", 2, 0));
        assertTrue(g.waitFor("gameState", 8, 20000));
        assertEquals(0, g.getInt("levelIndex"));
        assertEquals(50, get(player(), "posX"));
        quit();
    }

    @Test
    public void j04ContinueLoadsTheSavedLevelWithItsValues() throws Exception {
        // Byte 14 is the level that Continue loads, and the shorts at 40 and 44 carry health and
        // steps. changeScreen(2) rebuilds the menu so that Continue (item 2) appears in menu 3.
        byte[] save = (byte[]) g.get("saveData");
        save[14] = 2;
        g.call("setShort", save, 40, (short) 80);
        g.call("setShort", save, 44, (short) 7);
        g.call("changeScreen", 2);
        assertTrue(g.waitFor("menuId", 3, 3000));
        MenuScreensTest.choose(2);
        assertTrue(g.waitFor("gameState", 8, 20000));
        assertEquals(2, g.getInt("levelIndex"));
        assertEquals("the carried health", 80, g.getInt("maxHealth"));
        g.frames(2);
        // After two frames the player, entry 1 of the static hitPoints array, starts with the
        // carried 80.
        assertEquals(80, ((int[]) actorStatic("hitPoints"))[1]);
        assertEquals("the carried steps", 7, g.getInt("stepCount"));
        quit();
    }

    @Test
    public void j05SelectLevelListsTheReachedLevels() throws Exception {
        MenuScreensTest.choose(3);
        // Byte 14 is still 2 from j04, so levels 0 to 2 are listed. Three DOWNs from row 0 go 1,
        // 2, then wrap to 0, and UP then selects row 2.
        assertEquals("levels 1..3 reached", 3, g.getInt("levelCount"));
        g.press(GameHarness.DOWN);
        g.press(GameHarness.DOWN);
        g.press(GameHarness.DOWN);
        assertEquals("wraps", 0, g.getInt("cursor"));
        g.press(GameHarness.UP);
        g.press(GameHarness.SELECT);
        assertTrue(g.waitFor("gameState", 8, 20000));
        assertEquals(2, g.getInt("levelIndex"));
        quit();
    }

    @Test
    public void j12PlayMovesWithKeysAndPadScrollsAndShowsTheHud() throws Exception {
        // Level 1 places the player at x 30. Holding RIGHT for 15 frames must take it past 60 and
        // scroll the camera.
        play(1);
        Object p = player();
        assertEquals(30, get(p, "posX"));
        hold(GameHarness.RIGHT, 15);
        assertTrue("walks right", get(p, "posX") > 60);
        assertTrue("the map scrolls", g.getInt("cameraX") > 0);
        int y = get(p, "posY");
        g.press(GameHarness.UP);
        assertTrue("jumps", get(p, "posY") < y);
        g.frames(20);
        assertEquals("lands", y, get(p, "posY"));
        int x = get(p, "posX");
        // A touch held at (20, 238) for ten frames works the on-screen pad's left cell, so the
        // player walks left and turns to face left.
        g.display.pointerPressed(20, 238);
        g.frames(10);
        g.display.pointerReleased(20, 238);
        g.frames(2);
        assertTrue("the pad's left cell walks left", get(p, "posX") < x);
        assertTrue("faces left", (Boolean) GameHarness.field(p.getClass(), "flipped").get(p));
        assertEquals("full health", g.getInt("maxHealth"), ((int[]) actorStatic("hitPoints"))[1]);
        // Seconds left until the deadline: a few frames into a 100 s limit, the value lies between
        // 80 and 100, exclusive.
        long left = ((Long) g.get("deadline") - System.currentTimeMillis()) / 1000;
        assertTrue("the timer counts down from 100: " + left, (Boolean) g.get("timerActive") && left > 80 && left < 100);
        g.press('*');
        assertTrue("debug", (Boolean) actorStatic("debug"));
        g.press('*');
        assertFalse((Boolean) actorStatic("debug"));
        quit();
    }

    @Test
    public void j13TheTriggerRunsItsScriptAndDialog() throws Exception {
        play(0);
        // Teleports onto level 0's exit trigger at (740, 260). Its script moves the camera to x
        // 720 and opens a three-page dialog whose first text is string 1 of bank 2 without its
        // first character.
        moveTo(740, 260);
        assertTrue("the dialog opens", g.waitFor("gameState", 21, 5000));
        assertEquals("the camera moved to the exit", 720, g.getInt("cameraX"));
        assertEquals(3, g.getInt("dialogMax"));
        assertEquals(((String) g.call("getString", 2, 1)).substring(1), ((String[]) g.get("dialogTexts"))[0]);
        // The tap at (20, 300) turns the dialog page, and the right soft key skips the rest. The
        // script then ends the level with the results screen (15), which the right soft key leaves
        // for the main menu, so no quit() is needed.
        g.tap(20, 300);
        assertEquals("next page", 1, g.getInt("dialogIndex"));
        g.press(GameHarness.SOFT_RIGHT);
        assertTrue("skipped: the script ends the level", g.waitFor("gameState", 15, 5000));
        g.press(GameHarness.SOFT_RIGHT);
        assertTrue(g.waitFor("gameState", 2, 3000));
    }

    @Test
    public void j13bScriptCommandsSetAndClearTheUpperFlagBytes() throws Exception {
        play(0);
        Object p = player();
        // Only bits 0x200 and 0x100 are checked. Starting from 0x200, setting 1 in the upper byte
        // adds 0x100 and clearing 2 removes 0x200, which leaves 0x100 under the 0x300 mask.
        GameHarness.field(p.getClass(), "flags").setInt(p, 0x200);
        // A track of the player (id 1): at frame 0, set flags bytes 0, 0, 0, 1, then clear 0, 0, 0, 2;
        // the last two bytes give the offset of the first block.
        byte[] track = {2, 0, 1, 0, 0, 0, 2, 23, 0, 0, 0, 1, 24, 0, 0, 0, 2, 4, 0};
        // Replaces the level's script tables with a single script (id 99, flags -1) whose only
        // blob is the track at offset 0. startScript(0) runs it, and three frames are enough to
        // reach the commands at frame 0.
        g.set("scriptIds", new short[] {99});
        g.set("scriptFlags", new short[] {-1});
        g.set("scriptOffsets", new int[][] {{0}});
        g.set("scriptBlobs", new byte[][][] {{track}});
        g.call("startScript", 0);
        g.frames(3);
        assertEquals("the fourth byte is the upper flag byte", 0x100, get(p, "flags") & 0x300);
        quit();
    }

    @Test
    public void j14InGameMenuResumesRestartsAndQuits() throws Exception {
        play(0);
        hold(GameHarness.RIGHT, 10);
        g.press(GameHarness.SOFT_LEFT);
        assertTrue(g.waitFor("gameState", 14, 3000));
        pause(11);
        assertTrue("resume", g.waitFor("gameState", 8, 3000));
        assertNotNull("the stage music plays again", g.get("musicPlayer"));
        // Pausing and restoring the app during play comes back in the in-game menu, not in play.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue("a restore lands in the in-game menu", g.waitFor("gameState", 14, 3000));
        pause(11);
        assertTrue(g.waitFor("gameState", 8, 3000));
        g.tap(20, 300);
        assertTrue("the pause button", g.waitFor("gameState", 14, 3000));
        pause(4);
        assertTrue("options", g.waitFor("gameState", 3, 3000));
        g.press(GameHarness.SOFT_RIGHT);
        assertTrue(g.waitFor("gameState", 14, 3000));
        Object before = player();
        // Item 12 restarts after a confirmation, where UP moves to yes. The restart builds a new
        // player object.
        pause(12);
        assertTrue("asks first", (Boolean) g.get("confirmOpen"));
        g.press(GameHarness.UP);
        g.press(GameHarness.SELECT);
        assertTrue("restarted", g.waitFor("gameState", 8, 3000));
        assertNotSame("the level's player is made anew", before, player());
        g.press(GameHarness.SOFT_LEFT);
        // Item 8 asks before leaving, and the right soft key declines. After declining, the game
        // may be in play or in the menu, so SOFT_LEFT reopens the menu only when needed before
        // item 0 quits.
        pause(8);
        assertTrue("asks first", (Boolean) g.get("confirmOpen"));
        g.press(GameHarness.SOFT_RIGHT);
        assertFalse("exit declined", (Boolean) g.get("confirmOpen"));
        if (g.getInt("gameState") != 14) {
            g.press(GameHarness.SOFT_LEFT);
        }
        pause(0);
        g.press(GameHarness.UP);
        g.press(GameHarness.SELECT);
        assertTrue("to the main menu", g.waitFor("gameState", 2, 3000));
        assertEquals(null, g.get("player"));
    }

    @Test
    public void j15ResultsSaveAndLoadTheNextLevel() throws Exception {
        byte[] save = (byte[]) g.get("saveData");
        // Clears the progress left by j04, so finishing level 0 must write 1.
        save[14] = 0;
        play(0);
        // The exit trigger opens its dialog, the right soft key skips it to the results, and
        // SELECT there saves and loads the next level.
        moveTo(740, 260);
        g.frames(2);
        g.press(GameHarness.SOFT_RIGHT);
        assertTrue("the results", g.waitFor("gameState", 15, 5000));
        g.press(GameHarness.SELECT);
        assertTrue("the next level loads", g.waitFor("gameState", 9, 3000));
        assertEquals("progress saved", 1, save[14]);
        int best = ((Number) g.call("getShort", save, 46 + 14 * g.getInt("difficulty"))).intValue();
        assertTrue("best reward saved", best > 0);
        assertTrue(g.waitFor("gameState", 8, 20000));
        assertEquals(1, g.getInt("levelIndex"));
        quit();
        // Level 6 is the seventh and last level, with its exit at (780, 260). Finishing it leads
        // to the ending (24) instead of a loading screen.
        play(6);
        moveTo(780, 260);
        assertTrue(g.waitFor("gameState", 21, 5000));
        g.press(GameHarness.SOFT_RIGHT);
        assertTrue(g.waitFor("gameState", 15, 5000));
        g.press(GameHarness.SELECT);
        assertTrue("after the seventh level, the ending", g.waitFor("gameState", 24, 3000));
        assertEquals(0x16, save[14]);
        // Zeroing the byte in memory and then calling syncSaveData(false) brings 0x16 back. This
        // shows that the ending wrote it to the record store and that false reads the store back
        // into saveData.
        save[14] = 0;
        g.call("syncSaveData", false);
        assertEquals("the completion is in the record store", 0x16, save[14]);
        g.press(GameHarness.SOFT_LEFT);
        assertTrue("the more-games prompt", g.waitFor("gameState", 27, 3000));
        g.press(GameHarness.SELECT);
        g.press(GameHarness.SELECT);
        assertTrue("then the menu", g.waitFor("gameState", 2, 3000));
    }

    @Test
    public void j16FailureRetriesFromTheCheckpointAndTimeOutRetries() throws Exception {
        play(0);
        moveTo(410, 260);
        g.frames(2);
        assertEquals("checkpoint saved", 1, ((byte[]) g.get("saveData"))[15]);
        ((int[]) actorStatic("hitPoints"))[1] = 1;
        // hitPoints[1], the player's, was just set to 1, so one touch of an enemy defeats it. The
        // loop keeps the last actor of type 9, and enemy stays null if there is none.
        Object enemy = null;
        for (Object a : (Object[]) g.get("actors")) {
            enemy = a != null && get(a, "type") == 9 ? a : enemy;
        }
        moveTo(get(enemy, "posX"), get(enemy, "posY"));
        assertTrue("defeated", g.waitFor("gameState", 13, 3000));
        assertEquals("You were defeated!", g.call("getString", 0, 71 + g.getInt("cursor")));
        g.press(GameHarness.SOFT_LEFT);
        assertTrue("retry", g.waitFor("gameState", 8, 3000));
        assertEquals("from the checkpoint", 410, get(player(), "posX"));
        assertEquals(1, ((int[]) g.get("stats"))[1]);
        quit();
        play(1);
        // Setting deadline to now makes the next frames time out (12). SELECT then retries with a
        // fresh 100 s limit.
        g.set("deadline", System.currentTimeMillis());
        assertTrue("time out", g.waitFor("gameState", 12, 3000));
        g.press(GameHarness.SELECT);
        assertTrue(g.waitFor("gameState", 8, 3000));
        g.frames(2);
        assertTrue("a new 100 s", (Long) g.get("deadline") - System.currentTimeMillis() > 90000);
        // Visiting the in-game menu and options and coming back must not cut the limit below 80 s.
        g.press(GameHarness.SOFT_LEFT);
        pause(4);
        g.press(GameHarness.SOFT_RIGHT);
        g.press(GameHarness.SOFT_RIGHT);
        assertTrue("back from options and the in-game menu", g.waitFor("gameState", 8, 3000));
        assertTrue("the time limit goes on", (Long) g.get("deadline") - System.currentTimeMillis() > 80000);
        quit();
    }

    @Test
    public void j17StepsRaiseTheDigitAndTheHintShowsOnce() throws Exception {
        play(0);
        // stepCount is zeroed so this level's first step shows its hint, string 58 of bank 0.
        g.set("stepCount", 0);
        moveTo(250, 220);
        assertTrue("the first step's hint", g.waitFor("gameState", 21, 3000));
        assertEquals(1, g.getInt("levelStepCount"));
        assertEquals(g.call("getString", 0, 58), ((String[]) g.get("dialogTexts"))[0]);
        g.press(GameHarness.SOFT_RIGHT);
        assertTrue(g.waitFor("gameState", 8, 3000));
        moveTo(490, 180);
        g.frames(3);
        assertEquals(2, g.getInt("levelStepCount"));
        assertEquals("no hint the second time", 8, g.getInt("gameState"));
        // With stepCount at 7, the step at (630, 260) gives the tenth step's hint. Closing that
        // dialog raises maxHealth from 60 to 80.
        g.set("maxHealth", (byte) 60);
        g.set("stepCount", 7);
        moveTo(630, 260);
        assertTrue("the tenth step's hint", g.waitFor("gameState", 21, 3000));
        g.press(GameHarness.SOFT_RIGHT);
        assertTrue("the health rises from 60 to 80", g.waitFor("maxHealth", 80, 5000));
        quit();
    }

    // Loads a level as the level list does and waits for play.
    static void play(int level) throws Exception {
        // Opens the loading screen (9) for the given level, waits up to 20 s for play (8), then
        // runs two frames so the level is under way.
        g.set("levelIndex", level);
        g.call("changeScreen", 9);
        assertTrue(g.waitFor("gameState", 8, 20000));
        g.frames(2);
    }

    // Back to the main menu through the in-game menu.
    static void quit() throws Exception {
        // SOFT_LEFT opens the in-game menu, item 0 asks to leave, and UP then SELECT answers yes.
        g.press(GameHarness.SOFT_LEFT);
        assertTrue(g.waitFor("gameState", 14, 3000));
        pause(0);
        g.press(GameHarness.UP);
        g.press(GameHarness.SELECT);
        assertTrue(g.waitFor("gameState", 2, 3000));
    }

    // Chooses an entry of the in-game menu (menu 1).
    static void pause(int item) throws Exception {
        // Works like MenuScreensTest.choose, but is fixed to menu 1 and has no frame wait. The
        // item must be in the menu, because the loop is unbounded.
        while (((int[][]) g.get("menuItems"))[1][g.getInt("cursor")] != item) {
            g.press(GameHarness.DOWN);
        }
        g.press(GameHarness.SELECT);
    }

    /**
     * Writes posX and posY by reflection, then invokes the actor's declared refresh() method. No
     * frame runs here, so callers wait or run frames before checking what the move set off.
     */
    static void moveTo(int x, int y) throws Exception {
        Object p = player();
        GameHarness.field(p.getClass(), "posX").setInt(p, x);
        GameHarness.field(p.getClass(), "posY").setInt(p, y);
        Method refresh = p.getClass().getDeclaredMethod("refresh");
        refresh.setAccessible(true);
        refresh.invoke(p);
    }

    static void hold(int key, int frames) throws Exception {
        g.display.keyPressed(key);
        g.frames(frames);
        g.display.keyReleased(key);
        g.frames(2);
    }

    static Object player() throws Exception {
        Object p = g.get("player");
        assertNotNull(p);
        return p;
    }

    static int get(Object actor, String name) throws Exception {
        return GameHarness.field(actor.getClass(), name).getInt(actor);
    }

    static Object actorStatic(String name) throws Exception {
        return GameHarness.field(player().getClass(), name).get(null);
    }
}
