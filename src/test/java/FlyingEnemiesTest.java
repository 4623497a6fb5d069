/*
 * Plays level 1 onward to the bat in slot 2 and then the bee in slot 3. It checks the bat's
 * bombing height and facing and its fall after death, then the bee's patrol and height and its
 * sting on contact.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** The flying kind holds its height, chases and drops bombs, and falls when killed; the bee kind patrols without chasing and hurts on contact. */
public class FlyingEnemiesTest {
    @Test
    public void batFliesBombsAndFallsWhenKilledBeePatrolsAndStings() {
        MainCanvas screen = Phone.newGame();
        CharacterSprite player = MainCanvas.player;
        CharacterSprite bat = MainCanvas.sprites[2];
        CharacterSprite bee = MainCanvas.sprites[3];
        assertEquals(2, bat.kind);
        assertEquals(3, bee.kind);
        Phone.advance("the bat on screen", () -> screen.isOnScreen(bat));
        Phone.waitFor("the bat's bomb", () -> bat.trailActive);
        assertEquals(64, bat.posY);
        // While bombing, the bat faces the player: 2 when the player is on its left, 4 when on its
        // right.
        assertEquals(bat.posX > player.posX ? 2 : 4, bat.facing);
        Phone.defeat(bat);
        // Only after its death does posY rise above the 64 it held while flying, which is the
        // fall.
        Phone.waitFor("the bat to fall", () -> bat.posY > 64);
        Phone.waitFor("the bat to leave", () -> MainCanvas.findSpriteSlot(bat.id) == -1);

        // The walk stops with the bee on screen and less than 80 pixels from the screen's left
        // edge, so its patrol can be watched standing still.
        Phone.hold(Phone.RIGHT, "the bee in view", () -> screen.isOnScreen(bee) && bee.posX + MainCanvas.cameraX < 80);
        int x = bee.posX;
        Phone.waitFor("the bee to patrol one way", () -> bee.posX != x);
        boolean right = bee.posX > x;
        // The patrol must come back past its starting x, and since the player stays put, this is
        // patrolling, not chasing.
        Phone.waitFor("the bee to patrol back", () -> right ? bee.posX < x : bee.posX > x);
        assertEquals(80, bee.posY);
        int health = player.health;
        // Walking into the bee ends once health drops below the value noted just before.
        Phone.hold(bee.posX > player.posX ? Phone.RIGHT : Phone.LEFT, "the bee's sting", () -> player.health < health);
    }
}
