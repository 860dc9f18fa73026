/*
 * Opens a page holding one image through Enter URL and checks the commands that image offers: Zoom
 * on a new form, Fullsize in a viewer scrolled by keys, OCR after choosing a language, and Save
 * page with Saved Pages reopened once the proxy line has been removed from a copy of the jad. The
 * helpers start the phone from a given jad, wait for a page by its title and then for its Enter
 * URL command, and read an item's commands by reflection. darkIn paints the current screen
 * offscreen and looks for dark pixels, so key presses in the viewer are judged by what is drawn.
 */
package com.weldatec.picoweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** An image on a page: Zoom, Fullsize, OCR; Save page and Saved Pages' Open. OCR needs tesseract (eng only). */
public class ImagesTest {
    private Phone phone;
    /**
     * URL of the served image, set by openPics; the fullsize viewer shows it as its title, and the
     * last saved-pages test types it in to show there is no proxy.
     */
    private String pic;

    @After
    public void stop() {
        if (phone != null) phone.stop();
    }

    /** A 300 x 80 picture of the word. */
    static byte[] png(String word) throws Exception {
        BufferedImage image = new BufferedImage(300, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 300, 80);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
        // Bold 40-point black text from x 10 on a white 300-pixel field, wider than the 176-pixel
        // screen that the fullsize scroll checks depend on.
        g.drawString(word, 10, 55);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Starts the phone from jad and opens the page "Pics": the text "Look", then the image, item 1. */
    void openPics(String jad) throws Exception {
        pic = Web.serve("/img/pic.png", "image/png", png("HELLO"));
        String url = Web.page("/img/pics.html", "<title>Pics</title><p>Look</p><img src=\"/img/pic.png\">");
        phone = Phone.start(jad);
        open(url, "Pics");
    }

    /** Opens url with Enter URL and waits until the page titled title has loaded. */
    void open(String url, String title) {
        // On the main menu, which is a List, Enter URL is an entry; on a page it is a command.
        if (phone.current() instanceof List) phone.select("Enter URL");
        else phone.press("Enter URL");
        loaded(phone.type(0, url).press("Ok"), title);
    }

    static void loaded(Phone phone, String title) {
        phone.waitFor(title);
        // After the title, the wait also needs the Enter URL command, which the checks here take
        // as the sign that the page has loaded; null keeps waitFor polling.
        Phone.waitFor("the page loaded", () -> phone.commands().contains("Enter URL") ? true : null);
    }

    /** Labels of the commands of item i of the current page, sorted. */
    java.util.List<String> itemCommands(int i) throws Exception {
        // An Item has no getter for its commands, so the private commands Vector declared in Item
        // is read by reflection.
        Field f = Item.class.getDeclaredField("commands");
        f.setAccessible(true);
        java.util.List<String> out = new ArrayList<>();
        for (Object c : (Vector<?>) f.get(phone.item(i))) out.add(((Command) c).getLabel());
        // Sorted so the assertions do not depend on the order in which the commands were added.
        Collections.sort(out);
        return out;
    }

    /** Whether the screen, painted as the phone shows it, has a dark pixel in columns x0 to x1. */
    boolean darkIn(int x0, int x1) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(phone.midlet()).getDisplayAccess();
        Displayable d = phone.current();
        // An offscreen image the size of the current screen; painting the display into it on the
        // event thread gives the pixels the user would see.
        Image screen = Image.createImage(d.getWidth(), d.getHeight());
        phone.onEventThread(() -> {
            display.paint(screen.getGraphics());
            return null;
        });
        // One int per pixel over the column band, with the band's width as scanlength; for columns
        // 100 to 175 that is 76 values per row.
        int[] rgb = new int[(x1 - x0 + 1) * d.getHeight()];
        screen.getRGB(rgb, 0, x1 - x0 + 1, x0, 0, x1 - x0 + 1, d.getHeight());
        // Only the low byte, the blue channel, is tested: under 0x40 counts as dark, so white
        // never does and black text always does.
        for (int p : rgb) if ((p & 0xff) < 0x40) return true;
        return false;
    }

    /** Presses the key of a game action (Canvas.LEFT...) on the current Canvas. */
    void key(int action) {
        // The game action is mapped to the device key code, which is then sent through the
        // emulator's display on the event thread as a key press.
        int code = ((Canvas) phone.current()).getKeyCode(action);
        phone.onEventThread(() -> {
            MIDletBridge.getMIDletAccess(phone.midlet()).getDisplayAccess().keyPressed(code);
            return null;
        });
    }

    @Test
    public void zoomShowsTheImageLargerWithoutImageCommands() throws Exception {
        openPics("target/picoweb.jad");
        // The image item offers these five commands, sorted by label.
        assertEquals(Arrays.asList("Fullsize image", "OCR image", "SMS image", "Save image", "Zoom image"),
                itemCommands(1));
        int width = ((ImageItem) phone.item(1)).getImage().getWidth();
        phone.pressItem(1, "Zoom image");
        loaded(phone, "Zoom Image");
        // The zoom form holds only the image, wider than on the page, and keeps only the SMS and
        // Save commands.
        assertEquals(1, ((Form) phone.current()).size());
        assertTrue(((ImageItem) phone.item(0)).getImage().getWidth() > width);
        assertEquals(Arrays.asList("SMS image", "Save image"), itemCommands(0));
        phone.press("Back");
        assertEquals("Pics", phone.title());
    }

    @Test
    public void fullsizeShowsTheImageViewerOrAnAlert() throws Exception {
        openPics("target/picoweb.jad");
        phone.pressItem(1, "Fullsize image");
        phone.waitFor(pic);
        assertEquals(Arrays.asList("Save", "SMS image", "Back"), phone.commands());
        // HELLO, 300 pixels wide, on a 176-pixel screen: full size, then scrolled to its right edge
        assertTrue(darkIn(0, 30) && darkIn(100, 175));
        key(Canvas.RIGHT);
        key(Canvas.RIGHT);
        // After two RIGHT presses, ink shows only in the leftmost columns, the end of the word,
        // with white from column 60 on.
        assertTrue(darkIn(0, 30) && !darkIn(60, 175));
        key(Canvas.LEFT);
        key(Canvas.LEFT);
        // Two LEFT presses bring ink back to the right part of the screen.
        assertTrue(darkIn(100, 175));
        phone.press("Back");
        assertEquals("Pics", phone.title());

        // Serving text under the image's path makes the next Fullsize fail, so an error alert
        // appears instead of the viewer.
        Web.serve("/img/pic.png", "text/plain", "gone".getBytes());
        phone.pressItem(1, "Fullsize image");
        phone.waitFor("Error");
        assertEquals(Arrays.asList("Failed to display image in fullsize mode"), phone.texts());
    }

    @Test
    public void ocrReadsTheImageInTheChosenLanguage() throws Exception {
        openPics("target/picoweb.jad");
        phone.pressItem(1, "OCR image");
        assertEquals("Document language", phone.title());
        // The language list has 29 entries, and Back leaves it without reading the image.
        assertEquals(29, phone.entries().size());
        phone.press("Back");
        assertEquals("Pics", phone.title());

        phone.pressItem(1, "OCR image").mark("English");
        loaded(phone.press("Ok"), "OCR Results");
        // With English the result is the word drawn in the picture.
        assertEquals(Arrays.asList("HELLO"), phone.texts());

        // the language goes to the proxy: .ci/run installs tesseract's English only
        phone.press("Back").pressItem(1, "OCR image").mark("German");
        loaded(phone.press("Ok"), "OCR Results");
        // German gets a not-available message rather than an error.
        assertEquals(Arrays.asList("OCR is not available for German"), phone.texts());
    }

    @Test
    public void savedPagesOpenWithoutTheProxy() throws Exception {
        // The test works on a copy of the jad, so removing its proxy line below leaves alone the
        // jad the other tests start from.
        Path jad = Paths.get("target/images-test.jad");
        Files.copy(Paths.get("target/picoweb.jad"), jad, StandardCopyOption.REPLACE_EXISTING);
        openPics(jad.toString());
        phone.press("Save page");
        assertEquals(Arrays.asList("Web page has been successfully saved in 'PicoWeb -> Saved Pages'"), phone.texts());
        // Once a page is saved, its Save page command goes away.
        assertFalse(phone.press("Ok").commands().contains("Save page"));
        phone.pressItem(1, "Zoom image");
        loaded(phone, "Zoom Image");
        // Ok closes the confirmation, and the two Backs go from the zoom form to the page and then
        // to the main menu.
        phone.press("Save page").press("Ok").press("Back").press("Back").select("Saved Pages");
        HashSet<String> saved = new HashSet<>(Arrays.asList("Pics", "Zoom Image"));
        assertEquals(saved, new HashSet<>(phone.entries()));

        // Drops the jad's proxy attribute line together with its newline, so after the restart the
        // phone has no proxy set.
        Files.write(jad, new String(Files.readAllBytes(jad)).replaceAll("PicoWeb-Proxy:.*\n", "").getBytes());
        phone.restart().select("Saved Pages");
        assertEquals(saved, new HashSet<>(phone.entries()));
        phone.mark("Pics");
        // The saved page opens with its text and image read back from storage.
        loaded(phone.press("Open"), "Pics");
        assertEquals("Look", phone.texts().get(0));
        assertTrue(phone.item(1) instanceof ImageItem);
        phone.press("Back");
        loaded(phone.select("Zoom Image"), "Zoom Image");
        assertTrue(phone.item(0) instanceof ImageItem);
        phone.press("Enter URL").type(0, pic).press("Ok").waitFor("Error"); // indeed no proxy
        assertEquals(Arrays.asList("Unable to connect to the PicoWeb proxy"), phone.texts());
    }

    /** With a limit of 2 only the last two pages keep their bytes for Save page; a title is cut to 64. */
    @Test
    public void savedPagesKeepTheLastPagesAndTitlesOf64() {
        // The third title has 3 + 70 = 73 characters, more than the 64 that are kept.
        String[] titles = {"P0", "P1", "P2 " + String.join("", Collections.nCopies(7, "0123456789"))};
        phone = Phone.start();
        // Field 1 sets the saved-pages limit to 2; the three Oks close that form, Advanced and
        // Settings.
        phone.select("Settings").press("Advanced").press("Saved pages").type(1, "2").press("Ok").press("Ok").press("Ok");
        for (int i = 0; i < 3; i++) open(Web.page("/img/p" + i + ".html", "<title>" + titles[i] + "</title><p>Hi"), titles[i]);
        phone.press("Save page").press("Ok");
        // Back from P2 reaches P1, which still offers Save page because it is one of the last two
        // pages.
        assertTrue(phone.press("Back").commands().contains("Save page"));
        assertEquals("P0", phone.press("Back").title());
        assertFalse(phone.commands().contains("Save page"));
        phone.press("Back").select("Saved Pages");
        // Only the saved P2 is listed, with its title cut to the first 64 characters.
        assertEquals(Arrays.asList(titles[2].substring(0, 64)), phone.entries());
    }
}
