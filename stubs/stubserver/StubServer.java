// Stand-in for the outside servers (the vendor's server, www.baidu.com, www.speedtest.net): one
// HTTP server on the loopback address; see the class comment.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the outside servers the app calls, one HTTP server on the loopback address (stubs/hosts
 * points www.vendor.example, www.baidu.com and www.speedtest.net at it):
 * - the vendor's server: VIP calls under /netsharepay/ (a licence server that always refuses, and billing
 *   whose orders stay unpaid; only test code marks an order paid through PAID) and /download/** from a folder;
 * - www.baidu.com: a plain GET / (the app's outer-network check);
 * - www.speedtest.net: speedtest-config.php and speedtest-servers-static.php.
 * Run alone: java -cp target/classes stubserver.StubServer [port] [download folder]
 */
public class StubServer {

    /** Orders that answer paid; only test code adds to it. */
    public static final Set<Integer> PAID = ConcurrentHashMap.newKeySet();
    /** Paths asked, in order (for tests to see which calls the app made). */
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();
    private static final AtomicInteger ORDERS = new AtomicInteger(1000);
    private static HttpServer server;
    private static volatile File downloads = new File(".");

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 80, new File(args.length > 1 ? args[1] : "."));
        System.out.println("stub server on port " + server.getAddress().getPort());
    }

    /** Starts the server once (later calls only change the download folder). */
    public static synchronized void start(int port, File downloadFolder) throws IOException {
        downloads = downloadFolder;
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Number of the newest order devPay.form gave. */
    public static int lastOrder() {
        return ORDERS.get();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            in.readAllBytes();
        }
        String path = ex.getRequestURI().getPath();
        CALLS.add(path);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String host = ex.getRequestHeaders().getFirst("Host");
        if (path.equals("/")) {
            send(ex, 200, "text/html", "<html><body>ok</body></html>");
        } else if (path.equals("/netsharepay/devGetMemberInfo.form")) {
            send(ex, 200, "application/json", vip(2, "no membership for this terminal"));
        } else if (path.equals("/netsharepay/devMemberTrial.form")) {
            send(ex, 200, "application/json", vip(0, "trial refused"));
        } else if (path.equals("/netsharepay/devPay.form")) {
            int order = ORDERS.incrementAndGet();
            String url = "http://" + host + "/netsharepay/pay.html?order=" + order + "&terminal=" + q.get("terminalNumber")
                    + "&money=" + q.get("money") + "&payType=" + q.get("payType");
            send(ex, 200, "application/json", "{\"returnCode\":1,\"message\":\"ok\",\"status\":true,\"data\":{\"dmoNumber\":"
                    + order + ",\"payUrl\":\"" + url + "\"}}");
        } else if (path.equals("/netsharepay/devGetPayState.form")) {
            int order = Integer.parseInt(q.getOrDefault("orderId", "0"));
            send(ex, 200, "application/json", "{\"returnCode\":1,\"message\":\"ok\",\"status\":true,\"data\":{\"dmoNumber\":"
                    + order + ",\"dmoTradingState\":" + (PAID.contains(order) ? 1 : 0) + ",\"dmoTradingTime\":"
                    + System.currentTimeMillis() + "}}");
        } else if (path.equals("/netsharepay/pay.html")) {
            send(ex, 200, "text/html", "<html><body>order " + q.get("order") + ": unpaid</body></html>");
        } else if (path.startsWith("/download/")) {
            File f = new File(downloads, path.substring("/download/".length())).getCanonicalFile();
            if (f.isFile() && f.getPath().startsWith(downloads.getCanonicalPath() + File.separator)) {
                send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } else if (path.equals("/speedtest-config.php")) {
            send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<settings>\n<client ip=\""
                    + ex.getRemoteAddress().getAddress().getHostAddress()
                    + "\" lat=\"0\" lon=\"0\" isp=\"stand-in\" isprating=\"0\" rating=\"0\" ispdlavg=\"0\" ispulavg=\"0\" loggedin=\"0\" country=\"\"/>\n"
                    + "<server-config threadcount=\"1\" ignoreids=\"\" notonmap=\"\" forcepingid=\"\" preferredserverid=\"\"/>\n</settings>\n");
        } else if (path.equals("/speedtest-servers-static.php")) {
            send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<settings>\n<servers>\n<server url=\"http://"
                    + host + "/speedtest/upload.php\" lat=\"0\" lon=\"0\" name=\"stand-in\" country=\"\" cc=\"\" sponsor=\"stubs\" id=\"1\" host=\""
                    + host + "\"/>\n</servers>\n</settings>\n");
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    private static String vip(int code, String message) {
        return "{\"returnCode\":" + code + ",\"message\":\"" + message + "\",\"data\":null,\"datas\":null,\"status\":false}";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) map.put(pair.substring(0, i), pair.substring(i + 1));
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
