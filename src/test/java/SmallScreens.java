import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Job 21: the start, a level played to its end and the high-score table on a small screen, with
 * the headless emulator given that screen size. Each layout's class runs in a JVM of its own.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
abstract class SmallScreens {

    static GameScreen canvas;

    /** The screen's width and height. */
    abstract int size();

    /** deviceType, resource folder, tiles, map buffer and bullet speed of the layout. */
    abstract void checkLayout();

    abstract void checkSplash(Screen splash);

    /** Enemy counts, the HUD score and the super shot in play. */
    abstract void checkPlay(Screen play);

    abstract void checkTable(Screen table);

    @Test
    @Order(1)
    void startsOnItsOwnLayoutAndResourcesUpToTheMainList() {
        String size = String.valueOf(size());
        canvas = Emulator.startLoaded("--resizableDevice", size, size).gameCanvas;
        assertEquals(size(), GameScreen.screenWidth);
        assertEquals(size(), GameScreen.screenHeight);
        checkLayout();
        Screen splash = Screen.paint();
        assertTrue(splash.shows(canvas.splashImage));
        checkSplash(splash);

        Emulator.toMainList();
        assertEquals(List.of("New Game", "Key Guide", "Sounds: On", "About", "High Scores", "Exit Game"),
                Emulator.items());
    }

    @Test
    @Order(2)
    void aLevelPlaysFromItsFirstWaveToItsEnd() {
        Emulator.toPlay();
        assertEquals(GameScreen.tileCols, canvas.mapWidth);
        Emulator.waitFor(() -> canvas.enemies.size() >= 6, "the first wave");
        checkPlay(Screen.paint());

        Emulator.toLevelEnd();
        Emulator.waitFor(() -> GameScreen.levelComplete, "the level to complete");
        Emulator.toNextLevel(1);
    }

    @Test
    @Order(3)
    void highScoresShowTheTableAsTheLayoutLaysItOut() {
        Emulator.key('#');
        Emulator.shown(Emulator.midlet.mainMenu);
        Emulator.select(GameText.giveUpLabel);
        Emulator.select(GameText.highScoresLabel);
        Emulator.shown(canvas);
        assertEquals(14, GameScreen.gameState);
        Screen table = Screen.paint();
        assertTrue(table.shows("1.AAA") && table.shows("4.DDD"));
        assertTrue(table.find("1.AAA").y() < table.find("2.BBB").y());
        checkTable(table);
    }
}
