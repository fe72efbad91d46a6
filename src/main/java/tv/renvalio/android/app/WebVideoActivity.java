package tv.renvalio.android.app;

import tv.renvalio.android.app.BaseActivity;

public class WebVideoActivity extends BaseActivity {
}
