package com.weldatec.picoweb;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;

import com.weldatec.mms.MmsSender;

/**
 * The media screen. In play mode it plays a page's media URL at once; otherwise it is the camera
 * for the Send SMS form, started by startCapture, and Capture attaches a picture to that form.
 * PicoWeb is its command listener and passes on every command but Save.
 */
public class InputForm extends Form implements CommandListener {
    private static final Command backCommand = new Command("Back", Command.BACK, 98);
    private static final Command captureCommand = new Command("Capture", Command.SCREEN, 1);

    private final Display display;
    private final String locator;
    private final Displayable returnScreen;
    private final MmsSender mmsSender;
    private final Command removeCommand;
    /** True once the player or camera is running. */
    private boolean started;

    /**
     * locator is the media URL, or "capture://image" / "capture://video"; returnScreen is the
     * page or the Send SMS form; removeCommand, when not null, goes on the Send SMS form with a
     * captured picture.
     */
    public InputForm(Display display, String locator, Displayable returnScreen, boolean play,
            MmsSender mmsSender, Command removeCommand) {
        super(play ? locator : "Camera");
        this.display = display;
        this.locator = locator;
        this.returnScreen = returnScreen;
        this.mmsSender = mmsSender;
        this.removeCommand = removeCommand;
        addCommand(backCommand);
        if (play) {
            String error = open();
            if (error != null) {
                append(error);
            }
        }
    }

    /** Starts the camera. Returns an error text, or null when the viewfinder shows. */
    public String startCapture() {
        String error = open();
        if (error == null) {
            addCommand(captureCommand);
        }
        return error;
    }

    /** Opens the player for the locator and shows its video, if any. */
    private String open() {
        if (this.mmsSender == null) {
            return "Media is not supported on this phone";
        }
        try {
            Item video = this.mmsSender.open(this.locator);
            if (video != null) {
                append(video);
            }
            this.started = true;
            return null;
        } catch (Exception e) {
            this.mmsSender.close();
            return this.locator.startsWith("capture://") ? "Unable to start the camera" : "Unable to play this media";
        }
    }

    public boolean isStarted() {
        return this.started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    /** Locked while the media's bytes are being saved: the player is released for that time. */
    public void setLocked(boolean locked) {
        if (locked && this.mmsSender != null) {
            this.mmsSender.close();
        }
    }

    /**
     * The format of the attached image (PicoWeb.imageData), from its first bytes: "png", "gif",
     * "bmp", else "jpg". It depends on no screen, so it holds for any image on the Send SMS form.
     */
    public static String getImageFormat() {
        byte[] data = PicoWeb.imageData;
        if (data != null && data.length >= 4) {
            if (data[0] == (byte) 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
                return "png";
            }
            if (data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
                return "gif";
            }
            if (data[0] == 'B' && data[1] == 'M') {
                return "bmp";
            }
        }
        return "jpg";
    }

    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            if (this.mmsSender != null) {
                this.mmsSender.close();
            }
            this.display.setCurrent(this.returnScreen);
        } else if (c == captureCommand) {
            capture();
        }
    }

    /**
     * Takes the picture in the first of the phone's snapshot encodings (the default, PNG, when it
     * names none), attaches it as PicoWeb.imageData and shows it on the Send SMS form.
     */
    private void capture() {
        String encoding = PicoWeb.snapshotEncodings;
        if (encoding != null && encoding.indexOf(' ') != -1) {
            encoding = encoding.substring(0, encoding.indexOf(' '));
        }
        byte[] data;
        Image image;
        try {
            data = this.mmsSender.snapshot(encoding);
            image = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            this.display.setCurrent(new Alert("Error", "Unable to take a picture", null, AlertType.ERROR), this);
            return;
        }
        this.mmsSender.close();
        PicoWeb.imageData = data;
        PicoWeb.hasImage = true;
        Form form = (Form) this.returnScreen;
        for (int i = 0; i < form.size(); i++) {
            if ("Image: ".equals(form.get(i).getLabel())) {
                form.set(i, new ImageItem("Image: ", image, ImageItem.LAYOUT_DEFAULT, "[image]"));
                break;
            }
        }
        if (this.removeCommand != null) {
            form.addCommand(this.removeCommand);
        }
        this.display.setCurrent(this.returnScreen);
    }
}
