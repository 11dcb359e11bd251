/*
 * Starts the game and picks item 51 on the main menu: the confirmation starts on No (item 25),
 * which returns to the default screen, while UP then FIRE reaches phase 15. A right soft key press
 * there ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Exit, its confirmation and the exit picture end the MIDlet. */
public class ExitTest {
    @Test
    public void exitAsksThenShowsThePictureThenEnds() throws Exception {
        GameHarness.start();
        MenuTest.waitForPhase(5);
        MenuTest.choose(51);
        assertEquals(13, MainCanvas.currentScreen);
        assertEquals("the cursor starts on No", 25, MainCanvas.menuItems[MainCanvas.selectedItem]);
        GameHarness.key(MenuTest.FIRE);
        assertEquals("No goes back", MainCanvas.defaultScreen, MainCanvas.currentScreen);
        MenuTest.choose(51);
        GameHarness.key(MenuTest.UP);
        GameHarness.key(MenuTest.FIRE);
        assertEquals(15, MainCanvas.phase);
        GameHarness.frames(5);
        GloftROLE.engine.keyPressed(MenuTest.RSK);
        // The end shows as GloftROLE.engine turning null within 5000 ms, and MainCanvas.running
        // then reads false.
        GameHarness.waitFor("the end of the MIDlet", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return GloftROLE.engine == null;
            }
        });
        assertFalse(MainCanvas.running);
    }
}
