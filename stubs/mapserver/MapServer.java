/*
 * Stand-in for the app's map server, which can't be had here: a small working replacement written for
 * this project. Start it on a folder and a port:
 *
 *     java -cp target/classes mapserver.MapServer <folder> <port>
 *
 * The folder holds one sub-folder per release date, each with the archives of that date
 * (<folder>/<time>/<name>.ghz, and the plain <name>.map files of Map View Only mode). It answers
 * GET /maps/map_url_json with {"maps-0.9.0_1":[{"name":…,"size":…,"time":…}]} for every archive, and
 * GET /maps/maps/<time>/<file> with the file. Requests in proxy form ("GET http://host/maps/… HTTP/1.1")
 * are answered too, so the app reaches it through the JVM's http.proxyHost/http.proxyPort.
 */
package mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

public class MapServer {
    private final HttpServer server;
    private final File folder;

    public MapServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/maps/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.equals("/maps/map_url_json")) {
            body = listArchives().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else {
            File file = new File(folder, path.substring("/maps/maps/".length() - 1));
            if (!path.startsWith("/maps/maps/") || path.contains("..") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file.toPath());
        }
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String listArchives() {
        StringBuilder json = new StringBuilder("{\"maps-0.9.0_1\":[");
        File[] times = folder.listFiles();
        Arrays.sort(times);
        for (File time : times) {
            File[] archives = time.listFiles();
            if (archives == null) {
                continue;
            }
            Arrays.sort(archives);
            for (File archive : archives) {
                String name = archive.getName();
                if (!name.endsWith(".ghz")) {
                    continue;
                }
                if (json.charAt(json.length() - 1) == '}') {
                    json.append(',');
                }
                json.append("{\"name\":\"").append(name.substring(0, name.length() - 4))
                        .append("\",\"size\":\"").append(String.format(Locale.ROOT, "%.1f MB", archive.length() / 1048576.0))
                        .append("\",\"time\":\"").append(time.getName()).append("\"}");
            }
        }
        return json.append("]}").toString();
    }

    public static void main(String[] args) throws IOException {
        MapServer server = new MapServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Map server on 127.0.0.1:" + server.getPort() + " serving " + args[0]);
    }
}
