/*
 * Plays one game on the first level, and each ordered test takes the game on from where the one
 * before left it, through the shared static canvas. Tests drive it with Emulator's keys and waits.
 * To set up a case, they also write GameScreen's fields (score, lives, energy, gameTick, sprite
 * rows, map codes) and then wait for the loop to react. The ninth test pauses the loop and calls
 * updateGame itself. Tests 11 to 14 call overlaps, Explosion.update and draw, and sine and cosine
 * directly on objects the loop does not hold.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 7-12 on the 7650 layout, in one game on level 1, and the rules they rest on. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlayTest {

    /**
     * Set by the first test and read by all the others, so they only pass in the given order.
     */
    static GameScreen canvas;

    @Test
    @Order(1)
    void newGameLoadsSegmentOneAndPagesItsIntroIntoPlay() {
        MagicalDragon midlet = Emulator.startLoaded();
        canvas = midlet.gameCanvas;
        Emulator.toMainList();
        Emulator.select(GameText.newGameLabel);
        Emulator.shown(canvas);
        assertEquals(1, GameScreen.levelNumber);
        assertTrue(GameScreen.showingIntro);
        // New Game shows the canvas with level 1's intro up and its segment loaded, 11 map columns
        // wide.
        assertEquals(11, canvas.mapWidth);
        // Segment 1's first wave: code 10 three rows on from the first row read.
        assertEquals(10, canvas.mapEventLayer[(canvas.mapRows - 20) * canvas.mapWidth]);

        // Waits for the frame to open far enough that the first help line is drawn.
        Emulator.waitFor(() -> canvas.textRevealCount > 10, "the intro frame to open");
        assertTrue(Screen.paint().shows((String) GameScreen.helpLines.elementAt(0)));
        assertEquals(GameText.waveHints[0].trim(), String.join("", GameScreen.helpLines).trim());
        Emulator.pageIntro();
        assertEquals(4, GameScreen.gameState);
        assertTrue(canvas.batImages != null && canvas.serpentImages != null);
        // mapScrollY counts down as the view moves up the map, so three passes leave it smaller.
        int scroll = canvas.mapScrollY;
        Emulator.frames(3);
        assertTrue(canvas.mapScrollY < scroll, "the map scrolls");
    }

    @Test
    @Order(2)
    void aWaveCodeReachedByTheScrollSpawnsItsEnemies() {
        // This is the row checked in the first test. Its code 10 spawns six kind-0 enemies and is
        // then set to 0, so the wave spawns only once.
        int row = canvas.mapRows - 20;
        Emulator.waitFor(() -> canvas.enemies.size() >= 6, "the first wave");
        assertEquals(6, canvas.enemies.size());
        for (Object enemy : canvas.enemies.toArray()) {
            assertEquals(0, ((EnemySprite) enemy).kind);
        }
        assertEquals(0, canvas.mapEventLayer[row * canvas.mapWidth]);
        // With no enemies and no codes left, later tests decide every spawn themselves.
        Emulator.clearMap();
    }

    @Test
    @Order(3)
    void directionKeysMoveTheDragonWithinTheScreenAndStarTogglesAutoFire() {
        int left = canvas.getKeyCode(Canvas.LEFT);
        int x = canvas.dragonX;
        int y = canvas.dragonY;
        // The keys move the dragon: '6' right, '1' left, '3' right, '2' up, and the DOWN game key
        // down.
        hold('6', 3);
        assertTrue(canvas.dragonX > x);
        x = canvas.dragonX;
        hold('1', 2);
        assertTrue(canvas.dragonX < x);
        x = canvas.dragonX;
        hold('3', 2);
        assertTrue(canvas.dragonX > x);
        hold('2', 3);
        assertTrue(canvas.dragonY < y);
        y = canvas.dragonY;
        hold(canvas.getKeyCode(Canvas.DOWN), 2);
        assertTrue(canvas.dragonY > y);

        // Held against the edge, the dragon stops within a step of it.
        hold(left, 25);
        // After 25 passes held left, the dragon rests at the edge, and holding '4' no longer
        // changes x.
        x = canvas.dragonX;
        hold('4', 3);
        assertEquals(x, canvas.dragonX);
        // The resting x lies above -moveSpeed / 2 - 1 and at most 0. For example, with moveSpeed 6
        // it is -3 to 0.
        assertTrue(x <= 0 && x > -canvas.moveSpeed / 2 - 1);

        // Auto-fire launches a volley every few ticks until '*' turns it off.
        assertTrue(canvas.autoFire);
        // Each volley moves nextShotIndex on through the pool, so an index left unchanged means no
        // shot was fired.
        int shots = canvas.nextShotIndex;
        Emulator.frames(6);
        assertNotEquals(shots, canvas.nextShotIndex);
        Emulator.key('*');
        assertFalse(canvas.autoFire);
        // One pass first, so a volley already under way is done before the count is taken.
        Emulator.frames(1);
        shots = canvas.nextShotIndex;
        Emulator.frames(8);
        assertEquals(shots, canvas.nextShotIndex);
        // Auto-fire is turned back on and the dragon moved right, for the tests that follow.
        Emulator.key('*');
        hold('6', 4);
    }

    @Test
    @Order(4)
    void shotsScoreFiftyAHitAndAKillAddsAHundredWithAnExplosion() {
        noStarDrop();
        int score = GameScreen.score;
        // A kind-1 enemy with 2 health at y 60, its x set from the dragon's centre so that
        // auto-fire reaches it.
        EnemySprite bat = Emulator.stillEnemy(1, canvas.dragonX + canvas.dragonWidth / 2 - 11, 60);
        assertEquals(2, bat.health);
        canvas.enemies.addElement(bat);
        Emulator.waitFor(() -> explosions() > 0 && GameScreen.score > score, "the first hit");
        assertEquals(score + 50, GameScreen.score);
        Emulator.waitFor(() -> !canvas.enemies.contains(bat), "the kill");
        // Two hits at 50 each and the kill's 100: score + 200.
        assertEquals(score + 50 + 50 + 100, GameScreen.score);
        assertTrue(explosions() > 0);
    }

    @Test
    @Order(5)
    void fireChargesTheSuperShotAndASecondFireReleasesItGrowingAndDamaging() {
        noStarDrop();
        Emulator.key('*');
        // Auto-fire is off and every shot has gone, so only the super shot can reach the bat.
        Emulator.waitFor(() -> Arrays.stream(canvas.playerShots).noneMatch(b -> b.active == 1), "the shots to fly off");
        int score = GameScreen.score;
        Emulator.key(Emulator.fireKey());
        assertTrue(canvas.charging);
        // chargeLevel grows while charging; the second FIRE releases the shot once it is at least
        // 80.
        Emulator.waitFor(() -> canvas.chargeLevel >= 80, "the charge to grow");
        // The bat is put 24 pixels above the dragon, in the super shot's path.
        EnemySprite bat = Emulator.stillEnemy(1, canvas.dragonX + canvas.dragonWidth / 2 - 11, canvas.dragonY - 24);
        canvas.enemies.addElement(bat);
        Emulator.key(Emulator.fireKey());
        assertFalse(canvas.charging);
        int shot = canvas.superShotId;
        assertTrue(shot > 0);
        // In a spriteTable row, column 5 is 100 for the super shot (explosions() counts the rows
        // with 20 there), and column 8 is its width, which grows as it flies.
        assertEquals(100, canvas.spriteTable[shot][5]);
        int width = canvas.spriteTable[shot][8];
        Emulator.waitFor(() -> canvas.spriteTable[shot][8] > width || canvas.superShotId == -1, "the shot to grow");
        Emulator.waitFor(() -> !canvas.enemies.contains(bat), "the super shot to kill");
        // Exactly 100 more, with no 50 for a hit, since nothing else is firing.
        assertEquals(score + 100, GameScreen.score);
        Emulator.waitFor(() -> canvas.superShotId == -1, "the super shot to end");
    }

    @Test
    @Order(6)
    void aFullChargeReleasesTheSuperShotByItself() {
        // With no second FIRE, the charge grows until it releases the shot by itself and resets
        // chargeLevel to 0.
        Emulator.key(Emulator.fireKey());
        Emulator.waitFor(() -> canvas.superShotId != -1, "the full charge to release");
        assertFalse(canvas.charging);
        assertEquals(0, canvas.chargeLevel);
        Emulator.waitFor(() -> canvas.superShotId == -1, "the super shot to end");
    }

    @Test
    @Order(7)
    void enemyShotsDrainEnergyAndARamOrEmptyEnergyCostsALife() {
        int lives = GameScreen.lives;
        // With energy at 10, one shot takes it to 9 and the lives stay the same.
        GameScreen.energy = 10;
        Emulator.shotAtTheDragon();
        Emulator.waitFor(() -> GameScreen.energy == 9, "the shot to hit");
        assertEquals(lives, GameScreen.lives);

        Screen hud = Screen.paint();
        // The HUD draws lifeImage once for each life beyond the current one.
        assertEquals(lives - 1, hud.drawn.stream().filter(d -> d.image() == canvas.lifeImage).count());
        assertTrue(hud.shows(String.valueOf(GameScreen.score)));

        canvas.enemies.addElement(Emulator.stillEnemy(1, canvas.dragonX, canvas.dragonY));
        Emulator.waitFor(() -> GameScreen.lives == lives - 1, "the ram");
        // Losing a life refills energy to 10 and puts the dragon at the canvas bottom. It blinks
        // in playState 2 and returns to 1 afterwards.
        assertEquals(10, GameScreen.energy);
        Emulator.waitFor(() -> canvas.playState == 2, "the blinking respawn");
        assertEquals(canvas.canvasHeight - canvas.dragonHeight, canvas.dragonY);
        Emulator.waitFor(() -> canvas.playState == 1, "the blinking to end");

        // With energy 1, the next shot empties it, which costs a life just as a ram does.
        GameScreen.energy = 1;
        Emulator.shotAtTheDragon();
        Emulator.waitFor(() -> GameScreen.lives == lives - 2, "the last energy to go");
        assertEquals(10, GameScreen.energy);
        Emulator.waitFor(() -> canvas.playState == 1, "the blinking to end");
    }

    @Test
    @Order(8)
    void starLifeAndDoubleFirePickupsWithTheirFirstTips() {
        int score = GameScreen.score;
        int lives = GameScreen.lives;
        // A sprite spawned on the dragon and registered as starDropId, so the pickup code treats
        // it as the star.
        int star = canvas.spawnSprite(0, canvas.dragonX, canvas.dragonY, 0, 10, 0, 2,
                GameScreen.starDropWidth, GameScreen.starDropHeight, 0, 0);
        canvas.starDropId = star;
        canvas.activateSprite(star);
        // Picking it up raises weaponLevel from 0 to 1, adds 50, frees starDropId to -1 and shows
        // the power tip.
        Emulator.waitFor(() -> GameScreen.weaponLevel == 1, "the star");
        assertEquals(score + 50, GameScreen.score);
        assertEquals(-1, canvas.starDropId);
        assertTrue(Screen.paint().shows(GameText.increasedPowerText));

        Emulator.pause();
        // Set while paused, so no pass moves past it; the pass after resume reaches tick 400 and
        // the life drop.
        GameScreen.gameTick = 399;
        Emulator.resume();
        Emulator.waitFor(() -> canvas.lifeDropId != -1, "the life drop at tick 400");
        // Moves the drop's sprite row onto the dragon, so it is picked up at once.
        onTheDragon(canvas.lifeDropId);
        Emulator.waitFor(() -> GameScreen.lives == lives + 1, "the extra life");
        // The life drop adds 100 on top of the star's 50.
        assertEquals(score + 50 + 100, GameScreen.score);
        assertTrue(Screen.paint().shows(GameText.extraLifeText));

        Emulator.pause();
        GameScreen.gameTick = 599;
        Emulator.resume();
        Emulator.waitFor(() -> canvas.doubleFireDropId != -1, "the double-fire drop at tick 600");
        onTheDragon(canvas.doubleFireDropId);
        Emulator.waitFor(() -> GameScreen.doubleFireFlag, "double fire");
        // doubleFireTimer starts at no more than 80 and runs down until the flag clears.
        assertTrue(GameScreen.doubleFireTimer > 0 && GameScreen.doubleFireTimer <= 80);
        assertTrue(Screen.paint().shows(GameText.doubleFireText));
        Emulator.waitFor(() -> !GameScreen.doubleFireFlag, "double fire to run out");
    }

    @Test
    @Order(9)
    void eachWeaponLevelFiresItsVolleyAndThePoolWrapsBeforeItsEnd() {
        Emulator.pause();
        // For weapon levels 0 to 4: the volley's size, and how many of its bullets use frameIndex
        // 1.
        int[] shots = {1, 2, 1, 2, 3};
        int[] power = {0, 0, 1, 2, 3};
        for (int level = 0; level < shots.length; level++) {
            List<Bullet> volley = volley(level, 0);
            assertEquals(shots[level], volley.size(), "shots at weapon level " + level);
            assertEquals(power[level], volley.stream().filter(b -> b.frameIndex == 1).count());
        }
        // A volley never starts in the pool's last ten slots.
        volley(4, canvas.shotSlots - 10);
        // From shotSlots - 10, the volley starts over at index 0, so its three shots leave
        // nextShotIndex at 3.
        assertEquals(3, canvas.nextShotIndex);
        volley(4, canvas.shotSlots - 11);
        // From shotSlots - 11, it starts where it is, and three shots end at shotSlots - 8.
        assertEquals(canvas.shotSlots - 8, canvas.nextShotIndex);
        // Weapon level back to 0 before the loop runs again.
        GameScreen.weaponLevel = 0;
        Emulator.resume();
    }

    @Test
    @Order(10)
    void mapEventsFireOnceAndGroundCodesSpawnInTheirColumn() {
        Emulator.clearMap();
        // Two rows ahead of the row being read, so the scroll reaches it within a few passes.
        int row = Emulator.readRow() - 2;
        canvas.mapEventLayer[row * canvas.mapWidth] = 17;
        canvas.mapEventLayer[row * canvas.mapWidth + 3] = 50;
        canvas.mapEventLayer[row * canvas.mapWidth + canvas.mapWidth - 1] = 51;
        // Once readRow has moved below row - 1, the row has been read.
        Emulator.waitFor(() -> Emulator.readRow() < row - 1, "the row to pass");
        // Wave 7 is a row of four bats; the ground code adds one; the edge column spawns nothing.
        assertEquals(5, canvas.enemies.size());
        assertEquals(1, canvas.enemies.stream().filter(e -> ((EnemySprite) e).kind == 50).count());
        EnemySprite ground = (EnemySprite) canvas.enemies.stream().filter(e -> ((EnemySprite) e).kind == 50)
                .findFirst().get();
        // A ground code spawns at its column times the tile width: column 3 gives x = 3 *
        // tileWidth.
        assertEquals(3 * GameScreen.tileWidth, ground.x);
        // Both codes that spawned are cleared, so each fires once.
        assertEquals(0, canvas.mapEventLayer[row * canvas.mapWidth]);
        assertEquals(0, canvas.mapEventLayer[row * canvas.mapWidth + 3]);
        Emulator.clearMap();
    }

    @Test
    @Order(11)
    void aBulletHitsWhereItOverlapsOrTouchesASpriteAcrossAndFromItsTopDown() {
        Sprite sprite = new Sprite();
        sprite.x = 10;
        sprite.y = 20;
        sprite.width = 30;
        sprite.height = 40;
        Bullet bullet = new Bullet();
        bullet.width = 4;
        // The sprite spans x 10 to 40 and y 20 to 60. A bullet 4 wide hits from x 6 (6 + 4 = 10,
        // edges touching) up to x 40. Its y must be 20 to 59, so 19 and 60 miss.
        assertTrue(hits(sprite, bullet, 11, 20));
        assertTrue(hits(sprite, bullet, 35, 59));
        assertTrue(hits(sprite, bullet, 8, 30));
        assertTrue(hits(sprite, bullet, 38, 30));
        assertTrue(hits(sprite, bullet, 6, 30));
        assertTrue(hits(sprite, bullet, 40, 30));
        assertFalse(hits(sprite, bullet, 5, 30));
        assertFalse(hits(sprite, bullet, 41, 30));
        assertFalse(hits(sprite, bullet, 20, 19));
        assertFalse(hits(sprite, bullet, 20, 60));
    }

    @Test
    @Order(12)
    void enemyShotsEndAtTheCanvasEdges() {
        Explosion falling = new Explosion(canvas, 0, 50, canvas.canvasHeight - 1, 0, 512);
        falling.update();
        // From the last row, one step down still leaves it active, and the next step ends it.
        assertEquals(1, falling.active);
        falling.update();
        assertEquals(0, falling.active);

        Explosion atTheEdge = new Explosion(canvas, 0, 0, 50, 256, 256);
        atTheEdge.update();
        assertEquals(0, atTheEdge.active);

        // Past the top left corner it goes on off the screen, then ends.
        Explosion leaving = new Explosion(canvas, 0, 2, 2, -1024, -1024);
        leaving.update();
        // A velocity of -1024 moves it 4 pixels per update: 2 - 4 = -2 on both axes, and it is
        // still active.
        assertEquals(-2, leaving.x);
        assertEquals(-2, leaving.y);
        leaving.update();
        assertEquals(0, leaving.active);
    }

    @Test
    @Order(13)
    void anEnemyShotShowsEachFrameOfItsSheetInTurn() {
        Image frame = Image.createImage(30, 30);
        Graphics g = frame.getGraphics();
        Explosion shot = new Explosion(canvas, 0, 10, 10, 0, 0);
        int[] pixel = new int[1];
        int[] sheet = new int[1];
        Explosion.sheet.getRGB(sheet, 0, 1, 0, 0, 1, 1);
        // Over two full cycles of NUM_FRAMES frames held DELAY draws each, every draw is compared
        // at (10, 10) with the sheet's top-left pixel. Before each draw the area is filled black,
        // so pixels left from the previous draw are not counted.
        for (int draw = 0; draw < 2 * Explosion.NUM_FRAMES * Explosion.DELAY; draw++) {
            g.setClip(0, 0, 30, 30);
            g.setColor(0);
            g.fillRect(0, 0, 30, 30);
            shot.draw(g);
            frame.getRGB(pixel, 0, 1, 10, 10, 1, 1);
            assertEquals(sheet[0], pixel[0], "draw " + draw);
        }
    }

    @Test
    @Order(14)
    void orbitWavesReadASineTableThatFollowsTheCircle() {
        for (int angle = 0; angle < 256; angle++) {
            double turn = 2 * Math.PI * angle / 256;
            // An angle is a 256th of a turn and results are scaled by 255, within 2.5. For
            // example, angle 64 is a quarter turn, with sine near 255 and cosine near 0.
            assertEquals(255 * Math.sin(turn), GameScreen.sine(angle), 2.5, "sine " + angle);
            assertEquals(255 * Math.cos(turn), GameScreen.cosine(angle), 2.5, "cosine " + angle);
        }
    }

    /** Holds a key for this many loop passes. */
    private static void hold(int key, int frames) {
        Emulator.press(key);
        Emulator.frames(frames);
        Emulator.release(key);
        // One more pass after release, so the last move is applied before positions are read.
        Emulator.frames(1);
    }

    /**
     * Fills the one star-drop place, so a kill above the dragon drops no random star onto it,
     * which would add to the score and use up the first power tip.
     */
    private static void noStarDrop() {
        canvas.starDropId = -2;
    }

    private static void onTheDragon(int slot) {
        // Columns 2 and 3 of a sprite row hold its x and y.
        canvas.spriteTable[slot][2] = canvas.dragonX;
        canvas.spriteTable[slot][3] = canvas.dragonY;
    }

    private static int explosions() {
        int count = 0;
        for (int[] slot : canvas.spriteTable) {
            // Column 0 is 1 while the row is active, and column 5 is 20 for an explosion.
            if (slot[0] == 1 && slot[5] == 20) {
                count++;
            }
        }
        return count;
    }

    /** One volley at this weapon level from this pool index, with the loop paused. */
    private static List<Bullet> volley(int level, int from) {
        // The empty pool leaves only this volley's bullets active. With wantFire set and gameTick
        // at 0, this one updateGame call fires.
        canvas.clearPlayerShots();
        GameScreen.weaponLevel = level;
        canvas.nextShotIndex = from;
        canvas.wantFire = true;
        GameScreen.gameTick = 0;
        canvas.updateGame();
        List<Bullet> volley = new ArrayList<>();
        for (Bullet bullet : canvas.playerShots) {
            if (bullet.active == 1) {
                volley.add(bullet);
            }
        }
        return volley;
    }

    private static boolean hits(Sprite sprite, Bullet bullet, int x, int y) {
        bullet.x = x;
        bullet.y = y;
        return sprite.overlaps(bullet);
    }
}
