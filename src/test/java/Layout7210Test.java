/*
 * Fills in the SmallScreens hooks for the 128-pixel layout. They check the static sizes chosen for
 * device type 2, the map loaded behind the splash, play in which FIRE starts no charge, and a
 * table that shows all five entries. Each hook reads the inherited canvas field together with the
 * Screen it is given.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The 7210 layout on a 128x128 screen: 16 px tiles, the map behind the splash, no super shot. */
class Layout7210Test extends SmallScreens {

    @Override
    int size() {
        return 128;
    }

    @Override
    void checkLayout() {
        assertEquals(2, GameScreen.deviceType);
        assertEquals("/7210", GameScreen.resPath);
        assertEquals(16, GameScreen.tileWidth);
        // 16-pixel tiles across 128 pixels give 128 / 16 = 8 columns.
        assertEquals(8, GameScreen.tileCols);
        assertEquals(9, GameScreen.tileRows);
        assertEquals(5, Bullet.speedScale);
    }

    @Override
    void checkSplash(Screen splash) {
        // Segment 7 is loaded for the map that scrolls behind the splash image.
        assertEquals(40 + 17, canvas.mapRows);
        // The first thing drawn, at x 0, is not splashImage itself.
        assertNotSame(canvas.splashImage, splash.drawn.get(0).image());
        assertEquals(0, splash.drawn.get(0).x());
    }

    @Override
    void checkPlay(Screen play) {
        assertEquals(8, canvas.enemiesPerLevel);
        assertEquals(15, GameScreen.swarmSize);
        assertTrue(play.shows(String.valueOf(GameScreen.score)));
        // With no image in spriteImages[4], FIRE neither sets charging nor gives superShotId a
        // slot; it stays -1.
        assertNull(canvas.spriteImages[4]);
        Emulator.key(Emulator.fireKey());
        assertFalse(canvas.charging);
        assertEquals(-1, canvas.superShotId);
    }

    @Override
    void checkTable(Screen table) {
        assertTrue(table.shows(GameText.highScoresLabel));
        assertTrue(table.shows("5.EEE"));
        // The score column of the table starts at x 70 on this layout.
        assertEquals(70, table.find("0").x());
    }
}
