/*
 * Loads each intercepted URL into the same WebView and reports it handled, keeping navigation
 * in-app.
 */
package im.sum.viewer.settings.billing;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SumWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
