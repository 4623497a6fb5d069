/*
 * Launches to the menu and calls initLists once, then calls the script helpers on MainCanvas
 * directly: argument and field splitting, number and direction parsing, assignment and arithmetic
 * through executeLine, and condition evaluation. The canvas is shared, so each test sets the
 * variables it reads.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The script interpreter's rules: arguments and fields, variables and arithmetic, conditions and directions. */
public class ScriptRulesTest {
    static MainCanvas screen;

    @BeforeClass
    public static void atTheMenu() {
        screen = Phone.launch();
        screen.initLists();
    }

    @Test
    public void argumentsAndFields() {
        // The first character is the command code. So for "05,2" argument 1 is "5", argument 2 is
        // "2", one past the end is "" and two past is null. In "4,1000" a comma follows the code
        // at once, making argument 1 empty.
        assertEquals("5", screen.getArg("05,2", 1));
        assertEquals("2", screen.getArg("05,2", 2));
        assertEquals("", screen.getArg("05,2", 3));
        assertNull(screen.getArg("05,2", 4));
        assertEquals("", screen.getArg("4,1000", 1));
        // Fields count from 1, and the last field is found with or without a trailing separator.
        assertEquals("b", MainCanvas.getField("a,b,c,", 2, ","));
        assertNull(MainCanvas.getField("a,b", 4, ","));
        assertEquals("c", MainCanvas.getField("a,b,c", 3, ","));
        // A leading space or null gives 0 rather than an exception.
        assertEquals(0, MainCanvas.parseInt(" 5"));
        assertEquals(0, MainCanvas.parseInt(null));
        // Only TRUE was read as true; other words and a missing argument read false.
        assertTrue(screen.getBoolArg("Cx,TRUE", 2));
        assertFalse(screen.getBoolArg("Cx,yes", 2));
        assertFalse(screen.getBoolArg("Cx", 2));
        // An argument that is not a number is read as a variable name, as "speed" is, and "abc" is
        // undefined, so it gives 0.
        assertEquals(0, screen.getIntArg("0abc", 1));
        // These codes match the facing values PlayTest asserts, 2 for left and 4 for right, and
        // the single letter r is accepted.
        assertEquals(2, screen.parseDirection("left"));
        assertEquals(4, screen.parseDirection("r"));
        assertEquals(3, screen.parseDirection("up"));
        assertEquals(1, screen.parseDirection("down"));
    }

    @Test
    public void variablesAndArithmetic() {
        // SPEED and speed both read 4, so names match regardless of case, and a second 7 line does
        // not change a variable that already exists.
        screen.executeLine("7Speed,4");
        screen.executeLine("7speed,9");
        assertEquals(4, screen.getVariable("SPEED"));
        assertEquals(4, screen.getIntArg("0speed,1", 1));
        screen.executeLine("7r,1");
        screen.executeLine("8r=speed+3");
        assertEquals(7, screen.getVariable("r"));
        screen.executeLine("8r=r%4");
        assertEquals(3, screen.getVariable("r"));
        // Division or modulo by zero stores 0 instead of throwing.
        screen.executeLine("8r=r/0");
        assertEquals(0, screen.getVariable("r"));
        screen.executeLine("7zero,0");
        screen.executeLine("8r=speed%zero");
        assertEquals(0, screen.getVariable("r"));
        screen.executeLine("8r=2*3+1");
        assertEquals("+ is tried before *, so 2*3 parses as 0", 1, screen.getVariable("r"));
        // A leading minus is read as a negative number, not as subtraction.
        screen.executeLine("8r=-3");
        assertEquals(-3, screen.getVariable("r"));
        screen.executeLine("8r=speed");
        assertEquals(4, screen.getVariable("r"));
        // x1 is neither a number nor a defined name, so it reads 0.
        screen.executeLine("8r=x1");
        assertEquals(0, screen.getVariable("r"));
        assertEquals(0, screen.getVariable("undefined"));
    }

    @Test
    public void conditions() {
        screen.executeLine("7c,5");
        // The operators are < > = and ! for not equal, and a name with no operator is false.
        assertTrue(screen.evaluateCondition("c<6"));
        assertTrue(screen.evaluateCondition("c=5"));
        assertFalse(screen.evaluateCondition("c>5"));
        assertTrue(screen.evaluateCondition("c!4"));
        assertFalse(screen.evaluateCondition("c"));
        assertTrue("the right side is a number, a name reads 0", screen.evaluateCondition("c>c"));
    }
}
