/*
 * Wraps a Graphics and adds a running offset to the position of every draw and clip call, so
 * drawing after translate works in local coordinates. Sizes, arcs, colors and fonts pass through
 * unchanged. Offsets accumulate: two translate(5, 0) calls shift later drawing by 10 pixels.
 * Nothing resets them, so undoing a shift takes a translate with the negated delta.
 */
package jalrator;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {
  /**
   * The constructor sets these to the Graphics anchor values, and they combine with | the same way
   * as the Graphics constants.
   */
  public int VCENTER;
  public int HCENTER;
  public int TOP;
  public int BOTTOM;
  public int LEFT;
  public int RIGHT;
  private Graphics graphics;
  /** 绘制时叠加的平移量 */
  private int offsetX;
  private int offsetY;

  public Painter(Graphics g) {
    graphics = g;
    // The offset starts at zero. The anchor fields hold the values of the Graphics anchors of the
    // same names.
    offsetX = 0;
    offsetY = 0;
    TOP = 16;
    BOTTOM = 32;
    LEFT = 4;
    RIGHT = 8;
    VCENTER = 2;
    HCENTER = 1;
  }

  /**
   * drawImage and drawRegion skip null images without a message. The other draw methods pass their
   * values straight on.
   */
  public final void drawImage(Image img, int x, int y, int anchor) {
    if (img != null) {
      graphics.drawImage(img, offsetX + x, offsetY + y, anchor);
    }
  }

  public final void drawLine(int x1, int y1, int x2, int y2) {
    graphics.drawLine(offsetX + x1, offsetY + y1, offsetX + x2, offsetY + y2);
  }

  public final void drawRect(int x, int y, int width, int height) {
    graphics.drawRect(offsetX + x, offsetY + y, width, height);
  }

  /**
   * Only the destination point is offset, and the source rectangle stays in image coordinates.
   */
  public final void drawRegion(Image image, int xSrc,
                               int ySrc, int width, int height,
                               int transform,
                               int attachX, int attachY, int anchor) {
    if (image != null) {
      graphics.drawRegion(image, xSrc, ySrc,
                          width, height, transform,
                          offsetX + attachX,
                          offsetY + attachY,
                          anchor);
    }
  }

  public final void drawRoundRect(int x, int y, int width, int height,
                                  int arcWidth, int arcHeight) {
    graphics.drawRoundRect(offsetX + x, offsetY + y,
                           width, height,
                           arcWidth, arcHeight);

  }

  public final void drawString(String text, int x, int y, int anchor) {
    graphics.drawString(text, offsetX + x, offsetY + y, anchor);
  }

  public final void fillArc(int x, int y, int width, int height,
                            int startAngle, int arvAngle) {
    graphics.fillArc(offsetX + x, offsetY + y,
                     width, height,
                     startAngle, arvAngle);
  }

  public final void fillRect(int x, int y, int width, int height) {
    graphics.fillRect(offsetX + x, offsetY + y, width, height);
  }

  public final void fillRoundRect(int x, int y, int width, int height,
                                  int arcWidth, int arcHeight) {
    graphics.fillRoundRect(offsetX + x, offsetY + y,
                           width, height,
                           arcWidth, arcHeight);
  }

  public final int getOffsetX() {
    return offsetX;
  }

  public final int getOffsetY() {
    return offsetY;
  }

  /**
   * The clip origin is offset like drawing, so the clip follows translate, while its width and
   * height are not offset.
   */
  public final void setClip(int x, int y, int width, int height) {
    graphics.setClip(offsetX + x, offsetY + y, width, height);
  }

  public final void setColor(int rgb) {
    graphics.setColor(rgb);
  }

  public final void setColorRGB(int r, int g, int b) {
    graphics.setColor(r, g, b);
  }

  public final void setFont(Font font) {
    graphics.setFont(font);
  }

  /**
   * Changes only this object's offset and leaves the underlying Graphics translation untouched, so
   * getOffsetX and getOffsetY report only shifts made here.
   */
  public final void translate(int deltaX, int deltaY) {
    offsetX += deltaX;
    offsetY += deltaY;
  }
}
