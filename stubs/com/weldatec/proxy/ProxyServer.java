/*
 * Stands in for the PicoWeb proxy server that the MIDlet's PageWorker posts its requests to: it
 * fetches web pages, lays them out as PicoWeb's page tokens, converts images to PNG, and keeps the
 * phone's cookies, basic authentication logins and saved form data. Plain JDK, one phone at a time,
 * everything kept in memory.
 *
 * Compile: javac -d target/stubs-classes stubs/com/weldatec/proxy/*.java
 * Run:     java -cp target/stubs-classes com.weldatec.proxy.ProxyServer
 *              [--port N]... [--host NAME]... [--pages DIR]
 *   --port   a port to listen on (repeatable; default 80 and 8080)
 *   --host   one more host name served from the pages folder instead of the network (always:
 *            proxy.acmemobile.example and support, the help and support pages the MIDlet opens)
 *   --pages  the folder of those pages, one subfolder per host (default stubs/pages)
 *
 * The request is the body that PageWorker documents; the answer is what PicoWeb.dispatchAction
 * reads for the operation.
 */
package com.weldatec.proxy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class ProxyServer implements HttpHandler {
    /** Where the login form of a page that asks for basic authentication is posted. */
    static final String AUTH_ACTION = "http://proxy.acmemobile.example/PicoWeb/auth";
    /** The "Document language" list of the MIDlet, and tesseract's names for them. */
    static final String[] LANGUAGES = {"Bulgarian", "Chinese (Traditional)", "Chinese (Simplified)", "Czech",
            "Danish", "Dutch", "English", "Finnish", "French", "German", "Greek", "Hungarian", "Indonesian",
            "Italian", "Japanese", "Korean", "Latvian", "Norwegian", "Polish", "Portuguese", "Romanian",
            "Russian", "Slovakian", "Slovenian", "Spanish", "Swedish", "Turkish", "Ukranian", "Vietnamese"};
    static final String[] OCR_CODES = {"bul", "chi_tra", "chi_sim", "ces", "dan", "nld", "eng", "fin", "fra",
            "deu", "ell", "hun", "ind", "ita", "jpn", "kor", "lav", "nor", "pol", "por", "ron", "rus", "slk",
            "slv", "spa", "swe", "tur", "ukr", "vie"};

    final Set<String> localHosts = new HashSet<>();
    File pages = new File("stubs/pages");
    final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    /** Basic authentication: realm -> {host, user name, password}. */
    final Map<String, String[]> realms = Collections.synchronizedMap(new LinkedHashMap<String, String[]>());
    /** Saved form data: form URL -> field name -> value. */
    final Map<String, Map<String, String>> forms = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>());
    /** The text fields of each form URL laid out so far: only these are saved. */
    final Map<String, Set<String>> formFields = Collections.synchronizedMap(new HashMap<String, Set<String>>());
    final ExecutorService pool = Executors.newFixedThreadPool(8);

    public static void main(String[] args) throws IOException {
        ProxyServer proxy = new ProxyServer();
        proxy.localHosts.add("proxy.acmemobile.example");
        proxy.localHosts.add("support");
        List<Integer> ports = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                ports.add(Integer.valueOf(args[i + 1]));
            } else if (args[i].equals("--host")) {
                proxy.localHosts.add(args[i + 1].toLowerCase());
            } else if (args[i].equals("--pages")) {
                proxy.pages = new File(args[i + 1]);
            }
        }
        if (ports.isEmpty()) {
            ports.add(80);
            ports.add(8080);
        }
        for (int port : ports) {
            HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
            server.createContext("/", proxy);
            server.setExecutor(proxy.pool);
            server.start();
        }
        System.out.println("PicoWeb proxy stand-in listening on " + ports + ", local hosts " + proxy.localHosts);
    }

    /** The answer goes out as it is made, so the phone shows a page while the rest of it loads. */
    public void handle(HttpExchange exchange) throws IOException {
        Request request;
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        try {
            if (!exchange.getRequestMethod().equals("POST")) {
                throw new IOException("only POST");
            }
            request = new Request(new DataInputStream(exchange.getRequestBody()));
        } catch (Exception e) {
            byte[] answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            answer(request, out);
        } catch (Exception e) {
            // the phone stopped reading, or the answer ends here
        } finally {
            exchange.close();
        }
    }

    /** The phone's request, in the order PageWorker writes it. */
    static final class Request {
        final byte op;
        final int mode;
        final String[] args;
        final String referer;
        final boolean imagesOn;
        final byte imageMode;
        final boolean zoom;
        final boolean firefox, cookies, saveForms, groupLinks;
        final int groupSize, fontSize, maxSize, width, height;
        final String[] phone = new String[7];
        final String[] contentTypes;

        Request(DataInputStream in) throws IOException {
            op = in.readByte();
            mode = in.readInt();
            args = new String[in.readUnsignedByte()];
            for (int i = 0; i < args.length; i++) {
                args[i] = in.readUTF();
            }
            referer = in.readUTF();
            imagesOn = in.readBoolean();
            imageMode = in.readByte();
            zoom = in.readBoolean();
            firefox = in.readBoolean();
            cookies = in.readBoolean();
            saveForms = in.readBoolean();
            groupLinks = in.readBoolean();
            groupSize = in.readInt();
            fontSize = in.readInt();
            maxSize = in.readInt();
            int w = in.readInt();
            width = w > 0 ? w : 176;
            height = in.readInt();
            for (int i = 0; i < phone.length; i++) {
                phone[i] = in.readUTF();
            }
            contentTypes = new String[in.readInt()];
            for (int i = 0; i < contentTypes.length; i++) {
                contentTypes[i] = in.readUTF();
            }
        }

        String arg(int i) {
            return i < args.length ? args[i] : "";
        }
    }

    void answer(Request r, OutputStream sink) throws IOException {
        Tokens t = new Tokens(r.op == 5 || r.op == 10 ? r.maxSize : 0, sink);
        switch (r.op) {
            case 5:
            case 10:
                page(t, r);
                break;
            case 13:
                for (String domain : cookieDomains()) {
                    t.string(domain);
                }
                break;
            case 14:
                for (HttpCookie c : cookies.getCookieStore().getCookies()) {
                    if (r.arg(0).equals(c.getDomain())) {
                        t.string(c.getName());
                    }
                }
                break;
            case 15:
                for (HttpCookie c : cookies.getCookieStore().getCookies()) {
                    if (r.arg(0).equals(c.getDomain()) && r.arg(1).equals(c.getName())) {
                        String[] details = {"Name", c.getName(), "Value", c.getValue(), "Domain", c.getDomain(),
                                "Path", c.getPath(), "Expires", c.getMaxAge() < 0 ? "End of session" : "In " + c.getMaxAge() + " s",
                                "Secure", c.getSecure() ? "Yes" : "No"};
                        for (String s : details) {
                            t.string(s);
                        }
                        break;
                    }
                }
                break;
            case 16: {
                boolean deleted = r.mode == 3;
                for (HttpCookie c : new ArrayList<>(cookies.getCookieStore().getCookies())) {
                    if (r.mode == 3 || r.arg(0).equals(c.getDomain()) && (r.mode == 2 || r.arg(1).equals(c.getName()))) {
                        deleted |= cookies.getCookieStore().remove(null, c);
                    }
                }
                t.bool(deleted);
                break;
            }
            case 17:
                try {
                    byte[] png = png(fetch(r.arg(0), null, r).body, 1024, 1024);
                    t.bool(png != null);
                    t.bytes(png);
                } catch (IOException e) {
                    t.bool(false);
                }
                break;
            case 18:
                ocr(t, r);
                break;
            case 19:
                for (String realm : list(realms.keySet())) {
                    t.string(realm);
                }
                break;
            case 20: {
                String[] login = realms.get(r.arg(0));
                if (login != null) {
                    t.string(r.arg(0));
                    t.string(login[1]);
                    t.string(login[2]);
                }
                break;
            }
            case 21:
                if (r.mode == 1) {
                    realms.clear();
                    t.bool(true);
                } else {
                    t.bool(realms.remove(r.arg(0)) != null);
                }
                break;
            case 23:
                try {
                    Response response = fetch(r.arg(0), null, r);
                    t.bool(response.status == 200);
                    t.bytes(response.status == 200 ? response.body : null);
                } catch (IOException e) {
                    t.bool(false);
                }
                break;
            case 24:
                for (String form : list(forms.keySet())) {
                    t.string(form);
                }
                break;
            case 25:
            case 26: {
                Map<String, String> fields = forms.get(r.arg(0));
                if (fields != null && r.op == 25) {
                    for (String field : list(fields.keySet())) {
                        t.string(field);
                    }
                } else if (fields != null && fields.containsKey(r.arg(1))) {
                    t.string(fields.get(r.arg(1)));
                }
                break;
            }
            case 27: {
                Map<String, String> fields = forms.get(r.arg(0));
                if (fields != null) {
                    fields.put(r.arg(1), r.arg(2));
                }
                t.bool(fields != null);
                break;
            }
            case 28:
                t.bool(deleteFormData(r));
                break;
            default:
                break;
        }
    }

    private static List<String> list(Set<String> set) {
        synchronized (set) {
            return new ArrayList<>(set);
        }
    }

    private Set<String> cookieDomains() {
        Set<String> domains = new LinkedHashSet<>();
        for (HttpCookie c : cookies.getCookieStore().getCookies()) {
            if (c.getDomain() != null) {
                domains.add(c.getDomain());
            }
        }
        return domains;
    }

    /** Mode 2 all, 1 and 4 one form, 3 and 5 one field (a form with no field left goes too). */
    private boolean deleteFormData(Request r) {
        synchronized (forms) {
            if (r.mode == 2) {
                forms.clear();
                return true;
            }
            if (r.mode == 1 || r.mode == 4) {
                return forms.remove(r.arg(0)) != null;
            }
            Map<String, String> fields = forms.get(r.arg(0));
            if (fields == null || fields.remove(r.arg(1)) == null) {
                return false;
            }
            if (fields.isEmpty()) {
                forms.remove(r.arg(0));
            }
            return true;
        }
    }

    // ---- pages ----

    private void page(Tokens t, Request r) throws IOException {
        String url = r.arg(0);
        if (url.startsWith("myinfo://")) {
            myInfo(t, r);
            return;
        }
        String post = r.op == 10 ? r.arg(1) : null;
        boolean login = post != null && url.equals(AUTH_ACTION);
        if (login) {
            Map<String, String> query = query(post);
            url = query.get("url");
            realms.put(query.get("realm"), new String[] {host(url), query.get("user"), query.get("password")});
            post = null;
        } else if (r.saveForms && (post != null || url.indexOf('?') > 0)) {
            saveFormData(formKey(url), post != null ? post : url.substring(url.indexOf('?') + 1));
        }
        Response response;
        try {
            response = fetch(url, post, r);
        } catch (IOException e) {
            t.title("Error");
            t.text(0, "Unable to load " + url);
            t.text(0, "\n" + e);
            return;
        }
        t.lastUrl(response.url);
        String type = response.type;
        if (response.status == 401 && response.realm != null) {
            loginForm(t, response.url, response.realm, login);
        } else if (type.startsWith("image/")) {
            if (!r.zoom) {
                t.title(response.url.substring(response.url.lastIndexOf('/') + 1));
            }
            byte[] png = png(response.body, r.zoom ? 2 * r.width : imageWidth(r), 0);
            if (png != null) {
                t.image(png, response.url, "");
            } else {
                t.text(0, "This image can't be shown");
            }
        } else if (type.startsWith("audio/") || type.startsWith("video/")) {
            t.media(response.url);
        } else if (type.equals("text/plain")) {
            t.title(response.url);
            for (String line : response.text().split("\r?\n")) {
                t.text(0, "\n" + line);
            }
        } else if (type.contains("html") || type.isEmpty()) {
            new HtmlPage(this, r, t, response.url).render(response.text());
        } else {
            t.platform(response.url);
            t.text(0, "This content is opened by the phone: " + response.url);
        }
    }

    /** The width page images are scaled to: half, three quarters or all of the screen. */
    static int imageWidth(Request r) {
        int usable = r.width - 8;
        return r.imageMode == 0 ? usable / 2 : r.imageMode == 1 ? usable * 3 / 4 : usable;
    }

    private void loginForm(Tokens t, String url, String realm, boolean failed) {
        t.title("Log in");
        t.text(1, "This page needs a user name and password");
        t.text(0, "\nRealm: " + realm);
        if (failed) {
            t.text(2, "\nThe user name or password was not accepted");
        }
        t.formStart(AUTH_ACTION, true);
        t.hidden("url", url);
        t.hidden("realm", realm);
        t.text(0, "\nUser name:");
        t.textField(1, "user", 64, "");
        t.text(0, "\nPassword:");
        t.textField(2, "password", 64, "");
        t.submit("Log in");
        t.formEnd();
    }

    private void myInfo(Tokens t, Request r) {
        String[] quality = {"Low", "Medium", "High"};
        String[] size = {"Small", "Medium", "Large"};
        String[] info = {
            "Platform", r.phone[0], "Profiles", r.phone[1], "Configuration", r.phone[2], "Locale", r.phone[3],
            "Character encoding", r.phone[4], "JAR size", r.phone[5], "Snapshot encodings", r.phone[6],
            "Screen", r.width + " x " + r.height, "Content types", String.join(", ", r.contentTypes),
            "Images", (r.imagesOn ? "On, " : "Off, ") + quality[Math.max(0, Math.min(2, r.imageMode))] + " quality",
            "Cookies", r.cookies ? "On" : "Off", "Identify as Firefox", r.firefox ? "Yes" : "No",
            "Save form data", r.saveForms ? "Yes" : "No",
            "Link sets", r.groupLinks ? "On, from " + r.groupSize + " links" : "Off",
            "Font size", size[Math.max(0, Math.min(2, r.fontSize))],
            "Largest page", r.maxSize > 0 ? r.maxSize + " bytes" : "No limit"};
        t.title("My info");
        for (int i = 0; i < info.length; i += 2) {
            t.text(1, "\n" + info[i] + ":");
            t.text(0, info[i + 1].isEmpty() ? "-" : info[i + 1]);
        }
    }

    private void ocr(Tokens t, Request r) {
        int index = java.util.Arrays.asList(LANGUAGES).indexOf(r.arg(1));
        String code = index < 0 ? "eng" : OCR_CODES[index];
        String result;
        try {
            byte[] png = png(fetch(r.arg(0), null, r).body, 4096, 4096);
            if (png == null) {
                throw new IOException("not an image");
            }
            File file = File.createTempFile("ocr", ".png");
            try {
                Files.write(file.toPath(), png);
                Process process;
                try {
                    process = new ProcessBuilder("tesseract", file.getPath(), "stdout", "-l", code)
                            .redirectError(ProcessBuilder.Redirect.appendTo(new File("/dev/null"))).start();
                } catch (IOException e) {
                    t.text(0, "OCR is not available on this proxy");
                    return;
                }
                result = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8).trim();
                process.waitFor(60, TimeUnit.SECONDS);
                if (process.exitValue() != 0) {
                    t.text(0, "OCR is not available for " + r.arg(1));
                    return;
                }
            } finally {
                file.delete();
            }
        } catch (Exception e) {
            t.text(0, "Unable to read this image");
            return;
        }
        if (result.isEmpty()) {
            t.text(0, "No text was found in this image");
        }
        for (String line : result.split("\r?\n")) {
            t.text(0, "\n" + line);
        }
    }

    // ---- forms ----

    /** Forms are known by their URL without the query. */
    static String formKey(String url) {
        int q = url.indexOf('?');
        return q < 0 ? url : url.substring(0, q);
    }

    void noteField(String form, String name) {
        synchronized (formFields) {
            Set<String> names = formFields.get(form);
            if (names == null) {
                formFields.put(form, names = new HashSet<>());
            }
            names.add(name);
        }
    }

    String savedValue(String form, String name) {
        Map<String, String> fields = forms.get(form);
        return fields == null ? null : fields.get(name);
    }

    /** Keeps the non-empty text fields of a form sent to a form URL laid out before. */
    private void saveFormData(String form, String body) {
        Set<String> names = formFields.get(form);
        if (names == null) {
            return;
        }
        synchronized (forms) {
            for (Map.Entry<String, String> field : query(body).entrySet()) {
                if (names.contains(field.getKey()) && !field.getValue().isEmpty()) {
                    Map<String, String> fields = forms.get(form);
                    if (fields == null) {
                        forms.put(form, fields = Collections.synchronizedMap(new LinkedHashMap<String, String>()));
                    }
                    fields.put(field.getKey(), field.getValue());
                }
            }
        }
    }

    static Map<String, String> query(String body) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (Exception e) {
                    map.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return map;
    }

    // ---- fetching ----

    static final class Response {
        int status;
        String url;
        String type = "";
        String charset;
        String realm;
        byte[] body = new byte[0];

        String text() {
            String cs = charset;
            if (cs == null) {
                Matcher m = Pattern.compile("(?i)<meta[^>]+charset=[\"']?([\\w-]+)").matcher(
                        new String(body, 0, Math.min(body.length, 2048), StandardCharsets.ISO_8859_1));
                cs = m.find() ? m.group(1) : "UTF-8";
            }
            try {
                return new String(body, Charset.forName(cs));
            } catch (Exception e) {
                return new String(body, StandardCharsets.UTF_8);
            }
        }
    }

    Future<byte[]> fetchLater(final String url, final Request r) {
        return pool.submit(() -> fetch(url, null, r).body);
    }

    /** GET, or POST a form body, following redirects, with cookies and basic authentication. */
    Response fetch(String url, String post, Request r) throws IOException {
        for (int hop = 0; hop < 10; hop++) {
            url = escape(url);
            URL u = new URL(url);
            if (localHosts.contains(u.getHost().toLowerCase())) {
                return local(u);
            }
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestProperty("User-Agent", r.firefox
                    ? "Mozilla/5.0 (X11; Linux x86_64; rv:115.0) Gecko/20100101 Firefox/115.0"
                    : "PicoWeb/2.1 (" + r.phone[0] + "; " + r.phone[1] + " " + r.phone[2] + ")");
            if (!r.phone[3].isEmpty()) {
                c.setRequestProperty("Accept-Language", r.phone[3]);
            }
            URI uri = URI.create(url);
            if (r.cookies) {
                List<String> sent = cookies.get(uri, new HashMap<String, List<String>>()).get("Cookie");
                if (sent != null && !sent.isEmpty()) {
                    c.setRequestProperty("Cookie", String.join("; ", sent));
                }
            }
            synchronized (realms) {
                for (String[] login : realms.values()) {
                    if (login[0].equals(u.getHost())) {
                        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                                (login[1] + ":" + login[2]).getBytes(StandardCharsets.UTF_8)));
                    }
                }
            }
            if (post != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = c.getOutputStream();
                out.write(escape(post).getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int status = c.getResponseCode();
            if (r.cookies) {
                cookies.put(uri, c.getHeaderFields());
            }
            String location = c.getHeaderField("Location");
            if (status >= 300 && status < 400 && location != null) {
                url = new URL(u, location).toString();
                if (status != 307 && status != 308) {
                    post = null;
                }
                c.disconnect();
                continue;
            }
            Response response = new Response();
            response.status = status;
            response.url = url;
            String type = c.getContentType();
            if (type != null) {
                String[] parts = type.split(";");
                response.type = parts[0].trim().toLowerCase();
                for (String part : parts) {
                    if (part.trim().toLowerCase().startsWith("charset=")) {
                        response.charset = part.trim().substring(8).replace("\"", "");
                    }
                }
            }
            String auth = c.getHeaderField("WWW-Authenticate");
            if (status == 401 && auth != null) {
                Matcher m = Pattern.compile("(?i)basic\\s+realm=\"([^\"]*)\"").matcher(auth);
                response.realm = m.find() ? m.group(1) : null;
            }
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in != null) {
                response.body = readAll(in);
            }
            return response;
        }
        throw new IOException("Too many redirects");
    }

    /** A page of a local host: pages/<host>/<path>, index.html for a folder. */
    private Response local(URL u) throws IOException {
        String path = u.getPath();
        if (path.isEmpty() || path.endsWith("/")) {
            path += "index.html";
        }
        File root = new File(pages, u.getHost().toLowerCase()).getCanonicalFile();
        File file = new File(root, path).getCanonicalFile();
        Response response = new Response();
        response.url = u.toString();
        response.charset = "UTF-8";
        if (!file.getPath().startsWith(root.getPath()) || !file.isFile()) {
            response.status = 404;
            response.type = "text/html";
            response.body = "<title>Not found</title><p>This page was not found.".getBytes(StandardCharsets.UTF_8);
            return response;
        }
        response.status = 200;
        String type = Files.probeContentType(file.toPath());
        response.type = type != null ? type : path.endsWith(".html") ? "text/html" : "application/octet-stream";
        response.body = Files.readAllBytes(file.toPath());
        return response;
    }

    /** Percent-encodes what a URL may not hold as it is: spaces, controls and non-ASCII. */
    static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes(StandardCharsets.UTF_8)) {
            int c = x & 0xff;
            if (c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0) {
                b.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
            } else {
                b.append((char) c);
            }
        }
        return b.toString();
    }

    static String host(String url) {
        try {
            return new URL(url).getHost();
        } catch (IOException e) {
            return "";
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            out.write(chunk, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** The image as PNG, shrunk to fit maxWidth (and maxHeight unless 0); null if not an image or a pixel. */
    static byte[] png(byte[] data, int maxWidth, int maxHeight) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image == null || image.getWidth() <= 2 || image.getHeight() <= 2) {
                return null;
            }
            double scale = Math.min(1.0, (double) maxWidth / image.getWidth());
            if (maxHeight > 0) {
                scale = Math.min(scale, (double) maxHeight / image.getHeight());
            }
            int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
            int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
            BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(scaled, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    // ---- the answer stream ----

    /** Writes PicoWeb's tokens, each sent at once; once a page passes the phone's largest size, the rest is dropped. */
    static final class Tokens {
        private final DataOutputStream out;
        private final int limit;

        Tokens(int limit, OutputStream sink) {
            this.limit = limit;
            this.out = new DataOutputStream(sink);
        }

        private boolean full() {
            return limit > 0 && out.size() >= limit;
        }

        private void write(Object... values) {
            try {
                for (Object v : values) {
                    if (v instanceof Byte) {
                        out.writeByte((Byte) v);
                    } else if (v instanceof Integer) {
                        out.writeInt((Integer) v);
                    } else if (v instanceof Boolean) {
                        out.writeBoolean((Boolean) v);
                    } else if (v instanceof byte[]) {
                        out.writeInt(((byte[]) v).length);
                        out.write((byte[]) v);
                    } else {
                        String s = v == null ? "" : (String) v;
                        out.writeUTF(s.length() > 16000 ? s.substring(0, 16000) : s);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private void token(int token, Object... values) {
            if (!full()) {
                write((byte) token);
                write(values);
                try {
                    out.flush();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }

        void string(String s) {
            write(s);
        }

        void bool(boolean b) {
            write(b);
        }

        /** A length and the bytes, nothing for null. */
        void bytes(byte[] b) {
            if (b != null) {
                write(b);
            }
        }

        void text(int style, String s) {
            token(1, (byte) style, s);
        }

        void image(byte[] png, String ref, String link) {
            token(3, false, png, ref, link);
        }

        void link(boolean external, String text, String url, int style) {
            token(4, external, text, url, (byte) style);
        }

        void title(String s) {
            token(5, s);
        }

        void lastUrl(String url) {
            token(8, url);
        }

        void platform(String url) {
            token(9, url);
        }

        void formStart(String action, boolean post) {
            token(10, action, post);
        }

        /** Element type 1 text or 2 password. */
        void textField(int type, String name, int maxSize, String initial) {
            token(11, (byte) type, name, maxSize, initial);
        }

        void hidden(String name, String value) {
            token(11, (byte) 4, name, value, "");
        }

        void submit(String label) {
            token(11, (byte) 3, false, label, 0, "");
        }

        void imageSubmit(byte[] png) {
            token(11, (byte) 3, true, png);
        }

        /** Element type 5 radio buttons or 7 check boxes; each option {name, value, label, "1" if on}. */
        void choices(int type, List<String[]> options) {
            if (full()) {
                return;
            }
            token(11, (byte) type, options.size());
            for (String[] o : options) {
                write(o[0], o[1], o[2], o[3] != null);
            }
            write("");
        }

        void formEnd() {
            token(12);
        }

        void phone(String text, String url) {
            token(13, text, url);
        }

        void media(String url) {
            token(14, url);
        }

        void anchor(String name) {
            token(15, name);
        }

        /** A select list; each option {label, value, "1" if selected}. */
        void select(String name, boolean multiple, List<String[]> options) {
            if (full()) {
                return;
            }
            token(16, options.size(), multiple, name);
            for (String[] o : options) {
                write(o[0], o[1], o[2] != null);
            }
        }

        void jump(String anchor) {
            token(17, anchor);
        }

        /** A "(N) links" button; each link {external ("1") or null, label, url, style}. */
        void linkSet(List<Object[]> links) {
            if (full()) {
                return;
            }
            token(18, links.size());
            for (Object[] l : links) {
                write(l[0] != null, l[1], l[2], (byte) (int) (Integer) l[3]);
            }
        }
    }
}
