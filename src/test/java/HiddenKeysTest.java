/*
 * Drives the hidden toggles of the in-game menu on mission 1 and checks what each one changes in
 * GameCanvas's shared static state. Mission 1 is started once. The tests then run in name order.
 * Each one opens the menu, enters Left and Right three times plus a digit through
 * MissionEndTest.toggle, and leaves with the right soft key, so the next test starts in play.
 * Toggles 4 and 1 are turned on and then off again. Toggles 6 and 5 are left on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The hidden key sequence on the in-game menu and the toggles it opens, in mission 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HiddenKeysTest {
    static final int LEFT = -3, RIGHT = -4, UP = -1, FIRE = -5, RSK = -22;

    @BeforeClass
    public static void start() throws Exception {
        // Play.mission loads the first mission, and inPlay dismisses its opening prompts until
        // GameCanvas.state is 0, so every test starts with the map taking keys.
        Play.mission(1);
        MissionEndTest.inPlay(1);
    }

    /** Opens the in-game menu, enters the sequence and the digit, and stays in the menu. */
    static void toggle(int flag) throws InterruptedException {
        MissionEndTest.toggle(flag);
        // Phase 6 means the digit left the in-game menu open, so play stays held while the caller
        // reads or changes state.
        assertEquals("still the in-game menu", 6, MainCanvas.phase);
    }

    static void resume() throws InterruptedException {
        // Every test ends by coming back here, so the next test can open the menu again from play.
        GameHarness.key(RSK);
        assertEquals(2, MainCanvas.phase);
    }

    @Test
    public void a_aWrongSequenceOpensNothing() throws Exception {
        GameHarness.key(Play.LSK);
        // Left and Right do not come in three alternating pairs here, so the digit 4 at the end
        // must leave toggle 4 off.
        int[] keys = { LEFT, LEFT, RIGHT, RIGHT, LEFT, RIGHT, '4' };
        for (int k : keys) {
            GameHarness.key(k);
        }
        assertFalse(GameCanvas.hiddenToggles[4]);
        resume();
    }

    @Test
    public void b_goldStaysAt9999() throws Exception {
        toggle(4);
        assertTrue(GameCanvas.hiddenToggles[4]);
        resume();
        // With toggle 4 on, gold set to 100 is back at 9999 within two frames of play. After the
        // second toggle turns it off, the same 100 stays below 9999.
        GameCanvas.gold = 100;
        GameHarness.frames(2);
        assertEquals(9999, GameCanvas.gold);
        toggle(4);
        resume();
        GameCanvas.gold = 100;
        GameHarness.frames(2);
        assertTrue("off again", GameCanvas.gold < 9999);
    }

    @Test
    public void c_thePlayersUnitsTakeNoDamage() throws Exception {
        int hero = Play.hero();
        // Play.enemyNear searches near the hero's map cell, which is fields 1 and 2 of its unit
        // row. Field 5 is the value applyDamage lowers.
        int foe = Play.enemyNear(GameCanvas.units[hero][1], GameCanvas.units[hero][2]);
        toggle(1);
        // the menu holds play still while the foe strikes
        int hp = GameCanvas.units[hero][5];
        // The first argument is the attacker and the second the target, each given as 13000 plus
        // the unit index. With toggle 1 on, only the player's unit keeps its value.
        GameCanvas.applyDamage(13000 + foe, 13000 + hero);
        assertEquals(hp, GameCanvas.units[hero][5]);
        hp = GameCanvas.units[foe][5];
        GameCanvas.applyDamage(13000 + hero, 13000 + foe);
        assertTrue("the foe still does", GameCanvas.units[foe][5] < hp);
        resume();
        toggle(1);
        hp = GameCanvas.units[hero][5];
        GameCanvas.applyDamage(13000 + foe, 13000 + hero);
        assertTrue("off again", GameCanvas.units[hero][5] < hp);
        resume();
    }

    @Test
    public void d_allUpgrades() throws Exception {
        toggle(6);
        // Toggle 6 sets every entry of researched to 1.
        for (int i = 0; i < GameCanvas.researched.length; i++) {
            assertEquals(1, GameCanvas.researched[i]);
        }
        resume();
    }

    @Test
    public void e_buildingAndTrainingAreInstant() throws Exception {
        // a tap on the sixth band toggles as the digit 5 does
        GameHarness.key(Play.LSK);
        for (int i = 0; i < 3; i++) {
            GameHarness.key(LEFT);
            GameHarness.key(RIGHT);
        }
        GameHarness.tap(120, 142);
        assertTrue(GameCanvas.hiddenToggles[5]);
        resume();
        GameCanvas.gold = 5000;
        // Keeps the last standing building row of type 0 that belongs to the player's team. The
        // build below turns that row into type 18.
        int site = -1;
        for (int i = 0; i < 70; i++) {
            short[] b = GameCanvas.buildings[i];
            if (b[0] > 0 && b[3] == 0 && b[4] == GameCanvas.playerTeam) {
                site = i;
            }
        }
        // The site's menu is menuKind 1. Right then Fire picks the entry that makes the row type
        // 18. With toggle 5 on, field 0 reads 1 within four frames.
        Play.click(GameCanvas.buildings[site][1], GameCanvas.buildings[site][2]);
        assertEquals("the build menu", 1, GameCanvas.menuKind);
        Play.tap(RIGHT);
        Play.tap(FIRE);
        assertEquals(18, GameCanvas.buildings[site][3]);
        GameHarness.frames(4);
        assertEquals("built at once", 1, GameCanvas.buildings[site][0]);
        Play.click(GameCanvas.buildings[site][1], GameCanvas.buildings[site][2]);
        assertEquals("the training menu", 2, GameCanvas.menuKind);
        // Counts the player's units out on the map before training, so one more after Up and Fire
        // shows the unit came out at once.
        int out = ready();
        Play.tap(UP);
        Play.tap(FIRE);
        GameHarness.frames(4);
        assertEquals("trained at once", out + 1, ready());
    }

    /** The player's units out on the map. */
    static int ready() {
        // Counts rows that exist, belong to playerTeam and have 0 in field 19. For example, two
        // such heroes plus a unit with field 19 set gives 2.
        int n = 0;
        for (int i = 0; i < GameCanvas.units.length; i++) {
            short[] u = GameCanvas.units[i];
            n += u[0] > 0 && u[4] == GameCanvas.playerTeam && u[19] == 0 ? 1 : 0;
        }
        return n;
    }
}
