/*
 * Exercises My Files, adding files and a camera picture to the Send SMS form, sending the form as
 * an MMS, and media links. Before each test the outbox directory goes into a system property, the
 * camera property is cleared, a phone starts, two text files are written under the card root's
 * photos folder and the outbox is emptied. attach walks the folders to a file, and send picks a
 * new contact and reads back the MMS written as 001-mms.txt. Sent content is checked through the
 * part lines in that text, and a picture also through the image file saved next to it.
 */
package com.weldatec.picoweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** My Files, the Send SMS form's attachments and camera, the MMS they go in, and media links. */
public class FilesTest {
    /**
     * The path is made absolute before it goes into the picoweb.outbox property, so the test reads
     * from the same directory the property names.
     */
    static final File OUTBOX = new File("target/files-outbox").getAbsoluteFile();
    private Phone phone;

    @Before
    public void start() throws Exception {
        System.setProperty("picoweb.outbox", OUTBOX.getPath());
        // Cleared so that a picture path set by png() or by the failing-camera test does not carry
        // over into the next test.
        System.clearProperty("picoweb.camera");
        phone = Phone.start();
        // the phone's file system: the folders in ~/.microemulator/filesystem are its roots
        File photos = new File(Phone.HOME, ".microemulator/filesystem/card/photos");
        photos.mkdirs();
        Files.write(new File(photos, "a.txt").toPath(), "hello".getBytes());
        // b.txt holds six bytes, which is the size My Files shows and the only file content that
        // reaches the MMS in the attachments test.
        Files.write(new File(photos, "b.txt").toPath(), "world!".getBytes());
        // Files from earlier runs are deleted so the 001 files checked here come from this test;
        // listFiles returns null when the folder does not exist yet.
        File[] old = OUTBOX.listFiles();
        if (old != null) for (File f : old) f.delete();
    }

    @After
    public void stop() {
        phone.stop();
    }

    /** From the Send SMS form: Attach file, and the file chosen under card/photos. */
    private void attach(String file) {
        // Each folder opens on a screen titled with its path, and the test waits for it before the
        // next select.
        phone.press("Attach file").waitFor("My Files");
        phone.select("card/").waitFor("/card/");
        phone.select("photos/").waitFor("/card/photos/");
        phone.select(file);
    }

    /** Sends the form to a new contact Ann; returns the MMS written to the outbox. */
    private String send() throws Exception {
        // The newly saved contact is taken as the list's first entry and marked as the recipient.
        phone.press("Send to").press("New Contact").type(0, "Ann").type(1, "+1 555 0100").press("Save");
        phone.mark(phone.entries().get(0));
        // Sending ends on an Info alert whose only text confirms the send.
        phone.press("Ok").press("Send").waitFor("Info");
        assertEquals(Arrays.asList("Message sent"), phone.texts());
        // The file numbered 001 belongs to this send, since setup emptied the outbox.
        return new String(Files.readAllBytes(new File(OUTBOX, "001-mms.txt").toPath()), "UTF-8");
    }

    /** Points the camera stand-in at a small picture; returns its bytes. */
    private static byte[] png() throws Exception {
        // An 8 x 6 image written as a PNG file under target; its path goes into picoweb.camera,
        // and the returned bytes are what the MMS must carry.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 6, java.awt.image.BufferedImage.TYPE_INT_RGB);
        File file = new File("target/camera.png").getAbsoluteFile();
        javax.imageio.ImageIO.write(image, "png", file);
        System.setProperty("picoweb.camera", file.getPath());
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void myFilesBrowsesFoldersAndFiles() {
        phone.select("My Files").waitFor("My Files");
        // The card folder is the only root listed, shown with a trailing slash.
        assertEquals(Arrays.asList("card/"), phone.entries());
        phone.select("card/").waitFor("/card/");
        phone.select("photos/").waitFor("/card/photos/");
        // The file names are compared as sets, so their listing order is not checked.
        assertEquals(new TreeSet<>(Arrays.asList("a.txt", "b.txt")), new TreeSet<>(phone.entries()));
        phone.select("b.txt").waitFor("b.txt");
        // A file's screen shows its size, and world! is 6 bytes.
        assertEquals(Arrays.asList("6 bytes"), phone.texts());
        // Each Back goes up one level until the main menu is reached.
        phone.press("Back").waitFor("/card/photos/");
        phone.press("Back").waitFor("/card/");
        phone.press("Back").waitFor("My Files");
        phone.press("Back").waitFor("PicoWeb 2.1");
    }

    @Test
    public void attachmentsAndPhotoGoInTheMms() throws Exception {
        phone.select("Tell A Friend");
        attach("a.txt");
        phone.waitFor("Send SMS");
        // Item 2 lists the attachments, one per line.
        assertEquals("a.txt\n", phone.texts().get(2));
        attach("b.txt");
        phone.waitFor("Send SMS");
        assertEquals("a.txt\nb.txt\n", phone.texts().get(2));
        phone.press("Remove attachment");
        // Remove attachment opens a list titled Attached files to choose from.
        assertEquals("Attached files", phone.title());
        phone.mark("a.txt");
        phone.press("Remove");
        assertEquals("b.txt\n", phone.texts().get(2));

        phone.press("Snap photo").waitFor("Camera");
        phone.press("Capture").waitFor("Send SMS");
        // After Capture, item 3 holds the picture as an ImageItem with the alt text [image], and
        // Remove image is offered.
        assertEquals("Image: ", phone.item(3).getLabel());
        assertEquals("[image]", ((javax.microedition.lcdui.ImageItem) phone.item(3)).getAltText());
        assertTrue(phone.commands().contains("Remove image"));
        phone.press("Snap photo");
        // A second Snap photo asks before replacing the image; png() points the camera at its file
        // before Yes, so the second capture is the picture the outbox copy must match.
        assertEquals(Arrays.asList("This will replace the current image, proceed?"), phone.texts());
        byte[] photo = png();
        phone.press("Yes").waitFor("Camera");
        phone.press("Capture").waitFor("Send SMS");

        String mms = send();
        // The message starts with the recipient's number with its spaces removed; the invite text
        // follows on a later line.
        assertTrue(mms, mms.startsWith("MMS to: +15550100\n"));
        assertTrue(mms, mms.contains("\nCheck out PicoWeb"));
        // The picture is part 2 and is saved under the message number and part number; b.txt is
        // part 3 with its content inline, and the removed a.txt's hello does not appear.
        assertTrue(mms, mms.contains("Part 2: image/png, " + photo.length + " bytes, saved as 001-2-image.png"));
        assertTrue(mms, mms.contains("Part 3: text/plain, 6 bytes\nworld!\n"));
        assertFalse(mms, mms.contains("hello"));
        // The saved image file matches the camera's PNG byte for byte.
        assertArrayEquals(photo, Files.readAllBytes(new File(OUTBOX, "001-2-image.png").toPath()));
    }

    @Test
    public void removeImageAsksFirstAndNoKeepsIt() {
        phone.select("Tell A Friend").press("Snap photo").waitFor("Camera");
        phone.press("Capture").waitFor("Send SMS");
        // No on the replace question keeps the form and its picture.
        phone.press("Snap photo").press("No");
        assertEquals("Send SMS", phone.title());
        phone.press("Remove image");
        assertEquals(Arrays.asList("Are you sure you want to remove this image?"), phone.texts());
        phone.press("No");
        assertEquals("Image: ", phone.item(3).getLabel());
        assertTrue(phone.item(3) instanceof javax.microedition.lcdui.ImageItem);
        phone.press("Remove image").press("Yes");
        // After removal, texts 3 and 4 both read None, and the Remove image command is gone.
        assertEquals(Arrays.asList("None\n", "None\n"), phone.texts().subList(3, 5));
        assertFalse(phone.commands().contains("Remove image"));
    }

    @Test
    public void attachedFilesListAddsAndRemoves() {
        phone.select("Tell A Friend");
        attach("a.txt");
        phone.waitFor("Send SMS");
        phone.press("Remove attachment");
        attach("a.txt"); // from the Attached files list
        phone.waitFor("Send SMS");
        // Attaching the same name again adds a (2) suffix, so the two entries stay distinct.
        assertEquals("a.txt\na.txt (2)\n", phone.texts().get(2));
        // Marking a.txt removes the first entry and keeps the suffixed copy.
        phone.press("Remove attachment").mark("a.txt");
        phone.press("Remove");
        assertEquals("a.txt (2)\n", phone.texts().get(2));
        // With a single attachment left, Remove takes it without marking anything; the list then
        // reads None and the command is gone.
        phone.press("Remove attachment").press("Remove");
        assertEquals("None\n", phone.texts().get(2));
        assertFalse(phone.commands().contains("Remove attachment"));
    }

    @Test
    public void mediaLinkOpensTheMediaScreen() throws Exception {
        // A one-track sequence at 24 ticks per quarter with a single note-on for note 60 at
        // velocity 64, written as a type 0 MIDI file so the link serves real audio/midi bytes.
        Sequence song = new Sequence(Sequence.PPQ, 24);
        song.createTrack().add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 64), 0));
        ByteArrayOutputStream mid = new ByteArrayOutputStream();
        MidiSystem.write(song, 0, mid);
        String tune = Web.serve("/tune.mid", "audio/midi", mid.toByteArray());
        String page = Web.page("/music.html", "<title>Music</title><a href=\"/tune.mid\">Tune</a>");
        phone.select("Enter URL").type(0, page).press("Ok").waitFor("Music");
        phone.pressItem(phone.texts().indexOf("Tune"), "Select link");
        // The media screen is recognised by its Save command, and its title is the media URL.
        Phone.waitFor("the media screen", () -> phone.commands().contains("Save") ? phone.current() : null);
        assertEquals(tune, phone.title());
        assertEquals(Arrays.asList("Save", "Back"), phone.commands());
        // Two Backs lead back to the Music page.
        phone.press("Back").press("Back").waitFor("Music");
    }

    @Test
    public void mediaThePhoneCannotPlaySaysSo() {
        // The clip is opened directly through Enter URL rather than from a page, and its
        // video/3gpp content gets the unable-to-play text with only Back.
        String clip = Web.serve("/clip.3gp", "video/3gpp", new byte[16]);
        phone.select("Enter URL").type(0, clip).press("Ok");
        Phone.waitFor("the media screen", () -> phone.texts().contains("Unable to play this media") ? phone.current() : null);
        assertEquals(clip, phone.title());
        assertEquals(Arrays.asList("Back"), phone.commands());
    }

    @Test
    public void snapshotEncodingNamesTheImage() throws Exception {
        // The encodings property is set only around the restart, and the finally block clears it
        // for later tests even if the restart throws.
        System.setProperty("video.snapshot.encodings", "encoding=jpeg encoding=png");
        try {
            phone.restart();
        } finally {
            System.clearProperty("video.snapshot.encodings");
        }
        phone.select("Tell A Friend").press("Snap photo").waitFor("Camera");
        phone.press("Capture").waitFor("Send SMS");
        String mms = send();
        // With jpeg listed first, the image part is typed image/jpeg and saved with a .jpeg
        // extension.
        assertTrue(mms, mms.contains("Part 2: image/jpeg, "));
        assertTrue(mms, mms.contains(", saved as 001-2-image.jpeg\n"));
    }

    @Test
    public void cameraThatFailsLeadsBackToTheForm() {
        // A path with no file behind it makes the camera fail to start.
        System.setProperty("picoweb.camera", "target/no-such-picture.png");
        phone.select("Tell A Friend").press("Snap photo");
        assertEquals("Error", phone.title());
        assertEquals(Arrays.asList("Unable to start the camera"), phone.texts());
        phone.press("Ok");
        assertEquals("Send SMS", phone.title());
        // Ok on the error returns to the form with no image, and Remove image is not offered.
        assertEquals("None\n", phone.texts().get(3));
        assertFalse(phone.commands().contains("Remove image"));
    }
}
