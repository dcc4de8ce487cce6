/*
 * Plays a new game on the map through GameDriver and checks the leader's grid position, the script
 * state and the map changes. Movement keys act as follows: '3' adds 1 to x, '7' takes 1 from x,
 * '9' takes 1 from y and '1' adds 1 to y. finishScript runs frames until a script ends, and the
 * checks that follow each call read what that script set.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WorldTest {
    /**
     * Halves the leader's posX and posY with a right shift, so the stored values 10 and 16 give
     * position 5,8.
     */
    private static int[] at(GameDriver game) {
        UnitData leader = game.data().fighters[0];
        return new int[] {leader.posX >> 1, leader.posY >> 1};
    }

    private static void walk(GameDriver game, int key, int steps) {
        game.walk(key, steps);
    }

    @Test
    public void newGameLoadsTheFirstMapAndRunsTheOpeningScript() throws Exception {
        GameDriver game = new GameDriver().newGame();
        assertEquals(0, MapRenderer.currentLevel);
        // Asserts that loadIndex has reached typeCount when the new game starts.
        assertEquals(game.engine.view.typeCount, game.engine.view.loadIndex);
        assertTrue(game.data().inScript);
        game.finishScript(600);
        assertArrayEquals("placed at 5,5, then moved three steps by the script", new int[] {5, 8}, at(game));
        assertTrue(game.data().fighters[1].visible);
        assertEquals(1, game.data().partyMask);
        assertEquals(1, game.data().battleData.openPlaces[3]);
        assertEquals(0, game.data().battleData.openPlaces[0]);
    }

    @Test
    public void keysWalkOneStepWhereTheTileIsWalkable() throws Exception {
        GameDriver game = new GameDriver().newGame();
        game.finishScript(600);
        // From 5,8 the '3' key moves to 6,8 and sets facing 2 and pose 1.
        game.press('3');
        assertArrayEquals(new int[] {6, 8}, at(game));
        assertEquals(2, game.data().fighters[0].facing);
        assertEquals(1, game.data().fighters[0].pose);
        // A '9' pressed in the same frame as the last step is ignored, and after one frame it
        // moves from 6,8 to 6,7.
        game.press('9');
        assertArrayEquals("a tap right after a step waits for it", new int[] {6, 8}, at(game));
        game.frame();
        game.press('9');
        assertArrayEquals(new int[] {6, 7}, at(game));
        assertEquals(0, game.data().fighters[0].pose);
        assertEquals(3, game.data().fighters[0].facing);
        // Holding '7' for 25 frames steps left from x 6 to x 1, where the wall at x 0 stops it.
        game.canvas.keyPressed('7');
        game.frames(25);
        game.canvas.keyReleased('7');
        assertArrayEquals("held, a step every three frames until the wall at x 0", new int[] {1, 7}, at(game));
        // From 1,7, four '9' steps reach 1,3, and the tree at 3,3 limits the three '3' steps to
        // one, ending at 2,3 in mode 50.
        walk(game, '9', 4);
        walk(game, '3', 3);
        assertArrayEquals("the tree at 3,3 stands in the way", new int[] {2, 3}, at(game));
        assertEquals(50, game.data().mode);
    }

    @Test
    public void eventsStartScriptsWhoseConditionsReadVariablesSetByOthers() throws Exception {
        GameDriver game = new GameDriver().newGame();
        game.finishScript(600);
        // Five '3' steps from 5,8 stop at 9,8 because of the old man at 10,8, and that contact
        // starts text 4 in mode 54.
        walk(game, '3', 5);
        assertArrayEquals("the old man stands at 10,8", new int[] {9, 8}, at(game));
        assertEquals(54, game.data().mode);
        assertEquals(4, game.data().battleData.textId);
        game.finishScript(100);
        walk(game, '7', 5);
        walk(game, '1', 8);
        assertArrayEquals(new int[] {4, 15}, at(game));
        assertEquals("the chest gives its item", 1, game.data().itemCounts[1]);
        game.finishScript(200);
        assertEquals(1, game.data().battleData.vars[1]);
        assertEquals(1, game.data().battleData.removed[3]);
        // The index 15 * 22 + 4 = 334 is row 15, column 4 in a map 22 tiles wide, which the chest
        // script sets to tile 5.
        assertEquals(5, game.engine.view.tiles[15 * 22 + 4]);
        walk(game, '9', 7);
        walk(game, '3', 6);
        assertEquals(5, game.data().battleData.textId);
        game.finishScript(200);
        assertEquals("刘备 joined", 3, game.data().partyMask);
        assertFalse(game.data().fighters[1].visible);
        assertEquals(1, game.data().battleData.removed[0]);
    }

    @Test
    public void theExitLoadsTheSecondMapAndTheWorldMapTravels() throws Exception {
        GameDriver game = new GameDriver().newGame().toSecondMap();
        assertEquals(1, MapRenderer.currentLevel);
        assertArrayEquals(new int[] {3, 3}, at(game));
        // Setting encounterMax to 0 keeps random battles from breaking into the walk.
        game.data().battleData.encounterMax = 0; // no random battle on the way
        walk(game, '1', 7);
        walk(game, '3', 9);
        assertEquals(75, game.data().mode);
        game.press(GameDriver.DOWN);
        // DOWN skips place 4 because it is closed, so the cursor lands on 5.
        assertEquals("place 4 is closed", 5, GameDriver.get(game.data(), "cursor"));
        game.press(GameDriver.UP);
        game.press(GameDriver.FIRE);
        game.finishScript(300);
        assertEquals(0, MapRenderer.currentLevel);
        assertArrayEquals(new int[] {5, 5}, at(game));
    }

    @Test
    public void theLastScriptEndsInTheCastScrollAndTheMainMenu() throws Exception {
        GameDriver game = new GameDriver().newGame().toSecondMap();
        // placeUnit(32, 30, 0) is called so that a single '1' press sets off the last script.
        game.data().battleData.placeUnit(32, 30, 0);
        game.press('1');
        game.finishScript(100);
        // Screen 117 must come within 5 steps, then the main menu, screen 1, within 3000.
        game.untilScreen(117, 5);
        game.untilScreen(1, 3000);
    }
}
