/*
 * Drives the running game end to end through a Phone wrapper: each test boots the MIDlet, steers
 * it with presses and taps, and reads screen and static fields by dotted path to decide when to go
 * on and what to assert. Helpers build on each other: bootToMainMenu reaches state 1, playLevel
 * crosses the level select, and skipIntro pages the opening dialogs with readDialog until phase 1.
 * In play, walkTo, tap and openDoorAt move the hero. Waits poll a condition through phone.waitFor
 * with a label, and letFramesPass is the only timed pause. Each test sets the shared phone field,
 * and switchOff closes it after the test.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.media.Player;
import org.junit.After;
import org.junit.Test;

/** The jobs in a level (ResultStage), played with the phone's keys in MicroEmulator. */
public class PlayJobsTest {
    /**
     * Null until a test creates it, either directly or through bootToMainMenu, and read by every
     * helper.
     */
    private Phone phone;

    @After
    public void switchOff() {
        // The null check covers a test that failed before it created a phone.
        if (phone != null) phone.close();
    }

    /** Switches the phone on with the given best level saved, through the sound prompt (off) to the main menu. */
    private void bootToMainMenu(int bestLevel) {
        phone = new Phone("unnamed.SamMIDlet");
        // With a best level above 0, record "1" is written with the level in byte index 4, the
        // byte savedBestLevel reads, and the phone restarts so the MIDlet starts with it present;
        // with 0 nothing is saved.
        if (bestLevel > 0) {
            phone.saveRecord("1", new byte[] {1, 0, 0, 0, (byte) bestLevel, 0});
            phone.restart();
        }
        phone.waitState(15);
        phone.key(Phone.LEFT);
        phone.key(Phone.FIRE);
        phone.waitState(1);
    }

    /** From the main menu through the level select (it opens at the best level), some levels back, into play. */
    private void playLevel(int levelsBack) {
        // Play sits at list index 1 (see the later assertion), so one RIGHT moves a list that
        // rests on index 0 onto it.
        if (((Number) phone.screenField("list.selectedIndex")).intValue() == 0) phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        phone.waitState(10);
        // Each step back needs the left arrow settled, then presses LEFT and waits for stage 102,
        // so no key lands in the middle of a slide.
        for (int i = 0; i < levelsBack; i++) {
            waitForArrows(true);
            phone.key(Phone.LEFT);
            phone.waitFor(() -> stage() == 102, "the slide");
        }
        // Two FIRE presses, each after the soft keys settle: the first waits for stage 11, the
        // second for stage 103. Each wait also ends once the state leaves 10, so a screen that
        // moves on early does not hang the loop.
        for (int stage : new int[] {11, 103}) {
            waitForArrows(false);
            phone.key(Phone.FIRE);
            phone.waitFor(() -> phone.state() != 10 || stage() == stage, "stage " + stage);
        }
        phone.waitState(9);
        skipIntro();
    }

    /** The level select takes keys once its soft keys (and the left arrow, if asked) have settled. */
    private void waitForArrows(boolean leftArrow) {
        phone.waitFor(() -> {
            int[] panel = (int[]) phone.screenField("panel.frames");
            // The panel is checked only in stage 10 or 11: frames 1 and 5 in its first two slots,
            // and 7 in the third when leftArrow is asked. In any other stage the condition is
            // false and polling goes on.
            return stage() == 10 || stage() == 11 ? panel[0] == 1 && panel[1] == 5 && (!leftArrow || panel[2] == 7) : false;
        }, "the level select's soft keys");
    }

    private int stage() {
        return ((Number) phone.screenField("stage")).intValue();
    }

    /** Lets the game run a few frames (about 40 ms each). */
    private void letFramesPass() {
        // At about 40 ms a frame, 150 ms is roughly three or four frames; the deadline is fixed
        // once, so each poll only compares times.
        long end = System.currentTimeMillis() + 150;
        phone.waitFor(() -> System.currentTimeMillis() > end, "a few frames");
    }

    /** Holds a key for a few frames. */
    private void tap(int key) {
        // The pause after the press and after the release lets the game see the key down in at
        // least one frame and up again before the next tap.
        phone.press(key);
        letFramesPass();
        phone.release(key);
        letFramesPass();
    }

    private int phase() {
        return ((Number) phone.screenField("phase")).intValue();
    }

    private void waitPhase(int phase) {
        phone.waitFor(() -> phase() == phase, "phase " + phase);
    }

    /** Pages through the dialog of the given phase with FIRE until it closes (or the game leaves the level). */
    private void readDialog(int phase) {
        waitPhase(phase);
        // The screen object is captured so the loop notices when the game moves to another screen
        // and stops tapping.
        Object level = phone.staticField("unnamed.BaseScreen", "current.screen");
        phone.waitFor(() -> {
            // FIRE is tapped only while the same screen still shows this phase. The condition is
            // checked again after the tap, so a dialog that closes or a level that ends finishes
            // the wait without an extra press.
            if (phone.staticField("unnamed.BaseScreen", "current.screen") == level && phase() == phase) tap(Phone.FIRE);
            return phone.staticField("unnamed.BaseScreen", "current.screen") != level || phase() != phase;
        }, "the dialog of phase " + phase + " to close");
    }

    /** Intro dialog, the camera tour of the objectives, the first objective's dialog: then play. */
    private void skipIntro() {
        readDialog(7);
        readDialog(8);
        waitPhase(1);
    }

    private int hero(String field) {
        return ((Number) phone.screenField("hero." + field)).intValue();
    }

    private int heroX() {
        return ((Number) phone.staticField("unnamed.GameEntity", "heroX")).intValue();
    }

    /** The width of the HUD's disguise time bar. */
    private int disguiseBar() {
        return ((int[][]) phone.screenField("spriteManager.clipRects"))[2][2];
    }

    private int heroY() {
        return ((Number) phone.staticField("unnamed.GameEntity", "heroY")).intValue();
    }

    /** Walks (holds LEFT or RIGHT) until the hero stands at about x (he slides a little after the key), or the
     *  level leaves play. */
    private void walkTo(int x) {
        // Waiting for hero phase 0 first means the direction is chosen from where he stands, not
        // from the middle of a move.
        phone.waitFor(() -> hero("phase") == 0, "the hero to stand");
        int key = x > heroX() ? Phone.RIGHT : Phone.LEFT;
        phone.press(key);
        // The 10 px margin releases the key early to leave room for the slide. For x = 160 walking
        // right, release comes once heroX reaches 150. The wait also ends if the level phase
        // leaves 1, for example when a dialog opens on the way.
        phone.waitFor(() -> phase() != 1 || (key == Phone.RIGHT ? heroX() >= x - 10 : heroX() <= x + 10), "the hero at " + x);
        phone.release(key);
        phone.waitFor(() -> phase() != 1 || hero("phase") == 0, "the hero to stand");
        // The extra frames let the slide finish before the next step reads the position.
        letFramesPass();
    }

    /** The text of the open level dialog. */
    private String dialog() {
        return (String) phone.screenField("dialog.text.text");
    }

    private int savedBestLevel() {
        // Byte index 4 of the record that bootToMainMenu writes.
        return phone.record("1", 1)[4];
    }

    @Test
    public void theTutorialTeachesEveryMoveToItsEnd() {
        bootToMainMenu(0);
        phone.key(Phone.FIRE);
        phone.waitState(12);
        skipIntro();
        walkTo(160);
        waitPhase(9);
        // The assertion message is the dialog text itself, so a failure shows what the game said.
        assertTrue(dialog(), dialog().startsWith("Well done. The door ahead is locked"));
        readDialog(9);

        walkTo(400);
        tap(Phone.FIRE);
        // Before the keycard is held, FIRE at the door leaves its first sprite frame at 0.
        assertEquals("the door needs the keycard", 0, frame("doors", 0));
        walkTo(224);
        phone.press(Phone.UP);
        phone.waitFor(() -> hero("floor") == 1 && hero("phase") == 0, "the hero up the stairs");
        phone.release(Phone.UP);
        walkTo(384);
        assertEquals("the keycard is held", 1, hero("maxProgress"));
        walkTo(288);
        phone.press(Phone.DOWN);
        phone.waitFor(() -> hero("floor") == 0 && hero("phase") == 0, "the hero down the stairs");
        phone.release(Phone.DOWN);
        openDoorAt(400);
        walkTo(496);
        tap(Phone.FIRE);
        readDialog(9);

        walkTo(672);
        tap(Phone.FIRE);
        // UP is tapped on every poll until heroY drops below 304, showing the lift has started;
        // the ride then ends at exactly 240.
        phone.waitFor(() -> {
            tap(Phone.UP);
            return heroY() < 304;
        }, "the lift to go up");
        phone.waitFor(() -> heroY() == 240, "the ride up");
        phone.waitFor(() -> {
            // FIRE is tapped while the hero is in phase 6, until he stands on floor 1.
            if (hero("phase") == 6) tap(Phone.FIRE);
            return hero("floor") == 1 && hero("phase") == 0;
        }, "the hero out of the lift");
        walkTo(780);
        tap(Phone.FIRE);
        phone.waitFor(() -> frame("guards", 0) == 14, "the guard knocked out");
        // While the hero stands, FIRE is tapped until his timer turns positive, the sign that the
        // uniform is on.
        phone.waitFor(() -> {
            if (hero("phase") == 0) tap(Phone.FIRE);
            return hero("timer") > 0;
        }, "the uniform on");
        phone.waitFor(() -> ((int[]) phone.screenField("spriteManager.frames"))[3] != 0, "the HUD to show the uniform");
        // A width strictly between 1 and 64 shows the bar is counting down and has not run out.
        phone.waitFor(() -> disguiseBar() > 1 && disguiseBar() < 64, "the HUD to count the disguise down");
        walkTo(928);
        tap(Phone.FIRE);
        readDialog(9);
        walkTo(1024);
        tap(Phone.FIRE);
        phone.waitFor(() -> hero("floor") == 0 && heroX() > 1100, "the way out through the doors");
        walkTo(1216);
        readDialog(9);
        phone.waitState(13);
    }

    /** The frame of the first sprite of a level object of ResultStage's array. */
    private int frame(String array, int index) {
        // Takes the element at index from the named screen array, reads its frames field through
        // Phone.field and returns slot 0.
        return ((int[]) Phone.field(((Object[]) phone.screenField(array))[index], "frames"))[0];
    }

    /** Stands still at the door and presses FIRE until it opens. */
    private void openDoorAt(int x) {
        walkTo(x);
        // FIRE is tapped on every poll until the first door's frame leaves 0, so a press lost
        // between frames is simply repeated.
        phone.waitFor(() -> {
            tap(Phone.FIRE);
            return frame("doors", 0) != 0;
        }, "the door to open");
    }

    @Test
    public void pauseStopsTheMusicAndContinueRestartQuitWork() {
        // Unlike bootToMainMenu, there is no saved level and only FIRE is pressed at state 15,
        // skipping the LEFT that helper's comment ties to sound off.
        phone = new Phone("unnamed.SamMIDlet");
        phone.waitState(15);
        phone.key(Phone.FIRE);
        phone.waitState(1);
        playLevel(0);
        tap(Phone.SOFT_RIGHT);
        waitPhase(2);
        assertTrue((Boolean) phone.screenField("paused"));
        // Pausing leaves the first channel's player PREFETCHED; Continue brings it back to
        // STARTED.
        assertEquals("the music stops", Player.PREFETCHED, musicState());
        openPauseMenu();
        tap(Phone.FIRE);
        waitPhase(1);
        assertFalse("Continue", (Boolean) phone.screenField("paused"));
        assertEquals("the music goes on", Player.STARTED, musicState());

        // Hiding and showing the phone pauses the level without any key, since phase 2 follows.
        phone.hide();
        phone.show();
        waitPhase(2);
        openPauseMenu();
        // Restart lies one DOWN below the first entry, Quit two; SOFT_RIGHT then answers Restart's
        // question and the intro starts again at phase 7.
        tap(Phone.DOWN);
        tap(Phone.FIRE);
        phone.waitFor(() -> (Boolean) phone.screenField("menuOpen"), "Restart's question");
        tap(Phone.SOFT_RIGHT);
        waitPhase(7);

        skipIntro();
        tap(Phone.SOFT_RIGHT);
        openPauseMenu();
        tap(Phone.DOWN);
        tap(Phone.DOWN);
        tap(Phone.FIRE);
        phone.waitFor(() -> (Boolean) phone.screenField("menuOpen"), "Quit's question");
        // FIRE on the question takes the default, No, and closes it. The question is then
        // reopened, and RIGHT moves to the other answer before FIRE quits to state 10.
        tap(Phone.FIRE);
        phone.waitFor(() -> !(Boolean) phone.screenField("menuOpen"), "No, the default");
        tap(Phone.FIRE);
        phone.waitFor(() -> (Boolean) phone.screenField("menuOpen"), "Quit's question again");
        tap(Phone.RIGHT);
        tap(Phone.FIRE);
        phone.waitState(10);
        // After quitting, the controller's currentIndex is 11.
        assertEquals("the menu track", 11, ((Number) phone.staticField("unnamed.MediaPlaybackController", "instance.currentIndex")).intValue());
    }

    private int musicState() {
        // The state is read by reflection through Player.getState on the first channel of the
        // controller's player; a reflection failure becomes an IllegalStateException.
        Object player = ((Object[]) phone.staticField("unnamed.MediaPlaybackController", "instance.player.channels"))[0];
        try {
            return (Integer) Player.class.getMethod("getState").invoke(player);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void openPauseMenu() {
        // Keys go to the pause menu only once its list is enabled.
        phone.waitFor(() -> (Boolean) phone.screenField("menuList.enabled"), "the pause menu");
    }

    @Test
    public void caughtHeroStartsAgainFromTheLastCheckpoint() {
        bootToMainMenu(0);
        playLevel(0);
        // Walking to x = 80 ends in phase 4, and FIRE starts the level over. With no checkpoint
        // passed, the hero is back at x = 200.
        walkTo(80);
        waitPhase(4);
        tap(Phone.FIRE);
        skipIntro();
        assertEquals("no checkpoint yet: the level start", 200, heroX());

        // Passing x = 280 first means the next capture puts him back at 282 instead.
        walkTo(280);
        walkTo(80);
        waitPhase(4);
        tap(Phone.FIRE);
        waitPhase(1);
        assertEquals("back at the checkpoint", 282, heroX());
    }

    @Test
    public void objectivesSwitchOnOnlyInTheirOrder() {
        bootToMainMenu(1);
        playLevel(0);
        // On the way to 760 the first objective switches on and its dialog opens (cursor 1). A
        // second walk there keeps phase 1 with the cursor at 2.
        walkTo(760);
        waitPhase(9);
        assertEquals("the first one, on the way", 1, cursor());
        readDialog(9);
        walkTo(760);
        letFramesPass();
        assertEquals("the exit waits for the others", 1, phase());
        assertEquals(2, cursor());
    }

    private int cursor() {
        return ((Number) phone.screenField("objectiveCursor")).intValue();
    }

    @Test
    public void replayingALevelKeepsTheBestLevelAndGoesOnToTheNext() {
        bootToMainMenu(2);
        // With a best level of 2 and two levels back, an earlier level is replayed. The saved best
        // stays 2, and FIRE on state 13 leads to play with SaveData.level at 1.
        playLevel(2);
        walkTo(340);
        openDoorAt(360);
        walkTo(420);
        readDialog(9);
        walkTo(540);
        tap(Phone.FIRE);
        readDialog(9);
        phone.waitState(13);
        assertEquals(2, savedBestLevel());
        phone.key(Phone.FIRE);
        phone.waitState(9);
        assertEquals(1, ((Number) phone.staticField("unnamed.SaveData", "level")).intValue());
    }

    @Test
    public void finishingLevelTwoSavesProgressAndShowsTheChapterPicture() {
        bootToMainMenu(2);
        playLevel(0);
        walkTo(420);
        readDialog(9);
        walkTo(530);
        tap(Phone.FIRE);
        readDialog(9);
        walkTo(640);
        readDialog(9);
        // This finish ends in state 14 instead of 13 and raises the saved best to 3.
        phone.waitState(14);
        assertEquals(3, savedBestLevel());

        // After a restart, the main menu rests on index 1 and the level map on levelIndex 4. RIGHT
        // from there leaves the stage at 10.
        phone.restart();
        phone.waitState(15);
        phone.key(Phone.FIRE);
        phone.waitState(1);
        assertEquals("Play is offered first", 1, ((Number) phone.screenField("list.selectedIndex")).intValue());
        phone.key(Phone.FIRE);
        phone.waitState(10);
        waitForArrows(true);
        assertEquals("the level map opens at level 3", 4, ((Number) phone.screenField("levelIndex")).intValue());
        phone.key(Phone.RIGHT);
        letFramesPass();
        assertEquals("level 4 is locked", 10, stage());
    }

    @Test
    public void theLastLevelEndsWithTheAlarmAndTheMainMenu() {
        // With 10 saved, playLevel(0) starts at the best level. Its camera x of 580 is 700 less
        // 120. After the final dialog the game returns to state 1, and the saved best stays 10.
        bootToMainMenu(10);
        playLevel(0);
        walkTo(540);
        tap(Phone.FIRE);
        waitPhase(9);
        assertEquals("the camera on the alarm", 700 - 120, ((int[]) phone.screenField("cameraPos"))[0]);
        readDialog(9);
        phone.waitState(1);
        assertEquals("no level after the last", 10, savedBestLevel());
    }
}
