import static org.junit.Assert.assertEquals;

/** Starts mission 1 from the main menu and drives play with keys, for the play tests. */
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -21, RSK = -22, ZERO = 48, HASH = 35;

    /** Boots, chooses mission n (1-10; the missions before it counted as won) and waits for play. */
    static void mission(int n) throws Exception {
        GameHarness.start();
        GameHarness.waitFor("the main menu", 20000, new GameHarness.Condition() {
            public boolean holds() {
                return MainCanvas.phase == 5 && MainCanvas.currentScreen == MainCanvas.defaultScreen;
            }
        });
        for (int i = 0; i < 12 && MainCanvas.menuItems[MainCanvas.selectedItem] != 36; i++) {
            GameHarness.key(DOWN);
        }
        GameHarness.key(FIRE);
        assertEquals("the first mission list", 2, MainCanvas.currentScreen);
        GameCanvas.firstListOpen = (byte) n;
        // keys are ignored for a few frames after a screen opens
        GameHarness.frames(10);
        for (int i = 0; i < 12 && MainCanvas.menuItems[MainCanvas.selectedItem] != 40 + n; i++) {
            GameHarness.key(DOWN);
        }
        assertEquals(40 + n, MainCanvas.menuItems[MainCanvas.selectedItem]);
        GameHarness.key(FIRE);
        GameHarness.waitFor("play", 30000, new GameHarness.Condition() {
            public boolean holds() {
                return MainCanvas.phase == 2 && GameCanvas.pathFinder != null && GameCanvas.state == 0;
            }
        });
        GameHarness.frames(3);
        // the mission's tutorial notes and the messages waiting for a key, if any, are read and closed
        for (int i = 0; i < 30 && (GameCanvas.popupOpen != 0 || GameCanvas.state == 2); i++) {
            tap(FIRE);
        }
    }

    /** A key pressed, held for a frame and let go. */
    static void tap(int key) throws InterruptedException {
        GloftROLE.engine.keyPressed(key);
        GameHarness.frames(1);
        GloftROLE.engine.keyReleased(key);
        GameHarness.frames(2);
    }

    /** Steps the cursor onto the tile, or onto any tile of the building or structure there. */
    static void cursorTo(int x, int y) throws InterruptedException {
        int code = GameCanvas.tileCodes[x][y];
        for (int i = 0; i < 60 && (GameCanvas.cursorX != x || GameCanvas.cursorY != y)
                && (code < 11000 || code >= 13000 || GameCanvas.tileCodes[GameCanvas.cursorX][GameCanvas.cursorY] != code); i++) {
            int dx = x - GameCanvas.cursorX;
            int dy = y - GameCanvas.cursorY;
            tap(dx > 0 ? RIGHT : dx < 0 ? LEFT : dy > 0 ? DOWN : UP);
        }
    }

    /** Chases a (maybe walking) unit with the cursor and clicks it. */
    static void clickUnit(int unit) throws InterruptedException {
        for (int i = 0; i < 5 && GameCanvas.tileCodes[GameCanvas.cursorX][GameCanvas.cursorY] != unit + 13000; i++) {
            cursorTo(GameCanvas.units[unit][1], GameCanvas.units[unit][2]);
        }
        tap(FIRE);
        GameHarness.frames(2);
    }

    /** Puts the cursor on an object (any tile of it) and selects it with FIRE. */
    static void click(int x, int y) throws InterruptedException {
        cursorTo(x, y);
        tap(FIRE);
        GameHarness.frames(2);
    }

    /**
     * Selects the hero's whole group (selectionMode 0) or the hero alone (1): a click on the hero of the
     * selected group toggles between the two.
     */
    static void select(int hero, int mode) throws InterruptedException {
        click(GameCanvas.units[hero][1], GameCanvas.units[hero][2]);
        if (GameCanvas.selectionMode != mode) {
            tap(FIRE);
        }
        assertEquals(GameCanvas.units[hero][14], GameCanvas.activeSlot);
        assertEquals(mode, GameCanvas.selectionMode);
    }

    /** The unit of the player's first hero slot with a hero standing, or -1. */
    static int hero() {
        for (int s = GameCanvas.playerTeam * 5; s < GameCanvas.playerTeam * 5 + 5; s++) {
            if (GameCanvas.slots[s][0] >= 0 && GameCanvas.units[GameCanvas.slots[s][0]][0] > 0) {
                return GameCanvas.slots[s][0];
            }
        }
        return -1;
    }

    /** The nearest unit of a side below 3 other than the player's to (x, y), or -1. */
    static int enemyNear(int x, int y) {
        int best = -1;
        for (int i = 0; i < GameCanvas.units.length; i++) {
            short[] u = GameCanvas.units[i];
            if (u != null && u[0] > 0 && u[19] == 0 && u[4] != GameCanvas.playerTeam && u[4] < 3
                    && (best < 0 || GameCanvas.distance(x, y, u[1], u[2]) < GameCanvas.distance(x, y, GameCanvas.units[best][1], GameCanvas.units[best][2]))) {
                best = i;
            }
        }
        return best;
    }

    static void until(String what, int seconds, GameHarness.Condition c) throws InterruptedException {
        GameHarness.waitFor(what, seconds * 1000L, c);
    }
}
