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

    static void menuSprites() throws IOException {
    }

    // ---- texts

    static void texts() throws IOException {
    }

    // ---- levels

    static void levels() throws IOException {
    }

    // ---- sprites a level draws

    static void levelSprites() throws IOException {
    }

    // ---- sounds

    static void sounds() throws IOException {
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
