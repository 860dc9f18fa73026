package com.weldatec.picoweb;

import javax.microedition.rms.RecordStore;

/**
 * A page in "PicoWebp". Its record holds the page kind in byte 0, the title in bytes 1 to 64 and
 * then the page as the proxy sent it. Only the title stays in memory until load is called.
 */
public class SavedPage {
    public int recordId;
    public String title;
    public byte[] data;

    public SavedPage(int recordId, byte[] record) {
        this.recordId = recordId;
        this.title = new String(record, 1, 64).trim();
    }

    /** Reads the record into data, which stays null when it can't be read. */
    public void load() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("PicoWebp", false);
            this.data = store.getRecord(this.recordId);
        } catch (Exception e) {
            this.data = null;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }
}
