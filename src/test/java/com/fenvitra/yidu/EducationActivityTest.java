package com.fenvitra.yidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EducationActivityTest {
    private final List<String> replies = new ArrayList<>();

    @Test
    public void launcherHandsItsIntentToTheMainActivityWithItsModules() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        EducationPandoraEntry entry = Robolectric.buildActivity(EducationPandoraEntry.class, launcher).create().get();
        Intent forwarded = shadowOf(entry).getNextStartedActivity();
        assertEquals(EducationActivity.class.getName(), forwarded.getComponent().getClassName());
        assertEquals(EducationPandoraEntry.class.getName(), forwarded.getStringExtra("short_cut_class_name"));
        assertFalse(entry.isFinishing());
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertTrue(entry.isFinishing());

        ReflectionHelpers.setStaticField(UmengVerifyModule.class, "sInstance", null);
        EducationActivity main = Robolectric.buildActivity(EducationActivity.class, forwarded).setup().get();
        assertSame(main, EducationActivity.getMainActivity());
        assertNotNull(VideoUpload.Instance());
        assertNotNull(UmengVerifyModule.getInstance());
    }

    @Test
    public void getAppSourceAnswersTheStringResource() {
        App.launch().get();
        new BirdgeScript().sendMessage("get_app_source", replies::add);
        assertEquals(List.of("YOUR_APP_SOURCE"), replies);
    }
}
