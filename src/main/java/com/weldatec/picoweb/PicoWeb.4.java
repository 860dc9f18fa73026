package com.weldatec.picoweb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet is its own command, item-command, item-state and record-comparator listener. The
 * screens it shares across handlers are fields.
 */
public class PicoWeb extends MIDlet implements CallbackHandler, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {
	public static long bytesIn = 0L;
	public static long bytesOut = 0L;
	private static Display display;
	private List attachmentList;
	private List menuList;
	private Displayable previousDisplay;
	private List historyList;
	private List contactMenuList;
	private List cookieList;
	private int contactMode;
	private List realmList;
	private int historyIndex;
	private InputForm captureScreen;
	private String baseUrl;
	private Form urlForm;
	private Displayable lastDisplay;
	private Form urlOptionsForm;
	private Vector history;
	private List commandsList;
	private List emptyContactList = null;
	private List contactList = null;
	private List bookmarkList;
	private Displayable returnDisplay;
	private Displayable targetDisplay;
	private Vector contacts = new Vector();
	private List contactChoices;
	private Form contactForm = null;
	private Form imageOptionsForm = null;
	private Form advancedSettingsForm = null;
	private Form cacheOptionsForm = null;
	private byte alertType;
	private Displayable fallbackDisplay;
	public static int requestCount = 0;
	private List digitList;
	private List bookmarkEditList;
	private boolean largeText;
	private Form phoneForm;
	private Displayable phoneBackDisplayable;
	private Form advancedForm;
	private String attachmentName;
	private int fontSizeIndex;
	private Form fontChoiceForm;
	public static boolean busy;
	public static boolean busy2;
	public static byte[] buffer;
	private List firstChoiceList;
	private List fileList;
	private Form itemDetailsForm;
	/**
	 * A value of -1 means no delete is pending. navigate reads values 1 to 5 to decide what to
	 * remove and where to return.
	 */
	private int deleteScope = -1;
	private Form linkOptionsForm;
	private static Command priorityCommand = new Command( "Priority", Command.SCREEN, 10 );
	private static Command importCommand = new Command( "Import", Command.SCREEN, 99 );
	private static Command sendToCommand = new Command( "Send to", Command.SCREEN, 2 );
	private static Command okCommand;
	private static Command newContactCommand = new Command( "New Contact", Command.SCREEN, 8 );
	private static Command phoneCommand = new Command( "Phone", Command.SCREEN, 10 );
	private static Command sendSmsCommand = new Command( "Send SMS", Command.SCREEN, 9 );
	private static Command removeAttachmentCommand = new Command( "Remove attachment", Command.SCREEN, 2 );
	private static Command removeImageCommand = new Command( "Remove image", Command.SCREEN, 2 );
	private static Command attachFileCommand = new Command( "Attach file", Command.SCREEN, 1 );
	private static Command capturePhotoCommand = new Command( "Snap photo", Command.SCREEN, 1 );
	private static Command sendCommand = new Command( "Send", Command.SCREEN, 11 );
	private static Command contactsCommand = new Command( "Contacts", Command.SCREEN, 2 );
	static final Command cancelCommand;
	static final Command okCommand2;
	private static Command backCommand;
	private static Command saveCommand;
	private static Command editCommand;
	private static Command deleteCommand;
	private static Command backCommand2;
	private static Command editCommand2;
	private Object currentContact;
	private Command lastCommand;
	public static Settings settings;
	public static String appName;
	public static String jarSize;
	public static String contentType;
	public static com.weldatec.cookie.CookieStore cookieStore;
	public static com.weldatec.attachment.FilePicker attachmentPicker;
	public static com.weldatec.media.MmsSender captureSupport;
	public static com.weldatec.ads.AdRenderer adRendererRef;
	public static com.weldatec.cache.ImageCache smsSender;
	private boolean hasContacts;
	
    private void handleMatchListCommand(Command command)
    {
        if(command == backCommand) {
            display.setCurrent(digitList);
        } else if(command == okCommand2) {
            // Selections edited in the group list are copied back before contactChoices is shown
            // again. backCommand discards them.
            syncSelection(bookmarkEditList);
            display.setCurrent(contactChoices);
        }
    }

	private void handleGroupSelect(Command command)
	{
        if(command == backCommand2) {
            display.setCurrent(contactChoices);
            return;
        }
        if(command == editCommand || (command == List.SELECT_COMMAND && !settings.selectShowsMenu))
        {
            String groupName = digitList.getString(digitList.getSelectedIndex());
            PicoWeb midlet = this;
            // The list type follows largeText. On an EXCLUSIVE list, each setSelectedIndex below
            // replaces the previous one, so only the last selected match stays selected.
            midlet.bookmarkEditList = new List(groupName, midlet.largeText ? List.EXCLUSIVE : List.MULTIPLE);
            int count = contactChoices.size();
            for(int index = 0; index < count; index++)
            {
                // Entries are rebuilt from their display strings, so they must keep the format
                // that the Recipient(String) constructor parses.
                Recipient recipient = new Recipient(contactChoices.getString(index));
                if(matchesPhone(groupName, recipient))
                {
                    int appended = bookmarkEditList.append(recipient.getLabel(), null);
                    if(contactChoices.isSelected(index)) {
                        bookmarkEditList.setSelectedIndex(appended, true);
                    }
                }
            }

            bookmarkEditList.setCommandListener(midlet);
            bookmarkEditList.addCommand(backCommand);
            bookmarkEditList.addCommand(okCommand2);
            display.setCurrent(bookmarkEditList);
        }
    }

	private void navigate()
	{
		// This picks the screen shown after an alert or confirmation, keyed by the alert type
		// passed to showAlert or showConfirm. Unknown types go to fallbackDisplay.
		switch(alertType)
		{
        case -128:
        case 124:
            display.setCurrent(contactMenuList);
        	break;
        	
        case -90:
        	HistoryEntry historyentry = (HistoryEntry)history.lastElement();
            display.setCurrent(historyentry.screen);
        	break;
        	
        case -127:
        case -112:
        case -105:
        case -104:
        case 117:
        case 119:
        case 122:
        	HistoryEntry historyentry1 = (HistoryEntry)history.lastElement();
    		display.setCurrent(historyentry1.screen);
        	break;

        case -124:
        case -122:
            display.setCurrent(realmList);
            break;

        case -125:
            // The deletion uses the list's current selection, so the selection must not change
            // between showing the alert and this step.
            realmList.delete(realmList.getSelectedIndex());
            if(realmList.size() > 0)
                display.setCurrent(realmList);
            else
                display.setCurrent(advancedSettingsForm);
            break;
        	
        case -114:
        case -88:
        	display.setCurrent(contactList);
        	break;
        	
        case -89:
        	if(hasContacts)
        	{
                // With no contacts yet, this starts the new-contact flow instead of the edit flow.
                if(contacts.size() == 0)
                {
                    commandAction(newContactCommand, contactList);
                } else
                {
                    commandAction(editCommand, emptyContactList);
                }
            } else
            {
                showContacts();
                display.setCurrent(contactList);
            }
        	break;
        case -113:
        case -111:
        	display.setCurrent(fallbackDisplay);
        	break;
        case -87:
        	display.setCurrent(phoneForm);
        	break;
        case -101:
        	display.setCurrent(emptyContactList);
        	break;
        case 121:
        	display.setCurrent(bookmarkList);
        	break;
        case 123:
        case -126:
        case -123:
        	display.setCurrent(advancedSettingsForm);
        	break;
        case -94:
        	if(deleteScope == 1)
        	{
        		display.setCurrent(firstChoiceList);
        	}
        	else if(deleteScope == 3)
        	{
        		display.setCurrent(fileList);
        	}
        	else if(deleteScope == 5)
        	{
        		display.setCurrent(itemDetailsForm);
        	}
        	break;
        case -96:
        	// deleteScope 1 removes an entry from firstChoiceList. Scopes 3 and 5 remove a file
        	// entry, and removing the last file also removes its owning firstChoiceList entry. Any
        	// other scope leaves the screen unchanged.
        	if(deleteScope == 1)
        	{
        		firstChoiceList.delete(firstChoiceList.getSelectedIndex());
        		if(firstChoiceList.size() == 0)
        		{
        			display.setCurrent(advancedSettingsForm);
        		}
        		else
        		{	
        			display.setCurrent(firstChoiceList);
        		}
        	}
        	else if(deleteScope == 3 || deleteScope == 5)
        	{
        		fileList.delete(fileList.getSelectedIndex());
        		if(fileList.size() == 0)
        		{
        			firstChoiceList.delete(firstChoiceList.getSelectedIndex());
        			if(firstChoiceList.size() == 0)
        			{
        				display.setCurrent(advancedSettingsForm);
        			}
        			else
        			{
        				display.setCurrent(firstChoiceList);
        			}
        		}
        		else
        		{
        			display.setCurrent(fileList);
        		}
        	}
        	break;
        case -97:
        	display.setCurrent(itemDetailsForm);
        	break;
        case -106:
        case -99:
        case -92:
        	display.setCurrent(advancedForm);
        	break;
        case -98:
        	display.setCurrent(fileList);
        	break;
        case -95:
        	// For scopes other than 2 and 4, the current screen stays.
        	if(deleteScope == 2)
        	{
        		display.setCurrent(advancedSettingsForm);
        	}
        	else if(deleteScope == 4)
        	{
        		firstChoiceList.delete(firstChoiceList.getSelectedIndex());
        		if(firstChoiceList.size() == 0)
        		{
        			display.setCurrent(advancedSettingsForm);
        		}
        		else
        		{	
        			display.setCurrent(firstChoiceList);
        		}
        	}
        	break;
        case -93:
        	if(deleteScope == 2)
        	{
        		display.setCurrent(advancedSettingsForm);
        	}
        	else if(deleteScope == 4)
        	{
        		display.setCurrent(firstChoiceList);
        	}
        	break;
        case 127:
        	if(contactMode == 2)
        	{
        		contactMenuList.delete(contactMenuList.getSelectedIndex());
        		if(contactMenuList.size() > 0)
        		{
        			display.setCurrent(contactMenuList);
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
        	// empty cookie list removes its entry from contactMenuList.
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
        		contactMenuList.delete(contactMenuList.getSelectedIndex());
        		if(contactMenuList.size() > 0)
        		{
        			display.setCurrent(contactMenuList);
        		}
        		else
        		{
        			display.setCurrent(advancedSettingsForm);
        		}
        	}
        	break;
        case -91:
            display.setCurrent(fallbackDisplay);
            break;
       
        default:
        	display.setCurrent(fallbackDisplay);
            break;
		}
	}
	
    private void updateLinkOptions()
    {
        // Item 0 must be the toggle ChoiceGroup. The dependent field lives only at index 1.
        boolean flag = ((ChoiceGroup)linkOptionsForm.get(0)).isSelected(0);
        if(flag)
        {
            TextField textfield = createTextField("Minimum number of links in a set: ", "" + settings.minLinksInSet, 3, 2);
            linkOptionsForm.append(textfield);
        } else
        {
            if(linkOptionsForm.size() > 1)
                linkOptionsForm.delete(1);
        }
    }

	private void loadContacts()
	{
		RecordStore recordstore = null;
		RecordEnumeration recordenumeration = null;
		try
		{
			// The store is not created here. If it is missing, the open throws, and contacts stays
			// as it was.
			recordstore = RecordStore.openRecordStore("PicoWebc", false);
			// This class is passed as the RecordComparator, so contacts load in its sort order,
			// not in record id order. The enumeration is not kept updated.
			recordenumeration = recordstore.enumerateRecords(null, this, false);
			// Any other read error ends the loop. Contacts already added stay in the vector, and
			// the rest are skipped without notice.
			while(recordenumeration.hasNextElement())
			{
				int recordId = recordenumeration.nextRecordId();
				byte data[] = recordstore.getRecord(recordId);
				DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(data));
				Recipient recipient = new Recipient();
				recipient.recordId = recordId;
				recipient.name = datainputstream.readUTF();
				recipient.phone = datainputstream.readUTF();
				try
				{
					// Records with only name and phone end after the phone field. readUTF then
					// throws and the email is left unset instead of failing the whole record.
					recipient.email = datainputstream.readUTF();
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
				if(recordenumeration != null)
					recordenumeration.destroy();
				if(recordstore != null)
					recordstore.closeRecordStore();
			}
			catch(Exception exception2)
			{
			}
		}
	
	}

	private static void saveContact(Recipient recipient)
	{
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
		boolean flag = true;
		try
		{
			// A null field is stored as an empty string, so it reads back as "" and not null.
			if(recipient.name == null)
				dataoutputstream.writeUTF("");
			else
				dataoutputstream.writeUTF(recipient.name);
			if(recipient.phone == null)
				dataoutputstream.writeUTF("");
			else
				dataoutputstream.writeUTF(recipient.phone);
			if(recipient.email == null)
				dataoutputstream.writeUTF("");
			else
				dataoutputstream.writeUTF(recipient.email);
		}
		catch(IOException ioexception)
		{
			flag = false;
		}
		if(flag)
		{
			RecordStore recordstore = null;
			try
			{
				recordstore = RecordStore.openRecordStore("PicoWebc", true);
				byte data[] = bytearrayoutputstream.toByteArray();
				// A recordId of -1 marks an unsaved contact. addRecord assigns the id, so a later
				// save overwrites the same record. If the store fails, the id stays -1 and nothing
				// is reported.
				if(recipient.recordId != -1)
				{
					recordstore.setRecord(recipient.recordId, data, 0, data.length);
				} else
				{
					recipient.recordId = recordstore.addRecord(data, 0, data.length);
				}
			}
			catch(Exception exception)
			{
			}
			finally
			{
				try
				{
					if(recordstore != null)
						recordstore.closeRecordStore();
				}
				catch(RecordStoreException recordstoreexception)
				{
				}
			}
		}
	}

	private void handleContactCommand(Command command)
	{
		if(command == backCommand)
		{
			if(returnDisplay == null)
			{
				if(contactList.size() == 0)
					display.setCurrent(emptyContactList);
				else
					display.setCurrent(contactList);
			} else
			{
				display.setCurrent(returnDisplay);
			}
		} else
		if(command == saveCommand)
		{
			Recipient recipient;
			if(lastCommand == newContactCommand)
			{
				recipient = new Recipient();
			} else
			{
				recipient = (Recipient)currentContact;
			}
			recipient.name = ((TextField)contactForm.get(0)).getString();
			recipient.email = ((TextField)contactForm.get(1)).getString();
			recipient.phone = ((TextField)contactForm.get(2)).getString();
			// A contact needs at least one non-empty email or phone. The alert type -91 returns to
			// fallbackDisplay.
			if((recipient.email == null || recipient.email.length() == 0) && (recipient.phone == null || recipient.phone.length() == 0))
			{
				showAlert((byte)-91, (byte)3, "You must specify at least an email address or phone number for each contact");
				return;
			}
			saveContact(recipient);
			// A new contact is added to the in-memory list even if the store write failed.
			if(lastCommand == newContactCommand)
				contacts.addElement(recipient);
			showContacts();
			if(targetDisplay == null)
			{
				display.setCurrent(contactList);
			} else
			{
				int index = -1;
				if(commandsList != null)
					index = commandsList.append(recipient.getLabel(), null);
				// index can only be -1 when commandsList is null. targetDisplay is non-null here,
				// so it cannot equal a null commandsList, and setSelectedIndex always gets a real
				// index.
				if(targetDisplay == commandsList)
				{
					commandsList.setSelectedIndex(index, true);
					showRecipients();
				}
			}
		}
	}

	private void updateCacheOptions()
	{
		boolean flag = ((ChoiceGroup)cacheOptionsForm.get(0)).isSelected(0);
		if(flag)
		{
			TextField textfield = createTextField("Max number of web pages to keep in memory: ", "" + settings.maxCachedPages, 2, 2);
			cacheOptionsForm.append(textfield);
		} else
		{
			if(cacheOptionsForm.size() > 1)
				cacheOptionsForm.delete(1);
		}
	}

	private void updateImageOptions()
	{
		boolean flag = ((ChoiceGroup)imageOptionsForm.get(0)).isSelected(0);
		if(flag)
		{
			// The size check stops a second quality group from being appended when the toggle
			// fires again.
			if(imageOptionsForm.size() == 1)
			{
				ChoiceGroup choicegroup = new ChoiceGroup("Image quality: ", Choice.EXCLUSIVE, new String[] {
						"Low", "Medium", "High"
					}, null);
				choicegroup.setSelectedIndex(settings.imageQuality, true);
				imageOptionsForm.append(choicegroup);
			}
		} else
		{
			if(imageOptionsForm.size() > 1)
				imageOptionsForm.delete(1);
		}
		
	}
	
	private void placeCall(String s)
	{
		try
		{
			// platformRequest receives a tel: URI. A platform that rejects it throws, and the
			// error is shown instead.
			platformRequest("tel:" + s);
		}
		catch(Exception exception)
		{
			showAlert((byte)-113, (byte)3, "Unable to place this phone call");
		}
	}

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
		// A -1 left by a throwing getSelectedFlags also lands here, so the list is left unchanged.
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
				// An inserted entry starts unselected, so the selection must be set again. On an
				// EXCLUSIVE list this replaces the single selection, which is still the same
				// entry.
				list.insert(0, s, null);
				list.setSelectedIndex(0, true);
				// Recursion restarts the scan after each move, because delete and insert shift
				// every index. It always ends because the leading selected run grows by one on
				// each call.
				moveSelectedToTop(list);
				return;
			}
	
	}

	private void handleContactListCommand(Command command)
	{
		// When selectShowsMenu is off, the select key acts as edit.
		if(command == List.SELECT_COMMAND && !settings.selectShowsMenu)
			command = editCommand2;
		lastCommand = command;
		currentContact = null;
		// Cached forms are cleared so that the next show rebuilds them for the chosen contact.
		contactForm = null;
		imageOptionsForm = null;
		if(command == okCommand)
		{
			currentContact = null;
			showContactForm(null, null);
		} else
		if(command == editCommand2)
		{
			currentContact = contacts.elementAt(contactList.getSelectedIndex());
			showContactForm(null, null);
		} else
		if(command == deleteCommand)
		{
			if(settings.confirmDelete)
			{
				Recipient recipient = (Recipient)contacts.elementAt(contactList.getSelectedIndex());
				showConfirm((byte)2, fillPlaceholder("Are you sure you want to delete '%1'?", recipient.getLabel()));
			} else
			{
				deleteSelectedContact();
			}
		} else
		if(command == backCommand2)
		{
			display.setCurrent(emptyContactList);
		} else
		if(command == phoneCommand)
		{
			Recipient recipient1 = (Recipient)contacts.elementAt(contactList.getSelectedIndex());
			if(recipient1.phone == null || recipient1.phone.length() == 0)
			{
				showAlert((byte)-114, (byte)3, fillPlaceholder("Missing phone number for contact: '%1'", recipient1.getLabel()));
			} else
			{
				// The screen to return to after leaving the phone form is recorded here.
				phoneBackDisplayable = PicoWeb.display.getCurrent();
				phoneForm = new Form("Phone");
				String s;
				if(recipient1 == null)
					s = null;
				else
					s = recipient1.phone;
				TextField textfield = createTextField("Phone #: ", s, 32, 3);
				phoneForm.append(textfield);
				showAttachments(phoneForm, true, recipient1);
				phoneForm.addCommand(contactsCommand);
				phoneForm.addCommand(phoneCommand);
				phoneForm.addCommand(backCommand);
				phoneForm.setCommandListener(this);
				display.setCurrent(phoneForm);
			}
		}
		else if(command == sendSmsCommand)
		{
			Recipient recipient2 = (Recipient)contacts.elementAt(contactList.getSelectedIndex());
			if(hasPhoneNumber(recipient2))
			{
				sendSms(recipient2, null, null, null);
			} 
			else
			{
				// Which alert is shown depends on which sender exists. With neither sender,
				// nothing is shown.
				if(smsSender != null)
				{
					showAlert((byte)-88, (byte)3, fillPlaceholder("To send message, a phone number or email address is required for contact: '%1'", recipient2.getLabel()));
				}
				else
				{
					if(adRendererRef != null)
					{
						showAlert((byte)-114, (byte)3, fillPlaceholder("Missing phone number for contact: '%1'", recipient2.getLabel()));
					}
				}
			}
		} else
		if(command == importCommand)
			startImport(false);
	}

	private void captureMedia()
	{
		if(settings.captureStill)
			baseUrl = "capture://image";
		else
			baseUrl = "capture://video";

		// The remove-image command is left off while busy2 is set.
		captureScreen = new InputForm(display, baseUrl, advancedForm, false, captureSupport, busy2 ? null : removeImageCommand);
		captureScreen.setCommandListener(this);
		display.setCurrent(captureScreen);
		// startCapture returns an error text, or null on success. On error, alert type -106 leads
		// back to advancedForm.
		String s = captureScreen.startCapture();
		if(s != null)
		{
			showAlert((byte)-106, (byte)3, s);
			return;
		}

		// The capture screen is shown again after capture starts, because startCapture may have
		// changed the current screen.
		display.setCurrent(captureScreen);
	}
	
	private void handleMessageCommand(Command command)
	{
		if(command == backCommand)
		{
			String message = ((TextField)advancedForm.get(0)).getString();
			// An empty message exits without asking. Otherwise, confirmation type 10 is requested.
			if(message == null || message.length() == 0)
			{
				display.setCurrent(phoneBackDisplayable);
			} else
			{
				String msg1 = "Are you sure you want to cancel out of this SMS message?";
				showConfirm((byte)10, msg1);
			}
		} else
		if(command == sendToCommand)
		{
				showRecipients();
		} else
		if(command == sendCommand)
		{
	        Vector vector = new Vector();
	        boolean selected[] = new boolean[commandsList.size()];
	        if(commandsList.getSelectedFlags(selected) > 0)
	        {
	            for(int index = 0; index < selected.length; index++)
	               if(selected[index])
	               {
	                    String entry = commandsList.getString(index);
	                    Recipient recipient = new Recipient(entry);
	                    // The phone number wins over the email address. An email-only recipient is
	                    // kept only when smsSender exists; otherwise that recipient is dropped
	                    // silently and may leave the vector empty.
	                    if(recipient.phone != null && recipient.phone.length() != 0)
		                    vector.addElement(new String(recipient.phone));
	                    else if(recipient.email != null && recipient.email.length() != 0)
	                    {
	                        if(smsSender != null)
	                        {
	                           vector.addElement(new String(recipient.email));
	                        }
	                    }
	               }

	         }
	         if(vector.size() == 0)
	         	showAlert((byte)-111, (byte)3, "Missing recipient(s). Select 'Send to' and select recipient(s)");
	         else
	         {
	               String message = ((TextField)advancedForm.get(0)).getString();
	               if(message == null || message.length() == 0)
	               {
	                    showAlert((byte)-99, (byte)3, "'Msg' field is empty");
	               }
	               else 
	               {
	               		List attachments = attachmentList;
	               		int priority = this.fontSizeIndex;
	               		String text = message;
	               		Vector recipients = vector;
	               		PicoWeb midlet = this;
	        
	               		// The progress screen is shown before either send path starts.
	               		showProgress("Sending message...");
	               		
	               		boolean hasAddress = hasEmptyField(recipients);
	               		// The richer send is used only when smsSender exists and there is an
	               		// attachment, an image, an email recipient, or a priority other than index
	               		// 1, which is "Normal" in the priority form. Otherwise the plain text send
	               		// is used.
	               		if((smsSender != null) && ((attachments != null && attachments.size() > 0) || buffer != null || hasAddress == true || priority != 1))
	               		{

	               			// The format stays null unless an image buffer is present. An empty,
	               			// non-null attachment name also falls back to "jpg".
	               			String imageFormat = null;
	               			if(buffer != null)
	               			{
	               				if(midlet.attachmentName == null)
	               				{
	               					if(contentType == null)
	               						imageFormat = midlet.captureScreen.getImageFormat();
	               					else
	               					{
	               						// The format is derived from the content type. It keeps
	               						// the text before the first space, then the text after any
	               						// '=', then drops a leading "image/". For example,
	               						// "type=image/gif q" becomes "gif", "image/png" becomes
	               						// "png", and a bare "image/" becomes "jpg". Only the
	               						// all-lower or all-upper prefix is matched.
	               						int separator = contentType.indexOf(' ');
	               						if(separator == -1)
	               							imageFormat = (new String(contentType)).trim();
	               						else
	               							imageFormat = (new String(contentType.substring(0, separator))).trim();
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
	               			else if(midlet.attachmentName != null && midlet.attachmentName.length() != 0)
	               			{
	               				// The format is the lowercased extension, cut at any '(' suffix.
	               				// For example, "Pic.PNG (2)" becomes "png". A name with no dot, or
	               				// one ending in a dot, becomes "jpg".
	               				String lowerName = new String(midlet.attachmentName.toLowerCase());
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
	                    if (smsSender != null)
	                	{
	                		smsSender.send(display, attachmentPicker, recipients, hasAddress, text, priority, settings.sendOption, attachments, buffer, imageFormat, midlet.phoneBackDisplayable, midlet.advancedForm);
	                	}
						
	              	} 
	              	else
	              	{
	              		if(smsSender != null)
	                	{
	              			smsSender.send(display, recipients, text, settings.sendOption, midlet.phoneBackDisplayable, midlet.advancedForm);
	              		}
	              		else
	              		{
	              			if(adRendererRef != null)
	                		{
	              				adRendererRef.send(display, recipients, text, midlet.phoneBackDisplayable, midlet.advancedForm);
	              			}
	              		}
	              	}
	            }
	         }
		} else
		if(command == attachFileCommand)
		{
			attachmentPicker.show(this, display, attachmentList, false, advancedForm, busy ? null : removeAttachmentCommand, settings.selectShowsMenu, settings.confirmDelete);
		} else
		if(command == capturePhotoCommand)
		{
			// An existing image is replaced only after confirmation type 11.
			if(buffer == null)
			{
				captureMedia();
			} else
			{
				String msg1 = "This will replace the current image, proceed?";
				showConfirm((byte)11, msg1);
			}
		} else
		if(command == removeAttachmentCommand)
		{
			if(attachmentList != null)
			{
				display.setCurrent(attachmentList);
			}
		} else
		if(command == removeImageCommand)
		{
			// With confirmDelete on, removal waits for confirmation type 24.
			if(settings.confirmDelete)
			{
				String msg1 = "Are you sure you want to remove this image?";
				showConfirm((byte)24, msg1);
			} else
			{
				clearImageAttachment();
			}
		} else
		if(command == priorityCommand)
		{
			fontChoiceForm = new Form("Message Priority");
			ChoiceGroup choicegroup1 = new ChoiceGroup("Message priority: ", Choice.EXCLUSIVE, new String[] {
					"High", "Normal", "Low"
				}, null);
			// fontSizeIndex holds the priority index: 0 is High, 1 is Normal and 2 is Low.
			choicegroup1.setSelectedIndex(fontSizeIndex, true);
			fontChoiceForm.append(choicegroup1);
			fontChoiceForm.addCommand(okCommand2);
			fontChoiceForm.addCommand(backCommand);
			fontChoiceForm.setCommandListener(this);
			display.setCurrent(fontChoiceForm);
		}
	
	}

}
