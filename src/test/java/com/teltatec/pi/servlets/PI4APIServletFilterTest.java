/*
 * Runs the filter end to end. Each test starts local JDK HttpServer instances acting as the ASE,
 * then start() puts PI4APIServletFilter in front of a counting servlet on Jetty with the given
 * init parameters, and get() sends one request through it. The ASE handler queues one Report per
 * call, so tests read reports in arrival order with next() or check for silence with none().
 * apiHits and whileApiAnswers are shared with the servlet, so a test can count how often the API
 * ran and act while it answers. The @After method stops Jetty and every ASE made through ase().
 */
package com.teltatec.pi.servlets;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

// Each feature of the filter, through the filter as Jetty joins it, against a small ASE that records what it receives.
public class PI4APIServletFilterTest {

    /**
     * Filled by the Ase handler from one incoming call; correlationId and token stay null when the
     * header is absent.
     */
    static class Report {
        String path, correlationId, token, body;
    }

    // a small ASE: records each report and answers the status the test sets, after the delay it sets
    static class Ase {
        /**
         * Either a plain HttpServer or an HttpsServer; url() picks the scheme from which one it
         * is.
         */
        final HttpServer server;
        /**
         * Unbounded queue filled by handler threads and drained by the test thread; reports from
         * earlier calls stay queued, so a test must read them in the order they arrived.
         */
        final BlockingQueue<Report> reports = new LinkedBlockingQueue<>();
        /**
         * Both are set by the test thread and read by handler threads, so volatile makes a change
         * apply to the next call without locking.
         */
        volatile int status = 200;
        volatile long delayMs = 0;

        Ase(HttpServer server) {
            this.server = server;
            // The context matches by prefix, so /ase/request, /ase/response and any other path
            // under /ase/ land here, and report.path tells them apart.
            server.createContext("/ase/", exchange -> {
                Report report = new Report();
                report.path = exchange.getRequestURI().getPath();
                report.correlationId = exchange.getRequestHeaders().getFirst("X-CorrelationID");
                report.token = exchange.getRequestHeaders().getFirst("ASE-TOKEN");
                // Joining lines with "\n" drops line breaks at the end of the body.
                report.body = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                        .lines().collect(Collectors.joining("\n"));
                try {
                    // The sleep comes before the report is queued, so a delayed report shows up in
                    // the queue only after the delay.
                    Thread.sleep(delayMs);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so whoever interrupted the handler thread can
                    // still see it.
                    Thread.currentThread().interrupt();
                }
                // Queued before the answer is sent, so once the filter has the status the test can
                // already read the report.
                reports.add(report);
                // A length of -1 sends no body; the status is whatever the test had set when this
                // call reached this line.
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            });
            // A cached pool lets a delayed call run beside others instead of holding them up.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }

        String url() {
            // The server was bound to port 0, so getAddress() gives the free port the system
            // actually picked.
            return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
        }

        /**
         * Waits up to five seconds and returns null if nothing came, which makes the caller's
         * .path fail.
         */
        Report next() throws InterruptedException {
            return reports.poll(5, SECONDS);
        }

        /**
         * Null means no report arrived within half a second; that window is all it proves.
         */
        Report none() throws InterruptedException {
            return reports.poll(500, MILLISECONDS);
        }
    }

    /**
     * Holds the keystore generated by the HTTPS test and is cleared after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every ASE made through ase() is kept here so stop() can shut it down.
     */
    private final List<Ase> ases = new ArrayList<>();
    /**
     * Counts servlet runs across all start() calls within one test, since each new servlet shares
     * this counter.
     */
    private final AtomicInteger apiHits = new AtomicInteger();
    /**
     * Runs on a Jetty thread inside doGet, after the request report and before the response
     * report; volatile so the test thread's replacement is seen there.
     */
    private volatile Runnable whileApiAnswers = () -> { };
    private Server jetty;

    private Ase ase(HttpServer server) {
        Ase ase = new Ase(server);
        ases.add(ase);
        return ase;
    }

    /**
     * Port 0 takes a free port; a backlog of 0 leaves the queue length to the system default.
     */
    private Ase httpAse() throws IOException {
        return ase(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    // starts the filter with these init parameters in front of an API servlet; returns the base URL
    private String start(String... initParameters) throws Exception {
        // Stopping the previous Jetty lets a test restart the filter with other init parameters on
        // a new port.
        stopJetty();
        FilterHolder filter = new FilterHolder(PI4APIServletFilter.class);
        // Arguments are read as name, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < initParameters.length; i += 2) {
            filter.setInitParameter(initParameters[i], initParameters[i + 1]);
        }
        ServletContextHandler context = new ServletContextHandler();
        context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                apiHits.incrementAndGet();
                whileApiAnswers.run();
                resp.setHeader("X-Api", "yes");
                resp.getWriter().print("ok");
            }
        }), "/*");
        jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        jetty.setHandler(context);
        jetty.start();
        // Jetty was bound to port 0, so the real port is read back from its first connector.
        return "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    /**
     * Sends one GET carrying X-Test: a, which the metadata test expects in the ASE's header list,
     * and returns only the status.
     */
    private int get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("X-Test", "a");
        // For 4xx codes this returns the code rather than throwing, so a 403 from the filter
        // reaches the assertion.
        int status = connection.getResponseCode();
        connection.disconnect();
        return status;
    }

    private void stopJetty() throws Exception {
        if (jetty != null) {
            jetty.stop();
        }
    }

    @After
    public void stop() throws Exception {
        stopJetty();
        for (Ase ase : ases) {
            ase.server.stop(0);
        }
    }

    @Test
    public void initParametersConfigureTheFilterAndRequestMetadataReachesTheAse() throws Exception {
        Ase ase = httpAse();
        String base = start("ASE-Primary-URL", ase.url() + "/", "ASE-Request-Timeout", "soon", "Max-Pooled-Connection", "many");

        // The query string has to survive into the reported "url" field.
        assertEquals(200, get(base + "/api/items?id=7"));
        Report report = ase.next();
        assertEquals("/ase/request", report.path);
        assertNotNull(report.correlationId);
        JSONObject json = new JSONObject(report.body);
        assertEquals("127.0.0.1", json.getString("source_ip"));
        assertTrue(Integer.parseInt(json.getString("source_port")) > 0);
        assertEquals("GET", json.getString("method"));
        assertEquals("/api/items?id=7", json.getString("url"));
        assertEquals("1.1", json.getString("http_version"));
        // Headers are sent as an array of one-entry objects, one per header.
        assertTrue(json.getJSONArray("headers").toString().contains("{\"X-Test\":\"a\"}"));
    }

    @Test
    public void aseAnswering403BlocksOnlyWhenBlockingIsEnabled() throws Exception {
        Ase ase = httpAse();
        ase.status = 403;
        // A 403 from the ASE with blocking on stops the request in the filter, so the servlet
        // never runs.
        String base = start("ASE-Primary-URL", ase.url(), "Enable-Blocking", "true");
        assertEquals(403, get(base + "/api/items"));
        assertEquals(0, apiHits.get());

        // The same 403 without Enable-Blocking is ignored; apiHits is 1 because the blocked call
        // never reached the servlet.
        base = start("ASE-Primary-URL", ase.url());
        assertEquals(200, get(base + "/api/items"));
        assertEquals(1, apiHits.get());
    }

    @Test
    public void responseMetadataFollowsUnderTheSameCorrelationIdOnlyAfterA200() throws Exception {
        Ase ase = httpAse();
        String base = start("ASE-Primary-URL", ase.url());
        get(base + "/api/items");
        Report request = ase.next();
        // The response report is posted after the API answers, so it is always the second one
        // queued.
        Report response = ase.next();
        assertEquals("/ase/response", response.path);
        assertEquals(request.correlationId, response.correlationId);
        JSONObject json = new JSONObject(response.body);
        assertEquals(200, json.getInt("response_code"));
        assertTrue(json.getJSONArray("headers").toString().contains("{\"X-Api\":\"yes\"}"));

        // A 401 on the request report still lets the API answer, but no response report follows
        // within none()'s window.
        ase.status = 401;
        assertEquals(200, get(base + "/api/items"));
        assertEquals("/ase/request", ase.next().path);
        assertNull(ase.none());
    }

    @Test
    public void failsOverToTheSecondaryAndFailsOpen() throws Exception {
        // Binding port 0 and closing the socket leaves a port with no listener, so connections to
        // it are refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Ase secondary = httpAse();
        String base = start("ASE-Primary-URL", "http://127.0.0.1:" + closedPort, "ASE-Secondary-URL", secondary.url());
        assertEquals(200, get(base + "/api/items"));
        assertEquals("/ase/request", secondary.next().path);

        // The 1500 ms delay outlasts the 200 ms timeout; although the late answer would be 403
        // with blocking on, the API still answers 200.
        Ase slow = httpAse();
        slow.status = 403;
        slow.delayMs = 1500;
        base = start("ASE-Primary-URL", slow.url(), "ASE-Request-Timeout", "200", "Enable-Blocking", "true");
        assertEquals(200, get(base + "/api/items"));

        // With no secondary and a refusing primary the request still passes; the 3 below counts
        // one API run per step.
        base = start("ASE-Primary-URL", "http://127.0.0.1:" + closedPort);
        assertEquals(200, get(base + "/api/items"));
        assertEquals(3, apiHits.get());

        // the primary goes down between the request report and the response report
        Ase primary = httpAse();
        Ase standby = httpAse();
        // Stops the primary while the servlet runs, so only the response report has to fail over
        // to the standby.
        whileApiAnswers = () -> primary.server.stop(0);
        base = start("ASE-Primary-URL", primary.url(), "ASE-Secondary-URL", standby.url());
        assertEquals(200, get(base + "/api/items"));
        assertEquals("/ase/request", primary.next().path);
        assertEquals("/ase/response", standby.next().path);
    }

    @Test
    public void aseTokenIsSentInClearOnlyWhenConfigured() throws Exception {
        Ase ase = httpAse();
        // Each case pairs the ASE-Token value with the header expected: kept as given, decoded
        // from OBF: form, or left out when empty.
        String[][] cases = {{"clear-token", "clear-token"}, {"OBF:czNjcmV0LXRva2Vu", "s3cret-token"}, {"", null}};
        for (String[] tokenCase : cases) {
            String base = start("ASE-Primary-URL", ase.url(), "ASE-Token", tokenCase[0]);
            get(base + "/api/items");
            // One GET yields two reports, request then response, and both must carry the same
            // token.
            assertEquals(tokenCase[1], ase.next().token);
            assertEquals(tokenCase[1], ase.next().token);
        }
    }

    @Test
    public void httpsAseFollowsTrustAllAndHostNameVerification() throws Exception {
        // a self-signed certificate whose name (ase.example) is not the host the filter connects to
        File keystore = new File(tmp.getRoot(), "ase.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "ase", "-keyalg", "RSA", "-dname", "CN=ase.example", "-ext", "san=dns:ase.example",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        // Null trust managers and randomness leave those to the defaults; only the server's key
        // matters here.
        serverContext.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        Ase ase = ase(https);

        // Trust-All accepts the self-signed certificate, so both reports arrive.
        String base = start("ASE-Primary-URL", ase.url(), "Trust-All-Certificates", "true");
        assertEquals(200, get(base + "/api/items"));
        assertEquals("/ase/request", ase.next().path);
        assertEquals("/ase/response", ase.next().path);

        // The default trust store does not hold this certificate, so nothing reaches the ASE, yet
        // the API still answers 200.
        base = start("ASE-Primary-URL", ase.url());
        assertEquals(200, get(base + "/api/items"));
        assertNull(ase.none());

        // the certificate in the JVM's trust store: the host name decides
        SSLContext original = SSLContext.getDefault();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext trusting = SSLContext.getInstance("TLS");
        trusting.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(trusting);
        try {
            base = start("ASE-Primary-URL", ase.url(), "Verify-Host-Name", "true");
            assertEquals(200, get(base + "/api/items"));
            assertNull(ase.none());

            // With the check off, the same trusted certificate lets the request report through.
            base = start("ASE-Primary-URL", ase.url(), "Verify-Host-Name", "false");
            assertEquals(200, get(base + "/api/items"));
            assertEquals("/ase/request", ase.next().path);
        } finally {
            SSLContext.setDefault(original);
        }
    }
}
