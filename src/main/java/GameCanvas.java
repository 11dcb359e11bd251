import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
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
     * Public so other classes can read and set the current mode directly.
     */
    public static int hiddenKeyStep = 0;
    /**
     * Eight bytes, each holding the character code of '>'. Writing any byte into it also changes
     * what every other user of the shared array sees.
     */
    static byte[] loadingBar = { '>','>','>','>','>','>','>','>' };
    static int cycleTimer = 0;
    static boolean paused = false;
    static int energy = 0;
    static int lastSoundTick = 0;

    /**
     * Null until something assigns it, so it must not be used before then.
     */
    static UnitManager pathFinder;
    /**
     * A byte field, so it only holds -128 to 127, and int arithmetic must be cast back before it
     * is stored.
     */
    static byte   direction  = 0;
    static byte   firstListOpen   = 1;
    static byte secondListOpen = 0;
    static boolean[] hiddenToggles;
    static int   lapTime   = 0;
    static boolean paused2 = false;

    /**
     * Six entries made of the pair 4096, 8192 repeated three times. It is final only as a
     * reference, so its elements can still be changed.
     */
    static final int[] hiddenKeys = {
	4096, 8192,
	4096, 8192,
	4096, 8192
    };
    /**
     * Same length as hiddenKeys, six entries, all starting at zero.
     */
    static int[] colorBuffer = { 0, 0, 0, 0, 0, 0 };
    /**
     * Five rows of two bytes, all starting at -1. Each row is its own array, so rows can be
     * replaced one at a time.
     */
    static byte  menuSlots[][] = {

	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 }
    };

    
    static int upgradeCount         = 0;
    static int        entryCount   = 0;

    static int lastMenuKey   = 0;
    static byte[][] variantsUsed;

    static int armedAbility = -1;
    static int cameraY3 = -1;
    static short[][] unitStats;

    /**
     * Four entries starting at -1, the same length and start values as pendingFlags.
     */
    static byte[] actionFlags = { -1, -1, -1, -1 };
    static byte[] actionFlagsAlt = { -1, -1, -1, -1 };
    /**
     * Three entries where the flag arrays above have four, so an index that is valid there can be
     * out of range here.
     */
    static byte[] upgradeFlags    = { -1, -1, -1 };

	static byte menuKind = 0;
 	static int minimapOffsetX = 0;
	static int minimapOffsetY = 0;
	static boolean actionPending = false;
	static boolean gameOver = false;
	static boolean skipCameraUpdate = false;
    static int[] researched;
    static short[][] abilities;
    static short[][] spawners;
    static short[][] effectFrames;
    static short[] cursorFrame;
    static short[][] hudFrames;
    static short[][] bossFrames;
    static int[] forcedBuilds;
	static int buildsStarted = 0;
	static int actionStep = 0;
    static boolean needsRepaint = true;
    static boolean redrawScene = false;
    /* слоты отрядов (0 - номер юнита, -1 - слот свободен) */
    static int[][] slots;

    static int[] trainCounts = { 0, 0, 0, 0 };
    static byte[] classCounts  = { 0, 0, 0, 0, 0 };
    static int[] classCellX = { 0, 0, 0, 0, 0 };
    static int[][] alerts;

    static int textPage = 0;
    static int pathUnit = -1;
    static int pathStall = 0;

    static int        lastPathUnit      = 0;
    static int state;
    static int[] squadSizes;    
    /**
     * Nine entries that mix 0 and -1, so a reader has to test for the exact value it expects and
     * not just for nonzero.
     */
    static int[]      categoryLocks = { 0, 0, -1, -1, 0, -1, -1, -1, -1 };

    static byte mission = -1;
    /**
     * A short, so it only holds -32768 to 32767, and arithmetic on it must be cast back to short.
     */
    static short  menuBuilding      = -1;
    static int stageTimer;
    static short targetX;
    static short targetY;
    static int actionCount2;
    static int minimapScale;
    static int flashTimer;
    static int enemyUnitCount;

    static int[]       clickMark    = { -1, -1, -1, -1 };
    /** картинка миникарты */
    static Image minimapImage;
    static Graphics minimapGraphics;

    static int        playerTeam     = 0;
    static int        menuSite     = -1;
    static int tickCount;
        static int activeSlot = -1;
    static int        tilePalette      = 0;
	static int selectionMode = 0;
    static int itemCount;
    static Sprite tileSprite;
    static Sprite hudSprite;
    static Sprite iconSprites;
    static Sprite portraits;
    static Sprite[] fonts;
    static Sprite[] menuSprites;
    static Sprite abilityIcons;
    static Sprite[] unitSprites;
    static Sprite[] structureSprites;
    static Sprite[] bullets;
    static Sprite[] buildingSprites;
    static Sprite[] overlaySprites;
    static Sprite goalSprite;
    static Sprite keySprite;
    static byte[] tileTerrain;
    /* тайловая матрица уровня */
    static byte[][] tileIds;
    static byte[] tileFlips;
    /* объекты на тайлах (11000+ - строения, 12000+ - structures, 13000+ - юниты) */
    static short[][] tileCodes;
    static byte[] paletteBytes;
    static byte[][] fogMap;
    /** параметры типов юнитов */
    static short[][] unitTypes;
    static short[][] upgradeTypes;
    /* строения (0 - активность, 1 - координата Х тайла, 2 - координата У тайла, 3 - тип здания, 4 - номер игрока, 10 - число юнитов внутри, 11+n - юниты внутри, -1 - нет) */
    static short[][] buildings;
    /* юниты (0 - активность, 1 - координата Х тайла, 2 - координата У тайла, 3 - тип юнита, 4 - номер игрока, 8 - цель, 9 - приоритетная цель, 12 - оффсет X, 13 - оффсет У, 14 - номер слота в slots, 15 - номер отряда) */
    static short[][] units;
    static short[][] structures;
    static short[][] layerShorts;
    static short[][] objectives;
    static short[][] colorTable;
    static short[][] scoreShorts;
    static int[][] floatingLabels;

    static int edgeMarginX = 48;

    /**
     * Starts at 48, the same as edgeMarginX, but the two are separate fields and change
     * independently.
     */
    static int edgeMarginY     = 48;
    /** ширина конкретной карты в тайлах */
    static int mapWidth;
    /** высота конкретной карты в тайлах */
    static int mapHeight;
    /** первый видимый тайл */
    static int viewTileX;
    static int viewTileY;
    static int foodUsed;
    static int foodCap;
    static int gold;

    static int[] actionState    = { 0, 0 };
    static int cursorScreenX;
    static int cursorScreenY;

    /**
     * Starting camera position is x 68, y 700. The other camera fields below start at 0 or -1 on
     * their own.
     */
    static int cameraX    = 68;
    static int cameraY    = 700;
    
    /* координаты курсора на тайлах (пикселями будет в 32 раза больше) */
    static int cursorX     = 4;   
    static int cursorY     = 4;   
    static int cursorPixelX      = 0;
    static int cursorPixelY      = 0;
    static int followedUnit    = -1;
    static int cameraDx;
    static int cameraDy;
	static int screenState = 0;
    static int panelX;
    static int panelY;
    static int selectedUnit = -1;
    static boolean dismissPending = false;
	static int lastTouch = -1;
    static short[][] itemTable;
    static short[][] dialogs;
    static short[][] popups;
    static short[][] projectiles;

	static boolean alarmOn = false;
    static boolean[] keyPressed;
    static boolean[] activeFlags;
    static short[][] particles;
	static int bossHealth = 0;
	static int bandHeight = 0;
	static int lastServedUnit = -1;
	static int lastServedSelected = -1;

	static int enemyKills = 0;
	static int itemsTaken = 0;
	static int deathCount = 0;
	static int checkpointX = 0;
	static byte phaseBeforeObjectives = 0;
	 static int pauseMenuIndex = 0;
    static int optionSelected = 0;
	static int scrollLimit = 0;
	static int timerOn = 0;
	static int timeLeft = 0;
	static int objectivesRedraw = 0;
	static int heroCount = 0;
	static int missionResult = 0;
	static int bgScrollX = 0;
	static int bestTime = 0;
	static int fogLevel = 0;
    static int[] rowOffsets;
	/**
	 * Ten entries: 0, then 500 doubling at each step, so entry i for i of 1 or more is 500 shifted
	 * left by i minus 1. Entry 9 is 500 * 256 = 128000, well within int range.
	 */
	static int[] xpThresholds = { 0, 500, 1000, 2000, 4000, 8000, 16000, 32000, 64000, 128000 };
	static int dialogY = 0;
	static int shakeTimer = 0;
	static int popupOpen = 0;
	static boolean textComplete = false;
	static int helpPage = 0;
	static int armor = 0;
	static int ammo = 0;
	static int endFrames = 0;
	static int stateBeforePopup = 0;
	static int quietChecks = 0;

	/**
	 * Twenty rows of five ints, 100 cells in all. Java fills them with zero, so no initializer is
	 * needed.
	 */
	static int[][] missionRecords = new int[20][5];
	static int helpEntries = 0;
    static Sprite panelSprite;
    static int[][] creditRows;
	static int creditScroll = 0;

	static int currentCredit = 0;
	static int creditHoldTimer = 0;
	/**
	 * Starts at 1, while the nearby position and timer fields start at 0.
	 */
	static int creditsRolling = 1;

	static int cameraX2 = 0;
	static int cameraY2 = 0;
	static int cameraZ = 0;
	static int cellWidth = 0;
    /**
     * Starts at -1, while cellWidth starts at 0.
     */
    static int pausedSoundId = -1;
    static short[][] drawQueue;
    static int sortedCount;
	static int lastActionStep = 0;

    /**
     * Twenty slots, all null until something stores into them, so readers must handle a null
     * entry.
     */
    private static String[] labels = new String[20];
    /**
     * Holds 488 bytes. The static block below writes indices 0 through 487 one by one, so if the
     * length changes, those writes must change with it or loading throws
     * ArrayIndexOutOfBoundsException.
     */
    private static byte[] data = new byte[488];
    private static int eventSeed = 0;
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


	/**
	 * Runs once when the class is first loaded, before any static method or field of this class is
	 * used, so data is fully filled by the time any other code can read it.
	 */
	static 
	{
	    int[] unusedSlots = { -1, -1, -1, -1, 0, -1, -1, -1, -1 };
	    byte[] unusedCounts = { 0, 0, 0, 0, 0 };
	    Object unusedRef = null;
	    byte[] theData = new byte[488];
		// Each literal is cast to byte, so values above 127 wrap to negatives; for example
		// (byte)144 is stored as -112 and (byte)255 as -1. Code that reads these as 0 to 255 has
		// to mask with 0xFF.
		data[0] = (byte)2;
		data[1] = (byte)102;
		data[2] = (byte)144;
		data[3] = (byte)158;
		data[4] = (byte)236;
		data[5] = (byte)12;
		data[6] = (byte)232;
		data[7] = (byte)140;
		data[8] = (byte)67;
		data[9] = (byte)200;
		data[10] = (byte)31;
		data[11] = (byte)57;
		data[12] = (byte)229;
		data[13] = (byte)107;
		data[14] = (byte)173;
		data[15] = (byte)68;
		data[16] = (byte)51;
		data[17] = (byte)156;
		data[18] = (byte)249;
		data[19] = (byte)122;
		data[20] = (byte)42;
		data[21] = (byte)250;
		data[22] = (byte)43;
		data[23] = (byte)135;
		data[24] = (byte)7;
		data[25] = (byte)150;
		data[26] = (byte)76;
		data[27] = (byte)39;
		data[28] = (byte)243;
		data[29] = (byte)204;
		data[30] = (byte)113;
		data[31] = (byte)7;
		data[32] = (byte)209;
		data[33] = (byte)184;
		data[34] = (byte)72;
		data[35] = (byte)214;
		data[36] = (byte)11;
		data[37] = (byte)137;
		data[38] = (byte)30;
		data[39] = (byte)241;
		data[40] = (byte)58;
		data[41] = (byte)89;
		data[42] = (byte)219;
		data[43] = (byte)26;
		data[44] = (byte)8;
		data[45] = (byte)64;
		data[46] = (byte)188;
		data[47] = (byte)52;
		data[48] = (byte)176;
		data[49] = (byte)121;
		data[50] = (byte)13;
		data[51] = (byte)24;
		data[52] = (byte)231;
		data[53] = (byte)102;
		data[54] = (byte)225;
		data[55] = (byte)237;
		data[56] = (byte)12;
		data[57] = (byte)208;
		data[58] = (byte)77;
		data[59] = (byte)14;
		data[60] = (byte)19;
		data[61] = (byte)195;
		data[62] = (byte)91;
		data[63] = (byte)104;
		data[64] = (byte)33;
		data[65] = (byte)145;
		data[66] = (byte)146;
		data[67] = (byte)106;
		data[68] = (byte)92;
		data[69] = (byte)3;
		data[70] = (byte)178;
		data[71] = (byte)86;
		data[72] = (byte)84;
		data[73] = (byte)92;
		data[74] = (byte)99;
		data[75] = (byte)170;
		data[76] = (byte)13;
		data[77] = (byte)109;
		data[78] = (byte)191;
		data[79] = (byte)214;
		data[80] = (byte)29;
		data[81] = (byte)134;
		data[82] = (byte)205;
		data[83] = (byte)33;
		data[84] = (byte)220;
		data[85] = (byte)186;
		data[86] = (byte)30;
		data[87] = (byte)103;
		data[88] = (byte)179;
		data[89] = (byte)96;
		data[90] = (byte)197;
		data[91] = (byte)129;
		data[92] = (byte)247;
		data[93] = (byte)241;
		data[94] = (byte)50;
		data[95] = (byte)1;
		data[96] = (byte)25;
		data[97] = (byte)48;
		data[98] = (byte)136;
		data[99] = (byte)51;
		data[100] = (byte)28;
		data[101] = (byte)22;
		data[102] = (byte)29;
		data[103] = (byte)15;
		data[104] = (byte)88;
		data[105] = (byte)1;
		data[106] = (byte)227;
		data[107] = (byte)28;
		data[108] = (byte)168;
		data[109] = (byte)38;
		data[110] = (byte)50;
		data[111] = (byte)231;
		data[112] = (byte)145;
		data[113] = (byte)235;
		data[114] = (byte)11;
		data[115] = (byte)22;
		data[116] = (byte)196;
		data[117] = (byte)68;
		data[118] = (byte)212;
		data[119] = (byte)69;
		data[120] = (byte)227;
		data[121] = (byte)101;
		data[122] = (byte)68;
		data[123] = (byte)177;
		data[124] = (byte)63;
		data[125] = (byte)10;
		data[126] = (byte)52;
		data[127] = (byte)163;
		data[128] = (byte)152;
		data[129] = (byte)215;
		data[130] = (byte)136;
		data[131] = (byte)70;
		data[132] = (byte)97;
		data[133] = (byte)178;
		data[134] = (byte)217;
		data[135] = (byte)146;
		data[136] = (byte)8;
		data[137] = (byte)133;
		data[138] = (byte)176;
		data[139] = (byte)70;
		data[140] = (byte)172;
		data[141] = (byte)236;
		data[142] = (byte)226;
		data[143] = (byte)46;
		data[144] = (byte)0;
		data[145] = (byte)32;
		data[146] = (byte)210;
		data[147] = (byte)11;
		data[148] = (byte)36;
		data[149] = (byte)16;
		data[150] = (byte)180;
		data[151] = (byte)47;
		data[152] = (byte)244;
		data[153] = (byte)44;
		data[154] = (byte)222;
		data[155] = (byte)83;
		data[156] = (byte)220;
		data[157] = (byte)11;
		data[158] = (byte)98;
		data[159] = (byte)63;
		data[160] = (byte)43;
		data[161] = (byte)20;
		data[162] = (byte)18;
		data[163] = (byte)199;
		data[164] = (byte)85;
		data[165] = (byte)217;
		data[166] = (byte)75;
		data[167] = (byte)213;
		data[168] = (byte)251;
		data[169] = (byte)129;
		data[170] = (byte)120;
		data[171] = (byte)190;
		data[172] = (byte)148;
		data[173] = (byte)80;
		data[174] = (byte)33;
		data[175] = (byte)32;
		data[176] = (byte)197;
		data[177] = (byte)61;
		data[178] = (byte)165;
		data[179] = (byte)223;
		data[180] = (byte)248;
		data[181] = (byte)102;
		data[182] = (byte)250;
		data[183] = (byte)223;
		data[184] = (byte)131;
		data[185] = (byte)123;
		data[186] = (byte)22;
		data[187] = (byte)26;
		data[188] = (byte)197;
		data[189] = (byte)34;
		data[190] = (byte)0;
		data[191] = (byte)122;
		data[192] = (byte)217;
		data[193] = (byte)214;
		data[194] = (byte)108;
		data[195] = (byte)45;
		data[196] = (byte)38;
		data[197] = (byte)206;
		data[198] = (byte)7;
		data[199] = (byte)25;
		data[200] = (byte)100;
		data[201] = (byte)128;
		data[202] = (byte)91;
		data[203] = (byte)188;
		data[204] = (byte)81;
		data[205] = (byte)63;
		data[206] = (byte)208;
		data[207] = (byte)98;
		data[208] = (byte)82;
		data[209] = (byte)48;
		data[210] = (byte)229;
		data[211] = (byte)191;
		data[212] = (byte)188;
		data[213] = (byte)113;
		data[214] = (byte)128;
		data[215] = (byte)87;
		data[216] = (byte)104;
		data[217] = (byte)60;
		data[218] = (byte)168;
		data[219] = (byte)122;
		data[220] = (byte)250;
		data[221] = (byte)81;
		data[222] = (byte)98;
		data[223] = (byte)80;
		data[224] = (byte)37;
		data[225] = (byte)50;
		data[226] = (byte)1;
		data[227] = (byte)22;
		data[228] = (byte)194;
		data[229] = (byte)56;
		data[230] = (byte)207;
		data[231] = (byte)59;
		data[232] = (byte)60;
		data[233] = (byte)157;
		data[234] = (byte)51;
		data[235] = (byte)129;
		data[236] = (byte)60;
		data[237] = (byte)200;
		data[238] = (byte)218;
		data[239] = (byte)0;
		data[240] = (byte)94;
		data[241] = (byte)195;
		data[242] = (byte)221;
		data[243] = (byte)185;
		data[244] = (byte)156;
		data[245] = (byte)209;
		data[246] = (byte)246;
		data[247] = (byte)14;
		data[248] = (byte)108;
		data[249] = (byte)198;
		data[250] = (byte)211;
		data[251] = (byte)115;
		data[252] = (byte)75;
		data[253] = (byte)59;
		data[254] = (byte)232;
		data[255] = (byte)204;
		data[256] = (byte)84;
		data[257] = (byte)112;
		data[258] = (byte)60;
		data[259] = (byte)35;
		data[260] = (byte)8;
		data[261] = (byte)195;
		data[262] = (byte)69;
		data[263] = (byte)125;
		data[264] = (byte)26;
		data[265] = (byte)204;
		data[266] = (byte)200;
		data[267] = (byte)28;
		data[268] = (byte)85;
		data[269] = (byte)171;
		data[270] = (byte)242;
		data[271] = (byte)171;
		data[272] = (byte)60;
		data[273] = (byte)70;
		data[274] = (byte)247;
		data[275] = (byte)233;
		data[276] = (byte)173;
		data[277] = (byte)11;
		data[278] = (byte)161;
		data[279] = (byte)32;
		data[280] = (byte)235;
		data[281] = (byte)114;
		data[282] = (byte)250;
		data[283] = (byte)168;
		data[284] = (byte)115;
		data[285] = (byte)120;
		data[286] = (byte)106;
		data[287] = (byte)52;
		data[288] = (byte)149;
		data[289] = (byte)64;
		data[290] = (byte)174;
		data[291] = (byte)226;
		data[292] = (byte)197;
		data[293] = (byte)202;
		data[294] = (byte)61;
		data[295] = (byte)186;
		data[296] = (byte)25;
		data[297] = (byte)7;
		data[298] = (byte)36;
		data[299] = (byte)100;
		data[300] = (byte)224;
		data[301] = (byte)51;
		data[302] = (byte)42;
		data[303] = (byte)103;
		data[304] = (byte)22;
		data[305] = (byte)139;
		data[306] = (byte)47;
		data[307] = (byte)122;
		data[308] = (byte)159;
		data[309] = (byte)72;
		data[310] = (byte)21;
		data[311] = (byte)21;
		data[312] = (byte)149;
		data[313] = (byte)63;
		data[314] = (byte)163;
		data[315] = (byte)180;
		data[316] = (byte)195;
		data[317] = (byte)219;
		data[318] = (byte)240;
		data[319] = (byte)231;
		data[320] = (byte)136;
		data[321] = (byte)128;
		data[322] = (byte)89;
		data[323] = (byte)118;
		data[324] = (byte)198;
		data[325] = (byte)245;
		data[326] = (byte)14;
		data[327] = (byte)104;
		data[328] = (byte)3;
		data[329] = (byte)226;
		data[330] = (byte)139;
		data[331] = (byte)139;
		data[332] = (byte)33;
		data[333] = (byte)65;
		data[334] = (byte)161;
		data[335] = (byte)171;
		data[336] = (byte)98;
		data[337] = (byte)0;
		data[338] = (byte)141;
		data[339] = (byte)133;
		data[340] = (byte)114;
		data[341] = (byte)106;
		data[342] = (byte)105;
		data[343] = (byte)238;
		data[344] = (byte)242;
		data[345] = (byte)82;
		data[346] = (byte)158;
		data[347] = (byte)0;
		data[348] = (byte)221;
		data[349] = (byte)6;
		data[350] = (byte)127;
		data[351] = (byte)167;
		data[352] = (byte)186;
		data[353] = (byte)89;
		data[354] = (byte)98;
		data[355] = (byte)80;
		data[356] = (byte)224;
		data[357] = (byte)5;
		data[358] = (byte)71;
		data[359] = (byte)46;
		data[360] = (byte)109;
		data[361] = (byte)249;
		data[362] = (byte)235;
		data[363] = (byte)247;
		data[364] = (byte)48;
		data[365] = (byte)148;
		data[366] = (byte)135;
		data[367] = (byte)44;
		data[368] = (byte)145;
		data[369] = (byte)197;
		data[370] = (byte)98;
		data[371] = (byte)243;
		data[372] = (byte)242;
		data[373] = (byte)149;
		data[374] = (byte)71;
		data[375] = (byte)32;
		data[376] = (byte)46;
		data[377] = (byte)218;
		data[378] = (byte)238;
		data[379] = (byte)179;
		data[380] = (byte)231;
		data[381] = (byte)133;
		data[382] = (byte)27;
		data[383] = (byte)168;
		data[384] = (byte)205;
		data[385] = (byte)112;
		data[386] = (byte)207;
		data[387] = (byte)108;
		data[388] = (byte)34;
		data[389] = (byte)169;
		data[390] = (byte)236;
		data[391] = (byte)37;
		data[392] = (byte)126;
		data[393] = (byte)193;
		data[394] = (byte)164;
		data[395] = (byte)242;
		data[396] = (byte)158;
		data[397] = (byte)229;
		data[398] = (byte)136;
		data[399] = (byte)244;
		data[400] = (byte)89;
		data[401] = (byte)66;
		data[402] = (byte)126;
		data[403] = (byte)235;
		data[404] = (byte)236;
		data[405] = (byte)173;
		data[406] = (byte)147;
		data[407] = (byte)160;
		data[408] = (byte)146;
		data[409] = (byte)202;
		data[410] = (byte)131;
		data[411] = (byte)148;
		data[412] = (byte)85;
		data[413] = (byte)21;
		data[414] = (byte)51;
		data[415] = (byte)35;
		data[416] = (byte)169;
		data[417] = (byte)11;
		data[418] = (byte)127;
		data[419] = (byte)234;
		data[420] = (byte)54;
		data[421] = (byte)136;
		data[422] = (byte)157;
		data[423] = (byte)53;
		data[424] = (byte)152;
		data[425] = (byte)187;
		data[426] = (byte)169;
		data[427] = (byte)109;
		data[428] = (byte)3;
		data[429] = (byte)86;
		data[430] = (byte)187;
		data[431] = (byte)237;
		data[432] = (byte)105;
		data[433] = (byte)1;
		data[434] = (byte)220;
		data[435] = (byte)157;
		data[436] = (byte)171;
		data[437] = (byte)122;
		data[438] = (byte)29;
		data[439] = (byte)107;
		data[440] = (byte)164;
		data[441] = (byte)24;
		data[442] = (byte)142;
		data[443] = (byte)222;
		data[444] = (byte)125;
		data[445] = (byte)102;
		data[446] = (byte)58;
		data[447] = (byte)20;
		data[448] = (byte)196;
		data[449] = (byte)167;
		data[450] = (byte)212;
		data[451] = (byte)29;
		data[452] = (byte)31;
		data[453] = (byte)141;
		data[454] = (byte)246;
		data[455] = (byte)186;
		data[456] = (byte)155;
		data[457] = (byte)142;
		data[458] = (byte)237;
		data[459] = (byte)115;
		data[460] = (byte)167;
		data[461] = (byte)127;
		data[462] = (byte)79;
		data[463] = (byte)185;
		data[464] = (byte)118;
		data[465] = (byte)255;
		data[466] = (byte)70;
		data[467] = (byte)57;
		data[468] = (byte)117;
		data[469] = (byte)139;
		data[470] = (byte)171;
		data[471] = (byte)109;
		data[472] = (byte)206;
		data[473] = (byte)24;
		data[474] = (byte)157;
		data[475] = (byte)200;
		data[476] = (byte)30;
		data[477] = (byte)244;
		data[478] = (byte)247;
		data[479] = (byte)187;
		data[480] = (byte)142;
		data[481] = (byte)79;
		data[482] = (byte)124;
		data[483] = (byte)232;
		data[484] = (byte)233;
		data[485] = (byte)67;
		data[486] = (byte)250;
		data[487] = (byte)64;
	}



	public GameCanvas() {
	}


	final void handleState() {
		switch (MainCanvas.phase) {
			case 2:
				if (MainCanvas.redraw) {
					needsRepaint = true;
					if (screenState == 2)
						actionStep = -1;
					MainCanvas.redraw = false;
				}
				updateGame();
				break;

			case 6:
				MainCanvas.stopSound();
				if (MainCanvas.redraw || redrawScene) {
					renderWorld();
					setClipRect(MainCanvas.screenGraphics, 0, 0, 240, 320);

					needsRepaint = true;
					drawSquadPanel();
					renderOverlay(true);

					MainCanvas.redraw = false;
					redrawScene = false;
				}
				updateGame();
				break;

			case 8:
				if (MainCanvas.redraw || redrawScene) {
					renderWorld();
					setClipRect(MainCanvas.screenGraphics, 0, 0, 240, 320);
					needsRepaint = true;

					bandHeight = 0;
					drawSquadPanel();
					renderHud();
					renderOverlay(true);

					MainCanvas.redraw = false;
					redrawScene = false;
				}
				updateObjectivesView();
				break;

			case 15:
				++hiddenKeyStep;
				MainCanvas.screenGraphics.setClip(0, 0, 240, 320);
				MainCanvas.screenGraphics.setColor(0x000000);
				MainCanvas.screenGraphics.fillRect(0, 0, 240, 320);
				MainCanvas.screenGraphics.drawImage(MainCanvas.exitImage, 0, 0, 0);

				// For the first four frames, releases are discarded so that a key let go earlier
				// cannot act on this screen.
				if (hiddenKeyStep >= 5) {
					if ((MainCanvas.keysReleased & 0x8000) != 0 || MainCanvas.consumePointerIn(17, 288, 53, 306)) {
						String url = "http://portal.example";
						try {
							GloftROLE.midlet.platformRequest(url);
						} catch (Throwable _ex) {
						}
						// Phase 3 is entered whether or not the request failed, and that phase
						// stops the main loop.
						MainCanvas.phase = 3;
					} else if ((MainCanvas.keysReleased & 0x10000) != 0 || MainCanvas.consumePointerIn(188, 288, 224, 306)) {
						MainCanvas.phase = 3;
					}
				} else {
					MainCanvas.keysReleased = 0;
				}
				break;

			case 1:
				updateLevelLoad(mission);
				break;

			case 0:
				updateBoot();
				break;

			case 11:
				updateFirstFrame();
				break;

			case 10:
				updateExitConfirm();
				break;

			case 14:
				updateCredits();
				break;

			case 5:
				MainCanvas.updateInput();
				// updateInput can change the phase, and the menu update must not run for a phase
				// already left.
				if (MainCanvas.phase == 5)
					updateMenu();
				break;

			case 4:
				updateMissionEnd();
				break;

			case 9:
				MainCanvas.updateUnloadMission();
				break;

			case 3:
				MainCanvas.running = false;
				break;

			case 7:
				updateUnavailableNotice();
				break;

			case 12:
				updateHelpPage();
				break;
		}

		if (MainCanvas.spareFlag) {
			MainCanvas.screenGraphics.setClip(0, 0, 240, 320);
			MainCanvas.screenGraphics.setColor(0x000000);
			MainCanvas.screenGraphics.fillRect(0, 0, 240, 20);
			MainCanvas.spareFlag = false;
		}
	}

	static void pause() {
		if (MainCanvas.paused) {
			return;
		}
		MainCanvas.paused = true;
		MainCanvas.redraw = true;
		MainCanvas.resetInput(1);
		// pausedSoundId stores the sound id from pause time so that resume can restart it.
		pausedSoundId = MainCanvas.getSoundId();
		MainCanvas.stopSound();
	}

	static void resume() {
		if (!MainCanvas.paused) {
			return;
		}
		MainCanvas.paused = false;
		MainCanvas.redraw = true;
		MainCanvas.screenGraphics.setClip(0, 0, 240, 320);
		MainCanvas.screenGraphics.setColor(0x000000);
		MainCanvas.screenGraphics.fillRect(0, 0, 240, 320);

		if (MainCanvas.phase == 2) {
			// Resuming play with nothing busy and state 0 or 4 goes to phase 6 instead.
			if (popupOpen == 0 && screenState == 0 && (state == 0 || state == 4)) {
				state = 1;
				MainCanvas.phase = 6;
				MainCanvas.setScreen((byte) 3, (byte) 2);
			}
			actionStep = -1;
		} else if (MainCanvas.phase == 8) {
			objectivesRedraw = -1;
		} else if (MainCanvas.phase == 6) {
			actionStep = -1;
			if (MainCanvas.currentScreen == 13) {
				MainCanvas.selectedItem = 3;
			} else {
				MainCanvas.selectedItem = 2;
			}
		} else if (MainCanvas.phase == 5) {
			actionStep = -1;
			if (MainCanvas.currentScreen == 13) {
				MainCanvas.selectedItem = 3;
			}
		} else if (MainCanvas.phase == 4) {
			actionStep = -1;
		} else if (MainCanvas.phase == 14) {
			MainCanvas.resetInput(1);
		}
		// restart the sound that was playing when the game was paused
		if (pausedSoundId >= 0) {
			// Only ids 0 to 4 are restarted. Ids 0 and 4 are played with 1, ids 1 to 3 with 50.
			switch (pausedSoundId) {
				case 0:
				case 4:
					MainCanvas.playSound(pausedSoundId, 1);
					break;
				case 1:
				case 2:
				case 3:
					MainCanvas.playSound(pausedSoundId, 50);
					break;
			}
		}
	}

	private static void updateCredits() {
		int entryY;
		if (MainCanvas.redraw) {
			MainCanvas.screenGraphics.setColor(0x000000);
			MainCanvas.screenGraphics.fillRect(0, 0, 240, 320);
			for (int i = 0; i < creditRows.length; ++i) {
				// Column 2 holds the heights returned for an entry's two text blocks plus 20.
				// Column 1 is the current y, which starts off-screen at 240.
				creditRows[i][2] = MainCanvas.drawTextAt(MainCanvas.screenGraphics, fonts[3], 3, i * 2, 20, 20, 4, false);
				creditRows[i][2] += MainCanvas.drawTextAt(MainCanvas.screenGraphics, fonts[3], 3, i * 2 + 1, 20, 20, 4, false) + 20;
				creditRows[i][1] = 240;
			}
			creditScroll = 0;
			currentCredit = 0;
			creditHoldTimer = 0;
			creditsRolling = 1;
			MainCanvas.redraw = false;
		}
		if ((MainCanvas.keysPressed & 0x10000) != 0 || MainCanvas.consumePointerIn(220, 298, 240, 320)) {
			MainCanvas.phase = 5;
			MainCanvas.playSound(1, 50);
		}

		MainCanvas.screenGraphics.setColor(0x000000);
		// creditScroll is 0 only on the first frame after setup, because it then drops by 3 from 0 or
		// from 2. So the header is painted once, and later frames repaint only the clipped band.
		if (creditScroll == 0) {
			MainCanvas.screenGraphics.fillRect(0, 0, 240, 320);
			panelSprite.paint(MainCanvas.screenGraphics, 0, 120, 160, 0, 0, 0);
			iconSprites.paint(MainCanvas.screenGraphics, 149, 224, 318, 0, 0, 0);
			MainCanvas.screenGraphics.fillRect(78, 27, 85, 19);
			MainCanvas.drawLaidOutText(MainCanvas.screenGraphics, fonts, hudSprite, 1, 5, 0, 89, 32, 61, 21, 0, 1);
		}
		setClipRect(MainCanvas.screenGraphics, 0, 60, 240, 200);
		MainCanvas.screenGraphics.fillRect(0, 60, 240, 260);
		if (creditsRolling == 1) {
			// Entries are stacked from 160 + creditScroll, each taking its measured height plus a 30
			// pixel gap. currentCredit ends up as the last entry whose top lies strictly between 120 and
			// 260.
			entryY = 160 + creditScroll;
			for (int i = 0; i < creditRows.length; ++i) {
				creditRows[i][0] = entryY;
				entryY += creditRows[i][2] + 30;
				if (creditRows[i][0] < 260 && creditRows[i][0] > 120) {
					currentCredit = i;
				}
			}
			creditScroll -= 3;
			// Once the last entry has scrolled fully above the top, all entries restart at 240 and
			// the scroll offset restarts at 2.
			if (creditRows[creditRows.length - 1][0] < -creditRows[creditRows.length - 1][2]) {
				for (int i = 0; i < creditRows.length; ++i) {
					creditRows[i][1] = 240;
					creditRows[i][0] = 240;
				}
				creditScroll = 2;
				currentCredit = 0;
			}
		} else {
			creditHoldTimer++;
			for (int i = 0; i < creditRows.length; ++i) {
				// The held entry sits at 80 while the others are pushed off-screen. Scrolling
				// resumes after 21 frames.
				creditRows[i][0] = i == currentCredit ? 80 : (i < currentCredit ? -200 : 290);
			}
			if (creditHoldTimer > 20) {
				creditHoldTimer = 0;
				creditsRolling = 1;
			}
		}
		for (int i = 0; i < creditRows.length; ++i) {
			// Each frame an entry moves a third of the way to its target; from 240 toward 80 it
			// goes to 187, then 152. Integer division stops the move once it is within 2 pixels.
			creditRows[i][1] += (creditRows[i][0] - creditRows[i][1]) / 3;
			// Only entries from two before currentCredit to one after it are drawn.
			if (i <= currentCredit + 1 && i >= currentCredit - 2) {
				final int titleHeight = MainCanvas.drawTextAt(MainCanvas.screenGraphics, fonts[3], 3, i * 2, 120, creditRows[i][1], 1, true);
				MainCanvas.drawTextAt(MainCanvas.screenGraphics, fonts[0], 3, i * 2 + 1, 10, creditRows[i][1] + titleHeight + 20, 4, true);
			}
		}
		panelSprite.paint(MainCanvas.screenGraphics, 1, 120, 260, 0, 0, 0);
		panelSprite.paint(MainCanvas.screenGraphics, 2, 120, 60, 0, 0, 0);
		setClipRect(MainCanvas.screenGraphics, 0, 0, 240, 320);
	}

	private static void queueItem(final byte type, final int idx) {
		if (type == 0) {
			drawQueue[sortedCount] = units[idx];
		} else if (type == 1) {
			drawQueue[sortedCount] = buildings[idx];
		} else if (type == 2) {
			drawQueue[sortedCount] = structures[idx];
		}
		sortedCount++;
	}

	// bubble sort of the queued entries by their third value
	private static void sortItems() {
		short[] temp = null;
		for (int i = 0; i < sortedCount; i++) {
			for (int j = 0; j < sortedCount - i - 1; j++) {
				// The strict comparison keeps equal keys in their queued order.
				if (drawQueue[j][2] > drawQueue[j + 1][2]) {
					temp = drawQueue[j];
					drawQueue[j] = drawQueue[j + 1];
					drawQueue[j + 1] = temp;
				}
			}
		}
	}




    /**
     * Runs one game tick: the counters, the draw queue, the simulation while state is 0, input,
     * the camera, then rendering. The simulation uses slot, unit and building data from the
     * previous tick.
     */
    private void updateGame() {
        // actionStep counts up and wraps to 0 on reaching 65535. lastActionStep copies it only when
        // the two already match or when actionStep is 0.
        if (lastActionStep - actionStep == 0) {
            actionStep = actionStep + 1;
            if (actionStep >= 65535) {
                actionStep = 0;
            }
            lastActionStep = actionStep;
        } else if (actionStep == 0) {
            lastActionStep = actionStep;
        }
        int i = 0;
        while (i < 6) {
            colorBuffer[i] = 0;
            i++;
        }
        // enemyUnitCount still holds last tick's count here, because it is zeroed and recounted
        // further down.
        if (enemyUnitCount < 40) {
            updateSpawners();
        }
        gameOver = false;
        // While this flag is set, gold is pinned at 9999 every tick.
        if (hiddenToggles[4]) {
            gold = 9999;
        }
        heroCount = 0;
        // Each team owns five consecutive slots, playerTeam*5 to playerTeam*5+4. A negative
        // slots[i][0] marks an empty slot.
        i = playerTeam * 5;
        while (i < playerTeam * 5 + 5) {
            if (slots[i][0] >= 0) {
                if (units[slots[i][0]][4] == playerTeam) {
                    heroCount++;
                }
            }
            i++;
        }
        if (screenState == 2) {
            actionStep++;
        }
        // Limits drawing to the 240x298 world area, which leaves the bottom 22 of the 320 rows for
        // the HUD.
        setClipRect(MainCanvas.screenGraphics, 0, 0, 240, 298);
        if (stageTimer < 8) {
            stageTimer++;
        }
        // The draw queue is rebuilt from scratch every tick. It takes up to 100 units and 70
        // buildings below, plus the structures entries in range.
        drawQueue = new short[170][];
        sortedCount = 0;
        flashTimer = 0;
        enemyUnitCount = 0;
        i = 0;
        while (i < 100) {
            if (units[i] != null) {
                if (units[i][0] > 0) {
                    short unitX;
                    short unitY;
                    if (units[i][4] == playerTeam) {
                        flashTimer++;
                    } else {
                        enemyUnitCount++;
                    }
                    unitX = units[i][1];
                    unitY = units[i][2];
                    // The view spans tiles viewTileX-1..viewTileX+8 and viewTileY-1..viewTileY+11.
                    // The one-tile margin keeps sprites straddling the edge drawn. viewTileX/Y are
                    // still last tick's values, because they are recomputed only after the camera
                    // moves.
                    if (unitX >= viewTileX - 1 && unitX <= viewTileX + 7 + 1 && unitY >= viewTileY - 1 && unitY <= viewTileY + 10 + 1) {
                        queueItem((byte)0, i);
                    }
                }
            }
            i++;
        }
        i = 0;
        while (i < 70) {
            if (buildings[i] != null) {
                if (buildings[i][0] == 5) {
                    short buildingX;
                    short buildingY;
                    buildingX = buildings[i][1];
                    buildingY = buildings[i][2];
                    if (buildingX >= viewTileX - 1 && buildingX <= viewTileX + 7 + 1 && buildingY >= viewTileY - 1 && buildingY <= viewTileY + 10 + 1) {
                        queueItem((byte)1, i);
                    }
                }
            }
            i++;
        }
        i = structures.length - 1;
        for (;;) {
            short objectX;
            short objectY;
            if (i < 0) {
                break;
            }
            // structures is scanned backwards and with a two-tile margin, unlike units and
            // buildings.
            if (structures[i][0] == 4) {
                objectX = structures[i][1];
                objectY = structures[i][2];
                if (objectX >= viewTileX - 2 && objectX <= viewTileX + 7 + 2 && objectY >= viewTileY - 2 && objectY <= viewTileY + 10 + 2) {
                    queueItem((byte)2, i);
                }
            }
            i--;
        }
        // Must run after all three queues are filled.
        sortItems();
        if (!actionPending) {
            handleMenuKey(lastMenuKey);
        }
        if (state == 0) {
            if (screenState != 2) {
                updateWorld();
                i = 0;
                for (;;) {
                    int unit;
                    if (i >= 10) {
                        break;
                    }
                    // Every 10th tickCount, slots[i][2] regains 1 point until it reaches the cap
                    // in slots[i][1].
                    if (tickCount % 10 == 0) {
                        if (slots[i][2] < slots[i][1]) {
                            slots[i][2]++;
                        }
                    }
                    if (slots[i][0] >= 0) {
                        unit = slots[i][0];
                        if (units[unit][7] == 0) {
                            short y;
                            short x;
                            x = units[unit][1];
                            y = units[unit][2];
                            // -1 means no target. The 3x3 scan reads tileCodes at the unit's
                            // tile plus and minus one, so the unit must not sit on the outer map
                            // row or column.
                            targetX = -1;
                            targetY = -1;
                            // Look for a neighbouring tile held by an enemy building (tile codes 11000..11999)
                            int dx = -1;
                            while (dx < 2) {
                                int dy = -1;
                                while (dy < 2) {
                                    // Tile codes 11000..11999 hold building index plus 11000. Only
                                    // buildings of another team with [3] == 0 qualify.
                                    if (tileCodes[x + dx][y + dy] >= 11000 && tileCodes[x + dx][y + dy] < 12000 && buildings[tileCodes[x + dx][y + dy] - 11000][4] != units[unit][4]) {
                                        if (buildings[tileCodes[x + dx][y + dy] - 11000][3] == 0) {
                                            targetX = (short)(x + dx);
                                            targetY = (short)(y + dy);
                                            // This break leaves only the inner loop. A match in a
                                            // later row of the 3x3 block therefore replaces one
                                            // found earlier.
                                            break;
                                        }
                                    }
                                    dy++;
                                }
                                dx++;
                            }
                            int value;
                            if (targetX >= 0 && targetY >= 0) {
                                int building;
                                building = tileCodes[targetX][targetY] - 11000;
                                // Strength is 30 plus slot level times stat 16 of the same slot
                                // index. For example, level 2 and stat 5 give 40.
                                int strength = 30 + slots[units[unit][14]][3] * unitStats[units[unit][14]][16];
                                // Team 1 pushes building [8] down and every other team pushes it
                                // up. The overshoot past zero goes to slots[i][5]. For example,
                                // [8]=10 minus 40 gives -30, so value is 50. [8]=-10 plus 40 gives
                                // 30, so value is 10.
                                if (units[unit][4] == 1) {
                                    buildings[building][8] -= strength;
                                    if (buildings[building][8] < 0) {
                                        value = -buildings[building][8] + 20;
                                    } else {
                                        value = 0;
                                    }
                                } else {
                                    buildings[building][8] += strength;
                                    if (buildings[building][8] > 0) {
                                        value = buildings[building][8] - 20;
                                    } else {
                                        value = 0;
                                    }
                                }
                            } else {
                                value = 0;
                            }
                            slots[i][5] = value;
                        }
                    }
                    i++;
                }
                // quietChecks counts consecutive 10-frame checks in which some effectFrames entry
                // has [4] == 2. 120 such checks, which is 1200 frames, fire trigger 8 and restart
                // the count.
                if (tickCount % 10 == 0) {
                    int flag;
                    flag = 0;
                    for (i = 0; i < effectFrames.length; i++) {
                        if (effectFrames[i][4] == 2) {
                            flag = 1;
                            break;
                        }
                    }
                    if (flag == 1) {
                        quietChecks = quietChecks + 1;
                    } else {
                        quietChecks = 0;
                    }
                    if (quietChecks >= 120) {
                        showMessage(8, 0);
                        quietChecks = 0;
                    }
                    // i is reused as a flag. It stays 1 only when none of the ten slots holds a
                    // unit of playerTeam.
                    i = 1;
                    for (int pos = 0; pos < 10; pos++) {
                        if (slots[pos][0] >= 0) {
                            if (units[slots[pos][0]][4] == playerTeam) {
                                i = 0;
                            }
                        }
                    }
                    if (i == 1) {
                        int hq;
                        hq = findNearestHeadquarters(0, 0);
                        // With no slot unit and no result from findNearestHeadquarters, the round ends
                        // into phase 4 with missionResult 0.
                        if (hq == -1) {
                            endFrames = 0;
                            MainCanvas.phase = 4;
                            missionResult = 0;
                        }
                    }
                }
                // Every 80 frames, each player building whose [8] is at or below zero pays
                // unitTypes[type][17] gold. The total is capped at 9999.
                if (tickCount % 80 == 0) {
                    i = 0;
                    while (i < buildings.length) {
                        if (buildings[i] != null) {
                            if (buildings[i][0] > 0) {
                                if (buildings[i][4] == playerTeam) {
                                    if (buildings[i][8] <= 0) {
                                        gold += unitTypes[buildings[i][3]][17];
                                    }
                                }
                            }
                        }
                        i++;
                    }
                    if (gold > 9999) {
                        gold = 9999;
                    }
                }
            }
            if (screenState == 0) {
                if (state != 1) {
                    tickCount++;
                }
            }
            // Entries count [3] down. The tick after [3] reaches 0, the entry is marked free with
            // [0] = -1.
            i = 0;
            for (;;) {
                if (i >= alerts.length) {
                    break;
                }
                if (alerts[i][3] > 0) {
                    alerts[i][3]--;
                } else {
                    alerts[i][0] = -1;
                }
                i++;
            }
        }
        // In phase 6 all input goes to MainCanvas. Otherwise only states 0 and 4 read keys here.
        if (MainCanvas.phase != 6) {
            if (state == 0) {
                handleInput();
            } else if (state == 4) {
                handleInput();
            }
        } else {
            MainCanvas.updateInput();
        }
        // In state 1 during phase 6, the tick stops here, so the camera and all rendering are
        // skipped.
        if (state == 1) {
            if (MainCanvas.phase == 6) {
                updateSuspended();
                return;
            }
        }
        // skipCameraUpdate lasts one tick. It skips camera movement and clamping once and is then
        // cleared.
        if (!skipCameraUpdate) {
            if (screenState != 2) {
                if (bossHealth == 0) {
                    if (state != 1) {
                        updateCamera();
                    }
                }
            }
            // The camera keeps two 32-pixel tiles off every map edge. The lower clamps come first,
            // so on a map too small for both limits the upper clamp wins.
            if (cameraX < 64) {
                cameraX = 64;
            }
            if (cameraY < 64) {
                cameraY = 64;
            }
            // With mapWidth 20 the maximum is 32*18-240 = 336, so the right edge of the 240-pixel
            // view meets tile 18.
            if (cameraX > 32 * (mapWidth - 2) - 240) {
                cameraX = 32 * (mapWidth - 2) - 240;
            }
            // With mapHeight 20 the maximum is 576-320+22 = 278. The 298-pixel world area then
            // ends at tile row 18.
            if (cameraY > 32 * (mapHeight - 2) - 320 + 22) {
                cameraY = 32 * (mapHeight - 2) - 320 + 22;
            }
        } else {
            skipCameraUpdate = false;
        }
        viewTileX = cameraX / 32;
        viewTileY = cameraY / 32;
        if (state == 0) {
            if (screenState != 2) {
                // Building timers and production advance only on even animFrames.
                if (tickCount % 2 == 0) {
                    foodCap = 0;
                    i = 0;
                    for (;;) {
                        if (i >= 70) {
                            break;
                        }
                        if (buildings[i] != null) {
                            if (buildings[i][0] == 5) {
                                // Building countdown [8] falls by 1 per update while [5] grows to
                                // unitTypes[type][1]. Reaching 1 signals completion, and the
                                // building is finished on the update that reaches 0.
                                if (buildings[i][8] > 0) {
                                    buildings[i][8]--;
                                    if (buildings[i][5] < unitTypes[buildings[i][3]][1]) {
                                        buildings[i][5]++;
                                    }
                                    if ((buildings[i][8]) == 1) {
                                        if (buildings[i][3] > 0) {
                                            showMessage(1, 0);
                                            if (isVisible(buildings[i][1], buildings[i][2])) {
                                                MainCanvas.playSoundOnce(6);
                                            }
                                            int objective = 0;
                                            while (objective < objectives.length) {
                                                // An objective counts a built building when it is
                                                // active ([3] == 1) and not limited ([12] == 0, or
                                                // [12] exceeds [13]). Its filter [5] must be -2, -3
                                                // or this building's type, and [6] must be -1 or -4.
                                                // Counter [8] stops at [7].
                                                if (objectives[objective][3] == 1) {
                                                    if (objectives[objective][12] == 0 || objectives[objective][12] > objectives[objective][13]) {
                                                        if (objectives[objective][5] == -2 || objectives[objective][5] == -3 || objectives[objective][5] == buildings[i][3]) {
                                                            if (objectives[objective][6] == -1 || objectives[objective][6] == -4) {
                                                                if (objectives[objective][8] < objectives[objective][7]) {
                                                                    objectives[objective][8]++;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                objective++;
                                            }
                                        }
                                    }
                                }
                                if (buildings[i][0] == 5) {
                                    if ((buildings[i][8]) == 0 || buildings[i][3] == 0) {
                                        finishConstruction(i);
                                    }
                                }
                            }
                            if (buildings[i][0] > 0) {
                                if (buildings[i][3] > 0) {
                                    // Finished buildings of the player give the food cap.
                                    if (buildings[i][4] == playerTeam && buildings[i][8] <= 0) {
                                        foodCap += unitTypes[buildings[i][3]][15];
                                    }
                                    // Building [10] is the queue length. Entries [11..19] hold
                                    // queued unit ids, with the head at [11], and units[id][19] is
                                    // that unit's remaining build time.
                                    short count = buildings[i][10];
                                    if (count > 0) {
                                        short id = buildings[i][11];
                                        if (units[id][19] > 0) {
                                            units[id][19]--;
                                            if (units[id][19] == 0) {
                                                if (isVisible(units[id][1], units[id][2])) {
                                                    MainCanvas.playSoundOnce(7);
                                                }
                                                int objective = 0;
                                                while (objective < objectives.length) {
                                                    if (objectives[objective][3] == 1) {
                                                        if (objectives[objective][12] == 0 || objectives[objective][12] > objectives[objective][13]) {
                                                            // Units match an objective filter of -1, -3 or their
                                                            // own type, so -3 counts both buildings and units.
                                                            if (objectives[objective][5] == -1 || objectives[objective][5] == -3 || objectives[objective][5] == units[id][3]) {
                                                                if (objectives[objective][6] == -1 || objectives[objective][6] == -4) {
                                                                    if (objectives[objective][8] < objectives[objective][7]) {
                                                                        objectives[objective][8]++;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                    objective++;
                                                }
                                                buildings[i][10]--;
                                                if (units[id][14] >= 0) {
                                                    slots[units[id][14]][0] = id;
                                                }
                                                // targetX/targetY are reset and then read back after
                                                // placeNear as the spawn tile. Unit tiles use code
                                                // 13000 plus the id.
                                                targetX = -1;
                                                targetY = -1;
                                                findTarget(units[id][1], units[id][2], 5, 0, 0, 0, 4);
                                                // unit tile codes start at 13000
                                                tileCodes[targetX][targetY] = (short)(id + 13000);
                                                units[id][1] = targetX;
                                                units[id][2] = targetY;
                                                // The unit is detached and reattached so the manager
                                                // indexes it at its new tile.
                                                UnitManager.detach(id);
                                                UnitManager.attach(id, units[id][1], units[id][2]);
                                                findTarget(units[id][1], units[id][2], getUnitValue(id, 23), 10, units[id][4], 0, 4);
                                                // Shifts the nine-entry queue forward by one and
                                                // frees the last place with -1.
                                                int place = 0;
                                                while (place < 8) {
                                                    buildings[i][11 + place] = buildings[i][11 + place + 1];
                                                    place++;
                                                }
                                                buildings[i][19] = -1;
                                                // A unit assigned to a slot walks to that slot's
                                                // unit. Otherwise it walks to the building index
                                                // returned by findNearestHeadquarters, if there is one.
                                                if (units[id][15] >= 0) {
                                                    orderUnit(1, id, units[slots[units[id][15]][0]][1], units[slots[units[id][15]][0]][2]);
                                                } else {
                                                    int hq = findNearestHeadquarters(units[id][1], units[id][2]);
                                                    if (hq >= 0) {
                                                        orderUnit(1, id, buildings[hq][1], buildings[hq][2]);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        i++;
                    }
                }
                i = 0;
                while (i < units.length) {
                    if (units[i] != null) {
                        if (units[i][0] > 0) {
                            // Units sitting in a slot with state 18 equal to 1 and no pending
                            // [12]/[13] are not moved.
                            if (units[i][14] < 0 || getUnitValue(i, 18) != 1 || units[i][12] != 0 || units[i][13] != 0) {
                                moveUnit(i);
                            }
                        }
                        // Cooldown [23] also runs down for units with [0] <= 0.
                        if (units[i][23] > 0) {
                            units[i][23]--;
                        }
                    }
                    i++;
                }
                // pathUnit of -1 means no unit is waiting for a path. The search resumes after
                // lastServedSelected, then after lastServedUnit, so waiting units are served one per tick in
                // turn. The first pass also requires a selection match.
                if (pathUnit == -1) {
                    i = lastServedSelected + 1;
                    while (i < units.length) {
                        if (units[i] != null) {
                            if (units[i][0] > 0) {
                                if (getSelectionMatch(i) > 0) {
                                    if (units[i][21] == 1) {
                                        if (units[i][17] >= 0) {
                                            if (units[i][18] >= 0) {
                                                lastServedSelected = i;
                                                pathUnit = i;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        i++;
                    }
                    if (i == units.length) {
                        lastServedSelected = -1;
                        pathUnit = -1;
                    }
                    if (pathUnit == -1) {
                        i = lastServedUnit + 1;
                        while (i < units.length) {
                            if (units[i] != null) {
                                if (units[i][0] > 0) {
                                    if (units[i][21] == 1) {
                                        if (units[i][17] >= 0) {
                                            if (units[i][18] >= 0) {
                                                pathUnit = i;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            i++;
                        }
                        if (i == units.length) {
                            lastServedUnit = -1;
                        }
                    }
                }
                // pathStall counts ticks on which the same unit stays pending, from 0 for another
                // unit. After more than 20 it is dropped, and lastServedUnit makes the next search start
                // past it.
                if (pathUnit >= 0) {
                    if (pathUnit == lastPathUnit) {
                        pathStall++;
                    } else {
                        pathStall = 0;
                    }
                }
                if (pathStall > 20) {
                    pathStall = 0;
                    lastServedUnit = pathUnit;
                    pathUnit = -1;
                    UnitManager.activeSearch = null;
                }
                lastPathUnit = pathUnit;
                if (pathUnit >= 0) {
                    if (units[pathUnit] != null) {
                        if (units[pathUnit][0] > 0) {
                            boolean flag = false;
                            // A full search (mode 0) needs a target, [20] of at least 8, and a
                            // goal that is either a 12000..12999 tile or at least 3 tiles away.
                            // Otherwise mode 2 runs only when [20] % 8 is 0 or 1.
                            if (units[pathUnit][17] > 0 && units[pathUnit][18] > 0 && units[pathUnit][20] >= 8) {
                                if (tileCodes[units[pathUnit][17]][units[pathUnit][18]] >= 12000 && tileCodes[units[pathUnit][17]][units[pathUnit][18]] < 13000) {
                                    flag = true;
                                } else if (distance(units[pathUnit][1], units[pathUnit][2], units[pathUnit][17], units[pathUnit][18]) >= 3) {
                                    flag = true;
                                }
                            }
                            if (flag) {
                                i = pathFinder.findPath(pathUnit, units[pathUnit][17], units[pathUnit][18], 0);
                            } else if (units[pathUnit][20] % 8 < 2) {
                                i = pathFinder.findPath(pathUnit, units[pathUnit][17], units[pathUnit][18], 2);
                            } else {
                                lastServedUnit = pathUnit;
                                pathUnit = -1;
                                UnitManager.activeSearch = null;
                                i = -1;
                            }
                            // Success sets the unit to state 3 with [20] reset, and frees pathUnit
                            // for the next unit.
                            if (i > 0) {
                                units[pathUnit][20] = 0;
                                units[pathUnit][21] = 3;
                                lastServedUnit = pathUnit;
                                pathUnit = -1;
                                UnitManager.activeSearch = null;
                            }
                        } else {
                            pathUnit = -1;
                            UnitManager.activeSearch = null;
                        }
                    } else {
                        pathUnit = -1;
                        UnitManager.activeSearch = null;
                    }
                } else {
                    pathUnit = -1;
                    UnitManager.activeSearch = null;
                }
                // classCounts[0..4] count the player's units under activeSlot by class. unitClass
                // results below 0 are not counted.
                i = 0;
                while (i < 5) {
                    classCounts[i] = 0;
                    i++;
                }
                foodUsed = 0;
                i = 0;
                for (;;) {
                    if (i >= units.length) {
                        break;
                    }
                    if (units[i] != null) {
                        if (units[i][0] > 0) {
                            int category;
                            // the food the player's units use
                            if (units[i][4] == playerTeam) {
                                foodUsed += unitTypes[units[i][3]][15];
                            }
                            if (units[i][4] == playerTeam && units[i][15] == activeSlot) {
                                category = unitClass(units[i][3]);
                                if (category >= 0) {
                                    classCounts[category]++;
                                }
                            }
                            updateUnitEffects(i);
                            // Tile updates and damage over time apply only to teams below 3
                            // standing inside the two-tile border.
                            if (units[i][4] < 3 && units[i][1] >= 2) {
                                if (units[i][2] >= 2 && units[i][1] < mapWidth - 2 && units[i][2] < mapHeight - 2) {
                                    updateUnitTile(i);
                                    if (units[i][24] > 0) {
                                        // Each tick removes [24]/70 hit points and [24] falls by
                                        // 1. At 140 the loss is 2, and below 70 it is 0. The unit
                                        // is killed only once hit points drop below 0.
                                        units[i][5] -= units[i][24] / 70;
                                        units[i][24] -= 1;
                                        if (units[i][5] < 0) {
                                            killUnit(i, -1);
                                        }
                                    }
                                }
                            }
                            // A unit in state 2, with [10] of 3 and [11] of 0, fires when cooldown
                            // [16] runs out. The cooldown reloads from unitTypes[type][6]. The
                            // effect kind depends on the unit type, and the default is a direct
                            // attack. The shooter is passed as its tile code, i + 13000.
                            if (units[i][7] == 2) {
                                if (units[i][10] == 3) {
                                    if (units[i][11] == 0) {
                                        if (units[i][16] > 0) {
                                            units[i][16]--;
                                        } else {
                                            units[i][16] = unitTypes[units[i][3]][6];
                                            switch (units[i][3]) {
                                                case 3:
                                                case 33:
                                                    spawnProjectile(units[i][1], units[i][2], units[i][8], i + 13000, 1);
                                                    break;
                                                case 6:
                                                case 72:
                                                    spawnProjectile(units[i][1], units[i][2], units[i][8], i + 13000, 7);
                                                    break;
                                                case 2:
                                                case 12:
                                                case 32:
                                                case 42:
                                                    spawnProjectile(units[i][1], units[i][2], units[i][8], i + 13000, 0);
                                                    break;
                                                case 35:
                                                    spawnProjectile(units[i][1], units[i][2], units[i][8], i + 13000, 2);
                                                    break;
                                                case 36:
                                                    spawnProjectile(units[i][1], units[i][2], units[i][8], i + 13000, 3);
                                                    break;
                                                case 5:
                                                    spawnProjectile(units[i][1], units[i][2], units[i][8], i + 13000, 6);
                                                    break;
                                                case 62:
                                                    spawnProjectile(units[i][1], units[i][2], units[i][8], i + 13000, 8);
                                                    break;
                                                default:
                                                    applyDamage(i + 13000, units[i][8]);
                                                    break;
                                            }
                                        }
                                    } else {
                                        units[i][16]--;
                                    }
                                } else {
                                    units[i][16]--;
                                }
                            }
                        }
                    }
                    i++;
                }
            }
        }
        // In scene 3 with no active unit, the overlay is forced off.
        if (menuKind == 3) {
            if (activeSlot < 0) {
                screenState = 0;
            }
        }
        // The world is drawn unless an overlay is running past its first step, the state is 1, or
        // the phase is 6 or 4.
        if (screenState != 2 || actionStep == 0) {
            if (state != 1) {
                if (MainCanvas.phase != 6) {
                    if (MainCanvas.phase != 4) {
                        renderWorld();
                    }
                }
            }
        }
        if (screenState == 2) {
            if (actionStep == 0) {
                renderOverlay(true);
            }
        }
        renderHud();
        setClipRect(MainCanvas.screenGraphics, 0, 0, 240, 0);
        if (screenState != 2 || actionStep == 0) {
            if (state != 1) {
                drawSquadPanel();
            }
        }
        // Restores the full 240x320 clip for the overlays and prompts drawn after it.
        setClipRect(MainCanvas.screenGraphics, 0, 0, 240, 320);
        if (screenState == 2) {
            hudSprite.paint(MainCanvas.screenGraphics, 3, 240, 320, 0, 0, 0);
            drawCommandMenu();
        }
        if (objectives.length > 0) {
            if (state != 4) {
                updateObjectives();
                drawOverlay();
            }
        }
        if (screenState != 2 || actionStep == 0) {
            if (state == 2) {
                if (lastTouch != -1) {
                    if (cameraDy == 0) {
                        if (cameraDx == 0) {
                            fillColoredRect(MainCanvas.screenGraphics, 0, 0, 0, 239, 35);
                            drawColoredRect(MainCanvas.screenGraphics, 11184810, 0, 0, 239, 35);
                            // blink the prompt for half of every ten frames
                            if (MainCanvas.frameCount % 10 < 5) {
                                iconSprites.paint(MainCanvas.screenGraphics, 2, 225, 25, 0, 0, 0);
                                fonts[0].drawString(MainCanvas.screenGraphics, "5", 228, 30, 4);
                            }
                            checkConfirm(false);
                        }
                    }
                }
            }
        }
        if (state == 0) {
            if (screenState != 2) {
                iconSprites.paint(MainCanvas.screenGraphics, 147, 3, 318, 0, 0, 0);
            }
        } else if (state == 4) {
            // In state 4 the HUD is clipped to the 175x22 strip from x=65 in the bottom bar.
            setClipRect(MainCanvas.screenGraphics, 65, 298, 175, 22);
            drawHud();
        }
        // hiddenToggles[0] ends the round once into phase 4 with missionResult 1 and is cleared so it does
        // not fire again.
        if (hiddenToggles[0]) {
            endFrames = 0;
            MainCanvas.phase = 4;
            missionResult = 1;
            hiddenToggles[0] = false;
        }
    }







    /* рендер мира. координаты как правило в пикселях */
    static void renderWorld() {
        // Each call draws one frame; shakeTimer counts down once per frame and, while odd, shifts
        // the viewport copy by one pixel on both axes, giving a one-pixel shake.
        MainCanvas.drawTileArea(tileIds, tileFlips, tileSprite,  cameraX, cameraY);
        if (shakeTimer > 0) {
            shakeTimer--;
        }
        MainCanvas.drawViewport(MainCanvas.screenGraphics,
                cameraX + (shakeTimer % 2), cameraY + (shakeTimer % 2),
                0, 0,
                false
        );
        // The world is clipped to 240x298, leaving the bottom 22 rows of the 320-pixel screen
        // outside it.
        setClipRect(MainCanvas.screenGraphics,
                0, 0,
                240, 298
        );

        drawGroundLayer();
        if (state != 1) {
            int j;
            drawObjects();
            /** всплывающие циферки */
            for (j = 0; j < floatingLabels.length; j++) {
                // Popup rows: [0] frames left, [1],[2] pixel position, [3] value or slot, [4]
                // kind. [0] and [2] both drop by one per frame, so text rises a pixel a frame
                // until [0] reaches 0.
                if (floatingLabels[j][0] > 0) {
                    if (floatingLabels[j][4] == 0) {
                        fonts[0].drawString(
                                MainCanvas.screenGraphics,
                                new StringBuffer().append("+").append(floatingLabels[j][3]).toString(),
                                floatingLabels[j][1] - cameraX, floatingLabels[j][2] - cameraY, 1
                        );
                    } else {
                        if (floatingLabels[j][4] == 1) {
                            // For kind 1, [2] acts as a vertical offset from the unit in slot [3],
                            // so the label follows a moving unit.
                            int unit = slots[floatingLabels[j][3]][0];
                            int px = units[unit][1] * 32 + units[unit][12];
                            int py = units[unit][2] * 32 + units[unit][13];
                            iconSprites.paint(
                                    MainCanvas.screenGraphics, 146,
                                    px - cameraX, py - cameraY,
                                    0, 0, 0
                            );
                            MainCanvas.drawTextAt(
                                    MainCanvas.screenGraphics,
                                    fonts[0],
                                    2, 2, px + 16 - cameraX, py - cameraY + floatingLabels[j][2], 1, true
                            );
                        }
                    }
                    floatingLabels[j][0]--;
                    floatingLabels[j][2]--;
                }
            }
            /** перерисовка помеченных тайлов в видимой области */
            int startCol = viewTileX;
            j = viewTileY;
            // Columns cover the view plus one and rows plus two, for tiles cut by the view edges;
            // a tileViewWidth of 240 gives 240/32 + 1 = 8 columns.
            int endCol = startCol + (MainCanvas.tileViewWidth / 32) + 1;
            int endRow = j + (MainCanvas.tileViewHeight / 32) + 2;
            for (int col = startCol; col < endCol; col++) {
                for (int row = j; row < endRow; row++) {
                    // fogMap values above 1 carry a redraw mark worth 2; subtracting it
                    // repaints the tile once and keeps the lower value. Row and column 0 never
                    // pass this test.
                    if (col > 0 && col < mapWidth && row > 0 && row < mapHeight && fogMap[col][row] > 1) {
                        fogMap[col][row] -= 2;
                        MainCanvas.drawTileAt(tileIds, tileFlips, tileSprite,  col, row);
                    }
                }
            }

            /** указатель на курсор за краем экрана */
            if ((cursorX + 1) * 32 <= cameraX) {
                // Off-screen checks run left, right, top, bottom in that order, so only one arrow
                // shows and horizontal ones take precedence.
                iconSprites.paint(MainCanvas.screenGraphics, 3, 5, 160, 0, 0, 0);
            } else {
                if (cursorX * 32 >= cameraX + 240) {
                    iconSprites.paint(MainCanvas.screenGraphics, 1, 215, 160, 0, 0, 0);
                } else if ((cursorY + 1) * 32 <= cameraY) {
                    iconSprites.paint(MainCanvas.screenGraphics, 0, 120, 3, 0, 0, 0);
                } else if (cursorY * 32 >= cameraY + 320) {
                    iconSprites.paint(MainCanvas.screenGraphics, 2, 120, 270, 0, 0, 0);
                } else {
                    j = 0;
                    int tileX;
                    // tileCodes codes: 11000+ buildings, 12000+ structures, 13000+ units;
                    // subtracting the base gives the array index.
                    if (tileCodes[cursorX][cursorY] >= 13000 && fogMap[cursorX][cursorY] == 0) {
                        followedUnit = tileCodes[cursorX][cursorY] - 13000;
                    }
                    // With a followed unit the marker snaps to its exact pixel position; otherwise
                    // it moves half the remaining distance each frame. From 0 toward 64 it goes
                    // 32, 48, 56, 60, 62, 63 and then stays, since a gap of 1 halves to 0.
                    if (followedUnit >= 0) {
                        cursorX = units[followedUnit][1];
                        cursorY = units[followedUnit][2];
                        cursorPixelX = cursorX * 32 + units[followedUnit][12];
                        cursorPixelY = cursorY * 32 + units[followedUnit][13];
                    } else {
                        cursorPixelX += ((cursorX * 32) - cursorPixelX) / 2;
                        cursorPixelY += ((cursorY * 32) - cursorPixelY) / 2;
                    }
                    /* иконка в курсоре */
                    if (armedAbility >= 0) {
                        // A selected unit forces icon 8 and skips the hover rules, leaving
                        // MainCanvas.cursorIcon unchanged.
                        j = 8;
                    } else {
                        // Hover rules run in order and later ones win: unit by owner, tile with
                        // level byte 1 or 2, building or structures object, and finally fogMap
                        // 1 forces 0.
                        if (tileCodes[cursorX][cursorY] >= 13000 && fogMap[cursorX][cursorY] == 0) {
                            if (units[tileCodes[cursorX][cursorY] - 13000][4] == playerTeam) {
                                j = 3;
                            } else if (units[tileCodes[cursorX][cursorY] - 13000][4] == 3) {
                                j = 0;
                            } else {
                                j = 1;
                            }
                        } else if (fogMap[cursorX][cursorY] == 0 && (tileTerrain[tileIds[cursorX][cursorY] & 0xFF] == 1 || tileTerrain[tileIds[cursorX][cursorY] & 0xFF] == 2)) {
                            j = 2;
                        }
                        if (tileCodes[cursorX][cursorY] >= 11000 && tileCodes[cursorX][cursorY] < 12000) {
                            if (buildings[tileCodes[cursorX][cursorY] - 11000][4] == playerTeam) {
                                if (buildings[tileCodes[cursorX][cursorY] - 11000][3] == 0) {
                                    j = 4;
                                } else {
                                    j = 5;
                                }
                            } else {
                                if (buildings[tileCodes[cursorX][cursorY] - 11000][4] != playerTeam && buildings[tileCodes[cursorX][cursorY] - 11000][3] != 0 && buildings[tileCodes[cursorX][cursorY] - 11000][4] != 3) {
                                    j = 6;
                                } else {
                                    j = 18;
                                }
                            }
                        } else {
                            if (tileCodes[cursorX][cursorY] >= 12000 && tileCodes[cursorX][cursorY] < 13000) {
                                j = 2;
                                if (structures[tileCodes[cursorX][cursorY] - 12000][11] > 0) {
                                    // -1 means the structures object itself is drawn instead of an
                                    // icon.
                                    j = -1;
                                }
                                if (structures[tileCodes[cursorX][cursorY] - 12000][10] == 4 || structures[tileCodes[cursorX][cursorY] - 12000][10] == 5) {
                                    j = 25;
                                }
                            }
                        }
                        if (fogMap[cursorX][cursorY] == 1) {
                            j = 0;
                        }
                        MainCanvas.cursorIcon = j;
                    }
                    int dir;
                    int tileY;
                    if (state != 2 && bossHealth == 0) {
                        // The hover icon is hidden while the one-shot animation in clickMark
                        // plays on the cursor tile.
                        if (clickMark[3] < 0 || clickMark[0] != cursorX || clickMark[1] != cursorY) {
                            if (j != -1) {
                                // Building icons 4, 5, 6 and 18 are drawn at the tile chosen by
                                // cursorBuildingCorner: 1 shifts left, 2 up, 3 both.
                                if (j != 4 && j != 5 && j != 6 && j != 18) {
                                    iconSprites.paintAnim(MainCanvas.screenGraphics, j, (tickCount % 8), cursorPixelX - cameraX, cursorPixelY - cameraY, 0, 0, 0);
                                } else {
                                    tileX = cursorX;
                                    tileY = cursorY;
                                    dir = cursorBuildingCorner();
                                    if (dir == 1) {
                                        tileX--;
                                    } else if (dir == 2){
                                        tileY--;
                                    } else if (dir == 3) {
                                        tileX--;
                                        tileY--;
                                    }

                                    iconSprites.paintAnim(MainCanvas.screenGraphics, j, (tickCount % 8), tileX * 32 - cameraX, tileY * 32 - cameraY, 0, 0, 0);
                                }
                            } else {
                                drawStructureCursor(tileCodes[cursorX][cursorY]- 12000);
                            }
                        }
                    }
                }
            }
            // clickMark: [0],[1] tile, [2] sprite, [3] frame, or -1 when idle. On a building
            // tile the animation is anchored at the building's origin tile.
            if (clickMark[3] >= 0) {
                int tileX = clickMark[0];
                int tileY = clickMark[1];
                if (tileCodes[clickMark[0]][clickMark[1]] >= 11000 && tileCodes[clickMark[0]][clickMark[1]] < 12000) {
                    tileX = buildings[tileCodes[clickMark[0]][clickMark[1]] - 11000][1];
                    tileY = buildings[tileCodes[clickMark[0]][clickMark[1]] - 11000][2];
                }
                iconSprites.paintAnim(MainCanvas.screenGraphics, clickMark[2], clickMark[3], tileX * 32 - cameraX, tileY * 32 - cameraY, 0, 0, 0);
                // Advances one frame per render and stops with -1 after the last frame of sprite
                // [2].
                clickMark[3]++;
                if (clickMark[3] >= iconSprites.getAnimLength(clickMark[2])) {
                    clickMark[3] = -1;
                }
            }
        }
        /* таймер*/
        if (timerOn != 0 && MainCanvas.phase != 9 && state != 2) {
            // The timer is drawn only when timerOn is nonzero, MainCanvas.phase is not 9 and state is
            // not 2.
            drawTimer();
        }
        /* полоска внизу */
        if (state == 0 && screenState != 2 && bossHealth == 0) {
            drawBottomBar();
        }
        /* всплывающие окошки */
        if (bossHealth == 0) {
            updateDialog();
        }
    }

    /* рендер интерфейса: миникарта и значки (поверх всего) */
    static void renderHud() {
        // The alarm is on while any alerts row has [0] other than -1. alarmOn is cleared by
        // the -1 rows scanned before the first active one, so with no active rows it ends false
        // and the next alarm can play its sound again.
        if (bossHealth == 0 && screenState != 2 && state != 1) {
            int unitIsAttacked = 0;
            for (int j = 0; j < alerts.length; j++) {
                if (alerts[j][0] != -1) {
                    unitIsAttacked = 1;
                    break;
                } else {
                    alarmOn = false;
                }
            }
            /* мигающая красная рамка тревоги */
            if ((unitIsAttacked != 0 && MainCanvas.frameCount % 10 < 5)) {
                // The red frame flashes five frames on, five off. The sound plays at most once per
                // 150 tickCount ticks, never at voiceMode 2, and only when alarmOn was false.
                if (tickCount > lastSoundTick + 150 && MainCanvas.voiceMode != 2) {
                    if (!alarmOn) {
                        MainCanvas.playSoundOnce(8);
                    }
                    lastSoundTick = tickCount;
                }
                alarmOn = true;
                drawColoredRect(MainCanvas.screenGraphics, 0xFF0000, 179, 260, 56, 56);
            }
            int sx = minimapImage.getWidth();
            int sy = minimapImage.getHeight();
            // Centres the minimap in the 56x56 box; a 40-pixel image gives 179 + 8 = 187. A larger
            // image gets a negative margin and the clip trims it.
            int cx = 179 + ((56 - sx) >> 1);
            int cy = 260 + ((56 - sy) >> 1);
            setClipRect(MainCanvas.screenGraphics, 179, 260, 56, 56);
            fillColoredRect(MainCanvas.screenGraphics,  0x222233, 179, 260, 56, 56);
            MainCanvas.screenGraphics.drawImage(minimapImage, cx, cy, 20);
            // Restores the full 320-row clip that the world pass narrowed to 298.
            setClipRect(MainCanvas.screenGraphics, 0, 0, 240, 320);
            drawMinimapDots();
            if (alerts[0][0] >= 0) {
                hudSprite.paint(MainCanvas.screenGraphics, 6, 236, 279, 0, 0, 0);
            } else {
                hudSprite.paint(MainCanvas.screenGraphics, 5, 236, 279, 0, 0, 0);
            }
            // The viewport frame uses sprite 29 at scale 1 and 30 otherwise, placed at the view
            // tile divided by the scale.
            if (minimapScale == 1) {
                iconSprites.paintAnim(MainCanvas.screenGraphics, 29,  (tickCount % iconSprites.animFrameCounts[29]), 179 + 1 + (viewTileX / minimapScale) + minimapOffsetX, 260 + (viewTileY / minimapScale) + minimapOffsetY, 0, 0, 0);
            } else {
                iconSprites.paintAnim(MainCanvas.screenGraphics, 30,  (tickCount % iconSprites.animFrameCounts[30]), 179 + 1 + (viewTileX / minimapScale) + minimapOffsetX, 260 + (viewTileY / minimapScale) + minimapOffsetY, 0, 0, 0);
            }
            hudSprite.paint(MainCanvas.screenGraphics, 4, 175, 320, 0, 0, 0);
        }
    }

    static void renderOverlay(boolean flag) {
        // The flag picks frame 0 of panelSprite or icon 46, both at the screen centre 120,160.
        if (flag) {
            panelSprite.paint(MainCanvas.screenGraphics, 0, 120, 160, 0, 0, 0);
        } else {
            iconSprites.paint(MainCanvas.screenGraphics, 46, 120, 160, 0, 0, 0);
        }
    }

    static void drawLoadingScreen() {
        setClipRect(MainCanvas.screenGraphics, 0, 0, 240, 320);
        fillColoredRect(MainCanvas.screenGraphics, 0, 0, 0, 240, 320);
        MainCanvas.fontIndex = 0;
        MainCanvas.drawTextAt(MainCanvas.screenGraphics, fonts[0], 1, 58,  120, 160, 1, true);
    }

    private static void destroyBuilding(int building) {
        // Type 0 returns at once; cases 1-3 below set the type to 0, so a second call on the same
        // building does nothing.
        if (buildings[building][3] == 0) {
            return;
        }
        if (isVisible(buildings[building][1], buildings[building][2])) {
            MainCanvas.playSoundOnce(5);
        }
        spawnParticle(2, 14, buildings[building][1] * 32, buildings[building][2] * 32, 10, 1);

        if (buildings[building][4] == playerTeam) {
            showMessage(2, 0);
        }

        // счётчики событий при разрушении строения
        int i;
        // Objectives with [3] == 2 that are still open ([12] == 0 or [12] > [13]) count this loss
        // in [8], capped at [7]. [5] == -2 matches any type, [5] == -3 only the building on tile
        // [1],[2].
        for (i = 0; i < objectives.length; i++) {
            if (objectives[i][3] == 2) {
                if (objectives[i][12] == 0 || objectives[i][12] > objectives[i][13]) {
                    if (objectives[i][5] == -2 || objectives[i][5] == buildings[building][3]) {
                        if (objectives[i][6] == -4 && objectives[i][8] < objectives[i][7]) {
                            objectives[i][8]++;
                        }
                    }
                    if (objectives[i][5] == -3 && tileCodes[objectives[i][1]][objectives[i][2]] == building + 11000 && objectives[i][8] < objectives[i][7]) {
                        objectives[i][8]++;
                    }
                }
            }
        }
        // Units inside are removed with it; a hero's slot is marked -2 rather than freed to -1.
        for (i = 0; i < buildings[building][10]; i++) {
            if (buildings[building][11 + i] >= 0) {
                if (units[buildings[building][11 + i]][14] >= 0) {
                    slots[units[buildings[building][11 + i]][14]][0] = -2;
                }
                units[buildings[building][11 + i]][0] = 0;
                buildings[building][11 + i] = -1;
            }
        }
        buildings[building][10] = 0;
        // Kind 0 restores the 2x2 footprint from each tile's level byte; a negative byte id plus
        // 256 reads the same entry as & 0xFF, and tile id -1 leaves 0.
        switch (buildings[building][7]) {
            case 0:
                buildings[building][0] = 0;
                for (int j = 0; j < 2; j++) {
                    for (int k = 0; k < 2; k++) {
                        if (tileIds[j + buildings[building][1]][k + buildings[building][2]]!= -1) {
                            if (tileIds[j + buildings[building][1]][k + buildings[building][2]] >= 0) {
                                tileCodes[j + buildings[building][1]][k + buildings[building][2]] = tileTerrain[tileIds[j + buildings[building][1]][k + buildings[building][2]] & 0xFF];
                            } else {
                                tileCodes[j + buildings[building][1]][k + buildings[building][2]] = tileTerrain[tileIds[j + buildings[building][1]][k + buildings[building][2]] + 256];
                            }
                        } else {
                            tileCodes[j + buildings[building][1]][k + buildings[building][2]] = 0;
                        }
                    }
                }
                break;
            case 1:
            case 2:
            case 3:
                // Kinds 1-3 keep the record with type 0 and set [8] by owner: 1000 for 0, -1000
                // for 1, 0 for 3.
                buildings[building][3] = 0;
                switch (buildings[building][4]) {
                    case 0:
                        buildings[building][8] = 1000;
                        break;
                    case 1:
                        buildings[building][8] = -1000;
                        break;
                    case 3:
                        buildings[building][8] = 0;
                        break;
                }
                break;
        }
        // Repaints a 4x5 tile block starting one left and two above the origin, covering the
        // footprint and its surroundings.
        for (int j = -1; j < 3; j++) {
            for (int k = -2; k < 3; k++) {
                MainCanvas.drawTileAt(tileIds, tileFlips, tileSprite,  buildings[building][1] + j, buildings[building][2] + k);
            }
        }
        // Cases 1-3 have already set the type to 0, so event 70 fires only for buildings of kind
        // 0.
        switch (buildings[building][3]) {
            case 70:
                spawnBurst(0, 0, 3, 100, 50, buildings[building][1], buildings[building][2]);
                break;
        }

        // Units aiming at this building ([8] target, [9] priority) drop it; [7] is cleared along
        // with [8].
        for (i = 0; i < units.length; i++) {
            if (units[i] != null) {
                if (units[i][8] == building + 11000) {
                    units[i][8] = 0;
                    units[i][7] = 0;
                }
                if (units[i][9] == building + 11000) {
                    units[i][9] = 0;
                }
            }
        }
    }

    static void killUnit(int unit, int killer) {

        int reward;
        short unitSide = units[unit][4];
        boolean isFriendlyUnit = unitSide == playerTeam;

        spawnParticle(2, 8, units[unit][1] * 32, units[unit][2] * 32, 4, 0);
        int j;
        for (j = 0; j < objectives.length; j++) {
            if (objectives[j][3] == 2 && (objectives[j][12] == 0 || objectives[j][12] > objectives[j][13])) {
                if (objectives[j][5] == -1 || objectives[j][5] == units[unit][3]) {
                    if ((objectives[j][6] >= 0 && objectives[j][6] == units[unit][15]) || objectives[j][6] == -4 || (objectives[j][6] == -1 && units[unit][4] == playerTeam) || (objectives[j][6] == -2 && units[unit][4] != playerTeam)) {
                        if (objectives[j][8] < objectives[j][7]) {
                            objectives[j][8]++;
                        }
                    }
                }
            }
        }

        // начислить золото, если чужого юнита убил игрок
        if (!isFriendlyUnit && ownerOf(killer) == playerTeam) {
            // The reward is a tenth of the type's [16] value, made positive: -250 gives 25, or 50
            // when playerTeam is 1 and researched[8] is 1. A negative killer gives nothing.
            reward = unitTypes[units[unit][3]][16] / 10;
            if (killer < 0) {
                reward = 0;
            }
            if (reward != 0) {
                if (reward < 0) {
                    reward = reward * -1;
                }
                if (playerTeam == 1 && researched[8] == 1) {
                    gold = gold + (reward << 1);
                } else {
                    gold = gold + reward;
                }
                // Gold is capped at 9999; when the cap is hit no "+n" popup is queued.
                if (gold > 9999) {
                    gold = 9999;
                } else {
                    addFloatingText(units[unit][1] * 32 + units[unit][12] + 16, units[unit][2] * 32 + units[unit][13], reward, 0);
                }
            }
        }

        // The dead unit's slot is marked -2, a matching selection becomes -2 too, and every unit
        // in that squad is detached.
        if (units[unit][14] >= 0) {
            slots[units[unit][14]][0] = -2;
            if (units[unit][14] == activeSlot) {
                activeSlot = -2;
            }
            for (j = 0; j < units.length; j++) {
                if (units[j] != null && units[j][15] == units[unit][14]) {
                    units[j][15] = -1;
                }
            }
            if (units[unit][4] == playerTeam) {
                showMessage(11, units[unit][14]);
            }
        }
        // The unit is marked inactive before onUnitRemoved, and the idle count check reads [0]
        // after that call; the count never goes below 0.
        units[unit][0] = 0;
        // the row's timed skill effect ends with the unit
        if (unitEffects != null) {
            unitEffects[unit][2] = 0;
        }
        if (units[unit][15] >= 0) {
            squadSizes[units[unit][15]]--;
        }
        tileCodes[units[unit][1]][units[unit][2]] = 0;
        short unitX = units[unit][1];
        short unitY = units[unit][2];
        if (units[unit][12] > 16) {
        }
        if (units[unit][12] > 16) {
        }
        if (units[unit][12] > -16) {
        }
        if (units[unit][12] > -16) {
        }
        // Clamped copies keep the visibility test and the corpse drawing inside the map; the unit
        // record is unchanged.
        if (unitX < 0) {
            unitX = 0;
        }
        if (unitY < 0) {
            unitY = 0;
        }
        if (unitX >= mapWidth) {
            unitX = (short) (mapWidth - 1);
        }
        if (unitY >= mapHeight) {
            unitY = (short) (mapHeight - 1);
        }
        j = 0;
        if (MainCanvas.viewX / 32 <= unitX && MainCanvas.viewY / 32 <= unitY && (MainCanvas.viewX / 32) + MainCanvas.tileViewWidth / 32 > unitX && (MainCanvas.viewY / 32) + MainCanvas.tileViewHeight / 32 > unitY) {
            j = 1;
        }
        if (j != 0) {
            // The corpse frame alternates between 0 and 1 by the parity of unit.
            MainCanvas.drawCellSprite(
                    bullets[9],  0 + (unit % 2), 0, unitX * 32, unitY * 32
            );
        }
        UnitManager.detach(unit);
        if (units[unit][0] == 0 && units[unit][4] == playerTeam) {
            foodUsed--;
            if (foodUsed < 0) {
                foodUsed = 0;
            }
        }

        // Attackers of this unit drop the target and the [17],[18] fields and are sent to their
        // own tile, which stops their move.
        for (j = 0; j < units.length; j++) {
            if (units[j] != null) {
                if (units[j][8] == unit + 13000) {
                    units[j][8] = 0;
                    units[j][7] = 0;
                    units[j][17] = -1;
                    units[j][18] = -1;

                    UnitManager.attach(j, units[j][1], units[j][2]);
                }
                if (units[j][9] == unit + 13000) {
                    units[j][9] = 0;
                }
            }
        }
    }

    /**
     * index is a slot number; this sets it to -1, unlike the -2 used on death, and detaches the
     * squad's units.
     */
    static void releaseUnitSlot(int slot) {
        int unit;
        if (units[slot] != null) {
            unit = slots[slot][0];
            short x = units[unit][1];
            short y = units[unit][2];
            tileCodes[x][y] = 0;
            slots[slot][0] = -1;
            units[unit][0] = 0;
            for (int g = 0; g < units.length; g++) {
                if (units[g] == null) {
                    continue;
                }
                if (units[g][8] == unit + 13000) {
                    units[g][8] = 0;
                    units[g][9] = 0;
                    units[g][7] = 0;
                }
                if (units[g][15] == slot) {
                    units[g][15] = -1;
                }
            }
        }
    }




    /**
     * Buys one unit of type unitType at the given building if gold covers its cost. Types below 5
     * use unitTypes entry 11 + type, the others entry 36 + type. The cost is (unitTypes[entry][1]
     * + unitStats[type][7] * slots[type][3]) / 3 with integer division; for example (300 + 20 * 3)
     * / 3 = 120. When gold is short, nothing changes and message 4 is shown.
     */
    private static void reviveHero(byte unitType, short buildingIndex) {
        int freeSlot = -1;
        byte typeIndex;
        int typeOffset;
        if (unitType < 5) {
            typeIndex = unitType;
            typeOffset = 11;
        } else {
            typeIndex = unitType;
            typeOffset = 36;
        }
        int entryIndex = typeIndex + typeOffset;
        int cost = (unitTypes[entryIndex][1] + unitStats[unitType][7] * slots[unitType][3]) / 3;
        if (gold >= cost) {
            // The scan runs from the top index down and overwrites freeSlot at each match, so it
            // ends on the lowest index whose state field is 0. Null entries are skipped.
            for (int slotIndex = units.length - 1; slotIndex >= 0; slotIndex--) {
                if (units[slotIndex] != null && units[slotIndex][0] == 0) {
                    freeSlot = slotIndex;
                }
            }
            // With every row taken there is no room for the unit, and nothing is bought.
            if (freeSlot < 0) {
                return;
            }
            units[freeSlot][0] = 3;
            units[freeSlot][3] = (short) entryIndex;
            units[freeSlot][4] = (short) playerTeam;
            units[freeSlot][6] = 0;
            units[freeSlot][7] = 0;
            units[freeSlot][8] = 0;
            units[freeSlot][9] = 0;
            units[freeSlot][10] = 0;
            units[freeSlot][11] = 0;
            units[freeSlot][12] = 0;
            units[freeSlot][13] = 0;
            units[freeSlot][14] = unitType;
            units[freeSlot][15] = -1;
            // The cost is stored before the deduction below, and gold is reduced by this stored
            // short value.
            units[freeSlot][5] = (short) cost;
            units[freeSlot][1] = buildings[buildingIndex][1];
            // The unit starts at the building's field 1 and one step past its field 2. These are
            // the same two fields later passed to focusOn.
            units[freeSlot][2] = (short) (buildings[buildingIndex][2] + 1);
            gold -= units[freeSlot][5];
            // Field 19 starts at a third of the cost, so 120 gives 40. When hiddenToggles[5] is set,
            // it is forced to 1 instead.
            units[freeSlot][19] = (short) (cost / 3);
            if (hiddenToggles[5]) {
                units[freeSlot][19] = 1;
            }
            // The building keeps the slot of its newest unit and counts one more unit in field 10.
            buildings[buildingIndex][11] = (short) freeSlot;
            buildings[buildingIndex][10]++;
        } else {
            showMessage(4, 0);
        }
    }

    /**
     * When reset is true, a confirm resets state, the counter and lastTouch. Otherwise each
     * confirm adds one to bullletCount. A confirm is a release of a 0x4020 key or a click anywhere
     * on the 240x320 screen. Because of short-circuiting, consumePointerIn is only called when
     * there is no key state and no release.
     */
    private static void checkConfirm(boolean reset) {
        if ((MainCanvas.keyState != 0
                || MainCanvas.keysReleased != 0
                || MainCanvas.consumePointerIn(0, 0, 240, 320))
                && ((MainCanvas.keysReleased & 0x4020) != 0
                || MainCanvas.isClickedIn(0, 0, 240, 320))) {
            if (reset) {
                state = 0;
                textPage = 0;
                lastTouch = -1;
            } else {
                textPage++;
            }
        }
    }

    // Which corner of a 2x2 block (tiles 11000-11999) the cursor sits on, or -1.
    private static int cursorBuildingCorner() {
        short tile;
        // Returns 0 when the matching tiles are at +x and +y, 1 at -x/+y, 2 at +x/-y and 3 at
        // -x/-y. The -x checks run first, so they win when both sides match.
        if ((tile = tileCodes[cursorX][cursorY]) >= 11000 && tile < 12000) {
            if (cursorX > 0 && tileCodes[cursorX - 1][cursorY] == tile) {
                if (cursorY > 0 && tileCodes[cursorX][cursorY - 1] == tile) {
                    return 3;
                }
                if (cursorY < mapHeight - 1 && tileCodes[cursorX][cursorY + 1] == tile) {
                    return 1;
                }
            }
            if (cursorX < mapWidth - 1 && tileCodes[cursorX + 1][cursorY] == tile) {
                if (cursorY > 0 && tileCodes[cursorX][cursorY - 1] == tile) {
                    return 2;
                }
                if (cursorY < mapHeight - 1 && tileCodes[cursorX][cursorY + 1] == tile) {
                    return 0;
                }
            }
        }
        return -1;
    }

    /**
     * Does nothing unless there is key state, a release or a pointer event. The direction key
     * masks overlap. Bit 2 counts as left and up, bit 8 as right and up, 0x80 as left and down,
     * and 0x200 as right and down, so one such key acts on two axes at once. A release only acts
     * in screenState 2, where it forwards the primary mask of that direction (4112 = 0x1010, 8256
     * = 0x2040, 1028 = 0x404, 2304 = 0x900). A held key moves the cursor.
     */
    private void handleInput() {
        if (MainCanvas.keyState != 0
                || MainCanvas.keysReleased != 0
                || MainCanvas.consumePointerIn(0, 0, 240, 320)) {
            if (MainCanvas.phase != 6) {
                if ((MainCanvas.keysReleased & 0x1010) != 0
                        || (MainCanvas.keysReleased & 0x80) != 0
                        || (MainCanvas.keysReleased & 2) != 0) {
                    if (screenState == 2) {
                        handleMenuDirection(4112);
                    }
                } else if ((MainCanvas.keysHeld & 0x1010) != 0
                        || (MainCanvas.keysHeld & 0x80) != 0
                        || (MainCanvas.keysHeld & 2) != 0) {
                    moveCursorLeft();
                }
                if ((MainCanvas.keysReleased & 0x2040) != 0
                        || (MainCanvas.keysReleased & 8) != 0
                        || (MainCanvas.keysReleased & 0x200) != 0) {
                    if (screenState == 2) {
                        handleMenuDirection(8256);
                    }
                } else if ((MainCanvas.keysHeld & 0x2040) != 0
                        || (MainCanvas.keysHeld & 8) != 0
                        || (MainCanvas.keysHeld & 0x200) != 0) {
                    moveCursorRight();
                }
                if ((MainCanvas.keysReleased & 0x404) != 0
                        || (MainCanvas.keysReleased & 2) != 0
                        || (MainCanvas.keysReleased & 8) != 0) {
                    if (screenState == 2) {
                        handleMenuDirection(1028);
                    }
                } else if ((MainCanvas.keysHeld & 0x404) != 0
                        || (MainCanvas.keysHeld & 2) != 0
                        || (MainCanvas.keysHeld & 8) != 0) {
                    // itemsTaken never drops below 0. It changes even when the cursor move below
                    // refuses to move.
                    if (popupOpen == 0) {
                        if (itemsTaken > 0) {
                            itemsTaken--;
                        }
                        moveCursorUp();
                    }
                }
                if ((MainCanvas.keysReleased & 0x900) != 0
                        || (MainCanvas.keysReleased & 0x80) != 0
                        || (MainCanvas.keysReleased & 0x200) != 0) {
                    if (screenState == 2) {
                        handleMenuDirection(2304);
                    }
                } else if ((MainCanvas.keysHeld & 0x900) != 0
                        || (MainCanvas.keysHeld & 0x80) != 0
                        || (MainCanvas.keysHeld & 0x200) != 0) {
                    if (popupOpen == 0) {
                        // Grows only while more than 5 items lie past the offset. With itemCount
                        // 8, it stops at 3.
                        if (scrollLimit - itemsTaken > 5) {
                            itemsTaken++;
                        }
                        moveCursorDown();
                    }
                } else if ((MainCanvas.keysPressed & 0x80000) != 0) {
                    if (popupOpen == 0 && screenState == 0) {
                        jumpToAlert();
                        skipCameraUpdate = true;
                    }
                } else if ((MainCanvas.keysPressed & 0x10000) == 0
                        && (!MainCanvas.isClickedIn(208, 289, 236, 317) || screenState != 2)
                        && (!MainCanvas.isClickedIn(0, 50, 43, 72) || screenState == 2)) {
                    if ((MainCanvas.keysPressed & 0x40000) != 0) {
                        if (popupOpen == 0 && screenState != 2 && state == 0) {
                            resetObjectivesView();
                            // The phase is saved only when it is not already 8, so a second pause
                            // keeps the phase from before the first one.
                            if (MainCanvas.phase != 8) {
                                phaseBeforeObjectives = MainCanvas.phase;
                            }
                            MainCanvas.phase = 8;
                            redrawScene = true;
                        }
                    } else if ((MainCanvas.keysPressed & 0x8000) == 0
                            && !MainCanvas.isClickedIn(0, 298, 31, 320)
                            && (!MainCanvas.isClickedIn(4, 289, 32, 317) || screenState != 2)) {
                        // In screenState 2, this forwards bit 1. Otherwise it enters action mode,
                        // but only when the active unit's slot index is valid, its entry is
                        // non-null and its field 5 is positive.
                        if (((MainCanvas.keysPressed & 1) != 0 || (MainCanvas.isClickedIn(0, 0, 46, 46) && screenState != 2))
                                && popupOpen == 0) {
                            if (screenState == 2) {
                                actionPending = true;
                                handleMenuKey(1);
                            } else if (activeSlot >= 0
                                    && slots[activeSlot][0] >= 0
                                    && units[slots[activeSlot][0]] != null
                                    && units[slots[activeSlot][0]][5] > 0) {
                                screenState = 2;
                                menuKind = 3;
                                // fillCommandMenu runs after phase is set to 3 and before actionStep
                                // is reset.
                                fillCommandMenu();
                                actionStep = 0;
                                actionPending = true;
                            }
                        }
                    } else if (popupOpen == 0) {
                        if (screenState == 2) {
                            if (menuKind == 2) {
                                actionPending = true;
                                handleMenuKey(32768);
                            }
                        } else if (screenState == 0) {
                            state = 1;
                            actionStep = -1;
                            MainCanvas.phase = 6;
                            MainCanvas.setScreen((byte) 3, (byte) 2);
                        }
                    }
                } else if (popupOpen == 0) {
                    if (screenState == 2) {
                        if (menuKind != 2) {
                            actionPending = true;
                            handleMenuKey(32768);
                        }
                    } else if (bossHealth != 1 && actionStep > 3) {
                        selectNextHero();
                        if (MainCanvas.followHero && activeSlot >= 0) {
                            focusOn(units[slots[activeSlot][0]][1], units[slots[activeSlot][0]][2]);
                        }
                    }
                }
            }
            // This runs whether or not MainCanvas.phase is 6.
            if ((MainCanvas.keysReleased & 0x4020) != 0) {
                handleCursorAction();
            } else if ((MainCanvas.keysHeld & 0x4020) != 0) {
                actionCount2++;
            } else if (MainCanvas.consumeClickIn(0, 72, 175, 298, false)
                    || MainCanvas.consumeClickIn(47, 0, 240, 218, false)) {
                if (screenState != 2) {
                    int x;
                    int y;
                    int size;
                    // Pointer indices 4, 5, 6 and 18 use a 54-pixel box anchored at the 2x2
                    // block's corner tile. Others use a 24-pixel box at the scroll position.
                    if (MainCanvas.cursorIcon == 4
                            || MainCanvas.cursorIcon == 5
                            || MainCanvas.cursorIcon == 6
                            || MainCanvas.cursorIcon == 18) {
                        int cx = cursorX;
                        int cy = cursorY;
                        int dir;
                        // Moves to the block's lowest x and y: dir 1 moves x down by one, 2 moves
                        // y down by one, and 3 moves both. For 0 or -1 the tile is kept. A cursor
                        // at (5,4) with dir 3 becomes (4,3), so x = 128 - armedAbility.
                        if ((dir = cursorBuildingCorner()) == 1) {
                            cx--;
                        } else if (dir != 2) {
                            if (dir == 3) {
                                cx--;
                                cy--;
                            }
                        } else {
                            cy--;
                        }
                        x = cx * 32 - cameraX;
                        y = cy * 32 - cameraY;
                        size = 54;
                    } else {
                        x = cursorPixelX - cameraX;
                        y = cursorPixelY - cameraY;
                        size = 24;
                    }
                    int hitSize = size;
                    if (MainCanvas.consumeClickIn(x, y, x + hitSize, y + hitSize, false)) {
                        handleCursorAction();
                    } else {
                        // Step the cursor toward the touched point one 40-pixel cell at a time.
                        int centerX = x + hitSize / 2;
                        int centerY = y + hitSize / 2;
                        // This is ceiling division. 85 gives cell 3, and 80 gives cell 2. Both
                        // points are rounded the same way, so their difference is a count of
                        // cells.
                        int tileCenterX = centerX / 40;
                        if (centerX % 40 != 0) {
                            tileCenterX++;
                        }
                        int tileCenterY = centerY / 40;
                        if (centerY % 40 != 0) {
                            tileCenterY++;
                        }
                        int targetTileX = MainCanvas.lastClickX / 40;
                        if (MainCanvas.lastClickX % 40 != 0) {
                            targetTileX++;
                        }
                        int targetTileY = MainCanvas.lastClickY / 40;
                        if (MainCanvas.lastClickY % 40 != 0) {
                            targetTileY++;
                        }
                        int dx;
                        // Each step goes through the normal cursor move, which may refuse, skip a
                        // building or jump to a linked tile. The cursor may therefore not end on
                        // the touched cell.
                        if ((dx = targetTileX - tileCenterX) != 0) {
                            if (dx > 0) {
                                for (int step = 1; step <= dx; step++) {
                                    moveCursorRight();
                                }
                            } else {
                                int steps = tileCenterX - targetTileX;
                                for (int step = 1; step <= steps; step++) {
                                    moveCursorLeft();
                                }
                            }
                        }
                        int dy;
                        if ((dy = targetTileY - tileCenterY) != 0) {
                            if (dy > 0) {
                                for (int step = 1; step <= dy; step++) {
                                    moveCursorDown();
                                }
                            } else {
                                int steps = tileCenterY - targetTileY;
                                for (int step = 1; step <= steps; step++) {
                                    moveCursorUp();
                                }
                            }
                        }
                    }
                } else {
                    switch (menuKind) {
                        case 1:
                            // Slots 2 and 3 share column 2, 66 pixels apart, and the second row
                            // starts 58 pixels lower. A first tap selects a slot and row. Tapping
                            // the selected slot again confirms with 16416, the same 0x4020 mask as
                            // the confirm key. The break statements leave only the for loop.
                            for (int slot = 0; slot < 4; slot++) {
                                int column = slot < 2 ? slot : 2;
                                if (actionFlags[slot] >= 0 && actionState[1] < 2
                                        && MainCanvas.consumeClickIn(panelX - 5 + 66 * column, panelY,
                                        panelX - 5 + 66 * column + 31, panelY + 34, false)) {
                                    if (actionState[1] == 0 && actionState[0] == slot && actionFlags[slot] != 1) {
                                        actionPending = true;
                                        handleMenuKey(16416);
                                        break;
                                    } else {
                                        actionState[0] = slot;
                                        actionState[1] = 0;
                                        actionStep = 0;
                                    }
                                }
                                if (actionFlagsAlt[slot] >= 0
                                        && MainCanvas.consumeClickIn(37 + 66 * column, panelY + 52 + 6,
                                        37 + 66 * column + 31, panelY + 52 + 6 + 34, false)) {
                                    if (actionState[1] == 1 && actionState[0] == slot && actionFlagsAlt[slot] <= 0) {
                                        actionPending = true;
                                        handleMenuKey(16416);
                                        break;
                                    } else {
                                        actionState[0] = slot;
                                        actionState[1] = 1;
                                        actionStep = 0;
                                    }
                                }
                            }
                            break;
                        case 2:
                            // Buttons are 76 pixels apart. On the selected, unpaused slot, the
                            // small upper and lower arrows act as the up and down keys.
                            for (int slot = 0; slot < 4; slot++) {
                                if (actionFlags[slot] >= 0 && actionState[1] < 2) {
                                    if (MainCanvas.consumeClickIn(panelX + 76 * slot, panelY,
                                            panelX + 76 * slot + 31, panelY + 34, false)) {
                                        actionState[1] = 0;
                                        actionState[0] = slot;
                                        break;
                                    } else {
                                        if (actionState[1] == 0 && actionState[0] == slot && !paused) {
                                            if (MainCanvas.consumeClickIn(panelX + 44 + 76 * slot, panelY + 2,
                                                    panelX + 44 + 76 * slot + 18, panelY + 2 + 13, false)) {
                                                handleMenuDirection(1028);
                                                actionStep = 0;
                                                break;
                                            } else {
                                                if (MainCanvas.consumeClickIn(panelX + 44 + 76 * slot, panelY + 23 + 10,
                                                        panelX + 44 + 76 * slot + 18, panelY + 23 + 13 + 10, false)) {
                                                    handleMenuDirection(2304);
                                                    actionStep = 0;
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        case 3:
                            // Buttons are 46 pixels apart. Tapping an unselected slot with a flag
                            // below 2 acts as the left key instead of selecting it directly.
                            for (int slot = 0; slot < 4; slot++) {
                                if (actionFlags[slot] >= 0 && actionState[1] < 2
                                        && MainCanvas.consumeClickIn(panelX + 46 * slot, panelY,
                                        panelX + 46 * slot + 31, panelY + 34, false)) {
                                    if (actionState[1] == 0 && actionState[0] == slot && actionFlags[slot] != 1) {
                                        actionPending = true;
                                        handleMenuKey(16416);
                                        break;
                                    } else {
                                        if (actionFlags[slot] < 2) {
                                            handleMenuDirection(4112);
                                            actionStep = 0;
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        case 4:
                        case 5:
                            for (int slot = 0; slot < 4; slot++) {
                                if (actionFlags[slot] >= 0 && actionState[1] < 2
                                        && MainCanvas.consumeClickIn(panelX + 66 * slot, panelY, panelX + 66 * slot + 31, panelY + 34, false)) {
                                    if (actionState[1] == 0 && actionState[0] == slot) {
                                        actionPending = true;
                                        handleMenuKey(16416);
                                        break;
                                    } else {
                                        if (actionFlags[slot] < 2) {
                                            handleMenuDirection(4112);
                                            actionStep = 0;
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                // The click is cleared after every branch so a later frame cannot reuse it.
                MainCanvas.clearLastClick();
            } else {
                // Frames with no confirm and no touch restart the idle count used for unit
                // cycling.
                actionStep = 0;
            }
        }
    }

    /**
     * Moves only while idle in screenState 0, with no boss phase and the cursor still below row 3.
     * Building tiles 12000-12999 whose structures entry has field 11 above 0 or field 10 equal to
     * 5 are skipped as a whole. The 2x2 block adds one extra step. followedUnit is set to -1 after
     * any move. With endFrames 1, the cursor is clamped to the view rows viewTileY to viewTileY + 10.
     * Landing on a tile of type 5 moves the cursor to that tile's linked coordinates.
     */
    private static void moveCursorUp() {
        if (popupOpen == 0 && screenState == 0 && cursorY > 2 && bandHeight <= 0) {
            if (tileCodes[cursorX][cursorY] >= 12000 && tileCodes[cursorX][cursorY] < 13000) {
                short tile = tileCodes[cursorX][cursorY];
                if (structures[tile - 12000][11] > 0 || structures[tile - 12000][10] == 5) {
                    for (int row = cursorY - 1; row >= 0 && tileCodes[cursorX][row] == tile; row--) {
                        cursorY--;
                    }
                }
            }
            int dir;
            if ((dir = cursorBuildingCorner()) == 2 || dir == 3) {
                cursorY--;
            }
            cursorY--;
            followedUnit = -1;
            if (endFrames == 1 && cursorY < viewTileY) {
                cursorY = viewTileY;
            }
            if (tileType(tileCodes[cursorX][cursorY]) == 5) {
                cursorX = linkedX(tileCodes[cursorX][cursorY]);
                cursorY = linkedY(tileCodes[cursorX][cursorY]);
            }
        }
    }

    private static void moveCursorDown() {
        // The same rules as moving up apply, mirrored. The limit is mapHeight - 3 before the step.
        if (popupOpen == 0 && screenState == 0 && cursorY < mapHeight - 1 - 2 && bandHeight <= 0) {
            if (tileCodes[cursorX][cursorY] >= 12000 && tileCodes[cursorX][cursorY] < 13000) {
                short tile = tileCodes[cursorX][cursorY];
                if (structures[tile - 12000][11] > 0 || structures[tile - 12000][10] == 5) {
                    for (int row = cursorY + 1; row < mapHeight && tileCodes[cursorX][row] == tile; row++) {
                        cursorY++;
                    }
                }
            }
            int dir;
            if ((dir = cursorBuildingCorner()) == 0 || dir == 1) {
                cursorY++;
            }
            cursorY++;
            followedUnit = -1;
            if (endFrames == 1 && cursorY > viewTileY + 10) {
                cursorY = viewTileY + 10;
            }
            if (tileType(tileCodes[cursorX][cursorY]) == 5) {
                cursorX = linkedX(tileCodes[cursorX][cursorY]);
                cursorY = linkedY(tileCodes[cursorX][cursorY]);
            }
        }
    }

    private static void moveCursorLeft() {
        // In this direction the 2x2 check runs before the building skip, unlike the other three
        // moves. With endFrames 1, the view columns are viewTileX to viewTileX + 7.
        if (popupOpen == 0 && screenState == 0 && cursorX > 2 && bandHeight <= 0) {
            int dir;
            if ((dir = cursorBuildingCorner()) == 1 || dir == 3) {
                cursorX--;
            }
            if (tileCodes[cursorX][cursorY] >= 12000 && tileCodes[cursorX][cursorY] < 13000) {
                short tile = tileCodes[cursorX][cursorY];
                if (structures[tile - 12000][11] > 0 || structures[tile - 12000][10] == 5) {
                    for (int col = cursorX - 1; col >= 0 && tileCodes[col][cursorY] == tile; col--) {
                        cursorX--;
                    }
                }
            }
            cursorX--;
            followedUnit = -1;
            if (endFrames == 1 && cursorX < viewTileX) {
                cursorX = viewTileX;
            }
            if (tileType(tileCodes[cursorX][cursorY]) == 5) {
                cursorX = linkedX(tileCodes[cursorX][cursorY]);
                cursorY = linkedY(tileCodes[cursorX][cursorY]);
            }
        }
    }

    private static void moveCursorRight() {
        // The same rules as moving left apply, mirrored, with the building skip first. The limit
        // is mapWidth - 3 before the step.
        if (popupOpen == 0 && screenState == 0 && cursorX < mapWidth - 1 - 2 && bandHeight <= 0) {
            if (tileCodes[cursorX][cursorY] >= 12000 && tileCodes[cursorX][cursorY] < 13000) {
                short tile = tileCodes[cursorX][cursorY];
                if (structures[tile - 12000][11] > 0 || structures[tile - 12000][10] == 5) {
                    for (int col = cursorX + 1; col < mapWidth && tileCodes[col][cursorY] == tile; col++) {
                        cursorX++;
                    }
                }
            }
            int dir;
            if ((dir = cursorBuildingCorner()) == 0 || dir == 2) {
                cursorX++;
            }
            cursorX++;

            followedUnit = -1;
            if (endFrames == 1 && cursorX > viewTileX + 7) {
                cursorX = viewTileX + 7;
            }
            if (tileType(tileCodes[cursorX][cursorY]) == 5) {
                cursorX = linkedX(tileCodes[cursorX][cursorY]);
                cursorY = linkedY(tileCodes[cursorX][cursorY]);
            }
        }
    }



	// Cell object codes: 11000+ buildings, 12000+ capturable objects, 13000+ units.
	private void handleCursorAction() {
		if (bossHealth == 0 && MainCanvas.phase != 6) {
			// While popupOpen is 1, a click only waits for textComplete and does nothing else.
			if (popupOpen == 1) {
				if (textComplete) {
					dismissPending = true;
					popupOpen = 0;
				}
			} else {
				actionCount2 = 0;
				if (state == 2) {
					dismissPending = true;
				}
				if (fogMap[cursorX][cursorY] == 0) {
					gameOver = true;
				}
				if (screenState == 0) {
					if (armedAbility >= 0 && activeSlot >= 0) {
						if (abilities[armedAbility][1] > 1) {
							// An action of kind 2 or more is cancelled unless it is kind 4, or the
							// cell holds a unit (13000+), or it is kind 5 aimed at a building or
							// object with health above zero that the current player does not own.
							if (abilities[armedAbility][1] != 4 && (abilities[armedAbility][1] != 5 || tileCodes[cursorX][cursorY] < 11000
									|| ownerOf(tileCodes[cursorX][cursorY]) == playerTeam
									|| healthOf(tileCodes[cursorX][cursorY]) <= 0) && tileCodes[cursorX][cursorY] < 13000) {
								armedAbility = -1;
							} else {
								orderUnit(1, slots[activeSlot][0], cursorX, cursorY);
								if (abilities[armedAbility][1] == 2 || abilities[armedAbility][1] == 3) {
									units[slots[activeSlot][0]][9] = tileCodes[cursorX][cursorY];
								}
								// The move order above is issued first, so a target more than 5
								// cells away is still approached and only outOfRange is raised.
								// Within range the action fires at once, and the unit's fields 17,
								// 18, 7 and 9 are cleared.
								if (distance(units[slots[activeSlot][0]][1], units[slots[activeSlot][0]][2], cursorX, cursorY) <= 5) {
									castSkill(armedAbility, abilities[armedAbility][3], abilities[armedAbility][13] == -1 ? 0 : -5, slots[activeSlot][0]);
									armedAbility = -1;
									cameraY3 = 0;
									units[slots[activeSlot][0]][17] = -1;
									units[slots[activeSlot][0]][18] = -1;
									units[slots[activeSlot][0]][7] = 0;
									units[slots[activeSlot][0]][9] = 0;
									UnitManager.attach(slots[activeSlot][0], units[slots[activeSlot][0]][1], units[slots[activeSlot][0]][2]);
								} else {
									cameraY3 = 1;
								}
							}
						}
					} else if (tileCodes[cursorX][cursorY] > 2 && fogMap[cursorX][cursorY] == 0) {
						int unitIndex;
						if ((unitIndex = tileCodes[cursorX][cursorY] - 13000) >= 0) {
							if (units[unitIndex][4] == playerTeam) {
								// Sounds play at most once every 30 ticks and never at voiceMode
								// 2. At voiceMode 1 only even ticks play, but lastSoundTick is
								// updated anyway, so a skipped sound still restarts the 30-tick
								// window.
								if (tickCount > lastSoundTick + 30 && MainCanvas.voiceMode != 2) {
									if (MainCanvas.voiceMode == 0 || tickCount % 2 == 0) {
										MainCanvas.playSoundOnce(playerTeam == 0 ? 13 : 17);
									}

									lastSoundTick = tickCount;
								}

								// Clicking a unit of the group that is already selected toggles
								// selectionMode between 0 and 1.
								if (activeSlot >= 0 && activeSlot == units[unitIndex][14]) {
									selectionMode = selectionMode == 0 ? 1 : 0;
									selectedUnit = -1;
								} else if (units[unitIndex][14] >= 0 && slots[units[unitIndex][14]][0] >= 0) {
									activeSlot = units[unitIndex][14];
									selectionMode = 0;
									selectedUnit = -1;
								} else if (activeSlot >= 0 && activeSlot == units[unitIndex][15]) {
									if (getSelectionMatch(unitIndex) >= 1) {
										// When selectionMode is already between 2 and 6, a second click
										// sets it to 7 and marks this unit in selectedUnit.
										if (selectionMode < 7 && selectionMode > 1) {
											selectionMode = 7;
											selectedUnit = unitIndex;
										} else {
											selectionMode = 2 + buildMenuIndex(units[unitIndex][3]);
										}
									} else {
										selectionMode = 2 + buildMenuIndex(units[unitIndex][3]);
									}
								} else if (units[unitIndex][15] == -1 && heroCount > 0) {
									screenState = 2;
									selectedUnit = unitIndex;
									menuKind = 4;
									actionPending = true;
									actionStep = 0;
									fillCommandMenu();
								} else if (activeSlot >= 0 && activeSlot != units[unitIndex][15] && slots[units[unitIndex][15]][0] >= 0) {
									activeSlot = units[unitIndex][15];
									selectionMode = 0;
									selectedUnit = -1;
								}
							} else if (playerTeam != units[unitIndex][4] && activeSlot >= 0) {
								clickMark[0] = cursorX;
								clickMark[1] = cursorY;
								clickMark[2] = units[unitIndex][4] < 3 ? 16 : 14;
								clickMark[3] = 0;

								for (int other = 0; other < units.length; ++other) {
									if (units[other] != null && units[other][0] > 0 && getSelectionMatch(other) > 0) {
										orderUnit(1, other, cursorX, cursorY);
									}
								}

								if (tickCount > lastSoundTick + 30 && MainCanvas.voiceMode != 2) {
									if (MainCanvas.voiceMode == 0 || tickCount % 2 == 0) {
										MainCanvas.playSoundOnce(playerTeam == 0 ? 11 : 15);
									}

									lastSoundTick = tickCount;
								}
							}
						} else if (tileCodes[cursorX][cursorY] - 11000 >= 0 && tileCodes[cursorX][cursorY] - 12000 < 0 && state != 2) {
							int buildingIndex = tileCodes[cursorX][cursorY] - 11000;
							// An own building opens its dialog only if its type is 0 or its field
							// 8 is zero or below. Any other building becomes a target for the
							// selected units.
							if (buildings[tileCodes[cursorX][cursorY] - 11000][4] == playerTeam
									&& (buildings[tileCodes[cursorX][cursorY] - 11000][8] <= 0 || buildings[tileCodes[cursorX][cursorY] - 11000][3] == 0)) {
								switch (buildings[tileCodes[cursorX][cursorY] - 11000][3]) {
								case 0:
									menuSite = tileCodes[cursorX][cursorY] - 11000;
									screenState = 2;
									menuKind = buildings[menuSite][7] == 2 ? (byte) 6 : (byte) 1;
									actionStep = 0;
									actionPending = true;
									fillCommandMenu();
									break;
								case 16:
								case 46:
									menuBuilding = (short) (tileCodes[cursorX][cursorY] - 11000);
									if (buildings[menuBuilding][10] == 0) {
										screenState = 2;
										menuKind = 5;
										actionPending = true;
										actionStep = 0;
										fillCommandMenu();
									}
									break;
								case 17:
								case 18:
								case 19:
								case 23:
								case 24:
								case 25:
								case 48:
								case 49:
								case 50:
								case 53:
								case 54:
								case 55:
									menuBuilding = (short) (tileCodes[cursorX][cursorY] - 11000);
									screenState = 2;
									menuKind = 2;
									actionPending = true;
									actionStep = 0;
									fillCommandMenu();
									break;
								case 20:
									menuBuilding = (short) (tileCodes[cursorX][cursorY] - 11000);
									screenState = 2;
									menuKind = 7;
									actionPending = true;
									actionStep = 0;
									break;
								default:
									break;
								}
							} else {
								clickMark[0] = cursorX;
								clickMark[1] = cursorY;
								clickMark[2] = buildings[buildingIndex][4] != playerTeam && buildings[buildingIndex][4] != 3 ? 7 : 19;
								clickMark[3] = 0;

								for (int other = 0; other < units.length; ++other) {
									if (units[other] != null && units[other][0] > 0 && getSelectionMatch(other) > 0) {
										orderUnit(1, other, cursorX, cursorY);
									}
								}

								if (tickCount > lastSoundTick + 30 && MainCanvas.voiceMode != 2) {
									if (MainCanvas.voiceMode == 0 || tickCount % 2 == 0) {
										MainCanvas.playSoundOnce(playerTeam == 0 ? 11 : 15);
									}

									lastSoundTick = tickCount;
								}
							}
						} else if (tileCodes[cursorX][cursorY] >= 12000 && tileCodes[cursorX][cursorY] < 13000) {
							int objectIndex = tileCodes[cursorX][cursorY] - 12000;
							if (structures[objectIndex][10] == 4) {
								if (activeSlot >= 0) {
									if (structures[objectIndex][11] == 0) {
										orderUnit(1, slots[activeSlot][0], cursorX, cursorY);
									} else {
										// If field 11 is non-zero, the group leader moves to a
										// free cell near the object. It moves only when foundX is
										// non-negative after the search.
										findTarget(cursorX, cursorY, 5, 0, 0, 0, 4);
										if (targetX >= 0) {
											orderUnit(1, slots[activeSlot][0], targetX, targetY);
										}
									}
								}

								clickMark[0] = cursorX;
								clickMark[1] = cursorY;
								clickMark[2] = 27;
								clickMark[3] = 0;
							} else if (structures[objectIndex][10] == 5) {
								clickMark[0] = cursorX;
								clickMark[1] = cursorY;
								clickMark[2] = 27;
								clickMark[3] = 0;
							}

							for (int other = 0; other < units.length; ++other) {
								if (units[other] != null && units[other][0] > 0 && getSelectionMatch(other) > 0) {
									if (structures[objectIndex][10] < 4) {
										orderUnit(1, other, cursorX, cursorY);
									}

									if (structures[objectIndex][10] == 3 && structures[objectIndex][8] > 0) {
										// State 3 with field 8 above zero is set to the other
										// player's index, 1 for player 0 and 0 otherwise.
										structures[objectIndex][10] = (short) (playerTeam == 0 ? 1 : 0);
									}

									if (structures[objectIndex][10] != playerTeam && structures[objectIndex][8] > 0 && tickCount > lastSoundTick + 30 && MainCanvas.voiceMode != 2) {
										if (MainCanvas.voiceMode == 0 || tickCount % 2 == 0) {
											MainCanvas.playSoundOnce(playerTeam == 0 ? 11 : 15);
										}

										lastSoundTick = tickCount;
									}
								}
							}
						}
					} else {
						menuSite = -1;
						if (menuSite == -1) {
							if (activeSlot >= 0) {
								clickMark[0] = cursorX;
								clickMark[1] = cursorY;
								clickMark[2] = 14;
								clickMark[3] = 0;
								if (tickCount > lastSoundTick + 30 && MainCanvas.voiceMode != 2) {
									if (MainCanvas.voiceMode == 0 || tickCount % 2 == 0) {
										MainCanvas.playSoundOnce(playerTeam == 0 ? 12 : 16);
										System.out.println("Play move sound");
									}

									lastSoundTick = tickCount;
								}
							}

							for (int other = 0; other < units.length; ++other) {
								if (units[other] != null && units[other][0] > 0 && getSelectionMatch(other) > 0) {
									orderUnit(1, other, cursorX, cursorY);
								}
							}
						}
					}
				} else if (screenState == 2) {
					actionPending = true;
					handleMenuKey(16416);
				}
			}

			actionCount2 = 0;
		}
	}

	private void handleMenuDirection(int key) {
		// For dialog 3, selectedGroup must be a valid index. Keys are ignored while that group's
		// field 6 is -1.
		if (menuKind == 3 && slots[activeSlot][6] == -1) {
			return;
		}

		switch (key) {
		case 1028:
			if (!paused) {
				if (menuKind == 1) {
					int sum = 0;
					for (int slot = 0; slot < 4; ++slot) {
						sum += actionFlags[slot];
					}

					// When all four slots hold -1 the sum is exactly -4, and the cursor stays in
					// its current column.
					if (sum > -4) {
						actionState[1] = 0;
						actionStep = 0;
						if (actionFlags[actionState[0]] == -1) {
							// If the new column is empty at the current row, this steps forward to
							// a usable slot. paused is false here, so the 8256 case skips its
							// unpause branch.
							this.handleMenuDirection(8256);
						}
					}

					return;
				}

				// Digits can be changed only on slots holding 0 or 2.
				if (actionFlags[actionState[0]] != 0 && actionFlags[actionState[0]] != 2) {
					return;
				}

				// Digits wrap from 9 to 0 here and from 0 to 9 going down.
				if (trainCounts[actionState[0]] == 9) {
					trainCounts[actionState[0]] = 0;
				} else {
					trainCounts[actionState[0]] = trainCounts[actionState[0]] + 1;
				}
			}
			return;
		case 2304:
			// Key 2304 only acts while the cursor is in the first column.
			if (!paused && actionState[1] == 0) {
				if (menuKind == 1) {
					int sum = 0;
					for (int slot = 0; slot < 4; ++slot) {
						sum += actionFlagsAlt[slot];
					}

					if (sum > -4) {
						actionState[1] = 1;
						if (actionFlagsAlt[actionState[0]] == -1) {
							this.handleMenuDirection(8256);
						}
					}

					return;
				}

				if (actionFlags[actionState[0]] != 0 && actionFlags[actionState[0]] != 2) {
					return;
				}

				if (trainCounts[actionState[0]] == 0) {
					trainCounts[actionState[0]] = 9;
				} else {
					trainCounts[actionState[0]] = trainCounts[actionState[0]] - 1;
				}
			}
			return;
		case 4112:
			switch (actionState[1]) {
			case 0:
				do {
					// Adding 3 modulo 4 steps back one slot with wrap, so 0 becomes 3. Slots
					// holding negative values are skipped, so at least one slot in the column must
					// be non-negative or this loop never ends.
					actionState[0] = (actionState[0] + 3) % 4;
					paused = false;
				} while (actionFlags[actionState[0]] < 0);
				return;
			case 1:
				do {
					actionState[0] = (actionState[0] + 3) % 4;
					paused = false;
				} while (actionFlagsAlt[actionState[0]] < 0);
				return;
			case 2:
				do {
					// The third column has three slots, so adding 2 modulo 3 steps back one, and 0
					// becomes 2.
					actionState[0] = (actionState[0] + 2) % 3;
					paused = false;
				} while (upgradeFlags[actionState[0]] < 0);
				break;
			default:
				break;
			}
			return;
		case 8256:
			// While paused, the first press only unpauses and does not move the cursor.
			if (paused) {
				paused = false;
				return;
			}

			switch (actionState[1]) {
			case 0:
				do {
					actionState[0] = (actionState[0] + 1) % 4;
				} while (actionFlags[actionState[0]] < 0);
				return;
			case 1:
				do {
					actionState[0] = (actionState[0] + 1) % 4;
				} while (actionFlagsAlt[actionState[0]] < 0);
				return;
			case 2:
				do {
					actionState[0] = (actionState[0] + 1) % 3;
				} while (upgradeFlags[actionState[0]] < 0);
				break;
			default:
				break;
			}
			return;
		default:
			return;
		}
	}



  /**
   * Fills three option lists for the current phase. actionFlags covers entries 0-3,
   * actionFlagsAlt covers entries 4-7, and upgradeFlags covers up to three combinations. -1 means the
   * entry is not offered; other values are passed on as its state. entryCount counts offered
   * first-page entries, and upgradeCount counts offered combinations.
   */
  private void fillCommandMenu()
  {
    this.actionState[0] = 0;
    state = 4;
    int listed = 0;
    int firstSlot = -1;
    int count = 0;
    entryCount = 0;
    upgradeCount = 0;
    armedAbility = -1;

    int buildingType;
    // create a list of the menu items
    for (int i = 0; i < 5; i++) {
      // Clears entry i before the compaction below writes index listed. Since listed never exceeds
      // i, every entry at or past the final listed keeps -1 in both columns.
      menuSlots[i][0] = -1;
      menuSlots[i][1] = -1;

      // units
      if ((this.slots[(i + this.playerTeam * 5)][0] >= 0) && (this.units[this.slots[(i + this.playerTeam * 5)][0]][4] == this.playerTeam)) {
        // Team 0 owns slots 0-4 and team 1 owns 5-9. Column 1 is 0 for a slot holding a live unit
        // of the team, and 1 for a slot marked -2 that the team owns.
        this.menuSlots[listed][0] = ((byte)(i + this.playerTeam * 5));
        menuSlots[listed][1] = 0;
        listed++;
        count++;
        if (count == 1) {
          // firstSlot keeps the first slot with a live unit, used by the phase 4 path at the end.
          firstSlot = i + this.playerTeam * 5;
        }
      } else if ((this.slots[(i + this.playerTeam * 5)][0] == -2) && (this.slots[(i + this.playerTeam * 5)][11] == this.playerTeam)) {
        this.menuSlots[listed][0] = ((byte)(i + this.playerTeam * 5));
        menuSlots[listed][1] = 1;
        listed++;
      }

    }

    for (int i = 0; i < 4; i++) { this.trainCounts[i] = 0; this.actionFlags[i] = -1; }

    for (int i = 0; i < 4; i++) {
      switch (menuKind) {
      case 2:
        switch (buildings[menuBuilding][3]) {
        case 18:
        case 19:
        case 23:
        case 24:
        case 25:
        case 48:
        case 49:
        case 53:
        case 54:
        case 55:
          if (menuSlots[i][1] == 0) {
            entryCount += 1; this.actionFlags[i] = 0; } else if (menuSlots[i][1] == 1) {
            entryCount += 1; this.actionFlags[i] = 1; } if (count != 0)
            continue;
          entryCount = 1;
          this.actionFlags[i] = -1;
          this.actionFlags[0] = 2;
        }
        break;

      case 1:
        if (this.categoryLocks[i] != 0) {
          continue;
        }
        this.actionFlags[i] = (byte) (unitTypes[buildMenuType(i + 1)][16] <= gold ? 0 : 1);
        boolean hasOrder = this.forcedBuilds != null;
        // While a forced order is active, only the entry at forcedBuilds[buildsStarted] may stay
        // enabled.
        if (hasOrder && (this.buildsStarted < this.forcedBuilds.length) && (i != this.forcedBuilds[this.buildsStarted])) {
          this.actionFlags[i] = 1;
        }
        // Column 22 names a required building type. The entry is enabled only if the team owns
        // such a building whose column 8 is 0.
        if ((actionFlags[i] == 0) && ((buildingType = unitTypes[buildMenuType(i + 1)][22]) != -1)) {
          actionFlags[i] = 1;
          for (int j = 0; j < buildings.length; j++) {
            if ((buildings[j] == null) || (buildings[j][4] != playerTeam) || (buildingType != buildings[j][3]) || (buildings[j][8] != 0))
              continue;
            actionFlags[i] = 0;
          }
        }

        // Counted even when disabled, so a disabled entry still keeps the page from being empty.
        entryCount += 1;
        break;
      case 3:
        if (slots[activeSlot][(6 + i)] >= 0) {
          if (slots[activeSlot][2] == slots[activeSlot][1]) {
            entryCount += 1; this.actionFlags[i] = 0;
          }
          else {
            entryCount += 1; actionFlags[i] = 1;
          }
        }
        break;
      case 4:
        if (menuSlots[i][1] == 0) {
          entryCount += 1;
          this.actionFlags[i] = 0; }
        if (menuSlots[i][1] != 1) continue;
        entryCount += 1;
        this.actionFlags[i] = 1;
        break;
      case 5:
        if (menuSlots[i][1] == 0) {
          actionFlags[i] = 1;
        }
        if (menuSlots[i][1] == 1) {
          this.actionFlags[i] = 0;
          for (int j = 0; j < units.length; j++) {
            if ((units[j] == null) || (units[j][0] <= 0)) continue;
            if (units[j][14] != menuSlots[i][0]) continue;
            actionFlags[i] = 1;
          }

          if (actionFlags[i] == 0) {
            // A third of base value plus stat times level, e.g. (120 + 10 * 3) / 3 = 50.
            int cost = (unitTypes[(11 + menuSlots[i][0] + playerTeam * 25)][1] + unitStats[menuSlots[i][0]][7] * slots[menuSlots[i][0]][3]) / 3;
            this.actionFlags[i] = 0;
            if (gold < cost)
              actionFlags[i] = 1;
          } 
        }
        if (this.actionFlags[i] < 0) continue;
        entryCount += 1;
        break;
      case 6:
        if (i != 0) continue;
        buildingType = 0;
        if (buildings[menuSite][7] == 2)
          buildingType = playerTeam == 0 ? 16 : 46;
        else if (buildings[menuSite][7] == 3) {
          buildingType = playerTeam == 0 ? 21 : 51;
        }

        this.actionFlags[i] = (byte) (unitTypes[buildingType][16] <= gold ? 0 : 1);
        entryCount = 1;
      }

      continue;
    }
    for (int i = 0; i < 4; i++) {
      this.actionFlagsAlt[i] = -1;

      switch (menuKind) {
      case 1:
        if (categoryLocks[(i + 4)] != 0) {
          continue;
        }
        actionFlagsAlt[i] = (byte) (unitTypes[buildMenuType(i + 5)][16] <= gold ? 0 : 1);
        boolean hasOrder = this.forcedBuilds != null;
        if (hasOrder && (this.buildsStarted < this.forcedBuilds.length) && (i + 4 != this.forcedBuilds[this.buildsStarted])) {
          actionFlagsAlt[i] = 1;
        }
        if ((actionFlagsAlt[i] != 0) || ((buildingType = unitTypes[buildMenuType(i + 5)][22]) == -1))
          continue;
        // Unlike the first page, an unmet building requirement here gives state 2 rather than 1.
        actionFlagsAlt[i] = 2;

        for (int j = 0; j < buildings.length; j++) {
          if ((buildings[j] == null) || (buildings[j][4] != playerTeam) || (buildingType != buildings[j][3]) || (buildings[j][8] != 0))
            continue;
          actionFlagsAlt[i] = 0;
        }
      }

    }

    for (int i = 0; i < 3; i++) {
      this.upgradeFlags[i] = -1;

      switch (menuKind) {
      case 2:
      case 5:
        if (unitTypes[buildings[menuBuilding][3]][(25 + i)] < 0) continue;
        int first = this.upgradeTypes[unitTypes[buildings[menuBuilding][3]][(25 + i)]][7];
        int second = this.upgradeTypes[unitTypes[buildings[menuBuilding][3]][(25 + i)]][8];
        // A combination is hidden if either part's category is negative in categoryLocks. It is
        // listed but locked (1) unless both building types exist with positive column 0, gold
        // covers column 9, and its researched entry is still 0.
        if ((this.categoryLocks[buildMenuIndex(first)] < 0) || (this.categoryLocks[buildMenuIndex(second)] < 0)) {
          this.upgradeFlags[i] = -1;
          continue;
        }
        this.upgradeFlags[i] = 1;
        upgradeCount += 1;
        int hasFirst = 0;
        int hasSecond = 0;
        for (int j = 0; j < buildings.length; j++) {
          if ((buildings[j] == null) || (buildings[j][0] <= 0))
            continue;
          if (buildings[j][3] == first) {
            hasFirst = 1;
          }
          if (buildings[j][3] == second) {
            hasSecond = 1;
          }
        }
        if ((hasFirst <= 0) || (hasSecond <= 0) || (gold < this.upgradeTypes[unitTypes[buildings[menuBuilding][3]][(25 + i)]][9]) || (this.researched[unitTypes[buildings[menuBuilding][3]][(25 + i)]] != 0)) continue;
        this.upgradeFlags[i] = 0;
      }
    }

    this.actionState[0] = 0;
    this.actionState[1] = 0;

    // An empty first page in phase 1 opens the second page; an empty phase 2 list opens the
    // combination page, or closes the menu if that is empty too.
    if ((menuKind == 1) && (entryCount == 0)) {
      this.actionState[1] = 1;
    }
    if (menuKind == 2) {
      if (entryCount == 0) {
        if (upgradeCount > 0) {
          this.actionState[1] = 2;
        }
        else
        {
          // This reset is repeated at two more exits; keep all three the same.
          this.screenState = 0;
          this.menuBuilding = -1;
          this.actionStep = 0;
          this.menuSite = -1;
          this.state = 0;
          this.popupOpen = 0;
          return;
        }
      }
    }
    if (menuKind == 3) {
      if (this.slots[activeSlot][6] == -1) {
        this.screenState = 0;
        this.menuBuilding = -1;
        this.actionStep = 0;
        this.menuSite = -1;
        this.state = 0;
        this.popupOpen = 0;
        return;
      }
    }
    // If the entry under the cursor is not offered, handleMenuDirection(8256) is called once.
    switch (this.actionState[1]) { case 0:
      if (this.actionFlags[this.actionState[0]] >= 0) break;
      handleMenuDirection(8256); break;
    case 1:
      if (this.actionFlagsAlt[this.actionState[0]] >= 0) break;
      handleMenuDirection(8256);
    }

    // Ids in objectGrid at 13000 and up are unit indices plus 13000. The picked unit is tied to
    // slot firstSlot, and selectionMode is set to category + 2, which drawSquadPanel reads as "highlight cell
    // category".
    if ((this.heroCount != 1) || (menuKind != 4)) return;
    short unitX = this.units[this.slots[firstSlot][0]][1];
    short unitY = this.units[this.slots[firstSlot][0]][2];
    int category = unitClass(this.units[tileCodes[cursorX][cursorY] - 13000][3]);

    orderUnit(1, tileCodes[cursorX][cursorY] - 13000, unitX, unitY);
    units[tileCodes[cursorX][cursorY] - 13000][15] = ((short)firstSlot);
    squadSizes[firstSlot]++;

    this.selectionMode = (category + 2);

    screenState = 0; menuBuilding = -1; this.actionStep = 0; menuSite = -1; state = 0; popupOpen = 0;
  }

  static void drawSquadPanel()
  {
    // bandHeight is the height of the bottom band drawn below. While bossHealth is 1 it is held at
    // 33 or more. At 33 the band starts at y 287, where the animation is drawn. Otherwise any band
    // is removed at once, and needsRepaint forces a HUD repaint over it.
    if (bossHealth == 1) {
      if (bandHeight < 33)
        bandHeight = 33;
    }
    else {
      if (bandHeight > 0) {
        needsRepaint = true;
        bandHeight = 0;
      }
      else if ((activeSlot >= 0) && (screenState != 2)) {
        int offset = 0;
        int highlight = 0;

        for (int n = 0; n < 5; n++)
          if (classCounts[n] > 0) {
            int previous = classCellX[n];
            int active = 0;
            int highlighted = 0;
            int single = 1;
            int frame = 7;
            int target = 46 + offset;
            // Eases each cell one third of the remaining distance per frame. From 0 toward 46 it
            // steps 15, 25, 32, 36, 39, 41, 42, 43, 44; then (46-44)/3 is 0, the value stops
            // moving, and the next line snaps it to 46.
            classCellX[n] += (target - classCellX[n]) / 3;
            if ((classCellX[n] == previous) || (MainCanvas.instantScroll)) {
              classCellX[n] = target;
            }
            offset += 30;
            // Cells with a count of 0 take no space. Each shown cell adds 30 px, and stacked cells
            // (count above 1) add 2 more.
            if (classCounts[n] > 1) {
              offset += 2;
              single = 0;
            }
            if (selectionMode == 2 + n) {
              highlighted = 1;
              active = 1;
            }
            if ((selectionMode == 7) && (units[selectedUnit] != null) && (unitClass(units[selectedUnit][3]) == n)) {
              highlighted = 1;
            }
            if (selectionMode == 0) {
              highlighted = 1;
              active = 1;
            }

            if ((single != 0) && (highlighted != 0)) frame = 11;
            if ((single != 0) && (highlighted == 0)) frame = 7;
            if ((single == 0) && (highlighted != 0) && (active != 0)) frame = 14;
            if ((single == 0) && (active == 0)) frame = 13;
            // Later tests override earlier ones, so a stacked cell that is highlighted but not
            // active ends on frame 13.
            if ((single == 0) && (highlighted == 0) && (active == 0)) frame = 12;

            hudSprite.paint(MainCanvas.screenGraphics, frame, classCellX[n], 0, 0, 0, 0);

            // activeSlot / 5 is the team of the slot, so team 1 uses frames 10 higher.
            portraits.paint(MainCanvas.screenGraphics, 5 + n + (activeSlot / 5 * 10), classCellX[n], 0, 0, 0, 0);
            int overlay = -1;
            switch (n) {
            case 0:
            case 2:
              // Team 1 reads the researched entries 8 higher than team 0. Both entries set gives
              // overlay 10, only the first gives 8, and only the second gives 9.
              if (((playerTeam == 0) && (researched[2] == 1) && (researched[1] == 1)) || ((playerTeam == 1) && (researched[10] == 1) && (researched[9] == 1)))
                overlay = 10;
              else if (((playerTeam == 0) && (researched[1] == 1)) || ((playerTeam == 1) && (researched[9] == 1)))
                overlay = 8;
              else if (((playerTeam == 0) && (researched[2] == 1)) || ((playerTeam == 1) && (researched[10] == 1))) {
                overlay = 9; } break;
            case 1:
              if (((playerTeam == 0) && (researched[5] == 1) && (researched[4] == 1)) || ((playerTeam == 1) && (researched[13] == 1) && (researched[12] == 1)))
                overlay = 10;
              else if (((playerTeam == 0) && (researched[4] == 1)) || ((playerTeam == 1) && (researched[12] == 1)))
                overlay = 8;
              else if (((playerTeam == 0) && (researched[5] == 1)) || ((playerTeam == 1) && (researched[13] == 1))) {
                overlay = 9;
              }
            }
            if (overlay >= 0) {
              hudSprite.paint(MainCanvas.screenGraphics, overlay, classCellX[n], 0, 0, 0, 0);
            }
            fonts[0].drawString(MainCanvas.screenGraphics, "" + classCounts[n], classCellX[n] + 6, 22, 1);

            if (mission == 1)
              updatePopup(1, 1);
            else if (mission == 2) {
              if (classCounts[n] > 1) {
                int slot = 10;
                while (slot < 13) {
                  if (updatePopup(slot, 12) == 1) {
                    break;
                  }
                  slot++;
                }
              }
            }
          }
        if ((selectionMode == 1) || (selectionMode == 0))
          highlight = 1;
        int headerFrame = 0;
        if (highlight != 0)
          headerFrame = 15;
        hudSprite.paint(MainCanvas.screenGraphics, headerFrame, 0, 0, 0, 0, 0);
        hudSprite.paint(MainCanvas.screenGraphics, 36, 0, 0, 0, 0, 0);
        portraits.paint(MainCanvas.screenGraphics, activeSlot, 0, 3, 0, 0, 0);
        fonts[0].drawString(MainCanvas.screenGraphics, "" + slots[activeSlot][3], 2, 0, 4);

        short health = units[slots[activeSlot][0]][5];
        short baseHealth = unitTypes[units[slots[activeSlot][0]][3]][1];
        MainCanvas.screenGraphics.setColor(0);

        int maxHealth = baseHealth + unitStats[units[slots[activeSlot][0]][14]][7] * slots[units[slots[activeSlot][0]][14]][3];
        int barValue = slots[units[slots[activeSlot][0]][14]][2];
        int barMax = slots[units[slots[activeSlot][0]][14]][1];
        // Both bars are scaled to 16 px, e.g. 45 of 90 gives 8 px.
        int healthWidth = health * 16 / maxHealth;
        int barWidth = barValue * 16 / barMax;

        fillColoredRect(MainCanvas.screenGraphics, 8947848, 14, 36, 17, 7);
        drawColoredRect(MainCanvas.screenGraphics, 0, 14, 36, 18, 3);
        drawColoredRect(MainCanvas.screenGraphics, 0, 14, 39, 18, 3);
        // Compares health*10 against 6 and 3 times the maximum, so the 60% and 30% colour
        // thresholds need no division.
        int healthColor = health * 10 > 6 * maxHealth ? 65280 : health * 10 > 3 * maxHealth ? 16776960 : 16711680;
        fillColoredRect(MainCanvas.screenGraphics, healthColor, 15, 37, healthWidth, 2);
        fillColoredRect(MainCanvas.screenGraphics, 6482421, 15, 40, barWidth, 2);
        for (int n = 0; n < 5; n++)
        {
          if (classCounts[n] > 0) {
            // The alternate icon is drawn when the cell before holds exactly one.
            if ((n > 0) && (classCounts[(n - 1)] == 1))
              iconSprites.paint(MainCanvas.screenGraphics, 154, classCellX[n], 0, 0, 0, 0);
            else {
              iconSprites.paint(MainCanvas.screenGraphics, 153, classCellX[n], 0, 0, 0, 0);
            }
          }
        }
        if (mission == 1) {
          updatePopup(0, 0);
        }
      }
      // The HUD strip at the bottom is repainted only when forced or outside screen state 2, and
      // never in MainCanvas phase 6.
      if ((needsRepaint) || (screenState != 2)) {
        if (MainCanvas.phase != 6) {
          needsRepaint = false;
          setClipRect(MainCanvas.screenGraphics, 0, 298, 175, 22);
          drawHud();
        }
      }
    }
    if (bandHeight > 0) {
      setClipRect(MainCanvas.screenGraphics, 0, 0, 240, 320);
      fillColoredRect(MainCanvas.screenGraphics, 0, 0, 320 - bandHeight, 240, bandHeight);

      if ((state == 2) && (bandHeight >= 33)) {
        actionStep += 1;
        // actionStep only ever grows, so after int overflow it is reset to 0; this keeps the
        // modulo below from giving a negative frame index.
        if (actionStep < 0) {
          actionStep = 0;
        }
        int width = iconSprites.getAnimFrame(22, 0);
        width = iconSprites.getFrameWidth(width);
        iconSprites.paintAnim(MainCanvas.screenGraphics, 22, actionStep % iconSprites.animFrameCounts[22], 
          240 - width >> 1, 287, 0, 0, 0);
      }
    }

    setClipRect(MainCanvas.screenGraphics, 0, 0, 240, 320);
  }

  static void drawHud()
  {
    hudSprite.paint(MainCanvas.screenGraphics, 1, 120, 320, 0, 0, 0);

    iconSprites.paint(MainCanvas.screenGraphics, 73, 72, 320, 0, 0, 0);
    fonts[0].drawString(MainCanvas.screenGraphics, "" + gold, 84, 306, 8);
    fonts[0].drawString(MainCanvas.screenGraphics, foodUsed + "/" + foodCap, 142, 306, 1);
  }

  static void spawnProjectile(int tileX, int tileY, int targetId, int sourceId, int effectType)
  {
    int targetX = 0;
    int targetY = 0;
    int index = 0;
    for (int slot = 0; slot < projectiles.length; slot++) {
      // Takes the first slot whose column 0 is 0; with none free, nothing is spawned. Positions
      // are tile centres, tile * 32 + 16.
      if (projectiles[slot][0] == 0) {
        // Target ids: 13000 and up are units, 11000-11999 buildings, 12000-12999 structures. Lower
        // ids leave the target at 0,0.
        if (targetId >= 13000) {
          index = targetId - 13000;
          targetX = units[index][1] * 32 + 16;
          targetY = units[index][2] * 32 + 16;
        } else if (targetId >= 11000 && targetId < 12000) {
          index = targetId - 11000;
          targetX = buildings[index][1] * 32 + 16;
          targetY = buildings[index][2] * 32 + 16;
        } else if (targetId >= 12000) {
          index = targetId - 12000;
          targetX = structures[index][1] * 32 + 16;
          targetY = structures[index][2] * 32 + 16;
        }
        projectiles[slot][0] = ((short)(tileX * 32 + 16));
        projectiles[slot][1] = ((short)(tileY * 32 + 16));

        if (sourceId >= 13000) {
          projectiles[slot][1] = ((short)(projectiles[slot][1] - unitTypes[units[(sourceId - 13000)][3]][4]));
        }

        projectiles[slot][2] = ((short)targetId);
        projectiles[slot][3] = ((short)sourceId);
        projectiles[slot][4] = ((short)getDirection(
          projectiles[slot][0] / 32, projectiles[slot][1] / 32, 
          targetX / 32, targetY / 32));
        projectiles[slot][5] = ((short)effectType);
        if (effectType != 2 && effectType != 3 && 
          effectType != 4 && effectType != 6 && 
          effectType != 7) break;
        // For these types the target's tile is recorded at spawn time and the target id in column
        // 2 is cleared.
        if (targetId >= 13000) {
          projectiles[slot][6] = units[index][1];
          projectiles[slot][7] = units[index][2];
        } else if (targetId >= 11000 && targetId < 12000) {
          projectiles[slot][6] = buildings[index][1];
          projectiles[slot][7] = buildings[index][2];
        } else if (targetId >= 12000) {
          projectiles[slot][6] = structures[index][1];
          projectiles[slot][7] = structures[index][2];
        }

        projectiles[slot][2] = 0;
        break;
      }
    }
  }

  static void spawnParticle(int set, int anim, int originX, int originY, int lifetime, int kind)
  {
    for (int slot = 0; slot < particles.length; slot++) {
      // A slot is free while its lifetime is 0, so a lifetime of 0 leaves it looking free. With no
      // free slot the particle is dropped.
      if (particles[slot][4] == 0) {
        particles[slot][2] = ((short)set);
        particles[slot][3] = ((short)anim);
        particles[slot][0] = ((short)originX);
        particles[slot][1] = ((short)originY);
        particles[slot][4] = ((short)lifetime);
        particles[slot][5] = 0;
        particles[slot][6] = ((short)kind);
        break;
      }
    }
  }



    /**
     * Stores the marker in the first slot whose life (field 3) is 0. When every slot is in use the
     * marker is dropped without notice. step is reset either way.
     */
    static void addDialog(int value, int x, int y, int life) {
        actionStep = 0;
        for (int i = 0; i < dialogs.length; i++) {
            if (dialogs[i][3] == 0) {
                dialogs[i][2] = (short) value;
                dialogs[i][0] = (short) x;
                dialogs[i][1] = (short) y;
                dialogs[i][3] = (short) life;
                return;
            }
        }
    }

    /**
     * A ping slot is free when its timer (field 0) is 0, and new pings start at 20. The fields are
     * timer, x, y, value and type.
     */
    static void addFloatingText(int x, int y, int value, int type) {
        for (int i = floatingLabels.length - 1; i >= 0; i--) {
            if (floatingLabels[i][0] == 0) {
                floatingLabels[i][0] = 20;
                floatingLabels[i][1] = x;
                floatingLabels[i][2] = y;
                floatingLabels[i][3] = value;
                floatingLabels[i][4] = type;
                return;
            }
        }
    }

    /**
     * Handles one key press while the command menu is open. cursor[1] picks the row: 0 and 1 are
     * action slots and 2 is upgrades. cursor[0] picks the column, 0 to 3. Breaking out of a switch
     * keeps the menu open. Leaving the labelled block normally runs the reset below, which closes
     * it.
     */
    private void handleMenuKey(int key) {
        // The key is recorded even when the menu then ignores it.
        lastMenuKey = key;
        if (state == 6 || endFrames == 1) return;
        if (!actionPending) return;

        handled:
        {
            // In confirm mode only key 1 is consumed, to swap rows in phase 2. Any other key, or
            // any key in phase 3, falls through to the reset and closes the menu.
            if (paused) {

                if (key == 1 && menuKind != 3) {

                    if (menuKind == 2) {

                        if (actionState[1] == 2) {

                            if (entryCount > 0) {

                                actionStep = 0;
                                actionState[0] = 0;
                                actionState[1] = 0;
                            }

                        } else if (actionState[1] == 0 && upgradeCount > 0) {

                            actionState[0] = 0;
                            actionState[1] = 2;
                            actionStep = 0;
                        }
                    }

                    break handled;
                }

            } else if (actionState[1] == 0) {

                switch (actionState[0]) {

                    case 0:
                    case 1:
                    case 2:
                    case 3: {

                        if (menuKind == 1) {

                            if (key != 32768) {

                                // A busy slot keeps the menu open. Key 32768 skips production but
                                // still closes the menu.
                                if (actionFlags[actionState[0]] != 0) break;

                                startConstruction(buildMenuType(actionState[0] + 1));
                            }

                        } else if (menuKind == 6) {

                            if (key != 32768) {

                                if (actionFlags[actionState[0]] != 0) break;

                                int id = 0;

                                // Only building kinds 2 and 3 have a product here. For any other
                                // kind id stays 0 and nothing is started.
                                if (buildings[menuSite][7] == 2) {

                                    id = playerTeam == 0 ? 16 : 46;

                                } else if (buildings[menuSite][7] == 3) {

                                    id = playerTeam == 0 ? 21 : 51;
                                }

                                if (id > 0) startConstruction(id);
                            }

                        } else if (menuKind == 2) {

                            // Key 1 swaps between the training row and the upgrade row. It moves
                            // only when the target row has options.
                            if (key == 1) {

                                if (actionState[1] == 2) {

                                    if (entryCount > 0) {

                                        actionStep = 0;
                                        actionState[0] = 0;
                                        actionState[1] = 0;
                                    }

                                    break;
                                }

                                if (actionState[1] == 0 && upgradeCount > 0) {

                                    actionState[0] = 0;
                                    actionState[1] = 2;
                                    actionStep = 0;
                                }

                                break;
                            }

                            // Only keys 32768 and 16416 confirm training. Every other key leaves
                            // the menu open.
                            if (key != 32768 && key != 16416) break;

                            int foodReserved = foodUsed;
                            int id = 0;

                            switch (buildings[menuBuilding][3]) {
                                case 18:
                                    id = 1;
                                    break;
                                case 19:
                                    id = 3;
                                    break;
                                case 23:
                                    id = 4;
                                    break;
                                case 24:
                                    id = 6;
                                    break;
                                case 25:
                                    id = 7;
                                    break;
                                case 48:
                                    id = 31;
                                    break;
                                case 49:
                                    id = 32;
                                    break;
                                case 53:
                                    id = 34;
                                    break;
                                case 54:
                                    id = 35;
                                    break;
                                case 55:
                                    id = 37;
                                    break;
                            }

                            // food is the supply cost of one unit, and counts are clamped so that
                            // reserved plus new supply stays within foodCap. Example: foodCap 20,
                            // foodUsed 14, food 2 and 5 queued give 10 + 14 = 24, which is over
                            // 20. The count becomes (20 - 14) / 2 = 3.
                            short food = unitTypes[id][15];
                            System.out.println("food: " + food);

                            // Slot state 2 trains the first count with no group. Otherwise each of
                            // the four slots trains into its own group.
                            if (actionFlags[0] == 2) {

                                if (trainCounts[0] * food + foodReserved > foodCap) {

                                    trainCounts[0] = (foodCap - foodReserved) / food;
                                }

                                for (int i = 0; i < trainCounts[0]; i++) {

                                    switch (buildings[menuBuilding][3]) {
                                        case 0:

                                            buildings[menuBuilding][3] = (short) (playerTeam == 0 ? 16 : 46);
                                            buildings[menuBuilding][8] = 0;

                                            break;
                                        case 18:

                                            trainUnit(1);

                                            break;
                                        case 19:

                                            if (researched[5] == 1) {

                                                trainUnit(3);

                                            } else {

                                                trainUnit(2);
                                            }

                                            break;
                                        case 23:

                                            trainUnit(4);

                                            break;
                                        case 24:

                                            if (researched[3] == 1) {

                                                trainUnit(6);

                                            } else {

                                                trainUnit(5);
                                            }

                                            break;
                                        case 25:

                                            trainUnit(7);

                                            break;
                                        case 48:

                                            trainUnit(31);

                                            break;
                                        case 49:

                                            if (researched[13] == 1) {

                                                trainUnit(33);

                                            } else {

                                                trainUnit(32);
                                            }

                                            break;
                                        case 53:

                                            trainUnit(34);

                                            break;
                                        case 54:

                                            if (researched[11] == 1) {

                                                trainUnit(36);

                                            } else {

                                                trainUnit(35);
                                            }

                                            break;
                                        case 55:

                                            trainUnit(37);

                                            break;
                                    }
                                }

                            } else {

                                for (int slot = 0; slot < 4; slot++) {

                                    if (trainCounts[slot] > 0) {

                                        switch (buildings[menuBuilding][3]) {
                                            case 18:
                                                id = 1;
                                                break;
                                            case 19:
                                                id = 3;
                                                break;
                                            case 23:
                                                id = 4;
                                                break;
                                            case 24:
                                                id = 6;
                                                break;
                                            case 25:
                                                id = 7;
                                                break;
                                            case 48:
                                                id = 31;
                                                break;
                                            case 49:
                                                id = 32;
                                                break;
                                            case 53:
                                                id = 34;
                                                break;
                                            case 54:
                                                id = 35;
                                                break;
                                            case 55:
                                                id = 37;
                                                break;
                                        }

                                        // Counts the player's living units already in this group
                                        // that share the trained unit's kind.
                                        int soldierOfType = 0;

                                        for (int i = 0; i < units.length; i++) {

                                            if (units[i] != null && units[i][0] > 0 && units[i][4] == playerTeam
                                                    && units[i][15] == menuSlots[slot][0]) {

                                                int kind = unitClass(id);

                                                if (unitClass(units[i][3]) == kind) {

                                                    soldierOfType++;
                                                }
                                            }
                                        }

                                        // a group holds at most 9 units of one kind
                                        int avail = 9 - soldierOfType;

                                        // The cap per kind is applied first, then the food cap.
                                        // foodReserved grows after each slot, so later slots only
                                        // get the supply left over. If slot 0 takes 3 units at
                                        // food 2, slot 1 sees 6 less room.
                                        if (trainCounts[slot] > avail) trainCounts[slot] = avail;
                                        if (trainCounts[slot] * food + foodReserved > foodCap)
                                            trainCounts[slot] = (foodCap - foodReserved) / food;

                                        foodReserved += trainCounts[slot] * food;
                                    }

                                    // trainUnit can fail on gold, food or a full building. Only
                                    // units it actually created get a group and raise that group's
                                    // size.
                                    for (int i = 0; i < trainCounts[slot]; i++) {

                                        int soldierId = -1;

                                        switch (buildings[menuBuilding][3]) {
                                            case 18:

                                                soldierId = trainUnit(1);

                                                break;
                                            case 19:

                                                // An upgraded type replaces the base one once its
                                                // research flag is 1. The same pattern applies to
                                                // 406, 421 and 431.
                                                soldierId = trainUnit(researched[5] == 1 ? 3 : 2);

                                                break;
                                            case 23:

                                                soldierId = trainUnit(4);

                                                break;
                                            case 24:

                                                soldierId = trainUnit(researched[3] == 1 ? 6 : 5);

                                                break;
                                            case 25:

                                                soldierId = trainUnit(7);

                                                break;
                                            case 48:

                                                soldierId = trainUnit(31);

                                                break;
                                            case 49:

                                                soldierId = trainUnit(researched[13] == 1 ? 33 : 32);

                                                break;
                                            case 53:

                                                soldierId = trainUnit(34);

                                                break;
                                            case 54:

                                                soldierId = trainUnit(researched[11] == 1 ? 36 : 35);

                                                break;
                                            case 55:

                                                soldierId = trainUnit(37);

                                                break;
                                        }

                                        if (soldierId > -1) {

                                            units[soldierId][15] = menuSlots[slot][0];
                                            squadSizes[menuSlots[slot][0]]++;
                                        }
                                    }
                                }
                            }

                        } else if (menuKind == 3) {

                            if (key != 32768 && key != 1) {

                                int id = slots[activeSlot][0];

                                // The choice applies only when fields 1 and 2 of the slot are
                                // equal and field 6 holds a valid choice. The option row is read
                                // from field 6 plus the cursor column.
                                if (slots[activeSlot][1] == slots[activeSlot][2] && slots[activeSlot][6] >= 0) {

                                    chooseSkill(units[id][14], abilities[slots[activeSlot][6 + actionState[0]]][0]);

                                    screenState = 0;
                                    menuSite = -1;
                                    actionStep = 0;
                                    menuBuilding = -1;
                                }

                                break;
                            }

                        } else {

                            if (menuKind == 4) {

                                if (key != 32768) {

                                    if (actionFlags[actionState[0]] == 0) {

                                        short px = units[slots[menuSlots[actionState[0]][0]][0]][1];
                                        short py = units[slots[menuSlots[actionState[0]][0]][0]][2];

                                        // the object map stores unit indices offset by 13000
                                        int kind = unitClass(units[tileCodes[cursorX][cursorY] - 13000][3]);

                                        orderUnit(1, tileCodes[cursorX][cursorY] - 13000, px, py);

                                        units[tileCodes[cursorX][cursorY] - 13000][15] = menuSlots[actionState[0]][0];
                                        squadSizes[menuSlots[actionState[0]][0]]++;

                                        selectionMode = 2 + kind;
                                    }

                                    screenState = 0;
                                    menuSite = -1;
                                    actionStep = 0;
                                    menuBuilding = -1;
                                    break;
                                }

                            } else if (menuKind == 5) {

                                if (key != 32768) {

                                    if (actionFlags[actionState[0]] == 0) {

                                        reviveHero(menuSlots[actionState[0]][0], menuBuilding);
                                        screenState = 0;
                                        menuSite = -1;
                                        actionStep = 0;
                                        menuBuilding = -1;
                                    }

                                    break;
                                }

                            } else if (menuKind != 7 || key != 32768) {

                                break;
                            }
                        }

                        screenState = 0;
                        menuBuilding = -1;
                        actionStep = 0;
                        menuSite = -1;
                        break;
                    }
                }

                break handled;

            } else if (actionState[1] == 1) {

                switch (actionState[0]) {

                    case 0:
                    case 1:
                    case 2:
                    case 3:

                        if (menuKind == 1) {

                            if (key != 32768) {

                                if (actionFlagsAlt[actionState[0]] != 0) break;

                                // The second row maps columns 0 to 3 onto trainable slots 5 to 8.
                                startConstruction(buildMenuType(actionState[0] + 5));
                            }

                            screenState = 0;
                            menuBuilding = -1;
                            actionStep = 0;
                            menuSite = -1;
                        }

                        break;
                }

                break handled;

            } else {

                // Any row other than 0, 1 or 2 ignores the key and leaves the menu as it is.
                if (actionState[1] != 2) break handled;

                if (key == 1) {

                    if (actionState[1] == 2) {

                        if (entryCount > 0) {

                            actionStep = 0;
                            actionState[1] = 0;
                        }

                        break handled;
                    }

                    if (actionState[1] == 0 && upgradeCount > 0) {

                        actionState[1] = 2;
                        actionStep = 0;
                    }

                    break handled;
                }

                if (key != 32768) {

                    short upgrade;

                    // Fields 25 to 28 of the building's type list its upgrades, one per column. A
                    // negative value means that column has none.
                    if (upgradeFlags[actionState[0]] == 0
                            && (upgrade = unitTypes[buildings[menuBuilding][3]][25 + actionState[0]]) >= 0) {

                        // The upgrade is marked researched and its price is taken from gold before
                        // its effects are applied.
                        researched[upgrade] = 1;
                        gold -= upgradeTypes[upgrade][9];

                        switch (upgrade) {
                            // These upgrades turn every building of type upgradeTypes[upgrade][4]
                            // into type upgradeTypes[upgrade][2], which standing ones build for 20
                            // steps (state 5, field 8).
                            case 0:
                            case 7:
                            case 15:

                                for (int i = 0; i < buildings.length; i++) {

                                    if (buildings[i] != null && buildings[i][3] == upgradeTypes[upgrade][4]) {

                                        buildings[i][3] = upgradeTypes[upgrade][2];
                                        buildings[i][8] = 20;
                                        if (buildings[i][0] > 0) buildings[i][0] = 5;
                                    }
                                }

                                break;
                            // These upgrades retype existing units in place, so units already on
                            // the map gain the upgrade too.
                            case 3:
                            case 5:
                            case 11:
                            case 13:

                                for (int i = 0; i < units.length; i++) {

                                    if (units[i] != null && units[i][3] == upgradeTypes[upgrade][4]) {

                                        units[i][3] = upgradeTypes[upgrade][2];
                                    }
                                }

                                break;
                        }
                    }
                }
            }

            // Closes the menu and clears both the selection and the target.
            screenState = 0;
            menuBuilding = -1;
            actionStep = 0;
            menuSite = -1;
        }

        // Also runs on paths that kept the menu open if menuState was already 0. gameState is left
        // alone while MainCanvas.phase is 6.
        if (screenState == 0) {

            if (MainCanvas.phase != 6) state = 0;

            popupOpen = 0;
        }
    }

    /**
     * Maps a menu slot from 1 to 8 onto a unit type for the player's team, or -1 for any other
     * slot. Team 1 types are mostly team 0 types plus 30. Only team 0's slot 1 has an upgraded
     * form, 26 instead of 17, chosen by researched[0].
     */
    static int buildMenuType(int slot) {

        if (playerTeam == 0) {

            switch (slot) {
                case 1:

                    if (researched[0] == 1) {

                        return 26;
                    }

                    return 17;

                case 2:
                    return 18;
                case 3:
                    return 20;
                case 4:
                    return 24;
                case 5:
                    return 19;
                case 6:
                    return 22;
                case 7:
                    return 23;
                case 8:
                    return 25;
            }

        } else {

            switch (slot) {
                case 1:
                    return 47;
                case 2:
                    return 48;
                case 3:
                    return 50;
                case 4:
                    return 54;
                case 5:
                    return 49;
                case 6:
                    return 52;
                case 7:
                    return 53;
                case 8:
                    return 55;
            }
        }

        return -1;
    }

    /**
     * Groups each unit type with its upgraded form and with the other team's counterpart under one
     * category number. Unknown types give -1.
     */
    private static int buildMenuIndex(int type) {

        switch (type) {
            case 17:
            case 26:
            case 47:

                return 0;

            case 18:
            case 48:

                return 1;

            case 19:
            case 49:

                return 4;

            case 20:
            case 50:

                return 2;

            case 21:
            case 22:
            case 51:
            case 52:

                return 5;

            case 23:
            case 53:

                return 6;

            case 24:
            case 54:

                return 3;

            case 25:
            case 55:

                return 7;
        }

        return -1;
    }

    /**
     * Spawns one unit of the given type from selectedBuilding. Returns the new unit index, or -1
     * when gold, supply or building capacity is short. Gold is taken only on success.
     */
    private static int trainUnit(int id) {

        int freeId = -1;

        if (gold < unitTypes[id][16]) return -1;
        if (foodUsed + unitTypes[id][15] > foodCap) return -1;

        if (menuBuilding >= 0) {

            short bx = buildings[menuBuilding][1];
            short by = buildings[menuBuilding][2];

            // Field 10 counts the units this building has produced. Their indices go in fields 11
            // to 19, so the building holds at most 9.
            if (buildings[menuBuilding][10] >= 9) return -1;

            // Scanning downward and overwriting freeId on each match leaves the lowest free index.
            // A slot is free when it is null or its field 0 is 0.
            for (int i = units.length - 1; i >= 0; i--) {

                if (units[i] == null || units[i][0] == 0) {

                    freeId = i;
                }
            }

            if (freeId >= 0) {

                units[freeId][1] = bx;
                // The unit appears one tile below the building's position.
                units[freeId][2] = (short) (by + 1);
                units[freeId][0] = 3;
                units[freeId][3] = (short) id;
                units[freeId][4] = (short) playerTeam;
                units[freeId][5] = unitTypes[id][1];
                units[freeId][6] = 0;

                units[freeId][7] = 0;
                units[freeId][8] = 0;
                units[freeId][9] = 0;
                units[freeId][10] = 0;
                units[freeId][11] = 0;
                units[freeId][12] = 0;
                units[freeId][13] = 0;

                units[freeId][14] = -1;

                findTarget(units[freeId][1], units[freeId][2], unitTypes[id][23], 10, units[freeId][4], 0, 4);

                // -1 means the unit belongs to no group yet. The group code in handleMenuKey sets
                // this field afterwards.
                units[freeId][15] = -1;

                gold -= unitTypes[id][16];

                units[freeId][19] = unitTypes[id][22];

                // While flags[5] is set, field 19 is forced to 1 instead of the type's default.
                if (hiddenToggles[5]) {

                    units[freeId][19] = 1;
                }

                buildings[menuBuilding][11 + buildings[menuBuilding][10]] = (short) freeId;

                buildings[menuBuilding][10]++;
            }

            return freeId;
        }

        return -1;
    }

    /**
     * Draws units, buildings and the entries of alerts onto the minimap. A point shows at 179
     * + cameraX + x / minimapScale, and the y position uses 260 + cameraY in the same way.
     * Example: x 40 with minimapScale 4 lands 10 pixels right of the origin.
     */
    private static void drawMinimapDots() {

        for (int i = 0; i < 100; i++) {

            if (units != null && units[i] != null && units[i][0] > 0) {

                int color = units[i][4] == 1 ? 0xff0000 : units[i][4] == 0 ? 0x0000ff : 0xdddddd;
                // Own-team objects always show. Others show only when the fog cell at their
                // position is 0.
                if (units[i][4] == playerTeam || fogMap[units[i][1]][units[i][2]] == 0)
                    drawColoredLine(MainCanvas.screenGraphics, color, 179 + minimapOffsetX + (units[i][1] / minimapScale), 260 + minimapOffsetY + (units[i][2] / minimapScale), 179 + minimapOffsetX + (units[i][1] / minimapScale), 260 + minimapOffsetY + (units[i][2] / minimapScale));
            }
        }

        for (int i = 0; i < 70; i++) {

            if (buildings[i] != null && buildings[i][0] > 0) {

                int color = buildings[i][4] == 1 ? 0xff0000 : buildings[i][4] == 0 ? 0x0000ff : 0xdddddd;
                if (buildings[i][4] == playerTeam || fogMap[buildings[i][1]][buildings[i][2]] == 0)
                    fillColoredRect(MainCanvas.screenGraphics, color, 179 + minimapOffsetX + (buildings[i][1] / minimapScale), 260 + minimapOffsetY + (buildings[i][2] / minimapScale), 2, 2);
            }
        }

        for (int i = 0; i < alerts.length; i++) {

            if (alerts[i][0] >= 0) {

                if (fogMap[alerts[i][1]][alerts[i][2]] == 0) {

                    // Green cycles from 100 to 190 with selectionMode, so these marks pulse between red
                    // and orange. Example: selectionMode 23 gives green 130 and color 0xff8200.
                    int green = 100;

                    green += ((tickCount % 10) * 10);

                    int color = 0xff0000 | (green << 8) | 0x00;
                    // The -1 offsets centre the 3x3 square on the point.
                    fillColoredRect(MainCanvas.screenGraphics, color, 179 + (alerts[i][1] / minimapScale) - 1 + minimapOffsetX, 260 + minimapOffsetY + (alerts[i][2] / minimapScale) - 1, 3, 3);
                }
            }
        }
    }



    static void orderUnit(int orderKind, int unit, int tileX, int tileY) {
        if (getUnitValue(unit, 18) != 1) {
            if (units[unit][19] == 0) {
                int dist = distance(units[unit][1], units[unit][2], tileX, tileY);
                int attackRange = getUnitValue(unit, 19);
                units[unit][20] = 0;
                // Targets are rechosen only when none is held or the order is explicit. Slots
                // 17/18 (move goal) and 8/9 are cleared first.
                if (units[unit][9] <= 0 || orderKind == 1) {
                    units[unit][17] = -1;
                    units[unit][18] = -1;
                    units[unit][8] = 0;
                    units[unit][9] = 0;
                    if (tileCodes[tileX][tileY] >= 13000) {
                        // Only units of another team below 3 become the target. The tile code
                        // itself is stored in slot 9.
                        if (units[tileCodes[tileX][tileY] - 13000][4] != units[unit][4] && units[tileCodes[tileX][tileY] - 13000][4] < 3 && 0 <= dist) {
                            units[unit][9] = tileCodes[tileX][tileY];
                        }
                    } else if (tileCodes[tileX][tileY] >= 11000 && tileCodes[tileX][tileY] < 12000) {
                        if (buildings[tileCodes[tileX][tileY] - 11000][4] == units[unit][4] || buildings[tileCodes[tileX][tileY] - 11000][4] >= 3 || 0 > dist) {
                            // A team-3 building more than one tile away sends the unit to a free
                            // spot beside it. findFreeSpot reports that spot through
                            // targetX/targetY, and a negative targetX means none was found.
                            if (buildings[tileCodes[tileX][tileY] - 11000][4] == 3 && dist > 1) {
                                findTarget(tileX, tileY, 5, 0, 0, 0, 4);
                                if (targetX >= 0) {
                                    units[unit][17] = targetX;
                                    units[unit][18] = targetY;
                                    units[unit][21] = 1;
                                }
                            }
                        } else if (buildings[tileCodes[tileX][tileY] - 11000][3] != 0) {
                            units[unit][9] = tileCodes[tileX][tileY];
                        }
                    } else if (tileCodes[tileX][tileY] >= 12000 && tileCodes[tileX][tileY] < 13000 && structures[tileCodes[tileX][tileY] - 12000][11] > 0) {
                        if (0 <= dist && structures[tileCodes[tileX][tileY] - 12000][10] != units[unit][4]) {
                            units[unit][9] = tileCodes[tileX][tileY];
                        }
                    }
                }
                // An attack (slot 8) starts only on an explicit order (orderKind == 1), with the tile
                // within range attackRange, and only when the tile is already the chosen target.
                if (attackRange >= dist && tileCodes[tileX][tileY] > 0 && orderKind == 1) {
                    if (0 <= dist && units[unit][9] == tileCodes[tileX][tileY]) {
                        units[unit][8] = tileCodes[tileX][tileY];
                    }
                } else if ((mission != 10 || armedAbility != -1) && mission == 10 || tileX < 0 || tileY < 0) {
                } else {
                    findTarget(tileX, tileY, 5, 0, 0, 0, 4);
                    units[unit][17] = targetX;
                    units[unit][18] = targetY;
                    units[unit][21] = 1;
                }
                updateUnit(unit);
            }
        }
    }

    private static int findNearestHeadquarters(int tileX, int tileY) {
        int index = -1;
        int minDist = 1000;
        for (int idx = 0; idx < buildings.length; idx++) {
            // Only live buildings of type 16 or 46 on playerTeam count. Returns -1 if none is
            // closer than 1000.
            if (buildings[idx] != null && buildings[idx][0] != 0 && (buildings[idx][3] == 16 || buildings[idx][3] == 46) && buildings[idx][4] == playerTeam) {
                int dist = distance(tileX, tileY, buildings[idx][1], buildings[idx][2]);
                if (dist < minDist) {
                    minDist = dist;
                    index = idx;
                }
            }
        }
        return index;
    }

    private static void startConstruction(int type) {
        // The cost is unitTypes[type][16]. It is taken before the target slot is checked.
        if (gold >= unitTypes[type][16]) {
            gold -= unitTypes[type][16];
            if (menuSite >= 0) {
                buildings[menuSite][0] = 5;
                buildings[menuSite][3] = (short) type;
                buildings[menuSite][4] = (short) playerTeam;
                buildings[menuSite][8] = unitTypes[type][1];
                buildings[menuSite][5] = 0;
                buildings[menuSite][6] = 1;
                buildings[menuSite][10] = 0;
                buildsStarted++;
                // With hiddenToggles[5], the value goes to slot 5 and slot 8 is zeroed.
                if (hiddenToggles[5]) {
                    buildings[menuSite][8] = 0;
                    buildings[menuSite][5] = unitTypes[type][1];
                }
                // Redraws tiles from x-1..x+2 and y-2..y+2 around the building.
                for (int dx = -1; dx < 3; dx++) {
                    for (int dy = -2; dy < 3; dy++) {
                        MainCanvas.drawTileAt(tileIds, tileFlips, tileSprite, buildings[menuSite][1] + dx, buildings[menuSite][2] + dy);
                    }
                }
            }
            return;
        }
        showMessage(4, 0);
    }

    static int getSelectionMatch(int slot) {
        switch (selectionMode) {
            case 0:
                // Slot 14 is checked before slot 15, so a unit matching both returns 1.
                if (units[slot][14] == activeSlot) {
                    return 1;
                }
                if (units[slot][15] == activeSlot) {
                    return 2;
                }
                break;
            case 1:
                if (units[slot][14] == activeSlot) {
                    return 1;
                }
                break;
            case 2:
                if (units[slot][15] == activeSlot) {
                    // Team 1 types are the team-0 types plus 30.
                    if (playerTeam == 0) {
                        if (units[slot][3] == 1) {
                            return 1;
                        }
                    } else if (playerTeam == 1 && units[slot][3] == 31) {
                        return 1;
                    }
                }
                break;
            case 3:
                if (units[slot][15] == activeSlot) {
                    if (playerTeam == 0) {
                        if (units[slot][3] == 2 || units[slot][3] == 3) {
                            return 1;
                        }
                    } else if (playerTeam == 1 && (units[slot][3] == 32 || units[slot][3] == 33)) {
                        return 1;
                    }
                }
                break;
            case 4:
                if (units[slot][15] == activeSlot) {
                    if (playerTeam == 0) {
                        if (units[slot][3] == 4) {
                            return 1;
                        }
                    } else if (playerTeam == 1 && units[slot][3] == 34) {
                        return 1;
                    }
                }
                break;
            case 5:
                if (units[slot][15] == activeSlot) {
                    if (playerTeam == 0) {
                        if (units[slot][3] == 5 || units[slot][3] == 6) {
                            return 1;
                        }
                    } else if (playerTeam == 1 && (units[slot][3] == 35 || units[slot][3] == 36)) {
                        return 1;
                    }
                }
                break;
            case 6:
                if (units[slot][15] == activeSlot) {
                    if (playerTeam == 0) {
                        if (units[slot][3] == 7) {
                            return 1;
                        }
                    } else if (playerTeam == 1 && units[slot][3] == 37) {
                        return 1;
                    }
                }
                break;
            case 7:
                if (slot == selectedUnit) {
                    return 1;
                }
                break;
        }
        return 0;
    }

    private static void drawStructureCursor(int index) {
        int tilesWide = 0;
        int tilesHigh = 0;
        short tileX = structures[index][1];
        short tileY = structures[index][2];
        // Width and height in tiles come from scanning right and down from the top-left cell while
        // cells still carry this building's code.
        for (int x = tileX; x < mapWidth && tileCodes[x][tileY] == index + 12000; x++) {
            tilesWide++;
        }
        for (int y = tileY; y < mapHeight && tileCodes[tileX][y] == index + 12000; y++) {
            tilesHigh++;
        }
        // Corner pieces use animations 10 to 13. The right and bottom ones are offset by the full
        // width and height.
        iconSprites.paintAnim(MainCanvas.screenGraphics, 10, tickCount % 8, (tileX * 32) - cameraX, (tileY * 32) - cameraY, 0, 0, 0);
        iconSprites.paintAnim(MainCanvas.screenGraphics, 11, tickCount % 8, ((tileX * 32) - cameraX) + (tilesWide * 32), (tileY * 32) - cameraY, 0, 0, 0);
        iconSprites.paintAnim(MainCanvas.screenGraphics, 12, tickCount % 8, (tileX * 32) - cameraX, ((tileY * 32) - cameraY) + (tilesHigh * 32), 0, 0, 0);
        iconSprites.paintAnim(MainCanvas.screenGraphics, 13, tickCount % 8, ((tileX * 32) - cameraX) + (tilesWide * 32), ((tileY * 32) - cameraY) + (tilesHigh * 32), 0, 0, 0);
        // A 20 px bar centred on the building. Two tiles (64 px) start it 22 px in.
        int barX = (tileX * 32) + ((tilesWide * 32) / 2) - 10;
        int barY = (tileY * 32) + 5;
        // Fill length is slot 11 over slot 8, scaled to 20 px. Example: 15 of 30 gives 10 px.
        int fillWidth = (structures[index][11] * 20) / structures[index][8];
        fillColoredRect(MainCanvas.screenGraphics, 8947848, barX - cameraX, barY - cameraY, 20, 4);
        fillColoredRect(MainCanvas.screenGraphics, 65280, barX - cameraX, barY - cameraY, fillWidth, 4);
        drawColoredRect(MainCanvas.screenGraphics, 0, barX - cameraX, barY - cameraY, 20, 4);
    }

    static int addPopup(int x, int y, int width, int height, int textSlot, int textEntry, int middleCorner) {
        for (int popup = 0; popup < popups.length; popup++) {
            if (popups[popup][2] == 0) {
                // Corner of the box that points at (x, y), chosen by screen quadrant
                int corner = 0;
                // Splits the 240x320 screen at x 120 and y 160.
                if (x < 120) {
                    if (y < 160) {
                        corner = 0;
                    } else {
                        corner = 2;
                    }
                } else if (y < 160) {
                    corner = 1;
                } else {
                    corner = 3;
                }
                // Within 10 px of the middle row the caller's corner middleCorner is used instead.
                if (y < 170 && y > 150) {
                    corner = middleCorner;
                }
                popups[popup][0] = (short) x;
                popups[popup][1] = (short) y;
                // Slot 2 doubles as the in-use flag, so a stored width of 0 frees the slot. The 5
                // added keeps a used slot non-zero.
                popups[popup][2] = (short) (width + 5);
                popups[popup][3] = (short) height;
                popups[popup][4] = (short) textEntry;
                popups[popup][5] = (short) textSlot;
                popups[popup][6] = (short) corner;
                return popup;
            }
        }
        // Every slot is taken.
        return -1;
    }

    static int updatePopup(int popup, int lastPopup) {
        int boxDx = 0;
        int boxDy = 0;
        int tailFrame = 0;
        if (popups[popup][2] <= 0) {
            return 0;
        }
        // Set by the press that followed fully shown text; this call closes the popup. The saved
        // state is restored only when popup >= lastPopup.
        if (dismissPending) {
            dismissPending = false;
            textComplete = false;
            popups[popup][2] = 0;
            actionStep = -1;
            textPage = 0;
            if (popup >= lastPopup) {
                state = stateBeforePopup;
            }
            popupOpen = 0;
            return 1;
        }
        // Saves the running state once, so popups opened in a row do not overwrite it with 6.
        if (state != 6) {
            stateBeforePopup = state;
            state = 6;
        }
        popupOpen = 1;
        textComplete = true;
        short width = popups[popup][2];
        short height = popups[popup][3];
        short anchorX = popups[popup][0];
        short anchorY = popups[popup][1];
        short corner = popups[popup][6];
        if (corner == 0) {
            tailFrame = 137;
            boxDx = -2;
            boxDy = 9;
        } else if (corner == 1) {
            tailFrame = 139;
            boxDx = -width + 2;
            boxDy = 9;
        } else if (corner == 2) {
            tailFrame = 136;
            boxDx = -2;
            boxDy = -height - 9;
        } else if (corner == 3) {
            tailFrame = 138;
            boxDx = -width + 2;
            boxDy = -height - 9;
        }
        if (anchorX + boxDx + 2 <= 0) {
            // Pulls a box that runs off the left edge back so its left side sits at x 8. Example:
            // anchorX 5, boxDx -50 gives boxDx 3.
            boxDx -= (anchorX + boxDx + 2) - 10;
        }
        if ((corner == 2 || corner == 0) && width + anchorX > 240) {
            // For right-extending corners, puts the box's right edge at x 228. Example: anchorX 200, width
            // 80 gives a left side of 148.
            boxDx -= ((width + anchorX) - 240) + 10;
        }
        actionStep++;
        setClipRect(MainCanvas.screenGraphics, 0, 0, 240, 320);
        MainCanvas.screenGraphics.setColor(0);
        MainCanvas.screenGraphics.fillRoundRect((anchorX + boxDx) + 2, (anchorY + boxDy) + 2, width, height, 6, 6);
        MainCanvas.screenGraphics.setColor(16777079);
        MainCanvas.screenGraphics.fillRoundRect((anchorX + boxDx), (anchorY + boxDy), width, height, 6, 6);
        MainCanvas.screenGraphics.setColor(16755217);
        MainCanvas.screenGraphics.drawRoundRect((anchorX + boxDx), (anchorY + boxDy), width, height, 6, 6);
        textComplete = MainCanvas.drawLaidOutText(MainCanvas.screenGraphics, fonts, hudSprite, popups[popup][5], popups[popup][4], 1, anchorX + boxDx + 5, (anchorY + boxDy) + 5, (width - 10) - 5, height - 10, textPage, 4);
        iconSprites.paint(MainCanvas.screenGraphics, tailFrame, anchorX, anchorY, 0, 0, 0);
        if (actionStep % 8 < 4) {
            if (textComplete) {
                iconSprites.paint(MainCanvas.screenGraphics, 141, (anchorX + boxDx) + width - 9, (anchorY + boxDy) + height - 12, 0, 0, 1);
            } else {
                iconSprites.paint(MainCanvas.screenGraphics, 140, (anchorX + boxDx) + width - 8, (anchorY + boxDy) + height - 17, 0, 0, 1);
            }
        }
        // A key release counts only after more than 5 frames of this popup. A press while text
        // remains advances the page. Once all text is shown, the next call closes the popup.
        if ((MainCanvas.keyState != 0 || (MainCanvas.keysReleased != 0 && actionStep > 5) || MainCanvas.consumePointerIn(0, 0, 240, 320)) && ((MainCanvas.keysPressed & 16416) != 0 || MainCanvas.isClickedIn(0, 0, 240, 320))) {
            if (textComplete) {
                dismissPending = true;
                actionStep = -1;
            } else {
                textPage++;
            }
            // -16417 is ~16416, so the handled bits are removed from every key set. Other handlers
            // then do not see the same press this frame.
            MainCanvas.keysPressed &= -16417;
            MainCanvas.keysReleased &= -16417;
            MainCanvas.keysHeld &= -16417;
            MainCanvas.keyState &= -16417;
        }
        return 1;
    }

    private static void updateDialog() {
        if (state != 4 && cameraX2 == 0 && state != 1) {
            int dialog = 0;
            while (true) {
                if (dialog >= dialogs.length) {
                    break;
                } else if (dialogs[dialog][3] <= 0 && dialogs[dialog][3] != -1) {
                    dialog++;
                } else {
                    if (dismissPending && dialogs[dialog][3] == -1) {
                        dismissPending = false;
                        dialogs[dialog][3] = 0;
                        dialogY = 303;
                        return;
                    }
                    boolean finished = false;
                    int markX = dialogs[dialog][0] - cameraX;
                    int markY = dialogs[dialog][1] - cameraY;
                    actionStep++;
                    // Slides the panel toward y 260 by a third of the gap, truncated. From 303 it
                    // goes 289, 280, 274, and stops once the gap is under 3.
                    dialogY += (260 - dialogY) / 3;
                    setClipRect(MainCanvas.screenGraphics, 0, 0, 240, 320);
                    fillColoredRect(MainCanvas.screenGraphics, 0, 0, dialogY, 175, 36);
                    if (MainCanvas.drawLaidOutText(MainCanvas.screenGraphics, fonts, hudSprite, 7, dialogs[dialog][2], 0, 6, dialogY + 6, 163, 30, textPage, 4)) {
                        finished = true;
                    }
                    hudSprite.paint(MainCanvas.screenGraphics, 30, 0, dialogY, 0, 0, 0);
                    bullets[10].paintAnim(MainCanvas.screenGraphics, 0, actionStep % 4, markX, markY, 0, 0, 0);
                    iconSprites.paint(MainCanvas.screenGraphics, 59, dialogY + 220, 291, 0, 0, 0);
                    if (actionStep > 8) {
                        iconSprites.paintAnim(MainCanvas.screenGraphics, 22, actionStep % iconSprites.animFrameCounts[22], 69, dialogY - 22, 0, 0, 0);
                    } else {
                        iconSprites.paint(MainCanvas.screenGraphics, 91, 69, dialogY - 22, 0, 0, 0);
                    }
                    // Only -1 dialogs wait for input; the others are drawn and left open.
                    if (dialogs[dialog][3] == -1) {
                        state = 2;
                        if ((MainCanvas.keyState != 0 || MainCanvas.keysReleased != 0 || MainCanvas.consumePointerIn(0, 0, 240, 320)) && ((MainCanvas.keysReleased & 16416) != 0 || MainCanvas.isClickedIn(0, 0, 240, 320))) {
                            System.out.println("Dialog Management");
                            if (finished) {
                                state = 0;
                                dialogs[dialog][3] = 0;
                                dialogY = 303;
                                textPage = 0;
                                lastTouch = -1;
                                actionStep = 0;
                                return;
                            }
                            textPage++;
                        }
                    }
                    return;
                }
            }
        }
    }

    // Maps the offset between two points to one of 16 directions
    private static int getDirection(int fromX, int fromY, int toX, int toY) {
        int dir = 0;
        int dx = toX - fromX;
        int dy = toY - fromY;
        if (dx == 0) {
            if (dy > 0) {
                dir = 12;
            } else if (dy < 0) {
                dir = 4;
            }
        }
        if (dy == 0) {
            if (dx > 0) {
                dir = 8;
            } else if (dx < 0) {
                dir = 0;
            }
        }
        if (!(dx == 0 || dy == 0)) {
            // Integer division truncates, so 0 means |dy| < |dx|. Example: dx 3, dy 5 gives 1,
            // which maps to 10.
            int slope = dy / dx;
            if (slope == 0) {
                if (dx > 0) {
                    dir = 7;
                } else {
                    dir = 15;
                }
            }
            if (slope == 1) {
                if (dx > 0) {
                    dir = 10;
                } else {
                    dir = 2;
                }
            }
            if (slope == -1) {
                if (dx > 0) {
                    dir = 6;
                } else {
                    dir = 14;
                }
            }
            if (slope > 1) {
                if (dx > 0) {
                    dir = 11;
                } else {
                    dir = 3;
                }
            }
            if (slope < -1) {
                if (dx > 0) {
                    dir = 5;
                } else {
                    dir = 13;
                }
            }
            // Decides the final value when |dy| < |dx|: 7 or 15 if the signs differ, 9 or 1 if
            // they match. Equal points return 0.
            if (slope == 0) {
                if (dx * dy < 0) {
                    if (dx > 0) {
                        dir = 7;
                    } else {
                        dir = 15;
                    }
                } else if (dx > 0) {
                    dir = 9;
                } else {
                    dir = 1;
                }
            }
        }
        return dir;
    }

    private static void drawTimer() {
        if (bandHeight > 0) {
            return;
        }
        // Seconds shown are timeLeft / MainCanvas.ticksPerSecond minus 1, floored at 0. Example: 1830
        // with 15 gives 121, shown as "2:01".
        int totalSeconds = (timeLeft / MainCanvas.ticksPerSecond) - 1;
        if (totalSeconds < 0) {
            totalSeconds = 0;
        }
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        iconSprites.paint(MainCanvas.screenGraphics, 54, 200, 5, 0, 0, 0);
        if (seconds > 9) {
            // Anchor 8 is Graphics.RIGHT, so the text ends at x 235.
            fonts[0].drawString(MainCanvas.screenGraphics, "" + minutes + ":" + seconds, 235, 5, 8);
        } else {
            fonts[0].drawString(MainCanvas.screenGraphics, "" + minutes + ":0" + seconds, 235, 5, 8);
        }
        // Counts down only in state 0 when timerOn is 1.
        if (state == 0 && timeLeft > 0 && timerOn == 1) {
            timeLeft--;
        }
    }




	// Ids: 13000+ are units, 11000..11999 buildings, 12000..12999 structures.
	static void applyDamage(int attacker, int target) {
		int targetKind = 0;
		int attackerIndex = 0;
		int targetIndex = 0;
		short attackerType = 0;
		short attackerSlot = -1;
		int attackerIsUnit = 0;
		quietChecks = 0;
		if (attacker >= 13000) {
			attackerIndex = attacker - 13000;
			if (units[attackerIndex] == null) {
				return;
			}
			attackerType = units[attackerIndex][3];
			attackerSlot = units[attackerIndex][14];
			attackerIsUnit = 1;
		} else if (attacker >= 11000 && attacker < 12000) {
			attackerIndex = attacker - 11000;
			if (buildings[attackerIndex] == null) {
				return;
			}
			attackerType = buildings[attackerIndex][3];
		}
		if (target >= 13000) {
			targetIndex = target - 13000;
			if (units[targetIndex] == null) {
				return;
			}
			targetKind = 0;
		} else if (target >= 11000 && target < 12000) {
			targetIndex = target - 11000;
			if (buildings[targetIndex] == null) {
				return;
			}
			targetKind = 1;
		} else if (target < 13000 && target >= 12000) {
			targetIndex = target - 12000;
			targetKind = 2;
		}
		if (targetKind == 0) {
			if (units[targetIndex][4] == playerTeam) {
				alertAttack(target);
			} else if (units[targetIndex][9] <= 0) {
				units[targetIndex][9] = (short) attacker;
			}
			// A unit whose status 14 is positive ignores the hit entirely.
			if (getUnitValue(targetIndex, 14) <= 0) {
				int damage = unitTypes[attackerType][7 + unitClass(units[targetIndex][3])];
				if (attackerSlot >= 0 && slots[attackerSlot][0] >= 0) {
					// The assignment inside the expression adds the slot's per-class bonus, times
					// the slot level, to damage before progress is scaled. Progress is damage
					// times target column 16 over target max HP; for example, 20 * 50 / 100 gives
					// 10.
					int progress = (damage += unitStats[attackerSlot][1 + unitClass(units[targetIndex][3])] * slots[attackerSlot][3]) * unitTypes[units[targetIndex][3]][16] / unitTypes[units[targetIndex][3]][1];
					setSlotProgress(attackerSlot, slots[attackerSlot][4] + progress);
				}
				if (units[attackerIndex] != null) {
					damage += getUnitValue(attackerIndex, 29);
				}
				if (attacker >= 13000 && units[attackerIndex][14] == -1 && (unitClass(units[attackerIndex][3]) == 0 || unitClass(units[attackerIndex][3]) == 2)
						&& (units[attackerIndex][4] == 0 && researched[2] == 1 || units[attackerIndex][4] == 1 && researched[10] == 1)) {
					// Multiplies by 1.5 with integer truncation, so 10 becomes 15 and 7 becomes
					// 10. Only slotless class 0 or 2 attackers get this, through research flag 2
					// for team 0 or flag 10 for team 1.
					damage = damage * 3 >> 1;
				}
				if (targetKind == 0 && units[targetIndex][14] == -1 && (unitClass(units[targetIndex][3]) == 0 || unitClass(units[targetIndex][3]) == 2)
						&& (units[targetIndex][4] == 0 && researched[1] == 1 || units[targetIndex][4] == 1 && researched[9] == 1)) {
					// Team 1's research flags sit 8 above team 0's. This halving and the one below
					// apply to disjoint classes, so a unit is halved at most once.
					damage >>= 1;
				}
				if (targetKind == 0 && units[targetIndex][14] == -1 && unitClass(units[targetIndex][3]) == 1
						&& (units[targetIndex][4] == 0 && researched[4] == 1 || units[targetIndex][4] == 1 && researched[12] == 1)) {
					damage >>= 1;
				}
				int dealt;
				// Armor stat 28 removes a percentage of the hit, and stat 31 reflects a percentage
				// of what gets through. For example, damage 40 with 25 armor deals 30, and 10
				// reflect returns 3. Reflection is computed before the debug zeroing below, so the
				// attacker still takes it.
				int reflected = (dealt = damage - damage * getUnitValue(targetIndex, 28) / 100) * getUnitValue(targetIndex, 31) / 100;
				// With debug flag 1 set, the player's units take no damage.
				if (hiddenToggles[1] && units[targetIndex][4] == playerTeam) {
					dealt = 0;
				}
				units[targetIndex][5] -= dealt;
				if (attacker >= 13000 && unitTypes[units[targetIndex][3]][14] == 1 && getUnitValue(attackerIndex, 13) > 0) {
					units[targetIndex][24] += getUnitValue(attackerIndex, 13);
				}
				if (attacker >= 13000) {
					int leech = getUnitValue(attackerIndex, 30);
					// Leech heals the attacker by a percentage of the damage dealt, and reflection
					// is then subtracted. For example, leech 20 on 30 dealt gives +6, minus 3
					// reflected, for +3 net.
					units[attackerIndex][5] += leech * dealt / 100 - reflected;
					int bonusHp = 0;
					if (units[attackerIndex][14] >= 0) {
						bonusHp = 0 + unitStats[units[attackerIndex][14]][7] * slots[units[attackerIndex][14]][3];
					}
					// HP is capped at the type's base maximum plus the slot's column 7 bonus times
					// the slot level.
					if (units[attackerIndex][5] > unitTypes[units[attackerIndex][3]][1] + bonusHp) {
						units[attackerIndex][5] = (short) (unitTypes[units[attackerIndex][3]][1] + bonusHp);
					}
					// The attacker can die from reflection alone. No killer is credited in that
					// case.
					if (units[attackerIndex][5] <= 0 && units[attackerIndex][0] > 0) {
						killUnit(attackerIndex, -1);
					}
				}
				// The low-health cue fires below a third of the maximum, using integer division. A
				// maximum of 90 cues below 30.
				if (units[targetIndex][14] >= 0 && units[targetIndex][4] == playerTeam) {
					int maxHp = unitTypes[units[targetIndex][3]][1] + unitStats[units[targetIndex][14]][7] * slots[units[targetIndex][14]][3];
					if (units[targetIndex][5] < maxHp / 3) {
						showMessage(10, units[targetIndex][14]);
					}
				}
				// The state check stops a unit that is already dead from being killed again.
				if (units[targetIndex][5] <= 0 && units[targetIndex][0] > 0) {
					if (targetIndex == followedUnit) {
						followedUnit = -1;
					}
					// Only unit attackers are credited with the kill.
					if (attackerIsUnit != 0) {
						killUnit(targetIndex, attacker);
						return;
					}
					killUnit(targetIndex, -1);
					return;
				}
			}
		} else if (targetKind == 1) {
			if (buildings[targetIndex][4] == playerTeam) {
				alertAttack(target);
			}
			// The damage frame is 15 plus HP in tenths of max, which gives 15 to 25 for HP between
			// 0 and max. For example, 45 of 100 gives 19. The 4x5 tile block around the building
			// is redrawn only when this value changes.
			int oldFrame = 15 + buildings[targetIndex][5] * 10 / unitTypes[buildings[targetIndex][3]][1];
			int damage = unitTypes[attackerType][12];
			if (attackerSlot >= 0) {
				damage += unitStats[attackerSlot][6] * slots[attackerSlot][3];
			}
			buildings[targetIndex][5] -= damage;
			for (int n = 0; n < objectives.length; n++) {
				// An objective counts only while column 12 is 0 or still greater than column 13.
				if (objectives[n][3] == 12 && (objectives[n][12] == 0 || objectives[n][12] > objectives[n][13])
						&& tileCodes[objectives[n][1]][objectives[n][2]] == targetIndex + 11000 && (objectives[n][8] == -1 || objectives[n][8] < buildings[targetIndex][5])) {
					objectives[n][8]++;
				}
			}
			if (buildings[targetIndex][4] == playerTeam && buildings[targetIndex][3] == 16) {
				showMessage(5, 0);
			} else if (buildings[targetIndex][4] == playerTeam && buildings[targetIndex][3] == 46) {
				showMessage(6, 0);
			}
			int newFrame = 15 + buildings[targetIndex][5] * 10 / unitTypes[buildings[targetIndex][3]][1];
			if (newFrame != oldFrame) {
				for (int dx = -1; dx < 3; dx++) {
					for (int dy = -2; dy < 3; dy++) {
						MainCanvas.drawTileAt(tileIds, tileFlips, tileSprite, buildings[targetIndex][1] + dx, buildings[targetIndex][2] + dy);
					}
				}
			}
			if (buildings[targetIndex][5] <= 0 && buildings[targetIndex][0] > 0) {
				destroyBuilding(targetIndex);
				return;
			}
		} else if (targetKind == 2 && structures[targetIndex][11] > 0) {
			if (structures[targetIndex][10] == playerTeam) {
				alertAttack(target);
			}
			int damage = unitTypes[attackerType][12];
			if (attackerSlot >= 0) {
				damage += unitStats[attackerSlot][6] * slots[attackerSlot][3];
			}
			structures[targetIndex][11] -= damage;
			for (int n = 0; n < objectives.length; n++) {
				if (objectives[n][3] == 12 && (objectives[n][12] == 0 || objectives[n][12] > objectives[n][13])
						&& tileCodes[objectives[n][1]][objectives[n][2]] == targetIndex + 12000 && (objectives[n][5] == -1 || objectives[n][8] < structures[targetIndex][11])) {
					objectives[n][8]++;
				}
			}
			if (structures[targetIndex][11] <= 0) {
				for (int n = 0; n < objectives.length; n++) {
					// Type-2 objectives with column 5 set to -3 count destroyed structures, up to
					// the target in column 7.
					if (objectives[n][3] == 2 && (objectives[n][12] == 0 || objectives[n][12] > objectives[n][13]) && objectives[n][5] == -3
							&& tileCodes[objectives[n][1]][objectives[n][2]] == targetIndex + 12000 && objectives[n][8] < objectives[n][7]) {
						objectives[n][8]++;
					}
				}
				units[attackerIndex][9] = 0;
				units[attackerIndex][8] = 0;
				units[attackerIndex][7] = 0;
				// State 0 marks the footprint as already cleared, so this block runs only once per
				// structure.
				if (structures[targetIndex][0] > 0) {
					// Clear the structure's footprint back to the underlying map tiles
					for (int x = structures[targetIndex][1]; x < structures[targetIndex][1] + structures[targetIndex][6]; x++) {
						for (int y = structures[targetIndex][2]; y < structures[targetIndex][2] + structures[targetIndex][7]; y++) {
							// Tiles are 32 pixels, so the particle is placed at the tile's pixel
							// corner.
							spawnParticle(2, 16, x * 32, y * 32, 4, 0);
							if (tileIds[x][y] != -1) {
								// Tile ids are signed bytes, so any negative id other than -1 is
								// shifted by 256 to reach the upper half of tileValues; for
								// example -56 reads entry 200. An id of -1 means no tile and
								// leaves the cell at 0.
								if (tileIds[x][y] >= 0) {
									tileCodes[x][y] = tileTerrain[tileIds[x][y]];
								} else {
									tileCodes[x][y] = tileTerrain[tileIds[x][y] + 256];
								}
							} else {
								tileCodes[x][y] = 0;
							}
						}
					}
					// The redraw area extends past the footprint on every side and can fall off
					// the map, hence the bounds check.
					for (int x = structures[targetIndex][1] - 1; x < structures[targetIndex][1] + structures[targetIndex][6] + 2; x++) {
						for (int y = structures[targetIndex][2] - 1; y < structures[targetIndex][2] + structures[targetIndex][7] + 2; y++) {
							if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
								MainCanvas.drawTileAt(tileIds, tileFlips, tileSprite, x, y);
							}
						}
					}
					structures[targetIndex][0] = 0;
				}
				// Units whose order fields still point at the destroyed structure are cleared so
				// they do not act on it.
				for (int u = 0; u < units.length; u++) {
					if (units[u] != null) {
						if (units[u][8] == targetIndex + 12000) {
							units[u][8] = 0;
							units[u][7] = 0;
						}
						if (units[u][9] == targetIndex + 12000) {
							units[u][9] = 0;
						}
					}
				}
			}
		}
	}

	// Damage dealt by a unit type directly, without an attacking instance.
	static void applyTypeDamage(int unitType, int target) {
		int targetKind = 0;
		int targetIndex = 0;
		quietChecks = 0;
		if (target >= 13000) {
			targetIndex = target - 13000;
			targetKind = 0;
		} else if (target >= 11000 && target < 12000) {
			targetIndex = target - 11000;
			targetKind = 1;
		} else if (target < 13000 && target >= 12000) {
			targetIndex = target - 12000;
			targetKind = 2;
		}
		if (targetKind == 0) {
			if (units[targetIndex][4] == playerTeam) {
				alertAttack(target);
			}
			if (getUnitValue(targetIndex, 14) <= 0) {
				int damage = unitTypes[unitType][7 + unitClass(units[targetIndex][3])];
				if (targetKind == 0 && units[targetIndex][14] == -1 && (unitClass(units[targetIndex][3]) == 0 || unitClass(units[targetIndex][3]) == 2)
						&& (units[targetIndex][4] == 0 && researched[1] == 1 || units[targetIndex][4] == 1 && researched[9] == 1)) {
					damage >>= 1;
				}
				if (targetKind == 0 && units[targetIndex][14] == -1 && unitClass(units[targetIndex][3]) == 1
						&& (units[targetIndex][4] == 0 && researched[4] == 1 || units[targetIndex][4] == 1 && researched[12] == 1)) {
					damage >>= 1;
				}
				int dealt = damage - damage * getUnitValue(targetIndex, 28) / 100;
				units[targetIndex][5] -= dealt;
				if (units[targetIndex][14] >= 0 && units[targetIndex][4] == playerTeam) {
					int maxHp = unitTypes[units[targetIndex][3]][1] + unitStats[units[targetIndex][14]][7] * slots[units[targetIndex][14]][3];
					if (units[targetIndex][5] < maxHp / 3) {
						showMessage(10, units[targetIndex][14]);
					}
				}
				if (units[targetIndex][5] <= 0 && units[targetIndex][0] > 0) {
					if (targetIndex == followedUnit) {
						followedUnit = -1;
					}
					killUnit(targetIndex, -1);
					return;
				}
			}
		} else if (targetKind == 1) {
			if (buildings[targetIndex][4] == playerTeam) {
				alertAttack(target);
			}
			int oldFrame = 15 + buildings[targetIndex][5] * 10 / unitTypes[buildings[targetIndex][3]][1];
			// Buildings and structures take the type's column 12 damage with no slot bonus.
			short damage = unitTypes[unitType][12];
			buildings[targetIndex][5] -= damage;
			for (int n = 0; n < objectives.length; n++) {
				if (objectives[n][3] == 12 && (objectives[n][12] == 0 || objectives[n][12] > objectives[n][13])
						&& tileCodes[objectives[n][1]][objectives[n][2]] == targetIndex + 11000 && (objectives[n][8] == -1 || objectives[n][8] < buildings[targetIndex][5])) {
					objectives[n][8]++;
				}
			}
			if (buildings[targetIndex][4] == playerTeam && buildings[targetIndex][3] == 16) {
				showMessage(5, 0);
			} else if (buildings[targetIndex][4] == playerTeam && buildings[targetIndex][3] == 46) {
				showMessage(6, 0);
			}
			int newFrame = 15 + buildings[targetIndex][5] * 10 / unitTypes[buildings[targetIndex][3]][1];
			if (newFrame != oldFrame) {
				for (int dx = -1; dx < 3; dx++) {
					for (int dy = -2; dy < 3; dy++) {
						MainCanvas.drawTileAt(tileIds, tileFlips, tileSprite, buildings[targetIndex][1] + dx, buildings[targetIndex][2] + dy);
					}
				}
			}
			if (buildings[targetIndex][5] <= 0 && buildings[targetIndex][0] > 0) {
				destroyBuilding(targetIndex);
				return;
			}
		} else if (targetKind == 2 && structures[targetIndex][11] > 0) {
			if (structures[targetIndex][10] == playerTeam) {
				alertAttack(target);
			}
			short damage = unitTypes[unitType][12];
			structures[targetIndex][11] -= damage;
			for (int n = 0; n < objectives.length; n++) {
				if (objectives[n][3] == 12 && (objectives[n][12] == 0 || objectives[n][12] > objectives[n][13])
						&& tileCodes[objectives[n][1]][objectives[n][2]] == targetIndex + 12000 && (objectives[n][5] == -1 || objectives[n][8] < structures[targetIndex][11])) {
					objectives[n][8]++;
				}
			}
			if (structures[targetIndex][11] <= 0) {
				for (int n = 0; n < objectives.length; n++) {
					if (objectives[n][3] == 2 && (objectives[n][12] == 0 || objectives[n][12] > objectives[n][13]) && objectives[n][5] == -3
							&& tileCodes[objectives[n][1]][objectives[n][2]] == targetIndex + 12000 && objectives[n][8] < objectives[n][7]) {
						objectives[n][8]++;
					}
				}
				if (structures[targetIndex][0] > 0) {
					// Clear the structure's footprint back to the underlying map tiles
					for (int x = structures[targetIndex][1]; x < structures[targetIndex][1] + structures[targetIndex][6]; x++) {
						for (int y = structures[targetIndex][2]; y < structures[targetIndex][2] + structures[targetIndex][7]; y++) {
							spawnParticle(2, 16, x * 32, y * 32, 4, 0);
							if (tileIds[x][y] != -1) {
								if (tileIds[x][y] >= 0) {
									tileCodes[x][y] = tileTerrain[tileIds[x][y]];
								} else {
									tileCodes[x][y] = tileTerrain[tileIds[x][y] + 256];
								}
							} else {
								tileCodes[x][y] = 0;
							}
						}
					}
					for (int x = structures[targetIndex][1] - 1; x < structures[targetIndex][1] + structures[targetIndex][6] + 2; x++) {
						for (int y = structures[targetIndex][2] - 1; y < structures[targetIndex][2] + structures[targetIndex][7] + 2; y++) {
							if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
								MainCanvas.drawTileAt(tileIds, tileFlips, tileSprite, x, y);
							}
						}
					}
					structures[targetIndex][0] = 0;
				}
				for (int u = 0; u < units.length; u++) {
					if (units[u] != null) {
						if (units[u][8] == targetIndex + 12000) {
							units[u][8] = 0;
							units[u][7] = 0;
						}
						if (units[u][9] == targetIndex + 12000) {
							units[u][9] = 0;
						}
					}
				}
			}
		}
	}

	// Spawn points attached to a living building periodically produce units.
	private static void updateSpawners() {
		for (int n = 0; n < spawners.length; n++) {
			if (spawners[n][0] != 0) {
				short tileX = spawners[n][1];
				short tileY = spawners[n][2];
				// The spawner is turned off permanently once its tile no longer holds a building
				// with a nonzero type.
				if (tileCodes[tileX][tileY] >= 11000 && tileCodes[tileX][tileY] < 12000 && buildings[tileCodes[tileX][tileY] - 11000][3] != 0) {
					// When the timer has reached the interval but the group is at its cap, the
					// loop continues without resetting the timer, so a unit spawns as soon as the
					// group drops below the cap.
					if (spawners[n][7] >= spawners[n][3]) {
						int alive = 0;
						int freeSlot = 0;
						for (int u = 0; u < units.length; u++) {
							if (units[u] != null && units[u][0] > 0 && units[u][15] == spawners[n][5]) {
								alive++;
							}
						}
						if (alive < spawners[n][6]) {
							// The scan runs downward and overwrites freeSlot on every hit, so it
							// ends on the lowest free index.
							for (int u = units.length - 1; u >= 0; u--) {
								if (units[u] == null || units[u][0] == 0) {
									freeSlot = u;
								}
							}
							if (freeSlot >= 0) {
								findTarget(tileX, tileY, 5, 0, 0, 0, 4);
								// New units appear at spawnX and spawnY rather than at the spawner
								// tile. Column 14 set to -1 means the unit has no slot.
								units[freeSlot][0] = 3;
								units[freeSlot][1] = targetX;
								units[freeSlot][2] = targetY;
								units[freeSlot][3] = spawners[n][4];
								units[freeSlot][4] = buildings[tileCodes[tileX][tileY] - 11000][4];
								units[freeSlot][5] = unitTypes[spawners[n][4]][1];
								units[freeSlot][6] = 0;
								units[freeSlot][7] = 0;
								units[freeSlot][8] = 0;
								units[freeSlot][9] = 0;
								units[freeSlot][10] = 0;
								units[freeSlot][11] = 0;
								units[freeSlot][12] = 0;
								units[freeSlot][13] = 0;
								units[freeSlot][14] = -1;
								units[freeSlot][15] = spawners[n][5];
								squadSizes[units[freeSlot][15]]++;
								// The map cell records its occupant as 13000 plus the unit index.
								tileCodes[targetX][targetY] = (short) (freeSlot + 13000);
								UnitManager.detach(freeSlot);
								UnitManager.attach(freeSlot, units[freeSlot][1], units[freeSlot][2]);
							}
							spawners[n][7] = 0;
							for (int m = 0; m < objectives.length; m++) {
								// Column 5 values of -1 or -3 match any unit type, and column 6
								// values of -1 or -4 match any group.
								if (objectives[m][3] == 1 && (objectives[m][12] == 0 || objectives[m][12] > objectives[m][13])
										&& (objectives[m][5] == -1 || objectives[m][5] == -3 || objectives[m][5] == units[freeSlot][3])
										&& (objectives[m][6] == -1 || objectives[m][6] == -4 || objectives[m][6] == units[freeSlot][15])
										&& objectives[m][8] < objectives[m][7]) {
									objectives[m][8]++;
								}
							}
						}
						continue;
					}
					spawners[n][7] = (short) (spawners[n][7] + 1);
				} else {
					spawners[n][0] = 0;
				}
			}
		}
	}


	/**
	 * Draws the bars over a unit when it is selected, or when the cursor sits on its tile and that
	 * tile's fogMap entry is 0.
	 */
	static void drawUnitStatus(final int unit) {
		if (getSelectionMatch(unit) > 0 || (GameCanvas.units[unit][1] == GameCanvas.cursorX && GameCanvas.units[unit][2] == GameCanvas.cursorY && GameCanvas.fogMap[GameCanvas.units[unit][1]][GameCanvas.units[unit][2]] == 0)) {
			final short health = GameCanvas.units[unit][5];
			final short baseHealth = GameCanvas.unitTypes[GameCanvas.units[unit][3]][1];
			int healthWidth = 0;
			int barWidth = 0;
			MainCanvas.screenGraphics.setColor(0);
			if (GameCanvas.units[unit][14] >= 0) {
				// Bar maximum is the type's base value plus unitStats[slot][7] times
				// slots[slot][3]. It must be nonzero, as must slots[slot][1], or the divisions
				// below throw ArithmeticException.
				final int maxHealth = baseHealth + GameCanvas.unitStats[GameCanvas.units[unit][14]][7] * GameCanvas.slots[GameCanvas.units[unit][14]][3];
				final int statusX = GameCanvas.units[unit][1] * 32 + GameCanvas.units[unit][12] - GameCanvas.cameraX + 16;
				final int statusY = GameCanvas.units[unit][2] * 32 + GameCanvas.units[unit][13] - GameCanvas.cameraY - 25;
				switch (GameCanvas.units[unit][4]) {
				case 0: {
					GameCanvas.iconSprites.paint(MainCanvas.screenGraphics, 68, statusX, statusY - 10, 0, 0, 1);
					break;
				}
				case 1: {
					GameCanvas.iconSprites.paint(MainCanvas.screenGraphics, 70, statusX, statusY - 10, 0, 0, 1);
					break;
				}
				case 2:
				case 3: {
					GameCanvas.iconSprites.paint(MainCanvas.screenGraphics, 72, statusX, statusY - 10, 0, 0, 1);
					break;
				}
				}
				final int barValue = GameCanvas.slots[GameCanvas.units[unit][14]][2];
				final int barMax = GameCanvas.slots[GameCanvas.units[unit][14]][1];
				final int progress = GameCanvas.slots[GameCanvas.units[unit][14]][5];
				// Bars are 16 pixels wide: 50 of 100 gives 8. slots[slot][5] is read on a 0..1000
				// scale, so 500 also gives 8.
				healthWidth = health * 16 / maxHealth;
				barWidth = barValue * 16 / barMax;
				final int progressWidth = progress * 16 / 1000;
				int healthColor = 0;
				// The cut-offs are above 60% and above 30%; 50 of 100 lands on the middle colour.
				if (health * 10 > 6 * maxHealth) {
					healthColor = 65280;
				}
				else if (health * 10 > 3 * maxHealth) {
					healthColor = 16776960;
				}
				else {
					healthColor = 16711680;
				}
				fillColoredRect(MainCanvas.screenGraphics, healthColor, statusX - 8, statusY - 16 - 10, healthWidth, 3);
				fillColoredRect(MainCanvas.screenGraphics, 6482421, statusX - 8, statusY - 12 - 10, barWidth, 1);
				// the overlay icon is clipped to the progress width
				MainCanvas.screenGraphics.clipRect(statusX - 6, statusY, progressWidth, 20);
				// Only teams 0 and 1 get an overlay frame; teams 2 and 3 show just the base icon.
				switch (GameCanvas.units[unit][4]) {
				case 0: {
					GameCanvas.iconSprites.paint(MainCanvas.screenGraphics, 69, statusX, statusY - 10, 0, 0, 1);
					break;
				}
				case 1: {
					GameCanvas.iconSprites.paint(MainCanvas.screenGraphics, 71, statusX, statusY - 10, 0, 0, 1);
					break;
				}
				}
				// Restore the full 240 by 298 play-area clip so later drawing is not cut to the
				// bar.
				setClipRect(MainCanvas.screenGraphics, 0, 0, 240, 298);
			}
			else {
				// This is a ten-pixel bar where 35 of 50 gives 7. The type maximum must be
				// nonzero.
				final int fillWidth = health * 10 / baseHealth;
				int barLift = 3;
				// Type 4 draws its bar 20 pixels higher.
				if (GameCanvas.units[unit][3] == 4) {
					barLift += 20;
				}
				if (GameCanvas.units[unit][3] == 65) {
					barLift += 0;
				}
				drawColoredRect(MainCanvas.screenGraphics, 0, GameCanvas.units[unit][1] * 32 - GameCanvas.cameraX + GameCanvas.units[unit][12] + 6, GameCanvas.units[unit][2] * 32 - GameCanvas.cameraY + GameCanvas.units[unit][13] - barLift - 1, 11, 3);
				fillColoredRect(MainCanvas.screenGraphics, 8947848, GameCanvas.units[unit][1] * 32 - GameCanvas.cameraX + GameCanvas.units[unit][12] + 7, GameCanvas.units[unit][2] * 32 - GameCanvas.cameraY + GameCanvas.units[unit][13] - barLift, 10, 2);
				int healthColor = 0;
				if (fillWidth > 5) {
					healthColor = 65280;
				}
				else if (fillWidth > 2) {
					healthColor = 16776960;
				}
				else {
					healthColor = 16711680;
				}
				fillColoredRect(MainCanvas.screenGraphics, healthColor, GameCanvas.units[unit][1] * 32 - GameCanvas.cameraX + GameCanvas.units[unit][12] + 7, GameCanvas.units[unit][2] * 32 - GameCanvas.cameraY + GameCanvas.units[unit][13] - barLift, fillWidth, 2);
				MainCanvas.screenGraphics.setColor(0);
			}
		}
	}
	/**
	 * Codes that differ by 10 or 30 share a class, and any unlisted code returns 0, the same as 1.
	 */
	private static int unitClass(final int type) {
		switch (type) {
		case 1:
		case 11:
		case 31:
		case 41: {
			return 0;
		}
		case 2:
		case 3:
		case 12:
		case 32:
		case 33:
		case 42: {
			return 1;
		}
		case 4:
		case 34: {
			return 2;
		}
		case 5:
		case 6:
		case 35:
		case 36: {
			return 3;
		}
		case 7:
		case 37:
		case 63: {
			return 4;
		}
		default: {
			return 0;
		}
		}
	}
	/**
	 * Offsets [12] and [13] become the tile difference times 32, so the unit is drawn on tile (tileX,
	 * tileY) while its logical tile stays unchanged.
	 */
	static void startStepFrom(final int unit, final int tileX, final int tileY) {
		GameCanvas.units[unit][12] = (short)((tileX - GameCanvas.units[unit][1]) * 32);
		GameCanvas.units[unit][13] = (short)((tileY - GameCanvas.units[unit][2]) * 32);
		GameCanvas.units[unit][6] = (short)getFacing(GameCanvas.units[unit][1] - tileX, GameCanvas.units[unit][2] - tileY);
	}
	// approximate tile distance: the longer axis plus a penalty for larger diagonal offsets
	static int distance(final int x1, final int y1, final int x2, final int y2) {
		int dist = 0;
		final int max = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
		int min;
		if ((min = Math.min(Math.abs(x2 - x1), Math.abs(y2 - y1))) == 0) {
			return max;
		}
		// Worked numbers: offsets (4,2) give 5, (3,1) give 3 and (5,4) give 7. From 10 tiles on
		// the longer axis the result is that axis alone.
		switch (max) {
		case 1:
		case 2:
		case 3:
		case 4: {
			if (min < 2) {
				dist = max;
				break;
			}
			if (min == 2) {
				dist = max + 1;
				break;
			}
			if (min > 2) {
				dist = max + 2;
				break;
			}
			break;
		}
		case 5:
		case 6: {
			if (min < 3) {
				dist = max;
				break;
			}
			if (min == 3) {
				dist = max + 1;
				break;
			}
			if (min > 3) {
				dist = max + 2;
				break;
			}
			break;
		}
		case 7: {
			if (min < 4) {
				dist = max;
				break;
			}
			if (min == 4) {
				dist = max + 1;
				break;
			}
			if (min > 4) {
				dist = max + 2;
				break;
			}
			break;
		}
		case 8:
		case 9: {
			if (min < 5) {
				dist = max;
				break;
			}
			if (min == 5) {
				dist = max + 1;
				break;
			}
			if (min > 5) {
				dist = max + 2;
				break;
			}
			break;
		}
		}
		if (max > 9) {
			dist = max;
		}
		return dist;
	}
	// map occupant codes: 13000+ units, 11000..11999 buildings, 12000..12999 structures
	static void updateUnit(final int unit) {
		// Units whose state 18 reads 1 are skipped entirely.
		if (getUnitValue(unit, 18) != 1) {
			// This is the previous state, compared at the end so onStateChange fires once per
			// change.
			final short oldState = GameCanvas.units[unit][7];
			final int sightRange = getUnitValue(unit, 23);
			int attackRange = getUnitValue(unit, 19);
			boolean engaged = false;
			// Units of other teams, except team 3, first check the adjacent ring. A hit sets both
			// target fields and state 2 at once.
			if (GameCanvas.units[unit][4] != GameCanvas.playerTeam && GameCanvas.units[unit][4] != 3) {
				findTarget(GameCanvas.units[unit][1], GameCanvas.units[unit][2], 1, 1, GameCanvas.units[unit][4], 0, 4);
				if (GameCanvas.targetX >= 0 && GameCanvas.targetY >= 0) {
					engaged = true;
					GameCanvas.units[unit][9] = GameCanvas.tileCodes[GameCanvas.targetX][GameCanvas.targetY];
					GameCanvas.units[unit][8] = GameCanvas.tileCodes[GameCanvas.targetX][GameCanvas.targetY];
					GameCanvas.units[unit][7] = 2;
					GameCanvas.units[unit][6] = (short)getFacing(GameCanvas.targetX - GameCanvas.units[unit][1], GameCanvas.targetY - GameCanvas.units[unit][2]);
				}
			}
			if (!engaged) {
				if (GameCanvas.units[unit][4] == GameCanvas.playerTeam && GameCanvas.units[unit][7] == 1) {
					findTarget(GameCanvas.units[unit][1], GameCanvas.units[unit][2], sightRange, 10, GameCanvas.units[unit][4], 0, 4);
				}
				// With no assigned target, [8] is cleared. Except for player units in state 1, the
				// nearest occupant in sight range is then considered.
				if (GameCanvas.units[unit][9] <= 0) {
					GameCanvas.units[unit][8] = 0;
					if (GameCanvas.units[unit][4] != GameCanvas.playerTeam || GameCanvas.units[unit][7] != 1) {
						findTarget(GameCanvas.units[unit][1], GameCanvas.units[unit][2], sightRange, 1, GameCanvas.units[unit][4], 0, 4);
						if (GameCanvas.targetX >= 0 && GameCanvas.targetY >= 0) {
							// If the occupant is out of attack range, an approach order is issued:
							// 9 for units, 10 for either building kind. This happens only for
							// occupants of a team below 3 that differs from this unit's team.
							if (attackRange < distance(GameCanvas.units[unit][1], GameCanvas.units[unit][2], GameCanvas.targetX, GameCanvas.targetY)) {
								if (GameCanvas.tileCodes[GameCanvas.targetX][GameCanvas.targetY] >= 13000) {
									final int targetUnit = GameCanvas.tileCodes[GameCanvas.targetX][GameCanvas.targetY] - 13000;
									if (GameCanvas.units[targetUnit][4] < 3 && GameCanvas.units[targetUnit][4] != GameCanvas.units[unit][4]) {
										issueOrder(9, unit, GameCanvas.targetX, GameCanvas.targetY);
									}
								}
								else if (GameCanvas.tileCodes[GameCanvas.targetX][GameCanvas.targetY] >= 11000 && GameCanvas.tileCodes[GameCanvas.targetX][GameCanvas.targetY] < 12000) {
									final int targetBuilding = GameCanvas.tileCodes[GameCanvas.targetX][GameCanvas.targetY] - 11000;
									if (GameCanvas.buildings[targetBuilding][4] < 3 && GameCanvas.buildings[targetBuilding][4] != GameCanvas.units[unit][4]) {
										issueOrder(10, unit, GameCanvas.targetX, GameCanvas.targetY);
									}
								}
								else if (GameCanvas.tileCodes[GameCanvas.targetX][GameCanvas.targetY] >= 12000) {
									final int targetStructure = GameCanvas.tileCodes[GameCanvas.targetX][GameCanvas.targetY] - 12000;
									if (GameCanvas.structures[targetStructure][10] < 3 && GameCanvas.structures[targetStructure][10] != GameCanvas.units[unit][4]) {
										issueOrder(10, unit, GameCanvas.targetX, GameCanvas.targetY);
									}
								}
							}
							else {
								final short occupant = GameCanvas.tileCodes[GameCanvas.targetX][GameCanvas.targetY];
								// If in range, the unit attacks, but only when no target is
								// assigned or the found occupant is that target.
								if (GameCanvas.units[unit][9] <= 0 || GameCanvas.units[unit][9] == occupant) {
									GameCanvas.units[unit][8] = occupant;
									GameCanvas.units[unit][7] = 2;
									GameCanvas.units[unit][6] = (short)getFacing(GameCanvas.targetX - GameCanvas.units[unit][1], GameCanvas.targetY - GameCanvas.units[unit][2]);
								}
							}
						}
						else if (GameCanvas.units[unit][7] == 2) {
							GameCanvas.units[unit][7] = 0;
							GameCanvas.units[unit][8] = -1;
						}
					}
				}
				else {
					int targetHealth = 0;
					// An assigned target's tile and current value are resolved from units[5],
					// buildings[5] or structures[11]. A value of 0 or less clears the target and
					// idles the unit.
					if (GameCanvas.units[unit][9] >= 13000) {
						final int targetUnit = GameCanvas.units[unit][9] - 13000;
						GameCanvas.targetX = GameCanvas.units[targetUnit][1];
						GameCanvas.targetY = GameCanvas.units[targetUnit][2];
						targetHealth = GameCanvas.units[targetUnit][5];
					}
					else if (GameCanvas.units[unit][9] >= 11000 && GameCanvas.units[unit][9] < 12000) {
						final int targetBuilding = GameCanvas.units[unit][9] - 11000;
						// For a building, search within the type's column 19 range for a tile
						// carrying this code; if none is found, aim at the building's stored tile.
						findTarget(GameCanvas.units[unit][1], GameCanvas.units[unit][2], GameCanvas.unitTypes[GameCanvas.units[unit][3]][19], 2, GameCanvas.units[unit][9], 0, 4);
						if (GameCanvas.targetX < 0) {
							GameCanvas.targetX = GameCanvas.buildings[targetBuilding][1];
							GameCanvas.targetY = GameCanvas.buildings[targetBuilding][2];
						}
						targetHealth = GameCanvas.buildings[targetBuilding][5];
					}
					else if (GameCanvas.units[unit][9] >= 12000 && GameCanvas.units[unit][9] < 13000) {
						final int targetStructure = GameCanvas.units[unit][9] - 12000;
						findTarget(GameCanvas.units[unit][1], GameCanvas.units[unit][2], GameCanvas.unitTypes[GameCanvas.units[unit][3]][19], 2, GameCanvas.units[unit][9], 0, 4);
						if (GameCanvas.targetX < 0) {
							GameCanvas.targetX = GameCanvas.structures[targetStructure][1];
							GameCanvas.targetY = GameCanvas.structures[targetStructure][2];
						}
						targetHealth = GameCanvas.structures[targetStructure][11];
					}
					if (targetHealth > 0) {
						if (attackRange >= distance(GameCanvas.units[unit][1], GameCanvas.units[unit][2], GameCanvas.targetX, GameCanvas.targetY)) {
							GameCanvas.units[unit][8] = GameCanvas.units[unit][9];
							GameCanvas.units[unit][7] = 2;
							GameCanvas.units[unit][6] = (short)getFacing(GameCanvas.targetX - GameCanvas.units[unit][1], GameCanvas.targetY - GameCanvas.units[unit][2]);
						}
						else {
							// When a living target is out of range, order 1 moves toward it.
							issueOrder(1, unit, GameCanvas.targetX, GameCanvas.targetY);
						}
					}
					else {
						GameCanvas.units[unit][8] = 0;
						GameCanvas.units[unit][9] = 0;
						GameCanvas.units[unit][7] = 0;
					}
				}
			}
			if (GameCanvas.units[unit][7] != oldState) {
				onStateChange(unit);
			}
		}
	}
	static void drawUnit(final Graphics graphics, final int unit) {
		int ringColor = 0;
		final short type = GameCanvas.units[unit][3];
		final int set = GameCanvas.unitTypes[type][20];
		final int variant = GameCanvas.unitTypes[type][21];
		if (getSelectionMatch(unit) == 1) {
			ringColor = 65280;
		}
		else if (getSelectionMatch(unit) == 2) {
			ringColor = 16776960;
		}
		// Sprite sets 12 and 6 are recoloured per unit: palette 1 for team 1, else 0. The palette
		// stays set on the sprite shared by every unit of that set.
		if (set == 12 || set == 6) {
			final Sprite sprite = GameCanvas.unitSprites[set];
			int teamPalette;
			if (GameCanvas.units[unit][4] == 1) {
				teamPalette = 1;
			}
			else {
				teamPalette = 0;
			}
			sprite.setPalette(teamPalette);
		}
		if (getSelectionMatch(unit) == 1 || (getSelectionMatch(unit) == 2 && GameCanvas.fogMap[GameCanvas.units[unit][1]][GameCanvas.units[unit][2]] == 0)) {
			drawColoredArc(MainCanvas.screenGraphics, ringColor, GameCanvas.units[unit][1] * 32 - GameCanvas.cameraX + GameCanvas.units[unit][12] + 3, GameCanvas.units[unit][2] * 32 - GameCanvas.cameraY + GameCanvas.units[unit][13] + 14 + 5, 24, 10, 0, 360);
		}
		if (GameCanvas.fogMap[GameCanvas.units[unit][1]][GameCanvas.units[unit][2]] == 0) {
			// The animation index is variant * 25 + state * 8 + direction, so each variant owns 25
			// slots with 8 directions per state. Variant 1, state 2, direction 3 gives 44.
			GameCanvas.unitSprites[set].paintAnim(graphics, variant * 25 + GameCanvas.units[unit][7] * 8 + GameCanvas.units[unit][6], GameCanvas.units[unit][10], GameCanvas.units[unit][1] * 32 - GameCanvas.cameraX + GameCanvas.units[unit][12], GameCanvas.units[unit][2] * 32 - GameCanvas.cameraY + GameCanvas.units[unit][13], 0, 0, 0);
		}
		// on the last attack frame, draw the hit effect on the target unit
		if (GameCanvas.units[unit][7] == 2 && GameCanvas.units[unit][10] == GameCanvas.unitSprites[set].getAnimLength(GameCanvas.units[unit][7] * 8 + GameCanvas.units[unit][6] + variant * 25) - 1 && GameCanvas.units[unit][8] >= 13000) {
			GameCanvas.overlaySprites[2].paintAnim(MainCanvas.screenGraphics, 0, GameCanvas.units[unit][11], GameCanvas.units[GameCanvas.units[unit][8] - 13000][1] * 32 - GameCanvas.cameraX + 12, GameCanvas.units[GameCanvas.units[unit][8] - 13000][2] * 32 - GameCanvas.cameraY + 12, 0, 0, 0);
		}
		if (GameCanvas.units[unit][4] == GameCanvas.playerTeam && GameCanvas.units[unit][14] < 0 && GameCanvas.units[unit][15] == -1) {
			int iconAnim = 0;
			if (GameCanvas.heroCount > 0) {
				iconAnim = 23;
				// Drawing also writes unit state here. With the cursor on this unit, [22] becomes
				// -8 or -9 to match the chosen icon, and [23] is set to 1.
				if (GameCanvas.cursorX == GameCanvas.units[unit][1] && GameCanvas.cursorY == GameCanvas.units[unit][2]) {
					GameCanvas.units[unit][22] = -8;
					GameCanvas.units[unit][23] = 1;
				}
			}
			else {
				iconAnim = 24;
				if (GameCanvas.cursorX == GameCanvas.units[unit][1] && GameCanvas.cursorY == GameCanvas.units[unit][2]) {
					GameCanvas.units[unit][22] = -9;
					GameCanvas.units[unit][23] = 1;
				}
			}
			GameCanvas.iconSprites.paintAnim(MainCanvas.screenGraphics, iconAnim, GameCanvas.tickCount % GameCanvas.iconSprites.animFrameCounts[iconAnim], GameCanvas.units[unit][1] * 32 - GameCanvas.cameraX + 16 + GameCanvas.units[unit][12], GameCanvas.units[unit][2] * 32 - GameCanvas.cameraY - GameCanvas.unitTypes[GameCanvas.units[unit][3]][4] + GameCanvas.units[unit][13], 0, 0, 0);
		}
		// Values up to 50 show nothing; 51..74, 75..99 and 100 upward pick animations 17, 18 and
		// 19.
		if (GameCanvas.units[unit][24] > 50) {
			if (GameCanvas.units[unit][24] < 75) {
				GameCanvas.overlaySprites[2].paintAnim(MainCanvas.screenGraphics, 17, GameCanvas.tickCount % GameCanvas.overlaySprites[2].animFrameCounts[17], GameCanvas.units[unit][1] * 32 - GameCanvas.cameraX + GameCanvas.units[unit][12], GameCanvas.units[unit][2] * 32 - GameCanvas.cameraY - GameCanvas.unitTypes[GameCanvas.units[unit][3]][4] + GameCanvas.units[unit][13], 0, 0, 0);
			}
			else if (GameCanvas.units[unit][24] < 100) {
				GameCanvas.overlaySprites[2].paintAnim(MainCanvas.screenGraphics, 18, GameCanvas.tickCount % GameCanvas.overlaySprites[2].animFrameCounts[18], GameCanvas.units[unit][1] * 32 - GameCanvas.cameraX + GameCanvas.units[unit][12], GameCanvas.units[unit][2] * 32 - GameCanvas.cameraY - GameCanvas.unitTypes[GameCanvas.units[unit][3]][4] + GameCanvas.units[unit][13], 0, 0, 0);
			}
			else {
				GameCanvas.overlaySprites[2].paintAnim(MainCanvas.screenGraphics, 19, GameCanvas.tickCount % GameCanvas.overlaySprites[2].animFrameCounts[19], GameCanvas.units[unit][1] * 32 - GameCanvas.cameraX + GameCanvas.units[unit][12], GameCanvas.units[unit][2] * 32 - GameCanvas.cameraY - GameCanvas.unitTypes[GameCanvas.units[unit][3]][4] + GameCanvas.units[unit][13], 0, 0, 0);
			}
		}
	}
	// scrolls the camera towards the cursor when it nears the screen edges
	private static void updateCamera() {
		GameCanvas.cursorScreenX = GameCanvas.cursorX * 32 - GameCanvas.cameraX;
		GameCanvas.cursorScreenY = GameCanvas.cursorY * 32 - GameCanvas.cameraY;
		// Speed is a sixth of how far the tile intrudes into the margin, truncated toward zero;
		// 208 is the 240-pixel width less one 32-pixel tile. With margin 48 and the cursor at x 10
		// this gives -(38) / 6 = -6.
		GameCanvas.cameraDx = ((GameCanvas.cursorScreenX < GameCanvas.edgeMarginX) ? (-(GameCanvas.edgeMarginX - GameCanvas.cursorScreenX) / 6) : ((GameCanvas.cursorScreenX > 208 - GameCanvas.edgeMarginX) ? ((GameCanvas.cursorScreenX - 240 + 32 + GameCanvas.edgeMarginX) / 6) : 0));
		if (GameCanvas.cameraDx > 20) {
			GameCanvas.cameraDx = 20;
		}
		if (GameCanvas.cameraDx < -20) {
			GameCanvas.cameraDx = -20;
		}
		// Same rule vertically over the 298-pixel play height (320 less 22); 266 is that height
		// less one tile.
		GameCanvas.cameraDy = ((GameCanvas.cursorScreenY < GameCanvas.edgeMarginY) ? (-(GameCanvas.edgeMarginY - GameCanvas.cursorScreenY) / 6) : ((GameCanvas.cursorScreenY > 266 - GameCanvas.edgeMarginY) ? ((GameCanvas.cursorScreenY - 320 + 22 + 32 + GameCanvas.edgeMarginY) / 6) : 0));
		if (GameCanvas.cameraDy > 20) {
			GameCanvas.cameraDy = 20;
		}
		if (GameCanvas.cameraDy < -20) {
			GameCanvas.cameraDy = -20;
		}
		// The margins return to 48 only once the camera is at rest.
		if (GameCanvas.cameraDx == 0 && GameCanvas.cameraDy == 0) {
			GameCanvas.edgeMarginX = 48;
			GameCanvas.edgeMarginY = 48;
		}
		GameCanvas.cameraX += GameCanvas.cameraDx;
		GameCanvas.cameraY += GameCanvas.cameraDy;
		// A step that would leave the range is undone whole rather than clamped, so the camera
		// stays where it was.
		if (GameCanvas.cameraX < 0 || GameCanvas.cameraX >= GameCanvas.mapWidth * 32 - 240) {
			GameCanvas.cameraX -= GameCanvas.cameraDx;
			GameCanvas.cameraDx = 0;
		}
		if (GameCanvas.cameraY < 0 || GameCanvas.cameraY >= GameCanvas.mapHeight * 32 - 320 + 22) {
			GameCanvas.cameraY -= GameCanvas.cameraDy;
			GameCanvas.cameraDy = 0;
		}
	}
	/**
	 * Only the top-left tile of each minimapScale square draws. It plots one pixel at the tile
	 * coordinates divided by minimapScale, coloured by the highest tileTerrain value in the square.
	 * With minimapScale 2, tile (4,6) covers tiles 4..5 by 6..7 and plots (2,3). Values outside 0..2
	 * plot nothing, and the whole square must lie inside tileIds.
	 */
	static void drawMinimapTile(final int tileX, final int tileY) {
		if (tileX % GameCanvas.minimapScale == 0 && tileY % GameCanvas.minimapScale == 0) {
			byte terrain = 0;
			for (int i = 0; i < GameCanvas.minimapScale; ++i) {
				for (int j = 0; j < GameCanvas.minimapScale; ++j) {
					final int tileId = GameCanvas.tileIds[tileX + i][tileY + j] & 0xFF;
					if (GameCanvas.tileTerrain[tileId] > terrain) {
						terrain = GameCanvas.tileTerrain[tileId];
					}
				}
			}
			switch (terrain) {
			case 0: {
				drawColoredLine(GameCanvas.minimapGraphics, 14548872, tileX / GameCanvas.minimapScale, tileY / GameCanvas.minimapScale, tileX / GameCanvas.minimapScale, tileY / GameCanvas.minimapScale);
				break;
			}
			case 1: {
				drawColoredLine(GameCanvas.minimapGraphics, 12121853, tileX / GameCanvas.minimapScale, tileY / GameCanvas.minimapScale, tileX / GameCanvas.minimapScale, tileY / GameCanvas.minimapScale);
				break;
			}
			case 2: {
				drawColoredLine(GameCanvas.minimapGraphics, 8092539, tileX / GameCanvas.minimapScale, tileY / GameCanvas.minimapScale, tileX / GameCanvas.minimapScale, tileY / GameCanvas.minimapScale);
				break;
			}
			}
		}
	}
	// marks the frames and images used by the visible animation groups and loads those images
	static void buildUnitImages(final int set) {
		final int[] usedFrames = new int[GameCanvas.unitSprites[set].framePartCounts.length];
		final int[] usedCells = new int[GameCanvas.unitSprites[set].cellCount];
		for (int i = 0; i < GameCanvas.unitSprites[set].animFirstFrame.length; ++i) {
			// Visibility is kept per variant: animation i belongs to group i / 25, matching the 25
			// slots per variant used in drawUnit.
			if (GameCanvas.variantsUsed[set][i / 25] == 1) {
				for (int j = GameCanvas.unitSprites[set].animFirstFrame[i]; j < GameCanvas.unitSprites[set].animFirstFrame[i] + GameCanvas.unitSprites[set].animFrameCounts[i]; ++j) {
					// animFrames holds five entries per frame; the first, read unsigned, is the
					// frame index.
					usedFrames[GameCanvas.unitSprites[set].animFrames[j * 5] & 0xFF] = 1;
				}
			}
		}
		for (int k = 0; k < usedFrames.length; ++k) {
			if (usedFrames[k] == 1) {
				for (int count = GameCanvas.unitSprites[set].framePartCounts[k] & 0xFF, part = 0; part < count; ++part) {
					// Addition binds tighter than the shift, so this is (first module + part) * 4:
					// four entries per module, and the first entry, read unsigned, is the image
					// index.
					final int offset = GameCanvas.unitSprites[set].frameStart[k] + part << 2;
					usedCells[GameCanvas.unitSprites[set].frameParts[offset] & 0xFF] = 1;
				}
			}
		}
		for (int cell = 0; cell < usedCells.length; ++cell) {
			if (usedCells[cell] == 1) {
				// Each marked image is loaded on its own; unmarked images are not loaded here.
				GameCanvas.unitSprites[set].setCell(0, cell, cell, -1);
			}
		}
	}



   static void buildSkillIconImages() {
      int[] usedFrames = new int[abilityIcons.framePartCounts.length];
      int[] usedCells = new int[abilityIcons.cellCount];

      // Mark the frames referenced by the current team's five slots
      for(int slot = playerTeam * 5; slot < playerTeam * 5 + 5; ++slot) {
         // Each team owns five consecutive slots. Each of the four pairs adds a frame only when
         // its threshold is within slots[slot][10] and its id is non-negative.
         if (slots[slot][0] >= 0) {
            if (unitStats[slot][9] <= slots[slot][10] && unitStats[slot][8] >= 0) {
               usedFrames[abilities[unitStats[slot][8]][14]] = 1;
            }

            if (unitStats[slot][11] <= slots[slot][10] && unitStats[slot][10] >= 0) {
               usedFrames[abilities[unitStats[slot][10]][14]] = 1;
            }

            if (unitStats[slot][13] <= slots[slot][10] && unitStats[slot][12] >= 0) {
               usedFrames[abilities[unitStats[slot][12]][14]] = 1;
            }

            if (unitStats[slot][15] <= slots[slot][10] && unitStats[slot][14] >= 0) {
               usedFrames[abilities[unitStats[slot][14]][14]] = 1;
            }
         }
      }

      for(int frameIndex = 0; frameIndex < usedFrames.length; ++frameIndex) {
         if (usedFrames[frameIndex] == 1) {
            int count = abilityIcons.framePartCounts[frameIndex] & 255;

            for(int part = 0; part < count; ++part) {
               // Shift binds looser than addition, so this is (frameStart + part) * 4. Each part
               // takes 4 bytes and the first holds the cell id.
               int offset = abilityIcons.frameStart[frameIndex] + part << 2;
               usedCells[abilityIcons.frameParts[offset] & 255] = 1;
            }
         }
      }

      for(int cell = 0; cell < usedCells.length; ++cell) {
         if (usedCells[cell] == 1) {
            // Only cells reached from a marked frame are passed to setCell. The rest are left
            // untouched.
            abilityIcons.setCell(0, cell, cell, -1);
         }
      }

   }

   static void buildTileImages() {
      int[] usedFrames = new int[tileSprite.framePartCounts.length];
      int[] usedCells = new int[tileSprite.cellCount];

      for(int row = 0; row < tileIds.length; ++row) {
         for(int col = 0; col < tileIds[0].length; ++col) {
            int tile;
            // Tile ids are stored as signed bytes, so negatives are shifted back into 0..255.
            if ((tile = tileIds[row][col]) < 0) {
               tile += 256;
            }

            // Out-of-range ids fall back to tile 0. The id must still be below framePartCounts.length.
            if (tile > tileTerrain.length) {
               tile = 0;
            }

            usedFrames[tile] = 1;
         }
      }

      for(int frameIndex = 0; frameIndex < usedFrames.length; ++frameIndex) {
         if (usedFrames[frameIndex] == 1) {
            int count = tileSprite.framePartCounts[frameIndex] & 255;

            for(int part = 0; part < count; ++part) {
               int offset = tileSprite.frameStart[frameIndex] + part << 2;
               usedCells[tileSprite.frameParts[offset] & 255] = 1;
            }
         }
      }

      for(int cell = 0; cell < usedCells.length; ++cell) {
         if (usedCells[cell] == 1) {
            tileSprite.setCell(tilePalette, cell, cell, -1);
         }
      }

   }

   static void resetState(int level) {
      // Level 0 does both the level 1 reset and the level 3 font reload.
      if (level == 1 || level == 0) {
         cellWidth = 0;
         cameraZ = 0;
         cameraY2 = 0;
         lastPathUnit = 0;
         pathStall = 0;
         buildsStarted = 0;
         pathUnit = -1;
         lastServedUnit = -1;
         lastServedSelected = -1;
         stateBeforePopup = 0;
         endFrames = 0;
         textComplete = false;
         popupOpen = 0;
         shakeTimer = 0;
         actionStep = 0;
         foodUsed = 0;
         foodCap = 0;
         rowOffsets = null;
         tileSprite = null;
         itemCount = 0;
         MainCanvas.freeSoundPack(0);
         forcedBuilds = null;
         itemTable = null;
         dialogs = null;
         projectiles = null;
         particles = null;
         if (unitSprites != null) {
            // buildingSprites and structureSprites are cleared with the same index, so they must be at
            // least as long as enemies.
            for(int index = 0; index < unitSprites.length; ++index) {
               unitSprites[index] = null;
               buildingSprites[index] = null;
               structureSprites[index] = null;
            }
         }

         if (floatingLabels != null) {
            // list3 is kept across resets, and only the first field of each entry is cleared.
            for(int index = 0; index < floatingLabels.length; ++index) {
               floatingLabels[index][0] = 0;
            }
         }

         bandHeight = 0;
         unitSprites = null;
         buildingSprites = null;
         structureSprites = null;
         portraits = null;
         overlaySprites = null;
         keyPressed = null;
         activeFlags = null;
         bullets = null;
         units = null;
         buildings = null;
         structures = null;
         colorTable = null;
         tileTerrain = null;
         tileIds = null;
         tileFlips = null;
         tileCodes = null;
         paletteBytes = null;
         fogMap = null;
         unitTypes = null;
         timerOn = 0;
         timeLeft = 0;
         followedUnit = -1;
         alerts = null;
      }

      if (level == 3 || level == 0) {
         MainCanvas.openResource("/g0");
         fonts[0].load(MainCanvas.readResource(1), 0);
         fonts[0].setCell(1, 0, -1, -1);
         fonts[0].rawData = null;
         // fonts[3] is loaded only once, while fonts[0] is reloaded on every level 3 reset.
         if (fonts[3] == null) {
            fonts[3] = new Sprite();
            fonts[3].load(MainCanvas.readResource(3), 0);
            fonts[3].reset();
            fonts[3].setCell(0, 0, -1, -1);
            fonts[3].rawData = null;
         }

         // Closes the resource opened above, after both reads.
         MainCanvas.closeResource();
      }

      tickCount = 0;
   }

   public static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
      // A zero or negative size leaves the previous clip in place, so clipAndDrawImage then draws
      // under the old clip.
      if (width > 0 && height > 0) {
         graphics.setClip(0 + x, 0 + y, width, height);
      }

   }

   public static void drawColoredRect(Graphics graphics, int color, int x, int y, int width, int height) {
      if (width > 0 && height > 0) {
         graphics.setColor(color);
         graphics.drawRect(0 + x, 0 + y, width, height);
      }

   }

   public static void fillColoredRect(Graphics graphics, int color, int x, int y, int width, int height) {
      if (width > 0 && height > 0) {
         graphics.setColor(color);
         graphics.fillRect(0 + x, 0 + y, width, height);
      }

   }

   public static void drawImageIfPresent(Graphics graphics, Image image, int x, int y, int anchor) {
      if (image != null && graphics != null) {
         graphics.drawImage(image, x, y, anchor);
      }

   }

   public static void clipAndDrawImage(Graphics graphics, Image image, int clipX, int clipY, int clipWidth, int clipHeight, int x, int y, int anchor) {
      setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
      drawImageIfPresent(graphics, image, x, y, anchor);
   }

   private static void drawColoredLine(Graphics graphics, int color, int x1, int y1, int x2, int y2) {
      graphics.setColor(color);
      graphics.drawLine(0 + x1, 0 + y1, 0 + x2, 0 + y2);
   }

   private static void drawColoredArc(Graphics graphics, int color, int x, int y, int width, int height, int startAngle, int arcAngle) {
      graphics.setColor(color);
      graphics.drawArc(0 + x, 0 + y, width, height, startAngle, arcAngle);
   }

   private void initRc4Key(byte[] key) {
      for(int index = 0; index < 256; ++index) {
         this.keyBuffer[index] = (byte)index;
      }

      int swapIndex = 0;

      for(int index = 0; index < 256; ++index) {
         // Java bytes are signed, but adding them and masking with 255 gives the same result as
         // unsigned arithmetic, so no per-byte masking is needed.
         swapIndex = swapIndex + this.keyBuffer[index] + key[index % key.length] & 255;
         byte temp = this.keyBuffer[index];
         this.keyBuffer[index] = this.keyBuffer[swapIndex];
         this.keyBuffer[swapIndex] = temp;
      }

      this.rc4I = 0;
      this.rc4J = 0;
   }

   private static final int hashString(String text) {
      byte[] bytes = text.getBytes();
      int hash = 147;

      try {
         int remaining = bytes.length;

         // Bytes are folded from last to first and are sign-extended before the XOR. An empty
         // string hashes to 147.
         while(remaining > 0) {
            --remaining;
            hash = hash * 147 ^ bytes[remaining];
         }
      } catch (Exception e) {
      }

      return hash;
   }

   public static long getTimeMillis() {
      return eventSeed >= 1 ? System.currentTimeMillis() : 0L;
   }

   public static InputStream getResourceStream(Class type, String name) {
      if (eventSeed < 1) {
         return null;
      } else {
         if (type == null) {
            // With no class given, the name is made absolute and resolved through String's class.
            if (!name.startsWith("/")) {
               name = new StringBuffer().append("/").append(name).toString();
            }

            type = "".getClass();
         }

         return type.getResourceAsStream(name);
      }
   }

   private String decodeString(String text) {
      char[] chars = new char[text.length()];
      text.getChars(0, text.length(), chars, 0);
      char mask = 0;

      // The mask grows with the index, so each character is reduced by one and then XORed with its
      // position. Subtraction binds tighter than XOR.
      for(int index = 0; index < chars.length; ++mask) {
         chars[index] = (char)(chars[index] - 1 ^ mask);
         ++index;
      }

      return new String(chars);
   }

   private void rc4Crypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) {
      int i = this.rc4I;
      int j = this.rc4J;

      for(int index = 0; index < length; ++index) {
         i = i + 1 & 255;
         j = j + this.keyBuffer[i] & 255;
         byte temp = this.keyBuffer[i];
         this.keyBuffer[i] = this.keyBuffer[j];
         this.keyBuffer[j] = temp;
         // The masked sum keeps the index in 0..255 even when both swapped bytes are negative.
         output[outputOffset + index] = (byte)(input[inputOffset + index] ^ this.keyBuffer[this.keyBuffer[i] + this.keyBuffer[j] & 255]);
      }

      // Storing i and j back lets a later call continue the same keystream instead of restarting
      // it.
      this.rc4I = i;
      this.rc4J = j;
   }

   private final void initSha1() {
      // Standard SHA-1 initial chaining values.
      this.inputMask = 1732584193;
      this.inputLatch = -271733879;
      this.actionQueue = -1732584194;
      this.actionCount = 271733878;
      this.actionIndex = -1009589776;
      this.actionTimestamp = 0L;
      this.bufferLength = 0;
      this.block = new byte[64];
      this.eventInts = new int[80];
   }

   private static void writeIntBigEndian(byte[] target, int offset, int value) {
      target[offset] = (byte)(value >>> 24);
      target[offset + 1] = (byte)(value >>> 16);
      target[offset + 2] = (byte)(value >>> 8);
      target[offset + 3] = (byte)value;
   }

   // Processes one 64-byte SHA-1 block
   private void sha1Block(byte[] input, int offset) {
      int[] words = this.eventInts;
      int index = 0;

      while(index < 16) {
         words[index] = input[offset] << 24 | (input[offset + 1] & 255) << 16 | (input[offset + 2] & 255) << 8 | input[offset + 3] & 255;
         ++index;
         offset += 4;
      }

      for(int t = 16; t < 80; ++t) {
         int mixed = words[t - 3] ^ words[t - 8] ^ words[t - 14] ^ words[t - 16];
         words[t] = mixed << 1 | mixed >>> 31;
      }

      int a = this.inputMask;
      int b = this.inputLatch;
      int c = this.actionQueue;
      int d = this.actionCount;
      int e = this.actionIndex;

      int round;
      for(round = 0; round < 20; ++round) {
         int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[round] + 1518500249;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = temp;
      }

      for(; round < 40; ++round) {
         int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] + 1859775393;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = temp;
      }

      for(; round < 60; ++round) {
         int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[round] - 1894007588;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = temp;
      }

      for(; round < 80; ++round) {
         int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] - 899497514;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = temp;
      }

      this.inputMask += a;
      this.inputLatch += b;
      this.actionQueue += c;
      this.actionCount += d;
      this.actionIndex += e;
      this.actionTimestamp += 512L;
   }

   private final void finishSha1(byte[] output, int offset) {
      byte[] pending;
      if ((pending = this.block) != null) {
         int position = this.bufferLength;
         // Computed before the 0x80 marker is written. actionTimestamp already counts bits, since
         // each block adds 512.
         long bitCount = this.actionTimestamp + (position << 3);
         pending[position++] = -128;
         // If the marker leaves no room for the 8-byte length, an extra block is needed. With 56
         // pending bytes position becomes 57 and two blocks are processed, while 55 pending bytes
         // fit in one.
         if (position > 56) {
            while(position < 64) {
               pending[position++] = 0;
            }

            this.sha1Block(pending, 0);
            position = 0;
         }

         while(position < 56) {
            pending[position++] = 0;
         }

         writeIntBigEndian(pending, 56, (int)(bitCount >> 32));
         writeIntBigEndian(pending, 60, (int)bitCount);
         this.sha1Block(pending, 0);
         // Once finished, the buffers are null, so another call only rewrites the digest, and
         // sha1Update would fail until initSha1 runs.
         this.block = null;
         this.eventInts = null;
      }

      writeIntBigEndian(output, offset, this.inputMask);
      writeIntBigEndian(output, offset + 4, this.inputLatch);
      writeIntBigEndian(output, offset + 8, this.actionQueue);
      writeIntBigEndian(output, offset + 12, this.actionCount);
      writeIntBigEndian(output, offset + 16, this.actionIndex);
   }

   private final byte[] sha1Digest() {
      byte[] digest = new byte[20];
      this.finishSha1(digest, 0);
      return digest;
   }

   private final void sha1Update(byte[] input, int offset, int length) {
      int fill;
      // bufferLength must stay below 64. A partial block is completed first, whole blocks are then
      // hashed straight from input, and any remainder is kept.
      if (this.bufferLength > 0 && length >= (fill = 64 - this.bufferLength)) {
         System.arraycopy(input, offset, this.block, this.bufferLength, fill);
         this.sha1Block(this.block, 0);
         this.bufferLength = 0;
         offset += fill;
         length -= fill;
      }

      while(length >= 64) {
         this.sha1Block(input, offset);
         offset += 64;
         length -= 64;
      }

      System.arraycopy(input, offset, this.block, this.bufferLength, length);
      this.bufferLength += length;
   }

   public static Displayable getCurrentDisplayable() {
      // Null until the run loop has finished, even when a screen is current.
      return Display.getDisplay(midlet).getCurrent() == null ? null : (eventSeed < 1 ? null : Display.getDisplay(midlet).getCurrent());
   }

   private void incrementRunState() {
      ++eventSeed;
   }

   private static int readIntBigEndian(byte[] source, int offset) {
      return (source[offset] & 255) << 24 | (source[offset + 1] & 255) << 16 | (source[offset + 2] & 255) << 8 | source[offset + 3] & 255;
   }

   // Input: version byte, 7 salt bytes, then an RC4 body whose last 20 bytes are a SHA-1 check
   private byte[] decryptData(byte[] key, byte[] input) {
      int length = input.length;
      if (length >= 36 && input[0] == this.frameRate) {
         this.initSha1();
         this.sha1Update(input, 1, 7);
         this.sha1Update(key, 0, key.length);
         this.initRc4Key(this.sha1Digest());
         byte[] plain = new byte[length - 8];
         this.rc4Crypt(input, 8, plain, 0, length - 8);
         // sha1Digest drops the block buffer, so the hash state must be set up again before the
         // second pass.
         this.initSha1();
         this.sha1Update(input, 0, 8);
         this.sha1Update(plain, 0, length - 28);
         byte[] digest = this.sha1Digest();

         for(int index = 0; index < 20; ++index) {
            if (digest[index] != plain[length - 28 + index]) {
               throw new IllegalArgumentException();
            }
         }

         int size = readIntBigEndian(plain, 0);
         int marker = readIntBigEndian(plain, 4);
         // The stored size sets the output length. A size below length-36 makes arraycopy throw,
         // and a larger one leaves a zero tail.
         byte[] output = new byte[size];
         if (marker != -1) {
            throw new IllegalArgumentException();
         } else {
            System.arraycopy(plain, 8, output, 0, length - 36);
            return output;
         }
      } else {
         throw new IllegalArgumentException();
      }
   }

   private byte[] loadKeyData() {
      try {
         byte[] key = new byte[16];
         // Each decoded string must give at least 8 bytes, or arraycopy throws and the key load
         // returns null.
         System.arraycopy(this.decodeString(":f6gfa7c").getBytes(), 0, key, 0, 8);
         System.arraycopy(this.decodeString("g4<65e57").getBytes(), 0, key, 8, 8);
         return this.decryptData(key, data);
      } catch (Exception e) {
         return null;
      }
   }

   private void loadAssets() {
      try {
         // A null result from loadKeyData throws on the first read, which ends the MIDlet through
         // the catch below.
         data = this.loadKeyData();
         int offset = 0;

         for(int index = 0; index < labels.length; ++index) {
            // Each label is the decimal text of one big-endian int, 4 bytes each. The image starts
            // at byte 80, so 20 labels fit before it.
            labels[index] = new StringBuffer().append("").append((data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255).toString();
            offset += 4;
         }

         this.offscreenImage = Image.createImage(data, 80, data.length - 80);
         data = null;
         if (this.offscreenImage == null) {
            midlet.notifyDestroyed();
         }

      } catch (Exception e) {
         data = null;
         midlet.notifyDestroyed();
      }
   }

   private static final void drawOutlinedText(Graphics graphics, String text, int x, int y) {
      // Four black copies offset by one pixel, then white on top, give outlined text. Anchor 20 is
      // TOP|LEFT.
      graphics.setColor(0);
      graphics.drawString(text, x, y - 1, 20);
      graphics.drawString(text, x - 1, y, 20);
      graphics.drawString(text, x + 1, y, 20);
      graphics.drawString(text, x, y + 1, 20);
      graphics.setColor(16777215);
      graphics.drawString(text, x, y, 20);
   }

   public void stopGameThreads() throws Exception {
      ((GloftROLE)midlet).initialize();
      ((GloftROLE)midlet).resume();
   }

   private void updateFrame() {
   }

   public GameCanvas(MIDlet owner) {
      this.frameCounter = 0;
      // Must equal the first byte of the encrypted data, or decryptData rejects it.
      this.frameRate = 2;
      this.frameDelay = 64;
      this.lastTimestamp = 2048L;
      elapsedMillis = 0L;
      midlet = owner;
      // Assets are decoded before the canvas is shown, and a failure ends the MIDlet.
      this.loadAssets();
      this.setFullScreenMode(true);
      Display.getDisplay(midlet).setCurrent(this);
   }

   public void run() {
      // Runs until 2048 ms of frame time is counted, which is 32 frames of 64 ms. Time is added
      // per shown frame, not taken from the clock, and nothing is counted while the canvas is
      // hidden.
      while(elapsedMillis < this.lastTimestamp) {
         if (this.isShown()) {
            long startTime = System.currentTimeMillis();
            this.updateFrame();
            this.repaint();
            this.serviceRepaints();
            int spent;
            if ((spent = (int)(System.currentTimeMillis() - startTime)) < this.frameDelay) {
               try {
                  Thread.sleep((long)(this.frameDelay - spent));
               } catch (Exception e) {
               }

               elapsedMillis += (long)this.frameDelay;
            } else {
               elapsedMillis += (long)this.frameDelay;
            }
         }
      }

      // After this, getTimeMillis, getResourceStream, getCurrentDisplayable and paint stop
      // returning their placeholder results.
      this.incrementRunState();

      try {
         this.stopGameThreads();
      } catch (Exception e) {
      }

   }

   public void startThread() {
      (new Thread(this)).start();
   }

   public void paint(Graphics graphics) {
      if (eventSeed < 1) {
         // Decodes at most one label per painted frame, up to 20, and only before the run loop
         // finishes.
         if (this.frameCounter < 20) {
            labels[this.frameCounter] = this.decodeString(labels[this.frameCounter]);
            ++this.frameCounter;
         }

         graphics.setColor(0);
         graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
         graphics.setColor(16777215);
         if (this.offscreenImage != null) {
            // Anchor 3 is HCENTER|VCENTER, so the image is centred on screen.
            graphics.drawImage(this.offscreenImage, this.getWidth() / 2, this.getHeight() / 2, 3);
         }

      }
   }

   // Integrity checks of the decoded labels against stored hashes
   public static boolean checkKey1() {
      // True when the hash of the label minus elapsedMillis differs from the stored value, so the
      // result depends on elapsedMillis at call time.
      return expectedKey1 != hashString(labels[1]) - elapsedMillis;
   }

   public static boolean checkKey2() {
      return expectedKey2 != hashString(labels[2]) - elapsedMillis;
   }

   public static boolean checkKey6() {
      return expectedKey6 != hashString(labels[6]) - elapsedMillis;
   }

    static short[][] levelList;

    // ---- start and menu phases

    // Phase 11, the first frame of the core canvas: a blank screen, then the boot.
    static void updateFirstFrame() {
        fillColoredRect(MainCanvas.screenGraphics, 0, 0, 0, 240, 320);
        MainCanvas.phase = 0;
    }

    /**
     * Phase 0, one step per frame as updateUnloadMission does: settings, sprite arrays, fonts and texts,
     * the menu sprites, then the menu music and the default screen in phase 5.
     */
    static void updateBoot() {
        ++MainCanvas.stepCounter;
        if (MainCanvas.stepCounter > 1) {
            drawLoadingScreen();
            MainCanvas.drawTextBytes(MainCanvas.screenGraphics, fonts[0], loadingBar, 0, MainCanvas.stepCounter, 120, 170, 1, true);
        }
        switch (MainCanvas.stepCounter) {
            case 1:
                MainCanvas.loadOrSaveSettings(false);
                fonts = new Sprite[4];
                fonts[0] = new Sprite();
                menuSprites = new Sprite[5];
                hiddenToggles = new boolean[10];
                // resetState(0) drops the level arrays, so they are made after it; 21 sprite sets,
                // as the exit clears them.
                resetState(0);
                unitSprites = new Sprite[21];
                structureSprites = new Sprite[21];
                buildingSprites = new Sprite[21];
                bullets = new Sprite[21];
                overlaySprites = new Sprite[3];
                MainCanvas.loadFontData();
                MainCanvas.loadTexts();
                return;
            case 2:
                // fonts 1 and 2, which resetState leaves to the boot
                MainCanvas.openResource("/g0");
                fonts[1] = loadSprite(0);
                fonts[2] = loadSprite(2);
                MainCanvas.openResource("/dd11");
                menuSprites[0] = loadSprite(0);
                menuSprites[2] = loadSprite(2);
                menuSprites[3] = loadSprite(3);
                MainCanvas.closeResource();
                return;
            case 3:
                loadMenuSprites();
                return;
            case 4:
                MainCanvas.openResource("/dd8");
                MainCanvas.loadSound(1, 1);
                MainCanvas.closeResource();
                MainCanvas.playSound(1, 50);
                MainCanvas.phase = 5;
                // the sound question (screen 0) on the first run, as codes 26 to 32 open it
                MainCanvas.openScreen(MainCanvas.firstRun ? 0 : MainCanvas.defaultScreen);
                MainCanvas.firstRun = false;
                MainCanvas.loadOrSaveSettings(true);
                MainCanvas.stepCounter = 0;
                return;
        }
    }

    /**
     * The sprites of /m0 that menus, dialogs and the HUD draw, each loaded once. portraits is
     * also the backdrop of the confirmation dialog, and resetState(1) drops it after a level.
     */
    static void loadMenuSprites() {
        MainCanvas.openResource("/m0");
        if (iconSprites == null) {
            iconSprites = loadSprite(0);
        }
        if (hudSprite == null) {
            hudSprite = loadSprite(1);
        }
        if (panelSprite == null) {
            panelSprite = loadSprite(2);
        }
        if (menuSprites[4] == null) {
            menuSprites[4] = loadSprite(3);
        }
        if (portraits == null) {
            portraits = loadSprite(4);
        }
        MainCanvas.closeResource();
    }

    // One sprite from the open pack, its images built and its raw data dropped.
    private static Sprite loadSprite(int entry) {
        Sprite sprite = new Sprite();
        sprite.load(MainCanvas.readResource(entry), 0);
        sprite.setCell(0, 0, -1, -1);
        sprite.rawData = null;
        return sprite;
    }

    /**
     * Phase 5: the main menus and mission lists are drawn by drawMenu, every other screen by
     * drawDialog over the menu background, which drawDialog leaves to its caller outside a level.
     */
    static void updateMenu() {
        byte screen = MainCanvas.currentScreen;
        if (screen == 1 || screen == 12 || screen == 2 || screen == 5) {
            MainCanvas.drawMenu(fonts[0], MainCanvas.screenGraphics);
        } else {
            setClipRect(MainCanvas.screenGraphics, 0, 0, 240, 320);
            menuSprites[3].paint(MainCanvas.screenGraphics, 0, 120, 160, 0, 0, 0);
            MainCanvas.drawDialog(fonts[0], MainCanvas.screenGraphics);
        }
    }

    private static boolean lastPage;

    /**
     * Phase 12: help page helpPage of text slot 0 under the title of the item that opened it,
     * page actionStep of a 220x210 box. Select, the left soft key or a tap turn the page (and close
     * the last one), Up goes back a page, the right soft key closes.
     */
    static void updateHelpPage() {
        Graphics g = MainCanvas.screenGraphics;
        if (needsRepaint) {
            needsRepaint = false;
            setClipRect(g, 0, 0, 240, 320);
            fillColoredRect(g, 0, 0, 0, 240, 320);
            MainCanvas.drawLaidOutText(g, fonts, hudSprite, 1, helpPage > 8 ? helpPage + 2 : helpPage + 70, 0, 89, 32, 61, 21, 0, 1);
            hudSprite.paint(g, 18, 120, 56, 0, 0, 0);
            lastPage = MainCanvas.drawLaidOutText(g, fonts, hudSprite, 0, helpPage, 0, 10, 70, 220, 210, actionStep, 0);
            hudSprite.paint(g, 19, 120, 284, 0, 0, 0);
            iconSprites.paint(g, 148, 1, 318, 0, 0, 0);
            iconSprites.paint(g, 149, 224, 318, 0, 0, 0);
        }
        if ((MainCanvas.keysPressed & 0x10000) != 0 || MainCanvas.consumePointerIn(220, 298, 240, 320)) {
            actionStep = -1;
        } else if ((MainCanvas.keysReleased & 0x4020) != 0 || (MainCanvas.keysPressed & 0x8000) != 0
                || MainCanvas.consumePointerIn(0, 0, 240, 320)) {
            actionStep = lastPage ? -1 : actionStep + 1;
            needsRepaint = true;
        } else if ((MainCanvas.keysReleased & 0x404) != 0 && actionStep > 0) {
            actionStep--;
            needsRepaint = true;
        }
        if (actionStep < 0) {
            // back where the page was opened: the in-game menu or the menus
            MainCanvas.phase = (byte) (tileSprite != null ? 6 : 5);
            MainCanvas.redraw = true;
            needsRepaint = true;
        }
    }

    // Phase 7: the item is activated again through updateInput's phase-7 branch, over the notice of screen 4.
    static void updateUnavailableNotice() {
        MainCanvas.updateInput();
        if (MainCanvas.phase == 7) {
            MainCanvas.drawUnavailableNotice(fonts[0]);
            MainCanvas.drawViewport(MainCanvas.screenGraphics, 0, 0, 0, 0, true);
        }
    }

    // Phase 10: the confirmation of screen 13 in a phase of its own.
    static void updateExitConfirm() {
        MainCanvas.updateInput();
        if (MainCanvas.phase == 10) {
            MainCanvas.drawDialog(fonts[0], MainCanvas.screenGraphics);
        }
    }

    // The list cursor moved onto a row: the selection voice of the player's side.
    static void playSelectVoice() {
        MainCanvas.playSoundOnce(playerTeam == 0 ? 13 : 17);
    }

    // ---- level loading

    /** Unit types that can appear in the level being loaded; their sprite variants are built. */
    static short[] levelUnitTypes;

    /**
     * Phase 1: loads mission level (1-20) one step per frame under the loading text, as the menu
     * loader does. The level pack /lv holds the shared type tables in entry 0, then per mission m
     * (0-19) its data in entry 1 + 2m and its texts (slot 7) in entry 2 + 2m; /lvs holds the
     * sprites a level draws. The reads follow the entry order, since a pack reads only forward.
     */
    static void updateLevelLoad(int level) {
        ++MainCanvas.stepCounter;
        drawLoadingScreen();
        MainCanvas.drawTextBytes(MainCanvas.screenGraphics, fonts[0], loadingBar, 0, MainCanvas.stepCounter, 120, 170, 1, true);
        switch (MainCanvas.stepCounter) {
            case 1:
                MainCanvas.stopSound();
                clearMissionState();
                resetState(1);
                unitSprites = new Sprite[21];
                buildingSprites = new Sprite[21];
                structureSprites = new Sprite[21];
                bullets = new Sprite[21];
                overlaySprites = new Sprite[3];
                return;
            case 2:
                MainCanvas.openResource("/lv");
                loadTables(MainCanvas.readResource(0));
                loadLevel(MainCanvas.readResource(1 + 2 * (level - 1)));
                MainCanvas.setTextData(7, MainCanvas.readResource(2 + 2 * (level - 1)), null);
                MainCanvas.closeResource();
                return;
            case 3:
                // the tiles and the ability icons build only the images the level uses
                MainCanvas.openResource("/lvs");
                abilityIcons = new Sprite();
                abilityIcons.load(MainCanvas.readResource(0), 0);
                // the raw icons stay, for the icons a hero unlocks later in the mission
                buildSkillIconImages();
                portraits = loadSprite(1 + playerTeam);
                overlaySprites[0] = loadSprite(3);
                overlaySprites[1] = loadSprite(4);
                for (int i = 0; i < 9; i++) {
                    bullets[i] = overlaySprites[1];
                }
                overlaySprites[2] = loadSprite(5);
                bullets[9] = loadSprite(6);
                bullets[10] = loadSprite(7);
                tileSprite = new Sprite();
                tileSprite.load(MainCanvas.readResource(8), 0);
                buildTileImages();
                tileSprite.rawData = null;
                MainCanvas.closeResource();
                return;
            case 4:
                // unit sets 0, 6 and 12 are entries 9-11; only the variants of the level's types
                MainCanvas.openResource("/lvs");
                variantsUsed = new byte[21][];
                for (int set = 0; set <= 12; set += 6) {
                    for (int i = 0; i < levelUnitTypes.length; i++) {
                        if (unitTypes[levelUnitTypes[i]][20] == set) {
                            if (unitSprites[set] == null) {
                                unitSprites[set] = new Sprite();
                                unitSprites[set].load(MainCanvas.readResource(9 + set / 6), 0);
                                variantsUsed[set] = new byte[unitSprites[set].animFirstFrame.length / 25 + 1];
                            }
                            variantsUsed[set][unitTypes[levelUnitTypes[i]][21]] = 1;
                        }
                    }
                    if (unitSprites[set] != null) {
                        buildUnitImages(set);
                        unitSprites[set].rawData = null;
                    }
                }
                for (int i = 0; i < 3; i++) {
                    buildingSprites[i] = loadSprite(12 + i);
                }
                structureSprites[0] = loadSprite(15);
                MainCanvas.closeResource();
                return;
            case 5:
                // the minimap: one pixel per minimapScale x minimapScale tiles, centred in its 56 x 56 box
                minimapScale = (Math.max(mapWidth, mapHeight) + 55) / 56;
                minimapImage = Image.createImage(mapWidth / minimapScale, mapHeight / minimapScale);
                minimapGraphics = minimapImage.getGraphics();
                minimapOffsetX = (56 - minimapImage.getWidth()) >> 1;
                minimapOffsetY = (56 - minimapImage.getHeight()) >> 1;
                for (int x = 0; x + minimapScale <= mapWidth; x++) {
                    for (int y = 0; y + minimapScale <= mapHeight; y++) {
                        drawMinimapTile(x, y);
                    }
                }
                return;
            case 6:
                MainCanvas.openResource("/dd8");
                for (int i = 0; i < 19; i++) {
                    MainCanvas.loadSound(i, i);
                }
                MainCanvas.closeResource();
                return;
            default:
                pathFinder = new UnitManager();
                // the whole view is drawn afresh on the first frame of play
                MainCanvas.viewX = -1;
                MainCanvas.viewY = -1;
                MainCanvas.frozen = false;
                MainCanvas.redraw = true;
                MainCanvas.stepCounter = 0;
                state = 0;
                MainCanvas.phase = 2;
                MainCanvas.playSound(2 + playerTeam, 50);
                return;
        }
    }

    // A table of the level pack: u16 rows, u16 columns, then the values row by row (big-endian).
    private static short[][] readTable(java.io.DataInputStream in) throws java.io.IOException {
        short[][] table = new short[in.readShort()][in.readShort()];
        for (int i = 0; i < table.length; i++) {
            for (int j = 0; j < table[i].length; j++) {
                table[i][j] = in.readShort();
            }
        }
        return table;
    }

    /** Entry 0 of /lv: unitTypes, the abilities abilities, the upgrades upgradeTypes, tileTerrain. */
    static void loadTables(byte[] data) {
        try {
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
            unitTypes = readTable(in);
            abilities = readTable(in);
            upgradeTypes = readTable(in);
            // one terrain class per tile id; id 255 is "no tile"
            tileTerrain = new byte[256];
            in.readFully(tileTerrain, 0, in.readShort());
        } catch (java.io.IOException e) {
            throw new IllegalStateException("/lv tables");
        }
    }

    /**
     * A mission's data: the sides, the map, the objects and the rules, in the order written by
     * tools/ResourcePacks.java (levels()). Object rows are stored whole; units fill the first rows
     * of the 100, buildings of the 70.
     */
    static void loadLevel(byte[] data) {
        try {
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
            playerTeam = in.readByte();
            gold = in.readShort();
            tilePalette = in.readByte();
            timeLeft = in.readShort();
            timerOn = timeLeft > 0 ? 1 : 0;
            boolean fog = in.readByte() != 0;
            byte[] dims = new byte[2];
            in.readFully(dims);
            byte[] tiles = new byte[dims[0] * dims[1]];
            in.readFully(tiles);
            byte[] flags = new byte[tiles.length >> 2];
            in.readFully(flags);
            tileIds = MainCanvas.splitTiles(tiles, dims, flags);
            mapWidth = dims[0];
            mapHeight = dims[1];
            categoryLocks = new int[9];
            for (int i = 0; i < 9; i++) {
                categoryLocks[i] = in.readShort();
            }
            int n = in.readShort();
            forcedBuilds = null;
            if (n > 0) {
                forcedBuilds = new int[n];
                for (int i = 0; i < n; i++) {
                    forcedBuilds[i] = in.readShort();
                }
            }
            levelUnitTypes = readTable(in)[0];
            short[][] placed = readTable(in);
            units = new short[100][25];
            for (int i = 0; i < 100; i++) {
                if (i < placed.length) {
                    units[i] = placed[i];
                } else {
                    units[i][14] = -1;
                    units[i][15] = -1;
                    units[i][17] = -1;
                    units[i][18] = -1;
                }
            }
            placed = readTable(in);
            buildings = new short[70][20];
            for (int i = 0; i < 70; i++) {
                if (i < placed.length) {
                    buildings[i] = placed[i];
                } else {
                    buildings[i][4] = -1;
                    for (int j = 11; j < 20; j++) {
                        buildings[i][j] = -1;
                    }
                }
            }
            structures = readTable(in);
            placed = readTable(in);
            slots = new int[10][12];
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 12; j++) {
                    slots[i][j] = placed[i][j];
                }
            }
            unitStats = readTable(in);
            objectives = readTable(in);
            spawners = readTable(in);
            // dialogs: the level's own rows, then free rows for the game's notices
            placed = readTable(in);
            dialogs = new short[placed.length + 8][];
            for (int i = 0; i < dialogs.length; i++) {
                dialogs[i] = i < placed.length ? placed[i] : new short[4];
            }
            popups = readTable(in);
            cursorX = in.readShort();
            cursorY = in.readShort();

            // the tile codes: terrain class, then 11000 + building over its 2 x 2 tiles, 12000 +
            // structure over its width x height, 13000 + unit on its tile
            tileCodes = new short[mapWidth][mapHeight];
            fogMap = new byte[mapWidth][mapHeight];
            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight; y++) {
                    tileCodes[x][y] = tileIds[x][y] == -1 ? 0 : tileTerrain[tileIds[x][y] & 0xFF];
                    fogMap[x][y] = (byte) (fog ? 1 : 0);
                }
            }
            for (int i = 0; i < 70; i++) {
                if (buildings[i][0] > 0) {
                    for (int j = 0; j < 4; j++) {
                        tileCodes[buildings[i][1] + (j & 1)][buildings[i][2] + (j >> 1)] = (short) (11000 + i);
                    }
                }
            }
            for (int i = 0; i < structures.length; i++) {
                for (int x = 0; x < structures[i][6]; x++) {
                    for (int y = 0; y < structures[i][7]; y++) {
                        tileCodes[structures[i][1] + x][structures[i][2] + y] = (short) (12000 + i);
                    }
                }
            }
            squadSizes = new int[10];
            for (int i = 0; i < 100; i++) {
                if (units[i][0] > 0) {
                    tileCodes[units[i][1]][units[i][2]] = (short) (13000 + i);
                    if (units[i][15] >= 0) {
                        squadSizes[units[i][15]]++;
                    }
                }
            }
            // the fog opens within sight of the player's units and buildings
            for (int i = 0; fog && i < 170; i++) {
                short[] object = i < 100 ? units[i] : buildings[i - 100];
                if (object[0] > 0 && object[4] == playerTeam) {
                    int sight = unitTypes[object[3]][23];
                    for (int x = Math.max(0, object[1] - sight); x <= object[1] + sight && x < mapWidth; x++) {
                        for (int y = Math.max(0, object[2] - sight); y <= object[2] + sight && y < mapHeight; y++) {
                            if (distance(object[1], object[2], x, y) <= sight) {
                                fogMap[x][y] = 0;
                            }
                        }
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("/lv mission");
        }
        researched = new int[16];
        effectFrames = new short[0][5];
        if (floatingLabels == null) {
            floatingLabels = new int[10][5];
        }
        projectiles = new short[30][8];
        particles = new short[30][7];
        alerts = new int[5][4];
        for (int i = 0; i < alerts.length; i++) {
            alerts[i][0] = -1;
        }
        // the first hero of the player is selected; the view is centred on the cursor
        activeSlot = -1;
        for (int i = playerTeam * 5 + 4; i >= playerTeam * 5; i--) {
            if (slots[i][0] >= 0) {
                activeSlot = i;
            }
        }
        cursorPixelX = cursorX * 32;
        cursorPixelY = cursorY * 32;
        cameraX = Math.max(64, Math.min(32 * (mapWidth - 2) - 240, cursorX * 32 + 16 - 120));
        cameraY = Math.max(64, Math.min(32 * (mapHeight - 2) - 298, cursorY * 32 + 16 - 149));
        viewTileX = cameraX / 32;
        viewTileY = cameraY / 32;
    }

    /**
     * Before a mission starts (from its list, and by the loader itself on a restart): forgets the
     * effects, notices, selections and counters the previous mission left.
     */
    static void clearMissionState() {
        UnitManager.activeSearch = null;
        state = 0;
        screenState = 0;
        menuKind = 0;
        armedAbility = -1;
        cameraY3 = -1;
        cameraX2 = 0;
        menuSite = -1;
        menuBuilding = -1;
        selectedUnit = -1;
        dismissPending = false;
        actionPending = false;
        paused = false;
        gameOver = false;
        skipCameraUpdate = false;
        bossHealth = 0;
        stageTimer = 0;
        quietChecks = 0;
        lastSoundTick = 0;
        alarmOn = false;
        lastTouch = -1;
        textPage = 0;
        dialogY = 303;
        missionResult = 0;
        selectionMode = 0;
        clickMark[3] = -1;
        for (int i = 0; i < 5; i++) {
            classCellX[i] = 0;
            classCounts[i] = 0;
        }
        if (floatingLabels != null) {
            for (int i = 0; i < floatingLabels.length; i++) {
                floatingLabels[i][0] = 0;
            }
        }
        popups = null;
        dialogs = null;
        projectiles = null;
        particles = null;
        alerts = null;
        unitEffects = null;
    }

    // ---- play logic

    /** Timed skill effects per unit: the status column, its amount and the ticks left. */
    static short[][] unitEffects;
    /** Per notice id, the tickCount before which the same notice is not shown again. */
    static int[] noticeFrames = new int[12];

    /**
     * Scans the tiles within radius (by distance) of (tileX, tileY), from ring first outwards, and
     * leaves the nearest match in targetX/targetY, or -1. Mode 0: a free tile inside the two-tile
     * border that no unit has as its move goal. Mode 1: a unit, building or structure of a side
     * below 3 other than team param. Mode 2: the tile holding code param. Mode 10: reveals the
     * fog around the point when param is the player's team.
     */
    static void findTarget(int tileX, int tileY, int radius, int mode, int param, int first, int unused) {
        int best = radius + 1;
        targetX = -1;
        targetY = -1;
        if (mode == 10 && param != playerTeam) {
            return;
        }
        int reach = mode == 10 ? radius + 1 : radius;
        for (int x = tileX - reach; x <= tileX + reach; x++) {
            for (int y = tileY - reach; y <= tileY + reach; y++) {
                if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
                    continue;
                }
                int d = distance(tileX, tileY, x, y);
                if (mode == 10) {
                    // Revealed tiles, and the hidden ones just outside whose fog edge changes,
                    // get the redraw mark when renderWorld will see it.
                    boolean inView = x >= viewTileX && x < viewTileX + MainCanvas.tileViewWidth / 32 + 1 && y >= viewTileY && y < viewTileY + MainCanvas.tileViewHeight / 32 + 2;
                    if (d <= radius && (fogMap[x][y] & 1) == 1) {
                        fogMap[x][y] = (byte) (inView ? 2 : 0);
                    } else if (d == radius + 1 && fogMap[x][y] == 1 && inView) {
                        fogMap[x][y] = 3;
                    }
                    continue;
                }
                if (d > radius || d < first || d >= best) {
                    continue;
                }
                int code = tileCodes[x][y];
                boolean found;
                if (mode == 0) {
                    found = code == 0 && x >= 2 && y >= 2 && x < mapWidth - 2 && y < mapHeight - 2;
                    for (int k = 0; found && k < units.length; k++) {
                        if (units[k] != null && units[k][0] > 0 && units[k][17] == x && units[k][18] == y) {
                            found = false;
                        }
                    }
                } else if (mode == 1) {
                    found = code >= 11000 && ownerOf(code) != param && ownerOf(code) < 3 && healthOf(code) > 0
                            && (code >= 12000 || buildings[code - 11000][3] != 0);
                } else {
                    found = code == param;
                }
                if (found) {
                    best = d;
                    targetX = (short) x;
                    targetY = (short) y;
                }
            }
        }
    }

    /**
     * A unit's attribute: the status columns (13 burn on hit, 14 immune, 18 held, 28 armour %,
     * 29 bonus damage, 30 leech %, 31 reflect %) come from its timed skill effect, the others
     * from its type.
     */
    static int getUnitValue(int unit, int column) {
        int value = 0;
        if (column != 13 && column != 14 && column != 18 && column < 28) {
            value = unitTypes[units[unit][3]][column];
        }
        if (unitEffects != null && unitEffects[unit][2] > 0 && unitEffects[unit][0] == column) {
            value += unitEffects[unit][1];
        }
        return value;
    }

    /** The side owning an occupant code, -1 for a code that is no object. */
    static int ownerOf(int code) {
        if (code >= 13000) {
            return units[code - 13000][4];
        } else if (code >= 12000) {
            return structures[code - 12000][10];
        } else if (code >= 11000) {
            return buildings[code - 11000][4];
        }
        return -1;
    }

    static int healthOf(int code) {
        if (code >= 13000) {
            return units[code - 13000][0] > 0 ? units[code - 13000][5] : 0;
        } else if (code >= 12000) {
            return structures[code - 12000][11];
        } else if (code >= 11000) {
            return buildings[code - 11000][0] > 0 ? buildings[code - 11000][5] : 0;
        }
        return 0;
    }

    /** Whether the tile is on screen and not under fog. */
    static boolean isVisible(int tileX, int tileY) {
        return tileX >= viewTileX && tileX < viewTileX + MainCanvas.tileViewWidth / 32 && tileY >= viewTileY
                && tileY < viewTileY + MainCanvas.tileViewHeight / 32 && fogMap[tileX][tileY] == 0;
    }

    /** The kind of a structure code (structures [10]); -1 for any other code. */
    static int tileType(int code) {
        if (code >= 12000 && code < 13000) {
            return structures[code - 12000][10];
        }
        return -1;
    }

    /** A structure's anchor tile, where the cursor goes when it lands on it. */
    static int linkedX(int code) {
        return structures[code - 12000][1];
    }

    static int linkedY(int code) {
        return structures[code - 12000][2];
    }

    /**
     * A game notice: text entry event of the level's text slot 7, shown for 60 ticks in the strip
     * updateDialog draws, with arg as format argument 0. The same notice waits 150 ticks.
     */
    static void showMessage(int event, int arg) {
        if (tickCount < noticeFrames[event] && tickCount > noticeFrames[event] - 150) {
            return;
        }
        noticeFrames[event] = tickCount + 150;
        int x = cursorX * 32 + 16;
        int y = cursorY * 32 + 16;
        if ((event == 10 || event == 11) && slots[arg][0] >= 0) {
            x = units[slots[arg][0]][1] * 32 + 16;
            y = units[slots[arg][0]][2] * 32 + 16;
        }
        MainCanvas.setFormatArg(0, arg);
        addDialog(event, x, y, 60);
    }

    /**
     * Moves a unit along its UnitManager path: the pixel offset runs back to 0 at 4 pixels a tick,
     * then the unit steps onto the next tile if it is free. A blocked unit waits, counting [20],
     * and asks for a new path after 4 ticks. Also advances the animation frames [10] and [11].
     */
    static void moveUnit(int unit) {
        short[] u = units[unit];
        // a unit still in its building's queue stays inside
        if (u[19] > 0) {
            return;
        }
        int length = unitSprites[unitTypes[u[3]][20]].getAnimLength(unitTypes[u[3]][21] * 25 + u[7] * 8 + u[6]);
        if (u[7] == 2) {
            // The attack runs to its last frame, where the hit spark [11] plays before it starts
            // again; updateGame fires on frame 3 with no spark.
            if (u[10] < length - 1) {
                u[10]++;
            } else if (++u[11] >= overlaySprites[2].getAnimLength(0)) {
                u[10] = 0;
                u[11] = 0;
            }
        } else {
            u[10] = (short) (length > 0 ? (u[10] + 1) % length : 0);
            u[11] = 0;
        }
        if (u[12] != 0 || u[13] != 0) {
            u[12] = (short) (u[12] > 0 ? Math.max(0, u[12] - 4) : Math.min(0, u[12] + 4));
            u[13] = (short) (u[13] > 0 ? Math.max(0, u[13] - 4) : Math.min(0, u[13] + 4));
            return;
        }
        // A unit waiting for a path counts the ticks, and gives up on a goal it cannot reach.
        if (u[21] == 1) {
            if (++u[20] > 160) {
                u[21] = 0;
                u[17] = -1;
                u[18] = -1;
            }
            return;
        }
        if (u[21] != 3 || u[7] == 2) {
            return;
        }
        int dir = UnitManager.nextStep(unit);
        int x = dir < 0 ? 0 : u[1] + UnitManager.DX[dir];
        int y = dir < 0 ? 0 : u[2] + UnitManager.DY[dir];
        if (dir >= 0 && tileCodes[x][y] != 0) {
            // The goal itself taken by another unit ends the walk next to it.
            if (UnitManager.steps[unit] < UnitManager.paths[unit].length - 1) {
                u[20]++;
                if (u[20] >= 4) {
                    u[21] = 1;
                }
                return;
            }
            dir = -1;
        }
        if (dir < 0) {
            u[21] = 0;
            u[17] = -1;
            u[18] = -1;
            if (u[7] == 1) {
                u[7] = 0;
                onStateChange(unit);
            }
            updateUnit(unit);
            return;
        }
        int oldX = u[1];
        int oldY = u[2];
        if (tileCodes[oldX][oldY] == unit + 13000) {
            tileCodes[oldX][oldY] = 0;
        }
        tileCodes[x][y] = (short) (unit + 13000);
        u[1] = (short) x;
        u[2] = (short) y;
        startStepFrom(unit, oldX, oldY);
        UnitManager.advance(unit);
        u[20] = 0;
        if (u[7] != 1) {
            u[7] = 1;
            onStateChange(unit);
        }
        findTarget(x, y, getUnitValue(unit, 23), 10, u[4], 0, 4);
    }

    /** Facing 0-7 (W, NW, N, NE, E, SE, S, SW) of the offset (dx, dy). */
    static int getFacing(int dx, int dy) {
        return (getDirection(0, 0, dx, dy) + 1) / 2 % 8;
    }

    /**
     * Sends a unit toward (tileX, tileY) without re-running updateUnit: its goal becomes the free
     * tile nearest to it, and it asks for a path unless it already heads there. Kinds 9 (unit) and
     * 10 (building or structure) also make the occupant its assigned target; kind 1 keeps it.
     */
    static void issueOrder(int kind, int unit, int tileX, int tileY) {
        short[] u = units[unit];
        int goalX = u[17];
        int goalY = u[18];
        if (kind == 9 || kind == 10) {
            u[9] = tileCodes[tileX][tileY];
        }
        u[17] = -1;
        u[18] = -1;
        findTarget(tileX, tileY, 5, 0, 0, 0, 4);
        if (targetX < 0) {
            return;
        }
        u[17] = targetX;
        u[18] = targetY;
        if (targetX != goalX || targetY != goalY || u[21] == 0) {
            // a unit already waiting for a path keeps its count, which chooses the search
            if (u[21] != 1) {
                u[20] = 0;
            }
            u[21] = 1;
            // it stops fighting to walk
            if (u[7] == 2) {
                u[7] = 0;
            }
        }
    }

    /** A new action restarts the unit's animation. */
    static void onStateChange(int unit) {
        units[unit][10] = 0;
        units[unit][11] = 0;
    }

    /** Keeps the unit's mark on its tile, and the fog open around a unit of the player. */
    static void updateUnitTile(int unit) {
        short[] u = units[unit];
        if (u[19] > 0) {
            return;
        }
        if (tileCodes[u[1]][u[2]] == 0) {
            tileCodes[u[1]][u[2]] = (short) (unit + 13000);
        }
        if (u[4] == playerTeam && fogMap[u[1]][u[2]] != 0) {
            findTarget(u[1], u[2], getUnitValue(unit, 23), 10, u[4], 0, 4);
        }
    }

    /**
     * The per-tick world update: projectiles fly 12 pixels a tick and land through
     * applyDamage/applyTypeDamage, particles age, timed notices run out, and every
     * eighth tick each unit looks for targets through updateUnit. A computer unit with no target
     * takes its squad leader's.
     */
    static void updateWorld() {
        for (int i = 0; i < projectiles.length; i++) {
            short[] p = projectiles[i];
            if (p[0] == 0) {
                continue;
            }
            boolean area = p[5] == 2 || p[5] == 3 || p[5] == 4 || p[5] == 6 || p[5] == 7;
            if (!area && healthOf(p[2]) <= 0) {
                p[0] = 0;
                continue;
            }
            int tx = (area ? p[6] : p[2] >= 13000 ? units[p[2] - 13000][1] : p[2] >= 12000 ? structures[p[2] - 12000][1] : buildings[p[2] - 11000][1]) * 32 + 16;
            int ty = (area ? p[7] : p[2] >= 13000 ? units[p[2] - 13000][2] : p[2] >= 12000 ? structures[p[2] - 12000][2] : buildings[p[2] - 11000][2]) * 32 + 16;
            int dx = tx - p[0];
            int dy = ty - p[1];
            int d = Math.max(Math.abs(dx), Math.abs(dy));
            if (d > 12) {
                p[0] += dx * 12 / d;
                p[1] += dy * 12 / d;
                p[4] = (short) getDirection(0, 0, dx, dy);
                continue;
            }
            p[0] = 0;
            if (!area) {
                applyDamage(p[3], p[2]);
                continue;
            }
            // An area hit lands in the 3x3 tiles round its target, the centre through the
            // shooter and the others through the shooter's type.
            int team = ownerOf(p[3]);
            int type = units[p[3] - 13000][3];
            spawnParticle(2, 16, p[6] * 32, p[7] * 32, 4, 0);
            for (int x = p[6] - 1; x <= p[6] + 1; x++) {
                for (int y = p[7] - 1; y <= p[7] + 1; y++) {
                    int code = tileCodes[x][y];
                    if (code >= 11000 && ownerOf(code) != team && ownerOf(code) < 3 && healthOf(code) > 0) {
                        if (x == p[6] && y == p[7]) {
                            applyDamage(p[3], code);
                        } else {
                            applyTypeDamage(type, code);
                        }
                    }
                }
            }
        }
        for (int i = 0; i < particles.length; i++) {
            if (particles[i][4] > 0 && ++particles[i][5] >= particles[i][4]) {
                particles[i][4] = 0;
            }
        }
        for (int i = 0; i < dialogs.length; i++) {
            if (dialogs[i][3] > 0) {
                dialogs[i][3]--;
            }
        }
        for (int i = 0; i < units.length; i++) {
            short[] u = units[i];
            // Neutral sides stay put, and a player's unit on a plain move order keeps to it.
            if (u == null || u[0] <= 0 || u[19] > 0 || (i + tickCount) % 8 != 0 || u[4] >= 3 || u[4] == playerTeam && u[21] != 0 && u[9] <= 0) {
                continue;
            }
            if (u[4] != playerTeam && u[9] <= 0 && u[15] >= 0 && slots[u[15]][0] >= 0 && units[slots[u[15]][0]][9] > 0) {
                u[9] = units[slots[u[15]][0]][9];
            }
            updateUnit(i);
        }
    }

    /** Counts down the unit's timed skill effect. */
    static void updateUnitEffects(int unit) {
        if (unitEffects == null || unitEffects.length != units.length) {
            unitEffects = new short[units.length][3];
        }
        if (unitEffects[unit][2] > 0) {
            unitEffects[unit][2]--;
        }
    }

    /**
     * An own object (occupant code) is under attack: refreshes the alarm within 3 tiles of it in
     * alerts, or takes a free row ([0] kind: 0 building, 1 structure, 2 unit).
     */
    static void alertAttack(int code) {
        int x = code >= 13000 ? units[code - 13000][1] : code >= 12000 ? structures[code - 12000][1] : buildings[code - 11000][1];
        int y = code >= 13000 ? units[code - 13000][2] : code >= 12000 ? structures[code - 12000][2] : buildings[code - 11000][2];
        int free = -1;
        for (int i = 0; i < alerts.length; i++) {
            if (alerts[i][0] >= 0 && distance(x, y, alerts[i][1], alerts[i][2]) <= 3) {
                alerts[i][3] = 100;
                return;
            }
            if (alerts[i][0] < 0 && free < 0) {
                free = i;
            }
        }
        if (free >= 0) {
            alerts[free][0] = (code - 11000) / 1000;
            alerts[free][1] = x;
            alerts[free][2] = y;
            alerts[free][3] = 100;
        }
    }

    /**
     * Sets a hero slot's experience. Passing the threshold xpThresholds[level] raises the level and
     * the rank, unlocks the abilities whose rank is reached, and shows the level label (counters
     * kind 1) over the hero.
     */
    static void setSlotProgress(int slot, int xp) {
        slots[slot][4] = xp;
        boolean up = false;
        while (slots[slot][3] < xpThresholds.length && xp >= xpThresholds[slots[slot][3]]) {
            slots[slot][3]++;
            slots[slot][10]++;
            up = true;
        }
        if (!up) {
            return;
        }
        for (int k = 0; k < 4; k++) {
            if (unitStats[slot][8 + 2 * k] >= 0 && unitStats[slot][9 + 2 * k] <= slots[slot][10]) {
                slots[slot][6 + k] = unitStats[slot][8 + 2 * k];
            }
        }
        if (slot / 5 == playerTeam) {
            buildSkillIconImages();
        }
        for (int i = 0; i < floatingLabels.length; i++) {
            if (floatingLabels[i][0] == 0) {
                floatingLabels[i][0] = 30;
                floatingLabels[i][2] = 0;
                floatingLabels[i][3] = slot;
                floatingLabels[i][4] = 1;
                break;
            }
        }
    }

    /** A building's construction has ended: it becomes a plain building, redrawn in the tiles. */
    static void finishConstruction(int index) {
        buildings[index][0] = 1;
        for (int x = -1; x < 3; x++) {
            for (int y = -2; y < 3; y++) {
                MainCanvas.drawTileAt(tileIds, tileFlips, tileSprite, buildings[index][1] + x, buildings[index][2] + y);
            }
        }
    }

    /**
     * A burst at a tile: count particles of sprite set, animation anim, each living life ticks,
     * spread over spread pixels around the tile.
     */
    static void spawnBurst(int set, int anim, int count, int spread, int life, int tileX, int tileY) {
        for (int i = 0; i < count; i++) {
            spawnParticle(set, anim, tileX * 32 + i * spread / count - spread / 2, tileY * 32 + (count - 1 - i) * spread / count - spread / 2, life, 0);
        }
    }

    /**
     * Chooses a hero skill from the command menu: it is armed for the cursor (armedAbility), or cast at
     * once when it needs no target (kind 0 or 1).
     */
    static void chooseSkill(int slot, int skill) {
        activeSlot = slot;
        armedAbility = skill;
        if (abilities[skill][1] <= 1) {
            castSkill(skill, abilities[skill][3], abilities[skill][13] == -1 ? 0 : -5, slots[slot][0]);
            armedAbility = -1;
        }
    }

    /**
     * Casts skill (a row of abilities: [1] kind, [2] column it acts on, [4] ticks, [5] radius,
     * [13] particle animation or -1) of the hero unit with strength amount, on the hero for kinds
     * 0 and 1, at the cursor otherwise, and spends the hero's energy. Column 5 heals own units or
     * hurts hostile ones, column 24 sets hostile units burning, any other column is a timed
     * effect on own units for kinds 0 and 1 and on hostile units for the others. offset lifts the
     * particle.
     */
    static void castSkill(int skill, int amount, int offset, int unit) {
        short[] hero = units[unit];
        slots[hero[14]][2] = 0;
        int kind = abilities[skill][1];
        int column = abilities[skill][2];
        int x0 = kind <= 1 ? hero[1] : cursorX;
        int y0 = kind <= 1 ? hero[2] : cursorY;
        if (offset != 0) {
            spawnParticle(2, abilities[skill][13], x0 * 32, y0 * 32 + offset, 8, 0);
        }
        int radius = abilities[skill][5];
        if (unitEffects == null || unitEffects.length != units.length) {
            unitEffects = new short[units.length][3];
        }
        for (int x = Math.max(0, x0 - radius); x <= x0 + radius && x < mapWidth; x++) {
            for (int y = Math.max(0, y0 - radius); y <= y0 + radius && y < mapHeight; y++) {
                int code = tileCodes[x][y];
                if (code < 11000 || distance(x0, y0, x, y) > radius || healthOf(code) <= 0) {
                    continue;
                }
                boolean own = ownerOf(code) == hero[4];
                if (kind <= 1 ? !own : own || ownerOf(code) >= 3) {
                    continue;
                }
                if (column == 5 && own && code >= 13000) {
                    short[] target = units[code - 13000];
                    int max = unitTypes[target[3]][1] + (target[14] >= 0 ? unitStats[target[14]][7] * slots[target[14]][3] : 0);
                    target[5] = (short) Math.min(max, target[5] + amount);
                } else if (column == 5) {
                    if (code >= 13000) {
                        units[code - 13000][5] -= amount;
                        if (units[code - 13000][5] <= 0) {
                            killUnit(code - 13000, unit + 13000);
                        }
                    } else if (code >= 12000) {
                        structures[code - 12000][11] -= amount;
                    } else {
                        buildings[code - 11000][5] -= amount;
                        if (buildings[code - 11000][5] <= 0) {
                            destroyBuilding(code - 11000);
                        }
                    }
                } else if (code >= 13000 && column == 24) {
                    units[code - 13000][24] += amount;
                } else if (code >= 13000) {
                    unitEffects[code - 13000][0] = (short) column;
                    unitEffects[code - 13000][1] = (short) amount;
                    unitEffects[code - 13000][2] = abilities[skill][4];
                }
            }
        }
    }

    /** Selects the next hero slot of the player's side with a unit standing. */
    static void selectNextHero() {
        int base = playerTeam * 5;
        int current = activeSlot >= base && activeSlot < base + 5 ? activeSlot - base : -1;
        for (int k = 1; k <= 5; k++) {
            int slot = base + (current + k) % 5;
            if (slots[slot][0] >= 0 && units[slots[slot][0]][0] > 0) {
                activeSlot = slot;
                selectionMode = 0;
                selectedUnit = -1;
                return;
            }
        }
    }

    /** Puts the cursor on a tile and centres the camera on it, two tiles off the map edges. */
    static void focusOn(int tileX, int tileY) {
        cursorX = tileX;
        cursorY = tileY;
        followedUnit = -1;
        cursorPixelX = tileX * 32;
        cursorPixelY = tileY * 32;
        cameraX = Math.max(64, Math.min(32 * (mapWidth - 2) - 240, tileX * 32 + 16 - 120));
        cameraY = Math.max(64, Math.min(32 * (mapHeight - 2) - 298, tileY * 32 + 16 - 149));
    }

    /** '#': jumps to the newest alarm, or with none to the player's headquarters. */
    static void jumpToAlert() {
        int row = -1;
        for (int i = 0; i < alerts.length; i++) {
            if (alerts[i][0] >= 0 && (row < 0 || alerts[i][3] > alerts[row][3])) {
                row = i;
            }
        }
        if (row >= 0) {
            focusOn(alerts[row][1], alerts[row][2]);
        } else {
            int hq = findNearestHeadquarters(cursorX, cursorY);
            if (hq >= 0) {
                focusOn(buildings[hq][1], buildings[hq][2]);
            }
        }
    }

    // ---- drawing the play screen and in-game menus

    /**
     * The ground layer under the objects: particles of kind 0 (dust, sparks, remains), drawn
     * before the y-sorted objects so that units stand on them. Kind 1 (a building's explosion)
     * goes over the objects in drawObjects.
     */
    static void drawGroundLayer() {
        drawParticles(0);
    }

    /**
     * The draw queue that updateGame sorts by tile row: it holds the rows themselves, so each is
     * found again in its table. Then the projectiles and the particles over the objects.
     */
    static void drawObjects() {
        Graphics g = MainCanvas.screenGraphics;
        for (int q = 0; q < sortedCount; q++) {
            short[] row = drawQueue[q];
            int i;
            for (i = 0; i < units.length && units[i] != row; i++) {
            }
            if (i < units.length) {
                // a unit still in its building's queue stays inside
                if (row[19] <= 0) {
                    drawUnit(g, i);
                    drawUnitStatus(i);
                }
                continue;
            }
            for (i = 0; i < buildings.length && buildings[i] != row; i++) {
            }
            if (i < buildings.length) {
                drawConstruction(i);
                continue;
            }
            // structures: sprite [3] of structureSprites, animation [4]; [5] 0 stands still, as the
            // tile buffer holds it
            if (anyTileSeen(row[1], row[2], row[6], row[7])) {
                Sprite sprite = structureSprites[row[3]];
                sprite.paintAnim(g, row[4], row[5] == 0 ? 0 : tickCount, row[1] * 32 - cameraX, row[2] * 32 - cameraY, 0, 0, 0);
            }
        }
        // projectiles: bullets[kind], frame = direction (0-15) of animation 0
        for (int i = 0; i < projectiles.length; i++) {
            short[] p = projectiles[i];
            if (p[0] != 0 && bullets[p[5]] != null && fogMap[p[0] / 32][p[1] / 32] % 2 == 0) {
                bullets[p[5]].paintAnim(g, 0, p[4], p[0] - cameraX, p[1] - cameraY, 0, 0, 0);
            }
        }
        drawParticles(1);
    }

    // Particles: [0],[1] world pixels, [2] overlaySprites sprite, [3] its animation, played once over
    // the life [4] by the age [5]; kind [6] 1 is centred on a 2x2 building.
    private static void drawParticles(int kind) {
        for (int i = 0; i < particles.length; i++) {
            short[] p = particles[i];
            if (p[4] > 0 && p[6] == kind && overlaySprites[p[2]] != null) {
                Sprite sprite = overlaySprites[p[2]];
                int length = p[3] < sprite.animFrameCounts.length ? sprite.getAnimLength(p[3]) : 0;
                sprite.paintAnim(MainCanvas.screenGraphics, p[3], length * p[5] / p[4],
                        p[0] + kind * 16 - cameraX, p[1] + kind * 16 - cameraY, 0, 0, 0);
            }
        }
    }

    // True when a tile of the w x h block at (x, y) is not hidden by the fog.
    private static boolean anyTileSeen(int x, int y, int w, int h) {
        for (int i = x; i < x + w && i < mapWidth; i++) {
            for (int j = y; j < y + h && j < mapHeight; j++) {
                if (fogMap[i][j] % 2 == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A building in state 5 is being built (or rebuilt by an upgrade): the tile buffer shows its
     * plate, and its picture rises from the ground as [5] grows to the type's maximum, with a
     * progress bar like drawStructureCursor's.
     */
    private static void drawConstruction(int index) {
        short[] building = buildings[index];
        if (building[3] <= 0 || !anyTileSeen(building[1], building[2], 2, 2)) {
            return;
        }
        Graphics g = MainCanvas.screenGraphics;
        int max = unitTypes[building[3]][1];
        int done = max > 0 ? Math.min(building[5], max) : 0;
        int x = building[1] * 32 - cameraX;
        int y = building[2] * 32 - cameraY;
        Sprite sprite = buildingSprites[unitTypes[building[3]][20]];
        if (sprite != null && max > 0) {
            // a window of three tile rows ending at the footprint's bottom edge
            int h = 96 * done / max;
            g.clipRect(x, y + 64 - h, 64, h);
            sprite.paintAnim(g, unitTypes[building[3]][21], 0, x, y, 0, 0, 0);
            setClipRect(g, 0, 0, 240, 298);
        }
        fillColoredRect(g, 8947848, x + 22, y + 5, 20, 4);
        fillColoredRect(g, 16776960, x + 22, y + 5, max > 0 ? done * 20 / max : 0, 4);
        drawColoredRect(g, 0, x + 22, y + 5, 20, 4);
    }

    /**
     * The command menu over the panel frame (hudSprite 3). panelX and panelY place the
     * buttons where handleInput hit-tests them: 31x34 buttons, 66 pixels apart for the building
     * site (second row 58 lower, columns 2 and 3 share a place), 76 for training (count and
     * arrows to the right of each), 46 for hero skills, 66 for assigning and reviving.
     */
    static void drawCommandMenu() {
        Graphics g = MainCanvas.screenGraphics;
        setClipRect(g, 0, 0, 240, 320);
        panelY = 200;
        // the world under it is not redrawn while the menu is open, so the strip is cleared
        fillColoredRect(g, 0x14202C, 0, panelY - 8, 240, 298 - panelY + 8);
        drawColoredLine(g, 0xEECC77, 0, panelY - 8, 239, panelY - 8);
        int spacing = menuKind == 2 ? 76 : menuKind == 3 ? 46 : 66;
        int last = 0;
        for (int i = 0; i < 4; i++) {
            if (actionFlags[i] >= 0) {
                last = i;
            }
        }
        int width = spacing * last + (menuKind == 2 ? 62 : 31);
        panelX = menuKind == 1 ? 42 : (240 - width) / 2;
        if (actionState[1] == 2) {
            // upgrades of the building, the row '0' swaps to
            int x0 = (240 - 66 * 2 - 31) / 2;
            for (int i = 0; i < 3; i++) {
                if (upgradeFlags[i] >= 0) {
                    drawButton(g, x0 + 66 * i, panelY, upgradeFlags[i], actionState[0] == i);
                    hudSprite.paint(g, 8 + i, x0 + 66 * i, panelY, 0, 0, 0);
                }
            }
            int next = unitTypes[buildings[menuBuilding][3]][25 + actionState[0]];
            if (next >= 0) {
                fonts[0].drawString(g, "" + upgradeTypes[next][9], 120, panelY + 40, 1);
            }
        } else if (menuKind == 1 || menuKind == 6) {
            for (int row = 0; row < 2; row++) {
                byte[] flags = row == 0 ? actionFlags : actionFlagsAlt;
                for (int i = 0; i < 4; i++) {
                    if (flags[i] >= 0) {
                        int x = row == 0 ? panelX - 5 + 66 * (i < 2 ? i : 2) : 37 + 66 * (i < 2 ? i : 2);
                        int y = panelY + row * 58;
                        boolean selected = actionState[1] == row && actionState[0] == i;
                        drawButton(g, x, y, flags[i], selected);
                        int type = menuKind == 6 ? siteProduct() : buildMenuType(i + 1 + row * 4);
                        drawBuildingIcon(g, type, x, y);
                        if (selected) {
                            fonts[0].drawString(g, "" + unitTypes[type][16], 220, panelY + 40, 1);
                        }
                    }
                }
            }
        } else if (menuKind == 3) {
            for (int i = 0; i < 4; i++) {
                if (actionFlags[i] >= 0) {
                    int x = panelX + 46 * i;
                    drawButton(g, x, panelY, actionFlags[i], actionState[0] == i);
                    abilityIcons.paint(g, abilities[slots[activeSlot][6 + i]][14], x, panelY, 0, 0, 0);
                }
            }
            // the hero's energy; the skills can be used when it is full
            int max = slots[activeSlot][1];
            fillColoredRect(g, 8947848, panelX, panelY + 40, width, 3);
            fillColoredRect(g, 6482421, panelX, panelY + 40, max > 0 ? slots[activeSlot][2] * width / max : 0, 3);
        } else if (menuKind == 2 || menuKind == 4 || menuKind == 5) {
            for (int i = 0; i < 4; i++) {
                if (actionFlags[i] >= 0) {
                    int x = panelX + spacing * i;
                    boolean selected = actionState[0] == i;
                    drawButton(g, x, panelY, actionFlags[i], selected);
                    if (actionFlags[i] == 2) {
                        // no hero: the units are trained without a group, at this building
                        drawBuildingIcon(g, buildings[menuBuilding][3], x, panelY);
                    } else {
                        // the hero's portrait, cut to the button
                        g.clipRect(x + 1, panelY + 1, 29, 32);
                        portraits.paint(g, menuSlots[i][0], x, panelY, 0, 0, 0);
                        setClipRect(g, 0, 0, 240, 320);
                    }
                    if (menuKind == 2) {
                        fonts[0].drawString(g, "" + trainCounts[i], x + 53, panelY + 13, 1);
                        if (selected && !paused) {
                            iconSprites.paint(g, 0, x + 44, panelY + 2, 0, 0, 0);
                            iconSprites.paint(g, 2, x + 44, panelY + 33, 0, 0, 0);
                        }
                    }
                }
            }
        }
        // the soft key that acts here: the left one trains, the right one closes the other menus
        if (menuKind == 2) {
            iconSprites.paint(g, 148, 1, 318, 0, 0, 0);
        } else {
            iconSprites.paint(g, 149, 224, 296, 0, 0, 0);
        }
    }

    // A 31x34 button: state 0 usable, 1 and 2 shown dimmed; the cursor's is framed in yellow.
    private static void drawButton(Graphics g, int x, int y, int state, boolean selected) {
        fillColoredRect(g, state == 0 ? 0x304060 : 0x202020, x, y, 31, 34);
        drawColoredRect(g, selected ? 0xFFFF00 : 0x808080, x, y, 30, 33);
        if (selected) {
            drawColoredRect(g, 0xFFFF00, x - 1, y - 1, 32, 35);
        }
    }

    // A building type's picture, cut to the button.
    private static void drawBuildingIcon(Graphics g, int type, int x, int y) {
        Sprite sprite = buildingSprites[unitTypes[type][20]];
        if (sprite != null) {
            g.clipRect(x + 1, y + 1, 29, 32);
            sprite.paintAnim(g, unitTypes[type][21], 0, x + 1, y + 1, 0, 0, 0);
            setClipRect(g, 0, 0, 240, 320);
        }
    }

    // What a special site builds, as fillCommandMenu and handleMenuKey phase 6 choose it.
    private static int siteProduct() {
        if (buildings[menuSite][7] == 3) {
            return playerTeam == 0 ? 21 : 51;
        }
        return playerTeam == 0 ? 16 : 46;
    }

    /**
     * The strip below the world (y 298-320) across the whole width, the gold and the food as
     * drawHud gives them; drawSquadPanel repaints only its left 175 pixels.
     */
    static void drawBottomBar() {
        setClipRect(MainCanvas.screenGraphics, 0, 298, 240, 22);
        drawHud();
        setClipRect(MainCanvas.screenGraphics, 0, 0, 240, 298);
    }

    /**
     * In play: the count of each objective still open that asks for more than one, under the timer
     * at the top right. Over the menu (showingDialog, after the sound question): text slot 4,
     * entry 0, on the panel until Select or a tap closes it.
     */
    static void drawOverlay() {
        Graphics g = MainCanvas.screenGraphics;
        setClipRect(g, 0, 0, 240, 320);
        if (MainCanvas.showingDialog) {
            fillColoredRect(g, 0, 0, 0, 240, 320);
            renderOverlay(true);
            MainCanvas.drawLaidOutText(g, fonts, hudSprite, 4, 0, 0, 10, 40, 220, 240, 0, 3);
            return;
        }
        int y = 22;
        for (int i = 0; i < objectives.length; i++) {
            short[] objective = objectives[i];
            if (objective[7] > 1 && objective[8] < objective[7] && (objective[12] == 0 || objective[12] > objective[13])) {
                fonts[0].drawString(g, objective[8] + "/" + objective[7], 235, y, 8);
                y += 14;
            }
        }
    }

    /**
     * The fog edge of a tile: 0 when it is seen, else a bit for each hidden side (1 up, 2 right,
     * 4 down, 8 left; outside the map counts as hidden). 15, hidden all round, is filled flat;
     * 1-14 draw overlaySprites[0] frame 1-14 over the tile.
     */
    static int fogFrame(int tileX, int tileY) {
        if (fogMap == null || fogMap[tileX][tileY] % 2 == 0) {
            return 0;
        }
        return (isFogged(tileX, tileY - 1) ? 1 : 0) | (isFogged(tileX + 1, tileY) ? 2 : 0)
                | (isFogged(tileX, tileY + 1) ? 4 : 0) | (isFogged(tileX - 1, tileY) ? 8 : 0);
    }

    private static boolean isFogged(int x, int y) {
        return x < 0 || y < 0 || x >= mapWidth || y >= mapHeight || fogMap[x][y] % 2 == 1;
    }

    /**
     * Reveals a tile: fog 0 with the redraw mark (2) that renderWorld takes off when it repaints
     * the tile; its hidden neighbours get the mark too, as their edges change.
     */
    static void revealTile(int tileX, int tileY) {
        if (fogMap[tileX][tileY] % 2 == 0) {
            return;
        }
        fogMap[tileX][tileY] = 2;
        for (int x = tileX - 1; x <= tileX + 1; x++) {
            for (int y = tileY - 1; y <= tileY + 1; y++) {
                if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight && fogMap[x][y] == 1) {
                    fogMap[x][y] = 3;
                }
            }
        }
    }

    /** Phase 6 with state 1: the in-game menu and the screens it opens; updateInput ran first. */
    static void updateSuspended() {
        MainCanvas.drawDialog(fonts[0], MainCanvas.screenGraphics);
    }

    /** Before phase 8: the view is drawn afresh on its first frame. */
    static void resetObjectivesView() {
        objectivesRedraw = -1;
    }

    /**
     * Phase 8, the objectives view on the panel handleState draws: each objective's text (entry
     * [4] of the level's text slot 7) with its count. It is drawn when objectivesRedraw is -1,
     * as resetObjectivesView and a platform resume set it. updateInput has the way out (Select,
     * '*' from play, a tap).
     */
    static void updateObjectivesView() {
        Graphics g = MainCanvas.screenGraphics;
        if (objectivesRedraw < 0) {
            objectivesRedraw = 0;
            setClipRect(g, 0, 0, 240, 320);
            renderOverlay(true);
            fillColoredRect(g, 0, 78, 48, 84, 19);
            MainCanvas.drawLaidOutText(g, fonts, hudSprite, 1, 52, 0, 89, 58, 61, 21, 0, 1);
            hudSprite.paint(g, 18, 120, 80, 0, 0, 0);
            int y = 90;
            for (int i = 0; i < objectives.length && y < 250; i++) {
                short[] objective = objectives[i];
                MainCanvas.drawLaidOutText(g, fonts, hudSprite, 7, objective[4], 0, 10, y, 180, 30, 0, 0);
                fonts[0].drawString(g, objective[8] + "/" + objective[7], 230, y - 8, 8);
                y += 34;
            }
            hudSprite.paint(g, 19, 120, y, 0, 0, 0);
        }
        MainCanvas.updateInput();
    }

    // ---- mission end and progress

    /**
     * Checks the objectives once per frame. A row with [0] == 1 is a goal whose count [8] must
     * reach [7], one with [0] == 2 a limit whose count must not reach it. [12] > 0 gives the row a
     * time limit in play ticks, counted in [13] and shown by the HUD timer; once it runs out the
     * row counts no more: an unmet goal loses the mission, a limit held so far is kept. The
     * mission is won when every goal is met and every timed limit has run out (one such row at
     * least).
     */
    static void updateObjectives() {
        int open = 0;
        int done = 0;
        boolean lost = false;
        int left = -1;
        boolean timed = false;
        for (int i = 0; i < objectives.length; i++) {
            short[] row = objectives[i];
            if (row[0] != 1 && row[0] != 2) {
                continue;
            }
            timed |= row[12] > 0;
            if (row[12] > 0 && row[13] < row[12] && state == 0) {
                row[13]++;
            }
            boolean over = row[12] > 0 && row[13] >= row[12];
            if (row[12] > 0 && !over && (left < 0 || row[12] - row[13] < left)) {
                left = row[12] - row[13];
            }
            if (row[0] == 2) {
                if (row[8] >= row[7] && !over) {
                    lost = true;
                } else if (over) {
                    done++;
                } else if (row[12] > 0) {
                    open++;
                }
            } else if (row[8] >= row[7]) {
                done++;
            } else if (over) {
                lost = true;
            } else {
                open++;
            }
        }
        if (left >= 0) {
            timerOn = 1;
            timeLeft = left;
        } else if (timed) {
            timerOn = 0;
        }
        if (lost || (open == 0 && done > 0)) {
            endFrames = 0;
            MainCanvas.phase = 4;
            missionResult = lost ? 0 : 1;
        }
    }

    /**
     * Phase 4, the end of a mission: screen 9 after a win (missionResult 1), 10 after a loss; endFrames
     * counts the frames since the mission ended. A win raises and saves the progress at once.
     * Items 85 (next mission) and 86 (try again) set armedAbility to 1; the mission is then loaded
     * through phase 9, as a restart is. 87 leaves through phase 9 to the menu.
     */
    static void updateMissionEnd() {
        if (endFrames == 0) {
            armedAbility = -1;
            actionStep = 0;
            MainCanvas.setScreen((byte) (missionResult == 1 ? 9 : 10), (byte) 2);
            if (missionResult == 1) {
                winMission();
            }
        }
        endFrames++;
        MainCanvas.updateInput();
        if (armedAbility == 1) {
            if (missionResult == 1 && mission < 20) {
                mission++;
            }
            MainCanvas.reloadMission = true;
            MainCanvas.phase = 9;
            return;
        }
        if (MainCanvas.phase == 4) {
            MainCanvas.drawDialog(fonts[0], MainCanvas.screenGraphics);
            actionStep++;
        }
    }

    /**
     * Unlocks the mission after the one won (firstListOpen counts the open missions of the first
     * list, secondListOpen those of the second, which mission 10 opens) and one help entry for each of
     * missions 1-9; keeps the mission's record in missionRecords (wins, fewest ticks) and saves.
     */
    static void winMission() {
        if (mission < 11 && firstListOpen < mission + 1) {
            firstListOpen = (byte) (mission + 1);
        }
        if (mission > 9 && secondListOpen < mission - 9) {
            secondListOpen = (byte) (mission - 9);
        }
        if (mission < 10 && helpEntries < mission) {
            helpEntries = mission;
        }
        int[] record = missionRecords[mission - 1];
        record[0]++;
        if (record[1] == 0 || tickCount < record[1]) {
            record[1] = tickCount;
        }
        if (firstListOpen > 1) {
            MainCanvas.defaultScreen = 1;
        }
        MainCanvas.loadOrSaveSettings(true);
    }
}
