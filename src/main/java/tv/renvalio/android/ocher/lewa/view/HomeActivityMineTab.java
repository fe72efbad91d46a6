/*
 * Builds the "mine" home tab, which has two pager screens. One lists the user's or device's
 * followed series, with a play-record header and a status footer. The other lists download tasks
 * with their storage figures. The constructor inflates the layout, picks user or device APIs by
 * login state, wires the click, pager and broadcast handlers, and registers the tab for API
 * results. onCreate must run afterwards to start the list load and the play-record request.
 * Download pause, resume and delete requests go to the download service as intents with an integer
 * "type". That service's broadcasts come back through DownloadReceiver and update the shared
 * DownloadingAdapter.
 */
package tv.renvalio.android.ocher.lewa.view;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import tv.renvalio.android.api.DeviceActivityApi;
import tv.renvalio.android.api.UserActivityApi;
import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.app.VideoPlayerActivity;
import tv.renvalio.android.data.Activity;
import tv.renvalio.android.data.ActivityDeviceSeriesAutoFollow;
import tv.renvalio.android.data.ActivityUserSeriesAutoFollow;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.VideoDownloadInfo;
import tv.renvalio.android.misc.StorageUtils;
import tv.renvalio.android.ocher.lewa.HomeActivity;
import tv.renvalio.android.ocher.lewa.PlayRecordActivity;
import tv.renvalio.android.ocher.lewa.R;
import tv.renvalio.android.ocher.lewa.SettingsActivity;
import tv.renvalio.android.ocher.lewa.download.DownloadManager;
import tv.renvalio.android.ocher.lewa.widget.ActivitySeriesFollowAdapter;
import tv.renvalio.android.ocher.lewa.widget.DownloadingAdapter;
import tv.renvalio.android.widget.HHApiListLoader;
import tv.renvalio.peterson.api.AbsListApi;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.NetworkMgr;
import tv.renvalio.peterson.network.NetworkUtils;
import tv.renvalio.peterson.view.HorizontalPager;
import tv.renvalio.peterson.view.HorizontalPagerListener;

public class HomeActivityMineTab implements IHomeActivityTab, NetworkMgr.OnApiCallFinishedListener {

	/**
	 * Used as the event category for trackEvent and as the first path segment of every page view
	 * tracked here.
	 */
	private static final String GA_PREFIX = "mine";
	
	/**
	 * Pager screen indexes that onScreenSwitch compares against. The save button shows screen 0
	 * and the download button shows screen 1.
	 */
	private static final int DOWNLOADING_SCREEN = 0;
	private static final int FINISHED_SCREEN = 1;
	private static final int INVALID_SCREEN = -1;
	private TextView memoryInfo;
	private View saveBar, downBar,saveBtn,downBtn;
	private ImageView editImageBtn;
	private View settingBtn;
	private ListView downloadList;
	private ActivitySeriesFollowAdapter activityUserSeriesFollowAdapter;
	/**
	 * Last screen onScreenSwitch acted on. It starts at DOWNLOADING_SCREEN to match the initial
	 * setCurrentScreen call, so switching back to screen 0 first is not tracked again.
	 */
	private int CURRENT_SCREEN ;

	private final Button btnBottom;
	private final HorizontalPager pager;
	private final View playRecordBtn;
	private final ListView listView;
	private final HomeActivity activity;
	/**
	 * Fetches at most one entry, set by setLimit(1). Only its result moves the play-record header
	 * from hidden to visible.
	 */
	private final AbsListApi<Activity> playRecordApi;

	private final HHApiListLoader<Activity> listLoader;
	
	/**
	 * Shared by the edit toggle, the row click handlers and DownloadReceiver, so service
	 * broadcasts and user actions both change the same list.
	 */
	DownloadingAdapter downAdapter;
	
	/**
	 * Kept in a field so onDestroy can unregister the same instance that bindReceiver registered.
	 */
	private DownloadReceiver mReceiver;
	
	public HomeActivityMineTab(final HomeActivity activity, ViewGroup view) {
		final LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with the container as parent attaches the layout to it, which is why the
		// findViewById calls on view below find the tab's widgets.
		inflater.inflate(R.layout.home_tab_mine, view);

		memoryInfo = (TextView) view.findViewById(R.id.memory_info_text);
		saveBar  = view.findViewById(R.id.my_tab_save_bar);
		downBar = view.findViewById(R.id.my_tab_download_bar);
		saveBtn = view.findViewById(R.id.my_tab_save_btn);
		downBtn = view.findViewById(R.id.my_tab_download_btn);
		editImageBtn = (ImageView) view.findViewById(R.id.mine_edit_btn);
		editImageBtn.setOnClickListener(editBtnClick);
		settingBtn = view.findViewById(R.id.BtnSettings);
		downloadList = (ListView)view.findViewById(R.id.downList);
		
		CURRENT_SCREEN = DOWNLOADING_SCREEN;
		
		pager = (HorizontalPager) view.findViewById(R.id.my_tab_pager);
		pager.setCurrentScreen(CURRENT_SCREEN,false);
		
		final View bottom = inflater.inflate(R.layout.list_btn, null);
		
		playRecordBtn = inflater.inflate(R.layout.play_record_btn, null);
		// The header starts hidden. onApiCallFinished shows it only after the play-record request
		// returns a series.
		playRecordBtn.findViewById(R.id.BtnPlayLayout).setVisibility(View.GONE);

		this.activity = activity;

		activityUserSeriesFollowAdapter = new ActivitySeriesFollowAdapter(
				activity, GA_PREFIX + "_favor");
		listView = (ListView) view.findViewById(R.id.saveList);

		btnBottom = (Button) bottom.findViewById(R.id.Btn);
		bottom.findViewById(R.id.CopyRightText).setVisibility(View.GONE);
		
		listView.setDivider(null);
		// Header and footer are added before setAdapter, because older platform versions throw if
		// addHeaderView is called after an adapter is set.
		listView.addHeaderView(playRecordBtn);
		listView.addFooterView(bottom);
		listView.setAdapter(activityUserSeriesFollowAdapter);

		// A logged-in user loads their own activity list with the user id. Otherwise the device
		// API is used with "-" and a different activity code.
		if (AccountManager.getInstance().isLogin()) {
			listLoader = new HHApiListLoader<Activity>(
					activityUserSeriesFollowAdapter, listView,
					new UserActivityApi(AccountManager.getInstance()
							.getUserId(), new int[] { 110100 }));
		} else {
			listLoader = new HHApiListLoader<Activity>(
					activityUserSeriesFollowAdapter, listView,
					new DeviceActivityApi("-", new int[] { 110300 }));
		}
		// The loader reports its progress through these callbacks, which drive the footer button.
		// It is disabled with a loading or error text while busy or failed, and becomes a link to
		// the search tab once loading finishes.
		listLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
			@Override
			public void onStartLoading() {
				btnBottom.setEnabled(false);
				btnBottom.setVisibility(View.VISIBLE);
				btnBottom.setText("正在载入中，请稍候...");
			}

			@Override
			public void onLoadingSucceeded() {
			}

			@Override
			public void onLoadingFailed() {
				btnBottom.setEnabled(false);
				btnBottom.setVisibility(View.VISIBLE);
				// After a failure the message tells a server problem apart from a missing
				// connection by checking network availability.
				if (NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
					btnBottom.setText("服务器开小差了，稍等一会吧...");	
				} else {
					btnBottom.setText("您的网络好像不给力哦～");
				}
			}

			@Override
			public void onLoadingFinished() {
				btnBottom.setEnabled(true);
				btnBottom.setVisibility(View.VISIBLE);
				btnBottom.setText("查看更多视频...");
				btnBottom.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						activity.showTabSearch();
					}
				});
			}
		});

		// Unlike the list loader choice, this also requires a non-empty user id. A logged-in
		// session with an empty id falls back to the device play-record query.
		if (AccountManager.getInstance().isLogin()&&!"".equals(AccountManager.getInstance().getUserId())) {
			playRecordApi = new UserActivityApi(AccountManager.getInstance().getUserId(), new int[] { 110500 });
		} else {
			playRecordApi = new DeviceActivityApi("-", new int[] { 110600 });
		}
		playRecordApi.setLimit(1);

		List<VideoDownloadInfo> infoData = DownloadManager.getDownloadInfo();
		downAdapter = new DownloadingAdapter(activity, infoData);
		// no download tasks left: clear leftover files
		if(infoData == null||infoData.size()==0){
			StorageUtils.delete(new File(StorageUtils.FILE_ROOT));
		}
		calcuMemory();
		// Listeners, the broadcast receiver and the API-result listener are set up before the
		// adapter is attached. Results only start arriving once onCreate calls startSync.
		bindListener();
		bindReceiver(activity);		
		NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
		downAdapter.setList(downloadList);
		downloadList.setAdapter(downAdapter);
	}
	/**
	 * Toggled by the edit button and reset to false in onCreate. In edit mode a download row click
	 * asks to delete instead of playing or pausing.
	 */
	public boolean isEdit = false;
	
	/**
	 * Each press flips isEdit, swaps the icon between the complete and edit images, and puts both
	 * adapters into or out of edit mode so the two lists stay in step.
	 */
	private View.OnClickListener editBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			isEdit = !isEdit;
			activity.trackEvent(GA_PREFIX, "edit");
			if(isEdit){
				editImageBtn.setImageResource(R.drawable.complete_btn);
				downAdapter.setEdit(true);
				activityUserSeriesFollowAdapter.setEdit(true);
			} else {
				editImageBtn.setImageResource(R.drawable.edit_btn);
				downAdapter.setEdit(false);
				activityUserSeriesFollowAdapter.setEdit(false);
			}
		}
	};

	private void bindListener(){
		downloadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				// The row's VideoDownloadInfo is read from the view tag under R.id.Url. The pause
				// and resume branches also read a ViewHolder tag under R.id.downList.
				final VideoDownloadInfo info = (VideoDownloadInfo)view.getTag(R.id.Url);
				if(isEdit){
					String title ;
					// State 4 is the state whose click plays local files, so only that state is
					// described as a local cache in the dialog.
					if(info.getState() != 4){
						title = "确定删除当前任务？";
					} else {
						title = "确定删除本地缓存？";
					}
					new AlertDialog.Builder(activity)
						.setTitle("温馨提示")
						.setMessage(title)
						.setPositiveButton("确定", new DialogInterface.OnClickListener(){
							@Override
	                        public void onClick(DialogInterface dialog, int which) {
								// Confirming removes the row and sends a type 6 intent with the
								// task to the download service. It then deletes every file under
								// FILE_ROOT named after the task, "<title>-<n>.mp4".
								downAdapter.removeItem(position);
								
								Intent i = new Intent("tv.renvalio.android.ocher.lewa.download.service");
								i.putExtra("type", 6);
								i.putExtra("videoDownloadInfo", info);
								
								activity.startService(i);
								File rootPath = new File(StorageUtils.FILE_ROOT);
								if(rootPath.isDirectory()){
									File[] files = rootPath.listFiles(new FileFilter() {  
										
										@Override
										public boolean accept(File pathname) {
											return pathname.getName().startsWith(info.getTitle() + "-");
										}
									});
									for(int j = 0 ; j < files.length ; j++){
										files[j].delete();
									}
									// The storage text is refreshed only when FILE_ROOT is a
									// directory, because that is the only case in which files may
									// have been removed.
									calcuMemory();
								}
							}
						}).setNegativeButton("不，谢谢", new DialogInterface.OnClickListener(){

							@Override
                            public void onClick(DialogInterface dialog, int which) {}
						}).create().show();
				} else {
					final DownloadingAdapter.ViewHolder holder = (DownloadingAdapter.ViewHolder) view.getTag(R.id.downList);
					switch (info.getState()) {
					// Plays the finished download from its local .mp4 files. Every file name
					// starting with the title and "-" and containing ".mp4" becomes a file URI. The URIs are ordered by
					// segment number, and the player gets the first one plus the full array.
					case 4:
						activity.trackEvent(GA_PREFIX, "download_series");
						final File rootPath = new File(StorageUtils.FILE_ROOT);
						if(rootPath.isDirectory()){
							File[] files = rootPath.listFiles(new FileFilter() {  
								
								@Override
								public boolean accept(File pathname) {
									return pathname.getName().startsWith(info.getTitle() + "-") && pathname.getName().contains(".mp4");
								}
							});
							
							String[] uriStr = new String[files.length];
							for(int i = 0 ; i < files.length ; i++){
								uriStr[i] = Uri.fromFile(files[i]).toString();
							}
							
							if(uriStr.length > 0){
							
								if(uriStr.length > 1){
									// Sorting is needed because listFiles gives no order and plain
									// string order would put "x-10.mp4" before "x-2.mp4".
									Arrays.sort(uriStr, new StringComparable());
								}
								
								Intent intent = new Intent(activity, VideoPlayerActivity.class);
								intent.putExtra("videoPageUrl", info.getWebUrl());
								intent.putExtra("videoPlayUrl", uriStr[0]);
								intent.putExtra("videoPlayUris", uriStr);
								intent.putExtra("title",info.getTitle());
								activity.startActivity(intent);
							} else {
								// No matching .mp4 file was found, so the task is dropped from the
								// list and the service is sent the same type 6 intent used by the
								// delete dialog.
								Toast.makeText(activity, "视频源文件损坏或不完整", Toast.LENGTH_SHORT).show();
								downAdapter.removeItem(info);
								
								Intent i = new Intent("tv.renvalio.android.ocher.lewa.download.service");
								i.putExtra("type", 6);
								i.putExtra("videoDownloadInfo", info);
								
								activity.startService(i);
							}
						

						}
						break;
					// State 1 switches to 2 and sends type 4 to the service. The state is set on
					// both the adapter's list item and the tagged info, and the row text and icon
					// are updated in place without rebinding the list.
					case 1:
						((VideoDownloadInfo)downAdapter.getData().get(position)).setState(2);
						
						Intent i2 = new Intent("tv.renvalio.android.ocher.lewa.download.service");
						i2.putExtra("type", 4);
						info.setState(2);
						i2.putExtra("videoDownloadInfo", info);
						activity.startService(i2);
						
						holder.info.setText(holder.info.getText().toString().replace("正在下载", "任务暂停"));
						holder.icon.setImageResource(R.drawable.icon_download);
						break;
					// The reverse of state 1: state 2 switches to 1, sends type 5, and turns the
					// row text and icon back to the downloading form.
					case 2:
						((VideoDownloadInfo)downAdapter.getData().get(position)).setState(1);
						
						Intent i = new Intent("tv.renvalio.android.ocher.lewa.download.service");
						i.putExtra("type", 5);
						info.setState(1);
						i.putExtra("videoDownloadInfo", info);
						activity.startService(i);
						
						holder.icon.setImageResource(R.drawable.icon_pause);
						holder.info.setText(holder.info.getText().toString().replace("任务暂停", "正在下载"));
						break;
					// Any other state ignores the click.
					default:
						break;
					}
				}
		}
	});

		settingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, SettingsActivity.class);
				activity.startActivity(intent);
				activity.trackEvent(GA_PREFIX, "setup");
			}
		});
		saveBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				pager.setCurrentScreen(DOWNLOADING_SCREEN, true);
			}
		});
		downBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				pager.setCurrentScreen(FINISHED_SCREEN, true);
			}
		});
		pager.setListener(new HorizontalPagerListener() {
			
			@Override
			public void onScrollChanged(int l, int t, int oldl, int oldt) {
			}
			
			@Override
			public void onScreenSwitch(int currentScreen) {
				// Only a real change of screen updates the bars and tracking. An index other than
				// 0 or 1 sets INVALID_SCREEN, so the next move to either screen is always handled.
				if(CURRENT_SCREEN != currentScreen){
					if(currentScreen == DOWNLOADING_SCREEN){
						saveBar.setVisibility(View.VISIBLE);
						downBar.setVisibility(View.INVISIBLE);
						CURRENT_SCREEN = currentScreen;
						activity.trackEvent(GA_PREFIX, "download_favor");
						activity.trackPageView(GA_PREFIX + "/favor_unlogin");
					} else if(currentScreen == FINISHED_SCREEN){
						saveBar.setVisibility(View.INVISIBLE);
						downBar.setVisibility(View.VISIBLE);
						CURRENT_SCREEN = currentScreen;
						activity.trackEvent(GA_PREFIX, "favor_download");
						activity.trackPageView(GA_PREFIX + "/download_unlogin");
					} else {
						CURRENT_SCREEN = INVALID_SCREEN ;
					}
				}
			}
		});
	}
	
	/**
	 * Listens for the broadcast action the download service sends. onDestroy unregisters the
	 * receiver through mReceiver.
	 */
	private void bindReceiver(HomeActivity t){
		mReceiver = new DownloadReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("tv.renvalio.android.ocher.lewa.HomeActivity");
		t.registerReceiver(mReceiver, filter);
	}
	
	
	private class DownloadReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent == null || !intent.getAction().equals("tv.renvalio.android.ocher.lewa.HomeActivity")) return;
			// Types handled: 2 adds a task, 7 updates one, 8 marks one complete and recalculates
			// storage, and 9 redraws the list. A missing type reads as -1 and, like any other
			// value, is ignored.
			int type = intent.getIntExtra("type",-1);
			switch (type) {
			case 2:
				final VideoDownloadInfo info = (VideoDownloadInfo) intent.getExtras().getSerializable("videoDownloadInfo");
				if(downAdapter != null){
					downAdapter.addItem(info);
				}
				break;
				
			case 7:
				final VideoDownloadInfo info1 = (VideoDownloadInfo) intent.getExtras().getSerializable("videoDownloadInfo");
				if(downAdapter != null){
					downAdapter.updateItem(info1);
				}
				break;
				
			case 8:
				final VideoDownloadInfo info2 = (VideoDownloadInfo) intent.getExtras().getSerializable("videoDownloadInfo");
				calcuMemory();
				if(downAdapter != null){
					downAdapter.completeItem(info2);
				}
				break;
			
			case 9:
				if(downAdapter != null){
					downAdapter.notifyDataSetChanged();
				}
				break;
				
			default:
				break;
			}
		}
						
	}
	
	
	/**
	 * Builds a single line with the SD card total size, the size of FILE_ROOT and the free SD
	 * space, each formatted by StorageUtils.size with "0MB" as its second argument.
	 */
	private void calcuMemory(){
		File file = new File(StorageUtils.FILE_ROOT);
		StringBuilder sb = new StringBuilder();
		sb.append(" 总容量 ");
		sb.append(StorageUtils.size(StorageUtils.getSDTotalSize(),"0MB"));
		sb.append("   本地视频 ");
		sb.append(StorageUtils.size(StorageUtils.getDirSize(file),"0MB"));
		sb.append("   剩余空间 ");
		sb.append(StorageUtils.size(StorageUtils.getSDAvailableSize(),"0MB"));
		memoryInfo.setText(sb.toString());
	}

	@Override
	public void onApiCallFinished(ApiCallResponse<?> response) {
		// Responses for other APIs reach this listener too, so only the play-record request is
		// handled by the identity check.
		if (response.getApi() == playRecordApi) {
			Activity[] activityObjects = (Activity[]) response.getData();
			if (response.isSucceeded() && activityObjects!=null && activityObjects.length > 0) {
				// Only the first auto-follow activity is used, because the method returns after
				// showing it. If no entry is an auto-follow type, the loop ends and the header
				// keeps its visibility.
				for (Activity a : activityObjects) {
					Series s = null;
					if (a instanceof ActivityUserSeriesAutoFollow) {
						s = ((ActivityUserSeriesAutoFollow) a).getRelatedObject();
					} else if (a instanceof ActivityDeviceSeriesAutoFollow) {
						s = ((ActivityDeviceSeriesAutoFollow) a).getRelatedObject();
					} else {
						continue;
					}

					TextView resent = (TextView) playRecordBtn
							.findViewById(R.id.Recent);
					// The header shows the series name, and its button opens PlayRecordActivity.
					resent.setText(s.getName());
					playRecordBtn.findViewById(R.id.BtnPlayRecord)
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(activity,PlayRecordActivity.class);
									activity.startActivity(intent);
									activity.trackEvent(GA_PREFIX, "history");
								}
							});
					
					playRecordBtn.findViewById(R.id.BtnPlayLayout).setVisibility(View.VISIBLE);
					return;
				}
			} else {
				// A failed request or an empty result hides the header again.
				playRecordBtn.findViewById(R.id.BtnPlayLayout).setVisibility(View.GONE);
			}
		}
	}
	
	// orders file URIs by the number between the last '-' and the last '.'
	private class StringComparable implements Comparator<String>{

		/**
		 * Compares the integers between the last '-' and the last '.'. For example, "a-3.mp4"
		 * against "a-12.mp4" gives 3 - 12 = -9, so segment 3 sorts first. A part that is not a
		 * number makes the pair compare as equal.
		 */
		@Override
		public int compare(String lhs, String rhs) {
			int left = 0 ;
			int right = 0 ;
			try{
				left = Integer.parseInt(lhs.substring(lhs.lastIndexOf("-")+1, lhs.lastIndexOf(".")));
				right = Integer.parseInt(rhs.substring(rhs.lastIndexOf("-")+1, rhs.lastIndexOf(".")));
				return left - right;
			}catch(NumberFormatException e){
				return 0;
			}
		}
		
	}

	/**
	 * Registers the list loader for API results, then resets and starts its first page load. It
	 * also clears edit mode and starts the play-record request, whose result arrives through
	 * onApiCallFinished.
	 */
	@Override
	public void onCreate() {
		NetworkMgr.getInstance().addOnApiCallFinishedListener(listLoader);
		listLoader.init();
		listLoader.load();
		isEdit = false;
		NetworkMgr.getInstance().startSync(playRecordApi);
		
		activity.trackPageView(GA_PREFIX + "/favor_unlogin");
	}

	@Override
	public void onDestroy() {
		activity.unregisterReceiver(mReceiver);
		NetworkMgr.getInstance().removeOnApiCallFinishedListener(listLoader);
		NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
	}

	/**
	 * No pause, resume or refresh handling is needed by this tab.
	 */
	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onRefresh() {
	}

}
