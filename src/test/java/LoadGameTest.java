/*
 * Chooses load with no save, which starts level 1. It then plays a little, sets cards, a variable,
 * health and lives, and saves from the game menu. After exiting to the title it loads again,
 * comparing the restored player, camera and cards with the values noted before saving.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** 读取进度 restores the saved level, position, lives, health and cards; with no save it starts level 1. */
public class LoadGameTest {
    @Test
    public void loadRestoresTheSaveAndWithoutOneStartsLevelOne() {
        MainCanvas screen = Phone.launch();
        Phone.choose(1);
        Phone.waitFor("level 1 without a save", () -> MainCanvas.gameState == 15 && MainCanvas.scriptState == 5);
        assertEquals("/1.s", screen.levelName);

        CharacterSprite player = MainCanvas.player;
        Phone.waitFor("the player at rest", () -> player.state == 0);
        Phone.hold(Phone.RIGHT, "a walk right", () -> player.posX >= 80);
        Phone.waitFor("the player at rest", () -> player.state == 0);
        // Key 1 fills the slots with cards 0 to 2, so the save holds a known card state.
        // executeLine runs one script line directly, setting k to 3.
        Phone.press('1');
        screen.executeLine("7k,3");
        player.health = 70;
        player.extraLives = 2;
        int x = player.posX, y = player.posY, cameraX = MainCanvas.cameraX;
        // Down and select in the game menu save the game. Once the pause menu (state 23) is back,
        // two downs reach the item that exits to the title.
        Phone.press(Phone.GAME_MENU);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the pause menu", () -> MainCanvas.gameState == 23);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(1, MainCanvas.gameState);

        Phone.choose(1);
        Phone.waitFor("the restored game", () -> MainCanvas.gameState == 15 && MainCanvas.scriptState == 5);
        CharacterSprite loaded = MainCanvas.player;
        // Loading builds a new player object, so every value is checked on that new one.
        assertNotSame(player, loaded);
        assertEquals("/1.s", screen.levelName);
        assertEquals(x, loaded.posX);
        assertEquals(y, loaded.posY);
        assertEquals(cameraX, MainCanvas.cameraX);
        assertEquals(70, loaded.health);
        assertEquals(2, loaded.extraLives);
        assertArrayEquals(new byte[] { 0, 1, 2 }, screen.slotCards);
        assertEquals(2, screen.cardCounts[0]);
    }
}
