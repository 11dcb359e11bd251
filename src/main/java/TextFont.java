import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

/**
 * Glyphs for the characters above 0x7F, one bitmap cell each, from "/FL12" (big-endian): u16 count,
 * u8 cell width, u8 cell height, s8 line gap, count x u16 character codes in ascending order, then
 * count bitmaps of one bit per pixel, rows top-down, first pixel in the top bit of a byte.
 */
public class TextFont {
	private static char[] codes;
	private static byte[] bits;
	private static int cellWidth;
	private static int cellHeight;
	private static int gap;

	static void load(InputStream in) throws java.io.IOException {
		final DataInputStream data = new DataInputStream(in);
		final int count = data.readUnsignedShort();
		final int w = data.readUnsignedByte();
		final int h = data.readUnsignedByte();
		final int lineGap = data.readByte();
		final char[] chars = new char[count];
		for (int i = 0; i < count; ++i) {
			chars[i] = data.readChar();
		}
		final byte[] bitmaps = new byte[count * ((w * h + 7) >> 3)];
		data.readFully(bitmaps);
		cellWidth = w;
		cellHeight = h;
		gap = lineGap;
		codes = chars;
		bits = bitmaps;
	}

	/** The extra space between lines that the font asks for. */
	static int lineHeight() {
		return gap;
	}

	/**
	 * Draws ch with its cell's top-left at (x, y) in the current colour; a character the font does
	 * not hold, or no font loaded, draws nothing.
	 */
	static void drawChar(Graphics g, char ch, int x, int y) {
		if (codes == null) {
			return;
		}
		int lo = 0;
		int hi = codes.length - 1;
		while (lo <= hi) {
			final int mid = (lo + hi) >> 1;
			if (codes[mid] < ch) {
				lo = mid + 1;
			} else if (codes[mid] > ch) {
				hi = mid - 1;
			} else {
				final int base = mid * ((cellWidth * cellHeight + 7) >> 3) * 8;
				for (int row = 0; row < cellHeight; ++row) {
					int run = 0;
					for (int col = 0; col <= cellWidth; ++col) {
						final int i = base + row * cellWidth + col;
						if (col < cellWidth && (bits[i >> 3] & (0x80 >> (i & 7))) != 0) {
							++run;
						} else if (run > 0) {
							g.fillRect(x + col - run, y + row, run, 1);
							run = 0;
						}
					}
				}
				return;
			}
		}
	}
}
