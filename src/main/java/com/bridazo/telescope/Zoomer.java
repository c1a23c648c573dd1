/*
 * Runs a camera preview with a zoom slider, a shutter button and a gallery button. When the camera
 * supports zoom, the slider drives hardware zoom. Otherwise, or when the checkbox is ticked, each
 * preview frame is cropped to rect by a CropPreviewFrame task and shown in mPreview.imageV above
 * the surface. The camera is opened and configured in przygotujKamere and released in onPause;
 * onResume reopens it and rebuilds the view tree, listeners and callbacks. Several static fields
 * (csize, resultRotation, canvasSize, trybPreview, zoomSupp) hold camera state that is visible
 * beyond a single instance.
 */
package com.bridazo.telescope;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

public class Zoomer extends Activity implements Camera.PreviewCallback {
	private boolean uprawnieniaAparat;
	private CheckBox wlacznik;
	private int wartoscZoom;
	private SeekBar slider;
	private Zoomer activity;
	private FrameLayout widok;
	private Resources res;
	/**
	 * Both are static, so the values set by the latest przygotujKamere are shared by all
	 * instances. zoomSupp tells whether hardware zoom exists, and trybPreview, which starts equal
	 * to it, decides whether onPictureTaken writes a file.
	 */
	private static boolean trybPreview, zoomSupp;
	private Camera mCamera;
	private Camera.Parameters parameters;
	/**
	 * This gate is shared by the shutter path and onPreviewFrame. CameraUtils.zrobZdjecie returns
	 * its new value, and the picture and shutter callbacks set it back to true; while it is false,
	 * no frames are cropped.
	 */
	private boolean moznaRobicFote = true;
	private Camera.PictureCallback mPicture;
	private Camera.ShutterCallback shutterCallback;
	private int maxZoom;
	int cameraID = 0;
	private Preview mPreview;
	/**
	 * The zoom region handed to every crop task; it starts as the full window and
	 * CameraUtils.UpdateZoomRegion updates it from csize and the slider value.
	 */
	private Rect rect;
	/**
	 * The transform for decoded images: a horizontal mirror for a front camera, followed by a
	 * rotation of resultRotation degrees.
	 */
	private Matrix mtx;
	/**
	 * A single output stream is reused by every crop task; onPreviewFrame resets it before
	 * starting the next task.
	 */
	private final ByteArrayOutputStream outstr = new ByteArrayOutputStream();
	private BitmapFactory.Options options = new BitmapFactory.Options();
	static int resultRotation;
	static Camera.Size csize;
	static Point canvasSize = new Point(), rotatedCanvasSize = new Point();
	View.OnSystemUiVisibilityChangeListener listenerUI;
	/**
	 * Holds the latest crop task so that onPreviewFrame can check whether it is still running.
	 */
	AsyncTask cropFrameTask;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		res = getResources();
		activity = this;
		options = App.setUpBitmapOptions();

		CameraUtils.releaseAndNull(mCamera);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		App.hideSystemUI(getWindow(), listenerUI);

		canvasSize = App.getWindowResolution(this);
		rect = new Rect(0, 0, canvasSize.x, canvasSize.y);

		// The camera must be configured before the view tree is built, because prepareContentView
		// hands mCamera to Preview and reads zoomSupp to decide whether the image layer is
		// visible.
		przygotujKamere();

		widok = prepareContentView(widok);
		setContentView(widok);
		// A task that has not yet been executed gives onPreviewFrame a status to test (PENDING)
		// before any frame has been cropped.
		cropFrameTask = new CropPreviewFrame(mPreview.imageV);

		App.showAdWhenLoaded();

		// initViews looks up views from the inflated surface_zoomer layout, so it must run after
		// setContentView.
		initViews();

		// updateSizes recomputes sizes and orientation whenever the system bars appear or
		// disappear.
		listenerUI = new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(final int flags) {
				updateSizes();
			}
		};

	}

	/**
	 * Layers from bottom to top are the camera surface, the image view that shows cropped frames,
	 * and the controls from surface_zoomer. A new FrameLayout is built on every call, replacing
	 * the argument.
	 */
	FrameLayout prepareContentView(FrameLayout widok) {
		widok = new FrameLayout(this);
		mPreview = new Preview(this, mCamera);
		View suwakWidok = LayoutInflater.from(this).inflate(R.layout.surface_zoomer, null);

		widok.removeAllViews();
		widok.addView(mPreview);

		widok.addView(mPreview.imageV);

		mPreview.SetImageViewVisibility(!zoomSupp); //imageview widoczny tylko, gdy brak sprzętowego zoomu
		widok.addView(suwakWidok);
		return widok;
	}

	/**
	 * uprawnieniaAparat holds the storage-write permission, refreshed in onResume; without it, a
	 * tap asks for that permission with code 102 instead of shooting.
	 */
	private void zrobZdjecie() {
		if (uprawnieniaAparat) {
			moznaRobicFote = CameraUtils.zrobZdjecie(mCamera, trybPreview, moznaRobicFote, shutterCallback, mPicture, mPreview.imageV, activity);
		} else { //zapytaj o uprawnienia
			App.zapytajOuprawnienia(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 102);
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		case 102: {
			// Only a denial leads to a rationale dialog; the boolean passed to App.showRationale
			// says whether "never ask again" was chosen.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
				final String tip = permissions[0];
				if (!shouldShowRequestPermissionRationale(tip)) {// "never ask again" is checked
					App.showRationale(activity, tip, R.string.permission_denied_storage, true);
				} else {
					if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(tip)) {
						App.showRationale(activity, tip, R.string.permission_denied_storage, false);
					}
				}
			}
		}

		}
	}

	/**
	 * Runs again on every onResume after a new content view, so all listeners and callbacks are
	 * rebuilt and the slider and checkbox start at 0 and unchecked.
	 */
	void initViews() {
		slider = findViewById(R.id.seekBar1);
		slider.setProgress(0);
		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			float progressChanged = 0;

			@Override
			public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
				progressChanged = progress;
				wartoscZoom = progress;

				// The crop region follows the slider in every mode; hardware zoom is set in
				// addition when the camera supports it.
				CameraUtils.UpdateZoomRegion(csize, wartoscZoom, rect);

				if (zoomSupp) {
					// The progress is scaled to the camera's zoom range; for example, progress 50
					// with maxZoom 60 gives setZoom(30), since 50/100*60 = 30.
					parameters.setZoom((int) ((progressChanged / 100f) * maxZoom));
					if (mCamera != null)
						mCamera.setParameters(parameters);
				}
			}

			@Override
			public void onStartTrackingTouch(final SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {

			}
		});

		wlacznik = findViewById(R.id.checkBox1);
		wlacznik.setChecked(false);

		// Without hardware zoom the checkbox has nothing to switch, because the cropped image
		// layer is always used.
		if (!zoomSupp)
			wlacznik.setVisibility(View.INVISIBLE);

		wlacznik.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				// Ticking the checkbox shows the cropped image layer and clears trybPreview, so
				// onPictureTaken does not save pictures. The 1x1 black bitmap blanks the layer
				// until the first cropped frame arrives.
				mPreview.SetImageViewVisibility(isChecked);
				trybPreview = !isChecked;

				if (!trybPreview) {
					final int[] pikselAlpha = new int[] { Color.BLACK };
					final Bitmap newBitmap = Bitmap.createBitmap(pikselAlpha, 1, 1, Bitmap.Config.RGB_565);
					mPreview.imageV.setImageBitmap(newBitmap);
					mPreview.imageV.setBackgroundColor(Color.BLACK);
				}

			}

		});

		mPicture = new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(final byte[] data, final Camera camera) {
				// Without trybPreview the JPEG is dropped. The preview is restarted and shooting
				// is re-enabled, because taking a picture stops the preview.
				if (!trybPreview) {
					moznaRobicFote = true;
					camera.startPreview();
					return;
				}
				final File targetFile = App.getOutputMediaFile(activity, res.getString(R.string.app_name));
				if (targetFile == null) { //nie udalo sie utworzyc pliku
					moznaRobicFote = true;
					camera.startPreview();
					return;
				}

				// Decoding, transforming with mtx and writing the file run in an AsyncTask off the
				// UI thread; the preview restarts immediately rather than after the file is
				// written.
				new DecodeCompressAndSendToFile(activity).execute(targetFile, data, mtx, options);

				camera.startPreview();
				moznaRobicFote = true;
			}
		};

		shutterCallback = new Camera.ShutterCallback() {
			@Override
			public void onShutter() {
				if (!trybPreview)
					moznaRobicFote = true;
			}
		};

		final ImageView migawka = findViewById(R.id.imageView1);
		migawka.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				zrobZdjecie();
			}
		});

		final ImageView folder = findViewById(R.id.imageView2);
		folder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				App.OpenGallery(activity);
			}
		});

	}

	/**
	 * Opens a camera only if none is held, so calls from onResume or restartCamera reuse an open
	 * one. If opening fails, the warning dialog ends the activity.
	 */
	private void przygotujKamere() {
		if (mCamera == null) {
			mCamera = CameraUtils.getCameraInstance(cameraID);
		}

		if (mCamera == null) {
			pokazOstrzezenie();
		} else {
			parameters = mCamera.getParameters(); //zwraca tez informacje o sprzecie
			parameters = CameraUtils.setParameters(parameters);
			zoomSupp = parameters.isZoomSupported();
			if (zoomSupp) {
				maxZoom = parameters.getMaxZoom();
			}
			trybPreview = zoomSupp;

			final Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraID, info);
			ustawRozmiarKamery(info);

			// Parameters are applied only after ustawRozmiarKamery has put the chosen preview and
			// picture sizes into them.
			mCamera.setParameters(parameters); //ladowanie wybranych ustawien
			mCamera.setPreviewCallbackWithBuffer(this);

			ustawOrientacjeKamery(info);

			// Buffer size example: a 1280x720 preview at 12 bits per pixel needs 921600 * 12 / 8 =
			// 1382400 bytes.
			final double rozmiarKlatki = csize.height * csize.width; //szer*wys klatki podglądu
			final double bitsPerPixel = ImageFormat.getBitsPerPixel(mCamera.getParameters().getPreviewFormat());
			// iloczyn rozmiaru klatki w pikselach i bajtów na piksel to rozmiar bufora
			final int bufforSize = (int) (rozmiarKlatki * (bitsPerPixel / 8));

			// With a single buffer, a new frame is delivered only after onPreviewFrame hands the
			// previous buffer back.
			for (int i = 0; i < 1; i++) { // tylko 1 bufor
				mCamera.addCallbackBuffer(new byte[bufforSize]);
			}
		}
	}

	private void ustawRozmiarKamery(final Camera.CameraInfo info) {
		final List<Camera.Size> availableSizes = parameters.getSupportedPreviewSizes(); // wszystkie dostepne rozmiary
		Camera.Size rec = null;

		final Camera.Size picSize;

		if (availableSizes == null) { // brak obslugi wielkosci klatek
			pokazOstrzezenie();
		} else {
			// Candidate sizes are matched against the display size rotated by the sensor's
			// orientation from CameraInfo.
			rotatedCanvasSize = CameraUtils.getRotatedDisplaySize(this, canvasSize, info.orientation);
			rec = CameraUtils.getOptimalPreviewSize(availableSizes, rotatedCanvasSize);
			picSize = CameraUtils.getOptimalPreviewSize(parameters.getSupportedPictureSizes(), rotatedCanvasSize);
			// When no optimal size is found, the first listed preview size is used.
			if (rec == null)
				rec = availableSizes.get(0);
			csize = rec;
			parameters.setPreviewSize(csize.width, csize.height);
			parameters.setPictureSize(picSize.width, picSize.height);
			CameraUtils.UpdateZoomRegion(csize, wartoscZoom, rect);

		}

	}

	private void ustawOrientacjeKamery(final Camera.CameraInfo info) {
		Log.e(App.debugTAG, "*********" + "\t\t\t ustawOrientacjeKamery() resultRotation i mtx");
		resultRotation = CameraUtils.getResultRotation(this, info);

		mtx = new Matrix(); //do lustrzanego odbicia
		// The scale is applied before the rotation, because postScale and postRotate take effect
		// in the order they are called.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			mtx.postScale(-1, 1);
		mtx.postRotate(resultRotation);


		if (mCamera != null) {
			try {
				// The preview is stopped around setDisplayOrientation, and exceptions are only
				// printed, so a failure here does not end the activity.
				mCamera.stopPreview();
				mCamera.setDisplayOrientation(resultRotation);
				mCamera.startPreview();
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("ZOOMIN+", "***********\t***********\t***********\t***********\t***********\t***********\t\t\tonDestroy() ----> isChangingConfigurations?"
				+ isChangingConfigurations());
		// The camera is released here as well as in onPause.
		mCamera = CameraUtils.releaseCamera(mCamera, mPreview);
	}

	@Override
	public void onBackPressed() {
		// Back does not leave directly; the decision is passed to App.showExitDialog.
		App.showExitDialog(this, "Closing " + res.getString(R.string.app_name));
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
				|| newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

			Log.e("ZOOMIN+", "***********\t***********\t***********\t***********\t***********\t***********\t\t\tnewConfig.orientation\n*********");
			updateSizes();
		}
	}

	/**
	 * Called on orientation changes and system-bar visibility changes. It reapplies the display
	 * orientation and resizes the preview to its current surface frame. rotatedCanvasSize is
	 * derived from the window resolution, while canvasSize ends up holding the screen resolution.
	 */
	public void updateSizes() {
		if (mCamera == null) // no camera: the "sorry" dialog is up
			return;
		final Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraID, info);
		canvasSize = App.getWindowResolution(this);
		rotatedCanvasSize = CameraUtils.getRotatedDisplaySize(this, canvasSize, info.orientation);
		canvasSize = App.getScreenResolution(Zoomer.this);
		ustawOrientacjeKamery(info);
		mPreview.SetLayoutParams(mPreview.getHolder(), mPreview.getHolder().getSurfaceFrame().width(), mPreview.getHolder().getSurfaceFrame().height());
	}

	/**
	 * Reopens the camera and reattaches it to the existing Preview without recreating any views.
	 * When mPreview.utworzonoPowierzchnie is set, the preview display is attached and started here
	 * directly.
	 */
	public void restartCamera() {
		if (mCamera != null) {
			try {
				mCamera.stopPreview();
			} catch (final Exception e) {
			}

			canvasSize = App.getWindowResolution(this);
			rect = new Rect(0, 0, canvasSize.x, canvasSize.y);
			przygotujKamere();

			mPreview.mCamera = mCamera;

			mPreview.getHolder().addCallback(mPreview);
			if (mPreview.utworzonoPowierzchnie) {
				Log.e("Zoomer", "restartCamera " + "\tutworzonoPowierzchnie TRUE /\t mCam NULL? " + (mCamera == null));
				if (mCamera != null) {
					try {
						mCamera.setPreviewDisplay(mPreview.getHolder());
					} catch (final IOException e) {
						e.printStackTrace();
					}
					mCamera.startPreview();
				}

				mPreview.SetLayoutParams(mPreview.getHolder(), mPreview.getHolder().getSurfaceFrame().width(), mPreview.getHolder().getSurfaceFrame().height());
			}
		}
	}

	@Override
	protected void onPause() {
		App.dialogDismiss();
		App.interstitialCanceled = true;
		// Cleared before release, so that mPreview no longer refers to the camera being released.
		mPreview.mCamera = null;
		mCamera = CameraUtils.releaseCamera(mCamera, mPreview);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		App.hideSystemUI(getWindow(), listenerUI);

		// Read on each resume, so a permission granted while the activity was paused applies to
		// the next shot.
		uprawnieniaAparat = App.czyPrzyznanoUprawnienia(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

		canvasSize = App.getWindowResolution(this);
		// Reopens the camera released in onPause, then rebuilds the whole view tree and listeners
		// around it.
		przygotujKamere();
		widok = prepareContentView(widok);
		setContentView(widok);
		initViews();
		if (wlacznik.isChecked())
			trybPreview = false;

		mPreview.getHolder().addCallback(mPreview);
		// If the surface already exists, the camera is attached and started here; otherwise only
		// diagnostics are logged.
		if (mPreview.utworzonoPowierzchnie) {
			Log.e("Zoomer", "onResume " + "\tutworzonoPowierzchnie TRUE /\t mCam NULL? " + (mCamera == null));
			if (mCamera != null) {
				try {
					mCamera.setPreviewDisplay(mPreview.getHolder());
				} catch (final Exception e) {
					e.printStackTrace();
				}
				mCamera.startPreview();
			}

		} else {
			Log.e("Zoomer", "onResume " + "utworzonoPowierzchnie FALSE! \tisActivated? " + mPreview.isActivated() + "\t isEnabled?" + mPreview.isEnabled() + "\t isDirty?"
					+ mPreview.isDirty() + "\t isLayoutRequested?" + mPreview.isLayoutRequested());

			Log.e("Zoomer", "mPreview:" + mPreview.toString());
			Log.e("Zoomer", "mPreview.getHolder:" + mPreview.getHolder().toString());
			Log.e("Zoomer", "mPreview.imageV:" + mPreview.imageV.toString());

		}

		App.dialogShow();

	}

	@Override
	public void onPreviewFrame(final byte[] data, final Camera camera) {
		// Frames are cropped only when no shot is in progress and the image layer is in use:
		// always without hardware zoom, and otherwise only with the checkbox ticked.
		if (moznaRobicFote) {
			if ((!zoomSupp) || ((zoomSupp) && wlacznik.isChecked())) {
				// nowa klatka jest przetwarzana tylko, gdy poprzednie zadanie już nie działa
				if (cropFrameTask.getStatus() != AsyncTask.Status.RUNNING) {
					// A pending task, such as the one from onCreate that never ran, is cancelled
					// before it is replaced.
					if (cropFrameTask.getStatus() == AsyncTask.Status.PENDING)
						cropFrameTask.cancel(true);

					outstr.reset();

					// The task gets a copy: the buffer goes back to the camera below and is refilled.
					cropFrameTask = new CropPreviewFrame(mPreview.imageV).execute(data.clone(), csize.width,
							csize.height, rect, outstr, mtx, options,
							Preview.previewSize);

				}
			}
		}
		// The buffer is returned on every frame, processed or not; with the single buffer from
		// przygotujKamere, skipping this would stop further frame callbacks.
		try {
			camera.addCallbackBuffer(data); //oddanie bufora kamerze
		} catch (Exception e) {
		}

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Shown when no camera or no preview sizes are available; confirming releases any camera and
	 * closes the activity.
	 */
	private void pokazOstrzezenie() {
		final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.cancel();
				mCamera = CameraUtils.releaseCamera(mCamera, mPreview);
				finish();
			}
		};
		App.showSorryDialog(this, res.getString(R.string.no_cam), clickListener);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		// Volume keys move the slider by 20, clamped between 0 and the slider maximum. setProgress
		// fires onProgressChanged, so the zoom follows. Example: at 90 with a maximum of 100,
		// volume up gives 110, which is clamped to 100.
		int delta = slider.getProgress();

		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			delta -= 20;
			if (delta < 0)
				delta = 0;
			slider.setProgress(delta);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			delta += 20;
			if (delta > slider.getMax())
				delta = slider.getMax();
			slider.setProgress(delta);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			zrobZdjecie();
			return true;
		} else

			return super.onKeyDown(keyCode, event); //pozostałe klawisze mają domyślne akcje
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		// OnWindowFocusChanged event. Called when the current Window of the
		// activity gains or loses focus.
		super.onWindowFocusChanged(hasFocus);
	}

	static void finishActivity() {

	}


}
