import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Writes every resource file the game reads into src/main/resources, from the readable sources in
 * this file. Run from the repository root: java tools/ResourcePacks.java
 *
 * A pack is what MainCanvas.openResource/readResource read: one byte holding the number of offsets
 * N, N little-endian 4-byte offsets, then the data; offsets i and i+1 bound entry i.
 */
public class ResourcePacks {
    static final File OUT = new File("src/main/resources");

    public static void main(String[] args) throws IOException {
        OUT.mkdirs();
        sprites();
        menuSprites();
        texts();
        sounds();
        levels();
        levelSprites();
    }

    // ---- sprites, fonts and pictures

    static void sprites() throws IOException {
        // /dd11, read by MainCanvas.updateScreen: entry 0 the menu plates (frames 0-8, drawn by
        // drawMenu), 2 the logo at (120, 60), 3 the menu background at (120, 160); 1 is unread.
        int row = 0xFF3A2A18, rowEdge = 0xFF8A6A30, sel = 0xFF5A4020, selEdge = 0xFFEECC77;
        SpriteWriter plates = new SpriteWriter();
        plates.box(-44, -3, 107, 15, row, rowEdge); // 0 mission row, list 2
        plates.box(-42, -3, 134, 45, sel, selEdge); // 1 selected mission row with its line below, list 2
        plates.box(-53, -3, 107, 15, row, rowEdge); // 2 mission row, list 1
        plates.box(-82, -3, 134, 45, sel, selEdge); // 3 selected mission row, list 1
        plates.box(-63, -3, 126, 15, row, rowEdge); // 4 main-menu item
        plates.box(-63, -3, 126, 15, sel, selEdge); // 5 selected main-menu item
        plates.box(-63, -3, 126, 15, row, rowEdge); // 6 not drawn
        plates.box(-80, -12, 160, 20, row, selEdge); // 7 title plate, list 1
        plates.box(-80, -12, 160, 20, row, selEdge); // 8 title plate, list 2
        SpriteWriter logo = new SpriteWriter();
        logo.box(-80, -30, 160, 60, 0xFF2A3A4A, rowEdge);
        SpriteWriter background = new SpriteWriter();
        background.box(-120, -160, 240, 320, 0xFF14202C, 0);
        new Pack().add(plates.bytes()).add(null).add(logo.bytes()).add(background.bytes()).write("dd11");

        // /g0: entry 1 is fonts[0] (gold; palette 1 light blue for the web link), 3 is fonts[3]
        // (orange titles, twice the size); GameCanvas.resetState loads both. Entry 0 is fonts[1]
        // (black, for the yellow popups) and entry 2 fonts[2] (red), for the boot code to load.
        new Pack().add(font(1, -1, 4, 10, 0xFF000000, 0xFF7A1010))
                .add(font(1, -1, 4, 10, 0xFFEECC77, 0xFF88CCFF))
                .add(font(1, -1, 4, 10, 0xFFFF2020, 0xFFFFFFFF))
                .add(font(2, 0, 8, 18, 0xFFF9A12E, 0xFFFFFFFF)).write("g0");

        fl12();

        // /ex.png, the exit picture: its two buttons are where the exit screen takes taps.
        BufferedImage exit = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = exit.createGraphics();
        g.setColor(new java.awt.Color(0x14202C));
        g.fillRect(0, 0, 240, 320);
        g.setColor(new java.awt.Color(0x5A4020));
        g.fillRect(17, 288, 37, 19);
        g.fillRect(188, 288, 37, 19);
        g.dispose();
        ImageIO.write(exit, "png", new File(OUT, "ex.png"));
    }

    /** Glyphs ' ' to '~' of the sprite fonts, 5 x 8 ('#' set), row 7 for descenders. */
    static final String[] GLYPHS = {
        //       !     "     #     $     %     &     '     (     )     *     +     ,     -     .     /
        "..... ..#.. .#.#. .#.#. ..#.. ##... .##.. ..#.. ...#. .#... ..... ..... ..... ..... ..... .....",
        "..... ..#.. .#.#. .#.#. .#### ##..# #..#. ..#.. ..#.. ..#.. ..#.. ..#.. ..... ..... ..... ....#",
        "..... ..#.. ..... ##### #.#.. ...#. #.#.. ..... .#... ...#. #.#.# ..#.. ..... ..... ..... ...#.",
        "..... ..#.. ..... .#.#. .###. ..#.. .#... ..... .#... ...#. .###. ##### ..... ####. ..... ..#..",
        "..... ..#.. ..... ##### ..#.# .#... #.#.# ..... .#... ...#. #.#.# ..#.. ..... ..... ..... .#...",
        "..... ..... ..... .#.#. ####. #..## #..#. ..... ..#.. ..#.. ..#.. ..#.. .##.. ..... .##.. #....",
        "..... ..#.. ..... .#.#. ..#.. ...## .##.# ..... ...#. .#... ..... ..... ..#.. ..... .##.. .....",
        "..... ..... ..... ..... ..... ..... ..... ..... ..... ..... ..... ..... .#... ..... ..... .....",
        // 0     1     2     3     4     5     6     7     8     9     :     ;     <     =     >     ?
        ".###. ..#.. .###. ##### ...#. ##### ..##. ##### .###. .###. ..... ..... ...#. ..... .#... .###.",
        "#...# .##.. #...# ...#. ..##. #.... .#... ....# #...# #...# .##.. .##.. ..#.. ..... ..#.. #...#",
        "#..## ..#.. ....# ..#.. .#.#. ####. #.... ...#. #...# #...# .##.. .##.. .#... ##### ...#. ....#",
        "#.#.# ..#.. ...#. ...#. #..#. ....# ####. ..#.. .###. .#### ..... ..... #.... ..... ....# ...#.",
        "##..# ..#.. ..#.. ....# ##### ....# #...# .#... #...# ....# .##.. .##.. .#... ##### ...#. ..#..",
        "#...# ..#.. .#... #...# ...#. #...# #...# .#... #...# ...#. .##.. ..#.. ..#.. ..... ..#.. .....",
        ".###. .###. ##### .###. ...#. .###. .###. .#... .###. .##.. ..... .#... ...#. ..... .#... ..#..",
        "..... ..... ..... ..... ..... ..... ..... ..... ..... ..... ..... ..... ..... ..... ..... .....",
        // @     A     B     C     D     E     F     G     H     I     J     K     L     M     N     O
        ".###. .###. ####. .###. ###.. ##### ##### .###. #...# .###. ..### #...# #.... #...# #...# .###.",
        "#...# #...# #...# #...# #..#. #.... #.... #...# #...# ..#.. ...#. #..#. #.... ##.## #...# #...#",
        "....# #...# #...# #.... #...# #.... #.... #.... #...# ..#.. ...#. #.#.. #.... #.#.# ##..# #...#",
        ".##.# ##### ####. #.... #...# ####. ####. #.### ##### ..#.. ...#. ##... #.... #.#.# #.#.# #...#",
        "#.#.# #...# #...# #.... #...# #.... #.... #...# #...# ..#.. ...#. #.#.. #.... #...# #..## #...#",
        "#.#.# #...# #...# #...# #..#. #.... #.... #...# #...# ..#.. #..#. #..#. #.... #...# #...# #...#",
        ".###. #...# ####. .###. ###.. ##### #.... .#### #...# .###. .##.. #...# ##### #...# #...# .###.",
        "..... ..... ..... ..... ..... ..... ..... ..... ..... ..... ..... ..... ..... ..... ..... .....",
        // P     Q     R     S     T     U     V     W     X     Y     Z     [     \\     ]     ^     _
        "####. .###. ####. .#### ##### #...# #...# #...# #...# #...# ##### .###. ..... .###. ..#.. .....",
        "#...# #...# #...# #.... ..#.. #...# #...# #...# #...# #...# ....# .#... #.... ...#. .#.#. .....",
        "#...# #...# #...# #.... ..#.. #...# #...# #...# .#.#. .#.#. ...#. .#... .#... ...#. #...# .....",
        "####. #...# ####. .###. ..#.. #...# #...# #.#.# ..#.. ..#.. ..#.. .#... ..#.. ...#. ..... .....",
        "#.... #.#.# #.#.. ....# ..#.. #...# #...# #.#.# .#.#. ..#.. .#... .#... ...#. ...#. ..... .....",
        "#.... #..#. #..#. ....# ..#.. #...# .#.#. #.#.# #...# ..#.. #.... .#... ....# ...#. ..... .....",
        "#.... .##.# #...# ####. ..#.. .###. ..#.. .#.#. #...# ..#.. ##### .###. ..... .###. ..... .....",
        "..... ..... ..... ..... ..... ..... ..... ..... ..... ..... ..... ..... ..... ..... ..... #####",
        // `     a     b     c     d     e     f     g     h     i     j     k     l     m     n     o
        ".#... ..... #.... ..... ....# ..... ..##. ..... #.... ..#.. ...#. #.... .##.. ..... ..... .....",
        "..#.. ..... #.... ..... ....# ..... .#..# ..... #.... ..... ..... #.... ..#.. ..... ..... .....",
        "..... .###. #.##. .###. .##.# .###. .#... .#### #.##. .##.. ..##. #..#. ..#.. ##.#. #.##. .###.",
        "..... ....# ##..# #.... #..## #...# ###.. #...# ##..# ..#.. ...#. #.#.. ..#.. #.#.# ##..# #...#",
        "..... .#### #...# #.... #...# ##### .#... #...# #...# ..#.. ...#. ##... ..#.. #.#.# #...# #...#",
        "..... #...# #...# #...# #...# #.... .#... .#### #...# ..#.. ...#. #.#.. ..#.. #...# #...# #...#",
        "..... .#### ####. .###. .#### .###. .#... ....# #...# .###. #..#. #..#. .###. #...# #...# .###.",
        "..... ..... ..... ..... ..... ..... ..... .###. ..... ..... .##.. ..... ..... ..... ..... .....",
        // p     q     r     s     t     u     v     w     x     y     z     {     |     }     ~
        "..... ..... ..... ..... .#... ..... ..... ..... ..... ..... ..... ...#. ..#.. .#... .....",
        "..... ..... ..... ..... .#... ..... ..... ..... ..... ..... ..... ..#.. ..#.. ..#.. .....",
        "####. .#### #.##. .#### ###.. #...# #...# #...# #...# #...# ##### ..#.. ..#.. ..#.. .#...",
        "#...# #...# ##..# #.... .#... #...# #...# #...# .#.#. #...# ...#. .#... ..#.. ...#. #.#.#",
        "#...# #...# #.... .###. .#... #...# #...# #.#.# ..#.. #...# ..#.. ..#.. ..#.. ..#.. ...#.",
        "####. .#### #.... ....# .#..# #..## .#.#. #.#.# .#.#. .#### .#... ..#.. ..#.. ..#.. .....",
        "#.... ....# #.... ####. ..##. .##.# ..#.. .#.#. #...# ....# ##### ...#. ..#.. .#... .....",
        "#.... ....# ..... ..... ..... ..... ..... ..... ..... .###. ..... ..... ..... ..... .....",
    };

    /** The copyright sign, glyph 95 (Sprite.charMap[169]). */
    static final String[] COPYRIGHT = {
        "..###..", ".#...#.", "#..##.#", "#.#...#", "#..##.#", ".#...#.", "..###..", ".......",
    };

    /** Row r of the glyph for character c, ' ' to '~'. */
    static String glyphRow(char c, int r) {
        int i = c - 32;
        return GLYPHS[i / 16 * 8 + r].substring(i % 16 * 6, i % 16 * 6 + 5);
    }

    /**
     * A font sprite (see Sprite): frame f is glyph f with module f, frame 0 the space (space wide,
     * rowHeight high, part dx = tracking), animation 0 every frame; glyph widths are the glyphs'
     * set columns. One palette per colour.
     */
    static byte[] font(int scale, int tracking, int space, int rowHeight, int... colours) {
        SpriteWriter s = new SpriteWriter();
        int[] frames = new int[96];
        s.frame(0, 0, s.module(space, rowHeight, new int[space * rowHeight]), tracking, 0, 0);
        for (int f = 1; f < 96; f++) {
            String[] rows = new String[8];
            for (int r = 0; r < 8; r++) {
                rows[r] = f < 95 ? glyphRow((char) (32 + f), r) : COPYRIGHT[r];
            }
            int left = rows[0].length(), right = -1;
            for (String r : rows) {
                left = Math.min(left, r.indexOf('#') < 0 ? left : r.indexOf('#'));
                right = Math.max(right, r.lastIndexOf('#'));
            }
            int w = (right - left + 1) * scale, h = 8 * scale;
            int[] argb = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    argb[y * w + x] = rows[y / scale].charAt(left + x / scale) == '#' ? colours[0] : 0;
                }
            }
            frames[f] = s.frame(0, 0, s.module(w, h, argb), 0, 0, 0);
        }
        s.anim(frames);
        for (int k = 1; k < colours.length; k++) {
            s.palette(colours[0], colours[k]);
        }
        return s.bytes();
    }

    /**
     * /FL12, read by TextFont.load (big-endian): u16 count, u8 cell width, u8 cell height, s8 line
     * gap, the character codes ascending, then one 1-bit bitmap per character (rows top-down, first
     * pixel in the top bit). A 12 x 12 cell; row 2 is the top of a capital, as text draws these
     * two pixels above its sprite glyphs.
     */
    static void fl12() throws IOException {
        String[] acute = { "...#.", "..#.." }, grave = { ".#...", "..#.." }, circ = { "..#..", ".#.#." },
                uml = { ".#.#.", "....." }, tilde = { ".##.#", "#..#." };
        // each entry: the character, its base letter, its mark (/ acute, \\ grave, ^ circumflex,
        // : diaeresis, ~ tilde, , cedilla)
        String[] accented = { "\u00c1A/", "\u00c0A\\", "\u00c2A^", "\u00c4A:", "\u00c7C,", "\u00c9E/",
                "\u00c8E\\", "\u00caE^", "\u00cbE:", "\u00cdI/", "\u00ccI\\", "\u00ceI^", "\u00cfI:",
                "\u00d1N~", "\u00d3O/", "\u00d2O\\", "\u00d4O^", "\u00d6O:", "\u00d5O~", "\u00daU/",
                "\u00d9U\\", "\u00dbU^", "\u00dcU:", "\u00e1a/", "\u00e0a\\", "\u00e2a^", "\u00e4a:",
                "\u00e3a~", "\u00e7c,", "\u00e9e/", "\u00e8e\\", "\u00eae^", "\u00ebe:", "\u00edi/",
                "\u00eci\\", "\u00eei^", "\u00efi:", "\u00f1n~", "\u00f3o/", "\u00f2o\\", "\u00f4o^",
                "\u00f6o:", "\u00f5o~", "\u00fau/", "\u00f9u\\", "\u00fbu^", "\u00fcu:" };
        Map<Character, boolean[][]> cells = new java.util.TreeMap<>();
        for (String e : accented) {
            char base = e.charAt(1), mark = e.charAt(2);
            boolean[][] cell = new boolean[12][12];
            int top = 8;
            for (int r = 0; r < 8; r++) {
                // i takes its accent without its dot
                String row = base == 'i' && r < 2 ? "....." : glyphRow(base, r);
                for (int x = 0; x < 5; x++) {
                    if (row.charAt(x) == '#') {
                        cell[2 + r][3 + x] = true;
                        top = Math.min(top, r);
                    }
                }
            }
            String[] accent = mark == '/' ? acute : mark == '\\' ? grave : mark == '^' ? circ : mark == ':' ? uml
                    : mark == '~' ? tilde : new String[] { "..#..", ".##.." };
            int ay = mark == ',' ? 9 : Math.max(0, top - 1);
            for (int r = 0; r < 2; r++) {
                for (int x = 0; x < 5; x++) {
                    cell[ay + r][3 + x] |= accent[r].charAt(x) == '#';
                }
            }
            cells.put(e.charAt(0), cell);
        }
        String[] sharpS = { ".##..", "#..#.", "#..#.", "#.##.", "#...#", "#...#", "#.##.", "#...." };
        cells.put('\u00df', picture(sharpS, 3));
        cells.put('\u00a9', picture(COPYRIGHT, 2));
        String[] bang = new String[8], query = new String[8];
        for (int r = 0; r < 7; r++) {
            // the inverted marks are ! and ? turned upside down
            bang[r] = new StringBuilder(glyphRow('!', 6 - r)).reverse().toString();
            query[r] = new StringBuilder(glyphRow('?', 6 - r)).reverse().toString();
        }
        bang[7] = query[7] = ".....";
        cells.put('\u00a1', picture(bang, 3));
        cells.put('\u00bf', picture(query, 3));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(cells.size());
        out.writeByte(12);
        out.writeByte(12);
        out.writeByte(1);
        for (char c : cells.keySet()) {
            out.writeShort(c);
        }
        for (boolean[][] cell : cells.values()) {
            byte[] bits = new byte[18];
            for (int i = 0; i < 144; i++) {
                if (cell[i / 12][i % 12]) {
                    bits[i >> 3] |= 0x80 >> (i & 7);
                }
            }
            out.write(bits);
        }
        save("FL12", bytes.toByteArray());
    }

    /** A 12 x 12 cell holding rows ('#' set) from row 2, column x. */
    static boolean[][] picture(String[] rows, int x) {
        boolean[][] cell = new boolean[12][12];
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length(); c++) {
                cell[2 + r][x + c] = rows[r].charAt(c) == '#';
            }
        }
        return cell;
    }

    // ---- sprites the menus, dialogs and HUD draw

    /**
     * /m0, loaded at boot by GameCanvas.loadMenuSprites: 0 iconSprites, 1 bossSprite, 2 activeLayer,
     * 3 bulletSprites[4], 4 cameraData (the menus' backdrop of confirmations; a level may bring its
     * own). Each frame is drawn at the position its comment gives, its box placed from that anchor.
     */
    static void menuSprites() throws IOException {
        new Pack().add(iconSprite()).add(hudSprite()).add(panelSprite()).add(barSprite()).add(backdropSprite())
                .write("m0");
    }

    static final int UI_GOLD = 0xFFEECC77, UI_PLATE = 0xFF5A4020, UI_DARK = 0xFF14202C, UI_RED = 0xFFCC3030,
            UI_GREEN = 0xFF30AA40, UI_BLUE = 0xFF3070CC, UI_WHITE = 0xFFFFFFFF;

    /** Frames first to last as small transparent placeholders, so that later frames keep their numbers. */
    static void blanks(SpriteWriter s, int last) {
        while (s.frames.size() <= last) {
            s.box(0, 0, 2, 2, 0, 0);
        }
    }

    /** iconSprites: arrows, soft keys, HUD and popup icons; animations 0-30 of 8 frames on the map. */
    static byte[] iconSprite() {
        SpriteWriter s = new SpriteWriter();
        s.box(0, 0, 14, 10, UI_GOLD, 0); // 0 up arrow (lists, HUD at 120, 3)
        s.box(-10, -7, 10, 14, UI_GOLD, 0); // 1 right edge arrow at (215, 160)
        s.box(0, 0, 14, 10, UI_GOLD, 0); // 2 down arrow
        s.box(0, -7, 10, 14, UI_GOLD, 0); // 3 left edge arrow at (5, 160)
        s.box(0, 0, 32, 32, 0, UI_GOLD); // 4 tile cursor
        s.box(0, 0, 32, 32, 0, UI_RED); // 5 target cursor
        s.box(12, 12, 8, 8, UI_WHITE, 0); // 6 one-shot mark on a tile
        s.box(0, 0, 8, 8, 0, UI_GOLD); // 7 structure corner
        s.box(0, 0, 10, 10, UI_WHITE, UI_GOLD); // 8 talking
        s.box(13, -8, 6, 6, UI_GOLD, 0); // 9 unassigned unit mark
        s.box(0, 0, 12, 10, 0, UI_WHITE); // 10 minimap view
        blanks(s, 45);
        s.box(-16, -16, 32, 32, UI_PLATE, UI_GOLD); // 46 wait icon at (120, 160)
        blanks(s, 53);
        s.box(0, 0, 16, 16, UI_PLATE, UI_GOLD); // 54 timer at (200, 5)
        blanks(s, 58);
        s.box(0, 0, 10, 6, UI_GOLD, 0); // 59 dialog "more"
        blanks(s, 67);
        for (int c : new int[] { UI_GREEN, UI_BLUE, UI_RED, UI_WHITE, UI_GOLD }) {
            s.box(-4, 0, 8, 8, c, 0); // 68-72 hero status icons
        }
        s.box(0, -16, 10, 10, UI_GOLD, 0); // 73 gold, at (72, 320)
        blanks(s, 90);
        s.box(0, 0, 20, 20, UI_PLATE, UI_GOLD); // 91 speaker
        blanks(s, 135);
        for (int i = 0; i < 4; i++) {
            s.box(0, 0, 6, 6, UI_GOLD, 0); // 136-139 popup corners
        }
        s.box(0, 0, 8, 8, UI_GOLD, 0); // 140 popup more
        s.box(0, 0, 8, 8, UI_GREEN, 0); // 141 popup done
        blanks(s, 145);
        s.box(-4, -8, 8, 8, UI_GOLD, 0); // 146 label mark above a unit
        s.box(0, -15, 14, 14, UI_PLATE, UI_GOLD); // 147 menu soft key at (3, 318)
        s.box(0, -15, 14, 14, UI_GREEN, UI_GOLD); // 148 select soft key at (1, 318) or (224, 318)
        s.box(0, -15, 14, 14, UI_RED, UI_GOLD); // 149 back soft key
        blanks(s, 152);
        s.box(0, 0, 8, 8, UI_GREEN, 0); // 153 class cell marks
        s.box(0, 0, 8, 8, UI_RED, 0); // 154
        for (int a = 0; a <= 30; a++) {
            int f = a == 22 ? 8 : a >= 10 && a <= 13 ? 7 : a == 23 || a == 24 ? 9 : a == 29 || a == 30 ? 10
                    : a == 7 || a == 14 || a == 16 || a == 19 || a == 27 ? 6 : a == 2 ? 5 : 4;
            s.anim(f, f, f, f, f, f, f, f);
        }
        return s.bytes();
    }

    /** bossSprite: the HUD, the order panel, the class cells and the borders of dialogs. */
    static byte[] hudSprite() {
        SpriteWriter s = new SpriteWriter();
        s.box(0, 0, 48, 22, UI_DARK, UI_GOLD); // 0 HUD header at (0, 0)
        s.box(-120, -22, 240, 22, UI_DARK, UI_GOLD); // 1 bottom bar at (120, 320)
        blanks(s, 2);
        s.box(-60, -60, 60, 38, UI_DARK, UI_GOLD); // 3 order panel at (240, 320)
        s.box(2, -62, 60, 60, 0, UI_GOLD); // 4 minimap frame at (175, 320)
        s.box(-8, -8, 8, 8, UI_RED, 0); // 5 alarm light on, at (236, 279)
        s.box(-8, -8, 8, 8, UI_PLATE, 0); // 6 alarm light off
        s.box(0, 0, 24, 22, UI_DARK, UI_GOLD); // 7 class cell
        s.box(16, 2, 6, 6, UI_GREEN, 0); // 8-10 research marks on a cell
        s.box(16, 2, 6, 6, UI_BLUE, 0);
        s.box(16, 2, 6, 6, UI_WHITE, 0);
        s.box(0, 0, 24, 22, UI_PLATE, UI_GOLD); // 11-14 class cells
        s.box(0, 0, 24, 22, UI_PLATE, UI_WHITE);
        s.box(0, 0, 24, 22, UI_DARK, UI_PLATE);
        s.box(0, 0, 24, 22, UI_PLATE, UI_GOLD);
        s.box(0, 0, 48, 22, UI_PLATE, UI_GOLD); // 15 HUD header, highlighted
        s.box(-60, 0, 120, 3, UI_GOLD, 0); // 16 title ornament at (120, y)
        blanks(s, 17);
        s.box(-120, -2, 240, 3, UI_GOLD, 0); // 18 top border of a box at (120, y)
        s.box(-120, -2, 240, 3, UI_GOLD, 0); // 19 bottom border
        blanks(s, 29);
        s.box(0, 0, 240, 44, UI_DARK, UI_GOLD); // 30 dialog panel at (0, y)
        blanks(s, 31);
        s.box(-120, 0, 240, 4, UI_GOLD, 0); // 32 top of a dialog at (120, y)
        blanks(s, 35);
        s.box(0, 20, 48, 2, UI_GOLD, 0); // 36 HUD header line
        return s.bytes();
    }

    /** activeLayer: 0 the full panel at (120, 160), 1 and 2 the credits' lower and upper borders. */
    static byte[] panelSprite() {
        SpriteWriter s = new SpriteWriter();
        s.box(-120, -160, 240, 320, 0xFF202A34, UI_GOLD);
        s.box(-120, 0, 240, 3, UI_GOLD, 0);
        s.box(-120, -3, 240, 3, UI_GOLD, 0);
        return s.bytes();
    }

    /** bulletSprites[4]: frame 2, drawn at the middle of a dialog's selection bar, caps its two ends. */
    static byte[] barSprite() {
        SpriteWriter s = new SpriteWriter();
        blanks(s, 1);
        int cap = s.rect(4, 12, UI_GOLD, 0);
        s.frame(0, 0, cap, -109, -6, 0, cap, 105, -6, 0);
        return s.bytes();
    }

    /** cameraData: 0 the full-screen backdrop at (120, 160), 1-18 hero portraits and class icons. */
    static byte[] backdropSprite() {
        SpriteWriter s = new SpriteWriter();
        int half = s.rect(240, 160, 0xFF101820, 0);
        s.frame(-120, -80, half, 0, -80, 0, half, 0, 80, 0);
        for (int f = 1; f <= 18; f++) {
            s.box(2, 2, 20, 18, UI_BLUE, UI_GOLD);
        }
        return s.bytes();
    }

    // ---- texts

    /**
     * /t0: seven text slots as MainCanvas.loadScreenAssets reads them, each a pair of entries
     * (the zero-ended UTF-8 strings, then a u16 count and the u16 end of each string): entries
     * 0-1 slot 0, 2-3 slot 1, 4-5 slot 4, 6-7 slot 2, 8-9 slot 5, 10-11 slot 6, 12-13 slot 3.
     */
    static void texts() throws IOException {
        Pack pack = new Pack();
        for (String[] slot : new String[][] { helpTexts(), menuTexts(), { "Briefing" }, gameTexts(), { "Names" },
                { "Notes" }, creditTexts() }) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            ByteArrayOutputStream ends = new ByteArrayOutputStream();
            ends.write(slot.length);
            ends.write(slot.length >> 8);
            for (String s : slot) {
                text.write(s.getBytes("UTF-8"));
                text.write(0);
                ends.write(text.size());
                ends.write(text.size() >> 8);
            }
            pack.add(text.toByteArray()).add(ends.toByteArray());
        }
        pack.write("t0");
    }

    /** Slot 1, the menu words: entry k is the text of menu item or title k (classes-data.md section 6). */
    static String[] menuTexts() {
        String[] t = new String[111];
        for (int i = 0; i < t.length; i++) {
            t[i] = "Text " + i;
        }
        t[0] = "Main menu";
        t[4] = "Options";
        t[5] = "Credits";
        t[17] = "Enable sound?";
        t[18] = "Language";
        t[19] = "Menu";
        t[24] = "Yes";
        t[25] = "No";
        String[] languages = { "English", "Portuguese", "German", "Italian", "Spanish", "Brazilian", "French" };
        for (int i = 0; i < languages.length; i++) {
            t[26 + i] = languages[i];
        }
        t[33] = "Not available.";
        t[34] = "Select";
        t[35] = "Back";
        t[36] = "New game";
        t[37] = "Continue";
        t[38] = "Campaign 1";
        t[39] = "Campaign 2";
        t[40] = "Resume";
        for (int i = 0; i < 10; i++) {
            t[41 + i] = "Mission " + (i + 1);
            t[88 + i] = "Campaign 1, part " + (i + 1);
            t[98 + i] = "Campaign 2, part " + (i + 1);
        }
        t[51] = "Exit";
        t[52] = "Objectives";
        t[54] = "Quit mission";
        t[55] = "Restart";
        t[58] = "Loading";
        t[59] = "Sound: on";
        t[60] = "Sound: off";
        t[61] = "Follow";
        t[62] = "Follow hero: on";
        t[63] = "Follow hero: off";
        t[64] = "Help";
        t[67] = "Controls";
        t[68] = "Rules";
        t[69] = "Archive";
        for (int i = 0; i < 9; i++) {
            t[70 + i] = "Record " + (i + 1);
        }
        t[80] = "Web site";
        t[81] = "Voices";
        t[82] = "Voices: always";
        t[83] = "Voices: some";
        t[84] = "Voices: never";
        t[85] = "Next mission";
        t[86] = "Retry";
        t[87] = "Main menu";
        t[108] = "Start a new game? All progress will be lost.";
        t[109] = "Leave the mission?";
        t[110] = "Exit the game?";
        return t;
    }

    /**
     * Slot 0, the help pages phase 12 shows: entry k (0-8) for archive record k, 65 and 66 for the
     * two pages of the help menu.
     */
    static String[] helpTexts() {
        String[] t = new String[67];
        for (int i = 0; i < t.length; i++) {
            t[i] = "";
        }
        for (int i = 0; i < 9; i++) {
            t[i] = "Record " + (i + 1) + ". This record is unlocked as the campaigns go on.";
        }
        t[65] = "Keys\n"
                + "2, 4, 6, 8 or the arrow keys move the cursor over the map.\n"
                + "5 or the centre key selects the unit under the cursor. "
                + "Press it again on open ground to send the unit there, "
                + "or on an enemy to attack it.\n"
                + "0 gives the selected hero's special order.\n"
                + "* shows the mission objectives.\n"
                + "# shows the whole map.\n"
                + "The left soft key opens the game menu.\n"
                + "The right soft key picks the next hero.\n"
                + "Touch\n"
                + "Touch a unit to select it and touch the map to give it an order. "
                + "The corners at the bottom of the screen act as the soft keys.\n"
                + "Menus\n"
                + "In every menu, 2 and 8 move between the items and 5 chooses one. "
                + "The right soft key goes back. "
                + "In the options, 4 and 6 also change the item under the cursor.\n"
                + "In the mission lists, 6 opens the second campaign once it is open "
                + "and 4 comes back to the first.";
        t[66] = "Missions\n"
                + "Each mission has its own objectives. Press * at any time to read them again.\n"
                + "Units and buildings\n"
                + "Gold buys new units in your buildings. Buildings that are lost cannot train units. "
                + "Heroes grow stronger as they fight.\n"
                + "Winning and losing\n"
                + "Reach every objective to win the mission and open the next one in the campaign. "
                + "When all your units are lost, the mission is lost; you may then try it again.\n"
                + "Progress\n"
                + "The missions you have opened and the options are kept on the phone. "
                + "Continue in the main menu goes back to the missions; "
                + "New game starts both campaigns again from the first mission.\n"
                + "Archive\n"
                + "Each won mission may open a record in the archive, which the help menu "
                + "and the game menu both show.";
        return t;
    }

    /** Slot 2, the in-game messages: 2 above a hero, 10 and 11 the mission end, 165 the empty archive. */
    static String[] gameTexts() {
        String[] t = new String[166];
        for (int i = 0; i < t.length; i++) {
            t[i] = "Message " + i;
        }
        t[2] = "Hero";
        t[10] = "Victory";
        t[11] = "Defeat";
        t[165] = "No records yet. Win missions to unlock them.";
        return t;
    }

    /** Slot 3, the credits: pairs of a heading and its lines. */
    static String[] creditTexts() {
        return new String[] {
                "Game design", "The design team",
                "Programming", "The programming team",
                "Art", "Placeholder pictures",
                "Sound", "Placeholder music",
                "Thanks", "Thank you\nfor playing" };
    }

    // ---- levels

    static void levels() throws IOException {
    }

    // ---- sprites a level draws

    static void levelSprites() throws IOException {
    }

    // ---- sounds

    /** /dd8: entry k is sound k (0-18), a one-note MIDI file as a placeholder. */
    static void sounds() throws IOException {
        Pack pack = new Pack();
        for (int k = 0; k < 19; k++) {
            pack.add(midi(60 + k));
        }
        pack.write("dd8");
    }

    /** A format-0 MIDI file of one quarter note. */
    static byte[] midi(int note) {
        byte[] track = { 0, (byte) 0x90, (byte) note, 64, 96, (byte) 0x80, (byte) note, 0, 0, (byte) 0xFF, 0x2F, 0 };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('M'); out.write('T'); out.write('h'); out.write('d');
        out.write(new byte[] { 0, 0, 0, 6, 0, 0, 0, 1, 0, 96 }, 0, 10);
        out.write('M'); out.write('T'); out.write('r'); out.write('k');
        out.write(new byte[] { 0, 0, 0, (byte) track.length }, 0, 4);
        out.write(track, 0, track.length);
        return out.toByteArray();
    }

    // ---- shared writers

    /** A resource pack under construction. */
    static final class Pack {
        final List<byte[]> entries = new ArrayList<byte[]>();

        Pack add(byte[] entry) {
            entries.add(entry == null ? new byte[0] : entry);
            return this;
        }

        void write(String name) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(entries.size() + 1);
            int offset = 0;
            writeInt(out, offset);
            for (byte[] e : entries) {
                offset += e.length;
                writeInt(out, offset);
            }
            for (byte[] e : entries) {
                out.write(e);
            }
            save(name, out.toByteArray());
        }
    }

    /**
     * A sprite blob in the layout Sprite.load reads (see the comment at the top of Sprite.java).
     * Colours are ARGB: 0xFFRRGGBB is opaque, 0 transparent; palette 0 collects the colours the
     * modules use (at most 256). At most 256 modules; animations hold frames 0 to 255.
     *   int m = s.rect(w, h, fill, border)       a flat module with a 1-pixel border (border 0: none);
     *                                            the same rect again gives the same module
     *   int m = s.module(w, h, argb)             a module from pixels, row by row (w, h up to 255)
     *   int f = s.frame(x, y, m, dx, dy, flags, ...)
     *                                            a frame: its origin from the anchor, then parts
     *                                            (module, dx, dy in -128..127, flags 1 mirror, 2 flip)
     *   int f = s.box(x, y, w, h, fill, border)  a frame of one flat rectangle, top-left (x, y) from
     *                                            the anchor; larger than 255 it is cut in pieces
     *   int a = s.anim(f0, f1, ...)              an animation of those frames
     *   s.palette(from, to, ...)                 another palette: palette 0 with these colours swapped
     *   byte[] blob = s.bytes()                  for Pack.add
     */
    static final class SpriteWriter {
        final List<int[]> modules = new ArrayList<int[]>(); // {w, h, argb...}
        final List<int[]> frames = new ArrayList<int[]>(); // {x, y, module, dx, dy, flags, ...}
        final List<int[]> anims = new ArrayList<int[]>();
        final List<int[]> swaps = new ArrayList<int[]>();
        final Map<String, Integer> rects = new LinkedHashMap<String, Integer>();

        int module(int w, int h, int[] argb) {
            if (w > 255 || h > 255 || argb.length != w * h) {
                throw new IllegalArgumentException("module " + w + "x" + h);
            }
            for (int c : argb) {
                if (c != 0 && c >>> 24 == 0) {
                    throw new IllegalArgumentException("colour without alpha: " + Integer.toHexString(c));
                }
            }
            int[] m = new int[2 + w * h];
            m[0] = w;
            m[1] = h;
            System.arraycopy(argb, 0, m, 2, w * h);
            modules.add(m);
            return modules.size() - 1;
        }

        int rect(int w, int h, int fill, int border) {
            String key = w + "x" + h + ":" + fill + ":" + border;
            if (!rects.containsKey(key)) {
                rects.put(key, module(w, h, rectPixels(w, h, fill, border)));
            }
            return rects.get(key);
        }

        int frame(int x, int y, int... parts) {
            for (int i = 0; i < parts.length; i += 4) {
                if (parts[i + 1] < -128 || parts[i + 1] > 127 || parts[i + 2] < -128 || parts[i + 2] > 127) {
                    throw new IllegalArgumentException("part offset " + parts[i + 1] + "," + parts[i + 2]);
                }
            }
            int[] f = new int[2 + parts.length];
            f[0] = x;
            f[1] = y;
            System.arraycopy(parts, 0, f, 2, parts.length);
            frames.add(f);
            return frames.size() - 1;
        }

        int box(int x, int y, int w, int h, int fill, int border) {
            if (w <= 255 && h <= 255) {
                return frame(x, y, rect(w, h, fill, border), 0, 0, 0);
            }
            int[] all = rectPixels(w, h, fill, border);
            int cols = (w + 254) / 255, rows = (h + 254) / 255;
            int pw = (w + cols - 1) / cols, ph = (h + rows - 1) / rows;
            // the origin sits mid-way so that the pieces' offsets fit in a byte
            int ox = x + (cols - 1) * pw / 2, oy = y + (rows - 1) * ph / 2;
            int[] parts = new int[cols * rows * 4];
            for (int r = 0, k = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++, k += 4) {
                    int cw = Math.min(pw, w - c * pw), ch = Math.min(ph, h - r * ph);
                    int[] piece = new int[cw * ch];
                    for (int j = 0; j < ch; j++) {
                        System.arraycopy(all, (r * ph + j) * w + c * pw, piece, j * cw, cw);
                    }
                    parts[k] = module(cw, ch, piece);
                    parts[k + 1] = x + c * pw - ox;
                    parts[k + 2] = y + r * ph - oy;
                }
            }
            return frame(ox, oy, parts);
        }

        int anim(int... frameIds) {
            for (int f : frameIds) {
                if (f < 0 || f > 255) {
                    throw new IllegalArgumentException("animation frame " + f);
                }
            }
            anims.add(frameIds);
            return anims.size() - 1;
        }

        void palette(int... fromTo) {
            swaps.add(fromTo);
        }

        static int[] rectPixels(int w, int h, int fill, int border) {
            int[] argb = new int[w * h];
            for (int i = 0; i < argb.length; i++) {
                int x = i % w, y = i / w;
                argb[i] = border != 0 && (x == 0 || y == 0 || x == w - 1 || y == h - 1) ? border : fill;
            }
            return argb;
        }

        byte[] bytes() {
            Map<Integer, Integer> colours = new LinkedHashMap<Integer, Integer>();
            colours.put(0, 0);
            for (int[] m : modules) {
                for (int i = 2; i < m.length; i++) {
                    if (!colours.containsKey(m[i])) {
                        colours.put(m[i], colours.size());
                    }
                }
            }
            if (colours.size() > 256 || modules.size() > 256) {
                throw new IllegalStateException(colours.size() + " colours, " + modules.size() + " modules");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeShort(out, modules.size());
            for (int[] m : modules) {
                out.write(m[0]);
                out.write(m[1]);
            }
            writeShort(out, frames.size());
            for (int[] f : frames) {
                out.write((f.length - 2) / 4);
                writeShort(out, f[0]);
                writeShort(out, f[1]);
            }
            for (int[] f : frames) {
                for (int i = 2; i < f.length; i++) {
                    out.write(f[i]);
                }
            }
            writeShort(out, anims.size());
            for (int[] a : anims) {
                out.write(a.length);
            }
            for (int[] a : anims) {
                for (int f : a) {
                    out.write(new byte[] { (byte) f, 0, 0, 0, 0 }, 0, 5);
                }
            }
            out.write(1 + swaps.size());
            out.write(colours.size() & 0xFF);
            for (int k = 0; k <= swaps.size(); k++) {
                for (int c : colours.keySet()) {
                    int[] swap = k == 0 ? new int[0] : swaps.get(k - 1);
                    for (int i = 0; i < swap.length; i += 2) {
                        if (swap[i] == c) {
                            c = swap[i + 1];
                            break;
                        }
                    }
                    writeInt(out, c);
                }
            }
            for (int[] m : modules) {
                for (int i = 2; i < m.length; i++) {
                    out.write(colours.get(m[i]));
                }
            }
            return out.toByteArray();
        }
    }

    static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }

    static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    static void save(String name, byte[] data) throws IOException {
        FileOutputStream f = new FileOutputStream(new File(OUT, name));
        f.write(data);
        f.close();
    }
}
