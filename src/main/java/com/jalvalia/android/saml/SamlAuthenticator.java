/*
 * Runs a SAML sign-in inside a WebView: it loads the URL passed as the "url" extra with fresh
 * cookies and cache, and lets the page's script hand the assertion back through the "jsInterface"
 * bridge. The bridge starts an AsyncLoginToSAML task, which calls Session.login with the assertion
 * on a background thread while a non-cancelable progress dialog is shown. On success the session's
 * SAML listener receives the user and the activity finishes; on failure the error is toasted and
 * the sign-in page is loaded again. While pages load, the WebView is hidden behind a progress bar.
 */
package com.jalvalia.android.saml;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.jalvalia.android.api.IUser;
import com.jalvalia.android.api.impl.Session;

import java.util.Stack;

import com.jalvalia.android.utils.StringUtils;

public class SamlAuthenticator extends Activity {

    /**
     * Last value the page passed to setSAMLResponse, kept even when empty; only a non-empty one
     * starts a login.
     */
    private String samlAssertion;

    /**
     * Stays null when the intent has no non-empty "url" extra, and is also the page reloaded after
     * a failed login.
     */
    private String baseUrl;

    private WebView webview;

    private ProgressBar mProgressBar;

    /**
     * Becomes true once a URL ending in "client-api/api/saml" starts loading and is never reset,
     * after which onPageFinished no longer makes the WebView visible.
     */
    private boolean hasPageLoaded = false;

    private final Stack<String> mUrlStack = new Stack<String>();

    ProgressDialog mProgressDialog;

    private static final String TAG = SamlAuthenticator.class.getSimpleName();

    @SuppressLint("JavascriptInterface")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, since window features can only be requested before
        // content is set.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);

        // Cookies from any earlier sign-in are removed so the sign-in page starts without a prior
        // session.
        CookieSyncManager.createInstance(SamlAuthenticator.this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.setAcceptCookie(true);

        if (getIntent() != null && !StringUtils.isEmpty(getIntent().getStringExtra("url"))) {
            baseUrl = getIntent().getStringExtra("url");
        }

        mProgressDialog = new ProgressDialog(SamlAuthenticator.this, ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Authenticating...");
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);

        // Layout and view ids are looked up by name at run time, so the host app's resources must
        // contain a "saml_webview" layout with "webview" and "progressbar" ids.
        setContentView(getResources().getIdentifier("saml_webview", "layout", getPackageName()));

        webview = findViewById(getResources().getIdentifier("webview", "id", getPackageName()));

        mProgressBar = findViewById(getResources().getIdentifier("progressbar", "id", getPackageName()));

        // JavaScript is needed so the page can call jsInterface.setSAMLResponse.
        webview.getSettings().setJavaScriptEnabled(true);

        webview.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mUrlStack.push(url);

                Log.i(TAG, "Finished loading page with URL " + url);

                // Pages are shown only until the SAML endpoint has started loading, so that page
                // and any later one stay hidden behind the progress UI.
                if (view.getVisibility() == View.GONE && !hasPageLoaded) {
                    view.setVisibility(View.VISIBLE);
                }

                if (mProgressBar.getVisibility() == View.VISIBLE) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each new navigation hides the page and shows the progress bar until
                // onPageFinished reverses it.
                if (view.getVisibility() != View.GONE) {
                    view.setVisibility(View.GONE);
                }

                if (mProgressBar.getVisibility() == View.GONE) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }

                if (url.endsWith("client-api/api/saml")) {
                    hasPageLoaded = true;
                }
                Log.i(TAG, "St\narted loading page with URL " + url);
            }

        });
        webview.clearCache(true);
        webview.clearHistory();
        webview.getSettings().setUserAgentString("handroidsdk");
        // Page scripts reach setSAMLResponse under the name "jsInterface".
        webview.addJavascriptInterface(new JavaScriptInterface(SamlAuthenticator.this), "jsInterface");
        webview.loadUrl(baseUrl);
    }

    public class JavaScriptInterface {
        Context mContext;

        public JavaScriptInterface(Context c) {
            mContext = c;
        }

        /**
         * The platform calls this on a WebView background thread, not the UI thread; each
         * non-empty call starts its own login task.
         */
        @JavascriptInterface
        public void setSAMLResponse(String assertion) {
            samlAssertion = assertion;
            if (!StringUtils.isEmpty(assertion)) {
                new AsyncLoginToSAML().execute(samlAssertion);
            }
        }
    }

    /**
     * Logs in with the SAML assertion off the UI thread, then reports the result on the UI thread.
     */
    public class AsyncLoginToSAML extends AsyncTask<String, Void, IUser> {

        /**
         * Set only when login throws, and read later in onPostExecute to build the error toast.
         */
        private Exception exception;

        private AsyncLoginToSAML() {
        }

        public IUser doInBackground(String... authCredentials) {
            try {
                // Only the fourth argument, the assertion, is supplied; the first three are passed
                // as null.
                return Session.getInstance().login(null, null, null, authCredentials[0]);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                exception = e;
            }
            // A null result, whether from a thrown exception or from login itself, is treated as a
            // failure by onPostExecute.
            return null;
        }

        public void onPostExecute(final IUser res) {
            super.onPostExecute(res);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Any exception from the UI work is only logged, and the activity stays open.
                    try {
                        if (mProgressBar.getVisibility() == View.VISIBLE) {
                            mProgressBar.setVisibility(View.GONE);
                        }
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        // On failure the WebView is cleared and the sign-in page is reloaded so
                        // the user can try again.
                        if (null == res) {
                            Toast.makeText(SamlAuthenticator.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
                            if (webview != null) {
                                webview.clearCache(true);
                                webview.clearHistory();
                                webview.loadUrl(baseUrl);
                            }
                        } else {
                            Toast.makeText(SamlAuthenticator.this, "Authentication Successful", Toast.LENGTH_SHORT).show();
                            // The listener is optional and read from the Session singleton cast to
                            // Session, so Session.getInstance must return that implementation
                            // here.
                            if (((Session) Session.getInstance()).getSAMLAuthenticatorListener() != null) {
                                ((Session) Session.getInstance()).getSAMLAuthenticatorListener().onSuccess(res);
                            }
                            // The activity finishes only after the listener has received the user.
                            SamlAuthenticator.this.finish();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }

                }
            });
        }

        public void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on whichever thread called execute, here the WebView's bridge
            // thread, so view changes are posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Hides the page and progress bar and shows the non-cancelable dialog until
                    // onPostExecute dismisses it.
                    if (webview.getVisibility() == View.VISIBLE) {
                        webview.setVisibility(View.GONE);
                    }
                    if (mProgressBar.getVisibility() == View.VISIBLE) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                    if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                        mProgressDialog.show();
                    }

                }
            });

        }
    }
}
