/*
 * Exercises the game's core rules directly: enemy pathing to the castle, damage with resistance,
 * crits and dodges, status effects, chained and splash shots, tower upgrades and selling, and the
 * option, profile and highscore records. The emulator is started once and the game loop stopped,
 * so each test drives updates by hand. All random rolls come back as 50, which makes every chance
 * check a fixed comparison against 50. The tests share static game state, so each one sets the
 * fields it relies on before acting.
 */
import static org.junit.Assert.*;

import java.util.Random;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs, on small hand-made data, with the game loop stopped and dice fixed. */
public class RulesTest {

    @BeforeClass public static void boot() throws Exception {
        Emu.start();
        Emu.stopGame();
        // Every chance below is judged against this 50: a 60 % chance succeeds and a 40 % one
        // fails.
        Emu.set("random", new Random() { public int nextInt() { return 50; } }); // randomInt(100) == 50
        Enemy.difficulty = 1;
    }

    /** r road (0x80), . grass, x road under an overlay without 0x80 (blocked). */
    static void map(String... rows) throws Exception {
        // The grid is indexed [x][y], so the first dimension is the row width and each string is
        // one row.
        short[][] m = new short[rows[0].length()][rows.length];
        for (int y = 0; y < rows.length; y++)
            for (int x = 0; x < m.length; x++) {
                char c = rows[y].charAt(x);
                m[x][y] = (short) (c == '.' ? 0 : c == 'x' ? 0x101 : 1);
            }
        Emu.set("tileFlags", new byte[] {0, (byte) 0x80, 0x20});
        Emu.set("mapOffset", 2);
        Emu.set("tileMap", m);
        Emu.set("mapRows", rows.length);
        GameScreen.mapCols = m.length;
    }

    /**
     * The template is filled before the enemy is built, and the tests read its health, so the new
     * enemy takes its stats from the template. The enemy table is replaced with a fresh ten-slot
     * array on each call, dropping enemies from earlier steps.
     */
    static Enemy foe(int hp, int dodge, int resist0, int speed, short... resists) {
        Enemy t = Enemy.template = new Enemy();
        t.maxHealth = (short) hp;
        t.dodgeChance = (byte) dodge;
        t.resistances[0] = (byte) resist0;
        t.speed = (byte) speed;
        t.effectResists = resists;
        GameScreen.enemies = new Enemy[10];
        return GameScreen.enemies[0] = new Enemy(0, 0);
    }

    /** A shot that lands at once: damage on stat 0, accuracy, crit %, effects (id << 8 | chance). */
    static void hit(int dmg, int accuracy, int crit, short... fx) {
        new Walker((byte) 0, 8, 0, (byte) -1, (byte) 0, new short[] {(short) dmg, 0, 0, 0, 0, 0}, fx, (byte) 0, (byte) 0, (byte) accuracy, (byte) crit);
    }

    /**
     * Health is read by reflection, since the tests only go through the emulator's field access.
     */
    static int hp(Enemy e) throws Exception { return Emu.f(Enemy.class, "health").getShort(e); }

    @Test public void pathGoesAroundBlockedTilesToTheCastle() throws Exception {
        // Tile 2,1 is blocked, so the left way round (8 steps: 1,0 0,0 0,1 0,2 1,2 2,2 3,2 4,2)
        // beats the right way (10 steps via 7,0 and 7,2).
        map("rrrrrrrr",  // enemy starts at 2,0; castle at 4,2
            "r.x....r",
            "rrrrrrrr");
        Enemy.template = new Enemy();
        Enemy.castleDamage = 2;
        Enemy.loadAssets(2, 0, 4, 2);
        Enemy e = foe(40, 0, 0, 4);
        // 32 pixels is tile 2, since tiles are 16 pixels wide.
        e.posX = 32;
        GameScreen.setCastleLevel(10);
        GameScreen.castleUntouched = true;
        Emu.set("enemiesToSpawn", 0);
        String walked = "";
        // The 500-update cap stops the loop if the enemy never arrives. A tile is logged only when
        // the enemy sits exactly on its corner, and only once in a row.
        for (int n = 0; n < 500 && GameScreen.enemies[0] != null; n++) {
            e.update();
            String t = (e.posX >> 4) + "," + (e.posY >> 4) + " ";
            if ((e.posX & 15) == 0 && (e.posY & 15) == 0 && !walked.endsWith(t)) walked += t;
        }
        assertEquals("shortest road, not through the rock", "1,0 0,0 0,1 0,2 1,2 2,2 3,2 4,2 ", walked);
        assertNull("the enemy left the map at the castle", GameScreen.enemies[0]);
        // Castle level 10 minus castleDamage 2.
        assertEquals("castle loses castleDamage", 8, GameScreen.castleLevel);
        assertFalse("castle-never-hit badge lost", GameScreen.castleUntouched);

        // Grass at 3,2 and 5,2, with grass above at 4,1, leaves the castle tile with no road
        // neighbour.
        map("rrrrrrrr",
            "r.x....r",
            "rrr.r.rr");
        Enemy.loadAssets(2, 0, 4, 2);
        assertNull("no path to an unreachable castle", Emu.f(Enemy.class, "path").get(null));
    }

    @Test public void hitsOnAnEnemy() throws Exception {
        Enemy.critBonus = 50;
        Enemy.critChanceBonus = 0;
        Enemy.lootBonus = 1;
        Enemy e = foe(100, 0, 25, 0);
        hit(20, 0, 0);
        // 25 % of 20 is 5, so 15 is taken from 100.
        assertEquals("20 against 25 % resistance", 85, hp(e));
        hit(20, 0, 60);
        // 60 > 50 crits: 20 * 1.5 = 30, less 25 % is 22.5, truncated to 22, so 85 - 22 = 63.
        assertEquals("crit 60 % beats the roll: +50 %", 63, hp(e));
        Enemy.critChanceBonus = 11;
        hit(20, 0, 40);
        // 40 + 11 = 51 beats the roll of 50, so the same 22 is dealt: 63 - 22 = 41.
        assertEquals("shop crit chance adds to the tower's", 41, hp(e));

        e = foe(100, 80, 0, 0);
        hit(20, 10, 0);
        assertEquals("dodge: dodgeChance 80 - accuracy 10 > roll", 100, hp(e));
        hit(20, 40, 0);
        assertEquals("no dodge: 80 - 40 < roll", 80, hp(e));

        e = foe(10, 0, 0, 0);
        e.goldReward = 7;
        GameScreen.setGold(100);
        hit(20, 0, 0);
        assertNull("killed enemy removed", GameScreen.enemies[0]);
        // 100 gold + goldReward 7 + lootBonus 1.
        assertEquals("kill pays score + loot bonus", 108, GameScreen.gold);
    }

    @Test public void effectsOnAnEnemy() throws Exception {
        TileType fx = new TileType();
        fx.overlayPriority = 1;        // shown, timers run
        fx.duration = 3;       // lasts 3 ticks
        fx.speedModifier = -2;        // speed 4 -> 2
        fx.statModifiers = new short[] {0x0085}; // resistance 0 -5
        fx.damageOverTime = 4;       // 4 damage every 8 ticks
        fx.sureHit = true;   // cannot dodge
        TileType.types = new TileType[] {new TileType(), fx};
        // Gives update a path array to read while the enemy stands at 0,0.
        Emu.set(Enemy.class, null, "path", new byte[99]);

        Enemy e = foe(100, 80, 25, 4);
        // 0x13C is effect id 1 (0x13C >> 8) with chance 0x3C = 60, which beats 50. Dodge 80 minus
        // accuracy 80 leaves 0, and the damage uses the resistance of 25 from before the effect:
        // 20 - 5 = 15.
        hit(20, 80, 0, (short) 0x13C); // effect 1 at 60 % > roll
        assertEquals(85, hp(e));
        assertEquals("slowed", 2, e.speed);
        assertEquals("resistance lowered", 20, e.resistances[0]);
        hit(20, 0, 0);
        // Dodge 80 with accuracy 0 would win, but sureHit stops it; resistance 20 takes 4 of 20,
        // so 85 - 16 = 69.
        assertEquals("affected enemy cannot dodge; lowered resistance counts", 69, hp(e));
        e.update();
        assertEquals("damage over time", 65, hp(e));
        e.update();
        e.update();
        // After the third update the three-tick duration is spent and the speed and resistance
        // changes are undone.
        assertNull("effect ran out", e.effects);
        assertEquals(4, e.speed);
        assertEquals(25, e.resistances[0]);

        e = foe(100, 0, 0, 4, (short) 0x13C); // resists effect 1 at 60 %
        hit(0, 0, 0, (short) 0x13C);
        // The enemy's resist roll of 60 beats 50, so the slow never lands.
        assertEquals("effect resisted", 4, e.speed);
    }

    @Test public void projectilesChainAndSplash() throws Exception {
        Walker.frames = new int[24][1][0];
        Walker.projectileAnimBase = 0;
        Enemy.critChanceBonus = 0;
        // a and b are one tile apart; c is ten tiles away, beyond both the hop and the splash
        // reach.
        Enemy a = foe(100, 0, 0, 0), b = GameScreen.enemies[1] = new Enemy(16, 0), c = GameScreen.enemies[2] = new Enemy(160, 0);
        short[] dmg = {10, 0, 0, 0, 0, 0};
        Emu.set("effects", null);
        // The two shots differ only in the ninth argument: 1 gives a hop to another enemy, 0 gives
        // splash damage around the target.
        new Walker((byte) 0, 8, 0, (byte) 0, (byte) 0, dmg, null, (byte) 2, (byte) 1, (byte) 0, (byte) 0).update();
        assertEquals(90, hp(a));
        Walker[] fx = (Walker[]) Emu.get("effects");
        // The hop is queued as the last walker in the effects list and only strikes when updated.
        fx[fx.length - 1].update(); // the hop to the nearest other enemy
        assertEquals("chained", 90, hp(b));
        assertEquals(100, hp(c));
        new Walker((byte) 0, 8, 0, (byte) 0, (byte) 0, dmg, null, (byte) 2, (byte) 0, (byte) 0, (byte) 0).update();
        assertEquals(80, hp(a));
        assertEquals("splash", 80, hp(b));
        assertEquals("out of splash range", 100, hp(c));
    }

    @Test public void towerUpgradeSlotsAndSellPrice() throws Exception {
        Tower[] lv = new Tower[3];
        for (int l = 0; l < 3; l++) {
            Tower t = lv[l] = new Tower(0);
            // Level l costs 10 + 10 l, cools down 10 - l and deals 5 + 5 l on stat 0, with l + 1
            // upgrade slots.
            t.price = (byte) (10 + 10 * l);
            t.cooldown = (byte) (10 - l);
            t.ranges = 0x20;
            t.upgradeSlots = new byte[l + 1];
            t.damages = new short[] {(short) (5 + 5 * l), 0, 0, 0, 0, 0};
            t.hitEffects = new short[0];
        }
        lv[0].maxLevel = 1;
        lv[0].hitEffects = null;
        lv[1].hitEffects = new short[] {0x0405};
        lv[1].ranges = 0x30;
        lv[0].areaEffects = new short[] {0x0305};
        Tower.levels = new Tower[][] {lv};
        Tower.upgradeNames = new byte[2][0];
        Tower.upgradeTable = new short[10][];
        // upgrade 0: range +2, cooldown -3, crit +30; price 6, accuracy +10, targets +1; stat 0 +7
        Tower.upgradeTable[0] = new short[] {2 << 10 | 3 << 6 | 30, 6, 10, 1};
        Tower.upgradeTable[2] = new short[] {7};
        Tower.upgradeTable[4] = new short[] {0x0302}; // area effect 3 +2
        Tower.upgradeTable[5] = new short[] {0, 9, 0, 0};
        Tower.upgradeTable[6] = new short[] {5}; // upgrade 1 only for type 5
        GameScreen.costPercent = 100;
        GameScreen.upgradeMask = 0;

        Tower t = new Tower(0, 32, 32, -1, 0);
        t.assignSlot(0, 0);
        // Range +2 adds 0x20 to 0x20, cooldown 10 - 3 = 7, targets 1 + 1 = 2 and damage 5 + 7 =
        // 12.
        assertEquals(0x40, t.ranges);
        assertEquals(7, t.cooldown);
        assertEquals(30, t.critChance);
        assertEquals(10, t.accuracy);
        assertEquals(2, t.targetLimit);
        assertEquals(12, t.damages[0]);
        assertEquals("upgrade bought (badge 3)", 1, GameScreen.upgradeMask);
        // A second recalculation must not add the slot's area effect again: 0x0305 + 2 stays
        // 0x0307.
        t.recalcStats();
        assertEquals("slot area effect added once", 0x0307, t.areaEffects[0]);
        assertEquals("template area effect untouched", 0x0305, lv[0].areaEffects[0]);
        assertEquals("built at level 1: level 1 range", 0x30, new Tower(0, 64, 32, -1, 1).ranges);
        assertEquals("(price 10 + slot 6) * 80 %", 12, t.getSellPrice());
        // Upgrade 0 has no type row, so any type is accepted; upgrade 1 is limited to type 5.
        assertTrue(Tower.acceptsType(0, 0) && !Tower.acceptsType(0, 1) && Tower.acceptsType(5, 1));

        t.upgrade();
        assertEquals(1, t.level);
        // Slots store the pick plus one, with 0 meaning empty.
        assertArrayEquals("pick kept, one more slot", new byte[] {1, 0}, t.upgradeSlots);
        // Level 1 cooldown 9 - 3 = 6 and damage 10 + 7 = 17.
        assertEquals("level 1 stats + upgrade", 6, t.cooldown);
        assertEquals(17, t.damages[0]);
        t.assignSlot(1, 1);
        t.assignSlot(0, 2); // no such slot
        assertArrayEquals(new byte[] {1, 2}, t.upgradeSlots);
        GameScreen.costPercent = 60;
        // Dropping costPercent from 100 to 60 lowers the refund from 80 % to 40 %; 35 * 40 % = 14.
        assertEquals("(20 + 6 + 9) * 40 %", 14, t.getSellPrice());
        t.upgrade();
        assertEquals("maxLevel 1 stops upgrades", 1, t.level);

        assertTrue(t.downgrade());
        assertArrayEquals("extra pick dropped", new byte[] {1}, t.upgradeSlots);
        assertEquals(7, t.cooldown);
        assertNull("level 0 has no hitEffects: none kept from level 1", t.hitEffects);
        assertFalse(t.downgrade());
    }

    @Test public void optionsAndProfileRecords() throws Exception {
        Emu.set("saveSlot", 2);
        Emu.set("volume", 165);
        Emu.set("language", 4);
        Emu.call("saveOptions");
        // The options record holds save slot, volume and language as single bytes, in that order.
        assertArrayEquals(new byte[] {2, (byte) 165, 4}, Emu.rec("VDBTOptions", 1));
        Emu.set("saveSlot", 0);
        Emu.set("volume", 0);
        Emu.set("language", 0);
        Emu.call("loadOptions");
        assertEquals(2, Emu.i("saveSlot"));
        assertEquals(165, Emu.i("volume"));
        assertEquals(4, Emu.i("language"));
        RecordStore rs = RecordStore.openRecordStore("VDBTOptions", false);
        rs.setRecord(1, new byte[] {1, 2}, 0, 2);
        rs.closeRecordStore();
        Emu.call("loadOptions");
        // A two-byte record is too short for the three values.
        assertEquals("a broken record means first start", -1, Emu.i("language"));

        Emu.set("scriptData", new byte[4][]);
        // Loading an empty slot creates its profile record, which gives four records.
        for (int s = 0; s < 4; s++) Emu.call("loadSaveSlot", s);
        assertEquals("four empty profiles", 4, Emu.count("VDBTProfil"));
        byte[][] p = {{1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, new byte[24], {2}};
        p[1][0] = p[1][2] = 1;
        p[1][1] = 5;
        Emu.set("saveData", p);
        Emu.call("storeSaveSlot", 2);
        Emu.set("saveData", null);
        Enemy.difficulty = 0;
        Emu.call("restoreSaveSlot", 2);
        byte[][] q = (byte[][]) Emu.get("saveData");
        assertArrayEquals(p[0], q[0]);
        assertArrayEquals(p[1], q[1]);
        // Restoring sets the difficulty from the first byte of the third save block.
        assertEquals(2, Enemy.difficulty);
        Emu.call("loadSaveSlot", 2);
        Emu.call("loadSaveSlot", 1);
        byte[][] names = (byte[][]) Emu.get("scriptData");
        assertArrayEquals(p[0], names[2]);
        assertEquals(0, names[1].length);
        Enemy.difficulty = 1;
    }

    @Test public void highscoreInsert() throws Exception {
        Emu.call("createHighscoreStore");
        Emu.call("createHighscoreStore");
        // The second call adds nothing: 12 levels of 6 entries.
        assertEquals("6 per level, made once", 72, Emu.count("VDBTHighscore"));
        Emu.set("towers", new Tower[0]);
        GameScreen.castleLevel = 0;
        Emu.set("timeBonus", 0);
        Emu.set("waveTotal", 1);
        Emu.set("currentLevel", 1);
        int[] scores = {300, 100, 200, 200, 50, 400, 150, 10};
        for (int n = 0; n < scores.length; n++) {
            Emu.set("saveData", new byte[][] {{(byte) (n + 1)}, new byte[24], {1}});
            GameScreen.setGold(scores[n]);
            // With no towers, castle level 0 and no time bonus, the stored score equals the gold
            // set above.
            Emu.call("recordScore", 1, false);
        }
        int[] names = {6, 1, 3, 4, 7, 2};
        for (int r = 0; r < 6; r++) {
            // Level 1 uses records 7 to 12. The sorted scores are 400, 300, 200, 200, 150, 100,
            // with the earlier 200 ranked above the later one; 50 and 10 drop out.
            byte[] h = Emu.rec("VDBTHighscore", 7 + r);
            assertEquals("rank " + r, names[r], h[1]);
            assertEquals(scores[names[r] - 1], (h[2] & 255) << 8 | h[3] & 255);
            assertEquals("other level untouched", 1, Emu.rec("VDBTHighscore", 1 + r).length);
        }
        Emu.call("loadHighscores");
        byte[][] table = (byte[][]) Emu.get("highscoreTable");
        assertArrayEquals(new byte[] {6}, table[0]);
        // 400 is stored big-endian as 1 and 144 (256 + 144).
        assertArrayEquals(new byte[] {1, (byte) 144}, table[1]);
    }
}
