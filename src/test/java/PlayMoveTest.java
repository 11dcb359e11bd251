/*
 * Runs mission 1 and drives the map with key taps: the cursor and the camera that follows it, a
 * hero group walking to a goal past water, and the group attacking a building. The tests share one
 * game in name order, and each selects its own hero group before giving orders.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Mission 1 driven with keys: the cursor and camera, a hero group walking round water and razing a building. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayMoveTest {
    @BeforeClass
    public static void start() throws Exception {
        Play.mission(1);
    }

    @Test
    public void a_cursorMovesAndTheCameraFollows() throws Exception {
        int x = GameCanvas.cursorX, y = GameCanvas.cursorY, cameraY = GameCanvas.cameraY;
        for (int i = 0; i < 12; i++) {
            Play.tap(Play.UP);
        }
        // Twelve UP taps must move the cursor at least 10 rows.
        assertTrue("the cursor went up", GameCanvas.cursorY <= y - 10);
        GameHarness.frames(20);
        assertTrue("the camera followed", GameCanvas.cameraY < cameraY);
        // Tiles are 32 pixels tall, so this is the cursor's top edge on screen, which must fall
        // within 0 to 297.
        int top = GameCanvas.cursorY * 32 - GameCanvas.cameraY;
        assertTrue("the cursor is in view", top >= 0 && top < 298);
        Play.cursorTo(x, y);
        assertEquals(x, GameCanvas.cursorX);
        assertEquals(y, GameCanvas.cursorY);
    }

    @Test
    public void b_aHeroGroupWalksRoundTheWaterToTheGoal() throws Exception {
        final int hero = Play.hero();
        Play.select(hero, 0);
        // straight up from the hero lies water
        final int goalX = GameCanvas.units[hero][1] + 1, goalY = GameCanvas.units[hero][2] - 5;
        boolean water = false;
        for (int y = goalY; y < GameCanvas.units[hero][2]; y++) {
            // Checks the goal's column and the one to its left, from the goal down to the hero's
            // row, for tile code 1.
            water |= GameCanvas.tileCodes[goalX][y] == 1 || GameCanvas.tileCodes[goalX - 1][y] == 1;
        }
        assertTrue("water between hero and goal", water);
        int squad = -1;
        for (int i = 0; i < 100; i++) {
            // Keeps the last living unit of the active group, whose start position shows whether
            // the squad followed.
            if (GameCanvas.units[i][0] > 0 && GameCanvas.units[i][15] == GameCanvas.activeSlot) {
                squad = i;
            }
        }
        final int member = squad;
        final int[] sx = { GameCanvas.units[member][1], GameCanvas.units[member][2] };
        Play.click(goalX, goalY);
        Play.until("the hero at the goal", 25, new GameHarness.Condition() {
            public boolean holds() {
                short[] u = GameCanvas.units[hero];
                // Asserted on every poll, so the hero stepping onto a tile whose terrain is not 0
                // fails at once.
                assertTrue("never in the water", GameCanvas.tileTerrain[GameCanvas.tileIds[u[1]][u[2]] & 0xFF] == 0);
                // Within one tile of the goal, with columns 21, 12 and 13 all 0.
                return GameCanvas.distance(u[1], u[2], goalX, goalY) <= 1 && u[21] == 0 && u[12] == 0 && u[13] == 0;
            }
        });
        assertEquals("standing: its code on its tile", hero + 13000, GameCanvas.tileCodes[GameCanvas.units[hero][1]][GameCanvas.units[hero][2]]);
        // The member only has to end nearer the goal than where it started.
        assertTrue("its squad came along", GameCanvas.distance(GameCanvas.units[member][1], GameCanvas.units[member][2], goalX, goalY)
                < GameCanvas.distance(sx[0], sx[1], goalX, goalY));
    }

    @Test
    public void c_theGroupRazesABuilding() throws Exception {
        int b = -1;
        for (int i = 0; i < 70; i++) {
            // Among living enemy buildings with a non-zero type, picks the one with the largest
            // column 2.
            if (GameCanvas.buildings[i][0] > 0 && GameCanvas.buildings[i][3] != 0 && GameCanvas.buildings[i][4] == 1 - GameCanvas.playerTeam
                    && (b < 0 || GameCanvas.buildings[i][2] > GameCanvas.buildings[b][2])) {
                b = i;
            }
        }
        final int target = b;
        // a building already badly damaged
        GameCanvas.buildings[target][5] = 30;
        int hero = Play.hero();
        Play.select(hero, 0);
        Play.click(GameCanvas.buildings[target][1], GameCanvas.buildings[target][2]);
        // Razed means the row is dead (state 0) or has turned back into a site (type 0).
        Play.until("the building down", 30, new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.buildings[target][0] == 0 || GameCanvas.buildings[target][3] == 0;
            }
        });
    }
}
