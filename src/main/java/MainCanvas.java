/*
 * Runs a full-screen MIDP canvas whose thread repaints about once every 66 ms, and each paint
 * turns raw key events into held, pressed and released bit masks before handing control to
 * GameCanvas.handleState. Around that loop it keeps static state shared by its own methods: a
 * forward-only reader for packed resource files, sound playback through one MMAPI player, text
 * slots with paged line wrapping and inline escapes, a wrapping offscreen tile buffer, settings in
 * a record store, and a stack-based menu system. Menus flow from openScreen and setScreen through
 * updateInput to handleMenuAction, which changes phase, screens and settings, while drawMenu and
 * drawDialog paint them. Resources must be opened with openResource, read in ascending entry order
 * with readResource and released with closeResource.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * All state is static, so the canvas instance and the static helpers share one copy of it; the
 * instance methods receive the platform callbacks (paint, keys, pointer, show and hide) and run
 * the frame loop.
 */
public final class MainCanvas extends Canvas implements Runnable {
	static Thread gameThread;
	static Graphics screenGraphics;
	static GameCanvas gameState;
	/**
	 * Name of the record store that loadOrSaveSettings opens, creating it when absent.
	 */
	private static String saveStoreName;
	/**
	 * Set when a restart is confirmed through code 24 with confirmAction 55; updateUnloadMission
	 * then takes its short path at step 4 and clears it.
	 */
	static boolean reloadMission;
	/**
	 * While true, updateInput only waits for select or a tap to close it, and drawMenu draws
	 * GameCanvas.drawOverlay instead of the menu.
	 */
	static boolean showingDialog;
	/**
	 * Checked at the top of paint; while true frames are still counted but no input or game state
	 * is processed.
	 */
	static boolean paused;
	static boolean spareFlag;
	static boolean instantScroll;
	static Image exitImage;
	/**
	 * Condition of the frame loop in run; once false the loop ends and the MIDlet is destroyed.
	 */
	static boolean running;
	/**
	 * Top-level mode. handleMenuAction sets 8 for the objectives view, 12 for help pages, 14 for
	 * credits and 15 after exit is confirmed; updateUnloadMission sets 5 once loading ends.
	 */
	static byte phase;
	/**
	 * Counts every paint call, including paused ones.
	 */
	static int frameCount;
	/**
	 * Time at the start of the current frame; run waits until 66 ms have passed since it, and
	 * pushState and popState set it to 0.
	 */
	static long frameStartTime;
	/**
	 * Key bits that were down at the previous paint; paint compares keyState against it to derive
	 * keysPressed and keysReleased.
	 */
	static int keysHeld;
	/**
	 * Bits that went down since the previous paint.
	 */
	static int keysPressed;
	/**
	 * Bits that went up since the previous paint.
	 */
	static int keysReleased;
	/**
	 * Live key bits written by the key callbacks; a press replaces the whole value, so only one
	 * key is seen down at a time.
	 */
	static int keyState;
	/**
	 * Keys released before any paint saw them down; paint leaves them in keyState for one frame
	 * and then removes them.
	 */
	static int keysTyped;
	/**
	 * Frames left during which key presses and repeats are ignored; run decrements it once per
	 * frame.
	 */
	static int inputDelay;
	static boolean soundEnabled;
	/**
	 * Toggled by menu code 61 and saved in byte 4 of the settings record.
	 */
	static boolean followHero;
	/**
	 * Cycles 0, 1, 2 through menu code 81 and is shown as text 82, 83 or 84.
	 */
	static int voiceMode;
	static byte language;
	/**
	 * State of nextRandom.
	 */
	static int randomSeed;
	/**
	 * Far end of the slide: drawMenu moves scrollOffset down to 0 on screen 2 and up to
	 * scrollLimit on screen 5, 10 pixels a frame.
	 */
	static int scrollLimit;
	static int scrollOffset;
	/**
	 * Signed slide steps left on the default screen; drawMenu offsets items by scrollSpeed ×
	 * itemSpacing and moves it one step toward 0 per call.
	 */
	static int scrollSpeed;
	static int itemSpacing;
	/**
	 * Screen that openScreen treats as the root, emptying the stack when it opens. Starts at 12
	 * and becomes 1 once firstListOpen passes 1 in loaded settings or through unlock toggle 8.
	 */
	static byte defaultScreen;
	/**
	 * confirmTextId is the text shown on confirmation screen 13 and confirmAction the code (36,
	 * 51, 54 or 55) that code 24 carries out there.
	 */
	static int confirmTextId;
	static int confirmAction;
	static int ticksPerSecond;
	static int cursorIcon;
	static int stepCounter;
	/**
	 * Saved in byte 1; the language codes 26 to 32 open screen 0 while it is set and then clear
	 * it.
	 */
	static boolean firstRun;
	/**
	 * Characters substituted for a %v escape, read as indexes into Sprite.charMap.
	 */
	static byte[] valueBuffer;
	static byte[][] bufferPool;
	public static Player musicPlayer;
	/**
	 * Position of the last pointer release, or -1000 once a hit test has consumed it.
	 */
	public static int pointerX;
	public static int pointerY;
	/**
	 * Where the last consumed tap landed, for later checks by consumeClickIn; -1000 when none.
	 */
	public static int lastClickX;
	public static int lastClickY;
	/**
	 * Set by drawDialog when a tap hits its up or down arrow, then read and cleared by updateInput
	 * as previous and next.
	 */
	public static boolean upArrowTapped;
	public static boolean downArrowTapped;
	/**
	 * redraw and frozen are set together when a mission starts loading.
	 */
	public static boolean redraw;
	/**
	 * While true, drawViewport, drawMenu and drawDialog return without drawing.
	 */
	public static boolean frozen;
	/**
	 * Set by handleTapButton when the row already selected is tapped again; updateInput treats it
	 * as select and clears it at the end of its call.
	 */
	public static boolean pointerHandled;
	/**
	 * Raw bytes of each sound, one slot per id 0 to 18, filled by loadSound and turned into a
	 * player on demand.
	 */
	static byte[][] soundData;
	/**
	 * The one player in use and the id it plays, or null and -1.
	 */
	private static Player soundPlayer;
	private static int currentSoundId;
	/**
	 * splashAllowed gates sound 1 in playSound; starting sound 1 clears it and stopping sound 1
	 * sets it to !splashPlayed.
	 */
	public static boolean splashPlayed;
	public static boolean splashAllowed;
	/**
	 * mimeTypes[i] is used when the first four bytes of a sound match soundHeaderMagic[i].
	 */
	private static String[] mimeTypes;
	private static int[][] soundHeaderMagic;
	/**
	 * Eight text slots: the UTF-8 bytes of zero-terminated entries and, per entry, the offset just
	 * after its terminator.
	 */
	static byte[][] textBytes;
	static short[][] textOffsets;
	/**
	 * Slot and entry whose layout is cached in the line and page arrays; -1 in layoutSlot forces a
	 * fresh layout.
	 */
	static int layoutSlot;
	static int layoutEntry;
	/**
	 * Font, palette and format-argument index in effect while text is laid out or drawn; escapes
	 * change them mid-text.
	 */
	static byte fontIndex;
	static byte textPalette;
	static byte formatArgIndex;
	/**
	 * Height of the font the layout started with; each line after the first on a page adds
	 * lineHeight + lineSpacing + 1.
	 */
	static int lineHeight;
	static int[] lineEnds;
	static int[] lineWidths;
	static byte[] lineFonts;
	/**
	 * Index of the line being filled; nextLine grows the line arrays by 30 when it reaches their
	 * length.
	 */
	static int lineCount;
	static int[] pageStarts;
	static int[] pageFirstLines;
	static int[] pageHeights;
	static int[] pageMaxWidths;
	/**
	 * Largest value anywhere in pageMaxWidths, computed by layoutText.
	 */
	static int maxLineWidth;
	static byte[] pageArgIndexes;
	static byte[] pageFonts;
	static byte[] pagePalettes;
	/**
	 * Index of the page being filled; pages below it are complete, so a request for an earlier
	 * page is drawn from the cached arrays.
	 */
	static byte pageIndex;
	/**
	 * Values for %n and argument-driven %i escapes, set by setFormatArg and consumed in order from
	 * formatArgIndex.
	 */
	static int[] formatArgs;
	/**
	 * When false, drawTextBytes skips the final coloured pass over non-ASCII glyphs.
	 */
	public static boolean shadowText;
	/**
	 * Extra pixels between lines, taken from TextFont.lineHeight() in loadFontData.
	 */
	public static int lineSpacing;
	public static TextFont fontReader;
	/**
	 * formatDigits writes characters into digitBuffer from digitChars, which covers radixes up to
	 * 16; ten slots hold any non-negative int in base 10.
	 */
	static byte[] digitBuffer;
	static final byte[] digitChars;
	/**
	 * offsetTable holds resourceCount offsets from the open file's header, nextResourceIndex is
	 * the first entry the reader can still reach, and resourceStream sits just past the last entry
	 * read.
	 */
	static int[] offsetTable;
	static int resourceCount;
	static int nextResourceIndex;
	static DataInputStream resourceStream;
	/**
	 * Tile buffer whose sides are whole multiples of 32, used as a ring: map pixel (x, y) lives at
	 * (x % width, y % height).
	 */
	static Image offscreenImage;
	static Graphics offscreenGraphics;
	/**
	 * Size of the visible map area in pixels.
	 */
	static int tileViewWidth;
	static int tileViewHeight;
	/**
	 * Map position last drawn by drawTileArea, or -1 to force a full redraw.
	 */
	static int viewX;
	static int viewY;
	/**
	 * Parallel stacks of phase, screen and selected item saved by pushState; stackDepth -1 means
	 * empty and the arrays hold 8 levels.
	 */
	static byte[] phaseStack;
	static byte[] screenStack;
	static byte[] itemStack;
	static byte stackDepth;
	/**
	 * Screen index into menuDefinitions, the selected position in menuItems (items start at 2),
	 * and the selection before the last move, used to tell the direction of travel.
	 */
	static byte currentScreen;
	static byte selectedItem;
	static byte lastSelectedItem;
	/**
	 * Items hidden above and below the visible window of a scrolling list.
	 */
	static int scrollTop;
	static int scrollBottom;
	/**
	 * Definition of the current screen; itemCount counts its visible items and selectableCount
	 * those that can be selected, both recomputed by setScreen.
	 */
	static byte[] menuItems;
	static byte itemCount;
	static byte selectableCount;
	/**
	 * On screens 1 and 12 drawMenu moves it with the selection, wrapping between 2 and the
	 * definition length minus 2.
	 */
	static int menuScrollPos;
	static byte[][] menuDefinitions;

	static {
		saveStoreName = "ROEUNLOCK";
		reloadMission = false;
		showingDialog = false;
		running = true;
		followHero = true;
		voiceMode = 1;
		// Seeded from the clock, so nextRandom differs between runs.
		randomSeed = (int) System.currentTimeMillis();
		scrollLimit = 110;
		// The slide starts halfway: 110 >> 1 = 55.
		scrollOffset = scrollLimit >> 1;
		scrollSpeed = 0;
		itemSpacing = 22;
		defaultScreen = 12;
		confirmTextId = 0;
		confirmAction = 0;
		ticksPerSecond = 14;
		cursorIcon = -1;
		stepCounter = 0;
		firstRun = true;
		pointerX = 0;
		pointerY = 0;
		lastClickX = 0;
		lastClickY = 0;
		upArrowTapped = false;
		downArrowTapped = false;
		redraw = false;
		frozen = false;
		pointerHandled = false;
		// 19 slots, matching the 0 to 18 range that playSound accepts.
		soundData = new byte[19][];
		currentSoundId = -1;
		splashAllowed = true;
		mimeTypes = new String[] { "audio/midi", "audio/x-wav", "audio/amr", "audio/mpeg" };
		// Four-byte file signatures checked in this order; row i matches mimeTypes[i].
		soundHeaderMagic = new int[][] { { 77, 84, 104, 100 }, { 82, 73, 70, 70 }, { 35, 33, 65, 77 },
				{ 73, 68, 51, 3 }, };
		textBytes = new byte[8][];
		textOffsets = new short[8][];
		// Starting capacity of 30 lines; nextLine grows these.
		lineEnds = new int[30];
		lineWidths = new int[30];
		lineFonts = new byte[30];
		// Starting capacity of 10 pages; nextPage grows these.
		pageStarts = new int[10];
		pageFirstLines = new int[10];
		pageHeights = new int[10];
		pageMaxWidths = new int[10];
		maxLineWidth = 0;
		pageArgIndexes = new byte[10];
		pageFonts = new byte[10];
		pagePalettes = new byte[10];
		formatArgs = new int[10];
		shadowText = true;
		digitBuffer = new byte[10];
		// Digit characters for radixes up to 16.
		digitChars = new byte[] { '0', '1', '2', '3', '4', '5', '6',
				'7', '8', '9', 'a', 'b', 'c', 'd', 'e',
				'f', };
		// Up to 8 nested screens.
		phaseStack = new byte[8];
		screenStack = new byte[8];
		itemStack = new byte[8];
		// -1 marks an empty stack.
		stackDepth = -1;
		lastSelectedItem = 2;
		// each menu: [0] layout flag, [1] title text or -1, item texts, then left and right soft key actions
		menuDefinitions = new byte[][] {
				{ 1, 17, 25, 24, 34, -1 },
				{ 1, 0, 36, 37, 80, 4, 64, 5, 51, 34, -1 },
				{ 1, 38, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 34, 35 },
				{ 1, -1, 40, 52, 4, 69, 55, 54, 51, 34, 35 },
				{ 1, 33, 35, -1, -1 },
				{ 1, 39, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 34, 35 },
				{ 1, 4, 17, 61, 81, 34, 35 },
				{ 1, -1, 70, 71, 72, 73, 74, 75, 76, 77, 78, 34, 35 },
				new byte[0],
				{ 1, -1, 85, 87, 34, -1 },
				{ 1, -1, 86, 87, 34, -1 },
				{ 1, 4, 17, 61, 81, 34, 35 },
				{ 1, 0, 36, 80, 4, 64, 5, 51, 34, -1 },
				{ 1, -1, 24, 25, 34, 35 },
				{ 1, -1, 67, 68, 69, 34, 35 },

		};

	}

	/**
	 * Interruptions are caught, so the call may return before millis have passed.
	 */
	public static void sleep(final int millis) {
		try {
			Thread.sleep(millis);
		} catch (final Exception ex) {
		}
	}

	/**
	 * The canvas is made current before the thread starts, and the 240 by 298 offscreen buffer
	 * exists before run's first paint; createOffscreen rounds it to 288 by 352.
	 */
	MainCanvas() {
		soundEnabled = true;
		gameState = new GameCanvas();
		phase = 11;
		GameCanvas.getTimeMillis();
		enterFullScreen();
		Display.getDisplay(GloftROLE.midlet).setCurrent(this);
		gameThread = new Thread(this);
		createOffscreen(240, 298);
		gameThread.start();
	}

	private void enterFullScreen() {
		this.setFullScreenMode(true);
	}

	/**
	 * Repaints synchronously once per frame, then spins with Thread.yield until 66 ms have passed
	 * since frameStartTime, about 15 frames per second. A negative elapsed time also ends the
	 * wait, and a frameStartTime of 0 ends it at once.
	 */
	public final void run() {
		// allocate the whole pool, then release its first 600 blocks
		bufferPool = new byte[1000][];
		try {
			// The catch stops allocation at the first failure, so later slots stay null and
			// nothing is retried.
			for (int i = 0; i < 1000; ++i) {
				bufferPool[i] = new byte[2048];
			}
		} catch (final Throwable ex) {
		}
		// The remaining 400 blocks, when they were allocated, stay referenced by bufferPool.
		for (int i = 0; i < 600; ++i) {
			bufferPool[i] = null;
		}
		if (bufferPool == null) {
			return;
		}
		while (running) {
			// onKeyPress and keyRepeated ignore keys until this reaches 0.
			if (inputDelay > 0) {
				--inputDelay;
			}
			frameStartTime = GameCanvas.getTimeMillis();
			this.repaint();
			// serviceRepaints blocks until paint has run, so the frame's logic is done before the
			// wait starts.
			this.serviceRepaints();
			long elapsed;
			// Example: if paint finished 20 ms after frameStartTime, the loop yields for about 46
			// ms more.
			do {
				elapsed = GameCanvas.getTimeMillis() - frameStartTime;
				Thread.yield();
			} while (elapsed >= 0L && elapsed < 66L);
		}
		// Reached only after running is cleared.
		GloftROLE.midlet.destroyApp(true);
	}

	/**
	 * Spreads loading over several calls, one step per call. It draws the first stepCounter bytes
	 * of GameCanvas.buffer, so the text grows by one byte per step. The counter returns to 0 only
	 * when step 4 takes the reloadMission path or step 6 finishes; the other steps leave it for the
	 * next call.
	 */
	static void updateUnloadMission() {
		// The counter selects the step below and also sets how many loading-bar bytes are shown.
		++stepCounter;
		GameCanvas.drawLoadingScreen();
		drawTextBytes(MainCanvas.screenGraphics, GameCanvas.fonts[0], GameCanvas.loadingBar, 0, stepCounter, 120, 170, 1,
				true);
		switch (stepCounter) {
		case 1: {
			// Step 1 only stops the current sound.
			stopSound();
			return;
		}
		case 2: {
			// Step 2 reloads text slots 4 and 3 from entries 4, 5, 12 and 13 of /t0, requested in
			// ascending order because readResource cannot go back.
			GameCanvas.pathFinder = null;
			GameCanvas.resetState(1);
			openResource("/t0");
			setTextData(4, readResource(4), readResource(5));
			setTextData(3, readResource(12), readResource(13));
			closeResource();
			return;
		}
		case 3: {
			GameCanvas.resetState(2);
			GameCanvas.resetState(3);
			return;
		}
		case 4: {
			// A restart skips the menu assets: phase 1 with redraw and frozen set, then the break
			// resets the counter.
			if (MainCanvas.reloadMission) {
				phase = 1;
				MainCanvas.redraw = true;
				MainCanvas.frozen = true;
				MainCanvas.reloadMission = false;
				break;
			}
			// Sprites 0, 2 and 3 come from entries 0, 2 and 3 of /dd11, each loaded only when
			// absent and requested in ascending order for the forward-only reader; after setCell
			// each drops its rawData reference.
			openResource("/dd11");
			if (GameCanvas.menuSprites[0] == null) {
				GameCanvas.menuSprites[0] = new Sprite();
				GameCanvas.menuSprites[0].load(readResource(0), 0);
				GameCanvas.menuSprites[0].setCell(0, 0, -1, -1);
				GameCanvas.menuSprites[0].rawData = null;
			}
			if (GameCanvas.menuSprites[2] == null) {
				GameCanvas.menuSprites[2] = new Sprite();
				GameCanvas.menuSprites[2].load(readResource(2), 0);
				GameCanvas.menuSprites[2].setCell(0, 0, -1, -1);
				GameCanvas.menuSprites[2].rawData = null;
			}
			if (GameCanvas.menuSprites[3] == null) {
				GameCanvas.menuSprites[3] = new Sprite();
				GameCanvas.menuSprites[3].load(readResource(3), 0);
				GameCanvas.menuSprites[3].setCell(0, 0, -1, -1);
				GameCanvas.menuSprites[3].rawData = null;
			}
			closeResource();
			return;
		}
		case 5: {
			GameCanvas.loadMenuSprites();
			return;
		}
		case 6: {
			openResource("/dd8");
			// Loads sound 1 from entry 1 of /dd8 unless already loaded, plays it with a loop count
			// of 50, then enters phase 5 and the default screen.
			loadSound(1, 1);
			closeResource();
			playSound(1, 50);
			phase = 5;
			openScreen(MainCanvas.defaultScreen);
			break;
		}
		default:
			return;
		}
		// Reached only through the break in step 4 or step 6.
		stepCounter = 0;
	}

	/**
	 * The platform calls this when the canvas leaves the display.
	 */
	protected final void hideNotify() {
		GameCanvas.pause();
	}

	/**
	 * The platform calls this when the canvas is shown again.
	 */
	protected final void showNotify() {
		GameCanvas.resume();
	}

	/**
	 * Tests the current pointer position against an open rectangle, edges excluded. A hit moves
	 * the position into lastClickX/Y and parks pointerX/Y at -1000, so the same tap cannot match a
	 * second rectangle. Example: left 0 and right 240 accept x from 1 to 239.
	 */
	private static boolean consumeTapIn(final int left, final int top, final int right, final int bottom) {
		final int px = pointerX;
		final int py = pointerY;
		final boolean hit;
		if (hit = (px > left && px < right && py > top && py < bottom)) {
			lastClickX = pointerX;
			lastClickY = pointerY;
			pointerX = -1000;
			pointerY = -1000;
		}
		return hit;
	}

	/**
	 * Presses are ignored; taps register on release.
	 */
	protected final void pointerPressed(final int x, final int y) {
	}

	/**
	 * Stores the release point for the next hit tests; another release before they run overwrites
	 * it.
	 */
	protected final void pointerReleased(final int x, final int y) {
		pointerX = x;
		pointerY = y;
	}

	/**
	 * Parks lastClickX/Y outside any rectangle, so consumeClickIn finds no hit.
	 */
	public static void clearLastClick() {
		lastClickX = -1000;
		lastClickY = -1000;
	}

	/**
	 * Tests the last consumed tap rather than the live pointer, and consumes it on a hit.
	 */
	public static boolean isClickedIn(final int left, final int top, final int right, final int bottom) {
		return consumeClickIn(left, top, right, bottom, true);
	}

	/**
	 * With consume false a hit leaves lastClickX/Y in place, so several rectangles can test the
	 * same tap.
	 */
	public static boolean consumeClickIn(final int left, final int top, final int right, final int bottom,
			final boolean consume) {
		final boolean hit;
		if ((hit = (lastClickX > left && lastClickX < right && lastClickY > top && lastClickY < bottom)) && consume) {
			lastClickX = -1000;
			lastClickY = -1000;
		}
		return hit;
	}

	/**
	 * Same test and consumption as consumeTapIn. Callers test rectangles one after another, so the
	 * first hit takes the tap and later tests fail.
	 */
	public static boolean consumePointerIn(final int left, final int top, final int right, final int bottom) {
		final boolean hit;
		if (hit = (pointerX > left && pointerX < right && pointerY > top && pointerY < bottom)) {
			lastClickX = pointerX;
			lastClickY = pointerY;
			pointerX = -1000;
			pointerY = -1000;
		}
		return hit;
	}

	/**
	 * Tests the given point, but on a hit records and parks the live pointer position, so callers
	 * pass pointerX and pointerY.
	 */
	private static boolean isTapInRect(final int left, final int top, final int right, final int bottom, final int x,
			final int y) {
		final boolean hit;
		if (hit = (x > left && x < right && y > top && y < bottom)) {
			lastClickX = pointerX;
			lastClickY = pointerY;
			pointerX = -1000;
			pointerY = -1000;
		}
		return hit;
	}

	/**
	 * A first tap on a row selects it; a tap on the row already selected sets pointerHandled,
	 * which updateInput treats as select. Example: with selectedItem 3, a tap on row 4 selects it,
	 * and a second tap there activates it.
	 */
	private static void handleTapButton(final int x, final int y, final int w, final int h, final int id) {
		if (isTapInRect(x, y, x + w, y + h, pointerX, pointerY)) {
			if (selectedItem == id) {
				pointerHandled = true;
				return;
			}
			selectedItem = (byte) id;
		}
	}

	/**
	 * -1 when no player is active.
	 */
	public static int getSoundId() {
		return currentSoundId;
	}

	/**
	 * A loop count of 1 plays the sound once.
	 */
	public static void playSoundOnce(final int soundId) {
		playSound(soundId, 1);
	}

	/**
	 * Plays sound soundId when sound is enabled and the id is 0 to 18. The same id already started
	 * is left running, a different id stops the old player first, and loops 0 keeps the player's
	 * loop count. Any exception drops the player and resets currentSoundId to -1.
	 */
	public static void playSound(final int soundId, final int loops) {
		if (soundId >= 0 && soundId < 19 && MainCanvas.soundEnabled) {
			// Sound 1 is refused after it has started once, until stopSound allows it again.
			if (soundId == 1 && !MainCanvas.splashAllowed) {
				return;
			}
			try {
				if (isSoundPlaying(soundId)) {
					return;
				}
				if (soundId != currentSoundId) {
					stopSound();
				}
				if (soundId != currentSoundId || soundPlayer == null) {
					createSoundPlayer(soundId);
				}
				if (soundPlayer == null) {
					return;
				}
				if (loops != 0) {
					soundPlayer.setLoopCount(loops);
				}
				// 300 is the MMAPI PREFETCHED state; prefetch is skipped when the player is
				// already there.
				if (soundPlayer.getState() != 300) {
					soundPlayer.prefetch();
				}
				soundPlayer.start();
				currentSoundId = soundId;
				if (soundId == 1) {
					splashAllowed = false;
				}
				System.out.println(new StringBuffer().append("Play sound id :  ").append(soundId).append(", loop: ")
						.append(loops).toString());
			} catch (final Exception ex) {
				currentSoundId = -1;
				soundPlayer = null;
				System.out.println(
						new StringBuffer().append("Error when play sound id :  ").append(soundId).toString());
			}
		}
	}

	/**
	 * True only for the current id with a player in state 400 (STARTED).
	 */
	private static boolean isSoundPlaying(final int soundId) {
		if (currentSoundId >= 0 && soundPlayer != null && soundPlayer.getState() == 400) {
			if (soundId == currentSoundId) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Steps the player down through the MMAPI states: STARTED 400 to PREFETCHED 300 by stop, to
	 * REALIZED 200 by deallocate, then close. Each step runs only when the player is in the state
	 * it needs, and Thread.yield gives it a moment after each call. Nothing happens when no sound
	 * is active.
	 */
	public static void stopSound() {
		if (currentSoundId >= 0 && soundPlayer != null) {
			try {
				if (soundPlayer.getState() == 400) {
					soundPlayer.stop();
					if (soundPlayer.getState() != 300) {
						Thread.yield();
					}
				}
				if (soundPlayer.getState() == 300) {
					soundPlayer.deallocate();
					if (soundPlayer.getState() != 200) {
						Thread.yield();
					}
				}
				if (soundPlayer.getState() == 200) {
					soundPlayer.close();
					if (soundPlayer.getState() == 0) {
						Thread.yield();
					}
				}
				soundPlayer = null;
				// Stopping sound 1 allows it again only when splashPlayed is false; splashPlayed
				// is then reset.
				if (currentSoundId == 1) {
					MainCanvas.splashAllowed = !MainCanvas.splashPlayed;
					System.out.println(MainCanvas.splashPlayed ? "no play splash!" : "still play splash!");
				}
				System.out
						.println(new StringBuffer().append("Stop sound id :  ").append(currentSoundId).toString());
				currentSoundId = -1;
				MainCanvas.splashPlayed = false;
			} catch (final Exception ex) {
				soundPlayer = null;
				currentSoundId = -1;
				System.out.println(
						new StringBuffer().append("Error when stop sound id :  ").append(currentSoundId).toString());
			}
		}
	}

	/**
	 * Only logs the request for ids 0 to 2; soundData is left as it is.
	 */
	public static void freeSoundPack(final int packId) {
		if (packId < 0 || packId > 2) {
			return;
		}
		System.out.println(new StringBuffer().append("Free sound pack ").append(packId).toString());
	}

	/**
	 * Compares the first four bytes of a sound with each row of soundHeaderMagic and returns the
	 * first matching row, or -1; header must hold at least four bytes.
	 */
	private static int detectMimeType(final byte[] header) {
		int found = -1;
		for (int i = 0; i < 4; ++i) {
			if (header[0] == soundHeaderMagic[i][0] && header[1] == soundHeaderMagic[i][1]
					&& header[2] == soundHeaderMagic[i][2] && header[3] == soundHeaderMagic[i][3]) {
				found = i;
				break;
			}
		}
		return found;
	}

	/**
	 * Builds and realizes a player from the stored bytes of soundId with the MIME type chosen from
	 * their header. Returns false and leaves soundPlayer null when the data is missing or the
	 * platform throws.
	 */
	private static boolean createSoundPlayer(final int soundId) {
		soundPlayer = null;
		if (soundData != null && soundData[soundId] != null) {
			final ByteArrayInputStream stream = new ByteArrayInputStream(soundData[soundId]);
			final String mime = mimeTypes[detectMimeType(soundData[soundId])];
			try {
				soundPlayer = Manager.createPlayer(stream, mime);
				soundPlayer.realize();
				// 200 is REALIZED; a yield gives the player a moment when realize left it
				// elsewhere.
				if (soundPlayer.getState() != 200) {
					Thread.yield();
				}
				stream.close();
				System.out
						.println(new StringBuffer().append("Sound Player ").append(soundId).append(" created!")
								.toString());
				return true;
			} catch (final Exception ex) {
				soundPlayer = null;
				System.out.println(
						new StringBuffer().append("Error when create player id :  ").append(soundId).toString());
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * entry is the index of the entry in the currently open resource file. A slot that is already
	 * filled is kept, so each sound is read only once.
	 */
	static void loadSound(final int soundId, final int entry) {
		if (soundData != null && soundData[soundId] == null) {
			try {
				// readResource returns null on failure, so the slot stays empty and a later call
				// tries again.
				soundData[soundId] = readResource(entry);
				System.out
						.println(new StringBuffer().append("Sound res ").append(soundId).append(" loaded!").toString());
			} catch (final Exception ex) {
			}
		}
	}

	/**
	 * Runs one logic frame: derives edge masks from keyState, publishes screen as screenGraphics
	 * for the drawing code, runs GameCanvas.handleState, then retires keys tapped within the
	 * frame. Exceptions from the game state are swallowed and the frame loop continues.
	 */
	public final void paint(final Graphics screen) {
		++frameCount;
		if (MainCanvas.paused) {
			return;
		}
		// The soft-key bits 0x10000 and 0x8000 are cleared after one frame held, so a held soft
		// key reports one press and then a release.
		if ((keysHeld & 0x10000) != 0x0) {
			keyState &= 0xFFFEFFFF;
		}
		if ((keysHeld & 0x8000) != 0x0) {
			keyState &= 0xFFFF7FFF;
		}
		// Example: keysHeld 0x20 and keyState 0x24 give keysPressed 0x04 and keysReleased 0.
		keysPressed = ((keysHeld ^ 0xFFFFFFFF) & keyState);
		keysReleased = (keysHeld & (keyState ^ 0xFFFFFFFF));
		keysHeld = keyState;
		MainCanvas.screenGraphics = screen;
		try {
			gameState.handleState();
		} catch (final Exception ex) {
		}
		// A key pressed and released before this frame was seen as held here and now leaves
		// keyState, so the next frame reports its release.
		if (keysTyped != 0) {
			keyState &= (keysTyped ^ 0xFFFFFFFF);
		}
		keysTyped = 0;
	}

	/**
	 * Writes value little-endian into four bytes from pos and returns pos + 4.
	 */
	private static int writeInt(final byte[] buf, int pos, final int value) {
		buf[pos++] = (byte) (value & 0xFF);
		buf[pos++] = (byte) (value >>> 8 & 0xFF);
		buf[pos++] = (byte) (value >>> 16 & 0xFF);
		buf[pos++] = (byte) (value >>> 24 & 0xFF);
		return pos;
	}

	/**
	 * Little-endian 16-bit read of pos and pos + 1.
	 */
	private static short readShort(final byte[] buf, int pos) {
		return (short) ((buf[pos++] & 0xFF) | ((buf[pos] & 0xFF) << 8));
	}

	/**
	 * Little-endian read of four bytes from pos, the inverse of writeInt.
	 */
	private static int readInt(final byte[] buf, int pos) {
		return (buf[pos++] & 0xFF) | ((buf[pos++] & 0xFF) << 8) | ((buf[pos++] & 0xFF) << 16)
				| ((buf[pos] & 0xFF) << 24);
	}

	/**
	 * Linear congruential step on randomSeed; the unsigned shift returns the top 16 bits, 0 to
	 * 65535.
	 */
	static int nextRandom() {
		randomSeed = 1664525 * randomSeed + 1013904223;
		return randomSeed >>> 16;
	}

	private static int abs(final int value) {
		if (value > 0) {
			return value;
		}
		return -value;
	}

	/**
	 * Clears every key mask and ignores presses for delay frames, so a key still down from the
	 * previous screen does not act on the next one.
	 */
	static void resetInput(final int delay) {
		inputDelay = delay;
		keysHeld = 0;
		keysPressed = 0;
		keyState = 0;
		keysReleased = 0;
	}

	protected final void keyPressed(final int key) {
		onKeyPress(key);
	}

	/**
	 * Replaces keyState rather than adding to it, so a second key pressed while one is down takes
	 * over; an unmapped key gives 0 and clears it.
	 */
	private static void onKeyPress(final int key) {
		if (inputDelay > 0) {
			return;
		}
		keyState = keyToMask(key);
	}

	/**
	 * Repeats set the same single-key mask as a press.
	 */
	protected final void keyRepeated(final int key) {
		if (inputDelay > 0) {
			return;
		}
		keyState = keyToMask(key);
	}

	/**
	 * When GameCanvas.checkKey2 returns true the release is ignored.
	 */
	protected final void keyReleased(final int key) {
		Object unusedRef = null;
		if (GameCanvas.checkKey2()) {
			return;
		}
		onKeyRelease(key);
	}

	/**
	 * Releases of codes -21 and -22, which map to the soft-key bits, are ignored; paint clears
	 * those bits after one frame instead. A key whose bit is in keysHeld leaves keyState at once;
	 * one released before any paint saw it goes to keysTyped, so it still counts as pressed for
	 * one frame.
	 */
	private static void onKeyRelease(final int key) {
		if (key == -21 || key == -22) {
			return;
		}
		final int mask = keyToMask(key);
		if ((keysHeld & mask) != 0x0) {
			keyState &= (mask ^ 0xFFFFFFFF);
			return;
		}
		keysTyped |= mask;
	}

	/**
	 * Digits '0' to '9' (codes 48 to 57) map to bits 0x1 to 0x200, codes -1 to -5 to 0x400 to
	 * 0x4000, -21 and -22 to 0x8000 and 0x10000 (the left and right soft-key actions in
	 * updateInput), '*' to 0x40000 and '#' to 0x80000. Anything else gives 0.
	 */
	private static int keyToMask(final int key) {
		switch (key) {
		case 48: {
			return 1;
		}
		case 49: {
			return 2;
		}
		case 50: {
			return 4;
		}
		case 51: {
			return 8;
		}
		case 52: {
			return 16;
		}
		case 53: {
			return 32;
		}
		case 54: {
			return 64;
		}
		case 55: {
			return 128;
		}
		case 56: {
			return 256;
		}
		case 57: {
			return 512;
		}
		case -1: {
			return 1024;
		}
		case -2: {
			return 2048;
		}
		case -3: {
			return 4096;
		}
		case -4: {
			return 8192;
		}
		case -5: {
			return 16384;
		}
		case -21: {
			return 32768;
		}
		case -22: {
			return 65536;
		}
		case 42: {
			return 262144;
		}
		case 35: {
			return 524288;
		}
		default: {
			return 0;
		}
		}
	}

	/**
	 * With offsets, the table is a little-endian short count followed by count shorts, read from
	 * bytes 2, 4 and so on ((i + 1) << 1). Without, offsets are found by scanning the text for
	 * zero terminators.
	 */
	static void setTextData(final int slot, final byte[] text, final byte[] offsets) {
		textBytes[slot] = text;
		if (offsets == null) {
			buildTextOffsets(slot);
			return;
		}
		final short count = readShort(offsets, 0);
		textOffsets[slot] = new short[count];
		for (int i = 0; i < count; ++i) {
			textOffsets[slot][i] = readShort(offsets, i + 1 << 1);
		}
	}

	/**
	 * Emptying both arrays makes textOffsetAt and textLengthAt return -1 for the slot.
	 */
	static void clearTextData(final int slot) {
		textOffsets[slot] = null;
		textBytes[slot] = null;
	}

	/**
	 * Two passes: count the zero bytes, then record the position after each. Example: bytes 'a',
	 * 'b', 0, 'c', 0 give offsets {3, 5}, so entry 0 starts at 0 with length 2 and entry 1 starts
	 * at 3 with length 1.
	 */
	private static void buildTextOffsets(final int slot) {
		final int length = textBytes[slot].length;
		int count = 0;
		for (int i = 0; i < length; ++i) {
			if (textBytes[slot][i] == 0) {
				++count;
			}
		}
		textOffsets[slot] = new short[count];
		int k = 0;
		for (int j = 0; j < length; ++j) {
			if (textBytes[slot][j] == 0) {
				textOffsets[slot][k++] = (short) (j + 1);
			}
		}
	}

	/**
	 * Entry 0 starts at byte 0 and entry i at the offset stored for entry i - 1; -1 marks an empty
	 * slot or an index out of range.
	 */
	private static int textOffsetAt(final int slot, final int index) {
		if (slot >= 0 && slot < 8 && textBytes[slot] != null && textOffsets[slot] != null && index >= 0
				&& index < textOffsets[slot].length) {
			if (index == 0) {
				return 0;
			}
			return textOffsets[slot][index - 1] & 0xFFFF;
		} else {
			return -1;
		}
	}

	/**
	 * Length up to but not including the entry's zero terminator; a start of -1 from textOffsetAt
	 * yields -1.
	 */
	private static int textLengthAt(final int slot, final int index, final int start) {
		if (slot >= 0 && slot < 8 && textBytes[slot] != null && textOffsets[slot] != null && index >= 0
				&& index < textOffsets[slot].length && start >= 0) {
			return (textOffsets[slot][index] & 0xFFFF) - start - 1;
		}
		return -1;
	}

	/**
	 * Indexes of 10 or more are dropped.
	 */
	static void setFormatArg(final int index, final int value) {
		if (index < 10) {
			formatArgs[index] = value;
		}
	}

	/**
	 * Lays out one text entry into pages of width by height without drawing, so pageHeights and
	 * pageMaxWidths can be read afterwards. The layout is cached per slot and entry. A different
	 * pair starts again from page 0; the same pair continues from the last page laid out.
	 */
	static void layoutText(final Sprite[] fonts, final Sprite font, final int slot, final int entry,
			final int fontNo, final int width, final int height, final int page) {
		// Switching to another text discards the cached lines and pages.
		if (slot != layoutSlot || entry != layoutEntry) {
			pageIndex = 0;
			lineCount = 0;
		}
		layoutSlot = slot;
		layoutEntry = entry;
		fontIndex = (byte) fontNo;
		lineHeight = fonts[fontNo].getHeight();
		textPalette = 0;
		formatArgIndex = 0;
		final int start = textOffsetAt(slot, entry);
		final int len = textLengthAt(slot, entry, start);
		// Only a page not yet laid out triggers wrapping; earlier pages reuse the arrays.
		if (page >= MainCanvas.pageIndex) {
			String text = "";
			try {
				text = new String(MainCanvas.textBytes[slot], start, len, "UTF-8");
			} catch (final Exception ex) {
			}
			// Wrapping resumes after the first line of the page being filled, which was already
			// complete when that page was opened.
			final int from = (MainCanvas.pageIndex == 0) ? 0
					: (MainCanvas.lineEnds[MainCanvas.pageFirstLines[MainCanvas.pageIndex]] + 1);
			// Both branches of the length expression end the range at text.length().
			wrapText(fonts, font, text, from,
					from + ((MainCanvas.pageIndex == 0) ? text.length() : (text.length() - from)), width, height,
					page);
		}
		// The maximum covers every entry of pageMaxWidths, across all pages.
		MainCanvas.maxLineWidth = 0;
		for (int k = 0; k < MainCanvas.pageMaxWidths.length; ++k) {
			if (MainCanvas.maxLineWidth < MainCanvas.pageMaxWidths[k]) {
				MainCanvas.maxLineWidth = MainCanvas.pageMaxWidths[k];
			}
		}
	}

	/**
	 * Uses the same caching as layoutText, then draws one page. Returns true when that page is
	 * the last one.
	 */
	static boolean drawLaidOutText(final Graphics graphics, final Sprite[] fonts, final Sprite font,
			final int slot, final int entry, final int fontNo, final int x, final int y, final int width,
			final int height, final int page, final int flags) {
		// Shares the cache rules of layoutText, so drawing a page after layoutText reuses its
		// layout.
		if (slot != layoutSlot || entry != layoutEntry) {
			pageIndex = 0;
			lineCount = 0;
		}
		layoutSlot = slot;
		layoutEntry = entry;
		fontIndex = (byte) fontNo;
		lineHeight = fonts[fontNo].getHeight();
		textPalette = 0;
		formatArgIndex = 0;
		final int start = textOffsetAt(slot, entry);
		final int len = textLengthAt(slot, entry, start);
		return drawTextRun(graphics, fonts, font, textBytes[slot], start, len, x, y, width, height, page, flags);
	}

	private static boolean drawTextRun(final Graphics graphics, final Sprite[] fonts, final Sprite font,
			final byte[] text, final int start, final int len, int x, int y, final int width, final int height,
			final int page, final int flags) {
		final int baseX = x;
		String s = "";
		try {
			s = new String(text, start, len, "UTF-8");
		} catch (final Exception ex) {
		}
		if (page >= pageIndex) {
			// Layout resumes after the first line of the page being filled, and in both cases runs
			// to the end of s.
			final int from = (pageIndex == 0) ? 0 : (lineEnds[pageFirstLines[pageIndex]] + 1);
			final int count = (pageIndex == 0) ? s.length() : (0 + s.length() - from);
			if (pageIndex == 0) {

			}
			wrapText(fonts, font, s, from, from + count, width, height, page);
		}
		// Half the free width beside the page's widest line; right alignment subtracts it, so
		// right-aligned lines end flush with the centred block.
		final int margin = (width - MainCanvas.pageMaxWidths[page]) >> 1;
		if ((flags & 0x2) != 0x0) {
			// Vertical centring; for example height 60 with a 33-pixel page moves y down by 13.
			y += (height - MainCanvas.pageHeights[page] >> 1);
		}

		// The page is drawn with the argument index, font and palette recorded at its start, and
		// the layout values are restored after the loop so later layout calls continue from where
		// wrapping left them.
		final byte savedNum = MainCanvas.formatArgIndex;
		MainCanvas.formatArgIndex = MainCanvas.pageArgIndexes[page];

		final byte savedFont = MainCanvas.fontIndex;
		MainCanvas.fontIndex = MainCanvas.pageFonts[page];
		fonts[MainCanvas.fontIndex].setPalette(MainCanvas.pagePalettes[page]);

		// wrapText fills pageFirstLines[page + 1] either when it opens the next page or in its
		// closing entry.
		final int end = MainCanvas.pageFirstLines[page + 1];
		for (int line = MainCanvas.pageFirstLines[page]; line < end; ++line) {
			try {
				if ((flags & 0x8) != 0x0) {
					x = baseX + width - margin - MainCanvas.lineWidths[line];
				} else if ((flags & 0x1) != 0x0) {
					x = baseX + (width - MainCanvas.lineWidths[line] >> 1);
				}
				// Each line runs from just after the previous line's last character up to lineEnds[line]
				// inclusive.
				final int lineStart = (line == 0) ? 0 : (MainCanvas.lineEnds[line - 1] + 1);
				drawFontTextSpan(graphics, fonts, font, s, lineStart, MainCanvas.lineEnds[line] - lineStart + 1, x,
						y + MainCanvas.lineSpacing + 1);
				// The last line adds no spacing below itself.
				if (line < end - 1) {
					y += MainCanvas.lineHeight + MainCanvas.lineSpacing + 1;
				}
			} catch (final Exception ex2) {
				continue;
			}
		}
		MainCanvas.formatArgIndex = savedNum;
		MainCanvas.fontIndex = savedFont;
		// pageStarts holds one entry more than there are pages, and it equals the text length only
		// after the final page.
		if (MainCanvas.pageStarts[page + 1] == s.length()) {
			return true;
		}
		return false;
	}

	/**
	 * Full-width colon, comma, full stop, semicolon, question and exclamation marks, closing
	 * parenthesis and ideographic comma, plus a closing double quote, an ellipsis and an em dash,
	 * none of which may start a wrapped line.
	 */
	private static boolean isFullWidthPunct(final char ch) {
		final char[] punct = { '\uff1a', '\uff0c', '\u3002', '\uff1b', '\uff1f', '\uff01', '\uff09', '\u3001',
				'\uff1f', '\u201d', '\u2026', '\u2014' };
		for (int i = 0; i < punct.length; ++i) {
			if (punct[i] == ch) {
				return true;
			}
		}
		return false;
	}

	/**
	 * ASCII punctuation given the same treatment.
	 */
	private static boolean isAsciiPunct(final char ch) {
		final char[] punct = { ':', ',', '.', ';', '?', '!', ')', '/' };
		for (int i = 0; i < punct.length; ++i) {
			if (punct[i] == ch) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Wraps s[from, to) into lines and pages. For each line, lineEnds holds the index of its last
	 * character, lineWidths its pixel width and lineFonts its tallest font. For each page,
	 * pageStarts holds the first character, pageFirstLines the first line, pageHeights the height used
	 * and pageMaxWidths the widest line. pageArgIndexes, pageFonts and pagePalettes hold the
	 * number index, font and palette in effect when the page starts. Layout stops as soon as the
	 * requested page is complete.
	 */
	private static void wrapText(final Sprite[] fonts, final Sprite font, final String s, final int from,
			final int to, final int width, final int height, final int page) {
		// lastBreak and the values beside it hold the state after the previous character, so an
		// overflow can roll the line back to it.
		int lastBreak = 0;
		int lastBreakW = 0;
		byte lastBreakFont = 0;
		byte lastBreakNum = 0;
		byte curFont = MainCanvas.fontIndex;
		byte curStyle = MainCanvas.textPalette;
		byte curNum = MainCanvas.formatArgIndex;
		int lineBreakFlag = 0;
		int firstLine = 0;
		final int length = s.length();
		if (MainCanvas.lineCount == 0) {
			MainCanvas.lineWidths[0] = 0;
			MainCanvas.pageStarts[0] = 0;
			MainCanvas.pageFirstLines[0] = 0;
			MainCanvas.pageFonts[0] = curFont;
			MainCanvas.pageArgIndexes[0] = 0;
			MainCanvas.lineFonts[0] = curFont;
			MainCanvas.pagePalettes[0] = curStyle;
			firstLine = 1;
		}
		for (int pos = from; pos < to; ++pos) {
			try {
				char ch;
				// Printable ASCII goes through the font sprite's glyph tables; space, newline and
				// characters above 0x7F are handled below, and other control characters add no
				// width.
				if ((ch = s.charAt(pos)) > ' ' && ch <= '\u007f') {
					int glyph;
					int module;
					if (ch == '%') {
						char escape;
						if ((escape = s.charAt(++pos)) == 'n') {
							// %n adds the width of formatArgs[formatArgIndex] in decimal, then the
							// argument index advances.
							final int digitCount = formatDigits(MainCanvas.formatArgs[MainCanvas.formatArgIndex], 10, -1);
							for (int k = 0; k < digitCount; ++k) {
								glyph = (Sprite.charMap[MainCanvas.digitBuffer[k]] & 0xFF);
								module = (fonts[MainCanvas.fontIndex].frameParts[glyph << 2] & 0xFF);
								MainCanvas.lineWidths[MainCanvas.lineCount] += (fonts[MainCanvas.fontIndex].widths[module]
										& 0xFF) + fonts[MainCanvas.fontIndex].frameParts[1] + 2;
							}
							++MainCanvas.formatArgIndex;
						} else if (escape == 'v') {
							// %v adds the width of every character in valueBuffer.
							final int valueLen = MainCanvas.valueBuffer.length;
							for (int k = 0; k < valueLen; ++k) {
								glyph = (Sprite.charMap[MainCanvas.valueBuffer[k]] & 0xFF);
								module = (fonts[MainCanvas.fontIndex].frameParts[glyph << 2] & 0xFF);
								MainCanvas.lineWidths[MainCanvas.lineCount] += (fonts[MainCanvas.fontIndex].widths[module]
										& 0xFF) + fonts[MainCanvas.fontIndex].frameParts[1] + 2;
							}
						} else if (escape == 'i') {
							// %i is an icon frame of font, numbered by the digits that follow or,
							// when a space or newline follows, by the next format argument; '%i12
							// ' gives frame 12.
							int num;
							if (pos + 1 < length && s.charAt(pos + 1) != '\n' && s.charAt(pos + 1) != ' ') {
								int digit = s.charAt(++pos);
								while (true) {
									num = digit - 48;
									if (pos + 1 >= length || s.charAt(pos + 1) == '\n' || s.charAt(pos + 1) == ' ') {
										break;
									}
									digit = num * 10 + s.charAt(++pos);
								}
							} else {
								num = MainCanvas.formatArgs[MainCanvas.formatArgIndex];
								++MainCanvas.formatArgIndex;
							}
							// The icon counts only when font is given and has that frame.
							if (font != null && num < font.frames.length) {
								MainCanvas.lineWidths[MainCanvas.lineCount] += font.getFrameWidth(num)
										+ fonts[MainCanvas.fontIndex].frameParts[1];
							}
						} else if (escape == 'f') {
							// %f switches font; digits accumulate until a space, newline or the
							// end, so '%f12 ' reads 1 and then 1 × 10 + 2 = 12. The line keeps the
							// tallest font it used, and the terminator is skipped.
							int digit = s.charAt(++pos);
							while (true) {
								final int fontNo = digit - 48;
								if (pos + 1 >= length || s.charAt(pos + 1) == '\n' || s.charAt(pos + 1) == ' ') {
									if (fontNo < fonts.length) {
										if (fonts[fontNo].heights[0] > fonts[MainCanvas.lineFonts[MainCanvas.lineCount]].heights[0]) {
											MainCanvas.lineFonts[MainCanvas.lineCount] = (byte) fontNo;
										}
										MainCanvas.fontIndex = (byte) fontNo;
										MainCanvas.textPalette = 0;
									}
									++pos;
									break;
								}
								digit = fontNo * 10 + s.charAt(++pos);
							}
							lastBreak = pos;
						} else if (escape == 'p') {
							// %p selects a palette of the current font, read the same way and
							// ignored when out of range.
							int digit = s.charAt(++pos);
							while (true) {
								final int paletteNo = digit - 48;
								if (pos + 1 >= length || s.charAt(pos + 1) == '\n' || s.charAt(pos + 1) == ' ') {
									if (paletteNo < fonts[MainCanvas.fontIndex].paletteCount) {
										MainCanvas.textPalette = (byte) paletteNo;
									}
									++pos;
									break;
								}
								digit = paletteNo * 10 + s.charAt(++pos);
							}
						} else if (escape == '%') {
							// %% adds the width of a literal percent glyph.
							glyph = (Sprite.charMap[escape] & 0xFF);
							module = (fonts[MainCanvas.fontIndex].frameParts[glyph << 2] & 0xFF);
							MainCanvas.lineWidths[MainCanvas.lineCount] += (fonts[MainCanvas.fontIndex].widths[module]
									& 0xFF) + fonts[MainCanvas.fontIndex].frameParts[1] + 2;
						} else if (escape == 'C') {
							// %C adds the fixed 12-pixel width used for non-ASCII glyphs.
							MainCanvas.lineWidths[MainCanvas.lineCount] += 12 + fonts[MainCanvas.fontIndex].frameParts[1]
									+ 2;
						}
					} else {
						// Advance is the glyph module width + the font's spacing at frameParts[1]
						// + 2; drawFontTextSpan and drawTextBytes use the same sum.
						glyph = (Sprite.charMap[ch] & 0xFF);
						module = (fonts[MainCanvas.fontIndex].frameParts[glyph << 2] & 0xFF);
						MainCanvas.lineWidths[MainCanvas.lineCount] += (fonts[MainCanvas.fontIndex].widths[module] & 0xFF)
								+ 2 + fonts[MainCanvas.fontIndex].frameParts[1];
					}
					// The line breaks before the character that overflowed: it ends at lastBreak,
					// the width, tallest font and argument index roll back with it, and the loop
					// resumes after lastBreak. While lastBreak is 0 no rollback happens.
					if (MainCanvas.lineWidths[MainCanvas.lineCount] > width && lastBreak > 0) {
						// do not start a line with punctuation
						while (isFullWidthPunct(s.charAt(lastBreak + 1)) || isAsciiPunct(s.charAt(lastBreak + 1))) {
							--lastBreak;
							// Each step back subtracts the 12-pixel full-width advance, whatever
							// the character.
							lastBreakW -= 12 + fonts[MainCanvas.fontIndex].frameParts[1] + 2;
						}
						MainCanvas.lineEnds[MainCanvas.lineCount] = lastBreak;
						MainCanvas.lineWidths[MainCanvas.lineCount] = lastBreakW;
						MainCanvas.lineFonts[MainCanvas.lineCount] = lastBreakFont;
						MainCanvas.formatArgIndex = lastBreakNum;
						pos = lastBreak;
						lineBreakFlag = 1;
					}
				} else if (ch == ' ') {
					// A space adds the width of module 0 and the spacing, without the extra 2.
					MainCanvas.lineWidths[MainCanvas.lineCount] += (fonts[MainCanvas.fontIndex].widths[0] & 0xFF)
							+ fonts[MainCanvas.fontIndex].frameParts[1];
				} else if (ch == '\n') {
					// A newline ends the line at its own index and adds no width.
					MainCanvas.lineEnds[MainCanvas.lineCount] = pos;
					lineBreakFlag = 1;
				} else if (ch > '\u007f') {
					MainCanvas.lineWidths[MainCanvas.lineCount] += 12 + fonts[MainCanvas.fontIndex].frameParts[1] + 2;
					if (MainCanvas.lineWidths[MainCanvas.lineCount] > width && lastBreak > 0) {
						while (isFullWidthPunct(s.charAt(lastBreak + 1)) || isAsciiPunct(s.charAt(lastBreak + 1))) {
							--lastBreak;
							lastBreakW -= 12 + fonts[MainCanvas.fontIndex].frameParts[1] + 2;
						}
						MainCanvas.lineEnds[MainCanvas.lineCount] = lastBreak;
						MainCanvas.lineWidths[MainCanvas.lineCount] = lastBreakW;
						MainCanvas.lineFonts[MainCanvas.lineCount] = lastBreakFont;
						MainCanvas.formatArgIndex = lastBreakNum;
						pos = lastBreak;
						lineBreakFlag = 1;
					}
				}
				lastBreak = pos;
				lastBreakW = MainCanvas.lineWidths[MainCanvas.lineCount];
				lastBreakFont = MainCanvas.lineFonts[MainCanvas.lineCount];
				lastBreakNum = MainCanvas.formatArgIndex;
				// The last character of the range closes the current line.
				if (pos == to - 1) {
					MainCanvas.lineEnds[MainCanvas.lineCount] = to - 1;
					lineBreakFlag = 1;
				}
				if (lineBreakFlag != 0) {
					// The spacing after the line's last glyph is removed from its width.
					MainCanvas.lineWidths[MainCanvas.lineCount] -= fonts[MainCanvas.fontIndex].frameParts[1];
					if (firstLine != 0) {
						// The first line of the text sets the page height to lineSpacing + 1 and
						// the page width to its own.
						MainCanvas.pageHeights[MainCanvas.pageIndex] = MainCanvas.lineSpacing + 1;
						MainCanvas.pageMaxWidths[MainCanvas.pageIndex] = MainCanvas.lineWidths[MainCanvas.lineCount];
						firstLine = 0;
					} else {
						// Example: lineHeight 12, lineSpacing 2 and height 60 give heights 3, 18,
						// 33 and 48; a fifth line would make 63, so it opens a new page.
						final int step = MainCanvas.lineHeight + MainCanvas.lineSpacing + 1;
						MainCanvas.pageHeights[MainCanvas.pageIndex] += step;
						if (MainCanvas.pageHeights[MainCanvas.pageIndex] > height) {
							// the line does not fit: it starts a new page
							MainCanvas.pageHeights[MainCanvas.pageIndex] -= step;
							nextPage();
							// The new page starts after the previous line's last character and
							// begins with the current line, carrying the argument index, font and
							// palette in effect where that line began.
							MainCanvas.pageStarts[MainCanvas.pageIndex] = MainCanvas.lineEnds[MainCanvas.lineCount - 1]
									+ 1;
							MainCanvas.pageFirstLines[MainCanvas.pageIndex] = MainCanvas.lineCount;
							MainCanvas.pageHeights[MainCanvas.pageIndex] = MainCanvas.lineSpacing + 1;
							MainCanvas.pageMaxWidths[MainCanvas.pageIndex] = MainCanvas.lineWidths[MainCanvas.lineCount];
							MainCanvas.pageArgIndexes[MainCanvas.pageIndex] = curNum;
							MainCanvas.pageFonts[MainCanvas.pageIndex] = curFont;
							MainCanvas.pagePalettes[MainCanvas.pageIndex] = curStyle;
						} else if (MainCanvas.lineWidths[MainCanvas.lineCount] > MainCanvas.pageMaxWidths[MainCanvas.pageIndex]) {
							MainCanvas.pageMaxWidths[MainCanvas.pageIndex] = MainCanvas.lineWidths[MainCanvas.lineCount];
						}
					}
					// A new line is opened only while characters remain.
					if (pos < length - 1) {
						nextLine();
						MainCanvas.lineWidths[MainCanvas.lineCount] = 0;
						MainCanvas.lineFonts[MainCanvas.lineCount] = MainCanvas.fontIndex;
						lastBreak = 0;
					}
					// Stops once the requested page is complete; pageStarts and pageFirstLines for
					// page + 1 were set when that page was opened.
					if (page < MainCanvas.pageIndex) {
						return;
					}
					// These record the state at the start of the next line, in case it opens a
					// page.
					curFont = MainCanvas.fontIndex;
					curStyle = MainCanvas.textPalette;
					curNum = MainCanvas.formatArgIndex;
					lineBreakFlag = 0;
				}
			} catch (final Exception ex3) {
				// Errors such as reading past the end of s after an escape skip to the next
				// character.
				continue;
			}
		}
		// Closes the text with one page past the last. Its pageStarts is the text length and its
		// pageFirstLines is one past the last line, so page + 1 is always a valid bound.
		nextPage();
		MainCanvas.pageStarts[MainCanvas.pageIndex] = length;
		MainCanvas.pageFirstLines[MainCanvas.pageIndex] = MainCanvas.lineCount + 1;
	}

	/**
	 * Draws s[from, from + count) using the same widths as wrapText, so glyphs land where the
	 * layout placed them. Glyphs are drawn 10 pixels above y.
	 */
	private static void drawFontTextSpan(final Graphics graphics, final Sprite[] fonts, final Sprite font,
			final String s, final int from, final int count, final int x, final int y) {
		int glyph = 0;
		final int raise = 6 + 4;
		int penX = x;
		int penY = y - raise;
		final int end = from + count;
		// Each escape and character advances penX by the same amounts wrapText counted.
		for (int pos = from; pos < end; ++pos) {
			try {
				// Stops at the end of s even when count reaches past it.
				if (pos == s.length()) {
					return;
				}
				char ch;
				if ((ch = s.charAt(pos)) > ' ' && ch <= '\u007f') {
					int module;
					if (ch == '%') {
						char escape;
						if ((escape = s.charAt(++pos)) == 'n') {
							final int digitCount = formatDigits(MainCanvas.formatArgs[MainCanvas.formatArgIndex], 10, -1);
							for (int k = 0; k < digitCount; ++k) {
								glyph = (Sprite.charMap[MainCanvas.digitBuffer[k]] & 0xFF);
								module = (fonts[MainCanvas.fontIndex].frameParts[glyph << 2] & 0xFF);
								fonts[MainCanvas.fontIndex].paintAnim(graphics, 0, glyph, penX, penY, 0, 0, 0);
								penX += (fonts[MainCanvas.fontIndex].widths[module] & 0xFF)
										+ fonts[MainCanvas.fontIndex].frameParts[1] + 2;
							}
							++MainCanvas.formatArgIndex;
						} else if (escape == 'v') {
							final int valueLen = MainCanvas.valueBuffer.length;
							for (int k = 0; k < valueLen; ++k) {
								glyph = (Sprite.charMap[MainCanvas.valueBuffer[k]] & 0xFF);
								module = (fonts[MainCanvas.fontIndex].frameParts[glyph << 2] & 0xFF);
								fonts[MainCanvas.fontIndex].paintAnim(graphics, 0, glyph, penX, penY, 0, 0, 0);
								penX += (fonts[MainCanvas.fontIndex].widths[module] & 0xFF)
										+ fonts[MainCanvas.fontIndex].frameParts[1] + 2;
							}
						} else if (escape == 'i') {
							int num;
							if (pos + 1 < end && s.charAt(pos + 1) != '\n' && s.charAt(pos + 1) != ' ') {
								int digit = s.charAt(++pos);
								while (true) {
									num = digit - 48;
									if (pos + 1 >= end || s.charAt(pos + 1) == '\n' || s.charAt(pos + 1) == ' ') {
										break;
									}
									digit = num * 10 + s.charAt(++pos);
								}
							} else {
								num = MainCanvas.formatArgs[MainCanvas.formatArgIndex];
								++MainCanvas.formatArgIndex;
							}
							if (font != null && num < font.frames.length) {
								font.paint(graphics, num, penX, penY, 0, 0, 0);
								penX += font.getFrameWidth(num) + fonts[MainCanvas.fontIndex].frameParts[1] + 2;
							}
						} else if (escape == 'f') {
							int digit = s.charAt(++pos);
							while (true) {
								final int fontNo = digit - 48;
								if (pos + 1 >= end || s.charAt(pos + 1) == '\n' || s.charAt(pos + 1) == ' ') {
									if (fontNo < fonts.length) {
										// Keeps glyph bottoms aligned when the font height
										// changes: going from height 12 to 16 moves penY up by 4.
										penY += (fonts[MainCanvas.fontIndex].heights[0] & 0xFF)
												- (fonts[fontNo].heights[0] & 0xFF);
										MainCanvas.fontIndex = (byte) fontNo;

										fonts[fontNo].setPalette(0);
									}
									break;
								}
								digit = fontNo * 10 + s.charAt(++pos);
							}
							// Skips the space or newline that ends the number.
							++pos;
						} else if (escape == 'p') {
							int digit = s.charAt(++pos);
							while (true) {
								final int paletteNo = digit - 48;
								if (pos + 1 >= end || s.charAt(pos + 1) == '\n' || s.charAt(pos + 1) == ' ') {
									if (paletteNo < fonts[MainCanvas.fontIndex].paletteCount) {
										fonts[MainCanvas.fontIndex].setPalette(paletteNo);
									}
									break;
								}
								digit = paletteNo * 10 + s.charAt(++pos);
							}
							++pos;
						} else if (escape == '%') {
							glyph = (Sprite.charMap[escape] & 0xFF);
							module = (fonts[MainCanvas.fontIndex].frameParts[glyph << 2] & 0xFF);
							fonts[MainCanvas.fontIndex].paintAnim(graphics, 0, glyph, penX, penY, 0, 0, 0);
							penX += (fonts[MainCanvas.fontIndex].widths[module] & 0xFF)
									+ fonts[MainCanvas.fontIndex].frameParts[1] + 2;
						} else if (escape == 'C') {
							// %C draws the glyph mapped at index 169 of Sprite.charMap.
							glyph = (Sprite.charMap[169] & 0xFF);
							fonts[MainCanvas.fontIndex].paintAnim(graphics, 0, glyph, penX, penY, 0, 0, 0);
							penX += 12 + fonts[MainCanvas.fontIndex].frameParts[1] + 2;
						}
					} else {
						glyph = (Sprite.charMap[ch] & 0xFF);
						module = (fonts[MainCanvas.fontIndex].frameParts[glyph << 2] & 0xFF);
						fonts[MainCanvas.fontIndex].paintAnim(graphics, 0, glyph, penX, penY, 0, 0, 0);
						penX += (fonts[MainCanvas.fontIndex].widths[module] & 0xFF)
								+ fonts[MainCanvas.fontIndex].frameParts[1] + 2;
					}
				} else if (ch == ' ' || ch == '\n') {
					// Spaces and newlines both advance by the space width; moving to the next line
					// is left to the caller.
					penX += (fonts[MainCanvas.fontIndex].widths[0] & 0xFF) + fonts[MainCanvas.fontIndex].frameParts[1];
				} else if (ch < '\0' || ch > '\u007f') {
					final char fullCh = ch;
					// Fonts other than 1 get a black outline at four 1-pixel offsets, then the
					// glyph in a colour chosen by the font index; font 1 is drawn in black without
					// outline. Both are raised 2 pixels.
					if (MainCanvas.fontIndex != 1) {
						// outlined glyph
						graphics.setColor(0);
						TextFont.drawChar(graphics, fullCh, penX + 1, penY - 2);
						TextFont.drawChar(graphics, fullCh, penX - 1, penY - 2);
						TextFont.drawChar(graphics, fullCh, penX, penY + 1 - 2);
						TextFont.drawChar(graphics, fullCh, penX, penY - 1 - 2);
						if (MainCanvas.fontIndex == 0) {
							graphics.setColor(15649911);
						} else if (MainCanvas.fontIndex == 3) {
							graphics.setColor(16359726);
						} else if (MainCanvas.fontIndex == 2) {
							graphics.setColor(16711680);
						}
					} else if (MainCanvas.fontIndex == 1) {
						graphics.setColor(0);
					}
					TextFont.drawChar(graphics, fullCh, penX, penY - 2);
					penX += 12 + fonts[MainCanvas.fontIndex].frameParts[1] + 2;
				}
			} catch (final Exception ex) {
				continue;
			}
		}
	}

	/**
	 * Grows lineEnds, lineWidths and lineFonts together by 30 when lineCount reaches their length,
	 * so their indexes stay aligned.
	 */
	private static void nextLine() {
		++lineCount;
		final int length = lineEnds.length;
		if (lineCount >= length) {
			final int[][] grown = new int[2][length + 30];
			final byte[] grownBytes = new byte[length + 30];
			for (int i = 0; i < length; ++i) {
				grown[0][i] = MainCanvas.lineEnds[i];
				grown[1][i] = MainCanvas.lineWidths[i];
				grownBytes[i] = MainCanvas.lineFonts[i];
			}
			MainCanvas.lineEnds = null;
			MainCanvas.lineWidths = null;
			MainCanvas.lineFonts = null;
			MainCanvas.lineEnds = grown[0];
			MainCanvas.lineWidths = grown[1];
			MainCanvas.lineFonts = grownBytes;
		}
	}

	/**
	 * Grows all seven page arrays together by 10 when pageIndex reaches their length.
	 */
	private static void nextPage() {
		++MainCanvas.pageIndex;
		final int length = MainCanvas.pageStarts.length;
		if (MainCanvas.pageIndex >= length) {
			final int[][] grown = new int[4][length + 10];
			final byte[][] grownBytes = new byte[3][length + 10];
			for (int i = 0; i < length; ++i) {
				grown[0][i] = MainCanvas.pageStarts[i];
				grown[1][i] = MainCanvas.pageFirstLines[i];
				grown[2][i] = MainCanvas.pageHeights[i];
				grown[3][i] = MainCanvas.pageMaxWidths[i];
				grownBytes[0][i] = MainCanvas.pageArgIndexes[i];
				grownBytes[1][i] = MainCanvas.pageFonts[i];
				grownBytes[2][i] = MainCanvas.pagePalettes[i];
			}
			MainCanvas.pageStarts = null;
			MainCanvas.pageFirstLines = null;
			MainCanvas.pageHeights = null;
			MainCanvas.pageMaxWidths = null;
			MainCanvas.pageArgIndexes = null;
			MainCanvas.pageFonts = null;
			MainCanvas.pagePalettes = null;
			MainCanvas.pageStarts = grown[0];
			MainCanvas.pageFirstLines = grown[1];
			MainCanvas.pageHeights = grown[2];
			MainCanvas.pageMaxWidths = grown[3];
			MainCanvas.pageArgIndexes = grownBytes[0];
			MainCanvas.pageFonts = grownBytes[1];
			MainCanvas.pagePalettes = grownBytes[2];
		}
	}

	/**
	 * Resets the line count and number index and sets layoutSlot to -1, so the next layoutText or
	 * drawLaidOutText lays out from scratch.
	 */
	static int drawTextAt(final Graphics graphics, final Sprite font, final int slot, final int entry,
			final int x, final int y, final int flags, final boolean draw) {
		final int start = textOffsetAt(slot, entry);
		final int len = textLengthAt(slot, entry, start);
		MainCanvas.lineCount = 0;
		MainCanvas.formatArgIndex = 0;
		MainCanvas.layoutSlot = -1;
		return drawTextBytes(graphics, font, MainCanvas.textBytes[slot], start, len, x, y, flags, draw);
	}

	/**
	 * Draws text split at '\n' and returns the height added by those breaks: n × (font.getHeight()
	 * + lineSpacing + 1) for n breaks, so 0 for a single line. With draw false only glyphs from
	 * the font sprite are skipped; non-ASCII glyphs are still drawn.
	 */
	public static int drawTextBytes(final Graphics graphics, final Sprite font, final byte[] text, final int start,
			final int len, final int x, int y, final int flags, final boolean draw) {
		int penX = x;
		String s = "";
		try {
			s = new String(text, start, len, "UTF-8");
		} catch (final Exception ex) {
		}
		// 0x2B combines the horizontal flags 0x1 (centre) and 0x8 (right) with the vertical flags
		// 0x2 (centre) and 0x20 (bottom); any of them needs measuring first. Flags 17 (0x11)
		// centre horizontally only.
		if ((flags & 0x2B) != 0x0) {
			measureLine(font, s);
			if ((flags & 0x8) != 0x0) {
				penX -= MainCanvas.lineWidths[0];
			} else if ((flags & 0x1) != 0x0) {
				penX -= MainCanvas.lineWidths[0] >> 1;
			}
			if ((flags & 0x20) != 0x0) {
				// Vertical alignment uses the whole block height from measureLine, so a two-line
				// text centred at y starts half of both lines above it.
				y -= Sprite.textBlockHeight;
			} else if ((flags & 0x2) != 0x0) {
				y -= Sprite.textBlockHeight >> 1;
			}
		}
		int lineNo = 1;
		int curY = y;
		for (int i = 0; i < s.length(); ++i) {
			try {
				char ch;
				if ((ch = s.charAt(i)) > ' ' && ch <= '\u007f') {
					int glyph;
					if (ch == '%') {
						// Escape letters are compared as codes: 118 is 'v' and 67 is 'C'.
						if ((glyph = s.charAt(++i)) == 118) {
							final int valueLen = MainCanvas.valueBuffer.length;
							for (int k = 0; k < valueLen; ++k) {
								final int valueGlyph = Sprite.charMap[MainCanvas.valueBuffer[k]] & 0xFF;
								final int valueModule = font.frameParts[valueGlyph << 2] & 0xFF;
								if (draw && valueGlyph >= 0) {
									font.paintAnim(graphics, 0, valueGlyph, penX, curY, 0, 0, 0);
								}
								// For %v glyphs the advance also subtracts the glyph's own entry
								// at frameParts[(valueGlyph << 2) + 1]. A space glyph is drawn after them.
								penX += (font.widths[valueModule] & 0xFF) - font.frameParts[(valueGlyph << 2) + 1] + font.frameParts[1];
							}
							glyph = Sprite.charMap[32];
						} else if (glyph == 67) {
							glyph = (Sprite.charMap[169] & 0xFF);
						}
					} else {
						glyph = Sprite.charMap[ch] & 0xFF;
					}
					final int module = font.frameParts[glyph << 2] & 0xFF;
					if (draw && glyph >= 0) {
						font.paintAnim(graphics, 0, glyph, penX, curY, 0, 0, 0);
					}
					penX += (font.widths[module] & 0xFF) + font.frameParts[1] + 2;
				} else if (ch == ' ') {
					penX += (font.widths[0] & 0xFF) + font.frameParts[1];
				} else if (ch == '\n') {
					// Each new line restarts at x and applies the alignment of line lineNo, whose
					// width measureLine stored.
					penX = x;
					if ((flags & 0x8) != 0x0) {
						penX -= MainCanvas.lineWidths[lineNo];
					} else if ((flags & 0x1) != 0x0) {
						penX -= MainCanvas.lineWidths[lineNo] >> 1;
					}
					++lineNo;
					curY += font.getHeight() + MainCanvas.lineSpacing + 1;
				} else if (ch < '\0' || ch > '\u007f') {
					final char fullCh = ch;
					graphics.setColor(0);
					TextFont.drawChar(graphics, fullCh, penX + 1, curY - 2);
					TextFont.drawChar(graphics, fullCh, penX - 1, curY - 2);
					TextFont.drawChar(graphics, fullCh, penX, curY + 1 - 2);
					TextFont.drawChar(graphics, fullCh, penX, curY - 1 - 2);
					if (MainCanvas.fontIndex != 0 && MainCanvas.fontIndex != 1) {
						if (MainCanvas.fontIndex == 3) {
							graphics.setColor(16359726);
						} else if (MainCanvas.fontIndex == 2) {
							graphics.setColor(16711680);
						}
					} else {
						graphics.setColor(15649911);
					}
					if (MainCanvas.shadowText) {
						TextFont.drawChar(graphics, fullCh, penX, curY - 2);
					}
					penX += 12 + font.frameParts[1] + 2;
				}
			} catch (final Exception ex3) {
				continue;
			}

		}
		// curY - y counts only line breaks, since y was shifted for alignment before curY started.
		return curY - y;
	}

	/**
	 * Loads the font file into TextFont's static state and takes lineSpacing from it; exceptions
	 * are printed and the stream is closed again in finally.
	 */
	static void loadFontData() {
		InputStream stream = null;
		try {
			stream = MainCanvas.class.getResourceAsStream("/FL12");
			MainCanvas.fontReader = new TextFont();
			TextFont.load(stream);
			MainCanvas.lineSpacing = TextFont.lineHeight();
			stream.close();
		} catch (final Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (final Exception ex2) {
			}
		}
	}

	/**
	 * Stores each line's width from lineCount on, and sets Sprite.textBlockHeight to the block's total
	 * height, starting from one line.
	 */
	private static void measureLine(final Sprite font, final String s) {
		Sprite.textBlockHeight = MainCanvas.lineSpacing + 1;
		int width = 0;
		for (int i = 0; i < s.length(); ++i) {
			try {
				char ch;
				if ((ch = s.charAt(i)) > ' ' && ch <= '\u007f') {
					final int glyph = Sprite.charMap[ch] & 0xFF;
					final int module = font.frameParts[glyph << 2] & 0xFF;
					width += (font.widths[module] & 0xFF) + font.frameParts[1] + 2;
				} else if (ch == ' ') {
					width += (font.widths[0] & 0xFF) + font.frameParts[1];
				} else if (ch == '\n') {
					// Each finished line drops the trailing spacing; the final line at the end
					// drops 2 more pixels as well.
					MainCanvas.lineWidths[MainCanvas.lineCount] = width - font.frameParts[1];
					nextLine();
					width = 0;
					Sprite.textBlockHeight += font.getHeight() + MainCanvas.lineSpacing + 1;
				} else if (ch < '\0' || ch > '\u007f') {
					width += 12 + font.frameParts[1] + 2;
				} else {
					// Other control characters add no width.
					continue;
				}
			} catch (final Exception ex) {
			}
		}
		MainCanvas.lineWidths[MainCanvas.lineCount] = width - font.frameParts[1] - 2;
	}

	/**
	 * Writes value's digits in radix into digitBuffer, most significant first, and returns the
	 * count. digits < 0 means as many as needed, with 0 written as one '0': 305 in base 10 gives 3
	 * and '3', '0', '5'. A positive digits pads with zeros, so 7 with digits 3 gives '007'. A
	 * negative value with digits < 0 yields no digits.
	 */
	private static int formatDigits(int value, final int radix, int digits) {
		if (digits < 0) {
			int rest = value;
			for (digits = 0; rest >= 1; rest /= radix) {
				++digits;
			}
			if (value == 0) {
				digits = 1;
			}
		}
		int left;
		for (left = digits; left != 0; --left) {
			MainCanvas.digitBuffer[left - 1] = MainCanvas.digitChars[value % radix];
			value /= radix;
		}
		return digits;
	}

	/**
	 * Clears all eight slots, then fills seven of them from /t0, each from a pair of entries
	 * (text, then offsets). Entries are requested 0 to 13 in ascending order because readResource
	 * only moves forward, so the slot numbers appear out of order.
	 */
	static void loadTexts() {
		if (MainCanvas.textOffsets != null) {
			for (int i = 0; i < MainCanvas.textOffsets.length; ++i) {
				clearTextData(i);
			}
		}
		openResource("/t0");
		setTextData(0, readResource(0), readResource(1));
		setTextData(1, readResource(2), readResource(3));
		setTextData(4, readResource(4), readResource(5));
		setTextData(2, readResource(6), readResource(7));
		setTextData(5, readResource(8), readResource(9));
		setTextData(6, readResource(10), readResource(11));
		setTextData(3, readResource(12), readResource(13));
		closeResource();
	}

	/**
	 * readFully fills buf completely or throws.
	 */
	private static void readBytes(final byte[] buf) throws Exception {
		MainCanvas.resourceStream.readFully(buf);
	}

	// A stream from the jar may skip fewer bytes than asked in one call.
	private static void skipBytes(final int count) throws Exception {
		// The loop ends when all bytes are skipped or a call skips none, as at end of stream.
		for (int left = count, n; left > 0 && (n = MainCanvas.resourceStream.skipBytes(left)) > 0; left -= n) {
		}
	}

	/**
	 * Opens a packed file from the jar, closing any open one, and reads its header: an entry-count
	 * byte (two bytes, little-endian, for /dataIGP), then that many little-endian 4-byte offsets.
	 * Returns false when the file is missing or the header cannot be read.
	 */
	static boolean openResource(final String name) {
		closeResource();
		try {
			MainCanvas.resourceStream = new DataInputStream(
					MainCanvas.class.getResourceAsStream(name));
			Thread.yield();
			MainCanvas.resourceCount = MainCanvas.resourceStream.read();
			if (name.equals("/dataIGP")) {
				MainCanvas.resourceCount += MainCanvas.resourceStream.read() << 8;
			}
			Thread.yield();
			// count offsets describe count - 1 entries: entry i spans offsetTable[i] up to
			// offsetTable[i + 1].
			MainCanvas.offsetTable = new int[MainCanvas.resourceCount];
			for (int i = 0; i < MainCanvas.resourceCount; ++i) {
				MainCanvas.offsetTable[i] = MainCanvas.resourceStream.read() & 0xFF;
				MainCanvas.offsetTable[i] |= (MainCanvas.resourceStream.read() & 0xFF) << 8;
				MainCanvas.offsetTable[i] |= (MainCanvas.resourceStream.read() & 0xFF) << 16;
				MainCanvas.offsetTable[i] |= (MainCanvas.resourceStream.read() & 0xFF) << 24;
			}
			MainCanvas.nextResourceIndex = 0;
			return true;
		} catch (final Exception ex) {
			return false;
		}
	}

	/**
	 * Returns the bytes of entry index, or null when it is out of range, empty, already passed or
	 * cannot be read. It skips forward from the end of the last entry read, so entries must be
	 * requested in ascending order. Example: after entry 0 (next index 1), asking for entry 3
	 * skips offsetTable[3] - offsetTable[1] bytes.
	 */
	static byte[] readResource(final int index) {
		byte[] data = null;
		if (index >= 0 && index < MainCanvas.resourceCount - 1) {
			final int size;
			if ((size = MainCanvas.offsetTable[index + 1] - MainCanvas.offsetTable[index]) == 0) {
				return null;
			}
			try {
				// entries can only be read forward
				if (index < MainCanvas.nextResourceIndex) {
					return null;
				}
				final int skip;
				if ((skip = MainCanvas.offsetTable[index]
						- MainCanvas.offsetTable[MainCanvas.nextResourceIndex]) > 0) {
					skipBytes(skip);
				}
				data = new byte[size];
				readBytes(data);
				// Later requests may only be for higher entries.
				MainCanvas.nextResourceIndex = index + 1;
			} catch (final Exception ex) {
			}
		}
		return data;
	}

	/**
	 * Also zeroes resourceCount, so readResource returns null until the next openResource.
	 */
	static void closeResource() {
		if (MainCanvas.resourceStream != null) {
			try {
				MainCanvas.resourceStream.close();
				MainCanvas.resourceStream = null;
				Thread.yield();
			} catch (final Exception ex) {
			}
		}
		MainCanvas.offsetTable = null;
		MainCanvas.resourceCount = 0;
	}

	/**
	 * Turns row-major tile bytes into grid[x][y]. It also unpacks flags into GameCanvas.tileFlips:
	 * cols and rows in bytes 0 and 1, then one 2-bit value per tile, row-major, from byte 2 on.
	 * dims[0] and dims[1] are signed bytes, so each size must be at most 127.
	 */
	static byte[][] splitTiles(final byte[] tiles, final byte[] dims, final byte[] flags) {
		final byte cols = dims[0];
		final byte rows = dims[1];
		// Example: 10 by 10 tiles give 25 packed bytes and a tileFlips of 102. When cols × rows is
		// not a multiple of 4, integer division leaves the last 1 to 3 flags at 0. drawTileRect
		// reads its dims argument in this same layout.
		int packedCount = cols * rows >> 2;
		GameCanvas.tileFlips = new byte[cols * rows + 2];
		GameCanvas.tileFlips[0] = (byte) (cols & 0xFF);
		GameCanvas.tileFlips[1] = (byte) (rows & 0xFF);
		// grid is column-major, so grid[x][y] reads tiles[y × cols + x].
		final byte[][] grid = new byte[cols][rows];
		for (int y = 0; y < rows; ++y) {
			for (int x = 0; x < cols; ++x) {
				grid[x][y] = tiles[y * cols + x];
			}
		}
		// four 2-bit flags per byte
		for (int k = 0; k < packedCount; ++k) {
			GameCanvas.tileFlips[(k << 2) + 2] = (byte) (flags[k] >> 6 & 0x3);
			GameCanvas.tileFlips[(k << 2) + 3] = (byte) (flags[k] >> 4 & 0x3);
			GameCanvas.tileFlips[(k << 2) + 4] = (byte) (flags[k] >> 2 & 0x3);
			GameCanvas.tileFlips[(k << 2) + 5] = (byte) (flags[k] & 0x3);
		}
		return grid;
	}

	/**
	 * Sizes the image to the view rounded up to whole 32-pixel tiles plus one spare tile each way,
	 * e.g. 240 by 298 becomes 288 by 352; a view at an unaligned offset can touch one more tile
	 * than it is wide, and that still fits.
	 */
	static void createOffscreen(final int width, final int height) {
		if (MainCanvas.offscreenImage != null) {
			disposeOffscreen();
		}
		MainCanvas.tileViewWidth = width;
		MainCanvas.tileViewHeight = height;
		// -1 makes the next drawTileArea redraw the whole view.
		MainCanvas.viewX = -1;
		MainCanvas.viewY = -1;
		MainCanvas.offscreenImage = Image.createImage(
				(((width % 32 == 0) ? (width / 32) : (width / 32 + 1)) + 1) * 32,
				(((height % 32 == 0) ? (height / 32) : (height / 32 + 1)) + 1) * 32);
		MainCanvas.offscreenGraphics = MainCanvas.offscreenImage.getGraphics();
	}

	static void disposeOffscreen() {
		MainCanvas.offscreenImage = null;
		MainCanvas.offscreenGraphics = null;
	}

	/**
	 * Brings the ring buffer up to date for the view at (newX, newY). When the view moved less
	 * than its size on both axes only the newly exposed column and row strips are drawn; otherwise
	 * the whole view is. Example: from x 100 to 132 with y unchanged, only x 340 to 372, the right
	 * edge of the new 240-wide view, is drawn, and the row strip is empty because its top equals
	 * its bottom.
	 */
	static void drawTileArea(final byte[][] tiles, final byte[] dims, final Sprite tileSprite, final int newX,
			final int newY) {
		int x1;
		int y1;
		int x2;
		int y2;
		if (MainCanvas.viewX >= 0 && abs(newX - MainCanvas.viewX) < MainCanvas.tileViewWidth
				&& abs(newY - MainCanvas.viewY) < MainCanvas.tileViewHeight) {
			// only redraw the strips uncovered by the scroll
			final int left = (newX > MainCanvas.viewX) ? MainCanvas.viewX : newX;
			final int top = (newY > MainCanvas.viewY) ? MainCanvas.viewY : newY;
			final int right = newX + MainCanvas.viewX - left;
			final int bottom = newY + MainCanvas.viewY - top;
			int startX;
			int endX = (startX = ((newX > MainCanvas.viewX) ? (left + MainCanvas.tileViewWidth) : left))
					+ (right - left);
			int startRow;
			int endRow = (startRow = ((newY > MainCanvas.viewY) ? bottom : top));
			drawTileRect(tiles, dims, tileSprite, startX, startRow, endX, endRow + MainCanvas.tileViewHeight, false);
			int restX = right;
			int restEndX = left + MainCanvas.tileViewWidth;
			int restY = (newY > MainCanvas.viewY) ? (top + MainCanvas.tileViewHeight) : top;
			int restEndY = (newY > MainCanvas.viewY) ? (bottom + MainCanvas.tileViewHeight) : bottom;
			x1 = restX;
			y1 = restY;
			x2 = restEndX;
			y2 = restEndY;
		} else {
			x1 = newX;
			y1 = newY;
			x2 = newX + MainCanvas.tileViewWidth;
			y2 = newY + MainCanvas.tileViewHeight;
		}
		drawTileRect(tiles, dims, tileSprite, x1, y1, x2, y2, false);
		MainCanvas.viewX = newX;
		MainCanvas.viewY = newY;
	}

	/**
	 * Draws every tile touching the pixel rectangle [x1, x2) by [y1, y2) into the ring buffer; an
	 * empty width or height draws nothing. An x2 on a tile edge excludes that tile: x 340 to 372
	 * covers tiles 10 and 11, x 320 to 352 only tile 10.
	 */
	private static void drawTileRect(final byte[][] tiles, final byte[] dims, final Sprite tileSprite, final int x1,
			final int y1, final int x2, final int y2, final boolean all) {
		if (x1 != x2 && y1 != y2) {
			++GameCanvas.colorBuffer[3];
			final int tx1 = x1 / 32;
			final int ty1 = y1 / 32;
			final int tx2 = (x2 % 32 == 0) ? (x2 / 32 - 1) : (x2 / 32);
			final int ty2 = (y2 % 32 == 0) ? (y2 / 32 - 1) : (y2 / 32);
			final int width = MainCanvas.offscreenImage.getWidth();
			final int height = MainCanvas.offscreenImage.getHeight();
			final byte dimCols = dims[0];
			for (int ty = ty1; ty <= ty2; ++ty) {
				for (int tx = tx1; tx <= tx2; ++tx) {
					final int py = ty * 32;
					final int px = tx * 32;
					// A tile is drawn when it is seen or its fogFrame is not 15.
					// Otherwise it is filled with a flat colour.
					if ((GameCanvas.fogMap != null && GameCanvas.fogMap[tx][ty] == 0)
							|| GameCanvas.fogFrame(tx, ty) != 15) {
						// The clip keeps the base tile, overlays and fog inside this tile's cell.
						GameCanvas.setClipRect(MainCanvas.offscreenGraphics, px % width, py % height, 32, 32);
						tileSprite.paint(MainCanvas.offscreenGraphics, tiles[tx][ty] & 0xFF, px % width, py % height,
								dims[ty * dimCols + tx + 2] & 0x3, 0, 0);
						// Scans this tile and six neighbours, skipping the two diagonals where dx
						// equals dy and any cell off the map, for overlays reaching into it.
						for (int dy = -1; dy <= 1; ++dy) {
							for (int dx = -1; dx <= 1; ++dx) {
								if ((dx == dy && dx != 0) || tx + dx < 0 || tx + dx >= GameCanvas.mapWidth
										|| ty + dy < 0 || ty + dy >= GameCanvas.mapHeight) {
									continue;
								}
								// Tile codes 12000 to 12999 hold an overlay index; codes
								// 11000 to 11999 hold a building index.
								if (GameCanvas.tileCodes[tx + dx][ty + dy] >= 12000
										&& GameCanvas.tileCodes[tx + dx][ty + dy] < 13000) {
									final int overlay = GameCanvas.tileCodes[tx + dx][ty + dy] - 12000;
									drawOverlayTileAt(MainCanvas.offscreenGraphics, tx, ty, px % width, py % height,
											overlay);
								}
							}
						}
						if (tx >= 0 && tx < GameCanvas.mapWidth && ty >= 0 && ty < GameCanvas.mapHeight
								&& GameCanvas.tileCodes[tx][ty] >= 11000
								&& GameCanvas.tileCodes[tx][ty] < 12000) {
							final int building = GameCanvas.tileCodes[tx][ty] - 11000;
							drawBuildingTile(MainCanvas.offscreenGraphics, tx, ty, px % width, py % height, building);
						}
						if ((GameCanvas.fogMap == null || GameCanvas.fogMap[tx][ty] != 0)
								&& GameCanvas.fogFrame(tx, ty) != 15 && GameCanvas.fogFrame(tx, ty) != 0) {
							// Partly fogged tiles get fog frame fogFrame(tx, ty) on top; frames 0
							// and 15 add nothing here.
							GameCanvas.overlaySprites[0].paint(MainCanvas.offscreenGraphics, GameCanvas.fogFrame(tx, ty),
									px % width, py % height, 0, 0, 0);
						}
						// Restores the full-buffer clip before the next tile.
						GameCanvas.setClipRect(MainCanvas.offscreenGraphics, 0, 0, width, height);
					} else {
						GameCanvas.fillColoredRect(MainCanvas.offscreenGraphics, 8806, px % width, py % height, 32,
								32);
					}
				}
			}
			return;
		}
	}

	/**
	 * Draws the overlay's structure sprite at the structure's origin relative to this tile, so
	 * with the tile clip set only the part inside this tile shows; structures whose entry 5 is not
	 * 0 are skipped. Example: a structure at tile (4, 6) drawn for tile (5, 7) at buffer (160,
	 * 224) is painted at (128, 192).
	 */
	private static void drawOverlayTileAt(final Graphics graphics, final int tx, final int ty, final int px,
			final int py, final int overlay) {
		if (GameCanvas.structures[overlay][5] == 0) {
			GameCanvas.structureSprites[GameCanvas.structures[overlay][3]].paintAnim(graphics,
					GameCanvas.structures[overlay][4], 0,
					px - (tx - GameCanvas.structures[overlay][1]) * 32,
					py - (ty - GameCanvas.structures[overlay][2]) * 32, 0, 0, 0);
		}
	}

	/**
	 * Draws a building from the sprite picked by unitTypes[0][20]: frame 5 when entry 3 is not 0,
	 * frame 4 when entry 7 is 2, else frame 0, offset to the building's origin as in
	 * drawOverlayTileAt. When entry 3 is not 0 and entry 8 is at most 1, the sprite of unit type
	 * entry 3 is drawn on top.
	 */
	private static void drawBuildingTile(final Graphics graphics, final int tx, final int ty, final int px,
			final int py, final int building) {
		Sprite sprite;
		Graphics target;
		int frame;
		if (GameCanvas.buildings[building][3] != 0) {
			sprite = GameCanvas.buildingSprites[GameCanvas.unitTypes[0][20]];
			target = graphics;
			frame = 5;
		} else if (GameCanvas.buildings[building][7] == 2) {
			sprite = GameCanvas.buildingSprites[GameCanvas.unitTypes[0][20]];
			target = graphics;
			frame = 4;
		} else {
			sprite = GameCanvas.buildingSprites[GameCanvas.unitTypes[0][20]];
			target = graphics;
			frame = 0;
		}
		sprite.paint(target, frame, px - (tx - GameCanvas.buildings[building][1]) * 32,
				py - (ty - GameCanvas.buildings[building][2]) * 32, 0, 0, 0);
		if (GameCanvas.buildings[building][8] <= 1 && GameCanvas.buildings[building][3] != 0) {
			GameCanvas.buildingSprites[GameCanvas.unitTypes[GameCanvas.buildings[building][3]][20]].paintAnim(graphics,
					GameCanvas.unitTypes[GameCanvas.buildings[building][3]][21], 0,
					px - (tx - GameCanvas.buildings[building][1]) * 32,
					py - (ty - GameCanvas.buildings[building][2]) * 32, 0, 0, 0);
		}
	}

	/**
	 * Paints a sprite into the ring buffer at map pixel (x, y) wrapped to the buffer, only when
	 * the tile under it has fogMap value 0.
	 */
	public static void drawCellSprite(final Sprite sprite, final int anim, final int frame, final int x,
			final int y) {
		final int width = MainCanvas.offscreenImage.getWidth();
		final int height = MainCanvas.offscreenImage.getHeight();
		++GameCanvas.colorBuffer[4];
		if (GameCanvas.fogMap[x / 32][y / 32] == 0) {
			sprite.paintAnim(MainCanvas.offscreenGraphics, anim, frame, x % width, y % height, 0, 0, 0);
		}
	}

	/**
	 * Redraws one tile only when it lies in the buffer-sized window starting at viewTileX and
	 * viewTileY, 9 by 11 tiles for a 288 by 352 buffer.
	 */
	public static void drawTileAt(final byte[][] tiles, final byte[] dims, final Sprite tileSprite, final int tx,
			final int ty) {
		if (tx >= GameCanvas.viewTileX && tx < GameCanvas.viewTileX + MainCanvas.offscreenImage.getWidth() / 32
				&& ty >= GameCanvas.viewTileY
				&& ty < GameCanvas.viewTileY + MainCanvas.offscreenImage.getHeight() / 32) {
			final int py = ty * 32;
			final int px = tx * 32;
			drawTileRect(tiles, dims, tileSprite, px, py, px + 32, py + 32, true);
		}
	}

	/**
	 * Copies the visible part of the ring buffer, starting at map pixel (x, y), to the screen at
	 * (screenX, screenY). Example: with a 288-wide buffer and x 100, sx is 100, so 188 columns
	 * come from the buffer's right part and the other 52 from its left edge. With all set the
	 * buffer is drawn unwrapped at 0, 0.
	 */
	static void drawViewport(final Graphics graphics, final int x, final int y, final int screenX, final int screenY,
			final boolean all) {
		if (MainCanvas.frozen) {
			return;
		}
		final int width = MainCanvas.offscreenImage.getWidth();
		final int height = MainCanvas.offscreenImage.getHeight();
		final int sx = x % width;
		final int sy = y % height;
		int copyW = width - sx;
		if (copyW > MainCanvas.tileViewWidth) {
			copyW = MainCanvas.tileViewWidth;
		}
		int restW = MainCanvas.tileViewWidth - copyW;
		int copyH = height - sy;
		if (copyH > MainCanvas.tileViewHeight) {
			copyH = MainCanvas.tileViewHeight;
		}
		int restH = MainCanvas.tileViewHeight - copyH;
		if (all) {
			GameCanvas.drawImageIfPresent(graphics, MainCanvas.offscreenImage, 0, 0, 0);
		} else {
			// the offscreen buffer wraps around, so copy it in up to four parts
			GameCanvas.clipAndDrawImage(graphics, MainCanvas.offscreenImage, screenX, screenY, copyW, copyH, screenX - sx, screenY - sy, 20);
			if (restW > 0) {
				GameCanvas.clipAndDrawImage(graphics, MainCanvas.offscreenImage, screenX + copyW, screenY, restW, copyH, screenX + copyW,
						screenY - sy, 20);
			}
			if (restH > 0) {
				GameCanvas.clipAndDrawImage(graphics, MainCanvas.offscreenImage, screenX, screenY + copyH, copyW, restH, screenX - sx,
						screenY + copyH, 20);
				if (restW > 0) {
					GameCanvas.clipAndDrawImage(graphics, MainCanvas.offscreenImage, screenX + copyW, screenY + copyH, restW,
							restH, screenX + copyW, screenY + copyH, 20);
				}
			}
		}
		// Leaves the screen clip at the full 240 by 320 display.
		GameCanvas.setClipRect(graphics, 0, 0, 240, 320);
	}

	/**
	 * The record is 410 bytes. Byte 0 is always 1. Bytes 1 to 9 hold firstRun, soundEnabled,
	 * language, followHero, voiceMode, firstListOpen, secondListOpen, direction and helpEntries.
	 * From byte 10 the 20 by 5 missionRecords follows as 100 little-endian ints (10 + 400 = 410).
	 * Only the store's first record is used; a save overwrites it, or adds it when none exists. Errors are swallowed.
	 */
	static void loadOrSaveSettings(final boolean write) {
		RecordStore store = null;
		try {
			RecordEnumeration enumeration = (store = RecordStore.openRecordStore(MainCanvas.saveStoreName, true))
					.enumerateRecords(null, null, false);
			if (write) {
				final byte[] bytes = new byte[410];
				int pos = 0;
				if (soundEnabled) {
				}
				bytes[pos++] = 1;
				bytes[pos++] = (MainCanvas.firstRun ? (byte) 1 : 0);
				bytes[pos++] = (MainCanvas.soundEnabled ? (byte) 1 : 0);
				bytes[pos++] = MainCanvas.language;
				bytes[pos++] = (byte) (MainCanvas.followHero ? 1 : 0);
				bytes[pos++] = (byte) MainCanvas.voiceMode;
				bytes[pos++] = GameCanvas.firstListOpen;
				bytes[pos++] = GameCanvas.secondListOpen;
				bytes[pos++] = GameCanvas.direction;
				bytes[pos++] = (byte) GameCanvas.helpEntries;
				for (int i = 0; i < 20; ++i) {
					for (int j = 0; j < 5; ++j) {
						// Each int goes in little-endian through writeInt, 4 bytes apiece.
						pos = writeInt(bytes, pos, GameCanvas.missionRecords[i][j]);
					}
				}
				if (enumeration.hasNextElement()) {
					store.setRecord(enumeration.nextRecordId(), bytes, 0, bytes.length);
				} else {
					store.addRecord(bytes, 0, bytes.length);
				}
			} else if (enumeration.hasNextElement()) {
				final byte[] record = store.getRecord(enumeration.nextRecordId());
				int pos = 0;
				// These increments bring pos to 10, where missionRecords begins.
				pos++;
				pos++;
				MainCanvas.firstRun = (record[1] != 0);
				pos++;
				MainCanvas.soundEnabled = (record[2] != 0);
				pos++;
				MainCanvas.language = record[3];
				pos++;
				MainCanvas.followHero = (record[4] != 0);
				pos++;
				MainCanvas.voiceMode = record[5];
				pos++;
				GameCanvas.firstListOpen = record[6];
				// A stored 0 is read as 1, so screen 2 shows at least its first item.
				if (GameCanvas.firstListOpen == 0) {
					GameCanvas.firstListOpen = 1;
				}
				pos++;
				GameCanvas.secondListOpen = record[7];
				pos++;
				GameCanvas.direction = record[8];
				pos++;
				GameCanvas.helpEntries = record[9];
				for (int i = 0; i < 20; ++i) {
					for (int j = 0; j < 5; ++j) {
						GameCanvas.missionRecords[i][j] = readInt(record, pos);
						pos += 4;
					}
				}
				// Once more than one entry of the first list is open, the root screen becomes 1
				// instead of 12.
				if (GameCanvas.firstListOpen > 1) {
					MainCanvas.defaultScreen = 1;
				}
			}
			enumeration.destroy();
		} catch (final Exception ex) {
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (final Exception ex2) {
		}
	}

	/**
	 * Saves phase, screen and selection one level deeper; the arrays hold 8 levels.
	 */
	private static void pushState() {
		++stackDepth;
		phaseStack[stackDepth] = phase;
		screenStack[stackDepth] = currentScreen;
		itemStack[stackDepth] = selectedItem;
		selectedItem = 1;
		// Setting frameStartTime to 0 makes run's wait loop end at once when this happens during a
		// frame.
		frameStartTime = 0L;
	}

	/**
	 * Leaving screen 2 or 5 starts the default screen's slide at -4 or +4; drawMenu steps it back
	 * to 0, e.g. 55 - 4 × 22 = -33, then -11, 11, 33 and 55.
	 */
	private static void popState() {
		if (currentScreen == 2) {
			scrollSpeed = -4;
		}
		if (currentScreen == 5) {
			scrollSpeed = 4;
		}
		phase = phaseStack[stackDepth];
		// setScreen recomputes the counts and may start or stop the menu sound.
		setScreen(screenStack[stackDepth], itemStack[stackDepth]);
		--stackDepth;
		frameStartTime = 0L;
	}

	/**
	 * Loads the definition for screen, counts its items, and moves the selection forward from item
	 * to the first selectable entry, wrapping to 2.
	 */
	static void setScreen(final byte screen, final byte item) {
		currentScreen = screen;
		selectedItem = item;
		menuItems = menuDefinitions[screen];
		itemCount = 0;
		selectableCount = 0;
		for (int i = 2; i <= menuItems.length - 3; ++i) {
			// Entries are bytes, so only negative entries such as -1 sign-extend into bits 0x10000
			// and 0x20000; those are hidden and neither counted nor selectable.
			if ((menuItems[i] & 0x20000) == 0x0) {
				++itemCount;
				if ((menuItems[i] & 0x10000) == 0x0) {
					++selectableCount;
				}
			}
		}
		// The search runs only when a selectable item exists, so it always finds one.
		if (selectableCount > 0) {
			while ((menuItems[selectedItem] & 0x30000) != 0x0) {
				++selectedItem;
				if (selectedItem > menuItems.length - 3) {
					selectedItem = 2;
				}
			}
		}
		// Screens 1 and 12 start the looping sound 1 when nothing plays; screens 2 and 5, and
		// screen 13 while confirming action 36, keep the current sound; any other screen stops it.
		if (screen == 1 || screen == 12) {
			MainCanvas.menuScrollPos = 2;
			if (getSoundId() == -1) {
				playSound(1, 50);
			}
		} else if (screen != 2 && screen != 5 && (screen != 13 || confirmAction != 36)) {
			stopSound();
		}
	}

	/**
	 * Opening the root screen empties the stack first, so back from it has no deeper level; the
	 * selection starts at item 2, the first item.
	 */
	static void openScreen(final byte newScreen) {
		if (newScreen == MainCanvas.defaultScreen) {
			MainCanvas.stackDepth = -1;
		}
		if (newScreen == 13) {
			GameCanvas.actionStep = -1;
		}
		pushState();
		setScreen(newScreen, (byte) 2);
	}

	/**
	 * Handles one frame of menu input: the unlock sequence on screen 3, closing a dialog, moving
	 * the selection, then at most one action from the soft keys, select, left, right or taps.
	 * Phase 0 ignores input.
	 */
	static void updateInput() {
		if (MainCanvas.phase == 0) {
			return;
		}
		if (currentScreen == 3) {
			int mode;
			// key sequence unlocks the option toggles below
			if (GameCanvas.hiddenKeyStep < GameCanvas.hiddenKeys.length) {
				// A release that includes the expected key advances the step; any other release
				// restarts it at 0.
				if (keysReleased > 0) {
					mode = ((keysReleased & GameCanvas.hiddenKeys[GameCanvas.hiddenKeyStep]) != 0x0
							? (GameCanvas.hiddenKeyStep + 1)
							: 0);
					GameCanvas.hiddenKeyStep = mode;
				}
			} else if (GameCanvas.hiddenKeyStep == GameCanvas.hiddenKeys.length) {
				// After the full sequence, digit keys '0' to '9' (bits 0x1 to 0x200), or taps on
				// 15-pixel bands 25 pixels apart starting at y 10, toggle hiddenToggles 0 to 9. Each
				// toggle ends the unlock. A hit in consumePointerIn uses up the tap, so the bands
				// are tested top to bottom.
				if ((keysReleased & 0x1) == 0x0 && !consumePointerIn(0, 10, 240, 25)) {
					if ((keysReleased & 0x2) == 0x0 && !consumePointerIn(0, 35, 240, 50)) {
						if ((keysReleased & 0x4) == 0x0 && !consumePointerIn(0, 60, 240, 75)) {
							if ((keysReleased & 0x8) != 0x0 || consumePointerIn(0, 85, 240, 100)) {
								GameCanvas.hiddenToggles[3] = !GameCanvas.hiddenToggles[3];
								mode = (GameCanvas.hiddenKeyStep = 0);
								if (GameCanvas.fogMap != null) {
									for (int x = 0; x < GameCanvas.fogMap.length; ++x) {
										for (int y = 0; y < GameCanvas.fogMap[0].length; ++y) {
											GameCanvas.revealTile(x, y);
											GameCanvas.drawMinimapTile(x, y);
										}
									}
								}
								GameCanvas.hiddenToggles[3] = false;
							} else if ((keysReleased & 0x10) == 0x0 && !consumePointerIn(0, 110, 240, 125)) {
								if ((keysReleased & 0x20) == 0x0 && !consumePointerIn(0, 135, 240, 150)) {
									if ((keysReleased & 0x40) == 0x0 && !consumePointerIn(0, 160, 240, 175)) {
										if ((keysReleased & 0x80) == 0x0 && !consumePointerIn(0, 185, 240, 200)) {
											if ((keysReleased & 0x100) == 0x0 && !consumePointerIn(0, 210, 240, 225)) {
												if ((keysReleased & 0x200) != 0x0 || consumePointerIn(0, 235, 240, 250)) {
													GameCanvas.hiddenToggles[9] = !GameCanvas.hiddenToggles[9];
													mode = (GameCanvas.hiddenKeyStep = 0);
												}
											} else {
												GameCanvas.hiddenToggles[8] = !GameCanvas.hiddenToggles[8];
												GameCanvas.firstListOpen = 11;
												GameCanvas.secondListOpen = 0;
												GameCanvas.direction = 10;
												GameCanvas.helpEntries = 9;
												MainCanvas.defaultScreen = 1;
												mode = (GameCanvas.hiddenKeyStep = 0);
											}
										} else {
											GameCanvas.hiddenToggles[7] = !GameCanvas.hiddenToggles[7];
											mode = (GameCanvas.hiddenKeyStep = 0);
										}
									} else {
										if (GameCanvas.researched != null) {
											for (int i = 0; i < GameCanvas.researched.length; ++i) {
												GameCanvas.researched[i] = 1;
											}
										}
										GameCanvas.hiddenToggles[6] = !GameCanvas.hiddenToggles[6];
										mode = (GameCanvas.hiddenKeyStep = 0);
									}
								} else {
									GameCanvas.hiddenToggles[5] = !GameCanvas.hiddenToggles[5];
									mode = (GameCanvas.hiddenKeyStep = 0);
								}
							} else {
								GameCanvas.hiddenToggles[4] = !GameCanvas.hiddenToggles[4];
								mode = (GameCanvas.hiddenKeyStep = 0);
							}
						} else {
							GameCanvas.hiddenToggles[2] = !GameCanvas.hiddenToggles[2];
							mode = (GameCanvas.hiddenKeyStep = 0);
						}
					} else {
						GameCanvas.hiddenToggles[1] = !GameCanvas.hiddenToggles[1];
						mode = (GameCanvas.hiddenKeyStep = 0);
					}
				} else {
					GameCanvas.hiddenToggles[0] = !GameCanvas.hiddenToggles[0];
					mode = (GameCanvas.hiddenKeyStep = 0);
				}
			}
		}
		if (MainCanvas.showingDialog) {
			// 0x4020 is '5' or the -5 key; either, or a tap anywhere, closes the dialog.
			if ((keysReleased & 0x4020) != 0x0 || consumePointerIn(0, 0, 240, 320)) {
				MainCanvas.showingDialog = false;
			}
			return;
		}
		if (selectableCount > 0) {
			// 0x404 is '2' or the -1 key and 0x900 is '8' or the -2 key, from keyToMask; they move
			// the selection back and forward.
			if ((keysReleased & 0x404) == 0x0 && !upArrowTapped) {
				if ((keysReleased & 0x900) != 0x0 || downArrowTapped) {
					downArrowTapped = false;
					lastSelectedItem = selectedItem;
					// In pause menu 1, moving forward also advances itemsTaken past levelList
					// entries whose field 4 is 3 and plays the select voice on the first other
					// one.
					if (GameCanvas.pauseMenuIndex == 1) {
						for (int i = GameCanvas.itemsTaken + 1; i < GameCanvas.levelList.length; ++i) {
							++GameCanvas.itemsTaken;
							if (GameCanvas.levelList[i][4] != 3) {
								GameCanvas.playSelectVoice();
								break;
							}
						}
					}
					if (currentScreen == 2) {
						do {
							++selectedItem;
							// Screens 2 and 5 offer items only up to firstListOpen + 1 or secondListOpen + 1,
							// and never beyond index 11.
							if (selectedItem > GameCanvas.firstListOpen + 1 || selectedItem > 11) {
								selectedItem = 2;
							}
						} while ((menuItems[selectedItem] & 0x30000) != 0x0);
					} else if (currentScreen == 5) {
						do {
							++selectedItem;
							if (selectedItem > GameCanvas.secondListOpen + 1 || selectedItem > 11) {
								selectedItem = 2;
							}
						} while ((menuItems[selectedItem] & 0x30000) != 0x0);
					} else if (MainCanvas.phase != 8) {
						do {
							// Screen 7 lists only helpEntries items.
							selectedItem = (currentScreen == 7 && selectedItem - 1 >= GameCanvas.helpEntries)
									? 2
									: (byte) (selectedItem + 1);
							if (selectedItem > menuItems.length - 3) {
								selectedItem = 2;
							}
						} while ((menuItems[selectedItem] & 0x30000) != 0x0);
					}
				}
			} else {
				upArrowTapped = false;
				lastSelectedItem = selectedItem;
				// Moving back walks itemsTaken down the same way.
				if (GameCanvas.itemsTaken > 0) {
					for (int i = GameCanvas.itemsTaken - 1; i >= 0; --i) {
						--GameCanvas.itemsTaken;
						if (GameCanvas.levelList[i][4] != 3) {
							GameCanvas.playSelectVoice();
							break;
						}
					}
				}
				if (MainCanvas.phase != 8) {
					do {
						// On screen 7 moving back from the first item wraps to item helpEntries +
						// 1, the last help item.
						selectedItem = (byte) ((currentScreen == 7 && selectedItem <= 2) ? (GameCanvas.helpEntries + 1)
								: (selectedItem - 1));
						// Wrapping on screens 2 and 5 lands on the last open item, at most 11;
						// firstListOpen 4 wraps to item 5.
						if (selectedItem <= 1) {
							byte wrapped;
							if (currentScreen == 2) {
								wrapped = (GameCanvas.firstListOpen > 9) ? 11 : (byte) (GameCanvas.firstListOpen + 1);
							} else if (currentScreen == 5) {
								wrapped = (GameCanvas.secondListOpen > 9) ? 11 : (byte) (GameCanvas.secondListOpen + 1);
							} else {
								wrapped = (byte) (menuItems.length - 3);
							}
							selectedItem = wrapped;
						}
					} while ((menuItems[selectedItem] & 0x30000) != 0x0);
				}
			}
		}
		// Soft-key actions come from the definition's last two entries, left (0x8000 or a tap in
		// the bottom-left corner) and right (0x10000 or a tap in the bottom-right corner), with -1
		// meaning none. pointerHandled also passes this test, so a second tap on a row runs the
		// left action, which is 34 (select) in most definitions.
		if (((keysPressed & 0x8000) != 0x0 || consumePointerIn(0, 298, 20, 320) || pointerHandled) && phase != 8) {
			if (menuItems[menuItems.length - 2] != -1) {
				handleMenuAction(menuItems[menuItems.length - 2]);
			}
		} else if (((keysPressed & 0x10000) != 0x0 || consumePointerIn(220, 298, 240, 320) || pointerHandled)
				&& phase != 8) {
			if (menuItems[menuItems.length - 1] != -1) {
				handleMenuAction(menuItems[menuItems.length - 1]);
			}
		} else if (phase == 7 && ((keysReleased & 0x4020) != 0x0 || pointerHandled)) {
			// Phase 7 runs the selected item on select and returns to phase 5.
			handleMenuAction(menuItems[selectedItem]);
			phase = 5;
		} else if (phase == 8 && ((keysReleased & 0x4020) != 0x0 || (keysPressed & 0x40000) != 0x0)) {
			// In the objectives view, select leaves it, and '*' (0x40000) leaves only when it was
			// entered from phase 2; returning to phase 6 also resets GameCanvas.state and redraws
			// the scene.
			if ((keysReleased & 0x4020) != 0x0 || GameCanvas.phaseBeforeObjectives == 2) {
				phase = GameCanvas.phaseBeforeObjectives;
				if (GameCanvas.phaseBeforeObjectives == 6) {
					GameCanvas.state = 1;
					GameCanvas.redrawScene = true;
				}
				GameCanvas.needsRepaint = true;
			}
		} else if (phase == 8 && consumePointerIn(0, 0, 240, 320)) {
			phase = GameCanvas.phaseBeforeObjectives;
			if (GameCanvas.phaseBeforeObjectives == 6) {
				GameCanvas.state = 1;
				GameCanvas.redrawScene = true;
			}
			GameCanvas.needsRepaint = true;
		} else if ((keysReleased & 0x4020) == 0x0 && !pointerHandled) {
			// 0x2040 is '6' or the -4 key: on screen 2 it switches to list screen 5 when that list
			// has entries; 0x1010 ('4' or the -3 key) returns from screen 5 to screen 2.
			if (((keysReleased & 0x2040) != 0x0 || consumePointerIn(220, 298, 240, 320)) && currentScreen == 2) {
				if (GameCanvas.secondListOpen > 0) {
					setScreen((byte) 5, (byte) 2);
				}
			} else if ((keysReleased & 0x1010) != 0x0 && currentScreen == 5) {
				setScreen((byte) 2, (byte) 2);
			} else if ((keysReleased & 0x2040) == 0x0 && !consumePointerIn(220, 298, 240, 320) && !pointerHandled
					|| menuItems[selectedItem] != 61 && menuItems[selectedItem] != 17 && menuItems[selectedItem] != 81
							? ((keysReleased & 0x1010) != 0x0 || consumePointerIn(0, 298, 20, 320) || pointerHandled)
									&& (menuItems[selectedItem] == 61 || menuItems[selectedItem] == 17
											|| menuItems[selectedItem] == 81) && selectableCount > 0
							: selectableCount > 0) {
				// Only toggle items 17, 61 and 81 act here: with one selected, a release of '4',
				// '6' or the -3 or -4 key flips it; other items wait for select.
				handleMenuAction(menuItems[selectedItem]);
			}
		} else if (selectableCount > 0) {
			// A select release or a handled tap runs the selected item.
			handleMenuAction(menuItems[selectedItem]);
		}
		// A second tap counts for this frame only.
		pointerHandled = false;
	}

	/**
	 * Carries out a menu code; codes with bit 0x10000 set, which includes every negative menu
	 * byte, do nothing. Actions wait while scrollOffset is strictly between 0 and scrollLimit on
	 * screens 2 and 5, or on any screen while scrollSpeed is not 0 and scrollOffset is in that
	 * range.
	 */
	private static void handleMenuAction(final int action) {
		if ((action & 0x10000) != 0x0) {
			return;
		}
		if (scrollOffset < scrollLimit && scrollOffset > 0
				&& (currentScreen == 2 || currentScreen == 5 || scrollSpeed != 0)) {
			return;
		}
		final int code = (action & 0xFFFF);
		// An empty help list accepts only back (35).
		if (currentScreen == 7 && GameCanvas.helpEntries == 0 && code != 35) {
			return;
		}
		// Every non-empty definition in menuDefinitions has flag 1; a definition without it
		// honours only 35 (back) and 34 (select).
		if (menuItems[0] == 1) {
			switch (code) {
			// 4 opens screen 11 from screen 3 and screen 6 elsewhere; both definitions hold the
			// same options 17, 61 and 81.
			case 4: {
				if (currentScreen == 3) {
					GameCanvas.actionStep = -1;
					openScreen((byte) 11);
				} else {
					openScreen((byte) 6);
				}
				return;
			}
			case 5: {
				GameCanvas.actionStep = -1;
				// measure the credit texts with drawing clipped away
				MainCanvas.screenGraphics.setClip(0, 0, 1, 1);
				// Slot 3 holds credits in pairs, title then body, so there is one row per two
				// entries; each row's height is both measured heights plus 20, and field 1 starts
				// at 240.
				GameCanvas.creditRows = new int[textOffsets[3].length >> 1][3];
				for (int i = 0; i < GameCanvas.creditRows.length; ++i) {
					GameCanvas.creditRows[i][2] = drawTextAt(MainCanvas.screenGraphics, GameCanvas.fonts[3], 3, i * 2,
							20, 20, 4, false);
					GameCanvas.creditRows[i][2] += drawTextAt(MainCanvas.screenGraphics, GameCanvas.fonts[0], 3,
							i * 2 + 1, 20, 20, 4, false) + 20;
					GameCanvas.creditRows[i][1] = 240;
				}
				MainCanvas.screenGraphics.setClip(0, 0, 240, 320);
				GameCanvas.creditScroll = 0;
				GameCanvas.creditHoldTimer = 0;
				GameCanvas.currentCredit = 0;
				GameCanvas.creditsRolling = 1;
				MainCanvas.phase = 14;
				stopSound();
				return;
			}
			// Back: from screen 3 it returns to the game in phase 2, from the mission lists to the
			// root screen, and from option screens 11 and 6 after saving settings; otherwise it
			// pops one level.
			case 35: {
				if (currentScreen == 3) {
					GameCanvas.actionStep = -1;
					MainCanvas.phase = 2;
					GameCanvas.needsRepaint = true;
					GameCanvas.state = 0;
					resetInput(2);
					return;
				}
				if (currentScreen == 2 || currentScreen == 5) {
					GameCanvas.actionStep = -1;
					openScreen(MainCanvas.defaultScreen);
					return;
				}
				if (currentScreen == 11 || currentScreen == 6) {
					loadOrSaveSettings(true);
				}
				GameCanvas.actionStep = -1;
				popState();
				return;
			}
			case 34: {
				// 34 (select) runs the action of the selected item.
				handleMenuAction(menuItems[selectedItem]);
				return;
			}
			case 36: {
				// On screen 1, new game asks for confirmation with text 108, preselecting item 3,
				// which holds code 25; elsewhere it resets progress to mission 1 and opens list
				// screen 2.
				if (currentScreen == 1) {
					MainCanvas.confirmTextId = 108;
					MainCanvas.confirmAction = 36;
					openScreen((byte) 13);
					selectedItem = 3;
					return;
				}
				GameCanvas.mission = 1;
				GameCanvas.firstListOpen = 1;
				GameCanvas.secondListOpen = 0;
				scrollOffset = (scrollLimit >> 1);
				openScreen((byte) 2);
				return;
			}
			case 37: {
				scrollOffset = (scrollLimit >> 1);
				openScreen((byte) 2);
				return;
			}
			// 54 and 87 ask first on screen 3 (text 109) and go straight to phase 9 elsewhere.
			case 54:
			case 87: {
				if (currentScreen == 3) {
					GameCanvas.actionStep = -1;
					openScreen((byte) 13);
					MainCanvas.confirmTextId = 109;
					MainCanvas.confirmAction = 54;
					selectedItem = 3;
				} else {
					MainCanvas.phase = 9;
				}
				return;
			}
			case 55: {
				GameCanvas.actionStep = -1;
				openScreen((byte) 13);
				MainCanvas.confirmTextId = 109;
				MainCanvas.confirmAction = 55;
				selectedItem = 3;
				return;
			}
			case 51: {
				// 51 asks with text 109 on screen 3 and text 110 elsewhere.
				if (currentScreen == 3) {
					GameCanvas.actionStep = -1;
					openScreen((byte) 13);
					MainCanvas.confirmTextId = 109;
					MainCanvas.confirmAction = 51;
					selectedItem = 3;
					return;
				}
				openScreen((byte) 13);
				MainCanvas.confirmTextId = 110;
				MainCanvas.confirmAction = 51;
				selectedItem = 3;
				return;
			}
			// Returns to the game in phase 2 with input ignored for 2 frames.
			case 40: {
				GameCanvas.state = 0;
				MainCanvas.phase = 2;
				GameCanvas.needsRepaint = true;
				resetInput(2);
				return;
			}
			// Remembers the phase to return to, unless already in the objectives view, then opens
			// it as phase 8.
			case 52: {
				GameCanvas.state = 0;
				if (MainCanvas.phase != 8) {
					GameCanvas.phaseBeforeObjectives = MainCanvas.phase;
				}
				GameCanvas.resetObjectivesView();
				MainCanvas.phase = 8;
				GameCanvas.redrawScene = true;
				return;
			}
			case 80: {
				// Stops sound, asks the platform to open a fixed address and moves to phase 3; a
				// refused request is ignored.
				stopSound();
				String url = "http://wap.example";
				try {
					GloftROLE.midlet.platformRequest(url);
				} catch (final Throwable ex) {
				}
				MainCanvas.phase = 3;
				return;
			}
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 50: {
				// Mission codes 41 to 50 start missions 1 to 10 from screen 2 and 11 to 20 from
				// any other screen; 43 gives mission 3 or 13.
				if (currentScreen == 2) {
					GameCanvas.mission = (byte) (code - 41 + 1);
					GameCanvas.clearMissionState();
					MainCanvas.phase = 1;
					MainCanvas.redraw = true;
					MainCanvas.frozen = true;
				} else {
					GameCanvas.mission = (byte) (10 + (code - 41 + 1));
					GameCanvas.clearMissionState();
					MainCanvas.phase = 1;
					MainCanvas.redraw = true;
					MainCanvas.frozen = true;
				}
				return;
			}
			case 17: {
				// Toggles sound. Turning it on plays the menu loop in phase 5, otherwise a
				// one-shot sound 13 or 17 chosen by playerTeam, then spins for 800 ms before
				// returning.
				MainCanvas.soundEnabled = !MainCanvas.soundEnabled;
				if (!MainCanvas.soundEnabled) {
					stopSound();
				} else if (MainCanvas.phase == 5) {
					playSound(1, 50);
				} else {
					playSoundOnce((GameCanvas.playerTeam == 0) ? 13 : 17);
					final long startTime = System.currentTimeMillis();
					while (System.currentTimeMillis() - startTime < 800L) {
					}
				}
				return;
			}
			case 61: {
				// Flips hero following.
				MainCanvas.followHero = !MainCanvas.followHero;
				return;
			}
			case 81: {
				// Cycles 0, 1, 2, 0.
				MainCanvas.voiceMode = (MainCanvas.voiceMode + 1) % 3;
				return;
			}
			case 64: {
				// Opens screen 14.
				GameCanvas.actionStep = -1;
				openScreen((byte) 14);
				return;
			}
			// Opens screen 8.
			case 18: {
				openScreen((byte) 8);
				return;
			}
			case 26: {
				// Codes 26 to 32 each set a language and reload all texts. They open screen 0
				// on the first run and the default screen afterwards, then save with firstRun
				// cleared.
				MainCanvas.language = 0;
				loadTexts();
				openScreen(MainCanvas.firstRun ? 0 : MainCanvas.defaultScreen);
				MainCanvas.firstRun = false;
				loadOrSaveSettings(true);
				return;
			}
			case 27: {
				MainCanvas.language = 5;
				loadTexts();
				openScreen(MainCanvas.firstRun ? 0 : MainCanvas.defaultScreen);
				MainCanvas.firstRun = false;
				loadOrSaveSettings(true);
				return;
			}
			case 28: {
				MainCanvas.language = 1;
				loadTexts();
				openScreen(MainCanvas.firstRun ? 0 : MainCanvas.defaultScreen);
				MainCanvas.firstRun = false;
				loadOrSaveSettings(true);
				return;
			}
			case 29: {
				MainCanvas.language = 3;
				loadTexts();
				openScreen(MainCanvas.firstRun ? 0 : MainCanvas.defaultScreen);
				MainCanvas.firstRun = false;
				loadOrSaveSettings(true);
				return;
			}
			case 30: {
				MainCanvas.language = 4;
				loadTexts();
				openScreen(MainCanvas.firstRun ? 0 : MainCanvas.defaultScreen);
				MainCanvas.firstRun = false;
				loadOrSaveSettings(true);
				return;
			}
			case 31: {
				MainCanvas.language = 6;
				loadTexts();
				openScreen(MainCanvas.firstRun ? 0 : MainCanvas.defaultScreen);
				MainCanvas.firstRun = false;
				loadOrSaveSettings(true);
				return;
			}
			case 32: {
				MainCanvas.language = 2;
				loadTexts();
				openScreen(MainCanvas.firstRun ? 0 : MainCanvas.defaultScreen);
				MainCanvas.firstRun = false;
				loadOrSaveSettings(true);
				return;
			}
			case 24: {
				// On screen 13, 24 confirms the action named by confirmAction. For 51 the stack is
				// left as it is, because that path leaves for phase 15.
				if (currentScreen == 13) {
					if (MainCanvas.confirmAction != 51) {
						popState();
					}
					switch (MainCanvas.confirmAction) {
					// Clears progress, saves it, makes 12 the root again, empties the stack and
					// opens screen 2.
					case 36: {
						GameCanvas.mission = 1;
						GameCanvas.firstListOpen = 1;
						GameCanvas.secondListOpen = 0;
						loadOrSaveSettings(true);
						scrollOffset = (scrollLimit >> 1);
						MainCanvas.defaultScreen = 12;
						MainCanvas.stackDepth = -1;
						openScreen((byte) 2);
						return;
					}
					case 54: {
						MainCanvas.phase = 9;
						return;
					}
					case 55: {
						MainCanvas.phase = 9;
						// Phase 9 with reloadMission set, which updateUnloadMission checks at step
						// 4.
						MainCanvas.reloadMission = true;
						return;
					}
					case 51: {
						// Exit: stops sound, drops the path finder, the offscreen buffer and the
						// first 21 entries of each sprite table, then loads the exit image;
						// failures are ignored and phase 15 follows. keysReleased is cleared so
						// this frame's release does nothing more.
						try {
							stopSound();
							GameCanvas.pathFinder = null;
							MainCanvas.offscreenImage = null;
							try {
								if (GameCanvas.unitSprites != null) {
									for (int i = 0; i < 21; ++i) {
										GameCanvas.unitSprites[i] = null;
										GameCanvas.buildingSprites[i] = null;
										GameCanvas.structureSprites[i] = null;
										GameCanvas.bullets[i] = null;
									}
								}
							} catch (final Throwable ex) {
							}
							MainCanvas.exitImage = Image.createImage("/ex.png");
						} catch (final Throwable ex2) {
						}
						keysReleased = 0;
						MainCanvas.phase = 15;
						return;
					}
					default:
						return;
					}
				}
				// Outside screen 13, 24 turns sound on and 25 turns it off.
				// On the sound question (phase 5) the answer is saved.
				MainCanvas.soundEnabled = true;
				if (MainCanvas.phase == 5) {
					// The dialog flag is set and the chosen sound setting saved as the root menu
					// opens.
					MainCanvas.showingDialog = true;
					openScreen(MainCanvas.defaultScreen);
					GameCanvas.actionStep = 0;
					loadOrSaveSettings(true);
					return;
				}
				GameCanvas.state = 0;
				GameCanvas.needsRepaint = true;
				return;
			}
			case 25: {
				// On screen 13, 25 declines and pops back for each of the four confirm actions;
				// outside it, 25 turns sound off.
				if (currentScreen == 13) {
					switch (MainCanvas.confirmAction) {
					case 55:
					case 54:
					case 51:
					case 36: {
						GameCanvas.actionStep = -1;
						popState();
					}
					}
					return;
				}
				MainCanvas.soundEnabled = false;
				if (MainCanvas.phase == 5) {
					openScreen(MainCanvas.defaultScreen);
					GameCanvas.actionStep = 0;
					MainCanvas.showingDialog = true;
					loadOrSaveSettings(true);
					return;
				}
				GameCanvas.state = 0;
				GameCanvas.needsRepaint = true;
				return;
			}
			// 67 and 68 show help pages 65 and 66 in phase 12.
			case 67: {
				GameCanvas.needsRepaint = true;
				GameCanvas.helpPage = 65;
				GameCanvas.actionStep = 0;
				MainCanvas.phase = 12;
				return;
			}
			case 68: {
				GameCanvas.needsRepaint = true;
				GameCanvas.helpPage = 66;
				GameCanvas.actionStep = 0;
				MainCanvas.phase = 12;
				return;
			}
			case 69: {
				GameCanvas.actionStep = -1;
				openScreen((byte) 7);
				return;
			}
			// Help codes 71 to 78 show pages 1 to 8.
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78: {
				GameCanvas.needsRepaint = true;
				GameCanvas.helpPage = 0 + (code - 70);
				GameCanvas.actionStep = 0;
				MainCanvas.phase = 12;
				return;
			}
			// 70 shows page 0 only when there are help entries.
			case 70: {
				if (GameCanvas.helpEntries > 0) {
					GameCanvas.needsRepaint = true;
					GameCanvas.helpPage = 0;
					GameCanvas.actionStep = 0;
					MainCanvas.phase = 12;
				}
				return;
			}
			case 85:
			// Sets armedAbility to 1, draws the loading screen and resets GameCanvas.state.
			case 86: {
				GameCanvas.armedAbility = 1;
				GameCanvas.drawLoadingScreen();
				GameCanvas.state = 0;
				return;
			}
			// Any other code enters phase 7.
			default: {
				MainCanvas.phase = 7;
				return;
			}
			}
		} else {
			// Only back and select are handled here.
			switch (code) {
			case 35: {
				popState();
				break;
			}
			case 34: {
				handleMenuAction(menuItems[selectedItem]);
				break;
			}
			}
		}

	}

	/**
	 * Draws list-style screens: background, title, the rows from scrollTop with tap areas
	 * registered through handleTapButton, and soft-key icons. It also advances the slides:
	 * scrollOffset on screens 2 and 5, and scrollSpeed one step toward 0 at the end of each call.
	 */
	static void drawMenu(final Sprite font, final Graphics graphics) {
		if (MainCanvas.frozen) {
			return;
		}
		final int fontH = font.heights[0] & 0xFF;
		final int rowH = font.getHeight() + 10;
		// Example: a 10-entry definition with fontH 12 and rowH 22 gives 6 × 12 + 7 × 22 = 226 and
		// menuTop (320 - 226) >> 1 = 47.
		final int menuH = (menuItems.length - 4) * fontH + rowH * (menuItems.length - 3);
		final int menuTop = 320 - menuH >> 1;
		if (MainCanvas.showingDialog) {
			GameCanvas.drawOverlay();
			return;
		}
		if (currentScreen == 2) {
			// Screen 2 slides to 0 and screen 5 to scrollLimit, 10 pixels a frame, clamped at the
			// end.
			if (scrollOffset > 0) {
				scrollOffset -= 10;
			}
			if (scrollOffset < 0) {
				scrollOffset = 0;
			}
		} else if (currentScreen == 5) {
			if (scrollOffset < scrollLimit) {
				scrollOffset += 10;
			}
			if (scrollOffset > scrollLimit) {
				scrollOffset = scrollLimit;
			}
		} else if (currentScreen == defaultScreen) {
			// The default screen follows scrollSpeed: 55 + scrollSpeed × 22 with the starting
			// values.
			scrollOffset = (scrollLimit >> 1) + scrollSpeed * itemSpacing;
		}
		final Sprite bgSprite = GameCanvas.menuSprites[3];
		GameCanvas.fillColoredRect(graphics, 0, 0, 0, 240, 320);
		bgSprite.paint(graphics, 0, 120, 160, 0, 0, 0);
		if (currentScreen != 2 && currentScreen != 5) {
			GameCanvas.menuSprites[2].paint(MainCanvas.screenGraphics, 0, 120, 0 + 60, 0, 0, 0);
		}
		// With a title, screens 2 and 5 draw a header frame and the title text; without one a
		// framed box of height menuH is filled.
		if (menuItems[1] > -1) {
			if (currentScreen == 2) {
				GameCanvas.menuSprites[0].paint(graphics, 7, 120, 29, 0, 0, 0);
				drawTextAt(graphics, font, menuItems[0], menuItems[1], 120, 0 + 20, 17, true);
			} else if (currentScreen == 5) {
				GameCanvas.menuSprites[0].paint(graphics, 8, 120, 29, 0, 0, 0);
				drawTextAt(graphics, font, menuItems[0], menuItems[1], 120, 0 + 20, 17, true);
			}
		} else {
			graphics.drawRect(44, menuTop - 1, 151, menuH + 1);
			graphics.setColor(68);
			graphics.fillRect(45, menuTop, 150, menuH);
		}
		if (currentScreen == 2 || currentScreen == 5) {
			drawLaidOutText(graphics, GameCanvas.fonts, GameCanvas.fonts[0], 1, 37, 0, 83, 300, 74, 24, 0, 17);
		}
		int rowY = menuTop + rowH;
		if (currentScreen == 1 || currentScreen == 12) {
			rowY += 0;
		}
		font.setPalette(0);
		final int delta = selectedItem - lastSelectedItem;
		byte shown;
		// shown is the open count capped at 10, and visibleEnd = shown + 4 limits the rows to
		// shown items, since definitions carry 4 non-item entries.
		if ((shown = GameCanvas.firstListOpen) > 10) {
			shown = 10;
		}
		int visibleEnd = shown + 4;
		if (currentScreen == 5 || currentScreen == 2) {
			rowY += 0;
			if (shown > 10) {
				if (delta > 0) {
					if (selectedItem - 2 == 10 + scrollTop) {
						++scrollTop;
						--scrollBottom;
					} else if (selectedItem - 1 == shown) {
						scrollBottom = 0;
						scrollTop = shown - 10;
					}
				} else if (selectedItem - 1 == shown - 10 - scrollBottom) {
					--scrollTop;
					++scrollBottom;
				} else if (selectedItem == 2) {
					scrollBottom = shown - 10;
					scrollTop = 0;
				}
			}
		} else {
			// Other screens show every item.
			scrollBottom = 0;
			scrollTop = 0;
			visibleEnd = menuItems.length;
		}
		if (currentScreen == 1 || currentScreen == 12) {
			if (selectedItem == menuItems.length - 3) {
				menuScrollPos = menuItems.length - 2;
			} else if (selectedItem == 2) {
				menuScrollPos = 2;
			} else if (selectedItem < menuScrollPos) {
				--menuScrollPos;
			} else if (selectedItem > menuScrollPos - 1) {
				++menuScrollPos;
			}
			if (menuScrollPos < 2) {
				menuScrollPos = menuItems.length - 2;
			} else if (menuScrollPos > menuItems.length - 2) {
				menuScrollPos = 2;
			}
		}
		// Rows run from item 2 + scrollTop to the end bound less scrollBottom.
		for (int i = 2 + scrollTop; i < visibleEnd - 2 - scrollBottom; ++i) {
			int rx;
			int ry;
			int rw;
			int rh;
			if (currentScreen == 2) {
				// On screen 2 the selected row's tap area is 36 pixels tall, and rows after it sit
				// 20 pixels lower to make room.
				if (i < selectedItem) {
					rx = 132;
					ry = 22 + 20 * i;
					rw = 107;
					rh = 17;
					handleTapButton(rx, ry, rw, rh, i);
				} else if (i == selectedItem) {
					rx = 105;
					ry = 22 + 20 * i;
					rw = 134;
					rh = 36;
					handleTapButton(rx, ry, rw, rh, i);
				} else if (i > selectedItem) {
					rx = 132;
					ry = 42 + 20 * i;
					rw = 107;
					rh = 17;
					handleTapButton(rx, ry, rw, rh, i);
				}
			} else {
				rx = 56;
				// Other screens use 17-pixel rows 20 pixels apart from y 92, or 102 on screen 12;
				// item 2 on screen 12 spans y 142 to 159.
				ry = ((currentScreen == 12) ? 102 : 92) + 20 * i;
				rw = 126;
				rh = 17;
				handleTapButton(rx, ry, rw, rh, i);
			}
			if (i == selectedItem) {
				graphics.setColor(12281344);
				// The selected mission also shows its description: text 88 + i - 2 on screen 2 and
				// 88 + i + 8 on screen 5, so item 2 uses 88 or 98.
				if (currentScreen == 2) {
					GameCanvas.menuSprites[0].paint(graphics, 3, 185 + scrollOffset + 2, rowY, 0, 0, 0);
					drawTextAt(graphics, font, menuItems[0], menuItems[i], 173 + scrollOffset + 2, rowY + 2, 17,
							true);
					rowY += fontH + rowH;
					drawTextAt(graphics, font, menuItems[0], 88 + i - 2, 173 + scrollOffset + 2, rowY, 17, true);
					rowY += 5;
				} else if (currentScreen == 5) {
					GameCanvas.menuSprites[0].paint(graphics, 1, 65 + scrollOffset - 132, rowY, 0, 0, 0);
					drawTextAt(graphics, font, menuItems[0], menuItems[i], 80 + scrollOffset - 132, rowY + 2, 17,
							true);
					rowY += fontH + rowH;
					drawTextAt(graphics, font, menuItems[0], 88 + i + 10 - 2, 80 + scrollOffset - 132,
							rowY, 17, true);
					rowY += 5;
				} else {
					// While the default screen is not sliding the selected row uses frame 5, and
					// item 80 is drawn in palette 1 with fontIndex 2, then both are set back;
					// while sliding it uses frame 4.
					if (scrollSpeed == 0) {
						// Item 17 shows text 59 or 60 depending on soundEnabled.
						final byte itemText = (menuItems[i] == 17)
								? (MainCanvas.soundEnabled ? (byte) 59 : (byte) 60)
								: menuItems[i];
						GameCanvas.menuSprites[0].paint(graphics, 5, 65 + scrollSpeed * itemSpacing + scrollOffset,
								rowY + 40, 0, 0, 0);
						fontIndex = 0;
						font.setPalette(0);
						if (itemText == 80) {
							fontIndex = 2;
							font.setPalette(1);
						}
						drawTextAt(graphics, font, menuItems[0], itemText,
								65 + scrollSpeed * itemSpacing + scrollOffset, rowY + 40 + 1, 17, true);
						if (itemText == 80) {
							fontIndex = 0;
							font.setPalette(0);
						}
					} else {
						final byte itemText = (menuItems[i] == 17)
								? (MainCanvas.soundEnabled ? (byte) 59 : (byte) 60)
								: menuItems[i];
						GameCanvas.menuSprites[0].paint(graphics, 4, 65 + scrollSpeed * itemSpacing + scrollOffset,
								rowY + 40, 0, 0, 0);
						drawTextAt(graphics, font, menuItems[0], itemText,
								65 + scrollSpeed * itemSpacing + scrollOffset, rowY + 40 + 1, 17, true);
					}
				}
			} else if (currentScreen == 2) {
				// Only opened entries are drawn: with firstListOpen 3, items 2 to 4.
				if (i - 1 <= GameCanvas.firstListOpen) {
					final int rowOff = (i > selectedItem) ? -6 : 0;
					GameCanvas.menuSprites[0].paint(graphics, 2, 185 + scrollOffset + 2, rowY + rowOff, 0, 0, 0);
					drawTextAt(graphics, font, menuItems[0], menuItems[i], 185 + scrollOffset + 2,
							rowY + rowOff + 1, 17, true);
				}
			} else if (currentScreen == 5) {
				if (i - 1 <= GameCanvas.secondListOpen) {
					final int rowOff = (i > selectedItem) ? -6 : 0;
					GameCanvas.menuSprites[0].paint(graphics, 0, 65 + scrollOffset - 132, rowY + rowOff, 0, 0, 0);
					drawTextAt(graphics, font, menuItems[0], menuItems[i], 69 + scrollOffset - 132, rowY + rowOff + 1,
							17, true);
				}
			} else if (currentScreen == defaultScreen) {
				final byte itemText = (menuItems[i] == 17)
						? (MainCanvas.soundEnabled ? (byte) 59 : (byte) 60)
						: menuItems[i];
				if (menuItems[i] != -1) {
					GameCanvas.menuSprites[0].paint(graphics, 4, 65 + scrollSpeed * itemSpacing + scrollOffset,
							rowY + 40, 0, 0, 0);
					fontIndex = ((itemText == 80) ? ((byte) 2) : ((byte) 0));
					// A multi-line item pushes the following rows down by its extra height.
					rowY += drawTextAt(graphics, font, menuItems[0], itemText,
							65 + scrollSpeed * itemSpacing + scrollOffset, rowY + 40 + 1, 17, true);
				}
			}
			if (menuItems[i] != -1) {
				rowY += fontH + rowH;
			}
		}
		// Soft-key icons: 34 uses icon frame 148 and 35 frame 149, at x 224 on the right and x 1
		// on the left.
		if (menuItems[menuItems.length - 1] > -1) {
			if (menuItems[menuItems.length - 1] == 34) {
				GameCanvas.iconSprites.paint(graphics, 148, 224, 318, 0, 0, 0);
			} else if (menuItems[menuItems.length - 1] == 35) {
				GameCanvas.iconSprites.paint(graphics, 149, 224, 318, 0, 0, 0);
			}
		}
		if (menuItems[menuItems.length - 2] > -1) {
			if (menuItems[menuItems.length - 2] == 34) {
				GameCanvas.iconSprites.paint(graphics, 148, 1, 318, 0, 0, 0);
			} else if (menuItems[menuItems.length - 2] == 35) {
				GameCanvas.iconSprites.paint(graphics, 149, 1, 318, 0, 0, 0);
			}
		}
		int newScroll;
		// scrollSpeed moves one step toward 0 per call; 0 stays 0.
		if (MainCanvas.scrollSpeed > 0) {
			newScroll = MainCanvas.scrollSpeed - 1;
		} else {
			if (MainCanvas.scrollSpeed >= 0) {
				return;
			}
			newScroll = MainCanvas.scrollSpeed + 1;
		}
		MainCanvas.scrollSpeed = newScroll;
	}

	/**
	 * Draws dialog-style screens: confirmation (13), screens 9 and 10 over the game view, help (7)
	 * and option lists. The item count and padding give a block height centred on screen, and when
	 * more items exist than visibleRows (7 on help, 10 otherwise) the list scrolls with arrow
	 * icons.
	 */
	static void drawDialog(final Sprite font, final Graphics graphics) {
		if (MainCanvas.frozen) {
			return;
		}
		font.reset();
		int lineRows;
		switch (currentScreen) {
		case 7: {
			lineRows = 7;
			break;
		}
		default: {
			lineRows = 10;
			break;
		}
		}
		final int visibleRows = lineRows;
		final int fontH = font.heights[0] & 0xFF;
		int contentH;
		int rowPad;
		// Row padding is 10 with a title; without one it is 5 on help, 8 on screens 13, 9 and 10,
		// and 4 elsewhere.
		if (menuItems[1] == -1) {
			if (currentScreen == 7) {
				contentH = font.getHeight();
				rowPad = 5;
			} else if (currentScreen != 13 && currentScreen != 9 && currentScreen != 10) {
				contentH = font.getHeight();
				rowPad = 4;
			} else {
				contentH = font.getHeight();
				rowPad = 8;
			}
		} else {
			contentH = font.getHeight();
			rowPad = 10;
		}
		int rowHeight = contentH + rowPad;
		int count = menuItems.length;
		if (currentScreen == 7) {
			// Help lists helpEntries items, so count is set as if the definition held that many
			// plus its 4 non-item entries.
			count = GameCanvas.helpEntries + 4;
		}
		int scrollBase;
		// scrollBase is how many items do not fit: 12 help entries with 7 rows give 16 - 4 - 7 =
		// 5.
		if ((scrollBase = count - 4 - visibleRows) < 0) {
			scrollBase = 0;
		}
		// Example: 2 items give 2 × fontH + 3 × rowHeight.
		int blockH = (count - scrollBase - 4) * fontH + rowHeight * (count - scrollBase - 3);
		for (int i = 2; i < menuItems.length - 2; ++i) {
			// Toggles 61 and 81 may wrap to several lines, so their measured extra height is
			// added.
			if (menuItems[i] == 61 || menuItems[i] == 81) {
				blockH += drawTextAt(graphics, font, menuItems[0], menuItems[i], 120, -20, 17, false);
			}
		}
		if (currentScreen != 9 && currentScreen != 10) {
			if (currentScreen == 13) {
				// Lays out the confirmation text for confirmTextId in a 220 by 60 box, so its
				// height in pageHeights[0] can be added.
				layoutText(GameCanvas.fonts, GameCanvas.hudSprite, 1, MainCanvas.confirmTextId, 0, 220, 60, 0);
				blockH += MainCanvas.pageHeights[0] + 20;
			}
		} else {
			// Screens 9 and 10 reserve 23 pixels for their heading.
			blockH += 23;
		}
		// Centred on the 320-pixel screen: blockH 200 gives blockTop 60.
		int blockTop = 320 - blockH >> 1;
		int titleExtra = 0;
		if (currentScreen == 3) {
			blockTop += 0;
			titleExtra = 0;
		} else if (currentScreen == 7) {
			if (GameCanvas.tileSprite != null) {
				blockTop += 18;
				titleExtra = 18;
			} else {
				blockTop += 0;
			}
		}
		graphics.setColor(0);
		// Titled dialogs clear the screen and draw the title 30 pixels above the block.
		if (menuItems[1] > -1) {
			if (menuItems[1] == 17) {
			}
			rowHeight = font.getHeight() + 6;
			GameCanvas.setClipRect(graphics, 0, 0, 240, 320);
			GameCanvas.fillColoredRect(graphics, 0, 0, 0, 240, 320);
			drawTextAt(graphics, font, menuItems[0], menuItems[1], 120, (320 - blockH >> 1) - 30, 17, true);
			if (menuItems[menuItems.length - 1] > -1) {
				if (menuItems[menuItems.length - 1] == 34) {
					GameCanvas.iconSprites.paint(graphics, 148, 224, 318, 0, 0, 0);
				} else if (menuItems[menuItems.length - 1] == 35) {
					GameCanvas.iconSprites.paint(graphics, 149, 224, 318, 0, 0, 0);
				}
			}
			if (menuItems[menuItems.length - 2] > -1) {
				if (menuItems[menuItems.length - 2] == 34) {
					GameCanvas.iconSprites.paint(graphics, 148, 1, 318, 0, 0, 0);
				} else if (menuItems[menuItems.length - 2] == 35) {
					GameCanvas.iconSprites.paint(graphics, 149, 1, 318, 0, 0, 0);
				}
			}
		} else {
			if (currentScreen == 9 || currentScreen == 10) {
				// With actionStep up to 5 the game view is redrawn beneath; above 5 only the box
				// is repainted.
				if (GameCanvas.actionStep <= 5) {
					GameCanvas.setClipRect(MainCanvas.screenGraphics, 0, 0, 240, 320);
					GameCanvas.renderWorld();
					GameCanvas.needsRepaint = true;
					GameCanvas.drawSquadPanel();
					GameCanvas.renderHud();
					GameCanvas.renderOverlay(true);
				}
				MainCanvas.screenGraphics.setColor(0);
				MainCanvas.screenGraphics.fillRect(0, blockTop - 5, 240, blockH + 10);
				GameCanvas.hudSprite.paint(MainCanvas.screenGraphics, 32, 120, blockTop - 5, 0, 0, 0);
				GameCanvas.hudSprite.paint(MainCanvas.screenGraphics, 19, 120, blockTop + blockH + 7, 0, 0, 0);
				// Heading text 10 on screen 9 and 11 on screen 10, from slot 2.
				if (currentScreen == 9) {
					drawLaidOutText(MainCanvas.screenGraphics, GameCanvas.fonts, GameCanvas.hudSprite, 2, 10, 3, 0,
							blockTop + 4, 240, 20, 0, 1);
				} else {
					drawLaidOutText(MainCanvas.screenGraphics, GameCanvas.fonts, GameCanvas.hudSprite, 2, 11, 3, 0,
							blockTop + 4, 240, 20, 0, 1);
				}
				blockTop += 23;
			} else if (currentScreen == 13) {
				if (GameCanvas.actionStep <= 2) {
					if (GameCanvas.tileSprite != null) {
						GameCanvas.renderWorld();
					}
					GameCanvas.setClipRect(MainCanvas.screenGraphics, 0, 298, 240, 22);
					GameCanvas.fillColoredRect(MainCanvas.screenGraphics, 0, 0, 298, 240, 22);
					GameCanvas.setClipRect(graphics, 0, 0, 240, 320);
					GameCanvas.portraits.paint(graphics, 0, 120, 160, 0, 0, 0);
				}
				graphics.setColor(0);
				graphics.fillRect(0, blockTop - 1, 240, blockH + 2);
				GameCanvas.hudSprite.paint(graphics, 32, 120, blockTop - 5, 0, 0, 0);
				GameCanvas.hudSprite.paint(graphics, 19, 120, blockTop + blockH - 1, 0, 0, 0);
				GameCanvas.iconSprites.paint(graphics, 148, 1, 318, 0, 0, 0);
				// The confirmation text goes into the 220 by 60 box at x 10, and blockTop moves
				// below it by its page height plus 20.
				drawLaidOutText(graphics, GameCanvas.fonts, GameCanvas.hudSprite, 1,
						MainCanvas.confirmTextId, 0, 10, blockTop + 10, 220, 60, 0, 1);
				blockTop += MainCanvas.pageHeights[0] + 20;
			} else {
				GameCanvas.setClipRect(MainCanvas.screenGraphics, 0, 298, 240, 22);
				GameCanvas.fillColoredRect(MainCanvas.screenGraphics, 0, 0, 298, 240, 22);
				GameCanvas.setClipRect(MainCanvas.screenGraphics, 0, 0, 240, 320);
				if (GameCanvas.actionStep <= 2) {
					if (GameCanvas.tileSprite != null) {
						GameCanvas.renderWorld();
					}
					GameCanvas.setClipRect(MainCanvas.screenGraphics, 0, 0, 240, 320);
					if (MainCanvas.phase == 6) {
						GameCanvas.portraits.paint(graphics, 0, 120, 160, 0, 0, 0);
					}
				}
				// Help uses a taller box with title text 69; other screens use title 64 on screen
				// 14 and 19 elsewhere.
				if (currentScreen == 7) {
					MainCanvas.screenGraphics.setColor(0);
					MainCanvas.screenGraphics.fillRect(0, 88 + titleExtra, 240, 144);
					MainCanvas.screenGraphics.fillRect(78, 54 + titleExtra, 84, 19);
					drawLaidOutText(MainCanvas.screenGraphics, GameCanvas.fonts, GameCanvas.hudSprite, 1, 69, 0, 89,
							60 + titleExtra - 2, 61, 21, 0, 1);
					GameCanvas.hudSprite.paint(MainCanvas.screenGraphics, 18, 120, 84 + titleExtra, 0, 0, 0);
					GameCanvas.hudSprite.paint(MainCanvas.screenGraphics, 19, 120, 232 + titleExtra, 0, 0, 0);
				} else {
					MainCanvas.screenGraphics.setColor(0);
					MainCanvas.screenGraphics.fillRect(78, 74 + titleExtra, 84, 19);
					MainCanvas.screenGraphics.fillRect(0, 108 + titleExtra, 240, 103);
					if (currentScreen == 14) {
						drawLaidOutText(MainCanvas.screenGraphics, GameCanvas.fonts, GameCanvas.hudSprite, 1, 64, 0,
								89, 80 + titleExtra - 2, 61, 21, 0, 1);
					} else {
						drawLaidOutText(MainCanvas.screenGraphics, GameCanvas.fonts, GameCanvas.hudSprite, 1, 19, 0,
								89, 80 + titleExtra - 2, 61, 21, 0, 1);
					}
					GameCanvas.hudSprite.paint(MainCanvas.screenGraphics, 18, 120, 104 + titleExtra, 0, 0, 0);
					GameCanvas.hudSprite.paint(MainCanvas.screenGraphics, 19, 120, 211 + titleExtra, 0, 0, 0);
				}
			}
			if (menuItems[menuItems.length - 1] > -1) {
				if (menuItems[menuItems.length - 1] == 34) {
					GameCanvas.iconSprites.paint(graphics, 148, 224, 318, 0, 0, 0);
				} else if (menuItems[menuItems.length - 1] == 35) {
					GameCanvas.iconSprites.paint(graphics, 149, 224, 318, 0, 0, 0);
				}
			}
			if (menuItems[menuItems.length - 2] > -1) {
				if (menuItems[menuItems.length - 2] == 34) {
					// On help the left action icon is hidden while there are no entries, as
					// handleMenuAction then accepts only back.
					if (currentScreen != 7 || GameCanvas.helpEntries > 0) {
						GameCanvas.iconSprites.paint(graphics, 148, 1, 318, 0, 0, 0);
					}
				} else if (menuItems[menuItems.length - 2] == 35) {
					GameCanvas.iconSprites.paint(graphics, 149, 1, 318, 0, 0, 0);
				}
			}
		}
		int spacing = font.getHeight();
		spacing += 4;
		// Row spacing is widened by 4 for the list and restored after it.
		font.setSpacing(spacing);
		int rowStartY = blockTop + rowHeight;
		font.setPalette(0);
		final int rowDelta = selectedItem - lastSelectedItem;
		// The window follows the selection: stepping past the last visible row shifts it by one,
		// and wrapping to the end or start resets it.
		if (scrollBase != 0) {
			int windowSel;
			if (rowDelta > 0) {
				if (selectedItem - 2 == scrollTop + visibleRows) {
					++scrollTop;
					--scrollBottom;
				} else if (selectedItem - 1 == count - 4) {
					scrollBottom = 0;
					windowSel = count - 4 - visibleRows;
					scrollTop = windowSel;
				}
			} else if (selectedItem - 1 == count - 4 - visibleRows - scrollBottom) {
				--scrollTop;
				++scrollBottom;
			} else if (selectedItem == 2) {
				scrollBottom = count - 4 - visibleRows;
				windowSel = 0;
				scrollTop = windowSel;
			}
			if (currentScreen != 7) {
				// Outside help, generic up and down arrows sit at the top and bottom edges; help
				// draws its own beside the list.
				GameCanvas.iconSprites.paint(MainCanvas.screenGraphics, 0, 118, 5, 0, 0, 0);
				GameCanvas.iconSprites.paint(MainCanvas.screenGraphics, 2, 118, 305, 0, 0, 0);
			}
			if (currentScreen == 7 && GameCanvas.helpEntries > 7) {
				GameCanvas.iconSprites.paint(MainCanvas.screenGraphics, 0, 115, rowStartY - 19, 0, 0, 0);
				// On screen 7 the arrow taps feed upArrowTapped and downArrowTapped, which updateInput
				// treats as previous and next.
				MainCanvas.upArrowTapped = consumeTapIn(115, rowStartY - 19, 130, rowStartY - 19 + 11);
				GameCanvas.iconSprites.paint(MainCanvas.screenGraphics, 2, 115, rowStartY + 92, 0, 0, 0);
				MainCanvas.downArrowTapped = consumeTapIn(115, rowStartY + 92, 140, rowStartY + 92 + 11 + 10);
			}
		} else {
			scrollBottom = 0;
			scrollTop = 0;
		}
		// Each visible row measures the selected item's text height, registers a tap area and
		// draws its text; help rows beyond helpEntries are skipped.
		for (int i = 2 + scrollTop; i < count - 2 - scrollBottom; ++i) {
			if (currentScreen != 7 || i - 2 < GameCanvas.helpEntries) {
				// shadowText false skips the coloured pass over non-ASCII glyphs during this
				// measuring call.
				MainCanvas.shadowText = false;
				final int selHeight = drawTextAt(graphics, font, menuItems[0], menuItems[selectedItem], 120,
						rowStartY, 17, false);
				MainCanvas.shadowText = true;
				// selTop places the tap band half a font height above the row.
				final int selTop = rowStartY - (fontH >> 1) + selHeight;
				// The selected row gets a 214 by 12 bar with lines above and below and a marker
				// sprite.
				if (i == selectedItem) {
					final int selectedHeight = drawTextAt(graphics, font, menuItems[0], menuItems[selectedItem], 120,
							rowStartY, 17, false);
					final int barTop = rowStartY - (fontH >> 1) + selectedHeight;
					final int barBottom = rowStartY + selectedHeight + (fontH >> 1);
					graphics.setColor(4663787);
					graphics.fillRect(13, barTop, 214, 12);
					graphics.setColor(16641600);
					graphics.drawLine(13, barTop - 2, 227, barTop - 2);
					graphics.drawLine(13, barBottom + 7, 227, barBottom + 7);
					GameCanvas.menuSprites[4].paint(graphics, 2, 120, barTop + 6, 0, 0, 0);
				}
				int cellX;
				int cellY;
				int cellW;
				int cellH;
				// Toggle rows use fixed full-width tap bands at y 112, 148 and 184.
				if (menuItems[i] == 17) {
					cellX = 3;
					cellY = 112;
					cellW = 233;
					cellH = 15 - 1;
				} else if (menuItems[i] == 61) {
					cellX = 3;
					cellY = 148;
					cellW = 233;
					cellH = 15 - 1;
				} else if (menuItems[i] == 81) {
					cellX = 3;
					cellY = 184;
					cellW = 233;
					cellH = 15 - 1;
				} else {
					cellX = 13;
					cellY = selTop;
					cellW = 214;
					cellH = 12;
				}
				handleTapButton(cellX, cellY, cellW, cellH, i);
				// Toggle items show their current value: 17 as text 59 or 60, 61 as 62 or 63, and
				// 81 as 82, 83 or 84 by voiceMode.
				final byte itemText = (menuItems[i] == 17) ? (MainCanvas.soundEnabled ? (byte) 59 : (byte) 60)
						: (menuItems[i] == 61) ? (MainCanvas.followHero ? (byte) 62 : (byte) 63)
								: (menuItems[i] == 81)
										? ((MainCanvas.voiceMode == 0) ? (byte) 82
												: ((MainCanvas.voiceMode == 1) ? (byte) 83 : (byte) 84))
										: menuItems[i];
				// Rows advance by fontH + rowHeight plus any extra lines of their text.
				rowStartY += fontH + rowHeight
						+ drawTextAt(graphics, font, menuItems[0], itemText, 120, rowStartY, 17, true);
			}
		}
		spacing -= 4;
		font.setSpacing(spacing);
		// An empty help list shows text 165 of slot 2 instead.
		if (currentScreen == 7 && GameCanvas.helpEntries == 0) {
			drawLaidOutText(graphics, GameCanvas.fonts, font, 2, 165, 0, 10, 140, 220, 50, 0, 17);
		}
		// Titled dialogs get frame 16 above the rows and frame 19 below.
		if (menuItems[1] > -1) {
			GameCanvas.hudSprite.paint(graphics, 16, 120, (320 - blockH >> 1) - 6, 0, 0, 0);
			GameCanvas.hudSprite.paint(graphics, 19, 120, rowStartY + 3, 0, 0, 0);
		}
	}

	/**
	 * Clears a 240 by 320 area of the offscreen buffer and lays out text 33 of slot 1 there in a
	 * 150 by 100 box, each line centred horizontally.
	 */
	static void drawUnavailableNotice(final Sprite font) {
		GameCanvas.fillColoredRect(MainCanvas.offscreenGraphics, 0, 0, 0, 240, 320);
		drawLaidOutText(MainCanvas.offscreenGraphics, GameCanvas.fonts, font, 1, 33, 0, 45, 60, 150, 100, 0, 17);
	}
}
