/*
 * A notification for the user, with the app URL it opens.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

public class Notification implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Read from JSON but given no getter, so nothing outside this class can get the id.
     */
    private String id;
    private String title;
    private String content;
    private String appUrl;
    /**
     * A primitive, so a notification whose JSON has no read flag reads as unread.
     */
    private boolean read;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public boolean isRead() {
        return read;
    }
}
