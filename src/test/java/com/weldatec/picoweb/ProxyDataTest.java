/*
 * Drives the phone app through the proxy's stored cookies, basic authentication logins and saved
 * form data, using small sites registered on the test web server through Web. Each test sets up
 * its sites first and then starts the phone. It moves between screens by pressing commands and
 * selecting entries, and checks titles, texts and list entries. The helpers share the phone field:
 * open and advanced first call menu to get back to the main screen, load waits for a freshly
 * loaded page, and worker and alert wait for list screens and Info or Error alerts. The phone is
 * stopped after every test.
 */
package com.weldatec.picoweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Test;

/** Cookies, basic authentication logins and saved form data kept by the proxy, and their screens in Advanced Settings. */
public class ProxyDataTest {
    private static final String COOKIES = "Cookie names for: 127.0.0.1";
    private Phone phone;

    @After
    public void stop() {
        // phone is still null when a test fails before Phone.start returns, for example while its
        // site is being registered.
        if (phone != null) phone.stop();
    }

    @Test
    public void cookiesAreSentBackListedAndDeleted() {
        // The handler adds both cookies to every response and echoes the request's Cookie header
        // as the page text "sent ...".
        String url = cookieSite("/cookies", "a=1", "b=2");
        phone = Phone.start();
        open(url, "Cookies");
        // The first open only receives the cookies. The reload is the request that must carry them
        // back, and the echo becomes the first text of the page.
        load("Cookies", () -> phone.press("Reload"));
        String sent = phone.texts().get(0);
        assertTrue(sent, sent.contains("a=1") && sent.contains("b=2"));
        // The same site reached through localhost gets cookies under a second domain, which the
        // list shows as localhost.local.
        open(url.replace("127.0.0.1", "localhost"), "Cookies");
        advanced();
        worker("Cookie domains", "Cookies");
        assertEquals(Arrays.asList("127.0.0.1", "localhost.local"), phone.entries());
        phone.select("127.0.0.1");
        phone.waitFor(COOKIES);
        assertTrue(phone.entries().containsAll(Arrays.asList("a", "b")));
        phone.select("a");
        phone.waitFor("Cookie details");
        // Labels and values are separate texts, and each value ends in a newline; only the first
        // six texts are checked.
        assertEquals(Arrays.asList("Name: ", "a\n", "Value: ", "1\n", "Domain: ", "127.0.0.1\n"), phone.texts().subList(0, 6));
        // Confirm deletions is on by default, so Delete asks first and Yes confirms.
        phone.press("Delete").press("Yes");
        alert("Cookie was successfully deleted", COOKIES);
        assertFalse(phone.entries().contains("a"));
        phone.press("Delete all").press("No").press("Delete all").press("Yes");
        alert("Cookies were successfully deleted", "Cookie domains");
        assertEquals(Arrays.asList("localhost.local"), phone.entries());
        // With the last domain gone the app leaves the list for Advanced Settings, and a new
        // Cookies request finds nothing.
        phone.press("Delete all").press("Yes");
        alert("Cookies were successfully deleted", "Advanced Settings");
        worker("Info", "Cookies");
        alert("No cookies found", "Advanced Settings");
    }

    @Test
    public void cookiesWithoutConfirmationExpiredAndDisabled() throws Exception {
        String url = cookieSite("/more", "c=3", "gone=4; Max-Age=2");
        phone = Phone.start();
        phone.select("Settings");
        // With confirmations off, each Delete and Delete all below acts at once without a Yes or
        // No step.
        untick(2, 0); // Confirm deletions
        phone.press("Ok");
        open(url, "Cookies");
        advanced();
        worker("Cookie domains", "Cookies");
        phone.select("127.0.0.1");
        phone.waitFor(COOKIES);
        Thread.sleep(3000); // the proxy drops gone after more than 2 whole seconds
        // The list was loaded before gone expired, so it still shows the entry, but the proxy no
        // longer has it and the delete fails.
        phone.mark("gone");
        phone.press("Delete");
        alert("Cookie could not be deleted", COOKIES);
        phone.mark("c");
        phone.press("Delete");
        alert("Cookie was successfully deleted", COOKIES);
        phone.press("Back").press("Delete all");
        alert("Cookies were successfully deleted", "Advanced Settings");

        untick(0, 1); // Cookies enabled
        // The two Oks leave Advanced Settings and then Settings, as in saveFormData.
        phone.press("Ok").press("Ok");
        open(url, "Cookies");
        load("Cookies", () -> phone.press("Reload"));
        // With cookies off no Cookie header is sent, getFirst gives null, and the page text is
        // "sent null".
        assertEquals("sent null", phone.texts().get(0));
        advanced();
        // No cookie was stored from the requests made while cookies were off.
        worker("Info", "Cookies");
        alert("No cookies found", "Advanced Settings");
    }

    @Test
    public void basicAuthLoginIsKeptListedAndDeleted() {
        String url = loginSite("/club", "Club");
        phone = Phone.start();
        // The first request has no Authorization header, so the site answers 401 with the realm.
        // The phone shows its login screen, whose second text names that realm.
        open(url, "Log in");
        assertEquals("Realm: Club", phone.texts().get(1).trim());
        logIn("ann", "pw", "Club");
        // Opening the page again reaches Club without a new login, because the proxy keeps the
        // credentials for the realm.
        open(url, "Club");
        advanced();
        worker("Basic Authentication Realms", "Basic auth");
        assertEquals(Arrays.asList("Club"), phone.entries());
        phone.select("Club");
        phone.waitFor("Basic Authentication details");
        // The details screen shows the password as typed.
        assertEquals(Arrays.asList("Realm: ", "Club\n", "Username: ", "ann\n", "Password: ", "pw\n"), phone.texts());
        phone.press("Delete").press("Yes");
        alert("Basic authentication credentials were successfully deleted", "Advanced Settings");
        worker("Info", "Basic auth");
        alert("No basic authentication realms found", "Advanced Settings");
    }

    @Test
    public void basicAuthWrongPasswordAndDeleteAll() {
        String club = loginSite("/club", "Club");
        String desk = loginSite("/desk", "Desk");
        phone = Phone.start();
        open(club, "Log in");
        // A wrong password gets another 401, so the phone stays on Log in and shows the refusal as
        // its third text.
        logIn("ann", "wrong", "Log in");
        assertEquals("The user name or password was not accepted", phone.texts().get(2).trim());
        open(desk, "Log in");
        logIn("ann", "pw", "Desk");
        advanced();
        worker("Basic Authentication Realms", "Basic auth");
        // Both realms are listed, Club included, even though its only password was refused.
        assertEquals(Arrays.asList("Club", "Desk"), phone.entries());
        phone.mark("Desk");
        // Answering No must leave both realms in place.
        phone.press("Delete").press("No");
        assertEquals(Arrays.asList("Club", "Desk"), phone.entries());
        phone.press("Delete").press("Yes");
        alert("Basic authentication credentials were successfully deleted", "Basic Authentication Realms");
        assertEquals(Arrays.asList("Club"), phone.entries());
        // Delete all has its own message, and it ends on Advanced Settings because no realm
        // remains.
        phone.press("Delete all").press("Yes");
        alert("All basic authentication credentials were successfully deleted", "Advanced Settings");
    }

    @Test
    public void formValuesAreSavedRefilledEditedAndDeleted() {
        String url = formSite();
        phone = Phone.start();
        // Saving must be switched on before the first submit; the next test shows that nothing is
        // kept otherwise.
        saveFormData();
        // formSite serves everything under /form/, so each suffix is a separate form URL for the
        // proxy but the same page.
        open(url + "1", "Form");
        submit("Ann", "Oslo");
        open(url + "1", "Form");
        // Reopening the form fills both text fields with the saved values.
        assertEquals(Arrays.asList("Ann", "Oslo"), phone.texts().subList(0, 2));
        advanced();
        worker("Saved Form URLs", "Form data");
        phone.select(url + "1");
        phone.waitFor("Saved Form Elements");
        assertEquals(Arrays.asList("who", "city"), phone.entries());
        phone.select("who");
        phone.waitFor("Saved Form Element Details");
        assertEquals(Arrays.asList("Ann"), phone.texts());
        // Edit makes the value editable at item 0, and Save stores the new value.
        phone.press("Edit").type(0, "Bob").press("Save");
        alert("Successfully updated form element", "Saved Form Elements");
        phone.select("city");
        phone.waitFor("Saved Form Element Details");
        phone.press("Delete").press("Yes");
        alert("Successfully deleted this item", "Saved Form Elements");
        assertEquals(Arrays.asList("who"), phone.entries());
        open(url + "1", "Form");
        // Only the edited who value comes back; city is empty since its saved value was deleted.
        assertEquals(Arrays.asList("Bob", ""), phone.texts().subList(0, 2));
        advanced();
        worker("Saved Form URLs", "Form data");
        phone.select(url + "1");
        phone.waitFor("Saved Form Elements");
        // Delete on Saved Form Elements removes the whole form, and with no forms left the app
        // returns to Advanced Settings.
        phone.press("Delete").press("Yes");
        alert("Successfully deleted this item", "Advanced Settings");
    }

    @Test
    public void formDataOnlyWhenOnAndDeletedByFormAndAll() throws IOException {
        String url = formSite();
        phone = Phone.start();
        open(url + "0", "Form");
        submit("Ann", "Oslo");
        advanced();
        worker("Saved Form URLs", "Form data");
        // With saving off the list is empty and offers only Back, with no delete commands.
        assertEquals(Arrays.asList(), phone.entries());
        assertEquals(Arrays.asList("Back"), phone.commands());
        saveFormData();
        for (int i = 1; i <= 3; i++) {
            open(url + i, "Form");
            submit("Ann", "Oslo");
        }
        advanced();
        worker("Saved Form URLs", "Form data");
        assertEquals(Arrays.asList(url + 1, url + 2, url + 3), phone.entries());
        phone.select(url + "1");
        phone.waitFor("Saved Form Elements");
        // The field is deleted behind the phone's back, so the open list is stale and selecting
        // city fails.
        deleteOnProxy(url + "1", "city");
        phone.select("city");
        alert("Failed to load this form element", "Saved Form Elements");
        // Delete all here removes the elements of form 1, and the form then drops out of the URL
        // list.
        phone.press("Delete all").press("Yes");
        alert("Successfully deleted all items", "Saved Form URLs");
        phone.mark(url + "2");
        phone.press("Delete").press("Yes");
        alert("Successfully deleted this item", "Saved Form URLs");
        // Form 1 went with its elements and form 2 was deleted, so only form 3 is left.
        assertEquals(Arrays.asList(url + 3), phone.entries());
        phone.press("Delete all").press("Yes");
        alert("Successfully deleted all items", "Advanced Settings");
    }

    /** Deletes a saved form field as another phone would: the proxy's operation 28, mode 3. */
    private static void deleteOnProxy(String form, String field) throws IOException {
        // Web says the proxy listens on port 80 of this machine, which is the default port of this
        // URL.
        HttpURLConnection proxy = (HttpURLConnection) new URL("http://127.0.0.1/").openConnection();
        proxy.setDoOutput(true);
        try (DataOutputStream out = new DataOutputStream(proxy.getOutputStream())) {
            out.writeByte(28);
            out.writeInt(3);
            out.writeByte(2);
            out.writeUTF(form);
            out.writeUTF(field);
            out.write(new byte[47]); // an empty referer, then every flag, size and phone property 0 or empty
        }
        // getInputStream sends the request body and reads the reply; the test requires the first
        // byte of the reply to be 1.
        assertEquals(1, proxy.getInputStream().read());
    }

    private static String cookieSite(String path, String... cookies) {
        return Web.handle(path, ex -> {
            // add, not set, so each cookie goes out in its own Set-Cookie header.
            for (String c : cookies) ex.getResponseHeaders().add("Set-Cookie", c);
            html(ex, 200, "Cookies", "sent " + ex.getRequestHeaders().getFirst("Cookie"));
        });
    }

    /** A page that asks for a login for realm until it gets ann and pw. */
    private static String loginSite(String path, String realm) {
        // The expected header is built once. Any other credentials, or none, fail the exact string
        // comparison and get the 401.
        String login = "Basic " + Base64.getEncoder().encodeToString("ann:pw".getBytes(StandardCharsets.UTF_8));
        return Web.handle(path, ex -> {
            if (login.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                html(ex, 200, realm, "Welcome");
            } else {
                // The realm in this header is the one the phone shows and lists.
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
                html(ex, 401, "No", "Log in please");
            }
        });
    }

    /** Under /form/: a form that posts to its own URL. */
    private static String formSite() {
        // The action is the requested path itself, so a form opened at url + "2" posts back to url
        // + "2".
        return Web.handle("/form/", ex -> html(ex, 200, "Form", "<form method=post action=\"" + ex.getRequestURI().getPath()
                + "\"><input name=who><input name=city><input type=submit value=Send></form>"));
    }

    private static void html(HttpExchange ex, int status, String title, String body) throws IOException {
        // The title element sets the screen title that the tests wait for.
        Web.reply(ex, status, "text/html", ("<title>" + title + "</title>" + body).getBytes(StandardCharsets.UTF_8));
    }

    private void untick(int item, int entry) {
        ChoiceGroup options = (ChoiceGroup) phone.item(item);
        phone.onEventThread(() -> {
            // Passing false clears the check of that entry. The change runs on the phone's event
            // thread, and null only ends the callable.
            options.setSelectedIndex(entry, false);
            return null;
        });
    }

    private void logIn(String user, String password, String title) {
        // Items 3 and 5 are the user and password fields and item 6 the submit button of the
        // phone's login screen.
        load(title, () -> phone.type(3, user).type(5, password).pressItem(6, "Submit"));
    }

    private void submit(String who, String city) {
        // Items 0 to 2 follow formSite's inputs: who, city, then the Send button.
        load("Form", () -> phone.type(0, who).type(1, city).pressItem(2, "Submit"));
    }

    private void saveFormData() {
        advanced();
        // Ticks Save form data, and the two Oks leave Advanced Settings and then Settings.
        phone.choose(0, "Save form data").press("Ok").press("Ok");
    }

    /** Back to the main menu, then Enter URL, and waits for the page. */
    private void open(String url, String title) {
        menu();
        load(title, () -> phone.select("Enter URL").type(0, url).press("Ok"));
    }

    private void advanced() {
        menu();
        phone.select("Settings").press("Advanced");
    }

    private void menu() {
        while (!"PicoWeb 2.1".equals(phone.title())) phone.press(phone.commands().contains("Back") ? "Back" : "Ok");
    }

    /** Presses command and waits for the screen titled title that the worker shows. */
    private void worker(String title, String command) {
        phone.press(command);
        phone.waitFor(title);
    }

    /** Waits for the alert with this text, presses Ok and checks the screen it returns to. */
    private void alert(String text, String next) {
        // The supplier returns "" only while an Info or Error screen is showing; null keeps the
        // wait going.
        Phone.waitFor(text, () -> phone.current().getTitle().matches("Info|Error") ? "" : null);
        assertEquals(Arrays.asList(text), phone.texts());
        phone.press("Ok");
        assertEquals(next, phone.title());
    }

    /** Does what loads a page, then waits until the new page titled title has loaded. */
    private void load(String title, Runnable action) {
        // The old screen is remembered so that the wait cannot accept the screen still shown
        // before the action, even when it has the same title.
        Displayable old = phone.current();
        action.run();
        Phone.waitFor(title, () -> {
            Displayable d = phone.current();
            // A Stop command means the page is still loading, so the wait goes on.
            return d != old && title.equals(d.getTitle()) && !phone.commands().contains("Stop") ? d : null;
        });
    }
}
