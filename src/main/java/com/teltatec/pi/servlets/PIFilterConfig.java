/*
 * Holds the filter settings parsed from init parameters, plus the mutable choice of which ASE base
 * URL is active. String setters parse raw parameter text and keep the field default when the text
 * is null or not recognized. The URL setters validate with UrlValidator and strip one trailing
 * slash. isPrimary starts true, and SidebandClient flips it after each failed send, so
 * getActiveASEURL alternates between primary and secondary. One instance is shared by all
 * requests, so a flip made by one request changes the target for the others.
 */
package com.teltatec.pi.servlets;

import com.teltatec.crypto.Password;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.validator.routines.UrlValidator;

public class PIFilterConfig {

    /**
     * Built in the constructor with the default UrlValidator settings and used by both URL setters
     * and isASEPrimaryURLValid.
     */
    UrlValidator urlValidator;

    private String asePrimaryURL;
    private String aseSecondaryURL;
    private String aseToken = null;
    /**
     * Set by setAsePrimaryURL; stays false until that setter runs.
     */
    private boolean isPrimaryURLValid = false;
    private boolean isSecondaryURLValid = false;

    private boolean trustAllCertsEnabled = false;
    private boolean hostNameVerificationEnabled = true;

    private int timeoutInMs = 1000;  // ms
    private boolean blockingEnabled = false;

    /**
     * Counts total attempts, not extra ones: SidebandClient loops while curTry <= this value, so 3
     * means up to three POSTs.
     */
    private int maxRequestRetry = 3; // maximum 3 attempt to send request to ASE
    private int maxResponseRetry = 2; // maximum 2 attempt to send response to ASE
    private int maxConnectionInPool = 1000;

    public boolean isBlockingEnabled() {
        return blockingEnabled;
    }

    public void setBlockingEnabled(boolean blockingEnabled) {
        this.blockingEnabled = blockingEnabled;
    }


    /**
     * Case-insensitive, unlike the trust and host-name setters; other text such as "yes" leaves
     * the current value.
     */
    public void setBlockingEnabled(String blockingEnabledStr) {

        if (blockingEnabledStr != null) {
             if (blockingEnabledStr.equalsIgnoreCase("true")) {
                 this.blockingEnabled = true;
             }
             else if (blockingEnabledStr.equalsIgnoreCase("false")) {
                 this.blockingEnabled = false;
             }
        }
    }

    public int getTimeoutInMs() {
        return timeoutInMs;
    }

    public void setTimeoutInMs(int timeoutInMs) {
        this.timeoutInMs = timeoutInMs;
    }

    /**
     * Values of zero or below are ignored without a log; text such as "5s" throws
     * NumberFormatException and logs the value kept.
     */
    public void setTimeoutInMs(String timeoutInMsStr) {
        if (timeoutInMsStr != null) {
            try {
                int timeout = Integer.parseInt(timeoutInMsStr);
                if (timeout > 0) {
                    this.timeoutInMs = timeout;
                }
            }
            catch (NumberFormatException ne) {
                log.error("Invalid timeout value: " + timeoutInMsStr + ", using default: " + timeoutInMs);
            }
        }
    }

    /**
     * Instance field initializers run before the constructor body, so log is set before any setter
     * can be called despite where it is declared.
     */
    private final Log log = LogFactory.getLog(getClass());

    /**
     * true makes getActiveASEURL return the primary URL.
     */
    private boolean isPrimary = true; // initial state

    public PIFilterConfig () {

        String[] schemes = {"http","https"}; // DEFAULT schemes = "http", "https", "ftp"
        // The no-argument UrlValidator accepts its default schemes (http, https, ftp) and reports
        // null as invalid.
        urlValidator = new UrlValidator();

    }

    public String getAsePrimaryURL() {
        return asePrimaryURL;
    }

    public void setAsePrimaryURL(String asePrimaryURL) {
        this.asePrimaryURL = asePrimaryURL;

        // Invalid input, null included, is still stored unchanged and only logged.
        isPrimaryURLValid = urlValidator.isValid(asePrimaryURL);

        if (isPrimaryURLValid) {
            if (this.asePrimaryURL.endsWith("/")) {
                this.asePrimaryURL = this.asePrimaryURL.substring(0, this.asePrimaryURL.length() - 1);
            }
        }
        else{
            log.error("Invalid URL: " + asePrimaryURL);
        }
    }

    public String getAseSecondaryURL() {
        return aseSecondaryURL;
    }

    public void setAseSecondaryURL(String aseSecondaryURL) {

        this.aseSecondaryURL = aseSecondaryURL;


        // Same rules as the primary URL: stored even when invalid, trimmed of one trailing slash
        // only when valid.
        isSecondaryURLValid = urlValidator.isValid(aseSecondaryURL);

        if (isSecondaryURLValid) {
            if (this.aseSecondaryURL.endsWith("/")) {
                this.aseSecondaryURL = this.aseSecondaryURL.substring(0, this.aseSecondaryURL.length() - 1);
            }
        }

        else{
            log.error("Invalid URL: " + aseSecondaryURL);
        }

    }

    public String getAseToken() {
        return aseToken;
    }

    public void setAseToken(String aseToken) {
        this.aseToken = Password.decodeAndDeobfuscate(aseToken);
        if (this.aseToken == null) {
            log.warn("ASE token is not an obfuscated string");
            // store the clear text if not an obfuscated string
            this.aseToken = aseToken;
        }
    }

    /**
     * Re-runs validation on the stored value instead of returning the cached isPrimaryURLValid
     * flag.
     */
    public boolean isASEPrimaryURLValid(){
        return urlValidator.isValid(asePrimaryURL);
    }

    public boolean isPrimaryURLValid() {
        return isPrimaryURLValid;
    }

    public boolean isSecondaryURLValid() {
        return isSecondaryURLValid;
    }

    public void setSecondaryURLValid(boolean secondaryURLValid) {
        isSecondaryURLValid = secondaryURLValid;
    }

    public boolean isTrustAllCertsEnabled() {
        return trustAllCertsEnabled;
    }

    public void setTrustAllCertsEnabled(boolean trustAllCertsEnabled) {
        this.trustAllCertsEnabled = trustAllCertsEnabled;
    }

    /**
     * Case-sensitive: "TRUE" or "True" leaves the default false.
     */
    public void setTrustAllCertsEnabled(String trustAllCertsEnabledStr) {
        if (trustAllCertsEnabledStr != null) {
            if (trustAllCertsEnabledStr.equals("true")) {
                this.trustAllCertsEnabled = true;
            } else if (trustAllCertsEnabledStr.equals("false")) {
                this.trustAllCertsEnabled = false;
            }
        }
    }



    public boolean isHostNameVerificationEnabled() {
        return hostNameVerificationEnabled;
    }

    public void setHostNameVerificationEnabled(boolean hostNameVerificationEnabled) {
        this.hostNameVerificationEnabled = hostNameVerificationEnabled;
    }

    /**
     * The default is true; only exactly "false" turns host-name checks off.
     */
    public void setHostNameVerificationEnabled(String hostNameVerificationEnabledStr) {
        if (hostNameVerificationEnabledStr != null) {
            if (hostNameVerificationEnabledStr.equals("true")) {
                this.hostNameVerificationEnabled = true;
            } else if (hostNameVerificationEnabledStr.equals("false")) {
                this.hostNameVerificationEnabled = false;
            }
        }
    }



    public boolean isPrimary() {
        return isPrimary;
    }

    public void setPrimary(boolean primary) {
        isPrimary = primary;
    }

    /**
     * Returns the secondary URL whenever isPrimary is false, even if it is null or failed
     * validation; the validity flags are not consulted here.
     */
    public String getActiveASEURL () {
        return isPrimary ? asePrimaryURL : aseSecondaryURL;
    }

    public int getMaxRequestRetry() {
        return maxRequestRetry;
    }

    public void setMaxRequestRetry(int maxRequestRetry) {
        this.maxRequestRetry = maxRequestRetry;
    }

    public int getMaxResponseRetry() {
        return maxResponseRetry;
    }

    public void setMaxResponseRetry(int maxResponseRetry) {
        this.maxResponseRetry = maxResponseRetry;
    }

    public int getMaxConnectionInPool() {
        return maxConnectionInPool;
    }

    public void setMaxConnectionInPool(int maxConnectionInPool) {
        this.maxConnectionInPool = maxConnectionInPool;
    }

    /**
     * Same rules as setTimeoutInMs: null, non-numeric or non-positive text keeps the current
     * value, 1000 by default.
     */
    public void setMaxConnectionInPool(String maxConnectionInPoolStr) {
        if (maxConnectionInPoolStr != null) {
            try {
                int maxConnectionInPool = Integer.parseInt(maxConnectionInPoolStr);
                if (maxConnectionInPool > 0) {
                    this.maxConnectionInPool = maxConnectionInPool;
                }
            }
            catch (NumberFormatException ne) {
                log.error("Invalid max-connection-in-pool value: " + maxConnectionInPoolStr + ", using default: " + this.maxConnectionInPool);
            }

        }

    }

}
