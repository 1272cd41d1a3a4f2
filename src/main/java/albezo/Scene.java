package albezo;

import javax.microedition.lcdui.Font;

/**
 * 所有画面与场景共用的文字设置。
 */
public interface Scene {
    /** 绘制文字前设到 Graphics 上的字体 */
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /** 该字体的行高，用于菜单、帮助页、读取画面和返回标签的排版 */
    int lineHeight = font.getHeight();
}
