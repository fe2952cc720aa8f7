// Stand-in for the Google Mobile Ads SDK (not served here): ads are not rebuilt, no ad ever loads.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
