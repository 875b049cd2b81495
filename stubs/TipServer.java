/*
 * Stand-in for the tip server (https://tipster.example/Proxy/app/tipSubmission), which can't be had
 * here. An HTTPS server on this machine's port 443 whose certificate, in stubs/tipster.example.p12,
 * is the one that the app's res/raw/ssl_keystore trusts. It takes the app's multipart tip (parts
 * imageData, description, name, email, angerLevel), mails the sender a receipt into its outbox,
 * target/stubs/outbox/<email>, and stores the tip in target/stubs/tips/<n>/, one file a part.
 * Its answer is empty when it stored the tip, otherwise a text saying what is wrong.
 * Run from the project folder: java stubs/TipServer.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TipServer {
    static final String[] PARTS = { "imageData", "description", "name", "email", "angerLevel" };
    static final Path TIPS = Paths.get("target/stubs/tips");
    static final Path OUTBOX = Paths.get("target/stubs/outbox");

    public static void main(String[] args) throws Exception {
        char[] password = "tipster".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/tipster.example.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/Proxy/app/tipSubmission", TipServer::answer);
        server.start();
    }

    static synchronized void answer(HttpExchange exchange) throws IOException {
        String problem;
        try {
            problem = take(exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes());
        } catch (IOException e) {
            problem = "could not store the tip: " + e;
        }
        byte[] body = problem.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body.length == 0 ? 200 : 400, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Stores one tip; returns "" or what is wrong with it. */
    static String take(String contentType, byte[] body) throws IOException {
        Matcher boundary = Pattern.compile("multipart/form-data;.*boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
        if (!boundary.find()) {
            return "expected a multipart/form-data tip";
        }
        Map<String, byte[]> parts = new HashMap<>();
        Pattern partName = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary.group(1)))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = partName.matcher(part.substring(0, Math.max(headersEnd, 0)));
            if (headersEnd >= 0 && name.find() && part.endsWith("\r\n")) {
                parts.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        for (String part : PARTS) {
            if (!parts.containsKey(part) || parts.get(part).length == 0) {
                return "missing " + part;
            }
        }
        // Names under .invalid never resolve (RFC 6761), so no mail reaches them.
        String email = new String(parts.get("email"), StandardCharsets.UTF_8);
        if (email.toLowerCase().endsWith(".invalid")) {
            return "couldn't send mail to " + email;
        }
        Files.createDirectories(OUTBOX);
        Files.writeString(OUTBOX.resolve(email), "Thank you for your tip: "
                + new String(parts.get("description"), StandardCharsets.UTF_8) + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        Files.createDirectories(TIPS);
        Path tip;
        try (var stored = Files.list(TIPS)) {
            tip = Files.createDirectory(TIPS.resolve(String.valueOf(stored.count() + 1)));
        }
        for (String part : PARTS) {
            Files.write(tip.resolve(part), parts.get(part));
        }
        return "";
    }
}
