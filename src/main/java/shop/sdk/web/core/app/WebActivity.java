/*
 * Hosts the shop page in a WebView and exposes itself to page JavaScript as ShopBridge. The page
 * calls callHandler with a handler name, JSON parameters and a callback id; the call is routed on
 * the UI thread to the first handler with that name, and the answer returns by calling
 * window.onShopBridgeAnswer with the id and the answer text. Activity and permission results are
 * forwarded to the image chooser and the pending permission request.
 */
package shop.sdk.web.core.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.image.bridge.ChooseImageHandler;
import app.image.bridge.PreviewImageHandler;
import app.image.bridge.SaveImageHandler;
import shop.sdk.web.core.app.config.ServerConfig;
import shop.sdk.web.core.app.handler.BaseJsHandler;
import shop.sdk.web.core.app.util.Permissions.PermissionRequest;
import shop.sdk.web.core.app.util.ToastUtils;

import com.xiaoe.shop.webcore.core.bridge.CallBackFunction;

import org.json.JSONObject;

public class WebActivity extends Activity {
    /**
     * Package-visible: onActivityResult routes results to it and the test reads its uploadedUrls.
     */
    ChooseImageHandler chooseImageHandler;
    private BaseJsHandler[] handlers;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToastUtils.init(this);
        chooseImageHandler = new ChooseImageHandler(this);
        handlers = new BaseJsHandler[]{chooseImageHandler, new PreviewImageHandler(this), new SaveImageHandler(this)};
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "ShopBridge");
        setContentView(webView);
        Uri page = getIntent().getData();
        if (page != null) {
            ServerConfig.getInstance().setBaseUrl(page.getScheme() + "://" + page.getEncodedAuthority());
            webView.loadUrl(page.toString());
        }
    }

    @JavascriptInterface
    public void callHandler(String name, String jsonParams, String callbackId) {
        // Callable from any thread, since it posts to the UI thread where evaluateJavascript must
        // run; quote turns both the id and the answer into JavaScript string literals.
        CallBackFunction callback = data -> runOnUiThread(() -> webView.evaluateJavascript(
                "window.onShopBridgeAnswer(" + JSONObject.quote(callbackId) + "," + JSONObject.quote(data) + ")", null));
        // JavaScript interface calls arrive off the UI thread, so handlers are started on it.
        runOnUiThread(() -> {
            for (BaseJsHandler handler : handlers) {
                if (handler.getName().equals(name)) {
                    handler.handle(jsonParams, callback);
                    return;
                }
            }
            callback.onCallBack(BaseJsHandler.error("no handler named " + name));
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1003 is forwarded, with data passed as given, which may be null after
        // a cancel.
        if (requestCode == 1003) {
            chooseImageHandler.handleResult(data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
