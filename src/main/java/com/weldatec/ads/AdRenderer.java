package com.weldatec.ads;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import com.weldatec.picoweb.PicoWeb;

/**
 * Sends text messages as SMS through WMA. Each recipient gets a message of its own, and each
 * message sent counts in PicoWeb's SMS counters.
 */
public class AdRenderer implements CommandListener {
    private final Command okCommand = new Command("Ok", Command.OK, 2);
    private Display display;
    private Displayable nextScreen;

    public static AdRenderer createInstance() throws ClassNotFoundException {
        Class.forName("javax.wireless.messaging.MessageConnection");
        return new AdRenderer();
    }

    /**
     * Sends text to each phone number in recipients on a thread of its own; the progress screen is
     * already shown. Afterwards an alert tells the outcome and leads to returnScreen, or back to
     * smsForm when a message failed.
     */
    public void send(final Display display, final Vector recipients, final String text,
            final Displayable returnScreen, final Form smsForm) {
        new Thread() {
            public void run() {
                String to = null;
                try {
                    for (int i = 0; i < recipients.size(); i++) {
                        to = (String) recipients.elementAt(i);
                        MessageConnection connection = (MessageConnection) Connector.open("sms://" + phoneAddress(to));
                        try {
                            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                            message.setPayloadText(text);
                            connection.send(message);
                        } finally {
                            connection.close();
                        }
                        PicoWeb.totalSent++;
                        PicoWeb.monthlySent++;
                        PicoWeb.saveSettings();
                    }
                    showResult(display, "Info", "Message sent", returnScreen);
                } catch (Throwable e) {
                    showResult(display, "Error", "Unable to send message to " + to + ": " + reason(e), smsForm);
                }
            }
        }.start();
    }

    private static String reason(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    /** Keeps the digits of a phone number and a leading '+'. */
    public static String phoneAddress(String phone) {
        StringBuffer address = new StringBuffer();
        for (int i = 0; i < phone.length(); i++) {
            char c = phone.charAt(i);
            if ((c >= '0' && c <= '9') || (c == '+' && address.length() == 0)) {
                address.append(c);
            }
        }
        return address.toString();
    }

    /** Shows the outcome of a send; Ok leads to next. */
    public void showResult(Display display, String title, String message, Displayable next) {
        this.display = display;
        this.nextScreen = next;
        Form alert = new Form(title);
        alert.append(message);
        alert.addCommand(this.okCommand);
        alert.setCommandListener(this);
        display.setCurrent(alert);
    }

    public void commandAction(Command command, Displayable displayable) {
        this.display.setCurrent(this.nextScreen);
    }
}
