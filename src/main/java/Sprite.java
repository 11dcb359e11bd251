import javax.microedition.lcdui.Graphics;

public class Sprite {
    static byte[] charMap = new byte[256];
    static int lineAdvance;
    byte[] frameCounts;
    int[] frameStart;
    byte[] cellIds;
    int cellCount;
    byte[] widths;
    byte[] heights;
    short[][] frames;
    int paletteCount;
    byte[] animFrameCounts;
    int[] animFirstFrame;
    byte[] animFrames;
    Object image;

    void load(byte[] data, int offset) { throw new IllegalStateException("issue 3"); }
    void setCell(int palette, int first, int last, int unused) { throw new IllegalStateException("issue 3"); }
    void paint(Graphics g, int frame, int x, int y, int transform, int zero, int anchor) { throw new IllegalStateException("issue 3"); }
    void paintAnim(Graphics g, int anim, int index, int x, int y, int transform, int zero1, int zero2) { throw new IllegalStateException("issue 3"); }
    int getAnimFrame(int anim, int index) { throw new IllegalStateException("issue 3"); }
    int getAnimLength(int anim) { throw new IllegalStateException("issue 3"); }
    int getFrameWidth(int frame) { throw new IllegalStateException("issue 3"); }
    int getHeight() { throw new IllegalStateException("issue 3"); }
    void setSpacing(int height) { throw new IllegalStateException("issue 3"); }
    void reset() { throw new IllegalStateException("issue 3"); }
    void setPalette(int palette) { throw new IllegalStateException("issue 3"); }
    void drawString(Graphics g, String s, int x, int y, int anchor) { throw new IllegalStateException("issue 3"); }
}
