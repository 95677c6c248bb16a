/*
 * Entry screen that loads the guide index page into a WebView from locally stored content and
 * opens every non-index link in GuideDetailActivity. onCreate either shows a one-time dialog or
 * starts a ReloadTask; its background reload asks UserbookUpdateManager for the stored content at
 * the base path from LocalUrlUtil, posts the HTML to the WebView through the main-thread handler,
 * and then an update is started through UserbookUpdate. A DataSetObserver registered with
 * UserbookUpdate reloads the content on each change notification. A static field exposes the most
 * recently created instance, and two back presses within two seconds finish the activity.
 */
package com.miui.userbook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.miui.userbook.util.Constant;
import com.miui.userbook.util.LocalUrlUtil;
import com.miui.userbook.util.StringUtil;
import com.miui.userbook.util.UserbookUpdate;
import com.miui.userbook.util.UserbookUpdateManager;

import miui.provider.ExtraSettings;
import miui.v5.app.MiuiActionBar;
import miui.v5.app.MiuiActivity;

public class GuideListActivity extends MiuiActivity {

    public static final String TAG = "Userbook";
    private static final String INDEX_HTML_PAGE = "index";
    /**
     * Set in onCreate and never cleared; getInstance returns it, and the dialog flag and update
     * calls pass it as their context.
     */
    private static GuideListActivity mActivity;
    /**
     * True for two seconds after the first back press; any message to mExitHandler sets it back to
     * false.
     */
    private boolean isExit = false;
    private WebView mWebView;
    private ProgressDialog mProgress;
    /**
     * Written by reload with the base data path from LocalUrlUtil.
     */
    private String currentFolderPath = null;
    /**
     * Created at most once per activity instance, so initOrExcuteTask never starts a second task,
     * even after the first has finished.
     */
    private ReloadTask mReloadTask;
    /**
     * Created with the field, so on the main thread; it runs the delayed progress dialog changes
     * and the page loads posted from reload.
     */
    private Handler mHandler = new Handler();
    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A URL containing "index" anywhere loads here; any other URL, null included, opens
            // the detail screen, where a null extra loads nothing.
            if(url != null && url.contains(INDEX_HTML_PAGE)) {
                view.loadUrl(url);
            } else {
                Intent intent = new Intent(GuideListActivity.this, GuideDetailActivity.class);
                intent.putExtra(Constant.DETAIL_URL,url);
                GuideListActivity.this.startActivity(intent);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            initOrShowProgressDialog();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            dismissProgressDialog();
        }
    };
    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
            super.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
            // The quota is raised to requiredStorage only below 104,857,600 bytes (1024 × 100 ×
            // 1024); a larger request leaves the updater alone.
            if(requiredStorage < 1024 * 100 * 1024) {
                quotaUpdater.updateQuota(requiredStorage);
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize,
                                            long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            super.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize,
                    totalQuota, quotaUpdater);
            // The database quota becomes twice the estimated size, so a 3 MB estimate gives 6 MB.
            quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Returning true marks each console message as handled.
            return true;
        }
    };

    public static GuideListActivity getInstance() {
        return mActivity;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        setContentView(R.layout.userbook_home);
        mWebView = findViewById(R.id.userbook_webview);
        popCtaDialogOrReload();
        // Registered here and unregistered in onDestroy; each change notification runs reload.
        UserbookUpdate.getInstance().registerObserver(mObserver);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setAppCachePath(mWebView.getContext().getDir("cache", Context.MODE_PRIVATE).getPath());
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAppCacheMaxSize(Constant.CACHE_SIZE);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.getSettings().setAllowContentAccess(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        mWebView.getSettings().setDatabasePath(mWebView.getContext().getDir("database", Context.MODE_PRIVATE).getPath());
        mWebView.getSettings().setSupportZoom(false);
        /* disable long Click*/
        mWebView.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                return true;
            }});
        mWebView.getSettings().setUseWideViewPort(false);
        mWebView.setLayerType(View.LAYER_TYPE_NONE, null);
        mWebView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        mWebView.setScrollBarStyle(2);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mWebChromeClient);

        MiuiActionBar bar = (MiuiActionBar)getActionBar();
        if(bar != null) {
            bar.setTitle(R.string.app_name);
        }
    }

    private void popCtaDialogOrReload() {
        // The dialog appears only when the flag says it has not been accepted and the secure
        // setting reports support; otherwise content loads at once. Only the positive button
        // records the flag, so leaving with back shows the dialog again next launch.
        if(!UserbookUpdateManager.isCtaDialogPoped(mActivity) && ExtraSettings.Secure.isCtaSupported(getContentResolver())) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(R.string.cta_dialog_title);
            dialogBuilder.setMessage(R.string.cta_dialog_msg);
            dialogBuilder.setPositiveButton(R.string.cta_dialog_button_text, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UserbookUpdateManager.setCtaDialogPoped(mActivity);
                    initOrExcuteTask();
                }
            });
            dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if(keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        GuideListActivity.this.finish();
                    }
                    // Returning false lets the key event continue to the dialog's default
                    // handling.
                    return false;
                }
            });
            dialogBuilder.show();
        } else {
            initOrExcuteTask();
        }
    }

    private void initOrExcuteTask() {
        if(mReloadTask == null) {
            mReloadTask = new ReloadTask();
            mReloadTask.execute();
        }
    }

    /**
     * The dialog is built on the first call and reused. Show and dismiss are both posted 200 ms
     * ahead on the same handler, so they run in the order posted and a quick start-then-finish
     * still ends dismissed.
     */
    private void initOrShowProgressDialog() {
        if(mProgress == null) {
            mProgress = new ProgressDialog(this);
            mProgress.setCanceledOnTouchOutside(false);
            mProgress.setMessage(getResources().getString(R.string.loading_userbook));
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mProgress.show();
                }
            }, 200);
        } else if(mProgress != null && !mProgress.isShowing()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mProgress.show();
                }
            }, 200);
        }
    }

    /**
     * Does nothing when no dialog has been built yet.
     */
    private void dismissProgressDialog() {
        if(mProgress != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mProgress.dismiss();
                }
            }, 200);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mWebView != null) {
            // Runs the page's window.rangge function on every resume, including the first one
            // after onCreate, before the posted index page may have loaded.
            mWebView.loadUrl("javascript:window.rangge()");
        }
    }
    /**
     * Starts an update with false; when reload found no content it has already started one with
     * true, so that path starts two updates.
     */
    public void onReloadEnd() {
        UserbookUpdate.getInstance().startUpdate(mActivity,false);
    }

    /**
     * Runs off the main thread from ReloadTask, or on whatever thread UserbookUpdate notifies
     * observers on; the WebView is touched only inside mHandler.post, which runs on the main
     * thread. With no stream, the local version is removed and an update is started with true. Any
     * exception is only logged and the page stays as it was.
     */
    private void reload() {
        try {
            mUrlUtil = LocalUrlUtil.getInstance(GuideListActivity.this);
            currentFolderPath = mUrlUtil.getBaseDataUrl();
            final UserbookUpdateManager.ZipInputStream zis = UserbookUpdateManager.getInstance().getInputStream(GuideListActivity.this, currentFolderPath);
            if(zis == null) {
                UserbookUpdateManager.removeLocalVersion(GuideListActivity.this);
                UserbookUpdate.getInstance().startUpdate(mActivity,true);
            } else {
                final String data = StringUtil.convertStreamToString(zis.getInputStream(), "utf-8");
                zis.close();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(mWebView != null) {
                            // The base is the stream's base URL with "blank" appended directly, so
                            // a base ending in "/guide/" gives "/guide/blank" and relative links
                            // resolve in that folder.
                            mWebView.loadDataWithBaseURL(zis.getBaseUrl() + "blank", data, "text/html", "utf-8", null);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.v(TAG,"--> reload: can not load data from file!");
        }
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker; after
     * cancel in onDestroy, onPostExecute does not run, so no update is started.
     */
    class ReloadTask  extends AsyncTask<Void, Void, Void>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            initOrShowProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {
            reload();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dismissProgressDialog();
            onReloadEnd();
        }
    }
    Handler mExitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };

    /**
     * The first press shows a toast and arms exit for 2000 ms; presses at 0 s and 1.5 s finish,
     * while presses at 0 s and 2.5 s only show the toast twice.
     */
    public void exit() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.bakc_key_toast_txt), Toast.LENGTH_SHORT).show();
            mExitHandler.sendEmptyMessageDelayed(0, 2000);
        }
        else {
            finish();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always handled here and never steps through WebView history, unlike the detail
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    private LocalUrlUtil mUrlUtil;

    DataSetObserver mObserver = new DataSetObserver(){

        @Override
        public void onChanged() {
            Log.v(TAG,"observer: reload data start");
            // Calls reload directly on the notifying thread, not through ReloadTask, so no
            // progress dialog is shown and no follow-up update starts.
            reload();
            Log.v(TAG,"observer: reload data end");
        }

        @Override
        public void onInvalidated() {

        }
    };
    @Override
    protected void onDestroy() {
        // The observer, the task and the queued handler posts are stopped before the WebView is
        // destroyed.
        UserbookUpdate.getInstance().unregisterObserver(mObserver);
        if(mReloadTask != null) {
            mReloadTask.cancel(true);
        }
        mHandler.removeCallbacksAndMessages(null);
        isExit = false;
        mWebView.destroy();
        mWebView = null;
        // mProgress is set to null only when it was showing.
        if(mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
            mProgress = null;
        }
        super.onDestroy();
    }
}
