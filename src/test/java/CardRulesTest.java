/*
 * Sets card state directly on a new game's canvas before pressing keys. It then checks the refill
 * scan, the combo's need for three cards, the swap's cap at 127 and the menu's refusal of a card
 * with no stock.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** The card rules: the refill scan neither wraps nor takes cards out of stock, a combo needs three cards, and a swap keeps counts within 127. */
public class CardRulesTest {
    @Test
    public void refillComboAndSwapRules() {
        MainCanvas screen = Phone.newGame();
        // With the rotation at 7 and card 8's stock at 0, the refill puts card 7 in slot 0 and
        // skips card 8. It stops at the end instead of wrapping to card 0, leaving slots 1 and 2
        // at -1 and the rotation at 8.
        screen.cardRotate = 7;
        screen.cardCounts[8] = 0;
        Phone.press('1');
        assertArrayEquals(new byte[] { 7, -1, -1 }, screen.slotCards);
        assertEquals(8, screen.cardRotate);
        Phone.press('3');
        assertFalse(screen.comboActive);

        // Card 7 already has 127 in stock, and taking it back out of slot 0 in the swap must not
        // raise it past 127.
        screen.cardCounts[7] = 127;
        Phone.press(Phone.CARD_MENU);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        assertArrayEquals(new byte[] { 0, -1, -1 }, screen.slotCards);
        assertEquals(2, screen.cardCounts[0]);
        assertEquals(127, screen.cardCounts[7]);

        // Down moves the prompt from yes to no; answering no keeps state 19 and leaves the slots
        // as they were.
        Phone.press(Phone.SELECT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals("no keeps the slots", 19, MainCanvas.gameState);
        assertArrayEquals(new byte[] { 0, -1, -1 }, screen.slotCards);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(8, screen.cardMenu.getSelectedIndex());
        // Index 8 is card 8, whose stock was set to 0, so select opens no prompt.
        Phone.press(Phone.SELECT);
        assertEquals("a card out of stock is not offered", 19, MainCanvas.gameState);
    }
}
