package com.weldatec.picoweb;
import java.util.Vector;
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
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;

public class PicoWeb
  extends MIDlet
  implements LineSource,
             CommandListener,
             ItemCommandListener,
             ItemStateListener,
             RecordComparator
{
  static final Command cancelCommand;
  static final Command okCommand2;

  private static Display display;

  private List emptyContactList              = null;
  private Vector contacts                    = new Vector();
  private Form aboutForm;

  private byte alertType;
  private Displayable fallbackDisplay;

  public static long bytesIn = 0;
  public static int fetchState = 0;

  public static String sharedText;

  private static int spacerWidth;
  private static Font font;
  private static Font labelFont;
  private static Font subheadingFont;
  private static Font captionFont;
   
   
   
   private void showAlert(byte type, byte severity, String message) {
     // Records the screen shown before the alert, since the alert replaces it.
     fallbackDisplay = display.getCurrent();
     alertType = type;
     String str = "Alert";
     // Severity values other than 1 to 3 get the title "Alert".
     if (severity == 1) {
         str = "Info";
     } else if (severity == 2) {
         str = "Warning";
     } else if (severity == 3) {
         str = "Error";
     }
     aboutForm = new Form(str);
     aboutForm.append(message);
     aboutForm.addCommand(okCommand2);
     aboutForm.setCommandListener(this);
     display.setCurrent(aboutForm);
   }
   
   
   
   private boolean isSelected2(int cnt) {
     if (emptyContactList.getSelectedIndex() == cnt) {return true;}
     return false;
   }
   
   
   

   // Phone and email decide the match when present; the name only counts when both are missing
   private static Contact findMatchingItem(Contact contact, Vector vec) {
     if (contact == null || vec == null) return null;

     boolean b_phone = (contact.phone != null) && (contact.phone.length() != 0);
     boolean b_email = (contact.email != null) && (contact.email.length() != 0);
     boolean b_name = (contact.name != null) && (contact.name.length() != 0);

     // A contact with empty phone, email and name never matches anything, so it always counts as
     // new.
     if (b_phone || b_email || b_name) {
       boolean b_name_theSame;
       boolean b_email_theSame;
       boolean b_phone_theSame;

       int cnt = vec.size();
       // Returns the first stored contact that matches, so duplicates further on are never
       // reached.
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

         // When both phone and email are set, both must match; a phone match alone is not enough.
         // Stored contacts with a null field never match on it, because equals(null) is false.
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
   
   
   
   

   
   
   private void fillList(List list, Vector cards, Vector selected, boolean email) {
     for (int i = 0; i < cards.size(); i ++) {
       Contact contact = (Contact)(cards.elementAt(i));
       // && binds tighter than ||. In email mode, entries without an email are skipped. Entries
       // with neither email nor phone are always skipped.
       if ((email && ((contact.email == null) || (contact.email.length() == 0))) ||
           ((contact.email == null) || (contact.email.length() == 0)) &&
           ((contact.phone == null) || (contact.phone.length() == 0)))
       {
         continue;
       }

       int index = list.append(contact.getLabel(), null);
       // A null selected vector preselects nothing, because the lookup returns null for it.
       if (findMatchingItem(contact, selected) != null) {
         list.setSelectedIndex(index, true);
       }
     }
   }
   
   
   
   /**
    * Returns false for null or for a contact matching one already held. Only new contacts are
    * stored and saved.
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
   
   

 
  private static void appendSpacer(HistoryEntry entry, boolean color) {
     int n = entry.items.size();
     // The spacer goes after a non-empty text item with no trailing blank and no forced line
     // break, so the next item on the line is not flush against it.
     if (n > 0) {
         Item item = entry.items.get(n - 1);
         if (item instanceof StringItem) {
             StringItem strItem = (StringItem)item;
             String s = strItem.getText();
             if ((s != null) && (s.length() != 0) &&
                 (s.charAt(s.length() - 1) != ' ') &&
                 !color &&
                 ((item.getLayout() & Item.LAYOUT_NEWLINE_AFTER) == 0))
             {
                 entry.items.append(new Spacer(spacerWidth, 4));
             }
         }
     }
 }
 
 
 
  /**
   * Treatment values other than 0 to 3 leave the item's font unchanged.
   */
  private static void applyFont(StringItem strItem, int treatment) {
     if (treatment == 1) {
         strItem.setFont(labelFont);
     } else if (treatment == 2) {
         strItem.setFont(subheadingFont);
     } else if (treatment == 3) {
         strItem.setFont(captionFont);
     } else if (treatment == 0) {
         strItem.setFont(font);
     }
 }
 
 

}
