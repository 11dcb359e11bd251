import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The path finder on a map set up in GameCanvas's tables, as updateGame drives it. */
public class UnitManagerTest {
    @Before
    public void map() {
        GameCanvas.mapWidth = 14;
        GameCanvas.mapHeight = 12;
        GameCanvas.tileCodes = new short[14][12];
        GameCanvas.units = new short[100][25];
        // a wall down column 6 with one gap at row 9
        for (int y = 0; y < 12; y++) {
            if (y != 9) {
                GameCanvas.tileCodes[6][y] = 1;
            }
        }
        GameCanvas.units[0][0] = 3;
        GameCanvas.units[0][1] = 3;
        GameCanvas.units[0][2] = 4;
        GameCanvas.tileCodes[3][4] = 13000;
        GameCanvas.pathFinder = new UnitManager();
    }

    private static int search(int goalX, int goalY, int mode) {
        UnitManager.activeSearch = null;
        int r = 0;
        for (int tick = 0; tick < 40 && r == 0; tick++) {
            r = GameCanvas.pathFinder.findPath(0, goalX, goalY, mode);
        }
        return r;
    }

    /** Walks the stored path; returns the tile it ends on, failing on a step onto anything but ground or near the edge. */
    private static int[] walk() {
        int x = GameCanvas.units[0][1];
        int y = GameCanvas.units[0][2];
        for (int d; (d = UnitManager.nextStep(0)) >= 0;) {
            x += UnitManager.DX[d];
            y += UnitManager.DY[d];
            assertEquals("step onto (" + x + "," + y + ")", 0, GameCanvas.tileCodes[x][y]);
            assertTrue("two tiles off the edge", x >= 2 && y >= 2 && x < 12 && y < 10);
            GameCanvas.units[0][1] = (short) x;
            GameCanvas.units[0][2] = (short) y;
            UnitManager.advance(0);
        }
        return new int[] { x, y };
    }

    @Test
    public void findsAPathAroundTheWall() {
        int r = search(10, 4, 0);
        assertTrue("a path is stored", r > 0);
        int[] end = walk();
        assertEquals(10, end[0]);
        assertEquals(4, end[1]);
        // through the gap: longer than the 7 tiles straight across
        assertTrue(UnitManager.paths[0].length > 7);
    }

    @Test
    public void failsOnAnEnclosedGoal() {
        for (int x = 9; x <= 11; x++) {
            for (int y = 3; y <= 5; y++) {
                if (x != 10 || y != 4) {
                    GameCanvas.tileCodes[x][y] = 2;
                }
            }
        }
        assertEquals(-1, search(10, 4, 0));
        assertNull(UnitManager.paths[0]);
        // and keeps failing at once while the caller retries the same unit
        assertEquals(-1, GameCanvas.pathFinder.findPath(0, 10, 4, 0));
    }

    @Test
    public void theLocalSearchTreatsUnitsAsWallsAndEndsBesideATakenGoal() {
        GameCanvas.tileCodes[6][9] = 13005;
        assertEquals("mode 2 cannot pass the unit in the gap", -1, search(10, 4, 2));
        assertTrue("the full search walks past units", search(10, 4, 0) > 0);
        GameCanvas.tileCodes[6][9] = 0;
        GameCanvas.tileCodes[5][6] = 11000;
        assertTrue(search(5, 6, 2) > 1);
        int[] end = walk();
        assertTrue("next to the building", Math.abs(end[0] - 5) <= 1 && Math.abs(end[1] - 6) <= 1);
    }
}
