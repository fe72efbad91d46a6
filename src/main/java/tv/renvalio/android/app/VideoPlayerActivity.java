package tv.renvalio.android.app;

public class VideoPlayerActivity extends BaseActivity {
    public static String getPlayableUrlPrefixes() {
        return "intent://" + VideoPlayerActivity.class.getName();
    }
}
