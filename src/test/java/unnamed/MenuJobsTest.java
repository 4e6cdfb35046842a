/*
 * Drives the game's menus end to end by pressing keys on an emulated phone and reading the running
 * game's fields. Each test switches a fresh phone on, walks from the splash through the sound
 * prompt into the main menu and its items, and checks screen states, the selected item, the record
 * store and the music channel. Helpers wrap the common walks. Every wait goes through
 * Phone.waitFor, so a reading that throws while screens change counts as not ready yet. The
 * after-hook closes the phone so the next test can start its own.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The jobs around the menus, played with the phone's keys in MicroEmulator. */
public class MenuJobsTest {
    /**
     * Set by each test; JUnit makes a new test instance per test method, so this starts null.
     */
    private Phone phone;

    @After
    public void switchOff() {
        // Stays null when the Phone constructor threw, because the field is only assigned once it
        // returns.
        if (phone != null) phone.close();
    }

    /** Switches the phone on and waits for the sound prompt that follows the splash. */
    private void bootToSoundPrompt() {
        phone = new Phone("unnamed.SamMIDlet");
        phone.waitState(15);
    }

    private void bootToMainMenu() {
        bootToSoundPrompt();
        // FIRE at the prompt accepts whichever choice is preselected, then the helper waits for
        // state 1, the main menu.
        phone.key(Phone.FIRE);
        phone.waitState(1);
    }

    /** From the main menu: moves right to the item and opens it. */
    private void openItem(int rightPresses, int state) {
        // Presses are counted from whatever item is selected now, so callers rely on where the
        // menu stands; from Tutorial (0), two presses land on item 2.
        for (int i = 0; i < rightPresses; i++) phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        phone.waitState(state);
    }

    /** The level select's sub-screen. */
    private int stage() {
        return ((Number) phone.screenField("stage")).intValue();
    }

    /** The level select takes keys once its soft-key animations have settled. */
    private void waitForArrows() {
        phone.waitFor(() -> {
            int[] panel = (int[]) phone.screenField("panel.frames");
            return panel[0] == 1 && panel[1] == 5;
        }, "the soft keys");
    }

    /** In the level select: FIRE shows the current level's card. */
    private void pickLevelCard() {
        waitForArrows();
        phone.key(Phone.FIRE);
        // Stage 11 is the card; waiting for the arrows again lets the card take the caller's next
        // key.
        phone.waitFor(() -> stage() == 11, "the level card");
        waitForArrows();
    }

    /** Waits until the game has run a few more frames. */
    private void letFramesPass() {
        // totalTime has to rise by more than 200 from this reading before the wait ends, which
        // gives the game time to act on any key still queued.
        int start = ((Number) phone.screenField("totalTime")).intValue();
        phone.waitFor(() -> ((Number) phone.screenField("totalTime")).intValue() > start + 200, "a few frames");
    }

    private int scrollPosition() {
        return ((Number) phone.screenField("board.scrollPos")).intValue();
    }

    private int selectedItem() {
        return ((Number) phone.screenField("list.selectedIndex")).intValue();
    }

    private int soundChoiceInRecordStore() {
        // Store "0", record 1: bytes 4 to 7 form a big-endian int, so 0,0,0,1 gives 1. The low
        // three bytes are masked with 255 so their sign does not spill into higher bits; byte 4
        // needs no mask because the shift by 24 pushes its sign bits out.
        byte[] record = phone.record("0", 1);
        return record[4] << 24 | (record[5] & 255) << 16 | (record[6] & 255) << 8 | record[7] & 255;
    }

    private boolean musicPlaying() {
        Object channel = phone.staticField("unnamed.MediaPlaybackController", "instance.player.channels");
        // A null channels array reads as silence; otherwise slot 0 must hold a player.
        return channel != null && ((Object[]) channel)[0] != null;
    }

    @Test
    public void splashShowsForSevenSecondsThenTheSoundPrompt() {
        // The clock starts before the phone is built, so emulator start-up time counts toward the
        // 7000 ms lower bound.
        long start = System.currentTimeMillis();
        phone = new Phone("unnamed.SamMIDlet");
        phone.waitState(0);
        assertEquals("the splash is drawn on white", 0xFFFFFF, phone.pixel(120, 200));
        phone.waitState(15);
        assertTrue(System.currentTimeMillis() - start >= 7000);
        assertEquals("Sound", ((String[]) phone.screenField("board.texts"))[0]);
        Object[] items = (Object[]) phone.screenField("items");
        assertEquals("Off", ((String[]) Phone.field(items[0], "board.texts"))[0]);
        assertEquals("On", ((String[]) Phone.field(items[1], "board.texts"))[0]);
    }

    @Test
    public void soundPromptStoresTheChoiceAndStartsTheMenuTrack() {
        bootToSoundPrompt();
        // LEFT then RIGHT ends on item 1, On, whatever the default was, so the stored choice must
        // be 1.
        phone.key(Phone.LEFT);
        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        phone.waitState(1);
        assertEquals(1, soundChoiceInRecordStore());
        assertTrue(musicPlaying());
        assertEquals(11, ((Number) phone.staticField("unnamed.MediaPlaybackController", "instance.currentIndex")).intValue());
    }

    @Test
    public void mainMenuMovesOneItemPerPressAndWrapsAround() {
        bootToMainMenu();
        assertEquals("Tutorial first while no level is completed", 0, selectedItem());
        phone.key(Phone.LEFT);
        // LEFT from item 0 wraps to item 4, so the menu has five items.
        phone.waitFor(() -> selectedItem() == 4, "a wrap to Exit");
        // press without release keeps the key down while many frames pass; the checks below
        // require that this moves the selection one step only.
        phone.press(Phone.RIGHT);
        phone.waitFor(() -> selectedItem() == 0, "a wrap to Tutorial");
        long held = System.currentTimeMillis() + 400;
        phone.waitFor(() -> System.currentTimeMillis() > held, "a key held over many frames");
        phone.release(Phone.RIGHT);
        letFramesPass();
        assertEquals("a held key moves once", 0, selectedItem());
        phone.key(Phone.RIGHT);
        phone.waitFor(() -> selectedItem() == 1, "Play");
        phone.key(Phone.FIRE);
        phone.waitState(10);
    }

    @Test
    public void soundOptionSwitchesTheMusicOffAndGoesBack() {
        bootToSoundPrompt();
        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        phone.waitState(1);
        // With On stored, two right presses from Tutorial open item 2, the sound option, which is
        // state 6.
        openItem(2, 6);
        phone.key(Phone.SOFT_LEFT);
        phone.waitState(1);
        assertTrue("back without a change", musicPlaying());
        // Counting again from item 0 relies on the menu coming back on Tutorial after the sound
        // option closes.
        openItem(2, 6);
        phone.key(Phone.LEFT);
        phone.key(Phone.FIRE);
        phone.waitState(1);
        assertEquals(0, soundChoiceInRecordStore());
        assertFalse(musicPlaying());
        // One press reaches Play and the level select; the music must stay off once a level
        // starts.
        openItem(1, 10);
        pickLevelCard();
        phone.key(Phone.FIRE);
        phone.waitState(9);
        assertFalse("the music stays off in a level", musicPlaying());
    }

    @Test
    public void aboutShowsTheVersionScrollsAndGoesBack() {
        bootToMainMenu();
        openItem(3, 4);
        String text = (String) phone.screenField("board.text.text");
        assertTrue(text, text.contains("1.98.36"));
        phone.key(Phone.DOWN);
        phone.waitFor(() -> scrollPosition() == 1, "a scroll down");
        phone.key(Phone.UP);
        phone.waitFor(() -> scrollPosition() == 0, "a scroll up");
        phone.key(Phone.SOFT_LEFT);
        phone.waitState(1);
    }

    @Test
    public void levelSelectKeepsLockedLevelsOutAndStartsTheLevel() {
        bootToMainMenu();
        openItem(1, 10);
        waitForArrows();
        // Two presses toward later levels must leave the list (stage 10) on level 0, because level
        // 1 is locked.
        phone.key(Phone.RIGHT);
        phone.key(Phone.RIGHT);
        letFramesPass();
        assertEquals("level 1 is locked", 10, stage());
        assertEquals(0, ((Number) phone.screenField("levelIndex")).intValue());
        pickLevelCard();
        assertEquals("Warehouse", ((String[]) phone.screenField("messageBox.texts"))[0]);
        phone.key(Phone.SOFT_LEFT);
        phone.waitFor(() -> stage() == 10, "back to the level list");
        waitForArrows();
        // SOFT_RIGHT is checked as a second way to open the card from the list.
        phone.key(Phone.SOFT_RIGHT);
        phone.waitFor(() -> stage() == 11, "the level card again");
        waitForArrows();
        phone.key(Phone.FIRE);
        phone.waitState(9);
        assertEquals(0, ((Number) phone.staticField("unnamed.SaveData", "level")).intValue());
    }

    @Test
    public void aSlideInTheLevelSelectChangesTheLevelAtAnyFrameTime() throws Exception {
        phone = new Phone("unnamed.SamMIDlet");
        // The record is written before restart, so the fresh copy of the game reads it at
        // start-up.
        phone.saveRecord("1", new byte[] {1, 0, 0, 0, 1, 0});
        phone.restart();
        phone.waitState(15);
        phone.key(Phone.FIRE);
        phone.waitState(1);
        // Reaches Play from either start item: one press from Tutorial, none when the menu opens
        // on any other item.
        openItem(selectedItem() == 0 ? 1 : 0, 10);
        Object canvas = phone.staticField("unnamed.App", "canvas");
        // setFrameDelay is invoked reflectively on the running canvas, because the test's own copy
        // of the class is not the one the MIDlet runs; 50 changes the frame timing under which the
        // slide must still work.
        canvas.getClass().getMethod("setFrameDelay", int.class).invoke(canvas, 50);
        phone.waitFor(() -> stage() == 10 && ((int[]) phone.screenField("panel.frames"))[2] == 7, "the left arrow");
        phone.key(Phone.LEFT);
        // Stage 102 is the slide; the test waits for it to begin and to end back at stage 10, then
        // expects level index 0.
        phone.waitFor(() -> stage() == 102, "the slide");
        phone.waitFor(() -> stage() == 10, "the end of the slide");
        assertEquals(0, ((Number) phone.screenField("levelIndex")).intValue());
    }

    @Test
    public void exitEndsTheMidlet() {
        bootToMainMenu();
        // LEFT from Tutorial wraps to Exit; ending the MIDlet does not stop the JVM, so the test
        // waits for destroyed().
        phone.key(Phone.LEFT);
        phone.key(Phone.FIRE);
        phone.waitFor(phone::destroyed, "the MIDlet to end");
    }

    @Test
    public void theSoundChoiceIsReadBackAfterARestart() {
        bootToSoundPrompt();
        // selected holds the prompt's chosen item, and 1 is On.
        assertEquals("sound on by default", 1, ((Number) phone.screenField("selected")).intValue());
        phone.key(Phone.LEFT);
        phone.key(Phone.FIRE);
        phone.waitState(1);
        // restart keeps the record store, so the new copy must read the Off choice back into
        // SaveData and preselect it on the prompt.
        phone.restart();
        phone.waitState(15);
        assertEquals(0, ((Number) phone.staticField("unnamed.SaveData", "soundChoice")).intValue());
        assertEquals("the prompt offers the saved choice", 0, ((Number) phone.screenField("selected")).intValue());
    }
}
