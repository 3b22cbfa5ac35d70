// Stand-in for the app store's details page, the page that CheckAppUpdate reads the store's
// version from. It serves one package at the version it was started with, on 127.0.0.1.
// Start: java -cp target/classes storepage.StorePage <port> <package> <version>
package storepage;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StorePage {

    public static HttpServer start(int port, final String packageName, final String version) throws IOException {
        // Loopback-only plain HTTP, unlike the store's HTTPS page on its public host.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/store/apps/details", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            boolean known = false;
            for (String param : (query == null ? "" : query).split("&")) {
                known |= param.equals("id=" + packageName);
            }
            // The page carries only the version element, none of the store's other markup.
            byte[] body = (known
                    ? "<html><body><div itemprop=\"softwareVersion\"> " + version + " </div></body></html>"
                    : "<html><body>Not found</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(known ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Store page for " + args[1] + " " + args[2] + " on http://127.0.0.1:" + args[0] + "/store/apps/details?id=" + args[1]);
    }
}
