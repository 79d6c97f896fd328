// Stand-in for the alert server (see README), on the JDK's own HTTP server:
//   java stubs/server/AlertServer.java [port] [folder]
// PUT /register records a device's GCM registration; POST /upload stores the body in the folder
// under the Base64 "file-name" header; GET /<name> serves the folder's files (push attachments).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlertServer {

    /**
     * The port defaults to 8099 and the folder to "alert-server" under the working directory;
     * createDirectories makes the folder if needed and returns it. The server listens on localhost
     * only.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        Path folder = Files.createDirectories(Paths.get(args.length > 1 ? args[1] : "alert-server"));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);

        // The body is read as UTF-8 and each field is pulled out by regex, so a missing field
        // prints as null. The reply is always 200, and a missing uuid is echoed as the text "null"
        // inside the quotes.
        server.createContext("/register", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String uuid = field(body, "uuid");
            System.out.println("Registered uuid=" + uuid + " token=" + field(body, "token") + " platform="
                    + field(body, "platform") + " User-Agent=" + exchange.getRequestHeaders().getFirst("User-Agent"));
            answer(exchange, 200, ("{\"registered\": true, \"uuid\": \"" + uuid + "\"}").getBytes(StandardCharsets.UTF_8));
        });

        server.createContext("/upload", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String name = decode(exchange.getRequestHeaders().getFirst("file-name"));
            // A missing header or an empty body still gets status 200; only the JSON flag reports
            // the failure.
            if (name == null || body.length == 0) {
                answer(exchange, 200, "{\"error\": true}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // getFileName keeps only the last path part, so "../a/b.txt" is stored as
            // folder/b.txt. A repeated name overwrites the earlier file.
            Path file = folder.resolve(Paths.get(name).getFileName());
            Files.write(file, body);
            System.out.println("Uploaded " + file + " (" + body.length + " bytes) data="
                    + decode(exchange.getRequestHeaders().getFirst("X-Electric-Data"))
                    + " uuid=" + exchange.getRequestHeaders().getFirst("X-UUID"));
            answer(exchange, 200, "{\"error\": false}".getBytes(StandardCharsets.UTF_8));
        });

        // This context gets every request the two longer prefixes don't match. The path, minus its
        // leading slash, is normalized before the check, so "/../x" becomes "x", fails
        // startsWith(folder) and gets 404.
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (file.startsWith(folder) && Files.isRegularFile(file)) {
                answer(exchange, 200, Files.readAllBytes(file));
            } else {
                answer(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            }
        });

        // Contexts must all be registered before start; main then returns while the server's
        // thread keeps serving.
        server.start();
        System.out.println("Alert server on http://localhost:" + port + "/, files in " + folder.toAbsolutePath());
    }

    /** A string field of a flat JSON object. */
    private static String field(String json, String name) {
        // The name is put into the pattern unescaped, and only the first match counts. Values with
        // a quote or escape sequences are not handled.
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String decode(String base64) {
        return base64 == null ? null : new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        // With the JDK server a length of 0 selects chunked encoding, so an empty file is still
        // sent, as an empty chunked body. Closing the stream ends the exchange.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
