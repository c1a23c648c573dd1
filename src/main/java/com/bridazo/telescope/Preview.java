package com.bridazo.telescope;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;

/**
 * The live camera preview, with the ImageView that shows the cropped frames in its place.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * The size the preview and the ImageView are laid out at.
	 */
	static Point previewSize = new Point();
	final ImageView imageV;
	Camera mCamera;
	boolean utworzonoPowierzchnie;

	public Preview(final Context context, final Camera camera) {
		super(context);
		mCamera = camera;
		imageV = new ImageView(context);
	}

	void SetImageViewVisibility(final boolean visible) {
		imageV.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Fits the camera frame, as the display shows it, into the screen, centred, for the preview
	 * and the ImageView alike.
	 */
	void SetLayoutParams(final SurfaceHolder holder, final int width, final int height) {
		final Camera.Size frame = Zoomer.csize;
		if (frame == null)
			return;
		final boolean obrocony = Zoomer.resultRotation % 180 != 0;
		final float frameW = obrocony ? frame.height : frame.width, frameH = obrocony ? frame.width : frame.height;
		final float skala = Math.min(Zoomer.canvasSize.x / frameW, Zoomer.canvasSize.y / frameH);
		previewSize.set((int) (frameW * skala), (int) (frameH * skala));
		setLayoutParams(new FrameLayout.LayoutParams(previewSize.x, previewSize.y, Gravity.CENTER));
		imageV.setLayoutParams(new FrameLayout.LayoutParams(previewSize.x, previewSize.y, Gravity.CENTER));
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		utworzonoPowierzchnie = true;
		if (mCamera != null) {
			try {
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
		SetLayoutParams(holder, width, height);
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		utworzonoPowierzchnie = false;
	}
}
