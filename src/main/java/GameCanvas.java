import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Final, so no subclass can override painting or key handling. As a Runnable, its run method can
 * drive a separate thread while the Canvas gets events on the UI thread.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private int frameCounter = 0;
    private int frameDelay;
    private long lastTimestamp;
    /**
     * Static, so this value and the MIDlet reference outlive any single canvas and are shared by
     * every instance.
     */
    private static long elapsedMillis;
    private static MIDlet midlet;

    private Image offscreenImage;
    /**
     * A byte holds only -128 to 127, so a larger rate would need a wider type here.
     */
    private byte frameRate = 2;
    /**
     * Always 256 entries. The reference is final but the contents are not. Java bytes are signed,
     * so an entry used as an index from 0 to 255 must be masked with 0xFF first.
     */
    private final byte[] keyBuffer = new byte[256];
    private int rc4I;
    private int rc4J;
    private int inputMask;
    private int inputLatch;
    private int actionQueue;
    private int actionCount;
    private int actionIndex;
    private long actionTimestamp;
    private int bufferLength;
    private byte[] block;
    private int[] eventInts;

    /**
     * Every static below is shared by all instances and keeps its value while the class stays
     * loaded. Starting a new game must reset each one explicitly, because field initializers do
     * not run again.
     */
    public static int mode;
    static byte[] buffer;
    static int cycleTimer;
    static boolean paused;
    static int energy;
    static int elapsedTicks;
    static UnitManager engine;
    static byte direction;
    static byte animStep2;
    static byte phase2;
    static boolean[] buildFlags;
    static int lapTime;
    static boolean paused2;
    /**
     * A static final array with no initializer here must be assigned exactly once in a static
     * initializer. Its elements still remain writable.
     */
    static final int[] palette;
    static int[] colorBuffer;
    static byte[][] mapLayers;
    static int funds;
    static int actionCount3;
    static int frame;
    static byte[][] frameVisible;
    static int cameraX3;
    static int cameraY3;
    static short[][] unitStats;
    static byte[] actionFlags;
    static byte[] actionFlagsAlt;
    static byte[] axisZ;
    static byte phase;
    static int offsetX;
    static int offsetY;
    static boolean actionPending;
    static boolean gameOver;
    static boolean fullScreen;
    static int[] scoreTable;
    static short[][] enemyFrames;
    static short[][] bulletFrames;
    static short[][] effectFrames;
    static short[] cursorFrame;
    static short[][] hudFrames;
    static short[][] bossFrames;
    static int[] forcedUnits;
    static int enemyCount;
    static int actionStep;
    static boolean fireHeld;
    static boolean ready;
    static int[][] slots;
    static int[] cellCounts;
    static byte[] cellTypes;
    static int[] cellHits;
    static int[][] cellTypes2;
    static int bulletCount;
    static int cursorY;
    static int cursorZ;
    static int comboCount;
    static int state;
    static int[] supply;
    static int[] cornerIndices;
    static byte difficulty;
    static short damage;
    static int stageTimer;
    static short targetX;
    static short targetY;
    static int actionCount2;
    static int blockSize;
    static int flashTimer;
    static int enemyCount2;
    static int[] borderColors;
    static Image backBuffer;
    static Graphics backGraphics;
    static int playerTeam;
    static int targetIndex;
    static int animFrame;
    static int activeUnit;
    static int currentLayer;
    static int animStep;
    static int itemCount;
    static Sprite levelData;
    static Sprite bossSprite;
    static Sprite iconSprites;
    static Sprite cameraData;
    static Sprite[] fonts;
    static Sprite[] bulletSprites;
    static Sprite cursorSprite;
    static Sprite[] enemies;
    static Sprite[] enemyStates;
    static Sprite[] bullets;
    static Sprite[] bulletStates;
    static Sprite[] bossParts;
    static Sprite goalSprite;
    static Sprite keySprite;
    static byte[] levelBytes;
    static byte[][] tileIds;
    static byte[] animBytes;
    static short[][] backdropTiles;
    static byte[] paletteBytes;
    static byte[][] blockedMap;
    static short[][] unitTypes;
    static short[][] routeShorts;
    static short[][] buildings;
    static short[][] units;
    static short[][] buildings2;
    static short[][] layerShorts;
    static short[][] effectData;
    static short[][] colorTable;
    static short[][] scoreShorts;
    static int[][] counters;
    static int edgeMarginX;
    static int cameraMode;
    static int mapWidth;
    static int mapHeight;
    static int viewTileX;
    static int viewTileY;
    static int idleCount;
    static int buildingCount;
    static int gold;
    static int[] actionState;
    static int comboCount2;
    static int comboTimer;
    static int cameraX;
    static int cameraY;
    static int cursorX;
    static int cursorY2;
    static int doorOpen;
    static int scrollY;
    static int currentMap;
    static int cameraDx;
    static int cameraDy;
    static int screenState;
    static int fallSpeed;
    static int panelY;
    static int bonusIndex;
    static boolean bonusActive;
    static int lastTouch;
    static short[][] itemTable;
    static short[][] dialogs;
    static short[][] popups;
    static short[][] dialogTable;
    static boolean bossAlive;
    static boolean[] keyPressed;
    static boolean[] activeFlags;
    static short[][] boxFrames;
    static int bossHealth;
    static int bossPhase;
    static int bossTimer;
    static int bossShots;
    static int enemyKills;
    static int itemsTaken;
    static int deathCount;
    static int checkpointX;
    static byte direction2;
    static int pauseMenuIndex;
    static int optionSelected;
    static int scrollLimit;
    static int frameSkip;
    static int alertLevel;
    static int alertTimer;
    static int blinkTimer;
    static int nextMode;
    static int bgScrollX;
    static int bestTime;
    static int fogLevel;
    static int[] rowOffsets;
    static int[] colOffsets;
    static int bulletCount2;
    static int blinkTimer2;
    static int busyFlag;
    static boolean choiceResult;
    static int healthPoints;
    static int armor;
    static int ammo;
    static int coins;
    static int keys;
    static int attackFlag;
    static int[][] layerMap;
    static int gridRows;
    static Sprite activeLayer;
    static int[][] collisionMap;
    static int gridCols;
    static int regionY;
    static int phaseTimer;
    static int regionHeight;
    static int cameraX2;
    static int cameraY2;
    static int cameraZ;
    static int cellWidth;
    static int cellHeight;
    static short[][] cellShorts;
    static int sortedCount;
    static int activeCount;

    private static String[] labels;
    private static byte[] data;
    private static int eventSeed;
    /**
     * These initial values are set once, when the class loads. A later reassignment is not undone
     * by creating a new canvas.
     */
    private static int thresholdA = 3172254;
    /**
     * An int literal stored in a long is sign-extended, so this holds -108766562 and not its
     * unsigned 32-bit counterpart. The same applies to the other negative long fields below.
     */
    private static long expectedKey1 = -108766562;
    private static int expectedKey2 = -1480140048;
    /**
     * Same literal as gainA, but the two fields are separate, so changing one leaves the other as
     * it is.
     */
    private static long offsetB = 1402502940;
    private static int limitA = 19526;
    private static long limitB = -664336614;
    private static int expectedKey6 = 408513641;
    private static long paletteMask = 2080603819;
    private static int stepA = 2094005527;
    private static long stepB = 3172578;
    private static int scaleA = -598366446;
    private static long scaleB = 1333439271;
    private static int gainA = 1402502940;
    private static long gainB = -270746416;
    private static int biasA = 299044538;
    private static long biasB = 163930757;
    private static int rangeA = 285017570;
    private static long rangeB = -1597112596;
    private static int capA = 1634624904;
    private static long capB = -93731927;
}
