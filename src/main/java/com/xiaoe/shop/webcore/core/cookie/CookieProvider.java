/*
 * Returns the WebView cookie string stored for the base URL that WebActivity records from the
 * opened page, through one shared instance.
 */
package com.xiaoe.shop.webcore.core.cookie;

import android.webkit.CookieManager;

import shop.sdk.web.core.app.config.ServerConfig;

public final class CookieProvider {
    private static final CookieProvider INSTANCE = new CookieProvider();

    public static CookieProvider getInstance() {
        return INSTANCE;
    }

    public String getCookie() {
        return CookieManager.getInstance().getCookie(ServerConfig.getInstance().getBaseUrl());
    }
}
