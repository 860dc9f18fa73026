package com.weldatec.picoweb;

import java.util.Vector;

/** A form of a page: where it is sent, how, and its elements. */
public class FormData {
    private static int lastId = 0;

    public int id;
    public String action;
    public boolean usePost;
    public Vector elements = new Vector();

    public FormData() {
        this.id = ++lastId;
    }
}
