import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

final class GameScreen extends GameCanvas implements Runnable {
    private volatile Thread gameThread = null;

    private static byte gameState = 9;

    private byte wakeFlag = 0;
    
    private byte difficulty = 2;

    private static int cursorX = 0;

    private static int cursorY = 0;

    
    protected static GameSettings[] enemies = null;

    private static byte fadeLevel = 10;

    protected static short baseScore = 10;

    private static byte bonusLevel = 10;

    private static boolean bonusUnlocked = false;

    private static int loadProgress = 0;

    protected static boolean soundEnabled = true;

    private static short bestScore = 0;

    private static boolean cleanRun = true;

    protected static int score = 0;

    private static int achievedMask = 0;

    private static Sprite[] towers = null;

    private static Sprite[] enemies2 = null;

    private static byte coinCount = 0;

    private static short cooldown = 0;

    private static byte cursorTileX = 0;

    private static byte cursorTileY = 0;

    private static byte[][] entityData = null;

    private static int spawnWave = 0;

    private static boolean hasEntities = false;

    private static byte[] tileFlags = null;

    private static int mapOffset = 0;

    private static int cameraX = 0;

    private static int cameraY = 0;

    protected static boolean fireRequested = false;

    /**
     * 11 * 16 + 32 = 208 pixels; the height below is 13 * 16 + 16 = 224.
     */
    private static final short viewWidth = (short) (int) (Math.ceil(11.0) * 16.0 + 32.0);

    private static final short viewHeight = (short) (int) (Math.ceil(13.0) * 16.0 + 16.0);

    private static Image tileImage = null;

    private static Image overlayImage = null;

    private static int offsetX = 0;

    private static int offsetY = 0;

    private static short[][] tileMap = null;

    protected static int mapCols = 0;

    private static int mapRows = 0;

    private static byte currentLevel = 0;

    private static byte cursorIndex2 = 0;

    private static int row = 0;

    private static int col = 0;

    private static byte[] buildableTypes = new byte[0];

    private static byte[] actionData = new byte[0];

    private static byte menuMode = 0;

    private static byte selectedIndex = 0;

    private static byte divisor = 1; // 绘制的大转盘数量

    private static byte pendingAction = -1;

    private static byte carouselPhase = 0;

    private static byte angle = 0;

    private static byte selectedTower = -1;

    private static byte focusLevel = -1;

    private static byte bonusCredits = 0;

    
    
    private static byte bonusHealth = 0;

    /**
     * Clears TAMonster, then writes records from buf: a 2-byte little-endian count, then each
     * record as a 1-byte length plus its bytes. Returns the offset just past the last record; e.g.
     * 02 00 03 a b c 01 x returns start + 8. On a store error the remaining records are skipped
     * and p stops where writing failed.
     */
    private static int loadRecords(int start, byte[] buf) {
        deleteStore("TAMonster");
        RecordStore rs = null;
        int p = start;
        int count = buf[p++] & 0xff;
        count |= (buf[p++] & 0xff) << 8;
        ByteArrayOutputStream bais = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bais);
        try {
            rs = RecordStore.openRecordStore("TAMonster", true);
            while (count-- != 0) {
                rs.addRecord(buf, p + 1, buf[p] & 0xff);
                p = p + 1 + (buf[p] & 0xff);
            }
        } catch (Exception e) {
        }
        try {
            dos.close();
            bais.close();
            if (rs != null)
                rs.closeRecordStore();
        } catch (Exception e) {
        }
        return p;
    }

    private static final void loadMonster(int index) {
        byte[] buf;
        int p = 0;
        if ((buf = loadRecord("TAMonster", index)) == null) {
            return;
        }
        (GameSettings.current = new GameSettings()).code = (short) ((buf[p++] & 0xff) << 4);
        GameSettings.current.code |= buf[p++] & 0x0f;
        GameSettings.current.level = ((byte) (buf[p++] & 0x7f));
        GameSettings.current.grade = ((byte) (buf[p++]));

        int p1 = buf[p++] & 0xff;

        for (int i = 0; i < p1; i++) {
            // Attributes come as (index, value) byte pairs.
            GameSettings.current.attributes[(buf[p] & 0xff)] = (byte) buf[p + 1];

            p += 2;
        }
        p1 = buf[(p++)] & 0xff;
        GameSettings.current.itemIds = new short[p1];

        for (int i = 0; i < p1; i++) {
            GameSettings.current.itemIds[i] = (short) (buf[(p++)] & 0xff);
        }
        p1 = buf[(p++)] & 0xff;
        GameSettings.current.entries = new short[p1];

        for (int i = 0; i < p1; i++) {
            GameSettings.current.entries[i] = (short) ((buf[(p++)] & 0xff) << 8);

            GameSettings.current.entries[i] = ((short) (GameSettings.current.entries[i] | buf[(p++)] & 0xff));
        }
        // Points are 10 bits: a full byte shifted up 2 plus the top two bits of the next byte,
        // whose low 3 bits hold the stage.
        GameSettings.current.points = ((short) ((buf[(p++)] & 0xff) << 2));

        GameSettings.current.points = ((short) (GameSettings.current.points | (buf[p] & 0xC0) >> 6));

        GameSettings.current.stage = ((byte) (buf[(p++)] & 0x7));

        // One byte holds energy in its low 7 bits and the active flag in its top bit.
        GameSettings.current.energy = ((byte) (buf[p] & 0x7f));
        GameSettings.current.active = ((buf[(p++)] & 0x80) != 0);
        GameSettings.status = ((byte) buf[p]);
    }
    // 加载关卡
    private final void loadLevel(boolean continueGame) {
        // 初始化
        loadProgress = 0;
        fireRequested = true;
        byte[] data = null;
        tileFlags = null;
        tileMap = null;
        int tileOffset = 0;
        int waveCount = 0;
        int p = 0;
        towers = new Sprite[10];
        enemies = new GameSettings[10];
        // 读取map数据
        DataInputStream dis = new DataInputStream(((Object) this).getClass().getResourceAsStream("m.dat"));
        try {
            // Each level entry in m.dat is a level byte, a 2-byte big-endian length, then that
            // many bytes; entries before the wanted level are skipped by their length.
            for (int i = 0; this.currentLevel != dis.readByte(); i++) {
                waveCount = dis.readByte() << 8;
                waveCount |= dis.readByte() & 0xff;
                dis.skipBytes(waveCount);
            }
            // 读到数据
            waveCount = dis.readByte() << 8;
            data = new byte[waveCount |= dis.readByte() & 0xff];
            dis.read(data, 0, waveCount);
            dis.close();
        } catch (IOException e) {
        }
        // 加载进度10
        loadProgress = 10;
        fireRequested = true;
        // 地图文件编号
        p++;
        int mapId = data[0] & 0xff;
        // 地图列 放大8倍
        p++;
        // Column and row counts are stored divided by 8, so a stored 5 means 40 tiles.
        int cols = ((data[1] & 0xff) << 3);
        // 地图行 放大8倍
        p++;
        int rows = ((data[2] & 0xff) << 3);
        // 是否有目标数据
        p++;
        boolean hasTargets = 0 != (data[3] & 0xff);
        // 读取游戏地图数据
        dis = new DataInputStream(((Object) this).getClass()
                .getResourceAsStream("/" + mapId + ".rts"));
        try {
            tileOffset = dis.readByte() & 0xff;
            dis.skipBytes(1);
            // The flag table is tileOffset entries longer than the count in the third byte; the
            // second header byte is ignored.
            tileFlags = new byte[tileOffset + (dis.readByte() & 0xff)];
            dis.read(tileFlags, 0, tileFlags.length);
        } catch (IOException e) {
        } finally {
            try {
                dis.close();
            } catch (IOException e) {
            }
        }
        // 读取地图网格的图块索引
        this.tileMap = new short[cols][rows];
        mapCols = cols;
        mapRows = rows;
        // Cells are stored row by row, but tileMap is indexed [column][row]. A cell is one byte,
        // or two when its top bit is set: 0x85 0x01 gives 0x05 | 0x100 = 0x105.
        for (col = 0; col != rows; col++) {
            for (row = 0; row != cols; row++) {
                this.tileMap[row][col] = (byte) (data[p] & 0x7f);
                if ((data[p] & 0x80) != 0)
                    this.tileMap[row][col] = ((short) (this.tileMap[row][col] | data[(++p)] << 8));

                ++p;
            }
        }
        // 加载进度20
        loadProgress = 20;
        fireRequested = true;
        // 如果关卡有游戏目标数据，读取
        if (hasTargets) {
            cursorTileX = data[(p++)];
            cursorTileY = data[(p++)];
            entityData = null;
            entityData = new byte[data[(p++)] & 0xff][0];
            for (int i = 0; i < entityData.length; i++) {
                entityData[i] = new byte[data[(p++)] & 0xff];
                System.arraycopy(data, p, entityData[i], 0, entityData[i].length);
                p += entityData[i].length;
            }

        }
        // 加载进度28
        loadProgress = 28;
        fireRequested = true;
        // 初始信用值
        baseScore = (short) (data[(p++)] & 0xff);
        // 极易模式*1.5
        if (GameSettings.difficulty == 0)
            baseScore = (short) (baseScore * 3 / 2);
        // 从头开始,加额外的信用值
        if (!continueGame)
            baseScore = (short) (baseScore + bonusCredits);
        setBaseScore(baseScore);
        // 初始超越值
        fadeLevel = data[(p++)];
        if (GameSettings.difficulty == 2)
            fadeLevel = (byte) (this.fadeLevel - 4);
        // 从头开始, 加超越值
        if (!continueGame)
            if ((this.fadeLevel = (byte) (this.fadeLevel + bonusHealth)) > 99)
                this.fadeLevel = 99;
        setVolume(fadeLevel);
        // Same byte: low 7 bits are the bonus level, the top bit unlocks it.
        bonusLevel = ((byte) (data[p] & 0x7f));
        bonusUnlocked = ((data[(p++)] & 0x80) != 0);
        setGameState(0);
        int terrain = 0;
        buildableTypes = null;
        // Each byte packs a tower type in its top 6 bits and a level in its low 2 bits, so 0x0D is
        // type 3, level 1.
        for (buildableTypes = new byte[data[(p++)] & 0xff], terrain = 0; terrain < buildableTypes.length; terrain++) {
            // 塔类型
            buildableTypes[terrain] = (byte) ((data[p] & 0xff) >> 2);
            // 等级
            Sprite.templates[buildableTypes[terrain]][0].level = ((byte) (data[(p++)] & 3));
        }
        // 加载进度34
        loadProgress = 34;
        fireRequested = true;
        byte[] oldArr = buildableTypes;
        // Second and third groups are appended to the first; terrain is deliberately not reset, so
        // each loop fills only the newly added slots.
        for (buildableTypes = null, buildableTypes = new byte[oldArr.length + (data[(p++)] & 0xff)], System
                .arraycopy(oldArr, 0, buildableTypes, 0, oldArr.length); terrain < buildableTypes.length; terrain++) {
            buildableTypes[terrain] = ((byte) ((data[p] & 0xff) >> 2));

            Sprite.templates[buildableTypes[terrain]][0].level = ((byte) (data[(p++)] & 3));
        }
        oldArr = buildableTypes;
        for (buildableTypes = null, buildableTypes = new byte[oldArr.length + (data[(p++)] & 0xff)], System
                .arraycopy(oldArr, 0, buildableTypes, 0, oldArr.length); terrain < buildableTypes.length; terrain++) {
            buildableTypes[terrain] = ((byte) ((data[p] & 0xff) >> 2));

            Sprite.templates[buildableTypes[terrain]][0].level = ((byte) (data[(p++)] & 3));
        }
        // 加载进度42
        loadProgress = 42;
        fireRequested = true;
        this.actionData = null;
        for (this.actionData = new byte[data[(p++)] & 0xff], terrain = 0; terrain < this.actionData.length; terrain++) {
            this.actionData[terrain] = ((byte) (data[(p++)]));
        }
        this.cursorIndex2 = ((byte) data[(p++)]);
        if (!continueGame) {
            // Starting units are placed only on a fresh start; positions are stored in tiles and
            // multiplied by 16 for pixels.
            enemies2 = new Sprite[data[(p++)] & 0xff];

            for (int j = 0; j < enemies2.length; j++) {
                int type = data[(p++)] & 0xff;
                // 类型 x y
                enterLevel(new Sprite(type, (data[(p++)] & 0xff) << 4, (data[(p++)] & 0xff) << 4, data[(p++)] & 0xff,
                        0), Sprite.templates[type][0].targetMode == 3);
            }
        }
        // 加载进度50
        loadProgress = 50;
        fireRequested = true;
        // 图块偏移
        mapOffset = tileOffset;
        // 地图光标初始位置
        setCamera(cursorTileX << 4, cursorTileY << 4);
        // 统计类型为14的目标个数
        coinCount = 0;
        for (spawnWave = 0; spawnWave < entityData.length; spawnWave++) {
            if (entityData[spawnWave][0] == 14) {
                coinCount++;
            }
        }
        cooldown = 0;
        // spawnWave was borrowed as the counting loop index, so it is reset before use as the wave
        // position.
        spawnWave = 0;
        hasEntities = (entityData != null && spawnWave < entityData.length);
        cleanRun = false;
        bestScore = 0;
        soundEnabled = true;
        score = 0;
        achievedMask = 0;
        // 读取图片
        try {
            // Images are loaded once and kept for later levels.
            if (tileImage == null)
                tileImage = Image.createImage("/" + mapId + "t.png");

            if (overlayImage == null)
                overlayImage = Image.createImage("/v.png");

        } catch (IOException e) {
        }

        updateCamera();
        buildTileCache();
        offsetX = (cameraX % viewWidth);
        offsetY = (cameraY % viewHeight);
    }

    // 设置地图光标
    private static final void setCamera(int x, int y) {
        // Clamps the cursor to at least two tiles inside the right and bottom edges; with mapCols
        // 40 the largest x is 38 << 4 = 608. Only the upper bound is clamped.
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
        if (gameState == 3 || menuMode == 12) {
            pendingAction = 0;
            carouselPhase = 1;
        } else {
            carouselPhase = (byte) -1;
            // Forward turning on the wheel counts pendingAction down from 12 / divisor to a
            // multiple of that step; divisor must be nonzero.
            pendingAction = ((byte) (12 / divisor));
        }
    }

    // 后退
    private static final void startMoveBackward() {
        if (gameState == 3 || menuMode == 12) {
            pendingAction = 0;
            carouselPhase = -1;
        } else {
            pendingAction = 0;
            carouselPhase = 1;
            // Backward on the wheel moves the selection at once: with divisor 4, index 0 becomes
            // 3.
            selectedIndex = (byte) ((selectedIndex + (divisor - 1)) % divisor);
        }
    }

    private static final void advanceMove() { // 移动转盘
        if (gameState == 3) {
            // In state 3 a slot change takes 8 ticks and the ring has 6 slots.
            if ((++pendingAction & 0x7) == 0) { // 每加到8就换一格
                pendingAction = -1;
                if (carouselPhase < 0) {
                    selectedIndex = (byte) ((selectedIndex + 1) % 6);
                    
                } else {
                    selectedIndex = (byte) ((selectedIndex + 5) % 6);
                }
            }
        } else if (menuMode == 12) {
            // In build menu mode a step of 2 takes 4 ticks per slot, wrapping over buildableTypes.
            if (((pendingAction += 2) & 0x7) == 0) {
                pendingAction = -1;
                if (carouselPhase < 0) {
                    selectedIndex = (byte) ((selectedIndex + 1) % buildableTypes.length);
                } else {
                    selectedIndex = (byte) ((selectedIndex + buildableTypes.length - 1) % buildableTypes.length);
                }
            }
        } else if ((pendingAction += carouselPhase) % (12 / divisor) == 0) {
            pendingAction = -1;
            if (carouselPhase < 0) {
                selectedIndex = (byte) ((selectedIndex + 1) % divisor);
            }
        }
        // Adding 12 keeps the angle non-negative before the modulo: angle 0 with phase -1 gives
        // 11.
        angle = ((byte) ((angle += carouselPhase + 12) % 12));
    }

    private static final void setCursor(int cursor) {
        pendingAction = -1;
        selectedIndex = (byte) cursor;
        if ((gameState == 2 && menuMode != 12) || gameState == 5) {
            // Lines the wheel up with the chosen slot: divisor 4 and cursor 1 give angle 9.
            angle = ((byte) ((divisor - cursor) * (12 / divisor)));
        }
    }
}
