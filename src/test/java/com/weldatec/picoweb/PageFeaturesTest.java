/*
 * Loads pages from the local Web test server into the MIDlet and checks forms, link sets, links
 * the phone handles itself, bookmarks, and the My info and help pages. Pages are opened through
 * Enter URL, and each test waits until the page has been read to its end. Handlers made by
 * recording() store the method and the query or body of each request into got, and the asserts
 * read that array. MicroEmulator reports platformRequest as a message, so a listener registered
 * once for the class collects those URLs into PLATFORM, which the tests clear before counting.
 */
package com.weldatec.picoweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** What a page offers besides text and links: forms, link sets, phone links, bookmarks, help pages. */
public class PageFeaturesTest {
    /** The URLs handed to platformRequest, which MicroEmulator reports as a message. */
    static final java.util.List<String> PLATFORM = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The listener keeps only the part after this prefix, the URL itself.
     */
    static final String REQUEST = "MIDlet requests that the device handle the following URL: ";

    static {
        // Registered once, when the class loads, and never removed, so it gathers requests from
        // every test. A test clears PLATFORM before it counts.
        Message.addListener((level, title, text, e) -> {
            if (text != null && text.startsWith(REQUEST)) PLATFORM.add(text.substring(REQUEST.length()));
        });
    }

    /**
     * Null until the first open or start; open reuses the phone that is already running.
     */
    private Phone phone;
    /** The last request the site got on a recording path: method, then query or body. */
    private final String[] got = new String[2];

    @After
    public void stop() {
        if (phone != null) phone.stop();
    }

    /** Loads the URL through Enter URL, from the menu of a new phone or from the page shown. */
    private Phone open(String url, String title) {
        // From a page, Enter URL must be among its commands, as loaded() ensures.
        if (phone == null) phone = Phone.start().select("Enter URL");
        else phone.press("Enter URL");
        phone.type(0, url).press("Ok");
        return loaded(title);
    }

    /** Waits until the page with this title has been read to its end (its last command added). */
    private Phone loaded(String title) {
        // waitFor(title) also waits for Stop to drop. The second wait polls, because the probe
        // returns null, until Enter URL appears among the commands; Enter URL is added last.
        phone.waitFor(title);
        Phone.waitFor("the end of " + title, () -> phone.commands().contains("Enter URL") ? true : null);
        return phone;
    }

    private String recording(String path, String html) {
        return Web.handle(path, x -> {
            // The whole body is read before replying. For GET, the raw query is kept still
            // percent-encoded, so "a b&c" is stored as "a+b%26c".
            InputStream in = x.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; ) body.write(b);
            got[0] = x.getRequestMethod();
            got[1] = got[0].equals("GET") ? x.getRequestURI().getRawQuery() : body.toString("UTF-8");
            Web.reply(x, 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
        });
    }

    /** Index of the page item showing this text. */
    private int labelled(String text) {
        // The loop has no bound of its own. If no item shows the text, Form.get throws
        // IndexOutOfBoundsException past the last item.
        for (int i = 0; ; i++) {
            Item it = phone.item(i);
            if (it instanceof StringItem && text.equals(((StringItem) it).getText())) return i;
        }
    }

    private void linkSets(String size) {
        phone = Phone.start();
        // Enables grouping with the given minimum run of links. The three Oks return to the main
        // menu, and Enter URL then leaves the URL form current for the caller to type into item 0.
        phone.select("Settings").press("Advanced").press("Link sets")
                .choose(0, "Enable grouping consecutive links into a '(N) links' button").type(1, size);
        phone.press("Ok").press("Ok").press("Ok").select("Enter URL");
    }

    @Test
    public void formSendsFieldsAndListsByGetAndByPost() {
        String form = "<form action=\"/done\" method=\"%s\"><input name=\"q\" value=\"old\">"
                + "<input type=\"password\" name=\"pw\"><input type=\"hidden\" name=\"h\" value=\"1\">"
                + "<select name=\"size\"><option>S<option selected>M<option value=\"x\">L</select>"
                + "<select name=\"tag\" multiple><option>a<option>b<option>c</select>"
                + "<input type=\"submit\" value=\"Go\"></form>";
        recording("/done", "<title>Done</title>Thanks");
        String url = Web.page("/form.html", "<title>Form</title>" + String.format(form, "get"));
        open(url, "Form");
        // The hidden field shows no item, each select shows a "View list" item, and the submit
        // button shows its value.
        assertEquals(Arrays.asList("old", "", "View list", "View list", "Go"), phone.texts());
        // Only the PASSWORD flag is compared, so other constraint bits do not matter.
        assertEquals(TextField.PASSWORD, ((TextField) phone.item(1)).getConstraints() & TextField.PASSWORD);
        phone.pressItem(0, "Clear");
        assertEquals("", phone.texts().get(0));
        phone.type(0, "a b&c").type(1, "secret").pressItem(2, "Select");
        assertEquals("View list", phone.title());
        assertEquals(Arrays.asList("S", "M", "L"), phone.entries());
        // L has value="x", so the form sends size=x, not the text shown.
        phone.mark("L");
        phone.press("Ok");
        assertEquals("Form", phone.title());
        // In the multiple select, each ticked option adds its own tag= pair, in list order.
        phone.pressItem(3, "Select").mark("a");
        phone.mark("c");
        phone.press("Ok").pressItem(4, "Submit");
        loaded("Done");
        assertEquals("GET", got[0]);
        assertEquals("q=a+b%26c&pw=secret&h=1&size=x&tag=a&tag=c", got[1]);

        // The same path is served again with method="post", and reopening the URL gives the page's
        // defaults again.
        Web.page("/form.html", "<title>Form</title>" + String.format(form, "post"));
        open(url, "Form").pressItem(4, "Submit");
        loaded("Done");
        assertEquals("POST", got[0]);
        // The untouched form sends q=old, an empty pw=, and size=M from the selected option, which
        // has no value attribute. The multiple select with nothing ticked sends nothing.
        assertEquals("q=old&pw=&h=1&size=M", got[1]);
    }

    @Test
    public void formsKeepApartAndSendOnlyWhatIsChosen() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 20 x 10 PNG for the third form's image submit button.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
        Web.serve("/go.png", "image/png", png.toByteArray());
        recording("/two", "<title>Done</title>Thanks");
        recording("/three", "<title>Three</title>Empty");
        open(Web.page("/forms.html", "<title>Forms</title><form action=\"/one\"><input name=\"a\" value=\"no\">"
                + "<input type=\"submit\" value=\"One\"></form><form action=\"/two\"><input name=\"b\" value=\"x\">"
                + "<select name=\"none\" multiple><option>n</select><input type=\"radio\" name=\"r\" value=\"r1\">"
                + "<input type=\"radio\" name=\"r\" value=\"r2\" checked><input type=\"checkbox\" name=\"c\">"
                + "<input type=\"checkbox\" name=\"d\" checked><input name=\"e\" value=\"12345\" maxlength=\"3\">"
                + "<input type=\"submit\" value=\"Two\"></form><form action=\"/three\">"
                + "<input type=\"image\" src=\"/go.png\"></form>"), "Forms");
        // an unticked list or box sends nothing; a value longer than its field is cut to fit
        phone.pressItem(labelled("Two"), "Submit");
        loaded("Done");
        // Only the second form's fields are sent: the checked radio r2, d=on for the ticked
        // checkbox, and e cut to 3 characters by maxlength.
        assertEquals("b=x&r=r2&d=on&e=123", got[1]);
        // Back returns to the Forms page, whose last item is the image button.
        int image = phone.press("Back").texts().size() - 1;
        assertTrue(phone.item(image) instanceof ImageItem);
        phone.pressItem(image, "Submit");
        loaded("Three");
        assertEquals("GET", got[0]);
        assertEquals(null, got[1]); // no "?" after the action of a form with nothing to send
    }

    @Test
    public void linkSetOpensItsListAndGotoLoadsTheLink() {
        Web.page("/b.html", "<title>Page B</title>B here");
        String url = Web.page("/set.html", "<title>Set</title><a href=\"/a.html\">A</a> <a href=\"/b.html\">B</a> "
                + "<a href=\"/c.html\">C</a><p>text</p><a href=\"/d.html\">D</a> <a href=\"/e.html\">E</a>");
        // A run needs at least 3 consecutive links to become a set.
        linkSets("3");
        phone.type(0, url).press("Ok");
        loaded("Set");
        // A, B and C form the set. D and E, a run of two, stay single links.
        assertEquals(Arrays.asList("(3) links", "text", "D", null, "E"), phone.texts()); // two links are no set
        phone.pressItem(0, "Select");
        assertEquals("(3) links", phone.title());
        assertEquals(Arrays.asList("A", "B", "C"), phone.entries());
        phone.press("Back");
        assertEquals("Set", phone.title());
        phone.pressItem(0, "Select").mark("B");
        // Goto loads the marked link, and Back from that page returns to the link list, not to the
        // page with the set.
        phone.press("Goto");
        loaded("Page B").press("Back");
        assertEquals("(3) links", phone.title());
    }

    @Test
    public void linkSetsHaveTwoLinksAtLeastAndExternalOnesGoToThePhone() {
        // With the minimum set to 1, two links still form a set.
        linkSets("1");
        phone.type(0, Web.page("/two.html", "<title>Two</title><a href=\"/x.html\">X</a> "
                + "<a href=\"rtsp://media.example/set\">Clip</a>")).press("Ok");
        loaded("Two").pressItem(0, "Select");
        assertEquals("(2) links", phone.title());
        PLATFORM.clear();
        phone.mark("Clip");
        // An rtsp link is handed to the platform, and the link list stays shown.
        phone.press("Goto");
        // The request reaches PLATFORM through the message listener, so the test polls until it
        // arrives.
        Phone.waitFor("the platform request", () -> PLATFORM.isEmpty() ? null : true);
        assertEquals(Arrays.asList("rtsp://media.example/set"), PLATFORM);
        assertEquals("(2) links", phone.title());
    }

    @Test
    public void phoneLinksAndPhoneContentGoToPlatformRequest() {
        String pdf = Web.serve("/doc.pdf", "application/pdf", new byte[] {1, 2, 3});
        open(Web.page("/call.html", "<title>Call</title><a href=\"tel:+15550100\">Call us</a> "
                + "<a href=\"rtsp://media.example/clip\">Clip</a>"), "Call");
        PLATFORM.clear();
        // The tel link's Phone command, the rtsp link's Select link, and the PDF's content type
        // each produce one platform request; each wait wants one more than before.
        phone.pressItem(labelled("Call us"), "Phone");
        Phone.waitFor("the call", () -> PLATFORM.isEmpty() ? null : true);
        phone.pressItem(labelled("Clip"), "Select link");
        Phone.waitFor("the clip", () -> PLATFORM.size() < 2 ? null : true);
        // The screen for content the phone opens is titled with its URL.
        open(pdf, pdf);
        Phone.waitFor("the document", () -> PLATFORM.size() < 3 ? null : true);
        assertEquals(Arrays.asList("tel:+15550100", "rtsp://media.example/clip", pdf), PLATFORM);
        assertEquals(Arrays.asList("This content is opened by the phone: " + pdf), phone.texts());
    }

    @Test
    public void addBookmarkFromAPageThenGotoItAndSmsItsUrl() {
        String url = Web.page("/mark.html", "<title>Marked</title>Keep me");
        // Add bookmark opens a form prefilled with the page title and URL. Save adds it and
        // returns to the page.
        open(url, "Marked").press("Add bookmark");
        assertEquals("New Bookmark", phone.title());
        assertEquals(Arrays.asList("Marked", url), phone.texts());
        phone.press("Save");
        assertEquals("Marked", phone.title());
        open(Web.page("/other.html", "<title>Other</title>Elsewhere"), "Other").press("Bookmarks").mark("Marked");
        phone.press("Goto");
        loaded("Marked").press("SMS URL"); // the test phone has SMS and MMS
        assertEquals("Send SMS", phone.title());
        assertEquals(url, phone.texts().get(0));
    }

    @Test
    public void bookmarkCancelAddsNothingAndMyInfoOffersNoBookmark() {
        // Cancel on the bookmark form adds nothing and returns to the page.
        open(Web.page("/nomark.html", "<title>No mark</title>Skip"), "No mark").press("Add bookmark").press("Cancel");
        assertEquals("No mark", phone.title());
        phone.press("Bookmarks");
        assertFalse(phone.entries().contains("No mark"));
        phone.press("New").type(0, "Empty").press("Save").mark("Empty");
        // A bookmark saved without a URL cannot be opened; Goto shows this alert.
        assertEquals(Arrays.asList("URL is empty"), phone.press("Goto").texts());
        phone.press("Ok").press("Back").press("Back").select("Settings").press("Advanced").press("My info");
        loaded("My info");
        // The My info page offers neither Add bookmark nor Save page.
        assertFalse(phone.commands().contains("Add bookmark"));
        assertFalse(phone.commands().contains("Save page"));
    }

    @Test
    public void myInfoAndHelpPagesLoadThroughTheProxy() {
        phone = Phone.start();
        phone.select("Settings").press("Advanced").press("My info");
        loaded("My info");
        // On a fresh phone, My info shows the 176 x 176 screen and link sets off.
        assertTrue(phone.texts().containsAll(Arrays.asList("Screen:", "176 x 176", "Link sets:", "Off")));
        phone.press("Back");
        assertEquals("Advanced Settings", phone.title());
        // The two Cancels return from Advanced Settings and Settings to the main menu.
        phone.press("Cancel").press("Cancel");
        String[][] pages = {{"Users Guide", "PicoWeb User's Guide"}, {"About", "About PicoWeb"},
            {"Privacy", "PicoWeb Privacy Policy"}, {"Support PicoWeb", "PicoWeb Support"}};
        for (String[] p : pages) {
            // Each help page is opened from the main menu, and Back returns to the main menu.
            phone.select(p[0]);
            loaded(p[1]).press("Back");
            assertEquals("PicoWeb 2.1", phone.title());
        }
    }
}
