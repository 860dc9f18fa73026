package com.weldatec.picoweb;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

/**
 * One item of a page, with the item command that acts on it. The kind says what the command does:
 * 2 link, 3 external link, 4 submit, 5 zoom image, 6 phone link, 7 fullsize image, 8 OCR image, 10
 * save image, 11 text, 12 SMS, 13 phone call, 14 to 16 form lists, 17 clear field, 18 link set.
 */
public class PageItem {
    public Command command;
    public Item item;
    public byte kind;
    /** The first value of the item: a URL or name, or the FormElement or LinkList it opens. */
    public Object data;
    /** The second value when it is text: the link URL, the form id or the contact. */
    public String target;
    /** The second value when it is bytes: the image. */
    public byte[] image;
    /** The anchor names that lead to this item. */
    public Vector anchorNames;

    public PageItem(Command command, Item item, byte kind, String data, Object value, Vector anchorNames) {
        this(command, item, kind, data, anchorNames);
        if (value instanceof byte[]) {
            this.image = (byte[]) value;
        } else {
            this.target = (String) value;
        }
    }

    public PageItem(Command command, Item item, byte kind, Object data, Vector anchorNames) {
        this.command = command;
        this.item = item;
        this.kind = kind;
        this.data = data;
        this.anchorNames = anchorNames;
    }
}
