package com.weldatec.picoweb;

import java.io.IOException;

/**
 * Shows a saved page again from PicoWeb's input stream over its record: the kind and title, the
 * URL and zoom flag of the page, then the page as the proxy sent it.
 */
public class SavedPageLoader implements Runnable {
    private final PicoWeb midlet;
    private final byte kind;

    public SavedPageLoader(PicoWeb midlet, byte kind) {
        this.midlet = midlet;
        this.kind = kind;
    }

    public void run() {
        try {
            PicoWeb.readBlock(this.midlet, 65);
            PicoWeb.setCurrentUrl(this.midlet, PicoWeb.readString(this.midlet));
            PicoWeb.setZoomImage(this.midlet, PicoWeb.readBoolean(this.midlet));
        } catch (IOException e) {
        }
        PicoWeb.showPage(this.midlet, this.kind);
    }
}
