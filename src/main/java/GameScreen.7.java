import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Game canvas that draws the playfield, the HUD strip and the menu overlays, and keeps data in
 * record stores. Nearly all state is static and shared, and render() reuses some of it as scratch
 * space.
 */
final class GameScreen extends GameCanvas implements Runnable {
    private static byte gameState = 9;
    private byte cornerInset = 0;
    private byte difficulty = 2;
    private static int cursorX = 0;
    private static int cursorY = 0;
    private boolean buildReady = false;
    private static Level[] actors = new Level[0];
    protected static byte castleLevel = 10;
    private static byte fadeStep = 0;
    protected static byte costPercent = 100;
    private static int loadProgress = 0;
    private static Sprite[] towers = null;
    private static Sprite[] enemies2 = null;
    private static short cooldown = 0;
    private static short cooldownMax = 255;
    private static String statusText = "";
    private static byte cursorTileX = 0;
    private static byte cursorTileY = 0;
    private final Graphics graphics = getGraphics();
    private static int cameraX = 0;
    private static int cameraY = 0;
    private static int index2 = 0;
    /**
     * This is 11 tiles * 16 + 32 = 208 px wide. viewHeight is 13 * 16 + 16 = 224 px. The
     * background is tiled 2x2 with these steps, so both sizes must stay at least the canvas size
     * for the four copies to cover it.
     */
    private static final short viewWidth = (short)(int)(Math.ceil(11.0D) * 16.0D + 32.0D);
    private static final short viewHeight = (short)(int)(Math.ceil(13.0D) * 16.0D + 16.0D);
    private static Image backgroundImage = null;
    private static Image hudImage = null;
    protected static Image spriteSheet = null;
    private static Image overlayImage = null;
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static int carouselOffset = 0;
    private static int colIndex = 0;
    private static byte listCursor = 0;
    private static byte[] buildableTypes = new byte[0];
    private static byte menuScreen = 0;
    private static byte languageIndex = 0;
    private static final byte[][] slotPatterns = {{48, 8, 2, 91}, {4, 5}, {4, 5}, {1, 9, 6, 53}, {32, 96, 16}, {4, 5}, {4, 5},
            {12, 12, 12, 12}, {0}, {82, 66, 80, 87}, {4, 5}};
    private static byte[] hitMask = null;
    private static byte divisor = 1;
    private static final int[] directionOffsets = {-16, -48, -1, -43, 11, -31, 16, -16, 11, -1, -1, 11, -16, 16, -31, 11, -43, -1,
            -48, -16, -43, -31, -31, -43};
    private static int carouselCenterX = 88;
    private static int menuTop = 104;
    private static byte pendingAction = -1;
    private static byte carouselPhase = 0;
    private static byte angle = 0;
    private static byte selectedTower = -1;
    private static byte focusLevel = -1;
    private static byte lastIndex = -1;
    private static byte lastItem = -1;
    private static int loadedFrame = 0;
    private static byte[] dataBuffer = null;
    private static byte[][] labels = new byte[44][0];
    private static byte[][] animData = new byte[13][0];
    private static byte[][] effectData = new byte[8][0];
    private static byte lastDir = -1;
    private static SpriteActor[] effects = null;
    /**
     * Draws back to front: background, then the world in camera space, then the HUD and overlays
     * in screen space. Each piece sets its own clip, so reordering steps changes what covers what.
     */
    private final void render() {
        final Graphics g = this.graphics;
        g.setClip(0, 0, 176, 208);
        // The +16 leaves the top 16 px free for the HUD bar. Anchor 20 is TOP|LEFT.
        g.drawImage(backgroundImage, offsetX, offsetY + 16, 20);
        g.drawImage(backgroundImage, offsetX + viewWidth, offsetY + 16, 20);
        g.drawImage(backgroundImage, offsetX, offsetY + viewHeight + 16, 20);
        g.drawImage(backgroundImage, offsetX + viewWidth, offsetY + viewHeight + 16, 20);
        // World coordinates are drawn through the camera and shifted below the HUD. The translate
        // at the end of the world pass must undo exactly this amount.
        g.translate(cameraX, cameraY + 16);
        if(cooldown > 0 && gameState == 0) {
            // Four 8x8 corners around the cursor tile (tile * 16 px). Each is pushed inward by
            // cooldown & 3, so the marker pulses through 0..3 px as cooldown counts.
            g.setClip((cursorTileX << 4) + (cooldown & 3), (cursorTileY << 4) + (cooldown & 3), 8, 8);
            g.drawImage(spriteSheet, (cursorTileX << 4) + (cooldown & 3) - 96, (cursorTileY << 4) + (cooldown & 3) - 80, 20);
            g.setClip((cursorTileX << 4) + 8 - (cooldown & 3), (cursorTileY << 4) + (cooldown & 3), 8, 8);
            g.drawImage(spriteSheet, (cursorTileX << 4) + 8 - (cooldown & 3) - 104, (cursorTileY << 4) + (cooldown & 3) - 80, 20);
            g.setClip((cursorTileX << 4) + 8 - (cooldown & 3), (cursorTileY << 4) + 8 - (cooldown & 3), 8, 8);
            g.drawImage(spriteSheet, (cursorTileX << 4) + 8 - (cooldown & 3) - 104, (cursorTileY << 4) + 8 - (cooldown & 3) - 88, 20);
            g.setClip((cursorTileX << 4) + (cooldown & 3), (cursorTileY << 4) + 8 - (cooldown & 3), 8, 8);
            g.drawImage(spriteSheet, (cursorTileX << 4) + (cooldown & 3) - 96, (cursorTileY << 4) + 8 - (cooldown & 3) - 88, 20);
        }
        if(menuScreen == 12) {
            // Menu screen 12 previews the chosen buildable type at the cursor. Otherwise a value
            // of -1 in lastIndex or lastItem means there is nothing to highlight.
            Sprite.frames[buildableTypes[languageIndex]][0].draw(g, cursorX, cursorY);
        } else if(lastIndex != -1) {
            towers[lastIndex].draw(g, -1, -1);
        } else if(lastItem != -1) {
            enemies2[lastItem].draw(g, -1, -1);
        }
        // The cursor is four 16x16 corner pieces moved inward by cornerInset. buildReady picks
        // sprites 32 px higher in the sheet.
        g.setClip(cursorX + cornerInset, cursorY + cornerInset, 16, 16);
        g.drawImage(spriteSheet, cursorX + cornerInset - 96, cursorY + cornerInset - (buildReady ? 32 : 0), 20);
        g.setClip(cursorX + 16 - cornerInset, cursorY + cornerInset, 16, 16);
        g.drawImage(spriteSheet, cursorX + 16 - cornerInset - 112, cursorY + cornerInset - (buildReady ? 32 : 0), 20);
        g.setClip(cursorX + 16 - cornerInset, cursorY + 16 - cornerInset, 16, 16);
        g.drawImage(spriteSheet, cursorX + 16 - cornerInset - 112, cursorY + 16 - cornerInset - 16 - (buildReady ? 32 : 0), 20);
        g.setClip(cursorX + cornerInset, cursorY + 16 - cornerInset, 16, 16);
        g.drawImage(spriteSheet, cursorX + cornerInset - 96, cursorY + 16 - cornerInset - 16 - (buildReady ? 32 : 0), 20);
        // walk the actors from last to first; stop once one lies below the visible area
        for(index2 = actors.length - 1; index2 != -1; --index2) {
            carouselOffset = actors[index2].getX();
            colIndex = actors[index2].getY();
            if(carouselOffset >= cameraX && colIndex >= cameraY) {
                if(carouselOffset < -cameraX + 176 && colIndex - 16 <= -cameraY + 208) {
                    actors[index2].draw(g);
                } else if(colIndex - 16 >= -cameraY + 208) {
                    break;
                }
            }
        }
        if(effects != null) {
            for(index2 = effects.length - 1; index2 != -1; --index2) {
                effects[index2].draw(g);
            }
        }
        // Back to screen space for the HUD.
        g.translate(-cameraX, -cameraY - 16);
        g.setClip(0, 0, 176, 16);
        g.drawImage(hudImage, 0, 0, 20);
        if(cooldown > 0 && gameState == 0) {
            g.setClip(1, 17, 15, 15);
            g.drawImage(spriteSheet, -175, 17, 20);
            // Changes every 4 cooldown steps and cycles through four one-pixel strokes.
            switch(cooldown >> 2 & 3) {
            case 0:
                g.setClip(3, 24, 6, 1);
                g.drawImage(spriteSheet, -78, -73, 20);
                break;

            case 1:
                g.setClip(8, 24, 1, 6);
                g.drawImage(spriteSheet, -73, -73, 20);
                break;

            case 2:
                g.setClip(8, 24, 6, 1);
                g.drawImage(spriteSheet, -73, -73, 20);
                break;

            case 3:
                g.setClip(8, 19, 1, 6);
                g.drawImage(spriteSheet, -73, -78, 20);
                break;
            }
            g.setClip(1, 34, 16, 15);
            g.drawImage(spriteSheet, -143, -62, 20);
            g.setClip(20, 36, 12, 14);
            drawText(g, statusText, 20, 36);
            g.setClip(20, 18, 8, 13);
            g.drawImage(spriteSheet, -60, -78, 20);
            g.setClip(28, 18, 6, 13);
            g.drawImage(spriteSheet, -53, -78, 20);
            g.setClip(34, 18, 6, 13);
            g.drawImage(spriteSheet, -47, -78, 20);
            g.setClip(40, 18, 6, 13);
            g.drawImage(spriteSheet, -41, -78, 20);
            g.setClip(46, 18, 8, 13);
            g.drawImage(spriteSheet, -35, -78, 20);
            // Scales cooldown to a 0..32 px bar, which needs cooldownMax to be non-zero. The loop
            // draws whole 8 px pieces, and the remainder is drawn below it. Example: cooldown 100,
            // max 255 gives 3200 / 255 = 12, so one 8 px piece plus a 4 px remainder.
            for(loadProgress = (cooldown << 5) / cooldownMax; loadProgress >= 8; loadProgress -= 8) {
                g.setClip(21 + loadProgress - 8, 19, 8, 11);
                g.drawImage(spriteSheet, -123 + loadProgress, -77, 20);
            }
            if(loadProgress > 0) {
                g.setClip(21, 19, loadProgress, 11);
                g.drawImage(spriteSheet, -115, -77, 20);
            }
            GameSettings.iconSheet.draw(g, 56, 16);
        }
        overlay:
        if(gameState == 2) {
            if(menuScreen == 12) {
                // While pendingAction is -1 the offset is 0. Otherwise it grows by 6 px per phase
                // step toward the chosen side, e.g. action 0, phase 2 gives 12 px.
                carouselOffset = (pendingAction + 1) * 6 * carouselPhase;
                drawFrame(g, carouselCenterX - 20, menuTop - 28, 40, 78, 0);
                // Index two places left of the selection, wrapping around. Example: length 5,
                // index 0 gives 3, index 1 gives 4. This and the +2 case below need at least two
                // buildable types to stay in range.
                colIndex = buildableTypes[languageIndex > 1?languageIndex - 2:buildableTypes.length - 2 + languageIndex];
                Sprite.frames[colIndex][0].drawAt(g, carouselOffset - 32, menuTop + 8);
                g.setClip(carouselOffset - 30 - 22, menuTop + 28, 16, 16);
                g.drawImage(spriteSheet, carouselOffset - 30 - 112, menuTop + 28 - 80, 20);
                // Prices are scaled by costPercent with integer division, so fractions are
                // dropped: cost 33 at 60% shows 19.
                drawText(g, "" + Sprite.frames[colIndex][0].cost * costPercent / 100, carouselOffset - 30 + 16, menuTop + 28);
                colIndex = buildableTypes[languageIndex != 0?languageIndex - 1:buildableTypes.length - 1];
                Sprite.frames[colIndex][0].drawAt(g, carouselOffset + carouselCenterX - 44 - 24, menuTop + 8);
                g.setClip(carouselOffset + carouselCenterX - 44 - 22, menuTop + 28, 16, 16);
                g.drawImage(spriteSheet, carouselOffset + carouselCenterX - 44 - 22 - 112, menuTop + 28 - 80, 20);
                drawText(g, "" + Sprite.frames[colIndex][0].cost * costPercent / 100, carouselOffset + carouselCenterX - 44 - 22 + 16, menuTop + 28);
                colIndex = buildableTypes[languageIndex];
                Sprite.frames[colIndex][0].drawAt(g, carouselOffset + carouselCenterX - 16, menuTop + 8);
                g.setClip(carouselOffset + carouselCenterX - 14, menuTop + 28, 16, 16);
                g.drawImage(spriteSheet, carouselOffset + carouselCenterX - 14 - 112, menuTop + 28 - 80, 20);
                drawText(g, "" + Sprite.frames[colIndex][0].cost * costPercent / 100, carouselOffset + carouselCenterX - 14 + 16, menuTop + 28);
                colIndex = buildableTypes[languageIndex < buildableTypes.length - 1?languageIndex + 1:0];
                Sprite.frames[colIndex][0].drawAt(g, carouselOffset + carouselCenterX + 44 - 8, menuTop + 8);
                g.setClip(carouselOffset + carouselCenterX + 44 - 6, menuTop + 28, 16, 16);
                g.drawImage(spriteSheet, carouselOffset + carouselCenterX + 44 - 6 - 112, menuTop + 28 - 80, 20);
                drawText(g, "" + Sprite.frames[colIndex][0].cost * costPercent / 100, carouselOffset + carouselCenterX + 44 - 6 + 16, menuTop + 28);
                colIndex = buildableTypes[languageIndex < buildableTypes.length - 2?languageIndex + 2:2 + languageIndex - buildableTypes.length];
                Sprite.frames[colIndex][0].drawAt(g, carouselOffset + 176, menuTop + 8);
                g.setClip(carouselOffset + 176 + 2, menuTop + 28, 16, 16);
                g.drawImage(spriteSheet, carouselOffset + 176 + 2 - 112, menuTop + 28 - 80, 20);
                drawText(g, "" + Sprite.frames[colIndex][0].cost * costPercent / 100, carouselOffset + 176 + 2 + 16, menuTop + 28);
                drawFrame(g, 6, 176, 164, 26, 0);
                Sprite.frames[buildableTypes[languageIndex]][0].drawDescription(g, 12, 181, 152);
            } else if(menuScreen == 9 && hitMask.length > 0) {
                drawFrame(g, 10, 65, 156, 78, 0);
                drawFrame(g, 10, 147, 156, 40, 0);
                g.setClip(15, 69, 146, 78);
                g.setColor(16721194);
                // The highlight row is 14 px high to match the row spacing of the list below.
                g.fillRect(15, 69 + (int)listCursor * 14, 146, 14);

                for(index2 = 0; index2 < hitMask.length; ++index2) {
                    drawEncodedText(g, Sprite.statusNames[hitMask[index2]], 15, 69 + index2 * 14);
                }

                // listCursor must stay below hitMask.length. The length check above keeps an empty
                // list from being read here.
                drawWrappedText(g, Sprite.descriptions[hitMask[listCursor]], 15, 151, 146, 32, 0);
            } else {
                if(menuScreen == 15) {
                    drawProgressBar(g, menuTop);
                    break overlay;
                }
                if(menuScreen == 14) {
                    drawSubScreen(g);
                    break overlay;
                }
                // Frames the slot at offset pair 0, widened by a 4 px border.
                drawFrame(g, carouselCenterX + directionOffsets[0] - 4, menuTop + directionOffsets[1] - 4, 32, 32, 0);

                for(index2 = 0; index2 < divisor; ++index2) {
                    // directionOffsets holds 12 (x, y) pairs around a circle. Slot i uses pair
                    // (angle + i * 12 / divisor) mod 12, and the shift turns the pair number into
                    // an array index, +1 for y. With divisor 4 the slots sit on pairs 0, 3, 6 and
                    // 9. Each pattern byte holds a tile column in the low nibble and a row in the
                    // high nibble, and the pattern must have at least divisor entries.
                    drawTile(g, carouselCenterX + directionOffsets[(angle + index2 * 12 / divisor << 1) % directionOffsets.length], menuTop + directionOffsets[((angle + index2 * 12 / divisor << 1) + 1) % directionOffsets.length], slotPatterns[menuScreen - 1][index2] & 15, slotPatterns[menuScreen - 1][index2] >> 4);
                    if(menuScreen == 8 && selectedTower != -1 && towers[selectedTower].upgrades[index2] != 0) {
                        carouselOffset = directionOffsets[(angle + index2 * 12 / divisor << 1) % directionOffsets.length];
                        colIndex = directionOffsets[((angle + index2 * 12 / divisor << 1) + 1) % directionOffsets.length];
                        g.setClip(carouselCenterX + carouselOffset + 4, menuTop + colIndex + 4, 16, 16);
                        g.drawImage(spriteSheet, carouselCenterX + carouselOffset - 112 + 4, menuTop + colIndex - 64 + 4, 20);
                        g.setClip(carouselCenterX + carouselOffset + 6, menuTop + colIndex + 6, 12, 12);
                        // Upgrade values are 1-based, with 0 meaning an empty slot, and each takes
                        // 5 levelData rows. Bits 13..15 of the first row pick a 12 px icon column.
                        g.drawImage(spriteSheet, carouselCenterX + carouselOffset + 6 - (Sprite.levelData[(towers[selectedTower].upgrades[index2] - 1) * 5][0] >> 13 & 7) * 12, menuTop + colIndex - 96 + 6, 20);
                    }
                }

                if(selectedTower != -1) {
                    if(menuScreen != 8) {
                        drawFrame(g, 6, 176, 164, 26, 0);
                        towers[selectedTower].drawDescription(g, 12, 181, 152);
                    } else if(menuScreen == 9) {
                        drawFrame(g, 6, 130, 164, 72, 0);
                    }
                } else if(menuScreen == 10) {
                    drawFrame(g, 6, 162, 164, 40, 0);
                    if(languageIndex == 0) {
                        drawTile(g, 10, 170, 2, 5);
                        g.setClip(12, 166, 152, 32);
                        drawEncodedText(g, effectData[0], 42, 166);
                        drawText(g, "+" + GameSettings.bonusValue, 48 + measureEncoded(effectData[0]), 166);
                        if(GameSettings.bonusValue < 4) {
                            drawEncodedText(g, effectData[1], 42, 182);
                        }
                    } else if(languageIndex == 1) {
                        drawTile(g, 10, 170, 2, 4);
                        g.setClip(12, 166, 152, 32);
                        drawEncodedText(g, effectData[2], 42, 166);
                        drawText(g, "+" + GameSettings.minRate + "/" + GameSettings.maxRate + "%", 48 + measureEncoded(effectData[2]), 166);
                        if(GameSettings.minRate < 110) {
                            drawEncodedText(g, effectData[3], 42, 182);
                        }
                    } else if(languageIndex == 2) {
                        drawTile(g, 10, 170, 0, 5);
                        g.setClip(12, 166, 152, 32);
                        drawEncodedText(g, effectData[4], 42, 166);
                        drawText(g, costPercent + "%", 48 + measureEncoded(effectData[4]), 166);
                        if(costPercent > 60) {
                            drawEncodedText(g, effectData[5], 42, 182);
                        }
                    } else if(languageIndex == 3) {
                        drawTile(g, 10, 170, 7, 5);
                        g.setClip(12, 166, 152, 32);
                        drawEncodedText(g, effectData[6], 42, 166);
                        // Shows 10 gold plus 5 per fadeStep, e.g. fadeStep 2 shows 20 Gold.
                        drawText(g, "" + (10 + fadeStep * 5) + " Gold", 48 + measureEncoded(effectData[6]), 166);
                        drawEncodedText(g, effectData[7], 42, 182);
                    }
                }
            }

            if(menuScreen == 1 && GameSettings.iconSheet != null) {
                GameSettings.iconSheet.draw(g, 24, 166);
            }

            if(labels != null) {
                if(menuScreen == 9) {
                    drawFrame(g, 10, 37, 156, 24, 0);
                } else {
                    drawFrame(g, 6, 23, 164, 22, 0);
                }

                // Labels come four per menu screen, indexed as (screen - 1) * 4 + languageIndex.
                // That gives 11 screens for the 44 entries.
                g.setClip(6, 23, 164, 22);
                switch(menuScreen) {
                case 5:
                    if(languageIndex == 1 && towers[selectedTower].canUpgrade()) {
                        drawEncodedText(g, labels[(menuScreen - 1 << 2) + languageIndex], 12, 27);
                        // The price shown is for the next level, so level must be below the last
                        // frame of that tower type.
                        Sprite.drawValue(g, 112, 80, Sprite.frames[towers[selectedTower].towerType][towers[selectedTower].level + 1].cost * costPercent / 100, 1000, 148 - measureText("999"), 27);
                    } else if(languageIndex == 0) {
                        drawEncodedText(g, labels[(menuScreen - 1 << 2) + languageIndex], 12, 27);
                        g.setClip(140 - measureText("999"), 31, 6, 8);
                        g.drawImage(spriteSheet, 140 - measureText("999") - 74, -65, 20);
                        Sprite.drawValue(g, 112, 80, towers[selectedTower].upgradeCost(), 1000, 148 - measureText("999"), 27);
                    } else {
                        drawEncodedText(g, labels[(menuScreen - 1 << 2) + languageIndex], 88 - (measureEncoded(labels[(menuScreen - 1 << 2) + languageIndex]) >> 1), 27);
                    }
                    break;

                case 7:
                    drawEncodedText(g, labels[(menuScreen - 1 << 2) + languageIndex], 12, 27);
                    Sprite.drawValue(g, 112, 80, towers[selectedTower].cost * costPercent / 100, 1000, 148 - measureText("999"), 27);
                    break;

                case 8:
                    if(towers[selectedTower].upgrades[languageIndex] != 0) {
                        // Status names are indexed by upgrade value - 1, since 0 is reserved for
                        // an empty slot.
                        drawEncodedText(g, Sprite.statusNames[towers[selectedTower].upgrades[languageIndex] - 1], 88 - (measureEncoded(Sprite.statusNames[towers[selectedTower].upgrades[languageIndex] - 1]) >> 1), 27);
                    } else {
                        drawEncodedText(g, animData[8], 88 - (measureEncoded(animData[8]) >> 1), 27);
                    }
                    break;

                case 9:
                    drawEncodedText(g, labels[(menuScreen - 1 << 2) + languageIndex], 15, 41);
                    Sprite.drawValue(g, 112, 80, Sprite.levelData[hitMask[listCursor] * 5][1] & 255, 1000, 145 - measureText("999"), 41);
                    break;

                case 12:
                    Sprite.frames[buildableTypes[languageIndex]][0].drawScaled(g, 12, 27, 152, -1);
                    break;

                default:
                    drawEncodedText(g, labels[(menuScreen - 1 << 2) + languageIndex], 88 - (measureEncoded(labels[(menuScreen - 1 << 2) + languageIndex]) >> 1), 27);
                    if(focusLevel != -1) {
                        Sprite.drawValue(g, 112, 80, enemies2[focusLevel].cost * costPercent / 100, 100, 148 - measureText("99"), 27);
                    }
                }
            }
        } else if(gameState == 1) {
            colIndex = 136;
            carouselOffset = 0;
            g.setClip(0, 0, 176, 208);
            // The image is centred horizontally, (176 - width) / 2, and sits directly on top of
            // the 72 px frame that fills y 136..208.
            g.drawImage(overlayImage, 176 - overlayImage.getWidth() >> 1, colIndex - overlayImage.getHeight(), 20);
            drawFrame(g, carouselOffset, colIndex, 176, 72, 0);
            colIndex += 4;
            carouselOffset += 5;
            drawWrappedText(g, dataBuffer, carouselOffset, colIndex, 168, 64, loadedFrame);
        } else if(selectedTower != -1) {
            towers[selectedTower].drawInfo(g);
            drawFrame(g, 144, 17, 29, 20, 0);
            // Stored levels are zero-based, so the display adds 1.
            drawText(g, "L: " + (towers[selectedTower].level + 1), 149, 20);
        }

        if(lastDir != -1) {
            drawMessage(g);
        }

    }

    // overwrites an existing record when asked to, falling back to appending a new one
    private static final synchronized void saveRecord(String id, byte[] data, int offset, int length, boolean loadSlot, int slotIndex) {
        RecordStore store = null;
        if(loadSlot) {
            try {
                store = RecordStore.openRecordStore(id, false);
                store.setRecord(slotIndex < 1?1:slotIndex, data, 0, length > 0?length:data.length);
            } catch (RecordStoreException ex) {
                try {
                    store = RecordStore.openRecordStore(id, true);
                    store.addRecord(data, 0, length > 0?length:data.length);
                } catch (RecordStoreException ex2) {}
            }
        } else {
            try {
                store = RecordStore.openRecordStore(id, true);
                store.addRecord(data, 0, length > 0?length:data.length);
            } catch (Exception ex) {
                // ignore
            }
        }

        try {
            if(store != null) {
                // Every successful open must be matched by a close, because a store stays open
                // until it is closed as often as it was opened.
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            // ignore
        }

    }

    /**
     * slot is zero-based and maps to record ID slot + 1. Returns null when the store or the record
     * does not exist.
     */
    private static synchronized byte[] loadRecord(String id, int slot) {
        RecordStore store = null;
        byte[] result = null;

        try {
            store = RecordStore.openRecordStore(id, false);
            result = store.getRecord(slot + 1);
        } catch (RecordStoreException ex) {
        } finally {
            try {
                if(store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException ex2) {
                // ignore
            }

        }

        return result;
    }

    private static final synchronized void deleteStore(String id) {
        // Returns null when no store exists at all, which the loop condition handles. Checking the
        // list first means a store that does not exist is never passed to deleteRecordStore.
        String[] stores = RecordStore.listRecordStores();

        for(int i = 0; stores != null && i < stores.length; ++i) {
            if(stores[i].equals(id)) {
                try {
                    RecordStore.deleteRecordStore(id);
                } catch (RecordStoreException ex) {
                    // ignore
                }
                break;
            }
        }

    }
}
