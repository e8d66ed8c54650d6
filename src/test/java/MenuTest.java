/*
 * Drives the game's menu screens through a Phone running in MicroEmulator. It presses keys and
 * reads BonksCanvas and MidiPlayer static fields by reflection to check options, instructions,
 * about, play, time trial and the two external-link entries. Every test first starts on a cleared
 * record store. Two tests quit and start again with the store kept, to check what survives a
 * restart. The @After hook quits whichever phone is still running.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class MenuTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        // Null when Phone.start threw before assigning, so this guard keeps the hook from hiding
        // that failure behind a NullPointerException.
        if (phone != null) phone.quit();
    }

    /**
     * Text lines of the screen now shown; read them only after waitScreen, or they may belong to
     * the previous screen.
     */
    private String[] lines() {
        return (String[]) phone.get("BonksCanvas", "menuLines");
    }

    @Test
    public void optionsChangeAtOnceAndHintsVolumeLanguageStayAfterRestart() throws Exception {
        // The first FIRE on the top entry turns hints off; sound, volume and language follow, each
        // reached with one DOWN.
        phone = Phone.start(true);
        phone.toMainMenu(true);
        phone.choose(3);
        phone.waitScreen(5);
        phone.press(Phone.FIRE);
        assertFalse((Boolean) phone.get("BonksCanvas", "hintsOn"));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // Each FIRE on the sound entry flips soundEnabled: off, then on again.
        assertFalse((Boolean) phone.get("BonksCanvas", "soundEnabled"));
        phone.press(Phone.FIRE);
        assertTrue((Boolean) phone.get("BonksCanvas", "soundEnabled"));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // One FIRE on the volume entry gives level 4 and sets the MIDI player's volume to 80 at
        // once, while still on this screen.
        assertEquals(4, phone.num("BonksCanvas", "volumeLevel"));
        assertEquals(80, phone.num("MidiPlayer", "volume"));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // The language change applies immediately, so text index 1 already reads in German.
        assertEquals("Neues Spiel", phone.text(1));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitScreen(4);
        phone.quit();

        // Restart without clearing the store: hints, volume and language must be read back from
        // the saved settings.
        phone = Phone.start(false);
        phone.toMainMenu(true);
        assertFalse((Boolean) phone.get("BonksCanvas", "hintsOn"));
        assertEquals(4, phone.num("BonksCanvas", "volumeLevel"));
        assertEquals(80, phone.num("MidiPlayer", "volume"));
        assertEquals("Spielen", phone.text(18));
    }

    @Test
    public void instructionsScrollByThemselvesAndWithKeys() throws Exception {
        phone = Phone.start(true);
        phone.toMainMenu(false);
        phone.choose(4);
        phone.waitScreen(12);
        assertTrue(lines()[0].startsWith("Help Bonk"));
        // Auto-scroll lowers menuScroll, so a drop of more than 12 within 6 s proves it scrolls
        // with no key pressed.
        int start = phone.num("BonksCanvas", "menuScroll");
        phone.waitFor(() -> phone.num("BonksCanvas", "menuScroll") < start - 12, 6000);
        // Holding UP without releasing must turn scrollDir to 1; the key is released afterwards so
        // no press stays down.
        phone.down(Phone.UP);
        phone.waitFor(() -> phone.num("BonksCanvas", "scrollDir") == 1, 1000);
        phone.up(Phone.UP);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitScreen(4);
    }

    @Test
    public void aboutShowsTheMidletVersion() throws Exception {
        phone = Phone.start(true);
        phone.toMainMenu(false);
        phone.choose(5);
        phone.waitScreen(13);
        // The second line must match the midlet.version property that Phone.start writes into the
        // JAD.
        assertEquals("Version " + System.getProperty("midlet.version"), lines()[1]);
    }

    @Test
    public void playWithoutSaveOffersNewGameAndRecordsOfZero() throws Exception {
        phone = Phone.start(true);
        phone.toMainMenu(false);
        phone.choose(18);
        phone.waitScreen(14);
        // With no save, the play menu starts at text 1 ("Neues Spiel" in German) and has two
        // entries, so one DOWN selects the second.
        assertEquals(1, phone.num("BonksCanvas", "menuBase"));
        assertEquals(2, phone.num("BonksCanvas", "menuCount"));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitScreen(15);
        // Texts 34 to 37 hold the four record values, each "  0" on a fresh store.
        for (int i = 34; i < 38; i++) assertEquals("  0", phone.text(i));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitScreen(14);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitScreen(4);
        // Backing out restores menuSel 0, the position of text index 18 in menuActions.
        assertEquals(0, phone.num("BonksCanvas", "menuSel"));
    }

    @Test
    public void timeTrialListsFourLevelsAndBestTimesOfZero() throws Exception {
        phone = Phone.start(true);
        phone.toMainMenu(false);
        phone.choose(2);
        phone.waitScreen(10);
        // The list starts at text 12 with five entries, so four DOWN presses move from entry 0 to
        // entry 4, the last, which opens screen 16.
        assertEquals(12, phone.num("BonksCanvas", "menuBase"));
        assertEquals(5, phone.num("BonksCanvas", "menuCount"));
        for (int i = 0; i < 4; i++) phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitScreen(16);
        // Texts 38 to 41 hold one line per level, with name and best time; 38 is the first and 41
        // the fourth.
        assertEquals("Meadow dash  0:00", phone.text(38));
        assertEquals("Coin rain  0:00", phone.text(41));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitScreen(10);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitScreen(4);
        // Selection returns to position 1, the entry with text index 2.
        assertEquals(1, phone.num("BonksCanvas", "menuSel"));
    }

    @Test
    public void moreGamesAndCommunityHandTheirAddressToTheHost() throws Exception {
        phone = Phone.start(true);
        phone.toMainMenu(false);
        phone.choose(17);
        phone.waitScreen(105);
        assertTrue(lines()[0].startsWith("More games"));
        // requests is static and filled by a listener across all starts, so it is cleared just
        // before the press that must add exactly one URL.
        Phone.requests.clear();
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(() -> Phone.requests.size() == 1, 3000);
        assertEquals("http://localhost:8080/games", Phone.requests.elementAt(0));
        // Handing the address to the host also sets quitting, so this phone is quit and a fresh
        // one started for the second link.
        assertTrue((Boolean) phone.get("BonksCanvas", "quitting"));
        phone.quit();

        phone = Phone.start(false);
        phone.toMainMenu(false);
        phone.choose(33);
        phone.waitScreen(107);
        assertTrue(lines()[0].startsWith("Compare your"));
        Phone.requests.clear();
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(() -> Phone.requests.size() == 1, 3000);
        String url = (String) Phone.requests.elementAt(0);
        // u must be 32 lowercase hex digits, l the language and s one or more hex digits; the URL
        // is the assertion message so a mismatch shows it.
        assertTrue(url, url.matches("http://localhost:8080/community\\?u=[0-9a-f]{32}&l=en&s=[0-9a-f]+"));
    }
}
