/*
 * Schedules video downloads on a background thread, moving each task between a waiting queue, a
 * running list capped at three and a paused list, with finished downloads kept in a separate list.
 * Requests arrive through the public methods. Every three seconds the run loop takes at most one
 * queued task, marks it running and starts it. The listener built in newDownloadTask then feeds
 * progress, completion, pause and failure back into the manager. Unfinished records are persisted
 * under "Download.Info" and finished ones under "Download.File", and each change is announced by a
 * broadcast whose "type" extra says what happened.
 */
package tv.renvalio.android.ocher.lewa.download;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.Setting;
import tv.renvalio.android.data.VideoDownloadInfo;
import tv.renvalio.android.misc.StorageUtils;

public class DownloadManager extends Thread {
	/**
	 * Cap on queued, running and paused tasks together; finished files are not counted.
	 */
	private static final int MAX_TASK_COUNT = 100;
	/**
	 * Running-list size at which TaskQueue.poll stops handing out tasks.
	 */
	private static final int MAX_DOWNLOAD_THREAD_COUNT = 3;
	private Context mContext;
	/**
	 * Cleared by close to end the run loop; volatile so the loop thread sees the change.
	 */
	private volatile Boolean isRunning = false;
	/**
	 * FIFO wrapper over a LinkedList that stamps state 3 on every task it accepts and refuses to
	 * release a task while the running list is full.
	 */
	private class TaskQueue {
		private Queue<VideoTask> taskQueue = new LinkedList<VideoTask>();

		public TaskQueue() {
		}

		/**
		 * Index-based lookup for callers that walk the queue; an index past the end returns null
		 * instead of throwing.
		 */
		public VideoTask get(int whichTask) {
			if(whichTask >= size()) {
				return null;
			} else {
				return ((LinkedList<VideoTask>) taskQueue).get(whichTask);
			}
		}

		public void offer(VideoTask task) {
			task.setState(3);
			taskQueue.offer(task);
		}

		public VideoTask poll() {
			// With three tasks already running this returns null even when tasks are waiting,
			// which is how the running cap is enforced.
			if (!taskQueue.isEmpty()
					&& mDownloadingTasks.size() < MAX_DOWNLOAD_THREAD_COUNT) {
				return taskQueue.poll();
			} else {
				return null;
			}
		}

		public boolean remove(int whichTask) {
			VideoTask task = null;
			task = get(whichTask);
			return taskQueue.remove(task);
		}
		
		public boolean remove(VideoTask task) {

			return taskQueue.remove(task);
		}

		public int size() {
			return taskQueue.size();
		}
	}

	/**
	 * These lists are static and reassigned by every constructor call, so all instances and the
	 * static getters share whichever set was created last.
	 */
	private static TaskQueue mTaskQueue;
	private static List<VideoTask> mDownloadingTasks;
	private static List<VideoTask> mPausingTasks;
	/**
	 * urlList holds records of unfinished tasks mirrored to the "Download.Info" setting; fileList
	 * holds finished records mirrored to "Download.File".
	 */
	private static List<VideoDownloadInfo> urlList;
	private static List<VideoDownloadInfo> fileList;
	public static List<VideoDownloadInfo> getDownloadInfo() {
		List<VideoDownloadInfo> list = new ArrayList<VideoDownloadInfo>();
		// Returns null until a DownloadManager has been constructed. Otherwise the result lists
		// running, then paused, then queued, then finished records.
		if (mDownloadingTasks == null || mTaskQueue == null || mPausingTasks == null)
		{
			return null;
		}
		else
		{
			for (int i = 0; i < mDownloadingTasks.size(); i++) {
				VideoTask task = (VideoTask) mDownloadingTasks.get(i);
				list.add(task.getVideoDownloadInfo());
			}
			for (int i = 0; i < mPausingTasks.size(); i++) {
				VideoTask task = (VideoTask) mPausingTasks.get(i);
				list.add(task.getVideoDownloadInfo());
			}
			for (int i = 0; i < mTaskQueue.size(); i++) {
				VideoTask task = (VideoTask) mTaskQueue.get(i);
				list.add(task.getVideoDownloadInfo());
			}
			if (fileList != null) {
				list.addAll(fileList);
			}
		}
		return list;
	}

	public static List<VideoDownloadInfo> getFileList(){
		return fileList;
	}

	public DownloadManager(Context context) {
		mContext = context;
		mTaskQueue = new TaskQueue();
		mDownloadingTasks = new ArrayList<VideoTask>();
		mPausingTasks = new ArrayList<VideoTask>();
		urlList = new ArrayList<VideoDownloadInfo>();
		fileList = new ArrayList<VideoDownloadInfo>();
	}

	public void addTask(VideoDownloadInfo videoDownloadInfo) {
		// Storage checks come first; on any failure the user gets a toast and nothing is queued.
		if (!StorageUtils.isSDCardPresent()) {
			Toast.makeText(mContext, "未发现SD卡", Toast.LENGTH_SHORT).show();
		} else if(!StorageUtils.isSdCardWrittenable()) {
			Toast.makeText(mContext, "SD卡不能读写", Toast.LENGTH_SHORT).show();
		} else {
			// Rejects the request once 100 tasks are queued, running or paused; for example 98
			// queued plus 2 paused already fails.
			if (getTotalTaskCount() >= MAX_TASK_COUNT) {
				Toast.makeText(mContext, "任务列表已满", Toast.LENGTH_SHORT).show();
				return;
			}
			videoDownloadInfo.setState(3);
			addTask(newDownloadTask(videoDownloadInfo));
		}
	}

	/**
	 * Runs under the manager lock. startManage may call checkUncompleteTasks, which re-enters this
	 * method for each restored task. That nested call skips startManage because the thread is
	 * alive by then.
	 */
	private synchronized void addTask(VideoTask task) {
		if (!this.isAlive()) // 增加任务时启动未运行的任务管理线程，先恢复上次未完成的任务
		{
			startManage();
		}
		broadcastAddTask(task);
		mTaskQueue.offer(task);
		// A record already in urlList, such as one restored from the setting, is not added or
		// saved a second time.
		if (!urlList.contains(task.getVideoDownloadInfo())) 
		{
			urlList.add(task.getVideoDownloadInfo());
			DataMgr.getInstance().updateSetting(new Setting("Download.Info", urlList));
		}
	}

	/**
	 * Broadcast type 2 carries the task's info so the listening screen can add an entry for it.
	 */
	private void broadcastAddTask(VideoTask task) {
		Intent notifyIntent = new Intent(
				"tv.renvalio.android.ocher.lewa.HomeActivity");
		Bundle bundle = new Bundle();
		bundle.putSerializable("videoDownloadInfo",
				task.getVideoDownloadInfo());
		notifyIntent.putExtras(bundle);
		notifyIntent.putExtra("type", 2);
		mContext.sendBroadcast(notifyIntent);
	}

	// 检查上次退出没有完成的任务
	public void checkUncompleteTasks() {
		Setting jsonSetting = DataMgr.getInstance().getSetting("Download.Info");
		if (jsonSetting != null) {
			if (jsonSetting.getListValue() != null) {
				// The stored list replaces urlList itself, so later additions and removals edit
				// the restored list.
				urlList = (List<VideoDownloadInfo>) jsonSetting.getListValue();
				if (urlList != null && urlList.size() > 0) // 恢复上次未完成的任务，已暂停的保持暂停
				{
					for (int i = 0; i < urlList.size(); i++) {
						VideoTask task = newDownloadTask(urlList.get(i));
						if(urlList.get(i).getState() == 2) {
							mPausingTasks.add(task);
						} else {
							addTask(task);
						}
					}
				}
			}
		}
	}

	/**
	 * Order matters here. Clearing isRunning stops further passes, and pauseAllTask empties the
	 * queue so the wake-up pass polls nothing. The interrupt cuts short the three-second sleep.
	 */
	public void close() {
		isRunning = false;
		pauseAllTask();
		interrupt();
	}

	/**
	 * Ignores tasks not in the running list, so a finish report for a task already paused or
	 * deleted changes nothing. Otherwise the record leaves urlList, is marked state 4 and joins
	 * fileList, both settings are rewritten, and a type 8 broadcast is sent.
	 */
	public synchronized void completeTask(VideoTask task) {
		if (mDownloadingTasks.contains(task))
		{
			urlList.remove(task.getVideoDownloadInfo());
			DataMgr.getInstance().updateSetting(new Setting("Download.Info", urlList));
			mDownloadingTasks.remove(task);
			task.getVideoDownloadInfo().setState(4);
			fileList.add(task.getVideoDownloadInfo());
			DataMgr.getInstance().updateSetting(new Setting("Download.File", fileList));
			Intent notifyIntent = new Intent(
					"tv.renvalio.android.ocher.lewa.HomeActivity");
			notifyIntent.putExtra("type", 8);//下载完成
			notifyIntent.putExtra("videoDownloadInfo",
					task.getVideoDownloadInfo());
			mContext.sendBroadcast(notifyIntent);
		}
	}

	/**
	 * Requeues only the first paused task whose info matches; a task that is not paused is left
	 * alone.
	 */
	public synchronized void continueTask(VideoDownloadInfo videoDownloadInfo) {
		VideoTask task = null;
		for (int i = 0; i < mPausingTasks.size(); i++) {
			task = mPausingTasks.get(i);
			if (task != null
					&& task.getVideoDownloadInfo().equals(videoDownloadInfo)) {
				continueTask(task);
				break;
			}
		}
	}

	 private synchronized void continueTask(VideoTask task) {
		 if (task != null) {
			 mPausingTasks.remove(task);
			 // offer resets the state to 3, and the run loop starts the task when a running slot
			 // is free.
			 mTaskQueue.offer(task);
		 }
	 }

	/**
	 * urlList is cleaned first in every case. The search then stops at the first list holding the
	 * task, checking running, queued, paused and finished in that order. Only a running task is
	 * cancelled, and only the finished list is re-saved.
	 */
	public synchronized void deleteTask(VideoDownloadInfo VideoDownloadInfo) {
		if (urlList.contains(VideoDownloadInfo)) {
			urlList.remove(VideoDownloadInfo);
			DataMgr.getInstance().updateSetting(new Setting("Download.Info", urlList));
		}
		VideoTask task = null;
		for (int i = 0; i < mDownloadingTasks.size(); i++) {
			task = mDownloadingTasks.get(i);
			if (task != null
					&& task.getVideoDownloadInfo().equals(VideoDownloadInfo)) {
				task.onCancelled();
				mDownloadingTasks.remove(task);
				return;
			}
		}
		for (int i = 0; i < mTaskQueue.size(); i++) {
			task = mTaskQueue.get(i);
			if (task != null
					&& task.getVideoDownloadInfo().equals(VideoDownloadInfo)) {
				mTaskQueue.remove(task);
				return;
			}
		}
		for (int i = 0; i < mPausingTasks.size(); i++) {
			task = mPausingTasks.get(i);
			if (task != null
					&& task.getVideoDownloadInfo().equals(VideoDownloadInfo)) {
				mPausingTasks.remove(task);
				return;
			}
		}
		for (int i = 0; i < fileList.size(); i++) {
			if (fileList.get(i).equals(VideoDownloadInfo)) {
				fileList.remove(VideoDownloadInfo);
				DataMgr.getInstance().updateSetting(new Setting("Download.File", fileList));
				break;
			}
		}
	}

	public int getDownloadingTaskCount() {
		return mDownloadingTasks.size();
	}

	public int getPausingTaskCount() {
		return mPausingTasks.size();
	}

	public int getQueueTaskCount() {
		return mTaskQueue.size();
	}

	public int getTotalTaskCount() {
		return getQueueTaskCount() + getDownloadingTaskCount()
				+ getPausingTaskCount();
	}

	/**
	 * Finished files count too, so DownloadService does not re-add a video that has already
	 * completed.
	 */
	public boolean hasTask(VideoDownloadInfo VideoDownloadInfo) {
		VideoTask task = null;
		// check downloading tasks
		for (int i = 0; i < mDownloadingTasks.size(); i++) {
			task = mDownloadingTasks.get(i);
			if (task != null
					&& VideoDownloadInfo.equals(task.getVideoDownloadInfo())) {
				return true;
			}
		}
		// check task queue
		for (int i = 0; i < mTaskQueue.size(); i++) {
			task = mTaskQueue.get(i);
			if (task != null
					&& VideoDownloadInfo.equals(task.getVideoDownloadInfo())) {
				return true;
			}
		}
		// check pause tasks
		for (int i = 0; i < mPausingTasks.size(); i++) {
			task = mPausingTasks.get(i);
			if (task != null
					&& VideoDownloadInfo.equals(task.getVideoDownloadInfo())) {
				return true;
			}
		}
		for (int i = 0; i < fileList.size(); i++) {
			if (fileList.get(i).equals(VideoDownloadInfo)) {
				return true;
			}
		}
		return false;
	}

	public boolean isRunning() {
		return this.isRunning;
	}

	/**
	 * Builds a task whose listener routes the task's callbacks back into this manager.
	 */
	private VideoTask newDownloadTask(VideoDownloadInfo info) {
		DownloadTaskListener taskListener = new DownloadTaskListener() {
			@Override
			public void errorDownload(String error) {
				if (error != null) {
					Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void finishDownload(VideoTask task) {
				completeTask(task);
			}

			@Override
			public void preDownload(VideoTask task) {
				// Replaces the matching urlList entry with the task's own info object and saves,
				// so the stored record tracks the live one.
				for (int i = 0; i < urlList.size(); i++) {
					if (urlList.get(i).equals(task.getVideoDownloadInfo())) {
						urlList.set(i, task.getVideoDownloadInfo());
						break;
					}
				}
				DataMgr.getInstance().updateSetting(new Setting("Download.Info", urlList));
			}

			@Override
			public void updateProcess(VideoTask task) {
				Intent updateIntent = new Intent(
						"tv.renvalio.android.ocher.lewa.HomeActivity");
				Bundle bundle = new Bundle();
				bundle.putSerializable("videoDownloadInfo",
						task.getVideoDownloadInfo());
				updateIntent.putExtra("type", 7);
				updateIntent.putExtras(bundle);
				mContext.sendBroadcast(updateIntent);

				// Same replacement as preDownload but without saving; the change reaches storage
				// on the next "Download.Info" update.
				for (int i = 0; i < urlList.size(); i++) {
					if (urlList.get(i).equals(task.getVideoDownloadInfo())) {
						urlList.set(i, task.getVideoDownloadInfo());
						break;
					}
				}
			}

			@Override
			public void requestPause(VideoTask task) {
				// A requested pause and a failure are handled alike: the task moves to the paused
				// list and can be resumed with continueTask.
				pauseTask(task.getVideoDownloadInfo());
			}

			@Override
			public void failTask(VideoTask task) {
				pauseTask(task.getVideoDownloadInfo());
			}
		};
		return new VideoTask(mContext, info, taskListener);
	}

	public synchronized void pauseAllTask() {
		// Queued tasks move straight to the paused list without being cancelled, since they have
		// not started.
		while (mTaskQueue.size() > 0) {
			VideoTask task = mTaskQueue.get(0);
			mTaskQueue.remove(task);
			mPausingTasks.add(task);
		}
		// pauseTask removes from mDownloadingTasks, so iterate over a copy
		for (VideoTask task : new ArrayList<VideoTask>(mDownloadingTasks)) {
			if (task != null) {
				pauseTask(task);
			}
		}
	}

	/**
	 * Only running tasks can be paused this way; queued or already paused matches are ignored.
	 */
	public synchronized void pauseTask(VideoDownloadInfo videoDownloadInfo) {
		VideoTask task = null;
		for (int i = 0; i < mDownloadingTasks.size(); i++) {
			task = mDownloadingTasks.get(i);
			if (task != null && task.getVideoDownloadInfo().equals(videoDownloadInfo)) {
				pauseTask(task);
				break;
			}
		}
	}

	/**
	 * Cancels the task, moves it from running to paused with state 2, and marks the matching
	 * urlList record paused before saving. That way checkUncompleteTasks keeps it paused after a
	 * restart.
	 */
	public synchronized void pauseTask(VideoTask task) {
		if (task != null) {
			task.onCancelled();
			mDownloadingTasks.remove(task);
			task.setState(2);
			mPausingTasks.add(task);
			
			for (int i = 0; i < urlList.size(); i++) {
				if (urlList.get(i).equals(task.getVideoDownloadInfo())) {
					urlList.get(i).setState(2);
					DataMgr.getInstance().updateSetting(new Setting("Download.Info", urlList));
					break;
				}
			}
		}
	}

	/**
	 * Re-sends the type 2 add broadcast for every active task (running, then queued, then paused)
	 * so a screen can rebuild its list. Finished files are not included.
	 */
	public void reBroadcastAddAllTask() {
		for (int i = 0; i < mDownloadingTasks.size(); i++) {
			VideoTask task = mDownloadingTasks.get(i);
			broadcastAddTask(task);
		}
		for (int i = 0; i < mTaskQueue.size(); i++) {
			VideoTask task = mTaskQueue.get(i);
			broadcastAddTask(task);
		}
		for (int i = 0; i < mPausingTasks.size(); i++) {
			VideoTask task = mPausingTasks.get(i);
			broadcastAddTask(task);
		}
	}

	@Override
	public void run() {
		super.run();
		// Each pass sleeps three seconds and then starts at most one task, so filling three slots
		// from a full queue takes about nine seconds.
		while (isRunning) {
			try {
				sleep(3000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The lock makes the poll, the state change and the move to the running list one step
			// with respect to the synchronized pause, delete and complete methods.
			synchronized (this) {
				VideoTask task = mTaskQueue.poll();
				if (task != null) {
					task.setState(1);
					mDownloadingTasks.add(task);
					sendRefreshBroadCast();
					task.execute();
				}
			}
		}
	}

	private void sendRefreshBroadCast() // 通知主界面刷新
	{
		Intent notifyIntent = new Intent(
				"tv.renvalio.android.ocher.lewa.HomeActivity");
		notifyIntent.putExtra("type", 9);
		mContext.sendBroadcast(notifyIntent);
	}

	/**
	 * Thread.start may be called only once per object, so this must run at most once per manager;
	 * a second call throws IllegalThreadStateException.
	 */
	public void startManage() {
		isRunning = true;
		start();

		// Restores saved tasks only when nothing is tracked yet, so records already present are
		// not duplicated.
		if (mTaskQueue.size() == 0 && mDownloadingTasks.size() == 0
				&& mPausingTasks.size() == 0) {
			checkUncompleteTasks();
		}
		
		// The saved finished list, when present, replaces fileList.
		Setting fileSetting = DataMgr.getInstance().getSetting("Download.File");
		if (fileSetting != null) {			
			if (fileSetting.getListValue() != null) {
				fileList = (List<VideoDownloadInfo>) fileSetting.getListValue();
			}
		}
	}
}
