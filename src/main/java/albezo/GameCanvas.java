/*
 * Drives the whole game from one thread. Each pass of run copies the key masks gathered by the key
 * callbacks into per-frame statics, steps the active screen, repaints and then sleeps to hold the
 * frame time. screenId picks the active screen (0 menu, 1 duel, 2 game). screenState gives its
 * phase: 3 means its load step is still pending and 1 means it runs. setScreen switches screens by
 * setting state 3, so the next pass runs the load and then sets 1. Static query methods expose
 * this frame's keys, and a short history of quick releases supports multi-tap input.
 */
package albezo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Scene, Runnable {
    public Config scene;
    /**
     * Time of the latest key release, or 0 when no release sequence is open; run sets it back to 0
     * once doubleTapWindow passes.
     */
    private static long lastKeyTime;
    /**
     * Masks of releases made within doubleTapWindow of each other, filled from slot 0 upward; a
     * slot holding 0 is empty.
     */
    public static int[] keyHistory = new int[4];
    private static long doubleTapWindow = 240L;
    /**
     * 3 while the current screen's load step is pending, 1 once it runs; -1 until the constructor
     * sets it.
     */
    public static int screenState = -1;
    private static int screenId;
    /**
     * These three masks are built up by the key callbacks between frames; run copies them into the
     * static snapshots and resets the press and release masks.
     */
    private int keyHeld;
    private int keyPressedMask;
    private int keyReleasedMask;
    /**
     * Per-frame snapshots read by wasJustPressed, isHeld and isReleased, so every query in one
     * frame sees the same keys.
     */
    private static int heldKeys;
    private static int pressedKeys;
    private static int releasedKeys;
    /**
     * 0 when no press has happened since the last release; a press adds one, run adds one per
     * frame while it is above 0, and a release resets it.
     */
    private static int pressCounter;
    public static boolean keyDown;
    public static boolean soundOn = true;
    private Thread gameThread = new Thread(this);
    private MenuScreen menuScreen;
    DuelScreen duelScreen;
    GameScreen gameScreen;
    /**
     * Target frame length in milliseconds; the game screen sets it again every frame.
     */
    public static int frameDelay = 80;
    private long frameStart;
    private long frameEnd;
    public static boolean running;
    /**
     * Set while the canvas is hidden; run then yields instead of stepping a frame.
     */
    private static boolean paused;
    public static int loadProgress;
    private static int blinkCounter;
    public static int musicTrack;
    public static int musicLoops;

    public GameCanvas() {
        this.setFullScreenMode(true);
        this.menuScreen = new MenuScreen(this);
        // setScreen(0) marks the menu load as pending, but setting screenState to 1 right after
        // skips that load step, so the splash starts on the first frame.
        setScreen(0);
        screenState = 1;
        running = true;
        // Started last, so the thread finds the menu built and running already true.
        this.gameThread.start();
    }

    public final void run() {
        try {
            while (running) {
                // While hidden the loop only yields, so no screen is stepped and no frame time is
                // measured.
                if (paused) {
                    Thread.yield();
                    continue;
                }
                this.frameStart = FightCanvas.now();
                GameCanvas self = this;
                // A counter started by a press grows by one each frame; at 0 it stays 0.
                if (pressCounter > 0) {
                    pressCounter++;
                }
                // Snapshot the key state for this frame
                heldKeys = self.keyHeld;
                pressedKeys = self.keyPressedMask;
                releasedKeys = self.keyReleasedMask;
                // Clearing after the copy makes each press and release visible for exactly one
                // frame; events that arrive later land in the next frame's snapshot.
                self.keyPressedMask = 0;
                self.keyReleasedMask = 0;
                // Each screen gets either its frame step (state 1) or its one-time load (state 3),
                // after which the state becomes 1.
                switch (screenId) {
                    case 0:
                        switch (screenState) {
                            case 1:
                                self.menuScreen.updateSplash();
                                break;
                            case 3:
                                self.menuScreen.startSplash();
                                screenState = 1;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch (screenState) {
                            case 1:
                                self.duelScreen.advance();
                                break;
                            case 3:
                                self.duelScreen.loadImages();
                                screenState = 1;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (screenState) {
                            case 1:
                                {
                                    Config config = self.gameScreen.state;
                                    // Config.paused, which hideNotify sets on this screen, skips
                                    // the update while the screen is still painted.
                                    if (!Config.paused) {
                                        config.update();
                                    }
                                    // Frame length follows the flags: 30 ms with neither slow flag
                                    // set, 120 ms when slowed without flash, 200 ms when slowed
                                    // and flashing. For example, leftSlow with rightFlash gives
                                    // 200.
                                    if (!Config.rightSlow && !Config.leftSlow) {
                                        frameDelay = 30;
                                    } else if (!Config.leftFlash && !Config.rightFlash) {
                                        frameDelay = 120;
                                    } else {
                                        frameDelay = 200;
                                    }
                                    break;
                                }
                            case 3:
                                self.gameScreen.load();
                                screenState = 1;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                long now = FightCanvas.now();
                // If no further release has come within doubleTapWindow (240 ms) of the last one,
                // the sequence ends and the history is emptied.
                if (lastKeyTime != 0L && now - lastKeyTime >= doubleTapWindow) {
                    clearKeyBuffer();
                    lastKeyTime = 0L;
                }
                // 176 by 220 is the fixed screen size used by all drawing here; serviceRepaints
                // waits for paint, so the measured frame time includes drawing.
                this.repaint(0, 0, 176, 220);
                this.serviceRepaints();
                this.frameEnd = FightCanvas.now();
                // Sleeps away the rest of the frame: with frameDelay 30 and a 12 ms frame it
                // sleeps 18 ms, and a frame longer than the delay goes straight into the next one.
                if (this.frameEnd - this.frameStart < frameDelay) {
                    Thread.sleep(frameDelay - (this.frameEnd - this.frameStart));
                }
            }
            // Reached once running turns false; the MIDlet is destroyed and its static reference
            // cleared.
            CMidlet.instance.destroyApp(true);
            CMidlet.instance.notifyDestroyed();
            CMidlet.instance = null;
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    protected final void paint(Graphics graphics) {
        // Mirrors the dispatch in run: state 3 shows the progress screen for the pending load,
        // state 1 lets the screen draw itself, and an unknown screen draws nothing.
        switch (screenId) {
            case 0:
                switch (screenState) {
                    case 1:
                        this.menuScreen.drawScreen(graphics);
                        break;
                    case 3:
                        drawLoading(graphics);
                        return;
                    default:
                        break;
                }
                return;
            case 1:
                switch (screenState) {
                    case 1:
                        this.duelScreen.paint(graphics);
                        break;
                    case 3:
                        drawLoading(graphics);
                        return;
                    default:
                        break;
                }
                return;
            case 2:
                switch (screenState) {
                    case 1:
                        this.gameScreen.paint(graphics);
                        return;
                    case 3:
                        drawLoading(graphics);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Stores the percentage shown by drawLoading and requests a repaint, so a load routine can
     * report progress while it runs.
     */
    public final void setLoadProgress(int progress) {
        loadProgress = progress;
        this.repaint();
    }

    /**
     * Clears to black, then draws the fixed label one line above the vertical centre and
     * loadProgress with a percent sign one line below, both centred on x 88 with anchor 17
     * (TOP|HCENTER).
     */
    private static void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(16777215);
        graphics.drawString("\u8bfb\u53d6\u4e2d", 88, 110 - Scene.lineHeight, 17);
        graphics.drawString(new StringBuffer().append(loadProgress).append("%").toString(), 88, 110 + Scene.lineHeight, 17);
    }

    /**
     * Anchor 20 is TOP|LEFT, so x is the screen width minus the text width minus 1 and y is one
     * line height plus 1 above the bottom, leaving a one-pixel margin at the bottom right.
     */
    public static void drawBackButton(Graphics graphics) {
        graphics.setFont(Scene.font);
        graphics.setColor(16777215);
        graphics.drawString("\u8fd4\u56de", 176 - Scene.font.stringWidth("\u8fd4\u56de") - 1, 220 - Scene.lineHeight - 1, 20);
    }

    // Maps a device key code to the internal key bit mask
    private static int keyCodeToMask(int keyCode) {
        // Code -7 maps to 2 and -6 to 1, while -5 through -1 map to 262144 down to 16384, halving
        // at each step. '#' (35) maps to 8, '*' (42) to 4, and the digits '0' to '9' (48 to 57) to
        // 16 through 8192, doubling per digit. Any other code gives 0 and so matches no mask test.
        int mask = 0;
        switch (keyCode) {
            case -7:
                mask = 2;
                break;
            case -6:
                mask = 1;
                break;
            case -5:
                mask = 262144;
                break;
            case -4:
                mask = 131072;
                break;
            case -3:
                mask = 65536;
                break;
            case -2:
                mask = 32768;
                break;
            case -1:
                mask = 16384;
                break;
            case 35:
                mask = 8;
                break;
            case 42:
                mask = 4;
                break;
            case 48:
                mask = 16;
                break;
            case 49:
                mask = 32;
                break;
            case 50:
                mask = 64;
                break;
            case 51:
                mask = 128;
                break;
            case 52:
                mask = 256;
                break;
            case 53:
                mask = 512;
                break;
            case 54:
                mask = 1024;
                break;
            case 55:
                mask = 2048;
                break;
            case 56:
                mask = 4096;
                break;
            case 57:
                mask = 8192;
                break;
            default:
                break;
        }
        return mask;
    }

    /**
     * Sets the key's bit in the held and pressed masks and counts the press. It then forwards the
     * mask, not the raw code, to the active screen's handleKey, except while a load is pending
     * (screenState 3), when only the masks change.
     */
    protected final void keyPressed(int keyCode) {
        int mask = keyCodeToMask(keyCode);
        this.keyHeld |= mask;
        this.keyPressedMask |= mask;
        // keyDown is true only from a release until the next press or repeat.
        keyDown = false;
        pressCounter++;
        int code = mask;
        GameCanvas self = this;
        if (screenState != 3) {
            switch (screenId) {
                case 0:
                    self.menuScreen.handleKey(code);
                    return;
                case 1:
                    self.duelScreen.handleKey(code);
                    return;
                case 2:
                    self.gameScreen.handleKey(code);
                    break;
                default:
                    break;
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        // When FightCanvas.verifyKey0 returns true the release is dropped before the held mask is
        // touched, so the key's bit stays set.
        if (FightCanvas.verifyKey0()) {
            return;
        }
        int mask = keyCodeToMask(keyCode);
        this.keyHeld &= ~mask;
        this.keyReleasedMask |= mask;
        keyDown = true;
        // For the first release of a sequence previousTime is 0, so it takes the current time and
        // the gap counts as 0; that release is therefore stored.
        long previousTime = lastKeyTime;
        lastKeyTime = FightCanvas.now();
        if (previousTime == 0L) {
            previousTime = lastKeyTime;
        }
        // Releases in quick succession are collected into the key history
        if (lastKeyTime - previousTime < doubleTapWindow) {
            // A full history is emptied first, so the fifth quick release starts again at slot 0.
            if (keyHistory[keyHistory.length - 1] != 0) {
                clearKeyBuffer();
            }
            // Example: releases at 1000 and 1150 fill slots 0 and 1. By 1390 run has cleared the
            // history and lastKeyTime, so a release at 1450 lands in slot 0 again.
            for (int slot = 0; slot < keyHistory.length; slot++) {
                if (keyHistory[slot] == 0) {
                    // Stores the whole release mask gathered since the last frame, which can hold
                    // more than this key's bit when several keys were released within one frame.
                    keyHistory[slot] = this.keyReleasedMask;
                    break;
                }
            }
        } else {
            // A gap of doubleTapWindow or more discards the sequence, and this release is not
            // stored.
            clearKeyBuffer();
        }
        // Ends the hold timing that wasJustPressed relies on.
        pressCounter = 0;
    }

    protected final void keyRepeated(int keyCode) {
        keyDown = false;
    }

    /**
     * True when the key is in this frame's held snapshot and pressCounter is above 4. After a
     * single press that takes four frames without a release (counter 1, then 2, 3, 4, 5).
     */
    public static boolean wasJustPressed(int keyCode) {
        if ((heldKeys & keyCode) != 0 && pressCounter > 4) {
            return true;
        }
        return false;
    }

    /**
     * True only in the frame whose snapshot contains a press of the key, because run clears the
     * press mask after copying it.
     */
    public static boolean isHeld(int keyCode) {
        if ((pressedKeys & keyCode) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Follows the same one-frame rule, applied to releases.
     */
    public static boolean isReleased(int keyCode) {
        if ((releasedKeys & keyCode) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Zeroes every slot, which marks the whole history empty.
     */
    public static void clearKeyBuffer() {
        for (int i = 0; i < keyHistory.length; i++) {
            keyHistory[i] = 0;
        }
    }

    /**
     * With neither flash flag set the counter resets and nothing is drawn. Otherwise each call
     * fills a full-width band at y of the given height, alternating white and red and starting
     * with white after a reset.
     */
    public static void drawBlinkBar(Graphics graphics, int x, int y, int width, int height) {
        if (!Config.leftFlash && !Config.rightFlash) {
            blinkCounter = 0;
            return;
        }
        if (blinkCounter % 2 == 0) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(16711680);
        }
        graphics.fillRect(0, y, 176, height);
        blinkCounter++;
    }

    /**
     * The new screen's load becomes pending: run calls its load routine on the next frame, and
     * paint shows progress from 0 until then.
     */
    public static void setScreen(int screen) {
        screenId = screen;
        screenState = 3;
        loadProgress = 0;
    }

    /**
     * Records the track and loop count even while sound is off, so showNotify and the sound toggle
     * can pass the same values again.
     */
    public static void playMusic(int track, int loops) {
        musicTrack = track;
        musicLoops = loops;
        if (!soundOn) {
            return;
        }
    }

    /**
     * Pauses the loop; on the game screen it also sets Config.paused, which showNotify does not
     * clear.
     */
    protected final void hideNotify() {
        paused = true;
        if (screenId == 2) {
            Config.paused = true;
        }
    }

    protected final void showNotify() {
        // Resumes the loop unless FightCanvas.verifyKey1 returns true, in which case the loop
        // stays paused.
        if (FightCanvas.verifyKey1()) {
            return;
        }
        paused = false;
        playMusic(musicTrack, musicLoops);
    }
}
