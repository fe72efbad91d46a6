/*
 * Fills a list adapter page by page from a list API. Nothing is asked for before init. init
 * starts from the rows given with setData and loads what follows them; a loader given none shows
 * the rows cached under its key when they are fresh enough, and loads the first page otherwise;
 * each next page is asked for when the list is scrolled to its end, until the judger (by
 * default: a page shorter than the limit) or the adapter says there is no more. The loader must
 * be registered with NetworkMgr to hear its answers.
 */
package tv.renvalio.android.widget;

import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.renvalio.android.data.CachedData;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.peterson.api.AbsListApi;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.NetworkMgr;

public class HHApiListLoader<T> implements NetworkMgr.OnApiCallFinishedListener {
    public interface OnLoadListener {
        void onStartLoading();

        void onLoadingSucceeded();

        void onLoadingFinished();

        void onLoadingFailed();
    }

    public interface LoadingFinishedJudger<T> {
        boolean isLoadingFinished(ApiCallResponse<T> response);
    }

    private final IHHListAdapter<T> adapter;
    private final AbsListApi<T> api;
    private OnLoadListener onLoadListener;
    private LoadingFinishedJudger<T> judger;
    private boolean loadOnce;
    private String cacheKey;
    private long cacheExpireTime;
    private List<T> presetData;
    private final List<T> rows = new ArrayList<T>();
    private boolean loading;
    private boolean finished;
    private boolean initialised;

    public HHApiListLoader(IHHListAdapter<T> adapter, ListView listView, AbsListApi<T> api) {
        this.adapter = adapter;
        this.api = api;
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    load();
                }
            }
        });
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    public void setLoadingFinishedJudger(LoadingFinishedJudger<T> judger) {
        this.judger = judger;
    }

    /**
     * With true, the first page is the whole list.
     */
    public void setLoadOnce(boolean loadOnce) {
        this.loadOnce = loadOnce;
    }

    /**
     * Keeps the complete list under the key once it is loaded, and serves it for the given
     * milliseconds.
     */
    public void setUpCache(String key, long expireTime) {
        this.cacheKey = key;
        this.cacheExpireTime = expireTime;
    }

    /**
     * Rows known before loading; init shows them and loads what follows them.
     */
    public void setData(List<T> data) {
        this.presetData = data;
    }

    @SuppressWarnings("unchecked")
    public void init() {
        rows.clear();
        loading = false;
        finished = false;
        initialised = true;
        if (cacheKey != null && presetData == null) {
            CachedData cachedData = CachedData.readFromDatabase(cacheKey);
            if (cachedData != null && cachedData.getData() instanceof List
                    && cachedData.getUpdatedAt() >= System.currentTimeMillis() - cacheExpireTime) {
                rows.addAll((List<T>) cachedData.getData());
                adapter.setListData(new ArrayList<T>(rows));
                finished = true;
                if (onLoadListener != null) {
                    onLoadListener.onLoadingFinished();
                }
                return;
            }
        }
        if (presetData != null) {
            rows.addAll(presetData);
            adapter.setListData(new ArrayList<T>(rows));
        }
        load();
    }

    /**
     * Asks for the next page, unless init has not run yet, a page is on its way or the list is
     * complete.
     */
    public void load() {
        if (!initialised || loading || finished) {
            return;
        }
        loading = true;
        api.setOffset(rows.size());
        if (onLoadListener != null) {
            onLoadListener.onStartLoading();
        }
        NetworkMgr.getInstance().startSync(api);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onApiCallFinished(ApiCallResponse<?> response) {
        if (response.getApi() != api || !loading) {
            return;
        }
        loading = false;
        if (!response.isSucceeded()) {
            if (onLoadListener != null) {
                onLoadListener.onLoadingFailed();
            }
            return;
        }
        T[] page = (T[]) response.getData();
        if (page != null) {
            rows.addAll(Arrays.asList(page));
        }
        boolean forceStop = adapter.setListData(new ArrayList<T>(rows));
        if (onLoadListener != null) {
            onLoadListener.onLoadingSucceeded();
        }
        finished = forceStop || loadOnce || (judger != null
                ? judger.isLoadingFinished((ApiCallResponse<T>) response)
                : page == null || page.length < api.getLimit());
        if (cacheKey != null && finished) {
            CachedData cachedData = new CachedData();
            cachedData.setData(new ArrayList<T>(rows));
            cachedData.setUpdatedAt(System.currentTimeMillis());
            cachedData.save(DataMgr.getInstance(), cacheKey);
        }
        if (finished && onLoadListener != null) {
            onLoadListener.onLoadingFinished();
        }
    }
}
