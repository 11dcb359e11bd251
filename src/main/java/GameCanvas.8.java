import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
  implements Runnable
{
  public static int mode;
  static byte[] buffer;
  static int cursor;
  static GameData gameData;
  static byte option;
  static byte stage;
  static boolean[] flags;
  static int[] values;
  static byte[][] slotEntries;
  static int funds;
  static int actionCount3;
  static int cameraX3;
  static short[][] unitStats;
  static byte[] axisZ;
  static byte[] actionFlagsAlt;
  static byte[] comboFlags;
  static byte phase;
  static int[] scoreTable;
  static int[] forcedUnits;
  static int enemyCount;
  static int actionStep;
  static boolean fireHeld;
  static int[][] slots;
  static int[] cellCounts;
  static byte[] cellTypes;
  static int[] cellHits;
  static int state;
  static int[] slotVisits;
  static int[] cornerIndices;
  static byte difficulty;
  static short damage;
  static int playerTeam;
  static int targetIndex;
  static int activeUnit;
  static int animStep;
  static Sprite bossSprite;
  static Sprite iconSprites;
  static Sprite cameraData;
  static Sprite[] fonts;
  static short[][] objectGrid;
  static short[][] unitTypes;
  static short[][] routeShorts;
  static short[][] buildings;
  static short[][] units;
  static short[][] buildings2;
  static int idleCount;
  static int buildingCount;
  static int gold;
  static int[] actionState;
  static int cursorX;
  static int cursorY;
  static int screenState;
  static int bonusIndex;
  static short[][] dialogTable;
  static short[][] boxFrames;
  static int bossHealth;
  static int bossPhase;
  static int blinkTimer;
  static int busyFlag;

  /**
   * Fills three option lists for the current phase. axisZ covers entries 0-3, actionFlagsAlt
   * covers entries 4-7, and comboFlags covers up to three combinations. -1 means the entry is not
   * offered; other values are passed on as its state. actionCount3 counts offered first-page
   * entries, and funds counts offered combinations.
   */
  private void planActions()
  {
    this.actionState[0] = 0;
    state = 4;
    int moved = 0;
    int possible = -1;
    int count = 0;
    actionCount3 = 0;
    funds = 0;
    cameraX3 = -1;

    int unitId;
    // create a list of the menu items
    for (int i = 0; i < 5; i++) {
      // Clears entry i before the compaction below writes index moved. Since moved never exceeds
      // i, every entry at or past the final moved keeps -1 in both columns.
      slotEntries[i][0] = -1;
      slotEntries[i][1] = -1;

      // units
      if ((this.slots[(i + this.playerTeam * 5)][0] >= 0) && (this.units[this.slots[(i + this.playerTeam * 5)][0]][4] == this.playerTeam)) {
        // Team 0 owns slots 0-4 and team 1 owns 5-9. Column 1 is 0 for a slot holding a live unit
        // of the team, and 1 for a slot marked -2 that the team owns.
        this.slotEntries[moved][0] = ((byte)(i + this.playerTeam * 5));
        slotEntries[moved][1] = 0;
        moved++;
        count++;
        if (count == 1) {
          // possible keeps the first slot with a live unit, used by the phase 4 path at the end.
          possible = i + this.playerTeam * 5;
        }
      } else if ((this.slots[(i + this.playerTeam * 5)][0] == -2) && (this.slots[(i + this.playerTeam * 5)][11] == this.playerTeam)) {
        this.slotEntries[moved][0] = ((byte)(i + this.playerTeam * 5));
        slotEntries[moved][1] = 1;
        moved++;
      }

    }

    for (int i = 0; i < 4; i++) { this.cellCounts[i] = 0; this.axisZ[i] = -1; }

    for (int i = 0; i < 4; i++) {
      switch (phase) {
      case 2:
        switch (buildings[damage][3]) {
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
          if (slotEntries[i][1] == 0) {
            actionCount3 += 1; this.axisZ[i] = 0; } else if (slotEntries[i][1] == 1) {
            actionCount3 += 1; this.axisZ[i] = 1; } if (count != 0)
            continue;
          actionCount3 = 1;
          this.axisZ[i] = -1;
          this.axisZ[0] = 2;
        }
        break;

      case 1:
        if (this.cornerIndices[i] != 0) {
          continue;
        }
        this.axisZ[i] = (byte) (unitTypes[unitIdFor(i + 1)][16] <= gold ? 0 : 1);
        boolean hasOrder = this.forcedUnits != null;
        // While a forced order is active, only the entry at forcedUnits[enemyCount] may stay
        // enabled.
        if (hasOrder && (this.enemyCount < this.forcedUnits.length) && (i != this.forcedUnits[this.enemyCount])) {
          this.axisZ[i] = 1;
        }
        // Column 22 names a required building type. The entry is enabled only if the team owns
        // such a building whose column 8 is 0.
        if ((axisZ[i] == 0) && ((unitId = unitTypes[unitIdFor(i + 1)][22]) != -1)) {
          axisZ[i] = 1;
          for (int j = 0; j < buildings.length; j++) {
            if ((buildings[j] == null) || (buildings[j][4] != playerTeam) || (unitId != buildings[j][3]) || (buildings[j][8] != 0))
              continue;
            axisZ[i] = 0;
          }
        }

        // Counted even when disabled, so a disabled entry still keeps the page from being empty.
        actionCount3 += 1;
        break;
      case 3:
        if (slots[activeUnit][(6 + i)] >= 0) {
          if (slots[activeUnit][2] == slots[activeUnit][1]) {
            actionCount3 += 1; this.axisZ[i] = 0;
          }
          else {
            actionCount3 += 1; axisZ[i] = 1;
          }
        }
        break;
      case 4:
        if (slotEntries[i][1] == 0) {
          actionCount3 += 1;
          this.axisZ[i] = 0; }
        if (slotEntries[i][1] != 1) continue;
        actionCount3 += 1;
        this.axisZ[i] = 1;
        break;
      case 5:
        if (slotEntries[i][1] == 0) {
          axisZ[i] = 1;
        }
        if (slotEntries[i][1] == 1) {
          this.axisZ[i] = 0;
          for (int j = 0; j < units.length; j++) {
            if ((units[j] == null) || (units[j][0] <= 0)) continue;
            if (units[j][14] != slotEntries[i][0]) continue;
            axisZ[i] = 1;
          }

          if (axisZ[i] == 0) {
            // A third of base value plus stat times level, e.g. (120 + 10 * 3) / 3 = 50.
            int cost = (unitTypes[(11 + slotEntries[i][0] + playerTeam * 30)][1] + unitStats[slotEntries[i][0]][7] * slots[slotEntries[i][0]][3]) / 3;
            this.axisZ[i] = 0;
            if (gold < cost)
              axisZ[i] = 1;
          } 
        }
        if (this.axisZ[i] < 0) continue;
        actionCount3 += 1;
        break;
      case 6:
        if (i != 0) continue;
        unitId = 0;
        if (buildings[targetIndex][7] == 2)
          unitId = playerTeam == 0 ? 16 : 46;
        else if (buildings[targetIndex][7] == 3) {
          unitId = playerTeam == 0 ? 21 : 51;
        }

        this.axisZ[i] = (byte) (unitTypes[unitId][16] <= gold ? 0 : 1);
        actionCount3 = 1;
      }

      continue;
    }
    for (int i = 0; i < 4; i++) {
      this.actionFlagsAlt[i] = -1;

      switch (phase) {
      case 1:
        if (cornerIndices[(i + 4)] != 0) {
          continue;
        }
        actionFlagsAlt[i] = (byte) (unitTypes[unitIdFor(i + 5)][16] <= gold ? 0 : 1);
        boolean hasOrder = this.forcedUnits != null;
        if (hasOrder && (this.enemyCount < this.forcedUnits.length) && (i + 4 != this.forcedUnits[this.enemyCount])) {
          actionFlagsAlt[i] = 1;
        }
        if ((actionFlagsAlt[i] != 0) || ((unitId = unitTypes[unitIdFor(i + 5)][22]) == -1))
          continue;
        // Unlike the first page, an unmet building requirement here gives state 2 rather than 1.
        actionFlagsAlt[i] = 2;

        for (int j = 0; j < buildings.length; j++) {
          if ((buildings[j] == null) || (buildings[j][4] != playerTeam) || (unitId != buildings[j][3]) || (buildings[j][8] != 0))
            continue;
          actionFlagsAlt[i] = 0;
        }
      }

    }

    for (int i = 0; i < 3; i++) {
      this.comboFlags[i] = -1;

      switch (phase) {
      case 2:
      case 5:
        if (unitTypes[buildings[damage][3]][(25 + i)] < 0) continue;
        int first = this.routeShorts[unitTypes[buildings[damage][3]][(25 + i)]][7];
        int second = this.routeShorts[unitTypes[buildings[damage][3]][(25 + i)]][8];
        // A combination is hidden if either part's category is negative in cornerIndices. It is
        // listed but locked (1) unless both building types exist with positive column 0, gold
        // covers column 9, and its scoreTable entry is still 0.
        if ((this.cornerIndices[unitCategory(first)] < 0) || (this.cornerIndices[unitCategory(second)] < 0)) {
          this.comboFlags[i] = -1;
          continue;
        }
        this.comboFlags[i] = 1;
        funds += 1;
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
        if ((hasFirst <= 0) || (hasSecond <= 0) || (gold < this.routeShorts[unitTypes[buildings[damage][3]][(25 + i)]][9]) || (this.scoreTable[unitTypes[buildings[damage][3]][(25 + i)]] != 0)) continue;
        this.comboFlags[i] = 0;
      }
    }

    this.actionState[0] = 0;
    this.actionState[1] = 0;

    // An empty first page in phase 1 opens the second page; an empty phase 2 list opens the
    // combination page, or closes the menu if that is empty too.
    if ((phase == 1) && (actionCount3 == 0)) {
      this.actionState[1] = 1;
    }
    if (phase == 2) {
      if (actionCount3 == 0) {
        if (funds > 0) {
          this.actionState[1] = 2;
        }
        else
        {
          // This reset is repeated at two more exits; keep all three the same.
          this.screenState = 0;
          this.damage = -1;
          this.actionStep = 0;
          this.targetIndex = -1;
          this.state = 0;
          this.busyFlag = 0;
          return;
        }
      }
    }
    if (phase == 3) {
      if (this.slots[activeUnit][6] == -1) {
        this.screenState = 0;
        this.damage = -1;
        this.actionStep = 0;
        this.targetIndex = -1;
        this.state = 0;
        this.busyFlag = 0;
        return;
      }
    }
    // If the entry under the cursor is not offered, handleKey(8256) is called once.
    switch (this.actionState[1]) { case 0:
      if (this.axisZ[this.actionState[0]] >= 0) break;
      handleKey(8256); break;
    case 1:
      if (this.actionFlagsAlt[this.actionState[0]] >= 0) break;
      handleKey(8256);
    }

    // Ids in objectGrid at 13000 and up are unit indices plus 13000. The picked unit is tied to
    // slot possible, and animStep is set to category + 2, which drawFrame reads as "highlight cell
    // category".
    if ((this.blinkTimer != 1) || (phase != 4)) return;
    short unitX = this.units[this.slots[possible][0]][1];
    short unitY = this.units[this.slots[possible][0]][2];
    int category = classify(this.units[objectGrid[cursorX][cursorY] - 13000][3]);

    updateUnit(1, objectGrid[cursorX][cursorY] - 13000, unitX, unitY);
    units[objectGrid[cursorX][cursorY] - 13000][15] = ((short)possible);
    slotVisits[possible]++;

    this.animStep = (category + 2);

    screenState = 0; damage = -1; this.actionStep = 0; targetIndex = -1; state = 0; busyFlag = 0;
  }

  static void drawFrame()
  {
    // bossPhase is the height of the bottom band drawn below. While bossHealth is 1 it is held at
    // 33 or more. At 33 the band starts at y 287, where the animation is drawn. Otherwise any band
    // is removed at once, and fireHeld forces a HUD repaint over it.
    if (bossHealth == 1) {
      if (bossPhase < 33)
        bossPhase = 33;
    }
    else {
      if (bossPhase > 0) {
        fireHeld = true;
        bossPhase = 0;
      }
      else if ((activeUnit >= 0) && (screenState != 2)) {
        int offset = 0;
        int highlight = 0;

        for (int n = 0; n < 5; n++)
          if (cellTypes[n] > 0) {
            int previous = cellHits[n];
            int active = 0;
            int highlighted = 0;
            int single = 1;
            int frame = 7;
            int target = 46 + offset;
            // Eases each cell one third of the remaining distance per frame. From 0 toward 46 it
            // steps 15, 25, 32, 36, 39, 41, 42, 43, 44; then (46-44)/3 is 0, the value stops
            // moving, and the next line snaps it to 46.
            cellHits[n] += (target - cellHits[n]) / 3;
            if ((cellHits[n] == previous) || (MainCanvas.instantScroll)) {
              cellHits[n] = target;
            }
            offset += 30;
            // Cells with a count of 0 take no space. Each shown cell adds 30 px, and stacked cells
            // (count above 1) add 2 more.
            if (cellTypes[n] > 1) {
              offset += 2;
              single = 0;
            }
            if (animStep == 2 + n) {
              highlighted = 1;
              active = 1;
            }
            if ((animStep == 7) && (units[bonusIndex] != null) && (classify(units[bonusIndex][3]) == n)) {
              highlighted = 1;
            }
            if (animStep == 0) {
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

            bossSprite.drawSprite(MainCanvas.screenGraphics, frame, cellHits[n], 0, 0, 0, 0);

            // activeUnit / 5 is the team of the slot, so team 1 uses frames 10 higher.
            cameraData.drawSprite(MainCanvas.screenGraphics, 5 + n + (activeUnit / 5 * 10), cellHits[n], 0, 0, 0, 0);
            int overlay = -1;
            switch (n) {
            case 0:
            case 2:
              // Team 1 reads the scoreTable entries 8 higher than team 0. Both entries set gives
              // overlay 10, only the first gives 8, and only the second gives 9.
              if (((playerTeam == 0) && (scoreTable[2] == 1) && (scoreTable[1] == 1)) || ((playerTeam == 1) && (scoreTable[10] == 1) && (scoreTable[9] == 1)))
                overlay = 10;
              else if (((playerTeam == 0) && (scoreTable[1] == 1)) || ((playerTeam == 1) && (scoreTable[9] == 1)))
                overlay = 8;
              else if (((playerTeam == 0) && (scoreTable[2] == 1)) || ((playerTeam == 1) && (scoreTable[10] == 1))) {
                overlay = 9; } break;
            case 1:
              if (((playerTeam == 0) && (scoreTable[5] == 1) && (scoreTable[4] == 1)) || ((playerTeam == 1) && (scoreTable[13] == 1) && (scoreTable[12] == 1)))
                overlay = 10;
              else if (((playerTeam == 0) && (scoreTable[4] == 1)) || ((playerTeam == 1) && (scoreTable[12] == 1)))
                overlay = 8;
              else if (((playerTeam == 0) && (scoreTable[5] == 1)) || ((playerTeam == 1) && (scoreTable[13] == 1))) {
                overlay = 9;
              }
            }
            if (overlay >= 0) {
              bossSprite.drawSprite(MainCanvas.screenGraphics, overlay, cellHits[n], 0, 0, 0, 0);
            }
            fonts[0].drawString(MainCanvas.screenGraphics, "" + cellTypes[n], cellHits[n] + 6, 22, 1);

            if (difficulty == 1)
              updatePopup(1, 1);
            else if (difficulty == 2) {
              if (cellTypes[n] > 1) {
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
        if ((animStep == 1) || (animStep == 0))
          highlight = 1;
        int headerFrame = 0;
        if (highlight != 0)
          headerFrame = 15;
        bossSprite.drawSprite(MainCanvas.screenGraphics, headerFrame, 0, 0, 0, 0, 0);
        bossSprite.drawSprite(MainCanvas.screenGraphics, 36, 0, 0, 0, 0, 0);
        cameraData.drawSprite(MainCanvas.screenGraphics, activeUnit, 0, 3, 0, 0, 0);
        fonts[0].drawString(MainCanvas.screenGraphics, "" + slots[activeUnit][3], 2, 0, 4);

        short health = units[slots[activeUnit][0]][5];
        short baseHealth = unitTypes[units[slots[activeUnit][0]][3]][1];
        MainCanvas.screenGraphics.setColor(0);

        int maxHealth = baseHealth + unitStats[units[slots[activeUnit][0]][14]][7] * slots[units[slots[activeUnit][0]][14]][3];
        int barValue = slots[units[slots[activeUnit][0]][14]][2];
        int barMax = slots[units[slots[activeUnit][0]][14]][1];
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
          if (cellTypes[n] > 0) {
            // The alternate icon is drawn when the cell before holds exactly one.
            if ((n > 0) && (cellTypes[(n - 1)] == 1))
              iconSprites.drawSprite(MainCanvas.screenGraphics, 154, cellHits[n], 0, 0, 0, 0);
            else {
              iconSprites.drawSprite(MainCanvas.screenGraphics, 153, cellHits[n], 0, 0, 0, 0);
            }
          }
        }
        if (difficulty == 1) {
          updatePopup(0, 0);
        }
      }
      // The HUD strip at the bottom is repainted only when forced or outside screen state 2, and
      // never in MainCanvas phase 6.
      if ((fireHeld) || (screenState != 2)) {
        if (MainCanvas.phase != 6) {
          fireHeld = false;
          setClipRect(MainCanvas.screenGraphics, 0, 298, 175, 22);
          drawHud();
        }
      }
    }
    if (bossPhase > 0) {
      setClipRect(MainCanvas.screenGraphics, 0, 0, 240, 320);
      fillColoredRect(MainCanvas.screenGraphics, 0, 0, 320 - bossPhase, 240, bossPhase);

      if ((state == 2) && (bossPhase >= 33)) {
        actionStep += 1;
        // actionStep only ever grows, so after int overflow it is reset to 0; this keeps the
        // modulo below from giving a negative frame index.
        if (actionStep < 0) {
          actionStep = 0;
        }
        int width = iconSprites.getAnimFrame(22, 0);
        width = iconSprites.getFrameWidth(width);
        iconSprites.drawAnimFrame(MainCanvas.screenGraphics, 22, actionStep % iconSprites.frameCounts[22], 
          240 - width >> 1, 287, 0, 0, 0);
      }
    }

    setClipRect(MainCanvas.screenGraphics, 0, 0, 240, 320);
  }

  static void drawHud()
  {
    bossSprite.drawSprite(MainCanvas.screenGraphics, 1, 120, 320, 0, 0, 0);

    iconSprites.drawSprite(MainCanvas.screenGraphics, 73, 72, 320, 0, 0, 0);
    fonts[0].drawString(MainCanvas.screenGraphics, "" + gold, 84, 306, 8);
    fonts[0].drawString(MainCanvas.screenGraphics, idleCount + "/" + buildingCount, 142, 306, 1);
  }

  static void spawnEffect(int tileX, int tileY, int targetId, int sourceId, int effectType)
  {
    int targetX = 0;
    int targetY = 0;
    int index = 0;
    for (int slot = 0; slot < dialogTable.length; slot++) {
      // Takes the first slot whose column 0 is 0; with none free, nothing is spawned. Positions
      // are tile centres, tile * 32 + 16.
      if (dialogTable[slot][0] == 0) {
        // Target ids: 13000 and up are units, 11000-11999 buildings, 12000-12999 buildings2. Lower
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
          targetX = buildings2[index][1] * 32 + 16;
          targetY = buildings2[index][2] * 32 + 16;
        }
        dialogTable[slot][0] = ((short)(tileX * 32 + 16));
        dialogTable[slot][1] = ((short)(tileY * 32 + 16));

        if (dialogTable[slot][3] >= 13000) {
          dialogTable[slot][1] = ((short)(dialogTable[slot][1] - unitTypes[units[(dialogTable[slot][3] - 13000)][3]][4]));
        }

        dialogTable[slot][2] = ((short)targetId);
        dialogTable[slot][3] = ((short)sourceId);
        dialogTable[slot][4] = ((short)getDirection(
          dialogTable[slot][0] / 32, dialogTable[slot][1] / 32, 
          targetX / 32, targetY / 32));
        dialogTable[slot][5] = ((short)effectType);
        if (effectType != 2 && effectType != 3 && 
          effectType != 4 && effectType != 6 && 
          effectType != 7) break;
        // For these types the target's tile is recorded at spawn time and the target id in column
        // 2 is cleared.
        if (targetId >= 13000) {
          dialogTable[slot][6] = units[index][1];
          dialogTable[slot][7] = units[index][2];
        } else if (targetId >= 11000 && targetId < 12000) {
          dialogTable[slot][6] = buildings[index][1];
          dialogTable[slot][7] = buildings[index][2];
        } else if (targetId >= 12000) {
          dialogTable[slot][6] = buildings2[index][1];
          dialogTable[slot][7] = buildings2[index][2];
        }

        dialogTable[slot][2] = 0;
        break;
      }
    }
  }

  static void spawnParticle(int x, int y, int originX, int originY, int lifetime, int kind)
  {
    for (int slot = 0; slot < boxFrames.length; slot++) {
      // A slot is free while its lifetime is 0, so a lifetime of 0 leaves it looking free. With no
      // free slot the particle is dropped.
      if (boxFrames[slot][4] == 0) {
        boxFrames[slot][2] = ((short)x);
        boxFrames[slot][3] = ((short)y);
        boxFrames[slot][0] = ((short)originX);
        boxFrames[slot][1] = ((short)originY);
        boxFrames[slot][4] = ((short)lifetime);
        boxFrames[slot][5] = 0;
        boxFrames[slot][6] = ((short)kind);
        break;
      }
    }
  }
}
