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
        // /dd11, read by MainCanvas.updateUnloadMission: entry 0 the menu plates (frames 0-8, drawn by
        // drawMenu), 2 the logo at (120, 60), 3 the menu background at (120, 160); 1 is unread.
        int row = 0xFF3A2A18, rowEdge = 0xFF8A6A30, sel = UI_PLATE, selEdge = UI_GOLD;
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
        background.box(-120, -160, 240, 320, UI_DARK, 0);
        new Pack().add(plates.bytes()).add(null).add(logo.bytes()).add(background.bytes()).write("dd11");

        // /g0: entry 1 is fonts[0] (gold; palette 1 light blue for the web link), 3 is fonts[3]
        // (orange titles, twice the size); GameCanvas.resetState loads both. Entry 0 is fonts[1]
        // (black, for the yellow popups) and entry 2 fonts[2] (red), for the boot code to load.
        new Pack().add(font(1, -1, 4, 10, 0xFF000000, 0xFF7A1010))
                .add(font(1, -1, 4, 10, UI_GOLD, 0xFF88CCFF))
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
     * /m0, loaded at boot by GameCanvas.loadMenuSprites: 0 iconSprites, 1 hudSprite, 2 panelSprite,
     * 3 menuSprites[4], 4 portraits (the menus' backdrop of confirmations; a level may bring its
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
        s.box(-24, -16, 10, 10, UI_GOLD, 0); // 73 gold, at (72, 320): left of the figure (up to 4 digits, x 61-84)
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

    /** hudSprite: the HUD, the order panel, the class cells and the borders of dialogs. */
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

    /** panelSprite: 0 the full panel at (120, 160), 1 and 2 the credits' lower and upper borders. */
    static byte[] panelSprite() {
        SpriteWriter s = new SpriteWriter();
        s.box(-120, -160, 240, 320, 0xFF202A34, UI_GOLD);
        s.box(-120, 0, 240, 3, UI_GOLD, 0);
        s.box(-120, -3, 240, 3, UI_GOLD, 0);
        return s.bytes();
    }

    /** menuSprites[4]: frame 2, drawn at the middle of a dialog's selection bar, caps its two ends. */
    static byte[] barSprite() {
        SpriteWriter s = new SpriteWriter();
        blanks(s, 1);
        int cap = s.rect(4, 12, UI_GOLD, 0);
        s.frame(0, 0, cap, -109, -6, 0, cap, 105, -6, 0);
        return s.bytes();
    }

    /** portraits: 0 the full-screen backdrop at (120, 160), 1-18 hero portraits and class icons. */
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
     * /t0: seven text slots as MainCanvas.loadTexts reads them, each a pair of entries
     * (the zero-ended UTF-8 strings, then a u16 count and the u16 end of each string): entries
     * 0-1 slot 0, 2-3 slot 1, 4-5 slot 4, 6-7 slot 2, 8-9 slot 5, 10-11 slot 6, 12-13 slot 3.
     */
    static void texts() throws IOException {
        Pack pack = new Pack();
        // slot 4 entry 0: the notice drawOverlay shows after the first run's sound question
        for (String[] slot : new String[][] { helpTexts(), menuTexts(),
                { "The sound can be turned on or off at any time in the Options." }, gameTexts(), { "Names" },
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
                + "# moves the view to the latest attack on your side, or else to your nearest headquarters.\n"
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

    /*
     * /lv, read by GameCanvas.updateLevelLoad: entry 0 the tables every mission shares (loadTables),
     * then for mission m (1-20) entry 2m - 1 its data (loadLevel) and entry 2m its texts (slot 7).
     * Numbers are big-endian shorts; a table is rows, columns, then the values row by row.
     */
    static void levels() throws IOException {
        Pack pack = new Pack().add(sharedTables());
        for (int m = 1; m <= 20; m++) {
            Mission mission = new Mission(m);
            pack.add(mission.bytes()).add(mission.texts());
        }
        pack.write("lv");
    }

    // Map layouts, 24 x 26 tiles. Terrain: '.' grass, '=' road, '~' water, '^' rock, 'T' forest.
    // Objects (on grass, a building's letter at the top-left of its 2 x 2 tiles): H player
    // headquarters, h enemy headquarters, b enemy barracks, S player's empty site, N neutral site,
    // X enemy tower (2 x 2), P player hero, E enemy hero, u player unit, e enemy unit.
    static final String[][] LAYOUTS = { {
        "^^^^^^^^^^^^^^^^^^^^^^^^",
        "^^^^^^^^^^^^^^^^^^^^^^^^",
        "^^....TT.........h....^^",
        "^^....TT..b...........^^",
        "^^..N.........e.E.e...^^",
        "^^.......~~~.....e....^^",
        "^^.......~~~..........^^",
        "^^...e....~....X......^^",
        "^^..==========........^^",
        "^^..=.........=...N...^^",
        "^^..=..^^.....=.......^^",
        "^^..=..^^.....=.......^^",
        "^^..=.........=..~~...^^",
        "^^..=....N....=..~~...^^",
        "^^..=.........=.......^^",
        "^^..==========.=......^^",
        "^^.............=......^^",
        "^^..TT...~~....=..^^..^^",
        "^^..TT...~~....=..^^..^^",
        "^^.............=......^^",
        "^^....u.u.u....=..S...^^",
        "^^..H....P.P...=......^^",
        "^^........u....=......^^",
        "^^....................^^",
        "^^^^^^^^^^^^^^^^^^^^^^^^",
        "^^^^^^^^^^^^^^^^^^^^^^^^",
    }, {
        "^^^^^^^^^^^^^^^^^^^^^^^^",
        "^^^^^^^^^^^^^^^^^^^^^^^^",
        "^^.h........TT........^^",
        "^^.......b..TT...N....^^",
        "^^...E.e..............^^",
        "^^..e...e.....^^......^^",
        "^^.....X......^^......^^",
        "^^...N................^^",
        "^^....................^^",
        "^^~~~~~~~~~==~~~~~~~~~^^",
        "^^~~~~~~~~~==~~~~~~~~~^^",
        "^^.........==.........^^",
        "^^..TT.....==.....N...^^",
        "^^..TT................^^",
        "^^........^^..........^^",
        "^^........^^....TT....^^",
        "^^..N...........TT....^^",
        "^^....................^^",
        "^^..........~~~.......^^",
        "^^..........~~~..S....^^",
        "^^......u.u...........^^",
        "^^.......P.u.......H..^^",
        "^^........P...........^^",
        "^^....................^^",
        "^^^^^^^^^^^^^^^^^^^^^^^^",
        "^^^^^^^^^^^^^^^^^^^^^^^^",
    } };

    /** Terrain char -> tile id; TERRAIN_CLASS[id]: 0 ground, 1 water, 2 rock (both blocked). */
    static final String TILE_CHARS = ".=~^T";
    static final int[] TERRAIN_CLASS = { 0, 0, 1, 2, 2 };

    /**
     * unitTypes (73 rows, 29 columns), one row per type id. Units: [1] hit points, [4] sprite
     * height, [6] reload, [7..11] damage against classes 0-4, [12] against buildings, [14] 1 =
     * burns, [15] food, [16] gold cost, [19] range, [20] sprite set (unitSprites), [21] variant,
     * [22] training ticks, [23] sight. Buildings (0 site, 16-26, 46-56, 70): [1] hit points and
     * build ticks, [15] food it provides, [16] cost, [17] gold every 80 ticks, [20] sprite set
     * (buildingSprites), [21] animation, [22] building type it needs or -1, [25..28] upgrades (-1).
     * Team 1's types are team 0's plus 30.
     */
    static short[][] unitTypes() {
        short[][] t = new short[73][29];
        for (int i = 0; i < t.length; i++) {
            t[i][0] = (short) i;
            t[i][22] = -1;
            for (int j = 25; j < 29; j++) {
                t[i][j] = -1;
            }
        }
        //   id hp  height reload dmg bld burn food cost range set var train sight
        unit(t, 1, 60, 24, 6, 8, 6, 1, 1, 50, 1, 6, 0, 40, 5);
        unit(t, 2, 45, 24, 8, 7, 3, 1, 1, 60, 4, 6, 1, 50, 6);
        unit(t, 3, 50, 24, 8, 9, 4, 1, 1, 70, 5, 6, 2, 50, 6);
        unit(t, 4, 100, 28, 7, 12, 8, 1, 2, 100, 1, 6, 3, 70, 5);
        unit(t, 5, 80, 28, 20, 10, 25, 0, 3, 150, 6, 6, 4, 90, 6);
        unit(t, 6, 90, 28, 20, 12, 30, 0, 3, 180, 6, 6, 5, 90, 6);
        unit(t, 7, 50, 24, 10, 12, 5, 1, 1, 120, 4, 6, 6, 60, 6);
        for (int k = 0; k < 5; k++) {
            // heroes 11-15: slot k's hero, revived for a third of its hit points in gold
            unit(t, 11 + k, 200, 30, 6, 15, 10, 1, 0, 300, k == 1 ? 4 : 1, 12, k, 0, 6);
        }
        //       id hp  cost income food set anim needs
        building(t, 0, 100, 0, 0, 0, 0, 0, -1);
        building(t, 16, 800, 400, 10, 10, 1, 0, -1);
        building(t, 17, 300, 150, 0, 0, 1, 1, -1);
        building(t, 18, 300, 100, 0, 5, 1, 2, -1);
        building(t, 19, 300, 120, 0, 0, 1, 3, 18);
        building(t, 20, 300, 150, 15, 0, 1, 4, -1);
        building(t, 21, 300, 100, 20, 0, 1, 5, -1);
        building(t, 22, 300, 120, 20, 0, 1, 6, 20);
        building(t, 23, 300, 150, 0, 0, 1, 7, 18);
        building(t, 24, 300, 180, 0, 0, 1, 8, 19);
        building(t, 25, 300, 150, 0, 0, 1, 9, 23);
        building(t, 26, 400, 150, 0, 5, 1, 10, -1);
        building(t, 70, 200, 0, 0, 0, 0, 0, -1);
        for (int id = 1; id <= 26; id++) {
            t[30 + id] = t[id].clone();
            t[30 + id][0] = (short) (30 + id);
            for (int j = 25; j < 29; j++) {
                t[30 + id][j] = -1;
            }
            if (id >= 16) {
                t[30 + id][20] = 2;
                if (t[id][22] >= 0) {
                    t[30 + id][22] += 30;
                }
            }
        }
        // the upgrades each building offers (its training and upgrade menu)
        upgrades(t, 17, 0, 1, 2);
        upgrades(t, 18, 7);
        upgrades(t, 19, 5);
        upgrades(t, 23, 4);
        upgrades(t, 24, 3);
        upgrades(t, 26, 1, 2);
        upgrades(t, 50, 15, 9, 10);
        upgrades(t, 48, 8);
        upgrades(t, 49, 13);
        upgrades(t, 53, 12);
        upgrades(t, 54, 11);
        upgrades(t, 56, 9, 10);
        // neutral creatures, sprite set 0
        unit(t, 62, 70, 24, 9, 9, 5, 1, 1, 0, 4, 0, 0, 40, 5);
        unit(t, 63, 90, 24, 7, 11, 8, 1, 1, 0, 1, 0, 1, 40, 5);
        unit(t, 65, 120, 28, 8, 12, 8, 1, 1, 0, 1, 0, 2, 40, 5);
        unit(t, 72, 60, 24, 10, 10, 6, 1, 1, 0, 4, 0, 3, 40, 5);
        return t;
    }

    static void unit(short[][] t, int id, int hp, int height, int reload, int damage, int building, int burns,
            int food, int cost, int range, int set, int variant, int train, int sight) {
        short[] r = t[id];
        r[1] = (short) hp;
        r[4] = (short) height;
        r[6] = (short) reload;
        for (int c = 0; c < 5; c++) {
            r[7 + c] = (short) damage;
        }
        r[12] = (short) building;
        r[14] = (short) burns;
        r[15] = (short) food;
        r[16] = (short) cost;
        r[19] = (short) range;
        r[20] = (short) set;
        r[21] = (short) variant;
        r[22] = (short) train;
        r[23] = (short) sight;
    }

    static void building(short[][] t, int id, int hp, int cost, int income, int food, int set, int anim, int needs) {
        short[] r = t[id];
        r[1] = (short) hp;
        r[4] = 48;
        r[15] = (short) food;
        r[16] = (short) cost;
        r[17] = (short) income;
        r[20] = (short) set;
        r[21] = (short) anim;
        r[22] = (short) needs;
        r[23] = 4;
    }

    static void upgrades(short[][] t, int id, int... ids) {
        for (int i = 0; i < ids.length; i++) {
            t[id][25 + i] = (short) ids[i];
        }
    }

    /**
     * Hero abilities, 15 columns: [0] id, [1] kind (0 on the hero and around it, 1
     * the same, 2 and 3 a unit at the cursor, 4 the ground at the cursor, 5 a hostile building),
     * [2] the column it acts on (5 hit points, 24 burning, 13/14/18/28-31 timed unit values), [3]
     * amount, [4] ticks it lasts, [5] radius, [13] particle animation or -1, [14] icon frame in
     * the level's abilityIcons.
     */
    static final int[][] ABILITIES = {
        //id kind col amount ticks radius       particle icon
        { 0, 0, 5, 60, 0, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0 }, // heal
        { 1, 4, 5, 50, 0, 1, 0, 0, 0, 0, 0, 0, 0, 2, 1 }, // fireball
        { 2, 2, 24, 120, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 2 }, // set burning
        { 3, 0, 28, 50, 150, 3, 0, 0, 0, 0, 0, 0, 0, -1, 3 }, // armour
        { 4, 1, 29, 10, 150, 3, 0, 0, 0, 0, 0, 0, 0, -1, 4 }, // rage
        { 5, 2, 18, 1, 60, 1, 0, 0, 0, 0, 0, 0, 0, 5, 5 }, // hold
        { 6, 1, 30, 30, 150, 0, 0, 0, 0, 0, 0, 0, 0, -1, 6 }, // leech
        { 7, 0, 31, 30, 150, 2, 0, 0, 0, 0, 0, 0, 0, -1, 7 }, // thorns
        { 8, 5, 5, 150, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 8 }, // siege
    };

    /** Abilities of hero k (slot k of either side), unlocked at ranks 1, 2, 3 and 4. */
    static final int[][] HERO_ABILITIES = { { 0, 1, 3, 5 }, { 1, 2, 4, 8 }, { 3, 5, 6, 7 }, { 0, 4, 6, 8 }, { 2, 7, 1, 0 } };

    /**
     * Upgrades (upgradeTypes), 10 columns, row = upgrade id (researched index): [2] the new type,
     * [4] the type it replaces (ids 0, 7, 15 retype buildings, 3, 5, 11, 13 units; the others
     * change damage or rewards), [7], [8] the building types it needs, [9] price.
     */
    static final int[][] UPGRADES = {
        { 0, 0, 26, 0, 17, 0, 0, 17, 18, 300 },
        { 1, 0, -1, 0, -1, 0, 0, 17, 18, 200 },
        { 2, 0, -1, 0, -1, 0, 0, 17, 23, 250 },
        { 3, 0, 6, 0, 5, 0, 0, 24, 17, 300 },
        { 4, 0, -1, 0, -1, 0, 0, 23, 19, 200 },
        { 5, 0, 3, 0, 2, 0, 0, 19, 17, 200 },
        { 6, 0, -1, 0, -1, 0, 0, 17, 18, 9999 },
        { 7, 0, 22, 0, 21, 0, 0, 18, 20, 200 },
        { 8, 0, -1, 0, -1, 0, 0, 48, 50, 200 },
        { 9, 0, -1, 0, -1, 0, 0, 50, 48, 200 },
        { 10, 0, -1, 0, -1, 0, 0, 50, 53, 250 },
        { 11, 0, 36, 0, 35, 0, 0, 54, 50, 300 },
        { 12, 0, -1, 0, -1, 0, 0, 53, 49, 200 },
        { 13, 0, 33, 0, 32, 0, 0, 49, 50, 200 },
        { 14, 0, -1, 0, -1, 0, 0, 47, 48, 9999 },
        { 15, 0, 56, 0, 47, 0, 0, 50, 48, 300 },
    };

    static byte[] sharedTables() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        table(out, unitTypes());
        table(out, ABILITIES);
        table(out, UPGRADES);
        out.writeShort(TERRAIN_CLASS.length);
        for (int c : TERRAIN_CLASS) {
            out.write(c);
        }
        return bytes.toByteArray();
    }

    static void table(DataOutputStream out, short[][] rows) throws IOException {
        out.writeShort(rows.length);
        out.writeShort(rows.length == 0 ? 0 : rows[0].length);
        for (short[] r : rows) {
            for (short v : r) {
                out.writeShort(v);
            }
        }
    }

    static void table(DataOutputStream out, int[][] rows) throws IOException {
        short[][] s = new short[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            s[i] = new short[rows[i].length];
            for (int j = 0; j < rows[i].length; j++) {
                s[i][j] = (short) rows[i][j];
            }
        }
        table(out, s);
    }

    /**
     * One mission, built from its number: missions 1-10 put the player on side 0, 11-20 on side
     * 1, against the other side. Within a campaign, mission k (0-9) alternates the two layouts,
     * gives more gold, heroes, building types and a stronger, attacking enemy as k grows, and
     * adds a second goal to some missions and a time limit to two.
     */
    static final class Mission {
        final int number, k, team, enemy;
        final String[] map;
        final List<short[]> units = new ArrayList<short[]>();
        final List<short[]> buildings = new ArrayList<short[]>();
        final List<short[]> structures = new ArrayList<short[]>();
        final List<short[]> objectives = new ArrayList<short[]>();
        final List<short[]> spawners = new ArrayList<short[]>();
        final int[][] slots = new int[10][12];
        final int[][] stats = new int[10][17];
        final List<String> texts = new ArrayList<String>();
        int hqX, hqY, cursorX = -1, cursorY;

        Mission(int number) {
            this.number = number;
            k = (number - 1) % 10;
            team = number <= 10 ? 0 : 1;
            enemy = 1 - team;
            map = LAYOUTS[k % 2];
            int heroes = k >= 3 ? 2 : 1;
            for (int s = 0; s < 10; s++) {
                slots[s][0] = -1;
                slots[s][1] = 100;
                slots[s][2] = 100;
                slots[s][3] = 1;
                slots[s][10] = 1;
                slots[s][11] = s / 5;
                int[] abilities = HERO_ABILITIES[s % 5];
                for (int a = 0; a < 4; a++) {
                    stats[s][8 + 2 * a] = abilities[a];
                    stats[s][9 + 2 * a] = a + 1;
                    slots[s][6 + a] = a == 0 ? abilities[0] : -1;
                }
                for (int c = 1; c <= 5; c++) {
                    stats[s][c] = 2;
                }
                stats[s][6] = 3;
                stats[s][7] = 20;
                stats[s][16] = 10;
            }
            int[] own = { 1, 2, 4 }, foes = { 1, 2, 1, 4 };
            int placedHeroes = 0, ownUnits = 0, foeUnits = 0, enemyHq = -1, enemyBarracks = -1, playerHq = -1, tower = -1;
            for (int y = 0; y < map.length; y++) {
                for (int x = 0; x < map[y].length(); x++) {
                    switch (map[y].charAt(x)) {
                    case 'H':
                        playerHq = building(16 + 30 * team, team, x, y, 2);
                        hqX = x;
                        hqY = y;
                        break;
                    case 'h':
                        enemyHq = building(16 + 30 * enemy, enemy, x, y, 2);
                        break;
                    case 'b':
                        enemyBarracks = building(18 + 30 * enemy, enemy, x, y, 0);
                        break;
                    case 'S':
                        building(0, team, x, y, 1);
                        break;
                    case 'N':
                        building(0, 3, x, y, 1);
                        break;
                    case 'X':
                        tower = structures.size();
                        structures.add(new short[] { 1, (short) x, (short) y, 0, 0, 0, 2, 2, 400, 0, (short) enemy, 400 });
                        break;
                    case 'P':
                        if (placedHeroes < heroes) {
                            int slot = team * 5 + placedHeroes++;
                            slots[slot][0] = unit(11 + 25 * team + slot, team, x, y, slot, -1);
                            if (cursorX < 0) {
                                cursorX = x;
                                cursorY = y;
                            }
                        }
                        break;
                    case 'E':
                        slots[enemy * 5][0] = unit(11 + 25 * enemy + enemy * 5, enemy, x, y, enemy * 5, -1);
                        break;
                    case 'u':
                        unit(own[ownUnits++ % own.length] + 30 * team, team, x, y, -1, team * 5);
                        break;
                    case 'e':
                        unit(foes[foeUnits++ % foes.length] + 30 * enemy, enemy, x, y, -1, enemy * 5);
                        break;
                    }
                }
            }
            // from mission 3 on the enemy hero leads its squad against the player's headquarters
            if (k >= 2) {
                units.get(slots[enemy * 5][0])[9] = (short) (11000 + playerHq);
            }
            // spawners: the headquarters trains soldiers for the hero's squad, the barracks archers
            int interval = 360 - 20 * k, cap = 2 + k / 2;
            spawners.add(spawner(enemyHq, 1 + 30 * enemy, enemy * 5, interval, cap));
            spawners.add(spawner(enemyBarracks, 2 + 30 * enemy, enemy * 5 + 1, interval + 60, cap));

            String[] notices = { "", "Building finished.", "A building was lost!", "", "Not enough gold.",
                "Our headquarters is under attack!", "Our headquarters is under attack!", "", "The enemy is coming!", "",
                "A hero is badly hurt!", "A hero has fallen!" };
            texts.addAll(java.util.Arrays.asList(notices));
            texts.add("");
            int limit = k == 5 || k == 8 ? 9000 : 0;
            String briefing = "Mission " + number + ".\nDestroy the enemy headquarters and keep your own.";
            short[] hq = buildings.get(enemyHq);
            objective(1, hq[1], hq[2], 2, "Destroy the enemy headquarters.", 16 + 30 * enemy, -4, 1, limit);
            objective(2, hqX, hqY, 2, "Keep your headquarters standing.", 16 + 30 * team, -4, 1, 0);
            if (k % 3 == 1) {
                objective(1, 0, 0, 1, "Build a barracks.", 18 + 30 * team, -1, 1, limit);
                briefing += "\nBuild a barracks.";
            } else if (k % 3 == 2 && k != 8) {
                short[] x = structures.get(tower);
                objective(1, x[1], x[2], 2, "Destroy the enemy tower.", -3, -4, 1, limit);
                briefing += "\nDestroy the enemy tower.";
            } else if (k == 9) {
                objective(1, 0, 0, 2, "Defeat six enemy soldiers.", -1, enemy * 5, 6, limit);
                briefing += "\nDefeat six enemy soldiers.";
            }
            if (limit > 0) {
                briefing += "\nBe quick: time is short.";
            }
            texts.set(12, briefing);
            // popups (the 13 rows of the pool): drawSquadPanel shows rows 0 and 1 in mission 1 and
            // rows 10-12 in mission 2, pointing at the hero's portrait and the unit class cells
            if (k == 0) {
                popup(0, 20, 100, 170, 56, "This is your hero. Move the cursor and press 5 to give orders.");
                popup(1, 60, 30, 160, 56, "Your hero leads these soldiers; the numbers count them.");
            } else if (k == 1) {
                popup(10, 60, 30, 160, 56, "Press a cell on the cursor to command one kind of unit.");
                popup(11, 60, 30, 160, 56, "Press 0 for your hero's skills when the blue bar is full.");
                popup(12, 60, 30, 160, 56, "Build on your empty sites to train more soldiers.");
            }
        }

        final int[][] popups = new int[13][7];

        // A popup as addPopup stores it: the point (x, y) it shows, its box's width (+5) and
        // height, the text entry and slot (7), the corner by the screen quarter of the point.
        void popup(int row, int x, int y, int w, int h, String text) {
            texts.add(text);
            popups[row] = new int[] { x, y, w + 5, h, texts.size() - 1, 7, (x < 120 ? 0 : 1) + (y < 160 ? 0 : 2) };
        }

        int unit(int type, int side, int x, int y, int slot, int squad) {
            short[] r = new short[25];
            r[0] = 3;
            r[1] = (short) x;
            r[2] = (short) y;
            r[3] = (short) type;
            r[4] = (short) side;
            r[5] = UNIT_TYPES[type][1];
            if (slot >= 0) {
                r[5] += stats[slot][7] * slots[slot][3];
            }
            r[6] = 6;
            r[14] = (short) slot;
            r[15] = (short) squad;
            r[17] = -1;
            r[18] = -1;
            units.add(r);
            return units.size() - 1;
        }

        // A building row: sites (type 0) keep their owner in the capture meter [8], +1000 for
        // side 0, -1000 for side 1, 0 for neutral; kind 2 sites take a headquarters.
        int building(int type, int side, int x, int y, int kind) {
            for (int j = 1; j < 4; j++) {
                if (map[y + (j >> 1)].charAt(x + (j & 1)) != '.') {
                    throw new IllegalStateException("mission " + number + ": building at " + x + "," + y + " overlaps");
                }
            }
            short[] r = new short[20];
            r[0] = 1;
            r[1] = (short) x;
            r[2] = (short) y;
            r[3] = (short) type;
            r[4] = (short) side;
            r[5] = type == 0 ? 0 : UNIT_TYPES[type][1];
            r[6] = 1;
            r[7] = (short) kind;
            r[8] = (short) (type != 0 ? 0 : side == 0 ? 1000 : side == 1 ? -1000 : 0);
            for (int i = 11; i < 20; i++) {
                r[i] = -1;
            }
            buildings.add(r);
            return buildings.size() - 1;
        }

        short[] spawner(int building, int type, int squad, int interval, int cap) {
            short[] b = buildings.get(building);
            return new short[] { 1, b[1], b[2], (short) interval, (short) type, (short) squad, (short) cap, 0 };
        }

        // An objective row (objectives): [0] 1 = to win, 2 = lost once done, [1],[2] tile, [3]
        // kind, [4] its text, [5] type filter, [6] side filter, [7] goal, [12] ticks allowed.
        void objective(int role, int x, int y, int kind, String text, int filter, int side, int goal, int limit) {
            texts.add(text);
            objectives.add(new short[] { (short) role, (short) x, (short) y, (short) kind, (short) (texts.size() - 1),
                (short) filter, (short) side, (short) goal, 0, 0, 0, 0, (short) limit, 0 });
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(team);
            out.writeShort(300 + 50 * k);
            out.writeByte(0);
            out.writeShort(objectives.get(0)[12]);
            out.writeByte(k >= 3 ? 1 : 0);
            int w = map[0].length(), h = map.length;
            out.writeByte(w);
            out.writeByte(h);
            for (String row : map) {
                if (row.length() != w) {
                    throw new IllegalStateException("mission " + number + ": row " + row);
                }
                for (int x = 0; x < w; x++) {
                    int id = TILE_CHARS.indexOf(row.charAt(x));
                    out.writeByte(id < 0 ? 0 : id);
                }
            }
            out.write(new byte[w * h / 4]);
            // building types offered: categories below 2 + k / 2 (buildMenuIndex order)
            for (int c = 0; c < 9; c++) {
                out.writeShort(c < 2 + k / 2 ? 0 : -1);
            }
            // the first mission of each campaign asks for a barracks (entry 1) first
            if (k == 0) {
                out.writeShort(1);
                out.writeShort(1);
            } else {
                out.writeShort(0);
            }
            table(out, new int[][] { typesSeen() });
            table(out, units.toArray(new short[0][]));
            table(out, buildings.toArray(new short[0][]));
            out.writeShort(structures.size());
            out.writeShort(12);
            for (short[] r : structures) {
                for (short v : r) {
                    out.writeShort(v);
                }
            }
            table(out, slots);
            table(out, stats);
            table(out, objectives.toArray(new short[0][]));
            table(out, spawners.toArray(new short[0][]));
            // the briefing waits for a key, spoken from the player's headquarters; the first two
            // missions of a campaign teach with popups instead
            table(out, k < 2 ? new int[0][4] : new int[][] { { hqX * 32 + 32, hqY * 32, 12, -1 } });
            table(out, popups);
            out.writeShort(cursorX);
            out.writeShort(cursorY);
            return bytes.toByteArray();
        }

        // The unit types whose sprites the mission needs: those placed or spawned, those the
        // player can train, and every hero.
        int[] typesSeen() {
            java.util.TreeSet<Integer> seen = new java.util.TreeSet<Integer>();
            for (short[] u : units) {
                seen.add((int) u[3]);
            }
            for (short[] s : spawners) {
                seen.add((int) s[4]);
            }
            for (int t = 1; t <= 7; t++) {
                seen.add(t + 30 * team);
            }
            for (int s = 0; s < 5; s++) {
                seen.add(11 + s);
                seen.add(41 + s);
            }
            int[] types = new int[seen.size()];
            int i = 0;
            for (int t : seen) {
                types[i++] = t;
            }
            return types;
        }

        byte[] texts() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (String s : texts) {
                out.write(s.getBytes("UTF-8"));
                out.write(0);
            }
            return out.toByteArray();
        }
    }

    static final short[][] UNIT_TYPES = unitTypes();

    // ---- sprites a level draws

    /*
     * /lvs, read by GameCanvas.updateLevelLoad, blank placeholders: 0 abilityIcons (ability icons,
     * frame = abilities[14]), 1 and 2 portraits for a player on side 0 / 1 (hero portraits at
     * frame = slot, unit class cells at 5 + class + 10 * side), 3 overlaySprites[0] (fog edges, frames
     * 1-15; animation 0 an empty frame), 4 overlaySprites[1] and bullets[0-8] (projectiles: animation 0, frame = direction 0-15), 5
     * overlaySprites[2] (particles: animation 0 hit spark, 1-19 effects, 17-19 burning), 6 bullets[9]
     * (corpses, animations 0 and 1), 7 bullets[10] (speaker mark), 8 tileSprite (tiles, frame =
     * tile id), 9-11 unitSprites[0], [6], [12] (units: animation variant * 25 + action * 8 +
     * direction), 12-14 buildingSprites[0-2] (building plates: frames 0, 4, 5; buildings of sides 0
     * and 1: animation unitTypes[21]), 15 structureSprites[0] (the tower, animation 0).
     */
    static void levelSprites() throws IOException {
        Pack pack = new Pack();
        SpriteWriter icons = new SpriteWriter();
        for (int a = 0; a < ABILITIES.length; a++) {
            icons.box(2, 2, 28, 28, 0xFF000000 | (0x3050A0 + a * 0x181008), UI_GOLD);
        }
        pack.add(icons.bytes());
        for (int side = 0; side < 2; side++) {
            SpriteWriter faces = new SpriteWriter();
            for (int f = 0; f < 20; f++) {
                if (f == 0 && side == 1) {
                    faces.box(-120, -160, 240, 320, 0x80000000, 0);
                } else if (f / 5 == side) {
                    faces.box(3, 0, 40, 40, side == 0 ? 0xFF4060B0 : 0xFFB04040, UI_GOLD);
                } else {
                    faces.box(1, 1, 26, 20, 0xFF303030, side == 0 ? 0xFF4060B0 : 0xFFB04040);
                }
            }
            pack.add(faces.bytes());
        }
        SpriteWriter fog = new SpriteWriter();
        fog.frame(0, 0);
        for (int f = 1; f < 16; f++) {
            List<Integer> parts = new ArrayList<Integer>();
            int[][] strips = { { 0, 0, 8, 32 }, { 0, 0, 32, 8 }, { 24, 0, 8, 32 }, { 0, 24, 32, 8 } };
            for (int b = 0; b < 4; b++) {
                if ((f >> b & 1) != 0) {
                    int[] s = strips[b];
                    parts.add(fog.rect(s[2], s[3], 0xFF002266, 0));
                    parts.add(s[0]);
                    parts.add(s[1]);
                    parts.add(0);
                }
            }
            fog.frame(0, 0, parts.stream().mapToInt(Integer::intValue).toArray());
        }
        fog.anim(0);
        pack.add(fog.bytes());
        SpriteWriter shot = new SpriteWriter();
        int dot = shot.rect(6, 6, 0xFFFFEE88, 0xFF804000);
        int tail = shot.rect(2, 2, 0xFFFF8800, 0);
        int[] ways = new int[16];
        for (int d = 0; d < 16; d++) {
            // direction 0 west, 4 north, 8 east, 12 south: the tail trails behind
            double a = Math.PI * d / 8;
            ways[d] = shot.frame(0, 0, dot, -3, -3, 0, tail, (int) Math.round(Math.cos(a) * 6) - 1, (int) Math.round(Math.sin(a) * 6) - 1, 0);
        }
        shot.anim(ways);
        pack.add(shot.bytes());
        SpriteWriter bursts = new SpriteWriter();
        for (int a = 0; a < 20; a++) {
            int colour = a == 0 ? 0xFFFFFF80 : a >= 17 ? 0xFFFF6010 : 0xFF000000 | (0x80A0F0 ^ a * 0x0A1F37);
            int[] frames = new int[4];
            for (int f = 0; f < 4; f++) {
                int size = 6 + 4 * f + (a >= 17 ? 4 * (a - 17) : 0);
                frames[f] = bursts.box(16 - size / 2, 16 - size / 2, size, size, colour, 0);
            }
            bursts.anim(frames);
        }
        pack.add(bursts.bytes());
        SpriteWriter corpses = new SpriteWriter();
        corpses.anim(corpses.box(6, 20, 20, 8, 0xFF403828, 0));
        corpses.anim(corpses.box(8, 18, 16, 10, 0xFF383020, 0));
        pack.add(corpses.bytes());
        SpriteWriter speaker = new SpriteWriter();
        int[] marks = new int[4];
        for (int f = 0; f < 4; f++) {
            marks[f] = speaker.box(-6, -20 - f, 12, 12, f % 2 == 0 ? 0xFFFFEE44 : 0xFFFFAA22, 0xFF000000);
        }
        speaker.anim(marks);
        pack.add(speaker.bytes());
        SpriteWriter tiles = new SpriteWriter();
        int[] tileColours = { 0xFF5A8A3A, 0xFF9A7A4A, 0xFF3A6ACA, 0xFF6A6A6A, 0xFF2A5A2A };
        for (int c : tileColours) {
            tiles.box(0, 0, 32, 32, c, 0xFF000000 | ((c & 0xFEFEFE) >> 1));
        }
        pack.add(tiles.bytes());
        pack.add(unitSet(5, 0xFF808060, 0xFF808060, 0xFF605040));
        pack.add(unitSet(7, 0xFF3050C0, 0xFFC03030, 0xFFD0C0A0));
        pack.add(unitSet(5, 0xFF2040A0, 0xFFA02020, 0xFFEECC77));
        SpriteWriter plates = new SpriteWriter();
        for (int f = 0; f < 26; f++) {
            plates.box(0, 0, 64, 64, f == 0 ? 0xFF8A7A5A : f == 4 ? 0xFF9A8A4A : 0xFF6A5A4A, 0xFF3A2A1A);
        }
        plates.anim(5);
        pack.add(plates.bytes());
        for (int side = 0; side < 2; side++) {
            SpriteWriter houses = new SpriteWriter();
            int edge = side == 0 ? 0xFF3050C0 : 0xFFC03030;
            for (int a = 0; a < 11; a++) {
                int body = houses.rect(48, 40, 0xFF000000 | (0xA09070 - a * 0x080808), edge);
                int roof = houses.rect(56, 12, edge, 0xFF000000);
                houses.anim(houses.frame(0, 0, roof, 4, 6, 0, body, 8, 18, 0));
            }
            pack.add(houses.bytes());
        }
        SpriteWriter towers = new SpriteWriter();
        towers.anim(towers.box(12, 2, 40, 60, 0xFF706050, 0xFFC03030));
        pack.add(towers.bytes());
        pack.write("lvs");
    }

    /**
     * A unit sprite set: per variant 25 animations (action * 8 + direction; action 0 stands, 1
     * walks, 2 attacks; 24 stands), of 1, 2 and 4 frames. Palette 1 recolours the side colour.
     */
    static byte[] unitSet(int variants, int side0, int side1, int trim) {
        SpriteWriter s = new SpriteWriter();
        for (int v = 0; v < variants; v++) {
            int w = 14 + 2 * v % 8, h = 18 + 2 * (v % 3);
            int body = s.rect(w, h, side0, 0xFF000000);
            int head = s.rect(8, 8, 0xFF000000 | (trim ^ v * 0x203010), 0xFF000000);
            int arm = s.rect(6, 4, trim, 0);
            int x = 16 - w / 2, y = 30 - h;
            int stand = s.frame(0, 0, body, x, y, 0, head, 12, y - 8, 0);
            int[] walk = { s.frame(0, 0, body, x, y - 1, 0, head, 12, y - 9, 0), stand };
            int[] hit = new int[4];
            for (int f = 0; f < 4; f++) {
                hit[f] = s.frame(0, 0, body, x, y, 0, head, 12, y - 8, 0, arm, x + w - 2 + 2 * f, y + 2 + f, 0);
            }
            for (int d = 0; d < 8; d++) {
                s.anim(stand);
            }
            for (int d = 0; d < 8; d++) {
                s.anim(walk);
            }
            for (int d = 0; d < 8; d++) {
                s.anim(hit);
            }
            s.anim(stand);
        }
        if (side0 != side1) {
            s.palette(side0, side1);
        }
        return s.bytes();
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
