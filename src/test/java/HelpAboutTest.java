/*
 * Opens help (menu item 3) and about (item 4), which both show as game state 5 on the shared
 * infoMenu. Help's text is longer than its visible rows and scrolls by itself until select closes
 * it. The card-menu soft key closes about and clears infoMenu.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** Help and about scroll their text; select or the soft key returns to the menu. */
public class HelpAboutTest {
    @Test
    public void helpScrollsAndSelectReturnsAboutReturnsOnTheSoftKey() {
        MainCanvas screen = Phone.launch();
        Phone.choose(3);
        assertEquals(5, MainCanvas.gameState);
        GridMenu help = screen.infoMenu;
        assertTrue(help.items.length > help.visibleRows);
        Phone.waitFor("the help text to scroll", () -> help.scrollRow >= 2);
        Phone.press(Phone.SELECT);
        assertEquals(1, MainCanvas.gameState);

        Phone.choose(4);
        assertEquals(5, MainCanvas.gameState);
        assertTrue(String.join("", screen.infoMenu.items).contains("版本号：1.0.0"));
        Phone.press(Phone.CARD_MENU);
        assertEquals(1, MainCanvas.gameState);
        assertNull(screen.infoMenu);
    }
}
