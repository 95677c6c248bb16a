/*
 * Shows one guide page in a WebView by reading the file named by the DETAIL_URL intent extra and
 * loading its text as HTML, with a base URL in that file's folder so relative paths resolve there.
 * The WebView client keeps navigation inside the view, shows a progress dialog while a page loads
 * and copies the page title into the action bar. The back key first walks WebView history; back
 * with no history, the home button and a configuration-change broadcast all call backToPrePage,
 * which returns to GuideListActivity and finishes this screen. The receiver registered in onCreate
 * is unregistered in onDestroy.
 */
package com.miui.userbook;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.miui.userbook.util.Constant;
import com.miui.userbook.util.FileUtil;
import com.miui.userbook.util.NetworkUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URI;

public class GuideDetailActivity extends Activity {

    private static final String TAG = "Userbook";

    private ActionBar mActionbar;
    private WebView mWebview;
    private ProgressDialog mProgress;
    /**
     * Starts empty and stays empty when the intent has no extras; it is read as a URI and turned
     * into a File, so only a file URI leads to a page load.
     */
    private String detailUrl = "";
    /**
     * Stays null until onCreate registers it; onDestroy unregisters it only when it is non-null.
     */
    private LocaleChangeReceiver mLocaleReceiver = null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userbook_home);
        mActionbar = getActionBar();
        mActionbar.setDisplayHomeAsUpEnabled(true);
        mActionbar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Becomes null when the bundle lacks the key; TextUtils.isEmpty below treats null like
            // an empty string, so nothing is loaded.
            detailUrl = bundle.getString(Constant.DETAIL_URL);
        }
        mProgress = new ProgressDialog(this);
        mProgress.setCanceledOnTouchOutside(false);
        mProgress.setMessage(getResources().getString(R.string.loading_userbook));
        mWebview = findViewById(R.id.userbook_webview);
        FileUtil.setAppCachePath(mWebview);
        mWebview.getSettings().setAllowFileAccess(true);
        mWebview.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        mWebview.setScrollBarStyle(2);
        mWebview.getSettings().setAllowUniversalAccessFromFileURLs(true);
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebview.getSettings().setDefaultTextEncodingName("utf-8");
        mWebview.getSettings().setDomStorageEnabled(true);
        mWebview.getSettings().setDatabasePath(mWebview.getContext().getDir("database", Context.MODE_PRIVATE).getPath());
        /* disable long Click*/
        mWebview.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                return true;
            }});
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if(mProgress != null) {
                    mProgress.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String title = view.getTitle();
                // A page with no title shows the app name instead, so an earlier page's title is
                // never left in the action bar.
                if(!TextUtils.isEmpty(title)) {
                    mActionbar.setTitle(title);
                } else {
                    mActionbar.setTitle(getResources().getString(R.string.app_name));
                }
                // The isShowing check skips dismissing a dialog that is not on screen.
                if(mProgress != null && mProgress.isShowing()) {
                    mProgress.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        // A state equal to TYPE_WIFI or to 2 gets LOAD_DEFAULT; any other state gets
        // LOAD_CACHE_ONLY, so pages then come only from the WebView cache.
        if(ConnectivityManager.TYPE_WIFI == NetworkUtil.getNetworkState(GuideDetailActivity.this)) {
            mWebview.getSettings().setAppCacheEnabled(true);
            mWebview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else if(2 == NetworkUtil.getNetworkState(GuideDetailActivity.this)) {
            mWebview.getSettings().setAppCacheEnabled(true);
            mWebview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            mWebview.getSettings().setAppCacheEnabled(true);
            mWebview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        }

        mLocaleReceiver = new LocaleChangeReceiver();
        // Any configuration change, not only a locale change, sends the user back to the list
        // through the receiver.
        registerReceiver(mLocaleReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));

        if(!TextUtils.isEmpty(detailUrl)) {
            Log.v(TAG,"detailUrl = " + detailUrl);
            StringBuilder builder = new StringBuilder();
            File file = null;
            try{
                // new File(URI) throws for a URI that is not an absolute file URI, leaving file
                // null and skipping the load; if the File is built but reading fails, file is set
                // and whatever was read so far, possibly nothing, is loaded.
                file = new File(new URI(detailUrl));
                BufferedReader reader = new BufferedReader(new FileReader(file));
                String line = reader.readLine();
                while(line != null) {
                    // readLine drops line terminators, so a newline is added back; lines "a" and
                    // "b" give "a\nb\n".
                    builder.append(line).append('\n');
                    line = reader.readLine();
                }
                reader.close();
            }catch (Exception e) {
                Log.v(TAG,"DetailUrl exception");
            }
            // the URL may not point to a local file
            if(file != null) {
                File blankFile = new File(file.getParent(),"blank");
                Log.v(TAG,"detailUrl = " + blankFile);
                mWebview.loadDataWithBaseURL("file://"+ blankFile.getAbsolutePath(), builder.toString(), "text/html","utf-8",null);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always reported as handled; other keys return what the superclass
        // returns.
        boolean flag = true;
        switch (keyCode)  {
            case KeyEvent.KEYCODE_BACK: {
                if(mWebview != null && mWebview.canGoBack()) {
                    mWebview.goBack();
                } else {
                    backToPrePage();
                }
                break;
            }
            default:
                flag = super.onKeyDown(keyCode, event);
                break;
        }
        return flag;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isExcuted = false;
        switch (item.getItemId()) {
            // The up button leaves at once, without stepping back through WebView history.
            case android.R.id.home: {
                backToPrePage();
                isExcuted = true;
                break;
            }
            default:
                isExcuted = super.onOptionsItemSelected(item);
                break;
        }
        return isExcuted;
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing GuideListActivity in the
     * task, and finishing this one keeps it out of the back stack.
     */
    private void backToPrePage() {
        Intent intent = new Intent(GuideDetailActivity.this, GuideListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        GuideDetailActivity.this.finish();
    }

    @Override
    protected void onDestroy() {
        if(mLocaleReceiver != null) {
            unregisterReceiver(mLocaleReceiver);
        }
        // onKeyDown checks mWebview for null, so a key event after this point goes straight to
        // backToPrePage.
        mWebview = null;
        detailUrl = null;
        super.onDestroy();
    }
    private class LocaleChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter used at registration admits only ACTION_CONFIGURATION_CHANGED, so every
            // delivered intent passes this check.
            if(intent.getAction().equalsIgnoreCase(Intent.ACTION_CONFIGURATION_CHANGED)) {
                backToPrePage();
            }
        }
    }
}
