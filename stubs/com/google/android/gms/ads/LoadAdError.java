/* Stand-in for the Google Mobile Ads SDK, which is not served here: it shows and loads no ads. */
package com.google.android.gms.ads;

public class LoadAdError {
}
