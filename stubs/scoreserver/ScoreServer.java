/*
 * Stand-in for the score server the game uploads to (http://mbox.example/score/record.jsp, see
 * GameCanvas.uploadScore). It is not the real server: it keeps the best score per (mobile, gameid)
 * in memory only and forgets everything when it stops.
 *
 * Start it (JDK 17, nothing to compile):   java stubs/scoreserver/ScoreServer.java [port]
 * The port defaults to 8080, and it listens on 127.0.0.1 only. The game names host mbox.example,
 * so start the emulator's JVM with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080: this server
 * then gets proxy-style requests ("GET http://mbox.example/score/record.jsp?... HTTP/1.1") and
 * answers them itself. Plain requests to http://127.0.0.1:8080/score/record.jsp?... work too.
 *
 * Replies are always HTTP 200 with a text/plain body, because GameCanvas.parseResponse reads one
 * leading character, then "+OK" or "-ERR" and a code at indexes 6..8:
 *   " +OK\n"       score recorded
 *   " -ERR -10\n"  no mobile (or an empty one): the game asks for a phone number
 *   " -ERR -1\n"   request it cannot read (wrong path, no gameid, non-numeric score)
 *   " -ERR -2\n"   mobile is not all digits
 * The trailing newline makes even the 2-character codes long enough for substring(6, 9).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScoreServer {

    /** Best score per "mobile/gameid". */
    private static final Map<String, Integer> best = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ScoreServer::handle);
        server.start();
        System.out.println("Score server stand-in on http://127.0.0.1:" + port + "/score/record.jsp");
    }

    private static void handle(HttpExchange ex) throws IOException {
        String reply;
        try {
            reply = answer(ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery());
        } catch (RuntimeException e) {
            reply = "-ERR -1";
        }
        byte[] body = (" " + reply + "\n").getBytes(StandardCharsets.US_ASCII);
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String answer(String path, String query) {
        if (!"/score/record.jsp".equals(path)) {
            return "-ERR -1";
        }
        Map<String, String> p = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        String gameId = p.get("gameid");
        String mobile = p.get("mobile");
        if (gameId == null || gameId.isEmpty() || p.get("score") == null) {
            return "-ERR -1";
        }
        int score = Integer.parseInt(p.get("score")); // NumberFormatException -> "-ERR -1"
        if (mobile == null || mobile.isEmpty()) {
            return "-ERR -10";
        }
        if (!mobile.matches("[0-9]+")) {
            return "-ERR -2";
        }
        int kept = best.merge(mobile + "/" + gameId, score, Math::max);
        System.out.println("recorded mobile=" + mobile + " gameid=" + gameId + " process=" + p.get("process")
                + " score=" + score + " best=" + kept);
        return "+OK";
    }
}
