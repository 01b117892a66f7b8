// Stand-in for Google Play services' API client, used here only for App Indexing: nothing to
// connect to, it just logs under "AppIndexing" and remembers whether it is connected.
package com.google.android.gms.common.api;

import android.content.Context;
import android.util.Log;

public class GoogleApiClient {

    private static final String TAG = "AppIndexing";

    private boolean connected;

    private GoogleApiClient() {
    }

    public void connect() {
        Log.i(TAG, "connect");
        connected = true;
    }

    public void disconnect() {
        Log.i(TAG, "disconnect");
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static final class Builder {

        public Builder(Context context) {
        }

        public Builder addApi(Object api) {
            Log.i(TAG, "addApi " + api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
