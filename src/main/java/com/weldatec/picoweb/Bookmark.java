package com.weldatec.picoweb;

/** A bookmark; recordId is its record in "PicoWebb", or -1 before it is stored. */
public class Bookmark {
    public int recordId;
    public String title;
    public String url;

    public Bookmark(int recordId, String title, String url) {
        this.recordId = recordId;
        this.title = title;
        this.url = url;
    }
}
