/*
 * Starts a new game, opens the pause menu by key presses and picks its second item, then opens
 * both record stores directly to check what the save wrote before the menu returns.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.*;

/** Saving from the pause menu writes the records Ssss and CARD, shows the notice, then returns to the pause menu. */
public class SaveGameTest {
    @Test
    public void saveWritesBothStoresShowsTheNoticeAndReturnsToThePauseMenu() throws Exception {
        MainCanvas screen = Phone.newGame();
        Phone.press('1');
        Phone.press(Phone.GAME_MENU);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        // State 22 is the saving notice, which moves on by itself to state 23, awaited below.
        assertEquals(22, MainCanvas.gameState);
        assertEquals("正在保存游戏...", screen.textMenu.items[0]);
        RecordStore game = RecordStore.openRecordStore("Ssss", false);
        assertEquals(1, game.getNumRecords());
        game.closeRecordStore();
        RecordStore cards = RecordStore.openRecordStore("CARD", false);
        // Only the CARD records are checked byte for byte; for Ssss just the record count is
        // checked.
        assertArrayEquals(new byte[] { 0, 1, 2 }, cards.getRecord(3));
        assertArrayEquals(new byte[] { 1 }, cards.getRecord(4));
        cards.closeRecordStore();
        Phone.waitFor("the pause menu", () -> MainCanvas.gameState == 23);
        assertNotNull(screen.pauseMenu);
    }
}
