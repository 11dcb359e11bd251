import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
	static boolean paused;
	static int lastSoundTick;
	static UnitManager unitManager;
	static byte auxState;
	static int[] auxValues;
	static byte[][] auxBytes;
	static int selectedAction;
	static int outOfRange;
	static byte[] firstColumnSlots;
	static byte[] secondColumnSlots;
	static byte[] thirdColumnSlots;
	static byte dialogType;
	static boolean needsRedraw;
	static boolean visibleCellSelected;
	static short[][] actionTable;
	static int dialogPage;
	static int[][] groups;
	static int[] slotDigits;
	static int phase;
	static short selectedBuilding;
	static short foundX;
	static short foundY;
	static int actionCount2;
	static int[] borderColors;
	static int currentPlayer;
	static int selectedFactory;
	static int tickCount;
	static int selectedGroup;
	static int animStep;
	static short[][] cellObjects;
	static byte[][] visibilityMap;
	static short[][] buildings;
	static short[][] units;
	static short[][] capturables;
	// [0] = selected slot, [1] = selected column
	static int[] slotCursor;
	static int cursorX;
	static int cursorY;
	static int inputMode;
	static int bonusIndex;
	static boolean bonusActive;
	static int inputLock;
	static int blinkTimer;
	static int busyFlag;
	static boolean choiceResult;

	// Cell object codes: 11000+ buildings, 12000+ capturable objects, 13000+ units.
	private void handleCursorAction() {
		if (inputLock == 0 && MainCanvas.eventCode != 6) {
			// While busyFlag is 1, a click only waits for choiceResult and does nothing else.
			if (busyFlag == 1) {
				if (choiceResult) {
					bonusActive = true;
					busyFlag = 0;
				}
			} else {
				actionCount2 = 0;
				if (phase == 2) {
					bonusActive = true;
				}
				if (visibilityMap[cursorX][cursorY] == 0) {
					visibleCellSelected = true;
				}
				if (inputMode == 0) {
					if (selectedAction >= 0 && selectedGroup >= 0) {
						if (actionTable[selectedAction][1] > 1) {
							// An action of kind 2 or more is cancelled unless it is kind 4, or the
							// cell holds a unit (13000+), or it is kind 5 aimed at a building or
							// object with health above zero that the current player does not own.
							if (actionTable[selectedAction][1] != 4 && (actionTable[selectedAction][1] != 5 || cellObjects[cursorX][cursorY] < 11000
									|| Effects.ownerOf(cellObjects[cursorX][cursorY]) == currentPlayer
									|| Effects.healthOf(cellObjects[cursorX][cursorY]) <= 0) && cellObjects[cursorX][cursorY] < 13000) {
								selectedAction = -1;
							} else {
								updateUnit(1, groups[selectedGroup][0], cursorX, cursorY);
								if (actionTable[selectedAction][1] == 2 || actionTable[selectedAction][1] == 3) {
									units[selectedGroup][9] = cellObjects[cursorX][cursorY];
								}
								// The move order above is issued first, so a target more than 5
								// cells away is still approached and only outOfRange is raised.
								// Within range the action fires at once, and the unit's fields 17,
								// 18, 7 and 9 are cleared.
								if (distance(units[groups[selectedGroup][0]][1], units[groups[selectedGroup][0]][2], cursorX, cursorY) <= 5) {
									Animations.play(selectedAction, actionTable[selectedAction][3], actionTable[selectedAction][13] == -1 ? 0 : -5, groups[selectedGroup][0]);
									selectedAction = -1;
									outOfRange = 0;
									units[groups[selectedGroup][0]][17] = -1;
									units[groups[selectedGroup][0]][18] = -1;
									units[groups[selectedGroup][0]][7] = 0;
									units[groups[selectedGroup][0]][9] = 0;
									UnitManager.placeUnit(groups[selectedGroup][0], units[groups[selectedGroup][0]][1], units[groups[selectedGroup][0]][2]);
								} else {
									outOfRange = 1;
								}
							}
						}
					} else if (cellObjects[cursorX][cursorY] > 2 && visibilityMap[cursorX][cursorY] == 0) {
						int unitIndex;
						if ((unitIndex = cellObjects[cursorX][cursorY] - 13000) >= 0) {
							if (units[unitIndex][4] == currentPlayer) {
								// Sounds play at most once every 30 ticks and never at difficulty
								// 2. At difficulty 1 only even ticks play, but lastSoundTick is
								// updated anyway, so a skipped sound still restarts the 30-tick
								// window.
								if (tickCount > lastSoundTick + 30 && MainCanvas.difficulty != 2) {
									if (MainCanvas.difficulty == 0 || tickCount % 2 == 0) {
										MainCanvas.playSoundOnce(currentPlayer == 0 ? 13 : 17);
									}

									lastSoundTick = tickCount;
								}

								// Clicking a unit of the group that is already selected toggles
								// animStep between 0 and 1.
								if (selectedGroup >= 0 && selectedGroup == units[unitIndex][14]) {
									animStep = animStep == 0 ? 1 : 0;
									bonusIndex = -1;
								} else if (units[unitIndex][14] >= 0 && groups[units[unitIndex][14]][0] >= 0) {
									selectedGroup = units[unitIndex][14];
									animStep = 0;
									bonusIndex = -1;
								} else if (selectedGroup >= 0 && selectedGroup == units[unitIndex][15]) {
									if (getUnitSelection(unitIndex) >= 1) {
										// When animStep is already between 2 and 6, a second click
										// sets it to 7 and marks this unit in bonusIndex.
										if (animStep < 7 && animStep > 1) {
											animStep = 7;
											bonusIndex = unitIndex;
										} else {
											animStep = 2 + unitCategory(units[unitIndex][3]);
										}
									} else {
										animStep = 2 + unitCategory(units[unitIndex][3]);
									}
								} else if (units[unitIndex][15] == -1 && blinkTimer > 0) {
									inputMode = 2;
									bonusIndex = unitIndex;
									dialogType = 4;
									needsRedraw = true;
									dialogPage = 0;
									openDialog();
								} else if (selectedGroup >= 0 && selectedGroup != units[unitIndex][15] && groups[units[unitIndex][15]][0] >= 0) {
									selectedGroup = units[unitIndex][15];
									animStep = 0;
									bonusIndex = -1;
								}
							} else if (currentPlayer != units[unitIndex][4] && selectedGroup >= 0) {
								borderColors[0] = cursorX;
								borderColors[1] = cursorY;
								borderColors[2] = units[unitIndex][4] < 3 ? 16 : 14;
								borderColors[3] = 0;

								for (int other = 0; other < units.length; ++other) {
									if (units[other] != null && units[other][0] > 0 && getUnitSelection(other) > 0) {
										updateUnit(1, other, cursorX, cursorY);
									}
								}

								if (tickCount > lastSoundTick + 30 && MainCanvas.difficulty != 2) {
									if (MainCanvas.difficulty == 0 || tickCount % 2 == 0) {
										MainCanvas.playSoundOnce(currentPlayer == 0 ? 11 : 15);
									}

									lastSoundTick = tickCount;
								}
							}
						} else if (cellObjects[cursorX][cursorY] - 11000 >= 0 && cellObjects[cursorX][cursorY] - 12000 < 0 && phase != 2) {
							int buildingIndex = cellObjects[cursorX][cursorY] - 11000;
							// An own building opens its dialog only if its type is 0 or its field
							// 8 is zero or below. Any other building becomes a target for the
							// selected units.
							if (buildings[cellObjects[cursorX][cursorY] - 11000][4] == currentPlayer
									&& (buildings[cellObjects[cursorX][cursorY] - 11000][8] <= 0 || buildings[cellObjects[cursorX][cursorY] - 11000][3] == 0)) {
								switch (buildings[cellObjects[cursorX][cursorY] - 11000][3]) {
								case 0:
									selectedFactory = cellObjects[cursorX][cursorY] - 11000;
									inputMode = 2;
									dialogType = buildings[selectedFactory][7] == 2 ? (byte) 6 : (byte) 1;
									dialogPage = 0;
									needsRedraw = true;
									openDialog();
									break;
								case 16:
								case 46:
									selectedBuilding = (short) (cellObjects[cursorX][cursorY] - 11000);
									if (buildings[selectedBuilding][10] == 0) {
										inputMode = 2;
										dialogType = 5;
										needsRedraw = true;
										dialogPage = 0;
										openDialog();
									}
									break;
								case 17:
								case 18:
								case 19:
								case 23:
								case 24:
								case 25:
								case 48:
								case 49:
								case 50:
								case 53:
								case 54:
								case 55:
									selectedBuilding = (short) (cellObjects[cursorX][cursorY] - 11000);
									inputMode = 2;
									dialogType = 2;
									needsRedraw = true;
									dialogPage = 0;
									openDialog();
									break;
								case 20:
									selectedBuilding = (short) (cellObjects[cursorX][cursorY] - 11000);
									inputMode = 2;
									dialogType = 7;
									needsRedraw = true;
									dialogPage = 0;
									break;
								default:
									break;
								}
							} else {
								borderColors[0] = cursorX;
								borderColors[1] = cursorY;
								borderColors[2] = buildings[buildingIndex][4] != currentPlayer && buildings[buildingIndex][4] != 3 ? 7 : 19;
								borderColors[3] = 0;

								for (int other = 0; other < units.length; ++other) {
									if (units[other] != null && units[other][0] > 0 && getUnitSelection(other) > 0) {
										updateUnit(1, other, cursorX, cursorY);
									}
								}

								if (tickCount > lastSoundTick + 30 && MainCanvas.difficulty != 2) {
									if (MainCanvas.difficulty == 0 || tickCount % 2 == 0) {
										MainCanvas.playSoundOnce(currentPlayer == 0 ? 11 : 15);
									}

									lastSoundTick = tickCount;
								}
							}
						} else if (cellObjects[cursorX][cursorY] >= 12000 && cellObjects[cursorX][cursorY] < 13000) {
							int objectIndex = cellObjects[cursorX][cursorY] - 12000;
							if (capturables[objectIndex][10] == 4) {
								if (selectedGroup >= 0) {
									if (capturables[objectIndex][11] == 0) {
										updateUnit(1, groups[selectedGroup][0], cursorX, cursorY);
									} else {
										// If field 11 is non-zero, the group leader moves to a
										// free cell near the object. It moves only when foundX is
										// non-negative after the search.
										Effects.findFreeCell(cursorX, cursorY, 5, 0, 0, 0, 4);
										if (foundX >= 0) {
											updateUnit(1, groups[selectedGroup][0], foundX, foundY);
										}
									}
								}

								borderColors[0] = cursorX;
								borderColors[1] = cursorY;
								borderColors[2] = 27;
								borderColors[3] = 0;
							} else if (capturables[objectIndex][10] == 5) {
								borderColors[0] = cursorX;
								borderColors[1] = cursorY;
								borderColors[2] = 27;
								borderColors[3] = 0;
							}

							for (int other = 0; other < units.length; ++other) {
								if (units[other] != null && units[other][0] > 0 && getUnitSelection(other) > 0) {
									if (capturables[objectIndex][10] < 4) {
										updateUnit(1, other, cursorX, cursorY);
									}

									if (capturables[objectIndex][10] == 3 && capturables[objectIndex][8] > 0) {
										// State 3 with field 8 above zero is set to the other
										// player's index, 1 for player 0 and 0 otherwise.
										capturables[objectIndex][10] = (short) (currentPlayer == 0 ? 1 : 0);
									}

									if (capturables[objectIndex][10] != currentPlayer && capturables[objectIndex][8] > 0 && tickCount > lastSoundTick + 30 && MainCanvas.difficulty != 2) {
										if (MainCanvas.difficulty == 0 || tickCount % 2 == 0) {
											MainCanvas.playSoundOnce(currentPlayer == 0 ? 11 : 15);
										}

										lastSoundTick = tickCount;
									}
								}
							}
						}
					} else {
						selectedFactory = -1;
						if (selectedFactory == -1) {
							if (selectedGroup >= 0) {
								borderColors[0] = cursorX;
								borderColors[1] = cursorY;
								borderColors[2] = 14;
								borderColors[3] = 0;
								if (tickCount > lastSoundTick + 30 && MainCanvas.difficulty != 2) {
									if (MainCanvas.difficulty == 0 || tickCount % 2 == 0) {
										MainCanvas.playSoundOnce(currentPlayer == 0 ? 12 : 16);
										System.out.println("Play move sound");
									}

									lastSoundTick = tickCount;
								}
							}

							for (int other = 0; other < units.length; ++other) {
								if (units[other] != null && units[other][0] > 0 && getUnitSelection(other) > 0) {
									updateUnit(1, other, cursorX, cursorY);
								}
							}
						}
					}
				} else if (inputMode == 2) {
					needsRedraw = true;
					dispatchKey(16416);
				}
			}

			actionCount2 = 0;
		}
	}

	private void handleKey(int key) {
		// For dialog 3, selectedGroup must be a valid index. Keys are ignored while that group's
		// field 6 is -1.
		if (dialogType == 3 && groups[selectedGroup][6] == -1) {
			return;
		}

		switch (key) {
		case 1028:
			if (!paused) {
				if (dialogType == 1) {
					int sum = 0;
					for (int slot = 0; slot < 4; ++slot) {
						sum += firstColumnSlots[slot];
					}

					// When all four slots hold -1 the sum is exactly -4, and the cursor stays in
					// its current column.
					if (sum > -4) {
						slotCursor[1] = 0;
						dialogPage = 0;
						if (firstColumnSlots[slotCursor[0]] == -1) {
							// If the new column is empty at the current row, this steps forward to
							// a usable slot. paused is false here, so the 8256 case skips its
							// unpause branch.
							this.handleKey(8256);
						}
					}

					return;
				}

				// Digits can be changed only on slots holding 0 or 2.
				if (firstColumnSlots[slotCursor[0]] != 0 && firstColumnSlots[slotCursor[0]] != 2) {
					return;
				}

				// Digits wrap from 9 to 0 here and from 0 to 9 going down.
				if (slotDigits[slotCursor[0]] == 9) {
					slotDigits[slotCursor[0]] = 0;
				} else {
					slotDigits[slotCursor[0]] = slotDigits[slotCursor[0]] + 1;
				}
			}
			return;
		case 2304:
			// Key 2304 only acts while the cursor is in the first column.
			if (!paused && slotCursor[1] == 0) {
				if (dialogType == 1) {
					int sum = 0;
					for (int slot = 0; slot < 4; ++slot) {
						sum += secondColumnSlots[slot];
					}

					if (sum > -4) {
						slotCursor[1] = 1;
						if (secondColumnSlots[slotCursor[0]] == -1) {
							this.handleKey(8256);
						}
					}

					return;
				}

				if (firstColumnSlots[slotCursor[0]] != 0 && firstColumnSlots[slotCursor[0]] != 2) {
					return;
				}

				if (slotDigits[slotCursor[0]] == 0) {
					slotDigits[slotCursor[0]] = 9;
				} else {
					slotDigits[slotCursor[0]] = slotDigits[slotCursor[0]] - 1;
				}
			}
			return;
		case 4112:
			switch (slotCursor[1]) {
			case 0:
				do {
					// Adding 3 modulo 4 steps back one slot with wrap, so 0 becomes 3. Slots
					// holding negative values are skipped, so at least one slot in the column must
					// be non-negative or this loop never ends.
					slotCursor[0] = (slotCursor[0] + 3) % 4;
					paused = false;
				} while (firstColumnSlots[slotCursor[0]] < 0);
				return;
			case 1:
				do {
					slotCursor[0] = (slotCursor[0] + 3) % 4;
					paused = false;
				} while (secondColumnSlots[slotCursor[0]] < 0);
				return;
			case 2:
				do {
					// The third column has three slots, so adding 2 modulo 3 steps back one, and 0
					// becomes 2.
					slotCursor[0] = (slotCursor[0] + 2) % 3;
					paused = false;
				} while (thirdColumnSlots[slotCursor[0]] < 0);
				break;
			default:
				break;
			}
			return;
		case 8256:
			// While paused, the first press only unpauses and does not move the cursor.
			if (paused) {
				paused = false;
				return;
			}

			switch (slotCursor[1]) {
			case 0:
				do {
					slotCursor[0] = (slotCursor[0] + 1) % 4;
				} while (firstColumnSlots[slotCursor[0]] < 0);
				return;
			case 1:
				do {
					slotCursor[0] = (slotCursor[0] + 1) % 4;
				} while (secondColumnSlots[slotCursor[0]] < 0);
				return;
			case 2:
				do {
					slotCursor[0] = (slotCursor[0] + 1) % 3;
				} while (thirdColumnSlots[slotCursor[0]] < 0);
				break;
			default:
				break;
			}
			return;
		default:
			return;
		}
	}
}
