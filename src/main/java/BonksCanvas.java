/*
 * Runs a side-scrolling platform game on a full-screen MIDP canvas. A game thread steps the
 * current screen, applies buffered key input and asks for a repaint about every 50 ms, while paint
 * draws whichever screen screenId names. A screen changes when code sets nextScreen: the next loop
 * pass releases cached images and lets changeScreen load that screen's assets and menu layout, and
 * the in-level screen first shows a loading card for about two seconds. Levels come from resource
 * files that loadWorld parses into stacked tile layers, enemies, pickups and exit triggers placed
 * in 16.16 fixed point, and updateCamera and the double-buffered paint follow the player across
 * them. Settings, the saved run, high scores and an install identity persist in SaveStore records
 * 1 to 4, and localized texts, hints and optional portal and community links come from text
 * resources picked by language.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game thread in run and the platform's paint and key callbacks share the static fields below
 * without locks; the painting flag limits paint to drawing once for each repaint the loop
 * requests.
 */
public final class BonksCanvas extends Canvas implements Runnable 
{    
    /**
     * Wrapped text rows for the current message, story, hint or info panel, indexed from menuBase
     * when painted; changeScreen nulls every entry on each screen change, so a screen that shows
     * text must rebuild it.
     */
    public static String[] menuLines           = null;
     
    /**
     * Resource prefixes indexed by animation kind 0 to 3; loadAnimations appends "d.dat" for the
     * frame table and ".dat" for the animation rows, and the same index selects the slot in
     * frameTables and animations.
     */
    public static final String[] dataPrefixes = {"/o", "/b", "/e", "/bo"};

    /**
     * Bitmask of held inputs built by keyPressed: 1 left, 2 right, 4 up, 8 fire, 16 down;
     * keyReleased clears bits, and handleInput clears the bits it consumes so a menu step happens
     * once per press.
     */
    private static int keyFlags = 0;
    /**
     * Raw code of the latest key event, reset to 0 once consumed; handleInput treats -6 as select
     * and -7 as back, and keyPressed stops before setting flags for those two codes.
     */
    private static int lastKey = 0;

    /**
     * Set to leave the run loop; run then frees images and animation data, stops sound and calls
     * exitApp.
     */
    private static boolean quitting = false;
    
    /**
     * While false, playSound returns without playing; it is toggled in the options menu and set by
     * the sound prompt on screen 101.
     */
    public static boolean soundEnabled = false;
    /**
     * Persisted as byte 0 of settings record 1; when false, the in-level hint scan stops at its
     * first row.
     */
    public static boolean hintsOn = true;
    // In-level hint triggers
    private static boolean[] hintShown = new boolean[14];
    /**
     * Each row is tested every play frame until hintShown at the same index is set, and
     * resetPlayerState clears those flags; the area is centred on the trigger point, so the first
     * row fires when the player's pixel x lies strictly between -14 and 46 and y between 76 and
     * 116; hintIdx picks a line of the "hints" section, whose entry 0 is the panel heading.
     */
    public static final int[][] hintTriggers = {
        // {hintIdx, world, level, triggerX, triggerY, areaW, areaH}
        {1,  1, 1,   16,  96, 60,  40},
        {2,  1, 1,  100,  96, 60,  80},
        {3,  1, 1,  240,  80, 40, 160},
        {4,  1, 1,  510,  48, 40, 160},
        {5,  1, 1, 1480,  48, 40, 160},
        {6,  1, 3,  520, 150,  2,  80},
        {7,  1, 1, 1873,  32, 40, 160},
        {8,  1, 3, 2000,  32, 40,  80},
        {9,  1, 3,  986,  80, 40, 320},
        {10, 1, 2,  810,  80, 40, 320},
        {11, 9, 1,    0, 755, 100, 100},
        {11, 9, 2,    0, 223, 100, 100},
        {11, 9, 3,    0, 143, 100, 100},
        {12, 9, 4,   16,  96, 100, 100},
    };
    /**
     * run compares screenId with nextScreen each frame and calls changeScreen when they differ;
     * handlers that set both to the same value (pause, quit prompt, hints, resume) switch screens
     * without a reload or loading card.
     */
    public static byte screenId = 0;
    /**
     * Requested screen; the constructor sets it to 1 so the first loop pass sets up the first logo
     * screen.
     */
    public static byte nextScreen = 0;
    /**
     * Screen shown before the last switch; backing out of the new-game prompt (9) returns to it.
     */
    private static byte previousScreen = 0;
    /**
     * False while a transition is pending: handleInput ignores input and paint draws the loading
     * view instead of the current screen.
     */
    public static boolean screenReady = false;    
    /**
     * Set by hideNotify and cleared by showNotify and every paint; while set, text screens do not
     * auto-scroll.
     */
    public static boolean paused = false;
    /**
     * Set by hideNotify when it stops the title music outside play; the next key press restarts
     * the music.
     */
    public static boolean resumeMusic = false;
    
    /**
     * Read from the canvas in paint while screenId is 1, so layout values stay zero until the
     * first logo frame is drawn.
     */
    public static int screenWidth  = 0;
    public static int screenHeight = 0;

    /**
     * Half the screen size; used for centring text, the camera and menus.
     */
    private static int centerX = 0;
    private static int centerY = 0;
        
    /**
     * Cache of up to 56 loaded images shared by loadImage and releaseImage; imageNames holds each
     * slot's resource name and null marks a free slot.
     */
    public Image[] images    = null;
    public String[] imageNames = null;

    /**
     * Story sequence number 1 to 6 chosen before screen 27; setupStage turns it into the page
     * lists below.
     */
    public int stage;
    /**
     * Pages still to show after the current one; the story screen advances while it is at least 1.
     */
    public int stepsLeft;
    /**
     * For each story page, a 1-based entry of the "story" text section.
     */
    public int[] stepTargets = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Set when a new story page must be wrapped into menuLines; run does it on the next story
     * frame and clears the flag.
     */
    public boolean storyPending;
    /**
     * The story screen redraws only while this is true; paint clears it after drawing once
     * scrolling has stopped, and key scrolling or showNotify sets it again.
     */
    public boolean storyVisible;
    /**
     * Image cache slot of the portrait drawn beside each story page.
     */
    public int[] stepImageIds = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * 1-based number of the page being shown, so page arrays are read at stepIndex - 1; zero
     * before setupStage and after clearStage.
     */
    public int stepIndex;

    /**
     * Portraits loaded by setupStage from "/cbb1", "/cbd1" and "/cbp1" and released by clearStage.
     */
    public Image leftImage;
    public Image rightImage;
    public Image pauseImage;
    
    
    /**
     * Per-kind animation rows from the ".dat" file; frameTables holds each kind's "d.dat" entries
     * as two ints packed into one long. Both load lazily and are freed when run ends.
     */
    public int[][][] animations = null;
    public long[][] frameTables = null;
            
    
    /**
     * Created once by start and reused, so the game loop runs on at most one thread.
     */
    private Thread gameThread = null; 
    

    /**
     * Owning MIDlet, used for the Display, app properties and resource loading.
     */
    public static BonksReturn midlet = null;
    
    /**
     * Seeded from the clock in the constructor and read by randomInt; the static randomBits uses
     * its own generator instead.
     */
    private static Random random = null;
    
    /**
     * Created once by run with ten MIDI sequences; playSound sends index 0 to playMusic and any
     * other index to playEffect.
     */
    public static MidiPlayer sound = null;
    
    /**
     * Full-screen image for the loading card and story pages; loadBackground keeps it while the
     * requested world stays the same.
     */
    public static Image background = null;
 
    /**
     * Created on demand by loadWorld or by title setup and reused across levels, so its lives,
     * health and power carry over between loads.
     */
    public Player2 player = null;
    
    /**
     * Tile layers of the level stacked vertically; activeSegment is the layer named after the
     * current level, which the camera follows, and the others scroll by parallax.
     */
    private static byte segmentCount   = 0;
    private static TileLayer[] segments = null;
    public static TileLayer activeSegment  = null;
        
    /**
     * Number of regular enemies; loadWorld drops each boss entry from this count.
     */
    private static byte enemyCount = 0;
    private BonkSprite[] enemies = null;
    
    /**
     * Count of the pickups and objects read from the level file.
     */
    private static byte spriteCount = 0;
    private Sprite[] sprites = null;
    
    /**
     * Level exits; each trigger's collide result is polled every play frame until one reports a
     * hit.
     */
    private static byte triggerCount = 0;
    private SoundPlayer[] triggers = null;

    /**
     * When set, enemies, bullets, sprites, items and the boss stop updating; set when a trigger is
     * hit or the coin goal of 9-4 is reached, and cleared on respawn and reload.
     */
    public static boolean levelFrozen = false;
    
    /**
     * Kind of the trigger last hit; kind 5 keeps the current world and level instead of taking the
     * trigger's destination.
     */
    public static byte triggerKind = 0;

    /**
     * Pool of five projectile sprites; a slot is free when null or at phase 99, and paint marks
     * invisible ones 99 so spawnBullet can reuse them.
     */
    private BonkSprite[] bullets = null;
    
    /**
     * Horizontal speed from entry 13 of "sp.dat"; randomized spawns add up to 7 × 800 to it.
     */
    private static int baseSpeed = 0;
    
    /**
     * Jump speed from entry 13 of "sp.dat"; randomized spawns add up to 7 × 4000 to it.
     */
    private static int baseJump = 0;
    
    /**
     * Five reusable item slots shared with the sprite code through findFreeItemSlot; phase 99
     * marks a free slot.
     */
    public Sprite[] items = null;
    
    /**
     * Built by loadWorld from an enemy entry with kind 15 or more; updated and painted apart from
     * the enemy array.
     */
    public Target boss = null;
    
    /**
     * World 0 holds the menu backdrop levels and world 9 the four time-trial levels; other worlds
     * hold the main game.
     */
    public static byte worldId = 1;
    
    /**
     * Coins collected this run; in level 9-4, ten end the level.
     */
    public static byte coins = (byte)0;
    
    /**
     * Once true, triggers are not polled again until loadWorld resets it, so a level exits only
     * once.
     */
    public static boolean triggerHit = false; 
    
    public static byte levelId = 1;
    
    /**
     * Run score, changed through addScore; in time trial saveProgress overwrites it with a new
     * best time so the result screen shows that time.
     */
    private static int score = 0;
    
    /**
     * Levels remaining, shown on the loading card; a new game starts it at 19.
     */
    public static byte levelsLeft = 0;
    
    /**
     * True when save record 4 holds a run past level 1-1; it adds the continue row to screen 14
     * and sends new games through the confirm prompt.
     */
    public static boolean hasLevelSave = false;
    
    /**
     * Saved run of 11 bytes, laid out as saveProgress writes it: world, level, lives, score, last
     * heart, max health, levels left, health.
     */
    public static byte[] saveData   = null;
    
    /**
     * While nonzero, each press of a key other than the previous one counts it down, and reaching
     * zero frees the player in keyPressed; play input is ignored meanwhile.
     */
    public static byte escapePresses = 0;

    /**
     * Frame count wrapped to 0..255; text screens auto-scroll on frames divisible by 14.
     */
    private static int frameCounter = 0;
    /**
     * Set by a key press on the title once the logo has reached its place, letting the title end
     * as soon as the player stands.
     */
    private static boolean exitReady = false;        
    
    /**
     * The "game" section of the current language; its indices serve as labels, soft keys, titles
     * and messages, and changeScreen writes some rows (25 score, 34 to 41 score rows, 44 time).
     */
    public static String[] gameTexts = null;

            
    /**
     * Last record value written by saveProgress.
     */
    private static int bestScore = 0;
    
    /**
     * Set by saveProgress when the score takes top slot 0 or a time trial beats its best; it adds
     * one row to the result menus and routes to the community screen when a link exists.
     */
    public boolean newRecord;
    
    /**
     * Time-trial clock in whole seconds, advanced by wall-clock time while the level is not
     * frozen.
     */
    public static int timeSeconds = 0;
    
    /**
     * Wall-clock time of the last clock tick, so ticks happen at most once per second.
     */
    private static long lastSecondTime = 0;

    // Splash screen
    private static long lastSplashTime = 0;
    /**
     * Milliseconds each of the 20 splash steps stays; frameOrder gives the image drawn at each
     * step out of 15 loaded splash images.
     */
    private static final long[] splashDelays = {540, 60, 90, 30, 60, 30, 90, 90, 60, 150, 120, 120, 220, 240, 360, 220, 140, 270, 180, 250};    
    private static final int[] frameOrder = {0, 1, 2, 3, 4, 3, 4, 5, 6, 7, 8, 9, 10, 12, 11, 12, 11, 13, 1, 14};
    private static Image[] splashImages = new Image[15];
    private static Image blackImage;
    private static boolean splashDirty = true;
    private static int splashIndex = 0;
    /**
     * Cache slot of the "/arrows" image drawn under text panels that have more rows than fit.
     */
    private static byte arrowImage   = (byte)0;
    
    
    /**
     * Pixel bottom of the last tile layer, relative to the active layer's top; updateCamera stops
     * the view there.
     */
    private static short mapBottom = 0;
    /**
     * Active layer scroll at the last camera update; its difference to the new scroll drives
     * parallax.
     */
    private static int lastCameraX = 0;
    /**
     * How many extra copies of the top layer drawBackdrop-style code paints above it to fill the
     * space over the map.
     */
    private static int parallaxOffset = 0;
    
    /**
     * Active layer offsetY at the last update; -1 forces every layer's vertical offset and the
     * copy count to be recomputed.
     */
    private static short lastCameraY = 0;

    /**
     * Frames of camera shake left; each one shifts the view by up to 7 pixels either way.
     */
    public static byte shakeFrames = 0;
    /**
     * Camera pixel position used for the last buffered frame; paint shifts the previous buffer by
     * the change, and -999 after a load marks no valid previous frame.
     */
    public static int lastDrawX = 0;
    public static int lastDrawY = 0;
    
    /**
     * Image cache slots for the HUD and overlays; -1 means not loaded.
     */
    private static byte heartImage   = -1;
    private static byte livesImage   = -1;
    private static byte coinImage    = -1;
    private static byte overlayImage = -1;
    /**
     * Menu highlight bar, built once on the first screen after the logos and kept for the whole
     * session.
     */
    private static Image selectionBar = null;
    private static byte panelImage   = -1;
    
    // Menu system
    private static int menuSel = 0;
    /**
     * Main menu row to restore when returning to the main menu; lastSelMain does the same for the
     * time-trial menu.
     */
    private static int lastSel = 0;
    private static int lastSelMain = 0;
    /**
     * Rows on the current list screen; menuBase is the first index into the text array they come
     * from.
     */
    private static int menuCount = 0;
    private static int menuBase = 0;
    /**
     * Top row y of the current list; some screens slide it 8 pixels per frame until it reaches
     * menuTop.
     */
    private static int menuY = 0;
    private static int menuTop = 0;    
    /**
     * Inner height of the hint or story panel, recomputed each paint from the row count.
     */
    private static int menuHeight = 0;            
    /**
     * Action code of each main-menu row; paint also uses each code as the gameTexts index of its
     * label, except code 33, which shows portalText2.
     */
    private static int[] menuActions;
    /**
     * gameTexts indices for the first three option rows; the language row is drawn from langNames
     * instead.
     */
    private static int[] menuLabels = new int[8];
    /**
     * gameTexts index for each row of screen 14; menuBase 1 skips the first row when there is no
     * saved run.
     */
    public static final int[] optionIndices = {0, 1, 16};
    /**
     * Vertical pixel offset added to text rows; 16 shows the first row at the panel top, and
     * smaller values scroll text upward.
     */
    private static int menuScroll = 0;    
    /**
     * Pixels added to menuScroll on each text frame; negative values scroll up, and paint resets
     * it to zero at the text's end.
     */
    private static int scrollSpeed = 0;  
    /**
     * Per-frame amounts applied after a scroll key press; with one entry of 8, each press moves
     * the text by 8 pixels.
     */
    private static final int[] scrollStepList = {8};
    /**
     * +1 after the up key and -1 after the down key; multiplies the scroll step.
     */
    private static int scrollDir = 0;    
    /**
     * Index into scrollStepList for the running key scroll, -1 when idle.
     */
    private static int scrollStep = -1;
    /**
     * gameTexts index of the soft-key label; 33 means no label is drawn.
     */
    private static byte leftSoftKey = (byte)33;
    private static byte rightSoftKey = (byte)33;
    /**
     * gameTexts index drawn by drawTitle; 33 draws portalText2 instead.
     */
    private static byte titleIndex = 0;
    /**
     * gameTexts index of the boxed message on the prompt screens and the pause screen.
     */
    private static byte messageIndex = 0;
    
    /**
     * Time to sleep to finish the 50 ms frame.
     */
    private static long sleepMs = 0;

    /**
     * Wall-clock start of the current loop pass.
     */
    private static long frameStart = 0;
     
    /**
     * Time the current screen became ready; elapsedMs is measured from it and drives timeouts and
     * delays.
     */
    private static long lastFrameTime = 0;
       
    private static long elapsedMs = 0;
    
    /**
     * Set by paint on entry and cleared by run just before it calls repaint, so repaints the loop
     * did not request return at once.
     */
    private static boolean painting = true;
 
    
    /**
     * Menu row to highlight after the next screen change; -1 when none.
     */
    private static int pendingSel = -1;


    /**
     * Largest camera scroll in 16.16, the level width minus one screen; zero or below disables the
     * right-edge clamp.
     */
    private static int maxCameraX = 0;

    /**
     * Two off-screen images at most 160 pixels tall that paint alternates between; run drops them
     * on each screen change and reloadLevel rebuilds them.
     */
    private static Image bufferA = null;
    private static Image bufferB = null;
    private static boolean swapBuffer;
    
    // Save/restore
    public SaveStore saveStore = null;    
    /**
     * Speed, jump and kind from entry 8 of "sp.dat", used for projectiles of type 7.
     */
    private static int bulletSpeed = 0;
    private static int bulletJump = 0;
    private static byte bulletKind = 0;
        

    /**
     * File prefixes of the four world backgrounds; loadBackground uses index world - 1.
     */
    private static final String[] worldNames = {"GRS", "HIH", "ICE", "INV"};
    /**
     * World number of the loaded background image.
     */
    public static int backgroundWorld = 0;
    
    /**
     * Player power and energy captured when progress is saved and restored after the next level
     * load, so a power-up survives it; time trial skips both steps.
     */
    private static byte savedPower = (byte)0;
    private static short savedEnergy = (short)0;

    /**
     * Set when the app is hidden during a level's loading card; the first play frame then opens
     * the pause screen.
     */
    private static boolean resumeOnShow = false;

    /**
     * Set by other code to request updateCamera on the next play frame; run skips the update
     * otherwise.
     */
    public static boolean cameraDirty = false;

    /**
     * Key sequence #, 0, 0, * that keyPressed matches to toggle debug mode.
     */
    public static final int[] cheatKeys = {KEY_POUND, KEY_NUM0, KEY_NUM0, KEY_STAR};
    public static int cheatIndex = 0;
    public static boolean cheatEnabled = false;
    
    /**
     * Set when debug mode forces the second trigger to fire.
     */
    public static boolean cheatSkip = false;
    
    public static BitmapFont font;
    /**
     * Passed to the BitmapFont constructor; the glyph data itself comes from "/font.png" and
     * "/font.bin".
     */
    public static final byte[][] fontData = null;
    /**
     * Volume step 1 to 5, stored as byte 2 of record 1; applyVolume takes it minus one as an
     * index.
     */
    public static byte volumeLevel;   
    /**
     * Player volume for each step; step 3 gives 55.
     */
    public static final int[] volumeLevels = {10, 30, 55, 80, 100};
    /**
     * Number of languages with a text file present; langNames and the first langCount codes are
     * aligned with each other.
     */
    public static int langCount;
    public static String[] langCodes;
    public static String[] langNames;
    /**
     * When set and more than one language exists, the title screen leads to the language picker.
     */
    public static boolean langChosen;
    /**
     * Current language, stored as byte 3 of record 1; indexes langCodes and langNames.
     */
    public static int langIndex = 0;

    /**
     * Text resource currently open; each loader clears and drops the previous one first.
     */
    public static TextResource textFile = null;
    /**
     * Link taken from the "portal=" line of "lang.txt"; hasPortal adds the portal entry to the
     * main menu.
     */
    public static String portalUrl = null;
    
    public static String portalTitle   = null;

    public static boolean hasPortal = false;
  
    /**
     * Base link from the "community=" line; when present the main menu gets an entry and new
     * records lead to screen 107.
     */
    private static String communityUrl = null;
    
    /**
     * Label of the community menu entry and the title of screen 107.
     */
    private static String portalText2;   
    
    /**
     * Body text of screen 107.
     */
    private static String portalText3;
    
    /**
     * Install time in milliseconds, the first 16 hex digits of the save code; kept in record 2.
     */
    public static long saveSeed = 0;
    
    /**
     * Zero until the first key press after a language is set, which stores the identity in record
     * 2.
     */
    public static int saveCount = 0;
    
    /**
     * Random value stored with the identity; the last 8 hex digits of the save code.
     */
    public static int saveChecksum = 0;
    
    /**
     * 48-bit generator state behind randomBits, seeded from the clock when the class loads.
     */
    private static long rngState = System.currentTimeMillis();





    /**
     * Seeds the shared random source, creates a fresh install identity only if none was set
     * earlier, sizes the image and animation caches, and requests screen 1; screens load later, in
     * run.
     */
    public BonksCanvas(BonksReturn midlet)
    {
        setFullScreenMode(true);
        
        BonksCanvas.midlet = midlet;                
        
        random = new Random();       
        random.setSeed(System.currentTimeMillis());
        
        if (saveSeed == 0) 
        {                        
            saveSeed = System.currentTimeMillis();
            saveChecksum = random.nextInt();
        }                
        
        images = new Image[56];
        imageNames = new String[56];        
        
        animations = new int[4][][];
        frameTables = new long[4][];
        
        nextScreen = 1;                        
    }

    /**
     * Settings record 1 holds four bytes: hints flag at 0, volume step at 2 and language index at
     * 3; byte 1 is not used.
     */
    public final void loadSettings()
    {        
        saveStore = new SaveStore();
        byte[] data;
        
        // A missing or empty record counts as a first run: defaults are written back so later
        // loads take the else branch.
        if ((data = saveStore.readRecord(1)) == null || data.length == 0)
        {
        	data = new byte[4];
            hintsOn = true;
            data[0] = (byte)(hintsOn ? 1 : 0);
            volumeLevel = (byte)3;
            data[2] = volumeLevel;
            langChosen = true;
            data[3] = 0;
            saveStore.writeRecord((byte)1, data);
        }
        else
        {
            hintsOn = data[0] == 1;
            volumeLevel = data[2];
            langIndex = data[3];
            
            // Load the install identity used for the community link
            byte[] rngData = saveStore.readRecord(2);
            try
            {
                // Record 2 holds a long and two ints written by keyPressed; if it is absent the
                // read throws and the catch keeps the values the constructor made.
                DataInputStream rngStream = new DataInputStream( new ByteArrayInputStream(rngData));
                saveSeed = rngStream.readLong();
                saveCount = rngStream.readInt();
                saveChecksum = rngStream.readInt();                
                rngStream.close();
            }
            catch(Exception e){}
        }
        // The store is dropped right away; each user of saveStore creates its own and nulls it
        // when done.
        saveStore = null;
    }

    /**
     * Writes the same four-byte layout loadSettings reads, so only hints, volume and language
     * persist.
     */
    public final void saveSettings()
    {        
        byte[] data = new byte[4];
        data[2] = volumeLevel;
        data[0] = (byte)(hintsOn ? 1 : 0);
        data[3] = (byte)langIndex;
        saveStore = new SaveStore();
        saveStore.writeRecord((byte)1, data);
        saveStore = null;
    }
    
    /**
     * Loads the three portraits and fills the page lists for the current stage; a stage outside 1
     * to 6 leaves the lists as they were.
     */
    public final void setupStage()
    {        
        storyVisible = false;
                
        byte leftIndex = loadImage("/cbb1");        
        leftImage = images[leftIndex];
        byte rightIndex = loadImage("/cbd1");        
        rightImage = images[rightIndex];
        byte pauseIndex = loadImage("/cbp1");        
        pauseImage = images[pauseIndex];
        
        stepIndex = 0;
                                                                        
        if (stage == 1)
        {
            stepImageIds[0] = pauseIndex;
            stepImageIds[1] = rightIndex;
            stepImageIds[2] = leftIndex;
            stepTargets[0] = 1;
            stepTargets[1] = 2;
            stepTargets[2] = 3;
            stepsLeft = 3;
            // Stages 1, 2 and 6 use world 1's background, 3 to 5 use worlds 2 to 4.
            loadBackground(1);
        }
        else if (stage == 2)
        {
            stepImageIds[0] = rightIndex;
            stepImageIds[1] = leftIndex;
            stepImageIds[2] = rightIndex;
            stepImageIds[3] = leftIndex;
            stepTargets[0] = 4;
            stepTargets[1] = 5;
            stepTargets[2] = 6;
            stepTargets[3] = 7;
            stepsLeft = 4;
            loadBackground(1);
        }
        else if (stage == 3)
        {
            stepImageIds[0] = leftIndex;
            stepImageIds[1] = rightIndex;
            stepImageIds[2] = leftIndex;
            stepImageIds[3] = rightIndex;
            stepImageIds[4] = leftIndex;
            stepTargets[0] = 8;
            stepTargets[1] = 9;
            stepTargets[2] = 10;
            stepTargets[3] = 11;
            stepTargets[4] = 12;
            stepsLeft = 5;
            loadBackground(2);
        }
        else if (stage == 4)
        {
            stepImageIds[0] = leftIndex;
            stepImageIds[1] = rightIndex;
            stepImageIds[2] = leftIndex;
            stepImageIds[3] = rightIndex;
            stepImageIds[4] = leftIndex;
            stepTargets[0] = 13;
            stepTargets[1] = 14;
            stepTargets[2] = 15;
            stepTargets[3] = 16;
            stepTargets[4] = 17;
            stepsLeft = 5;
            loadBackground(3);
        }
        else if (stage == 5)
        {
            stepImageIds[0] = leftIndex;
            stepImageIds[1] = rightIndex;
            stepImageIds[2] = rightIndex;
            stepImageIds[3] = leftIndex;
            stepTargets[0] = 18;
            stepTargets[1] = 19;
            stepTargets[2] = 20;
            stepTargets[3] = 21;
            stepsLeft = 4;
            loadBackground(4);
        }
        else if (stage == 6)
        {
            stepImageIds[0] = pauseIndex;
            stepImageIds[1] = leftIndex;
            stepImageIds[2] = pauseIndex;
            stepImageIds[3] = leftIndex;
            
            stepImageIds[4] = rightIndex;
            stepImageIds[5] = leftIndex;
            stepImageIds[6] = rightIndex;
            stepImageIds[7] = leftIndex;
            
            stepTargets[0] = 22;
            stepTargets[1] = 23;
            stepTargets[2] = 24;
            stepTargets[3] = 25;
            stepTargets[4] = 26;
            stepTargets[5] = 27;
            stepTargets[6] = 28;
            stepTargets[7] = 29;
            stepsLeft = 8;
            loadBackground(1);
        }
        
        // Consumes the first page: stepIndex becomes 1 and storyPending makes run wrap its text.
        // For stage 1 this leaves stepIndex 1 and stepsLeft 2, with story entries 1, 2 and 3 to
        // show.
        stepIndex++;
        stepsLeft--;
        storyPending = true;
    }
    
    /**
     * Frees the portraits and zeroes all story state so the next stage starts clean.
     */
    public final void clearStage()
    {
        releaseImage("/cbb1");                
        leftImage = null;
        releaseImage("/cbd1");
        rightImage = null;
        releaseImage("/cbp1");
        pauseImage = null;
        
        stage = 0;
        stepsLeft = 0;
        storyPending = false;
        storyVisible = false;
        stepIndex = 0;
        
        for (int i = 0; i < 8; i++)
        {
            stepTargets[i] = 0;
            stepImageIds[i] = 0;
        }
    }
    
    /**
     * Saves the run to record 4 and updates the score or time table in record 3; the caller must
     * have created saveStore and the player must exist.
     */
    public final void saveProgress()
    {                
        // Time trial and the ending screen do not keep a resumable run.
        if (worldId != 9 && nextScreen != 11)
        {
            // A record shorter than two bytes is replaced by a fresh 11-byte buffer before
            // writing.
            if (saveData == null || saveData.length < 2) saveData = new byte[11];
            
            saveData[0] = worldId;
            saveData[1] = levelId;                        
            saveData[2] = player.lives;
            
            // Write score as 4 bytes, low byte first
            saveData[3] = (byte)(score & 0xFF);
            saveData[4] = (byte)((score >> 8) & 0xFF);
            saveData[5] = (byte)((score >> 16) & 0xFF);
            saveData[6] = (byte)((score >> 24) & 0xFF);
            
            saveData[7] = player.lastHeart;
            saveData[8] = player.maxHealth;
            saveData[9] = levelsLeft;            
            saveData[10] = player.health;
            
            saveStore.writeRecord((byte)4, saveData);
        }
        
        byte[] progressData;
        
        // Record 3 is 32 bytes: slots 0 to 3 hold the top scores, highest first, and slots 4 to 7
        // the best times of time-trial levels 1 to 4, four bytes each.
        if ((progressData = saveStore.readRecord(3)) == null || progressData.length < 32) progressData = new byte[32];
        
        newRecord = false;
        
        int value;
        
        if (worldId != 9)
        {                                
            // Scores only enter the table at game over (8) or the ending (11), not on every level
            // save.
            if (nextScreen == 11 || nextScreen == 8)
            {
                // The first slot the score beats takes it: with [500, 300, 200, 100] and a score
                // of 250, slot 2 matches, its 4 bytes move to slot 3 and 250 is written, giving
                // [500, 300, 250, 200].
                for (byte slot = 0; slot < 4; slot++)
                {
                    value = saveStore.readIntAt(progressData, slot * 4);
                    if (score > value)
                    {
                        if (slot == 0) newRecord = true;

                        if (slot < 3)
                        {
                            // Moves the lower slots down by one and drops the last; slot 3 is just
                            // overwritten.
                            System.arraycopy(progressData, slot * 4, progressData, (slot + 1) * 4, (4 - slot - 1) * 4);
                        }
                        
                        bestScore = score;
                        
                        System.arraycopy(saveStore.encodeInt(score), 0, progressData, slot * 4, 4);
                                                                        
                        break;
                    }
                }
            }
        }
        else
        {
            // Time-trial level 2 uses slot 5, bytes 20 to 23.
            int slot = 4 + levelId - 1;
            
            value = saveStore.readIntAt(progressData, slot * 4);

            // A stored zero means no time yet, so any first time becomes the record.
            if (timeSeconds < value || value == 0)
            {
                newRecord = true;
                                
                bestScore = timeSeconds;
                
                // The result screen shows score, so the new best time is copied into it.
                score = bestScore;
                
                System.arraycopy(saveStore.encodeInt(timeSeconds), 0, progressData, slot * 4, 4);
            }
        }                
        
        saveStore.writeRecord((byte)3, progressData);
    }    
    
    /**
     * Reads both files of one animation kind once; later calls return early because the frame
     * table is already set, and any read error leaves the parts loaded so far.
     */
    public final void loadAnimations(int kind)
    {
        if (frameTables[kind] != null) return;
        
        if (saveStore == null) saveStore = new SaveStore();
        
        InputStream stream = null;
        
        try
        {
            stream = saveStore.openResource(new StringBuffer(dataPrefixes[kind]).append( "d.dat").toString());
            int count;
            // The frame file holds a count, then two ints per frame.
            long[] frames = new long[(count = saveStore.readInt(stream))];
            
            int i = 0;
            while (i < count)
            {
                // The first int fills the high 32 bits and the second the low 32 bits.
                frames[i++] = (long)saveStore.readInt(stream) << 32 | saveStore.readInt(stream);
            }
            frameTables[kind] = frames;
            stream.close();
        }
        catch(Exception e){}
        
        try
        {
            stream = saveStore.openResource(new StringBuffer(dataPrefixes[kind]).append( ".dat").toString());
            int rows;
            // The row file starts with the row count negated.
            int[][] data = new int[ (rows = -saveStore.readInt(stream))][1];
                        
            // Starting at -1 makes the first negative value only allocate row 0, before any data
            // is stored.
            int i = -1;
            int j = 0;
            
            // Each row is terminated by the negated length of the next one
            while (i < rows - 1)
            {
                int v;
                
                while ((v = saveStore.readInt(stream)) >= 0)
                {
                    data[i][j++] = v;
                }
                
                i++;
                j = 0;
                data[i] = new int[-v ];
            }
            animations[kind] = data;
            stream.close();
        }
        catch(Exception e){}
    }    
        
    /**
     * Returns the cache slot of an image, loading "name.png" into the first free slot when it is
     * not cached; returns -1 when all 56 slots are taken.
     */
    public final byte loadImage(String imageName)
    {
        int found = 0;
        byte imageIndex = (byte)-1;
        
        for (byte index1 = (byte)0; index1 < (byte)56; index1++)
        {
            if (imageNames[index1] != null && imageName.equals(imageNames[index1]))
            {
                found = 1;
                imageIndex = index1;                
                break;
            }
        }        

        if (found == 0)
        {
            for (byte index2 = 0; index2 < (byte)56; index2++)
            {
                if (imageNames[index2] == null)
                {
                    try
                    {
                        // The slot index is chosen before loading; if createImage fails, that
                        // index is still returned with its name unset, so callers check images[i]
                        // for null where needed.
                        imageIndex = index2;
                    
                        images[index2] = Image.createImage(new StringBuffer(String.valueOf(imageName)).append(".png").toString());                    
                        imageNames[index2] = imageName; 
                        break;
                    }
                    catch( Exception e)
                    {                                                
                        break;
                    }
                }
            }                
        }                
        return imageIndex;
    }

    public final void setLeftSoftKey(byte keyId)
    {
        leftSoftKey = keyId;
    }
    
    public final void setRightSoftKey(byte keyId)
    {
        rightSoftKey = keyId;
    }
    
    /**
     * Frees the first slot with this name; an unknown or null name changes nothing.
     */
    public final void releaseImage(String imageName)
    {
        if (imageName == null) return;
        for (byte index = (byte)0; index < (byte)56; index++)
        {
            if (imageNames[index] != null && imageName.equals(imageNames[index]))
            {
                images[index] = null;                
                imageNames[index] = null;
                break;
            }
        }
    }

    /**
     * Builds a level from "sp.dat" and the level file, then stacks its tile layers and sets the
     * camera limits; the calling code must have disposed the previous level.
     */
    private final void loadWorld( byte world, byte level)
    {
        triggerHit = false;
                
        String[] refs = null;
        short[] refIndex = null;
        
        int[] speeds = null;
        byte[] types = null;
        
        if(saveStore == null) saveStore = new SaveStore();
     
        try
        {
            // "sp.dat" holds a count, then per entry a type byte and two ints, speed and jump;
            // entry 0 is the player and entry k + 1 belongs to enemy kind k.
            DataInputStream data = new DataInputStream(saveStore.openResource("sp.dat"));
            byte count = data.readByte();
            speeds = new int[count * 2];
            types = new byte[count];
                        
            for (int index = 0; index < count; index++)
            {
                types[index] = data.readByte();
                speeds[index * 2] = data.readInt();
                speeds[index * 2 + 1] = data.readInt();
            }
            data.close();
        }
        catch(Exception e){}
        
        // Entry 13 gives the base stats for randomized spawns and entry 8 those of type 7
        // projectiles.
        baseSpeed = speeds[26];
        baseJump = speeds[27];
        bulletKind = types[8];
        bulletSpeed = speeds[16];
        bulletJump = speeds[17];
        
        System.gc();
        
        try
        {
            // The level file is named "H" plus world and level digits, so world 1 level 2 reads
            // "H12".
            InputStream stream = saveStore.openResource(new StringBuffer().append("H").append( world).append( level).toString());
            // Layout: segment count, then per segment a three-character name and a short; player
            // start; enemies; sprites; triggers, each list led by a one-byte count.
            segmentCount = (byte)(stream.read() & 0xFF);            
            segments = new TileLayer[ segmentCount];
            
            refs = new String[ segmentCount];
            refIndex = new short[ segmentCount];
            
            for (byte index = (byte)0; index < segmentCount; index++)
            {
                refs[index] = new StringBuffer( "").append((char)stream.read()).append( (char)stream.read()).append( (char)stream.read()).toString();
                refIndex[index] = saveStore.readShort(stream);
            }

            if( player == null) player = new Player2(this);

            // Tile coordinates become 16.16 fixed point: tile 10 is pixel 160, stored as 160 <<
            // 16.
            player.posX = saveStore.readShort(stream) * 16 << 16;
            player.posY = saveStore.readShort(stream) * 16 << 16;

            player.setAction((byte)2);
            
            player.facing = 1;
            player.maxSpeed = speeds[0];

            player.maxSpeed = 170000;
                        
            player.jumpSpeed = speeds[1];
            
            player.map = null;
            
            player.refresh();
            
            enemyCount = (byte)(stream.read() & 0xFF);
            enemies = new BonkSprite[ enemyCount];
                        
            BonkSprite enemy = null;
            
            for (byte sprite = (byte)0; sprite < enemyCount; sprite++)
            {                
            	byte separator = (byte)(stream.read() & 0xFF);
                // The separator's low 7 bits hold kind + 1 and a clear top bit means facing 1;
                // 0x83 reads as a negative byte, giving kind 2 and facing 0.
                int kind = (separator & 0x7F) - 1;
                // Kinds from 15 up are the level boss
                if (kind >= 15)
                {
                    boss = new Target(kind, this);
                    boss.facing = (separator > (byte)0) ? (byte)1 : (byte)0;
                    boss.dir = boss.facing;
                    boss.type = kind;
                    boss.kind = types[kind + 1];
                    boss.maxSpeed = speeds[(kind + 1) * 2];
                    boss.jumpSpeed = speeds[(kind + 1) * 2 + 1];
                    boss.posX = saveStore.readShort(stream) * 16 << 16;
                    boss.posY = saveStore.readShort(stream) * 16 << 16;
                    boss.phase = 0;
                    // Dropping the boss from the count keeps it out of the enemy update and paint
                    // loops.
                    enemyCount--;
                }
                else
                {
                    (enemy = new BonkSprite(this)).facing = (separator > (byte)0) ? (byte)1 : (byte)0;
                    enemy.dirMark = enemy.facing;
                    enemy.type = kind;
                    enemy.kind = types[kind + 1];
                    enemy.maxSpeed = speeds[(kind + 1) * 2];
                    enemy.jumpSpeed = speeds[(kind + 1) * 2 + 1];
                    enemy.posX = saveStore.readShort(stream) * 16 << 16;
                    enemy.posY = saveStore.readShort(stream) * 16 << 16;
                    enemy.phase = 0;
                    enemies[sprite] = enemy;
                }
            }

            spriteCount = (byte)(stream.read() & 0xFF);
            sprites = new Sprite[ spriteCount];
            
            Sprite sprite2 = null;
            
            for (byte sprite3 = (byte)0; sprite3 < spriteCount; sprite3++)
            {                
                (sprite2 = new Sprite(this)).phase = 0;
                // Stored types from 32 up mean an empty sprite that turns into type (value - 32)
                // later; 13 is mapped to 7.
                sprite2.type = (byte)(stream.read() & 0xFF) - 1;
                
                if (sprite2.type >= 32)
                {
                    sprite2.nextType = sprite2.type - 32;
                    sprite2.type = 0;
                    if (sprite2.nextType == 13)
                    {
                        sprite2.nextType = 7;
                    }
                }
                
                sprite2.posX = saveStore.readShort(stream) * 16 << 16;
                sprite2.posY = saveStore.readShort(stream) * 16 << 16;
                sprites[sprite3] = sprite2;
            }
                        
            triggerCount = (byte)(stream.read() & 0xFF);
            triggers = new SoundPlayer[ triggerCount];
            
            SoundPlayer trigger = null;
            
            for (byte index4 = (byte)0; index4 < triggerCount; index4++)
            {
                // Each trigger holds a position, a kind and the world and level it leads to.
                trigger = new SoundPlayer( player);
                short x = saveStore.readShort(stream);
                short y = saveStore.readShort(stream);
                trigger.posX = x * 16 << 16;
                trigger.posY = y * 16 << 16;
                trigger.kind = (byte)(stream.read() & 0xFF);
                trigger.worldId = (byte)(stream.read() & 0xFF);
                trigger.levelId = (byte)(stream.read() & 0xFF);
                triggers[index4] = trigger;
            }

            stream.close();
        }
        catch(Exception e){}
        
        saveStore = null;
        
        System.gc();
        
        short y = (short)0;
        short x = (short)0;
        
        byte index;

        // Each layer's relativeY starts as the number of rows stacked above it; the layer named
        // "L" plus world and level becomes active.
        for (index = (byte)0; index < segmentCount; index++)
        {
            segments[index] = new TileLayer(refs[index], refIndex[index], this);
            
            if (index > (byte)0)
            {
                x += segments[index - 1].rowCount;
            }
            
            segments[index].relativeY = x;
            
            if (refs[index].equals(new StringBuffer().append("L").append( world).append( level).toString()))
            {
                // For level 9-4, -1 is used as the reference row instead of the active layer's own
                // row count.
                if (world == (byte)9 && level == (byte)4) x = (short)-1;

                activeSegment = segments[index];                
                y = x;
            }
            
            refs[index] = null;
        }
        
        // Makes positions relative to the active layer and converts rows to pixels: rows 0, 4 and
        // 10 with the third active become -160, -96 and 0.
        for (index = (byte)0; index < segmentCount; index++)
        {
            segments[index].relativeY -= y;
            segments[index].relativeY *= 16;
        }
        
        // Bottom pixel of the lowest layer, used to stop the camera below the map.
        mapBottom = (short)(segments[segmentCount - 1].relativeY + segments[segmentCount - 1].rowCount * 16);
        
        // A 100-column layer is 1600 pixels wide; on a 176-pixel screen the camera stops at (1600
        // - 176) << 16.
        maxCameraX = activeSegment.colCount * 16 - screenWidth << 16;
        
        worldId = world;
        levelId = level;
        updateBackground();
        if (player != null)
        {
            // A player starting past the middle of the level faces 0, toward its start; otherwise
            // it faces 1.
            player.facing = player.posX > activeSegment.colCount * 16 << 15 ? (byte)0 : (byte)1;
        }
        
        System.gc();
                                
        // The huge change in camera position pushes the previous buffer image off-screen on the
        // first frame.
        lastDrawX = -999;
        lastDrawY = -999;
        lastCameraX = 0;
    }
        
    /**
     * Loads "/" + world prefix + "bg.png", so world 1 reads "/GRSbg.png"; a failed load keeps the
     * old image.
     */
    private void loadBackground(int world)
    {
        if (background != null && world == backgroundWorld) return;
        
        backgroundWorld = world;
        
        try
        {
            background = Image.createImage(new StringBuffer().append("/").append(worldNames[world - 1]).append("bg.png").toString());
        }
        catch(Exception e){}
    }
    
    /**
     * Worlds 2 and 3 map to backgrounds 2 and 3 and world 5 to 4; every other world, including 0
     * and 9, uses background 1.
     */
    private void updateBackground()
    {
        int world = 1;
        
        if (worldId == 2) world = 2;
        else if (worldId == 3) world = 3;
        else if (worldId == 5) world = 4;
        
        loadBackground(world);
    }
    
    public static final void addScore(int amount)
    {
        score += amount;
    }
    
    /**
     * Marks every free item slot phase 99, creating sprites for empty slots, and returns the
     * highest free index or -1 when all five are busy.
     */
    public final int findFreeItemSlot()
    {
        byte slot = (byte)-1;
        
        for (byte index = (byte)0; index < (byte)5; index++)
        {
            if (items[index] == null || items[index].phase == 99)
            {
                if (items[index] == null) items[index] = new Sprite(this);
                items[index].phase = 99;
                slot = index;
            }
        }
        return slot;
    }
    
    /**
     * Fills the first free projectile slot and returns; with all five busy, nothing spawns.
     */
    public final void spawnBullet(int x, int y, byte type)
    {
        BonkSprite bullet = null;
        
        for (byte index = (byte)0; index < (byte)5; index++)
        {
            if (bullets[index] != null && bullets[index].phase != 99) continue;
            if (bullets[index] == null) bullets[index] = new BonkSprite(this);
            (bullet = bullets[index]).posX = x;
            // Non-aimed projectiles start up to 7 pixels higher at random.
            bullet.posY = y - (type == (byte)7 ? 0 : randomInt(8) << 16);
            bullet.phase = 0;
            bullet.type = type;
            bullet.looping = type != (byte)7;
            // Type 7 faces toward the player and takes stats from "sp.dat"; other types pick a
            // random side and get randomized speed and jump, except type 13, which gets neither.
            if (type == (byte)7)
            {
                bullet.facing = bullet.posX < player.posX ? (byte)1 : (byte)0;
                bullet.kind = bulletKind;
                bullet.maxSpeed = bulletSpeed;
                bullet.jumpSpeed = bulletJump;
                bullet.velY = -bullet.jumpSpeed;
            }
            else
            {
                bullet.facing = randomInt(99) < 50 ? (byte)0 : (byte)1;
                bullet.jumpSpeed = type == (byte)13 ? 524288 : baseJump + 4000 * randomInt(8);
                bullet.velY = type == (byte)13 ? 0 : -bullet.jumpSpeed;
                bullet.maxSpeed = type == (byte)13 ? 0 : baseSpeed + 800 * randomInt(8);
            }
            bullet.dirMark = type == (byte)13 ? (byte)-1 : bullet.facing;
            bullet.droppedFruit = false;
            return;
        }
    }

    /**
     * Loads a world-0 level as a menu backdrop and centres the camera with the player at x 0 and
     * pixel y centerY / 2.
     */
    private final void loadBackdrop(byte level)
    {
        loadWorld((byte)0, level);
        lastCameraY = -1;
        player.posX = 0;
        player.posY = centerY << 15;
        updateCamera();
    }

    /**
     * Opens the pause screen in place, without a reload; message 21 is shown until the back key
     * asks for the quit prompt.
     */
    private final void pauseGame()
    {
        screenId = 18;
        nextScreen = screenId;
        setLeftSoftKey((byte)30);
        setRightSoftKey((byte)22);
        messageIndex = 21;
    }

    /**
     * Builds the screen named by nextScreen; run calls it after releasing cached images, so each
     * case reloads what it draws.
     */
    private final void changeScreen()
    {       
        menuScroll = 0;
        scrollSpeed = -2;
        
        if (menuLines != null)
        {
            for (int index = 0; index < menuLines.length; index++)
            {
                menuLines[index] = null;
            }
            menuLines = null;                
        }

        if (saveStore == null) saveStore = new SaveStore();
        
        // Progress is saved when a level starts from story or restart (screen 6 to 7), at the
        // time-trial result and at the ending; the player's power is kept for the next load.
        if ((screenId == 6 && nextScreen == 7) || nextScreen == 17 || nextScreen == 11)
        {
            saveProgress();
            if (player.power != (byte)0 && worldId != (byte)9)
            {
                savedPower = player.power;
                savedEnergy = player.energy;
            }
        }
        
        setLeftSoftKey((byte)33);
        setRightSoftKey((byte)33);
                
        // Build the menu selection bar once
        if (selectionBar == null && nextScreen > (byte)3)
        {            
            // Each of the 15 edge columns blends from edgeColor to centerColor: column 0 uses
            // edgeColor and column 14 has a red of 188 - 83 × 28 / 30 = 111, and the middle 51
            // columns use centerColor.
            int[] centerColor = {105, 105, 129};
            int[] edgeColor = {188, 190, 229};
            
            selectionBar = Image.createImage(80, 14);
            Graphics g = selectionBar.getGraphics();
            g.setColor(centerColor[0], centerColor[1], centerColor[2]);
            g.fillRect(15, 0, 51, 14);
          
            for (int index = 0; index < 15; index++)
            {
                g.setColor( edgeColor[0] + (centerColor[0] - edgeColor[0]) * index * 2 / 30,  edgeColor[1] + (centerColor[1] - edgeColor[1]) * index * 2 / 30, edgeColor[2] + (centerColor[2] - edgeColor[2]) * index * 2 / 30);
                g.drawLine(index, 0, index, 14);
                g.drawLine(80 - index, 0, 80 - index, 14);
            }
        }
        
        switch (nextScreen)
        {
            // First logo: language list and portal links are read before any text is needed.
            case 1:            	
                overlayImage = loadImage("/l2");
                menuTop = centerY;
                menuY = menuTop;
                loadLanguages();
                loadPortalInfo(0);
                break;
            // Second logo: settings are loaded and the stored volume step 1 to 5 is applied as
            // index 0 to 4.
            case 2:
            	releaseImage("/l2");
                overlayImage = loadImage("/l1");
                arrowImage = loadImage("/arrows");
                menuTop = centerY;
                menuY = menuTop;
                loadSettings();
                applyVolume(volumeLevel - 1);
                break;
            // Title: loads the backdrop and font; when the picker will not be shown, texts load
            // here for the stored language, reset to 0 if out of range.
            case 3:
        	    releaseImage("/l1");
                overlayImage = loadImage("/l0");                    
                menuTop = centerY;
                menuY = menuTop;
                loadBackdrop((byte)1);
                
                if (font == null) loadFont();
                
                if (!langChosen || langCount <= 1)
                {                    
                    if (langIndex < 0 || langIndex >= langCount)
                    {
                        langIndex = 0;                    
                    }
                    loadLanguageTexts(langIndex);
                }
                
                if (player == null) player = new Player2(this);                
                // Places the falling player above the screen; run drops it once the logo is in
                // place.
                player.posX = centerX - 22;
                player.posY = -30;
                
                player.setAction((byte)14);
                
                player.advanceFrame();
                break;
            // Main menu: rows are built in order, so the community and portal entries appear only
            // when their links exist.
            case 4:
            {
                loadBackdrop((byte)1);
                if (saveStore == null) saveStore = new SaveStore();
                
                if (saveData == null) saveData = saveStore.readRecord(4);
                
                // A save still at level 1-1 counts as no save.
                if (saveData == null || saveData.length < 2 || (saveData[0] == (byte)1 && saveData[1] == (byte)1))
                {
                    hasLevelSave = false;                            
                }
                else
                {                    
                    hasLevelSave = true;
                }
                
                Vector menuItems = new Vector(8);
                
                menuItems.addElement(new Integer(18));
                menuItems.addElement(new Integer(2));
                        
                if (communityUrl != null)
                {
                    menuItems.addElement(new Integer(33));
                }
                                  
                if (hasPortal)
                {
                    menuItems.addElement(new Integer(17));
                }
                
                menuItems.addElement(new Integer(3));
                menuItems.addElement(new Integer(4));
                menuItems.addElement(new Integer(5));
                menuItems.addElement(new Integer(6));
                
                menuBase = 0;
                menuCount = menuItems.size();
                
                menuActions = new int[menuCount];
                                                
                for (int tag = 0; tag < menuCount; tag++)
                {
                    menuActions[tag] = ((Integer)menuItems.elementAt(tag)).intValue();                    
                }
                
                // Centres the list and keeps the top at least 9: 7 rows on a 128-pixel screen give
                // (128 - 98) / 2 - 8 = 7, raised to 9.
                menuTop = (screenHeight - menuCount * 14 >> 1) - 8;
                if (menuTop < 9) menuTop = 9;
                menuY = menuTop;
                
                playSound((byte)0);
                setLeftSoftKey((byte)29);
                break;
            }
            // Options list of hints, sound, volume and language; the language row is dropped when
            // only one language exists.
            case 5:
                loadBackdrop((byte)1);
                menuBase = 0;
                menuCount = 4;
                menuLabels[0] = 9;
                menuLabels[1] = 7;
                menuLabels[2] = 8;
                
                if (langCount == 1) menuCount--;
                     
                menuTop = screenHeight - menuCount * 14 >> 1;
                menuY = menuTop;
                
                playSound((byte)0);
                setLeftSoftKey((byte)32);
                setRightSoftKey((byte)31);
                titleIndex = 3;
                break;
            // Level screen: loads the level, then restores power captured when progress was saved.
            case 7:
                reloadLevel();
               
                if (savedPower != (byte)0 && worldId != (byte)9)
                {
                    player.power = savedPower;
                    player.energy = savedEnergy;                    
                    savedPower = 0;
                    savedEnergy = 0;
                }
                stopSound();
                break;
            
            // Game over: scores go to the table, the run save is removed and the player is reset;
            // a new record adds a third row.
            case 8:                
                loadBackdrop((byte)1);
                
                if (saveStore == null) saveStore = new SaveStore();
                                
                saveProgress();
                
                saveStore.clearRecord(4);
                saveStore = null;
                
                saveData = null;
                titleIndex = 19;
                menuBase = 24;
                menuCount = 3 - (newRecord ? 0 : 1);
                gameTexts[25] = new StringBuffer().append("").append(score).toString();
                menuTop = screenHeight - menuCount * 14 >> 1;
                menuY = menuTop;
                resetPlayerState();
                setLeftSoftKey((byte)29);
                playSound((byte)2);
                break;
            // New-game prompt replacing an existing save.
            case 9:
                loadBackdrop((byte)1);
                setLeftSoftKey((byte)27);
                setRightSoftKey((byte)28);
                messageIndex = 51;
                break;
            // Time-trial menu: five rows from gameTexts 12 to 16; the last row opens the best
            // times.
            case 10:
                loadBackdrop((byte)1);
                menuBase = 12;
                menuCount = 5;
                menuTop = screenHeight - menuCount * 14 >> 1;
                menuY = menuTop;
                playSound((byte)0);
                setLeftSoftKey((byte)29);
                setRightSoftKey((byte)31);
                titleIndex = 2;
                break;
            case 11:
                // Ending: uses the world-0 level-0 backdrop, which drawScrolling fills with black,
                // and removes the run save.
                loadBackdrop((byte)0);
                titleIndex = 23;
                menuBase = 24;
                menuCount = 3 - (newRecord ? 0 : 1);
                gameTexts[25] = new StringBuffer().append("").append(score).toString();
                menuTop = screenHeight - menuCount * 14 >> 1;
                menuY = 0;
                setLeftSoftKey((byte)29);
                if( saveStore == null) saveStore = new SaveStore();                                
                saveStore.clearRecord(4);
                saveData = null;
                break;
            // Instructions and about texts are wrapped into a scrollable panel.
            case 12:
                loadBackdrop((byte)1);
                setMessage(textFile.getSection("instr"));
                playSound((byte)0);
                setRightSoftKey((byte)31);
                titleIndex = 4;
                break;
            case 13:
                loadBackdrop((byte)1);
                setMessage(textFile.getSection("about"));
                playSound((byte)0);
                setRightSoftKey((byte)31);
                titleIndex = 5;
                break;
            // Play submenu: the continue row is shown only with a saved run.
            case 14:
                loadBackdrop((byte)1);

                menuBase = hasLevelSave ? 0 : 1;
                menuCount = 3 - menuBase;
                
                menuTop = screenHeight - menuCount * 14 >> 1;
                menuY = menuTop;
                playSound((byte)0);
                titleIndex = 18;
                setLeftSoftKey((byte)29);
                setRightSoftKey((byte)31);
                break;
            // Score table (15) or best times (16), read from record 3 and formatted into gameTexts
            // 34 onward.
            case 15:
            case 16:
            {
            	loadBackdrop((byte)1);
                
                if (saveStore == null) saveStore = new SaveStore();
                                
                byte[] progressData;
                
                if ((progressData = saveStore.readRecord(3)) == null || progressData.length < 32) progressData = new byte[32];
                
                titleIndex = 16;
                int row = 0;
                
                for (byte index = nextScreen == 15 ? (byte)0 : (byte)4; index < (screenId == 15 ? 4 : 8); index++)
                {
                    row++;
                    
                    int value = saveStore.readIntAt(progressData, index * 4);
                                        
                    String name = nextScreen == 15 ? "" : gameTexts[12 + (row - 1)];
                    
                    // Names longer than 12 characters get one space before the value, shorter ones
                    // two.
                    String format1 = new StringBuffer(name).append( name.length() > 12 ? " " : "  ").toString();
                    int minutes = value / 60;
                    int seconds = value % 60;
                    String format2;
                    if (nextScreen == 15)
                    {
                        format2 = new StringBuffer(format1).append(value).toString();
                    }
                    else
                    {
                        // Times show as minutes and two-digit seconds: 125 seconds gives "2:05".
                        format2 = new StringBuffer(format1).append(minutes).append(seconds < 10 ? ":0" : ":").append(seconds).toString();
                    }
                    gameTexts[34 + index] = format2;
                }            
                
                menuBase = nextScreen == 15 ? 34 : 38;
                menuCount = 4;
                menuTop = screenHeight - menuCount * 14 >> 1;
                menuY = menuTop;
                playSound((byte)0);
                setRightSoftKey((byte)31);
                break;
            }
            // Time-trial result: the time shows as "mm:ss" with a two-digit minute, so 65 seconds
            // gives "01:05".
            case 17:
            {
                loadBackdrop((byte)1);
                menuBase = 43;
                menuCount = 3 - (newRecord ? 0 : 1);
                menuTop = screenHeight - menuCount * 14 >> 1;
                menuY = menuTop;
                playSound((byte)0);

                int minutes = timeSeconds / 60;
                int seconds = timeSeconds % 60;
                gameTexts[44] = new StringBuffer( String.valueOf(minutes < 10 ? "0" : "")).append(minutes).append((seconds < 10 ? ":0" : ":")).append(seconds).toString();
                setLeftSoftKey((byte)29);
                titleIndex = 42;
                break;
            }
            // Splash: loads the splash frames and starts their timer.
            case 25:
            	loadSplashImages();
                break;
            // Story: the first page is set up and text scrolls only by key.
            case 27:
                setupStage();                
                scrollSpeed = 0;
                scrollStep = 0;
                setLeftSoftKey((byte)29);
                break;
            // Language picker with one row per available language.
            case 100:
            	loadBackdrop((byte)1);
                menuBase = 0;
                menuCount = langCount;                
                menuTop = (screenHeight - menuCount * 14 >> 1) - 1;
                menuY = menuTop;
                menuSel = 0;
                break;
            // Sound prompt: select turns sound on and back leaves it off.
            case 101:
                loadBackdrop((byte)1);
                setLeftSoftKey((byte)27);
                setRightSoftKey((byte)28);
                messageIndex = 50;
                break;
            // Portal screen: the portal title is the message; the open-link soft key shows only
            // when a link exists.
            case 105:
            	loadBackdrop((byte)1);
                setMessage(new String[]{portalTitle});
                playSound((byte)0);
                if (hasPortal) setLeftSoftKey((byte)30);
                setRightSoftKey((byte)31);
                titleIndex = 17;
                break;
            case 107:
                loadBackdrop((byte)1);
                setMessage(new String[]{portalText3});
                playSound((byte)0);
                setLeftSoftKey((byte)30);
                setRightSoftKey((byte)31);
                titleIndex = 33;
                break;
                
            default:
               break;
         }
                
        // Reloaded on every change because releaseImages frees it.
        livesImage = loadImage("/o3");

        // The level screen stays not ready so run draws the loading card first and completes the
        // switch itself.
        if (nextScreen == 7)
        {
            screenReady = false;
        }
        else
        {
            screenReady = true;
            previousScreen = screenId;
            screenId = nextScreen;
        }
        
        // Input held from the previous screen is dropped.
        lastKey = 0;
        keyFlags = 0;
        if (pendingSel != -1)
        {
            menuSel = pendingSel;
            pendingSel = -1;
        }        
        
        saveStore = null;
    }
       
    /**
     * Wraps text into menuLines with room for the panel border, scrolled to the top, and centres a
     * panel of at most 6 rows.
     */
    private void setMessage(String[] text)
    {
        menuScroll = 16;
        scrollSpeed = 0;
        scrollDir = 0;
        scrollStep = -1;
        menuLines = wrapText( screenWidth - 18 - 14, text);
        menuBase = 0;
        menuCount = menuLines.length;
        menuTop = (screenHeight - (menuCount > 6 ? 6 : menuCount) * 14 >> 1);
        menuY = menuTop;
    }
       
    /**
     * Disposes every object of the current level, empties the projectile and item pools, then
     * loads worldId and levelId again and rebuilds the camera and buffers.
     */
    public void reloadLevel()
    {        
        for (byte index = (byte)0; index < enemyCount; index++)
        {
            enemies[index].dispose();
            enemies[index] = null;
        }
        
        for (byte index3 = (byte)0; index3 < triggerCount; index3++)
        {
            triggers[index3].dispose();
            triggers[index3] = null;
        }
        
        for (byte index2 = (byte)0; index2 < spriteCount; index2++)
        {
            sprites[index2].dispose();
            sprites[index2] = null;
        }
        
        for (byte index4 = (byte)0; index4 < segmentCount; index4++)
        {
            segments[index4].dispose();
            segments[index4] = null;
        }
        if (boss != null)
        {
            boss.dispose();
            boss = null;
        }
        
        if (bullets == null)
        {
            bullets = new BonkSprite[5];
        }
        else
        {
            for (byte index4 = 0; index4 < (byte)5; index4++)
            {
                if (bullets[index4] != null)
                {
                    bullets[index4].dispose();
                    bullets[index4] = null;
                }
            }
        }
        
        if (items == null)
        {
            items = new Sprite[ 5];
        }
        else
        {
            for (byte index4 = (byte)0; index4 < (byte)5; index4++)
            {
                if (items[index4] != null)
                {
                    items[index4].dispose();
                    items[index4] = null;
                }
            }
        }
        
        enemies = null;
        triggers = null;
        sprites = null;
        activeSegment = null;
        segments = null;
        levelFrozen = false;
        
        // Images are freed before loading so the new level's images fit in the cache.
        releaseImages();
        loadWorld(worldId, levelId);
                
        if (bufferA == null)
        {
            System.gc();            
            // Buffers cover at most 160 pixel rows; paint fills any taller area below with black.
            int height = screenHeight > 160 ? 160 : screenHeight;
            bufferA = Image.createImage(screenWidth, height);
            bufferB = Image.createImage(screenWidth, height);
        }
                
        // Forces updateCamera to recompute every layer's vertical offset.
        lastCameraY = -1;
        updateCamera();        

        heartImage = loadImage("/o2");
        coinImage = loadImage("/e13");

        overlayImage = loadImage("/o0");
        
        addScore(0);
    }    
    
    /**
     * Frees every cached image whose name does not contain "/p" or "/arrows"; "/p" also keeps
     * "/p2" and similar names.
     */
    private final void releaseImages()
    {        
        // Panel and arrow images stay loaded across screens
        for (byte index = 0; index < (byte)56; index++)
        {
            if (imageNames[index] != null && imageNames[index].indexOf("/p") == -1 && imageNames[index].indexOf("/arrows") == -1)
            {
                releaseImage(imageNames[index]);
            }
        }
        
        System.gc();
    }
    
    /**
     * A second start on a running or ended thread throws IllegalThreadStateException, which is
     * ignored, so only the first call starts the loop.
     */
    public final void start()
    {
        if (gameThread == null)
        {
            gameThread = new Thread(this);
        }
        
        try
        {
            gameThread.start();
        }
        catch(IllegalThreadStateException e){}        
    }
    
    /**
     * Centres the active layer on the player, clamps it to the map and moves other layers by
     * parallax.
     */
    private final void updateCamera()
    {        
        cameraDirty = false;     
                        
        int xMin = -centerX;
        
        // Subtracting half the screen width puts the player at the horizontal centre.
        activeSegment.scrollX = player.posX + (xMin << 16);
        // Maps the player's pixel y to centerY / 2 on the screen.
        activeSegment.offsetY = (short)(-(player.posY >> 16) + (centerY >> 1));
        
        if (shakeFrames != 0)
        {
            // Shake moves the view up to 7 pixels left or right each frame it lasts.
            activeSegment.scrollX += (randomInt(2) != 0 ? 1 : -1) * (randomInt(8) << 16);
            shakeFrames--;
        }
        if (activeSegment.scrollX > maxCameraX && maxCameraX > 0)
        {
            activeSegment.scrollX = maxCameraX;
        }
        
        // Stops the view from showing space below the map's bottom.
        if (activeSegment.offsetY + mapBottom < screenHeight)
        {
            activeSegment.offsetY = (short)(screenHeight - mapBottom);
        }
        
        // On screens taller than 160 pixels the view rises by 16 pixels.
        if (screenHeight > 160)
        {
            activeSegment.offsetY -= 16;
        }
        
        // With the top layer active, the view cannot scroll above it.
        if (segments[0] == activeSegment && activeSegment.offsetY > 0)
        {
            activeSegment.offsetY = (short)0;
        }
        
        int delta = activeSegment.scrollX - lastCameraX;
        
        TileLayer seg = null;
        
        for (byte index3 = (byte)0; index3 < segmentCount; index3++)
        {
            if ((seg = segments[index3]) != activeSegment)
            {                
                // Other layers move depth / 128 of the active layer's motion: a depth of 64 moves
                // half as far.
                seg.scrollX += delta * seg.depth >> 7;
            }
            if (seg.scrollX < 0) seg.scrollX = 0;
            
            if (lastCameraY != activeSegment.offsetY)
            {
                seg.offsetY = (short)(activeSegment.offsetY + seg.relativeY);
            }            
        }
        
        seg = segments[0];
                
        if (lastCameraY != activeSegment.offsetY)
        {
            short offsetSource = seg.offsetY;
            short segHeight = seg.rowCount;
            
            // Number of extra copies of the top layer needed above it
            if (offsetSource > 0)
            {
                // Rounds up the number of layer heights in the gap above the top layer: an offset
                // of 40 with 2 rows (32 pixels) gives 1, plus 1 for the remaining 8, so 2 copies.
                parallaxOffset = offsetSource / (segHeight * 16);
                if (offsetSource - parallaxOffset * segHeight * 16 > 0)
                {
                    parallaxOffset++;
                }                
            }
            else
            {
                parallaxOffset = 0;
            }            
        }
                
        lastCameraY = activeSegment.offsetY;
        lastCameraX = activeSegment.scrollX;
    }
    
    /**
     * Restores starting lives, hearts and power and clears score, time, coins and shown hints for
     * a new run or time trial.
     */
    public final void resetPlayerState()
    {
        if (player != null)
        {         
            player.lastHeart = (byte)2; 
            player.maxHealth = (byte)3;
            player.health = (byte)2;
            player.heartFraction = (byte)2;
            player.lives = (byte)3;
            player.setPower( (byte)0);
            player.refresh();
            
            savedPower = (byte)0;            
        }
        score = 0;
        timeSeconds = 0;
        escapePresses = (byte)0;
        coins = (byte)0;
        for (int i = 0; i < hintShown.length; i++) hintShown[i] = false;
    }    
    
    /**
     * Applies buffered input to the current screen once per game frame: special transitions first,
     * then the back key, direction keys, or select handling.
     */
    private final void handleInput()
    {        
        if (!screenReady)
        {
            return;
        }
        
        // Screen 26 resets the run counters and starts the level through screen 6, which makes
        // changeScreen save progress.
        if (screenId == 26)
        {
            try
            {            
                if (player != null)
                {
                    player.refresh();
                    savedPower = (byte)0;
                }
                score = 0;
                timeSeconds = 0;
                escapePresses = (byte)0;
                coins = (byte)0;
                lastKey = 0;
                nextScreen = 7;
                screenId = 6;
            }
            catch(Exception e){}
        }
        
        if (lastKey != 0)
        {
            switch (screenId)
            {
                case 3:                
                    lastKey = 0;
                    // Only after the title logo has finished sliding in does a key shorten the
                    // title.
                    if (menuY >= menuTop) exitReady = true;
                    break;
                case 7:
                    // Once the 9-4 coin goal freezes the level, any key after the player's delay
                    // runs out opens the time-trial result.
                    if (worldId == 9 && levelId == 4 && coins >= 10 && player.keyDelay == 0)
                    {
                        lastKey = 0;
                        nextScreen = 17;
                        screenReady = false;
                        break;
                    }
                    // After a death, a key respawns the player with 60 grace frames and health
                    // back to lastHeart; in time trial it returns to the level list.
                    if (levelFrozen && player.phase == 32)
                    {                
                        lastKey = 0;
                        if (worldId == 9)
                        {
                            resetPlayerState();
                            nextScreen = 10;
                            screenReady = false;
                            return;
                        }
                        
                        if (player.lives != (byte)0)
                        {            
                            player.phase = 2;
                            player.graceFrames = 60; 
                            levelFrozen = false;
                            player.health = player.lastHeart; 
                            player.heartFraction = (byte)2;
                            escapePresses = (byte)0;
                        }                
                        return;
                    }
                    break;
                default: break;
            }            
        }
        
        // Codes other than -6 without fire pressed go to back and navigation; in play, fire also
        // goes here so it can jump. Otherwise the select branch runs.
        if (lastKey != -6 && ((keyFlags & 8) == 0 || screenId == 7))
        {
            if (lastKey == -7)
            {
                switch (screenId)
                {                    
                    // Options save their settings, then fall through to return to the main menu.
                    case 5:
                        saveSettings();
                    case 10:
                    case 14:
                        screenReady = false;
                        nextScreen = 4;
                        pendingSel = lastSel;
                        break;
                    case 7:                        
                        pauseGame();
                        break;
                    // Backing out of the new-game prompt returns to the screen that opened it.
                    case 9:
                        nextScreen = previousScreen;
                        break;
                    case 12:
                    case 13:
                    case 105:
                    case 107:
                        screenReady = false;
                        nextScreen = 4;
                        pendingSel = lastSel;
                        break;
                    case 15:
                        screenReady = false;
                        nextScreen = 14;
                        break;
                    case 16:
                        nextScreen = 10;
                        pendingSel = lastSelMain;
                        break; 
                    // On pause, back first asks to quit (message 52); back again returns to the
                    // pause message.
                    case 18:
                        if (messageIndex == 52)
                        {
                            pauseGame();                                            
                            break;
                        }
                        setLeftSoftKey((byte)27);
                        setRightSoftKey((byte)28);
                        messageIndex = 52;
                        break;
                    // Cancelling the quit prompt goes back to the main menu in place.
                    case 19:
                        screenId = 4;
                        nextScreen = screenId;
                        setLeftSoftKey((byte)29);
                        setRightSoftKey((byte)33);
                        break;
                    case 101:
                        soundEnabled = false;
                        nextScreen = 4;
                        screenReady = false;
                        break;                        
                    default:
                        break;
                }            
                lastKey = 0;                
                // Any back action that changed the target screen marks the transition pending.
                if (nextScreen != screenId) screenReady = false;
            }
            else
            {
                switch (screenId)
                {
                    case 4:
                    case 5:
                    case 10:
                    case 14:
                    case 100:
                        // Menu navigation with wrap-around
                        if ((keyFlags & 4) != 0)
                        {
                            if (menuSel > 0) menuSel--;
                            else menuSel = menuCount - 1;
                            keyFlags &= ~4;
                        }
                        if ((keyFlags & 16) != 0)
                        {
                            if (menuSel < menuCount - 1) menuSel++;
                            else menuSel = 0;
                            keyFlags &= ~16;
                        }
                        break;
                    case 7:
                        // Player input is ignored while phase 40 or escape presses are active in
                        // an unfrozen level, and after an exit trigger fires.
                        if (!levelFrozen && (player.phase == 40 || escapePresses != 0) || triggerHit)
                        {
                            break;
                        }
                        if ((keyFlags & 4) != 0)
                        {
                            switch (player.phase)
                            {
                                case 2:
                                case 4:
                                    player.setAction((byte)48);
                                    break;
                                case 10:
                                case 34:
                                case 46:
                                    // During these phases a held direction away from facing turns
                                    // the player before the action.
                                    if ((keyFlags & 1) != 0 && player.facing == 1 || (keyFlags & 2) != 0 && player.facing == 0)
                                    {
                                        player.facing = (keyFlags & 1) != 0 ? (byte)0 : (byte)1;
                                    }
                                    player.setAction((byte)10);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if ((keyFlags & 1) != 0)
                        {
                            switch (player.phase)
                            {
                                case 2:
                                    player.setAction((byte)4);
                                    break;
                                case 34:
                                case 46:
                                    if (player.facing == 1)
                                    {
                                        player.setAction((byte)10);
                                    }
                                    break;
                                // Phase 42 takes no left or right input, and the rest of this
                                // frame's input is skipped.
                                case 42:
                                    return;
                                default:
                                    break;
                            }
                            player.facing = 0;
                            if (player.phase != 6)
                            {
                                player.dirMark = 0;
                            }
                        }
                        else if ((keyFlags & 2) != 0)
                        {
                            switch (player.phase)
                            {
                                case 2:
                                    player.setAction((byte)4);
                                    break;
                                case 34:
                                case 46:
                                    if (player.facing == 0)
                                    {
                                        player.setAction((byte)10);
                                    }
                                    break;
                                case 42:
                                    return;
                                default:
                                    break;
                            }
                            player.facing = 1;
                            if (player.phase != 6)
                            {
                                player.dirMark = 1;
                            }
                        }
                        if ((keyFlags & 8) != 0)
                        {
                            switch (player.phase)
                            {
                                case 2:
                                case 4:
                                    player.setAction((byte)8);
                                    break;
                                case 10:
                                case 12:
                                case 14:
                                case 18:
                                    player.setAction((byte)16);
                                    break;
                                default:
                                    break;
                            }
                            // The fire bit stays set during phase 10 so holding fire can continue
                            // that action.
                            if (player.phase != 10)
                            {
                                keyFlags &= ~8;
                            }
                        }
                        break;
                    case 12:
                    case 13:
                    case 27:
                    case 29:
                    case 105:
                    case 107:
                        // Text scrolling
                        scrollSpeed = 0;
                        if (!paused && screenId != 27 && screenId != 29)
                        {
                            // After 1.6 seconds, one frame in 14 scrolls the text up by 6 pixels.
                            if (frameCounter % 14 == 0 && elapsedMs > 1600L)
                            {
                                scrollSpeed = -6;
                            }
                            else
                            {
                                scrollSpeed = 0;
                            }
                        }
                        // Up scrolls down toward the start and down scrolls toward the end, 8
                        // pixels per press.
                        if ((keyFlags & 4) != 0)
                        {
                            scrollStep = 0;
                            scrollDir = 1;
                            lastFrameTime = frameStart;
                            storyVisible = true;
                        }
                        else if ((keyFlags & 16) != 0)
                        {
                            scrollStep = 0;
                            scrollDir = -1;
                            storyVisible = true;
                        }
                        // After the last step the key scroll ends, so each press moves exactly
                        // once.
                        if (scrollStep > scrollStepList.length - 1)
                        {
                            scrollStep = -1;
                            break;
                        }
                        if (scrollStep >= 0)
                        {
                            scrollSpeed = scrollStepList[scrollStep] * scrollDir;
                            scrollStep++;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        else
        {
            int selection = 0;
            
            switch (screenId)
            {
                // Runs the highlighted row's action code; the row is remembered to restore it
                // later.
                case 4:
                    lastSel = menuSel;
                    switch (menuActions[menuSel])
                    {                            
                        case 2:
                            nextScreen = 10;
                            break;
                        case 3:
                            nextScreen = 5;
                            break;
                        case 4:
                            nextScreen = 12;
                            break;
                        case 5:
                            nextScreen = 13;
                            break;
                        // The quit prompt opens in place with the menu row kept.
                        case 6:
                            nextScreen = 19;
                            screenId = nextScreen;
                            setLeftSoftKey((byte)27);
                            setRightSoftKey((byte)28);
                            messageIndex = 20;
                            selection = menuSel;
                            break;                                
                        case 17:
                            nextScreen = 105;
                            break;
                        case 18:
                            nextScreen = 14;
                            break;
                        case 33:
                            nextScreen = 107;
                            break;                                
                        default:
                            break;
                    }                
                    break;                    
                case 5:
                    switch (menuSel)
                    {
                        case 0:
                            hintsOn = !hintsOn;
                            break;
                        case 1:
                            soundEnabled = !soundEnabled;
                            if (soundEnabled)
                            {
                                playSound((byte)0);
                                break;
                            }
                            stopSound();
                            break;
                        // Volume cycles 1 to 5 and wraps: from 5 it goes to 1, shown as 20%.
                        case 2:
                            volumeLevel++;
                            if (volumeLevel > (byte)5) volumeLevel = (byte)1;
                            applyVolume(volumeLevel - 1);
                            if (soundEnabled) playSound((byte)0);
                            break;
                        case 3:
                            langIndex++;
                            if (langIndex > langCount - 1)
                            {
                                langIndex = 0;
                            }
                            loadLanguageTexts(langIndex);
                            break;
                        default:
                            break;
                    }                
                    selection = menuSel;
                    break;
                // Leaving game over resets the highlight and goes to the community screen after a
                // new record when a link exists.
                case 8:
                    lastKey = 0;
                    menuSel = 0;
                    nextScreen = 4;
                    if (communityUrl != null && newRecord)
                    {
                        nextScreen = 107;
                    }
                    screenReady = false;
                    break;
                // Confirming a new game removes the saved run and starts stage 1 of the story with
                // 19 levels left.
                case 9:
                    worldId = 1;
                    levelId = 1;
                    if( saveStore == null) saveStore = new SaveStore();                                
                    saveStore.clearRecord(4);
                    saveStore = null;
                    resetPlayerState();                        
                    nextScreen = 27;
                    stage = 1;
                    levelsLeft = 19;
                    screenReady = false;
                    selection = 1;
                    break;
                case 10:
                    // Time-trial level select; the last entry shows best times
                    lastSelMain = menuSel;
                    screenReady = false;
                    
                    if (menuSel == menuCount - 1)
                    {
                        nextScreen = 16;
                        break;
                    }
                    
                    resetPlayerState();                    
                    // Row 0 to 3 starts time-trial level 9-1 to 9-4.
                    levelId = (byte)(menuSel + 1);
                    worldId = 9;
                    nextScreen = 7;
                    break;
                case 11:
                    nextScreen = 4;
                    if (communityUrl != null && newRecord)
                    {
                        nextScreen = 107;
                    }
                    screenReady = false;
                    break;
                case 14:
                    switch (menuSel + menuBase)
                    {
                        case 0:
                            loadSaved();
                            break;
                        case 1:
                            startNewGame();
                            break;
                        case 2:
                            // Keeps the high-scores row highlighted on return: it is row 2, or row
                            // 1 when the continue row is hidden.
                            pendingSel = 2 - menuBase;
                            nextScreen = 15;
                            break;
                        default:
                            break;
                    }
                    break;                    
                case 17:
                    nextScreen = 10;
                    pendingSel = lastSelMain;
                    break;
                case 18:
                    if( messageIndex == 52)
                    {
                        // Confirmed quit from play returns to the time-trial list or the main
                        // menu.
                        nextScreen = worldId == 9 ? (byte)10 : (byte)4;
                        pendingSel = worldId == 9 ? lastSelMain : 0;
                        screenReady = false;
                        break;
                    }
                    screenId = 7;
                    nextScreen = screenId;
                    setLeftSoftKey((byte)33);
                    setRightSoftKey((byte)33);
                    break;
                case 19: 
                    quitting = true;
                    screenReady = false;
                    selection = menuSel;
                    break;
                // Select shows the next story page; after the last page, stage 6 goes to the
                // ending and other stages start the level.
                case 27:
                    if (stepsLeft >= 1)
                    {
                        scrollSpeed = 0;
                        scrollStep = -1;
                        stepIndex++;
                        stepsLeft--;
                        storyPending = true;
                        break;
                    }                    
                    if (stage == 6)
                    {
                        nextScreen = 11;
                    }
                    else
                    {
                        nextScreen = 7;
                        screenId = 6;
                    }
                    lastKey = 0;                    
                    screenReady = false;
                    storyPending = true;
                    clearStage();
                    break;
                case 29:
                    // Held fire in the first 600 ms does not dismiss a hint, so a jump press does
                    // not close it at once.
                    if ((keyFlags & 8) != 0 && elapsedMs < 600L)
                    {
                        break;
                    }
                    lastKey = 0;
                    scrollSpeed = 0;
                    scrollStep = -1;                        
                    setLeftSoftKey((byte)33);
                    screenId = 7;
                    nextScreen = screenId;
                    setLeftSoftKey((byte)33);
                    setRightSoftKey((byte)33);
                    break;
                case 100:
                    langIndex = menuSel;                    
                    loadLanguageTexts(langIndex);
                    saveSettings();
                    nextScreen = 101;
                    break;
                case 101:
                    soundEnabled = true;
                    nextScreen = 4;
                    screenReady = false;
                    break;
                case 105:
                    if (hasPortal)
                    {                        
                        BonksReturn.openUrl( portalUrl);
                        quitting = true;
                        screenReady = false;
                        BonksReturn.exitApp();                        
                    }
                    break;
                case 107:
                {
                	saveStore = new SaveStore();
                	                    	
                	byte[] progressData;
                    if ((progressData = saveStore.readRecord(3)) == null || progressData.length < 32) progressData = new byte[32];
                              
                    // The link carries the top score from slot 0 of record 3.
                    BonksReturn.openUrl(buildCommunityUrl( saveStore.readIntAt(progressData, 0)));
                    quitting = true;
                    screenReady = false;
                    BonksReturn.exitApp();
                    break;                    
                }
                default:
                    break;
            }            
            if (nextScreen != screenId) screenReady = false;
            // The highlight resets to row 0 except where a case chose otherwise.
            menuSel = selection;
            lastKey = 0;
            keyFlags = 0;
        }
        
        // A move to any screen above 4 other than the new-game prompt marks the transition
        // pending.
        if (nextScreen != screenId && nextScreen != 9 && nextScreen > 4)
        {
            screenReady = false;
        }
    }
        
    /**
     * With a saved run, the confirm prompt opens; otherwise a new run starts at 1-1 with story
     * stage 1.
     */
    private final void startNewGame()
    {
        // An existing save asks for confirmation first
        if (hasLevelSave)
        {
            nextScreen = 9;
            return;
        }
        
        worldId = 1;
        levelId = 1;
                                     
        saveStore = new SaveStore();
        
        saveStore.clearRecord(4); 
        saveStore = null;
        
        resetPlayerState();                                                
        nextScreen = 27;
        stage = 1;
        levelsLeft = (byte)19;
    }
    
    /**
     * Restores a run from saveData, which main-menu setup has loaded; hearts are reset to full
     * fraction.
     */
    private final void loadSaved()
    {        
        worldId = saveData[0];
        levelId = saveData[1];
        resetPlayerState();
        
        player.lastHeart = saveData[7];
        player.maxHealth = saveData[8];                        
        player.lives = saveData[2];
        player.health = saveData[10];
        levelsLeft = saveData[9];        
        player.heartFraction = (byte)2;
        
        saveStore = new SaveStore();
        // The score sits at byte offset 3, where saveProgress wrote it.
        score = saveStore.readIntAt(saveData, 3);
        saveStore = null;
        nextScreen = 7;
    }
        
    /**
     * Effect 0 starts music; any other index plays a sound effect.
     */
    public final void playSound(byte effectIndex)
    {        
        if (!soundEnabled) return;
        
        if (effectIndex == (byte)0)
        {
            sound.playMusic(effectIndex);
            return;
        }
                        
        sound.playEffect(effectIndex);
    }
    
    public static final void stopSound()
    {
        sound.release();
    }
    
    /**
     * Game loop: sets up sound, then each pass either changes screen or steps the current screen
     * and input, repaints, and sleeps to keep roughly 20 frames a second.
     */
    public final void run()
    {                        
        Display.getDisplay(midlet).setCurrent(this);       
        
        if (sound == null)
        {
            String[] sequenceNames = {"/intro", "/win", "/lose", "/oneup", "/eat", "/headbutt", "/hit", "/jump", "/grab", "/killed"};                                    
            sound = new MidiPlayer(sequenceNames);
        }
        
        while (!quitting)
        {            
            frameStart = System.currentTimeMillis();
            
            // Images and buffers are freed before changeScreen so the new screen has memory for
            // its own.
            if (screenId != nextScreen)
            {
                releaseImages();
                
				bufferA = null;
				bufferB = null;
                
                System.gc();
				Thread.yield();
            
                changeScreen();
                
                lastFrameTime = frameStart;
                
                if (!screenReady)
                {
                    repaint();
                    serviceRepaints();
                    Thread.yield();
                    
                    try
                    {
                        // Waits until two seconds have passed since this pass started; a negative
                        // delay makes sleep throw, which is ignored.
                        Thread.sleep(2000L - System.currentTimeMillis() + frameStart);
                    }
                    catch(Exception e){}
                    
                    lastFrameTime = System.currentTimeMillis();
                    
                    previousScreen = screenId;
                    screenId = nextScreen;
                    screenReady = true;
                }
            }
            else
            {
                elapsedMs = frameStart - lastFrameTime;
                
                switch (screenId)
                {
                    // Each logo stays about two seconds: 1 leads to 2, and 2 to the splash.
                    case 1:                            
                        if (menuY < menuTop) menuY += 8;
                        if (frameStart - lastFrameTime > 2000L)
                        {
                            nextScreen = (byte)(screenId + 1);
                        }
                        break;                    
                    case 2:
                        if (menuY < menuTop) menuY += 8;
                        if (elapsedMs > 2000L)
                        {
                            nextScreen = 25;
                        }
                        break;
                    case 3:                            
                        // The title ends once the player stands and either a key was pressed or
                        // two seconds passed, leading to the language picker or the sound prompt.
                        if ((exitReady && player.phase == 2) || (player.phase == 2 && frameStart - lastFrameTime > 2000L))
                        {                                    
                            releaseImage("/l0"); 
                            
                            screenReady = false;
                            if (langChosen && langCount > 1)
                            {
                                nextScreen = 100;
                                break;
                            }
                            
                            nextScreen = 101;
                            break;
                        }
                        
                        if (menuY >= menuTop)
                        {
                            // The player falls 4 pixels a frame until it reaches centerY - 28,
                            // then stands.
                            player.phase = 14;
                            player.canMove = true;
                            if (player.posY < centerY - 28)
                            {
                                player.posY += 4;
                                break;
                            }
                            player.phase = 2;
                            player.advanceFrame();
                        }
                        break;                                
                    case 4:                            
                    case 5:
                    case 10:
                    case 11:
                        if (menuY < menuTop) menuY += 8;
                        break;                    
                    case 7: 
                    {
                        // A hide during the loading card becomes a pause on the first play frame.
                        if (resumeOnShow)
                        {
                            resumeOnShow = false;
                            pauseGame();
                            break;
                        }                        
                      
                        int index = 0;
                        
                        player.advanceFrame();
                        player.update();
                        
                        // A player update may start a transition; the rest of the frame is then
                        // skipped.
                        if (!screenReady) break;
                        
                        if( cameraDirty) updateCamera();
                        
                        if (!levelFrozen)
                        {
                        	BonkSprite enemy = null;
                            for (index = 0; index < enemyCount; index++)
                            {
                                if ((enemy = enemies[index]).isVisible())
                                {
                                    enemy.advanceFrame();
                                    enemy.update();
                                }
                            }
                            
                            BonkSprite bullet;
                            for (index = 0; index < 5; index++)
                            {
                                if ((bullet = bullets[index]) != null && bullet.isVisible())
                                {
                                    bullet.advanceFrame();
                                    bullet.update();
                                }
                            }
                            
                            Sprite sprite = null;
                            for (index = 0; index < spriteCount; index++)
                            {
                                if ((sprite = sprites[index]).isVisible())
                                {
                                    sprite.advanceFrame();
                                    sprite.update();
                                }
                            }
                            
                            for (index = 0; index < 5; index++)
                            {
                                if ((sprite = items[index]) != null && sprite.isVisible())
                                {
                                    sprite.advanceFrame();
                                    sprite.update();
                                }
                            }
                            
                            if (boss != null && boss.isVisible())
                            {
                                boss.advanceFrame();
                                boss.update();
                            }                            
                        }
                        
                        // In-level hint triggers
                        if (player != null)
                        {
                            // Sums the player's position and the active layer's scroll and offset
                            // and drops the 16-bit fraction to get pixels for the hint areas.
                            int ppx = player.posX + activeSegment.scrollX >> 16;
                            int ppy = player.posY + activeSegment.offsetY >> 16;
                            for (int hi = 0; hi < 14; hi++)
                            {
                                if (!hintsOn) break;
                                if (hintShown[hi]) continue;
                                // Hints wait 600 ms after the level starts, except in time trial
                                // while the player is in phase 2.
                                if (elapsedMs <= 600L && !(worldId == 9 && player.phase == 2)) continue;
                                if (worldId != hintTriggers[hi][1] || levelId != hintTriggers[hi][2]) continue;
                                if (ppx > hintTriggers[hi][3] - hintTriggers[hi][5]/2
                                    && ppx < hintTriggers[hi][3] + hintTriggers[hi][5]/2
                                    && ppy > hintTriggers[hi][4] - hintTriggers[hi][6]/2
                                    && ppy < hintTriggers[hi][4] + hintTriggers[hi][6]/2)
                                {
                                    hintShown[hi] = true;
                                    // The hint text opens as a panel on screen 29 in place,
                                    // keeping the level loaded.
                                    menuLines = wrapLine(screenWidth - 16, textFile.getSection("hints")[hintTriggers[hi][0]]);
                                    menuScroll = 16;
                                    menuBase = 0;
                                    menuCount = menuLines.length;
                                    menuTop = (screenHeight - (menuCount > 3 ? 3 : menuCount) * 14 >> 1);
                                    menuY = menuTop;
                                    setLeftSoftKey((byte)30);
                                    nextScreen = 29;
                                    screenId = nextScreen;
                                    break;
                                }
                            }
                        }
                        
                        // Debug mode: '*' adds a life, '0' skips ahead
                        if (cheatEnabled && lastKey == KEY_STAR) player.lives++;
                        if (cheatEnabled && lastKey == KEY_NUM0 && worldId == 5 && levelId == 5)
                        {
                            nextScreen = 27;
                            stage = 6;
                        }
                            
                        if (!triggerHit)
                        {
                            SoundPlayer trigger;
                            for (index = 0; index < triggerCount; index++)
                            {
                                // Triggers are polled in order and the first hit stops the loop.
                                triggerHit = (trigger = triggers[index]).collide();
                                
                                if (cheatEnabled && index == 1 &&  lastKey == KEY_NUM0)
                                {
                                    triggerHit = true;
                                    cheatSkip = true;
                                }

                                if (triggerHit)
                                {
                                    levelFrozen = true;
                                    playSound((byte)1);
                                    triggerKind = trigger.kind;
                                    
                                    // Kind 5 freezes the level without changing the destination.
                                    if (triggerKind == (byte)5)
                                    {
                                        break;
                                    }
                                    
                                    levelId = trigger.levelId;
                                    worldId = trigger.worldId;
                                        
                                    // With exactly 11 lives the destination becomes 5-5 with one
                                    // level left.
                                    if (player.lives == (byte)11)
                                    {
                                        levelId = (byte)5;
                                        worldId = (byte)5;
                                        levelsLeft = (byte)1;
                                    }
                                    break;
                                }
                            }                                
                        }
                                                                
                        if (worldId == (byte)9)
                        {
                            // Level 9-4 ends once ten coins are collected
                            if (levelId == (byte)4 && !levelFrozen && coins >= (byte)10)
                            {
                                player.keyDelay = 60;
                                levelFrozen = true;
                                lastKey = 0;
                            }
                                
                            // The clock counts whole seconds by wall time, so it stops while the
                            // level is frozen.
                            if (worldId == 9 && !levelFrozen && System.currentTimeMillis() - lastSecondTime > 1000L)
                            {                                              
                                lastSecondTime = System.currentTimeMillis();
                                timeSeconds++;                                
                            }
                        }
                        break;                                
                    }
                    case 12:
                    case 13:
                    case 29:
                    case 105:
                    case 107:
                        // Adding scrollSpeed moves the text; scrolling back past the start snaps
                        // to 16, the top.
                        menuScroll += scrollSpeed;                                
                        if (menuScroll > 0 && scrollSpeed > 0)
                        {
                            menuScroll = 16;
                            scrollSpeed = 0;
                        }
                        break;                    
                    case 25:
                        // Splash animation
                        if (splashDelays[splashIndex] < System.currentTimeMillis() - lastSplashTime)
                        {
                            lastSplashTime = System.currentTimeMillis();
                            splashDirty = true;
                            splashIndex++;                                    
                            if (splashIndex == 20)
                            {
                                nextScreen = 3;
                                splashImages = null;
                                blackImage = null;
                                splashDirty = false;
                            }
                        }
                        break;                            
                    case 27:   
                        // Story step
                        if (storyPending)
                        {
                            menuScroll = 16;
                            // The page's 1-based story entry is wrapped into at most three visible
                            // rows.
                            String[] storyLines = {textFile.getSection("story")[stepTargets[stepIndex - 1] - 1]};
                             
                            menuLines = wrapText( screenWidth - 16, storyLines);
                            menuBase = 0;
                            menuCount = menuLines.length;
                            menuTop = screenHeight - (menuCount > 3 ? 3 : menuCount) * 14 >> 1;
                            menuY = menuTop;
                            storyPending = false;
                            storyVisible = true;
                            break;
                        }
                        menuScroll += scrollSpeed;
                        if (menuScroll > 0 && scrollSpeed > 0)
                        {
                            menuScroll = 16;
                            scrollSpeed = 0;
                        }
                        break;
                    default:
                        break;
                }
                
                handleInput();
            }
            
            // Allows exactly one paint for this repaint request.
            painting = false;
            repaint();
            serviceRepaints();
                        
            Thread.yield();
            
            // Cap the frame rate at one frame per 50 ms
            if (System.currentTimeMillis() - frameStart < 50L)
            {
                sleepMs = 50L + frameStart - System.currentTimeMillis();
                // Remaining waits of 8 ms or less are skipped.
                if (sleepMs > 8L)
                {
                    try
                    {
                        Thread.sleep(sleepMs);
                    }
                    catch(Exception e){}
                }
            }
            
            frameCounter = (frameCounter + 1) & 255;
        }
        
        // Frees images, animation data and sound before the MIDlet exits.
        releaseImages();
        
        for (byte i = 0; i < 4; i++)
        {
            animations[i] = null;
            frameTables[i] = null;
        }
        
        stopSound();
        
        BonksReturn.exitApp();
    }
    
    /**
     * Returns 0 to range - 1 from the shared random source; range must be positive.
     */
    public static final int randomInt(int range)
    {
        return random.nextInt(range);
    }        
    
    /**
     * Fills the whole screen with one colour and leaves the clip set to the full screen.
     */
    public static final void fillScreen(Graphics graphics, int color)
    {        
        graphics.setColor(color);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    // Auto-scrolling level backdrop used behind menus
    private final void drawScrolling(Graphics g)
    {
        // World 0 level 1 starts from a solid fill and level 0 from black before the layers draw.
        if(worldId == 0 && levelId == (byte)1) fillScreen(g, 8106495);
        else if(worldId == 0 && levelId == (byte)0) fillScreen(g, 0);

        // Wrap around once the active layer has scrolled past its end
        if(activeSegment.scrollX > activeSegment.colCount * 16 << 16)
        {
            // Resets every layer when the active one passes its end, so the backdrop loops.
            for(byte i = (byte)0; i < segmentCount; i++) segments[i].scrollX = 0;
            lastCameraX = 0;
        }

        // Moves the backdrop 2 pixels a frame (2 << 16).
        activeSegment.scrollX += 131072;

        // Parallax camera movement
        int delta = activeSegment.scrollX - lastCameraX;
        TileLayer layer = segments[0];
        short oy = layer.offsetY;

        // Paints the top layer repeated upward parallaxOffset times to fill the space above the
        // map, then restores its offset.
        for(byte i = (byte)0; i < parallaxOffset; i++)
        {
            layer.offsetY -= layer.rowCount * 16;
            layer.paint(g);
        }
        layer.offsetY = oy;
        for(byte i = (byte)0; i < segmentCount; i++)
        {
            layer = segments[i];
            if(layer != activeSegment) layer.scrollX += delta * layer.depth >> 7;
            layer.paint(g);
        }
        lastCameraX = activeSegment.scrollX;
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws a bordered panel from pieces of the "/p" image, cut out by clipping and negative draw
     * offsets; drawing later continues inside the clip it leaves.
     */
    private final void drawFrame(Graphics g, int fx, int fy, int fw, int fh)
    {
        // loadImage returns the cached slot after the first call, so calling it on every frame
        // does not reload the file.
        panelImage = loadImage("/p");
        fy++;
        fh--;

        // Background fill
        g.setClip(fx, fy, fw, fh);
        g.setColor(12369637);
        // Fills the interior with one colour before the border pieces.
        g.fillRect(fx + 5, fy + 4, fw - 10, fh - 11);

        // Top & bottom edges (tile along x, 32px wide, clip to fw-6)
        for(int i = fx + 6; i < fx + fw; i += 32)
        {
            g.setClip(fx, fy, fw - 6, fh);
            g.clipRect(i, fy, 32, 4);
            // Anchor 0x014 is TOP | LEFT; the image is shifted left by 5 so the edge piece falls
            // in the clip.
            g.drawImage(images[panelImage], i - 5, fy, 0x014);

            g.setClip(fx, fy, fw - 6, fh);
            g.clipRect(i, fy + fh - 7, 32, 7);
            g.drawImage(images[panelImage], i - 5, fy + fh - 7 - 22, 0x014);
        }
        // Left & right edges (tile along y, 16px tall, clip to fh-7)
        for(int i = fy + 5; i < fy + fh; i += 16)
        {
            g.setClip(fx, fy, fw, fh - 7);
            g.clipRect(fx, i, 5, 16);
            g.drawImage(images[panelImage], fx, i - 5, 0x014);

            g.setClip(fx, fy, fw, fh - 7);
            g.clipRect(fx + fw - 5, i, 5, 16);
            g.drawImage(images[panelImage], fx + fw - 5 - 39, i - 5, 0x014);
        }
        // Corners
        g.setClip(fx, fy, 6, 5);
        g.drawImage(images[panelImage], fx, fy, 0x014);

        g.setClip(fx, fy + fh - 8, 6, 8);
        g.drawImage(images[panelImage], fx, fy + fh - 8 - 21, 0x014);

        g.setClip(fx + fw - 6, fy, 6, 5);
        g.drawImage(images[panelImage], fx + fw - 6 - 38, fy, 0x014);

        g.setClip(fx + fw - 6, fy + fh - 8, 6, 8);
        g.drawImage(images[panelImage], fx + fw - 6 - 38, fy + fh - 8 - 21, 0x014);

        // Leave the clip set to the panel interior
        g.setClip(fx, fy + 3, fw, fh - 9);
    }

    /**
     * Draws the screen named by screenId, or the loading view while a transition is pending, then
     * soft keys and the debug overlay.
     */
    public final void paint(Graphics g)
    {              	
        // Paints not requested by the game loop return here.
        if (painting) return;        
        painting = true;
                
        // Screen size is read during the first logo, before later layouts use it.
        if (screenId == 1)
        {
            screenWidth = getWidth();            
            screenHeight = getHeight();            
            centerX = screenWidth >> 1;
            centerY = screenHeight >> 1;            
            menuTop = centerY;
            menuY = menuTop;
        }
        
        paused = false;
        
        int index = 0;
        
        if (!screenReady)
        {
            g.drawLine(0, 0, 1, 0);                        
            
            // Loading card: world background, the "/p2" logo and the levels-left text, or the
            // level name in time trial.
            if (nextScreen == 7)
            {                
                updateBackground();                 
                
                if (background != null)
                {
                    fillScreen(g, 0);
                    g.drawImage(background, 0, 0, 20);
                }
                else
                {
                    fillScreen(g, 8106495);
                }                            
                
                int titleHalfHeight = 0;
                
                try
                {
                    Image logo = images[loadImage("/p2")];
                    
                    if (logo != null)
                    {
                        g.drawImage(logo, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                        titleHalfHeight = logo.getHeight() >> 1; 
                    }
                }
                catch(Exception e){}
                
                String cardText;                                
                if (levelsLeft != 0)
                {
                    // One level left uses text 48; otherwise text 49 gets the count in place of
                    // '%'.
                    cardText = levelsLeft == 1 ? gameTexts[48] : insertNumber(gameTexts[49], '%', levelsLeft);
                }
                else
                {
                    cardText = gameTexts[47];
                }
                
                if (worldId == 9) 
                { 
                    cardText = gameTexts[12 + levelId - 1];
                }
                                                
                // Anchor 17 is HCENTER | TOP.
                drawText(g, cardText, centerX, centerY + titleHalfHeight - 24, 17);
            }
            else if (nextScreen == 1)
            {
                fillScreen(g, 8106495);
            }
        }
        else
        {
            // A negative highlight is drawn as row 0.
            if (menuSel < 0)   menuSel = 0;
            
            switch (screenId)
            {
                case 1: 	
                case 2:
                case 3:                        
                    if (screenId == 3)
                    {
                        drawScrolling(g);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                    else
                    {
                        fillScreen(g, 16777215);
                    } 
                    
                    // Anchor 3 centres the logo on centerX and its sliding y.
                    if (overlayImage != -1 && images[overlayImage] != null) g.drawImage(images[overlayImage], centerX, menuY, 3);
                      
                    if (screenId == 3)
                    {
                        player.paintIfVisible(g, player.posX, player.posY);
                    }
                    break;                        
                case 4:
                case 5:
                case 9:
                case 10:
                case 14:
                case 19:
                case 100:
                case 101:
                    drawScrolling(g);
                    g.setClip(0, 0, screenWidth, screenHeight);
                                          
                    if (screenId != 9 && screenId != 101 && screenId != 19)
                    {                                                            
                        drawFrame(g, 16, menuY - 7, screenWidth - 32, (menuCount + 1) * 14);
                        // The highlight sits centred over the row at menuY + menuSel × 14.
                        g.drawImage(selectionBar, centerX - 40 - 1, menuY + menuSel * 14, 0x014);
                        
                        if (screenId == 100)
                        {
                            for (index = 0; index < langCount; index++)
                            {
                                drawText(g, langNames[index], centerX, menuY + index * 14, 17);
                            }
                        }
                        else if( screenId == 4)
                        {
                            for (index = 0; index < menuCount; index++)
                            {
                                if( menuActions[index] == 33)
                                {
                                    drawText(g, portalText2, centerX, menuY + index * 14, 17);
                                }
                                else
                                {
                                    drawText(g, gameTexts[menuActions[index]], centerX, menuY + index * 14, 17);
                                }
                            }                                         
                        }
                        else if( screenId == 5)
                        {
                            for (index = 0; index < menuCount; index++)
                            {
                                String text = gameTexts[menuLabels[index]];
                                // Option rows add the on/off text, the volume as step × 20
                                // percent, or the language name.
                                if( index == 1) text = new StringBuffer(String.valueOf(text)).append(" ").append(gameTexts[ (soundEnabled ? 10 : 11)]).toString();
                                if( index == 2) text = new StringBuffer(String.valueOf(text)).append(" ").append(volumeLevel * 20).append("%").toString();
                                if( index == 0) text = new StringBuffer(String.valueOf(text)).append(" ").append(gameTexts[ (hintsOn ? 10 : 11)]).toString();
                                if( index == 3) text = langNames[langIndex];
                                drawText(g, text, centerX, menuY + index * 14, 17);
                            }                            
                        }
                        else if( screenId == 14)
                        {
                            for (index = 0; index < menuCount; index++)
                            {
                                drawText(g, gameTexts[optionIndices[menuBase + index]], centerX, menuY + index * 14, 17);
                            }
                        }
                        else
                        {
                            for (index = 0; index < menuCount; index++)
                            {
                                drawText(g, gameTexts[menuBase + index ], centerX, menuY + index * 14, 17);
                            }                        
                        }
                    }                            
                    
                    switch (screenId)
                    {                                                                
                        case 5:
                        case 10:
                        case 14:
                            drawTitle(g);
                            break;
                        case 9:
                        case 19:
                        case 101:
                            drawMessage(g);
                            break;
                        default:
                            break;
                    }
                    break;
                                                  
                case 7:
                case 18:
                case 29:
                {
                	// The camera in whole pixels; offsetY is negated so downward motion is
                	// positive.
                	int camX = activeSegment.scrollX >> 16;
                    int camY = -activeSegment.offsetY;
                    int dx = camX - lastDrawX;
                    int dy = camY - lastDrawY;

                    // Double buffer: shift the previous frame, then redraw the level over it
                    Image buf = swapBuffer ? bufferA : bufferB;
                    Graphics bb = buf.getGraphics();
                    bb.setClip(0, 0, screenWidth, screenHeight);
                    // Copies the previous frame, shifted by the camera motion, into the other
                    // buffer before the level paints over it.
                    bb.drawImage(swapBuffer ? bufferB : bufferA, -dx, -dy, 0x014); 

                    lastDrawX = camX;
                    lastDrawY = camY;
                    activeSegment.paintRegion(bb, 0, 0, screenWidth, screenHeight);                        

                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(buf, 0, 0, 0x014);
                    
                    // Alternates buffers so the next frame can copy from this one.
                    swapBuffer = !swapBuffer;
                        
                    if (boss != null)
                    {
                        boss.paint(g);                                                                    
                        boss.drawProgress(g);
                    }                            
                    
                    Sprite s = null;
                    
                    for (index = 0; index < enemyCount; index++)
                    {
                        enemies[index].paint(g);
                    }
                        
                    for (index = 0; index < 5; index++)
                    {
                        if ((s = bullets[index]) != null)
                        {
                            if (s.isVisible())
                            {
                                 s.paint(g);
                            }
                            else
                            {
                                // Projectiles and items that left the view are marked phase 99 so
                                // their slots are reused.
                                s.phase = 99;
                            }
                        }
                    }
                    
                    try
                    {
                        for (index = 0; index < spriteCount; index++)
                        {
                            sprites[index].paint(g);
                        }                                                                    
                    }
                    catch(Exception e){}

                    for (index = 0; index < 5; index++)
                    {
                        if ((s = items[index]) != null)
                        {
                            if (s.isVisible())
                            {
                                s.paint(g);
                            }
                            else
                            {
                                s.phase = 99;
                            }
                        }
                    }                    
                                                                
                    player.paint(g);                        
                    if (screenHeight > 160)
                    {
                        g.setColor(0);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.fillRect(0, 160, screenWidth, screenHeight - 160);
                    }
                    
                    // After a death with lives left, the respawn prompt is shown, plus the
                    // time-trial text in world 9.
                    if (player.phase == 32 && player.lives != (byte)0)
                    {
                        String text = gameTexts[46];
                        
                        int w2 = textWidth( text) + 16;
                        drawFrame(g, (centerX - (w2 >> 1)), (centerY + 14), w2, 25);
                        drawText(g, text, centerX, centerY + 14 + 4, 17);
                        
                        if (worldId == 9)
                        {
                            text = gameTexts[19];
                            w2 = textWidth( text) + 16;
                            drawFrame(g, (centerX - (w2 >> 1)), centerY - 14, w2, 25);
                            drawText(g, text, centerX, centerY - 14 + 4, 17);                   
                        }
                    }
                    
                    // Health hearts: full, partial, then empty
                    for (index = 0; index < player.health; index++)
                    {
                        // Hearts come from a strip with 9-pixel cells: full hearts show cell 0,
                        // the current heart shows cell 2 - heartFraction (fraction 1 gives cell
                        // 1), and empty hearts up to lastHeart show cell 2.
                        g.setClip(4 + index * 9, 4, 9, 9);
                        g.drawImage(images[heartImage], 4 + index * 9, 4, 0x014);
                    }

                    g.setClip(4 + index * 9, 4, 9, 9);
                    
                    g.drawImage(images[heartImage], 4 +  index * 9 - (2 - player.heartFraction) * 9, 4, 0x014);

                    for (byte index3 = (byte)(index + 1); index3 < player.lastHeart + 1; index3++)
                    {
                        g.setClip(4 + index3 * 9, 4, 9, 9);
                        g.drawImage(images[heartImage], 4 + (index3 - 2) * 9, 4, 0x014);
                    }                            

                    if (worldId != 9)
                    {
                        if (player.lives > (byte)0)
                        {
                            // Shows the spare lives, one less than lives, right-aligned with
                            // anchor 24 (TOP | RIGHT).
                            String lives = new StringBuffer("x").append( player.lives - 1).toString();
                            int livesX = screenWidth - 16 - textWidth(lives);                            
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.drawImage(images[livesImage], livesX + 2, 2, 0x014);
                            drawText(g, lives, screenWidth - 4, 1, 24);
                        }
                        
                        if (screenId != 18)
                        {
                        	 g.setClip(0, 0, screenWidth, screenHeight); 
                             drawText( g, String.valueOf(score), 2, screenHeight - 13, 20);
                        }                            
                    }
                    
                    if (worldId == 9)
                    {
                        if( screenId != 18 && !(worldId == 9 && levelId == 4 && coins >= 10))
                        {
                        	String timeStr;
                        	// Draws an 8-pixel clock icon cut from the overlay image before the
                        	// time.
                        	g.setClip(1, screenHeight - 7 - 4 + 2, 8, 8);
                            if (overlayImage != (byte)-1)
                            {
                            	g.drawImage(images[overlayImage], -71, screenHeight - 7 - 4 + 2, 0x014);
                            }
                            int minutes = timeSeconds / 60;
                            int seconds = timeSeconds % 60;
                            timeStr = new StringBuffer(String.valueOf( (minutes < 10 ? "0" : "")))
                            .append( minutes)
                            .append((seconds < 10 ? ":0" : ":"))
                            .append(seconds).toString(); 
                            g.setClip(0, 0, screenWidth, screenHeight);
                            drawText(g, timeStr, 12, screenHeight - 13 - 2 + 2, 0x014);
                        }

                        if (levelId == 4)
                        {                                                                            
                            if (coins >= 10)
                            {
                            	String text = gameTexts[23];
                                int w2 = textWidth( text) + 16;
                                drawFrame(g, (centerX - (w2 >> 1)), centerY, w2, 27);
                                drawText(g, text, centerX, centerY + 6, 17);                                        
                            }

                            g.setClip(screenWidth - 32, 1, 15, 16);
                            g.drawImage(images[coinImage], screenWidth - 32, 1, 0x014);

                            int coinsLeft = 10 - coins;
                            
                            g.setClip(0, 0, screenWidth, screenHeight);

                            // Pads one-digit counts: 7 coins left shows "x 7", 10 shows "x10".
                            drawText(g, new StringBuffer("x").append( (coinsLeft < 10 ? " " : "")).append( coinsLeft).toString(), screenWidth - 2, 3, 24);
                        }                            
                    }                        
                    
                    if (screenId == 18)
                    {                                                                
                        drawMessage(g);
                    }                                                
                    else if (screenId == 29)
                    {
                        int w2;                                                
                        
                        // More than three wrapped rows add an arrow and 11 extra pixels to the
                        // hint panel.
                        boolean hasMore = menuCount > 3;

                        menuHeight = (menuCount + 1 > 3 ? 3 : menuCount) * 14 + 4;
                        
                        int panelY = centerY - menuHeight;
                        
                        w2 = screenWidth - 32;

                        drawFrame(g, 16, (panelY - 28), w2, 24);
                        drawText(g, textFile.getSection("hints")[0], centerX, (panelY - 28) + 4, 17);

                        drawFrame(g, 0, panelY, screenWidth, menuHeight + 6 + (hasMore ? 11 : 0));
                                               
                        if (hasMore)
                        {
                            index = panelY + 3 + menuHeight;
                            g.drawImage(images[arrowImage], centerX, index, 17);
                            g.setClip(0, g.getClipY(), screenWidth, index - g.getClipY());                            
                        }
                                            
                        w2 = 0;
                        
                        for (index = 0; index < menuCount; index++)
                        {
                            // Only rows inside the visible window are drawn; the first row is at
                            // the panel top while menuScroll is 16.
                            if ((w2 = panelY + 3 - 16 + index * 14 + menuScroll + 1) >= panelY - 14 && w2 < panelY + 3 + menuHeight - 6)
                            {
                                drawText(g, menuLines[index], centerX, w2, 17);                                    
                            }
                        }                                
                        
                        // Scrolling stops when everything fits or the last row has moved above the
                        // panel bottom.
                        if (!hasMore || (w2 < panelY + menuHeight - 11 + 2 && scrollSpeed < 0))
                        {
                            scrollSpeed = 0;
                        }
                    }
                    else if( !(player.phase == 32 && player.lives != (byte)0) && !(worldId == 9 && levelId == 4 && coins >= 10))
                    {
                    	// Outside death and goal banners, the pause label is drawn at the bottom
                    	// right.
                    	String text = gameTexts[33];
                        int w2 = textWidth( text) + 2;
                        drawFrame(g, screenWidth - w2 - 4, screenHeight - 13 - 4, w2 + 10, 25);
                        drawText(g, text, screenWidth - 2, screenHeight - 13, 24);
                    }                                                                
                    break;
                }
                    
                case 27:
                    if (storyVisible)
                    {
                        // Once scrolling stops, this is the last redraw until input or showNotify
                        // sets storyVisible again.
                        if (scrollStep == -1)
                        {
                            storyVisible = false;
                        }
                        
                        g.setClip(0, 0, screenWidth, screenHeight);
                        fillScreen(g, 0);
                        
                        updateBackground();
                        if (background != null)
                        {
                            fillScreen(g, 0);                            
                            g.drawImage(background, 0, 0, 20);
                        }
                        else
                        {
                            fillScreen(g, 8106495);
                        }
                        
                        // Story text panel
                        boolean hasMore = menuCount > 3;
                        menuHeight = (menuCount + 1 > 3 ? 3 : menuCount) * 14 + 4;
                        int totalHeight = menuHeight + 6 + (hasMore ? 11 : 0);
                        // The story panel sits 59 pixels above the bottom to leave room for the
                        // portrait.
                        int panelY = screenHeight - 59 - totalHeight;                                                   
                        drawFrame(g, 0, panelY, screenWidth, totalHeight);                            
                        if (hasMore)
                        {
                            index = panelY + 3 + menuHeight;
                            g.drawImage(images[arrowImage], centerX, index, 17);                        
                            g.setClip(0, g.getClipY(), screenWidth, index - g.getClipY());
                        }
                        
                        int renderY = 0;
                        for (index = 0; index < menuCount; index++)
                        {
                            if ((renderY = panelY + 3 - 16 + index * 14 + menuScroll + 1) >= panelY - 14 && renderY < panelY + 3 + menuHeight - 6)
                            {
                                drawText(g, menuLines[index], centerX, renderY, 17);                                    
                            }
                        }
                        
                        if (!hasMore || (renderY < panelY + menuHeight - 11 + 2 && scrollSpeed < 0))
                        {
                            scrollSpeed = 0;
                        }
                        
                        g.setClip(0, 0, screenWidth, screenHeight);
                        
                        // The "/cbb1" portrait is drawn at the bottom left and the others at the
                        // bottom right.
                        if (stepImageIds[stepIndex - 1] != loadImage("/cbb1"))
                        {                            
                            g.drawImage(images[stepImageIds[stepIndex - 1]], screenWidth - images[stepImageIds[stepIndex - 1]].getWidth(), screenHeight - images[stepImageIds[stepIndex - 1]].getHeight(), 0x014);
                        }
                        else
                        {
                            g.drawImage(images[stepImageIds[stepIndex - 1]], 0, screenHeight - images[stepImageIds[stepIndex - 1]].getHeight(), 0x014);
                        }
                    }
                    break;
                    
                case 8:
                case 11:
                case 12:
                case 13:
                case 105:
                case 17:
                case 16:
                case 15:
                case 107:
                    int boxHeight;
                    int rowY;
                
                    // Result and score screens draw rows straight from gameTexts in a frame of at
                    // most 8 rows.
                    if (screenId == 8 || screenId == 11 || screenId == 17 || screenId == 16 || screenId == 15)
                    {
                        drawScrolling(g);
                        drawTitle(g);
                        boxHeight = (menuCount + 1 > 8 ? 8 : menuCount + 1) * 14;
                        drawFrame(g, 8, menuY - 7, screenWidth - 16, boxHeight);
                        index = 0;
                        rowY = 0;
                        while (index < menuCount) 
                        {
                            rowY = menuScroll + menuY + index * 14;
                            if (rowY >= menuY - 14 && rowY < menuY + boxHeight)
                            {
                                drawText(g, gameTexts[menuBase + index], centerX, rowY, 17);
                            }
                            index++;
                        }
                    } 
                    else 
                    {
                        drawScrolling(g);
                        g.setClip(0, 0, screenWidth, screenHeight);                            
                        drawTitle(g);
                    
                        // Text screens draw wrapped rows in a frame of at most 6 rows plus 14
                        // pixels, each row drawn 13 pixels higher.
                        boxHeight = (menuCount + 1 > 6 ? 6 : menuCount + 1) * 14;
                        drawFrame(g, 9, menuY - 7, screenWidth - 18, boxHeight + 14);
                                                                                                            
                        index = rowY = 0;
                    
                        while (index < menuCount) 
                        {
                            if ((rowY = menuScroll + menuY + index * 14) >= menuY  - 14 && rowY < menuY + boxHeight + 14)
                            {
                                drawText(g, menuLines[menuBase + index], centerX, rowY - 14 + 1, 17);
                            }
                            index++;
                        }
                    
                        // Scrolling up stops once the last row is above the frame bottom.
                        if (rowY < menuY + boxHeight && scrollSpeed < 0)
                        {
                            scrollSpeed = 0;
                        }
                    }
                    break;

                case 25:
                    // The splash draws only when its step changes, so the screen is not redrawn
                    // between steps.
                    if (splashDirty)
                    {
                        g.setColor(16777215);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setClip(0, 0, screenWidth, screenHeight);                        
                        index = screenHeight - 4;                        
                        if (splashIndex == 7)
                        {
                            try
                            {
                                g.drawImage(Image.createImage(splashImages[frameOrder[splashIndex]], 0, index, splashImages[frameOrder[splashIndex]].getWidth(), splashImages[frameOrder[splashIndex]].getHeight(), 2), 4, index, 36);
                            }
                            catch(Exception e){}                                        
                        }
                        else
                        {
                            g.drawImage(splashImages[frameOrder[splashIndex]], 4, index, 36);
                        }                        
                        // From step 10 on, the extra black image is drawn at x 70.
                        if (splashIndex > 9) g.drawImage(blackImage, 70, index, 36);
                                    
                        splashDirty = false;
                    }
                    break;
                default:
                    break;
            }
            
            if (gameTexts != null || screenId == 100)
            {
                // Soft key labels
                g.setClip( 0, screenHeight - 14, screenWidth, 14);
                g.setColor(0);
                                
                if( screenId == 100)
                {                        
                    // The picker runs before any language is loaded, so a two-entry array supplies
                    // "OK" as the left label and the right label is null.
                    gameTexts = new String[2];
                    gameTexts[0] = "OK";
                    leftSoftKey = (byte)0;
                    rightSoftKey = (byte)1;
                }                    
                
                if (leftSoftKey != (byte)33 && gameTexts[leftSoftKey] != null)
                {
                	String text = gameTexts[leftSoftKey];
                    int w2 = textWidth( text) + 2;
                    drawFrame(g, -6, screenHeight - 13 - 4, w2 + 10, 25);
                    drawText( g, text, 2, screenHeight - 13, 20);
                }                    
                
                if (rightSoftKey != (byte)33 && gameTexts[rightSoftKey] != null)
                {
                	String text = gameTexts[rightSoftKey];
                    int w2 = textWidth(text) + 2;
                    drawFrame(g, screenWidth - w2 - 4, screenHeight - 13 - 4, w2 + 10, 25);
                    drawText(g, text, screenWidth - 2, screenHeight - 13, 24);
                }                                
            }                
        }
        
        // Debug mode shows the world and level in yellow.
        if (cheatEnabled)
        {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(255, 255, 0);
            g.drawString( new StringBuffer().append(worldId).append("-").append(levelId).toString(), 2, 12, 20);
        }                
    }
    
    /**
     * Replaces the first split character with the number: "% left" with 3 gives "3 left"; text
     * without that character comes back unchanged.
     */
    private static String insertNumber(String text, char split, int param)
    {
        String found = text;
        try
        {
            found = new StringBuffer(String.valueOf(text.substring(0, text.indexOf(split)))).append( param).append(text.substring(text.indexOf(split) + 1)).toString();
        }
        catch(Exception e){}
        return found;
    }
    
    /**
     * Draws the screen title 40 pixels above the list, never above y 2; an out-of-range index
     * draws nothing.
     */
    private final void drawTitle(Graphics graphics)
    {                
        if (titleIndex < 0 || titleIndex >= gameTexts.length)
        {
            return;
        }
        
        String title = (titleIndex == 33) ? portalText2 : gameTexts[titleIndex];
        
        int drawY; 
        if ((drawY = menuY - 28 - 12) < 2)
        {
            drawY = 2;
        }
        
        drawFrame(graphics, 16, drawY, screenWidth - 32, 24);
        drawText(graphics, title, centerX, drawY + 3, 17);
    }
    
    /**
     * Wraps the message to 80% of the screen width and centres the panel on 13-pixel lines.
     */
    private final void drawMessage(Graphics graphics)
    {
        int drawWidth = screenWidth * 8 / 10;
        String[] msgLines = wrapLine( (drawWidth - 8), gameTexts[messageIndex]);
        
        drawFrame(graphics, screenWidth - drawWidth >> 1, centerY - 16 - msgLines.length * 13 / 2, drawWidth, (msgLines.length + 1) * 13 + 3);
        for (int index = 0; index < msgLines.length; index++)
        {
            drawText(graphics, msgLines[index], centerX, centerY - 16 - msgLines.length * 13 / 2 + 6 + 13 * index, 17);
        }
    }
    
    /**
     * Raises text by 5 pixels to line up the bitmap font with callers' y values.
     */
    private static void drawText(Graphics g, String text, int x, int y, int anchor)
    {               
    	y -= 5;
        
        font.draw(g, text, x, y, anchor);        
    }
    
    /**
     * Runs on the platform's event thread, records the key for handleInput and maps keypad and
     * game actions to keyFlags bits.
     */
    public final void keyPressed(int key)
    {
        if( resumeMusic)
        {
            playSound( (byte)0);
            resumeMusic = false;
        }

        // The install identity is created and stored on the first key press
        if(langChosen && saveCount == 0)
        {
            saveCount = (int)System.currentTimeMillis();
            saveChecksum = randomBits(32);
            try{
                ByteArrayOutputStream bb = new ByteArrayOutputStream();
                DataOutputStream dd = new DataOutputStream(bb);
                dd.writeLong(saveSeed);dd.writeInt(saveCount);dd.writeInt(saveChecksum);
                new SaveStore().writeRecord((byte)2,bb.toByteArray());
                bb.close();
            }catch(Exception e){}
        }

        // Typing the cheat sequence toggles debug mode
        boolean toggled = false;
        // Any wrong key restarts the sequence at its first key.
        if(key == cheatKeys[cheatIndex]) {
            if(++cheatIndex == cheatKeys.length) {
                cheatIndex = 0;
                cheatEnabled = !cheatEnabled;
                toggled = true;
            }
        } else cheatIndex = 0;

        // The key completing the sequence is cleared so it has no other effect.
        if(toggled) key = 0;
        // Each press of a key other than the previous one uses up one escape press; the last one
        // releases the player with 60 grace frames.
        if(lastKey != key && escapePresses != 0)
        {
            escapePresses--;            
            if(escapePresses == 0)
            {                        
                player.attached = false;
                player.dirMark = player.facing;                        
                player.graceFrames = 60;
                player.setAction((byte)10);
            }
        }

        lastKey = key;                
        // The select and back codes stay in lastKey only, without setting direction bits.
        if(lastKey == -6 || lastKey == -7)
        {
            return;
        }
                                
        switch(lastKey)
        {           
            case KEY_NUM2:
                keyFlags |= 4;
                return;
            case KEY_NUM8:
                keyFlags |= 16;
                return;
            case KEY_NUM4:
                keyFlags |= 1;
                return;
            // Keys 1 and 3 jump diagonally, but only in play.
            case KEY_NUM1:
                if(screenId == 7)
                {
                    keyFlags |= 1;
                    keyFlags |= 4;
                }
                return;
            case KEY_NUM3:
                if(screenId == 7)
                {
                    keyFlags |= 2;
                    keyFlags |= 4;
                }
                return;
            case KEY_NUM6:
                keyFlags |= 2;
                return;
            case KEY_NUM5:
                keyFlags |= 8;
                return;
            default:
                break;
        }                
        int gameAction = 0;
        try
        {
            gameAction = getGameAction(key);
        }
        catch(Exception e)
        {
        }                        
        switch(gameAction)
        {
            case LEFT:
                keyFlags |= 1;
                return;
            case RIGHT:
                keyFlags |= 2;
                return;
            case UP:
                keyFlags |= 4;
                return;
            case DOWN:
                keyFlags |= 16;
                return;
            case FIRE:
                keyFlags |= 8;
                return;
            default:
                return;
        }
    }
	
    /**
     * Clears the released key's bit, always clears fire, and resets lastKey so the release is not
     * read as a press.
     */
    public final void keyReleased(int key)
    {
        lastKey = key;
        int gameAction = 0;
        try
        {
            gameAction = getGameAction(key);
            if (player != null && player.phase == 10)
            {                                
                // Releasing a key during phase 10 makes the player take its pending action.
                player.lastAction = player.pendingAction;
            }
        }
        catch(Exception e)
        {
        }                        
        
        if (lastKey == -6 || lastKey == -7)
        {
            lastKey = 0;
        }                    
        
        switch (lastKey)
        {           
            case KEY_NUM2:
                keyFlags &= ~4;
                break;
            case KEY_NUM8:
                keyFlags &= ~16;
                break;
            case KEY_NUM4:
                keyFlags &= ~1;
                break;
            case KEY_NUM1:
                keyFlags &= ~1;
                keyFlags &= ~4;
                break;
            case KEY_NUM3:
                keyFlags &= ~2;
                keyFlags &= ~4;
                break;
            case KEY_NUM6:
                keyFlags &= ~2;
                break;
            case KEY_NUM5:
                keyFlags &= ~8;
                break;
            default:
                switch (gameAction)
                {
                    case UP:
                        keyFlags &= ~4;
                        break;
                    case RIGHT:
                        keyFlags &= ~2;
                        break;
                    case LEFT:
                        keyFlags &= ~1;
                        break;
                    case DOWN:
                        keyFlags &= ~16;
                        break;
                    case FIRE:
                        keyFlags &= ~8;
                        break;
                    default:
                        break;
                }
                break;
        }
        
        keyFlags &= ~8;
        lastKey = 0;
    }
    
    /**
     * Sets storyVisible so a story page is redrawn after the canvas returns.
     */
    public final void showNotify()
    {
        paused = false;
        storyVisible = true;
    }

    /**
     * Drops held input and stops sound when the canvas is hidden; a running level opens the pause
     * screen.
     */
    public final void hideNotify()
    {
        paused = true;
        lastKey = 0;
        keyFlags = 0;
        
        if( screenId == 7 && nextScreen == screenId)
        {
            pauseGame();
        }
        else if( !screenReady && nextScreen == 7)
        {
            // Hidden during the loading card, the level opens paused on its first frame.
            resumeOnShow = true;
        }
        else if(screenId != 7 && screenId != 18 && MidiPlayer.currentSong == 0)
        {
            // Music outside play restarts on the next key press.
            resumeMusic = true;
        }
        stopSound();
    }       
    
    /**
     * Loads splash frames "/1.png" to "/15.png" and "/black.png"; a missing file leaves its entry
     * null.
     */
    private void loadSplashImages()    
    {
        for (int index = 0; index < 15; index++)
        {            
            try
            {                
                splashImages[index] = Image.createImage(new StringBuffer("/").append(index + 1).append(".png").toString());
                if (index == 0)
                {
                    blackImage = Image.createImage("/black.png"); 
                }
            }        
            catch(Exception e){}
        }
        lastSplashTime = System.currentTimeMillis();
    }
    
    /**
     * Loads the bitmap font and tightens its spacing; any failure leaves font unset, and text
     * width then reads 0.
     */
    public static final void loadFont()
    {
        try
        {
            font = new BitmapFont(fontData);            
            font.load("/font.png", "/font.bin");    
            font.letterSpacing = -1;
        }
        catch(Exception e){}
    }    
    
    /**
     * Adds 4 pixels to the measured width; returns 0 with no font.
     */
    public static final int textWidth(String text)
    {
        if (font == null) return 0;                       
        return font.measure(text) + 4;
    }
    
    /**
     * Volume indexes outside 0 to 4 and a missing player are ignored.
     */
    public final void applyVolume(int index)
    {
        if (sound == null || index < 0 || index >= volumeLevels.length) return;
        
        sound.setVolume(volumeLevels[index]);
    }
    
    /**
     * Reads the "lang" section of "lang.txt" and keeps languages whose "/text__code.txt" exists; a
     * missing "lang.txt" leaves langCount at 0.
     */
    public static final void loadLanguages()
    {
    	try
        {
        	textFile = new TextResource("lang.txt");
        }
    	catch(Exception e)
    	{
    	    return;
    	}
    	
    	try
    	{
            String[] langLines = textFile.getSection("lang");
            textFile.entries.clear();                  
            textFile = null;
            System.gc();

            langCodes = new String[langLines.length];
            langNames = new String[langLines.length];        
            int index = 0;
            Vector options = new Vector();
            
            // Entries are "code,name"; only languages with a text file are offered
            for (int entry = 0; entry < langLines.length && langLines[entry].length() != 0; entry++)
            {
                int splitAt = langLines[entry].indexOf(",");
                langCodes[index] = langLines[entry].substring(0, splitAt);
                langNames[index] = langLines[entry].substring(splitAt + 1, langLines[entry].length());
                
                try
                {
                    // A missing text file makes close throw and the entry is skipped; the next
                    // entry reuses its slot, so the first langCount codes line up with langNames.
                    DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream(new StringBuffer("/text__").append(langCodes[index]).append(".txt").toString()));
                    stream.close();
                    System.gc();                    
                }
                catch(Exception e)
                {
                    continue;
                }
                            
                options.addElement(langNames[index]);
                index++;
            }
            langCount = index;        
            // langNames shrinks to exactly the languages kept.
            langNames = new String[langCount];
            index = 0;
            
            for (Enumeration enumeration = options.elements(); enumeration.hasMoreElements(); index++)
            {
                langNames[index] = (String) enumeration.nextElement();
            }
            
            System.gc();
    	}
    	catch(Exception e){}
    }
    
    /**
     * Switches gameTexts to "/text__" plus the language code plus ".txt".
     */
    public static final void loadLanguageTexts(int index)
    {
        if(textFile != null)
        {
            textFile.entries.clear(); 
            textFile = null;
            System.gc();
        }        
                
        // Runs before loading the game text because it reuses and then clears textFile.
        loadPortalInfo(langIndex);
        
        String lang = new StringBuffer("__").append(langCodes[index]).toString();
                        
        try                
        {            
            textFile = new TextResource(new StringBuffer("/text").append(lang).append(".txt").toString());
            gameTexts= textFile.getSection("game");
        }
        catch(Exception e){}
    }
    
    /**
     * Reads portal and community links from "lang.txt", then the current language's portal texts;
     * the index argument is not used.
     */
    public static final void loadPortalInfo(int index)
    {                        
        try
        {
            textFile = new TextResource("lang.txt");
        }                
        catch(Exception e)
        {
            return;
        }
         
        try
        {
            String[] urls;
            
            // The first "urls" line may start with "portal=" and the second with "community="; the
            // rest of each line is the link.
            if ((urls = textFile.getSection("urls")) != null)
            {
                if( urls[0].indexOf("portal=") == 0)
                {
                    portalUrl = urls[0].substring("portal=".length());
                    hasPortal = true;
                }
                
                if (urls[1].indexOf("community=") == 0)
                {
                    communityUrl = urls[1].substring("community=".length());
                }
            }
        }
        catch(Exception e){}
        
        String langCode = langCodes[langIndex];          
    	
        try
        {
            // The per-language file "portal__code.txt" supplies the portal title and the community
            // label and body; a missing file leaves the earlier values.
            textFile = new TextResource(new StringBuffer("portal__").append(langCode).append(".txt").toString());
            portalTitle = textFile.getSection("portal")[0];
            portalText2 = textFile.getSection("portal")[1];
            portalText3 = textFile.getSection("portal")[2];
        }                        
        catch(Exception e)
        {
            return;
        }

        if(textFile != null)
        {
            textFile.entries.clear(); 
            textFile = null;
            System.gc();
        }        
    }

    /**
     * Wraps one text into lines no wider than maxWidth.
     */
    public final String[] wrapLine(int maxWidth, String text)
    {
        return wrapText( maxWidth, new String[]{text});
    }
    
    /**
     * Greedy word wrap: characters add width until the limit, then the line breaks at the last
     * space or after the last hyphen, and '|' or the end of text also ends a line.
     */
    public final String[] wrapText(int width, String[] textLines)
    {
        Vector lines = new Vector(textLines.length * 2);
        int index = 0;
        
        while (index < textLines.length)
        {
            String line = textLines[index];

            // '~' is replaced by the MIDlet version
            if (line.indexOf('~') != -1)
            {
                String version;
                
                if ((version = BonksCanvas.midlet.getAppProperty("MIDlet-Version")) == null)
                    line ="";
                else
                    line = new StringBuffer( line.substring(0, line.indexOf('~'))).append( version).toString();
            }

            int lastSpace2 = 0;
            int lineWidth = 0;
            int lineStart = 0;
            int lineEnd = line.length();
            int charIndex = 0;
            
            // '|' forces a line break
            while (charIndex <= lineEnd)
            {
                int isBreak = 0;
                char ch = '|';
                
                if (charIndex < lineEnd)
                {
                    ch = line.charAt(charIndex);
                }
                
                // Spaces and hyphens are break points unless near the end or before ':', '?' or
                // '!', so punctuation stays on the line.
                if ((ch == ' ' || ch == '-') && charIndex < lineEnd - 2 && line.charAt(charIndex + 1) != ':' && line.charAt(charIndex + 1) != '?' && line.charAt(charIndex + 1) != '!')
                {
                    lastSpace2 = charIndex;
                    if (ch == '-') lastSpace2 = charIndex + 1;
                }
                
                if (ch == '|')
                {
                    isBreak = 1;
                }
                else
                {
                    // Each character adds its width minus 1 for the font's spacing of -1.
                    lineWidth += font.charWidth( ch) - 1;
                    if (lineWidth > width) isBreak = 1;
                }
                
                if (isBreak != 0)
                {
                    // With no break point on the line, the line breaks at the current character.
                    if (lastSpace2 == lineStart || ch == '|') lastSpace2 = charIndex;
                    if (lastSpace2 != lineStart) charIndex = lastSpace2;
                    if (ch == '|' || ch == ' ') charIndex++;
                                        
                    if (lineStart > lastSpace2)
                    {
                        lineStart = charIndex + 1;
                        lastSpace2 = charIndex + 1;
                    }
                    else
                    {
                        // The emitted line is trimmed: "Jump high|now" yields "Jump high" and
                        // "now".
                        lines.addElement(line.substring(lineStart, lastSpace2).trim());
                        lineStart = charIndex;
                        lastSpace2 = charIndex;
                    }
                    
                    lineWidth = 0;
                }
                else
                {
                    charIndex++;
                }
            }                
            
            index++;
        }
        
        String[] output = new String[lines.size()];
        
        for (int index3 = 0; index3 < output.length; index3++)
        {
            output[index3] = (String)lines.elementAt(index3);
        }
        
        return output;
    }
    
    /**
     * Builds the community link as base + "=" + save code + "&l=" + language code + "&s=" +
     * encoded score.
     */
    public static final String buildCommunityUrl(int bestScore)
    {        
        String code = buildSaveCode();                
        String hash = encodeHash( bestScore);                    
        String url = new StringBuffer( "").append(communityUrl).append( "=").append(code).append( "&l=").append(langCodes[langIndex]).append( "&s=").append(hash).toString();
        
        return url;
    }

    /**
     * XORs the score with a fixed constant and prefixes a two-digit hex checksum that makes the
     * four bytes sum to zero mod 256.
     */
    public static final String encodeHash(int value)
    {
        value ^= 0x40c2a537;        
        int checksum = value & 255;
        
        checksum += value >> 8 & 255;
        checksum += value >> 16 & 255;
        checksum += value >> 24 & 255;        
        // Checksum byte that brings the byte sum to zero
        checksum = 256 - checksum & 255;            
        
        StringBuffer buffer = new StringBuffer();
        String hex = Integer.toHexString(checksum);
        
        // Pads the checksum to two hex digits.
        if (hex.length() != 2) buffer.append('0');
        
        buffer.append(hex);
        
        // The value is not padded: toHexString drops leading zeros, so after XOR 0x01020304 gives
        // "f6" + "1020304", since the bytes sum to 10 and 256 - 10 is 246.
        buffer.append(Integer.toHexString(value));        
        return buffer.toString();
    }
    
    /**
     * A 32-character hex code: 16 digits of saveSeed, then 8 of saveCount and 8 of saveChecksum.
     */
    public static final String buildSaveCode()
    {
        char[] buffer = new char[32];

        writeHex(buffer, 0, 16, saveSeed);
        writeHex(buffer, 16, 8, saveCount);
        writeHex(buffer, 24, 8, saveChecksum);
        
        return new String(buffer);
    }
        
    /**
     * Writes the low length × 4 bits of value as hex digits, most significant first, so ints
     * passed in show only their own 32 bits.
     */
    private static void writeHex(char[] buffer, int offset, int length, long value)
    {
        String hex = "0123456789abcdef";
        
        for (int i = length - 1; i >= 0; i--)
        {
            // With length 2 and value 0x1F, the shifts 4 then 0 write '1' then 'f'.
            buffer[offset++] = hex.charAt((int)(value >>> 4 * i) & 15);
        }        
    }    

    // 48-bit linear congruential generator
    private static int nextRandom(int bits)
    {
        // Keeps the state in 48 bits and returns its top bitCount bits: 32 bits is the state
        // shifted right by 16.
        rngState = rngState * 0x5DEECE66DL + 0xBL & 0xffffffffffffL;
        return (int)(rngState >>> (48 - bits));
    }

    /**
     * Valid for 1 to 32 bits; used for the install checksum.
     */
    public static final int randomBits(int bitCount)
    {    
        return nextRandom( bitCount);
    }
}
