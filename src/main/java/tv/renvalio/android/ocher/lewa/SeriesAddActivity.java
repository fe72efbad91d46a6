/*
 * Searches series by keyword so they can be added to the tag passed in the intent, showing results
 * in a list whose footer line reports loading status. Typing is debounced through the Handler:
 * each edit drops any pending search message and posts a new one, and handling it reads the search
 * box and calls loadSeries. Pressing Enter searches at once and hides the keyboard. Each search
 * unregisters the previous loader from NetworkMgr, then builds and registers a fresh adapter and
 * loader; onDestroy unregisters the last one.
 */
package tv.renvalio.android.ocher.lewa;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import tv.renvalio.android.api.SeriesSearchApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.ocher.lewa.widget.PopupAddSeriesToTagAdapter;
import tv.renvalio.android.widget.HHApiListLoader;
import tv.renvalio.peterson.network.NetworkMgr;
import tv.renvalio.peterson.network.NetworkUtils;

public class SeriesAddActivity extends BaseActivity {
	private Tag tag;
	private final String GA_PREFIX = "tag/add";
	private HHApiListLoader<Series> seriesLoader;
	ListView seriesList;
	private String keyword;

	private PopupAddSeriesToTagAdapter seriesAdapter;
	private TextView listIndicator;

	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The message carries the activity as obj so the search box can be looked up from it;
			// messages with any other obj are ignored.
			if (msg.obj instanceof SeriesAddActivity) {
				Log.i(GA_PREFIX, "hanlder get msg");
				SeriesAddActivity popup = (SeriesAddActivity) msg.obj;
				if (msg.what == MSG_SEARCH_TAGS) {
					keyword = ((EditText) popup.findViewById(R.id.TxtSearch)).getText().toString();
					Log.i(GA_PREFIX, "handle load series, keyword=" + keyword);
					loadSeries(keyword);
				}
			}
		}
	};

	private final int MSG_SEARCH_TAGS = 0;

	private void init() {

		// The result is set up front so the caller gets code 3 however the screen is closed,
		// whether by the back button or the system back key.
		setResult(RESULT_CODE);
		seriesList = (ListView) findViewById(R.id.seriesList);
		View bottom = getLayoutInflater().inflate(R.layout.popup_list_indicator, null);
		listIndicator = (TextView) bottom.findViewById(R.id.Msg);
		seriesList.setDivider(null);

		// The footer is attached here, before loadSeries first calls setAdapter, as older ListView
		// versions require.
		seriesList.addFooterView(bottom);

		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		((EditText) findViewById(R.id.TxtSearch)).setOnEditorActionListener(new EditText.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView textView, int arg1, KeyEvent event) {
				// Reacts only to the key-down event of Enter (66 and 0 are KeyEvent.KEYCODE_ENTER
				// and ACTION_DOWN); a null event, as sent by editor action buttons, returns false
				// so default handling runs.
				if (event != null && event.getKeyCode() == 66 && event.getAction() == 0) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
					keyword = textView.getText().toString();
					loadSeries(keyword);
					return true;
				}
				return false;
			}
		});

		((EditText) findViewById(R.id.TxtSearch)).addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// debounce: search only after typing pauses
				Log.i(GA_PREFIX, "handler send msg~");
				handler.removeMessages(MSG_SEARCH_TAGS);
				// Example: typing "a" then "b" within 500 ms queues a search for "a", the second
				// edit removes it, and only one search, for "ab", runs 500 ms after the last key.
				handler.sendMessageDelayed(handler.obtainMessage(MSG_SEARCH_TAGS, SeriesAddActivity.this), 500);
			}
		});
	}

	private void loadSeries(String keyword) {
		if (seriesLoader != null) {
			// The previous loader is detached so NetworkMgr stops delivering API results to it
			// once a new search replaces it.
			NetworkMgr.getInstance().removeOnApiCallFinishedListener(seriesLoader);
		}

		SeriesSearchApi api = new SeriesSearchApi(keyword);
		// A new adapter per search keeps results of an earlier keyword out of the new list.
		seriesAdapter = new PopupAddSeriesToTagAdapter(SeriesAddActivity.this, GA_PREFIX, tag);

		seriesList.setAdapter(seriesAdapter);

		seriesLoader = new HHApiListLoader<Series>(seriesAdapter, seriesList, api);
		seriesLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {

			@Override
			public void onStartLoading() {
				listIndicator.setText("正在载入中，请稍候...");
			}

			@Override
			public void onLoadingSucceeded() {
				listIndicator.setText("");
			}

			@Override
			public void onLoadingFinished() {
				listIndicator.setText("没有更多了...");
			}

			@Override
			public void onLoadingFailed() {
				// Failure text depends on connectivity, telling a server problem apart from a
				// missing network.
				if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
					listIndicator.setText("服务器开小差了，稍等一会吧...");
				} else {
					listIndicator.setText("您的网络好像不给力哦～");
				}
			}
		});
		// The loader is registered with NetworkMgr before init() and load() start the request.
		NetworkMgr.getInstance().addOnApiCallFinishedListener(seriesLoader);
		seriesLoader.init();
		seriesLoader.load();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.series_add_layout);

		tag = (Tag) getIntent().getSerializableExtra("tag");
		init();
	}

	protected void onDestroy() {
		// A search still waiting out the debounce is dropped with the screen.
		handler.removeMessages(MSG_SEARCH_TAGS);
		// Only the most recent loader is still registered, since each loadSeries call removed the
		// one before it.
		if (seriesLoader != null) {
			NetworkMgr.getInstance().removeOnApiCallFinishedListener(seriesLoader);
		}
		super.onDestroy();
	}

	public static final int RESULT_CODE = 3;

}
