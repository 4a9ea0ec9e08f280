// Stand-in for the native game engine libBravaLioJNI under Robolectric (registered in
// robolectric.properties): no game logic. It keeps each call the Java side makes, with its values,
// in calls, and answers the request getters with what a test, acting as the engine, sets.
package stubs;

import com.bravalio.jni.BravalioJNI;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BravalioJNI.class)
public class ShadowBravalioJNI {
	public static final List<String> calls = new CopyOnWriteArrayList<String>();
	public static String httpAddress, appStoreAddress, popUpDialogBoxText, currentGameState, fontText;
	public static float textPosY;

	public static void reset() {
		calls.clear();
		httpAddress = appStoreAddress = popUpDialogBoxText = currentGameState = fontText = "";
		textPosY = 0;
	}

	static {
		reset();
	}

	/** Waits up to five seconds for a call that the engine view hands on through the GL thread. */
	public static void awaitCall(String call) throws InterruptedException {
		for (int tries = 0; tries < 500 && !calls.contains(call); tries++) {
			Thread.sleep(10);
		}
	}

	private static void keep(String call, Object... values) {
		for (Object value : values) {
			call += " " + value;
		}
		calls.add(call);
	}

	@Implementation
	protected static boolean gameAppInit(int screenWidth, int screenHeight, int scale, int RET_ID) {
		keep("gameAppInit", screenWidth, screenHeight, scale, RET_ID);
		return true;
	}

	@Implementation
	protected static void setExternalDir(String sExternalDir) {
		keep("setExternalDir", sExternalDir);
	}

	@Implementation
	protected static void setDocumentDir(String sDocumentPath) {
		keep("setDocumentDir", sDocumentPath);
	}

	@Implementation
	protected static void setAssetsPackageName(String packageName) {
		keep("setAssetsPackageName", packageName);
	}

	@Implementation
	protected static void setLocaleName(String sLocaleName) {
		keep("setLocaleName", sLocaleName);
	}

	@Implementation
	protected static void setAPKPackageName(String packageName) {
		keep("setAPKPackageName", packageName);
	}

	@Implementation
	protected static void gameAppUpdate(float elapsedTime) {
		keep("gameAppUpdate", elapsedTime);
	}

	@Implementation
	protected static void gameAppRender() {
		keep("gameAppRender");
	}

	@Implementation
	protected static void gameAppPause() {
		keep("gameAppPause");
	}

	@Implementation
	protected static void gameAppResume() {
		keep("gameAppResume");
	}

	@Implementation
	protected static void gameAppSetAcc(float x, float y, float z) {
		keep("gameAppSetAcc", x, y, z);
	}

	@Implementation
	protected static void gameAppKeyDown(int chrValue) {
		keep("gameAppKeyDown", chrValue);
	}

	@Implementation
	protected static void gameAppMouseDown(int pointerID, float x, float y, float pressure, float touchSize) {
		keep("gameAppMouseDown", pointerID, x, y, pressure, touchSize);
	}

	@Implementation
	protected static void gameAppMouseUp(int pointerID, float x, float y, float pressure, float touchSize) {
		keep("gameAppMouseUp", pointerID, x, y, pressure, touchSize);
	}

	@Implementation
	protected static void gameAppMouseDragged(int pointerID, float x, float y, float pressure, float touchSize) {
		keep("gameAppMouseDragged", pointerID, x, y, pressure, touchSize);
	}

	@Implementation
	protected static void gameAppDestroy() {
		keep("gameAppDestroy");
	}

	@Implementation
	protected static String getHTTPAddress() {
		return httpAddress;
	}

	@Implementation
	protected static String getPopUpDialogBoxText() {
		return popUpDialogBoxText;
	}

	@Implementation
	protected static String getFontText() {
		return fontText;
	}

	@Implementation
	protected static String getCurrentGameState() {
		return currentGameState;
	}

	@Implementation
	protected static float getTextPosY() {
		return textPosY;
	}

	@Implementation
	protected static String getAppStoreAddress() {
		return appStoreAddress;
	}
}
