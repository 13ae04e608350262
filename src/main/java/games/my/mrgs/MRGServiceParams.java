/*
 * The app id, secret and platform are fixed when the params are built. The server URL and Samsung
 * billing params are optional setters and stay null unless set.
 */
package games.my.mrgs;

import games.my.mrgs.billing.MRGSSamsungBillingParams;

/**
 * What the app starts the service with.
 */
public final class MRGServiceParams {
    private final String appId;
    private final String appSecret;
    private final MRGSPlatform platform;
    private String serverUrl;
    private MRGSSamsungBillingParams samsungParams;

    public MRGServiceParams(String appId, String appSecret, MRGSPlatform platform) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.platform = platform;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public MRGSPlatform getPlatform() {
        return platform;
    }

    /**
     * The base URL of the service's server, without a trailing slash.
     */
    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * The URL is stored as given; nothing here removes a trailing slash.
     */
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Needed by the SAMSUNG platform only.
     */
    public MRGSSamsungBillingParams getSamsungParams() {
        return samsungParams;
    }

    public void setSamsungParams(MRGSSamsungBillingParams samsungParams) {
        this.samsungParams = samsungParams;
    }
}
