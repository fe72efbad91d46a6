/*
 * Something a user or a device did, such as following or watching a series; "t" tells the kind,
 * and the JSON is read into the subclass of that kind.
 */
package tv.renvalio.android.data;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "t", visible = true, defaultImpl = Activity.class)
@JsonSubTypes({
        @JsonSubTypes.Type(value = ActivityUserSeriesFollow.class, name = "110100"),
        @JsonSubTypes.Type(value = ActivityDeviceSeriesFollow.class, name = "110300"),
        @JsonSubTypes.Type(value = ActivityUserSeriesAutoFollow.class, name = "110500"),
        @JsonSubTypes.Type(value = ActivityDeviceSeriesAutoFollow.class, name = "110600")})
public class Activity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private int t;
    private Series relatedObject;
    private Video watchedLatestVideo;

    /**
     * The series the activity is about.
     */
    public Series getRelatedObject() {
        return relatedObject;
    }

    /**
     * The latest video of the series that was watched.
     */
    public Video getWatchedLatestVideo() {
        return watchedLatestVideo;
    }

    public void setWatchedLatestVideo(Video watchedLatestVideo) {
        this.watchedLatestVideo = watchedLatestVideo;
    }
}
