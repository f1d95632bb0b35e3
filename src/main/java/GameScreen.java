/*
 * Runs a tower-defense game on a full-screen MIDP GameCanvas. A thread started by startThread
 * loops in run, reads the BTN_ bits that keyPressed and keyReleased keep in keyState, advances
 * whatever gameState selects (map play, story pages, in-game menus, title, loading, level screen,
 * results, splash, first-run setup) and redraws with render or a screen-specific draw method
 * before flushGraphics. Nearly all state is static and shared with Tower, Enemy, Walker and
 * TileType, which read gold, castleLevel, enemies, the sprite sheet and the text helpers. Bundled
 * resources (game.dat, m.dat, map .rts files, text and story files) are parsed into tables, while
 * options, profiles, mid-level saves, highscores, monsters and story pages live in RMS record
 * stores reached through saveRecord, loadRecord and deleteStore. Long loads run on a separate
 * thread started with gameLoop after loadMode is set, while run shows the loading screen in state
 * 4.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class GameScreen
extends GameCanvas
implements Runnable {
    /**
     * Bit set of the BTN_ constants. keyPressed sets bits and keyReleased clears them, and
     * handlers that should act once per press, such as fire and select, clear their own bit so a
     * held key does not repeat the action.
     */
    private static byte keyState = 0;
    /**
     * Time of the last accepted direction or fire press. Menu handlers ignore direction bits until
     * 300 ms have passed since it, and the splash screen in state 8 advances on its own once 2000
     * ms have passed.
     */
    private static long lastInputTime = 0L;
    /**
     * Seeded once from the clock and used only through randomInt, for effect positions and for the
     * random top bit of the result code.
     */
    private static Random random = new Random(System.currentTimeMillis());
    /**
     * Profile slot 0 to 3, or -1 when none is chosen. It is kept in the options record and
     * appended to SAVEFILE_PREFIX to name the mid-level save store, so slot 2 uses the store
     * "TDSave2".
     */
    private static byte saveSlot = -1;
    /**
     * The loaded profile, or null. Row 0 holds the name as encoded glyph bytes, row 1 two bytes
     * per levelMarkers row (an unlocked flag, then the badge bits), and row 2 a single difficulty
     * byte, the layout storeSaveSlot writes and restoreSaveSlot reads.
     */
    private static byte[][] saveData = null;
    /**
     * Set by finishStartup. The splash state reads it to choose between the title screen and
     * another pass through the loading state.
     */
    private static boolean startupDone = false;
    /**
     * run keeps looping only while this field equals the thread running it, so stopThread ends the
     * loop by clearing it and startThread replaces it; volatile makes the change visible to the
     * loop thread.
     */
    private volatile Thread gameThread = null;
    /**
     * Start time of the current pass, used for the key debounce and to work out how long to wait
     * so that one pass takes at least 25 ms.
     */
    private static long frameStart = 0L;
    private static long frameTime = 0L;
    /**
     * Counts passes of run. Its low two bits split map play into four phases, its low bit halves
     * some animations, and its value is written into the save record.
     */
    private static long animTick = 0L;
    /**
     * Chooses what run does each pass; besides the values listed on run, 5 is the level screen, 6
     * victory and 7 defeat. Starting at 9 lets a fresh install begin with language setup.
     */
    private static byte gameState = 9;
    /**
     * When true the loading screen paints backgroundImage first; in-game reloads clear it so the
     * loading bar is drawn over the last map frame.
     */
    private static boolean drawBackground = true;
    /**
     * Step, +1 or -1, that cornerInset moves by on each phase-2 pass of map play.
     */
    private byte insetStep = 1;
    private byte cornerInset = 0;
    /**
     * Last direction bit moved in map play. A cursor left between tiles keeps gliding 4 px per
     * pass in this direction until it rests on a multiple of 16.
     */
    private byte lastDirection = 2;
    /**
     * Cursor position in map pixels. It moves in 4 px steps, rests on multiples of 16 and covers a
     * 2 x 2 tile area, so its top-left tile may go at most to mapCols - 2 and mapRows - 2.
     */
    private static int cursorX = 0;
    private static int cursorY = 0;
    /**
     * True when the 2 x 2 area under the cursor can take a new tower. updateHover recomputes it,
     * and it picks both the cursor sprite row and whether the build item opens its carousel.
     */
    private boolean buildReady = false;
    /**
     * Every placed tower, blocker and enemy, ordered by descending depth by addActor and
     * sortActors; render walks it from the end. It is replaced by an empty array rather than set
     * to null.
     */
    private static Actor[] actors = new Actor[0];
    /**
     * Fixed enemy slots created by loadLevel; a null entry is free. Spawned enemies go into the
     * highest free slot through addActor.
     */
    protected static Enemy[] enemies = null;
    /**
     * Castle health shown in the HUD. Phase 1 of map play ends the level as a defeat once it is 0
     * or less.
     */
    protected static byte castleLevel = 10;
    private static byte maxCastleLevel = 10;
    /**
     * Number of shop repairs bought; each raises the next repair price by 5 gold.
     */
    private static byte repairCount = 0;
    /**
     * Current gold, capped at 999 by setGold, which also redraws the three HUD digits.
     */
    protected static short gold = 10;
    /**
     * Tower limit read from the level data; the HUD shows maxTowers - towerCount, and the build
     * item refuses once towerCount reaches it.
     */
    private static byte maxTowers = 10;
    private static byte towerCount = 0;
    /**
     * Taken from the high bit of the level's tower-limit byte. It adds a fourth item, the shop, to
     * the in-game main menu.
     */
    private static boolean shopUnlocked = false;
    /**
     * Percentage applied to tower, upgrade-level and blocker prices. The shop lowers it by 10 per
     * purchase while above 60, so it runs 100, 90, 80, 70, 60.
     */
    protected static byte costPercent = 100;
    /**
     * Width in pixels of the loading bar, raised step by step by the loaders. setCastleLevel,
     * drawVolumeBar and the countdown bar also use it as scratch, so it only holds a loading value
     * while a load runs.
     */
    private static int loadProgress = 0;
    /**
     * Countdown ticks skipped by calling waves early: menu 2 adds the remaining cooldown.
     * recordScore adds the total to the score and compares it with the full countdown time for
     * badge kind 1.
     */
    private static short timeBonus = 0;
    protected static boolean castleUntouched = true;
    /**
     * Number of wave intervals during which nothing was bought; badge kind 6 needs it to reach 20
     * percent of waveTotal.
     */
    private static short thriftyWaves = 0;
    /**
     * Cleared by every purchase and every shop choice and re-armed at each wave start; if it is
     * still set when the next wave starts or the level ends, thriftyWaves grows by one.
     */
    private static boolean cleanRun = true;
    protected static int upgradeMask = 0;
    /**
     * Bit i is set when a tower is built from position i of buildableTypes; badge kind 4 needs one
     * bit for every buildable position.
     */
    private static int builtTypesMask = 0;
    /**
     * Tower slots; loadLevel makes ten and loadGame the saved count. A null entry is free, and
     * addActor fills from the highest index.
     */
    private static Tower[] towers = null;
    /**
     * Placed obstacles owned by the level. Unlike towers, removing one shrinks the array rather
     * than leaving a null.
     */
    private static Tower[] blockers = null;
    /**
     * Record number in the TAMonster store, built from two script bytes; loadMonster reads that
     * record into Enemy.template.
     */
    private static short waveMonsterSet = 0;
    private static byte waveDestX = 0;
    private static byte waveDestY = 0;
    /**
     * Enemies of the current wave still to appear. While it is above zero, removing the last live
     * enemy does not end the wave.
     */
    private static byte enemiesToSpawn = 0;
    /**
     * Number of wave-start entries (opcode 14) in the level script, counted by loadLevel; badges 1
     * and 6 divide by it.
     */
    private static byte waveTotal = 0;
    /**
     * Waves started so far, shown in waveLabel and saved. On the profile list of the level screen
     * it doubles as the cursor over the three bottom buttons, 0 to 2.
     */
    private static byte waveNumber = 0;
    /**
     * Countdown before the current wave: each phase-3 pass lowers it, and at zero waveActive is
     * set and spawning may begin. On the level screen update reuses it as a 0 to 7 blink and
     * animation counter.
     */
    private static short cooldown = 0;
    /**
     * Countdown length for each wave, set by script entry 8 and copied into cooldown at every wave
     * start; it also scales the HUD countdown bar.
     */
    private static short waveDelay = 255;
    /**
     * HUD text of the form wave-total(count), rebuilt at each wave start, for example "2-5(8)".
     */
    private static String waveLabel = "";
    /**
     * Tile where enemies enter, set from the level data or by script entry 34.
     */
    private static byte spawnX = 0;
    private static byte spawnY = 0;
    /**
     * Phase-1 passes left before the next enemy of the wave appears.
     */
    private static byte spawnTimer = 0;
    /**
     * The level script, one byte array per entry with its opcode in byte 0. On the level screen
     * the same field holds the four profile names shown in the slot list.
     */
    private static byte[][] scriptData = null;
    /**
     * Position of the next script entry; it is saved with the game and restored by loadGame.
     * loadLevel also borrows it as a loop counter.
     */
    private static int index = 0;
    /**
     * While set, phase 1 runs script entries back to back; entries that wait for the player or for
     * a wave clear it.
     */
    private static boolean scriptRunning = false;
    /**
     * True from the end of a wave countdown until the last enemy of the wave is removed; towers
     * fire only while it is set.
     */
    private static boolean waveActive = false;
    /**
     * Phase-1 passes to wait before the script resumes after a wave ends; removeActor sets it to
     * 10.
     */
    private static byte scriptDelay = 0;
    /**
     * For each cell of the wrapping background image, the tileMap value last drawn there, or -1
     * before anything is drawn, so moveCamera can skip cells that already match the map.
     */
    private static short[][] tileCache = null;
    /**
     * Flag byte per tile index, base tiles first and overlay tiles after mapOffset. Bit 0x80 lets
     * isTileBlocked report a tile open, 0x20 allows building, and bit 1 takes part in deciding
     * whether an overlay is drawn over its base tile.
     */
    private static byte[] tileFlags = null;
    /**
     * Number of base tile entries read from the .rts header. An overlay value v in a cell's high
     * byte refers to tile index v - 1 + mapOffset, so v 3 with mapOffset 40 gives 42.
     */
    private static int mapOffset = 0;
    /**
     * Canvas graphics taken once in the constructor; the instance draw methods paint through it
     * before flushGraphics.
     */
    private final Graphics graphics;
    private static int cameraX = 0;
    private static int cameraY = 0;
    /**
     * Set by any change that needs a redraw. run checks it once per pass, clears it and draws the
     * current state.
     */
    protected static boolean repaintNeeded = false;
    /**
     * Shared loop counter used by many methods. On the title screen it also holds the index of the
     * current ticker line.
     */
    private static int loopIndex = 0;
    /**
     * 16*11+32 = 208 px, two tiles wider than the 176-px screen, so the wrapping map cache can
     * hold the strip about to scroll in.
     */
    private static final short viewWidth = 16 * 11 + 32;
    /**
     * 16*13+16 = 224 px, two tiles more than the 192-px map area below the 16-px HUD.
     */
    private static final short viewHeight = 16 * 13 + 16;
    /**
     * 208 >> 4 gives 13 cache columns and 224 >> 4 gives 14 cache rows; moveCamera and
     * buildTileCache wrap map tiles into this 13 x 14 grid.
     */
    private static final short tilesWide = (short)(GameScreen.viewWidth >> 4);
    private static final short tilesHigh = (short)(GameScreen.viewHeight >> 4);
    /**
     * Full-screen picture for the title, splash, level map and setup screens. During map play
     * buildTileCache replaces it with the 208 x 224 wrapping cache of drawn tiles.
     */
    private static Image backgroundImage = null;
    /**
     * 176 x 16 HUD strip built by buildHeaderImage; setGold, setTowerCount and setCastleLevel draw
     * into it and skip drawing while it is null.
     */
    private static Image hudImage = null;
    /**
     * Shared sheet holding the font, frames, icons and cursor pieces. Most drawing clips a
     * rectangle and draws the whole sheet offset so the wanted region lands inside it.
     */
    protected static Image spriteSheet = null;
    /**
     * The map's tile image, eight 16-px tiles per row, loaded while null from the map id.
     */
    private static Image tileImage = null;
    /**
     * Picture drawn above the story text box in state 1.
     */
    private static Image overlayImage = null;
    /**
     * Graphics of the cache image, used by buildTileCache and moveCamera to draw tiles into it.
     */
    private static Graphics mapGraphics = null;
    /**
     * cameraX modulo viewWidth, and offsetY cameraY modulo viewHeight. render draws the cache
     * image four times from these offsets so the wrapped cache covers the view.
     */
    private static int offsetX = 0;
    private static int offsetY = 0;
    /**
     * Tile range scratch shared by buildTileCache and moveCamera: start inclusive, end exclusive,
     * clamped to the map.
     */
    private static int startTileX = 0;
    private static int startTileY = 0;
    private static int endTileX = 0;
    private static int endTileY = 0;
    private static int drawTileX = 0;
    private static int drawTileY = 0;
    private static int firstTileX = 0;
    /**
     * Scratch tile index in the cache and hover code. During name entry on the level screen it is
     * also the cursor over the character grid: 0 to 58 pick glyphs, 59 deletes, 60 confirms and 61
     * cancels.
     */
    private static int cursorIndex = 0;
    /**
     * Map cells indexed [column][row]. The low byte is the base tile index and the high byte, when
     * nonzero, is an overlay tile number plus one.
     */
    private static short[][] tileMap = null;
    /**
     * Map width in tiles, eight times the stored width byte; mapRows likewise for height.
     */
    protected static int mapCols = 0;
    private static int mapRows = 0;
    /**
     * Row of levelMarkers chosen on the level map. Before a level loads update replaces it with
     * that row's level id, and the save record and score code use it during play.
     */
    private static byte currentLevel = 0;
    /**
     * Music track number read from the level data; newGame plays it.
     */
    private static byte levelTrack = 0;
    /**
     * Drawing scratch shared by many methods as an x position or loop counter; the title and build
     * carousels put their slide offset in it.
     */
    private static int carouselOffset = 0;
    private static int colIndex = 0;
    /**
     * Row cursor for several lists: the profile slot on the level screen, the entry of the upgrade
     * list in menu 9, and after recordScore the levelMarkers row whose badges drawResults shows.
     */
    private static byte listCursor = 0;
    /**
     * Tower types the level allows, in carousel order; each level data byte holds the type in bits
     * 2 to 7.
     */
    private static byte[] buildableTypes = new byte[0];
    /**
     * Upgrade ids the level offers; loadUpgradeOptions filters them per tower, and badge kind 3
     * needs each of their bits in upgradeMask.
     */
    private static byte[] levelUpgrades = new byte[0];
    /**
     * Which panel is open within the current gameState; the same number means different panels in
     * states 2, 3, 5 and 9.
     */
    private static byte menuScreen = 0;
    private static byte menuCursor = 0;
    /**
     * Chosen language 0 to 4, in the order drawLanguageMenu lists them, or -1 when no options
     * record was read. Texts and story pages are loaded from files numbered by it.
     */
    private static byte language = 0;
    /**
     * One row per in-game ring menu, indexed by menuScreen - 1; render passes each byte's low
     * nibble as the tile and its high nibble as the overlay to drawTile, one byte per ring slot.
     */
    private static final byte[][] slotPatterns = new byte[][]{{48, 8, 2, 91}, {4, 5}, {4, 5}, {1, 9, 6, 53}, {32, 96, 16}, {4, 5}, {4, 5}, {12, 12, 12, 12}, {0}, {82, 66, 80, 87}, {4, 5}};
    /**
     * Upgrade ids the selected tower may take, built by loadUpgradeOptions; null when there are
     * none, which also hides the third item of the tower menu.
     */
    private static byte[] upgradeOptions = null;
    /**
     * Number of items on the current ring menu. setCursor, startMoveForward and advanceMove divide
     * 12 by it, so it must not be 0.
     */
    private static byte menuItemCount = 1;
    /**
     * Twelve x, y pairs around the ring center; ring code reads pair p at indices 2p and 2p + 1
     * and wraps with the array length.
     */
    private static final int[] directionOffsets = new int[]{-16, -48, -1, -43, 11, -31, 16, -16, 11, -1, -1, 11, -16, 16, -31, 11, -43, -1, -48, -16, -43, -31, -31, -43};
    /**
     * Center x of the ring and carousel menus; menuTop is their top y. The title, level and
     * in-game menus share both.
     */
    private static int carouselCenterX = 88;
    private static int menuTop = 104;
    /**
     * -1 while no slide or ring turn runs; otherwise the step count that advanceMove moves each
     * pass until the turn ends.
     */
    private static byte slideCounter = -1;
    private static byte slideDirection = 0;
    /**
     * Ring rotation in twelfths of a turn, kept in 0 to 11.
     */
    private static byte angle = 0;
    /**
     * Index in towers of the tower under the cursor, set by updateHover, or -1; selectedBlocker
     * the same for blockers.
     */
    private static byte selectedTower = -1;
    private static byte selectedBlocker = -1;
    /**
     * When set by START, highlightedTower and highlightedBlocker keep their values while the
     * cursor moves, so one range stays drawn.
     */
    private static boolean highlightActive = false;
    private static byte highlightedTower = -1;
    private static byte highlightedBlocker = -1;
    /**
     * Byte position in dataBuffer where the current story page begins.
     */
    private static int storyPos = 0;
    /**
     * Shared byte buffer: the story text being shown, or the name being typed on the level screen.
     */
    private static byte[] dataBuffer = null;
    /**
     * Indexed by glyph code minus one. Text bytes and KEYBOARD_CHARS positions use the same codes,
     * so drawEncoded and drawText share this table.
     */
    private static final short[] glyphTable = new short[]{5, 1285, 2565, 3845, 5125, 6405, 7685, 8965, 10241, 10501, 11781, 13061, 14343, 16134, 17669, 18949, 20230, 21765, 23045, 24325, 25605, 26885, 28169, 30469, 31749, -32507, -31227, -29947, -28667, -27387, -26107, -24827, -23547, -22267, -20988, -19963, -18683, -17407, -17150, 21, 1297, 1561, 3861, 5141, 6421, 7701, 8980, 10005, 11284, 12309, 13589, 14871, 16661, 17941, 19221, 20501, 21781, 23061, 24341, 25621, 26899, 27669, 28949, 30229, 31509, -32747, -31467, -30187, -28907, -27630, -27119, -26863, -26603, -25327, -25069, -24302, -23790, -23277, -22507, -21228, -20201, -18414, -17902, -17391, 37, 1317, 2597, 3877, 5157, 6434, 6946, 7462, 8997, 10277, 11557, 12837, 14117, -29947, 15396, 16420, 17441, 17701, 18981, 20261, 21541, 22821, 24098, 24610, 25123, 25891, 26661, 27941, 29221, 30501, 31269, -32475, -31192, -29143, -26843, -25563, -24283, -23003, -21723, -20445, -19677, -18907, -17627, 57, 2361, 4661, 5941, 7221, 8501, 9782, 11318, 12853, 14133, 15413, 16693, 17973, 19253, 20533, 21813};
    /**
     * Text tables filled by loadTexts from the language's text file as encoded glyph bytes; the
     * array sizes fix how many entries loadTexts reads into each.
     */
    private static byte[][] badgeNames = new byte[7][0];
    private static byte[][] labels = new byte[44][0];
    private static byte[][] titleMenuLabels = new byte[6][0];
    private static byte[][] mapMenuLabels = new byte[6][0];
    private static byte[][] levelScreenTexts = new byte[13][0];
    private static byte[][] resultTexts = new byte[5][0];
    private static byte[][] messageTexts = new byte[22][0];
    private static byte[][] tickerLines = new byte[29][0];
    private static byte[][] helpTexts = new byte[34][0];
    private static byte[][] shopTexts = new byte[8][0];
    protected static byte[][] categoryLabels = new byte[3][0];
    /**
     * Message to show, or -1. drawMessage reads entries 2*messageId and 2*messageId + 1 of
     * messageTexts, and the next key press clears it.
     */
    private static byte messageId = -1;
    /**
     * Loading spinner counter, counting 31 down to 0 and wrapping; its bits 3 and 4 pick the
     * spinner stroke.
     */
    private static byte loadingFrame = 0;
    private static int drawX = 0;
    private static int drawY = 0;
    /**
     * Walker overlays updated and drawn above the actors; addOverlay and removeOverlay grow and
     * shrink it by copying, and null means none.
     */
    private static Walker[] effects = null;
    private static Walker[] tempOverlays = null;
    private static int sortEnd = 0;
    private static int sortMin = 0;
    private static Actor swapActor = null;
    /**
     * Score shown on the result screens, set by recordScore together with resultCode.
     */
    private static int resultScore = 0;
    private static String resultCode = null;
    /**
     * Scroll position of the title ticker; the current line is drawn starting at x 176 - tickerX.
     */
    private static short tickerX = 0;
    /**
     * One row per level: an id, then the marker x and y on the level map. recordScore and endLevel
     * match ids using the low 4 bits of the first value.
     */
    private static short[][] levelMarkers = new short[][]{{0, 153, 87}, {1, 129, 108}, {2, 146, 121}, {3, 163, 131}, {4, 144, 150}, {5, 110, 139}, {6, 58, 58}, {7, 76, 51}, {8, 96, 42}, {9, 30, 29}, {10, 9, 69}, {11, 11, 121}};
    /**
     * Four badge kinds per level, indexed level * 4 + slot, so twelve levels give 48 entries.
     */
    private static final byte[] levelGoals = new byte[]{0, 1, 4, 6, 0, 1, 4, 6, 0, 1, 4, 6, 0, 1, 4, 6, 0, 1, 4, 6, 1, 2, 3, 4, 0, 2, 5, 6, 1, 2, 5, 6, 2, 3, 4, 5, 2, 3, 4, 6, 0, 1, 3, 5, 0, 2, 4, 6};
    /**
     * Six highscore places of the current level, two rows each: the encoded name, then the score
     * as high and low byte.
     */
    private static byte[][] highscoreTable = null;
    /**
     * While set, finished levels file no score and the level map shows "(C)" before the level
     * number.
     */
    private static boolean cheatEnabled = false;
    /**
     * Opens every marker on the level map and skips unlocking on victory.
     */
    private static boolean allLevelsOpen = false;
    /**
     * Extra starting gold and castle health added by loadLevel on a fresh start; resetGame clears
     * both.
     */
    private static byte bonusCredits = 0;
    private static byte bonusHealth = 0;
    /**
     * Text and frame drawing scratch. drawWrappedText keeps its pen and segment positions here, so
     * segmentStart survives the call for hasNextStoryPage.
     */
    private static int clipX = 0;
    private static int clipY = 0;
    private static int penX = 0;
    private static int penY = 0;
    private static int lineStartX = 0;
    private static int segmentStart = 0;
    private static int byteCursor = 0;
    private static int glyphIndex = 0;
    private static int glyph = 0;
    /**
     * The current music player, or null; currentSong is its track number, or -1 when none plays.
     */
    private static Player musicPlayer = null;
    private static int currentSong = -1;
    /**
     * muted follows volume reaching 0 in volumeDown and playTrack; volume runs 0 to maxVolume in
     * steps of 15.
     */
    private static boolean muted = false;
    private static int volume = 60;
    private static int maxVolume = 180;
    /**
     * Job number for the loader thread, read through getLoadMode; it is set just before each new
     * Thread(gameLoop) is started.
     */
    private static byte loadMode = 0;
    /**
     * One Runnable instance shared by every loader thread.
     */
    private Runnable gameLoop = new GameLoop(this);

    GameScreen() {
        // false keeps normal key events delivered to this canvas. Options are loaded before the
        // start screen is chosen because language and volume decide it.
        super(false);
        this.setFullScreenMode(true);
        // Taken after setFullScreenMode, which may give the canvas a new offscreen buffer.
        graphics = this.getGraphics();
        GameScreen.loadOptions();
        gameState = 9;
        // A missing options record (language -1) starts setup on the language page. A record with
        // volume above 0 also starts setup, on the music page with cursor 1. A saved volume of 0
        // goes straight to the splash state and starts the loader with loadMode 0.
        if (language == -1) {
            menuScreen = 0;
        } else if (volume > 0) {
            menuScreen = 1;
            menuCursor = 1;
        } else {
            gameState = 8;
            drawBackground = true;
            menuScreen = 0;
            menuCursor = 0;
            loadProgress = 0;
            loadMode = 0;
            new Thread(this.gameLoop).start();
        }
        // The sprite sheet is needed by every screen. Setup shows /t.png behind its menus and the
        // splash shows /l.png. A failed load is ignored and leaves the image null.
        try {
            GameScreen.backgroundImage = null;
            GameScreen.spriteSheet = Image.createImage("/sys.png");
            if (gameState == 9) {
                GameScreen.backgroundImage = Image.createImage("/t.png");
            } else {
                GameScreen.backgroundImage = Image.createImage("/l.png");
            }
        }
        catch (IOException ignored) {
        }
        // Starts both the 2000-ms splash timer and the 300-ms key debounce from construction.
        lastInputTime = System.currentTimeMillis();
        repaintNeeded = true;
    }

    /**
     * Tells whether the mid-level save of the current profile slot was made in level levelId; case
     * 14 of run writes currentLevel as the first byte of that record.
     */
    private static boolean hasSaveSlot(int levelId) {
        byte[] record;
        // A missing record or a first unsigned byte other than levelId gives false. With no slot
        // set, the name becomes "TDSave-1".
        if ((record = loadRecord(SAVEFILE_PREFIX + saveSlot, 0)) != null && (record[0] & 0xFF) == levelId) {
            return true;
        }
        return false;
    }

    /**
     * Called at construction and again before continuing from the title, so saveSlot matches the
     * stored options each time.
     */
    private static final synchronized void loadOptions() {
        byte[] record;
        // The options record must be exactly 3 bytes: slot, volume as unsigned 0..255,
        // and language. Anything else marks language and slot as -1 and leaves volume
        // unchanged.
        if ((record = loadRecord("VDBTOptions", 0)) != null && record.length == 3) {
            saveSlot = record[0];
            volume = record[1] & 0xFF;
            language = record[2];
            // applyVolume does nothing until a player exists; playTrack applies the volume itself
            // when it creates one.
            GameScreen.applyVolume();
            return;
        }
        language = -1;
        saveSlot = -1;
        GameScreen.applyVolume();
    }

    /**
     * Writes slot, volume and language as the three-byte options record, overwriting record 1 or
     * creating the store. volume is cut to a byte; maxVolume 180 fits as unsigned and loadOptions
     * reads it back with & 0xFF.
     */
    private static final synchronized void saveOptions() {
        byte[] options = new byte[3];
        options[0] = saveSlot;
        options[1] = (byte)volume;
        options[2] = language;
        saveRecord("VDBTOptions", options, 0, options.length, true, 1);
    }

    /**
     * References are dropped before System.gc so the images and map arrays can be reclaimed.
     * actors, buildableTypes and levelUpgrades are left as empty arrays, not null.
     */
    private static final void resetGame() {
        // The loading bar is shown at 30 px while the old level is dropped.
        loadProgress = 30;
        repaintNeeded = true;
        GameScreen.backgroundImage = null;
        tileImage = null;
        hudImage = null;
        overlayImage = null;
        tileCache = null;
        tileMap = null;
        tileFlags = null;
        mapGraphics = null;
        enemies = null;
        actors = null;
        actors = new Actor[0];
        towers = null;
        blockers = null;
        scriptData = null;
        if (effects != null) {
            effects = null;
        }
        buildableTypes = null;
        buildableTypes = new byte[0];
        levelUpgrades = null;
        levelUpgrades = new byte[0];
        waveMonsterSet = 0;
        enemiesToSpawn = 0;
        waveNumber = 0;
        cooldown = 0;
        waveActive = false;
        timeBonus = 0;
        selectedTower = -1;
        selectedBlocker = -1;
        highlightedBlocker = -1;
        highlightedTower = -1;
        highlightActive = false;
        // Cheat bonuses are cleared here, so they last until the next reset; allLevelsOpen is left
        // as it is.
        cheatEnabled = false;
        bonusCredits = 0;
        bonusHealth = 0;
        listCursor = 0;
        System.gc();
    }

    /**
     * Drops the level-screen picture and highscores and returns the level-screen panel, cursors
     * and animation counters to their start values.
     */
    private static final void unloadLevel() {
        GameScreen.backgroundImage = null;
        listCursor = 0;
        slideCounter = -1;
        cooldown = 0;
        highscoreTable = null;
        menuCursor = 0;
        menuScreen = 0;
        System.gc();
    }

    /**
     * Drops the title picture and resets the list cursor before another screen loads its own
     * image.
     */
    private static final void clearTitle() {
        GameScreen.backgroundImage = null;
        listCursor = 0;
        System.gc();
    }

    /**
     * Returns to the title screen in state 3. playTrack(0) does nothing if track 0 already plays,
     * and loopIndex 0 restarts the ticker at its first line.
     */
    private static void showTitleScreen() {
        try {
            GameScreen.backgroundImage = null;
            GameScreen.backgroundImage = Image.createImage("/t.png");
        }
        catch (IOException ignored) {
        }
        slideCounter = -1;
        menuCursor = 0;
        menuScreen = 0;
        loopIndex = 0;
        GameScreen.playTrack(0);
        gameState = 3;
        repaintNeeded = true;
    }

    /**
     * Opens the level screen in state 5. With a slot chosen but no profile in memory the profile
     * is read first. Without a profile the screen opens on the slot list; with one it opens on the
     * level map at the furthest unlocked level.
     */
    private static final void loadLevelScreen() {
        try {
            GameScreen.backgroundImage = null;
            GameScreen.backgroundImage = Image.createImage("/m.png");
        }
        catch (IOException ignored) {
        }
        if (saveSlot != -1 && saveData == null) {
            GameScreen.restoreSaveSlot(saveSlot);
        }
        // With no save loaded, all four slots are read into a fresh four-entry scriptData.
        if (saveData == null) {
            menuScreen = 1;
            index = 0;
            waveNumber = 0;
            scriptData = null;
            scriptData = new byte[4][0];
            GameScreen.loadSaveSlot(0);
            GameScreen.loadSaveSlot(1);
            GameScreen.loadSaveSlot(2);
            GameScreen.loadSaveSlot(3);
        } else {
            menuScreen = -1;
            currentLevel = 0;
            // This parses as (currentLevel + 1) << 1, so each level owns two bytes of saveData[1]
            // and the even byte being nonzero marks it reached. The scan stops at the first zero
            // and at most at levelMarkers.length - 1. For example, nonzero bytes at 2 and 4 with a
            // zero at 6 give currentLevel 2.
            while (currentLevel + 1 < levelMarkers.length && saveData[1][currentLevel + 1 << 1] != 0) {
                currentLevel++;
            }
        }
        cursorIndex = 0;
        slideCounter = -1;
        cooldown = 0;
        GameScreen.playTrack(0);
        gameState = 5;
        repaintNeeded = true;
    }

    /**
     * Drops every image, level array and the tower and walker sheets and stops music; the title
     * menu calls it before quitting.
     */
    protected static final void releaseResources() {
        GameScreen.resetGame();
        GameScreen.clearTitle();
        GameScreen.unloadLevel();
        Tower.setSprites(null);
        Walker.setSheet(null);
        GameScreen.stopMusic();
    }

    /**
     * Sets a zero or negative camera offset that keeps the cursor centered until a map edge.
     * Example with mapCols 30 (480 px) and cursorX 200: 208 is above 88 and below 392, so cameraX
     * = 88 - 200 - 8 = -120. A map no wider than 176 px keeps cameraX 0.
     */
    private static final void updateCamera() {
        if (176 >= mapCols << 4) {
            cameraX = 0;
        } else if (cursorX + 8 <= 88) {
            cameraX = 0;
        } else if (cursorX + 8 >= (mapCols << 4) - 88) {
            cameraX = 176 - (mapCols << 4);
        } else {
            cameraX = 88 - cursorX - 8;
        }
        // The map area is 192 px high, so the centering line is at 96. Example with mapRows 20
        // (320 px) and the cursor near the bottom: cameraY = 208 - 320 - 16 = -128, which puts the
        // last map row at the bottom of the area.
        if (192 >= mapRows << 4) {
            cameraY = 0;
        } else if (cursorY + 8 <= 96) {
            cameraY = 0;
        } else if (cursorY + 8 >= (mapRows << 4) - 96) {
            cameraY = 208 - (mapRows << 4) - 16;
        } else {
            cameraY = 96 - cursorY - 8;
        }
    }

    // Redraws the column or row of tiles that scrolled into view into the wrapping tile cache.
    private static final void moveCamera(int dx, int dy) {
        // Called before updateCamera, so the strip is chosen from the old camera. Moving right
        // fills cache column (-cameraX + 192) >> 4, moving left the column just left of the view,
        // and the passed dx or dy is then replaced by the strip's length in tiles.
        if (dx != 0) {
            startTileY = -cameraY >> 4;
            dy = tilesHigh;
            if (dx > 0) {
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
        // Map coordinates wrap into the 13 x 14 cache, so map column 27 lands in cache column 27 %
        // 13 = 1; the checks inside the loops restart at 0 when the strip crosses the cache edge.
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
                // Only a cell whose cached value differs from the map is redrawn, so scrolling
                // back over a strip already drawn costs no drawing.
                if (tileCache[drawTileX][drawTileY] != tileMap[drawX][drawY]) {
                    tileCache[drawTileX][drawTileY] = tileMap[drawX][drawY];
                    cursorIndex = tileMap[drawX][drawY] & 0xFF;
                    mapGraphics.setClip(drawTileX << 4, drawTileY << 4, 16, 16);
                    // Tile index t sits at column t & 7 and row t >> 3 of the tile image; drawing
                    // the image at (cell - column) * 16, (cell - row) * 16 inside a 16-px clip
                    // shows that tile. Example: index 10 is column 2, row 1.
                    mapGraphics.drawImage(tileImage, drawTileX - (cursorIndex & 7) << 4, drawTileY - (cursorIndex >> 3) << 4, 20);
                    // The high byte is an overlay number plus one; adding mapOffset - 1 turns it
                    // into a tile index, and it is drawn over the base tile only when the
                    // tileFlags test below allows it.
                    if ((cursorIndex = tileMap[drawX][drawY] >> 8 & 0xFF) > 0) {
                        cursorIndex += mapOffset - 1;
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
     * Rebuilds the whole cache image for the current camera: every cell is first marked -1, then
     * each visible map tile and its overlay are drawn into the cell the wrap assigns, the same way
     * moveCamera draws a single strip.
     */
    private static final void buildTileCache() {
        GameScreen.backgroundImage = null;
        mapGraphics = (GameScreen.backgroundImage = Image.createImage(viewWidth, viewHeight)).getGraphics();
        tileCache = null;
        tileCache = new short[tilesWide][tilesHigh];
        // carouselOffset and colIndex are borrowed as column and row counters to fill the cache
        // with -1.
        carouselOffset = tileCache.length - 1;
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
     * Tells whether tile (tileX, tileY) is closed. Outside the map it always is. A base tile
     * without flag 0x80 is closed; with it, the tile is open unless an overlay is present whose
     * own flags lack 0x80. cursorIndex is overwritten as scratch.
     */
    static final boolean isTileBlocked(int tileX, int tileY) {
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
     * Appends effect by copying into an array one longer; tempOverlays only holds the new array
     * during the swap and is null afterwards.
     */
    protected static final void addOverlay(Walker effect) {
        if (effects == null) {
            effects = new Walker[1];
            effects[0] = effect;
            return;
        }
        GameScreen.tempOverlays = new Walker[effects.length + 1];
        System.arraycopy(effects, 0, tempOverlays, 0, effects.length);
        tempOverlays[effects.length] = effect;
        effects = null;
        effects = tempOverlays;
        tempOverlays = null;
    }

    /**
     * Removes the first match found from the end and closes the gap. With one or no entries the
     * list becomes null whatever is passed, and an effect missing from a longer list leaves it
     * unchanged.
     */
    protected static final void removeOverlay(Walker effect) {
        if (effects != null && effects.length > 1) {
            loopIndex = effects.length - 1;
            while (loopIndex != -1 && effects[loopIndex] != effect) {
                --loopIndex;
            }
            if (loopIndex != -1) {
                GameScreen.tempOverlays = new Walker[effects.length - 1];
                System.arraycopy(effects, 0, tempOverlays, 0, loopIndex);
                if (loopIndex < tempOverlays.length) {
                    System.arraycopy(effects, loopIndex + 1, tempOverlays, loopIndex, tempOverlays.length - loopIndex);
                }
                effects = null;
                effects = tempOverlays;
                tempOverlays = null;
            }
        } else {
            effects = null;
        }
    }

    /**
     * Stores the level and, once the HUD exists, repaints its castle area: ten clipped sheet
     * pieces restore the background from x 106 to 172, then the bar and the number at x 135 are
     * drawn.
     */
    protected static final void setCastleLevel(int level) {
        castleLevel = (byte)level;
        if (hudImage != null) {
            Graphics g = hudImage.getGraphics();
            g.setClip(106, 1, 8, 13);
            g.drawImage(spriteSheet, 26, -95, 20);
            g.setClip(114, 1, 7, 13);
            g.drawImage(spriteSheet, 33, -95, 20);
            g.setClip(121, 1, 7, 13);
            g.drawImage(spriteSheet, 40, -95, 20);
            g.setClip(128, 1, 7, 13);
            g.drawImage(spriteSheet, 47, -95, 20);
            g.setClip(135, 1, 7, 13);
            g.drawImage(spriteSheet, 54, -95, 20);
            g.setClip(142, 1, 7, 13);
            g.drawImage(spriteSheet, 61, -95, 20);
            g.setClip(149, 1, 7, 13);
            g.drawImage(spriteSheet, 68, -95, 20);
            g.setClip(156, 1, 7, 13);
            g.drawImage(spriteSheet, 75, -95, 20);
            g.setClip(163, 1, 1, 13);
            g.drawImage(spriteSheet, 80, -95, 20);
            g.setClip(164, 1, 8, 13);
            g.drawImage(spriteSheet, 83, -95, 20);
            // The bar is 64px wide: castleLevel*64/maxCastleLevel. For 7 of 10 this gives 44, drawn as
            // five 8px pieces at x = 143, 135, 127, 119, 111 and a 4px remainder at 107. A
            // maxCastleLevel of 0 throws ArithmeticException. loadProgress is reused as scratch, so its
            // old value is lost.
            loadProgress = (castleLevel << 6) / maxCastleLevel;
            while (loadProgress >= 8) {
                g.setClip(107 + loadProgress - 8, 2, 8, 11);
                g.drawImage(spriteSheet, -21 + loadProgress - 8, -94, 20);
                loadProgress -= 8;
            }
            if (loadProgress > 0) {
                g.setClip(107, 2, loadProgress, 11);
                g.drawImage(spriteSheet, -21, -94, 20);
            }
            g.setClip(0, 0, 176, 16);
            GameScreen.drawText(g, "" + castleLevel, 135, 1);
        }
    }


    /** Ostatnia wylosowana liczba. */
    private static int lastRandom = 0;

    /**
     * Zwraca liczbe losowa w przedziale [0; bound-1].
     * @param bound zakres liczb losowych
     * @return liczba losowa
     */
    protected static final int randomInt( int bound) {
        // Losuj liczbe wywolujac nextInt(); jesli jest ujemna, zamien jej znak
        if( (lastRandom = random.nextInt()) < 0)
            return -lastRandom % bound;

        // Java's % keeps the sign of the dividend, so the negation above is what keeps the result
        // non-negative; bound must be non-zero or this throws ArithmeticException.
        return lastRandom % bound;
    }

    /** Dodaje aktora. */
    private static final void addActor(Actor actor, boolean blocker) {
        // slot stays -1 if actor is neither Enemy nor Tower, or if its array has no null slot, and then
        // the actor is not added.
        int slot = -1;

        // An Enemy goes to enemies, a Tower to towers or, when blocker is true, to blockers. Each
        // search starts at the highest index, so with slots [A, null, null] the actor lands at
        // index 2.
        if (actor instanceof Enemy) {
            // Dodaj aktora do tablicy wrogow, jeśli ta pozycja w tablicy jest pusta
            for (slot = enemies.length - 1; slot != -1; --slot) {
                if (enemies[slot] == null) {
                    enemies[slot] = (Enemy) actor;
                    break;
                }
            }
        } else if (actor instanceof Tower && !blocker) {
            // Dodaj aktora do tablicy wież, jeśli ta pozycja w tablicy jest pusta
            for (slot = towers.length - 1; slot != -1; --slot) {
                if (towers[slot] == null) {
                    towers[slot] = (Tower) actor;
                    // The HUD counter is raised only for towers, not for blockers.
                    setTowerCount(towerCount + 1);
                    break;
                }
            }
        } else if (actor instanceof Tower && blocker) {
            // Dodaj aktora do drugiej tablicy, jeśli ta pozycja w tablicy jest pusta
            for (slot = blockers.length - 1; slot != -1; --slot) {
                if (blockers[slot] == null) {
                    blockers[slot] = (Tower) actor;
                    break;
                }
            }
        }

        // Nie znaleziono wolnego miejsca w tablicach, akcja jest przerwana
        if (slot == -1)
            return;

        // Podstawowa inicjalizacja obiektu
        actor.updateDepth();

        // Dodaj aktora do tablicy
        Actor[] grown = new Actor[actors.length + 1];
        int insertAt = 0;
        int depth = actor.getDepth();

        // Pierw wyszukaj indeks miejsca które interesuje nas w naszej tablicy
        for (; insertAt < actors.length; ++insertAt) {
            // The array is kept in descending layer order, so the new actor goes before the first
            // one whose layer is not higher: for layers [5,3,1] and depth=3, insertAt is 1, giving
            // [5,new,3,1].
            if (actors[insertAt].getDepth() <= depth)
                break;
        }

        // Przekopiuj tablice z wstepnym indeksem 0
        if (insertAt > 0)
            System.arraycopy(actors, 0, grown, 0, insertAt);

        // I za naszym miejscem reinsertnij kolejna sekwencje obiektów
        System.arraycopy(actors, insertAt, grown, insertAt + 1, actors.length - insertAt);
        grown[insertAt] = actor;
        actors = null;
        actors = grown;
    }

    /** Usuwa aktora. */
    protected static final void removeActor(Actor actor, boolean blocker) {
        // slot ends as the index found in the typed array or -1, and i as the actor's position in
        // actors.
        int i, slot = -1;

        // Enemies and towers leave a null behind in their fixed arrays, while a blocker's array is
        // shrunk by one.
        if (actor instanceof Enemy) {
            // Samo usuwanie wroga
            for (slot = enemies.length - 1; slot != -1; --slot) {
                if (enemies[slot] == actor) {
                    enemies[slot] = null;
                    boolean allEmpty = true;

                    // When enemiesToSpawn is above zero, clearing the last enemy does not trigger the
                    // reset below.
                    if (enemiesToSpawn > 0)
                        break;

                    for (int check2 = enemies.length - 1; check2 != -1; --check2) {
                        if (enemies[check2] != null) {
                            allEmpty = false;
                            break;
                        }
                    }
                    // With no enemy left the wave is over: towers stop firing in phase 3 and the
                    // script resumes after 10 phase-1 passes.
                    if (allEmpty) {
                        waveActive = false;
                        scriptDelay = 10;
                    }

                    break;
                }
            }
        } else if (actor instanceof Tower && !blocker) {
            // Samo usuwanie wieży
            for (slot = towers.length - 1; slot != -1; --slot) {
                if (towers[slot] == actor) {
                    towers[slot].clear();
                    towers[slot] = null;
                    // The HUD counter falls, so a sold tower frees a place under maxTowers.
                    setTowerCount(towerCount - 1);
                    break;
                }
            }
        } else if (actor instanceof Tower && blocker) {
            // Usuwanie z drugiej tablicy, ktora jest przy tym skracana
            for (slot = blockers.length - 1; slot != -1; --slot) {
                if (blockers[slot] == actor) {
                    blockers[slot].clear();
                    blockers[slot] = null;
                    Tower[] shrunk = new Tower[blockers.length - 1];
                    System.arraycopy(blockers, 0, shrunk, 0, slot);
                    // There is nothing to copy after slot when slot was the last index.
                    if (slot < shrunk.length) {
                        System.arraycopy(blockers, slot + 1, shrunk, slot, shrunk.length - slot);
                    }
                    blockers = null;
                    blockers = shrunk;
                    break;
                }
            }
        }
        if (slot == -1)
            return;

        // Finds the actor's position in the depth-ordered list.
        for (i = actors.length - 1; i != -1; --i) {
            if (actors[i] == actor)
                break;
        }
        // A list of one element becomes a fresh empty array.
        if (actors.length - 1 <= 0) {
            actors = new Actor[0];
            return;
        }
        // The list is rebuilt one shorter, copying the parts before and after position i.
        Actor[] shrunk = new Actor[actors.length - 1];
        System.arraycopy(actors, 0, shrunk, 0, i);
        if (i < shrunk.length) {
            System.arraycopy(actors, i + 1, shrunk, i, shrunk.length - i);
        }

        actors = null;
        actors = shrunk;
    }

    /** Sortuj aktorow malejaco wedlug warstwy. */
    private static final void sortActors() {
        // This is a selection sort: each pass moves the lowest layer to sortEnd-1, leaving the
        // array sorted by descending layer. loopIndex, sortMin and swapActor are static, so two
        // sorts must not overlap.
        sortEnd = actors.length;

        while (sortEnd > 0) {
            sortMin = sortEnd - 1;
            for (loopIndex = sortEnd - 2; loopIndex != -1; --loopIndex) {
                if (actors[loopIndex].getDepth() < actors[sortMin].getDepth())
                    sortMin = loopIndex;
            }
            if (sortEnd - 1 != sortMin) {
                swapActor = actors[sortMin];
                actors[sortMin] = actors[sortEnd - 1];
                actors[sortEnd - 1] = swapActor;
                swapActor = null;
            }

            --sortEnd;
        }
    }

    /** Uruchamiana metoda uruchamiajca watek gry. */
    final synchronized void startThread() {
        resumeMusic();
        gameThread = new Thread( this );
        gameThread.start();
    }

    /** Zatrzymuje watek gry. */
    final synchronized void stopThread() {
        // Clearing gameThread makes run exit at its next loop test. Music is paused rather than
        // stopped, so startThread can resume it.
        gameThread = null;
        pauseMusic();
    }

    /** Ustawia licznik i odswieza go na pasku HUD. */
    private static final void setTowerCount(int count) {
        // Stores the count and, once the HUD exists, redraws the two-digit towers-left field,
        // restoring its background first.
        towerCount = (byte) count;
        if(hudImage != null) {
			Graphics g = hudImage.getGraphics();
			g.setClip(21, 1, 9, 13);
			g.drawImage(spriteSheet, -59, -95, 20);
			g.setClip(30, 1, 9, 13);
			g.drawImage(spriteSheet, -50, -95, 20);
			// This shows maxTowers minus towerCount as two digits, for example 10-3 gives "0" and
			// "7".
			drawText(g,"" + ((maxTowers - towerCount) / 10 % 10), 23, 1);
			drawText(g,"" + (maxTowers - towerCount) % 10, 32, 1);
        }
    }

    /** Ustawia zloto (najwyzej 999) i odswieza je na pasku HUD. */
    protected static final void setGold(int amount) {
		gold = (short) (amount > 999 ? 999 : amount);
		// The three HUD digit cells are cleared with background pieces, then hundreds, tens and
		// units are drawn, so 57 shows "0", "5", "7".
		if(hudImage != null) {
			Graphics g = hudImage.getGraphics();
			g.setClip(57, 1, 9, 13);
			g.drawImage(spriteSheet, -23, -95, 20);
			g.setClip(66, 1, 9, 13);
			g.drawImage(spriteSheet, -14, -95, 20);
			g.setClip(75, 1, 9, 13);
			g.drawImage(spriteSheet, -5, -95, 20);
			drawText(g,"" + (gold / 100 % 10), 59, 1);
			drawText(g,"" + (gold / 10 % 10), 68, 1);
			drawText(g,"" + gold % 10, 77, 1);
		}
    }

/**
 * A single run() loop drives the game, with gameState choosing the work each pass. 0 is map
 * play, 1 story text, 2 in-game menu, 3 title screen, 4 loading, 8 splash and 9 first-run setup.
 * Nearly all state is static.
 */
   public final void run() {
      try {
         while (gameThread == Thread.currentThread()) {
            // Also the time stamp each debounced key press stores in lastInputTime.
            frameStart = System.currentTimeMillis();
            animTick += 1L;
            switch (gameState) {
               case 0:
                  // Enemies appear only in phase 1 after the countdown has run out. spawnTimer is
                  // reloaded from Enemy.getTicksPerTile, so consecutive enemies are that many
                  // phase-1 passes apart, and each starts at the spawn tile in pixels.
                  if (enemiesToSpawn > 0 && cooldown <= 0 && (animTick & 3L) == 1L && --spawnTimer <= 0) {
                     addActor(new Enemy(spawnX << 4, spawnY << 4), false);
                     enemiesToSpawn--;
                     spawnTimer = Enemy.getTicksPerTile();
                  }
                  // Work is spread over four phases of animTick, so each system runs only every
                  // fourth pass. Phase 0 updates effects; phase 1 runs the script, blockers,
                  // enemies and the castle check; phase 2 updates effects again and moves the bob;
                  // phase 3 runs towers or the wave countdown.
                  switch ((int) (animTick & 3L)) {
                     case 0:
                        if (effects != null) {
                           loopIndex = effects.length - 1;
                           while (loopIndex != -1) {
                              effects[loopIndex].update();
                              loopIndex--;
                           }
                        }
                        break;
                     case 1:
                        // scriptDelay counts down only while above zero; when it reaches zero the
                        // script runs again if entries remain.
                        if (scriptDelay > 0) {
                           scriptRunning = --scriptDelay <= 0 && scriptData != null && index < scriptData.length;
                        }
                        // Script entries run back to back in one pass until one clears
                        // scriptRunning (story text, wave start, level end) or the script runs
                        // out. index is still advanced past the entry that stopped it, so
                        // resuming continues at the following entry.
                        while (scriptRunning && scriptData != null && index < scriptData.length) {
                           switch (scriptData[index][0]) {
                              // Story entry: bytes 1 and 2 give a big-endian record number in
                              // TTD_STORY, and loadRecord adds 1 to it. State 1 shows the pages;
                              // an empty text goes straight back to play.
                              case 3:
                                 storyPos = 0;
                                 dataBuffer = null;
                                 dataBuffer = loadRecord("TTD_STORY", (scriptData[index][1] & 0xff) << 8 | scriptData[index][2] & 0xff);
                                 segmentStart = 0;
                                 gameState = hasNextStoryPage() ? (byte) 1 : (byte) 0;
                                 scriptRunning = false;
                                 repaintNeeded = true;
                                 break;
                              case 8:
                                 // Hard difficulty (2) takes 50 off the wave countdown with a
                                 // minimum of 1, so 120 becomes 70 and 40 becomes 1.
                                 waveDelay = (short) (scriptData[index][1] & 0xff);
                                 if (Enemy.difficulty == 2 && (waveDelay -= 50) < 1) {
                                    waveDelay = 1;
                                 }
                                 break;
                              case 14:
                                 {
                                    // save the game, then start the next wave
                                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                    DataOutputStream out = new DataOutputStream(bytes);
                                    try {
                                       // The fields below are the save-record format, read back in
                                       // this exact order and width. Reordering, resizing or
                                       // inserting a field makes every existing save unreadable.
                                       // The index written here still points at this
                                       // wave-start entry, because index++ runs only after the
                                       // switch, and waveNumber has not been raised yet.
                                       out.writeByte(currentLevel);
                                       out.writeLong(animTick);
                                       out.writeShort(gold);
                                       out.writeByte(castleLevel);
                                       out.writeByte(maxCastleLevel);
                                       out.writeByte(repairCount);
                                       out.writeByte(waveNumber);
                                       out.writeShort(waveDelay);
                                       out.writeInt(index);
                                       out.writeByte(spawnX);
                                       out.writeByte(spawnY);
                                       out.writeByte(Enemy.lootBonus);
                                       out.writeByte(Enemy.critBonus);
                                       out.writeByte(costPercent);
                                       out.writeByte(towers.length);
                                       for (int build = towers.length - 1; build != -1; build--) {
                                          if (towers[build] == null) {
                                             out.writeByte(255);
                                          } else {
                                             out.writeByte(towers[build].type);
                                             out.writeInt(towers[build].posX);
                                             out.writeInt(towers[build].posY);
                                             out.writeByte(towers[build].level);
                                             if (towers[build].effects == null) {
                                                out.writeByte(0);
                                             } else {
                                                out.writeByte(towers[build].effects.length);
                                                for (int e = towers[build].effects.length - 1; e != -1; e--) {
                                                   out.writeShort(towers[build].effects[e]);
                                                }
                                             }
                                             if (towers[build].upgradeSlots == null) {
                                                out.writeByte(0);
                                             } else {
                                                out.writeByte(towers[build].upgradeSlots.length);
                                                for (int e = towers[build].upgradeSlots.length - 1; e != -1; e--) {
                                                   out.writeByte(towers[build].upgradeSlots[e]);
                                                }
                                             }
                                          }
                                       }
                                       out.writeByte(blockers.length);
                                       for (int build = blockers.length - 1; build != -1; build--) {
                                          if (blockers[build] == null) {
                                             out.writeByte(255);
                                          } else {
                                             out.writeByte(blockers[build].type);
                                             out.writeInt(blockers[build].posX);
                                             out.writeInt(blockers[build].posY);
                                             out.writeByte(blockers[build].group);
                                             out.writeBoolean(blockers[build].active);
                                          }
                                       }
                                       out.writeBoolean(cheatEnabled);
                                       out.writeBoolean(allLevelsOpen);
                                       out.writeShort(timeBonus);
                                       out.writeBoolean(castleUntouched);
                                       out.writeInt(upgradeMask);
                                       out.writeInt(builtTypesMask);
                                       out.writeBoolean(cleanRun);
                                       out.writeShort(thriftyWaves);
                                       deleteStore(SAVEFILE_PREFIX + saveSlot);
                                       saveRecord(SAVEFILE_PREFIX + saveSlot, bytes.toByteArray(), 0, -1, false, 1);
                                    } catch (IOException e1) {
                                    }
                                    try {
                                       out.close();
                                       bytes.close();
                                    } catch (Exception e1) {
                                    }
                                    // After saving, the wave begins: its target tile, monster set
                                    // and enemy count come from bytes 2 to 6 of the entry.
                                    waveNumber++;
                                    waveDestX = scriptData[index][2];
                                    waveDestY = scriptData[index][3];
                                    // The monster set is little-endian: byte 4 is the low half and
                                    // byte 5 the high half, so 3 and 1 give 259.
                                    waveMonsterSet = (short) ((waveMonsterSet = (short) (scriptData[index][4] & 0xff))
                                          | (short) ((scriptData[index][5] & 0xff) << 8));
                                    enemiesToSpawn = scriptData[index][6];
                                    loadMonster(waveMonsterSet);
                                    // Enemy.loadAssets gets both spawn and destination tile before
                                    // the countdown starts.
                                    Enemy.loadAssets(spawnX, spawnY, waveDestX, waveDestY);
                                    // The countdown now runs in phase 3; enemies spawn only after
                                    // it reaches zero and waveActive is set.
                                    cooldown = waveDelay;
                                    scriptRunning = false;
                                    // thriftyWaves counts the interval that just ended. cleanRun
                                    // is then re-armed for the new one, and any purchase clears
                                    // it.
                                    if (cleanRun) {
                                       thriftyWaves++;
                                    }
                                    cleanRun = true;
                                    waveLabel = "" + waveNumber + "-" + waveTotal + "(" + enemiesToSpawn + ")";
                                    break;
                                 }
                              case 32:
                                 // Opcode 32 ends the level as a victory; byte 1 is the id of the
                                 // level to unlock.
                                 endLevel(scriptData[index][1] & 0xff, false);
                                 scriptRunning = false;
                                 break;
                              case 33:
                                 // Opcode 33 switches the first blocker whose group equals the low
                                 // nibble of byte 1; bit 7 of that byte chooses on or off.
                                 loopIndex = blockers.length - 1;
                                 while (loopIndex != -1) {
                                    if (blockers[loopIndex] != null && blockers[loopIndex].group == (scriptData[index][1] & 0xf)) {
                                       blockers[loopIndex].setActive((scriptData[index][1] & 0x80) != 0);
                                       repaintNeeded = true;
                                       break;
                                    }
                                    loopIndex--;
                                 }
                                 break;
                              case 34:
                                 // Opcode 34 sets the spawn tile; before the first wave it also
                                 // moves the cursor there.
                                 spawnX = (byte) scriptData[index][1];
                                 spawnY = (byte) scriptData[index][2];
                                 if (waveNumber == 0) {
                                    setCamera(spawnX << 4, spawnY << 4);
                                 }
                                 break;
                              default:
                                 break;
                           }
                           index++;
                        }
                        // Blockers fire on every phase-1 pass, also between waves.
                        loopIndex = blockers.length - 1;
                        while (loopIndex != -1) {
                           if (blockers[loopIndex] != null) blockers[loopIndex].fire();
                           loopIndex--;
                        }
                        loopIndex = enemies.length - 1;
                        while (loopIndex != -1) {
                           if (enemies[loopIndex] != null) {
                              enemies[loopIndex].update();
                           }
                           loopIndex--;
                        }
                        // A castle at 0 or below ends the level as a defeat; endLevel switches
                        // gameState to 7, so this pass's later phases do not repeat it.
                        if (castleLevel <= 0) {
                           endLevel(currentLevel, true);
                        }
                        // Enemies moved this phase, so the depth order that render relies on is
                        // restored here.
                        sortActors();
                        break;
                     case 2:
                        if (effects != null) {
                           loopIndex = effects.length - 1;
                           while (loopIndex != -1) {
                              effects[loopIndex].update();
                              loopIndex--;
                           }
                        }
                        // cornerInset swings -2..2 in steps of 1: 0, 1, 2, 1, 0, -1, -2, -1, so one
                        // full swing takes 8 phase-2 passes.
                        if (cornerInset == 2) {
                           insetStep = -1;
                        } else if (cornerInset == -2) {
                           insetStep = 1;
                        }
                        cornerInset += insetStep;
                        repaintNeeded = true;
                        break;
                     case 3:
                        // During a wave towers fire; otherwise the countdown runs and the spawn
                        // markers animate.
                        if (waveActive) {
                           loopIndex = towers.length - 1;
                           while (loopIndex != -1) {
                              if (towers[loopIndex] != null) {
                                 towers[loopIndex].fire();
                              }
                              loopIndex--;
                           }
                           break;
                        }
                        if (cooldown > 0) {
                           if (--cooldown <= 0) {
                              waveActive = true;
                           }
                           repaintNeeded = true;
                        }
                        break;
                     default:
                        break;
                  }
                  // keys are only read while the cursor rests on a tile
                  if ((cursorX & 0xf) == 0 && (cursorY & 0xf) == 0 && !scriptRunning) {
                     // Fire opens a menu: the tower menu (5) with 2 or 3 items when a tower is
                     // selected, the blocker menu (6) for an active blocker, or the main menu (1)
                     // with three items plus the shop when unlocked.
                     if ((keyState & BTN_FIRE) != 0 && gameState == 0) {
                        gameState = 2;
                        if (selectedTower != -1) {
                           menuScreen = 5;
                           loadUpgradeOptions();
                           menuItemCount = (byte) (upgradeOptions != null ? 3 : 2);
                           setCursor(1);
                        } else if (selectedBlocker != -1 && blockers[selectedBlocker].active) {
                           menuScreen = 6;
                           menuItemCount = 2;
                           setCursor(1);
                        } else {
                           menuScreen = 1;
                           menuItemCount = (byte) (shopUnlocked ? 4 : 3);
                           setCursor(0);
                        }
                        keyState &= ~BTN_FIRE;
                        repaintNeeded = true;
                        // This break leaves the whole gameState switch, not just the if. The
                        // glide and the camera/selection refresh below are skipped for this pass,
                        // and the repaint happens through repaintNeeded further down.
                        break;
                     }
                     // START pins the highlight to the current selection, or unpins it when
                     // nothing is selected.
                     if ((keyState & BTN_START) != 0 && gameState == 0) {
                        highlightActive = selectedBlocker != -1 || selectedTower != -1;
                        highlightedBlocker = selectedBlocker;
                        highlightedTower = selectedTower;
                        keyState &= ~BTN_START;
                        repaintNeeded = true;
                        break;
                     }
                     // The 2 x 2 cursor may not move past column mapCols - 2 or row mapRows - 2,
                     // nor below 0.
                     if ((keyState & BTN_RIGHT) != 0 && cursorX >> 4 < mapCols - 2) {
                        // The first 4-px step is taken here; the glide code below finishes the
                        // tile over the next three passes. The tile strip is drawn before
                        // updateCamera so it uses the camera from before the move.
                        cursorX += 4;
                        lastDirection = BTN_RIGHT;
                        moveCamera(1, 0);
                        updateCamera();
                        offsetX = cameraX % viewWidth;
                        offsetY = cameraY % viewHeight;
                        repaintNeeded = true;
                        break;
                     }
                     if ((keyState & BTN_LEFT) != 0 && cursorX >> 4 > 0) {
                        cursorX -= 4;
                        lastDirection = BTN_LEFT;
                        moveCamera(-1, 0);
                        updateCamera();
                        offsetX = cameraX % viewWidth;
                        offsetY = cameraY % viewHeight;
                        repaintNeeded = true;
                        break;
                     }
                     if ((keyState & BTN_DOWN) != 0 && cursorY >> 4 < mapRows - 2) {
                        cursorY += 4;
                        lastDirection = BTN_DOWN;
                        moveCamera(0, 1);
                        updateCamera();
                        offsetX = cameraX % viewWidth;
                        offsetY = cameraY % viewHeight;
                        repaintNeeded = true;
                        break;
                     }
                     if ((keyState & BTN_UP) != 0 && cursorY >> 4 > 0) {
                        cursorY -= 4;
                        lastDirection = BTN_UP;
                        moveCamera(0, -1);
                        updateCamera();
                        offsetX = cameraX % viewWidth;
                        offsetY = cameraY % viewHeight;
                        repaintNeeded = true;
                     }
                     break;
                  }
                  // A cursor between tiles keeps moving 4 px per pass in lastDirection until it
                  // rests on a tile again, while keys are ignored.
                  if ((cursorX & 0xf) != 0) {
                     cursorX += (lastDirection & BTN_RIGHT) == 0 ? -4 : 4;
                     repaintNeeded = true;
                  } else if ((cursorY & 0xf) != 0) {
                     cursorY += (lastDirection & BTN_DOWN) == 0 ? -4 : 4;
                     repaintNeeded = true;
                  }
                  // Hover is recomputed only when the cursor rests on a tile; the camera and cache
                  // offsets follow on every repaint.
                  if (repaintNeeded) {
                     if ((cursorX & 0xf) == 0 && (cursorY & 0xf) == 0) {
                        updateHover();
                     }
                     updateCamera();
                     offsetX = cameraX % viewWidth;
                     offsetY = cameraY % viewHeight;
                  }
                  break;
               case 1:
                  // hasNextStoryPage compares the end of the page just drawn with the text length:
                  // more text keeps state 1 with the next page, otherwise the script resumes if
                  // entries remain.
                  if ((keyState & BTN_FIRE) != 0) {
                     if (hasNextStoryPage()) {
                        gameState = 1;
                     } else {
                        scriptRunning = scriptData != null && index < scriptData.length;
                        gameState = 0;
                     }
                     keyState &= ~BTN_FIRE;
                     repaintNeeded = true;
                  }
                  break;
               case 2:
                  {
                     // While a ring turn runs, keys wait; menus with four or more items advance
                     // only every other pass, so their longer turns do not run faster.
                     if (slideCounter > -1) {
                        if (menuItemCount >= 4 && (animTick & 1L) != 0L) {
                           break;
                        }
                        advanceMove();
                        repaintNeeded = true;
                        break;
                     }
                     // Direction keys act at most once per 300 ms.
                     if ((keyState & 0xf) != 0 && frameStart - lastInputTime > 300L) {
                        // Menus 9 and 14 use up and down as list keys; the other menus turn the
                        // ring with left and right, and menu 15 changes the volume with them.
                        if (menuScreen != 9 && menuScreen != 14) {
                           if ((keyState & BTN_RIGHT) != 0) {
                              lastInputTime = frameStart;
                              if (menuScreen != 15) {
                                 startMoveBackward();
                              } else {
                                 volumeUp();
                              }
                              repaintNeeded = true;
                              break;
                           }
                           if ((keyState & BTN_LEFT) != 0) {
                              lastInputTime = frameStart;
                              if (menuScreen != 15) {
                                 startMoveForward();
                              } else {
                                 volumeDown();
                              }
                              repaintNeeded = true;
                           }
                           break;
                        }
                        if ((keyState & BTN_UP) != 0) {
                           lastInputTime = frameStart;
                           if (menuScreen == 9) {
                              // Adding length - 1 modulo length steps back by one with wrap: with
                              // three options, 0 becomes 2.
                              listCursor = (byte) ((listCursor += upgradeOptions.length - 1) % upgradeOptions.length);
                           } else if (menuCursor > 0) {
                              menuCursor--;
                           } else {
                              // The help pages run 0 to 6 and wrap in both directions.
                              menuCursor = 6;
                           }
                           repaintNeeded = true;
                           break;
                        }
                        if ((keyState & BTN_DOWN) != 0) {
                           lastInputTime = frameStart;
                           if (menuScreen == 9) {
                              listCursor = (byte) (++listCursor % upgradeOptions.length);
                           } else if (menuCursor < 6) {
                              menuCursor++;
                           } else {
                              menuCursor = 0;
                           }
                           repaintNeeded = true;
                        }
                        break;
                     }
                     if ((keyState & BTN_FIRE) != 0) {
                        switch (menuScreen) {
                           // Main menu: 0 build, 1 options, 2 call the next wave early, 3 shop.
                           case 1:
                              if (menuCursor == 0) {
                                 // Messages: 1 when the level allows no tower types, 4 when the
                                 // tower limit is reached, 0 when the ground under the cursor
                                 // cannot take a tower.
                                 if (buildReady) {
                                    if (buildableTypes.length == 0) {
                                       messageId = 1;
                                       break;
                                    }
                                    if (towerCount >= maxTowers) {
                                       messageId = 4;
                                       break;
                                    }
                                    menuItemCount = 2;
                                    menuScreen = 12;
                                    setCursor(0);
                                    break;
                                 }
                                 messageId = 0;
                                 break;
                              }
                              if (menuCursor == 1) {
                                 menuItemCount = 4;
                                 setCursor(0);
                                 menuScreen = 4;
                                 break;
                              }
                              // Calling early is offered only while a countdown runs.
                              if (menuCursor == 2 && !waveActive && cooldown != 0) {
                                 menuItemCount = 2;
                                 setCursor(1);
                                 menuScreen = 2;
                                 break;
                              }
                              if (menuCursor == 3) {
                                 if (shopUnlocked) {
                                    menuItemCount = 4;
                                    setCursor(0);
                                    menuScreen = 10;
                                    break;
                                 }
                                 messageId = 6;
                              }
                              break;
                           case 2:
                              if (menuCursor == 0) {
                                 // Confirming adds the remaining countdown to timeBonus and starts
                                 // the wave at once; either answer returns to play.
                                 if (cooldown > 0) {
                                    timeBonus += cooldown;
                                 }
                                 cooldown = 0;
                                 waveActive = true;
                              }
                              menuScreen = 0;
                              gameState = 0;
                              break;
                           // Restart question: 0 reloads the level with loadMode 1, any other
                           // answer returns to play.
                           case 3:
                              menuScreen = 0;
                              if (menuCursor == 0) {
                                 gameState = 4;
                                 drawBackground = false;
                                 loadMode = 1;
                                 new Thread(gameLoop).start();
                                 break;
                              }
                              gameState = 0;
                              break;
                           // Options: 0 volume (15), 1 help pages (14), 2 restart question (3), 3
                           // quit question (11).
                           case 4:
                              if (menuCursor == 1) {
                                 menuScreen = 14;
                                 menuCursor = 0;
                                 break;
                              }
                              if (menuCursor == 2) {
                                 menuItemCount = 2;
                                 setCursor(1);
                                 menuScreen = 3;
                                 break;
                              }
                              if (menuCursor == 0) {
                                 menuScreen = 15;
                                 break;
                              }
                              if (menuCursor == 3) {
                                 menuItemCount = 2;
                                 setCursor(1);
                                 menuScreen = 11;
                              }
                              break;
                           // Tower menu: 0 sell question (6), 1 upgrade question (7), 2 upgrade
                           // slots (8).
                           case 5:
                              if (menuCursor == 2) {
                                 if (selectedTower != -1 && selectedTower < towers.length && towers[selectedTower] != null) {
                                    if (upgradeOptions != null) {
                                       // The slot menu shows one ring item per upgrade slot of the
                                       // tower.
                                       menuItemCount = (byte) towers[selectedTower].upgradeSlots.length;
                                       setCursor(0);
                                       menuScreen = 8;
                                       break;
                                    }
                                    messageId = 2;
                                 }
                                 break;
                              }
                              if (menuCursor == 1) {
                                 if (selectedTower != -1 && selectedTower < towers.length && towers[selectedTower] != null
                                       && towers[selectedTower].canUpgrade()) {
                                    // The cost is the next level's template price scaled by
                                    // costPercent. For example, 40 at 90 costs 36. The upgrade is
                                    // started here but paid only when menu 7 is confirmed.
                                    if (Tower.levels[towers[selectedTower].type][towers[selectedTower].level + 1].price * costPercent / 100 <= gold) {
                                       // For category 1 towers, removeAuras runs before
                                       // the tower changes, and applyAuras runs once
                                       // the change has settled in menu 7, or on back.
                                       if (towers[selectedTower].category == 1) {
                                          removeAuras();
                                       }
                                       towers[selectedTower].upgrade();
                                       menuItemCount = 2;
                                       setCursor(1);
                                       menuScreen = 7;
                                       break;
                                    }
                                    messageId = 5;
                                    break;
                                 }
                                 messageId = 3;
                                 break;
                              }
                              if (menuCursor == 0) {
                                 menuItemCount = 2;
                                 setCursor(1);
                                 menuScreen = 6;
                              }
                              break;
                           // Confirming in menu 6 either removes the selected blocker for gold or
                           // sells the selected tower; both answers return to play.
                           case 6:
                              if (menuCursor == 0) {
                                 if (selectedBlocker != -1) {
                                    // Removing a blocker costs its price scaled by costPercent.
                                    // The same scaled value is checked and then deducted.
                                    if (blockers[selectedBlocker].price * costPercent / 100 <= gold) {
                                       if (selectedBlocker == highlightedBlocker) {
                                          highlightActive = false;
                                       }
                                       gold -= blockers[selectedBlocker].price * costPercent / 100;
                                       cleanRun = false;
                                       setGold(gold);
                                       blockers[selectedBlocker].setActive(false);
                                       removeActor(blockers[selectedBlocker], true);
                                       addOverlay(new Walker(cursorX + 16, cursorY + 16, (byte) 6));
                                       updateHover();
                                    } else {
                                       messageId = 5;
                                    }
                                 }
                                 if (selectedTower != -1 && selectedTower < towers.length && towers[selectedTower] != null) {
                                    if (selectedTower == highlightedTower) {
                                       highlightActive = false;
                                    }
                                    // Selling refunds getSellPrice and sets buildReady, so the tile
                                    // can take a new tower.
                                    setGold(gold += towers[selectedTower].getSellPrice());
                                    if (towers[selectedTower].category == 1) {
                                       removeAuras();
                                    }
                                    removeActor(towers[selectedTower], false);
                                    addOverlay(new Walker(cursorX + 16, cursorY + 16, (byte) 6));
                                    updateHover();
                                    buildReady = true;
                                 }
                              }
                              menuScreen = 0;
                              upgradeOptions = null;
                              gameState = 0;
                              break;
                           // Cursor 1 takes the previewed upgrade back; cursor 0 pays for it.
                           // Either way category 1 towers pass on their effects again.
                           case 7:
                              if (selectedTower != -1 && selectedTower < towers.length && towers[selectedTower] != null) {
                                 if (menuCursor == 1) {
                                    towers[selectedTower].downgrade();
                                 } else {
                                    // This pays the tower's price field, read after upgrade
                                    // ran, scaled by costPercent.
                                    gold -= towers[selectedTower].price * costPercent / 100;
                                    cleanRun = false;
                                    setGold(gold);
                                 }
                              }
                              if (towers[selectedTower].category == 1) {
                                 applyAuras();
                              }
                              menuScreen = 0;
                              upgradeOptions = null;
                              gameState = 0;
                              break;
                           // Picking a slot opens the upgrade list for it; menuCursor keeps the
                           // slot index that case 9 assigns into.
                           case 8:
                              menuScreen = 9;
                              listCursor = 0;
                              break;
                           case 9:
                              // Upgrade option n is priced at row n * 5, column 1 of upgradeTable,
                              // as an unsigned byte not scaled by costPercent. For example,
                              // option 2 reads row 10.
                              if ((Tower.upgradeTable[upgradeOptions[listCursor] * 5][1] & 0xff) <= gold) {
                                 if (towers[selectedTower].category == 1) {
                                    removeAuras();
                                 }
                                 // The upgrade goes into the slot chosen in menu 8, and the aura
                                 // of a category 1 tower is removed and reapplied around the
                                 // change.
                                 towers[selectedTower].assignSlot(upgradeOptions[listCursor], menuCursor);
                                 if (towers[selectedTower].category == 1) {
                                    applyAuras();
                                 }
                                 gold -= Tower.upgradeTable[upgradeOptions[listCursor] * 5][1] & 0xff;
                                 cleanRun = false;
                                 setGold(gold);
                                 menuScreen = 8;
                                 break;
                              }
                              messageId = 5;
                              break;
                           // Shop prices are fixed and not scaled by costPercent. Boost level
                           // costs 25, up to 4. Boost amount costs 14 for +15 while below 110. The
                           // price cut costs 25.
                           case 10:
                              if (menuCursor == 0) {
                                 if (Enemy.lootBonus < 4) {
                                    if (gold >= 25) {
                                       gold -= 25;
                                       Enemy.lootBonus++;
                                    } else {
                                       messageId = 5;
                                    }
                                 } else {
                                    messageId = 8;
                                 }
                              } else if (menuCursor == 1) {
                                 if (Enemy.critBonus < 110) {
                                    if (gold >= 14) {
                                       gold -= 14;
                                       Enemy.critBonus += 15;
                                       Enemy.critChanceBonus++;
                                    } else {
                                       messageId = 5;
                                    }
                                 } else {
                                    messageId = 8;
                                 }
                              } else if (menuCursor == 2) {
                                 if (costPercent > 60) {
                                    if (gold >= 25) {
                                       gold -= 25;
                                       costPercent -= 10;
                                    } else {
                                       messageId = 5;
                                    }
                                 } else {
                                    messageId = 8;
                                 }
                              } else if (menuCursor == 3) {
                                 // A repair costs 10 gold plus 5 per earlier repair, so 10, 15, 20
                                 // and so on, and adds one castle point up to maxCastleLevel.
                                 if (gold >= 10 + repairCount * 5) {
                                    if (castleLevel < maxCastleLevel) {
                                       gold -= 10 + repairCount * 5;
                                       repairCount++;
                                       setCastleLevel(castleLevel + 1);
                                    } else {
                                       messageId = 7;
                                    }
                                 } else {
                                    messageId = 5;
                                 }
                              }
                              // Any choice in the shop clears cleanRun, whether or not a
                              // purchase went through.
                              cleanRun = false;
                              setGold(gold);
                              break;
                           // Quit question: 0 leaves the level with loadMode 6, any other answer
                           // returns to play.
                           case 11:
                              menuScreen = 0;
                              gameState = 0;
                              if (menuCursor == 0) {
                                 gameState = 4;
                                 drawBackground = false;
                                 loadMode = 6;
                                 new Thread(gameLoop).start();
                              }
                              break;
                           case 12:
                              // The base template price of the chosen type is scaled by
                              // costPercent, so 40 at 90 percent costs 36.
                              if (gold >= Tower.levels[buildableTypes[menuCursor]][0].price * costPercent / 100) {
                                 gold -= Tower.levels[buildableTypes[menuCursor]][0].price * costPercent / 100;
                                 cleanRun = false;
                                 setGold(gold);
                                 addActor(new Tower(buildableTypes[menuCursor], cursorX, cursorY, -1, 0), false);
                                 addOverlay(new Walker(cursorX + 16, cursorY + 16, (byte) 6));
                                 // The bit records the carousel position built from, which badge
                                 // kind 4 checks.
                                 builtTypesMask |= 1 << menuCursor;
                                 menuScreen = 0;
                                 // updateHover runs before applyAuras, which works on
                                 // towers[selectedTower].
                                 updateHover();
                                 applyAuras();
                                 gameState = 0;
                                 buildReady = false;
                                 break;
                              }
                              messageId = 5;
                              break;
                           // Fire pages forward through help pages 0 to 6 and then returns to the
                           // options menu.
                           case 14:
                              if (menuCursor < 6) {
                                 menuCursor++;
                                 break;
                              }
                              menuScreen = 4;
                              setCursor(1);
                              break;
                           // Leaving the volume menu stores the options record.
                           case 15:
                              menuScreen = 4;
                              saveOptions();
                              setCursor(0);
                              break;
                           default:
                              break;
                        }
                        keyState &= ~BTN_FIRE;
                        repaintNeeded = true;
                        break;
                     }
                     // Back walks up the menu tree, restoring the item count and ring position of
                     // the parent menu.
                     if ((keyState & BTN_SELECT) != 0) {
                        switch (menuScreen) {
                           case 1:
                              menuScreen = 0;
                              gameState = 0;
                              break;
                           case 2:
                              menuItemCount = (byte) (shopUnlocked ? 4 : 3);
                              setCursor(2);
                              menuScreen = 1;
                              break;
                           case 3:
                              menuItemCount = 4;
                              setCursor(2);
                              menuScreen = 4;
                              break;
                           case 4:
                              menuItemCount = (byte) (shopUnlocked ? 4 : 3);
                              setCursor(1);
                              menuScreen = 1;
                              break;
                           case 5:
                              menuScreen = 0;
                              upgradeOptions = null;
                              gameState = 0;
                              break;
                           case 6:
                              if (selectedBlocker != -1) {
                                 menuScreen = 0;
                                 upgradeOptions = null;
                                 gameState = 0;
                                 break;
                              }
                              menuItemCount = (byte) (upgradeOptions != null ? 3 : 2);
                              setCursor(0);
                              menuScreen = 5;
                              break;
                           // Backing out of the upgrade question takes the upgrade back, as
                           // choosing cursor 1 in case 7 does.
                           case 7:
                              if (selectedTower != -1 && selectedTower < towers.length && towers[selectedTower] != null) {
                                 towers[selectedTower].downgrade();
                                 if (towers[selectedTower].category == 1) {
                                    applyAuras();
                                 }
                              }
                              menuItemCount = (byte) (upgradeOptions != null ? 3 : 2);
                              setCursor(1);
                              menuScreen = 5;
                              break;
                           case 8:
                              menuItemCount = 3;
                              setCursor(2);
                              menuScreen = 5;
                              break;
                           case 9:
                              menuScreen = 8;
                              break;
                           case 10:
                              menuItemCount = 4;
                              setCursor(3);
                              menuScreen = 1;
                              break;
                           case 11:
                              menuScreen = 4;
                              menuItemCount = 4;
                              setCursor(3);
                              break;
                           case 12:
                              menuItemCount = (byte) (shopUnlocked ? 4 : 3);
                              menuScreen = 1;
                              setCursor(0);
                              break;
                           case 14:
                              menuScreen = 4;
                              setCursor(1);
                              break;
                           case 15:
                              menuScreen = 4;
                              saveOptions();
                              setCursor(0);
                              break;
                           default:
                              break;
                        }
                        keyState &= ~BTN_SELECT;
                        repaintNeeded = true;
                     }
                     break;
                  }
               case 3:
                  {
                     // scroll the ticker line on the title screen
                     if ((animTick & 1L) == 0L && menuScreen == 0) {
                        // A line ends once it has scrolled 176 px plus its width plus a 12-px gap;
                        // tickerX restarts at 176 and the next line follows.
                        if ((tickerX += 2) >= 176 + measureEncoded(tickerLines[loopIndex]) + 12) {
                           tickerX = 176;
                           loopIndex = ++loopIndex % tickerLines.length;
                        }
                        repaintNeeded = true;
                     }
                     if (slideCounter > -1) {
                        advanceMove();
                        repaintNeeded = true;
                        break;
                     }
                     // On the title, left and right turn the icon carousel, change the volume on
                     // page 1 and the language on page 5; up and down turn help pages on page 6.
                     if ((keyState & 0xf) != 0 && frameStart - lastInputTime > 300L) {
                        if ((keyState & BTN_RIGHT) != 0) {
                           lastInputTime = frameStart;
                           if (menuScreen == 0) {
                              startMoveBackward();
                              repaintNeeded = true;
                              break;
                           }
                           if (menuScreen == 1) {
                              volumeUp();
                              repaintNeeded = true;
                              break;
                           }
                           if (menuScreen == 5) {
                              // The language menu wraps over 5 entries. Adding 1 wraps 4 back to 0.
                              menuCursor = (byte) (++menuCursor % 5);
                              repaintNeeded = true;
                           }
                           break;
                        }
                        if ((keyState & BTN_LEFT) != 0) {
                           lastInputTime = frameStart;
                           if (menuScreen == 0) {
                              startMoveForward();
                              repaintNeeded = true;
                              break;
                           }
                           if (menuScreen == 1) {
                              volumeDown();
                              repaintNeeded = true;
                              break;
                           }
                           if (menuScreen == 5) {
                              menuCursor = (byte) ((menuCursor += 4) % 5);
                              repaintNeeded = true;
                           }
                           break;
                        }
                        if ((keyState & BTN_DOWN) != 0) {
                           lastInputTime = frameStart;
                           if (menuScreen == 6) {
                              if (menuCursor < 6) {
                                 menuCursor++;
                              } else {
                                 menuCursor = 0;
                              }
                              repaintNeeded = true;
                           }
                           break;
                        }
                        if ((keyState & BTN_UP) != 0) {
                           lastInputTime = frameStart;
                           if (menuScreen == 6) {
                              if (menuCursor > 0) {
                                 menuCursor--;
                              } else {
                                 menuCursor = 6;
                              }
                              repaintNeeded = true;
                           }
                        }
                        break;
                     }
                     if ((keyState & BTN_FIRE) != 0) {
                        if (menuScreen == 0) {
                           // Title items: 0 new game, 1 help, 2 volume, 3 quit, 4 continue, 5
                           // language.
                           switch (menuCursor) {
                              case 0:
                                 resetGame();
                                 saveData = null;
                                 saveSlot = -1;
                                 currentLevel = 0;
                                 loadLevelScreen();
                                 break;
                              case 1:
                                 menuScreen = 6;
                                 menuCursor = 0;
                                 repaintNeeded = true;
                                 break;
                              case 2:
                                 menuScreen = 1;
                                 repaintNeeded = true;
                                 break;
                              case 3:
                                 releaseResources();
                                 DOTC.quitApp();
                                 repaintNeeded = false;
                                 break;
                              case 4:
                                 // Options are reread so saveSlot matches the stored record;
                                 // message 9 is shown when no slot is stored.
                                 loadOptions();
                                 if (saveSlot == -1) {
                                    messageId = 9;
                                    break;
                                 }
                                 // A stored mid-level save is loaded with loadMode 4; otherwise
                                 // the profile's level map opens.
                                 if (loadRecord(SAVEFILE_PREFIX + saveSlot, 0) != null) {
                                    gameState = 4;
                                    drawBackground = false;
                                    loadMode = 4;
                                    new Thread(gameLoop).start();
                                    break;
                                 }
                                 resetGame();
                                 if (saveData == null) {
                                    restoreSaveSlot(saveSlot);
                                 }
                                 currentLevel = 0;
                                 loadLevelScreen();
                                 break;
                              case 5:
                                 menuScreen = 5;
                                 menuCursor = language;
                                 repaintNeeded = true;
                                 break;
                              default:
                                 break;
                           }
                        } else if (menuScreen == 5) {
                           // A new language is stored and the loader runs with loadMode 5, with
                           // the title picture behind the bar.
                           language = menuCursor;
                           drawBackground = true;
                           menuCursor = 0;
                           menuScreen = 0;
                           saveOptions();
                           gameState = 4;
                           loadMode = 5;
                           new Thread(gameLoop).start();
                           repaintNeeded = true;
                        } else if (menuScreen == 6) {
                           // Help pages advance with fire; after page 6 the title menu returns
                           // with the help icon selected.
                           if (menuCursor < 6) {
                              menuCursor++;
                           } else {
                              menuScreen = 0;
                              menuCursor = 1;
                           }
                           repaintNeeded = true;
                        } else if (menuScreen == 1) {
                           menuScreen = 0;
                           menuCursor = 2;
                           saveOptions();
                           repaintNeeded = true;
                        }
                        keyState &= ~BTN_FIRE;
                        break;
                     }
                     // Back leaves the language, help or volume page for the title carousel.
                     if ((keyState & BTN_SELECT) != 0) {
                        if (menuScreen == 5) {
                           menuCursor = 5;
                           menuScreen = 0;
                           repaintNeeded = true;
                        }
                        if (menuScreen == 6) {
                           menuCursor = 1;
                           menuScreen = 0;
                           repaintNeeded = true;
                        } else if (menuScreen == 1) {
                           menuScreen = 0;
                           menuCursor = 2;
                           saveOptions();
                           repaintNeeded = true;
                        }
                        keyState &= ~BTN_SELECT;
                     }
                     break;
                  }
               case 4:
                  // Spinner frames count down and wrap; only every third frame is drawn.
                  if (--loadingFrame < 0) {
                     loadingFrame = 31;
                  }
                  repaintNeeded = loadingFrame % 3 == 0;
                  break;
               case 5:
                  update();
                  break;
               case 6:
                  updateVictory();
                  break;
               case 7:
                  updateDefeat();
                  break;
               case 8:
                  // The splash waits for fire or 2000 ms. The first advance shows /h.png, the
                  // second goes to the title once startup is done, otherwise back to the loading
                  // state with the title picture.
                  if ((keyState & BTN_FIRE) == 0 && frameStart - lastInputTime <= 2000L) {
                     break;
                  }
                  keyState &= ~BTN_FIRE;
                  if (menuCursor == 0) {
                     backgroundImage = null;
                     backgroundImage = Image.createImage("/h.png");
                     menuCursor = 1;
                     lastInputTime = frameStart;
                  } else if (startupDone) {
                     showTitleScreen();
                  } else {
                     try {
                        backgroundImage = null;
                        backgroundImage = Image.createImage("/t.png");
                     } catch (IOException e1) {
                     }
                     gameState = 4;
                  }
                  repaintNeeded = true;
                  break;
               case 9:
                  // Setup: on page 0 left and right cycle the five languages, on page 1 they pick
                  // cursor 0 or 1.
                  if ((keyState & 0xf) != 0 && frameStart - lastInputTime > 300L) {
                     if ((keyState & BTN_RIGHT) != 0) {
                        lastInputTime = frameStart;
                        if (menuScreen == 0) {
                           menuCursor = (byte) (++menuCursor % 5);
                           repaintNeeded = true;
                           break;
                        }
                        if (menuScreen == 1) {
                           menuCursor = 1;
                           repaintNeeded = true;
                        }
                        break;
                     }
                     if ((keyState & BTN_LEFT) != 0) {
                        lastInputTime = frameStart;
                        if (menuScreen == 0) {
                           menuCursor = (byte) ((menuCursor += 4) % 5);
                           repaintNeeded = true;
                           break;
                        }
                        if (menuScreen == 1) {
                           menuCursor = 0;
                           repaintNeeded = true;
                        }
                     }
                     break;
                  }
                  // Fire on page 0 keeps the language and asks about music; fire on page 1 stores
                  // the options and starts the splash and loader.
                  if ((keyState & BTN_FIRE) != 0 && frameStart - lastInputTime > 300L) {
                     keyState &= ~BTN_FIRE;
                     lastInputTime = frameStart;
                     if (menuScreen == 0) {
                        language = menuCursor;
                        menuCursor = 1;
                        menuScreen = 1;
                     } else {
                        // Cursor 1 turns music off by storing volume 0.
                        if (menuCursor == 1) {
                           volume = 0;
                        }
                        saveOptions();
                        gameState = 8;
                        drawBackground = true;
                        menuScreen = 0;
                        menuCursor = 0;
                        try {
                           backgroundImage = null;
                           backgroundImage = Image.createImage("/l.png");
                        } catch (IOException e1) {
                        }
                        loadMode = 0;
                        new Thread(gameLoop).start();
                     }
                     repaintNeeded = true;
                  }
                  break;
               default:
                  break;
            }
            // Map, story and menu states share render; the others draw their own screens.
            if (repaintNeeded) {
               repaintNeeded = false;
               switch (gameState) {
                  case 0:
                     render();
                     break;
                  case 1:
                     render();
                     break;
                  case 2:
                     render();
                     break;
                  case 3:
                     graphics.setClip(0, 0, 176, 208);
                     graphics.drawImage(backgroundImage, 0, 0, 20);
                     if (menuScreen == 0) {
                        drawFrame(graphics, 24, 184, 128, 24, 0);
                        drawEncoded(graphics, titleMenuLabels[menuCursor], 176 - measureEncoded(titleMenuLabels[menuCursor]) >> 1, 188);
                        // Gives 0 while no slide runs (slideCounter -1), and 6 px more per slide
                        // step in slideDirection.
                        carouselOffset = (slideCounter + 1) * 6 * slideDirection;
                        drawFrame(graphics, carouselCenterX - 16, menuTop + 32, 32, 32, 1);
                        // Five icons from menuCursor - 2 to menuCursor + 2 modulo 6 sit across the
                        // carousel, all shifted by the slide offset.
                        drawIcon(graphics, (menuCursor + 4) % 6, carouselOffset - 24, menuTop + 36);
                        drawIcon(graphics, (menuCursor + 5) % 6, carouselOffset + carouselCenterX - 44 - 18, menuTop + 36);
                        drawIcon(graphics, menuCursor % 6, carouselOffset + carouselCenterX - 12, menuTop + 36);
                        drawIcon(graphics, (menuCursor + 1) % 6, carouselOffset + carouselCenterX + 44 - 6, menuTop + 36);
                        drawIcon(graphics, (menuCursor + 2) % 6, carouselOffset + carouselCenterX + 88, menuTop + 36);
                        drawTicker(graphics);
                     } else if (menuScreen == 1) {
                        drawVolumeBar(graphics, menuTop + 48);
                     } else if (menuScreen == 6) {
                        drawHelpPage(graphics);
                     } else if (menuScreen == 5) {
                        drawLanguageMenu(168);
                     }
                     if (messageId != -1) {
                        drawMessage(graphics);
                     }
                     break;
                  case 4:
                     drawLoadingScreen();
                     break;
                  case 5:
                     drawLevelScreen();
                     break;
                  case 6:
                     render();
                     drawResults();
                     break;
                  case 7:
                     render();
                     // Defeat screen: the map frame under a title box and a box with score and
                     // code.
                     drawFrame(graphics, 24, 74, 128, 22, 0);
                     drawEncoded(graphics, resultTexts[0], 36, 77);
                     drawFrame(graphics, 24, 104, 128, 36, 0);
                     drawEncoded(graphics, resultTexts[1], 30, 107);
                     drawText(graphics, "" + resultScore, 146 - measureText("" + resultScore), 107);
                     drawEncoded(graphics, resultTexts[2], 30, 121);
                     drawText(graphics, "" + resultCode, 146 - measureText("" + resultCode), 121);
                     break;
                  case 8:
                     graphics.setClip(0, 0, 176, 208);
                     graphics.setColor(0);
                     graphics.fillRect(0, 0, 176, 208);
                     // The splash picture is centered on a black screen.
                     graphics.drawImage(backgroundImage, 176 - backgroundImage.getWidth() >> 1, 208 - backgroundImage.getHeight() >> 1, 20);
                     break;
                  case 9:
                     graphics.setClip(0, 0, 176, 208);
                     graphics.drawImage(backgroundImage, 0, 0, 20);
                     if (menuScreen == 0) {
                        drawLanguageMenu(84);
                        break;
                     }
                     drawFrame(graphics, 24, 80, 128, 48, 0);
                     // The highlight box sits at x 48 for cursor 0 and x 96 for cursor 1.
                     drawFrame(graphics, 96 + 96 * menuCursor >> 1, 100, 32, 24, -1);
                     drawTile(graphics, 52, 100, 4, -1);
                     drawTile(graphics, 100, 100, 5, -1);
                     // The music question is written directly in the chosen language, because no
                     // text tables are loaded yet.
                     if (language == 0) {
                        drawText(graphics, "Musik", 176 - measureText("Musik") >> 1, 84);
                        break;
                     }
                     if (language == 1) {
                        drawText(graphics, "Music", 176 - measureText("Music") >> 1, 84);
                        break;
                     }
                     if (language == 2) {
                        drawText(graphics, "Musica", 176 - measureText("Musica") >> 1, 84);
                        break;
                     }
                     if (language == 3) {
                        drawText(graphics, "M\u00fasica", 176 - measureText("M\u00fasica") >> 1, 84);
                        break;
                     }
                     if (language == 4) {
                        drawText(graphics, "Musique", 176 - measureText("Musique") >> 1, 84);
                     }
                     break;
                  default:
                     break;
               }
               // One flush per repaint puts the whole frame on screen at once.
               flushGraphics();
            }
            // keep a frame at 25 ms at least
            if ((frameTime = System.currentTimeMillis() - frameStart) < 25L) {
               // Waiting on this canvas's monitor keeps the pass at 25 ms; continue skips the
               // yield, which only runs after slower passes.
               synchronized (this) {
                  wait(25L - frameTime);
                  continue;
               }
            }
            Thread.yield();
         }
      } catch (IOException e1) {
         e1.printStackTrace();
      } catch (InterruptedException e1) {
      }
   }

	/**
	 * Draws the victory panels over the final map frame: titles, score and code, then one badge
	 * icon per earned badge of listCursor's level, spaced 20 px from x 33. listCursor -1 skips the
	 * icons.
	 */
	private final void drawResults() {
		int y;
		drawFrame(this.graphics, 24, (y = 58), 128, 36, 0);
		drawEncoded(this.graphics, resultTexts[3], 59, y + 4);
		drawEncoded(this.graphics, resultTexts[4], 45, y + 18);
		drawFrame(this.graphics, 24, (y = 104), 128, 36, 0);
		drawEncoded(this.graphics, resultTexts[1], 30, y + 3);
		drawText(this.graphics, "" + resultScore, 146 - measureText(new StringBuffer().append("").append(resultScore).toString()), y + 3);
		drawEncoded(this.graphics, resultTexts[2], 30, y + 17);
		drawText(this.graphics, "" + resultCode, 146 - measureText(new StringBuffer().append("").append(resultCode).toString()), y + 17);
		colIndex = 0;
		if (listCursor != -1) {
			// One icon per badge earned on this level, 20 pixels apart
			for (carouselOffset = 0; carouselOffset < 4; ++carouselOffset) {
				// Bit carouselOffset of the level's badge byte marks slot carouselOffset as
				// earned; levelGoals tells which icon it shows.
				if ((saveData[1][(listCursor << 1) + 1] >> carouselOffset & 1) != 0) {
					switch (levelGoals[(listCursor << 2) + carouselOffset]) {
						case 0:
							this.graphics.setClip(33 + colIndex, 142, 16, 16);
							this.graphics.drawImage(spriteSheet, (33 + colIndex) - 76, 113, 20);
							break;
						case 1:
							this.graphics.setClip(33 + colIndex, 142, 16, 16);
							this.graphics.drawImage(spriteSheet, (33 + colIndex) - 176, 142, 20);
							break;
						case 2:
							this.graphics.setClip(33 + colIndex + 2, 144, 12, 12);
							this.graphics.drawImage(spriteSheet, 33 + colIndex + 2, 48, 20);
							break;
						case 3:
							this.graphics.setClip(33 + colIndex, 142, 16, 16);
							this.graphics.drawImage(spriteSheet, (33 + colIndex) - 48, 62, 20);
							break;
						case 4:
							this.graphics.setClip(33 + colIndex, 142, 16, 16);
							this.graphics.drawImage(spriteSheet, (33 + colIndex) - 80, 62, 20);
							break;
						case 5:
							this.graphics.setClip(33 + colIndex, 142, 16, 16);
							this.graphics.drawImage(spriteSheet, (33 + colIndex) - 64, 62, 20);
							break;
						case 6:
							this.graphics.setClip(33 + colIndex, 142, 16, 16);
							this.graphics.drawImage(spriteSheet, (33 + colIndex) - 96, 62, 20);
					}
					colIndex += 20;
				}
			}
		}
	}
	
	/**
	 * Creates the highscore store when it is not listed, with six one-byte records per level, 72
	 * for the twelve levels. A one-byte record marks an empty place, which recordScore and
	 * loadHighscores both rely on.
	 */
	private final synchronized void createHighscoreStore() {
		boolean found = false;
		String[] storeNames;
		if ((storeNames = RecordStore.listRecordStores()) != null) {
			for (int i = 0; i < storeNames.length; ++i) {
				if (storeNames[i].equals("VDBTHighscore")) {
					found = true;
				}
			}
		}
		if (!found) {
			RecordStore recordStore = null;
			byte[] blankRecord = new byte[]{0x00};
			try {
				recordStore = RecordStore.openRecordStore("VDBTHighscore", true);
				for (int i = 0; i < levelMarkers.length * 6; ++i) {
					recordStore.addRecord(blankRecord, 0, blankRecord.length);
				}
			} catch (RecordStoreException e) {
				e.printStackTrace();
			} finally {
				if (recordStore != null) {
					try {
						recordStore.closeRecordStore();
					} catch (RecordStoreException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Reads the six records of currentLevel, ids currentLevel*6+1 to currentLevel*6+6, into
	 * highscoreTable. A stored entry is a name length, the name bytes and a two-byte score;
	 * one-byte empty records leave their rows zero, which the level screen shows as empty.
	 */
	private final synchronized void loadHighscores() {
		RecordStore recordStore = null;
		byte[] recordData = null;
		highscoreTable = new byte[12][2];
		try {
			recordStore = RecordStore.openRecordStore("VDBTHighscore", false);
			int i, y = 0;
			for (i = currentLevel * 6; i < currentLevel * 6 + 6; ++i) {
				recordData = recordStore.getRecord(i + 1);
				if (recordData.length > 1) {
					highscoreTable[y << 1] = new byte[recordData[0] & 0xff];
					System.arraycopy(recordData, 1, highscoreTable[y << 1], 0, recordData[0] & 0xff);
					highscoreTable[(y << 1) + 1][0] = recordData[recordData.length - 2];
					highscoreTable[(y << 1) + 1][1] = recordData[recordData.length - 1];
				}
				y++;
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Computes badges, score and result code at level end and files the score into the highscore
	 * store. On defeat no badges are checked, and a score of zero is not filed.
	 */
	private static final synchronized void recordScore(int levelId, boolean defeat) {
	    RecordStore store = null;
	    byte levelIndex = -1;
	    boolean allMet;
	    int i;
		
		// The scan keeps the last row whose id matches, so levelIndex stays -1 when none does.
		for (i = 0; i < levelMarkers.length; ++i) {
	        if((levelMarkers[i][0] & 15) == levelId) {
	            levelIndex = (byte)i;
	        }
	    }
	
	    // drawResults reads listCursor to show this level's earned badges.
	    listCursor = levelIndex;
	    if(!defeat && levelIndex != -1) {
	        // levelGoals holds four badge kinds per level. Bit i of saveData[1][level*2+1]
	        // records whether the badge in slot i was earned.
	        for(i = 0; i < 4; ++i) {
	            switch(levelGoals[(levelIndex << 2) + i]) {
	            case 0:
	                if(castleUntouched) {
	                    saveData[1][(levelIndex << 1) + 1] |= 1 << i;
	                }
	                break;
	            case 1:
	            	// The badge is earned when (total − timeBonus) is at most 20 percent of the
	            	// total, e.g. 255*4 = 1020 and timeBonus 900 give 11.
	            	int totalWaveDelay = waveDelay * waveTotal;
					int sec = (totalWaveDelay - timeBonus) * 100 / totalWaveDelay;
					
					if (sec <=20) {
						saveData[1][(levelIndex << 1) + 1] |= 1 << i;
					}
	                break;
	            case 2:
	                allMet = true;
	
	                // Every upgradeSlots entry of every non-null tower must be nonzero.
	                for(int j = towers.length - 1; j != -1; --j) {
	                    if(towers[j] != null && towers[j].upgradeSlots != null) {
	                        for(int k = towers[j].upgradeSlots.length - 1; k != -1; --k) {
	                            if(towers[j].upgradeSlots[k] == 0) {
	                                allMet = false;
	                                break;
	                            }
	                        }

	                        // The inner break only leaves the upgradeSlots loop; this one stops the tower
	                        // scan.
	                        if(!allMet) {
	                            break;
	                        }
	                    }
	                }

	                if(allMet) {
	                    saveData[1][(levelIndex << 1) + 1] |= 1 << i;
	                }
	                break;
	            case 3:
	                allMet = true;
		                // Each levelUpgrades byte is a bit index that must be set in upgradeMask. Null data
		                // counts as met.
		                if(levelUpgrades != null) {
		                    for(int j = levelUpgrades.length - 1; j != -1; --j) {
		                        if((upgradeMask >> (levelUpgrades[j] & 255) & 1) == 0) {
		                            allMet = false;
		                            break;
		                        }
		                    }
		                }

	                if(allMet) {
	                    saveData[1][(levelIndex << 1) + 1] |= 1 << i;
	                }
	                break;
	            case 4:
	                allMet = true;
	
	                // Bit j of builtTypesMask must be set for every buildable type j, so an empty
	                // list counts as met.
	                for(int j = buildableTypes.length - 1; j != -1; --j) {
	                    if((builtTypesMask >> j & 1) == 0) {
	                        allMet = false;
	                        break;
	                    }
	                }
	
	                if(allMet) {
	                    saveData[1][(levelIndex << 1) + 1] |= 1 << i;
	                }
	                break;
	            case 5:
	                if(blockers == null || blockers.length == 0) {
	                    saveData[1][(levelIndex << 1) + 1] |= 1 << i;
	                }
	                break;
	            case 6:
	                // Example: thriftyWaves 1 with waveTotal 5 gives exactly 20, which qualifies.
	                if(thriftyWaves * 100 / waveTotal >= 20) {
	                    saveData[1][(levelIndex << 1) + 1] |= 1 << i;
	                }
	            }
	        }
	    }
	
	    // The score adds gold, the sell value of every standing tower, timeBonus and up to 600 for
	    // castle health, then scales by difficulty: 60 percent on 0, 120 percent on 2. Example:
	    // 150 gold, towers worth 200, timeBonus 50 and a full castle give 1000, which becomes 600
	    // on difficulty 0.
	    resultScore = gold;
	
	    for(i = towers.length - 1; i != -1; --i) {
	        if(towers[i] != null) {
	        	resultScore += towers[i].getSellPrice();
	        }
	    }
	
	    resultScore += timeBonus;
	    if(castleLevel > 0) {
	    	// Example: castleLevel 10 with maxCastleLevel 10 adds 600.
	    	resultScore += (castleLevel * 600) / maxCastleLevel;
	    }
	
	    switch(Enemy.difficulty) {
	    case 0:
	    	resultScore = (resultScore * 6) / 10;
	        break;
	    case 2:
	    	resultScore = (resultScore * 12) / 10;
	    }
	
	    // Pack score, level, badges and difficulty into a 40-bit code
	    long code = 0L;
	    // Bits 39 down to 0 hold a random bit, fixed marker bits, then the four score nibbles
	    // interleaved with level bits, badge bits and difficulty. Only the low 16 bits of
	    // resultScore make it into the code.
	    code |= (long)randomInt(2) << 39;
	    code |= 0x6800000000L;
	    code |= (long)(resultScore >> 12 & 15) << 31;
	    code |= (long)(currentLevel >> 2 & 3) << 29;
	    code |= 0x10000000L;
	    // Badge bits go in bits 24 to 27 only for one of the twelve real levels.
	    if(currentLevel < 12) {
	        code |= (long)(saveData[1][(currentLevel << 1) + 1] & 15) << 24;
	    }

	    code |= (long)(resultScore >> 8 & 15) << 20;
	    code |= (long)(currentLevel & 3) << 18;
	    code |= 163840L;
	    code |= (long)(resultScore >> 4 & 15) << 10;
	    code |= (long)(Enemy.difficulty & 3) << 8;
	    code |= 16L;
		code |= (long)(resultScore & 15);
		resultCode = "";
		
		// Spell the code as eight characters of five bits each
	    for(i = 35; i >= 0; i -= 5) {
	        // Values 0 to 25 take KEYBOARD_CHARS index value + 1, the capital letters; values 26
	        // to 31 take index value + 4, passing the three umlaut capitals to reach the lowercase
	        // letters. So 0 gives 'A' and 26 gives 'a'. After the fourth character, at bit 20, a
	        // dash splits the code into two halves.
	        if(((int)(code >> i & 31L) + 1) > 26) {
	        	resultCode += KEYBOARD_CHARS.charAt((int)((code >> i & 31L) + 4));
	        } else {
	        	resultCode += KEYBOARD_CHARS.charAt((int)((code >> i & 31L) + 1));
	        }
	
	        if(i == 20) {
	        	resultCode += "-";
	        }
	    }
	  	
	    if(resultScore == 0) {
	        return;
	    }
	
	    // Insert into this level's six highscore slots, moving lower entries down
	    try {
	        if((store = RecordStore.openRecordStore("VDBTHighscore", false)) != null) {
	            for(i = levelIndex * 6; i < levelIndex * 6 + 6 && levelIndex > -1; ++i) {
	                byte[] record = store.getRecord(i + 1);
	                // A one-byte record is an empty place, so the new entry fills the first empty
	                // place and the insert stops.
	                if(record.length == 1) {
	                    // An entry is the profile name with its length byte in front and the score
	                    // as two bytes behind, the layout loadHighscores reads; only the low 16
	                    // bits of the score are kept.
	                    byte[] entry = new byte[1 + saveData[0].length + 2];
	                    entry[0] = (byte)saveData[0].length;
	                    System.arraycopy(saveData[0], 0, entry, 1, saveData[0].length);
	                    entry[entry.length - 2] = (byte)(resultScore >> 8);
	                    entry[entry.length - 1] = (byte)resultScore;
	                    store.setRecord(i + 1, entry, 0, entry.length);
	                    break;
	                }
	                // A lower stored score is replaced; that record and each below it move down
	                // one place, and the sixth drops out. An equal score keeps the older entry
	                // above.
	                if(((record[record.length - 2] & 255) << 8 | record[record.length - 1] & 255) < resultScore) {
	                    byte[] shifted = record;
	                    byte[] entry = new byte[1 + saveData[0].length + 2];
	                    entry[0] = (byte)saveData[0].length;
	                    System.arraycopy(saveData[0], 0, entry, 1, saveData[0].length);
	                    entry[entry.length - 2] = (byte)(resultScore >> 8);
	                    entry[entry.length - 1] = (byte)resultScore;
	                    store.setRecord(i + 1, entry, 0, entry.length);
	                    for(int next = i + 1; next < levelIndex * 6 + 6; ++next) {
	                        byte[] following = store.getRecord(next + 1);
	                        store.setRecord(next + 1, shifted, 0, shifted.length);
	                        shifted = following;
	                    }
	                    break;
	                }
	            }
	        }
	    } catch (RecordStoreException e) {
	        e.printStackTrace();
	    } finally {
	        if(store != null) {
	            try {
	                store.closeRecordStore();
	            } catch (RecordStoreException e) {
	                e.printStackTrace();
	            }
	        }
	    }
	}
	
	/**
	 * Adds one round of end-of-level overlays, only while fewer than 8 effects exist, since the
	 * loop body runs once or not at all. Positions are random points of the visible screen in map
	 * coordinates. Defeat adds two walkers of kinds 1 and 6, victory one of kinds 0, 2 or 3.
	 */
	private static void spawnItems(boolean defeat) {
		int limit = GameScreen.effects != null ? GameScreen.effects.length : 0;
		for (int index = limit; index < 8 && index < limit + 1; index++) {
			if (defeat) {
				GameScreen.addOverlay(new Walker(-cameraX + GameScreen.randomInt(176), -cameraY + GameScreen.randomInt(208), (byte) 1));
				GameScreen.addOverlay(new Walker(-cameraX + GameScreen.randomInt(176), -cameraY + GameScreen.randomInt(208), (byte) 6));
			} else {
				switch (GameScreen.randomInt(3)) {
					case 0: {
						GameScreen.addOverlay(new Walker(-cameraX + GameScreen.randomInt(176), -cameraY + GameScreen.randomInt(208), (byte) 0));
						break;
					}
					case 1: {
						GameScreen.addOverlay(new Walker(-cameraX + GameScreen.randomInt(176), -cameraY + GameScreen.randomInt(208), (byte) 2));
						break;
					}
					case 2: {
						GameScreen.addOverlay(new Walker(-cameraX + GameScreen.randomInt(176), -cameraY + GameScreen.randomInt(208), (byte) 3));
						break;
					}
				}
			}
		}
	}
	
	/**
	 * On the defeat screen effects update and are topped up every other pass; fire starts the
	 * loader with loadMode 1.
	 */
	private final void updateDefeat() {
		if ((GameScreen.animTick & 1) == 0 && GameScreen.effects != null) {
			for (loopIndex = GameScreen.effects.length - 1; loopIndex != -1; --loopIndex) {
				GameScreen.effects[loopIndex].update();
			}
			GameScreen.spawnItems(true);
		}
		// The fire bit is a one-shot request. It is cleared before the loader thread starts so the next
		// frame does not start a second one.
		if ((GameScreen.keyState & BTN_FIRE) != 0) {
			GameScreen.keyState &= ~BTN_FIRE;
			GameScreen.gameState = 4;
			drawBackground = false;
			loadMode = 1;
			new Thread(gameLoop).start();
			GameScreen.repaintNeeded = true;
		}
	}
	
	/**
	 * Same as updateDefeat but with the victory overlays; fire also starts the loader with
	 * loadMode 1.
	 */
	private final void updateVictory() {
		if ((GameScreen.animTick & 1) == 0 && GameScreen.effects != null) {
			for (loopIndex = GameScreen.effects.length - 1; loopIndex != -1; --loopIndex) {
				GameScreen.effects[loopIndex].update();
			}
			GameScreen.spawnItems(false);
		}
		if ((GameScreen.keyState & BTN_FIRE) != 0) {
			GameScreen.keyState &= ~BTN_FIRE;
			GameScreen.gameState = 4;
			drawBackground = false;
			loadMode = 1;
			new Thread(gameLoop).start();
			GameScreen.repaintNeeded = true;
		}
	}
	
	/**
	 * Ends the level as defeat or victory. Unless cheatEnabled, recordScore runs first. Defeat
	 * removes the live enemies and shows state 7. Victory unlocks the level whose id equals
	 * nextLevel, deletes the mid-level save, stores the profile and shows state 6.
	 */
	private final void endLevel(int nextLevel, boolean defeat) {
		// Only the first end of a clean run bumps thriftyWaves.
		if (GameScreen.cleanRun) {
			++GameScreen.thriftyWaves;
		}
		GameScreen.cleanRun = false;
		GameScreen.spawnItems(defeat);
		if (defeat) {
			if (!GameScreen.cheatEnabled) {
				GameScreen.recordScore(currentLevel, true);
			}
			// Enemies go through removeActor so they leave actors as well.
			for (int i = 0; i < enemies.length; ++i) {
				if (enemies[i] != null) {
					GameScreen.removeActor(enemies[i], false);
				}
			}
			GameScreen.gameState = 7;
		} else {
			if (!GameScreen.cheatEnabled) {
				GameScreen.recordScore(currentLevel, false);
			}
			if (!GameScreen.allLevelsOpen) {
				for (int i = 0; i < levelMarkers.length; ++i) {
					if ((levelMarkers[i][0] & 15) == nextLevel) {
						// Unlock the level whose id matches nextLevel and make it current.
						saveData[1][i << 1] = 1;
						currentLevel = (byte) i;
					}
				}
			}
			// Deleting the save record keeps continue from resuming a finished level.
			deleteStore(SAVEFILE_PREFIX + saveSlot);
			storeSaveSlot(GameScreen.saveSlot);
			GameScreen.gameState = 6;
		}
	}
	
	

  /**
   * Key bits kept in keyState. The four directions are the low four bits, which the menus test
   * together as keyState & 0xf.
   */
  private static final int BTN_UP     = (1 << 0);
  private static final int BTN_DOWN   = (1 << 1);
  private static final int BTN_LEFT   = (1 << 2);
  private static final int BTN_RIGHT  = (1 << 3);
  private static final int BTN_FIRE   = (1 << 4);
  /**
   * BTN_SELECT is raised by key 1 and BTN_START by key 9, matched by key code in keyPressed.
   */
  private static final int BTN_SELECT = (1 << 5);
  private static final int BTN_START  = (1 << 6);
  // Finds the tower or blocker under the cursor and decides whether the 2x2 tile area there can be built on.
  private final void updateHover() {
    // Both selections are cleared first, so a cursor over empty ground selects nothing.
    selectedTower = -1;
    selectedBlocker = -1;
    // While highlightActive is set, highlightedTower and highlightedBlocker keep the previous selection.
    if (!highlightActive) {
      highlightedTower = -1;
      highlightedBlocker = -1;
    }

    buildReady = true;

    loopIndex = towers.length - 1;
    while (loopIndex != -1) {
      if (towers[loopIndex] != null) {
        // A tower stored at cursorX, cursorY + 16 is the one under the cursor and becomes the
        // selection.
        if ((towers[loopIndex].posX == cursorX)
          && (towers[loopIndex].posY == cursorY+16)) {

          selectedTower = (byte) loopIndex;
          if (!highlightActive) {
            highlightedTower = selectedTower;
            highlightedBlocker = -1;
          }
          buildReady = false;
          return;
        }
        else if (((towers[loopIndex].posX-16 <= cursorX)
          && (towers[loopIndex].posX+16 >= cursorX))
          && ((towers[loopIndex].posY-32 <= cursorY)
          && (towers[loopIndex].posY >= cursorY))) {

          buildReady = false;
          return;
        }
      }
      loopIndex--;
    }
    // Blockers are checked the same way, only when no tower matched.
    if (selectedTower == -1) {
      loopIndex = blockers.length - 1;
      while (loopIndex != -1) {
        if (blockers[loopIndex] != null) {
          if ((blockers[loopIndex].posX == cursorX)
            && (blockers[loopIndex].posY == cursorY+16)) {

            selectedBlocker = (byte) loopIndex;
            if (!highlightActive) {
              highlightedBlocker = selectedBlocker;
              highlightedTower = -1;
            }
            buildReady = false;
            return;
          }
          else if (((blockers[loopIndex].posX-16 <= cursorX)
            && (blockers[loopIndex].posX+16 >= cursorX))
            && ((blockers[loopIndex].posY-32 <= cursorY)
            && (blockers[loopIndex].posY >= cursorY))) {

            buildReady = false;
            return;
          }
        }
        loopIndex--;
      }
    }
    // The four cells under the cursor must each have flag 0x20 on the base tile and on the overlay
    // tile when one is present; an empty overlay byte gives an index below mapOffset, which counts
    // as allowed.
    carouselOffset = cursorX >> 4;
    colIndex = cursorY >> 4;
    buildReady =
      ((tileFlags[tileMap[carouselOffset][colIndex]&0xff]&0x20)!=0);
    buildReady &=
      ((tileFlags[tileMap[carouselOffset+1][colIndex]&0xff]&0x20)!=0);
    buildReady &=
      ((tileFlags[tileMap[carouselOffset+1][colIndex+1]&0xff]&0x20)!=0);
    buildReady &=
      ((tileFlags[tileMap[carouselOffset][colIndex+1]&0xff]&0x20)!=0);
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
      loopIndex = blockers.length - 1;
      while (loopIndex != -1) {
        // Building is also blocked by an active blocker with category bit 0 set. The high nibble of
        // ranges goes to Tower.isNearby as its last argument, e.g. ranges 0x35 passes 3.
        if ((blockers[loopIndex] != null) && (blockers[loopIndex].active)
          && ((blockers[loopIndex].category&1) != 0)
          && (Tower.isNearby(blockers[loopIndex].posX, blockers[loopIndex].posY,
          cursorX, cursorY+16, (blockers[loopIndex].ranges&0xf0)>>4))) {

          buildReady = false;
          break;
        }
        loopIndex--;
      }
    }
  }
  /**
   * Ignored during loading. Clears the bit of the released key; keys 1 and 9 are matched by key
   * code when their game action is none of the five handled.
   */
  protected final void keyReleased(int keyCode) {
    if (gameState == 4) return;
    switch (getGameAction(keyCode)) {
      case UP:
        keyState &= (~BTN_UP);
        return;
      case DOWN:
        keyState &= (~BTN_DOWN);
        return;
      case LEFT:
        keyState &= (~BTN_LEFT);
        return;
      case RIGHT:
        keyState &= (~BTN_RIGHT);
        return;
      case FIRE:
        keyState &= (~BTN_FIRE);
        return;
      default:
        if (keyCode == KEY_NUM1) {
          keyState &= (~BTN_SELECT);
          return;
        }
        else if (keyCode == KEY_NUM9) {
          keyState &= (~BTN_START);
        }
        return;
    }
  }
  /**
   * Ignored during loading. While a message is shown, any press only dismisses it and sets no bit.
   */
  protected final void keyPressed(int keyCode) {
    if (gameState == 4) return;
    if (messageId != -1) {
      messageId = -1;
      repaintNeeded = true;
      return;
    }

    // Key 5 fires too, whatever game action the device gives it.
    switch (keyCode == KEY_NUM5 ? FIRE : getGameAction(keyCode)) {
      case UP:
        keyState |= BTN_UP;
        return;
      case DOWN:
        keyState |= BTN_DOWN;
        return;
      case LEFT:
        keyState |= BTN_LEFT;
        return;
      case RIGHT:
        keyState |= BTN_RIGHT;
        return;
      case FIRE:
        keyState |= BTN_FIRE;
        return;
      default:
        if (keyCode == KEY_NUM1) {
          keyState |= BTN_SELECT;
          return;
        }
        else if (keyCode == KEY_NUM9) {
          keyState |= BTN_START;
        }
        return;
    }
  }
  // Draws the current message box with one or two centred lines of text.
  private static final void drawMessage(Graphics graphics) {
    // Each message uses two messageTexts entries, 2*messageId and the one after it. An index past the
    // table clears the message, so 22 entries allow messageId 0 to 10.
    if ((messageId << 1) >= messageTexts.length) {
      messageId = -1;
      return;
    }
    // A null second entry means a one-line message; loadTexts leaves entries 7, 11, 15, 17, 19 and
    // 21 null. Two-line boxes take the wider width plus 12 and are centered: widths 100 and 80
    // give a 112-px box at x 32.
    if (messageTexts[(messageId<<1)+1] != null) {
      int len1 = measureEncoded(messageTexts[messageId<<1]);
      int len2 = measureEncoded(messageTexts[(messageId<<1)+1]);
      drawFrame(graphics,
        (176-((len1<len2)?len2:len1)-12)>>1, 86,
        ((len1<len2)?len2:len1)+12, 36, 0);
      graphics.setClip(0, 0, 176, 208);

      drawEncoded(graphics,
        messageTexts[messageId<<1], (176-len1)>>1, 90);
      drawEncoded(graphics,
        messageTexts[(messageId<<1)+1], (176-len2)>>1, 104);

    } else {
      int len1 = measureEncoded(messageTexts[messageId<<1]);
      drawFrame(graphics, (176-len1-12)>>1, 93, len1+12, 22, 0);
      graphics.setClip(0, 0, 176, 208);
      drawEncoded(graphics, messageTexts[messageId<<1], (176-len1)>>1, 97);
    }
  }
  /**
   * Creates the HUD strip once and paints its background in 32-px pieces plus three fixed icons;
   * the numbers are drawn later by setGold, setTowerCount and setCastleLevel.
   */
  private static void buildHeaderImage() {
    if (hudImage == null) {
      hudImage = Image.createImage(176, 16);
    }
    Graphics graphics = hudImage.getGraphics();
    for (int x = 0; x < 176; x += 32) {
      graphics.setClip(x, 0, 32, 16);
      graphics.drawImage(spriteSheet, x-96, -96, 20);
    }
    graphics.setClip(3, 0, 14, 14);
    graphics.drawImage(spriteSheet, -78, -80, 20);
    graphics.setClip(40, 0, 16, 16);
    graphics.drawImage(spriteSheet, -72, -80, 20);
    graphics.setClip(87, 0, 16, 16);
    graphics.drawImage(spriteSheet, 11, -29, 20);
  }
  /**
   * Draws title icon 0 to 5 as a 24 x 24 sheet piece at x, y; any other index only sets the clip.
   */
  private static final void drawIcon(Graphics graphics, int index, int x, int y) {
    graphics.setClip(x, y, 24, 24);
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
  /**
   * Draws the loading bar at the loader's current loadProgress and the turning spinner, optionally
   * over the background picture.
   */
  private final void drawLoadingScreen() {
    if (drawBackground) {
      if (backgroundImage == null) {
        try {
          backgroundImage = Image.createImage("/t.png");
        } catch (IOException e) {
        }
      }
      graphics.setClip(0, 0, 176, 208);
      graphics.drawImage(backgroundImage, 0, 0, 20);
    }
    // This is the same fill as in drawVolumeBar. loadProgress 20 draws chunks at 69 and 61 and a
    // 4-pixel remainder at 57, covering 57 to 76.
    loopIndex = loadProgress;
    while (loopIndex >= 8) {
      graphics.setClip(49+loopIndex, 99, 8, 11);
      graphics.drawImage(spriteSheet, 49+loopIndex-128, 3, 20);
      loopIndex -= 8;
    }
    if (loopIndex > 0) {
      graphics.setClip(57, 99, loopIndex, 11);
      graphics.drawImage(spriteSheet, -71, 3, 20);
    }
    // The spinner face is drawn first, then one of four short strokes on it.
    graphics.setClip(24, 96, 15, 15);
    graphics.drawImage(spriteSheet, -152, 96, 20);
    // Bits 3 and 4 of loadingFrame pick one of four strokes, so the stroke changes every 8
    // steps. For example, 17 gives stroke 2.
    switch ((loadingFrame>>3) & 0x3) {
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
  /**
   * Shows the prompt and language name for menuCursor in that language, with arrows on both sides;
   * the fixed strings do not depend on loaded text tables.
   */
  private final void drawLanguageMenu(int top) {
    drawFrame(graphics, 24, top, 128, 40, 0);
    graphics.setClip(28, top+24, 10, 8);
    graphics.drawImage(spriteSheet, -36, top+24-104, 20);
    graphics.setClip(137, top+24, 10, 8);
    graphics.drawImage(spriteSheet, 73, top+24-96, 20);

    if (menuCursor == 0) {
      drawText(graphics, "Sprache wählen", (176
        -measureText("Sprache wählen"))>>1, top+4);
      drawText(graphics, "deutsch", (176
        -measureText("deutsch"))>>1, top+20);
    }
    else if (menuCursor == 1) {
      drawText(graphics, "Select language", (176
        -measureText("Select language"))>>1, top+4);
      drawText(graphics, "english", (176
        -measureText("english"))>>1, top+20);

    }
    else if (menuCursor == 2) {
      drawText(graphics, "Scegli la lingua", (176
        -measureText("Scegli la lingua"))>>1, top+4);
      drawText(graphics, "italiano", (176
        -measureText("italiano"))>>1, top+20);

    }
    else if (menuCursor == 3) {
      drawText(graphics, "Selección de idioma", (176
        -measureText("Selección de idioma"))>>1, top+4);
      drawText(graphics, "español", (176
        -measureText("español"))>>1, top+20);

    }
    else if (menuCursor == 4) {
      drawText(graphics, "Choix de la langue", (176
        -measureText("Choix de la langue"))>>1, top+4);
      drawText(graphics, "français", (176
        -measureText("français"))>>1, top+20);

    }
  }
  /**
   * Draws the volume slider at y: the track and its end pieces, the fill for volume and the
   * speaker icons. loadProgress is used as scratch for the fill.
   */
  private static final void drawVolumeBar(Graphics graphics, int y) {
    graphics.setClip(56, y-6, 8, 13);
    graphics.drawImage(spriteSheet, -24, y-6-96, 20);
    carouselOffset = 0;
    while (carouselOffset < 7) {
    // Seven 7-px pieces at x 64, 71 up to 106 form the empty track.
    graphics.setClip((128+carouselOffset*14)>>1, y-6, 7, 13);
    graphics.drawImage(spriteSheet,
      ((128+carouselOffset*14)>>1)-81, y-6-96, 20);
    carouselOffset++;
    }
    graphics.setClip(113, y-6, 1, 13);
    graphics.drawImage(spriteSheet, 32, y-6-96, 20);
    graphics.setClip(114, y-6, 8, 13);
    graphics.drawImage(spriteSheet, 33, y-6-96, 20);
    // The fill is volume scaled so that maxVolume gives 64 pixels. The defaults 60 and
    // 180 give 21. maxVolume must not be zero.
    loadProgress = (volume << 6) / maxVolume;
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
  private static final void drawTicker(Graphics graphics) {
    graphics.setClip(0, menuTop-16, 176, 32);
    colIndex = loopIndex;
    carouselOffset = 176 - tickerX;
    while (carouselOffset < 176) {
    if (colIndex < tickerLines.length) {
      drawEncoded(graphics, tickerLines[colIndex], carouselOffset, 104);
      carouselOffset += measureEncoded(tickerLines[colIndex]) + 12;
    }
    colIndex = (colIndex+1) % (tickerLines.length+5);
    }
  }
  /**
   * Draws 24 x 24 menu tile sheetTile, four per sheet row, at x, y, plus the 16-px overlay icon
   * overlay - 1 in its lower-right part when overlay is above 0. Example: sheetTile 6 is column 2,
   * row 1.
   */
  private static final void drawTile(Graphics graphics,
    int x, int y, int sheetTile, int overlay) {

    graphics.setClip(x, y, 24, 24);
    graphics.drawImage(spriteSheet,
      x-(sheetTile&0x3)*24, y-(sheetTile>>2)*24, 20);

    if (overlay > 0) {
      graphics.setClip(x+8, y+8, 16, 16);
      graphics.drawImage(
        spriteSheet, x+8-(overlay-1<<4)-48, y+8-80, 20);
    }
  }

	/**
	 * paints one frame: the map background and level markers, then the panel for menuScreen (-1
	 * level map, 0 ring menu, 1 slot list, 2 character grid, 3 goals or highscores, 4 progress, 5
	 * difficulty, 6 sub-screen pages, 7 two-way choice). The screen is 176 x 208.
	 */
	private final void drawLevelScreen() {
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

		// Markers are drawn for unlocked levels, or for every level when allLevelsOpen is set.
		carouselOffset = levelMarkers.length - 1;

		while (carouselOffset != -1) {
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
				// The current level gets an animated flag; cooldown 0 to 7 picks offsets 0, 8, 16,
				// 8 twice over.
				if (currentLevel == carouselOffset) {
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
					graphics.setClip(
						levelMarkers[carouselOffset][1] - 3,
						levelMarkers[carouselOffset][2] - 14,
						8,
						16
					);
					graphics.drawImage(
						spriteSheet,
						levelMarkers[carouselOffset][1] - 3 - 24 - colIndex,
						levelMarkers[carouselOffset][2] - 14 - 81,
						20
					);
				} else {
					// Other unlocked levels get a 3 x 12 pole and a 12 x 8 flag; on the level map
					// their flags wave, each out of step by its index.
					graphics.setClip(
						levelMarkers[carouselOffset][1] - 1,
						levelMarkers[carouselOffset][2] - 12,
						3,
						12
					);
					graphics.drawImage(
						spriteSheet,
						levelMarkers[carouselOffset][1] - 1 - 89,
						levelMarkers[carouselOffset][2] - 11 - 96,
						20
					);
					graphics.setClip(
						levelMarkers[carouselOffset][1] + 1,
						levelMarkers[carouselOffset][2] - 11,
						12,
						8
					);
					graphics.drawImage(
						spriteSheet,
						levelMarkers[carouselOffset][1] + 1 - 24 - (
							menuScreen != -1 ?
							0 :
							(cooldown + carouselOffset & 3) * 12
						),
						levelMarkers[carouselOffset][2] - 11 - 72,
						20
					);
				}
			}

			--carouselOffset;
		}

		if (menuScreen == -1) { // level info
			drawFrame(graphics, 56,  0, 64, 24, 0);
			// Level numbers are shown counting from 1, with "(C)" in front while cheatEnabled is
			// set.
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
			drawEncoded(graphics, levelScreenTexts[0], 130, 190);
			drawEncoded(graphics, levelScreenTexts[1], 8, 190);
		} else if (menuScreen == 0) { // ring menu
			drawFrame(
				graphics,
				carouselCenterX + directionOffsets[0] - 4,
				menuTop + directionOffsets[1] - 4,
				32,
				32,
				0
			);
			// Six tiles sit two positions apart on the twelve-position ring, turned by angle; the
			// last shows the difficulty as its overlay, 6 + difficulty.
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
				6 + Enemy.difficulty
			);
			drawFrame(
				graphics,
				24,
				184,
				128,
				24,
				0
			);
			drawEncoded(
				graphics,
				mapMenuLabels[menuCursor],
				(
					176 - measureEncoded(
						mapMenuLabels[menuCursor]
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
			// The selected bottom button blinks: it is skipped on frames where cooldown & 3 is 0.
			drawEncoded(graphics, levelScreenTexts[2], 48, 59);

			// the selected entry blinks
			if (
				(
					waveNumber != 0
				) || (
					(
						cooldown & 3
					) != 0
				)
			) {
				drawText(graphics, "Ok", 38, 137);
			}

			if (
				(
					waveNumber != 1
				) || (
					(
						cooldown & 3
					) != 0
				)
			) {
				if (language == 0) {
					// "New" is centered on x = 72, between "Ok" and levelScreenTexts[5].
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
					waveNumber != 2
				) || (
					(
						cooldown & 3
					) != 0
				)
			) {
				drawEncoded(graphics, levelScreenTexts[5], 98, 137);
			}

			// A profile row blinks the same way when listCursor points at it.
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
					// row 3 is always the fixed entry levelScreenTexts[3]. Rows 0..2 show the empty label
					// when their scriptData entry has length 0, so scriptData needs at least 3
					// entries.
					if (carouselOffset == 3) {
						drawEncoded(
							graphics,
							levelScreenTexts[3],
							35,
							76 + carouselOffset * 14
						);
					} else if (scriptData[carouselOffset].length == 0) {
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
						drawEncoded(graphics, levelScreenTexts[8], 47, 76 + carouselOffset * 14);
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
						drawEncoded(
							graphics,
							scriptData[carouselOffset],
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

			glyphIndex = 0;
			// glyphIndex counts glyphs drawn and is reset each frame.
			for (colIndex = 124; colIndex < 194; colIndex += 14) {
				for (carouselOffset = 25; carouselOffset < 151 && glyphIndex < 59; carouselOffset += 9) {
					if (
						(
							glyphIndex != cursorIndex
						) || (
							(
								cooldown & 3
							) != 0
						)
					) {
						// each glyphTable entry packs one glyph. The low 4 bits are its width, any
						// of bits 4..7 set picks the lower sheet row (y 126 instead of 112), and
						// bits 8..15 are its x on the sheet. The clip is centered on the 9 px
						// cell, whose middle is at cell + 4.
						graphics.setClip(
							carouselOffset + 4 - ((glyphTable[glyphIndex] & 15) >> 1),
							colIndex,
							glyphTable[glyphIndex] & 15,
							14
						);
						graphics.drawImage(
							spriteSheet,
							carouselOffset + 4 - ((glyphTable[glyphIndex] & 15) >> 1) - (
								(
									glyphTable[glyphIndex] >> 8
								) & 255
							),
							colIndex - (
								(
									(
										(
											glyphTable[glyphIndex] & 240
										) != 0
									) ? 14 : 0
								) + 112
							),
							20
						);
					}
					++glyphIndex;
				}
			}

			// After the loops carouselOffset and colIndex lie past the last glyph; moving back one
			// row and 2 px on places items 59, 60 and 61 right after glyph 58.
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
				drawEncoded(
					graphics,
					levelScreenTexts[4],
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
				drawEncoded(
					graphics,
					levelScreenTexts[5],
					carouselOffset,
					colIndex + 1
				);
			}

			// The name typed so far is centered at the top.
			colIndex = 14;
			carouselOffset = (
				176 - measureEncoded(dataBuffer)
			) >> 1;
			drawEncoded(graphics, dataBuffer, carouselOffset, colIndex);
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
			// Cursor 0 shows the level's four goals with earned ones marked; cursor 1 shows the
			// six highscore places.
			if (menuCursor == 0) {
				drawEncoded(graphics, levelScreenTexts[6], 30, 45);
				drawText(
					graphics,
					"" + (currentLevel + 1),
					146 - measureText("" + (currentLevel + 1)),
					45
				);

				for (carouselOffset = 0; carouselOffset < 4; ++carouselOffset) {
					drawFrame(
						graphics,
						29,
						11 + (43 + (carouselOffset * 50) + 65 >> 1),
						24,
						24,
						-1
					);
					drawEncoded(
						graphics,
						badgeNames[levelGoals[(currentLevel << 2) + carouselOffset]],
						63,
						11 + (43 + (carouselOffset * 50) + 75 >> 1)
					);

					if (
						(
							saveData[1][(currentLevel << 1) + 1] >> carouselOffset & 1
						) != 0
					) {
						switch (levelGoals[(currentLevel << 2) + carouselOffset]) {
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
				drawEncoded(graphics, levelScreenTexts[7], (176 - measureEncoded(levelScreenTexts[7])) >> 1, 45);

				for (carouselOffset = 0; carouselOffset < 6; ++carouselOffset) {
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

					// Empty places, left as zero bytes by loadHighscores, show the empty label
					// instead of a name.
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
						drawEncoded(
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
						drawEncoded(graphics, levelScreenTexts[8], 43, 10 + (37 + (carouselOffset * 32) + 75 >> 1));
					}
				}
			}
		} else if (menuScreen == 4) {
			drawVolumeBar(graphics, menuTop);
		} else if (menuScreen == 5) { // difficulty choice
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

			// The chosen difficulty blinks among the three.
			if (
				(
					Enemy.difficulty != 0
				) || (
					(
						cooldown & 3
					) != 0
				)
			) {
				drawEncoded(
					graphics,
					levelScreenTexts[9],
					(
						176 - measureEncoded(levelScreenTexts[9])
					) >> 1,
					colIndex
				);
			}
			colIndex += 16;

			if (
				(
					Enemy.difficulty != 1
				) || (
					(
						cooldown & 3
					) != 0
				)
			) {
				drawEncoded(
					graphics,
					levelScreenTexts[10],
					(
						176 - measureEncoded(levelScreenTexts[10])
					) >> 1,
					colIndex
				);
			}
			colIndex += 16;

			if (
				(
					Enemy.difficulty != 2
				) || (
					(
						cooldown & 3
					) != 0
				)
			) {
				drawEncoded(
					graphics,
					levelScreenTexts[11],
					(
						176 - measureEncoded(levelScreenTexts[11])
					) >> 1,
					colIndex
				);
			}
		} else if (menuScreen == 6) {
			drawHelpPage(graphics);
		} else if (menuScreen == 7) { // two-way choice
			drawFrame(
				graphics,
				24,
				85,
				128,
				38,
				0
			);
			drawEncoded(
				graphics,
				levelScreenTexts[12],
				(
					176 - measureEncoded(levelScreenTexts[12])
				) >> 1,
				92
			);

			if (
				(
					menuCursor != 0
				) || (
					(
						cooldown & 3
					) != 0
				)
			) {
				// The two answers are centered on x 56 and x 120, the middles of the box's halves.
				drawEncoded(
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
					menuCursor != 1
				) || (
					(
						cooldown & 3
					) != 0
				)
			) {
				drawEncoded(
					graphics,
					labels[5],
					(
						240 - measureEncoded(labels[5])
					) >> 1,
					106
				);
			}
		}

		if (messageId > -1) {
			drawMessage(graphics);
		}
	}



	/**
	 * draws page menuCursor (0..6) of the sub-screen inside a framed box with a scroll marker
	 * on the right.
	 */
	private static final void drawHelpPage(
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
		// The scroll marker moves 16 px down per page.
		graphics.setClip(
			110 + 33,
			64 + (16 * menuCursor),
			4,
			4
		);
		graphics.drawImage(
			spriteSheet,
			26,
			64 + (16 * menuCursor) - 84,
			20
		);

		if (menuCursor == 0) {
			drawEncoded(
				graphics,
				helpTexts[0],
				(
					176 - measureEncoded(helpTexts[0])
				) >> 1,
				45
			);
			drawEncoded(
				graphics,
				helpTexts[1],
				28,
				77
			);
			drawEncoded(
				graphics,
				helpTexts[2],
				138 - measureEncoded(helpTexts[2]),
				77
			);
			drawEncoded(
				graphics,
				helpTexts[3],
				28,
				97
			);
			drawEncoded(
				graphics,
				helpTexts[4],
				138 - measureEncoded(helpTexts[4]),
				97
			);
			drawEncoded(
				graphics,
				helpTexts[5],
				28,
				117
			);
			drawEncoded(
				graphics,
				helpTexts[6],
				138 - measureEncoded(helpTexts[6]),
				117
			);
			drawEncoded(
				graphics,
				helpTexts[33],
				28,
				137
			);
			// The digit shown matches key 9, which keyPressed maps to BTN_START.
			drawText(
				graphics,
				"9",
				138 - measureText("9"),
				137
			);
		} else if (menuCursor == 3) {
			drawEncoded(
				graphics,
				helpTexts[7],
				(
					176 - measureEncoded(helpTexts[7])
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

			graphics.setColor(0x000000);
			graphics.setClip(
				0,
				0,
				176,
				208
			);
			graphics.drawLine(36, 91 + 10, 36, 91 + 18);
			graphics.drawLine(62, 91 + 10, 62, 91 + 42);
			// this line's x follows the width of the literal "Zielart", not of the helpTexts text
			// drawn here.
			graphics.drawLine(138 - measureText("Zielart") + 8, 91 + 10, 138 - measureText("Zielart") + 8, 91 + 18);

			drawEncoded(
				graphics,
				helpTexts[8],
				18 + 10,
				64 + 45
			);
			drawEncoded(
				graphics,
				helpTexts[9],
				44 + 10,
				64 + 69
			);
			drawEncoded(
				graphics,
				helpTexts[10],
				(
					138 - measureEncoded(helpTexts[10])
				),
				64 + 45
			);
		} else if (menuCursor == 4) {
			drawEncoded(
				graphics,
				helpTexts[11],
				(
					176 - measureEncoded(helpTexts[11])
				) >> 1,
				45
			);

			graphics.setClip(10 + 18, 64 + 18, 16, 16);
			graphics.drawImage(spriteSheet, -100, 64 + 2, 20);
			drawEncoded(
				graphics,
				helpTexts[12],
				138 - measureEncoded(helpTexts[12]),
				64 + 18
			);
			graphics.setClip(10 + 18, 64 + 42, 16, 16);
			graphics.drawImage(spriteSheet, -148, 64 - 6, 20);
			drawEncoded(
				graphics,
				helpTexts[13],
				138 - measureEncoded(helpTexts[13]),
				64 + 42
			);
			graphics.setClip(10 + 18, 64 + 66, 16, 16);
			graphics.drawImage(spriteSheet, -148, 64 + 2, 20);
			drawEncoded(
				graphics,
				helpTexts[14],
				138 - measureEncoded(helpTexts[14]),
				64 + 66
			);
		} else if (menuCursor == 5) {
			drawEncoded(
				graphics,
				helpTexts[15],
				(
					176 - measureEncoded(helpTexts[15])
				) >> 1,
				45
			);

			graphics.setClip(10 + 18, 64 + 18, 16, 16);
			graphics.drawImage(spriteSheet, -148, 64 + 2, 20);
			drawEncoded(
				graphics,
				helpTexts[16],
				(
					138 - measureEncoded(helpTexts[16])
				),
				64 + 18
			);
			graphics.setClip(10 + 18, 64 + 42, 16, 16);
			graphics.drawImage(spriteSheet, -148, 10, 20);
			drawEncoded(
				graphics,
				helpTexts[17],
				(
					138 - measureEncoded(helpTexts[17])
				),
				64 + 42
			);
			graphics.setClip(10 + 18, 64 + 66, 16, 16);
			graphics.drawImage(spriteSheet, -148, 64 + 2 - 16, 20);
			drawEncoded(
				graphics,
				helpTexts[18],
				(
					138 - measureEncoded(helpTexts[18])
				),
				64 + 66
			);
		} else if (menuCursor == 6) {
			drawEncoded(
				graphics,
				helpTexts[19],
				(
					176 - measureEncoded(helpTexts[19])
				) >> 1,
				45
			);

			// animTick >> 2 changes the frame every 4 ticks, cycling TileType frames 0, 1, 2, 1.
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
			// Five tile types are drawn with the same animation frame, one per row with its text.
			TileType.drawTile(graphics, 1, carouselOffset, 10 + 18, 61 + 10);
			drawEncoded(
				graphics,
				helpTexts[20],
				(
					138 - measureEncoded(helpTexts[20])
				),
				61 + 10
			);
			TileType.drawTile(graphics, 2, carouselOffset, 10 + 18, 79 + 10);
			drawEncoded(
				graphics,
				helpTexts[21],
				(
					138 - measureEncoded(helpTexts[21])
				),
				79 + 10
			);
			TileType.drawTile(graphics, 3, carouselOffset, 10 + 18, 97 + 10);
			drawEncoded(
				graphics,
				helpTexts[22],
				(
					138 - measureEncoded(helpTexts[22])
				),
				97 + 10
			);
			TileType.drawTile(graphics, 4, carouselOffset, 10 + 18, 115 + 10);
			drawEncoded(
				graphics,
				helpTexts[23],
				(
					138 - measureEncoded(helpTexts[23])
				),
				115 + 10
			);
			TileType.drawTile(graphics, 5, carouselOffset, 10 + 18, 133 + 10);
			drawEncoded(
				graphics,
				helpTexts[24],
				(
					138 - measureEncoded(helpTexts[24])
				),
				133 + 10
			);

			// drawing this page sets repaintNeeded on every frame it is shown.
			repaintNeeded = true;
		} else if (menuCursor == 1) {
			drawEncoded(
				graphics,
				helpTexts[25],
				(
					176 - measureEncoded(helpTexts[25])
				) >> 1,
				45
			);

			// Three 32-px track pieces from x 35.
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

			drawEncoded(
				graphics,
				helpTexts[26],
				35,
				64 + 45
			);
			drawEncoded(
				graphics,
				helpTexts[27],
				67,
				64 + 69
			);
			drawEncoded(
				graphics,
				helpTexts[28],
				(
					138 - measureEncoded(helpTexts[28])
				),
				64 + 69
			);
		} else if (menuCursor == 2) {
			drawEncoded(
				graphics,
				helpTexts[29],
				(
					176 - measureEncoded(helpTexts[29])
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

			drawEncoded(
				graphics,
				helpTexts[30],
				(
					(
						176 - measureEncoded(helpTexts[30])
					) >> 1
				) - 3,
				64
			);
			drawEncoded(
				graphics,
				helpTexts[31],
				(
					(
						176 - measureEncoded(helpTexts[31])
					) >> 1
				) - 3,
				80
			);
			drawEncoded(
				graphics,
				helpTexts[32],
				(
					(
						176 - measureEncoded(helpTexts[32])
					) >> 1
				) - 3,
				147
			);
		}
	}

    /**
     * Draws the map view: the cache image four times from offsetX, offsetY below the 16-px HUD,
     * then the origin shifted by the camera so actors and effects are drawn in map coordinates.
     */
    private final void render() {
        final Graphics g = this.graphics;
        g.setClip(0, 0, 176, 208);
        g.drawImage(backgroundImage, offsetX, offsetY + 16, 20);
        g.drawImage(backgroundImage, offsetX + viewWidth, offsetY + 16, 20);
        g.drawImage(backgroundImage, offsetX, offsetY + viewHeight + 16, 20);
        g.drawImage(backgroundImage, offsetX + viewWidth, offsetY + viewHeight + 16, 20);
        g.translate(cameraX, cameraY + 16);
        // During a countdown four corner pieces around the spawn tile move in and out with
        // cooldown & 3.
        if(cooldown > 0 && gameState == 0) {
            g.setClip((spawnX << 4) + (cooldown & 3), (spawnY << 4) + (cooldown & 3), 8, 8);
            g.drawImage(spriteSheet, (spawnX << 4) + (cooldown & 3) - 96, (spawnY << 4) + (cooldown & 3) - 80, 20);
            g.setClip((spawnX << 4) + 8 - (cooldown & 3), (spawnY << 4) + (cooldown & 3), 8, 8);
            g.drawImage(spriteSheet, (spawnX << 4) + 8 - (cooldown & 3) - 104, (spawnY << 4) + (cooldown & 3) - 80, 20);
            g.setClip((spawnX << 4) + 8 - (cooldown & 3), (spawnY << 4) + 8 - (cooldown & 3), 8, 8);
            g.drawImage(spriteSheet, (spawnX << 4) + 8 - (cooldown & 3) - 104, (spawnY << 4) + 8 - (cooldown & 3) - 88, 20);
            g.setClip((spawnX << 4) + (cooldown & 3), (spawnY << 4) + 8 - (cooldown & 3), 8, 8);
            g.drawImage(spriteSheet, (spawnX << 4) + (cooldown & 3) - 96, (spawnY << 4) + 8 - (cooldown & 3) - 88, 20);
        }
        if(menuScreen == 12) {
            // Menu screen 12 previews the chosen buildable type at the cursor. Otherwise a value
            // of -1 in highlightedTower or highlightedBlocker means there is nothing to highlight.
            Tower.levels[buildableTypes[menuCursor]][0].drawRange(g, cursorX, cursorY);
        } else if(highlightedTower != -1) {
            towers[highlightedTower].drawRange(g, -1, -1);
        } else if(highlightedBlocker != -1) {
            blockers[highlightedBlocker].drawRange(g, -1, -1);
        }
        // The cursor is four 16x16 corner pieces moved inward by cornerInset. buildReady picks
        // sprites 32 px lower in the sheet.
        g.setClip(cursorX + cornerInset, cursorY + cornerInset, 16, 16);
        g.drawImage(spriteSheet, cursorX + cornerInset - 96, cursorY + cornerInset - (buildReady ? 32 : 0), 20);
        g.setClip(cursorX + 16 - cornerInset, cursorY + cornerInset, 16, 16);
        g.drawImage(spriteSheet, cursorX + 16 - cornerInset - 112, cursorY + cornerInset - (buildReady ? 32 : 0), 20);
        g.setClip(cursorX + 16 - cornerInset, cursorY + 16 - cornerInset, 16, 16);
        g.drawImage(spriteSheet, cursorX + 16 - cornerInset - 112, cursorY + 16 - cornerInset - 16 - (buildReady ? 32 : 0), 20);
        g.setClip(cursorX + cornerInset, cursorY + 16 - cornerInset, 16, 16);
        g.drawImage(spriteSheet, cursorX + cornerInset - 96, cursorY + 16 - cornerInset - 16 - (buildReady ? 32 : 0), 20);
        // walk the actors from last to first; stop once one lies below the visible area
        for(loopIndex = actors.length - 1; loopIndex != -1; --loopIndex) {
            carouselOffset = actors[loopIndex].getPosX();
            colIndex = actors[loopIndex].getPosY();
            if(carouselOffset >= cameraX && colIndex >= cameraY) {
                // An actor is drawn when it lies inside the view; the walk stops at the first one
                // entirely below it.
                if(carouselOffset < -cameraX + 176 && colIndex - 16 <= -cameraY + 208) {
                    actors[loopIndex].draw(g);
                } else if(colIndex - 16 >= -cameraY + 208) {
                    break;
                }
            }
        }
        if(effects != null) {
            for(loopIndex = effects.length - 1; loopIndex != -1; --loopIndex) {
                effects[loopIndex].draw(g);
            }
        }
        // The translation is undone before the HUD and menus, which use screen coordinates.
        g.translate(-cameraX, -cameraY - 16);
        g.setClip(0, 0, 176, 16);
        g.drawImage(hudImage, 0, 0, 20);
        // The countdown panel shows the spinner, the wave label, the bar and the coming enemy's
        // status.
        if(cooldown > 0 && gameState == 0) {
            g.setClip(1, 17, 15, 15);
            g.drawImage(spriteSheet, -175, 17, 20);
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
            drawText(g, waveLabel, 20, 36);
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
            // Scales cooldown to a 0..32 px bar, which needs waveDelay to be non-zero. The loop
            // draws whole 8 px pieces, and the remainder is drawn below it. Example: cooldown 100,
            // max 255 gives 3200 / 255 = 12, so one 8 px piece plus a 4 px remainder.
            for(loadProgress = (cooldown << 5) / waveDelay; loadProgress >= 8; loadProgress -= 8) {
                g.setClip(21 + loadProgress - 8, 19, 8, 11);
                g.drawImage(spriteSheet, -123 + loadProgress, -77, 20);
            }
            if(loadProgress > 0) {
                g.setClip(21, 19, loadProgress, 11);
                g.drawImage(spriteSheet, -115, -77, 20);
            }
            Enemy.template.drawStatus(g, 56, 16);
        }
        overlay:
        if(gameState == 2) {
            // Five tower types around menuCursor are shown with their scaled prices, wrapping over
            // buildableTypes. With four types and menuCursor 0 the positions show types at indices
            // 2, 3, 0, 1, 2.
            if(menuScreen == 12) {
                // While slideCounter is -1 the offset is 0. Otherwise it grows by 6 px per
                // step toward slideDirection, e.g. slideCounter 1 gives 12 px.
                carouselOffset = (slideCounter + 1) * 6 * slideDirection;
                drawFrame(g, carouselCenterX - 20, menuTop - 28, 40, 78, 0);
                colIndex = buildableTypes[menuCursor > 1?menuCursor - 2:buildableTypes.length - 2 + menuCursor];
                Tower.levels[colIndex][0].drawAt(g, carouselOffset - 32, menuTop + 8);
                g.setClip(carouselOffset - 30 - 22, menuTop + 28, 16, 16);
                g.drawImage(spriteSheet, carouselOffset - 30 - 112, menuTop + 28 - 80, 20);
                drawText(g, "" + Tower.levels[colIndex][0].price * costPercent / 100, carouselOffset - 30 + 16, menuTop + 28);
                colIndex = buildableTypes[menuCursor != 0?menuCursor - 1:buildableTypes.length - 1];
                Tower.levels[colIndex][0].drawAt(g, carouselOffset + carouselCenterX - 44 - 24, menuTop + 8);
                g.setClip(carouselOffset + carouselCenterX - 44 - 22, menuTop + 28, 16, 16);
                g.drawImage(spriteSheet, carouselOffset + carouselCenterX - 44 - 22 - 112, menuTop + 28 - 80, 20);
                drawText(g, "" + Tower.levels[colIndex][0].price * costPercent / 100, carouselOffset + carouselCenterX - 44 - 22 + 16, menuTop + 28);
                colIndex = buildableTypes[menuCursor];
                Tower.levels[colIndex][0].drawAt(g, carouselOffset + carouselCenterX - 16, menuTop + 8);
                g.setClip(carouselOffset + carouselCenterX - 14, menuTop + 28, 16, 16);
                g.drawImage(spriteSheet, carouselOffset + carouselCenterX - 14 - 112, menuTop + 28 - 80, 20);
                drawText(g, "" + Tower.levels[colIndex][0].price * costPercent / 100, carouselOffset + carouselCenterX - 14 + 16, menuTop + 28);
                colIndex = buildableTypes[menuCursor < buildableTypes.length - 1?menuCursor + 1:0];
                Tower.levels[colIndex][0].drawAt(g, carouselOffset + carouselCenterX + 44 - 8, menuTop + 8);
                g.setClip(carouselOffset + carouselCenterX + 44 - 6, menuTop + 28, 16, 16);
                g.drawImage(spriteSheet, carouselOffset + carouselCenterX + 44 - 6 - 112, menuTop + 28 - 80, 20);
                drawText(g, "" + Tower.levels[colIndex][0].price * costPercent / 100, carouselOffset + carouselCenterX + 44 - 6 + 16, menuTop + 28);
                colIndex = buildableTypes[menuCursor < buildableTypes.length - 2?menuCursor + 2:2 + menuCursor - buildableTypes.length];
                Tower.levels[colIndex][0].drawAt(g, carouselOffset + 176, menuTop + 8);
                g.setClip(carouselOffset + 176 + 2, menuTop + 28, 16, 16);
                g.drawImage(spriteSheet, carouselOffset + 176 + 2 - 112, menuTop + 28 - 80, 20);
                drawText(g, "" + Tower.levels[colIndex][0].price * costPercent / 100, carouselOffset + 176 + 2 + 16, menuTop + 28);
                drawFrame(g, 6, 176, 164, 26, 0);
                Tower.levels[buildableTypes[menuCursor]][0].drawStatus(g, 12, 181, 152);
            } else if(menuScreen == 9 && upgradeOptions.length > 0) {
                drawFrame(g, 10, 65, 156, 78, 0);
                drawFrame(g, 10, 147, 156, 40, 0);
                g.setClip(15, 69, 146, 78);
                g.setColor(16721194);
                g.fillRect(15, 69 + listCursor * 14, 146, 14);

                for(loopIndex = 0; loopIndex < upgradeOptions.length; ++loopIndex) {
                    drawEncoded(g, Tower.upgradeNames[upgradeOptions[loopIndex]], 15, 69 + loopIndex * 14);
                }

                // listCursor must stay below upgradeOptions.length. The length check above keeps an empty
                // list from being read here.
                drawWrappedText(g, Tower.upgradeDescriptions[upgradeOptions[listCursor]], 15, 151, 146, 32, 0);
            } else {
                if(menuScreen == 15) {
                    drawVolumeBar(g, menuTop);
                    break overlay;
                }
                if(menuScreen == 14) {
                    drawHelpPage(g);
                    break overlay;
                }
                drawFrame(g, carouselCenterX + directionOffsets[0] - 4, menuTop + directionOffsets[1] - 4, 32, 32, 0);

                for(loopIndex = 0; loopIndex < menuItemCount; ++loopIndex) {
                    // directionOffsets holds 12 (x, y) pairs around a circle. Slot i uses pair
                    // (angle + i * 12 / menuItemCount) mod 12, and the shift turns the pair number into
                    // an array index, +1 for y. With menuItemCount 4 the slots sit on pairs 0, 3, 6 and
                    // 9. Each pattern byte holds a tile column in the low nibble and a row in the
                    // high nibble, and the pattern must have at least menuItemCount entries.
                    drawTile(g, carouselCenterX + directionOffsets[(angle + loopIndex * 12 / menuItemCount << 1) % directionOffsets.length], menuTop + directionOffsets[((angle + loopIndex * 12 / menuItemCount << 1) + 1) % directionOffsets.length], slotPatterns[menuScreen - 1][loopIndex] & 15, slotPatterns[menuScreen - 1][loopIndex] >> 4);
                    if(menuScreen == 8 && selectedTower != -1 && towers[selectedTower].upgradeSlots[loopIndex] != 0) {
                        carouselOffset = directionOffsets[(angle + loopIndex * 12 / menuItemCount << 1) % directionOffsets.length];
                        colIndex = directionOffsets[((angle + loopIndex * 12 / menuItemCount << 1) + 1) % directionOffsets.length];
                        g.setClip(carouselCenterX + carouselOffset + 4, menuTop + colIndex + 4, 16, 16);
                        g.drawImage(spriteSheet, carouselCenterX + carouselOffset - 112 + 4, menuTop + colIndex - 64 + 4, 20);
                        g.setClip(carouselCenterX + carouselOffset + 6, menuTop + colIndex + 6, 12, 12);
                        // Upgrade values are 1-based, with 0 meaning an empty slot, and each takes
                        // 5 upgradeTable rows. Bits 13..15 of the first row pick a 12 px icon column.
                        g.drawImage(spriteSheet, carouselCenterX + carouselOffset + 6 - (Tower.upgradeTable[(towers[selectedTower].upgradeSlots[loopIndex] - 1) * 5][0] >> 13 & 7) * 12, menuTop + colIndex - 96 + 6, 20);
                    }
                }

                // A selected tower's status box is shown under the ring on every tower menu except
                // the slot menu.
                if(selectedTower != -1) {
                    if(menuScreen != 8) {
                        drawFrame(g, 6, 176, 164, 26, 0);
                        towers[selectedTower].drawStatus(g, 12, 181, 152);
                    } else if(menuScreen == 9) {
                        drawFrame(g, 6, 130, 164, 72, 0);
                    }
                } else if(menuScreen == 10) {
                    drawFrame(g, 6, 162, 164, 40, 0);
                    if(menuCursor == 0) {
                        drawTile(g, 10, 170, 2, 5);
                        g.setClip(12, 166, 152, 32);
                        drawEncoded(g, shopTexts[0], 42, 166);
                        drawText(g, "+" + Enemy.lootBonus, 48 + measureEncoded(shopTexts[0]), 166);
                        if(Enemy.lootBonus < 4) {
                            drawEncoded(g, shopTexts[1], 42, 182);
                        }
                    } else if(menuCursor == 1) {
                        drawTile(g, 10, 170, 2, 4);
                        g.setClip(12, 166, 152, 32);
                        drawEncoded(g, shopTexts[2], 42, 166);
                        drawText(g, "+" + Enemy.critBonus + "/" + Enemy.critChanceBonus + "%", 48 + measureEncoded(shopTexts[2]), 166);
                        if(Enemy.critBonus < 110) {
                            drawEncoded(g, shopTexts[3], 42, 182);
                        }
                    } else if(menuCursor == 2) {
                        drawTile(g, 10, 170, 0, 5);
                        g.setClip(12, 166, 152, 32);
                        drawEncoded(g, shopTexts[4], 42, 166);
                        drawText(g, costPercent + "%", 48 + measureEncoded(shopTexts[4]), 166);
                        if(costPercent > 60) {
                            drawEncoded(g, shopTexts[5], 42, 182);
                        }
                    } else if(menuCursor == 3) {
                        drawTile(g, 10, 170, 7, 5);
                        g.setClip(12, 166, 152, 32);
                        drawEncoded(g, shopTexts[6], 42, 166);
                        // Shows 10 gold plus 5 per repairCount, e.g. repairCount 2 shows 20 Gold.
                        drawText(g, "" + (10 + repairCount * 5) + " Gold", 48 + measureEncoded(shopTexts[6]), 166);
                        drawEncoded(g, shopTexts[7], 42, 182);
                    }
                }
            }

            if(menuScreen == 1 && Enemy.template != null) {
                Enemy.template.drawStatus(g, 24, 166);
            }

            if(labels != null) {
                if(menuScreen == 9) {
                    drawFrame(g, 10, 37, 156, 24, 0);
                } else {
                    drawFrame(g, 6, 23, 164, 22, 0);
                }

                // Labels come four per menu screen, indexed as (screen - 1) * 4 + menuCursor.
                // That gives 11 screens for the 44 entries.
                g.setClip(6, 23, 164, 22);
                switch(menuScreen) {
                case 5:
                    // The upgrade item shows the next level's scaled price, the sell item the
                    // refund.
                    if(menuCursor == 1 && towers[selectedTower].canUpgrade()) {
                        drawEncoded(g, labels[(menuScreen - 1 << 2) + menuCursor], 12, 27);
                        Tower.drawLabel(g, 112, 80, Tower.levels[towers[selectedTower].type][towers[selectedTower].level + 1].price * costPercent / 100, 1000, 148 - measureText("999"), 27);
                    } else if(menuCursor == 0) {
                        drawEncoded(g, labels[(menuScreen - 1 << 2) + menuCursor], 12, 27);
                        g.setClip(140 - measureText("999"), 31, 6, 8);
                        g.drawImage(spriteSheet, 140 - measureText("999") - 74, -65, 20);
                        Tower.drawLabel(g, 112, 80, towers[selectedTower].getSellPrice(), 1000, 148 - measureText("999"), 27);
                    } else {
                        drawEncoded(g, labels[(menuScreen - 1 << 2) + menuCursor], 88 - (measureEncoded(labels[(menuScreen - 1 << 2) + menuCursor]) >> 1), 27);
                    }
                    break;

                case 7:
                    drawEncoded(g, labels[(menuScreen - 1 << 2) + menuCursor], 12, 27);
                    Tower.drawLabel(g, 112, 80, towers[selectedTower].price * costPercent / 100, 1000, 148 - measureText("999"), 27);
                    break;

                case 8:
                    if(towers[selectedTower].upgradeSlots[menuCursor] != 0) {
                        drawEncoded(g, Tower.upgradeNames[towers[selectedTower].upgradeSlots[menuCursor] - 1], 88 - (measureEncoded(Tower.upgradeNames[towers[selectedTower].upgradeSlots[menuCursor] - 1]) >> 1), 27);
                    } else {
                        drawEncoded(g, levelScreenTexts[8], 88 - (measureEncoded(levelScreenTexts[8]) >> 1), 27);
                    }
                    break;

                case 9:
                    drawEncoded(g, labels[(menuScreen - 1 << 2) + menuCursor], 15, 41);
                    Tower.drawLabel(g, 112, 80, Tower.upgradeTable[upgradeOptions[listCursor] * 5][1] & 255, 1000, 145 - measureText("999"), 41);
                    break;

                case 12:
                    Tower.levels[buildableTypes[menuCursor]][0].drawName(g, 12, 27, 152, -1);
                    break;

                default:
                    drawEncoded(g, labels[(menuScreen - 1 << 2) + menuCursor], 88 - (measureEncoded(labels[(menuScreen - 1 << 2) + menuCursor]) >> 1), 27);
                    if(selectedBlocker != -1) {
                        Tower.drawLabel(g, 112, 80, blockers[selectedBlocker].price * costPercent / 100, 100, 148 - measureText("99"), 27);
                    }
                }
            }
        } else if(gameState == 1) {
            // Story pages: the picture above a 72-px text box at the bottom, text drawn from
            // storyPos.
            colIndex = 136;
            carouselOffset = 0;
            g.setClip(0, 0, 176, 208);
            g.drawImage(overlayImage, 176 - overlayImage.getWidth() >> 1, colIndex - overlayImage.getHeight(), 20);
            drawFrame(g, carouselOffset, colIndex, 176, 72, 0);
            colIndex += 4;
            carouselOffset += 5;
            drawWrappedText(g, dataBuffer, carouselOffset, colIndex, 168, 64, storyPos);
        } else if(selectedTower != -1) {
            towers[selectedTower].drawEffects(g);
            drawFrame(g, 144, 17, 29, 20, 0);
            drawText(g, "L: " + (towers[selectedTower].level + 1), 149, 20);
        }

        if(messageId != -1) {
            drawMessage(g);
        }

    }

    // overwrites an existing record when asked to, falling back to appending a new one
    private static final synchronized void saveRecord(String id, byte[] data, int offset, int length, boolean overwrite, int recordId) {
        RecordStore store = null;
        if(overwrite) {
            try {
                store = RecordStore.openRecordStore(id, false);
                // Record ids start at 1, so recordId 0 or less writes record 1, and a length of 0
                // or less writes the whole array from index 0.
                store.setRecord(recordId < 1?1:recordId, data, 0, length > 0?length:data.length);
            } catch (RecordStoreException ex) {
                try {
                    // When setRecord fails, for example because the store or record does not
                    // exist, the data is appended instead, creating the store if needed.
                    if(store == null) store = RecordStore.openRecordStore(id, true);
                    store.addRecord(data, 0, length > 0?length:data.length);
                } catch (RecordStoreException ex2) {}
            }
        } else {
            // Without overwrite the data is appended as a new record, creating the store if
            // needed.
            try {
                store = RecordStore.openRecordStore(id, true);
                store.addRecord(data, 0, length > 0?length:data.length);
            } catch (Exception ex) {
                // ignore
            }
        }

        try {
            if(store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            // ignore
        }

    }

    /**
     * slot is zero-based: record slot + 1 is read. A missing store or record gives null.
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

    /**
     * Deletes the named store only if it is listed, so a missing store causes no error.
     */
    private static final synchronized void deleteStore(String id) {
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

    /**
     * Copies the monster records out of the game data into a fresh TAMonster store and returns the
     * position after them. The block is a 16-bit little-endian count, then each record as a length
     * byte and its bytes. Record k, counting from 0, gets id k + 1, which loadMonster(k) reads.
     */
    private static int storeMonsters(int start, byte[] buf) {
        deleteStore("TAMonster");
        RecordStore rs = null;
        int p = start;
        int count = buf[p++] & 0xff;
        count |= (buf[p++] & 0xff) << 8;
        try {
            rs = RecordStore.openRecordStore("TAMonster", true);
            while (count-- != 0) {
                rs.addRecord(buf, p + 1, buf[p] & 0xff);
                p = p + 1 + (buf[p] & 0xff);
            }
        } catch (Exception e) {
        }
        try {
            if (rs != null)
                rs.closeRecordStore();
        } catch (Exception e) {
        }
        return p;
    }

    /**
     * Fills a fresh Enemy.template from TAMonster record monsterSet; a missing record leaves the
     * previous template.
     */
    private static final void loadMonster(int monsterSet) {
        byte[] buf;
        int p = 0;
        if ((buf = loadRecord("TAMonster", monsterSet)) == null) {
            return;
        }
        (Enemy.template = new Enemy()).maxHealth = (short) ((buf[p++] & 0xff) << 4);
        Enemy.template.maxHealth |= buf[p++] & 0x0f;
        Enemy.template.tier = ((byte) (buf[p++] & 0x7f));
        Enemy.template.zone = ((byte) (buf[p++]));

        // A count byte, then that many resistance pairs.
        int p1 = buf[p++] & 0xff;

        for (int i = 0; i < p1; i++) {
            // Resistances come as (index, value) byte pairs.
            Enemy.template.resistances[(buf[p] & 0xff)] = (byte) buf[p + 1];

            p += 2;
        }
        p1 = buf[(p++)] & 0xff;
        Enemy.template.effects = new short[p1];

        for (int i = 0; i < p1; i++) {
            Enemy.template.effects[i] = (short) (buf[(p++)] & 0xff);
        }
        p1 = buf[(p++)] & 0xff;
        // Each effect resistance is two bytes, big-endian.
        Enemy.template.effectResists = new short[p1];

        for (int i = 0; i < p1; i++) {
            Enemy.template.effectResists[i] = (short) ((buf[(p++)] & 0xff) << 8);

            Enemy.template.effectResists[i] = ((short) (Enemy.template.effectResists[i] | buf[(p++)] & 0xff));
        }
        // Score is 10 bits: a full byte shifted up 2 plus the top two bits of the next byte,
        // whose low 3 bits hold the speed.
        Enemy.template.goldReward = ((short) ((buf[(p++)] & 0xff) << 2));

        Enemy.template.goldReward = ((short) (Enemy.template.goldReward | (buf[p] & 0xC0) >> 6));

        Enemy.template.speed = ((byte) (buf[(p++)] & 0x7));

        // One byte holds dodgeChance in its low 7 bits and the shielded flag in its top bit.
        Enemy.template.dodgeChance = ((byte) (buf[p] & 0x7f));
        Enemy.template.shielded = ((buf[(p++)] & 0x80) != 0);
        // The byte after the dodge byte is the castle damage, read without advancing.
        Enemy.castleDamage = ((byte) buf[p]);
    }
    // 加载关卡
    private final void loadLevel(boolean continueGame) {
        // 初始化
        loadProgress = 0;
        repaintNeeded = true;
        byte[] data = null;
        tileFlags = null;
        tileMap = null;
        int tileOffset = 0;
        int waveCount = 0;
        int p = 0;
        // loadLevel makes ten tower and enemy slots; loadGame later replaces towers with the saved
        // count.
        towers = new Tower[10];
        enemies = new Enemy[10];
        // 读取map数据
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("m.dat"));
        try {
            // m.dat holds entries of an id byte, a 16-bit length and that many bytes; entries are
            // skipped until the id equals currentLevel. For example an entry 0, 1, 44 skips 300
            // bytes.
            for (int i = 0; currentLevel != dis.readByte(); i++) {
                waveCount = dis.readByte() << 8;
                waveCount |= dis.readByte() & 0xff;
                dis.skipBytes(waveCount);
            }
            // 读到数据
            waveCount = dis.readByte() << 8;
            data = new byte[waveCount |= dis.readByte() & 0xff];
            dis.readFully(data, 0, waveCount);
            dis.close();
        } catch (IOException e) {
        }
        // 加载进度10
        loadProgress = 10;
        repaintNeeded = true;
        // 地图文件编号
        p++;
        // The level data begins with the map id, the width and height in units of 8 tiles, and a
        // flag telling whether a script follows the tiles; a width byte of 3 gives 24 columns.
        int mapId = data[0] & 0xff;
        // 地图列 放大8倍
        p++;
        int cols = ((data[1] & 0xff) << 3);
        // 地图行 放大8倍
        p++;
        int rows = ((data[2] & 0xff) << 3);
        // 是否有目标数据
        p++;
        boolean hasTargets = 0 != (data[3] & 0xff);
        // 读取游戏地图数据
        dis = new DataInputStream(getClass()
                .getResourceAsStream("/" + mapId + ".rts"));
        try {
            // The .rts header gives the number of base tiles, one skipped byte and the number of
            // overlay tiles; tileFlags holds both, base first, which is why mapOffset equals the
            // base count.
            tileOffset = dis.readByte() & 0xff;
            dis.skipBytes(1);
            tileFlags = new byte[tileOffset + (dis.readByte() & 0xff)];
            dis.readFully(tileFlags, 0, tileFlags.length);
        } catch (IOException e) {
        } finally {
            try {
                dis.close();
            } catch (IOException e) {
            }
        }
        // 读取地图网格的图块索引
        tileMap = new short[cols][rows];
        mapCols = cols;
        mapRows = rows;
        // Cells come row by row. Each byte's low 7 bits are the base tile; bit 7 means the next
        // byte is the overlay number, placed in the high byte, so bytes 0x85, 0x02 give 0x0205.
        for (colIndex = 0; colIndex != rows; colIndex++) {
            for (carouselOffset = 0; carouselOffset != cols; carouselOffset++) {
                tileMap[carouselOffset][colIndex] = (byte) (data[p] & 0x7f);
                if ((data[p] & 0x80) != 0)
                    tileMap[carouselOffset][colIndex] = ((short) (tileMap[carouselOffset][colIndex] | data[(++p)] << 8));

                ++p;
            }
        }
        // 加载进度20
        loadProgress = 20;
        repaintNeeded = true;
        // 如果关卡有游戏目标数据，读取
        scriptData = null;
        if (hasTargets) {
            // The script block is the spawn tile, an entry count, then each entry as a length byte
            // and its bytes.
            spawnX = data[(p++)];
            spawnY = data[(p++)];
            scriptData = new byte[data[(p++)] & 0xff][0];
            for (int i = 0; i < scriptData.length; i++) {
                scriptData[i] = new byte[data[(p++)] & 0xff];
                System.arraycopy(data, p, scriptData[i], 0, scriptData[i].length);
                p += scriptData[i].length;
            }

        }
        // 加载进度28
        loadProgress = 28;
        repaintNeeded = true;
        // 初始信用值
        gold = (short) (data[(p++)] & 0xff);
        // 极易模式*1.5
        if (Enemy.difficulty == 0)
            gold = (short) (gold * 3 / 2);
        // 从头开始,加额外的信用值
        if (!continueGame)
            gold = (short) (gold + bonusCredits);
        setGold(gold);
        // 初始超越值
        maxCastleLevel = data[(p++)];
        if (Enemy.difficulty == 2)
            maxCastleLevel = (byte) (maxCastleLevel - 4);
        // 从头开始, 加超越值
        if (!continueGame)
            if ((maxCastleLevel = (byte) (maxCastleLevel + bonusHealth)) > 99)
                maxCastleLevel = 99;
        setCastleLevel(maxCastleLevel);
        maxTowers = ((byte) (data[p] & 0x7f));
        shopUnlocked = ((data[(p++)] & 0x80) != 0);
        setTowerCount(0);
        int terrain = 0;
        buildableTypes = null;
        // Tower types come in three groups, each a count then one byte per type with the type in
        // bits 2 to 7 and its top level in bits 0 and 1; each group is appended. Example: 0x0D is
        // type 3 with top level 1. terrain keeps counting across the groups.
        for (buildableTypes = new byte[data[(p++)] & 0xff], terrain = 0; terrain < buildableTypes.length; terrain++) {
            // 塔类型
            buildableTypes[terrain] = (byte) ((data[p] & 0xff) >> 2);
            // 等级
            Tower.levels[buildableTypes[terrain]][0].maxLevel = ((byte) (data[(p++)] & 3));
        }
        // 加载进度34
        loadProgress = 34;
        repaintNeeded = true;
        byte[] oldArr = buildableTypes;
        for (buildableTypes = null, buildableTypes = new byte[oldArr.length + (data[(p++)] & 0xff)], System
                .arraycopy(oldArr, 0, buildableTypes, 0, oldArr.length); terrain < buildableTypes.length; terrain++) {
            buildableTypes[terrain] = ((byte) ((data[p] & 0xff) >> 2));

            Tower.levels[buildableTypes[terrain]][0].maxLevel = ((byte) (data[(p++)] & 3));
        }
        oldArr = buildableTypes;
        for (buildableTypes = null, buildableTypes = new byte[oldArr.length + (data[(p++)] & 0xff)], System
                .arraycopy(oldArr, 0, buildableTypes, 0, oldArr.length); terrain < buildableTypes.length; terrain++) {
            buildableTypes[terrain] = ((byte) ((data[p] & 0xff) >> 2));

            Tower.levels[buildableTypes[terrain]][0].maxLevel = ((byte) (data[(p++)] & 3));
        }
        // 加载进度42
        loadProgress = 42;
        repaintNeeded = true;
        levelUpgrades = null;
        for (levelUpgrades = new byte[data[(p++)] & 0xff], terrain = 0; terrain < levelUpgrades.length; terrain++) {
            levelUpgrades[terrain] = ((byte) (data[(p++)]));
        }
        levelTrack = ((byte) data[(p++)]);
        if (!continueGame) {
            // Only a fresh start places the level's objects: a type, x and y in tiles and a group
            // byte each. Types whose template category is 3 go into blockers, others into towers;
            // on continue loadGame restores both arrays.
            blockers = new Tower[data[(p++)] & 0xff];

            for (int j = 0; j < blockers.length; j++) {
                int type = data[(p++)] & 0xff;
                // 类型 x y
                addActor(new Tower(type, (data[(p++)] & 0xff) << 4, (data[(p++)] & 0xff) << 4, data[(p++)] & 0xff,
                        0), Tower.levels[type][0].category == 3);
            }
        }
        // 加载进度50
        loadProgress = 50;
        repaintNeeded = true;
        // 图块偏移
        mapOffset = tileOffset;
        // 地图光标初始位置
        setCamera(spawnX << 4, spawnY << 4);
        // 统计类型为14的目标个数
        waveTotal = 0;
        for (index = 0; scriptData != null && index < scriptData.length; index++) {
            if (scriptData[index][0] == 14) {
                waveTotal++;
            }
        }
        cooldown = 0;
        // index was borrowed as the counting loop index, so it is reset before use as the wave
        // position.
        index = 0;
        scriptRunning = (scriptData != null && index < scriptData.length);
        // cleanRun starts false so the first wave start counts no interval; thriftyWaves and the
        // badge masks restart at zero.
        cleanRun = false;
        thriftyWaves = 0;
        castleUntouched = true;
        upgradeMask = 0;
        builtTypesMask = 0;
        // 读取图片
        try {
            // Images are loaded only while null; resetGame clears them between levels.
            if (tileImage == null)
                tileImage = Image.createImage("/" + mapId + "t.png");

            if (overlayImage == null)
                overlayImage = Image.createImage("/v.png");

        } catch (IOException e) {
        }

        // The camera must be set before buildTileCache, which draws the tiles it shows.
        updateCamera();
        buildTileCache();
        offsetX = (cameraX % viewWidth);
        offsetY = (cameraY % viewHeight);
    }

    // 设置地图光标
    private static final void setCamera(int x, int y) {
        // Clamps the cursor so its 2 x 2 area ends inside the map; with mapCols 20, x 320 becomes
        // 288.
        if (y >> 4 > mapRows - 2) {
            y = mapRows - 2 << 4; // <<4相当于乘以16，地图格子大小是16*16
        }
        if (x >> 4 > mapCols - 2) {
            x = mapCols - 2 << 4;
        }
        cursorX = x;
        cursorY = y;
    }

    // 旋转大转盘开始移动
    private static final void startMoveForward() {
        // On the title and build carousels the slide counts up from 0 toward the next multiple of
        // 8. On a ring it counts down from 12 / menuItemCount, so 3 with four items.
        if (gameState == 3 || menuScreen == 12) {
            slideCounter = 0;
            slideDirection = 1;
        } else {
            slideDirection = -1;
            // Forward turning on the wheel counts slideCounter down from 12 / menuItemCount to a
            // multiple of that step; menuItemCount must be nonzero.
            slideCounter = ((byte) (12 / menuItemCount));
        }
    }

    // 后退
    private static final void startMoveBackward() {
        // On the carousels this slides the other way; on a ring the count runs up from 0, and the
        // selection has already moved by the time the turn is drawn.
        if (gameState == 3 || menuScreen == 12) {
            slideCounter = 0;
            slideDirection = -1;
        } else {
            slideCounter = 0;
            slideDirection = 1;
            // Backward on the wheel moves the selection at once: with menuItemCount 4, index 0 becomes
            // 3.
            menuCursor = (byte) ((menuCursor + (menuItemCount - 1)) % menuItemCount);
        }
    }

    private static final void advanceMove() { // 移动转盘
        if (gameState == 3) {
            // A title step takes 8 passes, after which the selection moves by one icon in
            // slideDirection's sense.
            if ((++slideCounter & 0x7) == 0) { // 每加到8就换一格
                slideCounter = -1;
                if (slideDirection < 0) {
                    menuCursor = (byte) ((menuCursor + 1) % 6);
                    
                } else {
                    menuCursor = (byte) ((menuCursor + 5) % 6);
                }
            }
        } else if (menuScreen == 12) {
            // The build carousel moves 2 per pass, so a step takes 4 passes.
            if (((slideCounter += 2) & 0x7) == 0) {
                slideCounter = -1;
                if (slideDirection < 0) {
                    menuCursor = (byte) ((menuCursor + 1) % buildableTypes.length);
                } else {
                    menuCursor = (byte) ((menuCursor + buildableTypes.length - 1) % buildableTypes.length);
                }
            }
        } else if ((slideCounter += slideDirection) % (12 / menuItemCount) == 0) {
            slideCounter = -1;
            if (slideDirection < 0) {
                menuCursor = (byte) ((menuCursor + 1) % menuItemCount);
            }
        }
        // angle moves one twelfth per pass; adding 12 before the modulo keeps it from going
        // negative, so 0 - 1 gives 11.
        angle = ((byte) ((angle += slideDirection + 12) % 12));
    }

    private static final void setCursor(int cursor) {
        slideCounter = -1;
        menuCursor = (byte) cursor;
        if ((gameState == 2 && menuScreen != 12) || gameState == 5) {
            // Lines the wheel up with the chosen slot: menuItemCount 4 and cursor 1 give angle 9.
            angle = ((byte) ((menuItemCount - cursor) * (12 / menuItemCount)));
        }
    }


	/** Prefix of the record store names of saved games. */
	private final static String SAVEFILE_PREFIX = "TDSave";

	/** Characters of the on-screen keyboard; entered names are stored as indices into this string. */
	private final static String KEYBOARD_CHARS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00dc\u00d6abcdefghijklmnopqrstuvwxyz\u00e4\u00fc\u00f6\u00df0123456789,.!?:\"()-+/%`\u00b4'\u00c1\u00e1\u00e7\u00c9\u00e9\u00cd\u00ed\u00d1\u00f1\u00d3\u00f3\u00da\u00fa\u00fc\u00aa\u00ba\u00a1\u00bf\u00c0\u00e0\u00c8\u00e8\u00cc\u00ec\u00cf\u00ef\u00d2\u00f2\u00d9\u00f9\u00c2\u00e2\u00c6\u00e6\u00c7\u00ca\u00ea\u00cb\u00eb\u00ce\u00ee\u00d4\u00f4\u0152\u0153\u00db\u00fb\u0178\u00ff\u00bb\u00ab\u010c\u010d\u0116\u0117\u0160\u0161\u017d\u017e";

	/**
	 * Handles the keys of the profile and level screens (state 5).
	 */
	private final void update() {

		if ((animTick & 3L) == 0L) {
			// The blink and flag counter runs 0 to 7, stepping every fourth pass.
			cooldown = (short) (++cooldown & 7);
			repaintNeeded = true;
		}

		// Handle step animation.
		if (menuScreen == 0 && slideCounter > -1) {
			if ((animTick & 1L) == 0L) {
				advanceMove();
				repaintNeeded = true;
			}
			return;
		}

		// See if the fire button was pressed.
		if ((keyState & BTN_FIRE) != 0) {
			keyState &= ~BTN_FIRE;
			// Menu 7 asks whether to continue the saved level (0) or start it again (1).
			if (menuScreen == 7) {
				if (menuCursor == 0) {
					// Resuming (loadMode 2) only starts if a record exists for the current slot;
					// otherwise the press does nothing. The other entry starts the level fresh
					// (loadMode 3).
					if (loadRecord(SAVEFILE_PREFIX + saveSlot, 0) != null) {
						gameState = 4;
						drawBackground = false;
						loadMode = 2;
						new Thread(gameLoop).start();
					}
				} else {
					gameState = 4;
					drawBackground = false;
					loadMode = 3;
					new Thread(gameLoop).start();
				}
			} else if (menuScreen == 3) {
				// Fire on the goals page turns to highscores; fire on highscores starts the level,
				// asking first when a save exists for it. currentLevel is replaced by the row's
				// level id before both.
				if (menuCursor == 0) {
					menuCursor = 1;
				} else if (hasSaveSlot(currentLevel = (byte) levelMarkers[currentLevel][0])) {
					menuCursor = 0;
					menuScreen = 7;
				} else {
					gameState = 4;
					drawBackground = false;
					loadMode = 3;
					new Thread(gameLoop).start();
				}
			} else if (menuScreen == 1) {
				// Slot list buttons: 0 opens the selected profile, or name entry if the slot is
				// empty; 1 always starts name entry; 2 returns to the title when no profile is
				// loaded, else to the level map.
				if (waveNumber == 0) {
					waveNumber = 0;
					if (scriptData[listCursor].length == 0) {
						scriptData = null;
						menuScreen = 2;
						dataBuffer = new byte[0];
						waveNumber = 0;
					} else {
						// Load this slot.
						if (saveSlot != listCursor) {
							restoreSaveSlot(saveSlot = listCursor);
							saveOptions();
						}
						menuScreen = -1;
						currentLevel = 0;
						// Same scan for the furthest unlocked level as in loadLevelScreen.
						while (currentLevel + 1 < levelMarkers.length && saveData[1][currentLevel + 1 << 1] != 0) {
							currentLevel++;
						}
					}
				} else if (waveNumber == 1) {
					scriptData = null;
					menuScreen = 2;
					dataBuffer = new byte[0];
					waveNumber = 0;
				} else if (waveNumber == 2) {
					if (saveData == null) {
						menuScreen = 2;
						scriptData = null;
						dataBuffer = new byte[0];
						waveNumber = 0;
						unloadLevel();
						showTitleScreen();
					} else {
						// Return to the level selection.
						menuScreen = -1;
					}
					waveNumber = 0;
				}
			} else if (menuScreen == 2) {
				// Glyph n is stored as n + 1, the code drawEncoded reads back; names hold at most
				// 10 glyphs.
				if (cursorIndex < 59) {
					// Only if the name length does not exceed the given range.
					if (dataBuffer.length < 10) {
						byte[] previous = dataBuffer;
						dataBuffer = null;
						dataBuffer = new byte[previous.length + 1];
						System.arraycopy(previous, 0, dataBuffer, 0, previous.length);
						dataBuffer[dataBuffer.length - 1] = (byte) (cursorIndex + 1);
					}
				} else if (cursorIndex == 59) {
					// Only if the player has actually entered a name.
					if (dataBuffer.length > 0) {
						byte[] previous = dataBuffer;
						dataBuffer = null;
						dataBuffer = new byte[previous.length - 1];
						System.arraycopy(previous, 0, dataBuffer, 0, dataBuffer.length);
					}
				} else if (cursorIndex == 60) {
					if (dataBuffer.length > 0) {
						// Names entered on the fourth slot are checked for cheat codes.
						if (listCursor == 3) {
							if (dataBuffer[0] == KEYBOARD_CHARS.indexOf("Z")) {
								if (saveData != null && dataBuffer.length == 10
										&& dataBuffer[1] == KEYBOARD_CHARS.indexOf("o")
										&& dataBuffer[2] == KEYBOARD_CHARS.indexOf("r")
										&& dataBuffer[3] == KEYBOARD_CHARS.indexOf("b")
										&& dataBuffer[4] == KEYBOARD_CHARS.indexOf("o")
										&& dataBuffer[5] == KEYBOARD_CHARS.indexOf("R")
										&& dataBuffer[6] == KEYBOARD_CHARS.indexOf("u")
										&& dataBuffer[7] == KEYBOARD_CHARS.indexOf("l")
										&& dataBuffer[8] == KEYBOARD_CHARS.indexOf("e")
										&& dataBuffer[9] == KEYBOARD_CHARS.indexOf("s")) {
									index = 0;
									waveNumber = 0;
									scriptData = null;
									scriptData = new byte[4][0];
									// 12 is one past the last index of levelMarkers.
									currentLevel = 12;
									if (hasSaveSlot(12)) {
										menuCursor = 0;
										menuScreen = 7;
										return;
									}
									gameState = 4;
									drawBackground = false;
									loadMode = 3;
									new Thread(gameLoop).start();
									return;
								}
							} else if (dataBuffer[0] == KEYBOARD_CHARS.indexOf("C")) {
								if (dataBuffer.length == 4
										&& dataBuffer[1] == KEYBOARD_CHARS.indexOf("A")
										&& dataBuffer[2] == KEYBOARD_CHARS.indexOf("L")
										&& dataBuffer[3] == KEYBOARD_CHARS.indexOf("L")) {
									allLevelsOpen = true;
								} else if (dataBuffer.length == 6
										&& dataBuffer[1] == KEYBOARD_CHARS.indexOf("M")
										&& dataBuffer[2] == KEYBOARD_CHARS.indexOf("O")
										&& dataBuffer[3] == KEYBOARD_CHARS.indexOf("N")
										&& dataBuffer[4] == KEYBOARD_CHARS.indexOf("E")
										&& dataBuffer[5] == KEYBOARD_CHARS.indexOf("Y")) {
									bonusCredits = 100;
									cheatEnabled = true;
								} else if (dataBuffer.length == 5
										&& dataBuffer[1] == KEYBOARD_CHARS.indexOf("L")
										&& dataBuffer[2] == KEYBOARD_CHARS.indexOf("I")
										&& dataBuffer[3] == KEYBOARD_CHARS.indexOf("V")
										&& dataBuffer[4] == KEYBOARD_CHARS.indexOf("E")) {
									bonusHealth = 5;
									cheatEnabled = true;
								} else if (dataBuffer.length == 6
										&& dataBuffer[1] == KEYBOARD_CHARS.indexOf("C")
										&& dataBuffer[2] == KEYBOARD_CHARS.indexOf("L")
										&& dataBuffer[3] == KEYBOARD_CHARS.indexOf("E")
										&& dataBuffer[4] == KEYBOARD_CHARS.indexOf("A")
										&& dataBuffer[5] >= KEYBOARD_CHARS.indexOf("N")) {
									cheatEnabled = false;
									allLevelsOpen = false;
									bonusHealth = 0;
									bonusCredits = 0;
								}
							}

							// Update the save slot screen.
							menuScreen = 1;
							index = 0;
							waveNumber = 0;
							scriptData = null;
							scriptData = new byte[4][0];
							loadSaveSlot(0);
							loadSaveSlot(1);
							loadSaveSlot(2);
							loadSaveSlot(3);
						} else {
							// Create save slot.
							(saveData = new byte[3][1])[0] = dataBuffer;
							// Two bytes per level, so 24 bytes for the 12 rows of levelMarkers.
							saveData[1] = new byte[levelMarkers.length << 1];
							for (int i = 0; i < saveData[1].length; i += 2) {
								// The first level will always be open.
								saveData[1][i] = (byte) (i > 0 ? 0 : 1);
								saveData[1][i + 1] = 0;
							}
							// A new slot starts at difficulty 1, and that value is also written into
							// the slot.
							Enemy.difficulty = 1;
							saveData[2][0] = 1;
							saveSlot = listCursor;
							saveOptions();
							storeSaveSlot(saveSlot);
							menuScreen = 5;
							currentLevel = 0;
						}
						dataBuffer = null;
					}
				} else if (cursorIndex == 61) {
					// Cancel drops the typed name and goes back to the title or the level map.
					dataBuffer = null;
					if (saveData == null) {
						unloadLevel();
						showTitleScreen();
					} else {
						menuScreen = -1;
					}
				}
			} else if (menuScreen == 0) {
				// Level-map ring: 0 help, 1 profile list, 2 continue the saved level (message 9
				// when none exists), 3 title, 4 volume, 5 difficulty.
				switch (menuCursor) {
					case 0:
						menuCursor = 0;
						menuScreen = 6;
						break;
					case 1:
						menuScreen = 1;
						index = 0;
						waveNumber = 0;
						scriptData = null;
						scriptData = new byte[4][0];
						loadSaveSlot(0);
						loadSaveSlot(1);
						loadSaveSlot(2);
						loadSaveSlot(3);
						break;
					case 2:
						if (loadRecord(SAVEFILE_PREFIX + saveSlot, 0) != null) {
							gameState = 4;
							drawBackground = false;
							loadMode = 2;
							new Thread(gameLoop).start();
							break;
						}
						messageId = 9;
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
				// Store the difficulty setting.
				menuScreen = -1;
				saveData[2][0] = Enemy.difficulty;
				storeSaveSlot(saveSlot);
			} else if (menuScreen == 6) {
				if (menuCursor < 6) {
					menuCursor++;
				} else {
					menuCursor = 0;
					menuScreen = 0;
				}
			} else if (menuScreen == 4) {
				menuScreen = 0;
				saveOptions();
			} else if (menuScreen == -1) {
				// Fire on the level map opens the goals panel of the chosen level and loads its
				// highscores.
				menuScreen = 3;
				menuCursor = 0;
				loadHighscores();
			}

			repaintNeeded = true;
			return;
		}

		// Process back button checks.
		if ((keyState & BTN_SELECT) != 0) {
			switch (menuScreen) {
				// Back from the level map opens the six-item ring at item 0; back from the ring,
				// goals or help returns to the map, and back from volume stores the options.
				case -1:
					menuScreen = 0;
					menuItemCount = 6;
					setCursor(0);
					break;
				case 0:
					menuScreen = -1;
					break;
				case 3:
					menuScreen = -1;
					menuCursor = 0;
					highscoreTable = null;
					break;
				case 4:
					menuScreen = 0;
					saveOptions();
					break;
				case 6:
					menuCursor = 0;
					menuScreen = 0;
					break;
				default:
					break;
			}
			keyState &= ~BTN_SELECT;
			repaintNeeded = true;
			return;
		}

		// Direction keys only act again once 300 ms have passed since the last handled press.
		if ((keyState & 0xf) != 0 && frameStart - lastInputTime > 300L) {

			// Down.
			if ((keyState & BTN_DOWN) != 0) {
				lastInputTime = frameStart;
				switch (menuScreen) {
					case -1:
						// Moves down only within levelMarkers and onto an unlocked level, unless all
						// levels are open; otherwise the increment is undone.
						if (++currentLevel < levelMarkers.length && (allLevelsOpen || saveData[1][currentLevel << 1] != 0)) {
							break;
						}
						currentLevel--;
						break;
					case 1:
						listCursor = (byte) (listCursor + 1 & 3);
						break;
					case 2:
						// Down moves one row on the character grid, wrapping from the bottom row
						// to the top and stopping at item 59 where the last row ends; 50 goes to
						// 59, not 64.
						if (cursorIndex / 14 == 4) {
							cursorIndex %= 14;
							break;
						}
						if ((cursorIndex += 14) >= 70) {
							cursorIndex %= 14;
							break;
						}
						if (cursorIndex > 59) {
							cursorIndex = 59;
						}
						break;
					case 3:
						menuCursor = (byte) (++menuCursor & 1);
						break;
					case 5:
						// Difficulty cycles through 0, 1 and 2.
						Enemy.difficulty = (byte) (++Enemy.difficulty % 3);
						break;
					case 6:
						if (menuCursor < 6) {
							menuCursor++;
							break;
						}
						menuCursor = 0;
						break;
					default:
						break;
				}
				// Resetting cooldown restarts the blink cycle after each move.
				cooldown = 0;
				repaintNeeded = true;
				return;
			}

			// Right.
			if ((keyState & BTN_RIGHT) != 0) {
				lastInputTime = frameStart;
				switch (menuScreen) {
					case -1:
						if (++currentLevel < levelMarkers.length && (allLevelsOpen || saveData[1][currentLevel << 1] != 0)) {
							break;
						}
						currentLevel--;
						break;
					case 0:
						startMoveBackward();
						break;
					case 1:
						// Left and right cycle the three buttons 0, 1, 2 with wrap.
						waveNumber = (byte) ((waveNumber + 1) % 3);
						break;
					case 2:
						// Right wraps within a row of 14, and anything past 61 goes back to 56,
						// the start of the last row; 61 becomes 56.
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
						menuCursor = (byte) (++menuCursor & 1);
						break;
					case 4:
						volumeUp();
						break;
					case 7:
						menuCursor = 1;
						break;
					default:
						break;
				}
				cooldown = 0;
				repaintNeeded = true;
				return;
			}

			// Left.
			if ((keyState & BTN_LEFT) != 0) {
				lastInputTime = frameStart;
				switch (menuScreen) {
					case -1:
						if (--currentLevel < 0) {
							currentLevel = 0;
						}
						break;
					case 0:
						startMoveForward();
						break;
					case 1:
						waveNumber = (byte) ((waveNumber + 2) % 3);
						break;
					case 2:
						// Left wraps within a row, and a result past 61 goes to 61, so left from
						// 56 gives 61.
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
						menuCursor = (byte) (++menuCursor & 1);
						break;
					case 4:
						volumeDown();
						break;
					case 7:
						menuCursor = 0;
						break;
					default:
						break;
				}
				cooldown = 0;
				repaintNeeded = true;
				return;
			}

			// Up.
			if ((keyState & BTN_UP) != 0) {
				lastInputTime = frameStart;
				switch (menuScreen) {
					case -1:
						if (--currentLevel < 0) {
							currentLevel = 0;
						}
						break;
					case 1:
						listCursor = (byte) (listCursor + 3 & 3);
						break;
					case 2:
						// Up from the top row jumps into the bottom rows: 2 goes to 58, while 5
						// would reach 61 and so goes to 47.
						if (cursorIndex / 14 == 0) {
							if ((cursorIndex += 56) >= 59) {
								cursorIndex -= 14;
							}
							break;
						}
						cursorIndex -= 14;
						break;
					case 3:
						menuCursor = (byte) (++menuCursor & 1);
						break;
					case 5:
						// Adding 2 modulo 3 lowers the difficulty by one, so 0 wraps to 2.
						Enemy.difficulty = (byte) ((Enemy.difficulty += 2) % 3);
						break;
					case 6:
						if (menuCursor > 0) {
							menuCursor--;
							break;
						}
						menuCursor = 6;
						break;
					default:
						break;
				}
				cooldown = 0;
				repaintNeeded = true;
			}
		}
	}


	/**
	 * Loop counter for loadUpgradeOptions, kept static.
	 */
	private static int entityScanIdx = 0;

	/**
	 * Loads the name of profile slot for the slot list into scriptData[slot], from record slot + 1
	 * of VDBTProfil.
	 */
	private static void loadSaveSlot(int slot)
	{
		scriptData[slot] = null;
		if(loadRecord("VDBTProfil", slot) == null)
		{
			// A missing slot gets a one-byte placeholder, so scriptData[slot] is an empty array
			// rather than null.
			byte[] temp = new byte[1];
			saveRecord("VDBTProfil", temp, 0, temp.length, true, slot+1);
			scriptData[slot] = new byte[0];
			return;
		}
		else
		{
			byte[] temp = loadRecord("VDBTProfil", slot);

			// A one-byte record is the empty placeholder written above. It is read as an empty
			// profile, not as a length byte.
			if(temp.length == 1)
			{
				scriptData[slot] = null;
				scriptData[slot] = new byte[0];
			}
			else
			{
				// A full profile record starts with the name length, so only the name is copied
				// here; restoreSaveSlot reads the level bytes and difficulty.
				scriptData[slot] = new byte[temp[0]];
				System.arraycopy(temp, 1, scriptData[slot], 0, scriptData[slot].length);
			}
		}
	}

	/**
	 * Writes the profile as name length, name, the level bytes and the difficulty byte,
	 * overwriting record slot + 1.
	 */
	private static final synchronized void storeSaveSlot(int slot)
	{
		byte[] temp = new byte[1+saveData[0].length+saveData[1].length+1];
		temp[0] = (byte)saveData[0].length;
		System.arraycopy(saveData[0], 0, temp, 1, saveData[0].length);
		System.arraycopy(saveData[1], 0, temp, 1+saveData[0].length, saveData[1].length);
		temp[1+saveData[0].length+saveData[1].length] = saveData[2][0];
		saveRecord("VDBTProfil", temp, 0, temp.length, true, slot+1);
	}

	private static final synchronized void restoreSaveSlot(int slot)
	{
		// A missing record leaves saveData null; a present one also sets Enemy.difficulty from its
		// last byte.
		saveData = null;

		byte[] temp = loadRecord("VDBTProfil", slot);
		if(temp != null)
		{
			saveData = new byte[3][1];
			saveData[0] = null;
			saveData[0] = new byte[temp[0]];
			System.arraycopy(temp, 1, saveData[0], 0, saveData[0].length);
			// The level block size is fixed by levelMarkers, two bytes per row, so 12 rows give 24
			// bytes. Changing the row count changes where the settings byte is read.
			saveData[1] = new byte[(levelMarkers.length<<1)];
			System.arraycopy(temp, 1+saveData[0].length, saveData[1], 0, saveData[1].length);
			saveData[2][0] = temp[1+saveData[0].length+saveData[1].length];
			Enemy.difficulty = saveData[2][0];
		}
	}

	/**
	 * Takes back the effects that the category 1 tower at selectedTower gives its neighbours,
	 * before it is sold or changed.
	 */
	private static final void removeAuras()
	{
		if(towers[selectedTower].category == 1 && towers[selectedTower].hitEffects != null)
		{

			for(int i = towers.length-1; i != -1; --i)
			{
				// Targets must have category bits 0 and 2 clear. The range comes from bits 4-7 of the
				// source's ranges (0-15). Each effect's id is bits 8-15, and recalcStats runs
				// once per target after all of its effects are added.
				if(i != selectedTower && towers[i] != null && (towers[i].category&5) == 0 && Tower.isInRange(towers[selectedTower].posX, towers[selectedTower].posY, towers[i].posX, towers[i].posY, ((towers[selectedTower].ranges>>4)&0xf)))
				{
					for(int j = towers[selectedTower].hitEffects.length-1; j != -1; --j)
					{
						towers[i].removeEffect(((towers[selectedTower].hitEffects[j]>>8)&0xff));
					}
					towers[i].recalcStats();
				}
			}
		}
	}

	/**
	 * Works both ways: a category 1 tower passes its effects to neighbours in range, and any other
	 * tower except category 3 takes the effects of category 1 towers in range.
	 */
	private static final void applyAuras()
	{
		if(towers[selectedTower].category == 1)
		{
			if(towers[selectedTower].hitEffects != null)
			{

				for(int i = towers.length-1; i != -1; --i)
				{
					// isInRange gets the target's position first and the source's second here, the
					// reverse of removeAuras.
					if(i != selectedTower && towers[i] != null && (towers[i].category&5) == 0 && Tower.isInRange(towers[i].posX, towers[i].posY, towers[selectedTower].posX, towers[selectedTower].posY, ((towers[selectedTower].ranges>>4)&0xf)))
					{
						for(int j = towers[selectedTower].hitEffects.length-1; j != -1; --j)
						{
							// Only effects whose low byte is 100 are passed on. recalcStats
							// still runs on every target in range, even when none match.
							if((towers[selectedTower].hitEffects[j]&0xff) == 100)
								towers[i].addEffect(((towers[selectedTower].hitEffects[j]>>8)&0xff));
						}
						towers[i].recalcStats();
					}
				}
			}
		}
		else if(towers[selectedTower].category != 3)
		{

			for(int i = towers.length-1; i != -1; --i)
			{
				// The range comes from the neighbour's ranges, not from the current tower, because
				// the neighbour is the source here.
				if(i != selectedTower && towers[i] != null && towers[i].category == 1 && towers[i].hitEffects != null && Tower.isInRange(towers[i].posX, towers[i].posY, towers[selectedTower].posX, towers[selectedTower].posY, ((towers[i].ranges>>4)&0xf)))
				{
					for(int j = towers[i].hitEffects.length-1; j != -1; --j)
					{
						if((towers[i].hitEffects[j]&0xff) == 100)
							towers[selectedTower].addEffect(((towers[i].hitEffects[j]>>8)&0xff));
					}
					towers[selectedTower].recalcStats();
				}
			}
		}
	}

	/**
	 * Builds upgradeOptions from levelUpgrades, keeping the ids Tower.acceptsType allows for the
	 * selected tower's type; a tower without upgrade slots gets none.
	 */
	private static final void loadUpgradeOptions()
	{
		int itemCount = 0;
		upgradeOptions = null;
		if(towers[selectedTower].upgradeSlots != null && towers[selectedTower].upgradeSlots.length > 0 && levelUpgrades.length != 0)
		{
			// The first pass counts matches so the array is sized exactly. upgradeOptions stays
			// null, not empty, when nothing matches.
			for(entityScanIdx = levelUpgrades.length-1; entityScanIdx != -1; --entityScanIdx)
				if(Tower.acceptsType(towers[selectedTower].type, (levelUpgrades[entityScanIdx]&0xff)))
					++itemCount;
		}
		if(itemCount > 0)
		{
			upgradeOptions = new byte[itemCount];
			int id = 0;

			// The second pass runs forward, so the hits keep their order from levelUpgrades.
			for(entityScanIdx = 0; entityScanIdx < levelUpgrades.length; ++entityScanIdx)
				if(Tower.acceptsType(towers[selectedTower].type, (levelUpgrades[entityScanIdx]&0xff)))
					upgradeOptions[id++] = (byte)levelUpgrades[entityScanIdx];
		}
	}

	/**
	 * Draws encoded text word by word, wrapping at maxWidth and stopping before a line would pass
	 * maxHeight; position is where drawing starts. Each word is measured first with lineStartX
	 * running ahead, then drawn.
	 */
	private static void drawWrappedText(Graphics graphics, byte[] text, int renderX, int renderY, int maxWidth, int maxHeight, int position)
	{
		penX = renderX;
		penY = renderY;
		lineStartX = renderX;
		byteCursor = position;
		segmentStart = position;
		while(true)
		{
			// Bytes 0 and 192 to 255 end a word; any other byte is a glyph code whose width plus 1
			// is added to the measure.
			if(segmentStart < text.length && (text[segmentStart]&0xff)-1 >= 0 && (text[segmentStart]&0xc0) != 192)
			{
				// Measure the current word, moving it to the next line when it runs past the right edge
				if((lineStartX += (glyphTable[(text[segmentStart]&0xff)-1]&0xf)+1) > renderX+maxWidth)
				{
					penX = renderX;
					lineStartX = renderX;
					penY += 16;
				}
				if(penY+16 > renderY+maxHeight)
				{
					// We've gone too far down, let's stop drawing
					break;
				}
			}
			else
			{
				// Draw the measured word
				for(; byteCursor < segmentStart; ++byteCursor)
				{
					if((glyph = (text[byteCursor]&0xff)-1) < 0)
					{
						penX += 4;
					}
					else
					{
						graphics.setClip(penX, penY, (glyphTable[glyph] & 0xF), 16-2);
						// Glyph entry bits 0-3 are the width, bits 4-7 the atlas row and bits 8-15
						// the x offset. For width 5, row 2 and offset 40 the clip is 5x14, the
						// atlas is drawn at penX-40, penY-140 (2*14+112), and the pen advances 6. 0x14
						// is TOP|LEFT.
						graphics.drawImage(spriteSheet, penX-((glyphTable[glyph]>>8) & 0xff), penY-(((glyphTable[glyph]&0xf0)>>4)*14+(16*7)), 0x14);
						penX += ((glyphTable[glyph]&0xf)+1);
					}
				}

				// The byte that ended the word is consumed, so drawing resumes after it.
				byteCursor = segmentStart + 1;
				if(segmentStart >= text.length)
					break;
				switch(text[segmentStart]&0xff)
				{
					case 0: // Add a space (or custom block)
						penX += 4;
						lineStartX = penX;
						break;
					case 192: // Line break
						penX = renderX;
						lineStartX = renderX;
						penY += 16;
						break;
					case 255: // Force the end
						// Pushing penY to the bottom makes the next measured glyph fail the height
						// test and stop drawing.
						penY = renderY+maxHeight;
						break;
					default:
						break;
				}
			}
			++segmentStart;
		}

		// segmentStart is left at the first byte not yet drawn, so the next call (see hasNextStoryPage)
		// can continue from there.
		segmentStart = byteCursor;
	}

	/**
	 * Draws a framed box: a tiled 16-px fill unless col is below 0, 4-px borders with shorter
	 * pieces when a side is not a multiple of 16, then the corners. With w 40, the top edge takes
	 * two full 16-px pieces and an 8-px piece.
	 */
	private static final void drawFrame(Graphics graphics, int renderX, int renderY, int w, int h, int col)
	{
		if(col > -1)
		{
			// Main background
			for(clipX = renderX; clipX < renderX+w; clipX += 16)
				for(clipY = renderY; clipY < renderY+h; clipY += 16)
				{
					graphics.setClip(clipX, clipY, clipX+16 <= renderX+w?16:w&0xf, clipY+16 <= renderY+h?16:h&0xf);
					graphics.drawImage(spriteSheet, clipX-((6*16)), clipY-(4*16), 0x14);
				}
		}

		// Frames
		for(clipX = renderX; clipX < renderX+w-(w&0xf); clipX += 16)
		{
			graphics.setClip(clipX, renderY, 16, 4);
			graphics.drawImage(spriteSheet, clipX-((5*16)), renderY-72, 0x14);
			graphics.setClip(clipX, renderY+h-4, 16, 4);
			graphics.drawImage(spriteSheet, clipX-((5*16)), renderY+h-4-((4*19)), 0x14);
		}
		if((w&0xf) != 0)
		{
			// Partial top and bottom length filler
			graphics.setClip(renderX+w-(w&0xf), renderY, (w&0xf), 4);
			graphics.drawImage(spriteSheet, renderX+w-(w&0xf)-((5*16)), renderY-72, 0x14);
			graphics.setClip(renderX+w-(w&0xf), renderY+h-4, (w&0xf), 4);
			graphics.drawImage(spriteSheet, renderX+w-(w&0xf)-((5*16)), renderY+h-4-((4*19)), 0x14);
		}
		for(clipY = renderY; clipY < renderY+h-(h&0xf); clipY += 16)
		{
			graphics.setClip(renderX, clipY, 4, 16);
			graphics.drawImage(spriteSheet, renderX-92, clipY-(6*16), 0x14);
			graphics.setClip(renderX+w-4, clipY, 4, 16);
			graphics.drawImage(spriteSheet, renderX+w-((6*16)), clipY-(6*16), 0x14);
		}
		if((h&0xf) != 0)
		{
			// Partial left and right length filler
			graphics.setClip(renderX, renderY+h-(h&0xf), 4, (h&0xf));
			graphics.drawImage(spriteSheet, renderX-92, renderY+h-(h&0xf)-((6*16)), 0x14);
			graphics.setClip(renderX+w-4, renderY+h-(h&0xf), 4, (h&0xf));
			graphics.drawImage(spriteSheet, renderX+w-((6*16)), renderY+h-(h&0xf)-((6*16)), 0x14);
		}

		// Corners
		graphics.setClip(renderX, renderY, 4, 4);
		graphics.drawImage(spriteSheet, renderX-76, renderY-76, 0x14);
		graphics.setClip(renderX+w-4, renderY, 4, 4);
		graphics.drawImage(spriteSheet, renderX+w-((5*16)), renderY-76, 0x14);
		graphics.setClip(renderX+w-4, renderY+h-4, 4, 4);
		graphics.drawImage(spriteSheet, renderX+w-((5*16)), renderY+h-((5*16)), 0x14);
		graphics.setClip(renderX, renderY+h-4, 4, 4);
		graphics.drawImage(spriteSheet, renderX-76, renderY+h-((5*16)), 0x14);
	}

	private static final boolean hasNextStoryPage()
	{
		// Reaching the end clears the static dataBuffer and resets both positions, so the next text
		// starts from 0.
		if((storyPos = segmentStart) >= dataBuffer.length)
		{
			segmentStart = 0;
			storyPos = 0;
			dataBuffer = null;
			return false;
		}
		return true;
	}

	/**
	 * Width in pixels: glyph width plus 1 per glyph and 4 for code 0, so three 5-px glyphs and a
	 * space measure 22.
	 */
	protected static final int measureEncoded(byte[] text)
	{
		int len = 0;
		for(glyphIndex = 0; glyphIndex < text.length; ++glyphIndex)
		{
			if((glyph = (text[glyphIndex]&0xff)) == 0)
				len += 0+4;
			else
				len += (glyphTable[glyph-1] & 0xF)+1;
		}
		return len;
	}

	/**
	 * Same measure through KEYBOARD_CHARS positions; position 0, the space, counts 4.
	 */
	protected static final int measureText(String text)
	{
		int len = 0;

		for(glyphIndex = 0; glyphIndex < text.length(); ++glyphIndex)
		{
			if((glyph = KEYBOARD_CHARS
					.indexOf(text.substring(glyphIndex, glyphIndex+1))) == 0)
				len += 0+4;
			else
				len += (glyphTable[glyph-1] & 0xF)+1;
		}

		return len;
	}

	/**
	 * Draws a String glyph by glyph from px, py; the space advances 4 px.
	 */
	protected static final void drawText(Graphics graphics, String text, int px, int py)
	{
		for(glyphIndex = 0; glyphIndex < text.length(); ++glyphIndex)
		{
			if((glyph = KEYBOARD_CHARS
					.indexOf(text.substring(glyphIndex, glyphIndex+1))-1) < 0)
				px += 0+4;
			else
			{
				graphics.setClip(px, py, (glyphTable[glyph] & 0xF), 16-2);
				graphics.drawImage(spriteSheet, px-((glyphTable[glyph]>>8) & 0xff), py-(((glyphTable[glyph]&0xf0)>>4)*14+(16*7)), 0x14);
				px += ((glyphTable[glyph]&0xf)+1);
			}
		}
	}

	/**
	 * Draws encoded bytes glyph by glyph from px, py; code 0 advances 4 px.
	 */
	protected static final void drawEncoded(Graphics graphics, byte[] text, int px, int py)
	{
		for(glyphIndex = 0; glyphIndex < text.length; ++glyphIndex)
		{
			if((glyph = (text[glyphIndex]&0xff)-1) < 0)
				px += 0+4;
			else
			{
				graphics.setClip(px, py, (glyphTable[glyph] & 0xF), 16-2);
				graphics.drawImage(spriteSheet, px-((glyphTable[glyph]>>8) & 0xff), py-(((glyphTable[glyph]&0xf0)>>4)*14+(16*7)), 0x14);
				px += ((glyphTable[glyph]&0xf)+1);
			}
		}
	}

    /**
     * Plays resource "track.mid" looping without end (loop count -1), applying the current mute
     * and volume. Asking for the track already playing does nothing.
     */
    private static final synchronized void playTrack(int track)
	{
		if (track == currentSong)
			return;
		stopMusic();
		currentSong = track;
		try {
			musicPlayer = Manager.createPlayer(DOTC.instance.getClass().getResourceAsStream(track+".mid"), "audio/midi");
			musicPlayer.realize();
			musicPlayer.setLoopCount(-1);
			muted = volume==0;
			((VolumeControl) musicPlayer.getControl("VolumeControl")).setMute(muted);
			((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(volume);
			musicPlayer.start();
		}
		catch (Exception e) {
			// Clearing currentSong lets a later call retry the same track.
			currentSong = (-1);
		}
	}

	/**
	 * Pushes muted and volume to the player, if one exists.
	 */
	private static final synchronized void applyVolume()
	{
		if (musicPlayer == null)
			return;
		((VolumeControl) musicPlayer.getControl("VolumeControl")).setMute(muted);
		((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(volume);
	}

	private static final synchronized void volumeUp()
	{
		muted = false;
		// The volume moves in steps of 15 between 0 and maxVolume. Raising it always unmutes.
		volume += 15;
		if(volume >= maxVolume)
			volume = maxVolume;
		applyVolume();
	}

	/**
	 * Steps down by 15 with a floor of 0; reaching 0 mutes.
	 */
	private static final synchronized void volumeDown()
	{
		volume -= 15;
		if(volume < 0)
			volume = 0;
		muted = volume==0;
		applyVolume();
	}

	/**
	 * Stops, releases and closes the player; currentSong -1 makes the next playTrack start a new
	 * player.
	 */
	static final synchronized void stopMusic()
	{
		if(musicPlayer != null)
		{
			try
			{
				musicPlayer.stop();
			}
			catch (MediaException e) {}
			musicPlayer.deallocate();
			musicPlayer.close();
			musicPlayer = null;
		}
		currentSong = -1;
	}

	/**
	 * Restarts the paused player, if any; failures are ignored.
	 */
	private static final synchronized void resumeMusic()
	{
		if (musicPlayer == null)
			return;
		try {
			musicPlayer.start();
		}
		catch (MediaException e) {}
	}

	/**
	 * Stops the player without releasing it, so resumeMusic can start it again.
	 */
	private static final synchronized void pauseMusic()
	{
		if (musicPlayer == null)
			return;
		try {
			musicPlayer.stop();
		}
		catch (MediaException e) {}
	}

	/**
	 * Lets the loader thread read which job to run.
	 */
	static byte getLoadMode() {
		return loadMode;
	}

	/**
	 * Entry point for creating the highscore store on screen.
	 */
	static void createHighscores(GameScreen screen) {
		screen.createHighscoreStore();
	}

    /**
     * Parses /game.dat into the frame, sprite, shape and frame-table structures. loadProgress
     * climbs from 0 to 60, and repaintNeeded is raised at each step. Sections are read back to
     * back, so their order must match the file.
     */
    static void loadGameData(GameScreen screen) {
        loadProgress = 0;
        repaintNeeded = true;
        waveActive = false;
        byte[] data = null;
        // Reading starts at byte 7, skipping the first seven bytes.
        int pos = 7;
        DataInputStream stream = new DataInputStream(screen.getClass().getResourceAsStream("/game.dat"));
        try {
            // available() is taken as the whole size of the resource.
            data = new byte[stream.available()];
            stream.readFully(data);
            stream.close();
        } catch (IOException ignored) {
        }

        loadProgress = 10;
        repaintNeeded = true;

        Walker.projectileAnimBase = data[pos++];

        int extraCount = data[pos] & 255;
        ++pos;
        // The first projectileAnimBase groups hold multi-part frames. The extraCount groups after them
        // hold one part per frame.
        Walker.frames = new int[Walker.projectileAnimBase + extraCount][0][0];

        int group;
        int frame;
        int part;
        int sheet;
        // Each multi-part group is a sheet byte, a frame count, then per frame a part count and
        // four bytes per part. A part packs the sheet from bit 25, bit 0 of its first byte at bit
        // 24 and the next three bytes at bits 16, 8 and 0; sheet 2 with bytes 1, 16, 32, 48 gives
        // 0x05102030.
        for(group = 0; group < Walker.projectileAnimBase; ++group) {
            sheet = data[pos] & 255;
            ++pos;
            Walker.frames[group] = new int[data[pos] & 255][0];
            ++pos;

            for(frame = 0; frame < Walker.frames[group].length; ++frame) {
                Walker.frames[group][frame] = new int[data[pos] & 255];
                ++pos;

                for(part = 0; part < Walker.frames[group][frame].length; ++part) {
                    Walker.frames[group][frame][part] = sheet << 25;
                    Walker.frames[group][frame][part] |= (data[pos] & 1) << 24;
                    ++pos;
                    Walker.frames[group][frame][part] |= (data[pos] & 255) << 16;
                    ++pos;
                    Walker.frames[group][frame][part] |= (data[pos] & 255) << 8;
                    ++pos;
                    Walker.frames[group][frame][part] |= data[pos] & 255;
                    ++pos;
                }
            }
        }

        loadProgress = 15;
        repaintNeeded = true;

        // Continues the group index from projectileAnimBase. Only two bytes are stored here, so bits 0 to
        // 15 stay zero.
        for(; group < Walker.frames.length; ++group) {
            sheet = data[pos] & 255;
            ++pos;
            Walker.frames[group] = new int[data[pos] & 255][1];
            ++pos;

            for(frame = 0; frame < Walker.frames[group].length; ++frame) {
                Walker.frames[group][frame][0] = sheet << 25;
                Walker.frames[group][frame][0] |= (data[pos] & 1) << 24;
                ++pos;
                Walker.frames[group][frame][0] |= (data[pos] & 255) << 16;
                ++pos;
            }
        }

        loadProgress = 20;
        repaintNeeded = true;
        // Each tower type starts with two header bytes: the level count in bits 5 to 7 and frame
        // in bits 0 to 4, then the category in bits 4 to 6 and target flags in bits 0 and 1.
        // Header 0x64 gives three levels and frame 4.
        Tower.levels = new Tower[data[pos] & 255][1];
        ++pos;

        int flags;
        int value;
        for(group = 0; group < Tower.levels.length; ++group) {
            Tower.levels[group] = new Tower[data[pos] >> 5 & 7];
            Tower.levels[group][0] = new Tower(group);
            Tower.levels[group][0].setFrame(data[pos] & 31);
            ++pos;
            Tower.levels[group][0].category = (byte)(data[pos] >> 4 & 7);
            Tower.levels[group][0].targetFlags = (byte)(data[pos] & 3);
            ++pos;

            for(frame = 0; frame < Tower.levels[group].length; ++frame) {
                if(Tower.levels[group][frame] == null) {
                    Tower.levels[group][frame] = new Tower(group);
                }

                // Each level starts with its price byte and two flag bytes; every flag bit tells
                // whether a field is stored.
                Tower.levels[group][frame].price = data[pos];
                ++pos;
                // flag bits mark which fields are stored; the others are taken from the previous frame
                flags = (data[pos] & 255) << 8;
                ++pos;
                flags |= data[pos] & 255;
                ++pos;
                // On frame 0, this flag also overrides the header's category value with 4.
                if((flags & 32768) != 0) {
                    if(frame == 0) {
                        Tower.levels[group][0].category = 4;
                    }

                    Tower.levels[group][frame].goldIncome = data[pos];
                    ++pos;
                } else if(frame > 0) {
                    Tower.levels[group][frame].goldIncome = Tower.levels[group][frame - 1].goldIncome;
                }

                if((flags & 64) != 0) {
                    Tower.levels[group][frame].impactAnim = data[pos];
                    ++pos;
                } else if(frame > 0) {
                    Tower.levels[group][frame].impactAnim = Tower.levels[group][frame - 1].impactAnim;
                }

                // targetLimit and byte-array length share one byte. Bits 3 to 6 give the targetLimit, bit 7
                // becomes its sign bit, and bits 0 to 2 give the length. Byte 0x9D gives targetLimit
                // (byte)131 = -125 and length 5.
                if((flags & 16384) != 0) {
                    Tower.levels[group][frame].targetLimit = (byte)(data[pos] >> 3 & 15);
                    Tower.levels[group][frame].targetLimit |= data[pos] & 128;
                } else if(frame > 0) {
                    Tower.levels[group][frame].targetLimit = Tower.levels[group][frame - 1].targetLimit;
                }

                if((flags & 128) != 0) {
                    Tower.levels[group][frame].upgradeSlots = new byte[data[pos] & 7];
                } else if(frame > 0) {
                    Tower.levels[group][frame].upgradeSlots = new byte[Tower.levels[group][frame - 1].upgradeSlots.length];
                }

                // targetLimit and the slot count share one byte, consumed once if either flag
                // 16384 or 128 is set.
                if((flags & 16512) != 0) {
                    ++pos;
                }

                if((flags & 2048) != 0) {
                    Tower.levels[group][frame].critChance = (byte)(data[pos] & 127);
                    // The low 7 bits go to critChance. The high bit selects 100 or 0 for accuracy.
                    Tower.levels[group][frame].accuracy = (byte)((data[pos] & 128) != 0?100:0);
                    ++pos;
                } else if(frame > 0) {
                    Tower.levels[group][frame].critChance = Tower.levels[group][frame - 1].critChance;
                    Tower.levels[group][frame].accuracy = Tower.levels[group][frame - 1].accuracy;
                }

                Tower.levels[group][frame].damages = null;
                // damages always have 6 entries. Each stored 16-bit value holds the slot index in
                // its top 4 bits and the value in its low 12, so 0x2123 sets damages[2] to 291.
                // Unlisted slots stay 0, and an index above 5 throws.
                if((flags & 1024) != 0) {
                    int slotCount = data[pos] & 255;
                    Tower.levels[group][frame].damages = new short[6];
                    ++pos;

                    for(part = 0; part < slotCount; ++part) {
                        value = (data[pos] & 255) << 8;
                        ++pos;
                        value |= data[pos] & 255;
                        ++pos;
                        Tower.levels[group][frame].damages[value >> 12 & 15] = (short)(value & 4095);
                    }
                } else if(frame > 0) {
                    // Inheriting needs the previous frame to have damages. Frame 0 must therefore
                    // set bit 1024 whenever frame 1 leaves it clear, or this throws
                    // NullPointerException. The same holds for hitEffects and upgradeSlots.
                    Tower.levels[group][frame].damages = new short[Tower.levels[group][frame - 1].damages.length];
                    System.arraycopy(Tower.levels[group][frame - 1].damages, 0, Tower.levels[group][frame].damages, 0, Tower.levels[group][frame].damages.length);
                }

                Tower.levels[group][frame].hitEffects = null;
                if((flags & 512) != 0) {
                    Tower.levels[group][frame].hitEffects = new short[data[pos] & 255];
                    ++pos;

                    for(part = 0; part < Tower.levels[group][frame].hitEffects.length; ++part) {
                        value = (data[pos] & 255) << 8;
                        ++pos;
                        value |= data[pos] & 255;
                        ++pos;
                        Tower.levels[group][frame].hitEffects[part] = (short)value;
                    }
                } else if(frame > 0) {
                    Tower.levels[group][frame].hitEffects = new short[Tower.levels[group][frame - 1].hitEffects.length];
                    System.arraycopy(Tower.levels[group][frame - 1].hitEffects, 0, Tower.levels[group][frame].hitEffects, 0, Tower.levels[group][frame].hitEffects.length);
                }

                // The stored byte's nibbles are swapped into ranges. For 0x3A with both flags set,
                // ranges becomes 0xA3. Without either flag on frame 0, ranges stays 0.
                Tower.levels[group][frame].ranges = 0;
                if((flags & 8192) != 0) {
                    Tower.levels[group][frame].ranges = (byte)(data[pos] >> 4 & 15);
                } else if(frame > 0) {
                    Tower.levels[group][frame].ranges = (byte)(Tower.levels[group][frame - 1].ranges & 15);
                }

                if((flags & 4096) != 0) {
                    Tower.levels[group][frame].ranges |= (byte)(data[pos] << 4 & 240);
                } else if(frame > 0) {
                    Tower.levels[group][frame].ranges |= (byte)(Tower.levels[group][frame - 1].ranges & 240);
                }

                // The two range nibbles share one byte as well, consumed once if either flag 8192
                // or 4096 is set.
                if((flags & 12288) != 0) {
                    ++pos;
                }

                if((flags & 32) != 0) {
                    Tower.levels[group][frame].projectileAnim = data[pos];
                    ++pos;
                } else if(frame > 0) {
                    Tower.levels[group][frame].projectileAnim = Tower.levels[group][frame - 1].projectileAnim;
                }

                if((flags & 16) != 0) {
                    Tower.levels[group][frame].cooldown = data[pos];
                    ++pos;
                } else if(frame > 0) {
                    Tower.levels[group][frame].cooldown = Tower.levels[group][frame - 1].cooldown;
                }
            }
        }

        loadProgress = 30;
        repaintNeeded = true;
        int shapeCount = data[pos] & 255;
        ++pos;
        Tower.upgradeTable = new short[shapeCount * 5][0];
        // These are filled later by loadTexts, which writes 7 entries each, so shapeCount must
        // be at least 7.
        Tower.upgradeDescriptions = new byte[shapeCount][0];
        Tower.upgradeNames = new byte[shapeCount][0];

        int entry;
        int item;
        // Each upgrade takes five rows. Row 0 holds a 16-bit word, then bytes stored in the order
        // [2], [1], [3], where [1] is the price menu 9 charges. Rows 1 to 4 are lists, each
        // preceded by its length: row 1 of bytes, rows 2 to 4 of 16-bit values.
        for(entry = 0; entry < shapeCount * 5; entry += 5) {
            Tower.upgradeTable[entry] = new short[4];
            Tower.upgradeTable[entry][0] = (short)((data[pos] & 255) << 8);
            ++pos;
            Tower.upgradeTable[entry][0] |= (short)(data[pos] & 255);
            ++pos;
            Tower.upgradeTable[entry][2] = (short)(data[pos] & 255);
            ++pos;
            Tower.upgradeTable[entry][1] = (short)(data[pos] & 255);
            ++pos;
            Tower.upgradeTable[entry][3] = (short)(data[pos] & 255);
            ++pos;
            Tower.upgradeTable[entry + 1] = new short[data[pos] & 255];
            ++pos;

            for(item = 0; item < Tower.upgradeTable[entry + 1].length; ++item) {
                Tower.upgradeTable[entry + 1][item] = (short)(data[pos] & 255);
                ++pos;
            }

            Tower.upgradeTable[entry + 2] = new short[data[pos] & 255];
            ++pos;

            for(item = 0; item < Tower.upgradeTable[entry + 2].length; ++item) {
                Tower.upgradeTable[entry + 2][item] = (short)((data[pos] & 255) << 8);
                ++pos;
                Tower.upgradeTable[entry + 2][item] |= (short)(data[pos] & 255);
                ++pos;
            }

            Tower.upgradeTable[entry + 3] = new short[data[pos] & 255];
            ++pos;

            for(item = 0; item < Tower.upgradeTable[entry + 3].length; ++item) {
                Tower.upgradeTable[entry + 3][item] = (short)((data[pos] & 255) << 8);
                ++pos;
                Tower.upgradeTable[entry + 3][item] |= (short)(data[pos] & 255);
                ++pos;
            }

            Tower.upgradeTable[entry + 4] = new short[data[pos] & 255];
            ++pos;

            for(item = 0; item < Tower.upgradeTable[entry + 4].length; ++item) {
                Tower.upgradeTable[entry + 4][item] = (short)((data[pos] & 255) << 8);
                ++pos;
                Tower.upgradeTable[entry + 4][item] |= (short)(data[pos] & 255);
                ++pos;
            }
        }

        // Reading resumes at the position storeMonsters returns.
        int recordPos = storeMonsters(pos, data);
        loadProgress = 50;
        repaintNeeded = true;
        // Tile type records follow the monster block: a length-prefixed pixel array, then
        // overlayPriority, towerEffect, duration, sureHit and iconRow.
        TileType.types = new TileType[data[recordPos++] & 255];

        for(entry = 0; entry < TileType.types.length; ++entry) {
            TileType.types[entry] = new TileType();
            TileType.types[entry].pixels = new byte[data[recordPos++] & 255];
            System.arraycopy(data, recordPos, TileType.types[entry].pixels, 0, TileType.types[entry].pixels.length);
            recordPos += TileType.types[entry].pixels.length;
            TileType.types[entry].overlayPriority = data[recordPos++];
            TileType.types[entry].towerEffect = data[recordPos++] == 1;
            TileType.types[entry].duration = data[recordPos++];
            TileType.types[entry].sureHit = data[recordPos++] == 1;
            // offset is stored plus one.
            TileType.types[entry].iconRow = (byte)(data[recordPos++] - 1);
            // Non-solid records store group, cost, shape and sprite. Solid records
            // store shape, then cost only, so the field order differs.
            if(!TileType.types[entry].towerEffect) {
                TileType.types[entry].dodgeChange = data[recordPos++];
                // A set top bit marks a negative value, so 0x85 becomes -5.
                if((TileType.types[entry].dodgeChange & -128) != 0) {
                    TileType.types[entry].dodgeChange = (byte)(-(TileType.types[entry].dodgeChange & 127));
                }

                TileType.types[entry].speedModifier = data[recordPos++];
                if((TileType.types[entry].speedModifier & -128) != 0) {
                    TileType.types[entry].speedModifier = (byte)(-(TileType.types[entry].speedModifier & 127));
                }

                TileType.types[entry].statModifiers = new short[data[recordPos++] & 255];

                for(item = 0; item < TileType.types[entry].statModifiers.length; ++item) {
                    TileType.types[entry].statModifiers[item] = (short)((data[recordPos++] & 255) << 8);
                    TileType.types[entry].statModifiers[item] |= data[recordPos++] & 255;
                }

                // A zero first byte means no damageOverTime, and no second byte is read.
                TileType.types[entry].damageOverTime = (short)((data[recordPos++] & 255) << 8);
                if(TileType.types[entry].damageOverTime != 0) {
                    // If the first byte's top two bits are 01, its bits 0 and 1 plus the second
                    // byte give a positive value: 0x41, 0x05 gives 261.
                    if((TileType.types[entry].damageOverTime >> 14 & 3) == 1) {
                        TileType.types[entry].damageOverTime = (short)(TileType.types[entry].damageOverTime & 768 | data[recordPos++] & 255);
                    } else {
                        TileType.types[entry].damageOverTime = (short)(TileType.types[entry].damageOverTime & 3 | data[recordPos++] & 255);
                        TileType.types[entry].damageOverTime = (short)(-TileType.types[entry].damageOverTime);
                    }
                }
            } else {
                TileType.types[entry].statModifiers = new short[data[recordPos++] & 255];

                for(item = 0; item < TileType.types[entry].statModifiers.length; ++item) {
                    TileType.types[entry].statModifiers[item] = (short)((data[recordPos++] & 255) << 8);
                    TileType.types[entry].statModifiers[item] |= data[recordPos++] & 255;
                }

                TileType.types[entry].speedModifier = data[recordPos++];
                if((TileType.types[entry].speedModifier & -128) != 0) {
                    TileType.types[entry].speedModifier = (byte)(-(TileType.types[entry].speedModifier & 127));
                }
            }
        }

        loadProgress = 60;
        repaintNeeded = true;
        System.gc();
    }

    /**
     * Loads the tower and walker sheets; a failure prints its trace and leaves the sheets as they
     * were.
     */
    static void loadImages() {
        try {
            Tower.setSprites(Image.createImage("/towers.png"));
            Walker.setSheet(Image.createImage("/b0.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        System.gc();
    }

    /**
     * Copies every story text of the current language into a fresh TTD_STORY store. Entry n
     * becomes record n + 1, which loadRecord("TTD_STORY", n) reads.
     */
    static void saveStory() {
        byte[] data = null;
        int pos = 0;
        DataInputStream stream = new DataInputStream(DOTC.instance.getClass().getResourceAsStream("/story" + language + ".dat"));

        try {
            data = new byte[stream.available()];
            stream.readFully(data);
            stream.close();
        } catch (IOException ignored) {
        }

        int count = (data[pos++] & 255) << 8;
        count |= data[pos++] & 255;
        deleteStore("TTD_STORY");
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("TTD_STORY", true);

            // each entry holds a 2-byte length followed by a 3-byte offset into the file
            for(int record = 0; record < count; ++record) {
                int length = (data[pos++] & 255) << 8;
                length |= data[pos++] & 255;
                int offset = (data[pos++] & 255) << 16;
                offset |= (data[pos++] & 255) << 8;
                offset |= data[pos++] & 255;
                store.addRecord(data, offset, length);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException ignored) {
            }
        }
    }

    /**
     * Reads the language's /stN.dat into the text tables. Each entry is a one-byte length (0 to
     * 255) followed by that many bytes, with fixed counts in a fixed order. It needs loadGameData to
     * have run first, since it writes into Tower.upgradeNames, Tower.upgradeDescriptions and at least 9
     * sprite groups.
     */
    static void loadTexts() {
        byte[] data = null;
        int pos = 0;
        DataInputStream stream = new DataInputStream(DOTC.instance.getClass().getResourceAsStream("/st" + language + ".dat"));

        try {
            data = new byte[stream.available()];
            stream.readFully(data);
            stream.close();
        } catch (IOException ignored) {
        }

        int index;
        int length;

        for(index = 0; index < 6; ++index) {
            length = data[pos++] & 255;
            titleMenuLabels[index] = new byte[length];
            System.arraycopy(data, pos, titleMenuLabels[index], 0, length);
            pos += length;
        }

        for(index = 0; index < 44; ++index) {
            // Entries 8, 9, 20, 21, 24, 25, 40 and 41 reuse labels 4 and 5 and take no bytes from
            // the file; labels are read in index order, so 4 and 5 are filled first.
            if(index == 8 || index == 20 || index == 24 || index == 40) {
                labels[index] = labels[4];
            } else if(index == 9 || index == 21 || index == 25 || index == 41) {
                labels[index] = labels[5];
            } else {
                length = data[pos++] & 255;
                labels[index] = new byte[length];
                System.arraycopy(data, pos, labels[index], 0, length);
                pos += length;
            }
        }

        for(index = 0; index < 7; ++index) {
            length = data[pos++] & 255;
            badgeNames[index] = new byte[length];
            System.arraycopy(data, pos, badgeNames[index], 0, length);
            pos += length;
        }

        for(index = 0; index < 6; ++index) {
            length = data[pos++] & 255;
            mapMenuLabels[index] = new byte[length];
            System.arraycopy(data, pos, mapMenuLabels[index], 0, length);
            pos += length;
        }

        for(index = 0; index < 13; ++index) {
            length = data[pos++] & 255;
            levelScreenTexts[index] = new byte[length];
            System.arraycopy(data, pos, levelScreenTexts[index], 0, length);
            pos += length;
        }

        for(index = 0; index < 5; ++index) {
            length = data[pos++] & 255;
            resultTexts[index] = new byte[length];
            System.arraycopy(data, pos, resultTexts[index], 0, length);
            pos += length;
        }

        for(index = 0; index < 22; ++index) {
            // The entries 7, 11, 15, 17, 19 and 21 take no bytes and stay null, which makes
            // messages 3, 5, 7, 8, 9 and 10 one-line messages in drawMessage.
            if(index != 7 && index != 11 && index != 15 && index != 17 && index != 19 && index != 21) {
                length = data[pos++] & 255;
                messageTexts[index] = new byte[length];
                System.arraycopy(data, pos, messageTexts[index], 0, length);
                pos += length;
            } else {
                messageTexts[index] = null;
            }
        }

        for(index = 0; index < 29; ++index) {
            length = data[pos++] & 255;
            tickerLines[index] = new byte[length];
            System.arraycopy(data, pos, tickerLines[index], 0, length);
            pos += length;
        }

        for(index = 0; index < 34; ++index) {
            length = data[pos++] & 255;
            helpTexts[index] = new byte[length];
            System.arraycopy(data, pos, helpTexts[index], 0, length);
            pos += length;
        }

        for(index = 0; index < 8; ++index) {
            length = data[pos++] & 255;
            shopTexts[index] = new byte[length];
            System.arraycopy(data, pos, shopTexts[index], 0, length);
            pos += length;
        }

        for(index = 0; index < 3; ++index) {
            length = data[pos++] & 255;
            categoryLabels[index] = new byte[length];
            System.arraycopy(data, pos, categoryLabels[index], 0, length);
            pos += length;
        }

        for(index = 0; index < 7; ++index) {
            length = data[pos++] & 255;
            Tower.upgradeNames[index] = new byte[length];
            System.arraycopy(data, pos, Tower.upgradeNames[index], 0, length);
            pos += length;
        }

        // Nine tower type names go to the first level template of types 0 to 8, so the game data
        // must define at least nine types.
        for(index = 0; index < 9; ++index) {
            length = data[pos++] & 255;
            Tower.levels[index][0].typeName = new byte[length];
            System.arraycopy(data, pos, Tower.levels[index][0].typeName, 0, Tower.levels[index][0].typeName.length);
            pos += length;
        }

        for(index = 0; index < 7; ++index) {
            length = data[pos++] & 255;
            Tower.upgradeDescriptions[index] = new byte[length];
            System.arraycopy(data, pos, Tower.upgradeDescriptions[index], 0, length);
            pos += length;
        }
    }

    static byte getGameState() {
        return gameState;
    }

    /**
     * Entry point that switches to the title screen.
     */
    static void showTitle(GameScreen screen) {
        showTitleScreen();
    }

    /**
     * The argument is ignored. This always sets startupDone and returns true.
     */
    static boolean finishStartup(boolean flag) {
        return startupDone = true;
    }

    /**
     * Entry point that drops the current level through resetGame.
     */
    static void freeLevel() {
        resetGame();
    }

    static void openLevelScreen() {
        loadLevelScreen();
    }

    /**
     * The argument is ignored. messageId is always set to 10, and 10 is returned.
     */
    static byte setReturnMessage(byte b) {
        return messageId = 10;
    }

    static void closeLevelScreen() {
        unloadLevel();
    }

    // Restores the game state from the record of the current save slot.
    static void loadGame(GameScreen screen) {
        byte[] data = loadRecord(SAVEFILE_PREFIX + saveSlot, 0);
        int pos = 0;
        waveActive = false;
        // The HUD is built first so setGold and setCastleLevel below can draw into it.
        buildHeaderImage();
        if (data != null) {
            // Fields are read in the order case 14 of run writes them. loadLevel(true) rebuilds
            // map and script without placing objects, and the saved values then replace its gold,
            // castle and counters.
            currentLevel = data[pos++];
            screen.loadLevel(true);
            // animTick is rebuilt from eight big-endian bytes, as writeLong stored it.
            animTick = (long) (data[pos++] & 0xff) << 56
                    | (long) (data[pos++] & 0xff) << 48
                    | (long) (data[pos++] & 0xff) << 40
                    | (long) (data[pos++] & 0xff) << 32
                    | (long) (data[pos++] & 0xff) << 24
                    | (long) (data[pos++] & 0xff) << 16
                    | (long) (data[pos++] & 0xff) << 8
                    | data[pos++] & 0xff;
            setGold((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff);
            pos += 2;
            castleLevel = data[pos++];
            maxCastleLevel = data[pos++];
            repairCount = data[pos++];
            // setCastleLevel redraws the bar against the restored maxCastleLevel.
            setCastleLevel(castleLevel);
            waveNumber = data[pos++];
            waveDelay = (short) ((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff);
            pos += 2;
            // index points at the wave-start entry and waveNumber holds its value from before that
            // entry, so the script starts that wave again when play resumes.
            index = (data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8
                    | data[pos++] & 0xff;
            spawnX = data[pos++];
            spawnY = data[pos++];
            Enemy.lootBonus = data[pos++];
            // the stored critBonus value determines critChanceBonus
            if ((Enemy.critBonus = data[pos++]) == 50) {
                // critBonus 50 + 15n gives critChanceBonus n, so 80 gives 2; other values leave
                // critChanceBonus unchanged.
                Enemy.critChanceBonus = 0;
            } else if (Enemy.critBonus == 65) {
                Enemy.critChanceBonus = 1;
            } else if (Enemy.critBonus == 80) {
                Enemy.critChanceBonus = 2;
            } else if (Enemy.critBonus == 95) {
                Enemy.critChanceBonus = 3;
            } else if (Enemy.critBonus == 110) {
                Enemy.critChanceBonus = 4;
            }
            // costPercent is read as a signed byte, so only values up to 127 come back unchanged.
            costPercent = data[pos++];
            towers = null;
            towers = new Tower[data[pos++] & 0xff];
            loadProgress = 55;
            repaintNeeded = true;
            // The index only counts entries down. Each tower is placed through addActor, not by
            // writing towers[index], and empty slots still take their one type byte.
            for (int index = towers.length - 1; index != -1; index--) {
                byte type;
                // a type of -1 marks an empty slot
                if ((type = data[pos++]) != -1) {
                    int x = (data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8
                            | data[pos++] & 0xff;
                    int y = (data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8
                            | data[pos++] & 0xff;
                    byte kind = data[pos++];
                    Tower tower;
                    // The stored y is 16 greater than the y passed to the constructor, so a stored
                    // 116 becomes 100 here; blockers use the same offset.
                    addActor(tower = new Tower(type, x, y - 16, -1, kind), false);
                    tower.effects = new short[data[pos++] & 0xff];
                    for (int point = tower.effects.length - 1; point != -1; point--) {
                        tower.effects[point] = (short) ((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff);
                        pos += 2;
                    }
                    tower.upgradeSlots = new byte[data[pos++] & 0xff];
                    for (int state = tower.upgradeSlots.length - 1; state != -1; state--) {
                        tower.upgradeSlots[state] = data[pos++];
                    }
                    // recalcStats runs after the saved effects and upgrade slots are set.
                    tower.recalcStats();
                }
            }
            loadProgress = 60;
            repaintNeeded = true;
            blockers = null;
            for (int index = (blockers = new Tower[data[pos++] & 0xff]).length - 1; index != -1; index--) {
                byte type;
                if ((type = data[pos++]) != -1) {
                    int x = (data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8
                            | data[pos++] & 0xff;
                    int y = (data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8
                            | data[pos++] & 0xff;
                    byte kind = data[pos++];
                    Tower blocker;
                    // The saved group byte goes in the constructor's fourth argument, as loadLevel
                    // passes it.
                    addActor(blocker = new Tower(type, x, y - 16, kind, 0), true);
                    blocker.setActive(data[pos++] == 1);
                }
            }
            cheatEnabled = data[pos++] == 1;
            allLevelsOpen = data[pos++] == 1;
            timeBonus = (short) ((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff);
            pos += 2;
            castleUntouched = data[pos++] == 1;
            upgradeMask = (data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8
                    | data[pos++] & 0xff;
            builtTypesMask = (data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8
                    | data[pos++] & 0xff;
            cleanRun = data[pos++] == 1;
            thriftyWaves = (short) ((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff);
        } else {
            System.err.println("SaveGame konnte nicht geladen werden");
            screen.loadLevel(false);
        }
        // Play starts in state 0 with a full repaint.
        gameState = 0;
        repaintNeeded = true;
    }

    static byte getLevelTrack() {
        return levelTrack;
    }

    static void playMusic(int track) {
        playTrack(track);
    }

    // Resets the state for a fresh game on the current map.
    static void newGame(GameScreen screen) {
        // Shop bonuses return to their start values: prices at 100 percent, loot bonus 0, crit
        // bonus 50 with chance bonus 0.
        costPercent = 100;
        Enemy.lootBonus = 0;
        Enemy.critBonus = 50;
        Enemy.critChanceBonus = 0;
        repairCount = 0;
        // saveData must already be loaded, or this line throws.
        Enemy.difficulty = saveData[2][0];
        buildHeaderImage();
        screen.loadLevel(false);
        // The level track is played after loadLevel, and from levelTrack, not currentLevel.
        playTrack(levelTrack);
        gameState = 0;
        repaintNeeded = true;
    }

    static byte[][] getSaveData() {
        return saveData;
    }

    static byte getSaveSlot() {
        return saveSlot;
    }

    static void restoreProfile(int slot) {
        restoreSaveSlot(slot);
    }
}
