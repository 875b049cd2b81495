/*
 * Stand-in for the registration server (http://registration.example/m/p/csu/mug/api_process.asp),
 * which can't be had here. An HTTP server on this machine's port 80 that takes the app's sign-up GET
 * (app, fname, lname, email, device), records each registration as a line of
 * target/stubs/registrations.txt and answers with its number, counting from 1; a request that lacks
 * a field is answered 0 and recorded nowhere.
 * Run from the project folder: java stubs/RegistrationServer.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegistrationServer {
    static final String[] FIELDS = { "app", "fname", "lname", "email", "device" };
    static final Path REGISTRATIONS = Paths.get("target/stubs/registrations.txt");

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/m/p/csu/mug/api_process.asp", RegistrationServer::answer);
        server.start();
    }

    static synchronized void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] field = pair.split("=", 2);
            query.put(field[0], field.length < 2 ? "" : URLDecoder.decode(field[1], StandardCharsets.UTF_8));
        }
        List<String> values = new ArrayList<>();
        for (String field : FIELDS) {
            values.add(query.getOrDefault(field, "").trim());
        }
        long number = 0;
        if (!values.contains("")) {
            Files.createDirectories(REGISTRATIONS.getParent());
            number = Files.exists(REGISTRATIONS) ? Files.readAllLines(REGISTRATIONS).size() + 1 : 1;
            Files.writeString(REGISTRATIONS, String.join("\t", values) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        byte[] body = String.valueOf(number).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
