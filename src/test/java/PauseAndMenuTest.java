/*
 * Checks pause and the in-game list during one running game, in test order. The first test pauses
 * with '0' and compares gameTick across three loop passes to show that the world stops. The second
 * opens the main list with '#' and with key code -6. It checks that the list's items differ
 * between a game in progress and a game given up.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 15 and 16 on the 7650 layout: pause, and the list as the in-game menu. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PauseAndMenuTest {

    @Test
    @Order(1)
    void zeroPausesWithThePausedImageAndZeroResumes() {
        MagicalDragon midlet = Emulator.startLoaded();
        Emulator.toMainList();
        Emulator.toPlay();
        // During a game, the list carries Resume Game and Give up instead of New Game and High
        // Scores.
        assertEquals(List.of("Resume Game", "Give up", "Key Guide", "Sounds: On", "About", "Exit Game"),
                Emulator.items());

        Emulator.pause();
        assertTrue(Screen.paint().shows(midlet.gameCanvas.pausedImage));
        int tick = GameScreen.gameTick;
        // frameCount still advances while paused, so frames(3) returns, but gameTick stays where
        // it was.
        Emulator.frames(3);
        assertEquals(tick, GameScreen.gameTick);

        Emulator.resume();
        Emulator.frames(3);
        assertTrue(GameScreen.gameTick > tick);
    }

    @Test
    @Order(2)
    void hashOrLeftSoftKeyOpensTheMenuResumeReturnsAndGiveUpRestoresTheList() {
        MagicalDragon midlet = Emulator.midlet;
        Emulator.key('#');
        Emulator.shown(midlet.mainMenu);
        // Opening the list over a game sets state 6, the paused value.
        assertEquals(6, GameScreen.gameState);

        Emulator.select("Resume Game");
        Emulator.shown(midlet.gameCanvas);
        assertEquals(4, GameScreen.gameState);

        Emulator.key(-6);
        Emulator.shown(midlet.mainMenu);
        Emulator.select("Give up");
        // After Give up, the list stays shown and the state leaves 4. The items return to New Game
        // first and High Scores last.
        Emulator.shown(midlet.mainMenu);
        assertFalse(GameScreen.gameState == 4);
        assertEquals(List.of("New Game", "Key Guide", "Sounds: On", "About", "Exit Game", "High Scores"),
                Emulator.items());
    }
}
