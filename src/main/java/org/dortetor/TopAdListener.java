/*
 * Handles a top banner's load events: on failure the activity's top remove-ads image is shown and
 * opens the remove-ads dialog through MainActivity.onClick; on success it is hidden and unhooked.
 */
package org.dortetor;

import android.view.View;

import com.google.android.gms.ads.AdListener;

class TopAdListener extends AdListener {

    private final MainActivity activity;

    TopAdListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdFailedToLoad(int error) {
        activity.removeAdTopView.setVisibility(View.VISIBLE);
        activity.removeAdTopView.setOnClickListener(activity);
    }

    @Override
    public void onAdLoaded() {
        activity.removeAdTopView.setOnClickListener(null);
        activity.removeAdTopView.setVisibility(View.GONE);
    }
}
