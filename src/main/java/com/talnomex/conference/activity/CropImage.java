/*
 * Reads its parameters from the intent extras. It gives up with RESULT_CANCELED when the file
 * cannot be decoded, and otherwise overwrites the file and reports RESULT_OK unless the write
 * throws.
 */
package com.talnomex.conference.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the JPEG at the extra "image-path" from its centre to the aspectX:aspectY ratio, scales
 * it to outputX x outputY and writes it back to the same path.
 */
public class CropImage extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String path = getIntent().getStringExtra("image-path");
		int aspectX = getIntent().getIntExtra("aspectX", 1);
		int aspectY = getIntent().getIntExtra("aspectY", 1);
		int outputX = getIntent().getIntExtra("outputX", 300);
		int outputY = getIntent().getIntExtra("outputY", 300);

		Bitmap source = BitmapFactory.decodeFile(path);
		if (source == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		int width = source.getWidth();
		// The crop takes the full width first and derives the height from the ratio; if that
		// height is taller than the image, it takes the full height instead. For example, a 400 x
		// 300 image at ratio 1:1 gives a height of 400, which is too tall, so the crop becomes 300
		// x 300 at an offset of 100, 0.
		int height = width * aspectY / aspectX;
		if (height > source.getHeight()) {
			height = source.getHeight();
			width = height * aspectX / aspectY;
		}
		Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
				(source.getHeight() - height) / 2, width, height);
		Bitmap scaled = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);

		try {
			FileOutputStream out = new FileOutputStream(path);
			scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			setResult(RESULT_OK);
		} catch (IOException e) {
			e.printStackTrace();
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
