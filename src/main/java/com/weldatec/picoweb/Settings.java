package com.weldatec.picoweb;

/**
 * The browser's settings. Those that a settings form edits, and the statistics, are kept in record
 * 1 of "PicoWebs" by PicoWeb.saveSettings and read back in the constructor; the rest last a run.
 */
public class Settings {
    /** The lock password, "" for none. */
    public String password = "";
    /** "Enable touchscreen interface": the select key does not open list entries. */
    public boolean touchscreen = false;
    public boolean confirmDeletes = true;
    public boolean identifyAsFirefox = false;
    public boolean cookiesEnabled = true;
    public boolean topBottomControls = false;
    public boolean saveFormData = false;
    /** 0 for port 80, 1 for port 8080. */
    public byte portIndex = 0;
    /** The largest page the proxy sends, 0 for no limit. */
    public int maxMessageSize = 0;
    public boolean imagesOn = true;
    /** Image quality: 0 low, 1 medium, 2 high. */
    public byte imageMode = 1;
    /** "Enable 'Save page' command". */
    public boolean savePageEnabled = true;
    /** How many pages of the history keep their bytes for Save page. */
    public int savedPagesLimit = 5;
    public int maxTextLength = 140;
    public String smsEncoding = "";
    public boolean captureAsImage = true;
    /** 0 small, 1 medium, 2 large. */
    public int fontSize = 1;
    /** Group consecutive links into a "(N) links" button, when at least linkGroupSize follow. */
    public boolean groupLinks = false;
    public int linkGroupSize = 4;
    /** Bytes sent and received since the statistics were reset, and the reset time. */
    public long totalData = 0L;
    public long resetTime = 0L;
    /** Bytes sent and received in currentMonth (0 to 11). */
    public long monthData = 0L;
    public int currentMonth = -1;
    /** Bit 1: the List font check has run. */
    public int flags = 0;
    /** Bit 1: this phone's List can't take a font per element. */
    public int deviceFlags = 0;
    /** The last URL the proxy reported. */
    public String lastUrl = "";
    /** Find: "Exact match". */
    public boolean caseSensitive = false;
    /** The content types the phone plays over HTTP, lower case. */
    public String[] contentTypes;
    public boolean gifSupported = false;
    public boolean jpegSupported = false;
}
