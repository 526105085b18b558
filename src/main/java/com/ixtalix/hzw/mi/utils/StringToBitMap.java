/*
 * Decodes a Base64 string into a Bitmap and reports the outcome both through the callback and
 * through the return value.
 */
package com.ixtalix.hzw.mi.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class StringToBitMap {

    public Bitmap stringtoBitmap(String string,StringToBitmapCallbace callbace) {
        //将字符串转换成Bitmap类型
        Bitmap bitmap = null;
        try {
            byte[] bitmapArray;
            bitmapArray = Base64.decode(string, Base64.DEFAULT);
            bitmap =
                    BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
            // success runs even when BitmapFactory cannot decode the bytes and gives null; fail
            // runs only when an exception is thrown, for example from malformed Base64.
            callbace.success(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            callbace.fail();
        }
        return bitmap;
    }

    public interface StringToBitmapCallbace{

        void  success(Bitmap bitmap);
        void  fail();
    }
}
