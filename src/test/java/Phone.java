import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Runs the game in MicroEmulator's headless host, in this JVM. Each start loads the game's classes
 * anew (a fresh MIDlet, as after a phone restart) while the record store stays on disk under
 * user.home, so a second start sees what the first one saved.
 */
public final class Phone {
    /**
     * Keys are the number-pad codes the game reads; the soft keys use the negative codes -6 and
     * -7.
     */
    public static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6,
        FIRE = Canvas.KEY_NUM5, ZERO = Canvas.KEY_NUM0, STAR = Canvas.KEY_STAR, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /** Typed in a row, they switch the debug display on and off. */
    public static final int[] DEBUG_KEYS = {Canvas.KEY_POUND, ZERO, ZERO, STAR};
    /**
     * Static, so it collects across every start in this JVM; tests clear it before the press they
     * check.
     */
    public static final Vector requests = new Vector();

    static {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable error) {
                // The host reports a URL it was asked to open as a message. Only those messages
                // are kept, as the trimmed text after the first colon.
                if (text != null && text.indexOf("handle the following URL:") != -1) {
                    requests.addElement(text.substring(text.indexOf(':') + 1).trim());
                }
            }
        });
    }

    private final ClassLoader loader;

    private Phone(ClassLoader loader) {
        this.loader = loader;
    }

    /** Starts the game; with clearStore, on a phone that never ran it. */
    public static Phone start(boolean clearStore) throws Exception {
        // Deleting the file record store makes the start behave like the first run on a new phone.
        File store = new File(System.getProperty("user.home"), ".microemulator");
        if (clearStore) {
            delete(store);
        }
        File jad = new File(System.getProperty("user.home"), "bonks-return.jad");
        jad.getParentFile().mkdirs();
        FileWriter w = new FileWriter(jad);
        // The About screen reads this version, so the JAD takes it from the same midlet.version
        // property the tests compare with.
        w.write("MIDlet-Name: Bonk's Return\nMIDlet-Version: " + System.getProperty("midlet.version") + "\n");
        w.close();
        // Headless.main may return before the new MIDlet exists, and the previous one can still be
        // current. The loop waits for a different one for up to 100 polls of 50 ms, about 5 s.
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--appclasspath", "target/classes" + File.pathSeparator + "target/test-classes", "--rms", "file",
            "--propertiesjad", jad.getAbsolutePath(), "BonksReturn"});
        MIDlet midlet = null;
        for (int i = 0; i < 100 && (midlet == null || midlet == old); i++) {
            Thread.sleep(50);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        // Game classes are loaded anew from this loader. Every lookup by class name below
        // therefore sees this start's statics, not an earlier start's.
        Phone phone = new Phone(midlet.getClass().getClassLoader());
        phone.waitFor(() -> phone.get("BonksReturn", "canvas") != null, 5000);
        return phone;
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /**
     * getDeclaredField sees one class only, so the search climbs superclasses. When none declares
     * the name, the last NoSuchFieldException is thrown.
     */
    private Field field(String cls, String name) throws Exception {
        Class c = Class.forName(cls, true, loader);
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if ((c = c.getSuperclass()) == null) {
                    throw e;
                }
            }
        }
    }

    /** A static field of a game class. */
    public Object get(String cls, String name) {
        try {
            // With a null target this reads static fields only; use of() for instance fields.
            return field(cls, name).get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public int num(String cls, String name) {
        return ((Number) get(cls, name)).intValue();
    }

    public void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    /** A field of a game object. */
    public Object of(Object target, String name) throws Exception {
        Field f = field(target.getClass().getName(), name);
        return f.get(target);
    }

    public int numOf(Object target, String name) throws Exception {
        return ((Number) of(target, name)).intValue();
    }

    public void setOf(Object target, String name, Object value) throws Exception {
        field(target.getClass().getName(), name).set(target, value);
    }

    public Object canvas() {
        return get("BonksReturn", "canvas");
    }

    public Object player() throws Exception {
        return of(canvas(), "player");
    }

    public Object call(Object target, String name, Class[] types, Object[] args) throws Exception {
        Method m = target.getClass().getMethod(name, types);
        return m.invoke(target, args);
    }

    public int screen() {
        return num("BonksCanvas", "screenId");
    }

    public String text(int index) {
        return ((String[]) get("BonksCanvas", "gameTexts"))[index];
    }

    public void down(int key) throws Exception {
        call(canvas(), "keyPressed", new Class[] {int.class}, new Object[] {key});
    }

    public void up(int key) throws Exception {
        call(canvas(), "keyReleased", new Class[] {int.class}, new Object[] {key});
    }

    /** Presses and releases a key, giving the game loop time to see it. */
    public void press(int key) throws Exception {
        // Holding 150 ms lets a game-loop pass see the key down. The pause after release lets the
        // release be seen before the next key.
        down(key);
        Thread.sleep(150);
        up(key);
        Thread.sleep(100);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public void waitFor(Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition is tested before the deadline, so one that holds on the last poll still
        // passes. Polls run every 20 ms.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + screen());
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the screen is shown and takes keys. */
    public void waitScreen(int id) throws Exception {
        // screenId can already match while a switch is pending. nextScreen must match and
        // screenReady must be set as well, and the 150 ms after that lets the screen start taking
        // keys.
        waitFor(() -> screen() == id && num("BonksCanvas", "nextScreen") == id
            && (Boolean) get("BonksCanvas", "screenReady"), 20000);
        Thread.sleep(150);
    }

    /** From the start to the main menu, answering the sound question. */
    public void toMainMenu(boolean sound) throws Exception {
        // Screen 100 shows only on the first start; later starts go straight to 101, the sound
        // question. The long timeout covers the logos.
        waitFor(() -> screen() == 100 || screen() == 101, 30000);
        if (screen() == 100) {
            waitScreen(100);
            press(FIRE);
        }
        waitScreen(101);
        // LEFT_SOFT answers yes, RIGHT_SOFT answers no.
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitScreen(4);
    }

    /** Chooses the main menu entry with that text index. */
    public void choose(int action) throws Exception {
        // An action's position in menuActions is its menu position. An action that is not listed
        // runs past the end and throws.
        int[] actions = (int[]) get("BonksCanvas", "menuActions");
        int i = 0;
        while (actions[i] != action) {
            i++;
        }
        while (num("BonksCanvas", "menuSel") != i) {
            press(DOWN);
        }
        press(FIRE);
    }

    public void quit() throws Exception {
        set("BonksCanvas", "quitting", true);
        ((Thread) of(canvas(), "gameThread")).join(30000);
        Thread.sleep(200);
    }

    /** Play > New game, through story stage 1 and the level card, into 1-1; hints off. */
    public void newGame() throws Exception {
        toMainMenu(false);
        set("BonksCanvas", "hintsOn", false);
        choose(18);
        waitScreen(14);
        press(FIRE);
        waitScreen(27);
        // Screen 27 may need several FIRE presses, so FIRE repeats until the screen changes.
        while (num("BonksCanvas", "screenId") == 27) {
            Thread.sleep(200);
            press(FIRE);
        }
        waitScreen(7);
    }

    /** Loads a level the way the game does when it reloads one. */
    public void goTo(int world, int level) throws Exception {
        set("BonksCanvas", "worldId", (byte) world);
        set("BonksCanvas", "levelId", (byte) level);
        set("BonksCanvas", "screenReady", false);
        set("BonksCanvas", "screenId", (byte) 6);
        set("BonksCanvas", "nextScreen", (byte) 7);
        // screenReady is cleared before the switch to 6 with nextScreen 7. waitScreen(7) then
        // returns only once the level set above has loaded.
        waitScreen(7);
    }

    /** From a result with a new record: Select shows the community screen, Back the menu; gives the best of Records. */
    public String bestRecordAfterResult() throws Exception {
        press(LEFT_SOFT);
        waitScreen(107);
        press(RIGHT_SOFT);
        waitScreen(4);
        choose(18);
        waitScreen(14);
        press(DOWN);
        press(FIRE);
        waitScreen(15);
        return text(34);
    }

    /** Waits for the level that an exit, the debug key or a pit starts. */
    public void waitLevel() throws Exception {
        // Waiting first for screenReady to drop keeps waitScreen(7) from returning at once on the
        // level still shown.
        waitFor(() -> !(Boolean) get("BonksCanvas", "screenReady"), 5000);
        waitScreen(7);
    }

    /** Puts the player at a tile (x, y) at rest. */
    public void place(int x, int y) throws Exception {
        Object p = player();
        // Zeroing velY leaves the player at rest. The sleep gives the loop time to use the new
        // position.
        setOf(p, "velY", 0);
        // Positions are 16.16 fixed point on 16-pixel tiles: tile 12 → 192 px → 192 << 16 =
        // 12582912.
        setOf(p, "posX", x * 16 << 16);
        setOf(p, "posY", y * 16 << 16);
        Thread.sleep(150);
    }

    public int phase() throws Exception {
        return numOf(player(), "phase");
    }

    public int px() throws Exception {
        // Drops the 16 fraction bits, giving pixels, not tiles.
        return numOf(player(), "posX") >> 16;
    }

    public int py() throws Exception {
        return numOf(player(), "posY") >> 16;
    }
}
