import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

/**
 * Starts the game the way the emulator does: MicroEmulator's headless host loads the MIDlet
 * GloftWWGU in its own class loader, its startApp creates and shows GameWorld, and the game's
 * thread runs its frames (8 a second) through the host's paint. A test presses keys and watches
 * the game's fields; the game's classes live in the emulator's loader, so they are reached by
 * reflection. Each test class gets its own JVM (surefire reuseForks=false).
 */
final class GameHarness {
    /**
     * Key codes as handed to GameWorld.keyPressed and keyReleased.
     */
    static final int LSK = -6, RSK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    final Canvas game;
    private final Method keyPressed, keyReleased;

    private GameHarness(Canvas game) throws Exception {
        this.game = game;
        keyPressed = method("GameWorld", "keyPressed", int.class);
        keyReleased = method("GameWorld", "keyReleased", int.class);
    }

    static GameHarness start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--quiet", "--resizableDevice", "128", "128", "GloftWWGU"});
        // Polls for up to 1000 * 10 ms = 10 s until the host shows a Canvas of this MIDlet.
        for (int i = 0; i < 1000; i++) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet.getClass().getName().equals("GloftWWGU")
                    && Display.getDisplay(midlet).getCurrent() instanceof Canvas) {
                return new GameHarness((Canvas) Display.getDisplay(midlet).getCurrent());
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the MIDlet did not show its canvas");
    }

    /** A key held for two frames, then released. */
    void press(int key) throws Exception {
        // At 8 frames a second a frame lasts 125 ms, so 250 ms spans two frames.
        hold(key, 250);
    }

    void hold(int key, int ms) throws Exception {
        // Reflection takes boxed arguments.
        keyPressed.invoke(game, new Object[] {new Integer(key)});
        Thread.sleep(ms);
        keyReleased.invoke(game, new Object[] {new Integer(key)});
        // The pause after release lets the game see the release before the next key arrives.
        Thread.sleep(250);
    }

    /** Waits until the screen is {@code state}; fails after {@code seconds} or if paint froze. */
    void until(int state, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (screen() != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        int reached = screen();
        // Checked even when the state was reached, so a frozen paint fails the test.
        assertRunning();
        if (reached != state) {
            throw new AssertionError("screen " + reached + " after " + seconds + " s, wanted " + state);
        }
    }

    /** Fails if an exception in paint's draw half left the game frozen. */
    void assertRunning() throws Exception {
        int tick = get("GameWorld", "frameCounter");
        // 250 polls of 20 ms give the 5 s the message names.
        for (int i = 0; i < 250 && get("GameWorld", "frameCounter") == tick; i++) {
            Thread.sleep(20);
        }
        if (get("GameWorld", "frameCounter") == tick) {
            throw new AssertionError("no frame ran for 5 s on screen " + screen());
        }
    }

    /** The RGB colour at (x, y) of the last frame the host painted. */
    int pixel(int x, int y) {
        int[] rgb = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so callers compare plain RGB.
        return rgb[0] & 0xffffff;
    }

    int screen() throws Exception {
        return get("GameWorld", "screenState");
    }

    /** Startup to the main menu: logo, sound question (answered no), title. */
    void toMainMenu() throws Exception {
        until(10, 10);
        press(DOWN);
        press(FIRE);
        until(11, 2);
        press(FIRE);
        until(12, 2);
    }

    /** Moves the main-menu (or any list's) cursor to {@code row}. */
    void menu(int row) throws Exception {
        // At most 10 presses. If the cursor never reaches row, the following until fails.
        for (int i = 0; i < 10 && get("GameWorld", "menuCursor") != row; i++) {
            press(DOWN);
        }
    }

    /** From the main menu: a new game, through briefing and loading, into play with no box open. */
    void newGame() throws Exception {
        menu(1);
        press(FIRE);
        until(2, 2);
        until(3, 30);
        closeBoxes();
    }

    /** Advances conversations and closes objective popups until play runs again. */
    void closeBoxes() throws Exception {
        // Stops once both counters are 0, capped at 40 presses.
        for (int i = 0; i < 40 && get("GameWorld", "messageActive") + get("GameWorld", "objectivePopup") > 0; i++) {
            press(FIRE);
        }
    }

    /** The first actor of the level with this typeId (and, if {@code mode >= 0}, config[0]). */
    Object actor(int typeId, int mode) throws Exception {
        Object[] all = (Object[]) value("Actor", "actorsById");
        for (int i = 0; i < all.length; i++) {
            if (all[i] != null && get(all[i], "typeId") == typeId && (mode < 0 || config(all[i])[0] == mode)) {
                return all[i];
            }
        }
        return null;
    }

    Object player() throws Exception {
        return value("Actor", "focusActor");
    }

    int get(Object actor, String name) throws Exception {
        Object v = member(actor, name).get(actor);
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    void set(Object actor, String name, Object value) throws Exception {
        member(actor, name).set(actor, value);
    }

    int[] position(Object actor) throws Exception {
        return (int[]) member(actor, "position").get(actor);
    }

    int[] config(Object actor) throws Exception {
        return (int[]) member(actor, "config").get(actor);
    }

    /** Puts the player at (x, y) px and the camera on it (the camera rests while the player does). */
    void teleport(int x, int y) throws Exception {
        place(player(), x, y);
        look(x, y);
    }

    /** Moves an actor, with its box, to (x, y) px. */
    void place(Object actor, int x, int y) throws Exception {
        int[] p = position(actor);
        int[] box = (int[]) member(actor, "bounds").get(actor);
        // Positions are in 1/256 px: 10 px is 2560. The box moves by the same delta so it stays
        // around the actor.
        int dx = (x << 8) - p[0], dy = (y << 8) - p[1];
        p[0] += dx;
        p[1] += dy;
        box[0] += dx;
        box[1] += dy;
        box[2] += dx;
        box[3] += dy;
    }

    /** Centres the camera on (x, y) px. */
    void look(int x, int y) throws Exception {
        set("GameWorld", "cameraX", new Integer(Math.max(0, Math.min(x - 64, get("GameWorld", "mapCols") * 8 - 128))));
        set("GameWorld", "cameraY", new Integer(Math.max(0, Math.min(y - 51, get("GameWorld", "mapRows") * 8 - 102))));
    }

    private Field member(Object actor, String name) throws Exception {
        Field f = actor.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Class type(String name) throws Exception {
        // Loads through the game's class loader. The game's classes live in that loader, not the
        // test's, so the classes must match the running game.
        return game.getClass().getClassLoader().loadClass(name);
    }

    /** A static or GameWorld instance field of a game class, as an int (booleans as 0/1). */
    int get(String cls, String name) throws Exception {
        Object v = value(cls, name);
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    Object value(String cls, String name) throws Exception {
        // For a static field the instance argument is ignored; for a GameWorld field, game is the
        // instance.
        return field(cls, name).get(game);
    }

    void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(game, value);
    }

    Object call(String cls, String name, Class[] types, Object[] args) throws Exception {
        // invoke(null) works only for static methods.
        return method(cls, name, types).invoke(null, args);
    }

    Field field(String cls, String name) throws Exception {
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private Method method(String cls, String name, Class type) throws Exception {
        return method(cls, name, new Class[] {type});
    }

    private Method method(String cls, String name, Class[] types) throws Exception {
        Method m = type(cls).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m;
    }
}
