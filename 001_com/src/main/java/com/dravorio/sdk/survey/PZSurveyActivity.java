/*
 * Shows a survey page full screen in a WebView and reports its outcome through the activity
 * result. The page URL is built from the surveyId intent extra, the offline user's client id and
 * the game id. The page's script calls close on the object exposed as AndroidWebView. close
 * returns the script's JSON text under the json extra and finishes the activity.
 */
package com.dravorio.sdk.survey;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.utils.Logger;

public class PZSurveyActivity extends Activity {
    private static final String surveyUrlFormat = "http://10.0.84.89:8000/survey/detail/?mid=%s&uid=%s&game_id=%s";

    @Override
    @SuppressLint("JavascriptInterface")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String surveyId = getIntent().getStringExtra("surveyId");
        WebView webView = new WebView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);
        // The placeholders fill in order: survey id as mid, client id as uid and game id as
        // game_id. A missing surveyId extra is formatted as the text null.
        String surveyUrl = String.format(surveyUrlFormat, surveyId, PZPlatform.getInstance().getOfflineUser().getClientId(), PZPlatform.getInstance().getConfig().getGameId());

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Exposes this activity to the page. Script can call only methods marked
        // @JavascriptInterface, which here means close.
        webView.addJavascriptInterface(this, "AndroidWebView");
        webView.loadUrl(surveyUrl);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every link loading inside this WebView instead of handing
                // it to another app.
                return false;
            }
        });
        setContentView(webView, layoutParams);
    }

    @JavascriptInterface
    public void close(String results) {
        Logger.d("PZSurveyActivity close: json=" + results);
        Intent intent = new Intent();
        intent.putExtra("json", results);
        // result code for a finished survey, checked by PZSurveyHelper
        setResult(3, intent);
        finish();
    }

}
