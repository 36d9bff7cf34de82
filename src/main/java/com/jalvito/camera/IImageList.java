/*
 * Parcelable contract for an indexed collection of IImage entries read through the ContentResolver
 * given to open. Entries can be found by position or Uri, mapped back to an index, and removed.
 */
package com.jalvito.camera;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Parcelable;

import java.io.IOException;
import java.util.HashMap;

public interface IImageList extends Parcelable {
    void open(ContentResolver resolver);

    void checkThumbnail(int index) throws IOException;

    IImage getImageForUri(Uri uri);

    IImage getImageAt(int i);

    int getImageIndex(IImage image);

    boolean isEmpty();

    int getCount();

    public void close();

    boolean removeImageAt(int i);

    boolean removeImage(IImage image);

    void deactivate();

    public HashMap<String, String> getBucketIds();
}
