/*
 * Dispatches process lifecycle events to AppOpenManager without reflection, calling onStart only
 * for ON_START, only in the pass where onAny is false, and only when the logger, if one is given,
 * approves the call.
 */
package com.zenvotec.businesswhatsapp.util;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class AppOpenManager_LifecycleAdapter implements GeneratedAdapter {
    final AppOpenManager appOpenManager;

    AppOpenManager_LifecycleAdapter(AppOpenManager appOpenManager) {
        this.appOpenManager = appOpenManager;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = false;
        if (logger != null)
            hasLogger = true;
        if (!onAny)
            if (event == Lifecycle.Event.ON_START && (!hasLogger || logger.approveCall("onStart", 1)))
                this.appOpenManager.onStart();
    }
}
