import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's headless phone and reaches the game's classes in its class loader. */
class Phone {
    /**
     * UP to FIRE and STAR are MIDP's key codes for the keys 2, 8, 4, 6, 5 and *, which equal those
     * characters' codes. The soft keys are negative.
     */
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, STAR = 42, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * These must match the values cGame keeps in state.
     */
    static final byte MENU = 1, SINGLE = 2, CAMPAIGN = 3, OPTIONS = 4, INSTRUCTIONS = 5, HELP = 6, EXIT_QUESTION = 7,
            PAUSE = 9, STORY = 10, LEVEL_SELECT = 11, BRIEFING = 12, LOADING = 13, GAME = 14, DIALOG = 15, RESULTS = 16,
            ENDING = 17, EXIT = -1;

    static Object midlet;
    static Class<?> game;

    /** Starts the MIDlet and waits for the sound question after the loading bar. */
    static void start() throws Exception {
        start("target/classes");
    }

    /** Starts the MIDlet with its classes and resources, and whatever else the class path names. */
    static void start(String classPath) throws Exception {
        // A daemon thread, so the emulator never keeps the test JVM running after the tests end.
        Thread t = new Thread(() -> Headless.main(new String[] { "--appclasspath", classPath, "Normandia" }));
        t.setDaemon(true);
        t.start();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null, 20000);
        midlet = MIDletBridge.getCurrentMIDlet();
        // cGame comes from the MIDlet's class loader. The same class name on the test's class path
        // would be a separate class with its own statics.
        game = midlet.getClass().getClassLoader().loadClass("cGame");
        waitFor(() -> num("state") == 0 && num("stateTimer") >= 8, 20000);
    }

    /** Starts the MIDlet and answers the sound question, which leads to the main menu. */
    static void startToMenu(boolean sound) throws Exception {
        start();
        press(sound ? UP : DOWN);
        press(FIRE);
        waitState(MENU);
    }

    static Class<?> type(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    /** Reads a dotted path from cGame's statics, or another class's after "Class:": "world.player.health", "Texts:encodedMenuEntries.5". */
    static Object get(String path) {
        try {
            Object o = null;
            Class<?> c = game;
            int colon = path.indexOf(':');
            if (colon > 0) {
                c = type(path.substring(0, colon));
                path = path.substring(colon + 1);
            }
            for (String part : path.split("\\.")) {
                o = step(o, c, part);
                // Each next part is looked up on the value's runtime class with getDeclaredField,
                // so fields inherited from a superclass are not found. A null midway makes the
                // next part throw, wrapped with the path.
                c = o == null ? null : o.getClass();
            }
            return o;
        } catch (Exception e) {
            throw new RuntimeException(path, e);
        }
    }

    static int num(String path) {
        Object o = get(path);
        // Booleans read as 1 or 0; a null value throws.
        return o instanceof Boolean ? ((Boolean) o ? 1 : 0) : ((Number) o).intValue();
    }

    private static Object step(Object o, Class<?> c, String part) throws Exception {
        if (Character.isDigit(part.charAt(0)))
            return Array.get(o, Integer.parseInt(part));
        return field(c, part).get(o);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Sets the last part of a dotted path, converting the number to the field's type. */
    static void set(String path, Object value) {
        try {
            int dot = path.lastIndexOf('.');
            // A path without a dot sets a static of cGame; "bestScores.0" sets element 0 of that
            // array.
            Object owner = dot < 0 ? null : get(path.substring(0, dot));
            String last = path.substring(dot + 1);
            if (Character.isDigit(last.charAt(0))) {
                int i = Integer.parseInt(last);
                Class<?> ct = owner.getClass().getComponentType();
                Array.set(owner, i, convert(ct, value));
                return;
            }
            Field f = field(owner == null ? game : owner.getClass(), last);
            f.set(owner, convert(f.getType(), value));
        } catch (Exception e) {
            throw new RuntimeException(path, e);
        }
    }

    /**
     * Field.set and Array.set only widen, so ints given for byte or short fields are narrowed
     * here. Out-of-range values wrap: 300 as a byte becomes 44.
     */
    private static Object convert(Class<?> t, Object v) {
        if (!(v instanceof Number))
            return v;
        Number n = (Number) v;
        if (t == byte.class) return n.byteValue();
        if (t == short.class) return n.shortValue();
        if (t == int.class) return n.intValue();
        return v;
    }

    /** Calls a method of an object, or of cGame when the target is null. */
    static Object call(Object target, String name, Object... args) {
        try {
            Class<?> c = target == null ? game : target.getClass();
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    Class<?>[] p = m.getParameterTypes();
                    Object[] a = new Object[args.length];
                    for (int i = 0; i < a.length; i++)
                        a[i] = convert(p[i], args[i]);
                    return m.invoke(target, a);
                }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new RuntimeException(name, e);
        }
    }

    /** Waits until a number reaches the value the game's own code gives it. */
    static void expect(String path, int value) {
        // The game runs on its own thread, so the value is polled for up to 5 seconds before the
        // assertion.
        long end = System.currentTimeMillis() + 5000;
        while (num(path) != value && System.currentTimeMillis() < end)
            sleep(20);
        assertTrue(path + " is " + num(path) + ", expected " + value, num(path) == value);
    }

    static int state() {
        return num("state");
    }

    /** Presses and releases a key once the game has taken the one before, and waits until it takes this one. */
    static void press(int key) {
        // In play the game reads held keys rather than counting them, so keyCount is not awaited
        // there.
        waitFor(() -> num("keyCount") < 0 || state() == GAME, 3000);
        int before = state();
        Object canvas = get("instance");
        call(canvas, "keyPressed", key);
        sleep(30);
        call(canvas, "keyReleased", key);
        // A change of state also counts as the key taken; the 120 ms after let the new screen
        // settle.
        waitFor(() -> num("keyCount") < 0 || state() != before || state() == GAME, 3000);
        sleep(120);
    }

    /** Holds a key down in play, where the game reads the key held. */
    static void hold(int key, int ms) {
        Object canvas = get("instance");
        call(canvas, "keyPressed", key);
        sleep(ms);
        call(canvas, "keyReleased", key);
        sleep(100);
    }

    static void waitState(int s) {
        // 20 seconds covers level loading; the 200 ms after let the new state settle.
        waitFor(() -> state() == s, 20000);
        sleep(200);
    }

    static void waitFor(BooleanSupplier c, int ms) {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out in state " + (game == null ? "?" : "" + state()));
            sleep(20);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Goes back to the main menu between tests. */
    static void toMenu() {
        if (state() != MENU)
            go(MENU);
    }

    /** Goes to a state through the game's own setState. */
    static void go(int s) {
        call(null, "setState", (byte) s);
        // Waits until the new state's timer reaches 2, so it has run before the next step acts on
        // it.
        waitFor(() -> num("stateTimer") >= 2 && state() == s, 5000);
        sleep(200);
    }

    /** Loads a level through the loading screen, as the campaign does, and plays from its briefing. */
    static void playLevel(int level, int pending) {
        set("levelIndex", level);
        set("pendingLevel", pending);
        // The loading screen starts from levelIndex and pendingLevel, so both are set first.
        go(LOADING);
        playFromBriefing();
    }

    /** Waits for the intro stage behind the briefing to end, then starts to play. */
    static void playFromBriefing() {
        waitState(BRIEFING);
        waitFor(() -> num("world.stage") >= 1 && num("stateTimer") >= 2, 10000);
        press(FIRE);
        waitState(GAME);
    }

    /** Plays the level to its end: the hero fires once, and every enemy that wakes is hit hard. */
    static void winLevel() {
        hold(FIRE, 100);
        long end = System.currentTimeMillis() + 120000;
        while (state() == GAME && System.currentTimeMillis() < end) {
            set("world.player.hurtTimer", 30000);
            Object[] objects = (Object[]) get("world.stageObjects." + num("world.stage"));
            for (int i = 0; i < objects.length; i++) {
                String o = obj(i);
                int mode = num(o + ".mode");
                // Modes 1 and 2 are enemies. Only awake, living ones not already hurt get the
                // killing damage of 100.
                if ((mode == 1 || mode == 2) && num(o + ".state") == 1 && num(o + ".health") > 0
                        && num(o + ".hurtTimer") <= 0)
                    set(o + ".damage", 100);
                // A sleeping object with wake cooldown left has it cut to 0, so it wakes at once.
                if (num(o + ".state") == 0 && num(o + ".iCD") > 0)
                    set(o + ".iCD", 0);
            }
            // Phase 1 is the camera moving to the next stage; the hero is kept at its centre
            // meanwhile.
            if (num("world.phase") == 1)
                call(get("world.player.pos"), "setFrom", get("world.cameraCenter"));
            sleep(100);
        }
        waitState(RESULTS);
    }

    /** On the options screen's music entry: fire switches the music on, then off again. */
    static void switchMusicOnAndOff() {
        press(FIRE);
        expect("musicOn.0", 1);
        press(FIRE);
        expect("musicOn.0", 0);
    }

    /** Leaves play through the pause menu's main menu entry. */
    static void quitToMenu() {
        // Held, not pressed: in play the game reads the key held and keyCount is not used.
        hold(LEFT_SOFT, 100);
        waitState(PAUSE);
        // The pause menu's fourth entry leads to the main menu.
        for (int i = 0; i < 3; i++)
            press(DOWN);
        press(FIRE);
        waitState(MENU);
    }

    /** The world's object of the current stage. */
    static String obj(int i) {
        return "world.stageObjects." + num("world.stage") + "." + i;
    }

    static void assertState(int s) {
        // A fixed wait and one check, so it also shows that the state did not change, which
        // waitState cannot.
        sleep(300);
        assertTrue("state " + state() + ", expected " + s, state() == s);
    }
}
