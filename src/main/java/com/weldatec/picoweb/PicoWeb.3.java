package com.weldatec.picoweb;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import com.weldatec.files.FilePicker;
import com.weldatec.camera.MmsSender;
import com.weldatec.contacts.CookieStore;
import com.weldatec.sms.AdRenderer;
import com.weldatec.mms.ImageCache;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One object acts as the listener for every screen. Each handler tells screens and actions apart
 * by comparing the command against the shared static Command objects.
 */
public class PicoWeb extends MIDlet implements CallbackHandler, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {
    public static long bytesIn = 0L;
    public static long monthTransferred = 0L;
    public static long requestCount = 0L;
    public static long bytesOut = 0L;
    private static Display display;
    private List attachmentList;
    private List bookmarkList2;
    private Displayable previousDisplay;
    private List contactsIndexList;
    private List cookieList;
    private Form cookieForm;
    private int contactMode;
    private List realmList;
    private Form authForm;
    private int authDeleteTarget;
    private Form clearDataForm;
    private Form urlForm;
    private Vector history;
    private List commandsList;
    private int bookmarksIndex;
    private int elementIndex;
    private int contactsIndex;
    private int settingsIndex;
    private int filesIndex;
    private int statisticsIndex;
    private int usersGuideIndex;
    private int aboutIndex;
    private int supportIndex;
    private int privacyIndex;
    private int savedPagesIndex;
    private int tellFriendIndex;
    private List emptyContactList = null;
    private List contactList = null;
    private List bookmarkList;
    private Vector contacts = new Vector<>();
    private Displayable returnScreen;
    private List contactChoices;
    private Vector bookmarks = null;
    private Form settingsForm = null;
    private Form advancedSettingsForm = null;
    private byte confirmAction;
    private Displayable confirmReturn;
    public static int fetchState = 0;
    private List formsList;
    private Form phoneForm;
    private Displayable phoneBackDisplayable;
    private Form advancedForm;
    private StringItem toItem = null;
    private String attachmentName;
    private int fontSizeIndex;
    public static boolean busy;
    public static boolean busy2;
    public static byte[] buffer;
    private Vector savedPages = new Vector<>();
    private List savedPageList;
    private Form searchForm;
    private String searchText = null;
    private List firstChoiceList;
    private List fileList;
    private Form elementDetails;
    private static Command priorityCommand = new Command("Priority", 1, 10);
    private static Command sendToCommand = new Command("Send to", 1, 2);
    private static Command findCommand = new Command("Find", 1, 101);
    private static Command findNextCommand = new Command("Find next", 1, 2);
    private static Command findFirstCommand = new Command("Find first", 1, 1);
    private static Command smsUrlCommand = new Command("SMS URL", 1, 99);
    private static Command enterUrlCommand = new Command("Enter URL", 1, 99);
    private static Command bookmarksCommand = new Command("Bookmarks", 1, 99);
    private static Command savePageCommand = new Command("Save page", 1, 99);
    private static Command newContactCommand = new Command("New Contact", 1, 8);
    private static Command selectAllCommand = new Command("Select all", 1, 11);
    private static Command unselectAllCommand = new Command("Unselect all", 1, 12);
    private static Command sortAZCommand = new Command("A-Z", 1, 13);
    private static Command sort09Command = new Command("0-9", 1, 13);
    private static Command removeImageCommand = new Command("Remove image", 1, 2);
    private static Command attachFileCommand = new Command("Attach file", 1, 1);
    private static Command snapPhotoCommand = new Command("Snap photo", 1, 1);
    private static Command sendCommand = new Command("Send", 1, 11);
    private static Command addBookmarkCommand = new Command("Add bookmark", 1, 99);
    private static Command reloadCommand = new Command("Reload", 1, 100);
    private static Command topCommand = new Command("Top", 1, 3);
    private static Command bottomCommand = new Command("Bottom", 1, 4);
    private static Command resetCommand;
    static final Command cancelCommand;
    private static Command confirmYesCommand;
    private static Command confirmNoCommand;
    static final Command okCommand2;
    private static Command backCommand;
    private static Command editCommand;
    private static Command exitCommand;
    private static Command backCommand2;
    private static Command advancedCommand2;
    private PageWorker worker = null;
    private Object currentContact;
    private Bookmark currentBookmark;
    private String currentUrl;
    private Command lastCommand;
    public static Settings settings;
    public static String brandName;
    public static String defaultSearchUrl;
    public static String appName;
    public static String charset;
    public static String aboutText;
    public static String jarSize;
    public static String contentType;
    public static CookieStore contactManager;
    public static FilePicker attachmentPicker;
    public static MmsSender smsSender;
    public static AdRenderer adRendererRef;
    public static ImageCache captureSupport;
    private boolean hasContacts;

    /**
     * Builds the Send SMS form. The priority and image rows appear only with captureSupport
     * present, and the attachment row also needs attachmentPicker.
     */
    private void showSendSms(Contact contact, String attachmentName, byte[] imageBytes, String text) {
        // A value of 1 shows "Normal" priority; 0 would show "High" and any other value "Low".
        this.fontSizeIndex = 1;
        this.attachmentName = attachmentName;
        // The image bytes go into the static buffer, which the whole class shares, not into a
        // field of this form.
        buffer = imageBytes;
        this.phoneBackDisplayable = display.getCurrent();
        this.advancedForm = new Form("Send SMS");
        TextField field = createTextField("Msg: ", text, settings.maxMessageLength, 0);
        this.advancedForm.append(field);
        if (captureSupport != null) {
            StringItem item = new StringItem("Priority: ", null);
            item.setText(this.fontSizeIndex == 0 ? "High" : this.fontSizeIndex == 1 ? "Normal" : "Low");
            this.advancedForm.append(item);
        }
        if (captureSupport != null && attachmentPicker != null) {
            StringItem item = new StringItem("Attachments: ", null);
            busy = false;
            item.setText("None\n");
            this.advancedForm.addCommand(attachFileCommand);
            this.advancedForm.append(item);
        }
        if (captureSupport != null) {
            if (smsSender != null) {
                this.advancedForm.addCommand(snapPhotoCommand);
            }
            if (buffer == null) {
                this.advancedForm.append(new StringItem("Image: ", "None\n"));
                busy2 = false;
            } else {
                try {
                    // Image.createImage throws on bytes that don't decode. In that case the buffer
                    // is cleared and no Image row is added.
                    Image img = Image.createImage(buffer, 0, buffer.length);
                    this.advancedForm.append(new ImageItem("Image: ", img, 0, "[image]"));
                    this.advancedForm.addCommand(removeImageCommand);
                    busy2 = true;
                } catch (Exception ex) {
                    buffer = null;
                }
            }
        }
        this.toItem = new StringItem("To: ", null);
        if (contact != null) {
            StringItem toItem = this.toItem;
            StringBuffer sb = new StringBuffer();
            Contact contact2 = contact;
            toItem.setText(sb.append(contact.getDisplayName()).append("\n").toString());
        } else {
            this.toItem.setText("None\n");
        }
        this.advancedForm.append(this.toItem);
        showAttachments(this.advancedForm, false, contact);
        if (captureSupport != null) {
            this.advancedForm.addCommand(priorityCommand);
        }
        this.advancedForm.addCommand(sendToCommand);
        // returnScreen tells the contact picker's OK and Back where to go; handleListCommand
        // compares it against advancedForm.
        this.returnScreen = this.advancedForm;
        if (captureSupport == null || attachmentPicker == null) {
            this.attachmentList = null;
        }
        this.advancedForm.addCommand(backCommand);
        this.advancedForm.addCommand(sendCommand);
        this.advancedForm.setCommandListener(this);
        display.setCurrent(this.advancedForm);
    }

    private void handleMainCommand(Command c) {
        // On a touchscreen the list's implicit select is ignored, so only the explicit edit
        // command opens an entry.
        if (c == editCommand || (c == List.SELECT_COMMAND && !settings.touchscreen)) {
            int idx = this.emptyContactList.getSelectedIndex();
            if (idx == this.savedPagesIndex) {
                // An empty saved-page list gets an alert instead of an empty screen.
                if (this.savedPages.size() == 0) {
                    showAlert((byte) -101, (byte) 1, "You have no saved web pages");
                    return;
                } else {
                    showSavedPages();
                    return;
                }
            }
            if (idx == this.bookmarksIndex) {
                resetPages();
                // With no bookmarks, the editor opens to add the first one instead of showing an
                // empty list.
                if (this.bookmarks == null || this.bookmarks.size() == 0) {
                    showBookmarkEditor(false, null);
                    return;
                } else {
                    openBookmarks();
                    return;
                }
            }
            if (idx == this.elementIndex) {
                resetPages();
                showUrlEntry();
                return;
            }
            if (idx == this.contactsIndex) {
                showContacts();
                // A non-empty contact list is shown directly. With no contactManager, an empty
                // list goes straight to a new-contact form; otherwise the user is asked whether to
                // import (confirm action 13).
                if (this.contacts.size() != 0) {
                    display.setCurrent(this.contactList);
                    return;
                } else if (contactManager == null) {
                    commandAction(newContactCommand, this.contactList);
                    return;
                } else {
                    showConfirm((byte) 13, "Import contacts from phone contact list into PicoWeb?");
                    return;
                }
            }
            if (idx == this.settingsIndex) {
                this.settingsForm = new Form("Settings");
                // 65536 is TextField.PASSWORD, so the password is masked while typed. It holds at
                // most 32 characters.
                this.settingsForm.append(createTextField("PicoWeb password: ", settings.password, 32, 65536));
                // Type 2 is Choice.MULTIPLE, giving a single check box that can be on or off.
                ChoiceGroup group = new ChoiceGroup(null, 2, new String[]{"Enable touchscreen interface"}, null);
                group.setSelectedIndex(0, settings.touchscreen);
                this.settingsForm.append(group);
                ChoiceGroup chosen = new ChoiceGroup(null, 2, new String[]{"Confirm deletions"}, null);
                chosen.setSelectedIndex(0, settings.confirmDeletes);
                this.settingsForm.append(chosen);
                this.settingsForm.addCommand(backCommand);
                this.settingsForm.addCommand(advancedCommand2);
                this.settingsForm.addCommand(okCommand2);
                this.settingsForm.setCommandListener(this);
                display.setCurrent(this.settingsForm);
                return;
            }
            if (idx == this.filesIndex) {
                attachmentPicker.show(this, display, this.emptyContactList, true, null, null, settings.touchscreen, settings.confirmDeletes);
                return;
            }
            if (idx == this.statisticsIndex) {
                this.clearDataForm = new Form("Statistics");
                this.clearDataForm.addCommand(okCommand2);
                this.clearDataForm.addCommand(resetCommand);
                // Only the counts that apply are added, and " messages" follows only when at least
                // one was added. With both services present the line reads "Since reset: <size>
                // data, 5 SMS, 2 MMS messages". bytesIn is printed as the SMS count and
                // requestCount as the MMS count.
                String summary = new StringBuffer().append("Since reset: ").append(formatSize(settings.totalData)).append(" ").append("data").toString();
                if (adRendererRef != null || captureSupport != null) {
                    summary = new StringBuffer().append(summary).append(", ").append(bytesIn).append(" SMS").toString();
                }
                if (captureSupport != null) {
                    summary = new StringBuffer().append(summary).append(", ").append(requestCount).append(" MMS").toString();
                }
                if (adRendererRef != null || captureSupport != null) {
                    summary = new StringBuffer().append(summary).append(" messages").toString();
                }
                String summary2 = new StringBuffer().append(summary).append("\n").toString();
                this.clearDataForm.append(summary2);
                String resetStr;
                // A resetTime of 0 means the counters were never reset.
                if (settings.resetTime == 0) {
                    resetStr = "Never";
                } else {
                    Date d = new Date(settings.resetTime);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(d);
                    // Calendar fields 5, 2 and 1 are day of month, month and year. MONTH counts
                    // from zero, hence the +1. Nothing is zero-padded, so the third of July shows
                    // as "3/7/" followed by the year.
                    resetStr = new StringBuffer().append("").append(cal.get(5)).append("/").append(cal.get(2) + 1).append("/").append(cal.get(1)).toString();
                }
                this.clearDataForm.append(new StringBuffer().append("Reset date: ").append(resetStr).append("\n").toString());
                this.clearDataForm.append(new StringBuffer().append("Data this month: ").append(formatSize(settings.monthData)).append("\n").toString());
                if (adRendererRef != null || captureSupport != null) {
                    // monthTransferred and bytesOut are shown as this month's SMS and MMS counts.
                    this.clearDataForm.append(new StringBuffer().append("SMS this month: ").append(monthTransferred).append("\n").toString());
                }
                if (captureSupport != null) {
                    this.clearDataForm.append(new StringBuffer().append("MMS this month: ").append(bytesOut).append("\n").toString());
                }
                this.clearDataForm.setCommandListener(this);
                display.setCurrent(this.clearDataForm);
                return;
            }
            if (idx == this.usersGuideIndex) {
                loadUrl("http://proxy.acmemobile.example/PicoWeb/2.1/usersguide.html", true, (byte) 0, true);
                return;
            }
            if (idx == this.aboutIndex) {
                loadUrl("http://proxy.acmemobile.example/PicoWeb/2.1/about.html", true, (byte) 0, true);
                return;
            }
            if (idx == this.tellFriendIndex) {
                showSendSms(null, null, null, "Check out PicoWeb, a free web browser from Acme Mobile. Download by entering http://acmemobile.example/wap into the browser on your phone.");
                return;
            }
            if (idx == this.privacyIndex) {
                loadUrl("http://proxy.acmemobile.example/PicoWeb/2.1/privacy.html", true, (byte) 0, true);
                return;
            }
            if (idx == this.supportIndex) {
                loadUrl("http://support/", true, (byte) 0, true);
                return;
            } else {
                return;
            }
        }
        if (c == exitCommand) {
            // Settings are written first because notifyDestroyed ends the MIDlet without calling
            // destroyApp.
            saveSettings();
            ((MIDlet) this).notifyDestroyed();
        }
    }

    private void importContacts(boolean confirm) {
        showProgress("Importing contacts...");
        this.hasContacts = confirm;
        new Thread(new ContactImporter(this)).start();
    }

    private void deleteCurrentBookmark() {
        // The bookmark leaves the in-memory list first, so it is gone from memory even if the
        // record delete below fails.
        this.bookmarks.removeElement(this.currentBookmark);
        Bookmark currentBookmark = this.currentBookmark;
        RecordStore rs = null;
        try {
            // Bookmarks live in the "PicoWebb" store and saved pages in "PicoWebp"; the names
            // differ only in the last letter. Passing false means a missing store is not created,
            // and the resulting exception is swallowed.
            rs = RecordStore.openRecordStore("PicoWebb", false);
            rs.deleteRecord(currentBookmark.recordId);
            // A recordId of -1 marks a bookmark with no stored record, matching new bookmarks
            // created with -1.
            currentBookmark.recordId = -1;
        } catch (Exception ex) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException ex2) {
                }
            }
        }
        // After reloading, an empty bookmark set returns to the main menu instead of an empty
        // list.
        loadBookmarks(true);
        if (this.bookmarks == null || this.bookmarks.size() == 0) {
            display.setCurrent(this.emptyContactList);
        } else {
            showBookmarks();
        }
    }

    /**
     * The worker is created, its mode set and authDeleteTarget recorded before start, so all of
     * them are in place when the fetch begins.
     */
    private void startFirstFetch() {
        setupWorker((byte) 21, true, false, (byte) 0, false);
        setWorkerMode(1);
        this.authDeleteTarget = 1;
        this.worker.start();
    }

    /**
     * This matches startFirstFetch but uses mode 2, and the selected realm list entry becomes the
     * URL.
     */
    private void startSecondFetch() {
        setupWorker((byte) 21, true, false, (byte) 0, false);
        setWorkerMode(2);
        this.authDeleteTarget = 2;
        setWorkerUrl(this.realmList.getString(this.realmList.getSelectedIndex()));
        this.worker.start();
    }

    private void deleteSavedPage() {
        // The list's selected index is used directly as the savedPages index, so both must stay in
        // the same order.
        int index = this.savedPageList.getSelectedIndex();
        SavedPage res = (SavedPage) this.savedPages.elementAt(index);
        int recordId = res.recordId;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("PicoWebp", false);
            rs.deleteRecord(recordId);
        } catch (Exception ex) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException ex2) {
                }
            }
        }
        // The in-memory entry is removed even when the record delete failed.
        this.savedPages.removeElementAt(index);
        if (this.savedPages.size() == 0) {
            display.setCurrent(this.emptyContactList);
        } else {
            showSavedPages();
        }
    }

    private void clearSavedPages() {
        try {
            // Deleting the whole store drops every saved page at once. A missing store is ignored,
            // and the next save recreates it because that open passes true.
            RecordStore.deleteRecordStore("PicoWebp");
        } catch (Exception ex) {
        }
        this.savedPages = new Vector<>();
        display.setCurrent(this.emptyContactList);
    }

    /**
     * confirmAction selects what the confirm screen's Yes and No commands do. Cases 2, 4 and 11
     * treat any command other than No as Yes, and case 15 treats any command other than Yes as No.
     * The other cases ignore any further commands.
     */
    private void handleDialogCommand(Command c) {
        switch (this.confirmAction) {
            case 2:
                if (c == confirmNoCommand) {
                    display.setCurrent(this.contactList);
                    return;
                } else {
                    deleteSelectedContact();
                    return;
                }
            case 4:
                if (c == confirmNoCommand) {
                    display.setCurrent(this.bookmarkList);
                    return;
                } else {
                    deleteCurrentBookmark();
                    return;
                }
            case 8:
                if (c == confirmYesCommand) {
                    deleteSavedPage();
                    return;
                } else if (c == confirmNoCommand) {
                    display.setCurrent(this.savedPageList);
                    return;
                } else {
                    return;
                }
            case 9:
                if (c == confirmYesCommand) {
                    clearSavedPages();
                    return;
                } else if (c == confirmNoCommand) {
                    display.setCurrent(this.savedPageList);
                    return;
                } else {
                    return;
                }
            // Yes discards the message and returns to the screen that was showing before the Send
            // SMS form; No returns to the form.
            case 10:
                if (c == confirmNoCommand) {
                    display.setCurrent(this.advancedForm);
                    return;
                } else if (c == confirmYesCommand) {
                    display.setCurrent(this.phoneBackDisplayable);
                    return;
                } else {
                    return;
                }
            case 11:
                if (c == confirmNoCommand) {
                    display.setCurrent(this.advancedForm);
                    return;
                } else {
                    captureMedia();
                    return;
                }
            default:
                return;
            case 13:
                if (c == confirmYesCommand) {
                    importContacts(true);
                    return;
                } else if (c == confirmNoCommand) {
                    commandAction(newContactCommand, this.contactList);
                    return;
                } else {
                    return;
                }
            case 14:
                if (c == confirmYesCommand) {
                    startFirstFetch();
                    return;
                } else if (c == confirmNoCommand) {
                    display.setCurrent(this.realmList);
                    return;
                } else {
                    return;
                }
            case 15:
                if (c == confirmYesCommand) {
                    startSecondFetch();
                    return;
                } else {
                    display.setCurrent(this.confirmReturn);
                    return;
                }
            case 16:
                if (c == confirmYesCommand) {
                    startLookup();
                    return;
                } else if (c == confirmNoCommand) {
                    display.setCurrent(this.contactsIndexList);
                    return;
                } else {
                    return;
                }
            case 17:
                if (c == confirmYesCommand) {
                    deleteCookie();
                    return;
                } else if (c == confirmNoCommand) {
                    display.setCurrent(this.cookieList);
                    return;
                } else {
                    return;
                }
            case 18:
                if (c == confirmYesCommand) {
                    deleteAllCookies();
                    return;
                } else if (c == confirmNoCommand) {
                    display.setCurrent(this.cookieList);
                    return;
                } else {
                    return;
                }
            case 19:
                if (c == confirmYesCommand) {
                    startDownload();
                    return;
                } else if (c == confirmNoCommand) {
                    display.setCurrent(this.firstChoiceList);
                    return;
                } else {
                    return;
                }
            case 20:
                if (c == confirmYesCommand) {
                    startRename();
                    return;
                } else if (c == confirmNoCommand) {
                    display.setCurrent(this.firstChoiceList);
                    return;
                } else {
                    return;
                }
            case 21:
                if (c == confirmYesCommand) {
                    startUpload();
                    return;
                } else if (c == confirmNoCommand) {
                    display.setCurrent(this.fileList);
                    return;
                } else {
                    return;
                }
            case 22:
                if (c == confirmYesCommand) {
                    startMove();
                    return;
                } else if (c == confirmNoCommand) {
                    display.setCurrent(this.fileList);
                    return;
                } else {
                    return;
                }
            case 23:
                if (c == confirmYesCommand) {
                    startCopy();
                    return;
                } else if (c == confirmNoCommand) {
                    display.setCurrent(this.elementDetails);
                    return;
                } else {
                    return;
                }
            case 24:
                if (c == confirmYesCommand) {
                    clearImageAttachment();
                    return;
                } else if (c == confirmNoCommand) {
                    display.setCurrent(this.advancedForm);
                    return;
                } else {
                    return;
                }
        }
    }

    private void handleHistoryCommand(Command c) {
        // The history must hold at least one entry here, since Vector.lastElement throws on an
        // empty vector.
        HistoryEntry lastHistory = (HistoryEntry) this.history.lastElement();
        if (c == backCommand2) {
            stopWorker();
            // On the first page with no item trail, Back leaves the browser. It returns to the
            // screen that matches the selected main menu entry.
            if (this.history.size() <= 1 && (lastHistory.items == null || lastHistory.items.size() <= 0)) {
                resetPages();
                if (isSelected2(this.settingsIndex)) {
                    display.setCurrent(this.advancedSettingsForm);
                    return;
                } else if (isSelected2(this.savedPagesIndex)) {
                    display.setCurrent(this.savedPageList);
                    return;
                } else {
                    display.setCurrent(this.emptyContactList);
                    return;
                }
            } else if (lastHistory.items == null || lastHistory.items.size() == 0) {
                this.history.removeElement(lastHistory);
                lastHistory = (HistoryEntry) this.history.lastElement();
            }
            if (lastHistory.items == null || lastHistory.items.size() == 0) {
                display.setCurrent(lastHistory.form);
                return;
            }
            // Each page keeps a trail of visited Lists and Items. Back pops the newest one and
            // shows it, and shows the page form itself only once the trail is empty.
            Object item = lastHistory.items.lastElement();
            lastHistory.items.removeElement(item);
            if (item instanceof List) {
                display.setCurrent((List) item);
                return;
            } else {
                setCurrentItemOrForm((Item) item, lastHistory.form);
                return;
            }
        } else if (c == cancelCommand) {
            // Stopping the worker also drops the Cancel command and clears the ticker from the
            // page being loaded.
            stopWorker();
            lastHistory.form.removeCommand(cancelCommand);
            lastHistory.form.setTicker(null);
            return;
        } else if (c == addBookmarkCommand) {
            showBookmarkEditor(true, new Bookmark(-1, lastHistory.form.getTitle(), lastHistory.url));
            return;
        } else if (c == savePageCommand) {
            HistoryEntry lh = lastHistory;
            PicoWeb picoWeb = this;
            RecordStore rs = null;
            boolean ok = true;
            try {
                // Opening with true creates the saved-pages store on first use.
                rs = RecordStore.openRecordStore("PicoWebp", true);
                String title = null;
                if (lh.form != null) {
                    title = lh.form.getTitle();
                }
                // Pages without a form or title are saved as "<Untitled>", and longer titles are
                // cut to 64 characters.
                if (title == null) {
                    title = "<Untitled>";
                }
                if (title.length() > 64) {
                    title = title.substring(0, 64);
                }
                // pad the title to a fixed 64-byte field stored after the record's first byte
                int n = title.length();
                // Padding to 65 characters, not 64, leaves at least 64 bytes from getBytes, so the
                // copy below never runs short. A four-character title like "News" gains 61 spaces,
                // and its first 64 bytes land in rec[1] through rec[64].
                while (n <= 64) {
                    title = title.concat(" ");
                    n++;
                }
                // The title is written into the entry's own record array, and the new SavedPage
                // then holds that same array. A record shorter than 65 bytes makes the copy throw,
                // and the save is reported as failed.
                byte[] rec = lh.record;
                System.arraycopy(title.getBytes(), 0, rec, 1, 64);
                int recordId = rs.addRecord(rec, 0, rec.length);
                picoWeb.savedPages.addElement(new SavedPage(recordId, rec));
            } catch (Exception ex) {
                ok = false;
            } finally {
                if (rs != null) {
                    try {
                        rs.closeRecordStore();
                    } catch (RecordStoreException ex2) {
                    }
                }
            }
            if (!ok) {
                picoWeb.showAlert((byte) -104, (byte) 3, "Unable to save this web page");
                return;
            } else {
                // After a successful save the command is removed so the page can't be saved twice
                // from this form, and the entry's reference to the bytes is dropped.
                lh.form.removeCommand(savePageCommand);
                lh.record = null;
                picoWeb.showAlert((byte) -105, (byte) 1, new StringBuffer().append("Web page has been successfully saved in").append(" 'PicoWeb -> Saved Pages'").toString());
                return;
            }
        } else if (c == okCommand2) {
            display.setCurrent(this.advancedSettingsForm);
            return;
        } else if (c == topCommand) {
            // A page without a "#top" anchor leaves the screen unchanged; the same holds for
            // "#bottom" below.
            Item item = findAnchorItem(lastHistory, "#top");
            if (item != null) {
                setCurrentItemOrForm(item, lastHistory.form);
                return;
            }
            return;
        } else if (c == bottomCommand) {
            Item item = findAnchorItem(lastHistory, "#bottom");
            if (item != null) {
                setCurrentItemOrForm(item, lastHistory.form);
                return;
            }
            return;
        } else if (c == enterUrlCommand) {
            showUrlEntry();
            return;
        } else if (c == bookmarksCommand) {
            openBookmarks();
            return;
        } else if (c == smsUrlCommand) {
            showSendSms(null, null, null, this.currentUrl);
            return;
        } else if (c == reloadCommand && this.history != null && this.history.size() > 0) {
            HistoryEntry lh2 = (HistoryEntry) this.history.lastElement();
            if (lh2 != null && lh2.url != null) {
                // The current entry is popped before the refetch, which reuses its URL and its
                // post, cache and secure settings.
                this.history.removeElement(lh2);
                setupWorker((byte) 5, true, lh2.postMode, lh2.cacheMode, lh2.secure);
                this.currentUrl = lh2.url;
                setWorkerUrl(lh2.url);
                this.worker.start();
                return;
            }
            return;
        } else if (c == findCommand) {
            this.searchForm = new Form("Find");
            // The last search text is offered again, up to 128 characters.
            this.searchForm.append(createTextField("Search for: ", this.searchText, 128, 0));
            ChoiceGroup options = new ChoiceGroup(null, 2, new String[]{"Exact match"}, null);
            options.setSelectedIndex(0, settings.exactMatch);
            this.searchForm.append(options);
            this.searchForm.addCommand(backCommand);
            this.searchForm.addCommand(findFirstCommand);
            this.searchForm.addCommand(findNextCommand);
            this.searchForm.setCommandListener(this);
            display.setCurrent(this.searchForm);
            return;
        } else {
            return;
        }
    }

    /**
     * Returns how many entries are ticked. A null list, an empty list, or any exception from
     * getSelectedFlags gives 0.
     */
    private static int countSelected(List list) {
        if (list == null) {
            return 0;
        }
        int size = list.size();
        if (size == 0) {
            return 0;
        }
        // getSelectedFlags needs an array at least as long as the list.
        boolean[] selected = new boolean[size];
        try {
            return list.getSelectedFlags(selected);
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * With captureSupport present, either a phone number or an email address counts. With only
     * adRendererRef present, only a phone number does. The contact must not be null.
     */
    private static boolean hasContactAddress(Contact contact) {
        boolean hasAddress = false;
        if (captureSupport != null && ((contact.phone != null && contact.phone.length() != 0) || (contact.email != null && contact.email.length() != 0))) {
            hasAddress = true;
        }
        if (adRendererRef != null && contact.phone != null && contact.phone.length() != 0) {
            hasAddress = true;
        }
        return hasAddress;
    }

    /**
     * Rebuilds each ticked contact from its list text and appends it as " name\n". Ticked contacts
     * without a usable address are unticked and make the result false. With three ticked and one
     * lacking a number, two lines are appended and false is returned.
     */
    private boolean appendSelectedRecipients(String currentNumber, List contactList, StringBuffer sb) {
        boolean ok = true;
        int contactCount = contactList.size();
        boolean[] selectedFlags = new boolean[contactCount];
        contactList.getSelectedFlags(selectedFlags);
        for (int i = 0; i < contactCount; i++) {
            if (selectedFlags[i]) {
                Contact c = new Contact(contactList.getString(i));
                if (hasContactAddress(c)) {
                    sb.append(new StringBuffer().append(" ").append(c.getDisplayName()).append("\n").toString());
                } else {
                    ok = false;
                    contactList.setSelectedIndex(i, false);
                }
            }
        }
        return ok;
    }

    private void handleListCommand(Command c, Displayable s) {
        if (c == sortAZCommand) {
            PicoWeb picoWeb = this;
            // The index gets one entry per letter from A to Z, listed only when some contact
            // matches it. Edit is added only when at least one letter qualifies.
            StringBuffer sb = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
            picoWeb.contactChoices = (List) display.getCurrent();
            // Type 3 is Choice.IMPLICIT, so selecting a letter fires the select command at once.
            picoWeb.formsList = new List("A-Z", 3);
            picoWeb.formsList.setCommandListener(picoWeb);
            picoWeb.formsList.addCommand(backCommand2);
            StringBuffer temp = new StringBuffer();
            int len = sb.length();
            for (int i = 0; i < len; i++) {
                temp.setLength(0);
                temp.append(sb.charAt(i));
                if (picoWeb.hasMatchingContact(temp.toString())) {
                    picoWeb.formsList.append(temp.toString(), null);
                }
            }
            if (picoWeb.formsList.size() > 0) {
                picoWeb.formsList.addCommand(editCommand);
            }
            display.setCurrent(picoWeb.formsList);
        } else if (c == sort09Command) {
            showDigitIndex();
        } else if (c == backCommand) {
            restoreSelection((List) s);
            display.setCurrent(this.returnScreen);
        } else if (c == okCommand2) {
            if (this.returnScreen == this.advancedForm) {
                StringBuffer sb = new StringBuffer();
                // The result is true only when every ticked contact had a usable address. The
                // false branch below shows the warning.
                boolean hadUnrecipients = appendSelectedRecipients(null, this.commandsList, sb);
                if (sb.length() == 0) {
                    sb.append("None\n");
                }
                this.toItem = new StringItem("To: ", sb.toString());
                // The form's last item is replaced by the new To line. This only stays right while
                // the To line is the last item in the Send SMS form.
                this.advancedForm.delete(this.advancedForm.size() - 1);
                this.advancedForm.append(this.toItem);
                if (hadUnrecipients) {
                    display.setCurrent(this.advancedForm);
                    return;
                } else {
                    showAlert((byte) -92, (byte) 2, "Some contacts were not added as recipients as they did not have a phone number (SMS or MMS) or email address (MMS only)");
                    return;
                }
            } else if (this.returnScreen == this.phoneForm) {
                boolean ok = false;
                int idx = this.commandsList.getSelectedIndex();
                if (idx != -1) {
                    String contact = this.commandsList.getString(idx);
                    if (contact != null && contact.length() != 0) {
                        Contact c2 = new Contact(contact);
                        // The chosen contact's phone number goes into the phoneForm's first item,
                        // which must be the TextField. A contact without a number raises an alert
                        // instead.
                        if (c2.phone != null && c2.phone.length() != 0) {
                            ((TextField) this.phoneForm.get(0)).setString(c2.phone);
                            ok = true;
                        }
                    }
                }
                if (!ok) {
                    showAlert((byte) -87, (byte) 3, "This contact has no phone number");
                    return;
                }
                display.setCurrent(this.phoneForm);
                return;
            } else {
                display.setCurrent(this.returnScreen);
                return;
            }
        } else if (c == newContactCommand) {
            this.currentContact = null;
            this.lastCommand = newContactCommand;
            showContactForm(this.returnScreen, s);
        } else if (c == selectAllCommand || c == unselectAllCommand) {
            boolean select = c == selectAllCommand;
            List list = (List) s;
            // Ticks or unticks every entry of the list the command came from.
            for (int i2 = list.size() - 1; i2 >= 0; i2--) {
                list.setSelectedIndex(i2, select);
            }
        }
    }

}
