package com.weldatec.picoweb;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;

/**
 * An element of a page form. The type is 1 text, 2 password, 3 submit, 4 hidden, 5 radio
 * buttons, 6 select and 7 check boxes.
 */
public class FormElement {
    public byte type;
    public String name;
    public String value;
    /** The button text of a submit element, its name. */
    public String label;
    public int maxSize;
    /** The image of an image submit button. */
    public byte[] imageData;
    /** The item on the page: the text field, or the button that opens the list. */
    public Item item;
    /** The options of types 5, 6 and 7, with the name and value each one sends. */
    public List list;
    public String[] optionNames;
    public String[] optionValues;

    public FormElement(byte type, byte[] imageData) {
        this.type = type;
        this.imageData = imageData;
    }

    public FormElement(byte type, String name, String value) {
        this.type = type;
        this.name = name;
        this.value = value;
    }

    public FormElement(byte type, String name, int maxSize) {
        this.type = type;
        this.name = name;
        this.label = name;
        this.maxSize = maxSize;
    }

    public FormElement(byte type, List list, String[] optionNames, String[] optionValues, Command command,
            CommandListener listener) {
        this.type = type;
        this.list = list;
        this.optionNames = optionNames;
        this.optionValues = optionValues;
        list.addCommand(command);
        list.setCommandListener(listener);
    }
}
