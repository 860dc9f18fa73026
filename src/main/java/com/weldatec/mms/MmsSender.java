package com.weldatec.mms;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * The camera and media player through MMAPI, for InputForm: one player at a time, for a
 * "capture://" locator or the URL of a sound or video.
 */
public class MmsSender {
    private Player player;
    private VideoControl video;

    public static MmsSender createInstance() throws ClassNotFoundException {
        Class.forName("javax.microedition.media.control.VideoControl");
        return new MmsSender();
    }

    /**
     * Closes the player open before, then opens and starts one for locator. Returns the Item that
     * shows its video (the camera's viewfinder), or null when it has none, as for a sound.
     */
    public Item open(String locator) throws IOException, MediaException {
        close();
        Player created = Manager.createPlayer(locator);
        if (created == null) {
            // The phone's Manager does not handle the locator: open it through Connector, which
            // gives either a player or the content's stream.
            javax.microedition.io.Connection connection = Connector.open(locator);
            if (connection instanceof Player) {
                created = (Player) connection;
            } else {
                ContentConnection content = (ContentConnection) connection;
                created = Manager.createPlayer(content.openInputStream(), content.getType());
            }
            if (created == null) {
                throw new MediaException("Unsupported media: " + locator);
            }
        }
        this.player = created;
        this.player.realize();
        this.video = (VideoControl) this.player.getControl("VideoControl");
        Item item = null;
        if (this.video != null) {
            item = (Item) this.video.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
        }
        this.player.start();
        return item;
    }

    /**
     * Takes a picture with the camera opened by open. encoding is one of the phone's
     * video.snapshot.encodings, or null for the default format (PNG).
     */
    public byte[] snapshot(String encoding) throws MediaException {
        if (this.video == null) {
            throw new MediaException("No camera");
        }
        return this.video.getSnapshot(encoding);
    }

    /** Stops and releases the player, if one is open. */
    public void close() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
            this.video = null;
        }
    }
}
