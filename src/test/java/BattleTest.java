/*
 * Plays battles and map walking frame by frame through GameDriver and checks the rules by the
 * numbers they produce. The cases cover random encounters, damage both ways, the combo bead,
 * herbs, victory spoils, defeat, a scripted tutorial battle, and UnitData's damage and experience
 * formulas called directly. onMap starts a new game, finishes the opening script and seeds
 * GameCanvas.random, so rolls repeat from run to run. The fight helper plays a battle to its end
 * by reacting to BattleScreen.mode: mode 2 is a hero's turn, mode 8 the bead and mode 54 text. The
 * tests then read the resulting state.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class BattleTest {
    /** A new game on the first map, free to walk, dice seeded. */
    private static GameDriver onMap() throws Exception {
        GameDriver game = new GameDriver().newGame();
        game.finishScript(600);
        // A Random seeded with 7 replaces the game's own, so every roll drawn from
        // GameCanvas.random repeats.
        GameDriver.set(GameCanvas.class, "random", new Random(7));
        return game;
    }

    private static int hitPos(GameDriver game) {
        return (Integer) GameDriver.get(game.data(), "hitPos");
    }

    /** At a hero's turn: waits for the target cursor to settle, then 5 attacks the one chosen. */
    private static void attack(GameDriver game) {
        game.untilMode(2, 300);
        // Four frames after the turn starts, the target cursor has settled, so '5' hits the chosen
        // enemy.
        game.frames(4);
        game.press('5');
    }

    /** The victory screen: 5 turns from the party to the spoils, 5 again back to the map. */
    private static void closeVictory(GameDriver game) {
        game.frames(6);
        game.press(GameDriver.FIRE);
        game.frames(6);
        game.press(GameDriver.FIRE);
    }

    /** Attacks whenever it is a hero's turn and times the combo bead, until the battle leaves the screen. */
    private static void fight(GameDriver game, int max) {
        // The loop stops after max iterations, when the screen leaves 16 (36 on victory, 118 on
        // defeat), or when mode reaches 50 or above other than 54.
        for (int i = 0; i < max && game.screen() == 16 && (game.data().mode < 50 || game.data().mode == 54); i++) {
            // In mode 8, '5' is pressed only while hitPos is 4 to 9, the combo window. Mode 54
            // text is cleared with a release and then fire.
            if (game.data().mode == 2) attack(game);
            else if (game.data().mode == 8 && hitPos(game) > 3 && hitPos(game) < 10) game.press('5');
            else if (game.data().mode == 54) game.pressAll(GameDriver.NONE, GameDriver.FIRE);
            else game.frame();
        }
    }

    @Test
    public void randomEncounterStartsAfterSevenStepsOnAMapThatHasThem() throws Exception {
        GameDriver game = new GameDriver().newGame().toSecondMap();
        assertEquals(2, game.data().battleData.encounterMax);
        // Seven steps leave the map free in mode 50. The eighth press still moves the leader to y
        // 10 and only then starts the battle in mode 23.
        game.walk('1', 7);
        assertEquals(50, game.data().mode);
        game.press('1');
        assertEquals("seven steps taken, the eighth met enemies", 10, game.data().fighters[0].posY >> 1);
        assertEquals(23, game.data().mode);
        int kind = game.data().enemies[0].type;
        assertTrue("kind " + kind, kind >= 3 && kind <= 5);
    }

    @Test
    public void attackDamagesTheTargetAndTheEnemyStrikesBack() throws Exception {
        GameDriver game = onMap();
        game.data().startBattle(1, 1, 1);
        UnitData enemy = game.data().enemies[3];
        assertEquals(20, enemy.hp);
        attack(game);
        game.untilMode(20, 20);
        // 12 damage from 20 HP leaves 8.
        assertEquals("12 attack + 2 against 2 defence", 8, enemy.hp);
        game.untilMode(19, 200);
        // delta holds the last HP change and is negative for damage.
        assertEquals("7 attack + 2 against 5 defence", -4, game.data().fighters[0].delta);
    }

    @Test
    public void theComboBeadTimedOnFiveStrikesAgainHarder() throws Exception {
        GameDriver game = onMap();
        game.data().startBattle(14, 4, 1);
        UnitData enemy = game.data().enemies[3];
        for (int i = 0; i < 3; i++) attack(game);
        game.untilMode(8, 20);
        while (hitPos(game) > 11) game.frame();
        game.press('5');
        assertEquals("out of the window: no combo", 8, game.data().mode);
        while (hitPos(game) > 6) game.frame();
        int before = enemy.hp;
        game.press('5');
        assertEquals(11, game.data().mode);
        game.frames(8);
        assertEquals("12 attack + 4 for the first combo hit against 9 defence", -7, enemy.delta);
        assertEquals(before - 7, enemy.hp);
    }

    @Test
    public void aHerbHealsTheHeroByItsRecoveryRate() throws Exception {
        GameDriver game = onMap();
        game.data().startBattle(1, 1, 1);
        game.untilMode(20, 40);
        game.data().fighters[0].hp = 50;
        // '1' in mode 20 uses a herb, so herbs fall from 3 to 2 and HP goes from 50 to 85.
        game.press('1');
        assertEquals(22, game.data().mode);
        assertEquals(2, game.data().herbs);
        assertEquals("35% of 100", 85, game.data().fighters[0].hp);
        game.data().fighters[0].hp = 95;
        game.untilMode(20, 40);
        game.press('1');
        assertEquals("never past the maximum", 100, game.data().fighters[0].hp);
        game.untilMode(20, 40);
        game.data().herbs = 0;
        game.press('1');
        // With no herbs left the key does nothing and mode stays 20.
        assertEquals("no herb left", 20, game.data().mode);
    }

    @Test
    public void victorySharesExperienceRaisesProficiencyAndGivesTheSpoils() throws Exception {
        GameDriver game = onMap();
        game.data().startBattle(2, 1, 1);
        fight(game, 2000);
        assertEquals(36, game.screen());
        UnitData hero = game.data().fighters[0];
        // One enemy's experience lifts the hero to level 2 and 110 maxHp. enemies[0] fields are
        // then read as the victory list values.
        assertEquals(2, hero.level);
        assertEquals(110, hero.maxHp);
        assertEquals("HP gained, shown on the list", 10, game.data().enemies[0].equipped[0]);
        assertEquals(1, UnitData.getKills(0, 0));
        // With seed 7, the drop is one of these four items, and it is added to itemCounts.
        int drop = game.data().enemies[0].dropId;
        assertTrue("drop " + drop, drop == 1 || drop == 2 || drop == 49 || drop == 73);
        assertEquals(1, game.data().itemCounts[drop]);
        assertEquals(1, game.data().enemies[0].speedBase);
        assertEquals(1, game.data().exchangeItems[1]);
        // Two fire presses pass the victory screens and return to the free map.
        closeVictory(game);
        assertEquals(16, game.screen());
        assertEquals(50, game.data().mode);
    }

    @Test
    public void defeatShowsItsScreenAndRightSoftGoesToTheMainMenu() throws Exception {
        GameDriver game = onMap();
        game.data().startBattle(14, 4, 1);
        // With 1 HP the hero falls, so fight ends on the defeat screen, 118.
        game.data().fighters[0].hp = 1;
        fight(game, 2000);
        assertEquals(118, game.screen());
        game.press(GameDriver.RIGHT_SOFT);
        assertEquals(1, game.screen());
    }

    @Test
    public void theTutorialBattleRunsItsScriptBetweenTurns() throws Exception {
        GameDriver game = new GameDriver().newGame().toSecondMap();
        game.data().battleData.encounterMax = 0; // no random battle on the way
        // This walk reaches the event that shows text 11. Two fire presses then bring the scripted
        // battle, with fightEnded set.
        game.walk('1', 9);
        game.walk('3', 2);
        assertEquals(11, game.data().battleData.textId);
        game.press(GameDriver.FIRE);
        game.press(GameDriver.FIRE);
        assertTrue(game.data().fightEnded);
        game.untilMode(54, 40);
        assertEquals(12, game.data().battleData.textId);
        game.frame();
        game.press(GameDriver.FIRE);
        // After text 12, partyMask 3 has a second hero's bit set.
        assertEquals("刘备 joins the fight", 3, game.data().partyMask);
        fight(game, 3000);
        assertFalse(game.data().fightEnded);
        assertEquals(36, game.screen());
        closeVictory(game);
        game.finishScript(100);
        // Once the script ends, the event at level 1, tile 5,12 is marked removed.
        assertEquals(1, game.data().battleData.removed[GameDriver.eventAt(game, 1, 5, 12)]);
    }

    @Test
    public void damageIsAttackPlusPowerPastDefenceAndNeverHeals() throws Exception {
        onMap();
        UnitData enemy = new UnitData(null);
        enemy.setup(3, 1, false);
        // updateState(3, 0, -1) deals 3 and sets state 33. (0, 0, -1) deals nothing. (10, 5, -1)
        // takes HP to 0, not below, with state 17.
        enemy.updateState(3, 0, -1);
        assertEquals("5 against 2: 3 damage", -3, enemy.delta);
        assertEquals(33, enemy.state);
        enemy.updateState(0, 0, -1);
        assertEquals("2 against 2: a miss", 0, enemy.delta);
        enemy.updateState(10, 5, -1);
        assertEquals(0, enemy.hp);
        assertEquals("falls", 17, enemy.state);
    }

    @Test
    public void experienceRaisesLevelsAtTheThresholds() throws Exception {
        onMap();
        UnitData hero = new UnitData(null);
        hero.setup(0, 1, true);
        // addExperience returns -1 when no level is gained. The 20th point reaches level 2 and
        // returns 10. Sixty more reach 80 and level 4, which returns 20.
        assertEquals(-1, hero.addExperience(19));
        assertEquals(10, hero.addExperience(1));
        assertEquals(2, hero.level);
        assertEquals("40 for level 3, 80 for level 4", 20, hero.addExperience(60));
        assertEquals(4, hero.level);
        assertEquals(130, hero.hp);
    }

    @Test
    public void anItemAlreadyOwnedIsNotDroppedAndTheFirstEnemyDropsOnlyAfterNinetyNine() throws Exception {
        GameDriver game = onMap();
        // With all 90 items owned, the kill drops nothing.
        for (int i = 0; i < 90; i++) game.data().itemCounts[i] = 1;
        game.data().startBattle(2, 1, 1);
        fight(game, 2000);
        assertEquals(-1, game.data().enemies[0].dropId);
        closeVictory(game);
        game.data().itemCounts[15] = 0;
        // defeatCounts[3] is set to 97, so the next kill makes 98 and still drops nothing. The
        // kill after it, the 99th, drops item 15, which is unowned again.
        UnitData.defeatCounts[3] = 97;
        game.data().startBattle(1, 1, 1);
        fight(game, 2000);
        assertEquals(-1, game.data().enemies[0].dropId);
        closeVictory(game);
        game.data().startBattle(1, 1, 1);
        fight(game, 2000);
        assertEquals("the 99th kill", 15, game.data().enemies[0].dropId);
    }

    @Test
    public void aHerosTurnComesWhenItsBarReachesOneHundredLessItsSpeed() throws Exception {
        GameDriver game = onMap();
        game.data().startBattle(1, 1, 1);
        game.untilMode(20, 40);
        // This counts the frames spent in mode 20 until the hero's turn in mode 2. The asserted
        // count of 59 also equals the hero's speed field.
        int frames = 0;
        while (game.data().mode == 20) {
            game.frame();
            frames++;
        }
        assertEquals(2, game.data().mode);
        assertEquals("40 speed, 1 from the accessory", 59, frames);
        assertEquals(59, game.data().fighters[0].speed);
    }
}
