/*
 * Drives the native engine from a GLSurfaceView through BravalioJNI's static calls. The renderer
 * starts the engine once, at the first surface size. On every frame it passes the seconds since
 * the previous frame, has the engine draw, and reads back the engine's text and text height for
 * the text view. Pause and resume are forwarded to the engine. onDestroy is not a View callback,
 * so the owner must call it. Input goes through queueEvent, so touch, tilt and key calls reach the
 * engine on the GL thread, in the order they were queued and between frames.
 */
package com.bravalio.StoneWarsPuzzle;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.Log;
import android.widget.TextView;

import com.bravalio.jni.BravalioJNI;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's surface: the renderer starts, steps and draws the engine on the GL thread, and
 * the engine's text is shown in the given text view.
 */
public class BravaLioJNIView extends GLSurfaceView {
	InputData inputdata = new InputData();
	private TextView mFontTextView;

	public BravaLioJNIView(Context context, TextView fontTextView) {
		super(context);
		mFontTextView = fontTextView;

		setRenderer(new Renderer() {
			// Holds gameAppInit's result, so a failed start is retried on the next size change and
			// a successful one is never repeated: 480x800 then 800x480 calls gameAppInit only
			// once.
			boolean mStarted = false;
			long mLastFrameTime;

			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				Log.d("BravaLioJNI", "surface " + width + "x" + height);
				if (!mStarted) {
					mStarted = BravalioJNI.gameAppInit(width, height, 1, 0);
				}
				// Reset here so the first frame after a surface change steps only by the time
				// since the change, not by any earlier gap.
				mLastFrameTime = SystemClock.uptimeMillis();
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				long now = SystemClock.uptimeMillis();
				// Milliseconds become seconds: frames 20 ms apart give 0.02.
				BravalioJNI.gameAppUpdate((now - mLastFrameTime) / 1000.0f);
				mLastFrameTime = now;
				BravalioJNI.gameAppRender();

				final String text = BravalioJNI.getFontText();
				final float textPosY = BravalioJNI.getTextPosY();
				// A TextView may only be changed on the UI thread, so the values read here on the
				// GL thread are captured in finals and posted there.
				mFontTextView.post(new Runnable() {
					public void run() {
						mFontTextView.setText(text);
						mFontTextView.setY(textPosY);
					}
				});
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		BravalioJNI.gameAppPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		BravalioJNI.gameAppResume();
	}

	public void onDestroy() {
		BravalioJNI.gameAppDestroy();
	}

	/**
	 * Hands input to the engine on the GL thread, where the engine runs.
	 */
	class InputData {
		public void setMouseDown(final int pointerID, final float x, final float y, final float pressure, final float touchSize) {
			queueEvent(new Runnable() {
				public void run() {
					BravalioJNI.gameAppMouseDown(pointerID, x, y, pressure, touchSize);
				}
			});
		}

		public void setMouseDragged(final int pointerID, final float x, final float y, final float pressure, final float touchSize) {
			queueEvent(new Runnable() {
				public void run() {
					BravalioJNI.gameAppMouseDragged(pointerID, x, y, pressure, touchSize);
				}
			});
		}

		public void setMouseUp(final int pointerID, final float x, final float y, final float pressure, final float touchSize) {
			queueEvent(new Runnable() {
				public void run() {
					BravalioJNI.gameAppMouseUp(pointerID, x, y, pressure, touchSize);
				}
			});
		}

		public void setAcc(final float x, final float y, final float z) {
			queueEvent(new Runnable() {
				public void run() {
					BravalioJNI.gameAppSetAcc(x, y, z);
				}
			});
		}

		public void setKeyDown(final int keyCode) {
			queueEvent(new Runnable() {
				public void run() {
					BravalioJNI.gameAppKeyDown(keyCode);
				}
			});
		}
	}
}
