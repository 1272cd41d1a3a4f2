/*
 * Checks shipped resources through FightCanvas's loaded tables: sheet recolouring, the binding of
 * every move code, building each character, and AI reply coverage. Colours are read back as ARGB
 * pixels, from decoded sheets or from frames drawn on a 176×220 image.
 */
package albezo;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The shipped image packs, sprite data and action/AI settings, as the fight code reads them. */
@RunWith(Emulator.class)
public class ResourcesTest {
    /**
     * The 24 move codes each of the four characters must bind under both flag values.
     */
    static final String[] CODES = {"XX01", "XX02", "XX04", "XX05", "XX07", "XX11", "XX12", "XX13", "XX14", "XX16", "XX17",
            "XX18", "XX19", "XX20", "XX21", "XX22", "XX23", "XX24", "XX25", "XX26", "XX27", "XX28", "XX29", "XX32"};

    @BeforeClass
    public static void clock() throws Exception {
        Play.set(FightCanvas.class, "startFlag", new Integer(1));
        FightCanvas.loadData();
    }

    @Test
    public void theRecolouredSheetDecodesWithTheNewColour() {
        // The second argument picks the recoloured sheet, and the same pixel must then differ.
        assertEquals(0xFF5F2403, pixel(ImageLoader.loadFrames(0, false)[0], 0, 0));
        assertEquals(0xFF044335, pixel(ImageLoader.loadFrames(0, true)[0], 0, 0));
    }

    @Test
    public void everyCharacterBindsEveryCodeBothWays() {
        assertEquals(4, FightCanvas.actionNames.length);
        for (int kind = 0; kind < 4; kind++) {
            for (int code = 0; code < CODES.length; code++) {
                for (int facing = 0; facing < 2; facing++) {
                    // Each code needs one slot whose flag is true and another whose flag is false.
                    assertTrue(kind + " " + CODES[code], binds(kind, CODES[code], facing == 0));
                }
            }
        }
    }

    @Test
    public void everyCharacterIsBuiltAndTheSecondOfAMirrorMatchIsRecoloured() {
        // Expected first and second colour per character, read at (88, 170) with the frame drawn
        // at anchor (88, 200).
        int[][] colours = {{0x5F2403, 0x044335}, {0x1D2231, 0x820029}, {0x7A07AA, 0x6F1200}, {0x1E1A17, 0x16145F}};
        for (int kind = 0; kind < 4; kind++) {
            MapScene map = new MapScene();
            // The hero is set before the second createFighter, so the second fighter of the same
            // kind is the one recoloured.
            map.hero = map.createFighter(kind);
            FightCanvas second = map.createFighter(kind);
            assertEquals(kind, second.kind);
            assertEquals(0xFF000000 | colours[kind][0], drawn(map.hero));
            assertEquals(0xFF000000 | colours[kind][1], drawn(second));
        }
    }

    @Test
    public void theComputerHasAReplyAtEveryDistanceFromTheIdlePlayer() {
        // Every distance 0..176 must lie in some XX26 area, taking minorId as the inclusive lower
        // bound and majorId as the exclusive upper bound.
        for (int distance = 0; distance <= 176; distance++) {
            boolean found = false;
            for (int i = 0; i < FightCanvas.areas.length; i++) {
                found |= FightCanvas.areas[i].name.equals("XX26") && distance < FightCanvas.areas[i].majorId
                        && distance >= FightCanvas.areas[i].minorId;
            }
            assertTrue("distance " + distance, found);
        }
    }

    private static boolean binds(int kind, String code, boolean facing) {
        for (int group = 0; group < FightCanvas.actionNames[kind].length; group++) {
            for (int slot = 0; slot < FightCanvas.actionNames[kind][group].length; slot++) {
                // The code and the flag must match in the same slot.
                if (code.equals(FightCanvas.actionNames[kind][group][slot]) && FightCanvas.actionFlags[kind][group][slot] == facing) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int drawn(FightCanvas fighter) {
        fighter.clearKeys();
        Image screen = Image.createImage(176, 220);
        fighter.currentSprite().draw(screen.getGraphics(), 88, 200);
        return pixel(screen, 88, 170);
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        // getRGB returns ARGB, so opaque pixels carry the 0xFF alpha in the expected values.
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }
}
