/*
 * Checks that the game's resources load by calling its own loaders inside one running MIDlet,
 * through reflection on the MIDlet's copy of each class. Tables list the sprite-set, sheet and
 * text ids to probe; each test walks its table and asserts counts or non-empty results, naming the
 * failing id in the message. A single phone serves the whole class, switched on before the first
 * test and closed after the last.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Every resource the code names loads through the game's own loaders, inside the running MIDlet. */
public class PacksTest {
    /** Ranges {first, last} of the sprite sets and the sheets the code asks for (bank << 10 | index). */
    private static final int[][] SETS = {{1024, 1024}, {2048, 2048}, {3072, 3078}, {4096, 4107}, {5120, 5132},
            {6144, 6154}, {7168, 7184}, {8192, 8201}, {9216, 9232}, {10240, 10244}, {11264, 11271}, {12288, 12295},
            {13312, 13315}, {14336, 14337}, {18432, 18435}};
    /**
     * Each bank's sheets follow its sets: bank 3's sets run 3072 to 3078 (indices 0 to 6) and its
     * sheets 3079 to 3085, while banks 15 and 17 appear only here.
     */
    private static final int[][] SHEETS = {{1025, 1026}, {2049, 2049}, {3079, 3085}, {4108, 4119}, {5133, 5145},
            {6155, 6165}, {7185, 7201}, {8202, 8211}, {9233, 9249}, {10245, 10249}, {11272, 11279}, {12296, 12303},
            {13316, 13319}, {14338, 14340}, {15360, 15379}, {17408, 17410}, {18436, 18439}};
    /** Text ids the screens and levels read. */
    private static final int[] TEXTS = {0, 7, 9, 10, 11, 12, 13, 15, 16, 17, 20, 21, 23, 25, 26, 27, 32, 33, 34, 35,
            36, 37, 38, 42, 48, 53, 56, 60, 64, 67, 71, 78, 81, 84, 85};

    /**
     * Shared by every test; waiting for state 15 first means the game is past its splash before
     * any loader is called.
     */
    private static Phone phone;

    @BeforeClass
    public static void switchOn() {
        phone = new Phone("unnamed.SamMIDlet");
        phone.waitState(15);
    }

    @AfterClass
    public static void switchOff() {
        phone.close();
    }

    private static Object call(String className, String method, Object... args) throws Exception {
        // getMethods lists public methods only; the first one with the right name and argument
        // count is invoked with a null target, so it must be static, and reflection unboxes the
        // Integer arguments into int parameters.
        for (Method m : phone.cls(className).getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(null, args);
        }
        throw new NoSuchMethodException(method);
    }

    @Test
    public void spriteSetsHaveTheGroupsAndAnimationsTheCodeShows() throws Exception {
        for (int[] range : SETS) {
            for (int id = range[0]; id <= range[1]; id++) {
                Object set = call("unnamed.ResourceManager", "loadSpriteSet", id);
                // Every set must report more than 46 groups and more than 27 entries.
                assertTrue("set " + id, (Integer) set.getClass().getMethod("getGroupCount").invoke(set) > 46);
                assertTrue("set " + id, (Integer) set.getClass().getMethod("getEntryCount").invoke(set) > 27);
            }
        }
    }

    @Test
    public void sheetsHaveFramesAndFontsFallBackToThePhoneFont() throws Exception {
        for (int[] range : SHEETS) {
            for (int id = range[0]; id <= range[1]; id++) {
                Object[] frames = (Object[]) call("unnamed.ResourceManager", "loadSprites", id);
                assertTrue("sheet " + id, frames != null && frames.length >= 8);
            }
        }
        // Bank 19's first two ids must yield null, which the test name ties to the phone-font
        // fallback.
        assertNull(call("unnamed.ResourceManager", "loadSprites", 19456));
        assertNull(call("unnamed.ResourceManager", "loadSprites", 19457));
    }

    @Test
    public void textsMusicAndLevelsLoad() throws Exception {
        // The text table comes from the running game's cache, and its get(int) is found by
        // reflection on that object's class.
        Object texts = phone.staticField("unnamed.LayerCache", "instance.texts");
        for (int id : TEXTS) {
            assertNotEquals("text " + id, "", texts.getClass().getMethod("get", int.class).invoke(texts, id));
        }
        for (int id = 21504; id <= 21509; id++) {
            DataInputStream midi = (DataInputStream) call("unnamed.ResourceManager", "getStream", id);
            // The first four bytes must be the Standard MIDI File header tag.
            assertEquals("music " + id, 0x4d546864, midi.readInt());
        }
        Object levels = phone.staticField("unnamed.App", "level");
        // Modes -1 to 10, twelve in all, must each set a hero start and report at least one
        // objective rect and one keycard zone.
        for (int mode = -1; mode <= 10; mode++) {
            levels.getClass().getMethod("setMode", int.class).invoke(levels, mode);
            assertNotNull("hero start of level " + mode, Phone.field(levels, "heroStart"));
            assertTrue("objectives of level " + mode, ((Number) Phone.field(levels, "rectCount")).intValue() > 0);
            assertTrue("keycards of level " + mode, ((Number) Phone.field(levels, "zoneCount")).intValue() > 0);
        }
        assertNotNull(call("unnamed.ResourceManager", "getImage", 22540));
    }
}
