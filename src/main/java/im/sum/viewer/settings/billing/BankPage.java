package im.sum.viewer.settings.billing;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import im.sum.chat.BaseActivity;

/**
 * Shows the bank's payment page whose address arrives in the "URL" extra.
 */
public class BankPage extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_page);
        WebView webView = (WebView) findViewById(R.id.wv_bank_page);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links stay inside this page instead of opening a browser.
        webView.setWebViewClient(new SumWebViewClient());
        String url = getIntent().getStringExtra("URL");
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    public void onBack(View view) {
        finish();
    }
}
