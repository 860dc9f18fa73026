package com.weldatec.picoweb;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;

public class PicoWeb extends MIDlet implements CallbackHandler, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator
{

    public static String appName;
    public static String brandName;
    public static String defaultSearchUrl;
    private static Command okCommand;
    static final Command cancelCommand;
    static final Command okCommand2;
    private static Command backCommand2;
    private String currentUrl;
    private Vector history;
    private Vector contacts = new Vector();
    private static Display display;
    
    private static Item focusedItem = null;
    private static Item adItem;
    private boolean cancelled = false;
    private String pendingPostData = null;
    public static Settings settings;
    private List bookmarkList2;
    public static int fetchState = 0;
    public static boolean initialized;
    private BrowserView browserView;
    private String statusMessage;
    private Form mainForm;
    private Displayable returnScreen;
    private int selectedIndex;
    private PageWorker worker = null;
    public static com.weldatec.capture.CaptureManager captureManager;
    public static com.weldatec.filepicker.FilePicker attachmentPicker;
    public static com.weldatec.bookmarks.BookmarkStore bookmarkStore;
    public static com.weldatec.messaging.MessageComposer messageComposer;
 
 /**
  * This handler relies on history being non-empty, because lastElement throws on an empty Vector.
  * Only the first page item whose command matches is handled, and a command that matches nothing
  * does nothing.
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
     if (pageItem.type != 18 &&
          pageItem.type != 14 &&
          pageItem.type != 15 &&
          pageItem.type != 16)
      stopWorker();

     // The reload flag and language of the current page are carried into the next fetch.
     boolean reloadImages = lastEntry.reloadImages;
     byte language = lastEntry.language;

     if (pageItem.type == 18)
     {
      // show links
      LinkList linkList = (LinkList) pageItem.data;
      display.setCurrent(linkList.list);
      return;
     }
     else if (pageItem.type == 17)
     {
      // clear
      TextField textField = (TextField) pageItem.item;
      try
      {
       // A null string empties the field. An IllegalArgumentException from the field's constraints
       // is ignored, so the field may keep its text.
       textField.setString(null);
      }
      catch (IllegalArgumentException e) {}
      return;      
     }
     else if (pageItem.type == 14 ||
              pageItem.type == 15 ||
              pageItem.type == 16)
     {
      // feedback buttons
      FormElement fe = (FormElement) pageItem.data;
      if (fe != null)
       if (fe.screen != null)
       {
        // The element's item is stored before switching to its screen.
        focusedItem = fe.item;
        display.setCurrent(fe.screen);
       } 
      return;
     }
     else if (pageItem.type == 2)
     {
      // link
      saveFocus(item);
      adItem = null;
      
      // see if it is a jump link
      if (isSameDocument(lastEntry.url, pageItem.target) == false)
      {
       setupWorker((byte) 5, true, reloadImages, language, settings.loadImages);
       currentUrl = pageItem.target; 
       setWorkerUrl(pageItem.target);
       worker.start();
      }
      else
      {
       adItem = findAnchorItem(lastEntry, pageItem.target);
       if (adItem == null)
       {
        setupWorker((byte) 5, true, reloadImages, language, settings.loadImages);
        currentUrl = pageItem.target; 
        setWorkerUrl(pageItem.target);
        worker.start();
       }
       else
       {       
        currentUrl = pageItem.target; 
        // A jump within the current page starts no worker; it only moves to the anchor item.
        setCurrentItemOrForm(adItem, lastEntry.form);
       }
      }
      return;
     }
     else if (pageItem.type == 5)
     {
      cancelled = true;
      saveFocus(item);
      setupWorker((byte) 5, true, reloadImages, language, settings.loadImages);
      setWorkerUrl(pageItem.target);
      currentUrl = pageItem.target; 
      worker.start();     
      return;
     }
     else if (pageItem.type == 7)
     {
      saveFocus(item);
      // This fetch always reloads images but never loads them, whatever the settings say.
      setupWorker((byte) 17, true, true, language, false);
      pendingPostData = (String) pageItem.data;
      setWorkerBusy(false);
      setWorkerUrl(pageItem.target);
      worker.start();
      return;
     }
     else if (pageItem.type == 10)
     {
      // attachment button
      // try to start the filepicker dialog
      attachmentPicker.show(this, pageItem.name, (String) pageItem.data,
                         display, null, settings.attachmentFolder, settings.attachmentLimit);
      return;
     }
     else if (pageItem.type == 13)
     {
      // call
      Contact c = new Contact(pageItem.target);
      c = findMatchingItem(c, contacts);
      placeCall(c.number);
      return;
     }
     else if (pageItem.type == 12)
     {
      // add
      if (pageItem.data != null && pageItem.target != null)
      {
       Contact c = new Contact(pageItem.target);
       c = findMatchingItem(c, contacts);
       openContactEditor(c, null, null, null);
      }
      else
       openContactEditor(null, (String) pageItem.data, pageItem.name, null);
      return;
     }
     else if (pageItem.type == 8)
     {
      setupWorker((byte) 18, true, true, language, settings.loadImages);
      saveFocus(item);
      setWorkerBusy(false);
      setWorkerUrl(pageItem.target);
      currentUrl = pageItem.target; 
      
      // The language list is rebuilt on every use, and its entries are identified only by
      // position.
      bookmarkList2 = new List("Document language", List.EXCLUSIVE);
      String list2Items[] = {"Bulgarian", "Chinese (Traditional)", "Chinese (Simplified)", 
                             "Czech", "Danish", "Dutch", "English", "Finnish", "French",
                             "German", "Greek", "Hungarian", "Indonesian", "Italian",
                             "Japanese", "Korean", "Latvian", "Norwegian", "Polish",
                             "Portuguese", "Romanian", "Russian", "Slovakian", "Slovenian",
                             "Spanish", "Swedish", "Turkish", "Ukranian", "Vietnamese"};

      for (int s = 0; s < list2Items.length; ++s)
       bookmarkList2.append(list2Items[s], null);
      
      bookmarkList2.addCommand(okCommand2);
      bookmarkList2.addCommand(backCommand2);
      bookmarkList2.setCommandListener(this);
      display.setCurrent(bookmarkList2);
      return;
     }     
     else if (pageItem.type == 3)
     {
      // launch ad in native browser
      try
      {
       // Any failure of the platform request, including refusal, ends in an alert instead of
       // propagating.
       platformRequest(pageItem.target);
      }
      catch (Exception e)
      {      
       showAlert((byte) 117, (byte) 1, "Opening this advertisement was cancelled");
      }
      return;
     }
     else if (pageItem.type == 6)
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
     else if (pageItem.type == 4)
     {
      FormData foundForm = null;
      Enumeration ee = lastEntry.forms.elements();
      
      while (ee.hasMoreElements())
      {
       FormData formData = (FormData) ee.nextElement();
       // Form ids are matched as text, so id 3 matches a target of "3". The first form that
       // matches wins.
       if (pageItem.target.equals(formData.id + ""))
       {
        foundForm = formData;
        break;
       }
      }
      if (foundForm != null)
      {
       String temp = buildFormQuery(foundForm);
       saveFocus(item);
       // method == GET
       if (foundForm.isPost == false)
       {
        StringBuffer targetUrl = new StringBuffer(foundForm.action);
        // The query is appended only when it is non-empty. Action "/s" with "q=x" gives "/s?q=x",
        // and an empty query leaves "/s".
        if (temp != null && temp.length() != 0)
         targetUrl.append("?" + temp);
        setupWorker((byte) 5, true, reloadImages, language, settings.loadImages);
        setWorkerUrl(targetUrl.toString());
        currentUrl = targetUrl.toString();
        worker.start();
       }
       else
       {
        // method == POST
        setupWorker((byte) 10, true, reloadImages, language, settings.loadImages);
        setWorkerUrl(foundForm.action);
        // A null query is sent as an empty body.
        if (temp == null)
         temp = "";
        
        currentUrl = foundForm.action;
        setWorkerUrl(temp);
        worker.start();
       }
      }
      return;
     }
     // A matching item of an unhandled type ends the search without doing anything.
     return;
    }
   }   
  }
 }
 
 public void itemStateChanged(Item item)
 {
  // The null and size checks keep get(0) from running on a form that is absent or empty. Each
  // options form is recognised by its first item.
  if (cacheOptionsForm != null && cacheOptionsForm.size() > 0)
   if (cacheOptionsForm.get(0) == item)
   {
    updateCacheOptions();
    return;
   }
  
  if (item == groupingChoice)
  { 
   updateLinkOptions();
   return;
  }
 
  if (imageOptionsForm != null && imageOptionsForm.size() > 0)
   if (imageOptionsForm.get(0) == item)
   {
    updateImageOptions();
    return;
   }
 } 

 /**
  * Records are read as two leading UTF strings, and a blank first string makes the second one the
  * sort key. For example, ("", "bob") against ("Alice", …) compares "bob" with "alice" and returns
  * FOLLOWS. Any read failure also reports FOLLOWS.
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
  * Only the first "%1" is replaced. "Hello %1!" with "Ann" gives "Hello Ann!", while a null or
  * empty placeholder drops the marker and gives "Hello !". A null or empty original is returned
  * unchanged.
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
  * Brackets turn into spaces and only the ends are trimmed, so "(555) 123" becomes "555  123" with
  * two inner spaces kept.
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
 
  static boolean checkItem(PicoWeb thisObj, Contact contact) 
  {
   return thisObj.addItemIfAbsent(contact);         
  }
  
  /**
   * This empties the contact list and reloads it; history is left untouched.
   */
  static void clearHistory(PicoWeb thisObj)
  {
   thisObj.contacts.removeAllElements();
   thisObj.loadContacts();
  }
  
  static void showError(PicoWeb thisObj, byte errorNumber, byte errorClass, String message) 
  {
   thisObj.showAlert((byte) -89, (byte) 1, message);
  }

  static byte[] readBlock(PicoWeb thisObj, int expectedSize) 
  {
   return thisObj.readBytes(65);
  }
  
  static String setCurrentUrl(PicoWeb thisObj, String url) 
  {
   return (thisObj.currentUrl = url);
  }
  
  static String getEditText(PicoWeb thisObj) 
  {
   return thisObj.readString();
  }

  static String getCurrentUrl(PicoWeb thisObj) 
  {
   return thisObj.currentUrl;
  }

  static boolean setPendingFlag(PicoWeb thisObj, boolean state) 
  {
   // The assigned flag value is also returned.
   return thisObj.cancelled = state;
  }
  
  static boolean checkStatus(PicoWeb thisObj) 
  {
   return thisObj.readBoolean();
  }

  static void handleCode(PicoWeb thisObj, byte code) 
  {
   thisObj.showPage(code);
  }
  
  private Form cacheOptionsForm = null;
  private Form imageOptionsForm = null;
  private ChoiceGroup groupingChoice;
  
  public static long bytesIn = 0;
  public static long bytesOut = 0;
}
