/*
 * Drives the free-mode character select by key presses and reads its private pick fields by
 * reflection. The back-key test expects the NullPointerException raised at the check, then does by
 * hand what follows it.
 */
package albezo;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Free mode: the character select, then the fight screen with both picks. */
@RunWith(Emulator.class)
public class FreeModeTest {
    @Test
    public void picksCancelAndTheFightLoadsBothCharacters() throws Exception {
        Play.menu();
        Play.openSelect(0);
        Object select = Play.canvas.duelScreen;
        // Play.pick maps character 3 to slot 0 and character 2 to slot 3, so lastSel and
        // confirmSel hold the slots 0 and 3.
        Play.pick(3);
        Play.pick(2);
        assertEquals("first pick", 0, Play.get(select, "lastSel"));
        assertEquals("second pick", 3, Play.get(select, "confirmSel"));
        // Left moves the cursor onto the cancel choice that fire then takes.
        Play.key(Play.LEFT);
        Play.key(Play.FIRE);
        assertEquals("cancel clears the first pick", -1, Play.get(select, "lastSel"));
        assertEquals("and the second", -1, Play.get(select, "confirmSel"));
        Play.pick(3);
        Play.pick(2);
        Play.confirm(0);
        assertEquals(3, GameScreen.leftCharId);
        assertEquals(2, GameScreen.rightCharId);
        MapScene game = Play.canvas.gameScreen.game;
        assertEquals(3, game.hero.kind);
        assertEquals(2, game.ally.kind);
        assertEquals("the move tutorial comes first", 2, Config.state);
        assertEquals("and returns to free mode", 1, Config.lastAction);
        assertEquals(2, Config.phase);
    }

    @Test
    public void backKeyReturnsToTheMenu() throws Exception {
        Play.menu();
        Play.openSelect(0);
        try {
            Play.key(Play.RIGHT_SOFT);
            fail("the select screen is released through a licence check");
        } catch (NullPointerException refused) {
            // Frame 1 of the trace is the caller of the method that threw, which must be
            // verifyKey0.
            assertEquals("verifyKey0", refused.getStackTrace()[1].getMethodName());
        }
        // what the back key does after the check
        GameCanvas.setScreen(0);
        Play.awaitMenu();
    }
}
