/*
 * Shows short toasts through the application context saved by init, which must run first;
 * WebActivity.onCreate calls it.
 */
package shop.sdk.web.core.app.util;

import android.content.Context;
import android.widget.Toast;

public final class ToastUtils {
    private static Context context;

    public static void init(Context context) {
        ToastUtils.context = context.getApplicationContext();
    }

    public static void show(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
