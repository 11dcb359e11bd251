/*
 * Drives the title menus with key presses and reads MainCanvas and GameCanvas statics to check
 * screens, options, help, credits, mission lists and the menu loader. Other test classes share its
 * helpers. choose walks the cursor down to an action code and fires it. onMainMenu, waitFor and
 * waitForPhase poll shared state. restart reruns the boot in the same JVM, so saved options and
 * progress are read back. All tests share one running MIDlet, so each begins by backing out to the
 * main menu, and the options test puts the defaults back before it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menus from the splash on, driven with keys as a user would. */
public class MenuTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RSK = -22;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
    }

    @Before
    public void backToTheMainMenu() throws Exception {
        // Up to four right soft key presses back out of nested screens. The loop stops once phase
        // 5 shows defaultScreen, which is 12 without progress and 1 with it.
        for (int i = 0; i < 4 && !(MainCanvas.phase == 5 && MainCanvas.currentScreen == MainCanvas.defaultScreen); i++) {
            GameHarness.key(RSK);
        }
        onMainMenu();
    }

    static void onMainMenu() throws Exception {
        waitFor("the main menu", new GameHarness.Condition() {
            public boolean holds() {
                return MainCanvas.phase == 5 && MainCanvas.currentScreen == MainCanvas.defaultScreen;
            }
        });
    }

    static void waitFor(String what, GameHarness.Condition c) throws InterruptedException {
        GameHarness.waitFor(what, 15000, c);
    }

    static void waitForPhase(final int phase) throws InterruptedException {
        waitFor("phase " + phase, new GameHarness.Condition() {
            public boolean holds() {
                return MainCanvas.phase == phase;
            }
        });
    }

    /** Moves the cursor down to the item with this action code and activates it. */
    static void choose(int code) throws InterruptedException {
        // The loop is capped at twelve Downs. If the item is still not selected after them, the
        // assert fails and names the wanted code.
        for (int i = 0; i < 12 && MainCanvas.menuItems[MainCanvas.selectedItem] != code; i++) {
            GameHarness.key(DOWN);
        }
        assertEquals(code, MainCanvas.menuItems[MainCanvas.selectedItem]);
        GameHarness.key(FIRE);
    }

    @Test
    public void splashGivesWayToTheMainMenuWithItsTexts() throws Exception {
        // Item 2 must be action 36, fonts 0 and 3 and the portraits must be loaded, and text table
        // 1 must hold more than 110 entries.
        assertTrue(MainCanvas.defaultScreen == 12 || MainCanvas.defaultScreen == 1);
        assertEquals(36, MainCanvas.menuItems[2]);
        assertTrue(GameCanvas.fonts[0] != null && GameCanvas.fonts[3] != null && GameCanvas.portraits != null);
        assertTrue("menu words loaded", MainCanvas.textOffsets[1].length > 110);
    }

    @Test
    public void optionsToggleAndSurviveARestart() throws Exception {
        // Code 4 opens options, screen 6. Each choose of 17 or 61 flips sound or follow-hero, and
        // the loops run until both are off.
        choose(4);
        assertEquals(6, MainCanvas.currentScreen);
        while (MainCanvas.soundEnabled) {
            choose(17);
        }
        while (MainCanvas.followHero) {
            choose(61);
        }
        // Right acts on the follow-hero item, turning it on, and choose(61) turns it off again
        // before voiceMode is stepped to 2.
        GameHarness.key(RIGHT);
        assertEquals("Right acts on the selected toggle", true, MainCanvas.followHero);
        choose(61);
        while (MainCanvas.voiceMode != 2) {
            choose(81);
        }
        // restart resets each field to its first value, so the off settings and voiceMode 2 can
        // only come back from the saved record.
        GameHarness.key(RSK);
        onMainMenu();
        restart();
        assertFalse(MainCanvas.soundEnabled);
        assertFalse(MainCanvas.followHero);
        assertEquals(2, MainCanvas.voiceMode);
        // back to the defaults for the other tests
        choose(4);
        // From the saved state, one press each turns sound and follow-hero back on, and two
        // presses on 81 take voiceMode from 2 to 1.
        choose(17);
        choose(61);
        choose(81);
        choose(81);
        GameHarness.key(RSK);
        onMainMenu();
        assertTrue(MainCanvas.soundEnabled && MainCanvas.followHero && MainCanvas.voiceMode == 1);
    }

    @Test
    public void helpPagesOpenTurnAndClose() throws Exception {
        // Code 64 opens screen 14, and 67 starts help in phase 12 at helpPage 65. FIRE moves
        // actionStep forward and UP moves it back. Up to ten FIREs page through until the last
        // page returns to phase 5 on screen 14.
        choose(64);
        assertEquals(14, MainCanvas.currentScreen);
        choose(67);
        assertEquals(12, MainCanvas.phase);
        assertEquals(65, GameCanvas.helpPage);
        GameHarness.key(FIRE);
        assertEquals("second page", 1, GameCanvas.actionStep);
        GameHarness.key(UP);
        assertEquals(0, GameCanvas.actionStep);
        for (int i = 0; i < 10 && MainCanvas.phase == 12; i++) {
            GameHarness.key(FIRE);
        }
        assertEquals("the last page closes", 5, MainCanvas.phase);
        assertEquals(14, MainCanvas.currentScreen);
        // After 68, RSK must leave phase 5 current. Item 69 opens screen 7, and each RSK then
        // backs out one screen.
        choose(68);
        GameHarness.key(RSK);
        assertEquals(5, MainCanvas.phase);
        choose(69);
        assertEquals("the archive list", 7, MainCanvas.currentScreen);
        GameHarness.key(RSK);
        assertEquals(14, MainCanvas.currentScreen);
        GameHarness.key(RSK);
    }

    @Test
    public void creditsScrollAndReturn() throws Exception {
        // Code 5 runs the credits in phase 14, with one row per pair of offsets in text table 3.
        // The first row's y shrinks over ten frames, and a tap at (230, 310) returns to phase 5.
        choose(5);
        assertEquals(14, MainCanvas.phase);
        assertEquals("one row per credits pair", MainCanvas.textOffsets[3].length / 2, GameCanvas.creditRows.length);
        int y = GameCanvas.creditRows[0][1];
        GameHarness.frames(10);
        assertTrue("the first entry moved up", GameCanvas.creditRows[0][1] < y);
        GameHarness.tap(230, 310);
        assertEquals(5, MainCanvas.phase);
    }

    @Test
    public void continueAndNewGameOpenTheMissionListsWhichMove() throws Exception {
        // progress as after won missions, saved with the options, then a restart reads it back
        GameCanvas.firstListOpen = 4;
        GameCanvas.secondListOpen = 2;
        // Opening and leaving options writes the record with this progress, which restart then
        // reads back.
        choose(4);
        GameHarness.key(RSK);
        onMainMenu();
        restart();
        assertEquals("with progress the menu offers Continue", 1, MainCanvas.currentScreen);
        choose(37);
        assertEquals(2, MainCanvas.currentScreen);
        // With four rows open, two Downs select item 4. Right opens screen 5. With two rows open
        // there, Down moves from item 3 and then wraps to item 2.
        GameHarness.key(DOWN);
        GameHarness.key(DOWN);
        assertEquals(4, MainCanvas.selectedItem);
        GameHarness.key(RIGHT);
        assertEquals("Right opens the second list", 5, MainCanvas.currentScreen);
        GameHarness.key(DOWN);
        assertEquals(3, MainCanvas.selectedItem);
        GameHarness.key(DOWN);
        assertEquals("two rows open, the cursor wraps", 2, MainCanvas.selectedItem);
        GameHarness.key(LEFT);
        assertEquals(2, MainCanvas.currentScreen);
        GameHarness.frames(12);
        GameHarness.key(RSK);
        onMainMenu();
        // With progress, code 36 asks on screen 13. Up and FIRE then clear progress, which sets
        // firstListOpen to 1 and defaultScreen to 12, so the next new game opens screen 2 at once.
        choose(36);
        assertEquals("new game asks first", 13, MainCanvas.currentScreen);
        GameHarness.key(UP);
        GameHarness.key(FIRE);
        assertEquals(2, MainCanvas.currentScreen);
        assertEquals(1, GameCanvas.firstListOpen);
        assertEquals(12, MainCanvas.defaultScreen);
        GameHarness.frames(12);
        GameHarness.key(RSK);
        onMainMenu();
        choose(36);
        assertEquals("without progress new game opens the list at once", 2, MainCanvas.currentScreen);
        GameHarness.frames(12);
        GameHarness.key(RSK);
    }

    @Test
    public void theMenuLoaderAfterAMissionBringsBackTheConfirmationBackdrop() throws Exception {
        // Setting phase 9 runs the loader. After it, portraits must be loaded again, and item 51
        // opens screen 13, which FIRE closes back to defaultScreen.
        MainCanvas.phase = 9; // as "Main menu" at the end of a mission
        waitForPhase(9);
        onMainMenu();
        assertTrue("resetState(1) dropped it, the loader reloads it", GameCanvas.portraits != null);
        choose(51);
        assertEquals(13, MainCanvas.currentScreen);
        GameHarness.key(FIRE);
        assertEquals(MainCanvas.defaultScreen, MainCanvas.currentScreen);
    }

    /** What a new start of the MIDlet does: the fields' first values, then the boot. */
    static void restart() throws InterruptedException {
        // Sets each saved field to its first value, then sets phase 0 to rerun the boot. Any value
        // that differs after the wait was read from the saved record.
        MainCanvas.soundEnabled = true;
        MainCanvas.followHero = true;
        MainCanvas.voiceMode = 1;
        MainCanvas.defaultScreen = 12;
        GameCanvas.firstListOpen = 1;
        GameCanvas.secondListOpen = 0;
        MainCanvas.phase = 0;
        GameHarness.waitFor("the main menu after the boot", 15000, new GameHarness.Condition() {
            public boolean holds() {
                return MainCanvas.phase == 5 && MainCanvas.currentScreen == MainCanvas.defaultScreen;
            }
        });
    }
}
