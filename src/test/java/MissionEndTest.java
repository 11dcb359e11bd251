/*
 * Plays missions through the menus to their end screens and checks the progress a win records and
 * keeps across a restart. inPlay waits for a mission and clears its opening prompts. toggle enters
 * the hidden sequence in the in-game menu. win ends a mission through hidden toggle 0. ended waits
 * for phase 4 on screen 9 after a win or screen 10 after a loss. Tests set the progress fields
 * directly, and each one first returns to the main menu, through the phase 9 loader when it is
 * needed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Ending a mission won or lost, and the progress a win keeps, played with keys. */
public class MissionEndTest {
    static final int LEFT = -3, RIGHT = -4, DOWN = -2, FIRE = -5, LSK = -21, RSK = -22;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
        MenuTest.onMainMenu();
    }

    @Before
    public void onTheMainMenu() throws Exception {
        if (MainCanvas.phase != 5) {
            // From play or an end screen, phase 9 runs the loader back to phase 5. Up to four RSK
            // presses then leave any inner screen.
            MainCanvas.phase = 9; // as "Main menu" at the end of a mission
            MenuTest.waitForPhase(5);
        }
        for (int i = 0; i < 4 && MainCanvas.currentScreen != MainCanvas.defaultScreen; i++) {
            GameHarness.key(RSK);
        }
        MenuTest.onMainMenu();
    }

    /** Waits for the mission in play and lets its opening words and hints go with Select. */
    static void inPlay(final int mission) throws InterruptedException {
        MenuTest.waitFor("mission " + mission + " in play", new GameHarness.Condition() {
            public boolean holds() {
                // pathFinder must also be set, not just phase 2. Up to ten FIREs then dismiss
                // prompts in states 2 and 6 until state is 0.
                return MainCanvas.phase == 2 && GameCanvas.mission == mission && GameCanvas.pathFinder != null;
            }
        });
        GameHarness.frames(5);
        for (int i = 0; i < 10 && (GameCanvas.state == 2 || GameCanvas.state == 6); i++) {
            GameHarness.key(FIRE);
        }
        assertEquals(0, GameCanvas.state);
    }

    static void ended(final int screen) throws InterruptedException {
        MenuTest.waitFor("the end screen " + screen, new GameHarness.Condition() {
            public boolean holds() {
                return MainCanvas.phase == 4 && MainCanvas.currentScreen == screen;
            }
        });
    }

    /** The in-game menu, the hidden sequence Left, Right three times, then the digit key. */
    static void toggle(int flag) throws InterruptedException {
        // LSK opens screen 3. '0' + flag sends the digit's character code, so flag 4 presses code
        // 52.
        GameHarness.key(LSK);
        assertEquals(3, MainCanvas.currentScreen);
        for (int i = 0; i < 3; i++) {
            GameHarness.key(LEFT);
            GameHarness.key(RIGHT);
        }
        GameHarness.key('0' + flag);
    }

    /** Wins the mission in play with hidden toggle 0 and resumes. */
    static void win() throws InterruptedException {
        // Toggle 0 wins the mission. After RSK resumes play, the end screen 9 follows.
        toggle(0);
        assertTrue(GameCanvas.hiddenToggles[0]);
        GameHarness.key(RSK);
        ended(9);
    }

    /** Opens the first list from the main menu and starts the mission on its row. */
    static void startFromList(int mission) throws InterruptedException {
        // Uses Continue (37) when defaultScreen is 1 and new game (36) otherwise. Row 40 + mission
        // starts that mission, for example 41 for mission 1.
        MenuTest.choose(MainCanvas.defaultScreen == 1 ? 37 : 36);
        assertEquals(2, MainCanvas.currentScreen);
        GameHarness.frames(12);
        MenuTest.choose(40 + mission);
        inPlay(mission);
    }

    @Test
    public void losingEveryHeroAndTheHeadquartersEndsTheMissionAndItCanBeTriedAgain() throws Exception {
        startFromList(1);
        int team = GameCanvas.playerTeam;
        // Kills the hero in each of the player's five slots and marks the slot -2. It then clears
        // field 0 of the player's headquarters, type 16 or 46. The loss gives screen 10 with
        // missionResult 0.
        for (int s = team * 5; s < team * 5 + 5; s++) {
            if (GameCanvas.slots[s][0] >= 0) {
                GameCanvas.killUnit(GameCanvas.slots[s][0], -1);
                GameCanvas.slots[s][0] = -2;
            }
        }
        int hq = -1;
        for (int b = 0; b < GameCanvas.buildings.length; b++) {
            short[] row = GameCanvas.buildings[b];
            if (row != null && row[0] != 0 && row[4] == team && (row[3] == 16 || row[3] == 46)) {
                row[0] = 0;
                hq = b;
            }
        }
        assertTrue("the mission has a headquarters", hq >= 0);
        ended(10);
        assertEquals(0, GameCanvas.missionResult);
        // Item 86 reloads mission 1 with its headquarters and heroes. After a second loss, item 87
        // returns to the main menu.
        assertEquals("try again", 86, MainCanvas.menuItems[MainCanvas.selectedItem]);
        GameHarness.key(FIRE);
        inPlay(1);
        assertTrue("the headquarters stands again", GameCanvas.buildings[hq][0] != 0);
        assertTrue("with its heroes", GameCanvas.slots[team * 5][0] >= 0);
        // the lost screen's other item goes back to the menu
        GameCanvas.slots[team * 5][0] = -2;
        GameCanvas.buildings[hq][0] = 0;
        for (int s = team * 5; s < team * 5 + 5; s++) {
            GameCanvas.slots[s][0] = -2;
        }
        ended(10);
        MenuTest.choose(87);
        MenuTest.onMainMenu();
    }

    @Test
    public void aWinOpensTheNextMissionWhichStaysUnlockedAfterARestart() throws Exception {
        MenuTest.choose(MainCanvas.defaultScreen == 1 ? 37 : 36);
        GameHarness.frames(12);
        // a new game: the first list has its first mission only
        GameCanvas.firstListOpen = 1;
        GameCanvas.secondListOpen = 0;
        GameCanvas.helpEntries = 0;
        // With the help entries and records cleared, the win must give firstListOpen 2, one help
        // entry, and 1 in record [0][0].
        GameCanvas.missionRecords = new int[20][5];
        MenuTest.choose(41);
        inPlay(1);
        win();
        assertEquals("next mission", 85, MainCanvas.menuItems[MainCanvas.selectedItem]);
        assertEquals(2, GameCanvas.firstListOpen);
        assertEquals("one help entry", 1, GameCanvas.helpEntries);
        assertEquals("one win kept", 1, GameCanvas.missionRecords[0][0]);
        GameHarness.key(FIRE);
        inPlay(2);
        // close and start again: the boot reads the saved progress back
        MainCanvas.phase = 9;
        MenuTest.onMainMenu();
        // These are cleared in memory before restart, so reading 1 afterwards can only come from
        // the saved record.
        GameCanvas.helpEntries = 0;
        GameCanvas.missionRecords[0][0] = 0;
        MenuTest.restart();
        assertEquals("Continue is offered", 1, MainCanvas.currentScreen);
        assertEquals(2, GameCanvas.firstListOpen);
        assertEquals(1, GameCanvas.helpEntries);
        assertEquals(1, GameCanvas.missionRecords[0][0]);
        MenuTest.choose(37);
        GameHarness.frames(12);
        // Two rows are open, so Down selects mission 2 as item 3, and the next Down wraps to item
        // 2 instead of reaching mission 3.
        GameHarness.key(DOWN);
        assertEquals("mission 2 is listed", 3, MainCanvas.selectedItem);
        GameHarness.key(DOWN);
        assertEquals("mission 3 is not", 2, MainCanvas.selectedItem);
        GameHarness.key(RSK);
        MenuTest.onMainMenu();
    }

    @Test
    public void winningMissionTenOpensTheSecondList() throws Exception {
        startFromList(1);
        // Toggle 8 sets firstListOpen to 11 and helpEntries to 9 while the mission goes on.
        // Winning mission 10 then sets secondListOpen to 1, and the next mission is 11.
        toggle(8);
        assertEquals("toggle 8 opens the first list", 11, GameCanvas.firstListOpen);
        assertEquals(9, GameCanvas.helpEntries);
        MainCanvas.phase = 9;
        MenuTest.onMainMenu();
        assertEquals(0, GameCanvas.secondListOpen);
        startFromList(10);
        win();
        assertEquals(1, GameCanvas.secondListOpen);
        GameHarness.key(FIRE);
        inPlay(11);
        MainCanvas.phase = 9;
        MenuTest.onMainMenu();
        MenuTest.choose(37);
        GameHarness.frames(12);
        GameHarness.key(RIGHT);
        assertEquals("the second list", 5, MainCanvas.currentScreen);
        GameHarness.frames(12);
        GameHarness.key(RSK);
        MenuTest.onMainMenu();
    }
}
