/*
 * Signs the user in through an OAuth authorization-code flow in a WebView and passes the result to
 * the rest of the app through AppSettings. onCreate installs a client that inspects every finished
 * page URL, then startLogin loads the authorize page. A username parameter becomes the user id. A
 * redirect carrying a code stores that code, clears the old tokens and page id, saves them and
 * resets the sync check time before the screen closes.
 */
package com.norberen.citeboard;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LoginOnlineOneNoteActivity extends AppCompatActivity {
    WebView webView;

    /**
     * Returns the value of param in url, or an empty string when param= does not occur; for
     * example, code in ?code=abc&state=1 gives abc.
     */
    String extractParam(String url, String param) {
        String result = "";
        String tag = param + "=";
        if (url.contains(tag)) {
            result = WebTextUtils.substringBetween(url, tag, "&");
            if (result.isEmpty()) {   // parameter is the last one in the URL
                result = WebTextUtils.substringBetween(url, tag, "");
            }
        }
        return result;
    }

    void startLogin() {
        String scopesToRequest;
        // Cleared first, so an old user id is not kept if the new pages never report one.
        AppSettings.userId = "";
        scopesToRequest = "offline_access User.Read Notes.Create Notes.ReadWrite Notes.ReadWrite.All";
        try {
            // Spaces become plus signs; if encoding fails, the raw scope list is used.
            scopesToRequest = URLEncoder.encode(scopesToRequest, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String url = String.format("https://login.microsoftonline.com/common/oauth2/v2.0/authorize?prompt=login&client_id=%s&response_type=code&response_mode=query&scope=%s&redirect_uri=%s",
                OneNoteSync.clientId,
                scopesToRequest,
                "https://login.microsoftonline.com/common/oauth2/nativeclient");
        webView.loadUrl(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_online_one_note);
        webView = (WebView) findViewById(R.id.WV);
        WebChromeClient wvc = new WebChromeClient();
        webView.setWebChromeClient(wvc);
        WebViewClient wv = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // %40 is the URL escape for @, and it is the only escape undone here.
                if (url.contains("&username=")) {
                    AppSettings.userId = extractParam(url, "username");
                    AppSettings.userId = AppSettings.userId.replace("%40", "@");
                }
                if (url.contains("?code=")) {
                    String code = extractParam(url, "code");
                    if (!code.isEmpty()) {
                        AppSettings.authCode = code;
                        AppSettings.accessToken = "";
                        AppSettings.refreshToken = "";
                        AppSettings.pageId = "";
                        AppSettings.saveTokens();
                        // This is the same lastCheckMillis reset that the main screen's refresh
                        // action performs.
                        OneNoteSync.lastCheckMillis = 0;
                    }
                    // The screen closes on any ?code= page, even when the code is empty.
                    finish();
                }
            }
        };
        webView.setWebViewClient(wv);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The client is installed before loading, so the first pages are seen.
        startLogin();
    }
}
