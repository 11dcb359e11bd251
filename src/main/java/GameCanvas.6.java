import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    public static int mode;
    static byte[] buffer;
    static boolean paused;
    static UnitManager engine;
    static byte direction;
    static boolean[] buildFlags;
    static final int[] lookupTable;
    static int[] counters;
    static byte[][] mapLayers;
    static int actionCount;
    static int bossHealth;
    static int bossCounter;
    static byte[][] tileLayers;
    static int scrollLimit;
    static short[][] unitStats;
    static byte[] actionFlags;
    static byte[] actionFlagsAlt;
    static byte phase;
    static boolean actionPending;
    static boolean fullScreen;
    static int actionStep;
    static boolean pendingSwap;
    static int[][] slots;
    static int bullletCount;
    static int state;
    static int actionCount2;
    static int playerTeam;
    static int activeUnit;
    static short[][] backdropTiles;
    static short[][] unitTypes;
    static short[][] buildings;
    static short[][] units;
    static short[][] buildings2;
    static int mapWidth;
    static int mapHeight;
    static int viewTileX;
    static int viewTileY;
    static int gold;
    static int[] actionState;
    static int cameraX3;
    static int cameraY3;
    static int cursorX2;
    static int cursorY;
    static int scrollX;
    static int scrollY;
    static int currentMap;
    static int screenState;
    static int fallSpeed;
    static int panelY;
    static int lastTouch;
    static int selectMode;
    static int bossPhase;
    static int itemsTaken;
    static byte direction2;
    static int itemCount;
    static int busyFlag;
    static int coins;

    /**
     * Buys one unit of type unitType at the given building if gold covers its cost. Types below 5
     * use unitTypes entry 11 + type, the others entry 36 + type. The cost is (unitTypes[entry][1]
     * + unitStats[type][7] * slots[type][3]) / 3 with integer division; for example (300 + 20 * 3)
     * / 3 = 120. When gold is short, nothing changes and message 4 is shown.
     */
    private static void spawnUnit(byte unitType, short buildingIndex) {
        int freeSlot = -1;
        int base = 0;
        byte typeIndex;
        int typeOffset;
        if (unitType < 5) {
            typeIndex = unitType;
            typeOffset = 11;
        } else {
            typeIndex = (byte) unitType;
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
            units[freeSlot][14] = (short) unitType;
            units[freeSlot][15] = -1;
            // The cost is stored before the deduction below, and gold is reduced by this stored
            // short value.
            units[freeSlot][5] = (short) cost;
            units[freeSlot][1] = buildings[buildingIndex][1];
            // The unit starts at the building's field 1 and one step past its field 2. These are
            // the same two fields later passed to focusOn.
            units[freeSlot][2] = (short) (buildings[buildingIndex][2] + 1);
            gold -= units[freeSlot][5];
            // Field 19 starts at a third of the cost, so 120 gives 40. When buildFlags[5] is set,
            // it is forced to 1 instead.
            units[freeSlot][19] = (short) (cost / 3);
            if (buildFlags[5]) {
                units[freeSlot][19] = 1;
            }
            // The building keeps the slot of its newest unit and counts one more unit in field 10.
            buildings[buildingIndex][11] = (short) freeSlot;
            buildings[buildingIndex][10]++;
        } else {
            Animations.showMessage(4, 0);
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
                bullletCount = 0;
                lastTouch = -1;
            } else {
                bullletCount++;
            }
        }
    }

    // Which corner of a 2x2 block (tiles 11000-11999) the cursor sits on, or -1.
    private static int getMergeDirection() {
        short tile;
        // Returns 0 when the matching tiles are at +x and +y, 1 at -x/+y, 2 at +x/-y and 3 at
        // -x/-y. The -x checks run first, so they win when both sides match.
        if ((tile = backdropTiles[cursorX2][cursorY]) >= 11000 && tile < 12000) {
            if (cursorX2 > 0 && backdropTiles[cursorX2 - 1][cursorY] == tile) {
                if (cursorY > 0 && backdropTiles[cursorX2][cursorY - 1] == tile) {
                    return 3;
                }
                if (cursorY < mapHeight - 1 && backdropTiles[cursorX2][cursorY + 1] == tile) {
                    return 1;
                }
            }
            if (cursorX2 < mapWidth - 1 && backdropTiles[cursorX2 + 1][cursorY] == tile) {
                if (cursorY > 0 && backdropTiles[cursorX2][cursorY - 1] == tile) {
                    return 2;
                }
                if (cursorY < mapHeight - 1 && backdropTiles[cursorX2][cursorY + 1] == tile) {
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
                        handleKey(4112);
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
                        handleKey(8256);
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
                        handleKey(1028);
                    }
                } else if ((MainCanvas.keysHeld & 0x404) != 0
                        || (MainCanvas.keysHeld & 2) != 0
                        || (MainCanvas.keysHeld & 8) != 0) {
                    // itemsTaken never drops below 0. It changes even when the cursor move below
                    // refuses to move.
                    if (busyFlag == 0) {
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
                        handleKey(2304);
                    }
                } else if ((MainCanvas.keysHeld & 0x900) != 0
                        || (MainCanvas.keysHeld & 0x80) != 0
                        || (MainCanvas.keysHeld & 0x200) != 0) {
                    if (busyFlag == 0) {
                        // Grows only while more than 5 items lie past the offset. With itemCount
                        // 8, it stops at 3.
                        if (itemCount - itemsTaken > 5) {
                            itemsTaken++;
                        }
                        moveCursorDown();
                    }
                } else if ((MainCanvas.keysPressed & 0x80000) != 0) {
                    if (busyFlag == 0 && screenState == 0) {
                        Animations.openOverview();
                        fullScreen = true;
                    }
                } else if ((MainCanvas.keysPressed & 0x10000) == 0
                        && (!MainCanvas.isClickedIn(208, 289, 236, 317) || screenState != 2)
                        && (!MainCanvas.isClickedIn(0, 50, 43, 72) || screenState == 2)) {
                    if ((MainCanvas.keysPressed & 0x40000) != 0) {
                        if (busyFlag == 0 && screenState != 2 && state == 0) {
                            Animations.pause();
                            // The phase is saved only when it is not already 8, so a second pause
                            // keeps the phase from before the first one.
                            if (MainCanvas.phase != 8) {
                                direction2 = MainCanvas.phase;
                            }
                            MainCanvas.phase = 8;
                            pendingSwap = true;
                        }
                    } else if ((MainCanvas.keysPressed & 0x8000) == 0
                            && !MainCanvas.isClickedIn(0, 298, 31, 320)
                            && (!MainCanvas.isClickedIn(4, 289, 32, 317) || screenState != 2)) {
                        // In screenState 2, this forwards bit 1. Otherwise it enters action mode,
                        // but only when the active unit's slot index is valid, its entry is
                        // non-null and its field 5 is positive.
                        if (((MainCanvas.keysPressed & 1) != 0 || (MainCanvas.isClickedIn(0, 0, 46, 46) && screenState != 2))
                                && busyFlag == 0) {
                            if (screenState == 2) {
                                actionPending = true;
                                onKeyPressed(1);
                            } else if (activeUnit >= 0
                                    && slots[activeUnit][0] >= 0
                                    && units[slots[activeUnit][0]] != null
                                    && units[slots[activeUnit][0]][5] > 0) {
                                screenState = 2;
                                phase = 3;
                                // planActions runs after phase is set to 3 and before actionStep
                                // is reset.
                                planActions();
                                actionStep = 0;
                                actionPending = true;
                            }
                        }
                    } else if (busyFlag == 0) {
                        if (screenState == 2) {
                            if (phase == 2) {
                                actionPending = true;
                                onKeyPressed(32768);
                            }
                        } else if (screenState == 0) {
                            state = 1;
                            actionStep = -1;
                            MainCanvas.phase = 6;
                            MainCanvas.setState((byte) 3, (byte) 2);
                        }
                    }
                } else if (busyFlag == 0) {
                    if (screenState == 2) {
                        if (phase != 2) {
                            actionPending = true;
                            onKeyPressed(32768);
                        }
                    } else if (selectMode != 1 && actionStep > 3) {
                        Animations.selectNextUnit();
                        if (MainCanvas.sfxOn && activeUnit >= 0) {
                            Animations.focusOn(units[slots[activeUnit][0]][1], units[slots[activeUnit][0]][2]);
                        }
                    }
                }
            }
            // This runs whether or not MainCanvas.phase is 6.
            if ((MainCanvas.keysReleased & 0x4020) != 0) {
                processTurn();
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
                    if (MainCanvas.pointerIndex == 4
                            || MainCanvas.pointerIndex == 5
                            || MainCanvas.pointerIndex == 6
                            || MainCanvas.pointerIndex == 18) {
                        int cx = cursorX2;
                        int cy = cursorY;
                        int dir;
                        // Moves to the block's lowest x and y: dir 1 moves x down by one, 2 moves
                        // y down by one, and 3 moves both. For 0 or -1 the tile is kept. A cursor
                        // at (5,4) with dir 3 becomes (4,3), so x = 128 - cameraX3.
                        if ((dir = getMergeDirection()) == 1) {
                            cx--;
                        } else if (dir != 2) {
                            if (dir == 3) {
                                cx--;
                                cy--;
                            }
                        } else {
                            cy--;
                        }
                        x = cx * 32 - cameraX3;
                        y = cy * 32 - cameraY3 + 0;
                        size = 54;
                    } else {
                        x = scrollX - cameraX3;
                        y = scrollY - cameraY3 + 0;
                        size = 24;
                    }
                    int hitSize = size;
                    if (MainCanvas.consumeClickIn(x, y, x + hitSize, y + hitSize, false)) {
                        processTurn();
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
                    switch (phase) {
                        case 1:
                            // Slots 2 and 3 share column 2, 66 pixels apart, and the second row
                            // starts 58 pixels lower. A first tap selects a slot and row. Tapping
                            // the selected slot again confirms with 16416, the same 0x4020 mask as
                            // the confirm key. The break statements leave only the for loop.
                            for (int slot = 0; slot < 4; slot++) {
                                int column = slot < 2 ? slot : 2;
                                if (actionFlags[slot] >= 0 && actionState[1] < 2
                                        && MainCanvas.consumeClickIn(fallSpeed - 5 + 66 * column, panelY,
                                        fallSpeed - 5 + 66 * column + 31, panelY + 34, false)) {
                                    if (actionState[1] == 0 && actionState[0] == slot && actionFlags[slot] != 1) {
                                        actionPending = true;
                                        onKeyPressed(16416);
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
                                        onKeyPressed(16416);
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
                                    if (MainCanvas.consumeClickIn(fallSpeed + 76 * slot, panelY + 0,
                                            fallSpeed + 76 * slot + 31, panelY + 0 + 34, false)) {
                                        actionState[1] = 0;
                                        actionState[0] = slot;
                                        break;
                                    } else {
                                        if (actionState[1] == 0 && actionState[0] == slot && !paused) {
                                            if (MainCanvas.consumeClickIn(fallSpeed + 44 + 76 * slot, panelY + 2,
                                                    fallSpeed + 44 + 76 * slot + 18, panelY + 2 + 13, false)) {
                                                handleKey(1028);
                                                actionStep = 0;
                                                break;
                                            } else {
                                                if (MainCanvas.consumeClickIn(fallSpeed + 44 + 76 * slot, panelY + 23 + 10,
                                                        fallSpeed + 44 + 76 * slot + 18, panelY + 23 + 13 + 10, false)) {
                                                    handleKey(2304);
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
                                        && MainCanvas.consumeClickIn(fallSpeed + 46 * slot, panelY,
                                        fallSpeed + 46 * slot + 31, panelY + 34, false)) {
                                    if (actionState[1] == 0 && actionState[0] == slot && actionFlags[slot] != 1) {
                                        actionPending = true;
                                        onKeyPressed(16416);
                                        break;
                                    } else {
                                        if (actionFlags[slot] < 2) {
                                            handleKey(4112);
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
                                        && MainCanvas.consumeClickIn(fallSpeed + 66 * slot, panelY, fallSpeed + 66 * slot + 31, panelY + 34, false)) {
                                    if (actionState[1] == 0 && actionState[0] == slot) {
                                        actionPending = true;
                                        onKeyPressed(16416);
                                        break;
                                    } else {
                                        if (actionFlags[slot] < 2) {
                                            handleKey(4112);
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
     * Building tiles 12000-12999 whose buildings2 entry has field 11 above 0 or field 10 equal to
     * 5 are skipped as a whole. The 2x2 block adds one extra step. currentMap is set to -1 after
     * any move. With coins 1, the cursor is clamped to the view rows viewTileY to viewTileY + 10.
     * Landing on a tile of type 5 moves the cursor to that tile's linked coordinates.
     */
    private static void moveCursorUp() {
        if (busyFlag == 0 && screenState == 0 && cursorY > 2 && bossPhase <= 0) {
            if (backdropTiles[cursorX2][cursorY] >= 12000 && backdropTiles[cursorX2][cursorY] < 13000) {
                short tile = backdropTiles[cursorX2][cursorY];
                if (buildings2[tile - 12000][11] > 0 || buildings2[tile - 12000][10] == 5) {
                    for (int row = cursorY - 1; row >= 0 && backdropTiles[cursorX2][row] == tile; row--) {
                        cursorY--;
                    }
                }
            }
            int dir;
            if ((dir = getMergeDirection()) == 2 || dir == 3) {
                cursorY--;
            }
            cursorY--;
            currentMap = -1;
            if (coins == 1 && cursorY < viewTileY) {
                cursorY = viewTileY;
            }
            if (Effects.tileType(backdropTiles[cursorX2][cursorY]) == 5) {
                cursorX2 = Effects.linkedX(backdropTiles[cursorX2][cursorY]);
                cursorY = Effects.linkedY(backdropTiles[cursorX2][cursorY]);
            }
        }
    }

    private static void moveCursorDown() {
        // The same rules as moving up apply, mirrored. The limit is mapHeight - 3 before the step.
        if (busyFlag == 0 && screenState == 0 && cursorY < mapHeight - 1 - 2 && bossPhase <= 0) {
            if (backdropTiles[cursorX2][cursorY] >= 12000 && backdropTiles[cursorX2][cursorY] < 13000) {
                short tile = backdropTiles[cursorX2][cursorY];
                if (buildings2[tile - 12000][11] > 0 || buildings2[tile - 12000][10] == 5) {
                    for (int row = cursorY + 1; row < mapHeight && backdropTiles[cursorX2][row] == tile; row++) {
                        cursorY++;
                    }
                }
            }
            int dir;
            if ((dir = getMergeDirection()) == 0 || dir == 1) {
                cursorY++;
            }
            cursorY++;
            currentMap = -1;
            if (coins == 1 && cursorY > viewTileY + 10) {
                cursorY = viewTileY + 10;
            }
            if (Effects.tileType(backdropTiles[cursorX2][cursorY]) == 5) {
                cursorX2 = Effects.linkedX(backdropTiles[cursorX2][cursorY]);
                cursorY = Effects.linkedY(backdropTiles[cursorX2][cursorY]);
            }
        }
    }

    private static void moveCursorLeft() {
        // In this direction the 2x2 check runs before the building skip, unlike the other three
        // moves. With coins 1, the view columns are viewTileX to viewTileX + 7.
        if (busyFlag == 0 && screenState == 0 && cursorX2 > 2 && bossPhase <= 0) {
            int dir;
            if ((dir = getMergeDirection()) == 1 || dir == 3) {
                cursorX2--;
            }
            if (backdropTiles[cursorX2][cursorY] >= 12000 && backdropTiles[cursorX2][cursorY] < 13000) {
                short tile = backdropTiles[cursorX2][cursorY];
                if (buildings2[tile - 12000][11] > 0 || buildings2[tile - 12000][10] == 5) {
                    for (int row = cursorX2 - 1; row >= 0 && backdropTiles[row][cursorY] == tile; row--) {
                        cursorX2--;
                    }
                }
            }
            cursorX2--;
            currentMap = -1;
            if (coins == 1 && cursorX2 < viewTileX) {
                cursorX2 = viewTileX;
            }
            if (Effects.tileType(backdropTiles[cursorX2][cursorY]) == 5) {
                cursorX2 = Effects.linkedX(backdropTiles[cursorX2][cursorY]);
                cursorY = Effects.linkedY(backdropTiles[cursorX2][cursorY]);
            }
        }
    }

    private static void moveCursorRight() {
        // The same rules as moving left apply, mirrored, with the building skip first. The limit
        // is mapWidth - 3 before the step.
        if (busyFlag == 0 && screenState == 0 && cursorX2 < mapWidth - 1 - 2 && bossPhase <= 0) {
            if (backdropTiles[cursorX2][cursorY] >= 12000 && backdropTiles[cursorX2][cursorY] < 13000) {
                short tile = backdropTiles[cursorX2][cursorY];
                if (buildings2[tile - 12000][11] > 0 || buildings2[tile - 12000][10] == 5) {
                    for (int row = cursorX2 + 1; row < mapWidth && backdropTiles[row][cursorY] == tile; row++) {
                        cursorX2++;
                    }
                }
            }
            int dir;
            if ((dir = getMergeDirection()) == 0 || dir == 2) {
                cursorX2++;
            }
            cursorX2++;

            currentMap = -1;
            if (coins == 1 && cursorX2 > viewTileX + 7) {
                cursorX2 = viewTileX + 7;
            }
            if (Effects.tileType(backdropTiles[cursorX2][cursorY]) == 5) {
                cursorX2 = Effects.linkedX(backdropTiles[cursorX2][cursorY]);
                cursorY = Effects.linkedY(backdropTiles[cursorX2][cursorY]);
            }
        }
    }
}
