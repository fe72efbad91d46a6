/*
 * Shows one tag, a curated list of series, with its title, creator, vote count and paged series
 * list, plus buttons for adding a series, going back and sharing. onCreate takes the tag or tag id
 * from the intent, shows a spinner, builds the list with its header and footer, registers for
 * network results and calls showInfo. showInfo draws from the database-cached Tag stored under the
 * TagShowApi class name plus tag id, and starts a TagShowApi sync when that entry is missing,
 * invalid or over an hour old. The result arrives in onApiCallFinished, which re-caches it and
 * runs showInfo again. onDestroy removes both network listeners.
 */
package tv.renvalio.android.ocher.lewa;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.UMWXHandler;
import com.umeng.socialize.media.UMImage;
import com.umeng.socom.Log;

import java.util.HashMap;
import java.util.List;

import tv.renvalio.android.api.SeriesTagIndexApi;
import tv.renvalio.android.api.TagShowApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.CachedData;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.SeriesTag;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.data.User;
import tv.renvalio.android.ocher.lewa.widget.SeriesTagAdapter;
import tv.renvalio.android.widget.HHApiListLoader;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.NetworkMgr;
import tv.renvalio.peterson.network.NetworkUtils;

public class TagActivity extends BaseActivity implements NetworkMgr.OnApiCallFinishedListener {

    /**
     * Request code for SeriesAddActivity; onActivityResult only reacts to it when paired with
     * result code 3.
     */
    private static final int REQUEST_CODE = 1;
    /**
     * One hour, used both as the series list cache lifetime and as the staleness limit for the
     * cached Tag in showInfo.
     */
    private static final long LIST_EXPIRE_TIME = 1L * 60L * 60L * 1000L;  // milliseconds

    private static final String GA_PREFIX = "tag";

    /**
     * Static, so the value is shared by every instance and survives into the next one. initLoader
     * reads it before showInfo recomputes it.
     */
    private static String category = "";
    /**
     * Filled by initCateMap, which must run before getCategory dereferences it.
     */
    private HashMap<String, String> cateMap = null;

    /**
     * Taken from the intent in onCreate, so it can be null; showInfo checks for null before
     * indexing it.
     */
    private String[] seriesCategories = new String[]{};

    private HHApiListLoader<SeriesTag> listLoader;

    private ListView listView;
    private Tag tag;
    private Button btnAddSeriesToTag;
    private Button btnBottom;
    private SeriesTagAdapter seriesTagAdapter;

    /**
     * Becomes "_toComplete" once an imperfect tag is shown and is never reset. It is joined to
     * category in the page-view and event names.
     */
    private String EXTRA_PREFIX = "";
    private TagShowApi tagShowApi;
    private ImageView imageView;

    /**
     * Builds an analytics category slug from the type-4 tags of the tag's first series, mapping
     * each name through cateMap and joining them with "_". For example, the movie and anime names
     * give "movie_anime". It falls back to "tvplay" when there is no tag, no series, or the first
     * series has no such tags.
     */
    private String getCategory(Tag tag) {
        StringBuilder builder = new StringBuilder();
        String category = "tvplay";
        if (tag != null
                && tag.getSeriesTags() != null
                && tag.getSeriesTags().size() >= 1) {
            // Only the first series is examined; the others do not affect the slug.
            SeriesTag seriesTag = tag.getSeriesTags().get(0);
            Series s = seriesTag.getSeries();
            // type 4 holds the series categories
            List<Tag> tags = s.getTagsOfType(4);
            if (tags != null && tags.size() != 0) {
                for (int i = 0; i < tags.size(); i++) {
                    builder.append(cateMap.get(tags.get(i).getName()));
                    if (i+1 < tags.size()) {
                        builder.append("_");
                    }
                }
                return builder.toString();
            }
        }
        return category;
    }

    public String[] getSeriesCategories() {
        return seriesCategories;
    }

    /**
     * Fades out the loading popup and reveals the list, which showLoadingNotification had hidden.
     */
    private void hideLoadingNotification() {

        Animation disappear = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        disappear.setFillBefore(true);
        // Fill-after keeps the popup at its faded end state; otherwise it would reappear once the
        // animation ends.
        disappear.setFillAfter(true);
        findViewById(R.id.PopupLoadingNotification).startAnimation(disappear);
        findViewById(R.id.List).setVisibility(View.VISIBLE);
        disappear.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

                // do nothing
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

                // do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Clears the spinner's rotation only after the fade has finished, so it keeps
                // turning while it is still visible.
                findViewById(R.id.LoadingIndicator).setAnimation(null);
            }
        });
    }

    /**
     * Maps the Chinese display names of the categories (TV drama, movie, star, variety, anime,
     * documentary) to the English slugs used in analytics names.
     */
    private void initCateMap() {
        cateMap = new HashMap<String, String>();
        cateMap.put("电视剧", "tvplay");
        cateMap.put("电影", "movie");
        cateMap.put("明星", "star");
        cateMap.put("综艺", "variety");
        cateMap.put("动漫", "anime");
        cateMap.put("纪录片", "documentary");
    }

    /**
     * Wires the adapter, the ListView and a SeriesTagIndexApi into an HHApiListLoader. The loader
     * pages series into the list and reports its state through the footer button. It must run
     * after listView and btnBottom are assigned, and before showInfo calls setData and init on the
     * loader.
     */
    private void initLoader() {
        // The adapter's name is built from category and EXTRA_PREFIX as they stand now, before
        // showInfo recomputes them for this tag.
        this.seriesTagAdapter = new SeriesTagAdapter(this, "tag_" + category + EXTRA_PREFIX + "_series" );
        this.listView.setAdapter(this.seriesTagAdapter);

        SeriesTagIndexApi seriesTagIndexApi = new SeriesTagIndexApi(tag.getId(), seriesCategories);
        this.listLoader = new HHApiListLoader<SeriesTag>(this.seriesTagAdapter, this.listView, seriesTagIndexApi);
        // The cache key includes the tag id, so each tag keeps its own cached list, valid for one
        // hour.
        this.listLoader.setUpCache(seriesTagIndexApi.getClass().getName() + tag.getId(), LIST_EXPIRE_TIME);
        this.listLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {

            @Override
            public void onStartLoading() {

                // While a page loads, the footer button shows a please-wait message and cannot be
                // pressed.
                btnBottom.setText("正在载入中，请稍候...");
                btnBottom.setEnabled(false);
            }

            @Override
            public void onLoadingSucceeded() {

                // do nothing
            }

            @Override
            public void onLoadingFailed() {

                // Tells a server failure (network available) apart from a missing connection,
                // showing a different message for each.
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    btnBottom.setText("服务器开小差了，稍等一会吧...");
                } else {
                    btnBottom.setText("您的网络好像不给力哦～");
                }
                btnBottom.setEnabled(false);
            }

            @Override
            public void onLoadingFinished() {

                // When loading finishes, the footer button is emptied, disabled and removed from
                // the layout.
                btnBottom.setText("");
                btnBottom.setEnabled(false);
                btnBottom.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Result code 3 from SeriesAddActivity bypasses the cache: the spinner is shown again and
        // showInfo(true) fetches the tag from the server.
        if (requestCode == REQUEST_CODE && resultCode == SeriesAddActivity.RESULT_CODE) {
            showLoadingNotification();
            showInfo(true);
        }
    }

    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {

        // Every registered listener receives all API results, so only TagShowApi responses for
        // this activity's tag id are handled.
        if (response.getApi() instanceof TagShowApi) {
            TagShowApi api = (TagShowApi) response.getApi();
            if (api.getTagId().equals(this.tag.getId())) {
                if (response.isSucceeded() && response.getData() != null) {
                    this.tag = (Tag) response.getData();
                    CachedData cachedData = new CachedData();
                    cachedData.setData(response.getData());
                    cachedData.setUpdatedAt(System.currentTimeMillis());
                    // The response is saved under the same key that showInfo reads, with the
                    // current time. The showInfo call below therefore finds it fresh and displays
                    // it without starting another sync.
                    cachedData.save(DataMgr.getInstance(), tagShowApi.getClass().getName() + tag.getId());
                    showInfo();
                } else {
                    Toast.makeText(getApplicationContext(), "您的网络好像不给力哦～", Toast.LENGTH_SHORT).show();
                    // A failed fetch closes the screen after a toast, unless cached content is
                    // already on screen.
                    if (listView.getVisibility() != View.VISIBLE) {
                        finish();
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.tag);

        // show loading notification
        showLoadingNotification();
        // Must precede showInfo, which calls getCategory, which reads cateMap.
        initCateMap();
        // load view
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View listViewHeader = inflater.inflate(R.layout.tag_top, null);
        View listViewFooter = inflater.inflate(R.layout.list_btn, null);

        // get extra
        if(getIntent().getSerializableExtra("tag") != null) {
            // A full Tag passed by the caller takes priority over a bare "tagId" extra.
            this.tag = (Tag) getIntent().getSerializableExtra("tag");
        }
        this.seriesCategories = (String[]) getIntent().getSerializableExtra("seriesCategories");
        // Without a tag extra, a Tag holding only the id is built. It has no vote count, so
        // showInfo treats it as invalid and fetches the tag unless a valid cached copy exists.
        if (this.tag == null) {
            String tagId = (String) getIntent().getSerializableExtra("tagId");
            Tag fakeTag = new Tag();
            fakeTag.setId(tagId);
            this.tag = fakeTag;
        }

        // get views
        this.listView = (ListView) findViewById(R.id.List);
        // The footer and header views are searched directly, since they are not yet part of the
        // activity's layout.
        this.btnBottom = (Button) listViewFooter.findViewById(R.id.Btn);
        this.imageView = (ImageView) listViewHeader.findViewById(R.id.CreatorAvatar);
        this.btnAddSeriesToTag = (Button) this.findViewById(R.id.BtnAddSeriesToTag);

        // other initial
        this.listView.setDivider(null);
        // With the header at position 0, position 1 is the first series row; the share handler
        // relies on this.
        this.listView.addHeaderView(listViewHeader);
        this.listView.addFooterView(listViewFooter);

        // init list
        this.initLoader();

        // set interaction
        this.btnAddSeriesToTag.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent intent = new Intent(TagActivity.this, SeriesAddActivity.class);
                intent.putExtra("tag", tag);
                // The result comes back through onActivityResult with REQUEST_CODE.
                TagActivity.this.startActivityForResult(intent, REQUEST_CODE);
                trackEvent(GA_PREFIX, category + EXTRA_PREFIX + "_add");
            }
        });

        this.findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                trackEvent(GA_PREFIX, category + EXTRA_PREFIX + "_back");
                finish();
            }
        });
        this.findViewById(R.id.ShareBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Sharing needs at least two series, because the text names the first two.
                if(tag.getSeriesTags() == null || tag.getSeriesTags().size() < 2) {
                    Toast.makeText(TagActivity.this, "分享不给力，待会再试试吧 ...", Toast.LENGTH_LONG).show();
                } else {
                    Series s1 = tag.getSeriesTags().get(0).getSeries();
                    Series s2 = tag.getSeriesTags().get(1).getSeries();
                    // The share text is a remotely configured template. %name is replaced by the
                    // tag's display name, %seriesNames by the first two series titles in 《》
                    // brackets, and %id by the tag id.
                    String shareContent = MobclickAgent.getConfigParams(TagActivity.this, Config.UMENG_KEY_WEIBO_SHARING_TAG);
                    shareContent = shareContent.replace("%name", tag.getDisplayedName());
                    shareContent = shareContent.replace("%seriesNames", "《" + s1.getName() + "》、《" + s2.getName() + "》");
                    shareContent = shareContent.replace("%id", tag.getId());
                    Log.LOG = true;
                    UMSocialService controller = UMServiceFactory.getUMSocialService(this.getClass().getName(), RequestType.SOCIAL);
                    controller.setShareContent(shareContent);
                    UMImage image = null;
                    if (tag != null && tag.getImage() != null && tag.getImage().getUrl() != null) {
                        image = new UMImage(TagActivity.this, tag.getImage().getUrl());
                    }
                    // Takes the row at list position 1, the first series row after the header. When
                    // that row is on screen and its Image view shows a bitmap, the bitmap replaces
                    // the tag image URL as the share image.
                    View firstRow = listView.getChildAt(1 - listView.getFirstVisiblePosition());
                    ImageView imageView = firstRow == null ? null : (ImageView) firstRow.findViewById(R.id.Image);
                    if (imageView != null && imageView.getDrawable() instanceof BitmapDrawable) {
                        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                        if (bitmap != null) {
                            image = new UMImage(TagActivity.this, bitmap);
                        }
                    }
                    if (image != null) {
                        controller.setShareMedia(image);
                    }
                    UMWXHandler.WX_APPID = "WX_APP_ID_PLACEHOLDER";
                    controller.getConfig().setShareMail(false);
                    controller.getConfig().setShareSms(false);
                    controller.getConfig().supportWXPlatform(TagActivity.this);
                    controller.getConfig()
                            .supportWXPlatform(TagActivity.this,
                                    UMServiceFactory.getUMWXHandler(TagActivity.this).setToCircle(true));
                    UMWXHandler.CONTENT_URL = "http://www.share-site.example/tag/" + tag.getId();
                    UMWXHandler.WX_CONTENT_TITLE = MobclickAgent.getConfigParams(TagActivity.this, "WX_CONTENT_TITLE");
                    UMWXHandler.WXCIRCLE_CONTENT_TITLE = shareContent;

                    // Along with the WX handlers configured above, the panel offers these three
                    // platforms; mail and SMS were turned off.
                    controller.getConfig().setPlatforms(SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA, SHARE_MEDIA.TENCENT);
                    controller.openShare(TagActivity.this, false);

                    trackEvent(GA_PREFIX, category + EXTRA_PREFIX + "_share");
                }
            }
        });
        // do network request
        NetworkMgr.getInstance().addOnApiCallFinishedListener(this.listLoader);
        NetworkMgr.getInstance().addOnApiCallFinishedListener(this);

        // build tag show api
        this.tagShowApi = new TagShowApi(this.tag.getId(), seriesCategories);

        // Both this activity and the list loader were registered before the first possible
        // startSync, so a response cannot arrive unheard. tagShowApi must exist before this call,
        // because showInfo builds its cache key from it.
        showInfo();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Unregistering stops NetworkMgr from calling back into a destroyed activity.
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(this.listLoader);
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    public void setSeriesCategories(String[] seriesCategories) {

        this.seriesCategories = seriesCategories;
    }

    private void showInfo() {

        showInfo(false);
    }

    /**
     * With forceUpdate set, the method only starts a sync and leaves the display to
     * onApiCallFinished. Otherwise it renders from cache and syncs when the cache is absent,
     * invalid or stale.
     */
    private void showInfo(boolean forceUpdate) {

        if (forceUpdate) {
            NetworkMgr.getInstance().startSync(tagShowApi);
        } else {
            boolean needUpdate = false;
            Tag cachedTag = null;
            // The key matches the one written in onApiCallFinished: TagShowApi class name plus tag
            // id.
            CachedData cachedData = CachedData.readFromDatabase(tagShowApi.getClass().getName() + tag.getId());
            if (cachedData != null) {
                cachedTag = (Tag) cachedData.getData();
                // Stale when saved more than an hour before now. An entry saved 90 minutes ago is
                // still displayed, but a refresh is started.
                needUpdate |= cachedData.getUpdatedAt() < (System.currentTimeMillis() - LIST_EXPIRE_TIME);
            } else {
                needUpdate = true;
            }
            // show info when the tag is valid
            if (cachedTag != null && cachedTag.getVoteCount() != null) {

                // get local
                this.tag = cachedTag;
                // A cached tag without a vote count does not count as valid; it goes to the else
                // branch and forces a sync.
                int voteCount = cachedTag.getVoteCount();

                // fill information
                category = getCategory(cachedTag);
                // A first requested category of "明星" (star) overrides the category derived from
                // the series.
                if (seriesCategories != null &&
                        seriesCategories.length > 0 &&
                        seriesCategories[0].equals("明星")) {
                    category = "star";
                }

                // Imperfect tags get the "_toComplete" suffix in analytics names.
                if(cachedTag.isImperfect()) {
                    EXTRA_PREFIX = "_toComplete";
                }
                trackPageView(GA_PREFIX + "/" + category + EXTRA_PREFIX);
                // setData must come before init, so that the loader starts from the cached series
                // list.
                listLoader.setData(cachedTag.getSeriesTags());
                listLoader.init();
                btnAddSeriesToTag.setVisibility(View.VISIBLE);
                hideLoadingNotification();
                ((TextView) this.findViewById(R.id.ListStatics)).setText(Html.fromHtml("<font color='#BF1313'>" + voteCount + "</font>&nbsp;人顶"));

                // set name
                if (!TextUtils.isEmpty(cachedTag.getDisplayedName())) {
                    ((TextView) this.findViewById(R.id.Title)).setText(cachedTag.getDisplayedName());
                }

                // set creator
                User creator = cachedTag.getCreator();
                // A missing creator is shown as an anonymous user label.
                if (creator == null) {
                    ((TextView) this.findViewById(R.id.CreatorName)).setText("匿名用户");
                } else {
                    if (TextUtils.isEmpty(creator.getNick())) {
                        ((TextView) this.findViewById(R.id.CreatorName)).setText("用户" + creator.getId().substring(0, Math.min(8, creator.getId().length())));
                    } else {
                        ((TextView) this.findViewById(R.id.CreatorName)).setText(creator.getNick());
                    }
                    // The avatar goes into the header's CreatorAvatar view, which was captured in
                    // onCreate.
                    if (!TextUtils.isEmpty(creator.getAvatarUrl())) {
                        ImageLoader.getInstance().displayImage(creator.getAvatarUrl(), imageView);
                    }
                }
            } else {
                needUpdate = true;
            }
            // Cached content, if any, is already on screen; the sync result later replaces it
            // through onApiCallFinished.
            if (needUpdate) {
                NetworkMgr.getInstance().startSync(tagShowApi);
            }
        }
    }

    private void showLoadingNotification() {

        // Clearing the popup's animation undoes the fade-out that hideLoadingNotification held
        // with fill-after, making the popup visible again.
        findViewById(R.id.PopupLoadingNotification).setAnimation(null);
        findViewById(R.id.LoadingIndicator).startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));
        findViewById(R.id.List).setVisibility(View.INVISIBLE);
    }
}
