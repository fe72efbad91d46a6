/*
 * One video to download: which series and video it is, where its file comes from, and how far
 * the download has come. The state is 1 downloading, 2 paused, 3 waiting or 4 complete. Two infos
 * of the same video are equal, so a task is found again whichever copy is handed in.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

public class VideoDownloadInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A movie, a show's issue and a TV series' episode.
     */
    public static final int TYPE_MOVIE = 1;
    public static final int TYPE_VARIETY = 2;
    public static final int TYPE_EPISODE = 3;

    private String seriesId;
    private String seriesName;
    private String varietyName;
    private int number;
    private int sectionCount;
    private String url;
    private String videoId;
    private int type;
    private String webUrl;
    private int state;
    private long downloadSize;
    private long totalSize;

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof VideoDownloadInfo)) {
            return false;
        }
        VideoDownloadInfo info = (VideoDownloadInfo) o;
        return videoId == null ? info.videoId == null && getTitle().equals(info.getTitle())
                : videoId.equals(info.videoId);
    }

    @Override
    public int hashCode() {
        return videoId == null ? getTitle().hashCode() : videoId.hashCode();
    }

    /**
     * The share of the file downloaded, 0 to 100; 0 while the size is unknown.
     */
    public int getDownloadPercent() {
        return totalSize <= 0 ? 0 : (int) (downloadSize * 100 / totalSize);
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public int getNumber() {
        return number;
    }

    public int getSectionCount() {
        return sectionCount;
    }

    public String getSeriesName() {
        return seriesName;
    }

    public int getState() {
        return state;
    }

    /**
     * The name shown for the download, and the start of its files' names: the series' name, with
     * the episode number or the name after it.
     */
    public String getTitle() {
        if (type == TYPE_EPISODE) {
            return seriesName + " 第" + number + "集";
        } else if (type == TYPE_VARIETY) {
            return seriesName + " " + varietyName;
        }
        return String.valueOf(seriesName);
    }

    public long getTotalSize() {
        return totalSize;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getVarietyName() {
        return varietyName;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setSectionCount(int sectionCount) {
        this.sectionCount = sectionCount;
    }

    public void setSeriesId(String seriesId) {
        this.seriesId = seriesId;
    }

    public void setSeriesName(String seriesName) {
        this.seriesName = seriesName;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVarietyName(String varietyName) {
        this.varietyName = varietyName;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }
}
