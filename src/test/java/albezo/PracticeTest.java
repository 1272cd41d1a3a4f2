package albezo;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Practice mode, and the pause menu of the fight screen. */
@RunWith(Emulator.class)
public class PracticeTest {
    @Test
    public void practiceStartsOnTheGroundWithBothFighters() throws Exception {
        Play.fight(2, 0, 1);
        MapScene game = Play.canvas.practiceScreen.game;
        assertEquals(2, Config.state);
        assertEquals(2, Config.phase);
        assertEquals(-1, Config.lastAction);
        assertEquals(0, game.hero.kind);
        assertEquals(1, game.ally.kind);
        assertEquals(game.groundY, game.hero.distance);
        assertEquals(game.groundY, game.ally.distance);
        assertTrue(game.hero.flagJ && game.ally.flagJ);
    }

    @Test
    public void pauseMenuContinuesShowsHelpAndLeaves() throws Exception {
        Play.fight(2, 1, 1);
        GameScreen screen = Play.canvas.practiceScreen;
        Play.key(Play.LEFT_SOFT);
        assertTrue("the left soft key pauses the fight", Config.flagP);
        Play.key(Play.FIRE);
        assertFalse("continue", Config.flagP);

        Play.key(Play.LEFT_SOFT);
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        assertEquals("help", 1, Play.get(screen, "menuMode"));
        MenuScreen.drawHelp(Image.createImage(176, 220).getGraphics());
        Play.key(Play.RIGHT);
        assertEquals(1, MenuScreen.pageIndex);
        Play.key(Play.LEFT);
        Play.key(Play.LEFT);
        assertEquals(0, MenuScreen.pageIndex);
        Play.key(Play.RIGHT_SOFT);
        assertEquals("back to the pause menu", 0, Play.get(screen, "menuMode"));

        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        assertNull("exit releases the fight", screen.game);
        assertEquals("and goes back to the character select", 1, Play.get(GameCanvas.class, "screenId"));

        Play.fight(2, 1, 1);
        Play.key(Play.LEFT_SOFT);
        Play.key(Play.UP);
        Play.key(Play.FIRE);
        assertNull(Play.canvas.practiceScreen.game);
        assertEquals("back to the main menu", 0, Play.get(GameCanvas.class, "screenId"));
    }
}
