package com.weldatec.picoweb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Ticker;

/**
 * Runs one proxy operation: posts the request to the PicoWeb proxy, reads the whole answer and
 * hands it to the MIDlet through dispatchAction, on this thread.
 *
 * The request goes to http://<PicoWeb-Proxy>:<80 or 8080>/ as an HTTP POST whose body is written
 * with a DataOutputStream:
 *   byte    operation (5 page, 10 form post, 13 to 28 as read in PicoWeb.dispatchAction)
 *   int     mode, the sub-mode of ops 16, 21 and 28 (0 otherwise)
 *   byte    n, then n UTF arguments in the order they were pushed (URL, post body, names, ...)
 *   UTF     the URL current when the request was set up ("" if none)
 *   boolean images on, byte image quality (0 low, 1 medium, 2 high), boolean zoom image
 *   boolean identify as Firefox, cookies on, save form data, group links
 *   int     link group size, font size (0 small, 1 medium, 2 large), max page size (0 no limit)
 *   int     screen width, screen height
 *   UTF     platform, profiles, configuration, locale, encoding, jar size, snapshot encodings
 *   int     n, then n UTF content types the phone plays over HTTP
 * The answer body is exactly what dispatchAction reads for the operation; its end ends lists
 * and pages.
 */
public class PageWorker extends Thread {
    private final Display display;
    private final PicoWeb midlet;
    private final byte operation;
    private boolean busy;
    private final boolean imagesOn;
    private final byte imageMode;
    private final String referer;
    private final boolean zoomImage;
    private final Vector arguments = new Vector();
    private int mode;
    private volatile boolean stopped;
    private HttpConnection connection;
    private byte[] answer;
    private DataInputStream data;

    public PageWorker(Display display, PicoWeb midlet, byte operation, boolean busy, boolean imagesOn,
            byte imageMode, boolean savePage, String referer, boolean zoomImage) {
        this.display = display;
        this.midlet = midlet;
        this.operation = operation;
        this.busy = busy;
        this.imagesOn = imagesOn;
        this.imageMode = imageMode;
        this.referer = referer;
        this.zoomImage = zoomImage;
    }

    /** Adds the next request argument. */
    public void setUrl(String argument) {
        arguments.addElement(argument == null ? "" : argument);
    }

    /** While busy, the screen shown at the start carries a "Loading..." ticker until the answer is in. */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Stopping drops the connection and ends the reads, so join returns soon. */
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
        if (stopped && connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
            }
        }
    }

    public void run() {
        Displayable screen = display.getCurrent();
        Ticker ticker = null;
        Ticker previous = null;
        if (busy && screen != null) {
            previous = screen.getTicker();
            ticker = new Ticker("Loading...");
            screen.setTicker(ticker);
        }
        boolean failed = false;
        try {
            answer = fetch(request(screen));
            data = new DataInputStream(new ByteArrayInputStream(answer));
        } catch (Exception e) {
            failed = true;
        }
        if (ticker != null && screen.getTicker() == ticker) {
            screen.setTicker(previous);
        }
        if (stopped) {
            return;
        }
        if (failed) {
            midlet.showAlert((byte) -91, (byte) 3, "Unable to connect to the PicoWeb proxy");
            return;
        }
        midlet.dispatchAction(operation);
    }

    private byte[] request(Displayable screen) throws IOException {
        Settings settings = PicoWeb.settings;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeByte(operation);
        out.writeInt(mode);
        out.writeByte(arguments.size());
        for (int i = 0; i < arguments.size(); i++) {
            out.writeUTF((String) arguments.elementAt(i));
        }
        writeString(out, referer);
        out.writeBoolean(imagesOn);
        out.writeByte(imageMode);
        out.writeBoolean(zoomImage);
        out.writeBoolean(settings.identifyAsFirefox);
        out.writeBoolean(settings.cookiesEnabled);
        out.writeBoolean(settings.saveFormData);
        out.writeBoolean(settings.groupLinks);
        out.writeInt(settings.linkGroupSize);
        out.writeInt(settings.fontSize);
        out.writeInt(settings.maxMessageSize);
        out.writeInt(screen == null ? 0 : screen.getWidth());
        out.writeInt(screen == null ? 0 : screen.getHeight());
        writeString(out, PicoWeb.platform);
        writeString(out, PicoWeb.profiles);
        writeString(out, PicoWeb.configuration);
        writeString(out, PicoWeb.locale);
        writeString(out, PicoWeb.encoding);
        writeString(out, PicoWeb.jarSize);
        writeString(out, PicoWeb.snapshotEncodings);
        String[] types = settings.contentTypes;
        out.writeInt(types == null ? 0 : types.length);
        for (int i = 0; types != null && i < types.length; i++) {
            writeString(out, types[i]);
        }
        out.flush();
        return buffer.toByteArray();
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        out.writeUTF(s == null ? "" : s);
    }

    /** Posts the request and returns the whole answer; counts the bytes both ways. */
    private byte[] fetch(byte[] body) throws IOException {
        String host = midlet.getAppProperty("PicoWeb-Proxy");
        if (host == null) {
            throw new IOException("no proxy");
        }
        String url = "http://" + host + ":" + (PicoWeb.settings.portIndex == 1 ? "8080" : "80") + "/";
        InputStream in = null;
        try {
            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            if (stopped) {
                throw new InterruptedIOException();
            }
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("Content-Length", "" + body.length);
            OutputStream out = connection.openOutputStream();
            out.write(body);
            out.close();
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            in = connection.openInputStream();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = in.read(chunk)) != -1) {
                received.write(chunk, 0, n);
            }
            PicoWeb.settings.totalData += body.length + received.size();
            PicoWeb.settings.monthData += body.length + received.size();
            return received.toByteArray();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** The answer's data; once stopped every read fails, which ends the page or list being read. */
    private DataInputStream data() throws IOException {
        if (stopped || data == null) {
            throw new InterruptedIOException();
        }
        return data;
    }

    public String readString() throws IOException {
        return data().readUTF();
    }

    public int readInt() throws IOException {
        return data().readInt();
    }

    public byte[] readBytes(int length) throws IOException {
        byte[] bytes = new byte[length];
        data().readFully(bytes);
        return bytes;
    }

    public boolean readBoolean() throws IOException {
        return data().readBoolean();
    }

    public byte readByte() throws IOException {
        return data().readByte();
    }

    /**
     * A page as Save page stores it: byte 0 the kind (the operation), bytes 1 to 64 the title slot
     * (filled in when saved), the page URL (UTF), the zoom flag (boolean), then the answer as
     * received, which showPage reads again from the start of its tokens.
     */
    public byte[] snapshot() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeByte(operation);
            for (int i = 0; i < 64; i++) {
                out.writeByte(' ');
            }
            out.writeUTF(arguments.size() > 0 ? (String) arguments.elementAt(0) : "");
            out.writeBoolean(zoomImage);
            if (answer != null) {
                out.write(answer);
            }
            out.flush();
        } catch (IOException e) {
        }
        return buffer.toByteArray();
    }
}
