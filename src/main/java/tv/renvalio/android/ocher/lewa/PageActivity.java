/*
 * Shows a web page whose title and URL arrive as intent extras, with every link navigation inside
 * it passed to OcherUtils.openUrl instead of being loaded in place.
 */
package tv.renvalio.android.ocher.lewa;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import tv.renvalio.android.app.BaseActivity;

public class PageActivity extends BaseActivity {
	
	private static final String GA_PREFIX = "page";
	
	private String title;
	private String pageUrl;

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page);

		title = (String) this.getIntent().getSerializableExtra("title");
		pageUrl = (String) this.getIntent().getSerializableExtra("pageUrl");

		webView = (WebView) this.findViewById(R.id.Main);
		
		((TextView)findViewById(R.id.Title)).setText(title);
		webView.loadUrl(pageUrl);
		
		// Returning true stops the WebView from loading the link itself; openUrl decides whether
		// an activity, another app or an install dialog follows.
		webView.setWebViewClient(new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        OcherUtils.openUrl(PageActivity.this, url);
		        return true;
		    }
		});

		findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		trackPageView(GA_PREFIX);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Frees the WebView's resources once the activity is gone.
		webView.destroy();
	}
}
