import org.junit.Test;

import static org.junit.Assert.*;

/** A new game loads the player, level pack 1 and its script behind the loading bar, shows the level text, then plays. */
public class NewGameTest {
    @Test
    public void newGameLoadsLevelOneBehindTheBarThenPlays() {
        Phone.launch();
        Phone.choose(0);
        Phone.waitFor("the loading bar", () -> MainCanvas.gameState == 8 && Phone.screen.totalLines > 4 && Phone.screen.barWidth > 0);
        assertNotNull(MainCanvas.player);
        Phone.waitFor("the level text", () -> MainCanvas.gameState == 22);
        assertEquals("第一关", Phone.screen.textMenu.items[0]);
        assertEquals(5, MainCanvas.spriteCount);
        assertEquals(64, MainCanvas.mapCols);
        Phone.waitFor("play", () -> MainCanvas.gameState == 15);
        assertFalse(ScaledCanvas.inputLocked);
    }
}
