package com.weldatec.picoweb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The network for tests: the proxy stand-in on ports 80 and 8080 of this machine, where the JAD
 * points the phone, and a web site on localhost whose pages the tests set.
 */
public final class Web {
    private static HttpServer site;

    /** Starts the proxy and the site once for the whole run; returns the site's base URL. */
    public static synchronized String start() {
        if (site == null) {
            try {
                // the stand-in is in target/stubs-classes, on the tests' class path only at run time
                Class.forName("com.weldatec.proxy.ProxyServer").getMethod("main", String[].class)
                        .invoke(null, (Object) new String[0]);
            } catch (java.lang.reflect.InvocationTargetException e) {
                if (!(e.getCause() instanceof java.net.BindException)) throw new AssertionError(e.getCause());
                // a proxy stand-in already listens there: the phone uses that one
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            try {
                site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                site.start();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return "http://127.0.0.1:" + site.getAddress().getPort();
    }

    /** Serves this HTML at path on the site; returns its URL. */
    public static String page(String path, String html) {
        return serve(path, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    public static String serve(String path, String type, byte[] body) {
        return handle(path, exchange -> reply(exchange, 200, type, body));
    }

    /** Serves path with a handler of the test's own, e.g. one that sets cookies or asks for a login. */
    public static String handle(String path, HttpHandler handler) {
        String base = start();
        try {
            site.removeContext(path);
        } catch (IllegalArgumentException e) {
            // not served yet
        }
        site.createContext(path, handler);
        return base + path;
    }

    public static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
