package com.weldatec.picoweb;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * A phone for tests: MicroEmulator, without a window, installs the MIDlet from its JAD and runs it;
 * the test reads the screens and fires commands on the MIDlet's event thread. The MIDlet's classes
 * come from the JAR through the emulator's own class loader: reach them through the MIDP types
 * (List, Form, Command...) or reflection, never by a cast to PicoWeb. One phone at a time.
 */
public final class Phone {
    static final long TIMEOUT = 10000;
    static final File HOME = new File("target/phone-home").getAbsoluteFile();

    static {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", HOME.getPath()); // record stores: HOME/.microemulator/suite-PicoWeb
    }

    private final String jad;
    private MIDlet midlet;

    private Phone(String jad) { this.jad = jad; }

    /** A phone with no record stores, running target/picoweb.jad. */
    public static Phone start() { return start("target/picoweb.jad"); }

    public static Phone start(String jadPath) {
        wipe(new File(HOME, ".microemulator"));
        Phone p = new Phone(new File(jadPath).getAbsoluteFile().toURI().toString());
        p.launch();
        return p;
    }

    private void launch() {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Throwable[] failed = new Throwable[1];
        Thread t = new Thread(() -> {
            try {
                Headless.main(new String[] {"--quiet", "--rms", "file", jad});
            } catch (Throwable e) {
                failed[0] = e;
            }
        }, "phone-start");
        t.setDaemon(true);
        t.start();
        try {
            t.join(TIMEOUT); // main returns when the MIDlet's startApp has returned
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failed[0] != null) throw new AssertionError("the emulator failed on " + jad, failed[0]);
        if (t.isAlive()) throw new AssertionError("startApp did not return");
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || midlet == before || midlet.getClass().getName().startsWith("org.microemu.")) {
            throw new AssertionError("the MIDlet did not start, see the log above");
        }
        waitFor("the MIDlet's display", () -> MIDletBridge.getMIDletAccess(midlet).getDisplayAccess());
        waitFor("a first screen", () -> display().getCurrent());
    }

    /** Closes the MIDlet as the phone does (destroyApp(true)); the record stores stay. */
    public void stop() {
        if (running()) onEventThread(() -> {
            MIDletBridge.getMicroEmulator().notifyDestroyed(MIDletBridge.getMIDletContext(midlet));
            return null;
        });
    }

    /** Stops the MIDlet and starts it again from the same JAD, the record stores kept. */
    public Phone restart() {
        stop();
        launch();
        return this;
    }

    /** False once the MIDlet has called notifyDestroyed or was stopped. */
    public boolean running() { return MIDletBridge.getCurrentMIDlet() == midlet; }

    public MIDlet midlet() { return midlet; }

    public Display display() { return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getDisplay(); }

    /** The screen shown once the events queued so far (setCurrent among them) have run. */
    public Displayable current() {
        onEventThread(() -> null);
        return onEventThread(() -> display().getCurrent());
    }

    /** Waits until a screen with this title is shown, e.g. after a worker thread's setCurrent; a
     *  page also until it is read to its end, when it drops Stop. */
    public Displayable waitFor(String title) {
        return waitFor(title, false);
    }

    /** Waits until a screen with this title is shown, a page while it may still be loading. */
    public Displayable waitForLoading(String title) {
        return waitFor(title, true);
    }

    private Displayable waitFor(String title, boolean loading) {
        try {
            return waitFor("a screen titled \"" + title + "\"", () -> {
                Displayable d = current();
                return d != null && title.equals(d.getTitle())
                        && (loading || find((Vector<?>) call(d, "getCommands"), "Stop") == null) ? d : null;
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", shown: \"" + title() + "\"");
        }
    }

    public String title() { return current().getTitle(); }

    /** Labels of the current screen's commands (and those of its focused item). */
    public java.util.List<String> commands() {
        java.util.List<String> out = new ArrayList<>();
        for (Object c : (Vector<?>) call(current(), "getCommands")) out.add(((Command) c).getLabel());
        return out;
    }

    /** Fires the current screen's command with this label, as its soft key would. */
    public Phone press(String label) {
        Displayable d = current();
        Command c = find((Vector<?>) call(d, "getCommands"), label);
        if (c == null) throw new AssertionError("no command " + label + " on " + d.getTitle() + ": " + commands());
        return fire(c, d);
    }

    /** Fires the command with this label of item i of the current Form (its default command too). */
    public Phone pressItem(int i, String label) {
        Item it = item(i);
        Vector<Object> cs = new Vector<>((Vector<?>) get(Item.class, "commands", it));
        cs.add(get(Item.class, "defaultCommand", it)); // MicroEmulator's setDefaultCommand leaves it out
        Command c = find(cs, label);
        if (c == null) throw new AssertionError("no command " + label + " on item " + i);
        onEventThread(() -> {
            ((ItemCommandListener) get(Item.class, "commandListener", it)).commandAction(c, it);
            return null;
        });
        return this;
    }

    /** Selects the entry with this text in the current List and fires the list's select command. */
    public Phone select(String entry) {
        List l = mark(entry);
        Command sel = (Command) get(List.class, "selCommand", l);
        return fire(sel != null ? sel : List.SELECT_COMMAND, l);
    }

    /** Moves to the entry with this text in the current List, as the arrow keys do, or ticks it. */
    public List mark(String entry) {
        List l = (List) current();
        int i = entries().indexOf(entry);
        if (i < 0) throw new AssertionError("no entry " + entry + " in " + l.getTitle() + ": " + entries());
        onEventThread(() -> {
            l.setSelectedIndex(i, true);
            return null;
        });
        return l;
    }

    /** The entries of the current List. */
    public java.util.List<String> entries() {
        List l = (List) current();
        return onEventThread(() -> {
            java.util.List<String> out = new ArrayList<>();
            for (int i = 0; i < l.size(); i++) out.add(l.getString(i));
            return out;
        });
    }

    public Item item(int i) { return ((Form) current()).get(i); }

    /** Index of the focused item of the current Form (Display.setCurrentItem sets it). */
    public int focused() { return (Integer) get(Form.class, "focusItemIndex", current()); }

    /** What each item of the current Form shows: a TextField's or StringItem's text, the chosen
     *  entry of a ChoiceGroup, else the label. For an Alert: its text. */
    public java.util.List<String> texts() {
        Displayable d = current();
        return onEventThread(() -> {
            java.util.List<String> out = new ArrayList<>();
            if (d instanceof Alert) out.add(((Alert) d).getString());
            for (int i = 0; d instanceof Form && i < ((Form) d).size(); i++) {
                Item it = ((Form) d).get(i);
                if (it instanceof TextField) out.add(((TextField) it).getString());
                else if (it instanceof StringItem) out.add(((StringItem) it).getText());
                else if (it instanceof ChoiceGroup) {
                    ChoiceGroup c = (ChoiceGroup) it;
                    out.add(c.getSelectedIndex() < 0 ? null : c.getString(c.getSelectedIndex()));
                } else out.add(it.getLabel());
            }
            return out;
        });
    }

    /** Types text into the TextField that is item i of the current Form. */
    public Phone type(int i, String text) {
        return edit(i, it -> ((TextField) it).setString(text));
    }

    /** Chooses the entry with this text in the ChoiceGroup that is item i of the current Form. */
    public Phone choose(int i, String entry) {
        return edit(i, it -> {
            ChoiceGroup c = (ChoiceGroup) it;
            int k = 0;
            while (k < c.size() && !entry.equals(c.getString(k))) k++;
            if (k == c.size()) throw new AssertionError("no entry " + entry + " in item " + i);
            c.setSelectedIndex(k, true);
        });
    }

    private Phone edit(int i, java.util.function.Consumer<Item> change) {
        Form f = (Form) current();
        onEventThread(() -> {
            change.accept(f.get(i));
            Method m = Form.class.getDeclaredMethod("fireItemStateListener", Item.class);
            m.setAccessible(true);
            m.invoke(f, f.get(i)); // the ItemStateListener hears of it, as after a user's edit
            return null;
        });
        return this;
    }

    private Phone fire(Command c, Displayable d) {
        onEventThread(() -> {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(c, d);
            return null;
        });
        return this;
    }

    /** Runs code on the MIDlet's event thread, waits for it and rethrows what it threw. */
    public <T> T onEventThread(Callable<T> code) {
        Object[] result = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        display().callSerially(() -> {
            try {
                result[0] = code.call();
            } catch (Throwable e) { // let through, it would end the emulator's event thread
                result[1] = e;
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(TIMEOUT, TimeUnit.MILLISECONDS)) throw new AssertionError("event thread busy");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (result[1] instanceof Error) throw (Error) result[1];
        if (result[1] != null) throw new AssertionError(result[1]);
        @SuppressWarnings("unchecked") T t = (T) result[0];
        return t;
    }

    private static Command find(Vector<?> commands, String label) {
        for (Object o : commands) {
            Command c = (Command) o;
            if (c != null && (label.equals(c.getLabel()) || label.equals(c.getLongLabel()))) return c;
        }
        return null;
    }

    /** A package-private method of MicroEmulator's lcdui classes, such as Displayable.getCommands. */
    private static Object call(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name);
                m.setAccessible(true);
                return m.invoke(o);
            } catch (NoSuchMethodException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no " + name + " in " + o.getClass());
    }

    private static Object get(Class<?> c, String name, Object o) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static <T> T waitFor(String what, Callable<T> probe) {
        long end = System.currentTimeMillis() + TIMEOUT;
        try {
            for (T t = probe.call(); ; t = probe.call()) {
                if (t != null) return t;
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void wipe(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) wipe(k);
        f.delete();
    }
}
