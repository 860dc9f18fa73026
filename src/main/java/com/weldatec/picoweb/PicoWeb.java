package com.weldatec.picoweb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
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
 * Every screen the class builds registers this object as its listener, so all command routing
 * passes through the two commandAction methods and itemStateChanged, and compare orders the
 * records of the bookmark, saved page and contact stores.
 */
public class PicoWeb extends MIDlet implements LineSource,
        CommandListener, ItemCommandListener, ItemStateListener,
        RecordComparator {
    /**
     * The four traffic counters are public and static, written into the settings record by
     * saveSettings and read back by the constructor at the same position; the constructor zeroes
     * the monthly pair whenever the stored month differs from the current one.
     */
    public static long totalSent = 0L;
    public static long monthlySent = 0L;
    public static long totalReceived = 0L;
    public static long monthlyReceived = 0L;
    /**
     * Assigned near the end of the constructor and used by the static helpers showItem and
     * showProgress, so those helpers only work once the MIDlet has been constructed.
     */
    private static Display display;
    private List attachmentList;
    private List languageList;
    /**
     * Back target of the Shortcuts list, captured when the list is opened from the URL form or the
     * bookmark editor.
     */
    private Displayable shortcutsReturnScreen;
    private List shortcutsList;
    private List cookieDomainList;
    private List cookieList;
    private Form cookieForm;
    /**
     * Which cookie delete the running worker was started for: 1 a single cookie, 2 every cookie of
     * the selected domain, 3 all cookies. dispatchAction picks the result alert from it, and
     * navigate removes the domain entry from the domain list only after a successful mode-2
     * delete.
     */
    private int cookieDeleteMode;
    private List realmList;
    private Form authForm;
    /**
     * 1 while all basic-auth data is being deleted, 2 for the selected realm only; dispatchAction
     * turns it into alert type -125 or -123 on success and -124 or -122 on failure.
     */
    private int authDeleteMode;
    /**
     * The capture or media screen; it is built both by the SMS form's Snap photo command and by
     * page token 14, and the send path asks it for the image format when neither an attachment
     * name nor a snapshot encoding is known.
     */
    private InputForm captureScreen;
    /**
     * Locator of the current capture or media screen; Save on that screen sends it to the worker
     * as the URL to fetch, and the result handler passes it to filePicker.save as the name.
     */
    private String mediaUrl;
    private Form statisticsForm;
    /**
     * Screen that Cancel on the Enter URL form returns to, captured when the form is opened.
     */
    private Displayable urlReturnScreen;
    /**
     * Prefilled into the URL field, and put back when Ok is pressed on an empty field.
     */
    private static final String PROMPT_URL = "http://www.";
    private Form urlForm;
    /**
     * Page stack of HistoryEntry objects with the newest page last. Many handlers call lastElement
     * without a size check, so it must hold a page whenever a page form or one of its lists can
     * send a command; resetPages replaces it with an empty vector.
     */
    private Vector history;
    private List recipientList;
    /**
     * Contacts that start out selected in a newly built recipient list; fillList marks each list
     * entry for which findMatchingItem finds a match in this vector.
     */
    private Vector preselectedContacts;
    /**
     * Labels that were selected when the recipient list was last shown; saveSelection fills it and
     * restoreSelection consumes it when Cancel throws later changes away.
     */
    private Vector selectedNames;
    /**
     * Positions of the main menu entries as returned by append. An entry left out of the menu gets
     * -1, which never equals the selected index of the non-empty menu, so its branch in
     * handleMainCommand cannot run.
     */
    private int bookmarksIndex;
    private int enterUrlIndex;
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
    /**
     * Built by startApp on a fresh start and used as the home screen by many handlers.
     */
    private List mainMenu = null;
    private List contactList = null;
    private List bookmarkList;
    /**
     * Screen that was current when pauseApp ran; a non-null value makes startApp redisplay it
     * instead of rebuilding the menu or asking for the password again.
     */
    private Displayable pausedScreen = null;
    /**
     * Cancel target of the contact form; null means the form was opened from the contact list.
     */
    private Displayable contactPreviousScreen;
    /**
     * Screen that asked for the contact form; when it is the recipient list, Save also appends the
     * new contact there and selects it.
     */
    private Displayable contactParentScreen;
    /**
     * loadContacts and saveContact open the same store by its literal name, so the three spellings
     * have to agree.
     */
    private static final String CONTACT_RECORD_STORE_NAME = "PicoWebc";
    /**
     * Contact objects in store order as sorted by compare; showContacts appends their labels to
     * contactList in the same order, so a contactList index is also an index into this vector.
     */
    private Vector contacts = new Vector();
    private Displayable recipientReturnScreen;
    /**
     * The recipient list the A-Z and 0-9 indexes were opened from; it is taken from the current
     * screen, so those commands must come from a List.
     */
    private List contactChoices;
    /**
     * Sorted Bookmark objects; showBookmarks lists them in order, so a bookmarkList index selects
     * the same element here. loadBookmarks never leaves it null.
     */
    private Vector bookmarks = null;
    private Form bookmarkForm;
    private Displayable bookmarkReturnScreen;
    private Displayable bookmarkListReturnScreen;
    private Form contactForm = null;
    private Form settingsForm = null;
    private Form imageSettingsForm = null;
    private Form advancedSettingsForm = null;
    private Form lockForm = null;
    private Form smsSettingsForm = null;
    private Form savedPagesSettingsForm = null;
    private Form fontSizeForm = null;
    private Form alertForm;
    /**
     * Type code of the alert on screen; navigate switches on it when the alert's Ok is pressed.
     */
    private byte alertType;
    private Displayable alertReturnScreen;
    private Form confirmForm;
    /**
     * Code of the pending confirmation, which handleDialogCommand switches on.
     */
    private byte confirmAction;
    /**
     * Screen current when the confirmation was requested; only the realm delete, code 15, returns
     * there on No.
     */
    private Displayable confirmReturn;
    /**
     * Reset to 0 together with the history by resetPages.
     */
    public static int fetchState = 0;
    private List letterIndexList;
    private List letterMatchList;
    private List digitList;
    private List digitMatchList;
    /**
     * True when the recipient list was built as EXCLUSIVE; the letter and digit sublists copy the
     * mode so a single-choice pick stays single.
     */
    private boolean singleChoice;
    private Form phoneForm;
    /**
     * Screen the SMS and phone forms leave to on Cancel; it is also passed to the send calls.
     */
    private Displayable phoneReturnScreen;
    private static Form progressForm;
    private Form sendSmsForm;
    /**
     * The To row of the SMS form; the recipient Ok handler replaces the form's last item with a
     * new To row, so this row has to stay last.
     */
    private StringItem toItem = null;
    private String attachmentName;
    /**
     * Priority index 0, 1 or 2, shown as High, Normal or Low; showSendSms resets it to 1 for each
     * new message.
     */
    private int priority;
    private Form priorityForm;
    /**
     * Static flags for the message being written: whether files are attached and whether the image
     * row holds a picture. They decide whether the remove commands are handed on to filePicker and
     * InputForm.
     */
    public static boolean hasAttachments;
    public static boolean hasImage;
    /**
     * Image bytes attached to the message being written, or null; a non-null value makes the send
     * go through the richer imageCache call.
     */
    public static byte[] imageData;
    /**
     * SavedPage objects in the same order as savedPageList, so a list index is an index here.
     */
    private Vector savedPages = new Vector();
    private List savedPageList;
    /**
     * While non-null, every read helper reads from this stream instead of the worker. It is set
     * when a saved page is opened and closed and cleared at the end of showPage, which also takes
     * a null value to mean the page came from the network.
     */
    private DataInputStream input = null;
    private Form findForm;
    /**
     * Last search text, offered again when Find is reopened.
     */
    private String searchText = null;
    private List formDataList;
    private List formFieldList;
    private Form formValueForm;
    /**
     * navigate reads this to choose the screen after a form-data delete result alert.
     */
    private int deleteScope = -1;
    private Form linkSetsForm;
    /**
     * The grouping checkbox of the Link sets form; itemStateChanged recognises it by reference.
     */
    private ChoiceGroup groupingChoice;
    /**
     * Commands are static singletons and every handler identifies them with ==, so screens have to
     * add these instances rather than new commands with the same label.
     */
    private static Command formDataCommand = new Command("Form data", Command.SCREEN, 99);
    private static Command linkSetsCommand = new Command("Link sets", Command.SCREEN, 99);
    private static Command priorityCommand = new Command("Priority", Command.SCREEN, 10);
    private static Command importCommand = new Command("Import", Command.SCREEN, 99);
    private static Command sendToCommand = new Command("Send to", Command.SCREEN, 2);
    private static Command findCommand = new Command("Find", Command.SCREEN, 101);
    private static Command findNextCommand = new Command("Find next", Command.SCREEN, 2);
    private static Command findFirstCommand = new Command("Find first", Command.SCREEN, 1);
    private static Command smsUrlCommand = new Command("SMS URL", Command.SCREEN, 99);
    private static Command smsBookmarkCommand = new Command("SMS bookmark", Command.SCREEN, 99);
    private static Command enterUrlCommand = new Command("Enter URL", Command.SCREEN, 99);
    private static Command bookmarksCommand = new Command("Bookmarks", Command.SCREEN, 99);
    private static Command savePageCommand = new Command("Save page", Command.SCREEN, 99);
    private static Command savedPagesCommand = new Command("Saved pages", Command.SCREEN, 99);
    private static Command fontSizeCommand = new Command("Font size", Command.SCREEN, 99);
    /**
     * Stays null until showContacts assigns it; handleContactListCommand compares commands against
     * it.
     */
    private static Command toggleCommand;
    private static Command newContactCommand = new Command("New Contact", Command.SCREEN, 8);
    private static Command phoneCommand = new Command("Phone", Command.SCREEN, 10);
    private static Command selectAllCommand = new Command("Select all", Command.SCREEN, 11);
    private static Command unselectAllCommand = new Command("Unselect all", Command.SCREEN, 12);
    private static Command alphabetCommand = new Command("A-Z", Command.SCREEN, 13);
    private static Command numericCommand = new Command("0-9", Command.SCREEN, 13);
    private static Command sendSmsCommand = new Command("Send SMS", Command.SCREEN, 9);
    private static Command smsImageCommand = new Command("SMS image", Command.SCREEN, 5);
    private static Command removeCommand = new Command("Remove", Command.SCREEN, 2);
    private static Command removeAttachmentCommand = new Command("Remove attachment", Command.SCREEN, 2);
    private static Command removeImageCommand = new Command("Remove image", Command.SCREEN, 2);
    private static Command attachFileCommand = new Command("Attach file", Command.SCREEN, 1);
    private static Command snapPhotoCommand = new Command("Snap photo", Command.SCREEN, 1);
    private static Command sendCommand = new Command("Send", Command.SCREEN, 11);
    private static Command addBookmarkCommand = new Command("Add bookmark", Command.SCREEN, 99);
    private static Command reloadCommand = new Command("Reload", Command.SCREEN, 100);
    private static Command topCommand = new Command("Top", Command.SCREEN, 3);
    private static Command bottomCommand = new Command("Bottom", Command.SCREEN, 4);
    private static Command contactsCommand = new Command("Contacts", Command.SCREEN, 2);
    private static Command cookiesCommand = new Command("Cookies", Command.SCREEN, 1);
    private static Command basicAuthCommand;
    private static Command smsCommand;
    private static Command myInfoCommand;
    private static Command resetCommand;
    /**
     * stopCommand and okCommand are package-visible finals assigned in the static block below.
     */
    static final Command stopCommand;
    private static Command yesCommand;
    private static Command noCommand;
    static final Command okCommand;
    /**
     * A second Ok with its own identity: it is handed to FormElement for option lists, and
     * commandAction tests for it before looking at the screen, so pressing it scrolls back to the
     * item kept in focusItem.
     */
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
    /**
     * Replaced on every setupWorker call; stopWorker flags and joins only the latest instance.
     */
    private PageWorker worker = null;
    /**
     * Holds a Contact; typed as Object and cast where it is used.
     */
    private Object currentContact;
    private Bookmark currentBookmark;
    /**
     * URL of the page being fetched or shown; used as the page title for kinds 5 and 10 and passed
     * to each new worker as the referer.
     */
    private String currentUrl;
    /**
     * Copies of the last setupWorker arguments; showPage stores them in the new HistoryEntry so
     * Reload and later links reuse that page's image settings.
     */
    private boolean imagesOn;
    private byte imageMode;
    private boolean savePageEnabled;
    /**
     * Command that opened the contact form; Edit fills the fields from currentContact, New Contact
     * leaves them empty, and Save uses it to choose between a new Contact and the edited one.
     */
    private Command lastCommand;
    public static Settings settings;
    /**
     * Device properties read in the constructor; all except jarSize and snapshotEncodings become
     * empty strings when missing.
     */
    public static String platform;
    public static String profiles;
    public static String configuration;
    public static String locale;
    public static String encoding;
    public static String jarSize;
    public static String snapshotEncodings;
    /**
     * Pixel width of a space in the plain font, used as the width of spacers between inline items;
     * 4 until updateFonts measures it.
     */
    private static int spaceWidth;
    private static Font plainFont;
    private static Font boldFont;
    private static Font italicFont;
    private static Font boldItalicFont;
    /**
     * Item targeted by an in-page jump, found through findAnchorItem.
     */
    private static Item anchorItem;
    /**
     * Item that opened a form option list; dialogOkCommand scrolls back to it.
     */
    private static Item focusItem;
    /**
     * Set before a zoom fetch; showPage then titles the page Zoom Image, leaves off the commands
     * that would zoom or open full size again, and clears the flag when the page data ends.
     */
    private boolean zoomImage = false;
    /**
     * URL of the image opened in full size, handed to ImageViewer.
     */
    private String imageUrl = null;
    private ImageViewer imageViewer = null;
    /**
     * Optional module objects, null when createInstance threw ClassNotFoundException; each Loaded
     * flag makes the constructor try only once.
     */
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
    /**
     * True when the contact import was started from the Contacts menu confirmation; navigate's
     * import case uses it to choose the next screen.
     */
    private boolean importFromMenu;

    static {
        // Command labels double as menu texts, and the priority numbers order the entries within
        // each menu.
        basicAuthCommand = new Command("Basic auth", Command.SCREEN, 2);
        smsCommand = new Command("SMS", Command.SCREEN, 3);
        myInfoCommand = new Command("My info", Command.SCREEN, 4);
        resetCommand = new Command("Reset", Command.SCREEN, 2);
        stopCommand = new Command("Stop", Command.SCREEN, 1);
        yesCommand = new Command("Yes", Command.SCREEN, 1);
        noCommand = new Command("No", Command.SCREEN, 2);
        // A lower priority number is offered first.
        okCommand = new Command("Ok", Command.OK, 2);
        dialogOkCommand = new Command("Ok", Command.OK, 2);
        cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        saveCommand = new Command("Save", Command.SCREEN, 2);
        selectCommand = new Command("Select", Command.SCREEN, 2);
        deleteCommand = new Command("Delete", Command.SCREEN, 12);
        deleteAllCommand = new Command("Delete all", Command.SCREEN, 12);
        // Short label Exit with long label Quit; the EXIT type lets the device map it to its own
        // exit key.
        exitCommand = new Command("Exit", "Quit", Command.EXIT, 99);
        backCommand = new Command("Back", Command.BACK, 98);
        openCommand = new Command("Open", Command.SCREEN, 12);
        shortcutsCommand = new Command("Shortcuts", Command.SCREEN, 1);
        imagesCommand = new Command("Images", Command.SCREEN, 3);
        editCommand = new Command("Edit", Command.SCREEN, 11);
        newCommand = new Command("New", Command.SCREEN, 10);
        detailsCommand = new Command("Details", Command.SCREEN, 99);
        gotoCommand = new Command("Goto", Command.SCREEN, 8);
        advancedCommand = new Command("Advanced", Command.SCREEN, 10);
        // Device strings stay null until the constructor reads the system properties.
        platform = null;
        profiles = null;
        configuration = null;
        locale = null;
        encoding = null;
        jarSize = null;
        snapshotEncodings = null;
        // Fallback space width until updateFonts measures the real font.
        spaceWidth = 4;
        anchorItem = null;
        focusItem = null;
        cookieStore = null;
        filePicker = null;
        mmsSender = null;
        adRenderer = null;
        imageCache = null;
    }

    /**
     * Restores saved state before the first screen exists: settings, the month rollover,
     * bookmarks, saved pages, contacts and device properties, and then the display, fonts and
     * optional modules. display is assigned only after all store work, and none of that work
     * touches the screen.
     */
    public PicoWeb() {
        // Defaults from Settings stay in force for every field the stored record does not supply.
        settings = new Settings();

        RecordStore store = null;
        try {
            // false makes openRecordStore throw when the store has never been written, which
            // leaves every default in place.
            store = RecordStore.openRecordStore("PicoWebs", false);
            // saveSettings keeps the whole settings record as record 1.
            final byte[] record = store.getRecord(1);
            final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
            // The reads follow saveSettings field for field; a record shorter than expected stops
            // them with an exception, leaving earlier fields read and later ones at their
            // defaults.
            settings.lastUrl = stream.readUTF();
            // A byte that saveSettings always writes as 0; reading and dropping it keeps the
            // following fields aligned.
            stream.readByte();
            settings.portIndex = stream.readByte();
            settings.savedPagesLimit = stream.readInt();
            settings.resetTime = stream.readLong();
            settings.totalData = stream.readLong();
            settings.currentMonth = stream.readInt();
            settings.monthData = stream.readLong();
            settings.smsEncoding = stream.readUTF();
            settings.maxMessageSize = stream.readInt();
            settings.maxTextLength = stream.readInt();
            settings.imagesOn = stream.readBoolean();
            settings.cookiesEnabled = stream.readBoolean();
            settings.identifyAsFirefox = stream.readBoolean();
            settings.linkGroupSize = stream.readInt();
            settings.password = stream.readUTF();
            settings.confirmDeletes = stream.readBoolean();
            totalSent = stream.readLong();
            monthlySent = stream.readLong();
            totalReceived = stream.readLong();
            monthlyReceived = stream.readLong();
            settings.savePageEnabled = stream.readBoolean();
            settings.imageMode = stream.readByte();
            settings.touchscreen = stream.readBoolean();
            settings.flags = stream.readInt();
            settings.topBottomControls = stream.readBoolean();
            settings.saveFormData = stream.readBoolean();
            settings.fontSize = stream.readInt();
            settings.groupLinks = stream.readBoolean();
            settings.captureAsImage = stream.readBoolean();
            settings.deviceFlags = stream.readInt();
        } catch (Exception e1) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e1) {
            }

            // Runs in finally, so image support is probed whether or not a record was read.
            detectImageSupport();
        }

        // A new month restarts the monthly counters
        final Date date = new Date();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.MONTH counts from 0, the same scale that is kept in currentMonth.
        final int month = calendar.get(Calendar.MONTH);
        if (month != settings.currentMonth) {
            settings.currentMonth = month;
            settings.monthData = 0L;
            monthlySent = 0L;
            monthlyReceived = 0L;
            // Writes the cleared counters and the new month back at once.
            saveSettings();
        }

        // true lets a missing bookmark store be filled with the default bookmarks on first run.
        this.loadBookmarks(true);
        this.loadSavedPages();
        this.loadContacts();

        try {
            // No fallback follows for jarSize, so it stays null when the attribute is missing.
            jarSize = this.getAppProperty("MIDlet-Jar-Size");
        } catch (Exception e1) {
        }

        try {
            // Each property has its own try, so one failing read leaves only that value null
            // before the defaults below.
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

        // A blank encoding list becomes null, which the send path takes as the cue to ask the
        // capture screen for the image format.
        if (snapshotEncodings != null) {
            snapshotEncodings = snapshotEncodings.trim();
            if (snapshotEncodings == null || snapshotEncodings.length() == 0) {
                snapshotEncodings = null;
            }
        }

        // These five strings become empty rather than null.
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

        // Obtained only here, after all storage work is done.
        display = Display.getDisplay(this);
        // Builds the four fonts from the stored font size; showPage and several forms use them.
        updateFonts();

        // Optional modules are left out when their classes are missing
        if (!this.filePickerLoaded) {
            // Each block sets its flag before trying, so the attempt happens once per instance; a
            // ClassNotFoundException leaves that module null and its features hidden.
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
     * Formats a byte count for the statistics screen. Whole megabytes come first and the whole
     * kilobytes of the remainder follow after a dot, so 3 MB plus 500 KB and 10 bytes gives "3.500
     * MB" and 3 MB plus 5 KB gives "3.5 MB". Only values strictly above 1048576 or 1024 switch
     * units: exactly 1024 prints "1024 bytes" and exactly 1048576 prints "1024 KB".
     */
    private static String formatSize(long size) {
        String text = null;
        long megabytes = 0;
        long kilobytes = 0;
        if (size > 1048576) {
            megabytes = size / 1048576;
            text = "" + megabytes;
            size -= megabytes * 1048576;
        }

        if (size > 1024) {
            kilobytes = size / 1024;
            if (text != null) {
                text = text + "." + kilobytes;
            } else {
                text = "" + kilobytes;
            }

            // Once a KB or MB figure exists the leftover bytes are not part of the text.
            size -= kilobytes << 10;
        }

        if (text == null) {
            text = size + " bytes";
        } else if (megabytes > 0) {
            text = text + " MB";
        } else if (kilobytes > 0) {
            text = text + " KB";
        }

        return text;
    }

    /**
     * Shows the form (MicroEmulator's setCurrentItem does nothing) and tries to scroll it to the item.
     * If setCurrentItem throws, the form stays at its default position.
     */
    private static void showItem(Item item, Form form) {
        display.setCurrent(form);
        try {
            display.setCurrentItem(item);
        } catch (Exception ex) {
            display.setCurrent(form);
        }
    }

    /**
     * Builds a full-width text field on a line of its own. The text is cut to maxSize first
     * because the TextField constructor throws IllegalArgumentException for longer text.
     */
    private static TextField createTextField(final String label, String text, final int maxSize,
            final int constraints) {
        if (text != null && text.length() > maxSize) {
            text = text.substring(0, maxSize);
        }

        final TextField field = new TextField(label, text, maxSize, constraints);
        field.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER
                | Item.LAYOUT_NEWLINE_BEFORE);
        return field;
    }

    /**
     * Lower-cases in place each content type the media system supports over http and turns the GIF
     * or JPEG flag on when a matching type is listed; nothing here turns a flag off.
     */
    private static void detectImageSupport() {
        settings.contentTypes = Manager.getSupportedContentTypes("http");
        if (settings.contentTypes != null) {
            for (int index = 0; index < settings.contentTypes.length; index++) {
                if (settings.contentTypes[index] != null) {
                    settings.contentTypes[index] = settings.contentTypes[index].toLowerCase();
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
     * missing store or a bad record stops imagesOn silently, and the pages read so far are kept.
     */
    private void loadSavedPages() {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            store = RecordStore.openRecordStore("PicoWebp", false);
            // No filter, this object's compare as the order, and false so the enumeration is not
            // kept in step with later store changes.
            enumeration = store.enumerateRecords(null, this, false);
            while (enumeration.hasNextElement()) {
                final int recordId = enumeration.nextRecordId();
                final byte[] record = store.getRecord(recordId);
                // SavedPage parses the raw record and keeps its id for a later delete.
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
     * Rebuilds bookmarks from the PicoWebb store, each record holding a title, a URL and a
     * trailing boolean, sorted by compare on the title or, for a blank title, the URL. A missing
     * store is filled with the defaults and read again when addDefaults is true; any other failure
     * keeps whatever was read before it.
     */
    private void loadBookmarks(boolean addDefaults) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        // Cleared first so the finally block can tell that nothing was read and put an empty
        // vector in place.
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
                // saveBookmark always writes true here; the value is read only to consume the
                // record's last field.
                stream.readBoolean();
                this.bookmarks.addElement(bookmark);
            }
        } catch (RecordStoreNotFoundException e1) {
            // No store yet: write the default bookmarks and read them back
            if (addDefaults) {
                saveBookmark(new Bookmark(-1, "BBC World", "http://www.bbc.co.uk"));
                saveBookmark(new Bookmark(-1, "Google", "http://www.google.com/pda"));
                saveBookmark(new Bookmark(-1, "Facebook", "http://m.facebook.com"));
                saveBookmark(new Bookmark(-1, "Twitter", "http://mobile.twitter.com"));
                saveBookmark(new Bookmark(-1, "Amazon", "http://www.amazon.com/access"));
                saveBookmark(new Bookmark(-1, "eBay", "http://m.ebay.com"));
                saveBookmark(new Bookmark(-1, "GetJar", "http://m.getjar.com"));
                saveBookmark(new Bookmark(-1, "MobileRated", "http://www.mobilerated.com/wap/"));
                // The reload passes false, so if the store still cannot be opened the recursion
                // ends after one level.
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

            // Callers index into bookmarks without a null check, so an empty vector stands in
            // after every failure.
            if (this.bookmarks == null) {
                this.bookmarks = new Vector();
            }
        }
    }

    /**
     * Writes a bookmark as title, URL and the constant true. A negative recordId adds a new record
     * and stores the returned id on the object; any other id overwrites that record. A null title
     * is written as an empty string, while a null URL makes writeUTF throw and the catch drops the
     * write without notice.
     */
    private static void saveBookmark(Bookmark bookmark) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("PicoWebb", true);
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            final DataOutputStream stream = new DataOutputStream(buffer);
            String name = bookmark.title;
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
     * Maps fontSize 0, 1 and 2 to small, medium and large system fonts and derives bold, italic
     * and bold-italic from the same face. Any other value leaves size at 0, which is the value of
     * Font.SIZE_MEDIUM, so an out-of-range setting gives medium text.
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
        // The width of one space becomes the spacer width between inline page items.
        spaceWidth = plainFont.charWidth(' ');
        boldFont = Font.getFont(plainFont.getFace(), Font.STYLE_BOLD, size);
        italicFont = Font.getFont(plainFont.getFace(), Font.STYLE_ITALIC, size);
        boldItalicFont = Font.getFont(plainFont.getFace(), Font.STYLE_BOLD | Font.STYLE_ITALIC, size);
    }

    /**
     * Serialises every setting and the four traffic counters into one record and stores it as
     * record 1 of PicoWebs, in the order the constructor reads. Nothing is stored when
     * serialisation fails, and store errors are ignored. The fonts are rebuilt afterwards so a
     * changed size applies to the next page.
     */
    public static void saveSettings() {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final DataOutputStream stream = new DataOutputStream(buffer);
        boolean written = true;
        try {
            stream.writeUTF(settings.lastUrl);
            // Placeholder byte that the constructor skips.
            stream.writeByte(0);
            stream.writeByte(settings.portIndex);
            stream.writeInt(settings.savedPagesLimit);
            stream.writeLong(settings.resetTime);
            stream.writeLong(settings.totalData);
            stream.writeInt(settings.currentMonth);
            stream.writeLong(settings.monthData);
            stream.writeUTF(settings.smsEncoding);
            stream.writeInt(settings.maxMessageSize);
            stream.writeInt(settings.maxTextLength);
            stream.writeBoolean(settings.imagesOn);
            stream.writeBoolean(settings.cookiesEnabled);
            stream.writeBoolean(settings.identifyAsFirefox);
            stream.writeInt(settings.linkGroupSize);
            stream.writeUTF(settings.password);
            stream.writeBoolean(settings.confirmDeletes);
            stream.writeLong(totalSent);
            stream.writeLong(monthlySent);
            stream.writeLong(totalReceived);
            stream.writeLong(monthlyReceived);
            stream.writeBoolean(settings.savePageEnabled);
            stream.writeByte(settings.imageMode);
            stream.writeBoolean(settings.touchscreen);
            stream.writeInt(settings.flags);
            stream.writeBoolean(settings.topBottomControls);
            stream.writeBoolean(settings.saveFormData);
            stream.writeInt(settings.fontSize);
            stream.writeBoolean(settings.groupLinks);
            stream.writeBoolean(settings.captureAsImage);
            stream.writeInt(settings.deviceFlags);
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
                    // Overwrites record 1; in a store that was just created it does not exist yet,
                    // so the add below creates it, and the first record of a new store receives id
                    // 1.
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

        updateFonts();
    }

    /**
     * contact is only dereferenced when the last command was Edit. For New Contact, currentContact
     * may be anything, including null. Stored values longer than 128 characters are cut by
     * createTextField.
     */
    private void showContactForm(Displayable previousScreen, Displayable parentScreen) {
        this.contactPreviousScreen = previousScreen;
        this.contactParentScreen = parentScreen;
        final Contact contact = (Contact) this.currentContact;
        final boolean editing = this.lastCommand == editCommand;

        this.contactForm = new Form(editing ? "Edit Contact" : "New Contact");
        // The fields are name, email and phone in that order; handleContactCommand reads them back
        // by these indexes.
        this.contactForm.append(createTextField("Display name: ",
                editing ? contact.name : null, 128, TextField.ANY));
        this.contactForm.append(createTextField("Email address: ",
                editing ? contact.email : null, 128, TextField.EMAILADDR));
        this.contactForm.append(createTextField("Phone number: ",
                editing ? contact.phone : null, 128, TextField.PHONENUMBER));
        this.contactForm.addCommand(cancelCommand);
        this.contactForm.addCommand(saveCommand);
        this.contactForm.setCommandListener(this);
        display.setCurrent(this.contactForm);
    }

	/**
	 * On resume shows the screen saved by pauseApp; on a fresh start probes List font support
	 * once, builds the main menu and shows it, or shows the lock form when a password is set.
	 */
	public void startApp() {
		if (pausedScreen != null) {
			Display.getDisplay(this).setCurrent(pausedScreen);
			return;
		}
		// One-time check whether this device's List accepts per-element fonts
		if ((settings.flags & 1) == 0) {
			settings.flags |= 1;
			try {
				List probe = new List("", Choice.IMPLICIT);
				display.setCurrent(probe);
				probe.setFont(probe.append("", null), boldFont);
				probe.append("", null);
			} catch (IndexOutOfBoundsException e) {
				settings.deviceFlags |= 1;
			}
			PicoWeb.saveSettings();
		}
		mainMenu = new List("PicoWeb 2.1", Choice.IMPLICIT);
		bookmarksIndex = mainMenu.append("Bookmarks", null);
		enterUrlIndex = mainMenu.append("Enter URL", null);
		settingsIndex = mainMenu.append("Settings", null);
		savedPagesIndex = mainMenu.append("Saved Pages", null);
		// Contacts and Tell A Friend are listed only when adRenderer or imageCache exists;
		// otherwise their index is -1 and cannot match a selection.
		if ((adRenderer != null) || (imageCache != null))
			contactsIndex = mainMenu.append("Contacts", null);
		else
			contactsIndex = -1;
		// My Files needs filePicker.
		if (filePicker != null)
			filesIndex = mainMenu.append("My Files", null);
		else
			filesIndex = -1;
		statisticsIndex = mainMenu.append("Statistics", null);
		usersGuideIndex = mainMenu.append("Users Guide", null);
		aboutIndex = mainMenu.append("About", null);
		if ((adRenderer != null) || (imageCache != null))
			tellFriendIndex = mainMenu.append("Tell A Friend", null);
		else
			tellFriendIndex = -1;
		// fillPlaceholder puts the product name into the first %1 of the text.
		supportIndex = mainMenu.append(PicoWeb.fillPlaceholder("Support %1", "PicoWeb"), null);
		privacyIndex = mainMenu.append("Privacy", null);
		mainMenu.addCommand(selectCommand);
		mainMenu.addCommand(exitCommand);
		mainMenu.setCommandListener(this);
		if ((settings.password == null) || (settings.password.length() == 0)) {
			// show starting menu
			display.setCurrent(mainMenu);
		} else {
			lockForm = new Form("PicoWeb Locked");
			// At most 32 masked characters; Ok compares the entry with settings.password.
			lockForm.append(PicoWeb.createTextField("PicoWeb password: ", null, 32, TextField.PASSWORD));
			lockForm.addCommand(exitCommand);
			lockForm.addCommand(okCommand);
			lockForm.setCommandListener(this);
			display.setCurrent(lockForm);
		}
	}

	public void pauseApp() {
		// Remembered so startApp can put it back on resume.
		pausedScreen = Display.getDisplay(this).getCurrent();
	}

	public void destroyApp(boolean unconditional) {
		// Settings and counters are written whatever the reason for exit.
		PicoWeb.saveSettings();
	}

	/**
	 * Records the image and save choices for showPage, then creates a fresh PageWorker for the
	 * operation code in mode. Callers add arguments and then call start, in that order; an earlier
	 * worker is dropped from the field without being stopped here.
	 */
	private void setupWorker(byte mode, boolean busy, boolean imagesOn, byte imageMode, boolean savePage) {
		this.imagesOn = imagesOn;
		this.imageMode = imageMode;
		this.savePageEnabled = savePage;
		// A new PageWorker is built on every call. The constructor receives currentUrl as it
		// stands now, as the referer; the URL to fetch is added with addWorkerArgument afterwards.
		worker = new PageWorker(display, this, mode, busy, imagesOn, imageMode, savePage, currentUrl, zoomImage);
	}

	/**
	 * Appends one argument for the worker; callers add them in a fixed order, such as domain
	 * before cookie name.
	 */
	private void addWorkerArgument(String argument) {
		worker.addArgument(argument);
	}

	private void setWorkerBusy(boolean flag) {
		worker.setBusy(flag);
	}

	private void setWorkerMode(int mode) {
		worker.setMode(mode);
	}

	/**
	 * Each read helper uses input when it is set, and otherwise the worker's data. Failures go
	 * through rethrow, and the end of the data is an IOException.
	 */
	private String readString() throws IOException {
		try {
			if (input != null) {
				return input.readUTF();
			}
			return worker.readString();
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Throws the failure as it is, checked or not, from a method that does not declare it.
	 */
	private static RuntimeException rethrow(Throwable thrown) {
		// Calling with RuntimeException as T lets the compiler accept a throw of any Throwable;
		// the cast is erased, so the original exception object reaches the caller unchanged.
		PicoWeb.<RuntimeException>throwUnchecked(thrown);
		// Never reached; it lets callers write throw rethrow(x) so every path visibly ends in a
		// throw.
		return null;
	}

	/**
	 * The unchecked cast compiles to no check at run time, which lets a checked exception pass
	 * through a path that does not declare it.
	 */
	private static <T extends Throwable> void throwUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * No wrapping here, but the effect is the same as in readString: the original exception
	 * reaches the caller.
	 */
	private int readInt() throws IOException {
		if (input != null)
			return input.readInt();
		return worker.readInt();
	}

	/**
	 * readFully throws EOFException when fewer than length bytes remain, which ends showPage's
	 * token loop; a negative length fails when the array is allocated.
	 */
	private byte[] readBytes(int length) throws IOException {
		try {
			if (input != null) {
				byte[] result = new byte[length];
				input.readFully(result, 0, length);
				return result;
			}
			return worker.readBytes(length);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	private boolean readBoolean() throws IOException {
		try {
			if (input != null) {
				return input.readBoolean();
			}
			return worker.readBoolean();
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	private byte readByte() throws IOException {
		if (input != null) {
			return input.readByte();
		}
		return worker.readByte();
	}

	private void startWorker() {
		worker.start();
	}

	/**
	 * Raises the worker's stop flag and then blocks the calling thread until the worker thread
	 * ends; an interrupt ends the wait early, and a worker that was never started returns from
	 * join at once.
	 */
	private void stopWorker() {
		if (worker != null) {
			worker.setStopped(true);
			try {
				worker.join();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Deletes the selected contact from the store and then from contacts, using the contactList
	 * position for both, which holds because showContacts lists contacts in vector order. The
	 * vector entry is removed in finally, so the vector and list stay aligned even when the store
	 * call fails.
	 */
	private void deleteSelectedContact() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(CONTACT_RECORD_STORE_NAME, false);
			rs.deleteRecord(((Contact) contacts.elementAt(contactList.getSelectedIndex())).recordId);
		} catch (RecordStoreException e) {
		} finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (RecordStoreException e2) {
			}
			contacts.removeElementAt(contactList.getSelectedIndex());
		}
		// Rebuilds the list from the shortened vector; an empty vector sends the user back to the
		// main menu.
		showContacts();
		if (contacts.size() > 0)
			display.setCurrent(contactList);
		else
			display.setCurrent(mainMenu);
	}

	/**
	 * Operation 16 is the cookie delete request; mode 3 takes no argument and covers every cookie.
	 */
	private void deleteAllCookies() {
		setupWorker((byte) 16, true, false, (byte) 0, false);
		setWorkerMode(3);
		// cookieDeleteMode records which cookie delete the worker was started for.
		cookieDeleteMode = 3;
		worker.start();
	}

	/**
	 * Mode 2 with the selected domain removes all of that domain's cookies; on success navigate
	 * also removes the domain entry.
	 */
	private void deleteDomainCookies() {
		setupWorker((byte) 16, true, false, (byte) 0, false);
		setWorkerMode(2);
		cookieDeleteMode = 2;
		addWorkerArgument(cookieDomainList.getString(cookieDomainList.getSelectedIndex()));
		worker.start();
	}

	/**
	 * Mode 1 sends the selected domain and then the selected cookie name.
	 */
	private void deleteCookie() {
		setupWorker((byte) 16, true, false, (byte) 0, false);
		setWorkerMode(1);
		cookieDeleteMode = 1;
		addWorkerArgument(cookieDomainList.getString(cookieDomainList.getSelectedIndex()));
		addWorkerArgument(cookieList.getString(cookieList.getSelectedIndex()));
		worker.start();
	}

	/**
	 * Operation 28 deletes saved form data; each variant sets deleteScope before start because
	 * dispatchAction and navigate read it when the result arrives.
	 */
	private void deleteAllFormData() {
		setupWorker((byte) 28, true, false, (byte) 0, false);
		// deleteScope holds what is deleted and is passed as the worker mode: 2 here, 4 all
		// fields of a form, 1 a form, 3 a field, 5 a field's value, and -1 before any starts.
		deleteScope = 2;
		setWorkerMode(deleteScope);
		worker.start();
	}

	/**
	 * Deletes every saved field of the selected form URL.
	 */
	private void deleteAllFormFields() {
		setupWorker((byte) 28, true, false, (byte) 0, false);
		deleteScope = 4;
		setWorkerMode(deleteScope);
		addWorkerArgument(formDataList.getString(formDataList.getSelectedIndex()));
		worker.start();
	}

	/**
	 * Deletes the selected saved form URL entry.
	 */
	private void deleteFormData() {
		setupWorker((byte) 28, true, false, (byte) 0, false);
		deleteScope = 1;
		setWorkerMode(deleteScope);
		addWorkerArgument(formDataList.getString(formDataList.getSelectedIndex()));
		worker.start();
	}

	/**
	 * Sends the form URL and then the field name to delete that field.
	 */
	private void deleteFormField() {
		setupWorker((byte) 28, true, false, (byte) 0, false);
		deleteScope = 3;
		setWorkerMode(deleteScope);
		addWorkerArgument(formDataList.getString(formDataList.getSelectedIndex()));
		addWorkerArgument(formFieldList.getString(formFieldList.getSelectedIndex()));
		worker.start();
	}

	/**
	 * Sends the same two arguments as deleteFormField under mode 5; navigate removes the field
	 * entry for both on success, but on failure returns to formValueForm rather than
	 * formFieldList.
	 */
	private void deleteFormValue() {
		setupWorker((byte) 28, true, false, (byte) 0, false);
		deleteScope = 5;
		setWorkerMode(deleteScope);
		addWorkerArgument(formDataList.getString(formDataList.getSelectedIndex()));
		addWorkerArgument(formFieldList.getString(formFieldList.getSelectedIndex()));
		worker.start();
	}

	/**
	 * Resets the image row to None and drops both the image bytes and the name they came with.
	 */
	private void clearImageAttachment() {
		// The image line follows the attachment summary, which only a phone with files has.
		sendSmsForm.set(filePicker != null ? 3 : 2, new StringItem("Image: ", "None\n"));

		imageData = null;
		// The name belonged to the image; keeping it would decide the format of a later captured
		// image.
		attachmentName = null;

		// Removing a command the form does not hold does nothing.
		sendSmsForm.removeCommand(removeImageCommand);
		// With hasImage false, captureMedia passes removeImageCommand on to the capture screen
		// again.
		hasImage = false;
		display.setCurrent(sendSmsForm);
	}

	/**
	 * Builds a fresh Yes/No form each time; the code selects the action in handleDialogCommand,
	 * and confirmReturn keeps the screen that asked.
	 */
	private void showConfirm(byte myCode, String message) {
		confirmAction = myCode;
		confirmReturn = display.getCurrent();
		confirmForm = new Form("Confirm Action");
		confirmForm.addCommand(yesCommand);
		confirmForm.addCommand(noCommand);
		confirmForm.setCommandListener(this);
		confirmForm.append(message);

		display.setCurrent(confirmForm);
	}

	/**
	 * Drops the whole page stack, so the next page becomes the only entry and Back from it leaves
	 * the browser.
	 */
	private void resetPages() {
		history = new Vector();
		fetchState = 0;
	}

	/**
	 * Starts request 5, a page fetch, for url. Typed URLs and bookmarks pass false; menu pages and
	 * My info pass true.
	 */
	private void startPageLoad(String url, boolean imagesOn, byte imageMode, boolean resetHistory) {
		if (resetHistory) {
			// When resetHistory is true, page history and fetchState are reset before the worker
			// is set up.
			resetPages();
		}
		setupWorker((byte) 5, true, imagesOn, imageMode, settings.savePageEnabled);
		// The new value is what showPage uses as the page title and history URL.
		this.currentUrl = url;
		addWorkerArgument(url);
		worker.start();
	}

	/**
	 * Lists each digit 0 to 9 that begins some phone number in the current recipient list. The
	 * check runs on the labels in that list, parsed back by Contact, so contacts not shown there
	 * do not count.
	 */
	private void showDigitIndex() {
		StringBuffer digits = new StringBuffer("0123456789");
		// The index is opened from the recipient list, which is the current screen; the digit
		// sublists later read and write its selection.
		contactChoices = (List) display.getCurrent();
		digitList = new List("0-9", Choice.IMPLICIT);
		digitList.setCommandListener(this);
		digitList.addCommand(backCommand);
		StringBuffer buf = new StringBuffer();
		for (int i = 0, sz = digits.length(); i < sz; i++) {
			buf.setLength(0);
			buf.append(digits.charAt(i));
			// hasPhoneMatch accepts the digit when any phone, trimmed, begins with it; "0" is
			// listed for a phone "0123".
			if (hasPhoneMatch(buf.toString()))
				digitList.append(buf.toString(), null);
		}
		// selectCommand is added only when there is a digit to pick.
		if (digitList.size() > 0)
			digitList.addCommand(selectCommand);
		display.setCurrent(digitList);
	}

	/**
	 * True when compare, upper-cased and trimmed, starts with s. s itself is not changed, so
	 * callers pass an upper-case prefix: "S" matches " smith", while "s" matches nothing
	 * containing letters. A null compare gives false.
	 */
	private static boolean matchesPrefix(String s, String compare) {
		String upper;
		if (compare != null) {
			upper = compare.toUpperCase().trim();
			if (upper.startsWith(s))
				return true;
		}
		return false;
	}

	/**
	 * A contact matches a letter when its first or last name starts with it.
	 */
	private boolean matchesContact(String prefix, Contact aContact) {
		if (matchesPrefix(prefix, aContact.firstName) || matchesPrefix(prefix, aContact.lastName))
			return true;
		return false;
	}

	/**
	 * Rebuilds a Contact from each label of contactChoices and stops at the first name match.
	 */
	private boolean hasMatchingContact(String prefix) {
		for (int i = 0, sz = contactChoices.size(); i < sz; i++)
			if (matchesContact(prefix, new Contact(contactChoices.getString(i))))
				return true;
		return false;
	}

	private boolean matchesPhone(String prefix, Contact contact) {
		return matchesPrefix(prefix, contact.phone);
	}

	/**
	 * Same scan as hasMatchingContact, but against phone numbers.
	 */
	private boolean hasPhoneMatch(String prefix) {
		for (int i = 0, sz = contactChoices.size(); i < sz; i++)
			if (matchesPhone(prefix, new Contact(contactChoices.getString(i))))
				return true;
		return false;
	}

	/**
	 * Copies each sublist entry's selection to every contactChoices entry with the same label,
	 * then moves the selected entries to the top; entries not present in the sublist keep their
	 * state.
	 */
	private void syncSelection(List sourceList) {
		int count = sourceList.size();
		int sz = contactChoices.size();
		boolean value;
		String name;
		for (int i = 0; i < count; i++) {
			value = sourceList.isSelected(i);
			name = sourceList.getString(i);
			for (int j = 0; j < sz; j++)
				if (contactChoices.getString(j).equals(name))
					contactChoices.setSelectedIndex(j, value);
		}
		moveSelectedToTop(contactChoices);
	}

	/**
	 * Builds a new list on every call, showing the URL where the title is empty. Edit, Delete,
	 * Goto and SMS bookmark are added only when at least one bookmark exists.
	 */
	private void showBookmarks() {
		bookmarkList = new List("Bookmarks", Choice.IMPLICIT);
		Bookmark bookmark;
		int size = bookmarks.size();
		String title;
		for (int i = 0; i < size; i++) {
			bookmark = (Bookmark) bookmarks.elementAt(i);
			title = bookmark.title;
			if ((title == null) || (title.length() == 0))
				title = bookmark.url;

			bookmarkList.append(title, null);
		}
		bookmarkList.addCommand(backCommand);
		bookmarkList.addCommand(newCommand);
		if (size > 0) {
			bookmarkList.addCommand(editCommand);
			bookmarkList.addCommand(deleteCommand);
			bookmarkList.addCommand(gotoCommand);
			bookmarkList.addCommand(smsBookmarkCommand);
		}
		bookmarkList.setCommandListener(this);
		display.setCurrent(bookmarkList);
	}

	/**
	 * Back on the list returns to the screen captured here, a page or the main menu.
	 */
	private void openBookmarks() {
		bookmarkListReturnScreen = display.getCurrent();
		showBookmarks();
	}

	/**
	 * Opens the editor: create true with a bookmark gives New Bookmark prefilled from a page, an
	 * existing bookmark with create false gives Edit, and null gives an empty New Bookmark. The
	 * bookmark becomes currentBookmark, whose recordId later decides between adding and
	 * overwriting.
	 */
	private void showBookmarkEditor(boolean create, Bookmark bookmark) {
		currentBookmark = bookmark;
		bookmarkReturnScreen = display.getCurrent();
		String title;
		if ((bookmark != null) && (!create)) {
			title = "Edit Bookmark";
		} else {
			title = "New Bookmark";
		}
		bookmarkForm = new Form(title);
		String name;
		if ((bookmark != null) && (bookmark.title != null) && (bookmark.title.length() != 0)) {
			name = bookmark.title;
		} else {
			name = null;
		}
		// Field 0 is the title, up to 80 characters.
		bookmarkForm.append(createTextField("Title: ", name, 80, TextField.ANY));
		String url;
		if (bookmark == null) {
			url = null;
		} else {
			url = bookmark.url;
		}
		// Field 1 is the URL, up to 1024 characters; Shortcuts writes into this field index of the
		// bookmark form.
		bookmarkForm.append(createTextField("URL: ", url, 1024, TextField.ANY));
		bookmarkForm.addCommand(shortcutsCommand);
		bookmarkForm.addCommand(cancelCommand);
		bookmarkForm.addCommand(saveCommand);
		bookmarkForm.setCommandListener(this);
		display.setCurrent(bookmarkForm);
	}

	/**
	 * The URL field takes up to 80 characters with the URL input constraint.
	 */
	private void showUrlEntry() {
		urlReturnScreen = display.getCurrent();
		urlForm = new Form("Enter URL");
		urlForm.append(createTextField("URL: ", PROMPT_URL, 80, TextField.URL));
		urlForm.addCommand(okCommand);
		urlForm.addCommand(shortcutsCommand);
		urlForm.addCommand(cancelCommand);
		urlForm.setCommandListener(this);
		display.setCurrent(urlForm);
	}

	/**
	 * The chosen fragment is appended to the end of the field's text, whatever the cursor
	 * position.
	 */
	private void showShortcuts() {
		shortcutsReturnScreen = display.getCurrent();
		shortcutsList = new List("Shortcuts", Choice.IMPLICIT);
		shortcutsList.append(".com", null);
		shortcutsList.append("www.", null);
		shortcutsList.append("http://", null);
		shortcutsList.append("https://", null);
		shortcutsList.append("m.", null);
		shortcutsList.append("wap.", null);
		shortcutsList.append("/wap", null);
		shortcutsList.append(".org", null);
		shortcutsList.append(".net", null);
		shortcutsList.addCommand(backCommand);
		shortcutsList.addCommand(selectCommand);
		shortcutsList.setCommandListener(this);
		display.setCurrent(shortcutsList);
	}

	/**
	 * Commands of the Attached files list. Ok returns to the form that owns the list; Remove
	 * deletes the selected file and rewrites row 2 of the SMS form, the Attachments row, which
	 * exists only when both imageCache and filePicker are present.
	 */
	private void handleAttachCommand(Command command) {
		if (command == okCommand) {
			display.setCurrent(recipientReturnScreen);
		} else if (command == removeCommand) {
			int selectedIndex;
			if ((selectedIndex = attachmentList.getSelectedIndex()) != -1) {
				attachmentList.delete(selectedIndex);
			}
			// The form summary is rebuilt only when the list was opened from sendSmsForm. With no
			// files left it shows "None" and loses its remove command.
			if (recipientReturnScreen == sendSmsForm) {
				StringItem item;
				item = (StringItem) sendSmsForm.get(2);
				StringBuffer text = new StringBuffer();
				int sz = attachmentList.size();
				if (sz == 0) {
					text.append("None\n");
					hasAttachments = false;
					sendSmsForm.removeCommand(removeAttachmentCommand);
				} else {
					for (int i = 0; i < sz; i++) {
						text.append(attachmentList.getString(i) + "\n");
					}
				}
				item.setText(text.toString());
				display.setCurrent(sendSmsForm);
			}
		} else if (command == attachFileCommand) {
			// removeAttachmentCommand is handed over only while no file is attached yet.
			filePicker.show(this, display, attachmentList, false, sendSmsForm, hasAttachments ? null : removeAttachmentCommand, settings.touchscreen, settings.confirmDeletes);
		} else if (command == cancelCommand) {
			display.setCurrent(sendSmsForm);
		}
	}

	/**
	 * Save writes a new Bookmark built from the fields with currentBookmark's id, or -1 for a new
	 * one, and then reloads the whole vector, so order and ids come from the store; the edited
	 * object itself is not changed.
	 */
	private void handleBookmarkCommand(Command command) {
		if (command == shortcutsCommand) {
			showShortcuts();
		} else if (command == cancelCommand) {
			display.setCurrent(bookmarkReturnScreen);
		} else if (command == saveCommand) {
			String title;
			String url;
			if ((title = ((TextField) bookmarkForm.get(0)).getString()) == null) {
				title = "";
			}
			if ((url = ((TextField) bookmarkForm.get(1)).getString()) == null) {
				url = "";
			} else {
				// Only the URL is trimmed; the title is kept as typed.
				url = url.trim();
			}
			int id;
			if (currentBookmark == null) {
				id = -1;
			} else {
				id = currentBookmark.recordId;
			}
			saveBookmark(new Bookmark(id, title, url));
			loadBookmarks(true);
			// From the bookmark list, the list is rebuilt to show the change; from a page, that
			// page is shown again.
			if (bookmarkReturnScreen == bookmarkList) {
				showBookmarks();
			} else {
				display.setCurrent(bookmarkReturnScreen);
			}
		}
	}

	/**
	 * Fills contactList from contacts without showing it. The list object is reused, so
	 * commandAction keeps recognising it, and adding a command a screen already holds has no
	 * effect, so repeated calls do not duplicate the menu.
	 */
	private void showContacts() {
		if (contactList == null) {
			contactList = new List("Contacts", Choice.IMPLICIT);
		} else {
			contactList.deleteAll();
		}
		Contact contact;
		for (int i = 0; i < contacts.size(); i++) {
			contact = (Contact) contacts.elementAt(i);
			contactList.append(contact.getLabel(), null);
		}
		contactList.addCommand(backCommand);
		contactList.addCommand(editCommand);
		// From here on toggleCommand refers to the "New Contact" command.
		toggleCommand = newContactCommand;
		contactList.addCommand(phoneCommand);
		// Send SMS needs adRenderer or imageCache.
		if (adRenderer != null || imageCache != null) {
			contactList.addCommand(sendSmsCommand);
		}
		contactList.addCommand(toggleCommand);
		contactList.addCommand(deleteCommand);
		// Import is offered only when cookieStore was created.
		if (cookieStore != null) {
			contactList.addCommand(importCommand);
		}
		contactList.setCommandListener(this);
	}

	/**
	 * Snapshots the labels of the selected entries into selectedNames, or leaves it null when none
	 * is selected; the loop stops once selectedCount labels are collected.
	 */
	private void saveSelection(List sourceList) {
		selectedNames = null;
		if (sourceList != null) {
			int size = sourceList.size();
			if (size > 0) {
				boolean[] selectionSet = new boolean[size];
				int selectedCount = sourceList.getSelectedFlags(selectionSet);
				if (selectedCount > 0) {
					selectedNames = new Vector();
					String name;
					int selectedIndex = 0;
					for (int i = 0; (i < size) && (selectedIndex < selectedCount); i++) {
						if (selectionSet[i] == true) {
							name = sourceList.getString(i);
							selectedNames.addElement(name);
							selectedIndex++;
						}
					}
				}
			}
		}
	}

	/**
	 * Reapplies selectedNames by label, consuming each saved name once. For saved Ann and Bob and
	 * the list Ann, Cid, Bob, Dee: Ann and Bob are selected, Cid is cleared, the loop stops when
	 * the names run out, and the trailing loop clears Dee.
	 */
	private void restoreSelection(List sourceList) {
		if ((sourceList != null) && (sourceList.size() > 0)) {
			if ((selectedNames != null) && (selectedNames.size() > 0)) {
				int total = sourceList.size();
				int i;
				String name;
				for (i = 0; (i < total) && (selectedNames.size() > 0); i++) {
					name = sourceList.getString(i);
					int j = 0;
					int sz = selectedNames.size();
					while ((j < sz) && (name == null || name.equals((String) selectedNames.elementAt(j)) == false)) {
						j++;
					}
					if (j < sz) {
						sourceList.setSelectedIndex(i, true);
						selectedNames.removeElementAt(j);
					} else {
						sourceList.setSelectedIndex(i, false);
					}
				}
				// Entries after the point where the saved names ran out are cleared.
				while (i < total) {
					sourceList.setSelectedIndex(i++, false);
				}
			} else {
				// Nothing was selected when the list was shown, so every entry is cleared.
				for (int i = 0; i < sourceList.size(); i++) {
					sourceList.setSelectedIndex(i, false);
				}
			}
		}
	}

	/**
	 * The list is built only when list is null; exclusive chooses EXCLUSIVE over MULTIPLE. A newly
	 * built list is returned without being shown, while an existing list is shown again.
	 */
	private List buildRecipientList(List list, Vector selected, String title, boolean exclusive, boolean phoneOnly) {
		boolean created = false;
		if (list == null) {
			created = true;
			singleChoice = exclusive;
			list = new List(title, singleChoice ? Choice.EXCLUSIVE : Choice.MULTIPLE);
			list.addCommand(newContactCommand);

			if (!singleChoice) {
				list.addCommand(selectAllCommand);
				list.addCommand(unselectAllCommand);
			}

			list.addCommand(alphabetCommand);
			list.addCommand(numericCommand);
			list.addCommand(cancelCommand);
			list.addCommand(okCommand);
			list.setCommandListener(this);

			// fillList skips contacts without a usable address and preselects those matching
			// selected.
			fillList(list, contacts, selected, phoneOnly);
		}
		// The snapshot lets Cancel undo selection changes made from this point on.
		saveSelection(list);
		if (title != null) {
			moveSelectedToTop(list);
		}
		if (!created) {
			display.setCurrent(list);
		}
		return list;
	}

	/**
	 * Shows the recipient list; showSendSms and the phone form both build it through
	 * showAttachments beforehand, so here it is normally found and redisplayed.
	 */
	private void showRecipients() {
		if (recipientList == null) {
			recipientList = buildRecipientList(null, preselectedContacts, "To", false, false);
		} else {
			recipientList = buildRecipientList(recipientList, preselectedContacts, "To", false, false);
		}
	}

	/**
	 * Creates the Attached files list and rebuilds the recipient list for the given form,
	 * preselecting contact when one is given. recipientReturnScreen becomes the form, so the
	 * pickers' Ok and Cancel return there.
	 */
	private void showAttachments(Form form, boolean singleChoice, Contact contact) {
		attachmentList = new List("Attached files", Choice.IMPLICIT);
		attachmentList.addCommand(attachFileCommand);
		attachmentList.addCommand(removeCommand);
		attachmentList.addCommand(okCommand);
		attachmentList.setCommandListener(this);
		// Clearing the list forces a rebuild with this call's choice mode. The fifth argument is
		// true for single choice or when imageCache is null.
		recipientList = null;
		if (contact == null) {
			preselectedContacts = null;
		} else {
			preselectedContacts = new Vector();
			preselectedContacts.addElement(contact);
		}
		recipientList = buildRecipientList(recipientList, preselectedContacts, "To", singleChoice, singleChoice || (imageCache == null));
		recipientReturnScreen = form;
	}

	/**
	 * List entries follow savedPages order; Open and both deletes are added only when a saved page
	 * exists.
	 */
	private void showSavedPages() {
		savedPageList = new List("Saved Pages", Choice.IMPLICIT);
		SavedPage savedPage;
		int i;
		for (i = 0; i < savedPages.size(); i++) {
			savedPage = (SavedPage) savedPages.elementAt(i);
			savedPageList.append(savedPage.title, null);
		}
		if (i > 0) {
			savedPageList.addCommand(openCommand);
			savedPageList.addCommand(deleteCommand);
			savedPageList.addCommand(deleteAllCommand);
		}
		savedPageList.addCommand(backCommand);
		savedPageList.setCommandListener(this);
		display.setCurrent(savedPageList);
	}

    /**
     * Builds the Send SMS form. The priority and image rows appear only with imageCache
     * present, and the attachment row also needs filePicker.
     */
    private void showSendSms(Contact contact, String attachmentName, byte[] imageBytes, String text) {
        // 1 is Normal; the priority form opens on the matching choice.
        this.priority = 1;
        this.attachmentName = attachmentName;
        // The image bytes go into the static imageData, which the whole class shares, not into a
        // field of this form.
        imageData = imageBytes;
        this.phoneReturnScreen = display.getCurrent();
        this.sendSmsForm = new Form("Send SMS");
        // The message text is cut to the configured maximum text length.
        TextField field = createTextField("Msg: ", text, settings.maxTextLength, TextField.ANY);
        this.sendSmsForm.append(field);
        // With imageCache and filePicker both present the rows are 0 Msg, 1 Priority, 2
        // Attachments, 3 Image, 4 To; with imageCache alone the Attachments row is missing;
        // without imageCache only Msg and To exist. Later handlers read rows 1 and 2 and replace
        // the last row by these positions.
        if (imageCache != null) {
            StringItem item = new StringItem("Priority: ", null);
            item.setText(this.priority == 0 ? "High" : this.priority == 1 ? "Normal" : "Low");
            this.sendSmsForm.append(item);
        }
        if (imageCache != null && filePicker != null) {
            StringItem item = new StringItem("Attachments: ", null);
            hasAttachments = false;
            item.setText("None\n");
            this.sendSmsForm.addCommand(attachFileCommand);
            this.sendSmsForm.append(item);
        }
        if (imageCache != null) {
            if (mmsSender != null) {
                this.sendSmsForm.addCommand(snapPhotoCommand);
            }
            if (imageData == null) {
                this.sendSmsForm.append(new StringItem("Image: ", "None\n"));
                hasImage = false;
            } else {
                try {
                    // Image.createImage throws on bytes that don't decode. In that case the imageData
                    // is cleared and no Image row is added.
                    Image img = Image.createImage(imageData, 0, imageData.length);
                    this.sendSmsForm.append(new ImageItem("Image: ", img, ImageItem.LAYOUT_DEFAULT, "[image]"));
                    this.sendSmsForm.addCommand(removeImageCommand);
                    hasImage = true;
                } catch (Exception ex) {
                    imageData = null;
                }
            }
        }
        // The To row is appended last; the recipient Ok handler deletes the final item and appends
        // a new To row.
        this.toItem = new StringItem("To: ", null);
        if (contact != null) {
            this.toItem.setText(contact.getLabel() + "\n");
        } else {
            this.toItem.setText("None\n");
        }
        this.sendSmsForm.append(this.toItem);
        // Builds the recipient list in multiple-choice mode, with contact preselected when given.
        showAttachments(this.sendSmsForm, false, contact);
        if (imageCache != null) {
            this.sendSmsForm.addCommand(priorityCommand);
        }
        this.sendSmsForm.addCommand(sendToCommand);
        // recipientReturnScreen tells the contact picker's OK and Back where to go; handleListCommand
        // compares it against sendSmsForm.
        this.recipientReturnScreen = this.sendSmsForm;
        // Without file support there is no attachment list, so the send path sees null and ignores
        // attachments.
        if (imageCache == null || filePicker == null) {
            this.attachmentList = null;
        }
        this.sendSmsForm.addCommand(cancelCommand);
        this.sendSmsForm.addCommand(sendCommand);
        this.sendSmsForm.setCommandListener(this);
        display.setCurrent(this.sendSmsForm);
    }

    /**
     * Handles the main menu. Without the touchscreen interface the device's select key acts like
     * Select; with it, only the explicit Select command opens an entry.
     */
    private void handleMainCommand(Command c) {
        if (c == selectCommand || (c == List.SELECT_COMMAND && !settings.touchscreen)) {
            int idx = this.mainMenu.getSelectedIndex();
            if (idx == this.savedPagesIndex) {
                // Alert -101 returns to the main menu.
                if (this.savedPages.size() == 0) {
                    showAlert((byte) -101, (byte) 1, "You have no saved web pages");
                    return;
                } else {
                    showSavedPages();
                    return;
                }
            }
            if (idx == this.bookmarksIndex) {
                // Opening bookmarks or Enter URL starts a fresh browsing session.
                resetPages();
                if (this.bookmarks == null || this.bookmarks.size() == 0) {
                    // With no bookmarks the editor opens directly.
                    showBookmarkEditor(false, null);
                    return;
                } else {
                    openBookmarks();
                    return;
                }
            }
            if (idx == this.enterUrlIndex) {
                resetPages();
                showUrlEntry();
                return;
            }
            if (idx == this.contactsIndex) {
                showContacts();
                // A non-empty contact list is shown directly. With no cookieStore, an empty
                // list goes straight to a new-contact form; otherwise the user is asked whether to
                // import (confirm action 13).
                if (this.contacts.size() != 0) {
                    display.setCurrent(this.contactList);
                    return;
                } else if (cookieStore == null) {
                    commandAction(newContactCommand, this.contactList);
                    return;
                } else {
                    showConfirm((byte) 13, "Import contacts from phone contact list into PicoWeb?");
                    return;
                }
            }
            if (idx == this.settingsIndex) {
                // Fields 0, 1 and 2 are password, touchscreen and confirm-deletes; the Settings Ok
                // handler reads them back by those indexes.
                this.settingsForm = new Form("Settings");
                // The password is masked while typed. It holds at most 32 characters.
                this.settingsForm.append(createTextField("PicoWeb password: ", settings.password, 32, TextField.PASSWORD));
                // A MULTIPLE group with one entry gives a single check box that can be on or off.
                ChoiceGroup group = new ChoiceGroup(null, Choice.MULTIPLE, new String[]{"Enable touchscreen interface"}, null);
                group.setSelectedIndex(0, settings.touchscreen);
                this.settingsForm.append(group);
                ChoiceGroup chosen = new ChoiceGroup(null, Choice.MULTIPLE, new String[]{"Confirm deletions"}, null);
                chosen.setSelectedIndex(0, settings.confirmDeletes);
                this.settingsForm.append(chosen);
                this.settingsForm.addCommand(cancelCommand);
                this.settingsForm.addCommand(advancedCommand);
                this.settingsForm.addCommand(okCommand);
                this.settingsForm.setCommandListener(this);
                display.setCurrent(this.settingsForm);
                return;
            }
            if (idx == this.filesIndex) {
                filePicker.show(this, display, this.mainMenu, true, null, null, settings.touchscreen, settings.confirmDeletes);
                return;
            }
            if (idx == this.statisticsIndex) {
                // Rebuilt on each visit, so the Reset handler can replay this menu entry to show
                // the new figures.
                this.statisticsForm = new Form("Statistics");
                this.statisticsForm.addCommand(okCommand);
                this.statisticsForm.addCommand(resetCommand);
                // Only the counts that apply are added, and " messages" follows only when at least
                // one was added. With both services present the line reads "Since reset: <size>
                // data, 5 SMS, 2 MMS messages". totalSent is printed as the SMS count and
                // totalReceived as the MMS count.
                String summary = "Since reset: " + formatSize(settings.totalData) + " data";
                if (adRenderer != null || imageCache != null) {
                    summary = summary + ", " + totalSent + " SMS";
                }
                if (imageCache != null) {
                    summary = summary + ", " + totalReceived + " MMS";
                }
                if (adRenderer != null || imageCache != null) {
                    summary = summary + " messages";
                }
                this.statisticsForm.append(summary + "\n");
                String resetStr;
                // resetTime 0 means the counters have never been reset.
                if (settings.resetTime == 0) {
                    resetStr = "Never";
                } else {
                    Date d = new Date(settings.resetTime);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(d);
                    // MONTH counts from zero, hence the +1. Nothing is zero-padded, so the third of
                    // July shows as "3/7/" followed by the year.
                    resetStr = "" + cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR);
                }
                this.statisticsForm.append("Reset date: " + resetStr + "\n");
                this.statisticsForm.append("Data this month: " + formatSize(settings.monthData) + "\n");
                if (adRenderer != null || imageCache != null) {
                    // monthlySent and monthlyReceived are shown as this month's SMS and MMS counts.
                    this.statisticsForm.append("SMS this month: " + monthlySent + "\n");
                }
                if (imageCache != null) {
                    this.statisticsForm.append("MMS this month: " + monthlyReceived + "\n");
                }
                this.statisticsForm.setCommandListener(this);
                display.setCurrent(this.statisticsForm);
                return;
            }
            if (idx == this.usersGuideIndex) {
                // Menu pages load with images on, image mode 0 and a fresh history.
                startPageLoad("http://proxy.acmemobile.example/PicoWeb/2.1/usersguide.html", true, (byte) 0, true);
                return;
            }
            if (idx == this.aboutIndex) {
                startPageLoad("http://proxy.acmemobile.example/PicoWeb/2.1/about.html", true, (byte) 0, true);
                return;
            }
            if (idx == this.tellFriendIndex) {
                showSendSms(null, null, null, "Check out PicoWeb, a free web browser from Acme Mobile. Download by entering http://acmemobile.example/wap into the browser on your phone.");
                return;
            }
            if (idx == this.privacyIndex) {
                startPageLoad("http://proxy.acmemobile.example/PicoWeb/2.1/privacy.html", true, (byte) 0, true);
                return;
            }
            if (idx == this.supportIndex) {
                startPageLoad("http://support/", true, (byte) 0, true);
                return;
            } else {
                return;
            }
        }
        // Settings are saved before the MIDlet ends.
        if (c == exitCommand) {
            saveSettings();
            this.notifyDestroyed();
        }
    }

    /**
     * Shows a progress screen and runs ContactImporter on its own thread; confirm is kept in
     * importFromMenu for navigate's -89 case.
     */
    private void importContacts(boolean confirm) {
        showProgress("Importing contacts...");
        this.importFromMenu = confirm;
        new Thread(new ContactImporter(this)).start();
    }

    /**
     * Removes currentBookmark from memory, deletes its record, then reloads the vector from the
     * store. A failed delete is not reported, and the reload brings the bookmark back. The store
     * stays in place even when empty, so the defaults are not written again.
     */
    private void deleteCurrentBookmark() {
        this.bookmarks.removeElement(this.currentBookmark);
        Bookmark currentBookmark = this.currentBookmark;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("PicoWebb", false);
            rs.deleteRecord(currentBookmark.recordId);
            // Marks the object as unsaved, so a later save would add it as a new record.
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
        loadBookmarks(true);
        if (this.bookmarks == null || this.bookmarks.size() == 0) {
            display.setCurrent(this.mainMenu);
        } else {
            showBookmarks();
        }
    }

    /**
     * The worker is created, its mode set and authDeleteMode recorded before start, so all of
     * them are in place when the fetch begins.
     */
    private void deleteAllAuthInfo() {
        setupWorker((byte) 21, true, false, (byte) 0, false);
        setWorkerMode(1);
        this.authDeleteMode = 1;
        this.worker.start();
    }

    /**
     * This matches deleteAllAuthInfo but uses mode 2, and the selected realm list entry becomes the
     * URL.
     */
    private void deleteAuthInfo() {
        setupWorker((byte) 21, true, false, (byte) 0, false);
        setWorkerMode(2);
        this.authDeleteMode = 2;
        addWorkerArgument(this.realmList.getString(this.realmList.getSelectedIndex()));
        this.worker.start();
    }

    /**
     * Deletes the selected saved page by its record id. The vector entry is removed even when the
     * store call fails, which keeps the list and vector aligned.
     */
    private void deleteSavedPage() {
        int index = this.savedPageList.getSelectedIndex();
        SavedPage page = (SavedPage) this.savedPages.elementAt(index);
        int recordId = page.recordId;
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
        this.savedPages.removeElementAt(index);
        // With nothing left the list would be empty, so the main menu is shown.
        if (this.savedPages.size() == 0) {
            display.setCurrent(this.mainMenu);
        } else {
            showSavedPages();
        }
    }

    /**
     * Deletes the whole store rather than each record; the next saved page recreates it through
     * openRecordStore with true. Failures are ignored and memory is cleared anyway.
     */
    private void clearSavedPages() {
        try {
            RecordStore.deleteRecordStore("PicoWebp");
        } catch (Exception ex) {
        }
        this.savedPages = new Vector<>();
        display.setCurrent(this.mainMenu);
    }

    /**
     * Runs the action chosen by showConfirm's code. Only Yes and No are on the form; for codes 2,
     * 4, 11 and 15 any command other than the one tested is taken as the other answer.
     */
    private void handleDialogCommand(Command c) {
        switch (this.confirmAction) {
            // 2: delete the selected contact.
            case 2:
                if (c == noCommand) {
                    display.setCurrent(this.contactList);
                    return;
                } else {
                    deleteSelectedContact();
                    return;
                }
            // 4: delete currentBookmark.
            case 4:
                if (c == noCommand) {
                    display.setCurrent(this.bookmarkList);
                    return;
                } else {
                    deleteCurrentBookmark();
                    return;
                }
            case 8:
                if (c == yesCommand) {
                    deleteSavedPage();
                    return;
                } else if (c == noCommand) {
                    display.setCurrent(this.savedPageList);
                    return;
                } else {
                    return;
                }
            case 9:
                if (c == yesCommand) {
                    clearSavedPages();
                    return;
                } else if (c == noCommand) {
                    display.setCurrent(this.savedPageList);
                    return;
                } else {
                    return;
                }
            // 10: Yes abandons the message and returns to the screen the SMS form came from; No
            // keeps editing.
            case 10:
                if (c == noCommand) {
                    display.setCurrent(this.sendSmsForm);
                    return;
                } else if (c == yesCommand) {
                    display.setCurrent(this.phoneReturnScreen);
                    return;
                } else {
                    return;
                }
            // 11: replace the current image with a new capture.
            case 11:
                if (c == noCommand) {
                    display.setCurrent(this.sendSmsForm);
                    return;
                } else {
                    captureMedia();
                    return;
                }
            default:
                return;
            // 13: import phone contacts, or with No start a new contact instead.
            case 13:
                if (c == yesCommand) {
                    importContacts(true);
                    return;
                } else if (c == noCommand) {
                    commandAction(newContactCommand, this.contactList);
                    return;
                } else {
                    return;
                }
            case 14:
                if (c == yesCommand) {
                    deleteAllAuthInfo();
                    return;
                } else if (c == noCommand) {
                    display.setCurrent(this.realmList);
                    return;
                } else {
                    return;
                }
            // 15: a single realm; No returns to whichever screen asked, the realm list or the
            // details form.
            case 15:
                if (c == yesCommand) {
                    deleteAuthInfo();
                    return;
                } else {
                    display.setCurrent(this.confirmReturn);
                    return;
                }
            case 16:
                if (c == yesCommand) {
                    deleteAllCookies();
                    return;
                } else if (c == noCommand) {
                    display.setCurrent(this.cookieDomainList);
                    return;
                } else {
                    return;
                }
            case 17:
                if (c == yesCommand) {
                    deleteCookie();
                    return;
                } else if (c == noCommand) {
                    display.setCurrent(this.cookieList);
                    return;
                } else {
                    return;
                }
            case 18:
                if (c == yesCommand) {
                    deleteDomainCookies();
                    return;
                } else if (c == noCommand) {
                    display.setCurrent(this.cookieList);
                    return;
                } else {
                    return;
                }
            case 19:
                if (c == yesCommand) {
                    deleteAllFormData();
                    return;
                } else if (c == noCommand) {
                    display.setCurrent(this.formDataList);
                    return;
                } else {
                    return;
                }
            case 20:
                if (c == yesCommand) {
                    deleteFormData();
                    return;
                } else if (c == noCommand) {
                    display.setCurrent(this.formDataList);
                    return;
                } else {
                    return;
                }
            case 21:
                if (c == yesCommand) {
                    deleteAllFormFields();
                    return;
                } else if (c == noCommand) {
                    display.setCurrent(this.formFieldList);
                    return;
                } else {
                    return;
                }
            case 22:
                if (c == yesCommand) {
                    deleteFormField();
                    return;
                } else if (c == noCommand) {
                    display.setCurrent(this.formFieldList);
                    return;
                } else {
                    return;
                }
            case 23:
                if (c == yesCommand) {
                    deleteFormValue();
                    return;
                } else if (c == noCommand) {
                    display.setCurrent(this.formValueForm);
                    return;
                } else {
                    return;
                }
            case 24:
                if (c == yesCommand) {
                    clearImageAttachment();
                    return;
                } else if (c == noCommand) {
                    display.setCurrent(this.sendSmsForm);
                    return;
                } else {
                    return;
                }
        }
    }

    /**
     * Handles commands of the current page form, the newest history entry.
     */
    private void handleHistoryCommand(Command c) {
        HistoryEntry lastHistory = (HistoryEntry) this.history.lastElement();
        // Back first stops any fetch, then steps back through what was visited: the tracked lists
        // and scroll targets of the current page come before earlier pages.
        if (c == backCommand) {
            stopWorker();
            // Only one page and nothing tracked: leave the browser. The still-selected main menu
            // entry tells where the page was opened from: Settings, which is how My info is
            // reached, Saved Pages, or anything else.
            if (this.history.size() <= 1 && (lastHistory.trackedObjects == null || lastHistory.trackedObjects.size() <= 0)) {
                resetPages();
                if (isMenuSelected(this.settingsIndex)) {
                    display.setCurrent(this.advancedSettingsForm);
                    return;
                } else if (isMenuSelected(this.savedPagesIndex)) {
                    display.setCurrent(this.savedPageList);
                    return;
                } else {
                    display.setCurrent(this.mainMenu);
                    return;
                }
            } else if (lastHistory.trackedObjects == null || lastHistory.trackedObjects.size() == 0) {
                // A page with nothing tracked is dropped and the previous one becomes current; for
                // history A then B with nothing tracked on B, Back removes B and shows A.
                this.history.removeElement(lastHistory);
                lastHistory = (HistoryEntry) this.history.lastElement();
            }
            if (lastHistory.trackedObjects == null || lastHistory.trackedObjects.size() == 0) {
                display.setCurrent(lastHistory.form);
                return;
            }
            // Otherwise the last tracked object is popped: a link set list is shown again, or the
            // page form is scrolled to the tracked item.
            Object item = lastHistory.trackedObjects.lastElement();
            lastHistory.trackedObjects.removeElement(item);
            if (item instanceof List) {
                display.setCurrent((List) item);
                return;
            } else {
                showItem((Item) item, lastHistory.form);
                return;
            }
        } else if (c == stopCommand) {
            stopWorker();
            // Stop leaves the partly loaded page on screen without its ticker.
            lastHistory.form.removeCommand(stopCommand);
            lastHistory.form.setTicker(null);
            return;
        } else if (c == addBookmarkCommand) {
            // The page's current title and URL prefill a new bookmark; recordId -1 makes Save add
            // it.
            showBookmarkEditor(true, new Bookmark(-1, lastHistory.form.getTitle(), lastHistory.url));
            return;
        } else if (c == savePageCommand) {
            // Byte 0 of the snapshot is left as it is; opening a saved page reads it back as the
            // kind given to SavedPageLoader. A null cache makes the copy throw, and the catch
            // reports the failure.
            RecordStore rs = null;
            boolean ok = true;
            try {
                rs = RecordStore.openRecordStore("PicoWebp", true);
                String title = null;
                if (lastHistory.form != null) {
                    title = lastHistory.form.getTitle();
                }
                if (title == null) {
                    title = "<Untitled>";
                }
                if (title.length() > 64) {
                    title = title.substring(0, 64);
                }
                // pad the title to a fixed 64-byte field stored after the record's first byte
                int n = title.length();
                // Pads to 65 characters, so getBytes yields at least 64 bytes for the copy; only
                // the first 64 are used.
                while (n <= 64) {
                    title = title.concat(" ");
                    n++;
                }
                byte[] rec = lastHistory.cache;
                System.arraycopy(title.getBytes(), 0, rec, 1, 64);
                // The new record id stays with the SavedPage so it can be deleted later.
                int recordId = rs.addRecord(rec, 0, rec.length);
                this.savedPages.addElement(new SavedPage(recordId, rec));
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
                this.showAlert((byte) -104, (byte) 3, "Unable to save this web page");
                return;
            } else {
                lastHistory.form.removeCommand(savePageCommand);
                // After a save the page cannot be saved again: both the command and the snapshot
                // are gone.
                lastHistory.cache = null;
                this.showAlert((byte) -105, (byte) 1, "Web page has been successfully saved in 'PicoWeb -> Saved Pages'");
                return;
            }
        } else if (c == okCommand) {
            // Ok exists only on the My info page, which was opened from Advanced Settings.
            display.setCurrent(this.advancedSettingsForm);
            return;
        } else if (c == topCommand) {
            // #top resolves to the first page item and #bottom to the last.
            Item item = findAnchorItem(lastHistory, "#top");
            if (item != null) {
                showItem(item, lastHistory.form);
                return;
            }
            return;
        } else if (c == bottomCommand) {
            Item item = findAnchorItem(lastHistory, "#bottom");
            if (item != null) {
                showItem(item, lastHistory.form);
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
            HistoryEntry current = (HistoryEntry) this.history.lastElement();
            if (current != null && current.url != null) {
                this.history.removeElement(current);
                setupWorker((byte) 5, true, current.imagesOn, current.imageMode, current.savePageEnabled);
                this.currentUrl = current.url;
                addWorkerArgument(current.url);
                this.worker.start();
                return;
            }
            return;
        } else if (c == findCommand) {
            // Rebuilt each time with the last search text and the exact-match flag; the Find
            // handler reads field 0 and choice 1.
            this.findForm = new Form("Find");
            this.findForm.append(createTextField("Search for: ", this.searchText, 128, TextField.ANY));
            ChoiceGroup options = new ChoiceGroup(null, Choice.MULTIPLE, new String[]{"Exact match"}, null);
            options.setSelectedIndex(0, settings.caseSensitive);
            this.findForm.append(options);
            this.findForm.addCommand(cancelCommand);
            this.findForm.addCommand(findFirstCommand);
            this.findForm.addCommand(findNextCommand);
            this.findForm.setCommandListener(this);
            display.setCurrent(this.findForm);
            return;
        } else {
            return;
        }
    }

    /**
     * Number of selected entries, or 0 for a null or empty list or when the query throws.
     */
    private static int countSelected(List list) {
        if (list == null) {
            return 0;
        }
        int size = list.size();
        if (size == 0) {
            return 0;
        }
        boolean[] selected = new boolean[size];
        try {
            return list.getSelectedFlags(selected);
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * With imageCache present, either a phone number or an email address counts. With only
     * adRenderer present, only a phone number does. The contact must not be null.
     */
    private static boolean hasContactAddress(Contact contact) {
        boolean hasAddress = false;
        if (imageCache != null && ((contact.phone != null && contact.phone.length() != 0) || (contact.email != null && contact.email.length() != 0))) {
            hasAddress = true;
        }
        if (adRenderer != null && contact.phone != null && contact.phone.length() != 0) {
            hasAddress = true;
        }
        return hasAddress;
    }

    /**
     * Appends a space, the label and a newline for each selected contact that hasContactAddress
     * accepts, and deselects the others; returns false when any entry had to be dropped.
     */
    private boolean appendSelectedRecipients(String currentNumber, List contactList, StringBuffer sb) {
        boolean ok = true;
        int contactCount = contactList.size();
        boolean[] selectedFlags = new boolean[contactCount];
        contactList.getSelectedFlags(selectedFlags);
        for (int i = 0; i < contactCount; i++) {
            if (selectedFlags[i]) {
                Contact contact = new Contact(contactList.getString(i));
                if (hasContactAddress(contact)) {
                    sb.append(" " + contact.getLabel() + "\n");
                } else {
                    ok = false;
                    contactList.setSelectedIndex(i, false);
                }
            }
        }
        return ok;
    }

    /**
     * Commands of the recipient list.
     */
    private void handleListCommand(Command c, Displayable s) {
        if (c == alphabetCommand) {
            // The index gets one entry per letter from A to Z, listed only when some contact
            // matches it. Select is added only when at least one letter qualifies.
            StringBuffer sb = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
            this.contactChoices = (List) display.getCurrent();
            // The list is IMPLICIT, so selecting a letter fires the select command at once.
            this.letterIndexList = new List("A-Z", Choice.IMPLICIT);
            this.letterIndexList.setCommandListener(this);
            this.letterIndexList.addCommand(backCommand);
            StringBuffer temp = new StringBuffer();
            int len = sb.length();
            for (int i = 0; i < len; i++) {
                temp.setLength(0);
                temp.append(sb.charAt(i));
                if (this.hasMatchingContact(temp.toString())) {
                    this.letterIndexList.append(temp.toString(), null);
                }
            }
            if (this.letterIndexList.size() > 0) {
                this.letterIndexList.addCommand(selectCommand);
            }
            display.setCurrent(this.letterIndexList);
        } else if (c == numericCommand) {
            showDigitIndex();
        } else if (c == cancelCommand) {
            // Cancel restores the selection saved when the list was shown.
            restoreSelection((List) s);
            display.setCurrent(this.recipientReturnScreen);
        } else if (c == okCommand) {
            // Ok from the SMS form rewrites the To row; an empty selection shows None.
            if (this.recipientReturnScreen == this.sendSmsForm) {
                StringBuffer sb = new StringBuffer();
                boolean allAdded = appendSelectedRecipients(null, this.recipientList, sb);
                if (sb.length() == 0) {
                    sb.append("None\n");
                }
                this.toItem = new StringItem("To: ", sb.toString());
                // The To row is always the form's last item, so it is replaced by deleting the
                // final item.
                this.sendSmsForm.delete(this.sendSmsForm.size() - 1);
                this.sendSmsForm.append(this.toItem);
                if (allAdded) {
                    display.setCurrent(this.sendSmsForm);
                    return;
                } else {
                    // Alert -92 returns to the SMS form once read.
                    showAlert((byte) -92, (byte) 2, "Some contacts were not added as recipients as they did not have a phone number (SMS or MMS) or email address (MMS only)");
                    return;
                }
            } else if (this.recipientReturnScreen == this.phoneForm) {
                // From the phone form, the chosen contact's phone fills the phone field; in this
                // exclusive list getSelectedIndex gives the chosen entry.
                boolean ok = false;
                int idx = this.recipientList.getSelectedIndex();
                if (idx != -1) {
                    String label = this.recipientList.getString(idx);
                    if (label != null && label.length() != 0) {
                        Contact recipient = new Contact(label);
                        if (recipient.phone != null && recipient.phone.length() != 0) {
                            ((TextField) this.phoneForm.get(0)).setString(recipient.phone);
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
                display.setCurrent(this.recipientReturnScreen);
                return;
            }
        } else if (c == newContactCommand) {
            // New Contact from the picker: Cancel returns to the picker's owner form and Save adds
            // the contact to this list.
            this.currentContact = null;
            this.lastCommand = newContactCommand;
            showContactForm(this.recipientReturnScreen, s);
        } else if (c == selectAllCommand || c == unselectAllCommand) {
            boolean select = c == selectAllCommand;
            List list = (List) s;
            // Sets every entry; these commands are added only to MULTIPLE lists.
            for (int i = list.size() - 1; i >= 0; i--) {
                list.setSelectedIndex(i, select);
            }
        }
    }
	
    /**
     * Commands of the digit sublist.
     */
    private void handleMatchListCommand(Command command)
    {
        if(command == cancelCommand) {
            display.setCurrent(digitList);
        } else if(command == okCommand) {
            // Selections edited in the group list are copied back before contactChoices is shown
            // again. cancelCommand discards them.
            syncSelection(digitMatchList);
            display.setCurrent(contactChoices);
        }
    }

	private void handleGroupSelect(Command command)
	{
        // Back returns to the recipient list without copying anything.
        if(command == backCommand) {
            display.setCurrent(contactChoices);
            return;
        }
        if(command == selectCommand || (command == List.SELECT_COMMAND && !settings.touchscreen))
        {
            // Builds a sublist of contacts whose phone starts with the chosen digit, preselecting
            // those already chosen in the recipient list.
            String groupName = digitList.getString(digitList.getSelectedIndex());
            // The list type follows singleChoice. On an EXCLUSIVE list, each setSelectedIndex below
            // replaces the previous one, so only the last selected match stays selected.
            digitMatchList = new List(groupName, singleChoice ? List.EXCLUSIVE : List.MULTIPLE);
            int count = contactChoices.size();
            for(int index = 0; index < count; index++)
            {
                Contact recipient = new Contact(contactChoices.getString(index));
                if(matchesPhone(groupName, recipient))
                {
                    int appended = digitMatchList.append(recipient.getLabel(), null);
                    if(contactChoices.isSelected(index)) {
                        digitMatchList.setSelectedIndex(appended, true);
                    }
                }
            }

            digitMatchList.setCommandListener(this);
            digitMatchList.addCommand(cancelCommand);
            digitMatchList.addCommand(okCommand);
            display.setCurrent(digitMatchList);
        }
    }

	private void navigate()
	{
		// This picks the screen shown after an alert or confirmation, keyed by the alert type
		// passed to showAlert or showConfirm. Unknown types go to alertReturnScreen.
		switch(alertType)
		{
        // Cookie delete failure or a domain without cookies: back to the domain list.
        case -128:
        case 124:
            display.setCurrent(cookieDomainList);
        	break;
        	
        // Search text not found: back to the page.
        case -90:
            display.setCurrent(((HistoryEntry)history.lastElement()).form);
        	break;
        	
        // Alerts raised over the current page, such as a failed full-size image, a saved or
        // unsaved page or a refused external request, return to the page.
        case -127:
        case -112:
        case -105:
        case -104:
        case 117:
        case 119:
        case 122:
    		display.setCurrent(((HistoryEntry)history.lastElement()).form);
        	break;

        // Realm delete failures return to the realm list.
        case -124:
        case -122:
            display.setCurrent(realmList);
            break;

        // Realm deleted: its entry is removed, and an empty list gives way to Advanced Settings.
        case -125:
            realmList.delete(realmList.getSelectedIndex());
            if(realmList.size() > 0)
                display.setCurrent(realmList);
            else
                display.setCurrent(advancedSettingsForm);
            break;
        	
        // Missing phone number or address for a contact: back to the contact list.
        case -114:
        case -88:
        	display.setCurrent(contactList);
        	break;
        	
        // End of a contact import. From the menu flow, no contacts opens the new-contact form and
        // otherwise the main menu selection is replayed, which shows the Contacts list; from the
        // list's Import command the list is rebuilt and shown.
        case -89:
        	if(importFromMenu)
        	{
                if(contacts.size() == 0)
                {
                    commandAction(newContactCommand, contactList);
                } else
                {
                    commandAction(selectCommand, mainMenu);
                }
            } else
            {
                showContacts();
                display.setCurrent(contactList);
            }
        	break;
        // Failed call or missing recipients: back to whatever was on screen when the alert was
        // raised.
        case -113:
        case -111:
        	display.setCurrent(alertReturnScreen);
        	break;
        case -87:
        	display.setCurrent(phoneForm);
        	break;
        case -101:
        	display.setCurrent(mainMenu);
        	break;
        case 121:
        	display.setCurrent(bookmarkList);
        	break;
        // No cookie domains, no realms, or all credentials deleted: back to Advanced Settings.
        case 123:
        case -126:
        case -123:
        	display.setCurrent(advancedSettingsForm);
        	break;
        // Delete of one item failed: return to the list or form the delete came from.
        case -94:
        	if(deleteScope == 1)
        	{
        		display.setCurrent(formDataList);
        	}
        	else if(deleteScope == 3)
        	{
        		display.setCurrent(formFieldList);
        	}
        	else if(deleteScope == 5)
        	{
        		display.setCurrent(formValueForm);
        	}
        	break;
        case -96:
        	// deleteScope 1 removes an entry from formDataList. Scopes 3 and 5 remove a field
        	// entry, and removing the last field also removes its owning formDataList entry. Any
        	// other scope leaves the screen unchanged.
        	if(deleteScope == 1)
        	{
        		formDataList.delete(formDataList.getSelectedIndex());
        		if(formDataList.size() == 0)
        		{
        			display.setCurrent(advancedSettingsForm);
        		}
        		else
        		{	
        			display.setCurrent(formDataList);
        		}
        	}
        	else if(deleteScope == 3 || deleteScope == 5)
        	{
        		formFieldList.delete(formFieldList.getSelectedIndex());
        		if(formFieldList.size() == 0)
        		{
        			formDataList.delete(formDataList.getSelectedIndex());
        			if(formDataList.size() == 0)
        			{
        				display.setCurrent(advancedSettingsForm);
        			}
        			else
        			{
        				display.setCurrent(formDataList);
        			}
        		}
        		else
        		{
        			display.setCurrent(formFieldList);
        		}
        	}
        	break;
        // Update failed: back to the value form.
        case -97:
        	display.setCurrent(formValueForm);
        	break;
        // Capture error, empty message or skipped recipients: back to the SMS form.
        case -106:
        case -99:
        case -92:
        	display.setCurrent(sendSmsForm);
        	break;
        // Element could not be loaded, or was updated: back to the field list.
        case -98:
        	display.setCurrent(formFieldList);
        	break;
        // Delete-all succeeded: after deleting everything (scope 2) go to Advanced Settings; after
        // deleting all fields of one form (scope 4) that form's URL entry is also removed.
        case -95:
        	if(deleteScope == 2)
        	{
        		display.setCurrent(advancedSettingsForm);
        	}
        	else if(deleteScope == 4)
        	{
        		formDataList.delete(formDataList.getSelectedIndex());
        		if(formDataList.size() == 0)
        		{
        			display.setCurrent(advancedSettingsForm);
        		}
        		else
        		{	
        			display.setCurrent(formDataList);
        		}
        	}
        	break;
        // Delete-all failed: nothing is removed from the lists.
        case -93:
        	if(deleteScope == 2)
        	{
        		display.setCurrent(advancedSettingsForm);
        	}
        	else if(deleteScope == 4)
        	{
        		display.setCurrent(formDataList);
        	}
        	break;
        // Cookies deleted: a per-domain delete (mode 2) removes the domain entry, and a delete of
        // all cookies returns to Advanced Settings.
        case 127:
        	if(cookieDeleteMode == 2)
        	{
        		cookieDomainList.delete(cookieDomainList.getSelectedIndex());
        		if(cookieDomainList.size() > 0)
        		{
        			display.setCurrent(cookieDomainList);
        		}
        		else
        		{	
        			display.setCurrent(advancedSettingsForm);
        		}
        	}
        	else
        		display.setCurrent(advancedSettingsForm);
        	break;
        case 125:
        case 126:
        	// Type 125 deletes the selected cookie first; 126 only returns. In both cases, an
        	// empty cookie list removes its entry from cookieDomainList.
        	if(alertType == 125)
        	{
        		cookieList.delete(cookieList.getSelectedIndex());
        	}
        	if(cookieList.size() > 0)
        	{
        		display.setCurrent(cookieList);
        	}
        	else
        	{       			
        		cookieDomainList.delete(cookieDomainList.getSelectedIndex());
        		if(cookieDomainList.size() > 0)
        		{
        			display.setCurrent(cookieDomainList);
        		}
        		else
        		{
        			display.setCurrent(advancedSettingsForm);
        		}
        	}
        	break;
        case -91:
            display.setCurrent(alertReturnScreen);
            break;
       
        default:
        	display.setCurrent(alertReturnScreen);
            break;
		}
	}
	
    /**
     * Shows the minimum-size field as row 1, at most 3 digits, while grouping is checked and
     * removes it otherwise; itemStateChanged calls it on each toggle, so one call adds or removes
     * at most one field.
     */
    private void updateLinkOptions()
    {
        boolean enabled = ((ChoiceGroup)linkSetsForm.get(0)).isSelected(0);
        if(enabled)
        {
            TextField textfield = createTextField("Minimum number of links in a set: ", "" + settings.linkGroupSize, 3, TextField.NUMERIC);
            linkSetsForm.append(textfield);
        } else
        {
            if(linkSetsForm.size() > 1)
                linkSetsForm.delete(1);
        }
    }

	/**
	 * Appends every stored contact to contacts in compare order; each record holds name, phone and
	 * email. Nothing empties contacts first, so reloadContacts clears it before calling.
	 */
	private void loadContacts()
	{
		RecordStore store = null;
		RecordEnumeration enumeration = null;
		try
		{
			store = RecordStore.openRecordStore("PicoWebc", false);
			enumeration = store.enumerateRecords(null, this, false);
			while(enumeration.hasNextElement())
			{
				int recordId = enumeration.nextRecordId();
				byte data[] = store.getRecord(recordId);
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
				// recordId comes from the store, not from the record bytes.
				Contact recipient = new Contact();
				recipient.recordId = recordId;
				recipient.name = stream.readUTF();
				recipient.phone = stream.readUTF();
				// Email is read in its own try, so a record that ends after the phone still loads,
				// with email left unset.
				try
				{
					recipient.email = stream.readUTF();
				}
				catch(Exception exception)
				{
				}
				contacts.addElement(recipient);
			}
		}
		catch(Exception exception1)
		{
		}
		finally
		{
			try
			{
				if(enumeration != null)
					enumeration.destroy();
				if(store != null)
					store.closeRecordStore();
			}
			catch(Exception exception2)
			{
			}
		}
	
	}

	/**
	 * Writes name, phone and email with null written as an empty string, so a reloaded contact has
	 * empty strings where the saved one had null. A recordId of -1 adds a record and stores its
	 * new id on the object; any other id overwrites.
	 */
	private static void saveContact(Contact recipient)
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(buffer);
		boolean written = true;
		try
		{
			if(recipient.name == null)
				stream.writeUTF("");
			else
				stream.writeUTF(recipient.name);
			if(recipient.phone == null)
				stream.writeUTF("");
			else
				stream.writeUTF(recipient.phone);
			if(recipient.email == null)
				stream.writeUTF("");
			else
				stream.writeUTF(recipient.email);
		}
		catch(IOException ioexception)
		{
			written = false;
		}
		if(written)
		{
			RecordStore store = null;
			try
			{
				store = RecordStore.openRecordStore("PicoWebc", true);
				byte data[] = buffer.toByteArray();
				if(recipient.recordId != -1)
				{
					store.setRecord(recipient.recordId, data, 0, data.length);
				} else
				{
					recipient.recordId = store.addRecord(data, 0, data.length);
				}
			}
			catch(Exception exception)
			{
			}
			finally
			{
				try
				{
					if(store != null)
						store.closeRecordStore();
				}
				catch(RecordStoreException recordstoreexception)
				{
				}
			}
		}
	}

	/**
	 * Commands of the contact form.
	 */
	private void handleContactCommand(Command command)
	{
		if(command == cancelCommand)
		{
			if(contactPreviousScreen == null)
			{
				if(contactList.size() == 0)
					display.setCurrent(mainMenu);
				else
					display.setCurrent(contactList);
			} else
			{
				display.setCurrent(contactPreviousScreen);
			}
		} else
		if(command == saveCommand)
		{
			Contact recipient;
			if(lastCommand == newContactCommand)
			{
				recipient = new Contact();
			} else
			{
				// Editing changes the Contact already held in contacts, so no insert is needed.
				recipient = (Contact)currentContact;
			}
			recipient.name = ((TextField)contactForm.get(0)).getString();
			recipient.email = ((TextField)contactForm.get(1)).getString();
			recipient.phone = ((TextField)contactForm.get(2)).getString();
			// A contact needs at least one non-empty email or phone. The alert type -91 returns to
			// alertReturnScreen.
			if((recipient.email == null || recipient.email.length() == 0) && (recipient.phone == null || recipient.phone.length() == 0))
			{
				showAlert((byte)-91, (byte)3, "You must specify at least an email address or phone number for each contact");
				return;
			}
			// Stored before the vector is touched, so a new contact already has its record id when
			// it is added.
			saveContact(recipient);
			if(lastCommand == newContactCommand)
				contacts.addElement(recipient);
			// showContacts refreshes the labels for both new and edited contacts.
			showContacts();
			if(contactParentScreen == null)
			{
				display.setCurrent(contactList);
			} else
			{
				// Opened from the recipient picker: the new contact is appended there and
				// selected.
				int index = -1;
				if(recipientList != null)
					index = recipientList.append(recipient.getLabel(), null);
				// index can only be -1 when recipientList is null. contactParentScreen is non-null here,
				// so it cannot equal a null recipientList, and setSelectedIndex always gets a real
				// index.
				if(contactParentScreen == recipientList)
				{
					recipientList.setSelectedIndex(index, true);
					showRecipients();
				}
			}
		}
	}

	/**
	 * Shows the limit field while page saving is enabled; NUMERIC with 2 characters allows 0 to 99
	 * or a negative single digit, which the Settings Ok handler treats as disabled.
	 */
	private void updateCacheOptions()
	{
		boolean enabled = ((ChoiceGroup)savedPagesSettingsForm.get(0)).isSelected(0);
		if(enabled)
		{
			TextField textfield = createTextField("Max number of web pages to keep in memory: ", "" + settings.savedPagesLimit, 2, TextField.NUMERIC);
			savedPagesSettingsForm.append(textfield);
		} else
		{
			if(savedPagesSettingsForm.size() > 1)
				savedPagesSettingsForm.delete(1);
		}
	}

	/**
	 * Choice 0 of the Images group is On, so isSelected(0) means images are on. The quality group
	 * is added only when absent, and imageMode 0 to 2 selects Low, Medium or High.
	 */
	private void updateImageOptions()
	{
		boolean enabled = ((ChoiceGroup)imageSettingsForm.get(0)).isSelected(0);
		if(enabled)
		{
			if(imageSettingsForm.size() == 1)
			{
				ChoiceGroup choicegroup = new ChoiceGroup("Image quality: ", Choice.EXCLUSIVE, new String[] {
						"Low", "Medium", "High"
					}, null);
				choicegroup.setSelectedIndex(settings.imageMode, true);
				imageSettingsForm.append(choicegroup);
			}
		} else
		{
			if(imageSettingsForm.size() > 1)
				imageSettingsForm.delete(1);
		}
		
	}
	
	/**
	 * Hands a tel: URL to the platform; a refusal shows alert -113, which returns to the screen
	 * that was current.
	 */
	private void placeCall(String number)
	{
		try
		{
			platformRequest("tel:" + number);
		}
		catch(Exception exception)
		{
			showAlert((byte)-113, (byte)3, "Unable to place this phone call");
		}
	}

	/**
	 * Moves each selected entry to the top, one per recursive call: leading selected entries are
	 * skipped, then the first selected entry below them moves to index 0 and is reselected. For a,
	 * B*, c, D*: B moves up giving B, a, c, D, then D moves giving D, B, a, c, and the next call
	 * finds nothing below the selected run.
	 */
	private void moveSelectedToTop(List list)
	{
		if(list == null)
			return;
		int size = list.size();
		if(size <= 0)
			return;
		boolean selected[] = new boolean[size];
		int selectedCount = -1;
		try
		{
			selectedCount = list.getSelectedFlags(selected);
		}
		catch(Exception exception)
		{
		}
		if(selectedCount <= 0)
			return;
		int index;
		// skip the selected entries already at the top
		for(index = 0; index < size && selected[index]; index++);
		for(; index < size; index++)
			if(selected[index])
			{
				String s = list.getString(index);
				list.delete(index);
				// insert creates an unselected entry, so the selection is set again.
				list.insert(0, s, null);
				list.setSelectedIndex(0, true);
				moveSelectedToTop(list);
				return;
			}
	
	}

	/**
	 * Commands of the contact list.
	 */
	private void handleContactListCommand(Command command)
	{
		// Without the touchscreen interface, the select key acts as edit.
		if(command == List.SELECT_COMMAND && !settings.touchscreen)
			command = editCommand;
		// lastCommand tells showContactForm whether to fill the fields from currentContact.
		lastCommand = command;
		currentContact = null;
		contactForm = null;
		imageSettingsForm = null;
		if(command == toggleCommand)
		{
			currentContact = null;
			showContactForm(null, null);
		} else
		if(command == editCommand)
		{
			// contactList positions match contacts, so the same index picks the contact.
			currentContact = contacts.elementAt(contactList.getSelectedIndex());
			showContactForm(null, null);
		} else
		if(command == deleteCommand)
		{
			if(settings.confirmDeletes)
			{
				Contact recipient = (Contact)contacts.elementAt(contactList.getSelectedIndex());
				showConfirm((byte)2, fillPlaceholder("Are you sure you want to delete '%1'?", recipient.getLabel()));
			} else
			{
				deleteSelectedContact();
			}
		} else
		if(command == backCommand)
		{
			display.setCurrent(mainMenu);
		} else
		if(command == phoneCommand)
		{
			Contact contact = (Contact)contacts.elementAt(contactList.getSelectedIndex());
			if(contact.phone == null || contact.phone.length() == 0)
			{
				showAlert((byte)-114, (byte)3, fillPlaceholder("Missing phone number for contact: '%1'", contact.getLabel()));
			} else
			{
				// The phone form gets an exclusive, phone-only recipient list, so Contacts picks
				// exactly one number.
				phoneReturnScreen = PicoWeb.display.getCurrent();
				phoneForm = new Form("Phone");
				TextField textfield = createTextField("Phone #: ", contact.phone, 32, TextField.PHONENUMBER);
				phoneForm.append(textfield);
				showAttachments(phoneForm, true, contact);
				phoneForm.addCommand(contactsCommand);
				phoneForm.addCommand(phoneCommand);
				phoneForm.addCommand(cancelCommand);
				phoneForm.setCommandListener(this);
				display.setCurrent(phoneForm);
			}
		}
		else if(command == sendSmsCommand)
		{
			Contact contact = (Contact)contacts.elementAt(contactList.getSelectedIndex());
			// A contact without an address the loaded modules accept gets an alert worded for
			// those modules instead.
			if(hasContactAddress(contact))
			{
				showSendSms(contact, null, null, null);
			} 
			else
			{
				if(imageCache != null)
				{
					showAlert((byte)-88, (byte)3, fillPlaceholder("To send message, a phone number or email address is required for contact: '%1'", contact.getLabel()));
				}
				else
				{
					if(adRenderer != null)
					{
						showAlert((byte)-114, (byte)3, fillPlaceholder("Missing phone number for contact: '%1'", contact.getLabel()));
					}
				}
			}
		} else
		if(command == importCommand)
			importContacts(false);
	}

	/**
	 * Chooses still-image or video capture from settings.captureAsImage and shows the capture
	 * screen before starting it.
	 */
	private void captureMedia()
	{
		if(settings.captureAsImage)
			mediaUrl = "capture://image";
		else
			mediaUrl = "capture://video";

		// The remove-image command is left off while hasImage is set.
		captureScreen = new InputForm(display, mediaUrl, sendSmsForm, false, mmsSender, hasImage ? null : removeImageCommand);
		captureScreen.setCommandListener(this);
		display.setCurrent(captureScreen);
		// startCapture returns an error text, or null on success. On error, alert type -106 leads
		// back to sendSmsForm.
		String error = captureScreen.startCapture();
		if(error != null)
		{
			showAlert((byte)-106, (byte)3, error);
			return;
		}

		// Shown again after a successful start.
		display.setCurrent(captureScreen);
	}
	
	/**
	 * Commands of the SMS form.
	 */
	private void handleMessageCommand(Command command)
	{
		if(command == cancelCommand)
		{
			// Leaving needs no confirmation only when no text was typed.
			String message = ((TextField)sendSmsForm.get(0)).getString();
			if(message == null || message.length() == 0)
			{
				display.setCurrent(phoneReturnScreen);
			} else
			{
				showConfirm((byte)10, "Are you sure you want to cancel out of this SMS message?");
			}
		} else
		if(command == sendToCommand)
		{
				showRecipients();
		} else
		if(command == sendCommand)
		{
	        // Collects one address per selected recipient from the labels in recipientList.
	        Vector recipients = new Vector();
	        boolean selected[] = new boolean[recipientList.size()];
	        if(recipientList.getSelectedFlags(selected) > 0)
	        {
	            for(int index = 0; index < selected.length; index++)
	               if(selected[index])
	               {
	                    String entry = recipientList.getString(index);
	                    Contact recipient = new Contact(entry);
	                    // The phone number wins over the email address. An email-only recipient is
	                    // kept only when imageCache exists; otherwise that recipient is dropped
	                    // silently and may leave no recipient.
	                    if(recipient.phone != null && recipient.phone.length() != 0)
		                    recipients.addElement(recipient.phone);
	                    else if(recipient.email != null && recipient.email.length() != 0)
	                    {
	                        if(imageCache != null)
	                        {
	                           recipients.addElement(recipient.email);
	                        }
	                    }
	               }

	         }
	         // Alert -111 returns to the SMS form, the screen current at that time.
	         if(recipients.size() == 0)
	         	showAlert((byte)-111, (byte)3, "Missing recipient(s). Select 'Send to' and select recipient(s)");
	         else
	         {
	               String message = ((TextField)sendSmsForm.get(0)).getString();
	               if(message == null || message.length() == 0)
	               {
	                    showAlert((byte)-99, (byte)3, "'Msg' field is empty");
	               }
	               else 
	               {
	        
	               		// The progress screen replaces the form before the send starts.
	               		showProgress("Sending message...");
	               		
	               		boolean hasEmail = hasEmailRecipient(recipients);
	               		// The richer send is used only when imageCache exists and there is an
	               		// attachment, an image, an email recipient, or a priority other than index
	               		// 1, which is "Normal" in the priority form. Otherwise the plain text send
	               		// is used.
	               		if((imageCache != null) && ((attachmentList != null && attachmentList.size() > 0) || imageData != null || hasEmail || this.priority != 1))
	               		{

	               			// The format stays null unless an image imageData is present. An empty,
	               			// non-null attachment name also falls back to "jpg".
	               			String imageFormat = null;
	               			// With no attachment name, as for a captured photo, the format comes
	               			// from the first entry of the snapshot encodings, or from the capture
	               			// screen when that property was blank. For "encoding=image/png
	               			// encoding=jpeg" the first token is "encoding=image/png", the part
	               			// after '=' is "image/png", and cutting the prefix gives "png"; a bare
	               			// "image/" gives "jpg".
	               			if(imageData != null)
	               			{
	               				if(this.attachmentName == null)
	               				{
	               					if(snapshotEncodings == null)
	               						imageFormat = this.captureScreen.getImageFormat();
	               					else
	               					{
	               						int separator = snapshotEncodings.indexOf(' ');
	               						if(separator == -1)
	               							imageFormat = snapshotEncodings.trim();
	               						else
	               							imageFormat = snapshotEncodings.substring(0, separator).trim();
	               						separator = imageFormat.indexOf('=');
	               						if(separator != -1)
	               							imageFormat = imageFormat.substring(separator + 1).trim();
	               						if(imageFormat.startsWith("image/") || imageFormat.startsWith("IMAGE/"))
	               							if(imageFormat.length() > 6)
	               								imageFormat = imageFormat.substring(6);
	               							else
	               								imageFormat = "jpg";
	               					}
	               				}
	               			else if(this.attachmentName != null && this.attachmentName.length() != 0)
	               			{
	               				// For a file name the extension gives the format: "Photo.JPG"
	               				// becomes "jpg", and "pic.gif (2)" becomes "gif" after cutting at
	               				// the parenthesis. No dot, or a dot at the end, gives "jpg".
	               				String lowerName = this.attachmentName.toLowerCase();
	               				int dotIndex = lowerName.lastIndexOf('.');
	               				if(dotIndex == -1 || dotIndex + 1 >= lowerName.length())
	               					imageFormat = "jpg";
	               				else
	               				{
	               					imageFormat = lowerName.substring(dotIndex + 1);
	               					int parenIndex = imageFormat.indexOf('(');
	               					if(parenIndex != -1)
	               						imageFormat = imageFormat.substring(0, parenIndex).trim();
	               				}
	               			}
						   else
	               				imageFormat = "jpg";
	                    }
	                    if (imageCache != null)
	                	{
	                		// The richer send receives the file picker, attachment list, image and
	                		// its format, the priority index and the encoding.
	                		imageCache.send(display, filePicker, recipients, hasEmail, message, this.priority, settings.smsEncoding, attachmentList, imageData, imageFormat, this.phoneReturnScreen, this.sendSmsForm);
	                	}
						
	              	} 
	              	else
	              	{
	              		if(imageCache != null)
	                	{
	              			// Plain text send through imageCache; adRenderer is used only when
	              			// imageCache is absent.
	              			imageCache.send(display, recipients, message, settings.smsEncoding, this.phoneReturnScreen, this.sendSmsForm);
	              		}
	              		else
	              		{
	              			if(adRenderer != null)
	                		{
	              				adRenderer.send(display, recipients, message, this.phoneReturnScreen, this.sendSmsForm);
	              			}
	              		}
	              	}
	            }
	         }
		} else
		if(command == attachFileCommand)
		{
			filePicker.show(this, display, attachmentList, false, sendSmsForm, hasAttachments ? null : removeAttachmentCommand, settings.touchscreen, settings.confirmDeletes);
		} else
		if(command == snapPhotoCommand)
		{
			// Replacing an existing image asks first, through confirmation 11.
			if(imageData == null)
			{
				captureMedia();
			} else
			{
				showConfirm((byte)11, "This will replace the current image, proceed?");
			}
		} else
		if(command == removeAttachmentCommand)
		{
			if(attachmentList != null)
			{
				// Remove attachment opens the attachment list, where Remove deletes the selected
				// file.
				display.setCurrent(attachmentList);
			}
		} else
		if(command == removeImageCommand)
		{
			// With confirmDeletes on, removal waits for confirmation type 24.
			if(settings.confirmDeletes)
			{
				showConfirm((byte)24, "Are you sure you want to remove this image?");
			} else
			{
				clearImageAttachment();
			}
		} else
		if(command == priorityCommand)
		{
			priorityForm = new Form("Message Priority");
			ChoiceGroup group = new ChoiceGroup("Message priority: ", Choice.EXCLUSIVE, new String[] {
					"High", "Normal", "Low"
				}, null);
			// priority holds the priority index: 0 is High, 1 is Normal and 2 is Low.
			group.setSelectedIndex(priority, true);
			priorityForm.append(group);
			priorityForm.addCommand(okCommand);
			priorityForm.addCommand(cancelCommand);
			priorityForm.setCommandListener(this);
			display.setCurrent(priorityForm);
		}
	
	}

  /**
   * Routes every screen command. The displayable is compared with each screen field in turn and
   * the first match wins; fields never built are null and match nothing. Anything unmatched is
   * treated as the current page form or a link set list of the current page.
   */
  public void commandAction(Command command, Displayable displayable) {
    if (command == dialogOkCommand) {
      if (this.history != null && this.history.size() > 0) {
        HistoryEntry page = (HistoryEntry) this.history.lastElement();
        // Returns from a form option list to the button that opened it.
        showItem(focusItem, page.form);
      }
    } else if (displayable == this.linkSetsForm) {
      if (command == cancelCommand) {
        // Advanced sub-forms are read only when Settings' Ok is pressed; Cancel drops the form so
        // its changes are ignored, while Ok keeps it for that read.
        this.linkSetsForm = null;
      }

      display.setCurrent(this.advancedSettingsForm);
    } else if (displayable == this.priorityForm) {
      if (command == okCommand) {
        // Row 1 of the SMS form is the priority text.
        this.priority = ((ChoiceGroup) this.priorityForm.get(0)).getSelectedIndex();
        ((StringItem) this.sendSmsForm.get(1)).setText(this.priority == 0 ? "High" : (this.priority == 1 ? "Normal" : "Low"));
      }

      display.setCurrent(this.sendSmsForm);
    } else if (displayable == this.fontSizeForm) {
      if (command == cancelCommand) {
        this.fontSizeForm = null;
      }

      display.setCurrent(this.advancedSettingsForm);
    } else if (displayable == this.findForm) {
      HistoryEntry page = (HistoryEntry) this.history.lastElement();
      if (command == cancelCommand) {
        display.setCurrent(page.form);
      } else {
        // Find first forgets the last match, so the search starts at the first item.
        if (command == findFirstCommand) {
          page.matchedItem = null;
        }

        this.searchText = ((TextField) this.findForm.get(0)).getString();
        settings.caseSensitive = ((ChoiceGroup) this.findForm.get(1)).isSelected(0);

        // the search starts right after the previous match and wraps around the page
        int start = -1;
        // With a previous match the search begins at the next page item; if that item is no longer
        // in the list, start stays -1 and nothing is searched.
        if (page.pageItems != null && page.pageItems.size() > 0) {
          if (page.matchedItem != null) {
            int size = page.pageItems.size();
            for (int index = 0; index < size; ++index) {
              if (((PageItem) page.pageItems.elementAt(index)).item == page.matchedItem) {
                start = (index + 1) % size;
                break;
              }
            }
          } else {
            start = 0;
          }
        }

        Item found = null;
        if (start != -1) {
          int stop;
          // Without a previous match, stop 0 makes the loop visit every item once. With one, for 5
          // items and a match at index 2, start is 3 and stop is 2, so indexes 3, 4, 0 and 1 are
          // tried and the matched item itself is not tried again.
          if (page.matchedItem == null) {
            stop = 0;
          } else {
            stop = (start + page.pageItems.size() - 1) % page.pageItems.size();
          }

          String pattern;
          if (settings.caseSensitive) {
            pattern = this.searchText;
          } else {
            pattern = this.searchText.toLowerCase();
          }

          int index = start;
          int size = page.pageItems.size();
          do {
            PageItem pageItem = (PageItem) page.pageItems.elementAt(index);
            String text;
            // Only StringItem text is searched, lower-cased unless Exact match is set.
            if (pageItem.item != null && pageItem.item instanceof StringItem
                && (text = ((StringItem) pageItem.item).getText()) != null) {
              if (!settings.caseSensitive) {
                text = text.toLowerCase();
              }

              if (text.indexOf(pattern) != -1) {
                found = pageItem.item;
                break;
              }
            }
          } while ((index = (index + 1) % size) != stop);
        }

        page.matchedItem = found;
        if (page.matchedItem != null) {
          showItem(page.matchedItem, page.form);
          return;
        }

        // Alert -90 returns to the page.
        this.showAlert((byte) -90, (byte) 1, "Search string not found");
      }
    } else if (displayable == this.letterMatchList) {
      if (command == cancelCommand) {
        display.setCurrent(this.letterIndexList);
      } else if (command == okCommand) {
        this.syncSelection(this.letterMatchList);
        display.setCurrent(this.contactChoices);
      }
    } else if (displayable == this.letterIndexList) {
      if (command == backCommand) {
        display.setCurrent(this.contactChoices);
      } else if (command == selectCommand || command == List.SELECT_COMMAND && !settings.touchscreen) {
        String group = this.letterIndexList.getString(this.letterIndexList.getSelectedIndex());
        // A single-select lookup uses an exclusive list, otherwise a multiple list. Members already
        // chosen in the contact list start out selected.
        this.letterMatchList = new List(group, this.singleChoice ? List.EXCLUSIVE : List.MULTIPLE);
        int count = this.contactChoices.size();

        for (int index = 0; index < count; ++index) {
          Contact contact = new Contact(this.contactChoices.getString(index));
          if (this.matchesContact(group, contact)) {
            int position = this.letterMatchList.append(contact.getLabel(), null);
            if (this.contactChoices.isSelected(index)) {
              this.letterMatchList.setSelectedIndex(position, true);
            }
          }
        }

        this.letterMatchList.setCommandListener(this);
        this.letterMatchList.addCommand(cancelCommand);
        this.letterMatchList.addCommand(okCommand);
        display.setCurrent(this.letterMatchList);
      }
    } else if (displayable == this.digitList) {
      this.handleGroupSelect(command);
    } else if (displayable == this.digitMatchList) {
      this.handleMatchListCommand(command);
    } else if (displayable == this.recipientList) {
      this.handleListCommand(command, displayable);
    } else if (displayable == this.formValueForm) {
      if (command == backCommand) {
        display.setCurrent(this.formFieldList);
      } else if (command == deleteCommand) {
        if (settings.confirmDeletes) {
          this.showConfirm((byte) 23, fillPlaceholder("Are you sure you want to delete the saved form item: '%1'?",
              this.formFieldList.getString(this.formFieldList.getSelectedIndex())));
        } else {
          this.deleteFormValue();
        }
      } else if (command == editCommand) {
        // Edit reshows the value as editable with 32 characters of room, adds Save and removes
        // Edit.
        this.showElementValue(((TextField) this.formValueForm.get(0)).getString(), TextField.ANY, saveCommand, editCommand);
      } else if (command == saveCommand) {
        // Operation 27 stores a new value; the arguments are form URL, field name and value, in
        // that order.
        this.setupWorker((byte) 27, true, false, (byte) 0, false);
        this.addWorkerArgument(this.formDataList.getString(this.formDataList.getSelectedIndex()));
        this.addWorkerArgument(this.formFieldList.getString(this.formFieldList.getSelectedIndex()));
        String value = ((TextField) this.formValueForm.get(0)).getString();
        if (value == null) {
          value = "";
        }

        this.addWorkerArgument(value);
        this.worker.start();
      }
    } else if (displayable == this.formFieldList) {
      if (command == backCommand) {
        display.setCurrent(this.formDataList);
      } else if (command == deleteAllCommand) {
        if (settings.confirmDeletes) {
          this.showConfirm((byte) 21, "Are you sure you want to delete all these saved form items?");
        } else {
          this.deleteAllFormFields();
        }
      } else {
        int selectedIndex;
        String field;
        String form;
        // Details and Delete act only when both a field and its form are selected.
        if ((selectedIndex = this.formFieldList.getSelectedIndex()) != -1
            && (field = this.formFieldList.getString(selectedIndex)) != null
            && (form = this.formDataList.getString(this.formDataList.getSelectedIndex())) != null) {
          if (command == detailsCommand || command == List.SELECT_COMMAND && !settings.touchscreen) {
            // Operation 26 fetches the field's value; dispatchAction then builds formValueForm.
            this.setupWorker((byte) 26, true, false, (byte) 0, false);
            this.addWorkerArgument(form);
            this.addWorkerArgument(field);
            this.worker.start();
          } else if (command == deleteCommand) {
            if (settings.confirmDeletes) {
              this.showConfirm((byte) 22, fillPlaceholder("Are you sure you want to delete the saved form item: '%1'?",
                  this.formFieldList.getString(this.formFieldList.getSelectedIndex())));
            } else {
              this.deleteFormField();
            }
          }
        }
      }
    } else if (displayable == this.formDataList) {
      if (command == backCommand) {
        display.setCurrent(this.advancedSettingsForm);
      } else if (command == deleteAllCommand) {
        if (settings.confirmDeletes) {
          this.showConfirm((byte) 19, "Are you sure you want to delete all saved form data?");
        } else {
          this.deleteAllFormData();
        }
      } else {
        int selectedIndex;
        String form;
        if ((selectedIndex = this.formDataList.getSelectedIndex()) != -1
            && (form = this.formDataList.getString(selectedIndex)) != null) {
          if (command == openCommand || command == List.SELECT_COMMAND && !settings.touchscreen) {
            // Operation 25 lists the saved fields of this form URL.
            this.setupWorker((byte) 25, true, false, (byte) 0, false);
            this.addWorkerArgument(form);
            this.worker.start();
          } else if (command == deleteCommand) {
            if (settings.confirmDeletes) {
              this.showConfirm((byte) 20, fillPlaceholder("Are you sure you want to delete the saved form item: '%1'?",
                  this.formDataList.getString(this.formDataList.getSelectedIndex())));
            } else {
              this.deleteFormData();
            }
          }
        }
      }
    } else if (displayable == this.savedPagesSettingsForm) {
      if (command == cancelCommand) {
        this.savedPagesSettingsForm = null;
      }

      display.setCurrent(this.advancedSettingsForm);
    } else if (displayable == this.savedPageList) {
      if (command == backCommand) {
        display.setCurrent(this.mainMenu);
      } else if (command == openCommand || command == List.SELECT_COMMAND && !settings.touchscreen) {
        int selectedIndex = this.savedPageList.getSelectedIndex();
        if (selectedIndex == -1) {
          return;
        }

        SavedPage savedPage = (SavedPage) this.savedPages.elementAt(selectedIndex);
        // A saved page opens as a fresh session.
        this.resetPages();
        // load fills data; when it stays null the list remains on screen.
        savedPage.load();
        if (savedPage.data != null) {
          showProgress("Loading content...");
          // Byte 0 holds the page kind written when the page was saved.
          byte type = savedPage.data[0];
          // While input is set the read helpers read the saved bytes from the first byte on;
          // showPage closes and clears it when the page is done.
          this.input = new DataInputStream(new ByteArrayInputStream(savedPage.data));
          // The page is read on a separate thread behind the progress screen.
          new Thread(new SavedPageLoader(this, type)).start();
          return;
        }

        display.setCurrent(this.savedPageList);
      } else if (command == deleteCommand) {
        if (settings.confirmDeletes) {
          this.showConfirm((byte) 8, "Are you sure you want to delete this saved web page?");
          return;
        }

        this.deleteSavedPage();
      } else if (command == deleteAllCommand) {
        if (settings.confirmDeletes) {
          this.showConfirm((byte) 9, "Are you sure you want to delete all saved web pages?");
          return;
        }

        this.clearSavedPages();
      }
    } else if (displayable == this.contactForm) {
      this.handleContactCommand(command);
    } else if (displayable == this.contactList) {
      this.handleContactListCommand(command);
    } else if (displayable == this.phoneForm) {
      if (command == cancelCommand) {
        display.setCurrent(this.phoneReturnScreen);
      } else if (command == contactsCommand) {
        this.showRecipients();
      } else if (command == phoneCommand) {
        // An empty number is rejected with alert -111, which returns to the phone form.
        String number = ((TextField) this.phoneForm.get(0)).getString();
        if (number == null || number.length() == 0) {
          this.showAlert((byte) -111, (byte) 3, "Missing phone number");
          return;
        }

        this.placeCall(number);
      }
    } else if (displayable == this.sendSmsForm) {
      this.handleMessageCommand(command);
    } else if (displayable == this.smsSettingsForm) {
      if (command == cancelCommand) {
        this.smsSettingsForm = null;
      }

      display.setCurrent(this.advancedSettingsForm);
    } else if (displayable == this.imageViewer) {
      if (command == backCommand) {
        display.setCurrent(this.imageViewer.getReturnScreen());
      } else if (command == saveCommand) {
        // Saves the viewed image under its name through filePicker.
        filePicker.save(this, this.imageViewer.getContent(), this.imageViewer.getName(), display, null,
            settings.touchscreen, settings.confirmDeletes);
      } else if (command == smsImageCommand) {
        this.showSendSms(null, this.imageViewer.getName(), this.imageViewer.getContent(), null);
      }
    } else if (displayable == this.imageSettingsForm) {
      if (command == cancelCommand) {
        this.imageSettingsForm = null;
      }

      display.setCurrent(this.advancedSettingsForm);
    } else if (displayable == this.attachmentList) {
      this.handleAttachCommand(command);
    } else if (displayable == this.captureScreen) {
      // Every other command is forwarded to the capture screen itself.
      if (command != saveCommand) {
        this.captureScreen.commandAction(command, displayable);
        return;
      }

      // Save locks the capture screen and asks the worker, operation 23, for the media at
      // mediaUrl; dispatchAction then hands the bytes to filePicker.
      this.captureScreen.setLocked(true);
      this.setupWorker((byte) 23, true, false, (byte) 0, false);
      this.addWorkerArgument(this.mediaUrl);
      this.worker.start();
    } else if (displayable == this.authForm) {
      if (command == backCommand) {
        display.setCurrent(this.realmList);
      } else if (command == deleteCommand) {
        if (settings.confirmDeletes) {
          this.showConfirm((byte) 15, "Are you sure you want to delete this basic authentication info?");
          return;
        }

        this.deleteAuthInfo();
      }
    } else if (displayable == this.realmList) {
      if (command == backCommand) {
        display.setCurrent(this.advancedSettingsForm);
      } else if (command == deleteAllCommand) {
        if (settings.confirmDeletes) {
          this.showConfirm((byte) 14, "Are you sure you want to delete all saved basic authentication info?");
        } else {
          this.deleteAllAuthInfo();
        }
      } else if (command == detailsCommand || command == List.SELECT_COMMAND && !settings.touchscreen) {
        // Operation 20 loads the details of the selected realm.
        this.setupWorker((byte) 20, true, false, (byte) 0, false);
        this.addWorkerArgument(this.realmList.getString(this.realmList.getSelectedIndex()));
        this.worker.start();
      } else if (command == deleteCommand) {
        if (settings.confirmDeletes) {
          this.showConfirm((byte) 15,
              fillPlaceholder("Are you sure you want to delete the basic authentication info for realm: '%1'?",
                  this.realmList.getString(this.realmList.getSelectedIndex())));
          return;
        }

        this.deleteAuthInfo();
      }
    } else if (displayable == this.languageList) {
      if (command == okCommand) {
        int selectedIndex = this.languageList.getSelectedIndex();
        if (selectedIndex != -1) {
          // The worker prepared by the OCR image command waits here; the chosen language becomes
          // its last argument before it starts, and Back leaves it unstarted.
          this.addWorkerArgument(this.languageList.getString(selectedIndex));
          this.worker.start();
        }
      } else if (command == backCommand) {
        HistoryEntry page = (HistoryEntry) this.history.lastElement();
        display.setCurrent(page.form);
      }
    } else if (displayable == this.shortcutsList) {
      if (command == backCommand) {
        display.setCurrent(this.shortcutsReturnScreen);
      } else if (command == selectCommand || command == List.SELECT_COMMAND && !settings.touchscreen) {
        int fieldIndex;
        Form form;
        // The screen Shortcuts was opened from decides where the chosen text goes: field 0 of the
        // URL form, or field 1 of the bookmark editor.
        if (this.shortcutsReturnScreen == this.urlForm) {
          fieldIndex = 0;
          form = this.urlForm;
        } else {
          fieldIndex = 1;
          form = this.bookmarkForm;
        }

        TextField field = (TextField) form.get(fieldIndex);
        int selectedIndex = this.shortcutsList.getSelectedIndex();
        if (selectedIndex >= 0) {
          // The fragment is appended to whatever the field already holds.
          field.setString(field.getString() + this.shortcutsList.getString(selectedIndex));
        }

        display.setCurrent(this.shortcutsReturnScreen);
      }
    } else if (displayable == this.cookieForm) {
      if (command == backCommand) {
        display.setCurrent(this.cookieList);
      } else if (command == deleteCommand) {
        if (settings.confirmDeletes) {
          this.showConfirm((byte) 17, fillPlaceholder("Are you sure you want to delete the cookie: '%1'?",
              this.cookieList.getString(this.cookieList.getSelectedIndex())));
          return;
        }

        this.deleteCookie();
      }
    } else if (displayable == this.cookieList) {
      if (command == deleteCommand) {
        // Delete needs a selected domain and cookie; otherwise it just returns to the domain list.
        int domainIndex = this.cookieDomainList.getSelectedIndex();
        int cookieIndex = this.cookieList.getSelectedIndex();
        if (domainIndex != -1 && cookieIndex != -1) {
          if (!settings.confirmDeletes) {
            this.deleteCookie();
            return;
          }

          this.showConfirm((byte) 17, fillPlaceholder("Are you sure you want to delete the cookie: '%1'?",
              this.cookieList.getString(cookieIndex)));
        } else {
          display.setCurrent(this.cookieDomainList);
        }
      } else if (command == backCommand) {
        display.setCurrent(this.cookieDomainList);
      } else if (command == deleteAllCommand) {
        if (settings.confirmDeletes) {
          this.showConfirm((byte) 18, "Are you sure you want to delete all cookies?");
          return;
        }

        // Delete all on this list removes only the cookies of the selected domain, mode 2.
        this.deleteDomainCookies();
      } else if (command == detailsCommand || command == List.SELECT_COMMAND && !settings.touchscreen) {
        // Operation 15 loads one cookie's details from domain and name.
        this.setupWorker((byte) 15, true, false, (byte) 0, false);
        this.addWorkerArgument(this.cookieDomainList.getString(this.cookieDomainList.getSelectedIndex()));
        this.addWorkerArgument(this.cookieList.getString(this.cookieList.getSelectedIndex()));
        this.worker.start();
      }
    } else if (displayable == this.cookieDomainList) {
      if (command == backCommand) {
        display.setCurrent(this.advancedSettingsForm);
      } else if (command == deleteAllCommand) {
        if (settings.confirmDeletes) {
          this.showConfirm((byte) 16, "Are you sure you want to delete all cookies?");
        } else {
          this.deleteAllCookies();
        }
      } else if (command == openCommand || command == List.SELECT_COMMAND && !settings.touchscreen) {
        // Operation 14 lists the cookie names of the selected domain.
        this.setupWorker((byte) 14, true, false, (byte) 0, false);
        this.addWorkerArgument(this.cookieDomainList.getString(this.cookieDomainList.getSelectedIndex()));
        this.worker.start();
      }
    } else if (displayable == this.urlForm) {
      if (command == shortcutsCommand) {
        this.showShortcuts();
      } else if (command == okCommand) {
        String url = ((TextField) this.urlForm.get(0)).getString();
        // An empty URL only resets the field to the prompt and keeps the form up.
        if (url != null && url.length() != 0) {
          this.startPageLoad(url, settings.imagesOn, settings.imageMode, false);
          return;
        }

        ((TextField) this.urlForm.get(0)).setString(PROMPT_URL);
        display.setCurrent(this.urlForm);
      } else if (command == cancelCommand) {
        display.setCurrent(this.urlReturnScreen);
      }
    } else if (displayable == this.bookmarkForm) {
      this.handleBookmarkCommand(command);
    } else if (displayable == this.bookmarkList) {
      if (command == backCommand) {
        display.setCurrent(this.bookmarkListReturnScreen);
      } else {
        int selectedIndex = this.bookmarkList.getSelectedIndex();
        Bookmark bookmark = null;
        if (selectedIndex != -1) {
          // bookmarkList positions match bookmarks, since both come from the same vector in order.
          bookmark = (Bookmark) this.bookmarks.elementAt(selectedIndex);
        }

        if (command == gotoCommand || command == List.SELECT_COMMAND && !settings.touchscreen) {
          if (bookmark != null && bookmark.url != null && bookmark.url.length() != 0) {
            this.startPageLoad(bookmark.url, settings.imagesOn, settings.imageMode, false);
          } else {
            this.showAlert((byte) 121, (byte) 3, "URL is empty");
          }
        } else if (command == newCommand) {
          this.showBookmarkEditor(false, null);
        } else if (command == deleteCommand) {
          if (bookmark == null) {
            display.setCurrent(this.bookmarkList);
          } else {
            this.currentBookmark = bookmark;
            if (settings.confirmDeletes) {
              String name = bookmark.title;
              if (name == null || name.length() == 0) {
                name = bookmark.url;
              }

              this.showConfirm((byte) 4, fillPlaceholder("Are you sure you want to delete the bookmark: '%1'?", name));
            } else {
              this.deleteCurrentBookmark();
            }
          }
        } else if (command == editCommand) {
          if (bookmark == null) {
            display.setCurrent(this.bookmarkList);
          } else {
            this.showBookmarkEditor(false, bookmark);
          }
        } else if (command == smsBookmarkCommand && bookmark != null) {
          // The SMS text is "title, url", or whichever of the two is non-empty.
          StringBuffer text = new StringBuffer();
          if (bookmark.title != null && bookmark.title.length() != 0) {
            text.append(bookmark.title);
          }

          if (bookmark.url != null && bookmark.url.length() != 0) {
            if (bookmark.title != null && bookmark.title.length() != 0) {
              text.append(", ");
            }

            text.append(bookmark.url);
          }

          this.showSendSms(null, null, null, text.toString());
        }
      }
    } else if (displayable == this.lockForm) {
      if (command == exitCommand) {
        saveSettings();
        this.notifyDestroyed();
      } else if (command == okCommand) {
        // A match unlocks the main menu; a wrong password clears the field and the form stays.
        if (settings.password.equals(((TextField) this.lockForm.get(0)).getString())) {
          display.setCurrent(this.mainMenu);
          return;
        }

        TextField field = (TextField) this.lockForm.get(0);
        field.delete(0, field.size());
        display.setCurrent(this.lockForm);
      }
    } else if (displayable == this.mainMenu) {
      this.handleMainCommand(command);
    } else if (displayable == this.statisticsForm) {
      if (command == okCommand) {
        display.setCurrent(this.mainMenu);
      } else if (command == resetCommand) {
        // Only the overall totals and the reset time are cleared; the monthly figures stay.
        settings.totalData = 0L;
        totalSent = 0L;
        totalReceived = 0L;
        Date date = new Date();
        settings.resetTime = date.getTime();
        saveSettings();
        // Replays Select on the main menu, whose selection is still Statistics, so the form is
        // rebuilt with the new figures.
        this.commandAction(selectCommand, this.mainMenu);
      }
    } else if (displayable == this.settingsForm) {
      if (command == cancelCommand) {
        display.setCurrent(this.mainMenu);
      } else if (command == advancedCommand) {
        // Rebuilt each time Advanced is chosen; its rows are 0 browsing options, 1 port and 2
        // maximum message size, read back later by the Settings Ok handler.
        this.advancedSettingsForm = new Form("Advanced Settings");
        this.advancedSettingsForm.addCommand(cookiesCommand);
        this.advancedSettingsForm.addCommand(basicAuthCommand);
        // SMS settings are offered only when SMS or MMS sending is present.
        if (imageCache != null || adRenderer != null) {
          this.advancedSettingsForm.addCommand(smsCommand);
        }

        this.advancedSettingsForm.addCommand(imagesCommand);
        this.advancedSettingsForm.addCommand(fontSizeCommand);
        this.advancedSettingsForm.addCommand(savedPagesCommand);
        this.advancedSettingsForm.addCommand(myInfoCommand);
        this.advancedSettingsForm.addCommand(formDataCommand);
        this.advancedSettingsForm.addCommand(linkSetsCommand);
        this.advancedSettingsForm.addCommand(cancelCommand);
        this.advancedSettingsForm.addCommand(okCommand);
        ChoiceGroup options = new ChoiceGroup("Browsing options: ", Choice.MULTIPLE,
            new String[]{"Identify as firefox", "Cookies enabled", "Enable 'top','bottom' controls", "Save form data"},
            null);
        options.setSelectedIndex(0, settings.identifyAsFirefox);
        options.setSelectedIndex(1, settings.cookiesEnabled);
        options.setSelectedIndex(2, settings.topBottomControls);
        options.setSelectedIndex(3, settings.saveFormData);
        this.advancedSettingsForm.append(options);
        ChoiceGroup port = new ChoiceGroup("Connection port: ", Choice.EXCLUSIVE, new String[]{"80", "8080"}, null);
        port.setSelectedIndex(settings.portIndex, true);
        this.advancedSettingsForm.append(port);
        String maxSize = null;
        // A size of 0 or less shows as an empty field, and an empty field is stored as 0 again.
        if (settings.maxMessageSize > 0) {
          maxSize = "" + settings.maxMessageSize;
        }

        this.advancedSettingsForm.append(createTextField("Maximum message size: ", maxSize, 8, TextField.NUMERIC));
        this.advancedSettingsForm.setCommandListener(this);
        display.setCurrent(this.advancedSettingsForm);
      } else if (command == okCommand) {
        // Reads the three Settings fields by position, then the advanced rows and every sub-form
        // still held; sub-forms cancelled earlier are null and skipped.
        settings.password = ((TextField) this.settingsForm.get(0)).getString();
        ChoiceGroup touchscreenChoice = (ChoiceGroup) this.settingsForm.get(1);
        settings.touchscreen = touchscreenChoice.isSelected(0);
        ChoiceGroup confirmChoice = (ChoiceGroup) this.settingsForm.get(2);
        settings.confirmDeletes = confirmChoice.isSelected(0);
        // Nothing from Advanced Settings is read if it was never opened or was cancelled.
        if (this.advancedSettingsForm != null) {
          boolean[] flags = new boolean[4];
          ((ChoiceGroup) this.advancedSettingsForm.get(0)).getSelectedFlags(flags);
          settings.identifyAsFirefox = flags[0];
          settings.cookiesEnabled = flags[1];
          settings.topBottomControls = flags[2];
          settings.saveFormData = flags[3];
          settings.portIndex = (byte) ((ChoiceGroup) this.advancedSettingsForm.get(1)).getSelectedIndex();
          try {
            // Integer.parseInt on an empty or invalid field throws NumberFormatException, which
            // stores 0.
            settings.maxMessageSize = Integer.parseInt(((TextField) this.advancedSettingsForm.get(2)).getString());
          } catch (NumberFormatException ex) {
            settings.maxMessageSize = 0;
          }

          if (this.imageSettingsForm != null) {
            // Selected index 0 is On.
            settings.imagesOn = ((ChoiceGroup) this.imageSettingsForm.get(0)).getSelectedIndex() == 0;
            if (this.imageSettingsForm.size() > 1) {
              settings.imageMode = (byte) ((ChoiceGroup) this.imageSettingsForm.get(1)).getSelectedIndex();
            }
          }

          if (this.savedPagesSettingsForm != null) {
            settings.savePageEnabled = ((ChoiceGroup) this.savedPagesSettingsForm.get(0)).isSelected(0);
            if (settings.savePageEnabled) {
              try {
                // A limit that does not parse, or is negative, turns page saving off instead of
                // storing it.
                settings.savedPagesLimit = Integer.parseInt(((TextField) this.savedPagesSettingsForm.get(1)).getString());
              } catch (NumberFormatException ex) {
                settings.savePageEnabled = false;
              }

              if (settings.savedPagesLimit < 0) {
                settings.savePageEnabled = false;
              }
            }
          }

          if (this.smsSettingsForm != null) {
            try {
              // A length that does not parse or is not positive falls back to 140.
              settings.maxTextLength = Integer.parseInt(((TextField) this.smsSettingsForm.get(0)).getString());
            } catch (NumberFormatException ex) {
              settings.maxTextLength = 140;
            }

            if (settings.maxTextLength <= 0) {
              settings.maxTextLength = 140;
            }

            // The encoding and capture fields are added to the SMS form only when MMS sending
            // exists, so they are read back under the same condition.
            if (imageCache != null) {
              settings.smsEncoding = ((TextField) this.smsSettingsForm.get(1)).getString();
              ChoiceGroup captureChoice = (ChoiceGroup) this.smsSettingsForm.get(2);
              settings.captureAsImage = captureChoice.getSelectedIndex() == 1;
            }
          }

          if (this.fontSizeForm != null) {
            settings.fontSize = ((ChoiceGroup) this.fontSizeForm.get(0)).getSelectedIndex();
          }

          if (this.linkSetsForm != null) {
            settings.groupLinks = ((ChoiceGroup) this.linkSetsForm.get(0)).isSelected(0);
            if (settings.groupLinks) {
              try {
                // A group size that does not parse becomes 4, and any size below 2 is raised to 2.
                settings.linkGroupSize = Integer.parseInt(((TextField) this.linkSetsForm.get(1)).getString());
              } catch (NumberFormatException ex) {
                settings.linkGroupSize = 4;
              }

              if (settings.linkGroupSize < 2) {
                settings.linkGroupSize = 2;
              }
            }
          }
        }

        saveSettings();
        display.setCurrent(this.mainMenu);
      }
    } else if (displayable == this.advancedSettingsForm) {
      if (command == imagesCommand) {
        // The image form is kept between visits, so its pending changes survive; the other
        // sub-forms are rebuilt on each visit.
        if (this.imageSettingsForm != null) {
          display.setCurrent(this.imageSettingsForm);
        } else {
          this.imageSettingsForm = new Form("Image Settings");
          this.imageSettingsForm.setItemStateListener(this);
          this.imageSettingsForm.setCommandListener(this);
          this.imageSettingsForm.addCommand(cancelCommand);
          this.imageSettingsForm.addCommand(okCommand);
          ChoiceGroup images = new ChoiceGroup("Images: ", Choice.EXCLUSIVE, new String[]{"On", "Off"}, null);
          images.setSelectedIndex(settings.imagesOn ? 0 : 1, true);
          this.imageSettingsForm.append(images);
          this.updateImageOptions();
          display.setCurrent(this.imageSettingsForm);
        }
      } else if (command == cookiesCommand) {
        // Operation 13 lists the cookie domains.
        this.setupWorker((byte) 13, true, false, (byte) 0, false);
        this.worker.start();
      } else if (command == cancelCommand) {
        // Cancel drops the whole advanced form, so none of its values or sub-forms are applied.
        this.advancedSettingsForm = null;
        display.setCurrent(this.settingsForm);
      } else if (command == okCommand) {
        display.setCurrent(this.settingsForm);
      } else if (command == basicAuthCommand) {
        // Operation 19 lists the basic-auth realms.
        this.setupWorker((byte) 19, true, false, (byte) 0, false);
        this.worker.start();
      } else if (command == smsCommand) {
        this.smsSettingsForm = new Form("SMS Settings");
        this.smsSettingsForm.append(createTextField("Max text msg length: ",
            "" + settings.maxTextLength, 4, TextField.NUMERIC));
        if (imageCache != null) {
          this.smsSettingsForm.append(createTextField("SMS character encoding: ", settings.smsEncoding, 32, TextField.ANY));
          ChoiceGroup captureOption = new ChoiceGroup("Capture photos as: ", Choice.EXCLUSIVE, new String[]{"video", "image"}, null);
          captureOption.setSelectedIndex(settings.captureAsImage ? 1 : 0, true);
          this.smsSettingsForm.append(captureOption);
        }

        this.smsSettingsForm.addCommand(okCommand);
        this.smsSettingsForm.addCommand(cancelCommand);
        this.smsSettingsForm.setCommandListener(this);
        display.setCurrent(this.smsSettingsForm);
      } else if (command == savedPagesCommand) {
        this.savedPagesSettingsForm = new Form("Saved Pages Settings");
        ChoiceGroup savePageOption = new ChoiceGroup(null, Choice.MULTIPLE, new String[]{"Enable 'Save page' command"}, null);
        savePageOption.setSelectedIndex(0, settings.savePageEnabled);
        this.savedPagesSettingsForm.setItemStateListener(this);
        this.savedPagesSettingsForm.append(savePageOption);
        this.savedPagesSettingsForm.addCommand(cancelCommand);
        this.savedPagesSettingsForm.addCommand(okCommand);
        this.savedPagesSettingsForm.setCommandListener(this);
        this.updateCacheOptions();
        display.setCurrent(this.savedPagesSettingsForm);
      } else if (command == myInfoCommand) {
        // My info loads as a fresh session; Ok on its page returns to Advanced Settings.
        this.startPageLoad("myinfo://", true, (byte) 0, true);
      } else if (command == formDataCommand) {
        // Operation 24 lists the saved form URLs.
        this.setupWorker((byte) 24, true, false, (byte) 0, false);
        this.startWorker();
      } else if (command == fontSizeCommand) {
        this.fontSizeForm = new Form("Font Size");
        ChoiceGroup fontOption = new ChoiceGroup("Display content using size: ", Choice.EXCLUSIVE,
            new String[]{"Small", "Medium", "Large"}, null);
        fontOption.setSelectedIndex(settings.fontSize, true);
        this.fontSizeForm.append(fontOption);
        this.fontSizeForm.addCommand(okCommand);
        this.fontSizeForm.addCommand(cancelCommand);
        this.fontSizeForm.setCommandListener(this);
        display.setCurrent(this.fontSizeForm);
      } else if (command == linkSetsCommand) {
        this.linkSetsForm = new Form("Link sets");
        this.linkSetsForm.setCommandListener(this);
        this.linkSetsForm.setItemStateListener(this);
        this.linkSetsForm.addCommand(okCommand);
        this.linkSetsForm.addCommand(cancelCommand);
        this.groupingChoice = new ChoiceGroup(null, Choice.MULTIPLE,
            new String[]{"Enable grouping consecutive links into a '(N) links' button"}, null);
        this.groupingChoice.setSelectedIndex(0, settings.groupLinks);
        this.linkSetsForm.append(this.groupingChoice);
        this.updateLinkOptions();
        display.setCurrent(this.linkSetsForm);
      }
    } else if (displayable == this.confirmForm) {
      this.handleDialogCommand(command);
    } else if (displayable == this.alertForm) {
      // Any command on an alert runs navigate for its type.
      this.navigate();
    } else {
      // isPage keeps a page-form command from also being matched against the link set lists below.
      boolean isPage = false;
      if (this.history != null && this.history.size() > 0
          && displayable == ((HistoryEntry) this.history.lastElement()).form) {
        isPage = true;
        this.handleHistoryCommand(command);
      }

      HistoryEntry page;
      // Commands from any other screen are matched against the link set lists belonging to items on
      // the current page. Such items are tagged 18 and carry a LinkList.
      if (!isPage && this.history != null && (page = (HistoryEntry) this.history.lastElement()).pageItems != null) {
        for (int index = 0; index < page.pageItems.size(); ++index) {
          PageItem pageItem = (PageItem) page.pageItems.elementAt(index);
          if (pageItem.kind == 18 && pageItem.data != null && ((LinkList) pageItem.data).list == displayable) {
            if (command == backCommand) {
              // Back from a link set list scrolls its page to the button that opened it.
              showItem(pageItem.item, page.form);
            } else if (command == gotoCommand) {
              LinkList adLinks = (LinkList) pageItem.data;
              List adList = adLinks.list;
              String[] adUrls = adLinks.urls;
              boolean[] isExternal = adLinks.isExternal;
              int selected;
              if ((selected = adList.getSelectedIndex()) >= 0 && selected < adUrls.length
                  && adUrls[selected] != null && adUrls[selected].length() != 0) {
                // External links go to the platform after stopping any fetch; internal ones are
                // tracked so Back can reopen this list.
                if (isExternal[selected]) {
                  this.stopWorker();
                  try {
                    this.platformRequest(adUrls[selected]);
                  } catch (Exception ex) {
                    this.showAlert((byte) 117, (byte) 1, "Opening this advertisement was cancelled");
                  }
                } else {
                  this.trackItem(adList);
                  anchorItem = null;
                  // A link into the same document whose anchor is found on the page only scrolls;
                  // anything else is fetched with the page's image settings.
                  if (this.isSameDocument(page.url, adUrls[selected])) {
                    anchorItem = this.findAnchorItem(page, adUrls[selected]);
                  }

                  if (anchorItem == null) {
                    this.stopWorker();
                    this.setupWorker((byte) 5, true, page.imagesOn, page.imageMode, settings.savePageEnabled);
                    this.currentUrl = adUrls[selected];
                    this.addWorkerArgument(adUrls[selected]);
                    this.startWorker();
                  } else {
                    this.currentUrl = adUrls[selected];
                    showItem(anchorItem, page.form);
                  }
                }
              }
            }
          }
        }
      }
    }
  }
   
   
   
   /**
    * Builds a one-message form with Ok; severity 1, 2 or 3 titles it Info, Warning or Error and
    * any other value gives Alert. The current screen becomes alertReturnScreen and type is kept
    * for navigate.
    */
   void showAlert(byte type, byte severity, String message) {
     alertReturnScreen = display.getCurrent();
     alertType = type;
     String title = "Alert";
     if (severity == 1) {
         title = "Info";
     } else if (severity == 2) {
         title = "Warning";
     } else if (severity == 3) {
         title = "Error";
     }
     alertForm = new Form(title);
     alertForm.append(message);
     alertForm.addCommand(okCommand);
     alertForm.setCommandListener(this);
     display.setCurrent(alertForm);
   }
   
   
   
   /**
    * True when the main menu's selected entry is at index.
    */
   private boolean isMenuSelected(int index) {
     if (mainMenu.getSelectedIndex() == index) {return true;}
     return false;
   }
   
   
   

   // Phone and email decide the match when present; the name only counts when both are missing
   private static Contact findMatchingItem(Contact contact, Vector vec) {
     if (contact == null || vec == null) return null;

     boolean b_phone = (contact.phone != null) && (contact.phone.length() != 0);
     boolean b_email = (contact.email != null) && (contact.email.length() != 0);
     boolean b_name = (contact.name != null) && (contact.name.length() != 0);

     if (b_phone || b_email || b_name) {
       boolean b_name_theSame;
       boolean b_email_theSame;
       boolean b_phone_theSame;

       int cnt = vec.size();
       for (int i = 0; i < cnt; i ++) {
         Contact vectorContact = (Contact)(vec.elementAt(i));

         b_phone_theSame = false;
         b_email_theSame = false;
         b_name_theSame = false;
           
         if (b_phone && contact.phone.equals(vectorContact.phone)) {
            b_phone_theSame = true;
         }

         if (b_email && contact.email.equals(vectorContact.email)) {
            b_email_theSame = true;
         }

         if (b_name && contact.name.equals(vectorContact.name)) {
            b_name_theSame = true;
         }

         // For a candidate with both phone and email, both must match; with only one of them, that
         // one must match; the name counts only when both are missing. Candidate phone "555" with
         // no email matches a stored contact with phone "555" and any email. The first match in
         // vector order is returned.
         if ((b_phone && b_email && b_phone_theSame && b_email_theSame) ||
             (b_phone && b_phone_theSame && !b_email) ||
             (b_email && b_email_theSame && !b_phone) ||
             (b_name && b_name_theSame && !b_email && !b_phone))
         {
           return vectorContact;
         }
       }
     }
     return null;
   }
   
   
   
   

   
   
   private void fillList(List list, Vector cards, Vector selected, boolean phoneOnly) {
     for (int i = 0; i < cards.size(); i ++) {
       Contact contact = (Contact)(cards.elementAt(i));
       // && binds tighter than ||. In phone-only mode (a call, or SMS without MMS), entries
       // without a phone number are skipped. Entries with neither email nor phone are always skipped.
       if ((phoneOnly && ((contact.phone == null) || (contact.phone.length() == 0))) ||
           ((contact.email == null) || (contact.email.length() == 0)) &&
           ((contact.phone == null) || (contact.phone.length() == 0)))
       {
         continue;
       }

       // Entries are appended in contact order; each one matching a preselected contact starts
       // selected.
       int index = list.append(contact.getLabel(), null);
       if (findMatchingItem(contact, selected) != null) {
         list.setSelectedIndex(index, true);
       }
     }
   }
   
   
   
   /**
    * Adds the contact to memory and to the store only when findMatchingItem finds no equivalent;
    * returns whether it was added.
    */
   private boolean addItemIfAbsent(Contact contact) {
     boolean exists = false;
     boolean added = false;
     if (contact != null) {
       if (findMatchingItem(contact, contacts) != null) {
         exists = true;
       }
       if (!exists) {
         contacts.addElement(contact);
         saveContact(contact);
         added = true;
       }
     }
     return added;
   }
   
   

 
  /**
   * Adds a space-wide spacer before an inline item when the form's last item is text that does not
   * end in a space and has no forced line break after it, and the new item does not start a line;
   * the color argument carries startLine. "Hello" followed by a link on the same line gets a
   * spacer between them.
   */
  private static void appendSpacer(HistoryEntry entry, boolean color) {
     int n = entry.form.size();
     if (n > 0) {
         Item item = entry.form.get(n - 1);
         if (item instanceof StringItem) {
             StringItem strItem = (StringItem)item;
             String s = strItem.getText();
             if ((s != null) && (s.length() != 0) &&
                 (s.charAt(s.length() - 1) != ' ') &&
                 !color &&
                 ((item.getLayout() & Item.LAYOUT_NEWLINE_AFTER) == 0))
             {
                 entry.form.append(new Spacer(spaceWidth, 4));
             }
         }
     }
 }
 
 
 
  /**
   * Treatment values other than 0 to 3 leave the item's plainFont unchanged.
   */
  private static void applyFont(StringItem strItem, int treatment) {
     if (treatment == 1) {
         strItem.setFont(boldFont);
     } else if (treatment == 2) {
         strItem.setFont(italicFont);
     } else if (treatment == 3) {
         strItem.setFont(boldItalicFont);
     } else if (treatment == 0) {
         strItem.setFont(plainFont);
     }
 }

	/**
	 * Displays a page read from the input socket.
	 */
	private void showPage (byte kind) {

		// allocate history entry

		String title = null;

		// A zoomed image always gets its own title.
		if (zoomImage) {

			title = "Zoom Image";
		}
		else {

			switch (kind) {

				// Fetched pages, kinds 5 and 10, take their URL as title until a title token
				// arrives.
				case 5:
				case 10:  title = currentUrl; break;
				case 18: title = "OCR Results"; break;
			}
		}

		if (title == null) {

			title = "Msg Body";
		}

		// The entry takes the image and save choices recorded by setupWorker.
		HistoryEntry e = new HistoryEntry (title, currentUrl, kind, imagesOn, imageMode, savePageEnabled);
		HistoryEntry entry;
		int cache, limit, count, index;

		// keeping many history pages loaded slows the GUI down, so once the
		// cache limit is reached the cached content of the oldest pages is dropped

		if (input == null && settings.savePageEnabled && settings.savedPagesLimit > 0) {

			// For limit 3 with 3 cached pages, cache becomes 3 - 3 + 1 = 1, so the oldest cached
			// page loses its snapshot and its Save command, leaving room for this page.
			cache = 0;
			limit = settings.savedPagesLimit;
			count = history.size();

			for (index = 0; index < count; index++) {

				entry = (HistoryEntry) history.elementAt (index);
				if (entry != null && entry.cache != null) cache++;
			}

			if (cache >= limit) {

				cache = cache - limit + 1;
				count = history.size();

				for (index = 0; cache > 0 && index < count; index++) {

					entry = (HistoryEntry) history.elementAt (index);
					if (entry != null && entry.cache != null) {

						cache--;
						entry.cache = null;
						entry.form.removeCommand (savePageCommand);
					}
				}
			}
		}

		// The entry is pushed before any content, so lastElement is this page while it loads.
		history.addElement (e);
		e.form.setCommandListener (this);
		e.form.addCommand (backCommand);
		e.form.addCommand (stopCommand);

		if (settings.topBottomControls) {

			e.form.addCommand (topCommand);
			e.form.addCommand (bottomCommand);
		}

		// init states

		e.form.setTicker (new Ticker ("Loading..."));

		// show the screen, unless the page is to be positioned on an anchor

		if (e.kind == 5 && settings.topBottomControls) {

			// With top/bottom controls on, a URL with a fragment stays off screen until its anchor
			// item appears or the data ends.
			if (e.url != null && e.url.indexOf ('#') == -1) {

				display.setCurrent (e.form);
			}
		}
		else {

			display.setCurrent (e.form);
		}

		String anchor = null;

		try {

			// Stack of forms opened but not yet closed; elements go to the innermost one.
			Vector pendingFormData = new Vector();
			boolean startLine = false;
			Vector anchorNames = null;
			boolean endLine = false;

			while (true) {

				// A trailing newline on the previous item makes this one start a new line.
				if (endLine) {

					endLine = false;
					startLine = true;
				}

				try {

					// Each token is a type byte followed by that token's fields; the loop ends
					// when anything other than IllegalArgumentException is thrown, and running out
					// of data is the normal way out.
					byte token = readByte();
					Item item = null;
					Command command = null;
					boolean fromUrl = false;

					switch (token) {

						// text available

						case 1: {

							// Text: a font style byte, then the string.
							byte fontStyle = readByte();
							String str = readString();

							// process any EOL's and spaces available on the front

							while (str != null && str.length() != 0) {

								// Leading newlines set startLine and leading spaces are dropped;
								// "\n  Hello \n" becomes "Hello" with startLine set, and the
								// trailing pass below sets endLine.
								if (str.charAt (0) == '\n') {

									startLine = true;

									if (str.length() == 1) {

										str = null;
										continue;
									}

									str = str.substring (1);
									continue;
								}

								if (str.charAt (0) != ' ') {

									break;
								}

								if (str.length() == 1) {

									str = null;
									continue;
								}

								str = str.substring (1);
							}

							// crop all of the EOL's and spaces at the back

							while (str != null && str.length() != 0) {

								int length = str.length();

								if (str.charAt (length - 1) == '\n') {

									endLine = true;

									if (str.length() == 1) {

										str = null;
										continue;
									}

									str = str.substring (0, length - 1);
									continue;
								}

								if (str.charAt (length - 1) != ' ') {

									break;
								}

								if (str.length() == 1) {

									str = null;
									continue;
								}

								str = str.substring (0, length - 1);
							}

							// if the text was whitespace only - ignore it

							if (str != null && str.length() != 0) {

								// Text items are kind 11 and carry any pending anchor names.
								appendSpacer (e, startLine);

								StringItem stringItem = new StringItem (null, str);
								e.pageItems.addElement (new PageItem (null, stringItem, (byte) 11, null, null, anchorNames));
								anchorNames = null;

								applyFont (stringItem, fontStyle);

								if (startLine) {

									startLine = false;
									stringItem.setLayout (Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
								}

								e.form.append (stringItem);
							}
							break;
						}

						// image

						case 3: {

							// Image: fromUrl flag, length-prefixed bytes, a name string and an
							// optional link URL.
							fromUrl = readBoolean();
							byte[] data = readBytes (readInt());
							String str = readString();
							String value = readString();

							// Bytes that do not decode give no item, so nothing of this token is
							// added.
							try {

								item = new ImageItem (null, Image.createImage (data, 0, data.length), ImageItem.LAYOUT_DEFAULT, null);
							}
							catch (Exception x) {

								item = null;
							}

							if (item != null) {

								if (fromUrl) {

									item.setLayout (item.getLayout() | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_2);
								}

								if (fromUrl) {

									// Images flagged fromUrl get one Open command of kind 3, set
									// as the default below.
									command = new Command ("Open", Command.ITEM, 1);
									e.pageItems.addElement (new PageItem (command, item, (byte) 3, str, str, anchorNames));
								}
								else {

									// no fullsize, OCR or zoom while showing a zoomed image

									if (!zoomImage) {

										// Each command gets its own PageItem entry. The item's
										// default is the last command created: Select link when
										// the image is a link, otherwise Zoom image, and in a
										// zoomed view SMS image or Save image.
										command = new Command ("Fullsize image", Command.ITEM, 3);
										item.addCommand (command);
										e.pageItems.addElement (new PageItem (command, item, (byte) 7, str, str, anchorNames));

										command = new Command ("OCR image", Command.ITEM, 5);
										item.addCommand (command);
										e.pageItems.addElement (new PageItem (command, item, (byte) 8, str, str, null));
									}

									if (filePicker != null) {

										command = new Command ("Save image", Command.ITEM, 4);
										item.addCommand (command);
										// In a zoomed view the zoom URL names the saved file.
										e.pageItems.addElement (new PageItem (command, item, (byte) 10,
												zoomImage ? currentUrl : str, data, null));
									}

									if (imageCache != null) {

										command = new Command ("SMS image", Command.ITEM, 4);
										item.addCommand (command);
										e.pageItems.addElement (new PageItem (command, item, (byte) 12, str, data, null));
									}

									if (!zoomImage) {

										command = new Command ("Zoom image", Command.ITEM, 2);
										item.addCommand (command);
										e.pageItems.addElement (new PageItem (command, item, (byte) 5, str, str, null));
									}

									// the image is a link as well

									if (value != null && value.length() != 0) {

										command = new Command ("Select link", Command.ITEM, 1);
										item.addCommand (command);
										e.pageItems.addElement (new PageItem (command, item, (byte) 2, str, value, null));
									}
								}

								anchorNames = null;
							}
							break;
						}

						// link

						case 4: {

							// Link: fromUrl flag, text, URL and font style.
							fromUrl = readBoolean();
							String str = readString();	// text
							String value = readString(); // url
							byte fontStyle = readByte();

							// Only leading newlines are removed here; leading spaces stay.
							while (str != null && str.length() != 0 && str.charAt (0) == '\n') {

								startLine = true;

								if (str.length() == 1) {

									str = null;
									continue;
								}

								str = str.substring (1);
							}

							// crop all of the EOL's and spaces at the back

							while (str != null && str.length() != 0) {

								int length = str.length();

								if (str.charAt (length - 1) == '\n') {

									endLine = true;

									if (str.length() == 1) {

										str = null;
										continue;
									}

									str = str.substring (0, length - 1);
									continue;
								}

								if (str.charAt (length - 1) != ' ') {

									break;
								}

								if (str.length() == 1) {

									str = null;
									continue;
								}

								str = str.substring (0, length - 1);
							}

							// no text - show the url instead

							if (str == null || str.length() == 0) {

								// Missing text shows the URL instead; with neither, the token adds
								// nothing.
								str = value;
								if (value == null || str.length() == 0) break;
							}

							appendSpacer (e, startLine);

							// a mailto: link to a known contact can be offered as SMS or phone call

							boolean mailto = false;
							String addr = null;

							if (! fromUrl && value != null && value.startsWith ("mailto:")) {

								// The address follows "mailto:" and must be at least two
								// characters long, so "mailto:a" is not treated as an address.
								addr = (value.length() != 0 && value.length() >= 9) ? value.substring (7).trim() : null;

								if (addr != null && addr.length() != 0) {

									mailto = true;
								}
							}

							boolean btnNeeded = false, telNeeded = false;
							Contact recip;

							// A mailto link whose text matches a stored contact may get SMS and
							// Phone commands.
							if (mailto && (adRenderer != null || imageCache != null)
								&& (recip = findMatchingItem (new Contact (str), contacts)) != null) {

								// SMS

								if (hasContactAddress (recip)) {

									btnNeeded = true;
								}

								// CALL

								if (recip.phone != null && recip.phone.length() != 0) {

									telNeeded = true;
								}
							}

							// A mailto link that gets neither command is shown as plain text
							// without any command.
							item = new StringItem (null, str, (mailto && ! btnNeeded && ! telNeeded) ? Item.PLAIN : Item.HYPERLINK);

							if (fromUrl) {

								item.setLayout (Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
							}

							applyFont ((StringItem) item, fontStyle);

							if (! mailto) {

								command = new Command ("Select link", Command.ITEM, 1);
								// Non-mailto links: kind 3 for fromUrl links, opened by the
								// platform, and kind 2 for ordinary links, fetched or jumped to.
								e.pageItems.addElement (new PageItem (command, item, fromUrl ? (byte) 3 : (byte) 2, value, value, anchorNames));
								anchorNames = null;
							}

							// SMS action

							if (btnNeeded) {

								Command cmd1 = new Command ("SMS '" + str + "'", Command.ITEM, 2);

								item.addCommand (cmd1);
								e.pageItems.addElement (new PageItem (cmd1, item, (byte) 12, addr, str, null));

								// for cases when no other links available
								// promote it as a default one

								if (command == null) {

									// With no Select link command, the SMS command becomes the
									// default.
									command = cmd1;
								}
							}

							// Phone button

							if (telNeeded) {

								Command cmd1 = new Command ("Phone '" + str + "'", Command.ITEM, 2);

								item.addCommand (cmd1);
								e.pageItems.addElement (new PageItem (cmd1, item, (byte) 13, addr, str, null));
							}
							break;
						}

						// push the page title

						case 5:

							e.form.setTitle (readString());
							break;

						case 8: {

							String str;

							if ((str = readString()) != null && str.length() != 0) {

								// Stores the last URL and saves settings at once.
								settings.lastUrl = str;
								saveSettings();
							}
							break;
						}

						case 9: {

							String str = readString();

							try {

								// Asks the platform to open a URL; a refusal shows alert 122.
								platformRequest (str);
							}
							catch (Exception x) {

								showAlert ((byte) 122, (byte) 1, "Cannot display this URL");
							}
							break;
						}

						// start of a form

						case 10: {

							// Form start: the action URL and whether to POST.
							FormData formData = new FormData();
							formData.action = readString();
							formData.usePost = readBoolean();
							pendingFormData.addElement (formData);
							startLine = true;
							break;
						}

						// form element

						case 11: {

							// Form element: a type byte, then fields that depend on the type.
							byte elementType = readByte();
							String name = null;
							FormElement formElement = null;

							// Type 3 with the flag set is an image button; it reads only its image
							// bytes, not the name, number or initial value.
							if (elementType == 3 && readBoolean()) {

								formElement = new FormElement (elementType, readBytes (readInt()));
							}

							int num = 0;
							String value = null;
							String initial = null;

							if (formElement == null) {

								// Types 5 and 7, the option lists, have no name; type 4 carries a
								// value string and every other type an int.
								if (elementType != 5 && elementType != 7) {

									name = readString();
								}

								if (elementType == 4) {

									value = readString();
								}
								else {

									num = readInt();
								}

								if (elementType == 4) {

									formElement = new FormElement (elementType, name, value);
								}
								else if (elementType != 5 && elementType != 7) {

									formElement = new FormElement (elementType, name, num);
								}
								else {

									// Options are read as value, title, label and selected flag;
									// type 5 is single choice and 7 multiple.
									List list = new List ("View list", (elementType == 5) ? List.EXCLUSIVE : List.MULTIPLE);
									String[] values = null;
									String[] titles = null;

									if (num > 0) {

										values = new String [num];
										titles = new String [num];
									}

									for (int i = 0; i < num; i++) {

										values [i] = readString();
										titles [i] = readString();

										int appended = list.append (readString(), null);

										// Skipped on devices where startApp's probe failed.
										if ((settings.deviceFlags & 1) == 0) {

											list.setFont (appended, plainFont);
										}

										if (readBoolean()) {

											list.setSelectedIndex (appended, true);
										}
									}

									formElement = new FormElement (elementType, list, values, titles, dialogOkCommand, this);
								}

								// An empty initial value counts as none.
								if ((initial = readString()) == null || initial.length() == 0) {

									initial = null;
								}
							}

							// An element outside any open form is read but not shown.
							if (pendingFormData.size() > 0) {

								FormData formData = (FormData) pendingFormData.lastElement();
								formData.elements.addElement (formElement);

								switch (formElement.type) {

								case 1:
								case 2: {

									// Text and password fields go straight onto the form with a
									// Clear command of kind 17, bypassing the item handling after
									// the switch; createTextField already puts them on their own
									// line.
									formElement.item = createTextField (null, initial, formElement.maxSize,
										(formElement.type == 2) ? TextField.PASSWORD : TextField.ANY);

									Command clearCommand = new Command ("Clear", Command.ITEM, 1);

									formElement.item.addCommand (clearCommand);
									e.pageItems.addElement (new PageItem (clearCommand, formElement.item, (byte) 17, null, null, null));

									formElement.item.setItemCommandListener (this);
									e.form.append (formElement.item);
									break;
								}

								case 3:

									if (formElement.imageData == null) {

										item = new StringItem (null, formElement.label, Item.BUTTON);
										((StringItem) item).setFont (plainFont);
									}
									else {

										try {

											item = new ImageItem (null, Image.createImage (formElement.imageData, 0, formElement.imageData.length),
												ImageItem.LAYOUT_DEFAULT, "Submit");
										}
										catch (Exception imageX) {

											item = null;
										}
									}

									// Submit, kind 4, carries the form id as its target; the item
									// handler finds the form by it.
									command = new Command ("Submit", Command.ITEM, 1);

									e.pageItems.addElement (new PageItem (command, item, (byte) 4, null, "" + formData.id, anchorNames));
									anchorNames = null;
									break;

								case 5:
								case 7:

									// Option lists show a View list button, kind 14 for single
									// choice and 16 for multiple, that opens the list.
									formElement.item = new StringItem (null, "View list", Item.BUTTON);
									item = formElement.item;
									((StringItem) item).setFont (plainFont);

									command = new Command ("Select", Command.ITEM, 1);

									e.pageItems.addElement (new PageItem (command, item, (formElement.type == 5) ? (byte) 14 : (byte) 16, formElement, anchorNames));
									anchorNames = null;
									break;

								default:
									break;
								}
							}
							break;
						}

						// end of a form

						case 12:

							// Form end moves the innermost form to the page's list of forms.
							if (pendingFormData.size() > 0) {

								FormData formData = (FormData) pendingFormData.lastElement();
								pendingFormData.removeElement (formData);
								e.forms.addElement (formData);
							}
							break;

						case 13: {

							// Phone link: text and a URL that the platform opens, kind 6.
							String str = readString();
							String value = readString();

							item = new StringItem (null, str, Item.HYPERLINK);
							((StringItem) item).setFont (plainFont);

							command = new Command ("Phone", Command.ITEM, 1);
							e.pageItems.addElement (new PageItem (command, item, (byte) 6, value, value, anchorNames));
							anchorNames = null;
							break;
						}

						case 14:

							// Media token: shows a capture screen for the URL at once; Save is
							// added only when it started and filePicker exists.
							mediaUrl = readString();
							e.form.setTitle (mediaUrl);

							captureScreen = new InputForm (display, mediaUrl, e.form, true, mmsSender, null);
							captureScreen.setCommandListener (this);

							display.setCurrent (captureScreen);

							if (!captureScreen.isStarted()) {

								captureScreen.setStarted (false);
								break;
							}

							if (filePicker != null) {

								captureScreen.addCommand (saveCommand);
							}
							break;

						// an anchor name attached to the next item

						case 15:

							// Anchor names collect until the next item that records them.
							if (anchorNames == null) {

								anchorNames = new Vector();
							}

							anchorNames.addElement (readString());
							break;

						// Standalone option list, element type 6 and kind 15: count, multiple flag
						// and one shared name, then label, value and selected flag per option;
						// every option is sent under that shared name.
						case 16: {

							int num;

							if ((num = readInt()) > 0) {

								boolean multiple = readBoolean();
								String str = "View list";
								String value = readString();
								List list = new List (str, multiple ? List.MULTIPLE : List.EXCLUSIVE);
								String[] names = new String [num];
								String[] values = new String [num];

								for (int i = 0; i < num; i++) {

									names [i] = value;

									int appended = list.append (readString(), null);

									if ((settings.deviceFlags & 1) == 0) {

										list.setFont (appended, plainFont);
									}

									values [i] = readString();

									if (readBoolean()) {

										list.setSelectedIndex (appended, true);
									}
								}

								FormElement formElement = new FormElement ((byte) 6, list, names, values, dialogOkCommand, this);

								if (pendingFormData.size() > 0) {

									FormData formData = (FormData) pendingFormData.lastElement();
									formData.elements.addElement (formElement);
								}

								item = new StringItem (null, str, Item.BUTTON);
								((StringItem) item).setFont (plainFont);
								formElement.item = item;

								command = new Command ("Select", Command.ITEM, 1);

								e.pageItems.addElement (new PageItem (command, item, (byte) 15, formElement, anchorNames));
								anchorNames = null;
							}
							break;
						}

						case 17:

							// Target anchor to jump to once its item has arrived.
							anchor = readString();
							break;

						// list of links

						case 18: {

							// Link set, kind 18: a count, then per link an external flag, a label
							// ("link" when empty), a URL and one more byte. For 3 links the button
							// reads "(3) links".
							int links;

							if ((links = readInt()) > 0) {

								String str = fillPlaceholder ("(%1) links", "" + links);
								List list = new List (str, List.EXCLUSIVE);

								list.addCommand (backCommand);
								list.addCommand (gotoCommand);
								list.setCommandListener (this);

								String[] urls = new String [links];
								boolean[] flags = new boolean [links];

								for (int i = 0; i < links; i++) {

									flags [i] = readBoolean();

									String label;

									if ((label = readString()) == null || label.length() == 0) {

										label = "link";
									}

									urls [i] = readString();

									// not used here

									readByte();

									list.append (label, null);
								}

								item = new StringItem (null, str, Item.BUTTON);
								((StringItem) item).setFont (plainFont);

								command = new Command ("Select", Command.ITEM, 1);

								e.pageItems.addElement (new PageItem (command, item, (byte) 18, new LinkList (list, urls, flags), anchorNames));
								anchorNames = null;
							}
							break;
						}

						default:
							break;
					}

					// setDefaultCommand also adds the command to the item, so commands assigned
					// only here, such as Select link or Open, still appear.
					if (item != null && command != null) {

						item.setDefaultCommand (command);
						item.setItemCommandListener (this);
					}

					// delimit the start of a line

					if (item != null) {

						// The first item of a line gets a forced line break before it.
						if (startLine) {

							startLine = false;
							item.setLayout (Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
						}

						e.form.append (item);
					}

					// fromUrl items are followed by a spacer that ends the line.
					if (fromUrl) {

						Spacer spacer = new Spacer (1, 8);
						spacer.setLayout (Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
						e.form.append (spacer);
					}

					// jump to the anchor once its item is available

					Item anchorItem;

					// Checked after every token, so the page scrolls to the anchor as soon as its
					// item exists.
					if (anchor != null && (anchorItem = findAnchorItem (e, anchor)) != null) {

						anchor = null;
						showItem (anchorItem, e.form);
					}
				}
				catch (IllegalArgumentException x) {

					// skip the malformed item and continue
				}
			}
		}
		catch (Throwable x) {

			// end of the page data

			zoomImage = false;

			Displayable current;

			// A page not yet shown is shown now, unless one of its own lists is on screen.
			if (e.kind == 5 && settings.topBottomControls && (current = display.getCurrent()) != e.form) {

				// show the page unless one of its lists is on the screen

				boolean showForm = true;

				if (e.pageItems != null) {

					count = e.pageItems.size();

					for (index = 0; index < count; index++) {

						PageItem pageItem = (PageItem) e.pageItems.elementAt (index);

						if (pageItem.kind == 18 && ((LinkList) pageItem.data).list == current) {

							showForm = false;
							break;
						}

						FormElement formElement;

						if ((pageItem.kind == 14 || pageItem.kind == 15 || pageItem.kind == 16)
							&& (formElement = (FormElement) pageItem.data) != null && formElement.list == current) {

							showForm = false;
							break;
						}
					}
				}

				if (showForm) {

					display.setCurrent (e.form);
				}
			}

			// Loading has finished, so Stop goes away.
			e.form.removeCommand (stopCommand);

			// check if there is any text available

			if (e.pageItems != null) {

				// Find is offered only when the page has a text item.
				count = e.pageItems.size();

				for (index = 0; index < count; index++) {

					if (((PageItem) e.pageItems.elementAt (index)).item instanceof StringItem) {

						break;
					}
				}

				if (index < count) {

					e.form.addCommand (findCommand);
				}
			}

			// Bookmark and Reload only for fetched pages, not for saved ones or My info.
			if (kind == 5 && input == null && ! "myinfo://".equals (currentUrl)) {

				e.form.addCommand (addBookmarkCommand);
				e.form.addCommand (reloadCommand);
			}

			if (kind == 10 && "myinfo://".equals (currentUrl)) {

				e.form.addCommand (okCommand);
			}

			if (input == null && settings.savePageEnabled && ! "myinfo://".equals (currentUrl)) {

				e.form.addCommand (savePageCommand);
			}

			e.form.setTicker (null);

			// The snapshot becomes the copy that Save page stores; the trimming at the top of a
			// later showPage may drop it.
			if (input == null && settings.savePageEnabled) {

				e.cache = worker.snapshot();
			}

			// A saved page has been read; the stream is closed and later reads go back to the
			// worker.
			if (input != null) {

				try {

					input.close();
				}
				catch (Exception x2) {}

				input = null;
			}

			// SMS URL needs a messaging module and a known URL.
			if ((kind == 5 || kind == 10) && (adRenderer != null || imageCache != null) &&
				currentUrl != null && currentUrl.length() != 0) {

				e.form.addCommand (smsUrlCommand);
			}

			if (bookmarks != null && bookmarks.size() > 0) {

				e.form.addCommand (bookmarksCommand);
			}

			e.form.addCommand (enterUrlCommand);
			return;
		}
	}

	/**
	 * Lists the cookie names read from the input.
	 */
	private void showCookies() {

		// The title names the domain selected in the domain list.
		cookieList = new List ("Cookie names for: " + cookieDomainList.getString (cookieDomainList.getSelectedIndex()), List.IMPLICIT);

		try {

			while (true) {

				cookieList.append (readString(), null);
			}
		}
		catch (IOException x) {

			// No names: alert 124 leads back to the domain list.
			if (cookieList.size() == 0) {

				showAlert ((byte) 124, (byte) 1, "No cookies found");
				return;
			}

			cookieList.addCommand (deleteCommand);
			cookieList.addCommand (deleteAllCommand);
			cookieList.addCommand (detailsCommand);

			cookieList.addCommand (backCommand);
			cookieList.setCommandListener (this);

			display.setCurrent (cookieList);
		}
	}

	/**
	 * Lists the basic authentication realms read from the input.
	 */
	private void showAuthRealms() {

	    realmList = new List ("Basic Authentication Realms", List.IMPLICIT);

		try {

			while (true) {

				realmList.append (readString(), null);
			}
		}
		catch (IOException x) {

			// No realms: alert -126 leads back to Advanced Settings.
			if (realmList.size() == 0) {

				showAlert ((byte) -126, (byte) 1, "No basic authentication realms found");
				return;
			}

			realmList.addCommand (deleteCommand);
			realmList.addCommand (deleteAllCommand);
			realmList.addCommand (detailsCommand);

			realmList.addCommand (backCommand);
			realmList.setCommandListener (this);

			display.setCurrent (realmList);
		}
	}
    
    
    
    /**
     * Reads name and value pairs until the data ends, each shown as a bold name followed by its
     * value.
     */
    private void showCookieDetails() /* display cookie details */
    {       
        cookieForm = new Form("Cookie details");
        try    {
            while (true) /* show details for this cookie */
            {
                final String name = this.readString();
                final String value = this.readString();
                StringItem stringItem = new StringItem(null, name + ": ");
                stringItem.setFont(boldFont);
                cookieForm.append(stringItem);
                this.cookieForm.append(value + "\n");
            }
        }
        catch (IOException ex)  {}
        
        this.cookieForm.addCommand(deleteCommand);
        this.cookieForm.addCommand(backCommand);
        this.cookieForm.setCommandListener(this);
        display.setCurrent(this.cookieForm);
    }

    /* appends a label and the next value read to the authentication form */
    private void appendDetail(final String label) throws IOException {
        final String value = this.readString();
        StringItem stringItem = new StringItem(null, label + ": ");
        stringItem.setFont(boldFont);
        this.authForm.append(stringItem);
        this.authForm.append(value + "\n");
    }

   /**
    * Reads realm, username and password triples until the data ends; a triple cut short shows as
    * far as it got.
    */
   private void showAuthDetails()    {
        this.authForm = new Form("Basic Authentication details");

        try    {
            while (true)  /* show details for an authentication realm */
            {
                this.appendDetail("Realm");
                this.appendDetail("Username");
                this.appendDetail("Password");
            }
        }
        catch (IOException ex) {}
        

        this.authForm.addCommand(deleteCommand);
        this.authForm.addCommand(backCommand);
        this.authForm.setCommandListener(this);
        display.setCurrent(this.authForm);
    }

         
    /* show saved form URLs */
    private void showSavedFormUrls()  {
        // Any exception ends the list; Open and the deletes appear only when an entry exists.
        this.formDataList = new List("Saved Form URLs", Choice.IMPLICIT);
        try    {
            while (true) {
                    this.formDataList.append(this.readString(), null);
            }
        }
        catch (Exception ex)
        {}
      
        this.formDataList.addCommand(backCommand);

        if (this.formDataList.size() > 0) {
            this.formDataList.addCommand(openCommand);
            this.formDataList.addCommand(deleteCommand);
            this.formDataList.addCommand(deleteAllCommand);
        } 
        
        this.formDataList.setCommandListener(this);
        display.setCurrent(this.formDataList);        
    }
    
    /* show saved form elements */
    private void showSavedFormElements()  {
        // Field names of the selected form; Details and the deletes appear only when a field
        // exists.
        this.formFieldList = new List("Saved Form Elements", Choice.IMPLICIT);
        try      {
            while (true)  {
                    this.formFieldList.append(this.readString(), null);
            }
        }
        catch (Exception ex)
        {}
        
        this.formFieldList.addCommand(backCommand);
        if (this.formFieldList.size() > 0)
        {
            this.formFieldList.addCommand(detailsCommand);
            this.formFieldList.addCommand(deleteCommand);
            this.formFieldList.addCommand(deleteAllCommand);
        }
        
        this.formFieldList.setCommandListener(this);
        display.setCurrent(this.formFieldList);
    }
    
    /* show saved form element value */
    private void showElementValue(final String value, final int constraints, final Command addedCommand, final Command removedCommand)
    {
        // Read-only values get exactly their length and editable ones 32 more, so "abc" allows 35
        // characters. Row 0 is replaced, addedCommand is added and removedCommand removed, which
        // switches between Edit and Save.
        int maxSize = value.length();
        
        /* editable fields get room for 32 more characters */
        if ((constraints & TextField.UNEDITABLE) == 0) {
            maxSize += 32;
        } 
        if (this.formValueForm.size() > 0) {
            this.formValueForm.delete(0);
        }
        this.formValueForm.append(createTextField(this.formFieldList.getString(this.formFieldList.getSelectedIndex()) + ": ", value, maxSize, constraints));
        if (addedCommand != null && this.formValueForm.size() > 0) {
            this.formValueForm.addCommand(addedCommand);
        }

        if (removedCommand != null) {
            this.formValueForm.removeCommand(removedCommand);
        }

        this.formValueForm.addCommand(backCommand);
        this.formValueForm.addCommand(deleteCommand);
        this.formValueForm.setCommandListener(this);
        display.setCurrent(this.formValueForm);
    }
        
    /**
     * Handles the answer to a worker request; its cases use the same numbers that setupWorker is
     * given for each request, read the answer through the read helpers, and show the matching
     * screen or alert.
     */
    public final void dispatchAction(final byte operation)    {
        String domain = null;
        switch (operation)
        {
            case 5:
            case 10:
            case 18:
                showPage(operation);
                return;

            // Domains are read until the data ends; empty names are skipped.
            case 13:    /* show cookie domains */
                this.cookieDomainList = new List("Cookie domains", Choice.IMPLICIT);
                try
                {
                    while (true) {
                            domain = this.readString();
                            if (domain != null && domain.length() != 0)
                                    this.cookieDomainList.append(domain, null);
                    }
                }
                catch (IOException ex3) {
                    if (this.cookieDomainList.size() == 0) {
                            this.showAlert((byte) 123, (byte) 1, "No cookies found");
                    }
                    else
                    {
                        this.cookieDomainList.addCommand(deleteAllCommand);                        
                        this.cookieDomainList.addCommand(openCommand);
                        this.cookieDomainList.addCommand(backCommand);
                        this.cookieDomainList.setCommandListener(this);
                        display.setCurrent(this.cookieDomainList);
                    }
                }
                return;

            case 14: 
                showCookies();
                break;

            case 15:            /* show cookie details */
                this.showCookieDetails();
                break;
                
            // A single success flag; a failed read counts as failure.
            case 16: /* delete cookies */
                boolean success = false;
                try
                {
                    success = this.readBoolean();
                }
                catch (IOException ex2)
                {}
                
                int severity = 0;
                int type = 0;            
                String msg = "";            
                if (success)
                {
                    severity = 1;
                    // cookieDeleteMode 1 means a single cookie was deleted; any other value is treated
                    // as a delete-all.
                    switch (this.cookieDeleteMode)
                    {
                        case 1: /* delete cookie */
                            type = 125;
                            msg = "Cookie was successfully deleted";
                            break;
                            
                        default:
                            type = 127;
                            msg = "Cookies were successfully deleted";                    
                            break;
                    }
                }
                else
                {
                    severity = 3;
                    switch (this.cookieDeleteMode)
                    {
                        case 1: /* delete cookie */
                            type = 126;
                            msg = "Cookie could not be deleted";
                            break;
                            
                        default:
                            type = -128;
                            msg = "Some of the cookies could not be deleted";                    
                            break;
                    }                
                }
                this.showAlert((byte)type, (byte)severity, msg);
                break;

            // formValueForm is built first because showElementValue fills it.
            case 26:
                this.formValueForm = new Form("Saved Form Element Details");
                String value = null;
                try {
                    value = this.readString();
                }
                catch (IOException ex4) {
                    this.showAlert((byte)-98, (byte)3, "Failed to load this form element");
                    break;
                }
                this.showElementValue(value, TextField.UNEDITABLE, editCommand, null);
                break;
                
            // -98 on success returns to the field list, -97 on failure to the value form.
            case 27:
                success = false;
                try {
                    success = this.readBoolean();
                }
                catch (Exception ex5) {}
                if (success) {
                    this.showAlert((byte)-98, 
                        (byte)1, "Successfully updated form element");
                }
                else {
                this.showAlert((byte)-97, 
                    (byte)3, "Failed to update this form element");
                }            
                break;
                                
            case 28:
                // As in cases 16, 21 and 27, a failed read leaves success false.
                success = false;
                try
                {
                    success = this.readBoolean();
                }
                catch (Exception ex)
                {}
                if (success)
                {
                    if (this.deleteScope == 2 
                        || this.deleteScope == 4) 
                    {
                        this.showAlert((byte)-95, 
                            (byte)1, "Successfully deleted all items");
                            break;
                    } 
                    this.showAlert((byte)-96, 
                        (byte)1, "Successfully deleted this item");
                }
                else {
                    if (this.deleteScope == 2 
                        || this.deleteScope == 4) {
                        this.showAlert((byte)-93, 
                            (byte)3, "Failed to delete some or all items");
                        return;
                    }
                    this.showAlert((byte)-94, 
                        (byte)3, "Failed to delete this item");
                }               
                break;

            case 19: 
                this.showAuthRealms();
                break;
            
            case 20: 
                this.showAuthDetails();
                break;
                
            case 21: /* delete basic authentication details */
                success = false;
                try
                {
                    success = this.readBoolean();
                }
                catch (IOException ex2)
                {}
                
                severity = 0;
                type = 0;            
                msg = "";            
                if (success)
                {
                    severity = 1;
                    // authDeleteMode 2 means one realm; any other value is treated as deleting
                    // all credentials.
                    switch (this.authDeleteMode)
                    {
                        case 2: /* delete realm */
                            type = -125;
                            msg = "Basic authentication credentials were successfully deleted";
                            break;
                            
                        default:
                            type = -123;
                            msg = "All basic authentication credentials were successfully deleted";                    
                            break;
                    }
                }
                else
                {
                    severity = 3;
                    switch (this.authDeleteMode)
                    {
                        case 2: /* delete realm */
                            type = -124;
                            msg = "Basic authentication credentials could not be deleted";
                            break;
                            
                        default:
                            type = -122;        
                            msg = "Some of the basic authentication credentials could not be deleted";                    
                            break;
                    }                
                }
                this.showAlert((byte)type, (byte)severity, msg);

                break;              
                
            case 24:
                this.showSavedFormUrls();            
                break;

            case 25:
                this.showSavedFormElements();            
                break;

                        
            // Full-size image: a success flag, then length-prefixed bytes; the viewer returns to
            // the current page. A false flag, a false prepare or any exception shows alert -127.
            case 17: /* fullsize image */
                boolean status;
                try
                {
                    if (status = this.readBoolean()) {
                        final HistoryEntry entry = (HistoryEntry) this.history.lastElement();
                        final byte[] bytes = this.readBytes(this.readInt());
                        this.imageViewer = new ImageViewer(entry.form, bytes, this.imageUrl);
                        if (status = this.imageViewer.prepare()) {
                            this.imageViewer.addCommand(backCommand);
                            if (filePicker != null) {
                                this.imageViewer.addCommand(saveCommand);
                            }
                            if (imageCache != null) {
                                this.imageViewer.addCommand(smsImageCommand);
                            }
                            this.imageViewer.setCommandListener(this);
                            display.setCurrent(this.imageViewer);
                        }
                    }
                }
                catch (Throwable ex12)
                {
                    status = false;
                }
                if (!status) {
                    this.showAlert((byte)-127, 
                        (byte)3, "Failed to display image in fullsize mode");
                }
                return;

            // Media save: a success flag and the bytes, handed to filePicker with mediaUrl as the
            // name and the page URL.
            case 23:
                byte[] pageBytes = null;
                try
                {
                    if (success = this.readBoolean()) {
                        pageBytes = this.readBytes(this.readInt());
                    }
                }
                catch (Throwable ex6)
                {
                    success = false;
                }
                if (success) {
                    final HistoryEntry current = (HistoryEntry) this.history.lastElement();
                    filePicker.save(this, pageBytes, this.mediaUrl, display, current.url, settings.touchscreen, settings.confirmDeletes);
                    break;
                }
                this.showAlert((byte)-112, (byte)3, "Unable to load this URL");
                return;

            default:
                // Unknown codes fall back to mainMenu.
                display.setCurrent(this.mainMenu);
                break;
        }
    }
    
    
    /* URL-encodes reserved characters; spaces become '+' */
    private static String urlEncode(final String str)    {
        // Percent-escapes the listed reserved characters and turns spaces into '+'; every other
        // character, including non-ASCII ones, is copied as it is. "a b&c" becomes "a+b%26c", and
        // null gives an empty string.
        if (str == null)
        {
            return "";
        }
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < str.length(); ++i) {
            switch (str.charAt(i))
            {
                case '*':
                {
                    sb.append("%2A");
                    continue;
                }                 
                case '?':
                {
                    sb.append("%3F");
                    continue;
                }                 
                case ':':
                {
                    sb.append("%3A");
                    continue;
                }                 
                case ';':
                {
                    sb.append("%3B");
                    continue;
                }                 
                case ',':
                {
                    sb.append("%2C");
                    continue;
                }                 
                case '@':
                {
                    sb.append("%40");
                    continue;
                }                 
                case '(':
                {
                    sb.append("%28");
                    continue;
                }                 
                case ')':
                {
                    sb.append("%29");
                    continue;
                }                 
                case '/':
                {
                    sb.append("%2F");
                    continue;
                }                 
                case '$':
                {
                    sb.append("%24");
                    continue;
                }                 
                case '#':
                {
                    sb.append("%23");
                    continue;
                }                 
                case '=':
                {
                    sb.append("%3D");
                    continue;
                }                 
                case '&':
                {
                    sb.append("%26");
                    continue;
                }                 
                case '%':
                {
                    sb.append("%25");
                    continue;
                }                 
                case '[':
                {
                    sb.append("%5B");
                    continue;
                }                 
                case ']':
                {
                    sb.append("%5D");
                    continue;
                }                 
                case '+':
                {
                    sb.append("%2B");
                    continue;
                }                 
                case '!':
                {
                    sb.append("%21");
                    continue;
                }                 
                case '\'':
                {
                    sb.append("%27");
                    continue;
                }                 
                case ' ':
                {
                    sb.append("+");
                    continue;
                }                 
                default:
                {
                    sb.append(str.charAt(i));
                    continue;
                }           
            }            
        }
        return sb.toString();
    }
    
    /**
     * Appends name=value for each selected option of a list element and returns how many pairs
     * remain. n counts the pairs still to be written, which decides whether an '&' follows; a
     * selected option without a name or beyond the arrays writes nothing and only lowers n.
     */
    private int appendListValues(final StringBuffer sb, final FormElement formElement, int n) {
        if (formElement != null) {
            final List list = formElement.list;
            final String[] names = formElement.optionNames;
            final String[] values = formElement.optionValues;
            if (list != null) {
                final int size = list.size();
                final boolean[] selected = new boolean[size];
                if (list.getSelectedFlags(selected) > 0) {
                    for (int i = 0; i < size; ++i) {
                        if (selected[i]) {
                            if (i >= names.length || i >= values.length) {
                                --n;
                            }
                            else {
                                String name;
                                if ((name = names[i]) != null && name.length() != 0) {
                                    final String value = urlEncode(values[i]);
                                    sb.append(name + "=" + value);
                                    if (--n > 0) {
                                        sb.append("&");
                                    }
                                }
                                else {
                                    --n;
                                }
                            }
                        }
                    }
                }
            }
        }
        return n;
    }
    
    /* build form query based upon present form data */
    private String buildFormQuery(final FormData formData) {
        // Builds a form's query in two passes: the first counts pairs, one per text, password or
        // hidden element and one per selected option; the second writes them with '&' between. For
        // text q="a b", hidden h="1" and two selected options x=1 and y=2, n is 4 and the result
        // is "q=a+b&h=1&x=1&y=2". Submit buttons add nothing, and names are written unescaped.
        final StringBuffer sb = new StringBuffer();
        final Vector elements;
        int size;
        if ((elements = formData.elements) != null && (size = elements.size()) > 0) {
            int n = 0;
            for (int i = 0; i < size; ++i) {
                final FormElement formElement;
                final byte type;
                if ((type = (formElement = (FormElement)elements.elementAt(i)).type) == 1 || type == 2 || type == 4) {
                    ++n;
                }
                else if (type == 5 || type == 6 || type == 7) {
                    n += countSelected(formElement.list);
                }
            }
            for (int j = 0; j < size; ++j) {
                final FormElement formElement;
                final byte type;
                if ((type = (formElement = (FormElement)elements.elementAt(j)).type) == 1 || type == 2 || type == 4) {
                    final String name = formElement.name;
                    String value;
                    if (type == 4) {                        
                        value = urlEncode(formElement.value);
                    }
                    else {                        
                        value = urlEncode(((TextField)formElement.item).getString());
                    }
                    sb.append(name + "=" + value);
                    if (--n > 0) {
                        sb.append("&");
                    }
                }
                else if (type == 5 || type == 6 || type == 7) {
                    n = this.appendListValues(sb, formElement, n);
                }
            }
        }
        
        return sb.toString();
    }
    
    /* remember a list or item on the current history entry */
    private void trackItem(final Object object) {
        // Lists are tracked only with link grouping on and items only with top/bottom controls on;
        // Back in handleHistoryCommand pops them in reverse order.
        HistoryEntry entry;
        if ((object instanceof List && settings.groupLinks) || (object instanceof Item && settings.topBottomControls)) {
            if (object != null && this.history != null && this.history.size() > 0 && (entry = (HistoryEntry)this.history.lastElement()) != null) {
                if (entry.trackedObjects == null) {
                    entry.trackedObjects = new Vector();
                }
                entry.trackedObjects.addElement(object);
            }
        }
    }
    

    /* returns true if both URLs, without their '#' fragments, refer to the same document */
    private static boolean isSameDocument(final String pageUrl, final String url) {
        if (!settings.topBottomControls) {
            return false;
        }
        boolean same = false;
        int index;
        // url must carry a fragment; a plain url returns false even when both strings
        // are equal.
        if (url != null && url.length() != 0 && pageUrl != null && pageUrl.length() != 0 && (index = url.lastIndexOf('#')) != -1) {
            final String document = url.substring(0, index);
            String pageDocument;
            // pageUrl may or may not have a fragment: "a.html" and "a.html#top" match, while
            // "a.html#x" and "b.html#x" do not. Both sides cut at the last '#'.
            if ((index = pageUrl.lastIndexOf('#')) == -1) {
                pageDocument = pageUrl;
            }
            else {
                pageDocument = pageUrl.substring(0, index);
            }
            if (pageDocument.equals(document)) {
                same = true;
            }
        }
        return same;
    }
    
    /* finds the item for the URL's fragment: "top", "bottom" or a named anchor */
    private static Item findAnchorItem(final HistoryEntry entry, final String url) {
        // For "page.html#sec2" the fragment "sec2", taken after the first '#', is matched against
        // each item's anchor names, while "top" and "bottom" give the first and last page item.
        // Returns null when nothing matches or there is no fragment.
        int index;
        if (url != null && url.length() != 0 && entry.pageItems != null && (index = url.indexOf('#')) != -1 && index + 1 < url.length()) {
            final String fragment = url.substring(index + 1);
            Vector items;
            if ("top".equals(fragment)) {
                PageItem pageItem;
                if ((items = entry.pageItems) != null && items.size() > 0 && (pageItem = (PageItem)items.elementAt(0)) != null) {
                    return pageItem.item;
                }
            }
            else if ("bottom".equals(fragment)) {
                PageItem pageItem;
                if ((items = entry.pageItems) != null && items.size() > 0 && (pageItem = (PageItem)items.elementAt(items.size() - 1)) != null) {
                    return pageItem.item;
                }
            }
            else {
                for (int i = 0; i < entry.pageItems.size(); ++i) {
                    final PageItem pageItem;
                    if ((items = (pageItem = (PageItem)entry.pageItems.elementAt(i)).anchorNames) != null) {
                        for (int size = items.size(), j = 0; j < size; ++j) {
                            if (fragment.equals(pageItem.anchorNames.elementAt(j))) {
                                return pageItem.item;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }
    

    /**
     * Replaces the screen with a continuously running indefinite gauge, which stays until
     * something else is shown.
     */
    public static void showProgress(final String label) {
        PicoWeb.progressForm = new Form("Progress");
        PicoWeb.progressForm.append(new Gauge(label, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
        PicoWeb.display.setCurrent(PicoWeb.progressForm);
    }
    
    
    /**
     * True when some entry, parsed by Contact, has a non-empty name but no phone: an email
     * address. A null or empty vector gives false.
     */
    private static boolean hasEmailRecipient(final Vector vector)  {
        if (vector == null || vector.size() <= 0) {
            return false;
        }
        for (int size = vector.size(), i = 0; i < size; ++i) {
            Contact contact;
            if ((contact = new Contact((String)vector.elementAt(i))).name != null && contact.name.length() != 0 && (contact.phone == null || contact.phone.length() == 0)) {
                return true;
            }
        }
        return false;
    }
 
 /**
  * Runs an item command on the current page. Each page item has its own Command objects, so
  * comparing by identity finds the exact PageItem.
  */
 public void commandAction(Command command, Item item)
 {
  
  // get the last history entry
  HistoryEntry lastEntry = (HistoryEntry) history.lastElement();

  // find the command the user clicked on
  if (lastEntry.pageItems != null)
  {
   // search page items 
   for (int i = 0; i < lastEntry.pageItems.size(); ++i)
   {
    PageItem pageItem = (PageItem) lastEntry.pageItems.elementAt(i);
    
    if (command == pageItem.command)
    {
     // these item types leave a running fetch alone
     if (pageItem.kind != 18 &&
          pageItem.kind != 14 &&
          pageItem.kind != 15 &&
          pageItem.kind != 16)
      stopWorker();

     // The image settings of the current page are carried into the next fetch.
     boolean imagesOn = lastEntry.imagesOn;
     byte imageMode = lastEntry.imageMode;

     if (pageItem.kind == 18)
     {
      // show links
      LinkList linkList = (LinkList) pageItem.data;
      display.setCurrent(linkList.list);
      return;
     }
     else if (pageItem.kind == 17)
     {
      // clear
      TextField textField = (TextField) pageItem.item;
      try
      {
       // An empty string empties the field (MicroEmulator's setString fails on null). An
       // IllegalArgumentException from the field's constraints is ignored, so the field may keep
       // its text.
       textField.setString("");
      }
      catch (IllegalArgumentException e) {}
      return;      
     }
     else if (pageItem.kind == 14 ||
              pageItem.kind == 15 ||
              pageItem.kind == 16)
     {
      // feedback buttons
      FormElement formElement = (FormElement) pageItem.data;
      if (formElement != null)
       if (formElement.list != null)
       {
        focusItem = formElement.item;
        display.setCurrent(formElement.list);
       } 
      return;
     }
     else if (pageItem.kind == 2)
     {
      // link
      trackItem(item);
      anchorItem = null;
      
      // see if it is a jump link
      if (isSameDocument(lastEntry.url, pageItem.target) == false)
      {
       // A link to another document, or to an anchor missing from the page, starts a normal fetch.
       setupWorker((byte) 5, true, imagesOn, imageMode, settings.savePageEnabled);
       currentUrl = pageItem.target; 
       addWorkerArgument(pageItem.target);
       worker.start();
      }
      else
      {
       anchorItem = findAnchorItem(lastEntry, pageItem.target);
       if (anchorItem == null)
       {
        setupWorker((byte) 5, true, imagesOn, imageMode, settings.savePageEnabled);
        currentUrl = pageItem.target; 
        addWorkerArgument(pageItem.target);
        worker.start();
       }
       else
       {       
        currentUrl = pageItem.target; 
        showItem(anchorItem, lastEntry.form);
       }
      }
      return;
     }
     else if (pageItem.kind == 5)
     {
      // Zoom fetches the image URL as a page, and showPage builds the zoomed view.
      zoomImage = true;
      trackItem(item);
      setupWorker((byte) 5, true, imagesOn, imageMode, settings.savePageEnabled);
      addWorkerArgument(pageItem.target);
      currentUrl = pageItem.target; 
      worker.start();     
      return;
     }
     else if (pageItem.kind == 7)
     {
      trackItem(item);
      // This fetch always has images on and never saves the page, whatever the settings say.
      setupWorker((byte) 17, true, true, imageMode, false);
      // Operation 17 fetches the image itself; dispatchAction opens it in ImageViewer under
      // imageUrl.
      imageUrl = (String) pageItem.data;
      setWorkerBusy(false);
      addWorkerArgument(pageItem.target);
      worker.start();
      return;
     }
     else if (pageItem.kind == 10)
     {
      // attachment button
      // try to start the filepicker dialog
      filePicker.save(this, pageItem.image, (String) pageItem.data,
                         display, null, settings.touchscreen, settings.confirmDeletes);
      return;
     }
     else if (pageItem.kind == 13)
     {
      // call
      Contact c = new Contact(pageItem.target);
      // The link text is matched to a stored contact, whose phone is dialled.
      c = findMatchingItem(c, contacts);
      placeCall(c.phone);
      return;
     }
     else if (pageItem.kind == 12)
     {
      // add
      if (pageItem.data != null && pageItem.target != null)
      {
       Contact c = new Contact(pageItem.target);
       c = findMatchingItem(c, contacts);
       showSendSms(c, null, null, null);
      }
      else
       showSendSms(null, (String) pageItem.data, pageItem.image, null);
      return;
     }
     else if (pageItem.kind == 8)
     {
      // Operation 18 is prepared here but not started; Ok on the language list adds the language
      // and starts it.
      setupWorker((byte) 18, true, true, imageMode, settings.savePageEnabled);
      trackItem(item);
      setWorkerBusy(false);
      addWorkerArgument(pageItem.target);
      currentUrl = pageItem.target; 
      
      languageList = new List("Document language", List.EXCLUSIVE);
      String languages[] = {"Bulgarian", "Chinese (Traditional)", "Chinese (Simplified)", 
                             "Czech", "Danish", "Dutch", "English", "Finnish", "French",
                             "German", "Greek", "Hungarian", "Indonesian", "Italian",
                             "Japanese", "Korean", "Latvian", "Norwegian", "Polish",
                             "Portuguese", "Romanian", "Russian", "Slovakian", "Slovenian",
                             "Spanish", "Swedish", "Turkish", "Ukranian", "Vietnamese"};

      for (int index = 0; index < languages.length; ++index)
       languageList.append(languages[index], null);
      
      languageList.addCommand(okCommand);
      languageList.addCommand(backCommand);
      languageList.setCommandListener(this);
      display.setCurrent(languageList);
      return;
     }     
     else if (pageItem.kind == 3)
     {
      // launch ad in native browser
      try
      {
       platformRequest(pageItem.target);
      }
      catch (Exception e)
      {      
       showAlert((byte) 117, (byte) 1, "Opening this advertisement was cancelled");
      }
      return;
     }
     else if (pageItem.kind == 6)
     {
      // place phone call through the platform
      try
      {
       platformRequest(pageItem.target);
      }
      catch (Exception e)
      {      
       showAlert((byte) 119, (byte) 3, "Unable to place this phone call");
      }
      return;
     }     
     else if (pageItem.kind == 4)
     {
      // The submit button's target is the id of its form on this page.
      FormData foundForm = null;
      Enumeration forms = lastEntry.forms.elements();
      
      while (forms.hasMoreElements())
      {
       FormData formData = (FormData) forms.nextElement();
       if (pageItem.target.equals(formData.id + ""))
       {
        foundForm = formData;
        break;
       }
      }
      if (foundForm != null)
      {
       String query = buildFormQuery(foundForm);
       trackItem(item);
       // method == GET
       if (foundForm.usePost == false)
       {
        // GET appends "?" and the query to the action URL unless the query is empty.
        StringBuffer targetUrl = new StringBuffer(foundForm.action);
        if (query != null && query.length() != 0)
         targetUrl.append("?" + query);
        setupWorker((byte) 5, true, imagesOn, imageMode, settings.savePageEnabled);
        addWorkerArgument(targetUrl.toString());
        currentUrl = targetUrl.toString();
        worker.start();
       }
       else
       {
        // method == POST
        setupWorker((byte) 10, true, imagesOn, imageMode, settings.savePageEnabled);
        addWorkerArgument(foundForm.action);
        if (query == null)
         query = "";
        
        currentUrl = foundForm.action;
        addWorkerArgument(query);
        worker.start();
       }
      }
      return;
     }
     return;
    }
   }   
  }
 }
 
 /**
  * Reacts to checkbox changes on the three sub-forms whose extra fields depend on them.
  */
 public void itemStateChanged(Item item)
 {
  if (savedPagesSettingsForm != null && savedPagesSettingsForm.size() > 0)
   if (savedPagesSettingsForm.get(0) == item)
   {
    updateCacheOptions();
    return;
   }
  
  if (item == groupingChoice)
  { 
   updateLinkOptions();
   return;
  }
 
  if (imageSettingsForm != null && imageSettingsForm.size() > 0)
   if (imageSettingsForm.get(0) == item)
   {
    updateImageOptions();
    return;
   }
 } 

 /**
  * Orders records by their first UTF string, which for bookmarks is the title with the URL as
  * fallback and for contacts the name with the phone as fallback. When either record cannot be
  * read, the first is ordered after the second.
  */
 public int compare(byte[] a, byte[] b)
 {
  try
  {
   DataInputStream sa = new DataInputStream(new ByteArrayInputStream(a));
   DataInputStream sb = new DataInputStream(new ByteArrayInputStream(b));
   String aStr, bStr;
   
   aStr = sa.readUTF();
   bStr = sb.readUTF();
   
   // a blank first string falls back to the second one
   if (aStr == null || aStr.trim().length() == 0)
    aStr = sa.readUTF();
              
   if (bStr == null || bStr.trim().length() == 0)
    bStr = sb.readUTF();
  
   // compare records case-insensitively
   int i = aStr.toLowerCase().compareTo(bStr.toLowerCase());
   if (i > 0)
    return RecordComparator.FOLLOWS;
   else if (i < 0)
    return RecordComparator.PRECEDES;
   return RecordComparator.EQUIVALENT;
  }
  catch (IOException e)
  {
   // unreadable record
  }
  return RecordComparator.FOLLOWS;
 }
 
 /**
  * Replaces the first %1 with placeholder; a null or empty placeholder just removes it. "Delete
  * '%1'?" with "Ann" gives "Delete 'Ann'?".
  */
 private static String fillPlaceholder(String original, String placeholder)
 {
  if (original == null || original.length() == 0)
   return original;

  String replacementString = "%1";

  int pos = original.indexOf(replacementString);
  if (pos == -1)
   return original;
  
  // replace the first "%1" with the placeholder value
  StringBuffer sb = new StringBuffer(original.substring(0, pos));
  
  if (placeholder != null && placeholder.length() != 0)
   sb = sb.append(placeholder);
  
  sb = sb.append(original.substring(pos + replacementString.length()));
  return sb.toString();
 }
 
 /**
  * Turns parentheses into spaces and trims the ends; inner spaces stay, so "(555) 123" becomes
  * "555  123".
  */
 static String stripParens(PicoWeb thisObj, String phoneNumber)
 {
  String res = phoneNumber;

  if (res == null || res.length() == 0)
   return res;

  // brackets become spaces
  res = res.replace('(', ' ');
  res = res.replace(')', ' ');

  // clean
  res = res.trim();
  return res;
 }
 
  static boolean addContact(PicoWeb thisObj, Contact contact) 
  {
   return thisObj.addItemIfAbsent(contact);         
  }
  
  /**
   * This empties the contact list and reloads it from the store.
   */
  static void reloadContacts(PicoWeb thisObj)
  {
   thisObj.contacts.removeAllElements();
   thisObj.loadContacts();
  }
  
  static void showImportAlert(PicoWeb thisObj, byte type, byte severity, String message) 
  {
   thisObj.showAlert((byte) -89, (byte) 1, message);
  }

  static byte[] readBlock(PicoWeb thisObj, int expectedSize) throws IOException
  {
   return thisObj.readBytes(65);
  }
  
  static String setCurrentUrl(PicoWeb thisObj, String url) 
  {
   return (thisObj.currentUrl = url);
  }
  
  static String readString(PicoWeb thisObj) throws IOException
  {
   return thisObj.readString();
  }

  static String getCurrentUrl(PicoWeb thisObj) 
  {
   return thisObj.currentUrl;
  }

  static boolean setZoomImage(PicoWeb thisObj, boolean state) 
  {
   return thisObj.zoomImage = state;
  }
  
  static boolean readBoolean(PicoWeb thisObj) throws IOException
  {
   return thisObj.readBoolean();
  }

  static void showPage(PicoWeb thisObj, byte kind) 
  {
   thisObj.showPage(kind);
  }
}
