/*
 * Checks, inside the Emulator runner, that GameStateStore.save writes its static fields into
 * record 1 of the GAMESTATUS record store, and that a second save overwrites that record instead
 * of adding another.
 */
package albezo;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Saving the game state into the record store. */
@RunWith(Emulator.class)
public class SaveTest {
    @Test
    public void saveWritesTheStateAndRewritesTheSameRecord() throws Exception {
        GameStateStore.startLevel = 0;
        GameStateStore.saveSlot = 1;
        GameStateStore.advancedTutorial = true;
        GameStateStore.save();
        GameStateStore.saveSlot = 4;
        GameStateStore.tutorialDone = true;
        GameCanvas.soundOn = false;
        // The slot, tutorial flag and sound setting change between the two saves, so the record
        // read below must carry the later values: slot 4 and sound off.
        GameStateStore.save();

        RecordStore store = RecordStore.openRecordStore("GAMESTATUS", false);
        assertEquals("one record, rewritten", 1, store.getNumRecords());
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The expected layout: start level and slot as ints, then sound, the advancedTutorial
        // value and tutorialDone as booleans.
        assertEquals("start level", 0, saved.readInt());
        assertEquals("slot", 4, saved.readInt());
        assertFalse("sound", saved.readBoolean());
        assertTrue("hard mode", saved.readBoolean());
        assertTrue("tutorial done", saved.readBoolean());
    }
}
