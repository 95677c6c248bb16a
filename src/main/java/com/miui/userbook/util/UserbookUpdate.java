/*
 * Refreshes the userbook data in the background, only on Wi-Fi, and retries a failed refresh with
 * growing delays. startUpdate checks the force flag, the daily interval and the in-progress flag,
 * then tryUpdateData runs update off the main thread in an AsyncTask, which calls
 * UserbookUpdateManager.doUpgrade. On failure onPostExecute posts a delayed message to a
 * main-looper Handler; the Handler counts attempts and calls tryUpdateData again. On success the
 * count resets and registered observers are notified. getInstance hands out one shared instance,
 * whose mTryCount and isInUpdate carry state across attempts.
 */
package com.miui.userbook.util;

import android.content.Context;
import android.database.DataSetObservable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class UserbookUpdate extends DataSetObservable {

    private static final int NEED_DOWNLOAD = 0x1;
    /**
     * Retry limit after one failure: counts 1 to 3 retry, and count 4 resets to 0 and stops, so at
     * most three retries follow a failed attempt.
     */
    private static final int TOTAL_NUM = 3;
    private static final String TAG = "Userbook";

    /**
     * Base retry delay of 30 minutes in milliseconds.
     */
    public static final long DELAY_TIME = 30 * 60 * 1000;
    private boolean isInUpdate;
    private static UserbookUpdate mUserbookUpdate;
    // try number.
    private int mTryCount;

    public UserbookUpdate() {
        isInUpdate = false;
        mTryCount = 0;
    }

    public static UserbookUpdate getInstance() {
        if (mUserbookUpdate == null)
            mUserbookUpdate = new UserbookUpdate();
        return mUserbookUpdate;
    }

    public void startUpdate(Context context, boolean force) {
        Log.v(TAG, "UserbookUpdate startUpdate");
        if ((force || UserbookUpdateManager.shouldCheckUpdate(context)) && !isInUpdate) {
            tryUpdateData(context);
        }
    }

    private void tryUpdateData(final Context context) {
        Log.v(TAG, "UserbookUpdate tryUpdateData");
        // Off Wi-Fi nothing is scheduled, so a pending retry chain ends here.
        if (NetworkUtil.getNetworkState(context) == ConnectivityManager.TYPE_WIFI) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return update(context);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    Log.v(TAG, "UserbookUpdate tryUpdateData onPostExecute result = " + result);
                    if (!result) {
                        Message message = new Message();
                        message.what = NEED_DOWNLOAD;
                        message.obj = context;
                        mHandler.removeMessages(NEED_DOWNLOAD);
                        // The delay grows with mTryCount: 30, 60, 90 and 120 minutes for counts 0
                        // to 3. Removing pending messages first keeps at most one retry queued.
                        mHandler.sendMessageDelayed(message, DELAY_TIME * (mTryCount + 1));
                    } else {
                        mTryCount = 0;
                        notifyChanged();
                    }
                }
            }.execute();

        } else {
            Log.v(TAG, "UserbookUpdate tryUpdateData -> non-wifi, do not check update, return");
            return;
        }
    }

    private boolean update(Context context) {
        Log.v(TAG, "UserbookUpdate update");

        boolean result = true;
        // Check and set happen under one lock so that two tasks cannot both start doUpgrade. A
        // task that finds one running returns true, so it schedules no retry.
        synchronized (TAG) {
            if (isInUpdate)
                return result;
            isInUpdate = true;
        }
        try {
            result = UserbookUpdateManager.getInstance().doUpgrade(context);

        } catch (Exception ie) {
            ie.printStackTrace();
            result = false;
        } finally {
            // Cleared in finally so that an exception does not block later updates.
            isInUpdate = false;
        }
        return result;
    }

    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NEED_DOWNLOAD:
                    mTryCount++;
                    if (mTryCount > TOTAL_NUM) {
                        mTryCount = 0;
                    } else {
                        Context context = (Context) msg.obj;
                        tryUpdateData(context);
                    }
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
