/*
 * Drives the in-game menu, screen 20, which left soft opens on the free map. The cases walk its
 * entries: back, save, sound, help, equipment cycling, the item list and rest. Other tests cover
 * the doctor event and a save/load round trip across fresh drivers that keep the record store. The
 * rest call UnitData's item matching and SaveData's packed fields directly. menu() presses DOWN
 * once per entry before fire. save() and load() choose a slot on screen 41, and load() reaches the
 * free map before the test reads state back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class InGameMenuTest {
    private static int selection(GameDriver game) {
        return (Integer) GameDriver.get(game.engine, "selection");
    }

    /** Left soft on the map, then down to a menu item. */
    private static void menu(GameDriver game, int item) {
        game.press(GameDriver.LEFT_SOFT);
        assertEquals(20, game.screen());
        // Each DOWN moves one entry. Entry 0 returns to the map, 1 and 5 lead to mode 69, 2
        // toggles sound, 3 opens equipment and 4 the item list.
        for (int i = 0; i < item; i++) game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
    }

    private static GameDriver onMap() throws Exception {
        GameDriver game = new GameDriver().newGame();
        game.finishScript(600);
        return game;
    }

    @Test
    public void inGameMenuGoesBackTogglesSoundAndOpensHelp() throws Exception {
        GameDriver game = onMap();
        menu(game, 0);
        assertEquals(16, game.screen());
        assertEquals(50, game.data().mode);
        menu(game, 2);
        // The first press turns the volume from 30 to 0, and the next fire restores 30 while the
        // menu stays open.
        assertEquals(0, Effects.volume);
        game.press(GameDriver.FIRE);
        assertEquals(30, Effects.volume);
        // Three UPs from entry 2 land on 6, so the selection wraps past the top. Entry 6 opens
        // screen 4, and right soft goes from there back to the menu.
        game.pressAll(GameDriver.UP, GameDriver.UP, GameDriver.UP);
        assertEquals(6, selection(game));
        game.press(GameDriver.FIRE);
        assertEquals(4, game.screen());
        game.press(GameDriver.RIGHT_SOFT);
        assertEquals(20, game.screen());
    }

    @Test
    public void equipmentCyclesOwnedItemsThatFitAndEquips() throws Exception {
        GameDriver game = onMap();
        game.data().itemCounts[2] = 1;
        game.data().itemCounts[17] = 1;
        menu(game, 3);
        assertEquals(32, game.screen());
        // DOWN reaches the weapon row, where RIGHT steps through owned weapons that fit the hero.
        // Weapons 0 and 2 qualify and 17 does not, so the cursor reads 1.
        game.press(GameDriver.DOWN);
        game.press(GameDriver.RIGHT);
        assertEquals("weapons 0 and 2 fit 阿星, 17 does not", 1, GameDriver.get(game.engine, "weaponCursor"));
        game.press(GameDriver.FIRE);
        UnitData hero = game.data().fighters[0];
        assertEquals(2, hero.equipped[0]);
        // Equipping weapon 2 gives stat 0 a value of 14. RIGHT and then FIRE wrap back to weapon
        // 0.
        assertEquals(14, hero.getStat(0));
        game.press(GameDriver.RIGHT);
        game.press(GameDriver.FIRE);
        assertEquals("wraps to the first", 0, hero.equipped[0]);
        game.press(GameDriver.UP);
        // UP reaches the hero row, where RIGHT cannot move past the party's only hero.
        game.press(GameDriver.RIGHT);
        assertEquals("only 阿星 in the party", 0, GameDriver.get(game.engine, "heroSlot"));
        game.press(GameDriver.RIGHT_SOFT);
        assertEquals(20, game.screen());
    }

    @Test
    public void equipmentRowOfAKindTheHeroDoesNotOwnKeepsWhatIsEquipped() throws Exception {
        GameDriver game = onMap();
        // With item 72 unowned, the accessory row has nothing to cycle. LEFT leaves the cursor at
        // 0 and FIRE keeps 72 equipped.
        game.data().itemCounts[72] = 0;
        menu(game, 3);
        game.pressAll(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.LEFT);
        assertEquals(0, GameDriver.get(game.engine, "accessoryCursor"));
        game.press(GameDriver.FIRE);
        assertEquals(72, game.data().fighters[0].equipped[2]);
        assertEquals(32, game.screen());
    }

    @Test
    public void theDoctorRevivesExchangesItemsForHerbsAndTrains() throws Exception {
        GameDriver game = onMap();
        // Adding party bit 1 with that hero at 0 HP gives the doctor someone to revive.
        game.data().partyMask = 3;
        game.data().fighters[1].hp = 0;
        game.walk('1', 3);
        game.walk('3', 1);
        game.walk('1', 1);
        // These steps reach the doctor, and the four presses clear the dialogue and reach the
        // offer in mode 77.
        game.pressAll(GameDriver.NONE, GameDriver.FIRE, GameDriver.NONE, GameDriver.FIRE);
        assertEquals(77, game.data().mode);
        game.press(GameDriver.LEFT_SOFT);
        // Reviving a level 1 hero costs one herb, taking herbs from 3 to 2, and restores 110 HP.
        assertEquals("one herb for a level 1 hero", 2, game.data().herbs);
        assertEquals(110, game.data().fighters[1].hp);
        game.pressAll(GameDriver.NONE, GameDriver.FIRE);
        assertEquals(25, game.screen());
        // On exchange screen 25, FIRE trades item 0: its counter reads 2 and herbs rise to 3.
        game.press(GameDriver.FIRE);
        assertEquals(2, game.data().exchangeItems[0]);
        assertEquals("item 0 is worth one herb", 3, game.data().herbs);
        game.press(GameDriver.RIGHT_SOFT);
        assertEquals(16, game.screen());
        game.untilMode(81, 20);
        // Back on the map, the second entry of mode 81 starts text 133 in mode 54.
        game.pressAll(GameDriver.DOWN, GameDriver.FIRE);
        assertEquals(54, game.data().mode);
        assertEquals(133, game.data().battleData.textId);
    }

    @Test
    public void itemListShowsExchangeItems() throws Exception {
        GameDriver game = onMap();
        game.data().exchangeItems[4] = 2;
        menu(game, 4);
        assertEquals(33, game.screen());
        // With exchangeItems[4] set to 2, screen 33 reports an itemCount of 2, and DOWN moves to
        // entry 1.
        assertEquals(2, GameDriver.get(game.engine, "itemCount"));
        game.press(GameDriver.DOWN);
        assertEquals(1, selection(game));
        game.press(GameDriver.RIGHT_SOFT);
        assertEquals(20, game.screen());
    }

    private static void save(GameDriver game, int slot) {
        menu(game, 1);
        // Save and rest both show mode 69 first. FIRE opens the slot list, and picking a slot
        // gives mode 74 before the script finishes.
        assertEquals(69, game.data().mode);
        game.press(GameDriver.FIRE);
        assertEquals(41, game.screen());
        for (int i = 0; i < slot; i++) game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        assertEquals(74, game.data().mode);
        game.finishScript(100);
    }

    private static GameDriver load(int slot) throws Exception {
        // A fresh driver that keeps the store restarts the game, and with saves present the main
        // menu starts on entry 1.
        GameDriver game = new GameDriver(true).toMainMenu();
        assertEquals(1, selection(game));
        game.press(GameDriver.FIRE);
        assertEquals(41, game.screen());
        for (int i = 0; i < slot; i++) game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        // A load reaches mode 72 within 5 frames and then runs its script to the free map.
        game.untilMode(72, 5);
        game.finishScript(300);
        return game;
    }

    @Test
    public void twoSlotsSavedAreLoadedAsTheyWere() throws Exception {
        GameDriver game = onMap();
        game.walk('3', 2);
        // Slot 0 is saved at tile 7,8, and the edits that follow go only into slot 2.
        save(game, 0);
        game.data().herbs = 9;
        game.data().itemCounts[5] = 1;
        game.data().fighters[0].equipped[0] = 5;
        // 45 experience passes the thresholds at 20 and 40, so the hero loads at level 3.
        game.data().fighters[0].addExperience(45);
        game.data().exchangeItems[3] = 4;
        game.data().battleData.vars[1] = 3;
        // used[2] is saved and comes back as removed[2], because entering the scene copies used
        // into removed.
        game.data().battleData.used[2] = 1;
        UnitData.kills[5] = 7;
        game.walk('1', 2);
        save(game, 2);

        game = load(2);
        UnitData hero = game.data().fighters[0];
        assertEquals(7, hero.posX >> 1);
        assertEquals(10, hero.posY >> 1);
        assertEquals(9, game.data().herbs);
        assertEquals(1, game.data().itemCounts[5]);
        assertEquals(5, hero.equipped[0]);
        assertEquals(3, hero.level);
        assertEquals(hero.maxHp, hero.hp);
        assertEquals(4, game.data().exchangeItems[3]);
        assertEquals(3, game.data().battleData.vars[1]);
        assertEquals(1, game.data().battleData.removed[2]);
        assertEquals(1, game.data().battleData.openPlaces[3]);
        assertTrue(game.data().fighters[1].visible);
        assertEquals(7, UnitData.getKills(5, 0));
        assertEquals(0, MapRenderer.currentLevel);
        assertEquals(50, game.data().mode);

        // Slot 0 still holds the earlier state, untouched by the later save.
        game = load(0);
        hero = game.data().fighters[0];
        assertEquals(7, hero.posX >> 1);
        assertEquals(8, hero.posY >> 1);
        assertEquals(3, game.data().herbs);
        assertEquals(0, game.data().itemCounts[5]);
        assertEquals(1, hero.level);
        assertEquals(0, game.data().battleData.vars[1]);
        assertEquals(0, game.data().battleData.removed[2]);
    }

    @Test
    public void restSavesTheItemsSeenForTheEncyclopediaAndGoesToTheTitle() throws Exception {
        GameDriver game = onMap();
        // Owning item 50 marks it seen when rest flushes the flags. A new driver that keeps the
        // store reads them back at the main menu.
        game.data().itemCounts[50] = 1;
        menu(game, 5);
        assertEquals(69, game.data().mode);
        game.press(GameDriver.FIRE);
        assertEquals(1, game.screen());
        game = new GameDriver(true).toMainMenu();
        assertEquals(1, game.data().itemFlags[50]);
        assertEquals(1, game.data().itemFlags[48]);
        assertEquals(0, game.data().itemFlags[49]);
    }

    @Test
    public void itemsMatchByCategoryAndHero() throws Exception {
        onMap();
        byte[] owned = new byte[90];
        // With items 0, 3, 20 and 50 owned, countMatches finds two for (0, 1) and one for (0, 2).
        // indexOfNth gives 3 for n = 1 and -1 for n = 2, so n counts from 0.
        owned[0] = owned[3] = owned[20] = owned[50] = 1;
        assertEquals(2, UnitData.countMatches(owned, 0, 1));
        assertEquals(1, UnitData.countMatches(owned, 0, 2));
        assertEquals(3, UnitData.indexOfNth(owned, 0, 1, 1));
        assertEquals(-1, UnitData.indexOfNth(owned, 0, 1, 2));
        // findNext from -1 finds 50 for (1, 1). With -1 as the category, it searches on from 3 and
        // finds 20.
        assertEquals(50, UnitData.findNext(-1, owned, 1, 1, false));
        assertEquals("any category", 20, UnitData.findNext(3, owned, -1, 0, false));
    }

    @Test
    public void packedFieldsRoundTripByWidthAndStayInsideTheRecord() throws Exception {
        // The driver sets up the emulator and clears its record store before any SaveData is made.
        new GameDriver();
        SaveData record = new SaveData();
        record.writePacked(0x1234, 537461264, 4);
        assertEquals(0x1234, record.readPacked(537461264, 4));
        assertEquals(0x34, record.getByte(528 + 8));
        // Width 1 keeps only the low byte: 300 & 0xFF = 44.
        record.writePacked(300, 269025718, 1);
        assertEquals("one byte wide", 44, record.readPacked(269025718, 1));
        // A write at 3000 is not kept, and reading there gives 0.
        record.writePacked(7, 268632064, 3000);
        assertEquals(0, record.readPacked(268632064, 3000));
        // After save, a new SaveData reads the same value back.
        record.save();
        assertEquals(0x1234, new SaveData().readPacked(537461264, 4));
    }
}
