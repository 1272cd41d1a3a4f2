/*
 * Tests practice mode, the move tutorial and the fight screen's pause menu. Fights are set up
 * through Play.fight. Each loop step is checked to run up to the NullPointerException at the check
 * that decides whether the hero may act. Pause-menu keys are sent straight to the canvas.
 */
package albezo;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Practice mode, the move tutorial, and the pause menu of the fight screen. */
@RunWith(Emulator.class)
public class PracticeTest {
    @Test
    public void practiceStartsOnTheGroundWithBothFighters() throws Exception {
        Play.fight(2, 0, 1);
        MapScene game = Play.canvas.gameScreen.game;
        assertEquals(2, Config.state);
        assertEquals(2, Config.phase);
        // Practice returns nowhere after its tutorial, unlike free mode's 1.
        assertEquals(-1, Config.lastAction);
        assertEquals(0, game.hero.kind);
        assertEquals(1, game.ally.kind);
        assertEquals(game.groundY, game.hero.distance);
        assertEquals(game.groundY, game.ally.distance);
        assertTrue(game.hero.fighting && game.ally.fighting);
        assertTrue("both stand as the round intro leaves them", game.hero.isHeavy() && game.ally.isHeavy());
        assertEquals("XX26", game.hero.name());
        assertLoopRunsToTheCheck();
    }

    /** The fight loop goes on until the licence check that decides whether the hero may act */
    private static void assertLoopRunsToTheCheck() {
        try {
            Play.canvas.scene.update();
            fail("the fight loop goes through a licence check");
        } catch (NullPointerException refused) {
            // Frame 1 of the trace is the caller of the method that threw, which must be
            // verifyKey1.
            assertEquals("verifyKey1", refused.getStackTrace()[1].getMethodName());
        }
    }

    @Test
    public void theTutorialsSecondPartGoesOnToItsFourthStep() throws Exception {
        Play.fight(0, 0, 1);
        FightCanvas hero = Play.canvas.gameScreen.game.hero;
        // With the advanced tutorial at count 2, block(true) must play the third advanced move.
        Config.advancedTutorial = true;
        Config.count = 2;
        hero.block(true);
        assertEquals(Config.advancedMoves[2], hero.name());
        // On the last frame with locked set, the move counts as finished in this step, which takes
        // the tutorial from step 2 to step 3 before the check.
        hero.currentSprite().frame = hero.currentSprite().lastIndex() - 1;
        hero.currentSprite().locked = true;
        assertLoopRunsToTheCheck();
        assertEquals("step four: guard when attacked", 3, Config.count);
        assertEquals("still the tutorial", 2, Config.state);
    }

    @Test
    public void pauseMenuContinuesShowsHelpAndLeaves() throws Exception {
        Play.fight(2, 1, 1);
        GameScreen screen = Play.canvas.gameScreen;
        Play.key(Play.LEFT_SOFT);
        assertTrue("the left soft key pauses the fight", Config.paused);
        Play.key(Play.FIRE);
        assertFalse("continue", Config.paused);

        Play.key(Play.LEFT_SOFT);
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        assertEquals("help", 1, Play.get(screen, "menuMode"));
        // Play never paints the fight screen, so the help is drawn once by hand before paging.
        MenuScreen.drawHelp(Image.createImage(176, 220).getGraphics());
        Play.key(Play.RIGHT);
        assertEquals(1, MenuScreen.pageIndex);
        Play.key(Play.LEFT);
        // The second left shows that paging stops at page 0.
        Play.key(Play.LEFT);
        assertEquals(0, MenuScreen.pageIndex);
        Play.key(Play.RIGHT_SOFT);
        assertEquals("back to the pause menu", 0, Play.get(screen, "menuMode"));

        // From help's return, down again reaches exit to the character select.
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        assertNull("exit releases the fight", screen.game);
        assertEquals("and goes back to the character select", 1, Play.get(GameCanvas.class, "screenId"));

        Play.fight(2, 1, 1);
        Play.key(Play.LEFT_SOFT);
        // Up from the first entry reaches the choice that leaves to the main menu.
        Play.key(Play.UP);
        Play.key(Play.FIRE);
        assertNull(Play.canvas.gameScreen.game);
        assertEquals("back to the main menu", 0, Play.get(GameCanvas.class, "screenId"));
    }
}
