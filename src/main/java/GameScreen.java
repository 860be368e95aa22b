import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Two threads share these fields: run() on the thread started in the constructor, and paint(),
 * keyPressed() and the other callbacks on the UI thread. scrollMapSync is the only synchronized
 * method, and the serviceRepaints calls in run make each loop pass wait for its paint to finish.
 */
public class GameScreen extends FullCanvas implements Runnable {

    /**
     * Incremented once per pass of run(). paint draws the "Press any key" prompt only on even
     * values, so the prompt blinks at half the loop rate.
     */
    public int frameCount;
    /**
     * Target length of one loop pass in milliseconds. 150 gives about 6.7 passes a second, and run
     * lowers it to 120 (about 8.3) on device type 1.
     */
    public int frameDelay;

    // ----------------------------------------------------------------
    //  Device and layout constants
    // ----------------------------------------------------------------
    public static int deviceType;       // 1=Nokia 7650, 2=Nokia 7210, 4=Nokia 3510
    public static String resPath = "";  // resource subfolder path, e.g. "/7650"
    /**
     * Play-area size: the canvas size clamped by the constructor to at most 176x208, 128x128 or
     * 110x110 for the device profile. canvasWidth and canvasHeight keep the unclamped size.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Size of mapBuffer in tiles. The constructor rounds the width up and adds one or two spare
     * rows, so a partly scrolled row still has tiles under it.
     */
    public static int tileCols;
    public static int tileRows;

    // Pickup and effect sprite sizes
    public static int explosionWidth;
    public static int explosionHeight;
    public static int sideFrame;
    public static int wingFrame;
    public static int hitFrame;
    public static int smokeFrame;
    public static int lifeDropWidth;
    public static int lifeDropHeight;
    public static int starDropWidth;
    public static int starDropHeight;
    public static int doubleFireDropWidth;
    public static int doubleFireDropHeight;
    public static int mineFrame;
    public static int rockFrame;
    public static int swarmSize;

    /**
     * Chosen in the constructor. The level-complete message, the tips and the high-score table
     * draw with it, and wrapText measures with its small-size variant.
     */
    public Font font;
    /**
     * Master switch read by playSound; while it is false, every sound request returns at once.
     */
    public static boolean soundOn;

    /**
     * Set to null on the first key after loading, so its memory is freed before the help text is
     * shown.
     */
    public Image splashImage;
    /**
     * Tiles cut from the current icon sheet in row-major order. A map value n (1-based) draws
     * tileImages[n - 1].
     */
    public Image[] tileImages;
    public int iconRows;

    /**
     * Sine scaled to ±255, with 256 steps per full turn: it peaks at 255 at index 64 and is zero
     * again at 128 and 256. The 64 entries past one turn let cosine add a quarter turn without
     * wrapping.
     */
    private static final short[] sineTable = {
             0,   6,  12,  18,  25,  31,  37,  43,  49,  56,  62,  68,  74,  80,  86,  92,
            97, 103, 109, 115, 120, 126, 131, 136, 142, 147, 152, 157, 162, 167, 171, 176,
           180, 185, 189, 193, 197, 201, 205, 209, 212, 216, 219, 222, 225, 228, 231, 233,
           236, 238, 240, 243, 244, 246, 248, 249, 251, 252, 253, 254, 254, 255, 255, 255,
           255, 255, 255, 255, 254, 254, 253, 252, 251, 249, 248, 246, 245, 243, 241, 238,
           236, 234, 231, 228, 225, 222, 219, 216, 213, 209, 205, 201, 198, 194, 189, 185,
           181, 176, 172, 167, 162, 157, 152, 147, 142, 137, 131, 126, 120, 115, 109, 104,
            98,  92,  86,  80,  74,  68,  62,  56,  50,  44,  37,  31,  25,  19,  12,   6,
             0,  -5, -12, -18, -24, -30, -37, -43, -49, -55, -61, -67, -73, -79, -85, -91,
           -97,-103,-109,-114,-120,-125,-131,-136,-141,-147,-152,-157,-162,-166,-171,-176,
          -180,-185,-189,-193,-197,-201,-205,-208,-212,-215,-219,-222,-225,-228,-231,-233,
          -236,-238,-240,-242,-244,-246,-248,-249,-250,-252,-253,-254,-254,-255,-255,-255,
          -255,-255,-255,-255,-254,-254,-253,-252,-251,-249,-248,-246,-245,-243,-241,-239,
          -236,-234,-231,-228,-226,-223,-219,-216,-213,-209,-206,-202,-198,-194,-190,-185,
          -181,-177,-172,-167,-162,-158,-153,-148,-142,-137,-132,-126,-121,-115,-110,-104,
           -98, -92, -86, -81, -75, -69, -62, -56, -50, -44, -38, -32, -25, -19, -13,  -7,
             0,   5,  11,  18,  24,  30,  36,  42,  49,  55,  61,  67,  73,  79,  85,  91,
            97, 102, 108, 114, 119, 125, 130, 136, 141, 146, 151, 156, 161, 166, 171, 175,
           180, 184, 189, 193, 197, 201, 205, 208, 212, 215, 219, 222, 225, 228, 231, 233,
           236, 238, 240, 242, 244, 246, 248, 249, 250, 252, 253, 253, 254, 255, 255, 255
    };
    /**
     * Valid for angles 0..255 because of the +64 offset. For example, cosine(0) reads index 64
     * (255) and cosine(64) reads index 128 (0).
     */
    public static int cosine(int angle) { return sineTable[angle + 64]; }
    /**
     * Accepts indexes 0..319; for example sine(64) is 255 and sine(192) is -255.
     */
    public static int sine(int angle)   { return sineTable[angle]; }

    /**
     * Set by the constructor when the microedition.platform property starts with the nine
     * characters compared there. keyPressed then remaps number keys through the two tables below.
     */
    public boolean isNokia3650;

    // Number keys remapped on the Nokia 3650
    public static final int[] altKeyCodes   = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0' };
    /**
     * Paired with altKeyCodes by index. '1' becomes '2' (up); '2', '3' and '4' become '4' (left);
     * '5' and '6' become '8' (down); '8' and '9' become '6' (right); '7' and '0' stay as they are.
     */
    public static final int[] altKeyTargets = { '2', '4', '4', '4', '8', '8', '7', '6', '6', '0' };

    // ----------------------------------------------------------------
    //  Form and high score state
    // ----------------------------------------------------------------
    public Form      form;
    /**
     * Name entry on the high-score form. drawHighScores reads it, keeps at most three characters
     * and empties it once the score is stored.
     */
    public TextField nameField;
    public int       nameIndex;
    public boolean ready             = false;

    private int tickCounter              = 0;

    /**
     * Loaded only on device type 4. drawNumber clips 4x5-pixel glyphs out of it: digits and A-H on
     * the first row, I-Z on the second.
     */
    public Image bitmapFont;

    // High score table (5 entries, initialised to dummy values)
    public String[] playerNames  = { "AAA", "BBB", "CCC", "DDD", "EEE" };
    /**
     * Parallel to playerNames. loadScores and insertScore keep both arrays in RMS records 1..5,
     * each holding one int followed by one UTF name.
     */
    public int[]    playerScores = { 0, 0, 0, 0, 0 };// indexed highest-first

    // ----------------------------------------------------------------
    //  Player input and game state
    // ----------------------------------------------------------------
    public static int gameState = 0;

    // Game action codes mapped to fire and the four directions
    public int fireAction;
    public int leftAction;
    public int rightAction;
    public int upAction;
    public int downAction;

    /**
     * Unclamped canvas size cached in initGame. The dragon's start position and movement limits
     * are measured against these, not against screenWidth and screenHeight.
     */
    public int  canvasWidth;
    public int  canvasHeight;

    /**
     * Owning MIDlet. It supplies the display, the main menu and list, the done command and
     * buildMenus, and it receives the high-score form's commands.
     */
    public MagicalDragon midlet;

    public static int   reserveCounter = 0;
    /**
     * Becomes 1 on the first startLevel. levelTable and GameText.waveHints are read at levelNumber
     * - 1, and pickup rewards are multiplied by it.
     */
    public static int   levelNumber    = 0;
    public static int  lastScoreMark   = 0;
    /**
     * Raised by hits (50), kills (100 or 200 more) and pickups. isHighScore compares it against
     * the table and insertScore stores it.
     */
    public static int   score          = 0;
    public boolean waitingForInput;

    /**
     * Created in initGame. randomRange and wave 9 draw from it, so neither may run before
     * initGame.
     */
    public static Random random = null;

    /**
     * Live EnemySprite objects. The list is created in initPlayer, filled by spawnWave, spawnBoss
     * and spawnRowFromMap, and emptied at level start and level end; level completion waits for it
     * to be empty.
     */
    public Vector enemies;
    public int    enemiesPerLevel;
    /**
     * Raised once per kill in handleShotHits and zeroed whenever the enemy list is cleared.
     */
    public static int killCount = 0;

    public int  spawnCounter;
    public int  spawnTimer;
    public int  spawnInterval;
    public int  levelTier;            // 0-10, controls enemy speed scaling

    /**
     * Enemy projectiles held as Explosion objects. updateGame updates them and drops those whose
     * active flag is 0, and drawGame draws the rest.
     */
    public Vector enemyShots;

    public int  enemyShotBudget;
    public int  starDropId;           // active star pickup sprite slot (-1 if none)
    public int  lifeDropId;           // active life pickup sprite slot (-1 if none)
    public int  doubleFireDropId;           // active double-fire pickup sprite slot (-1 if none)
    public static int  lastPowerTick;            // gameTick value at last star pickup
    public static int  spawnLimit = 0;
    public int  shotDelay;
    public int  menuIndex;
    public static boolean enabled = true;

    public static int extraSpacing;
    public static int rowsPerScreen;
    public static int rowsPerScreenAlt;
    public static int iconSize;
    public static int lineHeight;
    public static int driftSpeed = 2;   // per-tick step of falling pickups
    public static int orbitCenterX;    // orbit wave origin X
    public static int orbitCenterY;    // orbit wave origin Y
    public static String blankText = new String();

    public boolean pendingExit;
    public boolean skipIntro;
    public static boolean lifeDropShown   = false;   // extra-life drop already spawned this level
    /**
     * While true, run() counts gameOverDelay down in states 6 and 8 and then leaves for the form
     * or the menu. drawGame stops after its level-complete block, and keyPressed treats a key in
     * state 4 as a restart.
     */
    public static boolean gameOverPending = false;
    /**
     * Loop passes to wait before leaving the game-over screen. Each pass in states 6 and 8
     * includes a 200 ms sleep.
     */
    public static int gameOverDelay;
    public static boolean bossSpawned      = false;
    /**
     * While true, updateGame skips the world simulation and drawGame shows the level's hint text
     * instead of the map. keyPressed clears it after the last page.
     */
    public static boolean showingIntro      = false;
    /**
     * Set by the level-end check in updateGame. drawGame then flies the dragon off the top and
     * starts the next level, or prepares the ending after level 6.
     */
    public static boolean levelComplete    = false;
    public static boolean levelEndPending  = false;    // set when the level end event row is reached
    /**
     * Set when the ending text is prepared. drawGame pages it through drawScrollScreen, and
     * keyPressed routes FIRE to that paging.
     */
    public static boolean endingScreen     = false;
    public boolean invulnerable;
    public boolean powerActive;
    public int  introStep;
    public static int   gameTick      = 0;        // frames since the level started
    public boolean dying;
    public boolean soundPlaying;
    public static int   bonusTimer   = 0;
    public int     hitTimer;
    public int  pendingSpawn;         // boss code queued until the screen is clear
    /**
     * Cleared when a queued boss spawns and set again at level end.
     */
    public boolean wavesEnabled;
    /**
     * While true, scrollMapSync leaves mapScrollY where it is but still recomputes scrollRow and
     * the pixel offset.
     */
    public boolean scrollLocked;
    /**
     * keyReleased resets it to 0 when it is 1.
     */
    public static int releaseFlag = 0;
    public int lastMove;
    public int scrollOffset;

    /**
     * The loadProgress value at which loading counts as done. The splash then swaps the progress
     * bar for the blinking prompt and starts accepting a key.
     */
    public static int  introBarMax        = 31;
    /**
     * Raised step by step by loadImages, loadSounds and loadSprites. Each step is followed by
     * refreshScreen, so the splash bar moves while loading goes on.
     */
    public static int  loadProgress       = 0;
    public static boolean startedFromSplash = false;

    public Image gameOverImage;
    public Image[] batImages;
    public Image[] beetleImages;
    public Image[] waspImages;
    public Image[] octopusImages;
    public Image[] saurousImages;
    public Image[] serpentImages;
    public Image[] bossImages;

    /**
     * Position of the hydra boss, set by spawnBoss case 27 together with bossPhase.
     */
    public int bossX;
    public int bossY;
    public int bossPhase = 0;
    public int breachResetFlag = 0;

    // Sprite sheet source rectangles {x, y, width, height}
    private static final short[][][] dragonSpriteRects = {
        { {  0,  0, 34, 13 }, {  0,  0, 34, 13 }, { 34,  0, 34, 13 }, { 34,  0, 34, 13 } },
        { {  0,  0, 25, 17 }, {  0,  0, 25, 17 }, { 25,  0, 25, 17 }, { 25,  0, 25, 17 } }
    };

    private static final short[][][] batSpriteRects = {
        { {  0,  0, 23, 18 }, { 23,  0, 18, 23 }, { 41,  0, 23, 18 }, { 64,  0, 18, 23 } },
        { {  0,  0, 25, 18 }, { 25,  0, 18, 25 }, { 43,  0, 25, 18 }, { 68,  0, 18, 25 } },
        { {  0,  0, 24, 24 }, { 24,  0, 24, 24 }, { 48,  0, 24, 24 }, { 72,  0, 24, 24 } },
        { {  0,  0, 24, 24 }, { 24,  0, 24, 24 }, { 48,  0, 24, 24 }, { 72,  0, 24, 24 } }
    };

    /**
     * beetleSpriteRects[0][0][3] (19) is halved to the 9-pixel vertical step between wave 14
     * enemies.
     */
    private static final short[][][] beetleSpriteRects = {
        { {  0,  0, 31, 19 }, { 31,  0, 19, 31 }, { 50,  0, 31, 19 }, { 81,  0, 19, 31 } },
        { {  0,  0, 31, 19 }, { 31,  0, 19, 31 }, { 50,  0, 31, 19 }, { 81,  0, 19, 31 } },
        { {  0,  0, 27, 26 }, { 27,  0, 26, 27 }, { 53,  0, 27, 26 }, { 80,  0, 26, 27 } },
        { {  0,  0, 25, 25 }, { 25,  0, 25, 25 }, { 50,  0, 25, 25 }, { 75,  0, 25, 25 } }
    };

    /**
     * waspSpriteRects[0][0][3] (35) is halved to the 17-pixel vertical step between wave 15
     * enemies.
     */
    private static final short[][][] waspSpriteRects = {
        { {  0,  0, 27, 35 }, { 27,  0, 35, 27 }, { 62,  0, 27, 35 }, { 89,  0, 35, 27 } },
        { {  0,  0, 27, 35 }, { 27,  0, 35, 27 }, { 62,  0, 27, 35 }, { 89,  0, 35, 27 } }
    };

    private static final short[][][] serpentSpriteRects = {
        { {  0,  0, 26, 26 }, { 26,  0, 26, 26 }, { 52,  0, 26, 26 }, { 78,  0, 26, 26 } },
        { {  0,  0, 26, 26 }, { 26,  0, 26, 26 }, { 52,  0, 26, 26 }, { 78,  0, 26, 26 } },
        { {  0,  0, 26, 27 }, { 26,  0, 27, 26 }, { 53,  0, 26, 27 }, { 79,  0, 27, 26 } },
        { {  0,  0, 26, 27 }, { 26,  0, 27, 26 }, { 53,  0, 26, 27 }, { 79,  0, 27, 26 } }
    };

    /**
     * Spare-life icon, which drawHud repeats at 9-pixel steps along the bottom left.
     */
    public Image   lifeImage;
    /**
     * [0] is the frame edge, drawn at the top and flipped at the bottom; [1] is the background
     * tile between the edges. Both are released when the intro ends and reloaded by drawGame
     * whenever the intro or the ending needs them.
     */
    public Image[] creditsImages;
    public boolean pausedByKey;
    public int  savedState;
    /**
     * Loaded only on device type 1; the other devices draw GameText.pauseText instead.
     */
    public Image pausedImage;
    public int lifeIconHeight;        // height of the lifeImage sprite (used to position HUD lives)

    // ----------------------------------------------------------------
    //  Tile map rendering
    //
    //  mapTiles[]      Visual layer - bit 7 = horizontal flip; bits 0-6 = tile index
    //  mapTileLayer[]  Second layer (read and discarded)
    //  mapEventLayer[] Event layer - codes for triggering enemy waves, bosses, level end
    // ----------------------------------------------------------------
    public static int tileWidth           = 16;
    /**
     * The constructor resets both tile sizes per device: 16 pixels, or 12 on device type 4.
     */
    public static int tileHeight          = 16;

    /**
     * Off-screen copy of the visible map, tileCols*tileWidth by tileRows*tileHeight pixels.
     * scrollMap redraws only the strip that changes, and paint and drawGame blit the whole buffer
     * at mapPixelOffset.
     */
    private Image mapBuffer;
    private Graphics mapGraphics;

    public int scrollLine;            // first visible line index in the scroll screen
    public int creditsLineX;
    public int creditsPauseTimer;
    public int creditsFrame;
    public boolean creditsReady;
    /**
     * True while the ending text is on screen. keyPressed clears it after the last page, which
     * lets drawGame move on to the high-score form.
     */
    public boolean endingTextVisible;
    /**
     * Keeps scrollMapSync and spawnRowFromMap off the map arrays while they are being replaced. It
     * is false from the start of loadStage until the new segment has been read.
     */
    public boolean mapReady;
    /**
     * Reveal counter shared by two methods: drawScrollScreen adds 2 per call up to 16, and
     * drawTextBox adds 1 per call up to 10. FIRE only pages text once the count is above 10, so
     * the frame has to finish opening first.
     */
    public int textRevealCount;
    public int textIndex;

    public int currentSheet;          // which icon sheet is currently loaded (0=none, 1-3=loaded)
    private Image iconSheet;
    /**
     * Number of tiles per row of the current sheet; together with iconRows it sizes tileImages.
     */
    public int iconCols;

    /**
     * Row-major layout, one byte per cell at row * mapWidth + col.
     */
    public byte[] mapTiles;
    public byte[] mapTileLayer;
    /**
     * Same layout as mapTiles. Column 0 of a row holds a row-wide code (waves and bosses 10..39,
     * warnings 40..49, level end 60); other columns hold cell codes 50..59. spawnRowFromMap zeroes
     * the codes it consumes, so each one fires once.
     */
    public byte[] mapEventLayer;

    // Sprite table: one row per slot
    // [slot][0]=state (-1 free, 0 reserved, 1 active), [1]=imageIndex, [2]=x, [3]=y, [4]=unused,
    // [5]=type, [6]=rawW, [7]=rawH, [8]=drawW, [9]=drawH, [10]=counter, [11]=frame/scale
    public int[][] spriteTable;
    /**
     * Fixed at 25 slots by the constructor; spawnSprite never hands out slot 0.
     */
    public int spriteMax;

    // [0] = star pickup, [1] = extra-life pickup, [2] = double-fire pickup,
    // [3] = explosion strip, [4] = charged super shot
    public Image[] spriteImages;

    /**
     * Read from the segment header as unsigned bytes, so each is 0..255.
     */
    public int mapWidth;
    public int mapRows;

    public int mapRowBase;
    public int scrollRow;                 // mapScrollY divided by tileHeight
    public int mapColOffset;
    /**
     * scrollMapSync compares the new scrollRow with this value to detect that a tile row boundary
     * was crossed.
     */
    public int prevScrollRow;
    public int resetCounter;
    public int lastSheetKey;

    // levelTable[n][0] = icon sheet * 100 + segment number in levels.tmf
    public int[][] levelTable;
    /**
     * Counts down as the view moves toward row 0 of the map and can go negative. loadLevel starts
     * it 14 rows above the bottom of the segment.
     */
    public int mapScrollY;                // map scroll position in pixels
    /**
     * Pixels scrolled per game tick, set to 2 by the constructor. initPlayer also derives
     * moveSpeed = 10 + 5 * difficulty from it, which is 20.
     */
    public int difficulty;
    public int mapColumnScroll;
    public int mapPixelOffset;            // (mapScrollY - scrollRow*tileHeight) * -1, used for rendering
    /**
     * Code read from column 0 of the event row on each tick. drawGame shows the warning box while
     * it is 40..49.
     */
    public int mapCode;
    /**
     * Cycles 0..16 while a warning code is current. spawnRowFromMap resets it to 0 when it reads
     * any other code.
     */
    public int flashCounter;
    /**
     * Toggled by '*' and set true by resetGame. While true, run requests a shot on every fourth
     * tick.
     */
    public boolean autoFire;

    /**
     * One wrapped-line buffer reused for the story text, each level's hint and the ending text.
     * wrapText rebuilds it before each use.
     */
    public static Vector helpLines;

    public int dragonFrameCount;
    public Image[] dragonImages;
    /**
     * Index into dragonImages, 0..2; keyReleased puts it back to 1.
     */
    public int dragonFrame;
    public int dragonFrameDir;
    /**
     * Full step of the dragon. updateGame moves it by half of this per tick (10 pixels at
     * difficulty 2), and the level-complete fly-out uses the full value.
     */
    public int moveSpeed;
    public int moveDir;
    /**
     * Set by run() on auto-fire or double-fire ticks and consumed by the next updateGame that
     * actually fires.
     */
    public boolean wantFire;
    /**
     * Size of the Bullet pool: 100 on device type 1, 50 on type 4 and 60 otherwise.
     */
    public int shotSlots;
    /**
     * Next pool slot to launch. updateGame wraps it to 0 once it reaches shotSlots - 10, which
     * leaves room for the largest volley of seven shots.
     */
    public int nextShotIndex;
    public Bullet[] playerShots;

    /**
     * Includes the life in play, so drawHud shows lives - 1 icons. Extra-life pickups stop adding
     * at 8.
     */
    public static int lives = 3;
    /**
     * Energy segments, 0..10, drawn by drawHud. A star collected at the top weapon level refills
     * it to 10.
     */
    public static int energy;
    /**
     * Selects the volley pattern updateGame fires. Stars raise it by one up to 4, and startLevel
     * clears it.
     */
    public static int weaponLevel = 0;

    public boolean dragonFlip;
    public boolean dragonFrameRising;
    public int moveTicks;
    public int animTick;
    public int flipCount;

    public static boolean doubleFireFlag;
    /**
     * Set to 80 on pickup and lowered by 2 on every firing tick, so double fire lasts 40 firing
     * ticks. drawHud shows doubleFireTimer / 8 bars.
     */
    public static int doubleFireTimer;

    public int dragonX;
    public int dragonY;
    public int dragonWidth;
    public int dragonHeight;
    public int playState;             // 0 = hit, 1 = flying, 2 = blinking after respawn
    public boolean charging;
    /**
     * Rises by 2 per tick while charging, so a full charge of 100 takes 50 ticks. The value
     * becomes the super shot's size budget.
     */
    public int chargeLevel;
    /**
     * Slot of the super-shot sprite in spriteTable, or -1. While it is set, normal firing and a
     * new charge are both blocked.
     */
    public int superShotId = -1;

    /**
     * Set by updateSprites when the matching pickup is collected and cleared by startLevel.
     * drawGame turns each one into a tip only while the matching first...Tip flag is still true.
     */
    public boolean gotExtraLife;
    public boolean gotPowerUp;
    public boolean gotDoubleFire;
    public boolean firstPowerTip;
    public boolean firstLifeTip;
    public boolean firstDoubleFireTip;

    /**
     * Current tip text. drawGame empties it once gameTick is more than 20 past tipStartFrame.
     */
    public String sideText = "";
    public int tipStartFrame;

    public Thread gameThread;
    public boolean needsRedraw;
    /**
     * Field initialisers run before the constructor body, so these already hold the canvas size
     * that the body then clamps into screenWidth and screenHeight.
     */
    public int initialWidth = getWidth();
    public int initialHeight = getHeight();
    /**
     * Refetched in every drawMapTiles call, so flipped tiles can be drawn with the DirectGraphics
     * flip flags.
     */
    public DirectGraphics directGraphics;

    /**
     * Four slots filled by loadSounds from the file lists below. Callers use slot 1 on hits, 2 on
     * shots, 3 at level end and 0 in state 0.
     */
    public static Sound[] sounds;

    public static final String[] soundFiles = { "/splash.ott",
                                         "/bomb.ott",
                                         "/shoot.ott",
                                         "/endlevel.ott" };

    /**
     * The tone branch of loadSounds always reads from this list, whichever list was selected.
     */
    public static final String[] soundFilesAlt = { "/splash.ott",
                                             "/bomb.ott",
                                             "/shoot.ott",
                                             "/endlevel.ott" };

    /**
     * Byte buffer sizes used by the WAV branch of loadSounds, by slot.
     */
    public static final int[] soundSizes = { 4000,
                                    8000,
                                    3000 };

    /**
     * Main loop: paces frames, updates the game and handles the
     * pause / game over states.
     */
    public void run() {
        // Starting from 0 makes the first elapsed time huge, so the first pass does not sleep.
        long lastTime = 0L;
        frameCount = 0;
        frameDelay = 150;
        if (deviceType == 1) {
            frameDelay = 120;
        }
        sleepMs(500L);
        midlet.buildMenus();
        while (true) {
            frameCount++;
            // Elapsed time covers the previous pass's work, and only the remainder is slept. For
            // example, with a 150 ms delay and 40 ms spent, the sleep is 110 ms; a pass that
            // already took longer does not sleep at all.
            long elapsed = System.currentTimeMillis() - lastTime;
            if (elapsed < frameDelay) {
                sleepMs(frameDelay - elapsed);
            }
            lastTime = System.currentTimeMillis();
            // Only the playing state advances game logic; every other state just repaints.
            if (gameState == 4) {
                updateGame();
                // Auto-fire every 4th tick, double fire every 2nd tick
                if (!showingIntro && !endingScreen
                        && (autoFire && gameTick % 4 == 0 || doubleFireFlag && gameTick % 2 == 0)) {
                    if (doubleFireFlag) {
                        doubleFireTimer -= 2;
                        if (doubleFireTimer <= 0) {
                            doubleFireFlag = false;
                        }
                    }
                    // The request is consumed at the start of the next updateGame, where gameTick
                    // still has the value tested here, so that method's even-tick check passes.
                    wantFire = true;
                }
            }
            // State 14 gets an extra repaint on top of the one at the end of the pass, and
            // drawHighScores sleeps 200 ms after each.
            if (gameState == 14) {
                repaint();
                serviceRepaints();
            }
            // These states add 200 ms per pass, so each step of gameOverDelay lasts at least that
            // long on top of frameDelay.
            if (gameState == 6 || gameState == 8) {
                sleepMs(200L);
                if (gameOverPending) {
                    if (gameOverDelay == 0) {
                        // A qualifying score brings up the name form with the done command added;
                        // any other score goes straight to the main menu.
                        if (isHighScore(score)) {
                            form.addCommand(midlet.doneCommand);
                            midlet.display.setCurrent(form);
                        } else {
                            midlet.display.setCurrent(midlet.mainMenu);
                        }
                        midlet.showMainMenu();
                        // Moving to state 8 and clearing the flag makes this hand-over happen only
                        // once.
                        gameState = 8;
                        gameOverPending = false;
                    } else {
                        gameOverDelay--;
                    }
                }
            }
            // serviceRepaints blocks until paint has run, so each pass finishes drawing before the
            // next update starts.
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Picks a device profile from the canvas width, then sizes and creates the map buffer and
     * loads the splash image. It fills levelTable and the free sprite table and starts the loop
     * thread in splash state 15. Images, sounds, the player and the scores come later from
     * initGame, which must run before a game starts.
     */
    public GameScreen(MagicalDragon midlet) {
        // -- Detect device and configure layout constants ---------------
        //  initialWidth/initialHeight = raw display dimensions returned by the canvas
        //  screenWidth/screenHeight = game area dimensions (may be clamped)
        screenWidth        = initialWidth;
        screenHeight       = initialHeight;
        this.midlet        = midlet;
        if (deviceType == 1) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        } else {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }

        // Width alone picks the profile: 170 or more is type 1, 120..169 is type 2 and anything
        // narrower is type 4. For example, a 128-pixel-wide canvas becomes type 2 with a 128x128
        // play area.
        if (initialWidth >= 170) {
            screenWidth      = Math.min(initialWidth, 176);
            screenHeight     = Math.min(initialHeight, 208);
            deviceType       = 1;
            resPath          = "/7650";
            tileHeight       = 16;
            tileWidth        = 16;
            extraSpacing     = 10;

            // Only the first nine characters of the property are compared.
            String platform = System.getProperty("microedition.platform");
            if (platform.length() > 9 && platform.substring(0, 9).equals("Nokia3650")) {
                isNokia3650 = true;
            }
        } else if (initialWidth >= 120) {
            screenWidth      = Math.min(initialWidth, 128);
            screenHeight     = Math.min(initialHeight, 128);
            deviceType       = 2;
            resPath          = "/7210";
            tileHeight       = 16;
            tileWidth        = 16;
            extraSpacing     = 10;
        } else {
            screenWidth      = Math.min(initialWidth, 110);
            screenHeight     = Math.min(initialHeight, 110);
            deviceType       = 4;
            resPath          = "/3510";
            tileHeight       = 12;
            tileWidth        = 12;
            extraSpacing     = 10;
        }

        // -- Measure icon and font dimensions from loaded resources -----
        try {
            // d1.png is also creditsImages[0], the scroll frame edge, so rowsPerScreen counts the
            // text lines that fit between the top and bottom edges. For example, a 208-pixel area
            // with 20-pixel edges and 14-pixel lines gives (208 - 40) / 14 = 12 lines.
            iconSize               = Image.createImage(resPath + "/d1.png").getHeight();
            // Line pitch is the height of the small variant of the current font plus 2 pixels;
            // drawScrollScreen spaces its text rows by it.
            lineHeight             = Font.getFont(font.getFace(), font.getStyle(), Font.SIZE_SMALL).getHeight() + 2;
            rowsPerScreen          = (screenHeight - 2 * iconSize) / lineHeight;
            rowsPerScreenAlt       = (screenHeight - 2 * iconSize) / lineHeight;
            System.gc();
        } catch (Exception ex) {}

        // -- Calculate tile column/row counts from game area and tile size --
        if (screenWidth % tileWidth == 0) {
            tileCols = screenWidth / tileWidth;
        } else {
            tileCols = screenWidth / tileWidth + 1;
        }

        // Adds one spare row when the height divides evenly and two otherwise: 208 / 16 gives 14
        // rows, and 110 / 12 gives 11.
        if (screenHeight % tileHeight == 0) {
            tileRows = screenHeight / tileHeight + 1;
        } else {
            tileRows = screenHeight / tileHeight + 2;
        }

        // -- Create the off-screen map buffer ----------------------------
        // Tiles are drawn into mapBuffer, which paint() then blits in one call.
        // The extra tile row gives room for smooth scrolling.
        if (mapGraphics == null) {
            // For the 176x208 profile this is 11x14 tiles, or 176x224 pixels, one tile taller than
            // the screen.
            mapBuffer    = Image.createImage(tileCols * tileWidth, tileRows * tileHeight);
            mapGraphics  = mapBuffer.getGraphics();
            mapGraphics.setClip(0, 0, tileCols * tileWidth, tileRows * tileHeight);
        }

        // -- Per-device post-init ---------------------------------------
        try {
            // Device type 2 loads icon sheet 1 and level segment 7 here, so paint can scroll a map
            // behind the splash.
            if (deviceType == 2) {
                // The 7210 splash screen scrolls a map behind the splash image
                loadIconSheet(1);
                loadLevel(7);
                scrollMap(0);
            }
            // Device type 4 reads the JPEG splash and the others read the PNG.
            if (deviceType == 4) {
                splashImage = Image.createImage(resPath + "/splash.jpg");
            } else {
                splashImage = Image.createImage(resPath + "/splash.png");
            }
        } catch (Exception ex) {}

        // -1 matches no levelTable key, so the first loadStage always loads its sheet and segment.
        lastSheetKey  = -1;
        helpLines     = new Vector();

        // -- Level table ------------------------------------------------
        levelTable = new int[10][3];

        // Only column 0 is read in this class, by loadStage; for example 204 splits into icon
        // sheet 2 and segment 4. Rows 8 and 9 both hold 309.
        levelTable[0][0] = 101;  levelTable[0][1] = 0;  levelTable[0][2] = 160;
        levelTable[1][0] = 102;  levelTable[1][1] = 0;  levelTable[1][2] = 3688786;
        levelTable[2][0] = 103;  levelTable[2][1] = 0;  levelTable[2][2] = 3688786;
        levelTable[3][0] = 204;  levelTable[3][1] = 1;  levelTable[3][2] = 3951928;
        levelTable[4][0] = 205;  levelTable[4][1] = 1;  levelTable[4][2] = 3951928;
        levelTable[5][0] = 206;  levelTable[5][1] = 1;  levelTable[5][2] = 3951928;
        levelTable[6][0] = 107;  levelTable[6][1] = 3;  levelTable[6][2] = 3951928;
        levelTable[7][0] = 308;  levelTable[7][1] = 3;  levelTable[7][2] = 3951928;
        levelTable[8][0] = 309;  levelTable[8][1] = 3;  levelTable[8][2] = 0;
        levelTable[9][0] = 309;  levelTable[9][1] = 3;  levelTable[9][2] = 0;

        // -- Initial map position and scrolling state -------------------
        mapRowBase       =  0;
        scrollRow     =  0;
        mapColOffset     =  0;
        prevScrollRow     =  0;
        mapColumnScroll     =  0;
        mapPixelOffset      =  0;
        // Pixels scrolled per tick, and also the base of moveSpeed in initPlayer.
        difficulty        =  2;

        pendingSpawn     =  0;
        wavesEnabled          = true;
        scrollLocked         = false;    // true while a boss holds the scrolling
        mapReady      = false;
        currentSheet       =   0;

        gameState     = 15;       // 15 = splash screen
        spriteMax          = 25;

        // Twelve fields per slot, as described at the spriteTable field; all 25 slots start free
        // below.
        spriteTable        = new int[spriteMax][12];

        // Mark every slot as free
        for (int i = 0; i < spriteMax; i++) {
            spriteTable[i][0] = -1;
        }

        // -- Start the background thread --------------------------------
        if (gameThread == null) {
            // run() only updates the game in state 4, so until something switches to that state
            // the thread just paces repaints of the splash.
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    // ----------------------------------------------------------------
    //  initGame()
    //  One-time setup: sprite sizes, action codes, images, the
    //  high-score form, stored scores and sounds.
    // ----------------------------------------------------------------
    public void initGame() {
        // These sizes go to spawnSprite as width and height pairs: explosions 15x15, star drops
        // 15x14, life drops 9x10 and double-fire drops 15x13.
        explosionHeight       = 15;
        explosionWidth    = 15;
        sideFrame      = 13;
        wingFrame       = 15;
        hitFrame    =  3;
        smokeFrame     =  5;
        lifeDropWidth         =  9;
        lifeDropHeight         = 10;
        starDropWidth          = 15;
        starDropHeight        = 14;
        doubleFireDropWidth         = 15;
        doubleFireDropHeight        = 13;
        mineFrame         =  9;
        rockFrame        = 10;

        // Number of enemies in the swarm and orbit waves
        if (deviceType == 4) {
            // Used as the member count of waves 13, 14 and 15 and of the orbit waves 20..26.
            swarmSize = 9;
        } else {
            swarmSize = 15;
        }

        waitingForInput = false;
        enemies               = null;

        levelTier       = 0;
        enemyShotBudget          = 100;

        pendingExit         = false;
        skipIntro            = false;
        invulnerable         = false;
        powerActive          = false;
        introStep          =  0;

        dying        = false;
        soundPlaying         = true;
        hitTimer    =  0;
        lastMove         =  0;
        scrollOffset          =  0;

        // A new generator is made on each initGame; randomRange and wave 9 draw from it.
        random = new Random();

        // Read and cache the actual canvas dimensions from the device
        canvasWidth    = getWidth();
        canvasHeight         = getHeight();

        // -- Game action codes ------------------------------------------
        fireAction           = Canvas.FIRE;
        leftAction         = Canvas.LEFT;
        rightAction        = Canvas.RIGHT;
        upAction            = Canvas.UP;
        downAction          = Canvas.DOWN;

        // loadImages creates spriteImages, which startLevel later writes into, and moves the
        // splash progress bar. initPlayer then loads the dragon and creates the bullet pool and
        // the enemy lists.
        loadImages();
        initPlayer();

        // -- High-score entry form and name-entry field -----------------
        form    = new Form(GameText.newHighScoreTitle);
        nameField           = new TextField(GameText.enterNameHint, null, 3, TextField.ANY);  // 3-char limit
        form.append(nameField);
        // The form's commands, including the done command that run() adds, are delivered to the
        // MIDlet.
        form.setCommandListener(midlet);

        // Load any existing scores from RMS storage
        loadScores();
        // Each loaded sound adds one to loadProgress and refreshes the splash.
        loadSounds();
    }

    // ----------------------------------------------------------------
    //  initPlayer()
    //  Loads the player sprite, creates bullet objects, sets initial position.
    // ----------------------------------------------------------------
    public void initPlayer() {

        // Starts the loop thread only if the constructor has not already done so.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }

        // Fresh enemy list. startLevel and the level-end code only empty it, so this method must
        // run before either of them.
        enemies       = new Vector();

        // -- Dragon sprite sheet ----------------------------------------
        dragonFrameCount    = 3;     // number of animation frames
        dragonFrame         = 1;     // start on the middle frame
        dragonFrameDir =  0;
        weaponLevel    =  0;
        moveDir        =  0;
        wantFire         = false;
        dragonFlip       = false;
        dragonFrameRising       = true;     // true = frame incrementing, false = decrementing
        moveTicks         =  0;
        animTick            =  0;
        flipCount    =  0;

        try {
            // Gives 20 at the default difficulty of 2, so the dragon moves 10 pixels per tick.
            moveSpeed        = 10 + 5 * difficulty;  // faster on harder difficulties
            dragonImages = new Image[dragonFrameCount];
            dragonImages[0] = Image.createImage(resPath + "/dragon0.png");
            dragonImages[1] = Image.createImage(resPath + "/dragon1.png");
            dragonImages[2] = Image.createImage(resPath + "/dragon2.png");
        } catch (Exception ex) {}

        // The first frame's size stands for all three frames in placement and collision tests.
        dragonWidth     = dragonImages[0].getWidth();
        dragonHeight    = dragonImages[0].getHeight();

        // -- Bullet pool ------------------------------------------------
        shotSlots       = 60;
        // The pool is larger on type 1 and smaller on type 4.
        if (deviceType == 1) {
            shotSlots   = 100;
        } else if (deviceType == 4) {
            shotSlots   = 50;
        }

        // Bullet objects are created once here and then recycled through reset() and launch().
        playerShots        = new Bullet[shotSlots];
        for (int i = 0; i < shotSlots; i++) {
            playerShots[i] = new Bullet();
        }

        lives              = 3;
        energy         = 10;
        weaponLevel   =  0;
        dragonFrameDir      =  0;
        moveDir       =  0;
        nextShotIndex       =  0;
        wantFire        = false;

        // Centre X and place at the bottom of the visible play area
        dragonX  = canvasWidth / 2 - dragonWidth / 2;
        // Starts at the bottom edge of the canvas, centred horizontally.
        dragonY     = canvasHeight - dragonHeight;
        playState        = 1;
        charging    = false;
        chargeLevel  =  0;

        enemyShots = new Vector();
        shotDelay            = 20;
    }

    /**
     * Begin a new game from level 1.
     *
     * Resets level counters, power-ups and tips, then calls startLevel()
     * to load level 1.
     */
    public void resetGame() {
        // Zero, so that startLevel's increment lands on level 1.
        levelNumber        = 0;
        gameTick     = 0;
        autoFire          = true;
        levelComplete     = false;
        endingScreen           = false;
        gotDoubleFire          = false;
        gotExtraLife     = false;
        gotPowerUp           = false;
        // Re-arms the three first-pickup tips. drawGame clears each one after showing it, so each
        // tip appears once per game.
        firstDoubleFireTip     = true;
        firstLifeTip         = true;
        firstPowerTip        = true;
        lastScoreMark      = 0;
        score         = 0;
        lifeDropShown          = false;
        gameOverPending       = false;

        // Same player reset as in initPlayer, without reloading images or rebuilding the pool.
        lives              = 3;
        energy         = 10;
        weaponLevel   =  0;
        dragonFrameDir   =  0;
        moveDir       =  0;
        nextShotIndex       =  0;
        wantFire        = false;

        dragonX  = canvasWidth / 2 - dragonWidth / 2;
        dragonY     = canvasHeight - dragonHeight;
        playState        = 1;

        Bullet.updateSpeed();
        clearPlayerShots();

        // The new level opens with its hint text, and updateGame does not simulate until the
        // player pages past it.
        showingIntro               = true;
        resetCounter = 0;
        startLevel();
    }

    /**
     * Start the next level.
     *
     * Increments levelNumber, loads the tile map segment and resets all level-
     * specific counters.
     */
    public void startLevel() {
        // levelTable has ten rows, so after the increment levelNumber must be 1..10 for loadStage
        // and GameText.waveHints to find a row.
        levelNumber++;

        // Release all sprite slots (slot 0 is never handed out)
        for (int i = 1; i < spriteMax; i++) {
            // Freeing slots 1 and up also drops any pickup or super shot that the ids below
            // referred to.
            releaseSprite(i);
        }

        // Mark pickup slots as free
        lifeDropId = -1;
        doubleFireDropId = -1;
        starDropId = -1;
        charging      = false;
        chargeLevel =  0;
        superShotId       = -1;

        // The super-shot image and any boss images are dropped before System.gc, so their memory
        // can be reclaimed before the next sheet and segment load.
        spriteImages[4]     = null;
        bossImages        = null;
        System.gc();

        // Enemy images stay unloaded through the intro; keyPressed calls loadSprites when the hint
        // text is dismissed.
        unloadSprites();

        // Reset timers and level flags
        bonusTimer         = 0;
        gameOverDelay = 0;
        lifeDropShown    = false;
        gotDoubleFire     = false;
        gotExtraLife    = false;
        gotPowerUp          = false;
        levelEndPending           = false;
        invulnerable        = false;
        powerActive         = false;
        bossSpawned      = false;
        introStep         =  0;
        weaponLevel   =  0;
        doubleFireFlag    = false;
        doubleFireTimer   =  0;

        // Load tile map and icon sheet for this level.
        loadStage(levelNumber - 1);

        // Device type 2 never loads the super-shot image, and keyPressed and updateGame both skip
        // charging on that device.
        try {
            if (deviceType != 2) {
                spriteImages[4] = Image.createImage(resPath + "/superfire.png");
            }
        } catch (Exception ex) {}

        // -- Derive difficulty parameters from the level number ----------
        switch (levelNumber) {
            // Each level sets its tier, enemy quota, spawn cap and spawn interval. The tier feeds
            // the wave speeds on devices other than type 1.
            case 1:
                levelTier      = 0;
                enemiesPerLevel      = 8;
                spawnLimit   = 6;
                spawnInterval   = 60;
                break;
            case 2:
                levelTier      = 1;
                enemiesPerLevel      = 12;
                spawnLimit   = 7;
                spawnInterval   = 65;
                break;
            case 3:
                levelTier      = 1;
                enemiesPerLevel      = 16;
                spawnLimit   = 8;
                spawnInterval   = 60;
                break;
            case 4:
                levelTier      = 1;
                enemiesPerLevel      = 16;
                spawnLimit   = 10;
                spawnInterval   =  50;
                break;
            case 5:
                levelTier      = 1;
                enemiesPerLevel      = 20;
                spawnLimit   = 12;
                spawnInterval   =  50;
                break;
            case 6:
                levelTier      = 2;
                enemiesPerLevel      = 20;
                spawnLimit   = 14;
                spawnInterval   =  60;
                break;
            case 7:
                levelTier      = 2;
                enemiesPerLevel  = 20;
                spawnLimit   = 15;
                spawnInterval   = 55;
                break;
            case 8:
                levelTier      = 2;
                enemiesPerLevel  = 20;
                spawnLimit   = 15;
                spawnInterval   = 55;
                break;
            case 9:
                levelTier      = 2;
                enemiesPerLevel  = 20;
                spawnLimit   = 16;
                spawnInterval   = 50;
                break;
            case 10:
                levelTier      = 2;
                enemiesPerLevel = 20;
                spawnLimit   = 16;
                spawnInterval   = 50;
                break;
            default:
                levelTier      = 0;
                enemiesPerLevel  = 20;
                spawnLimit   = 16;
                spawnInterval   = 50;
                break;
        }

        if (spawnInterval < 20) {
            spawnInterval = 20;  // minimum spawn gap
        }

        // On small-screen devices, halve the enemy count
        if (deviceType == 4) {
            // Integer halving: 8 becomes 4 and 20 becomes 10.
            enemiesPerLevel /= 2;
        }

        // The spawn timer starts at a full interval.
        spawnTimer       = spawnInterval;
        spawnCounter   = 0;
        mapCode    = 0;

        if (levelTier > 10) {
            levelTier = 10;
        }

        // initPlayer must already have created both lists by this point.
        enemies.removeAllElements();
        killCount = 0;
        enemyShots.removeAllElements();
        System.gc();

        menuIndex    = 0;
        scrollLocked         = false;
        System.gc();
    }

    /**
     * Called by the framework when the canvas is hidden.
     */
    public void hideNotify() {
        // Requests one repaint when the canvas is hidden; the loop thread keeps running.
        repaint();
    }

    /**
     * Checks the active player shots against every enemy, applies damage
     * and handles kills.
     */
    public void handleShotHits(Bullet[] bullets, int count) {
        // Any exception ends the whole pass at that point, including the sweep at the end.
        try {
            // Every enemy is tested against every slot below count. With 100 slots and 15 enemies
            // that is 1,500 overlap tests, and updateGame calls this twice per tick, before and
            // after moving the shots.
            for (int i = 0; i < enemies.size(); i++) {
                EnemySprite enemy = (EnemySprite) enemies.elementAt(i);
                for (int j = 0; j < count; j++) {
                    if (bullets[j].active == 1 && enemy.overlaps(bullets[j])) {
                        // Every hit scores 50 on top of any kill bonus below. Killing a one-hit
                        // enemy of kind below 50 therefore scores 150 in all.
                        score += 50;

                        // Standard bullet: 1 damage; power bullet: 2 damage
                        if (bullets[j].frameIndex < 1) {
                            enemy.health--;
                        } else {
                            enemy.health -= 2;
                        }

                        playSound(1);
                        if (enemy.health <= 0) {
                            // Kinds 50 and 51 are among the cell codes that spawnRowFromMap turns
                            // into enemies; killing them pays 200 instead of 100.
                            if (enemy.kind != 50 && enemy.kind != 51) {
                                score += 100;
                                // Image slot 3 is the explosion strip, and type 20 routes the
                                // sprite to the explosion branches of drawSprites and
                                // updateSprites. It is placed at the bottom middle of the enemy.
                                activateSprite(spawnSprite(3,
                                    enemy.x + enemy.width / 2,
                                    enemy.y + enemy.height,
                                    0, 20, 0, 2,
                                    explosionWidth, explosionHeight, 0, 0));
                            } else {
                                score += 200;
                                activateSprite(spawnSprite(3,
                                    enemy.x + enemy.width / 2,
                                    enemy.y + enemy.height,
                                    0, 20, 0, 2,
                                    explosionWidth, explosionHeight, 0, 0));
                            }

                            // 3% chance to drop a star power-up on death
                            if (randomRange(0, 100) >= 97 && starDropId == -1) {
                                // Only one star can be out at a time; starDropId returns to -1
                                // when the star is collected or falls off the screen.
                                starDropId = spawnSprite(0,
                                    enemy.x, enemy.y,
                                    0, 10, 0, 2,
                                    starDropWidth, starDropHeight, 0, 0);
                                activateSprite(starDropId);
                            }

                            // The enemy is only flagged here, because removing it now would shift
                            // the Vector under the outer loop.
                            enemy.active = 0;
                            killCount++;
                            playSound(1);
                        } else {
                            // Enemy survives - show an explosion at the bullet
                            activateSprite(spawnSprite(3,
                                bullets[j].x, bullets[j].y,
                                0, 20, 0, 2,
                                explosionWidth, explosionHeight, 0, 0));
                        }

                        bullets[j].reset();   // recycle this bullet slot
                        System.gc();
                    }
                }
            }

            // Sweep out any enemies whose active flag was cleared
            for (int i = 0; i < enemies.size(); i++) {
                // Stepping i back after a removal makes the loop look at the element that moved
                // into slot i.
                if (((EnemySprite) enemies.elementAt(i)).active == 0) {
                    enemies.removeElementAt(i);
                    i--;
                    System.gc();
                }
            }
            return;
        } catch (Exception ex) {}
    }

    /** Draw the loading progress bar on the splash screen. */
    private void drawLoadingBar(Graphics g, int progress) {
        // The bar spans the middle half of the width at three quarters of the height.
        int quarterW = getWidth() / 4;
        int quarterH = getHeight() / 4;
        Font f = (font != null) ? font : Font.getDefaultFont();
        g.setFont(f);
        String label = GameText.loadingText;
        g.setColor(255, 255, 255);
        g.fillRoundRect(quarterW, 3 * quarterH, 2 * quarterW, 6, 10, 10);
        g.setColor(255, 0, 0);
        // Device type 2 gets no label; type 1 draws it 20 pixels above the bar and the others 10.
        if (deviceType != 2) {
            if (deviceType == 1) {
                g.drawString(label, 2 * quarterW, 3 * quarterH - 20, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(label, 2 * quarterW, 3 * quarterH - 10, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // The filled width scales with progress / introBarMax. For example, a 176-wide canvas
        // gives an 88-pixel bar, and progress 8 fills 88 * 8 / 31 = 22 pixels of it.
        g.fillRoundRect(quarterW, 3 * quarterH, 2 * quarterW * progress / introBarMax, 6, 10, 10);
        // The square fill starts 10 pixels in, so only the left end stays rounded. While the
        // filled width is under 10 this width is negative and fillRect draws nothing.
        g.fillRect(quarterW + 10, 3 * quarterH, 2 * quarterW * progress / introBarMax - 10, 6);
        g.setColor(0, 255, 255);
        g.drawRoundRect(quarterW, 3 * quarterH, 2 * quarterW, 6, 10, 10);
        g.setColor(255, 255, 255);
        // Five tick marks at each fifth of the bar, the last one on its right end.
        for (int i = 0; i < 5; i++) {
            g.drawLine(quarterW + 2 * (i + 1) * quarterW / 5, 3 * quarterH + 1,
                quarterW + 2 * (i + 1) * quarterW / 5, 3 * quarterH + 5);
        }
    }

    /**
     * Chooses the screen from gameState. The splash (15) and help text (16) return early; the
     * other states set a full-canvas clip first. Any exception leaves the frame partly drawn.
     */
    public void paint(Graphics g) {
        try {
            if (gameState == 15) {
                if (deviceType == 2) {
                    // Scroll the map behind the splash image
                    if (mapBuffer != null) {
                        g.drawImage(mapBuffer, 0, mapPixelOffset, Graphics.TOP | Graphics.LEFT);
                    }
                    // Moves the splash map one pixel per paint; scrollMapSync is synchronized
                    // because the game thread calls it too. mapReady is still false here, so the
                    // buffer is never redrawn and only mapPixelOffset changes.
                    scrollMapSync(1);
                }
                int splashX = (screenWidth - splashImage.getWidth()) / 2;
                int splashY = (screenHeight - splashImage.getHeight()) / 2;
                g.drawImage(splashImage, splashX, splashY, Graphics.TOP | Graphics.LEFT);

                // Draw the progress bar while still loading
                if (introBarMax > loadProgress) {
                    drawLoadingBar(g, loadProgress);
                }

                // Once loading is complete, show a blinking "Press any key" prompt
                if (introBarMax == loadProgress) {
                    g.setColor(0xff0000);
                    Font f = (font != null) ? font : Font.getDefaultFont();
                    g.setFont(f);
                    String hint = "Press any key";
                    // The prompt is drawn on even frameCount values, so it blinks; it is centred
                    // on the unclamped initialWidth.
                    if (frameCount % 2 == 0) {
                        g.drawString(hint,
                            (initialWidth - f.stringWidth(hint)) / 2,
                            3 * initialHeight / 4,
                            Graphics.TOP | Graphics.LEFT);
                    }
                }

                needsRedraw = false;
                return;
            }

            // Help text screen
            if (gameState == 16) {
                drawScrollScreen(g, true);
                needsRedraw = false;
                return;
            }

            // Clip to the whole canvas before drawing the remaining states.
            g.setClip(0, 0, canvasWidth, canvasHeight);

            switch (gameState) {
                case 0:
                    // State 0 requests sound slot 0 on every paint; playSound skips a sound whose
                    // getState() is 0.
                    playSound(0);
                    break;

                case 4: {
                    // Main gameplay frame
                    drawGame(g);
                    break;
                }

                case 6: {
                    // Paused state: show GAME OVER or PAUSED overlay
                    if (gameOverPending) {
                        if (deviceType == 1) {
                            // Use the image version on hi-res devices
                            if (gameOverImage == null) {
                                // Loaded on first use and kept afterwards.
                                gameOverImage = Image.createImage(
                                    resPath + "/gameover.png");
                            }
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.drawImage(gameOverImage,
                                canvasWidth / 2 - gameOverImage.getWidth() / 2,
                                canvasHeight / 2 - gameOverImage.getHeight() / 2,
                                Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        // Use text on small screens
                        g.setColor(0, 0, 150);
                        Font savedFont = g.getFont();
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                            Font.STYLE_BOLD, Font.SIZE_LARGE));
                        g.drawString(GameText.gameOverText,
                            canvasWidth / 2, canvasHeight / 2,
                            Graphics.HCENTER | Graphics.TOP);
                        g.setFont(savedFont);
                        break;
                    }
                    // Normal pause overlay
                    if (deviceType == 1) {
                        g.drawImage(pausedImage,
                            screenWidth / 2, screenHeight / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    }
                    g.setColor(0, 0, 150);
                    Font savedFont = g.getFont();
                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                        Font.STYLE_BOLD, Font.SIZE_LARGE));
                    g.drawString(GameText.pauseText,
                        canvasWidth / 2, canvasHeight / 2,
                        Graphics.HCENTER | Graphics.TOP);
                    g.setFont(savedFont);
                    break;
                }

                case 8: {
                    // Sleeping here adds 200 ms to every pass spent in state 8.
                    sleepMs(200);
                    break;
                }

                case 14: {
                    // High-score screen
                    drawHighScores(g);
                    sleepMs(200);
                    break;
                }

                default:
                    break;
            }
        } catch (Exception ex) {}
    }

    /**
     * Load an icon sheet and slice it into tile images.
     */
    public void loadIconSheet(int sheet) {
        // The old tiles are dropped and collected before the new sheet loads, so two tile sets are
        // never held together.
        tileImages = null;
        System.gc();

        try {
            // Sheets 1..3 are read as JPEG on types 2 and 4 and as PNG on type 1.
            if (deviceType == 2 || deviceType == 4) {
                // Small screens use .jpg
                if (sheet == 1) {
                    iconSheet = Image.createImage(resPath + "/icons1.jpg");
                } else if (sheet == 2) {
                    iconSheet = Image.createImage(resPath + "/icons2.jpg");
                } else if (sheet == 3) {
                    iconSheet = Image.createImage(resPath + "/icons3.jpg");
                }
            } else {
                // Larger screens use .png
                if (sheet == 1) {
                    iconSheet = Image.createImage(resPath + "/icons1.png");
                } else if (sheet == 2) {
                    iconSheet = Image.createImage(resPath + "/icons2.png");
                } else if (sheet == 3) {
                    iconSheet = Image.createImage(resPath + "/icons3.png");
                }
            }

            // For example, a 160x48 sheet with 16-pixel tiles gives 10 columns and 3 rows, 30
            // tiles in all.
            iconCols  = iconSheet.getWidth()  / tileWidth;   // number of icon columns in sheet
            iconRows = iconSheet.getHeight() / tileHeight;  // number of icon rows in sheet
        } catch (Exception ex2) {}

        // Slice the sheet into individual tile images
        tileImages = new Image[iconCols * iconRows];
        // Row-major order matches drawMapTiles, where map value n selects tileImages[n - 1]. With
        // 10 columns, value 12 is row 1, column 1 of the sheet.
        int tileIndex = 0;
        for (int row = 0; row < iconRows; row++) {
            for (int col = 0; col < iconCols; col++) {
                // Each tile is a new mutable image with the whole sheet drawn into it at a
                // negative offset, so only the wanted cell lands inside it.
                tileImages[tileIndex] = Image.createImage(tileWidth, tileHeight);
                tileImages[tileIndex].getGraphics().drawImage(iconSheet, -col * tileWidth, -row * tileHeight,
                    Graphics.TOP | Graphics.LEFT);
                tileIndex++;
            }
        }

        // Release the full sheet to free memory; individual tiles are retained
        iconSheet  = null;
        // Only the sliced tiles stay referenced after this.
        System.gc();
    }

    /**
     * Load one level segment from levels.tmf.
     *
     * Skips the first segmentIndex-1 segments, then reads the next one.
     *
     * Each segment consists of:
     *   1 byte  column count
     *   1 byte  row count
     *   columns*rows bytes  mapTiles[]      visual tile data
     *   columns*rows bytes  mapTileLayer[]  second layer
     *   columns*rows bytes  mapEventLayer[] event/trigger codes
     */
    public void loadLevel(int segmentIndex) {
        // The old layers are dropped before reading, so the previous and next segment are not held
        // together.
        mapTiles  = null;
        mapTileLayer     = null;
        mapEventLayer   = null;
        System.gc();

        byte[] widthByte        = new byte[1];  // column count byte buffer
        byte[] rowsByte        = new byte[1];  // row count byte buffer

        try {
            // DataInputStream supplies readFully, which keeps reading until each layer is
            // complete.
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream(
                resPath + "/levels.tmf"));

            // Skip earlier segments
            for (int i = 1; i < segmentIndex; i++) {
                is.read(widthByte, 0, 1);
                is.read(rowsByte, 0, 1);
                mapWidth = widthByte[0];
                mapRows = rowsByte[0];

                // Bytes above 127 were signed; correct to unsigned
                if (mapWidth < 0) mapWidth += 256;
                // Java bytes are signed; for example, a stored width of 200 reads back as -56 and
                // becomes 200 again.
                if (mapRows    < 0) mapRows    += 256;

                // Three layers of width * rows bytes follow each two-byte header. For example, an
                // 11x200 segment takes 2 + 3 * 2,200 bytes.
                int segSize     = mapWidth * mapRows;

                // Allocate temporary buffers to step over this segment
                mapTiles  = new byte[segSize];
                mapTileLayer     = new byte[segSize];
                mapEventLayer   = new byte[segSize];

                // The earlier segment is read in full only to move the stream past it; its arrays
                // are dropped below.
                is.readFully(mapTiles, 0, segSize);
                is.readFully(mapTileLayer,     0, segSize);
                is.readFully(mapEventLayer,  0, segSize);

                // Release temporary buffers before next iteration
                mapTiles  = null;
                mapTileLayer     = null;
                mapEventLayer   = null;
                System.gc();
            }

            // Load the target segment data into the active buffers
            is.read(widthByte, 0, 1);
            is.read(rowsByte, 0, 1);
            mapWidth = widthByte[0];
            mapRows = rowsByte[0];

            if (mapWidth < 0) mapWidth += 256;
            if (mapRows    < 0) mapRows    += 256;

            int segSize      = mapWidth * mapRows;

            mapTiles  = new byte[segSize];
            mapTileLayer     = new byte[segSize];
            mapEventLayer   = new byte[segSize];

            is.readFully(mapTiles, 0, segSize);
            is.readFully(mapTileLayer,     0, segSize);
            is.readFully(mapEventLayer,  0, segSize);

            // Only the tile and event layers stay referenced.
            mapTileLayer = null;     // second layer is not kept
            System.gc();
            is.close();
        } catch (Exception ex) {}

        // Start 14 rows above the bottom of the strip
        mapScrollY      = (mapRows - 14) * tileHeight;
        // For example, 200 rows of 16-pixel tiles start at mapScrollY 2,976, scrollRow 186 and
        // pixel offset 0. The skip loop runs segmentIndex - 1 times, so segment indexes 0 and 1
        // both read the first segment.
        mapRowBase         = 0;
        scrollRow       = mapScrollY / tileHeight;
        mapColOffset       = 0;
        prevScrollRow       = scrollRow;
        mapColumnScroll       = 0;
        mapPixelOffset        = (mapScrollY - scrollRow * tileHeight) * -1;
    }

    /**
     * Word-wrap a string into a Vector of line substrings, each narrower than
     * pixelWidth in the small variant of the current font.
     */
    public void wrapText(Vector lines, String text, int pixelWidth) {
        // Lines are measured in the small size because drawScrollScreen draws them in that size.
        Font measureFont = Font.getFont(font.getFace(), font.getStyle(), Font.SIZE_SMALL);
        lines.removeAllElements();

        int lineStart =  0;  // end of the words accepted so far on the current line
        int wordStart      =  0;  // start of the current line

        // Example: with "ab cd ef", where "ab cd" fits but the whole string does not, the first
        // line is "ab cd". The next starts at that space and gives " ef", which takes lineStart
        // past the end and stops the loop.
        while (wordStart <= text.length()) {
            // Find the next word boundary after the accepted words
            int wordEnd = text.indexOf(" ", lineStart + 1);

            // word holds the candidate line, from wordStart through the next word, not a single
            // word.
            String word;
            // With no space left, wordEnd is set one past the end, which marks this as the final
            // candidate.
            if (wordEnd < 0) {
                // No more spaces - take the rest of the string
                wordEnd  = text.length() + 1;
                word = text.substring(wordStart);
            } else {
                word = text.substring(wordStart, wordEnd);
            }

            // Keep accumulating words on this line while they fit
            if (measureFont.stringWidth(word) < pixelWidth && wordEnd <= text.length()) {
                // The candidate fits, so its end becomes the accepted line end and the next word
                // is tried.
                lineStart = wordEnd;
                continue;
            }

            // The last candidate fits as well, so the line runs to the end of the text.
            if (measureFont.stringWidth(word) < pixelWidth) {
                // The rest of the text fits
                lineStart = wordEnd;
            }

            // An end past the text length means the rest of the text forms the line.
            if (lineStart > text.length()) {
                lines.addElement(text.substring(wordStart));
            } else {
                lines.addElement(text.substring(wordStart, lineStart));
            }

            // Lines after the first begin with the space at which the previous line broke.
            wordStart = lineStart;   // next line starts where this one ended
        }
    }

    /** Draw a rounded box with a border colour and a fill colour. */
    private void drawRoundBox(Graphics g, int x, int y, int w, int h, int borderColor, int fillColor) {
        // Clipping to the box keeps the round rectangles inside it; filling the outer shape and
        // then a shape inset by 2 leaves a 2-pixel border.
        g.setClip(x, y, w, h);
        g.setColor(borderColor);
        g.fillRoundRect(x, y, w, h, 5, 5);
        g.setColor(fillColor);
        g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 5, 5);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draw a centred message box. When animated, the box widens over
     * several frames before the text appears.
     */
    public void drawTextBox(Graphics g, boolean animated, String[] lines) {
        // Each line adds 20 pixels of box height.
        int boxHeight = 20 * lines.length;
        Font savedFont = g.getFont();
        g.setFont(Font.getFont(savedFont.getFace(), savedFont.getStyle(), Font.SIZE_SMALL));
        g.setClip(0, 0, screenWidth, screenHeight);

        // Find the widest line to determine the box width
        int boxWidth = 0;
        int i;
        for (i = 0; i < lines.length; i++) {
            // Widths are measured with the font set on entry, while the lines are drawn in its
            // small variant.
            if (savedFont.stringWidth(lines[i]) > boxWidth) {
                boxWidth = savedFont.stringWidth(lines[i]);
            }
        }

        if (animated) {
            // grow climbs 0..5, so the box reaches its full width of boxWidth + 8 on the sixth
            // call. For example, with boxWidth 92 and grow 2 the box is 2 * 100 / 5 = 40 pixels
            // wide, centred 20 pixels either side.
            int grow = textRevealCount < 6 ? textRevealCount : 5;
            drawRoundBox(g,
                screenWidth / 2 - grow * (boxWidth + 8) / 10,
                screenHeight / 2 - boxHeight / 2,
                grow * (boxWidth + 8) / 5,
                boxHeight, 0, 0xffffff);
            // Sleeping inside paint adds 100 ms to each animated draw, which also slows the loop
            // that waits in serviceRepaints.
            sleepMs(100);
        } else if (!animated) {
            // The static box sits at a fixed height: 116 + screenHeight - 129 - 50 is screenHeight
            // - 63, and the box is 63 pixels tall.
            drawRoundBox(g, screenWidth / 2 - (boxWidth + 8) / 2, 116 + screenHeight - 129 - 50,
                boxWidth + 8, 63, 0, 0xffffff);
        }

        // Counts calls up to 10, so the text first appears on the tenth animated call, after the
        // box has been full for several calls.
        if (textRevealCount < 10) textRevealCount++;

        // Draw text lines once the box is fully extended
        if (textRevealCount >= 10 || !animated) {
            // Rows are 14 pixels apart, starting 8 pixels below the top of the box.
            for (i = 0; i < lines.length; i++) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.drawString(lines[i],
                    screenWidth / 2,
                    screenHeight / 2 - boxHeight / 2 + 8 + 14 * i,
                    Graphics.HCENTER | Graphics.TOP);
            }
        }

        if (i >= helpLines.size()) endingTextVisible  = false;
        g.setFont(savedFont);
    }

    /**
     * Draw the framed scrolling text screen showing a page of helpLines.
     * When animated, the frame grows downward before the text appears.
     */
    public void drawScrollScreen(Graphics g, boolean animate) {
        // scrollH is the space left between the top and bottom frame edges.
        int scrollH = screenHeight - 2 * creditsImages[0].getHeight();

        Font savedFont = g.getFont();
        g.setFont(Font.getFont(font.getFace(), font.getStyle(), Font.SIZE_SMALL));
        g.setClip(0, 0, screenWidth, screenHeight);

        // The background colour fills the whole screen before the frame is drawn.
        g.setColor(0xCFA051);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (animate) {
            int openTenths;
            // openTenths is the open fraction in tenths, capped at 10. textRevealCount climbs by 2
            // per call, so the frame is fully open on the sixth call, which is also when it first
            // exceeds 10 and FIRE starts to work.
            if (textRevealCount < 11) {
                // For example, after three calls textRevealCount is 6 and the frame is open to six
                // tenths of scrollH.
                openTenths = textRevealCount;
            } else {
                openTenths = 10;
            }

            // Top frame edge
            g.drawImage(creditsImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);

            // Bottom frame edge (flipped) moves down as the frame grows
            DirectUtils.getDirectGraphics(g).drawImage(creditsImages[0], 0,
                openTenths * scrollH / 10 + creditsImages[0].getHeight(),
                Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);

            // Fill in the background between the edges
            int fillRows;
            // Draws the whole fill tiles that fit in the opened height. For example, scrollH 168,
            // a 20-pixel fill tile and openTenths 5 give 840 / 200 = 4 tiles.
            for (fillRows = 0; fillRows < openTenths * scrollH / (10 * creditsImages[1].getHeight()); fillRows++) {
                g.drawImage(creditsImages[1], 0,
                    fillRows * creditsImages[1].getHeight() + creditsImages[0].getHeight(),
                    Graphics.TOP | Graphics.LEFT);
            }

            // Draw partial fill row
            g.setClip(0, fillRows * creditsImages[1].getHeight() + creditsImages[0].getHeight(),
                screenWidth, openTenths * scrollH / 10 - fillRows * creditsImages[1].getHeight());
            // The next tile is drawn clipped to what remains, 84 - 80 = 4 pixels in that example.
            g.drawImage(creditsImages[1], 0,
                fillRows * creditsImages[1].getHeight() + creditsImages[0].getHeight(),
                Graphics.TOP | Graphics.LEFT);
            // Text is clipped to the opened area, so rows appear as the frame reaches them.
            g.setClip(0, creditsImages[0].getHeight(), screenWidth, openTenths * scrollH / 10);

            if (textRevealCount < 16) textRevealCount += 2;

            // Draw visible text rows
            for (int i = scrollLine; i < scrollLine + rowsPerScreen && i < helpLines.size(); i++) {
                g.setColor(0);   // black text
                // Rows are lineHeight apart, starting 4 pixels below the top edge; keyPressed
                // moves scrollLine by rowsPerScreen per page.
                g.drawString((String) helpLines.elementAt(i),
                    4,   // small left margin
                    4 + creditsImages[0].getHeight() + lineHeight * (i - scrollLine),
                    Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(0, 0, screenWidth, screenHeight);   // restore full clip
            // Sleeping here adds 100 ms to each animated draw, which also holds back the loop
            // thread that waits on serviceRepaints.
            sleepMs(100);

        } else if (!animate) {
            // Fully-expanded frame
            g.drawImage(creditsImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);

            // Fully open frame: the bottom edge sits scrollH below the top edge, and no text is
            // drawn in this branch.
            DirectUtils.getDirectGraphics(g).drawImage(creditsImages[0], 0,
                scrollH + creditsImages[0].getHeight(),
                Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);

            int fillRows;
            // Same tiling over the full scrollH, with the last partial tile clipped to the
            // remainder.
            for (fillRows = 0; fillRows < scrollH / creditsImages[1].getHeight(); fillRows++) {
                g.drawImage(creditsImages[1], 0,
                    fillRows * creditsImages[1].getHeight() + creditsImages[0].getHeight(),
                    Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(0, fillRows * creditsImages[1].getHeight() + creditsImages[0].getHeight(),
                screenWidth, scrollH - fillRows * creditsImages[1].getHeight());
            g.drawImage(creditsImages[1], 0,
                fillRows * creditsImages[1].getHeight() + creditsImages[0].getHeight(),
                Graphics.TOP | Graphics.LEFT);

            g.setClip(0, 0, screenWidth, screenHeight);
        }

        g.setFont(savedFont);
    }

    /**
     * Redraw part of the map buffer.
     *   0 = whole buffer, 2 = shift down one row and draw the new top row,
     *   8 = shift up one row and draw the new bottom row,
     *   4 = shift right one column and draw the new left column,
     *   6 = shift left one column and draw the new right column
     */
    public void scrollMap(int direction) {
        // After moving pixels, drawMapTiles redraws only the block between the start and end
        // bounds; end bounds are exclusive.
        int startCol = 0;
        int endCol   = 0;
        int startRow = 0;
        int endRow   = 0;

        // Full redraw covers columns 0..screenWidth/tileWidth and rows 0..screenHeight/tileHeight
        // inclusive, after the buffer is cleared in the current colour.
        if (direction == 0) {
            startCol     = 0;
            endCol   = screenWidth  / tileWidth  + 1;
            startRow     = 0;
            endRow = screenHeight / tileHeight + 1;
            mapColOffset     = mapRowBase;
            prevScrollRow    = scrollRow;

            mapGraphics.fillRect(0, 0, screenWidth + tileWidth, screenHeight + tileHeight);
        }

        // scrollMapSync uses direction 2 whenever a new row scrolls in at the top.
        if (direction == 2) {
            startCol   = 0;
            endCol   = tileCols;
            startRow     = 0;
            endRow = 1;

            // Push existing content down one row
            for (int py = tileRows * tileHeight; py > 0; py -= tileHeight) {
                // Strips are copied from the bottom up, each taking the row above it from the same
                // buffer, so no row is overwritten before it has been copied.
                mapGraphics.setClip(0, py, tileCols * tileWidth, tileHeight);
                mapGraphics.drawImage(mapBuffer, 0, tileHeight, Graphics.TOP | Graphics.LEFT);
            }
            // Reset clip and fill the vacated top row
            mapGraphics.setClip(0, 0, tileCols * tileWidth, tileRows * tileHeight);
            // The vacated top row is cleared before the new tiles are drawn into it.
            mapGraphics.fillRect(0, 0, tileCols * tileWidth, tileHeight);
        }

        // Direction 8 moves the whole buffer up in one self-copy, then clears and redraws the
        // bottom row.
        if (direction == 8) {
            startCol = 0;
            endCol = screenWidth / tileWidth + 1;
            startRow = screenHeight / tileHeight;
            endRow = screenHeight / tileHeight + 1;
            mapGraphics.drawImage(mapBuffer, 0, -tileHeight, Graphics.TOP | Graphics.LEFT);
            mapGraphics.fillRect(0, screenHeight, screenWidth + tileWidth, tileHeight);
        }

        // Direction 4 copies column strips from right to left, the horizontal counterpart of
        // direction 2, then clears and redraws the left column.
        if (direction == 4) {
            startCol = 0;
            endCol = 1;
            startRow = 0;
            endRow = screenHeight / tileHeight + 1;
            for (int px = screenWidth; px > 0; px -= tileWidth) {
                mapGraphics.setClip(px, 0, tileWidth, screenHeight + tileHeight);
                mapGraphics.drawImage(mapBuffer, tileWidth, 0, Graphics.TOP | Graphics.LEFT);
            }
            mapGraphics.setClip(0, 0, screenWidth + tileWidth, screenHeight + tileHeight);
            mapGraphics.fillRect(0, 0, tileWidth, screenHeight + tileHeight);
        }

        // Direction 6 moves the whole buffer left in one self-copy, then clears and redraws the
        // right column.
        if (direction == 6) {
            startCol = screenWidth / tileWidth;
            endCol = screenWidth / tileWidth + 1;
            startRow = 0;
            endRow = screenHeight / tileHeight + 1;
            mapGraphics.drawImage(mapBuffer, -tileWidth, 0, Graphics.TOP | Graphics.LEFT);
            mapGraphics.fillRect(screenWidth, 0, tileWidth, screenHeight + tileHeight);
        }

        // drawMapTiles derives the map row for buffer row 0 from mapScrollY, so callers must
        // update mapScrollY before scrolling.
        drawMapTiles(mapGraphics, startCol, endCol, startRow, endRow);
        mapGraphics.setClip(0, 0, screenWidth + tileWidth, screenHeight + tileHeight);
    }

    /*
       Advance the map scroll by 'amount' pixels and redraw the buffer when
       a new tile row comes into view.
    */
    public synchronized void scrollMapSync(int amount) {
        // The view advances by lowering mapScrollY: by 2 pixels per tick during play and 1 pixel
        // per paint on the splash.
        if (!scrollLocked) {
            mapScrollY -= amount;
        }

        // Java division truncates toward zero, so a negative mapScrollY needs the extra -1. For
        // example, -5 with 16-pixel tiles gives 0 by plain division, but the row it lies in is -1.
        if (mapScrollY >= 0) {
            scrollRow = mapScrollY / tileHeight;
        } else {
            scrollRow = mapScrollY / tileHeight - 1;
        }

        // For example, mapScrollY 2,970 gives scrollRow 185 (2,960) and an offset of -10, so the
        // buffer is drawn 10 pixels above the screen top.
        mapPixelOffset = (mapScrollY - scrollRow * tileHeight) * -1;

        // At 2 pixels per tick and 16-pixel tiles, this redraw happens once every 8 ticks.
        if (scrollRow != prevScrollRow && mapReady) {
            // Scrolled one full tile row - repaint the top strip of the map buffer
            scrollMap(2);
        }

        prevScrollRow = scrollRow;
    }

    /**
     * Load the icon sheet and level segment for a given level.
     */
    public void loadStage(int stage) {
        // Clearing mapReady keeps the scrolling code away from the layers while they are replaced.
        mapReady = false;
        int segment = 0;

        // Reload only when the level table entry has changed
        if (levelTable[stage][0] != lastSheetKey) {
            // For example, key 204 gives sheet 204 / 100 = 2 and segment 204 - 200 = 4.
            lastSheetKey = levelTable[stage][0];
            int sheetIndex = levelTable[stage][0] / 100;
            segment              = lastSheetKey - sheetIndex * 100;

            // The sheet is sliced again only when it differs from the one already loaded.
            if (sheetIndex != currentSheet) {
                loadIconSheet(sheetIndex);
                currentSheet = sheetIndex;
            }
        }

        // When the key matches the previous level's, segment stays 0, and loadLevel(0) reads the
        // first segment of levels.tmf, as loadLevel(1) would.
        loadLevel(segment);
        mapReady = true;
        // Full redraw of mapBuffer from the newly loaded layers.
        scrollMap(0);
    }

    /**
     * Draw the main gameplay frame.
     *
     * Also handles the pre-level intro text, the ending text, the
     * level-completed fly-out and the pickup tips.
     */
    private void drawGame(Graphics g) {
        // Any exception ends the frame at the point where it happened.
        try {
            // Black background clears each frame
            g.setColor(0, 0, 0);
            // The whole canvas is cleared each frame, because mapBuffer may not cover it.
            g.fillRect(0, 0, canvasWidth, canvasHeight);

            // Draw the tile map (only when not in the intro state)
            if (!showingIntro && mapBuffer != null) {
                // The map is hidden while the intro text is shown.
                g.drawImage(mapBuffer, 0, mapPixelOffset, Graphics.TOP | Graphics.LEFT);
            }

            // Ending screen: show final text then go to the high-score form
            if (endingScreen) {
                if (endingTextVisible) {
                    drawScrollScreen(g, true);
                    return;
                }
                // Once the ending text is dismissed, paint waits 2 s, then shows the high-score
                // form with the done command and moves to state 8.
                if (gameState != 14 && gameState != 8) {
                    sleepMs(2000);
                    midlet.showMainMenu();
                    form.addCommand(midlet.doneCommand);
                    midlet.display.setCurrent(form);
                    gameState = 8;
                    // The pass ends here, as levelComplete would start the ending again.
                    endingScreen = false;
                    return;
                }
            }

            g.setClip(0, 0, screenWidth, screenHeight);

            // -- Level intro text ------------------------------------------
            // Shown at the start of each level until the user pages through it.
            if (showingIntro) {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

                if (introStep == 0) {
                    // First frame: reset scroll state and load frame images if needed
                    scrollLine    = 0;
                    creditsLineX  = 0;
                    creditsPauseTimer = 0;
                    creditsFrame  = 0;

                    if (creditsImages == null) {
                        creditsImages = new Image[2];
                        creditsImages[0] = Image.createImage(resPath + "/d1.png");
                        creditsImages[1] = Image.createImage(resPath + "/d2.png");
                    }

                    creditsReady = false;
                    // Advancing introStep to 1 makes this block run once per level; the level's
                    // hint is then wrapped 12 pixels narrower than the screen into helpLines.
                    introStep++;

                    // Word-wrap the current level's hint text
                    wrapText(helpLines, GameText.waveHints[levelNumber - 1], screenWidth - 12);

                    creditsReady = true;
                }

                drawScrollScreen(g, true);
                return;
            }

            // -- Draw enemies ------------------------------------------------
            try {
                // Two passes: kinds 50 and above are drawn first, so the rest are drawn over them.
                for (int i = 0; i < enemies.size(); i++) {
                    EnemySprite enemy = (EnemySprite) enemies.elementAt(i);
                    if (enemy.kind >= 50) {
                        enemy.draw(g);   // octopus kinds drawn first (behind normal enemies)
                    }
                }
                for (int i = 0; i < enemies.size(); i++) {
                    EnemySprite enemy = (EnemySprite) enemies.elementAt(i);
                    if (enemy.kind < 50) {
                        enemy.draw(g);
                    }
                }
            } catch (Exception ex) {}

            g.setClip(0, 0, screenWidth, screenHeight);

            // -- Draw the player dragon ------------------------------------
            if (playState == 1) {
                // Bullets go through updateAndDraw only while playState is 1.
                g.drawImage(dragonImages[dragonFrame], dragonX, dragonY, Graphics.TOP | Graphics.LEFT);

                for (int i = 0; i < shotSlots; i++) {
                    playerShots[i].updateAndDraw(g);
                }
            } else if (playState == 2) {
                // Blinking state after respawn
                if (dragonFlip) {
                    // The dragon is drawn on every other frame; after 21 frames playState returns
                    // to 1.
                    g.drawImage(dragonImages[dragonFrame], dragonX, dragonY, Graphics.TOP | Graphics.LEFT);
                }
                dragonFlip = !dragonFlip;
                flipCount++;
                if (flipCount > 20) {
                    playState     = 1;   // return to normal flight
                    flipCount = 0;
                }
            }

            // -- Draw enemy projectiles ------------------------------------
            for (int i = 0; i < enemyShots.size(); i++) {
                ((Explosion) enemyShots.elementAt(i)).draw(g);
            }

            // Sprites advance here in the paint pass, not in updateGame, so pickups, explosions
            // and the super shot move once per drawn frame.
            updateSprites();
            drawSprites(g);

            // -- Extra-life drop (every 400 ticks, once per level) ---------
            if (gameTick % 400 == 0 && gameTick != 0 && !lifeDropShown) {
                // Image 1 at x 11, y 0, type 11, with 2 in the raw-height field, so after its
                // drift the drop falls 3 pixels per frame.
                lifeDropId = spawnSprite(1,
                    11, 0, 0, 11, 0, 2,
                    lifeDropWidth, lifeDropHeight, 0, 0);
                activateSprite(lifeDropId);
                // At most once per level; startLevel clears the flag.
                lifeDropShown = true;
            }

            // -- Double-fire drop (every 300 ticks) ------------------------
            if (gameTick % 300 == 0 && gameTick != 0 && doubleFireDropId == -1) {
                // Random x across the play width, spawned only when no double-fire drop is already
                // out.
                doubleFireDropId = spawnSprite(2, randomRange(0, screenWidth),
                    0, 0, 12, 0, 2,
                    doubleFireDropWidth, doubleFireDropHeight, 0, 0);
                activateSprite(doubleFireDropId);
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            if (levelComplete) {
                // Levels 1 to 5 end with the fly-out; finishing level 6 starts the ending instead.
                if (levelNumber < 6) {
                    // Level complete text and fly the dragon off screen
                    g.setColor(255, 255, 255);
                    g.setFont(font);
                    String msg       = "LEVEL COMPLETED";
                    // Reset so that the next intro frame opens from zero.
                    textRevealCount  = 0;
                    g.drawString(msg, (canvasWidth - font.stringWidth(msg)) / 2, canvasHeight / 2,
                        Graphics.TOP | Graphics.LEFT);

                    // The dragon climbs by moveSpeed (20 pixels) per frame until it is above -50.
                    // From y 180 that takes 12 frames.
                    if (dragonY > -50) {
                        dragonY -= moveSpeed;
                    } else {
                        // Dragon is off-screen - advance to next level
                        levelComplete        = false;
                        // After startLevel the player is reset the same way resetGame does it.
                        startLevel();
                        showingIntro         = true;
                        dragonFrameDir     = 0;
                        moveDir   = 0;
                        nextShotIndex   = 0;
                        wantFire       = false;
                        dragonX          = canvasWidth / 2 - dragonWidth / 2;
                        dragonY             = canvasHeight - dragonHeight;
                        playState            = 1;
                        // With introStep 0, the next drawGame wraps the new level's hint.
                        introStep      = 0;
                    }

                    bossImages       = null;
                    System.gc();
                } else {
                    // After the sixth level the game ends
                    bossImages = null;
                    System.gc();

                    if (creditsImages == null) {
                        creditsImages = new Image[2];
                        creditsImages[0] = Image.createImage(resPath + "/d1.png");
                        creditsImages[1] = Image.createImage(resPath + "/d2.png");
                    }

                    // The ending text is wrapped 6 pixels narrower than the screen.
                    wrapText(helpLines, GameText.endingText, screenWidth - 6);

                    textRevealCount         = 0;
                    textIndex = 0;
                    endingTextVisible     = true;
                    // From the next frame, the ending branch at the top of drawGame takes over.
                    endingScreen     = true;
                }
            }

            // During game over the tips, HUD and warnings are skipped.
            if (gameOverPending && !endingScreen) {
                return;
            }

            // -- Pickup tips, shown the first time each pickup is collected --
            if (!showingIntro) {
                // Each tip shows once per game. If two pickups register in the same frame, the
                // later assignment below decides the text.
                if (firstDoubleFireTip && gotDoubleFire) {
                    tipStartFrame      = gameTick;
                    firstDoubleFireTip             = false;
                    sideText           = GameText.doubleFireText;
                }
                if (firstLifeTip && gotExtraLife) {
                    tipStartFrame      = gameTick;
                    firstLifeTip             = false;
                    sideText           = GameText.extraLifeText;
                }
                if (firstPowerTip && gotPowerUp) {
                    tipStartFrame      = gameTick;
                    firstPowerTip            = false;
                    sideText           = GameText.increasedPowerText;
                }

                // Show the tip for 20 ticks
                if (sideText != null && sideText != "") {
                    // After more than 20 ticks the text is cleared, but this frame still draws it.
                    if (gameTick - tipStartFrame > 20) {
                        sideText = "";
                    }
                    g.setColor(0xffffff);
                    g.setFont(font);
                    g.drawString(sideText,
                        (canvasWidth - font.stringWidth(sideText)) / 2,
                        canvasHeight / 4,
                        Graphics.TOP | Graphics.LEFT);
                }
            }

            if (pendingExit) {
            }

            if (!showingIntro) {
                // The HUD is drawn only once the intro is over.
                drawHud(g);
            }

            // -- Warning box ------------------------------------------------
            // Map codes 45..49 show the matching warning text.
            if (mapCode >= 40 && mapCode < 50) {
                // The counter cycles 0..16 while a warning code is current.
                if (flashCounter >= 16) {
                    flashCounter = 0;
                } else {
                    flashCounter++;
                }

                // Codes 40..44 only run the counter; no box is drawn for them.
                if (mapCode < 45) return;
                g.setColor(0xffff40);
                // Codes 45..49 select warningHints[0..4], drawn with drawTextBox's growing
                // animation and its 100 ms sleep.
                drawTextBox(g, true, GameText.warningHints[mapCode - 45]);
            }
            return;
        } catch (Exception ex) {}
    }

    /**
     * Update one frame of game logic: player movement and firing,
     * scrolling, enemies, collisions and the level-end check.
     */
    public void updateGame() {
        // Input effects are skipped during the fly-out; the world simulation below also stops
        // during the intro.
        if (!levelComplete) {
            try {
                // Move the dragon while a direction key is held.
                //   moveDir = 1 up, 2 down, 3 right, 4 left
                if (moveDir > 0 && moveTicks < 5) {
                    // Each limit is checked before the step is taken.
                    switch (moveDir) {
                        case 1:  // Move up
                            if (dragonY > 0) dragonY -= moveSpeed / 2;
                            break;
                        case 2:  // Move down
                            if (dragonY < canvasHeight - dragonHeight) dragonY += moveSpeed / 2;
                            break;
                        case 3:  // Move right
                            if (dragonX < canvasWidth - dragonWidth) dragonX += moveSpeed / 2;
                            break;
                        case 4:  // Move left
                            if (dragonX > 0) dragonX -= moveSpeed / 2;
                            break;
                        default:
                            break;
                    }
                } else if (moveTicks >= 5) {
                    // Resets the movement tick counter once it reaches 5.
                    moveTicks = 0;
                }

                // Wing animation: swing dragonFrame between 0 and 2 every other tick
                if (animTick < 1) {
                    // animTick alternates between 0 and 1, so the frame changes on every other
                    // tick.
                    animTick++;
                } else {
                    animTick = 0;
                    // Trace: the frames run 1, 2, 1, 0, 1, 2, and so on, bouncing between the ends
                    // with 1 between each.
                    if (dragonFrameRising) {
                        dragonFrame++;
                        if (dragonFrame > 2) {
                            dragonFrame     = 1;
                            dragonFrameRising = false;
                        }
                    } else {
                        dragonFrame--;
                        if (dragonFrame < 0) {
                            dragonFrame     = 1;
                            dragonFrameRising = true;
                        }
                    }
                }

                // Fire when requested, not charging, no super shot out and not blinking.
                // Normally every other tick; every tick while double fire is active.
                if (wantFire && !charging && superShotId == -1 && playState != 2
                        && (gameTick % 2 == 0 || doubleFireFlag)) {
                    playSound(2);   // play shoot sound

                    // Wraps early, so even a seven-shot volley started at the last allowed index
                    // stays inside the pool.
                    if (nextShotIndex >= shotSlots - 10) {
                        nextShotIndex = 0;
                    }

                    // (0, -256) means straight up; every volley vector below has the same length,
                    // 256, so only the angle differs.
                    if (weaponLevel == 0) {
                        // Single straight shot
                        playerShots[nextShotIndex].launch(
                            dragonX + dragonWidth / 2, dragonY, 0, -256, 0);
                        nextShotIndex++;
                    }
                    if (weaponLevel == 1) {
                        // Twin shots
                        playerShots[nextShotIndex].launch(
                            dragonX + dragonWidth / 2 - 4, dragonY - 5, 0, -256, 0);
                        nextShotIndex++;
                        playerShots[nextShotIndex].launch(
                            dragonX + dragonWidth / 2 + 4, dragonY - 5, 0, -256, 0);
                        nextShotIndex++;

                    } else if (weaponLevel == 2) {
                        // Single power shot
                        playerShots[nextShotIndex].launch(
                            dragonX + dragonWidth / 2, dragonY, 0, -256, 1);
                        nextShotIndex++;

                    } else if (weaponLevel == 3) {
                        // Twin power shots
                        playerShots[nextShotIndex].launch(
                            dragonX + dragonWidth / 2 - 6, dragonY - 5, 0, -256, 1);
                        nextShotIndex++;
                        playerShots[nextShotIndex].launch(
                            dragonX + dragonWidth / 2 + 6, dragonY - 5, 0, -256, 1);
                        nextShotIndex++;

                    } else if (weaponLevel == 4) {
                        // Triple power shot
                        playerShots[nextShotIndex].launch(
                            dragonX + dragonWidth / 2, dragonY, 0, -256, 1);
                        nextShotIndex++;
                        playerShots[nextShotIndex].launch(
                            dragonX, dragonY - 5, 0, -256, 1);
                        nextShotIndex++;
                        playerShots[nextShotIndex].launch(
                            dragonX + dragonWidth, dragonY - 5, 0, -256, 1);
                        nextShotIndex++;

                    } else if (weaponLevel == 5 || weaponLevel == 8) {
                        // Five-way spread shot: one centre bullet + two pairs of diagonal bullets
                        playerShots[nextShotIndex].launch(
                            dragonX + dragonWidth / 2, dragonY, 0, -256, 0);
                        nextShotIndex++;
                        // (128, -221) is 30° and (181, -181) is 45° either side of vertical; the
                        // extra pair (247, -66) used at level 8 is about 75°.
                        playerShots[nextShotIndex].launch(
                            dragonX + dragonWidth, dragonY - 5, 128, -221, 0);
                        nextShotIndex++;
                        playerShots[nextShotIndex].launch(
                            dragonX, dragonY - 5, -128, -221, 0);
                        nextShotIndex++;
                        playerShots[nextShotIndex].launch(
                            dragonX + dragonWidth, dragonY - 5, 181, -181, 0);
                        nextShotIndex++;
                        playerShots[nextShotIndex].launch(
                            dragonX, dragonY - 5, -181, -181, 0);
                        nextShotIndex++;

                        if (weaponLevel == 8) {
                            // Two more wide-angle shots
                            playerShots[nextShotIndex].launch(
                                dragonX + dragonWidth, dragonY - 5, 247, -66, 5);
                            nextShotIndex++;
                            playerShots[nextShotIndex].launch(
                                dragonX, dragonY - 5, -247, -66, 5);
                            nextShotIndex++;
                        }
                    }

                    // Clearing the request means the next shot needs a new request from run().
                    wantFire = false;   // consume the fire flag for this tick
                }

                // Respawn after being hit while lives remain
                if (playState == 0 && lives > 0) {
                    // A life lost with lives remaining restarts the dragon at the bottom centre in
                    // the blinking state.
                    dragonFrameDir   = 0;
                    moveDir   = 0;
                    nextShotIndex   = 0;
                    wantFire    = false;

                    dragonX  = canvasWidth / 2 - dragonWidth / 2;
                    dragonY     = canvasHeight - dragonHeight;

                    // Firing and pickup collection both wait until playState returns to 1.
                    playState    = 2;   // blink state
                    charging = false;
                    chargeLevel   = 0;

                    // Discard any charged super-shot in progress
                    if (superShotId != -1) {
                        // The charge shot in flight is freed so that superShotId can be set again.
                        releaseSprite(superShotId);
                        superShotId = -1;
                    }
                }
            } catch (Exception ex) {}
        }

        // -- World simulation (enemies, scrolling, shots) ----------------
        if (!showingIntro && !levelComplete) {
            // difficulty (2) is the scroll step in pixels per tick.
            scrollMapSync(difficulty);   // advance the map scroll position
            // Counts only simulated ticks, so the intro and the fly-out do not advance drop
            // timers.
            gameTick++;

            // Spawn whatever the event layer holds for the row about to appear
            spawnRowFromMap();

            // Enemies are updated before collision checks, so hits are tested at their new
            // positions.
            for (int i = 0; i < enemies.size(); i++) {
                ((EnemySprite) enemies.elementAt(i)).update();
            }

            for (int i = 0; i < enemyShots.size(); i++) {
                ((Explosion) enemyShots.elementAt(i)).update();

                // Spent enemy shots are removed with the index stepped back, so the next one is
                // not skipped.
                if (((Explosion) enemyShots.elementAt(i)).active == 0) {
                    enemyShots.removeElementAt(i);
                    i--;
                }
            }

            // Hits are checked both before and after the move, so a shot is tested where it starts
            // and where it ends the tick.
            handleShotHits(playerShots, shotSlots);

            for (int i = 0; i < shotSlots; i++) {
                if (playerShots[i].active != 0) {
                    // Only active slots move.
                    playerShots[i].move();
                }
            }

            handleShotHits(playerShots, shotSlots);

            // -- Charged super-shot: accumulate charge; at 100 it fires ----
            if (deviceType != 2 && charging) {
                // The charge rises by 2 per tick; at 100 the shot fires by itself.
                if (chargeLevel < 100) {
                    chargeLevel += 2;
                } else {
                    charging = false;
                    // Auto-release at full charge: image 4, type 100, size and counter both set to
                    // 100.
                    superShotId  = spawnSprite(4,
                        dragonX - spriteImages[4].getWidth()  / 2 + dragonWidth  / 2,
                        dragonY - spriteImages[4].getHeight(),
                        0, 100,
                        spriteImages[4].getWidth(),  spriteImages[4].getHeight(),
                        spriteImages[4].getWidth(),  spriteImages[4].getHeight(),
                        chargeLevel, chargeLevel);
                    activateSprite(superShotId);
                    chargeLevel = 0;
                }
            }
        }

        // -- Level end check ----------------------------------------------
        // Once the level end event was reached, all enemies are dead and no
        // boss is queued, the level is complete.
        if (levelEndPending
                && enemies.size() == 0
                && lives > 0
                && pendingSpawn == 0) {
            // playSound(3) stops every other sound before the level-end tune.
            playSound(3);

            bossImages             = null;
            bossSpawned              = false;
            // drawGame starts the fly-out on its next frame.
            levelComplete               = true;
            levelEndPending            = false;
            wavesEnabled               = true;
            scrollLocked              = false;
            // gameTick is zeroed so that the drop timers restart for the next level.
            gameTick           = 0;
            clearPlayerShots();
            enemies.removeAllElements();
            killCount      = 0;
            enemyShots.removeAllElements();
            System.gc();
        }
    }

    /**
     * Spawn waves, bosses and ground enemies from the event layer row
     * three tiles above the view.
     */
    private void spawnRowFromMap() {
        try {
            // The event row is three rows above the top visible map row, so spawns start
            // off-screen. With 16-pixel tiles, the y passed below is 48 to 63 pixels above the
            // top.
            int eventRow = mapScrollY / tileHeight - 3;
            // Near the top of the map no event row is left to read.
            if (eventRow < 0) return;
            // The layers are not read while loadStage is replacing them.
            if (!mapReady) return;

            // Column 0 holds the code that applies to the whole row.
            mapCode = mapEventLayer[eventRow * mapWidth];

            // Any code outside the warning range restarts the flash cycle.
            if (mapCode < 40 || mapCode > 49) {
                flashCounter = 0;
            }

            // Codes 10..36 become waves 0..26 and are zeroed, so each fires once; codes 37..39
            // queue boss codes 27..29.
            if (mapCode >= 10 && mapCode < 40) {
                if (mapCode < 37) {
                    spawnWave(mapCode - 10);
                    mapEventLayer[eventRow * mapWidth] = 0;
                } else {
                    pendingSpawn = mapCode - 10;
                    mapEventLayer[eventRow * mapWidth] = 0;
                }
            }

            // A queued boss waits until the enemy list is empty.
            if (pendingSpawn > 0 && enemies.size() <= 0) {
                spawnBoss(pendingSpawn);
                wavesEnabled = false;
                pendingSpawn = 0;
            }

            // Code 60 arms the level end; updateGame completes the level once enemies are gone and
            // no boss is queued.
            if (mapCode == 60) {
                levelEndPending = true;
                mapEventLayer[eventRow * mapWidth] = 0;
            }

            // Only columns 1 to tileCols - 2 are scanned; the edge columns are skipped.
            for (int col = 1; col < tileCols - 1; col++) {
                byte cellCode = mapEventLayer[eventRow * mapWidth + col];

                // Codes 50..59 become EnemySprites built with octopusImages at the cell's column.
                // Code 51 passes 3 as the fifth constructor argument; every other code passes 2.
                if (cellCode >= 50 && cellCode < 60) {
                    if (cellCode != 50 && cellCode != 51) {
                        enemies.addElement(
                            new EnemySprite(this, null, octopusImages,
                                col * tileWidth, eventRow * tileHeight - mapScrollY,
                                1, 2, cellCode, 0));
                        mapEventLayer[eventRow * mapWidth + col] = 0;
                    } else {
                        enemies.addElement(
                            new EnemySprite(this, null, octopusImages,
                                col * tileWidth, eventRow * tileHeight - mapScrollY,
                                1, cellCode - 48, cellCode, 0));
                        mapEventLayer[eventRow * mapWidth + col] = 0;
                    }
                }
            }
            return;
        } catch (Exception ex) {}
    }

    /**
     * Spawn a wave of enemies for the given wave type.
     */
    private void spawnWave(int waveType) {
        // Wave numbers come from map codes minus 10. In the speed expressions, (deviceType == 1) ?
        // 3 : 2 + levelTier parses as 3 on type 1 and 2 + levelTier otherwise, so only other
        // devices speed up with the tier.
        switch (waveType) {

            // Wave 0 - two diagonal sets of 3 beetles
            case 0: {
                // The left trio starts at (-40,-20), (-20,0) and (0,20); the right trio mirrors it
                // from screenWidth + 40 inward.
                int enemiesPerWave  = 6;
                int enemySpeed  = (deviceType == 1) ? 3 : 2 + levelTier;

                int spawnX = -40;
                byte spawnY   = -20;
                for (int i = 0; i < 3; i++) {
                    EnemySprite e = new EnemySprite(this, null, beetleImages,
                        spawnX, spawnY, enemySpeed, 4, waveType, i);
                    enemies.addElement(e);
                    spawnY += 20;
                    spawnX += 20;
                }
                int spawnX2 = screenWidth + 40;
                byte spawnY2 = -20;
                for (int i = 3; i < enemiesPerWave; i++) {
                    EnemySprite e = new EnemySprite(this, null, beetleImages,
                        spawnX2, spawnY2, enemySpeed, 0, waveType, i);
                    enemies.addElement(e);
                    spawnY2 += 20;
                    spawnX2 -= 20;
                }
                break;
            }

            // Wave 1 - diagonal line of bats
            case 1: {
                int enemiesPerWave;
                if (deviceType == 1) {
                    enemiesPerWave = 4;
                } else {
                    enemiesPerWave = 3;
                }
                int enemySpeed  = (deviceType == 1) ? 4 : 3 + levelTier;

                // Starts at (20,-40), then (60,-80), (100,-120) and, on type 1, (140,-160).
                int spawnX = 20;
                int spawnY  = -40;
                for (int i = 0; i < enemiesPerWave; i++) {
                    EnemySprite e = new EnemySprite(this, null, batImages,
                        spawnX, spawnY, enemySpeed, 1, waveType, i);
                    enemies.addElement(e);
                    spawnX += 40;
                    spawnY -= 40;
                }
                break;
            }

            // Wave 2 - diagonal line of wasps
            case 2: {
                int enemiesPerWave;
                if (deviceType == 1) {
                    enemiesPerWave = 4;
                } else {
                    enemiesPerWave = 3;
                }
                int enemySpeed  = (deviceType == 1) ? 4 : 3 + levelTier;

                int spawnX = 20;
                // Starts at (20,-160), then steps down-right by 40: (60,-120), (100,-80), and
                // (140,-40) on type 1.
                int spawnY  = -160;
                for (int i = 0; i < enemiesPerWave; i++) {
                    EnemySprite e = new EnemySprite(this, null, waspImages,
                        spawnX, spawnY, enemySpeed, 1, waveType, i);
                    enemies.addElement(e);
                    spawnX += 40;
                    spawnY += 40;
                }
                break;
            }

            // Wave 3 - two columns of serpents
            case 3: {
                int enemiesPerWave;
                if (deviceType == 1) {
                    enemiesPerWave = 8;
                } else {
                    enemiesPerWave = 4;
                }
                int enemySpeed  = (deviceType == 1) ? 5 : 3 + levelTier;

                // Left column at x -20, y 5, 45, ...; right column at x canvasWidth + 10, y 20,
                // 60, ...
                int spawnX = -20;
                int spawnY   = 5;
                int shotType        = 0;
                for (int i = 0; i < enemiesPerWave / 2; i++) {
                    EnemySprite e = new EnemySprite(this, null, serpentImages,
                        spawnX, spawnY, enemySpeed, shotType, waveType, i);
                    enemies.addElement(e);
                    spawnY += 40;
                }
                int spawnX2 = canvasWidth + 10;
                int spawnY2   = 20;
                for (int i = enemiesPerWave / 2; i < enemiesPerWave; i++) {
                    EnemySprite e = new EnemySprite(this, null, serpentImages,
                        spawnX2, spawnY2, enemySpeed, shotType, waveType, i);
                    enemies.addElement(e);
                    spawnY2 += 40;
                }
                break;
            }

            // Wave 4 - column of 3 beetles on a random side
            case 4: {
                int enemySpeed  = (deviceType == 1) ? 6 : 4 + levelTier;
                int spawnY   = -60;

                // randomRange(0, 10) returns 0..9, so values 0..4 pick the left side: even odds.
                if (randomRange(0, 10) < 5) {
                    // Left side
                    for (int i = 0; i < 3; i++) {
                        int shotType;
                        if (levelNumber > 4) {
                            shotType = 1;
                        } else {
                            shotType = 0;
                        }
                        EnemySprite e = new EnemySprite(this, null, beetleImages,
                            10, spawnY, enemySpeed, shotType, waveType, i);
                        enemies.addElement(e);
                        spawnY += 25;
                    }
                    break;
                }
                // Right side
                int spawnY2 = -60;
                for (int i = 0; i < 3; i++) {
                    int shotType;
                    if (levelNumber > 4) {
                        shotType = 0;
                    } else {
                        shotType = 0;
                    }
                    int spawnX = canvasWidth - 20;
                    EnemySprite e = new EnemySprite(this, null, beetleImages,
                        spawnX, spawnY2, enemySpeed, shotType, waveType, i);
                    enemies.addElement(e);
                    spawnY2 += 25;
                }
                break;
            }

            // Wave 5 - row of 4 serpents
            case 5: {
                int enemiesPerWave  = 4;
                int enemySpeed  = (deviceType == 1) ? 4 : 3 + levelTier;

                // Row at y -40, x 20, 60, 100, 140.
                int spawnX = 20;
                int spawnY   = -40;
                for (int i = 0; i < enemiesPerWave; i++) {
                    int shotType;
                    if (levelNumber > 4) {
                        shotType = 1;
                    } else {
                        shotType = 0;
                    }
                    EnemySprite e = new EnemySprite(this, null, serpentImages,
                        spawnX, spawnY, enemySpeed, shotType, waveType, i);
                    enemies.addElement(e);
                    spawnX += 40;
                }
                break;
            }

            // Wave 6 - column of 4 saurous in the centre
            case 6: {
                int enemiesPerWave  = 4;
                int enemySpeed  = (deviceType == 1) ? 3 : 2 + levelTier;

                // Column at the horizontal centre, y -20, -50, -80, -110.
                int spawnX = canvasWidth / 2;
                int spawnY   = -20;
                for (int i = 0; i < enemiesPerWave; i++) {
                    int shotType;
                    if (levelNumber > 4) {
                        shotType = 1;
                    } else {
                        shotType = 0;
                    }
                    EnemySprite e = new EnemySprite(this, null, saurousImages,
                        spawnX, spawnY, enemySpeed, shotType, waveType, i);
                    enemies.addElement(e);
                    spawnY -= 30;   // stagger further up the screen
                }
                break;
            }

            // Wave 7 - row of 4 bats
            case 7: {
                int enemiesPerWave  = 4;
                int enemySpeed  = (deviceType == 1) ? 3 : 2 + levelTier;

                // Row at y -40, x 20, 60, 100, 140.
                int spawnX = 20;
                int spawnY   = -40;
                for (int i = 0; i < enemiesPerWave; i++) {
                    EnemySprite e = new EnemySprite(this, null, batImages,
                        spawnX, spawnY, enemySpeed, 0, waveType, i);
                    enemies.addElement(e);
                    spawnX += 40;
                }
                break;
            }

            // Wave 8 - enemies placed along a parabola
            case 8: {
                // On a 176x208 canvas, x -40 gives y = 104 - 128² / 20 = -715, and x 20 gives y =
                // 104 - 68² / 20 = -127.
                int enemiesPerWave  = 8;
                int enemySpeed  = (deviceType == 1) ? 7 : 5 + levelTier;

                int spawnX = -40;
                int spawnY   = -20;
                int shotType;

                if (levelNumber > 3) {
                    shotType = 4;
                } else {
                    shotType = 4;
                }

                for (int i = 0; i < 4; i++) {
                    spawnY = canvasHeight / 2
                        - (spawnX - canvasWidth / 2) * (spawnX - canvasWidth / 2) / 20;

                    // Species by level: beetles below level 2, wasps on levels 2 and 3, and
                    // saurous above level 4.
                    if (levelNumber < 2) {
                        EnemySprite e = new EnemySprite(this, null, beetleImages,
                            spawnX, spawnY, enemySpeed, shotType, waveType, i);
                        enemies.addElement(e);
                    } else if (levelNumber >= 2 && levelNumber < 4) {
                        EnemySprite e = new EnemySprite(this, null, waspImages,
                            spawnX, spawnY, enemySpeed, shotType, waveType, i);
                        enemies.addElement(e);
                    } else if (levelNumber > 4) {
                        EnemySprite e = new EnemySprite(this, null, saurousImages,
                            spawnX, spawnY, enemySpeed, shotType, waveType, i);
                        enemies.addElement(e);
                    }
                    spawnX += 20;
                }

                // The second group does not recompute spawnX or spawnY, so all four start at x 40
                // and at the last y from the first loop (-127 in the example above).
                for (int i = 4; i < enemiesPerWave; i++) {
                    if (levelNumber < 2) {
                        EnemySprite e = new EnemySprite(this, null, beetleImages,
                            spawnX, spawnY, enemySpeed, shotType, waveType, i);
                        enemies.addElement(e);
                    } else if (levelNumber >= 2 && levelNumber < 4) {
                        EnemySprite e = new EnemySprite(this, null, waspImages,
                            spawnX, spawnY, enemySpeed, shotType, waveType, i);
                        enemies.addElement(e);
                    } else if (levelNumber > 4) {
                        EnemySprite e = new EnemySprite(this, null, saurousImages,
                            spawnX, spawnY, enemySpeed, shotType, waveType, i);
                        enemies.addElement(e);
                    }
                }
                break;
            }

            // Wave 9 - diagonal line of wasps from a random X on the right half
            case 9: {
                int enemiesPerWave  = 4;
                int enemySpeed  = (deviceType == 1) ? 3 : 2 + levelTier;

                // The x is non-negative modulo the width, minus 40, then raised to at least half
                // the width. On a 176-pixel canvas that lands in 88..135.
                int spawnX = (random.nextInt() >>> 1) % canvasWidth - 40;
                if (spawnX < canvasWidth / 2) {
                    spawnX = canvasWidth / 2;
                }
                int spawnY = -20;
                for (int i = 0; i < enemiesPerWave; i++) {
                    EnemySprite e = new EnemySprite(this, null, waspImages,
                        spawnX, spawnY, enemySpeed, 0, waveType, i);
                    enemies.addElement(e);
                    // Each member starts 30 pixels further up and to the left.
                    spawnY -= 30;
                    spawnX -= 30;
                }
                break;
            }

            // Wave 10 - V-shaped formation of serpents
            case 10: {
                int enemiesPerWave  = 5;
                int enemySpeed  = (deviceType == 1) ? 3 : 2 + levelTier;

                // Positions run (20,0), (50,-30), (80,-60), (110,-30), (140,0), peaking with the
                // middle member.
                int spawnX = 20;
                int spawnY   = 0;
                for (int i = 0; i < enemiesPerWave; i++) {
                    EnemySprite e = new EnemySprite(this, null, serpentImages,
                        spawnX, spawnY, enemySpeed, 0, waveType, i);
                    enemies.addElement(e);
                    if (i < 2) {
                        spawnY -= 30;    // V-shape: first 2 go higher
                    } else {
                        spawnY += 30;
                    }
                    spawnX += 30;
                }
                break;
            }

            // Wave 11 - zigzag column of bats
            case 11: {
                int enemiesPerWave  = 5;
                int enemySpeed  = (deviceType == 1) ? 3 : 2 + levelTier;

                // Positions run (20,0), (40,-15), (20,-30), (40,-45), (20,-60), zigzagging between
                // x 20 and 40.
                int spawnX = 20;
                int spawnY   = 0;
                for (int i = 0; i < enemiesPerWave; i++) {
                    EnemySprite e = new EnemySprite(this, null, batImages,
                        spawnX, spawnY, enemySpeed, 0, waveType, i);
                    enemies.addElement(e);
                    spawnY -= 15;   // each enemy spawns 15 px higher
                    if (i != 0 && i != 2 && i != 4) {
                        spawnX -= 20;
                    } else {
                        spawnX += 20;
                    }
                }
                break;
            }

            // Wave 12 - single centred saurous
            case 12: {
                int enemiesPerWave  = 1;
                int enemySpeed  = 3 + levelTier;

                int spawnX = canvasWidth / 2 - 20;  // centred on screen
                int spawnY   = -52;
                for (int i = 0; i < enemiesPerWave; i++) {
                    EnemySprite e = new EnemySprite(this, null, saurousImages,
                        spawnX, spawnY, enemySpeed, 0, waveType, waveType);
                    enemies.addElement(e);
                    spawnY -= 15;
                    if (i != 0 && i != 2 && i != 4) {
                        spawnX -= 20;
                    } else {
                        spawnX += 20;
                    }
                }
                break;
            }

            // Wave 13 - swarmSize beetles alternating between the left and right edge
            case 13: {
                // x alternates between 3 and the right edge minus a beetle's width, and y rises by
                // a quarter of a beetle's height per member.
                int spawnX = 3;
                int spawnY   = 0;
                for (int i = 0; i < swarmSize; i++) {
                    EnemySprite e = new EnemySprite(this, null, beetleImages,
                        spawnX, spawnY, 5, 1, 13, 0);
                    enemies.addElement(e);

                    if (spawnX == 3) {
                        spawnX = screenWidth - beetleImages[0].getWidth();
                    } else {
                        spawnX = 3;
                    }
                    spawnY -= beetleImages[0].getHeight() / 4;  // stagger Y
                }
                break;
            }

            // Wave 14 - swarmSize wasps stepping across the screen
            case 14: {
                int spawnX = 3;
                int spawnY   = 0;
                for (int i = 0; i < swarmSize; i++) {
                    EnemySprite e = new EnemySprite(this, null, waspImages,
                        spawnX, spawnY, 3, 1, 13, 0);
                    enemies.addElement(e);
                    // On a 176-pixel screen x steps 3, 47, 91, 135, then wraps to 3, while y rises
                    // 9 pixels per member.
                    spawnX = (spawnX + screenWidth / 4) % screenWidth;
                    spawnY -= beetleSpriteRects[0][0][3] / 2;
                }
                break;
            }

            // Wave 15 - swarmSize serpents; those on the right half move the other way
            case 15: {
                int spawnX = 5;
                int spawnY   = 0;
                for (int i = 0; i < swarmSize; i++) {
                    EnemySprite e = new EnemySprite(this, null, serpentImages,
                        spawnX, spawnY, 3, 1, 13, 0);
                    enemies.addElement(e);
                    // On a 176-pixel screen x steps 5, 63, 121, 3, 61, 119, 1 (58 at a time,
                    // modulo 176).
                    spawnX = (spawnX + screenWidth / 3) % screenWidth;
                    // spawnX has already advanced when this test runs, so the enemy just created
                    // is reversed when the next start position lies right of centre.
                    if (spawnX > screenWidth / 2) {
                        e.dx *= -1;
                    }
                    spawnY -= waspSpriteRects[0][0][3] / 2;
                }
                break;
            }

            // Waves 20-26 - bats placed on an ellipse above the screen
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26: {
                // Orbit waves use 3 + levelTier on every device.
                int enemySpeed  = 3 + levelTier;

                int radiusX = screenWidth / 4;
                int radiusY = screenHeight / 4;
                int tightArc = 0;
                // randomRange(0, 100) > 50 is true for 49 of the 100 values.
                if (randomRange(0, 100) > 50) {
                    tightArc = 1;
                }

                for (int i = 0; i < swarmSize; i++) {
                    int angle;
                    if (tightArc != 0) {
                        // Tight arcs place members 8 steps apart, so 15 of them span angles
                        // 0..112, under half a turn. The spread form divides the full 256 steps
                        // evenly: 0, 17, 34, ... for 15 members.
                        angle = i * 8;
                    } else {
                        angle = i * 256 / swarmSize;
                    }

                    // On 176x208, angle 0 gives x = 88 - 44 * 255 / 256 = 45 and y = -104 + 0 + 25
                    // = -79. Angle 64 gives x = 88 and y = -104 + 51 + 25 = -28.
                    int orbitX = screenWidth / 2
                        - radiusX * cosine(angle) / 256;
                    int orbitY = -screenHeight / 2
                        + radiusY * sine(angle) / 256 + 25;

                    int shotType;
                    // Shot type 1 before level 4, 5 from level 4 on.
                    if (levelNumber < 4) {
                        shotType = 1;
                    } else {
                        shotType = 5;
                    }

                    EnemySprite e = new EnemySprite(this, null, batImages,
                        orbitX, orbitY, enemySpeed, shotType, waveType, 0);

                    // From level 3 on these bats have grounded set.
                    if (levelNumber > 2) {
                        e.grounded = true;
                    }

                    // Each member keeps its angle and base point; the shared orbit centre is
                    // stored after the loop.
                    e.angle     = angle;
                    e.baseX     = orbitX;
                    e.baseY     = orbitY;

                    if (waveType == 16) {
                        e.speedBonus = randomRange(0, 8);
                    }
                    enemies.addElement(e);
                }
                // The orbit centre is half a screen above the top, centred horizontally.
                orbitCenterX  = screenWidth / 2;
                orbitCenterY  = -screenHeight / 2;
                break;
            }

            default:
                break;
        }
    }

    /**
     * Frees the regular enemy images first, then loads only the boss frames into bossImages. Each
     * case adds one to three EnemySprites using those frames, starting half a screen above the
     * top.
     */
    private void spawnBoss(int bossCode) {
        unloadSprites();

        switch (bossCode) {

            case 27: {
                try {
                    // Hydra
                    bossImages = new Image[3];
                    bossImages[0] = Image.createImage(resPath + "/hydra1.png");
                    bossImages[1] = Image.createImage(resPath + "/hydra2.png");
                    bossImages[2] = Image.createImage(resPath + "/hydra3.png");
                } catch (Exception ex) {}

                // Centre the hydra horizontally
                bossX = (screenWidth - bossImages[0].getWidth()) / 2;
                // The hydra is centred horizontally, half a screen above the top.
                bossY = -screenHeight / 2;
                bossPhase  =  3;

                // Type 1 gets two hydras: one at x 0 with kind 30 and one at a third of the width
                // with kind 27. The other devices get one centred hydra with kind 30.
                if (deviceType == 1) {
                    // Two hydras on the hi-res device
                    EnemySprite e1 = new EnemySprite(this, null, bossImages,
                        0, -screenHeight / 2, 2, 0, 30, 0);
                    enemies.addElement(e1);

                    EnemySprite e2 = new EnemySprite(this, null, bossImages,
                        screenWidth / 3, -screenHeight / 2, 2, 0, bossCode, 0);
                    enemies.addElement(e2);
                    break;
                }
                EnemySprite e = new EnemySprite(this, null, bossImages,
                    (screenWidth - bossImages[0].getWidth()) / 2,
                    -screenHeight / 2, 2, 0, 30, 0);
                enemies.addElement(e);
                break;
            }

            case 28: {
                try {
                    // Large octopus
                    if (deviceType == 2) {
                        // Small screen uses a single frame
                        bossImages = new Image[1];
                        // Device type 2 loads a single frame; the others load two.
                        bossImages[0] = Image.createImage(resPath + "/bigoctopus1.png");
                    } else {
                        bossImages = new Image[2];
                        bossImages[0] = Image.createImage(resPath + "/bigoctopus1.png");
                        bossImages[1] = Image.createImage(resPath + "/bigoctopus2.png");
                    }
                } catch (Exception ex) {}

                // Centred using the first frame's width.
                EnemySprite e = new EnemySprite(this, null, bossImages,
                    screenWidth / 2 - bossImages[0].getWidth() / 2,
                    -screenHeight / 2, 2, 0, bossCode, 0);
                enemies.addElement(e);
                break;
            }

            case 29: {
                try {
                    // Spider - single centred sprite
                    bossImages = new Image[2];
                    bossImages[0] = Image.createImage(resPath + "/spider1.png");
                    bossImages[1] = Image.createImage(resPath + "/spider2.png");
                } catch (Exception ex) {}

                EnemySprite e = new EnemySprite(this, null, bossImages,
                    screenWidth / 2 - bossImages[0].getWidth() / 2,
                    -screenHeight / 2, 2, 0, bossCode, 0);
                enemies.addElement(e);
                break;
            }

            case 30: {
                // Three spiders across the top of the screen
                bossImages  = null;
                System.gc();
                try {
                    bossImages = new Image[2];
                    bossImages[0] = Image.createImage(resPath + "/spider1.png");
                    bossImages[1] = Image.createImage(resPath + "/spider2.png");
                } catch (Exception ex) {}

                // Three spiders at x 0, two thirds and one third of the width.
                EnemySprite e1 = new EnemySprite(this, null, bossImages,
                    0, -screenHeight / 2, 2, 0, bossCode, 0);
                enemies.addElement(e1);

                EnemySprite e2 = new EnemySprite(this, null, bossImages,
                    2 * screenWidth / 3, -screenHeight / 2, 2, 0, bossCode, 0);
                enemies.addElement(e2);

                EnemySprite e3 = new EnemySprite(this, null, bossImages,
                    screenWidth / 3, -screenHeight / 2, 2, 0, bossCode, 0);
                enemies.addElement(e3);
                break;
            }

            case 31: {
                // Single spider on the right
                try {
                    bossImages = new Image[2];
                    bossImages[0] = Image.createImage(resPath + "/spider1.png");
                    bossImages[1] = Image.createImage(resPath + "/spider2.png");
                } catch (Exception ex) {}

                // One spider at two thirds of the width.
                EnemySprite e = new EnemySprite(this, null, bossImages,
                    2 * screenWidth / 3, -screenHeight / 2, 2, 0, bossCode, 0);
                enemies.addElement(e);
                break;
            }

            case 32: {
                try {
                    // Three large octopus sprites across the screen
                    bossImages = new Image[2];
                    bossImages[0] = Image.createImage(resPath + "/bigoctupos1.png");
                    bossImages[1] = Image.createImage(resPath + "/bigoctupos2.png");
                } catch (Exception ex) {}

                EnemySprite e1 = new EnemySprite(this, null, bossImages,
                    0, -screenHeight / 2, 2, 0, bossCode, 0);
                enemies.addElement(e1);

                EnemySprite e2 = new EnemySprite(this, null, bossImages,
                    2 * screenWidth / 3, -screenHeight / 2, 2, 0, bossCode, 0);
                enemies.addElement(e2);

                EnemySprite e3 = new EnemySprite(this, null, bossImages,
                    screenWidth / 3, -screenHeight / 2, 2, 0, bossCode, 0);
                enemies.addElement(e3);
                break;
            }

            default:
                break;
        }
    }

    // ================================================================
    //  RENDERING HELPERS
    // ================================================================

    /**
     * Draw the HUD: spare lives, energy bar, score, charge bar
     * and double-fire meter.
     */
    private void drawHud(Graphics g) {
        // hudTopY positions the vertical bars
        int hudTopY = 20;
        // hudTopY is 10 on type 4, 30 on type 1 and 20 otherwise.
        if (deviceType == 4) {
            hudTopY = 10;
        } else if (deviceType == 1) {
            hudTopY = 30;
        }

        g.setColor(255, 0, 0);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setClip(0, 0, screenWidth, screenHeight);

        // Draw life icons (remaining lives minus the one currently in play)
        for (int i = 0; i < lives - 1; i++) {
            // Icons sit 9 pixels apart from x 2, just above the bottom of the canvas.
            g.drawImage(lifeImage, 2 + 9 * i, canvasHeight - lifeIconHeight - 2, Graphics.TOP | Graphics.LEFT);
        }

        // Energy bar: segments shift from red to green
        try {
            if (lives > 0) {
                // Segments stack upward 4 pixels apart and shade from red toward green. For
                // example, with energy 10 and hudTopY 30, segment 0 is pure red at y 66 and
                // segment 9 is (25, 229, 0) at y 30.
                for (int i = 0; i < energy; i++) {
                    g.setColor(
                        255 * (10 - i) / 10,
                        255 * i        / 10,
                        0);
                    g.fillRect(6, hudTopY + 36 - 4 * i, 6, 3);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Draw score
        if (deviceType != 4) {
            // Devices other than type 4 draw the score as text in yellow at the top left.
            g.setColor(0xffff40);
            g.drawString(String.valueOf(score), 5, 5, Graphics.TOP | Graphics.LEFT);
        } else {
            // Device type 4 draws the score with the bitmap font at the top-left corner.
            drawNumber(g, String.valueOf(score),
                0, 0, 0, false);
        }

        // Charge bar
        if (charging || superShotId != -1) {
            // The charge bar is up to 12 pixels wide (chargeLevel 100 * 12 / 100) and uses
            // whatever colour was last set.
            g.fillRect(screenWidth - 15, screenHeight - 6, chargeLevel * 12 / 100, 4);
        }

        // Double-fire meter when active
        if (doubleFireFlag && doubleFireTimer > 0) {
            // A fresh pickup's 80 gives 10 bars, drawn in a right-hand column at the same heights
            // as the energy bar.
            int bars = doubleFireTimer / 8;
            for (int i = 0; i < bars; i++) {
                // Bar colours run from red toward pale pink as i grows.
                g.setColor(255, 255 * i / 10, 255 * i / 10);
                g.fillRect(screenWidth - 12, hudTopY + 36 - 4 * i, 6, 3);
            }
            return;
        }
    }

    // ================================================================
    //  INPUT HANDLER (key codes)
    // ================================================================

    /**
     * Handle key release - clears the move direction flag.
     */
    public void keyReleased(int keyCode) {
        // Keys are ignored on the splash; the splash's own keyPressed branch handles the first
        // press.
        if (gameState == 15) return;   // ignore keys on the splash screen

        if (releaseFlag == 1) {
            releaseFlag = 0;
        }

        // Releasing any key stops movement, even a key that was not steering.
        moveDir =  0;               // stop movement
        dragonFrame      =  1;
    }

    /**
     * Handle key press/repeat
     *
     * - '0' pauses and resumes the game.
     * - '*' toggles auto-fire.
     * - '#' and the left soft key open the pause menu.
     * - Direction keys move the player; fire charges the super shot.
     */
    public void keyPressed(int keyCode) {
        // gameAction comes from the raw code and serves the paging screens; action, further down,
        // comes from the possibly remapped code.
        int customKeyCode = keyCode;
        int gameAction     = getGameAction(keyCode);

        // -- Splash screen: once loaded, any key shows the help text ------
        if (gameState == 15 && introBarMax == loadProgress) {
            // The splash reacts only once loading is complete.
            startedFromSplash = true;
            splashImage = null;
            System.gc();
            // helpLines is reused for the story text shown in state 16.
            wrapText(helpLines, GameText.storyText, screenWidth - 12);
            gameState = 16;
            return;
        }

        // -- Intro text at the start of each level -----------------------
        // Pressing FIRE scrolls one page; after the last page the level starts.
        if (showingIntro) {
            if (gameAction == Canvas.FIRE && textRevealCount > 10) {

                // For example, 30 lines at 12 per page open pages at 0, 12 and 24; FIRE on the
                // page at 24 ends the intro.
                if (scrollLine + rowsPerScreen < helpLines.size()) {
                    scrollLine += rowsPerScreen;
                } else {
                    scrollLine     = 0;
                    textRevealCount      = 0;
                    showingIntro   = false;
                    creditsReady    = false;
                    // The frame images are released; drawGame reloads them when they are next
                    // needed.
                    creditsImages   = null;
                    System.gc();
                    // Enemy images load only now, after startLevel unloaded them. spawnRowFromMap
                    // cannot run earlier, because updateGame does not simulate during the intro.
                    loadSprites();
                }
            }
            return;
        }

        // -- Help text (gameState = 16) ----------------------------------
        if (gameState == 16) {
            // Same paging for the help text; after the last page the main menu is shown and the
            // state becomes 8.
            if (gameAction == Canvas.FIRE && textRevealCount > 10) {
                if (scrollLine + rowsPerScreen < helpLines.size()) {
                    scrollLine += rowsPerScreen;
                    sleepMs(100);
                } else {
                    scrollLine     = 0;
                    textRevealCount      = 0;
                    midlet.display.setCurrent(midlet.mainMenu);
                    gameState    = 8;
                }
            }
            return;
        }

        // -- Ending text -------------------------------------------------
        // FIRE advances the text; after the last page the high-score form follows.
        if (endingScreen) {
            if (gameAction == Canvas.FIRE && textRevealCount > 10) {
                if (scrollLine + rowsPerScreen < helpLines.size()) {
                    scrollLine += rowsPerScreen;
                } else {
                    scrollLine     = 0;
                    textRevealCount      = 0;
                    // drawGame sees the cleared flag and moves on to the high-score form.
                    endingTextVisible  = false;
                }
            }
            return;
        }

        // -- Nokia 3650 number key remapping ----------------------------
        if (isNokia3650) {
            // The key codes in the table are distinct, so at most one entry matches.
            for (int i = 0; i < altKeyCodes.length; i++) {
                if (keyCode == altKeyCodes[i]) {
                    customKeyCode = altKeyTargets[i];
                }
            }
            keyCode = customKeyCode;
        }

        // Left soft key or # opens the pause menu
        if (keyCode == -6 || keyCode == Canvas.KEY_POUND) {
            // The MIDlet's main list is shown and the game is paused behind it.
            midlet.showMainList();
            showPauseMenu();
            return;
        }

        // On the remapping device, the game action comes from the target digit, not the key
        // pressed.
        int action = getGameAction(keyCode);

        // '0' resumes from the pause screen
        if (gameState == 6 && keyCode == Canvas.KEY_NUM0) {
            // Resuming always returns to state 4, whatever savedState holds.
            pausedByKey = false;
            resumeGame();
            return;
        }

        if (gameState == 4) {

            // '0' pauses the game
            if (keyCode == Canvas.KEY_NUM0) {
                pausedByKey = true;
                showPauseMenu();
                return;
            }

            // After game over any key restarts from level 1
            if (pendingExit || gameOverPending) {
                // resetGame already starts level 1. levelNumber is then zeroed again, so the
                // second startLevel also lands on level 1.
                resetGame();
                levelNumber = 0;
                startLevel();
                gameState = 1;
                return;
            }

            // The groups are checked in order: up, down, left, right, fire, then '*'. The first
            // match wins.
            if (playState != 0) {
                if (action == upAction || keyCode == Canvas.KEY_NUM2) {
                    moveDir = 1;    // move up
                } else if (action == downAction || keyCode == Canvas.KEY_NUM8) {
                    moveDir = 2;    // move down
                } else if (keyCode == -1 || keyCode == Canvas.KEY_NUM1 || action == leftAction || keyCode == Canvas.KEY_NUM4) {
                    moveDir = 4;    // move left
                } else if (keyCode == -2 || keyCode == Canvas.KEY_NUM3 || action == rightAction || keyCode == Canvas.KEY_NUM6) {
                    moveDir = 3;    // move right
                } else if (keyCode == -7 || keyCode == Canvas.KEY_NUM5 || action == fireAction) {
                    // FIRE button: starts charging, or releases the charged super-shot.
                    moveDir = 0;

                    // The first FIRE press starts charging, and the second releases the shot at
                    // whatever chargeLevel has reached. For example, released at 40, the shot
                    // grows over four ticks to 32% of its image before it is freed.
                    if (deviceType != 2 && superShotId == -1) {
                        if (!charging) {
                            charging = true;
                        } else {
                            charging    = false;
                            superShotId = spawnSprite(4,
                                dragonX - spriteImages[4].getWidth()  / 2 + dragonWidth / 2,
                                dragonY - spriteImages[4].getHeight(),
                                0, 100,
                                spriteImages[4].getWidth(),  spriteImages[4].getHeight(),
                                spriteImages[4].getWidth(),  spriteImages[4].getHeight(),
                                chargeLevel, chargeLevel);
                            activateSprite(superShotId);
                            chargeLevel = 0;
                        }
                    }
                    return;
                } else if (keyCode == Canvas.KEY_STAR) {     // '*' - toggle auto-fire
                    // '*' is only reached when the key matched none of the groups above.
                    autoFire = !autoFire;
                }
            }

            if (pendingExit) {
                repaint();
                return;
            }
        }

        if (gameState == 4 && pendingExit) {
            repaint();
        }
    }

    /**
     * Records the current state before switching to the pause state.
     */
    public void showPauseMenu() {
        savedState      = gameState;
        gameState = 6;   // PAUSED
    }

    /**
     * Always returns to play, regardless of savedState.
     */
    public void resumeGame() {
        gameState = 4;               // back to GAME
    }

    /**
     * Handle key repeat - treated the same as initial key press.
     */
    public void keyRepeated(int keyCode) {
        // Held keys repeat through the same path, so each repeat of FIRE toggles charging again.
        keyPressed(keyCode);
    }

    /**
     * Every pool slot is reset, active or not.
     */
    public void clearPlayerShots() {
        for (int i = 0; i < shotSlots; i++) {
            playerShots[i].reset();
        }
    }

    // ================================================================
    //  RESOURCE LOADING
    // ================================================================

    private void unloadSprites() {
        // Drops every regular enemy image array. startLevel and spawnBoss call this, and
        // loadSprites restores the arrays.
        serpentImages = null;
        saurousImages = null;
        octopusImages = null;
        waspImages = null;
        beetleImages = null;
        batImages = null;
        System.gc();
    }

    private void loadSprites() {
        // Loads the enemy frames for play. A failing file ends the block silently, but
        // loadProgress still advances below.
        try {
            batImages = new Image[2];
            batImages[0] = Image.createImage(resPath + "/bat1.png");
            batImages[1] = Image.createImage(resPath + "/bat2.png");

            beetleImages = new Image[4];
            beetleImages[0] = Image.createImage(resPath + "/beetle1.png");
            beetleImages[1] = Image.createImage(resPath + "/beetle2.png");
            beetleImages[2] = Image.createImage(resPath + "/beetle3.png");
            beetleImages[3] = Image.createImage(resPath + "/beetle4.png");

            waspImages = new Image[4];
            waspImages[0] = Image.createImage(resPath + "/wasp1.png");
            waspImages[1] = Image.createImage(resPath + "/wasp2.png");
            waspImages[2] = Image.createImage(resPath + "/wasp3.png");
            waspImages[3] = Image.createImage(resPath + "/wasp4.png");

            octopusImages = new Image[2];
            octopusImages[0] = Image.createImage(resPath + "/octopus1.png");
            octopusImages[1] = Image.createImage(resPath + "/octopus2.png");

            saurousImages = new Image[4];
            saurousImages[0] = Image.createImage(resPath + "/saurous1.png");
            saurousImages[2] = Image.createImage(resPath + "/saurous3.png");

            serpentImages = new Image[2];
            serpentImages[0] = Image.createImage(resPath + "/serpant1.png");
            serpentImages[1] = Image.createImage(resPath + "/serpant2.png");
        } catch (Exception ex) {}
        // One more progress step, followed by a forced repaint.
        loadProgress++;
        refreshScreen();
    }

    private void loadImages() {
        try {
            // Progress moves through 1, 5, 6, 7, 8, 9 and 10 as the groups load, with a repaint
            // after most steps.
            loadProgress = 1;
            refreshScreen();
            spriteImages = new Image[5];

            // Paused overlay image (hi-res device only)
            if (deviceType == 1) {
                pausedImage = Image.createImage(resPath + "/paused.png");
            }
            loadProgress = 5;
            // Explosion keeps the sheet it is given here.
            Explosion.setSheet(Image.createImage(resPath + "/zz.png"));
            loadProgress++;

            lifeImage = Image.createImage(resPath + "/life.png");
            lifeIconHeight = lifeImage.getHeight();
            // Slots 0..3 of spriteImages are filled here; slot 4 is filled per level by
            // startLevel.
            spriteImages[0] = Image.createImage(resPath + "/powers.png");
            loadProgress++;
            refreshScreen();

            spriteImages[1] = Image.createImage(resPath + "/lifes.png");
            spriteImages[2] = Image.createImage(resPath + "/super.png");
            spriteImages[3] = Image.createImage(resPath + "/exp1.png");
            loadProgress++;
            refreshScreen();

            // Player bullet images: [0] = standard bullet, [1] = power bullet
            Image[] bulletImages = new Image[2];
            bulletImages[0] = Image.createImage(resPath + "/f0.png");
            bulletImages[1] = Image.createImage(resPath + "/f6.png");

            refreshScreen();
            // Bullet receives both frames: the standard bullet and the power bullet.
            Bullet.setFrames(bulletImages);
            loadProgress++;

            // Bitmap font for the score on the 3510
            if (deviceType == 4) {
                // Only device type 4 draws the score with the bitmap font.
                bitmapFont = Image.createImage(resPath + "/myfont.png");
            }

            // Frame images used by drawScrollScreen
            creditsImages = new Image[2];
            // Preloaded so the first intro can draw its frame.
            creditsImages[0] = Image.createImage(resPath + "/d1.png");
            creditsImages[1] = Image.createImage(resPath + "/d2.png");
            loadProgress++;
            refreshScreen();
        } catch (Exception ex) {}
    }

    /**
     * Sets the origin absolutely rather than relatively. For example, a current translation of
     * (5,7) and a target of (0,0) calls translate(-5,-7).
     */
    public static void translateTo(Graphics g, int x, int y) {
        // Move the origin so that logical (0,0) maps to screen (x,y)
        g.translate(x - g.getTranslateX(), y - g.getTranslateY());
    }

    /**
     * Draw the high-score screen.
     */
    public void drawHighScores(Graphics g) {
        try {
            // Collection runs on every call.
            System.gc();

            // -- Incorporate a new score if the name field was filled in ----
            nameIndex   = 0;
            // run() repaints state 14 repeatedly, so the field is emptied after inserting, which
            // stores the same score only once.
            if (!nameField.getString().equals("")) {
                if (nameField.getString().length() > 3) {
                    insertScore(score, nameField.getString().substring(0, 3));
                } else {
                    insertScore(score, nameField.getString());
                }
                nameField.setString("");
            }

            // -- Draw the high-score table ---------------------------------
            int startY = 0;
            translateTo(g, 0, 0);
            g.setFont(font);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);

            // Device type 4 uses an image title when it loads.
            if (deviceType == 4) {
                // On 3510 use an image for the title
                try {
                    Image hsImg = null;
                    try {
                        hsImg = Image.createImage(resPath + "/highscore.png");
                    } catch (Exception ex1) {}

                    if (hsImg != null) {
                        startY = hsImg.getHeight();
                    }
                    // If the image failed to load, hsImg is null, getWidth throws and the catch
                    // draws the text title instead.
                    g.drawImage(hsImg, (screenWidth - hsImg.getWidth()) / 2, 0, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0);
                } catch (Exception ex) {
                    startY = font.getHeight();
                    // The int colour 255 is pure blue in 0xRRGGBB.
                    g.setColor(255);
                    g.drawString(GameText.highScoresLabel,
                        (screenWidth - font.stringWidth(GameText.highScoresLabel)) / 2,
                        0, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                // Large title for larger screens
                Font bigFont;
                if (deviceType == 1) {
                    bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
                } else {
                    bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                }

                startY = bigFont.getHeight();
                g.setFont(bigFont);
                g.setColor(255);
                g.drawString(GameText.highScoresLabel,
                    (screenWidth - bigFont.stringWidth(GameText.highScoresLabel)) / 2,
                    0, Graphics.TOP | Graphics.LEFT);
                g.setFont(font);
            }

            // Device type 2 lists all five entries, spaced six fifths of a font height apart.
            if (deviceType == 2) {
                for (int i = 0; i < playerNames.length; i++) {
                    g.drawString(
                        String.valueOf(i + 1) + "." + playerNames[i],
                        10, 6 * i * font.getHeight() / 5 + startY + 10, Graphics.TOP | Graphics.LEFT);
                    g.drawString(String.valueOf(playerScores[i]), 70,
                        6 * i * font.getHeight() / 5 + startY + 10, Graphics.TOP | Graphics.LEFT);
                }
            } else if (deviceType == 4) {
                // Device types 4 and 1 list the first four entries one font height plus a pixel
                // apart.
                for (int i = 0; i < playerNames.length - 1; i++) {
                    g.drawString(
                        String.valueOf(i + 1) + "." + playerNames[i],
                        10, i * (font.getHeight() + 1) + startY, Graphics.TOP | Graphics.LEFT);
                    g.drawString(String.valueOf(playerScores[i]), 45,
                        i * (font.getHeight() + 1) + startY, Graphics.TOP | Graphics.LEFT);
                }
            } else if (deviceType == 1) {
                for (int i = 0; i < playerNames.length - 1; i++) {
                    g.drawString(
                        String.valueOf(i + 1) + "." + playerNames[i],
                        10, i * (font.getHeight() + 1) + startY, Graphics.TOP | Graphics.LEFT);
                    g.drawString(String.valueOf(playerScores[i]), 85,
                        i * (font.getHeight() + 1) + startY, Graphics.TOP | Graphics.LEFT);
                }
            }

            // The menu hint sits on the bottom line.
            g.drawString(GameText.menuHintText, 5,
                screenHeight - font.getHeight(), Graphics.TOP | Graphics.LEFT);
        } catch (Exception ex) {}
    }

    /**
     * Sleep for the given number of milliseconds
     */
    public void sleepMs(long milliseconds) {
        try {
            // An interruption ends the sleep early and is ignored.
            Thread.sleep(milliseconds);
        } catch (InterruptedException ie) {}
    }

    /** Force an immediate repaint */
    public void refreshScreen() {
        // serviceRepaints waits for the paint, so the splash shows each loading step before
        // loading continues.
        repaint();
        serviceRepaints();
    }

    /** Mark a sprite slot as active */
    public void activateSprite(int slot) {
        // State 1 makes the slot visible to drawSprites and updateSprites.
        spriteTable[slot][0] = 1;
    }

    /** Draw all active on-screen sprites in the spriteTable */
    public void drawSprites(Graphics g) {
        try {
            for (int i = 0; i < spriteMax; i++) {
                if (spriteTable[i][0] != 1) continue;

                // Sprites more than 32 pixels outside the play area are skipped.
                boolean onScreen =
                    spriteTable[i][2] >= -32
                    && spriteTable[i][2] + spriteTable[i][8] <= screenWidth  + 32
                    && spriteTable[i][3] >= -32
                    && spriteTable[i][3] + spriteTable[i][9] <= screenHeight + 32;

                if (!onScreen) continue;

                if (spriteTable[i][5] >= 10 && spriteTable[i][5] < 20) {
                    // Animated pickup: frame in spriteTable[i][11] selects a cell of the strip
                    g.setClip(spriteTable[i][2], spriteTable[i][3],
                        spriteTable[i][8], spriteTable[i][9]);
                    // Strip cells are width + 1 pixels apart. For example, a 15-wide star at frame
                    // 3 is drawn 48 pixels left, bringing the cell at column 48 under the clip.
                    g.drawImage(spriteImages[spriteTable[i][1]],
                        spriteTable[i][2]
                            - spriteTable[i][11] * (spriteTable[i][8] + 1),
                        spriteTable[i][3],
                        Graphics.TOP | Graphics.LEFT);

                } else if (spriteTable[i][5] >= 20 && spriteTable[i][5] < 30) {
                    // Explosion: centred on its position, frame in spriteTable[i][11]
                    g.setClip(spriteTable[i][2] - spriteTable[i][8] / 2,
                        spriteTable[i][3] - spriteTable[i][9] / 2,
                        spriteTable[i][8],
                        spriteTable[i][9]);
                    // Same cell selection as the pickups, but centred on the sprite's position.
                    g.drawImage(spriteImages[spriteTable[i][1]],
                        spriteTable[i][2]
                            - spriteTable[i][11] * (spriteTable[i][8] + 1)
                            - spriteTable[i][8] / 2,
                        spriteTable[i][3] - spriteTable[i][9] / 2,
                        Graphics.TOP | Graphics.LEFT);

                } else if (spriteTable[i][5] == 100) {
                    // Charged super-shot: left and right halves drawn separately
                    // so the image grows outward from its centre
                    g.setClip(spriteTable[i][2], spriteTable[i][3],
                        spriteTable[i][8] / 2, spriteTable[i][9]);
                    // The left half of the scaled width shows the image's left edge, and the right
                    // half shows its right edge. For example, a 40-wide image scaled to 20 shows
                    // raw columns 0..9 at x..x+9 and 30..39 at x+10..x+19.
                    g.drawImage(spriteImages[spriteTable[i][1]],
                        spriteTable[i][2], spriteTable[i][3],
                        Graphics.TOP | Graphics.LEFT);

                    g.setClip(spriteTable[i][2] + spriteTable[i][8] / 2,
                        spriteTable[i][3],
                        spriteTable[i][8] / 2,
                        spriteTable[i][9]);
                    // Drawing at x + scaledW - rawW lines the image's right edge up with the right
                    // edge of the scaled box.
                    g.drawImage(spriteImages[spriteTable[i][1]],
                        spriteTable[i][2] + spriteTable[i][8] - spriteTable[i][6],
                        spriteTable[i][3],
                        Graphics.TOP | Graphics.LEFT);

                } else {
                    // Static sprite
                    g.setClip(spriteTable[i][2], spriteTable[i][3],
                        spriteTable[i][8], spriteTable[i][9]);
                    g.drawImage(spriteImages[spriteTable[i][1]],
                        spriteTable[i][2], spriteTable[i][3],
                        Graphics.TOP | Graphics.LEFT);
                }
            }
        } catch (Exception ex) {}

        // The full play-area clip is restored even after an exception.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Reserve a free sprite slot (from 1 upward) and fill it in.
     * Returns the slot, or -1 when the table is full.
     */
    public int spawnSprite(int imageIndex, int x, int y, int spriteState, int type,
                            int rawW, int rawH, int scaledW, int scaledH,
                            int counter, int frame) {
        // Linear search from slot 1. A found slot is left in state 0, so it is neither drawn nor
        // updated until activateSprite. Returns -1 when all slots are taken. counter goes to field
        // 10 and frame to field 11.
        int assigned = -1;

        for (int i = 1; i < spriteMax; i++) {
            if (spriteTable[i][0] == -1) {
                spriteTable[i][0]  = 0;       // inactive until activateSprite() is called
                spriteTable[i][1]  = imageIndex;
                spriteTable[i][2]  = x;
                spriteTable[i][3]  = y;
                spriteTable[i][4]  = spriteState;
                spriteTable[i][5]  = type;
                spriteTable[i][6]  = rawW;
                spriteTable[i][7]  = rawH;
                spriteTable[i][8]  = scaledW;
                spriteTable[i][9]  = scaledH;
                spriteTable[i][10] = counter;
                spriteTable[i][11] = frame;
                assigned = i;
                // Setting i to spriteMax leaves the loop after the first free slot.
                i = spriteMax;     // ends the loop
            }
        }

        return assigned;
    }

    /** Release a sprite slot back to free state */
    public void releaseSprite(int slot) {
        // Fields 10 and 11 keep their old values; spawnSprite overwrites them when the slot is
        // reused.
        spriteTable[slot][0]  = -1;
        spriteTable[slot][1]  =  0;
        spriteTable[slot][2]  =  0;
        spriteTable[slot][3]  =  0;
        spriteTable[slot][4]  =  0;
        spriteTable[slot][5]  =  0;
        spriteTable[slot][6]  =  0;
        spriteTable[slot][7]  =  0;
        spriteTable[slot][8]  =  0;
        spriteTable[slot][9]  =  0;
    }

    /**
     * Update all active sprites: animate and move pickups, handle their
     * collection, advance explosions and grow the super-shot.
     */
    public void updateSprites() {
        // drawGame calls this once per drawn frame.
        for (int i = 0; i < spriteMax; i++) {
            if (spriteTable[i][0] != 1) continue;   // skip inactive slots

            if (spriteTable[i][5] >= 10 && spriteTable[i][5] < 20) {
                // -- pickup types: 10 star, 11 extra life, 12 double fire --
                if (spriteTable[i][5] == 10 || spriteTable[i][5] == 12) {
                    // Frames cycle 0..8
                    spriteTable[i][11]++;
                    // Star and double-fire pickups cycle through 9 frames, 0..8.
                    if (spriteTable[i][11] > 8) {
                        spriteTable[i][11] = 0;
                    }
                } else if (spriteTable[i][5] == 11) {
                    // Toggle between frame 0 and frame 1
                    spriteTable[i][11] = spriteTable[i][11] != 0 ? 0 : 1;
                }

                // Drift in a diamond for 60 ticks, then fall
                if (spriteTable[i][10] < 15) {
                    // down-right
                    spriteTable[i][2] += driftSpeed;
                    // Four legs of 15 steps at driftSpeed 2 move 30 pixels each, which brings the
                    // pickup back to its start after 60 ticks.
                    spriteTable[i][3] += driftSpeed;
                    spriteTable[i][10]++;

                } else if (spriteTable[i][10] >= 15 && spriteTable[i][10] < 30) {
                    // down-left
                    spriteTable[i][2] -= driftSpeed;
                    spriteTable[i][3] += driftSpeed;
                    spriteTable[i][10]++;

                } else if (spriteTable[i][10] >= 30 && spriteTable[i][10] < 45) {
                    // up-left
                    spriteTable[i][2] -= driftSpeed;
                    spriteTable[i][3] -= driftSpeed;
                    spriteTable[i][10]++;

                } else if (spriteTable[i][10] >= 45 && spriteTable[i][10] < 60) {
                    // up-right
                    spriteTable[i][2] += driftSpeed;
                    spriteTable[i][3] -= driftSpeed;
                    spriteTable[i][10]++;

                } else if (spriteTable[i][10] >= 60) {
                    // Falls by field 7 plus 1 per tick. The drops spawned in this class pass 2
                    // there, so they fall 3 pixels per tick.
                    spriteTable[i][3] += spriteTable[i][7] + 1;

                    if (spriteTable[i][3] > canvasHeight) {
                        // Fell off the bottom of the screen: free the slot and its id
                        int type = spriteTable[i][5];
                        // The slot is freed and the matching id cleared, so another drop of that
                        // kind can spawn.
                        releaseSprite(i);
                        if (type == 10) {
                            starDropId = -1;
                        } else if (type == 11) {
                            lifeDropId = -1;
                        } else if (type == 12) {
                            doubleFireDropId = -1;
                        }
                    }
                }

                // Player collision check
                if (playState == 1
                        && dragonX + dragonWidth > spriteTable[i][2]
                        && dragonY + dragonHeight > spriteTable[i][3]
                        && dragonX < spriteTable[i][2] + spriteTable[i][8]
                        && dragonY < spriteTable[i][3] + spriteTable[i][9]) {
                    // Collection is checked only while playState is 1, using the sprite's scaled
                    // size against the dragon's box.
                    if (spriteTable[i][5] == 10) {
                        // Star: upgrade weapon level
                        if (weaponLevel < 4) {
                            weaponLevel++;
                            lastPowerTick = gameTick;
                        } else {
                            // At max weapon level: faster bullets and full energy
                            Bullet.speedScale += 2;
                            energy = 10;
                        }
                        // For example, a star on level 3 pays 150.
                        score += 50 * levelNumber;
                        gotPowerUp = true;
                        starDropId = -1;

                    } else if (spriteTable[i][5] == 11) {
                        // Extra-life pickup
                        if (lives < 8) {
                            lives++;
                            // For example, an extra life on level 3 pays 300; nothing is added
                            // when lives is already 8.
                            score += 100 * levelNumber;
                            gotExtraLife = true;
                        }
                        lifeDropId = -1;

                    } else if (spriteTable[i][5] == 12) {
                        // Double-fire pickup
                        doubleFireFlag     = true;
                        // 80 on the timer gives 40 firing ticks, as run lowers it by 2 each time.
                        doubleFireTimer = 80;
                        gotDoubleFire       = true;
                        doubleFireDropId = -1;
                    }
                    // The collected pickup's slot is freed in every case.
                    releaseSprite(i);
                }

            } else if (spriteTable[i][5] >= 20 && spriteTable[i][5] < 30) {
                // -- explosion animation: frames 0..3 --
                if (spriteTable[i][11] < 3) {
                    // Frames 0..3 play, and the slot is freed on the update after frame 3.
                    spriteTable[i][11]++;
                } else {
                    releaseSprite(i);
                }

            } else if (spriteTable[i][5] == 100) {
                // -- charged super-shot --
                // spriteTable[i][11] holds the starting charge, [10] counts down by 8
                spriteTable[i][10] -= 8;

                // With a full charge of 100, field 10 runs 92, 84, ..., 4, so the shot grows 8%
                // per tick to 96% and is freed on the thirteenth tick.
                if (spriteTable[i][10] > 0) {
                    // Scaled size = raw size * (starting charge - remaining counter) / 100.
                    spriteTable[i][8] = spriteTable[i][6] * (spriteTable[i][11] - spriteTable[i][10]) / 100;
                    spriteTable[i][9] = spriteTable[i][7] * (spriteTable[i][11] - spriteTable[i][10]) / 100;
                    // Keep the shot anchored above the dragon's centre as it scales
                    spriteTable[i][2] = dragonX - spriteTable[i][8] / 2 + dragonWidth / 2;
                    spriteTable[i][3] = dragonY - spriteTable[i][9];
                } else {
                    releaseSprite(i);
                    // Clearing the id lets the player fire and charge again.
                    superShotId = -1;   // allow player to charge again
                }
            }
        }
    }

    /**
     * Draw a string with the 4x5 pixel bitmap font, optionally
     * zero-padded to forceLength characters.
     */
    public void drawNumber(Graphics g, String text, int x, int y,
                            int forceLength, boolean monospaced) {
        try {
            // startX stays fixed while x advances, so glyph offsets are computed from the string's
            // start.
            int startX = x;
            String padded = text.toUpperCase();

            // Optional zero-padding to force a fixed-length string
            if (forceLength > 0 && padded.length() < forceLength) {
                // Left-pads with zeros; for example, "42" with forceLength 5 becomes "00042".
                while (padded.length() < forceLength) {
                    padded = "0" + padded;
                }
            }

            byte[] bytes   = padded.getBytes();

            for (int i = 0; i < bytes.length; i++) {
                // Clip to a 4x5 pixel area for one character
                g.setClip(x, y, 4, 5);

                // The image is placed so that glyph (byte - '0') sits under the 4x5 clip at x. For
                // example, '7' at i = 2 from startX 0 is drawn at -20, putting image column 28
                // under the clip at 8.
                if (bytes[i] >= '0' && bytes[i] <= ':') {
                    g.drawImage(bitmapFont,
                        startX + (i - bytes[i] + 48) * 4, y, Graphics.TOP | Graphics.LEFT);

                } else if (bytes[i] >= 'A' && bytes[i] <= 'H') {
                    // Letters A-H follow the digits and ':' as glyphs 11..18; I-Z start again at
                    // glyph 0 on the second row, which the y - 5 shift brings under the clip.
                    g.drawImage(bitmapFont,
                        startX + (i - bytes[i] + 54) * 4, y, Graphics.TOP | Graphics.LEFT);

                } else if (bytes[i] >= 'I' && bytes[i] <= 'Z') {
                    // Letters I-Z are on the second row of the font image
                    g.drawImage(bitmapFont,
                        startX + (i - bytes[i] + 73) * 4, y - 5, Graphics.TOP | Graphics.LEFT);
                }

                // Every character, drawn or not, advances 4 pixels.
                x += 4;   // advance by fixed character width
            }

            g.setClip(0, 0, screenWidth, screenHeight);   // restore full clip
            return;
        } catch (Exception ex) {}
    }

    // ================================================================
    //  HIGH SCORE PERSISTENCE
    // ================================================================

    /**
     * Load high scores from the MagicalDragonScore RMS record store.
     */
    public void loadScores() {
        byte[]                data;
        ByteArrayOutputStream bos;
        DataOutputStream      dos;
        RecordStore           store = null;

        try {
            // The store is created if it does not exist yet.
            store = RecordStore.openRecordStore("MagicalDragonScore", true);

            // On a fresh store the loop below adds five records, which the record store numbers
            // 1..5; later runs read exactly those ids.
            if (store.getNumRecords() > 0) {
                // Existing records found - load all entries
                for (int i = 0; i < playerNames.length; i++) {
                    data = store.getRecord(i + 1);
                    DataInputStream dis =
                        new DataInputStream(
                            new ByteArrayInputStream(data, 0, data.length));
                    playerScores[i] = dis.readInt();
                    playerNames[i]  = dis.readUTF();
                }
            } else {
                // First run - write default records to initialise the store
                for (int i = 0; i < playerNames.length; i++) {
                    // Record layout is one int followed by one UTF string; 12 is only the stream's
                    // starting capacity.
                    bos = new ByteArrayOutputStream(12);
                    dos = new DataOutputStream(bos);
                    dos.writeInt(playerScores[i]);
                    dos.writeUTF(playerNames[i]);
                    dos.flush();
                    dos.close();
                    data = bos.toByteArray();
                    store.addRecord(data, 0, data.length);
                }
            }
        } catch (Exception ex) {
            // Record store failures are non-fatal - default scores are used
        } finally {
            // The store is closed on every path out.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex2) {}
            }
        }
    }

    /** Return true if 'value' qualifies for the high-score list */
    public boolean isHighScore(int value) {
        // A score qualifies if it is at least any entry, which in a highest-first table means at
        // least the last one. With the default all-zero scores any score qualifies, 0 included.
        for (int i = 0; i < playerNames.length; i++) {
            if (value >= playerScores[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Insert a new high score entry and persist to RMS.
     *
     * - Shift lower entries down.
     * - Insert the new name/score.
     * - Write the updated table back to the RMS record store.
     */
    public void insertScore(int value, String name) {
        byte[]                data;
        ByteArrayOutputStream bos;
        DataOutputStream      dos;
        RecordStore           store = null;

        // The first entry the score reaches is its slot, so ties go above existing equal scores.
        // For example, 300 into [500, 300, 200, 100, 0] gives [500, 300, 300, 200, 100], and the
        // old last entry drops off.
        for (int i = 0; i < playerNames.length; i++) {
            if (value >= playerScores[i]) {
                // Shift entries from bottom upward to make room at position i
                for (int j = playerNames.length - 1; j > i; j--) {
                    playerScores[j] = playerScores[j - 1];
                    playerNames[j]  = playerNames[j - 1];
                }

                // Insert the new entry
                playerScores[i] = value;
                playerNames[i]  = name;

                // Persist the updated table to RMS
                try {
                    // All five records are rewritten through setRecord ids 1..5, which loadScores
                    // created on first run.
                    store = RecordStore.openRecordStore("MagicalDragonScore", true);
                    for (int k = 0; k < playerNames.length; k++) {
                        bos = new ByteArrayOutputStream(12);
                        dos = new DataOutputStream(bos);
                        dos.writeInt(playerScores[k]);
                        dos.writeUTF(playerNames[k]);
                        dos.flush();
                        dos.close();
                        data = bos.toByteArray();
                        store.setRecord(k + 1, data, 0, data.length);
                    }
                } catch (Exception ex) {
                    // Non-fatal
                } finally {
                    if (store != null) {
                        try {
                            store.closeRecordStore();
                        } catch (Exception ex2) {}
                    }
                }
                // Returning after the first insertion keeps one new entry per call.
                return;   // only handle one new entry per call
            }
        }
    }

    /**
     * Return a random integer in the range [min, max-1], or 0 when min == max.
     */
    public static int randomRange(int min, int max) {
        // For example, randomRange(0, 100) yields 0..99, so the star test ">= 97" hits 3 values.
        if (min != max) {
            return (random.nextInt() >>> 1) % (max - min) + min;   // shift clears the sign bit
        }
        return 0;
    }

    // ================================================================
    //  TILE ENGINE  (map rendering)
    // ================================================================

    /**
     * Draw the given block of tile columns and rows of the visible map
     * into g.
     */
    public void drawMapTiles(Graphics g, int startCol, int endCol, int startRow, int endRow) {
        int firstRow;

        // First map row shown at the top of the buffer
        if (mapScrollY >= 0) {
            // Same floor rule as scrollMapSync, so buffer row 0 matches scrollRow.
            firstRow = mapScrollY / tileHeight;
        } else {
            firstRow = mapScrollY / tileHeight - 1;
        }

        // Refetched for each target Graphics, since the flip-capable wrapper belongs to g.
        directGraphics = DirectUtils.getDirectGraphics(g);

        try {
            for (int row = startRow; row < endRow; row++) {
                for (int col = startCol; col < endCol; col++) {
                    // Negative rows wrap to the end of the map
                    int layerRow = row + firstRow;
                    // A row before the start of the map wraps to its end; for example, -1 with 200
                    // rows becomes 199.
                    if (layerRow < 0) layerRow += mapRows;

                    // Bit 7 = horizontal flip, bits 0-6 = tile index
                    int flipFlag = mapTiles[layerRow * mapWidth + col] >> 7 & 1;
                    // The byte is signed, so bit 7 shows up as a negative value. For example, a
                    // stored 0x85 (-123) gives flip 1 and tile 5, drawn as tileImages[4] mirrored.
                    int tileNum     = mapTiles[layerRow * mapWidth + col] & 0x7F;

                    if (flipFlag > 0) {
                        flipFlag = DirectGraphics.FLIP_HORIZONTAL;
                    }

                    // Value 0 draws nothing, leaving the cleared background.
                    if (tileNum > 0) {
                        tileNum--;  // convert from 1-based storage to 0-based icon index
                        directGraphics.drawImage(
                            tileImages[tileNum], col * tileWidth, row * tileHeight,
                            Graphics.TOP | Graphics.LEFT, flipFlag);
                    }
                }
            }
            return;
        } catch (Exception ex) {}
    }

    public void loadSounds() {
        sounds = new Sound[4];
        String[] filenames;

        // Type 1 takes the first list and the others take the second.
        if (deviceType == 1) {
            filenames = soundFiles;
        } else {
            filenames = soundFilesAlt;
        }

        try {
            for (int i = 0; i < 4; i++) {
                // The last three characters of the file name decide the branch.
                String ext = filenames[i].substring(
                    filenames[i].length() - 3,
                    filenames[i].length());

                // Only names ending in "wav" take the WAV branch; every other name is read as a
                // tone.
                if (ext.indexOf("w")   == 0
                    && ext.indexOf("a") == 1
                    && ext.indexOf("v") == 2) {
                    // WAV file
                    byte[] audioBytes = new byte[soundSizes[i]];
                    InputStream is = getClass().getResourceAsStream(
                        resPath + filenames[i]);
                    is.read(audioBytes);
                    is.close();
                    // Sound format 5 is the Nokia API's WAV format; the buffer size comes from
                    // soundSizes for that slot.
                    sounds[i] = new Sound(audioBytes, 5);
                    sounds[i].init(audioBytes, 5);
                    loadProgress++;
                    refreshScreen();

                } else {
                    // Tone file read into a 100-byte buffer
                    byte[] toneBytes = new byte[100];
                    // Tone data is read into a fixed 100-byte buffer from soundFilesAlt, and Sound
                    // format 1 is the tone format.
                    InputStream is2 = getClass().getResourceAsStream(
                        resPath + soundFilesAlt[i]);
                    is2.read(toneBytes);
                    is2.close();
                    sounds[i] = new Sound(toneBytes, 1);
                    sounds[i].init(toneBytes, 1);
                    loadProgress++;
                    refreshScreen();
                }
            }
        } catch (Exception ex) {}

        System.gc();   // free temporary sound loading buffers
    }

    /**
     * Play the sound at the given slot index from sounds[].
     */
    public static void playSound(int slot) {
        // Requests are dropped while sound is off or the slot is out of range.
        if (!soundOn) return;
        if (slot >= 4) return;

        // The "level end" sound (index 3) stops all other sounds before playing
        if (slot == 3 && sounds[slot] != null) {
            // Stopping all four first makes the level-end tune play alone.
            for (int i = 0; i < 4; i++) {
                sounds[i].stop();
            }
            sounds[slot].play(1);
        }

        // A sound whose getState() is 0 is not started again; any other state plays it once.
        if (sounds[slot].getState() != 0) {
            sounds[slot].play(1);
        }
    }

}
