import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final class GameScreen extends GameCanvas implements Runnable {

  private static final int BTN_UP     = (1 << 0);
  private static final int BTN_DOWN   = (1 << 1);
  private static final int BTN_LEFT   = (1 << 2);
  private static final int BTN_RIGHT  = (1 << 3);
  private static final int BTN_FIRE   = (1 << 4);
  private static final int BTN_SELECT = (1 << 5);
  private static final int BTN_START  = (1 << 6);
  private static byte flags = 0;
  private static byte gameState = 9;
  private static boolean drawBackground = true;
  private byte menuIndex = 1;
  private byte difficulty = 2;
  private static int cursorX = 0;
  private static int cursorY = 0;
  private boolean buildReady = false;
  protected static byte castleLevel = 10;
  private static int loadProgress = 0;
  private static Sprite[] towers = null;
  private static Sprite[] enemies2 = null;
  private static byte[] tileFlags = null;
  private static int mapOffset = 0;
  private final Graphics graphics = getGraphics();
  protected static boolean fireRequested = false;
  private static int index2 = 0;
  private static Image backgroundImage = null;
  private static Image hudImage = null;
  protected static Image spriteSheet = null;
  private static int cursorIndex = 0;
  private static short[][] tileMap = null;
  private static int carouselOffset = 0;
  private static int colIndex = 0;
  private static byte languageIndex = 0;
  private static byte mode = 0;
  private static byte divisor = 1;
  private static int menuTop = 104;
  private static byte selectedTower = -1;
  private static byte focusLevel = -1;
  private static boolean dirty2 = false;
  private static byte lastIndex = -1;
  private static byte lastItem = -1;
  private static byte[][] levelTable2 = new byte[22][0];
  private static byte[][] bossTable = new byte[29][0];
  private static byte lastDir = -1;
  private static byte arrowDirection = 0;
  private static short creditsOffset = 0;
  private static int difficultyLevel = 60;
  private static int progressMax = 180;
  // Finds the tower or enemy under the cursor and decides whether the 2x2 tile area there can be built on.
  private final void updateHover() {
    selectedTower = -1;
    focusLevel = -1;
    // While dirty2 is set, lastIndex and lastItem keep the previous selection.
    if (!dirty2) {
      lastIndex = -1;
      lastItem = -1;
    }

    buildReady = true;

    index2 = towers.length - 1;
    while (index2 != -1) {
      if (towers[index2] != null) {
        // An exact match, with the sprite 16 pixels below the cursor, selects it. A near one only
        // blocks building.
        if ((towers[index2].posX == cursorX)
          && (towers[index2].posY == cursorY+16)) {

          selectedTower = (byte) index2;
          if (!dirty2) {
            lastIndex = selectedTower;
            lastItem = -1;
          }
          buildReady = false;
          return;
        }
        else if (((towers[index2].posX-16 <= cursorX)
          && (towers[index2].posX+16 >= cursorX))
          && ((towers[index2].posY-32 <= cursorY)
          && (towers[index2].posY >= cursorY))) {

          buildReady = false;
          return;
        }
      }
      index2--;
    }
    if (selectedTower == -1) {
      index2 = enemies2.length - 1;
      while (index2 != -1) {
        if (enemies2[index2] != null) {
          if ((enemies2[index2].posX == cursorX)
            && (enemies2[index2].posY == cursorY+16)) {

            focusLevel = (byte) index2;
            if (!dirty2) {
              lastItem = focusLevel;
              lastIndex = -1;
            }
            buildReady = false;
            return;
          }
          else if (((enemies2[index2].posX-16 <= cursorX)
            && (enemies2[index2].posX+16 >= cursorX))
            && ((enemies2[index2].posY-32 <= cursorY)
            && (enemies2[index2].posY >= cursorY))) {

            buildReady = false;
            return;
          }
        }
        index2--;
      }
    }
    // Cursor pixels map to 16-pixel map cells, e.g. cursorX 48 gives column 3. The cells at +1 are
    // read too, so the cursor must stay one cell inside the right and bottom edges of tileMap.
    carouselOffset = cursorX >> 4;
    colIndex = cursorY >> 4;
    // Each of the four cells of the 2x2 area needs flag 0x20 for a tower to fit.
    buildReady =
      ((tileFlags[tileMap[carouselOffset][colIndex]&0xff]&0x20)!=0);
    buildReady &=
      ((tileFlags[tileMap[carouselOffset+1][colIndex]&0xff]&0x20)!=0);
    buildReady &=
      ((tileFlags[tileMap[carouselOffset+1][colIndex+1]&0xff]&0x20)!=0);
    buildReady &=
      ((tileFlags[tileMap[carouselOffset][colIndex+1]&0xff]&0x20)!=0);
    // The high byte of a map cell, minus one, indexes an overlay flag from mapOffset. A high byte
    // of zero gives an index below mapOffset, which counts as no overlay and never blocks
    // building.
    cursorIndex = ((tileMap[carouselOffset][colIndex] >> 8)&0xff) - 1;
    cursorIndex += mapOffset;
    buildReady &=
      (cursorIndex < mapOffset)
      || ((tileFlags[cursorIndex]&0x20)!=0);
    cursorIndex = ((tileMap[carouselOffset+1][colIndex] >> 8)&0xff) - 1;
    cursorIndex += mapOffset;
    buildReady &=
      (cursorIndex < mapOffset)
      || ((tileFlags[cursorIndex]&0x20)!=0);
    cursorIndex = ((tileMap[carouselOffset+1][colIndex+1] >> 8)&0xff) - 1;
    cursorIndex += mapOffset;
    buildReady &=
      (cursorIndex < mapOffset)
      || ((tileFlags[cursorIndex]&0x20)!=0);
    cursorIndex = ((tileMap[carouselOffset][colIndex+1] >> 8)&0xff) - 1;
    cursorIndex += mapOffset;
    buildReady &=
      (cursorIndex < mapOffset)
      || ((tileFlags[cursorIndex]&0x20)!=0);
    if (buildReady) {
      index2 = enemies2.length - 1;
      while (index2 != -1) {
        // Building is also blocked by an active enemy with state bit 0 set. The high nibble of
        // attr goes to Sprite.overlaps as its last argument, e.g. attr 0x35 passes 3.
        if ((enemies2[index2].active)
          && ((enemies2[index2].state&1) != 0)
          && (Sprite.overlaps(enemies2[index2].posX, enemies2[index2].posY,
          cursorX, cursorY+16, (enemies2[index2].attr&0xf0)>>4))) {

          buildReady = false;
          break;
        }
        index2--;
      }
    }
  }
  protected final void keyReleased(int keyCode) {
    // In state 4 releases are ignored, so held bits stay set until a later release.
    if (gameState == 4) return;
    switch (getGameAction(keyCode)) {
      case UP:
        flags &= (~BTN_UP);
        return;
      case DOWN:
        flags &= (~BTN_DOWN);
        return;
      case LEFT:
        flags &= (~BTN_LEFT);
        return;
      case RIGHT:
        flags &= (~BTN_RIGHT);
        return;
      case FIRE:
        flags &= (~BTN_FIRE);
        return;
      default:
        // 49 and 57 are the MIDP key codes for the 1 and 9 keys.
        if (keyCode == 49) {
          flags &= (~BTN_SELECT);
          return;
        }
        else if (keyCode == 57) {
          flags &= (~BTN_START);
        }
        return;
    }
  }
  protected final void keyPressed(int keyCode) {
    if (gameState == 4) return;
    // While a message is shown, the next key only dismisses it and requests fire. It is not
    // recorded as held.
    if (lastDir != -1) {
      lastDir = -1;
      fireRequested = true;
      return;
    }

    switch (getGameAction(keyCode)) {
      case UP:
        flags |= BTN_UP;
        return;
      case DOWN:
        flags |= BTN_DOWN;
        return;
      case LEFT:
        flags |= BTN_LEFT;
        return;
      case RIGHT:
        flags |= BTN_RIGHT;
        return;
      case FIRE:
      case 53:
        flags |= BTN_FIRE;
        return;
      default:
        if (keyCode == 49) {
          flags |= BTN_SELECT;
          return;
        }
        else if (keyCode == 57) {
          flags |= BTN_START;
        }
        return;
    }
  }
  // Draws the current message box with one or two centred lines of text.
  private static final void drawMessage(Graphics graphics) {
    // Each message uses two levelTable2 entries, 2*lastDir and the one after it. An index past the
    // table clears the message, so 22 entries allow lastDir 0 to 10.
    if ((lastDir << 1) >= levelTable2.length) {
      lastDir = -1;
      return;
    }
    if (levelTable2[(lastDir<<1)+1] != null) {
      int len1 = measureEncoded(levelTable2[lastDir<<1]);
      int len2 = measureEncoded(levelTable2[(lastDir<<1)+1]);
      // The frame is the longer line plus 12, centred on the 176-pixel screen. For lines 80 and
      // 100 wide, that gives x 32 and width 112.
      drawFrame(graphics,
        (176-((len1<len2)?len2:len1)-12)>>1, 86,
        ((len1<len2)?len2:len1)+12, 36, 0);
      // This restores the full-screen clip before the text is drawn.
      graphics.setClip(0, 0, 176, 208);

      drawEncodedText(graphics,
        levelTable2[lastDir<<1], (176-len1)>>1, 90);
      drawEncodedText(graphics,
        levelTable2[(lastDir<<1)+1], (176-len2)>>1, 104);

    } else {
      int len1 = measureEncoded(levelTable2[lastDir<<1]);
      drawFrame(graphics, (176-len1-12)>>1, 93, len1+12, 22, 0);
      graphics.setClip(0, 0, 176, 208);
      drawEncodedText(graphics, levelTable2[lastDir<<1], (176-len1)>>1, 97);
    }
  }
  private static void buildHeaderImage() {
    Object placeholder = null;
    // The image is created once and reused, and later calls redraw into it.
    if (hudImage == null) {
      hudImage = Image.createImage(176, 16);
    }
    Graphics graphics = hudImage.getGraphics();
    for (int x = 0; x < 176; x += 32) {
      graphics.setClip(x, 0, 32, 16);
      // Anchor 20 is TOP|LEFT. The 32-pixel strip repeats across the 176-pixel width, and the last
      // copy is cut at the image edge.
      graphics.drawImage(spriteSheet, x-96, -96, 20);
    }
    graphics.setClip(3, 0, 14, 14);
    graphics.drawImage(spriteSheet, -78, -80, 20);
    graphics.setClip(40, 0, 16, 16);
    graphics.drawImage(spriteSheet, -72, -80, 20);
    graphics.setClip(87, 0, 16, 16);
    graphics.drawImage(spriteSheet, 11, -29, 20);
  }
  private static final void drawIcon(Graphics graphics, int index, int x, int y) {
    graphics.setClip(x, y, 24, 24);
    // An index outside 0 to 5 draws nothing but leaves the clip set.
    switch (index) {
      case 0:
        graphics.drawImage(spriteSheet, x-72, y-48, 20);
        break;
      case 1:
        graphics.drawImage(spriteSheet, x-24, y-48, 20);
        break;
      case 2:
        graphics.drawImage(spriteSheet, x-24, y, 20);
        break;
      case 3:
        graphics.drawImage(spriteSheet, x-48, y-24, 20);
        break;
      case 4:
        graphics.drawImage(spriteSheet, x-72, y, 20);
        break;
      case 5:
        graphics.drawImage(spriteSheet, x, y-48, 20);
        break;
    }
  }
  private final void drawHud() {
    if (drawBackground) {
      // The background is loaded on first use and kept.
      if (backgroundImage == null) {
        try {
          backgroundImage = Image.createImage("/t.png");
        } catch (IOException e) {
        }
      }
      graphics.setClip(0, 0, 176, 208);
      graphics.drawImage(backgroundImage, 0, 0, 20);
    }
    // This is the same fill as in drawProgressBar. loadProgress 20 draws chunks at 69 and 61 and a
    // 4-pixel remainder at 57, covering 57 to 76.
    index2 = loadProgress;
    while (index2 >= 8) {
      graphics.setClip(49+index2, 99, 8, 11);
      graphics.drawImage(spriteSheet, 49+index2-128, 3, 20);
      index2 -= 8;
    }
    if (index2 > 0) {
      graphics.setClip(57, 99, index2, 11);
      graphics.drawImage(spriteSheet, -71, 3, 20);
    }
    graphics.setClip(24, 96, 15, 15);
    graphics.drawImage(spriteSheet, -152, 96, 20);
    // Bits 3 and 4 of arrowDirection pick one of four strokes, so the stroke changes every 8
    // steps. For example, 17 gives stroke 2.
    switch ((arrowDirection>>3) & 0x3) {
      case 0:
        graphics.setClip(26, 103, 6, 1);
        graphics.drawImage(spriteSheet, -55, 7, 20);
        break;
      case 1:
        graphics.setClip(31, 103, 1, 6);
        graphics.drawImage(spriteSheet, -50, 6, 20);
        break;
      case 2:
        graphics.setClip(31, 103, 6, 1);
        graphics.drawImage(spriteSheet, -50, 7, 20);
        break;
      case 3:
        graphics.setClip(31, 98, 1, 6);
        graphics.drawImage(spriteSheet, -50, 1, 20);
        break;
    }
  }
  private final void drawLanguageMenu(int top) {
    drawFrame(graphics, 24, top, 128, 40, 0);
    graphics.setClip(28, top+24, 10, 8);
    graphics.drawImage(spriteSheet, -36, top+24-104, 20);
    graphics.setClip(137, top+24, 10, 8);
    graphics.drawImage(spriteSheet, 73, top+24-96, 20);

    // Only indexes 0 to 4 have text. Any other index shows just the frame and arrows.
    if (languageIndex == 0) {
      drawText(graphics, "Sprache wählen", (176
        -measureText("Sprache wählen"))>>1, top+4);
      drawText(graphics, "deutsch", (176
        -measureText("deutsch"))>>1, top+20);
    }
    else if (languageIndex == 1) {
      drawText(graphics, "Select language", (176
        -measureText("Select language"))>>1, top+4);
      drawText(graphics, "english", (176
        -measureText("english"))>>1, top+20);

    }
    else if (languageIndex == 2) {
      drawText(graphics, "Scegli la lingua", (176
        -measureText("Scegli la lingua"))>>1, top+4);
      drawText(graphics, "italiano", (176
        -measureText("italiano"))>>1, top+20);

    }
    else if (languageIndex == 3) {
      drawText(graphics, "Selección de idioma", (176
        -measureText("Selección de idioma"))>>1, top+4);
      drawText(graphics, "español", (176
        -measureText("español"))>>1, top+20);

    }
    else if (languageIndex == 4) {
      drawText(graphics, "Choix de la langue", (176
        -measureText("Choix de la langue"))>>1, top+4);
      drawText(graphics, "français", (176
        -measureText("français"))>>1, top+20);

    }
  }
  private static final void drawProgressBar(Graphics graphics, int y) {
    graphics.setClip(56, y-6, 8, 13);
    graphics.drawImage(spriteSheet, -24, y-6-96, 20);
    carouselOffset = 0;
    while (carouselOffset < 7) {
    // Seven 7-pixel middle pieces start at 64, 71, up to 106, ending at 113 where the right cap
    // begins.
    graphics.setClip((128+carouselOffset*14)>>1, y-6, 7, 13);
    graphics.drawImage(spriteSheet,
      ((128+carouselOffset*14)>>1)-81, y-6-96, 20);
    carouselOffset++;
    }
    graphics.setClip(113, y-6, 1, 13);
    graphics.drawImage(spriteSheet, 32, y-6-96, 20);
    graphics.setClip(114, y-6, 8, 13);
    graphics.drawImage(spriteSheet, 33, y-6-96, 20);
    // The fill is difficultyLevel scaled so that progressMax gives 64 pixels. The defaults 60 and
    // 180 give 21. progressMax must not be zero.
    loadProgress = (difficultyLevel << 6) / progressMax;
    // The fill is drawn in 8-pixel chunks from the right end down, then the remainder from x 57.
    // This leaves loadProgress below 8 afterwards.
    while (loadProgress >= 8) {
      graphics.setClip(49+loadProgress, y-5, 8, 11);
      graphics.drawImage(spriteSheet, 49+loadProgress-128, y-5-96, 20);
      loadProgress -= 8;
    }
    if (loadProgress > 0) {
      graphics.setClip(57, y-5, loadProgress, 11);
      graphics.drawImage(spriteSheet, -71, y-5-96, 20);
    }
    graphics.setClip(41, y-2, 13, 4);
    graphics.drawImage(spriteSheet, -55, y-2-32, 20);
    graphics.setClip(124, y-6, 8, 8);
    graphics.drawImage(spriteSheet, 4, y-6-56, 20);
    graphics.setClip(128, y-2, 8, 8);
    graphics.drawImage(spriteSheet, 32, y-2-32, 20);
  }
  private static final void drawScrollStrip(Graphics graphics) {
    graphics.setClip(0, menuTop-16, 176, 32);
    colIndex = index2;
    carouselOffset = 176 - creditsOffset;
    while (carouselOffset < 176) {
    if (colIndex < bossTable.length) {
      drawEncodedText(graphics, bossTable[colIndex], carouselOffset, 104);
      carouselOffset += measureEncoded(bossTable[colIndex]) + 12;
    }
    // Indexing wraps five places past the table. Those indexes draw nothing and add no width, so
    // the strip continues with entry 0 without a gap.
    colIndex = (colIndex+1) % (bossTable.length+5);
    }
  }
  private static final void drawTile(Graphics graphics,
    int x, int y, int sheetTile, int overlay) {

    graphics.setClip(x, y, 24, 24);
    // The sheet has four 24-pixel tiles per row. For example, sheetTile 6 is column 2, row 1.
    graphics.drawImage(spriteSheet,
      x-(sheetTile&0x3)*24, y-(sheetTile>>2)*24, 20);

    if (overlay > 0) {
      graphics.setClip(x+8, y+8, 16, 16);
      // Subtraction binds before the shift, so overlay n selects the 16-pixel cell at x
      // 48+(n-1)*16, y 80. That cell is drawn over the lower-right of the tile.
      graphics.drawImage(
        spriteSheet, x+8-(overlay-1<<4)-48, y+8-80, 20);
    }
  }
}
