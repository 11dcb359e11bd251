import javax.microedition.lcdui.Canvas;

/**
 * Every field here is static, so all instances share one copy of the game state, and any field can
 * be read or changed from anywhere in the package without an instance.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Public so other classes can read and set the current mode directly.
     */
    public static int mode = 0;
    /**
     * Eight bytes, each holding the character code of '>'. Writing any byte into it also changes
     * what every other user of the shared array sees.
     */
    static byte[] buffer = { '>','>','>','>','>','>','>','>' };
    static int cycleTimer = 0;
    static boolean paused = false;
    static int energy = 0;
    static int elapsedTicks = 0;

    /**
     * Null until something assigns it, so it must not be used before then.
     */
    static UnitManager engine;
    /**
     * A byte field, so it only holds -128 to 127, and int arithmetic must be cast back before it
     * is stored.
     */
    static byte   direction  = 0;
    static byte   animStep2   = 1;
    static byte animStep = 0;
    static int   lapTime   = 0;
    static boolean paused2 = false;

    /**
     * Six entries made of the pair 4096, 8192 repeated three times. It is final only as a
     * reference, so its elements can still be changed.
     */
    static final int[] palette = {
	4096, 8192,
	4096, 8192,
	4096, 8192
    };
    /**
     * Same length as palette, six entries, all starting at zero.
     */
    static int[] colorBuffer = { 0, 0, 0, 0, 0, 0 };
    /**
     * Five rows of two bytes, all starting at -1. Each row is its own array, so rows can be
     * replaced one at a time.
     */
    static byte  mapLayers[][] = {

	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 }
    };

    
    static int funds         = 0;

    static int level   = 0;
    static int        actionCount3   = 0;

    static int cameraX3 = -1;
    static int cameraY3 = -1;

    /**
     * Four entries starting at -1, the same length and start values as pendingFlags.
     */
    static byte[] actionFlags = { -1, -1, -1, -1 };
    static byte[] pendingFlags = { -1, -1, -1, -1 };
    /**
     * Three entries where the flag arrays above have four, so an index that is valid there can be
     * out of range here.
     */
    static byte[] axisZ    = { -1, -1, -1 };

	static byte phase = 0;
 	static int offsetX = 0;
	static int offsetY = 0;
	static boolean actionPending = false;
	static boolean gameOver = false;
	static boolean fullScreen = false;
	static int enemyCount = 0;
	static int actionStep = 0;
    static boolean fireHeld = true;
    static boolean ready = false;

    static int[] cellCounts = { 0, 0, 0, 0 };
    static byte[] cellTypes  = { 0, 0, 0, 0, 0 };
    static int[] cellHits = { 0, 0, 0, 0, 0 };

    static int bulletCount = 0;
    static int cursorY = -1;
    static int cursorZ = 0;

    static int        comboCount      = 0;    
    /**
     * Nine entries that mix 0 and -1, so a reader has to test for the exact value it expects and
     * not just for nonzero.
     */
    static int[]      cornerIndices = { 0, 0, -1, -1, 0, -1, -1, -1, -1 };

    static byte difficulty = -1;
    /**
     * A short, so it only holds -32768 to 32767, and arithmetic on it must be cast back to short.
     */
    static short  damage      = -1;

    static int[]       borderColors    = { -1, -1, -1, -1 };

    static int        playerTeam     = 0;
    static int        targetIndex     = -1;
        static int activeUnit = -1;
    static int        currentLayer      = 0;
	static int eventSeed = 0;

    static int edgeMarginX = 48;

    /**
     * Starts at 48, the same as edgeMarginX, but the two are separate fields and change
     * independently.
     */
    static int cameraMode     = 48;

    static int[] actionState    = { 0, 0 };

    /**
     * Starting camera position is x 68, y 700. The other camera fields below start at 0 or -1 on
     * their own.
     */
    static int cameraX    = 68;
    static int cameraY    = 700;
    
    static int cursorX     = 4;   
    static int cursorY2     = 4;   
    static int doorOpen      = 0;
    static int scrollY      = 0;
    static int currentMap    = -1;
	static int buttonHoldTicks = 0;
    static int bonusIndex = -1;
    static boolean bonusActive = false;
	static int lastTouch = -1;

	static boolean bossAlive = false;
	static int bossHealth = 0;
	static int bossPhase = 0;
	static int bossTimer = -1;
	static int bossShots = -1;

	static int enemyKills = 0;
	static int itemsTaken = 0;
	static int deathCount = 0;
	static int checkpointX = 0;
	static byte direction2 = 0;
	 static int pauseMenuIndex = 0;
    static int optionSelected = 0;
	static int scrollLimit = 0;
	static int frameSkip = 0;
	static int alertLevel = 0;
	static int alertTimer = 0;
	static int blinkTimer = 0;
	static int nextMode = 0;
	static int bgScrollX = 0;
	static int bestTime = 0;
	static int fogLevel = 0;
	/**
	 * Ten entries: 0, then 500 doubling at each step, so entry i for i of 1 or more is 500 shifted
	 * left by i minus 1. Entry 9 is 500 * 256 = 128000, well within int range.
	 */
	static int[] colOffsets = { 0, 500, 1000, 2000, 4000, 8000, 16000, 32000, 64000, 128000 };
	static int bulletCount2 = 0;
	static int blinkTimer2 = 0;
	static int busyFlag = 0;
	static boolean choiceResult = false;
	static int healthPoints = 0;
	static int armor = 0;
	static int ammo = 0;
	static int coins = 0;
	static int keys = 0;
	static int attackFlag = 0;

	/**
	 * Twenty rows of five ints, 100 cells in all. Java fills them with zero, so no initializer is
	 * needed.
	 */
	static int[][] layerMap = new int[20][5];
	static int gridRows = 0;
	static int gridCols = 0;

	static int regionY = 0;
	static int phaseTimer = 0;
	/**
	 * Starts at 1, while the nearby position and timer fields start at 0.
	 */
	static int regionHeight = 1;

	static int cameraX2 = 0;
	static int cameraY2 = 0;
	static int cameraZ = 0;
	static int cellWidth = 0;
    /**
     * Starts at -1, while cellWidth starts at 0.
     */
    static int cellHeight = -1;
	static int activeCount = 0;

    /**
     * Twenty slots, all null until something stores into them, so readers must handle a null
     * entry.
     */
    private static String[] stringTable = new String[20];
    /**
     * Holds 488 bytes. The static block below writes indices 0 through 487 one by one, so if the
     * length changes, those writes must change with it or loading throws
     * ArrayIndexOutOfBoundsException.
     */
    private static byte[] data = new byte[488];
    private static int decodeState = 0;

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
}
