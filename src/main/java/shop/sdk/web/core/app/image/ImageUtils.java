/*
 * Static helpers shared by the picker, viewer, compressor and image handlers; loading and saving
 * report failure as null or false rather than throwing.
 */
package shop.sdk.web.core.app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

public final class ImageUtils {

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static String[] toStringArray(List<String> list) {
        return list.toArray(new String[0]);
    }

    public static void notifyMediaScanner(Context context, String path) {
        // Asks the media scanner to index the path so gallery apps see a saved file.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    public static Bitmap loadBitmap(Context context, String url) {
        // Network or stream failure returns null, as does data that decodes to no bitmap.
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return false;
        }
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so quality 100 has no effect; the result is compress's success
            // flag.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    /** Decodes the file, halved until its longer side is at most maxSide. */
    public static Bitmap decodeFile(String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only outWidth and outHeight, allocating no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size until the scaled longer side fits: 4000×3000 with maxSide 1280
        // goes 4000, 2000, 1000, so inSampleSize is 4 and the bitmap is about 1000×750.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSide) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(path, options);
    }
}
