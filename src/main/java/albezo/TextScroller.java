/*
 * Shows text one character at a time. Each draw call adds a character once more than 100 ms have
 * passed, wraps at 8 characters per row 18 pixels apart, and shows a window that starts at offset.
 * Calling advance first jumps to the end of the page and pauses the stepping. The next call turns
 * the page, and it returns true once all text is shown. setText clears all state before taking new
 * text.
 */
package albezo;

import javax.microedition.lcdui.Graphics;

/**
 * 文本打字机效果滚动器（TextScroller）。
 * <p>
 * 提供文本逐字显示的动画效果。支持自动换行（每行 8 个字符）、
 * 页面滚动（超过 20 行时自动翻页）、以及前进/暂停控制。
 * </p>
 */
public final class TextScroller {
    private String text;       // 要显示的完整文本
    private long lastTime;     // 上次更新帧时间
    private long now;          // 当前帧时间
    private int offset;        // 字符串显示偏移量（用于滚动）
    /**
     * Starts at 1, so the first visible chunk is a single character.
     */
    private int position = 1;  // 当前显示到的字符位置
    private int lineCount;     // 当前行号（每 8 字符换行）
    private boolean paused;    // 暂停标志（用户手动翻页等待）

    /**
     * 重置滚动器状态。
     */
    public final void reset() {
        text = null;
        position = 1;
        lastTime = 0L;
        lineCount = 0;
        offset = 0;
        paused = false;
    }

    /**
     * 设置要显示的新文本（同时重置状态）。
     */
    public final void setText(String s) {
        reset();
        text = s;
    }

    /**
     * 绘制当前帧的可见文本内容。
     * <p>
     * 根据时间间隔（100ms）决定是否前进一个字符。
     * 文字超过 20 行时自动向上滚动。
     */
    public final void draw(Graphics g, int x, int y) {
        String visibleText = null;
        if (text != null && text.length() > 0) {
            now = FightCanvas.now();
            // The first draw after a reset only records the time and draws nothing.
            if (lastTime == 0L) {
                lastTime = now;
                return;
            }
            if (now - lastTime > 100L) {
                if (position >= text.length()) {
                    if (offset > 0) {
                        visibleText = text.substring(offset);
                        drawWrapped(g, x, y, visibleText);
                    } else {
                        drawWrapped(g, x, y, text);
                    }
                } else {
                    if (!paused) {
                        ++position;
                        // lineCount goes up each time position reaches a multiple of 8. Once it is
                        // more than 20 rows past offset's row (offset >> 3), offset jumps to
                        // (lineCount − 20) × 8. Example: lineCount 21 and offset 0 give offset 8.
                        if (position % 8 == 0) {
                            ++lineCount;
                        }
                        if (lineCount - (offset >> 3) > 20) {
                            offset = (lineCount - 20) << 3;
                        }
                    }
                    drawWrapped(g, x, y, text.substring(offset, position));
                }
                lastTime = now;
                return;
            }
            // Within 100 ms, the same text is redrawn without stepping.
            if (position >= text.length()) {
                if (offset > 0) {
                    visibleText = text.substring(offset);
                    drawWrapped(g, x, y, visibleText);
                    return;
                }
                drawWrapped(g, x, y, text);
                return;
            }
            visibleText = text.substring(offset, position);
            drawWrapped(g, x, y, visibleText);
            return;
        }
        // With null or empty text, nothing is drawn and the typing restarts from one character.
        position = 1;
        lastTime = 0L;
    }

    /**
     * 文本自动换行绘制（每行最多 8 个字符）。
     */
    private void drawWrapped(Graphics g, int x, int y, String s) {
        // Draws recursively, 8 characters per row and 18 pixels lower each time. Anchor 20 is TOP
        // | LEFT.
        if (s == null || s.length() == 0) {
            return;
        }
        int cut = 8;
        if (cut >= s.length()) {
            g.drawString(s, x, y, 20);
            return;
        }
        g.drawString(s.substring(0, cut), x, y, 20);
        drawWrapped(g, x, y + 18, s.substring(cut));
    }

    /**
     * 前进一步。
     * <p>
     * 首次调用直接显示到本页末尾并暂停逐字效果；
     * 本页已显示满时翻到下一页；
     * 全文已显示完毕时返回 true。
     */
    public final boolean advance() {
        // text must be set, because its length is read here.
        if (position >= text.length()) {
            paused = false;
            return true;
        }
        // 8 × 21 − 1 = 167 characters from offset make a full page, so the next page starts at the
        // old position.
        if (position - offset == 8 * 21 - 1) { // 20 + 1 = 21 rows
            offset = position;
            position = offset + 1;
            lineCount = position >> 3;
            paused = false;
            return false;
        }

        // 直接显示到本页末尾
        position = offset + 8 * 21 - 1;
        if (position >= text.length()) {
            position = text.length();
        }

        paused = true;
        return false;
    }
}
