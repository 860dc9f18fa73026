/* Stands in for a phone's MMS sending (WMA 2.0, JSR 205), which MicroEmulator lacks: Connector.open("mms://...")
 * creates this class by name. It writes sent messages as org.microemu.cldc.sms.Connection does. */
package org.microemu.cldc.mms;

public class Connection extends org.microemu.cldc.sms.Connection {
}
