/*
 * Plays a new level 1 game through the Phone helper until the kind-5 boss in sprite slot 4 is on
 * screen. It then checks that walking right leaves cameraX fixed and that fighting brings up the
 * boss's hint. A seeded defeat must drop a life, and playing on into the trigger must load the
 * final level 6.
 */
import java.util.Random;

import org.junit.Test;

import static org.junit.Assert.*;

/** The kind-5 boss locks the scroll and shows its hint, drops a life when defeated; walking on into the trigger cell leads to level 6. */
public class BossAndTriggerTest {
    @Test
    public void bossLocksTheScrollThenTheTriggerLeadsToTheFinalLevel() {
        MainCanvas screen = Phone.newGame();
        CharacterSprite player = MainCanvas.player;
        CharacterSprite boss = MainCanvas.sprites[4];
        assertEquals(5, boss.kind);
        Phone.advance("the boss on screen", () -> screen.isOnScreen(boss));
        int cameraX = MainCanvas.cameraX;
        int screenX = player.posX + cameraX;
        // The walk ends after 12 pixels of on-screen movement or once the player's state is 10, so
        // the loop cannot hang; either way the camera must not have scrolled.
        Phone.hold(Phone.RIGHT, "a walk on screen", () -> player.posX + MainCanvas.cameraX >= screenX + 12 || player.state == 10);
        assertEquals(cameraX, MainCanvas.cameraX);

        Phone.fight(boss, "the boss's hint", () -> screen.messageLines != null);
        assertEquals("打死boss才能过关", screen.messageLines[0]);
        int lives = player.extraLives;
        // Seeding the shared random before the defeat fixes the drop: seed 48 gives burst type 1,
        // the extra life.
        ScaledCanvas.random = new Random(48);
        Phone.defeat(boss);
        assertEquals(1, MainCanvas.burstType);
        Phone.waitFor("the boss to leave", () -> MainCanvas.findSpriteSlot(boss.id) == -1);
        Phone.pickUpDrop();
        assertEquals(lives + 1, player.extraLives);

        // A mapCols of 40 marks level 6's map, where level 1's has 64.
        Phone.advance("the trigger", () -> MainCanvas.mapCols == 40);
        Phone.waitFor("level 6", () -> MainCanvas.gameState == 15 && MainCanvas.scriptState == 5);
        assertEquals("/6.s", screen.levelName);
        assertTrue(screen.finalLevel);
    }
}
