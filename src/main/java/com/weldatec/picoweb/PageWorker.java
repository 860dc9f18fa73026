package com.weldatec.picoweb;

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
 * Runs one proxy operation: posts the request to the PicoWeb proxy and, once the answer starts to
 * come in, hands it to the MIDlet through dispatchAction, on this thread. Another thread receives
 * the answer meanwhile and the reads wait for the bytes still to come, so a page shows while it
 * loads, and Stop ends the reads at once.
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
    /** The answer as far as it has come in: received bytes, of which position are read. */
    private byte[] answer = new byte[1024];
    private int received;
    private int position;
    /** Set when the whole answer is in or the connection failed; guarded by lock. */
    private boolean complete;
    private boolean failed;
    private final Object lock = new Object();
    private final DataInputStream data = new DataInputStream(new InputStream() {
        public int read() throws IOException {
            return next();
        }
    });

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
    public void addArgument(String argument) {
        arguments.addElement(argument == null ? "" : argument);
    }

    /** While busy, the screen shown at the start carries a "Loading..." ticker until the answer comes in. */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Stopping ends the reads at once, so join returns soon; the connection closes on its own thread. */
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
        synchronized (lock) {
            lock.notifyAll();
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
        try {
            final byte[] body = request(screen);
            new Thread() {
                public void run() {
                    receive(body);
                }
            }.start();
            synchronized (lock) {
                while (received == 0 && !complete && !stopped) {
                    lock.wait();
                }
            }
        } catch (Exception e) {
            failed = true;
        }
        if (ticker != null && screen.getTicker() == ticker) {
            screen.setTicker(previous);
        }
        if (stopped) {
            return;
        }
        if (failed && received == 0) {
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

    /** Posts the request and takes in the answer until its end or Stop; counts the bytes both ways. */
    private void receive(byte[] body) {
        String host = midlet.getAppProperty("PicoWeb-Proxy");
        String url = "http://" + host + ":" + (PicoWeb.settings.portIndex == 1 ? "8080" : "80") + "/";
        InputStream in = null;
        try {
            if (host == null) {
                throw new IOException("no proxy");
            }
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
            byte[] chunk = new byte[1024];
            int n;
            while (!stopped && (n = in.read(chunk)) != -1) {
                synchronized (lock) {
                    if (received + n > answer.length) {
                        byte[] larger = new byte[2 * (received + n)];
                        System.arraycopy(answer, 0, larger, 0, received);
                        answer = larger;
                    }
                    System.arraycopy(chunk, 0, answer, received, n);
                    received += n;
                    lock.notifyAll();
                }
            }
        } catch (Exception e) {
            failed = true;
        } finally {
            if (in != null) {
                PicoWeb.settings.totalData += body.length + received;
                PicoWeb.settings.monthData += body.length + received;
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
            synchronized (lock) {
                complete = true;
                lock.notifyAll();
            }
        }
    }

    /** The next byte of the answer, -1 at its end; waits while more is to come. */
    private int next() throws IOException {
        synchronized (lock) {
            while (position == received && !complete && !stopped) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            if (stopped) {
                throw new InterruptedIOException();
            }
            return position < received ? answer[position++] & 0xff : -1;
        }
    }

    /** The answer's data; once stopped every read fails, which ends the page or list being read. */
    private DataInputStream data() throws IOException {
        if (stopped) {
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
            synchronized (lock) {
                out.write(answer, 0, received);
            }
            out.flush();
        } catch (IOException e) {
        }
        return buffer.toByteArray();
    }
}
