/*
 * Loads a sprite's frame rows and animation rows from a .tes resource, pairs them with an image,
 * and plays one animation at a time against FightCanvas.now(). setAnim or setFrame restarts the
 * frame clock. update then advances the frame index, and the box, body and draw accessors read the
 * current frame through frameTable[kind] and that index. The copying constructor shares the
 * tables, the image and the durations array with its template. So setDuration on one copy changes
 * every copy, while position and playback state stay separate for each instance.
 */
package albezo;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 精灵与动画（.tes 数据 + 一张图片）。
 * <p>
 * .tes 格式（DataInputStream 读取）：
 * boolean dual；帧表（short 行数，每行 short 长度再接各值）：
 * 图片区域 x, y, w, h、区域左上角相对锚点的偏移 ox, oy，之后每个判定框 x, y, w, h（相对锚点，框 0 为身体，其余为攻击）；
 * 动画表（同样的行格式）：动画范围 left, top, width, height（相对锚点），之后为帧号，dual 时为“帧号, 帧时间”成对。
 * </p>
 */
public final class Part {
    private Image image;
    private short[][] frames;
    /** 每个动画：四个表头值之后是帧号（dual 时成对） */
    public short[][] frameTable;
    private boolean dual;
    private int[] durations;
    /**
     * Time from FightCanvas.now() when the current frame began; update measures the frame's time
     * from here.
     */
    private long frameStart;

    /** 当前动画编号 */
    public int kind;
    /** 当前帧在动画中的序号 */
    public int frame;
    /** 当前帧已播完它的时间 */
    public boolean locked;
    public int x;
    public int y;
    /** 每次更新移动的像素 */
    public int step;
    public boolean flip;
    public boolean active = true;
    public FightCanvas owner;
    public boolean temporary;
    public boolean hasHit;
    public int yOff;

    /**
     * A failed load is only printed, so the tables or the image can be left unset.
     */
    public Part(String tesPath, String pngPath) {
        try {
            load(tesPath);
            image = Image.createImage(pngPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The shared sheet is assigned even when reading the .tes data fails.
     */
    public Part(String tesPath, Image sheet) {
        try {
            load(tesPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        image = sheet;
    }

    /** 共用模板的数据与图片，动画状态和位置各自独立 */
    public Part(Part template) {
        image = template.image;
        frames = template.frames;
        frameTable = template.frameTable;
        dual = template.dual;
        durations = template.durations;
    }

    private void load(String tesPath) throws Exception {
        DataInputStream stream = new DataInputStream(tesPath.getClass().getResourceAsStream(tesPath));
        dual = stream.readBoolean();
        frames = readRows(stream);
        frameTable = readRows(stream);
        stream.close();
        // Every animation starts at 30 ms per frame. Dual animations never read this, because
        // update takes their time from the table.
        durations = new int[frameTable.length];
        for (int anim = 0; anim < durations.length; anim++) {
            durations[anim] = 30;
        }
    }

    /**
     * A zero count at either level yields an empty array, not null.
     */
    private static short[][] readRows(DataInputStream stream) throws Exception {
        short[][] rows = new short[stream.readShort()][];
        for (int row = 0; row < rows.length; row++) {
            rows[row] = new short[stream.readShort()];
            for (int value = 0; value < rows[row].length; value++) {
                rows[row][value] = stream.readShort();
            }
        }
        return rows;
    }

    public final boolean isDual() {
        return dual;
    }

    public final void setDuration(int anim, int millis) {
        durations[anim] = millis;
    }

    /** 选择动画并从第一帧开始 */
    public final void setAnim(int anim) {
        kind = anim;
        setFrame(0);
    }

    /** 跳到当前动画的某一帧 */
    public final void setFrame(int index) {
        frame = index;
        locked = false;
        frameStart = FightCanvas.now();
    }

    /** 当前动画的帧数 */
    public final int lastIndex() {
        // Drops the four header values, then halves when dual because each frame takes two
        // entries. For example, a dual row of length 10 gives (10 - 4) >> 1 = 3 frames.
        return (frameTable[kind].length - 4) >> (dual ? 1 : 0);
    }

    /**
     * 按时间推进：帧时间到了就进入下一帧；最后一帧播完时间后标记 locked，
     * 再过一帧时间从头开始。
     */
    public final void update() {
        long now = FightCanvas.now();
        // In a dual row, frame f's time sits right after its id, at 4 + 2f + 1 = 5 + (f << 1).
        int time = dual ? frameTable[kind][5 + (frame << 1)] : durations[kind];
        if (now - frameStart < time) {
            return;
        }
        frameStart = now;
        // While frames remain, move on. On the last frame, the first expiry only sets locked, so
        // that frame stays one more full period, and the next expiry wraps to 0. With three 200 ms
        // frames, frame 2 comes at 400, locked at 600 and frame 0 at 800.
        if (frame < lastIndex() - 1) {
            frame++;
        } else if (!locked) {
            locked = true;
            return;
        } else {
            frame = 0;
        }
        locked = false;
    }

    private short frameId() {
        // Skips the four header values; when dual, each frame's id is at an even offset because
        // its time follows it.
        return frameTable[kind][4 + (dual ? frame << 1 : frame)];
    }

    public final int boxCountOf(short frameId) {
        // A frame row holds six image values, then four per box. A length of 14 gives two boxes.
        return (frames[frameId].length - 6) >> 2;
    }

    public final int boxX(short frameId, int box) {
        // Box x and y are offsets added to the sprite position; width and height are returned as
        // stored.
        return x + frames[frameId][6 + (box << 2)];
    }

    public final int boxY(short frameId, int box) {
        return y + frames[frameId][7 + (box << 2)];
    }

    public final int boxW(short frameId, int box) {
        return frames[frameId][8 + (box << 2)];
    }

    public final int boxH(short frameId, int box) {
        return frames[frameId][9 + (box << 2)];
    }

    public final int boxCount() {
        return boxCountOf(frameId());
    }

    public final int frameOffsetX(int box) {
        return boxX(frameId(), box);
    }

    public final int frameOffsetY(int box) {
        return boxY(frameId(), box);
    }

    public final int frameWidth(int box) {
        return boxW(frameId(), box);
    }

    public final int frameHeight(int box) {
        return boxH(frameId(), box);
    }

    // 当前帧图片的范围，与判定框一样以 y 为 bottom、y + h 为 top（见 FightCanvas.getBottom/getTopY）
    public final int bodyLeft() {
        return x + frames[frameId()][4];
    }

    public final int bodyRight() {
        return bodyLeft() + frames[frameId()][2];
    }

    public final int bodyBottom() {
        return y + frames[frameId()][5];
    }

    public final int bodyTop() {
        return bodyBottom() + frames[frameId()][3];
    }

    /** 两个矩形是否重叠（只接触边不算） */
    public static boolean collides(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // The comparisons are strict, so shared edges miss: x ranges 0..10 and 10..20 give 10 <
        // 10, which is false.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    public final void setPosition(int newX, int newY) {
        x = newX;
        y = newY;
    }

    public final void moveBy(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public final int left() {
        // Unlike the body and box accessors, left, width and height come from the animation's
        // header, so they stay the same across its frames.
        return x + frameTable[kind][0];
    }

    public final int right() {
        return left() + width();
    }

    public final int width() {
        return frameTable[kind][2];
    }

    public final int height() {
        return frameTable[kind][3];
    }

    /** 在锚点 (anchorX, anchorY) 绘制当前帧 */
    public final void draw(Graphics g, int anchorX, int anchorY) {
        short[] data = frames[frameId()];
        // Transform 0 copies the region as stored, placing its top-left at the anchor plus the
        // frame's ox, oy.
        g.drawRegion(image, data[0], data[1], data[2], data[3], 0, anchorX + data[4], anchorY + data[5], Graphics.TOP | Graphics.LEFT);
    }
}
