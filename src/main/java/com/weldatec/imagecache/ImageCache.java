package com.weldatec.imagecache;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

import com.weldatec.ads.AdRenderer;
import com.weldatec.files.FilePicker;
import com.weldatec.picoweb.PicoWeb;

/**
 * Sends messages through WMA 2.0: one MMS with the text, an image and attached files to phone
 * numbers and email addresses, or plain text as SMS. An MMS counts in PicoWeb's MMS counters.
 */
public class ImageCache {
    private static final String[] PRIORITIES = {"high", "normal", "low"};
    /** Sends the plain text and shows every outcome. */
    private final AdRenderer sms;

    private ImageCache(AdRenderer sms) {
        this.sms = sms;
    }

    public static ImageCache createInstance() throws ClassNotFoundException {
        Class.forName("javax.wireless.messaging.MultipartMessage");
        return new ImageCache(AdRenderer.createInstance());
    }

    /** Sends text alone to phone numbers, as SMS. */
    public void send(Display display, Vector recipients, String text, String encoding,
            Displayable returnScreen, Form smsForm) {
        this.sms.send(display, recipients, text, returnScreen, smsForm);
    }

    /**
     * Sends one MMS to all recipients (phone numbers and email addresses) on a thread of its own;
     * the progress screen is already shown. The parts are the text in the given character
     * encoding (UTF-8 when empty), the image (imageFormat such as "jpg" or "png") when there is
     * one, and the files in attachments, read through files. priority is 0 high, 1 normal, 2 low.
     * Afterwards an alert tells the outcome and leads to returnScreen, or back to smsForm on failure.
     */
    public void send(final Display display, final FilePicker files, final Vector recipients, boolean hasEmail,
            final String text, final int priority, final String encoding, final List attachments,
            final byte[] image, final String imageFormat, final Displayable returnScreen, final Form smsForm) {
        new Thread() {
            public void run() {
                try {
                    String charset = encoding == null || encoding.length() == 0 ? "UTF-8" : encoding;
                    MessageConnection connection = (MessageConnection) Connector.open("mms://" + address(recipients, 0));
                    try {
                        MultipartMessage message = (MultipartMessage) connection.newMessage(MessageConnection.MULTIPART_MESSAGE);
                        for (int i = 1; i < recipients.size(); i++) {
                            message.addAddress("to", "mms://" + address(recipients, i));
                        }
                        message.setHeader("X-Mms-Priority", PRIORITIES[priority]);
                        message.addMessagePart(new MessagePart(text.getBytes(charset), "text/plain", "text", "text.txt", charset));
                        if (image != null) {
                            String ext = imageFormat == null ? "jpg" : imageFormat;
                            message.addMessagePart(new MessagePart(image, mimeType("image." + ext), "image", "image." + ext, null));
                        }
                        for (int i = 0; attachments != null && i < attachments.size(); i++) {
                            String entry = attachments.getString(i);
                            String name = entry;
                            if (name.endsWith(")") && name.lastIndexOf(" (") > 0) {
                                name = name.substring(0, name.lastIndexOf(" ("));
                            }
                            message.addMessagePart(new MessagePart(files.readAttachment(entry), mimeType(name), "file" + i, name, null));
                        }
                        connection.send(message);
                    } finally {
                        connection.close();
                    }
                    PicoWeb.totalReceived++;
                    PicoWeb.monthlyReceived++;
                    PicoWeb.saveSettings();
                    sms.showResult(display, "Info", "Message sent", returnScreen);
                } catch (Throwable e) {
                    sms.showResult(display, "Error", "Unable to send message: "
                            + (e.getMessage() != null ? e.getMessage() : e.toString()), smsForm);
                }
            }
        }.start();
    }

    /** An email address as it is, a phone number with only its digits and a leading '+'. */
    private static String address(Vector recipients, int index) {
        String to = (String) recipients.elementAt(index);
        if (to.indexOf('@') >= 0) {
            return to;
        }
        return AdRenderer.phoneAddress(to);
    }

    /** The MIME type for a file name's extension. */
    private static String mimeType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        if (ext.equals("jpg") || ext.equals("jpeg")) {
            return "image/jpeg";
        }
        if (ext.equals("png") || ext.equals("gif") || ext.equals("bmp")) {
            return "image/" + ext;
        }
        if (ext.equals("txt")) {
            return "text/plain";
        }
        if (ext.equals("amr") || ext.equals("wav") || ext.equals("midi")) {
            return "audio/" + ext;
        }
        if (ext.equals("mid")) {
            return "audio/midi";
        }
        if (ext.equals("mp3")) {
            return "audio/mpeg";
        }
        if (ext.equals("3gp")) {
            return "video/3gpp";
        }
        if (ext.equals("mp4")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }
}
