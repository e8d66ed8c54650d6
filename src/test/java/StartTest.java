/*
 * Checks the start-up path and main-menu key handling. It covers the first start's chain of
 * screens through the language and sound questions, a restart that skips the language question,
 * the debug key sequence and the exit confirmation. Screen ids and game fields are read through
 * Phone by reflection.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) phone.quit();
    }

    @Test
    public void firstStartRunsLogosSplashTitleLanguageAndSoundThenMenu() throws Exception {
        phone = Phone.start(true);
        // Each wait follows the previous one, so screens 1, 2, 25 and 3 must appear in that order,
        // each within its timeout.
        phone.waitFor(() -> phone.screen() == 1, 5000);
        phone.waitFor(() -> phone.screen() == 2, 5000);
        phone.waitFor(() -> phone.screen() == 25, 5000);
        phone.waitFor(() -> phone.screen() == 3, 8000);
        // Bonk drops onto the title and lands
        phone.waitFor(() -> phone.numOf(phone.player(), "phase") == 14, 2000);
        // After phase 14, phase 2 must follow within 5 s before screen 100 is expected.
        phone.waitFor(() -> phone.numOf(phone.player(), "phase") == 2, 5000);
        phone.waitScreen(100);
        // Screen 100 appears on the first start and lists both languages.
        assertArrayEquals(new String[] {"English", "Deutsch"}, (String[]) phone.get("BonksCanvas", "langNames"));
        phone.press(Phone.FIRE);
        phone.waitScreen(101);
        assertEquals("Do you want sound?", phone.text(50));
        // Left soft answers yes, so music starts: currentSong 0 and sound state 400.
        phone.press(Phone.LEFT_SOFT);
        phone.waitScreen(4);
        assertTrue((Boolean) phone.get("BonksCanvas", "soundEnabled"));
        assertEquals(0, phone.num("MidiPlayer", "currentSong"));
        assertEquals(400, phone.numOf(phone.get("BonksCanvas", "sound"), "state"));
        // Main menu entries as text indices; Phone.choose finds an entry's position in this array.
        assertArrayEquals(new int[] {18, 2, 33, 17, 3, 4, 5, 6}, (int[]) phone.get("BonksCanvas", "menuActions"));
    }

    @Test
    public void secondStartSkipsTheLanguageMenuAndNoKeepsSilence() throws Exception {
        phone = Phone.start(true);
        // The first start answers yes, so a silent second start proves the sound question is asked
        // again.
        phone.toMainMenu(true);
        phone.quit();
        phone = Phone.start(false);
        phone.waitFor(() -> phone.screen() == 3, 15000);
        phone.waitFor(() -> phone.screen() == 101 || phone.screen() == 100, 10000);
        // Both screens are awaited so that a language menu here fails this assertion instead of
        // timing out.
        assertEquals(101, phone.screen());
        phone.waitScreen(101);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitScreen(4);
        assertFalse((Boolean) phone.get("BonksCanvas", "soundEnabled"));
        // Right soft answered no: sound stays off and currentSong is -1.
        assertEquals(-1, phone.num("MidiPlayer", "currentSong"));
    }

    @Test
    public void hashZeroZeroStarTogglesTheDebugDisplay() throws Exception {
        phone = Phone.start(true);
        phone.toMainMenu(false);
        // Entering the four-key sequence once switches cheatEnabled on, and a second time switches
        // it off.
        for (int key : Phone.DEBUG_KEYS) phone.press(key);
        assertTrue((Boolean) phone.get("BonksCanvas", "cheatEnabled"));
        for (int key : Phone.DEBUG_KEYS) phone.press(key);
        assertFalse((Boolean) phone.get("BonksCanvas", "cheatEnabled"));
    }

    @Test
    public void exitAsksAndNoReturnsYesEnds() throws Exception {
        phone = Phone.start(true);
        phone.toMainMenu(false);
        phone.choose(6);
        phone.waitFor(() -> phone.screen() == 19, 3000);
        // Exit opens screen 19 with message 20; Right soft returns to the menu, and on the second
        // try Left soft sets quitting.
        assertEquals(20, phone.num("BonksCanvas", "messageIndex"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitScreen(4);
        phone.choose(6);
        phone.waitFor(() -> phone.screen() == 19, 3000);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(() -> (Boolean) phone.get("BonksCanvas", "quitting"), 3000);
    }
}
