/*
 * Lets the user pick episodes of a series, grouped into tabs, and queues each pick as a download
 * by starting the download service with a VideoDownloadInfo. On confirm, the picks in videoDatas
 * are handled one at a time, indexed by pointer. Each step asks DownloadUrlApi for a video id,
 * then asks VideoParseJavascriptApi for that id. If no direct URL comes back, the video page is
 * loaded in a WebView, the returned script is injected, and the page reports back through
 * JavaScriptHandler.setResult. Each finished item advances pointer and starts the next request.
 * The Handler then shows success or failure and resets the screen.
 */
package tv.renvalio.android.ocher.lewa;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import tv.renvalio.android.api.DownloadUrlApi;
import tv.renvalio.android.api.VideoParseJavascriptApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.DownloadUrl;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Video;
import tv.renvalio.android.data.VideoDownloadInfo;
import tv.renvalio.android.data.VideoParseJavascript;
import tv.renvalio.android.data.VideoPlayUrl;
import tv.renvalio.android.data.deserializer.DeserializerUtils;
import tv.renvalio.android.ocher.lewa.download.DownloadManager;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.misc.Pair;
import tv.renvalio.peterson.network.NetworkMgr;

public class DownloadVarietyActivity extends BaseActivity implements NetworkMgr.OnApiCallFinishedListener{
	private WebView webView;
	/**
	 * Episodes picked by the user, in tap order; during a batch, videoDatas.get(pointer) is the
	 * item being resolved.
	 */
	private List<VideoData> videoDatas;
	private TextView btnSelect;
	Set<VideoData> haData;
	/**
	 * What codes the handler accepts; every end of a batch, whether success or failure, is posted
	 * as one of these two.
	 */
	private static final int TASK_ADD_SUCCEEDED = 1;
	private static final int TASK_ADD_FAILED = 2;
	private DownloadUrlApi urlApi;
	private VideoParseJavascriptApi videoParseJavascriptApi;
	/**
	 * Gets one DownloadUrl per item, appended before its script request, so
	 * targetUrls.get(pointer) matches videoDatas.get(pointer) while that item is in progress.
	 */
	private List<DownloadUrl> targetUrls;
	
	/**
	 * Index into the list built by getVideoGroups, so 0 is the hot tab; tab labels are shown in
	 * sets of four.
	 */
	private int currentPage; //current variety new group page
	private static final String GA_PREFIX = "download";
	/**
	 * Moves the end of a batch onto the message queue of the thread that built the activity, which
	 * lets setResult, called from the JavaScript bridge, still update views.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Both outcomes leave the screen idle in the same way: loading popup hidden, picks
			// cleared, WebView moved off the last video page and the button label reset.
			if(msg.what == TASK_ADD_SUCCEEDED) {
				hideLoadingNotification();
				videoDatas.clear();
				webView.loadUrl("");
				Toast.makeText(DownloadVarietyActivity.this, "下载成功添加，可在我的中管理下载任务", Toast.LENGTH_SHORT).show();
				btnSelect.setText("下载");
				trackEvent(GA_PREFIX, "ok");
			}else if(msg.what == TASK_ADD_FAILED) {
				hideLoadingNotification();
				videoDatas.clear();
				webView.loadUrl("");
				Toast.makeText(DownloadVarietyActivity.this, "下载任务添加失败:)", Toast.LENGTH_SHORT).show();
				btnSelect.setText("下载");
				trackEvent(GA_PREFIX, "failure");
			}
		}
	};
	private Series series;
	/**
	 * Last script response received; setResult reads its page URL for the download record.
	 */
	private VideoParseJavascript script;
	/**
	 * True from showLoadingNotification to hideLoadingNotification; while set, back asks for
	 * confirmation.
	 */
	boolean isRunning = false;
	/**
	 * Groups videos that share a number into one VideoSet and splits the sets into titled tabs,
	 * newest or highest first, with a "hot" tab put in front.
	 */
	private List<Pair<String,List<VideoSet>>> getVideoGroups(Series series) {
		List<Video> videos = series.getVideos();
		List<Pair<String, List<VideoSet>>> result = new ArrayList<Pair<String,List<VideoSet>>>();

		// mapping between video number and videoset
		SparseArray<VideoSet> videoMappings = new SparseArray<DownloadVarietyActivity.VideoSet>();
		List<VideoSet> videoSets = new ArrayList<DownloadVarietyActivity.VideoSet>();
		// One video without a publish time switches every tab to number ranges instead of months.
		boolean showWithTime = true;
		for(Video video : videos) {
			if(video.getPublishedTime() == null || video.getPublishedTime() == 0) {
				showWithTime = false;
			}

			// Videos with the same number, for example one per source, share a VideoSet, so a tap
			// queues all of their ids together.
			if(videoMappings.get(video.getNumber()) == null) {
				videoMappings.put(video.getNumber(), new VideoSet(video.getNumber()));
			}
			videoMappings.get(video.getNumber()).videos.add(video);
		}

		// SparseArray iterates keys in ascending order; sums and times are computed here, once
		// every video has been added.
		for(int i = 0; i < videoMappings.size(); i++) {
			VideoSet videoGroup = videoMappings.get(videoMappings.keyAt(i));
			videoGroup.calculateHot();
			videoGroup.calculatePublishedTime();
			videoSets.add(videoGroup);
		}
		int counter = 0;
		int pageSize = 10;
		String lastTitle = "";
		Pair<String, List<VideoSet>> currentEntry = null;

		// Sorting is ascending, and the loop below walks backwards, so tabs run from latest to
		// earliest.
		if(showWithTime) {
			Collections.sort(videoSets, new VideoPublishedTimeComparator());
		}else {
			Collections.sort(videoSets, new VideoNumberComparator());
		}
		for(int i = videoSets.size()-1; i >= 0; i--) {
			VideoSet videoGroup = videoSets.get(i);
			String title = null;
			if(showWithTime) {
				// Published times are in seconds; Date takes milliseconds.
				Date date=new Date(videoGroup.videos.get(0).getPublishedTime() * 1000L);
				SimpleDateFormat format=new SimpleDateFormat("MM月",new Locale("CN"));
				title = format.format(date);
			}else {
				// Ten sets per range, counted from the top: with 25 sets the titles are "25 - 16",
				// "15 - 6" and "5 - 1", where Math.max keeps the last lower bound at 1.
				int page = counter / pageSize;
				title = String.valueOf(videoSets.size() - page * pageSize) + " - "
						+ Math.max(1, videoSets.size() - (page+1) * pageSize + 1);
			}

			// A new tab starts whenever the title changes, so sets only share a tab when they are
			// next to each other in sort order.
			if(!title.equals(lastTitle)) {
				if(currentEntry != null) {
					result.add(currentEntry);
				}
				currentEntry = new Pair<String, List<VideoSet>>(title, new ArrayList<DownloadVarietyActivity.VideoSet>());
				lastTitle = title;
			}
			currentEntry.getRight().add(videoGroup);
			counter++;
		}
		// The loop leaves the tab it was filling still open.
		if(currentEntry != null && currentEntry.getRight().size() > 0){
			result.add(currentEntry);
		}

		// Built after the grouping; re-sorting videoSets here does not disturb the tab lists,
		// which are separate lists.
		Pair<String, List<VideoSet>> entry = new Pair<String, List<VideoSet>>("热门", new ArrayList<VideoSet>());
		Collections.sort(videoSets, new VideoHotComparator());
		for(int i = 0; i < 7 && i < videoSets.size(); i++) {
			entry.getRight().add(videoSets.get(i));
		}
		// Always inserted, even when empty, so the result has at least one entry and index 0 is
		// the hot tab.
		result.add(0,entry);
		return result;
	}

	/**
	 * Ends the busy state: re-enables the button, clears isRunning and shows the episode list
	 * again.
	 */
	private void hideLoadingNotification()
	{
		Animation animOut = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.fade_out);
		animOut.setFillBefore(true);
		animOut.setFillAfter(true);
		this.findViewById(R.id.btnSelect).setClickable(true);
		isRunning = false;
		this.findViewById(R.id.DownPopupLoadingNotification).setVisibility(
				View.GONE);
		this.findViewById(R.id.DownPopupLoadingNotification).setAnimation(
				animOut);
		this.findViewById(R.id.scroll).setVisibility(View.VISIBLE);
		animOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Stops the rotation started by showLoadingNotification once the fade-out ends.
				DownloadVarietyActivity.this.findViewById(R.id.DownLoadingIndicator)
				.setAnimation(null);
			}

		});
	}

	/**
	 * Script from the last response that had no direct URL; injected on every page finish of the
	 * WebView.
	 */
	private String parseScript;
	/**
	 * Binds views and handlers, then draws tab 0 via showVideos; needs series to be set first.
	 */
	private void init() {
		webView = (WebView)findViewById(R.id.Web);
		videoDatas = new ArrayList<DownloadVarietyActivity.VideoData>();
		targetUrls = new ArrayList<DownloadUrl>();
		btnSelect = (TextView)findViewById(R.id.btnSelect);
		btnSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(videoDatas != null && videoDatas.size() > 0) {
					trackEvent(GA_PREFIX, "click");
					new AlertDialog.Builder(DownloadVarietyActivity.this).setTitle("温馨提示").setMessage("即将下载来自" + source + "的视频")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Each batch starts the chain with the first pick; onApiCallFinished
							// and setResult carry it on.
							showLoadingNotification();
							// each batch starts from its first video
							pointer = 0;
							targetUrls.clear();
							urlApi = new DownloadUrlApi(videoDatas.get(0).getVideos());
							NetworkMgr.getInstance().startSync(urlApi);
							trackEvent(GA_PREFIX, "ok");
						}
					}).setNegativeButton("取消下载", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {

						}
					}).create().show();
				}else{
					Toast.makeText(DownloadVarietyActivity.this, "请选择待下载剧集:)", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		showVideos(series);
		// While a batch runs, leaving needs confirmation, as in onKeyDown.
		findViewById(R.id.BtnBack).setOnClickListener(
				new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isRunning) {
							new AlertDialog.Builder(
									DownloadVarietyActivity.this)
							.setTitle("警告")
							.setMessage("强制退出将导致下载任务无法正常添加，确定退出？")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											trackEvent(GA_PREFIX, "back_confirm");
											finish();
										}
									})
									.setNegativeButton("不，谢谢",
											new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											trackEvent(GA_PREFIX, "back_cancel");
										}
									}).create().show();
						} else {
							trackEvent(GA_PREFIX, "back");
							finish();
						}
					}
				});
	}
	
	/**
	 * Receives every API response from NetworkMgr and reacts only to the two requests this
	 * activity started, compared by identity.
	 */
	@Override
	public void onApiCallFinished(ApiCallResponse<?> response) {
		if(response.getApi() == urlApi) {
			DownloadUrl[] urls = response.isSucceeded() ? (DownloadUrl[]) response.getData() : null;
			if(urls != null && urls.length > 0) {
				// Only the first returned URL is used for the item.
				targetUrls.add(urls[0]);
				videoParseJavascriptApi = new VideoParseJavascriptApi(new String[]{urls[0].getVideoId()});
				NetworkMgr.getInstance().startSync(videoParseJavascriptApi);
			}else{
				handler.sendEmptyMessage(TASK_ADD_FAILED);
			}
		}else if(response.getApi() == videoParseJavascriptApi) {
			if(response.isSucceeded() && response.getData() != null) {
				script = (VideoParseJavascript) response.getData();
				// The script must be for the item now at pointer; a reply for any other id fails
				// the batch.
				if(pointer < targetUrls.size() && script.getVideoId().equals(targetUrls.get(pointer).getVideoId())) {
					if(!TextUtils.isEmpty(script.getVideoPageUrl()))
					{
						// A direct URL is queued at once; otherwise the page is opened and the
						// injected script must report the URL.
						if(script.getVideoUrl() != null){
							if(pointer < targetUrls.size() && pointer < videoDatas.size()) {
								VideoDownloadInfo info = new VideoDownloadInfo();
								info.setSeriesId(series.getId());
								info.setNumber(0);
								info.setVarietyName(videoDatas.get(pointer).getName());			
								info.setSeriesName(series.getName());
								// Null or values under 1 become 1, so a record always has at least
								// one section.
								if(script.getSectionCount() != null && script.getSectionCount() >= 1){
									info.setSectionCount(script.getSectionCount());
								}else{
									info.setSectionCount(1);
								}
								info.setUrl(script.getVideoUrl());
								info.setVideoId(targetUrls.get(pointer).getVideoId());
								info.setType(VideoDownloadInfo.TYPE_VARIETY);
								info.setWebUrl(script.getVideoPageUrl());
								// The service receives type 2 plus the record under
								// "videoDownloadInfo".
								Intent downloadIntent = new Intent(
										"tv.renvalio.android.ocher.lewa.download.service");
								downloadIntent.putExtra("type",
										2);
								downloadIntent.putExtra(
										"videoDownloadInfo",
										info);
								startService(downloadIntent);
								// Advance, then either request the next pick or report success
								// when none is left.
								pointer++;
								if(videoDatas!=null && videoDatas.size() > pointer) {
									urlApi = new DownloadUrlApi(videoDatas.get(pointer).getVideos());
									NetworkMgr.getInstance().startSync(urlApi);
								}else{
									handler.sendMessage(handler.obtainMessage(TASK_ADD_SUCCEEDED));
								}
							}else{
								handler.sendEmptyMessage(TASK_ADD_FAILED);
							}
						}else{
							// Stored before loading, because onPageFinished reads this field.
							parseScript = script.getScript();
							showWebView(script.getVideoPageUrl());
						}
					}else{
						handler.sendEmptyMessage(TASK_ADD_FAILED);
					}
				}else{
					handler.sendEmptyMessage(TASK_ADD_FAILED);
				}
			}else{
				handler.sendEmptyMessage(TASK_ADD_FAILED);
			}
		}
	}

	/**
	 * Label shown in the confirm dialog; replaced by the first entry of the series' source order
	 * when there is one.
	 */
	String source = "未知源";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.down_variety_layout);
		// The caller must supply a Series under "series"; it is used without a null check.
		series = (Series) getIntent().getSerializableExtra("series");
		if(series.getVideoSourceOrder() != null && series.getVideoSourceOrder().size() > 0){
			source = series.getVideoSourceOrder().get(0);
		}
		// Registered before init so responses can reach onApiCallFinished for the activity's whole
		// life; removed in onDestroy.
		NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
		trackPageView(GA_PREFIX);
		init();
	}

	@Override
	protected void onDestroy() {
		((ViewGroup) webView.getParent()).removeAllViews();
		webView.destroy();
		NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
		super.onDestroy();
	}
	/**
	 * Back during a batch is consumed and asks for confirmation; otherwise the default handling
	 * runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && isRunning) {
			new AlertDialog.Builder(this).setTitle("警告")
			.setMessage("强制退出将导致下载任务无法正常添加，确定退出？")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setNegativeButton("不，谢谢", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			}).create().show();
		}else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	/**
	 * One picked episode: its display name plus the ids of all videos in its VideoSet.
	 */
	private class VideoData 
	{
		private String name;
		private String[] videos;

		public VideoData(String name, String[] videos) {
			this.name = name;
			this.videos = videos;
		}

		/**
		 * Equality is by name alone, so a fresh VideoData built on a tap finds or removes the one
		 * already in videoDatas.
		 */
		@Override
		public boolean equals(Object o) {
			if(this == o) return true;
			if(o == null || getClass() != o.getClass()) return false;
			VideoData videoData = (DownloadVarietyActivity.VideoData) o;
			if(!videoData.getName().equals(this.getName())) return false;
			return true;
		}

		public String getName() {
			return name;
		}

		public String[] getVideos() {
			return videos;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setVideos(String[] videos) {
			this.videos = videos;
		}
	}
	/**
	 * Enters the busy state: shows the popup with a rotating indicator, hides the list and
	 * disables the button so a second batch cannot start.
	 */
	private void showLoadingNotification()
	{
		isRunning = true;
		findViewById(R.id.DownPopupLoadingNotification).setVisibility(
				View.VISIBLE);
		findViewById(R.id.DownPopupLoadingNotification).setAnimation(null);
		findViewById(R.id.DownLoadingIndicator).startAnimation(
				AnimationUtils.loadAnimation(this, R.anim.rotate));
		findViewById(R.id.scroll).setVisibility(View.INVISIBLE);
		findViewById(R.id.btnSelect).setClickable(false);
		((TextView)findViewById(R.id.DownPopText)).setText("正在添加下载任务...");
	}
	/**
	 * All videos sharing one episode number, with their summed hot value and a publish time taken
	 * from the first video.
	 */
	private class VideoSet 
	{
		private List<Video> videos;
		private int number;
		private float hot;
		private long publishedTime;
		public VideoSet(int number) {
			this.number = number;
			videos = new ArrayList<Video>();
		}

		/**
		 * Null hot values count as zero.
		 */
		public void calculateHot() {
			hot = 0;
			for(Video video : videos) {
				if(video.getHot() != null) {
					hot += video.getHot();
				}
			}
		}

		/**
		 * Stays 0 when the first video has no time; showVideos then shows the name without a date.
		 */
		public void calculatePublishedTime() {
			publishedTime = 0;
			if(videos.size() > 0) {
				if(videos.get(0).getPublishedTime() != null) {
					publishedTime = videos.get(0).getPublishedTime();
				}
			}
		}
	}

	/**
	 * Orders by hot descending, so the first seven sets form the hot tab.
	 */
	private class VideoHotComparator implements Comparator<VideoSet>
	{
		@Override
		public int compare(VideoSet lhs, VideoSet rhs) {
			float lhot = lhs.hot;
			float rhot = rhs.hot;
			return lhot == rhot ? 0 : (lhot > rhot) ? -1 : 1;
		}
	}

	/**
	 * Ascending by episode number.
	 */
	private class VideoNumberComparator implements Comparator<VideoSet>
	{
		@Override
		public int compare(VideoSet lhs, VideoSet rhs) {
			int lnumber = lhs.number;
			int rnumber = rhs.number;
			return lnumber == rnumber ? 0 : (lnumber < rnumber) ? -1 : 1;
		}
	}

	/**
	 * Ascending by publish time.
	 */
	private class VideoPublishedTimeComparator implements Comparator<VideoSet>
	{

		@Override
		public int compare(VideoSet lhs, VideoSet rhs) {
			long lTime = lhs.publishedTime;
			long rTime = rhs.publishedTime;

			return lTime == rTime ? 0 : (lTime < rTime) ? -1 : 1;
		}
	}

	/**
	 * Redraws the tab strip for the set of four holding currentPage and lists that tab's episodes;
	 * tab and arrow clicks change currentPage and call it again.
	 */
	private void showVideos(final Series series) {
		List<Pair<String, List<VideoSet>>> videoGroups = getVideoGroups(series);
		// initialize pager
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Example: 10 tabs give maxPageSet (10-1)/4 = 2; currentPage 5 is in set 1, so both arrows
		// show.
		int currentPageSet = currentPage/4;
		int maxPageSet = (videoGroups.size()-1) / 4;
		if(currentPageSet > 0) {
			ImageView prevPageTV = (ImageView) findViewById(R.id.PrevPage);
			prevPageTV.setVisibility(View.VISIBLE);
			prevPageTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Jumps to the first tab of the previous set: currentPage 5 gives 4-4 = 0.
					int p = (currentPage/4) * 4 - 4;
					currentPage = p;
					showVideos(series);
				}
			});
		}else {
			findViewById(R.id.PrevPage).setVisibility(View.INVISIBLE);
		}

		if(currentPageSet < maxPageSet) {
			ImageView nextPage = (ImageView) findViewById(R.id.NextPage);
			nextPage.setVisibility(View.VISIBLE);
			nextPage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Jumps to the first tab of the next set: currentPage 5 gives 4+4 = 8.
					int p = (currentPage/4) * 4 + 4;
					currentPage = p;
					showVideos(series);
				}
			});
		}else {
			findViewById(R.id.NextPage).setVisibility(View.INVISIBLE);
		}
		final ArrayList<String> episodeGroupNameListOf4 = new ArrayList<String>();
		// Index of the first tab in the current set; the four labels below are indices start to
		// start+3.
		int start = (currentPage/4)*4;
		int endMax = videoGroups.size();
		for(int i = 0; i < 4 && i+start < endMax; i++) {
			episodeGroupNameListOf4.add(videoGroups.get(start+i).getLeft());
		}
		View.OnClickListener pageTVListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag holds the tab's index in videoGroups.
				int i = (Integer) v.getTag();
				currentPage = i;
				showVideos(series);
			}
		};
		if (episodeGroupNameListOf4.size() > 0) {
			TextView page1TV = (TextView) this.findViewById(R.id.Page1);
			page1TV.setText(episodeGroupNameListOf4.get(0));
			page1TV.setVisibility(View.VISIBLE);
			int i = start+0;
			// The tab showing now is black, the others gray.
			if(i == currentPage) {
				page1TV.setTextColor(Color.BLACK);
			}else {
				page1TV.setTextColor(Color.GRAY);
			}
			page1TV.setTag(Integer.valueOf(i));
			page1TV.setOnClickListener(pageTVListener);
		} else {
			this.findViewById(R.id.Page1).setVisibility(View.INVISIBLE);
		}

		if (1 < episodeGroupNameListOf4.size()) {
			// A divider appears only when there is a tab to its right.
			this.findViewById(R.id.Page12Div).setVisibility(View.VISIBLE);
			TextView page2TV = (TextView) this.findViewById(R.id.Page2);
			page2TV.setText(episodeGroupNameListOf4.get(1));
			page2TV.setVisibility(View.VISIBLE);
			int i = start+1;
			if(i == currentPage) {
				page2TV.setTextColor(Color.BLACK);
			}else {
				page2TV.setTextColor(Color.GRAY);
			}
			page2TV.setTag(Integer.valueOf(i));
			page2TV.setOnClickListener(pageTVListener);
		} else {
			this.findViewById(R.id.Page12Div).setVisibility(View.INVISIBLE);
			this.findViewById(R.id.Page2).setVisibility(View.INVISIBLE);
		}

		if (2 < episodeGroupNameListOf4.size()) {
			this.findViewById(R.id.Page23Div).setVisibility(View.VISIBLE);
			TextView page3TV = (TextView) this.findViewById(R.id.Page3);
			page3TV.setText(episodeGroupNameListOf4.get(2));
			page3TV.setVisibility(View.VISIBLE);
			int i = start+2;
			if(i == currentPage) {
				page3TV.setTextColor(Color.BLACK);
			}else {
				page3TV.setTextColor(Color.GRAY);
			}
			page3TV.setTag(Integer.valueOf(i));
			page3TV.setOnClickListener(pageTVListener);
		} else {
			this.findViewById(R.id.Page23Div).setVisibility(View.INVISIBLE);
			this.findViewById(R.id.Page3).setVisibility(View.INVISIBLE);
		}

		if (3 < episodeGroupNameListOf4.size()) {
			this.findViewById(R.id.Page34Div).setVisibility(View.VISIBLE);
			TextView page4TV = (TextView) this.findViewById(R.id.Page4);
			page4TV.setText(episodeGroupNameListOf4.get(3));
			page4TV.setVisibility(View.VISIBLE);
			int i = start+3;
			if(i == currentPage) {
				page4TV.setTextColor(Color.BLACK);
			}else {
				page4TV.setTextColor(Color.GRAY);
			}
			page4TV.setTag(Integer.valueOf(i));
			page4TV.setOnClickListener(pageTVListener);
		} else {
			this.findViewById(R.id.Page4).setVisibility(View.INVISIBLE);
			this.findViewById(R.id.Page34Div).setVisibility(View.INVISIBLE);
		}

		LinearLayout videoListView = (LinearLayout) this.findViewById(R.id.EpisodeList);
		List<VideoSet> videoSets = videoGroups.get(currentPage).getRight();
		videoListView.removeAllViews();
		// Tags on an item: the VideoSet itself, plus flags under R.id.Content (already downloaded)
		// and R.id.title (selected), and the name under R.id.Tips.
		View.OnClickListener onVideoClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Items already queued cannot be picked again; a toast points to the download
				// manager.
				boolean exist = (Boolean) v.getTag(R.id.Content);
				if(!exist){
					trackEvent(GA_PREFIX, "select");
					VideoSet videoSet = (VideoSet) v.getTag();

					List<String> videoIds = new ArrayList<String>();
					for(Video video : videoSet.videos) {
						videoIds.add(video.getId());
					}
					// Flips the stored selection flag, and the background shows the new state.
					boolean check = (Boolean) v.getTag(R.id.title);
					String text = (String) v.getTag(R.id.Tips);
					if(check){
						check = false;
					}else{
						check = true;
					}
					// Rebuilt on every tap; the name-only equals makes contains and remove match
					// the earlier instance.
					VideoData data = new VideoData(text, videoIds.toArray(new String[videoIds.size()]));
					if(check) {
						if(!videoDatas.contains(data)) {
							videoDatas.add(data);
						}
						v.setBackgroundResource(R.drawable.channel_btn_bg_selected);
					}else {
						if(videoDatas.contains(data)){
							videoDatas.remove(data);
						}
						v.setBackgroundResource(R.drawable.channel_btn_bg_normal);
					}
					v.setTag(R.id.title, Boolean.valueOf(check));
					// The label changes while anything is picked and goes back when the list
					// empties.
					if(videoDatas.size() > 0){
						btnSelect.setText("完成");
					}else{
						btnSelect.setText("下载");
					}
				}else{
					Toast.makeText(DownloadVarietyActivity.this, "下载任务已存在，请到下载管理中查看:)", Toast.LENGTH_SHORT).show();
				}
			}
		};
		for (VideoSet videoSet : videoSets) {
			View view = inflater.inflate(R.layout.download_variety_video_item, null);
			TextView titleTextView = (TextView) view.findViewById(R.id.Title);
			// A zero time means unknown, so only the first video's name is shown; otherwise
			// "MM-dd: name".
			if(videoSet.publishedTime == 0) {
				titleTextView.setText(videoSet.videos.get(0).getName());
			}else {
				Date date=new Date(videoSet.publishedTime * 1000L);
				SimpleDateFormat format=new SimpleDateFormat("MM-dd",new Locale("CN"));
				titleTextView.setText(format.format(date) + ": " + videoSet.videos.get(0).getName());
			}
			view.setTag(videoSet);
			view.setTag(R.id.Content, false);
			view.setTag(R.id.title, false);
			view.setTag(R.id.Tips, videoSet.videos.get(0).getName());
			// An item counts as downloaded when a record has this series name, the variety type
			// and the same episode name.
			if(DownloadManager.getDownloadInfo() != null)
			{
				for(int i = 0; i < DownloadManager.getDownloadInfo().size(); i++) {
					VideoDownloadInfo info = DownloadManager.getDownloadInfo().get(i);
					if(info.getSeriesName().equals(series.getName())&& info.getType() == VideoDownloadInfo.TYPE_VARIETY && info.getVarietyName().equals(videoSet.videos.get(0).getName())) {
						view.setTag(R.id.Content, true);
						view.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.red_shallow));
						break;
					}
				}
			}
			view.setOnClickListener(onVideoClickListener);
			videoListView.addView(view);
		}
	}


	/**
	 * Index of the item being resolved, shared by videoDatas and targetUrls; reset to 0 by the
	 * confirm button.
	 */
	private int pointer = 0;
	/**
	 * Loads the video page with JavaScript and storage on, so the injected parse script can run
	 * and call back through AndroidUtils.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void showWebView(final String videoPageUrl)
	{ 
		webView.loadUrl(videoPageUrl);
		webView.getSettings().setJavaScriptEnabled(true);
		if(android.os.Build.VERSION.SDK_INT>=8){
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}else{
			webView.getSettings().setPluginsEnabled(true);
		}
		// For locally data storage
		String databaseDir = this.getApplication().getDir("database", Context.MODE_PRIVATE).getPath();

		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath(databaseDir);
		webView.getSettings().setDomStorageEnabled(true);
		// A fixed mobile user agent, so sites serve their mobile pages.
		webView.getSettings().setUserAgentString(
				"Mozilla/5.0 (Linux; U; Android 4.0.2; en-us; Galaxy Nexus Build/ICL53F) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");

		// Each call registers a new handler under the same name, so its videoPlayerStarted flag
		// starts false for each page.
		webView.addJavascriptInterface(new JavaScriptHandler(), "AndroidUtils");

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Injected after each page finish, including links followed on the same host.
				if(!TextUtils.isEmpty(parseScript))
					view.loadUrl("javascript:" + parseScript);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The bridge stays with the video page's site: links to other hosts are not followed.
				if(TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(videoPageUrl).getHost())) {
					view.loadUrl(url);
				}
				// Returning true in every case keeps the WebView from navigating on its own;
				// same-host links load only through the call above.
				return true;
			}
		});
	}
	/**
	 * Receives the parse script's JSON result from the page and queues the download, then moves
	 * the chain on like onApiCallFinished.
	 */
	public class JavaScriptHandler {
		/**
		 * Set once a usable URL arrives, so later results from the same handler are ignored.
		 */
		private boolean videoPlayerStarted = false;
		public JavaScriptHandler() {
		}

		/**
		 * JavaScript bridge methods run off the UI thread, so results reach the views only through
		 * handler messages.
		 */
		@JavascriptInterface
		public void setResult(String result) {
			if (!videoPlayerStarted) {
				ObjectMapper objectMapper = DeserializerUtils.DEFAULT_OBJECT_MAPPER;
				VideoPlayUrl url;
				try {
					url = objectMapper.readValue(result, VideoPlayUrl.class);
					// An empty or missing URL is ignored without setting the flag, so a later call
					// can still succeed.
					if (url.getUrl() == null || "".equals(url.getUrl())) {
						return;
					}
					// a later call of the same page adds nothing more
					videoPlayerStarted = true;
					if(pointer >= targetUrls.size()){
						handler.sendEmptyMessage(TASK_ADD_FAILED);
					}else{
						VideoDownloadInfo info = new VideoDownloadInfo();
						info.setSeriesId(series.getId());
						info.setNumber(0);
						if(pointer < videoDatas.size()){
							info.setVarietyName(videoDatas.get(pointer).getName());
							// Unlike the direct path, the section count is taken as reported,
							// without a default of 1.
							info.setSectionCount(url.getSectionCount());
							info.setSeriesName(series.getName());
							info.setUrl(url.getUrl());
							info.setVideoId(targetUrls.get(pointer).getVideoId());
							info.setType(VideoDownloadInfo.TYPE_VARIETY);
							// Web URL comes from the last script response, when there is one.
							if(script != null){
								info.setWebUrl(script.getVideoPageUrl());
							}
							
							Intent downloadIntent = new Intent(
									"tv.renvalio.android.ocher.lewa.download.service");
							downloadIntent.putExtra("type",
									2);
							downloadIntent.putExtra(
									"videoDownloadInfo",
									info);
							startService(downloadIntent);
							// Same step as in onApiCallFinished: next pick or success.
							pointer++;
							if(videoDatas!=null && videoDatas.size() > pointer){
								urlApi = new DownloadUrlApi(videoDatas.get(pointer).getVideos());
								NetworkMgr.getInstance().startSync(urlApi);
							}else {
								handler.sendMessage(handler.obtainMessage(TASK_ADD_SUCCEEDED));
							}
						}
					}
				} catch (JsonParseException e) {
					// Any parse or mapping error fails the batch.
					e.printStackTrace();
					handler.sendEmptyMessage(TASK_ADD_FAILED);
				} catch (JsonMappingException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(TASK_ADD_FAILED);
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(TASK_ADD_FAILED);
				}
			}
		}
	}
}
