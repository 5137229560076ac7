// Stand-in for the app's site server (the hosted business backend, which can't be had here).
// Serves, on this machine, what the app's site_data_url and check_version_url name:
//   GET /site/<subdomain or numeric id>  -> {"status":"success","Site":{...}} or {"status":"fail"}
//   GET /version                         -> {"current_version": N}
// Start: java stubs/server/SiteServer.java [settings file, default stubs/server/server.properties]
// The settings and the sites file are read again at each request, so they can be edited while it runs.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class SiteServer {

    public static void main(String[] args) throws IOException {
        Path settingsFile = Paths.get(args.length > 0 ? args[0] : "stubs/server/server.properties").toAbsolutePath();
        int port = Integer.parseInt(settings(settingsFile).getProperty("port"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/site/", exchange -> {
            String key = exchange.getRequestURI().getPath().substring("/site/".length());
            Properties settings = settings(settingsFile);
            Path sites = settingsFile.resolveSibling(settings.getProperty("sites"));
            send(exchange, 200, findSite(sites, key));
        });
        server.createContext("/version", exchange ->
                send(exchange, 200, "{\"current_version\": " + settings(settingsFile).getProperty("current_version").trim() + "}"));
        server.start();
        System.out.println("site server on http://localhost:" + port);
    }

    static Properties settings(Path file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    /** Each line of the sites file: id,subdomain,business_name,site_logo. The key matches the id when numeric, else the subdomain. */
    static String findSite(Path sites, String key) throws IOException {
        for (String line : Files.readAllLines(sites, StandardCharsets.UTF_8)) {
            String[] f = line.split(",", -1);
            if (line.isBlank() || line.startsWith("#") || f.length < 4) {
                continue;
            }
            if (key.equals(f[0].trim()) || key.equalsIgnoreCase(f[1].trim())) {
                return "{\"status\":\"success\",\"Site\":{\"id\":" + Integer.parseInt(f[0].trim())
                        + ",\"business_name\":" + quote(f[2].trim()) + ",\"subdomain\":" + quote(f[1].trim())
                        + ",\"site_logo\":" + quote(f[3].trim()) + "}}";
            }
        }
        return "{\"status\":\"fail\"}";
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
