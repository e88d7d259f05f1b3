/*
 * Drives upload_video and its pause, resume and stop messages through the app against
 * VODUploadClientImpl. That client copies the file to uploadAddress on a thread of its own, and
 * the app passes its reports on to the set_up_video_listener listener as JSON events. events is a
 * copy-on-write list because the upload thread adds to it while the test reads it. startApp runs
 * as a field initializer, so each test gets a freshly launched app with a listener already set.
 */
package com.fenvitra.yidu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoUploadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String SUCCESS = "{\"event\":\"success\"}";

    private final List<String> events = new CopyOnWriteArrayList<>();
    private final BirdgeScript script = startApp();

    private BirdgeScript startApp() {
        App.launch();
        BirdgeScript script = new BirdgeScript();
        script.sendMessage("set_up_video_listener", events::add);
        return script;
    }

    /**
     * Here uploadAddress is a local path, and the file's bytes are written there.
     */
    private String video(String filePath, File address) throws Exception {
        return new JSONObject().put("uploadAuth", "auth").put("uploadAddress", address.getPath())
                .put("videoTitle", "t").put("videoDesc", "d").put("cateId", 7).put("filePath", filePath).toString();
    }

    @Test
    public void uploadMovesTheBytesToTheAddressWithProgressAndSuccess() throws Exception {
        File file = folder.newFile("lesson.mp4");
        byte[] bytes = new byte[100_000];
        // A non-zero last byte shows that the final chunk was written in full.
        bytes[99_999] = 42;
        Files.write(file.toPath(), bytes);
        File address = new File(folder.getRoot(), "uploaded.mp4");

        script.sendMessage("upload_video", null, video(file.getPath(), address));
        App.runUntil(() -> events.contains(SUCCESS));
        // The 100000 bytes go in 64 KiB chunks, 65536 and then 34464, so the last progress event
        // before success reports the full size.
        assertEquals("{\"event\":\"progress\",\"upSize\":\"100000\",\"totalSize\":\"100000\"}", events.get(events.size() - 2));
        assertArrayEquals(bytes, Files.readAllBytes(address.toPath()));
    }

    @Test
    public void uploadOfAMissingFileFailsAndOneWithoutAKeyIsDropped() throws Exception {
        File address = new File(folder.getRoot(), "uploaded.mp4");
        String withoutTitle = new JSONObject(video(folder.newFile("lesson.mp4").getPath(), address))
                .put("videoTitle", null).toString();
        // Without videoTitle the upload is dropped and sends no event.
        script.sendMessage("upload_video", null, withoutTitle);
        // The missing file is reported as fail, and the address is never created.
        script.sendMessage("upload_video", null, video(new File(folder.getRoot(), "missing.mp4").getPath(), address));
        App.runUntil(() -> !events.isEmpty());
        assertEquals(List.of("{\"event\":\"fail\"}"), events);
        assertFalse(address.exists());
    }

    @Test
    public void pauseHoldsTheUploadUntilResumeAndStopEndsIt() throws Exception {
        File file = folder.newFile("lesson.mp4");
        Files.write(file.toPath(), new byte[200_000]);
        // This listener takes the place of the one from startApp, so each event is added once. On
        // the first event it asks for a pause.
        script.sendMessage("set_up_video_listener", event -> {
            events.add(event);
            if (events.size() == 1) {
                script.sendMessage("upload_video_pause", null);
            }
        });
        script.sendMessage("upload_video", null, video(file.getPath(), new File(folder.getRoot(), "a.mp4")));
        App.runUntil(() -> events.size() == 1);
        Thread.sleep(100);
        // The pause set on the first event holds the copy, so no further event arrives within 100
        // ms.
        assertEquals(1, events.size());
        script.sendMessage("upload_video_resume", null);
        App.runUntil(() -> events.contains(SUCCESS));

        events.clear();
        script.sendMessage("upload_video", null, video(file.getPath(), new File(folder.getRoot(), "b.mp4")));
        App.runUntil(() -> events.size() == 1);
        script.sendMessage("upload_video_stop", null);
        // stop ends the run, so the later resume does not wake it. goOn returns false and the
        // transfer quits with no more events.
        script.sendMessage("upload_video_resume", null);
        Thread.sleep(100);
        assertEquals(1, events.size());
    }
}
