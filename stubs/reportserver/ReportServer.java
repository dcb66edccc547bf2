// Stand-in for the report server behind Reports.ENDPOINT, which can't be had here: a small working
// replacement on the JDK's HTTP server that checks each report and prints one line for each one it
// accepts. Start: mvn -q compile exec:java -Dexec.args=PORT
package reportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class ReportServer {
    private static final int MAX_BODY = 64 * 1024;

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Report server on http://127.0.0.1:" + server.getAddress().getPort() + "/api/reports");
    }

    /** Serves POST /api/reports on 127.0.0.1 at this port (0: any free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ReportServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"/api/reports".equals(exchange.getRequestURI().getPath())) { reply(exchange, 404, "{\"error\": \"not found\"}"); return; }
            if (!"POST".equals(exchange.getRequestMethod())) { reply(exchange, 405, "{\"error\": \"method not allowed\"}"); return; }
            byte[] body = exchange.getRequestBody().readNBytes(MAX_BODY + 1);
            if (body.length > MAX_BODY) { reply(exchange, 413, "{\"error\": \"report too large\"}"); return; }
            JSONObject report = parse(new String(body, StandardCharsets.UTF_8));
            String kind = report == null ? "" : report.optString("kind");
            if (report == null || report.optInt("schemaVersion") != 1 || report.optString("reportId").isEmpty()
                    || !(kind.equals("crash") || kind.equals("bug"))) { reply(exchange, 400, "{\"error\": \"invalid report\"}"); return; }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            boolean token = authorization != null && authorization.startsWith("Bearer ") && authorization.length() > 7;
            String installation = exchange.getRequestHeaders().getFirst("X-Report-Client-ID");
            if (!token && (installation == null || installation.isEmpty())) { reply(exchange, 401, "{\"error\": \"no token or installation ID\"}"); return; }
            System.out.println(kind + " " + report.optString("reportId") + " from " + (token ? "token" : "installation ID"));
            reply(exchange, 202, "{\"accepted\": true}");
        }
    }

    private static JSONObject parse(String text) {
        try { return new JSONObject(text); } catch (Exception invalid) { return null; }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
