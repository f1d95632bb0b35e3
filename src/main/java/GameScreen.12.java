import javax.microedition.lcdui.game.GameCanvas;

final class GameScreen extends GameCanvas implements Runnable {
    private static byte saveSlot = -1;
    private static byte[][] levelData = null;
    private static boolean started = false;
    private volatile Thread gameThread = null;
    private static long elapsedTime = 0L;
    private static byte gameState = 9;
    private byte displayMode = 2;
    protected static byte level = 10;
    private static byte levelLimit = 10;
    private static byte wave = 0;
    private static byte maxWave = 10;
    private static byte waveStep = 0;
    protected static byte health = 100;
    private static int loadProgress = 0;
    private static short timer = 0;
    protected static boolean waveActive = true;
    private static short spawnDelay = 0;
    private static boolean canBuild = true;
    protected static int money = 0;
    private static int kills = 0;
    private static Entity[] towers = null;
    private static Entity[] enemies = null;
    private static byte selection = 0;
    private static byte selectedType = 0;
    private static short fadeLevel = 255;
    private static byte cursorColumn = 0;
    private static byte cursorRow = 0;
    private static int score = 0;
    private static boolean gameOver = false;
    protected static boolean dirty = false;
    private static byte mapIndex = 0;
    private static byte currentMap = 0;
    private static byte selectedIndex = 0;
    private static boolean bonusActive = false;
    private static boolean bossActive = false;

    // Restores the game state from the record of the current save slot.
    static void loadGame(GameScreen screen) {
        byte[] data = readRecord(new StringBuffer().append("TDSave").append(saveSlot).toString(), 0);
        int pos = 0;
        gameOver = false;
        // Resetting first means a missing record falls back to the reset values.
        resetState();
        if (data != null) {
            mapIndex = data[pos++];
            screen.setupLevel(true);
            // Multi-byte fields are big-endian. The & 0xff stops sign extension, so a byte 0x80
            // adds 128 rather than -128.
            elapsedTime = (long) (data[pos++] & 0xff) << 56
                    | (long) (data[pos++] & 0xff) << 48
                    | (long) (data[pos++] & 0xff) << 40
                    | (long) (data[pos++] & 0xff) << 32
                    | (long) (data[pos++] & 0xff) << 24
                    | (long) (data[pos++] & 0xff) << 16
                    | (long) (data[pos++] & 0xff) << 8
                    | data[pos++] & 0xff;
            // Two bytes, high first; for example 0x01, 0x2C gives 300.
            setCounter((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff);
            pos += 2;
            level = data[pos++];
            levelLimit = data[pos++];
            wave = data[pos++];
            applyLevel(level);
            selectedType = data[pos++];
            // The cast to short makes stored values above 32767 negative.
            fadeLevel = (short) ((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff);
            pos += 2;
            score = (data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8
                    | data[pos++] & 0xff;
            cursorColumn = data[pos++];
            cursorRow = data[pos++];
            GameConfig.upgradeCount = data[pos++];
            // the stored speed value determines its index
            if ((GameConfig.speedValue = data[pos++]) == 50) {
                GameConfig.speedIndex = 0;
            } else if (GameConfig.speedValue == 65) {
                GameConfig.speedIndex = 1;
            } else if (GameConfig.speedValue == 80) {
                GameConfig.speedIndex = 2;
            } else if (GameConfig.speedValue == 95) {
                GameConfig.speedIndex = 3;
            } else if (GameConfig.speedValue == 110) {
                GameConfig.speedIndex = 4;
            }
            // Health is read as a signed byte, so only values up to 127 come back unchanged.
            health = data[pos++];
            towers = null;
            // The slot count is an unsigned byte (0 to 255) and includes empty slots.
            towers = new Entity[data[pos++] & 0xff];
            loadProgress = 55;
            dirty = true;
            // The index only counts entries down. Each tower is placed through addEntity, not by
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
                    Entity tower;
                    // The stored y is 16 greater than the y passed to the constructor, so a stored
                    // 116 becomes 100 here; enemies at 124 use the same offset.
                    addEntity(tower = new Entity(type, x, y - 16, -1, kind), false);
                    // The point count is unsigned and points are read from the last index down, so
                    // the writer must store them in that order.
                    tower.pathPoints = new short[data[pos++] & 0xff];
                    for (int point = tower.pathPoints.length - 1; point != -1; point--) {
                        tower.pathPoints[point] = (short) ((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff);
                        pos += 2;
                    }
                    tower.states = new byte[data[pos++] & 0xff];
                    for (int state = tower.states.length - 1; state != -1; state--) {
                        tower.states[state] = data[pos++];
                    }
                    tower.refresh();
                }
            }
            loadProgress = 60;
            dirty = true;
            enemies = null;
            for (int index = (enemies = new Entity[data[pos++] & 0xff]).length - 1; index != -1; index--) {
                byte type;
                if ((type = data[pos++]) != -1) {
                    int x = (data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8
                            | data[pos++] & 0xff;
                    int y = (data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8
                            | data[pos++] & 0xff;
                    byte kind = data[pos++];
                    Entity enemy;
                    addEntity(enemy = new Entity(type, x, y - 16, kind, 0), true);
                    // Only the byte 1 means active; any other value means inactive.
                    enemy.setActive(data[pos++] == 1);
                }
            }
            bonusActive = data[pos++] == 1;
            bossActive = data[pos++] == 1;
            timer = (short) ((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff);
            pos += 2;
            waveActive = data[pos++] == 1;
            money = (data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8
                    | data[pos++] & 0xff;
            kills = (data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8
                    | data[pos++] & 0xff;
            canBuild = data[pos++] == 1;
            // This is the last field, so pos is not advanced.
            spawnDelay = (short) ((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff);
        } else {
            System.err.println("SaveGame konnte nicht geladen werden");
            screen.setupLevel(false);
        }
        // Both branches end in state 0 with a pending redraw.
        gameState = 0;
        dirty = true;
    }

    static byte getCurrentMap() {
        return currentMap;
    }

    static void changeMap(int map) {
        loadMap(map);
    }

    // Resets the state for a fresh game on the current map.
    static void newGame(GameScreen screen) {
        health = 100;
        GameConfig.upgradeCount = 0;
        GameConfig.speedValue = 50;
        GameConfig.speedIndex = 0;
        wave = 0;
        // levelData must already be loaded, or this line throws.
        GameConfig.startValue = levelData[2][0];
        resetState();
        screen.setupLevel(false);
        // The map is loaded after setupLevel, and from currentMap, not mapIndex.
        loadMap(currentMap);
        gameState = 0;
        dirty = true;
    }

    static void stopMusic() {
        stopTrack();
    }

    static byte[][] getLevelData() {
        return levelData;
    }

    static byte getSaveSlot() {
        return saveSlot;
    }

    static void startTrack(int track) {
        playTrack(track);
    }
}
