import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftROLE extends MIDlet {

    static MainCanvas engine;
    static GloftROLE midlet;
    public static int startCount = 0;

    // The first start creates the engine; later starts resume the existing one.
    public void startApp() {
        if (startCount == 0) {
            new GameCanvas(this).startThread();
            // Counted after the thread starts, so later platform startApp calls resume instead of
            // building a second engine.
            startCount++;
        }
        else
            resumeEngine();
    }
    public void pauseApp() {
        // Only the display is suspended; engine stays set for the next resume. Before the splash
        // hands over there is no engine, so nothing is left paused for a resume to find.
        if (engine != null)
            GameCanvas.pause();
    }
    public void destroyApp(boolean unconditional) {
        engine = null;
        notifyDestroyed();
    }
    public void initDisplayAndEngine() {
        midlet = this;
        Display.getDisplay(this);
        engine = new MainCanvas();
    }
    public void resumeEngine() {
        GameCanvas.resume();
    }
    public void initialize() {
        initDisplayAndEngine();
    }
    public void resume() {
        resumeEngine();
    }
}
