/*
 * Builds GridMenu objects directly and drives them with handleKey and tick using the phone's key
 * codes, checking getSelectedIndex, scrollRow and listener events. Judging by the scroll limits
 * asserted, the text constructor takes items, x, y, visible rows, columns and a final size. The
 * image constructor has the same order without the last value.
 */
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The menu grid: wrap-around and edge events, scrolling, edge jumps of a small grid, centred text, the selected index of a partial last row, the text scroll. */
public class GridMenuTest {
    /**
     * The menus are used inside a running MIDlet, so the class launches it once before any test.
     */
    @BeforeClass
    public static void launch() {
        Phone.launch();
    }

    @Test
    public void partialLastRowWrapsAndScrolls() {
        // Seven items in three columns make rows 0-2, 3-5 and a partial row holding only 6, with
        // two rows visible.
        GridMenu grid = new GridMenu(null, new String[7], 10, 10, 2, 3, 30);
        // Eight rights from the start leave the selection reading -1. It takes two lefts to come
        // back to item 6, the last one.
        for (int i = 0; i < 8; i++) {
            grid.handleKey(Phone.RIGHT);
        }
        assertEquals(-1, grid.getSelectedIndex());
        grid.handleKey(Phone.LEFT);
        assertEquals(-1, grid.getSelectedIndex());
        grid.handleKey(Phone.LEFT);
        assertEquals(6, grid.getSelectedIndex());
        // Three rights from 6 wrap around to index 0, with the view back at row 0.
        grid.handleKey(Phone.RIGHT);
        grid.handleKey(Phone.RIGHT);
        grid.handleKey(Phone.RIGHT);
        assertEquals(0, grid.getSelectedIndex());
        assertEquals(0, grid.scrollRow);

        // Left from 0 jumps to the last item and scrolls one row so that row 2 shows at the
        // bottom.
        grid.handleKey(Phone.LEFT);
        assertEquals(6, grid.getSelectedIndex());
        assertEquals(1, grid.scrollRow);
        grid.handleKey(Phone.DOWN);
        assertEquals(0, grid.getSelectedIndex());
        assertEquals(0, grid.scrollRow);
        // From row 0, the first down stays in view. The next down reaches row 2, which has only
        // item 6, so that item is chosen and the view scrolls to 1.
        grid.handleKey(Phone.DOWN);
        assertEquals(0, grid.scrollRow);
        grid.handleKey(Phone.DOWN);
        assertEquals(6, grid.getSelectedIndex());
        assertEquals(1, grid.scrollRow);
        grid.handleKey(Phone.UP);
        assertEquals(3, grid.getSelectedIndex());
        assertEquals(0, grid.scrollRow);
    }

    @Test
    public void edgeJumpsOfAGridWithMoreVisibleRowsThanItemRowsStayInView() {
        // Four images in two columns fill two rows while three are visible, so no jump may scroll
        // the view away from row 0.
        GridMenu images = new GridMenu(new Image[4], 10, 10, 3, 2);
        images.resetSelection();
        // Up from index 0 jumps to the last image, 3; down and then left come back around to 3.
        images.handleKey(Phone.UP);
        assertEquals(3, images.getSelectedIndex());
        assertEquals(0, images.scrollRow);
        images.handleKey(Phone.DOWN);
        images.handleKey(Phone.LEFT);
        assertEquals(3, images.getSelectedIndex());
        assertEquals(0, images.scrollRow);

        // Only painting is exercised here: centred text (textAlign 1) with fewer items than cells
        // must draw into a 128 by 116 image without throwing.
        GridMenu centred = new GridMenu(null, new String[] { "a", "b", "c" }, 10, 10, 3, 2, 30);
        centred.textAlign = 1;
        centred.paintGrid(Image.createImage(128, 116).getGraphics());
    }

    @Test
    public void wrapAroundReportsTheEdgesAndTheActionKey() {
        List<String> events = new ArrayList<>();
        // The listener is static and shared by every menu, so the test puts in a recorder and
        // restores the game's own listener in finally.
        CursorListener game = GridMenu.listener;
        GridMenu.listener = (source, event, index) -> events.add(event + ":" + index);
        try {
            GridMenu grid = new GridMenu(null, new String[6], 10, 10, 2, 3, 30);
            // With wrapAround on, left in column 0 and right in column 2 keep the cursor in place
            // and report -1 and -2 with index 0. Two downs from 2 reach 5, and select then reports
            // 0 with 5.
            grid.wrapAround = true;
            grid.handleKey(Phone.LEFT);
            grid.handleKey(Phone.RIGHT);
            grid.handleKey(Phone.RIGHT);
            grid.handleKey(Phone.RIGHT);
            assertEquals(2, grid.getSelectedIndex());
            grid.handleKey(Phone.DOWN);
            grid.handleKey(Phone.DOWN);
            assertEquals(5, grid.getSelectedIndex());
            grid.handleKey(Phone.SELECT);
            assertEquals(List.of("-1:0", "-2:0", "0:5"), events);
        } finally {
            GridMenu.listener = game;
        }
    }

    @Test
    public void animatedTextAdvancesARowPerCellHeightAndStopsAtTheEnd() {
        // Ten lines in four visible rows of one column can scroll at most to row 6, where the last
        // line is at the bottom. Ten ticks advance one row, and 100 more reach row 6 and stop
        // there.
        GridMenu text = new GridMenu(null, new String[10], 0, 0, 4, 1, 100);
        text.animated = true;
        for (int i = 0; i < 10; i++) {
            text.tick();
        }
        assertEquals(1, text.scrollRow);
        for (int i = 0; i < 100; i++) {
            text.tick();
        }
        assertEquals(6, text.scrollRow);
    }
}
