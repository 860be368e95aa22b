import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Jobs 13, 14 and 20 on the 7650 layout: one game through all six levels of levels.tmf, each
 * ended at its code 60, with the warnings and bosses of levels 2, 4 and 6, the ending and the
 * list after it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LevelsTest {

    static GameScreen canvas;

    @Test
    @Order(1)
    void codeSixtyWithNoEnemiesLeftCompletesTheLevelAndTheFlyOutStartsTheNext() {
        MagicalDragon midlet = Emulator.startLoaded();
        canvas = midlet.gameCanvas;
        Emulator.toMainList();
        Emulator.toPlay();

        int end = Emulator.toLevelEnd();
        Emulator.waitFor(() -> GameScreen.levelComplete, "the level to complete");
        assertEquals(0, canvas.mapEventLayer[end * canvas.mapWidth]);
        assertTrue(Screen.paint().shows("LEVEL COMPLETED"));
        int y = canvas.dragonY;
        Emulator.waitFor(() -> canvas.dragonY < y || GameScreen.levelNumber == 2, "the fly-out");

        Emulator.waitFor(() -> GameScreen.levelNumber == 2 && GameScreen.showingIntro, "the next intro");
        Emulator.waitFor(() -> canvas.textRevealCount > 10, "the intro frame to open");
        assertEquals(GameText.waveHints[1].trim(), String.join("", GameScreen.helpLines).trim());
        Emulator.pageIntro();
        assertEquals(62 + 17, canvas.mapRows);
    }

    @Test
    @Order(2)
    void levelTwoWarnsOfTheHydraAndSendsTwoOnceTheScreenIsClear() {
        meetBoss(46, GameText.warningHints[1], List.of(30, 27));
        assertEquals(3, canvas.bossImages.length);
        endBossLevel();
    }

    @Test
    @Order(3)
    void levelFourWarnsOfTheOctopusWhichHoldsTheScrollOnceTheLevelEndIsRead() {
        finishLevel();
        assertEquals(4, GameScreen.levelNumber);
        meetBoss(47, GameText.warningHints[2], List.of(28));
        Emulator.waitFor(() -> canvas.scrollLocked, "the octopus to hold the scroll");
        assertTrue(GameScreen.levelEndPending);
        endBossLevel();
    }

    @Test
    @Order(4)
    void completingLevelSixAfterTheSpiderShowsTheEndingThenTheNameForm() {
        finishLevel();
        assertEquals(6, GameScreen.levelNumber);
        meetBoss(48, GameText.warningHints[3], List.of(29));
        Emulator.killAll();

        Emulator.waitFor(() -> canvas.endingScreen && canvas.endingTextVisible, "the ending");
        assertEquals(GameText.endingText.trim(), String.join("", GameScreen.helpLines).trim());
        Emulator.waitFor(() -> canvas.textRevealCount > 10, "the ending frame to open");
        assertTrue(Screen.paint().shows((String) GameScreen.helpLines.elementAt(0)));
        while (canvas.endingTextVisible) {
            Emulator.fire();
        }
        Emulator.shown(canvas.form);
        assertEquals(8, GameScreen.gameState);
        assertTrue(Emulator.items().contains(GameText.newGameLabel));

        // Done shows the table, and '#' there opens the list again; New Game starts level 1.
        Emulator.command(Emulator.midlet.doneCommand, canvas.form);
        Emulator.shown(canvas);
        Emulator.key('#');
        Emulator.shown(Emulator.midlet.mainMenu);
        Emulator.toPlay();
        assertEquals(1, GameScreen.levelNumber);
    }

    /** Warning rows with this code show their box; the boss code after them brings the boss. */
    private static void meetBoss(int warningCode, String[] warning, List<Integer> bosses) {
        Emulator.jumpTo(Emulator.rowOf(warningCode));
        Emulator.killAll();
        Emulator.waitFor(() -> canvas.mapCode == warningCode, "the warning rows");
        Emulator.waitFor(() -> {
            Screen screen = Screen.paint();
            return screen.shows(warning[0]) && screen.shows(warning[1]);
        }, "the warning box");
        Emulator.waitFor(() -> kinds().equals(bosses), "the boss");
        for (Object enemy : canvas.enemies.toArray()) {
            assertTrue(((EnemySprite) enemy).hasHealthBar);
        }
    }

    /** The boss killed; the code 60 beyond it then ends the level, and the next one starts. */
    private static void endBossLevel() {
        int level = GameScreen.levelNumber;
        Emulator.killAll();
        Emulator.toNextLevel(level);
    }

    /** Straight to the level's code 60 with the screen cleared, then through the next intro. */
    private static void finishLevel() {
        int level = GameScreen.levelNumber;
        Emulator.toLevelEnd();
        Emulator.toNextLevel(level);
    }

    private static List<Integer> kinds() {
        return Arrays.stream(canvas.enemies.toArray()).map(e -> ((EnemySprite) e).kind).collect(Collectors.toList());
    }
}
