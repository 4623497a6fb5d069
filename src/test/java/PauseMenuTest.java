import org.junit.Test;

import static org.junit.Assert.*;

/** The game menu's soft key, and hiding the canvas, pause play; the menu resumes, opens the sound settings and exits to the title. */
public class PauseMenuTest {
    @Test
    public void pauseMenuResumesOpensSoundSettingsAndExitsToTheTitle() {
        MainCanvas screen = Phone.newGame();
        Phone.press(Phone.GAME_MENU);
        assertEquals(23, MainCanvas.gameState);
        assertArrayEquals(MainCanvas.pauseMenuItems, screen.pauseMenu.items);
        Phone.press(Phone.SELECT);
        assertEquals(15, MainCanvas.gameState);

        screen.hideNotify();
        assertEquals(23, MainCanvas.gameState);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(25, MainCanvas.gameState);
        Phone.press(Phone.CARD_MENU);
        assertEquals(23, MainCanvas.gameState);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(1, MainCanvas.gameState);
        assertNull(screen.pauseMenu);
    }
}
