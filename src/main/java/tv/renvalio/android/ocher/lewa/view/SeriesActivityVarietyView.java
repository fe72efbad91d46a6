/*
 * Renders a series page in the variety layout inside a SeriesActivity: the constructor inflates
 * the layout into the given parent, then showSeries fills in the follow state, episode tabs and
 * rows, image, intro, name, voteable tags and basic-info rows. Videos are merged by episode number
 * into VideoSets and cut into named groups, with a group of the seven hottest sets first, then
 * groups by month or by runs of ten. The groups are shown four tabs at a time, and currentPage
 * holds the selected group index across re-renders. Tag items are appended by
 * showBriefCommentTags, which keeps a list of seen ids so no tag is added twice. Clicks start
 * NetworkMgr requests, update the local Series or SeriesTag right away, and redraw the touched
 * view.
 */
package tv.renvalio.android.ocher.lewa.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tv.renvalio.android.api.SeriesFollowApi;
import tv.renvalio.android.api.SeriesTagUnvoteApi;
import tv.renvalio.android.api.SeriesTagVoteApi;
import tv.renvalio.android.api.SeriesUnfollowApi;
import tv.renvalio.android.data.Series;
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
import tv.renvalio.peterson.misc.Pair;
import tv.renvalio.peterson.network.NetworkMgr;

public class SeriesActivityVarietyView implements ISeriesActivityView {
    /**
     * Event category for every trackEvent call here, and the root of the page-view path built in
     * showSeries.
     */
    private static final String GA_PREFIX = "series";
    private final SeriesActivity activity;
    /**
     * Index of the shown group in the list from getVideoGroups, where 0 is the hot group. The tabs
     * show it in black and the arrows move it in blocks of four. showSeries does not reset it.
     */
    private int currentPage;
    /**
     * Assigned by showSeries and read later by showBriefCommentTags and its add-tag button, so
     * showSeries must set it before either runs.
     */
    private Series series;
    /**
     * Number of tag items placed since the last showSeries. It is both the position given to each
     * new item and the offset for the next batch request.
     */
    private int briefCommentTagCount = 0;
    /**
     * One listener shared by every vote button; each button carries its own data in view tags set
     * by renderSeriesTagBtnUp.
     */
    private final SeriesTagBtnUpListener seriesTagBtnUpListener;
    private final TextView btnBriefCommentBottom;
    /**
     * Ids of every SeriesTag already seen, including ones dropped by the type filter, so repeated
     * or overlapping batches add nothing twice.
     */
    private final List<String> displayedSeriesTagIds;

    /**
     * Views are looked up through the activity, so the layout must be inflated into the cleared
     * parent before the bottom tag button is looked up.
     */
    public SeriesActivityVarietyView(SeriesActivity activity, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        parent.removeAllViews();
        inflater.inflate(R.layout.series_variety, parent);
        this.activity = activity;
        this.seriesTagBtnUpListener = new SeriesTagBtnUpListener();
        this.btnBriefCommentBottom = (TextView) this.activity.findViewById(R.id.BtnBriefCommentBottom);
        this.displayedSeriesTagIds = new ArrayList<String>();
    }

    /**
     * The down button only hands off to the activity; no tracking or state change happens here.
     */
    private void bindDownButton() {
        this.activity.findViewById(R.id.VarietyDownBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.downBtnClick();
            }
        });
    }

    /**
     * Sets the label and icon from the follow flag and installs a click handler on the wrapping
     * FollowView. The handler reads the flag at click time, starts the follow or unfollow request,
     * flips the local flag and calls this method again, so the label, icon and handler match the
     * new state.
     */
    private void bindFollowButton(final Series series) {
        TextView button = (TextView) this.activity.findViewById(R.id.BtnFollow);
        if (series.isFollowed()) {
            button.setText("已追看");
            this.activity.findViewById(R.id.FollowIcon).setVisibility(View.GONE);
        } else {
            button.setText("追  看");
            this.activity.findViewById(R.id.FollowIcon).setVisibility(View.VISIBLE);
        }
        this.activity.findViewById(R.id.FollowView)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (series.isFollowed()) {
                            NetworkMgr.getInstance().startSync(
                                    new SeriesUnfollowApi(series.getId())
                            );
                            activity.trackEvent(GA_PREFIX, activity.category + "_unfavor");
                        } else {
                            NetworkMgr.getInstance().startSync(
                                    new SeriesFollowApi(series.getId())
                            );

                            // Only following shows a toast; unfollowing is silent apart from the
                            // tracked event.
                            Toast.makeText(activity, "已添加到我的频道中 :)", Toast.LENGTH_SHORT).show();
                            activity.trackEvent(GA_PREFIX, activity.category + "_favor");
                        }
                        // The flag is flipped locally right after the request is started, not from
                        // its result.
                        series.setFollowed(!series.isFollowed());

                        bindFollowButton(series);
                    }
                });
    }

    /**
     * Joins the names of the first four tags of the given type at most, each followed by a space,
     * so three tags A, B, C give "A B C " with a trailing space. A null or empty list yields an
     * empty string, which showBasicInformation takes as a reason to hide the row.
     */
    private String getBasicInformationFromTags(Series series, int tagType) {
        StringBuilder sb = new StringBuilder();
        List<Tag> tagList = series.getTagsOfType(tagType);
        if (tagList != null && tagList.size() > 0) {
            for (int idx = 0; idx < 4 && idx < tagList.size(); idx++) {
                sb.append(tagList.get(idx).getName()).append(" ");
            }
            return sb.toString();
        }
        return sb.toString();
    }

    @Override
    public String getGAPrefix() {
        return GA_PREFIX;
    }

    /**
     * Builds the tab groups for showVideos, or returns null when the series has no video list. An
     * empty video list still yields one group, the empty hot group.
     */
    private List<Pair<String, List<VideoSet>>> getVideoGroups(Series s) {
        List<Video> videos = s.getVideos();
        List<Pair<String, List<VideoSet>>> groups =
                new ArrayList<Pair<String, List<VideoSet>>>();
        SparseArray<VideoSet> videoMapping = new SparseArray<VideoSet>();
        List<VideoSet> videosets = new ArrayList<VideoSet>();
        boolean showWithTime = true;

        if (videos != null) {
            for (Video video : videos) {
                // One video with a null or zero time switches the whole series to number-based
                // grouping.
                if (video.getPublishedTime() == null
                        || video.getPublishedTime() == 0) {
                    showWithTime = false;
                }
                // Sets are keyed by episode number and fill in the order of the series list, so a
                // set's first video is the earliest listed one with that number.
                if (videoMapping.get(video.getNumber()) == null) {
                    VideoSet videoSet = new VideoSet(video.getNumber());
                    videoMapping.put(video.getNumber(), videoSet);
                }
                videoMapping.get(video.getNumber())
                        .videos
                        .add(video);
            }
            // SparseArray keys are kept in ascending order. The totals are computed only here,
            // once each set holds all its videos.
            for (int idx = 0; idx < videoMapping.size(); idx++) {
                VideoSet videoSet = videoMapping.get(videoMapping.keyAt(idx));
                videoSet.calculateHot();
                videoSet.calculatePublishedTime();
                videosets.add(videoSet);
            }

            int counter = 0;
            int page_size = 10;
            String lastName = "";
            // Both sorts are ascending and the loop below walks from the end, so the groups run
            // from the latest or highest sets first.
            if (showWithTime) {
                Collections.sort(videosets, new VideoPublishedTimeComparator());
            } else {
                Collections.sort(videosets, new VideoNumberComparator());
            }

            Pair<String, List<VideoSet>> current = null;
            for (int idx = videosets.size() - 1; idx >= 0; idx--) {
                VideoSet videoSet = videosets.get(idx);
                String name;
                if (showWithTime) {
                    // Times are seconds, scaled to milliseconds for Date. Using the month alone as
                    // the label puts consecutive sets from the same month into one group.
                    Date date = new Date(videoSet.videos.get(0).getPublishedTime() * 1000l);
                    name = new SimpleDateFormat("MM月", new Locale("CN")).format(date);
                } else {
                    // Labels count down over set positions, not episode numbers, ten per group.
                    // With 23 sets, counters 0–9 give "23 - 14" and 10–19 give "13 - 4". Counters
                    // 20–22 give "3 - 1", because max raises 23 - 30 + 1 = -6 to 1.
                    int lastCounter = counter / page_size;
                    name = new StringBuilder(String.valueOf(videosets.size() - lastCounter * page_size))
                            .append(" - ")
                            .append(Math.max(1, videosets.size() - (lastCounter + 1) * page_size + 1)).toString();
                }

                // A new group opens only when the label changes, so sets with equal labels share a
                // group only if they are adjacent in walk order.
                if (!name.equals(lastName)) {
                    if (current != null) {
                        groups.add(current);
                    }
                    current = new Pair<String, List<VideoSet>>(
                            name,
                            new ArrayList<VideoSet>()
                    );
                    lastName = name;
                }
                current.getRight().add(videoSet);
                counter++;
            }
            // The group still open when the loop ends is not added inside it, so it is added here.
            if (current != null && current.getRight().size() > 0) {
                groups.add(current);
            }

            // Hot
            Pair<String, List<VideoSet>> hot =
                    new Pair<String, List<VideoSet>>(
                            "热门",
                            new ArrayList<VideoSet>()
                    );
            // Re-sorting this list leaves the groups above unchanged, since each group holds its
            // own list. Collections.sort is stable, so ties on hot keep their earlier order.
            Collections.sort(videosets, new VideoHotComparator());
            for (int idx = 0; idx < 7 && idx < videosets.size(); idx++)
                hot.getRight().add(videosets.get(idx));
            // Inserting at the front makes the hot group index 0, which is why currentPage 0
            // selects it.
            groups.add(0, hot);

            return groups;
        }
        return null;
    }

    /**
     * Shows the vote count and a focused or plain icon depending on the voted state. It then
     * stores position, series and tag on the view under separate ids, so SeriesTagBtnUpListener
     * can read them back and redraw through this same method.
     */
    private void renderSeriesTagBtnUp(Series series, SeriesTag seriesTag, int position, View view) {
        TextView textView = (TextView) view.findViewById(R.id.btnText);
        ImageView imageView = (ImageView) view.findViewById(R.id.btnIcon);
        textView.setText(String.valueOf(seriesTag.getVoteCount()));
        if (seriesTag.isVoted()) {
            imageView.setImageResource(R.drawable.digg_focus);
        } else {
            imageView.setImageResource(R.drawable.digg);
        }
        view.setTag(R.id.Position, position);
        view.setTag(R.id.Series, series);
        view.setTag(R.id.SeriesTag, seriesTag);

        view.setOnClickListener(this.seriesTagBtnUpListener);
    }

    /**
     * Binds the tag name and a tap that opens TagActivity for the tag id with CLEAR_TOP; the Tag
     * is kept as the view's plain tag for the handler. With a null Tag, the name and the tap are
     * skipped, but the vote button is still bound.
     */
    private void renderSeriesTagElement(Series series, SeriesTag seriesTag, int position, View view) {
        Tag tag = seriesTag.getTag();
        if (tag != null) {
            TextView textView = (TextView) view.findViewById(R.id.Name);
            textView.setText(tag.getDisplayedName());

            view.setTag(tag);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tag tag = (Tag) view.getTag();
                    Intent intent = new Intent(activity, TagActivity.class);
                    intent.putExtra("tagId", tag.getId());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                    activity.trackEvent(GA_PREFIX, activity.category + "_tag");
                }
            });
        }
        this.renderSeriesTagBtnUp(series, seriesTag, position, view.findViewById(R.id.btnUp));
    }

    /**
     * Sets the row text and hides its wrapper when that text is empty.
     */
    private void showBasicInformation(View wrapper, TextView target, Series series, int type) {
        target.setText(this.getBasicInformationFromTags(series, type));
        if (TextUtils.isEmpty(target.getText())) {
            wrapper.setVisibility(View.GONE);
        }
    }

    /**
     * The three arrays are parallel: index i pairs a wrapper, its text view and the tag type whose
     * names fill it.
     */
    private void showBasicInformationFromTags(final Series series) {
        View[] wrappers = new View[] {
                this.activity.findViewById(R.id.ChannelWrapper),
                this.activity.findViewById(R.id.TypeWrapper),
                this.activity.findViewById(R.id.CompereWrapper),
        };
        TextView[] targets = new TextView[] {
                (TextView) this.activity.findViewById(R.id.Channel),
                (TextView) this.activity.findViewById(R.id.Type),
                (TextView) this.activity.findViewById(R.id.Compere),
        };
        int[] tagTypes = new int[] {
                5, // 频道
                11, // 分类
                6, // 主持
        };
        for (int idx = 0; idx < 3; idx++) {
            showBasicInformation(wrappers[idx], targets[idx], series, tagTypes[idx]);
        }

    }

    /**
     * Appends items for tags not seen before, keeping only tags whose getT() is 9 or 3, then sets
     * up the bottom button. It depends on the series field, since each item and the add-tag screen
     * use it.
     */
    @Override
    public void showBriefCommentTags(final List<SeriesTag> seriesTags) {
        LayoutInflater inflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout seriesTagList = (LinearLayout) this.activity.findViewById(R.id.BriefCommentTagList);
        int countOfNewAdded = 0;
        for (SeriesTag seriesTag : seriesTags) {
            // The id is recorded before the type check, so a dropped tag is not looked at again in
            // later batches.
            if (!this.displayedSeriesTagIds.contains(seriesTag.getId())) {
                this.displayedSeriesTagIds.add(seriesTag.getId());

                Tag tag = seriesTag.getTag();
                if (tag != null && (tag.getT() == 9 || tag.getT() == 3)) {
                    View view = inflater.inflate(R.layout.series_tag_item, null);
                    // Inserting at childCount - 1 keeps the list's last child at the end;
                    // showSeries keeps that same child when it clears the list.
                    seriesTagList.addView(view, seriesTagList.getChildCount()-1);

                    // The position passed is the count before the increment, so items are numbered
                    // 0, 1, 2 and so on since the last showSeries.
                    this.renderSeriesTagElement(series, seriesTag, this.briefCommentTagCount, view);

                    this.briefCommentTagCount++;
                    countOfNewAdded++;
                }
            }
        }

        // The choice depends only on how many items this call added. Three or fewer, including
        // none, make the button open TagAddActivity; four or more turn it into a load-more button.
        if (countOfNewAdded <= 3) {
            this.btnBriefCommentBottom.setText("添加标签");
            this.btnBriefCommentBottom.setEnabled(true);
            this.btnBriefCommentBottom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, TagAddActivity.class);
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
                public void onClick(View v) {
                    // The button is relabeled and disabled while loading, so a second tap cannot
                    // start another request. Within this class, only a later run of this method
                    // enables it again.
                    btnBriefCommentBottom.setText("正在加载...");
                    btnBriefCommentBottom.setEnabled(false);
                    // The next batch asks for seven tags, starting after the ids already seen,
                    // the dropped ones included.
                    activity.seriesTagIndexApi.setLimit(7);
                    activity.seriesTagIndexApi.setOffset(displayedSeriesTagIds.size());
                    NetworkMgr.getInstance().startSync(activity.seriesTagIndexApi);
                }
            });
        }
    }

    /**
     * Sets an HTML-styled notice with a colored phrase and opens PageActivity with a title and
     * page address on tap. It runs on every showVideos call and rebinds the listener each time.
     */
    private void showCopyRight() {
        TextView copyright = (TextView) activity.findViewById(R.id.CopyRightText);
        copyright.setText(Html.fromHtml("本节目视频服务由第三方网站提供，如有侵犯你的权益，请点击查看<font color='#BF1313'>版权通知</font>"));
        activity.findViewById(R.id.CopyRightText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, PageActivity.class);
                intent.putExtra("title", "版权通知");
                intent.putExtra("pageUrl", "http://app.example/page/video_copyright_issue/");
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Without an image, the view keeps whatever it showed before.
     */
    private void showImage(Series series) {
        if (series.getImage() != null) {
            ImageLoader.getInstance().displayImage(
                series.getImage().getUrl(),
                (ImageView) this.activity.findViewById(R.id.Image));
        }
    }

    /**
     * Only a non-empty intro makes the wrapper open DetailActivity; otherwise placeholder text is
     * shown and no click handler is set.
     */
    private void showIntro(final Series series) {
        if (!TextUtils.isEmpty(series.getIntro())) {
            TextView intro = (TextView) this.activity.findViewById(R.id.Intro);
            intro.setText(series.getIntro());
            this.activity.findViewById(R.id.IntroWrap).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, DetailActivity.class);
                    intent.putExtra("series", series);
                    activity.startActivity(intent);
                    activity.trackEvent(GA_PREFIX, activity.category + "_intro");
                }
            });
        } else {
            TextView intro = (TextView) this.activity.findViewById(R.id.Intro);
            intro.setText("暂时没有简介哦～");
        }
    }

    /**
     * An empty name leaves the title as it was.
     */
    private void showName(Series series) {
        if (!TextUtils.isEmpty(series.getName())) {
            TextView title = (TextView) this.activity.findViewById(R.id.Title);
            title.setText(series.getName());
        }
    }

    /**
     * Entry point for a loaded series. The series is stored first because later steps read the
     * field. Tag state is cleared before showBriefCommentTags runs; otherwise the seen-id list
     * would skip the new tags. The page-view path takes the form series/<category>_followed_play
     * or series/<category>_unfollowed_play.
     */
    @Override
    public void showSeries(final Series series) {
        this.series = series;

        this.bindFollowButton(series);
        this.bindDownButton();
        this.showVideos(series);
        this.showImage(series);
        this.showIntro(series);
        this.showName(series);
        // clear all tags
        LinearLayout seriesTags = (LinearLayout) this.activity.findViewById(R.id.BriefCommentTagList);
        // Removes every child but the last, the one showBriefCommentTags inserts in front of.
        seriesTags.removeViews(0, seriesTags.getChildCount() - 1);
        this.briefCommentTagCount = 0;
        this.displayedSeriesTagIds.clear();
        this.showBriefCommentTags(series.getSeriesTags());
        this.showBasicInformationFromTags(series);

        this.activity.trackPageView(new StringBuilder(GA_PREFIX)
                .append("/").append(activity.category).append("_")
                .append(series.isFollowed() ? "followed_" : "unfollowed_").append("play").toString());
    }

    /**
     * Draws the tabs and rows for the group at currentPage. Tabs come in blocks of four, the block
     * being currentPage / 4, and an arrow shows only when a block exists before or after. Every
     * tab or arrow tap just changes currentPage and calls this method again, which rebuilds
     * everything from getVideoGroups.
     */
    private void showVideos(final Series series) {
        List<Pair<String, List<VideoSet>>> videoGroups = getVideoGroups(series);
        if (videoGroups == null) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int groupStartIndex = this.currentPage / 4;
        // With 9 groups, the last block index is (9 - 1) / 4 = 2, and that block holds only group
        // 8.
        int groupMaxIndex = (videoGroups.size() - 1) / 4;
        if (groupStartIndex > 0) {
            ImageView prevPageTV = (ImageView) this.activity.findViewById(R.id.PrevPage);
            prevPageTV.setVisibility(View.VISIBLE);
            prevPageTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Jumps to the first group of the previous block: from page 6, 6 / 4 * 4 - 4 =
                    // 0.
                    int page = (currentPage / 4 * 4) - 4;
                    currentPage = page;
                    showVideos(series);
                }
            });
        } else {
            this.activity.findViewById(R.id.PrevPage).setVisibility(View.INVISIBLE);
        }

        showCopyRight();

        if (groupStartIndex < groupMaxIndex) {
            ImageView nextPageTV = (ImageView) this.activity.findViewById(R.id.NextPage);
            nextPageTV.setVisibility(View.VISIBLE);
            nextPageTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // From page 6 this gives 8, the first group of the next block; the arrow
                    // exists only when that block does.
                    int page = (currentPage / 4 * 4) + 4;
                    currentPage = page;
                    showVideos(series);
                }
            });
        } else {
            this.activity.findViewById(R.id.NextPage).setVisibility(View.INVISIBLE);
        }

        List<String> groupNames = new ArrayList<String>();
        // Index of the first group in the current block. Up to four labels are taken from there,
        // stopping at the end of the list.
        int startIndex = this.currentPage / 4 * 4;
        int maxIndex = videoGroups.size();
        for (int idx = 0; idx < 4; idx++) {
            if (idx + startIndex < maxIndex) {
                groupNames.add(videoGroups.get(startIndex + idx).getLeft());
            } else {
                break;
            }
        }

        // Each tab stores its absolute group index as its view tag, so one listener serves all
        // four tabs.
        View.OnClickListener pageTVListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer page = (Integer) v.getTag();
                currentPage = page;
                showVideos(series);
            }
        };
        // Page 1
        if (groupNames.size() > 0) {
            // Tab n shows groupNames[n] and is black only when its index equals currentPage.
            // Missing tabs and their dividers are set INVISIBLE, which keeps their layout space.
            TextView page1TV = (TextView) this.activity.findViewById(R.id.Page1);
            page1TV.setText(groupNames.get(0));
            page1TV.setVisibility(View.VISIBLE);
            Integer page1 = startIndex+0;
            // page1 is unboxed for this comparison, so the values are compared, not the
            // references.
            if (page1 == this.currentPage) {
                page1TV.setTextColor(Color.BLACK);
            } else {
                page1TV.setTextColor(Color.GRAY);
            }
            page1TV.setTag(page1);
            page1TV.setOnClickListener(pageTVListener);
        } else {
            this.activity.findViewById(R.id.Page1).setVisibility(View.INVISIBLE);
        }

        // Page 2
        if (1 < groupNames.size()) {
            this.activity.findViewById(R.id.Page12Div).setVisibility(View.VISIBLE);
            TextView page2TV = (TextView) this.activity.findViewById(R.id.Page2);
            page2TV.setText(groupNames.get(1));
            page2TV.setVisibility(View.VISIBLE);
            Integer page2 = startIndex+1;
            if (page2 == this.currentPage) {
                page2TV.setTextColor(Color.BLACK);
            } else {
                page2TV.setTextColor(Color.GRAY);
            }
            page2TV.setTag(page2);
            page2TV.setOnClickListener(pageTVListener);
        } else {
            this.activity.findViewById(R.id.Page12Div).setVisibility(View.INVISIBLE);
            this.activity.findViewById(R.id.Page2).setVisibility(View.INVISIBLE);
        }
        // Page 3
        if (2 < groupNames.size()) {
            this.activity.findViewById(R.id.Page23Div).setVisibility(View.VISIBLE);
            TextView page3TV = (TextView) this.activity.findViewById(R.id.Page3);
            page3TV.setText(groupNames.get(2));
            page3TV.setVisibility(View.VISIBLE);
            Integer page3 = startIndex+2;
            if (page3 == this.currentPage) {
                page3TV.setTextColor(Color.BLACK);
            } else {
                page3TV.setTextColor(Color.GRAY);
            }
            page3TV.setTag(page3);
            page3TV.setOnClickListener(pageTVListener);
        } else {
            this.activity.findViewById(R.id.Page23Div).setVisibility(View.INVISIBLE);
            this.activity.findViewById(R.id.Page3).setVisibility(View.INVISIBLE);
        }
        // Page 4
        if (3 < groupNames.size()) {
            this.activity.findViewById(R.id.Page34Div).setVisibility(View.VISIBLE);
            TextView page4TV = (TextView) this.activity.findViewById(R.id.Page4);
            page4TV.setText(groupNames.get(3));
            page4TV.setVisibility(View.VISIBLE);

            Integer page4 = startIndex+3;
            if (page4 == this.currentPage) {
                page4TV.setTextColor(Color.BLACK);
            } else {
                page4TV.setTextColor(Color.GRAY);
            }
            page4TV.setTag(page4);
            page4TV.setOnClickListener(pageTVListener);
        } else {
            this.activity.findViewById(R.id.Page4).setVisibility(View.INVISIBLE);
            this.activity.findViewById(R.id.Page34Div).setVisibility(View.INVISIBLE);
        }

        LinearLayout videoListView = (LinearLayout) this.activity.findViewById(R.id.EpisodeList);
        // currentPage is used directly as the group index, so it must stay below the group count
        // for the current series.
        List<VideoSet> videoSets = videoGroups.get(this.currentPage)
                .getRight();
        // Clean up childs
        videoListView.removeAllViews();

        // A tap plays all videos of the set together, collecting their ids in set order. The
        // source is the series' first preferred source if it lists any, else the first video's own
        // source. The second argument passed is -1.
        View.OnClickListener onVideoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoSet videoSet = (VideoSet) v.getTag();

                List<String> videoIds = new ArrayList<String>();
                for (Video video : videoSet.videos) {
                    videoIds.add(video.getId());
                }

                if (series.getVideoSourceOrder() != null
                        && series.getVideoSourceOrder().size() > 0) {
                    activity.source = series.getVideoSourceOrder().get(0);
                } else {
                    activity.source = videoSet.videos.get(0).getSource();
                }
                activity.requestForVideoPlay(
                        videoIds.toArray(new String[videoIds.size()]),
                        -1);

                activity.trackEvent(GA_PREFIX, activity.category + "_play");
            }
        };

        // Each row is titled with the first video's name, with a month-day prefix when the set has
        // a nonzero published time.
        for (VideoSet videoSet : videoSets) {
            View view = inflater.inflate(R.layout.variety_video_item, null);
            // Setting Name of videoSet
            TextView titleTextView = (TextView) view.findViewById(R.id.Title);
            if (videoSet.publishedTime == 0) {
                titleTextView.setText(videoSet.videos.get(0).getName());
            } else {
                // publishedTime is in seconds, so it is scaled to milliseconds for Date.
                Date date = new Date(videoSet.publishedTime * 1000l);
                SimpleDateFormat sdf = new SimpleDateFormat("MM-dd", new Locale("CN"));
                titleTextView.setText(new StringBuilder(String.valueOf(sdf.format(date)))
                        .append(": ")
                        .append(videoSet.videos.get(0).getName()).toString());
            }
            view.setTag(videoSet);
            view.setOnClickListener(onVideoClickListener);
            videoListView.addView(view);
        }
    }

    @Override
    public void videoWatched(Series series, String videoId) {
    }

    /**
     * Returns null when the layout has no Image view; otherwise it takes that view's drawable as a
     * BitmapDrawable.
     */
    @Override
    public Bitmap getBitmapFromImage() {
        if (this.activity.findViewById(R.id.Image) == null) {
            return null;
        } else {
            ImageView iv = (ImageView) this.activity.findViewById(R.id.Image);
            return ((BitmapDrawable) iv.getDrawable()).getBitmap();
        }
    }

    /**
     * Handles taps on any vote button, reading position, series and tag back from the view tags
     * set by renderSeriesTagBtnUp.
     */
    public class SeriesTagBtnUpListener implements android.view.View.OnClickListener {

        @Override
        public void onClick(View view) {
            int position = (Integer) view.getTag(R.id.Position);
            SeriesTag seriesTag = (SeriesTag) view.getTag(R.id.SeriesTag);
            Series series = (Series) view.getTag(R.id.Series);
            if (seriesTag.isVoted()) {
                NetworkMgr.getInstance().startSync(
                    new SeriesTagUnvoteApi(seriesTag.getSeriesId(), seriesTag.getTagId()));
            } else {
                NetworkMgr.getInstance().startSync(
                    new SeriesTagVoteApi(seriesTag.getSeriesId(), seriesTag.getTagId()));
            }
            // The count is adjusted by the old state before the flag flips. A voted tag with 12
            // votes becomes unvoted with 11, and an unvoted one with 12 becomes voted with 13. The
            // tracked event then names the new state.
            seriesTag.setVoteCount(seriesTag.getVoteCount() + (seriesTag.isVoted() ? -1 : 1));
            seriesTag.setVoted(!seriesTag.isVoted());

            activity.trackEvent(GA_PREFIX,
                    new StringBuilder(activity.category).append("_")
                    .append(seriesTag.isVoted() ? "vote_" : "unvote_").toString());

            renderSeriesTagBtnUp(series, seriesTag, position, view);
        }
    }

    /**
     * Opens a search for the tapped button's text and puts that text in the event name. It
     * requires the clicked view to be a Button.
     */
    public class TagListener implements android.view.View.OnClickListener {

        @Override
        public void onClick(View view) {
            Button button = (Button) view;
            Intent intent = new Intent(activity, SearchActivity.class);
            intent.putExtra("tagName", button.getText());
            activity.startActivity(intent);
            activity.trackEvent(GA_PREFIX, activity.category + "_tag" + button.getText());
        }
    }

    /**
     * Orders by hot, largest first, so the hot group takes the seven largest totals.
     */
    private class VideoHotComparator implements Comparator<VideoSet> {
        @Override
        public int compare(VideoSet l, VideoSet r) {
            float lhot = l.hot;
            float rhot = r.hot;
            return lhot == rhot ? 0 : (lhot > rhot ? -1 : 1);
        }
    }

    /**
     * Orders by published time, earliest first; used only when every video has a nonzero time.
     */
    private class VideoPublishedTimeComparator implements Comparator<VideoSet> {
        @Override
        public int compare(VideoSet l, VideoSet r) {
            long lnumber = l.publishedTime;
            long rnumber = r.publishedTime;
            return lnumber == rnumber ? 0 : (lnumber < rnumber? -1 : 1);
        }
    }

    /**
     * Orders by episode number, lowest first; used when any video lacks a time.
     */
    private class VideoNumberComparator implements Comparator<VideoSet> {
        @Override
        public int compare(VideoSet l, VideoSet r) {
            int lnumber = l.number;
            int rnumber = r.number;
            return lnumber == rnumber ? 0 : (lnumber < rnumber? -1 : 1);
        }
    }

    /**
     * Holds all videos that share one episode number. hot and publishedTime stay 0 until the
     * calculate methods run after grouping.
     */
    private class VideoSet {
        private float hot;
        private int number;
        private long publishedTime;
        private List<Video> videos;

        public VideoSet(int number) {
            this.number = number;
            this.videos = new ArrayList<Video>();
        }

        /**
         * Sums hot over the set's videos, skipping null values; for example, 3.5, null and 1.5
         * give 5.0.
         */
        public void calculateHot() {
            this.hot = 0;
            for (Video video : this.videos) {
                if (video.getHot() != null) {
                    this.hot += video.getHot();
                }
            }
        }

        /**
         * Takes the first video's time, or 0 when it is null. showVideos reads 0 as no date
         * prefix.
         */
        public void calculatePublishedTime() {
            this.publishedTime = 0;
            if (this.videos.size() > 0 && this.videos.get(0).getPublishedTime() != null) {
                this.publishedTime = this.videos.get(0).getPublishedTime();
            }
        }
    }
}
