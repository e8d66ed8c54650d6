/*
 * Plays the campaign through the Phone helper, reading and setting game fields by reflection. The
 * tests cover the start of a new game, large maps, tile effects, enemy contact, items, exits and
 * saves, pause, death, hints, and debug keys. Most steps place Bonk with place(column, row) or
 * jump to a level with goTo(world, level), then wait for a phase, screen or field value. The
 * continue test quits and restarts with start(false), and the save written earlier is still there.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class CampaignTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) phone.quit();
    }

    /**
     * Which enemy sits at an index depends on the level currently loaded.
     */
    private Object enemy(int index) throws Exception {
        return ((Object[]) phone.of(phone.canvas(), "enemies"))[index];
    }

    /**
     * The same health in halves that Player2 counts: health*2+heartFraction.
     */
    private int halves() throws Exception {
        Object p = phone.player();
        return phone.numOf(p, "health") * 2 + phone.numOf(p, "heartFraction");
    }

    @Test
    public void newGameShowsStoryAndCardThenOneOne() throws Exception {
        phone = Phone.start(true);
        phone.toMainMenu(false);
        phone.choose(18);
        phone.waitScreen(14);
        phone.press(Phone.FIRE);
        phone.waitScreen(27);
        assertEquals(1, phone.numOf(phone.canvas(), "stage"));
        // The story for stage 1 has three steps, and FIRE advances stepIndex from 1 to 3.
        for (int step = 1; step <= 3; step++) {
            assertEquals(step, phone.numOf(phone.canvas(), "stepIndex"));
            Thread.sleep(200);
            phone.press(Phone.FIRE);
        }
        // The wait catches the moment the level is requested but not yet ready, while the card
        // shows text 49 with 19 levels to go.
        phone.waitFor(() -> phone.num("BonksCanvas", "nextScreen") == 7 && !(Boolean) phone.get("BonksCanvas", "screenReady"), 3000);
        assertEquals(19, phone.num("BonksCanvas", "levelsLeft"));
        assertEquals("% levels to go", phone.text(49));
        phone.waitScreen(7);
        assertEquals(1, phone.num("BonksCanvas", "worldId"));
        assertEquals(1, phone.num("BonksCanvas", "levelId"));
        assertEquals(2, phone.phase());
    }

    @Test(timeout = 60000)
    public void aMapOfOver5400BytesAnd200ColumnsOnA256TileSetLoadsPaintsAndStands() throws Exception {
        phone = Phone.start(true);
        phone.toMainMenu(false);
        Object canvas = phone.canvas();
        ClassLoader loader = canvas.getClass().getClassLoader();
        // Map Lbig is loaded with 128 passed as a short, and must come out as 200 columns by 28
        // rows.
        Object map = Class.forName("TileLayer", true, loader).getConstructor(String.class, short.class, canvas.getClass())
            .newInstance("Lbig", (short) 128, canvas);
        assertEquals(200, phone.numOf(map, "colCount"));
        assertEquals(28, phone.numOf(map, "rowCount"));
        byte[][] tiles = (byte[][]) phone.of(map, "tiles");
        // (byte) 200 compares as -56, so tile bytes above 127 must survive the load.
        assertEquals((byte) 200, tiles[0][199]);
        assertEquals(5, tiles[27][199]);
        // 190*16<<16 scrolls to column 190, so the paint covers the map's right end.
        phone.setOf(map, "scrollX", 190 * 16 << 16);
        phone.call(map, "paint", new Class[] {Graphics.class}, new Object[] {Image.createImage(176, 208).getGraphics()});
        Object sprite = Class.forName("Sprite", true, loader).getConstructor(canvas.getClass()).newInstance(canvas);
        phone.setOf(sprite, "map", map);
        Method tileAt = sprite.getClass().getDeclaredMethod("tileAt", int.class, int.class);
        tileAt.setAccessible(true);
        // tileAt reads row 0, column 199 through a sprite that uses the big map.
        assertEquals((byte) 1, tileAt.invoke(sprite, 0, 199));
    }

    @Test
    public void tileAttributesHurtThrowStickRestartAndLetClimb() throws Exception {
        phone = Phone.start(true);
        phone.newGame();
        phone.goTo(1, 2);
        int before = halves();
        // The tile at column 30, row 5 of level 1-2 costs one half and starts invincibility.
        phone.place(30, 5);
        phone.waitFor(() -> phone.phase() == 28, 2000);
        assertEquals(before - 1, halves());
        assertTrue(phone.numOf(phone.player(), "invincibleTimer") > 0);
        phone.waitFor(() -> phone.phase() == 2, 3000);

        phone.place(58, 6);
        // The tile at column 58 throws Bonk up faster than 10 pixels per frame.
        phone.waitFor(() -> phone.phase() == 10 && phone.numOf(phone.player(), "velY") < -(10 << 16), 2000);

        phone.place(72, 6);
        phone.waitFor(() -> (Boolean) phone.of(phone.player(), "stuck"), 2000);

        // Column 40 of level 2-1 reloads the level with Bonk back at x 32.
        phone.goTo(2, 1);
        phone.place(40, 6);
        phone.waitLevel();
        assertEquals(32, phone.px());

        phone.goTo(1, 1);
        phone.place(50, 7);
        phone.down(Phone.RIGHT);
        // each jump up the wall clings higher until the climb over its top puts Bonk on the wall's column
        for (int jump = 0; jump < 6 && phone.py() != 32; jump++) {
            phone.press(Phone.UP);
            phone.waitFor(() -> phone.phase() == 34 || phone.py() == 32, 3000);
        }
        phone.up(Phone.RIGHT);
        assertEquals(32, phone.py());
        assertEquals(52 * 16, phone.px());
    }

    @Test
    public void headbuttDiveCatchAndCarry() throws Exception {
        phone = Phone.start(true);
        phone.newGame();
        Object first = enemy(0);
        // The enemy is half a tile into the next column while Bonk faces right, so the FIRE attack
        // reaches it.
        phone.place(12, 7);
        phone.setOf(phone.player(), "facing", (byte) 1);
        phone.setOf(first, "posX", 13 * 16 + 8 << 16);
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.numOf(first, "hits") > 0, 2000);

        Object second = enemy(1);
        // From row 2, a dive onto the enemy ends in either a hit or a stunned landing.
        phone.place(27, 2);
        phone.setOf(second, "posX", 27 * 16 << 16);
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.phase() == 18, 1000);
        phone.waitFor(() -> phone.numOf(phone.player(), "stunTimer") > 0 || phone.numOf(second, "hits") > 0, 3000);

        phone.goTo(1, 3);
        Object catcher = enemy(1);
        phone.place(48, 7);
        phone.setOf(catcher, "facing", (byte) 0);
        phone.setOf(catcher, "posX", 49 * 16 << 16);
        // The captor faces Bonk one column ahead, and eight alternating presses, the count in
        // escapePresses, break free into a jump.
        phone.waitFor(() -> phone.phase() == 36, 4000);
        assertEquals(8, phone.num("BonksCanvas", "escapePresses"));
        for (int i = 0; i < 8; i++) phone.press(i % 2 == 0 ? Phone.LEFT : Phone.RIGHT);
        phone.waitFor(() -> phone.phase() == 10 || phone.phase() == 14, 1000);
        assertFalse((Boolean) phone.of(phone.player(), "attached"));

        phone.goTo(2, 2);
        Object carrier = enemy(0);
        // Dropping onto the carrier's column from row 5 makes Bonk ride it, and he must stand
        // exactly on its top once it moves.
        phone.place(phone.numOf(carrier, "posX") >> 20, 5);
        phone.waitFor(() -> (Boolean) phone.of(phone.player(), "attached"), 3000);
        int start = phone.numOf(carrier, "posX");
        phone.waitFor(() -> phone.numOf(carrier, "posX") != start, 3000);
        assertEquals(phone.numOf(carrier, "posY") - (phone.numOf(carrier, "frameH") << 16), phone.numOf(phone.player(), "posY"));
    }

    @Test
    public void itemsHealPowerUpAddLifeAndHeartAndTheBallIsCarried() throws Exception {
        phone = Phone.start(true);
        phone.newGame();
        // Fraction 1 leaves 5 halves; the food at column 8 scores 50 and refills to 6.
        phone.setOf(phone.player(), "heartFraction", (byte) 1);
        phone.place(8, 6);
        phone.waitFor(() -> phone.num("BonksCanvas", "score") == 50, 2000);
        assertEquals(6, halves());

        phone.place(44, 6);
        // The meat at column 44 runs phase 22 back to 2 with power 1.
        phone.waitFor(() -> phone.phase() == 22, 2000);
        phone.waitFor(() -> phone.phase() == 2, 3000);
        assertEquals(1, phone.numOf(phone.player(), "powerUp"));
        phone.waitFor(() -> phone.numOf(phone.player(), "frameSlot") >= 10, 2000);
        // the power goes on in the next level
        for (int key : Phone.DEBUG_KEYS) phone.press(key);
        phone.press(Phone.ZERO);
        phone.waitLevel();
        assertEquals(2, phone.num("BonksCanvas", "levelId"));
        assertEquals(1, phone.numOf(phone.player(), "powerUp"));

        int hearts = phone.numOf(phone.player(), "lastHeart");
        // A heart container at column 54 raises lastHeart by one.
        phone.place(54, 6);
        phone.waitFor(() -> phone.numOf(phone.player(), "lastHeart") == hearts + 1, 2000);

        phone.goTo(1, 3);
        int lives = phone.numOf(phone.player(), "lives");
        phone.place(10, 6);
        phone.waitFor(() -> phone.numOf(phone.player(), "lives") == lives + 1, 2000);

        // Holding RIGHT and UP near the ball picks it up. FIRE throws it at once, so holding is
        // already false on the next check.
        phone.place(34, 7);
        phone.down(Phone.RIGHT);
        phone.down(Phone.UP);
        Thread.sleep(300);
        phone.up(Phone.RIGHT);
        phone.up(Phone.UP);
        phone.waitFor(() -> (Boolean) phone.of(phone.player(), "holding"), 3000);
        phone.waitFor(() -> phone.phase() == 2, 2000);
        phone.press(Phone.FIRE);
        assertFalse((Boolean) phone.of(phone.player(), "holding"));
    }

    @Test
    public void exitsLoadTheNextLevelSaveAndTellTheStory() throws Exception {
        phone = Phone.start(true);
        phone.newGame();
        // The exit at column 87 of level 1-1 saves world 1 and level 2 in bytes 0 and 1, and 18
        // levels to go in byte 9.
        phone.place(87, 7);
        phone.waitLevel();
        assertEquals(2, phone.num("BonksCanvas", "levelId"));
        assertEquals(18, phone.num("BonksCanvas", "levelsLeft"));
        byte[] save = (byte[]) phone.get("BonksCanvas", "saveData");
        assertEquals(1, save[0]);
        assertEquals(2, save[1]);
        assertEquals(18, save[9]);

        phone.goTo(1, 3);
        // The exit at column 88 of level 1-3 enters world 2, so story stage 2 is shown.
        phone.place(88, 7);
        phone.waitScreen(27);
        assertEquals(2, phone.numOf(phone.canvas(), "stage"));
        assertEquals(2, phone.num("BonksCanvas", "worldId"));
    }

    @Test
    public void continueAfterARestartLoadsTheSavedLevel() throws Exception {
        phone = Phone.start(true);
        phone.newGame();
        // The score of 120 is saved with level 1-2 and must come back after the restart, along
        // with 3 lives.
        phone.set("BonksCanvas", "score", 120);
        phone.place(87, 7);
        phone.waitLevel();
        assertEquals(2, phone.num("BonksCanvas", "levelId"));
        phone.quit();

        phone = Phone.start(false);
        phone.toMainMenu(false);
        phone.choose(18);
        phone.waitScreen(14);
        assertEquals(0, phone.num("BonksCanvas", "menuBase"));
        phone.press(Phone.FIRE);
        phone.waitScreen(7);
        assertEquals(1, phone.num("BonksCanvas", "worldId"));
        assertEquals(2, phone.num("BonksCanvas", "levelId"));
        assertEquals(120, phone.num("BonksCanvas", "score"));
        assertEquals(3, phone.numOf(phone.player(), "lives"));

        // New game over a save asks first; No goes back
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(() -> phone.screen() == 18, 2000);
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.LEFT_SOFT);
        phone.waitScreen(4);
        phone.choose(18);
        phone.waitScreen(14);
        // Choosing new game with a save asks on screen 9; RIGHT_SOFT returns to screen 14.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitScreen(9);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitScreen(14);
    }

    @Test
    public void pauseContinuesOrQuitsAndAnInterruptionPauses() throws Exception {
        phone = Phone.start(true);
        phone.newGame();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(() -> phone.screen() == 18, 2000);
        assertEquals("Paused", phone.text(phone.num("BonksCanvas", "messageIndex")));
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(() -> phone.screen() == 7, 2000);
        // hideNotify pauses at once. In the pause screen RIGHT_SOFT switches to message 52, and
        // its LEFT_SOFT leaves to screen 4.
        phone.call(phone.canvas(), "hideNotify", new Class[0], new Object[0]);
        assertEquals(18, phone.screen());
        phone.call(phone.canvas(), "showNotify", new Class[0], new Object[0]);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(52, phone.num("BonksCanvas", "messageIndex"));
        phone.press(Phone.LEFT_SOFT);
        phone.waitScreen(4);
    }

    @Test
    public void deathCostsALifeAndTheLastOneEndsTheGameWithARecord() throws Exception {
        phone = Phone.start(true);
        phone.newGame();
        phone.goTo(1, 2);
        phone.set("BonksCanvas", "score", 300);
        // One half left, so the hazard at column 30 kills: the dying phase 30 leads to 32 with one
        // life fewer, and FIRE respawns Bonk with full health.
        phone.setOf(phone.player(), "health", (byte) 0);
        phone.setOf(phone.player(), "heartFraction", (byte) 1);
        phone.place(30, 5);
        phone.waitFor(() -> phone.phase() == 30, 2000);
        phone.waitFor(() -> phone.phase() == 32, 3000);
        assertEquals(2, phone.numOf(phone.player(), "lives"));
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.phase() == 2, 1000);
        assertEquals(6, halves());

        phone.place(20, 7);
        // With the last life lost, the game ends on screen 8, showing 300 as a new record.
        phone.setOf(phone.player(), "lives", (byte) 1);
        phone.setOf(phone.player(), "health", (byte) 0);
        phone.setOf(phone.player(), "heartFraction", (byte) 1);
        phone.setOf(phone.player(), "invincibleTimer", 0);
        phone.place(30, 5);
        phone.waitScreen(8);
        assertEquals("300", phone.text(25));
        assertTrue((Boolean) phone.of(phone.canvas(), "newRecord"));
        assertEquals("  300", phone.bestRecordAfterResult());
    }

    @Test
    public void hintsPopUpAtTheirPoints() throws Exception {
        phone = Phone.start(true);
        phone.newGame();
        // With hints on, hint 0 shows at the start, hint 9 at column 28 of level 1-2, and hint 5
        // while walking left in level 1-3, which stops Bonk at x 304.
        phone.set("BonksCanvas", "hintsOn", true);
        phone.waitFor(() -> phone.screen() == 29, 3000);
        assertEquals(1, ((boolean[]) phone.get("BonksCanvas", "hintShown"))[0] ? 1 : 0);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(() -> phone.screen() == 7, 2000);

        phone.goTo(1, 2);
        phone.place(28, 7);
        phone.waitFor(() -> phone.screen() == 29, 3000);
        assertTrue(((boolean[]) phone.get("BonksCanvas", "hintShown"))[9]);
        phone.press(Phone.LEFT_SOFT);

        phone.goTo(1, 3);
        phone.down(Phone.LEFT);
        phone.waitFor(() -> phone.screen() == 29, 5000);
        phone.up(Phone.LEFT);
        assertEquals(304, phone.px());
        assertTrue(((boolean[]) phone.get("BonksCanvas", "hintShown"))[5]);
    }

    @Test
    public void debugKeysAddALifeTakeTheMainExitAndElevenLivesLeadToFiveFive() throws Exception {
        phone = Phone.start(true);
        phone.newGame();
        for (int key : Phone.DEBUG_KEYS) phone.press(key);
        int lives = phone.numOf(phone.player(), "lives");
        // STAR adds a life and ZERO takes the main exit.
        phone.press(Phone.STAR);
        assertTrue(phone.numOf(phone.player(), "lives") > lives);
        phone.press(Phone.ZERO);
        phone.waitLevel();
        assertEquals(2, phone.num("BonksCanvas", "levelId"));
        // With 11 lives, the exit at column 85 of level 1-2 jumps to level 5-5, leaving one level
        // to go.
        phone.setOf(phone.player(), "lives", (byte) 11);
        phone.place(85, 7);
        phone.waitScreen(27);
        assertEquals(5, phone.numOf(phone.canvas(), "stage"));
        assertEquals(5, phone.num("BonksCanvas", "worldId"));
        assertEquals(5, phone.num("BonksCanvas", "levelId"));
        assertEquals(1, phone.num("BonksCanvas", "levelsLeft"));
    }
}
