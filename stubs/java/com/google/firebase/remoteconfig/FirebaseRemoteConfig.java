// Stand-in for Firebase Remote Config (Firebase not served here): no project is configured, so fetches fail as offline.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /**
     * Without a configured app there is no context to read the defaults resource with (and the app
     * asks for values only when an app is configured), so none is kept: getString answers "".
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        return Tasks.forResult(null);
    }

    /** Fails as offline; the completion listeners run on the thread or executor they name. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forException(new IOException("offline: no Firebase project configured"));
    }

    public String getString(String key) {
        return "";
    }
}
