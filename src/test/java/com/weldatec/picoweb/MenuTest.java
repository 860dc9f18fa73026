/*
 * Covers the main menu's entries and Exit, statistics kept across Exit and restart, the password
 * lock on the next start, settings kept by Ok and dropped by Cancel, and the statistics reset
 * date. Each test starts its own phone and restarts it where a value must survive, and the @After
 * hook stops it. Only the statistics test loads a page, to make the byte count move.
 */
package com.weldatec.picoweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;

/** The main menu and what needs no proxy: start, lock, settings and statistics. */
public class MenuTest {
    private Phone phone;

    @After
    public void stop() {
        if (phone != null) phone.stop();
    }

    @Test
    public void startShowsTheMenuAndExitEnds() {
        phone = Phone.start();
        assertEquals("PicoWeb 2.1", phone.title());
        assertEquals(Arrays.asList("Bookmarks", "Enter URL", "Settings", "Saved Pages", "Contacts", "My Files",
                "Statistics", "Users Guide", "About", "Tell A Friend", "Support PicoWeb", "Privacy"), phone.entries());
        phone.press("Exit");
        // Exit ends the MIDlet, so the phone reports that it is no longer running.
        assertFalse(phone.running());
    }

    @Test
    public void exitSavesTheStatistics() {
        String url = Web.page("/menu.html", "<title>Counted</title><p>Some bytes</p>");
        phone = Phone.start();
        // Loading a page makes the data count move.
        phone.select("Enter URL").type(0, url).press("Ok").waitFor("Counted");
        phone.press("Back").select("Statistics");
        String counted = phone.texts().get(0);
        // The first line must have moved off zero before it is compared after the restart.
        assertFalse(counted.startsWith("Since reset: 0 bytes"));
        // Exit comes before the restart, so the figure read afterwards is the one that survived
        // Exit.
        phone.press("Ok").press("Exit");
        phone.restart().select("Statistics");
        assertEquals(counted, phone.texts().get(0));
    }

    @Test
    public void passwordLocksTheNextStart() {
        phone = Phone.start();
        // Field 0 of Settings sets the password; the main menu still shows at once, and the lock
        // only appears on the next start.
        phone.select("Settings").type(0, "secret").press("Ok");
        assertEquals("PicoWeb 2.1", phone.title());
        phone.restart();
        assertEquals("PicoWeb Locked", phone.title());
        phone.type(0, "wrong").press("Ok");
        assertEquals("PicoWeb Locked", phone.title());
        // A wrong password keeps the lock screen and clears the field.
        assertEquals("", phone.texts().get(0));
        phone.type(0, "secret").press("Ok");
        assertEquals("PicoWeb 2.1", phone.title());
    }

    @Test
    public void settingsOkKeepsEachValueAndCancelDropsIt() {
        phone = Phone.start();
        phone.select("Settings").press("Advanced");
        assertEquals("Advanced Settings", phone.title());
        // Choice 1 is set to 8080 and field 2 to 5000; each sub-screen's Ok returns to Advanced.
        phone.choose(1, "8080").type(2, "5000");
        phone.press("Images").choose(0, "Off").press("Ok");
        phone.press("Font size").choose(0, "Large").press("Ok");
        phone.press("Saved pages").type(1, "7").press("Ok");
        phone.press("Link sets").choose(0, "Enable grouping consecutive links into a '(N) links' button").type(1, "3").press("Ok");
        phone.press("SMS").type(0, "100").press("Ok");
        phone.press("Ok");
        assertEquals("Settings", phone.title());
        // The restart shows that each value was stored and not just kept in the open forms.
        phone.press("Ok").restart();

        phone.select("Settings").press("Advanced");
        assertEquals("8080", phone.texts().get(1));
        assertEquals("5000", phone.texts().get(2));
        assertEquals(Arrays.asList("Off"), phone.press("Images").texts());
        phone.press("Cancel");
        assertEquals("Large", phone.press("Font size").texts().get(0));
        phone.press("Cancel");
        assertEquals("7", phone.press("Saved pages").texts().get(1));
        phone.press("Cancel");
        assertEquals("3", phone.press("Link sets").texts().get(1));
        phone.press("Cancel");
        assertEquals("100", phone.press("SMS").texts().get(0));
        phone.press("Cancel");

        // Cancel on Advanced Settings drops what was changed under it
        phone.choose(1, "80").press("Cancel").press("Ok").restart();
        assertEquals("8080", phone.select("Settings").press("Advanced").texts().get(1));
    }

    @Test
    public void statisticsResetSetsTheResetDate() {
        phone = Phone.start();
        phone.select("Statistics");
        assertEquals("Statistics", phone.title());
        // A new phone shows zero counts and no reset date.
        assertEquals("Since reset: 0 bytes data, 0 SMS, 0 MMS messages\n", phone.texts().get(0));
        assertEquals("Reset date: Never\n", phone.texts().get(1));
        assertEquals("Data this month: 0 bytes\n", phone.texts().get(2));
        phone.press("Reset");
        Calendar now = Calendar.getInstance();
        // Day/month/year without padding; one is added to the month because Calendar counts months
        // from 0.
        String today = now.get(Calendar.DAY_OF_MONTH) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.YEAR);
        assertEquals("Statistics", phone.title());
        assertEquals("Reset date: " + today + "\n", phone.texts().get(1));
        phone.press("Ok");
        // Ok returns to the main menu.
        assertTrue(phone.entries().contains("Statistics"));
    }
}
