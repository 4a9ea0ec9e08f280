/*
 * Runs StoneWars under Robolectric for one short session against a recording engine shadow and a
 * local ad server, and prints what happened instead of asserting anything. The test calls the
 * renderer itself after reading it out of the view. It then sends a tap and Back, advances the
 * main looper past several polls, and pauses and stops the activity. The output lists each child
 * of the activity's layout, the text view's text, y and size, every recorded engine call and the
 * purchase reports.
 */
package com.bravalio.StoneWarsPuzzle;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.AdServer;
import stubs.ShadowBravalioJNI;

/**
 * The start, kept out of the plain test run (mvn -q test -Dtest=StoneWarsStart): Robolectric hosts
 * StoneWars, and this class does the rest of the host's part, then prints what the screen holds and
 * what reached the engine stand-in and the ad server stand-in. It does not destroy the activity,
 * as onDestroy ends the process.
 */
@RunWith(RobolectricTestRunner.class)
public class StoneWarsStart {
	@Test
	public void start() throws Exception {
		AdServer.start();
		// The shadow's fields are static, so calls and request strings left by an earlier test in
		// the same JVM are cleared first.
		ShadowBravalioJNI.reset();
		// Acting as the engine: some text to show, and the game in play
		ShadowBravalioJNI.fontText = "Level 1";
		ShadowBravalioJNI.textPosY = 40;
		ShadowBravalioJNI.currentGameState = "Play";

		ActivityController<StoneWars> controller = Robolectric.buildActivity(StoneWars.class).create().start().resume().visible();
		StoneWars activity = controller.get();

		// The GL thread's part: a surface size and a few frames
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(activity.mView, "mRenderer");
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 800);
		for (int frame = 0; frame < 3; frame++) {
			// Each 16 ms step advances the clock used for the frame's elapsed time and runs the
			// text update the previous frame posted.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			renderer.onDrawFrame(null);
		}

		// A tap, then the Back key
		long now = SystemClock.uptimeMillis();
		activity.mView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
		activity.mView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 200, 0));
		activity.onBackPressed();
		// The key goes through queueEvent, so it may arrive later; waiting for it keeps it in the
		// printed calls.
		ShadowBravalioJNI.awaitCall("gameAppKeyDown 0");

		// The 100 ms poll, a few times
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
		controller.pause().stop();

		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("Screen of " + activity.getLocalClassName() + ":");
		for (int index = 0; index < layout.getChildCount(); index++) {
			View view = layout.getChildAt(index);
			System.out.println("  " + view.getClass().getSimpleName() + (view.getVisibility() == View.VISIBLE ? ", visible" : ", hidden"));
		}
		TextView fontTextView = (TextView) layout.getChildAt(layout.getChildCount() - 1);
		System.out.println("  text \"" + fontTextView.getText() + "\" at y " + fontTextView.getY() + ", size " + fontTextView.getTextSize() + " px");
		System.out.println("Engine calls:");
		for (String call : ShadowBravalioJNI.calls) {
			System.out.println("  " + call);
		}
		System.out.println("Purchase reports: " + AdServer.purchases);
	}
}
