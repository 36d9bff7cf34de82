/*
 * Loads one image for one ImageView on a worker thread. doInBackground decodes the stored file
 * named by the hash-and-timestamp key if it exists. Otherwise it downloads, decodes and saves the
 * image as a JPEG under that key, then adds the bitmap to ImageManager's memory cache.
 * onPostExecute passes the bitmap to an optional callback and sets it on the view only if the view
 * still points to this task. Cancellation is checked between slow steps.
 */
package com.jalvito.imageasync;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.graphics.BitmapFactory;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.jalvito.util.ImageUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.SDCardUtil;
import com.talnomex.conference.App;
import com.talnomex.conferencepef.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageTask extends AsyncTask<String, Void, Bitmap> {

    /**
     * Weak, so a pending task does not keep a discarded view alive.
     */
    private final WeakReference<ImageView> imageViewReference;
    public String url;
    /**
     * Built as in ImageManager.getImage so both find the same file and cache entry.
     */
    String hashId;
    int timestamp;
    ImageManager manager;
    /**
     * Set only for disk loads, and it suppresses the fade-in in onPostExecute.
     */
    boolean isFromFile = false;
    OnImageReceivedCallback callback;
    boolean isRounded = false;

    /**
     * The constructors differ only in whether a callback is set (null otherwise) and whether the
     * bitmap is rounded when shown.
     */
    public ImageTask(String url, ImageView imageView, int timestamp) {
        manager = ImageManager.getInstance();
        this.url = url;
        imageViewReference = new WeakReference<ImageView>(imageView);
        hashId = String.valueOf(url.hashCode()) + String.valueOf(timestamp);
        this.timestamp = timestamp;
        this.isRounded = false;
    }

    public ImageTask(String url, ImageView imageView, int timestamp, OnImageReceivedCallback callback) {
        manager = ImageManager.getInstance();
        this.url = url;
        imageViewReference = new WeakReference<ImageView>(imageView);
        hashId = String.valueOf(url.hashCode()) + String.valueOf(timestamp);
        this.timestamp = timestamp;
        this.callback = callback;
        this.isRounded = false;
    }

    public ImageTask(String url, ImageView imageView, int timestamp, OnImageReceivedCallback callback, boolean isRounded) {
        manager = ImageManager.getInstance();
        this.url = url;
        imageViewReference = new WeakReference<ImageView>(imageView);
        hashId = String.valueOf(url.hashCode()) + String.valueOf(timestamp);
        this.timestamp = timestamp;
        this.callback = callback;
        this.isRounded = isRounded;
    }

    public ImageTask(String url, ImageView imageView, int timestamp, boolean isRounded) {
        manager = ImageManager.getInstance();
        this.url = url;
        imageViewReference = new WeakReference<ImageView>(imageView);
        hashId = String.valueOf(url.hashCode()) + String.valueOf(timestamp);
        this.timestamp = timestamp;
        this.isRounded = isRounded;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bitmap = null;
        String fileName = SDCardUtil.getContentDir(App.getContext()) + hashId;

        File file = new File(fileName);
        if (!file.exists()) {
            InputStream in = null;
            // A task cancelled while queued does no network work.
            if (isCancelled()) {
                return null;
            }
            URL urlConnect = null;
            HttpURLConnection conn = null;
            // Connection errors are only printed, leaving in null for the decode step below.
            try {
                urlConnect = new URL(url);
                conn = (HttpURLConnection) urlConnect.openConnection();
                in = conn.getInputStream();
                conn.connect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                if (isCancelled()) {
                    return null;
                }

                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }

            if (bitmap == null) {
                LogUtil.logD(url);
            } else {

                // save file
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(fileName);
                    // The bitmap is re-encoded as JPEG rather than saving the downloaded bytes, so
                    // transparency is not kept in the file.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // If the file cannot be created, null is returned, so the decoded bitmap is
                    // neither cached nor shown.
                    return null;
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        } else {
            if (isCancelled()) {
                return null;
            }

            bitmap = BitmapFactory.decodeFile(file.toString());
            isFromFile = true;
        }
        // A cancelled load is not put into the shared cache.
        if (isCancelled()) {
            return null;
        }
        if (bitmap == null) {
            LogUtil.logD(url);
        } else {
            manager.addBitmapToMemoryCache(hashId, bitmap);
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A cancelled task delivers nothing to the callback or the view.
        if (isCancelled()) {
            bitmap = null;
        }

        // The callback fires even when the view is gone or belongs to another task.
        if (bitmap != null && callback != null) {
            callback.onImageReceived(bitmap);
        }

        if (imageViewReference != null && bitmap != null) {
            final ImageView imageView = imageViewReference.get();
            final ImageTask bitmapWorkerTask = ImageManager.getBitmapWorkerTask(imageView);
            // A reused view may now load another URL. Only the task its AsyncDrawable still points
            // to may set the bitmap, or a stale result would overwrite the newer image.
            if (this == bitmapWorkerTask && imageView != null) {
                if (isRounded) {
                    imageView.setImageBitmap(ImageUtil.getRoundedSquareBitmap(bitmap));
                } else {
                    imageView.setImageBitmap(bitmap);
                }
                // Only network loads fade in, and disk hits appear at once.
                if (!isFromFile) {
                    Animation myFadeInAnimation = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.notification);
                    imageView.startAnimation(myFadeInAnimation);
                }
            }
        }
    }

    public String getUrl() {
        return url;
    }

}
