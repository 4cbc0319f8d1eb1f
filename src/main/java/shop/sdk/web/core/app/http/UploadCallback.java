/*
 * Receives upload events on the thread chosen by HttpClient.upload's onMainThread flag.
 */
package shop.sdk.web.core.app.http;

import java.io.File;

public interface UploadCallback {
    void onProgress(long progress, long total, String message);

    void onSuccess(File file, String body);

    void onFailure(String message);
}
