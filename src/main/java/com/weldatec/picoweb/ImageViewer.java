package com.weldatec.picoweb;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows an image at full size. The arrow keys scroll an image that is larger than the screen.
 */
public class ImageViewer extends Canvas {
    private final Displayable returnScreen;
    private final byte[] content;
    private final String name;
    private Image image;
    private int left;
    private int top;

    public ImageViewer(Displayable returnScreen, byte[] content, String name) {
        this.returnScreen = returnScreen;
        this.content = content;
        this.name = name;
        setTitle(name);
    }

    /** Decodes the image; false when the bytes are not an image. */
    public boolean prepare() {
        try {
            this.image = Image.createImage(this.content, 0, this.content.length);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public Displayable getReturnScreen() {
        return this.returnScreen;
    }

    public byte[] getContent() {
        return this.content;
    }

    /** The name of the image, the URL it came from. */
    public String getName() {
        return this.name;
    }

    protected void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(this.image, -this.left, -this.top, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        int step = getHeight() / 2;
        if (action == LEFT || action == RIGHT) {
            this.left = scroll(this.left + (action == LEFT ? -step : step), this.image.getWidth() - getWidth());
        } else if (action == UP || action == DOWN) {
            this.top = scroll(this.top + (action == UP ? -step : step), this.image.getHeight() - getHeight());
        }
        repaint();
    }

    private static int scroll(int offset, int limit) {
        return Math.max(0, Math.min(offset, limit));
    }
}
