/*
 * Stands in for the PicoWeb proxy's page layout: turns an HTML page into PicoWeb's page tokens
 * (text, links, images, forms, anchors, link sets) with a small tag scanner.
 */
package com.weldatec.proxy;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

final class HtmlPage {
    private static final Set<String> BLOCKS = new HashSet<>(Arrays.asList("p", "div", "br", "h1", "h2", "h3",
            "h4", "h5", "h6", "li", "ul", "ol", "dl", "dt", "dd", "table", "tr", "blockquote", "pre", "hr",
            "section", "article", "header", "footer", "nav", "aside", "main", "figure", "figcaption", "address",
            "center", "fieldset", "legend", "caption"));
    private static final Set<String> BOLD = new HashSet<>(Arrays.asList("b", "strong", "h1", "h2", "h3", "h4",
            "h5", "h6", "th"));
    private static final Set<String> ITALIC = new HashSet<>(Arrays.asList("i", "em", "cite", "var", "dfn"));
    private static final Set<String> SKIPPED = new HashSet<>(Arrays.asList("svg", "template", "iframe",
            "object", "noembed", "audio", "video", "canvas", "map", "datalist"));
    private static final Set<String> TEXT_INPUTS = new HashSet<>(Arrays.asList("text", "email", "search",
            "url", "tel", "number", "date", "time", "month", "week", "datetime-local", "color", "range"));
    private static final String[] ENTITIES = {"amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'",
            "nbsp", " ", "copy", "\u00a9", "reg", "\u00ae", "trade", "\u2122", "mdash", "\u2014", "ndash",
            "\u2013", "hellip", "\u2026", "laquo", "\u00ab", "raquo", "\u00bb", "middot", "\u00b7", "bull",
            "\u2022", "euro", "\u20ac", "pound", "\u00a3", "deg", "\u00b0", "times", "\u00d7", "lsquo",
            "\u2018", "rsquo", "\u2019", "ldquo", "\u201c", "rdquo", "\u201d"};

    /** A start or end tag. */
    static final class Tag {
        final String name;
        final boolean end;
        final Map<String, String> attrs = new HashMap<>();

        Tag(String name, boolean end) {
            this.name = name;
            this.end = end;
        }

        String attr(String key) {
            return attrs.get(key);
        }

        String attr(String key, String otherwise) {
            String v = attrs.get(key);
            return v == null ? otherwise : v;
        }
    }

    private final ProxyServer proxy;
    private final ProxyServer.Request request;
    private final ProxyServer.Tokens out;
    private String base;
    private final Map<String, Future<byte[]>> images = new LinkedHashMap<>();

    private final StringBuilder words = new StringBuilder();
    private int wordsStyle;
    private int bold, italic, pre, skip;
    private boolean newline;
    private StringBuilder title;
    private String href;
    private StringBuilder linkText;
    private int linkStyle;
    private final List<Object[]> pendingLinks = new ArrayList<>();
    private String formKey;
    private Set<String> radiosDone;
    private String selectName;
    private boolean selectMultiple;
    private List<String[]> options;
    private String optionValue;
    private boolean optionSelected;
    private StringBuilder optionText;
    private Tag textarea;
    private StringBuilder textareaText;
    private Tag button;
    private StringBuilder buttonText;

    HtmlPage(ProxyServer proxy, ProxyServer.Request request, ProxyServer.Tokens out, String url) {
        this.proxy = proxy;
        this.request = request;
        this.out = out;
        this.base = url;
    }

    void render(String html) {
        List<Object> events = scan(html);
        if (request.imagesOn) {
            for (Object o : events) {
                if (o instanceof Tag && !((Tag) o).end && images.size() < 40) {
                    Tag t = (Tag) o;
                    String src = "img".equals(t.name) || "input".equals(t.name) && "image".equalsIgnoreCase(t.attr("type"))
                            ? resolve(t.attr("src")) : null;
                    if (src != null && !images.containsKey(src)) {
                        images.put(src, proxy.fetchLater(src, request));
                    }
                }
            }
        }
        int hash = base.indexOf('#');
        if (hash >= 0 && hash + 1 < base.length()) {
            out.jump(base.substring(hash));
        }
        for (int i = 0; i < events.size(); i++) {
            Object o = events.get(i);
            if (o instanceof String) {
                text((String) o);
            } else if (((Tag) o).end) {
                close(((Tag) o).name);
            } else {
                open((Tag) o, events, i);
            }
        }
        flushText();
        flushLinks();
        if (formKey != null) {
            out.formEnd();
        }
        for (Future<byte[]> f : images.values()) {
            f.cancel(true);
        }
    }

    // ---- scanning ----

    /** The page as text (entities decoded) and tags; script and style bodies are dropped. */
    static List<Object> scan(String h) {
        List<Object> events = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        int i = 0, n = h.length();
        while (i < n) {
            char c = h.charAt(i);
            if (c != '<') {
                text.append(c);
                i++;
                continue;
            }
            if (h.startsWith("<!--", i)) {
                int j = h.indexOf("-->", i + 4);
                i = j < 0 ? n : j + 3;
                continue;
            }
            boolean end = i + 1 < n && h.charAt(i + 1) == '/';
            int s = i + (end ? 2 : 1);
            if (s < n && (h.charAt(s) == '!' || h.charAt(s) == '?')) {
                int j = h.indexOf('>', s);
                i = j < 0 ? n : j + 1;
                continue;
            }
            int k = s;
            while (k < n && Character.isLetterOrDigit(h.charAt(k))) {
                k++;
            }
            if (k == s) {
                text.append(c);
                i++;
                continue;
            }
            if (text.length() > 0) {
                events.add(decode(text.toString()));
                text.setLength(0);
            }
            Tag tag = new Tag(h.substring(s, k).toLowerCase(), end);
            i = attributes(h, k, tag);
            events.add(tag);
            if (!end && (tag.name.equals("script") || tag.name.equals("style") || tag.name.equals("title")
                    || tag.name.equals("textarea"))) {
                int j = endTag(h, tag.name, i);
                if (tag.name.equals("title") || tag.name.equals("textarea")) {
                    events.add(decode(h.substring(i, j)));
                }
                i = j;
            }
        }
        if (text.length() > 0) {
            events.add(decode(text.toString()));
        }
        return events;
    }

    private static int attributes(String h, int i, Tag tag) {
        int n = h.length();
        while (i < n) {
            char c = h.charAt(i);
            if (c == '>') {
                return i + 1;
            }
            if (Character.isWhitespace(c) || c == '/') {
                i++;
                continue;
            }
            int s = i;
            while (i < n && "=>/ \t\r\n".indexOf(h.charAt(i)) < 0) {
                i++;
            }
            String name = h.substring(s, i).toLowerCase();
            while (i < n && Character.isWhitespace(h.charAt(i))) {
                i++;
            }
            String value = "";
            if (i < n && h.charAt(i) == '=') {
                i++;
                while (i < n && Character.isWhitespace(h.charAt(i))) {
                    i++;
                }
                if (i < n && (h.charAt(i) == '"' || h.charAt(i) == '\'')) {
                    int j = h.indexOf(h.charAt(i), i + 1);
                    j = j < 0 ? n : j;
                    value = h.substring(i + 1, j);
                    i = Math.min(n, j + 1);
                } else {
                    s = i;
                    while (i < n && !Character.isWhitespace(h.charAt(i)) && h.charAt(i) != '>') {
                        i++;
                    }
                    value = h.substring(s, i);
                }
            }
            if (!tag.attrs.containsKey(name)) {
                tag.attrs.put(name, decode(value));
            }
        }
        return n;
    }

    private static int endTag(String h, String name, int from) {
        for (int j = h.indexOf("</", from); j >= 0; j = h.indexOf("</", j + 2)) {
            if (h.regionMatches(true, j + 2, name, 0, name.length())) {
                return j;
            }
        }
        return h.length();
    }

    static String decode(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int j = c == '&' ? s.indexOf(';', i) : -1;
            if (j > i + 1 && j - i <= 10) {
                String e = s.substring(i + 1, j);
                String value = null;
                try {
                    if (e.startsWith("#x") || e.startsWith("#X")) {
                        value = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
                    } else if (e.startsWith("#")) {
                        value = new String(Character.toChars(Integer.parseInt(e.substring(1))));
                    }
                } catch (IllegalArgumentException x) {
                    value = "";
                }
                for (int k = 0; value == null && k < ENTITIES.length; k += 2) {
                    if (ENTITIES[k].equals(e)) {
                        value = ENTITIES[k + 1];
                    }
                }
                if (value != null) {
                    b.append(value);
                    i = j;
                    continue;
                }
            }
            b.append(c);
        }
        return b.toString();
    }

    private String resolve(String url) {
        if (url == null || url.trim().isEmpty() || url.trim().toLowerCase().startsWith("javascript:")) {
            return null;
        }
        url = url.trim();
        if (url.matches("(?s)[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            return url;
        }
        try {
            return ProxyServer.escape(new URL(new URL(base), url).toString());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private static String collapse(String s) {
        return s.replaceAll("[\\s\u00a0]+", " ");
    }

    // ---- layout ----

    private int style() {
        return (bold > 0 ? 1 : 0) + (italic > 0 ? 2 : 0);
    }

    private void text(String s) {
        if (title != null) {
            title.append(s);
        } else if (textareaText != null) {
            textareaText.append(s);
        } else if (skip > 0) {
            return;
        } else if (optionText != null) {
            optionText.append(s);
        } else if (buttonText != null) {
            buttonText.append(s);
        } else if (pre > 0 && s.indexOf('\n') >= 0) {
            String[] lines = s.split("\r?\n", -1);
            for (int i = 0; i < lines.length; i++) {
                if (i > 0) {
                    lineBreak();
                }
                text(lines[i]);
            }
        } else if (href != null) {
            linkText.append(collapse(s));
        } else if (s.trim().isEmpty()) {
            if (words.length() > 0) {
                words.append(' ');
            }
        } else {
            flushLinks();
            if (style() != wordsStyle) {
                flushText();
            }
            wordsStyle = style();
            words.append(collapse(s));
        }
    }

    private void flushText() {
        String s = words.toString().trim();
        words.setLength(0);
        if (!s.isEmpty()) {
            out.text(wordsStyle, newline ? "\n" + s : s);
            newline = false;
        }
    }

    private void lineBreak() {
        flushText();
        newline = true;
    }

    /** Before an item that is not text: ends the text and link run, and starts its line. */
    private void item() {
        flushText();
        flushLinks();
        if (newline) {
            out.text(0, "\n");
            newline = false;
        }
    }

    private void link(String text, String url, int style) {
        String scheme = url.indexOf(':') > 0 ? url.substring(0, url.indexOf(':')).toLowerCase() : "";
        if (scheme.equals("tel")) {
            item();
            out.phone(text, url);
            return;
        }
        String external = scheme.equals("http") || scheme.equals("https") || scheme.equals("mailto") ? null : "1";
        flushText();
        if (request.groupLinks && !scheme.equals("mailto")) {
            pendingLinks.add(new Object[] {external, text, url, style, newline});
        } else {
            flushLinks();
            out.link(external != null, newline ? "\n" + text : text, url, style);
        }
        newline = false;
    }

    /** Enough links in a row become one "(N) links" button; fewer are written one by one. */
    private void flushLinks() {
        if (pendingLinks.size() >= Math.max(2, request.groupSize)) {
            if ((Boolean) pendingLinks.get(0)[4]) {
                out.text(0, "\n");
            }
            out.linkSet(pendingLinks);
            newline = true;
        } else {
            for (Object[] l : pendingLinks) {
                out.link(l[0] != null, (Boolean) l[4] ? "\n" + l[1] : (String) l[1], (String) l[2], (Integer) l[3]);
            }
        }
        pendingLinks.clear();
    }

    private void image(String src, Tag tag) {
        byte[] png = null;
        Future<byte[]> data = images.get(src);
        if (data != null) {
            int width = ProxyServer.imageWidth(request);
            try {
                width = Math.min(width, Integer.parseInt(tag.attr("width", "").trim()));
            } catch (NumberFormatException e) {
            }
            try {
                png = ProxyServer.png(data.get(30, TimeUnit.SECONDS), width, 0);
            } catch (Exception e) {
            }
        }
        String alt = tag.attr("alt", "").trim();
        if (png == null) {
            if (!alt.isEmpty()) {
                text(" " + alt + " ");
            }
            return;
        }
        item();
        out.image(png, src, href != null ? href : "");
    }

    private void open(Tag t, List<Object> events, int index) {
        String name = t.name;
        if (SKIPPED.contains(name)) {
            skip++;
        }
        if (skip > 0) {
            return;
        }
        if (name.equals("title")) {
            title = new StringBuilder();
            return;
        }
        String id = t.attr("id", name.equals("a") ? t.attr("name") : null);
        if (id != null && !id.isEmpty()) {
            flushText();
            out.anchor(id);
        }
        if (BLOCKS.contains(name)) {
            lineBreak();
        }
        if (BOLD.contains(name)) {
            bold++;
        } else if (ITALIC.contains(name)) {
            italic++;
        } else if (name.equals("pre")) {
            pre++;
        } else if (name.equals("td")) {
            text(" ");
        } else if (name.equals("base") && resolve(t.attr("href")) != null) {
            base = resolve(t.attr("href"));
        } else if (name.equals("a") && resolve(t.attr("href")) != null) {
            if (href != null) {
                close("a");
            }
            href = resolve(t.attr("href"));
            linkText = new StringBuilder();
            linkStyle = style();
        } else if (name.equals("img") && t.attr("src") != null) {
            image(resolve(t.attr("src")), t);
        } else if (name.equals("form")) {
            item();
            if (formKey != null) {
                out.formEnd();
            }
            String action = resolve(t.attr("action", ""));
            if (action == null) {
                action = base.indexOf('#') < 0 ? base : base.substring(0, base.indexOf('#'));
            }
            out.formStart(action, "post".equalsIgnoreCase(t.attr("method")));
            formKey = ProxyServer.formKey(action);
            radiosDone = new HashSet<>();
        } else if (formKey == null) {
            return;
        } else if (name.equals("input")) {
            input(t, events, index);
        } else if (name.equals("button")) {
            button = t;
            buttonText = new StringBuilder();
        } else if (name.equals("select")) {
            selectName = t.attr("name", "");
            selectMultiple = t.attrs.containsKey("multiple");
            options = new ArrayList<>();
        } else if (name.equals("option") && options != null) {
            endOption();
            optionValue = t.attr("value");
            optionSelected = t.attrs.containsKey("selected");
            optionText = new StringBuilder();
        } else if (name.equals("textarea")) {
            textarea = t;
            textareaText = new StringBuilder();
        }
    }

    private void input(Tag t, List<Object> events, int index) {
        String type = t.attr("type", "text").toLowerCase();
        String name = t.attr("name", "");
        String value = t.attr("value", "");
        if (type.equals("hidden")) {
            out.hidden(name, value);
        } else if (TEXT_INPUTS.contains(type) || type.equals("password")) {
            item();
            int max = 256;
            try {
                max = Integer.parseInt(t.attr("maxlength", "256").trim());
            } catch (NumberFormatException e) {
            }
            if (type.equals("password")) {
                out.textField(2, name, max, value);
                return;
            }
            out.textField(1, name, max, saved(name, value));
        } else if (type.equals("submit")) {
            item();
            out.submit(value.isEmpty() ? "Submit" : value);
        } else if (type.equals("image")) {
            item();
            byte[] png = null;
            Future<byte[]> data = images.get(resolve(t.attr("src")));
            try {
                png = data == null ? null : ProxyServer.png(data.get(30, TimeUnit.SECONDS), ProxyServer.imageWidth(request), 0);
            } catch (Exception e) {
            }
            if (png != null) {
                out.imageSubmit(png);
            } else {
                out.submit(t.attr("alt", "Submit"));
            }
        } else if (type.equals("checkbox")) {
            item();
            List<String[]> box = new ArrayList<>();
            box.add(choice(t));
            out.choices(7, box);
        } else if (type.equals("radio") && radiosDone.add(name)) {
            List<String[]> radios = new ArrayList<>();
            for (int i = index; i < events.size(); i++) {
                Object o = events.get(i);
                if (o instanceof Tag && ((Tag) o).name.equals("form")) {
                    if (i > index) {
                        break;
                    }
                } else if (o instanceof Tag && ((Tag) o).name.equals("input") && !((Tag) o).end
                        && "radio".equalsIgnoreCase(((Tag) o).attr("type")) && name.equals(((Tag) o).attr("name", ""))) {
                    radios.add(choice((Tag) o));
                }
            }
            item();
            out.choices(5, radios);
        }
    }

    /** The initial text of a text field: the value saved for it when the page has none. */
    private String saved(String name, String value) {
        String saved = proxy.savedValue(formKey, name);
        proxy.noteField(formKey, name);
        return value.isEmpty() && saved != null && request.saveForms ? saved : value;
    }

    /** A check box or radio button as {name, value, label, "1" if checked}: labelled by its value. */
    private static String[] choice(Tag t) {
        String value = t.attr("value", "on");
        String label = t.attr("title", t.attr("aria-label", value.equals("on") ? t.attr("name", "") : value));
        return new String[] {t.attr("name", ""), value, label, t.attrs.containsKey("checked") ? "1" : null};
    }

    private void endOption() {
        if (optionText != null) {
            String label = collapse(optionText.toString()).trim();
            options.add(new String[] {label, optionValue != null ? optionValue : label, optionSelected ? "1" : null});
            optionText = null;
        }
    }

    private void close(String name) {
        if (name.equals("title") && title != null) {
            out.title(collapse(title.toString()).trim());
            title = null;
            return;
        }
        if (SKIPPED.contains(name)) {
            skip = Math.max(0, skip - 1);
            return;
        }
        if (skip > 0) {
            return;
        }
        if (BOLD.contains(name)) {
            bold = Math.max(0, bold - 1);
        } else if (ITALIC.contains(name)) {
            italic = Math.max(0, italic - 1);
        } else if (name.equals("pre")) {
            pre = Math.max(0, pre - 1);
        } else if (name.equals("a") && href != null) {
            String text = collapse(linkText.toString()).trim();
            String url = href;
            href = null;
            if (!text.isEmpty()) {
                link(text, url, linkStyle);
            }
        } else if (name.equals("form") && formKey != null) {
            item();
            out.formEnd();
            formKey = null;
        } else if (name.equals("button") && button != null) {
            String label = collapse(buttonText.toString()).trim();
            if (formKey != null && "submit".equalsIgnoreCase(button.attr("type", "submit"))) {
                item();
                out.submit(label.isEmpty() ? button.attr("value", "Submit") : label);
            }
            button = null;
            buttonText = null;
        } else if (name.equals("option")) {
            endOption();
        } else if (name.equals("select") && options != null) {
            endOption();
            if (formKey != null && !options.isEmpty()) {
                item();
                out.select(selectName, selectMultiple, options);
            }
            options = null;
        } else if (name.equals("textarea") && textarea != null) {
            if (formKey != null) {
                item();
                String text = textareaText.toString();
                out.textField(1, textarea.attr("name", ""), 2000, saved(textarea.attr("name", ""), text.startsWith("\n") ? text.substring(1) : text));
            }
            textarea = null;
            textareaText = null;
        }
        if (BLOCKS.contains(name)) {
            lineBreak();
        }
    }
}
