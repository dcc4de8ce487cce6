/*
 * Checks the start-up path from the sound question through the splash and title to the main menu,
 * and checks that StringTable reads its whole table even when the stream returns one byte per
 * read.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughSoundQuestionSplashAndTitleToMainMenu() throws Exception {
        GameDriver game = new GameDriver();
        game.frames(5);
        assertEquals(7, game.screen());
        // The string table holds 106 entries once the first five frames have run.
        assertEquals(106, game.engine.stringTable.count);
        game.press(GameDriver.DOWN);
        assertEquals(0, Effects.volume);
        game.press(GameDriver.FIRE);
        assertEquals(0, game.screen());
        game.untilScreen(8, 40);
        game.press(GameDriver.LEFT_SOFT);
        assertEquals(1, game.screen());
    }

    @Test
    public void aTextTableIsReadWholeFromAStreamThatHandsOverAByteAtATime() throws Exception {
        byte[] table = {0, 2, 0, 0, 0, 2, 0, 4, 0, 0, 0, 4, 'a', 'b', 'c', 'd'};
        // The anonymous stream caps each read at one byte, so the reader must keep reading until
        // the table is full before getString(1) can return "cd".
        StringTable text = new StringTable(new DataInputStream(new ByteArrayInputStream(table) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        }));
        assertEquals("cd", text.getString(1));
    }
}
