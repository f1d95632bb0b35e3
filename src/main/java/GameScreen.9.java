import javax.microedition.lcdui.game.GameCanvas;

final class GameScreen extends GameCanvas implements Runnable {

	/** Save file related stuff. */
	private final static String SAVEFILE_PREFIX = "TDSave";

	/** Characters of the on-screen keyboard; entered names are stored as indices into this string. */
	private final static String KEYBOARD_CHARS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00dc\u00d6abcdefghijklmnopqrstuvwxyz\u00e4\u00fc\u00f6\u00df0123456789,.!?:\"()-+/%`\u00b4'\u00c1\u00e1\u00e7\u00c9\u00e9\u00cd\u00ed\u00d1\u00f1\u00d3\u00f3\u00da\u00fa\u00fc\u00aa\u00ba\u00a1\u00bf\u00c0\u00e0\u00c8\u00e8\u00cc\u00ec\u00cf\u00ef\u00d2\u00f2\u00d9\u00f9\u00c2\u00e2\u00c6\u00e6\u00c7\u00ca\u00ea\u00cb\u00eb\u00ce\u00ee\u00d4\u00f4\u0152\u0153\u00db\u00fb\u0178\u00ff\u00bb\u00ab\u010c\u010d\u0116\u0117\u0160\u0161\u017d\u017e";

	/** Key state bits: 1 up, 2 down, 4 left, 8 right, 0x10 fire, 0x20 back. */
	private static byte flags = 0;

	private static long lastInputTime = 0L;

	private static byte saveSlot = -1;

	private static byte[][] saveData = null;

	/** Temporary variable containing the current time in milliseconds. */
	private static long currentTime = 0L;

	/** The number of frames since the application started. */
	private static long frameCounter = 0L;

	private static byte gameState = 9;

	private static boolean drawBackground = true;

	private byte difficulty = 2;

	private static byte fadeLevel = 10;

	private static byte bonusStep = 0;

	private static byte bonusLevel = 10;

	private static byte hintStep = 0;

	private static byte coinCount = 0;

	private static byte option = 0;

	private static byte fadeStep = 0;

	private static short cursorBlink = 0;

	private static byte[][] slotNames = null;

	private static int menuScroll = 0;

	protected static boolean input = false;

	private static int cursorIndex = 0;

	/** The cursor used when selecting a level. */
	private static byte currentLevel = 0;

	private static byte pageIndex = 0;

	private static byte selectedSlot = 0;

	private static byte menuScreen = 0;

	private static byte menuIndex = 0;

	private static byte mode = 1;

	private static byte pendingAction = -1;

	private static byte digDirection = 0;

	private static byte digIndex = -1;

	private static byte towerIndex = -1;

	private static byte targetIndex = -1;

	private static byte[] nameInput = null;

	private static byte errorCode = -1;

	/** Contains level specific information. */
	private static short[][] levelTable = {{0, 153, 87}, {1, 129, 108}, {2, 146, 121}, {3, 163, 131}, {4, 144, 150},
			{5, 110, 139}, {6, 58, 58}, {7, 76, 51}, {8, 96, 42}, {9, 30, 29}, {10, 9, 69}, {11, 11, 121}};

	/** Contains the highscore table, only loaded while the level start screen is shown. */
	private static byte[][] highscoreTable = null;

	private static boolean cheatEnabled = false;

	private static boolean allLevelsOpen = false;

	private static byte bonusCredits = 0;

	private static byte bonusHealth = 0;

	private static int cameraDelta = 0;

	/** What the loader thread should do when started. */
	private static byte loadAction = 0;

	private Runnable loader = new GameLoader(this);

	/**
	 * Updates the internal state of the application.
	 */
	private final void update() {

		// Every fourth frame the cursor blink counter steps through 0..7 and a redraw is
		// requested.
		if ((frameCounter & 3L) == 0L) {
			cursorBlink = (short) (++cursorBlink & 7);
			input = true;
		}

		// Handle step animation.
		if (menuScreen == 0 && pendingAction > -1) {
			// While a step animation is pending, it advances every second frame and all key
			// handling is skipped until it ends.
			if ((frameCounter & 1L) == 0L) {
				advanceMove();
				input = true;
			}
			return;
		}

		// See if the fire button was pressed.
		if ((flags & 0x10) != 0) {
			// Clear the bit straight away so one press acts only once.
			flags &= ~0x10;
			if (menuScreen == 7) {
				if (menuIndex == 0) {
					// Resuming (loadAction 2) only starts if a record exists for the current slot;
					// otherwise the press does nothing. The other entry starts the level fresh
					// (loadAction 3).
					if (loadRecord(SAVEFILE_PREFIX + saveSlot, 0) != null) {
						gameState = 4;
						drawBackground = false;
						loadAction = 2;
						new Thread(loader).start();
					}
				} else {
					gameState = 4;
					drawBackground = false;
					loadAction = 3;
					new Thread(loader).start();
				}
			} else if (menuScreen == 3) {
				if (menuIndex == 0) {
					menuIndex = 1;
				} else if (hasSaveSlot((int) (currentLevel = (byte) levelTable[currentLevel][0]))) {
					menuIndex = 0;
					menuScreen = 7;
				} else {
					gameState = 4;
					drawBackground = false;
					loadAction = 3;
					new Thread(loader).start();
				}
			} else if (menuScreen == 1) {
				if (option == 0) {
					option = 0;
					// A slot with an empty name is unused, so choosing it opens name entry instead
					// of loading.
					if (slotNames[selectedSlot].length == 0) {
						slotNames = null;
						menuScreen = 2;
						nameInput = new byte[0];
						option = 0;
					} else {
						// Load this slot.
						if (saveSlot != selectedSlot) {
							// The slot is restored and the options saved only when switching to a
							// different slot.
							restoreSaveSlot(saveSlot = selectedSlot);
							saveOptions();
						}
						menuScreen = -1;
						currentLevel = 0;
						// saveData[1] holds two bytes per level, and a nonzero even byte means
						// unlocked. The cursor stops before the first locked level, e.g. with
						// levels 0, 1 and 2 open it lands on 2.
						while (currentLevel + 1 < levelTable.length && saveData[1][currentLevel + 1 << 1] != 0) {
							currentLevel++;
						}
					}
				} else if (option == 1) {
					slotNames = null;
					menuScreen = 2;
					nameInput = new byte[0];
					option = 0;
				} else if (option == 2) {
					// Without a loaded slot there is no level selection to return to, so this goes
					// back to the title screen.
					if (saveData == null) {
						menuScreen = 2;
						slotNames = null;
						nameInput = new byte[0];
						option = 0;
						unloadLevel();
						showTitleScreen();
					} else {
						// Return to the level selection.
						menuScreen = -1;
					}
					option = 0;
				}
			} else if (menuScreen == 2) {
				// Keyboard cells 0..58 are characters, 59 deletes, 60 confirms and 61 cancels.
				if (cursorIndex < 59) {
					// Only if the name length does not exceed the given range.
					if (nameInput.length < 10) {
						byte[] previous = nameInput;
						nameInput = null;
						nameInput = new byte[previous.length + 1];
						System.arraycopy(previous, 0, nameInput, 0, previous.length);
						// The value stored is cursorIndex + 1, so stored bytes equal
						// KEYBOARD_CHARS indices, whose index 0 is a space: cursor 0 ('A') is
						// stored as 1.
						nameInput[nameInput.length - 1] = (byte) (cursorIndex + 1);
					}
				} else if (cursorIndex == 59) {
					// Only if the player has actually entered a name.
					if (nameInput.length > 0) {
						byte[] previous = nameInput;
						nameInput = null;
						// Drops the last entered character.
						nameInput = new byte[previous.length - 1];
						System.arraycopy(previous, 0, nameInput, 0, nameInput.length);
					}
				} else if (cursorIndex == 60) {
					if (nameInput.length > 0) {
						// Names entered on the fourth slot are checked for cheat codes.
						if (selectedSlot == 3) {
							// These checks compare stored bytes with KEYBOARD_CHARS indices, which
							// is the same encoding used when entering a name.
							if (nameInput[0] == KEYBOARD_CHARS.indexOf("Z")) {
								// This code needs a loaded slot.
								if (saveData != null && nameInput.length == 10
										&& nameInput[1] == KEYBOARD_CHARS.indexOf("o")
										&& nameInput[2] == KEYBOARD_CHARS.indexOf("r")
										&& nameInput[3] == KEYBOARD_CHARS.indexOf("b")
										&& nameInput[4] == KEYBOARD_CHARS.indexOf("o")
										&& nameInput[5] == KEYBOARD_CHARS.indexOf("R")
										&& nameInput[6] == KEYBOARD_CHARS.indexOf("u")
										&& nameInput[7] == KEYBOARD_CHARS.indexOf("l")
										&& nameInput[8] == KEYBOARD_CHARS.indexOf("e")
										&& nameInput[9] == KEYBOARD_CHARS.indexOf("s")) {
									menuScroll = 0;
									option = 0;
									slotNames = null;
									slotNames = new byte[4][0];
									// 12 is one past the last index of levelTable.
									currentLevel = 12;
									if (hasSaveSlot(12)) {
										menuIndex = 0;
										menuScreen = 7;
										return;
									}
									gameState = 4;
									drawBackground = false;
									loadAction = 3;
									new Thread(loader).start();
									return;
								}
							} else if (nameInput[0] == KEYBOARD_CHARS.indexOf("C")) {
								if (nameInput.length == 4
										&& nameInput[1] == KEYBOARD_CHARS.indexOf("A")
										&& nameInput[2] == KEYBOARD_CHARS.indexOf("L")
										&& nameInput[3] == KEYBOARD_CHARS.indexOf("L")) {
									allLevelsOpen = true;
								} else if (nameInput.length == 6
										&& nameInput[1] == KEYBOARD_CHARS.indexOf("M")
										&& nameInput[2] == KEYBOARD_CHARS.indexOf("O")
										&& nameInput[3] == KEYBOARD_CHARS.indexOf("N")
										&& nameInput[4] == KEYBOARD_CHARS.indexOf("E")
										&& nameInput[5] == KEYBOARD_CHARS.indexOf("Y")) {
									bonusCredits = 100;
									cheatEnabled = true;
								} else if (nameInput.length == 5
										&& nameInput[1] == KEYBOARD_CHARS.indexOf("L")
										&& nameInput[2] == KEYBOARD_CHARS.indexOf("I")
										&& nameInput[3] == KEYBOARD_CHARS.indexOf("V")
										&& nameInput[4] == KEYBOARD_CHARS.indexOf("E")) {
									bonusHealth = 5;
									cheatEnabled = true;
								} else if (nameInput.length == 6
										&& nameInput[1] == KEYBOARD_CHARS.indexOf("C")
										&& nameInput[2] == KEYBOARD_CHARS.indexOf("L")
										&& nameInput[3] == KEYBOARD_CHARS.indexOf("E")
										&& nameInput[4] == KEYBOARD_CHARS.indexOf("A")
										&& nameInput[5] >= KEYBOARD_CHARS.indexOf("N")) {
									cheatEnabled = false;
									allLevelsOpen = false;
									bonusHealth = 0;
									bonusCredits = 0;
								}
							}

							// Update the save slot screen.
							menuScreen = 1;
							menuScroll = 0;
							option = 0;
							slotNames = null;
							slotNames = new byte[4][0];
							// A name entered on the fourth slot is used only as a code and never
							// stored; all four slot names are reloaded for the slot screen.
							loadSaveSlot(0);
							loadSaveSlot(1);
							loadSaveSlot(2);
							loadSaveSlot(3);
						} else {
							// Create save slot.
							(saveData = new byte[3][1])[0] = nameInput;
							// Two bytes per level, so 24 bytes for the 12 rows of levelTable.
							saveData[1] = new byte[levelTable.length << 1];
							for (int i = 0; i < saveData[1].length; i += 2) {
								// The first level will always be open.
								saveData[1][i] = (byte) (i > 0 ? 0 : 1);
								saveData[1][i + 1] = 0;
							}
							// A new slot starts at volume 1, and that value is also written into
							// the slot.
							GameSettings.volume = 1;
							saveData[2][0] = 1;
							saveSlot = selectedSlot;
							saveOptions();
							storeSaveSlot(saveSlot);
							menuScreen = 5;
							currentLevel = 0;
						}
						nameInput = null;
					}
				} else if (cursorIndex == 61) {
					nameInput = null;
					if (saveData == null) {
						unloadLevel();
						showTitleScreen();
					} else {
						menuScreen = -1;
					}
				}
			} else if (menuScreen == 0) {
				switch (menuIndex) {
					case 0:
						menuIndex = 0;
						menuScreen = 6;
						break;
					case 1:
						menuScreen = 1;
						menuScroll = 0;
						option = 0;
						slotNames = null;
						slotNames = new byte[4][0];
						loadSaveSlot(0);
						loadSaveSlot(1);
						loadSaveSlot(2);
						loadSaveSlot(3);
						break;
					case 2:
						if (loadRecord(SAVEFILE_PREFIX + saveSlot, 0) != null) {
							gameState = 4;
							drawBackground = false;
							loadAction = 2;
							new Thread(loader).start();
							break;
						}
						// No save record exists for the current slot, so nothing is loaded.
						errorCode = 9;
						break;
					case 3:
						unloadLevel();
						showTitleScreen();
						break;
					case 4:
						menuScreen = 4;
						break;
					case 5:
						menuScreen = 5;
						break;
					default:
						break;
				}
			} else if (menuScreen == 5) {
				// Store the volume setting.
				menuScreen = -1;
				saveData[2][0] = GameSettings.volume;
				storeSaveSlot(saveSlot);
			} else if (menuScreen == 6) {
				// Screen 6 pages through entries 0..6, and a press on the last entry returns to
				// the main menu.
				if (menuIndex < 6) {
					menuIndex++;
				} else {
					menuIndex = 0;
					menuScreen = 0;
				}
			} else if (menuScreen == 4) {
				menuScreen = 0;
				saveOptions();
			} else if (menuScreen == -1) {
				menuScreen = 3;
				menuIndex = 0;
				loadHighscores();
			}

			input = true;
			return;
		}

		// Process back button checks.
		if ((flags & 0x20) != 0) {
			switch (menuScreen) {
				case -1:
					menuScreen = 0;
					// Back from level selection goes to the main menu with its cursor reset.
					mode = 6;
					setCursor(0);
					break;
				case 0:
					menuScreen = -1;
					break;
				case 3:
					menuScreen = -1;
					menuIndex = 0;
					// The high-score table is only kept while the level start screen is shown.
					highscoreTable = null;
					break;
				case 4:
					menuScreen = 0;
					saveOptions();
					break;
				case 6:
					menuIndex = 0;
					menuScreen = 0;
					break;
				default:
					break;
			}
			flags &= ~0x20;
			input = true;
			return;
		}

		// Direction keys only act again once 300 ms have passed since the last handled press.
		if ((flags & 0xf) != 0 && currentTime - lastInputTime > 300L) {

			// Down.
			if ((flags & 2) != 0) {
				// Restarts the 300 ms repeat delay.
				lastInputTime = currentTime;
				switch (menuScreen) {
					case -1:
						// Moves down only within levelTable and onto an unlocked level, unless all
						// levels are open; otherwise the increment is undone.
						if (++currentLevel < levelTable.length && (allLevelsOpen || saveData[1][currentLevel << 1] != 0)) {
							break;
						}
						currentLevel--;
						break;
					case 1:
						// "& 3" wraps the four slots, so 3 goes to 0.
						selectedSlot = (byte) (selectedSlot + 1 & 3);
						break;
					case 2:
						// The keyboard is 14 columns by 5 rows (cells 0..69). Down from the last
						// row wraps to the same column of row 0.
						if (cursorIndex / 14 == 4) {
							cursorIndex %= 14;
							break;
						}
						if ((cursorIndex += 14) >= 70) {
							cursorIndex %= 14;
							break;
						}
						// Landing past cell 59 clamps to 59, e.g. 46 + 14 = 60 becomes 59.
						if (cursorIndex > 59) {
							cursorIndex = 59;
						}
						break;
					case 3:
						// This screen has two entries, so any direction toggles between them.
						menuIndex = (byte) (++menuIndex & 1);
						break;
					case 5:
						// Volume cycles through 0, 1 and 2.
						GameSettings.volume = (byte) (++GameSettings.volume % 3);
						break;
					case 6:
						if (menuIndex < 6) {
							menuIndex++;
							break;
						}
						menuIndex = 0;
						break;
					default:
						break;
				}
				cursorBlink = 0;
				input = true;
				return;
			}

			// Right.
			if ((flags & 8) != 0) {
				lastInputTime = currentTime;
				switch (menuScreen) {
					case -1:
						if (++currentLevel < levelTable.length && (allLevelsOpen || saveData[1][currentLevel << 1] != 0)) {
							break;
						}
						currentLevel--;
						break;
					case 0:
						nextMainMenuEntry();
						break;
					case 1:
						option = (byte) ((option + 1) % 3);
						break;
					case 2:
						// Column 13 wraps to column 0 of the same row. 61 + 1 = 62 wraps to 56,
						// the first cell of the last row.
						if (cursorIndex % 14 == 13) {
							cursorIndex -= 13;
						} else {
							cursorIndex++;
						}
						if (cursorIndex >= 62) {
							cursorIndex = 56;
						}
						break;
					case 3:
						menuIndex = (byte) (++menuIndex & 1);
						break;
					case 4:
						startMoveBackward();
						break;
					case 7:
						menuIndex = 1;
						break;
					default:
						break;
				}
				cursorBlink = 0;
				input = true;
				return;
			}

			// Left.
			if ((flags & 4) != 0) {
				lastInputTime = currentTime;
				switch (menuScreen) {
					case -1:
						if (--currentLevel < 0) {
							currentLevel = 0;
						}
						break;
					case 0:
						previousMainMenuEntry();
						break;
					case 1:
						// Adding 2 modulo 3 steps back by one, so 0 goes to 2.
						option = (byte) ((option + 2) % 3);
						break;
					case 2:
						// Column 0 wraps to column 13. On the last row that gives 69, which is
						// clamped to 61.
						if (cursorIndex % 14 == 0) {
							cursorIndex += 13;
						} else {
							cursorIndex--;
						}
						if (cursorIndex < 0) {
							cursorIndex = 13;
							break;
						}
						if (cursorIndex >= 62) {
							cursorIndex = 61;
						}
						break;
					case 3:
						menuIndex = (byte) (++menuIndex & 1);
						break;
					case 4:
						startMoveForward();
						break;
					case 7:
						menuIndex = 0;
						break;
					default:
						break;
				}
				cursorBlink = 0;
				input = true;
				return;
			}

			// Up.
			if ((flags & 1) != 0) {
				lastInputTime = currentTime;
				switch (menuScreen) {
					case -1:
						if (--currentLevel < 0) {
							currentLevel = 0;
						}
						break;
					case 1:
						// Adding 3 and masking with 3 steps back by one, so 0 goes to 3.
						selectedSlot = (byte) (selectedSlot + 3 & 3);
						break;
					case 2:
						if (cursorIndex / 14 == 0) {
							// Up from row 0 goes to the same column of row 4. Results of 59 or
							// more move back up one row, e.g. column 3 goes to 45.
							if ((cursorIndex += 56) >= 59) {
								cursorIndex -= 14;
							}
							break;
						}
						cursorIndex -= 14;
						break;
					case 3:
						menuIndex = (byte) (++menuIndex & 1);
						break;
					case 5:
						// Adding 2 modulo 3 lowers the volume by one, so 0 wraps to 2.
						GameSettings.volume = (byte) ((GameSettings.volume += 2) % 3);
						break;
					case 6:
						if (menuIndex > 0) {
							menuIndex--;
							break;
						}
						menuIndex = 6;
						break;
					default:
						break;
				}
				cursorBlink = 0;
				input = true;
			}
		}
	}
}
