/*
 * Adds a tag to the "series" extra: the existing brief-comment tags (type 9) are listed by a
 * PopupAddTagToSeriesAdapter, and a typed name joins the list as a tag of its own; an empty name
 * is refused. A row's add button votes the tag onto the series, and the screen then says so and
 * closes.
 */
package tv.renvalio.android.ocher.lewa;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import tv.renvalio.android.api.TagSearchApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.ocher.lewa.widget.PopupAddTagToSeriesAdapter;
import tv.renvalio.android.widget.HHApiListLoader;
import tv.renvalio.peterson.network.NetworkMgr;

/**
 * Tag picker for one series. The loader fills the adapter with existing tags, names typed in are
 * appended to the same adapter, and the adapter reports back through onTagAdded once a vote on a
 * tag succeeds.
 */
public class TagAddActivity extends BaseActivity implements PopupAddTagToSeriesAdapter.OnTagAddedListener {
    private static final String GA_PREFIX = "tag_add";

    private PopupAddTagToSeriesAdapter adapter;
    private HHApiListLoader<Tag> tagLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_add_layout);
        Series series = (Series) getIntent().getSerializableExtra("series");
        ListView list = (ListView) findViewById(R.id.List);
        // The adapter is given the series so that a row's add button can vote that tag onto it
        // without asking this screen.
        adapter = new PopupAddTagToSeriesAdapter(this, GA_PREFIX, series);
        adapter.setOnTagAddedListener(this);
        list.setAdapter(adapter);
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
                // Names are trimmed, so a name made only of spaces is refused the same way as an
                // empty one.
                if (name.length() == 0) {
                    Toast.makeText(TagAddActivity.this, "请输入标签名称", Toast.LENGTH_SHORT).show();
                    return;
                }
                Tag tag = new Tag();
                tag.setName(name);
                // This only shows the new tag as a row and sends nothing; the tag reaches the
                // series only when its row's add button is pressed.
                adapter.addItem(tag);
            }
        });
        TagSearchApi api = new TagSearchApi();
        // The search is limited to tags of type 9.
        api.setT(new int[] {9});
        tagLoader = new HHApiListLoader<Tag>(adapter, list, api);
        NetworkMgr.getInstance().addOnApiCallFinishedListener(tagLoader);
        // init already asks for the first page, so the load call that follows finds a page on its
        // way and returns without asking again.
        tagLoader.init();
        tagLoader.load();
        trackPageView(GA_PREFIX);
    }

    @Override
    public void onTagAdded(Series series, Tag tag) {
        Toast.makeText(this, "已添加标签：" + tag.getDisplayedName(), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so that answers arriving after the screen is
        // gone are not delivered to it.
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(tagLoader);
        super.onDestroy();
    }
}
