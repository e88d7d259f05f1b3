// Small working replacement for Aliyun's VOD upload SDK (its upload server can't be had here): the
// upload address is a path on this machine. start() copies each queued file's bytes there on a
// thread of its own and reports started, progress, succeeded or failed to the callback; pause,
// resume and stop act on that transfer.
package com.alibaba.sdk.android.vod.upload;

import android.content.Context;

import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class VODUploadClientImpl implements VODUploadClient {
    private static final int CHUNK_SIZE = 64 * 1024;

    private final List<UploadFileInfo> files = new ArrayList<>();
    private VODUploadCallback callback;
    private String uploadAuth;
    private String uploadAddress;
    private boolean paused;
    /** start and stop each begin a new run; a transfer of an older run ends at its next chunk. */
    private int run;

    public VODUploadClientImpl(Context context) {
    }

    @Override
    public void init(VODUploadCallback callback) {
        this.callback = callback;
    }

    @Override
    public synchronized void addFile(String filePath, VodInfo vodInfo) {
        files.add(new UploadFileInfo(filePath));
    }

    @Override
    public synchronized void clearFiles() {
        files.clear();
    }

    @Override
    public synchronized void setUploadAuthAndAddress(UploadFileInfo info, String uploadAuth, String uploadAddress) {
        this.uploadAuth = uploadAuth;
        this.uploadAddress = uploadAddress;
    }

    @Override
    public synchronized void start() {
        final int thisRun = ++run;
        final List<UploadFileInfo> queue = new ArrayList<>(files);
        paused = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (UploadFileInfo info : queue) {
                    if (!upload(info, thisRun)) {
                        return;
                    }
                }
            }
        }, "vod-upload").start();
    }

    @Override
    public synchronized void pause() {
        paused = true;
    }

    @Override
    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    @Override
    public synchronized void stop() {
        run++;
        notifyAll();
    }

    /** Waits while paused; false once thisRun has been stopped or replaced. */
    private synchronized boolean goOn(int thisRun) throws InterruptedException {
        while (paused && run == thisRun) {
            wait();
        }
        return run == thisRun;
    }

    /** Copies one file to the upload address; false when the run was stopped. */
    private boolean upload(UploadFileInfo info, int thisRun) {
        // The app hands over the auth and address of this file while it is told of the start.
        callback.onUploadStarted(info);
        String auth;
        String address;
        synchronized (this) {
            auth = uploadAuth;
            address = uploadAddress;
        }
        File source = new File(info.getFilePath());
        if (auth == null || auth.isEmpty() || address == null || address.isEmpty()) {
            callback.onUploadFailed(info, "InvalidArgument", "no upload auth or address");
            return true;
        }
        if (!source.isFile()) {
            callback.onUploadFailed(info, "FileNotExist", source + " is no file");
            return true;
        }
        long total = source.length();
        long uploaded = 0;
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(address)) {
            byte[] buffer = new byte[CHUNK_SIZE];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                if (!goOn(thisRun)) {
                    return false;
                }
                out.write(buffer, 0, n);
                uploaded += n;
                callback.onUploadProgress(info, uploaded, total);
            }
        } catch (IOException | InterruptedException e) {
            callback.onUploadFailed(info, "UploadError", e.toString());
            return true;
        }
        callback.onUploadSucceed(info);
        return true;
    }
}
