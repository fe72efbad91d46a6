/*
 * Makes a new curated list (a tag of type 8) with the "series" extra in it, by the name typed; an
 * empty name is refused. The new list then opens in TagActivity.
 */
package tv.renvalio.android.ocher.lewa;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import tv.renvalio.android.api.SeriesTagNameVoteApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.SeriesTag;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.NetworkMgr;

public class TagAddActivity extends BaseActivity implements NetworkMgr.OnApiCallFinishedListener {
    /**
     * The tag type of a curated list.
     */
    static final int TYPE_LIST = 8;
    private static final String GA_PREFIX = "tag_add";

    private Series series;
    private SeriesTagNameVoteApi voteApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_add_layout);
        series = (Series) getIntent().getSerializableExtra("series");
        ((TextView) findViewById(R.id.Title)).setText("把《" + series.getName() + "》加入新片单");
        final EditText nameEdit = (EditText) findViewById(R.id.etEdit);
        findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEdit.getText().toString().trim();
                if (name.length() == 0) {
                    Toast.makeText(TagAddActivity.this, "请输入片单名称", Toast.LENGTH_SHORT).show();
                    return;
                }
                voteApi = new SeriesTagNameVoteApi(series.getId(), name, TYPE_LIST);
                NetworkMgr.getInstance().startSync(voteApi);
                trackEvent(GA_PREFIX, "ok");
            }
        });
        NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
        trackPageView(GA_PREFIX);
    }

    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {
        if (response.getApi() == voteApi) {
            openList(this, response);
        }
    }

    /**
     * Opens the list that the vote answered and ends the screen, or says that it failed.
     */
    static void openList(BaseActivity activity, ApiCallResponse<?> response) {
        if (response.isSucceeded() && response.getData() != null) {
            Intent intent = new Intent(activity, TagActivity.class);
            intent.putExtra("tagId", ((SeriesTag) response.getData()).getTagId());
            activity.startActivity(intent);
            activity.finish();
        } else {
            Toast.makeText(activity, "片单创建失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
        super.onDestroy();
    }
}
