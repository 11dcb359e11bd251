import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A first start asks about sound and shows its notice before the main menu; the next start does not (issue 12). */
public class FirstRunTest {
    @Test
    public void theSoundQuestionItsNoticeThenTheMainMenu() throws Exception {
        GameHarness.boot();
        MenuTest.waitFor("the sound question", new GameHarness.Condition() {
            public boolean holds() {
                return MainCanvas.phase == 5 && MainCanvas.currentScreen == 0;
            }
        });
        GameHarness.frames(10);
        MenuTest.choose(25);
        assertFalse(MainCanvas.soundEnabled);
        assertTrue("the notice", MainCanvas.showingDialog);
        GameHarness.key(MenuTest.FIRE);
        assertFalse(MainCanvas.showingDialog);
        MenuTest.onMainMenu();
        // a new start: the saved record clears firstRun and keeps the answer
        MainCanvas.firstRun = true;
        MenuTest.restart();
        assertFalse(MainCanvas.firstRun);
        assertFalse(MainCanvas.soundEnabled);
    }
}
