/*
 * A series: a TV series, movie or show, with its videos, tags and follow state.
 */
package tv.renvalio.android.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Filled from JSON; of all fields only id, followed and followActivity can be set afterwards,
 * which lets the follow state change on an object already loaded.
 */
public class Series implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String intro;
    private List<String> alias;
    private Image image;
    /**
     * The counts, score and time are boxed, so a value the JSON leaves out stays null instead of
     * 0; callers must check before unboxing.
     */
    private Integer followCount;
    private Double score;
    private Long releasedTime;
    private Integer totalEpisodeCount;
    /**
     * followed and followActivity are separate fields; setFollowed doesn't touch followActivity,
     * so setting one leaves the other as it was.
     */
    private boolean followed;
    private Activity followActivity;
    private List<Tag> tags;
    private List<SeriesTag> seriesTags;
    private List<Video> videos;
    private Video latestVideo;
    private List<String> videoSourceOrder;
    private SeriesAlbum seriesAlbum;

    public String getId() {
        return id;
    }


    public String getName() {
        return name;
    }

    public String getIntro() {
        return intro;
    }

    public List<String> getAlias() {
        return alias;
    }

    public Image getImage() {
        return image;
    }

    public Integer getFollowCount() {
        return followCount;
    }

    public Double getScore() {
        return score;
    }

    public Long getReleasedTime() {
        return releasedTime;
    }

    public Integer getTotalEpisodeCount() {
        return totalEpisodeCount;
    }

    public boolean isFollowed() {
        return followed;
    }

    public Activity getFollowActivity() {
        return followActivity;
    }


    public List<Tag> getTags() {
        return tags;
    }

    public List<SeriesTag> getSeriesTags() {
        return seriesTags;
    }

    public List<Video> getVideos() {
        return videos;
    }

    public Video getLatestVideo() {
        return latestVideo;
    }

    public List<String> getVideoSourceOrder() {
        return videoSourceOrder;
    }

    public SeriesAlbum getSeriesAlbum() {
        return seriesAlbum;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setFollowActivity(Activity followActivity) {
        this.followActivity = followActivity;
    }

    /**
     * The series' tags of the type; an empty list when it has none.
     */
    public List<Tag> getTagsOfType(Integer t) {
        // A new list each call, so changes to it don't touch tags. t must not be null, since
        // t.equals is called on it; a tag whose type is null never matches. For example, types 1,
        // null, 1 with t = 1 give the first and third tags.
        List<Tag> result = new ArrayList<Tag>();
        if (tags != null) {
            for (Tag tag : tags) {
                if (t.equals(tag.getT())) {
                    result.add(tag);
                }
            }
        }
        return result;
    }

    /**
     * The series' videos of the type (0 episodes, 1 trailers and clips); an empty list when it has
     * none.
     */
    public List<Video> getVideosOfType(int t) {
        List<Video> result = new ArrayList<Video>();
        if (videos != null) {
            for (Video video : videos) {
                // The null check comes before the unboxing comparison, which would throw
                // NullPointerException for a video with no type; with t = 0, videos of types 0,
                // null, 1 give only the first.
                if (video.getT() != null && video.getT() == t) {
                    result.add(video);
                }
            }
        }
        return result;
    }
}
