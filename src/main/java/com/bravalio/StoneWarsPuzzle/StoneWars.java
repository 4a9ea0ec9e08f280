/*
 * Runs a native game inside an Android activity. onCreate passes the package, locale and storage
 * paths to the native bridge, then builds a layout holding the game view, a bottom-centered banner
 * ad and a text view. It also attaches touch and accelerometer input, which is forwarded into the
 * view's input data. onResume registers the sensor, starts audio, analytics and the ad, and starts
 * a handler loop that polls the native side every 100 ms for URLs, a pop-up request and the game
 * state. onPause stops these again. The static language field is set in initDirectories and read
 * by the dialog text helpers.
 */
package com.bravalio.StoneWarsPuzzle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravalio.UserImport.EFUImBannerView;
import com.bravalio.jni.BravalioJNI;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.List;

import org.fmod.FMODAudioDevice;

public class StoneWars extends Activity {
	static {
		System.loadLibrary("fmodex");
	}

	/**
	 * Started in onResume and stopped in onPause, so audio runs only while the activity is in the
	 * foreground.
	 */
	private FMODAudioDevice mFMODAudioDevice = new FMODAudioDevice();

	/**
	 * When false, the banner is still created and loaded but is not added to the layout.
	 */
	final static public boolean SHOW_AD = true;

	BravaLioJNIView mView;
	int screenWidth = -1;
	int screenHeight = -1;
	int width;
	int height;
	float screenDPI = 0.0f;
	int adSizeHeight = 0;
	int adSizeWidth = 0;
	String lastState = "";
	boolean isAdReceived = false;
	/**
	 * Starts true because the banner is visible after creation. The poll loop clears it when the
	 * state is "Play", so the banner is shown again only once, on the first non-"Play" state after
	 * that.
	 */
	boolean adIsShowing = true;
	boolean shouldMoveDownward = false;
	boolean shouldMoveUpward = false;
	boolean isAdViewInAction = false;

	final int admobShowingDuration = 160;
	final int speedY = 5;
	int targetPosition = 0;
	/**
	 * Top padding that resetAdMobView restores on the banner.
	 */
	int initialPosition = 0;

	// >>>FOR ADMOB TEST PURPOSE
	int admodTestCounter = 0;

	// <<<FOR ADMOB TEST PURPOSE

	// >>> FLURRY
	private final String flurryAPIKey = "YOUR_FLURRY_API_KEY";

	// <<< FLURRY

	// Accleration sensor
	SensorManager sensorManager = null;
	boolean accelerationSensorPresent = false;
	SensorEventListener accelerationSensorListener = null;
	Sensor accelerationSensor;
	float gravity_x;
	float gravity_y;
	float gravity_z;

	// Touch Sensor handle here
	int primaryTouch = -1;
	/**
	 * Position of the 320x480 game area inside the display, computed in initTouchSensor and
	 * clamped to zero or more.
	 */
	int touch_Offset_X;
	int touch_Offset_Y;
	float adjustedTouchPtX;
	float adjustedTouchPtY;
	float absoluteTouchPtX;
	float absoluteTouchPtY;

	// The Original resolution of the game engine
	final int GAME_WIDTH = 320;
	final int GAME_HEIGHT = 480;
	/**
	 * Subtracted from the display height on API 11 and later before the vertical offset is
	 * computed.
	 */
	final int ANDROID_3_NETVIGATION_BAR_HEIGHT = 48;

	/**
	 * Must run after mView exists. Example on API 11 or later with an 800-pixel display: height is
	 * 752 and touch_Offset_Y is 752 - 480 = 272. A 480-pixel-wide display gives touch_Offset_X =
	 * 240 - 160 = 80.
	 */
	public void initTouchSensor() {
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;

		Display display = getWindowManager().getDefaultDisplay();
		width = display.getWidth();
		// Below API 8 neither branch runs, so height keeps its current value.
		if (currentapiVersion >= android.os.Build.VERSION_CODES.FROYO && currentapiVersion < android.os.Build.VERSION_CODES.HONEYCOMB) {
			height = display.getHeight();
		} else if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			height = (display.getHeight() - ANDROID_3_NETVIGATION_BAR_HEIGHT);
		}

		touch_Offset_X = width / 2 - GAME_WIDTH / 2;
		touch_Offset_Y = height - GAME_HEIGHT;
		// A display narrower than 320 or shorter than 480 would give a negative offset, so it is
		// clamped to 0.
		if (touch_Offset_X < 0)
			touch_Offset_X = 0;

		if (touch_Offset_Y < 0)
			touch_Offset_Y = 0;

		mView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {

				final int action = ev.getAction();
				final int actionCode = action & MotionEvent.ACTION_MASK;
				// The action is shifted without masking. For pointer down and up this yields the
				// index of the pointer that changed; for every other action it is 0. The stable
				// pointer id from getPointerId keys the input data.
				int pID = action >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				int pointerID = ev.getPointerId(pID);

				// For ACTION_MOVE the index is 0, so only the first pointer's position is
				// reported, even when several pointers move.
				float x = ev.getX(pID);
				float y = ev.getY(pID);

				if (actionCode == MotionEvent.ACTION_DOWN || actionCode == MotionEvent.ACTION_POINTER_DOWN) {
					// Raw view coordinates are passed both as the adjusted pair and as the
					// absolute pair.
					mView.inputdata.setMouseDown(pointerID, x, y, x, y);
				} else if (actionCode == MotionEvent.ACTION_MOVE) {
					mView.inputdata.setMouseDragged(pointerID, x, y, x, y);
				} else if (actionCode == MotionEvent.ACTION_UP || actionCode == MotionEvent.ACTION_POINTER_UP) {
					mView.inputdata.setMouseUp(pointerID, x, y, x, y);
				} else if (actionCode == MotionEvent.ACTION_CANCEL) {
					// A cancelled gesture is reported as an up, so the pointer does not stay
					// pressed in the input data.
					mView.inputdata.setMouseUp(pointerID, x, y, x, y);
				}
				// Consuming every event, including ACTION_DOWN, keeps the later move and up events
				// of the gesture arriving here.
				return true;
			}
		});
	}

	/**
	 * Requires sensorManager to be set first; initGameViews assigns it just before calling this.
	 * The first accelerometer in the list is used.
	 */
	public void initAccelerationSensor() {
		List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		gravity_x = 0f;
		gravity_y = 0f;
		gravity_z = 0f;

		// With no accelerometer the listener is still built but never registered in onResume or
		// unregistered in onPause or onDestroy.
		if (sensorList.size() > 0) {
			accelerationSensorPresent = true;
			accelerationSensor = sensorList.get(0);
		} else {
			accelerationSensorPresent = false;
		}
		accelerationSensorListener = new SensorEventListener() {
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				// Locks the listener object itself, not the activity.
				synchronized (this) {
					float acceleration_x = event.values[0];
					float acceleration_y = event.values[1];
					float acceleration_z = event.values[2];

					// Map the device axes to the current screen rotation
					Display display = getWindowManager().getDefaultDisplay();
					int orientation = display.getRotation();
					if (orientation == Surface.ROTATION_0) {
						mView.inputdata.setAcc(acceleration_x, acceleration_y, acceleration_z);
					} else if (orientation == Surface.ROTATION_90) {
						mView.inputdata.setAcc(-acceleration_y, acceleration_x, acceleration_z);
					} else if (orientation == Surface.ROTATION_180) {
						mView.inputdata.setAcc(-acceleration_x, -acceleration_y, acceleration_z);
					} else if (orientation == Surface.ROTATION_270) {
						mView.inputdata.setAcc(acceleration_y, -acceleration_x, acceleration_z);
					}
				}
			}
		};
	}

	// FOR AD BUTTON
	private RelativeLayout appLayout;
	private TextView fontTextView;
	private AdView adView;
	private AdRequest adRequest;

	/**
	 * Order matters here. initDirectories gives the native bridge its paths before the view is
	 * built. mView must exist before initTouchSensor. sensorManager must be set before
	 * initAccelerationSensor. Children are added as game view, ad, then text view, so later ones
	 * draw on top.
	 */
	protected void initGameViews() {
		initDirectories(BuildConfig.DEBUG);

		adView = new AdView(this);
		adView.setAdUnitId(this.getResources().getString(R.string.ad_unit_id));
		adView.setAdSize(AdSize.BANNER);
		adView.setAdListener(new ToastAdListener(this));
		adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		fontTextView = new TextView(this);
		// Size comes from the screen size class; see getSuitableFontSize.
		fontTextView.setTextSize(getSuitableFontSize());
		mView = new BravaLioJNIView(getApplication(), fontTextView);

		appLayout = new RelativeLayout(this);
		appLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		appLayout.addView(mView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		if(SHOW_AD)
		{
			RelativeLayout.LayoutParams adViewParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			adViewParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			adViewParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
			appLayout.addView(adView, adViewParam);
		}
		appLayout.addView(fontTextView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// Get screen resolution and the density
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		EFUImBannerView.OnPurchase(this);

		// Density scale factor, for example 1.5 on a high-density screen.
		screenDPI = metrics.density;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(appLayout);

		// Init Touch sensor
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		initTouchSensor();
		initAccelerationSensor();

		// >>>Flurry
		FlurryAgent.setContinueSessionMillis(1 * 60 * 1000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
	}

	/**
	 * Returns true only when the package lookup succeeds. On NameNotFoundException the error is
	 * logged, false is returned and nothing is passed to the bridge. language is set after the
	 * lookup, so it stays unset in that case.
	 */
	protected boolean initDirectories(boolean development) {
		boolean retval = false;
		try {
			PackageInfo packageInfo = this.getPackageManager().getPackageInfo("com.bravalio.StoneWarsPuzzle", 0);
			BravalioJNI.setAPKPackageName(packageInfo.applicationInfo.sourceDir);
			language = java.util.Locale.getDefault().toString();
			BravalioJNI.setLocaleName(language);
			Log.d("BravaLioJNI", "the language is " + language);

			String gameassetpath = null;
			String externaldir = null;
			// Development builds read assets from a zip on external storage. Otherwise the APK
			// itself serves as the asset package, the same path passed as the APK name.
			if (development) {
				gameassetpath = Environment.getExternalStorageDirectory().toString() + "/BravaLio/StoneWarsPuzzle/assets.zip";
				BravalioJNI.setAssetsPackageName(gameassetpath);
				externaldir = Environment.getExternalStorageDirectory().toString();
				BravalioJNI.setExternalDir(externaldir);
			} else {
				gameassetpath = packageInfo.applicationInfo.sourceDir;
				BravalioJNI.setAssetsPackageName(gameassetpath);
				externaldir = Environment.getExternalStorageDirectory().toString();
				BravalioJNI.setExternalDir(externaldir);
			}
			BravalioJNI.setDocumentDir(getFilesDir().toString());
			retval = true;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("BravalioJNI", e.toString());
		}

		return retval;
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Log.d("BravaLioJNI", "onCreate reached");

		initGameViews();

	}

	@Override
	protected void onDestroy() {
		Log.d("BravaLioJNI", "onDestroy reached");
		super.onDestroy();
		if (accelerationSensorPresent == true) {
			sensorManager.unregisterListener(accelerationSensorListener);
		}
		mView.onDestroy();
		System.exit(0);
	}

	@Override
	public void onStart() {
		Log.d("BravaLioJNI", "onStart reached");

		super.onStart();
	}

	@Override
	public void onStop() {
		Log.d("BravaLioJNI", "onStop reached");
		super.onStop();
	}

	@Override
	protected void onPause() {
		Log.d("BravaLioJNI", "onPause reached");

		mView.onPause();
		if (accelerationSensorPresent == true) {
			sensorManager.unregisterListener(accelerationSensorListener);
		}

		if (this.isFinishing()) {
			mUpdateHandler.removeMessages(0);
			mFMODAudioDevice.stop();
			adView.pause();
			FlurryAgent.onEndSession(this);
			adView.destroy();
		} else {
			mUpdateHandler.removeMessages(0);
			mFMODAudioDevice.stop();
			adView.pause();
			FlurryAgent.onEndSession(this);
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.d("BravaLioJNI", "onResume reached");
		// Registered here and unregistered in onPause and onDestroy, so no readings arrive while
		// paused.
		if (accelerationSensorPresent == true) {
			sensorManager.registerListener(accelerationSensorListener, accelerationSensor, SensorManager.SENSOR_DELAY_GAME);
		}

		mView.onResume();
		adView.resume();
		FlurryAgent.onStartSession(this, flurryAPIKey);
		mFMODAudioDevice.start();
		// A zero delay runs the first poll at once; handleMessage then reschedules itself.
		mUpdateHandler.sendMessageDelayed(mUpdateHandler.obtainMessage(0), 0);
		super.onResume();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {

		case EXIT_DIALOG:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getExitMsg())
					.setCancelable(false)
					.setPositiveButton(getConfirmationLocaleText("Yes"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							StoneWars.this.finish();
						}
					}).setNegativeButton(getConfirmationLocaleText("No"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;

	}

	// Need handle the Key-Back event
	public void onBackPressed() {
		mView.inputdata.setKeyDown(0);
	}

	static String language;
	static String exit_msg;
	static String confirmation_text;
	static final int EXIT_DIALOG = 3;

	public void launcherBrowser(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	public void launcherAppleStore(String url) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NO_HISTORY keeps the opened activity out of the back stack. CLEAR_WHEN_TASK_RESET
		// removes it when the task is reset.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivity(intent);
	}

	/**
	 * Large screens get 36, normal 24 and small 12. Any other size class, such as xlarge, keeps
	 * the default 36.
	 */
	private int getSuitableFontSize() {

		int size = 36;

		if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			Log.d("BravaLioJNI", "Large screen detected");
			size = 36;
		} else if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			Log.d("BravaLioJNI", "Normal screen detected");
			size = 24;
		} else if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			Log.d("BravaLioJNI", "Small screen detected");
			size = 12;
		}
		return size;
	}

	/**
	 * Compares the static language with exact locale strings such as "zh_CN", so language must be
	 * set by initDirectories before this is called.
	 */
	static String getExitMsg() {
		exit_msg = "Do you want to exit StoneWars Puzzle ?";
		// Translate to Simplified Chinese
		if (language.equals("zh_CN")) {
			exit_msg = "Do you want to exit StoneWars Puzzle ?";
		}
		// Translate to Traditional Chinese
		else if (language.equals("zh_HK")) {
			exit_msg = "Do you want to exit StoneWars Puzzle ?";
		}
		// Translate to Traditional Chinese
		else if (language.equals("zh_TW")) {
			exit_msg = "Do you want to exit StoneWars Puzzle ?";
		}
		return exit_msg;
	}

	/**
	 * Any argument other than "Yes" or "No" yields an empty string.
	 */
	static String getConfirmationLocaleText(String yesOrNo) {
		confirmation_text = "";
		if (yesOrNo.equals("Yes")) {
			confirmation_text = "Yes";
			// Translate to Simplified Chinese
			if (language.equals("zh_CN")) {
				confirmation_text = "Yes";
			}
			// Translate to Traditional Chinese
			else if (language.equals("zh_HK")) {
				confirmation_text = "Yes";
			}
			// Translate to Traditional Chinese
			else if (language.equals("zh_TW")) {
				confirmation_text = "Yes";
			}
		} else if (yesOrNo.equals("No")) {
			confirmation_text = "No";
			// Translate to Simplified Chinese
			if (language.equals("zh_CN")) {
				confirmation_text = "No";
			}
			// Translate to Traditional Chinese
			else if (language.equals("zh_HK")) {
				confirmation_text = "No";
			}
			// Translate to Traditional Chinese
			else if (language.equals("zh_TW")) {
				confirmation_text = "No";
			}
		}
		return confirmation_text;
	}

	/**
	 * Rescheduling before polling keeps a single pending message, so the loop runs about ten times
	 * a second until onPause removes it.
	 */
	private Handler mUpdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), 100);

			String http_address = BravalioJNI.getHTTPAddress();
			// An empty string means no request; any non-empty address seen on a poll is opened on
			// that poll.
			if (!http_address.equals("")) {
				launcherBrowser(http_address);
			}
			String apple_address = BravalioJNI.getAppStoreAddress();
			if (!apple_address.equals("")) {
				launcherAppleStore(apple_address);
			}
			String popup_dialog_text = BravalioJNI.getPopUpDialogBoxText();
			if (!popup_dialog_text.equals("")) {
				showDialog(EXIT_DIALOG);
			}

			String currentState = BravalioJNI.getCurrentGameState();
			// "Play" hides the banner, any other non-empty state shows it again, and an empty
			// state leaves it unchanged.
			if (!currentState.equals("")) {
				// In case the current state is "Play"
				if (currentState.equals("Play")) {
					adView.setVisibility(View.INVISIBLE);
					adIsShowing = false;
				}
				// In case the last game state is "Play"
				else if (!adIsShowing) {
					adIsShowing = true;
					adView.setVisibility(View.VISIBLE);
				}
			}

		}

	};

	/**
	 * Restores the banner's top padding and clears the animation flags and the counter.
	 */
	private void resetAdMobView() {

		adView.setPadding(0, initialPosition, 0, 0);
		isAdReceived = false;
		shouldMoveDownward = false;
		shouldMoveUpward = false;
		isAdViewInAction = false;
		admodTestCounter = 0;

	}
}
