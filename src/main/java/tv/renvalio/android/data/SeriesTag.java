/*
 * A series under a tag, with its votes.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

public class SeriesTag implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String seriesId;
    private String tagId;
    /**
     * Both the full series and tag objects and their ids are held; which of them the JSON fills
     * isn't fixed here, so any of them may be null.
     */
    private Series series;
    private Tag tag;
    private int voteCount;
    private boolean voted;

    public String getId() {
        return id;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public String getTagId() {
        return tagId;
    }

    public Series getSeries() {
        return series;
    }

    public Tag getTag() {
        return tag;
    }

    public int getVoteCount() {
        return voteCount;
    }

    /**
     * Only voteCount and voted have setters; nothing here keeps the count in step with the flag.
     */
    public void setVoteCount(int voteCount) {
        this.voteCount = voteCount;
    }

    public boolean isVoted() {
        return voted;
    }

    public void setVoted(boolean voted) {
        this.voted = voted;
    }
}
