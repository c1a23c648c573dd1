package com.bridazo.telescope;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

public class CameraUtils {
	/**
	 * Slider progress 100 crops the frame to a quarter of its width and height.
	 */
	private static final float maxSoftZoom = 4;

	/**
	 * The camera, or null when the device has none or it can't be opened.
	 */
	static Camera getCameraInstance(final int cameraID) {
		try {
			return cameraID < Camera.getNumberOfCameras() ? Camera.open(cameraID) : null;
		} catch (final RuntimeException e) { // zajęta przez inną aplikację
			e.printStackTrace();
			return null;
		}
	}

	static Camera.Parameters setParameters(final Camera.Parameters parameters) {
		parameters.setPreviewFormat(ImageFormat.NV21); // CropPreviewFrame reads NV21
		parameters.setPictureFormat(ImageFormat.JPEG);
		return parameters;
	}

	private static int getDisplayRotation(final Activity activity) {
		return activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
	}

	/**
	 * The display size as the sensor sees it: turned a quarter, width and height swap.
	 */
	static Point getRotatedDisplaySize(final Activity activity, final Point displaySize, final int cameraOrientation) {
		if ((cameraOrientation + getDisplayRotation(activity)) % 180 == 0)
			return new Point(displaySize);
		return new Point(displaySize.y, displaySize.x);
	}

	/**
	 * The size closest to the target's aspect ratio, and among those the one closest in height;
	 * null only for no sizes.
	 */
	static Camera.Size getOptimalPreviewSize(final List<Camera.Size> sizes, final Point target) {
		final double targetRatio = (double) target.x / target.y;
		Camera.Size optimal = null;
		double minRatioDiff = Double.MAX_VALUE, minHeightDiff = Double.MAX_VALUE;
		for (final Camera.Size size : sizes) {
			final double ratioDiff = Math.abs((double) size.width / size.height - targetRatio);
			final int heightDiff = Math.abs(size.height - target.y);
			if (ratioDiff < minRatioDiff - 0.01 || (ratioDiff < minRatioDiff + 0.01 && heightDiff < minHeightDiff)) {
				optimal = size;
				minRatioDiff = ratioDiff;
				minHeightDiff = heightDiff;
			}
		}
		return optimal;
	}

	/**
	 * Sets region to the centred part of the frame that progress (0..100) zooms to: 0 is the whole
	 * frame.
	 */
	static void UpdateZoomRegion(final Camera.Size frame, final int progress, final Rect region) {
		final float skala = 1 + (maxSoftZoom - 1) * progress / 100f;
		final int w = Math.max(2, (int) (frame.width / skala)), h = Math.max(2, (int) (frame.height / skala));
		final int left = (frame.width - w) / 2, top = (frame.height - h) / 2;
		region.set(left, top, left + w, top + h);
	}

	/**
	 * The display orientation that shows the camera's image upright; the front camera's is
	 * mirrored.
	 */
	static int getResultRotation(final Activity activity, final Camera.CameraInfo info) {
		final int degrees = getDisplayRotation(activity);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			return (360 - (info.orientation + degrees) % 360) % 360;
		return (info.orientation - degrees + 360) % 360;
	}

	/**
	 * Takes a picture and returns the new capture gate: false until the camera's callbacks open
	 * it again. In the cropped view the cropped image on screen is what is saved. The picture is
	 * taken on the next pass of the UI thread, so that callbacks that come at once still find the
	 * gate closed.
	 */
	static boolean zrobZdjecie(final Camera camera, final boolean trybPreview, final boolean moznaRobicFote, final Camera.ShutterCallback shutterCallback,
			final Camera.PictureCallback pictureCallback, final ImageView imageV, final Activity activity) {
		if (!moznaRobicFote || camera == null)
			return moznaRobicFote;
		if (!trybPreview && imageV.getDrawable() instanceof BitmapDrawable) {
			final File targetFile = App.getOutputMediaFile(activity, activity.getString(R.string.app_name));
			if (targetFile != null) {
				final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				((BitmapDrawable) imageV.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
				new DecodeCompressAndSendToFile(activity).execute(targetFile, jpeg.toByteArray(), new Matrix(), App.setUpBitmapOptions());
			}
		}
		imageV.post(new Runnable() {
			@Override
			public void run() {
				camera.takePicture(shutterCallback, null, pictureCallback);
			}
		});
		return false;
	}

	/**
	 * Stops and releases the camera and unhooks the preview; returns null for the caller's field.
	 */
	static Camera releaseCamera(final Camera camera, final Preview preview) {
		if (preview != null)
			preview.getHolder().removeCallback(preview);
		if (camera != null) {
			camera.setPreviewCallbackWithBuffer(null);
			camera.stopPreview();
			camera.release();
		}
		return null;
	}

	static Camera releaseAndNull(final Camera camera) {
		return releaseCamera(camera, null);
	}
}
