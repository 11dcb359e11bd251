/*
 * Runs mission 3 once, then checks, in name order, that the computer side spawns units and raises
 * an attack alert, that the player's hero group trades blows with it until a unit dies, and that
 * one direct updateUnit call starts an attack for a foe placed next to a player unit. All three
 * tests share the live game. The last one freezes play with the in-game menu while it edits unit
 * rows by hand, then closes the menu again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Mission 3: the computer spawns units and its squad marches on the player, who fights back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayFightTest {
    @BeforeClass
    public static void start() throws Exception {
        Play.mission(3);
    }

    static int count(int side) {
        // Counts living units, column 0 above 0, of one side among the first 100 unit rows.
        int n = 0;
        for (int i = 0; i < 100; i++) {
            n += GameCanvas.units[i][0] > 0 && GameCanvas.units[i][4] == side ? 1 : 0;
        }
        return n;
    }

    @Test
    public void a_theComputerSpawnsUnitsAndAttacks() throws Exception {
        // 1 - playerTeam picks the other of sides 0 and 1.
        final int enemy = 1 - GameCanvas.playerTeam;
        final int before = count(enemy);
        // the timer of a spawner whose squad is below its cap is near its interval
        for (int n = 0; n < GameCanvas.spawners.length; n++) {
            // Column 5 of a spawner indexes squadSizes, column 6 is the cap, column 3 the interval
            // and column 7 the timer. Setting the timer 5 short of the interval makes it fire
            // within a few updates.
            if (GameCanvas.squadSizes[GameCanvas.spawners[n][5]] < GameCanvas.spawners[n][6]) {
                GameCanvas.spawners[n][7] = (short) (GameCanvas.spawners[n][3] - 5);
            }
        }
        // A spawn shows up as a rise in the other side's living count.
        Play.until("a spawned unit", 5, new GameHarness.Condition() {
            public boolean holds() {
                return count(enemy) > before;
            }
        });
        Play.until("an attack on the player", 30, new GameHarness.Condition() {
            public boolean holds() {
                for (int i = 0; i < GameCanvas.alerts.length; i++) {
                    // Any alert row with column 0 at 0 or above counts as an attack on the player.
                    if (GameCanvas.alerts[i][0] >= 0) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void b_theHeroGroupFightsAndUnitsDie() throws Exception {
        // If no hero stands, hero() returns -1 and the select that follows fails on the index.
        final int hero = Play.hero();
        Play.select(hero, 0);
        final int foe = Play.enemyNear(GameCanvas.units[hero][1], GameCanvas.units[hero][2]);
        Play.clickUnit(foe);
        // The order may land in either target column, 9 or 8, as the foe's code, index plus 13000.
        assertTrue("the foe is the hero's target", GameCanvas.units[hero][9] == foe + 13000 || GameCanvas.units[hero][8] == foe + 13000);
        final int[] hp = new int[100];
        for (int i = 0; i < 100; i++) {
            // Rows that are dead at the snapshot store 0 and are skipped by both checks below.
            hp[i] = GameCanvas.units[i][0] > 0 ? GameCanvas.units[i][5] : 0;
        }
        // the squad marching on the headquarters meets the player's group
        Play.until("a foe hurt and a unit dead", 25, new GameHarness.Condition() {
            public boolean holds() {
                boolean hurt = false, dead = false;
                for (int i = 0; i < 100; i++) {
                    // Hurt means a non-player unit that was alive at the snapshot now has less in
                    // column 5.
                    hurt |= hp[i] > 0 && GameCanvas.units[i][4] != GameCanvas.playerTeam && GameCanvas.units[i][5] < hp[i];
                    // Dead means any unit that was alive at the snapshot has column 0 at 0 and its
                    // code gone from its tile, whichever side it is on.
                    dead |= hp[i] > 0 && GameCanvas.units[i][0] == 0 && GameCanvas.tileCodes[GameCanvas.units[i][1]][GameCanvas.units[i][2]] != i + 13000;
                }
                return hurt && dead;
            }
        });
    }

    @Test
    public void c_aFoeThatFindsAUnitBesideItStartsItsAttackFromTheFirstFrame() throws Exception {
        // the in-game menu holds play still
        GameHarness.key(Play.LSK);
        int own = -1, tx = -1, ty = -1;
        for (int i = 0; i < 100 && tx < 0; i++) {
            short[] u = GameCanvas.units[i];
            boolean mine = u[0] > 0 && u[19] == 0 && u[4] == GameCanvas.playerTeam;
            // Tries the tiles right, left, below and above each living player unit on the map, and
            // keeps the first one with code 0.
            for (int d = 0; d < 4 && mine && tx < 0; d++) {
                int x = u[1] + (d == 0 ? 1 : d == 1 ? -1 : 0);
                int y = u[2] + (d == 2 ? 1 : d == 3 ? -1 : 0);
                if (GameCanvas.tileCodes[x][y] == 0) {
                    own = i;
                    tx = x;
                    ty = y;
                }
            }
        }
        int foe = Play.enemyNear(GameCanvas.units[own][1], GameCanvas.units[own][2]);
        short[] f = GameCanvas.units[foe];
        // the foe stands idle beside the unit, its walk half played
        GameCanvas.tileCodes[f[1]][f[2]] = 0;
        f[1] = (short) tx;
        f[2] = (short) ty;
        // The foe's code moves with it: its old tile is cleared and its new tile gets the code.
        GameCanvas.tileCodes[tx][ty] = (short) (foe + 13000);
        f[7] = 0;
        f[8] = 0;
        f[9] = 0;
        f[10] = 3;
        // One direct update, made while the menu holds the frames still, must switch column 7 to 2
        // and reset column 10 to 0.
        GameCanvas.updateUnit(foe);
        assertEquals("attacking", 2, f[7]);
        assertEquals("from the attack's first frame", 0, f[10]);
        // Closes the in-game menu opened at the start of this test.
        GameHarness.key(Play.RSK);
    }
}
