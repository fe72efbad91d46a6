/*
 * Makes a new curated list under the "tag" extra's category: a name and the first series of the
 * list, found by the name typed for it. An empty name, an empty series name or a series that isn't
 * found is refused. The new list then opens in TagActivity.
 */
package tv.renvalio.android.ocher.lewa;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import tv.renvalio.android.api.SeriesSearchApi;
import tv.renvalio.android.api.SeriesTagNameVoteApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.SeriesTag;
import tv.renvalio.android.data.Tag;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.NetworkMgr;

/**
 * Creates a list in two requests chained through onApiCallFinished. First a search finds the
 * series, then a name vote on that series with TYPE_LIST creates the list. Each answer is matched
 * to its request by object identity.
 */
public class TagCreateActivity extends BaseActivity implements NetworkMgr.OnApiCallFinishedListener {
    /**
     * The tag type of a curated list.
     */
    private static final int TYPE_LIST = 8;
    private static final String GA_PREFIX = "tag_create";

    /**
     * Comes from the intent and must be present: onCreate reads its name at once, and every search
     * is limited to its name as a series category.
     */
    private Tag tag;
    /**
     * Kept in a field because it is used only later, when the search answer arrives and the vote
     * is built.
     */
    private String name;
    /**
     * A press of OK replaces this, so an answer to an earlier search no longer matches and is
     * ignored.
     */
    private SeriesSearchApi searchApi;
    private SeriesTagNameVoteApi voteApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_create);
        tag = (Tag) getIntent().getSerializableExtra("tag");
        ((TextView) findViewById(R.id.Title)).setText("新建" + tag.getDisplayedName() + "片单");
        final EditText nameEdit = (EditText) findViewById(R.id.etEdit);
        final EditText seriesEdit = (EditText) findViewById(R.id.TxtSearch);
        findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                name = nameEdit.getText().toString().trim();
                String seriesName = seriesEdit.getText().toString().trim();
                if (name.length() == 0) {
                    Toast.makeText(TagCreateActivity.this, "请输入片单名称", Toast.LENGTH_SHORT).show();
                } else if (seriesName.length() == 0) {
                    Toast.makeText(TagCreateActivity.this, "请输入片单的第一部节目", Toast.LENGTH_SHORT).show();
                } else {
                    // Example: typing a show's name with the tag "movie" searches only series in
                    // the "movie" category, and only the single best match comes back.
                    searchApi = new SeriesSearchApi(seriesName);
                    searchApi.setSeriesCategories(new String[] {tag.getName()});
                    searchApi.setLimit(1);
                    NetworkMgr.getInstance().startSync(searchApi);
                    trackEvent(GA_PREFIX, "ok");
                }
            }
        });
        NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
        trackPageView(GA_PREFIX);
    }

    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {
        if (response.getApi() == searchApi) {
            Series[] found = (Series[]) response.getData();
            // A failed call, no data and an empty result all give the same "not found" toast, and
            // the vote is never sent.
            if (!response.isSucceeded() || found == null || found.length == 0) {
                Toast.makeText(this, "没有找到这部节目", Toast.LENGTH_SHORT).show();
                return;
            }
            // The vote attaches the typed name as a type-8 tag to the found series; this is what
            // creates the list, with that series as its first entry.
            voteApi = new SeriesTagNameVoteApi(found[0].getId(), name, TYPE_LIST);
            NetworkMgr.getInstance().startSync(voteApi);
        } else if (response.getApi() == voteApi) {
            if (response.isSucceeded() && response.getData() != null) {
                Intent intent = new Intent(this, TagActivity.class);
                // The answer's SeriesTag gives the new list's tag id, which TagActivity opens by.
                intent.putExtra("tagId", ((SeriesTag) response.getData()).getTagId());
                startActivity(intent);
                // Finishing the screen means that going back from the new list does not return to
                // this form.
                finish();
            } else {
                // No toast is shown when the answer has succeeded but carries no data, just as
                // when it fails; in either case the form stays open for another try.
                Toast.makeText(this, "片单创建失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
        super.onDestroy();
    }
}
