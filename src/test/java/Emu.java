import java.lang.reflect.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs DOTC in the test JVM: MicroEmulator headless, record stores in memory (kept across
 * restarts in the JVM), the game's classes shared with the tests. One emulator per JVM.
 */
class Emu {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = 49, HI = 57;
    static final long T = 30000;

    interface Cond { boolean ok() throws Exception; }

    private static Common emu;
    private static MIDlet midlet;

    /** Starts DOTC, or restarts it after destroy(); returns once it shows its canvas. */
    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Thread old = exited() || !(current() instanceof GameScreen) ? null : (Thread) f(GameScreen.class, "gameThread").get(current());
        if (emu == null) {
            Headless.main(new String[] {"--appclassloader", "system", "DOTC"});
            emu = (Common) MIDletBridge.getMicroEmulator();
        } else {
            destroy();
            if (old != null) old.join(T);
            emu.initMIDlet(true);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor(() -> current() instanceof GameScreen);
    }

    private static DisplayAccess da() { return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess(); }
    static Displayable current() { return da().getCurrent(); }

    static void down(int k) throws Exception { if (!exited()) da().keyPressed(k); sync(); }
    static void up(int k) throws Exception { if (!exited()) da().keyReleased(k); if (!exited()) sync(); }

    /** Holds key k until c holds (the game polls its key bits) and that pass ends; a shown message is dismissed first. */
    static void key(int k, Cond c) throws Exception {
        if (i("messageId") != -1) { down(FIRE); up(FIRE); }
        down(k);
        try { waitFor(c); } finally { up(k); }
        long n = (Long) get("animTick");
        waitFor(() -> exited() || (Long) get("animTick") > n); // the pass that took the key is over
    }

    /** Fire (or back), held until the game has consumed it. */
    static void fire() throws Exception { key(FIRE, () -> (i("keyState") & 16) == 0); }
    static void back() throws Exception { key(BACK, () -> (i("keyState") & 32) == 0); }

    /** A direction key, held until the named GameScreen field changes. */
    static void arrow(int k, String f) throws Exception { int v = i(f); key(k, () -> i(f) != v); }

    /** Turns a ring or carousel menu to the item. */
    static void pick(int n) throws Exception {
        while (item() != n) arrow(RIGHT, "menuCursor");
    }
    static int menu() throws Exception { return i("menuScreen"); }
    static int item() throws Exception { return i("menuCursor"); }

    static void sync() throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        da().getDisplay().callSerially(ran::countDown);
        long end = System.currentTimeMillis() + T;
        while (!ran.await(5, TimeUnit.MILLISECONDS) && !exited())
            if (System.currentTimeMillis() > end) throw new AssertionError("event thread stuck");
    }

    static void waitFor(Cond c) throws Exception { waitFor(c, T); }
    static void waitFor(Cond c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not reached in " + ms + " ms; gameState " + i("gameState") + ", menu " + i("menuScreen"));
            Thread.sleep(10);
        }
    }

    /** Waits for c while waking the game loop early (its passes wait on the canvas), so play runs fast. */
    static void run(Cond c) throws Exception {
        long end = System.currentTimeMillis() + 4 * T;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not reached in play; gameState " + gs());
            Object g = current();
            synchronized (g) { g.notifyAll(); }
            Thread.sleep(1);
        }
    }

    static void pause() { MIDletBridge.getMIDletAccess(midlet).pauseApp(); }
    static void resume() throws Exception { MIDletBridge.getMIDletAccess(midlet).startApp(); }
    static void destroy() {
        MIDlet m = midlet;
        midlet = null;
        if (m != null) emu.notifyDestroyed(MIDletBridge.getMIDletContext(m));
    }
    static boolean exited() { return midlet == null || MIDletBridge.getCurrentMIDlet() != midlet; }

    /** Stops the game loop (pauseApp) and waits for its thread to end. */
    static void stopGame() throws Exception {
        Thread t = (Thread) f(GameScreen.class, "gameThread").get(current());
        pause();
        if (t != null) t.join(T);
    }

    // ---- game state, read and written through reflection (GameScreen keeps it private)

    static Field f(Class<?> c, String n) throws Exception {
        Field x = c.getDeclaredField(n);
        x.setAccessible(true);
        return x;
    }
    static Object get(String n) throws Exception { return f(GameScreen.class, n).get(null); }
    static int i(String n) throws Exception {
        Object o = get(n);
        return o instanceof Boolean ? ((Boolean) o ? 1 : 0) : ((Number) o).intValue();
    }
    static int gs() throws Exception { return i("gameState"); }
    static void set(String n, Object v) throws Exception { set(GameScreen.class, null, n, v); }
    static void set(Class<?> c, Object o, String n, Object v) throws Exception {
        Field x = f(c, n);
        Class<?> t = x.getType();
        if (t == byte.class) x.setByte(o, ((Number) v).byteValue());
        else if (t == short.class) x.setShort(o, ((Number) v).shortValue());
        else if (t == int.class) x.setInt(o, ((Number) v).intValue());
        else x.set(o, v);
    }
    /** Calls a GameScreen method by name (instance methods on the shown canvas). */
    static Object call(String n, Object... a) throws Exception {
        for (Method m : GameScreen.class.getDeclaredMethods())
            if (m.getName().equals(n) && m.getParameterCount() == a.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : current(), a);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof Error) throw (Error) e.getCause();
                    throw (Exception) e.getCause();
                }
            }
        throw new NoSuchMethodException(n);
    }

    /** Record id of a record store, or null. */
    static byte[] rec(String store, int id) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try { return rs.getRecord(id); } finally { rs.closeRecordStore(); }
        } catch (Exception e) {
            return null;
        }
    }
    static int count(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try { return rs.getNumRecords(); } finally { rs.closeRecordStore(); }
    }
}
