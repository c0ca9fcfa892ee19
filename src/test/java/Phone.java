import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet HugoBDF3 in MicroEmulator's headless runner, presses the phone's keys and reads
 * what the game holds. The game's classes live in the emulator's MIDlet class loader, so they are
 * reached by name: a path such as "GameScreen.instance.menu.currentState" starts at a class and
 * follows its fields.
 */
public class Phone {
    /**
     * Indexes into KEY_CODES; hold and release send KEY_CODES[key] and read HugoBDF3.keyHeld[key].
     */
    public static final int LEFT = 0, RIGHT = 1, UP = 2, DOWN = 3, FIRE = 4, SOFT_LEFT = 5, SOFT_RIGHT = 6;
    static final int[] KEY_CODES = { -3, -4, -1, -2, -5, -6, -7 };
    /**
     * Every await fails after this long.
     */
    static final long LIMIT_MS = 60000;
    static final int FRAME_DELAY_MS = 5;

    public final Object midlet;
    /**
     * The game's classes are loaded by the MIDlet's loader, so every path is resolved through it.
     */
    public final ClassLoader loader;

    private Phone(Object midlet) {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
    }

    /** Starts the MIDlet on a phone whose record store is empty: the game's first run. */
    public static Phone start() {
        // The record store's files are removed, so settings and highscores start from the
        // defaults.
        deleteSavedData(new File(System.getProperty("user.home"), ".microemulator"));
        return restart();
    }

    private static void deleteSavedData(File file) {
        File[] files = file.listFiles();
        // Children first, because File.delete does not remove a directory that still holds files.
        for (int i = 0; files != null && i < files.length; i++) {
            deleteSavedData(files[i]);
        }
        file.delete();
    }

    /** Starts the MIDlet as the emulator does, keeping the record store (files under user.home). */
    public static Phone restart() {
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] { "--rms", "file", "--appclasspath", "target/classes", "HugoBDF3" });
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // A MIDlet left over from a previous start must not be taken for the new one.
        if (midlet == null || midlet == before || !midlet.getClass().getName().equals("HugoBDF3")) {
            throw new AssertionError("the MIDlet HugoBDF3 did not start");
        }
        Phone phone = new Phone(midlet);
        // setFrameDelay is only called once the game screen reports ready.
        phone.awaitTrue("GameScreen.instance.ready");
        // the same frames, with less of a pause between them
        phone.call("GameScreen", "setFrameDelay", null, Integer.valueOf(FRAME_DELAY_MS));
        return phone;
    }

    /** Starts the game and waits for the title with its menu, the welcome dialog closed. */
    public static Phone startAtMenu() {
        Phone phone = start();
        phone.awaitTrue("IntroDialog.isReadyToContinue()");
        phone.press(FIRE);
        phone.awaitMenu(1);
        return phone;
    }

    /** Starts a game from the main menu and waits until Hugo can be moved. */
    public static Phone startPlaying() {
        Phone phone = startAtMenu();
        phone.choose(0);
        phone.awaitInt("GameScreen.instance.state", 2);
        phone.await("Hugo in view", () -> phone.isTrue("GameScreen.instance.level.isReady")
                && !phone.isTrue("GameScreen.instance.level.playerCentered"));
        return phone;
    }

    /** Moves the selection of the menu shown to the given line and activates it with fire. */
    public void choose(int index) {
        // The index must be a line of the menu shown, since each loop presses until selectedIndex
        // reaches it.
        while (getInt("GameScreen.instance.menu.selectedIndex") < index) {
            press(DOWN);
        }
        while (getInt("GameScreen.instance.menu.selectedIndex") > index) {
            press(UP);
        }
        press(FIRE);
    }

    public Object level(String field) {
        return get("GameScreen.instance.level." + field);
    }

    public Object[] enemies() {
        return (Object[]) get("GameScreen.instance.level.enemies");
    }

    /** Reads a field of a game object. */
    public Object read(Object target, String name) {
        try {
            // findField also looks in superclasses, so inherited fields can be read.
            return findField(target.getClass(), name).get(target);
        } catch (Exception e) {
            throw new AssertionError("cannot read " + name, e);
        }
    }

    public int field(Object target, String name) {
        return ((Number) read(target, name)).intValue();
    }

    public boolean flag(Object target, String name) {
        return ((Boolean) read(target, name)).booleanValue();
    }

    public void setField(Object target, String name, Object value) {
        try {
            findField(target.getClass(), name).set(target, value);
        } catch (Exception e) {
            throw new AssertionError("cannot set " + name, e);
        }
    }

    /** An actor's position in whole pixels: x, y of its feet. */
    public int[] pos(Object actor) {
        int[] pos = (int[]) read(actor, "pos");
        // Positions carry 8 fractional bits: a stored 5120 is pixel 20.
        return new int[] { pos[0] >> 8, pos[1] >> 8 };
    }

    public int[] hugo() {
        return pos(get("GameScreen.instance.level.player"));
    }

    /** Stuns every enemy for good, as the potion does for a while, so that none can touch Hugo. */
    public void calmEnemies() {
        Object[] enemies = enemies();
        for (int i = 0; i < enemies.length; i++) {
            call("ActorController", "setMode", enemies[i], Integer.valueOf(32));
            // Integer.MAX_VALUE keeps the stun from running out during a test.
            setField(enemies[i], "countdown", Integer.valueOf(Integer.MAX_VALUE));
        }
    }

    /** An enemy that walks the platforms (not the flying one), as the level placed it. */
    public Object walker() {
        Object[] enemies = enemies();
        for (int i = 0; i < enemies.length; i++) {
            if (field(enemies[i], "behavior") == 128) {
                return enemies[i];
            }
        }
        throw new AssertionError("the level has no walking enemy");
    }

    /** Puts an actor at a pixel position on the level. */
    public void place(Object actor, int x, int y) {
        // Pixels are shifted into the same 8-bit fixed point that pos reads back.
        call("ActorController", "setPosition", actor, Integer.valueOf(x << 8), Integer.valueOf(y << 8));
    }

    /** Ends the game thread of this MIDlet, so that it does not run beside the next one. */
    public void stop() {
        Object thread = get("HugoBDF3.instance.gameThread");
        // After Exit the field is null, so nothing is stopped.
        if (thread instanceof Thread) {
            ((Thread) thread).stop();
        }
    }

    public Object get(String path) {
        try {
            // The first name is a class; the first field or method read is static, since value is
            // still null.
            String[] names = path.split("\\.");
            Class<?> type = loader.loadClass(names[0]);
            Object value = null;
            for (int i = 1; i < names.length; i++) {
                String name = names[i];
                // A name ending in "()" calls a public no-argument method, inherited ones
                // included.
                if (name.endsWith("()")) {
                    Method method = type.getMethod(name.substring(0, name.length() - 2));
                    method.setAccessible(true);
                    value = method.invoke(value);
                } else {
                    Field field = findField(type, name);
                    value = field.get(value);
                }
                if (value == null) {
                    // A null anywhere along the path gives null rather than an error.
                    return null;
                }
                // Later names are looked up on the runtime class of the value just read.
                type = value.getClass();
            }
            return value;
        } catch (Exception e) {
            throw new AssertionError("cannot read " + path, e);
        }
    }

    /** Calls a method of a game class on the target (null for a static one). */
    public Object call(String className, String name, Object target, Object... args) {
        try {
            Method[] methods = loader.loadClass(className).getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                // The first declared method with that name and argument count is taken; inherited
                // methods are not searched.
                if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                    methods[i].setAccessible(true);
                    return methods[i].invoke(target, args);
                }
            }
            throw new NoSuchMethodException(className + "." + name);
        } catch (Exception e) {
            throw new AssertionError("cannot call " + className + "." + name, e);
        }
    }

    public int getInt(String path) {
        return ((Number) get(path)).intValue();
    }

    public boolean isTrue(String path) {
        return Boolean.TRUE.equals(get(path));
    }

    public Object item(String arrayPath, int index) {
        return Array.get(get(arrayPath), index);
    }

    /** Sets a field: the last name of the path on what the rest of the path reads. */
    public void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        String owner = path.substring(0, dot);
        try {
            // A single-name owner is a class, giving a static field; otherwise the owner path is
            // read and must not be null.
            Object target = owner.indexOf('.') < 0 ? null : get(owner);
            Class<?> type = target == null ? loader.loadClass(owner) : target.getClass();
            findField(type, path.substring(dot + 1)).set(target, value);
        } catch (Exception e) {
            throw new AssertionError("cannot set " + path, e);
        }
    }

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> t = type; t != null; t = t.getSuperclass()) {
            try {
                Field field = t.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    public interface Condition {
        boolean holds();
    }

    /** Waits until the condition holds, as the game's own thread plays on; fails after a minute. */
    public void await(String what, Condition condition) {
        long end = System.currentTimeMillis() + LIMIT_MS;
        // The condition is checked before the deadline, so one that already holds returns at once.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Polls every 2 ms from the test thread while the game thread keeps running.
            Thread.yield();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public void awaitTrue(final String path) {
        await(path, () -> isTrue(path));
    }

    public void awaitInt(final String path, final int expected) {
        await(path + " == " + expected, () -> getInt(path) == expected);
    }

    /** Waits until the menu panel shows the given MenuScreen state and takes keys. */
    public void awaitMenu(final int menuState) {
        // All four must hold: current and target state equal, slideOffset at 256, and no dialog
        // running.
        await("menu state " + menuState, () -> getInt("GameScreen.instance.menu.currentState") == menuState
                && getInt("GameScreen.instance.menu.targetState") == menuState
                && getInt("GameScreen.instance.menu.slideOffset") == 256
                && !isTrue("IntroDialog.running"));
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) midlet).getDisplayAccess();
    }

    /** Holds a key down until the game has read it. */
    public void hold(final int key) {
        display().keyPressed(KEY_CODES[key]);
        // Waiting for keyHeld makes sure the game thread saw the key before the test goes on.
        await("key " + key + " read", () -> ((boolean[]) get("HugoBDF3.keyHeld"))[key]);
    }

    /** Lets a key go and waits until the game has read that too. */
    public void release(final int key) {
        display().keyReleased(KEY_CODES[key]);
        // Releasing a key that is not held returns as soon as keyHeld is false.
        await("key " + key + " let go", () -> !((boolean[]) get("HugoBDF3.keyHeld"))[key]);
    }

    /** One press, seen by the game in exactly one frame as pressed. */
    public void press(int key) {
        hold(key);
        release(key);
    }

    public void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
    }

    /** A text of the game's language table. */
    public Object text(String key) {
        return call("LanguageTable", "get", null, key);
    }

    /** The text in Hugo's dialog, its wrapped words joined again. */
    public String dialogText() {
        String[] lines = (String[]) get("IntroDialog.lines");
        StringBuffer text = new StringBuffer();
        // Lines are joined with no separator, unlike the space used for the instructions.
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    public static boolean isStarted(Object player) {
        return ((Player) player).getState() == Player.STARTED;
    }

    /** Whether the given track of MidiPlayer.midiFileNames is the one started. */
    public boolean isPlaying(int track) {
        Object current = get("HugoBDF3.instance.midiPlayer.currentPlayer");
        // Compared by identity with players[track], and that player must be started.
        return current != null && current == item("HugoBDF3.instance.midiPlayer.players", track) && isStarted(current);
    }

    public void awaitTrack(int track) {
        await("track " + track, () -> isPlaying(track));
    }

    /** Waits for the given number of the level's painted frames. */
    public void frames(int count) {
        // Counts from the frame number now, so earlier frames do not count.
        final int target = getInt("GameScreen.instance.level.frameCounter") + count;
        await(count + " frames", () -> getInt("GameScreen.instance.level.frameCounter") >= target);
    }
}
