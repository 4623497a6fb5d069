/*
 * Follows the wolf in sprite slot 1 of level 1 as it chases, turns at the pit's edge and attacks
 * once the player has jumped the pit. It is then hit and knocked back, and a seeded defeat drops a
 * card that the player picks up.
 */
import java.util.Random;

import org.junit.Test;

import static org.junit.Assert.*;

/** A walking enemy chases, turns at an edge, attacks, flashes and is knocked back when hit, dies and drops a card that the player picks up. */
public class EnemiesTest {
    @Test
    public void wolfChasesTurnsAtTheEdgeAttacksIsHitDiesAndDropsACard() {
        MainCanvas screen = Phone.newGame();
        CharacterSprite player = MainCanvas.player;
        CharacterSprite wolf = MainCanvas.sprites[1];
        assertEquals(1, wolf.kind);
        Phone.hold(Phone.RIGHT, "the pit's edge", () -> player.posX >= 120);
        Phone.waitFor("the wolf to chase to the pit's edge", () -> wolf.posX < 180);
        // Facing 4 is right, as in Phone.fight, so the wolf has turned away from the pit while
        // still short of x 180.
        Phone.waitFor("the wolf to turn at the edge", () -> wolf.facing == 4 && wolf.posX < 180);
        assertEquals(83, wolf.posY);

        Phone.jumpThePit();
        Phone.waitFor("the wolf's attack", () -> player.health < 100);

        Phone.fight(wolf, "a hit", () -> wolf.hurt);
        int before = wolf.posX;
        int facing = player.facing;
        assertTrue(wolf.health < wolf.maxHealth);
        // The knock-back pushes the wolf the way the player faced when striking: right for facing
        // 4, otherwise left.
        Phone.waitFor("the knock-back", () -> facing == 4 ? wolf.posX > before : wolf.posX < before);

        // Seed 3 fixes the dropped card; burstCard is read before the pickup so its count can be
        // compared afterwards.
        ScaledCanvas.random = new Random(3);
        Phone.defeat(wolf);
        assertTrue(MainCanvas.burstActive);
        assertEquals(0, MainCanvas.burstType);
        int card = screen.burstCard;
        int count = screen.cardCounts[card];
        Phone.waitFor("the wolf to leave", () -> MainCanvas.findSpriteSlot(wolf.id) == -1);
        Phone.pickUpDrop();
        assertEquals(count + 1, screen.cardCounts[card]);
    }
}
