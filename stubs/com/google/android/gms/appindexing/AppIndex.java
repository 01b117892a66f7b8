// Stand-in for Google App Indexing: nothing is reported to Google; start and end of an action
// are logged under "AppIndexing".
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {

    /** Marker handed to GoogleApiClient.Builder.addApi. */
    public static final Object API = "AppIndex.API";

    private AppIndex() {
    }

    public static final class AppIndexApi {

        private AppIndexApi() {
        }

        public static void start(GoogleApiClient client, Action action) {
            Log.i("AppIndexing", "start " + describe(action));
        }

        public static void end(GoogleApiClient client, Action action) {
            Log.i("AppIndexing", "end " + describe(action));
        }

        private static String describe(Action action) {
            Thing object = action.getObject();
            String name = object == null ? null : object.getName();
            Object url = object == null ? null : object.getUrl();
            return "name=" + name + " url=" + url + " type=" + action.getType()
                    + " status=" + action.getActionStatus();
        }
    }
}
