import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

	public static int mode;
	static byte[] buffer;
	static int counter;
	static UnitManager engine;
	static byte subState;
	static byte selection;
	static boolean[] flags;
	static int timer;
	static boolean paused2;
	static int[] table;
	static int actionStep;
	static boolean fireHeld, redraw;
	static int state;
	static byte difficulty;

	// ---- sprites ----
	static Sprite fonts[], bossSprite, iconSprites;

	static short[][] buildings, units, buildings2;
	static int screenState, bossPhase, alertTimer;
	static int busyFlag;
	static Sprite activeLayer;
	static int[][] collisionMap;
	static int gridCols, regionY;
	static int phaseTimer, regionHeight;
	static int cellHeight;
	static short[][] cellShorts;
	static int sortedCount;


	public GameCanvas() {
	}


	final void handleState() {
		switch (MainCanvas.phase) {
			case 2:
				if (MainCanvas.pendingFlag) {
					fireHeld = true;
					if (screenState == 2)
						actionStep = -1;
					MainCanvas.pendingFlag = false;
				}
				updateFrame2();
				break;

			case 6:
				MainCanvas.stopSound();
				if (MainCanvas.pendingFlag || redraw) {
					renderWorld();
					setClipRect(MainCanvas.screenGraphics, 0, 0, 240, 320);

					fireHeld = true;
					drawFrame();
					renderOverlay(true);

					MainCanvas.pendingFlag = false;
					redraw = false;
				}
				updateFrame2();
				break;

			case 8:
				if (MainCanvas.pendingFlag || redraw) {
					renderWorld();
					setClipRect(MainCanvas.screenGraphics, 0, 0, 240, 320);
					fireHeld = true;

					bossPhase = 0;
					drawFrame();
					renderHud();
					renderOverlay(true);

					MainCanvas.pendingFlag = false;
					redraw = false;
				}
				Effects.updateIngameMenu();
				break;

			case 15:
				++mode;
				MainCanvas.screenGraphics.setClip(0, 0, 240, 320);
				MainCanvas.screenGraphics.setColor(0x000000);
				MainCanvas.screenGraphics.fillRect(0, 0, 240, 320);
				MainCanvas.screenGraphics.drawImage(Effects.backgroundImage, 0, 0, 0);

				// For the first four frames, releases are discarded so that a key let go earlier
				// cannot act on this screen.
				if (mode >= 5) {
					if ((MainCanvas.keysReleased & 0x8000) != 0 || MainCanvas.consumePointerIn(17, 288, 53, 306)) {
						String s = "http://portal.example";
						try {
							((MIDlet) GloftROLE.instance).platformRequest(s);
						} catch (Throwable _ex) {
						}
						// Phase 3 is entered whether or not the request failed, and that phase
						// stops the main loop.
						MainCanvas.phase = 3;
					} else if ((MainCanvas.keysReleased & 0x10000) != 0 || MainCanvas.consumePointerIn(188, 288, 224, 306)) {
						MainCanvas.phase = 3;
					}
				} else {
					MainCanvas.keysReleased = 0;
				}
				break;

			case 1:
				Effects.updateLogo(difficulty);
				break;

			case 0:
				Effects.updateBoot();
				break;

			case 11:
				Effects.updateScoreLogo();
				break;

			case 10:
				Effects.updateExitConfirm();
				break;

			case 14:
				drawScrollMenu();
				break;

			case 5:
				MainCanvas.updateInput();
				// updateInput can change the phase, and the menu update must not run for a phase
				// already left.
				if (MainCanvas.phase == 5)
					Effects.updateMenu();
				break;

			case 4:
				Effects.updateTitle();
				break;

			case 9:
				MainCanvas.updateScreen();
				break;

			case 3:
				MainCanvas.running = false;
				break;

			case 7:
				Effects.updateSplash();
				break;

			case 12:
				Effects.updateGamesLogo();
				break;
		}

		if (MainCanvas.clearPending) {
			MainCanvas.screenGraphics.setClip(0, 0, 240, 320);
			MainCanvas.screenGraphics.setColor(0x000000);
			MainCanvas.screenGraphics.fillRect(0, 0, 240, 20);
			MainCanvas.clearPending = false;
		}
	}

	static void pause() {
		if (MainCanvas.paused) {
			return;
		}
		MainCanvas.paused = true;
		MainCanvas.pendingFlag = true;
		MainCanvas.resetInput(1);
		// cellHeight stores the sound id from pause time so that resume can restart it.
		cellHeight = MainCanvas.getSoundId();
		MainCanvas.stopSound();
	}

	static void resume() {
		if (!MainCanvas.paused) {
			return;
		}
		MainCanvas.paused = false;
		MainCanvas.pendingFlag = true;
		MainCanvas.screenGraphics.setClip(0, 0, 240, 320);
		MainCanvas.screenGraphics.setColor(0x000000);
		MainCanvas.screenGraphics.fillRect(0, 0, 240, 320);

		if (MainCanvas.phase == 2) {
			// Resuming play with nothing busy and state 0 or 4 goes to phase 6 instead.
			if (busyFlag == 0 && screenState == 0 && (state == 0 || state == 4)) {
				state = 1;
				MainCanvas.phase = 6;
				MainCanvas.setState((byte) 3, (byte) 2);
			}
			actionStep = -1;
		} else if (MainCanvas.phase == 8) {
			alertTimer = -1;
		} else if (MainCanvas.phase == 6) {
			actionStep = -1;
			if (MainCanvas.currentScreen == 13) {
				MainCanvas.selectedItem = 3;
			} else {
				MainCanvas.selectedItem = 2;
			}
		} else if (MainCanvas.phase == 5) {
			actionStep = -1;
			if (MainCanvas.currentScreen == 13) {
				MainCanvas.selectedItem = 3;
			}
		} else if (MainCanvas.phase == 4) {
			actionStep = -1;
		} else if (MainCanvas.phase == 14) {
			MainCanvas.resetInput(1);
		}
		// restart the sound that was playing when the game was paused
		if (cellHeight >= 0) {
			// Only ids 0 to 4 are restarted. Ids 0 and 4 are played with 1, ids 1 to 3 with 50.
			switch (cellHeight) {
				case 0:
				case 4:
					MainCanvas.playSound(cellHeight, 1);
					break;
				case 1:
				case 2:
				case 3:
					MainCanvas.playSound(cellHeight, 50);
					break;
			}
		}
	}

	private static void drawScrollMenu() {
		int m;
		if (MainCanvas.pendingFlag) {
			MainCanvas.screenGraphics.setColor(0x000000);
			MainCanvas.screenGraphics.fillRect(0, 0, 240, 320);
			for (int i = 0; i < collisionMap.length; ++i) {
				// Column 2 holds the heights returned for an entry's two text blocks plus 20.
				// Column 1 is the current y, which starts off-screen at 240.
				collisionMap[i][2] = MainCanvas.drawTextAt(MainCanvas.screenGraphics, fonts[3], 3, i * 2, 20, 20, 4, false);
				collisionMap[i][2] += MainCanvas.drawTextAt(MainCanvas.screenGraphics, fonts[3], 3, i * 2 + 1, 20, 20, 4, false) + 20;
				collisionMap[i][1] = 240;
			}
			gridCols = 0;
			regionY = 0;
			phaseTimer = 0;
			regionHeight = 1;
			MainCanvas.pendingFlag = false;
		}
		if ((MainCanvas.keysPressed & 0x10000) != 0 || MainCanvas.consumePointerIn(220, 298, 240, 320)) {
			MainCanvas.phase = 5;
			MainCanvas.playSound(1, 50);
		}

		MainCanvas.screenGraphics.setColor(0x000000);
		// gridCols is 0 only on the first frame after setup, because it then drops by 3 from 0 or
		// from 2. So the header is painted once, and later frames repaint only the clipped band.
		if (gridCols == 0) {
			MainCanvas.screenGraphics.fillRect(0, 0, 240, 320);
			activeLayer.draw(MainCanvas.screenGraphics, 0, 120, 160, 0, 0, 0);
			iconSprites.draw(MainCanvas.screenGraphics, 149, 224, 318, 0, 0, 0);
			MainCanvas.screenGraphics.fillRect(78, 27, 85, 19);
			MainCanvas.drawLaidOutText(MainCanvas.screenGraphics, fonts, bossSprite, 1, 5, 0, 89, 32, 61, 21, 0, 1);
		}
		setClipRect(MainCanvas.screenGraphics, 0, 60, 240, 200);
		MainCanvas.screenGraphics.fillRect(0, 60, 240, 260);
		if (regionHeight == 1) {
			// Entries are stacked from 160 + gridCols, each taking its measured height plus a 30
			// pixel gap. regionY ends up as the last entry whose top lies strictly between 120 and
			// 260.
			m = 160 + gridCols;
			for (int i = 0; i < collisionMap.length; ++i) {
				collisionMap[i][0] = m;
				m += collisionMap[i][2] + 30;
				if (collisionMap[i][0] < 260 && collisionMap[i][0] > 120) {
					regionY = i;
				}
			}
			gridCols -= 3;
			// Once the last entry has scrolled fully above the top, all entries restart at 240 and
			// the scroll offset restarts at 2.
			if (collisionMap[collisionMap.length - 1][0] < -collisionMap[collisionMap.length - 1][2]) {
				for (int i = 0; i < collisionMap.length; ++i) {
					collisionMap[i][1] = 240;
					collisionMap[i][0] = 240;
				}
				gridCols = 2;
				regionY = 0;
			}
		} else {
			phaseTimer++;
			for (int i = 0; i < collisionMap.length; ++i) {
				// The held entry sits at 80 while the others are pushed off-screen. Scrolling
				// resumes after 21 frames.
				collisionMap[i][0] = i == regionY ? 80 : (i < regionY ? -200 : 290);
			}
			if (phaseTimer > 20) {
				phaseTimer = 0;
				regionHeight = 1;
			}
		}
		for (int i = 0; i < collisionMap.length; ++i) {
			// Each frame an entry moves a third of the way to its target; from 240 toward 80 it
			// goes to 187, then 152. Integer division stops the move once it is within 2 pixels.
			collisionMap[i][1] += (collisionMap[i][0] - collisionMap[i][1]) / 3;
			// Only entries from two before regionY to one after it are drawn.
			if (i <= regionY + 1 && i >= regionY - 2) {
				final int n = MainCanvas.drawTextAt(MainCanvas.screenGraphics, fonts[3], 3, i * 2, 120, collisionMap[i][1], 1, true);
				MainCanvas.drawTextAt(MainCanvas.screenGraphics, fonts[0], 3, i * 2 + 1, 10, collisionMap[i][1] + n + 20, 4, true);
			}
		}
		activeLayer.draw(MainCanvas.screenGraphics, 1, 120, 260, 0, 0, 0);
		activeLayer.draw(MainCanvas.screenGraphics, 2, 120, 60, 0, 0, 0);
		setClipRect(MainCanvas.screenGraphics, 0, 0, 240, 320);
	}

	private static void queueItem(final byte type, final int idx) {
		if (type == 0) {
			cellShorts[sortedCount] = units[idx];
		} else if (type == 1) {
			cellShorts[sortedCount] = buildings[idx];
		} else if (type == 2) {
			cellShorts[sortedCount] = buildings2[idx];
		}
		sortedCount++;
	}

	// bubble sort of the queued entries by their third value
	private static void sortItems() {
		short[] temp = null;
		for (int i = 0; i < sortedCount; i++) {
			for (int j = 0; j < sortedCount - i - 1; j++) {
				// The strict comparison keeps equal keys in their queued order.
				if (cellShorts[j][2] > cellShorts[j + 1][2]) {
					temp = cellShorts[j];
					cellShorts[j] = cellShorts[j + 1];
					cellShorts[j + 1] = temp;
				}
			}
		}
	}

}
