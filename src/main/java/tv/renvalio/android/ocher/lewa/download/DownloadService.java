/*
 * Runs the download manager inside an Android service. Each start intent carrying the service
 * action and an integer "type" extra is turned into one manager call: start, add, pause, resume,
 * delete or shut down. The service also listens for the platform DownloadManager's completion
 * broadcast. When the finished download matches the id saved under "Apk.Id" and is an Android
 * package, it opens the system installer for it.
 */
package tv.renvalio.android.ocher.lewa.download;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.Serializable;

import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.VideoDownloadInfo;

public class DownloadService extends Service {
	
	private final String TAG = "DownloadService";
	private DownloadManager mDownloadManager;
	/**
	 * Returning null means the service cannot be bound and is driven only by start intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;

	}

	/**
	 * Yields null when the extra is missing or not a VideoDownloadInfo, so each case below skips
	 * work for a malformed intent.
	 */
	private static VideoDownloadInfo getVideoDownloadInfoExtra(Intent intent) {
		Serializable extra = intent.getSerializableExtra("videoDownloadInfo");
		return extra instanceof VideoDownloadInfo ? (VideoDownloadInfo) extra : null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The manager is created here, but its thread starts only on a type 1 request or when a
		// type 2 request adds a task.
		mDownloadManager = new DownloadManager(this);
		registerReceiver(apkReceiver, new IntentFilter(
				android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(apkReceiver);
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Intents without an action are ignored, including the null intent a restarted service can
		// receive.
		if (intent == null || intent.getAction() == null) {
			return;
		}
		Log.i(TAG, "--onStart()--");
		if ("tv.renvalio.android.ocher.lewa.download.service"
				.equals(intent.getAction())) {
			int type = intent.getIntExtra("type", -1);
			VideoDownloadInfo VideoDownloadInfo = null;
			switch(type) {
			case 3:
				mDownloadManager.close();
				break;
			case 1:
				// Starts managing the first time; if already running, re-broadcasts every active
				// task so the screen can rebuild.
				if (!mDownloadManager.isRunning()) {
					mDownloadManager.startManage();
				} else {
					mDownloadManager.reBroadcastAddAllTask();
				}
				break;
			case 2:
				VideoDownloadInfo = getVideoDownloadInfoExtra(intent);
				// Videos already known, finished ones included, are not queued twice.
				if (VideoDownloadInfo != null
						&& !mDownloadManager.hasTask(VideoDownloadInfo)) {
					mDownloadManager.addTask(VideoDownloadInfo);
				}
				break;
			case 6:
				VideoDownloadInfo = getVideoDownloadInfoExtra(intent);
				if (VideoDownloadInfo != null)
					mDownloadManager.deleteTask(VideoDownloadInfo);
				break;
			case 5:
				VideoDownloadInfo = getVideoDownloadInfoExtra(intent);
				if (VideoDownloadInfo != null)
					mDownloadManager.continueTask(VideoDownloadInfo);
				break;
			case 4:
				VideoDownloadInfo = getVideoDownloadInfoExtra(intent);
				if (VideoDownloadInfo != null)
					mDownloadManager.pauseTask(VideoDownloadInfo);
				break;
			}
		}
	}
	
	@SuppressLint("NewApi")
	private BroadcastReceiver apkReceiver = new BroadcastReceiver() {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			// Platform DownloadManager broadcasts carry the download id, and -1 is the fallback
			// when it is missing.
			long downloadApkId = intent.getLongExtra(
					android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1);

			if (DataMgr.getInstance().getSettingLongValueWithDefault("Apk.Id", -1) == downloadApkId) {
				android.app.DownloadManager downloadManager =
						(android.app.DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
				// Only files reported with the Android package MIME type are handed to the
				// installer.
				if ("application/vnd.android.package-archive".equals(
						downloadManager.getMimeTypeForDownloadedFile(downloadApkId))) {
					try {
						// Opens and immediately closes the file; an IOException is printed and the
						// install intent is still sent.
						downloadManager.openDownloadedFile(downloadApkId).close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					Intent install = new Intent(Intent.ACTION_VIEW);
					// Needed because the activity is started from a service rather than from an
					// activity context.
					install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					install.setDataAndType(
							downloadManager.getUriForDownloadedFile(
									downloadApkId),
							"application/vnd.android.package-archive");
					startActivity(install);
				}
			}
		}
	};
}
