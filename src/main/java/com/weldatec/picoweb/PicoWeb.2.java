package com.weldatec.picoweb;

import com.weldatec.ads.AdRenderer;
import com.weldatec.cookies.CookieStore;
import com.weldatec.files.FilePicker;
import com.weldatec.images.ImageCache;
import com.weldatec.mms.MmsSender;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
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
 * MIDlet that also serves as the listener for every screen it builds and as the comparator for
 * record store enumerations, so each command handler must tell screens apart by reference.
 */
public class PicoWeb extends MIDlet implements LineSource, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {
	private Form lockForm = null;

	private List mainMenu = null;

	private List contactList = null;

	private List contactMenuList;

	private List cookieList;

	private List secondaryList;

	private List contactChoices;
	private int contactMode;

	private Displayable returnScreen;

	private static final String CONTACT_RECORD_STORE_NAME = "PicoWebc";

	private Vector contacts = new Vector();

	private Vector bookmarks = null;

	private Displayable bookmarkReturn;

	private Displayable previousDisplay;

	private Displayable bookmarkBackDisplayable;

	private static Display display;

	private static Command smsBookmarkCommand = new Command("SMS bookmark", Command.SCREEN, 99);

	private Displayable pausedScreen = null;

	private Form bookmarkForm;

	private List bookmarkList;

	private List linkList;

	private Form urlForm;

	private Form confirmForm;

	private Displayable currentDisplayable;

	private Displayable confirmReturn;

	private List attachmentList;

	private List fileList;

	private List firstChoiceList;

	private List commandsList;

	private Vector toSelected;

	private Vector selectedNames;

	private List savedPageList;

	private Vector savedPages = new Vector();

	private DataInputStream input = null;

	private boolean singleChoice;

	private Vector history;

	private List digitList;

	private static final String PROMPT_URL = "http://www.";

	public static long bytesIn = 0L;
	public static long bytesOut = 0L;

	private int aboutIndex;
	private int bookmarksIndex;
	private int statisticsIndex;
	private int enterUrlIndex;
	private int usersGuideIndex;
	private int supportIndex;
	private int privacyIndex;
	private int contactsIndex;
	private int filesIndex;
	private int savedPagesIndex;
	private int settingsIndex;
	private int tellFriendIndex;

	private static Command importCommand = new Command("Import", Command.SCREEN, 99);

	private static Command okCommand;

	private static Command newContactCommand = new Command("New Contact", Command.SCREEN, 8);

	private static Command phoneCommand = new Command("Phone", Command.SCREEN, 10);

	private static Command selectAllCommand = new Command("Select all", Command.SCREEN, 11);

	private static Command unselectAllCommand = new Command("Unselect all", Command.SCREEN, 12);

	private static Command sortAZCommand = new Command("A-Z", Command.SCREEN, 13);

	private static Command sort09Command = new Command("0-9", Command.SCREEN, 13);

	private static Command sendSmsCommand = new Command("Send SMS", Command.SCREEN, 9);

	private static Command removeCommand = new Command("Remove", Command.SCREEN, 2);

	private static Command removeAttachmentCommand = new Command("Remove attachment", Command.SCREEN, 2);

	private static Command removeImageCommand = new Command("Remove image", Command.SCREEN, 2);

	private static Command attachFileCommand = new Command("Attach file", Command.SCREEN, 1);

	static final Command cancelCommand;

	private static Command confirmYesCommand;

	private static Command confirmNoCommand;

	static final Command okCommand2;

	private static Command backCommand;

	private static Command saveCommand;

	private static Command editCommand;

	private static Command deleteCommand;

	private static Command deleteAllCommand;

	private static Command exitCommand;

	private static Command backCommand2;

	private static Command loadCommand;

	private static Command shortcutsCommand;

	private static Command editCommand2;

	private static Command addBookmarkCommand2;

	private static Command gotoCommand;

	private PageWorker worker = null;
	private Bookmark currentBookmark;
	private Form advancedForm;
	private String currentUrl;

	private boolean cachedFlag;
	private byte encoding;
	private boolean compressed;
	public static Settings settings;

	public static boolean hasAttachments;
	public static boolean hasImage;
	private String attachmentName;

	private static Font labelFont;

	private boolean cancelled = false;

	public static byte[] imageData;

	public static String brandName;

	public static String defaultSearchUrl;

	public static String appName;

	public static String charset;

	public static String aboutText;

	public static String jarSize;

	public static String contentType;

	public static CookieStore cookieStore;

	public static FilePicker attachmentPicker;

	public static MmsSender captureSupport;
	public static AdRenderer adRendererRef;

	public static ImageCache smsSender;

	private int deleteScope = -1;

	public void startApp() {
		// After pauseApp this returns to the saved screen instead of rebuilding the menu, so only
		// the first call builds the menu and runs the font probe.
		if (pausedScreen != null) {
			Display.getDisplay(this).setCurrent(pausedScreen);
			return;
		}
		// One-time check whether this device's List accepts per-element fonts
		if ((settings.flags & 1) == 0) {
			// The bit is set before probing and saved afterwards, so the probe runs once per
			// settings store even when it throws.
			settings.flags |= 1;
			try {
				List probe = new List("", Choice.IMPLICIT);
				display.setCurrent(probe);
				probe.setFont(probe.append("", null), labelFont);
				probe.append("", null);
			} catch (IndexOutOfBoundsException e) {
				// Bit 1 of deviceFlags is set only when the probe throws
				// IndexOutOfBoundsException; any other exception leaves it clear.
				settings.deviceFlags |= 1;
			}
			PicoWeb.saveSettings();
		}
		mainMenu = new List("PicoWeb 2.1", Choice.IMPLICIT);
		bookmarksIndex = mainMenu.append("Bookmarks", null);
		enterUrlIndex = mainMenu.append("Enter URL", null);
		settingsIndex = mainMenu.append("Settings", null);
		savedPagesIndex = mainMenu.append("Saved Pages", null);
		// An absent entry gets index -1, which no selected index of the non-empty menu can equal,
		// so its branch can never fire.
		if ((adRendererRef != null) || (smsSender != null))
			contactsIndex = mainMenu.append("Contacts", null);
		else
			contactsIndex = -1;
		if (attachmentPicker != null)
			filesIndex = mainMenu.append("My Files", null);
		else
			filesIndex = -1;
		statisticsIndex = mainMenu.append("Statistics", null);
		usersGuideIndex = mainMenu.append("Users Guide", null);
		aboutIndex = mainMenu.append("About", null);
		if ((adRendererRef != null) || (smsSender != null))
			tellFriendIndex = mainMenu.append("Tell A Friend", null);
		else
			tellFriendIndex = -1;
		supportIndex = mainMenu.append(PicoWeb.fillPlaceholder("Support %1", "PicoWeb"), null);
		privacyIndex = mainMenu.append("Privacy", null);
		mainMenu.addCommand(editCommand);
		mainMenu.addCommand(exitCommand);
		mainMenu.setCommandListener(this);
		// A null or empty password skips the lock form.
		if ((settings.password == null) || (settings.password.length() == 0)) {
			// show starting menu
			display.setCurrent(mainMenu);
		} else {
			lockForm = new Form("PicoWeb Locked");
			// The password field takes at most 32 characters and is masked.
			lockForm.append(PicoWeb.createTextField("PicoWeb password: ", null, 32, TextField.PASSWORD));
			lockForm.addCommand(exitCommand);
			lockForm.addCommand(okCommand2);
			lockForm.setCommandListener(this);
			display.setCurrent(lockForm);
		}
	}

	public void pauseApp() {
		// Whatever screen is current when paused is what startApp shows again.
		pausedScreen = Display.getDisplay(this).getCurrent();
	}

	public void destroyApp(boolean unconditional) {
		PicoWeb.saveSettings();
	}

	private void setupWorker(byte mode, boolean setCancelled, boolean cachedFlag, byte encoding, boolean secureFlag) {
		this.cachedFlag = cachedFlag;
		this.encoding = encoding;
		this.compressed = secureFlag;
		// A new PageWorker is built on every call. The constructor receives currentUrl as it
		// stands now, so callers that need a different URL pass it with setWorkerUrl afterwards.
		worker = new PageWorker(display, this, mode, true, cachedFlag, encoding, secureFlag, currentUrl, cancelled);
	}

	private void setWorkerUrl(String url) {
		worker.setUrl(url);
	}

	private void setWorkerBusy(boolean flag) {
		worker.setBusy(false);
	}

	private void setWorkerMode(int mode) {
		worker.setMode(mode);
	}

	/**
	 * Each read helper uses input when it is set, and otherwise the worker's data. Failures go
	 * through rethrow so the method need not declare checked exceptions.
	 */
	private String readString() {
		try {
			if (input != null) {
				return input.readUTF();
			}
			return worker.readString();
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	private int readInt() throws IOException {
		if (input != null)
			return input.readInt();
		return worker.readInt();
	}

	private byte[] readBytes(int length) {
		try {
			if (input != null) {
				// readFully either fills all length bytes or throws EOFException; a partial array
				// is never returned.
				byte[] result = new byte[length];
				input.readFully(result, 0, length);
				return result;
			}
			return worker.readBytes(length);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	private boolean readBoolean() {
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

	private void stopWorker() {
		// This sets the stop flag and then waits for the thread to end. An interrupt while waiting
		// is ignored, and a null worker makes this a no-op.
		if (worker != null) {
			worker.setStopped(true);
			try {
				worker.join();
			} catch (InterruptedException e) {
			}
		}
	}

	private void deleteSelectedContact() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(CONTACT_RECORD_STORE_NAME, false);
			// contacts and contactList share indexes because showContacts appends in vector order.
			// The index must be read before showContacts rebuilds the list.
			rs.deleteRecord(((Contact) contacts.elementAt(contactList.getSelectedIndex())).recordId);
		} catch (RecordStoreException e) {
		} finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (RecordStoreException e2) {
			}
			// This runs in finally, so the in-memory entry is removed whether or not the record
			// store calls succeed.
			contacts.removeElementAt(contactList.getSelectedIndex());
		}
		showContacts();
		// An empty list is not shown; the main menu is shown instead.
		if (contacts.size() > 0)
			display.setCurrent(contactList);
		else
			display.setCurrent(mainMenu);
	}

	private void startLookup() {
		setupWorker((byte) 16, true, false, (byte) 0, false);
		setWorkerMode(3);
		// contactMode records which contact operation the worker was started for.
		contactMode = 3;
		worker.start();
	}

	private void fetchSelectedUrl() {
		setupWorker((byte) 16, true, false, (byte) 0, false);
		setWorkerMode(2);
		contactMode = 2;
		setWorkerUrl(contactMenuList.getString(contactMenuList.getSelectedIndex()));
		worker.start();
	}

	private void fetchSelectedPair() {
		setupWorker((byte) 16, true, false, (byte) 0, false);
		setWorkerMode(1);
		contactMode = 1;
		setWorkerUrl(contactMenuList.getString(contactMenuList.getSelectedIndex()));
		setWorkerUrl(cookieList.getString(cookieList.getSelectedIndex()));
		worker.start();
	}

	private void startDownload() {
		setupWorker((byte) 28, true, false, (byte) 0, false);
		// deleteScope holds the file operation code and is passed as the worker mode: 2 here, 4
		// upload, 1 rename, 3 move, 5 copy, and -1 before any starts.
		deleteScope = 2;
		setWorkerMode(deleteScope);
		worker.start();
	}

	private void startUpload() {
		setupWorker((byte) 28, true, false, (byte) 0, false);
		deleteScope = 4;
		setWorkerMode(deleteScope);
		setWorkerUrl(firstChoiceList.getString(firstChoiceList.getSelectedIndex()));
		worker.start();
	}

	private void startRename() {
		setupWorker((byte) 28, true, false, (byte) 0, false);
		deleteScope = 1;
		setWorkerMode(deleteScope);
		setWorkerUrl(firstChoiceList.getString(firstChoiceList.getSelectedIndex()));
		worker.start();
	}

	private void startMove() {
		setupWorker((byte) 28, true, false, (byte) 0, false);
		deleteScope = 3;
		setWorkerMode(deleteScope);
		setWorkerUrl(firstChoiceList.getString(firstChoiceList.getSelectedIndex()));
		setWorkerUrl(fileList.getString(fileList.getSelectedIndex()));
		worker.start();
	}

	private void startCopy() {
		setupWorker((byte) 28, true, false, (byte) 0, false);
		deleteScope = 5;
		setWorkerMode(deleteScope);
		setWorkerUrl(firstChoiceList.getString(firstChoiceList.getSelectedIndex()));
		setWorkerUrl(fileList.getString(fileList.getSelectedIndex()));
		worker.start();
	}

	private void clearImageAttachment() {
		// This depends on the form layout: item 2 is the attachment summary and item 3 is the
		// image line.
		advancedForm.set(3, new StringItem("Image: ", "None\n"));

		imageData = null;
		attachmentName = null;

		advancedForm.removeCommand(removeImageCommand);
		hasImage = false;
		display.setCurrent(advancedForm);
	}

	private byte confirmAction;

	private void showConfirm(byte myCode, String message) {
		// The action code and the screen to return to are kept until Yes or No is chosen. A fresh
		// form is built on each call.
		confirmAction = myCode;
		confirmReturn = display.getCurrent();
		confirmForm = new Form("Confirm Action");
		confirmForm.addCommand(confirmYesCommand);
		confirmForm.addCommand(confirmNoCommand);
		confirmForm.setCommandListener(this);
		confirmForm.append(message);

		display.setCurrent(confirmForm);
	}

	public static int fetchState = 0;

	private void resetPages() {
		history = new Vector();
		fetchState = 0;
	}

	private void startPageLoad(String url, boolean secureFlag, byte encoding, boolean clearCookies) {
		if (clearCookies) {
			// When clearCookies is true, page history and fetchState are reset before the worker
			// is set up.
			resetPages();
		}
		setupWorker((byte) 5, true, secureFlag, encoding, settings.compress);
		this.currentUrl = url;
		setWorkerUrl(url);
		worker.start();
	}

	private void showDigitIndex() {
		StringBuffer digits = new StringBuffer("0123456789");
		// Precondition: the current screen must be a List, otherwise the cast throws
		// ClassCastException.
		contactChoices = (List) display.getCurrent();
		digitList = new List("0-9", Choice.IMPLICIT);
		digitList.setCommandListener(this);
		digitList.addCommand(backCommand2);
		StringBuffer buf = new StringBuffer();
		for (int i = 0, sz = digits.length(); i < sz; i++) {
			buf.setLength(0);
			buf.append(digits.charAt(i));
			// Only digits that begin at least one contact's phone number are listed.
			if (hasPhoneMatch(buf.toString()))
				digitList.append(buf.toString(), null);
		}
		// editCommand is added only when there is a digit to pick.
		if (digitList.size() > 0)
			digitList.addCommand(editCommand);
		display.setCurrent(digitList);
	}

	/**
	 * Only compare is upper-cased and trimmed, so s must already be upper case to match letters.
	 * For example, compare "  smith" becomes "SMITH", which matches "SM" but not "sm". A null
	 * compare never matches, and an empty s matches any non-null compare.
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

	private boolean matchesContact(String s0, Contact aContact) {
		if (matchesPrefix(s0, aContact.firstName) || matchesPrefix(s0, aContact.lastName))
			return true;
		return false;
	}

	private boolean hasMatchingContact(String s0) {
		for (int i = 0, sz = contactChoices.size(); i < sz; i++)
			if (matchesContact(s0, new Contact(contactChoices.getString(i))))
				return true;
		return false;
	}

	private boolean matchesPhone(String s0, Contact contact) {
		return matchesPrefix(s0, contact.phone);
	}

	private boolean hasPhoneMatch(String s0) {
		for (int i = 0, sz = contactChoices.size(); i < sz; i++)
			if (matchesPhone(s0, new Contact(contactChoices.getString(i))))
				return true;
		return false;
	}

	/**
	 * Selection is copied by name, so every entry in contactChoices with a duplicate name receives
	 * the same value. Cost is size times size.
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

	private void showBookmarks() {
		bookmarkList = new List("Bookmarks", Choice.IMPLICIT);
		Bookmark bookmark;
		int size = bookmarks.size();
		String title;
		for (int i = 0; i < size; i++) {
			bookmark = (Bookmark) bookmarks.elementAt(i);
			title = bookmark.title;
			// A bookmark with a null or empty title is listed by its URL.
			if ((title == null) || (title.length() == 0))
				title = bookmark.url;

			bookmarkList.append(title, null);
		}
		bookmarkList.addCommand(backCommand2);
		bookmarkList.addCommand(addBookmarkCommand2);
		// Item-specific commands are added only when there is an item, so their handlers can rely
		// on a selection.
		if (size > 0) {
			bookmarkList.addCommand(editCommand2);
			bookmarkList.addCommand(deleteCommand);
			bookmarkList.addCommand(gotoCommand);
			bookmarkList.addCommand(smsBookmarkCommand);
		}
		bookmarkList.setCommandListener(this);
		display.setCurrent(bookmarkList);
	}

	private void openBookmarks() {
		bookmarkBackDisplayable = display.getCurrent();
		showBookmarks();
	}

	private void showBookmarkEditor(boolean create, Bookmark bookmark) {
		currentBookmark = bookmark;
		bookmarkReturn = display.getCurrent();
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
		// The title field is limited to 80 characters and the URL field to 1024.
		bookmarkForm.append(createTextField("Title: ", name, 80, TextField.ANY));
		String url;
		if (bookmark == null) {
			url = null;
		} else {
			url = bookmark.url;
		}
		bookmarkForm.append(createTextField("URL: ", url, 1024, TextField.ANY));
		bookmarkForm.addCommand(shortcutsCommand);
		bookmarkForm.addCommand(backCommand);
		bookmarkForm.addCommand(saveCommand);
		bookmarkForm.setCommandListener(this);
		display.setCurrent(bookmarkForm);
	}

	private void showUrlEntry() {
		currentDisplayable = display.getCurrent();
		urlForm = new Form("Enter URL");
		urlForm.append(createTextField("URL: ", PROMPT_URL, 80, TextField.URL));
		urlForm.addCommand(okCommand2);
		urlForm.addCommand(shortcutsCommand);
		urlForm.addCommand(backCommand);
		urlForm.setCommandListener(this);
		display.setCurrent(urlForm);
	}

	private void showShortcuts() {
		previousDisplay = display.getCurrent();
		linkList = new List("Shortcuts", Choice.IMPLICIT);
		linkList.append(".com", null);
		linkList.append("www.", null);
		linkList.append("http://", null);
		linkList.append("https://", null);
		linkList.append("m.", null);
		linkList.append("wap.", null);
		linkList.append("/wap", null);
		linkList.append(".org", null);
		linkList.append(".net", null);
		linkList.addCommand(backCommand2);
		linkList.addCommand(editCommand);
		linkList.setCommandListener(this);
		display.setCurrent(linkList);
	}

	private void handleAttachCommand(Command command) {
		if (command == okCommand2) {
			display.setCurrent(returnScreen);
		} else if (command == removeCommand) {
			int selectedIndex;
			// getSelectedIndex returns -1 on an empty list, so Remove does nothing then.
			if ((selectedIndex = attachmentList.getSelectedIndex()) != -1) {
				attachmentList.delete(selectedIndex);
			}
			// The form summary is rebuilt only when the list was opened from advancedForm. With no
			// files left it shows "None" and loses its remove command.
			if (returnScreen == advancedForm) {
				StringItem item;
				item = (StringItem) advancedForm.get(2);
				StringBuffer text = new StringBuffer();
				int sz = attachmentList.size();
				if (sz == 0) {
					text.append("None\n");
					hasAttachments = false;
					advancedForm.removeCommand(removeAttachmentCommand);
				} else {
					for (int i = 0; i < sz; i++) {
						text.append(attachmentList.getString(i) + "\n");
					}
				}
				item.setText(text.toString());
				display.setCurrent(advancedForm);
			}
		} else if (command == attachFileCommand) {
			attachmentPicker.show(this, display, attachmentList, false, null, null, settings.fileRoot, settings.fileTypes);
		} else if (command == backCommand) {
			display.setCurrent(advancedForm);
		}
	}

	private void handleBookmarkCommand(Command command) {
		if (command == shortcutsCommand) {
			showShortcuts();
		} else if (command == backCommand) {
			display.setCurrent(bookmarkReturn);
		} else if (command == saveCommand) {
			String title;
			String url;
			// A null field text is stored as an empty string. The URL is trimmed and the title is
			// not.
			if ((title = ((TextField) bookmarkForm.get(0)).getString()) == null) {
				title = "";
			}
			if ((url = ((TextField) bookmarkForm.get(1)).getString()) == null) {
				url = "";
			} else {
				url = url.trim();
			}
			int id;
			if (currentBookmark == null) {
				// An id of -1 marks a new bookmark.
				id = -1;
			} else {
				id = currentBookmark.id;
			}
			saveBookmark(new Bookmark(id, title, url));
			loadBookmarks(true);
			// When the editor was opened from the list, the list is rebuilt so the saved title
			// shows.
			if (bookmarkReturn == bookmarkList) {
				showBookmarks();
			} else {
				display.setCurrent(bookmarkReturn);
			}
		}
	}

	private void showContacts() {
		// The list object is reused. Adding a command that is already present has no effect in
		// MIDP, so repeated calls do not duplicate commands.
		if (contactList == null) {
			contactList = new List("Contacts", Choice.IMPLICIT);
		} else {
			contactList.deleteAll();
		}
		Contact contact;
		for (int i = 0; i < contacts.size(); i++) {
			contact = (Contact) contacts.elementAt(i);
			contactList.append(contact.getDisplayName(), null);
		}
		contactList.addCommand(backCommand2);
		contactList.addCommand(editCommand2);
		// From here on okCommand refers to the "New Contact" command.
		okCommand = newContactCommand;
		contactList.addCommand(phoneCommand);
		if (adRendererRef != null || smsSender != null) {
			contactList.addCommand(sendSmsCommand);
		}
		contactList.addCommand(okCommand);
		contactList.addCommand(deleteCommand);
		if (cookieStore != null) {
			contactList.addCommand(importCommand);
		}
		contactList.setCommandListener(this);
	}

	/**
	 * This records the names of the selected entries, or leaves null when none are selected. The
	 * loop stops once selectedCount names have been found.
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
	 * This reselects entries by name and consumes selectedNames. Each saved name selects only one
	 * entry, so with two equal names saved once, only the first entry is reselected. Every other
	 * entry, including null names, is cleared.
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
				while (i < total) {
					sourceList.setSelectedIndex(i++, false);
				}
			}
		}
	}

	/**
	 * The list is built only when mList is null; flag chooses EXCLUSIVE over MULTIPLE. A newly
	 * built list is returned without being shown, while an existing list is shown again.
	 */
	private List buildRecipientList(List mList, Vector v, String s0, boolean flag, boolean flag2) {
		boolean flag3 = false;
		if (mList == null) {
			flag3 = true;
			singleChoice = flag;
			mList = new List(s0, singleChoice ? Choice.EXCLUSIVE : Choice.MULTIPLE);
			mList.addCommand(newContactCommand);

			if (!singleChoice) {
				// Select all and Unselect all only make sense for MULTIPLE lists.
				mList.addCommand(selectAllCommand);
				mList.addCommand(unselectAllCommand);
			}

			mList.addCommand(sortAZCommand);
			mList.addCommand(sort09Command);
			mList.addCommand(backCommand);
			mList.addCommand(okCommand2);
			mList.setCommandListener(this);

			fillList(mList, contacts, v, flag2);
		}
		saveSelection(mList);
		if (s0 != null) {
			moveSelectedToTop(mList);
		}
		if (!flag3) {
			display.setCurrent(mList);
		}
		return mList;
	}

	private void showRecipients() {
		if (commandsList == null) {
			commandsList = buildRecipientList(null, toSelected, "To", false, false);
		} else {
			commandsList = buildRecipientList(commandsList, toSelected, "To", false, false);
		}
	}

	private void showAttachments(Form form, boolean singleChoice, Contact contact) {
		attachmentList = new List("Attached files", Choice.IMPLICIT);
		attachmentList.addCommand(attachFileCommand);
		attachmentList.addCommand(removeCommand);
		attachmentList.addCommand(okCommand2);
		attachmentList.setCommandListener(this);
		// Clearing the list forces a rebuild with this call's choice mode. The fifth argument is
		// true for single choice or when smsSender is null.
		commandsList = null;
		if (contact == null) {
			toSelected = null;
		} else {
			toSelected = new Vector();
			toSelected.addElement(contact);
		}
		commandsList = buildRecipientList(commandsList, toSelected, "To", singleChoice, singleChoice || (smsSender == null));
		returnScreen = form;
	}

	private void showSavedPages() {
		savedPageList = new List("Saved Pages", Choice.IMPLICIT);
		SavedPage savedPage;
		int i;
		for (i = 0; i < savedPages.size(); i++) {
			savedPage = (SavedPage) savedPages.elementAt(i);
			savedPageList.append(savedPage.title, null);
		}
		// After the loop, i equals the number of saved pages.
		if (i > 0) {
			savedPageList.addCommand(loadCommand);
			savedPageList.addCommand(deleteCommand);
			savedPageList.addCommand(deleteAllCommand);
		}
		savedPageList.addCommand(backCommand2);
		savedPageList.setCommandListener(this);
		display.setCurrent(savedPageList);
	}

}
