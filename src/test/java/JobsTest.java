/*
 * Plays each job through the canvas keys on the shipped data, restarting the MIDlet in the same
 * JVM between tests. Record stores and GameScreen's statics outlive a restart, so later tests
 * reuse the options, profile 0, saves and highscores that earlier ones leave. The helpers nest:
 * title() reaches the title, levelMap() opens profile 0 and walks to a level, play() starts the
 * level fresh past its story, and moveTo() and build() steer the map cursor. The name order
 * matters, since t01 expects no options record yet.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Arrays;
import javax.microedition.media.Player;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test per job of JOBS.md, played on the shipped data through the keys of the canvas. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends Emu {

    /** Closes DOTC and starts it again (statics as in a fresh VM), through the splash to the title. */
    static void title() throws Exception {
        set("startupDone", false);
        set("allLevelsOpen", false);
        start();
        waitFor(() -> {
            // State 9 is the music question, answered with fire whenever it shows. The wait ends
            // only on the title with slideCounter at -1.
            if (gs() == 9) fire(); // music question; the splash runs out by itself
            return gs() == 3 && i("slideCounter") == -1;
        });
    }

    /** Moves the name keyboard's cursor to a cell (0..58 letters, 59 delete, 60 OK, 61 cancel). */
    static void go(int cell) throws Exception {
        // Rows are 14 cells wide. The cursor first moves UP or DOWN until its row (index / 14)
        // matches the target's row, then moves sideways. From cell 3 to cell 60 the rows are 0 and
        // 4, so it goes DOWN to row 4 and then RIGHT or LEFT.
        for (int n = 0; n < 40 && i("cursorIndex") != cell; n++) {
            int c = i("cursorIndex");
            arrow(c / 14 < cell / 14 ? DOWN : c / 14 > cell / 14 ? UP : c < cell ? RIGHT : LEFT, "cursorIndex");
        }
        assertEquals(cell, i("cursorIndex"));
    }

    static void type(String s) throws Exception {
        for (char c : s.toCharArray()) {
            go(((String) get("KEYBOARD_CHARS")).indexOf(c) - 1);
            fire();
        }
    }

    /** A name typed on the 4th profile slot (a code); back on slot 0 of the list. */
    static void code(String s) throws Exception {
        while (i("listCursor") != 3) arrow(UP, "listCursor");
        // The name is typed on slot 3 and confirmed on cell 60. The list is then stepped back to
        // slot 0 so the caller's next fire opens the player's profile.
        fire();
        type(s);
        go(60);
        fire();
        while (i("listCursor") != 0) arrow(DOWN, "listCursor");
    }

    /** Title, new game, profile slot 0 (made if empty), level map at the level (CALL opens it). */
    static void levelMap(int level) throws Exception {
        title();
        fire();
        waitFor(() -> gs() == 5 && menu() == 1);
        // Levels past 0 are locked on a plain profile, as t07 checks for level 1, so CALL opens
        // them first.
        if (level > 0) code("CALL");
        // An empty first row of scriptData marks slot 0 as empty. A one-letter name is then made,
        // and the second fire after OK answers the difficulty question.
        boolean empty = ((byte[][]) get("scriptData"))[0].length == 0;
        fire();
        if (empty) {
            type("A");
            go(60);
            fire();
            fire();
        }
        waitFor(() -> menu() == -1);
        while (i("currentLevel") != level) arrow(i("currentLevel") < level ? RIGHT : LEFT, "currentLevel");
    }

    /** Starts the level fresh and reads its story; the first wave is then counting down. */
    static void play(int level) throws Exception {
        levelMap(level);
        fire(); // goals
        fire(); // highscores
        fire(); // start
        // Menu 7 is the choice offered over a saved game of this level; RIGHT selects restart, so
        // play() starts fresh either way.
        if (menu() == 7) { // a saved game of this level: restart
            arrow(RIGHT, "menuCursor");
            fire();
        }
        waitFor(() -> {
            if (gs() == 1) fire();
            return gs() == 0 && i("waveNumber") == 1 && i("cooldown") > 0;
        });
    }

    static void moveTo(int x, int y) throws Exception {
        for (int n = 0; n < 99; n++) {
            // The cursor moves in 16-pixel tiles and glides between them, so each step first waits
            // until both coordinates are tile-aligned. x is matched before y.
            waitFor(() -> (i("cursorX") & 15) == 0 && (i("cursorY") & 15) == 0);
            int cx = i("cursorX"), cy = i("cursorY");
            if (cx >> 4 == x && cy >> 4 == y) return;
            key(cx >> 4 < x ? RIGHT : cx >> 4 > x ? LEFT : cy >> 4 < y ? DOWN : UP, () -> i("cursorX") != cx || i("cursorY") != cy);
        }
        fail("cursor stuck");
    }

    /** Builds the first tower of the build carousel on the buildable 2x2 spot nearest the cursor. */
    static Tower build() throws Exception {
        short[][] m = (short[][]) get("tileMap");
        byte[] f = (byte[]) get("tileFlags");
        int off = i("mapOffset"), cx = i("cursorX") >> 4, cy = i("cursorY") >> 4, bx = -1, by = 0;
        for (int x = 0; x < m.length - 1; x++)
            for (int y = 0; y < m[0].length - 1; y++) {
                boolean ok = true;
                for (int k = 0; k < 4; k++) {
                    // k walks the 2x2 block at (x + k%2, y + k/2). A tile's low byte indexes
                    // tileFlags and needs bit 32. A non-zero high byte h also needs bit 32 at
                    // index h - 1 + mapOffset, so v = 0x0305 checks flags 5 and 2 + mapOffset.
                    int v = m[x + k % 2][y + k / 2];
                    ok &= (f[v & 255] & 32) != 0 && (v >> 8 == 0 || (f[(v >> 8) - 1 + off] & 32) != 0);
                }
                // The spot with the smallest Manhattan distance to the cursor's tile wins; on a
                // tie the spot scanned first is kept.
                if (ok && (bx < 0 || Math.abs(x - cx) + Math.abs(y - cy) < Math.abs(bx - cx) + Math.abs(by - cy))) {
                    bx = x;
                    by = y;
                }
            }
        moveTo(bx, by);
        int g = GameScreen.gold;
        // Two fires open the map menu and its build item, which leads to carousel menu 12. A third
        // fire builds the first type, whose level-0 price must come off the gold.
        fire(); // menu
        fire(); // build
        assertEquals(12, menu());
        int t = ((byte[]) get("buildableTypes"))[0];
        fire();
        waitFor(() -> gs() == 0);
        assertEquals("price", g - Tower.levels[t][0].price, GameScreen.gold);
        return tower();
    }

    static Tower tower() throws Exception {
        for (Tower t : (Tower[]) get("towers")) if (t != null) return t;
        return null;
    }

    static byte[] file(String name) throws Exception {
        DataInputStream in = new DataInputStream(JobsTest.class.getResourceAsStream(name));
        byte[] b = new byte[in.available()];
        in.readFully(b);
        return b;
    }

    @Test public void t01_job1FirstRun() throws Exception {
        start();
        // With no options record the game opens on state 9: RIGHT picks language 1, fire brings
        // the music question, and LEFT then fire answers it. The stored options end in the
        // language byte.
        assertEquals(9, gs());
        assertNull(rec("VDBTOptions", 1));
        arrow(RIGHT, "menuCursor");
        key(FIRE, () -> menu() == 1); // language 1 chosen, music asked
        arrow(LEFT, "menuCursor"); // music on
        key(FIRE, () -> gs() != 9);
        assertArrayEquals(new byte[] {-1, 60, 1}, rec("VDBTOptions", 1));
        waitFor(() -> gs() == 8 && item() == 1); // second splash picture
        waitFor(() -> gs() == 3);
        assertEquals("loader done", 1, i("startupDone"));
        assertTrue(count("TAMonster") > 0 && count("TTD_STORY") > 0 && Tower.levels.length >= 9);
    }

    @Test public void t02_job2Title() throws Exception {
        title();
        int x = i("tickerX");
        waitFor(() -> i("tickerX") != x);
        arrow(RIGHT, "menuCursor");
        assertEquals(1, item());
        arrow(LEFT, "menuCursor");
        arrow(LEFT, "menuCursor");
        assertEquals(5, item());
    }

    @Test public void t03_job3Help() throws Exception {
        title();
        pick(1);
        fire();
        assertEquals(6, menu());
        arrow(DOWN, "menuCursor");
        arrow(UP, "menuCursor");
        int pages = 0;
        while (menu() == 6) {
            pages++;
            fire();
        }
        // Help has seven pages, each turned by fire; when it closes, the ring's cursor is still on
        // help.
        assertEquals(7, pages);
        assertEquals("back on help", 1, item());
        fire();
        back();
        assertEquals(0, menu());
    }

    @Test public void t04_job4Music() throws Exception {
        title();
        Player p = (Player) get("musicPlayer");
        assertEquals(Player.STARTED, p.getState());
        assertEquals(0, i("currentSong"));
        pick(2);
        fire();
        int v = i("volume");
        // One RIGHT adds 15. Reaching 0 sets muted and one step up clears it, so the stored volume
        // byte is then 15.
        arrow(RIGHT, "volume");
        assertEquals(v + 15, i("volume"));
        while (i("volume") > 0) arrow(LEFT, "volume");
        assertEquals(1, i("muted"));
        arrow(RIGHT, "volume");
        assertEquals(0, i("muted"));
        fire();
        assertEquals(0, menu());
        assertEquals(15, rec("VDBTOptions", 1)[1]);
        pause();
        assertEquals(Player.PREFETCHED, p.getState());
        resume();
        assertEquals(Player.STARTED, p.getState());
    }

    @Test public void t05_job5Language() throws Exception {
        title();
        pick(5);
        fire();
        assertEquals(5, menu());
        int l = (i("language") + 1) % 5;
        while (item() != l) arrow(RIGHT, "menuCursor");
        fire();
        waitFor(() -> gs() == 3);
        assertEquals(l, i("language"));
        assertEquals(l, rec("VDBTOptions", 1)[2]);
        byte[] st = file("/st" + l + ".dat");
        assertArrayEquals(Arrays.copyOfRange(st, 1, 1 + st[0]), ((byte[][]) get("titleMenuLabels"))[0]);
        byte[] s = file("/story" + l + ".dat");
        // Bytes 2 and 3 of the story file give the first story's length big-endian, and bytes 4 to
        // 6 give its 24-bit offset. Those bytes must equal record 1, and st's first length-led
        // string must be the first title label.
        int off = (s[4] & 255) << 16 | (s[5] & 255) << 8 | s[6] & 255;
        assertArrayEquals(Arrays.copyOfRange(s, off, off + ((s[2] & 255) << 8 | s[3] & 255)), rec("TTD_STORY", 1));
    }

    @Test public void t06_job7Profiles() throws Exception {
        title();
        fire();
        waitFor(() -> gs() == 5 && menu() == 1);
        assertEquals(4, count("VDBTProfil"));
        fire();
        assertEquals("keyboard", 2, menu());
        go(60);
        fire();
        assertEquals("empty name refused", 2, menu());
        // After typing A and B and then delete, one byte is left in the buffer. OK then stores a
        // 27-byte record for slot 0 and asks for the difficulty, whose value sits in byte 26.
        type("AB");
        go(59);
        fire();
        assertArrayEquals(new byte[] {1}, (byte[]) get("dataBuffer"));
        go(60);
        fire();
        assertEquals("difficulty asked", 5, menu());
        assertEquals(0, rec("VDBTOptions", 1)[0]);
        byte[] p = rec("VDBTProfil", 1);
        assertEquals(27, p.length);
        assertArrayEquals(new byte[] {1, 1, 1, 0, 0}, Arrays.copyOf(p, 5));
        assertEquals(1, p[26]);
        fire();
        back();
        pick(1); // profiles
        fire();
        assertEquals(1, menu());
        // CALL sets allLevelsOpen but leaves record 4 at one byte, and RIGHT on the level map then
        // gets past level 0.
        code("CALL");
        assertEquals(1, i("allLevelsOpen"));
        assertEquals("a code is not stored", 1, rec("VDBTProfil", 4).length);
        fire();
        assertEquals(-1, menu());
        arrow(RIGHT, "currentLevel");
        assertEquals("CALL opens locked levels", 1, i("currentLevel"));
    }

    @Test public void t07_job8LevelMap() throws Exception {
        levelMap(0);
        assertArrayEquals("profile loaded", new byte[] {1}, ((byte[][]) get("saveData"))[0]);
        // Without CALL, RIGHT moves no level; only lastInputTime changes, which is the field
        // arrow() waits on here.
        arrow(RIGHT, "lastInputTime");
        assertEquals("level 1 locked", 0, i("currentLevel"));
        back();
        assertEquals("ring menu", 0, menu());
        pick(5);
        fire();
        assertEquals(5, menu());
        // UP is held until Enemy.difficulty reaches 0, and fire then stores it as byte 26 of
        // record 1.
        key(UP, () -> Enemy.difficulty == 0);
        fire();
        assertEquals(-1, menu());
        assertEquals("difficulty stored", 0, rec("VDBTProfil", 1)[26]);
        fire();
        assertEquals("goals", 3, menu());
        assertNotNull(get("highscoreTable"));
        fire();
        assertEquals("highscores", 1, item());
        back();
        assertEquals(-1, menu());
        back();
        pick(3);
        fire();
        assertEquals("back to the title", 3, gs());
    }

    @Test public void t08_job9Play() throws Exception {
        play(0);
        assertEquals(0, rec("TDSave0", 1)[0]);
        assertEquals("level track", i("levelTrack"), i("currentSong"));
        byte[] m = rec("TAMonster", 1);
        // Health is the first byte shifted left by 4 plus the low nibble of the second byte: bytes
        // 3 and 0x22 give 48 + 2 = 50.
        assertEquals((m[0] & 255) << 4 | m[1] & 15, Enemy.template.maxHealth);
        assertTrue(((String) get("waveLabel")).startsWith("1-"));
        int c = GameScreen.castleLevel;
        run(() -> GameScreen.castleLevel < c);
        assertFalse(GameScreen.castleUntouched);
        build();
        int g = GameScreen.gold;
        run(() -> GameScreen.gold > g);
    }

    @Test public void t09_job10Towers() throws Exception {
        play(2);
        set("cooldown", 30000); // hold the wave: no kills while gold is counted
        // The countdown was just set to 30000, so no wave starts and no kill changes gold while
        // prices are checked.
        int g = GameScreen.gold;
        fire();
        fire();
        assertEquals("can't build on the road", 0, i("messageId"));
        back();
        assertEquals(0, gs());
        Tower t = build();
        key(HI, () -> i("highlightActive") == 1);
        assertEquals("tower highlighted", i("selectedTower"), i("highlightedTower"));
        g = GameScreen.gold;
        // Back at menu 7 cancels and leaves the tower at level 0; pick 0 then raises it to level 1
        // at the price Tower.levels[type][1].price.
        fire(); // tower menu, upgrade
        fire();
        assertEquals(7, menu());
        back();
        assertEquals("upgrade cancelled", 0, t.level);
        fire();
        pick(0);
        fire();
        assertEquals(1, t.level);
        assertEquals(g - Tower.levels[t.type][1].price, GameScreen.gold);
        g = GameScreen.gold;
        fire();
        pick(2); // special upgrades
        fire();
        fire();
        assertEquals(9, menu());
        int u = ((byte[]) get("upgradeOptions"))[0];
        fire();
        // A special upgrade is stored as its option id plus one in the first slot. It costs the
        // second value of that id's five-value row in upgradeTable.
        assertEquals(u + 1, t.upgradeSlots[0]);
        assertEquals(g - Tower.upgradeTable[u * 5][1], GameScreen.gold);
        back();
        back();
        g = GameScreen.gold + t.getSellPrice();
        fire();
        pick(0);
        fire();
        pick(0);
        fire();
        assertNull("sold", tower());
        assertEquals("highlight gone with it", 0, i("highlightActive"));
        assertEquals(g, GameScreen.gold);
        Tower[] b = (Tower[]) get("blockers");
        Tower r = b[0];
        // The cursor goes one tile above the blocker's position, where menu 6 removes the blocker
        // for its price.
        moveTo(r.posX >> 4, (r.posY >> 4) - 1);
        fire();
        assertEquals(6, menu());
        pick(0);
        fire();
        assertEquals("blocker removed", b.length - 1, ((Tower[]) get("blockers")).length);
        assertEquals(g - r.price, GameScreen.gold);
    }

    @Test public void t10_job11ShopAndWaves() throws Exception {
        play(2);
        fire();
        pick(2);
        fire();
        pick(0);
        int cd = i("cooldown");
        fire();
        // Starting a wave early sets the countdown to zero and gives a time bonus no larger than
        // the countdown that was left.
        assertEquals("wave started early", 0, i("cooldown"));
        assertTrue(i("waveActive") == 1 && i("timeBonus") > 0 && i("timeBonus") <= cd);
        run(() -> i("waveNumber") == 2);
        int c = GameScreen.castleLevel, g = GameScreen.gold;
        fire();
        pick(3);
        fire();
        assertEquals("shop", 10, menu());
        pick(3);
        fire();
        fire();
        // Two repairs cost 10 and then 15 and raise the castle by 2. The next three items set loot
        // bonus 1, crit bonus 65 and cost percent 90, for 64 gold in all.
        assertEquals("two repairs", c + 2, GameScreen.castleLevel);
        assertEquals("10 + 15", g -= 25, GameScreen.gold);
        pick(0);
        fire();
        assertEquals(1, Enemy.lootBonus);
        pick(1);
        fire();
        assertEquals(65, Enemy.critBonus);
        pick(2);
        fire();
        assertEquals(90, GameScreen.costPercent);
        assertEquals(g - 64, GameScreen.gold);
    }

    @Test public void t11_job12SaveContinue() throws Exception {
        play(0);
        build();
        run(() -> i("waveNumber") == 2);
        byte[] saved = rec("TDSave0", 1);
        moveTo(i("spawnX"), i("spawnY"));
        fire();
        pick(1); // options
        fire();
        pick(2); // exit level
        fire();
        pick(0);
        fire();
        waitFor(() -> gs() == 5 && i("messageId") == 10);
        back();
        pick(2); // level map: continue
        fire();
        // Exit level returns to the level screen with message 10, and continue resumes the save.
        // The resumed wave's new save must equal the old one once bytes 1 to 8, the frame counter,
        // are zeroed.
        waitFor(() -> gs() == 0 && !Arrays.equals(rec("TDSave0", 1), saved));
        byte[] again = rec("TDSave0", 1);
        for (int k = 1; k < 9; k++) saved[k] = again[k] = 0; // frame counter
        assertArrayEquals("the resumed wave saves what was saved", saved, again);
        fire();
        pick(1);
        fire();
        pick(3); // restart
        fire();
        pick(0);
        fire();
        waitFor(() -> gs() == 1);
        assertNull(tower());
        assertEquals(0, i("waveNumber"));
    }

    @Test public void t12_job13LevelEnd() throws Exception {
        play(0);
        // With no tower built the castle falls, and state 7 shows a result code of four
        // characters, a dash and four more.
        run(() -> gs() == 7);
        assertTrue(GameScreen.castleLevel <= 0);
        assertTrue(((String) get("resultCode")).matches("....-...."));
        fire();
        waitFor(() -> gs() == 5 && i("messageId") == 10);
        fire();
        fire();
        fire();
        assertEquals("resume or restart", 7, menu());
        arrow(RIGHT, "menuCursor");
        fire();
        waitFor(() -> gs() == 1);
        set("index", ((byte[][]) get("scriptData")).length - 1); // on to the script's last entry
        // Once index is on the script's last entry, the level ends in state 6. The save is removed
        // and profile byte 4 opens level 1. The score must appear in a four-byte highscore record
        // whose byte 1 is 1 and whose bytes 2 and 3 hold the score big-endian.
        waitFor(() -> {
            if (gs() == 1) fire();
            return gs() == 6;
        });
        assertNull("save removed", rec("TDSave0", 1));
        assertEquals("level 1 open", 1, rec("VDBTProfil", 1)[4]);
        int score = i("resultScore");
        boolean listed = false;
        for (int r = 1; r <= 6; r++) {
            byte[] h = rec("VDBTHighscore", r);
            listed |= h.length == 4 && h[1] == 1 && ((h[2] & 255) << 8 | h[3] & 255) == score;
        }
        assertTrue("highscore", listed);
        fire();
        waitFor(() -> gs() == 5);
        assertEquals(1, i("currentLevel"));
    }

    @Test public void t13_job14PauseResumeExit() throws Exception {
        play(0);
        Thread t = (Thread) f(GameScreen.class, "gameThread").get(current());
        Player p = (Player) get("musicPlayer");
        int g = GameScreen.gold;
        // pauseApp must end the game thread and set the player back to PREFETCHED. After startApp,
        // animTick moving again shows the loop has resumed in play with the gold unchanged.
        pause();
        t.join(T);
        assertFalse("game thread stopped", t.isAlive());
        assertEquals(Player.PREFETCHED, p.getState());
        long a = (Long) get("animTick");
        resume();
        waitFor(() -> (Long) get("animTick") > a);
        assertEquals(Player.STARTED, p.getState());
        assertEquals(0, gs());
        assertEquals(g, GameScreen.gold);
        // destroy frees the player and the towers, yet after a restart the continue item (4) must
        // still load the level-0 save.
        destroy();
        assertNull(get("musicPlayer"));
        assertNull(get("towers"));
        title();
        pick(4);
        fire();
        waitFor(() -> gs() == 0);
        assertEquals("saved level continued after a restart", 0, i("currentLevel"));
    }

    @Test public void t14_job6Quit() throws Exception {
        title();
        pick(3);
        fire();
        // Quit (item 3) must end the MIDlet and free both the player and the background image.
        waitFor(Emu::exited);
        assertNull(get("musicPlayer"));
        assertNull(get("backgroundImage"));
    }
}
