/*
 * Stand-in for the app's update server, which can't be had here. One small program on the JDK's
 * own HTTP server, listening on loopback:
 *   POST /checkAppUpdate     answers the release it serves when app_ver_code is older, else a blank
 *   POST /submitNotifyClick  records the click for its _id and answers how many that id has
 *   GET  /files/<apk name>   the release's APK, with Range support (206) for resumed downloads
 * Start: java stubs/server/UpdateServer.java PORT APK VERSION_CODE TITLE COMMENT TYPE_OF_CLICK TARGET_PKG
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UpdateServer {

    private final HttpServer http;
    private final File apk;
    private final int versionCode;
    private final String title;
    private final String comment;
    private final int typeOfClick;
    private final String targetPkgName;
    /** clicks received, by _id ("" when the caller gave none) */
    public final Map<String, Integer> clicks = new ConcurrentHashMap<>();

    public UpdateServer(int port, File apk, int versionCode, String title, String comment, int typeOfClick,
                        String targetPkgName) throws IOException {
        this.apk = apk;
        this.versionCode = versionCode;
        this.title = title;
        this.comment = comment;
        this.typeOfClick = typeOfClick;
        this.targetPkgName = targetPkgName;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/checkAppUpdate", this::checkAppUpdate);
        http.createContext("/submitNotifyClick", this::submitNotifyClick);
        http.createContext("/files/", this::file);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void checkAppUpdate(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String answer = "";
        if (Integer.parseInt(form.getOrDefault("app_ver_code", "0")) < versionCode) {
            String link = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + apk.getName();
            answer = "{\"new_ver_code\":" + versionCode + ",\"new_ver_title\":" + quote(title)
                    + ",\"new_ver_comment\":" + quote(comment) + ",\"update_link\":" + quote(link)
                    + ",\"type_of_click\":" + typeOfClick + ",\"target_pkg_name\":" + quote(targetPkgName) + "}";
        }
        send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private void submitNotifyClick(HttpExchange exchange) throws IOException {
        String id = form(exchange).getOrDefault("_id", "");
        int count = clicks.merge(id, 1, Integer::sum);
        System.out.println("click on _id '" + id + "': " + count);
        send(exchange, 200, Integer.toString(count).getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().close();
        if (!exchange.getRequestURI().getPath().equals("/files/" + apk.getName())) {
            send(exchange, 404, new byte[0]);
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(apk, "r")) {
            long length = in.length();
            long start = 0;
            int status = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=")) {
                start = Long.parseLong(range.substring(6, range.indexOf('-')));
                if (start >= length) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    send(exchange, 416, new byte[0]);
                    return;
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
            }
            byte[] body = new byte[(int) (length - start)];
            in.seek(start);
            in.readFully(body);
            send(exchange, status, body);
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toByteArray();
        }
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\')
                quoted.append('\\').append(c);
            else if (c < 0x20)
                quoted.append(String.format("\\u%04x", (int) c));
            else
                quoted.append(c);
        }
        return quoted.append('"').toString();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 7) {
            System.err.println("usage: java stubs/server/UpdateServer.java PORT APK VERSION_CODE TITLE COMMENT TYPE_OF_CLICK TARGET_PKG");
            System.exit(2);
        }
        new UpdateServer(Integer.parseInt(args[0]), new File(args[1]), Integer.parseInt(args[2]), args[3], args[4],
                Integer.parseInt(args[5]), args[6]);
        System.out.println("update server stand-in on http://127.0.0.1:" + args[0] + "/");
    }
}
