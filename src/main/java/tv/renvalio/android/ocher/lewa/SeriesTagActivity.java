/*
 * Shows one tag as two horizontally paged lists, screen 0 with its sub-tags and screen 1 with its
 * series, each with a footer button that reports loading state. The APIs chosen depend on whether
 * the tag has an id: with one, sub-tags come from TagSearchApi by ancestor id and series from
 * SeriesTagApi; without one, from TagFeaturedApi keyed by name and SeriesSearchApi filtered by the
 * tag name. onCreate reads the intent extras, then initCmp builds views and loaders with one-hour
 * caches, registers them with NetworkMgr, initialises them and picks the start screen; onDestroy
 * unregisters them. Tab colours, indicator bars and analytics follow the pager's screen switches.
 */
package tv.renvalio.android.ocher.lewa;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import tv.renvalio.android.api.SeriesSearchApi;
import tv.renvalio.android.api.SeriesTagApi;
import tv.renvalio.android.api.TagFeaturedApi;
import tv.renvalio.android.api.TagSearchApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.SeriesTag;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.ocher.lewa.widget.SeriesAdapter;
import tv.renvalio.android.ocher.lewa.widget.SeriesTagAdapter;
import tv.renvalio.android.ocher.lewa.widget.TagAdapter;
import tv.renvalio.android.widget.HHApiListLoader;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.NetworkMgr;
import tv.renvalio.peterson.network.NetworkUtils;
import tv.renvalio.peterson.view.HorizontalPager;
import tv.renvalio.peterson.view.HorizontalPagerListener;

public class SeriesTagActivity extends BaseActivity implements NetworkMgr.OnApiCallFinishedListener {

	/**
	 * These indexes match pager screen numbers: screen 0 holds featureList, screen 1 holds
	 * tagList.
	 */
	private final static int TAG_INDEX = 1;
	private final static int FEATURE_INDEX = 0;

	private static String GA_PREFIX = "groupTag";

	/**
	 * Stays -1 until initSlide records the start screen; onScreenSwitch compares against it so a
	 * report of the screen already shown does nothing.
	 */
	private int CURRENT_INDEX = -1;
	private String category;
	private Tag tag;
	/**
	 * Comes from the "type" extra with default false, so it is never null after onCreate.
	 */
	private Boolean flag;
	/**
	 * Stays null when the "seriesCategories" extra is absent; initCmp handles that case.
	 */
	private String[] seriesCategories;

	private ListView featureList;
	private ListView tagList;

	private View backBtn;
	private TextView featureText;
	private TextView tagText;
	private TextView topTitle;
	private View featureBtn;
	private View tagBtn;
	private View tagBar;
	private View featureBar;
	private TagAdapter featureTagAdapter;
	private HorizontalPager pager;
	/**
	 * Only one of this and seriesTagLoader is created, depending on whether the tag has an id; the
	 * other stays null.
	 */
	private HHApiListLoader<Series> seriesLoader;
	private HHApiListLoader<SeriesTag> seriesTagLoader;
	private HHApiListLoader<Tag> featureTagLoader;
	/**
	 * Cache lifetime in milliseconds: 3600000 ms is one hour.
	 */
	private static final long LIST_EXPIRE_TIME = 3600000L;
	private LayoutInflater inflater;

	private void initCmp() {
		featureList = (ListView) findViewById(R.id.featureList);
		tagList = (ListView) findViewById(R.id.tagList);
		backBtn = findViewById(R.id.btnBack);
		featureText = (TextView) findViewById(R.id.featureText);
		tagText = (TextView) findViewById(R.id.tagText);
		topTitle = (TextView) findViewById(R.id.Title);
		featureBtn = findViewById(R.id.featureBtn);
		tagBtn = findViewById(R.id.tagBtn);
		featureBar = findViewById(R.id.featureBar);
		tagBar = findViewById(R.id.tagBar);
		pager = (HorizontalPager) findViewById(R.id.Pager);

		// Counts appear only when nonzero, e.g. a posterity count of 5 gives "特色分类(5)" and 0 gives
		// plain "特色分类".
		featureText.setText(tag.getPosterityTagCount() == 0 ? "特色分类" : "特色分类(" + tag.getPosterityTagCount() + ")");
		tagText.setText(tag.getSeriesCount() == 0 ? "节目" : "节目(" + tag.getSeriesCount() + ")");

		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				StringBuilder page = new StringBuilder();
				// The tracked page names the screen being left, e.g. on screen 1 with category "c"
				// and tag "t" the event is "groupTag_seriesList_c_t" with action "back".
				if (CURRENT_INDEX == TAG_INDEX) {
					page.append(GA_PREFIX).append("_seriesList_").append(category).append("_")
							.append(tag.getDisplayedName());
				} else {
					page.append(GA_PREFIX).append("_tagList_").append(category).append("_")
							.append(tag.getDisplayedName());
				}
				trackEvent(page.toString(), "back");
				finish();
			}
		});
		featureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pager.setCurrentScreen(0, true);
			}
		});
		tagBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pager.setCurrentScreen(1, true);
			}
		});
		pager.setListener(new HorizontalPagerListener() {
			@Override
			public void onScrollChanged(int l, int t, int oldl, int oldt) {
			}

			@Override
			public void onScreenSwitch(int currentScreen) {
				if (CURRENT_INDEX != currentScreen) {
					CURRENT_INDEX = currentScreen;
					if (currentScreen == 0) {
						featureText.setTextColor(getResources().getColor(R.color.channel_red));
						tagText.setTextColor(getResources().getColor(R.color.text_gray));
						featureBar.setVisibility(View.VISIBLE);
						tagBar.setVisibility(View.INVISIBLE);
						// The event name carries the screen just left and the action names the
						// screen entered; the page view then records the new screen.
						trackEvent(
								GA_PREFIX + "_" + category + "_" + tag.getDisplayedName() + "_seriesList",
								"tagList");
						trackPageView(GA_PREFIX + "/tagList_" + category + "_" + tag.getDisplayedName());
					} else if (currentScreen == 1) {
						tagText.setTextColor(getResources().getColor(R.color.channel_red));
						featureText.setTextColor(getResources().getColor(R.color.text_gray));
						tagBar.setVisibility(View.VISIBLE);
						featureBar.setVisibility(View.INVISIBLE);
						trackEvent(GA_PREFIX + "_" + category + "_" + tag.getDisplayedName() + "_tagList",
								"seriesList");
						trackPageView(GA_PREFIX + "/seriesList_" + category + "_" + tag.getDisplayedName());
					}
				}
			}
		});

		findViewById(R.id.BtnAddSeriesToTag).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				trackEvent(GA_PREFIX, "addtag_float");
				returnTagAdd();
			}
		});

		topTitle.setText(tag.getDisplayedName());

		// Each list gets its own footer inflated from the same layout, because one view can be
		// attached to only one list.
		final View featureBottomView = inflater.inflate(R.layout.list_btn, null);
		final View tagBottomView = inflater.inflate(R.layout.list_btn, null);

		final Button featureBottomBtn = (Button) featureBottomView.findViewById(R.id.Btn);
		final Button tagBottomBtn = (Button) tagBottomView.findViewById(R.id.Btn);

		featureTagAdapter = new TagAdapter(SeriesTagActivity.this, GA_PREFIX + "_" + category + "_" + tag.getDisplayedName());
		featureTagAdapter.setSeriesCategories(new String[] { tag.getDisplayedName() });
		// A null or empty id selects the name-keyed featured API; the cache key joins the API
		// class name with the tag name or id, so each tag and API gets its own cache entry.
		if (tag.getId() == null || "".equals(tag.getId())) {
			TagFeaturedApi featureApi = new TagFeaturedApi(0, 20);
			featureApi.setKey(tag.getName());

			featureTagLoader = new HHApiListLoader<Tag>(featureTagAdapter, featureList, featureApi);
			featureTagLoader.setUpCache(featureApi.getClass().getName() + tag.getName(), LIST_EXPIRE_TIME);
		} else {
			TagSearchApi featureApi = new TagSearchApi(0, 20);
			featureApi.setAncestorTagIds(tag.getId());
			featureTagLoader = new HHApiListLoader<Tag>(featureTagAdapter, featureList, featureApi);
			featureTagLoader.setUpCache(featureApi.getClass().getName() + tag.getId(), LIST_EXPIRE_TIME);
		}

		featureTagLoader.setOnLoadListener(new OnListLoaderLoadListener(tag.getDisplayedName(),
				featureBottomBtn, "tag"));

		if (tag.getId() != null && !"".equals(tag.getId())) {
			SeriesTagApi tagApi = new SeriesTagApi(tag.getId());
			String[] targetCategories = null;
			// The category array is the passed-in categories plus one slot for the tag's name,
			// e.g. {"a","b"} becomes {"a","b",name} and null becomes {name}.
			if (seriesCategories == null) {
				targetCategories = new String[1];
			} else {
				targetCategories = new String[seriesCategories.length + 1];
			}

			// the tag's own name goes last, after the passed-in categories
			for (int i = 0; i < targetCategories.length; i++) {
				if (i + 1 == targetCategories.length) {
					targetCategories[i] = tag.getName();
				} else {
					targetCategories[i] = seriesCategories[i];
				}
			}

			tagApi.setSeriesCategories(targetCategories);

			SeriesTagAdapter seriesTagAdapter = new SeriesTagAdapter(SeriesTagActivity.this, GA_PREFIX + "_"
					+ category + "_" + tag.getDisplayedName());
			// The footer is added before setAdapter, as older ListView versions require.
			tagList.addFooterView(tagBottomView);
			tagList.setDivider(null);
			tagList.setAdapter(seriesTagAdapter);

			seriesTagLoader = new HHApiListLoader<SeriesTag>(seriesTagAdapter, tagList, tagApi);
			seriesTagLoader.setUpCache(tagApi.getClass().getName() + tag.getId(), LIST_EXPIRE_TIME);
			seriesTagLoader.setOnLoadListener(new OnListLoaderLoadListener(tag.getDisplayedName(),
					tagBottomBtn, "series"));
			NetworkMgr.getInstance().addOnApiCallFinishedListener(seriesTagLoader);
		} else {

			// With no id, the series list is a keyword-less search filtered by the tag's name.
			SeriesSearchApi tagApi = new SeriesSearchApi(null);
			tagApi.setTags(new String[] { tag.getName() });

			SeriesAdapter seriesTagAdapter = new SeriesAdapter(SeriesTagActivity.this, GA_PREFIX + "_"
					+ category + "_" + tag.getDisplayedName());
			tagList.addFooterView(tagBottomView);
			tagList.setDivider(null);
			tagList.setAdapter(seriesTagAdapter);

			seriesLoader = new HHApiListLoader<Series>(seriesTagAdapter, tagList, tagApi);
			seriesLoader.setUpCache(tagApi.getClass().getName() + tag.getName(), LIST_EXPIRE_TIME);
			seriesLoader.setOnLoadListener(new OnListLoaderLoadListener(tag.getDisplayedName(), tagBottomBtn,
					"series"));
			NetworkMgr.getInstance().addOnApiCallFinishedListener(seriesLoader);
		}

		// The sub-tag loader is created in both branches above, so it is always registered here.
		NetworkMgr.getInstance().addOnApiCallFinishedListener(featureTagLoader);

		featureList.setDivider(null);
		featureList.addFooterView(featureBottomView);
		featureList.setAdapter(featureTagAdapter);

		// Loaders are initialised before initSlide picks the starting screen.
		initLoader();
		initSlide();
	}

	private void initLoader() {
		featureTagLoader.init();
		if (seriesTagLoader != null) {
			seriesTagLoader.init();
		}
		if (seriesLoader != null) {
			seriesLoader.init();
		}
	}

	private void initSlide() {
		if (flag) {// start on the series page
			// The start screen is set without animation, and its index, colours and bars are
			// applied directly; only a page view is tracked, with no switch event.
			pager.setCurrentScreen(1, false);
			CURRENT_INDEX = 1;
			tagText.setTextColor(getResources().getColor(R.color.channel_red));
			featureText.setTextColor(getResources().getColor(R.color.text_gray));

			tagBar.setVisibility(View.VISIBLE);
			featureBar.setVisibility(View.INVISIBLE);
			trackPageView(GA_PREFIX + "/seriesList_" + category + "_" + tag.getDisplayedName());
		} else {
			trackPageView(GA_PREFIX + "/tagList_" + category + "_" + tag.getDisplayedName());
			pager.setCurrentScreen(0, false);
			CURRENT_INDEX = 0;
			featureText.setTextColor(getResources().getColor(R.color.channel_red));
			tagText.setTextColor(getResources().getColor(R.color.text_gray));

			featureBar.setVisibility(View.VISIBLE);
			tagBar.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onApiCallFinished(ApiCallResponse<?> res) {
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.series_tag_layout);

		category = getIntent().getStringExtra("keyword");
		tag = (Tag) getIntent().getSerializableExtra("tag");
		flag = getIntent().getBooleanExtra("type", false);
		// The field is assigned only when the extra exists, leaving it null otherwise.
		if (getIntent().getStringArrayExtra("seriesCategories") != null) {
			seriesCategories = getIntent().getStringArrayExtra("seriesCategories");
		}

		inflater = getLayoutInflater();

		initCmp();

	}

	protected void onDestroy() {
		// featureTagLoader is always created in initCmp, so it is removed unconditionally; the
		// series loaders are checked because only one of them exists.
		NetworkMgr.getInstance().removeOnApiCallFinishedListener(featureTagLoader);
		if (seriesTagLoader != null) {
			NetworkMgr.getInstance().removeOnApiCallFinishedListener(seriesTagLoader);
		}
		if (seriesLoader != null) {
			NetworkMgr.getInstance().removeOnApiCallFinishedListener(seriesLoader);
		}
		super.onDestroy();
	}

	/**
	 * Drives one list's footer button; type "tag" marks the sub-tag list, any other value a series
	 * list, and displayText is the tag name shown in the end-of-list text.
	 */
	class OnListLoaderLoadListener implements HHApiListLoader.OnLoadListener {
		private final Button bottomBtn;
		private final String displayText;
		private final String type;

		public OnListLoaderLoadListener(String displayText, Button bottomBtn, String type) {
			this.displayText = displayText;
			this.bottomBtn = bottomBtn;
			this.type = type;
		}

		@Override
		public void onStartLoading() {
			bottomBtn.setText("正在载入中，请稍候...");
		}

		@Override
		public void onLoadingSucceeded() {
		}

		@Override
		public void onLoadingFinished() {
			// When the sub-tag list ends, its footer turns into a create-tag button that opens
			// TagCreateActivity; a series list instead shows e.g. "没有更多t了..." for tag "t".
			if (type.equals("tag")) {
				bottomBtn.setText("创建分类");
				bottomBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						trackEvent(GA_PREFIX, "addtag_bottom");
						returnTagAdd();
					}
				});
			} else {
				bottomBtn.setText("没有更多" + displayText + "了...");
			}

		}

		@Override
		public void onLoadingFailed() {
			// As in the add screen, the failure text depends on whether any network is available.
			if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
				bottomBtn.setText("服务器开小差了，稍等一会吧...");
			} else {
				bottomBtn.setText("您的网络好像不给力哦～");
			}
		}

	}

	private void returnTagAdd() {
		// Both the floating button and the sub-tag footer call this; with a null tag nothing is
		// started.
		if (tag != null) {
			Intent i = new Intent(this, TagCreateActivity.class);
			i.putExtra("tag", tag);
			this.startActivity(i);
		}
	}
}
