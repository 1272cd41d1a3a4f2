/*
 * Runs a two-pick selection screen, driven by a phase counter in slotIndex that advance steps and
 * that paint and handleKey both read. Phases 0 to 3 slide the frames, banner and slot buttons into
 * place. From phase 4 the player moves a cursor over six targets and picks two of the four slots,
 * which are drawn as portraits in the left and right frames. Confirming writes the picks to
 * GameScreen, locks the screen and starts a banded transition; advance then hands control to
 * screen 2. loadImages must run before painting, because paint draws every image field and the
 * derived strips are cut from uiSheet.
 */
package albezo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DuelScreen implements Scene {

    /**
     * Source sheet for every frame piece; paint and drawSlotFrame show parts of it by clipping and
     * offsetting the draw, and loadImages copies parts of it into the smaller images below.
     */
    private Image uiSheet;
    private Image actorsSheet;
    private Image slotImage;
    private Image topEdge;
    private Image sideEdge;
    /**
     * The band and edge fields below are 1-pixel-thick strips that paint tiles in loops to build
     * straight bars of any length.
     */
    private Image headerBand;
    private Image frameBand;
    private Image sideBand;
    private Image maskImage;
    private Image cancelImage;
    private Image confirmImage;

    /**
     * Phase counter: 0 to 3 are slide-in steps, 4 and 5 alternate while picking, and after locking
     * it counts up from 5.
     */
    private int slotIndex;
    /**
     * First picked slot, 0 to 3, or -1 when none; shown in the left frame.
     */
    private int lastSel     = -1;
    /**
     * Second picked slot, 0 to 3, or -1; shown in the right frame and may equal lastSel.
     */
    private int confirmSel  = -1;
    /**
     * Cursor target 0 to 5: 0 to 3 are the four top-row slots, 4 is the lower-left button that
     * clears both picks, 5 is the lower-right button that confirms.
     */
    private int cursor      = 1;
    /**
     * Set once the picks are confirmed; it stops input and switches paint to the transition bands.
     */
    private boolean locked  = false;

    private GameCanvas owner;
    /**
     * One row per slot: clip x, clip y, clip width, clip height, then the sheet's x and y offset
     * added to the clip origin.
     */
    private int[][] select_image_width_height  = {{24,125,38,13,0,-132},{17,125,38,13,-90,-115},{18,125,37,13,-1,-99},{18,125,37,13,-50,-115}};
    /**
     * One row per slot: portrait width and height, then the actorsSheet offset from the portrait's
     * top-left corner.
     */
    private int[][] slot_image_width_height    = {{57,74,0,-4},{47,77,-168,0},{52,71,-115,0},{58,77,-57,0}};
    /**
     * Horizontal shift of the right portrait box relative to the left one.
     */
    private int confirmSelOffset               = 98;

    public DuelScreen(GameCanvas o) {
        owner = o;
    }

    protected final void handleKey(int k) {
        // Input is ignored during the slide-in phases and after confirming.
        if (slotIndex < 4 || locked) return;
        switch (k) {
            case 1:
            case 512:
            case 262144:
                // The first pick stores the slot and puts the cursor back on slot 1; the buttons
                // at 4 and 5 cannot be picked.
                if (lastSel == -1 && cursor != 4 && cursor != 5) {
                    lastSel = cursor;
                    cursor  = 1;
                } else if (confirmSel == -1 && cursor != 4 && cursor != 5) {
                    confirmSel = cursor;
                    cursor     = 5;
                } else if (cursor == 4) {
                    lastSel    = -1;
                    confirmSel = -1;
                    cursor     = 1;
                } else if (cursor == 5 && lastSel != -1 && confirmSel != -1) {
                    // map the chosen slots to character ids
                    switch (lastSel) {
                        // Slot 0 gives id 3 and slots 1 to 3 give ids 0 to 2, so a first pick of
                        // slot 2 stores leftCharId = 1.
                        case 0: GameScreen.leftCharId  = 3; break;
                        case 1: GameScreen.leftCharId  = 0; break;
                        case 2: GameScreen.leftCharId  = 1; break;
                        case 3: GameScreen.leftCharId  = 2; break;
                    }
                    switch (confirmSel) {
                        case 0: GameScreen.rightCharId = 3; break;
                        case 1: GameScreen.rightCharId = 0; break;
                        case 2: GameScreen.rightCharId = 1; break;
                        case 3: GameScreen.rightCharId = 2; break;
                    }
                    // Phase 5 with locked set starts the transition; the next advance raises it to
                    // 6, which leaves this screen.
                    slotIndex = 5;
                    locked    = true;
                }
                break;
            // Returns rather than breaks because the images have just been released and the screen
            // changed.
            case 1 << 1:
                releaseImages();
                GameCanvas.setScreen(0);
                return;
            case 64:
            case 16384:
                cursor = 1;
                break;
            case 256:
            case 65536:
                // Moves down one index with wraparound, so from 0 the cursor goes to 5.
                cursor = cursor > 0 ? cursor - 1 : 5;
                break;
            case 1024:
            case 131072:
                // Moves up one index with wraparound, so from 5 the cursor goes to 0.
                cursor = cursor < 5 ? cursor + 1 : 0;
                break;
            case 4096:
            case 32768:
                // Jumps straight to the clear button.
                cursor = 4;
                break;
        }
    }

    protected final void paint(Graphics g) {
        DuelScreen self = this;
        g.setColor(0);
        // Clears the full 176x220 area each frame; everything after draws over black.
        g.fillRect(0, 0, 176, 220);
        // Portraits appear only once picking has begun, each centred inside an 80x134 box that
        // starts at y 28.
        if (self.slotIndex > 3) {
            int offsetX = 0;
            if (self.lastSel != -1) {
                // Example: slot 0 is 57x74, so ox = (80-57)/2 = 11 and oy = 28 + (134-74)/2 = 58,
                // and the sheet is drawn at (11, 54) under that clip.
                int ox = offsetX + (80 - self.slot_image_width_height[self.lastSel][0]) / 2;
                int oy = 28  + (134 - self.slot_image_width_height[self.lastSel][1]) / 2;
                g.setClip(ox, oy, self.slot_image_width_height[self.lastSel][0], self.slot_image_width_height[self.lastSel][1]);
                g.drawImage(self.actorsSheet,
                        self.slot_image_width_height[self.lastSel][2] + ox,
                        self.slot_image_width_height[self.lastSel][3] + oy, 20);
                g.setClip(0, 0, 176, 220);
            }
            if (self.confirmSel != -1) {
                int ox = self.confirmSelOffset + (80 - self.slot_image_width_height[self.confirmSel][0]) / 2;
                int oy = 28 + (134 - self.slot_image_width_height[self.confirmSel][1]) / 2;
                g.setClip(ox, oy, self.slot_image_width_height[self.confirmSel][0], self.slot_image_width_height[self.confirmSel][1]);
                g.drawImage(self.actorsSheet,
                        self.slot_image_width_height[self.confirmSel][2] + ox,
                        self.slot_image_width_height[self.confirmSel][3] + oy, 20);
                g.setClip(0, 0, 176, 220);
            }
        }
        DuelScreen self2 = this;
        // Both portrait frames are drawn from phase 2 onward, shifted horizontally by ofsVert
        // (left) and ofsHor (right) so they slide toward their final place.
        if (self2.slotIndex >= 2) {
            int ofsVert = 0;
            int ofsHor  = 0;
            switch (self2.slotIndex) {
                // Phase 2 puts the left frame 72 px left and the right frame 72 px right, phase 3
                // halves that, and from phase 4 on they sit at rest.
                case 2: ofsVert = -72; ofsHor = 72;  break;
                case 3: ofsVert = -36; ofsHor = 36;  break;
                default:               ofsVert = 0;   ofsHor = 0; break;
            }
            // Each corner and end cap is a clipped window onto uiSheet; the clip is reset to the
            // full screen after every piece so the next draw is not cut off.
            g.setClip(3 + ofsVert, 50,  8, 8);  g.drawImage(self2.uiSheet, 3  + ofsVert, 7,   20); g.setClip(0,0,176,220);
            for (int i = 0; i < 75; i++) { g.drawImage(self2.sideEdge, 4 + ofsVert, 58 + i, 20); }
            g.setClip(3 + ofsVert, 125, 19, 10); g.drawImage(self2.uiSheet, 3  + ofsVert, 69,  20); g.setClip(0,0,176,220);
            g.setClip(64 + ofsVert, 50, 8, 8);  g.drawImage(self2.uiSheet, 53 + ofsVert, 7,   20); g.setClip(0,0,176,220);
            for (int i = 0; i < 75; i++) { g.drawImage(self2.sideEdge, 68 + ofsVert, 58 + i, 20); }
            g.setClip(53 + ofsVert, 125, 19, 10); g.drawImage(self2.uiSheet, 53 + ofsVert, 58,  20); g.setClip(0,0,176,220);
            // Tiles the 1x3 top strip 55 times to span the gap between the left frame's corners.
            for (int i = 0; i < 55; i++) { g.drawImage(self2.topEdge, 11 + i + ofsVert, 51, 20); }
            g.setClip(8 + ofsVert, 120, 56, 22); g.drawImage(self2.uiSheet, -14 + ofsVert, 73, 20); g.setClip(0,0,176,220);
            int pvlX = 89 + ofsHor;
            int pelX = 104 + ofsHor;
            g.setClip(pelX,       50,  8, 8);  g.drawImage(self2.uiSheet, pelX,  7,   20); g.setClip(0,0,176,220);
            for (int i = 0; i < 75; i++) { g.drawImage(self2.sideEdge, 105 + ofsHor, 58 + i, 20); }
            g.setClip(104 + ofsHor, 125, 19, 10); g.drawImage(self2.uiSheet, pelX,  69,  20); g.setClip(0,0,176,220);
            g.setClip(167 + ofsHor, 50,  8, 8);  g.drawImage(self2.uiSheet, 156 + ofsHor, 7, 20); g.setClip(0,0,176,220);
            for (int i = 0; i < 75; i++) { g.drawImage(self2.sideEdge, 171 + ofsHor, 58 + i, 20); }
            g.setClip(156 + ofsHor, 125, 19, 10); g.drawImage(self2.uiSheet, 156 + ofsHor, 58, 20); g.setClip(0,0,176,220);
            for (int i = 0; i < 58; i++) { g.drawImage(self2.topEdge, 112 + i + ofsHor, 51, 20); }
            g.setClip(111 + ofsHor, 120, 56, 22); g.drawImage(self2.uiSheet, pvlX, 73,  20); g.setClip(0,0,176,220);
            if (self2.slotIndex >= 4) {
                // After locking, the centre piece shows only on odd phases above 9 and the pick
                // highlights only on odd phases, so both blink as the phase counts up.
                if (!self2.locked || (self2.slotIndex > 9 && self2.slotIndex % 2 == 1)) {
                    g.setClip(70, 82, 37, 29); g.drawImage(self2.uiSheet, -21, -49, 20); g.setClip(0,0,176,220);
                }
                if (!self2.locked || self2.slotIndex % 2 == 1) {
                    if (self2.lastSel != -1) {
                        // Clips to the slot's highlight rectangle and shifts the sheet so its
                        // region lands inside it, moved with the left frame's slide.
                        g.setClip(self2.select_image_width_height[self2.lastSel][0] + ofsVert,
                                self2.select_image_width_height[self2.lastSel][1],
                                self2.select_image_width_height[self2.lastSel][2],
                                self2.select_image_width_height[self2.lastSel][3]);
                        g.drawImage(self2.uiSheet,
                                self2.select_image_width_height[self2.lastSel][4] + self2.select_image_width_height[self2.lastSel][0] + ofsVert,
                                self2.select_image_width_height[self2.lastSel][5] + self2.select_image_width_height[self2.lastSel][1], 20);
                        g.setClip(0,0,176,220);
                    }
                    if (self2.confirmSel != -1) {
                        // The same highlight rectangle is moved 102 px right so it sits in the
                        // right frame.
                        g.setClip(self2.select_image_width_height[self2.confirmSel][0] + ofsVert + 102,
                                self2.select_image_width_height[self2.confirmSel][1],
                                self2.select_image_width_height[self2.confirmSel][2],
                                self2.select_image_width_height[self2.confirmSel][3]);
                        g.drawImage(self2.uiSheet,
                                self2.select_image_width_height[self2.confirmSel][4]
                                        + self2.select_image_width_height[self2.confirmSel][0]
                                        + ofsVert + 102,
                                self2.select_image_width_height[self2.confirmSel][5]
                                        + self2.select_image_width_height[self2.confirmSel][1], 20);
                        g.setClip(0,0,176,220);
                    }
                }
            }
        }
        DuelScreen self3 = this;
        // The banner and the slot row are drawn only while picking; once locked, control falls
        // through to the transition bands.
        if (!self3.locked) {
            DuelScreen self4 = this;
            int barY = 0;
            // The banner slides down: it starts 50 px above its rest position at phase 0 and
            // reaches 0 from phase 4.
            switch (self4.slotIndex) {
                case 0: barY = -50; break;
                case 1: barY = -20; break;
                case 2: barY = -15; break;
                case 3: barY = -5;  break;
                default:             break;
            }
            {
                // Keeps the current colour so the green fill does not change the colour later
                // drawing inherits.
                int savedColor = g.getColor();
                g.setColor(55, 167, 7);
                g.fillRect(15, 10 + barY, 147, 30);
                g.setColor(savedColor);
                g.setClip(8,   3 + barY, 14, 13); g.drawImage(self4.uiSheet, -33, -79 + barY, 20); g.setClip(0,0,176,220);
                g.setClip(154, 3 + barY, 14, 13); g.drawImage(self4.uiSheet,  94, -79 + barY, 20); g.setClip(0,0,176,220);
                g.setClip(8,   34 + barY, 14, 13); g.drawImage(self4.uiSheet, -33, -65 + barY, 20); g.setClip(0,0,176,220);
                g.setClip(154, 34 + barY, 14, 13); g.drawImage(self4.uiSheet,  95, -65 + barY, 20); g.setClip(0,0,176,220);
                // Tiles the 7x1 side strip 24 times down each side of the banner.
                for (int i = 0; i < 24;  i++) { g.drawImage(self4.sideBand,  8,   16 + i + barY, 20); }
                for (int i = 0; i < 24;  i++) { g.drawImage(self4.sideBand,  160, 16 + i + barY, 20); }
                // Tiles the 1x7 band across the top and bottom edges of the banner.
                for (int i = 0; i < 136; i++) { g.drawImage(self4.frameBand, 22 + i, 3  + barY, 20); }
                for (int i = 0; i < 137; i++) { g.drawImage(self4.frameBand, 22 + i, 39 + barY, 20); }
                g.setClip(0,   7 + barY, 15, 19); g.drawImage(self4.uiSheet, 0,   4 + barY, 20); g.setClip(0,0,176,220);
                g.setClip(0,   27 + barY, 15, 19); g.drawImage(self4.uiSheet, 0,   24 + barY, 20); g.setClip(0,0,176,220);
                g.setClip(161, 7 + barY, 15, 19); g.drawImage(self4.uiSheet, 161, -15 + barY, 20); g.setClip(0,0,176,220);
                g.setClip(161, 27 + barY, 15, 19); g.drawImage(self4.uiSheet, 161, 5 + barY, 20);  g.setClip(0,0,176,220);
                g.setClip(34,  4 + barY, 106, 33); g.drawImage(self4.uiSheet, 12,  1 + barY, 20);  g.setClip(0,0,176,220);
                g.setClip(18,  0 + barY, 18, 8);  g.drawImage(self4.uiSheet, 18,  -77 + barY, 20); g.setClip(0,0,176,220);
                g.setClip(139, 0 + barY, 18, 8);  g.drawImage(self4.uiSheet, 138, -88 + barY, 20); g.setClip(0,0,176,220);
                for (int i = 0; i < 104; i++) { g.drawImage(self4.headerBand, 36 + i, 0 + barY, 20); }
            }
            DuelScreen self6 = this;
            int charOffX = 0, leftOffX = 0, rightOffX = 0, confirmOffX = 0;
            // Slot 2 is always drawn at x 88 and does not slide.
            g.drawImage(self6.slotImage, 88, 144, 20);
            g.setClip(90, 146, 26, 26);
            g.drawImage(self6.actorsSheet, -38, 120, 20);
            g.setClip(0, 0, 176, 220);
            // Per-phase horizontal offsets: -1 in charOffX or confirmOffX hides slot 0 or the
            // button row, and the left and right slots start 57 px, then 27 px, outside their rest
            // places.
            switch (self6.slotIndex) {
                case 0: charOffX = -1; leftOffX = -57; rightOffX = 57;  confirmOffX = -1;  break;
                case 1: charOffX = -1; leftOffX = -27; rightOffX = 27;  confirmOffX = -1;  break;
                case 2: charOffX = -10; leftOffX = 0;  rightOffX = 0;   confirmOffX = 10;  break;
                default: charOffX = 0; leftOffX = 0;   rightOffX = 0;   confirmOffX = 0;   break;
            }
            // Slot 0 is hidden while charOffX is -1, which happens only at phases 0 and 1.
            if (charOffX != -1) {
                g.drawImage(self6.slotImage, 28 + charOffX, 144, 20);
                g.setClip(30 + charOffX, 146, 26, 26);
                g.drawImage(self6.actorsSheet, 23 + charOffX, 115, 20);
                g.setClip(0, 0, 176, 220);
            }
            g.drawImage(self6.slotImage, 58 + leftOffX, 144, 20);
            g.setClip(60 + leftOffX, 146, 26, 26);
            g.drawImage(self6.actorsSheet, -119 + leftOffX, 133, 20);
            g.setClip(0, 0, 176, 220);
            g.drawImage(self6.slotImage, 118 + rightOffX, 144, 20);
            g.setClip(120 + rightOffX, 146, 26, 26);
            g.drawImage(self6.actorsSheet, 48 + rightOffX, 123, 20);
            g.setClip(0, 0, 176, 220);
            // The clear and confirm buttons sit in a second row at y 174 and appear from phase 2.
            if (confirmOffX != -1) {
                g.drawImage(self6.slotImage,  58 + confirmOffX, 174, 20);
                g.drawImage(self6.cancelImage, 60 + confirmOffX, 176, 20);
                g.drawImage(self6.slotImage,  88 + confirmOffX, 174, 20);
                g.drawImage(self6.confirmImage, 90 + confirmOffX, 176, 20);
            }
            // Highlighting begins at phase 4: a target under the cursor or already picked gets a
            // frame, and every other target gets the mask image over its 26x26 icon area.
            if (self6.slotIndex > 3) {
                int slotPx = 30 + charOffX;
                int barPx  = 28 + charOffX;
                // Each frame is drawn 2 px up and left of its 30x30 slot so the 34x34 frame
                // surrounds it.
                if (self6.cursor == 2 || self6.lastSel == 2 || self6.confirmSel == 2) {
                    self6.drawSlotFrame(g, 86, 142);
                } else {
                    g.drawImage(self6.maskImage, 90, 146, 20);
                }
                if ((self6.cursor != 0 && self6.lastSel != 0 && self6.confirmSel != 0) || self6.slotIndex < 4) {
                    g.drawImage(self6.maskImage, slotPx, 146, 20);
                } else {
                    self6.drawSlotFrame(g, (barPx - 2), 142);
                }
                int midPx  = 60 + leftOffX;
                int midBar = 57 + leftOffX;
                if (self6.cursor == 1 || self6.lastSel == 1 || self6.confirmSel == 1) {
                    self6.drawSlotFrame(g, (midBar - 2), 142);
                } else {
                    g.drawImage(self6.maskImage, midPx, 146, 20);
                }
                int rxPx  = 120 + rightOffX;
                int rxBar = 118 + rightOffX;
                if (self6.cursor == 3 || self6.lastSel == 3 || self6.confirmSel == 3) {
                    self6.drawSlotFrame(g, (rxBar - 2), 142);
                } else {
                    g.drawImage(self6.maskImage, rxPx, 146, 20);
                }
                int confPx  = 60 + confirmOffX;
                int confBar = 58 + confirmOffX;
                // Index 4 is the clear button in the lower row, framed at y 172.
                if (self6.cursor == 4 || self6.lastSel == 4 || self6.confirmSel == 4) {
                    self6.drawSlotFrame(g, (confBar - 2), 172);
                } else {
                    g.drawImage(self6.maskImage, confPx, 176, 20);
                }
                int startPx  = 90 + confirmOffX;
                int startBar = 88 + confirmOffX;
                if (self6.cursor == 5 || self6.lastSel == 5 || self6.confirmSel == 5) {
                    self6.drawSlotFrame(g, (startBar - 2), 172);
                } else {
                    g.drawImage(self6.maskImage, startPx, 176, 20);
                }
            }
            // Returns so the transition bands below are never drawn while picking.
            return;
        }
        DuelScreen self7 = this;
        // Locked phases paint horizontal bands at the top and bottom that grow toward the middle;
        // from phase 10 only a 40 px strip between y 80 and 120 is left uncovered.
        switch (self7.slotIndex) {
            case 5:
                g.setColor(100, 100, 100);
                g.fillRect(0, 0,  176, 20);
                g.fillRect(0, 200, 176, 20);
                return;
            case 6:
                g.setColor(80, 80, 80);    g.fillRect(0, 0,   176, 20);
                g.setColor(100, 100, 100); g.fillRect(0, 20,  176, 20);
                g.setColor(80, 80, 80);    g.fillRect(0, 200, 176, 20);
                g.setColor(100, 100, 100); g.fillRect(0, 180, 176, 20);
                return;
            case 7:
                // Phase 7 example: the outer 40 px at each edge is the darker grey and the next 20
                // px inward is the lighter grey.
                g.setColor(80, 80, 80);    g.fillRect(0, 0,   176, 40);
                g.setColor(100, 100, 100); g.fillRect(0, 40,  176, 20);
                g.setColor(80, 80, 80);    g.fillRect(0, 180, 176, 40);
                g.setColor(100, 100, 100); g.fillRect(0, 160, 176, 20);
                return;
            case 8:
                g.setColor(80, 80, 80);    g.fillRect(0, 0,   176, 60);
                g.setColor(100, 100, 100); g.fillRect(0, 60,  176, 20);
                g.setColor(80, 80, 80);    g.fillRect(0, 160, 176, 60);
                g.setColor(100, 100, 100); g.fillRect(0, 140, 176, 20);
                return;
            case 9:
                g.setColor(40, 40, 40);    g.fillRect(0, 0,   176, 60);
                g.setColor(60, 60, 60);    g.fillRect(0, 60,  176, 20);
                g.setColor(40, 40, 40);    g.fillRect(0, 140, 176, 80);
                g.setColor(60, 60, 60);    g.fillRect(0, 120, 176, 20);
                return;
            // Phases 10 to 12 share this code with phase 13.
            case 10:
            case 11:
            case 12:
                g.setColor(0);
                g.fillRect(0, 0,   176, 80);
                g.setClip(0, 0, 176, 220);
                g.fillRect(0, 120, 176, 100);
                return;
            case 13:
                g.setColor(0);
                g.fillRect(0, 0,   176, 80);
                g.setClip(0, 0, 176, 220);
                g.fillRect(0, 120, 176, 100);
                return;
            default:
                return;
        }
    }

    private void releaseImages() {
        // When FightCanvas.verifyKey0() returns true, nothing is released or reset.
        if (FightCanvas.verifyKey0()) return;
        System.gc();
        // Drops the image references so their memory can be reclaimed by the gc call that follows.
        uiSheet = null; actorsSheet = null; maskImage = null; slotImage = null;
        topEdge = null; sideEdge = null; headerBand = null; frameBand = null; sideBand = null;
        // Resets the cursor and both picks, but not slotIndex or locked; loadImages resets those.
        cursor = 1; lastSel = -1; confirmSel = -1;
        cancelImage = null; confirmImage = null;
        System.gc();
    }

    /**
     * Must run before paint: it loads the three sheets, builds the derived strips and the slot
     * tile, and resets the phase to 0 and the lock to off.
     */
    protected final void loadImages() {
        try {
            GameCanvas.frameDelay = 120;
            // uiSheet has to load first, because every derived image below is copied out of it.
            uiSheet     = Image.createImage("/ui.png");
            owner.setLoadProgress(20);
            owner.setLoadProgress(40);
            actorsSheet = Image.createImage("/actors.png");
            owner.setLoadProgress(60);
            maskImage    = Image.createImage("/mask1.png");
            cancelImage  = Image.createImage("/cancel.png");
            confirmImage = Image.createImage("/confirm.png");
            // The phase and the lock are reset only if all file loads above succeed.
            locked    = false;
            slotIndex = 0;
            owner.setLoadProgress(80);
            DuelScreen self = this;
            // Each strip is a tiny mutable image; drawing uiSheet into it at a negative offset
            // copies the sheet pixels at that offset, for example (19, 78) for headerBand.
            self.headerBand = Image.createImage(1, 7);
            Graphics g;
            (g = self.headerBand.getGraphics()).drawImage(self.uiSheet, -19, -78, 20);
            self.frameBand  = Image.createImage(1, 7);
            (g = self.frameBand.getGraphics()).drawImage(self.uiSheet, -56, -82, 20);
            self.sideBand   = Image.createImage(7, 1);
            (g = self.sideBand.getGraphics()).drawImage(self.uiSheet, -41, -96, 20);
            DuelScreen self2 = this;
            // Builds a 30x30 slot tile: a dark fill, four 4x4 corners, then 22 one-pixel steps of
            // 2-px edges between the corners.
            self2.slotImage = Image.createImage(30, 30);
            (g = self2.slotImage.getGraphics()).setColor(18, 18, 18);
            g.fillRect(0, 0, 30, 30);
            g.setClip(0, 0, 4, 4);   g.drawImage(self2.uiSheet, -59, -71, 20); g.setClip(0,0,30,30);
            g.setClip(26, 0, 4, 4);  g.drawImage(self2.uiSheet, -38, -71, 20); g.setClip(0,0,30,30);
            g.setClip(0, 26, 4, 4);  g.drawImage(self2.uiSheet, -59, -50, 20); g.setClip(0,0,30,30);
            g.setClip(26, 26, 4, 4); g.drawImage(self2.uiSheet, -38, -50, 20); g.setClip(0,0,30,30);
            // Left edge: each pass clips one row and shifts the sheet one row, copying a 2-px-wide
            // column line by line.
            for (int i = 0; i < 22; i++) { g.setClip(0, 4 + i, 2, 1); g.drawImage(self2.uiSheet, -69, -74 + i, 20); g.setClip(0,0,30,30); }
            for (int i = 0; i < 22; i++) { g.setClip(28, 4 + i, 2, 1); g.drawImage(self2.uiSheet, -44, -74 + i, 20); g.setClip(0,0,30,30); }
            for (int i = 0; i < 22; i++) { g.setClip(4 + i, 0, 1, 2); g.drawImage(self2.uiSheet, -66 + i, -71, 20); g.setClip(0,0,30,30); }
            for (int i = 0; i < 22; i++) { g.setClip(4 + i, 28, 1, 2); g.drawImage(self2.uiSheet, -66 + i, -46, 20); g.setClip(0,0,30,30); }
            DuelScreen self3 = this;
            self3.topEdge  = Image.createImage(1, 3);
            (g = self3.topEdge.getGraphics()).drawImage(self3.uiSheet, -9, -44, 20);
            self3.sideEdge = Image.createImage(3, 1);
            (g = self3.sideEdge.getGraphics()).drawImage(self3.uiSheet, -1, -52, 20);
            owner.setLoadProgress(100);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws a 34x34 highlight frame with its top-left at (x, y): four 8x8 corners cut from uiSheet
     * plus green lines inset 1 px between them. For example, (86, 142) puts corners at x 86 and
     * 112, y 142 and 168, and vertical lines at x 87 and 118 running from y 150 to 168.
     */
    private void drawSlotFrame(Graphics g, int x, int y) {
        g.setClip(x, y, 8, 8);
        g.drawImage(uiSheet, x-23, y-71, 20);
        g.setClip(0,0,176,220);
        g.setClip(x+34-8, y, 8, 8);
        g.drawImage(uiSheet, x+34-8-32, y-71, 20);
        g.setClip(0,0,176,220);
        g.setClip(x, y+34-8, 8, 8);
        g.drawImage(uiSheet, x-41, y+34-8-71, 20);
        g.setClip(0,0,176,220);
        g.setClip(x+34-8, y+34-8, 8, 8);
        g.drawImage(uiSheet, x+34-8-50, y+34-8-71, 20);
        g.setClip(0,0,176,220);
        // The colour is left set to green afterward, so callers that fill shapes must set their
        // own colour.
        g.setColor(87, 255, 13);
        g.drawLine(x+1,     y+8,         x+1,     y+34-8);
        g.drawLine(x+34-2,  y+8,         x+34-2,  y+34-8);
        g.drawLine(x+8,     y+1,         x+34-8,  y+1);
        g.drawLine(x+8,     y+34-2,      x+34-8,  y+34-2);
    }

    /**
     * Called once per tick; it moves the phase and, on reaching 6, leaves the screen.
     */
    protected final void advance() {
        // once selection is open, alternate 4/5 until locked, then count up
        if (slotIndex > 3) {
            // While picking, the phase toggles 4 to 5 to 4; once locked it counts up, so
            // confirming at 5 makes the next value 6.
            slotIndex = locked ? slotIndex + 1 : (slotIndex == 4 ? 5 : 4);
        }
        // During the slide-in, phases 0 to 3 step up by one, so phase 3 becomes 4 and input opens.
        if (!locked && slotIndex <= 3) {
            slotIndex++;
        }
        // Phase 6 only arises after locking, because unlocked phases never exceed 5.
        if (slotIndex == 6) {
            try {
                // Blocks the calling thread for one second before the switch.
                Thread.sleep(1000L);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            releaseImages();
            // Applies the config's current state, then sets state 1 or 2 depending on the menu
            // entry that led here; other menu entries leave the state as it was.
            Config cfg = owner.scene;
            cfg.tryAction(Config.state);
            if (MenuScreen.menuIndex == 0) {
                cfg.setState(1);
            } else if (MenuScreen.menuIndex == 2) {
                cfg.setState(2);
            }
            // Hands control to screen 2, which reads the ids stored in GameScreen.
            GameCanvas.setScreen(2);
        }
    }
}
