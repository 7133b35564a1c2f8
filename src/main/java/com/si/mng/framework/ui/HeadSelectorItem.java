/*
 * Lets the user pick an avatar on a form by stepping a 1-based headIndex through the frames of a
 * horizontal image strip. The constructor calls initResources, which loads the strip and an arrow
 * strip and derives the frame height and frame count, so paint and key handling rely on it having
 * run first. keyPressed moves the index with wraparound and shows an arrow in its pressed frame,
 * keyReleased restores the arrow, and both repaint. paint shows one frame of each strip by
 * clipping to a small window and shifting the whole image left.
 */
package com.si.mng.framework.ui;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HeadSelectorItem extends CustomItem {
    /*** 项目宽度 */
    private final int contentWidth = PlatformCanvas.screenWidth;

    private int headHeight;

    /** @todo 不能写死，应该从文件中取 */
    private int frameWidth = 22;

    private int centerX = contentWidth / 2;

    private int leftButtonX = centerX - 20;

    private int rightButtonX = centerX + 30;

    private int buttonY = 20;

    private int buttonWidth = 5;

    private int buttonHeight = 9;

    private int textY = 10;

    /** 头像 */
    public int headIndex;

    private Image headImage;

    private Image arrowImage;

    /**
     * Frame indices into the arrow strip, each frame buttonWidth pixels wide: pressed frames come
     * first, normal frames after.
     */
    private static final int LEFT_NORMAL = 2;

    private static final int LEFT_SELECTED = 0;

    private static final int RIGHT_NORMAL = 3;

    private static final int RIGHT_SELECTED = 1;

    private int leftFrame = LEFT_NORMAL;

    private int rightFrame = RIGHT_NORMAL;

    private int headCount;

    /**
     * 构造器，初始化头像索引
     * @param headIndex int
     */
    public HeadSelectorItem(int headIndex) {
        super("按数字键4、键6切换头像：");
        this.headIndex = headIndex;
        initResources();
    }

    /**
     * 最小项目高度
     * @return int
     */
    protected int getMinContentHeight() {
        return 40;
    }

    /**
     * 最小项目宽度
     * @return int
     */
    protected int getMinContentWidth() {
        return contentWidth;
    }

    /**
     * 推荐项目高度
     * @param param int
     * @return int
     */
    protected int getPrefContentHeight(int param) {
        return getMinContentHeight();
    }

    /**
     * 推荐项目宽度
     * @param param int
     * @return int
     */
    protected int getPrefContentWidth(int param) {
        return getMinContentWidth();
    }

    /**
     * 初始化资源
     */
    public void initResources() {
        releaseImages();
        loadImages();
        headHeight = headImage.getHeight();
        // Number of whole frames in the strip; for example a 220-pixel-wide image gives 10 heads,
        // and leftover columns are ignored.
        headCount = headImage.getWidth() / frameWidth;
    }

    /**
     * 键盘事件处理
     * @param keyCode int
     */
    protected void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        //按4键
        if (gameAction == Canvas.LEFT) {
            leftFrame = LEFT_SELECTED;
            // Wraps from the first head to the last: at headIndex 1 a left press jumps to
            // headCount.
            headIndex = headIndex > 1 ? headIndex - 1 : headCount;
        } else if (gameAction == Canvas.RIGHT) { //按6键
            rightFrame = RIGHT_SELECTED;
            // Wraps from the last head back to 1.
            headIndex = headIndex < headCount ? headIndex + 1 : 1;
        }
        repaint();
    }

    /**
     * 键盘事件处理
     * @param keyCode int
     */
    protected void keyReleased(int keyCode) {
        int gameAction = getGameAction(keyCode);
        //4
        if (gameAction == Canvas.LEFT) {
            leftFrame = LEFT_NORMAL;
        } else if (gameAction == Canvas.RIGHT) { //6
            rightFrame = RIGHT_NORMAL;
        }

        repaint();
    }

    /**
     * 装载资源
     */
    private void loadImages() {
        try {
            headImage = Image.createImage("/PlatformImage/platform_head.png");
            arrowImage = Image.createImage("/PlatformImage/headButton.png");
        } catch (IOException ex) {

        }
    }

    /**
     * 画项目
     * @param g Graphics
     * @param w int
     * @param h int
     */
    protected void paint(Graphics g, int w, int h) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, contentWidth, this.getMinContentHeight());

        g.setColor(0, 0, 0);

        g.drawString("头像：" + headIndex, 5, textY, Graphics.LEFT | Graphics.TOP);

        g.setClip(centerX, textY, frameWidth, headHeight);
        // Shifting the strip left by (headIndex - 1) frames puts the chosen frame under the clip
        // window; with headIndex 3 the strip starts at centerX - 44, exposing its columns 44 to
        // 65.
        g.drawImage(headImage, centerX - (headIndex - 1) * frameWidth, textY, Graphics.LEFT | Graphics.TOP);

        g.setClip(leftButtonX, buttonY, buttonWidth, buttonHeight);
        // Same clipping trick on the arrow strip: the frame index picks which 5-pixel slice lands
        // in the button window.
        g.drawImage(arrowImage, leftButtonX - leftFrame * buttonWidth, buttonY, Graphics.LEFT | Graphics.TOP);

        g.setClip(rightButtonX, buttonY, buttonWidth, buttonHeight);
        g.drawImage(arrowImage, rightButtonX - rightFrame * buttonWidth, buttonY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * 释放项目拥有的图片资源
     */
    public void releaseImages() {
        headImage = null;
        arrowImage = null;
    }
}
