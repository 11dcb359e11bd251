/*
 * Checks that the MIDlet can be paused and resumed during its splash and still hands over to
 * MainCanvas, whose frames keep advancing. A helper thread plays the host. It waits until
 * GloftROLE has started once and its engine is still null, then calls pauseApp and startApp
 * through MIDletBridge. Any throwable is kept in a shared one-element array. The test thread runs
 * GameHarness.start, joins the helper, then checks that array, the current display and the frame
 * counter.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void splashHandsOverToTheCoreCanvasFrameLoop() throws Exception {
        // the host pauses and resumes the MIDlet while the splash shows, as when its window is
        // minimized and restored
        final Throwable[] failed = new Throwable[1];
        // Started before GameHarness.start so that its 30-second wait is already running while the
        // splash shows.
        Thread host = new Thread(new Runnable() {
            public void run() {
                try {
                    GameHarness.waitFor("the splash", 30000, new GameHarness.Condition() {
                        public boolean holds() {
                            // started, and the core canvas not yet made
                            return GloftROLE.startCount == 1 && GloftROLE.engine == null;
                        }
                    });
                    MIDletAccess midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
                    midlet.pauseApp();
                    midlet.startApp();
                } catch (Throwable e) {
                    failed[0] = e;
                }
            }
        });
        host.start();
        GameHarness.start();
        host.join();
        assertNull("paused and resumed during the splash", failed[0]);
        assertTrue("the core canvas is shown", GameHarness.current() instanceof MainCanvas);
        int before = MainCanvas.frameCount;
        GameHarness.frames(5);
        assertTrue(MainCanvas.frameCount >= before + 5);
        // A non-zero time from GameCanvas.getTimeMillis is taken here as the sign that the
        // splash's loop ran to its end.
        assertTrue("the splash's run loop finished", GameCanvas.getTimeMillis() != 0L);
    }
}
