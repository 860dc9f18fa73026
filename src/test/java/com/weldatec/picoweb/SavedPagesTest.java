/*
 * Checks the Saved Pages screen. savePages writes records straight into the app's record store,
 * and a restart makes the app read them. The tests then delete one page and all pages, and check
 * the main menu and the empty-list alert.
 */
package com.weldatec.picoweb;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.TreeSet;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class SavedPagesTest {
    private Phone phone;

    @After
    public void stop() {
        if (phone != null) phone.stop();
    }

    /** Stores pages as Save page does: the kind, the title in 64 bytes, then the page. */
    static void savePages(Phone phone, String... titles) {
        phone.onEventThread(() -> {
            RecordStore store = RecordStore.openRecordStore("PicoWebp", true);
            for (String title : titles) {
                byte[] record = new byte[66];
                record[0] = 5;
                // The title is padded with spaces to 64 characters, filling bytes 1 to 64; the
                // last byte of the 66 stays zero.
                byte[] name = String.format("%-64s", title).getBytes();
                System.arraycopy(name, 0, record, 1, 64);
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
            return null;
        });
    }

    @Test
    public void noSavedPagesShowsAnAlert() {
        phone = Phone.start();
        phone.select("Saved Pages");
        assertEquals("Info", phone.title());
        assertEquals(Arrays.asList("You have no saved web pages"), phone.texts());
        phone.press("Ok");
        assertEquals("PicoWeb 2.1", phone.title());
    }

    @Test
    public void deleteAndDeleteAll() {
        phone = Phone.start();
        savePages(phone, "News", "Weather", "Sport");
        // The restart makes the app see records that were written without its knowledge.
        phone.restart().select("Saved Pages");
        // Sets are compared because the order of entries is not checked.
        assertEquals(new TreeSet<>(Arrays.asList("News", "Sport", "Weather")), new TreeSet<>(phone.entries()));
        phone.mark("Sport");
        phone.press("Delete").press("Yes");
        assertEquals(new TreeSet<>(Arrays.asList("News", "Weather")), new TreeSet<>(phone.entries()));
        phone.press("Delete all").press("Yes");
        assertEquals("PicoWeb 2.1", phone.title());
        // After a restart the store must still be empty, so the deletions were kept.
        phone.restart().select("Saved Pages");
        assertEquals("Info", phone.title());
    }
}
