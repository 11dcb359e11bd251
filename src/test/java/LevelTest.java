/*
 * Loads missions through the menus and directly, then checks that each loaded mission's map,
 * units, buildings, goals and assets agree with each other. Each test starts on the main menu.
 * From any other phase, setting phase 9 runs the loader that frees the mission and returns to
 * phase 5. playing waits for phase 2 with the wanted mission. assertLoaded then rebuilds the
 * expected tile codes from every unit, building and structure, and checks squad sizes, both
 * headquarters, where the first hero stands, the camera bounds, the computer's spawners, the goals
 * and the loaded assets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Loading a mission: chosen from its list, restarted, left, and all twenty in turn. */
public class LevelTest {
    static final int DOWN = -2, RIGHT = -4, FIRE = -5;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
    }

    @Before
    public void onTheMainMenu() throws Exception {
        if (MainCanvas.phase != 5) {
            MainCanvas.phase = 9; // as "Main menu" in the in-game menu, once confirmed
        }
        MenuTest.onMainMenu();
    }

    static void playing(final int mission) throws InterruptedException {
        MenuTest.waitFor("play of mission " + mission, new GameHarness.Condition() {
            public boolean holds() {
                return MainCanvas.phase == 2 && GameCanvas.mission == mission;
            }
        });
    }

    /** New game, then the lists with every mission open, as after winning them all. */
    static void missionList() throws InterruptedException {
        // Walks down to action 36, with no step limit. The following FIRE must open screen 2
        // directly.
        while (MainCanvas.menuItems[MainCanvas.selectedItem] != 36) {
            GameHarness.key(DOWN);
        }
        GameHarness.key(FIRE);
        assertEquals(2, MainCanvas.currentScreen);
        // Setting both counts to 10 while the list is open makes every row of both lists
        // selectable. The twelve frames pass before any list key is sent.
        GameCanvas.firstListOpen = 10;
        GameCanvas.secondListOpen = 10;
        GameHarness.frames(12);
    }

    @Test
    public void missionsChosenFromTheirListsLoadRestartAndLeaveCleanly() throws Exception {
        missionList();
        // Two Downs from the list's start select the row for mission 3.
        GameHarness.key(DOWN);
        GameHarness.key(DOWN);
        GameHarness.key(FIRE);
        playing(3);
        assertLoaded(3);
        // The hero's field 5 and the gold are set to wrong values, so the restart can be seen to
        // restore them. Slot 0's first entry is the first hero's unit index.
        int gold = GameCanvas.gold;
        int hero = GameCanvas.slots[0][0];
        GameCanvas.units[hero][5] = 1;
        GameCanvas.gold = 0;

        // "Restart mission", confirmed: the menu loader hands over to phase 1 again
        MainCanvas.phase = 9;
        // With reloadMission set, the phase 9 loader goes to phase 1 and loads the same mission
        // instead of the main menu.
        MainCanvas.reloadMission = true;
        MenuTest.waitFor("the restart", new GameHarness.Condition() {
            public boolean holds() {
                return MainCanvas.phase == 1;
            }
        });
        playing(3);
        assertLoaded(3);
        assertEquals("the mission starts afresh", gold, GameCanvas.gold);
        // The restored field 5 must equal unitTypes[11][1] plus unitStats[0][7].
        assertEquals(GameCanvas.unitTypes[11][1] + GameCanvas.unitStats[0][7], GameCanvas.units[hero][5]);

        // Leaving through the loader sets units and tileSprite to null. Right on the first list
        // then opens the second, screen 5, where one Down selects mission 12.
        onTheMainMenu();
        assertNull("leaving frees the mission", GameCanvas.units);
        assertNull(GameCanvas.tileSprite);
        missionList();
        GameHarness.key(RIGHT);
        assertEquals(5, MainCanvas.currentScreen);
        GameHarness.frames(12);
        GameHarness.key(DOWN);
        GameHarness.key(FIRE);
        playing(12);
        assertLoaded(12);
    }

    @Test
    public void allTwentyMissionsLoadWithBothSidesAndTheirGoals() throws Exception {
        for (int m = 1; m <= 20; m++) {
            // what choosing the mission's row does
            GameCanvas.mission = (byte) m;
            // clearMissionState runs before phase 1 so that state from the previous mission does
            // not carry into the load.
            GameCanvas.clearMissionState();
            MainCanvas.redraw = true;
            MainCanvas.frozen = true;
            MainCanvas.phase = 1;
            playing(m);
            assertLoaded(m);
        }
    }

    static void assertLoaded(int m) {
        String at = "mission " + m + ": ";
        // Missions 1 to 10 play team 0 and 11 to 20 play team 1. For example, m = 12 gives team 1,
        // so its own headquarters has type 46 and the foe's has type 16.
        int team = m > 10 ? 1 : 0;
        assertEquals(at, team, GameCanvas.playerTeam);
        assertTrue(at + "the view is drawn again", !MainCanvas.frozen);
        assertNotNull(at, GameCanvas.pathFinder);
        int w = GameCanvas.mapWidth, h = GameCanvas.mapHeight;
        assertEquals(at, w, GameCanvas.tileIds.length);
        assertEquals(at, h, GameCanvas.tileIds[0].length);
        // tileFlips holds two entries more than the map has tiles. For a 20 by 30 map that is 602.
        assertEquals(at, 2 + w * h, GameCanvas.tileFlips.length);
        assertEquals(at, 100, GameCanvas.units.length);
        assertEquals(at, 70, GameCanvas.buildings.length);

        // every tile carries its terrain class or the code of the object standing on it
        short[][] code = new short[w][h];
        // The tile id is read as an unsigned byte to index tileTerrain. Object codes then
        // overwrite the terrain class in the order units (13000 + i), buildings (11000 + i) and
        // structures (12000 + i), so a later kind wins on a shared tile.
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                code[x][y] = GameCanvas.tileTerrain[GameCanvas.tileIds[x][y] & 0xFF];
            }
        }
        // supply counts living units per squad from field 15 and skips negative squads. Every
        // living unit must also hold -1 in field 17.
        int[] supply = new int[10];
        for (int i = 0; i < 100; i++) {
            short[] u = GameCanvas.units[i];
            assertEquals(at, 25, u.length);
            if (u[0] > 0) {
                code[u[1]][u[2]] = (short) (13000 + i);
                assertEquals(at, -1, u[17]);
                if (u[15] >= 0) {
                    supply[u[15]]++;
                }
            }
        }
        int ownHq = 0, foeHq = 0;
        for (int i = 0; i < 70; i++) {
            short[] b = GameCanvas.buildings[i];
            assertEquals(at, 20, b.length);
            if (b[0] > 0) {
                // A building fills a 2 by 2 block from its fields 1 and 2. As j goes from 0 to 3,
                // the offsets are (0,0), (1,0), (0,1) and (1,1).
                for (int j = 0; j < 4; j++) {
                    code[b[1] + (j & 1)][b[2] + (j >> 1)] = (short) (11000 + i);
                }
                // With team 0, the own headquarters is type 16 and the foe's is 46. With team 1,
                // 16 + 30 and 46 - 30 swap the two. Exactly one of each must stand.
                ownHq += b[3] == 16 + 30 * team && b[4] == team ? 1 : 0;
                foeHq += b[3] == 46 - 30 * team && b[4] == 1 - team ? 1 : 0;
            }
        }
        for (int i = 0; i < GameCanvas.structures.length; i++) {
            short[] s = GameCanvas.structures[i];
            // A structure covers s[6] columns by s[7] rows. With a width of 3, j = 4 falls at
            // column 1, row 1.
            for (int j = 0; j < s[6] * s[7]; j++) {
                code[s[1] + j % s[6]][s[2] + j / s[6]] = (short) (12000 + i);
            }
        }
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                assertEquals(at + x + "," + y, code[x][y], GameCanvas.tileCodes[x][y]);
            }
        }
        for (int s = 0; s < 10; s++) {
            assertEquals(at + "squad " + s, supply[s], GameCanvas.squadSizes[s]);
        }
        assertEquals(at + "each side has its headquarters", 1, ownHq);
        assertEquals(at, 1, foeHq);

        // the player's first hero stands in its slot, under the cursor, out of the fog
        int hero = GameCanvas.slots[team * 5][0];
        assertTrue(at, hero >= 0);
        assertEquals(at, team * 5, GameCanvas.units[hero][14]);
        assertEquals(at, team, GameCanvas.units[hero][4]);
        assertEquals(at, team * 5, GameCanvas.activeSlot);
        assertEquals(at, GameCanvas.units[hero][1], GameCanvas.cursorX);
        assertEquals(at, GameCanvas.units[hero][2], GameCanvas.cursorY);
        assertEquals(at, 0, GameCanvas.fogMap[GameCanvas.cursorX][GameCanvas.cursorY]);
        // The camera stays within 64 and 32 * (w - 2) - 240 across. For w = 40 that range is 64 to
        // 976.
        assertTrue(at, GameCanvas.cameraX >= 64 && GameCanvas.cameraX <= 32 * (w - 2) - 240);
        assertTrue(at, GameCanvas.cameraY >= 64 && GameCanvas.cameraY <= 32 * (h - 2) - 298);

        // the computer side trains at its own standing buildings
        assertTrue(at, GameCanvas.spawners.length > 0);
        // Each spawner's cell must hold a building of the computer's team. Its unit type in field
        // 4 must have a positive unitTypes[type][1]. Field 5 divided by 5 must give the computer's
        // team.
        for (int i = 0; i < GameCanvas.spawners.length; i++) {
            short[] sp = GameCanvas.spawners[i];
            int c = GameCanvas.tileCodes[sp[1]][sp[2]];
            assertTrue(at, c >= 11000 && c < 12000 && GameCanvas.buildings[c - 11000][4] == 1 - team);
            assertTrue(at, GameCanvas.unitTypes[sp[4]][1] > 0 && sp[5] / 5 == 1 - team);
        }
        // a goal to win and one that loses the mission, each named in the level's texts
        boolean win = false, lose = false;
        // Role 1 rows are goals and role 2 rows are limits. Every row's field 4 must index into
        // text table 7.
        for (int i = 0; i < GameCanvas.objectives.length; i++) {
            short[] o = GameCanvas.objectives[i];
            win |= o[0] == 1;
            lose |= o[0] == 2;
            assertTrue(at, o[4] < MainCanvas.textOffsets[7].length);
        }
        assertTrue(at, win && lose);

        // The sprite sets checked are the one the hero's type names in unitTypes[type][20] and the
        // one of building type 0. The minimap is w / minimapScale wide, and the music for team t
        // is soundData[2 + t].
        assertNotNull(at, GameCanvas.tileSprite);
        assertNotNull(at, GameCanvas.abilityIcons);
        assertNotNull(at, GameCanvas.portraits);
        assertNotNull(at, GameCanvas.unitSprites[GameCanvas.unitTypes[GameCanvas.units[hero][3]][20]]);
        assertNotNull(at, GameCanvas.buildingSprites[GameCanvas.unitTypes[0][20]]);
        assertNotNull(at, GameCanvas.overlaySprites[2]);
        assertNotNull(at, GameCanvas.bullets[9]);
        assertEquals(at, w / GameCanvas.minimapScale, GameCanvas.minimapImage.getWidth());
        assertNotNull(at + "the level's music", MainCanvas.soundData[2 + team]);
    }
}
