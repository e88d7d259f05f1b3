/*
 * Plays QQ around SDKService and the qq_share and qzone_share messages. Each request that the app
 * starts for a result is read back from the main activity's shadow. It is then answered through
 * receiveResult, so the app's result handling runs as if QQ had replied. replies gathers login
 * pairs and share replies in the order they arrive.
 */
package com.fenvitra.yidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QQTest {
    /**
     * These keys fill the QQ share's title, target URL, summary and image URL; Qzone takes the
     * image as a one-item list.
     */
    private static final String SHARE = "{\"title\":\"t\",\"url\":\"u\",\"desc\":\"d\",\"imgurl\":\"i\"}";
    private final List<String> replies = new ArrayList<>();
    private EducationActivity main;

    @Before
    public void launch() {
        main = App.launch().get();
    }

    /** The request that the app made of QQ's activity. */
    private Intent request() {
        // Each call takes the next pending request, so requests are read in the order the app made
        // them.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** Plays QQ: it answers the request with a result. */
    private void answer(Intent request, int resultCode, Intent data) {
        shadowOf(main).receiveResult(request, resultCode, data);
    }

    private static Intent login(String token, String openid) {
        return new Intent().putExtra("access_token", token).putExtra("openid", openid);
    }

    @Test
    public void qqLoginGivesTheListenerTokenAndOpenidThenLogsOut() {
        SDKService sdk = new SDKService();
        sdk.qqLogin((token, openid) -> replies.add(token + " " + openid));
        answer(request(), Activity.RESULT_OK, login("T1", "O1"));
        assertEquals(List.of("T1 O1"), replies);

        // The session is valid now: the next login logs out and asks QQ nothing.
        sdk.qqLogin((token, openid) -> replies.add(token + " " + openid));
        // No activity was started for the second login.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void aShareAnsweredFirstAfterQqLoginStillReachesItsHandler() {
        new SDKService().qqLogin((token, openid) -> replies.add(token + " " + openid));
        // The login's request is kept and answered last, after the share started its own request.
        Intent login = request();
        new BirdgeScript().sendMessage("qq_share", replies::add, SHARE);
        answer(request(), Activity.RESULT_OK, new Intent());
        answer(login, Activity.RESULT_OK, login("T1", "O1"));
        // The share, answered first, still gets its empty reply, and the login still reaches its
        // listener, so two pending requests each keep their own handler.
        assertEquals(List.of("", "T1 O1"), replies);
    }

    @Test
    public void sharesSendTheirParamsAndReplyDoneCancelOrError() {
        BirdgeScript script = new BirdgeScript();
        script.sendMessage("qq_share", replies::add, SHARE);
        Intent toQQ = request();
        assertEquals(List.of("t", "u", "d", "i"), List.of(toQQ.getStringExtra(QQShare.SHARE_TO_QQ_TITLE),
                toQQ.getStringExtra(QQShare.SHARE_TO_QQ_TARGET_URL), toQQ.getStringExtra(QQShare.SHARE_TO_QQ_SUMMARY),
                toQQ.getStringExtra(QQShare.SHARE_TO_QQ_IMAGE_URL)));
        answer(toQQ, Activity.RESULT_OK, new Intent());

        script.sendMessage("qzone_share", replies::add, SHARE);
        Intent toQzone = request();
        assertEquals(List.of("i"), toQzone.getStringArrayListExtra(QzoneShare.SHARE_TO_QQ_IMAGE_URL));
        // RESULT_CANCELED is replied as cancel.
        answer(toQzone, Activity.RESULT_CANCELED, null);

        // Even with no params the share still goes out to QQ; RESULT_FIRST_USER is then replied as
        // error.
        script.sendMessage("qq_share", replies::add, "{}");
        answer(request(), Activity.RESULT_FIRST_USER, null);
        assertEquals(List.of("", "cancel", "error"), replies);
    }
}
