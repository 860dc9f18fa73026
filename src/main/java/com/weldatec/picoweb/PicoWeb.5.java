package com.weldatec.picoweb;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;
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
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;

import com.weldatec.ads.AdProvider;
import com.weldatec.camera.CaptureProvider;
import com.weldatec.capture.CaptureHelper;
import com.weldatec.contacts.ContactSupport;
import com.weldatec.sms.SmsProvider;

/**
 * The main MIDlet. It acts as the single command, item-command and item-state listener for every
 * screen it builds.
 */
public class PicoWeb extends MIDlet implements LineSource, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {
  public static long receivedBytes = 0L;
  public static long sentBytes = 0L;
  public static long requestTime = 0L;
  private static Display display;
  private List welcomeList;
  private List pageLinkList;
  private Displayable insertReturnScreen;
  private List insertTextList;
  private List cookieDomainList;
  private List cookieList;
  private Form cookieForm;
  private int cookieFormIndex;
  private List authList;
  private Form authForm;
  private int authIndex;
  private InputScreen inputScreen;
  private String inputTarget;
  private Form statsForm;
  private Displayable urlReturnScreen;
  private Form urlForm;
  private Vector history;
  private List actionList;
  private int insertTarget;
  private List menuList = null;
  private List toolsList = null;
  private List bookmarkList;
  private List contactList;
  private Vector bookmarks = null;
  private Form bookmarkEditForm;
  private Displayable bookmarkReturnScreen;
  private Form messageForm = null;
  private Form settingsForm = null;
  private Form imageSettingsForm = null;
  private Form advancedSettingsForm = null;
  private Form passwordForm = null;
  private Form smsSettingsForm = null;
  private Form savedPagesSettingsForm = null;
  private Form fontSizeForm = null;
  private Form splashForm;
  private Form detailsForm;
  public static int fetchState = 0;
  private List contactGroupList;
  private List groupMemberList;
  private List optionList;
  private List selectionList;
  private boolean singleSelect;
  private Form phoneForm;
  private Displayable phoneReturnScreen;
  private Form messageOptionsForm;
  private int priority;
  private Form priorityForm;
  public static boolean online;
  public static boolean stopped;
  public static byte[] buffer;
  private Vector savedPages = new Vector();
  private List savedPageList;
  private DataInputStream input = null;
  private Form searchForm;
  private String searchText = null;
  private List formDataList;
  private List formFieldList;
  private Form formValueForm;
  private Form linkSetsForm;
  private ChoiceGroup groupingChoice;
  /**
   * Commands of type 1, SCREEN, where a lower priority number is placed more prominently.
   */
  private static Command formDataCommand = new Command("Form data", 1, 99);
  private static Command linkSetsCommand = new Command("Link sets", 1, 99);
  private static Command findFirstCommand = new Command("Find first", 1, 1);
  private static Command smsBookmarkCommand = new Command("SMS bookmark", 1, 99);
  private static Command savedPagesCommand = new Command("Saved pages", 1, 99);
  private static Command fontSizeCommand = new Command("Font size", 1, 99);
  private static Command phoneCommand = new Command("Phone", 1, 10);
  private static Command smsImageCommand = new Command("SMS image", 1, 5);
  private static Command contactsCommand = new Command("Contacts", 1, 2);
  private static Command cookiesCommand = new Command("Cookies", 1, 1);
  private static Command authCommand;
  private static Command smsSettingsCommand;
  private static Command myInfoCommand;
  private static Command resetStatsCommand;
  static final Command menuCommand;
  static final Command okCommand;
  private static Command focusCommand;
  private static Command cancelCommand;
  private static Command saveCommand;
  private static Command chooseCommand;
  private static Command deleteCommand;
  private static Command deleteAllCommand;
  private static Command exitCommand;
  private static Command backCommand;
  private static Command openCommand;
  private static Command urlOptionsCommand;
  private static Command imagesCommand;
  private static Command editCommand;
  private static Command newBookmarkCommand;
  private static Command viewCommand;
  private static Command goCommand;
  private static Command advancedCommand;
  private PageWorker worker = null;
  private Bookmark pendingBookmark;
  private String lastRequestedUrl;
  public static Settings settings;
  public static String startUrl;
  public static String proxyAddress;
  public static String deviceModel;
  public static String platformName;
  public static String localeName;
  public static String appVersion;
  public static String buildLabel;
  private static Item adItem;
  private static Item focusedItem;
  private ImageViewer imageViewer = null;
  public static ContactSupport contactSupport;
  public static CaptureHelper captureHelper;
  public static CaptureProvider captureProvider;
  public static AdProvider adProvider;
  public static SmsProvider smsProvider;

  /**
   * Finds which screen raised the command by comparing object identity. A form field set to null
   * therefore never matches, and its commands fall through to the final branch.
   */
  public void commandAction(Command command, Displayable displayable) {
    if (command == focusCommand) {
      if (this.history != null && this.history.size() > 0) {
        PageEntry page = (PageEntry) this.history.lastElement();
        // Moves focus back to the remembered item on the page now being shown.
        setCurrentItemOrForm(focusedItem, page.displayable);
      }
    } else if (displayable == this.linkSetsForm) {
      if (command == cancelCommand) {
        // Any command returns to the advanced form. Cancel also drops this form, so its values are
        // never read back.
        this.linkSetsForm = null;
      }

      display.setCurrent(this.advancedSettingsForm);
    } else if (displayable == this.priorityForm) {
      if (command == okCommand) {
        // Priority index 0 shows as High, 1 as Normal and anything higher as Low.
        this.priority = ((ChoiceGroup) this.priorityForm.get(0)).getSelectedIndex();
        ((StringItem) this.messageOptionsForm.get(1)).setText(this.priority == 0 ? "High" : (this.priority == 1 ? "Normal" : "Low"));
      }

      display.setCurrent(this.messageOptionsForm);
    } else if (displayable == this.fontSizeForm) {
      if (command == cancelCommand) {
        this.fontSizeForm = null;
      }

      display.setCurrent(this.advancedSettingsForm);
    } else if (displayable == this.searchForm) {
      // This relies on history holding the current page, since lastElement throws on an empty
      // Vector.
      PageEntry page = (PageEntry) this.history.lastElement();
      if (command == cancelCommand) {
        display.setCurrent(page.displayable);
      } else {
        // Find first forgets the previous match, so the search below starts at item 0 instead of
        // after it.
        if (command == findFirstCommand) {
          page.matchedItem = null;
        }

        this.searchText = ((TextField) this.searchForm.get(0)).getString();
        // The case-sensitivity choice from the search form is stored in the shared settings, so it
        // carries over to later searches.
        settings.caseSensitive = ((ChoiceGroup) this.searchForm.get(1)).isSelected(0);

        // the search starts right after the previous match and wraps around the page
        int start = -1;
        if (page.items != null && page.items.size() > 0) {
          // If the remembered match is no longer among the page items, start stays -1, nothing is
          // searched and the "not found" message is shown.
          if (page.matchedItem != null) {
            int size = page.items.size();
            for (int index = 0; index < size; ++index) {
              if (((PageItem) page.items.elementAt(index)).item == page.matchedItem) {
                // The next search begins on the item after the last match and wraps past the end:
                // with 5 items and a match at index 4, it starts at 0.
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
          if (page.matchedItem == null) {
            // With no previous match, start and stop are both 0. The do-while checks item 0 before
            // testing the condition, so all items are visited once before the index wraps back to
            // 0.
            stop = 0;
          } else {
            // When a previous match exists, stop lands on that match's own index, so every other
            // item is checked once and the old match is skipped. Example: 5 items, match at 2,
            // start 3, stop 2, visiting 3, 4, 0, 1.
            stop = (start + page.items.size() - 1) % page.items.size();
          }

          String pattern;
          if (settings.caseSensitive) {
            pattern = this.searchText;
          } else {
            // For a case-insensitive search both the pattern and each item text are lower-cased,
            // so the comparison is a plain indexOf.
            pattern = this.searchText.toLowerCase();
          }

          int index = start;
          int size = page.items.size();
          do {
            PageItem pageItem = (PageItem) page.items.elementAt(index);
            String text;
            // Only StringItems with non-null text take part in the search. Other item kinds are
            // stepped over but still count toward the wrap.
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

        // A miss also clears the remembered match, so the next search starts again from the first
        // item.
        page.matchedItem = found;
        if (page.matchedItem != null) {
          setCurrentItemOrForm(page.matchedItem, page.displayable);
          return;
        }

        this.showMessage((byte) -90, (byte) 1, "Search string not found");
      }
    } else if (displayable == this.groupMemberList) {
      if (command == cancelCommand) {
        display.setCurrent(this.contactGroupList);
      } else if (command == okCommand) {
        this.applyGroupSelection(this.groupMemberList);
        display.setCurrent(this.contactList);
      }
    } else if (displayable == this.contactGroupList) {
      if (command == backCommand) {
        display.setCurrent(this.contactList);
      } else if (command == chooseCommand || command == List.SELECT_COMMAND && !settings.ignoreSelectKey) {
        String group = this.contactGroupList.getString(this.contactGroupList.getSelectedIndex());
        // A single-select lookup uses an exclusive list (type 1), otherwise a multiple list (type
        // 2). Members already chosen in the contact list start out selected.
        this.groupMemberList = new List(group, this.singleSelect ? 1 : 2);
        int count = this.contactList.size();

        for (int index = 0; index < count; ++index) {
          Contact contact = new Contact(this.contactList.getString(index));
          if (this.isInGroup(group, contact)) {
            // Only group members are appended, so positions in this list differ from indexes in
            // the contact list.
            int position = this.groupMemberList.append(contact.getLabel(), null);
            if (this.contactList.isSelected(index)) {
              this.groupMemberList.setSelectedIndex(position, true);
            }
          }
        }

        this.groupMemberList.setCommandListener(this);
        this.groupMemberList.addCommand(cancelCommand);
        this.groupMemberList.addCommand(okCommand);
        display.setCurrent(this.groupMemberList);
      }
    } else if (displayable == this.optionList) {
      this.handleOptionListCommand(command);
    } else if (displayable == this.selectionList) {
      this.handleSelectionListCommand(command);
    } else if (displayable == this.actionList) {
      this.handleActionListCommand(command, displayable);
    } else if (displayable == this.formValueForm) {
      if (command == backCommand) {
        display.setCurrent(this.formFieldList);
      } else if (command == deleteCommand) {
        if (settings.confirmDeletes) {
          this.askConfirmation((byte) 23, formatMessage("Are you sure you want to delete the saved form item: '%1'?",
              this.formFieldList.getString(this.formFieldList.getSelectedIndex())));
        } else {
          this.deleteFormValue();
        }
      } else if (command == editCommand) {
        this.showTextEditor(((TextField) this.formValueForm.get(0)).getString(), 0, saveCommand, editCommand);
      } else if (command == saveCommand) {
        this.setupWorker((byte) 27, true, false, (byte) 0, false);
        this.pushArgument(this.formDataList.getString(this.formDataList.getSelectedIndex()));
        this.pushArgument(this.formFieldList.getString(this.formFieldList.getSelectedIndex()));
        String value = ((TextField) this.formValueForm.get(0)).getString();
        // A null value is sent as an empty string. The arguments are pushed in the order form,
        // field, value.
        if (value == null) {
          value = "";
        }

        this.pushArgument(value);
        this.worker.start();
      }
    } else if (displayable == this.formFieldList) {
      if (command == backCommand) {
        display.setCurrent(this.formDataList);
      } else if (command == deleteAllCommand) {
        if (settings.confirmDeletes) {
          this.askConfirmation((byte) 21, "Are you sure you want to delete all these saved form items?");
        } else {
          this.deleteAllFormFields();
        }
      } else {
        int selectedIndex;
        String field;
        String form;
        if ((selectedIndex = this.formFieldList.getSelectedIndex()) != -1
            && (field = this.formFieldList.getString(selectedIndex)) != null
            && (form = this.formDataList.getString(this.formDataList.getSelectedIndex())) != null) {
          if (command == viewCommand || command == List.SELECT_COMMAND && !settings.ignoreSelectKey) {
            this.setupWorker((byte) 26, true, false, (byte) 0, false);
            this.pushArgument(form);
            this.pushArgument(field);
            this.worker.start();
          } else if (command == deleteCommand) {
            if (settings.confirmDeletes) {
              this.askConfirmation((byte) 22, formatMessage("Are you sure you want to delete the saved form item: '%1'?",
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
          this.askConfirmation((byte) 19, "Are you sure you want to delete all saved form data?");
        } else {
          this.deleteAllFormData();
        }
      } else {
        int selectedIndex;
        String form;
        if ((selectedIndex = this.formDataList.getSelectedIndex()) != -1
            && (form = this.formDataList.getString(selectedIndex)) != null) {
          if (command == openCommand || command == List.SELECT_COMMAND && !settings.ignoreSelectKey) {
            this.setupWorker((byte) 25, true, false, (byte) 0, false);
            this.pushArgument(form);
            this.worker.start();
          } else if (command == deleteCommand) {
            if (settings.confirmDeletes) {
              this.askConfirmation((byte) 20, formatMessage("Are you sure you want to delete the saved form item: '%1'?",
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
        display.setCurrent(this.menuList);
      } else if (command == openCommand || command == List.SELECT_COMMAND && !settings.ignoreSelectKey) {
        int selectedIndex = this.savedPageList.getSelectedIndex();
        if (selectedIndex == -1) {
          return;
        }

        // The savedPages vector and the savedPageList rows share the same order, so the list index
        // selects the page directly.
        SavedPage savedPage = (SavedPage) this.savedPages.elementAt(selectedIndex);
        this.prepareSavedPageLoad();
        savedPage.load();
        // If loading produced no data, the user stays on the saved page list.
        if (savedPage.data != null) {
          showProgress("Loading content...");
          // The first byte of the loaded data is passed to the loader as its type. The stream is
          // opened over the whole array, so it still starts at that byte.
          byte type = savedPage.data[0];
          this.input = new DataInputStream(new ByteArrayInputStream(savedPage.data));
          // Loading runs on its own thread so this command handler returns right away. The
          // progress screen stays up until the loader replaces it.
          new Thread(new SavedPageLoader(this, type)).start();
          return;
        }

        display.setCurrent(this.savedPageList);
      } else if (command == deleteCommand) {
        if (settings.confirmDeletes) {
          this.askConfirmation((byte) 8, "Are you sure you want to delete this saved web page?");
          return;
        }

        this.deleteSavedPage();
      } else if (command == deleteAllCommand) {
        if (settings.confirmDeletes) {
          this.askConfirmation((byte) 9, "Are you sure you want to delete all saved web pages?");
          return;
        }

        this.deleteAllSavedPages();
      }
    } else if (displayable == this.messageForm) {
      this.handleMessageFormCommand(command);
    } else if (displayable == this.toolsList) {
      this.handleToolsListCommand(command);
    } else if (displayable == this.phoneForm) {
      if (command == cancelCommand) {
        display.setCurrent(this.phoneReturnScreen);
      } else if (command == contactsCommand) {
        this.showContacts();
      } else if (command == phoneCommand) {
        String number = ((TextField) this.phoneForm.get(0)).getString();
        if (number == null || number.length() == 0) {
          this.showMessage((byte) -111, (byte) 3, "Missing phone number");
          return;
        }

        this.callPhone(number);
      }
    } else if (displayable == this.messageOptionsForm) {
      this.handleMessageOptionsCommand(command);
    } else if (displayable == this.smsSettingsForm) {
      if (command == cancelCommand) {
        this.smsSettingsForm = null;
      }

      display.setCurrent(this.advancedSettingsForm);
    } else if (displayable == this.imageViewer) {
      if (command == backCommand) {
        display.setCurrent(this.imageViewer.getReturnScreen());
      } else if (command == saveCommand) {
        captureHelper.saveImage(this, this.imageViewer.getContent(), this.imageViewer.getContentType(), display, null,
            settings.ignoreSelectKey, settings.confirmDeletes);
      } else if (command == smsImageCommand) {
        this.composeSms(null, this.imageViewer.getContentType(), this.imageViewer.getContent(), null);
      }
    } else if (displayable == this.imageSettingsForm) {
      if (command == cancelCommand) {
        this.imageSettingsForm = null;
      }

      display.setCurrent(this.advancedSettingsForm);
    } else if (displayable == this.welcomeList) {
      this.handleWelcomeCommand(command);
    } else if (displayable == this.inputScreen) {
      if (command != saveCommand) {
        this.inputScreen.commandAction(command, displayable);
        return;
      }

      // The input screen is locked while the worker saves, and every other command is passed on to
      // the screen itself.
      this.inputScreen.setLocked(true);
      this.setupWorker((byte) 23, true, false, (byte) 0, false);
      this.pushArgument(this.inputTarget);
      this.worker.start();
    } else if (displayable == this.authForm) {
      if (command == backCommand) {
        display.setCurrent(this.authList);
      } else if (command == deleteCommand) {
        if (settings.confirmDeletes) {
          this.askConfirmation((byte) 15, "Are you sure you want to delete this basic authentication info?");
          return;
        }

        this.deleteAuthInfo();
      }
    } else if (displayable == this.authList) {
      if (command == backCommand) {
        display.setCurrent(this.advancedSettingsForm);
      } else if (command == deleteAllCommand) {
        if (settings.confirmDeletes) {
          this.askConfirmation((byte) 14, "Are you sure you want to delete all saved basic authentication info?");
        } else {
          this.deleteAllAuthInfo();
        }
      } else if (command == viewCommand || command == List.SELECT_COMMAND && !settings.ignoreSelectKey) {
        this.setupWorker((byte) 20, true, false, (byte) 0, false);
        this.pushArgument(this.authList.getString(this.authList.getSelectedIndex()));
        this.worker.start();
      } else if (command == deleteCommand) {
        if (settings.confirmDeletes) {
          this.askConfirmation((byte) 15,
              formatMessage("Are you sure you want to delete the basic authentication info for realm: '%1'?",
                  this.authList.getString(this.authList.getSelectedIndex())));
          return;
        }

        this.deleteAuthInfo();
      }
    } else if (displayable == this.pageLinkList) {
      if (command == okCommand) {
        int selectedIndex = this.pageLinkList.getSelectedIndex();
        if (selectedIndex != -1) {
          // Only the chosen link is pushed and the worker is started here. The worker must already
          // have been set up by the code that opened this list.
          this.pushArgument(this.pageLinkList.getString(selectedIndex));
          this.worker.start();
        }
      } else if (command == backCommand) {
        PageEntry page = (PageEntry) this.history.lastElement();
        display.setCurrent(page.displayable);
      }
    } else if (displayable == this.insertTextList) {
      if (command == backCommand) {
        display.setCurrent(this.insertReturnScreen);
      } else if (command == chooseCommand || command == List.SELECT_COMMAND && !settings.ignoreSelectKey) {
        int fieldIndex;
        Form form;
        // The insert target decides where the chosen text goes: field 0 of the URL form, or field
        // 1 of the bookmark editor.
        if (this.isUrlFormTarget(this.insertTarget)) {
          fieldIndex = 0;
          form = this.urlForm;
        } else {
          fieldIndex = 1;
          form = this.bookmarkEditForm;
        }

        TextField field = (TextField) form.get(fieldIndex);
        int selectedIndex = this.insertTextList.getSelectedIndex();
        if (selectedIndex >= 0) {
          // The chosen text is appended at the end of the field, not at the caret.
          field.setString(new StringBuffer().append(field.getString())
              .append(this.insertTextList.getString(selectedIndex)).toString());
        }

        display.setCurrent(this.insertReturnScreen);
      }
    } else if (displayable == this.cookieForm) {
      if (command == backCommand) {
        display.setCurrent(this.cookieList);
      } else if (command == deleteCommand) {
        if (settings.confirmDeletes) {
          this.askConfirmation((byte) 17, formatMessage("Are you sure you want to delete the cookie: '%1'?",
              this.cookieList.getString(this.cookieList.getSelectedIndex())));
          return;
        }

        this.deleteCookie();
      }
    } else if (displayable == this.cookieList) {
      if (command == deleteCommand) {
        int domainIndex = this.cookieDomainList.getSelectedIndex();
        int cookieIndex = this.cookieList.getSelectedIndex();
        // With no domain or no cookie selected, Delete just goes back to the domain list.
        if (domainIndex != -1 && cookieIndex != -1) {
          if (!settings.confirmDeletes) {
            this.deleteCookie();
            return;
          }

          this.askConfirmation((byte) 17, formatMessage("Are you sure you want to delete the cookie: '%1'?",
              this.cookieList.getString(cookieIndex)));
        } else {
          display.setCurrent(this.cookieDomainList);
        }
      } else if (command == backCommand) {
        display.setCurrent(this.cookieDomainList);
      } else if (command == deleteAllCommand) {
        if (settings.confirmDeletes) {
          this.askConfirmation((byte) 18, "Are you sure you want to delete all cookies?");
          return;
        }

        this.deleteDomainCookies();
      } else if (command == viewCommand || command == List.SELECT_COMMAND && !settings.ignoreSelectKey) {
        this.setupWorker((byte) 15, true, false, (byte) 0, false);
        this.pushArgument(this.cookieDomainList.getString(this.cookieDomainList.getSelectedIndex()));
        this.pushArgument(this.cookieList.getString(this.cookieList.getSelectedIndex()));
        this.worker.start();
      }
    } else if (displayable == this.cookieDomainList) {
      if (command == backCommand) {
        display.setCurrent(this.advancedSettingsForm);
      } else if (command == deleteAllCommand) {
        if (settings.confirmDeletes) {
          this.askConfirmation((byte) 16, "Are you sure you want to delete all cookies?");
        } else {
          this.deleteAllCookies();
        }
      } else if (command == openCommand || command == List.SELECT_COMMAND && !settings.ignoreSelectKey) {
        this.setupWorker((byte) 14, true, false, (byte) 0, false);
        this.pushArgument(this.cookieDomainList.getString(this.cookieDomainList.getSelectedIndex()));
        this.worker.start();
      }
    } else if (displayable == this.urlForm) {
      if (command == urlOptionsCommand) {
        this.showUrlOptions();
      } else if (command == okCommand) {
        String url = ((TextField) this.urlForm.get(0)).getString();
        // An empty URL puts the default prefix back into the field and stays on the URL form.
        if (url != null && url.length() != 0) {
          this.loadUrl(url, settings.imagesOn, settings.imageMode, false);
          return;
        }

        ((TextField) this.urlForm.get(0)).setString("http://www.");
        display.setCurrent(this.urlForm);
      } else if (command == cancelCommand) {
        display.setCurrent(this.urlReturnScreen);
      }
    } else if (displayable == this.bookmarkEditForm) {
      this.handleBookmarkEditCommand(command);
    } else if (displayable == this.bookmarkList) {
      if (command == backCommand) {
        display.setCurrent(this.bookmarkReturnScreen);
      } else {
        int selectedIndex = this.bookmarkList.getSelectedIndex();
        Bookmark bookmark = null;
        if (selectedIndex != -1) {
          bookmark = (Bookmark) this.bookmarks.elementAt(selectedIndex);
        }

        if (command == goCommand || command == List.SELECT_COMMAND && !settings.ignoreSelectKey) {
          if (bookmark != null && bookmark.url != null && bookmark.url.length() != 0) {
            this.loadUrl(bookmark.url, settings.imagesOn, settings.imageMode, false);
          } else {
            this.showMessage((byte) 121, (byte) 3, "URL is empty");
          }
        } else if (command == newBookmarkCommand) {
          this.showBookmarkEditor(false, null);
        } else if (command == deleteCommand) {
          if (bookmark == null) {
            display.setCurrent(this.bookmarkList);
          } else {
            // Set on both the confirming and the direct delete path, so either way the same
            // bookmark is left pending.
            this.pendingBookmark = bookmark;
            if (settings.confirmDeletes) {
              String name = bookmark.title;
              // A bookmark with no title is named by its URL in the confirmation prompt.
              if (name == null || name.length() == 0) {
                name = bookmark.url;
              }

              this.askConfirmation((byte) 4, formatMessage("Are you sure you want to delete the bookmark: '%1'?", name));
            } else {
              this.deleteBookmark();
            }
          }
        } else if (command == editCommand) {
          if (bookmark == null) {
            display.setCurrent(this.bookmarkList);
          } else {
            this.showBookmarkEditor(false, bookmark);
          }
        } else if (command == smsBookmarkCommand && bookmark != null) {
          // The SMS text is "title, url". The separator appears only when both are present, so a
          // bookmark with only a URL sends just the URL.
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

          this.composeSms(null, null, null, text.toString());
        }
      }
    } else if (displayable == this.passwordForm) {
      if (command == exitCommand) {
        saveSettings();
        this.notifyDestroyed();
      } else if (command == okCommand) {
        // A wrong password clears the field and keeps the user on the password form. The stored
        // password must not be null for this comparison.
        if (settings.password.equals(((TextField) this.passwordForm.get(0)).getString())) {
          display.setCurrent(this.menuList);
          return;
        }

        TextField field = (TextField) this.passwordForm.get(0);
        field.delete(0, field.size());
        display.setCurrent(this.passwordForm);
      }
    } else if (displayable == this.menuList) {
      this.handleMenuCommand(command);
    } else if (displayable == this.statsForm) {
      if (command == okCommand) {
        display.setCurrent(this.menuList);
      } else if (command == resetStatsCommand) {
        // Resetting clears both the stored and the session byte counts and restarts the counting
        // period at the current time.
        settings.byteCount = 0L;
        receivedBytes = 0L;
        sentBytes = 0L;
        Date date = new Date();
        settings.countStart = date.getTime();
        saveSettings();
        // Re-dispatches Choose on the menu list, as if the user picked the current menu entry
        // again.
        this.commandAction(chooseCommand, this.menuList);
      }
    } else if (displayable == this.settingsForm) {
      if (command == cancelCommand) {
        display.setCurrent(this.menuList);
      } else if (command == advancedCommand) {
        // The advanced form is rebuilt each time from the current settings. The OK handler reads
        // its items by position: 0 is the options, 1 is the port, 2 is the maximum message size.
        this.advancedSettingsForm = new Form("Advanced Settings");
        this.advancedSettingsForm.addCommand(cookiesCommand);
        this.advancedSettingsForm.addCommand(authCommand);
        // SMS settings are offered only when an SMS or ad provider is present.
        if (smsProvider != null || adProvider != null) {
          this.advancedSettingsForm.addCommand(smsSettingsCommand);
        }

        this.advancedSettingsForm.addCommand(imagesCommand);
        this.advancedSettingsForm.addCommand(fontSizeCommand);
        this.advancedSettingsForm.addCommand(savedPagesCommand);
        this.advancedSettingsForm.addCommand(myInfoCommand);
        this.advancedSettingsForm.addCommand(formDataCommand);
        this.advancedSettingsForm.addCommand(linkSetsCommand);
        this.advancedSettingsForm.addCommand(cancelCommand);
        this.advancedSettingsForm.addCommand(okCommand);
        ChoiceGroup options = new ChoiceGroup("Browsing options: ", 2,
            new String[]{"Identify as firefox", "Cookies enabled", "Enable 'top','bottom' controls", "Save form data"},
            null);
        options.setSelectedIndex(0, settings.identifyAsFirefox);
        options.setSelectedIndex(1, settings.cookiesEnabled);
        options.setSelectedIndex(2, settings.topBottomControls);
        options.setSelectedIndex(3, settings.saveFormData);
        this.advancedSettingsForm.append(options);
        ChoiceGroup port = new ChoiceGroup("Connection port: ", 1, new String[]{"80", "8080"}, null);
        port.setSelectedIndex(settings.portIndex, true);
        this.advancedSettingsForm.append(port);
        String maxSize = null;
        // A non-positive maximum size leaves the field empty instead of showing 0 or a negative
        // number.
        if (settings.maxMessageSize > 0) {
          maxSize = new StringBuffer().append("").append(settings.maxMessageSize).toString();
        }

        this.advancedSettingsForm.append(createTextField("Maximum message size: ", maxSize, 8, 2));
        this.advancedSettingsForm.setCommandListener(this);
        display.setCurrent(this.advancedSettingsForm);
      } else if (command == okCommand) {
        settings.password = ((TextField) this.settingsForm.get(0)).getString();
        ChoiceGroup selectKeyChoice = (ChoiceGroup) this.settingsForm.get(1);
        settings.ignoreSelectKey = selectKeyChoice.isSelected(0);
        ChoiceGroup confirmChoice = (ChoiceGroup) this.settingsForm.get(2);
        settings.confirmDeletes = confirmChoice.isSelected(0);
        // Advanced values are read back only when the advanced form exists. Its Cancel sets it to
        // null, which throws away every change made under it, including those in the sub-forms
        // below.
        if (this.advancedSettingsForm != null) {
          boolean[] flags = new boolean[4];
          ((ChoiceGroup) this.advancedSettingsForm.get(0)).getSelectedFlags(flags);
          settings.identifyAsFirefox = flags[0];
          settings.cookiesEnabled = flags[1];
          settings.topBottomControls = flags[2];
          settings.saveFormData = flags[3];
          // The index follows the port choice order, so 0 means "80" and 1 means "8080".
          settings.portIndex = (byte) ((ChoiceGroup) this.advancedSettingsForm.get(1)).getSelectedIndex();
          try {
            // An empty or non-numeric field becomes 0. A value of 0 is shown again as an empty
            // field when the advanced form is rebuilt.
            settings.maxMessageSize = Integer.parseInt(((TextField) this.advancedSettingsForm.get(2)).getString());
          } catch (NumberFormatException ex) {
            settings.maxMessageSize = 0;
          }

          // Each sub-form's own Cancel sets it to null and its OK only returns to the advanced
          // form. Its values are committed here, and only when the main settings OK is pressed.
          if (this.imageSettingsForm != null) {
            settings.imagesOn = ((ChoiceGroup) this.imageSettingsForm.get(0)).getSelectedIndex() == 0;
            // The image mode choice is present only when the image form holds a second item, so
            // the mode is read only in that case.
            if (this.imageSettingsForm.size() > 1) {
              settings.imageMode = (byte) ((ChoiceGroup) this.imageSettingsForm.get(1)).getSelectedIndex();
            }
          }

          if (this.savedPagesSettingsForm != null) {
            settings.savePageEnabled = ((ChoiceGroup) this.savedPagesSettingsForm.get(0)).isSelected(0);
            if (settings.savePageEnabled) {
              try {
                // A limit that does not parse turns saving off and leaves the old limit in place.
                // A negative limit also turns saving off.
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
              // An unparsable or non-positive length falls back to 140: "0" and "abc" both give
              // 140.
              settings.maxTextLength = Integer.parseInt(((TextField) this.smsSettingsForm.get(0)).getString());
            } catch (NumberFormatException ex) {
              settings.maxTextLength = 140;
            }

            if (settings.maxTextLength <= 0) {
              settings.maxTextLength = 140;
            }

            // The encoding and capture fields are added to the SMS form only when an SMS provider
            // exists, so they are read back under the same condition.
            if (smsProvider != null) {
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
                // An unparsable group size falls back to 4, and anything below 2 is raised to 2:
                // "1" becomes 2.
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
        display.setCurrent(this.menuList);
      }
    } else if (displayable == this.advancedSettingsForm) {
      if (command == imagesCommand) {
        // Unlike the other sub-forms, an existing image form is shown again as it is, so edits not
        // yet cancelled are kept.
        if (this.imageSettingsForm != null) {
          display.setCurrent(this.imageSettingsForm);
        } else {
          this.imageSettingsForm = new Form("Image Settings");
          this.imageSettingsForm.setItemStateListener(this);
          this.imageSettingsForm.setCommandListener(this);
          this.imageSettingsForm.addCommand(cancelCommand);
          this.imageSettingsForm.addCommand(okCommand);
          ChoiceGroup images = new ChoiceGroup("Images: ", 1, new String[]{"On", "Off"}, null);
          images.setSelectedIndex(settings.imagesOn ? 0 : 1, true);
          this.imageSettingsForm.append(images);
          this.updateImageOptions();
          display.setCurrent(this.imageSettingsForm);
        }
      } else if (command == cookiesCommand) {
        this.setupWorker((byte) 13, true, false, (byte) 0, false);
        this.worker.start();
      } else if (command == cancelCommand) {
        this.advancedSettingsForm = null;
        display.setCurrent(this.settingsForm);
      } else if (command == okCommand) {
        display.setCurrent(this.settingsForm);
      } else if (command == authCommand) {
        this.setupWorker((byte) 19, true, false, (byte) 0, false);
        this.worker.start();
      } else if (command == smsSettingsCommand) {
        this.smsSettingsForm = new Form("SMS Settings");
        this.smsSettingsForm.append(createTextField("Max text msg length: ",
            new StringBuffer().append("").append(settings.maxTextLength).toString(), 4, 2));
        if (smsProvider != null) {
          this.smsSettingsForm.append(createTextField("SMS character encoding: ", settings.smsEncoding, 32, 0));
          ChoiceGroup captureOption = new ChoiceGroup("Capture photos as: ", 1, new String[]{"video", "image"}, null);
          captureOption.setSelectedIndex(settings.captureAsImage ? 1 : 0, true);
          this.smsSettingsForm.append(captureOption);
        }

        this.smsSettingsForm.addCommand(okCommand);
        this.smsSettingsForm.addCommand(cancelCommand);
        this.smsSettingsForm.setCommandListener(this);
        display.setCurrent(this.smsSettingsForm);
      } else if (command == savedPagesCommand) {
        this.savedPagesSettingsForm = new Form("Saved Pages Settings");
        ChoiceGroup savePageOption = new ChoiceGroup((String) null, 2, new String[]{"Enable 'Save page' command"}, null);
        savePageOption.setSelectedIndex(0, settings.savePageEnabled);
        this.savedPagesSettingsForm.setItemStateListener(this);
        this.savedPagesSettingsForm.append(savePageOption);
        this.savedPagesSettingsForm.addCommand(cancelCommand);
        this.savedPagesSettingsForm.addCommand(okCommand);
        this.savedPagesSettingsForm.setCommandListener(this);
        this.updateCacheOptions();
        display.setCurrent(this.savedPagesSettingsForm);
      } else if (command == myInfoCommand) {
        // The info page is always loaded with images on.
        this.loadUrl("myinfo://", true, (byte) 0, true);
      } else if (command == formDataCommand) {
        this.setupWorker((byte) 24, true, false, (byte) 0, false);
        this.startWorker();
      } else if (command == fontSizeCommand) {
        this.fontSizeForm = new Form("Font Size");
        ChoiceGroup fontOption = new ChoiceGroup("Display content using size: ", 1,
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
        this.groupingChoice = new ChoiceGroup((String) null, 2,
            new String[]{"Enable grouping consecutive links into a '(N) links' button"}, null);
        this.groupingChoice.setSelectedIndex(0, settings.groupLinks);
        this.linkSetsForm.append(this.groupingChoice);
        this.updateLinkOptions();
        display.setCurrent(this.linkSetsForm);
      }
    } else if (displayable == this.detailsForm) {
      this.handleDetailsCommand(command);
    } else if (displayable == this.splashForm) {
      this.closeSplash();
    } else {
      boolean isPage = false;
      if (this.history != null && this.history.size() > 0
          && displayable == ((PageEntry) this.history.lastElement()).displayable) {
        isPage = true;
        this.handlePageCommand(command);
      }

      PageEntry page;
      // Commands from any other screen are matched against ad link lists belonging to items on the
      // current page. Such items are tagged 18 and carry AdLinks.
      if (!isPage && this.history != null && (page = (PageEntry) this.history.lastElement()).items != null) {
        for (int index = 0; index < page.items.size(); ++index) {
          PageItem pageItem = (PageItem) page.items.elementAt(index);
          if (pageItem.tag == 18 && pageItem.linkData != null && ((AdLinks) pageItem.linkData).displayable == displayable) {
            if (command == backCommand) {
              setCurrentItemOrForm(pageItem.item, page.displayable);
            } else if (command == goCommand) {
              AdLinks adLinks = (AdLinks) pageItem.linkData;
              List adList = adLinks.displayable;
              String[] adUrls = adLinks.urls;
              boolean[] isExternal = adLinks.isExternal;
              int selected;
              // The selection must be inside the URL array and must name a non-empty URL,
              // otherwise Go does nothing.
              if ((selected = adList.getSelectedIndex()) >= 0 && selected < adUrls.length
                  && adUrls[selected] != null && adUrls[selected].length() != 0) {
                // An external ad stops any connection first and is handed to the platform. A
                // failure there is reported as a cancelled opening.
                if (isExternal[selected]) {
                  this.stopConnection();
                  try {
                    this.platformRequest(adUrls[selected]);
                  } catch (Exception ex) {
                    this.showMessage((byte) 117, (byte) 1, "Opening this advertisement was cancelled");
                  }
                } else {
                  this.releaseScreen(adList);
                  adItem = null;
                  // A link into the current page jumps to the matching item without fetching.
                  // Anything else is fetched with the page's own proxy and header settings.
                  if (this.isSamePage(page.url, adUrls[selected])) {
                    adItem = this.findItemInPage(page, adUrls[selected]);
                  }

                  if (adItem == null) {
                    this.stopConnection();
                    this.setupWorker((byte) 5, true, page.proxy, page.headers, settings.savePageEnabled);
                    this.lastRequestedUrl = adUrls[selected];
                    this.pushArgument(adUrls[selected]);
                    this.startWorker();
                  } else {
                    this.lastRequestedUrl = adUrls[selected];
                    setCurrentItemOrForm(adItem, page.displayable);
                  }
                }
              }
            }
          }
        }
      }
    }
  }
}
