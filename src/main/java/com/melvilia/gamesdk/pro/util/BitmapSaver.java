package com.melvilia.gamesdk.pro.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStream;

/**
 * desc: 图片保存到相册。
 */
public class BitmapSaver {

    /**
     * Writes the bitmap as a PNG into the public image collection before returning, so the caller
     * may recycle or destroy it right after. Never throws; a failure is logged, leaves no empty
     * entry behind and returns false.
     */
    public static boolean saveToAlbum(Context context, Bitmap bitmap) {
        if (context == null || bitmap == null) {
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        Uri uri = null;
        try {
            ContentValues values = new ContentValues();
            // The millisecond timestamp gives each save its own display name.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "dy_account_" + System.currentTimeMillis() + ".png");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // The entry exists from here on; if writing fails below, the catch deletes it again.
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            OutputStream out = resolver.openOutputStream(uri);
            try {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("compress failed");
                }
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // uri is set only once insert succeeded, so this removes the half-written image and
            // nothing else.
            if (uri != null) {
                try {
                    resolver.delete(uri, null, null);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        return false;
    }
}
