/*
 * Saves a bitmap through MediaStore. It inserts a row with a timestamped name and the JPEG type,
 * streams the compressed image into the URI that comes back, and then reports the outcome through
 * the callback.
 */
package com.ixtalix.hzw.mi.utils;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.OutputStream;

public class SavePhotoUtil {

    /** Writes the bitmap into the system gallery as a JPEG. */
    public void saveToSystemGallery(Context context, Bitmap bitmap, SaveToSystemCallback callback) {
        if (bitmap == null) {
            callback.fail();
            return;
        }
        ContentValues values = new ContentValues();
        // The millisecond timestamp keeps names apart, but two saves in the same millisecond get
        // the same display name.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        try {
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                // Quality 100 asks for the least JPEG loss. A false return from compress is
                // reported as a failure.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                    callback.fail();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.fail();
            return;
        }
        callback.success();
    }

    public interface SaveToSystemCallback {
        void success();

        void fail();
    }
}
