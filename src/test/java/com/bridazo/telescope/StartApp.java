package com.bridazo.telescope;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts the app as a user does, with Robolectric as the device: the launcher opens Splash, the
 * permission prompts are answered "Allow", and Zoomer is started from the intent Splash sends.
 * Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.Surface.class)
public class StartApp {

	/** The display's surface, which Robolectric leaves out: its frame is the view's size. */
	@Implements(SurfaceView.class)
	public static class Surface extends ShadowSurfaceView {
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Rect getSurfaceFrame() {
				return new Rect(0, 0, realView.getWidth(), realView.getHeight());
			}
		};

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}

		@Override
		public FakeSurfaceHolder getFakeSurfaceHolder() {
			return holder;
		}
	}

	/** The device's camera 0, a back camera turned a quarter like most phones'. */
	static void addBackCamera() {
		final Camera.CameraInfo info = new Camera.CameraInfo();
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
	}

	/** Answers the activity's last permission prompt, granting it or not. */
	static void answer(final Activity activity, final boolean allow) {
		final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (allow)
			shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
	}

	/** Starts the activity from the intent and lets its preview's surface come up. */
	static <T extends Activity> ActivityController<T> startWithSurface(final Class<T> type, final Intent intent) {
		final ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		final Preview preview = preview(controller.get());
		final SurfaceHolder holder = preview.getHolder();
		for (final SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, holder.getSurfaceFrame().width(), holder.getSurfaceFrame().height());
		}
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Splash has the focus back from the permission prompts while the ad answers. */
	static void waitForTheAd(final ActivityController<?> splash) {
		splash.windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Zoomer's camera preview: the first view of its content. */
	static Preview preview(final Activity zoomer) {
		final ViewGroup content = zoomer.findViewById(android.R.id.content);
		return (Preview) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	@Test
	public void start() {
		addBackCamera();
		final ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		final Activity splash = controller.get();
		answer(splash, true);
		answer(splash, true);
		waitForTheAd(controller);
		final Intent next = shadowOf(splash).getNextStartedActivity();
		final Activity zoomer = startWithSurface(Zoomer.class, next).get();
		System.out.println("On screen: " + zoomer.getLocalClassName() + ", camera preview " + Zoomer.csize.width + "x" + Zoomer.csize.height
				+ " turned " + Zoomer.resultRotation + "°");
		print(zoomer.getWindow().getDecorView().findViewById(android.R.id.content), "");
	}

	private static void print(final View view, final String indent) {
		String line = indent + view.getClass().getSimpleName() + (view.getId() > 0 ? " " + view.getResources().getResourceEntryName(view.getId()) : "")
				+ " " + view.getWidth() + "x" + view.getHeight() + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)");
		if (view instanceof TextView)
			line += " \"" + ((TextView) view).getText() + "\"";
		if (view instanceof ProgressBar)
			line += " " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax();
		System.out.println(line);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
