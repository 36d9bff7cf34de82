/*
 * Static helpers for external storage: a mount check, a suffix test on links, and lookups of
 * per-package cache folders under the external storage root, created on demand. The service-logo
 * folder backs a small store where bytes are written by name, checked for existence and decoded
 * back into a Bitmap.
 */
package com.jalvito.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Simple functional Util method to deal with SDCard and file based manipulation
 *
 */
public class SDCardUtil {

    public static boolean isSDMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }
    
    /**
     * Compares the text after the last '-' with "gif": "logo-gif" gives true, while "logo.gif" has
     * no dash, so lastIndexOf returns -1, the whole string is compared and the result is false.
     */
    public static boolean checkGif(String linkAddress){
        if("gif".equals(linkAddress.substring(linkAddress.lastIndexOf("-")+1))){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Each call rebuilds the path under the external root and calls mkdirs if the folder is
     * absent, ignoring whether creation succeeded.
     */
    public static File getContentDir(Context context) {
        String packageName = context.getPackageName();
        File tmpDir = Environment.getExternalStorageDirectory();
        File contentDir = new File(tmpDir.getAbsolutePath() + "/Android/data/" + packageName + "/cache/content/");
        if (!contentDir.exists()) {
            contentDir.mkdirs();
        }
        return contentDir;
    }

    /**
     * The photo folder sits inside the content folder, so a listing of the content folder also
     * names the photo subfolder itself.
     */
    public static File getContentDirBigPhoto(Context context) {
        String packageName = context.getPackageName();
        File tmpDir = Environment.getExternalStorageDirectory();
        File contentDir = new File(tmpDir.getAbsolutePath() + "/Android/data/" + packageName + "/cache/content/photo/");
        if (!contentDir.exists()) {
            contentDir.mkdirs();
        }
        return contentDir;
    }

    public static File getServiceLogoDir(Context context) {
        String packageName = context.getPackageName();
        File tmpDir = Environment.getExternalStorageDirectory();
        File contentDir = new File(tmpDir.getAbsolutePath() + "/Android/data/" + packageName + "/cache/serviceLogos/");
        if (!contentDir.exists()) {
            contentDir.mkdirs();
        }
        return contentDir;
    }

    public static boolean containsFileInLogos(String name, Context context) throws IOException {
        File f = new File(getServiceLogoDir(context), name);
        return f.exists();
    }

    public static boolean writeDataInLogos(String name, byte[] data, Context context) throws IOException {
        File f = new File(getServiceLogoDir(context), name);
        IOUtil.writeData(f, data);
        return true;
    }

    /**
     * Returns null when no file of that name exists, and decodeFile can also yield null for a file
     * it cannot decode.
     */
    public static Bitmap readDataFromImagesAsBitmap(String name, Context context) throws IOException {
        File f = new File(getServiceLogoDir(context), name);
        Bitmap myBitmap = null;
        if (f.exists()) {
            myBitmap = BitmapFactory.decodeFile(f.getPath());
        }
        return myBitmap;
    }

    
}
