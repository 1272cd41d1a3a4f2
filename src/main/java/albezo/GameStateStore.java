/*
 * Persists a few settings and progress values as a single record in the "GAMESTATUS" record store.
 * save first copies the current sound flag, then writes two ints and three booleans in a fixed
 * order.
 */
package albezo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class GameStateStore {
    public static int startLevel;
    public static int saveSlot;
    private static boolean soundEnabled;
    public static boolean advancedTutorial;
    public static boolean tutorialDone;

    public static void save() {
        try {
            RecordStore store = RecordStore.openRecordStore("GAMESTATUS", true);
            soundEnabled = GameCanvas.soundOn;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream data;
            (data = new DataOutputStream(output)).writeInt(startLevel);
            data.writeInt(saveSlot);
            data.writeBoolean(soundEnabled);
            data.writeBoolean(advancedTutorial);
            data.writeBoolean(tutorialDone);
            byte[] bytes = output.toByteArray();
            // The state lives in the first record; create it on first save
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                // Record IDs start at 1, so the record added by the first save is overwritten in
                // place on later saves.
                store.setRecord(1, bytes, 0, bytes.length);
            }
            store.closeRecordStore();
            data.close();
            output.close();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
}
