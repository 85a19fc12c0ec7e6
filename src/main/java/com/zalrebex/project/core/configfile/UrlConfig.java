/*
 * Holds server endpoints as compile-time string constants, each built by joining the base link, a
 * versioned path and, for most, the prefix; the hostname and fingerprint sit beside them.
 */
package com.zalrebex.project.core.configfile;

public final class UrlConfig {

    private UrlConfig() {}

    /**
     * The private constructor means INSTANCE is the only instance, and it carries no state because
     * every member is static.
     */
    public static final UrlConfig INSTANCE = new UrlConfig();

    public static final String baseLink = "https://api.messaging.example/appServices";

    // SHA-256 fingerprint of the server certificate
    public static final String ss = "BC:F2:A4:82:A1:CF:72:17:2D:30:57:7B:11:10:F9:A0:BA:F9:B9:A1:7B:E3:5E:07:16:F3:4E:0D:C5:DE:AA:3A";

    public static final String hostName = "api.messaging.example";

    public static final String prefix = "li";

    /**
     * Endpoints with the prefix end in "/li" after their path, while sendCrash ends in a bare
     * slash with no prefix.
     */
    public static final String getSignedUrlList = baseLink + "/v3/getSignedUrlList/" + prefix;

    public static final String sendDelivery = baseLink + "/v3/senddelivery/" + prefix;

    public static final String sendCrash = baseLink +  "/v4/crash/report/" ;

    public static final String sendMsgClient = baseLink + "/v3/sendmsgclient/" + prefix;

}
