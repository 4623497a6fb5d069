import org.junit.Test;

import static org.junit.Assert.*;

/** Up and down cycle the six main menu items with wrap-around; select runs the item. */
public class MainMenuTest {
    @Test
    public void upAndDownWrapAndSelectRunsTheItem() {
        Phone.launch();
        Phone.press(Phone.UP);
        assertEquals(5, Phone.menuIndex());
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.menuIndex());
        for (int i = 1; i <= 3; i++) {
            Phone.press(Phone.DOWN);
            assertEquals(i, Phone.menuIndex());
        }
        Phone.press(Phone.SELECT);
        assertEquals(5, MainCanvas.gameState);
        assertNotNull(Phone.screen.infoMenu);
    }
}
