/*
 * Process-wide holder of the page's base URL, null until WebActivity opens a page from intent
 * data.
 */
package shop.sdk.web.core.app.config;

public final class ServerConfig {
    private static final ServerConfig INSTANCE = new ServerConfig();
    private String baseUrl;

    public static ServerConfig getInstance() {
        return INSTANCE;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
