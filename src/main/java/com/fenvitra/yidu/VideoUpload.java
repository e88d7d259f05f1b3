/*
 * Uploads one local video file at a time through the VOD upload client. The title, description,
 * category, file path and upload credentials come from a JSON string. The client and its callback
 * are set up once, in the constructor, and the last constructed instance is returned by
 * Instance(). When the client reports that an upload has started, the callback hands it the
 * credentials stored by the latest uploadVideo call. Outcomes reach the listener as small JSON
 * messages whose event is success, fail or progress.
 */
package com.fenvitra.yidu;

import android.util.Log;

import com.alibaba.sdk.android.vod.upload.VODUploadCallback;
import com.alibaba.sdk.android.vod.upload.VODUploadClient;
import com.alibaba.sdk.android.vod.upload.VODUploadClientImpl;
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;

import org.json.JSONObject;

public class VideoUpload {
    private VODUploadClient uploader = null;
    private EducationActivity main = null;

    private String uploadAuth = "";
    private String uploadAddress = "";

    /**
     * Assigned at the end of the constructor, so Instance() returns null until the first
     * VideoUpload has finished initialising.
     */
    private static VideoUpload msVideoUpload = null;

    public static VideoUpload Instance(){
        return msVideoUpload;
    }

    private MessageHandler uploadVideoListener = null;
    public void setUploadVideoListener(MessageHandler listener){
        uploadVideoListener = listener;
    }

    public VideoUpload(EducationActivity parent){
        main = parent;
        init();
        msVideoUpload = this;
    }

    /**
     * Any missing key or bad JSON logs the error and returns without touching the queue; otherwise
     * this file replaces whatever was queued, and the upload starts.
     */
    public void uploadVideo(String videoInfo){
        String videoTitle;
        String videoDesc;
        int cateId;
        String filePath;
        try{
            JSONObject jsonObject=new JSONObject(videoInfo);
            uploadAuth = jsonObject.getString("uploadAuth");
            uploadAddress = jsonObject.getString("uploadAddress");
            videoTitle = jsonObject.getString("videoTitle");
            videoDesc = jsonObject.getString("videoDesc");
            cateId = jsonObject.getInt("cateId");
            filePath = jsonObject.getString("filePath");
        }catch(Exception e){
            Log.d("uploadVideoJsonError", e.toString());
            return;
        }
        VodInfo vodInfo = new VodInfo();
        vodInfo.setTitle(videoTitle);
        vodInfo.setDesc(videoDesc);
        vodInfo.setCateId(cateId);
        // Clearing first means each call replaces the queued file instead of adding to it.
        uploader.clearFiles();
        uploader.addFile(filePath, vodInfo);
        uploader.start();
    }

    public void pause(){
        uploader.pause();
    }
    public void resume(){
        uploader.resume();
    }
    public void stop(){
        uploader.stop();
        // stop also empties the queue, so the next upload needs a new uploadVideo call.
        uploader.clearFiles();
    }
    private void init(){
        uploader = new VODUploadClientImpl(main.getApplicationContext());
        VODUploadCallback callback = new VODUploadCallback() {
            @Override
            public void onUploadSucceed(UploadFileInfo info) {
                if(uploadVideoListener != null){
                    uploadVideoListener.onMessage("{\"event\":\"success\"}");
                }
            }
            @Override
            public void onUploadFailed(UploadFileInfo info, String code, String message) {
                if(uploadVideoListener != null){
                    uploadVideoListener.onMessage("{\"event\":\"fail\"}");
                }
            }
            @Override
            public void onUploadProgress(UploadFileInfo uploadFileInfo, long uploadedSize, long totalSize) {
                if(uploadVideoListener != null){
                    String message = "{";
                    message += "\"event\":\"progress\",";
                    // Sizes are sent as quoted strings, for example
                    // {"event":"progress","upSize":"512","totalSize":"2048"}.
                    message += "\"upSize\":\"" + uploadedSize + "\",";
                    message += "\"totalSize\":\"" + totalSize + "\"";
                    message += "}";
                    uploadVideoListener.onMessage(message);
                }
            }
            @Override
            public void onUploadTokenExpired() {
                // An expired token is reported with the same fail message as onUploadFailed, so
                // the listener cannot tell the two apart.
                if(uploadVideoListener != null){
                    uploadVideoListener.onMessage("{\"event\":\"fail\"}");
                }
            }

            @Override
            public void onUploadRetry(String code, String message) {

            }

            @Override
            public void onUploadRetryResume() {

            }

            @Override
            public void onUploadStarted(UploadFileInfo uploadFileInfo) {
                // Credentials are attached to each file as it starts, taken from the fields that
                // uploadVideo filled in.
                uploader.setUploadAuthAndAddress(uploadFileInfo, uploadAuth, uploadAddress);
            }
        };
        uploader.init(callback);
    }
}
