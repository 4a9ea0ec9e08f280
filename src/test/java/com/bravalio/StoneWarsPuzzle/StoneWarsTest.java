/*
 * Checks StoneWars under Robolectric against a recording engine shadow and a local ad server. It
 * covers what the start hands the engine and how the screen is laid out, and that frames, touches,
 * tilt and Back reach the engine with the right values. It also covers the engine requests picked
 * up by the 100 ms poll (pages, banner, exit dialog) and how pause, resume and destroy treat
 * polling, the sensor and the process. setUp clears the shared static state, and start builds a
 * fresh activity, optionally with an accelerometer. Calls that go through the GL thread are
 * awaited before the recorded calls are compared.
 */
package com.bravalio.StoneWarsPuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import stubs.AdServer;
import stubs.ShadowBravalioJNI;

@RunWith(RobolectricTestRunner.class)
public class StoneWarsTest {
	ActivityController<StoneWars> controller;
	StoneWars activity;
	ViewGroup layout;

	@Before
	public void setUp() throws Exception {
		ShadowBravalioJNI.reset();
		// The server and its purchases list outlive each test, so the list is cleared or
		// purchases.get(0) could read an earlier test's report.
		AdServer.purchases.clear();
		AdServer.start();
	}

	private void start(boolean withAccelerometer) {
		// Added before setup(), whose resume registers the listener; without an accelerometer none
		// is registered.
		if (withAccelerometer) {
			SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
			shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		}
		controller = Robolectric.buildActivity(StoneWars.class).setup();
		activity = controller.get();
		// Child 0 of the content view is the activity's own layout, whose children the tests index
		// by position.
		layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private void poll(int millis) {
		// Advances the paused main looper's clock by millis and runs what falls due, such as the
		// activity's polls and posted text updates; poll(0) runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The engine calls whose name matches, in order. */
	private List<String> engineCalls(String name) {
		List<String> calls = new ArrayList<String>();
		for (String call : ShadowBravalioJNI.calls) {
			// name is a regular expression matched against the call's first word, so
			// "gameAppMouse.*" picks all three touch calls.
			if (call.split(" ")[0].matches(name)) {
				calls.add(call);
			}
		}
		return calls;
	}

	@Test
	public void startHandsEngineItsFoldersAndLaysOutTheScreen() throws Exception {
		start(false);
		String apk = activity.getPackageManager().getPackageInfo("com.bravalio.StoneWarsPuzzle", 0).applicationInfo.sourceDir;
		// The folder and name setters must be the first five engine calls, in this order; the APK
		// path is passed both as package and as assets name.
		assertEquals(Arrays.asList("setAPKPackageName " + apk, "setLocaleName " + Locale.getDefault(), "setAssetsPackageName " + apk,
				"setExternalDir " + Environment.getExternalStorageDirectory(), "setDocumentDir " + activity.getFilesDir()),
				ShadowBravalioJNI.calls.subList(0, 5));

		assertEquals(3, layout.getChildCount());
		assertTrue(layout.getChildAt(0) instanceof BravaLioJNIView);
		AdView adView = (AdView) layout.getChildAt(1);
		assertEquals(activity.getString(R.string.ad_unit_id), adView.getAdUnitId());
		int[] rules = ((RelativeLayout.LayoutParams) adView.getLayoutParams()).getRules();
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.CENTER_HORIZONTAL]);
		// getTextSize is in pixels; dividing by scaledDensity gives back the 24 sp set.
		assertEquals(24f, ((TextView) layout.getChildAt(2)).getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity, 0.01f);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// The purchase report, with the MAC number and the package name
		assertTrue(AdServer.purchases.get(0), AdServer.purchases.get(0).matches("macAddress=[1-9][0-9]*&productDesp=com.bravalio.StoneWarsPuzzle"));
	}

	@Test
	public void rendererStartsEngineOnceThenStepsAndDrawsItAndShowsItsText() {
		start(false);
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(activity.mView, "mRenderer");
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 800);
		// A second size must not start the engine again.
		renderer.onSurfaceChanged(null, 800, 480);
		ShadowBravalioJNI.fontText = "Level 1";
		ShadowBravalioJNI.textPosY = 40;
		// 20 ms pass before the first frame, so it updates by 0.02, and 30 ms before the second,
		// giving 0.03; the last poll(0) runs the posted text update.
		poll(20);
		renderer.onDrawFrame(null);
		poll(30);
		renderer.onDrawFrame(null);
		poll(0);

		assertEquals(Arrays.asList("gameAppInit 480 800 1 0"), engineCalls("gameAppInit"));
		assertEquals(Arrays.asList("gameAppUpdate 0.02", "gameAppUpdate 0.03"), engineCalls("gameAppUpdate"));
		assertEquals(2, engineCalls("gameAppRender").size());
		TextView fontTextView = (TextView) layout.getChildAt(2);
		assertEquals("Level 1", fontTextView.getText().toString());
		assertEquals(40f, fontTextView.getY(), 0f);
	}

	private void touch(int action, float... xy) {
		// xy holds one x, y pair per pointer, and pointer ids run 0, 1, … in that order.
		int[] ids = new int[xy.length / 2];
		PointerCoords[] coords = new PointerCoords[ids.length];
		for (int index = 0; index < ids.length; index++) {
			ids[index] = index;
			coords[index] = new PointerCoords();
			coords[index].x = xy[2 * index];
			coords[index].y = xy[2 * index + 1];
		}
		activity.mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, ids.length, ids, coords, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void touchesReachEngineWithPointerIdsAndPositions() throws Exception {
		start(false);
		// The pointer index sits in the action's upper bits, so ACTION_POINTER_DOWN | secondFinger
		// means the finger at index 1 went down.
		int secondFinger = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(MotionEvent.ACTION_DOWN, 10, 20);
		touch(MotionEvent.ACTION_POINTER_DOWN | secondFinger, 10, 20, 30, 40);
		touch(MotionEvent.ACTION_MOVE, 15, 25, 30, 40);
		touch(MotionEvent.ACTION_POINTER_UP | secondFinger, 15, 25, 30, 40);
		touch(MotionEvent.ACTION_UP, 15, 25);
		touch(MotionEvent.ACTION_CANCEL, 5, 6);
		// The cancel is queued last, and queued events run in order, so once its call arrives all
		// earlier ones have too.
		ShadowBravalioJNI.awaitCall("gameAppMouseUp 0 5.0 6.0 5.0 6.0");

		// Expected: pointer actions report only the pointer that changed, the move reports only
		// pointer 0 though two are down, and cancel arrives as an up.
		assertEquals(Arrays.asList("gameAppMouseDown 0 10.0 20.0 10.0 20.0", "gameAppMouseDown 1 30.0 40.0 30.0 40.0",
				"gameAppMouseDragged 0 15.0 25.0 15.0 25.0", "gameAppMouseUp 1 30.0 40.0 30.0 40.0",
				"gameAppMouseUp 0 15.0 25.0 15.0 25.0", "gameAppMouseUp 0 5.0 6.0 5.0 6.0"), engineCalls("gameAppMouse.*"));
	}

	@Test
	public void tiltReachesEngineRemappedByRotation() throws Exception {
		start(false);
		// With no accelerometer, the activity registers no sensor listener.
		assertTrue(shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());

		start(true);
		SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 2, 5, 9 }).build());
		// At ROTATION_90 the same reading {2, 5, 9} is expected as (-y, x, z), that is (-5, 2, 9);
		// at ROTATION_0 it passes unchanged.
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 2, 5, 9 }).build());
		ShadowBravalioJNI.awaitCall("gameAppSetAcc -5.0 2.0 9.0");

		assertEquals(Arrays.asList("gameAppSetAcc 2.0 5.0 9.0", "gameAppSetAcc -5.0 2.0 9.0"), engineCalls("gameAppSetAcc"));
	}

	@Test
	public void backKeyReachesEngineAsKeyZero() throws Exception {
		start(false);
		activity.onBackPressed();
		ShadowBravalioJNI.awaitCall("gameAppKeyDown 0");

		assertEquals(Arrays.asList("gameAppKeyDown 0"), engineCalls("gameAppKeyDown"));
		// Back goes to the engine as key 0 and must not finish the activity.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void engineRequestsOpenBrowserAndStoreAndToggleBanner() {
		start(false);
		// Acting as the engine, the address is set for one 100 ms poll and then cleared, so the
		// activity sees it once.
		ShadowBravalioJNI.httpAddress = "http://example.com/news";
		poll(100);
		ShadowBravalioJNI.httpAddress = "";
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.com/news", browser.getDataString());

		ShadowBravalioJNI.appStoreAddress = "market://details?id=com.example.game";
		poll(100);
		ShadowBravalioJNI.appStoreAddress = "";
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.example.game", store.getDataString());
		// The store must open with FLAG_ACTIVITY_NO_HISTORY, so it leaves no entry in the back
		// stack.
		assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);

		View adView = layout.getChildAt(1);
		// Game state "Play" hides the banner and "Menu" shows it again, each after one poll.
		ShadowBravalioJNI.currentGameState = "Play";
		poll(100);
		assertEquals(View.INVISIBLE, adView.getVisibility());
		ShadowBravalioJNI.currentGameState = "Menu";
		poll(100);
		assertEquals(View.VISIBLE, adView.getVisibility());
	}

	@Test
	public void exitDialogNoKeepsGameYesFinishesIt() {
		start(false);
		ShadowBravalioJNI.popUpDialogBoxText = "exit";
		poll(100);
		ShadowBravalioJNI.popUpDialogBoxText = "";
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Do you want to exit StoneWars Puzzle ?", shadowOf(dialog).getMessage().toString());
		assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The button's dismissal goes through a handler message, so the looper must run before
		// isShowing is checked.
		poll(0);
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		ShadowBravalioJNI.popUpDialogBoxText = "exit";
		poll(100);
		// The same dialog object is expected to show again, so the activity reuses it rather than
		// building a new one.
		assertTrue(dialog.isShowing());
		assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		poll(0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pauseStopsPollingResumeRestartsItDestroyEndsProcess() {
		start(true);
		SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// After pause the listener is gone and polling stops: an address set now opens nothing,
		// however long the looper runs.
		controller.pause();
		assertFalse(shadowOf(sensorManager).hasListener(activity.accelerationSensorListener));
		ShadowBravalioJNI.httpAddress = "http://example.com/news";
		poll(300);
		assertNull(shadowOf(activity).getNextStartedActivity());
		controller.resume();
		// Resume restarts polling at once; poll(0) is enough to open the address waiting since the
		// pause.
		poll(0);
		assertEquals("http://example.com/news", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(shadowOf(sensorManager).hasListener(activity.accelerationSensorListener));
		assertEquals(Arrays.asList("gameAppResume", "gameAppPause", "gameAppResume"), engineCalls("gameApp(Pause|Resume)"));

		// onDestroy ends the process with System.exit; this security manager turns that into an
		// exception, so the JVM survives and the status is kept.
		ExitCatcher exitCatcher = new ExitCatcher();
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(exitCatcher);
		try {
			controller.pause().stop();
			assertThrows(RuntimeException.class, () -> controller.destroy());
		} finally {
			// Restored in finally, so a failed assertion leaves no exit-blocking manager for later
			// tests.
			System.setSecurityManager(previous);
		}
		assertEquals(0, exitCatcher.status);
		assertFalse(shadowOf(sensorManager).hasListener(activity.accelerationSensorListener));
		// gameAppDestroy as the last call shows the engine is destroyed before the exit.
		assertEquals("gameAppDestroy", ShadowBravalioJNI.calls.get(ShadowBravalioJNI.calls.size() - 1));
	}

	/** Stops System.exit and keeps its status (JDK 17); left uninstrumented, as its checks run inside Robolectric's own. */
	@DoNotInstrument
	static class ExitCatcher extends SecurityManager {
		/**
		 * -1 until checkExit runs, so a status of 0 proves exit was called with 0.
		 */
		int status = -1;

		@Override
		public void checkExit(int status) {
			this.status = status;
			throw new SecurityException("exit " + status);
		}

		@Override
		public void checkPermission(Permission permission) {
		}
	}
}
