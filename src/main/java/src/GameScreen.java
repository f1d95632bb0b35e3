/*
 * Draws the game's menu screens onto a 128x160 canvas. paintScreen restores the full clip and the
 * background, draws the level markers of the map, then branches on screenMode: -1 map header, 0
 * selection wheel, 1 save slots, 2 name entry, 3 goals or highscores, 4 wait screen, 5 difficulty,
 * 6 help via drawHelpPage, 7 two-choice question. Any overlay is drawn last. All state is static
 * and shared: animTick drives blinking and marker animation, pageIndex, buttonIndex, slotIndex and
 * charCursor pick the highlighted item, and drawX/drawY are scratch coordinates reused by both
 * drawing methods. Sprites are cut from spriteSheet by clipping a target rectangle and drawing the
 * whole sheet shifted so the wanted cell lands inside it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * As a GameCanvas, getGraphics gives a Graphics for the canvas's off-screen buffer, so what
 * paintScreen draws appears only once the buffer is flushed.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    // --- Static fields --------------------------------------------------
    private static byte[][] progressData = (byte[][])null;
    /**
     * Read by the help page with animated tiles: bits 2..4 select one of eight phases, so the
     * phase changes every four counts.
     */
    public static long frameCounter = 0L;
    public static boolean gameActive = false;
    /**
     * Highlighted bottom button of the save slot menu: 0 is Ok, 1 is New and 2 is the third
     * button; the highlighted one blinks.
     */
    private static byte buttonIndex = 0;
    /**
     * Animation step shared by all screens: values 0..7 pick the selected map marker's bounce
     * offset, and whenever its low two bits are 0 the highlighted menu item is not drawn, so it
     * blinks off one tick in four.
     */
    private static short animTick = 0;
    /**
     * Names for save slot rows 0..2; a zero-length entry marks an empty slot, which shows
     * placeholder text instead.
     */
    private static byte[][] slotNames = (byte[][])null;
    /**
     * Taken once in the field initializer, so every draw goes through this one Graphics and its
     * clip and colour carry over between calls, which is why each sprite sets its own clip first.
     */
    private final Graphics screenGraphics = getGraphics();
    /**
     * Set to true each time the help page with animated tiles is drawn.
     */
    public static boolean helpTilesShown = false;
    /**
     * Drawn at the top-left as the first step of each paint, covering the previous frame.
     */
    private static Image backgroundImage = null;
    /**
     * One sheet holding all sprites and glyphs; each sprite drawn here is a clipped window onto
     * it.
     */
    public static Image spriteSheet = null;
    /**
     * Highlighted cell of the name entry screen: 0..58 are glyphs, 59 the icon button and 60 and
     * 61 the two text buttons after it.
     */
    private static int charCursor = 0;
    /**
     * 0-based index into levelPositions, shown to the user as selectedLevel + 1; it also selects
     * the four goals and the progress bytes used on the goals page.
     */
    private static byte selectedLevel = 0;
    /**
     * Scratch coordinate and loop counter shared by paintScreen and drawHelpPage; each draw step
     * overwrites it.
     */
    private static int drawX = 0;
    /**
     * Scratch coordinate like drawX; while a highscore row is drawn it holds the decoded score.
     */
    private static int drawY = 0;
    /**
     * Highlighted save slot row 0..3, where row 3 is the fixed entry drawn from menuTexts[3].
     */
    private static byte slotIndex = 0;
    /**
     * Selects what paintScreen draws after the map markers; in mode -1 the unselected markers also
     * animate.
     */
    private static byte screenMode = 0;
    /**
     * Meaning depends on screenMode: label of the selection wheel, goals (0) or highscores (other)
     * page, help page 0..6, or which of the two answers is highlighted.
     */
    private static byte pageIndex = 0;
    /**
     * Language of the New button, 0..4; any other value draws no text there.
     */
    private static byte language = 0;

    // x/y offset pairs of the twelve positions on the selection wheel
    private static final int[] wheelOffsets = new int[]{-12, -12, -28, -12, -44, -12, -60, -12, -76, -12, -92, -12, 86, -12, 68, -12, 52, -12, 36, -12, 20, -12, 4, -12};
    /**
     * Reference point of the selection wheel; each position adds one x/y pair from wheelOffsets.
     */
    private static int wheelX = 64;
    /**
     * Also passed to drawWaitScreen in mode 4.
     */
    private static int wheelY = 80;
    /**
     * Wheel position of the first icon; the others follow on every second position, and indexing
     * modulo the table makes values of 12 and above wrap.
     */
    public static byte wheelRotation = 0;
    private static byte previousMode = -1;
    /**
     * Heading centred above the name entry grid.
     */
    private static byte[] entryTitle = null;
    /**
     * One label per goal id 0..6, indexed by the ids stored in levelGoals.
     */
    private static byte[][] goalLabels = new byte[7][0];
    /**
     * texts[4] and texts[5] are the two answers of the question screen.
     */
    private static byte[][] texts = new byte[44][0];
    /**
     * Six labels for the selection wheel, indexed by pageIndex.
     */
    private static byte[][] wheelLabels = new byte[6][0];
    /**
     * Shared menu strings: soft keys (0, 1), save menu heading (2), empty placeholder (8) used for
     * both empty slots and empty highscore places, difficulty names (9 to 11) and the question
     * (12).
     */
    private static byte[][] menuTexts = new byte[13][0];
    /**
     * Strings of the seven help pages; each page uses its own range of indices in drawHelpPage.
     */
    private static byte[][] helpTexts = new byte[34][0];
    /**
     * Any value of 0 or more makes paintScreen draw the overlay on top of the current screen.
     */
    private static byte overlayIndex = -1;

    // level number and its x/y position on the level map
    private static short[][] levelPositions = new short[][]{{0, 113, 62}, {1, 89, 76}, {2, 103, 90}, {3, 117, 100}, {4, 100, 114}, {5, 78, 103}, {6, 34, 66}, {7, 43, 43}, {8, 59, 34}, {9, 20, 20}, {10, 8, 49}, {11, 10, 88}};

    /**
     * Row pairs: highscores[2i] is the name for place i+1 and highscores[2i+1] its score as two
     * big-endian bytes; six places are shown.
     */
    private static byte[][] highscores = (byte[][])null;
    /**
     * When set, the map header puts "(C)" before the level number.
     */
    private static boolean levelTagged = false;
    /**
     * Shows every level marker regardless of progress.
     */
    private static boolean allLevelsShown = false;
    /**
     * Glyph counter of the name entry grid, capped at 59.
     */
    private static int charIndex = 0;

    // --- Screen rendering ----------------------------------------------
    private final void paintScreen() {
        // The full clip must be restored first, since sprite draws from the previous paint leave a
        // small clip that would hide most of the background.
        this.screenGraphics.setClip(0, 0, 128, 160);
        // Anchor 20 is TOP|LEFT, so the image's top-left corner lands at the given point; every
        // image here uses this anchor.
        this.screenGraphics.drawImage(backgroundImage, 0, 0, 20);

        // level markers on the map
        for (drawX = levelPositions.length - 1; drawX != -1; --drawX) {
            // Levels are visited from 11 down to 0. A level is drawn when all are shown or its
            // first progress byte, progressData[1][level*2], is nonzero; the null test lets the
            // map draw before progress exists, showing no markers unless allLevelsShown.
            if (allLevelsShown || progressData != null && progressData[1][drawX << 1] != 0) {
                // The selected level gets an 8x16 bouncing marker, the others a 3x12 piece plus a
                // 12x8 piece.
                if (selectedLevel == drawX) {
                    // Ticks 0..7 map to offsets 0, 8, 16, 8, 0, 8, 16, 8, cycling three sprite
                    // frames back and forth; for any other tick drawY keeps the value it last
                    // held.
                    switch (animTick) {
                        case 0:
                            drawY = 0;
                            break;
                        case 1:
                            drawY = 8;
                            break;
                        case 2:
                            drawY = 16;
                            break;
                        case 3:
                            drawY = 8;
                            break;
                        case 4:
                            drawY = 0;
                            break;
                        case 5:
                            drawY = 8;
                            break;
                        case 6:
                            drawY = 16;
                            break;
                        case 7:
                            drawY = 8;
                            break;
                        default:
                            break;
                    }

                    // Sheet coordinates equal clip origin minus draw origin, so the cell starts at
                    // sheet column 24 + drawY, row 81; e.g. animTick 2 gives drawY 16 and column
                    // 40.
                    this.screenGraphics.setClip(levelPositions[drawX][1] - 3, levelPositions[drawX][2] - 14, 8, 16);
                    this.screenGraphics.drawImage(spriteSheet, levelPositions[drawX][1] - 3 - 24 - drawY, levelPositions[drawX][2] - 14 - 81, 20);
                } else {
                    // A 3x12 piece cut from sheet column 89, just left of the level's x.
                    this.screenGraphics.setClip(levelPositions[drawX][1] - 1, levelPositions[drawX][2] - 12, 3, 12);
                    this.screenGraphics.drawImage(spriteSheet, levelPositions[drawX][1] - 1 - 89, levelPositions[drawX][2] - 11 - 96, 20);
                    this.screenGraphics.setClip(levelPositions[drawX][1] + 1, levelPositions[drawX][2] - 11, 12, 8);
                    // On the map the piece cycles four frames 12 px apart, offset by the level so
                    // neighbours are out of step: animTick 1 at level 2 gives (1+2)&3 = 3, sheet
                    // column 24+36 = 60. On other screens it stays on column 24.
                    this.screenGraphics.drawImage(spriteSheet, levelPositions[drawX][1] + 1 - 24 - (screenMode != -1 ? 0 : (animTick + drawX & 3) * 12), levelPositions[drawX][2] - 11 - 72, 20);
                }
            }
        }

        if (screenMode == -1) {
            // level map with header and soft keys
            drawFrame(this.screenGraphics, 32, 0, 64, 24, 0);
            // Centred as (128 - width) >> 1, since subtraction binds tighter than the shift; a 50
            // px string starts at x 39.
            drawString(this.screenGraphics, (levelTagged ? "(C)" : "") + "Level " + (selectedLevel + 1), 128 - stringWidth((levelTagged ? "(C)" : "") + "Level " + (selectedLevel + 1)) >> 1, 5);
            drawFrame(this.screenGraphics, 0, 138, 54, 22, 0);
            drawFrame(this.screenGraphics, 74, 138, 54, 22, 0);
            // menuTexts[0] sits in the right soft key frame, menuTexts[1] in the left one.
            drawText(this.screenGraphics, menuTexts[0], 82, 142);
            drawText(this.screenGraphics, menuTexts[1], 8, 142);
        } else if (screenMode == 0) {
            // selection wheel
            drawFrame(this.screenGraphics, wheelX + wheelOffsets[0] - 4, wheelY + wheelOffsets[1] - 4, 32, 32, 0);
            // Position p uses entries 2p and 2p+1 of wheelOffsets, taken modulo 24; icons go on
            // positions rotation, rotation+2, ..., rotation+10. With wheelRotation 1 the first
            // icon uses pair (-28, -12) and lands at (36, 68), while the frame drawn just before
            // always surrounds position 0, at (48, 64).
            drawIcon(this.screenGraphics, wheelX + wheelOffsets[(wheelRotation << 1) % 24], wheelY + wheelOffsets[((wheelRotation << 1) + 1) % 24], 9, -1);
            drawIcon(this.screenGraphics, wheelX + wheelOffsets[(wheelRotation + 2 << 1) % 24], wheelY + wheelOffsets[((wheelRotation + 2 << 1) + 1) % 24], 10, -1);
            drawIcon(this.screenGraphics, wheelX + wheelOffsets[(wheelRotation + 4 << 1) % 24], wheelY + wheelOffsets[((wheelRotation + 4 << 1) + 1) % 24], 3, -1);
            drawIcon(this.screenGraphics, wheelX + wheelOffsets[(wheelRotation + 6 << 1) % 24], wheelY + wheelOffsets[((wheelRotation + 6 << 1) + 1) % 24], 6, -1);
            drawIcon(this.screenGraphics, wheelX + wheelOffsets[(wheelRotation + 8 << 1) % 24], wheelY + wheelOffsets[((wheelRotation + 8 << 1) + 1) % 24], 1, -1);
            // Only this last icon passes a fourth argument other than -1, namely 6 plus the
            // current difficulty.
            drawIcon(this.screenGraphics, wheelX + wheelOffsets[(wheelRotation + 10 << 1) % 24], wheelY + wheelOffsets[((wheelRotation + 10 << 1) + 1) % 24], 11, 6 + GameState.difficulty);
            drawFrame(this.screenGraphics, 0, 136, 128, 24, 0);
            drawText(this.screenGraphics, wheelLabels[pageIndex], 128 - textWidth(wheelLabels[pageIndex]) >> 1, 140);
        } else if (screenMode == 1) {
            // save slot menu
            drawFrame(this.screenGraphics, 0, 30, 128, 22, 0);
            drawFrame(this.screenGraphics, 0, 48, 128, 64, 0);
            drawFrame(this.screenGraphics, 0, 108, 128, 22, 0);
            drawText(this.screenGraphics, menuTexts[2], 24, 35);
            // The selected button is skipped whenever animTick's low two bits are zero, so it
            // blinks; the same test marks every highlighted item below.
            if (buttonIndex != 0 || (animTick & 3) != 0) {
                drawString(this.screenGraphics, "Ok", 14, 113);
            }

            if (buttonIndex != 1 || (animTick & 3) != 0) {
                if (language == 0) {
                    // (96 - width) >> 1 centres the word on x 48, between the Ok button at 14 and
                    // the third button at 74.
                    drawString(this.screenGraphics, "Neu", 96 - stringWidth("Neu") >> 1, 113);
                } else if (language == 1) {
                    drawString(this.screenGraphics, "New", 96 - stringWidth("New") >> 1, 113);
                } else if (language == 2) {
                    drawString(this.screenGraphics, "Nuovo", 96 - stringWidth("Nuovo") >> 1, 113);
                } else if (language == 3) {
                    drawString(this.screenGraphics, "Nuevo", 96 - stringWidth("Nuevo") >> 1, 113);
                } else if (language == 4) {
                    drawString(this.screenGraphics, "Nouvel", 96 - stringWidth("Nouvel") >> 1, 113);
                }
            }

            if (buttonIndex != 2 || (animTick & 3) != 0) {
                drawText(this.screenGraphics, menuTexts[5], 74, 113);
            }

            // Four rows 14 px apart from y 52; row 3 is a fixed entry, rows 0..2 show number and
            // name.
            for (drawX = 0; drawX < 4; ++drawX) {
                if (slotIndex != drawX || (animTick & 3) != 0) {
                    if (drawX == 3) {
                        drawText(this.screenGraphics, menuTexts[3], 11, 52 + drawX * 14);
                    } else if (slotNames[drawX].length == 0) {
                        drawString(this.screenGraphics, (drawX + 1) + ".", 11, 52 + drawX * 14);
                        drawText(this.screenGraphics, menuTexts[8], 23, 52 + drawX * 14);
                    } else {
                        drawString(this.screenGraphics, (drawX + 1) + ".", 11, 52 + drawX * 14);
                        drawText(this.screenGraphics, slotNames[drawX], 23, 52 + drawX * 14);
                    }
                }
            }
        } else if (screenMode == 2) {
            // name entry: character grid followed by three extra buttons
            drawFrame(this.screenGraphics, -3, 72, 134, 78, 0);
            drawFrame(this.screenGraphics, -3, 10, 134, 22, 0);

            charIndex = 0;
            // Rows at y 76, 90, 104, 118 and 132 and columns at x 1, 10, ..., 118 give 14 cells
            // per row; the cap of 59 glyphs fills four rows (56) and three cells of the fifth.
            for (drawY = 76; drawY < 146; drawY += 14) {
                for (drawX = 1; drawX < 127 && charIndex < 59; drawX += 9) {
                    if (charIndex != charCursor || (animTick & 3) != 0) {
                        // Each glyph is a packed int: low 4 bits are its width, bits 8..15 its
                        // sheet x, and any of bits 4..7 picks the second glyph row (sheet y 126
                        // instead of 112). The clip is the glyph width centred on the cell centre
                        // x + 4; width 6 in the cell at x 10 starts at 11.
                        this.screenGraphics.setClip(drawX + 4 - ((glyphs[charIndex] & 0xf) >> 1), drawY, glyphs[charIndex] & 0xf, 14);
                        this.screenGraphics.drawImage(spriteSheet, drawX + 4 - ((glyphs[charIndex] & 0xf) >> 1) - ((glyphs[charIndex] & 0xff00) >> 8), drawY - (((glyphs[charIndex] & 0xf0) != 0 ? 14 : 0) + 112), 20);
                    }

                    ++charIndex;
                }
            }

            // After the loops drawX is just past the last glyph (28 with 59 glyphs) and drawY one
            // row below the grid; when the last row holds glyphs, step back into it with a 2 px
            // gap, putting the icon button at (30, 132).
            if (drawX > 1) {
                drawY -= 14;
                drawX += 2;
            }

            // Cursor values 59, 60 and 61 address the buttons after the glyphs in drawing order;
            // 59 is a 10x8 icon from sheet (64, 104).
            if (59 != charCursor || (animTick & 3) != 0) {
                this.screenGraphics.setClip(drawX, drawY + 2, 10, 8);
                this.screenGraphics.drawImage(spriteSheet, drawX - 64, drawY + 2 - 104, 20);
            }

            // The text buttons follow at fixed steps: 14 px after the icon, then 15 px after the
            // first text button.
            drawX += 14;
            if (60 != charCursor || (animTick & 3) != 0) {
                drawText(this.screenGraphics, menuTexts[4], drawX, drawY + 1);
            }

            drawX += 15;
            if (61 != charCursor || (animTick & 3) != 0) {
                drawText(this.screenGraphics, menuTexts[5], drawX, drawY + 1);
            }

            drawY = 14;
            // drawX and drawY are reused to centre the title on the 128 px width at y 14.
            drawX = 128 - textWidth(entryTitle) >> 1;
            drawText(this.screenGraphics, entryTitle, drawX, drawY);
        } else if (screenMode == 3) {
            // level goals or highscore list
            drawFrame(this.screenGraphics, 0, 16, 128, 24, 0);
            drawFrame(this.screenGraphics, 0, 36, 128, 108, 0);
            if (pageIndex == 0) {
                // goals of the selected level, reached ones get a mark
                drawText(this.screenGraphics, menuTexts[6], 6, 21);
                // The level number is right-aligned to x 122.
                drawString(this.screenGraphics, "" + (selectedLevel + 1), 122 - stringWidth("" + (selectedLevel + 1)), 21);

                // Goal rows are 25 px apart: frames at y 11 + (60 + 50i) / 2 = 41, 66, 91, 116,
                // labels 5 px lower.
                for (drawX = 0; drawX < 4; ++drawX) {
                    drawFrame(this.screenGraphics, 5, 11 + (60 + 50 * drawX >> 1), 24, 24, -1);
                    // Each level owns four consecutive goal ids in levelGoals starting at
                    // selectedLevel * 4; the id picks the label and, below, the icon.
                    drawText(this.screenGraphics, goalLabels[levelGoals[(selectedLevel << 2) + drawX]], 39, 11 + (70 + 50 * drawX >> 1));
                    // Bit i of progressData[1][level*2 + 1] marks goal i as reached, and only then
                    // its icon fills the frame; e.g. byte 5 (binary 0101) marks goals 0 and 2.
                    // This page reads progressData without a null test, so it must be loaded.
                    if ((progressData[1][(selectedLevel << 1) + 1] >> drawX & 1) != 0) {
                        // Goal ids 0..6 each have their own sprite cell.
                        switch (levelGoals[(selectedLevel << 2) + drawX]) {
                            case 0:
                                this.screenGraphics.setClip(9, 10 + (70 + 50 * drawX >> 1), 16, 16);
                                this.screenGraphics.drawImage(spriteSheet, -67, 10 + (70 + 50 * drawX >> 1) - 29, 20);
                                break;
                            case 1:
                                this.screenGraphics.setClip(9, 10 + (70 + 50 * drawX >> 1), 15, 15);
                                this.screenGraphics.drawImage(spriteSheet, -167, 10 + (70 + 50 * drawX >> 1), 20);
                                break;
                            case 2:
                                this.screenGraphics.setClip(11, 10 + (72 + 50 * drawX >> 1), 12, 12);
                                this.screenGraphics.drawImage(spriteSheet, 11, 10 + (72 + 50 * drawX >> 1) - 96, 20);
                                break;
                            case 3:
                                this.screenGraphics.setClip(9, 10 + (70 + 50 * drawX >> 1), 16, 16);
                                this.screenGraphics.drawImage(spriteSheet, -39, 10 + (70 + 50 * drawX >> 1) - 80, 20);
                                break;
                            case 4:
                                this.screenGraphics.setClip(9, 10 + (70 + 50 * drawX >> 1), 16, 16);
                                this.screenGraphics.drawImage(spriteSheet, -71, 10 + (70 + 50 * drawX >> 1) - 80, 20);
                                break;
                            case 5:
                                this.screenGraphics.setClip(9, 10 + (70 + 50 * drawX >> 1), 16, 16);
                                this.screenGraphics.drawImage(spriteSheet, -55, 10 + (70 + 50 * drawX >> 1) - 80, 20);
                                break;
                            case 6:
                                this.screenGraphics.setClip(9, 10 + (70 + 50 * drawX >> 1), 16, 16);
                                this.screenGraphics.drawImage(spriteSheet, -87, 10 + (70 + 50 * drawX >> 1) - 80, 20);
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else {
                // highscore list: name row followed by a two-byte score row
                drawText(this.screenGraphics, menuTexts[7], 128 - stringWidth("Highscore") >> 1, 21);

                // Six places, 16 px apart from y 42.
                for (drawX = 0; drawX < 6; ++drawX) {
                    drawString(this.screenGraphics, (drawX + 1) + ".", 9, 10 + (64 + 32 * drawX >> 1));
                    // A zero second score byte marks an empty place, which shows the placeholder
                    // instead.
                    if (highscores[(drawX << 1) + 1][1] != 0) {
                        // The two bytes form an unsigned big-endian score; bytes 0x01 and 0x96
                        // give 256 + 150 = 406. Without the masks the second byte would
                        // sign-extend and OR over the high byte, giving -106.
                        drawY = (highscores[(drawX << 1) + 1][0] & 0xff) << 8 | highscores[(drawX << 1) + 1][1] & 0xff;
                        drawText(this.screenGraphics, highscores[drawX << 1], 19, 10 + (64 + 32 * drawX >> 1));
                        // The score is right-aligned to x 119.
                        drawString(this.screenGraphics, "" + drawY, 119 - stringWidth("" + drawY), 10 + (64 + 32 * drawX >> 1));
                    } else {
                        drawText(this.screenGraphics, menuTexts[8], 19, 10 + (64 + 32 * drawX >> 1));
                    }
                }
            }
        } else if (screenMode == 4) {
            drawWaitScreen(this.screenGraphics, wheelY);
        } else if (screenMode == 5) {
            // difficulty choice
            drawY = 52;
            drawFrame(this.screenGraphics, 40, drawY, 48, 56, 0);
            drawY += 4;
            // Three options 16 px apart at y 56, 72 and 88, each centred; the one equal to
            // GameState.difficulty blinks.
            if (GameState.difficulty != 0 || (animTick & 3) != 0) {
                drawText(this.screenGraphics, menuTexts[9], 128 - textWidth(menuTexts[9]) >> 1, drawY);
            }

            drawY += 16;
            if (GameState.difficulty != 1 || (animTick & 3) != 0) {
                drawText(this.screenGraphics, menuTexts[10], 128 - textWidth(menuTexts[10]) >> 1, drawY);
            }

            drawY += 16;
            if (GameState.difficulty != 2 || (animTick & 3) != 0) {
                drawText(this.screenGraphics, menuTexts[11], 128 - textWidth(menuTexts[11]) >> 1, drawY);
            }
        } else if (screenMode == 6) {
            // help pages
            drawHelpPage(this.screenGraphics);
        } else if (screenMode == 7) {
            // two-choice question
            drawFrame(this.screenGraphics, 0, 61, 128, 38, 0);
            drawText(this.screenGraphics, menuTexts[12], 128 - textWidth(menuTexts[12]) >> 1, 68);
            // Answer 0 is centred in the left half with (64 - width) >> 1 and answer 1 around x 96
            // with (192 - width) >> 1; pageIndex selects the blinking one.
            if (pageIndex != 0 || (animTick & 3) != 0) {
                drawText(this.screenGraphics, texts[4], 64 - textWidth(texts[4]) >> 1, 82);
            }

            if (pageIndex != 1 || (animTick & 3) != 0) {
                drawText(this.screenGraphics, texts[5], 192 - textWidth(texts[5]) >> 1, 82);
            }
        }

        // Drawn last so the overlay covers the screen beneath it.
        if (overlayIndex > -1) {
            drawOverlay(this.screenGraphics);
        }

    }

    /**
     * Draws help page pageIndex 0..6 in a header, a body frame and a scroll bar; other values draw
     * only the frames and the marker. Titles are centred in the header, and body text is placed at
     * x 4 or right-aligned to x 114, left of the scroll bar.
     */
    private static final void drawHelpPage(Graphics graphics) {
        drawFrame(graphics, 0, 16, 128, 24, 0);
        drawFrame(graphics, 112, 36, 16, 108, 0);
        drawFrame(graphics, 0, 36, 118, 108, 0);
        // page position marker on the scroll bar
        graphics.setClip(119, 14 + 16 * pageIndex + 26, 4, 4);
        graphics.drawImage(spriteSheet, 2, 14 + 16 * pageIndex + 26 - 84, 20);
        if (pageIndex == 0) {
            drawText(graphics, helpTexts[0], 128 - textWidth(helpTexts[0]) >> 1, 21);
            drawText(graphics, helpTexts[1], 4, 53);
            drawText(graphics, helpTexts[2], 114 - textWidth(helpTexts[2]), 53);
            drawText(graphics, helpTexts[3], 4, 73);
            drawText(graphics, helpTexts[4], 114 - textWidth(helpTexts[4]), 73);
            drawText(graphics, helpTexts[5], 4, 93);
            drawText(graphics, helpTexts[6], 114 - textWidth(helpTexts[6]), 93);
            // The last row pairs helpTexts[33] with the fixed label "9".
            drawText(graphics, helpTexts[33], 4, 113);
            drawString(graphics, "9", 114 - stringWidth("9"), 113);
        } else if (pageIndex == 3) {
            drawText(graphics, helpTexts[7], 128 - textWidth(helpTexts[7]) >> 1, 21);
            graphics.setClip(4, 61, 16, 16);
            graphics.drawImage(spriteSheet, -92, -19, 20);
            graphics.setClip(30, 61, 16, 16);
            graphics.drawImage(spriteSheet, -98, 45, 20);
            graphics.setClip(98, 61, 16, 16);
            graphics.drawImage(spriteSheet, -78, 45, 20);
            graphics.setClip(82, 61, 16, 16);
            graphics.drawImage(spriteSheet, -94, 29, 20);
            // Lines need black and the full clip again, since the last sprite left a 16x16 clip
            // that would hide them.
            graphics.setColor(0);
            graphics.setClip(0, 0, 128, 160);
            graphics.drawLine(12, 77, 12, 85);
            graphics.drawLine(38, 77, 38, 109);
            // This line's x is 8 px inside where the literal "Zielart" would start if
            // right-aligned to x 114.
            graphics.drawLine(114 - stringWidth("Zielart") + 8, 77, 114 - stringWidth("Zielart") + 8, 85);
            drawText(graphics, helpTexts[8], 4, 85);
            drawText(graphics, helpTexts[9], 30, 109);
            drawText(graphics, helpTexts[10], 114 - textWidth(helpTexts[10]), 85);
        } else if (pageIndex == 4) {
            drawText(graphics, helpTexts[11], 128 - textWidth(helpTexts[11]) >> 1, 21);
            graphics.setClip(4, 58, 16, 16);
            graphics.drawImage(spriteSheet, -124, 42, 20);
            drawText(graphics, helpTexts[12], 114 - textWidth(helpTexts[12]), 58);
            graphics.setClip(4, 82, 16, 16);
            graphics.drawImage(spriteSheet, -172, 34, 20);
            drawText(graphics, helpTexts[13], 114 - textWidth(helpTexts[13]), 82);
            graphics.setClip(4, 106, 16, 16);
            graphics.drawImage(spriteSheet, -172, 42, 20);
            drawText(graphics, helpTexts[14], 114 - textWidth(helpTexts[14]), 106);
        } else if (pageIndex == 5) {
            drawText(graphics, helpTexts[15], 128 - textWidth(helpTexts[15]) >> 1, 21);
            graphics.setClip(4, 58, 16, 16);
            graphics.drawImage(spriteSheet, -172, 42, 20);
            drawText(graphics, helpTexts[16], 114 - textWidth(helpTexts[16]), 58);
            graphics.setClip(4, 82, 16, 16);
            graphics.drawImage(spriteSheet, -172, -14, 20);
            drawText(graphics, helpTexts[17], 114 - textWidth(helpTexts[17]), 82);
            graphics.setClip(4, 106, 16, 16);
            graphics.drawImage(spriteSheet, -172, 26, 20);
            drawText(graphics, helpTexts[18], 114 - textWidth(helpTexts[18]), 106);
        } else if (pageIndex == 6) {
            // animated tiles: frame follows the frame counter
            drawText(graphics, helpTexts[19], 128 - textWidth(helpTexts[19]) >> 1, 21);
            // Bits 2..4 of frameCounter give eight phases mapped to frames 0, 1, 2, 1, 0, 1, 2, 1,
            // so each frame lasts four counts; frameCounter 13 gives (13 >> 2) & 7 = 3, frame 1.
            switch ((int)(frameCounter >> 2 & 7L)) {
                case 0:
                    drawX = 0;
                    break;
                case 1:
                    drawX = 1;
                    break;
                case 2:
                    drawX = 2;
                    break;
                case 3:
                    drawX = 1;
                    break;
                case 4:
                    drawX = 0;
                    break;
                case 5:
                    drawX = 1;
                    break;
                case 6:
                    drawX = 2;
                    break;
                case 7:
                    drawX = 1;
                    break;
                default:
                    break;
            }

            // Tile kinds 1..5 share the same animation frame, 18 px apart from y 47, each beside
            // its right-aligned text.
            TileRenderer.drawTile(graphics, 1, drawX, 4, 47);
            drawText(graphics, helpTexts[20], 114 - textWidth(helpTexts[20]), 47);
            TileRenderer.drawTile(graphics, 2, drawX, 4, 65);
            drawText(graphics, helpTexts[21], 114 - textWidth(helpTexts[21]), 65);
            TileRenderer.drawTile(graphics, 3, drawX, 4, 83);
            drawText(graphics, helpTexts[22], 114 - textWidth(helpTexts[22]), 83);
            TileRenderer.drawTile(graphics, 4, drawX, 4, 101);
            drawText(graphics, helpTexts[23], 114 - textWidth(helpTexts[23]), 101);
            TileRenderer.drawTile(graphics, 5, drawX, 4, 119);
            drawText(graphics, helpTexts[24], 114 - textWidth(helpTexts[24]), 119);
            helpTilesShown = true;
        } else if (pageIndex == 1) {
            drawText(graphics, helpTexts[25], 128 - textWidth(helpTexts[25]) >> 1, 21);

            // The same 32x16 strip from sheet (96, 96) is drawn at x 11, 43 and 75; the sprites
            // after it are drawn on top.
            for (drawX = 11; drawX < 96; drawX += 32) {
                graphics.setClip(drawX, 61, 32, 16);
                graphics.drawImage(spriteSheet, drawX - 96, -35, 20);
            }

            graphics.setClip(11, 61, 16, 16);
            graphics.drawImage(spriteSheet, -69, -19, 20);
            graphics.setClip(43, 61, 16, 16);
            graphics.drawImage(spriteSheet, -69, -19, 20);
            graphics.setClip(75, 61, 16, 16);
            graphics.drawImage(spriteSheet, -1, 32, 20);
            graphics.setClip(30, 62, 9, 13);
            graphics.drawImage(spriteSheet, -50, -34, 20);
            graphics.setClip(62, 62, 9, 13);
            graphics.drawImage(spriteSheet, -18, -34, 20);
            graphics.setClip(94, 62, 8, 13);
            graphics.drawImage(spriteSheet, 14, -34, 20);
            graphics.setClip(102, 62, 5, 13);
            graphics.drawImage(spriteSheet, 21, -34, 20);
            graphics.setColor(0);
            graphics.setClip(0, 0, 128, 160);
            graphics.drawLine(19, 77, 19, 85);
            graphics.drawLine(51, 77, 51, 109);
            graphics.drawLine(83, 77, 83, 109);
            drawText(graphics, helpTexts[26], 11, 85);
            drawText(graphics, helpTexts[27], 43, 109);
            drawText(graphics, helpTexts[28], 114 - textWidth(helpTexts[28]), 109);
        } else if (pageIndex == 2) {
            drawText(graphics, helpTexts[29], 128 - textWidth(helpTexts[29]) >> 1, 21);
            graphics.setClip(32, 80, 15, 15);
            graphics.drawImage(spriteSheet, -144, 80, 20);
            graphics.setClip(52, 81, 8, 13);
            graphics.drawImage(spriteSheet, -28, -15, 20);
            graphics.setClip(60, 81, 6, 13);
            graphics.drawImage(spriteSheet, -21, -15, 20);
            graphics.setClip(66, 81, 6, 13);
            graphics.drawImage(spriteSheet, -15, -15, 20);
            graphics.setClip(72, 81, 6, 13);
            graphics.drawImage(spriteSheet, -9, -15, 20);
            graphics.setClip(78, 81, 8, 13);
            graphics.drawImage(spriteSheet, -3, -15, 20);
            graphics.setClip(32, 97, 16, 15);
            graphics.drawImage(spriteSheet, -112, 1, 20);
            drawString(graphics, "1-11 (5)", 52, 99);
            graphics.setColor(0);
            graphics.setClip(0, 0, 128, 160);
            graphics.drawLine(64, 69, 64, 80);
            graphics.drawLine(64, 112, 64, 122);
            // These texts are centred 3 px left of the screen centre, inside the body narrowed by
            // the scroll bar.
            drawText(graphics, helpTexts[30], (128 - textWidth(helpTexts[30]) >> 1) - 3, 40);
            drawText(graphics, helpTexts[31], (128 - textWidth(helpTexts[31]) >> 1) - 3, 56);
            drawText(graphics, helpTexts[32], (128 - textWidth(helpTexts[32]) >> 1) - 3, 123);
        }

    }

}
