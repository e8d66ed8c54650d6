/*
 * Plays the time trial levels of world 9 by placing the player, forcing fields and pressing keys.
 * It checks the timer, clock pickups, the kept best time, coin counting in level 4, game over and
 * per-level hints. startLevel enters a level from the main menu and returns once play or its hint
 * screen is ready. Tests end by backing out to the time trial list or the main menu.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class TimeTrialTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) phone.quit();
    }

    /**
     * Moves the selection to entry level-1 on screen 10 and checks the load uses world 9 and that
     * level id; screen 29 is accepted because with hints on a hint appears before play.
     */
    private void startLevel(int level, boolean hints) throws Exception {
        phone.set("BonksCanvas", "hintsOn", hints);
        phone.choose(2);
        phone.waitScreen(10);
        while (phone.num("BonksCanvas", "menuSel") != level - 1) phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // Catches the load while it is in progress: nextScreen is 7 and screenReady is still
        // false.
        phone.waitFor(() -> phone.num("BonksCanvas", "nextScreen") == 7 && !(Boolean) phone.get("BonksCanvas", "screenReady"), 3000);
        assertEquals(9, phone.num("BonksCanvas", "worldId"));
        assertEquals(level, phone.num("BonksCanvas", "levelId"));
        phone.waitFor(() -> (phone.screen() == 7 || phone.screen() == 29) && (Boolean) phone.get("BonksCanvas", "screenReady"), 5000);
        Thread.sleep(150);
    }

    @Test
    public void aRunCountsTimeClocksTakeSecondsOffAndTheBestTimeIsKept() throws Exception {
        phone = Phone.start(true);
        phone.toMainMenu(false);
        startLevel(1, false);
        // Waits for at least 6 counted seconds before the player is moved to the clocks.
        phone.waitFor(() -> phone.num("BonksCanvas", "timeSeconds") >= 6, 9000);
        int time = phone.num("BonksCanvas", "timeSeconds");
        // place works in 16-pixel tiles stored as 16.16 fixed point: tile (12, 41) is pixel (192,
        // 656); the time must then not grow, and after the second spot it must drop by at least 4.
        phone.place(12, 41);
        phone.waitFor(() -> phone.num("BonksCanvas", "timeSeconds") <= time, 2000);
        int before = phone.num("BonksCanvas", "timeSeconds");
        phone.place(30, 31);
        phone.waitFor(() -> phone.num("BonksCanvas", "timeSeconds") <= before - 4, 2000);
        // Tile (85, 8) ends the run on result screen 17, whose text 44 shows the time as 00:ss,
        // e.g. 7 s as "00:07".
        phone.place(85, 8);
        phone.waitScreen(17);
        int result = phone.num("BonksCanvas", "timeSeconds");
        assertEquals(String.format("00:%02d", result), phone.text(44));
        assertTrue((Boolean) phone.of(phone.canvas(), "newRecord"));
        phone.press(Phone.LEFT_SOFT);
        phone.waitScreen(10);
        phone.quit();

        // After the restart, the kept best time shows in text 38 as 0:ss after the level name.
        phone = Phone.start(false);
        phone.toMainMenu(false);
        phone.choose(2);
        phone.waitScreen(10);
        for (int i = 0; i < 4; i++) phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitScreen(16);
        assertEquals(String.format("Meadow dash  0:%02d", result), phone.text(38));
    }

    @Test
    public void tenCoinsEndCoinRain() throws Exception {
        phone = Phone.start(true);
        phone.toMainMenu(false);
        startLevel(4, false);
        // Each try sets actionLock to 100000, presses UP and waits 700 ms, repeating until the
        // first coin is counted.
        phone.place(10, 7);
        // jumping into the coins that the dropper lets fall counts them
        while (phone.num("BonksCanvas", "coins") == 0) {
            phone.setOf(phone.player(), "actionLock", 100000);
            phone.press(Phone.UP);
            Thread.sleep(700);
        }
        // Forcing the count to 9 means one more caught coin reaches 10, which must freeze the
        // level.
        phone.set("BonksCanvas", "coins", (byte) 9);
        while (phone.num("BonksCanvas", "coins") < 10) {
            phone.setOf(phone.player(), "actionLock", 100000);
            phone.press(Phone.UP);
            Thread.sleep(700);
        }
        assertTrue((Boolean) phone.get("BonksCanvas", "levelFrozen"));
        // FIRE is held back until keyDelay reaches 0; then it leads to result screen 17.
        phone.waitFor(() -> phone.numOf(phone.player(), "keyDelay") == 0, 5000);
        phone.press(Phone.FIRE);
        phone.waitScreen(17);
        phone.press(Phone.LEFT_SOFT);
        phone.waitScreen(10);
    }

    @Test
    public void deathShowsGameOverAndAKeyReturnsToTheMenu() throws Exception {
        phone = Phone.start(true);
        phone.toMainMenu(false);
        startLevel(3, false);
        // With health 0 and heartFraction 1, placing the player at tile (66, 5) must reach phase
        // 32 within 4 s, with text 19 reading "Game over".
        phone.setOf(phone.player(), "health", (byte) 0);
        phone.setOf(phone.player(), "heartFraction", (byte) 1);
        phone.place(66, 5);
        phone.waitFor(() -> phone.phase() == 32, 4000);
        assertEquals("Game over", phone.text(19));
        phone.press(Phone.FIRE);
        phone.waitScreen(10);
    }

    @Test
    public void hintsPopUpAtTheStartOfEachLevel() throws Exception {
        phone = Phone.start(true);
        phone.toMainMenu(false);
        for (int level = 1; level <= 4; level++) {
            startLevel(level, true);
            phone.waitFor(() -> phone.screen() == 29, 3000);
            // Levels 1 to 4 mark hintShown slots 10, 11, 12 and 13.
            assertTrue(((boolean[]) phone.get("BonksCanvas", "hintShown"))[level == 4 ? 13 : 9 + level]);
            // Left soft closes the hint and play (7) shows; Right soft twice and Left soft lead to
            // list 10, and Right soft from there to the main menu, where the next startLevel
            // begins.
            phone.press(Phone.LEFT_SOFT);
            phone.waitFor(() -> phone.screen() == 7, 2000);
            phone.press(Phone.RIGHT_SOFT);
            phone.press(Phone.RIGHT_SOFT);
            phone.press(Phone.LEFT_SOFT);
            phone.waitScreen(10);
            phone.press(Phone.RIGHT_SOFT);
            phone.waitScreen(4);
        }
    }
}
