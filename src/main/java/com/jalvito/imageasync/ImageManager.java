/*
 * Shows images in ImageViews by trying an in-memory LRU cache, then a file in the app's content
 * directory, then an ImageTask download. Every tier uses the same key, the URL's hash code
 * followed by the timestamp, which ImageTask also builds, so later calls find what a download
 * stored. While a download runs, the view holds an AsyncDrawable that shows the placeholder and
 * weakly points at its task. cancelPotentialWork follows that link to stop a task for a different
 * URL.
 */
package com.jalvito.imageasync;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.jalvito.util.ImageUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.SDCardUtil;
import com.talnomex.conference.App;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ImageManager {
    private static ImageManager imageManager;
    private static Context ctx;
    private HashMap<ImageView, ImageTask> tasks;

    private ImageManager() {
        tasks = new HashMap<ImageView, ImageTask>();
        initLruCache();
    }

    ///////////////////// Memory 用的1/8을 캐쉬메모리로 배정 ///////////////////////////
    private LruCache<String, Bitmap> mMemoryCache;

    /**
     * Also sets the static ctx that getImage later uses for resources. The memory class is in
     * megabytes, so a class of 64 gives 1024*1024*64/8 = 8,388,608 bytes.
     */
    private void initLruCache() {
        ctx = App.getContext();
        final int memClass = ((ActivityManager) ctx.getSystemService(
                Context.ACTIVITY_SERVICE)).getMemoryClass();

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = 1024 * 1024 * memClass / 8;

        // Entries are weighed by pixel bytes, so a 100x100 ARGB_8888 bitmap (400 row bytes) counts
        // 40,000 toward the limit, and least recently used entries are evicted once the total
        // exceeds it.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in bytes rather than number of items.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    /**
     * The inner null check under the class lock keeps two threads that both saw null from each
     * building a cache.
     */
    public static ImageManager getInstance() {
        if (imageManager == null) {
            synchronized (ImageManager.class) {
                if (imageManager == null) {
                    imageManager = new ImageManager();
                }
            }
        }
        return imageManager;
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            // An existing entry for the key is kept, not replaced.
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * The key joins hash and timestamp as text: hash -12345 with timestamp 7 gives "-123457", so a
     * new timestamp forces a fresh file and cache entry for the same URL.
     */
    public void getImage(ImageView iv, String url, int timestamp, Bitmap placeholder) {
        LogUtil.logI(url);
        String hashId = String.valueOf(url.hashCode()) + String.valueOf(timestamp);
        if (getBitmapFromMemCache(hashId) == null) {
            // False means iv already runs a task for this URL, so nothing is done.
            if (cancelPotentialWork(url, iv)) {
                // check the sdcard
                String fileName = SDCardUtil.getContentDir(App.getContext()) + hashId;
                File file = new File(fileName);
                // A file of zero or one byte counts as missing. A disk hit is decoded on the
                // calling thread and is not added to the memory cache.
                if (file.exists() && file.length() > 1) {
                    iv.setImageBitmap(BitmapFactory.decodeFile(file.toString()));
                } else {
                    final ImageTask task = new ImageTask(url, iv, timestamp);
                    final AsyncDrawable asyncDrawable = new AsyncDrawable(ctx.getResources(), placeholder, task);
                    // The view must hold the AsyncDrawable before the task starts, so that
                    // onPostExecute and later cancelPotentialWork calls find the task through
                    // getBitmapWorkerTask.
                    iv.setImageDrawable(asyncDrawable);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        } else {
            iv.setImageBitmap(getBitmapFromMemCache(hashId));
        }
    }

    @SuppressLint("NewApi")
    public void getImage(ImageView iv, String url, int timestamp, Bitmap placeholder, boolean isRounded) {
        LogUtil.logI(url);
        String hashId = String.valueOf(url.hashCode()) + String.valueOf(timestamp);
        if (getBitmapFromMemCache(hashId) == null) {
            if (cancelPotentialWork(url, iv)) {
                // check the sdcard
                String fileName = SDCardUtil.getContentDir(App.getContext()) + hashId;
                File file = new File(fileName);
                if (file.exists() && file.length() > 1) {
                    if (isRounded) {
                        iv.setImageBitmap(ImageUtil.getRoundedSquareBitmap((BitmapFactory.decodeFile(file.toString()))));
                    } else {
                        iv.setImageBitmap(BitmapFactory.decodeFile(file.toString()));
                    }
                } else {
                    final ImageTask task = new ImageTask(url, iv, timestamp, true);
                    final AsyncDrawable asyncDrawable = new AsyncDrawable(ctx.getResources(), placeholder, task);
                    iv.setImageDrawable(asyncDrawable);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        } else {
            if (isRounded) {
                iv.setImageBitmap(ImageUtil.getRoundedSquareBitmap((getBitmapFromMemCache(hashId))));
            } else {
                iv.setImageBitmap(getBitmapFromMemCache(hashId));
            }
        }
    }


    public void clearMap() {
        getTasks().clear();
    }

    /**
     * Compares URLs case-insensitively. A different URL cancels the old task with interruption and
     * returns true, and so does a view with no AsyncDrawable or whose task was already collected.
     */
    public static boolean cancelPotentialWork(String data, ImageView imageView) {
        final ImageTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final String bitmapData = bitmapWorkerTask.url;
            if (!bitmapData.equalsIgnoreCase(data)) {
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * The task is reachable only while the view's current drawable is the AsyncDrawable.
     */
    public static ImageTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * The weak reference keeps the placeholder from holding a finished or cancelled task in
     * memory.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<ImageTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                ImageTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<ImageTask>(
                    bitmapWorkerTask);
        }

        public ImageTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    public HashMap<ImageView, ImageTask> getTasks() {
        synchronized (tasks) {
            return tasks;
        }
    }

    public void setTasks(HashMap<ImageView, ImageTask> tasks) {
        this.tasks = tasks;
    }

}
