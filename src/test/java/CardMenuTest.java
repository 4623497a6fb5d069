/*
 * Fills the slots with key '1' on a new game and opens the card menu with the soft key (state 19).
 * It then moves the slot with '#' and '*' and the grid cursor with the arrows. Two selects confirm
 * a swap through the trade prompt (state 28), and the soft key closes the menu back to play.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** The card menu's soft key opens 3 x 3 cards with counts; * and # move the slot; select asks 交换卡片 and yes swaps the card in. */
public class CardMenuTest {
    @Test
    public void cardMenuSwapsTheSelectedCardIntoTheHighlightedSlot() {
        MainCanvas screen = Phone.newGame();
        Phone.press('1');
        Phone.press(Phone.CARD_MENU);
        assertEquals(19, MainCanvas.gameState);
        assertEquals(9, screen.cardMenu.images.length);
        assertEquals("纵刺卡2", screen.cardMenu.labels[0]);
        assertEquals("恢复卡3", screen.cardMenu.labels[8]);

        Phone.press('#');
        Phone.press('#');
        Phone.press('#');
        assertEquals(2, screen.cardSlot);
        Phone.press('*');
        assertEquals(1, screen.cardSlot);
        Phone.press(Phone.UP);
        assertEquals("up from the top row jumps to the last card", 8, screen.cardMenu.getSelectedIndex());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(5, screen.cardMenu.getSelectedIndex());

        // The first select opens the prompt, and the second answers yes, putting card 5 into slot
        // 1. Card 1 goes back to stock (2 to 3) and card 5 leaves it (3 to 2).
        Phone.press(Phone.SELECT);
        assertEquals(28, MainCanvas.gameState);
        assertEquals("交换卡片", screen.tradeMenu.titleLines[0]);
        Phone.press(Phone.SELECT);
        assertEquals(19, MainCanvas.gameState);
        assertArrayEquals(new byte[] { 0, 5, 2 }, screen.slotCards);
        assertEquals(2, screen.cardCounts[5]);
        assertEquals(3, screen.cardCounts[1]);
        // Each label ends with its card's count, so label 5 changes once card 5's stock falls from
        // 3 to 2.
        assertEquals("波动卡2", screen.cardMenu.labels[5]);

        // The same soft key closes the menu, returning to play state 15 and dropping the menu
        // object.
        Phone.press(Phone.CARD_MENU);
        assertEquals(15, MainCanvas.gameState);
        assertNull(screen.cardMenu);
    }
}
