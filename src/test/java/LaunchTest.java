import org.junit.Test;

import static org.junit.Assert.*;

/** A first launch passes the billing check, shows the splash, opens the common pack and reaches the menu with music. */
public class LaunchTest {
    @Test
    public void firstLaunchShowsSplashThenMenuWithMusic() {
        Phone.launchOnly();
        Phone.waitFor("the splash on screen", () -> Phone.shown() && Phone.screen.splashImage != null);
        Phone.waitFor("the second splash image", () -> MainCanvas.gameState == 0 && Phone.screen.frameCount >= 12 && Phone.screen.splashImage != null);
        Phone.waitFor("the main menu", () -> MainCanvas.gameState == 1);
        assertNotNull(MainCanvas.commonPack.getImage("/swk_w.png"));
        assertNull(Phone.screen.splashImage);
        assertNotNull(Phone.screen.titleImage);
        assertEquals(1, MainCanvas.settings[0]);
        assertNotNull(Phone.screen.musicPlayer.player);
    }
}
