/*
 * Holds one guide entry's display data: an asset path for its preview, a package name, a label and
 * its read and total counts. The fields are set one by one through setters. The adapter later
 * reads them, decoding the preview from assets and turning the counts into a percentage.
 */
package com.miui.userbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class GuideListItemData {

    private String mPreviewFilePath = null;

    private String mPackageName = null;

    private String mLabel = null;

    private int mReadCount = 0;

    private int mTotalCount = 0;

    public GuideListItemData() {
    }

    public void setPreviewPath(String previewFilePath) {
        mPreviewFilePath = previewFilePath;
    }

    public Bitmap getPreviewBitMap(Context ctx) {
        InputStream is = null;
        Bitmap bitmap = null;
        try {
            is = ctx.getAssets().open(mPreviewFilePath);
            if (is != null) {
                bitmap = BitmapFactory.decodeStream(is);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public void setReadCount(int readCount) {
        mReadCount = readCount;
    }

    public void setTotalCount(int totalCount) {
        mTotalCount = totalCount;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getLabel() {
        return mLabel;
    }

    public int getProgress() {
        // Gives a truncated percent from the counts, for example 3 of 4 gives 75. With a zero
        // total the double division yields infinity or NaN, which the cast turns into
        // Integer.MAX_VALUE or 0.
        return (int) ((mReadCount * 1.0) / (mTotalCount) * 100);
    }

    public int getReadCount() {
        return mReadCount;
    }

    public int getTotalCount() {
        return mTotalCount;
    }
}
