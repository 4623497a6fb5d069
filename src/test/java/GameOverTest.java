import org.junit.Test;

import static org.junit.Assert.*;

/** Out of lives the game shows 游戏结束, and any key returns to the title. */
public class GameOverTest {
    @Test
    public void thirdFallEndsTheGameAndAnyKeyReturnsToTheTitle() {
        Phone.newGame();
        Phone.hold(Phone.RIGHT, "three falls into the pit", () -> MainCanvas.gameState == 16);
        assertEquals(0, MainCanvas.player.extraLives);
        Phone.press('7');
        assertEquals(1, MainCanvas.gameState);
    }
}
