/*
 * Plays games through to the name form and checks how a finished score enters the high-score
 * table, both in GameScreen's playerScores and playerNames arrays and in the record store
 * "MagicalDragonScore". The ordered tests share one MIDlet and one table. The first stores ZED
 * with 1234, the second finds that entry on the painted table, and the third submits an empty name
 * and expects arrays and store unchanged. The fourth calls isHighScore and insertScore directly on
 * a table it writes itself.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 18 and 19 on the 7650 layout, and the table rules they rest on. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HighScoreTest {

    @Test
    @Order(1)
    void doneOnTheNameFormEntersTheScoreIntoTheStoredTable() throws Exception {
        MagicalDragon midlet = Emulator.startLoaded();
        Emulator.toMainList();
        GameScreen canvas = midlet.gameCanvas;
        playUntilTheNameForm(1234);

        // The field takes three characters at most.
        assertThrows(IllegalArgumentException.class, () -> canvas.nameField.setString("ZEDS"));
        // Done then inserts 1234 ahead of every entry and shows the canvas in state 14, the table.
        canvas.nameField.setString("ZED");
        Emulator.command(midlet.doneCommand, canvas.form);
        Emulator.shown(canvas);
        assertEquals(14, GameScreen.gameState);
        // The test polls the array for the new name, then syncs once more with the display before
        // reading the record store.
        Emulator.waitFor(() -> "ZED".equals(canvas.playerNames[0]), "the new entry");
        Emulator.sync();
        assertEquals(1234, canvas.playerScores[0]);
        assertEquals("1234 ZED", stored(0));
        // The field is emptied after an entry. The third test relies on this when it presses Done
        // without typing, which submits an empty name.
        assertEquals("", canvas.nameField.getString());
    }

    @Test
    @Order(2)
    void theTableShowsTheEntriesAndHashOpensTheList() {
        MagicalDragon midlet = Emulator.midlet;
        Emulator.key('#');
        Emulator.shown(midlet.mainMenu);
        Emulator.select("High Scores");
        Emulator.shown(midlet.gameCanvas);
        assertEquals(14, GameScreen.gameState);

        Screen screen = Screen.paint();
        assertTrue(screen.shows(GameText.highScoresLabel));
        // On the painted table, rank and name start at x 10 and the score column at x 85.
        assertEquals(10, screen.find("1.ZED").x());
        assertEquals(85, screen.find("1234").x());
        // The 7650 lists the first four entries.
        assertTrue(screen.shows("4.CCC"));
        assertFalse(screen.drawn.stream().anyMatch(d -> d.text() != null && d.text().startsWith("5.")));
        assertTrue(screen.find("1.ZED").y() < screen.find("2.AAA").y());
        assertTrue(screen.shows(GameText.menuHintText));
    }

    @Test
    @Order(3)
    void anEmptyNameStoresNothing() throws Exception {
        MagicalDragon midlet = Emulator.midlet;
        GameScreen canvas = midlet.gameCanvas;
        Emulator.key('#');
        Emulator.shown(midlet.mainMenu);
        playUntilTheNameForm(700);
        String[] names = canvas.playerNames.clone();
        int[] scores = canvas.playerScores.clone();

        Emulator.command(midlet.doneCommand, canvas.form);
        Emulator.shown(canvas);
        Screen.paint();
        assertArrayEquals(names, canvas.playerNames);
        assertArrayEquals(scores, canvas.playerScores);
        // The second record still reads 0 AAA, so no entry was shifted down in the store.
        assertEquals("0 AAA", stored(1));
    }

    @Test
    @Order(4)
    void tiesQualifyAndANewScoreGoesAheadOfItsEqualsPushingTheLastOut() throws Exception {
        GameScreen canvas = Emulator.midlet.gameCanvas;
        // Set to 500, 300, 200, 100, 50. A score qualifies when it is at least the last entry, so
        // 50 does and 49 does not.
        System.arraycopy(new int[] {500, 300, 200, 100, 50}, 0, canvas.playerScores, 0, 5);
        System.arraycopy(new String[] {"AAA", "BBB", "CCC", "DDD", "EEE"}, 0, canvas.playerNames, 0, 5);
        assertTrue(canvas.isHighScore(50));
        assertFalse(canvas.isHighScore(49));

        // 300 ties BBB and goes ahead of it, everything below moves down one, and EEE's 50 drops
        // off. The store follows: record 2 becomes 300 NEW and record 5 becomes 100 DDD.
        canvas.insertScore(300, "NEW");
        assertArrayEquals(new int[] {500, 300, 300, 200, 100}, canvas.playerScores);
        assertArrayEquals(new String[] {"AAA", "NEW", "BBB", "CCC", "DDD"}, canvas.playerNames);
        assertEquals("300 NEW", stored(1));
        assertEquals("100 DDD", stored(4));

        // 49 is below the last entry, 100, so the table keeps DDD in the fifth place.
        canvas.insertScore(49, "LOW");
        assertEquals("DDD", canvas.playerNames[4]);
    }

    /** A new game whose last life is lost to an enemy shot, with this score, up to the name form. */
    private static void playUntilTheNameForm(int score) {
        GameScreen canvas = Emulator.midlet.gameCanvas;
        Emulator.toPlay();
        // Score and life set directly; with energy 1, the shot on the dragon takes the last life.
        GameScreen.score = score;
        GameScreen.lives = 1;
        GameScreen.energy = 1;
        Emulator.shotAtTheDragon();
        Emulator.shown(canvas.form);
    }

    /** Entry i as the RMS store holds it: "score name". */
    private static String stored(int entry) throws Exception {
        RecordStore store = RecordStore.openRecordStore("MagicalDragonScore", false);
        try {
            // Record ids start at 1, so entry i is record i + 1. Each record is an int score
            // followed by a UTF name.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(entry + 1)));
            return in.readInt() + " " + in.readUTF();
        } finally {
            store.closeRecordStore();
        }
    }
}
