// Stand-in for Google Mobile Ads (AdMob): a banner slot that never gets an ad. loadAd logs under
// "MobileAds" and later tells the listener "no fill" (error 3) on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private static final String TAG = "MobileAds";
    private static final int ERROR_CODE_NO_FILL = 3;

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.i(TAG, "AdView loadAd");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read the listener now: the app may set it after calling loadAd.
                AdListener listener = adListener;
                if (listener != null) {
                    Log.i(TAG, "AdView onAdFailedToLoad " + ERROR_CODE_NO_FILL);
                    listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void setAdListener(AdListener listener) {
        Log.i(TAG, "AdView setAdListener " + listener);
        adListener = listener;
    }

    public void pause() {
        Log.i(TAG, "AdView pause");
    }

    public void resume() {
        Log.i(TAG, "AdView resume");
    }

    public void destroy() {
        Log.i(TAG, "AdView destroy");
    }
}
