/*
 * A tag: a category, a star or a curated list of series.
 */
package tv.renvalio.android.data;

import java.io.Serializable;
import java.util.List;

/**
 * Filled from JSON; only id and name can be set afterwards. Tags can nest through posterityTags
 * and hold series through seriesTags, whose entries point back to a tag, so one object graph can
 * hold cycles, which Java serialization keeps.
 */
public class Tag implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String displayedName;
    private Image image;
    private String imageUrl;
    /**
     * The type that Series.getTagsOfType matches on; null when the JSON gives none.
     */
    private Integer t;
    private Integer voteCount;
    private Integer seriesCount;
    /**
     * posterityTagCount is its own field and isn't derived from the size of posterityTags.
     */
    private Integer posterityTagCount;
    private List<Tag> posterityTags;
    private List<String> seriesNames;
    private List<SeriesTag> seriesTags;
    private boolean imperfect;
    private User creator;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The name to show: the displayed name when the tag has one, else its name.
     */
    public String getDisplayedName() {
        // Both null and an empty string fall back to name: displayedName "" with name "Drama"
        // gives "Drama", and name may itself be null.
        return displayedName == null || displayedName.length() == 0 ? name : displayedName;
    }

    public Image getImage() {
        return image;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Integer getT() {
        return t;
    }

    public Integer getVoteCount() {
        return voteCount;
    }

    public Integer getSeriesCount() {
        return seriesCount;
    }

    public Integer getPosterityTagCount() {
        return posterityTagCount;
    }

    public List<Tag> getPosterityTags() {
        return posterityTags;
    }

    public List<String> getSeriesNames() {
        return seriesNames;
    }

    public List<SeriesTag> getSeriesTags() {
        return seriesTags;
    }

    public boolean isImperfect() {
        return imperfect;
    }

    public User getCreator() {
        return creator;
    }
}
