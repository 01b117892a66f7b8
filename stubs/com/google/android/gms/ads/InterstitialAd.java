// Stand-in for Google Mobile Ads (AdMob): a full-screen ad that never loads. loadAd logs under
// "MobileAds" and later tells the listener "no fill" (error 3) on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {

    private static final String TAG = "MobileAds";
    private static final int ERROR_CODE_NO_FILL = 3;

    private AdListener adListener;
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        Log.i(TAG, "InterstitialAd setAdUnitId " + adUnitId);
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        Log.i(TAG, "InterstitialAd loadAd " + adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read the listener now: the app may set it after calling loadAd.
                AdListener listener = adListener;
                if (listener != null) {
                    Log.i(TAG, "InterstitialAd onAdFailedToLoad " + ERROR_CODE_NO_FILL);
                    listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.i(TAG, "InterstitialAd show (nothing to show)");
    }

    public void setAdListener(AdListener listener) {
        Log.i(TAG, "InterstitialAd setAdListener " + listener);
        adListener = listener;
    }
}
