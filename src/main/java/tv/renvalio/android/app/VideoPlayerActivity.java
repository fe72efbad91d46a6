/*
 * Plays a video file with Android's VideoView: the "videoPlayUris" extra's sections one after the
 * other, or the one "videoPlayUrl" extra.
 */
package tv.renvalio.android.app;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import tv.renvalio.android.ocher.lewa.R;

public class VideoPlayerActivity extends BaseActivity {
    private static final String GA_PREFIX = "player";

    /**
     * uris holds the sections to play in order, and section is the index of the one now playing.
     */
    private String[] uris;
    private int section;
    private VideoView videoView;

    /**
     * The prefix of the play URLs that this player takes, for the API to offer them.
     */
    public static String getPlayableUrlPrefixes() {
        return "intent://" + VideoPlayerActivity.class.getName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        ((TextView) findViewById(R.id.Title)).setText(getIntent().getStringExtra("title"));
        findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // An array extra with at least one entry is used as it is. A missing or empty one falls
        // back to a one-element array holding the single URL extra.
        uris = getIntent().getStringArrayExtra("videoPlayUris");
        if (uris == null || uris.length == 0) {
            uris = new String[] {getIntent().getStringExtra("videoPlayUrl")};
        }
        videoView = (VideoView) findViewById(R.id.player_surface);
        // The MediaController gives the user play, pause and seek controls over the view.
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // Moves on only while a later section remains. With 3 sections, finishing 0 plays
                // 1 and finishing 1 plays 2; finishing 2 stops, since 3 is not below 3.
                if (section + 1 < uris.length) {
                    play(section + 1);
                }
            }
        });
        play(0);
        trackPageView(GA_PREFIX);
    }

    private void play(int section) {
        // The index is stored before the URI is set, so the completion listener reads the section
        // that is actually playing.
        this.section = section;
        videoView.setVideoURI(Uri.parse(uris[section]));
        videoView.start();
    }
}
