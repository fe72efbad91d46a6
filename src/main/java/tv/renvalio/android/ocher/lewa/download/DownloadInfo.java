/*
 * Holds one download's progress (bytes received, total size, a state code, title and address) and
 * formats it as percentage and megabyte strings for display.
 */
package tv.renvalio.android.ocher.lewa.download;

import java.io.Serializable;
import java.text.DecimalFormat;

public class DownloadInfo implements Serializable {
	private static final long serialVersionUID = 10L;

	private long downloadSize; // 已下载文件大小
	private long downloadPercent; // 下载百分比
	private String urls; // 该资源的下载地址
	private String title; // 该资源的所属的标题
	private int state; // 文件的下载状态
	private long previousSize; // 记录上次的下载大小
	private long totalSize; // 该资源的总大小

	public DownloadInfo() {

	}
	
	public DownloadInfo(String urls, String title) {
		this.urls = urls;
		this.title = title;
	}

	@Override
	public boolean equals(Object o) {
		if (o != null) {
			if (o == this) {
				return true;
			}
			if (o.getClass() == this.getClass()) {
				DownloadInfo info = (DownloadInfo) o;
				if (info.getTitle() == null ? this.getTitle() == null
						: info.getTitle().equals(this.getTitle())) {
					return true;
				}
			}
		}
		return false;
	}

    public long getDownloadPercent() {
		// Integer percentage truncated toward zero. For example, 512 of 2048 bytes gives
		// 51200/2048 = 25. A zero total returns 0 rather than dividing by zero.
		return totalSize == 0 ? 0 : (downloadSize * 100) / totalSize;
	}

	public String getDownloadPercentStr() {
		DecimalFormat df = new DecimalFormat("0.0");
		// One decimal place, so 1000 of 3000 bytes gives 33.3%. With a zero total the result is
		// the bare string "0" with no percent sign.
		return totalSize == 0 ? "0" : df.format(downloadSize * 100.0
				/ totalSize)
				+ "%";
    }

	public long getDownloadSize() {
		return downloadSize;
	}

	public long getPreviousSize() {
		return previousSize;
	}

	public int getState() {
		return state;
	}

	public String getTitle() {
		return title;
	}

	public String getTotalMb() {
		DecimalFormat df = new DecimalFormat("0.0");
		// Binary megabytes, so 5242880 bytes / 1024 / 1024 gives 5.0MB.
		return df.format((double) totalSize / 1024 / 1024) + "MB";
	}

	public long getTotalSize() {
		return totalSize;
	}

	public String getUrl() {
        return urls;
    }

	public void setDownloadPercent(long downloadPercent) {
		this.downloadPercent = downloadPercent;
	}

	public void setDownloadSize(long downloadSize) {
		this.downloadSize = downloadSize;
	}

	public void setPreviousSize(long previousSize) {
		this.previousSize = previousSize;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public void setUrl(String urls) {
		this.urls = urls;
	}
}
