package unnamed;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the jobs rest on, through the game's own classes (this test's copies, not the running MIDlet's). */
public class RulesTest {
    private static Phone phone;

    /** The phone's fonts and images exist only while a phone is on. */
    @BeforeClass
    public static void switchOn() {
        phone = new Phone("unnamed.SamMIDlet");
    }

    @AfterClass
    public static void switchOff() {
        phone.close();
    }

    @Test
    public void thePoolReusesAShapeLoadedForTheSameSheetAndStartsAgainAfterDispose() {
        ResourcePool.acquire(3083, 3076);
        ResourcePool.acquire(3080, -1);
        ResourcePool.acquire(3080, 3076);
        int slot = ResourcePool.getShapeSlot();
        ResourcePool.acquire(3080, 3076);
        // Acquiring the same pair again must keep the shape slot.
        assertEquals(slot, ResourcePool.getShapeSlot());
        ResourcePool.dispose();
        ResourcePool.acquire(3080, 3076);
        // Dispose empties the pool, so the next shape takes slot 0.
        assertEquals(0, ResourcePool.getShapeSlot());
    }

    /** Board lays its text out 5 px narrower than its box: a box with no width still shows one letter a line. */
    @Test(timeout = 5000)
    public void textNarrowerThanALetterTakesOneLetterALine() {
        // Width 0 less the 5 px margin gives three letters on three lines. The timeout turns a
        // layout that never ends into a failure.
        assertEquals(3, new TextBlock(null).layout(new GlyphFont(), "Sam", 0 - 5));
    }

    @Test
    public void aZeroSeedStillGivesChangingNumbers() {
        XorShiftRandom random = new XorShiftRandom(0);
        // Xorshift from a zero state stays at zero.
        assertNotEquals(random.nextInt(), random.nextInt());
    }
}
