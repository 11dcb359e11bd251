/*
 * Drives the running game through GameHarness key presses, taps and frame steps, then reads screen
 * pixels to check what was drawn. The tests run in name order and share one game session: start
 * opens mission 1, tests a to f build on the state each one leaves (a site becomes a barracks,
 * which c finishes and f sees undone by a restart), g starts mission 4, and z leaves through the
 * in-game menu. shot copies the screen into px, and at reads it with the alpha byte masked off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The play screen, the command menu, the in-game menu and the objectives view. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DrawingTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -21, RSK = -22, STAR = 42;
    /**
     * YELLOW is the colour the tests expect for the menu cursor frame; FOG is only compared
     * against sampled screen pixels in test g.
     */
    static final int YELLOW = 0xFFFF00, FOG = 8806;
    /**
     * One int per screen pixel, row by row at 240 per row, filled by shot.
     */
    static int[] px = new int[240 * 320];

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
        MenuTest.waitForPhase(5);
        startMission(1);
    }

    /**
     * Opens mission n from the main menu; n - 1 DOWN presses move from the first list entry to
     * entry n, and firstListOpen is raised to at least n both before the menu choice and after the
     * possible confirmation.
     */
    static void startMission(int n) throws Exception {
        MenuTest.onMainMenu();
        GameCanvas.firstListOpen = (byte) Math.max(GameCanvas.firstListOpen, n);
        MenuTest.choose(36);
        // Screen 13 is the confirmation that starts on No, as ExitTest shows; UP then FIRE picks
        // the other answer.
        if (MainCanvas.currentScreen == 13) {
            GameHarness.key(UP);
            GameHarness.key(FIRE);
        }
        GameCanvas.firstListOpen = (byte) Math.max(GameCanvas.firstListOpen, n);
        GameHarness.frames(15);
        for (int i = 1; i < n; i++) {
            GameHarness.key(DOWN);
        }
        GameHarness.key(FIRE);
        MenuTest.waitForPhase(2);
        GameHarness.frames(5);
        // the mission's opening words and hints wait for Select
        for (int i = 0; i < 20 && GameCanvas.state != 0; i++) {
            // Each FIRE dismisses one waiting message; 20 presses are the limit before the assert
            // below fails.
            GameHarness.key(FIRE);
        }
        assertEquals(0, GameCanvas.state);
    }

    /** The screen as the last frame left it; with -Dshots=DIR also saved there. */
    static void shot(String name) throws Exception {
        // Runs one frame and then waits 30 ms before the screen image is read.
        GameHarness.frames(1);
        Thread.sleep(30);
        ((org.microemu.device.DisplayGraphics) MainCanvas.screenGraphics).getImage().getRGB(px, 0, 240, 0, 0, 240, 320);
        String dir = System.getProperty("shots");
        if (dir != null) {
            // BufferedImage type 1 is TYPE_INT_RGB, so the saved picture has no alpha.
            java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(240, 320, 1);
            out.setRGB(0, 0, 240, 320, px, 0, 240);
            javax.imageio.ImageIO.write(out, "png", new java.io.File(dir, name + ".png"));
        }
    }

    static int at(int x, int y) {
        // Masking to 0xFFFFFF lets callers compare against plain RGB constants such as YELLOW.
        return px[y * 240 + x] & 0xFFFFFF;
    }

    /** Puts the cursor on a tile, as the arrow keys would step it there. */
    static void cursorTo(int x, int y) throws Exception {
        // followedUnit is cleared before the cursor is set directly; eight frames then let the
        // screen catch up.
        GameCanvas.followedUnit = -1;
        GameCanvas.cursorX = x;
        GameCanvas.cursorY = y;
        GameHarness.frames(8);
    }

    /**
     * Index of the first live building (b[0] > 0) of the player's team whose b[3] is type, or -1
     * when there is none.
     */
    static int playerBuilding(int type) {
        for (int i = 0; i < GameCanvas.buildings.length; i++) {
            short[] b = GameCanvas.buildings[i];
            if (b[0] > 0 && b[4] == GameCanvas.playerTeam && b[3] == type) {
                return i;
            }
        }
        return -1;
    }

    /** Left, Right three times on the in-game menu, then a digit toggles hiddenToggles[digit]. */
    static void cheat(int digit) throws Exception {
        GameHarness.key(LSK);
        for (int i = 0; i < 3; i++) {
            GameHarness.key(LEFT);
            GameHarness.key(RIGHT);
        }
        // Play.ZERO + digit is the key code of that digit.
        GameHarness.key(Play.ZERO + digit);
        GameHarness.key(RSK);
        // Phase 2 is the play phase that the other tests return to.
        assertEquals(2, MainCanvas.phase);
    }

    @Test
    public void a_playScreenShowsUnitsOverTheMapAndTheWholeBottomBar() throws Exception {
        shot("play");
        // every visible unit of the player differs from the tile buffer under it
        int checked = 0;
        // offscreenImage is a tile buffer whose coordinates wrap: tile (tx, ty) sits at (tx * 32
        // mod w, ty * 32 mod h).
        int w = MainCanvas.offscreenImage.getWidth(), h = MainCanvas.offscreenImage.getHeight();
        int[] tile = new int[32 * 32];
        for (int i = 0; i < 100; i++) {
            short[] u = GameCanvas.units[i];
            // Screen position is the tile times 32 plus the unit's offset u[12], u[13] minus the
            // camera; for example, tile 5, offset 8 and cameraX 100 give 68.
            int x = u[1] * 32 + u[12] - GameCanvas.cameraX, y = u[2] * 32 + u[13] - GameCanvas.cameraY;
            // Only units whose 32 x 32 box lies within x 0 to 208 (240 - 32) and y 50 to 230, and
            // whose tile does not wrap across the buffer edge, are compared.
            if (u[0] > 0 && u[4] == GameCanvas.playerTeam && x >= 0 && x <= 208 && y >= 50 && y <= 230
                    && (u[1] * 32) % w <= w - 32 && (u[2] * 32) % h <= h - 32) {
                MainCanvas.offscreenImage.getRGB(tile, 0, 32, (u[1] * 32) % w, (u[2] * 32) % h, 32, 32);
                int differ = 0;
                for (int k = 0; k < tile.length; k++) {
                    differ += (tile[k] & 0xFFFFFF) != at(x + k % 32, y + k / 32) ? 1 : 0;
                }
                // More than 40 of the 1024 pixels must differ from the bare tile.
                assertTrue("unit " + i + " drawn", differ > 40);
                checked++;
            }
        }
        assertTrue(checked > 0);
        // the bottom bar beside the minimap, which only drawBottomBar paints
        assertEquals(at(60, 310), at(176, 310));
        assertTrue(at(60, 310) != 0);
    }

    @Test
    public void b_siteMenuShowsItsEntriesWithTheCursorWhereTheTapsHit() throws Exception {
        int site = playerBuilding(0);
        cursorTo(GameCanvas.buildings[site][1], GameCanvas.buildings[site][2]);
        GameHarness.key(FIRE);
        // FIRE on a building site opens menu kind 1 in screen state 2.
        assertEquals(2, GameCanvas.screenState);
        assertEquals(1, GameCanvas.menuKind);
        shot("site");
        // The cursor frame is checked one pixel left of each entry, and entries are 66 pixels
        // apart.
        int x = GameCanvas.panelX - 5, y = GameCanvas.panelY;
        assertEquals("cursor on the first entry", YELLOW, at(x - 1, y + 10));
        GameHarness.key(RIGHT);
        assertEquals(1, GameCanvas.actionState[0]);
        shot("site2");
        assertEquals(YELLOW, at(x + 66 - 1, y + 10));
        assertTrue("the old frame is gone", at(x - 1, y + 10) != YELLOW);
        // a tap on the first entry's button, where it is drawn, moves the cursor back
        GameHarness.tap(x + 15, y + 15);
        assertEquals(0, GameCanvas.actionState[0]);
        // the second entry builds a barracks (type 18), which rises from its plate
        GameHarness.key(RIGHT);
        GameHarness.key(FIRE);
        assertEquals(0, GameCanvas.screenState);
        short[] b = GameCanvas.buildings[site];
        assertEquals(18, b[3]);
        assertEquals(5, b[0]);
        GameHarness.frames(20);
        shot("construction");
        // The progress bar is checked relative to the building tile's top-left corner, 22 pixels
        // right and 5 down.
        int bx = b[1] * 32 - GameCanvas.cameraX + 22, by = b[2] * 32 - GameCanvas.cameraY + 5;
        assertEquals("progress bar", 0, at(bx + 10, by));
        assertEquals(0x888888, at(bx + 18, by + 2));
    }

    @Test
    public void c_barracksMenuShowsTheHeroGroupsWithCountsAndArrows() throws Exception {
        int barracks = playerBuilding(18);
        // the construction runs its course
        GameCanvas.buildings[barracks][8] = 2;
        GameHarness.frames(6);
        assertEquals(1, GameCanvas.buildings[barracks][0]);
        cursorTo(GameCanvas.buildings[barracks][1], GameCanvas.buildings[barracks][2]);
        GameHarness.key(FIRE);
        assertEquals(2, GameCanvas.menuKind);
        // UP raises the first group's count from 0 to 1.
        GameHarness.key(UP);
        assertEquals(1, GameCanvas.trainCounts[0]);
        shot("barracks");
        int x = GameCanvas.panelX, y = GameCanvas.panelY;
        assertEquals(YELLOW, at(x - 1, y + 10));
        assertEquals("up arrow", SpriteTest.GOLD, at(x + 44 + 7, y + 2 + 5));
        // a tap on the lower arrow counts down again
        GameHarness.tap(x + 44 + 9, y + 23 + 10 + 6);
        assertEquals(0, GameCanvas.trainCounts[0]);
        GameHarness.key(FIRE);
        assertEquals(0, GameCanvas.screenState);
    }

    @Test
    public void d_heroMenuShowsTheSkills() throws Exception {
        // The zero key opens menu kind 3 without moving the cursor to a building.
        GameHarness.key(Play.ZERO);
        assertEquals(2, GameCanvas.screenState);
        assertEquals(3, GameCanvas.menuKind);
        shot("hero");
        int x = GameCanvas.panelX, y = GameCanvas.panelY;
        assertEquals(YELLOW, at(x - 1, y + 10));
        GameHarness.key(RSK);
        assertEquals(0, GameCanvas.screenState);
    }

    @Test
    public void e_starOpensAndClosesTheObjectives() throws Exception {
        // Star switches to phase 8 and back to phase 2 on a second press.
        GameHarness.key(STAR);
        assertEquals(8, MainCanvas.phase);
        shot("objectives");
        assertEquals("the header box", 0, at(80, 60));
        int text = 0;
        // Counts GOLD pixels in rows 80 to 159; more than 100 show that the objective lines were
        // drawn.
        for (int y = 80; y < 160; y++) {
            for (int x = 0; x < 240; x++) {
                text += at(x, y) == SpriteTest.GOLD ? 1 : 0;
            }
        }
        assertTrue("the objectives' lines", text > 100);
        GameHarness.key(STAR);
        assertEquals(2, MainCanvas.phase);
    }

    @Test
    public void f_inGameMenuItemsWork() throws Exception {
        // The left soft key opens the in-game menu, which is phase 6 on screen 3; its first item
        // resumes play.
        GameHarness.key(LSK);
        assertEquals(6, MainCanvas.phase);
        assertEquals(3, MainCanvas.currentScreen);
        shot("menu");
        int bar = 0;
        for (int y = 0; y < 320; y++) {
            // Counts the pixels in column 20 that have the selection bar colour.
            bar += at(20, y) == 4663787 ? 1 : 0;
        }
        assertTrue("selection bar drawn", bar > 5);
        GameHarness.key(FIRE);
        assertEquals("resume", 2, MainCanvas.phase);
        GameHarness.key(LSK);
        // Item 52 shows the objectives, and FIRE there returns to the in-game menu rather than to
        // play.
        MenuTest.choose(52);
        assertEquals(8, MainCanvas.phase);
        GameHarness.key(FIRE);
        assertEquals("objectives go back to the menu", 6, MainCanvas.phase);
        MenuTest.choose(4);
        assertEquals(11, MainCanvas.currentScreen);
        GameHarness.key(RSK);
        assertEquals(3, MainCanvas.currentScreen);
        MenuTest.choose(69);
        assertEquals(7, MainCanvas.currentScreen);
        GameHarness.key(RSK);
        assertEquals(3, MainCanvas.currentScreen);
        // Item 55 restarts after confirmation, which puts the mission back to its starting
        // buildings.
        MenuTest.choose(55);
        assertEquals(13, MainCanvas.currentScreen);
        GameHarness.key(UP);
        GameHarness.key(FIRE);
        MenuTest.waitForPhase(2);
        assertEquals("restarted: the barracks is a site again", -1, playerBuilding(18));
        // Item 54 with confirmation ends on the main menu, which test g needs for startMission.
        GameHarness.key(LSK);
        MenuTest.choose(54);
        GameHarness.key(UP);
        GameHarness.key(FIRE);
        MenuTest.onMainMenu();
    }

    @Test
    public void g_fogEdgesAndTheRevealToggle() throws Exception {
        startMission(4);
        byte[][] fog = GameCanvas.fogMap;
        int inner = 0, edge = 0;
        for (int x = 1; x < GameCanvas.mapWidth - 1; x++) {
            for (int y = 1; y < GameCanvas.mapHeight - 1; y++) {
                // Bit 0 is the tile above, bit 1 the one to the right, bit 2 the one below, bit 3
                // the one to the left, each set when that tile's fog value is odd; for example,
                // odd tiles above and to the left give 1 | 8 = 9.
                int mask = (fog[x][y - 1] % 2) | (fog[x + 1][y] % 2) << 1 | (fog[x][y + 1] % 2) << 2 | (fog[x - 1][y] % 2) << 3;
                int f = GameCanvas.fogFrame(x, y);
                // An even tile must show frame 0, and an odd one must show the mask, so 15 is
                // fully surrounded and 1 to 14 is an edge.
                if (fog[x][y] % 2 == 0) {
                    assertEquals(0, f);
                } else {
                    assertEquals(mask, f);
                    inner += f == 15 ? 1 : 0;
                    edge += f > 0 && f < 15 ? 1 : 0;
                }
            }
        }
        assertTrue(inner > 0 && edge > 0);
        shot("fog");
        // Toggle 3 makes fogFrame return 0 on every tile.
        cheat(3);
        for (int x = 0; x < GameCanvas.mapWidth; x++) {
            for (int y = 0; y < GameCanvas.mapHeight; y++) {
                assertEquals(0, GameCanvas.fogFrame(x, y));
            }
        }
        GameHarness.frames(3);
        shot("revealed");
        // Samples every 16 pixels across the play area, rows 50 to 289.
        for (int y = 50; y < 290; y += 16) {
            for (int x = 0; x < 240; x += 16) {
                assertTrue(at(x, y) != FOG);
            }
        }
    }

    @Test
    public void z_exitFromTheInGameMenu() throws Exception {
        GameHarness.key(LSK);
        // Item 51 asks for confirmation on screen 13; UP then FIRE leads to phase 15.
        MenuTest.choose(51);
        assertEquals(13, MainCanvas.currentScreen);
        GameHarness.key(UP);
        GameHarness.key(FIRE);
        assertEquals(15, MainCanvas.phase);
    }
}
