// Stand-in for the API security enforcement service (ASE), which can't be had here.
// It answers the two reports the filter posts, decided from what it receives:
//   POST /ase/request   401 on a token mismatch, 403 when the posted "url" starts with a blocked path, else 200
//   POST /ase/response  401 on a token mismatch, else 200
// and prints one line per report: the path, the X-CorrelationID header and the JSON body.
//
// Run with the JDK alone:
//   java stubs/AseStub.java <port> [--token TOKEN] [--block /path,/other] [--keystore ase.p12 --password PASS]
// It listens on 127.0.0.1; with a PKCS12 keystore and its password it speaks HTTPS, else HTTP.

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AseStub {

    private static final Pattern URL_FIELD = Pattern.compile("\"url\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String token = null, keystore = null, password = null;
        List<String> blocked = new ArrayList<>();
        for (int i = 1; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--token": token = args[i + 1]; break;
                case "--block": blocked.addAll(Arrays.asList(args[i + 1].split(","))); break;
                case "--keystore": keystore = args[i + 1]; break;
                case "--password": password = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }

        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        boolean https = keystore != null && password != null;
        HttpServer server;
        if (https) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, password.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }

        final String expectedToken = token;
        for (String path : new String[] {"/ase/request", "/ase/response"}) {
            server.createContext(path, exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println(path + " " + exchange.getRequestHeaders().getFirst("X-CorrelationID") + " " + body);

                int status = 200;
                if (expectedToken != null && !expectedToken.equals(exchange.getRequestHeaders().getFirst("ASE-TOKEN"))) {
                    status = 401;
                } else if (path.equals("/ase/request") && isBlocked(body, blocked)) {
                    status = 403;
                }
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            });
        }
        server.start();
        System.out.println("ASE stand-in listening on " + (https ? "https" : "http")
                + "://127.0.0.1:" + port + (token != null ? " with a token" : "") + ", blocking " + blocked);
    }

    private static boolean isBlocked(String body, List<String> blocked) {
        Matcher m = URL_FIELD.matcher(body);
        if (!m.find()) {
            return false;
        }
        String url = m.group(1).replace("\\/", "/");
        for (String path : blocked) {
            if (!path.isEmpty() && url.startsWith(path)) {
                return true;
            }
        }
        return false;
    }
}
