/*
 * Splits text into display lines by appending one character at a time to a buffer and measuring
 * the buffer with the given Font. '$' forces a line break, and the estimated row count only sizes
 * the Vector.
 */
package Tools;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * 描述文字的分行
 */
public final class TextWrapper {
  /**
   * 描述文字的分行
   *
   * @param text 原文字列
   * @param lineWidth 一行宽度
   * @param font 显示的文字样式
   * @return 分行后的文字列
   */
  public static String[] wrapText(String text, int lineWidth, Font font) {
    // 获取一行应显示多少个文字
    int linenum = lineWidth / font.charWidth('啊');

    // 预估的行数，用作结果列的初始容量
    int rowcount = text.length() % linenum == 0 ? text.length() / linenum : text.length() / linenum + 1;

    // 结果列
    Vector v = new Vector(rowcount);
    StringBuffer sb = new StringBuffer();

    // 为每行分别设置文字
    int i = 0;
    while(i < text.length()) {
      // 如果遇到$需要强制换行
      if (text.charAt(i) == '$') {
        // 分配到一行显示
        v.addElement(sb.toString());
        // sb重新设置
        sb.delete(0, sb.length());
        i++;
        continue;
      }
      // 写入sb
      sb.append(text.charAt(i));
      // If "ab" fits but "abc" is too wide, "ab" is emitted and i is not advanced, so 'c' is tried
      // again on an empty buffer.
      if (font.stringWidth(sb.toString()) > lineWidth) {
        // 超过一行宽度
        sb.deleteCharAt(sb.length() - 1);
        // 分配到一行显示
        v.addElement(sb.toString());
        // sb重新设置
        sb.delete(0, sb.length());
      } else {
        i++;
      }
    }
    // The last buffer is always added, so text ending in '$' gives a trailing empty line.
    v.addElement(sb.toString());

    // 转换为数组形式
    String[] ret = new String[v.size()];
    for (i = 0; i < v.size(); i++) {
      ret[i] = (String) v.elementAt(i);
    }

    return ret;
  }
}
