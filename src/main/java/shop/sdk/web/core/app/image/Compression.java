/*
 * Re-encodes one image file off the main thread when it passes the filter and exceeds a size
 * threshold, then reports on the main thread. All setters must run before launch: file, filter and
 * listener are used without checks.
 */
package shop.sdk.web.core.app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

public final class Compression {

    public interface ImageFilter {
        boolean apply(String path);
    }

    public interface ImageCompressListener {
        void onStart();

        void onSuccess(File file);

        void onError(Throwable error);
    }

    public static final class ImageCompressor {

        public static ImageCompressorBuilder with(Context context) {
            return new ImageCompressorBuilder(context);
        }

        public static final class ImageCompressorBuilder {
            private final Context context;
            private File file;
            private int ignoreBy;
            private ImageFilter filter;
            private ImageCompressListener listener;

            private ImageCompressorBuilder(Context context) {
                this.context = context;
            }

            public void load(File file) {
                this.file = file;
            }

            public void ignoreBy(int kilobytes) {
                this.ignoreBy = kilobytes;
            }

            public void filter(ImageFilter filter) {
                this.filter = filter;
            }

            public void setCompressListener(ImageCompressListener listener) {
                this.listener = listener;
            }

            public void launch() {
                // onStart runs on the caller's thread before the worker starts.
                listener.onStart();
                Handler main = new Handler(Looper.getMainLooper());
                new Thread(() -> {
                    try {
                        File result = file;
                        // ignoreBy counts kilobytes: with 100, files over 102400 bytes are
                        // re-encoded, and files that fail the filter or are no larger come back
                        // unchanged. The default 0 re-encodes any non-empty file that passes.
                        if (filter.apply(file.getPath()) && file.length() > ignoreBy * 1024L) {
                            result = File.createTempFile("compressed", ".jpg", context.getCacheDir());
                            try (FileOutputStream out = new FileOutputStream(result)) {
                                // Longest side at most 1280 pixels, JPEG quality 60, into a new
                                // temp file in the cache folder; an undecodable file gives null
                                // here, and the throw reaches onError.
                                ImageUtils.decodeFile(file.getPath(), 1280).compress(Bitmap.CompressFormat.JPEG, 60, out);
                            }
                        }
                        File compressed = result;
                        main.post(() -> listener.onSuccess(compressed));
                    } catch (Exception error) {
                        main.post(() -> listener.onError(error));
                    }
                }).start();
            }
        }
    }
}
