/*
 * Runs the game to menu phase 5 and steps down to the item whose code is 80. It presses and
 * releases FIRE on GloftROLE.engine, then expects engine to become null within 5 seconds.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The main menu's web link ends the MIDlet. */
public class WebLinkTest {
    @Test
    public void webLinkEndsTheProgram() throws Exception {
        GameHarness.start();
        MenuTest.waitForPhase(5);
        // The 12-press cap stops the loop if no item 80 is found, so the test fails on the assert
        // below.
        for (int i = 0; i < 12 && MainCanvas.menuItems[MainCanvas.selectedItem] != 80; i++) {
            GameHarness.key(MenuTest.DOWN);
        }
        assertEquals(80, MainCanvas.menuItems[MainCanvas.selectedItem]);
        GloftROLE.engine.keyPressed(MenuTest.FIRE);
        GloftROLE.engine.keyReleased(MenuTest.FIRE);
        GameHarness.waitFor("the end of the MIDlet", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return GloftROLE.engine == null;
            }
        });
    }
}
