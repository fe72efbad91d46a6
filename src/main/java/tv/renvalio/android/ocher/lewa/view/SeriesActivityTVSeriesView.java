package tv.renvalio.android.ocher.lewa.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.renvalio.android.api.SeriesFollowApi;
import tv.renvalio.android.api.SeriesTagUnvoteApi;
import tv.renvalio.android.api.SeriesTagVoteApi;
import tv.renvalio.android.api.SeriesUnfollowApi;
import tv.renvalio.android.data.Activity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.SeriesItems;
import tv.renvalio.android.data.SeriesTag;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.data.Video;
import tv.renvalio.android.ocher.lewa.DetailActivity;
import tv.renvalio.android.ocher.lewa.PageActivity;
import tv.renvalio.android.ocher.lewa.R;
import tv.renvalio.android.ocher.lewa.SearchActivity;
import tv.renvalio.android.ocher.lewa.SeriesActivity;
import tv.renvalio.android.ocher.lewa.TagActivity;
import tv.renvalio.android.ocher.lewa.TagAddActivity;
import tv.renvalio.peterson.misc.JavaLangUtils;
import tv.renvalio.peterson.network.NetworkMgr;

/**
 * The overridden ISeriesActivityView methods are the public entry points. The private helpers and
 * inner listeners are only wired up from them.
 */
public class SeriesActivityTVSeriesView implements ISeriesActivityView {
  private final SeriesActivity activity;

  private final SeriesTagBtnUpListener seriesTagBtnUpListener;

  /**
   * Looked up once in the constructor. Its label, enabled state and click handler are replaced on
   * every showBriefCommentTags call, switching between adding a tag and loading more.
   */
  private final TextView btnBriefCommentBottom;

  /**
   * Set by showSeries. The add-tag handler in showBriefCommentTags reads this field rather than a
   * parameter.
   */
  private Series series;

  /**
   * Shared by every album slot. The target SeriesItems is stored in the clicked view's tag by
   * showAlbum, and slots with no series id are ignored.
   */
  private View.OnClickListener albumClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      SeriesItems seriesItem = (SeriesItems) v.getTag();
      if (seriesItem != null && seriesItem.getSeriesId() != null) {
        Intent intent = new Intent(activity, SeriesActivity.class);
        intent.putExtra("seriesId", seriesItem.getSeriesId());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
      }
    }
  };

  private View nextImage;
  private View prevImage;
  /**
   * Album items for the current series. They are paged four at a time: albumCuPage is zero-based
   * and albumTotalPage is the ceiling of the item count divided by albumPageSize.
   */
  private List<SeriesItems> seriesItems;
  private int albumCuPage = 0;
  private int albumTotalPage = 1;

  /**
   * Must not exceed the four slot ids in showAlbum, or pageID and divID would be indexed past
   * their end.
   */
  private int albumPageSize = 4;

  /**
   * Ids of every tag already processed, including ones skipped by the type filter, so repeated
   * batches never add the same tag twice. showSeries clears it before each full render.
   */
  private final List<String> displayedSeriesTagIds;

  /**
   * Counts tag views actually added. It is each new view's position and the offset for the next
   * "more" request.
   */
  private int briefCommentTagCount = 0;

  private static final String GA_PREFIX = "series";

  private boolean isVideoSourceViewShow = false;
  private ImageView sourceIcon;
  private View sourceView;
  private View sourceNextImage;
  private View sourcePrevImage;
  private TextView cuSourceTextView;
  private TextView lastSourceTextView;
  /**
   * The empty string means no source has been chosen; EpisodeOnClickListener then accepts videos
   * from any source.
   */
  private String selectedVideoSource = "";

  /**
   * Zero-based page of the episode grid, with 20 episodes per page. For example, page 1 covers
   * episodes 21 to 40.
   */
  private int videoPageNumber = 0;

  /**
   * Records the clicked source and swaps colours directly: the previous choice turns gray and the
   * new one red. The source list is not re-rendered here.
   */
  private View.OnClickListener videoSourceClick = new View.OnClickListener() {
    @Override
    public void onClick(final View v) {
      final String source = (String) v.getTag();
      selectedVideoSource = source;

      lastSourceTextView = cuSourceTextView;
      cuSourceTextView = (TextView) v;

      if (lastSourceTextView != null) {
        lastSourceTextView.setTextColor(activity.getResources().getColor(R.color.source_gray_text));
      }
      if (cuSourceTextView != null)
        cuSourceTextView.setTextColor(activity.getResources().getColor(R.color.channel_red));

      activity.trackEvent(GA_PREFIX, activity.category + "_otherSource_click");
    }
  };

  /**
   * Source paging uses the same scheme as the album. videoSourceCuPage is not reset by showSeries,
   * so the chosen page survives re-renders.
   */
  private int videoSourceCuPage = 0;
  private int videoSourceTotalPage = 1;
  private int videoSourcePageSize = 4;

  /**
   * Clears the container and inflates the layout into it before any lookup, because the button
   * lookup below and every later findViewById go through the activity and need these views
   * attached.
   */
  public SeriesActivityTVSeriesView(SeriesActivity activity, ViewGroup view) {
    LayoutInflater inflater =
        (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    view.removeAllViews();
    inflater.inflate(R.layout.series_tv_series, view);

    this.activity = activity;
    this.seriesTagBtnUpListener = new SeriesTagBtnUpListener();
    this.btnBriefCommentBottom = (TextView) this.activity.findViewById(R.id.BtnBriefCommentBottom);
    this.displayedSeriesTagIds = new ArrayList<String>();
  }

  private void bindDownButton() {
    activity.findViewById(R.id.TVDownBtn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        activity.downBtnClick();
      }
    });
  }

  /**
   * The label and icon reflect isFollowed(). A click sends follow or unfollow based on the current
   * flag, flips the flag locally, and calls this method again to refresh the label and replace the
   * listener.
   */
  private void bindFollowButton(final Series series) {
    final View followBtn = this.activity.findViewById(R.id.FollowBtn);
    final TextView followText = (TextView) this.activity.findViewById(R.id.FollowText);
    if (series.isFollowed()) {
      followText.setText("不追了");
      this.activity.findViewById(R.id.FollowIcon).setVisibility(View.GONE);
    } else {
      followText.setText("追 剧");
      this.activity.findViewById(R.id.FollowIcon).setVisibility(View.VISIBLE);
    }

    followBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        if (series.isFollowed()) {
          NetworkMgr.getInstance().startSync(new SeriesUnfollowApi(series.getId()));
          activity.trackEvent(GA_PREFIX, activity.category + "_unfavor");
        } else {
          NetworkMgr.getInstance().startSync(new SeriesFollowApi(series.getId()));
          Toast.makeText(activity, "已添加到我的频道中 :)", Toast.LENGTH_SHORT).show();
          activity.trackEvent(GA_PREFIX, activity.category + "_favor");
        }
        // Flipped before rebinding so the recursive call shows the new state; the server result is
        // not waited for.
        series.setFollowed(!series.isFollowed());
        bindFollowButton(series);
      }
    });
  }

  /**
   * 同一剧集多源化
   */
  private void bindSourceButton(final Series series) {

    this.sourceIcon = (ImageView) this.activity.findViewById(R.id.SourceIcon);
    this.sourceView = this.activity.findViewById(R.id.SourceView);
    // With no source order, the title and icon are hidden and no toggle listener or source list is
    // set up.
    if (series.getVideoSourceOrder() == null || series.getVideoSourceOrder().size() == 0) {
      this.activity.findViewById(R.id.SourceTitle).setVisibility(View.GONE);
      sourceIcon.setVisibility(View.GONE);

    } else {
      this.activity.findViewById(R.id.SourceTitle).setVisibility(View.VISIBLE);
      sourceIcon.setVisibility(View.VISIBLE);

      // isVideoSourceViewShow is a field, so the open or closed state of the panel is kept when
      // showSeries runs again.
      if (isVideoSourceViewShow) {
        sourceIcon.setImageResource(R.drawable.multi_source_up);
        sourceView.setVisibility(View.VISIBLE);
      } else {
        sourceIcon.setImageResource(R.drawable.multi_source_down);
        sourceView.setVisibility(View.GONE);
      }

      final TextView sourceTitle = (TextView) this.activity.findViewById(R.id.SourceTitle);

      // Names the first source and the total. For example, a list of three starting with "A" gives
      // 来自A等3个源.
      final String sourceTextString =
          "来自" + (String) (series.getVideoSourceOrder().get(0)) + "等"
              + series.getVideoSourceOrder().size() + "个源";

      sourceTitle.setText(sourceTextString);

      this.activity.findViewById(R.id.SourceLinear).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          isVideoSourceViewShow = !isVideoSourceViewShow;
          if (isVideoSourceViewShow) {
            sourceIcon.setImageResource(R.drawable.multi_source_up);
            sourceView.setVisibility(View.VISIBLE);
            activity.trackEvent(GA_PREFIX, activity.category + "_otherSource_open");
          } else {
            sourceIcon.setImageResource(R.drawable.multi_source_down);
            sourceView.setVisibility(View.GONE);
          }
        }
      });

      this.renderVideoSource(series.getVideoSourceOrder());

    }
  }

  @Override
  public String getGAPrefix() {
    return GA_PREFIX;
  }

  /**
   * Shows the vote count and the voted or unvoted icon. It stores position, series and tag under
   * id keys so the single shared SeriesTagBtnUpListener can read them back from the clicked view.
   */
  private void renderSeriesTagBtnUp(final Series series, final SeriesTag seriesTag,
      final int position, final View btnUpWrapper) {
    final TextView btnText = (TextView) btnUpWrapper.findViewById(R.id.btnText);
    final ImageView btnIcon = (ImageView) btnUpWrapper.findViewById(R.id.btnIcon);
    btnText.setText(String.valueOf(seriesTag.getVoteCount()));
    if (seriesTag.isVoted()) {
      btnIcon.setImageResource(R.drawable.digg_focus);
    } else {
      btnIcon.setImageResource(R.drawable.digg);
    }

    btnUpWrapper.setTag(R.id.Position, position);
    btnUpWrapper.setTag(R.id.Series, series);
    btnUpWrapper.setTag(R.id.SeriesTag, seriesTag);
    btnUpWrapper.setOnClickListener(seriesTagBtnUpListener);
  }

  /**
   * The name and the click-through to TagActivity are set only when the tag object is present. The
   * vote button is rendered either way.
   */
  private void renderSeriesTagElement(final Series series, final SeriesTag seriesTag,
      final int position, final View view) {
    final Tag tag = seriesTag.getTag();
    if (tag != null) {
      final TextView tagName = (TextView) view.findViewById(R.id.Name);
      tagName.setText(tag.getDisplayedName());
      view.setTag(tag);
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
          Tag tag = (Tag) view.getTag();
          Intent intent = new Intent(activity, TagActivity.class);
          intent.putExtra("tagId", tag.getId());
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          activity.startActivity(intent);
          activity.trackEvent(GA_PREFIX, activity.category + "_tag");
        }
      });
    }
    renderSeriesTagBtnUp(series, seriesTag, position, view.findViewById(R.id.btnUp));
  }

  private void renderVideoSource(final List<String> videoSources) {

    // Ceiling division. For example, 6 sources at 4 per page: 6/4 = 1 and the remainder 2 adds a
    // page, giving 2 pages.
    this.videoSourceTotalPage = videoSources.size() / this.videoSourcePageSize;
    if (videoSources.size() % this.videoSourcePageSize != 0) {
      this.videoSourceTotalPage++;
    }

    this.sourcePrevImage = this.activity.findViewById(R.id.SourcePrevPage);
    this.sourceNextImage = this.activity.findViewById(R.id.SourceNextPage);
    // The current page is decremented first, then the prev arrow is hidden once page 0 is reached.
    // The next arrow is always shown again because a later page now exists.
    this.sourcePrevImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        --videoSourceCuPage;
        if (videoSourceCuPage == 0) {
          sourcePrevImage.setVisibility(View.GONE);
        }
        sourceNextImage.setVisibility(View.VISIBLE);
        showVideoSource(videoSources);
      }
    });
    // The next arrow is hidden when the new page is the last one (current + 1 == total).
    this.sourceNextImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        ++videoSourceCuPage;
        if (videoSourceCuPage + 1 == videoSourceTotalPage) {
          sourceNextImage.setVisibility(View.GONE);
        }
        sourcePrevImage.setVisibility(View.VISIBLE);
        showVideoSource(videoSources);
      }
    });

    // Sets the initial arrow state from the current page. Arrows are only hidden here; showing
    // them again is left to the click handlers.
    if (this.videoSourceCuPage == 0)
      this.sourcePrevImage.setVisibility(View.GONE);
    if (this.videoSourceCuPage + 1 == this.videoSourceTotalPage)
      this.sourceNextImage.setVisibility(View.GONE);

    this.showVideoSource(videoSources);
  }

  /**
   * Fills the four slots from albumCuPage. For example, page 1 with 6 items shows indices 4 and 5
   * and hides slots 3 and 4 with the dividers before them. Divider i-1 sits between slot i-1 and
   * slot i.
   */
  private void showAlbum(final Series series) {
    int[] pageID = {R.id.Page1, R.id.Page2, R.id.Page3, R.id.Page4};
    int[] divID = {R.id.Page12Div, R.id.Page23Div, R.id.Page34Div};
    for (int i = 0; i < albumPageSize; i++) {
      int index = i + albumPageSize * albumCuPage;
      if (index < seriesItems.size()) {
        TextView pageView = (TextView) activity.findViewById(pageID[i]);
        pageView.setTag(seriesItems.get(index));
        pageView.setText(seriesItems.get(index).getName());
        pageView.setVisibility(View.VISIBLE);

        // The entry for the series being shown is drawn red and made non-clickable; the others get
        // albumClick.
        if (series.getId().equals(seriesItems.get(index).getSeriesId())) {
          pageView.setTextColor(activity.getResources().getColor(R.color.channel_red));
          pageView.setClickable(false);
        } else {
          pageView
              .setTextColor(activity.getResources().getColor(R.color.shallow_text_gray));
          pageView.setOnClickListener(albumClick);
        }
        if (i > 0) {
          activity.findViewById(divID[i - 1]).setVisibility(View.VISIBLE);
        }
      } else {
        activity.findViewById(pageID[i]).setVisibility(View.INVISIBLE);
        if (i > 0) {
          activity.findViewById(divID[i - 1]).setVisibility(View.INVISIBLE);
        }
      }
    }
  }

  /**
   * Returns early when there are no album items, leaving AlbumView's visibility as the layout set
   * it.
   */
  private void showAlbumView(final Series series) {
    if (series.getSeriesAlbum() == null || series.getSeriesAlbum().getSeriesItems() == null
        || series.getSeriesAlbum().getSeriesItems().size() == 0) {
      return;
    }
    activity.findViewById(R.id.AlbumView).setVisibility(View.VISIBLE);
    seriesItems = series.getSeriesAlbum().getSeriesItems();

    albumTotalPage = seriesItems.size() / albumPageSize;
    if (seriesItems.size() % albumPageSize != 0) {
      albumTotalPage++;
    }

    prevImage = activity.findViewById(R.id.PrevPage);
    nextImage = activity.findViewById(R.id.NextPage);
    prevImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        --albumCuPage;
        if (albumCuPage == 0) {
          prevImage.setVisibility(View.INVISIBLE);
        }
        nextImage.setVisibility(View.VISIBLE);
        showAlbum(series);
      }
    });
    nextImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ++albumCuPage;
        if (albumCuPage + 1 == albumTotalPage) {
          nextImage.setVisibility(View.INVISIBLE);
        }
        prevImage.setVisibility(View.VISIBLE);
        showAlbum(series);
      }
    });

    // Picks the starting page from the position of the current series in the album, so that it
    // appears on screen.
    for (int i = 0; i < seriesItems.size(); i++) {
      if (series.getId().equals(seriesItems.get(i).getSeriesId())) {
        albumCuPage = i / albumPageSize;
        break;
      }
    }

    // Initial arrow visibility for the page chosen above.
    if (albumCuPage == 0) {
      prevImage.setVisibility(View.INVISIBLE);
    }
    if (albumCuPage + 1 == albumTotalPage) {
      nextImage.setVisibility(View.INVISIBLE);
    }

    showAlbum(series);
  }

  /**
   * Joins aliases with commas. The alias row and its divider line are shown or hidden together.
   */
  private void showAlias(final Series series) {
    List<String> alias = series.getAlias();
    final TextView aliasText = (TextView) this.activity.findViewById(R.id.Alias);
    if (alias != null && alias.size() > 0) {
      aliasText.setText("别名：" + JavaLangUtils.implode(alias.toArray(), ","));
      aliasText.setVisibility(View.VISIBLE);
      this.activity.findViewById(R.id.aliasLine).setVisibility(View.VISIBLE);
    } else {
      aliasText.setVisibility(View.GONE);
      this.activity.findViewById(R.id.aliasLine).setVisibility(View.GONE);
    }
  }

  /**
   * Appends tag views before the last child of BriefCommentTagList, skipping ids already seen and
   * tags whose type is neither 9 nor 3. If fewer than three views were added in this batch, the
   * bottom button opens TagAddActivity; otherwise it fetches the next page of tags.
   */
  @Override
  public void showBriefCommentTags(final List<SeriesTag> seriesTags) {
    final LayoutInflater inflater =
        (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    final LinearLayout layout =
        (LinearLayout) this.activity.findViewById(R.id.BriefCommentTagList);

    int newBriefCommentTagCount = 0;
    for (final SeriesTag seriesTag : seriesTags) {
      if (this.displayedSeriesTagIds.contains(seriesTag.getId()))
        continue;

      // Recorded before the type filter, so a filtered-out tag is not reconsidered in later
      // batches.
      this.displayedSeriesTagIds.add(seriesTag.getId());

      final Tag tag = seriesTag.getTag();
      // && binds tighter than ||, so this reads: null tag, or a type that is neither 9 nor 3.
      if (tag == null || tag.getT() != 9 && tag.getT() != 3)
        continue;

      final View view = inflater.inflate(R.layout.series_tag_item, null);
      // Inserting at childCount - 1 keeps the last child at the end. showSeries likewise keeps it
      // when clearing.
      layout.addView(view, layout.getChildCount() - 1);

      this.renderSeriesTagElement(series, seriesTag, this.briefCommentTagCount, view);

      ++this.briefCommentTagCount;
      ++newBriefCommentTagCount;
    }

    // Counts only this batch. For example, a batch that adds 2 views offers "add tag" even if
    // earlier batches added many.
    if (newBriefCommentTagCount < 3) {
      this.btnBriefCommentBottom.setText("添加标签");
      this.btnBriefCommentBottom.setEnabled(true);
      this.btnBriefCommentBottom.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          final Intent intent = new Intent(activity, TagAddActivity.class);
          intent.putExtra("series", series);
          activity.startActivity(intent);
          activity.trackEvent(GA_PREFIX, activity.category + "_addtag2");
        }
      });
    } else {
      this.btnBriefCommentBottom.setText("更多");
      this.btnBriefCommentBottom.setEnabled(true);
      this.btnBriefCommentBottom.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          // Disables the button while loading so repeated taps don't start duplicate requests.
          btnBriefCommentBottom.setText("正在加载...");
          btnBriefCommentBottom.setEnabled(false);
          // Requests up to 7 more tags, starting after the ones already fetched.
          activity.seriesTagIndexApi.setLimit(7);
          activity.seriesTagIndexApi.setOffset(displayedSeriesTagIds.size());
          NetworkMgr.getInstance().startSync(activity.seriesTagIndexApi);
        }
      });
    }
  }

  /**
   * The notice text is HTML so the link words show in red. Tapping opens PageActivity with a title
   * and page URL.
   */
  private void showCopyRight() {
    TextView copyRightTextView = (TextView) activity.findViewById(R.id.CopyRightText);
    copyRightTextView
        .setText(Html
            .fromHtml("本节目视频服务由第三方网站提供，如有侵犯你的权益，请点击查看<font color='#BF1313'>版权通知</font>"));

    activity.findViewById(R.id.CopyRightText).setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent intent = new Intent(activity, PageActivity.class);
        intent.putExtra("title", "版权通知");
        intent.putExtra("pageUrl", "http://app.example/page/video_copyright_issue/");
        activity.startActivity(intent);
      }
    });
  }

  /**
   * Nothing is set when the series has no image, so the image view keeps whatever it showed
   * before.
   */
  private void showImage(final Series series) {
    if (series.getImage() != null) {
      final ImageView imageView = (ImageView) activity.findViewById(R.id.Image);
      ImageLoader.getInstance().displayImage(series.getImage().getUrl(), imageView);
    }
  }

  /**
   * With a non-empty intro, tapping the wrapper opens DetailActivity with the whole series.
   * Otherwise a placeholder text is shown and no listener is set.
   */
  private void showIntro(final Series series) {
    if ((!TextUtils.isEmpty(series.getIntro()))) {
      final TextView introView = (TextView) this.activity.findViewById(R.id.Intro);
      introView.setText(series.getIntro());

      activity.findViewById(R.id.IntroWrap).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
          final Intent intent = new Intent(activity, DetailActivity.class);
          intent.putExtra("series", series);
          activity.startActivity(intent);
          activity.trackEvent(GA_PREFIX, activity.category + "_intro");
        }
      });
    } else {
      ((TextView) activity.findViewById(R.id.Intro)).setText("暂时没有剧情哦～");
    }
  }

  private void showName(final Series series) {
    if ((!TextUtils.isEmpty(series.getName()))) {
      final TextView nameView = (TextView) this.activity.findViewById(R.id.Title);
      nameView.setText(series.getName());
    }
  }

  @Override
  public void showSeries(final Series series) {
    // Stored for the add-tag handler, which reads the field.
    this.series = series;

    TextView count = (TextView) activity.findViewById(R.id.OnlinePlay);

    // The total is appended only when the total episode count is known.
    count.setText("在线播放"
        + (series.getTotalEpisodeCount() == null ? "" : "（总" + series.getTotalEpisodeCount()
            + "集）"));

    // Starts the grid on the page of the latest watched episode. For example, episode 23 gives
    // (23-1)/20 = 1, the page for 21 to 40. This must run before showVideos, which reads
    // videoPageNumber.
    if (series.getFollowActivity() != null
        && series.getFollowActivity().getWatchedLatestVideo() != null) {
      videoPageNumber =
          (series.getFollowActivity().getWatchedLatestVideo().getNumber() - 1) / 20;
    } else {
      videoPageNumber = 0;
    }

    showName(series);

    showImage(series);

    showAlbumView(series);

    showVideos(series);

    showAlias(series);

    showIntro(series);

    showCopyRight();

    bindSourceButton(series);

    final LinearLayout layout =
        (LinearLayout) this.activity.findViewById(R.id.BriefCommentTagList);
    // Removes every tag view but keeps the last child, matching where showBriefCommentTags
    // inserts. Then the count and seen-id list are reset so all tags are rendered again.
    layout.removeViews(0, layout.getChildCount() - 1);

    this.briefCommentTagCount = 0;
    this.displayedSeriesTagIds.clear();
    this.showBriefCommentTags(series.getSeriesTags());

    this.bindDownButton();
    this.bindFollowButton(series);

    // The page-view name records whether the series is followed at render time.
    activity.trackPageView(GA_PREFIX + "/" + activity.category + "_"
        + (series.isFollowed() ? "followed_" : "unfollowed_") + "play");
  }

  private void showVideos(final Series series) {
    // Only type-0 videos form the grid. If there are none (null), the method returns before
    // clearing the existing grid.
    final List<Video> videos = series.getVideosOfType(0);

    final LayoutInflater inflater =
        (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // 20 is magic number, display 20 video at most in one screen
    int startRange = 1 + videoPageNumber * 20;
    int endRange = 20 + videoPageNumber * 20;
    int maxVideoNumber = 0;
    if (videos != null) {
      for (final Video video : videos) {
        if (video.getNumber() != null) {
          maxVideoNumber = Math.max(maxVideoNumber, video.getNumber());
        }
      }
      if (maxVideoNumber > 25) {
        endRange = Math.min(maxVideoNumber, endRange);
      } else {
        endRange = maxVideoNumber;
      }
    } else {
      return;
    }

    final LinearLayout videoListLayout =
        (LinearLayout) this.activity.findViewById(R.id.EpisodeList);
    videoListLayout.removeAllViews();

    // Highlights the episode after the latest watched one. With no watch record it stays 0, and
    // episode 1 gets the play background instead.
    int highlightVideo = 0;
    if (series.getFollowActivity() != null
        && series.getFollowActivity().getWatchedLatestVideo() != null) {
      highlightVideo = series.getFollowActivity().getWatchedLatestVideo().getNumber();
      highlightVideo++;
    }
    final EpisodeOnClickListener episodeOnClickListener = new EpisodeOnClickListener(series);
    // Episode numbers that have a video. Numbers in the range without one are shown as disabled
    // buttons.
    Set<Integer> availableVideoSet = new HashSet<Integer>();
    for (Video v : videos) {
      availableVideoSet.add(v.getNumber());
    }
    int layoutCount = 5;
    int[] resId = new int[] {R.id.Button1, R.id.Button2, R.id.Button3, R.id.Button4,
        R.id.Button5};
    int count = 0;
    View line = null;
    // Lays out buttons in rows of five; a new row is inflated whenever count wraps to 0. For
    // example, 1 to 23 makes 5 rows, with the last filling Button1 to Button3 and leaving the rest
    // of that row untouched.
    for (int i = startRange; i <= endRange; i++) {
      count %= layoutCount;
      if (count == 0) {
        line = inflater.inflate(R.layout.tag_5buttons_line, null);
        videoListLayout.addView(line);
      }
      final Button button = (Button) line.findViewById(resId[count]);
      if (availableVideoSet.contains(i)) {
        if (i == highlightVideo || (highlightVideo == 0 && i == 1)) {
          // The highlighted episode shows only the play background, with no number.
          button.setText("");
          button.setBackgroundResource(R.drawable.video_play_bg);
        } else {
          button.setText(String.valueOf(i));
        }
      } else {
        button.setText(String.valueOf(i));
        button.setEnabled(false);
      }
      button.setOnClickListener(episodeOnClickListener);
      button.setVisibility(View.VISIBLE);
      // The episode number is stored in the tag for EpisodeOnClickListener.
      button.setTag(i);
      count++;
    }

    final TextView leftTextView = (TextView) this.activity.findViewById(R.id.EpisodeListEndLeft);
    // The left arrow appears only past the first page; a click steps back one page and rebuilds
    // the grid.
    if (videoPageNumber > 0) {
      leftTextView.setVisibility(View.VISIBLE);
      leftTextView.setEnabled(true);
      leftTextView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
          videoPageNumber--;
          showVideos(series);
        }
      });
    } else {
      leftTextView.setVisibility(View.INVISIBLE);
      leftTextView.setEnabled(false);
    }

    final TextView rightTextView =
        (TextView) this.activity.findViewById(R.id.EpisodelistEndRight);
    // The right arrow appears only when paging applies (max > 25) and a later page exists. The
    // last page index is (max-1)/20; for example, max 47 gives 2.
    if (maxVideoNumber > 25 && videoPageNumber < (maxVideoNumber - 1) / 20) {
      rightTextView.setVisibility(View.VISIBLE);
      rightTextView.setEnabled(true);
      rightTextView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
          videoPageNumber++;
          showVideos(series);
        }
      });
    } else {
      rightTextView.setVisibility(View.INVISIBLE);
      rightTextView.setEnabled(false);
    }

    // refresh prompt
    if (videoPageNumber == (maxVideoNumber - 1) / 20) {
      if (series.getTotalEpisodeCount() == null
          || maxVideoNumber >= series.getTotalEpisodeCount()) {
        activity.findViewById(R.id.UpdateState).setVisibility(View.GONE);
      } else {
        activity.findViewById(R.id.UpdateState).setVisibility(View.VISIBLE);
        if (maxVideoNumber == 0) {
          ((TextView) activity.findViewById(R.id.UpdateState))
              .setText("尚未开播，\n点击上方的追剧按钮，开博后收到提醒.");
        }
      }
    } else {
      activity.findViewById(R.id.UpdateState).setVisibility(View.GONE);
    }

  }

  /**
   * @return the bitmap shown in the image view
   */
  @Override
  public Bitmap getBitmapFromImage() {
    // Returns null when the layout has no Image view.
    if (this.activity.findViewById(R.id.Image) == null) {
      return null;
    }
    ImageView imageView = (ImageView) this.activity.findViewById(R.id.Image);
    // Expects the image view to hold a BitmapDrawable; the drawable is cast without a type or null
    // check.
    return ((BitmapDrawable) imageView.getDrawable()).getBitmap();
  }

  /**
   * Mirrors showAlbum for sources. The currently chosen source is drawn red and made
   * non-clickable; the others get videoSourceClick.
   */
  private void showVideoSource(final List<String> videoSources) {
    int[] pageID = {R.id.SourcePage1, R.id.SourcePage2, R.id.SourcePage3, R.id.SourcePage4};
    int[] divID = {R.id.SourcePage12Div, R.id.SourcePage23Div, R.id.SourcePage34Div};
    for (int i = 0; i < videoSourcePageSize; i++) {
      int index = i + videoSourcePageSize * videoSourceCuPage;
      if (index < videoSources.size()) {
        TextView pageView = (TextView) activity.findViewById(pageID[i]);
        pageView.setTag(videoSources.get(index));
        pageView.setText(videoSources.get(index));
        pageView.setVisibility(View.VISIBLE);

        if (videoSources.get(index).equals(selectedVideoSource)) {
          pageView.setTextColor(activity.getResources().getColor(R.color.channel_red));
          pageView.setClickable(false);
        } else {
          pageView.setTextColor(activity.getResources().getColor(R.color.shallow_text_gray));
          pageView.setOnClickListener(videoSourceClick);
        }
        if (i > 0) {
          activity.findViewById(divID[i - 1]).setVisibility(View.VISIBLE);
        }
      } else {
        activity.findViewById(pageID[i]).setVisibility(View.INVISIBLE);
        if (i > 0) {
          activity.findViewById(divID[i - 1]).setVisibility(View.INVISIBLE);
        }
      }
    }
  }

  /**
   * Plays the episode number stored in the clicked button's tag. It collects the ids of every
   * type-0 video with that number, limited to the chosen source when one is set, and passes them
   * all to requestForVideoPlay. If nothing matches, it shows a toast.
   */
  public class EpisodeOnClickListener implements OnClickListener {
    private final Series series;

    public EpisodeOnClickListener(final Series series) {
      this.series = series;
    }

    @Override
    public void onClick(final View view) {
      final Button button = (Button) view;
      // 一集可能有多个视频源
      final List<String> videoIds = new ArrayList<String>();
      final int number = (Integer) button.getTag();
      for (Video video : this.series.getVideos()) {
        if (video != null && video.getT() == 0
            && Integer.valueOf(number).equals(video.getNumber())) {
          if (selectedVideoSource.equals(""))
            videoIds.add(video.getId());
          else if (video.getSource().equals(selectedVideoSource))
            videoIds.add(video.getId());
        }
      }
      if (videoIds.size() > 0) {

        // With no chosen source, the activity's source becomes the first entry of the source
        // order, if there is one. Otherwise the chosen source is used.
        if (selectedVideoSource.equals("")) {
          if (series.getVideoSourceOrder() != null && series.getVideoSourceOrder().size() > 0)
            activity.source = (String) series.getVideoSourceOrder().get(0);
        } else {
          activity.source = selectedVideoSource;
        }

        activity.requestForVideoPlay(
            videoIds.toArray(new String[videoIds.size()]), number);
      } else {
        Toast.makeText(activity, "无可用播放源", Toast.LENGTH_SHORT).show();
      }
      // Tracked on every click, including ones that find no playable video.
      activity.trackEvent(GA_PREFIX, activity.category + "_play");
    }
  }

  /**
   * Toggles the vote for the tag stored on the clicked view. The request is chosen by the current
   * state, then the count is adjusted before the flag flips. For example, count 5 while voted
   * sends an unvote, sets the count to 4, clears voted and tracks "undigg". The same view is then
   * re-rendered.
   */
  public class SeriesTagBtnUpListener implements OnClickListener {
    @Override
    public void onClick(final View view) {
      final int position = (Integer) view.getTag(R.id.Position);
      final SeriesTag seriesTag = (SeriesTag) view.getTag(R.id.SeriesTag);
      final Series series = (Series) view.getTag(R.id.Series);
      if (seriesTag.isVoted()) {
        NetworkMgr.getInstance().startSync(
            new SeriesTagUnvoteApi(seriesTag.getSeriesId(), seriesTag.getTagId()));
      } else {
        NetworkMgr.getInstance().startSync(
            new SeriesTagVoteApi(seriesTag.getSeriesId(), seriesTag.getTagId()));
      }
      seriesTag.setVoteCount(seriesTag.getVoteCount() + (seriesTag.isVoted() ? -1 : 1));
      seriesTag.setVoted(!seriesTag.isVoted());
      activity.trackEvent(GA_PREFIX, activity.category + "_"
          + (seriesTag.isVoted() ? "digg" : "undigg"));
      renderSeriesTagBtnUp(series, seriesTag, position, view);
    }
  }

  /**
   * Opens SearchActivity with the clicked button's text as the tag name, and includes that text in
   * the tracked event.
   */
  public class TagListener implements OnClickListener {
    @Override
    public void onClick(final View view) {
      final Button button = (Button) view;
      final Intent intent = new Intent(activity, SearchActivity.class);
      intent.putExtra("tagName", button.getText());
      activity.startActivity(intent);
      activity.trackEvent(GA_PREFIX, activity.category + "_tag" + button.getText());
    }
  }

  /**
   * Records the video with this id as the latest watched, creating an empty Activity if needed. It
   * then re-renders everything, which moves the episode grid to that video's page and highlights
   * the next episode. If no id matches, it still re-renders.
   */
  @Override
  public void videoWatched(final Series series, final String videoId) {
    for (final Video video : series.getVideos()) {
      if (video.getId().equals(videoId)) {
        if (series.getFollowActivity() == null) {
          series.setFollowActivity(new Activity());
        }
        series.getFollowActivity().setWatchedLatestVideo(video);
        break;
      }
    }
    showSeries(series);
  }
}
