/*
 * Lets callers drive the main activity by message type: each sendMessage call goes through
 * handleMessage, which matches the type string against the fixed constants and forwards the
 * optional handler and params string to an EducationActivity method or to the VideoUpload
 * singleton. The activity is fetched once at construction from EducationActivity's static
 * reference, so an instance must be built only after that activity's onCreate has stored it. Types
 * that match no constant are ignored.
 */
package com.fenvitra.yidu;

public class BirdgeScript {
     private static final String Msg_GetAppSource = "get_app_source";
    private static final String Msg_ClearBackPressListener = "clear_back_press_listener";
    private static final String Msg_GetVideoList = "get_video_list";
    private static final String Msg_getVideoCovers = "get_video_covers";
    private static final String Msg_setUpVideoListener = "set_up_video_listener";
    private static final String Msg_uploadVideo = "upload_video";
    private static final String Msg_uploadVideoPause = "upload_video_pause";
    private static final String Msg_uploadVideoResume = "upload_video_resume";
    private static final String Msg_uploadVideoStop = "upload_video_stop";
    private static final String Msg_loginAliOpenAuth = "login_ali_open_auth";
    private static final String Msg_setWxShareHandler = "set_wx_share_handler";
    private static final String Msg_qq_share = "qq_share";
    private static final String Msg_qzone_share = "qzone_share";
    private static final String Msg_getVideoListCover = "get_video_list_cover";
    private static final String Msg_umeng_event = "umeng_event";



    /**
     * Set only in the constructor, so it keeps pointing at the activity that was current when this
     * object was built, even if a later onCreate replaces the static reference.
     */
    private EducationActivity main = null;

    public BirdgeScript() {
        main = EducationActivity.getMainActivity();
    }

    public void setBackPressListener(BackPressListener listener) {
        main.setBackPressListener(listener);
    }

    /**
     * Sends an empty params string, so a branch that parses params receives "" rather than null.
     */
    public void sendMessage(String type, MessageHandler handler) {
        handleMessage(type, handler, "");
    }

    public void sendMessage(String type, MessageHandler handler, String params) {
        handleMessage(type, handler, params);
    }

    /**
     * The type must be non-null because equals is called on it. Only the app-source, video-list
     * and video-cover branches skip work when handler is null; every other branch passes handler
     * on unchanged, so a null handler sent with set_up_video_listener is handed to
     * setUploadVideoListener as is.
     */
    private void handleMessage(String type, MessageHandler handler, String params) {
        if (type.equals(Msg_GetAppSource)) {
            // 获取程序来源
            String appSource = main.getContext().getResources().getString(R.string.app_source);
            if (handler != null) {
                handler.onMessage(appSource);
            }
        } else if (type.equals(Msg_ClearBackPressListener)) {
            main.clearBackPressListener();
        } else if (type.equals(Msg_GetVideoList)) {
            // 获取视频列表
            if (handler != null) {
                main.getVideoList(handler, params);
            }
        } else if (type.equals(Msg_getVideoCovers)) {
            if (handler != null) {
                main.getVideoCovers(params, handler);
            }
        } else if (type.equals(Msg_setUpVideoListener)) {
            // From here to the stop branch, upload control goes to the VideoUpload singleton
            // instead of the activity, and params is used only by upload_video.
            VideoUpload.Instance().setUploadVideoListener(handler);
        } else if (type.equals(Msg_uploadVideo)) {
            VideoUpload.Instance().uploadVideo(params);
        } else if (type.equals(Msg_uploadVideoPause)) {
            VideoUpload.Instance().pause();
        } else if (type.equals(Msg_uploadVideoResume)) {
            VideoUpload.Instance().resume();
        } else if (type.equals(Msg_uploadVideoStop)) {
            VideoUpload.Instance().stop();
        } else if (type.equals(Msg_loginAliOpenAuth)) {
            main.openAuthScheme(handler);
        } else if (type.equals(Msg_setWxShareHandler)) {
            main.setWxShareHandler(handler);
        } else if (type.equals(Msg_qq_share)) {
            main.qqShare(params, handler);
        } else if (type.equals(Msg_qzone_share)) {
            main.qqZoneShare(params, handler);
        } else if (type.equals(Msg_getVideoListCover)) {
            // This type only registers a listener; it does not request any covers itself.
            main.setVideoListCoverListener(handler);
        } else if (type.equals(Msg_umeng_event)) {
            main.onUmengEvent(params);
        }
    }
}
