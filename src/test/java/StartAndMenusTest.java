/*
 * Four ordered tests drive one emulator started in the first, on the default layout, where
 * deviceType is 1 and resources come from /7650. Each test leaves the game where the next one
 * starts: the splash (state 15), the story pages (state 16), the main list (state 8), and then the
 * About and Key Guide forms. Frames are painted through Screen and checked by the text and images
 * they drew.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 1-4 on the 7650 layout: start, story screen, main list, About and Key Guide. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartAndMenusTest {

    @Test
    @Order(1)
    void startShowsTheSplashUntilLoadedThenABlinkingPrompt() {
        MagicalDragon midlet = Emulator.start();
        Emulator.waitFor(() -> Emulator.current() == midlet.gameCanvas, "the canvas to show");
        assertEquals(15, GameScreen.gameState);
        assertEquals(1, GameScreen.deviceType);
        assertEquals("/7650", GameScreen.resPath);

        // The prompt check waits until the bar is full, after which the loading text must no
        // longer be drawn.
        Emulator.waitFor(() -> GameScreen.loadProgress == GameScreen.introBarMax, "the loading bar to fill");
        // The prompt is drawn on every other loop pass only.
        Set<Boolean> prompt = new HashSet<>();
        // Stops as soon as both a frame with the prompt and one without it have been seen; if the
        // frames alternate, that takes two passes out of at most ten.
        for (int i = 0; i < 10 && prompt.size() < 2; i++) {
            Screen screen = Screen.paint();
            assertTrue(screen.shows(midlet.gameCanvas.splashImage));
            assertFalse(screen.shows(GameText.loadingText));
            prompt.add(screen.shows("Press any key"));
            // One loop pass between paints lets the blink change.
            Emulator.frames(1);
        }
        assertEquals(Set.of(true, false), prompt);
    }

    @Test
    @Order(2)
    void anyKeyOpensTheStoryAndFirePagesToTheMainList() {
        MagicalDragon midlet = Emulator.midlet;
        Emulator.key('7');
        assertEquals(16, GameScreen.gameState);
        // helpLines are joined with no separator, and both sides are trimmed, so only the text
        // itself is compared.
        assertEquals(GameText.storyText.trim(), String.join("", GameScreen.helpLines).trim());

        // The test waits until more than ten characters are revealed before the first line is
        // drawn and checked.
        Emulator.waitFor(() -> midlet.gameCanvas.textRevealCount > 10, "the scroll frame to open");
        assertTrue(Screen.paint().shows((String) GameScreen.helpLines.elementAt(0)));
        int pages = 0;
        // Each fire turns one page; the loop ends once the state leaves 16.
        while (GameScreen.gameState == 16) {
            Emulator.fire();
            pages++;
        }
        Emulator.shown(midlet.mainMenu);
        // Ceiling division: with 23 lines and 8 rows per screen, (23 + 7) / 8 gives 3 pages.
        assertEquals((GameScreen.helpLines.size() + GameScreen.rowsPerScreen - 1) / GameScreen.rowsPerScreen, pages);
        assertEquals(8, GameScreen.gameState);
    }

    @Test
    @Order(3)
    void theMainListOffersTheGameSettingsAndExit() {
        // High Scores is left out on the 7650 until a game has been played.
        assertEquals(List.of("New Game", "Key Guide", "Sounds: On", "About", "Exit Game"), Emulator.items());
        // commandAction matches the items by reference, so they must be GameText's own strings.
        assertSame(GameText.newGameLabel, Emulator.midlet.mainMenu.getString(0));
        // Exit is at index 4 because High Scores is not in this list.
        assertSame(GameText.exitGameLabel, Emulator.midlet.mainMenu.getString(4));
    }

    @Test
    @Order(4)
    void aboutAndKeyGuideShowTheirTextAndBackReturnsToTheList() {
        MagicalDragon midlet = Emulator.midlet;
        // Built here with GameText's label rather than taken from the form, and passed in as the
        // Back command.
        Command back = new Command(GameText.backLabel, Command.BACK, 0);

        Emulator.select("About");
        Emulator.shown(midlet.aboutForm);
        assertEquals("About", midlet.aboutForm.getTitle());
        assertEquals(GameText.aboutText, text(midlet.aboutForm));
        Emulator.command(back, midlet.aboutForm);
        Emulator.shown(midlet.mainMenu);

        Emulator.select("Key Guide");
        Emulator.shown(midlet.keyGuideForm);
        assertEquals(GameText.keyGuideText, text(midlet.keyGuideForm));
        Emulator.command(back, midlet.keyGuideForm);
        Emulator.shown(midlet.mainMenu);
    }

    private static String text(Form form) {
        // Expects the form's first item to be a StringItem; the cast fails otherwise.
        return ((StringItem) form.get(0)).getText();
    }
}
