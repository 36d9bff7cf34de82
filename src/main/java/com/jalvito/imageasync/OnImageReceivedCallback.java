/*
 * Lets ImageTask hand each successfully loaded bitmap to its caller.
 */
package com.jalvito.imageasync;

import android.graphics.Bitmap;

public interface OnImageReceivedCallback {
    void onImageReceived(Bitmap bitmap);
}
