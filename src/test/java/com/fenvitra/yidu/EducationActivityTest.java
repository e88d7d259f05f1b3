/*
 * Launches the app anew for each test and checks how the main activity is wired. The tests cover
 * the launcher's hand-off, script messages sent through BirdgeScript, back-press routing, and how
 * Umeng token and Alipay auth callbacks are answered. Each reply is appended to replies, and JUnit
 * makes a fresh instance, and so a fresh list, for each test.
 */
package com.fenvitra.yidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import com.umeng.umverify.listener.UMTokenResultListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EducationActivityTest {
    private final List<String> replies = new ArrayList<>();

    @Test
    public void launcherHandsItsIntentToTheMainActivityWithItsModules() {
        EducationPandoraEntry entry = App.openLauncher();
        Intent forwarded = shadowOf(entry).getNextStartedActivity();
        assertEquals(EducationActivity.class.getName(), forwarded.getComponent().getClassName());
        assertEquals(EducationPandoraEntry.class.getName(), forwarded.getStringExtra("short_cut_class_name"));
        assertFalse(entry.isFinishing());
        // The launcher does not finish at once; it finishes only after the main looper's clock has
        // run, here by 20 ms.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertTrue(entry.isFinishing());

        // Robolectric does not start the next activity by itself, so the captured intent is passed
        // to startMain here.
        EducationActivity main = App.startMain(forwarded).get();
        assertSame(main, EducationActivity.getMainActivity());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                main.getWindow().getAttributes().layoutInDisplayCutoutMode);
        // Both singletons exist once the main activity is set up, so the main activity's startup
        // built them.
        assertNotNull(VideoUpload.Instance());
        assertNotNull(UmengVerifyModule.getInstance());
    }

    @Test
    public void getAppSourceAnswersTheStringResource() {
        App.launch().get();
        new BirdgeScript().sendMessage("get_app_source", replies::add);
        // get_app_source answers before sendMessage returns, with the value of the string
        // resource.
        assertEquals(List.of("YOUR_APP_SOURCE"), replies);
    }

    @Test
    public void backPressGoesToTheScriptSideUntilItsListenerIsCleared() {
        EducationActivity main = App.launch().get();
        BirdgeScript script = new BirdgeScript();
        // While a listener is set, back press goes to it and the activity stays open. Once the
        // script clears it, back press takes its default path and finishes the activity.
        script.setBackPressListener(() -> replies.add("back"));
        main.onBackPressed();
        assertEquals(List.of("back"), replies);
        assertFalse(main.isFinishing());

        script.sendMessage("clear_back_press_listener", null);
        main.onBackPressed();
        assertEquals(1, replies.size());
        assertTrue(main.isFinishing());
    }

    @Test
    public void umengVerifyTokenResultsReachTheHandlersOnTheUiThread() throws Exception {
        App.launch().get();
        // The helper's tokenListener is read by reflection so that it can be called from another
        // thread, as Umeng's SDK would call it.
        UMTokenResultListener helperListener = ReflectionHelpers.getField(
                UmengVerifyModule.getInstance().getUMVerifyHelper(), "tokenListener");
        UmengVerifyModule.getInstance().setTokenHandler(token -> replies.add("ok " + token),
                reason -> replies.add("failed " + reason));
        Thread verifier = new Thread(() -> {
            helperListener.onTokenSuccess("t1");
            helperListener.onTokenFailed("600011");
        });
        verifier.start();
        verifier.join();
        // The results are posted to the main looper, so nothing is recorded until the looper runs.
        // Then both arrive in the order they were sent.
        assertTrue(replies.isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("ok t1", "failed 600011"), replies);
    }

    @Test
    public void aliOpenAuthAnswersSuccessFor9000AndErrorOtherwise() {
        EducationActivity main = App.launch().get();
        new BirdgeScript().sendMessage("login_ali_open_auth", replies::add);
        Bundle auth = new Bundle();
        auth.putString("auth_code", "A1");
        // Code 9000 yields a success reply with the auth Bundle written as key=>value. Any other
        // code yields an error reply, in which a null Bundle shows as null.
        main.openAuthCallback.onResult(9000, "OK", auth);
        main.openAuthCallback.onResult(6001, "cancel", null);
        assertEquals(List.of("suceess:9000msg:OKauth_code=>A1", "error:6001msg:cancelnull"), replies);
    }
}
