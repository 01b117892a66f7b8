// Stand-in for Google Mobile Ads (AdMob): an ad request carries nothing here, since there is
// no ad server to send it to.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
