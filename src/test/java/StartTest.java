import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashHandsOverToTheCoreCanvasFrameLoop() throws Exception {
        GameHarness.start();
        assertTrue("the core canvas is shown", GameHarness.current() instanceof MainCanvas);
        int before = MainCanvas.frameCount;
        GameHarness.frames(5);
        assertTrue(MainCanvas.frameCount >= before + 5);
        assertTrue("the splash's run loop finished", GameCanvas.getTimeMillis() != 0L);
    }
}
