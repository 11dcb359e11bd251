import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menu sprites (/dd11), the fonts (/g0) and /FL12, loaded as the game loads them, drawn into
 * an image and read back.
 */
public class SpriteTest {
    static final int GOLD = 0xEECC77;
    static Sprite font;
    static Image img;
    static Graphics g;

    @BeforeClass
    public static void load() throws Exception {
        GameHarness.start();
        // the game's frames stop touching the shared text and menu state while these tests draw
        MainCanvas.paused = true;
        GameHarness.frames(2);
        if (GameCanvas.fonts == null) {
            GameCanvas.fonts = new Sprite[4];
            GameCanvas.fonts[0] = new Sprite();
        }
        GameCanvas.resetState(3);
        MainCanvas.loadFontData();
        font = GameCanvas.fonts[0];
        if (GameCanvas.menuSprites == null) {
            GameCanvas.menuSprites = new Sprite[21];
        }
        MainCanvas.openResource("/dd11");
        for (int i = 0; i < 4; i++) {
            byte[] entry = MainCanvas.readResource(i);
            if (entry != null) {
                GameCanvas.menuSprites[i] = new Sprite();
                GameCanvas.menuSprites[i].load(entry, 0);
                GameCanvas.menuSprites[i].setCell(0, 0, -1, -1);
                GameCanvas.menuSprites[i].rawData = null;
            }
        }
        MainCanvas.closeResource();
        // sprites other files give; until the boot loads them, frames they lack draw nothing
        Sprite none = GameCanvas.menuSprites[2];
        GameCanvas.menuSprites[4] = GameCanvas.menuSprites[4] == null ? none : GameCanvas.menuSprites[4];
        GameCanvas.iconSprites = GameCanvas.iconSprites == null ? none : GameCanvas.iconSprites;
        GameCanvas.hudSprite = GameCanvas.hudSprite == null ? none : GameCanvas.hudSprite;
        GameCanvas.portraits = GameCanvas.portraits == null ? none : GameCanvas.portraits;
        StringBuilder texts = new StringBuilder();
        for (int k = 0; k < 170; k++) {
            texts.append(k == 1 ? "AB" : k == 2 ? "\u00e9A" : k == 3 ? "ii mm ii" : "Item " + k).append('\0');
        }
        MainCanvas.setTextData(1, texts.toString().getBytes("UTF-8"), null);
        img = Image.createImage(240, 320);
        g = img.getGraphics();
    }

    static void clear() {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }

    static int at(int x, int y) {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    static int advance(char c) {
        return (font.widths[font.frameParts[(Sprite.charMap[c] & 0xFF) << 2] & 0xFF] & 0xFF) + font.frameParts[1] + 2;
    }

    /**
     * A pack's entries, read and skipped whole from a stream that gives a few bytes a call, as a
     * jar's may.
     */
    @Test
    public void packEntriesReadWholeFromAStreamOfShortReads() throws Exception {
        byte[][] whole = new byte[14][];
        MainCanvas.openResource("/t0");
        for (int i = 0; i < 14; i++) {
            whole[i] = MainCanvas.readResource(i);
        }
        MainCanvas.openResource("/t0");
        MainCanvas.resourceStream = new DataInputStream(new FilterInputStream(MainCanvas.resourceStream) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 5));
            }

            public long skip(long n) throws IOException {
                return super.skip(Math.min(n, 5));
            }
        });
        for (int i = 1; i < 14; i += 2) {
            assertArrayEquals("entry " + i, whole[i], MainCanvas.readResource(i));
        }
        MainCanvas.closeResource();
    }

    @Test
    public void framesLandAtTheirOffsetsMirroredOrCentred() {
        Sprite plates = GameCanvas.menuSprites[0];
        clear();
        // frame 3: a 134 x 45 plate from (-82, -3), edged 0xEECC77
        plates.paint(g, 3, 100, 50, 0, 0, 0);
        assertEquals(GOLD, at(18, 47));
        assertEquals(0, at(17, 47));
        assertEquals(0, at(18, 46));
        assertEquals(0x5A4020, at(19, 48));
        assertEquals(GOLD, at(151, 91));
        assertEquals(0, at(152, 91));
        clear();
        // anchor 1 centres the box on x: it starts 67 to the left
        plates.paint(g, 3, 100, 50, 0, 0, 1);
        assertEquals(GOLD, at(33, 47));
        assertEquals(0, at(32, 47));
        clear();
        // the 240 x 320 background is two modules above each other, centred on its anchor
        GameCanvas.menuSprites[3].paint(g, 0, 120, 160, 0, 0, 0);
        assertEquals(0x14202C, at(0, 0));
        assertEquals(0x14202C, at(239, 319));
        plates.paint(g, 9, 100, 200, 0, 0, 0);
        plates.paint(g, -1, 100, 200, 0, 0, 0);
        assertEquals(0x14202C, at(100, 200));
        clear();
        // L's upright is its left column; mirrored, the right one
        font.paint(g, Sprite.charMap['L'], 50, 100, 0, 0, 0);
        font.paint(g, Sprite.charMap['L'], 70, 100, 1, 0, 0);
        assertEquals(GOLD, at(50, 100));
        assertEquals(0, at(54, 100));
        assertEquals(0, at(70, 100));
        assertEquals(GOLD, at(74, 100));
        // a font's animation 0 runs over all its glyphs, and the element wraps at its length
        font.paintAnim(g, 0, Sprite.charMap['L'] + font.getAnimLength(0), 90, 100, 0, 0, 0);
        assertEquals(GOLD, at(90, 100));
        assertEquals(0, at(94, 100));
    }

    @Test
    public void glyphsAdvanceByTheWidthsOfTheFontFile() {
        clear();
        MainCanvas.fontIndex = 0;
        MainCanvas.drawTextAt(g, font, 1, 1, 20, 30, 0, true);
        // A's top row is .###., B's ####.
        assertEquals(0, at(20, 30));
        assertEquals(GOLD, at(21, 30));
        assertEquals(GOLD, at(20, 33));
        int b = 20 + advance('A');
        assertEquals(GOLD, at(b, 30));
        assertEquals(0, at(b - 1, 30));
        clear();
        // a character above 0x7F comes from /FL12 in a 12-pixel cell two pixels higher, then A
        MainCanvas.drawTextAt(g, font, 1, 2, 20, 30, 0, true);
        assertEquals(GOLD, at(26, 29));
        assertEquals(0, at(26, 28));
        int a = 20 + 12 + font.frameParts[1] + 2;
        assertEquals(GOLD, at(a, 33));
        assertEquals(0, at(a - 1, 33));
        clear();
        // the HUD's numbers: anchor 8 ends them at x, anchor 1 centres them
        font.drawString(g, "10", 100, 200, 8);
        assertEquals(GOLD, at(99, 201));
        assertEquals(0, at(100, 201));
        font.drawString(g, "10", 100, 250, 1);
        int w = advance('1') + advance('0') - font.frameParts[1] - 2;
        assertEquals(GOLD, at(100 - (w >> 1) + w - 1, 251));
        assertEquals(0, at(100 - (w >> 1) + w, 251));
    }

    @Test
    public void textWrapsAtTheWidthsOfTheFontFile() {
        int space = (font.widths[0] & 0xFF) + font.frameParts[1];
        int ii = 2 * advance('i');
        int mm = 2 * advance('m');
        assertTrue("narrow and wide glyphs differ", mm > ii);
        // "ii mm ii" in a box as wide as "ii mm": the line takes the space after it, and a box
        // one pixel narrower breaks inside the last word
        int width = ii + space + mm;
        MainCanvas.layoutText(GameCanvas.fonts, font, 1, 3, 0, width, 100, 0);
        assertEquals(5, MainCanvas.lineEnds[0]);
        assertEquals(width + space - font.frameParts[1], MainCanvas.lineWidths[0]);
        assertEquals(ii - font.frameParts[1], MainCanvas.lineWidths[1]);
        MainCanvas.layoutText(GameCanvas.fonts, font, 1, 4, 0, 200, 100, 0);
        MainCanvas.layoutText(GameCanvas.fonts, font, 1, 3, 0, width - 1, 100, 0);
        assertEquals(3, MainCanvas.lineEnds[0]);
    }

    @Test
    public void menusAndDialogsDrawWithTheseSpritesAndFonts() {
        byte[] screens = { 12, 2, 6, 13, 14 };
        for (byte screen : screens) {
            clear();
            MainCanvas.screenGraphics = g;
            MainCanvas.currentScreen = screen;
            MainCanvas.menuItems = MainCanvas.menuDefinitions[screen];
            MainCanvas.selectedItem = 2;
            MainCanvas.confirmTextId = 108;
            if (screen == 12 || screen == 2) {
                MainCanvas.drawMenu(font, g);
                assertEquals("background, screen " + screen, 0x14202C, at(2, 2));
            } else {
                MainCanvas.drawDialog(font, g);
            }
            save("screen" + screen);
            int text = 0;
            for (int i = 0; i < 240 * 320; i++) {
                text += at(i % 240, i / 240) == GOLD ? 1 : 0;
            }
            assertTrue("text drawn, screen " + screen, text > 50);
        }
    }

    /** With -Dshots=DIR, keeps a picture of the image for a person to look at. */
    static void save(String name) {
        String dir = System.getProperty("shots");
        if (dir == null) {
            return;
        }
        try {
            int[] px = new int[240 * 320];
            img.getRGB(px, 0, 240, 0, 0, 240, 320);
            java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(240, 320, 1);
            out.setRGB(0, 0, 240, 320, px, 0, 240);
            javax.imageio.ImageIO.write(out, "png", new java.io.File(dir, name + ".png"));
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
