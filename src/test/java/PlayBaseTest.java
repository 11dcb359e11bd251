/*
 * Runs mission 1 once for the whole class, then works the player's build sites with key taps and
 * checks gold, building rows and notices. The tests share one running game and the static site
 * index, and they run in name order, so each relies on what the earlier ones left. Test b puts
 * gold back with 1000 extra so that c can pay for the barracks, and d trains units in the barracks
 * that c built. Building rows keep position in columns 1 and 2, type in 3 and side in 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Mission 1: income, a building on the site, training, an upgrade and the gold notice. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayBaseTest {
    /**
     * Index of the player's empty site (type 0). It stays 0 if the scan finds none.
     */
    static int site;

    @BeforeClass
    public static void start() throws Exception {
        Play.mission(1);
        // Later matches overwrite earlier ones, so the last of the 70 rows that fits wins.
        for (int i = 0; i < 70; i++) {
            if (GameCanvas.buildings[i][0] > 0 && GameCanvas.buildings[i][3] == 0 && GameCanvas.buildings[i][4] == GameCanvas.playerTeam) {
                site = i;
            }
        }
    }

    static boolean notice(int entry) {
        // True when any dialog row holds the given entry with a positive column 3. Entry 4 is the
        // gold-short notice and entry 1 is the finished-building notice.
        for (int i = 0; i < GameCanvas.dialogs.length; i++) {
            if (GameCanvas.dialogs[i][2] == entry && GameCanvas.dialogs[i][3] > 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_goldComesIn() throws Exception {
        // The start value is kept in a final local so the anonymous condition can compare against
        // it for up to 10 seconds.
        final int gold = GameCanvas.gold;
        Play.until("income", 10, new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.gold > gold;
            }
        });
    }

    @Test
    public void b_aNoticeShowsWhenGoldIsShort() throws Exception {
        Play.click(GameCanvas.buildings[site][1], GameCanvas.buildings[site][2]);
        // Clicking the empty site opens the build menu, menu kind 1.
        assertEquals("the build menu", 1, GameCanvas.menuKind);
        // mission 1 asks for the barracks, the second entry, first
        Play.tap(Play.RIGHT);
        // buildMenuType reads actionState[0] + 1. After one RIGHT, the entry under the cursor must
        // map to type 18.
        assertEquals(18, GameCanvas.buildMenuType(GameCanvas.actionState[0] + 1));
        assertEquals("offered", 0, GameCanvas.actionFlags[GameCanvas.actionState[0]]);
        int gold = GameCanvas.gold;
        // the gold is spent before the choice is confirmed
        GameCanvas.gold = 10;
        Play.tap(Play.FIRE);
        // The site's type stays 0, so the short gold bought nothing.
        assertEquals("nothing built", 0, GameCanvas.buildings[site][3]);
        assertTrue("the notice", notice(4));
        // Restores the gold plus 1000 so that the next test can afford the barracks.
        GameCanvas.gold = gold + 1000;
    }

    @Test
    public void c_aBuildingIsBuiltOnTheSite() throws Exception {
        Play.click(GameCanvas.buildings[site][1], GameCanvas.buildings[site][2]);
        assertEquals(1, GameCanvas.menuKind);
        Play.tap(Play.RIGHT);
        assertEquals("the barracks entry", 18, GameCanvas.buildMenuType(GameCanvas.actionState[0] + 1));
        int gold = GameCanvas.gold;
        Play.tap(Play.FIRE);
        assertEquals(18, GameCanvas.buildings[site][3]);
        // State 5 marks a building under construction. The build test later waits for state 1,
        // which marks it finished.
        assertEquals(5, GameCanvas.buildings[site][0]);
        // The cost is column 16 of the type's row. The delta of 20 allows for income arriving
        // during the tap.
        assertEquals(gold - GameCanvas.unitTypes[18][16], GameCanvas.gold, 20);
        final int left = GameCanvas.buildings[site][8];
        GameHarness.frames(10);
        // Column 8 counts down the steps left, while column 5 rises above 0 as the building goes
        // up.
        assertTrue("it is being built", GameCanvas.buildings[site][8] < left && GameCanvas.buildings[site][5] > 0);
        // the last steps of the construction
        GameCanvas.buildings[site][8] = 4;
        Play.until("built", 5, new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.buildings[site][0] == 1;
            }
        });
        assertTrue("the notice", notice(1));
    }

    @Test
    public void d_unitsAreTrainedAndWalkOut() throws Exception {
        Play.click(GameCanvas.buildings[site][1], GameCanvas.buildings[site][2]);
        // The finished barracks now opens the training menu, menu kind 2.
        assertEquals("the training menu", 2, GameCanvas.menuKind);
        Play.tap(Play.UP);
        Play.tap(Play.UP);
        Play.tap(Play.FIRE);
        // Two UP taps and FIRE must leave column 10, the queue length, at 2.
        assertEquals("two in the queue", 2, GameCanvas.buildings[site][10]);
        // Column 11 holds the unit index of the first queued unit.
        final int first = GameCanvas.buildings[site][11];
        Play.until("the first out, on the map", 15, new GameHarness.Condition() {
            public boolean holds() {
                short[] u = GameCanvas.units[first];
                // The unit is out when its column 19 is 0 and its code, index plus 13000, sits on
                // its tile.
                return u[19] == 0 && GameCanvas.tileCodes[u[1]][u[2]] == first + 13000;
            }
        });
        // Column 15 of a unit names the hero slot of its group.
        assertEquals("in the hero's group", GameCanvas.activeSlot, GameCanvas.units[first][15]);
        Play.until("walking to its hero", 5, new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.units[first][7] == 1;
            }
        });
    }

    @Test
    public void e_anUpgradeIsBoughtAndApplies() throws Exception {
        // a neutral site taken over by the player; a building of type 17 on it
        int other = -1;
        // Looks for the last empty site of side 3. If none exists, other stays -1 and the indexing
        // below throws.
        for (int i = 0; i < 70; i++) {
            if (GameCanvas.buildings[i][0] > 0 && GameCanvas.buildings[i][3] == 0 && GameCanvas.buildings[i][4] == 3) {
                other = i;
            }
        }
        // Handing the site to the player lets clicking it open the player's build menu.
        GameCanvas.buildings[other][4] = (short) GameCanvas.playerTeam;
        Play.click(GameCanvas.buildings[other][1], GameCanvas.buildings[other][2]);
        // With no RIGHT tap, the entry under the cursor is type 17.
        assertEquals(17, GameCanvas.buildMenuType(GameCanvas.actionState[0] + 1));
        Play.tap(Play.FIRE);
        // Two steps left lets the eight frames that follow finish the construction.
        GameCanvas.buildings[other][8] = 2;
        GameHarness.frames(8);
        assertEquals(1, GameCanvas.buildings[other][0]);
        Play.click(GameCanvas.buildings[other][1], GameCanvas.buildings[other][2]);
        // The finished building opens on the upgrade row, actionState[1] equal to 2.
        assertEquals("the upgrade row", 2, GameCanvas.actionState[1]);
        assertEquals("upgrade 0 offered", 0, GameCanvas.upgradeFlags[0]);
        int gold = GameCanvas.gold;
        Play.tap(Play.FIRE);
        assertEquals("researched", 1, GameCanvas.researched[0]);
        assertEquals(gold - GameCanvas.upgradeTypes[0][9], GameCanvas.gold);
        // Buying upgrade 0 charges column 9 of its row, replaces the building's type with column 2
        // of that row, and puts the building back into construction state 5.
        assertEquals("the building becomes the upgraded type", GameCanvas.upgradeTypes[0][2], GameCanvas.buildings[other][3]);
        assertEquals("and is rebuilt", 5, GameCanvas.buildings[other][0]);
    }
}
