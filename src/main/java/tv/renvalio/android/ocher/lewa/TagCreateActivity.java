package tv.renvalio.android.ocher.lewa;

import tv.renvalio.android.app.BaseActivity;

public class TagCreateActivity extends BaseActivity {
}
