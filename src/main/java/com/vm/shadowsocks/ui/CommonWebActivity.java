/*
 * Shows a web page inside the app. onCreate reads the toolbar text and the address from the
 * launching Intent's extras, puts the text in the toolbar and loads the address into the WebView.
 * The back control only finishes the activity.
 */
package com.vm.shadowsocks.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.vm.shadowsocks.R;
import com.vm.shadowsocks.utils.StatusBarUtil;

/** Shows the page of the WEB_URL extra in a WebView, under the WEB_TITLE extra. */
public class CommonWebActivity extends AppCompatActivity {

    /**
     * Callers put the toolbar text under this key and the page address under WEB_URL.
     */
    public static final String WEB_TITLE = "web_title";
    public static final String WEB_URL = "web_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_web);
        StatusBarUtil.setDefaultStateBar(this, R.color.colorPrimary);
        findViewById(R.id.id_layout_return_back).setOnClickListener(v -> finish());
        TextView title = findViewById(R.id.textview_toolbar_title);
        title.setText(getIntent().getStringExtra(WEB_TITLE));

        WebView webView = findViewById(R.id.id_webview);
        // Installing a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing it to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(WEB_URL));
    }
}
