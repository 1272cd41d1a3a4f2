/*
 * Checks the start-up flow and main menu by sending key codes to GameCanvas and polling with
 * Play.Until, which repaints before each try. Menu and help state are read from static MenuScreen
 * fields or from private fields by reflection.
 */
package albezo;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The start behind the splash, the main menu, help, about and exit. */
@RunWith(Emulator.class)
public class MenuTest {
    @Test
    public void splashesGiveWayToTheTitleAndAKeyToTheMenu() throws Exception {
        GameCanvas canvas = Play.start();
        Object menu = Play.get(canvas, "menuScreen");
        // State -1 is the splash, read before awaitTitle lets the game loop go on.
        assertEquals("publisher's splash first", -1, Play.get(menu, "state"));
        Play.awaitTitle();
        assertNotNull("then the title, with the screens behind it", canvas.scene);
        Play.key(Play.FIVE);
        Play.awaitMenu();
        // Starts from entry 0 so the wrap checks begin at a known index.
        while (MenuScreen.menuIndex != 0) {
            Play.key(Play.DOWN);
        }
        Play.key(Play.UP);
        assertEquals("up from the first entry wraps to exit", 5, MenuScreen.menuIndex);
        Play.key(Play.DOWN);
        // Two downs from exit go 5, 0, 1; the assertion reads the index after the second.
        Play.key(Play.DOWN);
        assertEquals("down from the last entry wraps to the first", 1, MenuScreen.menuIndex);
    }

    @Test
    public void helpAndAboutArePagedAndTheRightSoftKeyGoesBack() throws Exception {
        GameCanvas canvas = Play.menu();
        Object menu = Play.get(canvas, "menuScreen");
        Play.choose(3);
        assertEquals(3, Play.get(menu, "state"));
        // The page count is awaited, since Until repaints on every try before checking it.
        new Play.Until() {
            boolean done() {
                return MenuScreen.pageCount == 5;
            }
        }.await();
        Play.key(Play.LEFT);
        assertEquals("no page before the first", 0, MenuScreen.pageIndex);
        // Five presses from page 0 try to pass the last of five pages; the index stops at 4.
        for (int page = 1; page <= 5; page++) {
            Play.key(Play.RIGHT);
        }
        assertEquals("no page after the last", 4, MenuScreen.pageIndex);
        Play.key(Play.RIGHT_SOFT);
        assertEquals("back to the menu", 1, Play.get(menu, "state"));
        assertEquals(0, MenuScreen.pageIndex);

        Play.choose(4);
        assertEquals(2, Play.get(menu, "state"));
        new Play.Until() {
            boolean done() {
                return MenuScreen.pageCount == 1;
            }
        }.await();
        Play.key(Play.RIGHT);
        assertEquals("the about text has one page", 0, MenuScreen.pageIndex);
        Play.key(Play.RIGHT_SOFT);
        assertEquals(1, Play.get(menu, "state"));
    }

    @Test
    public void exitStopsTheGameLoop() throws Exception {
        GameCanvas canvas = Play.menu();
        Play.choose(5);
        assertFalse(GameCanvas.running);
        // gameThread is private; join waits at most five seconds before the liveness check.
        Thread loop = (Thread) Play.get(canvas, "gameThread");
        loop.join(5000);
        assertFalse(loop.isAlive());
    }
}
