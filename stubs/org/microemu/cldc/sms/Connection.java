/*
 * Stands in for a phone's SMS and MMS sending (WMA, JSR 120/205), which MicroEmulator lacks. MicroEmulator's
 * Connector.open("sms://...") creates this class by name; org.microemu.cldc.mms.Connection is the same for "mms://".
 * Nothing goes to a network: each sent message is written to the outbox folder, the system property
 * picoweb.outbox (default ~/.picoweb/outbox), as a text file, NNN-sms.txt or NNN-mms.txt, with the message's
 * non-text parts beside it as NNN-<part number>-<part name>.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    private String scheme;
    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        int colon = name.indexOf("://");
        this.scheme = name.substring(0, colon);
        this.address = name.length() > colon + 3 ? name : null;
        return this;
    }

    /**
     * Binary messages, which WMA offers on sms connections, are refused here with
     * IllegalArgumentException like any other unknown type.
     */
    public Message newMessage(String type) {
        if (TEXT_MESSAGE.equals(type)) {
            return new Text(this.address);
        }
        if (MULTIPART_MESSAGE.equals(type) && "mms".equals(this.scheme)) {
            return new Multipart(this.address);
        }
        throw new IllegalArgumentException("message type " + type + " on " + this.scheme);
    }

    /**
     * A null message gives IllegalArgumentException in this stub, where WMA's send throws
     * NullPointerException.
     */
    public void send(Message msg) throws IOException {
        if (msg == null || msg.getAddress() == null) {
            throw new IllegalArgumentException("no address");
        }
        File folder = new File(System.getProperty("picoweb.outbox",
                System.getProperty("user.home") + File.separator + ".picoweb" + File.separator + "outbox"));
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        String base;
        synchronized (Connection.class) {
            int n = 1;
            while (new File(folder, pad(n) + "-sms.txt").exists() || new File(folder, pad(n) + "-mms.txt").exists()) {
                n++;
            }
            base = pad(n);
            new File(folder, base + (msg instanceof TextMessage ? "-sms.txt" : "-mms.txt")).createNewFile();
        }
        StringBuffer text = new StringBuffer();
        if (msg instanceof TextMessage) {
            text.append("SMS to: ").append(strip(msg.getAddress())).append('\n');
            text.append("Date: ").append(new Date()).append("\n\n");
            text.append(((TextMessage) msg).getPayloadText()).append('\n');
            write(new File(folder, base + "-sms.txt"), text.toString());
            return;
        }
        Multipart mms = (Multipart) msg;
        text.append("MMS to: ");
        String[] to = mms.getAddresses("to");
        for (int i = 0; i < to.length; i++) {
            text.append(i == 0 ? "" : ", ").append(strip(to[i]));
        }
        text.append('\n');
        for (Enumeration e = mms.headers.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            text.append(key).append(": ").append(mms.headers.get(key)).append('\n');
        }
        text.append("Date: ").append(new Date()).append('\n');
        MessagePart[] parts = mms.getMessageParts();
        for (int i = 0; i < parts.length; i++) {
            MessagePart part = parts[i];
            String name = part.getContentLocation() != null ? part.getContentLocation() : part.getContentID();
            text.append("\nPart ").append(i + 1).append(": ").append(part.getMIMEType()).append(", ")
                    .append(part.getContent().length).append(" bytes");
            if (part.getMIMEType().startsWith("text/")) {
                String enc = part.getContentEncoding() != null ? part.getContentEncoding() : "UTF-8";
                text.append("\n").append(new String(part.getContent(), enc)).append('\n');
            } else {
                String file = base + "-" + (i + 1) + "-" + new File(name).getName();
                OutputStream out = new FileOutputStream(new File(folder, file));
                try {
                    out.write(part.getContent());
                } finally {
                    out.close();
                }
                text.append(", saved as ").append(file).append('\n');
            }
        }
        write(new File(folder, base + "-mms.txt"), text.toString());
    }

    /**
     * The body is empty, so send still works after close, unlike WMA, where sending on a closed
     * connection throws IOException.
     */
    public void close() {
    }

    private static String pad(int n) {
        String s = "00" + n;
        return s.substring(s.length() - 3);
    }

    private static String strip(String address) {
        int i = address.indexOf("://");
        return i < 0 ? address : address.substring(i + 3);
    }

    private static void write(File file, String text) throws IOException {
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            out.write(text);
        } finally {
            out.close();
        }
    }

    static class Text implements TextMessage {
        private String address;
        private String text;

        Text(String address) {
            this.address = address;
        }

        public String getAddress() {
            return this.address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return this.text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }

    static class Multipart implements MultipartMessage {
        private final Vector to = new Vector();
        private final Vector parts = new Vector();
        final Hashtable headers = new Hashtable();

        Multipart(String address) {
            setAddress(address);
        }

        public String getAddress() {
            return this.to.isEmpty() ? null : (String) this.to.elementAt(0);
        }

        public void setAddress(String address) {
            if (address != null) {
                if (this.to.isEmpty()) {
                    this.to.addElement(address);
                } else {
                    this.to.setElementAt(address, 0);
                }
            }
        }

        /**
         * Only "to" is accepted, while WMA multipart messages also take "cc" and "bcc" addresses.
         */
        public boolean addAddress(String type, String address) {
            if (!"to".equals(type)) {
                throw new IllegalArgumentException("address type " + type);
            }
            this.to.addElement(address);
            return true;
        }

        /**
         * The type argument is ignored, so every stored address comes back whatever type is asked
         * for.
         */
        public String[] getAddresses(String type) {
            String[] all = new String[this.to.size()];
            this.to.copyInto(all);
            return all;
        }

        /**
         * Any header name is stored with no check against the headers WMA allows.
         */
        public void setHeader(String headerField, String headerValue) {
            this.headers.put(headerField, headerValue);
        }

        public void addMessagePart(MessagePart part) {
            this.parts.addElement(part);
        }

        public MessagePart[] getMessageParts() {
            MessagePart[] all = new MessagePart[this.parts.size()];
            this.parts.copyInto(all);
            return all;
        }
    }
}
