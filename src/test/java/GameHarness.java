import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/** Starts the MIDlet once per test JVM under MicroEmulator Headless and drives it as a user would. */
final class GameHarness {
    private static boolean started;

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet; on its first run (every test JVM's) answers the sound question "on" and closes the notice. */
    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        soundQuestion();
        MenuTest.choose(24);
        key(MenuTest.FIRE);
    }

    /** Boots and waits for the first run's sound question to take keys. */
    static void soundQuestion() throws Exception {
        boot();
        waitFor("the sound question", 15000, new Condition() {
            public boolean holds() {
                return MainCanvas.phase == 5 && MainCanvas.currentScreen == 0;
            }
        });
        // keys are ignored for a few frames after a screen opens
        frames(10);
    }

    /** Starts the MIDlet once per test JVM and waits for the core canvas's frame loop. */
    static synchronized void boot() throws Exception {
        if (started) {
            return;
        }
        started = true;
        Thread host = new Thread(new Runnable() {
            public void run() {
                try {
                    org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "GloftROLE" });
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        host.setDaemon(true);
        host.start();
        waitFor("the core canvas's frame loop", 30000, new Condition() {
            public boolean holds() {
                return GloftROLE.engine != null && MainCanvas.frameCount > 2;
            }
        });
    }

    static void waitFor(String what, long millis, Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void frames(int n) throws InterruptedException {
        final int target = MainCanvas.frameCount + n;
        waitFor(n + " frames", 20000, new Condition() {
            public boolean holds() {
                return MainCanvas.frameCount >= target;
            }
        });
    }

    static Displayable current() {
        return Display.getDisplay(GloftROLE.midlet).getCurrent();
    }

    /** Presses and releases a key, a few frames apart, as a user would. */
    static void key(int keyCode) throws InterruptedException {
        MainCanvas canvas = GloftROLE.engine;
        canvas.keyPressed(keyCode);
        frames(2);
        canvas.keyReleased(keyCode);
        frames(3);
    }

    /** Touches and releases the screen at (x, y). */
    static void tap(int x, int y) throws InterruptedException {
        MainCanvas canvas = GloftROLE.engine;
        canvas.pointerPressed(x, y);
        frames(1);
        canvas.pointerReleased(x, y);
        frames(3);
    }
}
