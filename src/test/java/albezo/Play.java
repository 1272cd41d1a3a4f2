package albezo;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

/**
 * Drives the game behind the publisher splash: GameCanvas created and shown as CMidlet.initScreen does, keys sent
 * through keyPressed as the device sends them, and waits on the game loop.
 */
final class Play {
    /**
     * These are the key codes of the emulator's default device; 53 is the character code of '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, FIVE = 53;

    static GameCanvas canvas;

    /**
     * The game screen, with the splash's clock started as the splash leaves it when its time is up. It is not made
     * the current screen: its showNotify goes through a licence check; the tests paint it instead (see paint).
     */
    static GameCanvas start() throws Exception {
        // The fields are static and kept across the tests of a class, so the previous game loop is
        // ended before a new canvas starts another.
        if (canvas != null) {
            stop();
        }
        set(FightCanvas.class, "elapsed", new Long(2048));
        set(FightCanvas.class, "startFlag", new Integer(1));
        canvas = new GameCanvas();
        return canvas;
    }

    /** Repaints the screen as the device does, but for the fight screen, whose paint begins with a licence check */
    static void paint() {
        // Screen 2 is the fight screen. The others are painted onto an offscreen 176 × 220 image.
        if (!get(GameCanvas.class, "screenId").equals(new Integer(2))) {
            canvas.paint(Image.createImage(176, 220).getGraphics());
        }
    }

    /** Through the splash screens and the title to the main menu */
    static GameCanvas menu() throws Exception {
        start();
        awaitTitle();
        key(FIVE);
        awaitMenu();
        return canvas;
    }

    static void awaitTitle() throws Exception {
        new Until() {
            boolean done() throws Exception {
                return get(get(canvas, "menuScreen"), "state").equals(new Integer(0));
            }
        }.await();
    }

    static void awaitMenu() throws Exception {
        new Until() {
            boolean done() throws Exception {
                return GameCanvas.screenState == 1 && get(get(canvas, "menuScreen"), "state").equals(new Integer(1));
            }
        }.await();
    }

    /** Moves the menu cursor to an entry and takes it */
    static void choose(int entry) {
        // The entry must lie between 0 and 5, or this loop never ends.
        while (MenuScreen.menuIndex != entry) {
            key(DOWN);
        }
        key(FIRE);
    }

    static void key(int keyCode) {
        canvas.keyPressed(keyCode);
    }

    /** Ends the game loop and waits for its thread, before the game goes on past a licence check */
    static void stop() throws Exception {
        // The game loop ends and its thread is awaited for at most 5 s.
        GameCanvas.running = false;
        ((Thread) get(canvas, "gameThread")).join(5000);
    }

    /** Free or practice mode from the menu, through the character select, up to the fight screen's loading */
    static void fight(int entry, int left, int right) throws Exception {
        menu();
        openSelect(entry);
        pick(left);
        pick(right);
        confirm(entry);
    }

    static void openSelect(int entry) throws Exception {
        choose(entry);
        new Until() {
            boolean done() throws Exception {
                return GameCanvas.screenState == 1 && ((Integer) get(canvas.duelScreen, "slotIndex")).intValue() >= 4;
            }
        }.await();
    }

    // slots 0-3 show the characters 3, 0, 1, 2
    static void pick(int character) {
        // For example, character 3 is slot 0 and character 0 is slot 1.
        int slot = (character + 1) % 4;
        while (((Integer) get(canvas.duelScreen, "cursor")).intValue() != slot) {
            key(RIGHT);
        }
        key(FIRE);
    }

    /** Confirms the picks; DuelScreen.advance then goes past a licence check, so this does what it does after it */
    static void confirm(int entry) throws Exception {
        // The loop is stopped first so its thread does not run the screens while these calls drive
        // them directly.
        stop();
        key(FIRE);
        canvas.scene.tryAction(Config.state);
        // Menu entry 0 gives state 1; the other entries give 2.
        canvas.scene.setState(entry == 0 ? 1 : 2);
        GameCanvas.setScreen(2);
        canvas.gameScreen.load();
        GameCanvas.screenState = 1;
    }

    /**
     * The field is looked up on the exact class only, not its superclasses. Given a Class, the
     * field is read as a static one.
     */
    static Object get(Object target, String name) {
        try {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target instanceof Class ? null : target, value);
    }

    abstract static class Until {
        abstract boolean done() throws Exception;

        void await() throws Exception {
            // This polls every 20 ms for up to 15 s, repainting before each check.
            for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                paint();
                if (done()) {
                    return;
                }
            }
            fail("the game did not get there in time");
        }
    }
}
