/*
 * Builds the home screen's four swipeable pages (series, movie, star, channel) inside the given
 * ViewGroup, filling them with featured tag lists, banner headers and channel tag grids. The
 * constructor inflates the layout and initCmp creates the APIs, adapters, list headers and
 * footers, and tab buttons. onCreate must then register this object and the three list loaders
 * with NetworkMgr and start cache-backed loading; onDestroy unregisters them. Banners and channel
 * tags are read from CachedData, drawn at once, and refetched when missing or over an hour old;
 * onApiCallFinished saves successful responses back to that cache and redraws, or schedules up to
 * five delayed retries through the shared static handler.
 */
package tv.renvalio.android.ocher.lewa.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

import tv.renvalio.android.api.AutoShareApi;
import tv.renvalio.android.api.ConfigShowApi;
import tv.renvalio.android.api.TagActorApi;
import tv.renvalio.android.api.TagFeaturedApi;
import tv.renvalio.android.api.TagSearchApi;
import tv.renvalio.android.data.AutoShare;
import tv.renvalio.android.data.CachedData;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.HomeBannerItem;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.ocher.lewa.HomeActivity;
import tv.renvalio.android.ocher.lewa.OcherUtils;
import tv.renvalio.android.ocher.lewa.R;
import tv.renvalio.android.ocher.lewa.SearchActivity;
import tv.renvalio.android.ocher.lewa.SeriesTagActivity;
import tv.renvalio.android.ocher.lewa.widget.TagAdapter;
import tv.renvalio.android.widget.HHApiListLoader;
import tv.renvalio.android.widget.HHApiListLoader.LoadingFinishedJudger;
import tv.renvalio.android.widget.HHApiListLoader.OnLoadListener;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.NetworkMgr;
import tv.renvalio.peterson.network.NetworkMgr.OnApiCallFinishedListener;
import tv.renvalio.peterson.network.NetworkUtils;
import tv.renvalio.peterson.view.HorizontalPager;
import tv.renvalio.peterson.view.HorizontalPagerListener;

public class HomeActivityListTab implements IHomeActivityTab, OnApiCallFinishedListener {
	/* 栏目数列 */
	private final int SERIES_SCREEN = 0;
	/**
	 * Each index is at once a HorizontalPager page, a slot in tabBottoms and a position in
	 * GA_PREFIX_PAGES, so reordering pages means reordering all three together.
	 */
	private final int MOVIE_SCREEN = 1;
	private final int STAR_SCREEN = 2;
	private final int CHANNEL_SCREEN = 3;
	/* 统计事件 */
	private String action = "slide";
	private static final String GA_PREFIX = "home";
	/**
	 * Event labels per screen index; for example, tapping the movie tab while on series records
	 * action "tvplay_movie_click" under category "home".
	 */
	private static final String[] GA_PREFIX_PAGES = new String[] {"tvplay", "movie", "star", "channel"};
	/**
	 * Last page seen by the pager listener; it is compared on every switch so that re-selecting
	 * the current page records nothing.
	 */
	private int CURRENT_SCREEN;
	
	private final ViewGroup view;
	private final LayoutInflater inflater;
	private HorizontalPager homePager;
	private ListView starList, movieList, seriesList;
	private View starTopView, movieTopView, seriesTopView;
	private LinearLayout movieChannelView;
	private LinearLayout seriesChannelView;
	private TagAdapter starAdapter, movieTagAdapter, seriesTagAdapter;
	private View seriesHomeItem;
	private View movieHomeItem;
	private HHApiListLoader<Tag> movieTagLoader;
	private HHApiListLoader<Tag> starLoader;
	private HHApiListLoader<Tag> seriesTagLoader;
	private TagSearchApi channelMovieApi;
	private TagSearchApi channelTVApi;
	private TagFeaturedApi movieFeaturedApi;
	private TagFeaturedApi seriesFeaturedApi;
	private ChannelTopTagListener channelTopTagClick;
	private LinearLayout channelContainer;
	/**
	 * The two *Init flags make addChannelToContainer add each category's block to the channel page
	 * at most once. The two *Inited flags do the same for the list footers, because the show*
	 * methods run again after every successful fetch.
	 */
	private boolean isChannelMovieInit = false;
	private boolean isChannelSeriesInit = false;
	private boolean isMovieChannelInited = false;
	private boolean isSeriesChannelInited = false;
	private Tag[] channelMovie;
	private Tag[] channelSeries;

	private ConfigShowApi<HomeBannerItem[]> homeBannerItemApi;
	private HomeBannerItem[] homeBannerItems;

	/**
	 * Retry counters are only ever incremented in this class, so each kind of request gets at most
	 * five retries over the tab's lifetime, not five per failure streak.
	 */
	private int retryGetBannerCount;
	private int retryGetChannelMovieCount;
	private int retryGetChannelSeriesCount;
	private static final int MSG_GET_BANNER = 0;
	private static final int MAX_RETRY_GET_BANNER_COUNT = 5;
	private static final long RETRY_GET_BANNER_INTERVAL = 5 * 1000L;
	/**
	 * Indexed in onCreate as 0 for the series loader, 1 for movies and 2 for stars.
	 */
	private static final String[] CACHE_KEYS = new String[] {
		"HomeActivityListTab.TVSeriesTag",
		"HomeActivityListTab.MovieTag",
		"HomeActivityListTab.Star"
	};
	/**
	 * All four expiry windows are one hour, 60 * 60 * 1000 = 3,600,000 ms, compared against the
	 * CachedData updatedAt timestamps.
	 */
	private static final long LIST_EXPIRE_TIME = 60 * 60 * 1000L;

	private static final long BANNER_ITEMS_EXPIRE_TIME = 60 * 60 * 1000L;
	
	private static final long CHANNEL_MOVIE_EXPIRE_TIME = 60 * 60 * 1000L;
	
	private static final long CHANNEL_SERIES_EXPIRE_TIME = 60 * 60 * 1000L;
	
	private static final int MAX_RETRY_GET_CHANNEL_MOVIE_COUNT = 5;
	private static final long RETRY_GET_CHANNEL_MOVIE_INTERVAL = 5 * 1000L;
	private static final int MAX_RETRY_GET_CHANNEL_SERIES_COUNT = 5;
	private static final long RETRY_GET_CHANNEL_SERIES_INTERVAL = 5 * 1000L;
	private static final int MSG_GET_FEATURED_MOVIE = 3;
	private static final int MSG_GET_CHANNEL_MOVIE = 4;
	private static final int MSG_GET_CHANNEL_SERIES = 5;

	private View tabSeriesBtn;
	private View tabMovieBtn;
	private View tabChannelBtn;
	private View[] tabBottoms;
	private View tabStarBtn;

	private HomeActivity activity;

	/**
	 * Runs delayed retries: msg.obj carries the tab instance and msg.what selects which of its API
	 * objects to restart. Being static, one handler serves every tab instance, and it is bound to
	 * the looper of the thread that initialises this class.
	 */
	private static final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.obj instanceof HomeActivityListTab && msg.what == MSG_GET_BANNER) {
				HomeActivityListTab tab = (HomeActivityListTab) msg.obj;
				NetworkMgr.getInstance().startSync(tab.homeBannerItemApi);
			} else if (msg.obj instanceof HomeActivityListTab && msg.what == MSG_GET_FEATURED_MOVIE) {
				HomeActivityListTab tab = (HomeActivityListTab) msg.obj;
				NetworkMgr.getInstance().startSync(tab.movieFeaturedApi);
			} else if (msg.obj instanceof HomeActivityListTab && msg.what == MSG_GET_CHANNEL_MOVIE) {
				HomeActivityListTab tab = (HomeActivityListTab) msg.obj;
				NetworkMgr.getInstance().startSync(tab.channelMovieApi);
			} else if (msg.obj instanceof HomeActivityListTab  && msg.what == MSG_GET_CHANNEL_SERIES) {
				HomeActivityListTab tab = (HomeActivityListTab) msg.obj;
				NetworkMgr.getInstance().startSync(tab.channelTVApi);
			}
		};
	};

	private AutoShareApi shareApi;
	/**
	 * Inflating with view as the root attaches home_tab_list to it, which initCmp relies on when
	 * it looks up children with view.findViewById.
	 */
	public HomeActivityListTab(HomeActivity activity, ViewGroup view) {
		inflater = activity.getLayoutInflater();
		this.view = view;
		this.activity = activity;
		inflater.inflate(R.layout.home_tab_list, view);

		initCmp();
	}

	/**
	 * Reads the category label that initCmp stored under R.id.Title and turns it into a tracking
	 * name, falling back to "documentary" for any label other than the first two. The same label
	 * is passed to SearchActivity as both the search tag and the screen title.
	 */
	private class ChannelTopTagListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			String tagName = (String)v.getTag(R.id.Title);
			String name = "documentary";
			if (tagName.equals("综艺")) {
				name = "variety";
			} else if (tagName.equals("动漫")) {
				name = "anime";
			}
			activity.trackEvent(GA_PREFIX + "_" + GA_PREFIX_PAGES[CHANNEL_SCREEN], name );
			Intent intent = new Intent(activity, SearchActivity.class);
			intent.putExtra("tagName", tagName);
			intent.putExtra("title", tagName);
			activity.startActivity(intent);
		}
	}

	private void initCmp() {

		channelTopTagClick = new ChannelTopTagListener();
		/* API */
		final TagActorApi starApi = new TagActorApi();
		// Both channel requests ask for the first 50 series-group tags, under the series ancestor
		// id or the movie ancestor id; their results feed showChannelSeries and showChannelMovie.
		channelTVApi = new TagSearchApi(0, 50);
		channelTVApi.setT(new int[]{ TagSearchApi.TYPE_SERIES_GROUP });
		channelTVApi.setAncestorTagIds( TagSearchApi.MONGOID_SERIES );

		channelMovieApi = new TagSearchApi(0, 50);
		channelMovieApi.setT(new int[]{ TagSearchApi.TYPE_SERIES_GROUP });
		channelMovieApi.setAncestorTagIds( TagSearchApi.MONGOID_MOVIE);
		homeBannerItemApi = new ConfigShowApi<HomeBannerItem[]>(
				HomeBannerItem[].class, "home_banners");

		/* init main */
		channelContainer = (LinearLayout) view.findViewById(R.id.channelContainer);
		starList = (ListView) view.findViewById(R.id.StarList);
		seriesList = (ListView) view.findViewById(R.id.SeriesList);
		movieList = (ListView) view.findViewById(R.id.MovieList);
		
		// The three top views share one layout; each holds a hidden Banner that showBannerItems
		// fills and reveals.
		starTopView = inflater.inflate(R.layout.home_tab_list_top, null);
		seriesTopView = inflater.inflate(R.layout.home_tab_list_top, null);
		movieTopView = inflater.inflate(R.layout.home_tab_list_top, null);
		seriesHomeItem = inflater.inflate(R.layout.home_item, null);
		((TextView) seriesHomeItem.findViewById(R.id.itemText)).setText("热门标签");
		movieHomeItem = inflater.inflate(R.layout.home_item, null);
		((TextView) movieHomeItem.findViewById(R.id.itemText)).setText("热门标签");
		seriesChannelView = (LinearLayout) inflater.inflate(R.layout.channel_container, null);
		movieChannelView = (LinearLayout) inflater.inflate(R.layout.channel_container, null);
		View bottomData1 = inflater.inflate(R.layout.home_list_btn, null);
		View bottomData2 = inflater.inflate(R.layout.home_list_btn, null);
		View bottomData3 = inflater.inflate(R.layout.home_list_btn, null);
		// The series and movie footers lose their divider line and button, while the star footer
		// keeps both. The hidden buttons are still handed to the loaders' listeners, which keep
		// updating their text.
		bottomData1.findViewById(R.id.Line).setVisibility(View.GONE);
		bottomData2.findViewById(R.id.Line).setVisibility(View.GONE);
		final Button starBtn = (Button) bottomData3.findViewById(R.id.Btn);
		final Button seriesBtn = (Button) bottomData1.findViewById(R.id.Btn);
		final Button movieBtn = (Button) bottomData2.findViewById(R.id.Btn);
		seriesBtn.setVisibility(View.GONE);
		movieBtn.setVisibility(View.GONE);
		starList.setDivider(null);
		seriesList.setDivider(null);
		movieList.setDivider(null);

		// Featured lists request 30 tags keyed by category; the same category is set on the
		// adapter.
		seriesFeaturedApi = new TagFeaturedApi(0, 30);
		seriesFeaturedApi.setKey("电视剧");
		seriesTagAdapter = new TagAdapter(activity, GA_PREFIX + "_" + GA_PREFIX_PAGES[SERIES_SCREEN]);
		seriesTagAdapter.setSeriesCategories(new String[] { "电视剧" });
		
		seriesTagLoader = new HHApiListLoader<Tag>(seriesTagAdapter, seriesList, seriesFeaturedApi);
		// Every response counts as the last one, so the featured series and movie lists stop after
		// a single page of 30; setLoadOnce is set alongside for both.
		seriesTagLoader.setLoadingFinishedJudger(new LoadingFinishedJudger<Tag>() {
			@Override
			public boolean isLoadingFinished(ApiCallResponse<Tag> rsp) {
				return true;
			}
		});
		seriesTagLoader.setOnLoadListener(new OnListLoaderLoadListener("电视剧", seriesBtn));
		seriesTagLoader.setLoadOnce(true);
		
		movieFeaturedApi = new TagFeaturedApi(0, 30);
		movieFeaturedApi.setKey("电影");
		movieTagAdapter = new TagAdapter(activity, GA_PREFIX + "_" + GA_PREFIX_PAGES[MOVIE_SCREEN]);
		movieTagAdapter.setSeriesCategories(new String[] { "电影" });
		movieTagLoader = new HHApiListLoader<Tag>(movieTagAdapter, movieList, movieFeaturedApi);
		movieTagLoader.setLoadingFinishedJudger(new LoadingFinishedJudger<Tag>() {
			@Override
			public boolean isLoadingFinished(ApiCallResponse<Tag> rsp) {
				return true;
			}
		});
		movieTagLoader.setOnLoadListener(new OnListLoaderLoadListener("电影", movieBtn));
		movieTagLoader.setLoadOnce(true);
		
		starAdapter = new TagAdapter(activity, GA_PREFIX + "_" + GA_PREFIX_PAGES[STAR_SCREEN]);
		starAdapter.setSeriesCategories(new String[] { "明星" });
		// The star loader keeps the loader's own finish judgement and no load-once setting, and
		// its footer button stays visible.
		starLoader = new HHApiListLoader<Tag>(starAdapter, starList, starApi);
		starLoader.setOnLoadListener(new OnListLoaderLoadListener("明星", starBtn));

		// Series and movie lists get the banner header and then a "hot tags" header, with the
		// channel grid footer before the status button. All headers and footers are added before
		// setAdapter, which older platform versions require.
		starList.addHeaderView(starTopView);
		seriesList.addHeaderView(seriesTopView);
		movieList.addHeaderView(movieTopView);

		seriesList.addHeaderView(seriesHomeItem);
		movieList.addHeaderView(movieHomeItem);

		seriesList.addFooterView(seriesChannelView);
		movieList.addFooterView(movieChannelView);

		starList.addFooterView(bottomData3);
		seriesList.addFooterView(bottomData1);
		movieList.addFooterView(bottomData2);
		starList.setAdapter(starAdapter);
		seriesList.setAdapter(seriesTagAdapter);
		movieList.setAdapter(movieTagAdapter);
		
		initListLoader();
		
		/* tab */
		tabBottoms = new View[4];
		homePager = (HorizontalPager) view.findViewById(R.id.HomePager);

		// On a real page change this records "<from>_<to>_<action>", shows only the new page's
		// underline, records the page view and resets action to "slide". A swipe therefore logs
		// "slide" unless a tab button set "click" just before. tabBottoms must be filled before
		// the first switch, which happens at the end of initCmp.
		homePager.setListener(new HorizontalPagerListener() {
			@Override
			public void onScreenSwitch(int screen) {
				if( CURRENT_SCREEN != screen ){
					activity.trackEvent(GA_PREFIX,
							GA_PREFIX_PAGES[CURRENT_SCREEN] + "_"
									+ GA_PREFIX_PAGES[screen] + "_" + action);
					CURRENT_SCREEN = screen;
					for (int i = 0; i < tabBottoms.length; i++) {
						if (screen == i) {
							tabBottoms[i].setVisibility(View.VISIBLE);
						} else {
							tabBottoms[i].setVisibility(View.INVISIBLE);
						}
					}
	
					activity.trackPageView(GA_PREFIX + "/"
							+ GA_PREFIX_PAGES[screen]);
					action = "slide";
				}else{
					action = "slide";
				}
			}

			@Override
			public void onScrollChanged(int l, int t, int oldl, int oldt) {
			}
		});

		tabSeriesBtn = view.findViewById(R.id.tabSeriesBtn);
		tabBottoms[0] = view.findViewById(R.id.tvBottomView);
		// Each tab button marks the next switch as a click before asking the pager to animate to
		// its page index.
		tabSeriesBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				action = "click";
				homePager.setCurrentScreen(0, true);
			}
		});

		tabMovieBtn = view.findViewById(R.id.tabMovieBtn);
		tabBottoms[1] = view.findViewById(R.id.movieBottomView);
		tabMovieBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				action = "click";
				homePager.setCurrentScreen(1, true);
			}
		});

		tabStarBtn = view.findViewById(R.id.tabStarBtn);
		tabBottoms[2] = view.findViewById(R.id.starBottomView);
		tabStarBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				action = "click";
				homePager.setCurrentScreen(2, true);
			}
		});
		
		tabChannelBtn = view.findViewById(R.id.tabChannelBtn);
		tabBottoms[3] = view.findViewById(R.id.channelBottomView);
		tabChannelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				action = "click";
				homePager.setCurrentScreen(3, true);
			}
		});

		// The share settings request is started once per tab; its response is handled in
		// onApiCallFinished.
		shareApi = new AutoShareApi();
		NetworkMgr.getInstance().startSync(shareApi);

		// Each channel shortcut carries its category label under R.id.Title, which
		// ChannelTopTagListener reads back.
		View vatietyBtn = view.findViewById(R.id.vatietyChannelBtn);
		View animeBtn = view.findViewById(R.id.animeChannelBtn);
		View documeBtn = view.findViewById(R.id.documeChannelBtn);
 
		vatietyBtn.setTag(R.id.Title,"综艺");
		animeBtn.setTag(R.id.Title,"动漫");
		documeBtn.setTag(R.id.Title,"纪录片");
		vatietyBtn.setOnClickListener(channelTopTagClick);
		animeBtn.setOnClickListener(channelTopTagClick);
		documeBtn.setOnClickListener(channelTopTagClick);
		
		// The pager listener ignores a switch to the page already recorded in CURRENT_SCREEN, and
		// here both are 0. So the first underline and page view must be set by hand.
		CURRENT_SCREEN = SERIES_SCREEN;
		homePager.setCurrentScreen(CURRENT_SCREEN, true);
		tabBottoms[CURRENT_SCREEN].setVisibility(View.VISIBLE);
		activity.trackPageView(GA_PREFIX + "/" + GA_PREFIX_PAGES[CURRENT_SCREEN]);
	}
	
	/**
	 * Fires two series-group TagSearchApi requests with default paging through NetworkMgr; neither
	 * request object is kept after this method returns.
	 */
	private void initListLoader() {
		TagSearchApi tagSearchApi = new TagSearchApi();
		tagSearchApi.setT(new int[]{ TagSearchApi.TYPE_SERIES_GROUP});
		NetworkMgr.getInstance().startSync(tagSearchApi);
		
		TagSearchApi movieApi = new TagSearchApi();
		movieApi.setT(new int[]{ TagSearchApi.TYPE_SERIES_GROUP});
		movieApi.setAncestorTagIds(TagSearchApi.MONGOID_SERIES);
		NetworkMgr.getInstance().startSync(movieApi);
	}

	/**
	 * NetworkMgr delivers every finished call to each registered listener, so each response is
	 * matched by reference against this tab's own API fields and anything else falls through. On
	 * success, data is saved under the same key its show* method reads, then redrawn from that
	 * cache. On failure, removeMessages first keeps at most one pending retry per kind, for any
	 * tab instance. Example: six banner failures give five retries 5 s apart, and the sixth
	 * failure schedules nothing.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onApiCallFinished(ApiCallResponse<?> rsp) {
		if (rsp.getApi() == homeBannerItemApi) {
			if (rsp.isSucceeded()) {
				CachedData cachedData = new CachedData();
				cachedData.setData(rsp.getData());
				cachedData.setUpdatedAt(System.currentTimeMillis());
				cachedData.save(DataMgr.getInstance(),
						"Home.HomeTab.BannerItems");
				showBannerItems();
			} else {
				if (retryGetBannerCount < MAX_RETRY_GET_BANNER_COUNT) {
					retryGetBannerCount++;
					handler.removeMessages(MSG_GET_BANNER);
					handler.sendMessageDelayed(handler.obtainMessage(
							MSG_GET_BANNER, this), RETRY_GET_BANNER_INTERVAL);
				}
			}
		} else if (rsp.getApi() == channelTVApi) {
			if (rsp.isSucceeded()) {
				CachedData cachedData = new CachedData();
				cachedData.setData(rsp.getData());
				cachedData.setUpdatedAt(System.currentTimeMillis());
				cachedData.save(DataMgr.getInstance(),
						"Home.HomeTab.ChannelSeries");
				showChannelSeries();
			} else {
				if (retryGetChannelSeriesCount < MAX_RETRY_GET_CHANNEL_SERIES_COUNT) {
					retryGetChannelSeriesCount++;
					handler.removeMessages(MSG_GET_CHANNEL_SERIES);
					handler.sendMessageDelayed(handler.obtainMessage(
							MSG_GET_CHANNEL_SERIES, this), RETRY_GET_CHANNEL_SERIES_INTERVAL);
				}
			}
		} else if (rsp.getApi() == channelMovieApi) {
			if (rsp.isSucceeded()) {
				CachedData cachedData = new CachedData();
				cachedData.setData(rsp.getData());
				cachedData.setUpdatedAt(System.currentTimeMillis());
				cachedData.save(DataMgr.getInstance(),
						"Home.HomeTab.ChannelMovie");
				showChannelMovie();
			} else {
				if (retryGetChannelMovieCount < MAX_RETRY_GET_CHANNEL_MOVIE_COUNT) {
					retryGetChannelMovieCount++;
					handler.removeMessages(MSG_GET_CHANNEL_MOVIE);
					handler.sendMessageDelayed(handler.obtainMessage(
							MSG_GET_CHANNEL_MOVIE, this), RETRY_GET_CHANNEL_MOVIE_INTERVAL);
				}
			}
		} else if (rsp.getApi() == shareApi) {
			if (rsp.isSucceeded()) {
				AutoShare autoShare = (AutoShare) rsp.getData();
				// Preferences file "share" is opened with mode 0 (private), and commit writes
				// synchronously before returning.
				SharedPreferences sharedPreferences = activity.getSharedPreferences("share", 0);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean("tencent", autoShare.isTencentWeibo());
				editor.commit();
			}
		}
	}

	/**
	 * Listeners are registered before any loading starts, so responses to requests made by init
	 * and the show* methods reach them. setUpCache must precede init for each loader so init can
	 * use the one-hour cache.
	 */
	@Override
	public void onCreate() {
		NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
		NetworkMgr.getInstance().addOnApiCallFinishedListener(seriesTagLoader);
		NetworkMgr.getInstance().addOnApiCallFinishedListener(movieTagLoader);
		NetworkMgr.getInstance().addOnApiCallFinishedListener(starLoader);
		
		seriesTagLoader.setUpCache(CACHE_KEYS[0],LIST_EXPIRE_TIME);
		seriesTagLoader.init();
		movieTagLoader.setUpCache(CACHE_KEYS[1], LIST_EXPIRE_TIME);
		movieTagLoader.init();
		starLoader.setUpCache(CACHE_KEYS[2], LIST_EXPIRE_TIME);
		starLoader.init();
		showBannerItems();
		showChannelSeries();
		showChannelMovie();
	}

	/**
	 * Unregisters the same four listeners added in onCreate and drops this tab's pending retries.
	 */
	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(this);
		NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
		NetworkMgr.getInstance().removeOnApiCallFinishedListener(starLoader);
		NetworkMgr.getInstance()
				.removeOnApiCallFinishedListener(seriesTagLoader);
		NetworkMgr.getInstance().removeOnApiCallFinishedListener(movieTagLoader);
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onResume() {
	}

	/**
	 * Drives the footer button under one list. It is disabled in every state it handles, so it
	 * serves only as a status line, and onLoadingSucceeded leaves the last text as it is.
	 */
	class OnListLoaderLoadListener implements OnLoadListener {

		private final String displayText;
		private final Button bottomBtn;
		public OnListLoaderLoadListener(String text, Button btn) {
			this.displayText = text;
			this.bottomBtn = btn;
		}

		@Override
		public void onLoadingFailed() {
			bottomBtn.setEnabled(false);
			// The failure text depends on connectivity: with a network available it blames the
			// server, otherwise the connection.
			if (NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
				bottomBtn.setText("服务器开小差了，稍等一会吧...");
			} else {
				bottomBtn.setText("您的网络好像不给力哦～");
			}
		}

		@Override
		public void onLoadingFinished() {
			bottomBtn.setEnabled(false);
			// The finished text is built from displayText, the category passed in initCmp.
			bottomBtn.setText("没有更多" + this.displayText + "了...");
		}

		@Override
		public void onLoadingSucceeded() {
		}

		@Override
		public void onStartLoading() {
			bottomBtn.setEnabled(false);
			bottomBtn.setText("正在载入中，请稍候...");
		}
	}

	/**
	 * Draws banners from the cache, even when stale, and refetches when the entry is missing,
	 * older than an hour or empty. Example: saved at time T and read at T + 3,600,001 ms, the
	 * check T < now - 3,600,000 holds, so a fetch starts. If the cache is missing, homeBannerItems
	 * keeps whatever the previous call loaded.
	 */
	private void showBannerItems() {
		boolean updateNeeded = false;
		CachedData cachedData = CachedData
				.readFromDatabase("Home.HomeTab.BannerItems");
		if (cachedData != null) {
			homeBannerItems = (HomeBannerItem[]) cachedData.getData();
			updateNeeded |= (cachedData.getUpdatedAt() < System
					.currentTimeMillis()
					- BANNER_ITEMS_EXPIRE_TIME);
		} else {
			updateNeeded = true;
		}

		if (homeBannerItems != null) {
			HashMap<String, View> itemKeys = new HashMap<String, View>();
			itemKeys.put("series", seriesTopView);
			itemKeys.put("movie", movieTopView);
			itemKeys.put("actor", starTopView);

			for (final HomeBannerItem item : homeBannerItems) {
				// Items with no tab, or a tab other than series, movie or actor, are skipped. A
				// later item with the same tab overwrites the earlier one's title, image and click
				// target.
				if (item.getTab() == null || !itemKeys.containsKey(item.getTab())) {
					continue;
				}

				View view = itemKeys.get(item.getTab());
				String tabName = GA_PREFIX_PAGES[0];
				if (item.getTab().equals("series")) {
					tabName = GA_PREFIX_PAGES[0];
				} else if (item.getTab().equals("movie")) {
					tabName = GA_PREFIX_PAGES[1];
				} else if (item.getTab().equals("actor")) {
					tabName = GA_PREFIX_PAGES[2];
				}
				// The tracking name is stored on the banner view itself so the shared click code
				// can read it back; setOnClickListener replaces any listener from an earlier call.
				view.findViewById(R.id.Banner).setTag(R.id.Name, tabName);

				if (item.getTitle() != null) {
					TextView bannerTitle = (TextView) view
							.findViewById(R.id.BannerTitle);
					bannerTitle.setText(item.getTitle());
				}

				if (item.getImageUrl() != null) {
					ImageView imageView = (ImageView) view
							.findViewById(R.id.BannerImage);
					com.nostra13.universalimageloader.core.ImageLoader
							.getInstance().displayImage(item.getImageUrl(),
									imageView);
				}

				view.findViewById(R.id.Banner).setVisibility(View.VISIBLE);
				view.findViewById(R.id.Banner).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View view) {
								String tab = (String) view.getTag(R.id.Name);
								activity.trackEvent(GA_PREFIX,
										tab + "_" + "feature");
								OcherUtils
										.openUrl(activity, item.getUrl());
							}
						});
			}
		} else {
			updateNeeded = true;
		}

		if (updateNeeded) {
			NetworkMgr.getInstance().startSync(homeBannerItemApi);
		}
	}
 
	/**
	 * Same cache-then-refetch pattern as showBannerItems. Both the container block and the footer
	 * are drawn only once, so later successful fetches refresh the cache but not the views already
	 * built.
	 */
	private void showChannelMovie() {
		boolean updateNeeded = false;
		CachedData cachedData = CachedData
				.readFromDatabase("Home.HomeTab.ChannelMovie");
		if (cachedData != null) {
			channelMovie = (Tag[]) cachedData.getData();
			updateNeeded |= (cachedData.getUpdatedAt() < System
					.currentTimeMillis()
					- CHANNEL_MOVIE_EXPIRE_TIME);
		} else {
			updateNeeded = true;
		}

		if (channelMovie != null) {
			addChannelToContainer(channelMovie,"电影");
			if( ! isMovieChannelInited )
			{
				isMovieChannelInited = true;
				addChannelToBottom(channelMovie,movieChannelView,"电影");
			}
			
		} else {
			updateNeeded = true;
		}

		if (updateNeeded) {
			NetworkMgr.getInstance().startSync(channelMovieApi);
		}
	}

	/**
	 * Mirror of showChannelMovie for series, using its own cache key, guard flag, footer view and
	 * API.
	 */
	private void showChannelSeries() {
		boolean updateNeeded = false;
		CachedData cachedData = CachedData
				.readFromDatabase("Home.HomeTab.ChannelSeries");
		if (cachedData != null) {
			channelSeries = (Tag[]) cachedData.getData();
			updateNeeded |= (cachedData.getUpdatedAt() < System
					.currentTimeMillis()
					- CHANNEL_SERIES_EXPIRE_TIME);
		} else {
			updateNeeded = true;
		}

		if (channelSeries != null) {
			addChannelToContainer(channelSeries, "电视剧");
			if( ! isSeriesChannelInited )
			{
				isSeriesChannelInited = true;
				addChannelToBottom(channelSeries,seriesChannelView,"电视剧");
			}
		} else {
			updateNeeded = true;
		}

		if (updateNeeded) {
			NetworkMgr.getInstance().startSync(channelTVApi);
		}
	}
     
	/**
	 * Adds a category header and rows of three tag buttons to the channel page, only for the two
	 * known category labels and only once per category. Rows are ceil(n / 3): 7 tags give 3 rows,
	 * the last filling one button and leaving two unset. An empty array adds just the header.
	 */
	private void addChannelToContainer(Tag[] mChannelElement,String title) {
		if( title == null || ("".equals(title)) )
			return;
        View channelItem = inflater.inflate(R.layout.home_channel_item, null);
        
        if("电影".equals(title)){
        	if(isChannelMovieInit){
    			return;
    		}else{
    			((ImageView) channelItem.findViewById(R.id.channelItemIcon)).setImageResource(R.drawable.icon_movie);
    			isChannelMovieInit = true;
    		}
        }else if("电视剧".equals(title)){
        	if(isChannelSeriesInit){
    			return;
    		}
        	else{
        		((ImageView) channelItem.findViewById(R.id.channelItemIcon)).setImageResource(R.drawable.icon_tv);
    			isChannelSeriesInit = true;
    		}
        }else{
        	return;
        }
        ((TextView) channelItem.findViewById(R.id.channelItemText)).setText(title);
        channelContainer.addView(channelItem);
		
		int channelLineCount;
		
		if(mChannelElement.length%3==0)
			channelLineCount = mChannelElement.length/3;
		else
			channelLineCount = mChannelElement.length/3 +1;
		for(int count = 0;count<channelLineCount;count++){
			View channelLinearLayout = inflater.inflate(R.layout.channel_linear_layout, null);
			TextView[] channelBtn = new TextView[3];
			channelBtn[0] = (TextView)channelLinearLayout.findViewById(R.id.channelElementBtn1);
			channelBtn[1] = (TextView)channelLinearLayout.findViewById(R.id.channelElementBtn2);
			channelBtn[2] = (TextView)channelLinearLayout.findViewById(R.id.channelElementBtn3);
			// Math.min limits the last row to the tags left; with 7 tags, row 2 has 7 - 6 = 1.
			for(int i = 0;i<Math.min(mChannelElement.length-count*3,3);i++){
				final Tag tag = mChannelElement[count*3+i];
				channelBtn[i].setText(tag.getDisplayedName());
				channelBtn[i].setTag(R.id.Tag, tag);
				channelBtn[i].setTag(R.id.Title, title);
				channelBtn[i].setClickable(true);
				channelBtn[i].setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						Tag tag = (Tag) view.getTag(R.id.Tag);
						String tagName = (String) view.getTag(R.id.Title);
						String subtag = GA_PREFIX_PAGES[0];
						if (tagName.equals("电影"))
						{
							subtag = GA_PREFIX_PAGES[1];
						} else if (tagName.equals("电视剧"))
						{
							subtag = GA_PREFIX_PAGES[0];
						}
						
						Intent intent = new Intent(activity, SeriesTagActivity.class);
						intent.putExtra("tag", tag);
						intent.putExtra("keyword", subtag);
						activity.startActivity(intent);
						activity.trackEvent(GA_PREFIX, GA_PREFIX_PAGES[CHANNEL_SCREEN] + "_" + tag.getDisplayedName());
					}
				});
			}
			channelContainer.addView(channelLinearLayout);
		}
	}
	
	/**
	 * Adds a "<category>分类" header and up to five rows of three image tiles to a list footer, so
	 * at most 15 tags show. Example: 50 tags compute 17 rows, but the count < 5 bound stops after
	 * 5. Images load asynchronously through the image loader's shared instance.
	 */
	private void addChannelToBottom(Tag[] channelElement,LinearLayout view,String title) {
		View channelItem = inflater.inflate(R.layout.home_item, null);
		((TextView)channelItem.findViewById(R.id.itemText)).setText(title+"分类");
		view.addView(channelItem);
		
		int channelLineCount;
		if(channelElement.length%3==0)
			channelLineCount = channelElement.length/3;
		else
			channelLineCount = channelElement.length/3 + 1;
		for(int count = 0;count<channelLineCount && count < 5;count++){
			View channelLinearLayout = inflater.inflate(R.layout.home_channel_linear_layout, null);
			
			TextView textView[] = new TextView[3];
			ImageView imageView[] = new ImageView[3];
			LinearLayout channelItems[] = new LinearLayout[3];
			
			textView[0] = (TextView)channelLinearLayout.findViewById(R.id.ChannelText1);
			textView[1] = (TextView)channelLinearLayout.findViewById(R.id.ChannelText2);
			textView[2] = (TextView)channelLinearLayout.findViewById(R.id.ChannelText3);
			
			imageView[0] = (ImageView)channelLinearLayout.findViewById(R.id.ChannelImage1);
			imageView[1] = (ImageView)channelLinearLayout.findViewById(R.id.ChannelImage2);
			imageView[2] = (ImageView)channelLinearLayout.findViewById(R.id.ChannelImage3);
			
			channelItems[0] = (LinearLayout)channelLinearLayout.findViewById(R.id.ChannelItem1);
			channelItems[1] = (LinearLayout)channelLinearLayout.findViewById(R.id.ChannelItem2);
			channelItems[2] = (LinearLayout)channelLinearLayout.findViewById(R.id.ChannelItem3);
			for(int i = 0;i<Math.min(channelElement.length-count*3,3);i++){
				final Tag tag = channelElement[count*3+i];
				textView[i].setText(tag.getDisplayedName());
				String imageUrl = tag.getImage().getUrl();
				
				ImageLoader.getInstance().displayImage(imageUrl, imageView[i]);
				
				channelItems[i].setTag(R.id.Tag, tag);
				channelItems[i].setTag(R.id.Title, title);
				channelItems[i].setClickable(true);
				channelItems[i].setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						Tag tag = (Tag) view.getTag(R.id.Tag);
						String tagName = (String) view.getTag(R.id.Title);
						String subtag = GA_PREFIX_PAGES[0];
						if (tagName.equals("电影"))
						{
							subtag = GA_PREFIX_PAGES[1];
						} else if (tagName.equals("电视剧"))
						{
							subtag = GA_PREFIX_PAGES[0];
						}
						Intent intent = new Intent(activity, SeriesTagActivity.class);
						intent.putExtra("tag", tag);
						intent.putExtra("keyword", subtag);
						activity.startActivity(intent);
						activity.trackEvent(GA_PREFIX, subtag + "_"  + tag.getDisplayedName() + "_grouptag");
					}
				});
			}
			view.addView(channelLinearLayout);
		}
	}
}
