/*
 * Decodes JPEG bytes in the background, redraws the bitmap through the matrix with filtering and
 * writes it to the file as a quality-95 JPEG. Back on the UI thread, a file that was written is
 * handed to the media scanner so that galleries list it.
 */
package com.bridazo.telescope;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Turns a JPEG with the matrix and writes it to the file, then tells the gallery of it.
 * Parameters: target file, JPEG bytes, matrix, bitmap options.
 */
class DecodeCompressAndSendToFile extends AsyncTask<Object, Void, File> {
	private final Context context;

	DecodeCompressAndSendToFile(final Context context) {
		// Only the application context is kept, so the running task holds no activity.
		this.context = context.getApplicationContext();
	}

	@Override
	protected File doInBackground(final Object... params) {
		final File file = (File) params[0];
		final byte[] data = (byte[]) params[1];
		final Bitmap zdjecie = BitmapFactory.decodeByteArray(data, 0, data.length, (BitmapFactory.Options) params[3]);
		// decodeByteArray gives null for bytes it can't decode; then nothing is written or
		// scanned.
		if (zdjecie == null)
			return null;
		final Bitmap obrocone = Bitmap.createBitmap(zdjecie, 0, 0, zdjecie.getWidth(), zdjecie.getHeight(), (Matrix) params[2], true);
		try (FileOutputStream out = new FileOutputStream(file)) {
			obrocone.compress(Bitmap.CompressFormat.JPEG, 95, out);
			return file;
		} catch (final IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(final File file) {
		if (file != null)
			MediaScannerConnection.scanFile(context, new String[] { file.getPath() }, new String[] { "image/jpeg" }, null);
	}
}
