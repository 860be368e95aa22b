import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs MagicalDragon in MicroEmulator's headless host, and hands it keys and commands the way
 * the emulator's own window does: through the display's DisplayAccess.
 */
final class Emulator {

    static MagicalDragon midlet;

    private Emulator() {
    }

    /** Starts the MIDlet, with extra emulator options such as "--resizableDevice", "128", "128". */
    static MagicalDragon start(String... options) {
        ArrayList<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system"));
        args.addAll(Arrays.asList(options));
        args.add("MagicalDragon");
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(args.toArray(new String[0]));
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof MagicalDragon
                && MIDletBridge.getCurrentMIDlet() != before, "the MIDlet to start");
        midlet = (MagicalDragon) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** Starts the MIDlet and waits until the splash says "Press any key". */
    static MagicalDragon startLoaded(String... options) {
        start(options);
        waitFor(() -> current() == midlet.gameCanvas && midlet.keyGuideForm != null
                && GameScreen.loadProgress == GameScreen.introBarMax, "loading to finish");
        return midlet;
    }

    /** From the loaded splash through the story to the main list. */
    static void toMainList() {
        key('1');
        waitFor(() -> GameScreen.gameState == 16, "the story screen");
        while (GameScreen.gameState == 16) {
            fire();
        }
        shown(midlet.mainMenu);
    }

    /** New Game from the main list, then the level intro paged away: the dragon is in play. */
    static void toPlay() {
        select(GameText.newGameLabel);
        waitFor(() -> GameScreen.gameState == 4 && GameScreen.showingIntro, "the level intro");
        pageIntro();
    }

    /** FIRE through the level intro's pages; the level plays after the last. */
    static void pageIntro() {
        while (GameScreen.showingIntro) {
            fire();
        }
    }

    /** Waits for the fly-out to start the level after this one, then pages its intro. */
    static void toNextLevel(int level) {
        waitFor(() -> GameScreen.levelNumber == level + 1 && GameScreen.showingIntro, "level " + (level + 1));
        pageIntro();
    }

    /** '0' in play: the loop stops updating the world until '0' again. */
    static void pause() {
        key('0');
        assertTrue(GameScreen.gameState == 6, "paused");
    }

    static void resume() {
        key('0');
        assertTrue(GameScreen.gameState == 4, "resumed");
    }

    /** Straight on to the level's code 60 with every enemy killed; returns that row. */
    static int toLevelEnd() {
        int row = rowOf(60);
        jumpTo(row);
        killAll();
        return row;
    }

    /** An enemy of this kind, as spawnWave makes one, that stands still where it is put. */
    static EnemySprite stillEnemy(int kind, int x, int y) {
        GameScreen canvas = midlet.gameCanvas;
        return new EnemySprite(canvas, null, canvas.batImages, x, y, 1 - canvas.difficulty, 0, kind, 0);
    }

    /** An enemy shot that is on the dragon. */
    static void shotAtTheDragon() {
        GameScreen canvas = midlet.gameCanvas;
        canvas.enemyShots.addElement(new Explosion(canvas, 0, canvas.dragonX + 2, canvas.dragonY + 2, 0, 0));
    }

    /** Every enemy killed; the loop's next sweep drops them. */
    static void killAll() {
        for (Object enemy : midlet.gameCanvas.enemies.toArray()) {
            ((EnemySprite) enemy).active = 0;
        }
    }

    /** No events left on the map and no enemies on the screen. */
    static void clearMap() {
        Arrays.fill(midlet.gameCanvas.mapEventLayer, (byte) 0);
        killAll();
        waitFor(() -> midlet.gameCanvas.enemies.isEmpty(), "the enemies to go");
    }

    /** The map row whose events the loop reads now, three rows above the view. */
    static int readRow() {
        return midlet.gameCanvas.mapScrollY / GameScreen.tileHeight - 3;
    }

    /** The next row ahead of the scroll with this code in column 0. */
    static int rowOf(int code) {
        GameScreen canvas = midlet.gameCanvas;
        for (int row = readRow(); row >= 0; row--) {
            if (canvas.mapEventLayer[row * canvas.mapWidth] == code) {
                return row;
            }
        }
        throw new AssertionError("no code " + code + " ahead on the map");
    }

    /** Scrolls the map on at once, so the loop reads this row on its next pass. */
    static void jumpTo(int row) {
        GameScreen canvas = midlet.gameCanvas;
        synchronized (canvas) {
            canvas.mapScrollY = (row + 3) * GameScreen.tileHeight + canvas.difficulty;
            canvas.scrollMapSync(0);
            canvas.scrollMap(0);
        }
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static Displayable current() {
        return midlet.display.getCurrent();
    }

    /** Waits until the display shows this screen; Display.setCurrent takes effect later. */
    static void shown(Displayable screen) {
        waitFor(() -> current() == screen, screen + " to show");
    }

    /** A key pressed and released, delivered once the events before it are handled. */
    static void key(int keyCode) {
        access().keyPressed(keyCode);
        access().keyReleased(keyCode);
        sync();
    }

    static void press(int keyCode) {
        access().keyPressed(keyCode);
        sync();
    }

    static void release(int keyCode) {
        access().keyReleased(keyCode);
        sync();
    }

    /** FIRE, once the scroll frame or box has opened far enough to take it. */
    static void fire() {
        waitFor(() -> midlet.gameCanvas.textRevealCount > 10, "the text frame to open");
        key(fireKey());
    }

    static int fireKey() {
        return midlet.gameCanvas.getKeyCode(Canvas.FIRE);
    }

    /** Picks the main list's item with this text, as the implicit list reports a selection. */
    static void select(String label) {
        List list = midlet.mainMenu;
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                list.setSelectedIndex(i, true);
                access().commandAction(List.SELECT_COMMAND, list);
                sync();
                return;
            }
        }
        fail("no list item " + label + " in " + items());
    }

    static void command(Command c, Displayable d) {
        access().commandAction(c, d);
        sync();
    }

    static java.util.List<String> items() {
        java.util.List<String> items = new ArrayList<>();
        for (int i = 0; i < midlet.mainMenu.size(); i++) {
            items.add(midlet.mainMenu.getString(i));
        }
        return items;
    }

    /** Waits until the display has handled every event put before this call. */
    static void sync() {
        CountDownLatch done = new CountDownLatch(1);
        midlet.display.callSerially(done::countDown);
        try {
            assertTrue(done.await(10, TimeUnit.SECONDS), "the display's events to drain");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + (midlet == null ? "" : " (state " + GameScreen.gameState
                        + ", reveal " + midlet.gameCanvas.textRevealCount + ", current " + current() + ")"));
            }
            sleep(20);
        }
    }

    /** Waits for this many more game-loop passes. */
    static void frames(int count) {
        int target = midlet.gameCanvas.frameCount + count;
        waitFor(() -> midlet.gameCanvas.frameCount >= target, count + " frames");
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
