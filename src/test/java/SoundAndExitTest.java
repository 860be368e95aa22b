/*
 * Three ordered tests share the emulator started in the first and the MIDlet it holds, and each
 * starts from where the one before left the game. The sound setting is one single-byte record in
 * the RMS store named MagicalDragonSettings, which the helpers read and overwrite directly.
 * Toggling Sounds changes soundOn and whether playSound starts a tone, while the stored byte stays
 * unchanged; buildMenus reads that byte back; and exit writes it only after Yes.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

/** Jobs 5 and 6: the sound setting, the exit warning, and the setting kept in RMS. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SoundAndExitTest {

    private static final int PLAYING = 0;

    @Test
    @Order(1)
    void soundsItemFlipsItsLabelAndPlaySoundObeysIt() throws Exception {
        Emulator.startLoaded();
        Emulator.toMainList();
        // A first start stores the default, sound on.
        assertTrue(GameScreen.soundOn);
        assertArrayEquals(new byte[] {1}, storedSetting());

        Emulator.select("Sounds: On");
        assertEquals("Sounds: Off", Emulator.items().get(2));
        assertFalse(GameScreen.soundOn);
        // Stopping first sets the state to 1, so the check below shows that playSound did not
        // start the tone.
        GameScreen.sounds[2].stop();
        GameScreen.playSound(2);
        assertTrue(GameScreen.sounds[2].getState() != PLAYING);

        Emulator.select("Sounds: Off");
        assertEquals("Sounds: On", Emulator.items().get(2));
        GameScreen.playSound(2);
        assertEquals(PLAYING, GameScreen.sounds[2].getState());

        // The change is kept in memory only until exit is confirmed.
        Emulator.select("Sounds: On");
        // Three toggles leave sound off, yet the stored byte is still 1 from the first start.
        assertArrayEquals(new byte[] {1}, storedSetting());
        assertFalse(GameScreen.soundOn);
    }

    @Test
    @Order(2)
    void buildMenusReadsTheStoredSettingBack() throws Exception {
        MagicalDragon midlet = Emulator.midlet;
        // Any stored value but 1 means off.
        for (byte value : new byte[] {0, 2}) {
            // Forced on every pass, so an Off result can only come from the stored byte; 0 and
            // then 2 are tried.
            GameScreen.soundOn = true;
            store(value);
            // The list is rebuilt here, so items() reads the label as it stands after the stored
            // byte was read.
            midlet.buildMenus();
            assertFalse(GameScreen.soundOn);
            assertEquals("Sounds: Off", Emulator.items().get(2));
        }

        midlet.showMainList();
        Emulator.shown(midlet.mainMenu);
        Emulator.select("Sounds: Off");
        // Sound is on again while the store still holds 2, so test 3 can tell whether exit writes
        // the current setting.
        assertTrue(GameScreen.soundOn);
    }

    @Test
    @Order(3)
    void exitWarnsNoReturnsAndYesStoresTheSettingAndEnds() throws Exception {
        MagicalDragon midlet = Emulator.midlet;
        Emulator.select("Exit Game");
        Emulator.waitFor(() -> Emulator.current() instanceof Form, "the exit warning");
        Form warning = (Form) Emulator.current();
        assertEquals(GameText.exitWarningTitle, warning.getTitle());
        assertEquals(GameText.exitWarningText, ((StringItem) warning.get(0)).getText());
        // No goes back to the main list; the store is left as it is.
        Emulator.command(midlet.noCommand, warning);
        Emulator.shown(midlet.mainMenu);

        Emulator.select("Exit Game");
        Emulator.waitFor(() -> Emulator.current() instanceof Form, "the exit warning");
        // Commands are handled on the caller's thread; a destroyed MIDlet's display takes no more
        // events to wait on.
        Emulator.access().commandAction(midlet.yesCommand, Emulator.current());
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        // The 2 written in test 2 has been replaced by 1, taken from soundOn being true.
        assertArrayEquals(new byte[] {1}, storedSetting());
    }

    private static void store(byte value) throws Exception {
        // Opened with createIfNecessary false, which makes RMS throw if the game has not yet
        // created the store.
        RecordStore store = RecordStore.openRecordStore("MagicalDragonSettings", false);
        store.setRecord(1, new byte[] {value}, 0, 1);
        store.closeRecordStore();
    }

    private static byte[] storedSetting() throws Exception {
        RecordStore store = RecordStore.openRecordStore("MagicalDragonSettings", false);
        try {
            // Exactly one record is expected; a second one written by the game would fail here.
            assertEquals(1, store.getNumRecords());
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }
}
