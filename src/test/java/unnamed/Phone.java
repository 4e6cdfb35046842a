/*
 * Test helper (not a test): runs a MIDlet in MicroEmulator 2.0.4 in the test JVM without a window (the classes
 * org.microemu.app.Headless uses), on the large 240x320 device with an in-memory record store. Keys go through the
 * device's input method, as a player's do, to Canvas.keyPressed/keyReleased on the MIDP event thread. MicroEmulator
 * loads the MIDlet with its own MIDletClassLoader, a fresh copy on every (re)start: the test's own copy of a game
 * class is NOT the running one, so read the running game through field()/staticField(). One Phone at a time per
 * JVM (MicroEmulator's state is static); close() it. notifyDestroyed() does not exit the JVM: destroyed() turns true.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.*;
import org.microemu.device.j2se.*;
import org.microemu.log.*;
import org.microemu.util.RecordStoreImpl;

public final class Phone implements AutoCloseable {
    /** The device's MIDP key codes; digit keys are '0'..'9'. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Ten seconds unless the system property phone.timeout says otherwise. It is also used as the
     * limit for the event thread.
     */
    public static long timeoutMillis = Long.getLong("phone.timeout", 10000);
    /**
     * Written from emulator and game threads and read by the test thread, hence volatile. Each new
     * Phone resets it.
     */
    private static volatile Throwable crash;
    private final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    private final J2SEInputMethod input = new J2SEInputMethod();
    private final LoggerAppender log = e -> { // MicroEmulator's log without its chatter; any uncaught error is a crash
        // Drops log entries without a throwable that are below WARN or are class-loading notices.
        if (e.getThrowable() == null && (e.getLevel() < LoggingEvent.WARN || e.getMessage().startsWith("Loading MIDlet class"))) return;
        System.err.println("[microemu] " + e.getMessage() + (e.getThrowable() == null ? "" : ": " + e.getThrowable()));
        // "MIDlet caught" errors are printed but not counted. Only the first other one is kept.
        if (e.getThrowable() != null && !"MIDlet caught".equals(e.getMessage()) && crash == null) crash = e.getThrowable();
    };
    private final String midletClass;
    private final Common emulator;
    private MIDlet midlet;

    /** Switches the phone on with an empty record store and starts the MIDlet. */
    public Phone(String midletClass) {
        this.midletClass = midletClass;
        crash = null;
        // This replaces the JVM-wide handler, so any thread's uncaught exception becomes the
        // crash.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { if (crash == null) crash = e; e.printStackTrace(); });
        // Added per Phone and removed in close(). Otherwise every test's log would print once
        // more.
        Logger.addAppender(log);
        emulator = new Common(new EmulatorContext() { // as in Headless
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resolved through the current MIDlet's class, so resources come from its class
            // loader.
            public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        });
        emulator.initParams(new ArrayList<>(Arrays.asList("--quiet", "--rms", "memory", "--device", "org/microemu/device/large/device.xml", midletClass)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        restart();
    }

    /** Ends the running MIDlet (destroyApp) and starts a fresh copy of it, as after a phone restart; the record store stays. */
    public void restart() {
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // The names are compared, not the classes, because the MIDlet has its own loader. Once
        // ours has ended, the current MIDlet is the launcher.
        if (midlet == null || !midlet.getClass().getName().equals(midletClass)) throw new IllegalStateException("MIDlet did not start", crash);
    }

    public MIDlet midlet() { return midlet; }
    /** True once the MIDlet has ended (it called notifyDestroyed, or the emulator destroyed it). */
    public boolean destroyed() { return MIDletBridge.getMIDletContext(midlet) == null; }

    /** The first uncaught exception in the emulator's or the game's threads since the phone was switched on, or null. */
    public Throwable crash() { return crash; }

    /** What the phone shows: the MIDlet's current Displayable (once it has ended: the emulator's launcher list). */
    public Displayable current() { return shown() == null ? null : shown().getCurrent(); }

    /**
     * '\0' means the key sends no character. Neither method waits for the game.
     */
    public void press(int key) { input.buttonPressed(button(key), '\0'); }
    public void release(int key) { input.buttonReleased(button(key), '\0'); }

    /** Press and release, and wait until the game has handled both (the device sends the release 50 ms later). */
    public void key(int key) { press(key); sync(); release(key); sleep(60); sync(); }

    /** Waits until the MIDP event thread has handled everything queued so far (keys, paints, notifications). */
    public void sync() { onEventThread(() -> { }); }

    /** A copy of the emulated 240x320 display as last painted. */
    public BufferedImage screen() {
        DeviceDisplay d = DeviceFactory.getDevice().getDeviceDisplay();
        BufferedImage copy = new BufferedImage(d.getFullWidth(), d.getFullHeight(), BufferedImage.TYPE_INT_RGB);
        onEventThread(() -> {
            // Drawn on the event thread so the copy never catches a paint half done. Before the
            // first paint it stays black.
            J2SEMutableImage shown = (J2SEMutableImage) screen.getDisplayImage();
            if (shown != null) copy.getGraphics().drawImage(shown.getImage(), 0, 0, null);
        });
        return copy;
    }

    /**
     * getRGB returns ARGB; the mask drops alpha so results compare with plain RGB values.
     */
    public int pixel(int x, int y) { return screen().getRGB(x, y) & 0xFFFFFF; }

    /** The phone covers / uncovers the MIDlet's screen: Displayable.hideNotify / showNotify on the event thread. */
    public void hide() { notifyCurrent("hideNotify"); }
    public void show() { notifyCurrent("showNotify"); if (current() instanceof Canvas) ((Canvas) current()).repaint(); }

    /** The MIDlet's lifecycle as MicroEmulator's window drives it on minimise / restore: pauseApp, startApp. */
    public void pause() { MIDletBridge.getMIDletAccess(midlet).pauseApp(); }
    public void resume() {
        // startApp's checked state-change exception is rethrown unchecked.
        try { MIDletBridge.getMIDletAccess(midlet).startApp(); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * The manager returns null when there are no stores.
     */
    public String[] stores() { String[] n = emulator.getRecordStoreManager().listRecordStores(); return n == null ? new String[0] : n; }

    /** A record as the game left it, or null; reading neither opens nor closes the store for the game. */
    public byte[] record(String store, int id) {
        // Reads the manager's own table instead of opening the store, so the game's open or closed
        // state is not touched.
        RecordStoreImpl rs = (RecordStoreImpl) ((Hashtable<?, ?>) field(emulator.getRecordStoreManager(), "recordStores")).get(store);
        if (rs == null) return null;
        synchronized (rs) {
            boolean open = rs.isOpen();
            // MIDP refuses getRecord on a closed store, so the flag is raised under the store's
            // lock and put back in finally. Any failure, such as a missing id, gives null.
            rs.setOpen(true);
            try { return rs.getRecord(id); } catch (Exception e) { return null; } finally { rs.setOpen(open); }
        }
    }

    /** Replaces a record store's content by one record, as a game run before would have left it. */
    public void saveRecord(String store, byte[] data) {
        try {
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(store, true);
            // Overwrites record 1 when the store has records, else adds the first one.
            if (rs.getNumRecords() > 0) rs.setRecord(1, data, 0, data.length); else rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** The running game's copy of a class (loaded by the MIDlet's class loader). */
    public Class<?> cls(String name) {
        // initialize=true runs the class's static setup in the game's loader if it has not run
        // yet.
        try { return Class.forName(name, true, midlet.getClass().getClassLoader()); } catch (ClassNotFoundException e) { throw new IllegalArgumentException(e); }
    }

    /** Reads a static field path of the running game, e.g. staticField("unnamed.BaseScreen", "current.state"). */
    public Object staticField(String className, String path) { return field(cls(className), path); }

    /** Reads a field path ("a.b.c") from an object, or from a class's statics when given a Class; private fields too. */
    public static Object field(Object target, String path) {
        for (String name : path.split("\\.")) {
            if (target == null) throw new NullPointerException("null before ." + name + " in " + path);
            Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
            // Walks up the superclasses until the name is found. Running out of superclasses means
            // no such field.
            for (Field f = null; f == null; c = c.getSuperclass()) {
                if (c == null) throw new IllegalArgumentException("no field " + name + " in " + target);
                try { f = c.getDeclaredField(name); } catch (NoSuchFieldException e) { continue; }
                f.setAccessible(true);
                // A Class target is read with a null receiver, i.e. as a static field.
                try { target = f.get(target instanceof Class ? null : target); } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
            }
        }
        return target;
    }

    /** The game's state (GameLauncher's numbers) once its screen has finished loading, else -1. */
    public int state() {
        Object screen = staticField("unnamed.BaseScreen", "current.screen");
        // -1 while there is no screen or the screen is still loading. This keeps waitState from
        // matching half-built screens.
        return screen == null || (Boolean) field(screen, "loading") ? -1 : ((Number) staticField("unnamed.BaseScreen", "current.state")).intValue();
    }

    public void waitState(int state) { waitFor(() -> state() == state, "state " + state); }

    /** Reads a field path of the running game's current screen (GameCanvasBase). */
    public Object screenField(String path) { return field(staticField("unnamed.BaseScreen", "current.screen"), path); }

    /** Polls every 10 ms until the condition holds; an exception inside it counts as "not yet". */
    public void waitFor(BooleanSupplier condition, String what) {
        Throwable last = null;
        for (long end = System.currentTimeMillis() + timeoutMillis; System.currentTimeMillis() < end; sleep(10)) {
            // Only RuntimeExceptions are swallowed, such as a null step in a field path before a
            // screen exists. Errors propagate.
            try { if (condition.getAsBoolean()) return; } catch (RuntimeException e) { last = e; }
        }
        // An emulator crash is preferred as the cause over the last failed check.
        throw new AssertionError("timed out waiting for " + what, crash != null ? crash : last);
    }

    /** Ends the MIDlet (destroyApp) and switches the phone off. */
    public void close() { Common.dispose(); Logger.removeAppender(log); }

    /** The display of the MIDlet on the phone (ours, or the launcher's once ours has ended), or null. */
    private static DisplayAccess shown() { MIDletAccess ma = MIDletBridge.getMIDletAccess(); return ma == null ? null : ma.getDisplayAccess(); }

    private void notifyCurrent(String method) {
        onEventThread(() -> {
            try {
                // hideNotify and showNotify are reached through reflection with setAccessible.
                Method m = Displayable.class.getDeclaredMethod(method, Display.class);
                m.setAccessible(true);
                m.invoke(current(), shown().getDisplay());
            } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        });
    }

    private void onEventThread(Runnable r) {
        DisplayAccess da = shown();
        // With no display, r is not run at all.
        if (da == null) return; // between two MIDlets
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failed = new Throwable[1];
        // callSerially runs after everything already queued. Its completion therefore means
        // earlier keys and paints are handled.
        da.getDisplay().callSerially(() -> {
            // The failure is caught here and rethrown on the test thread.
            try { r.run(); } catch (Throwable t) { failed[0] = t; }
            done.countDown();
        });
        for (long end = System.currentTimeMillis() + timeoutMillis; done.getCount() > 0; sleep(2)) {
            // The display changed, so the MIDlet ended and r will never run; the method returns
            // without it.
            if (shown() != da) return; // the MIDlet ended meanwhile and its event thread with it
            if (crash != null || System.currentTimeMillis() > end) throw new AssertionError("MIDP event thread stuck or dead", crash);
        }
        if (failed[0] != null) throw new IllegalStateException(failed[0]);
    }

    private static J2SEButton button(int key) {
        // Only J2SEButton keys are searched, by MIDP key code.
        for (Object b : DeviceFactory.getDevice().getButtons()) if (((J2SEButton) b).getKeyCode() == key) return (J2SEButton) b;
        throw new IllegalArgumentException("the device has no key " + key);
    }

    private static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { throw new IllegalStateException(e); } }
}
