/*
 * Three tests run in name order on the shipped data after one boot. They drive GameScreen partly
 * through keys and partly by writing its private statics and calling its methods through Emu's
 * reflection helpers. The first types names and codes on the profile keyboard, the second plays a
 * level up to its first save and loads that record back, and the third calls the loaders for every
 * monster, language and level 0 to 12. All three share one emulator, the record stores and
 * GameScreen's statics, so each test starts from what the one before it left.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Rules on the shipped data: name keyboard and codes, the save record, the loaders. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameRulesTest extends Emu {

    /**
     * Each key call holds fire until the named change is seen. The first press therefore only
     * chooses the language, and the second only answers the music question with its default
     * cursor. The title, state 3, must then be reached before any test runs.
     */
    @BeforeClass public static void boot() throws Exception {
        start();
        key(FIRE, () -> menu() == 1); // language 0
        key(FIRE, () -> gs() != 9);   // no music
        waitFor(() -> gs() == 3);
    }

    /** Fire on a keyboard cell. */
    static void cell(int c) throws Exception {
        set("cursorIndex", c);
        fire();
    }

    static void keys(String s) throws Exception {
        // A character's cell is its position in KEYBOARD_CHARS minus one, so the string's
        // character at position 1 types cell 0.
        for (char c : s.toCharArray()) cell(((String) get("KEYBOARD_CHARS")).indexOf(c) - 1);
    }

    /** A name on the 4th profile slot: a code, never stored. */
    static void code(String s) throws Exception {
        set("listCursor", 3);
        // Slot 3 is the fourth list entry, fire opens the keyboard on it, and cell 60 confirms.
        // Afterwards the list must show again and record 4 must still be one byte long, which is
        // how a code is told from a stored name.
        fire();
        keys(s);
        cell(60);
        assertEquals(1, menu());
        assertEquals("not stored", 1, rec("VDBTProfil", 4).length);
    }

    /** Waits for the level's story; gold, castle maximum, castle. */
    static int[] story() throws Exception {
        waitFor(() -> gs() == 1);
        return new int[] {GameScreen.gold, i("maxCastleLevel"), GameScreen.castleLevel};
    }

    @Test public void a_nameKeyboardAndCodes() throws Exception {
        fire(); // new game
        waitFor(() -> gs() == 5 && menu() == 1);
        fire();
        cell(60);
        assertEquals("empty name refused", 2, menu());
        assertEquals(1, rec("VDBTProfil", 1).length);
        // Eleven letters are typed but the buffer holds ten, so the eleventh press is dropped.
        keys("ABCDEFGHIJK");
        assertEquals("at most 10 letters", 10, ((byte[]) get("dataBuffer")).length);
        cell(61);
        waitFor(() -> gs() == 3);
        assertEquals("cancelled", 1, rec("VDBTProfil", 1).length);

        fire();
        waitFor(() -> menu() == 1);
        fire();
        keys("Bo");
        cell(60);
        assertArrayEquals(new byte[] {2, 2, 44, 1}, java.util.Arrays.copyOf(rec("VDBTProfil", 1), 4));
        fire(); // difficulty
        back();
        pick(1); // profiles
        fire();
        code("CALL");
        assertEquals(1, i("allLevelsOpen"));
        code("CMONEY");
        code("CLIVE");
        assertTrue(i("bonusCredits") == 100 && i("bonusHealth") == 5 && i("cheatEnabled") == 1);
        code("CCLEAN");
        assertEquals(0, i("allLevelsOpen") + i("bonusCredits") + i("bonusHealth") + i("cheatEnabled"));
        code("CMONEY");
        code("CLIVE");
        set("listCursor", 3);
        fire();
        keys("ZorboRules");
        cell(60);
        int[] cheat = story();
        assertEquals("ZorboRules plays level 12", 12, i("currentLevel"));
        set("gameState", 4); // as the in-game restart does: reset (drops the codes), new game
        // Unlike the level screen's start, this path calls resetGame before newGame, so the code
        // bonuses are gone and story() reads plain values for the same level 12.
        Emu.call("resetGame");
        Emu.call("newGame", current());
        int[] plain = story();
        // Both values must exceed the plain run by exactly the code amounts: plain gold of 200
        // requires 300 here, and a plain maximum of 10 requires 15.
        assertEquals("CMONEY: +100 gold", plain[0] + 100, cheat[0]);
        assertEquals("CLIVE: +5 castle", plain[1] + 5, cheat[1]);
        assertEquals(cheat[1], cheat[2]);
    }

    @Test public void b_saveRecordRoundTrip() throws Exception {
        set("gameState", 4);
        Emu.call("resetGame");
        set("saveSlot", 0);
        set("saveData", new byte[][] {{1}, new byte[24], {1}});
        set("currentLevel", 2);
        Emu.call("newGame", current());
        story();
        // w is the position of the first script entry with opcode 14; it is written into the index
        // field together with the other values below.
        byte[][] script = (byte[][]) get("scriptData");
        int w = 0;
        while (script[w][0] != 14) w++;
        Object[][] state = {{"index", w}, {"waveNumber", 3}, {"repairCount", 2}, {"waveDelay", 123}, {"costPercent", 70},
            {"cheatEnabled", true}, {"allLevelsOpen", true}, {"timeBonus", 1234}, {"castleUntouched", false}, {"upgradeMask", 5},
            {"builtTypesMask", 3}, {"cleanRun", false}, {"thriftyWaves", 7}};
        for (Object[] s : state) set((String) s[0], s[1]);
        GameScreen.setGold(345);
        GameScreen.setCastleLevel(7);
        Enemy.lootBonus = 3;
        Enemy.critBonus = 80;
        Tower t = new Tower(0, 32, 48, -1, 1);
        Emu.call("addActor", t, false);
        t.upgradeSlots[0] = 2;
        t.effects = new short[] {0x108, 0x209};
        Tower[] b = (Tower[]) get("blockers");
        b[1].setActive(true);
        Emu.call("removeActor", b[0], true);
        // The store is deleted first so that record 1 appearing proves a new save. The wait
        // presses fire whenever the story shows (state 1) so the script can move on.
        Emu.call("deleteStore", "TDSave0");
        waitFor(() -> { // story over: the script saves at the wave start
            if (gs() == 1) fire();
            return rec("TDSave0", 1) != null;
        });
        // The loop is stopped so it cannot run the level while its fields are reset and loaded by
        // hand.
        stopGame();

        Emu.call("resetGame");
        // Booleans are flipped and numbers zeroed, so every value checked below can only have come
        // back from the record.
        for (Object[] s : state) set((String) s[0], s[1] instanceof Boolean ? !(Boolean) s[1] : 0);
        Enemy.lootBonus = 0;
        Enemy.critBonus = 50;
        set("currentLevel", 0);
        Emu.call("loadGame", current());
        assertEquals(2, i("currentLevel"));
        for (Object[] s : state)
            assertEquals((String) s[0], s[1] instanceof Boolean ? (Boolean) s[1] ? 1 : 0 : s[1], i((String) s[0]));
        assertEquals(345, GameScreen.gold);
        assertEquals(7, GameScreen.castleLevel);
        assertEquals(3, Enemy.lootBonus);
        assertEquals(2, Enemy.critChanceBonus);
        Tower u = null;
        for (Tower x : (Tower[]) get("towers")) if (x != null) u = x;
        assertTrue(u.type == 0 && u.posX == 32 && u.posY == 64 && u.level == 1);
        assertArrayEquals(t.upgradeSlots, u.upgradeSlots);
        assertArrayEquals(t.effects, u.effects);
        Tower[] c = (Tower[]) get("blockers");
        assertEquals(1, c.length);
        assertTrue(c[0].type == b[1].type && c[0].posX == b[1].posX && c[0].posY == b[1].posY && c[0].group == b[1].group && c[0].active);
    }

    @Test public void c_loadersOnShippedData() throws Exception {
        stopGame();
        // upgradeTable holds five values per upgrade, so a table of 35 values gives upgrades = 7.
        int monsters = count("TAMonster"), upgrades = Tower.upgradeTable.length / 5;
        assertTrue(Tower.levels.length >= 9 && upgrades >= 7 && TileType.types.length >= 6 && Walker.frames.length >= 24);
        for (int k = 0; k < monsters; k++) {
            Emu.call("loadMonster", k);
            assertTrue("monster " + k, Enemy.template.maxHealth > 0 && Enemy.template.speed <= 5);
        }
        for (int l = 0; l < 5; l++) {
            set("language", l);
            GameScreen.saveStory();
            GameScreen.loadTexts();
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/story" + l + ".dat"));
            assertEquals(in.readUnsignedShort(), count("TTD_STORY"));
            byte[] st = new byte[getClass().getResourceAsStream("/st" + l + ".dat").available()];
            new DataInputStream(getClass().getResourceAsStream("/st" + l + ".dat")).readFully(st);
            int p = 0;
            // st is a run of strings, each led by one length byte; a first byte of 4 moves p from
            // 0 to 5. After skipping 185 strings, p sits on the last length byte, and that 186th
            // string must end exactly at the file's end and match upgradeDescriptions[6].
            for (int n = 0; n < 185; n++) p += 1 + (st[p] & 255);
            assertEquals("st" + l + ": 186 strings", st.length, p + 1 + (st[p] & 255));
            assertArrayEquals("last string read last", java.util.Arrays.copyOfRange(st, p + 1, st.length), Tower.upgradeDescriptions[6]);
        }
        for (int id = 0; id <= 12; id++) {
            set("currentLevel", id);
            Emu.call("resetGame");
            Emu.call("loadLevel", false);
            String lv = "level " + id;
            byte[][] s = (byte[][]) get("scriptData");
            assertEquals(lv + " ends", 32, s[s.length - 1][0]);
            assertTrue(lv + " waves", i("waveTotal") > 0);
            assertTrue(lv + " castle", GameScreen.castleLevel > 0);
            for (byte t : (byte[]) get("buildableTypes")) assertTrue(lv + " type", t < 9);
            for (byte u : (byte[]) get("levelUpgrades")) assertTrue(lv + " upgrade", u < upgrades);
            for (Tower b : (Tower[]) get("blockers")) assertEquals(lv + " blocker", 3, b.category);
            assertNotNull(lv + " music", getClass().getResourceAsStream("/" + i("levelTrack") + ".mid"));
            int x = i("spawnX"), y = i("spawnY");
            for (byte[] e : s) {
                // Opcode 3 names a story record by a big-endian id in bytes 1 and 2. Record ids
                // start at 1, so id 0 is record 1, which must not be empty.
                if (e[0] == 3) assertTrue(lv + " story", rec("TTD_STORY", (e[1] << 8 | e[2] & 255) + 1).length > 0);
                // Only opcode 33 is checked here: the low four bits of its byte 1 must equal some
                // blocker's group. Every other entry passes from the start.
                boolean group = e[0] != 33;
                for (Tower b : (Tower[]) get("blockers")) group |= b.group == (e[1] & 15);
                assertTrue(lv + " blocker group", group);
                if (e[0] == 34) {
                    x = e[1];
                    y = e[2];
                }
                if (e[0] == 14) {
                    // Opcode 14 takes the monster id little-endian from bytes 4 and 5, so bytes 2
                    // and 0 give 2. The id must be below the monster count and byte 6 must be
                    // positive. loadAssets must then build a path from the spawn point that opcode
                    // 34 entries last set.
                    assertTrue(lv + " monster", (e[4] & 255 | e[5] << 8) < monsters && e[6] > 0);
                    Enemy.loadAssets(x, y, e[2], e[3]);
                    assertNotNull(lv + " path", Emu.f(Enemy.class, "path").get(null));
                }
            }
        }
    }
}
