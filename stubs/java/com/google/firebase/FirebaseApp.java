// Stand-in for Firebase's FirebaseApp (Firebase not served here): no Firebase project is configured, so there are no apps.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {
    private FirebaseApp() {
    }

    public static List<FirebaseApp> getApps(Context context) {
        return Collections.emptyList();
    }
}
