/*
 * Starts one new game and drives it with key presses and waits on the static player and canvas
 * fields, checking the facing codes, the camera offset, the jump height, the attack state and the
 * respawn after a life is lost.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** Walking, jumping, attacking, gravity and landing, the camera following, and a fall off the map. */
public class PlayTest {
    @Test
    public void walkJumpAttackFollowAndFallOffTheMap() {
        Phone.newGame();
        CharacterSprite player = MainCanvas.player;
        // The starting height is kept so that the landing can be checked against the exact ground
        // level, not just a return to standing.
        int groundY = player.posY;
        int startX = player.posX;
        Phone.hold('6', "a walk right", () -> player.posX >= startX + 40);
        assertEquals(4, player.facing);
        assertTrue("the camera follows", MainCanvas.cameraX < 0);
        // Each move waits for state 0 before the next key, so every step starts from standing
        // rather than mid-walk.
        Phone.waitFor("standing", () -> player.state == 0);
        int x = player.posX;
        Phone.hold(Phone.LEFT, "a walk left", () -> player.posX <= x - 8);
        assertEquals(2, player.facing);
        Phone.waitFor("standing", () -> player.state == 0);

        Phone.press('2');
        Phone.waitFor("the jump's top", () -> player.posY <= groundY - 50);
        Phone.waitFor("the landing", () -> player.state == 0 && player.posY == groundY);

        Phone.press('5');
        assertEquals(4, player.state);
        Phone.waitFor("the attack's end", () -> player.state == 0);

        // The wait ends on extraLives reaching 2 rather than on a position, so it covers the fall,
        // the lost life and the respawn in one step.
        Phone.hold(Phone.RIGHT, "a fall into the pit", () -> player.extraLives == 2);
        assertTrue("respawned at column 3", player.posX < 100);
        assertEquals(player.maxHealth, player.health);
        assertEquals(15, MainCanvas.gameState);
    }
}
