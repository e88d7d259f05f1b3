package com.fenvitra.yidu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Starts the app as the launcher does, and lets it run. */
final class App {
    private App() {
    }

    /** Opens the launcher's activity and follows the intent that it starts to the main activity. */
    static ActivityController<EducationActivity> launch() {
        EducationPandoraEntry entry = openLauncher();
        Intent forwarded = shadowOf(entry).getNextStartedActivity();
        shadowOf(entry).clearNextStartedActivities();
        return startMain(forwarded);
    }

    /** Opens the activity that the launcher opens. */
    static EducationPandoraEntry openLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(EducationPandoraEntry.class, launcher).create().get();
    }

    static ActivityController<EducationActivity> startMain(Intent forwarded) {
        // UmengVerifyModule may be built once per process, and every test launches the app anew
        // in the same process: forget the previous test's module.
        ReflectionHelpers.setStaticField(UmengVerifyModule.class, "sInstance", null);
        return Robolectric.buildActivity(EducationActivity.class, forwarded).setup();
    }

    /** Runs the main looper and its clock, while the app's worker threads go on, until done holds. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }
}
