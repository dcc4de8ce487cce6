/*
 * Drives the menus through GameDriver key presses and frame steps, then checks the engine's state
 * by reading named fields through GameDriver.get and by screen number. Tests that need saved data
 * write a record into the record store before calling toMainMenu, so the menu starts from that
 * record. Later tests rely on menu positions shown in the first test: UP from item 0 wraps to item
 * 6, and each DOWN moves one item.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {
    /**
     * Unboxes the engine's "selection" field, so the cast fails if that field is not an Integer.
     */
    private static int selection(GameDriver game) {
        return (Integer) GameDriver.get(game.engine, "selection");
    }

    @Test
    public void mainMenuCyclesSevenItemsAndOpensEach() throws Exception {
        GameDriver game = new GameDriver().toMainMenu();
        assertEquals(0, selection(game));
        // From item 0, UP wraps round to 6, and seven DOWN presses make a full circle back to 6,
        // so the menu holds seven items and wraps both ways.
        game.press(GameDriver.UP);
        assertEquals(6, selection(game));
        for (int i = 0; i < 7; i++) game.press(GameDriver.DOWN);
        assertEquals(6, selection(game));
        game.press(GameDriver.FIRE);
        assertEquals(124, game.screen());
        game.press(GameDriver.RIGHT_SOFT);
        assertEquals(1, game.screen());
        game.frames(10);
        // Four DOWN presses from item 0 reach item 4, which opens screen 5.
        game.pressAll(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        assertEquals(5, game.screen());
    }

    @Test
    public void continueIsPreselectedWhenSlotZeroIsUsed() throws Exception {
        GameDriver game = new GameDriver();
        RecordStore store = RecordStore.openRecordStore("xasg3_v14", true);
        // A 2493-byte record whose first byte is 1 makes the menu open on item 1 instead of item
        // 0.
        byte[] record = new byte[2493];
        record[0] = 1;
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
        game.toMainMenu();
        assertEquals(1, selection(game));
    }

    @Test
    public void soundIsSetFromTheQuestionAndToggledFromTheMenu() throws Exception {
        GameDriver game = new GameDriver();
        game.frames(5);
        // On the opening question, DOWN sets the volume to 0 and UP sets it to 30.
        game.press(GameDriver.DOWN);
        assertEquals(0, Effects.volume);
        game.press(GameDriver.UP);
        assertEquals(30, Effects.volume);
        game.press(GameDriver.FIRE);
        assertNotNull("the splash music plays", GameDriver.get(Effects.class, "music"));
        game.untilScreen(8, 40);
        assertNull("and stops at the title", GameDriver.get(Effects.class, "music"));
        game.press(GameDriver.FIRE);
        game.frames(10);
        // Three DOWN presses reach item 3, where each FIRE flips the volume between 0 and 30.
        game.pressAll(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        assertEquals(0, Effects.volume);
        game.press(GameDriver.FIRE);
        assertEquals(30, Effects.volume);
    }

    @Test
    public void helpHasThreeTabsOfPages() throws Exception {
        GameDriver game = new GameDriver().toMainMenu();
        // Two UP presses from item 0 wrap to item 5, which opens help on screen 4.
        game.pressAll(GameDriver.UP, GameDriver.UP, GameDriver.FIRE);
        assertEquals(4, game.screen());
        assertEquals(2, GameDriver.get(game.engine, "pageLimit"));
        game.press(GameDriver.DOWN);
        assertEquals(1, GameDriver.get(game.engine, "scrollTop"));
        // RIGHT moves to the next tab, so the scroll goes back to 0 and the page limit drops from
        // 2 to 1.
        game.press(GameDriver.RIGHT);
        assertEquals(1, selection(game));
        assertEquals(0, GameDriver.get(game.engine, "scrollTop"));
        assertEquals(1, GameDriver.get(game.engine, "pageLimit"));
        game.press(GameDriver.RIGHT_SOFT);
        assertEquals(1, game.screen());
    }

    @Test
    public void encyclopediaShowsOnlyItemsSeen() throws Exception {
        GameDriver game = new GameDriver();
        RecordStore store = RecordStore.openRecordStore("xasg3_v14", true);
        byte[] record = new byte[2493];
        // Byte 2403 + 49 = 2452 is the flag for item 49, so only that item shows as seen after
        // loading.
        record[2403 + 49] = 1;
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
        game.toMainMenu();
        // Three UP presses from item 0 wrap to item 4, the same screen 5 that four DOWN presses
        // reach.
        game.pressAll(GameDriver.UP, GameDriver.UP, GameDriver.UP, GameDriver.FIRE);
        assertEquals(5, game.screen());
        assertEquals(48, GameDriver.get(game.engine, "itemCount"));
        game.press(GameDriver.RIGHT);
        assertEquals(24, GameDriver.get(game.engine, "itemCount"));
        assertEquals(0, game.data().itemFlags[48]);
        assertEquals(1, game.data().itemFlags[49]);
    }

    @Test
    public void exitConfirmsThenOpensThePortalAndQuits() throws Exception {
        GameDriver game = new GameDriver().toMainMenu();
        // Item 6 opens screen 124, and LEFT_SOFT there moves to the confirm screen 123.
        game.pressAll(GameDriver.UP, GameDriver.FIRE, GameDriver.LEFT_SOFT);
        assertEquals(123, game.screen());
        game.press(GameDriver.LEFT_SOFT);
        assertEquals("http://games.portal.example/gamecms/go/jpgd", GameDriver.requestedUrl);
        assertTrue(GameDriver.destroyed);
    }

    @Test
    public void rightSoftOnTheMoreGamesPageQuitsAtOnce() throws Exception {
        GameDriver game = new GameDriver().toMainMenu();
        // RIGHT_SOFT on screen 123 sets the canvas's stopped flag without requesting the portal
        // address.
        game.pressAll(GameDriver.UP, GameDriver.FIRE, GameDriver.LEFT_SOFT, GameDriver.RIGHT_SOFT);
        assertTrue((Boolean) GameDriver.get(MainCanvas.class, "stopped"));
        assertNull(GameDriver.requestedUrl);
    }

    @Test
    public void moreGamesFromTheMenuOpensThePortal() throws Exception {
        GameDriver game = new GameDriver().toMainMenu();
        game.pressAll(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        // The portal address is checked only after one more frame.
        game.frame();
        assertEquals("http://games.portal.example/gamecms/go/jpgd", GameDriver.requestedUrl);
        assertTrue(GameDriver.destroyed);
    }

    @Test
    public void hidingTheGamePausesUntilLeftSoftAndTheMusicGoesOn() throws Exception {
        GameDriver game = new GameDriver();
        game.frames(5);
        game.press(GameDriver.FIRE);
        Object music = GameDriver.get(Effects.class, "music");
        // Pausing from the app side sets MainCanvas.paused, FIRE presses then leave the game on
        // screen 0, and only LEFT_SOFT clears the pause while the same music object stays in
        // place.
        Gamelet.instance.pauseApp();
        assertTrue(MainCanvas.paused);
        game.pressAll(GameDriver.FIRE, GameDriver.FIRE);
        assertEquals("keys do nothing while paused", 0, game.screen());
        game.press(GameDriver.LEFT_SOFT);
        assertFalse(MainCanvas.paused);
        assertSame(music, GameDriver.get(Effects.class, "music"));
        game.untilScreen(8, 40);
    }
}
