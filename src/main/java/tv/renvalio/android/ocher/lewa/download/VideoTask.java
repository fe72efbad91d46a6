/*
 * Downloads one video to storage: it asks the API for the video's section URLs (the info's own URL
 * when it has none), writes each section to FILE_ROOT as "<title>-<n>.mp4", resuming what an
 * earlier run left, and tells its listener of the progress on the main thread. onCancelled stops
 * it (pause or delete). Over a 2G / 3G connection it downloads nothing unless the "3G" setting
 * allows it.
 */
package tv.renvalio.android.ocher.lewa.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.api.DownloadUrlApi;
import tv.renvalio.android.data.DownloadUrl;
import tv.renvalio.android.data.VideoDownloadInfo;
import tv.renvalio.android.misc.InfoQuery;
import tv.renvalio.android.misc.StorageUtils;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.NetworkMgr;

/**
 * Downloads one video on its own thread each time execute is called; listener calls are posted to
 * the main looper. A run counter and a cancel flag let a newer run or onCancelled end an older run
 * at its next buffer.
 */
public class VideoTask {
    private static final long PROGRESS_INTERVAL_MS = 500;

    private final Context context;
    private final VideoDownloadInfo info;
    private final DownloadTaskListener listener;
    /**
     * Bound to the main looper, so listener callbacks run on the UI thread, not on the download
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Counts the runs; a run goes on only while it is the latest and not cancelled.
     */
    private volatile int run;
    /**
     * Cleared by each execute, so a paused task can be started again.
     */
    private volatile boolean cancelled;

    public VideoTask(Context context, VideoDownloadInfo info, DownloadTaskListener listener) {
        this.context = context;
        this.info = info;
        this.listener = listener;
    }

    public VideoDownloadInfo getVideoDownloadInfo() {
        return info;
    }

    public void setState(int state) {
        info.setState(state);
    }

    /**
     * Only sets the flag: the running thread notices it before its next write and returns with no
     * listener call, so the caller sets the state and tells the user itself.
     */
    public void onCancelled() {
        cancelled = true;
    }

    public void execute() {
        cancelled = false;
        // Taking a new number makes any earlier thread still running stop, since its number no
        // longer equals run.
        final int thisRun = ++run;
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(thisRun);
            }
        }).start();
    }

    private boolean isStopped(int thisRun) {
        return cancelled || thisRun != run;
    }

    private void download(int thisRun) {
        tell(new Runnable() {
            @Override
            public void run() {
                listener.preDownload(VideoTask.this);
            }
        });
        // The "3G" flag in the "Setting" preferences defaults to false, so mobile downloads stay
        // off until the user turns them on.
        boolean mobileAllowed = context.getSharedPreferences("Setting", 0).getBoolean("3G", false);
        if (!mobileAllowed && InfoQuery.checkIs3Gand2G(context)) {
            fail("2G/3G网络下不下载，请在设置中打开");
            return;
        }
        try {
            List<String> urls = getSectionUrls();
            File root = new File(StorageUtils.FILE_ROOT);
            root.mkdirs();
            List<File> files = new ArrayList<File>();
            long total = 0;
            long done = 0;
            for (int i = 0; i < urls.size(); i++) {
                File file = new File(root, info.getTitle() + "-" + (i + 1) + ".mp4");
                files.add(file);
                // Sizes come from HEAD requests made before any download; a HEAD failure throws
                // and ends the run through the catch below.
                total += contentLength(urls.get(i));
                // Bytes already on disk count as done, so progress after a restart begins where
                // the last run left off.
                done += file.length();
            }
            info.setTotalSize(total);
            info.setDownloadSize(done);
            long lastReport = 0;
            byte[] buffer = new byte[8192];
            for (int i = 0; i < urls.size(); i++) {
                File file = files.get(i);
                HttpURLConnection connection = (HttpURLConnection) new URL(urls.get(i)).openConnection();
                // Asks only for the bytes past what is on disk. For example, a file of 3000 bytes
                // sends "bytes=3000-".
                connection.setRequestProperty("Range", "bytes=" + file.length() + "-");
                int status = connection.getResponseCode();
                // 416 means the range starts at or past the end, so the section is taken as
                // complete and skipped.
                if (status == 416) {
                    connection.disconnect();
                    continue;
                } else if (status >= 400) {
                    throw new IOException("HTTP " + status);
                }
                // Only 206 Partial Content honours the range. Any other success, such as 200,
                // carries the whole section, so the file is overwritten and its old length taken
                // off the done count: 3000 bytes on disk with done 5000 becomes 2000 before
                // counting again.
                boolean append = status == 206;
                if (!append) {
                    info.setDownloadSize(info.getDownloadSize() - file.length());
                }
                InputStream in = connection.getInputStream();
                FileOutputStream out = new FileOutputStream(file, append);
                try {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        // Checked before each write, so a stopped run writes nothing more;
                        // returning here still runs the finally block that closes the stream and
                        // the connection.
                        if (isStopped(thisRun)) {
                            return;
                        }
                        out.write(buffer, 0, n);
                        info.setDownloadSize(info.getDownloadSize() + n);
                        // Progress reports are kept to about one every 500 ms, so the UI thread is
                        // not flooded with a post for every 8 KB buffer.
                        if (System.currentTimeMillis() - lastReport > PROGRESS_INTERVAL_MS) {
                            lastReport = System.currentTimeMillis();
                            tell(new Runnable() {
                                @Override
                                public void run() {
                                    listener.updateProcess(VideoTask.this);
                                }
                            });
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                    connection.disconnect();
                }
            }
            // A stop that comes after the last section still keeps finishDownload from being sent.
            if (isStopped(thisRun)) {
                return;
            }
            tell(new Runnable() {
                @Override
                public void run() {
                    // A final progress report goes out first, since the last throttled report may
                    // be as much as 500 ms old.
                    listener.updateProcess(VideoTask.this);
                    listener.finishDownload(VideoTask.this);
                }
            });
        } catch (IOException e) {
            // Errors caused by a pause or a newer run are not reported as a failure.
            if (!isStopped(thisRun)) {
                fail("下载失败：" + info.getTitle());
            }
        }
    }

    /**
     * The URLs of the video's sections from the API, or the info's URL as the one section.
     */
    @SuppressWarnings("unchecked")
    private List<String> getSectionUrls() {
        List<String> urls = new ArrayList<String>();
        ApiCallResponse<DownloadUrl[]> response = NetworkMgr.doApiCall(context,
                new DownloadUrlApi(new String[] {info.getVideoId()}));
        if (response.isSucceeded() && response.getData() != null) {
            for (DownloadUrl url : response.getData()) {
                // Only entries for this video id that carry URLs are kept, in the order the API
                // returned them.
                if (info.getVideoId().equals(url.getVideoId()) && url.getUrls() != null) {
                    urls.addAll(url.getUrls());
                }
            }
        }
        if (urls.isEmpty()) {
            urls.add(info.getUrl());
        }
        return urls;
    }

    private static long contentLength(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("HEAD");
        if (connection.getResponseCode() >= 400) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        long length = connection.getContentLengthLong();
        connection.disconnect();
        // An unknown length (-1) counts as 0, so the total can be smaller than the real size.
        return Math.max(0, length);
    }

    private void fail(final String error) {
        tell(new Runnable() {
            @Override
            public void run() {
                // The listener first gets the message and then the task.
                listener.errorDownload(error);
                listener.failTask(VideoTask.this);
            }
        });
    }

    private void tell(Runnable runnable) {
        handler.post(runnable);
    }
}
