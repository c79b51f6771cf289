import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {

    @Test
    public void bootsThroughLogoSplashAndLanguageToTitle() throws Exception {
        GameHarness game = GameHarness.boot();
        assertTrue(game.waitFor("gameState", 23, 30000));
        System.out.println("state " + game.getInt("gameState"));
    }
}
