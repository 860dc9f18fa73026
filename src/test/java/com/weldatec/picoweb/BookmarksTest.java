/*
 * Drives the bookmark list through the Phone helper and checks each result after a restart. It
 * covers the defaults stored on first start, a new bookmark built with a URL shortcut, an edit,
 * and a delete that first asks and keeps the bookmark on No. The last test turns confirmation off
 * in Settings, after which Delete removes the bookmark at once.
 */
package com.weldatec.picoweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.After;
import org.junit.Test;

public class BookmarksTest {
    private Phone phone;

    @After
    public void stop() {
        if (phone != null) phone.stop();
    }

    @Test
    public void firstStartStoresTheDefaults() {
        phone = Phone.start();
        phone.select("Bookmarks");
        assertEquals(Arrays.asList("Amazon", "BBC World", "eBay", "Facebook", "GetJar", "Google", "MobileRated", "Twitter"),
                phone.entries());
        // Counting eight entries after a restart shows that the defaults were stored and read
        // back, not just listed once.
        phone.restart().select("Bookmarks");
        assertEquals(8, phone.entries().size());
    }

    @Test
    public void newEditAndDeleteAreKept() {
        phone = Phone.start();
        phone.select("Bookmarks").press("New");
        assertEquals("New Bookmark", phone.title());
        phone.type(0, "Example").type(1, "http://www.example").press("Shortcuts");
        assertEquals("Shortcuts", phone.title());
        phone.select(".com");
        assertEquals("http://www.example.com", phone.texts().get(1));
        phone.press("Save");
        assertTrue(phone.entries().contains("Example"));

        phone.mark("Example");
        phone.press("Edit");
        assertEquals("Edit Bookmark", phone.title());
        assertEquals(Arrays.asList("Example", "http://www.example.com"), phone.texts());
        phone.type(0, "Example Site").press("Save");

        phone.mark("Amazon");
        phone.press("Delete");
        assertEquals("Confirm Action", phone.title());
        // No must leave the bookmark in place, so Amazon is marked again before the Delete that is
        // answered with Yes.
        phone.press("No");
        assertTrue(phone.entries().contains("Amazon"));
        phone.mark("Amazon");
        phone.press("Delete").press("Yes");

        phone.restart().select("Bookmarks");
        assertTrue(phone.entries().contains("Example Site"));
        assertFalse(phone.entries().contains("Example"));
        assertFalse(phone.entries().contains("Amazon"));
    }

    @Test
    public void deleteWithoutConfirmDeletions() {
        phone = Phone.start();
        phone.select("Settings");
        // Item 2 of the Settings form is the confirmation choice; clearing its first entry turns
        // confirmation off, and the change is made through onEventThread.
        ChoiceGroup confirm = (ChoiceGroup) phone.item(2);
        phone.onEventThread(() -> {
            confirm.setSelectedIndex(0, false);
            return null;
        });
        phone.press("Ok").select("Bookmarks").mark("eBay");
        phone.press("Delete");
        // With confirmation off, Delete goes straight back to the Bookmarks list, and no Confirm
        // Action screen appears.
        assertEquals("Bookmarks", phone.title());
        assertFalse(phone.entries().contains("eBay"));
    }
}
