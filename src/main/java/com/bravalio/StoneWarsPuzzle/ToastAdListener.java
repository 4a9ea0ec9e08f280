/*
 * Receives the banner's ad events. It stores the context, and every callback returns without
 * acting, including load failures with any error code.
 */
package com.bravalio.StoneWarsPuzzle;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

/**
 * An ad listener that ignores all ad events.
 */
public class ToastAdListener extends AdListener {
	private Context mContext;

	public ToastAdListener(final Context context) {
		mContext = context;
	}

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
		switch (errorCode) {
		default:
			return;
		}
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}
}
