/*
 * Runs the Thief MIDlet inside MicroEmulator without a window, feeds it keys and reads its state.
 * Game classes are loaded by the emulator's class loader, so fields are reached by reflection
 * through the MIDlet's loader rather than by direct reference. Keys go through MIDletBridge as
 * press and release pairs with sleeps between them. waitUntil polls a Condition every 20 ms for up
 * to 20 seconds, and pixel reads the headless display image. display, lastMidlet and
 * platformRequest are static, so every harness in the JVM shares them.
 */
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Runs the game in MicroEmulator in-process, as org.microemu.app.Headless does, and drives it. */
public class GameHarness {
    /**
     * Key codes as the emulated device reports them. Soft keys, select and arrows are negative;
     * digit keys are passed as their characters, as LevelTest does with '7'.
     */
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int SELECT = -5;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    /**
     * The last link the game handed to platformRequest; tests clear it before the press they
     * check.
     */
    static String platformRequest;
    static NoUiDisplayComponent display;
    static MIDlet lastMidlet;
    Common emulator;
    MIDlet midlet;
    Class canvasClass;

    static EmulatorContext context() {
        // A new display component on each call; pixel reads the one made last.
        display = new NoUiDisplayComponent();
        return new EmulatorContext() {
            InputMethod inputMethod = new J2SEInputMethod();
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            FontManager fontManager = new J2SEFontManager();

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
                // Resources resolve through the current MIDlet's class, so they come from the
                // game's own class path.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                // Records the link instead of opening it. Returning false tells the MIDlet it need
                // not exit before the request is served.
                platformRequest = url;
                return false;
            }
        };
    }

    /** Starts the MIDlet from target/classes and waits for it to run. */
    public static GameHarness start() throws Exception {
        GameHarness game = new GameHarness();
        Common emulator = game.emulator = new Common(context());
        List params = new ArrayList();
        // In-memory record stores last only as long as this emulator. The game is loaded from
        // target/classes, so the main classes must be compiled first.
        params.add("--rms");
        params.add("memory");
        params.add("--appclasspath");
        params.add(new File("target/classes").getAbsolutePath());
        params.add("Thief");
        emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        game.awaitMidlet();
        return game;
    }

    /** Quits and starts the MIDlet again in the same emulator: its record stores stay. */
    public void restart() throws Exception {
        // stop must finish first, so that awaitMidlet can see the new instance.
        stop();
        emulator.initMIDlet(true);
        awaitMidlet();
    }

    void awaitMidlet() throws Exception {
        // Gives the MIDlet 20 seconds to appear.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            // Skips lastMidlet, so a restart does not return while the old instance is still
            // current.
            if (midlet != null && midlet != lastMidlet && midlet.getClass().getName().equals("Thief")) {
                lastMidlet = midlet;
                this.midlet = midlet;
                // GameCanvas is loaded through the MIDlet's loader, so reflection reaches the
                // classes the game is actually running.
                canvasClass = midlet.getClass().getClassLoader().loadClass("GameCanvas");
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** Starts the game and answers the music prompt: it is then at the main menu. */
    public static GameHarness startAtMenu(boolean music) throws Exception {
        GameHarness game = start();
        game.waitFor("screenState", 9);
        game.press(music ? SOFT_LEFT : SOFT_RIGHT);
        game.waitFor("screenState", 2);
        return game;
    }

    /** Starts the game, unlocked by test code, and begins a new game: it is then in level 1. */
    public static GameHarness startInLevel() throws Exception {
        GameHarness game = startAtMenu(false);
        // Set before SELECT, so the new game sees the unlocked value.
        game.set("unlockedLevel", new Integer(3));
        game.press(SELECT);
        game.waitFor("screenState", new Integer(4));
        return game;
    }

    /** Ends the run loop, as quitting does. */
    public void stop() throws Exception {
        set("running", Boolean.FALSE);
        awaitQuit();
    }

    /** Waits until the run loop has ended and destroyed the MIDlet. */
    public void awaitQuit() throws Exception {
        waitUntil("the MIDlet destroyed", new Condition() {
            public boolean holds() throws Exception {
                return get("Thief.instance") == null;
            }
        });
    }

    public Class gameClass(String name) throws Exception {
        return canvasClass.getClassLoader().loadClass(name);
    }

    Field field(String className, String name) throws Exception {
        // getDeclaredField finds only fields declared in that class, private ones included, not
        // inherited ones.
        Field field = gameClass(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A static field of GameCanvas, or of another class as "Actor.health". */
    public Object get(String name) throws Exception {
        int dot = name.indexOf('.');
        // A name with no dot means GameCanvas: "cameraY" reads GameCanvas.cameraY, and
        // "Actor.player" reads Actor.player. Only static fields work here.
        return dot < 0 ? field("GameCanvas", name).get(null) : field(name.substring(0, dot), name.substring(dot + 1)).get(null);
    }

    public int number(String name) throws Exception {
        // The field must hold an int. frameTicks holds a long, so it is read with get, as
        // waitForFrames does.
        return ((Integer)get(name)).intValue();
    }

    public static int number(Object target, String name) throws Exception {
        return ((Integer)member(target, name)).intValue();
    }

    public void set(String name, Object value) throws Exception {
        int dot = name.indexOf('.');
        Field field = dot < 0 ? field("GameCanvas", name) : field(name.substring(0, dot), name.substring(dot + 1));
        field.set(null, value);
    }

    public static Object member(Object target, String name) throws Exception {
        // Looks only in the target's runtime class, not in its superclasses.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    public static void setMember(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    public Object player() throws Exception {
        return get("Actor.player");
    }

    public Object actor(int index) throws Exception {
        return ((Object[])get("Actor.actors"))[index];
    }

    /** Puts an actor somewhere and holds it still there. */
    public static void place(Object actor, int x, int y) throws Exception {
        // With both speeds zero, thinkEnemy's look-ahead never runs, so nothing resets moveTicks,
        // and 100000 frames pass before a new direction is drawn.
        setMember(actor, "moveTicks", new Integer(100000));
        setMember(actor, "speedX", new Integer(0));
        setMember(actor, "speedY", new Integer(0));
        setMember(actor, "x", new Integer(x));
        setMember(actor, "y", new Integer(y));
    }

    public java.util.Vector extraActors() throws Exception {
        return (java.util.Vector)get("Actor.extraActors");
    }

    /** Makes the billing stand-in answer paid: test code alone does this. */
    public void pay() throws Exception {
        set("PaymentClient.answer", new Integer(11));
    }

    public Object canvas() throws Exception {
        return member(midlet, "gameCanvas");
    }

    public void call(String method) throws Exception {
        // Only methods with no parameters, declared in GameCanvas itself.
        Method m = canvasClass.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(canvas());
    }

    /** Holds a key for 240 ms: GameCanvas samples keys once a frame. */
    public void press(int keyCode) throws Exception {
        hold(keyCode, 240);
    }

    public void hold(int keyCode, int millis) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        // The 100 ms gap after release lets two presses of the same key register as two.
        Thread.sleep(100);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public void waitUntil(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // An exception from holds ends the wait at once instead of being retried.
            if (condition.holds()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public void waitFor(final String name, final Object value) throws Exception {
        waitUntil(name + " = " + value, new Condition() {
            public boolean holds() throws Exception {
                // equals means the value must have the field's boxed type: an Integer matches an
                // int field, but never frameTicks, which holds a Long.
                return value.equals(get(name));
            }
        });
    }

    /** Whether some pixel in the rectangle has nearly that colour (text may be smoothed). */
    public boolean shows(int x0, int y0, int x1, int y1, int rgb) {
        for (int y = y0; y < y1; ++y) {
            for (int x = x0; x < x1; ++x) {
                int pixel = pixel(x, y);
                // Each channel must differ by less than 48. For white, 0xD8D8D8 matches (255 - 216
                // = 39) and 0xC8C8C8 does not (55). x1 and y1 are exclusive.
                if (Math.abs((pixel >> 16) - (rgb >> 16)) < 48 && Math.abs((pixel >> 8 & 0xFF) - (rgb >> 8 & 0xFF)) < 48
                        && Math.abs((pixel & 0xFF) - (rgb & 0xFF)) < 48) {
                    return true;
                }
            }
        }
        return false;
    }

    public void waitForFrames(int frames) throws Exception {
        // The target is fixed at the call, so the wait ends after that many frames from now.
        final long end = ((Long)get("frameTicks")).longValue() + frames;
        waitUntil(frames + " frames", new Condition() {
            public boolean holds() throws Exception {
                return ((Long)get("frameTicks")).longValue() >= end;
            }
        });
    }

    /** The pixel on screen, as 0xRRGGBB. */
    public int pixel(int x, int y) {
        // Masks off alpha, so results compare directly with 0xRRGGBB constants.
        return ((java.awt.image.BufferedImage)((org.microemu.device.j2se.J2SEMutableImage)display.getDisplayImage()).getImage()).getRGB(x, y) & 0xFFFFFF;
    }
}
