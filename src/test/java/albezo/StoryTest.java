/*
 * Drives story mode inside the Emulator runner through the Play helpers, which press keys, wait on
 * conditions with Play.Until and read or set private fields by reflection. The first test walks a
 * fresh game's dialogue into its fight. The second pages a long text through TextScroller. The
 * third checks that choosing new game over saved progress resets the chapter and writes it back to
 * GAMESTATUS.
 */
package albezo;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Story mode: the dialogue scenes up to the chapter's fight, and the continue / new game choice. */
@RunWith(Emulator.class)
public class StoryTest {
    @Test
    public void withoutProgressTheDialogueStartsAndEndsInTheChaptersFight() throws Exception {
        GameStateStore.saveSlot = 0;
        Play.menu();
        Play.choose(1);
        final BattleScene scene = Play.canvas.scene.stage;
        new Play.Until() {
            boolean done() {
                return scene.step == 0;
            }
        }.await();
        assertEquals(0, Config.phase);
        // The first key completes and pauses the current page without advancing the step. Only the
        // second key moves the scene to step 1.
        Play.key(Play.FIVE);
        new Play.Until() {
            boolean done() {
                return Play.get(scene.messageBox, "paused").equals(Boolean.TRUE);
            }
        }.await();
        assertEquals("the first key shows the whole page", 0, scene.step);
        Play.key(Play.FIVE);
        new Play.Until() {
            boolean done() {
                return scene.step == 1;
            }
        }.await();
        // the fight that follows the dialogue goes past a licence check: the rest is driven directly
        Play.stop();
        // With the canvas stopped, update is called by hand until step 8, then once more so that
        // the scene hands over to the game screen checked below.
        while (scene.step < 8) {
            scene.update();
        }
        scene.update();
        MapScene game = Play.canvas.gameScreen.game;
        assertEquals(1, game.hero.kind);
        assertEquals(0, game.ally.kind);
        assertEquals("the move tutorial comes first", 2, Config.state);
        assertEquals(2, Config.phase);
    }

    @Test
    public void aLongTextTurnedToItsNextPageTypesOnWithinThatPage() throws Exception {
        Play.set(FightCanvas.class, "startFlag", new Integer(1));
        TextScroller text = new TextScroller();
        StringBuffer words = new StringBuffer();
        while (words.length() < 400) {
            words.append("0123456789");
        }
        text.setText(words.toString());
        Graphics g = Image.createImage(176, 220).getGraphics();
        text.draw(g, 10, 1);
        text.advance();
        text.advance();
        int page = ((Integer) Play.get(text, "offset")).intValue();
        int position = page;
        // Types on until position is 8 * 23 characters past the page's start. On each draw, the
        // assertion lets position run at most 8 * 21 ahead of the current offset.
        while (position < page + 8 * 23) {
            Play.set(text, "lastTime", new Long(1));
            text.draw(g, 10, 1);
            position = ((Integer) Play.get(text, "position")).intValue();
            assertTrue("at most a page shown", position - ((Integer) Play.get(text, "offset")).intValue() <= 8 * 21);
        }
    }

    @Test
    public void withProgressNewGameResetsTheChapterAndSaves() throws Exception {
        BattleScene.chapter = 1;
        GameStateStore.saveSlot = 1;
        Play.menu();
        Object menu = Play.get(Play.canvas, "menuScreen");
        Play.choose(1);
        // With chapter 1 set, choosing story mode opens the continue-or-new-game prompt (menu
        // state 5). DOWN then FIRE picks new game.
        assertEquals("continue or new game", 5, Play.get(menu, "state"));
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        assertEquals(0, BattleScene.chapter);
        assertEquals(0, Config.state);
        RecordStore store = RecordStore.openRecordStore("GAMESTATUS", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // The saved record begins with the start level and then the chapter, both as ints.
        assertEquals("start level", 0, saved.readInt());
        assertEquals("chapter", 0, saved.readInt());
        store.closeRecordStore();
    }
}
