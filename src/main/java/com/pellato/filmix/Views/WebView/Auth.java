/*
 * Runs a social sign-in flow. After clearing Ion's cookies, it asks the site's social_data API for
 * a provider URL, then opens that URL in an in-app WebView that keeps all navigation inside
 * itself. Every failure shows a toast and closes the activity.
 */
package com.pellato.filmix.Views.WebView;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.pellato.filmix.Helpers.Domain;
import com.pellato.filmix.Helpers.IonReset;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.R;

public class Auth extends AppCompatActivity {

    WebView webView;
    /**
     * Provider URL taken from the API's message.ok field and loaded by Web(); it is static, so it
     * is shared across instances.
     */
    private static String URL;

    /**
     * Fetches url without the cache after clearing cookies. The screen closes on a transport
     * error, or when the page contains the provider-refusal message.
     */
    private void GetData(final String url){
        IonReset.RemoveCookies(this);
        Ion.with(this)
                .load(url)
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null){
                            String html = result.getResult();
                            if (html.contains("<span class=\"information\">Провайдер отказал в авторизации!</span>")){
                                Toast.makeText(Auth.this, R.string.social_auth_err_2, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                            // The page is still logged on the refusal path, because finish() only
                            // schedules the close.
                            Log.e("res", html);

                        } else {
                            Toast.makeText(Auth.this, R.string.social_auth_error_1, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
    }

    /**
     * Must run after URL is set, since it loads URL at the end.
     */
    private void Web(){
        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString(AnyHelper.RNDUserAgent(this));
        webView.setWebChromeClient(new WebChromeClient());
        // An error on the main page shows the toast and closes the screen.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failing subresources such as images or scripts are ignored; only a main-page
                // error ends the flow.
                if (!request.isForMainFrame()) return;
                Toast.makeText(Auth.this, R.string.social_auth_error_1, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in this same WebView, and returning true stops the system
                // from handing it to an external browser.
                webView.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl(URL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        // Cookies are cleared first so the social_data request carries no earlier session.
        IonReset.RemoveCookies(this);

        Ion.with(this)
                .load(String.format("%s/api/auth/social_data", Domain.Get(this)))
                .noCache()
                .addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Connection", "keep-alive")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Origin", Domain.Get(this))
                .addHeader("Referer", Domain.Get(this))
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(this))
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null){
                            try {
                                // The provider URL comes from message.ok. A parse failure shows
                                // an error and closes the screen.
                                URL = new JSONObject(result.getResult()).getJSONObject("message").getString("ok");
                                // Web() is called only after URL parses, so the WebView never
                                // loads a null URL.
                                Log.e("u", URL);
                                Web();
                            }catch (Exception ignored){
                                Toast.makeText(Auth.this, R.string.social_auth_error_1, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } else{
                            // Transport failures show a hard-coded text instead of a string
                            // resource, then close the screen.
                            Toast.makeText(Auth.this, "Авторизация через соц. сетей сломалась :(, сообщите пожалуйста разработчику на developer@mail.example", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
    }
}
