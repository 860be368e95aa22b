import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The 3510 layout on a 110x110 screen: 12 px tiles, halved enemies, bitmap score, image title. */
class Layout3510Test extends SmallScreens {

    @Override
    int size() {
        return 110;
    }

    @Override
    void checkLayout() {
        assertEquals(4, GameScreen.deviceType);
        assertEquals("/3510", GameScreen.resPath);
        assertEquals(12, GameScreen.tileWidth);
        assertEquals(10, GameScreen.tileCols);
        assertEquals(11, GameScreen.tileRows);
        assertEquals(3, Bullet.speedScale);
    }

    @Override
    void checkSplash(Screen splash) {
        assertSame(canvas.splashImage, splash.drawn.get(0).image());
    }

    @Override
    void checkPlay(Screen play) {
        assertEquals(4, canvas.enemiesPerLevel);
        assertEquals(9, GameScreen.swarmSize);
        // Enemy speed is halved before the difficulty is added: wave 0's 2 becomes 0 + 2.
        assertEquals(2, ((EnemySprite) canvas.enemies.elementAt(0)).speed);
        assertTrue(play.shows(canvas.bitmapFont));
        assertFalse(play.shows(String.valueOf(GameScreen.score)));

        Emulator.key(Emulator.fireKey());
        assertTrue(canvas.charging);
        Emulator.key(Emulator.fireKey());
        assertTrue(canvas.superShotId != -1);
        Emulator.waitFor(() -> canvas.superShotId == -1, "the super shot to end");
    }

    @Override
    void checkTable(Screen table) {
        // The title is highscore.png, and four entries fit.
        assertTrue(table.drawn.get(0).image() != null && table.drawn.get(0).y() == 0);
        assertFalse(table.shows("5.EEE"));
        assertEquals(45, table.find("0").x());
    }
}
