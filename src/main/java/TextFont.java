import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

public class TextFont {
    static void load(InputStream in) { throw new IllegalStateException("issue 3"); }
    static int lineHeight() { throw new IllegalStateException("issue 3"); }
    static void drawChar(Graphics g, char ch, int x, int y) { throw new IllegalStateException("issue 3"); }
}
