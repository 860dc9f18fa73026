package com.weldatec.picoweb;

import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import com.weldatec.files.FilePicker;
import com.weldatec.cookies.CookieStore;
import com.weldatec.images.ImageCache;

public class PicoWeb extends MIDlet implements CallbackHandler, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {
    public static long startTime = 0L;
    private static Display display;
    private List mainList;
    
    private List contactMenuList;               /* cookie domains */
    private Form cookieForm;                    /* cookie details */
    private int contactMode;
        
    private Form authForm;                      /* basic authentication details */
    private int authDeleteTarget;
    private String contentType;
    Vector history;
    private List selectionList;
    private Vector toSelected;
    private Vector pendingItems;
    private int bookmarksIndex;
    private int elementIndex;
    private List emptyContactList = null;        
    
    public static int fetchState = 0;
    private static Form progressForm;
    public static boolean busy;
    public static boolean busy2;
    
    private List firstChoiceList;               /* saved form URLs */
    private List fileList;                      /* saved form elements */
    private Form elementDetails;                /* element details */
    private int deleteScope = -1;               
     
    private static Command okCommand;
    private static Command smsImageCommand = new Command("SMS image", Command.SCREEN, 5);
    static final Command cancelCommand;
    private static Command saveCommand;
    private static Command deleteCommand;
    private static Command deleteAllCommand;
    private static Command backCommand2;
    private static Command loadCommand;
    private static Command editCommand2;    
    private static Command clearAllCommand;
    
    public static Settings settings;
    
    public static String brandName;
    public static String appName;
    
    private static Font labelFont;  /* used in details page */

    private String pendingPayload = null;
    
    private ImageViewer imageViewer = null;    /* image viewer */

    public static CookieStore cookieStore;
    public static FilePicker attachmentPicker;
    public static ImageCache smsSender;
    
    
    
    /**
     * Reads name/value pairs until readString throws IOException, the only way out of the loop. A
     * name read without its value is dropped.
     */
    private void showCookieDetails() /* display cookie details */
    {       
        cookieForm = new Form("Cookie details");
        try    {
            while (true) /* show details for this cookie */
            {
                final String getString = this.readString();
                final String getString2 = this.readString();
                StringItem stringItem;
                (stringItem = new StringItem(null, getString + ": ")).setFont(labelFont);
                cookieForm.append(stringItem);
                this.cookieForm.append(getString2 + "\n");
            }
        }
        catch (IOException ex)  {}
        
        this.cookieForm.addCommand(deleteCommand);
        this.cookieForm.addCommand(backCommand2);
        this.cookieForm.setCommandListener(this);
        display.setCurrent(this.cookieForm);
    }

    /* appends a label and the next value read to the authentication form */
    private void appendDetail(final String label) throws IOException {
        final String value = this.readString();
        StringItem stringItem;
        (stringItem = new StringItem(null, label + ": ")).setFont(labelFont);
        this.authForm.append(stringItem);
        this.authForm.append(value + "\n");
    }

   private void showAuthDetails()    {
        this.authForm = new Form("Basic Authentication details");

        // Reads realm, username, password triples until IOException. Each label is appended only
        // after its value is read, so a stream ending mid-triple leaves a partial entry on screen.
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
        this.authForm.addCommand(backCommand2);
        this.authForm.setCommandListener(this);
        display.setCurrent(this.authForm);
    }

         
    /* show saved form URLs */
    private void showSavedFormUrls()  {
        this.firstChoiceList = new List("Saved Form URLs", Choice.IMPLICIT);
        // Catches any Exception, not just IOException, so any failure while reading ends the list.
        try    {
            while (true) {
                    this.firstChoiceList.append(this.readString(), null);
            }
        }
        catch (Exception ex)
        {}
      
        this.firstChoiceList.addCommand(backCommand2);

        // Load and delete commands only make sense on a non-empty list; an empty list offers Back
        // alone.
        if (this.firstChoiceList.size() > 0) {
            this.firstChoiceList.addCommand(loadCommand);
            this.firstChoiceList.addCommand(deleteCommand);
            this.firstChoiceList.addCommand(deleteAllCommand);
        } 
        
        this.firstChoiceList.setCommandListener(this);
        display.setCurrent(this.firstChoiceList);        
    }
    
    /* show saved form elements */
    private void showSavedFormElements()  {
        this.fileList = new List("Saved Form Elements", Choice.IMPLICIT);
        try      {
            while (true)  {
                    this.fileList.append(this.readString(), null);
            }
        }
        catch (Exception ex)
        {}
        
        this.fileList.addCommand(backCommand2);
        // Clear-all and delete commands appear only when at least one element was read.
        if (this.fileList.size() > 0)
        {
            this.fileList.addCommand(clearAllCommand);
            this.fileList.addCommand(deleteCommand);
            this.fileList.addCommand(deleteAllCommand);
        }
        
        this.fileList.setCommandListener(this);
        display.setCurrent(this.fileList);
    }
    
    /* show saved form element value */
    private void showElementValue(final String s, final int viewKeyboardBits, final Command command, final Command command2)
    {
        int n = s.length();
        
        /* editable fields get room for 32 more characters */
        if ((viewKeyboardBits & TextField.UNEDITABLE) == 0) {
            n += 32;
        } 
        // Drops the previous field so the form always holds exactly one.
        if (this.elementDetails.size() > 0) {
            this.elementDetails.delete(0);
        }
        this.elementDetails.append(createTextField(this.fileList.getString(this.fileList.getSelectedIndex()) + ": ", s, n, viewKeyboardBits));
        if (command != null && this.elementDetails.size() > 0) {
            this.elementDetails.addCommand(command);
        }

        if (command2 != null) {
            this.elementDetails.removeCommand(command2);
        }

        this.elementDetails.addCommand(backCommand2);
        this.elementDetails.addCommand(deleteCommand);
        this.elementDetails.setCommandListener(this);
        display.setCurrent(this.elementDetails);
    }
        
    /**
     * Handles a response code from the background reader; each case reads its own data with
     * readString, readBoolean, readInt or readBytes, so the read order here must match what was
     * written.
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

            case 13:    /* show cookie domains */
                this.contactMenuList = new List("Cookie domains", Choice.IMPLICIT);
                try
                {
                    // Empty or null domain names are skipped; IOException marks the end of the
                    // domains.
                    while (true) {
                            domain = this.readString();
                            if (domain != null && domain.length() != 0)
                                    this.contactMenuList.append(domain, null);
                    }
                }
                catch (IOException ex3) {
                    // Nothing to list: an alert replaces the empty list.
                    if (this.contactMenuList.size() == 0) {
                            this.showAlert((byte) 123, (byte) 1, "No cookies found");
                    }
                    else
                    {
                        this.contactMenuList.addCommand(deleteAllCommand);                        
                        this.contactMenuList.addCommand(loadCommand);
                        this.contactMenuList.addCommand(backCommand2);
                        this.contactMenuList.setCommandListener(this);
                        display.setCurrent(this.contactMenuList);
                    }
                }
                return;

            case 14: 
                showLogHistory();
                break;

            case 15:            /* show cookie details */
                this.showCookieDetails();
                break;
                
            case 16: /* delete cookies */
                // A failed read leaves success false, so the failure alert is shown.
                boolean success = false;
                try
                {
                    success = this.readBoolean();
                }
                catch (IOException ex2)
                {}
                
                int getErrorInfo = 0;
                int someError = 0;            
                String msg = "";            
                // Second showAlert argument is 1 on success and 3 on failure throughout this
                // method.
                if (success)
                {
                    getErrorInfo = 1;
                    // contactMode 1 means a single cookie was deleted; any other value is treated
                    // as a delete-all.
                    switch (this.contactMode)
                    {
                        case 1: /* delete cookie */
                            someError = 125;
                            msg = "Cookie was successfully deleted";
                            break;
                            
                        default:
                            someError = 127;
                            msg = "Cookies were successfully deleted";                    
                            break;
                    }
                }
                else
                {
                    getErrorInfo = 3;
                    switch (this.contactMode)
                    {
                        case 1: /* delete cookie */
                            someError = 126;
                            msg = "Cookie could not be deleted";
                            break;
                            
                        default:
                            // -128 is still a valid byte, so the cast keeps it unchanged.
                            someError = -128;
                            msg = "Some of the cookies could not be deleted";                    
                            break;
                    }                
                }
                this.showAlert((byte)someError, (byte)getErrorInfo, msg);
                break;

            case 26:
                this.elementDetails = new Form("Saved Form Element Details");
                String formElement = null;
                try {
                    formElement = this.readString();
                }
                catch (IOException ex4) {}
                this.showElementValue(formElement, TextField.UNEDITABLE, editCommand2, null);
                break;
                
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
                success = true;
                try
                {
                    // Unlike cases 16, 21 and 27, success starts as true here, so a failed read
                    // reports the deletion as successful.
                    success = this.readBoolean();
                }
                catch (Exception ex)
                {}
                if (success)
                {
                    // deleteScope 2 or 4 means every item was deleted; other values mean one item.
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
                        // return and break do the same here, since nothing follows the switch.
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
                
                getErrorInfo = 0;
                someError = 0;            
                msg = "";            
                if (success)
                {
                    getErrorInfo = 1;
                    // authDeleteTarget 2 means one realm; any other value is treated as deleting
                    // all credentials.
                    switch (this.authDeleteTarget)
                    {
                        case 2: /* delete realm */
                            someError = -125;
                            msg = "Basic authentication credentials were successfully deleted";
                            break;
                            
                        default:
                            someError = -123;
                            msg = "All basic authentication credentials were successfully deleted";                    
                            break;
                    }
                }
                else
                {
                    getErrorInfo = 3;
                    switch (this.authDeleteTarget)
                    {
                        case 2: /* delete realm */
                            someError = -124;
                            msg = "Basic authentication credentials could not be deleted";
                            break;
                            
                        default:
                            someError = -122;        
                            msg = "Some of the basic authentication credentials could not be deleted";                    
                            break;
                    }                
                }
                this.showAlert((byte)someError, (byte)getErrorInfo, msg);

                break;              
                
            case 24:
                this.showSavedFormUrls();            
                break;

            case 25:
                this.showSavedFormElements();            
                break;

                        
            case 17: /* fullsize image */
                // status is set inside the conditions, and every failure, including an empty
                // history, a bad length, running out of memory or prepare() returning false, ends
                // in the alert below.
                boolean status;
                try
                {
                    if (status = this.readBoolean()) {
                        // The image belongs to the page at the top of history.
                        final HistoryEntry entry = (HistoryEntry) this.history.lastElement();
                        final byte[] bytes = this.readBytes(this.readInt());
                        this.imageViewer = new ImageViewer(entry.url, bytes, this.pendingPayload);
                        if (status = this.imageViewer.prepare()) {
                            this.imageViewer.addCommand(backCommand2);
                            // Save and SMS are offered only when the matching helper exists.
                            if (attachmentPicker != null) {
                                this.imageViewer.addCommand(saveCommand);
                            }
                            if (smsSender != null) {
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

            case 23:
                byte[] pageBytes = null;
                try
                {
                    // success is shared with case 16 through the switch scope; it is assigned here
                    // before use, and a throw resets it to false.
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
                    attachmentPicker.open(this, pageBytes, this.contentType, display, current.url, settings.saveDirectory, settings.saveMode);
                    break;
                }
                this.showAlert((byte)-112, (byte)3, "Unable to load this URL");
                return;

            default:
                // Unknown codes fall back to emptyContactList.
                display.setCurrent(this.emptyContactList);
                break;
        }
    }
    
    
    /* URL-encodes reserved characters; spaces become '+' */
    private static String urlEncode(final String str)    {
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
                // '%' is always escaped, so text that is already encoded is encoded twice: "%20"
                // becomes "%2520".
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
     * Appends name=value pairs for the selected options and returns the remaining pair count. A
     * selected index without a name, without a value slot, or with an empty name still uses up one
     * count, keeping the '&' placement in step with the first pass of buildFormQuery.
     */
    private int appendListValues(final StringBuffer sb, final FormElement formElement, int n) {
        if (formElement != null) {
            final List giveList = formElement.optionList;
            final String[] names = formElement.optionNames;
            final String[] values = formElement.optionValues;
            if (giveList != null) {
                final int size = giveList.size();
                final boolean[] array = new boolean[size];
                if (giveList.getSelectedFlags(array) > 0) {
                    for (int i = 0; i < size; ++i) {
                        if (array[i]) {
                            if (i >= names.length || i >= values.length) {
                                --n;
                            }
                            else {
                                String str;
                                if ((str = names[i]) != null && str.length() != 0) {
                                    final String urlEncode = urlEncode(values[i]);
                                    sb.append(str + "=" + urlEncode);
                                    // The separator follows only while later pairs remain, so the
                                    // final pair gets none.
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
        final StringBuffer sb = new StringBuffer();
        final Vector vector;
        int size;
        // No elements gives an empty query.
        if ((vector = formData.elements) != null && (size = vector.size()) > 0) {
            // First pass counts every name=value pair that will be written, so the second pass
            // knows which pair is last.
            int n = 0;
            for (int i = 0; i < size; ++i) {
                final FormElement formElement;
                final byte type;
                // Types 1, 2 and 4 each give one pair; types 5, 6 and 7 give one per selected
                // option.
                if ((type = (formElement = (FormElement)vector.elementAt(i)).type) == 1 || type == 2 || type == 4) {
                    ++n;
                }
                else if (type == 5 || type == 6 || type == 7) {
                    n += countSelectedItems(formElement.optionList);
                }
            }
            // Second pass writes the pairs; n counts down the pairs still to come, so '&' goes
            // only between pairs and never trails. Two text fields a="1" and b="x y" give
            // "a=1&b=x+y".
            for (int j = 0; j < size; ++j) {
                final FormElement formElement2;
                final byte type2;
                if ((type2 = (formElement2 = (FormElement)vector.elementAt(j)).type) == 1 || type2 == 2 || type2 == 4) {
                    final String name = formElement2.name;
                    String str;
                    // Type 4 sends its stored value; types 1 and 2 read the text currently in
                    // their TextField. Names are sent without encoding.
                    if (type2 == 4) {                        
                        str = urlEncode(formElement2.value);
                    }
                    else {                        
                        str = urlEncode(((TextField)formElement2.item).getString());
                    }
                    sb.append(name + "=" + str);
                    if (--n > 0) {
                        sb.append("&");
                    }
                }
                else if (type2 == 5 || type2 == 6 || type2 == 7) {
                    n = this.appendListValues(sb, formElement2, n);
                }
            }
        }
        
        return sb.toString();
    }
    
    /* remember a list or item on the current history entry */
    private void trackItem(final Object o) {
        HistoryEntry lastElement;
        if ((o instanceof List && settings.rememberLists) || (o instanceof Item && settings.anchorNavigation)) {
            if (o != null && this.history != null && this.history.size() > 0 && (lastElement = (HistoryEntry)this.history.lastElement()) != null) {
                if (lastElement.trackedObjects == null) {
                    lastElement.trackedObjects = new Vector();
                }
                lastElement.trackedObjects.addElement(o);
            }
        }
    }
    

    /* returns true if both URLs, without their '#' fragments, refer to the same document */
    private static boolean isSameDocument(final String str, final String str2) {
        // With anchor navigation off no URL counts as the same document, so every link is loaded
        // as a new page.
        if (!settings.anchorNavigation) {
            return false;
        }
        boolean same = false;
        int index;
        // 35 is '#'. str2 must carry a fragment; a plain str2 returns false even when both strings
        // are equal.
        if (str2 != null && str2.length() != 0 && str != null && str.length() != 0 && (index = str2.lastIndexOf(35)) != -1) {
            final String substring = str2.substring(0, index);
            String substring2;
            // str may or may not have a fragment: "a.html" and "a.html#top" match, while
            // "a.html#x" and "b.html#x" do not. Both sides cut at the last '#'.
            if ((index = str.lastIndexOf(35)) == -1) {
                substring2 = str;
            }
            else {
                substring2 = str.substring(0, index);
            }
            if (substring2.equals(substring)) {
                same = true;
            }
        }
        return same;
    }
    
    /* finds the item for the URL's fragment: "top", "bottom" or a named anchor */
    private static Item findAnchorItem(final HistoryEntry historyEntry, final String s) {
        int index;
        // Cuts at the first '#'. A bare trailing '#' ("page#") gives null.
        if (s != null && s.length() != 0 && historyEntry.pageItems != null && (index = s.indexOf(35)) != -1 && index + 1 < s.length()) {
            final String substring = s.substring(index + 1);
            Vector items;
            // "top" and "bottom" are tested before named anchors, so an anchor actually named
            // "top" or "bottom" is never looked up by name.
            if ("top".equals(substring)) {
                PageItem pageItem;
                if ((items = historyEntry.pageItems) != null && items.size() > 0 && (pageItem = (PageItem)items.elementAt(0)) != null) {
                    return pageItem.item;
                }
            }
            else if ("bottom".equals(substring)) {
                PageItem pageItem2;
                if ((items = historyEntry.pageItems) != null && items.size() > 0 && (pageItem2 = (PageItem)items.elementAt(items.size() - 1)) != null) {
                    return pageItem2.item;
                }
            }
            else {
                // Returns the first item carrying a matching anchor name.
                for (int i = 0; i < historyEntry.pageItems.size(); ++i) {
                    final PageItem pageItem3;
                    if ((items = (pageItem3 = (PageItem)historyEntry.pageItems.elementAt(i)).anchorNames) != null) {
                        for (int size = items.size(), j = 0; j < size; ++j) {
                            if (substring.equals((String)pageItem3.anchorNames.elementAt(j))) {
                                return pageItem3.item;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }
    

    public static void showProgress(final String label) {
        (PicoWeb.progressForm = new Form("Progress")).append(new Gauge(label, false, Gauge.INDEFINITE, 2));
        PicoWeb.display.setCurrent(PicoWeb.progressForm);
    }
    
    
    /**
     * True when some entry, parsed by Contact, has a non-empty name but a null or empty value. A
     * null or empty vector gives false.
     */
    private static boolean hasEmptyField(final Vector vector)  {
        if (vector == null || vector.size() <= 0) {
            return false;
        }
        for (int size = vector.size(), i = 0; i < size; ++i) {
            Contact contact;
            if ((contact = new Contact((String)vector.elementAt(i))).name != null && contact.name.length() != 0 && (contact.value == null || contact.value.length() == 0)) {
                return true;
            }
        }
        return false;
    }
}
