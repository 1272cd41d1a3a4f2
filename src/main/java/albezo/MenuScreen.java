/*
 * Runs the front end. Its pages are a timed two-image splash, a title page, a six-row main menu,
 * paged about and help text, a sound toggle and a continue-or-restart choice, tracked by the state
 * field. GameCanvas calls updateSplash each frame, drawScreen from paint and handleKey with the
 * key mask on each press, so drawing and key handling both switch on state. The splash measures
 * time through the now field, which only drawScreen updates. Menu choices start other screens by
 * setting the scene state and calling GameCanvas.setScreen.
 */
package albezo;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Scene {
    /**
     * Time the splash began; releaseImages sets it to 0 so that startSplash restarts it.
     */
    private long startTime;
    /**
     * Time of the last splash draw; updateSplash compares this value, not the clock, with
     * startTime.
     */
    private long now;
    private Image splashImage;
    private Image splashImage2;
    /**
     * Selected menu row, 0 to 5; being static, it survives leaving and re-entering the menu.
     */
    public static int menuIndex;
    /**
     * Choice on the continue-or-restart page: false marks the first option, true the second.
     */
    private boolean newGameSelected;
    /**
     * -1 splash, 0 title, 1 menu, 2 about, 3 help, 4 sound, 5 continue-or-restart.
     */
    private int state = -1;
    private String[] menuItems = new String[]{"\u81ea\u7531\u6a21\u5f0f", "\u6545\u4e8b\u6a21\u5f0f", "\u7ec3\u4e60\u6a21\u5f0f", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa"};
    private Image chinaImage;
    private Image titleImage;
    /**
     * Counts drawn menu frames up to 3; reset when the title page is left.
     */
    private int animFrame = 0;
    private GameCanvas game;
    /**
     * The first image shows until firstSplashMillis and the second until totalSplashMillis, both
     * measured from startTime, so for 1500 ms and then about 3000 ms.
     */
    private static int totalSplashMillis = 4500;
    private static int firstSplashMillis = 1500;
    private String[] aboutItems = new String[]{"\u661f\u6cb3\u5de5\u4f5c\u5ba4", "\u661f\u6cb3\u6570\u5b57\u5a31\u4e50", "\u5de5\u4f5c\u5ba4", "\u5ba2\u670d\u7535\u8bdd\uff1a", "000-00000000", "\u5ba2\u670d\u4fe1\u7bb1\uff1a", "service@studio.example"};
    private static String[] helpText = new String[]{"\u6e38\u620f\u7b80\u4ecb", "\u8fd9\u662f\u6839\u636e\u540c\u540d\u6f2b\u753b\u6539\u7f16\u7684", "\u4e00\u6b3e\u7248\u6743\u4ea7\u54c1\u52a8\u4f5c\u683c\u6597", "\u6e38\u620f\uff0c\u6e38\u620f\u8bb2\u8ff0\u4e86\u609f\u996d\u6210", "\u957f\u4e3a\u8d85\u7ea7\u8d5b\u4e9a\u4eba\uff0c\u963b\u6b62\u4e86", "\u5f17\u5229\u8428\u6bc1\u706d\u5730\u7403\u7684\u6545\u4e8b\u3002", "", "\u64cd\u4f5c\u8bf4\u660e", "\u5de6\u8f6f\u952e", "\u8c03\u51fa\u6e38\u620f\u83dc\u5355", "\u53f3\u8f6f\u952e", "\u8fd4\u56de", "", "\u4e00\u6b21\u201c*\u201d", "\u91ca\u653e\u6c14\u529f\u6ce2\uff1b", "\u6309\u4f4f\u201c*\u201d", "\u91ca\u653e\u5927\u6c14\u529f\u6ce2\u3002", "\u8fde\u7eed\u4e24\u6b21\u201c6\u201d", "\u4e3a\u524d\u51b2\uff1b", "\u6309\u201c6\u201d", "\u4e3a\u524d\u8fdb\uff1b", "\u8fde\u7eed\u4e24\u6b21\u201c4\u201d", "\u4e3a\u6025\u95ea\uff1b", "\u4e00\u6b21\u201c7\u201d", "\u91ca\u653e\u5fc5\u6740\u6280\u4e00\uff1b", "\u201c5\u201d", "\u4e3a\u62f3\u653b\u51fb\uff1b", "\u201c9\u201d", "\u4e3a\u817f\u653b\u51fb\uff1b", "\u4e00\u6b21\u201c0\u201d", "\u91ca\u653e\u8d85\u5fc5\u6740\u4e00\uff1b", "\u201c1\u201d", "\u4e3a\u5411\u540e\u8df3\uff1b", "\u201c3\u201d", "\u4e3a\u5411\u524d\u8df3\uff1b", "\u201c2\u201d", "\u4e3a\u8df3\u8dc3\uff1b", "\u201c4\u201d", "\u4e3a\u540e\u9000\uff1b"};
    /**
     * pageCount and itemsPerPage are set by drawPagedText on every draw and read by handleKey to
     * bound paging, so they describe the page drawn last.
     */
    public static int pageCount;
    private static int itemsPerPage;
    /**
     * Shared by the about and help pages; reset to 0 when either is left.
     */
    public static int pageIndex;

    public MenuScreen(GameCanvas game) {
        this.game = game;
        // The splash clock starts at construction and the first image loads here; if loading
        // fails, splashImage stays null.
        this.startTime = FightCanvas.now();
        try {
            this.splashImage = Image.createImage("/splash0.png");
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    protected final void drawScreen(Graphics graphics) {
        // Every page starts from a black screen in Scene.font; the splash then paints white over
        // it.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setFont(Scene.font);
        switch (this.state) {
            case -1:
            {
                Graphics gfx = graphics;
                MenuScreen self = this;
                gfx.setColor(16777215);
                gfx.fillRect(0, 0, 176, 220);
                self.now = FightCanvas.now();
                // First splash image, then the second one until the splash time is over
                if ((self.now - self.startTime) < firstSplashMillis) {
                    gfx.drawImage(self.splashImage, (176 - self.splashImage.getWidth()) >> 1, (220 - self.splashImage.getHeight()) >> 1, 20);
                } else {
                    // The first image is dropped once its time is over, with collections around
                    // it, and the second is loaded only once, so the two are not held together.
                    if (self.splashImage != null) {
                        System.gc();
                        self.splashImage = null;
                        System.gc();
                    }
                    if (self.splashImage2 == null) {
                        try {
                            System.gc();
                            self.splashImage2 = Image.createImage("/splash1.png");
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                        System.gc();
                    }
                    gfx.drawImage(self.splashImage2, (176 - self.splashImage2.getWidth()) >> 1, (220 - self.splashImage2.getHeight()) >> 1, 20);
                    return;
                }
                return;
            }
            case 0:
            {
                Graphics gfx = graphics;
                MenuScreen self = this;
                // Title page: both images centred on x 88 (TOP|HCENTER) near the top, with a
                // yellow prompt on the bottom line.
                gfx.drawImage(self.chinaImage, 88, 10, 17);
                gfx.drawImage(self.titleImage, 88, 30, 17);
                gfx.setColor(16776960);
                gfx.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 88, 220 - Scene.lineHeight, 17);
                return;
            }
            case 1:
            {
                Graphics gfx = graphics;
                MenuScreen self = this;
                gfx.setColor(16777215);
                // All six rows are drawn in white, lineHeight + 4 apart, then the selected row is
                // drawn again in red over itself; for menuIndex 2 that is y = 30 + 2 * (lineHeight
                // + 4).
                for (int i = 0; i < 6; i++) {
                    gfx.drawString(self.menuItems[i], 88, 30 + i * (Scene.lineHeight + 4), 17);
                }
                gfx.setColor(16711680);
                gfx.drawString(self.menuItems[menuIndex], 88, 30 + menuIndex * (Scene.lineHeight + 4), 17);
                if (self.animFrame < 3) {
                    self.animFrame++;
                }
                return;
            }
            case 2:
            {
                Graphics gfx = graphics;
                drawPagedText(gfx, aboutItems);
                GameCanvas.drawBackButton(gfx);
                return;
            }
            case 3:
                drawHelp(graphics);
                return;
            case 4:
            {
                Graphics gfx = graphics;
                // Joins the label with one of two values picked by soundOn and centres it
                // vertically by half a line.
                String soundText = new StringBuffer().append("\u58f0\u97f3:  ").append(GameCanvas.soundOn ? "\u5f00" : "\u5173").toString();
                gfx.setColor(16777215);
                gfx.drawString(soundText, 88, 110 - (Scene.lineHeight >> 1), 17);
                GameCanvas.drawBackButton(gfx);
                return;
            }
            case 5:
            {
                Graphics gfx = graphics;
                MenuScreen self = this;
                gfx.setColor(0);
                gfx.fillRect(0, 0, 176, 220);
                // The chosen option is red and the other white, so with newGameSelected false the
                // upper entry is red; both are centred using their string widths with anchor 20.
                gfx.setColor(self.newGameSelected ? 16777215 : 16711680);
                gfx.drawString("\u7ee7\u7eed", (176 - Scene.font.stringWidth("\u7ee7\u7eed")) / 2, (220 - 3 * Scene.lineHeight) / 2, 20);
                gfx.setColor(self.newGameSelected ? 16711680 : 16777215);
                gfx.drawString("\u65b0\u5f00\u59cb", (176 - Scene.font.stringWidth("\u65b0\u5f00\u59cb")) / 2, (220 + Scene.lineHeight) / 2, 20);
                GameCanvas.drawBackButton(graphics);
                return;
            }
            default:
                return;
        }
    }

    /**
     * Draws the help array with the same paging as the about page and adds the back label.
     */
    public static void drawHelp(Graphics graphics) {
        drawPagedText(graphics, helpText);
        GameCanvas.drawBackButton(graphics);
    }

    private static void drawPagedText(Graphics graphics, String[] lines) {
        graphics.setColor(16777215);
        // Nine lines per page gives pageCount = (length - 1) / 9 + 1, so 7 lines make 1 page and
        // 10 make 2. An empty array still gives 1 page, because -1 / 9 is 0 in Java.
        itemsPerPage = 9;
        pageCount = ((lines.length - 1) / itemsPerPage) + 1;
        // An out-of-range index wraps: -1 with 2 pages becomes (-1 + 2) % 2 = 1, and 3 with 2
        // pages becomes (3 + 2) % 2 = 1.
        if (pageIndex >= pageCount || pageIndex < 0) {
            pageIndex = (pageIndex + pageCount) % pageCount;
        }
        int firstIndex = pageIndex * itemsPerPage;
        int i;
        // Draws at most nine lines, stopping early on the last page; i ends on the row just below
        // the last line drawn.
        for (i = 0; i < itemsPerPage && firstIndex + i < lines.length; i++) {
            graphics.drawString(lines[firstIndex + i], 88, 20 + i * Scene.lineHeight, 17);
        }
        // The previous and next markers share that row: previous centred on x 88, next shifted
        // right by the width of "<<", each shown only when that direction has another page.
        if (pageIndex != 0) {
            graphics.drawString("<<", 88, 20 + i * Scene.lineHeight, 17);
        }
        if (pageIndex != pageCount - 1) {
            graphics.drawString(">>", 88 + Scene.font.stringWidth("<<"), 20 + i * Scene.lineHeight, 17);
        }
    }

    /**
     * Drops both splash images with collections around them and zeroes startTime so startSplash
     * starts a fresh clock; called before the menu hands over to another screen.
     */
    private void releaseImages() {
        this.startTime = 0L;
        System.gc();
        if (this.splashImage != null) {
            this.splashImage = null;
        }
        if (this.splashImage2 != null) {
            this.splashImage2 = null;
        }
        System.gc();
    }

    /**
     * Runs as the menu's load step when screenState is 3; it keeps a clock that is running,
     * restarts one that was zeroed, and opens the menu page.
     */
    protected final void startSplash() {
        if (this.startTime == 0L) {
            this.startTime = FightCanvas.now();
        }
        this.state = 1;
    }

    /**
     * Receives the key mask from GameCanvas.keyPressed; the labelled break leaves the outer switch
     * from inside the nested ones.
     */
    protected final void handleKey(int keyCode) {
        keyswitch:
        switch (this.state) {
            // Any key leaves the title. The title images are freed and screenState 3 makes
            // GameCanvas run startSplash on the next frame, so the menu is entered through the
            // load step.
            case 0: {
                MenuScreen self = this;
                System.gc();
                self.titleImage = null;
                self.chinaImage = null;
                System.gc();
                GameCanvas.screenState = 3;
                this.state = 1;
                this.animFrame = 0;
                return;
            }
            case 1:
                switch (keyCode) {
                    // Masks 1, 512 (key '5') and 262144 confirm the selected row.
                    case 1:
                    case 512:
                    case 262144: {
                        switch (menuIndex) {
                            case 0: {
                                // Rows 0 and 2 both open the duel screen, with scene state 1 and 2
                                // respectively; the images are freed first because the menu is
                                // being left.
                                this.releaseImages();
                                this.game.scene.setState(1);
                                GameCanvas.setScreen(1);
                                break keyswitch;
                            }
                            case 1: {
                                this.releaseImages();
                                // Without saved progress the story starts directly
                                if (GameStateStore.startLevel == 0 && GameStateStore.saveSlot == 0) {
                                    this.game.scene.setState(0);
                                    GameCanvas.setScreen(2);
                                    break keyswitch;
                                }
                                this.state = 5;
                                break keyswitch;
                            }
                            case 2: {
                                this.releaseImages();
                                this.game.scene.setState(2);
                                GameCanvas.setScreen(1);
                                break keyswitch;
                            }
                            case 3: {
                                this.state = 3;
                                break keyswitch;
                            }
                            case 4: {
                                this.state = 2;
                                break keyswitch;
                            }
                            case 5: {
                                // The last row stops the game loop, which then destroys the
                                // MIDlet.
                                GameCanvas.running = false;
                                return;
                            }
                        }
                        break keyswitch;
                    }
                    // Masks 64 (key '2') and 16384 move up and 4096 (key '8') and 32768 move down,
                    // wrapping: from row 0, --menuIndex gives -1, which becomes 5, and from row 5,
                    // ++menuIndex gives 6, which becomes 0.
                    case 64:
                    case 16384: {
                        menuIndex = --menuIndex < 0 ? 5 : menuIndex;
                        break keyswitch;
                    }
                    case 4096:
                    case 32768: {
                        menuIndex = ++menuIndex > 5 ? 0 : menuIndex;
                        break keyswitch;
                    }
                }
                return;
            case 2:
            case 3:
                switch (keyCode) {
                    // Mask 2 goes back to the menu and resets the page for the next paged view.
                    case 2: {
                        pageIndex = 0;
                        this.state = 1;
                        break keyswitch;
                    }
                    case 256:
                    // Masks 256 (key '4') and 65536 page back and 1024 (key '6') and 131072 page
                    // forward; unlike menu rows, paging stops at either end.
                    case 65536: {
                        if (pageIndex > 0) {
                            --pageIndex;
                            break keyswitch;
                        }
                        break keyswitch;
                    }
                    case 1024:
                    case 131072: {
                        if (pageIndex >= pageCount - 1) break keyswitch;
                        ++pageIndex;
                        break keyswitch;
                    }
                }
                break keyswitch;
            case 4:
                switch (keyCode) {
                    case 1:
                    case 512:
                    case 262144: {
                        // Toggles sound and saves it at once through GameStateStore.save, which
                        // copies soundOn; turning sound on passes the last track and loop count to
                        // playMusic again.
                        GameCanvas.soundOn = !GameCanvas.soundOn;
                        GameStateStore.save();
                        if (!GameCanvas.soundOn) break keyswitch;
                        GameCanvas.playMusic(GameCanvas.musicTrack, GameCanvas.musicLoops);
                        break keyswitch;
                    }
                    case 2: {
                        this.state = 1;
                        break keyswitch;
                    }
                }
                break keyswitch;
            case 5:
                switch (keyCode) {
                    case 1:
                    case 512:
                    case 262144: {
                        // Starting over resets the saved progress
                        if (this.newGameSelected) {
                            BattleScene.chapter = 0;
                            BattleScene.lastChapter = 0;
                            GameStateStore.startLevel = 0;
                            // saveSlot takes the chapter just set to 0, so both saved values are 0
                            // and the next story start goes straight in without this page.
                            GameStateStore.saveSlot = BattleScene.chapter;
                            GameStateStore.save();
                        }
                        // Either choice starts the game screen with scene state 0; continuing
                        // leaves the stored progress unchanged.
                        this.game.scene.setState(0);
                        GameCanvas.setScreen(2);
                        break keyswitch;
                    }
                    case 2: {
                        this.state = 1;
                        break keyswitch;
                    }
                    case 64:
                    case 4096:
                    case 16384:
                    case 32768: {
                        // Any of the four up and down masks flips between the two options.
                        this.newGameSelected = !this.newGameSelected;
                        break keyswitch;
                    }
                }
                break keyswitch;
        }
    }

    protected final void updateSplash() {
        switch (this.state) {
            case -1:
                // Uses now from the last drawScreen, so the switch waits for a paint. Once more
                // than totalSplashMillis have passed, it builds the scene, duel and game screens,
                // links the game screen as the scene's sprite, loads the title images and starts
                // track 0 with loop count -1.
                if (this.now - this.startTime > totalSplashMillis) {
                    GameCanvas canvas;
                    (canvas = this.game).scene = new BattleScreen();
                    canvas.duelScreen = new DuelScreen(canvas);
                    canvas.gameScreen = new GameScreen(canvas);
                    canvas.scene.sprite = canvas.gameScreen;
                    try {
                        this.chinaImage = Image.createImage("/china.png");
                        this.titleImage = Image.createImage("/title.png");
                    } catch (IOException err) {
                        err.printStackTrace();
                    }
                    GameCanvas.playMusic(0, -1);
                    // The title page follows, and game.scene already exists before any menu choice
                    // uses it.
                    this.state = 0;
                }
                break;
        }
    }
}
