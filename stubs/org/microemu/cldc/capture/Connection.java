/*
 * Stands in for a phone camera (MMAPI "capture://" players with a VideoControl), which MicroEmulator lacks: its
 * Manager.createPlayer(String) returns null, so com.weldatec.mms.MmsSender then opens the locator through
 * Connector, and MicroEmulator's Connector.open("capture://...") creates this class by name. The camera "sees"
 * the image file named by the system property picoweb.camera; without it, a picture drawn here.
 */
package org.microemu.cldc.capture;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Acts as its own Player and VideoControl; pictures come from the picoweb.camera file, or else a
 * freshly drawn 160x120 scene.
 */
public class Connection implements ConnectionImplementation, javax.microedition.io.Connection, Player, VideoControl {
    private String locator;
    private int state = UNREALIZED;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        this.locator = name;
        return this;
    }

    public void realize() throws MediaException {
        if (!this.locator.startsWith("capture://video") && !this.locator.startsWith("capture://image")) {
            throw new MediaException("no such camera: " + this.locator);
        }
        // MMAPI throws IllegalStateException once a player is closed, but this lifts CLOSED back
        // to REALIZED.
        this.state = Math.max(this.state, REALIZED);
    }

    public void prefetch() throws MediaException {
        realize();
        this.state = Math.max(this.state, PREFETCHED);
    }

    public void start() throws MediaException {
        prefetch();
        this.state = STARTED;
    }

    public void stop() {
        if (this.state == STARTED) {
            this.state = PREFETCHED;
        }
    }

    public void deallocate() {
        stop();
        if (this.state == PREFETCHED) {
            this.state = REALIZED;
        }
    }

    public void close() {
        this.state = CLOSED;
    }

    public long setMediaTime(long now) {
        // Ignores the requested time, unlike MMAPI, which seeks or throws MediaException.
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return this.state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "video/x-capture";
    }

    public void setLoopCount(int count) {
    }

    /**
     * Listeners are dropped, so no MMAPI player events are ever delivered.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        return "VideoControl".equals(type) || VideoControl.class.getName().equals(type) ? this : null;
    }

    /** The viewfinder: an ImageItem showing what the camera sees. */
    public Object initDisplayMode(int mode, Object arg) {
        // Ignores mode and arg, where MMAPI throws IllegalArgumentException for an unsupported
        // mode.
        try {
            byte[] png = picture("png");
            return new ImageItem(null, Image.createImage(png, 0, png.length), ImageItem.LAYOUT_CENTER, "[camera]");
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        if (this.state == UNREALIZED || this.state == CLOSED) {
            throw new IllegalStateException("player not realized");
        }
        String type = imageType == null ? "png" : imageType.toLowerCase();
        try {
            return picture(type.indexOf("jpeg") >= 0 || type.indexOf("jpg") >= 0 ? "jpeg" : "png");
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }

    /** The image file's bytes, or a picture drawn now in the format "png" or "jpeg". */
    private static byte[] picture(String format) throws IOException {
        String file = System.getProperty("picoweb.camera");
        // A set file is returned as is, whatever format getSnapshot asked for.
        if (file != null) {
            return Files.readAllBytes(new File(file).toPath());
        }
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x87ceeb));
        g.fillRect(0, 0, 160, 120);
        g.setColor(new Color(0x3c8d3c));
        g.fillRect(0, 80, 160, 40);
        g.setColor(Color.YELLOW);
        g.fillOval(110, 12, 30, 30);
        g.setColor(Color.BLACK);
        g.drawString("PicoWeb camera", 8, 100);
        g.drawString(String.format("%tT", new Date()), 8, 114);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }
}
