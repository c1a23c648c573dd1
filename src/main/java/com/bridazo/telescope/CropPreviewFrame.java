package com.bridazo.telescope;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

/**
 * Crops an NV21 preview frame to the zoom region, turns it as the display shows it and puts it in
 * the ImageView. Parameters: frame, width, height, region, the shared stream, matrix, bitmap
 * options and the preview's size.
 */
class CropPreviewFrame extends AsyncTask<Object, Void, Bitmap> {
	private final ImageView imageV;

	CropPreviewFrame(final ImageView imageV) {
		this.imageV = imageV;
	}

	@Override
	protected Bitmap doInBackground(final Object... params) {
		final ByteArrayOutputStream outstr = (ByteArrayOutputStream) params[4];
		new YuvImage((byte[]) params[0], ImageFormat.NV21, (Integer) params[1], (Integer) params[2], null).compressToJpeg((Rect) params[3], 90, outstr);
		final Bitmap wycinek = BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), (BitmapFactory.Options) params[6]);
		return Bitmap.createBitmap(wycinek, 0, 0, wycinek.getWidth(), wycinek.getHeight(), (Matrix) params[5], true);
	}

	@Override
	protected void onPostExecute(final Bitmap bitmap) {
		imageV.setImageBitmap(bitmap);
	}
}
