/* Stands in for the MMAPI (JSR 135) interface javax.microedition.media.control.VideoControl, which MicroEmulator
 * lacks; org.microemu.cldc.capture.Connection implements it for a camera. USE_GUI_PRIMITIVE and initDisplayMode
 * belong to GUIControl in MMAPI. */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);

    byte[] getSnapshot(String imageType) throws MediaException;
}
