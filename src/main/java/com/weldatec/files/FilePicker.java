/*
 * Lets the user walk the phone's file roots and folders in three modes: viewing or deleting files,
 * appending a file to an attachment list, or writing a byte array into a chosen folder under an
 * edited name. show or save must run first, since they set the display, mode and return screen
 * that every later step uses. commandAction dispatches on which screen sent the command, and long
 * file work goes through start, which leaves the action and its URL in fields that run reads. The
 * attached map links each list entry to its file URL so readAttachment can load it when the
 * message is sent.
 */
package com.weldatec.files;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import com.weldatec.picoweb.PicoWeb;

/**
 * The phone's files through JSR-75 FileConnection: the "My Files" browser, the picker that
 * attaches files to a message, and saving bytes to a file. A folder list shows the roots first
 * and then the folders and files of the folder opened; Back goes up. File work runs on a thread
 * of its own, since a phone may ask the user for permission.
 */
public class FilePicker implements CommandListener, Runnable {
    /**
     * Modes set by show or save; they decide what Open does on a file and whether Save here
     * appears.
     */
    private static final byte BROWSE = 0;
    private static final byte ATTACH = 1;
    private static final byte SAVE = 2;

    /**
     * Actions carried out by run, passed through the action and actionUrl fields.
     */
    private static final byte LIST = 0;
    private static final byte VIEW = 1;
    private static final byte DELETE = 2;
    private static final byte WRITE = 3;

    private final Command openCommand = new Command("Open", Command.SCREEN, 1);
    private final Command saveHereCommand = new Command("Save here", Command.SCREEN, 2);
    private final Command deleteCommand = new Command("Delete", Command.SCREEN, 12);
    private final Command backCommand = new Command("Back", Command.BACK, 98);
    private final Command saveCommand = new Command("Save", Command.SCREEN, 2);
    private final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    private final Command okCommand = new Command("Ok", Command.OK, 2);
    /**
     * Yes and No belong to the confirmation form; Yes starts the action that confirm stored.
     */
    private final Command yesCommand = new Command("Yes", Command.SCREEN, 1);
    private final Command noCommand = new Command("No", Command.SCREEN, 2);

    /** The file URL of each entry of an attachment list. */
    private final Hashtable attached = new Hashtable();

    private Display display;
    private byte mode;
    private List attachments;
    private Form smsForm;
    private Command removeCommand;
    private boolean touchscreen;
    private boolean confirmDeletes;
    private Displayable returnScreen;
    /**
     * The bytes that a WRITE action puts in the file; set only by save.
     */
    private byte[] content;
    /**
     * The name offered by Save here; opening an existing file in save mode offers that file's name
     * instead.
     */
    private String fileName;

    /** The URL of the folder shown, ending in '/', or null for the roots. */
    private String folder;
    private List folderList;
    private Form nameForm;
    private Form messageForm;
    private Displayable messageNext;
    /**
     * Set by start just before the thread begins and by confirm, so that Yes can start the same
     * action later.
     */
    private byte action;
    private String actionUrl;

    public static FilePicker createInstance() throws ClassNotFoundException {
        Class.forName("javax.microedition.io.file.FileConnection");
        return new FilePicker();
    }

    /**
     * Opens the folder list. With browse set it is "My Files", leaving to list. Otherwise the file
     * chosen is appended to the attachment list list; with smsForm given, its "Attachments:" row
     * shows the list, removeCommand (when not null) is added to it and the picker returns to it,
     * else to list.
     */
    public void show(PicoWeb midlet, Display display, List list, boolean browse, Form smsForm,
            Command removeCommand, boolean touchscreen, boolean confirmDeletes) {
        this.display = display;
        this.mode = browse ? BROWSE : ATTACH;
        // Browse mode keeps no attachment list, and attach is only reached in attach mode.
        this.attachments = browse ? null : list;
        this.smsForm = smsForm;
        this.removeCommand = removeCommand;
        this.touchscreen = touchscreen;
        this.confirmDeletes = confirmDeletes;
        this.returnScreen = smsForm != null ? smsForm : list;
        start(LIST, null);
    }

    /**
     * Saves content to a file: the user picks a folder and edits the name, which comes from the
     * last part of source (a URL), else of pageUrl. Afterwards the screen shown now returns.
     */
    public void save(PicoWeb midlet, byte[] content, String source, Display display, String pageUrl,
            boolean touchscreen, boolean confirmDeletes) {
        this.display = display;
        this.mode = SAVE;
        this.content = content;
        // For example lastPart("a/pic.jpg?x=1") gives "pic.jpg"; a source ending in '/' gives
        // null, so the page URL is tried and then "file".
        this.fileName = lastPart(source);
        if (this.fileName == null) {
            this.fileName = lastPart(pageUrl);
        }
        if (this.fileName == null) {
            this.fileName = "file";
        }
        this.touchscreen = touchscreen;
        this.confirmDeletes = confirmDeletes;
        // Read before start shows the folder list, so it is the screen from which the save was
        // asked.
        this.returnScreen = display.getCurrent();
        start(LIST, null);
    }

    /** The bytes of the file behind an entry that show appended to an attachment list. */
    public byte[] readAttachment(String entry) throws Exception {
        // Keys are entries exactly as attach appended them, such as "a.jpg (2)".
        String url = (String) this.attached.get(entry);
        if (url == null) {
            throw new IOException("No file for " + entry);
        }
        return read(url);
    }

    private static byte[] read(String url) throws Exception {
        FileConnection file = (FileConnection) Connector.open(url, Connector.READ);
        try {
            InputStream in = file.openInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop; the whole file is
                // held in memory.
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            file.close();
        }
    }

    private void start(byte action, String url) {
        this.action = action;
        this.actionUrl = url;
        new Thread(this).start();
    }

    public void run() {
        try {
            if (this.action == LIST) {
                showFolder(this.actionUrl);
            } else if (this.action == VIEW) {
                showFile(this.actionUrl);
            } else if (this.action == DELETE) {
                FileConnection file = (FileConnection) Connector.open(this.actionUrl);
                try {
                    file.delete();
                } finally {
                    file.close();
                }
                showFolder(this.folder);
            } else if (this.action == WRITE) {
                FileConnection file = (FileConnection) Connector.open(this.actionUrl);
                try {
                    if (file.exists()) {
                        file.truncate(0);
                    } else {
                        file.create();
                    }
                    OutputStream out = file.openOutputStream();
                    try {
                        out.write(this.content);
                    } finally {
                        out.close();
                    }
                } finally {
                    file.close();
                }
                showMessage("Info", "Saved " + this.actionUrl.substring("file://".length()), this.returnScreen);
            }
        } catch (Throwable e) {
            // Once a folder list has been shown, Ok on the error returns to it; before that it
            // returns to returnScreen.
            showMessage("Error", e.getMessage() != null ? e.getMessage() : e.toString(),
                    this.folderList != null ? this.folderList : this.returnScreen);
        }
    }

    private void showFolder(String url) throws Exception {
        Enumeration names;
        FileConnection dir = null;
        if (url == null) {
            names = FileSystemRegistry.listRoots();
        } else {
            dir = (FileConnection) Connector.open(url, Connector.READ);
            names = dir.list();
        }
        try {
            List list = new List(url == null ? "My Files" : url.substring("file://".length()), List.IMPLICIT);
            while (names.hasMoreElements()) {
                list.append((String) names.nextElement(), null);
            }
            list.addCommand(this.openCommand);
            // Save here is offered only inside a folder, since the roots list has no folder to
            // write into.
            if (this.mode == SAVE && url != null) {
                list.addCommand(this.saveHereCommand);
            }
            // Delete is likewise left off the roots list.
            if (url != null) {
                list.addCommand(this.deleteCommand);
            }
            list.addCommand(this.backCommand);
            list.setCommandListener(this);
            // Set only after the list is built, so a failed listing leaves the previous folder and
            // list for the error to return to.
            this.folder = url;
            this.folderList = list;
            this.display.setCurrent(list);
        } finally {
            // The names were all read above, so the connection can be closed before returning.
            if (dir != null) {
                dir.close();
            }
        }
    }

    /** Shows a file's name and size, and the picture when it is an image. */
    private void showFile(String url) throws Exception {
        Form form = new Form(url.substring(url.lastIndexOf('/') + 1));
        FileConnection file = (FileConnection) Connector.open(url, Connector.READ);
        try {
            form.append(new StringItem("Size: ", file.fileSize() + " bytes"));
        } finally {
            file.close();
        }
        // Without a '.' in the URL the whole URL is taken, which matches none of the image
        // extensions.
        String ext = url.substring(url.lastIndexOf('.') + 1).toLowerCase();
        if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif") || ext.equals("bmp")) {
            byte[] bytes = read(url);
            try {
                // The fixed ImageItem layout centres the picture; a decode failure leaves only the
                // size shown.
                form.append(new ImageItem(null, Image.createImage(bytes, 0, bytes.length), Item.LAYOUT_CENTER, "[image]"));
            } catch (Exception e) {
                // not a picture this phone can show
            }
        }
        form.addCommand(this.backCommand);
        form.setCommandListener(this);
        this.display.setCurrent(form);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (displayable == this.folderList) {
            int index = this.folderList.getSelectedIndex();
            // getSelectedIndex is -1 on an empty list, which leaves name and url null.
            String name = index < 0 ? null : this.folderList.getString(index);
            String url = name == null ? null : (this.folder == null ? "file:///" : this.folder) + name;
            if (command == this.backCommand) {
                if (this.folder == null) {
                    this.display.setCurrent(this.returnScreen);
                } else {
                    String parent = this.folder.substring(0, this.folder.lastIndexOf('/', this.folder.length() - 2) + 1);
                    start(LIST, parent.equals("file:///") ? null : parent);
                }
            } else if (command == this.saveHereCommand) {
                askName(this.fileName);
            } else if (url == null) {
                return;
            } else if (command == this.openCommand || (command == List.SELECT_COMMAND && !this.touchscreen)) {
                // A name ending in '/' is a folder and opens in every mode.
                if (name.endsWith("/")) {
                    start(LIST, url);
                } else if (this.mode == ATTACH) {
                    attach(name, url);
                } else if (this.mode == SAVE) {
                    askName(name);
                } else {
                    start(VIEW, url);
                }
            } else if (command == this.deleteCommand) {
                if (this.confirmDeletes) {
                    confirm(DELETE, url, "Are you sure you want to delete '" + name + "'?");
                } else {
                    start(DELETE, url);
                }
            }
        } else if (displayable == this.nameForm) {
            String name = ((TextField) this.nameForm.get(0)).getString().trim();
            // Cancel or an empty name, spaces trimmed, goes back to the folder list without
            // writing.
            if (command == this.cancelCommand || name.length() == 0) {
                this.display.setCurrent(this.folderList);
            } else if (this.confirmDeletes && exists(this.folder + name)) {
                confirm(WRITE, this.folder + name, "Replace the file '" + name + "'?");
            } else {
                start(WRITE, this.folder + name);
            }
        } else if (displayable == this.messageForm) {
            this.display.setCurrent(this.messageNext);
        } else if (command == this.yesCommand) {
            start(this.action, this.actionUrl);
        } else {
            // No on a confirmation, Back on a file
            this.display.setCurrent(this.folderList);
        }
    }

    /** Appends a file to the attachment list, as "name (2)" when the name is there already. */
    private void attach(String name, String url) {
        String entry = name;
        // For example with "a.jpg" and "a.jpg (2)" in the list, the entry becomes "a.jpg (3)".
        for (int n = 2; indexOf(entry) >= 0; n++) {
            entry = name + " (" + n + ")";
        }
        this.attachments.append(entry, null);
        this.attached.put(entry, url);
        if (this.smsForm == null) {
            this.display.setCurrent(this.attachments);
            return;
        }
        StringBuffer text = new StringBuffer();
        // Rebuilds the text from the whole list, one entry per line, so earlier attachments stay
        // shown.
        for (int i = 0; i < this.attachments.size(); i++) {
            text.append(this.attachments.getString(i)).append("\n");
        }
        for (int i = 0; i < this.smsForm.size(); i++) {
            Item item = this.smsForm.get(i);
            // Every item labelled "Attachments: " is updated; such an item must be a StringItem
            // for the cast.
            if ("Attachments: ".equals(item.getLabel())) {
                ((StringItem) item).setText(text.toString());
            }
        }
        // PicoWeb.hasAttachments is set only when a remove command was given.
        if (this.removeCommand != null) {
            this.smsForm.addCommand(this.removeCommand);
            PicoWeb.hasAttachments = true;
        }
        this.display.setCurrent(this.smsForm);
    }

    private int indexOf(String entry) {
        for (int i = 0; i < this.attachments.size(); i++) {
            if (entry.equals(this.attachments.getString(i))) {
                return i;
            }
        }
        return -1;
    }

    private void askName(String name) {
        this.nameForm = new Form("Save file");
        // The field starts with the suggested name and takes at most 128 characters.
        this.nameForm.append(new TextField("File name: ", name, 128, TextField.ANY));
        this.nameForm.addCommand(this.cancelCommand);
        this.nameForm.addCommand(this.saveCommand);
        this.nameForm.setCommandListener(this);
        this.display.setCurrent(this.nameForm);
    }

    private void confirm(byte action, String url, String question) {
        this.action = action;
        this.actionUrl = url;
        Form form = new Form("Confirm Action");
        form.append(question);
        form.addCommand(this.yesCommand);
        form.addCommand(this.noCommand);
        form.setCommandListener(this);
        this.display.setCurrent(form);
    }

    private void showMessage(String title, String message, Displayable next) {
        this.messageForm = new Form(title);
        this.messageForm.append(message);
        this.messageForm.addCommand(this.okCommand);
        this.messageForm.setCommandListener(this);
        this.messageNext = next;
        this.display.setCurrent(this.messageForm);
    }

    private static boolean exists(String url) {
        try {
            FileConnection file = (FileConnection) Connector.open(url, Connector.READ);
            try {
                return file.exists();
            } finally {
                file.close();
            }
        } catch (Exception e) {
            // Any failure to open or query counts as no file, so the write goes ahead without
            // asking.
            return false;
        }
    }

    /** The part of a URL after its last '/', without query or fragment; null when empty. */
    private static String lastPart(String url) {
        if (url == null) {
            return null;
        }
        int end = url.length();
        // The query and then an earlier fragment cut the URL, so only the path is searched.
        if (url.indexOf('?') >= 0) {
            end = url.indexOf('?');
        }
        if (url.indexOf('#') >= 0 && url.indexOf('#') < end) {
            end = url.indexOf('#');
        }
        // For example "docs/page.html#top" ends at the '#' and gives "page.html"; "a/" gives an
        // empty name and so null.
        String name = url.substring(url.lastIndexOf('/', end - 1) + 1, end);
        return name.length() == 0 ? null : name;
    }
}
