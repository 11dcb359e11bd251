import javax.microedition.lcdui.Canvas;

/**
 * Holds the in-game command menu state and the shared unit, building and map tables as static
 * fields. Menu keys, unit training, upgrades and minimap drawing all act on these tables.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int tick;
    static byte[] dataBuffer;
    static boolean confirmMode;
    static UnitManager gameEngine;
    static byte subState;
    static boolean[] flags;
    static int auxCounter;
    static boolean auxFlag;
    static int[] auxValues;
    static byte[][] groupSlots;
    static int upgradeOptionCount;
    static int trainOptionCount;
    static int lastKey;
    static int auxValue;
    static byte[] slotStates;
    static byte[] row2SlotStates;
    static byte[] upgradeSlotStates;
    static byte phase;
    static int cameraX;
    static int cameraY;
    static boolean menuVisible;
    static int[] researched;
    static short[][] choiceTable;
    static int step;
    static int[][] slots;
    static int[] trainCounts;
    static int[][] cellTypes2;
    static int gameState;
    static int[] groupSizes;
    static short selectedBuilding;
    static int minimapScale;
    static int playerTeam;
    static int targetBuilding;
    static int animStep;
    static int slotIndex;
    static int feedbackType;
    static short[][] objectMap;
    static byte[][] fogMap;
    static short[][] unitTypes;
    static short[][] upgradeTypes;
    static short[][] buildings;
    static short[][] units;
    static int[][] pings;
    static int foodUsed;
    static int foodCap;
    static int gold;
    static int[] cursor;
    static int cursorCol;
    static int cursorRow;
    static int menuState;
    static short[][] markers;
    static int menuTimer;
    static int overlayMode;

    /**
     * Stores the marker in the first slot whose life (field 3) is 0. When every slot is in use the
     * marker is dropped without notice. step is reset either way.
     */
    static void addMarker(int value, int x, int y, int life) {
        step = 0;
        for (int i = 0; i < markers.length; i++) {
            if (markers[i][3] == 0) {
                markers[i][2] = (short) value;
                markers[i][0] = (short) x;
                markers[i][1] = (short) y;
                markers[i][3] = (short) life;
                return;
            }
        }
    }

    /**
     * A ping slot is free when its timer (field 0) is 0, and new pings start at 20. The fields are
     * timer, x, y, kind and team.
     */
    static void addPing(int x, int y, int kind, int team) {
        for (int i = pings.length - 1; i >= 0; i--) {
            if (pings[i][0] == 0) {
                pings[i][0] = 20;
                pings[i][1] = x;
                pings[i][2] = y;
                pings[i][3] = kind;
                pings[i][4] = team;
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
        lastKey = key;
        if (gameState == 6 || overlayMode == 1) return;
        if (!menuVisible) return;

        handled:
        {
            // In confirm mode only key 1 is consumed, to swap rows in phase 2. Any other key, or
            // any key in phase 3, falls through to the reset and closes the menu.
            if (confirmMode) {

                if (key == 1 && phase != 3) {

                    if (phase == 2) {

                        if (cursor[1] == 2) {

                            if (trainOptionCount > 0) {

                                step = 0;
                                cursor[0] = 0;
                                cursor[1] = 0;
                            }

                        } else if (cursor[1] == 0 && upgradeOptionCount > 0) {

                            cursor[0] = 0;
                            cursor[1] = 2;
                            step = 0;
                        }
                    }

                    break handled;
                }

            } else if (cursor[1] == 0) {

                switch (cursor[0]) {

                    case 0:
                    case 1:
                    case 2:
                    case 3: {

                        if (phase == 1) {

                            if (key != 32768) {

                                // A busy slot keeps the menu open. Key 32768 skips production but
                                // still closes the menu.
                                if (slotStates[cursor[0]] != 0) break;

                                startProduction(trainableUnitType(cursor[0] + 1));
                            }

                        } else if (phase == 6) {

                            if (key != 32768) {

                                if (slotStates[cursor[0]] != 0) break;

                                int id = 0;

                                // Only building kinds 2 and 3 have a product here. For any other
                                // kind id stays 0 and nothing is started.
                                if (buildings[targetBuilding][7] == 2) {

                                    id = playerTeam == 0 ? 16 : 46;

                                } else if (buildings[targetBuilding][7] == 3) {

                                    id = playerTeam == 0 ? 21 : 51;
                                }

                                if (id > 0) startProduction(id);
                            }

                        } else if (phase == 2) {

                            // Key 1 swaps between the training row and the upgrade row. It moves
                            // only when the target row has options.
                            if (key == 1) {

                                if (cursor[1] == 2) {

                                    if (trainOptionCount > 0) {

                                        step = 0;
                                        cursor[0] = 0;
                                        cursor[1] = 0;
                                    }

                                    break;
                                }

                                if (cursor[1] == 0 && upgradeOptionCount > 0) {

                                    cursor[0] = 0;
                                    cursor[1] = 2;
                                    step = 0;
                                }

                                break;
                            }

                            // Only keys 32768 and 16416 confirm training. Every other key leaves
                            // the menu open.
                            if (key != 32768 && key != 16416) break;

                            int foodReserved = foodUsed;
                            int id = 0;

                            switch (buildings[selectedBuilding][3]) {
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
                            if (slotStates[0] == 2) {

                                if (trainCounts[0] * food + foodReserved > foodCap) {

                                    trainCounts[0] = (foodCap - foodReserved) / food;
                                }

                                for (int i = 0; i < trainCounts[0]; i++) {

                                    switch (buildings[selectedBuilding][3]) {
                                        case 0:

                                            buildings[selectedBuilding][3] = (short) (playerTeam == 0 ? 16 : 46);
                                            buildings[selectedBuilding][8] = 0;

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

                                for (int l = 0; l < 4; l++) {

                                    if (trainCounts[l] > 0) {

                                        switch (buildings[selectedBuilding][3]) {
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
                                                    && units[i][15] == groupSlots[l][0]) {

                                                int kind = unitKind(id);

                                                if (unitKind(units[i][3]) == kind) {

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
                                        if (trainCounts[l] > avail) trainCounts[l] = avail;
                                        if (trainCounts[l] * food + foodReserved > foodCap)
                                            trainCounts[l] = (foodCap - foodReserved) / food;

                                        foodReserved += trainCounts[l] * food;
                                    }

                                    // trainUnit can fail on gold, food or a full building. Only
                                    // units it actually created get a group and raise that group's
                                    // size.
                                    for (int i = 0; i < trainCounts[l]; i++) {

                                        int soldierId = -1;

                                        switch (buildings[selectedBuilding][3]) {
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

                                            units[soldierId][15] = (short) groupSlots[l][0];
                                            groupSizes[groupSlots[l][0]]++;
                                        }
                                    }
                                }
                            }

                        } else if (phase == 3) {

                            if (key != 32768 && key != 1) {

                                int id = slots[slotIndex][0];

                                // The choice applies only when fields 1 and 2 of the slot are
                                // equal and field 6 holds a valid choice. The option row is read
                                // from field 6 plus the cursor column.
                                if (slots[slotIndex][1] == slots[slotIndex][2] && slots[slotIndex][6] >= 0) {

                                    Animations.changeSprite(units[id][14], choiceTable[slots[slotIndex][6 + cursor[0]]][0]);

                                    menuState = 0;
                                    targetBuilding = -1;
                                    step = 0;
                                    selectedBuilding = -1;
                                }

                                break;
                            }

                        } else {

                            if (phase == 4) {

                                if (key != 32768) {

                                    if (slotStates[cursor[0]] == 0) {

                                        short px = units[slots[groupSlots[cursor[0]][0]][0]][1];
                                        short py = units[slots[groupSlots[cursor[0]][0]][0]][2];

                                        // the object map stores unit indices offset by 13000
                                        int kind = unitKind(units[objectMap[cursorCol][cursorRow] - 13000][3]);

                                        commandUnit(1, objectMap[cursorCol][cursorRow] - 13000, px, py);

                                        units[objectMap[cursorCol][cursorRow] - 13000][15] = (short) groupSlots[cursor[0]][0];
                                        groupSizes[groupSlots[cursor[0]][0]]++;

                                        feedbackType = 2 + kind;
                                    }

                                    menuState = 0;
                                    targetBuilding = -1;
                                    step = 0;
                                    selectedBuilding = -1;
                                    break;
                                }

                            } else if (phase == 5) {

                                if (key != 32768) {

                                    if (slotStates[cursor[0]] == 0) {

                                        assignToGroup(groupSlots[cursor[0]][0], selectedBuilding);
                                        menuState = 0;
                                        targetBuilding = -1;
                                        step = 0;
                                        selectedBuilding = -1;
                                    }

                                    break;
                                }

                            } else if (phase != 7 || key != 32768) {

                                break;
                            }
                        }

                        menuState = 0;
                        selectedBuilding = -1;
                        step = 0;
                        targetBuilding = -1;
                        break;
                    }
                }

                break handled;

            } else if (cursor[1] == 1) {

                switch (cursor[0]) {

                    case 0:
                    case 1:
                    case 2:
                    case 3:

                        if (phase == 1) {

                            if (key != 32768) {

                                if (row2SlotStates[cursor[0]] != 0) break;

                                // The second row maps columns 0 to 3 onto trainable slots 5 to 8.
                                startProduction(trainableUnitType(cursor[0] + 5));
                            }

                            menuState = 0;
                            selectedBuilding = -1;
                            step = 0;
                            targetBuilding = -1;
                        }

                        break;
                }

                break handled;

            } else {

                // Any row other than 0, 1 or 2 ignores the key and leaves the menu as it is.
                if (cursor[1] != 2) break handled;

                if (key == 1) {

                    if (cursor[1] == 2) {

                        if (trainOptionCount > 0) {

                            step = 0;
                            cursor[1] = 0;
                        }

                        break handled;
                    }

                    if (cursor[1] == 0 && upgradeOptionCount > 0) {

                        cursor[1] = 2;
                        step = 0;
                    }

                    break handled;
                }

                if (key != 32768) {

                    short next;

                    // Fields 25 to 28 of the building's type list its upgrades, one per column. A
                    // negative value means that column has none.
                    if (upgradeSlotStates[cursor[0]] == 0
                            && (next = unitTypes[buildings[selectedBuilding][3]][25 + cursor[0]]) >= 0) {

                        // The upgrade is marked researched and its price is taken from gold before
                        // its effects are applied.
                        researched[next] = 1;
                        gold -= upgradeTypes[next][9];

                        switch (next) {
                            // These upgrades turn every building of type upgradeTypes[next][4]
                            // into type upgradeTypes[next][2] and set field 8 to 20.
                            case 0:
                            case 7:
                            case 15:

                                for (int i = 0; i < buildings.length; i++) {

                                    if (buildings[i] != null && buildings[i][3] == upgradeTypes[next][4]) {

                                        buildings[i][3] = upgradeTypes[next][2];
                                        buildings[i][8] = 20;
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

                                    if (units[i] != null && units[i][3] == upgradeTypes[next][4]) {

                                        units[i][3] = upgradeTypes[next][2];
                                    }
                                }

                                break;
                        }
                    }
                }
            }

            // Closes the menu and clears both the selection and the target.
            menuState = 0;
            selectedBuilding = -1;
            step = 0;
            targetBuilding = -1;
        }

        // Also runs on paths that kept the menu open if menuState was already 0. gameState is left
        // alone while MainCanvas.phase is 6.
        if (menuState == 0) {

            if (MainCanvas.phase != 6) gameState = 0;

            menuTimer = 0;
        }
    }

    /**
     * Maps a menu slot from 1 to 8 onto a unit type for the player's team, or -1 for any other
     * slot. Team 1 types are mostly team 0 types plus 30. Only team 0's slot 1 has an upgraded
     * form, 26 instead of 17, chosen by researched[0].
     */
    static int trainableUnitType(int slot) {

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
    private static int unitCategory(int type) {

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

        if (selectedBuilding >= 0) {

            short bx = buildings[selectedBuilding][1];
            short by = buildings[selectedBuilding][2];

            // Field 10 counts the units this building has produced. Their indices go in fields 11
            // to 19, so the building holds at most 9.
            if (buildings[selectedBuilding][10] >= 9) return -1;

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

                Effects.spawn(units[freeId][1], units[freeId][2], unitTypes[id][23], 10, units[freeId][4], 0, 4);

                // -1 means the unit belongs to no group yet. The group code in handleMenuKey sets
                // this field afterwards.
                units[freeId][15] = -1;

                gold -= unitTypes[id][16];

                units[freeId][19] = unitTypes[id][22];

                // While flags[5] is set, field 19 is forced to 1 instead of the type's default.
                if (flags[5]) {

                    units[freeId][19] = 1;
                }

                buildings[selectedBuilding][11 + buildings[selectedBuilding][10]] = (short) freeId;

                buildings[selectedBuilding][10]++;
            }

            return freeId;
        }

        return -1;
    }

    /**
     * Draws units, buildings and the entries of cellTypes2 onto the minimap. A point shows at 179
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
                    drawColoredLine(MainCanvas.screenGraphics, color, 179 + cameraX + (units[i][1] / minimapScale), 260 + cameraY + (units[i][2] / minimapScale), 179 + cameraX + (units[i][1] / minimapScale), 260 + cameraY + (units[i][2] / minimapScale));
            }
        }

        for (int i = 0; i < 70; i++) {

            if (buildings[i] != null && buildings[i][0] > 0) {

                int color = buildings[i][4] == 1 ? 0xff0000 : buildings[i][4] == 0 ? 0x0000ff : 0xdddddd;
                if (buildings[i][4] == playerTeam || fogMap[buildings[i][1]][buildings[i][2]] == 0)
                    fillColoredRect(MainCanvas.screenGraphics, color, 179 + cameraX + (buildings[i][1] / minimapScale), 260 + cameraY + (buildings[i][2] / minimapScale), 2, 2);
            }
        }

        for (int i = 0; i < cellTypes2.length; i++) {

            if (cellTypes2[i][0] >= 0) {

                if (fogMap[cellTypes2[i][1]][cellTypes2[i][2]] == 0) {

                    // Green cycles from 100 to 190 with animStep, so these marks pulse between red
                    // and orange. Example: animStep 23 gives green 130 and color 0xff8200.
                    int green = 100;

                    green += ((animStep % 10) * 10);

                    int color = 0xff0000 | (green << 8) | 0x00;
                    // The -1 offsets centre the 3x3 square on the point.
                    fillColoredRect(MainCanvas.screenGraphics, color, 179 + (cellTypes2[i][1] / minimapScale) - 1 + cameraX, 260 + cameraY + (cellTypes2[i][2] / minimapScale) - 1, 3, 3);
                }
            }
        }
    }
}
