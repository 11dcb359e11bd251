import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menu sprites and fonts as the game loads them, drawn into an image and read back. */
public class SpriteTest {
    static Sprite plates;
    static Sprite font;

    @BeforeClass
    public static void load() throws Exception {
        GameHarness.start();
        MainCanvas.openResource("/dd11");
        plates = new Sprite();
        plates.load(MainCanvas.readResource(0), 0);
        plates.setCell(0, 0, -1, -1);
        plates.image = null;
        MainCanvas.openResource("/g0");
        font = new Sprite();
        font.load(MainCanvas.readResource(1), 0);
        font.setCell(1, 0, -1, -1);
        font.image = null;
        MainCanvas.closeResource();
    }

    static Image blank() {
        Image img = Image.createImage(240, 320);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        return img;
    }

    static int at(Image img, int x, int y) {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    @Test
    public void framesLandAtTheirOffsetsAndCentreOnAnchorOne() {
        Image img = blank();
        Graphics g = img.getGraphics();
        // frame 3: 134 x 45 from (-82, -3), border 0x8A6A30 ... selected plate border 0xEECC77
        plates.paint(g, 3, 100, 50, 0, 0, 0);
        assertEquals(0xEECC77, at(img, 18, 47));
        assertEquals(0, at(img, 17, 47));
        assertEquals(0, at(img, 18, 46));
        assertEquals(0x5A4020, at(img, 19, 48));
        assertEquals(0xEECC77, at(img, 151, 91));
        assertEquals(0, at(img, 152, 91));
        img = blank();
        g = img.getGraphics();
        plates.paint(g, 3, 100, 50, 0, 0, 1);
        assertEquals(0xEECC77, at(img, 33, 47));
        assertEquals(0, at(img, 32, 47));
        plates.paint(g, 9, 100, 200, 0, 0, 0);
        plates.paint(g, -1, 100, 200, 0, 0, 0);
    }
}
