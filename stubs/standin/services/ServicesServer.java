/*
 * Stand-in for the games services server: a JDK HTTP server on 127.0.0.1 that answers
 * services.php?id=... with the JSON file <id>.json kept in its folder (stubs/services), and 404
 * for an id it has no file for.
 */
package standin.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ServicesServer {

    /** Port 0 takes a free one: read it back from getAddress().getPort(). */
    public static HttpServer start(int port, final File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/services.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String id = "";
                for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
                    if ( pair.startsWith("id=") ) {
                        id = pair.substring(3);
                    }
                }
                File file = new File(dir, id + ".json");
                boolean found = id.matches("[\\w.]+") && file.isFile();
                byte[] body = found ? Files.readAllBytes(file.toPath()) : "no services for this id".getBytes("UTF-8");
                exchange.sendResponseHeaders(found ? 200 : 404, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }
}
