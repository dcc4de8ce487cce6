import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Runs the game in-process on MicroEmulator's MIDP classes: the MIDlet, its MainCanvas frame by frame, keys. */
final class GameDriver {
    /** MainCanvas's "no key". */
    static final int NONE = 268435455;
    /**
     * Soft keys and the direction pad use negative codes. Digits are passed as the chars '1' to
     * '9', the MIDP KEY_NUM values.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static String requestedUrl;
    static boolean destroyed;
    /**
     * One emulator for the whole JVM, set up by the first driver.
     */
    private static Emulator emulator;

    /** MicroEmulator's host, holding the JAD properties and noting what the MIDlet asks of it. */
    static final class Emulator extends Common {
        Emulator(EmulatorContext context) {
            super(context);
        }

        public void notifyDestroyed(MIDletContext context) {
            destroyed = true;
        }
    }

    final MainCanvas canvas;
    final GameCanvas engine;
    final Graphics graphics;

    /** A fresh game: new record store, the MIDlet created by the host, its canvas not yet painted. */
    GameDriver() throws Exception {
        this(false);
    }

    /** The game started again, the record store kept or not. */
    GameDriver(boolean keepRecords) throws Exception {
        setUp();
        // An in-memory record store, so deleting it gives a game with no saves.
        if (!keepRecords) ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
        // Static state outlives a driver, so each new one resets it for the next test.
        requestedUrl = null;
        destroyed = false;
        MainCanvas.paused = false;
        ActivationClient.activated = false;
        Effects.volume = 30;
        MapRenderer.currentLevel = 0;
        // The MIDlet is built while this thread holds a context. The context is cleared afterwards
        // so later code on the thread does not see it.
        MIDletContext context = new MIDletContext();
        MIDletBridge.setThreadMIDletContext(context);
        Gamelet.instance = new Gamelet();
        context.getMIDletAccess();
        MIDletBridge.setThreadMIDletContext(null);
        canvas = new MainCanvas();
        set(Gamelet.instance, "game", canvas); // as Gamelet.startGame joins it, without its frame thread
        engine = (GameCanvas) get(canvas, "engine");
        // An off-screen 240 by 320 target. Each frame paints into it.
        graphics = Image.createImage(240, 320).getGraphics();
    }

    private static synchronized void setUp() {
        if (emulator != null) return;
        final NoUiDisplayComponent display = new NoUiDisplayComponent();
        emulator = new Emulator(new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return GameDriver.class.getResourceAsStream(name);
            }

            // Only records the URL. Returning false tells the MIDlet that nothing else happens.
            public boolean platformRequest(String url) {
                requestedUrl = url;
                return false;
            }
        });
        // A memory store (which deleteStores() clears) and a 240 by 320 device.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320", "--quiet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        MIDletBridge.getRecordStoreManager().init(emulator);
    }

    static void setAppProperty(String key, String value) throws Exception {
        setUp();
        ((java.util.jar.Attributes) ((java.util.jar.Manifest) get(emulator, "jad")).getMainAttributes()).putValue(key, value);
    }

    static MIDlet midlet() {
        return Gamelet.instance;
    }

    void frame() {
        // The game advances inside paint. With no frame thread, each call is one frame.
        canvas.paint(graphics);
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) frame();
    }

    /** A key tapped between two frames, as the host delivers a quick press and release. */
    void press(int key) {
        canvas.keyPressed(key);
        // Pressed and released before any frame, so the game sees a tap rather than a held key.
        canvas.keyReleased(key);
        frame();
        frame();
    }

    void pressAll(int... keys) {
        for (int key : keys) press(key);
    }

    int screen() {
        return (Integer) get(engine, "screenId");
    }

    BattleScreen data() {
        return engine.data;
    }

    /** Frames until the screen is the one asked for; fails after max frames. */
    void untilScreen(int id, int max) {
        // Fails loudly instead of leaving the test in a screen it did not expect.
        for (int i = 0; i < max && screen() != id; i++) frame();
        if (screen() != id) throw new AssertionError("screen " + screen() + ", not " + id);
    }

    void untilMode(int mode, int max) {
        for (int i = 0; i < max && data().mode != mode; i++) frame();
        if (data().mode != mode) throw new AssertionError("mode " + data().mode + ", not " + mode);
    }

    /** From the start through the sound question, the splash and the title to the main menu. */
    GameDriver toMainMenu() {
        untilScreen(7, 10);
        press(FIRE);
        untilScreen(8, 40);
        press(FIRE);
        untilScreen(1, 5);
        // A few frames so the menu is ready for input.
        frames(10);
        return this;
    }

    /** Main menu → new game (paid) → intro skipped → the first map loaded and the opening script started. */
    GameDriver newGame() {
        // Marked as paid, so the activation offer (screen 122) is skipped.
        ActivationClient.activated = true;
        toMainMenu();
        press(FIRE);
        untilScreen(116, 5);
        frames(8);
        // Left soft skips the intro on screen 116. Screen 16 is the map, and mode 76 is the
        // opening script.
        press(LEFT_SOFT);
        untilScreen(16, 5);
        untilMode(76, 300);
        return this;
    }

    /** Taps a walking key, a step at a time: the leader takes one step in three frames. */
    void walk(int key, int steps) {
        for (int i = 0; i < steps; i++) {
            // press() gives two frames and the extra one makes three, the least gap that step() in
            // BattleData allows.
            press(key);
            frame();
        }
    }

    /** After the opening script, through the exit at 14,14 to the second map. */
    GameDriver toSecondMap() {
        finishScript(600);
        walk('1', 6);
        walk('3', 9);
        // Mode 72 is the map being loaded.
        if (data().mode != 72) throw new AssertionError("the exit did not change the map");
        finishScript(300);
        return this;
    }

    /** The index of the event at a place. */
    static int eventAt(GameDriver game, int level, int x, int y) {
        BattleData world = game.data().battleData;
        for (int e = 0; e < world.count; e++) {
            if (world.levels[e] == level && world.tileXs[e] == x && world.tileYs[e] == y) return e;
        }
        throw new AssertionError("no event at " + x + "," + y);
    }

    /** Plays through dialogues, messages and the rest of the running script until the map is free to walk. */
    void finishScript(int max) {
        // Done only when no script runs and the mode is 50, the free map. Mode 54 is a message
        // waiting for a key.
        for (int i = 0; i < max && (data().inScript || data().mode != 50); i++) {
            if (data().mode == 54) pressAll(NONE, FIRE);
            else frame();
        }
        if (data().inScript || data().mode != 50) throw new AssertionError("script still running, mode " + data().mode);
    }

    /** A field of an object, or a static field when o is a class. */
    static Object get(Object o, String name) {
        try {
            // Given a Class, the field is static and is read with a null target.
            Field f = find(o instanceof Class ? (Class<?>) o : o.getClass(), name);
            f.setAccessible(true);
            return f.get(o instanceof Class ? null : o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            Field f = find(o instanceof Class ? (Class<?>) o : o.getClass(), name);
            f.setAccessible(true);
            f.set(o instanceof Class ? null : o, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field find(Class<?> c, String name) throws NoSuchFieldException {
        // getDeclaredField sees only the class's own fields, so the search climbs through the
        // superclasses.
        for (; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
