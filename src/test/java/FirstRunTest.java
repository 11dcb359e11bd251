import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A first start asks about sound and shows its notice before the main menu; the next start does not. */
public class FirstRunTest {
    @Test
    public void theSoundQuestionItsNoticeThenTheMainMenu() throws Exception {
        GameHarness.soundQuestion();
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
