package albezo;

import java.io.File;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.Injected;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;

/**
 * Runs a test class inside MicroEmulator, headless: the device is MicroEmulator's default one and the game's
 * classes, with the test class, are loaded by its MIDlet class loader, as the emulator loads a MIDlet.
 */
public class Emulator extends BlockJUnit4ClassRunner {
    public Emulator(Class<?> test) throws Exception {
        super(load(test));
    }

    private static Class<?> load(Class<?> test) throws Exception {
        // This starts the emulator with its default device before any game class is loaded.
        Headless.main(new String[0]);
        MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
        // These are the compiled game classes and the compiled tests.
        config.addAppClassPath("target/classes" + File.pathSeparator + "target/test-classes");
        config.setDelegationType("strict");
        // The test framework and the emulator come from the test's own class path, as the emulator's own classes do
        MIDletClassLoader loader = new MIDletClassLoader(Emulator.class.getClassLoader()) {
            public boolean classLoadByParent(String name) {
                // Only albezo classes other than this runner come from the MIDlet loader.
                // Everything else is shared with the parent, so JUnit sees the same annotations
                // and this same runner class.
                return super.classLoadByParent(name) || !name.startsWith("albezo.") || name.equals(Emulator.class.getName());
            }
        };
        loader.configure(config, false);
        // The loader's class preprocessing leaves these emulator classes as they are.
        loader.disableClassPreporcessing(Injected.class);
        loader.disableClassPreporcessing(MIDletThread.class);
        loader.disableClassPreporcessing(MIDletTimer.class);
        loader.disableClassPreporcessing(MIDletTimerTask.class);
        // Resource lookups then go through this loader.
        MIDletResourceLoader.classLoader = loader;
        // JUnit runs the loader's copy of the test class, not the one it was handed.
        return loader.loadClass(test.getName());
    }
}
