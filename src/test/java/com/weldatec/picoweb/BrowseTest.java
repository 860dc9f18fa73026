/*
 * Serves pages from the test web server and checks what the phone shows for Enter URL and its
 * shortcuts, links, Back and Reload, Stop during a load held open, in-page anchor jumps and Find.
 * Each test registers its pages with Web and then starts a phone. The helpers open, load and
 * follow turn one user step into a wait for the screen it produces, so assertions run only after a
 * page has finished loading. counted and slowPage add a request counter or a held-back image for
 * the tests that need one.
 */
package com.weldatec.picoweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Test;

/** Browsing through the proxy: Enter URL, pages, links, history, Stop, Reload, anchors and Find. */
public class BrowseTest {
    /**
     * The phone each test starts; it is null until then, so stop() runs only after a start.
     */
    private Phone phone;

    @After
    public void stop() {
        if (phone != null) phone.stop();
    }

    /** Serves html at path and counts its requests. */
    static String counted(String path, String html, AtomicInteger hits) {
        // The body is encoded once and every request gets the same bytes; the counter goes up
        // before the reply, so a caller sees the new count by the time the page shows.
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        // Callers use the returned string as the page's URL.
        return Web.handle(path, exchange -> {
            hits.incrementAndGet();
            Web.reply(exchange, 200, "text/html", body);
        });
    }

    /** Opens url through Enter URL and waits until its page has loaded. */
    private Phone open(String url, String title) {
        return load(title, () -> phone.select("Enter URL").type(0, url).press("Ok"));
    }

    /** Does what loads a page, then waits for a new screen with this title. */
    private Phone load(String title, Runnable action) {
        // The screen shown before the action is kept so the wait can tell a freshly built page
        // from the one already on screen, which may have the same title, as after Reload.
        Displayable shown = phone.current();
        action.run();
        // The wait ends only when the screen has changed, the title matches and Stop is gone; Stop
        // is offered while a page still loads, as stopAndBackEndALoad asserts. Returning null
        // keeps the wait polling.
        Phone.waitFor("a new page " + title, () -> phone.current() != shown && title.equals(phone.title())
                && !phone.commands().contains("Stop") ? title : null);
        return phone;
    }

    /** The texts of the page, without its spacers. */
    private java.util.List<String> words() {
        java.util.List<String> texts = phone.texts();
        // Spacer items report null text; removing a singleton of null drops every one of them and
        // keeps the words in order.
        texts.removeAll(Collections.singleton(null));
        return texts;
    }

    /** Fires the link of the page item showing this text. */
    private Phone follow(String text) {
        // This relies on texts() giving one entry per page item in order, so the index of the text
        // is also the index of its item.
        return phone.pressItem(phone.texts().indexOf(text), "Select link");
    }

    @Test
    public void enterUrlWithShortcuts() {
        String url = Web.page("/browse/hello.html", "<title>Hello</title><p>Hi there</p>");
        phone = Phone.start();
        phone.select("Enter URL");
        assertEquals("http://www.", phone.texts().get(0));
        phone.type(0, "http://www.example").press("Shortcuts");
        assertEquals(Arrays.asList(".com", "www.", "http://", "https://", "m.", "wap.", "/wap", ".org", ".net"),
                phone.entries());
        phone.select(".com");
        assertEquals("http://www.example.com", phone.texts().get(0));
        phone.type(0, "").press("Shortcuts").select("https://");
        phone.press("Shortcuts").select("m.");
        assertEquals("https://m.", phone.texts().get(0));
        phone.type(0, "").press("Ok");
        assertEquals("Enter URL", phone.title());
        assertEquals("http://www.", phone.texts().get(0));
        phone.type(0, url).press("Ok").waitFor("Hello");
        assertEquals(Arrays.asList("Hi there"), phone.texts());
    }

    @Test
    public void linksBackAndReload() {
        AtomicInteger hits = new AtomicInteger();
        Web.page("/browse/two.html", "<title>Two</title><p>Second page</p>");
        String one = counted("/browse/one.html", "<title>One</title><p>Some <b>bold</b> text</p>"
                + "<p><a href=\"two.html\">Next page</a></p>", hits);
        phone = Phone.start();
        open(one, "One");
        // The bold word becomes its own item, so one paragraph gives three words, followed by the
        // link text.
        assertEquals(Arrays.asList("Some", "bold", "text", "Next page"), words());
        assertTrue(phone.commands().containsAll(Arrays.asList("Back", "Reload", "Find", "Enter URL")));
        follow("Next page").waitFor("Two");
        assertEquals(Arrays.asList("Second page"), words());
        phone.press("Back");
        assertEquals("One", phone.title());
        // Reload keeps the same title, so load's check for a new screen is what tells that the
        // page was rebuilt.
        load("One", () -> phone.press("Reload"));
        // One hit comes from opening the page and one from Reload; going Back from Two to One
        // fetched nothing.
        assertEquals(2, hits.get());
        phone.press("Back");
        // A second Back leaves the history and returns to the main menu.
        assertEquals("PicoWeb 2.1", phone.title());
    }

    /** Shortcuts fill the Enter URL form of a page whatever the main menu's selection; a URL entered there adds to the history. */
    @Test
    public void enterUrlOnAPageFromBookmarks() {
        String url = Web.page("/browse/mark.html", "<title>Marked</title><p>Kept</p>");
        String other = Web.page("/browse/after.html", "<title>After</title><p>Then</p>");
        phone = Phone.start();
        phone.select("Bookmarks").press("New").type(0, "Mark").type(1, url).press("Save");
        phone.mark("Mark");
        phone.press("Goto").waitFor("Marked");
        phone.press("Enter URL").press("Shortcuts").select(".com");
        assertEquals("Enter URL", phone.title());
        assertEquals("http://www..com", phone.texts().get(0));
        phone.press("Cancel");
        assertEquals("Marked", phone.title());
        // A URL typed on a page is added to the history, so Back from After returns to Marked.
        phone.press("Enter URL").type(0, other).press("Ok").waitFor("After");
        phone.press("Back");
        assertEquals("Marked", phone.title());
    }

    /** A page whose image comes only once release is counted down: the page loads until then. */
    static String slowPage(String name, String body, CountDownLatch release) {
        // The image handler blocks until release counts down or 20 seconds pass, which keeps the
        // page loading; an interrupt also ends the wait. It then answers 404, so no image is ever
        // delivered.
        Web.handle("/browse/" + name + ".png", exchange -> {
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            Web.reply(exchange, 404, "text/plain", new byte[0]);
        });
        // The image comes between the body and a closing After paragraph, so After can only show
        // once the image request ends.
        return Web.page("/browse/" + name + ".html", "<title>" + name + "</title>" + body + "<img src=\"" + name + ".png\"><p>After</p>");
    }

    @Test
    public void stopAndBackEndALoad() {
        // Each latch holds back one page's image; counting it down after the checks releases the
        // server's waiting handler before its 20 seconds are up.
        CountDownLatch first = new CountDownLatch(1), second = new CountDownLatch(1);
        slowPage("Slow2", "<p>Second</p>", second);
        String url = slowPage("Slow1", "<p>Before</p><a href=\"Slow2.html\">Next</a>", first);
        phone = Phone.start();
        phone.select("Enter URL").type(0, url).press("Ok").waitForLoading("Slow1");
        assertTrue(phone.commands().contains("Stop"));
        // While a page loads, the screen carries a Loading... ticker and a Stop command.
        assertEquals("Loading...", phone.current().getTicker().getString());
        // The start time is taken so the test can check that Stop and Back return at once instead
        // of waiting for the image.
        long start = System.currentTimeMillis();
        phone.press("Stop");
        // Stop keeps what had arrived, Before and the Next link, but not After, which comes behind
        // the held image.
        assertEquals(Arrays.asList("Before", "Next"), words());
        assertFalse(phone.commands().contains("Stop"));
        assertEquals(null, phone.current().getTicker());
        first.countDown();

        follow("Next").waitForLoading("Slow2");
        assertTrue(phone.commands().contains("Stop"));
        // Back while Slow2 is still loading abandons it and shows Slow1.
        phone.press("Back");
        assertEquals("Slow1", phone.title());
        // Under 5 seconds, well below the 20-second hold, so neither Stop nor Back waited for an
        // image reply.
        assertTrue(System.currentTimeMillis() - start < 5000);
        second.countDown();
        phone.press("Back");
        assertEquals("PicoWeb 2.1", phone.title());
    }

    @Test
    public void topBottomAndAnchorJumps() {
        AtomicInteger hits = new AtomicInteger();
        Web.page("/browse/other.html", "<title>Other</title><p>Other page</p>");
        String url = counted("/browse/long.html", "<title>Long</title><p>Start</p><a href=\"#end\">To end</a>"
                + "<p><a href=\"other.html#none\">No part</a></p>"
                + "<p id=\"end\">The end</p>", hits);
        phone = Phone.start();
        open(url, "Long");
        // Top is offered only after the Advanced setting below has been enabled.
        assertFalse(phone.commands().contains("Top"));
        load("Long", () -> follow("To end")); // without the option a #name link is fetched
        // Two hits: one from opening the page and one from fetching it again for #end.
        assertEquals(2, hits.get());
        // The two Backs undo the anchor load and then the first open, ending on the main menu.
        phone.press("Back").press("Back");

        // Turns on the top and bottom controls; the two Ok presses close Advanced and then
        // Settings, leaving the main menu.
        phone.select("Settings").press("Advanced").choose(0, "Enable 'top','bottom' controls").press("Ok").press("Ok");
        // This open is the page's third hit.
        open(url, "Long");
        Displayable page = phone.current();
        phone.press("Top").press("Bottom");
        // Top and Bottom move within the page; the same Displayable shows that nothing was
        // rebuilt.
        assertEquals(page, phone.current());
        follow("To end");
        assertEquals(page, phone.current());
        phone.press("Back"); // back to the link the jump left from, on the same page
        assertEquals(page, phone.current());
        load("Other", () -> follow("No part")); // shown at its end when the anchor is not on it
        phone.press("Back");
        assertEquals(page, phone.current());
        assertEquals(3, hits.get()); // the jump fetched nothing
        phone.press("Back");
        assertEquals("PicoWeb 2.1", phone.title());
    }

    @Test
    public void findFirstAndNext() {
        String url = Web.page("/browse/fruit.html", "<title>Fruit</title><p>Apple pie</p><p>Banana</p><p>apple tart</p>");
        phone = Phone.start();
        open(url, "Fruit");
        phone.press("Find");
        // A fresh Find form has an empty search field and an item with null text, the choice group
        // that is later read as item 1.
        assertEquals(Arrays.asList("", null), phone.texts());
        // Case is ignored by default, so APPLE finds Apple pie and the form closes back to the
        // page.
        phone.type(0, "APPLE").press("Find first");
        assertEquals("Fruit", phone.title());
        phone.press("Find");
        // The last search string is kept for the next Find.
        assertEquals("APPLE", phone.texts().get(0));
        phone.press("Find next"); // the other apple
        assertEquals("Fruit", phone.title());
        phone.press("Find").press("Find next"); // round to the first again
        assertEquals("Fruit", phone.title());
        phone.press("Find").type(0, "cherry").press("Find first");
        // When nothing matches, an alert replaces the page, and Ok returns to it.
        assertEquals(Arrays.asList("Search string not found"), phone.texts());
        phone.press("Ok");
        assertEquals("Fruit", phone.title());

        // Exact match also makes case count, so apple matches only apple tart.
        phone.press("Find").choose(1, "Exact match").type(0, "apple").press("Find first");
        assertEquals("Fruit", phone.title());
        phone.press("Find");
        ChoiceGroup exact = (ChoiceGroup) phone.item(1);
        assertTrue(phone.onEventThread(() -> exact.isSelected(0))); // kept from the last search
        phone.press("Find next"); // "Apple pie" does not match exactly
        assertEquals("Search string not found", phone.texts().get(0));
        // In exact mode APPLE matches neither paragraph.
        phone.press("Ok").press("Find").type(0, "APPLE").press("Find first");
        assertEquals("Search string not found", phone.texts().get(0));
        phone.press("Ok").press("Find").press("Cancel");
        assertEquals("Fruit", phone.title());
    }
}
