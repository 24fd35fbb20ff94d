/*
 * Checks the help screen, which is state 11. Its text is split into wrappedLines, each at most 102
 * pixels wide once trimmed, and then into pages of linesPerPage lines. DOWN and UP turn pages and
 * stop at the last and the first page. Fire returns to the main menu on item 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J11: the help, /ins.d wrapped to the panel, its paragraphs and pages. */
public class HelpTest {

    @Test
    public void helpIsWrappedIntoPagesTurnedByDownAndUp() {
        GameScreen screen = Phone.start();
        Phone.toMainMenu();
        Phone.menu(3);
        Phone.waitFor(11);
        int lines = screen.wrappedLines.size();
        assertTrue(screen.pageCount > 1);
        // Rounds up. For example, 25 lines at 10 per page give (25 + 9) / 10 = 3 pages.
        assertEquals((lines + screen.linesPerPage - 1) / screen.linesPerPage, screen.pageCount);
        boolean paragraph = false;
        for (Object line : screen.wrappedLines) {
            assertTrue((String) line, GameScreen.font.stringWidth(((String) line).trim()) <= 102);
            paragraph |= ((String) line).trim().startsWith("Move with");
        }
        assertTrue(paragraph);
        Phone.paint();
        // pageCount + 1 taps are one more than needed to reach the last page, which shows DOWN
        // stops there.
        for (int i = 0; i <= screen.pageCount; i++) {
            Phone.tap(Phone.DOWN);
        }
        assertEquals(screen.pageCount - 1, screen.pageIndex);
        Phone.paint();
        Phone.tap(Phone.UP);
        assertEquals(screen.pageCount - 2, screen.pageIndex);
        for (int i = 0; i <= screen.pageCount; i++) {
            Phone.tap(Phone.UP);
        }
        assertEquals(0, screen.pageIndex);
        Phone.tap(Phone.FIRE);
        Phone.waitFor(3);
        assertEquals(3, GameScreen.selectedIndex);
    }
}
