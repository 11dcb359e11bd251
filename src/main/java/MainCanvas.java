import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends Canvas implements Runnable {
   public static int mode;
   static byte[] buffer;
   static GameEngine engine;
   static byte direction;
   static byte phase2;
   static int frame;
   static short[][] unitStats;
   static short[][] enemyFrames;
   static int[] list5;
   static int enemyCount;
   static int actionStep;
   static int[][] slots;
   static int[][] cellTypes2;
   static int cursorY;
   static int cursorZ;
   static int comboCount;
   static int playerTeam;
   static int animFrame;
   static int currentLayer;
   static int itemCount;
   static GameSprite levelData;
   static GameSprite cameraData;
   static GameSprite[] fonts;
   static GameSprite cursorSprite;
   static GameSprite[] enemies;
   static GameSprite[] enemyStates;
   static GameSprite[] bullets;
   static GameSprite[] bulletStates;
   static GameSprite[] bossParts;
   static byte[] levelBytes;
   static byte[][] tileIds;
   static byte[] animBytes;
   static short[][] backdropTiles;
   static byte[] paletteBytes;
   static byte[][] blockedMap;
   static short[][] unitTypes;
   static short[][] buildings;
   static short[][] list4;
   static short[][] buildings2;
   static short[][] colorTable;
   static int[][] list3;
   static int idleCount;
   static int buildingCount;
   static int currentMap;
   static short[][] itemTable;
   static short[][] dialogs;
   static short[][] dialogTable;
   static boolean[] keyPressed;
   static boolean[] activeFlags;
   static short[][] boxFrames;
   static int bossPhase;
   static int bossTimer;
   static int bossShots;
   static int frameSkip;
   static int alertLevel;
   static int[] rowOffsets;
   static int blinkTimer2;
   static int busyFlag;
   static boolean choiceResult;
   static int coins;
   static int keys;
   static int cameraY2;
   static int cameraZ;
   static int cellWidth;
   private static String[] labels;
   private static byte[] data;
   private int frameCounter;
   private int frameDelay;
   private long lastTimestamp;
   private static long elapsedMillis;
   private static MIDlet midlet;
   private Image offscreenImage;
   private byte frameRate;
   private final byte[] keyBuffer;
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
   private static int eventSeed;
   private static long expectedKey1 = -108766562L;
   private static int expectedKey2 = -1480140048;
   private static int expectedKey6 = 408513641;

   static void pruneUnusedTiles() {
      int[] usedFrames = new int[cursorSprite.frameCounts.length];
      int[] usedCells = new int[cursorSprite.cellCount];

      // Mark the frames referenced by the current team's five slots
      for(int slot = playerTeam * 5; slot < playerTeam * 5 + 5; ++slot) {
         // Each team owns five consecutive slots. Each of the four pairs adds a frame only when
         // its threshold is within slots[slot][10] and its id is non-negative.
         if (slots[slot][0] >= 0) {
            if (unitStats[slot][9] <= slots[slot][10] && unitStats[slot][8] >= 0) {
               usedFrames[enemyFrames[unitStats[slot][8]][14]] = 1;
            }

            if (unitStats[slot][11] <= slots[slot][10] && unitStats[slot][10] >= 0) {
               usedFrames[enemyFrames[unitStats[slot][10]][14]] = 1;
            }

            if (unitStats[slot][13] <= slots[slot][10] && unitStats[slot][12] >= 0) {
               usedFrames[enemyFrames[unitStats[slot][12]][14]] = 1;
            }

            if (unitStats[slot][15] <= slots[slot][10] && unitStats[slot][14] >= 0) {
               usedFrames[enemyFrames[unitStats[slot][14]][14]] = 1;
            }
         }
      }

      for(int frameIndex = 0; frameIndex < usedFrames.length; ++frameIndex) {
         if (usedFrames[frameIndex] == 1) {
            int count = cursorSprite.frameCounts[frameIndex] & 255;

            for(int part = 0; part < count; ++part) {
               // Shift binds looser than addition, so this is (frameStart + part) * 4. Each part
               // takes 4 bytes and the first holds the cell id.
               int offset = cursorSprite.frameStart[frameIndex] + part << 2;
               usedCells[cursorSprite.cellIds[offset] & 255] = 1;
            }
         }
      }

      for(int cell = 0; cell < usedCells.length; ++cell) {
         if (usedCells[cell] == 1) {
            // Only cells reached from a marked frame are passed to setCell. The rest are left
            // untouched.
            cursorSprite.setCell(0, cell, cell, -1);
         }
      }

   }

   static void pruneUnusedLevelTiles() {
      int[] usedFrames = new int[levelData.frameCounts.length];
      int[] usedCells = new int[levelData.cellCount];

      for(int row = 0; row < tileIds.length; ++row) {
         for(int col = 0; col < tileIds[0].length; ++col) {
            int tile;
            // Tile ids are stored as signed bytes, so negatives are shifted back into 0..255.
            if ((tile = tileIds[row][col]) < 0) {
               tile += 256;
            }

            // Out-of-range ids fall back to tile 0. The id must still be below frameCounts.length.
            if (tile > levelBytes.length) {
               tile = 0;
            }

            usedFrames[tile] = 1;
         }
      }

      for(int frameIndex = 0; frameIndex < usedFrames.length; ++frameIndex) {
         if (usedFrames[frameIndex] == 1) {
            int count = levelData.frameCounts[frameIndex] & 255;

            for(int part = 0; part < count; ++part) {
               int offset = levelData.frameStart[frameIndex] + part << 2;
               usedCells[levelData.cellIds[offset] & 255] = 1;
            }
         }
      }

      for(int cell = 0; cell < usedCells.length; ++cell) {
         if (usedCells[cell] == 1) {
            levelData.setCell(currentLayer, cell, cell, -1);
         }
      }

   }

   static void resetState(int level) {
      // Level 0 does both the level 1 reset and the level 3 font reload.
      if (level == 1 || level == 0) {
         cellWidth = 0;
         cameraZ = 0;
         cameraY2 = 0;
         comboCount = 0;
         cursorZ = 0;
         enemyCount = 0;
         cursorY = -1;
         bossTimer = -1;
         bossShots = -1;
         keys = 0;
         coins = 0;
         choiceResult = false;
         busyFlag = 0;
         blinkTimer2 = 0;
         actionStep = 0;
         idleCount = 0;
         buildingCount = 0;
         rowOffsets = null;
         levelData = null;
         itemCount = 0;
         ResourceManager.freeSoundPack(0);
         list5 = null;
         itemTable = (short[][])null;
         dialogs = (short[][])null;
         dialogTable = (short[][])null;
         boxFrames = (short[][])null;
         if (enemies != null) {
            // bulletStates and enemyStates are cleared with the same index, so they must be at
            // least as long as enemies.
            for(int index = 0; index < enemies.length; ++index) {
               enemies[index] = null;
               bulletStates[index] = null;
               enemyStates[index] = null;
            }
         }

         if (list3 != null) {
            // list3 is kept across resets, and only the first field of each entry is cleared.
            for(int index = 0; index < list3.length; ++index) {
               list3[index][0] = 0;
            }
         }

         bossPhase = 0;
         enemies = null;
         bulletStates = null;
         enemyStates = null;
         cameraData = null;
         bossParts = null;
         keyPressed = null;
         activeFlags = null;
         bullets = null;
         list4 = (short[][])null;
         buildings = (short[][])null;
         buildings2 = (short[][])null;
         colorTable = (short[][])null;
         levelBytes = null;
         tileIds = (byte[][])null;
         animBytes = null;
         backdropTiles = (short[][])null;
         paletteBytes = null;
         blockedMap = (byte[][])null;
         unitTypes = (short[][])null;
         frameSkip = 0;
         alertLevel = 0;
         currentMap = -1;
         cellTypes2 = (int[][])null;
      }

      if (level == 3 || level == 0) {
         ResourceManager.openResource("/g0");
         fonts[0].loadFrames(ResourceManager.readResource(1), 0);
         fonts[0].setCell(1, 0, -1, -1);
         fonts[0].image = null;
         // fonts[3] is loaded only once, while fonts[0] is reloaded on every level 3 reset.
         if (fonts[3] == null) {
            fonts[3] = new GameSprite();
            fonts[3].loadFrames(ResourceManager.readResource(3), 0);
            fonts[3].reset();
            fonts[3].setCell(0, 0, -1, -1);
            fonts[3].image = null;
         }

         // Closes the resource opened above, after both reads.
         ResourceManager.closeResource();
      }

      animFrame = 0;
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
         graphics.drawImage(image, x + 0, y + 0, anchor);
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

   private static final void DrawEffect(Graphics graphics, String text, int x, int y) {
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
      ((GloftROLE)midlet).splashFinished();
      ((GloftROLE)midlet).launchGame();
   }

   private void updateFrame() {
   }

   public MainCanvas(MIDlet owner) {
      this.frameCounter = 0;
      // Must equal the first byte of the encrypted data, or decryptData rejects it.
      this.frameRate = 2;
      this.keyBuffer = new byte[256];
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
}
