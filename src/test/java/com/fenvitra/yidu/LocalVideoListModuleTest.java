/*
 * Tests the local video list. The app reads MediaStore, keeps the rows within the limits given,
 * replies with that list, and then sends one cover message per listed video to the
 * get_video_list_cover listener. It also tests get_video_covers, which grabs evenly spaced frames
 * of one video. Videos is registered under MediaStore's authority, so the app's queries read its
 * rows, while Robolectric's retriever shadow serves the frames.
 */
package com.fenvitra.yidu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

@RunWith(RobolectricTestRunner.class)
public class LocalVideoListModuleTest {
    /**
     * The bounds are inclusive in seconds, so 3000 ms and 300000 ms pass while 2999 and 300001 do
     * not. mMaxSize 1 acts as an exclusive 1 GiB bound: GIB - 1 bytes passes and GIB bytes fails.
     */
    private static final String LIMITS = "{\"minSec\":3,\"maxSec\":300,\"mMaxSize\":1}";
    private static final long GIB = 1024L * 1024 * 1024;

    /** Plays MediaStore: the video rows given, and no thumbnails. */
    public static class Videos extends ContentProvider {
        /** While a test holds it, MediaStore takes its time to answer. */
        final ReentrantLock slow = new ReentrantLock();
        /**
         * The columns are in the order that add fills them. The one cursor is handed back on every
         * query, so rows added before a request show up in that scan.
         */
        private final MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.TITLE, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DURATION});

        /** A video file, with the frame that a retriever grabs for its cover. */
        void add(int id, String name, long size, long durationMs) {
            // A video's cover is named from its display name without the last extension, then an
            // underscore and its _id; for example a.b.mp4 with id 1 gives a.b_1.png.
            String path = "/sdcard/Movies/" + name;
            rows.addRow(new Object[] {id, path, size, name, name, "video/mp4", durationMs});
            // getFrameAtTime() asks Robolectric's retriever for the frame at 1 µs.
            ShadowMediaMetadataRetriever.addFrame(path, 1, frame());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Locking and then unlocking makes the query wait while a test holds slow, without the
            // query keeping the lock itself.
            slow.lock();
            slow.unlock();
            // Only the video content URI gets rows; any other URI, thumbnails included, gets null.
            return uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) ? rows : null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final List<String> replies = new ArrayList<>();
    private final List<String> covers = new ArrayList<>();
    private Videos videos;
    private EducationActivity main;
    private BirdgeScript script;

    private static Bitmap frame() {
        return Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
    }

    @Before
    public void launch() {
        // The provider is registered before launching, so the app's first query already reaches
        // it.
        videos = Robolectric.setupContentProvider(Videos.class, MediaStore.AUTHORITY);
        main = App.launch().get();
        script = new BirdgeScript();
        // The cover listener is set before any list request, so no cover sent during listing is
        // missed.
        script.sendMessage("get_video_list_cover", covers::add);
    }

    private static void assertPng(String path) throws Exception {
        // These are the first four bytes of every PNG file.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        assertArrayEquals(path, png, Arrays.copyOf(Files.readAllBytes(Paths.get(path)), 4));
    }

    @Test
    public void listsTheVideosWithinTheLimitsThenSendsACoverOfEach() throws Exception {
        // gone.mp4 passes the limits and is listed, but the retriever throws for its path.
        videos.add(6, "gone.mp4", 1000, 3000);
        // The file was deleted after MediaStore listed it.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/Movies/gone.mp4"),
                new IllegalArgumentException());
        videos.add(1, "a.b.mp4", 1000, 3000);
        videos.add(2, "short.mp4", 1000, 2999);
        videos.add(3, "say \"a.c\".mp4", GIB - 1, 300_000);
        videos.add(4, "long.mp4", 1000, 300_001);
        videos.add(5, "big.mp4", GIB, 3000);
        script.sendMessage("get_video_list", replies::add, LIMITS);
        // Three covers are awaited, one per listed video in row order: gone.mp4 first, and then a
        // cover message is still sent for it.
        App.runUntil(() -> covers.size() == 3);

        // The list reply comes before any cover and follows MediaStore's row order, with
        // thumbnailData left empty. The cover paths come later, in the cover messages.
        JSONArray list = new JSONArray(replies.get(0));
        assertEquals(3, list.length());
        assertEquals(1, list.getJSONObject(1).getInt("id"));
        assertEquals("say \"a.c\".mp4", list.getJSONObject(2).getString("title"));
        assertEquals("", list.getJSONObject(1).getString("thumbnailData"));
        String cover = "/Android/data/com.fenvitra.yidu/images/videoCoverList/";
        String first = new JSONObject(covers.get(1)).getString("thumbnailData");
        String second = new JSONObject(covers.get(2)).getString("thumbnailData");
        assertTrue(first, first.endsWith(cover + "a.b_1.png"));
        assertTrue(second, second.endsWith(cover + "say \"a.c\"_3.png"));
        assertPng(first);
        assertPng(second);
    }

    @Test
    public void getVideoListWhileAScanRunsRepliesAtOnceWithTheListSoFar() throws Exception {
        videos.add(1, "a.mp4", 1000, 3000);
        // Holding slow keeps the first scan inside its query, so the second request finds a scan
        // running.
        videos.slow.lock();
        script.sendMessage("get_video_list", replies::add, LIMITS);
        // Nothing is listed yet: no reply, and no second scan.
        script.sendMessage("get_video_list", replies::add, LIMITS);
        videos.slow.unlock();
        App.runUntil(() -> covers.size() == 1);
        Object module = ReflectionHelpers.getField(main, "videoListModule");
        // A cleared mIsGetVideoList marks the scan as over; only the first request got a list.
        App.runUntil(() -> !ReflectionHelpers.<Boolean>getField(module, "mIsGetVideoList"));
        assertEquals(1, replies.size());

        videos.slow.lock();
        script.sendMessage("get_video_list", replies::add, LIMITS);
        script.sendMessage("get_video_list", replies::add, LIMITS);
        videos.slow.unlock();
        // Of the two requests made while the new scan is held, just one reply arrives, and it
        // arrives at once. That reply is the list so far: the one video, which now reads exactly
        // as its cover message did.
        assertEquals(List.of(replies.get(0), "[" + covers.get(0) + "]"), replies);
    }

    @Test
    public void getVideoCoversGrabsFramesAtTwentyPercentSteps() throws Exception {
        // With no video path there is nothing to grab, and the next request is still served.
        script.sendMessage("get_video_covers", replies::add, "{\"frames\":5}");
        App.runUntil(() -> !replies.isEmpty());
        assertEquals("[]", replies.remove(0));
        String video = "https://example.com/lesson.mp4";
        // The key must match the form of setDataSource that the app uses, so that the shadow finds
        // this duration and these frames.
        DataSource source = DataSource.toDataSource(video, new HashMap<>());
        // The duration key is in milliseconds, so this is 3000 s. With 5 frames, each 20% step is
        // 600 s, which is 600000000 µs. The frames therefore sit at 0, 600, 1200, 1800 and 2400 s.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000000");
        for (int i = 0; i < 5; i++) {
            ShadowMediaMetadataRetriever.addFrame(source, i * 600_000_000L, frame());
        }
        script.sendMessage("get_video_covers", replies::add, "{\"viedoPath\":\"" + video + "\",\"frames\":5}");
        App.runUntil(() -> !replies.isEmpty());

        JSONArray paths = new JSONArray(replies.get(0));
        assertEquals(5, paths.length());
        for (int i = 0; i < 5; i++) {
            // The covers are written in frame order as videocover0.png to videocover4.png.
            assertTrue(paths.getString(i).endsWith("/images/videocovers/videocover" + i + ".png"));
            assertPng(paths.getString(i));
        }
    }
}
