import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture made of modules (rectangles of pixels), frames (modules placed at offsets) and
 * animations (lists of frames), with one or more palettes. load() reads this blob, all numbers
 * little-endian like the packs:
 *
 * <pre>
 * u16 M, M x {u8 w, u8 h}                        modules               -> cellCount, widths, heights
 * u16 F, F x {u8 n, s16 x, s16 y}                 frames: part count and origin
 * (sum n) x {u8 module, s8 dx, s8 dy, u8 flags}   parts, frame by frame -> framePartCounts, frameStart, frameParts
 * u16 A, A x u8 k                                 animation lengths     -> animFrameCounts, animFirstFrame
 * (sum k) x {u8 frame, u8 time, s8 dx, s8 dy, u8 flags}                 -> animFrames
 * u8 P, u8 C (0 means 256), P x C x u32 ARGB      palettes (alpha 0 is transparent)
 * sum(w x h) bytes                                colour indexes, module by module, rows top-down
 * </pre>
 *
 * A part's module is drawn with its top-left at (x + origin + dx, y + origin + dy). Flags bit 0
 * mirrors across, bit 1 upside down; a paint transform mirrors the whole frame inside its box
 * (frames[f] = {x, y, w, h}). Fonts are sprites whose frame f is glyph f with one part, module f,
 * at dx 0, dy 0 (top of the glyph at y); frame 0 is the space: widths[0] is its advance, heights[0]
 * the row height and part 0's dx the tracking added after every glyph. Animation 0 of a font lists
 * every frame, since the text code draws glyph g as animation 0, element g. charMap gives the glyph
 * of a character, the same for every font.
 */
public class Sprite {
	static byte[] charMap = new byte[256];
	static int textBlockHeight;
	byte[] framePartCounts;
	int[] frameStart;
	byte[] frameParts;
	int cellCount;
	byte[] widths;
	byte[] heights;
	short[][] frames;
	int paletteCount;
	byte[] animFrameCounts;
	int[] animFirstFrame;
	byte[] animFrames;
	Object rawData;
	private int pixelStart;
	private int[][] palettes;
	private Image[][] images;
	private int palette;
	private int lineHeight;

	static {
		// ' ' to '~' are glyphs 0 to 94, and the copyright sign is glyph 95.
		for (int c = 32; c < 127; ++c) {
			charMap[c] = (byte) (c - 32);
		}
		charMap[169] = 95;
	}

	void load(byte[] data, int offset) {
		int p = offset;
		cellCount = u16(data, p);
		p += 2;
		widths = new byte[cellCount];
		heights = new byte[cellCount];
		for (int m = 0; m < cellCount; ++m) {
			widths[m] = data[p++];
			heights[m] = data[p++];
		}
		final int frameCount = u16(data, p);
		p += 2;
		framePartCounts = new byte[frameCount];
		frameStart = new int[frameCount];
		frames = new short[frameCount][];
		int parts = 0;
		for (int f = 0; f < frameCount; ++f) {
			framePartCounts[f] = data[p];
			frameStart[f] = parts;
			parts += data[p] & 0xFF;
			// {x, y, w, h} of the box, then the origin
			frames[f] = new short[] { 0, 0, 0, 0, (short) u16(data, p + 1), (short) u16(data, p + 3) };
			p += 5;
		}
		frameParts = new byte[parts * 4];
		System.arraycopy(data, p, frameParts, 0, parts * 4);
		p += parts * 4;
		for (int f = 0; f < frameCount; ++f) {
			final short[] box = frames[f];
			int x1 = Integer.MAX_VALUE, y1 = Integer.MAX_VALUE, x2 = Integer.MIN_VALUE, y2 = Integer.MIN_VALUE;
			for (int i = frameStart[f]; i < frameStart[f] + (framePartCounts[f] & 0xFF); ++i) {
				final int m = frameParts[i * 4] & 0xFF;
				final int px = box[4] + frameParts[i * 4 + 1];
				final int py = box[5] + frameParts[i * 4 + 2];
				x1 = Math.min(x1, px);
				y1 = Math.min(y1, py);
				x2 = Math.max(x2, px + (widths[m] & 0xFF));
				y2 = Math.max(y2, py + (heights[m] & 0xFF));
			}
			if (x1 <= x2) {
				box[0] = (short) x1;
				box[1] = (short) y1;
				box[2] = (short) (x2 - x1);
				box[3] = (short) (y2 - y1);
			}
		}
		final int animCount = u16(data, p);
		p += 2;
		animFrameCounts = new byte[animCount];
		animFirstFrame = new int[animCount];
		int records = 0;
		for (int a = 0; a < animCount; ++a) {
			animFrameCounts[a] = data[p++];
			animFirstFrame[a] = records;
			records += animFrameCounts[a] & 0xFF;
		}
		animFrames = new byte[records * 5];
		System.arraycopy(data, p, animFrames, 0, records * 5);
		p += records * 5;
		paletteCount = data[p++] & 0xFF;
		int colours = data[p++] & 0xFF;
		if (colours == 0) {
			colours = 256;
		}
		palettes = new int[paletteCount][colours];
		for (int k = 0; k < paletteCount; ++k) {
			for (int c = 0; c < colours; ++c, p += 4) {
				palettes[k][c] = u16(data, p) | u16(data, p + 2) << 16;
			}
		}
		pixelStart = p;
		rawData = data;
		images = new Image[paletteCount][cellCount];
		reset();
	}

	/**
	 * Builds the images of modules first to last (-1: the last module) in every palette, so that any
	 * palette can be drawn once rawData is dropped; pal is the one a caller needs at least.
	 */
	void setCell(int pal, int first, int last, int unused) {
		if (rawData == null) {
			return;
		}
		final byte[] data = (byte[]) rawData;
		if (last < 0 || last >= cellCount) {
			last = cellCount - 1;
		}
		int p = pixelStart;
		for (int m = 0; m < first; ++m) {
			p += (widths[m] & 0xFF) * (heights[m] & 0xFF);
		}
		for (int m = first; m <= last; ++m) {
			final int w = widths[m] & 0xFF;
			final int h = heights[m] & 0xFF;
			if (w > 0 && h > 0) {
				final int[] argb = new int[w * h];
				for (int k = 0; k < paletteCount; ++k) {
					for (int i = 0; i < argb.length; ++i) {
						argb[i] = palettes[k][data[p + i] & 0xFF];
					}
					images[k][m] = Image.createRGBImage(argb, w, h, true);
				}
			}
			p += w * h;
		}
	}

	/**
	 * Anchor 1 centres the frame's box on x; otherwise the frame's origin is at (x, y). Transform
	 * bit 0 mirrors the frame across, bit 1 upside down, each inside the frame's box. A frame that
	 * does not exist draws nothing.
	 */
	void paint(Graphics g, int frame, int x, int y, int transform, int zero, int anchor) {
		if (frame < 0 || frame >= frames.length || palette < 0 || palette >= paletteCount) {
			return;
		}
		final short[] box = frames[frame];
		if ((anchor & 1) != 0) {
			x -= box[0] + (box[2] >> 1);
		}
		for (int i = frameStart[frame]; i < frameStart[frame] + (framePartCounts[frame] & 0xFF); ++i) {
			final int m = frameParts[i * 4] & 0xFF;
			final Image img = images[palette][m];
			if (img == null) {
				continue;
			}
			final int w = widths[m] & 0xFF;
			final int h = heights[m] & 0xFF;
			int px = box[4] + frameParts[i * 4 + 1];
			int py = box[5] + frameParts[i * 4 + 2];
			if ((transform & 1) != 0) {
				px = 2 * box[0] + box[2] - px - w;
			}
			if ((transform & 2) != 0) {
				py = 2 * box[1] + box[3] - py - h;
			}
			final int flip = (frameParts[i * 4 + 3] ^ transform) & 3;
			if (flip == 0) {
				g.drawImage(img, x + px, y + py, Graphics.TOP | Graphics.LEFT);
			} else {
				// lcdui.game.Sprite's TRANS_MIRROR is 2, TRANS_MIRROR_ROT180 1, TRANS_ROT180 3
				g.drawRegion(img, 0, 0, w, h, (flip & 1) << 1 | flip >> 1, x + px, y + py,
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Draws element index (taken modulo the animation's length) of animation anim, moved and
	 * mirrored as its record says.
	 */
	void paintAnim(Graphics g, int anim, int index, int x, int y, int transform, int zero1, int zero2) {
		if (anim < 0 || anim >= animFrameCounts.length || animFrameCounts[anim] == 0) {
			return;
		}
		final int r = record(anim, index);
		paint(g, animFrames[r] & 0xFF, x + animFrames[r + 2], y + animFrames[r + 3], transform ^ animFrames[r + 4],
				0, 0);
	}

	int getAnimFrame(int anim, int index) {
		return animFrames[record(anim, index)] & 0xFF;
	}

	private int record(int anim, int index) {
		final int len = animFrameCounts[anim] & 0xFF;
		return (animFirstFrame[anim] + (index % len + len) % len) * 5;
	}

	int getAnimLength(int anim) {
		return animFrameCounts[anim] & 0xFF;
	}

	int getFrameWidth(int frame) {
		return frames[frame][2];
	}

	/** The line height: heights[0] after load or reset, or what setSpacing set. */
	int getHeight() {
		return lineHeight;
	}

	void setSpacing(int height) {
		lineHeight = height;
	}

	/** Back to palette 0 and the row height of module 0. */
	void reset() {
		palette = 0;
		lineHeight = cellCount > 0 ? heights[0] & 0xFF : 0;
	}

	void setPalette(int palette) {
		this.palette = palette;
	}

	/**
	 * One line of ASCII text with its top at y; anchor 1 centres it on x, 8 ends it at x, 4 starts
	 * it at x. Widths as MainCanvas.drawTextBytes measures them.
	 */
	void drawString(Graphics g, String s, int x, int y, int anchor) {
		int width = 0;
		for (int i = 0; i < s.length(); ++i) {
			width += advance(s.charAt(i));
		}
		if (width > 0 && s.charAt(s.length() - 1) != ' ') {
			width -= frameParts[1] + 2;
		}
		if ((anchor & 1) != 0) {
			x -= width >> 1;
		} else if ((anchor & 8) != 0) {
			x -= width;
		}
		for (int i = 0; i < s.length(); ++i) {
			final char c = s.charAt(i);
			if (c != ' ') {
				paintAnim(g, 0, c < 256 ? charMap[c] & 0xFF : 0, x, y, 0, 0, 0);
			}
			x += advance(c);
		}
	}

	private int advance(char c) {
		if (c == ' ') {
			return (widths[0] & 0xFF) + frameParts[1];
		}
		return (widths[frameParts[(c < 256 ? charMap[c] & 0xFF : 0) << 2] & 0xFF] & 0xFF) + frameParts[1] + 2;
	}

	private static int u16(byte[] data, int p) {
		return (data[p] & 0xFF) | (data[p + 1] & 0xFF) << 8;
	}
}
