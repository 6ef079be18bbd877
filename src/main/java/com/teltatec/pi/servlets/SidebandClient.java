package com.teltatec.pi.servlets;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

public class SidebandClient {

    private final Log log = LogFactory.getLog(getClass());
    private CloseableHttpClient client;
    private RequestConfig requestConfig;

    private PIFilterConfig config;

    public SidebandClient (PIFilterConfig config, PoolingHttpClientConnectionManager poolManager, SSLConnectionSocketFactory sslsf) {

        this.config = config;

        requestConfig = RequestConfig.custom()
                .setSocketTimeout(this.config.getTimeoutInMs())
                .setConnectTimeout(this.config.getTimeoutInMs())
                .setConnectionRequestTimeout(this.config.getTimeoutInMs())
                .build();

        client = HttpClients.custom().setSSLSocketFactory(sslsf)
                .setConnectionManager(poolManager)
                .setDefaultRequestConfig(requestConfig)
                .build();

    }

    /*
     * returns ASE HTTP response code.  Return -1 (failed) if all retry attempts failed.
     */
    public int aseReportRequest(String jsonPayload, String correlationID){

        int responseStatus = -1;
        int curTry = 1;

        while (curTry <= config.getMaxRequestRetry()) {
            try {
                responseStatus = aseReport("/ase/request", jsonPayload, correlationID);

                break; // No retry needed if report succeeded
            } catch (IOException ie) {
                log.error("error while sending request metadata to ASE(" + config.getActiveASEURL() + "): " + ie.getMessage());

                // get new active URL by toggling isPrimary flag
                this.config.setPrimary(!this.config.isPrimary());

                curTry++;
            }
        }

        return responseStatus;
    }

    /*
     * returns ASE HTTP response code.  return -1 (failed) if all retry attempts failed.
     */
    public int aseReportResponse(String jsonPayload, String correlationID) {

        int responseStatus = -1;
        int curTry = 1;

        while (curTry <= config.getMaxResponseRetry()) {
            try {
                responseStatus = aseReport("/ase/response", jsonPayload, correlationID);

                break; // No retry needed if report succeeded
            } catch (IOException ie) {
                log.error("error while sending response metadata to ASE(" + config.getActiveASEURL() + "): " + ie.getMessage());

                // get new active URL by toggling isPrimary flag
                this.config.setPrimary(!this.config.isPrimary());

                curTry++;
            }
        }

        return responseStatus;
    }

    /*
     * send a JSON post to active ASE URL
     */
    private int aseReport(String uri, String jsonPayload, String correlationId) throws IOException {

        log.debug("Sending to ase sideband api: " + uri + " " + jsonPayload);

        HttpPost httpPost = new HttpPost(this.config.getActiveASEURL() + uri);
        httpPost.setHeader("X-CorrelationID", correlationId);

        // ASE token is optional: add this header only if a token has been configured
        if (config.getAseToken() != null && config.getAseToken().length() > 0) {
            httpPost.setHeader("ASE-TOKEN", config.getAseToken() );
        }

        StringEntity entity = new StringEntity(jsonPayload, ContentType.APPLICATION_JSON);
        httpPost.setEntity(entity);

        CloseableHttpResponse res = client.execute(httpPost);

        try {
            int status = res.getStatusLine().getStatusCode();

            // Make sure to consume the response to prevent resource/connection leakage
            EntityUtils.consume(res.getEntity());

            return status;
        } finally {
            res.close();
        }
    }


    public void close() throws IOException {
        client.close();
    }
}
