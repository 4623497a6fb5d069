import org.junit.Test;

import static org.junit.Assert.*;

/** On the final level the kind-4 kill drops the phase item, which ends kind 6's invulnerable phase; defeating kind 6 shows the ending, and any key returns to the title. */
public class FinalLevelTest {
    @Test
    public void phaseItemEndsTheShadowsPhaseAndItsDefeatShowsTheEnding() {
        MainCanvas screen = Phone.newGame();
        // As entering level 1's trigger cell does: its script moves on to level 6.
        screen.loadScript(MainCanvas.resourcePack, "/go.s");
        Phone.waitFor("level 6", () -> MainCanvas.mapCols == 40 && MainCanvas.gameState == 15 && MainCanvas.scriptState == 5);
        CharacterSprite player = MainCanvas.player;
        CharacterSprite ape = MainCanvas.sprites[1];
        CharacterSprite shadow = MainCanvas.sprites[2];
        assertEquals(4, ape.kind);
        assertEquals(6, shadow.kind);
        assertTrue(screen.phaseOne);

        Phone.defeat(ape);
        assertEquals(2, MainCanvas.burstType);
        Phone.waitFor("the player at rest", () -> player.state == 0);
        Phone.pickUpDrop();
        assertFalse(screen.phaseOne);

        Phone.defeat(shadow);
        Phone.waitFor("the ending", () -> MainCanvas.gameState == 17);
        Phone.press(Phone.SELECT);
        assertEquals(1, MainCanvas.gameState);

        Phone.choose(0);
        Phone.waitFor("level 1 again", () -> MainCanvas.gameState == 15 && MainCanvas.scriptState == 5);
        assertFalse("kind 4 drops the phase item on the final level only", screen.finalLevel);
    }
}
