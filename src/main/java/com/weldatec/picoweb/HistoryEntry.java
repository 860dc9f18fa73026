package com.weldatec.picoweb;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

/**
 * A page in the history: its form, items and forms, and the flags it was fetched with so that
 * Reload and its links fetch the same way.
 */
public class HistoryEntry {
    public Form form;
    public String url;
    public byte kind;
    public boolean imagesOn;
    public byte imageMode;
    public boolean savePageEnabled;
    public Vector pageItems = new Vector();
    public Vector forms = new Vector();
    /** The lists and items shown from this page, most recent last, for Back. */
    public Vector trackedObjects = new Vector();
    /** The page as received, kept for Save page. */
    public byte[] cache;
    /** The item that Find matched last. */
    public Item matchedItem;

    public HistoryEntry(String title, String url, byte kind, boolean imagesOn, byte imageMode,
            boolean savePageEnabled) {
        this.form = new Form(title);
        this.url = url;
        this.kind = kind;
        this.imagesOn = imagesOn;
        this.imageMode = imageMode;
        this.savePageEnabled = savePageEnabled;
    }
}
