// Stand-in for the sites that Client.main names (wap.cmvideo.cn, www.apple.com.cn,
// reserve.apple.com and the host at 172.23.27.128:8080), which can't be had here.
// Run by stubs/run-main.sh inside a private network namespace: java stubs/StandInSites.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

public class StandInSites {

    public static void main(String[] args) throws IOException {
        for (int port : new int[] {80, 8080}) {
            HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
            server.createContext("/", StandInSites::answer);
            server.start();
        }
    }

    /** Reports what the request brought; the retail page is the HTML file beside this one. */
    static void answer(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        String target = ex.getRequestURI().toString();
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        System.err.println("stand-in: GET " + host + target);
        if (cookie == null) {
            ex.getResponseHeaders().add("Set-Cookie", "SESSIONID=" + UUID.randomUUID() + "; Path=/");
        }
        byte[] body;
        if (ex.getRequestURI().getPath().equals("/retail/iphone4/")) {
            body = Files.readAllBytes(Path.of("stubs", "retail-iphone4.html"));
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        } else {
            body = ("host: " + host + "\npath: " + target + "\ncookie: " + cookie
                    + "\nreferer: " + ex.getRequestHeaders().getFirst("Referer") + "\n")
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
        }
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
