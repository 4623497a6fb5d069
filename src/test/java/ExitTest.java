/*
 * Launches to the menu and waits for the music, then chooses the exit item at index 5. It checks
 * state -1, the stopped player, and the cleared MIDlet instance.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.*;

/** 退出游戏 stops the music and destroys the MIDlet. */
public class ExitTest {
    @Test
    public void exitStopsTheMusicAndDestroysTheMIDlet() throws Exception {
        MainCanvas screen = Phone.launch();
        Phone.waitFor("the music", () -> screen.musicPlayer.player.getState() == Player.STARTED);
        Phone.choose(5);
        assertEquals(-1, MainCanvas.gameState);
        assertNotEquals(Player.STARTED, screen.musicPlayer.player.getState());
        Phone.waitFor("the MIDlet to end", Phone::ended);
        assertNull(MainMidlet.instance);
    }
}
