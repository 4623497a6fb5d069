import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Test helper: launches the real MIDlet in MicroEmulator's headless host (once per test class, as
 * Surefire gives each class a JVM of its own, with a fresh memory record store) and drives it as
 * the phone does, through MainCanvas.keyPressed and keyReleased with the device's key codes.
 */
final class Phone {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20;
    static final int GAME_MENU = -22, CARD_MENU = -21;

    static MainCanvas screen;

    /** Starts the MIDlet and returns once the main menu shows. */
    static MainCanvas launch() {
        launchOnly();
        waitFor("the main menu", () -> MainCanvas.gameState == 1);
        return screen;
    }

    /** Starts the MIDlet and returns once its canvas exists; the launch may still end. */
    static void launchOnly() {
        Thread host = new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "MainMidlet" }));
        host.setDaemon(true);
        host.start();
        waitFor("the MIDlet", () -> MainMidlet.gameScreen != null && MIDletBridge.getCurrentMIDlet() != null);
        screen = MainMidlet.gameScreen;
    }

    static boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != MainMidlet.instance || MainMidlet.instance == null;
    }

    static boolean shown() {
        return Display.getDisplay(MainMidlet.instance).getCurrent() == screen;
    }

    static void press(int key) {
        screen.keyPressed(key);
        screen.keyReleased(key);
    }

    static void digit(char key) {
        press(key);
    }

    /** Holds key down until the condition holds, then lets it go. */
    static void hold(int key, String what, BooleanSupplier until) {
        screen.keyPressed(key);
        try {
            waitFor(what, until);
        } finally {
            screen.keyReleased(key);
        }
    }

    /** Main menu: moves to item index and selects it. */
    static void choose(int index) {
        while (screenMenuIndex() != index) {
            press(DOWN);
        }
        press(SELECT);
    }

    static int screenMenuIndex() {
        try {
            java.lang.reflect.Field f = MainCanvas.class.getDeclaredField("menuIndex");
            f.setAccessible(true);
            return f.getInt(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** From the main menu: a new game, returned once play has started. */
    static MainCanvas newGame() {
        launch();
        choose(0);
        waitFor("play", () -> MainCanvas.gameState == 15 && MainCanvas.scriptState == 5 && MainCanvas.player.state == 0);
        return screen;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Phone() {
    }
}
