import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Game canvas: unit orders and target search, building placement and drawing,
// the popup and dialog boxes, and the on-screen timer.
public final class GameCanvas extends Canvas implements Runnable {
    public static int mode;
    static byte[] buffer;
    static int energy;
    static UnitManager engine;
    static boolean[] buildFlags;
    static boolean paused2;
    static final int[] palette;
    static int cameraX3;
    static short[][] unitStats;
    static byte[] actionFlags;
    static int enemyCount;
    static int actionStep;
    static int bulletCount;
    static int state;
    static byte difficulty;
    static short targetX;
    static short targetY;
    static int playerTeam;
    static int targetIndex;
    static int animFrame;
    static int activeUnit;
    static int animStep;
    static Sprite levelData;
    static Sprite bossSprite;
    static Sprite iconSprites;
    static Sprite[] fonts;
    static Sprite[] bullets;
    static byte[][] tileIds;
    static byte[] animBytes;
    /**
     * Each cell holds an occupant code: 11000 plus a buildings index, 12000 plus a buildings2
     * index, or 13000 plus a units index.
     */
    static short[][] backdropTiles;
    static short[][] unitTypes;
    static short[][] buildings;
    static short[][] units;
    static short[][] buildings2;
    static int mapWidth;
    static int mapHeight;
    static int gold;
    static int cameraX;
    static int cameraY;
    static int bonusIndex;
    static boolean bonusActive;
    static int lastTouch;
    static short[][] dialogs;
    static short[][] popups;
    static int bossPhase;
    static int frameSkip;
    static int alertLevel;
    static int bulletCount2;
    static int busyFlag;
    static boolean choiceResult;
    static int keys;
    static int cameraX2;

    static void orderUnit(int i1, int i2, int i3, int i4) {
        if (Animations.getUnitFlag(i2, 18) != 1) {
            if (units[i2][19] == 0) {
                int i9 = distance(units[i2][1], units[i2][2], i3, i4);
                int i10 = Animations.getUnitValue(i2, 19);
                units[i2][20] = 0;
                // Targets are rechosen only when none is held or the order is explicit. Slots
                // 17/18 (move goal) and 8/9 are cleared first.
                if (units[i2][9] <= 0 || i1 == 1) {
                    units[i2][17] = -1;
                    units[i2][18] = -1;
                    units[i2][8] = 0;
                    units[i2][9] = 0;
                    if (backdropTiles[i3][i4] >= 13000) {
                        // Only units of another team below 3 become the target. The tile code
                        // itself is stored in slot 9.
                        if (units[backdropTiles[i3][i4] - 13000][4] != units[i2][4] && units[backdropTiles[i3][i4] - 13000][4] < 3 && 0 <= i9) {
                            units[i2][9] = backdropTiles[i3][i4];
                        }
                    } else if (backdropTiles[i3][i4] >= 11000 && backdropTiles[i3][i4] < 12000) {
                        if (buildings[backdropTiles[i3][i4] - 11000][4] == units[i2][4] || buildings[backdropTiles[i3][i4] - 11000][4] >= 3 || 0 > i9) {
                            // A team-3 building more than one tile away sends the unit to a free
                            // spot beside it. findFreeSpot reports that spot through
                            // targetX/targetY, and a negative targetX means none was found.
                            if (buildings[backdropTiles[i3][i4] - 11000][4] == 3 && i9 > 1) {
                                Effects.findFreeSpot(i3, i4, 5, 0, 0, 0, 4);
                                if (targetX >= 0) {
                                    units[i2][17] = targetX;
                                    units[i2][18] = targetY;
                                    units[i2][21] = 1;
                                }
                            }
                        } else if (buildings[backdropTiles[i3][i4] - 11000][3] != 0) {
                            units[i2][9] = backdropTiles[i3][i4];
                        }
                    } else if (backdropTiles[i3][i4] >= 12000 && backdropTiles[i3][i4] < 13000 && buildings2[backdropTiles[i3][i4] - 12000][11] > 0) {
                        if (0 <= i9 && buildings2[backdropTiles[i3][i4] - 12000][10] != units[i2][4]) {
                            units[i2][9] = backdropTiles[i3][i4];
                        }
                    }
                }
                // An attack (slot 8) starts only on an explicit order (i1 == 1), with the tile
                // within range i10, and only when the tile is already the chosen target.
                if (i10 >= i9 && backdropTiles[i3][i4] > 0 && i1 == 1) {
                    if (0 <= i9 && units[i2][9] == backdropTiles[i3][i4]) {
                        units[i2][8] = backdropTiles[i3][i4];
                    }
                } else if ((difficulty != 10 || cameraX3 != -1) && difficulty == 10 || i3 < 0 || i4 < 0) {
                } else {
                    Effects.findFreeSpot(i3, i4, 5, 0, 0, 0, 4);
                    units[i2][17] = targetX;
                    units[i2][18] = targetY;
                    units[i2][21] = 1;
                }
                updateUnit(i2);
            }
        }
    }

    private static int findNearestUnit(int i1, int i2) {
        int index = -1;
        int minDist = 1000;
        int i3 = 0;
        for (int idx = 0; idx < buildings.length; idx++) {
            // Only live buildings of type 16 or 46 on playerTeam count. Returns -1 if none is
            // closer than 1000.
            if (buildings[idx] != null && buildings[idx][0] != 0 && (buildings[idx][3] == 16 || buildings[idx][3] == 46) && buildings[idx][4] == playerTeam) {
                int dist = distance(i1, i2, buildings[idx][1], buildings[idx][2]);
                if (dist < minDist) {
                    minDist = dist;
                    index = idx;
                }
            }
        }
        return index;
    }

    private static void spawnUnit2(int i1) {
        // The cost is unitTypes[i1][16]. It is taken before the target slot is checked.
        if (gold >= unitTypes[i1][16]) {
            gold -= unitTypes[i1][16];
            if (targetIndex >= 0) {
                buildings[targetIndex][3] = (short) i1;
                buildings[targetIndex][4] = (short) playerTeam;
                buildings[targetIndex][8] = unitTypes[i1][1];
                buildings[targetIndex][5] = 0;
                buildings[targetIndex][6] = 1;
                buildings[targetIndex][10] = 0;
                enemyCount++;
                // With buildFlags[5], the value goes to slot 5 and slot 8 is zeroed.
                if (buildFlags[5]) {
                    buildings[targetIndex][8] = 0;
                    buildings[targetIndex][5] = unitTypes[i1][1];
                }
                // Redraws tiles from x-1..x+2 and y-2..y+2 around the building.
                for (int i3 = -1; i3 < 3; i3++) {
                    for (int i4 = -2; i4 < 3; i4++) {
                        MainCanvas.drawTileAt(tileIds, animBytes, levelData, buildings[targetIndex][1] + i3, buildings[targetIndex][2] + i4);
                    }
                }
            }
            return;
        }
        Animations.showNotice(4, 0);
    }

    static int getSelectionMatch(int slot) {
        switch (animStep) {
            case 0:
                // Slot 14 is checked before slot 15, so a unit matching both returns 1.
                if (units[slot][14] == activeUnit) {
                    return 1;
                }
                if (units[slot][15] == activeUnit) {
                    return 2;
                }
                break;
            case 1:
                if (units[slot][14] == activeUnit) {
                    return 1;
                }
                break;
            case 2:
                if (units[slot][15] == activeUnit) {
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
                if (units[slot][15] == activeUnit) {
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
                if (units[slot][15] == activeUnit) {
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
                if (units[slot][15] == activeUnit) {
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
                if (units[slot][15] == activeUnit) {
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
                if (slot == bonusIndex) {
                    return 1;
                }
                break;
        }
        return 0;
    }

    private static void drawBuilding(int i1) {
        int i2 = 0;
        int i5 = 0;
        short s1 = buildings2[i1][1];
        short s2 = buildings2[i1][2];
        // Width and height in tiles come from scanning right and down from the top-left cell while
        // cells still carry this building's code.
        for (int i6 = s1; i6 < mapWidth && backdropTiles[i6][s2] == i1 + 12000; i6++) {
            i2++;
        }
        for (int i7 = s2; i7 < mapHeight && backdropTiles[s1][i7] == i1 + 12000; i7++) {
            i5++;
        }
        // Corner pieces use animations 10 to 13. The right and bottom ones are offset by the full
        // width and height.
        iconSprites.drawAnimation(MainCanvas.screenGraphics, 10, animFrame % 8, (s1 * 32) - cameraX, (s2 * 32) - cameraY + 0, 0, 0, 0);
        iconSprites.drawAnimation(MainCanvas.screenGraphics, 11, animFrame % 8, ((s1 * 32) - cameraX) + (i2 * 32), (s2 * 32) - cameraY + 0, 0, 0, 0);
        iconSprites.drawAnimation(MainCanvas.screenGraphics, 12, animFrame % 8, (s1 * 32) - cameraX, ((s2 * 32) - cameraY) + (i5 * 32) + 0, 0, 0, 0);
        iconSprites.drawAnimation(MainCanvas.screenGraphics, 13, animFrame % 8, ((s1 * 32) - cameraX) + (i2 * 32), ((s2 * 32) - cameraY) + (i5 * 32) + 0, 0, 0, 0);
        // A 20 px bar centred on the building. Two tiles (64 px) start it 22 px in.
        int i8 = (s1 * 32) + ((i2 * 32) / 2) + -10;
        int i9 = (s2 * 32) + 5;
        // Fill length is slot 11 over slot 8, scaled to 20 px. Example: 15 of 30 gives 10 px.
        int i3 = (buildings2[i1][11] * 20) / buildings2[i1][8];
        fillColoredRect(MainCanvas.screenGraphics, 8947848, i8 - cameraX, i9 - cameraY, 20, 4);
        fillColoredRect(MainCanvas.screenGraphics, 65280, i8 - cameraX, i9 - cameraY, i3, 4);
        drawColoredRect(MainCanvas.screenGraphics, 0, i8 - cameraX, i9 - cameraY, 20, 4);
    }

    static int addPopup(int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
        for (int i8 = 0; i8 < popups.length; i8++) {
            if (popups[i8][2] == 0) {
                // Corner of the box that points at (i1, i2), chosen by screen quadrant
                int i9 = 0;
                // Splits the 240x320 screen at x 120 and y 160.
                if (i1 < 120) {
                    if (i2 < 160) {
                        i9 = 0;
                    } else {
                        i9 = 2;
                    }
                } else if (i2 < 160) {
                    i9 = 1;
                } else {
                    i9 = 3;
                }
                // Within 10 px of the middle row the caller's corner i7 is used instead.
                if (i2 < 170 && i2 > 150) {
                    i9 = i7;
                }
                popups[i8][0] = (short) i1;
                popups[i8][1] = (short) i2;
                // Slot 2 doubles as the in-use flag, so a stored width of 0 frees the slot. The 5
                // added keeps a used slot non-zero.
                popups[i8][2] = (short) (i3 + 5);
                popups[i8][3] = (short) i4;
                popups[i8][4] = (short) i6;
                popups[i8][5] = (short) i5;
                popups[i8][6] = (short) i9;
                return i8;
            }
        }
        // Every slot is taken.
        return -1;
    }

    static int updatePopup(int i1, int i2) {
        int i3 = 0;
        int i4 = 0;
        int i5 = 0;
        if (popups[i1][2] <= 0) {
            return 0;
        }
        // Set by the press that followed fully shown text; this call closes the popup. The saved
        // state is restored only when i1 >= i2.
        if (bonusActive) {
            bonusActive = false;
            choiceResult = false;
            popups[i1][2] = 0;
            actionStep = -1;
            bulletCount = 0;
            if (i1 >= i2) {
                state = keys;
            }
            busyFlag = 0;
            return 1;
        }
        // Saves the running state once, so popups opened in a row do not overwrite it with 6.
        if (state != 6) {
            keys = state;
            state = 6;
        }
        busyFlag = 1;
        choiceResult = true;
        short s1 = popups[i1][2];
        short s2 = popups[i1][3];
        short s3 = popups[i1][0];
        short s4 = popups[i1][1];
        short s5 = popups[i1][6];
        if (s5 == 0) {
            i5 = 137;
            i3 = -2;
            i4 = 9;
        } else if (s5 == 1) {
            i5 = 139;
            i3 = -s1 + 2;
            i4 = 9;
        } else if (s5 == 2) {
            i5 = 136;
            i3 = -2;
            i4 = -s2 + -9;
        } else if (s5 == 3) {
            i5 = 138;
            i3 = -s1 + 2;
            i4 = -s2 + -9;
        }
        if (s3 + i3 + 2 <= 0) {
            // Pulls a box that runs off the left edge back so its left side sits at x 8. Example:
            // s3 5, i3 -50 gives i3 3.
            i3 -= (s3 + i3 + 2) - 10;
        }
        if ((s5 == 2 || s5 == 0) && s1 + s3 > 240) {
            // For right-extending corners, puts the box's right edge at x 228. Example: s3 200, s1
            // 80 gives a left side of 148.
            i3 -= ((s1 + s3) - 240) + 10;
        }
        actionStep++;
        setClipRect(MainCanvas.screenGraphics, 0, 0, 240, 320);
        MainCanvas.screenGraphics.setColor(0);
        MainCanvas.screenGraphics.fillRoundRect((s3 + i3) - 0 + 0 + 2, ((s4 + i4) - 0) + 0 + 2, s1 - 0, s2 - 0, 6, 6);
        MainCanvas.screenGraphics.setColor(16777079);
        MainCanvas.screenGraphics.fillRoundRect((s3 + i3) - 0 + 0, (s4 + i4) - 0, s1 + 0, s2 + 0, 6, 6);
        MainCanvas.screenGraphics.setColor(16755217);
        MainCanvas.screenGraphics.drawRoundRect((s3 + i3) - 0 + 0, (s4 + i4) - 0, s1 + 0, s2 + 0, 6, 6);
        choiceResult = MainCanvas.drawLaidOutText(MainCanvas.screenGraphics, fonts, bossSprite, popups[i1][5], popups[i1][4], 1, s3 + i3 + 5, ((s4 + i4) - 0) + 5, (s1 - 10) - 5, s2 - 10, bulletCount, 4);
        iconSprites.drawFrame(MainCanvas.screenGraphics, i5, s3, s4 - 0 + 0, 0, 0, 0);
        if (actionStep % 8 < 4) {
            if (choiceResult) {
                iconSprites.drawFrame(MainCanvas.screenGraphics, 141, ((s3 + i3) - 0) + s1 + -9, ((s4 + i4) - 0) + s2 + -12, 0, 0, 1);
            } else {
                iconSprites.drawFrame(MainCanvas.screenGraphics, 140, ((s3 + i3) - 0) + s1 + -8, ((s4 + i4) - 0) + s2 + -17, 0, 0, 1);
            }
        }
        // A key release counts only after more than 5 frames of this popup. A press while text
        // remains advances the page. Once all text is shown, the next call closes the popup.
        if ((MainCanvas.keyState != 0 || (MainCanvas.keysReleased != 0 && actionStep > 5) || MainCanvas.consumePointerIn(0, 0, 240, 320)) && ((MainCanvas.keysPressed & 16416) != 0 || MainCanvas.isClickedIn(0, 0, 240, 320))) {
            if (choiceResult) {
                bonusActive = true;
                actionStep = -1;
            } else {
                bulletCount++;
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
            int i7 = 0;
            while (true) {
                if (i7 >= dialogs.length) {
                    break;
                } else if (dialogs[i7][3] <= 0 && dialogs[i7][3] != -1) {
                    i7++;
                } else {
                    if (bonusActive && dialogs[i7][3] == -1) {
                        bonusActive = false;
                        dialogs[i7][3] = 0;
                        bulletCount2 = 303;
                        return;
                    }
                    boolean finished = false;
                    int i2 = dialogs[i7][0] - cameraX;
                    int i3 = dialogs[i7][1] - cameraY + 0;
                    actionStep++;
                    // Slides the panel toward y 260 by a third of the gap, truncated. From 303 it
                    // goes 289, 280, 274, and stops once the gap is under 3.
                    bulletCount2 += (260 - bulletCount2) / 3;
                    setClipRect(MainCanvas.screenGraphics, 0, 0, 240, 320);
                    fillColoredRect(MainCanvas.screenGraphics, 0, 0, bulletCount2, 175, 36);
                    if (MainCanvas.drawLaidOutText(MainCanvas.screenGraphics, fonts, bossSprite, 7, dialogs[i7][2], 0, 6, bulletCount2 + 6, 163, 30, bulletCount, 4)) {
                        finished = true;
                    }
                    bossSprite.drawFrame(MainCanvas.screenGraphics, 30, 0, bulletCount2, 0, 0, 0);
                    bullets[10].drawAnimation(MainCanvas.screenGraphics, 0, actionStep % 4, i2, i3, 0, 0, 0);
                    iconSprites.drawFrame(MainCanvas.screenGraphics, 59, bulletCount2 + 220, 291, 0, 0, 0);
                    if (actionStep > 8) {
                        iconSprites.drawAnimation(MainCanvas.screenGraphics, 22, actionStep % iconSprites.frameCounts[22], 69, bulletCount2 - 22, 0, 0, 0);
                    } else {
                        iconSprites.drawFrame(MainCanvas.screenGraphics, 91, 69, bulletCount2 - 22, 0, 0, 0);
                    }
                    // Only -1 dialogs wait for input; the others are drawn and left open.
                    if (dialogs[i7][3] == -1) {
                        state = 2;
                        if ((MainCanvas.keyState != 0 || MainCanvas.keysReleased != 0 || MainCanvas.consumePointerIn(0, 0, 240, 320)) && ((MainCanvas.keysReleased & 16416) != 0 || MainCanvas.isClickedIn(0, 0, 240, 320))) {
                            System.out.println("Dialog Management");
                            if (finished) {
                                state = 0;
                                dialogs[i7][3] = 0;
                                bulletCount2 = 303;
                                bulletCount = 0;
                                lastTouch = -1;
                                actionStep = 0;
                                return;
                            }
                            bulletCount++;
                        }
                    }
                    return;
                }
            }
        }
    }

    // Maps the offset between two points to one of 16 directions
    private static int getDirection(int i1, int i2, int i3, int i4) {
        int i5 = 0;
        int i6 = i3 - i1;
        int i7 = i4 - i2;
        int i8 = 0;
        if (i6 == 0) {
            if (i7 > 0) {
                i5 = 12;
            } else if (i7 < 0) {
                i5 = 4;
            }
        }
        if (i7 == 0) {
            if (i6 > 0) {
                i5 = 8;
            } else if (i6 < 0) {
                i5 = 0;
            }
        }
        if (!(i6 == 0 || i7 == 0)) {
            // Integer division truncates, so 0 means |dy| < |dx|. Example: dx 3, dy 5 gives 1,
            // which maps to 10.
            int i9 = i7 / i6;
            if (i9 == 0) {
                if (i6 > 0) {
                    i5 = 7;
                } else {
                    i5 = 15;
                }
            }
            if (i9 == 1) {
                if (i6 > 0) {
                    i5 = 10;
                } else {
                    i5 = 2;
                }
            }
            if (i9 == -1) {
                if (i6 > 0) {
                    i5 = 6;
                } else {
                    i5 = 14;
                }
            }
            if (i9 > 1) {
                if (i6 > 0) {
                    i5 = 11;
                } else {
                    i5 = 3;
                }
            }
            if (i9 < -1) {
                if (i6 > 0) {
                    i5 = 5;
                } else {
                    i5 = 13;
                }
            }
            // Decides the final value when |dy| < |dx|: 7 or 15 if the signs differ, 9 or 1 if
            // they match. Equal points return 0.
            if (i9 == 0) {
                if (i6 * i7 < 0) {
                    if (i6 > 0) {
                        i5 = 7;
                    } else {
                        i5 = 15;
                    }
                } else if (i6 > 0) {
                    i5 = 9;
                } else {
                    i5 = 1;
                }
            }
        }
        return i5;
    }

    private static void drawTimer() {
        if (bossPhase > 0) {
            return;
        }
        // Seconds shown are alertLevel / MainCanvas.fontSize minus 1, floored at 0. Example: 1830
        // with 15 gives 121, shown as "2:01".
        int i1 = (alertLevel / MainCanvas.fontSize) - 1;
        if (i1 < 0) {
            i1 = 0;
        }
        int i2 = i1 / 60;
        int i3 = i1 % 60;
        iconSprites.drawFrame(MainCanvas.screenGraphics, 54, 200, 5, 0, 0, 0);
        if (i3 > 9) {
            // Anchor 8 is Graphics.RIGHT, so the text ends at x 235.
            fonts[0].drawString(MainCanvas.screenGraphics, "" + i2 + ":" + i3, 235, 5, 8);
        } else {
            fonts[0].drawString(MainCanvas.screenGraphics, "" + i2 + ":0" + i3, 235, 5, 8);
        }
        // Counts down only in state 0 when frameSkip is 1.
        if (state == 0 && alertLevel > 0 && frameSkip == 1) {
            alertLevel--;
        }
    }

}
