package pl.norvevia.koios.koiosInspectionsPl;

import android.os.Bundle;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pl.norvevia.Common.KoiosActivity;
import pl.norvevia.Common.WebSiteOptions;

/**
 * Shows the web page of the web-site options before an inspection or incident is sent, signing in
 * to it with the options' user and password. Done returns RESULT_OK, back RESULT_CANCELED.
 */
public class WebSiteActivity extends KoiosActivity {
    private boolean authTried = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_site);

        WebView webView = findViewById(R.id.webViewSite);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // A second request means the server refused the options' user and password.
                if (authTried) {
                    handler.cancel();
                } else {
                    authTried = true;
                    handler.proceed(WebSiteOptions.User, WebSiteOptions.Password);
                }
            }
        });
        webView.loadUrl(WebSiteOptions.WebSite);

        findViewById(R.id.btnWebSiteDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
