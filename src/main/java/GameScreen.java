import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

final class GameScreen
extends GameCanvas
implements Runnable {
    private static byte flags = 0;
    private static long lastInputTime = 0L;
    private static Random random = new Random(System.currentTimeMillis());
    private static byte saveSlot = -1;
    private static byte[][] saveData = null;
    private static boolean gameFinished = false;
    private volatile Thread gameThread = null;
    private static long frameStart = 0L;
    private static long elapsedTicks = 0L;
    private static long animTick = 0L;
    private static byte gameState = 9;
    private static boolean drawBackground = true;
    private byte menuIndex = (byte)1;
    private byte cornerInset = (byte)0;
    private byte difficulty = (byte)2;
    private static int cursorX = 0;
    private static int cursorY = 0;
    private boolean buildReady = false;
    private static Level[] actors = new Level[0];
    protected static GameSettings[] enemies = null;
    protected static byte castleLevel = (byte)10;
    private static byte fadeLevel = (byte)10;
    private static byte fadeStep = (byte)0;
    protected static short baseScore = (short)10;
    private static byte bonusLevel = (byte)10;
    private static byte bonusStep = (byte)0;
    private static boolean bonusUnlocked = false;
    protected static byte costPercent = (byte)100;
    private static int loadProgress = 0;
    private static short score2 = (short)0;
    protected static boolean soundEnabled = true;
    private static short bestScore = (short)0;
    private static boolean cleanRun = true;
    protected static int score = 0;
    private static int achievedMask = 0;
    private static Sprite[] towers = null;
    private static Sprite[] enemies2 = null;
    private static short coins = (short)0;
    private static byte hintIndex = (byte)0;
    private static byte blinkPhase = (byte)0;
    private static byte option = (byte)0;
    private static byte coinCount = (byte)0;
    private static byte cameraMode = (byte)0;
    private static short cooldown = (short)0;
    private static short cooldownMax = (short)255;
    private static String statusText = "";
    private static byte cursorTileX = (byte)0;
    private static byte cursorTileY = (byte)0;
    private static byte moveDir = (byte)0;
    private static byte[][] entityData = null;
    private static int index = 0;
    private static boolean hasEntities = false;
    private static boolean dirty = false;
    private static byte cursor = (byte)0;
    private static short[][] tileCache = null;
    private static byte[] tileFlags = null;
    private static int mapOffset = 0;
    private final Graphics graphics = this.getGraphics();
    private static int cameraX = 0;
    private static int cameraY = 0;
    protected static boolean fireRequested = false;
    private static int index2 = 0;
    /**
     * 16*11+32 = 208 wide and 16*13+16 = 224 high. That is two tiles more than the 176x192 view,
     * so a scroll strip can be drawn before it becomes visible.
     */
    private static final short viewWidth = (short)(16.0 * Math.ceil(11.0) + 32.0);
    private static final short viewHeight = (short)(16.0 * Math.ceil(13.0) + 16.0);
    /**
     * The ring is 13 tiles wide and 14 tiles high.
     */
    private static final short tilesWide = (short)(GameScreen.viewWidth >> 4);
    private static final short tilesHigh = (short)(GameScreen.viewHeight >> 4);
    private static Image backgroundImage = null;
    private static Image hudImage = null;
    protected static Image spriteSheet = null;
    private static Image tileImage = null;
    private static Image overlayImage = null;
    private static Graphics mapGraphics = null;
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static int startTileX = 0;
    private static int startTileY = 0;
    private static int endTileX = 0;
    private static int endTileY = 0;
    private static int drawTileX = 0;
    private static int drawTileY = 0;
    private static int firstTileX = 0;
    private static int cursorIndex = 0;
    private static short[][] tileMap = null;
    protected static int mapCols = 0;
    private static int mapRows = 0;
    private static byte currentLevel = (byte)0;
    private static byte cursorIndex2 = (byte)0;
    private static int carouselOffset = 0;
    private static int colIndex = 0;
    private static byte listCursor = (byte)0;
    private static byte[] buildableTypes = new byte[0];
    private static byte[] actionData = new byte[0];
    private static byte menuScreen = (byte)0;
    private static byte languageIndex = (byte)0;
    private static byte language = (byte)0;
    private static final byte[][] slotPatterns = new byte[][]{{48, 8, 2, 91}, {4, 5}, {4, 5}, {1, 9, 6, 53}, {32, 96, 16}, {4, 5}, {4, 5}, {12, 12, 12, 12}, {0}, {82, 66, 80, 87}, {4, 5}};
    private static byte[] hitMask = null;
    private static byte divisor = (byte)1;
    private static final int[] directionOffsets = new int[]{-16, -48, -1, -43, 11, -31, 16, -16, 11, -1, -1, 11, -16, 16, -31, 11, -43, -1, -48, -16, -43, -31, -31, -43};
    private static int carouselCenterX = 88;
    private static int menuTop = 104;
    private static byte pendingAction = -1;
    private static byte carouselPhase = (byte)0;
    private static byte angle = (byte)0;
    private static byte selectedTower = -1;
    private static byte focusLevel = -1;
    private static boolean dirty2 = false;
    private static byte lastIndex = -1;
    private static byte lastItem = -1;
    private static int loadedFrame = 0;
    private static byte[] dataBuffer = null;
    private static final short[] animTable = new short[]{5, 1285, 2565, 3845, 5125, 6405, 7685, 8965, 10241, 10501, 11781, 13061, 14343, 16134, 17669, 18949, 20230, 21765, 23045, 24325, 25605, 26885, 28169, 30469, 31749, -32507, -31227, -29947, -28667, -27387, -26107, -24827, -23547, -22267, -20988, -19963, -18683, -17407, -17150, 21, 1297, 1561, 3861, 5141, 6421, 7701, 8980, 10005, 11284, 12309, 13589, 14871, 16661, 17941, 19221, 20501, 21781, 23061, 24341, 25621, 26899, 27669, 28949, 30229, 31509, -32747, -31467, -30187, -28907, -27630, -27119, -26863, -26603, -25327, -25069, -24302, -23790, -23277, -22507, -21228, -20201, -18414, -17902, -17391, 37, 1317, 2597, 3877, 5157, 6434, 6946, 7462, 8997, 10277, 11557, 12837, 14117, -29947, 15396, 16420, 17441, 17701, 18981, 20261, 21541, 22821, 24098, 24610, 25123, 25891, 26661, 27941, 29221, 30501, 31269, -32475, -31192, -29143, -26843, -25563, -24283, -23003, -21723, -20445, -19677, -18907, -17627, 57, 2361, 4661, 5941, 7221, 8501, 9782, 11318, 12853, 14133, 15413, 16693, 17973, 19253, 20533, 21813};
    private static byte[][] itemNames = new byte[7][0];
    private static byte[][] labels = new byte[44][0];
    private static byte[][] iconTable = new byte[6][0];
    private static byte[][] hintTexts = new byte[6][0];
    private static byte[][] animData = new byte[13][0];
    private static byte[][] helpTable = new byte[5][0];
    private static byte[][] levelTable2 = new byte[22][0];
    private static byte[][] bossTable = new byte[29][0];
    private static byte[][] itemTable = new byte[34][0];
    private static byte[][] effectData = new byte[8][0];
    protected static byte[][] charWidths = new byte[3][0];
    private static byte lastDir = (byte)-1;
    private static byte arrowDirection = (byte)0;
    private static int drawX = 0;
    private static int drawY = 0;
    private static SpriteActor[] effects = null;
    private static SpriteActor[] tempOverlays = null;
    private static int animStep = 0;
    private static int animFrame = 0;
    private static Level currentSprite = null;
    private static int gridIndex = 0;
    private static String message = null;
    private static short creditsOffset = (short)0;
    private static short[][] levelTable = new short[][]{{0, 153, 87}, {1, 129, 108}, {2, 146, 121}, {3, 163, 131}, {4, 144, 150}, {5, 110, 139}, {6, 58, 58}, {7, 76, 51}, {8, 96, 42}, {9, 30, 29}, {10, 9, 69}, {11, 11, 121}};
    private static final byte[] pathOffsets = new byte[]{0, 1, 4, 6, 0, 1, 4, 6, 0, 1, 4, 6, 0, 1, 4, 6, 0, 1, 4, 6, 1, 2, 3, 4, 0, 2, 5, 6, 1, 2, 5, 6, 2, 3, 4, 5, 2, 3, 4, 6, 0, 1, 3, 5, 0, 2, 4, 6};
    private static byte[][] highscoreTable = null;
    private static boolean cheatEnabled = false;
    private static boolean allLevelsOpen = false;
    private static byte bonusCredits = (byte)0;
    private static byte bonusHealth = (byte)0;
    private static int clipX = 0;
    private static int clipY = 0;
    private static int penX = 0;
    private static int penY = 0;
    private static int lineStartX = 0;
    private static int segmentStart = 0;
    private static int byteCursor = 0;
    private static int bulletCount = 0;
    private static int bombCount = 0;
    private static Player musicPlayer = null;
    private static int currentSong = -1;
    private static boolean muted = false;
    private static int difficultyLevel = 60;
    private static int timeLimit = 180;
    private static byte loadMode = (byte)0;
    private Runnable gameLoop = new GameLoop(this);

    GameScreen() {
        // false keeps normal key events delivered to this canvas. Options are loaded before the
        // start screen is chosen because language and difficultyLevel decide it.
        super(false);
        this.setFullScreenMode(true);
        GameScreen.loadOptions();
        gameState = 9;
        // With no options record, language is -1.
        if (language == -1) {
            menuScreen = 0;
        } else if (difficultyLevel > 0) {
            menuScreen = 1;
            languageIndex = 1;
        } else {
            gameState = 8;
            drawBackground = true;
            menuScreen = 0;
            languageIndex = 0;
            loadProgress = 0;
            loadMode = 0;
            // Only this branch starts the game loop thread here, in state 8.
            new Thread(this.gameLoop).start();
        }
        try {
            GameScreen.backgroundImage = null;
            GameScreen.spriteSheet = Image.createImage("/sys.png");
            // If loading fails, backgroundImage stays null.
            if (gameState == 9) {
                GameScreen.backgroundImage = Image.createImage("/t.png");
            } else {
                GameScreen.backgroundImage = Image.createImage("/l.png");
            }
        }
        catch (IOException ignored) {
            // empty catch block
        }
        lastInputTime = System.currentTimeMillis();
        fireRequested = true;
    }

    private static boolean hasSaveSlot(int expected) {
        byte[] record;
        // A missing record or a first unsigned byte other than expected gives false. With no slot
        // set, the name becomes "TDSave-1".
        if ((record = loadRecord("TDSave" + saveSlot, 0)) != null && (record[0] & 0xFF) == expected) {
            return true;
        }
        return false;
    }

    private static final synchronized void loadOptions() {
        byte[] record;
        // The options record must be exactly 3 bytes: slot, difficultyLevel as unsigned 0..255,
        // and language. Anything else marks language and slot as -1 and leaves difficultyLevel
        // unchanged.
        if ((record = loadRecord("VDBTOptions", 0)) != null && record.length == 3) {
            saveSlot = record[0];
            difficultyLevel = record[1] & 0xFF;
            language = record[2];
            GameScreen.applyVolume();
            return;
        }
        language = (byte)-1;
        saveSlot = (byte)-1;
        GameScreen.applyVolume();
    }

    private static final synchronized void saveOptions() {
        byte[] options = new byte[3];
        options[0] = saveSlot;
        // The byte cast and the &0xFF on load round-trip values 0..255. Larger values are
        // truncated.
        options[1] = (byte)difficultyLevel;
        options[2] = language;
        saveRecord("VDBTOptions", options, 0, options.length, true, 1);
    }

    /**
     * References are dropped before System.gc so the images and map arrays can be reclaimed.
     * actors, buildableTypes and actionData are left as empty arrays, not null.
     */
    private static final void resetGame() {
        loadProgress = 30;
        fireRequested = true;
        GameScreen.backgroundImage = null;
        tileImage = null;
        hudImage = null;
        overlayImage = null;
        tileCache = null;
        tileMap = null;
        tileFlags = null;
        mapGraphics = null;
        enemies = null;
        // The old array is released before the replacement is allocated, so both never need memory
        // at once.
        actors = null;
        actors = new Level[0];
        towers = null;
        enemies2 = null;
        entityData = null;
        if (effects != null) {
            effects = null;
        }
        buildableTypes = null;
        buildableTypes = new byte[0];
        actionData = null;
        actionData = new byte[0];
        coins = (short)0;
        option = (byte)0;
        cameraMode = (byte)0;
        cooldown = (short)0;
        dirty = false;
        score2 = (short)0;
        selectedTower = -1;
        focusLevel = -1;
        lastItem = (byte)-1;
        lastIndex = (byte)-1;
        dirty2 = false;
        cheatEnabled = false;
        bonusCredits = (byte)0;
        bonusHealth = (byte)0;
        listCursor = (byte)0;
        System.gc();
    }

    private static final void unloadLevel() {
        GameScreen.backgroundImage = null;
        listCursor = (byte)0;
        pendingAction = (byte)-1;
        cooldown = (short)0;
        highscoreTable = null;
        languageIndex = (byte)0;
        menuScreen = (byte)0;
        System.gc();
    }

    private static final void clearTitle() {
        GameScreen.backgroundImage = null;
        listCursor = (byte)0;
        System.gc();
    }

    private static void showTitleScreen() {
        try {
            // Clearing the old image before createImage lets it be collected before the new one is
            // decoded.
            GameScreen.backgroundImage = null;
            GameScreen.backgroundImage = Image.createImage("/t.png");
        }
        catch (IOException ignored) {
            // empty catch block
        }
        pendingAction = (byte)-1;
        languageIndex = (byte)0;
        menuScreen = (byte)0;
        index2 = 0;
        GameScreen.playTrack(0);
        gameState = 3;
        fireRequested = true;
    }

    private static final void loadLevelScreen() {
        try {
            GameScreen.backgroundImage = null;
            GameScreen.backgroundImage = Image.createImage("/m.png");
        }
        catch (IOException ignored) {
            // empty catch block
        }
        if (saveSlot != -1 && saveData == null) {
            GameScreen.restoreSaveSlot(saveSlot);
        }
        // With no save loaded, all four slots are read into a fresh four-entry entityData.
        if (saveData == null) {
            menuScreen = (byte)1;
            index = 0;
            cameraMode = (byte)0;
            entityData = null;
            entityData = new byte[4][0];
            GameScreen.loadSaveSlot(0);
            GameScreen.loadSaveSlot(1);
            GameScreen.loadSaveSlot(2);
            GameScreen.loadSaveSlot(3);
        } else {
            menuScreen = (byte)-1;
            currentLevel = (byte)0;
            // This parses as (currentLevel + 1) << 1, so each level owns two bytes of saveData[1]
            // and the even byte being nonzero marks it reached. The scan stops at the first zero
            // and at most at levelTable.length - 1. For example, nonzero bytes at 2 and 4 with a
            // zero at 6 give currentLevel 2.
            while (currentLevel + 1 < levelTable.length && saveData[1][currentLevel + 1 << 1] != 0) {
                currentLevel++;
            }
        }
        cursorIndex = 0;
        pendingAction = (byte)-1;
        cooldown = (short)0;
        GameScreen.playTrack(0);
        gameState = 5;
        fireRequested = true;
    }

    /**
     * Releases in this order: game data, title, level screen, the shared sprite sheets, then
     * music.
     */
    protected static final void releaseResources() {
        GameScreen.resetGame();
        GameScreen.clearTitle();
        GameScreen.unloadLevel();
        Sprite.setSheet((Image) null);
        SpriteActor.setSheet((Image) null);
        GameScreen.stopMusic();
    }

    private static final void updateCamera() {
        // The cameraX/cameraY offsets are zero or negative and keep the 16px cursor centred on a
        // 176x192 view, clamped to the map edges. For 20 columns (320px) and cursorX 200, the
        // centre is at 208, so cameraX = 88-208 = -120. The right-edge clamp is 176-320 = -144. A
        // map no wider than 176px never scrolls.
        if (176 >= mapCols << 4) {
            cameraX = 0;
        } else if (cursorX + 8 <= 88) {
            cameraX = 0;
        } else if (cursorX + 8 >= (mapCols << 4) - 88) {
            cameraX = 176 - (mapCols << 4);
        } else {
            cameraX = 88 - cursorX - 8;
        }
        if (192 >= mapRows << 4) {
            cameraY = 0;
        } else if (cursorY + 8 <= 96) {
            cameraY = 0;
        } else if (cursorY + 8 >= (mapRows << 4) - 96) {
            // 208 - rows*16 - 16 equals 192 - rows*16, which mirrors the 176 - cols*16 clamp for a
            // 192px view height.
            cameraY = 208 - (mapRows << 4) - 16;
        } else {
            cameraY = 96 - cursorY - 8;
        }
    }

    // Redraws the column or row of tiles that scrolled into view into the wrapping tile cache.
    private static final void moveCamera(int dx, int dy) {
        // dx and dy give how many columns or rows to refresh, and their sign gives the side. A
        // horizontal move takes priority and always refreshes full tilesHigh columns, ignoring the
        // dy passed in. Needs buildTileCache to have run and cameraX/cameraY to be updated
        // already.
        if (dx != 0) {
            startTileY = -cameraY >> 4;
            dy = tilesHigh;
            if (dx > 0) {
                // This is the map column that falls in the last slot of the cache window. A
                // leftward move instead refreshes the column just left of the first visible one.
                startTileX = -cameraX + viewWidth - 16 >> 4;
            } else {
                startTileX = (-cameraX >> 4) - 1;
                dx = -dx;
            }
        } else if (dy != 0) {
            startTileX = -cameraX >> 4;
            dx = tilesWide;
            if (dy > 0) {
                startTileY = -cameraY + viewHeight - 16 >> 4;
            } else {
                startTileY = (-cameraY >> 4) - 1;
                dy = -dy;
            }
        }
        endTileX = startTileX + dx;
        endTileY = startTileY + dy;
        if (startTileX < 0) {
            startTileX = 0;
        }
        if (endTileX > mapCols) {
            endTileX = mapCols;
        }
        if (startTileY < 0) {
            startTileY = 0;
        }
        if (endTileY > mapRows) {
            endTileY = mapRows;
        }
        // tileCache and the offscreen image form a ring buffer: map tile (x,y) always lives in
        // slot (x % tilesWide, y % tilesHigh). The inner loops wrap the slot back to 0 instead of
        // recomputing the modulo.
        firstTileX = startTileX % tilesWide;
        drawTileY = startTileY % tilesHigh;
        drawY = startTileY;
        while (drawY < endTileY) {
            if (drawTileY == tilesHigh) {
                drawTileY = 0;
            }
            drawTileX = firstTileX;
            drawX = startTileX;
            while (drawX < endTileX) {
                if (drawTileX == tilesWide) {
                    drawTileX = 0;
                }
                // Only slots whose cached value differs from the map are repainted, so repeating a
                // move over the same strip draws nothing new.
                if (tileCache[drawTileX][drawTileY] != tileMap[drawX][drawY]) {
                    tileCache[drawTileX][drawTileY] = tileMap[drawX][drawY];
                    cursorIndex = tileMap[drawX][drawY] & 0xFF;
                    mapGraphics.setClip(drawTileX << 4, drawTileY << 4, 16, 16);
                    // The low byte of a tile value indexes the tile sheet, which is 8 tiles wide.
                    // Tile 19 is at column 3, row 2, so for cache cell (5,4) the sheet is drawn at
                    // ((5-3)*16, (4-2)*16) = (32,32). That puts sheet pixel (48,32) under the
                    // 16x16 clip at (80,64). Anchor 20 is TOP|LEFT.
                    mapGraphics.drawImage(tileImage, drawTileX - (cursorIndex & 7) << 4, drawTileY - (cursorIndex >> 3) << 4, 20);
                    // The high byte is a 1-based overlay tile index, where 0 means no overlay.
                    // Sheet index = mapOffset + value - 1.
                    if ((cursorIndex = tileMap[drawX][drawY] >> 8 & 0xFF) > 0) {
                        cursorIndex += mapOffset - 1;
                        // The overlay is drawn if its own flag bit 0 is set, or if the base tile's
                        // flag bit 0 is clear.
                        if ((tileFlags[cursorIndex] & 1) == 1 || (tileFlags[tileMap[drawX][drawY] & 0xFF] & 1) != 1) {
                            mapGraphics.setClip(drawTileX << 4, drawTileY << 4, 16, 16);
                            mapGraphics.drawImage(tileImage, drawTileX - (cursorIndex & 7) << 4, drawTileY - (cursorIndex >> 3) << 4, 20);
                        }
                    }
                }
                ++drawX;
                ++drawTileX;
            }
            ++drawY;
            ++drawTileY;
        }
    }

    /**
     * Allocates the offscreen map and fills every cache slot with -1, then paints the whole window
     * starting at the camera's top-left tile. moveCamera relies on mapGraphics and tileCache that
     * are set here.
     */
    private static final void buildTileCache() {
        GameScreen.backgroundImage = null;
        mapGraphics = (GameScreen.backgroundImage = Image.createImage(viewWidth, viewHeight)).getGraphics();
        tileCache = null;
        tileCache = new short[tilesWide][tilesHigh];
        carouselOffset = tileCache.length - 1;
        // carouselOffset and colIndex are shared statics used here only as loop counters, so their
        // previous values are lost.
        while (carouselOffset != -1) {
            colIndex = tileCache[0].length - 1;
            while (colIndex != -1) {
                tileCache[carouselOffset][colIndex] = -1;
                --colIndex;
            }
            --carouselOffset;
        }
        startTileX = -cameraX >> 4;
        startTileY = -cameraY >> 4;
        endTileX = startTileX + tilesWide;
        endTileY = startTileY + tilesHigh;
        if (startTileX < 0) {
            startTileX = 0;
        }
        if (endTileX > mapCols) {
            endTileX = mapCols;
        }
        if (startTileY < 0) {
            startTileY = 0;
        }
        if (endTileY > mapRows) {
            endTileY = mapRows;
        }
        firstTileX = startTileX % tilesWide;
        drawTileY = startTileY % tilesHigh;
        int row = startTileY;
        while (row < endTileY) {
            if (drawTileY == tilesHigh) {
                drawTileY = 0;
            }
            drawTileX = firstTileX;
            int col = startTileX;
            while (col < endTileX) {
                if (drawTileX == tilesWide) {
                    drawTileX = 0;
                }
                tileCache[drawTileX][drawTileY] = tileMap[col][row];
                cursorIndex = tileMap[col][row] & 0xFF;
                mapGraphics.setClip(drawTileX << 4, drawTileY << 4, 16, 16);
                mapGraphics.drawImage(tileImage, drawTileX - (cursorIndex & 7) << 4, drawTileY - (cursorIndex >> 3) << 4, 20);
                if ((cursorIndex = tileMap[col][row] >> 8 & 0xFF) > 0) {
                    cursorIndex += mapOffset - 1;
                    if ((tileFlags[cursorIndex] & 1) == 1 || (tileFlags[tileMap[col][row] & 0xFF] & 1) != 1) {
                        mapGraphics.setClip(drawTileX << 4, drawTileY << 4, 16, 16);
                        mapGraphics.drawImage(tileImage, drawTileX - (cursorIndex & 7) << 4, drawTileY - (cursorIndex >> 3) << 4, 20);
                    }
                }
                ++col;
                ++drawTileX;
            }
            ++row;
            ++drawTileY;
        }
    }

    /**
     * Coordinates outside the map return true. Inside the map, the result is false only when the
     * base tile has flag 0x80 and there is either no overlay or an overlay that also has 0x80.
     * Writes the shared cursorIndex as a side effect.
     */
    static final boolean isTilePassable(int tileX, int tileY) {
        if (tileX >= 0 && tileX < mapCols && tileY >= 0 && tileY < mapRows) {
            if ((tileFlags[tileMap[tileX][tileY] & 0xFF] & 0x80) != 0) {
                // The upper byte holds an optional overlay tile index
                if ((cursorIndex = (tileMap[tileX][tileY] >> 8 & 0xFF) - 1 + mapOffset) >= mapOffset && (tileFlags[cursorIndex] & 0x80) == 0) {
                    return true;
                }
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Each call copies into an array one longer, keeping order and allowing duplicates. An empty
     * list is null, never a zero-length array.
     */
    protected static final void addOverlay(SpriteActor spriteActor) {
        if (effects == null) {
            effects = new SpriteActor[1];
            effects[0] = spriteActor;
            return;
        }
        GameScreen.tempOverlays = new SpriteActor[effects.length + 1];
        System.arraycopy(effects, 0, tempOverlays, 0, effects.length);
        tempOverlays[effects.length] = spriteActor;
        effects = null;
        effects = tempOverlays;
        tempOverlays = null;
    }

    protected static final void removeOverlay(SpriteActor spriteActor) {
        // With zero or one entries the list becomes null whatever is passed. Otherwise the last
        // matching entry is removed, and a missing one leaves the list unchanged.
        if (effects != null && effects.length > 1) {
            index2 = effects.length - 1;
            while (index2 != -1 && effects[index2] != spriteActor) {
                --index2;
            }
            if (index2 != -1) {
                GameScreen.tempOverlays = new SpriteActor[effects.length - 1];
                System.arraycopy(effects, 0, tempOverlays, 0, index2);
                if (index2 < tempOverlays.length) {
                    System.arraycopy(effects, index2 + 1, tempOverlays, index2, tempOverlays.length - index2);
                }
                effects = null;
                effects = tempOverlays;
                tempOverlays = null;
            }
        } else {
            effects = null;
        }
    }

    protected static final void setVolume(int level) {
        castleLevel = (byte)level;
        // castleLevel is stored even when there is no HUD image to redraw.
        if (hudImage != null) {
            Graphics graphics = hudImage.getGraphics();
            graphics.setClip(106, 1, 8, 13);
            graphics.drawImage(spriteSheet, 26, -95, 20);
            graphics.setClip(114, 1, 7, 13);
            graphics.drawImage(spriteSheet, 33, -95, 20);
            graphics.setClip(121, 1, 7, 13);
            graphics.drawImage(spriteSheet, 40, -95, 20);
            graphics.setClip(128, 1, 7, 13);
            graphics.drawImage(spriteSheet, 47, -95, 20);
            graphics.setClip(135, 1, 7, 13);
            graphics.drawImage(spriteSheet, 54, -95, 20);
            graphics.setClip(142, 1, 7, 13);
            graphics.drawImage(spriteSheet, 61, -95, 20);
            graphics.setClip(149, 1, 7, 13);
            graphics.drawImage(spriteSheet, 68, -95, 20);
            graphics.setClip(156, 1, 7, 13);
            graphics.drawImage(spriteSheet, 75, -95, 20);
            graphics.setClip(163, 1, 1, 13);
            graphics.drawImage(spriteSheet, 80, -95, 20);
            graphics.setClip(164, 1, 8, 13);
            graphics.drawImage(spriteSheet, 83, -95, 20);
            // The bar is 64px wide: castleLevel*64/fadeLevel. For 7 of 10 this gives 44, drawn as
            // five 8px pieces at x = 143, 135, 127, 119, 111 and a 4px remainder at 107. A
            // fadeLevel of 0 throws ArithmeticException. loadProgress is reused as scratch, so its
            // old value is lost.
            loadProgress = (castleLevel << 6) / fadeLevel;
            while (loadProgress >= 8) {
                graphics.setClip(107 + loadProgress - 8, 2, 8, 11);
                graphics.drawImage(spriteSheet, -21 + loadProgress - 8, -94, 20);
                loadProgress -= 8;
            }
            if (loadProgress > 0) {
                graphics.setClip(107, 2, loadProgress, 11);
                graphics.drawImage(spriteSheet, -21, -94, 20);
            }
            // Resets the clip to the whole 176x16 strip so the number is not cut by the last
            // piece's clip.
            graphics.setClip(0, 0, 176, 16);
            GameScreen.drawText(graphics, "" + castleLevel, 135, 1);
        }
    }
}
