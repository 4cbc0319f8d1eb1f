/*
 * Posts a hand-built multipart/form-data body on a new thread and reports through UploadCallback,
 * either on the main thread or inline on the worker. Each parameter becomes one part: File values
 * are streamed with a filename, other values are written as their text.
 */
package shop.sdk.web.core.app.http;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Executor;

public final class HttpClient {
    private static final HttpClient INSTANCE = new HttpClient();

    public static HttpClient getInstance() {
        return INSTANCE;
    }

    public void upload(boolean onMainThread, String url, Map<String, Object> params, Map<String, String> headers, UploadCallback callback) {
        // Posted to the main looper, or run directly on the upload thread.
        Executor deliver = onMainThread ? new Handler(Looper.getMainLooper())::post : Runnable::run;
        new Thread(() -> {
            try {
                String boundary = "ShopSdk" + System.nanoTime();
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                headers.forEach((name, value) -> {
                    if (value != null) {
                        connection.setRequestProperty(name, value);
                    }
                });
                File file = null;
                // Closing the stream ends the body before getResponseCode; with output enabled the
                // request goes out as a POST.
                try (OutputStream out = connection.getOutputStream()) {
                    for (Map.Entry<String, Object> param : params.entrySet()) {
                        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey() + "\"";
                        if (param.getValue() instanceof File) {
                            // The last File parameter is the one later passed to onSuccess.
                            File part = file = (File) param.getValue();
                            out.write((head + "; filename=\"" + part.getName() + "\"\r\n\r\n").getBytes("UTF-8"));
                            Files.copy(part.toPath(), out);
                            // Sent once per file after its bytes are copied, with progress equal
                            // to total, so it marks the end of that part rather than running
                            // progress.
                            deliver.execute(() -> callback.onProgress(part.length(), part.length(), part.getName()));
                        } else {
                            out.write((head + "\r\n\r\n" + param.getValue()).getBytes("UTF-8"));
                        }
                        out.write("\r\n".getBytes());
                    }
                    out.write(("--" + boundary + "--\r\n").getBytes());
                }
                // Any status outside 200 to 299, such as 401, becomes an IOException whose message
                // HTTP 401 reaches onFailure.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                // The \A delimiter makes the whole response one token; an empty body makes next
                // throw, which also ends in onFailure.
                String body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
                File uploaded = file;
                deliver.execute(() -> callback.onSuccess(uploaded, body));
            } catch (Exception e) {
                deliver.execute(() -> callback.onFailure(e.getMessage()));
            }
        }).start();
    }
}
