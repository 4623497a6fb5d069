/*
 * Writes one-off scripts into a test pack and has the running game execute them, then checks
 * variables, sprites, the player and the game state. start hands a script over only once no other
 * is running (scriptState 5). run also waits for that script to finish, so each batch sees the
 * results of the one before.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** Each command of the level-script language, run by the game's own script loop during play. */
public class LevelScriptTest {
    MainCanvas screen;

    /** Loads the lines as a script from a pack, as a trigger cell does, and waits until the game has run them. */
    void start(String... lines) throws Exception {
        // Waiting for state 5 first keeps a new script from cutting into one that is still
        // running.
        Phone.waitFor("no script running", () -> MainCanvas.scriptState == 5);
        Packs.write("t.pak", "t.s", Packs.text(lines));
        screen.loadScript(new ResourceArchive("/t.pak", true), "/t.s");
    }

    void run(String... lines) throws Exception {
        start(lines);
        Phone.waitFor("the script's end", () -> MainCanvas.scriptState == 5);
    }

    @Test
    public void everyCommandWorksAsDocumented() throws Exception {
        screen = Phone.newGame();
        CharacterSprite player = MainCanvas.player;
        // Labels, conditional jumps and ';' must pass over every line that sets skipped, so
        // findVariable still reports -1 for that name.
        run("7hp,5", "7n,0", "7Q,9", "7hp,8", "8n=hp*3", "8n=n-1", "8q=n/0",
                "9n>10,big", "7skipped,1", "big:", "9n<0", "7skipped,2", "a", "8hp=n",
                ":end", "7skipped,3", "end:", ";", "7skipped,4");
        assertEquals(14, screen.getVariable("hp"));
        assertEquals(14, screen.getVariable("N"));
        assertEquals(0, screen.getVariable("q"));
        assertEquals(-1, screen.findVariable("skipped"));

        // This batch adds a sprite with id 5 (the count goes from 5 to 6) at x 80, inactive, and
        // sets the player's aim mode to 2. The next batch's @5 removes it again.
        run("<1,r,5,2", ">l", "C5,false");
        CharacterSprite wolf = screen.getSpriteById(5);
        assertEquals(6, MainCanvas.spriteCount);
        assertEquals(80, wolf.posX);
        assertFalse(wolf.active);
        assertEquals(2, player.aimMode);
        run("@5");
        assertEquals(5, MainCanvas.spriteCount);
        assertNull(screen.getSpriteById(5));

        // This uses start rather than run, because the script first shows the loading screen with
        // input locked and then text (state 22). The test must watch those states while the script
        // is still going.
        start("H", "020,1", "I", "4你好,400");
        Phone.waitFor("the loading screen", () -> MainCanvas.gameState == 8 && ScaledCanvas.inputLocked);
        Phone.waitFor("the text", () -> MainCanvas.gameState == 22);
        assertFalse(ScaledCanvas.inputLocked);
        assertEquals("你好", screen.textMenu.items[0]);
        assertEquals(320, player.posX);
        Phone.waitFor("the text's end", () -> MainCanvas.gameState == 15 && MainCanvas.scriptState == 5);
        // X takes a life, leaving 2, and queues a respawn that moves the player back from x 320 to
        // x 48.
        run("X");
        assertEquals(2, player.extraLives);
        Phone.waitFor("the respawn", () -> !MainCanvas.respawnPending);
        assertEquals(48, player.posX);

        // M switches the resource pack and 6 loads a level script from it; level 6's map is 40
        // columns wide. Command 2 then returns to the title, state 1.
        run("M/6.pak", "6/6.s");
        Phone.waitFor("level 6", () -> MainCanvas.mapCols == 40 && MainCanvas.gameState == 15);
        assertEquals("/6.s", screen.levelName);
        run("2");
        assertEquals(1, MainCanvas.gameState);
    }
}
