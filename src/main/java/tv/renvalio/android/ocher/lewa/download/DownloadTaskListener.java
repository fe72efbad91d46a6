/*
 * What a VideoTask tells its manager as its download goes on.
 */
package tv.renvalio.android.ocher.lewa.download;

public interface DownloadTaskListener {
    void preDownload(VideoTask task);

    void updateProcess(VideoTask task);

    void finishDownload(VideoTask task);

    void errorDownload(String error);

    void requestPause(VideoTask task);

    void failTask(VideoTask task);
}
