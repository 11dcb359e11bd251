import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static int mode;

    static int state;

    /** картинка миникарты */
    static Image backBuffer;

    static Sprite levelData;
    static Sprite iconSprites;
    static Sprite bossSprite;
    static Sprite[] bullets;
    static Sprite[] fonts;



    /* тайловая матрица уровня */
    static byte[][] tileIds;
    static byte[] animBytes;
    static byte[][] blockedMap;

    static int activeUnit;

    /** смещение рамки на миникарте */
    static int offsetX;
    static int offsetY;

    /* объекты на тайлах (11000+ - строения, 12000+ - buildings2, 13000+ - юниты) */
    static short[][] backdropTiles;

    /** первый видимый тайл */
    static int viewTileX;
    static int viewTileY;

    /** экранные координаты (в пикселях) (вьюпорта)*/
    static int cameraX;
    static int cameraY;

    /* координаты курсора на тайлах (пикселями будет в 32 раза больше) */
    static int cursorX;
    static int cursorY2;

    /** ширина конкретной карты в тайлах */
    static int mapWidth;

    /** высота конкретной карты в тайлах */
    static int mapHeight;

    static UnitManager engine;

    /** параметры типов юнитов */
    static short[][] unitTypes;

    /* слоты отрядов (0 - номер юнита, -1 - слот свободен) */
    static int[][] slots;

    /* строения (0 - активность, 1 - координата Х тайла, 2 - координата У тайла, 3 - тип здания, 4 - номер игрока, 10 - число юнитов внутри, 11+n - юниты внутри, -1 - нет) */
    static short[][] buildings;

    /* юниты (0 - активность, 1 - координата Х тайла, 2 - координата У тайла, 3 - тип юнита, 4 - номер игрока, 8 - цель, 9 - приоритетная цель, 12 - оффсет X, 13 - оффсет У, 14 - номер слота в slots, 15 - номер отряда) */
    static short[][] units;

    static short[][] buildings2;

    static byte direction;

    static int[] scoreTable;

    static int idleCount;

    static int screenState;

    static short[][] effectData;




    static int[] supply;
    static int gold;
    static int scrollY;
    static int currentMap;
    static int doorOpen;
    static boolean bossAlive;
    static int blinkTimer2;

    static Sprite activeLayer;

    static byte[] levelBytes;
    static int[][] counters;
    static int playerTeam;
    static int animFrame;
    static int elapsedTicks;
    static int[][] cellTypes2;
    static int minimapScale;
    static int selectedSlot;
    static int bossHealth;
    static int frameSkip;
    static int[] borderColors;

    static byte[] dataBytes;
    static int counterValue;
    static int[] constTable;
    static int indexValue;
    static short[][] shortTable;
    static byte[] byteTable;




    /* рендер мира. координаты как правило в пикселях */
    static void renderWorld() {
        // Each call draws one frame; blinkTimer2 counts down once per frame and, while odd, shifts
        // the viewport copy by one pixel on both axes, giving a one-pixel shake.
        Core.drawTileArea(tileIds, animBytes, levelData,  cameraX, cameraY);
        if (blinkTimer2 > 0) {
            blinkTimer2--;
        }
        Core.drawViewport(Core.screenGraphics,
                cameraX + (blinkTimer2 % 2), cameraY + (blinkTimer2 % 2),
                0, 0,
                false
        );
        // The world is clipped to 240x298, leaving the bottom 22 rows of the 320-pixel screen
        // outside it.
        setClipRect(Core.screenGraphics,
                0, 0,
                240, 298
        );

        World.prepareDraw();
        if (state != 1) {
            int j;
            World.drawObjects();
            /** всплывающие циферки */
            for (j = 0; j < counters.length; j++) {
                // Popup rows: [0] frames left, [1],[2] pixel position, [3] value or slot, [4]
                // kind. [0] and [2] both drop by one per frame, so text rises a pixel a frame
                // until [0] reaches 0.
                if (counters[j][0] > 0) {
                    if (counters[j][4] == 0) {
                        fonts[0].drawString(
                                Core.screenGraphics,
                                new StringBuffer().append("+").append(counters[j][3]).toString(),
                                counters[j][1] - cameraX, counters[j][2] - cameraY, 1
                        );
                    } else {
                        if (counters[j][4] == 1) {
                            // For kind 1, [2] acts as a vertical offset from the unit in slot [3],
                            // so the label follows a moving unit.
                            int k = slots[counters[j][3]][0];
                            int l = units[k][1] * 32 + units[k][12];
                            int i1 = units[k][2] * 32 + units[k][13];
                            iconSprites.draw(
                                    Core.screenGraphics, 146,
                                    l - cameraX, i1 - cameraY,
                                    0, 0, 0
                            );
                            Core.drawTextAt(
                                    Core.screenGraphics,
                                    fonts[0],
                                    2, 2, l + 16 - cameraX, i1 - cameraY + counters[j][2], 1, true
                            );
                        }
                    }
                    counters[j][0]--;
                    counters[j][2]--;
                }
            }
            /** перерисовка помеченных тайлов в видимой области */
            int k1 = viewTileX;
            j = viewTileY;
            // Columns cover the view plus one and rows plus two, for tiles cut by the view edges;
            // a tileViewWidth of 240 gives 240/32 + 1 = 8 columns.
            int l1 = k1 + (Core.tileViewWidth / 32) + 1;
            int i2 = j + (Core.tileViewHeight / 32) + 2;
            for (int j1 = k1; j1 < l1; j1++) {
                for (int k2 = j; k2 < i2; k2++) {
                    // blockedMap values above 1 carry a redraw mark worth 2; subtracting it
                    // repaints the tile once and keeps the lower value. Row and column 0 never
                    // pass this test.
                    if (j1 > 0 && j1 < mapWidth && k2 > 0 && k2 < mapHeight && blockedMap[j1][k2] > 1) {
                        blockedMap[j1][k2] -= 2;
                        Core.drawTileAt(tileIds, animBytes, levelData,  j1, k2);
                    }
                }
            }

            /** указатель на курсор за краем экрана */
            if ((cursorX + 1) * 32 <= cameraX) {
                // Off-screen checks run left, right, top, bottom in that order, so only one arrow
                // shows and horizontal ones take precedence.
                iconSprites.draw(Core.screenGraphics, 3, 5, 160, 0, 0, 0);
            } else {
                if (cursorX * 32 >= cameraX + 240) {
                    iconSprites.draw(Core.screenGraphics, 1, 215, 160, 0, 0, 0);
                } else if ((cursorY2 + 1) * 32 <= cameraY) {
                    iconSprites.draw(Core.screenGraphics, 0, 120, 3, 0, 0, 0);
                } else if (cursorY2 * 32 >= cameraY + 320) {
                    iconSprites.draw(Core.screenGraphics, 2, 120, 270, 0, 0, 0);
                } else {
                    j = 0;
                    int l2;
                    // backdropTiles codes: 11000+ buildings, 12000+ buildings2, 13000+ units;
                    // subtracting the base gives the array index.
                    if (backdropTiles[cursorX][cursorY2] >= 13000 && blockedMap[cursorX][cursorY2] == 0) {
                        currentMap = backdropTiles[cursorX][cursorY2] - 13000;
                    }
                    // With a followed unit the marker snaps to its exact pixel position; otherwise
                    // it moves half the remaining distance each frame. From 0 toward 64 it goes
                    // 32, 48, 56, 60, 62, 63 and then stays, since a gap of 1 halves to 0.
                    if (currentMap >= 0) {
                        cursorX = units[currentMap][1];
                        cursorY2 = units[currentMap][2];
                        doorOpen = cursorX * 32 + units[currentMap][12];
                        scrollY = cursorY2 * 32 + units[currentMap][13];
                    } else {
                        doorOpen += ((cursorX * 32) - doorOpen) / 2;
                        scrollY += ((cursorY2 * 32) - scrollY) / 2;
                    }
                    /* иконка в курсоре */
                    if (activeUnit >= 0) {
                        // A selected unit forces icon 8 and skips the hover rules, leaving
                        // Core.pointerIndex unchanged.
                        j = 8;
                    } else {
                        // Hover rules run in order and later ones win: unit by owner, tile with
                        // level byte 1 or 2, building or buildings2 object, and finally blockedMap
                        // 1 forces 0.
                        if (backdropTiles[cursorX][cursorY2] >= 13000 && blockedMap[cursorX][cursorY2] == 0) {
                            if (units[backdropTiles[cursorX][cursorY2] - 13000][4] == playerTeam) {
                                j = 3;
                            } else if (units[backdropTiles[cursorX][cursorY2] - 13000][4] == 3) {
                                j = 0;
                            } else {
                                j = 1;
                            }
                        } else if (blockedMap[cursorX][cursorY2] == 0 && (levelBytes[tileIds[cursorX][cursorY2] & 0xFF] == 1 || levelBytes[tileIds[cursorX][cursorY2] & 0xFF] == 2)) {
                            j = 2;
                        }
                        if (backdropTiles[cursorX][cursorY2] >= 11000 && backdropTiles[cursorX][cursorY2] < 12000) {
                            if (buildings[backdropTiles[cursorX][cursorY2] - 11000][4] == playerTeam) {
                                if (buildings[backdropTiles[cursorX][cursorY2] - 11000][3] == 0) {
                                    j = 4;
                                } else {
                                    j = 5;
                                }
                            } else {
                                if (buildings[backdropTiles[cursorX][cursorY2] - 11000][4] != playerTeam && buildings[backdropTiles[cursorX][cursorY2] - 11000][3] != 0 && buildings[backdropTiles[cursorX][cursorY2] - 11000][4] != 3) {
                                    j = 6;
                                } else {
                                    j = 18;
                                }
                            }
                        } else {
                            if (backdropTiles[cursorX][cursorY2] >= 12000 && backdropTiles[cursorX][cursorY2] < 13000) {
                                j = 2;
                                if (buildings2[backdropTiles[cursorX][cursorY2] - 12000][11] > 0) {
                                    // -1 means the buildings2 object itself is drawn instead of an
                                    // icon.
                                    j = -1;
                                }
                                if (buildings2[backdropTiles[cursorX][cursorY2] - 12000][10] == 4 || buildings2[backdropTiles[cursorX][cursorY2] - 12000][10] == 5) {
                                    j = 25;
                                }
                            }
                        }
                        if (blockedMap[cursorX][cursorY2] == 1) {
                            j = 0;
                        }
                        Core.pointerIndex = j;
                    }
                    int i3;
                    int k3;
                    if (state != 2 && bossHealth == 0) {
                        // The hover icon is hidden while the one-shot animation in borderColors
                        // plays on the cursor tile.
                        if (borderColors[3] < 0 || borderColors[0] != cursorX || borderColors[1] != cursorY2) {
                            if (j != -1) {
                                // Building icons 4, 5, 6 and 18 are drawn at the tile chosen by
                                // getMergeDirection: 1 shifts left, 2 up, 3 both.
                                if (j != 4 && j != 5 && j != 6 && j != 18) {
                                    iconSprites.drawFrame(Core.screenGraphics, j, (animFrame % 8), doorOpen - cameraX, scrollY - cameraY, 0, 0, 0);
                                } else {
                                    l2 = cursorX;
                                    k3 = cursorY2;
                                    i3 = getMergeDirection();
                                    if (i3 == 1) {
                                        l2--;
                                    } else if (i3 == 2){
                                        k3--;
                                    } else if (i3 == 3) {
                                        l2--;
                                        k3--;
                                    }

                                    iconSprites.drawFrame(Core.screenGraphics, j, (animFrame % 8), l2 * 32 - cameraX, k3 * 32 - cameraY, 0, 0, 0);
                                }
                            } else {
                                drawBuilding(backdropTiles[cursorX][cursorY2]- 12000);
                            }
                        }
                    }
                }
            }
            // borderColors: [0],[1] tile, [2] sprite, [3] frame, or -1 when idle. On a building
            // tile the animation is anchored at the building's origin tile.
            if (borderColors[3] >= 0) {
                int i3 = borderColors[0];
                int k3 = borderColors[1];
                if (backdropTiles[borderColors[0]][borderColors[1]] >= 11000 && backdropTiles[borderColors[0]][borderColors[1]] < 12000) {
                    i3 = buildings[backdropTiles[borderColors[0]][borderColors[1]] - 11000][1];
                    k3 = buildings[backdropTiles[borderColors[0]][borderColors[1]] - 11000][2];
                }
                iconSprites.drawFrame(Core.screenGraphics, borderColors[2], borderColors[3], i3 * 32 - cameraX, k3 * 32 - cameraY, 0, 0, 0);
                // Advances one frame per render and stops with -1 after the last frame of sprite
                // [2].
                borderColors[3]++;
                if (borderColors[3] >= iconSprites.getFrameCount(borderColors[2])) {
                    borderColors[3] = -1;
                }
            }
        }
        /* таймер*/
        if (frameSkip != 0 && Core.phase != 9 && state != 2) {
            // The timer is drawn only when frameSkip is nonzero, Core.phase is not 9 and state is
            // not 2.
            drawTimer();
        }
        /* полоска внизу */
        if (state == 0 && screenState != 2 && bossHealth == 0) {
            Ui.drawBottomBar();
        }
        /* всплывающие окошки */
        if (bossHealth == 0) {
            updateDialog();
        }
    }

    /* рендер интерфейса: миникарта и значки (поверх всего) */
    static void renderHud() {
        // The alarm is on while any cellTypes2 row has [0] other than -1. bossAlive is cleared by
        // the -1 rows scanned before the first active one, so with no active rows it ends false
        // and the next alarm can play its sound again.
        if (bossHealth == 0 && screenState != 2 && state != 1) {
            int unitIsAttacked = 0;
            for (int j = 0; j < cellTypes2.length; j++) {
                if (cellTypes2[j][0] != -1) {
                    unitIsAttacked = 1;
                    break;
                } else {
                    bossAlive = false;
                }
            }
            /* мигающая красная рамка тревоги */
            if ((unitIsAttacked != 0 && Core.frameCount % 10 < 5)) {
                // The red frame flashes five frames on, five off. The sound plays at most once per
                // 150 animFrame ticks, never at difficulty 2, and only when bossAlive was false.
                if (animFrame > elapsedTicks + 150 && Core.difficulty != 2) {
                    if (!bossAlive) {
                        Core.playSoundOnce(8);
                    }
                    elapsedTicks = animFrame;
                }
                bossAlive = true;
                int j = 0;
                drawColoredRect(Core.screenGraphics, 0xFF0000, 179, 260, 56, 56);
            }
            int sx = backBuffer.getWidth();
            int sy = backBuffer.getHeight();
            // Centres the minimap in the 56x56 box; a 40-pixel image gives 179 + 8 = 187. A larger
            // image gets a negative margin and the clip trims it.
            int cx = 179 + ((56 - sx) >> 1);
            int cy = 260 + ((56 - sy) >> 1);
            setClipRect(Core.screenGraphics, 179, 260, 56, 56);
            fillColoredRect(Core.screenGraphics,  0x222233, 179, 260, 56, 56);
            Core.screenGraphics.drawImage(backBuffer, cx, cy, 20);
            // Restores the full 320-row clip that the world pass narrowed to 298.
            setClipRect(Core.screenGraphics, 0, 0, 240, 320);
            renderUnits();
            if (cellTypes2[0][0] >= 0) {
                bossSprite.draw(Core.screenGraphics, 6, 236, 279, 0, 0, 0);
            } else {
                bossSprite.draw(Core.screenGraphics, 5, 236, 279, 0, 0, 0);
            }
            // The viewport frame uses sprite 29 at scale 1 and 30 otherwise, placed at the view
            // tile divided by the scale.
            if (minimapScale == 1) {
                iconSprites.drawFrame(Core.screenGraphics, 29,  (animFrame % iconSprites.frameCounts[29]), 179 + 1 + (viewTileX / minimapScale) + offsetX, 260 + (viewTileY / minimapScale) + offsetY, 0, 0, 0);
            } else {
                iconSprites.drawFrame(Core.screenGraphics, 30,  (animFrame % iconSprites.frameCounts[30]), 179 + 1 + (viewTileX / minimapScale) + offsetX, 260 + (viewTileY / minimapScale) + offsetY, 0, 0, 0);
            }
            bossSprite.draw(Core.screenGraphics, 4, 175, 320, 0, 0, 0);
        }
    }

    static void renderOverlay(boolean flag) {
        // The flag picks frame 0 of activeLayer or icon 46, both at the screen centre 120,160.
        if (flag) {
            activeLayer.draw(Core.screenGraphics, 0, 120, 160, 0, 0, 0);
        } else {
            iconSprites.draw(Core.screenGraphics, 46, 120, 160, 0, 0, 0);
        }
    }

    static void renderMessage() {
        setClipRect(Core.screenGraphics, 0, 0, 240, 320);
        fillColoredRect(Core.screenGraphics, 0, 0, 0, 240, 320);
        Core.fontIndex = 0;
        Core.drawTextAt(Core.screenGraphics, fonts[0], 1, 58,  120, 160, 1, true);
    }

    private static void destroyBuilding(int dest) {
        // Type 0 returns at once; cases 1-3 below set the type to 0, so a second call on the same
        // building does nothing.
        if (buildings[dest][3] == 0) {
            return;
        }
        if (World.isVisible(buildings[dest][1], buildings[dest][2])) {
            Core.playSoundOnce(5);
        }
        spawnParticle(2, 14, buildings[dest][1] * 32, buildings[dest][2] * 32, 10, 1);

        if (buildings[dest][4] == playerTeam) {
            Ui.notifyEvent(2, 0);
        }

        // счётчики событий при разрушении строения
        int i;
        // Objectives with [3] == 2 that are still open ([12] == 0 or [12] > [13]) count this loss
        // in [8], capped at [7]. [5] == -2 matches any type, [5] == -3 only the building on tile
        // [1],[2].
        for (i = 0; i < effectData.length; i++) {
            if (effectData[i][3] == 2) {
                if (effectData[i][12] == 0 || effectData[i][12] > effectData[i][13]) {
                    if (effectData[i][5] == -2 || effectData[i][5] == buildings[dest][3]) {
                        if (effectData[i][6] == -4 && effectData[i][8] < effectData[i][7]) {
                            effectData[i][8]++;
                        }
                    }
                    if (effectData[i][5] == -3 && backdropTiles[effectData[i][1]][effectData[i][2]] == dest + 11000 && effectData[i][8] < effectData[i][7]) {
                        effectData[i][8]++;
                    }
                }
            }
        }
        // Units inside are removed with it; a slot index above 0 is marked -2 rather than freed to
        // -1.
        for (i = 0; i < buildings[dest][10]; i++) {
            if (buildings[dest][11 + i] >= 0) {
                if (units[buildings[dest][11 + i]][14] > 0) {
                    slots[units[buildings[dest][11 + i]][14]][0] = -2;
                }
                units[buildings[dest][11 + i]][0] = 0;
                buildings[dest][11 + i] = -1;
            }
        }
        buildings[dest][10] = 0;
        // Kind 0 restores the 2x2 footprint from each tile's level byte; a negative byte id plus
        // 256 reads the same entry as & 0xFF, and tile id -1 leaves 0.
        switch (buildings[dest][7]) {
            case 0:
                buildings[dest][0] = 0;
                for (int j = 0; j < 2; j++) {
                    for (int j1 = 0; j1 < 2; j1++) {
                        if (tileIds[j + buildings[dest][1]][j1 + buildings[dest][2]]!= -1) {
                            if (tileIds[j + buildings[dest][1]][j1 + buildings[dest][2]] >= 0) {
                                backdropTiles[j + buildings[dest][1]][j1 + buildings[dest][2]] = levelBytes[tileIds[j + buildings[dest][1]][j1 + buildings[dest][2]] & 0xFF];
                            } else {
                                backdropTiles[j + buildings[dest][1]][j1 + buildings[dest][2]] = levelBytes[tileIds[j + buildings[dest][1]][j1 + buildings[dest][2]] + 256];
                            }
                        } else {
                            backdropTiles[j + buildings[dest][1]][j1 + buildings[dest][2]] = 0;
                        }
                    }
                }
                break;
            case 1:
            case 2:
            case 3:
                // Kinds 1-3 keep the record with type 0 and set [8] by owner: 1000 for 0, -1000
                // for 1, 0 for 3.
                buildings[dest][3] = 0;
                switch (buildings[dest][4]) {
                    case 0:
                        buildings[dest][8] = 1000;
                        break;
                    case 1:
                        buildings[dest][8] = -1000;
                        break;
                    case 3:
                        buildings[dest][8] = 0;
                        break;
                }
                break;
        }
        // Repaints a 4x5 tile block starting one left and two above the origin, covering the
        // footprint and its surroundings.
        for (int j = -1; j < 3; j++) {
            for (int k1 = -2; k1 < 3; k1++) {
                Core.drawTileAt(tileIds, animBytes, levelData,  buildings[dest][1] + j, buildings[dest][2] + k1);
            }
        }
        // Cases 1-3 have already set the type to 0, so event 70 fires only for buildings of kind
        // 0.
        switch (buildings[dest][3]) {
            case 70:
                Ui.startEvent(0, 0, 3, 100, 50, buildings[dest][1], buildings[dest][2]);
                break;
        }

        // Units aiming at this building ([8] target, [9] priority) drop it; [7] is cleared along
        // with [8].
        for (i = 0; i < units.length; i++) {
            if (units[i] != null) {
                if (units[i][8] == dest + 11000) {
                    units[i][8] = 0;
                    units[i][7] = 0;
                }
                if (units[i][9] == dest + 11000) {
                    units[i][9] = 0;
                }
            }
        }
    }

    static void killUnit(int dest, int killer) {

        int valueScore;
        short unitSide = units[dest][4];
        boolean isFriendlyUnit = unitSide == playerTeam;

        spawnParticle(2, 8, units[dest][1] * 32, units[dest][2] * 32, 4, 0);
        int j;
        for (j = 0; j < effectData.length; j++) {
            if (effectData[j][3] == 2 && (effectData[j][12] == 0 || effectData[j][12] > effectData[j][13])) {
                if (effectData[j][5] == -1 || effectData[j][5] == units[dest][3]) {
                    if ((effectData[j][6] >= 0 && effectData[j][6] == units[dest][15]) || effectData[j][6] == -4 || (effectData[j][6] == -1 && units[dest][3] == playerTeam) || (effectData[j][6] == -2 && units[dest][3] != playerTeam)) {
                        if (effectData[j][8] < effectData[j][7]) {
                            effectData[j][8]++;
                        }
                    }
                }
            }
        }

        // начислить золото, если чужого юнита убил игрок
        if (!isFriendlyUnit && World.ownerOf(killer) == playerTeam) {
            // The reward is a tenth of the type's [16] value, made positive: -250 gives 25, or 50
            // when playerTeam is 1 and scoreTable[8] is 1. A negative killer gives nothing.
            valueScore = unitTypes[units[dest][3]][16] / 10;
            if (killer < 0) {
                valueScore = 0;
            }
            if (valueScore != 0) {
                if (valueScore < 0) {
                    valueScore = valueScore * -1;
                }
                if (playerTeam == 1 && scoreTable[8] == 1) {
                    gold = gold + (valueScore << 1);
                } else {
                    gold = gold + valueScore;
                }
                // Gold is capped at 9999; when the cap is hit no "+n" popup is queued.
                if (gold > 9999) {
                    gold = 9999;
                } else {
                    queueOrder(units[dest][1] * 32 + units[dest][12] + 16, units[dest][2] * 32 + units[dest][13], valueScore, 0);
                }
            }
        }

        // The dead unit's slot is marked -2, a matching selection becomes -2 too, and every unit
        // in that squad is detached.
        if (units[dest][14] >= 0) {
            slots[units[dest][14]][0] = -2;
            if (units[dest][14] == selectedSlot) {
                selectedSlot = -2;
            }
            for (j = 0; j < units.length; j++) {
                if (units[j] != null && units[j][15] == units[dest][14]) {
                    units[j][15] = -1;
                }
            }
            if (units[dest][4] == playerTeam) {
                Ui.notifyEvent(11, units[dest][14]);
            }
        }
        // The unit is marked inactive before onUnitRemoved, and the idle count check reads [0]
        // after that call; the count never goes below 0.
        units[dest][0] = 0;
        if (units[dest][15] >= 0) {
            supply[units[dest][15]]--;
        }
        backdropTiles[units[dest][1]][units[dest][2]] = 0;
        short unitX = units[dest][1];
        short unitY = units[dest][2];
        if (units[dest][12] > 16) {
        }
        if (units[dest][12] > 16) {
        }
        if (units[dest][12] > -16) {
        }
        if (units[dest][12] > -16) {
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
        if (Core.viewX / 32 <= unitX && Core.viewY / 32 <= unitY && (Core.viewX / 32) + Core.tileViewWidth / 32 > unitX && (Core.viewY / 32) + Core.tileViewHeight / 32 > unitY) {
            j = 1;
        }
        if (j != 0) {
            // The corpse frame alternates between 0 and 1 by the parity of dest.
            Core.drawCellSprite(
                    bullets[9],  0 + (dest % 2), 0, unitX * 32, unitY * 32
            );
        }
        UnitManager.onUnitRemoved(dest);
        if (units[dest][0] == 0 && units[dest][4] == playerTeam) {
            idleCount--;
            if (idleCount < 0) {
                idleCount = 0;
            }
        }

        // Attackers of this unit drop the target and the [17],[18] fields and are sent to their
        // own tile, which stops their move.
        for (j = 0; j < units.length; j++) {
            if (units[j] != null) {
                if (units[j][8] == dest + 13000) {
                    units[j][8] = 0;
                    units[j][7] = 0;
                    units[j][17] = -1;
                    units[j][18] = -1;

                    UnitManager.setDestination(j, units[j][1], units[j][2]);
                }
                if (units[j][9] == dest + 13000) {
                    units[j][9] = 0;
                }
            }
        }
    }

    /**
     * index is a slot number; this sets it to -1, unlike the -2 used on death, and detaches the
     * squad's units.
     */
    static void releaseUnitSlot(int index) {
        int j;
        if (units[index] != null) {
            j = slots[index][0];
            short x = units[j][1];
            short y = units[j][2];
            backdropTiles[x][y] = 0;
            slots[index][0] = -1;
            units[j][0] = 0;
            for (int g = 0; g < units.length; g++) {
                if (units[g][8] == j + 13000) {
                    units[g][8] = 0;
                    units[g][9] = 0;
                    units[g][7] = 0;
                }
                if (units[g][15] == index) {
                    units[g][15] = -1;
                }
            }
        }
    }

}
