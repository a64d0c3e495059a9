// Stand-in for the game's resource server (the real one is not rebuilt), written for local play and tests.
// GET /res/RC?NAME answers the bytes of file NAME from the folder, 404 when there is none.
// Run: java stubs/server/ResourceServer.java PORT FOLDER   (e.g. 8765 target/served)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ResourceServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("resource server on 127.0.0.1:" + server.getAddress().getPort() + " serving " + args[1]);
    }

    /** Starts serving folder on 127.0.0.1; port 0 takes a free port (read it from getAddress()). */
    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/res/RC", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getRawQuery();
                name = name == null ? "" : name.startsWith("/") ? name.substring(1) : name;
                File file = new File(folder, name);
                boolean found = "GET".equals(exchange.getRequestMethod()) && name.length() > 0
                        && !name.contains("/") && !name.contains("\\") && !name.contains("..") && file.isFile();
                byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }
}
