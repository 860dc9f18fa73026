package com.weldatec.picoweb;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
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
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;

/**
 * This is the main class of the picoWeb mobile browser
 */
public class PicoWeb extends MIDlet implements CallbackHandler, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {

	public static long bytesIn  = 0;

	public static long bytesOut = 0;

	static private Display display;

	private	List cookieList, realmList, contactMenuList, commandsList, bookmarkList2;

	private	Vector bookmarks = null;

	private Vector history;

	private Vector contacts = new Vector();

	private InputForm captureScreen;

	private String baseUrl;

	public static int fetchState = 0;

	public static boolean busy, busy2;

	public static byte[] buffer;

	private DataInputStream input = null;

	private static Command findCommand = new Command ("Find", Command.SCREEN, 101);

	private static Command smsUrlCommand = new Command ("SMS URL", Command.SCREEN, 99);

	private static Command enterUrlCommand = new Command ("Enter URL", Command.SCREEN, 99);

	private static Command bookmarksCommand = new Command ("Bookmarks", Command.SCREEN, 99);

	private static Command savePageCommand = new Command ("Save page", Command.SCREEN, 99);

	private static Command okCommand;

	private static Command addBookmarkCommand = new Command ("Add bookmark", Command.SCREEN, 99);

	private static Command reloadCommand = new Command ("Reload", Command.SCREEN, 100);

	private static Command topCommand = new Command ("Top", Command.SCREEN, 3);

	private static Command bottomCommand = new Command ("Bottom", Command.SCREEN, 4);

	final static Command cancelCommand;

	final static Command okCommand2;

	private static Command lastPageCommand;

	private static Command saveCommand;

	private static Command deleteCommand;

	private static Command deleteAllCommand;

	private static Command backCommand2;

	private static Command clearAllCommand;

	private static Command gotoCommand;

	private PageWorker worker = null;

	private String currentUrl;

	private boolean cachedFlag;

	private byte encoding;

	private boolean compressed;

	public static Settings settings;

	public static String brandName;

	public static String defaultSearchUrl;

	public static String appName;

	public static String charset;

	private static Font font;

	private boolean cancelled = false;

	public static com.weldatec.storage.FileStorage attachmentPicker;

	public static com.weldatec.capture.CaptureSupport captureSupport;

	public static com.weldatec.messaging.MessagingSupport adRendererRef;

	public static com.weldatec.sms.SmsSupport smsSender;

	/**
	 * Displays a page read from the input socket.
	 */
	private void showPage (byte kind) {

		// allocate history entry

		String title = null;

		if (cancelled) {

			title = "Zoom Image";
		}
		else {

			switch (kind) {

				case 5:
				case 10:  title = currentUrl; break;
				case 18: title = "OCR Results"; break;
			}
		}

		if (title == null) {

			title = "Msg Body";
		}

		HistoryEntry e = new HistoryEntry (title, currentUrl, kind, cachedFlag, encoding, compressed);
		HistoryEntry entry;
		int cache, limit, count, index;

		// keeping many history pages loaded slows the GUI down, so once the
		// cache limit is reached the cached content of the oldest pages is dropped

		if (input == null && settings.cacheEnabled && settings.cacheLimit > 0) {

			cache = 0;
			limit = settings.cacheLimit;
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

		history.addElement (e);
		e.form.setCommandListener (this);
		e.form.addCommand (backCommand2);
		e.form.addCommand (cancelCommand);

		if (settings.linkNavigation) {

			e.form.addCommand (topCommand);
			e.form.addCommand (bottomCommand);
		}

		// init states

		e.form.setTicker (new Ticker ("Loading..."));

		// show the screen, unless the page is to be positioned on an anchor

		if (e.kind == 5 && settings.linkNavigation) {

			if (e.url != null && e.url.indexOf ('#') == -1) {

				display.setCurrent (e.form);
			}
		}
		else {

			display.setCurrent (e.form);
		}

		String anchor = null;

		try {

			Vector pendingFormData = new Vector();
			boolean startLine = false;
			Vector toks = null;
			boolean endLine = false;

			while (true) {

				if (endLine) {

					endLine = false;
					startLine = true;
				}

				try {

					byte token = readByte();
					Item item = null;
					Command command = null;
					boolean fromUrl = false;

					switch (token) {

						// text available

						case 1: {

							byte fontStyle = readByte();
							String str = readString();

							// process any EOL's and spaces available on the front

							while (str != null && str.length() != 0) {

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

								appendSpacer (e, startLine);

								StringItem stringItem = new StringItem (null, str);
								e.items.addElement (new PageItem (null, stringItem, (byte) 11, null, null, toks));
								toks = null;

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

							fromUrl = readBoolean();
							byte[] data = readBytes (readInt());
							String str = readString();
							String value = readString();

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

									command = new Command ("Open", Command.ITEM, 1);
									e.items.addElement (new PageItem (command, item, (byte) 3, str, str, toks));
								}
								else {

									// no fullsize, OCR or zoom while showing a zoomed image

									if (!cancelled) {

										command = new Command ("Fullsize image", Command.ITEM, 3);
										item.addCommand (command);
										e.items.addElement (new PageItem (command, item, (byte) 7, str, str, toks));

										command = new Command ("OCR image", Command.ITEM, 5);
										item.addCommand (command);
										e.items.addElement (new PageItem (command, item, (byte) 8, str, str, null));
									}

									if (attachmentPicker != null) {

										command = new Command ("Save image", Command.ITEM, 4);
										item.addCommand (command);
										e.items.addElement (new PageItem (command, item, (byte) 10,
												cancelled ? currentUrl : str, data, null));
									}

									if (smsSender != null) {

										command = new Command ("SMS image", Command.ITEM, 4);
										item.addCommand (command);
										e.items.addElement (new PageItem (command, item, (byte) 12, str, data, null));
									}

									if (!cancelled) {

										command = new Command ("Zoom image", Command.ITEM, 2);
										item.addCommand (command);
										e.items.addElement (new PageItem (command, item, (byte) 5, str, str, null));
									}

									// the image is a link as well

									if (value != null && value.length() != 0) {

										command = new Command ("Select link", Command.ITEM, 1);
										item.addCommand (command);
										e.items.addElement (new PageItem (command, item, (byte) 2, str, value, null));
									}
								}

								toks = null;
							}
							break;
						}

						// link

						case 4: {

							fromUrl = readBoolean();
							String str = readString();	// text
							String value = readString(); // url
							byte fontStyle = readByte();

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

								str = value;
								if (value == null || str.length() == 0) break;
							}

							appendSpacer (e, startLine);

							// a mailto: link to a known contact can be offered as SMS or phone call

							boolean mailto = false;
							String addr = null;

							if (! fromUrl && value != null && value.startsWith ("mailto:")) {

								addr = (value.length() != 0 && value.length() >= 9) ? value.substring (7).trim() : null;

								if (addr != null && addr.length() != 0) {

									mailto = true;
								}
							}

							boolean btnNeeded = false, telNeeded = false;
							Recipient recip;

							if (mailto && (adRendererRef != null || smsSender != null)
								&& (recip = findMatchingItem (new Recipient (str), contacts)) != null) {

								// SMS

								if (addItemIfAbsent (recip)) {

									btnNeeded = true;
								}

								// CALL

								if (recip.phoneNumber != null && recip.phoneNumber.length() != 0) {

									telNeeded = true;
								}
							}

							item = new StringItem (null, str, (mailto && ! btnNeeded && ! telNeeded) ? Item.PLAIN : Item.HYPERLINK);

							if (fromUrl) {

								item.setLayout (Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
							}

							applyFont ((StringItem) item, fontStyle);

							if (! mailto) {

								command = new Command ("Select link", Command.ITEM, 1);
								e.items.addElement (new PageItem (command, item, fromUrl ? (byte) 3 : (byte) 2, value, value, toks));
								toks = null;
							}

							// SMS action

							if (btnNeeded) {

								Command cmd1 = new Command ("SMS '" + str + "'", Command.ITEM, 2);

								item.addCommand (cmd1);
								e.items.addElement (new PageItem (cmd1, item, (byte) 12, addr, str, null));

								// for cases when no other links available
								// promote it as a default one

								if (command == null) {

									command = cmd1;
								}
							}

							// Phone button

							if (telNeeded) {

								Command cmd1 = new Command ("Phone '" + str + "'", Command.ITEM, 2);

								item.addCommand (cmd1);
								e.items.addElement (new PageItem (cmd1, item, (byte) 13, addr, str, null));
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

								settings.lastUrl = str;
								saveSettings();
							}
							break;
						}

						case 9: {

							String str = readString();

							try {

								platformRequest (str);
							}
							catch (Exception x) {

								showAlert ((byte) 122, (byte) 1, "Cannot display this URL");
							}
							break;
						}

						// start of a form

						case 10: {

							FormData formData = new FormData();
							formData.action = readString();
							formData.usePost = readBoolean();
							pendingFormData.addElement (formData);
							startLine = true;
							break;
						}

						// form element

						case 11: {

							byte elementType = readByte();
							String name = null;
							FormElement formElement = null;

							if (elementType == 3 && readBoolean()) {

								formElement = new FormElement (elementType, readBytes (readInt()));
							}

							int num = 0;
							String value = null;
							String initial = null;

							if (formElement == null) {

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

										if ((settings.flags & 1) == 0) {

											list.setFont (appended, font);
										}

										if (readBoolean()) {

											list.setSelectedIndex (appended, true);
										}
									}

									formElement = new FormElement (elementType, list, values, titles, lastPageCommand, this);
								}

								if ((initial = readString()) == null || initial.length() == 0) {

									initial = null;
								}
							}

							if (pendingFormData.size() > 0) {

								FormData formData = (FormData) pendingFormData.lastElement();
								formData.elements.addElement (formElement);

								switch (formElement.type) {

								case 1:
								case 2: {

									formElement.item = createTextField (null, initial, formElement.maxSize,
										(formElement.type == 2) ? TextField.PASSWORD : 0);

									Command clearCommand = new Command ("Clear", Command.ITEM, 1);

									formElement.item.addCommand (clearCommand);
									e.items.addElement (new PageItem (clearCommand, formElement.item, (byte) 17, null, null, null));

									formElement.item.setItemCommandListener (this);
									e.form.append (formElement.item);
									break;
								}

								case 3:

									if (formElement.imageData == null) {

										item = new StringItem (null, formElement.label, Item.BUTTON);
										((StringItem) item).setFont (font);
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

									command = new Command ("Submit", Command.ITEM, 1);

									e.items.addElement (new PageItem (command, item, (byte) 4, null, "" + formData.id, toks));
									toks = null;
									break;

								case 5:
								case 7:

									formElement.item = new StringItem (null, "View list", Item.BUTTON);
									item = formElement.item;
									((StringItem) item).setFont (font);

									command = new Command ("Select", Command.ITEM, 1);

									e.items.addElement (new PageItem (command, item, (formElement.type == 5) ? (byte) 14 : (byte) 16, formElement, toks));
									toks = null;
									break;

								default:
									break;
								}
							}
							break;
						}

						// end of a form

						case 12:

							if (pendingFormData.size() > 0) {

								FormData formData = (FormData) pendingFormData.lastElement();
								pendingFormData.removeElement (formData);
								e.formData.addElement (formData);
							}
							break;

						case 13: {

							String str = readString();
							String value = readString();

							item = new StringItem (null, str, Item.HYPERLINK);
							((StringItem) item).setFont (font);

							command = new Command ("Phone", Command.ITEM, 1);
							e.items.addElement (new PageItem (command, item, (byte) 6, value, value, toks));
							toks = null;
							break;
						}

						case 14:

							baseUrl = readString();
							e.form.setTitle (baseUrl);

							captureScreen = new InputForm (display, baseUrl, e.form, true, captureSupport, null);
							captureScreen.setCommandListener (this);

							display.setCurrent (captureScreen);

							if (!captureScreen.isComplete()) {

								captureScreen.setComplete (false);
								break;
							}

							if (attachmentPicker != null) {

								captureScreen.addCommand (saveCommand);
							}
							break;

						// text attached to the next item

						case 15:

							if (toks == null) {

								toks = new Vector();
							}

							toks.addElement (readString());
							break;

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

									if ((settings.flags & 1) == 0) {

										list.setFont (appended, font);
									}

									values [i] = readString();

									if (readBoolean()) {

										list.setSelectedIndex (appended, true);
									}
								}

								FormElement formElement = new FormElement ((byte) 6, list, names, values, lastPageCommand, this);

								if (pendingFormData.size() > 0) {

									FormData formData = (FormData) pendingFormData.lastElement();
									formData.elements.addElement (formElement);
								}

								item = new StringItem (null, str, Item.BUTTON);
								((StringItem) item).setFont (font);
								formElement.item = item;

								command = new Command ("Select", Command.ITEM, 1);

								e.items.addElement (new PageItem (command, item, (byte) 15, formElement, toks));
								toks = null;
							}
							break;
						}

						case 17:

							anchor = readString();
							break;

						// list of links

						case 18: {

							int links;

							if ((links = readInt()) > 0) {

								String str = fillPlaceholder ("(%1) links", "" + links);
								List list = new List (str, List.EXCLUSIVE);

								list.addCommand (backCommand2);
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
								((StringItem) item).setFont (font);

								command = new Command ("Select", Command.ITEM, 1);

								e.items.addElement (new PageItem (command, item, (byte) 18, new LinkList (list, urls, flags), toks));
								toks = null;
							}
							break;
						}

						default:
							break;
					}

					if (item != null && command != null) {

						item.setDefaultCommand (command);
						item.setItemCommandListener (this);
					}

					// delimit the start of a line

					if (item != null) {

						if (startLine) {

							startLine = false;
							item.setLayout (Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
						}

						e.form.append (item);
					}

					if (fromUrl) {

						Spacer spacer = new Spacer (1, 8);
						spacer.setLayout (Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
						e.form.append (spacer);
					}

					// jump to the anchor once its item is available

					Item anchorItem;

					if (anchor != null && (anchorItem = findAnchorItem (e, anchor)) != null) {

						anchor = null;
						setCurrentItemOrForm (anchorItem, e.form);
					}
				}
				catch (IllegalArgumentException x) {

					// skip the malformed item and continue
				}
			}
		}
		catch (Throwable x) {

			// end of the page data

			cancelled = false;

			Displayable current;

			if (e.kind == 5 && settings.linkNavigation && (current = display.getCurrent()) != e.form) {

				// show the page unless one of its lists is on the screen

				boolean showForm = true;

				if (e.items != null) {

					count = e.items.size();

					for (index = 0; index < count; index++) {

						PageItem pageItem = (PageItem) e.items.elementAt (index);

						if (pageItem.kind == 18 && ((LinkList) pageItem.target).list == current) {

							showForm = false;
							break;
						}

						FormElement formElement;

						if ((pageItem.kind == 14 || pageItem.kind == 15 || pageItem.kind == 16)
							&& (formElement = (FormElement) pageItem.target) != null && formElement.list == current) {

							showForm = false;
							break;
						}
					}
				}

				if (showForm) {

					display.setCurrent (e.form);
				}
			}

			e.form.removeCommand (cancelCommand);

			// check if there is any text available

			if (e.items != null) {

				count = e.items.size();

				for (index = 0; index < count; index++) {

					if (((PageItem) e.items.elementAt (index)).item instanceof StringItem) {

						break;
					}
				}

				if (index < count) {

					e.form.addCommand (findCommand);
				}
			}

			if (kind == 5 && input == null && ! "myinfo://".equals (currentUrl)) {

				e.form.addCommand (addBookmarkCommand);
				e.form.addCommand (reloadCommand);
			}

			if (kind == 10 && "myinfo://".equals (currentUrl)) {

				e.form.addCommand (okCommand2);
			}

			if (input == null && settings.cacheEnabled && ! "myinfo://".equals (currentUrl)) {

				e.form.addCommand (savePageCommand);
			}

			e.form.setTicker (null);

			if (input == null && settings.cacheEnabled) {

				e.cache = worker.snapshot();
			}

			if (input != null) {

				try {

					input.close();
				}
				catch (Exception x2) {}

				input = null;
			}

			if ((kind == 5 || kind == 10) && (adRendererRef != null || smsSender != null) &&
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

		cookieList = new List ("Cookie names for: " + contactMenuList.getString (contactMenuList.getSelectedIndex()), List.IMPLICIT);

		try {

			while (true) {

				cookieList.append (readString(), null);
			}
		}
		catch (IOException x) {

			if (cookieList.size() == 0) {

				showAlert ((byte) 0x7C, (byte) 1, "No cookies found");
				return;
			}

			cookieList.addCommand (deleteCommand);
			cookieList.addCommand (deleteAllCommand);
			cookieList.addCommand (clearAllCommand);

			cookieList.addCommand (backCommand2);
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

			if (realmList.size() == 0) {

				showAlert ((byte) 0x82, (byte) 1, "No basic authentication realms found");
				return;
			}

			realmList.addCommand (deleteCommand);
			realmList.addCommand (deleteAllCommand);
			realmList.addCommand (clearAllCommand);

			realmList.addCommand (backCommand2);
			realmList.setCommandListener (this);

			display.setCurrent (realmList);
		}
	}
}
