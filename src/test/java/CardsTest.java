/*
 * Runs all nine cards in order on a new game. The first '1' fills slots 0 to 2 with cards 0, 1 and
 * 2, and each fire(card) waits until the player and every card effect have settled, fires, and
 * then checks that card's flag, state or attack mode. Once all three slots have fired, the next
 * refill hands out the following three cards, so the cards run 0 to 8 and back to 0. Key 3 then
 * fires a combo, which leaves every slot empty.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** Key 1 refills the empty slots from the pack and fires the first filled slot, each of the nine cards with its effect; key 3 fires a combo. */
public class CardsTest {
    MainCanvas screen;
    CharacterSprite player;

    /**
     * card % 3 is the slot the card must be in, because refills hand out cards in order three at a
     * time. The check after the press proves that slot was the one fired.
     */
    void fire(int card) {
        Phone.waitFor("the player at rest", () -> player.state == 0 && MainCanvas.shotTimer == 0 && !MainCanvas.dartsActive
                && !screen.healPending && !screen.stabUpActive && !screen.stabDiagActive && !screen.jumpCharged);
        assertEquals(card, screen.slotCards[card % 3]);
        Phone.press('1');
        assertNotEquals(card, screen.slotCards[card % 3]);
    }

    @Test
    public void keyOneRefillsAndFiresEachCardKeyThreeFiresACombo() {
        screen = Phone.newGame();
        player = MainCanvas.player;
        Phone.press('1');
        assertArrayEquals(new byte[] { 0, 1, 2 }, screen.slotCards);
        assertEquals(2, screen.cardCounts[0]);
        fire(0);
        assertTrue(screen.stabUpActive);
        assertEquals(1, MainCanvas.pendingAction);
        fire(1);
        assertTrue(screen.stabDiagActive);
        assertEquals(2, MainCanvas.pendingAction);
        fire(2);
        assertArrayEquals(new byte[] { 3, 4, 5 }, screen.slotCards);
        // Card 2's effect shows up later, as attack mode 5 with the shot timer running, so the
        // test waits for it.
        Phone.waitFor("the charged jump's downward strike", () -> MainCanvas.attackMode == 5 && MainCanvas.shotTimer > 0);
        fire(3);
        assertEquals(6, player.state);
        fire(4);
        assertEquals(3, MainCanvas.attackMode);
        fire(5);
        assertArrayEquals(new byte[] { 6, 7, 8 }, screen.slotCards);
        assertEquals(4, MainCanvas.attackMode);
        fire(6);
        assertEquals(6, MainCanvas.attackMode);
        fire(7);
        assertTrue(MainCanvas.dartsActive);
        // Health is lowered first so that card 8's heal shows as a rise from 50 to 60.
        player.health = 50;
        fire(8);
        assertEquals(60, player.health);
        assertEquals(33, player.currentFrames[0].getWidth());

        // The ninth fire set off a refill from card 0 again, so the pack wraps after card 8 while
        // stock remains.
        assertArrayEquals(new byte[] { 0, 1, 2 }, screen.slotCards);
        Phone.waitFor("the heal's end", () -> !screen.healPending && player.state == 0);
        Phone.press('3');
        assertTrue(screen.comboActive);
        assertTrue(screen.stabUpActive);
        Phone.waitFor("the combo's end", () -> !screen.comboActive);
        assertArrayEquals(new byte[] { -1, -1, -1 }, screen.slotCards);
        assertEquals(0, screen.cardSlot);
    }
}
