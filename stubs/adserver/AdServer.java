package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for IndieStar's admin server, the ad network's JSON API, which is not rebuilt here.
 * An HTTP server on 127.0.0.1 at a port the system picks: its caller points
 * IndieStar.admin_server_url at "http://127.0.0.1:" + getPort() and IndieStar.server_url at
 * "127.0.0.1:" + getPort(). It serves the listings its caller gives it and keeps share points;
 * it serves no web pages.
 */
public class AdServer {
    private static final String OK = "1000";
    private static final String FAILED = "1001";

    private final HttpServer server;
    private final Map<String, List<String>> entries = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();

    /** Share points of one key: the day of each click, and how many were spent. */
    private static class Account {
        final List<LocalDate> clicks = new ArrayList<>();
        int spent;

        int held() {
            return clicks.size() - spent;
        }
    }

    public AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Adds an entry (a JSON object) to the listing at that path for that aid. */
    public synchronized void addEntry(String path, String aid, String entry) {
        entries.computeIfAbsent(path + "?aid=" + aid, k -> new ArrayList<>()).add(entry);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = answer(exchange.getRequestURI().getPath(), query);
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String path, Map<String, String> query) {
        String key = query.get("key");
        Account account = accounts.get(key);
        switch (path) {
            case "/ad/notice_pop/AOS":
            case "/ad/moregamesimple/AOS":
            case "/notice/notice_banner/AOS":
                List<String> listing = entries.get(path + "?aid=" + query.get("aid"));
                return "[" + (listing == null ? "" : String.join(",", listing)) + "]";
            case "/share/share_url/AOS":
                accounts.putIfAbsent(key, new Account());
                return result(OK);
            case "/share/click/AOS":
                if (account == null) {
                    return result(FAILED);
                }
                account.clicks.add(LocalDate.now());
                return result(OK);
            case "/share/consume/AOS":
                int num = Integer.parseInt(query.get("num"));
                if (account == null || num < 0 || account.held() < num) {
                    return result(FAILED);
                }
                account.spent += num;
                return result(OK, "\"current_point\":" + account.held());
            case "/share/balance/AOS":
                if (account == null) {
                    return result(FAILED);
                }
                long today = account.clicks.stream().filter(LocalDate.now()::equals).count();
                return result(OK, "\"today\":" + today + ",\"current_point\":" + account.held()
                        + ",\"total\":" + account.clicks.size());
            default:
                return null;
        }
    }

    private static String result(String code, String... fields) {
        StringBuilder json = new StringBuilder("[{\"code\":").append(code);
        for (String field : fields) {
            json.append(',').append(field);
        }
        return json.append("}]").toString();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return query;
    }
}
