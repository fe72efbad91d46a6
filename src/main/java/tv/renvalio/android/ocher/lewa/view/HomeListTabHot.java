/*
 * Builds one home-screen block for a parent tag: a header with the tag's banner and two entry
 * links, followed by one row per descendant tag that shows its name, series names, vote count and
 * image. Each clickable view carries its data in view tags keyed by resource ids. Two shared
 * listeners read those tags back, start an activity and log an analytics event under the given
 * prefix. getView inflates a new block on every call, and loadImage loads each image through the
 * shared ImageLoader.
 */
package tv.renvalio.android.ocher.lewa.view;

import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.ocher.lewa.R;
import tv.renvalio.android.ocher.lewa.SeriesTagActivity;
import tv.renvalio.android.ocher.lewa.TagActivity;
import tv.renvalio.android.widget.ImageAdapter;
import tv.renvalio.peterson.misc.JavaLangUtils;

public class HomeListTabHot {
    private final LayoutInflater inflater;
    private final Tag tag;
    /**
     * One listener instance serves both header links and the whole block; it reads a Tag, a
     * Boolean and a name from each clicked view's tags.
     */
    private TopViewListener topListener;
    private final String prefix;
    private final BaseActivity activity;
    private TagListener tagListener;
    /**
     * Reused for every child row so that each row takes the full width and wraps its height.
     */
    private LinearLayout.LayoutParams lp;

    public HomeListTabHot(LayoutInflater inflater,Tag tag,BaseActivity activity,String prefix) {
        this.inflater = inflater;
        this.tag = tag;
        this.topListener = new TopViewListener();
        this.prefix = prefix;
        this.activity = activity;
        this.tagListener = new TagListener();
        this.lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public View getView() {
        View rowView = inflater.inflate(R.layout.home_tab_tv_item, null);
        TextView tvItemTitle = (TextView)rowView.findViewById(R.id.tvItemTitle);
        ImageView tvItemImage = (ImageView)rowView.findViewById(R.id.tvItemImage);
        TextView tvItemAll = (TextView)rowView.findViewById(R.id.tvItemAllText);
        TextView tvItemFeature = (TextView)rowView.findViewById(R.id.tvItemFeatureText);
        LinearLayout container = (LinearLayout)rowView.findViewById(R.id.tvItemContainer);
        View tvItemAllView = rowView.findViewById(R.id.tvItemAllView);
        View tvItemFeatureView = rowView.findViewById(R.id.tvItemFeatureView);
        // R.id.Image holds the Boolean sent as the "type" extra: true for the all-series link,
        // false for the features link and for the block itself; R.id.Name supplies the event name.
        tvItemAllView.setTag(R.id.Tag, tag);
        tvItemAllView.setTag(R.id.Image, true);tvItemAllView.setTag(R.id.Name, "seriesList");
        tvItemFeatureView.setTag(R.id.Tag, tag);tvItemFeatureView.setTag(R.id.Image, false);tvItemFeatureView.setTag(R.id.Name, "tagList");
        tvItemAllView.setOnClickListener(topListener);tvItemFeatureView.setOnClickListener(topListener);
        tvItemFeature.setText("全部特色分类");
        tvItemAll.setText("热播" + tag.getName());
        tvItemTitle.setText("热门");
        loadImage(tag.getImageUrl(),tvItemImage,R.raw.default_home_banner);

        // Clears the container before adding rows, so it holds only this tag's descendants.
        container.removeAllViewsInLayout();
        List<Tag> sons = tag.getPosterityTags();
        // A null descendant list leaves the block with only its header.
        if(sons != null ) {
            for (int i = 0;i < sons.size();i++) {
                Tag son = sons.get(i);
                View tagItemRow = inflater.inflate(R.layout.home_tab_tv_tag_item, null);
                ((TextView)tagItemRow.findViewById(R.id.Title)).setText(son.getDisplayedName());
                String[] series = son.getSeriesNames().toArray(new String[son.getSeriesNames().size()]);
                ((TextView)tagItemRow.findViewById(R.id.Series)).setText(JavaLangUtils.implode(series, " / "));
                ((TextView)tagItemRow.findViewById(R.id.Statics)).setText(Html.fromHtml("<font color='#BF1313'>" + son.getVoteCount() + "</font>&nbsp;人顶"));
                tagItemRow.setLayoutParams(lp);
                String url = son.getImageUrl();
                // Falls back to the nested image object's URL when the direct URL is null or
                // empty; if both are missing, the placeholder resource is shown.
                if (TextUtils.isEmpty(url) && son.getImage() != null) {
                    url = son.getImage().getUrl();
                }
                // Only the last row hides its divider line (with three children, the row at i =
                // 2); INVISIBLE keeps the line's space in the layout.
                if(i + 1 == sons.size()) {
                    tagItemRow.findViewById(R.id.Line).setVisibility(View.INVISIBLE);
                }
                loadImage(url,(ImageView)tagItemRow.findViewById(R.id.Image),R.raw.default_image);
                // TagListener reads the child Tag from this view tag.
                tagItemRow.setTag(R.id.Tag, son);
                tagItemRow.setTag(R.id.Position, i);
                tagItemRow.setOnClickListener(tagListener);
                container.addView(tagItemRow);
            }
        }

        // view groupTag
        rowView.setTag(R.id.Image, false); rowView.setTag(R.id.Tag, tag); rowView.setTag(R.id.Name, "groupTag");
        // A click anywhere else on the block opens SeriesTagActivity as the features link does,
        // and is logged as groupTag.
        rowView.setOnClickListener(topListener);
        return rowView;
    }

    /**
     * Uses resource r both while loading and for a null or empty URL. Cancelling first stops an
     * earlier request on the same ImageView from overwriting this image.
     */
    public void loadImage(String url,ImageView iv,int r) {
        DisplayImageOptions options = ImageAdapter.DEFAULT_DISPLAY_IMAGE_OPTIONS_BUILDER
                .showStubImage(r)
                // r for Empty Uri
                .showImageForEmptyUri(r).build();
        ImageLoader.getInstance().cancelDisplayTask(iv);
        ImageLoader.getInstance().displayImage(url, iv,options);
    }

    private class TopViewListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Boolean showTag = (Boolean) v.getTag(R.id.Image);
            Tag tag = (Tag)v.getTag(R.id.Tag);
            String name = (String)v.getTag(R.id.Name);
            // Only a tag name equal to that literal maps to "movie"; every other name yields
            // "tvplay".
            String keyword = tag.getName().equals("电影") ? "movie" : "tvplay";
            Intent intent = new Intent(activity, SeriesTagActivity.class);
            intent.putExtra("keyword", keyword);
            intent.putExtra("tag", tag);
            intent.putExtra("type", showTag);
            activity.startActivity(intent);
            // The event label joins the literal with the view's name, so the suffix is seriesList,
            // tagList or groupTag.
            activity.trackEvent(prefix, "热门_" + name);
        }
    }

    private class TagListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Tag tag = (Tag)v.getTag(R.id.Tag);
            Intent intent = new Intent(activity, TagActivity.class);
            intent.putExtra("tagId", tag.getId());
            // The tag name is sent as a one-element array under seriesCategories.
            intent.putExtra("seriesCategories", new String[]{tag.getName()});
            activity.startActivity(intent);
            activity.trackEvent(prefix, "热门_tag");
        }
    }


}
