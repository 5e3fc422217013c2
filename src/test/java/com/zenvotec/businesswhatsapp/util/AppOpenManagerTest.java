/*
 * Checks AppOpenManager as a process lifecycle observer. The lifecycle library must wrap it in its
 * generated adapter rather than a reflective one. An ON_START delivered through a
 * LifecycleRegistry must make the manager try to show an app-open ad and log that it cannot,
 * because none is loaded. After the main looper has run, no ad may be available.
 */
package com.zenvotec.businesswhatsapp.util;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.Lifecycling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppOpenManagerTest {

    /**
     * A minimal LifecycleOwner for the test. createUnsafe skips the main-thread check, so events
     * can be driven straight from the test method.
     */
    private static class Owner implements LifecycleOwner {
        final LifecycleRegistry registry = LifecycleRegistry.createUnsafe(this);

        @NonNull
        @Override
        public Lifecycle getLifecycle() {
            return registry;
        }
    }

    /** Coming to the foreground asks the ads stand-in for an app-open ad; the offline failure leaves none to show. */
    @Test
    public void foregroundGoesThroughTheGeneratedAdapterAndAFailedLoadShowsNothing() {
        // The test application must be a MyStatusApp, or this cast fails.
        AppOpenManager manager = new AppOpenManager((MyStatusApp) RuntimeEnvironment.getApplication());
        // the lifecycle library must pick the hand-written generated adapter, not reflection
        assertEquals("SingleGeneratedAdapterObserver", Lifecycling.lifecycleEventObserver(manager).getClass().getSimpleName());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Reports a started activity to the manager before the foreground event arrives.
        manager.onActivityStarted(activity);
        // Clears earlier logs, so the search below sees only messages produced by this ON_START.
        ShadowLog.clear();
        Owner process = new Owner();
        process.registry.addObserver(manager);
        // The registry begins INITIALIZED, so moving it to STARTED delivers ON_CREATE and then
        // ON_START to the manager.
        process.registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
        assertTrue(ShadowLog.getLogsForTag("AppOpenManager").stream().anyMatch(log -> log.msg.equals("Can not show ad.")));
        // Runs whatever the attempt posted to the main looper, including the failed load's
        // callback, before availability is checked.
        shadowOf(getMainLooper()).idle();
        assertFalse(manager.isAdAvailable());
    }
}
