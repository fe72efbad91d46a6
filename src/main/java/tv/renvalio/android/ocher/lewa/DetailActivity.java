/*
 * Shows the intro text of a Series passed in the launching intent's "series" extra, with a back
 * button that finishes the activity.
 */
package tv.renvalio.android.ocher.lewa;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Series;

public class DetailActivity extends BaseActivity {
  private Series series;
  private String description;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.detail);
    series = (Series) getIntent().getSerializableExtra("series");
    description = series.getIntro();
    // Removing carriage returns means that only the \n of each CRLF pair reaches the TextView.
    description = description.replace("\r", "");

    findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });

    ((TextView) findViewById(R.id.Description)).setText(description);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }
}
