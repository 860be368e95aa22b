/*
 * Ends a game twice by losing the last life to a ram. Each test starts a new game, clears the map,
 * sets lives to 1 and puts a still enemy on the dragon. The ordered tests share the running MIDlet
 * through Emulator.midlet: the first starts it, and the second reuses it after the first has
 * reached the name form. The first expects the game-over image and then the form. The second fills
 * the table so the score cannot enter it, and expects the list instead.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Job 17 on the 7650 layout: the last life lost, GAME OVER, then the name form or the list. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameOverTest {

    @Test
    @Order(1)
    void aRamOnTheLastLifeShowsGameOverThenTheNameForm() {
        MagicalDragon midlet = Emulator.startLoaded();
        GameScreen canvas = midlet.gameCanvas;
        Emulator.toMainList();
        ramOnTheLastLife();
        Emulator.waitFor(() -> GameScreen.gameOverPending, "game over");
        assertEquals(0, GameScreen.lives);
        assertEquals(6, GameScreen.gameState);
        // While gameOverPending is set, the state reads 6, the same value as pause, and
        // gameOverImage is drawn.
        assertTrue(Screen.paint().shows(canvas.gameOverImage));

        Emulator.shown(canvas.form);
        assertEquals(8, GameScreen.gameState);
        assertEquals(GameText.newGameLabel, Emulator.items().get(0));
    }

    @Test
    @Order(2)
    void aScoreBelowTheWholeTableReturnsToTheMainList() {
        MagicalDragon midlet = Emulator.midlet;
        // With every entry at 1000, a score below 1000 is not a high score, so the form is
        // skipped.
        Arrays.fill(midlet.gameCanvas.playerScores, 1000);
        ramOnTheLastLife();
        Emulator.waitFor(() -> GameScreen.gameOverPending, "game over");
        Emulator.shown(midlet.mainMenu);
        assertEquals(8, GameScreen.gameState);
    }

    /** A new game whose dragon is rammed with one life left. */
    private static void ramOnTheLastLife() {
        GameScreen canvas = Emulator.midlet.gameCanvas;
        Emulator.toPlay();
        Emulator.clearMap();
        GameScreen.lives = 1;
        // At the dragon's own x and y the enemy overlaps it, and a still enemy stays there until
        // the ram.
        canvas.enemies.addElement(Emulator.stillEnemy(1, canvas.dragonX, canvas.dragonY));
    }
}
