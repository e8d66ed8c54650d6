/*
 * Drives the game through the Phone helper to level 5-5 and checks the boss fight. Bonk is placed
 * right above the boss's middle and dives with FIRE, while large actionLock and invincibleTimer
 * values keep shots and touches from interrupting him. One test lands eight hits, each after the
 * boss stops blinking, and expects story stage 6 followed by a result screen with a record. The
 * other checks that a dive during the blink, or a plain touch, adds no hit and that the touch
 * hurts Bonk.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class BossTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        // Quitting in @After releases each test's phone even when an assertion fails.
        if (phone != null) phone.quit();
    }

    private Object boss() throws Exception {
        // The canvas field is read afresh on each call.
        return phone.of(phone.canvas(), "boss");
    }

    /** Bonk above the boss's middle, diving; no shot or touch may hurt him meanwhile. */
    private void diveOnTheBoss() throws Exception {
        Object boss = boss();
        phone.setOf(phone.player(), "actionLock", 1000);
        phone.setOf(phone.player(), "invincibleTimer", 1000);
        // posX >> 20 turns 16.16 pixels into a 16-pixel column: 400 pixels gives column 25. Row 1
        // starts high above the boss, and posX then puts Bonk 8 pixels into its body.
        phone.place(phone.numOf(boss, "posX") >> 20, 1);
        phone.setOf(phone.player(), "posX", phone.numOf(boss, "posX") + (8 << 16));
        phone.press(Phone.FIRE);
    }

    /** Dives until the boss has taken that many hits: it moves and jumps, so a dive may miss. */
    private void hitTheBoss(Object boss, int hit) throws Exception {
        // At most 15 dives are tried. Each wait ends on the hit or once Bonk leaves the dive
        // phases 16 and 18, and the final check fails if no dive landed.
        for (int tries = 0; tries < 15 && phone.numOf(boss, "hits") < hit; tries++) {
            diveOnTheBoss();
            phone.waitFor(() -> phone.numOf(boss, "hits") == hit || phone.phase() != 16 && phone.phase() != 18, 3000);
        }
        assertEquals(hit, phone.numOf(boss, "hits"));
    }

    private void toTheBoss() throws Exception {
        phone = Phone.start(true);
        phone.newGame();
        phone.goTo(5, 5);
        phone.place(20, 7);
        // A boss frame width of 32 marks it as ready.
        phone.waitFor(() -> phone.numOf(boss(), "frameW") == 32, 3000);
    }

    @Test
    public void eightDivesEndTheGameThroughStorySixWithARecord() throws Exception {
        toTheBoss();
        Object boss = boss();
        for (int hit = 1; hit <= 8; hit++) {
            // A dive during the blink does not count, so each hit waits for flashTimer to reach 0.
            phone.waitFor(() -> phone.numOf(boss, "flashTimer") == 0, 5000);
            hitTheBoss(boss, hit);
        }
        phone.waitScreen(27);
        assertEquals(6, phone.numOf(phone.canvas(), "stage"));
        // Eight FIRE presses 200 ms apart step through the story to the result screen.
        for (int step = 0; step < 8; step++) {
            Thread.sleep(200);
            phone.press(Phone.FIRE);
        }
        phone.waitScreen(11);
        assertEquals("Well done!", phone.text(23));
        assertTrue(Integer.parseInt(phone.text(25)) >= 1000);
        assertTrue((Boolean) phone.of(phone.canvas(), "newRecord"));
        String score = phone.text(25);
        // The best-record entry shows the score with two leading spaces.
        assertEquals("  " + score, phone.bestRecordAfterResult());
    }

    @Test
    public void onlyADiveOnTheHitBoxHitsAndATouchHurts() throws Exception {
        toTheBoss();
        Object boss = boss();
        hitTheBoss(boss, 1);
        // A landed dive bounces Bonk into phase 10 and starts the boss blinking.
        assertEquals(10, phone.phase());
        assertTrue(phone.numOf(boss, "flashTimer") > 0);
        // while it blinks a dive does nothing
        diveOnTheBoss();
        phone.waitFor(() -> phone.phase() == 2, 3000);
        assertEquals(1, phone.numOf(boss, "hits"));
        // walking into its body hurts Bonk and does not hit it
        phone.waitFor(() -> phone.numOf(boss, "flashTimer") == 0, 5000);
        phone.setOf(phone.player(), "actionLock", 0);
        phone.setOf(phone.player(), "invincibleTimer", 0);
        // With both timers cleared, standing 4 pixels inside the boss hurts Bonk (phase 28).
        phone.setOf(phone.player(), "posX", phone.numOf(boss, "posX") + (4 << 16));
        phone.waitFor(() -> phone.phase() == 28, 2000);
        assertEquals(1, phone.numOf(boss, "hits"));
    }
}
