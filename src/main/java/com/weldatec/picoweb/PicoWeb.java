package com.weldatec.picoweb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import com.weldatec.ads.AdRenderer;
import com.weldatec.cookies.CookieStore;
import com.weldatec.files.FilePicker;
import com.weldatec.imagecache.ImageCache;
import com.weldatec.mms.MmsSender;

/**
 * The MIDlet is the single listener for commands, item commands and item state changes. It also
 * serves as the RecordComparator for its own record enumerations.
 */
public class PicoWeb extends MIDlet implements LineSource,
        CommandListener, ItemCommandListener, ItemStateListener,
        RecordComparator {
    /**
     * These counters are stored in the settings record. The monthly ones are cleared when the
     * month changes.
     */
    public static long totalSent = 0L;
    public static long monthlySent = 0L;
    public static long totalReceived = 0L;
    public static long monthlyReceived = 0L;
    private static Display display;
    private List mainList;
    private List menuList;
    private Displayable lastScreen;
    private List optionsList;
    private List linksList;
    private List historyList;
    private Form inputForm;
    private int inputIndex;
    private List selectionList;
    private Form detailsForm;
    private int detailsIndex;
    private Document document;
    private String pendingUrl;
    private Form messageForm;
    private Displayable messageReturnScreen;
    private Form infoForm;
    private Vector pageItems;
    private List itemsList;
    private Vector linkUrls;
    private Vector linkTexts;
    private int pageIndex;
    private int pageCount;
    private int lineIndex;
    private int lineCount;
    private int linkIndex;
    private int linkCount;
    private int imageIndex;
    private int imageCount;
    private int formIndex;
    private int formCount;
    private int findIndex;
    private int findCount;
    private List shortcutList = null;
    private List imageList = null;
    private List cookieList;
    private Displayable cookieReturnScreen = null;
    private Displayable contactPreviousScreen;
    private Displayable contactParentScreen;
    private Vector contacts = new Vector();
    private Displayable contactsReturnScreen;
    private List contactsList;
    private Vector bookmarks = null;
    private Form bookmarkForm;
    private Displayable bookmarkReturnScreen;
    private Displayable bookmarkListReturnScreen;
    private Form contactForm = null;
    private Form smsForm = null;
    private Form settingsForm = null;
    private Form advancedForm = null;
    private Form authForm = null;
    private Form myInfoForm = null;
    private Form urlForm = null;
    private Form findForm = null;
    private Form priorityForm;
    private byte priorityValue;
    private Displayable priorityReturnScreen;
    private Form fontForm;
    private byte fontValue;
    private Displayable fontReturnScreen;
    public static int activeMode = 0;
    private List fontSizeList;
    private List sendToList;
    private List importList;
    private List linkSetsList;
    private boolean linkSetsChanged;
    private Form formDataForm;
    private Displayable formDataReturnScreen;
    private static Form statusForm;
    private Form aboutForm;
    private StringItem statusItem = null;
    private String statusText;
    private int statusValue;
    private Form attachmentForm;
    public static boolean networkBusy;
    public static boolean networkCancelled;
    public static byte[] imageData;
    private Vector savedPages = new Vector();
    private List savedPagesList;
    private DataInputStream importStream = null;
    private Form importForm;
    private String importName = null;
    private List phoneList;
    private List emailList;
    private Form photoForm;
    private int selectedIndex = -1;
    private Form choiceForm;
    private ChoiceGroup choiceGroup;
    private static Command formDataCommand = new Command("Form data", 1, 99);
    private static Command linkSetsCommand = new Command("Link sets", 1, 99);
    private static Command priorityCommand = new Command("Priority", 1, 10);
    private static Command importCommand = new Command("Import", 1, 99);
    private static Command sendToCommand = new Command("Send to", 1, 2);
    private static Command findCommand = new Command("Find", 1, 101);
    private static Command findNextCommand = new Command("Find next", 1, 2);
    private static Command findFirstCommand = new Command("Find first", 1, 1);
    private static Command smsUrlCommand = new Command("SMS URL", 1, 99);
    private static Command smsBookmarkCommand = new Command("SMS bookmark", 1, 99);
    private static Command enterUrlCommand = new Command("Enter URL", 1, 99);
    private static Command bookmarksCommand = new Command("Bookmarks", 1, 99);
    private static Command savePageCommand = new Command("Save page", 1, 99);
    private static Command savedPagesCommand = new Command("Saved pages", 1, 99);
    private static Command fontSizeCommand = new Command("Font size", 1, 99);
    private static Command toggleCommand;
    private static Command newContactCommand = new Command("New Contact", 1, 8);
    private static Command phoneCommand = new Command("Phone", 1, 10);
    private static Command selectAllCommand = new Command("Select all", 1, 11);
    private static Command unselectAllCommand = new Command("Unselect all", 1, 12);
    private static Command alphabetCommand = new Command("A-Z", 1, 13);
    private static Command numericCommand = new Command("0-9", 1, 13);
    private static Command sendSmsCommand = new Command("Send SMS", 1, 9);
    private static Command smsImageCommand = new Command("SMS image", 1, 5);
    private static Command removeCommand = new Command("Remove", 1, 2);
    private static Command removeAttachmentCommand = new Command("Remove attachment", 1, 2);
    private static Command removeImageCommand = new Command("Remove image", 1, 2);
    private static Command attachFileCommand = new Command("Attach file", 1, 1);
    private static Command snapPhotoCommand = new Command("Snap photo", 1, 1);
    private static Command sendCommand = new Command("Send", 1, 11);
    private static Command addBookmarkCommand = new Command("Add bookmark", 1, 99);
    private static Command reloadCommand = new Command("Reload", 1, 100);
    private static Command topCommand = new Command("Top", 1, 3);
    private static Command bottomCommand = new Command("Bottom", 1, 4);
    private static Command contactsCommand = new Command("Contacts", 1, 2);
    private static Command cookiesCommand = new Command("Cookies", 1, 1);
    private static Command basicAuthCommand;
    private static Command smsCommand;
    private static Command myInfoCommand;
    private static Command resetCommand;
    static final Command stopCommand;
    private static Command yesCommand;
    private static Command noCommand;
    static final Command okCommand;
    private static Command dialogOkCommand;
    private static Command cancelCommand;
    private static Command saveCommand;
    private static Command selectCommand;
    private static Command deleteCommand;
    private static Command deleteAllCommand;
    private static Command exitCommand;
    private static Command backCommand;
    private static Command openCommand;
    private static Command shortcutsCommand;
    private static Command imagesCommand;
    private static Command editCommand;
    private static Command newCommand;
    private static Command detailsCommand;
    private static Command gotoCommand;
    private static Command advancedCommand;
    private PageWorker pageWorker = null;
    private Object selectedObject;
    private Bookmark selectedBookmark;
    private String lastUrl;
    private boolean loading;
    private byte loadMode;
    private boolean reloadRequested;
    private Command lastCommand;
    public static Settings settings;
    public static String platform;
    public static String profiles;
    public static String configuration;
    public static String locale;
    public static String encoding;
    public static String jarSize;
    public static String snapshotEncodings;
    private static int spaceWidth;
    private static Font plainFont;
    private static Font boldFont;
    private static Font italicFont;
    private static Font boldItalicFont;
    private static Item focusItem;
    private static Item lastFocusItem;
    private boolean imageViewerShown = false;
    private String imageUrl = null;
    private ImageViewer imageViewer = null;
    public static CookieStore cookieStore;
    private boolean cookieStoreLoaded = false;
    public static FilePicker filePicker;
    private boolean filePickerLoaded = false;
    public static MmsSender mmsSender;
    private boolean mmsSenderLoaded = false;
    public static AdRenderer adRenderer;
    private boolean adRendererLoaded = false;
    public static ImageCache imageCache;
    private boolean imageCacheLoaded = false;
    private boolean contactsMode;

    static {
        new Command("Done", 1, 3);
        basicAuthCommand = new Command("Basic auth", 1, 2);
        smsCommand = new Command("SMS", 1, 3);
        myInfoCommand = new Command("My info", 1, 4);
        resetCommand = new Command("Reset", 1, 2);
        stopCommand = new Command("Stop", 1, 1);
        yesCommand = new Command("Yes", 1, 1);
        noCommand = new Command("No", 1, 2);
        // Command types used are 1 SCREEN, 2 BACK, 3 CANCEL, 4 OK and 7 EXIT. A lower priority
        // number is offered first.
        okCommand = new Command("Ok", 4, 2);
        dialogOkCommand = new Command("Ok", 4, 2);
        cancelCommand = new Command("Cancel", 3, 2);
        saveCommand = new Command("Save", 1, 2);
        selectCommand = new Command("Select", 1, 2);
        deleteCommand = new Command("Delete", 1, 12);
        deleteAllCommand = new Command("Delete all", 1, 12);
        exitCommand = new Command("Exit", "Quit", 7, 99);
        backCommand = new Command("Back", 2, 98);
        openCommand = new Command("Open", 1, 12);
        shortcutsCommand = new Command("Shortcuts", 1, 1);
        imagesCommand = new Command("Images", 1, 3);
        editCommand = new Command("Edit", 1, 11);
        newCommand = new Command("New", 1, 10);
        detailsCommand = new Command("Details", 1, 99);
        gotoCommand = new Command("Goto", 1, 8);
        advancedCommand = new Command("Advanced", 1, 10);
        platform = null;
        profiles = null;
        configuration = null;
        locale = null;
        encoding = null;
        jarSize = null;
        snapshotEncodings = null;
        spaceWidth = 4;
        focusItem = null;
        lastFocusItem = null;
        cookieStore = null;
        filePicker = null;
        mmsSender = null;
        adRenderer = null;
        imageCache = null;
    }

    public PicoWeb() {
        settings = new Settings();

        RecordStore store = null;
        try {
            // createIfNecessary is false, so on first run this throws. The catch then leaves the
            // Settings defaults in place. If a read fails partway, the fields read before it keep
            // their stored values and the rest keep their defaults.
            store = RecordStore.openRecordStore("PicoWebs", false);
            final byte[] record = store.getRecord(1);
            final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
            settings.homeUrl = stream.readUTF();
            // The field order here must match saveSettings exactly, because the record has no tags
            // or version. This byte is the placeholder written as 0 there, and it is read and
            // thrown away. A field added on one side only shifts every later read.
            stream.readByte();
            settings.networkType = stream.readByte();
            settings.cacheSize = stream.readInt();
            settings.installTime = stream.readLong();
            settings.lastRunTime = stream.readLong();
            settings.currentMonth = stream.readInt();
            settings.monthlyUsage = stream.readLong();
            settings.userAgent = stream.readUTF();
            settings.maxPageSize = stream.readInt();
            settings.timeout = stream.readInt();
            settings.showImages = stream.readBoolean();
            settings.useCookies = stream.readBoolean();
            settings.useSound = stream.readBoolean();
            settings.historySize = stream.readInt();
            settings.signature = stream.readUTF();
            settings.autoConnect = stream.readBoolean();
            totalSent = stream.readLong();
            monthlySent = stream.readLong();
            totalReceived = stream.readLong();
            monthlyReceived = stream.readLong();
            settings.useCompression = stream.readBoolean();
            settings.priority = stream.readByte();
            settings.fullScreen = stream.readBoolean();
            settings.linkSet = stream.readInt();
            settings.showTitle = stream.readBoolean();
            settings.showStatus = stream.readBoolean();
            settings.fontSize = stream.readInt();
            settings.showContacts = stream.readBoolean();
            settings.wrapLines = stream.readBoolean();
            settings.textCase = stream.readInt();
        } catch (Exception e1) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e1) {
            }

            // This runs from finally, so image support is detected whether or not the settings
            // record could be read.
            detectImageSupport();
        }

        // A new month restarts the monthly counters
        final Date date = new Date();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        final int month = calendar.get(Calendar.MONTH);
        // Only the month number from 0 to 11 is compared. The counters reset on the first run in a
        // different month, and the new month is saved at once.
        if (month != settings.currentMonth) {
            settings.currentMonth = month;
            settings.monthlyUsage = 0L;
            monthlySent = 0L;
            monthlyReceived = 0L;
            saveSettings();
        }

        // Bookmarks are loaded with defaults, so a first run creates the default set.
        this.loadBookmarks(true);
        this.loadSavedPages();
        this.loadStoredData();

        try {
            jarSize = this.getAppProperty("MIDlet-Jar-Size");
        } catch (Exception e1) {
        }

        try {
            platform = System.getProperty("microedition.platform");
        } catch (Exception e1) {
        }

        try {
            profiles = System.getProperty("microedition.profiles");
        } catch (Exception e1) {
        }

        try {
            configuration = System.getProperty("microedition.configuration");
        } catch (Exception e1) {
        }

        try {
            locale = System.getProperty("microedition.locale");
        } catch (Exception e1) {
        }

        try {
            encoding = System.getProperty("microedition.encoding");
        } catch (Exception e1) {
        }

        try {
            snapshotEncodings = System.getProperty("video.snapshot.encodings");
        } catch (Exception e1) {
        }

        // A blank property value is treated as no snapshot support, so callers only need to test
        // for null.
        if (snapshotEncodings != null) {
            snapshotEncodings = snapshotEncodings.trim();
            if (snapshotEncodings == null || snapshotEncodings.length() == 0) {
                snapshotEncodings = null;
            }
        }

        // These properties become "" when absent, so later code can use them without null checks.
        // jarSize and snapshotEncodings may still be null.
        if (platform == null) {
            platform = "";
        }

        if (profiles == null) {
            profiles = "";
        }

        if (locale == null) {
            locale = "";
        }

        if (encoding == null) {
            encoding = "";
        }

        if (configuration == null) {
            configuration = "";
        }

        // The display must be set here, before any screen or showItem call uses it.
        display = Display.getDisplay(this);
        updateFonts();

        // Optional modules are left out when their classes are missing
        if (!this.filePickerLoaded) {
            this.filePickerLoaded = true;
            try {
                filePicker = FilePicker.createInstance();
            } catch (ClassNotFoundException e1) {
                filePicker = null;
            }
        }

        if (!this.cookieStoreLoaded) {
            this.cookieStoreLoaded = true;
            try {
                cookieStore = CookieStore.createInstance();
            } catch (ClassNotFoundException e1) {
                cookieStore = null;
            }
        }

        if (!this.mmsSenderLoaded) {
            this.mmsSenderLoaded = true;
            try {
                mmsSender = MmsSender.createInstance();
            } catch (ClassNotFoundException e1) {
                mmsSender = null;
            }
        }

        if (!this.adRendererLoaded) {
            this.adRendererLoaded = true;
            try {
                adRenderer = AdRenderer.createInstance();
            } catch (ClassNotFoundException e1) {
                adRenderer = null;
            }
        }

        if (!this.imageCacheLoaded) {
            this.imageCacheLoaded = true;
            try {
                imageCache = ImageCache.createInstance();
            } catch (ClassNotFoundException e1) {
                imageCache = null;
            }
        }
    }

    /**
     * Formats a byte count with whole units only. The remainder below the smallest unit shown is
     * dropped. Both thresholds are strict, so exactly 1024 gives "1024 bytes" and exactly 1048576
     * gives "1024 KB". Example: 1572864 is 1 MB plus 524288, giving "1.512 MB". Example: 3000
     * gives "2 KB".
     */
    private static String formatSize(long size) {
        String text = null;
        long megabytes = 0;
        long kilobytes = 0;
        if (size > 1048576) {
            megabytes = size / 1048576;
            text = new StringBuffer().append("").append(megabytes).toString();
            size -= megabytes * 1048576;
        }

        if (size > 1024) {
            kilobytes = size / 1024;
            if (text != null) {
                // The kilobyte part is appended as a plain integer and is not a decimal fraction.
                // For example, 1 MB plus 51200 bytes gives "1.50 MB".
                text = new StringBuffer().append(text).append(".").append(kilobytes).toString();
            } else {
                text = new StringBuffer().append("").append(kilobytes).toString();
            }

            size -= kilobytes << 10;
        }

        if (text == null) {
            text = new StringBuffer().append(size).append(" ").append("bytes").toString();
        } else if (megabytes > 0) {
            text = new StringBuffer().append(text).append(" MB").toString();
        } else if (kilobytes > 0) {
            text = new StringBuffer().append(text).append(" KB").toString();
        }

        return text;
    }

    /**
     * Tries to scroll the form to the item. If setCurrentItem throws, it falls back to showing the
     * form at its default position.
     */
    private static void showItem(Item item, Form form) {
        try {
            display.setCurrentItem(item);
        } catch (Exception ex) {
            display.setCurrent(form);
        }
    }

    private static TextField createTextField(final String label, String text, final int maxSize,
            final int constraints) {
        // TextField throws IllegalArgumentException when its initial text is longer than maxSize.
        // Longer text is therefore cut to the first maxSize characters.
        if (text != null && text.length() > maxSize) {
            text = new String(text).substring(0, maxSize);
        }

        final TextField field = new TextField(label, text, maxSize, constraints);
        field.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER
                | Item.LAYOUT_NEWLINE_BEFORE);
        return field;
    }

    /**
     * Lowercases the HTTP content types in place and sets the GIF and JPEG flags from their
     * prefixes. A null array leaves both flags unchanged.
     */
    private static void detectImageSupport() {
        settings.contentTypes = Manager.getSupportedContentTypes("http");
        if (settings.contentTypes != null) {
            for (int index = 0; index < settings.contentTypes.length; index++) {
                if (settings.contentTypes[index] != null) {
                    settings.contentTypes[index] = settings.contentTypes[index].toLowerCase();
                    // startsWith also matches types that carry parameters after the base type.
                    if (settings.contentTypes[index].startsWith("image/gif")) {
                        settings.gifSupported = true;
                    } else if (settings.contentTypes[index].startsWith("image/jpeg")
                            || settings.contentTypes[index].startsWith("image/jpg")) {
                        settings.jpegSupported = true;
                    }
                }
            }
        }
    }

    /**
     * Reads every record of "PicoWebp" into savedPages, sorted by this class's compare method. A
     * missing store or a bad record stops loading silently, and the pages read so far are kept.
     */
    private void loadSavedPages() {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            store = RecordStore.openRecordStore("PicoWebp", false);
            enumeration = store.enumerateRecords(null, this, false);
            while (enumeration.hasNextElement()) {
                final int recordId = enumeration.nextRecordId();
                final byte[] record = store.getRecord(recordId);
                final SavedPage page = new SavedPage(recordId, record);
                this.savedPages.addElement(page);
            }
        } catch (Exception e1) {
        } finally {
            try {
                if (enumeration != null) {
                    enumeration.destroy();
                }
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Fills bookmarks from "PicoWebb" in the order set by this class's compare method. bookmarks
     * is never null when this returns. If a record fails to parse, the bookmarks read before it
     * are kept.
     */
    private void loadBookmarks(boolean addDefaults) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        this.bookmarks = null;
        try {
            store = RecordStore.openRecordStore("PicoWebb", false);
            enumeration = store.enumerateRecords(null, this, false);
            this.bookmarks = new Vector();
            while (enumeration.hasNextElement()) {
                final int recordId = enumeration.nextRecordId();
                final byte[] record = store.getRecord(recordId);
                final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
                final Bookmark bookmark = new Bookmark(recordId, stream.readUTF(), stream.readUTF());
                // Record layout is name UTF, url UTF, then a flag that is read and ignored. It
                // must match saveBookmark.
                stream.readBoolean();
                this.bookmarks.addElement(bookmark);
            }
        } catch (RecordStoreNotFoundException e1) {
            // No store yet: write the default bookmarks and read them back
            if (addDefaults) {
                // Defaults are added with id -1, so each one becomes a new record in a store
                // created by saveBookmark.
                saveBookmark(new Bookmark(-1, "BBC World", "http://www.bbc.co.uk"));
                saveBookmark(new Bookmark(-1, "Google", "http://www.google.com/pda"));
                saveBookmark(new Bookmark(-1, "Facebook", "http://m.facebook.com"));
                saveBookmark(new Bookmark(-1, "Twitter", "http://mobile.twitter.com"));
                saveBookmark(new Bookmark(-1, "Amazon", "http://www.amazon.com/access"));
                saveBookmark(new Bookmark(-1, "eBay", "http://m.ebay.com"));
                saveBookmark(new Bookmark(-1, "GetJar", "http://m.getjar.com"));
                saveBookmark(new Bookmark(-1, "MobileRated", "http://www.mobilerated.com/wap/"));
                // addDefaults is false on this call, so a second missing store cannot recurse
                // again. The outer store is still null at this point, and the inner call has
                // already set bookmarks.
                this.loadBookmarks(false);
            }
        } catch (Exception e1) {
        } finally {
            try {
                if (enumeration != null) {
                    enumeration.destroy();
                }
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e1) {
            }

            // This guarantees a non-null, possibly empty, list even when the store could not be
            // opened.
            if (this.bookmarks == null) {
                this.bookmarks = new Vector();
            }
        }
    }

    /**
     * A negative recordId means the bookmark is not stored yet. The new record id is written back
     * into it, so a later save updates that record instead of adding a copy. A null name is stored
     * as "". Any failure is swallowed, and nothing is written.
     */
    private static void saveBookmark(Bookmark bookmark) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("PicoWebb", true);
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            final DataOutputStream stream = new DataOutputStream(buffer);
            String name = bookmark.name;
            if (name == null) {
                name = "";
            }
            stream.writeUTF(name);
            stream.writeUTF(bookmark.url);
            stream.writeBoolean(true);
            final byte[] data = buffer.toByteArray();
            if (bookmark.recordId < 0) {
                bookmark.recordId = store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(bookmark.recordId, data, 0, data.length);
            }
        } catch (Exception e1) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e1) {
                }
            }
        }
    }

    /**
     * fontSize values other than 0 to 2 leave size at 0. In MIDP that is Font.SIZE_MEDIUM.
     * spaceWidth is taken from the plain font and is used for all styles.
     */
    private static void updateFonts() {
        int size = 0;
        if (settings.fontSize == 0) {
            size = Font.SIZE_SMALL;
        } else if (settings.fontSize == 1) {
            size = Font.SIZE_MEDIUM;
        } else if (settings.fontSize == 2) {
            size = Font.SIZE_LARGE;
        }

        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        spaceWidth = plainFont.charWidth(' ');
        boldFont = Font.getFont(plainFont.getFace(), Font.STYLE_BOLD, size);
        italicFont = Font.getFont(plainFont.getFace(), Font.STYLE_ITALIC, size);
        boldItalicFont = Font.getFont(plainFont.getFace(), Font.STYLE_BOLD | Font.STYLE_ITALIC, size);
    }

    /**
     * Writes the whole settings record in the same order the constructor reads it. Any change to
     * this layout must be made in both places. The record is always record 1 of "PicoWebs".
     */
    public static void saveSettings() {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final DataOutputStream stream = new DataOutputStream(buffer);
        boolean written = true;
        try {
            stream.writeUTF(settings.homeUrl);
            stream.writeByte(0);
            stream.writeByte(settings.networkType);
            stream.writeInt(settings.cacheSize);
            stream.writeLong(settings.installTime);
            stream.writeLong(settings.lastRunTime);
            stream.writeInt(settings.currentMonth);
            stream.writeLong(settings.monthlyUsage);
            stream.writeUTF(settings.userAgent);
            stream.writeInt(settings.maxPageSize);
            stream.writeInt(settings.timeout);
            stream.writeBoolean(settings.showImages);
            stream.writeBoolean(settings.useCookies);
            stream.writeBoolean(settings.useSound);
            stream.writeInt(settings.historySize);
            stream.writeUTF(settings.signature);
            stream.writeBoolean(settings.autoConnect);
            stream.writeLong(totalSent);
            stream.writeLong(monthlySent);
            stream.writeLong(totalReceived);
            stream.writeLong(monthlyReceived);
            stream.writeBoolean(settings.useCompression);
            stream.writeByte(settings.priority);
            stream.writeBoolean(settings.fullScreen);
            stream.writeInt(settings.linkSet);
            stream.writeBoolean(settings.showTitle);
            stream.writeBoolean(settings.showStatus);
            stream.writeInt(settings.fontSize);
            stream.writeBoolean(settings.showContacts);
            stream.writeBoolean(settings.wrapLines);
            stream.writeInt(settings.textCase);
            stream.flush();
        } catch (IOException e1) {
            written = false;
        }

        if (written) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("PicoWebs", true);
                final byte[] data = buffer.toByteArray();
                try {
                    // On a fresh or empty store record 1 does not exist yet, so setRecord throws
                    // and addRecord creates it. The first record added to an RMS store gets id 1,
                    // so later saves hit the setRecord path.
                    store.setRecord(1, data, 0, data.length);
                } catch (InvalidRecordIDException e1) {
                    store.addRecord(data, 0, data.length);
                }
            } catch (RecordStoreException e1) {
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (RecordStoreException e1) {
                }
            }
        }

        // Fonts are rebuilt after every save so that a changed fontSize takes effect at once.
        updateFonts();
    }

    /**
     * contact is only dereferenced when the last command was Edit. For New Contact, selectedObject
     * may be anything, including null. Stored values longer than 128 characters are cut by
     * createTextField.
     */
    private void showContactForm(Displayable previousScreen, Displayable parentScreen) {
        this.contactPreviousScreen = previousScreen;
        this.contactParentScreen = parentScreen;
        final Contact contact = (Contact) this.selectedObject;
        final boolean editing = this.lastCommand == editCommand;

        this.contactForm = new Form(editing ? "Edit Contact" : "New Contact");
        this.contactForm.append(createTextField("Display name: ",
                editing ? contact.displayname : null, 128, TextField.ANY));
        this.contactForm.append(createTextField("Email address: ",
                editing ? contact.email : null, 128, TextField.EMAILADDR));
        this.contactForm.append(createTextField("Phone number: ",
                editing ? contact.phone : null, 128, TextField.PHONENUMBER));
        this.contactForm.addCommand(cancelCommand);
        this.contactForm.addCommand(saveCommand);
        this.contactForm.setCommandListener(this);
        display.setCurrent(this.contactForm);
    }
}
