/*
 * Drives the MIDlet through the test Phone to check contact editing, the import of a phone book
 * text file, phone calls, and sending SMS and MMS messages. Before each test, clear() points two
 * system properties at an outbox directory and a contacts file under target/messaging, then
 * empties both; stop() closes the phone and drops the properties. Sent messages are read back as
 * files from the outbox. Calls are caught by swapping the emulator for a proxy that records
 * platformRequest URLs. Message counts come from the Statistics screen after a restart.
 */
package com.weldatec.picoweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** Contacts, the phone book import, calls, and SMS and MMS through the messaging stand-ins. */
public class MessagingTest {
    /**
     * Made absolute so the paths put into the system properties name the same files whatever
     * directory relative paths would resolve against.
     */
    static final File DIR = new File("target/messaging").getAbsoluteFile();
    static final File OUTBOX = new File(DIR, "outbox");
    static final File BOOK = new File(DIR, "contacts.txt");
    static final String ANN = "Ann Smith (+1 555 0100)", BOB = "Bob Jones <bob@example.com>", CY = "Cy Young (555 0199)";
    /**
     * Set by the test that starts one; stop() closes it only when set.
     */
    private Phone phone;

    @Before
    public void clear() {
        // Set before every test, since the SMS test points the outbox elsewhere partway through.
        System.setProperty("picoweb.outbox", OUTBOX.getPath());
        System.setProperty("picoweb.contacts", BOOK.getPath());
        // With no book file, an import finds nothing and reports "No new contacts to import".
        BOOK.delete();
        OUTBOX.mkdirs();
        // Leftover files are removed so the numbering of sent messages starts again at 001, as
        // sent("001-sms.txt") expects.
        for (File f : OUTBOX.listFiles()) f.delete();
    }

    @After
    public void stop() {
        if (phone != null) phone.stop();
        // Cleared so the paths do not reach other test classes in the same JVM.
        System.clearProperty("picoweb.outbox");
        System.clearProperty("picoweb.contacts");
    }

    /**
     * One contact per line, with fields separated by "; ": the name, then its numbers and
     * addresses. The import test shows that a "#" line and a line with no address are skipped, so
     * 4 lines give 2 contacts.
     */
    private void book(String... lines) throws Exception {
        Files.write(BOOK.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    /** Starts with these phone book lines imported into Contacts, on the Contacts list. */
    private void startWith(String... lines) throws Exception {
        // The book must hold at least one importable line. With an empty store, Contacts first
        // asks whether to import; if nothing is imported, Ok leads to the New Contact form rather
        // than the list.
        book(lines);
        phone = Phone.start();
        // The result arrives later as an Info alert, so the test waits for its title rather than
        // reading the current screen at once.
        phone.select("Contacts").press("Yes").waitFor("Info");
        phone.press("Ok");
    }

    private String sent(String name) throws Exception {
        // Reads a message file the MIDlet wrote into the outbox as UTF-8 text.
        return new String(Files.readAllBytes(new File(OUTBOX, name).toPath()), StandardCharsets.UTF_8);
    }

    /** The URLs the MIDlet hands to platformRequest from now on. */
    private List<String> requests() {
        // The list is returned to the caller and filled by the proxy afterwards, so a test
        // compares it after pressing the commands that place a call.
        List<String> urls = new ArrayList<>();
        MicroEmulator real = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MicroEmulator.class},
                (p, m, a) -> m.getName().equals("platformRequest") ? urls.add((String) a[0]) && false : m.invoke(real, a)));
        return urls;
    }

    private List<String> ticked() {
        // Must be called while a List is shown; isSelected is read on the event thread for each
        // entry, which gives the ticked entries of a multiple-choice list.
        javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) phone.current();
        return phone.onEventThread(() -> {
            List<String> out = new ArrayList<>();
            for (int i = 0; i < l.size(); i++) if (l.isSelected(i)) out.add(l.getString(i));
            return out;
        });
    }

    private List<String> statistics() {
        // Must be called from the main menu. Items 0, 3 and 4 of the Statistics form are the
        // since-reset line and the SMS and MMS counts for the month; Ok goes back.
        phone.select("Statistics");
        List<String> t = phone.texts();
        phone.press("Ok");
        return Arrays.asList(t.get(0), t.get(3), t.get(4));
    }

    @Test
    public void contactsNewEditDeleteAreKept() {
        phone = Phone.start();
        // On an empty store, Contacts asks to import first, and No opens the New Contact form,
        // whose items are name (0), email (1) and phone (2).
        phone.select("Contacts");
        assertEquals(Arrays.asList("Import contacts from phone contact list into PicoWeb?"), phone.texts());
        phone.press("No");
        assertEquals("New Contact", phone.title());
        phone.type(0, "Ann Smith").press("Save");
        // A name alone is refused: Save shows this alert and keeps the form.
        assertEquals(Arrays.asList("You must specify at least an email address or phone number for each contact"), phone.texts());
        phone.press("Ok").type(2, "+1 555 0100").press("Save");
        assertEquals(Arrays.asList(ANN), phone.entries());
        phone.press("New Contact").type(0, "Bob Jones").type(1, "bob@example.com").press("Save");
        phone.mark(ANN);
        phone.press("Edit");
        // Edit shows the same three fields, with the email field empty here.
        assertEquals(Arrays.asList("Ann Smith", "", "+1 555 0100"), phone.texts());
        phone.type(1, "ann@example.com").press("Save");
        List<String> kept = Arrays.asList(ANN + " <ann@example.com>");
        phone.mark(BOB);
        // No keeps the contact, and the test marks it again before the second Delete.
        phone.press("Delete").press("No").mark(BOB);
        phone.press("Delete").press("Yes");
        assertEquals(kept, phone.entries());
        // The restart keeps the record stores, so the edit and the delete persist. Contacts now
        // opens straight onto the list because the store is not empty.
        assertEquals(kept, phone.restart().select("Contacts").entries());
    }

    @Test
    public void importAddsEachPhoneContactOnce() throws Exception {
        phone = Phone.start();
        phone.select("Contacts").press("Yes").waitFor("Info");
        assertEquals(Arrays.asList("No new contacts to import"), phone.texts());
        assertEquals("New Contact", phone.press("Ok").title());
        BOOK.mkdir(); // unreadable
        // The book path is now a directory, so reading it fails and the error alert is shown
        // instead of a count.
        phone.press("Cancel").select("Contacts").press("Yes").waitFor("Info");
        assertEquals(Arrays.asList("Unable to read the phone's contact list"), phone.texts());
        assertEquals("New Contact", phone.press("Ok").title());
        phone.press("Cancel");
        BOOK.delete();
        // The comment line and the line with no address are skipped. For the kept lines, the
        // number "(555) 0142" loses its parentheses and shows as "555  0142".
        book("Bob Jones; bob@example.com; (555) 0142", "# a note", "Ann Smith; +1 555 0100", "No Address");
        phone.select("Contacts").press("Yes").waitFor("Info");
        assertEquals(Arrays.asList("2 contacts imported"), phone.texts());
        assertEquals(Arrays.asList(ANN, "Bob Jones (555  0142) <bob@example.com>"), phone.press("Ok").entries()); // sorted
        book("Ann Smith; +1 555 0100", "Cy Young; 555 0199");
        // Import on the list reads the book again. Ann's line matches an existing contact, so only
        // Cy is added, giving 3 entries.
        phone.press("Import").waitFor("Info");
        assertEquals(Arrays.asList("1 contact imported"), phone.texts());
        assertEquals(3, phone.press("Ok").entries().size());
    }

    @Test
    public void phoneCallsTheNumberOrAContactsNumber() throws Exception {
        startWith("Ann Smith; +1 555 0100", "Bob Jones; bob@example.com", "Cy Young; 555 0199");
        List<String> calls = requests();
        phone.mark(BOB);
        // The chosen contact has only an email address, so Phone refuses with this alert.
        phone.press("Phone");
        assertEquals(Arrays.asList("Missing phone number for contact: '" + BOB + "'"), phone.texts());
        phone.press("Ok").mark(ANN);
        phone.press("Phone");
        assertEquals(Arrays.asList("+1 555 0100"), phone.texts());
        // The picker lists only contacts that have a number, in a single-choice list, so it offers
        // no Select all. The contact whose number is in the field starts out ticked.
        phone.press("Contacts");
        assertEquals(Arrays.asList(ANN, CY), phone.entries()); // those with a number
        assertEquals(Arrays.asList(ANN), ticked());
        assertFalse(phone.commands().contains("Select all"));
        phone.mark(CY);
        phone.press("Ok");
        assertEquals(Arrays.asList("555 0199"), phone.texts());
        // With the number cleared, Phone refuses with an alert.
        phone.type(0, "").press("Phone");
        assertEquals(Arrays.asList("Missing phone number"), phone.texts());
        // A contact created from the picker is saved and comes back ticked in the picker.
        phone.press("Ok").press("Contacts").press("New Contact").type(0, "Dee").type(2, "555 0123").press("Save");
        assertEquals(Arrays.asList("Dee (555 0123)"), ticked());
        phone.press("Ok").press("Phone");
        // The number goes to platformRequest after "tel:", with its spaces kept.
        assertEquals(Arrays.asList("tel:555 0123"), calls);
        phone.press("Cancel");
        // Cancel leaves the call and shows the full contact list, including the new entry.
        assertEquals(Arrays.asList(ANN, BOB, CY, "Dee (555 0123)"), phone.entries());
    }

    @Test
    public void sendSmsIsWrittenAndCountedOnceSent() throws Exception {
        startWith("Ann Smith; +1 555 0100", "Cy Young; 555 0199");
        phone.mark(ANN);
        // The form items are the message, the priority, two "None" items and the recipients. The
        // contact marked in the list is the first recipient.
        assertEquals(Arrays.asList("", "Normal", "None\n", "None\n", ANN + "\n"), phone.press("Send SMS").texts());
        phone.press("Send to").mark(CY);
        phone.press("Ok");
        // After a second recipient is added through Send to, each recipient line begins with a
        // space.
        assertEquals(" " + ANN + "\n " + CY + "\n", phone.texts().get(4));
        System.setProperty("picoweb.outbox", BOOK.getPath()); // a file: the message cannot be stored
        // Sending ends on a later Error or Info alert, so the test waits for its title.
        phone.type(0, "Hello Ann").press("Send").waitFor("Error");
        assertTrue(phone.texts().get(0).startsWith("Unable to send message to +1 555 0100: "));
        phone.press("Ok");
        System.setProperty("picoweb.outbox", OUTBOX.getPath());
        // The outbox path is restored; a second Send succeeds and writes one file per recipient,
        // numbered in recipient order.
        phone.press("Send").waitFor("Info");
        assertEquals(Arrays.asList("Message sent"), phone.texts());
        assertEquals("Contacts", phone.press("Ok").title());
        // Spaces are dropped from the number in the header: "+1 555 0100" becomes "+15550100".
        assertTrue(sent("001-sms.txt").matches("SMS to: \\+15550100\nDate: .*\n\nHello Ann\n"));
        assertTrue(sent("002-sms.txt").matches("SMS to: 5550199\nDate: .*\n\nHello Ann\n"));
        // Back leaves Contacts for the main menu. After the restart, the counts show 2 SMS, the
        // two messages that were sent; the failed attempt is not counted.
        phone.press("Back").restart();
        assertEquals(Arrays.asList("Since reset: 0 bytes data, 2 SMS, 0 MMS messages\n", "SMS this month: 2\n",
                "MMS this month: 0\n"), statistics());
    }

    @Test
    public void tellAFriendPicksRecipientsAndSendsAnMms() throws Exception {
        startWith("Ann Smith; +1 555 0100", "Bob Jones; bob@example.com", "Cy Young; 555 0199");
        // Tell A Friend opens a message form with a prefilled text, and Send to lists every
        // contact, those with only an email address too.
        phone.press("Back").select("Tell A Friend");
        assertTrue(phone.texts().get(0).startsWith("Check out PicoWeb"));
        phone.press("Send to");
        assertEquals(Arrays.asList(ANN, BOB, CY), phone.entries());
        // Select all ticks every entry; Cancel then discards the ticks, so Send has no recipient.
        phone.press("Select all");
        assertEquals(Arrays.asList(ANN, BOB, CY), ticked());
        phone.press("Cancel").press("Send"); // Cancel dropped the ticks
        assertEquals(Arrays.asList("Missing recipient(s). Select 'Send to' and select recipient(s)"), phone.texts());
        phone.press("Ok").press("Send to").press("Select all").press("Unselect all");
        assertEquals(0, ticked().size());
        // A-Z lists the distinct first letters of each name word, sorted: from the three names it
        // gives A, B, C, J, S, Y.
        phone.press("A-Z");
        assertEquals(Arrays.asList("A", "B", "C", "J", "S", "Y"), phone.entries());
        // Choosing a letter narrows the list to matching contacts. Ok returns to the full picker
        // with the tick kept.
        phone.select("J");
        assertEquals(Arrays.asList(BOB), phone.entries());
        phone.mark(BOB);
        // The 0-9 index gives a single entry, "5", here.
        phone.press("Ok").press("0-9");
        assertEquals(Arrays.asList("5"), phone.entries());
        phone.select("5").mark(CY);
        phone.press("Ok");
        assertEquals(Arrays.asList(CY, BOB), ticked()); // ticked contacts move to the top
        phone.press("Ok");
        assertEquals(" " + CY + "\n " + BOB + "\n", phone.texts().get(4));
        // The priority is picked on its own screen and shown back as item 1 of the message form.
        phone.press("Priority").choose(0, "High").press("Ok");
        assertEquals("High", phone.texts().get(1));
        String text = phone.texts().get(0);
        // An empty message is refused before any recipient is used.
        phone.type(0, "").press("Send");
        assertEquals(Arrays.asList("'Msg' field is empty"), phone.texts());
        phone.press("Ok").type(0, text).press("Send").waitFor("Info");
        // After sending from Tell A Friend, Ok returns to the main menu.
        assertEquals("PicoWeb 2.1", phone.press("Ok").title());
        String mms = sent("001-mms.txt");
        // The phone number has its spaces dropped and the email address is used for the contact
        // that has only an email; the priority header is lower case.
        assertTrue(mms, mms.startsWith("MMS to: 5550199, bob@example.com\nX-Mms-Priority: high\n"));
        // The body ends with its part header, giving the text length as its byte count, then the
        // text itself.
        assertTrue(mms, mms.endsWith("text/plain, " + text.length() + " bytes\n" + text + "\n"));
        assertEquals(Arrays.asList("Since reset: 0 bytes data, 0 SMS, 1 MMS messages\n", "SMS this month: 0\n",
                "MMS this month: 1\n"), statistics());
    }

    @Test
    public void smsUrlAndSmsBookmarkFillTheMessageAndCancelAsks() {
        // Web.page serves this HTML locally and returns its URL.
        String url = Web.page("/sms.html", "<html><head><title>Sms</title></head><body>Hi</body></html>");
        phone = Phone.start();
        phone.select("Enter URL").type(0, url).press("Ok").waitFor("Sms");
        // SMS URL opens Send SMS with the page URL as the message.
        phone.press("SMS URL");
        assertEquals(url, phone.texts().get(0));
        phone.press("Cancel");
        // Cancel with a filled message asks first; No stays on the form, Yes goes back to the
        // page.
        assertEquals(Arrays.asList("Are you sure you want to cancel out of this SMS message?"), phone.texts());
        assertEquals("Send SMS", phone.press("No").title());
        assertEquals("Sms", phone.press("Cancel").press("Yes").title());
        // From Bookmarks, the message is the bookmark's name and URL joined by ", ".
        phone.press("Bookmarks").mark("Google");
        phone.press("SMS bookmark");
        assertEquals("Google, http://www.google.com/pda", phone.texts().get(0));
        // Once the message is cleared, Cancel returns to Bookmarks without asking.
        assertEquals("Bookmarks", phone.type(0, "").press("Cancel").title());
    }

    @Test
    public void mailtoLinkToAKnownContactOffersSmsAndPhone() throws Exception {
        // The contact has a number and an email, so a mailto link to that email can be matched to
        // it.
        startWith("Ann Smith; +1 555 0100; ann@example.com");
        String url = Web.page("/mail.html", "<html><head><title>Mail</title></head><body>"
                + "<a href=\"mailto:ann@example.com\">Ann Smith</a> <a href=\"mailto:x@example.com\">Xavier</a></body></html>");
        phone.press("Back").select("Enter URL").type(0, url).press("Ok").waitFor("Mail");
        // Installed only after the page has loaded, so just the call below is recorded.
        List<String> calls = requests();
        int ann = phone.texts().indexOf("Ann Smith"), xavier = phone.texts().indexOf("Xavier");
        // A mailto address that matches no contact is shown as plain text.
        assertEquals(Item.PLAIN, ((StringItem) phone.item(xavier)).getAppearanceMode());
        // A link to a known contact gets SMS and Phone commands; SMS fills in that contact as the
        // recipient.
        phone.pressItem(ann, "SMS 'Ann Smith'");
        assertEquals("Send SMS", phone.title());
        assertEquals(ANN + " <ann@example.com>\n", phone.texts().get(4));
        assertEquals("Mail", phone.press("Cancel").title());
        phone.pressItem(ann, "Phone 'Ann Smith'");
        // Phone on the link calls the contact's stored number.
        assertEquals(Arrays.asList("tel:+1 555 0100"), calls);
    }
}
