import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughSoundQuestionSplashAndTitleToMainMenu() throws Exception {
        GameDriver game = new GameDriver();
        game.frames(5);
        assertEquals(7, game.screen());
        assertEquals(106, game.engine.stringTable.count);
        game.press(GameDriver.DOWN);
        assertEquals(0, Effects.volume);
        game.press(GameDriver.FIRE);
        assertEquals(0, game.screen());
        game.untilScreen(8, 40);
        game.press(GameDriver.LEFT_SOFT);
        assertEquals(1, game.screen());
    }
}
