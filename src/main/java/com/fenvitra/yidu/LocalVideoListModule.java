/*
 * Scans the device's MediaStore video table on a background thread, keeps rows whose duration and
 * size fit the requested limits, and sends the list to a handler as a JSON array. For each video
 * new to this scan, it then grabs a frame, saves a scaled PNG and sends the updated entry to the
 * cover listener. A second entry point pulls several frames from one video, given as a local path
 * or an http URL, and replies with their saved paths. Both tasks share one static
 * MediaMetadataRetriever guarded by synchronized blocks. Each task has a busy flag that answers or
 * drops a repeat request.
 */
package com.fenvitra.yidu;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class LocalVideoListModule {

    private EducationActivity main = null;
    /**
     * Result of the last finished scan; it is replaced as a whole list and never edited in place.
     * volatile makes the swap in initVideoData visible to the thread calling getVideoList.
     */
    private volatile List<VideoInfo> mVideoInfos = new ArrayList<VideoInfo>();
    /**
     * Entries first added in the current scan that passed the filters; the scan thread walks it to
     * make covers, and initVideoData clears it first.
     */
    private List<VideoInfo> mGetCoverVideo = new ArrayList<VideoInfo>();
    private boolean mIsGetVideoCovers = false;	//防止重复多次获取视频截图，容易出现内存溢出
    /**
     * True from the start of a scan until the UI-thread post at its end; while true, getVideoList
     * answers from mVideoInfos instead of scanning.
     */
    private boolean mIsGetVideoList = false;
    /**
     * Filter limits, overwritten by each scan request: duration bounds in seconds, inclusive (3 to
     * 300 by default), and a size bound in GiB that a file must stay below (1 by default).
     */
    private int mMinSec = 3;
    private int mMaxSec = 300;
    private double mMaxSize = 1;

    /**
     * A single static retriever shared by every instance and by both background tasks, which take
     * turns by locking it.
     */
    private static final MediaMetadataRetriever msRetriever = new MediaMetadataRetriever();
    /**
     * Gets one JSON object per new video as its cover is saved; thumbnailData holds the PNG path,
     * or is empty if no frame could be saved.
     */
    private MessageHandler getVideoListCoverHandler = null;
    public void setVideoListCoverListener(MessageHandler handler){
        getVideoListCoverHandler = handler;
    }

    public LocalVideoListModule(EducationActivity parent) {
        main = parent;
    }

    /**
     * While a scan is running, this replies at once with the current list instead of starting
     * another scan: the list of the last finished scan. If that list is empty, the handler gets no
     * message at all.
     */
    public void getVideoList(MessageHandler handler, String params) {
        if (mIsGetVideoList) {
            List<VideoInfo> videoInfos = mVideoInfos;
            if (videoInfos.size() > 0) {
                String ret = "[";
                for (int i = 0; i < videoInfos.size(); i++) {
                    ret += videoInfos.get(i).toString();
                    if (i != videoInfos.size() - 1) {
                        ret += ",";
                    }
                }
                ret += "]";
                if (handler != null) {
                    handler.onMessage(ret);
                }
            }
            return;
        }
        // Parsing stops at the first failing key, and the later limits keep their previous values:
        // if maxSec is missing, both mMaxSec and mMaxSize stay as they were.
        try{
            JSONObject jsonObject=new JSONObject(params);
            mMinSec = jsonObject.getInt("minSec");
            mMaxSec = jsonObject.getInt("maxSec");
            mMaxSize = jsonObject.getDouble("mMaxSize");
        }catch(Exception e){
            e.printStackTrace();
        }
        // Set before the thread starts, so a second call arriving before this scan ends takes the
        // early-return branch above.
        mIsGetVideoList = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If the query yields no rows, mVideoInfos keeps the previous list and that list
                // is reported again; mGetCoverVideo is then empty, so no covers follow.
                initVideoData();
                String ret = "[";
                for (int i = 0; i < mVideoInfos.size(); i++) {	//第一次不需要缩略图
                    ret += mVideoInfos.get(i).toString();
                    if (i != mVideoInfos.size() - 1) {
                        ret += ",";
                    }
                }
                ret += "]";
                final String retStr = ret;
                // The list message is queued before any cover work, so the caller gets the list
                // first and then one cover message per new video.
                main.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (handler != null) {
                            handler.onMessage(retStr);
                        }
                    }
                });
                // Entries carried over from the previous scan are not in mGetCoverVideo, so they
                // keep their earlier thumbnailData and get no second cover.
                for(int i = 0; i < mGetCoverVideo.size(); i++){
                    final VideoInfo videoInfo = mGetCoverVideo.get(i);
                    Bitmap bitmap = null;
                    // Holding the shared retriever's lock stops getVideoCovers from switching the
                    // data source between setDataSource and getFrameAtTime.
                    synchronized (msRetriever) {
                        try {
                            msRetriever.setDataSource(videoInfo.getData());
                            msRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            bitmap = msRetriever.getFrameAtTime();
                        } catch (RuntimeException e) {  // the file is gone or unreadable: no cover
                            e.printStackTrace();
                        }
                    }
                    // The suffix after the last dot is dropped and the id added, so "a.b.mp4" with
                    // id 1 becomes "a.b_1.png": videos of one name in two folders get a cover each.
                    int suffixStart = videoInfo.displayName.lastIndexOf('.');
                    String realName = "";
                    if(suffixStart != -1){  // the video file has suffix
                        realName = videoInfo.displayName.substring(0, suffixStart);
                    }else{
                        realName = videoInfo.displayName;
                    }
                    String fileName = realName + "_" + videoInfo.id + ".png";
                    // A null bitmap makes saveBigMap return an empty string, and the message is
                    // still sent. The same VideoInfo object sits in mVideoInfos, so later list
                    // replies carry the path.
                    videoInfo.thumbnailData = saveBigMap(bitmap, fileName, "/images/videoCoverList");
                    main.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(getVideoListCoverHandler != null){
                                getVideoListCoverHandler.onMessage(videoInfo.toString());
                            }
                        }
                    });
                }
                // Cleared through the same UI-thread queue as the cover messages and queued after
                // them, so the next request starts a fresh scan only after those messages are
                // posted.
                main.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mIsGetVideoList = false;
                    }
                });
            }
        }).start();
    }

    /**
     * Takes maxFrames frames from one video, starting at 0 and spaced a fifth of its duration
     * apart, and saves them as videocover0.png, videocover1.png and so on, overwriting the files
     * of the previous run. The reply is a JSON array of the saved paths. A call made while another
     * is running is dropped and gets no reply.
     */
    public void getVideoCovers(final String videoInfo, final MessageHandler handler) {
        if (mIsGetVideoCovers) {
            return;
        }
        mIsGetVideoCovers = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String videoPath = "";
                int maxFrames = 5;
                // Bad or partial JSON leaves videoPath empty or maxFrames at 5; if setDataSource
                // or the duration lookup below then throws, the reply is the empty array.
                try{
                    JSONObject jsonObject=new JSONObject(videoInfo);
                    videoPath = jsonObject.getString("viedoPath");
                    maxFrames = jsonObject.getInt("frames");
                }catch(Exception e){

                }
                synchronized (msRetriever) {
                    int duration = 0;
                    try {
                        // A path starting with "http" goes through the overload that takes request
                        // headers, here with an empty map.
                        if(videoPath.startsWith("http")){ // network video
                            msRetriever.setDataSource(videoPath, new HashMap<String, String>());
                        }else{
                            msRetriever.setDataSource(videoPath);
                        }
                        msRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                        // Duration is in milliseconds.
                        duration = Integer.parseInt(msRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    } catch (RuntimeException e) {  // no path, no such video or no duration: no covers
                        e.printStackTrace();
                        // With zero frames the loop below never runs and the reply is "[]".
                        maxFrames = 0;
                    }
                    // One step is a fifth of the duration. At 10000 ms it is 2000 ms, so five
                    // frames land at 0, 2, 4, 6 and 8 s, and a sixth frame would land at the 10 s
                    // end.
                    int frameInterval = (int)(duration* 0.2);

                    int i = 0;
                    String ret = "[";
                    while (i < maxFrames) {
                        // The offset is converted to microseconds as a long.
                        Bitmap bitmap = msRetriever.getFrameAtTime(i * frameInterval * 1000L,MediaMetadataRetriever.OPTION_CLOSEST);
                        ret += "\"";
                        // A null frame gives an empty string in its slot, so each position in the
                        // array still matches its frame index.
                        ret += saveBigMap(bitmap, "videocover" + i + ".png", "/images/videocovers");
                        ret += "\"";
                        if(i != maxFrames - 1){
                            ret += ",";
                        }
                        i++;
                    }
                    ret += "]";
                    final String retStr = ret;
                    mIsGetVideoCovers = false;
                    main.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(handler != null){
                                handler.onMessage(retStr);
                            }
                            mIsGetVideoCovers = false;
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Rebuilds the list from MediaStore on the scan worker thread. A null or empty cursor returns
     * early and leaves mVideoInfos unchanged.
     */
    private void initVideoData() {
        mGetCoverVideo.clear();
        Cursor cursor = main.getContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }

        // The old list is kept aside so each row can be matched against it while the new list is
        // built. The new list replaces it only once it is whole.
        List<VideoInfo> originalVideoInfos = mVideoInfos;
        List<VideoInfo> videoInfos = new ArrayList<VideoInfo>();

        do {
            VideoInfo videoInfo = new VideoInfo();
            int idIdx = cursor.getColumnIndex(MediaStore.Video.Media._ID);
            // The row _ID is the key used to match rows across scans and in the cover file names.
            int id = cursor.getInt(idIdx);

            int i;
            boolean bFound = false;
            // This is a linear search of the old list for each row, so a scan does up to rows ×
            // old entries comparisons.
            for(i=0; i<originalVideoInfos.size(); ++i){
                if(originalVideoInfos.get(i).id == id){
                    bFound = true;
                    break;
                }
            }
            if(bFound){
                // The known entry is carried over as it is, with its thumbnailData, and is not
                // checked again against the current limits. In a do-while, continue jumps to the
                // moveToNext() check, so the cursor still advances.
                videoInfos.add(originalVideoInfos.get(i));
                continue;
            }else{
                int dataIdx = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                String data = cursor.getString(dataIdx);
                int sizeIdx = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
                long size = cursor.getLong(sizeIdx);
                int nameIdx = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
                String displayName = cursor.getString(nameIdx);
                int titleIdx = cursor.getColumnIndex(MediaStore.Video.Media.TITLE);
                String title = cursor.getString(titleIdx);
                int mimeTypeIdx = cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE);
                String mimeType = cursor.getString(mimeTypeIdx);
                int durationIdx = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                long duration = cursor.getLong(durationIdx);
                Cursor thumbCursor = main.getContext().getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID}, MediaStore.Video.Thumbnails.VIDEO_ID + "=?",
                        new String[]{String.valueOf(id)}, null);
                if (thumbCursor != null && thumbCursor.moveToFirst()) {
                    int thumbIdx = thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
                    do {
                        videoInfo.thumbnailData = thumbCursor.getString(thumbIdx);
                    } while (thumbCursor.moveToNext());
                }
                if (thumbCursor != null) {
                    thumbCursor.close();
                }
                // covers are generated later, so the list starts without thumbnails
                videoInfo.thumbnailData = "";
                videoInfo.id = id;
                videoInfo.data = data;
                videoInfo.size = size;
                videoInfo.displayName = displayName;
                videoInfo.title = title;
                videoInfo.mimeType = mimeType;
                videoInfo.duration = duration;

                // Durations are in ms. With limits of 3 and 300 s, a 2500 ms clip is dropped,
                // while clips of 3000 ms and 300000 ms are both kept.
                if (videoInfo.duration < mMinSec * 1000) {
                    continue;
                }
                if(videoInfo.duration > mMaxSec * 1000){
                    continue;
                }
                // The product is a double, so nothing overflows: 1 × 1024³ = 1073741824 bytes, and
                // a file of exactly that size is dropped.
                if(videoInfo.size >= mMaxSize * 1024 * 1024 * 1024){
                    continue;
                }
                videoInfos.add(videoInfo);
                mGetCoverVideo.add(videoInfo);
            }
        } while (cursor.moveToNext());
        mVideoInfos = videoInfos;
        cursor.close();
    }

    /**
     * Scales the bitmap to a quarter of its width and height (1920×1080 becomes 480×270) and
     * writes it as PNG under Android/data/<package><saveDir> on external storage. On any exception,
     * including a null bitmap, the path is empty.
     */
    private String saveBigMap(Bitmap bm, String imgName, String saveDir) {
        String fileFullPath = "";
        try {
            String appPackageName = main.getPackageName();
            // The directory is rebuilt from the package name on each call, and mkdirs creates any
            // missing parents.
            String savepath = Environment.getExternalStorageDirectory() + "/Android/data/" + appPackageName + saveDir;
            fileFullPath = savepath;
            File path = new File(savepath);
            if (!path.exists()) {  // 不存在目录则创建
                path.mkdirs();
            }
            File file = new File(savepath + "/" + imgName);

            Bitmap bmp = null;
            Matrix m = new Matrix();
            float scaleWidth = 0.25f;
            float scaleHeight = 0.25f;
            m.postScale(scaleWidth, scaleHeight);

            // The filter flag smooths the quarter-size downscale. A null bm throws here, and the
            // catch below returns "".
            bmp = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);

            // An existing file with the same name is truncated and rewritten.
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            return "";
        }
        // Reached only after the PNG was written; fileFullPath held just the directory until this
        // point.
        fileFullPath += "/" + imgName;
        return fileFullPath;
    }

    //--------------------------------Video Info----------------------------------
    private static final class VideoInfo {
        private int id;
        private String data;
        private long size;
        private String displayName;
        private String title;
        private String mimeType;
        private long duration;
        /**
         * Path of the saved cover. It stays empty until the cover step runs, and stays empty if
         * saving failed.
         */
        private String thumbnailData = "";
        private Bitmap bitmap;

        public String getData() {
            return data;
        }

        /**
         * Hand-built JSON object used in every list and cover message. The numeric fields are
         * unquoted; the text fields are quoted and escaped.
         */
        @Override
        public String toString() {
            return "{" + "\"id\":" + id + ", \"data\":" + JSONObject.quote(data) + ", \"size\":" + size + ", \"displayName\":" + JSONObject.quote(displayName) + ", \"title\":" + JSONObject.quote(title) + ", \"mimeType\":" + JSONObject.quote(mimeType) + ", \"duration\":" + duration + ", \"thumbnailData\":" + JSONObject.quote(thumbnailData) + "}";
        }
    }
}
