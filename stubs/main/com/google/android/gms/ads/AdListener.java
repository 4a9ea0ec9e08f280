// Stand-in for Google Mobile Ads' AdListener: the base class of the code's listener.
package com.google.android.gms.ads;

public abstract class AdListener {
}
