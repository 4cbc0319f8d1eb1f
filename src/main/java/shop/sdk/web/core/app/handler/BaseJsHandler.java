/*
 * Base of the bridge handlers: WebActivity matches each handler's name and the handler answers
 * through the callback with text built by success or error.
 */
package shop.sdk.web.core.app.handler;

import android.content.Context;

import com.xiaoe.shop.webcore.core.bridge.CallBackFunction;

import org.json.JSONObject;

public abstract class BaseJsHandler {
    protected Context activity;

    public BaseJsHandler(Context context) {
        this.activity = context;
    }

    public abstract String getName();

    public abstract void handle(String jsonParams, CallBackFunction callback);

    public static String success(JSONObject data) {
        // Embeds data's own JSON text, giving {"code":0,"data":{...}}.
        return "{\"code\":0,\"data\":" + data + "}";
    }

    public static String error(String message) {
        // Quoting escapes the message, so error("no handler named x") gives {"code":-1,"msg":"no
        // handler named x"}.
        return "{\"code\":-1,\"msg\":" + JSONObject.quote(message) + "}";
    }
}
