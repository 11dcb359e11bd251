import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
	public static int gameState;
	static UnitManager eng;
	static byte subState;
	static boolean[] debugFlags;
	static int[] counters;
	static short[][] unitStats;
	static byte[] byteTable;
	static int[] researchFlags;
	static short[][] spawnPoints;
	static int[][] slots;
	static int[] spawnedCount;
	static short spawnX;
	static short spawnY;
	static int playerTeam;
	static TileSheet tileSet;
	static byte[] tileValues;
	static byte[][] tileIds;
	static byte[] tileFlags;
	static short[][] buildingData;
	static short[][] unitTypes;
	static short[][] buildings;
	static short[][] units;
	static short[][] structures;
	static short[][] objectives;
	static int mapWidth;
	static int mapHeight;
	static int selectedUnit;
	static int hitCounter;

	// Ids: 13000+ are units, 11000..11999 buildings, 12000..12999 structures.
	static void applyDamage(int attacker, int target) {
		int reserved = 0;
		int targetKind = 0;
		int attackerIndex = 0;
		int targetIndex = 0;
		short attackerType = 0;
		short attackerSlot = -1;
		int attackerIsUnit = 0;
		hitCounter = 0;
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
				Animations.alertAttack(targetIndex);
			} else if (units[targetIndex][9] <= 0) {
				units[targetIndex][9] = (short) attacker;
			}
			// A unit whose status 14 is positive ignores the hit entirely.
			if (Animations.getStatus(targetIndex, 14) <= 0) {
				int damage = unitTypes[attackerType][7 + classify(units[targetIndex][3])];
				if (attackerSlot >= 0 && slots[attackerSlot][0] >= 0) {
					// The assignment inside the expression adds the slot's per-class bonus, times
					// the slot level, to damage before progress is scaled. Progress is damage
					// times target column 16 over target max HP; for example, 20 * 50 / 100 gives
					// 10.
					int progress = (damage += unitStats[attackerSlot][1 + classify(units[targetIndex][3])] * slots[attackerSlot][3]) * unitTypes[units[targetIndex][3]][16] / unitTypes[units[targetIndex][3]][1];
					Animations.setSlotProgress(attackerSlot, slots[attackerSlot][4] + progress);
				}
				if (units[attackerIndex] != null) {
					damage += Animations.getUnitStat(attackerIndex, 29);
				}
				if (attacker >= 13000 && units[attackerIndex][14] == -1 && (classify(units[attackerIndex][3]) == 0 || classify(units[attackerIndex][3]) == 2)
						&& (units[attackerIndex][4] == 0 && researchFlags[2] == 1 || units[attackerIndex][4] == 1 && researchFlags[10] == 1)) {
					// Multiplies by 1.5 with integer truncation, so 10 becomes 15 and 7 becomes
					// 10. Only slotless class 0 or 2 attackers get this, through research flag 2
					// for team 0 or flag 10 for team 1.
					damage = damage * 3 >> 1;
				}
				if (targetKind == 0 && units[targetIndex][14] == -1 && (classify(units[targetIndex][3]) == 0 || classify(units[targetIndex][3]) == 2)
						&& (units[targetIndex][4] == 0 && researchFlags[1] == 1 || units[targetIndex][4] == 1 && researchFlags[9] == 1)) {
					// Team 1's research flags sit 8 above team 0's. This halving and the one below
					// apply to disjoint classes, so a unit is halved at most once.
					damage >>= 1;
				}
				if (targetKind == 0 && units[targetIndex][14] == -1 && classify(units[targetIndex][3]) == 1
						&& (units[targetIndex][4] == 0 && researchFlags[4] == 1 || units[targetIndex][4] == 1 && researchFlags[12] == 1)) {
					damage >>= 1;
				}
				int dealt;
				// Armor stat 28 removes a percentage of the hit, and stat 31 reflects a percentage
				// of what gets through. For example, damage 40 with 25 armor deals 30, and 10
				// reflect returns 3. Reflection is computed before the debug zeroing below, so the
				// attacker still takes it.
				int reflected = (dealt = damage - damage * Animations.getUnitStat(targetIndex, 28) / 100) * Animations.getUnitStat(targetIndex, 31) / 100;
				// With debug flag 1 set, the player's units take no damage.
				if (debugFlags[1] && units[targetIndex][4] == playerTeam) {
					dealt = 0;
				}
				units[targetIndex][5] -= dealt;
				if (attacker >= 13000 && unitTypes[units[targetIndex][3]][14] == 1 && Animations.getUnitStat(attackerIndex, 13) > 0) {
					units[targetIndex][24] += Animations.getUnitStat(attackerIndex, 13);
				}
				if (attacker >= 13000) {
					int leech = Animations.getUnitStat(attackerIndex, 30);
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
						Animations.playCue(10, units[targetIndex][14]);
					}
				}
				// The state check stops a unit that is already dead from being killed again.
				if (units[targetIndex][5] <= 0 && units[targetIndex][0] > 0) {
					if (targetIndex == selectedUnit) {
						selectedUnit = -1;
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
				Animations.alertAttack(targetIndex);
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
						&& buildingData[objectives[n][1]][objectives[n][2]] == targetIndex + 12000 && (objectives[n][8] == -1 || objectives[n][8] < buildings[targetIndex][5])) {
					objectives[n][8]++;
				}
			}
			if (buildings[targetIndex][4] == playerTeam && buildings[targetIndex][3] == 16) {
				Animations.playCue(5, 0);
			} else if (buildings[targetIndex][4] == playerTeam && buildings[targetIndex][3] == 46) {
				Animations.playCue(6, 0);
			}
			int newFrame = 15 + buildings[targetIndex][5] * 10 / unitTypes[buildings[targetIndex][3]][1];
			if (newFrame != oldFrame) {
				for (int dx = -1; dx < 3; dx++) {
					for (int dy = -2; dy < 3; dy++) {
						TileRenderer.redrawTile(tileIds, tileFlags, tileSet, buildings[targetIndex][1] + dx, buildings[targetIndex][2] + dy);
					}
				}
			}
			if (buildings[targetIndex][5] <= 0 && buildings[targetIndex][0] > 0) {
				destroyBuilding(targetIndex);
				return;
			}
		} else if (targetKind == 2 && structures[targetIndex][11] > 0) {
			if (structures[targetIndex][10] == playerTeam) {
				Animations.alertAttack(targetIndex);
			}
			int damage = unitTypes[attackerType][12];
			if (attackerSlot >= 0) {
				damage += unitStats[attackerSlot][6] * slots[attackerSlot][3];
			}
			structures[targetIndex][11] -= damage;
			for (int n = 0; n < objectives.length; n++) {
				if (objectives[n][3] == 12 && (objectives[n][12] == 0 || objectives[n][12] > objectives[n][13])
						&& buildingData[objectives[n][1]][objectives[n][2]] == targetIndex + 12000 && (objectives[n][5] == -1 || objectives[n][8] < structures[targetIndex][11])) {
					objectives[n][8]++;
				}
			}
			if (structures[targetIndex][11] <= 0) {
				for (int n = 0; n < objectives.length; n++) {
					// Type-2 objectives with column 5 set to -3 count destroyed structures, up to
					// the target in column 7.
					if (objectives[n][3] == 2 && (objectives[n][12] == 0 || objectives[n][12] > objectives[n][13]) && objectives[n][5] == -3
							&& buildingData[objectives[n][1]][objectives[n][2]] == targetIndex + 12000 && objectives[n][8] < objectives[n][7]) {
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
									buildingData[x][y] = tileValues[tileIds[x][y]];
								} else {
									buildingData[x][y] = tileValues[tileIds[x][y] + 256];
								}
							} else {
								buildingData[x][y] = 0;
							}
						}
					}
					// The redraw area extends past the footprint on every side and can fall off
					// the map, hence the bounds check.
					for (int x = structures[targetIndex][1] - 1; x < structures[targetIndex][1] + structures[targetIndex][6] + 2; x++) {
						for (int y = structures[targetIndex][2] - 1; y < structures[targetIndex][2] + structures[targetIndex][7] + 2; y++) {
							if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
								TileRenderer.redrawTile(tileIds, tileFlags, tileSet, x, y);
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
		int reserved = 0;
		int targetKind = 0;
		int targetIndex = 0;
		hitCounter = 0;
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
				Animations.alertAttack(targetIndex);
			}
			if (Animations.getStatus(targetIndex, 14) <= 0) {
				int damage = unitTypes[unitType][7 + classify(units[targetIndex][3])];
				if (targetKind == 0 && units[targetIndex][14] == -1 && (classify(units[targetIndex][3]) == 0 || classify(units[targetIndex][3]) == 2)
						&& (units[targetIndex][4] == 0 && researchFlags[1] == 1 || units[targetIndex][4] == 1 && researchFlags[9] == 1)) {
					damage >>= 1;
				}
				if (targetKind == 0 && units[targetIndex][14] == -1 && classify(units[targetIndex][3]) == 1
						&& (units[targetIndex][4] == 0 && researchFlags[4] == 1 || units[targetIndex][4] == 1 && researchFlags[12] == 1)) {
					damage >>= 1;
				}
				int dealt = damage - damage * Animations.getUnitStat(targetIndex, 28) / 100;
				int spare = 0;
				units[targetIndex][5] -= dealt;
				if (units[targetIndex][14] >= 0 && units[targetIndex][4] == playerTeam) {
					int maxHp = unitTypes[units[targetIndex][3]][1] + unitStats[units[targetIndex][14]][7] * slots[units[targetIndex][14]][3];
					if (units[targetIndex][5] < maxHp / 3) {
						Animations.playCue(10, units[targetIndex][14]);
					}
				}
				if (units[targetIndex][5] <= 0 && units[targetIndex][0] > 0) {
					if (targetIndex == selectedUnit) {
						selectedUnit = -1;
					}
					killUnit(targetIndex, -1);
					return;
				}
			}
		} else if (targetKind == 1) {
			if (buildings[targetIndex][4] == playerTeam) {
				Animations.alertAttack(targetIndex);
			}
			int oldFrame = 15 + buildings[targetIndex][5] * 10 / unitTypes[buildings[targetIndex][3]][1];
			// Buildings and structures take the type's column 12 damage with no slot bonus.
			short damage = unitTypes[unitType][12];
			buildings[targetIndex][5] -= damage;
			for (int n = 0; n < objectives.length; n++) {
				if (objectives[n][3] == 12 && (objectives[n][12] == 0 || objectives[n][12] > objectives[n][13])
						&& buildingData[objectives[n][1]][objectives[n][2]] == targetIndex + 12000 && (objectives[n][8] == -1 || objectives[n][8] < buildings[targetIndex][5])) {
					objectives[n][8]++;
				}
			}
			if (buildings[targetIndex][4] == playerTeam && buildings[targetIndex][3] == 16) {
				Animations.playCue(5, 0);
			} else if (buildings[targetIndex][4] == playerTeam && buildings[targetIndex][3] == 46) {
				Animations.playCue(6, 0);
			}
			int newFrame = 15 + buildings[targetIndex][5] * 10 / unitTypes[buildings[targetIndex][3]][1];
			if (newFrame != oldFrame) {
				for (int dx = -1; dx < 3; dx++) {
					for (int dy = -2; dy < 3; dy++) {
						TileRenderer.redrawTile(tileIds, tileFlags, tileSet, buildings[targetIndex][1] + dx, buildings[targetIndex][2] + dy);
					}
				}
			}
			if (buildings[targetIndex][5] <= 0 && buildings[targetIndex][0] > 0) {
				destroyBuilding(targetIndex);
				return;
			}
		} else if (targetKind == 2 && structures[targetIndex][11] > 0) {
			if (structures[targetIndex][10] == playerTeam) {
				Animations.alertAttack(targetIndex);
			}
			short damage = unitTypes[unitType][12];
			structures[targetIndex][11] -= damage;
			for (int n = 0; n < objectives.length; n++) {
				if (objectives[n][3] == 12 && (objectives[n][12] == 0 || objectives[n][12] > objectives[n][13])
						&& buildingData[objectives[n][1]][objectives[n][2]] == targetIndex + 12000 && (objectives[n][5] == -1 || objectives[n][8] < structures[targetIndex][11])) {
					objectives[n][8]++;
				}
			}
			if (structures[targetIndex][11] <= 0) {
				for (int n = 0; n < objectives.length; n++) {
					if (objectives[n][3] == 2 && (objectives[n][12] == 0 || objectives[n][12] > objectives[n][13]) && objectives[n][5] == -3
							&& buildingData[objectives[n][1]][objectives[n][2]] == targetIndex + 12000 && objectives[n][8] < objectives[n][7]) {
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
									buildingData[x][y] = tileValues[tileIds[x][y]];
								} else {
									buildingData[x][y] = tileValues[tileIds[x][y] + 256];
								}
							} else {
								buildingData[x][y] = 0;
							}
						}
					}
					for (int x = structures[targetIndex][1] - 1; x < structures[targetIndex][1] + structures[targetIndex][6] + 2; x++) {
						for (int y = structures[targetIndex][2] - 1; y < structures[targetIndex][2] + structures[targetIndex][7] + 2; y++) {
							if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
								TileRenderer.redrawTile(tileIds, tileFlags, tileSet, x, y);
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
		for (int n = 0; n < spawnPoints.length; n++) {
			if (spawnPoints[n][0] != 0) {
				short tileX = spawnPoints[n][1];
				short tileY = spawnPoints[n][2];
				// The spawner is turned off permanently once its tile no longer holds a building
				// with a nonzero type.
				if (buildingData[tileX][tileY] >= 11000 && buildingData[tileX][tileY] < 12000 && buildings[buildingData[tileX][tileY] - 11000][3] != 0) {
					// When the timer has reached the interval but the group is at its cap, the
					// loop continues without resetting the timer, so a unit spawns as soon as the
					// group drops below the cap.
					if (spawnPoints[n][7] >= spawnPoints[n][3]) {
						int alive = 0;
						int freeSlot = 0;
						for (int u = 0; u < units.length; u++) {
							if (units[u] != null && units[u][0] > 0 && units[u][15] == spawnPoints[n][5]) {
								alive++;
							}
						}
						if (alive < spawnPoints[n][6]) {
							// The scan runs downward and overwrites freeSlot on every hit, so it
							// ends on the lowest free index.
							for (int u = units.length - 1; u >= 0; u--) {
								if (units[u] == null || units[u][0] == 0) {
									freeSlot = u;
								}
							}
							if (freeSlot >= 0) {
								Effects.spawnEffect(tileX, tileY, 5, 0, 0, 0, 4);
								// New units appear at spawnX and spawnY rather than at the spawner
								// tile. Column 14 set to -1 means the unit has no slot.
								units[freeSlot][0] = 3;
								units[freeSlot][1] = spawnX;
								units[freeSlot][2] = spawnY;
								units[freeSlot][3] = spawnPoints[n][4];
								units[freeSlot][4] = buildings[buildingData[tileX][tileY] - 11000][4];
								units[freeSlot][5] = unitTypes[spawnPoints[n][4]][1];
								units[freeSlot][6] = 0;
								units[freeSlot][7] = 0;
								units[freeSlot][8] = 0;
								units[freeSlot][9] = 0;
								units[freeSlot][10] = 0;
								units[freeSlot][11] = 0;
								units[freeSlot][12] = 0;
								units[freeSlot][13] = 0;
								units[freeSlot][14] = -1;
								units[freeSlot][15] = spawnPoints[n][5];
								spawnedCount[units[freeSlot][15]]++;
								// The map cell records its occupant as 13000 plus the unit index.
								buildingData[spawnX][spawnY] = (short) (freeSlot + 13000);
								UnitManager.resetPath(freeSlot);
								UnitManager.placeUnit(freeSlot, units[freeSlot][1], units[freeSlot][2]);
							}
							spawnPoints[n][7] = 0;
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
					spawnPoints[n][7] = (short) (spawnPoints[n][7] + 1);
				} else {
					spawnPoints[n][0] = 0;
				}
			}
		}
	}
}
