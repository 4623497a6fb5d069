/*
 * Launches the game, after which record 1 of store ST holds the music flag and volume. It then
 * drives the sound menu from the main menu with keys, reading ST back after each exit and finally
 * from a new canvas.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.*;

/** The sound settings turn music on and off and step the volume by 10 within 0-100, kept in record ST for the next launch. */
public class SoundSettingsTest {
    /**
     * The store is opened without creating it, so this throws if the launch did not write ST.
     */
    static byte[] stored() throws Exception {
        RecordStore st = RecordStore.openRecordStore("ST", false);
        byte[] record = st.getRecord(1);
        st.closeRecordStore();
        return record;
    }

    @Test
    public void musicOnOffAndVolumeStepsAreKeptInST() throws Exception {
        MainCanvas screen = Phone.launch();
        assertArrayEquals(new byte[] { 1, 50 }, stored());
        Phone.choose(2);
        assertEquals(25, MainCanvas.gameState);
        Phone.press(Phone.DOWN);
        // The second item turns music off and leaves the menu for state 1; the first, chosen again
        // later, turns it back on.
        Phone.press(Phone.SELECT);
        assertEquals(1, MainCanvas.gameState);
        assertArrayEquals(new byte[] { 0, 50 }, stored());

        Phone.choose(2);
        Phone.press(Phone.SELECT);
        assertArrayEquals(new byte[] { 1, 50 }, stored());

        Phone.choose(2);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // Seven steps of 10 from 50 would reach 120, so the volume stops at 100. Twelve presses of
        // '4' would then reach -20 and stop at 0, and one '6' gives the 10 that is saved.
        for (int i = 0; i < 7; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals("音量:100", screen.soundMenu.items[2]);
        for (int i = 0; i < 12; i++) {
            Phone.press('4');
        }
        assertEquals(0, screen.musicVolume);
        Phone.press('6');
        Phone.press(Phone.SELECT);
        assertArrayEquals(new byte[] { 1, 10 }, stored());
        assertEquals(1, MainCanvas.gameState);

        // A new canvas reads the volume saved in ST back as 10, so the setting carries over to the
        // next launch.
        MainCanvas relaunched = new MainCanvas();
        relaunched.running = false;
        assertEquals("the next launch reads ST", 10, relaunched.musicVolume);
    }
}
