// Stub server for the app's remote config and account servers, for this machine only.
// Run: java stubs/server/StubServer.java [port]   (default 8765)
//   GET /config                  the config keys from config.properties, with accountURL pointing back here
//   GET /account?username=NAME   that account's expiry text from accounts.properties, empty for an unknown name
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class StubServer {
    static final Path DATA = Path.of(System.getProperty("stub.data", "stubs/server"));

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/config", exchange -> {
            String body = Files.readString(DATA.resolve("config.properties"))
                    + "\naccountURL=http://" + exchange.getRequestHeaders().getFirst("Host") + "/account\n";
            reply(exchange, body);
        });
        server.createContext("/account", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String name = "";
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("username=")) name = URLDecoder.decode(pair.substring(9), StandardCharsets.UTF_8);
            }
            Properties accounts = new Properties();
            try (Reader in = Files.newBufferedReader(DATA.resolve("accounts.properties"))) {
                accounts.load(in);
            }
            reply(exchange, accounts.getProperty(name, ""));
        });
        server.start();
        System.out.println("Stub server on http://localhost:" + port);
    }

    static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
