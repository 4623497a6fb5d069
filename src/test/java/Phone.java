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
        while (menuIndex() != index) {
            press(DOWN);
        }
        press(SELECT);
    }

    static int menuIndex() {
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

    /** Holds key down for about one frame. */
    static void step(int key) {
        screen.keyPressed(key);
        pause(80);
        screen.keyReleased(key);
    }

    /** Walks right from the spawn and jumps the pit at columns 8 and 9 of level 1. */
    static void jumpThePit() {
        CharacterSprite player = MainCanvas.player;
        hold(RIGHT, "the pit's edge", () -> player.posX >= 116);
        waitFor("the player at rest", () -> player.state == 0);
        press('2');
        hold(RIGHT, "the landing past the pit", () -> player.state == 0 && player.posX >= 150);
    }

    /** Plays on to the right as a player would, fighting the enemies in reach and jumping level 1's pit, until the condition holds. */
    static void advance(String what, BooleanSupplier until) {
        CharacterSprite player = MainCanvas.player;
        long deadline = System.currentTimeMillis() + 90000;
        while (!until.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline || MainCanvas.gameState == 16) {
                fail("timed out playing on for " + what);
            }
            CharacterSprite enemy = null;
            for (int i = 1; i < MainCanvas.spriteCount; i++) {
                CharacterSprite s = MainCanvas.sprites[i];
                if (s != null && s.health > 0 && screen.isOnScreen(s) && s.screenX - MainCanvas.cameraX < player.posX + 56
                        && s.screenX - MainCanvas.cameraX + s.frameWidth > player.posX - 35 && Math.abs(s.posY - player.posY) < 30) {
                    enemy = s;
                }
            }
            if (MainCanvas.gameState != 15) {
                pause(20);
            } else if (enemy != null) {
                CharacterSprite target = enemy;
                fight(enemy, "an enemy in the way", () -> target.health <= 0);
            } else if (MainCanvas.mapCols == 64 && player.posX >= 100 && player.posX < 150) {
                jumpThePit();
            } else {
                step(RIGHT);
            }
        }
    }

    /** Walks toward the drop on the ground until the player has picked it up. */
    static void pickUpDrop() {
        hold(MainCanvas.burstX > MainCanvas.player.posX ? RIGHT : LEFT, "the pickup", () -> !MainCanvas.burstActive);
    }

    static void defeat(CharacterSprite enemy) {
        fight(enemy, "the enemy's defeat", () -> enemy.health <= 0);
    }

    /** Walks up to the enemy, facing it, and attacks until the condition holds, as a player would. */
    static void fight(CharacterSprite enemy, String what, BooleanSupplier until) {
        CharacterSprite player = MainCanvas.player;
        long deadline = System.currentTimeMillis() + 60000;
        while (!until.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline || MainCanvas.gameState == 16) {
                fail("timed out fighting for " + what);
            }
            // The enemy's drawn rectangle in world space, against the player's attack box facing
            // right ([x + 2, x + 36]) or left ([x - 15, x + 19]).
            int left = enemy.screenX - MainCanvas.cameraX;
            int right = left + enemy.frameWidth;
            boolean reachRight = left < player.posX + 36 && right > player.posX + 2;
            boolean reachLeft = left < player.posX + 19 && right > player.posX - 15;
            if (!screen.isOnScreen(enemy) || !reachRight && !reachLeft) {
                step(enemy.posX > player.posX ? RIGHT : LEFT);
            } else if (player.state == 0 && MainCanvas.gameState == 15 && (enemy.kind != 5 || enemy.vulnerable)
                    && (enemy.kind != 6 || !screen.phaseOne)) {
                int facing = reachRight && (player.facing == 4 || !reachLeft) ? 4 : 2;
                if (player.facing != facing) {
                    press(facing == 4 ? RIGHT : LEFT);
                }
                press(SELECT);
                pause(80);
            } else {
                pause(20);
            }
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            pause(5);
        }
    }

    private Phone() {
    }
}
