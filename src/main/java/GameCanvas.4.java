import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

    static int[][] slots;
    static int state;

    static boolean fullScreen;
    public static int lapTime;
    static boolean[] buildFlags;
    static int stageTimer;
    static short targetX;
    static short targetY;
    static int screenState;
    static int mapWidth;
    static int mapHeight;
    static int viewTileX;
    static int viewTileY;
    static int cameraDx;
    static int cameraDy;
    static int cursorY;
    static int cursorZ;
    static int comboCount;
    static int flashTimer;
    static int playerTeam;
    static int activeUnit;
    static int animFrame;
    static byte scene;
    static int buildingCount;
    static int cameraX;
    static int cameraY;
    static int blinkTimer;
    static int idleCount;
    static int enemyCount2;
    static int bossTimer;
    static int bossShots;
    static byte[] cellTypes;
    static short[][] cellShorts;
    static byte[] actionFlagsAlt;
    static int[][] cellTypes2;
    static int attackFlag;
    static int frame;
    static int activeCount;
    static short[][] unitStats;
    static int sortedCount;
    static short[][] buildings2;
    static boolean gameOver;
    static int coins;
    static int scrollLock;
    static int lastTouch;
    static short[][] unitTypes;
    static short[][] effectData;
    static Sprite iconSprites;
    static int gold;
    static Sprite bossSprite;
    static int energy;
    static short[][] buildings;
    static short[][] backdropTiles;
    static int actionStep;
    static short[][] units;
    static short[][] effectFrames;
    static byte[] axisZ;
    static Sprite[] fonts;
    static byte direction;
    static byte phase2;
    static int nextMode;
    static boolean actionPending;
    static int mode;
    static boolean paused2;
    static UnitManager engine;
    static byte[] buffer;
    static int[] colorBuffer;

    /**
     * Runs one game tick: the counters, the draw queue, the simulation while state is 0, input,
     * the camera, then rendering. The simulation uses slot, unit and building data from the
     * previous tick.
     */
    private void updateGame() {
        // actionStep counts up and wraps to 0 on reaching 65535. activeCount copies it only when
        // the two already match or when actionStep is 0.
        if (activeCount - actionStep == 0) {
            actionStep = actionStep + 1;
            if (actionStep >= 65535) {
                actionStep = 0;
            }
            activeCount = actionStep;
        } else if (actionStep == 0) {
            activeCount = actionStep;
        }
        int i = 0;
        while (i < 6) {
            colorBuffer[i] = 0;
            i++;
        }
        // enemyCount2 still holds last tick's count here, because it is zeroed and recounted
        // further down.
        if (enemyCount2 < 40) {
            spawnUnits();
        }
        gameOver = false;
        // While this flag is set, gold is pinned at 9999 every tick.
        if (buildFlags[4]) {
            gold = 9999;
        }
        blinkTimer = 0;
        // Each team owns five consecutive slots, playerTeam*5 to playerTeam*5+4. A negative
        // slots[i][0] marks an empty slot.
        i = playerTeam * 5;
        while (i < playerTeam * 5 + 5) {
            if (slots[i][0] >= 0) {
                if (units[slots[i][0]][4] == playerTeam) {
                    blinkTimer++;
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
        // buildings below, plus the buildings2 entries in range.
        cellShorts = new short[170][];
        sortedCount = 0;
        flashTimer = 0;
        enemyCount2 = 0;
        i = 0;
        while (i < 100) {
            if (units[i] != null) {
                if (units[i][0] > 0) {
                    short actionStep;
                    short index2;
                    if (units[i][4] == playerTeam) {
                        flashTimer++;
                    } else {
                        enemyCount2++;
                    }
                    actionStep = units[i][1];
                    index2 = units[i][2];
                    // The view spans tiles viewTileX-1..viewTileX+8 and viewTileY-1..viewTileY+11.
                    // The one-tile margin keeps sprites straddling the edge drawn. viewTileX/Y are
                    // still last tick's values, because they are recomputed only after the camera
                    // moves.
                    if (actionStep >= viewTileX - 1 && actionStep <= viewTileX + 7 + 1 && index2 >= viewTileY - 1 && index2 <= viewTileY + 10 + 1) {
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
                    short actionStep2;
                    short index3;
                    actionStep2 = buildings[i][1];
                    index3 = buildings[i][2];
                    if (actionStep2 >= viewTileX - 1 && actionStep2 <= viewTileX + 7 + 1 && index3 >= viewTileY - 1 && index3 <= viewTileY + 10 + 1) {
                        queueItem((byte)1, i);
                    }
                }
            }
            i++;
        }
        i = buildings2.length - 1;
        for (;;) {
            short actionStep3;
            short index4;
            if (i < 0) {
                break;
            }
            // buildings2 is scanned backwards and with a two-tile margin, unlike units and
            // buildings.
            if (buildings2[i][0] == 4) {
                actionStep3 = buildings2[i][1];
                index4 = buildings2[i][2];
                if (actionStep3 >= viewTileX - 2 && actionStep3 <= viewTileX + 7 + 2 && index4 >= viewTileY - 2 && index4 <= viewTileY + 10 + 2) {
                    queueItem((byte)2, i);
                }
            }
            i--;
        }
        // Must run after all three queues are filled.
        sortDrawQueue();
        if (!actionPending) {
            onKeyPressed(frame);
        }
        if (state == 0) {
            if (screenState != 2) {
                Effects.update();
                i = 0;
                for (;;) {
                    int index5;
                    if (i >= 10) {
                        break;
                    }
                    // Every 10th animFrame, slots[i][2] regains 1 point until it reaches the cap
                    // in slots[i][1].
                    if (animFrame % 10 == 0) {
                        if (slots[i][2] < slots[i][1]) {
                            slots[i][2]++;
                        }
                    }
                    if (slots[i][0] >= 0) {
                        index5 = slots[i][0];
                        if (units[index5][7] == 0) {
                            short actionStep4;
                            short index6;
                            index6 = units[index5][1];
                            actionStep4 = units[index5][2];
                            // -1 means no target. The 3x3 scan reads backdropTiles at the unit's
                            // tile plus and minus one, so the unit must not sit on the outer map
                            // row or column.
                            targetX = -1;
                            targetY = -1;
                            // Look for a neighbouring tile held by an enemy building (tile codes 11000..11999)
                            int j = -1;
                            while (j < 2) {
                                int ii = -1;
                                while (ii < 2) {
                                    // Tile codes 11000..11999 hold building index plus 11000. Only
                                    // buildings of another team with [3] == 0 qualify.
                                    if (backdropTiles[index6 + j][actionStep4 + ii] >= 11000 && backdropTiles[index6 + j][actionStep4 + ii] < 12000 && buildings[backdropTiles[index6 + j][actionStep4 + ii] - 11000][4] != units[index5][4]) {
                                        if (buildings[backdropTiles[index6 + j][actionStep4 + ii] - 11000][3] == 0) {
                                            targetX = (short)(index6 + j);
                                            targetY = (short)(actionStep4 + ii);
                                            // This break leaves only the inner loop. A match in a
                                            // later row of the 3x3 block therefore replaces one
                                            // found earlier.
                                            break;
                                        }
                                    }
                                    ii++;
                                }
                                j++;
                            }
                            int value;
                            if (targetX >= 0 && targetY >= 0) {
                                int index7;
                                index7 = backdropTiles[targetX][targetY] - 11000;
                                // Strength is 30 plus slot level times stat 16 of the same slot
                                // index. For example, level 2 and stat 5 give 40.
                                int value2 = 30 + slots[units[index5][14]][3] * unitStats[units[index5][14]][16];
                                // Team 1 pushes building [8] down and every other team pushes it
                                // up. The overshoot past zero goes to slots[i][5]. For example,
                                // [8]=10 minus 40 gives -30, so value is 50. [8]=-10 plus 40 gives
                                // 30, so value is 10.
                                if (units[index5][4] == 1) {
                                    buildings[index7][8] -= value2;
                                    if (buildings[index7][8] < 0) {
                                        value = -buildings[index7][8] + 20;
                                    } else {
                                        value = 0;
                                    }
                                } else {
                                    buildings[index7][8] += value2;
                                    if (buildings[index7][8] > 0) {
                                        value = buildings[index7][8] - 20;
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
                // attackFlag counts consecutive 10-frame checks in which some effectFrames entry
                // has [4] == 2. 120 such checks, which is 1200 frames, fire trigger 8 and restart
                // the count.
                if (animFrame % 10 == 0) {
                    int flag;
                    flag = 0;
                    for (i = 0; i < effectFrames.length; i++) {
                        if (effectFrames[i][4] == 2) {
                            flag = 1;
                            break;
                        }
                    }
                    if (flag == 1) {
                        attackFlag = attackFlag + 1;
                    } else {
                        attackFlag = 0;
                    }
                    if (attackFlag >= 120) {
                        Animations.trigger(8, 0);
                        attackFlag = 0;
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
                        int interactIndex;
                        interactIndex = findNearestUnit(0, 0);
                        // With no slot unit and no result from findNearestUnit, the round ends
                        // into phase 4 with nextMode 0.
                        if (interactIndex == -1) {
                            coins = 0;
                            MainCanvas.phase = 4;
                            nextMode = 0;
                        }
                    }
                }
                // Every 80 frames, each player building whose [8] is at or below zero pays
                // unitTypes[type][17] gold. The total is capped at 9999.
                if (animFrame % 80 == 0) {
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
                    animFrame++;
                }
            }
            // Entries count [3] down. The tick after [3] reaches 0, the entry is marked free with
            // [0] = -1.
            i = 0;
            for (;;) {
                if (i >= cellTypes2.length) {
                    break;
                }
                if (cellTypes2[i][3] > 0) {
                    cellTypes2[i][3]--;
                } else {
                    cellTypes2[i][0] = -1;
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
                Effects.updateSuspended();
                return;
            }
        }
        // fullScreen lasts one tick. It skips camera movement and clamping once and is then
        // cleared.
        if (!fullScreen) {
            if (screenState != 2) {
                if (scrollLock == 0) {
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
            if (cameraY > 32 * (mapHeight - 2) - 320 + 0 + 22) {
                cameraY = 32 * (mapHeight - 2) - 320 + 0 + 22;
            }
        } else {
            fullScreen = false;
        }
        viewTileX = cameraX / 32;
        viewTileY = cameraY / 32;
        if (state == 0) {
            if (screenState != 2) {
                // Building timers and production advance only on even animFrames.
                if (animFrame % 2 == 0) {
                    buildingCount = 0;
                    i = 0;
                    for (;;) {
                        if (i >= 70) {
                            break;
                        }
                        if (buildings[i] != null) {
                            if (buildings[i][0] == 5) {
                                // Building countdown [8] falls by 1 per update while [5] grows to
                                // unitTypes[type][1]. Reaching 1 signals completion, and the
                                // building is removed on the update that reaches 0.
                                if (buildings[i][8] > 0) {
                                    buildings[i][8]--;
                                    if (buildings[i][5] < unitTypes[buildings[i][3]][1]) {
                                        buildings[i][5]++;
                                    }
                                    if ((buildings[i][8]) == 1) {
                                        if (buildings[i][3] > 0) {
                                            Animations.trigger(1, 0);
                                            if (Effects.isVisible(buildings[i][1], buildings[i][2])) {
                                                MainCanvas.playSoundOnce(6);
                                            }
                                            int index2 = 0;
                                            while (index2 < effectData.length) {
                                                // An objective counts a built building when it is
                                                // active ([3] == 1) and not limited ([12] == 0, or
                                                // [12] exceeds [13]). Its filter [5] must be -2, -3
                                                // or this building's type, and [6] must be -1 or -4.
                                                // Counter [8] stops at [7].
                                                if (effectData[index2][3] == 1) {
                                                    if (effectData[index2][12] == 0 || effectData[index2][12] > effectData[index2][13]) {
                                                        if (effectData[index2][5] == -2 || effectData[index2][5] == -3 || effectData[index2][5] == buildings[i][3]) {
                                                            if (effectData[index2][6] == -1 || effectData[index2][6] == -4) {
                                                                if (effectData[index2][8] < effectData[index2][7]) {
                                                                    effectData[index2][8]++;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                index2++;
                                            }
                                        }
                                    }
                                }
                                if (buildings[i][0] == 5) {
                                    if ((buildings[i][8]) == 0 || buildings[i][3] == 0) {
                                        Animations.removeBuilding(i);
                                    }
                                }
                            }
                            if (buildings[i][0] > 0) {
                                if (buildings[i][3] > 0) {
                                    // Building [10] is the queue length. Entries [11..19] hold
                                    // queued unit ids, with the head at [11], and units[id][19] is
                                    // that unit's remaining build time.
                                    short count = buildings[i][10];
                                    if (count > 0) {
                                        short id = buildings[i][11];
                                        if (units[id][19] > 0) {
                                            units[id][19]--;
                                            if (units[id][19] == 0) {
                                                if (Effects.isVisible(units[id][1], units[id][2])) {
                                                    MainCanvas.playSoundOnce(7);
                                                }
                                                int i2 = 0;
                                                while (i2 < effectData.length) {
                                                    if (effectData[i2][3] == 1) {
                                                        if (effectData[i2][12] == 0 || effectData[i2][12] > effectData[i2][13]) {
                                                            // Units match an objective filter of -1, -3 or their
                                                            // own type, so -3 counts both buildings and units.
                                                            if (effectData[i2][5] == -1 || effectData[i2][5] == -3 || effectData[i2][5] == units[id][3]) {
                                                                if (effectData[i2][6] == -1 || effectData[i2][6] == -4) {
                                                                    if (effectData[i2][8] < effectData[i2][7]) {
                                                                        effectData[i2][8]++;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                    i2++;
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
                                                Effects.placeNear(units[id][1], units[id][2], 5, 0, 0, 0, 4);
                                                // unit tile codes start at 13000
                                                backdropTiles[targetX][targetY] = (short)(id + 13000);
                                                units[id][1] = targetX;
                                                units[id][2] = targetY;
                                                // The unit is detached and reattached so the manager
                                                // indexes it at its new tile.
                                                UnitManager.detach(id);
                                                UnitManager.attach(id, units[id][1], units[id][2]);
                                                Effects.placeNear(units[id][1], units[id][2], Animations.getUnitValue(id, 23), 10, units[id][4], 0, 4);
                                                // Shifts the nine-entry queue forward by one and
                                                // frees the last place with -1.
                                                int i3 = 0;
                                                while (i3 < 8) {
                                                    buildings[i][11 + i3] = buildings[i][11 + i3 + 1];
                                                    i3++;
                                                }
                                                buildings[i][19] = -1;
                                                // A unit assigned to a slot walks to that slot's
                                                // unit. Otherwise it walks to the building index
                                                // returned by findNearestUnit, if there is one.
                                                if (units[id][15] >= 0) {
                                                    updateUnit(1, id, units[slots[units[id][15]][0]][1], units[slots[units[id][15]][0]][2]);
                                                } else {
                                                    int i4 = findNearestUnit(units[id][1], units[id][2]);
                                                    if (i4 >= 0) {
                                                        updateUnit(1, id, buildings[i4][1], buildings[i4][2]);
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
                            if (units[i][14] < 0 || Animations.getUnitState(i, 18) != 1 || units[i][12] != 0 || units[i][13] != 0) {
                                Animations.moveUnit(i);
                            }
                        }
                        // Cooldown [23] also runs down for units with [0] <= 0.
                        if (units[i][23] > 0) {
                            units[i][23]--;
                        }
                    }
                    i++;
                }
                // cursorY of -1 means no unit is waiting for a path. The search resumes after
                // bossShots, then after bossTimer, so waiting units are served one per tick in
                // turn. The first pass also requires a selection match.
                if (cursorY == -1) {
                    i = bossShots + 1;
                    while (i < units.length) {
                        if (units[i] != null) {
                            if (units[i][0] > 0) {
                                if (getSelectionMatch(i) > 0) {
                                    if (units[i][21] == 1) {
                                        if (units[i][17] >= 0) {
                                            if (units[i][18] >= 0) {
                                                bossShots = i;
                                                cursorY = i;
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
                        bossShots = -1;
                        cursorY = -1;
                    }
                    if (cursorY == -1) {
                        i = bossTimer + 1;
                        while (i < units.length) {
                            if (units[i] != null) {
                                if (units[i][0] > 0) {
                                    if (units[i][21] == 1) {
                                        if (units[i][17] >= 0) {
                                            if (units[i][18] >= 0) {
                                                cursorY = i;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            i++;
                        }
                        if (i == units.length) {
                            bossTimer = -1;
                        }
                    }
                }
                // cursorZ counts ticks on which the same unit stays pending. After more than 20 it
                // is dropped, and bossTimer makes the next search start past it.
                if (cursorY >= 0) {
                    if (cursorY == comboCount) {
                        cursorZ++;
                    }
                }
                if (cursorZ > 20) {
                    cursorZ = 0;
                    bossTimer = cursorY;
                    cursorY = -1;
                    UnitManager.activePath = null;
                }
                comboCount = cursorY;
                if (cursorY >= 0) {
                    if (units[cursorY] != null) {
                        if (units[cursorY][0] > 0) {
                            boolean flag = false;
                            // A full search (mode 0) needs a target, [20] of at least 8, and a
                            // goal that is either a 12000..12999 tile or at least 3 tiles away.
                            // Otherwise mode 2 runs only when [20] % 8 is 0 or 1.
                            if (units[cursorY][17] > 0 && units[cursorY][18] > 0 && units[cursorY][20] >= 8) {
                                if (backdropTiles[units[cursorY][17]][units[cursorY][18]] >= 12000 && backdropTiles[units[cursorY][17]][units[cursorY][18]] < 13000) {
                                    flag = true;
                                } else if (distance(units[cursorY][1], units[cursorY][2], units[cursorY][17], units[cursorY][18]) >= 3) {
                                    flag = true;
                                }
                            }
                            if (flag) {
                                i = engine.findPath(cursorY, units[cursorY][17], units[cursorY][18], 0);
                            } else if (units[cursorY][20] % 8 < 2) {
                                i = engine.findPath(cursorY, units[cursorY][17], units[cursorY][18], 2);
                            } else {
                                bossTimer = cursorY;
                                cursorY = -1;
                                UnitManager.activePath = null;
                                i = -1;
                            }
                            // Success sets the unit to state 3 with [20] reset, and frees cursorY
                            // for the next unit.
                            if (i > 0) {
                                units[cursorY][20] = 0;
                                units[cursorY][21] = 3;
                                bossTimer = cursorY;
                                cursorY = -1;
                                UnitManager.activePath = null;
                            }
                        } else {
                            cursorY = -1;
                            UnitManager.activePath = null;
                        }
                    } else {
                        cursorY = -1;
                        UnitManager.activePath = null;
                    }
                } else {
                    cursorY = -1;
                    UnitManager.activePath = null;
                }
                // cellTypes[0..4] count the player's units under activeUnit by class. classify
                // results below 0 are not counted.
                i = 0;
                while (i < 5) {
                    cellTypes[i] = 0;
                    i++;
                }
                idleCount = 0;
                i = 0;
                for (;;) {
                    if (i >= units.length) {
                        break;
                    }
                    if (units[i] != null) {
                        if (units[i][0] > 0) {
                            int z;
                            if (units[i][4] == playerTeam && units[i][15] == activeUnit) {
                                z = classify(units[i][3]);
                                if (z >= 0) {
                                    cellTypes[z]++;
                                }
                            }
                            Effects.updateUnitEffects(i);
                            // Tile updates and damage over time apply only to teams below 3
                            // standing inside the two-tile border.
                            if (units[i][4] < 3 && units[i][1] >= 2) {
                                if (units[i][2] >= 2 && units[i][1] < mapWidth - 2 && units[i][2] < mapHeight - 2) {
                                    Animations.updateUnitTile(i);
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
                                                    spawnEffect(units[i][1], units[i][2], units[i][8], i + 13000, 1);
                                                    break;
                                                case 6:
                                                case 72:
                                                    spawnEffect(units[i][1], units[i][2], units[i][8], i + 13000, 7);
                                                    break;
                                                case 2:
                                                case 12:
                                                case 32:
                                                case 42:
                                                    spawnEffect(units[i][1], units[i][2], units[i][8], i + 13000, 0);
                                                    break;
                                                case 35:
                                                    spawnEffect(units[i][1], units[i][2], units[i][8], i + 13000, 2);
                                                    break;
                                                case 36:
                                                    spawnEffect(units[i][1], units[i][2], units[i][8], i + 13000, 3);
                                                    break;
                                                case 5:
                                                    spawnEffect(units[i][1], units[i][2], units[i][8], i + 13000, 6);
                                                    break;
                                                case 62:
                                                    spawnEffect(units[i][1], units[i][2], units[i][8], i + 13000, 8);
                                                    break;
                                                default:
                                                    attackTarget(i + 13000, units[i][8]);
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
        if (scene == 3) {
            if (activeUnit < 0) {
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
                drawFrame();
            }
        }
        // Restores the full 240x320 clip for the overlays and prompts drawn after it.
        setClipRect(MainCanvas.screenGraphics, 0, 0, 240, 320);
        if (screenState == 2) {
            bossSprite.paint(MainCanvas.screenGraphics, 3, 240, 320, 0, 0, 0);
            Animations.drawScene();
        }
        if (effectData.length > 0) {
            if (state != 4) {
                Animations.updateObjectives();
                Effects.drawOverlay();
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
                            resetTimer(false);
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
        // buildFlags[0] ends the round once into phase 4 with nextMode 1 and is cleared so it does
        // not fire again.
        if (buildFlags[0]) {
            coins = 0;
            MainCanvas.phase = 4;
            nextMode = 1;
            buildFlags[0] = false;
        }
    }

}
