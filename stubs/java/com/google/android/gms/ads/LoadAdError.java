// Stand-in for com.google.android.gms.ads.LoadAdError (not the real SDK): the error a failed load
// reports; the stand-ins use code 3 (AdRequest.ERROR_CODE_NO_FILL) for an empty ad unit id.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
