import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Mission 3: the computer's squad marches on the player, who fights back and razes a building (issue 6). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayFightTest {
    @BeforeClass
    public static void start() throws Exception {
        Play.mission(3);
    }

    static int count(int side) {
        int n = 0;
        for (int i = 0; i < 100; i++) {
            n += GameCanvas.units[i][0] > 0 && GameCanvas.units[i][4] == side ? 1 : 0;
        }
        return n;
    }

    @Test
    public void a_theComputerSpawnsUnitsAndAttacks() throws Exception {
        final int enemy = 1 - GameCanvas.playerTeam;
        final int before = count(enemy);
        // the spawner's timer is near its interval
        GameCanvas.bulletFrames[0][7] = (short) (GameCanvas.bulletFrames[0][3] - 5);
        Play.until("a spawned unit", 5, new GameHarness.Condition() {
            public boolean holds() {
                return count(enemy) > before;
            }
        });
        Play.until("an attack on the player", 30, new GameHarness.Condition() {
            public boolean holds() {
                for (int i = 0; i < GameCanvas.cellTypes2.length; i++) {
                    if (GameCanvas.cellTypes2[i][0] >= 0) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void b_theHeroGroupFightsAndUnitsDie() throws Exception {
        final int hero = Play.hero();
        Play.selectGroup(hero);
        final int foe = Play.enemyNear(GameCanvas.units[hero][1], GameCanvas.units[hero][2]);
        Play.click(GameCanvas.units[foe][1], GameCanvas.units[foe][2]);
        assertTrue("the foe is the hero's target", GameCanvas.units[hero][9] == foe + 13000 || GameCanvas.units[hero][8] == foe + 13000);
        Play.until("the foe dead", 25, new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.units[foe][0] == 0;
            }
        });
        assertTrue("its tile is free", GameCanvas.backdropTiles[GameCanvas.units[foe][1]][GameCanvas.units[foe][2]] != foe + 13000);
    }

    @Test
    public void c_aBuildingFalls() throws Exception {
        int b = -1;
        for (int i = 0; i < 70; i++) {
            if (GameCanvas.buildings[i][0] > 0 && GameCanvas.buildings[i][3] != 0 && GameCanvas.buildings[i][4] == 1 - GameCanvas.playerTeam
                    && (b < 0 || GameCanvas.buildings[i][2] > GameCanvas.buildings[b][2])) {
                b = i;
            }
        }
        final int target = b;
        // a building already badly damaged
        GameCanvas.buildings[target][5] = 30;
        int hero = Play.hero();
        Play.selectGroup(hero);
        Play.click(GameCanvas.buildings[target][1], GameCanvas.buildings[target][2]);
        Play.until("the building down", 30, new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.buildings[target][0] == 0 || GameCanvas.buildings[target][3] == 0;
            }
        });
    }
}
