import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	public static int mode ;
	static byte[] buffer ;
	static int energy ;
	static UnitManager engine ;
	static int[] colorBuffer ;
	static byte[][] frameVisible ;
	static short[][] unitStats ;
	static byte[] axisZ ;
	static int[][] slots ;
	static short targetX ;
	static short targetY ;
	static int blockSize ;
	static Graphics backGraphics ;
	static int playerTeam ;
	static int animFrame ;
	static Sprite iconSprites ;
	static Sprite[] enemies ;
	static Sprite[] bossParts ;
	static byte[] levelBytes ;
	static byte[][] tileIds ;
	static short[][] backdropTiles ;
	static byte[][] blockedMap ;
	static short[][] unitTypes ;
	static short[][] buildings ;
	static short[][] units ;
	static short[][] buildings2 ;
	static int edgeMarginX ;
	static int cameraMode ;
	static int mapWidth ;
	static int mapHeight ;
	static int comboCount2 ;
	static int comboTimer ;
	static int cameraX ;
	static int cameraY ;
	static int cursorX ;
	static int cursorY2 ;
	static int cameraDx ;
	static int cameraDy ;
	static int blinkTimer ;
	/**
	 * Draws the bars over unit n when it is selected, or when the cursor sits on its tile and that
	 * tile's blockedMap entry is 0.
	 */
	static void drawUnitStatus(final int n) {
		if (getSelectionMatch(n) > 0 || (GameCanvas.units[n][1] == GameCanvas.cursorX && GameCanvas.units[n][2] == GameCanvas.cursorY2 && GameCanvas.blockedMap[GameCanvas.units[n][1]][GameCanvas.units[n][2]] == 0)) {
			final short n2 = GameCanvas.units[n][5];
			final short n3 = GameCanvas.unitTypes[GameCanvas.units[n][3]][1];
			int n4 = 0;
			int n5 = 0;
			final int n6 = 0;
			final int n7 = 0;
			MainCanvas.screenGraphics.setColor(0);
			if (GameCanvas.units[n][14] >= 0) {
				// Bar maximum is the type's base value plus unitStats[slot][7] times
				// slots[slot][3]. It must be nonzero, as must slots[slot][1], or the divisions
				// below throw ArithmeticException.
				final int n8 = n3 + GameCanvas.unitStats[GameCanvas.units[n][14]][7] * GameCanvas.slots[GameCanvas.units[n][14]][3];
				final int n9 = GameCanvas.units[n][1] * 32 + GameCanvas.units[n][12] - GameCanvas.cameraX + 16;
				final int n10 = GameCanvas.units[n][2] * 32 + GameCanvas.units[n][13] - GameCanvas.cameraY - 25 + 0;
				switch (GameCanvas.units[n][4]) {
				case 0: {
					GameCanvas.iconSprites.drawFrame(MainCanvas.screenGraphics, 68, n9, n10 - 10, 0, 0, 1);
					break;
				}
				case 1: {
					GameCanvas.iconSprites.drawFrame(MainCanvas.screenGraphics, 70, n9, n10 - 10, 0, 0, 1);
					break;
				}
				case 2:
				case 3: {
					GameCanvas.iconSprites.drawFrame(MainCanvas.screenGraphics, 72, n9, n10 - 10, 0, 0, 1);
					break;
				}
				}
				final int n11 = GameCanvas.slots[GameCanvas.units[n][14]][2];
				final int n12 = GameCanvas.slots[GameCanvas.units[n][14]][1];
				final int n13 = GameCanvas.slots[GameCanvas.units[n][14]][5];
				// Bars are 16 pixels wide: 50 of 100 gives 8. slots[slot][5] is read on a 0..1000
				// scale, so 500 also gives 8.
				n4 = n2 * 16 / n8;
				n5 = n11 * 16 / n12;
				final int n14 = n13 * 16 / 1000;
				int n15 = 0;
				// The cut-offs are above 60% and above 30%; 50 of 100 lands on the middle colour.
				if (n2 * 10 > 6 * n8) {
					n15 = 65280;
				}
				else if (n2 * 10 > 3 * n8) {
					n15 = 16776960;
				}
				else {
					n15 = 16711680;
				}
				fillColoredRect(MainCanvas.screenGraphics, n15, n9 - 8, n10 - 16 - 10, n4, 3);
				fillColoredRect(MainCanvas.screenGraphics, 6482421, n9 - 8, n10 - 12 - 10, n5, 1);
				// the overlay icon is clipped to the progress width
				MainCanvas.screenGraphics.clipRect(n9 - 6, n10, n14, 20);
				// Only teams 0 and 1 get an overlay frame; teams 2 and 3 show just the base icon.
				switch (GameCanvas.units[n][4]) {
				case 0: {
					GameCanvas.iconSprites.drawFrame(MainCanvas.screenGraphics, 69, n9, n10 - 10, 0, 0, 1);
					break;
				}
				case 1: {
					GameCanvas.iconSprites.drawFrame(MainCanvas.screenGraphics, 71, n9, n10 - 10, 0, 0, 1);
					break;
				}
				}
				// Restore the full 240 by 298 play-area clip so later drawing is not cut to the
				// bar.
				setClipRect(MainCanvas.screenGraphics, 0, 0, 240, 298);
			}
			else {
				// This is a ten-pixel bar where 35 of 50 gives 7. The type maximum must be
				// nonzero.
				final int n16 = n2 * 10 / n3;
				int n17 = 3;
				// Type 4 draws its bar 20 pixels higher.
				if (GameCanvas.units[n][3] == 4) {
					n17 += 20;
				}
				if (GameCanvas.units[n][3] == 65) {
					n17 += 0;
				}
				drawColoredRect(MainCanvas.screenGraphics, 0, GameCanvas.units[n][1] * 32 - GameCanvas.cameraX + GameCanvas.units[n][12] + 6, GameCanvas.units[n][2] * 32 - GameCanvas.cameraY + GameCanvas.units[n][13] + 0 - n17 - 1, 11, 3);
				fillColoredRect(MainCanvas.screenGraphics, 8947848, GameCanvas.units[n][1] * 32 - GameCanvas.cameraX + GameCanvas.units[n][12] + 7, GameCanvas.units[n][2] * 32 - GameCanvas.cameraY + GameCanvas.units[n][13] + 0 - n17 + 0, 10, 2);
				int n18 = 0;
				if (n16 > 5) {
					n18 = 65280;
				}
				else if (n16 > 2) {
					n18 = 16776960;
				}
				else {
					n18 = 16711680;
				}
				fillColoredRect(MainCanvas.screenGraphics, n18, GameCanvas.units[n][1] * 32 - GameCanvas.cameraX + GameCanvas.units[n][12] + 7, GameCanvas.units[n][2] * 32 - GameCanvas.cameraY + GameCanvas.units[n][13] + 0 - n17 + 0, n16, 2);
				MainCanvas.screenGraphics.setColor(0);
			}
		}
	}
	/**
	 * Codes that differ by 10 or 30 share a class, and any unlisted code returns 0, the same as 1.
	 */
	private static int classify(final int n) {
		switch (n) {
		case 1:
		case 11:
		case 31:
		case 41: {
			return 0;
		}
		case 2:
		case 3:
		case 12:
		case 32:
		case 33:
		case 42: {
			return 1;
		}
		case 4:
		case 34: {
			return 2;
		}
		case 5:
		case 6:
		case 35:
		case 36: {
			return 3;
		}
		case 7:
		case 37:
		case 63: {
			return 4;
		}
		default: {
			return 0;
		}
		}
	}
	/**
	 * Offsets [12] and [13] become the tile difference times 32, so the unit is drawn on tile (n2,
	 * n3) while its logical tile stays unchanged.
	 */
	static void faceTarget(final int n, final int n2, final int n3) {
		GameCanvas.units[n][12] = (short)((n2 - GameCanvas.units[n][1]) * 32);
		GameCanvas.units[n][13] = (short)((n3 - GameCanvas.units[n][2]) * 32);
		GameCanvas.units[n][6] = (short)Animations.getDirection(GameCanvas.units[n][1] - n2, GameCanvas.units[n][2] - n3);
	}
	// approximate tile distance: the longer axis plus a penalty for larger diagonal offsets
	static int distance(final int n, final int n2, final int n3, final int n4) {
		int n5 = 0;
		final int max = Math.max(Math.abs(n3 - n), Math.abs(n4 - n2));
		int min;
		if ((min = Math.min(Math.abs(n3 - n), Math.abs(n4 - n2))) == 0) {
			return max;
		}
		// Worked numbers: offsets (4,2) give 5, (3,1) give 3 and (5,4) give 7. From 10 tiles on
		// the longer axis the result is that axis alone.
		switch (max) {
		case 1:
		case 2:
		case 3:
		case 4: {
			if (min < 2) {
				n5 = max;
				break;
			}
			if (min == 2) {
				n5 = max + 1;
				break;
			}
			if (min > 2) {
				n5 = max + 2;
				break;
			}
			break;
		}
		case 5:
		case 6: {
			if (min < 3) {
				n5 = max;
				break;
			}
			if (min == 3) {
				n5 = max + 1;
				break;
			}
			if (min > 3) {
				n5 = max + 2;
				break;
			}
			break;
		}
		case 7: {
			if (min < 4) {
				n5 = max;
				break;
			}
			if (min == 4) {
				n5 = max + 1;
				break;
			}
			if (min > 4) {
				n5 = max + 2;
				break;
			}
			break;
		}
		case 8:
		case 9: {
			if (min < 5) {
				n5 = max;
				break;
			}
			if (min == 5) {
				n5 = max + 1;
				break;
			}
			if (min > 5) {
				n5 = max + 2;
				break;
			}
			break;
		}
		}
		if (max > 9) {
			n5 = max;
		}
		return n5;
	}
	// map occupant codes: 13000+ units, 11000..11999 buildings, 12000..12999 buildings2
	static void updateUnit(final int n) {
		// Units whose state 18 reads 1 are skipped entirely.
		if (Animations.getUnitState(n, 18) != 1) {
			// This is the previous state, compared at the end so onStateChange fires once per
			// change.
			final short n2 = GameCanvas.units[n][7];
			final int sightRange = Animations.getUnitValue(n, 23);
			int attackRange = Animations.getUnitValue(n, 19);
			boolean b = false;
			// Units of other teams, except team 3, first check the adjacent ring. A hit sets both
			// target fields and state 2 at once.
			if (GameCanvas.units[n][4] != GameCanvas.playerTeam && GameCanvas.units[n][4] != 3) {
				Effects.findTarget(GameCanvas.units[n][1], GameCanvas.units[n][2], 1, 1, GameCanvas.units[n][4], 0, 4);
				if (GameCanvas.targetX >= 0 && GameCanvas.targetY >= 0) {
					b = true;
					GameCanvas.units[n][9] = GameCanvas.backdropTiles[GameCanvas.targetX][GameCanvas.targetY];
					GameCanvas.units[n][8] = GameCanvas.backdropTiles[GameCanvas.targetX][GameCanvas.targetY];
					GameCanvas.units[n][7] = 2;
					GameCanvas.units[n][6] = (short)Animations.getDirection(GameCanvas.targetX - GameCanvas.units[n][1], GameCanvas.targetY - GameCanvas.units[n][2]);
				}
			}
			if (!b) {
				if (GameCanvas.units[n][4] == GameCanvas.playerTeam && GameCanvas.units[n][7] == 1) {
					Effects.findTarget(GameCanvas.units[n][1], GameCanvas.units[n][2], sightRange, 10, GameCanvas.units[n][4], 0, 4);
				}
				// With no assigned target, [8] is cleared. Except for player units in state 1, the
				// nearest occupant in sight range is then considered.
				if (GameCanvas.units[n][9] <= 0) {
					int n4 = 0;
					GameCanvas.units[n][8] = 0;
					if (GameCanvas.units[n][4] != GameCanvas.playerTeam || GameCanvas.units[n][7] != 1) {
						Effects.findTarget(GameCanvas.units[n][1], GameCanvas.units[n][2], sightRange, 1, GameCanvas.units[n][4], 0, 4);
						if (GameCanvas.targetX >= 0 && GameCanvas.targetY >= 0) {
							// If the occupant is out of attack range, an approach order is issued:
							// 9 for units, 10 for either building kind. This happens only for
							// occupants of a team below 3 that differs from this unit's team.
							if (attackRange < distance(GameCanvas.units[n][1], GameCanvas.units[n][2], GameCanvas.targetX, GameCanvas.targetY)) {
								n4 = 0;
								if (GameCanvas.backdropTiles[GameCanvas.targetX][GameCanvas.targetY] >= 13000) {
									final int n5 = GameCanvas.backdropTiles[GameCanvas.targetX][GameCanvas.targetY] - 13000;
									if (GameCanvas.units[n5][4] < 3 && GameCanvas.units[n5][4] != GameCanvas.units[n][4]) {
										issueOrder(9, n, GameCanvas.targetX, GameCanvas.targetY);
									}
								}
								else if (GameCanvas.backdropTiles[GameCanvas.targetX][GameCanvas.targetY] >= 11000 && GameCanvas.backdropTiles[GameCanvas.targetX][GameCanvas.targetY] < 12000) {
									final int n6 = GameCanvas.backdropTiles[GameCanvas.targetX][GameCanvas.targetY] - 11000;
									if (GameCanvas.buildings[n6][4] < 3 && GameCanvas.buildings[n6][4] != GameCanvas.units[n][4]) {
										issueOrder(10, n, GameCanvas.targetX, GameCanvas.targetY);
									}
								}
								else if (GameCanvas.backdropTiles[GameCanvas.targetX][GameCanvas.targetY] >= 12000) {
									final int n7 = GameCanvas.backdropTiles[GameCanvas.targetX][GameCanvas.targetY] - 12000;
									if (GameCanvas.buildings2[n7][10] < 3 && GameCanvas.buildings2[n7][10] != GameCanvas.units[n][4]) {
										issueOrder(10, n, GameCanvas.targetX, GameCanvas.targetY);
									}
								}
							}
							else {
								final short n8 = GameCanvas.backdropTiles[GameCanvas.targetX][GameCanvas.targetY];
								// If in range, the unit attacks, but only when no target is
								// assigned or the found occupant is that target.
								if (GameCanvas.units[n][9] <= 0 || GameCanvas.units[n][9] == n8) {
									GameCanvas.units[n][8] = n8;
									GameCanvas.units[n][7] = 2;
									final short[] array = GameCanvas.units[n];
									final int n9 = 6;
									final short n10 = (short)Animations.getDirection(GameCanvas.targetX - GameCanvas.units[n][1], GameCanvas.targetY - GameCanvas.units[n][2]);
									array[n9] = n10;
								}
							}
						}
						else if (GameCanvas.units[n][8] >= 13000 && GameCanvas.units[n][7] == 2) {
							GameCanvas.units[n][7] = 0;
							GameCanvas.units[n][8] = -1;
						}
					}
				}
				else {
					int n11 = 0;
					int n12 = 0;
					// An assigned target's tile and current value are resolved from units[5],
					// buildings[5] or buildings2[11]. A value of 0 or less clears the target and
					// idles the unit.
					if (GameCanvas.units[n][9] >= 13000) {
						final int n14 = GameCanvas.units[n][9] - 13000;
						GameCanvas.targetX = GameCanvas.units[n14][1];
						GameCanvas.targetY = GameCanvas.units[n14][2];
						n11 = GameCanvas.units[n14][5];
					}
					else if (GameCanvas.units[n][9] >= 11000 && GameCanvas.units[n][9] < 12000) {
						final int n15 = GameCanvas.units[n][9] - 11000;
						// For a building, search within the type's column 19 range for a tile
						// carrying this code; if none is found, aim at the building's stored tile.
						Effects.findTarget(GameCanvas.units[n][1], GameCanvas.units[n][2], GameCanvas.unitTypes[GameCanvas.units[n][3]][19], 2, GameCanvas.units[n][9], 0, 4);
						if (GameCanvas.targetX < 0) {
							GameCanvas.targetX = GameCanvas.buildings[n15][1];
							GameCanvas.targetY = GameCanvas.buildings[n15][2];
						}
						n11 = GameCanvas.buildings[n15][5];
					}
					else if (GameCanvas.units[n][9] >= 12000 && GameCanvas.units[n][9] < 13000) {
						final int n16 = GameCanvas.units[n][9] - 12000;
						Effects.findTarget(GameCanvas.units[n][1], GameCanvas.units[n][2], GameCanvas.unitTypes[GameCanvas.units[n][3]][19], 2, GameCanvas.units[n][9], 0, 4);
						if (GameCanvas.targetX < 0) {
							GameCanvas.targetX = GameCanvas.buildings2[n16][1];
							GameCanvas.targetY = GameCanvas.buildings2[n16][2];
						}
						n11 = GameCanvas.buildings2[n16][11];
					}
					if (n11 > 0) {
						if (attackRange >= distance(GameCanvas.units[n][1], GameCanvas.units[n][2], GameCanvas.targetX, GameCanvas.targetY)) {
							GameCanvas.units[n][8] = GameCanvas.units[n][9];
							GameCanvas.units[n][7] = 2;
							final short[] array2 = GameCanvas.units[n];
							final int n17 = 6;
							final short n18 = (short)Animations.getDirection(GameCanvas.targetX - GameCanvas.units[n][1], GameCanvas.targetY - GameCanvas.units[n][2]);
							array2[n17] = n18;
						}
						else {
							// When a living target is out of range, order 1 moves toward it.
							issueOrder(1, n, GameCanvas.targetX, GameCanvas.targetY);
						}
					}
					else {
						GameCanvas.units[n][8] = 0;
						GameCanvas.units[n][9] = 0;
						GameCanvas.units[n][7] = 0;
					}
				}
				if (GameCanvas.units[n][7] != n2) {
					Effects.onStateChange(n);
				}
			}
		}
	}
	static void drawUnit(final Graphics graphics, final int n) {
		int n2 = 0;
		int n3 = 0;
		final int n4 = 0;
		int n5 = 0;
		final short n7 = GameCanvas.units[n][3];
		final int n8 = GameCanvas.unitTypes[n7][20];
		final int n9 = GameCanvas.unitTypes[n7][21];
		if (getSelectionMatch(n) == 1) {
			n5 = 65280;
		}
		else if (getSelectionMatch(n) == 2) {
			n5 = 16776960;
		}
		// Sprite sets 12 and 6 are recoloured per unit: palette 1 for team 1, else 0. The palette
		// stays set on the sprite shared by every unit of that set.
		if (n8 == 12 || n8 == 6) {
			final Sprite sprite = GameCanvas.enemies[n8];
			int n12;
			if (GameCanvas.units[n][4] == 1) {
				n12 = 1;
			}
			else {
				n12 = 0;
			}
			sprite.setPalette(n12);
		}
		if (getSelectionMatch(n) == 1 || (getSelectionMatch(n) == 2 && GameCanvas.blockedMap[GameCanvas.units[n][1]][GameCanvas.units[n][2]] == 0)) {
			drawColoredArc(MainCanvas.screenGraphics, n5, GameCanvas.units[n][1] * 32 - GameCanvas.cameraX + GameCanvas.units[n][12] + 3, GameCanvas.units[n][2] * 32 - GameCanvas.cameraY + GameCanvas.units[n][13] + 14 + 0 + 5, 24, 10, 0, 360);
		}
		if (GameCanvas.blockedMap[GameCanvas.units[n][1]][GameCanvas.units[n][2]] == 0) {
			// The animation index is variant * 25 + state * 8 + direction, so each variant owns 25
			// slots with 8 directions per state. Variant 1, state 2, direction 3 gives 44.
			GameCanvas.enemies[n8].drawAnimFrame(graphics, n9 * 25 + GameCanvas.units[n][7] * 8 + GameCanvas.units[n][6], GameCanvas.units[n][10], GameCanvas.units[n][1] * 32 - GameCanvas.cameraX + GameCanvas.units[n][12], GameCanvas.units[n][2] * 32 - GameCanvas.cameraY + GameCanvas.units[n][13] + 0, 0, 0, 0);
		}
		// on the last attack frame, draw the hit effect on the target unit
		if (GameCanvas.units[n][7] == 2 && GameCanvas.units[n][10] == GameCanvas.enemies[n8].getAnimLength(GameCanvas.units[n][7] * 8 + GameCanvas.units[n][6] + n9 * 25) - 1 && GameCanvas.units[n][8] >= 13000) {
			GameCanvas.bossParts[2].drawAnimFrame(MainCanvas.screenGraphics, 0, GameCanvas.units[n][11], GameCanvas.units[GameCanvas.units[n][8] - 13000][1] * 32 - GameCanvas.cameraX + 12, GameCanvas.units[GameCanvas.units[n][8] - 13000][2] * 32 - GameCanvas.cameraY + 0 + 12, 0, 0, 0);
		}
		if (GameCanvas.units[n][4] == GameCanvas.playerTeam && GameCanvas.units[n][14] < 0 && GameCanvas.units[n][15] == -1) {
			int n13 = 0;
			if (GameCanvas.blinkTimer > 0) {
				n13 = 23;
				// Drawing also writes unit state here. With the cursor on this unit, [22] becomes
				// -8 or -9 to match the chosen icon, and [23] is set to 1.
				if (GameCanvas.cursorX == GameCanvas.units[n][1] && GameCanvas.cursorY2 == GameCanvas.units[n][2]) {
					final short[] array = GameCanvas.units[n];
					final int n14 = 22;
					array[n14] = -8;
					GameCanvas.units[n][23] = 1;
				}
			}
			else {
				n13 = 24;
				if (GameCanvas.cursorX == GameCanvas.units[n][1] && GameCanvas.cursorY2 == GameCanvas.units[n][2]) {
					final short[] array2 = GameCanvas.units[n];
					final int n15 = 22;
					array2[n15] = -9;
					GameCanvas.units[n][23] = 1;
				}
			}
			GameCanvas.iconSprites.drawAnimFrame(MainCanvas.screenGraphics, n13, GameCanvas.animFrame % GameCanvas.iconSprites.animFrameCounts[n13], GameCanvas.units[n][1] * 32 - GameCanvas.cameraX + 16 + GameCanvas.units[n][12], GameCanvas.units[n][2] * 32 - GameCanvas.cameraY - GameCanvas.unitTypes[GameCanvas.units[n][3]][4] + GameCanvas.units[n][13] + 0, 0, 0, 0);
		}
		// Values up to 50 show nothing; 51..74, 75..99 and 100 upward pick animations 17, 18 and
		// 19.
		if (GameCanvas.units[n][24] > 50) {
			if (GameCanvas.units[n][24] < 75) {
				GameCanvas.bossParts[2].drawAnimFrame(MainCanvas.screenGraphics, 17, GameCanvas.animFrame % GameCanvas.bossParts[2].animFrameCounts[17], GameCanvas.units[n][1] * 32 - GameCanvas.cameraX + GameCanvas.units[n][12], GameCanvas.units[n][2] * 32 - GameCanvas.cameraY - GameCanvas.unitTypes[GameCanvas.units[n][3]][4] + GameCanvas.units[n][13], 0, 0, 0);
			}
			else if (GameCanvas.units[n][24] < 100) {
				GameCanvas.bossParts[2].drawAnimFrame(MainCanvas.screenGraphics, 18, GameCanvas.animFrame % GameCanvas.bossParts[2].animFrameCounts[18], GameCanvas.units[n][1] * 32 - GameCanvas.cameraX + GameCanvas.units[n][12], GameCanvas.units[n][2] * 32 - GameCanvas.cameraY - GameCanvas.unitTypes[GameCanvas.units[n][3]][4] + GameCanvas.units[n][13], 0, 0, 0);
			}
			else {
				GameCanvas.bossParts[2].drawAnimFrame(MainCanvas.screenGraphics, 19, GameCanvas.animFrame % GameCanvas.bossParts[2].animFrameCounts[19], GameCanvas.units[n][1] * 32 - GameCanvas.cameraX + GameCanvas.units[n][12], GameCanvas.units[n][2] * 32 - GameCanvas.cameraY - GameCanvas.unitTypes[GameCanvas.units[n][3]][4] + GameCanvas.units[n][13], 0, 0, 0);
			}
		}
	}
	// scrolls the camera towards the cursor when it nears the screen edges
	private static void updateCamera() {
		GameCanvas.comboCount2 = GameCanvas.cursorX * 32 - GameCanvas.cameraX;
		GameCanvas.comboTimer = GameCanvas.cursorY2 * 32 - GameCanvas.cameraY;
		// Speed is a sixth of how far the tile intrudes into the margin, truncated toward zero;
		// 208 is the 240-pixel width less one 32-pixel tile. With margin 48 and the cursor at x 10
		// this gives -(38) / 6 = -6.
		GameCanvas.cameraDx = ((GameCanvas.comboCount2 < GameCanvas.edgeMarginX) ? (-(GameCanvas.edgeMarginX - GameCanvas.comboCount2) / 6) : ((GameCanvas.comboCount2 > 208 - GameCanvas.edgeMarginX) ? ((GameCanvas.comboCount2 - 240 + 32 + GameCanvas.edgeMarginX) / 6) : 0));
		if (GameCanvas.cameraDx > 20) {
			GameCanvas.cameraDx = 20;
		}
		if (GameCanvas.cameraDx < -20) {
			GameCanvas.cameraDx = -20;
		}
		// Same rule vertically over the 298-pixel play height (320 less 22); 266 is that height
		// less one tile.
		GameCanvas.cameraDy = ((GameCanvas.comboTimer < GameCanvas.cameraMode) ? (-(GameCanvas.cameraMode - GameCanvas.comboTimer) / 6) : ((GameCanvas.comboTimer > 266 - GameCanvas.cameraMode) ? ((GameCanvas.comboTimer - 320 + 0 + 22 + 32 + GameCanvas.cameraMode) / 6) : 0));
		if (GameCanvas.cameraDy > 20) {
			GameCanvas.cameraDy = 20;
		}
		if (GameCanvas.cameraDy < -20) {
			GameCanvas.cameraDy = -20;
		}
		// The margins return to 48 only once the camera is at rest.
		if (GameCanvas.cameraDx == 0 && GameCanvas.cameraDy == 0) {
			GameCanvas.edgeMarginX = 48;
			GameCanvas.cameraMode = 48;
		}
		GameCanvas.cameraX += GameCanvas.cameraDx;
		GameCanvas.cameraY += GameCanvas.cameraDy;
		// A step that would leave the range is undone whole rather than clamped, so the camera
		// stays where it was.
		if (GameCanvas.cameraX < 0 || GameCanvas.cameraX >= GameCanvas.mapWidth * 32 - 240) {
			GameCanvas.cameraX -= GameCanvas.cameraDx;
			GameCanvas.cameraDx = 0;
		}
		if (GameCanvas.cameraY < 0 || GameCanvas.cameraY >= GameCanvas.mapHeight * 32 - 320 + 0 + 22) {
			GameCanvas.cameraY -= GameCanvas.cameraDy;
			GameCanvas.cameraDy = 0;
		}
	}
	/**
	 * Only the top-left tile of each blockSize square draws. It plots one pixel at the tile
	 * coordinates divided by blockSize, coloured by the highest levelBytes value in the square.
	 * With blockSize 2, tile (4,6) covers tiles 4..5 by 6..7 and plots (2,3). Values outside 0..2
	 * plot nothing, and the whole square must lie inside tileIds.
	 */
	static void drawMinimapTile(final int n, final int n2) {
		if (n % GameCanvas.blockSize == 0 && n2 % GameCanvas.blockSize == 0) {
			byte b = 0;
			for (int i = 0; i < GameCanvas.blockSize; ++i) {
				for (int j = 0; j < GameCanvas.blockSize; ++j) {
					final int n3 = GameCanvas.tileIds[n + i][n2 + j] & 0xFF;
					if (GameCanvas.levelBytes[n3] > b) {
						b = GameCanvas.levelBytes[n3];
					}
				}
			}
			switch (b) {
			case 0: {
				drawColoredLine(GameCanvas.backGraphics, 14548872, n / GameCanvas.blockSize, n2 / GameCanvas.blockSize, n / GameCanvas.blockSize, n2 / GameCanvas.blockSize);
				break;
			}
			case 1: {
				drawColoredLine(GameCanvas.backGraphics, 12121853, n / GameCanvas.blockSize, n2 / GameCanvas.blockSize, n / GameCanvas.blockSize, n2 / GameCanvas.blockSize);
				break;
			}
			case 2: {
				drawColoredLine(GameCanvas.backGraphics, 8092539, n / GameCanvas.blockSize, n2 / GameCanvas.blockSize, n / GameCanvas.blockSize, n2 / GameCanvas.blockSize);
				break;
			}
			}
		}
	}
	// marks the frames and images used by the visible animation groups and loads those images
	static void updateFrameVisibility(final int n) {
		final int[] array = new int[GameCanvas.enemies[n].frameModuleCounts.length];
		final int[] array2 = new int[GameCanvas.enemies[n].imageCount];
		for (int i = 0; i < GameCanvas.enemies[n].animFirstFrame.length; ++i) {
			// Visibility is kept per variant: animation i belongs to group i / 25, matching the 25
			// slots per variant used in drawUnit.
			if (GameCanvas.frameVisible[n][i / 25] == 1) {
				for (int j = GameCanvas.enemies[n].animFirstFrame[i]; j < GameCanvas.enemies[n].animFirstFrame[i] + GameCanvas.enemies[n].animFrameCounts[i]; ++j) {
					// animFrames holds five entries per frame; the first, read unsigned, is the
					// frame index.
					array[GameCanvas.enemies[n].animFrames[j * 5] & 0xFF] = 1;
				}
			}
		}
		for (int k = 0; k < array.length; ++k) {
			if (array[k] == 1) {
				for (int l = GameCanvas.enemies[n].frameModuleCounts[k] & 0xFF, n2 = 0; n2 < l; ++n2) {
					// Addition binds tighter than the shift, so this is (first module + n2) * 4:
					// four entries per module, and the first entry, read unsigned, is the image
					// index.
					final int n3 = GameCanvas.enemies[n].frameFirstModule[k] + n2 << 2;
					array2[GameCanvas.enemies[n].frameModules[n3] & 0xFF] = 1;
				}
			}
		}
		for (int n4 = 0; n4 < array2.length; ++n4) {
			if (array2[n4] == 1) {
				// Each marked image is loaded on its own; unmarked images are not loaded here.
				GameCanvas.enemies[n].loadImages(0, n4, n4, -1);
			}
		}
	}
}
