import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final class GameScreen extends GameCanvas implements Runnable {



	// save data
	private static byte[][]
		saveData = null;
	private static long animTick = 0;

	private byte difficulty = 2;
	protected static byte castleLevel = 10;
	private static byte option = 0;

	private static short cooldown = 0;

	private static byte[][]
		entityData = null;
	private final Graphics graphics = getGraphics();
	protected static boolean fireRequested = false;
	private static Image backgroundImage = null;
	protected static Image spriteSheet = null;
	private static int cursorIndex = 0;
	private static byte currentLevel = 0;
	/**
	 * scratch coordinates and loop counters shared by all draw code. drawSubScreen also overwrites
	 * carouselOffset.
	 */
	private static int carouselOffset = 0, colIndex = 0;
	/**
	 * languageIndex serves as the selected entry or page of the current screen: the hint on the
	 * ring menu, goals vs. highscore, the choice on screen 7, the page of the sub-screen. language
	 * (0..4) picks the text language.
	 */
	private static byte listCursor = 0, menuScreen = 0, languageIndex = 0, language = 0;

	// offsets of the twelve positions around the ring menu, as x/y pairs
	private static final int[] directionOffsets = { -16, -48, -1, -43, 11, -31, 16, -16, 11, -1, -1, 11, -16, 16, -31, 11, -43, -1, -48, -16, -43, -31, -31, -43 };
	private static int carouselCenterX = 88;
	private static int menuTop = 104;
	private static byte pendingAction = -1, angle = 0;
	private static byte[] dataBuffer = null;
	private static byte[][]
		itemNames = new byte[7][0],
		labels = new byte[44][0],
		hintTexts = new byte[6][0],
		animData = new byte[13][0],
		itemTable = new byte[34][0];
	private static byte lastDir = -1;
	private static short[][]
		levelTable = {
			{ 0, 153, 87 },
			{ 1, 129, 108 },
			{ 2, 146, 121 },
			{ 3, 163, 131 },
			{ 4, 144, 150 },
			{ 5, 110, 139 },
			{ 6, 58, 58 },
			{ 7, 76, 51 },
			{ 8, 96, 42 },
			{ 9, 30, 29 },
			{ 10, 9, 69 },
			{ 11, 11, 121 }
		};
	private static byte[][] highscoreTable = null;
	private static boolean cheatEnabled = false, allLevelsOpen = false;

	private static int bulletCount = 0;



	/**
	 * paints one frame: the map background and level markers, then the panel for menuScreen (-1
	 * level map, 0 ring menu, 1 slot list, 2 character grid, 3 goals or highscores, 4 progress, 5
	 * sound, 6 sub-screen pages, 7 two-way choice). The screen is 176 x 208.
	 */
	private final void drawScreen() {
		// reset the clip, since the previous frame ended with a small sprite clip.
		graphics.setClip(
			0,
			0,
			176,
			208
		);
		graphics.drawImage(
			backgroundImage,
			0,
			0,
			20
		);

		carouselOffset = levelTable.length - 1;

		while (carouselOffset != -1) {
			// a level is drawn only if all levels are open or its unlock byte is set. saveData may
			// be null here.
			if (
				(
					allLevelsOpen
				)
				||
				(
					(
						saveData != null
					) && (
						saveData[1][carouselOffset << 1] != 0
					)
				)
			) {
				if (currentLevel == carouselOffset) {
					// cooldown 0..7 steps the selected marker through frames 0, 8, 16, 8, a
					// back-and-forth cycle.
					switch (cooldown) {
						case 0:
							colIndex = 0;
							break;

						case 1:
							colIndex = 8;
							break;

						case 2:
							colIndex = 16;
							break;

						case 3:
							colIndex = 8;
							break;

						case 4:
							colIndex = 0;
							break;

						case 5:
							colIndex = 8;
							break;

						case 6:
							colIndex = 16;
							break;

						case 7:
							colIndex = 8;
							break;
					}
					// sprite sheet cut-out. Clip to the target rectangle, then draw the whole
					// sheet shifted so that sheet point (24 + colIndex, 81) lands on the clip
					// corner. Anchor 20 is TOP | LEFT. Every sprite drawn below uses the same
					// pattern.
					graphics.setClip(
						levelTable[carouselOffset][1] - 3,
						levelTable[carouselOffset][2] - 14,
						8,
						16
					);
					graphics.drawImage(
						spriteSheet,
						levelTable[carouselOffset][1] - 3 - 24 - colIndex,
						levelTable[carouselOffset][2] - 14 - 81,
						20
					);
				} else {
					graphics.setClip(
						levelTable[carouselOffset][1] - 1,
						levelTable[carouselOffset][2] - 12,
						3,
						12
					);
					graphics.drawImage(
						spriteSheet,
						levelTable[carouselOffset][1] - 1 - 89,
						levelTable[carouselOffset][2] - 11 - 96,
						20
					);
					graphics.setClip(
						levelTable[carouselOffset][1] + 1,
						levelTable[carouselOffset][2] - 11,
						12,
						8
					);
					// cooldown plus the level index, masked to 0..3, picks one of four flag
					// frames. Each level is offset so the flags don't wave in step. They animate
					// only on the level map (menuScreen -1).
					graphics.drawImage(
						spriteSheet,
						levelTable[carouselOffset][1] + 1 - 24 - (
							menuScreen != -1 ?
							0 :
							(cooldown + carouselOffset & 3) * 12
						),
						levelTable[carouselOffset][2] - 11 - 72,
						20
					);
				}
			}

			--carouselOffset;
		}

		if (menuScreen == -1) { // level info
			drawFrame(graphics, 56,  0, 64, 24, 0);
			drawText(
				graphics,
				(
					(
						cheatEnabled ? "(C)" : ""
					)
					+
					"Level " + (currentLevel + 1)
				),
				(
					176 - measureText(
						(
							(
								cheatEnabled ? "(C)" : ""
							)
							+
							"Level " + (currentLevel + 1)
						)
					)
				) >> 1,
				5
			);
			// both corner frames are 54 px wide and flush with the screen edges (122 + 54 = 176).
			drawFrame(
				graphics,
				0,
				186,
				54,
				22,
				0
			);
			drawFrame(
				graphics,
				122,
				186,
				54,
				22,
				0
			);
			drawEncodedText(graphics, animData[0], 130, 190);
			drawEncodedText(graphics, animData[1], 8, 190);
		} else if (menuScreen == 0) { // ring menu
			// the frame always marks ring position 0, so the selected item is whichever one the
			// angle has rotated there.
			drawFrame(
				graphics,
				carouselCenterX + directionOffsets[0] - 4,
				menuTop + directionOffsets[1] - 4,
				32,
				32,
				0
			);
			// angle << 1 turns a ring position into an x/y pair index, and % 24 wraps after 12
			// positions. For example, angle 11 with step +2 gives 26 % 24 = 2, the pair (-1, -43).
			// angle must not be negative, since Java's % keeps the sign and the index would throw.
			// The six items sit two positions apart, so only an even angle puts one on position 0.
			drawTile(
				graphics,
				carouselCenterX + directionOffsets[
					(angle << 1) % 24
				],
				menuTop + directionOffsets[
					((angle << 1) + 1) % 24
				],
				9,
				-1
			);
			drawTile(
				graphics,
				carouselCenterX + directionOffsets[
					(angle + 2 << 1) % 24
				],
				menuTop + directionOffsets[
					((angle + 2 << 1) + 1) % 24
				],
				10,
				-1
			);
			drawTile(
				graphics,
				carouselCenterX + directionOffsets[
					(angle + 4 << 1) % 24
				],
				menuTop + directionOffsets[
					((angle + 4 << 1) + 1) % 24
				],
				3,
				-1
			);
			drawTile(
				graphics,
				carouselCenterX + directionOffsets[
					(angle + 6 << 1) % 24
				],
				menuTop + directionOffsets[
					((angle + 6 << 1) + 1) % 24
				],
				6,
				-1
			);
			drawTile(
				graphics,
				carouselCenterX + directionOffsets[
					(angle + 8 << 1) % 24
				],
				menuTop + directionOffsets[
					((angle + 8 << 1) + 1) % 24
				],
				1,
				-1
			);
			drawTile(
				graphics,
				carouselCenterX + directionOffsets[
					(angle + 10 << 1) % 24
				],
				menuTop + directionOffsets[
					((angle + 10 << 1) + 1) % 24
				],
				11,
				6 + GameSettings.soundMode
			);
			drawFrame(
				graphics,
				24,
				184,
				128,
				24,
				0
			);
			drawEncodedText(
				graphics,
				hintTexts[languageIndex],
				(
					176 - measureEncoded(
						hintTexts[languageIndex]
					)
				) >> 1,
				188
			);
		} else if (menuScreen == 1) { // slot list
			drawFrame(
				graphics,
				24,
				54,
				128,
				22,
				0
			);
			drawFrame(
				graphics,
				24,
				72,
				128,
				64,
				0
			);
			drawFrame(
				graphics,
				24,
				132,
				128,
				22,
				0
			);
			drawEncodedText(graphics, animData[2], 48, 59);

			// the selected entry blinks
			if (
				(
					option != 0
				) || (
					(
						cooldown & 3
					) != 0
				)
			) {
				// an entry is hidden only when it is selected and (cooldown & 3) is 0, so it
				// vanishes one frame in four. All blinking entries below use this test.
				drawText(graphics, "Ok", 38, 137);
			}

			if (
				(
					option != 1
				) || (
					(
						cooldown & 3
					) != 0
				)
			) {
				if (language == 0) {
					// "New" is centered on x = 72, between "Ok" and animData[5].
					drawText(graphics, "Neu", (144 - measureText("Neu")) >> 1, 137);
				} else if (language == 1) {
					drawText(graphics, "New", (144 - measureText("New")) >> 1, 137);
				} else if (language == 2) {
					drawText(graphics, "Nuovo", (144 - measureText("Nuovo")) >> 1, 137);
				} else if (language == 3) {
					drawText(graphics, "Nuevo", (144 - measureText("Nuevo")) >> 1, 137);
				} else if (language == 4) {
					drawText(graphics, "Nouvel", (144 - measureText("Nouvel")) >> 1, 137);
				}
			}

			if (
				(
					option != 2
				) || (
					(
						cooldown & 3
					) != 0
				)
			) {
				drawEncodedText(graphics, animData[5], 98, 137);
			}

			for (carouselOffset = 0; carouselOffset < 4; ++carouselOffset) {
				if (
					(
						listCursor != carouselOffset
					) || (
						(
							cooldown & 3
						) != 0
					)
				) {
					// row 3 is always the fixed entry animData[3]. Rows 0..2 show the empty label
					// when their entityData entry has length 0, so entityData needs at least 3
					// entries.
					if (carouselOffset == 3) {
						drawEncodedText(
							graphics,
							animData[3],
							35,
							76 + carouselOffset * 14
						);
					} else if (entityData[carouselOffset].length == 0) {
						drawText(
							graphics,
							(
								(
									carouselOffset + 1
								) + "."
							),
							35,
							76 + carouselOffset * 14
						);
						drawEncodedText(graphics, animData[8], 47, 76 + carouselOffset * 14);
					} else {
						drawText(
							graphics,
							(
								(
									carouselOffset + 1
								) + "."
							),
							35,
							76 + carouselOffset * 14
						);
						drawEncodedText(
							graphics,
							entityData[carouselOffset],
							47,
							76 + carouselOffset * 14
						);
					}
				}
			}
		} else if (menuScreen == 2) { // character grid
			drawFrame(
				graphics,
				21,
				120,
				134,
				78,
				0
			);
			drawFrame(
				graphics,
				21,
				10,
				134,
				22,
				0
			);

			bulletCount = 0;
			// bulletCount counts glyphs drawn and is reset each frame.
			for (colIndex = 124; colIndex < 194; colIndex += 14) {
				// the grid is 14 columns (x 25..142) by 5 rows (y 124..180), but only cells 0..58
				// hold glyphs. Cursor values 59, 60 and 61 are the three entries drawn after the
				// grid.
				for (carouselOffset = 25; carouselOffset < 151 && bulletCount < 59; carouselOffset += 9) {
					if (
						(
							bulletCount != cursorIndex
						) || (
							(
								cooldown & 3
							) != 0
						)
					) {
						// each animTable entry packs one glyph. The low 4 bits are its width, any
						// of bits 4..7 set picks the lower sheet row (y 126 instead of 112), and
						// bits 8..15 are its x on the sheet. The clip is centered on the 9 px
						// cell, whose middle is at cell + 4.
						graphics.setClip(
							carouselOffset + 4 - ((animTable[bulletCount] & 15) >> 1),
							colIndex,
							animTable[bulletCount] & 15,
							14
						);
						graphics.drawImage(
							spriteSheet,
							carouselOffset + 4 - ((animTable[bulletCount] & 15) >> 1) - (
								(
									animTable[bulletCount] >> 8
								) & 255
							),
							colIndex - (
								(
									(
										(
											animTable[bulletCount] & 240
										) != 0
									) ? 14 : 0
								) + 112
							),
							20
						);
					}
					++bulletCount;
				}
			}

			// worked example: 59 glyphs at 14 per row fill four rows (56) plus 3 on the last row
			// at x = 25, 34, 43. That leaves carouselOffset 52 and colIndex 194, so this step
			// moves the extra entries back onto row y = 180, starting at x = 54. If the glyphs had
			// ended exactly at a row end, carouselOffset would stay 25 and the extras would start
			// a fresh row at y = 194.
			if (carouselOffset > 25) {
				colIndex -= 14;
				carouselOffset += 2;
			}

			if (
				(
					59 != cursorIndex
				) || (
					(
						cooldown & 3
					) != 0
				)
			) {
				graphics.setClip(
					carouselOffset,
					colIndex + 2,
					10,
					8
				);
				graphics.drawImage(
					spriteSheet,
					carouselOffset - 64,
					colIndex + 2 - 104,
					20
				);
			}
			carouselOffset += 14;

			if (
				(
					60 != cursorIndex
				) || (
					(
						cooldown & 3
					) != 0
				)
			) {
				drawEncodedText(
					graphics,
					animData[4],
					carouselOffset,
					colIndex + 1
				);
			}
			carouselOffset += 15;

			if (
				(
					61 != cursorIndex
				) || (
					(
						cooldown & 3
					) != 0
				)
			) {
				drawEncodedText(
					graphics,
					animData[5],
					carouselOffset,
					colIndex + 1
				);
			}

			// dataBuffer is the text entered so far, centered in the top frame.
			colIndex = 14;
			carouselOffset = (
				176 - measureEncoded(dataBuffer)
			) >> 1;
			drawEncodedText(graphics, dataBuffer, carouselOffset, colIndex);
		} else if (menuScreen == 3) { // level goals or highscore table
			drawFrame(
				graphics,
				24,
				40,
				128,
				24,
				0
			);
			drawFrame(
				graphics,
				24,
				60,
				128,
				108,
				0
			);
			if (languageIndex == 0) {
				drawEncodedText(graphics, animData[6], 30, 45);
				drawText(
					graphics,
					"" + (currentLevel + 1),
					146 - measureText("" + (currentLevel + 1)),
					45
				);

				for (carouselOffset = 0; carouselOffset < 4; ++carouselOffset) {
					// row i sits at y = 65 + 25 * i, for example 65, 90, 115 and 140.
					drawFrame(
						graphics,
						29,
						11 + (43 + (carouselOffset * 50) + 65 >> 1),
						24,
						24,
						-1
					);
					drawEncodedText(
						graphics,
						itemNames[pathOffsets[(currentLevel << 2) + carouselOffset]],
						63,
						11 + (43 + (carouselOffset * 50) + 75 >> 1)
					);

					// saveData[1] holds two bytes per level. Even index: non-zero means the level
					// is open. Odd index: a bitmask of reached goals, bit i for goal row i.
					// saveData is read here without a null check, so it must be loaded before this
					// page is shown.
					if (
						(
							saveData[1][(currentLevel << 1) + 1] >> carouselOffset & 1
						) != 0
					) {
						switch (pathOffsets[(currentLevel << 2) + carouselOffset]) {
							case 0:
								graphics.setClip(33, 10 + (43 + (carouselOffset * 50) + 75 >> 1), 16, 16);
								graphics.drawImage(spriteSheet, -43, 10 + (43 + (carouselOffset * 50) + 75 >> 1) - 29, 20);
								break;

							case 1:
								graphics.setClip(33, 10 + (43 + (carouselOffset * 50) + 75 >> 1), 15, 15);
								graphics.drawImage(spriteSheet, -143, 10 + (43 + (carouselOffset * 50) + 75 >> 1), 20);
								break;

							case 2:
								graphics.setClip(35, 10 + (45 + (carouselOffset * 50) + 75 >> 1), 12, 12);
								graphics.drawImage(spriteSheet, 35, 10 + (45 + (carouselOffset * 50) + 75 >> 1) - 96, 20);
								break;

							case 3:
								graphics.setClip(33, 10 + (43 + (carouselOffset * 50) + 75 >> 1), 16, 16);
								graphics.drawImage(spriteSheet, -15, 10 + (43 + (carouselOffset * 50) + 75 >> 1) - 80, 20);
								break;

							case 4:
								graphics.setClip(33, 10 + (43 + (carouselOffset * 50) + 75 >> 1), 16, 16);
								graphics.drawImage(spriteSheet, -47, 10 + (43 + (carouselOffset * 50) + 75 >> 1) - 80, 20);
								break;

							case 5:
								graphics.setClip(33, 10 + (43 + (carouselOffset * 50) + 75 >> 1), 16, 16);
								graphics.drawImage(spriteSheet, -31, 10 + (43 + (carouselOffset * 50) + 75 >> 1) - 80, 20);
								break;

							case 6:
								graphics.setClip(33, 10 + (43 + (carouselOffset * 50) + 75 >> 1), 16, 16);
								graphics.drawImage(spriteSheet, -63, 10 + (43 + (carouselOffset * 50) + 75 >> 1) - 80, 20);
								break;
						}
					}
				}
			} else {
				drawEncodedText(graphics, animData[7], (176 - measureText("Highscore")) >> 1, 45);

				for (carouselOffset = 0; carouselOffset < 6; ++carouselOffset) {
					// row i sits at y = 66 + 16 * i.
					drawText(
						graphics,
						(
							(
								carouselOffset + 1
							) + "."
						),
						33,
						10 + (37 + (carouselOffset * 32) + 75 >> 1)
					);

					// highscoreTable alternates rows: an encoded name, then a big-endian score of
					// two bytes. For example, bytes 0x01, 0x2C give 300. An entry is shown only
					// when its low score byte is non-zero. Six entries need 12 rows.
					if (
						highscoreTable[(carouselOffset << 1) + 1][1] != 0
					) {
						colIndex = (
							(
								(
									highscoreTable[
										(carouselOffset << 1) + 1
									][0] & 255
								) << 8
							)
							|
							(
								highscoreTable[
									(carouselOffset << 1) + 1
								][1] & 255
							)
						);
						drawEncodedText(
							graphics,
							highscoreTable[carouselOffset << 1],
							43,
							10 + (37 + (carouselOffset * 32) + 75 >> 1)
						);
						drawText(
							graphics,
							"" + colIndex,
							143 - measureText("" + colIndex),
							10 + (37 + (carouselOffset * 32) + 75 >> 1)
						);
					} else {
						drawEncodedText(graphics, animData[8], 43, 10 + (37 + (carouselOffset * 32) + 75 >> 1));
					}
				}
			}
		} else if (menuScreen == 4) {
			drawProgressBar(graphics, menuTop);
		} else if (menuScreen == 5) { // sound mode choice
			colIndex = 76;
			drawFrame(
				graphics,
				64,
				colIndex,
				48,
				56,
				0
			);
			colIndex += 4;

			if (
				(
					GameSettings.soundMode != 0
				) || (
					(
						cooldown & 3
					) != 0
				)
			) {
				drawEncodedText(
					graphics,
					animData[9],
					(
						176 - measureEncoded(animData[9])
					) >> 1,
					colIndex
				);
			}
			colIndex += 16;

			if (
				(
					GameSettings.soundMode != 1
				) || (
					(
						cooldown & 3
					) != 0
				)
			) {
				drawEncodedText(
					graphics,
					animData[10],
					(
						176 - measureEncoded(animData[10])
					) >> 1,
					colIndex
				);
			}
			colIndex += 16;

			if (
				(
					GameSettings.soundMode != 2
				) || (
					(
						cooldown & 3
					) != 0
				)
			) {
				drawEncodedText(
					graphics,
					animData[11],
					(
						176 - measureEncoded(animData[11])
					) >> 1,
					colIndex
				);
			}
		} else if (menuScreen == 6) {
			drawSubScreen(graphics);
		} else if (menuScreen == 7) { // two-way choice
			drawFrame(
				graphics,
				24,
				85,
				128,
				38,
				0
			);
			drawEncodedText(
				graphics,
				animData[12],
				(
					176 - measureEncoded(animData[12])
				) >> 1,
				92
			);

			if (
				(
					languageIndex != 0
				) || (
					(
						cooldown & 3
					) != 0
				)
			) {
				// (112 - w) >> 1 centers on x = 56 and (240 - w) >> 1 centers on x = 120, so the
				// two choices split the frame.
				drawEncodedText(
					graphics,
					labels[4],
					(
						112 - measureEncoded(labels[4])
					) >> 1,
					106
				);
			}

			if (
				(
					languageIndex != 1
				) || (
					(
						cooldown & 3
					) != 0
				)
			) {
				drawEncodedText(
					graphics,
					labels[5],
					(
						240 - measureEncoded(labels[5])
					) >> 1,
					106
				);
			}
		}

		// the message overlay is drawn last so it covers every screen.
		if (lastDir > -1) {
			drawMessage(graphics);
		}
	}



	/**
	 * draws page languageIndex (0..6) of the sub-screen inside a framed box with a scroll marker
	 * on the right.
	 */
	private static final void drawSubScreen(
		final Graphics graphics
	) {
		drawFrame(
			graphics,
			24,
			40,
			128,
			24,
			0
		);
		drawFrame(
			graphics,
			24 + 112,
			60,
			16,
			108,
			0
		);
		drawFrame(
			graphics,
			24,
			60,
			118,
			108,
			0
		);
		// scroll marker: page n puts it at y = 64 + 16 * n, so pages 0..6 fit inside the 60..168
		// bar.
		graphics.setClip(
			110 + 33,
			64 + (16 * languageIndex),
			4,
			4
		);
		graphics.drawImage(
			spriteSheet,
			26,
			64 + (16 * languageIndex) - 84,
			20
		);

		if (languageIndex == 0) {
			drawEncodedText(
				graphics,
				itemTable[0],
				(
					176 - measureEncoded(itemTable[0])
				) >> 1,
				45
			);
			drawEncodedText(
				graphics,
				itemTable[1],
				28,
				77
			);
			drawEncodedText(
				graphics,
				itemTable[2],
				138 - measureEncoded(itemTable[2]),
				77
			);
			drawEncodedText(
				graphics,
				itemTable[3],
				28,
				97
			);
			drawEncodedText(
				graphics,
				itemTable[4],
				138 - measureEncoded(itemTable[4]),
				97
			);
			drawEncodedText(
				graphics,
				itemTable[5],
				28,
				117
			);
			drawEncodedText(
				graphics,
				itemTable[6],
				138 - measureEncoded(itemTable[6]),
				117
			);
			drawEncodedText(
				graphics,
				itemTable[33],
				28,
				137
			);
			drawText(
				graphics,
				"9",
				138 - measureText("9"),
				137
			);
		} else if (languageIndex == 3) {
			drawEncodedText(
				graphics,
				itemTable[7],
				(
					176 - measureEncoded(itemTable[7])
				) >> 1,
				45
			);

			graphics.setClip(10 + 18, 64 + 21, 16, 16);
			graphics.drawImage(spriteSheet, -68, 5, 20);
			graphics.setClip(10 + 44, 64 + 21, 16, 16);
			graphics.drawImage(spriteSheet, -74, 64 + 5, 20);
			graphics.setClip(10 + 112, 64 + 21, 16, 16);
			graphics.drawImage(spriteSheet, -54, 64 + 5, 20);
			graphics.setClip(10 + 96, 64 + 21, 16, 16);
			graphics.drawImage(spriteSheet, -70, 48 + 5, 20);

			// the clip was last narrowed to a sprite rectangle, so it is opened to the full 176 x
			// 208 screen before drawing lines, or they would be cut off.
			graphics.setColor(0x000000);
			graphics.setClip(
				0,
				0,
				176,
				208
			);
			graphics.drawLine(36, 91 + 10, 36, 91 + 18);
			graphics.drawLine(62, 91 + 10, 62, 91 + 42);
			// this line's x follows the width of the literal "Zielart", not of the itemTable text
			// drawn here.
			graphics.drawLine(138 - measureText("Zielart") + 8, 91 + 10, 138 - measureText("Zielart") + 8, 91 + 18);

			drawEncodedText(
				graphics,
				itemTable[8],
				18 + 10,
				64 + 45
			);
			drawEncodedText(
				graphics,
				itemTable[9],
				44 + 10,
				64 + 69
			);
			drawEncodedText(
				graphics,
				itemTable[10],
				(
					138 - measureEncoded(itemTable[10])
				),
				64 + 45
			);
		} else if (languageIndex == 4) {
			drawEncodedText(
				graphics,
				itemTable[11],
				(
					176 - measureEncoded(itemTable[11])
				) >> 1,
				45
			);

			graphics.setClip(10 + 18, 64 + 18, 16, 16);
			graphics.drawImage(spriteSheet, -100, 64 + 2, 20);
			drawEncodedText(
				graphics,
				itemTable[12],
				138 - measureEncoded(itemTable[12]),
				64 + 18
			);
			graphics.setClip(10 + 18, 64 + 42, 16, 16);
			graphics.drawImage(spriteSheet, -148, 64 - 6, 20);
			drawEncodedText(
				graphics,
				itemTable[13],
				138 - measureEncoded(itemTable[13]),
				64 + 42
			);
			graphics.setClip(10 + 18, 64 + 66, 16, 16);
			graphics.drawImage(spriteSheet, -148, 64 + 2, 20);
			drawEncodedText(
				graphics,
				itemTable[14],
				138 - measureEncoded(itemTable[14]),
				64 + 66
			);
		} else if (languageIndex == 5) {
			drawEncodedText(
				graphics,
				itemTable[15],
				(
					176 - measureEncoded(itemTable[15])
				) >> 1,
				45
			);

			graphics.setClip(10 + 18, 64 + 18, 16, 16);
			graphics.drawImage(spriteSheet, -148, 64 + 2, 20);
			drawEncodedText(
				graphics,
				itemTable[16],
				(
					138 - measureEncoded(itemTable[16])
				),
				64 + 18
			);
			graphics.setClip(10 + 18, 64 + 42, 16, 16);
			graphics.drawImage(spriteSheet, -148, 10, 20);
			drawEncodedText(
				graphics,
				itemTable[17],
				(
					138 - measureEncoded(itemTable[17])
				),
				64 + 42
			);
			graphics.setClip(10 + 18, 64 + 66, 16, 16);
			graphics.drawImage(spriteSheet, -148, 64 + 2 - 16, 20);
			drawEncodedText(
				graphics,
				itemTable[18],
				(
					138 - measureEncoded(itemTable[18])
				),
				64 + 66
			);
		} else if (languageIndex == 6) {
			drawEncodedText(
				graphics,
				itemTable[19],
				(
					176 - measureEncoded(itemTable[19])
				) >> 1,
				45
			);

			// animTick >> 2 changes the frame every 4 ticks, cycling creature frames 0, 1, 2, 1.
			switch ((int)(animTick >> 2 & 7)) {
				case 0:
					carouselOffset = 0;
					break;

				case 1:
					carouselOffset = 1;
					break;

				case 2:
					carouselOffset = 2;
					break;

				case 3:
					carouselOffset = 1;
					break;

				case 4:
					carouselOffset = 0;
					break;

				case 5:
					carouselOffset = 1;
					break;

				case 6:
					carouselOffset = 2;
					break;

				case 7:
					carouselOffset = 1;
					break;
			}
			Creature.draw(graphics, 1, carouselOffset, 10 + 18, 61 + 10);
			drawEncodedText(
				graphics,
				itemTable[20],
				(
					138 - measureEncoded(itemTable[20])
				),
				61 + 10
			);
			Creature.draw(graphics, 2, carouselOffset, 10 + 18, 79 + 10);
			drawEncodedText(
				graphics,
				itemTable[21],
				(
					138 - measureEncoded(itemTable[21])
				),
				79 + 10
			);
			Creature.draw(graphics, 3, carouselOffset, 10 + 18, 97 + 10);
			drawEncodedText(
				graphics,
				itemTable[22],
				(
					138 - measureEncoded(itemTable[22])
				),
				97 + 10
			);
			Creature.draw(graphics, 4, carouselOffset, 10 + 18, 115 + 10);
			drawEncodedText(
				graphics,
				itemTable[23],
				(
					138 - measureEncoded(itemTable[23])
				),
				115 + 10
			);
			Creature.draw(graphics, 5, carouselOffset, 10 + 18, 133 + 10);
			drawEncodedText(
				graphics,
				itemTable[24],
				(
					138 - measureEncoded(itemTable[24])
				),
				133 + 10
			);

			// drawing this page sets fireRequested on every frame it is shown.
			fireRequested = true;
		} else if (languageIndex == 1) {
			drawEncodedText(
				graphics,
				itemTable[25],
				(
					176 - measureEncoded(itemTable[25])
				) >> 1,
				45
			);

			// three 32 px tiles at x = 35, 67 and 99.
			for (carouselOffset = 35; carouselOffset < 120; carouselOffset += 32) {
				graphics.setClip(carouselOffset, 85, 32, 16);
				graphics.drawImage(
					spriteSheet,
					carouselOffset - 96,
					-11,
					20
				);
			}

			graphics.setClip(10 + 25, 64 + 21, 16, 16);
			graphics.drawImage(spriteSheet, -45, 5, 20);
			graphics.setClip(10 + 57, 64 + 21, 16, 16);
			graphics.drawImage(spriteSheet, -45, 5, 20);
			graphics.setClip(10 + 89, 64 + 21, 16, 16);
			graphics.drawImage(spriteSheet, 23, 56, 20);

			graphics.setClip(54, 86, 9, 13);
			graphics.drawImage(
				spriteSheet,
				-26,
				-10,
				20
			);
			graphics.setClip(86, 86, 9, 13);
			graphics.drawImage(
				spriteSheet,
				6,
				-10,
				20
			);
			graphics.setClip(118, 86, 8, 13);
			graphics.drawImage(
				spriteSheet,
				38,
				-10,
				20
			);
			graphics.setClip(126, 86, 5, 13);
			graphics.drawImage(
				spriteSheet,
				45,
				-10,
				20
			);

			graphics.setColor(0x000000);
			graphics.setClip(
				0,
				0,
				176,
				208
			);
			graphics.drawLine(43, 101, 43, 109);
			graphics.drawLine(75, 101, 75, 133);
			graphics.drawLine(107, 101, 107, 133);

			drawEncodedText(
				graphics,
				itemTable[26],
				35,
				64 + 45
			);
			drawEncodedText(
				graphics,
				itemTable[27],
				67,
				64 + 69
			);
			drawEncodedText(
				graphics,
				itemTable[28],
				(
					138 - measureEncoded(itemTable[28])
				),
				64 + 69
			);
		} else if (languageIndex == 2) {
			drawEncodedText(
				graphics,
				itemTable[29],
				(
					176 - measureEncoded(itemTable[29])
				) >> 1,
				45
			);

			graphics.setClip(10 + 46, 64 + 40, 15, 15);
			graphics.drawImage(spriteSheet, -120, 64 + 40, 20);

			graphics.setClip(10 + 66, 65 + 40, 8, 13);
			graphics.drawImage(spriteSheet, -4, 9, 20);
			graphics.setClip(10 + 74, 65 + 40, 6, 13);
			graphics.drawImage(spriteSheet, 3, 9, 20);
			graphics.setClip(10 + 80, 65 + 40, 6, 13);
			graphics.drawImage(spriteSheet, 9, 9, 20);
			graphics.setClip(10 + 86, 65 + 40, 6, 13);
			graphics.drawImage(spriteSheet, 15, 9, 20);
			graphics.setClip(10 + 92, 65 + 40, 8, 13);
			graphics.drawImage(spriteSheet, 21, 9, 20);

			graphics.setClip(10 + 46, 81 + 40, 16, 15);
			graphics.drawImage(spriteSheet, -88, 64 + 41 - 80, 20);

			drawText(
				graphics,
				"1-11 (5)",
				76,
				81 + 42
			);

			graphics.setColor(0x000000);
			graphics.setClip(
				0,
				0,
				176,
				208
			);
			graphics.drawLine(88, 51 + 42, 88, 62 + 42);
			graphics.drawLine(88, 94 + 42, 88, 104 + 42);

			drawEncodedText(
				graphics,
				itemTable[30],
				(
					(
						176 - measureEncoded(itemTable[30])
					) >> 1
				) - 3,
				64
			);
			drawEncodedText(
				graphics,
				itemTable[31],
				(
					(
						176 - measureEncoded(itemTable[31])
					) >> 1
				) - 3,
				80
			);
			drawEncodedText(
				graphics,
				itemTable[32],
				(
					(
						176 - measureEncoded(itemTable[32])
					) >> 1
				) - 3,
				147
			);
		}
	}
}
