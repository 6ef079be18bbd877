/*
 * Intercepts each servlet request and reports its metadata as JSON to the ASE sideband service
 * before the rest of the chain runs. After the chain, it reports the response metadata under the
 * same random correlation ID. init turns filter init parameters into a PIFilterConfig and builds
 * one pooled connection manager and TLS socket factory, which every per-request SidebandClient
 * shares. With blocking enabled, an ASE status of 403 ends the request with a 403 and skips the
 * chain; any other status, including -1 after failed retries, lets the request through. The
 * response is reported only when the request report returned 200.
 */
package com.teltatec.pi.servlets;

import java.io.IOException;
import java.util.Enumeration;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.json.JSONException;

//   API Security Enforcement Point Servlet Filter.
//   It intercepts traffic between external entities and the API served by this application.
//
//   It sends request and corresponding response meta data to the ASE service for security enforcement
//

public class PI4APIServletFilter implements Filter {

    private ServletContext context;
    private PIFilterConfig piConfig;
    /**
     * Shared by all requests and shut down in destroy; stays null if the TLS setup in init throws
     * before it is built.
     */
    PoolingHttpClientConnectionManager connManager;

    private final Log log = LogFactory.getLog(getClass());
    /**
     * Chosen in init from the trust-all and host-name flags, and handed to every SidebandClient as
     * well as registered for "https" in the pool.
     */
    private SSLConnectionSocketFactory sslsf;


    @Override
    public void init(FilterConfig fConfig) {

        context = fConfig.getServletContext();
        this.piConfig = new PIFilterConfig();

        piConfig.setAsePrimaryURL(fConfig.getInitParameter("ASE-Primary-URL"));
        piConfig.setAseSecondaryURL(fConfig.getInitParameter("ASE-Secondary-URL"));

        piConfig.setAseToken(fConfig.getInitParameter("ASE-Token"));

        // PIFilterConfig compares these two values case-sensitively, so only exactly "true" or
        // "false" changes the defaults (trust-all off, host-name checks on).
        piConfig.setTrustAllCertsEnabled(fConfig.getInitParameter("Trust-All-Certificates"));
        piConfig.setHostNameVerificationEnabled(fConfig.getInitParameter("Verify-Host-Name"));

        // Absent, non-numeric or non-positive text keeps the 1000 ms default, which SidebandClient
        // uses for connect, socket and pool-wait timeouts.
        piConfig.setTimeoutInMs(fConfig.getInitParameter("ASE-Request-Timeout"));

        piConfig.setBlockingEnabled(fConfig.getInitParameter("Enable-Blocking"));
        piConfig.setMaxConnectionInPool(fConfig.getInitParameter("Max-Pooled-Connection"));

        try {
            // The trust-all flag takes precedence and also drops host-name checks, so
            // Verify-Host-Name only matters when trust-all is off and the JDK default context is
            // used.
            if  (piConfig.isTrustAllCertsEnabled()) {
                TrustStrategy acceptingTrustStrategy = (cert, authType) -> true;

                SSLContext sslContext = SSLContexts.custom()
                        .loadTrustMaterial(null, acceptingTrustStrategy).build();

                sslsf = new SSLConnectionSocketFactory(
                        sslContext,
                        NoopHostnameVerifier.INSTANCE);
            }
            else {
                // use default JDK sslcontext
                SSLContext sslContext = SSLContext.getDefault();
                if (piConfig.isHostNameVerificationEnabled()) {
                    // default jdk host name verification
                    sslsf = new SSLConnectionSocketFactory(sslContext);
                }
                else {
                    // no host name verification
                    sslsf = new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE);
                }
            }

            Registry<ConnectionSocketFactory> socketFactoryRegistry =
                    RegistryBuilder.<ConnectionSocketFactory> create().register("https", sslsf)
                            .register("http", new PlainConnectionSocketFactory()).build();

            connManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
            // Caps total pooled connections across all routes; the default is 1000 when
            // Max-Pooled-Connection is absent, non-numeric or not positive.
            connManager.setMaxTotal(piConfig.getMaxConnectionInPool());
        }
        catch (Exception e) {
            // Only the message is logged and init still completes, leaving connManager and
            // possibly sslsf null.
            log.error("error initializing ssl context " + e.getMessage());
        }

        log.info(getClass() + " Initialized");
    }

    /**
     * correlationID is sent as X-CorrelationID on both reports so ASE can pair a request with its
     * response.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {


        SidebandClient client = null;
        String correlationID = UUID.randomUUID().toString();

        boolean requestSucceeded = false;

        try {
            // A new client per request wraps the shared pool, so connections are reused across
            // requests even though clients are not.
            client = new SidebandClient(piConfig, connManager, sslsf);

            //
            // sending request metadata
            //
            if (request instanceof HttpServletRequest) {
                HttpServletRequest req = (HttpServletRequest) request;

                // when blocking is enabled, reply with 403 if ASE rejects the request
                int status = sendRequest(req, client, correlationID);
                // Blocking acts only on an explicit 403; -1 from failed sends or any other code
                // falls through and the request proceeds.
                if (piConfig.isBlockingEnabled()) {
                    if (status == HttpServletResponse.SC_FORBIDDEN) {
                        ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
                        // request blocked: no further processing
                        return;
                    }
                }

                // Only a 200 from ASE enables the response report after the chain, so a request
                // that ASE never received is not followed by an orphan response.
                if (status == HttpServletResponse.SC_OK) {
                    requestSucceeded = true;
                }
            }

        } catch (Exception e) {
            // Errors before the chain are logged and swallowed so the request is still passed down
            // the chain.
            log.error("Unexpected error in " + getClass() + " " + e.getMessage());
        }

        // pass flow control to next filter
        chain.doFilter(request, response);

        try {
            //
            // sending response metadata
            //
            if (requestSucceeded) {

                // The status and header accessors used for the report exist only on
                // HttpServletResponse.
                if (response instanceof HttpServletResponse) {

                    HttpServletResponse res = (HttpServletResponse) response;
                    sendResponse(res, client, correlationID);
                }
            }
        } catch (Exception e) {
            log.error("Unexpected error in " + getClass() + " " + e.getMessage());
        }
    }

    private String createRequestBody(HttpServletRequest request) throws JSONException {

        ObjectMapper mapper = new ObjectMapper();

        ObjectNode req = mapper.createObjectNode();
        req.put("source_ip", request.getRemoteAddr());
        req.put("source_port", String.valueOf(request.getRemotePort()));
        req.put("method", request.getMethod());

        String url = request.getRequestURI();
        // For URI /api/x with query a=1 the url becomes /api/x?a=1; with no query, no "?" is
        // added.
        if (request.getQueryString() != null) {
            url += "?" + request.getQueryString();
        }
        req.put("url", url);

        // works for HTTP/1.1 request only
        req.put("http_version", "1.1");

        ArrayNode headers = mapper.createArrayNode();

        // Each header becomes its own one-key object in the array, and getHeader yields only the
        // first value of a repeated header.
        for (Enumeration<String> headerNames = request.getHeaderNames(); headerNames.hasMoreElements();) {
            String header = headerNames.nextElement();
            ObjectNode headerObject = mapper.createObjectNode();
            headerObject.put(header,request.getHeader(header));
            headers.add(headerObject);
        }

        req.put("headers", headers);

        return req.toString();
    }

    /**
     * Called after the chain, so status and headers reflect what downstream code set;
     * response_code is a number, unlike source_port in the request body.
     */
    private String createResponseBody(HttpServletResponse response) throws JSONException {

        ObjectMapper mapper = new ObjectMapper();
        ObjectNode res = mapper.createObjectNode();

        res.put("response_code", response.getStatus());

        // optional: send a custom text to describe response (reason phrase, private codes, etc...)
        res.put("response_status", "");

        ArrayNode headers = mapper.createArrayNode();

        // Uses the Servlet response header API; as in the request body, only the first value of
        // each name is sent.
        for (String header : response.getHeaderNames()) {
            ObjectNode headerObject = mapper.createObjectNode();
            headerObject.put(header,response.getHeader(header));
            headers.add(headerObject);
        }

        res.put("headers", headers);

        return res.toString();
    }

    /**
     * Returns -1 when building the body throws, otherwise whatever aseReportRequest returns: the
     * ASE status, or -1 once every attempt has failed.
     */
    private int sendRequest(HttpServletRequest req, SidebandClient client, String correlationID) {

        int status = -1;

        try {
            String reqBody = createRequestBody(req);
            status = client.aseReportRequest(reqBody, correlationID);
        } catch (Exception e) {
            log.error("Unexpected error in " + getClass() + " " + e.getMessage());
        }
        return status;
    }

    /**
     * Any result or failure is only logged, since the client response has already been produced by
     * the chain.
     */
    private void sendResponse(HttpServletResponse res, SidebandClient client, String correlationID) {
        try {
            String resBody = createResponseBody(res);
            client.aseReportResponse(resBody, correlationID);
        } catch (Exception e) {
            log.error("Unexpected error in " + getClass() + " " + e.getMessage());
        }
    }

    @Override
    public void destroy() {
        // Null when init failed before the pool was created, hence the check.
        if (connManager != null) {
            connManager.shutdown();
        }
    }
}
