/*
 * Tests Part on shipped sprite data: frame timing through update, box positions as the sprite
 * moves, and the strict overlap rule.
 */
package albezo;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The sprite class: animation timing as the fighters read it, boxes and the overlap rule. */
@RunWith(Emulator.class)
public class PartTest {
    @BeforeClass
    public static void clock() throws Exception {
        // Sets the clock flag as the splash leaves it, then loads the shared fight data once for
        // the class.
        Play.set(FightCanvas.class, "startFlag", new Integer(1));
        FightCanvas.loadData();
    }

    @Test
    public void framesAdvanceByTheirTimeAndTheLastOneIsFlaggedWhenItsTimeHasRun() throws Exception {
        FightCanvas fighter = FightCanvas.createSceneDefault(0);
        fighter.clearKeys();
        Part idle = fighter.currentSprite();
        // 200 ms frames, passed with 250 ms sleeps, so each update sees exactly one expiry.
        idle.setDuration(idle.kind, 200);
        idle.setFrame(0);
        idle.update();
        assertEquals("not before its time", 0, idle.frame);
        for (int frame = 1; frame < idle.lastIndex(); frame++) {
            Thread.sleep(250);
            idle.update();
            assertEquals(frame, idle.frame);
        }
        assertTrue("last frame, still running its time", fighter.isIdleAtEnd());
        assertFalse(fighter.isActiveAtEnd());
        Thread.sleep(250);
        idle.update();
        assertTrue("last frame has run its time", fighter.isActiveAtEnd());
        assertFalse(fighter.isIdleAtEnd());
        Thread.sleep(250);
        idle.update();
        assertEquals("then it starts over", 0, idle.frame);
        assertFalse(idle.locked);
    }

    @Test
    public void boxesFollowThePosition() {
        Part effect = new Part("/effects.tes", "/effects.png");
        effect.setAnim(3);
        effect.setPosition(100, 50);
        // 100 - 12 = 88 and 50 - 8 = 42, so box 0 of animation 3 sits at (-12, -8). Moving by (5,
        // -3) shifts both coordinates.
        assertEquals(88, effect.frameOffsetX(0));
        assertEquals(42, effect.frameOffsetY(0));
        effect.moveBy(5, -3);
        assertEquals(93, effect.frameOffsetX(0));
        assertEquals(39, effect.frameOffsetY(0));
        assertEquals(24, effect.frameWidth(0));
        // left() is x 105 plus the header's -12, and right() adds the header width of 24.
        assertEquals(93, effect.left());
        assertEquals(117, effect.right());
    }

    @Test
    public void rectanglesCollideOnlyWhenTheyOverlap() {
        assertTrue(Part.collides(0, 0, 10, 10, 5, 5, 10, 10));
        assertFalse("touching edges", Part.collides(0, 0, 10, 10, 10, 0, 10, 10));
        assertFalse("apart", Part.collides(0, 0, 10, 10, 0, 30, 10, 10));
    }
}
