/*
 * One video of a series: an episode, a clip or a show's issue, from one source.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * Every field is boxed or a reference, so anything the JSON leaves out stays null.
 */
public class Video implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private Integer number;
    /**
     * t is the type that Series.getVideosOfType filters on, checking for null first.
     */
    private Integer t;
    private String source;
    /**
     * A Boolean with three states: true, false, and null when the JSON leaves it out; unboxing it
     * without a null check throws NullPointerException.
     */
    private Boolean downloadable;
    private Integer hot;
    private Long publishedTime;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getNumber() {
        return number;
    }

    public Integer getT() {
        return t;
    }

    public String getSource() {
        return source;
    }

    public Boolean getDownloadable() {
        return downloadable;
    }

    public Integer getHot() {
        return hot;
    }

    public Long getPublishedTime() {
        return publishedTime;
    }
}
