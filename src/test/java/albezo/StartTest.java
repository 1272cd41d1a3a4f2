/*
 * Boots CMidlet through MicroEmulator's headless launcher and then checks, by reflection, that the
 * MIDlet has quit before any game data or game screen was created. Fields are read through the
 * emulator's MIDlet class loader, which is the loader that holds the game classes.
 */
package albezo;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.util.MIDletResourceLoader;

/** The start: MicroEmulator runs CMidlet; without the /_bb payload the MIDlet ends at the licence check. */
public class StartTest {
    @Test
    public void endsAtTheLicenceCheckWithoutThePayload() throws Exception {
        Headless.main(new String[]{"albezo.CMidlet"});
        // The checks below assume the launch has settled within this fixed three-second wait.
        Thread.sleep(3000);
        assertNull("the publisher splash ran its check and refused", read("albezo.FightCanvas", "data"));
        assertTrue("the MIDlet has ended and the emulator's launcher is back", MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        assertNull("the game screen was never created", read("albezo.CMidlet", "instance"));
    }

    /**
     * Reads a static field, private or not, from a class loaded by the emulator's MIDlet class
     * loader. Passing null to get works only for static fields.
     */
    private static Object read(String className, String name) throws Exception {
        Field field = MIDletResourceLoader.classLoader.loadClass(className).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
