// Stand-in for Flurry analytics' FlurryAgent (no analytics service here): every call does nothing.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
	public static void setContinueSessionMillis(long millis) {
	}

	public static void setCaptureUncaughtExceptions(boolean capture) {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
